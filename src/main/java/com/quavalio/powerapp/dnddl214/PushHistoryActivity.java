/*
 * Shows the push messages stored in the local PushDatabase as a paged list, lets the user select
 * and delete them, and shares a message to Kakao, Kakao Story, Facebook, Twitter or Instagram.
 * initViews starts a chain of AsyncTasks. LoginCheckTask decides the login state, UserInfoTask
 * fetches the user values that replace message tokens when logged in, PushSyncTask applies
 * server-side changes to the local history, and BenefitListTask fetches benefit flags before
 * reloading page 0. reloadList and loadPage turn database rows into PushMessage items for
 * PushHistoryAdapter, and onScroll loads more pages while totalCount exceeds the items held. The
 * database, cursor, page, totalCount and benefitMap fields are shared between these tasks and the
 * list code, and each user opens a fresh PushDatabase before reading.
 */
package com.quavalio.powerapp.dnddl214;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.quavalio.powerapp.dnddl214.adapter.PushHistoryAdapter;
import com.quavalio.powerapp.database.PushDatabase;
import com.quavalio.powerapp.database.PushMessage;
import com.quavalio.powerapp.http.util.AppConfig;
import com.quavalio.powerapp.http.util.AppSession;
import com.quavalio.powerapp.http.util.AppUtils;
import com.quavalio.powerapp.http.util.CookieHttpRequester;
import com.quavalio.powerapp.http.util.CryptoUtil;
import com.quavalio.powerapp.http.util.FontUtils;
import com.quavalio.powerapp.http.util.HttpRequester;
import com.quavalio.powerapp.http.util.LoadingDialog;
import com.quavalio.powerapp.http.util.PrefStore;
import com.quavalio.powerapp.http.util.SecureRequestTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * PUSH 메시지 목록
 */
@SuppressLint({"SetJavaScriptEnabled", "NewApi"})
public class PushHistoryActivity extends AppCompatActivity implements OnClickListener, OnScrollListener {
    // The five header controls form two groups that setEditMode swaps: edit and close are visible
    // in normal mode, and all-check, delete and complete are visible in edit mode.
    private TextView editView;
    private TextView allCheckView;
    private TextView deleteView;
    private TextView completeView;
    private TextView closeView;
    private WebView shareWebView;
    // Receives the result of the scripts that shareItem runs in shareWebView. handleResult has an
    // empty body, so any returned value is dropped.
    private ValueCallback<String> jsCallback = new ValueCallback<String>() {
        @Override
        public void onReceiveValue(String value) {
            handleResult(value);
        }

        void handleResult(String value) {
        }
    };
    private AsyncTask<String, String, String> loginTask;

    // Select-all state. loadPage also copies it into each new item's silent flag, so pages loaded
    // while everything is selected arrive already selected.
    private boolean allChecked = false;

    // Replaced with a new list by every reloadList call. It stays null until the first reload,
    // which is why the edit button checks for null.
    private ArrayList<PushMessage> items;
    private PushHistoryAdapter adapter;
    private PushDatabase database;
    // Reassigned by loadPage, loadTotalCount and BenefitListTask. Each of them opens its own
    // cursor before reading it.
    private Cursor cursor;
    private ListView listView;
    // Last value from onScrollStateChanged. It starts at 0, the idle state, so onScroll loads
    // nothing until the user has scrolled at least once.
    private int scrollState;
    // Row count of the whole history table, set by loadTotalCount and BenefitListTask. It is
    // compared with items.size() to decide whether another page exists.
    private int totalCount;
    // Index of the last page loaded. It is reset to 0 before each reloadList and incremented
    // before each further loadPage.
    private int page = 0;
    // Set for the duration of loadPage so that onScroll does not start a second page load at the
    // same time.
    private boolean loading = false;
    // Cleared when a page query returns no rows, and reset to true by reloadList.
    private Boolean hasMore = true;

    // Maps the part of a row key before "|" to its benefit flag. It stays null until
    // BenefitListTask gets a response, and it is rebuilt as an empty map for every response it
    // parses.
    private HashMap<String, Boolean> benefitMap = null;
    private PushHistoryAdapter.OnPushActionListener itemListener;
    private LoadingDialog progressDialog;
    // Filled by UserInfoTask and substituted for the [COUPON], [RESERVE], [POINT] and [EMONEY]
    // tokens in loadPage. Values that were never received stay empty strings, so the tokens are
    // replaced by nothing.
    private String userGroup = "";
    private String userReserve = "";
    private String userEmoney = "";
    private String userPoint = "";
    private String userCoupon = "";
    // Static reference to the current activity, set in onCreate. The localized string lookups and
    // the background tasks read it.
    public static Context appContext;

    // Folder under external storage where InstagramShareTask saves downloaded images.
    private final String appDirName = "/powerapp";
    // Converts dp to px by scaling with densityDpi over the 160 dpi baseline. For example, 42 dp
    // at 480 dpi gives 42 × 3 = 126 px.
    private float dpToPx(float dp){
        float px = dp * (getResources().getDisplayMetrics().densityDpi / 160f);
        return px;
    }

    // Builds the share request for the item at position. selectedType 0 and 1 produce a JavaScript
    // call for shareWebView. Types 2 and 3 open ShareActivity with a web share URL, and any other
    // value starts the Instagram image download.
    private void shareItem(int position,int selectedType){
        String popWebUrl = AppConfig.BASE_URL + "m/";
        // text is message then title, textSms adds a trailing newline, and textLms is title plus
        // newline. The Kakao branches reassign textSms and textLms, and Twitter reads textSms.
        String text = items.get(position).getMessage()+"\n"+items.get(position).getTitle();
        String textSms = items.get(position).getMessage()+"\n"+items.get(position).getTitle()+"\n";
        String textLms = items.get(position).getTitle()+"\n";

        String link = "";
        // The item's sound field holds the row's loadurl, which is appended to the base URL and
        // "m/". When it is empty the bare "m/" page is the link.
        if( items.get(position).getSound() != null && !items.get(position).getSound().isEmpty() ){
            link = AppConfig.BASE_URL+"m/"+items.get(position).getSound();
        }else{
            link = AppConfig.BASE_URL+"m/";
        }
        // url keeps this "m/" form for Kakao Story, Facebook and Twitter, even after the Kakao
        // branches overwrite link with a form that has no "m/".
        String url = link;
        String js = "";

        if( selectedType == 0 ){ //kakao
            // Items with an image call the page's sendToImg. Items without one call sendToText.
            // Both branches prepare the same encoded texts and URLs.
            if( items.get(position).getImageUrl() != null && !items.get(position).getImageUrl().isEmpty() ){
                AppUtils.log(AppUtils.LogLevel.ERROR, "msg :"+textLms);
                AppUtils.log(AppUtils.LogLevel.ERROR, "title :"+items.get(position).getMessage());
                try{
                    // Here textSms becomes the URL-encoded textLms (title plus newline), and
                    // textLms becomes the encoded message. If encoding throws, the same values are
                    // used without encoding.
                    textSms = URLEncoder.encode(textLms, "UTF-8");
                    textLms = URLEncoder.encode(items.get(position).getMessage(),"UTF-8");
                    popWebUrl = AppConfig.BASE_URL+"m/"+items.get(position).getSound();
                    link = AppConfig.BASE_URL+items.get(position).getSound();
                }
                catch (Exception e){
                    textSms = textLms;
                    textLms = items.get(position).getMessage();
                    popWebUrl = AppConfig.BASE_URL+"m/"+items.get(position).getSound();
                    link = AppConfig.BASE_URL+items.get(position).getSound();
                }
                // Every argument passes through AppUtils.jsString before it is placed inside
                // single quotes in the script. The arguments are the configured Kakao app key,
                // both texts, the image URL, the item's priority and count, the popup URL and the
                // link.
                js = "javascript:sendToImg('"+AppUtils.jsString(AppConfig.configMap.get(AppConfig.KAKAO_APP_KEY))+"','"+AppUtils.jsString(textSms)+"','"+AppUtils.jsString(textLms)+"','"+AppUtils.jsString(items.get(position).getImageUrl())+"','"+AppUtils.jsString(String.valueOf(items.get(position).getPriority()))+"','"+AppUtils.jsString(String.valueOf(items.get(position).getCount()))+"','"+AppUtils.jsString(popWebUrl)+"','"+AppUtils.jsString(link)+"')";
            }else{
                try{
                    textSms = URLEncoder.encode(textLms, "UTF-8");
                    textLms = URLEncoder.encode(items.get(position).getMessage(),"UTF-8");
                    popWebUrl = AppConfig.BASE_URL+"m/"+items.get(position).getSound();
                    link = AppConfig.BASE_URL+items.get(position).getSound();
                }
                catch (Exception e){
                    textSms = textLms;
                    textLms = items.get(position).getMessage();
                    popWebUrl = AppConfig.BASE_URL+"m/"+items.get(position).getSound();
                    link = AppConfig.BASE_URL+items.get(position).getSound();
                }
                js = "javascript:sendToText('"+AppUtils.jsString(AppConfig.configMap.get(AppConfig.KAKAO_APP_KEY))+"','"+AppUtils.jsString(textSms)+"','"+AppUtils.jsString(textLms)+"','"+AppUtils.jsString(popWebUrl)+"','"+AppUtils.jsString(link)+"')";
                AppUtils.log(AppUtils.LogLevel.ERROR, "js :"+js);
            }

        }else if( selectedType == 1 ){ //kakao story
            // For Kakao Story, link is reused to carry the URL-encoded title, and the script
            // receives url, text, message, title and image URL in that order.
            String storyText;
            String storyTitle;
            try{
                storyText = URLEncoder.encode(text,"UTF-8");
                storyTitle = URLEncoder.encode(items.get(position).getMessage(),"UTF-8");
                link = URLEncoder.encode(items.get(position).getTitle(),"UTF-8");
            } catch (Exception e){
                storyText = text;
                storyTitle = items.get(position).getMessage();
                link = items.get(position).getTitle();
            }
            js = "javascript:send_kakao_story('"+AppUtils.jsString(url)+"','"+AppUtils.jsString(storyText)+"','"+AppUtils.jsString(storyTitle)+"','"+AppUtils.jsString(link)+"','"+AppUtils.jsString(items.get(position).getImageUrl())+"')";
        }else if( selectedType == 2 ){ //facebook
            try {
                // The page URL is URL-encoded once and appended to the Facebook sharer address,
                // which ShareActivity opens. Exceptions are ignored, so a failure starts nothing.
                url = URLEncoder.encode(url,"UTF-8");
                url = "https://www.facebook.com/sharer.php?u="+url;
                Intent intent = new Intent(PushHistoryActivity.this, ShareActivity.class);
                intent.putExtra("url",url);
                startActivity(intent);
            }
            catch (Exception e){

            }

        }else if( selectedType == 3 ){ //twitter
            try {
                // From KitKat upward the text and URL are encoded twice. For example, "a b"
                // becomes "a+b" after one pass and "a%2Bb" after two. Older versions get a single
                // pass.
                if( Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ){
                    text = URLEncoder.encode(textSms,"UTF-8");
                    url = URLEncoder.encode(url,"UTF-8");
                }else{
                    text = URLEncoder.encode(URLEncoder.encode(textSms,"UTF-8"),"UTF-8");
                    url = URLEncoder.encode(URLEncoder.encode(url,"UTF-8"),"UTF-8");
                }
                // The encoded URL is appended directly after the encoded text, with no separator
                // or parameter name between them.
                String twitterUrl = "https://www.twitter.com/share?text="+text+url;
                Intent intent = new Intent(PushHistoryActivity.this, ShareActivity.class);
                intent.putExtra("url",twitterUrl);
                startActivity(intent);

            }catch (Exception e){

            }
        }else{ //instagram
            // Only the image URL is passed on. InstagramShareTask downloads the image and then
            // hands it to the Instagram app.
            new InstagramShareTask().execute(items.get(position).getImageUrl());
        }

        // js stays empty for Facebook, Twitter and Instagram, so only types 0 and 1 reach the
        // WebView.
        if( js.length() > 0 ){
            AppUtils.evaluateScript(shareWebView, js, jsCallback);
        }

    }

    // Resets both the stored badge count and the launcher badge to zero. onCreate and onResume
    // call it.
    private void clearBadgeCount(Context context){
        PrefStore pref = new PrefStore(context);
        pref.setInt("PREF_BADGE_COUNT",0);
        AppUtils.updateBadgeCount(context, 0);
    }

    // on=true hides edit and close, shows all-check, delete and complete, and locks item clicks in
    // the adapter. on=false does the reverse.
    private void setEditMode(boolean on){
        int showAll = on?View.GONE:View.VISIBLE;
        int showEdit = on?View.VISIBLE:View.GONE;

        editView.setVisibility(showAll);
        closeView.setVisibility(showAll);

        allCheckView.setVisibility(showEdit);
        deleteView.setVisibility(showEdit);
        completeView.setVisibility(showEdit);

        adapter.setClickLocked(on);
        adapter.notifyDataSetChanged();
    }

    // Rebuilds the list from scratch. It creates a new item list and adapter, counts all rows, and
    // loads the given page synchronously on the main thread, so items is already filled when the
    // empty check runs.
    private void reloadList(int page){
        this.hasMore = true;
        items = new ArrayList<>();
        // itemListener must already be assigned when this runs. It is, because reloadList is
        // reached only through task callbacks that run after initViews has returned.
        adapter = new PushHistoryAdapter(this, items, itemListener);
        adapter.setTriggerView(closeView);
        listView.setAdapter(adapter);
        // totalCount must be current before the comparison below decides whether a second page is
        // loaded.
        loadTotalCount();
        loadPage(page);

        // An empty first page hides the list and shows the empty message instead.
        if(items.size() == 0) {
            listView.setVisibility(View.GONE);
            TextView emptyTxt = (TextView) findViewById(R.id.activityPushHistory_tvEmptyMessage);
            emptyTxt.setVisibility(View.VISIBLE);
        } else {
            TextView emptyTxt = (TextView) findViewById(R.id.activityPushHistory_tvEmptyMessage);
            emptyTxt.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            // When more rows exist than the first page returned, the next page is loaded right
            // away. This uses the page field rather than the parameter, so after a reset to 0 the
            // second load is page 1.
            if (totalCount > items.size()){
                this.page++;
                loadPage(this.page);
            }
        }
    }

    // Appends one page of history rows to items and refreshes the adapter. The database returns
    // the page for the given index.
    private void loadPage(int page){
        loading = true;

        database = new PushDatabase(this);
        database.open();
        cursor = null;
        cursor = database.queryPushHistoryPage(String.valueOf(page));
        // An empty page marks the end of the data, and onScroll stops loading after that.
        if(cursor.getCount() == 0){
            hasMore = false;
        } else {

            while(cursor.moveToNext()) {
                String rkey = cursor.getString(cursor.getColumnIndex("key"));
                // Only the part before the first "|" is used for the benefit lookup. For example,
                // "abc|123" becomes "abc", and a key without "|" is kept whole.
                if(rkey.contains("|")) rkey = rkey.split("[|]")[0];
                String key = rkey;

                String checkYn = cursor.getString(cursor.getColumnIndex("check_yn"));
                // The row's _id is stored as the item's type. The delete action and
                // ItemCheckHandler later use it as the database row id.
                int type = cursor.getInt(cursor.getColumnIndex("_id"));
                String rawKey = cursor.getString(cursor.getColumnIndex("key"));
                String loadurl = cursor.getString(cursor.getColumnIndex("loadurl"));
                String regdate = cursor.getString(cursor.getColumnIndex("regdate"));

                PushMessage item = new PushMessage();

                item.setType(type);
                item.setCategory(checkYn);

                // A null benefitMap makes get throw, and the empty catch leaves the checked flag
                // unset. BenefitListTask stores only prefixes taken from keys that contain "|", so
                // other rows resolve to false.
                try {
                    if (benefitMap.get(key) != null) {
                        item.setChecked(benefitMap.get(key).booleanValue());

                    } else {
                        item.setChecked(false);

                    }
                } catch (Exception e) {

                }

                // Columns are copied into item fields whose names differ from the columns. Load
                // URL gets the raw key, sound gets loadurl, regDate gets the short key and linkUrl
                // gets regdate. The rest of the class reads them under these item names.
                item.setLoadUrl(rawKey);
                item.setSound(loadurl);
                item.setRegDate(key);
                item.setLinkUrl(regdate);
                // The silent flag serves as the delete-selection mark, and new items start with
                // the current select-all state.
                item.setSilent(allChecked);

                // The "title" column fills message and the "msg" column fills title. These two
                // local names are used consistently through the substitution and the database
                // update below.
                String message = cursor.getString(cursor.getColumnIndex("title"));
                String title = cursor.getString(cursor.getColumnIndex("msg"));

                PrefStore prefStore = new PrefStore(this);
                final String user_name = prefStore.getString("PREF_USER_NAME", "");

                // [NAME] is checked in both texts, the other tokens only in title. Any match flags
                // the item as used.
                if(message.indexOf("[NAME]") != -1 || title.indexOf("[NAME]") != -1 || title.indexOf("[COUPON]") != -1 || title.indexOf("[RESERVE]") != -1 || title.indexOf("[POINT]") != -1 || title.indexOf("[EMONEY]") != -1) {
                    item.setUsed(true);
                    if (AppSession.getInstance().isLoggedIn()) {
                        message = message.replace("[NAME]", user_name);
                        // Tokens are replaced with the stored user name and the values
                        // UserInfoTask fetched. The substituted texts and the row's key, imgurl
                        // and loadurl are then passed to markPushHistoryAsCtp.
                        title = title.replace("[NAME]", user_name).replace("[COUPON]", userCoupon).replace("[RESERVE]", userReserve).replace("[POINT]", userPoint).replace("[EMONEY]", userEmoney);
                        //데이터 업데이트
                        database.markPushHistoryAsCtp(title, message, cursor.getString(cursor.getColumnIndex("key")), cursor.getString(cursor.getColumnIndex("imgurl")), cursor.getString(cursor.getColumnIndex("loadurl")));

                        item.setVisible(true);
                    }
                    // 상시 비로그인이 되는 케이스의 경우
                    else {
                        // When logged out, [NAME] becomes the generic customer word, the whole
                        // title is replaced by a "check after login" notice, and the item is
                        // marked not visible.
                        message = message.replace("[NAME]", AppUtils.getLocalizedString(appContext, R.string.customer_txt));
                        title = AppUtils.getLocalizedString(appContext, R.string.checkContentsAfterLogin_txt);
                        item.setVisible(false);
                    }
                }

                item.setMessage(message);
                item.setTitle(title);
                item.setImageUrl(cursor.getString(cursor.getColumnIndex("imgurl")));
                // The item's key comes from the ctp column, not from the key column read above.
                item.setKey(cursor.getString(cursor.getColumnIndex("ctp")));

                items.add(item);
            }
        }
        // Cursor and database are closed before the adapter refresh. The loading flag is cleared
        // last, so onScroll stays blocked until the refresh has been issued.
        cursor.close();
        database.close();
        adapter.notifyDataSetChanged();
        loading = false;
    }

    // Fetches changes to the push history from the push server and applies them to the local
    // table. When it finishes, it starts BenefitListTask.
    private class PushSyncTask extends AsyncTask<Void,Void,Boolean> {
        // 화면이 기다리지 않으므로, 그동안 목록을 읽는 reloadList와 겹치지 않게 이 작업만의 DB를 쓴다
        private PushDatabase database;

        @Override
        protected void onPreExecute() {
            // The database is opened on the main thread before doInBackground starts, and it is
            // closed in the finally block there.
            database = new PushDatabase(PushHistoryActivity.this);
            database.open();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The device is identified by "powerapp|" plus the device id, encrypted with
            // CryptoUtil before it is sent as keycode.
            String keyCode = "powerapp"+"|"+AppUtils.getDeviceId(appContext);
            AppUtils.log(AppUtils.LogLevel.ERROR, "keyCode, before Encode "+keyCode);
            try {
                keyCode = CryptoUtil.encrypt(keyCode,"ENCRYPTION_KEY_PLACEHOLDER");
                AppUtils.log(AppUtils.LogLevel.ERROR, "keyCode, after Encode "+keyCode);

                String url = "http://pushapp.shopbuilder.example/api/push_history_edit.html";

                HttpRequester request = new HttpRequester();
                List<NameValuePair> params_ = new ArrayList<>();
                params_.add(new BasicNameValuePair( "shop_id", AppConfig.ADMIN_ID ));

                PrefStore prefStore = new PrefStore(appContext);
                // On the first run nothing is stored, so the current KST time is saved for later
                // runs. This request still sends the value that was read before saving.
                String init_pushhistory_time = prefStore.getString("PREF_INIT_PUSHHISTORY_TIME", "");

                if( init_pushhistory_time.equals("") ){
                    prefStore.setString("PREF_INIT_PUSHHISTORY_TIME", AppUtils.getKstDate("yyyy-MM-dd HH:mm:ss") );
                }

                params_.add(new BasicNameValuePair( "search_date", init_pushhistory_time ));
                params_.add(new BasicNameValuePair( "keycode", keyCode ));

                String response = request.request(url, 2, params_);

                if( response != null ){
                    // The response must be a JSON array of change objects. A missing field makes
                    // getString throw JSONException, and the catch below ends processing of the
                    // remaining entries.
                    JSONArray j = new JSONArray(response);
                    for (int i = 0, count = j.length(); i < count; i++) {
                        JSONObject subObj = (JSONObject) j.get(i);
                        if(subObj != null){
                            String chg_type = subObj.getString("chg_type");
                            String title = subObj.getString("title");
                            String msg = subObj.getString("msg");
                            String img_url = subObj.getString("img_url");
                            String link_url = subObj.getString("link_url");
                            String rkey = subObj.getString("rkey");
                            // chg_type "1" inserts a row stamped with the current device time, "2"
                            // sets the row's use flag to N, and "3" sets it back to Y. Any other
                            // value is skipped.
                            if(chg_type == null || chg_type.isEmpty()) continue;

                            if(chg_type.equals("1")){ // INSERT
                                database.insertPushHistory(
                                        msg,
                                        title,
                                        img_url,
                                        new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.KOREA).format(new Date()),
                                        rkey,
                                        link_url,
                                        null,
                                        "Y",
                                        "N");
                            }else if(chg_type.equals("2")){ // 사용X
                                database.updateUseYn(rkey, "N");
                            }else if(chg_type.equals("3")){ // 재사용
                                database.updateUseYn(rkey, "Y");
                            }

                        }
                    }
                }
            } catch (InvalidKeyException | UnsupportedEncodingException |
                    NoSuchAlgorithmException | NoSuchPaddingException |
                    InvalidAlgorithmParameterException | IllegalBlockSizeException |
                    BadPaddingException | JSONException e) {
                e.printStackTrace();
            } finally {
                // The task-owned database is closed whether parsing succeeds or fails.
                database.close();
            }
            // The result is null on every path, so onSyncFinished cannot tell success from failure
            // and starts BenefitListTask either way.
            return null;
        }

        protected void onPostExecute(Boolean success) {
            onSyncFinished(success);
        }

        protected void onSyncFinished(Boolean success) {
            new BenefitListTask().execute();
        }
    }

    // Sends the key prefixes of all stored messages to the shop API, fills benefitMap from the
    // reply, and then reloads the list from page 0 and dismisses the progress dialog.
    private class BenefitListTask extends AsyncTask<Void,Void,Void> {
        @Override
        protected void onPreExecute() {
            // Opens the database and a cursor over all rows on the main thread, and stores them in
            // the activity fields. It also refreshes totalCount before doInBackground walks the
            // cursor.
            database = new PushDatabase(PushHistoryActivity.this);
            database.open();
            cursor = database.queryAllPushHistory();
            totalCount = cursor.getCount();
        }


        @Override
        protected Void doInBackground(Void... params) {
            String PUSH_BENEFIT_PARAM = "";
            String key = "";
            String rkey = "";

            ArrayList<String> keyList = new ArrayList<>();

            while(cursor.moveToNext()) {
                rkey = cursor.getString(cursor.getColumnIndex("key"));
                AppUtils.log(AppUtils.LogLevel.ERROR, "key : " + rkey);
                // Keys without "|" contribute an empty string, so positions still line up with the
                // cursor rows. For example, rows "a|1", "b" and "c|2" give keyList ["a", "", "c"]
                // and the parameter ",a,,c".
                if(rkey.contains("|")) key = rkey.substring(0, rkey.indexOf("|"));
                else key = "";
                keyList.add(key);

                PUSH_BENEFIT_PARAM += "," + key;
            }

            // Drops the leading comma, so ",a,,c" becomes "a,,c". With no rows the string stays
            // empty.
            if (PUSH_BENEFIT_PARAM.length() > 1){
                PUSH_BENEFIT_PARAM = PUSH_BENEFIT_PARAM.substring(1);
            }
            cursor.close();
            database.close();

            String url = AppConfig.BASE_URL + "list/API/powerapp_info.html";

            AppUtils.log(AppUtils.LogLevel.INFO, "pushBenefitTask url", url);
            AppUtils.log(AppUtils.LogLevel.INFO, "admin_id", AppConfig.ADMIN_ID);

            HttpRequester request = new HttpRequester();
            List<NameValuePair> params_ = new ArrayList<>();
            params_.add(new BasicNameValuePair("admin_id", AppConfig.ADMIN_ID));
            params_.add(new BasicNameValuePair("type", "GET_PUSH_BENEFIT_LIST"));
            // q carries the admin id, device id and the literal "powerapp" joined by "|",
            // encrypted the same way as the push sync keycode.
            String qParam = AppConfig.ADMIN_ID + "|" + AppUtils.getDeviceId(PushHistoryActivity.this) + "|powerapp";
            AppUtils.log(AppUtils.LogLevel.ERROR, "qParam : " + qParam);
            try {
                qParam = CryptoUtil.encrypt(qParam, "ENCRYPTION_KEY_PLACEHOLDER");
                AppUtils.log(AppUtils.LogLevel.ERROR, "qParam : " + qParam);
                params_.add(new BasicNameValuePair("q", qParam));
                params_.add(new BasicNameValuePair("push_list", PUSH_BENEFIT_PARAM));
                AppUtils.log(AppUtils.LogLevel.ERROR, "push_list : " + PUSH_BENEFIT_PARAM);

                String response = request.request(url, 2, params_);

                if (response != null) {
                    AppUtils.log(AppUtils.LogLevel.ERROR, "response : " + response);
                    JSONObject json = new JSONObject(response);
                    boolean result = json.getBoolean("result");
                    // The map is replaced before result is checked, so a reply with result false
                    // leaves it empty and every item loads as unchecked.
                    benefitMap = new HashMap<>();


                    if (!result) { // 작업 오류
                        return null;
                    }

                    if (!json.isNull("data")) {
                        JSONObject data = json.getJSONObject("data");

                        if(data.length() > 0) {
                            // Each non-empty prefix is looked up in the data object. A prefix the
                            // server did not return, or one without a benefit boolean, throws
                            // inside the inner try and is skipped.
                            for (int i = 0; i < keyList.size(); i++) {

                                if (keyList.get(i) != null && keyList.get(i).length() > 0) {
                                    try {
                                        boolean isTrue = data.getJSONObject(keyList.get(i)).getBoolean("benefit");
                                        AppUtils.log(AppUtils.LogLevel.ERROR, "isTrue : " + isTrue);
                                        benefitMap.put(keyList.get(i), isTrue);
                                    } catch (Exception e) {

                                    }
                                }
                            }
                        }
                    }

                }
            } catch (InvalidKeyException | UnsupportedEncodingException |
                    NoSuchAlgorithmException | NoSuchPaddingException |
                    InvalidAlgorithmParameterException | IllegalBlockSizeException |
                    BadPaddingException | JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

        protected void onPostExecute(Void v) {

            onTaskFinished(v);

        }

        /**
         * The list is rebuilt only after benefit flags are known, because loadPage reads
         * benefitMap while building items.
         */
        protected void onTaskFinished(Void v) {

            page = 0;
                reloadList(page);

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

        }
    }

    // Asks the web session whether the user is logged in, using the WebView cookie for the check
    // URL. It records the result in AppSession and preferences, then continues with UserInfoTask
    // or directly with PushSyncTask.
    public class LoginCheckTask extends AsyncTask<String,String,String> {
        private String autoLoginKey;
        private String loginStatus;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // progressDialog is created in initViews before this task starts, so it is not null
            // here.
            if (!progressDialog.isShowing()) {
                progressDialog.show();}
        }

        @Override
        protected String doInBackground(String... params) {
            CookieHttpRequester request = new CookieHttpRequester();

            String url = AppConfig.BASE_URL + "m/userinfo_check.ajax.html";

            List<NameValuePair> params_ = new ArrayList<NameValuePair>();
            params_.add(new BasicNameValuePair("action_type", "powerapp_login_chk"));

            // The cookie shared with WebView pages is sent along, so the answer reflects the web
            // session that the WebViews use.
            String cookie = CookieManager.getInstance().getCookie(url);
            String response = request.requestWithCookie(url, 2, params_, cookie);
            AppUtils.log(AppUtils.LogLevel.ERROR, response);
            if (response != null){
                try {
                    JSONObject json = new JSONObject(response);

                    // Fields are only set when present. A null response or a parse error leaves
                    // autoLoginKey null, which leads to the logged-out branch.
                    if (json.has("login_id_key")) autoLoginKey = json.getString("login_id_key");
                    if (json.has("login")) loginStatus = json.getString("login");


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return "";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            PrefStore prefStore = new PrefStore(PushHistoryActivity.this);

            // The user counts as logged out when no login key arrived or when the login field is
            // exactly "N", even if a key was present.
            if ( autoLoginKey == null || "N".equals(loginStatus) ) {
                // 로그인오류.
                AppUtils.log(AppUtils.LogLevel.ERROR, loginStatus+"");
                AppSession.getInstance().setLoggedIn(false);
                prefStore.setString("PREF_AUTOLOGIN_VALUE", "N");
                // 동기화가 끝나면 혜택 목록을 읽는다 (화면을 멈추고 기다리지 않는다)
                new PushSyncTask().execute();

                // The dialog is dismissed here without waiting for the sync. BenefitListTask
                // dismisses it again only if it is showing.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                return;
            }

            AppSession.getInstance().setLoggedIn(true);
            prefStore.setString("PREF_AUTOLOGIN_VALUE", "Y");

            // onPostExecute already runs on the main thread, so runOnUiThread executes the
            // runnable immediately.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loginTask = new UserInfoTask(autoLoginKey);
                    loginTask.execute();

                }
            });

        }
    }

    // Sends the Base64 user id and login key to the join API and stores the reserve, e-money,
    // point, coupon and group values from the reply. Afterwards it starts PushSyncTask.
    public class UserInfoTask extends AsyncTask<String,String,String> {
        private String loginIdKey;

        public UserInfoTask(String loginIdKey) { this.loginIdKey = loginIdKey; }

        @Override
        protected String doInBackground(String... params) {
            String result = "";

            PrefStore prefStore = new PrefStore(appContext);
            String id = prefStore.getString("PREF_USER_ID", "");
            // Base64.DEFAULT wraps lines and appends a trailing newline, so the id is sent with
            // that newline included.
            id = Base64.encodeToString(id.getBytes(), Base64.DEFAULT);

            HttpRequester request = new HttpRequester();

            // The host is built from the configured server name. In test mode a fixed admin id is
            // sent instead of the configured one.
            String url = "https://" + AppConfig.configMap.get(AppConfig.SERVER) + ".shopbuilder.example/list/API/powerapp_join.html";

            List<NameValuePair> params_ = new ArrayList<NameValuePair>();

            if(AppConfig.isTestMode) {
                params_.add(new BasicNameValuePair("admin_id", "test_admin"));
                params_.add(new BasicNameValuePair("type", "update_user_info"));
                params_.add(new BasicNameValuePair("user_id", id));
                params_.add(new BasicNameValuePair("login_id_key", loginIdKey));

            } else {
                params_.add(new BasicNameValuePair("admin_id", AppConfig.ADMIN_ID));
                params_.add(new BasicNameValuePair("type", "update_user_info"));
                params_.add(new BasicNameValuePair("user_id", id));
                params_.add(new BasicNameValuePair("login_id_key", loginIdKey));
            }

            String response = request.request(url, 2, params_);
            AppUtils.log(AppUtils.LogLevel.ERROR, response);
            if (response != null){
                try {
                    JSONObject json = new JSONObject(response);
                    // msg is read first, so a reply without it throws before any user value is
                    // stored, and those values keep their previous contents.
                    result = json.getString("msg");
                    if(json.has("user_group")) userGroup = json.getString("user_group");
                    if(json.has("user_reserve")) userReserve = json.getString("user_reserve");
                    if(json.has("user_emoney")) userEmoney = json.getString("user_emoney");
                    if(json.has("user_point")) userPoint = json.getString("user_point");
                    if(json.has("user_coupon")) userCoupon = json.getString("user_coupon");

                } catch ( JSONException e) {
                    e.printStackTrace();
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // 동기화가 끝나면 혜택 목록을 읽는다 (화면을 멈추고 기다리지 않는다)
            new PushSyncTask().execute();

            // The user values are written in doInBackground and read by loadPage only after the
            // following sync and benefit tasks have finished.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    // Downloads the image to external storage under a timestamp name, registers it with the media
    // scanner, and sends it to Instagram with ACTION_SEND. The Play Store page opens instead when
    // Instagram is not installed.
    private class InstagramShareTask extends AsyncTask<String, Void, Void> {
        private String fileName;
        protected Void doInBackground(String... urls) {
            String appDirFullPath = Environment.getExternalStorageDirectory().toString() + appDirName;

            File rootDir = new File(appDirFullPath);
            if(!rootDir.exists()) rootDir.mkdirs();

            Date today = new Date();
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.KOREA);
            // The name has one-second resolution, so two downloads within the same second write to
            // the same file.
            fileName = String.valueOf(format.format(today));
            String imageUrl = urls[0];

            File localFile = new File(appDirFullPath + "/" + fileName);
            localFile.exists();
            String filename = appDirFullPath + "/" + fileName + ".jpg";

            try {
                URL url = new URL(imageUrl);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                // 길이를 알리지 않는 응답(chunked)도 있으므로 고정 크기 버퍼로 나누어 읽는다
                byte[] buf = new byte[8192];

                // Bytes are copied in 8 KB chunks until read returns 0 or -1. Any exception is
                // only printed, and the share step still runs for this path.
                InputStream inputStream = null;
                inputStream = urlConnection.getInputStream();

                File file = new File(filename);
                FileOutputStream fileOutput = new FileOutputStream(file);
                int imgBytesRead;
                while ((imgBytesRead = inputStream.read(buf)) > 0) {
                    fileOutput.write(buf, 0, imgBytesRead);
                }
                inputStream.close();
                fileOutput.close();

                urlConnection.disconnect();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return null;

        }

        protected void onPostExecute(Void v) {
            super.onPostExecute(v);

            String appDirFullPath = Environment.getExternalStorageDirectory().toString() + appDirName;
            File file = new File(appDirFullPath + "/" + fileName + ".jpg");
            // onPostExecute rebuilds the same path from fileName, and the broadcast asks the media
            // scanner to index the file.
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,  Uri.fromFile(file));
            sendBroadcast(intent);

            Intent shareIt = new Intent(Intent.ACTION_SEND);
            shareIt.setType("image/*");
            shareIt.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));

            // setPackage limits resolution to Instagram. The loop then picks the first matching
            // activity and sets its class explicitly.
            shareIt.setPackage("com.instagram.android");

            PackageManager pm = getPackageManager();
            boolean isFound = false;
            List<ResolveInfo> resInfo = pm.queryIntentActivities(shareIt, PackageManager.MATCH_DEFAULT_ONLY);
            for ( ResolveInfo info: resInfo) {
                if ( info.activityInfo.packageName.startsWith("com.instagram.android")) {
                    shareIt.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                    isFound = true;
                    break;
                }
            }

            if (isFound) {
                startActivity(shareIt);
            } else {
                Intent marketIt = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.instagram.android"));
                startActivity(marketIt);
            }

        }
    }

    // Binds the views, configures shareWebView and loads the share page, and starts
    // LoginCheckTask. It then sets up the notification-setting banner and creates itemListener.
    private void initViews() {
        TextView titleTv = (TextView) findViewById(R.id.pushHistoryActivity_titleTv);
        titleTv.setText(AppUtils.getLocalizedString(appContext, R.string.push_txt));
        TextView emptyMessageTv = (TextView) findViewById(R.id.activityPushHistory_tvEmptyMessage);
        emptyMessageTv.setText(AppUtils.getLocalizedString(appContext, R.string.pushHistoryActivity_emptyTxt));
        TextView notiSettingTv = (TextView) findViewById(R.id.pushHistoryActivity_notiSettingTv);
        notiSettingTv.setText(AppUtils.getLocalizedString(appContext, R.string.pushHistoryActivity_notiSettingTxt));

        // The loading dialog stays up until the login, sync and benefit chain dismisses it.
        progressDialog = LoadingDialog.show(this, "", "", true, false, null);

        listView = (ListView) findViewById(R.id.lv_list);
        listView.setOnScrollListener(this);
        shareWebView = (WebView) findViewById(R.id.share_webview);

        editView = (TextView) findViewById(R.id.pushHistoryActivity_tvEdit);
        editView.setOnClickListener(this);
        allCheckView = (TextView) findViewById(R.id.pushHistoryActivity_tvAllCheck);
        allCheckView.setOnClickListener(this);
        deleteView = (TextView) findViewById(R.id.pushHistoryActivity_tvDelete);
        deleteView.setOnClickListener(this);
        completeView = (TextView) findViewById(R.id.pushHistoryActivity_tvComplete);
        completeView.setOnClickListener(this);
        closeView = (TextView) findViewById(R.id.pushHistoryActivity_tvClose);
        closeView.setOnClickListener(this);

        // The user agent is set before share.html is loaded, so the first request already carries
        // the app suffix.
        setUserAgent();

        shareWebView.getSettings().setJavaScriptEnabled(true);
        shareWebView.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
            @Override public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if(url.startsWith("intent:")) {
                    int endIdx = url.indexOf("#Intent;");
                    if(endIdx < 0) return false;

                    String packageUri = url.substring(7, endIdx);
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(packageUri)));
                    } catch (ActivityNotFoundException e) {
                        int beginIdx = endIdx + "#Intent;".length();
                        int endIdx2 = url.indexOf(";end;");
                        endIdx2 = (endIdx2 < 0) ? url.length() : endIdx2;
                        String packageName = url.substring(beginIdx, endIdx2);
                        packageName = packageName.replaceAll("package=", "");
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
                        startActivity(i);
                    }
                    return true;
                }
                else {
                    try {
                        // URLs outside BASE_URL open externally. Both branches return true, so the
                        // WebView does not navigate even to pages on the base URL.
                        if (url.indexOf(AppConfig.BASE_URL) == -1) {
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(i);
                        }
                        return true;
                    } catch (Exception e){
                        // When the external launch throws, kakaolink and kakaostory URLs fall back
                        // to the store pages of those apps. Other URLs return false and are loaded
                        // by the WebView.
                        if( url.startsWith("kakaolink") ){
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.kakao.talk"));
                            startActivity(i);
                            return true;
                        }else if ( url.startsWith("kakaostory") ){
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.kakao.story"));
                            startActivity(i);
                            return true;
                        }
                        return false;
                    }
                }
            }
        });

        WebChromeClient wvcc = new WebChromeClient() {
        };

        shareWebView.setWebChromeClient(wvcc);

        shareWebView.loadUrl(AppConfig.BASE_URL+"m/share.html");

        new LoginCheckTask().execute();

        PrefStore prefConfig = new PrefStore(this);
        // Notifications count as off when PREF_ALIM_VALUE is "N" or missing. In that case the
        // banner is shown, and tapping its toggle returns result code 1000 with isNotiSettingY
        // true, then closes the activity.
        if(prefConfig.getString("PREF_ALIM_VALUE", "N").equals("N")){
            LinearLayout notiSettingLayout = (LinearLayout)findViewById(R.id.pushHistoryActivity_notiSettingLayout);
            notiSettingLayout.setVisibility(View.VISIBLE);
            ImageView ivSetting = (ImageView)findViewById(R.id.pushHistoryActivity_ivSetting);
            ivSetting.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ImageView ivSetting = (ImageView)findViewById(R.id.pushHistoryActivity_ivSetting);
                    ivSetting.setBackgroundResource(R.drawable.toggle_on);

                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("isNotiSettingY", true);
                    intent.putExtras(bundle);
                    setResult(1000, intent);
                    finish();
                }
            });
        }
        else{
            LinearLayout notiSettingLayout = (LinearLayout)findViewById(R.id.pushHistoryActivity_notiSettingLayout);
            notiSettingLayout.setVisibility(View.GONE);

            ImageView ivSetting = (ImageView)findViewById(R.id.pushHistoryActivity_ivSetting);
            ivSetting.setOnClickListener(null);
        }



        // This is created after LoginCheckTask is started, but it is used only in reloadList,
        // which runs later from a task callback on the main thread.
        itemListener = new PushHistoryAdapter.OnPushActionListener() {
            @Override
            public void onCheckToggled(int position) {
                // Toggles the delete selection of one item. select-all is then set true only if
                // every item is selected, and an empty list counts as all selected.
                items.get(position).setSilent(!items.get(position).isSilent());
                adapter.notifyDataSetChanged();

                // 전부 다 체크가 된 겨우 일괄선택 체크박스 표시
                boolean isAllCheck = true;
                for(int i = 0; i < items.size(); i++){
                    if(!items.get(i).isSilent()){
                        isAllCheck = false;
                        break;
                    }
                }
                allChecked = isAllCheck;
                TextView tv;
                if(allChecked){
                    tv = (TextView)findViewById(R.id.pushHistoryActivity_tvAllCheck);
                    tv.setText(R.string.fontAwesome_selectedCheckSquare);
                }
                else{
                    tv = (TextView)findViewById(R.id.pushHistoryActivity_tvAllCheck);
                    tv.setText(R.string.fontAwesome_emptySquare);
                }


            }

            @Override
            public void onReceiveClick(final int position) {
                // Only items flagged with a benefit react to this click. Logged-in users start
                // SecureRequestTask with the row id and position, and others get a dialog whose
                // confirm button requests login and closes the activity.
                if(items.get(position).isChecked()) {
                    if (AppSession.getInstance().isLoggedIn()) {
                        int mDatabaseId = items.get(position).getType();

                        SecureRequestTask req = new SecureRequestTask(PushHistoryActivity.this, mDatabaseId, position);
                        // ItemCheckHandler is created here on the main thread, so its
                        // handleMessage runs there and may touch items and the adapter.
                        req.setPushHandler(new ItemCheckHandler());
                        req.execute(items.get(position).getLoadUrl());
                    } else {
                        OnClickListener listener = new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                int id = v.getId();
                                switch(id){
                                    case R.id.commonConfirmDialog_cancelLayout://취소버튼
                                        AppUtils.dismissConfirmDialog();
                                        break;
                                    case R.id.commonConfirmDialog_okLayout://닫기, 확인버튼
                                        AppUtils.dismissConfirmDialog();
                                        AppSession.getInstance().setLoginRequired(true);
                                        finish();
                                        break;
                                }
                            }
                        };
                        String message = AppUtils.getLocalizedString(appContext, R.string.doLoginForBenifitSimple_txt);

                        Dialog dialog = AppUtils.showConfirmDialog(appContext, message, listener, true);
                        dialog.show();
                    }
                }
            }

            @Override
            public void onShare(final int position, View shareBtn) {
                LayoutInflater inflater = LayoutInflater.from(PushHistoryActivity.this);
                View layout = inflater.inflate(R.layout.share_view, null);
                // The popup is shown at the share button's window position, raised by 42 dp. Its
                // transparent background drawable lets touches outside it dismiss it.
                final PopupWindow shareView = new PopupWindow(layout, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
                shareView.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                int off_x = 0;
                int off_y = 0;
                int[] pxyz = new int[2];
                shareBtn.getLocationInWindow(pxyz);
                off_x += pxyz[0];
                off_y += pxyz[1];
                shareView.showAtLocation(shareBtn, Gravity.NO_GRAVITY, off_x, (off_y-((int)dpToPx(42.0f))));

                LinearLayout kakao = (LinearLayout) layout.findViewById(R.id.kakao_linear);
                LinearLayout story = (LinearLayout) layout.findViewById(R.id.story_linear);
                LinearLayout facebook = (LinearLayout) layout.findViewById(R.id.facebook_linear);
                LinearLayout twitter = (LinearLayout) layout.findViewById(R.id.tw_linear);
                LinearLayout insta = (LinearLayout) layout.findViewById(R.id.insta_linear);

                // A target is hidden when its config flag is "false". Instagram is also hidden for
                // items without an image, and Kakao is also hidden when no Kakao app key is
                // configured.
                if( AppConfig.configMap.get(AppConfig.KAKAO_SHARE_ENABLED).equals("false") ){
                    kakao.setVisibility(View.GONE);
                }
                if( AppConfig.configMap.get(AppConfig.FACEBOOK_SHARE_ENABLED).equals("false") ){
                    facebook.setVisibility(View.GONE);
                }
                if( AppConfig.configMap.get(AppConfig.TWITTER_SHARE_ENABLED).equals("false") ){
                    twitter.setVisibility(View.GONE);
                }
                if( AppConfig.configMap.get(AppConfig.STORY_SHARE_ENABLED).equals("false") ){
                    story.setVisibility(View.GONE);
                }
                if( AppConfig.configMap.get(AppConfig.INSTAGRAM_SHARE_ENABLED).equals("false") || items.get(position).getImageUrl() == null || items.get(position).getImageUrl().isEmpty() ){
                    insta.setVisibility(View.GONE);
                }
                if( AppConfig.configMap.get(AppConfig.KAKAO_APP_KEY).isEmpty() ){
                    kakao.setVisibility(View.GONE);
                }

                // Each option passes its fixed type number to shareItem: 0 Kakao, 1 Story, 2
                // Facebook, 3 Twitter, 4 Instagram.
                kakao.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        shareItem(position,0);
                    }
                });

                story.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        shareItem(position,1);
                    }
                });

                facebook.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        shareItem(position,2);
                    }
                });

                twitter.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        shareItem(position,3);
                    }
                });

                insta.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        shareItem(position,4);
                    }
                });

            }
        };


    }

    // Appends the device suffix and the build marker to the WebView user agent, but only if the
    // marker is not already at the end. This keeps repeated calls from stacking suffixes.
    private void setUserAgent() {
        String userAgent = shareWebView.getSettings().getUserAgentString();
        AppUtils.log(AppUtils.LogLevel.ERROR, "User-Agent before: " + shareWebView.getSettings().getUserAgentString());
        if(!userAgent.endsWith(";powerapp_build_20160615; makeshopapp")) {
            shareWebView.getSettings().setUserAgentString(userAgent + ";" + buildAgentSuffix() + ";powerapp_build_20160615; makeshopapp");
            AppUtils.log(AppUtils.LogLevel.ERROR, "User-Agent after: " + shareWebView.getSettings().getUserAgentString());
        } else {
            AppUtils.log(AppUtils.LogLevel.ERROR, "User-Agent : " + shareWebView.getSettings().getUserAgentString());
        }
    }

    // Returns "PowerApp_" plus the encrypted device id with newlines removed. If encryption
    // throws, it returns an empty string, and the user agent then contains ";;" before the marker.
    private String buildAgentSuffix(){
        String keycode = "";
        try {
            String imei = AppUtils.getDeviceId(this);
            keycode = CryptoUtil.encrypt(imei, "ENCRYPTION_KEY_PLACEHOLDER");
            if(!keycode.isEmpty()) keycode = "PowerApp_" + keycode;
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        }
        return keycode.replace("\n", "");
    }

    // Applies the title font to all five header controls, which exist only after initViews has
    // run.
    private void applyFonts() {
        Typeface typeface = FontUtils.getTypeface(this, FontUtils.FontType.TITLE_FONT);
        editView.setTypeface(typeface);
        allCheckView.setTypeface(typeface);
        completeView.setTypeface(typeface);
        deleteView.setTypeface(typeface);
        closeView.setTypeface(typeface);
    }

    // Counts every history row into totalCount with its own database and cursor, and closes both
    // before returning.
    private void loadTotalCount() {
        database = new PushDatabase(this);
        database.open();
        cursor = null;
        cursor = database.queryAllPushHistory();
        totalCount = cursor.getCount();
        cursor.close();
        database.close();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.pushHistoryActivity_tvEdit:
                // Edit mode is refused with a toast while the list is empty or not loaded yet.
                if(items == null || items.size() == 0){
                    Toast.makeText(this, AppUtils.getLocalizedString(appContext, R.string.pushHistoryActivity_emptyToastTxt), Toast.LENGTH_SHORT).show();
                    return;
                }
                setEditMode(true);
                break;
            case R.id.pushHistoryActivity_tvAllCheck:
                // Flips select-all, switches the icon between the checked and empty square, and
                // copies the new state into every item's selection flag.
                allChecked = !allChecked;
                TextView tv;
                if(allChecked){
                    tv = (TextView)findViewById(R.id.pushHistoryActivity_tvAllCheck);
                    tv.setText(R.string.fontAwesome_selectedCheckSquare);
                }
                else{
                    tv = (TextView)findViewById(R.id.pushHistoryActivity_tvAllCheck);
                    tv.setText(R.string.fontAwesome_emptySquare);
                }
                for(int i = 0; i < items.size(); i++){
                    items.get(i).setSilent(allChecked);
                }
                adapter.notifyDataSetChanged();
                break;
            case R.id.pushHistoryActivity_tvDelete:
                ArrayList<Integer> deletePushList = new ArrayList<Integer>();
                // Collects the row ids of selected items. With none selected, a toast is shown and
                // nothing is deleted.
                for(int i = 0; i < items.size(); i++){
                    if(items.get(i).isSilent())
                        deletePushList.add(items.get(i).getType());
                }
                int deleteListSize = deletePushList.size();
                if( deleteListSize == 0 ){
                    Toast.makeText(this, AppUtils.getLocalizedString(appContext, R.string.pushHistoryActivity_selectDeleteTxt), Toast.LENGTH_SHORT).show();
                    return;
                }
                database = new PushDatabase(this);
                database.open();
                for(int i = 0; i < deleteListSize; i++) {
                    int deleteId = deletePushList.get(i);
                    AppUtils.log(AppUtils.LogLevel.ERROR, "" + deleteId);
                    database.deletePushHistory((long) deleteId);
                }
                database.close();
                // The list is rebuilt from page 0, so deleted rows vanish and paging restarts.
                page = 0;
                reloadList(page);
                Toast.makeText(this, ""+deleteListSize+" "+AppUtils.getLocalizedString(appContext, R.string.pushHistoryActivity_deleteCompleteTxxt), Toast.LENGTH_SHORT).show();
                // Completing sets allChecked to true and then clicks all-check, which flips it to
                // false. The icon ends empty and every remaining item is deselected.
                completeView.callOnClick();
                break;
            case R.id.pushHistoryActivity_tvComplete:
                setEditMode(false);
                allChecked = true;
                allCheckView.performClick();
                break;
            case R.id.pushHistoryActivity_tvClose:
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_activity2);
        // appContext must be set before initViews, because the localized strings and the tasks
        // started there read it.
        appContext = this;
        clearBadgeCount(this);

        // Cancels the notification with id 100 and clears the badge when the history opens.
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if( notificationManager != null ){
            notificationManager.cancel(100);
        }

        initViews();
        applyFonts();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // AppSession records whether this screen is in the foreground. The flag is set on resume
        // and cleared on pause.
        AppSession.getInstance().setPushHistoryTop(false);
        super.onPause();
    }

    @Override
    public void onResume() {
        AppSession.getInstance().setPushHistoryTop(true);
        super.onResume();
        clearBadgeCount(this);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
        // The last row counts as visible once first plus visible reaches the total. For example,
        // 15 + 5 >= 20.
        boolean lastItemVisible = (firstVisibleItem + visibleItemCount >= totalItemCount);
        // A further page loads only while scrolling, when no load is running, and when the
        // database holds more rows than items and the last page was not empty.
        if(!loading && lastItemVisible && scrollState != 0 && totalCount > items.size() && hasMore){
            page++;
            loadPage(page);
        }
    }
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        this.scrollState = scrollState;
    }

    // Handles the result of SecureRequestTask for a benefit item. what 0 carries the database row
    // id in arg1 and the list position in arg2.
    public class ItemCheckHandler extends Handler {

        @Override

        public void handleMessage(Message msg) {

            // On what 0 the row's check flag is stored as Y and the item's benefit flag is
            // cleared, so further receive clicks on it do nothing. Other message codes are
            // ignored.
            if(msg.what == 0) {
                database = new PushDatabase(PushHistoryActivity.this);
                database.open();
                AppUtils.log(AppUtils.LogLevel.ERROR, "mDatabaseId : " + msg.arg1 + " , Position:" + msg.arg2);
                database.updateCheckYn(msg.arg1, "Y");
                database.close();
                items.get(msg.arg2).setChecked(false);

                adapter.notifyDataSetChanged();


            }

        }
    }

}
