/*
 * Loads the shop's remote settings when the app starts and turns them into the app's shared
 * configuration, then decides what the intro screen does next. Control runs from onPreExecute
 * (loading dialog) to doInBackground, which calls fetchSettings on a worker thread. It then goes
 * to onPostExecute, which calls handleResult on the UI thread, and handleResult in turn uses
 * applyIntroImage and deleteFilesRecursive. fetchSettings reads and rewrites static state on
 * AppConfig (BASE_URL, DOMAIN_STATUS, configMap), the BannerList and AppSession singletons, and
 * several PrefStore values. It leaves status, success and randomImageJson on the instance for
 * handleResult and applyIntroImage to read. When the saved domain fails, checkDomain asks for a
 * new one, and handleResult may start a fresh IntroLoader to retry. Results reach MainActivity as
 * messages on handler, which is also handed to ImageDownloadTask, or through dialogs that finish
 * the activity.
 */
package com.quavalio.powerapp.http.util;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Patterns;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ImageView;

import com.quavalio.powerapp.dnddl214.MainActivity;
import com.quavalio.powerapp.dnddl214.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses the raw AsyncTask type: execute is called with no arguments, doInBackground ignores its
 * parameters, and the Boolean from fetchSettings travels as an Object to onPostExecute. An
 * AsyncTask instance can be executed only once, so each retry in handleResult builds a new
 * IntroLoader with the same activity, imageView and handler.
 */
public class IntroLoader extends AsyncTask {

    /**
     * Created in onPreExecute and dismissed at the start of handleResult, so it stays up for the
     * whole network fetch and settings parse.
     */
    private LoadingDialog progressDialog;
    /**
     * Serves as the Context for PrefStore, package info, the cache directory and dialogs, and is
     * finished from the expiry and update dialogs. fetchSettings also uses it from the worker
     * thread for PrefStore and the saved referrer.
     */
    private Activity activity;
    /**
     * Target of the intro image chosen in applyIntroImage; it is handed unchanged to any retry
     * loader.
     */
    private ImageView imageView;
    /**
     * Receives the result codes sent here: 1 when the version check passes, 0 when the image
     * update date is unchanged, and 9999 or 8888 on failure branches. It is also passed to
     * ImageDownloadTask when images must be downloaded again.
     */
    private MainActivity.ImageResultHandler handler;
    /**
     * Gate value: fetchSettings does its work only when this equals AppConfig.DOMAIN_STATUS, and
     * handleResult tests the same equality again. fetchSettings and checkDomain overwrite it with
     * "9999" (failure), "8888" (auth-code mismatch) or "403" (new domain found), and handleResult
     * maps these to retries or handler messages.
     */
    private String status;
    /**
     * Value returned by fetchSettings. It is reset to false at the start of each run, and every
     * path that returns assigns it a non-null Boolean, so unboxing it in handleResult cannot fail.
     */
    private Boolean success;
    /**
     * Set true in handleResult once the settings loaded, and set back to false when an app update
     * is required or a failure branch runs; isReady exposes it.
     */
    private boolean ready;
    /**
     * Random intro image list held as normalized JSON array text. fetchSettings fills it only for
     * non-free shops that send RANDOM_IMAGE_KEY; while it stays null, applyIntroImage shows the
     * configured default intro image.
     */
    private String randomImageJson = null;

    /**
     * Static, so the value is shared by all loaders; fetchSettings sets it to "9999" when the
     * saved referrer does not match the server's auth code.
     */
    private static String errorCode = "0";

    /**
     * Pass AppConfig.DOMAIN_STATUS as status to make the fetch run; any other value makes
     * fetchSettings return false without a request. The loading dialog is created later, in
     * onPreExecute.
     */
    public IntroLoader(Activity activity, ImageView imageView, MainActivity.ImageResultHandler handler, String status) {
        this.activity = activity;
        this.imageView = imageView;
        this.handler = handler;
        this.status = status;
    }

    /**
     * Chooses and displays the intro image after the version check. Nothing happens when
     * PREF_INTRO_TIME is "0". Otherwise the intro start time is recorded, and if randomImageJson
     * holds a non-empty array, one entry is picked uniformly at random, saved to
     * PREF_INTRO_RANDOM_IMG and shown. Every other case (no list, empty list, malformed JSON)
     * clears PREF_INTRO_RANDOM_IMG, shows the INTRO_ANDROID URL from configMap and preloads intro
     * images, so configMap must already be filled.
     */
    private void applyIntroImage(PrefStore prefStore) {

        boolean needChange = true;
        // fetchSettings writes this pref only when the server sends INTRO_TIME, so a missing key
        // keeps the value from an earlier run; null or any value other than "0" lets the image
        // change.
        String introTemp = prefStore.getString("PREF_INTRO_TIME", null);
        if(introTemp!=null && introTemp.equals("0")){
            needChange = false;
        }
        if (needChange) {
            // Stored on MainActivity's static field before any image load is requested, so it
            // marks the moment the intro display was set up.
            MainActivity.introStartTime = System.currentTimeMillis();

            if(randomImageJson != null) {
                try {
                    JSONArray jArr = new JSONArray(randomImageJson);
                    int arraySize = jArr.length();

                    // An empty list is treated like no list: the default image is shown and intro
                    // images are preloaded.
                    if(arraySize == 0){
                        prefStore.setString("PREF_INTRO_RANDOM_IMG", null);
                        ImageLoader.getInstance().displayImage(
                                AppConfig.configMap.get(AppConfig.INTRO_ANDROID),
                                imageView, AppUtils.createImageOptions());
                        AppUtils.preloadIntroImages(activity);
                    } else {
                        // The stored copy is written when none exists and is replaced only when
                        // the new list is longer. Example: stored 2 entries, new 3 → replaced;
                        // stored 4 entries, new 3 → the 4-entry copy stays.
                        String storedStr = prefStore.getString("PREF_INTRO_RANDOM_IMGARRAY", null);
                        if (storedStr != null) {
                            JSONArray storedArray = new JSONArray(storedStr);
                            if (storedArray.length() < arraySize) {
                                storedStr = jArr.toString();
                                prefStore.setString("PREF_INTRO_RANDOM_IMGARRAY", storedStr);
                            }
                        } else {
                            storedStr = jArr.toString();
                            prefStore.setString("PREF_INTRO_RANDOM_IMGARRAY", storedStr);
                        }

                        // arraySize is at least 1 on this branch, so nextInt does not throw; with
                        // 3 entries, index is 0, 1 or 2.
                        Random rand = new Random();
                        int index = rand.nextInt(arraySize);

                        // The JSON entries are copied into a plain array; a JSONException from
                        // getString goes to the outer catch and falls back to the default image.
                        String[] imgPathArray = new String[arraySize];
                        for (int i = 0; i < arraySize; i++) {
                            String imgPath = jArr.getString(i);
                            imgPathArray[i] = imgPath;
                        }

                        try {
                            // The pick is saved before display, so readers of
                            // PREF_INTRO_RANDOM_IMG see the same path that is shown.
                            prefStore.setString("PREF_INTRO_RANDOM_IMG", imgPathArray[index]);
                            ImageLoader.getInstance().displayImage(imgPathArray[index], imageView, AppUtils.createImageOptions());
                        } catch (IndexOutOfBoundsException e) {
                            e.printStackTrace();
                            prefStore.setString("PREF_INTRO_RANDOM_IMG", null);
                            ImageLoader.getInstance().displayImage(
                                    AppConfig.configMap.get(AppConfig.INTRO_ANDROID),
                                    imageView, AppUtils.createImageOptions());
                            AppUtils.preloadIntroImages(activity);
                        }
                    }

                } catch (JSONException e) {
                    // Malformed list text gives the same result as having no list.
                    e.printStackTrace();
                    prefStore.setString("PREF_INTRO_RANDOM_IMG", null);
                    ImageLoader.getInstance().displayImage(
                            AppConfig.configMap.get(AppConfig.INTRO_ANDROID),
                            imageView, AppUtils.createImageOptions());
                    AppUtils.preloadIntroImages(activity);
                }

            } else {
                // Reached when fetchSettings left randomImageJson null: a free shop, no
                // RANDOM_IMAGE_KEY, or text that did not parse as an array.
                prefStore.setString("PREF_INTRO_RANDOM_IMG", null);
                ImageLoader.getInstance().displayImage(
                        AppConfig.configMap.get(AppConfig.INTRO_ANDROID),
                        imageView, AppUtils.createImageOptions());
                AppUtils.preloadIntroImages(activity);
            }
        }
    }

    private void checkDomain(HttpRequester httpRequester, String data, PrefStore prefStore){
        HttpRequester domainRequester = new HttpRequester();
        String domainurl = AppConfig.DOMAIN_CHECK_URL;
        List<NameValuePair> domainNameValuePairs = new ArrayList<NameValuePair>();
        domainNameValuePairs.add(new BasicNameValuePair("", AppConfig.ADMIN_ID));
        // ADMIN_ID is the only parameter sent; the answer is read as plain text, not JSON.
        String domain = domainRequester.request(domainurl, 2, domainNameValuePairs);

        // The "<html" test rejects a page body returned in place of the bare domain text.
        if (domain == null || domain.length() == 0 || domain.contains("<html") ||
                !Patterns.WEB_URL.matcher(domain).matches()){
            status = "9999";
            success = false;
        } else {
            success = true;
            // "403" is the value handleResult uses to start a new loader when
            // AppConfig.DOMAIN_STATUS is "0"; that loader then requests settings from the new
            // BASE_URL.
            status = "403";
            AppConfig.BASE_URL = "http://" + domain;
            if(!AppConfig.BASE_URL.endsWith("/"))
                AppConfig.BASE_URL = AppConfig.BASE_URL + "/";
            // fetchSettings reads this back on the next run and uses it when URLUtil.isValidUrl
            // accepts it.
            prefStore.setString("PREF_NEW_DOMAIN", AppConfig.BASE_URL);
        }
    }
    
    /**
     * Deletes files under a directory tree; null means the activity's cache directory. Only plain
     * files are deleted: subdirectories are descended into and emptied but left in place. Each
     * child is logged before or after it is handled.
     */
    private void deleteFilesRecursive(File fileOrDirectory){
        if (fileOrDirectory == null){
            fileOrDirectory = activity.getCacheDir();
        }

        if (fileOrDirectory == null){
            return;
        }

        // listFiles returns null for a path that is not a readable directory; reading its length
        // then throws, and the catch below ends this level silently.
        File[] files = fileOrDirectory.listFiles();
        try {
            // Each recursive call has its own catch, so a failure deep in the tree stops only that
            // subdirectory, and the parent loop continues with its next child.
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    deleteFilesRecursive(files[i]);
                    AppUtils.log(AppUtils.LogLevel.INFO, "children :" + files[i]);
                } else {
                    AppUtils.log(AppUtils.LogLevel.INFO, "children :" + files[i]);
                    files[i].delete();
                }
            }
        } catch (Exception e){
        }
    }

    /**
     * Worker-thread part. It fetches powerapp_info.html for this ADMIN_ID and user, then flattens
     * the "data" object into AppConfig.configMap, BannerList slots, AppSession path offsets and a
     * few PrefStore values. Required keys are read with getString, so a missing key throws and
     * sends control to the catch, which drops a saved domain and calls checkDomain. It returns
     * success and leaves status and randomImageJson for handleResult and applyIntroImage. When
     * status differs from AppConfig.DOMAIN_STATUS, nothing is requested and the result is false.
     */
    protected Boolean fetchSettings(String... strings) {
        success = false;
        if (status.equals(AppConfig.DOMAIN_STATUS)) {

            HttpRequester httpRequester = new HttpRequester();
            AppUtils.getDeviceId(activity);
            PrefStore prefStore = new PrefStore(activity);
            // PREF_NEW_DOMAIN holds the last BASE_URL saved by checkDomain. domain stays non-null
            // only when such a value was found, and that decides how the failure branches below
            // behave.
            String domain = prefStore.getString("PREF_NEW_DOMAIN", null);

            // A saved value containing HTML is cleared from prefs and treated as absent.
            if (domain != null && domain.contains("<html")){
                prefStore.setString("PREF_NEW_DOMAIN", null);
                domain = null;
            }

            // Only a value that URLUtil.isValidUrl accepts replaces BASE_URL; otherwise the
            // current BASE_URL is used.
            if(domain!=null && URLUtil.isValidUrl(domain))
                AppConfig.BASE_URL = domain;   //저장된 도메인 값으로 변경

            // BASE_URL must end with "/" for this path to join correctly; checkDomain guarantees
            // that for the domains it saves.
            String url = AppConfig.BASE_URL + "list/API/powerapp_info.html";

            AppUtils.log(AppUtils.LogLevel.ERROR, ">>>> url <<<<<<" + url);

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            // admin_id selects the shop, and type asks for the settings payload.
            nameValuePairs.add(new BasicNameValuePair("admin_id", AppConfig.ADMIN_ID));
            nameValuePairs.add(new BasicNameValuePair("type", "get_setting_data"));

            PrefStore prefStore2 = new PrefStore(activity);
            // A missing id becomes "" and encodes to "". Base64.DEFAULT wraps long lines and ends
            // non-empty output with a newline, so "abc" is sent as "YWJj" followed by "\n".
            String user_id = prefStore2.getString("PREF_USER_ID", "");
            if(user_id == null || user_id.length() == 0) user_id = "";
            user_id = Base64.encodeToString(user_id.getBytes(), Base64.DEFAULT);
            nameValuePairs.add(new BasicNameValuePair("user_id", user_id));

            // A null result is treated below as a failed request.
            String data = httpRequester.requestTrackingStatus(url, 2, nameValuePairs);

            // Only the response length is logged, not its body.
            AppUtils.log(AppUtils.LogLevel.ERROR, ">>>> member <<<<<<" + (data == null ? "null" : data.length() + " chars"));

            if(data != null) {

                try {
                    // Boolean.valueOf gives true only for "true" in any letter case. Any other
                    // "result" text gives false, but parsing still continues and fills configMap.
                    JSONObject obj = new JSONObject(data);
                    success = Boolean.valueOf(obj.getString("result"));

                    // getJSONObject throws when "data" is missing or is not an object, which goes
                    // to the catch below.
                    JSONObject resultObj = obj.getJSONObject("data");

                    if (resultObj == null) {
                        return success;
                    }

                    // Each key includes its quotes, so indexOf matches the key token itself; the
                    // same letters inside a longer key or a value count only when they sit between
                    // quotes.
                    String[] nameArray = {
                            "\"back_path\"",
                            "\"forward_path\"",
                            "\"delivery_path\"",
                            "\"invite_path\"",
                            "\"review_path\"",
                            "\"push_path\"",
                            "\"menu_path\"",
                            "\"home_path\"",
                            "\"mypage_path\"",
                            "\"basket_path\"",
                            "\"refresh_path\"",
                            "\"custom_menu_1_path\"",
                            "\"custom_menu_2_path\"",
                            "\"custom_menu_3_path\"",
                            "\"custom_menu_4_path\"",
                            "\"custom_menu_5_path\"",
                            "\"custom_menu_6_path\"",
                            "\"custom_menu_7_path\"",
                            "\"custom_menu_8_path\"",
                            "\"custom_menu_9_path\"",
                            "\"custom_menu_10_path\"",
                            "\"category_path\"",
                            "\"scrap_path\"",
                    };

                    // Maps each quoted key, quotes included, to the offset of its first occurrence
                    // in the raw response text; keys not found are left out. Example: for
                    // {"data":{"home_path":"x"}} the entry is "\"home_path\"" → 9.
                    Map<String, Integer> indexMap = new HashMap<>();

                    // position of each path key inside the raw response
                    for( int i=0;i<nameArray.length;i++){
                        int indexValue = data.indexOf(nameArray[i]);
                        if(indexValue > -1){
                            indexMap.put(nameArray[i],indexValue);
                        }
                    }

                    // The offsets are handed to AppSession before any later key read can throw, so
                    // they are set even when parsing fails further down.
                    AppSession.getInstance().setPathIndexes(indexMap);

                    // These keys are required: getString throws JSONException when one is absent.
                    // A present non-string value is returned as text, so the number 1 becomes "1".
                    String useBarcode = resultObj.getString("use_barcode");
                    String useSimpleReview = resultObj.getString("use_simple_review");
                    String pushColor = resultObj.getString("push_color");
                    String introUrl = resultObj.getString("intro_android");
                    String pushBenefit = resultObj.getString("push_benefit");
                    String pushDay = resultObj.getString("push_receive_day");
                    String inviteBenefit = resultObj.getString("invitation_benefit");
                    String usePopup = resultObj.getString("use_popup");
                    String popupImage = resultObj.getString("popup_image");

                    String popupLink = resultObj.getString("popup_link");
                    String isInvitation = resultObj.getString("is_invitation");
                    String server = resultObj.getString("server");
                    String isJoin = resultObj.getString("is_join");
                    String backPath = resultObj.getString("back_path");
                    String forwardPath = resultObj.getString("forward_path");
                    String deliveryPath = resultObj.getString("delivery_path");
                    String invitePath = resultObj.getString("invite_path");
                    String reviewPath = resultObj.getString("review_path");
                    String pushPath = resultObj.getString("push_path");
                    String menuPath = resultObj.getString("menu_path");
                    String passwordRule = resultObj.getString("password_rule");
                    String updateDate = resultObj.getString("update_date");
                    String homePath = resultObj.getString("home_path");
                    String categoryPath = resultObj.getString("category_path");
                    String mypagePath = resultObj.getString("mypage_path");
                    String basketPath = resultObj.getString("basket_path");
                    String useBackBtn = resultObj.getString("use_back_btn");
                    String useForwardBtn = resultObj.getString("use_forward_btn");
                    String useHomeBtn = resultObj.getString("use_home_btn");
                    String useCategoryBtn = resultObj.getString("use_category_btn");
                    String useMypageBtn = resultObj.getString("use_mypage_btn");
                    String useBasketBtn = resultObj.getString("use_basket_btn");
                    String useDeliveryBtn = resultObj.getString("use_delivery_btn");
                    String useInviteBtn = resultObj.getString("use_invite_btn");
                    String useReviewBtn = resultObj.getString("use_review_btn");
                    String usePushBtn = resultObj.getString("use_push_btn");
                    String useMenuBtn = resultObj.getString("use_menu_btn");
                    String endDate = resultObj.getString("enddate");
                    String authType = resultObj.getString("auth_type");
                    String menuColor = resultObj.getString("menu_color");
                    String shopName = resultObj.getString("shopname");

                    // Optional keys follow one pattern: isNull is true for an absent key or a JSON
                    // null, and then the default assigned just above stays.
                    String useScrapBtn = null;
                    if (!resultObj.isNull(AppConfig.USE_SCRAP_BTN))
                        useScrapBtn = resultObj.getString("use_scrap_btn");

                    String scrapPath = null;
                    if (!resultObj.isNull(AppConfig.SCRAP_PATH))
                        scrapPath = resultObj.getString("scrap_path");

                    String extraInfo2 = "";
                    if (!resultObj.isNull(AppConfig.EXTRA_INFO_2))
                        extraInfo2 = resultObj.getString(AppConfig.EXTRA_INFO_2);

                    String extraInfo = "";
                    if (!resultObj.isNull(AppConfig.EXTRA_INFO))
                        extraInfo = resultObj.getString(AppConfig.EXTRA_INFO);

                    // When the server sends no version, handleResult compares the installed
                    // version against "1.0.0", and any installed version of 1.0.0 or higher
                    // passes.
                    String androidVersion = "1.0.0";
                    if(!resultObj.isNull("android_version"))
                        androidVersion = resultObj.getString("android_version");

                    String freeDesignShop = "false";
                    if(!resultObj.isNull("free_shop"))
                        freeDesignShop = resultObj.getString("free_shop");

                    // getBoolean accepts a JSON boolean or the text "true"/"false"; any other
                    // value throws and sends control to the catch.
                    boolean useIntro = true;
                    if(!resultObj.isNull(AppConfig.USE_INTRO))
                        useIntro = resultObj.getBoolean(AppConfig.USE_INTRO);

                    String useInviation = "";
                    if(!resultObj.isNull("use_invitation"))
                        useInviation = resultObj.getString("use_invitation");

                    String loginType= "YES";
                    if(!resultObj.isNull(AppConfig.LOGIN_TYPE))
                        loginType = resultObj.getString(AppConfig.LOGIN_TYPE);

                    String signUpText = "";
                    if(!resultObj.isNull(AppConfig.SIGN_UP_TEXT))
                        signUpText = resultObj.getString(AppConfig.SIGN_UP_TEXT);

                    // Feature flags stay as text; the banner code below enables a slot only for
                    // exactly "true", so "TRUE" or "1" leaves it off.
                    String useTopBar = "false";
                    if(!resultObj.isNull(AppConfig.USE_TOP_BAR))
                        useTopBar = resultObj.getString(AppConfig.USE_TOP_BAR);

                    String useSideMenu = "false";
                    if(!resultObj.isNull(AppConfig.USE_SIDE_MENU))
                        useSideMenu = resultObj.getString(AppConfig.USE_SIDE_MENU);

                    String useBottomBar = "false";
                    if(!resultObj.isNull(AppConfig.USE_BOTTOM_BAR))
                        useBottomBar = resultObj.getString(AppConfig.USE_BOTTOM_BAR);

                    String useSearch = "false";
                    if(!resultObj.isNull(AppConfig.USE_SEARCH))
                        useSearch = resultObj.getString(AppConfig.USE_SEARCH);

                    String useLogin = "false";
                    if(!resultObj.isNull(AppConfig.USE_LOGIN))
                        useLogin = resultObj.getString(AppConfig.USE_LOGIN);

                    String useLogout = "false";
                    if(!resultObj.isNull(AppConfig.USE_LOGOUT))
                        useLogout = resultObj.getString(AppConfig.USE_LOGOUT);

                    String useMemberJoin = "false";
                    if(!resultObj.isNull(AppConfig.USE_MEMBER_JOIN))
                        useMemberJoin = resultObj.getString(AppConfig.USE_MEMBER_JOIN);

                    String useCoupon = "false";
                    if(!resultObj.isNull(AppConfig.USE_COUPON))
                        useCoupon = resultObj.getString(AppConfig.USE_COUPON);

                    String usePoint = "false";
                    if(!resultObj.isNull(AppConfig.USE_POINT))
                        usePoint = resultObj.getString(AppConfig.USE_POINT);

                    String useReviewList = "false";
                    if(!resultObj.isNull(AppConfig.USE_REVIEW_LIST))
                        useReviewList = resultObj.getString(AppConfig.USE_REVIEW_LIST);

                    String useWishlist = "false";
                    if(!resultObj.isNull(AppConfig.USE_WISHLIST))
                        useWishlist = resultObj.getString(AppConfig.USE_WISHLIST);

                    // With no loginSetting object, none of the ten banner slots is written in this
                    // run.
                    JSONObject loginSetting = null;
                    if(!resultObj.isNull(AppConfig.LOGIN_SETTING))
                        loginSetting = resultObj.getJSONObject(AppConfig.LOGIN_SETTING);

                    String bottomDisplay = "";
                    if(!resultObj.isNull(AppConfig.BOTTOM_DISPLAY))
                        bottomDisplay = resultObj.getString(AppConfig.BOTTOM_DISPLAY);

                    String popUse = "false";
                    if(!resultObj.isNull(AppConfig.POPUP_USE))
                        popUse = resultObj.getString(AppConfig.POPUP_USE);

                    // The pref is written only when the server sends INTRO_TIME, so
                    // applyIntroImage keeps seeing the last value sent; configMap gets "2" when
                    // the key is absent.
                    String introTime = "2";
                    if(!resultObj.isNull(AppConfig.INTRO_TIME)) {
                        introTime = resultObj.getString(AppConfig.INTRO_TIME);
                        prefStore2.setString("PREF_INTRO_TIME", introTime);
                    }

                    String loginButton = "DISAPPEAR";
                    if(!resultObj.isNull(AppConfig.LOGIN_BUTTON))
                        loginButton = resultObj.getString(AppConfig.LOGIN_BUTTON);

                    JSONObject orderSetting = null;
                    if(!resultObj.isNull(AppConfig.ORDER_SETTING))
                        orderSetting = resultObj.getJSONObject(AppConfig.ORDER_SETTING);

                    // The old PREF_BOTTOM_DISPLAY is compared before it is overwritten just below.
                    // Any change, including a first run where the stored "" meets a non-empty
                    // value, sets PREF_TOOLTIP to false.
                    if(!prefStore2.getString("PREF_BOTTOM_DISPLAY", "").equals(bottomDisplay)){
                        prefStore2.setBoolean("PREF_TOOLTIP", false);
                    }

                    prefStore2.setString("PREF_BOTTOM_DISPLAY", bottomDisplay);

                    // Banner slots 0 to 9 are filled only when loginSetting is present, each gated
                    // by one flag: side menu, bottom bar, search, login, logout, member join,
                    // coupon, point, review list, wishlist. Image and link come from loginSetting;
                    // the text comes from resultObj. A slot whose flag is not "true" is not
                    // written, so the BannerList singleton keeps whatever it held there.
                    BannerList banners = BannerList.getInstance();
                    BannerList.BannerItem item = banners.newItem();
                    if(loginSetting != null) {

                        String bannerImage = null;
                        String bannerLink = null;
                        String bannerText = null;
                        // An enabled slot is always written. Its item gets image, link and text
                        // only when the image is non-empty; otherwise the fresh item from newItem
                        // is stored as it is.
                        if (useSideMenu.equals("true")) {

                            if (!loginSetting.isNull(AppConfig.BANNER_IMAGE_0))
                                bannerImage = loginSetting.getString(AppConfig.BANNER_IMAGE_0);

                            if (!loginSetting.isNull(AppConfig.BANNER_LINK_0))
                                bannerLink = loginSetting.getString(AppConfig.BANNER_LINK_0);

                            if (!resultObj.isNull(AppConfig.BANNER_TEXT_0))
                                bannerText = resultObj.getString(AppConfig.BANNER_TEXT_0);

                            if (bannerImage != null && bannerImage.length() > 0) {
                                item.imageUrl = bannerImage;
                                item.linkUrl = bannerLink;
                                item.text = bannerText;
                            }
                            banners.setItem(0, item);

                        }

                        // Each slot starts from its own newItem, so fields set for one slot never
                        // land in another slot's item; slot 1 follows the bottom bar flag.
                        item = banners.newItem();
                        if (useBottomBar.equals("true")) {

                            if (!loginSetting.isNull(AppConfig.BANNER_IMAGE_1))
                                bannerImage = loginSetting.getString(AppConfig.BANNER_IMAGE_1);

                            if (!loginSetting.isNull(AppConfig.BANNER_LINK_1))
                                bannerLink = loginSetting.getString(AppConfig.BANNER_LINK_1);

                            if (!resultObj.isNull(AppConfig.BANNER_TEXT_1))
                                bannerText = resultObj.getString(AppConfig.BANNER_TEXT_1);

                            if (bannerImage != null && bannerImage.length() > 0) {
                                item.imageUrl = bannerImage;
                                item.linkUrl = bannerLink;
                                item.text = bannerText;
                            }
                            banners.setItem(1, item);

                        }

                        // Slot 2 follows the search flag.
                        item = banners.newItem();
                        if (useSearch.equals("true")) {

                            if (!loginSetting.isNull(AppConfig.BANNER_IMAGE_2))
                                bannerImage = loginSetting.getString(AppConfig.BANNER_IMAGE_2);

                            if (!loginSetting.isNull(AppConfig.BANNER_LINK_2))
                                bannerLink = loginSetting.getString(AppConfig.BANNER_LINK_2);

                            if (!resultObj.isNull(AppConfig.BANNER_TEXT_2))
                                bannerText = resultObj.getString(AppConfig.BANNER_TEXT_2);

                            if (bannerImage != null && bannerImage.length() > 0) {
                                item.imageUrl = bannerImage;
                                item.linkUrl = bannerLink;
                                item.text = bannerText;
                            }
                            banners.setItem(2, item);

                        }

                        // Slot 3 follows the login flag.
                        item = banners.newItem();
                        if (useLogin.equals("true")) {

                            if (!loginSetting.isNull(AppConfig.BANNER_IMAGE_3))
                                bannerImage = loginSetting.getString(AppConfig.BANNER_IMAGE_3);

                            if (!loginSetting.isNull(AppConfig.BANNER_LINK_3))
                                bannerLink = loginSetting.getString(AppConfig.BANNER_LINK_3);

                            if (!resultObj.isNull(AppConfig.BANNER_TEXT_3))
                                bannerText = resultObj.getString(AppConfig.BANNER_TEXT_3);

                            if (bannerImage != null && bannerImage.length() > 0) {
                                item.imageUrl = bannerImage;
                                item.linkUrl = bannerLink;
                                item.text = bannerText;
                            }
                            banners.setItem(3, item);

                        }

                        // Slot 4 follows the logout flag.
                        item = banners.newItem();
                        if (useLogout.equals("true")) {

                            if (!loginSetting.isNull(AppConfig.BANNER_IMAGE_4))
                                bannerImage = loginSetting.getString(AppConfig.BANNER_IMAGE_4);

                            if (!loginSetting.isNull(AppConfig.BANNER_LINK_4))
                                bannerLink = loginSetting.getString(AppConfig.BANNER_LINK_4);

                            if (!resultObj.isNull(AppConfig.BANNER_TEXT_4))
                                bannerText = resultObj.getString(AppConfig.BANNER_TEXT_4);

                            if (bannerImage != null && bannerImage.length() > 0) {
                                item.imageUrl = bannerImage;
                                item.linkUrl = bannerLink;
                                item.text = bannerText;
                            }
                            banners.setItem(4, item);

                        }

                        // Slot 5 follows the member-join flag.
                        item = banners.newItem();
                        if (useMemberJoin.equals("true")) {

                            if (!loginSetting.isNull(AppConfig.BANNER_IMAGE_5))
                                bannerImage = loginSetting.getString(AppConfig.BANNER_IMAGE_5);

                            if (!loginSetting.isNull(AppConfig.BANNER_LINK_5))
                                bannerLink = loginSetting.getString(AppConfig.BANNER_LINK_5);

                            if (!resultObj.isNull(AppConfig.BANNER_TEXT_5))
                                bannerText = resultObj.getString(AppConfig.BANNER_TEXT_5);

                            if (bannerImage != null && bannerImage.length() > 0) {
                                item.imageUrl = bannerImage;
                                item.linkUrl = bannerLink;
                                item.text = bannerText;
                            }
                            banners.setItem(5, item);

                        }

                        // Slot 6 follows the coupon flag.
                        item = banners.newItem();
                        if (useCoupon.equals("true")) {

                            if (!loginSetting.isNull(AppConfig.BANNER_IMAGE_6))
                                bannerImage = loginSetting.getString(AppConfig.BANNER_IMAGE_6);

                            if (!loginSetting.isNull(AppConfig.BANNER_LINK_6))
                                bannerLink = loginSetting.getString(AppConfig.BANNER_LINK_6);

                            if (!resultObj.isNull(AppConfig.BANNER_TEXT_6))
                                bannerText = resultObj.getString(AppConfig.BANNER_TEXT_6);

                            if (bannerImage != null && bannerImage.length() > 0) {
                                item.imageUrl = bannerImage;
                                item.linkUrl = bannerLink;
                                item.text = bannerText;
                            }
                            banners.setItem(6, item);

                        }

                        // Slot 7 follows the point flag.
                        item = banners.newItem();
                        if (usePoint.equals("true")) {

                            if (!loginSetting.isNull(AppConfig.BANNER_IMAGE_7))
                                bannerImage = loginSetting.getString(AppConfig.BANNER_IMAGE_7);

                            if (!loginSetting.isNull(AppConfig.BANNER_LINK_7))
                                bannerLink = loginSetting.getString(AppConfig.BANNER_LINK_7);

                            if (!resultObj.isNull(AppConfig.BANNER_TEXT_7))
                                bannerText = resultObj.getString(AppConfig.BANNER_TEXT_7);

                            if (bannerImage != null && bannerImage.length() > 0) {
                                item.imageUrl = bannerImage;
                                item.linkUrl = bannerLink;
                                item.text = bannerText;
                            }
                            banners.setItem(7, item);

                        }

                        // Slot 8 follows the review-list flag.
                        item = banners.newItem();
                        if (useReviewList.equals("true")) {

                            if (!loginSetting.isNull(AppConfig.BANNER_IMAGE_8))
                                bannerImage = loginSetting.getString(AppConfig.BANNER_IMAGE_8);

                            if (!loginSetting.isNull(AppConfig.BANNER_LINK_8))
                                bannerLink = loginSetting.getString(AppConfig.BANNER_LINK_8);

                            if (!resultObj.isNull(AppConfig.BANNER_TEXT_8))
                                bannerText = resultObj.getString(AppConfig.BANNER_TEXT_8);

                            if (bannerImage != null && bannerImage.length() > 0) {
                                item.imageUrl = bannerImage;
                                item.linkUrl = bannerLink;
                                item.text = bannerText;
                            }
                            banners.setItem(8, item);

                        }

                        // Slot 9 follows the wishlist flag and is the last slot written.
                        item = banners.newItem();
                        if (useWishlist.equals("true")) {

                            if (!loginSetting.isNull(AppConfig.BANNER_IMAGE_9))
                                bannerImage = loginSetting.getString(AppConfig.BANNER_IMAGE_9);

                            if (!loginSetting.isNull(AppConfig.BANNER_LINK_9))
                                bannerLink = loginSetting.getString(AppConfig.BANNER_LINK_9);

                            if (!resultObj.isNull(AppConfig.BANNER_TEXT_9))
                                bannerText = resultObj.getString(AppConfig.BANNER_TEXT_9);

                            if (bannerImage != null && bannerImage.length() > 0) {
                                item.imageUrl = bannerImage;
                                item.linkUrl = bannerLink;
                                item.text = bannerText;
                            }
                            banners.setItem(9, item);

                        }
                    }

                    //mall info
                    String companyName = "";
                    // Mall contact fields default to "", and the contact and feature flags below
                    // default to "false", when absent.
                    if(!resultObj.isNull(AppConfig.COMPANY_NAME))
                        companyName = resultObj.getString(AppConfig.COMPANY_NAME);

                    String companyAddress = "";
                    if(!resultObj.isNull(AppConfig.COMPANY_ADDRESS))
                        companyAddress = resultObj.getString(AppConfig.COMPANY_ADDRESS);

                    String companyPhone = "";
                    if(!resultObj.isNull(AppConfig.COMPANY_PHONE))
                        companyPhone = resultObj.getString(AppConfig.COMPANY_PHONE);

                    String companyEmail = "";
                    if(!resultObj.isNull(AppConfig.COMPANY_EMAIL))
                        companyEmail = resultObj.getString(AppConfig.COMPANY_EMAIL);

                    String useChat = "false";
                    if(!resultObj.isNull(AppConfig.USE_CHAT))
                        useChat = resultObj.getString(AppConfig.USE_CHAT);

                    String useCall = "false";
                    if(!resultObj.isNull(AppConfig.USE_CALL))
                        useCall = resultObj.getString(AppConfig.USE_CALL);

                    String useKakao = "false";
                    if(!resultObj.isNull(AppConfig.USE_KAKAO))
                        useKakao = resultObj.getString(AppConfig.USE_KAKAO);

                    String useSns = "false";
                    if(!resultObj.isNull(AppConfig.USE_SNS))
                        useSns = resultObj.getString(AppConfig.USE_SNS);

                    String useEvent = "false";
                    if(!resultObj.isNull(AppConfig.USE_EVENT))
                        useEvent = resultObj.getString(AppConfig.USE_EVENT);

                    String shopIntro = "";
                    if(!resultObj.isNull(AppConfig.SHOP_INTRO))
                        shopIntro = resultObj.getString(AppConfig.SHOP_INTRO);

                    String themeName = null;
                    // themeName resolves in three ways: the server value when present; "logapp1"
                    // when ADMIN_ID is empty; and, for a non-empty ADMIN_ID, "logapp1" only for
                    // the listed sample ids and null for any other id.
                    if(!resultObj.isNull(AppConfig.THEME_NAME)) {
                        themeName = resultObj.getString(AppConfig.THEME_NAME);
                    } else if(!AppConfig.ADMIN_ID.equals("")) {
                        if(AppConfig.ADMIN_ID.equals("sampleshop1") || AppConfig.ADMIN_ID.equals("sampleshop2") ||
                                AppConfig.ADMIN_ID.equals("sampleshop3") || AppConfig.ADMIN_ID.equals("sampleshop4") ||
                                AppConfig.ADMIN_ID.equals("") || AppConfig.ADMIN_ID.equals("sampleshop5") ||
                                AppConfig.ADMIN_ID.equals("sampleshop6") || AppConfig.ADMIN_ID.equals("sampleshop7") ||
                                AppConfig.ADMIN_ID.equals("sampleshop8") || AppConfig.ADMIN_ID.equals("sampleshop9")){
                            themeName = "logapp1";
                        }

                    } else {
                        themeName = "logapp1";
                    }

                    // Layout, font and category defaults apply only when the key is absent or
                    // null; an empty string from the server is kept as sent.
                    String layoutType = "DEFAULT";
                    if(!resultObj.isNull(AppConfig.LAYOUT_TYPE)){
                        layoutType = resultObj.getString(AppConfig.LAYOUT_TYPE);
                    }

                    String fontName = "";
                    if(!resultObj.isNull(AppConfig.FONT_NAME)){
                        fontName = resultObj.getString(AppConfig.FONT_NAME);
                    }

                    String fontSize = "HALF";
                    if(!resultObj.isNull(AppConfig.FONT_SIZE)){
                        fontSize = resultObj.getString(AppConfig.FONT_SIZE);
                    }

                    String categoryKey = "shop_category";
                    if(!resultObj.isNull(AppConfig.CATEGORY_KEY)){
                        categoryKey = resultObj.getString(AppConfig.CATEGORY_KEY);
                    }

                    String logoUrl = "";
                    if(!resultObj.isNull(AppConfig.LOGO_URL)){
                        logoUrl = resultObj.getString(AppConfig.LOGO_URL);
                    }

                    String authCode = "";
                    if(!resultObj.isNull(AppConfig.AUTH_CODE)){
                        authCode = resultObj.getString(AppConfig.AUTH_CODE);
                    }

                    // The NOTICE_URL value is held in useAlimOn; it is put into configMap and also
                    // saved to prefs further down.
                    String useAlimOn = null;
                    if(!resultObj.isNull(AppConfig.NOTICE_URL)){
                        useAlimOn = resultObj.getString(AppConfig.NOTICE_URL);
                    }

                    String eventUrl = null;
                    if(!resultObj.isNull(AppConfig.EVENT_URL)){
                        eventUrl = resultObj.getString(AppConfig.EVENT_URL);
                    }

                    String qnaUrl = null;
                    if(!resultObj.isNull(AppConfig.QNA_URL)){
                        qnaUrl = resultObj.getString(AppConfig.QNA_URL);
                    }

                    String faqUrl = null;
                    if(!resultObj.isNull(AppConfig.FAQ_URL)){
                        faqUrl = resultObj.getString(AppConfig.FAQ_URL);
                    }

                    String reviewUrl = null;
                    if(!resultObj.isNull(AppConfig.REVIEW_URL)){
                        reviewUrl = resultObj.getString(AppConfig.REVIEW_URL);
                    }

                    String pushIcon = null;
                    if(!resultObj.isNull(AppConfig.PUSH_ICON)){
                        pushIcon = resultObj.getString(AppConfig.PUSH_ICON);
                    }

                    JSONObject pushItems = null;
                    if(!resultObj.isNull(AppConfig.PUSH_ITEMS)){
                        pushItems = resultObj.getJSONObject(AppConfig.PUSH_ITEMS);
                    }

                    String tabIcon_1 = null;
                    if(!resultObj.isNull(AppConfig.TAB_ICON_1)){
                        tabIcon_1 = resultObj.getString(AppConfig.TAB_ICON_1);
                    }
                    String tabIcon_2 = null;
                    if(!resultObj.isNull(AppConfig.TAB_ICON_2)){
                        tabIcon_2 = resultObj.getString(AppConfig.TAB_ICON_2);
                    }
                    String tabIcon_3 = null;
                    if(!resultObj.isNull(AppConfig.TAB_ICON_3)){
                        tabIcon_3 = resultObj.getString(AppConfig.TAB_ICON_3);
                    }

                    // The tab icon list is kept as a JSONArray here and stored in configMap as its
                    // text form.
                    JSONArray tabIcons = null;
                    if(!resultObj.isNull(AppConfig.TAB_ICONS)){
                        tabIcons = resultObj.getJSONArray(AppConfig.TAB_ICONS);
                    }

                    String tabTitle_1 = null;
                    if(!resultObj.isNull(AppConfig.TAB_TITLE_1)){
                        tabTitle_1 = resultObj.getString(AppConfig.TAB_TITLE_1);
                    }
                    String tabTitle_2 = null;
                    if(!resultObj.isNull(AppConfig.TAB_TITLE_2)){
                        tabTitle_2 = resultObj.getString(AppConfig.TAB_TITLE_2);
                    }

                    String tabType = null;
                    if(!resultObj.isNull(AppConfig.TAB_TYPE)){
                        tabType = resultObj.getString(AppConfig.TAB_TYPE);
                    }

                    String tabColor_1 = null;
                    if(!resultObj.isNull(AppConfig.TAB_COLOR)){
                        tabColor_1 = resultObj.getString(AppConfig.TAB_COLOR);
                    }
                    // The language list defaults to "kr".
                    String languageList = "kr";
                    if(!resultObj.isNull(AppConfig.KEY_LANGUAGE_LIST)){
                        languageList = resultObj.getString(AppConfig.KEY_LANGUAGE_LIST);
                    }

                    String tabColor_2 = "";
                    if(!resultObj.isNull(AppConfig.TAB_COLOR_2)){
                        tabColor_2 = resultObj.getString(AppConfig.TAB_COLOR_2);
                    }
                    // A new map replaces the previous configMap, so values from an earlier run are
                    // not carried over. Optional values left null are stored as null entries,
                    // which HashMap allows. An exception thrown before this point leaves the
                    // previous map in place.
                    AppConfig.configMap = new HashMap<String, String>();

                    AppConfig.configMap.put(AppConfig.USE_BARCODE, useBarcode);
                    AppConfig.configMap.put(AppConfig.USE_SIMPLE_REVIEW, useSimpleReview);
                    AppConfig.configMap.put(AppConfig.PUSH_COLOR, pushColor);
                    AppConfig.configMap.put(AppConfig.PUSH_RECEIVE_DAY, pushDay);
                    AppConfig.configMap.put(AppConfig.USE_POPUP, usePopup);
                    AppConfig.configMap.put(AppConfig.POPUP_IMAGE, popupImage);
                    AppConfig.configMap.put(AppConfig.POPUP_LINK, popupLink);
                    AppConfig.configMap.put(AppConfig.INTRO_ANDROID, introUrl);
                    AppConfig.configMap.put(AppConfig.PUSH_BENEFIT, pushBenefit);
                    AppConfig.configMap.put(AppConfig.INVITATION_BENEFIT, inviteBenefit);

                    AppConfig.configMap.put(AppConfig.IS_INVITATION, isInvitation);
                    AppConfig.configMap.put(AppConfig.SERVER, server);
                    AppConfig.configMap.put(AppConfig.IS_JOIN, isJoin);
                    AppConfig.configMap.put(AppConfig.BACK_PATH, backPath);
                    AppConfig.configMap.put(AppConfig.FORWARD_PATH, forwardPath);
                    AppConfig.configMap.put(AppConfig.DELIVERY_PATH, deliveryPath);
                    AppConfig.configMap.put(AppConfig.INVITE_PATH, invitePath);
                    AppConfig.configMap.put(AppConfig.REVIEW_PATH, reviewPath);
                    AppConfig.configMap.put(AppConfig.PUSH_PATH, pushPath);
                    AppConfig.configMap.put(AppConfig.MENU_PATH, menuPath);
                    AppConfig.configMap.put(AppConfig.PASSWORD_RULE, passwordRule);
                    AppConfig.configMap.put(AppConfig.UPDATE_DATE, updateDate);
                    AppConfig.configMap.put(AppConfig.HOME_PATH, homePath);
                    AppConfig.configMap.put(AppConfig.CATEGORY_PATH, categoryPath);
                    AppConfig.configMap.put(AppConfig.MYPAGE_PATH, mypagePath);
                    AppConfig.configMap.put(AppConfig.BASKET_PATH, basketPath);
                    AppConfig.configMap.put(AppConfig.USE_BACK_BTN, useBackBtn);
                    AppConfig.configMap.put(AppConfig.USE_FORWARD_BTN, useForwardBtn);
                    AppConfig.configMap.put(AppConfig.USE_HOME_BTN, useHomeBtn);
                    AppConfig.configMap.put(AppConfig.USE_CATEGORY_BTN, useCategoryBtn);
                    AppConfig.configMap.put(AppConfig.USE_MYPAGE_BTN, useMypageBtn);
                    AppConfig.configMap.put(AppConfig.USE_BASKET_BTN, useBasketBtn);
                    AppConfig.configMap.put(AppConfig.USE_DELIVERY_BTN, useDeliveryBtn);
                    AppConfig.configMap.put(AppConfig.USE_INVITE_BTN, useInviteBtn);
                    AppConfig.configMap.put(AppConfig.USE_REVIEW_BTN, useReviewBtn);
                    AppConfig.configMap.put(AppConfig.USE_PUSH_BTN, usePushBtn);
                    AppConfig.configMap.put(AppConfig.USE_MENU_BTN, useMenuBtn);
                    AppConfig.configMap.put(AppConfig.END_DATE,endDate);
                    AppConfig.configMap.put(AppConfig.AUTH_TYPE, authType);
                    AppConfig.configMap.put(AppConfig.MENU_COLOR, menuColor);
                    AppConfig.configMap.put(AppConfig.SHOP_NAME, shopName);
                    AppConfig.configMap.put(AppConfig.ANDROID_VERSION, androidVersion);
                    AppConfig.configMap.put(AppConfig.FREE_SHOP, freeDesignShop);
                    AppConfig.configMap.put(AppConfig.USE_INTRO, String.valueOf(useIntro));
                    AppConfig.configMap.put(AppConfig.USE_INVITATION, useInviation);
                    AppConfig.configMap.put(AppConfig.SIGN_UP_TEXT, signUpText);
                    AppConfig.configMap.put(AppConfig.LOGIN_TYPE, loginType);
                    AppConfig.configMap.put(AppConfig.USE_TOP_BAR, useTopBar);
                    AppConfig.configMap.put(AppConfig.EXTRA_INFO_2, extraInfo2);
                    AppConfig.configMap.put(AppConfig.EXTRA_INFO, extraInfo);

                    AppConfig.configMap.put(AppConfig.COMPANY_NAME, companyName);
                    AppConfig.configMap.put(AppConfig.COMPANY_ADDRESS, companyAddress);
                    AppConfig.configMap.put(AppConfig.COMPANY_PHONE, companyPhone);
                    AppConfig.configMap.put(AppConfig.BOTTOM_DISPLAY, bottomDisplay);
                    AppConfig.configMap.put(AppConfig.USE_SCRAP_BTN, useScrapBtn);
                    AppConfig.configMap.put(AppConfig.SCRAP_PATH, scrapPath);
                    AppConfig.configMap.put(AppConfig.COMPANY_EMAIL, companyEmail);
                    AppConfig.configMap.put(AppConfig.USE_CHAT, useChat);
                    AppConfig.configMap.put(AppConfig.USE_CALL, useCall);
                    AppConfig.configMap.put(AppConfig.USE_KAKAO, useKakao);
                    AppConfig.configMap.put(AppConfig.USE_SNS, useSns);
                    AppConfig.configMap.put(AppConfig.USE_EVENT, useEvent);
                    AppConfig.configMap.put(AppConfig.SHOP_INTRO, shopIntro);

                    AppConfig.configMap.put(AppConfig.THEME_NAME, themeName);
                    AppConfig.configMap.put(AppConfig.LAYOUT_TYPE, layoutType);
                    AppConfig.configMap.put(AppConfig.FONT_NAME, fontName);
                    AppConfig.configMap.put(AppConfig.FONT_SIZE, fontSize);
                    AppConfig.configMap.put(AppConfig.CATEGORY_KEY, categoryKey);
                    AppConfig.configMap.put(AppConfig.LOGO_URL, logoUrl);
                    AppConfig.configMap.put(AppConfig.AUTH_CODE, authCode);
                    AppConfig.configMap.put(AppConfig.POPUP_USE, popUse);
                    AppConfig.configMap.put(AppConfig.INTRO_TIME, introTime);
                    AppConfig.configMap.put(AppConfig.LOGIN_BUTTON, loginButton);
                    AppConfig.configMap.put(AppConfig.NOTICE_URL, useAlimOn);
                    // The NOTICE_URL value, possibly null, is also saved under ALIM_ON_USEYN.
                    prefStore.setString("ALIM_ON_USEYN", useAlimOn);
                    AppConfig.configMap.put(AppConfig.REVIEW_URL, reviewUrl);
                    AppConfig.configMap.put(AppConfig.FAQ_URL, faqUrl);
                    AppConfig.configMap.put(AppConfig.QNA_URL, qnaUrl);
                    AppConfig.configMap.put(AppConfig.EVENT_URL, eventUrl);

                    // Any value other than exactly "false" counts as a free shop, for example
                    // "true", "1" or "False".
                    boolean isFreeShop = !freeDesignShop.equals("false");

                    // Only non-free shops get a random intro list. The text is parsed and
                    // serialized again so applyIntroImage receives array text; a parse failure
                    // leaves randomImageJson null.
                    if(!isFreeShop && !resultObj.isNull(AppConfig.RANDOM_IMAGE_KEY)){
                        String jsonArr = resultObj.getString(AppConfig.RANDOM_IMAGE_KEY);
                        if(jsonArr != null) {
                            try {
                                randomImageJson = new JSONArray (jsonArr).toString();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Nested JSON values are stored as text. When they are absent, their keys are
                    // not put at all, so get returns null, as it does for the null entries above.
                    if(orderSetting != null){
                        AppConfig.configMap.put(AppConfig.ORDER_SETTING, orderSetting.toString());
                    }
                    AppConfig.configMap.put(AppConfig.PUSH_ICON, pushIcon);
                    if(pushItems != null){
                        AppConfig.configMap.put(AppConfig.PUSH_ITEMS, pushItems.toString());
                    }
                    AppConfig.configMap.put(AppConfig.TAB_ICON_1,tabIcon_1);
                    AppConfig.configMap.put(AppConfig.TAB_ICON_2,tabIcon_2);
                    AppConfig.configMap.put(AppConfig.TAB_ICON_3,tabIcon_3);
                    if(tabIcons!=null){
                        AppConfig.configMap.put(AppConfig.TAB_ICONS,tabIcons.toString());
                    }
                    AppConfig.configMap.put(AppConfig.TAB_TITLE_1,tabTitle_1);
                    AppConfig.configMap.put(AppConfig.TAB_TITLE_2,tabTitle_2);
                    // Free shops always get tab type "basic" and an empty first tab color,
                    // whatever the server sent. For other shops, an empty first tab color also
                    // empties the second: tabColor_1 "" with tabColor_2 "#fff" gives "" for both.
                    // A null tabColor_1 leaves tabColor_2 as sent.
                    if(isFreeShop) AppConfig.configMap.put(AppConfig.TAB_TYPE, "basic");
                    else AppConfig.configMap.put(AppConfig.TAB_TYPE,tabType);
                    if(isFreeShop) tabColor_1 = "";
                    else if(tabColor_1 != null && tabColor_1.equals("")) tabColor_2 = "";
                    AppConfig.configMap.put(AppConfig.TAB_COLOR,tabColor_1);
                    AppConfig.configMap.put(AppConfig.TAB_COLOR_2,tabColor_2);
                    AppConfig.configMap.put(AppConfig.KEY_LANGUAGE_LIST, languageList);

                    // 공유 버튼 사용 여부(기본 사용)와 카카오 앱 키
                    String[] shareKeys = {AppConfig.KAKAO_SHARE_ENABLED, AppConfig.STORY_SHARE_ENABLED, AppConfig.FACEBOOK_SHARE_ENABLED,
                            AppConfig.TWITTER_SHARE_ENABLED, AppConfig.INSTAGRAM_SHARE_ENABLED};
                    for (String shareKey : shareKeys) {
                        // Values are stored as sent, so a server "false" turns that share button
                        // off.
                        AppConfig.configMap.put(shareKey, resultObj.isNull(shareKey) ? "true" : resultObj.getString(shareKey));
                    }
                    // An absent or null Kakao key is stored as "" rather than null.
                    AppConfig.configMap.put(AppConfig.KAKAO_APP_KEY, resultObj.isNull(AppConfig.KAKAO_APP_KEY) ? "" : resultObj.getString(AppConfig.KAKAO_APP_KEY));

                    //인증키 감지 로그
                    String mGetAuthCode =   AppUtils.getSavedReferrer(activity);
                    // The saved referrer is the value compared with the server's auth code; these
                    // logs only say whether each one is present.
                    AppUtils.log(AppUtils.LogLevel.ERROR, "mGetAuthCode : "+(mGetAuthCode != null ? "present" : "null"));
                    AppUtils.log(AppUtils.LogLevel.ERROR, "AppConfig.CHECKAUTHCODE : "+(AppConfig.configMap.get(AppConfig.AUTH_CODE) != null ? "present" : "null"));

                    // No saved referrer skips the check. An empty server authCode is only logged.
                    // A mismatch clears DOMAIN_STATUS and PREF_NEW_DOMAIN, sets status "8888" and
                    // errorCode "9999", and returns false, with configMap already filled from this
                    // response. An equal code lets the method reach its normal return.
                    if(mGetAuthCode!=null){
                        if(authCode.isEmpty()){
                            AppUtils.log(AppUtils.LogLevel.ERROR, "인증키가 비어있음.");

                        }else if(!mGetAuthCode.equals(AppConfig.configMap.get(AppConfig.AUTH_CODE))){
                            AppUtils.log(AppUtils.LogLevel.ERROR, "인증키에 문제가 있음!");
                            AppConfig.DOMAIN_STATUS = "";
                            status = "8888";
                            success = false;
                            errorCode = "9999";
                            prefStore.setString("PREF_NEW_DOMAIN", null);
                            return success;
                        }else{
                            AppUtils.log(AppUtils.LogLevel.ERROR, "인증키와 동일함.");
                        }
                    }

                } catch (Exception e) {
                    // Any exception from the parse above lands here, including a missing required
                    // key. Whatever was already written to AppSession, BannerList or a new
                    // configMap stays. When a saved domain was used, it is dropped first.
                    // checkDomain then runs in either case, and its outcome overwrites status and
                    // success, for example status "403" and success true when it finds a new
                    // domain.
                    e.printStackTrace();
                    if(domain != null) { // 에러 문구가 떴을 때 삭제해야함.
                        AppConfig.DOMAIN_STATUS = "";
                        status = "9999";
                        success = false;
                        prefStore.setString("PREF_NEW_DOMAIN", null);
                    }
                    checkDomain(httpRequester, data, prefStore);
                }
            } else {
                // No response: a loader whose status is "403" gives up with "9999" rather than
                // asking for another domain. Otherwise a saved domain is dropped, and only when
                // neither of these holds is checkDomain asked.
                if(status.equals("403")){
                    status = "9999";
                    success = false;
                } else if(domain != null){
                    AppConfig.DOMAIN_STATUS = "";
                    status = "9999";
                    success = false;
                    prefStore.setString("PREF_NEW_DOMAIN", null);
                } else {
                    checkDomain(httpRequester, data, prefStore);
                }
            }
        } else {
            // status differs from DOMAIN_STATUS, so no request is made.
            success = false;
        }

        return success;
    }



    /**
     * UI-thread part. It closes the dialog. Then, when status still equals DOMAIN_STATUS and the
     * settings loaded, it checks the contract end date, then the app version, then the intro image
     * and caches, in that order. Failures lead to a retry loader or handler message 9999 or 8888.
     */
    protected void handleResult(Boolean result) {

        if(progressDialog != null) progressDialog.dismiss();

        // fetchSettings may have changed both status and AppConfig.DOMAIN_STATUS, so this test can
        // give a different answer from the one fetchSettings made.
        if(status.equals(AppConfig.DOMAIN_STATUS)) {

            // result is never null here, because fetchSettings always assigns success before
            // returning.
            if(AppConfig.configMap != null && result){
                ready = true;
                // Builds today's date as yyyyMMdd text. Calendar.MONTH counts from 0, hence the
                // +1, and single digits get a leading zero: month index 2 and day 5 give "03" and
                // "05".
                Calendar mCal = Calendar.getInstance();
                int year = mCal.get(Calendar.YEAR);
                int month = mCal.get(Calendar.MONTH);
                int day = mCal.get(Calendar.DAY_OF_MONTH);
                month = month +1;

                String static_cmonth = "";
                String static_cday = "";
                static_cday = String.valueOf(day);
                static_cmonth = String.valueOf(month);

                if (day < 10){
                    static_cday = "0"+String.valueOf(day);
                }

                if (month < 10){
                    static_cmonth = "0"+String.valueOf(month);
                }

                String nowDate = String.valueOf(year)+static_cmonth+static_cday;
                // END_DATE is a required key, so it is non-null after a successful fetch; dashes
                // are removed to match the yyyyMMdd form. A negative daysBetween result is treated
                // as the service period being over.
                long date = AppUtils.daysBetween(nowDate,AppConfig.configMap.get(AppConfig.END_DATE).replace("-",""));

                if(date < 0){

                    // Only the OK layout reacts: it closes the dialog and finishes the activity,
                    // and no handler message is sent on this path.
                    View.OnClickListener OK = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            switch(v.getId()){
                                case R.id.commonAlertDialog_okLayout:
                                    AppUtils.dismissAlertDialog();
									activity.finish();
                                    break;
                            }
                        }
                    };

                    // The message tells the user that app service is restricted and to contact the
                    // shop's customer center.
                    AppUtils.showAlertDialog(activity, "어플 서비스 이용에 제한이 있습니다.\n쇼핑몰 고객센터로 문의 주세요.", OK, true).show();

                } else {
                    try {

                        // The installed versionName is also saved to AppConfig.APP_VERSION for
                        // other code to read.
                        String versionName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
                        AppConfig.APP_VERSION = versionName;
                        // 버전은 점으로 나눈 숫자를 앞에서부터 비교한다 (없는 자리는 0)
                        String[] installed = versionName.split("\\.");
                        // Example with the comparison below: installed "1.2" against server
                        // "1.10.0" compares 1 with 1, then 2 with 10, giving order -1 and the
                        // update dialog. "2.0" against "1.9.9" gives 1 and continues, and "1.0"
                        // against "1.0.0" stays 0 and continues. A segment that is not a plain
                        // integer makes parseInt throw NumberFormatException, a different type
                        // from the NameNotFoundException caught below.
                        String[] newVersion = AppConfig.configMap.get(AppConfig.ANDROID_VERSION).split("\\.");
                        int order = 0;
                        for(int i = 0; order == 0 && i < Math.max(installed.length, newVersion.length); i++){
                            order = Integer.compare(i < installed.length ? Integer.parseInt(installed[i]) : 0, i < newVersion.length ? Integer.parseInt(newVersion[i]) : 0);
                        }
                        // The installed version is older: ready is cleared, and the dialog's OK
                        // opens the store page for this package name and then finishes the
                        // activity.
                        if(order < 0){
                            ready = false;

                            View.OnClickListener OK = new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    switch(v.getId()){
                                        case R.id.commonAlertDialog_okLayout:
                                            AppUtils.dismissAlertDialog();
                                            final Intent marketLaunch = new Intent(Intent.ACTION_VIEW);
                                            marketLaunch.setData(Uri.parse("market://details?id=" + activity.getPackageName()));
                                            activity.startActivity(marketLaunch);
                                            activity.finish();
                                            break;
                                    }
                                }
                            };

                            AppUtils.showAlertDialog(activity, activity.getString(R.string.version_txt), OK, true).show();

                        } else {
                            // Message 1 is sent before the intro image is chosen and before any
                            // cache changes.
                            handler.sendEmptyMessage(1);

                            PrefStore prefStore = new PrefStore(activity);
                            // isNew is true when the stored update date equals the server's
                            // UPDATE_DATE. On a first run the stored "" differs from any non-empty
                            // date, so the refresh path runs.
                            boolean isNew = prefStore.getString("PREF_IMGUPLOADDATE_VALUE", "").equals(AppConfig.configMap.get(AppConfig.UPDATE_DATE));

                            if(!isNew) {// 달라졌으므로 캐시에서 삭제함
                                // The default intro URL is evicted from both caches before
                                // applyIntroImage runs, so a replaced image at the same URL is
                                // loaded again instead of being served from cache.
                                MemoryCacheUtils.removeFromCache(AppConfig.configMap.get(AppConfig.INTRO_ANDROID), ImageLoader.getInstance().getMemoryCache());
                                DiskCacheUtils.removeFromCache(AppConfig.configMap.get(AppConfig.INTRO_ANDROID), ImageLoader.getInstance().getDiskCache());
                                AppUtils.preloadIntroImages(activity);
                            }

                            // Runs between the cache eviction above and the cache-directory wipe
                            // below.
                            applyIntroImage(prefStore);

                            if(!isNew) { // 변경했으므로 캐시 삭제.
                                // Empties the app cache directory, then records the new date so
                                // the next launch takes the isNew path. ImageDownloadTask receives
                                // the handler, and message 0 is not sent from this method on this
                                // path.
                                deleteFilesRecursive(null);
                                prefStore.setString("PREF_IMGUPLOADDATE_VALUE", AppConfig.configMap.get(AppConfig.UPDATE_DATE));
                                ImageDownloadTask downloadTask = new ImageDownloadTask(activity, handler);
                                downloadTask.execute();
                            } else {

                                // Unchanged update date: the auto-login value is only logged, and
                                // message 0 is sent.
                                String autoLoginValue = prefStore.getString("PREF_AUTOLOGIN_VALUE", "");
                                AppUtils.log(AppUtils.LogLevel.ERROR, "mAutoLogin :"+autoLoginValue);
                                handler.sendEmptyMessage(0);
                            }
                        }

                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // AppConfig.responseCode is set outside this class. A value of 403 starts a fresh
                // loader with the current DOMAIN_STATUS; anything else clears ready and sends
                // 9999.
                if (AppConfig.responseCode == 403) {
                    IntroLoader introLoader = new IntroLoader(activity, imageView, handler, AppConfig.DOMAIN_STATUS);
                    introLoader.execute();
                }else{
                    ready = false;
                    handler.sendEmptyMessage(9999);
                }
            }
        } else {
            // Reached when status no longer equals DOMAIN_STATUS. DOMAIN_STATUS "0" with status
            // "403" (a new domain from checkDomain) starts a new loader against the new BASE_URL,
            // and that task is started before ready is cleared on this one.
            if(AppConfig.DOMAIN_STATUS.equals("0") && status.equals("403")) {
                IntroLoader introLoader = new IntroLoader(activity, imageView, handler, AppConfig.DOMAIN_STATUS);
                introLoader.execute();
            }
            ready = false;
            // With DOMAIN_STATUS "403", status "9999" sends 9999 and status "8888" sends 8888;
            // other combinations send nothing.
            if(AppConfig.DOMAIN_STATUS.equals("403") && status.equals("9999")) {
                handler.sendEmptyMessage(9999); // 도메인 값을 받아오지 못 했을 시
            }

            if(AppConfig.DOMAIN_STATUS.equals("403") && status.equals("8888")) {
                handler.sendEmptyMessage(8888);
            }
        }



        isReady();
    }

    /**
     * Meaningful only after handleResult has run; before that it returns false.
     */
    public boolean isReady() {
        return ready;
    }

    /**
     * Runs fetchSettings on the worker thread; the arguments from execute are ignored.
     */
    @Override
    protected Object doInBackground(Object[] objects) {
        return fetchSettings();
    }

    @Override
    protected void onPostExecute(Object result) {
        // The cast holds because doInBackground returns only the Boolean from fetchSettings.
        handleResult((Boolean) result);
    }

    @Override
    protected void onPreExecute() {

        // A fresh instance has no dialog yet; the dismiss clears any leftover one before the new
        // dialog is shown for the length of the fetch.
        if(progressDialog != null) progressDialog.dismiss();

        progressDialog = LoadingDialog.show(activity, "","",
                true, false, null);
    }
}
