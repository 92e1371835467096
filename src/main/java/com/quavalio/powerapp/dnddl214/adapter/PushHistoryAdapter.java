/*
 * Binds a list of PushMessage records to history rows, deciding for each row which buttons, images
 * and check box show from the message fields, config flags and stored preferences. Share, receive
 * and check taps go to the OnPushActionListener. Link, image, direct and login taps first click
 * the trigger view given to setTriggerView and then load a page in MainActivity's shared web view,
 * while the map button starts CommonWebView. setClickLocked puts the list into check mode: it
 * shows the check boxes and blocks the receive, share, direct and image taps. Images of unknown
 * size are loaded once to record their width and height, and the list is then rebound to place
 * them.
 */
package com.quavalio.powerapp.dnddl214.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.quavalio.powerapp.dnddl214.CommonWebView;
import com.quavalio.powerapp.dnddl214.MainActivity;
import com.quavalio.powerapp.dnddl214.R;
import com.quavalio.powerapp.database.LocalPush;
import com.quavalio.powerapp.database.LocalPushDao;
import com.quavalio.powerapp.database.PushMessage;
import com.quavalio.powerapp.http.util.AppConfig;
import com.quavalio.powerapp.http.util.AppUtils;
import com.quavalio.powerapp.http.util.FontUtils;

import java.util.ArrayList;
import java.util.Scanner;
import java.util.regex.Pattern;

public class PushHistoryAdapter extends BaseAdapter{

    /**
     * Counts items directly, so the list must be non-null from construction.
     */
    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * Always null; rows read the items list by position instead.
     */
    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        return bindView(i, view, viewGroup);
    }

    private LayoutInflater inflater = null;
    private ArrayList<PushMessage> items;
    /**
     * Reassigned on every bindView call, so it refers to the row bound last.
     */
    private PushRowHolder holder;
    /**
     * When true, rows show their check boxes, and the receive, share, direct and image taps do
     * nothing.
     */
    private boolean clickLocked;
    private Context context;
    private OnPushActionListener listener;
    /**
     * Must be set through setTriggerView before any link, image, direct or login tap, since each
     * of those clicks it first.
     */
    private TextView triggerView;

    /**
     * Positions passed to these callbacks are indexes into the items list.
     */
    public interface OnPushActionListener{

        public void onCheckToggled(int position);
        public void onShare(int position, View view);
        public void onReceiveClick(int position);
    }

    public PushHistoryAdapter(Context context, ArrayList<PushMessage> items, OnPushActionListener listener){
        inflater = LayoutInflater.from(context);
        this.items =items;
        // ImageLoader must be initialised before bindView loads or displays any image.
        AppUtils.initImageLoader(context);
        this.context = context;
        this.listener = listener;
    }

    /**
     * Builds a spannable whose http and https links open in the main web view. Linkify marks
     * matches of the regex, then each URLSpan is swapped for one with the same range and URL,
     * whose click first taps the trigger view.
     */
    private Spannable linkify(String text) {
        Spannable spannable = new SpannableStringBuilder(text);
        String https = "(https?)://";
        String conditions = "[-a-zA-Zㄱ-ㅎ가-힣0-9+&@#/%?=~_|!:,.;]*"; // 조건절1
        String hashTag = "[-a-zA-Z0-9+&@#/%=~_|]"; // 조건절 2
        String regex = https + conditions + hashTag; // 조건절을 종합한 새로운 regex
        Pattern pattern = Pattern.compile(regex); // 조건절 패턴화
        // The empty scheme adds no prefix, and every match already starts with http or https.
        Linkify.addLinks(spannable, pattern, ""); // 실제 링크화 시키는 단계

        final int end = spannable.length(); // spannable의 길이 구하기
        URLSpan[] spans = spannable.getSpans(0, end, URLSpan.class);
        for (URLSpan span : spans) { // 위에서 구한 span에서 URLSpan을 불러오는 작업
            int spanStart = spannable.getSpanStart(span); // span의 시작점
            int spanEnd = spannable.getSpanEnd(span); // span의 끝점
            // A negative start or end means the span is no longer attached; the loop stops there
            // instead of skipping it.
            if (spanStart < 0 || spanEnd < 0)
                break;
            String url = span.getURL(); // url
            spannable.removeSpan(span); // span 제거
            // Removing the span before adding its replacement keeps exactly one span on each link
            // range.
            span = new URLSpan(url) {
                @Override
                public void onClick(View widget) {
                    triggerView.performClick();
                    MainActivity.mainWebView.loadUrl(url); // 웹뷰에서 링크화됨
                }
            };
            spannable.setSpan(span, spanStart, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); // 옵션 주기
        }
        return spannable;
    }

    /**
     * New rows inflate the layout, cache each child view in a holder set as the tag, and fill the
     * fixed button labels once. Recycled rows get the holder back from the tag, and the
     * per-message state below is set again on each bind.
     */
    @SuppressLint("InflateParams")
    private View bindView(final int position, View convertView, ViewGroup viewGroup){

        if(convertView == null){

            holder = new PushRowHolder();

            // Inflated with no parent, so the list's layout parameters are not applied to the row
            // root; the InflateParams lint warning is suppressed for this.
            convertView = inflater.inflate(R.layout.activity_pushhistory_row, null);
            convertView.setTag(holder);

            holder.contact = (TextView)convertView.findViewById(R.id.tv_contact);
            holder.title = (TextView)convertView.findViewById(R.id.tv_title);
            holder.date = (TextView)convertView.findViewById(R.id.tv_date);
            holder.pushImage = (ImageView)convertView.findViewById(R.id.pushimg);
            holder.smallPushImage = (ImageView)convertView.findViewById(R.id.small_pushimg);
            holder.receiveButton = (TextView)convertView.findViewById(R.id.btn_receive);
            holder.directButton = (TextView)convertView.findViewById(R.id.btn_direct);
            holder.checkView = (TextView)convertView.findViewById(R.id.pushHistoryActivity_rowTvCheck);
            holder.loadingLayout = (LinearLayout)convertView.findViewById(R.id.activityPushHistory_llLoadingImg);
            holder.loadingProgress = (ProgressBar)convertView.findViewById(R.id.activityPushHistory_pbLoadingImg);
            Typeface iconFont = FontUtils.getTypeface(context, FontUtils.FontType.TITLE_FONT);
            holder.checkView.setTypeface(iconFont);

            holder.locationButton = convertView.findViewById(R.id.btn_location);
            holder.loginButton = convertView.findViewById(R.id.btn_login);
            holder.shareImage = convertView.findViewById(R.id.pushHistoryActivity_rowTvShareImageView);

            holder.receiveButton.setText(AppUtils.getLocalizedString(context, R.string.pushHistoryActivityRow_benefitTxt));
            holder.directButton.setText(AppUtils.getLocalizedString(context, R.string.pushHistoryActivityRow_viewUrlTxt));
            holder.locationButton.setText(AppUtils.getLocalizedString(context, R.string.pushHistoryActivityRow_checkLocationTxt));
            holder.loginButton.setText(AppUtils.getLocalizedString(context, R.string.pushHistoryActivityRow_loginTxt));

        }else{

            holder = (PushRowHolder) convertView.getTag();
        }

        // regDate is parsed as a number; a value greater than 0 shows the share and receive
        // controls. Text that is not a number, such as "location", hides them.
        try {
            if (Integer.parseInt(items.get(position).getRegDate()) > 0) {
                holder.shareImage.setVisibility(View.VISIBLE);
                holder.receiveButton.setVisibility(View.VISIBLE);
                // Category 'Y' hides the receive button even when the date is positive.
                if (items.get(position).getCategory().equals("Y")) {
                    holder.receiveButton.setVisibility(View.GONE);
                }
            } else {
                holder.shareImage.setVisibility(View.GONE);
                holder.receiveButton.setVisibility(View.GONE);
            }

            // A key of 'Y' hides the share image; a null or empty key leaves it as set above.
            if (items.get(position).getKey() != null && !items.get(position).getKey().isEmpty()) {
                if (items.get(position).getKey().equals("Y")) {

                    holder.shareImage.setVisibility(View.GONE);
                }
            }
        } catch (NumberFormatException e){
            e.printStackTrace();
            holder.shareImage.setVisibility(View.GONE);
            holder.receiveButton.setVisibility(View.GONE);
        }

        // Checked again outside the try; getRegDate must be non-null at this point or the equals
        // call fails.
        if(items.get(position).getRegDate().equals("location")){
            holder.receiveButton.setVisibility(View.GONE);
        }

        // An unchecked message never shows the receive button, whatever the date rules decided.
        if(items.get(position).isChecked() == false){
            holder.receiveButton.setVisibility(View.GONE);
        }

        if(clickLocked == true){
            holder.checkView.setVisibility(View.VISIBLE);
        }else{
            holder.checkView.setVisibility(View.GONE);
        }

        // The glyph relies on the icon font set at inflation: a filled box for a silent message,
        // an empty one otherwise.
        if(items.get(position).isSilent() == true){

            holder.checkView.setText(R.string.fontAwesome_selectedCheckSquare);
        }else{

            holder.checkView.setText(R.string.fontAwesome_emptySquare);
        }

        boolean doNotShowDirectButton = false;

        // A non-empty sound value is the page path that the direct and image taps open, so the
        // flag is true only then and the direct button shows.
        if(items.get(position).getSound() != null && items.get(position).getSound().isEmpty() == false){
            doNotShowDirectButton = true;
        }

        if(doNotShowDirectButton == true){
            holder.directButton.setVisibility(View.VISIBLE);
        }else{
            holder.directButton.setVisibility(View.GONE);
        }

        com.quavalio.powerapp.http.util.PrefStore prefStore = new com.quavalio.powerapp.http.util.PrefStore(context);
        String couponNum = prefStore.getString("ALIM_ON_ALERTPOPUP_COUPONNUM", null);
        String pushStatus = prefStore.getString("PREF_ALIM_VALUE", "N");

        // When the pref value is 'N' (also its default) and the stored coupon number equals this
        // message's date field, the direct button is hidden again. For example, coupon '105' with
        // regDate '105' hides it.
        if (pushStatus.equals("N") && couponNum != null && items.get(position).getRegDate() != null) {
            if (items.get(position).getRegDate().equals(couponNum)) {
                holder.directButton.setVisibility(View.GONE);
            }
        }

        Spanned previewTitle;

        // Above SDK N, fromHtml takes explicit flags: legacy mode for the message and compact mode
        // for the title. Older SDKs use the one-argument form.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.N){

            holder.title.setText(Html.fromHtml(items.get(position).getMessage(), Html.FROM_HTML_MODE_LEGACY));

            // Title lines are joined with '<br>' so line breaks survive HTML parsing; 'a\nb'
            // becomes 'a<br>b<br>' and then 'a<br>b'. The title must be non-null for the Scanner.
            String titleString = items.get(position).getTitle();
            StringBuilder stringBuilder = new StringBuilder();
            Scanner scanner = new Scanner(titleString);

            while (scanner.hasNextLine()) {
                stringBuilder.append(scanner.nextLine()).append("<br>");
            }

            String mintsINT = stringBuilder.toString();

            // drop the trailing "<br>"; an empty title has none
            if (mintsINT.length() >= 4) {
                mintsINT = mintsINT.substring(0, mintsINT.length() - 4);
            }

            previewTitle = Html.fromHtml(mintsINT, Html.FROM_HTML_MODE_COMPACT);

        }else{

            holder.title.setText(Html.fromHtml(items.get(position).getMessage()));

            String titleString = items.get(position).getTitle();
            StringBuilder stringBuilder = new StringBuilder();
            Scanner scanner = new Scanner(titleString);

            while (scanner.hasNextLine()) {
                stringBuilder.append(scanner.nextLine()).append("<br>");
            }

            String mintsINT = stringBuilder.toString();

            // drop the trailing "<br>"; an empty title has none
            if (mintsINT.length() >= 4) {
                mintsINT = mintsINT.substring(0, mintsINT.length() - 4);
            }

            previewTitle = Html.fromHtml(mintsINT);
        }

        // The parsed title is turned back into plain text and linkified, so tags are dropped and
        // only URLs become clickable. The movement method lets those links receive taps.
        Spannable sp = linkify(String.valueOf(previewTitle));
        holder.contact.setText(sp);
        holder.contact.setMovementMethod(LinkMovementMethod.getInstance());

        holder.date.setText(items.get(position).getLinkUrl());

        // Both image views and the loader start hidden, so a recycled row shows no image from an
        // earlier message.
        holder.pushImage.setVisibility(View.GONE);
        holder.smallPushImage.setVisibility(View.GONE);
        holder.loadingLayout.setVisibility(View.GONE);

        if(items.get(position).getImageUrl() != null && items.get(position).getImageUrl().isEmpty() == false){

            // INVISIBLE keeps both views in the layout until one of them is chosen.
            holder.pushImage.setVisibility(View.INVISIBLE);
            holder.smallPushImage.setVisibility(View.INVISIBLE);

            // image size not known yet: load it once to measure, then rebind
            if(items.get(position).getPriority() == 0){
                // Each callback posts to the loading layout so its view changes run on the UI
                // thread.
                ImageLoader.getInstance().loadImage(items.get(position).getImageUrl(), new ImageLoadingListener() {

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        holder.loadingLayout.post(new Runnable() {
                            @Override
                            public void run() {
                                holder.loadingLayout.setVisibility(View.VISIBLE);
                            }
                        });
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        holder.loadingLayout.post(new Runnable() {
                            @Override
                            public void run() {

                                holder.pushImage.setVisibility(View.GONE);
                                holder.smallPushImage.setVisibility(View.GONE);
                                holder.loadingLayout.setVisibility(View.GONE);

                                // Clearing the URL makes the next bind skip the image branch, so a
                                // failed image is not retried on every redraw.
                                items.get(position).setImageUrl("");
                                notifyDataSetChanged();

                            }
                        });
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        holder.loadingLayout.post(new Runnable() {
                            @Override
                            public void run() {
                                holder.loadingLayout.setVisibility(View.GONE);
                            }
                        });
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, final Bitmap loadedImage) {
                        holder.loadingLayout.post(new Runnable() {
                            @Override
                            public void run() {
                                holder.loadingLayout.setVisibility(View.GONE);

                                // Width is stored in priority and height in count, and a width
                                // above 0 sends the rebind to the else branch. A width of 0 leaves
                                // priority at 0 and skips the rebind, so the next bind loads the
                                // image again.
                                items.get(position).setPriority(loadedImage.getWidth());
                                items.get(position).setCount(loadedImage.getHeight());

                                if(loadedImage.getWidth() > 0){
                                    notifyDataSetChanged();
                                }
                            }
                        });
                    }
                });
            }else{

                // narrow images go into the small view
                if(items.get(position).getPriority() < 640){

                    // A stored width of 639 lands here, while 640 and above use the full-width
                    // view.
                    holder.smallPushImage.setVisibility(View.VISIBLE);
                    holder.pushImage.setVisibility(View.GONE);

                    ImageLoader.getInstance().displayImage(items.get(position).getImageUrl(), holder.smallPushImage, AppUtils.createImageOptions());
                }else{

                    holder.smallPushImage.setVisibility(View.GONE);
                    holder.pushImage.setVisibility(View.VISIBLE);

                    ImageLoader.getInstance().displayImage(items.get(position).getImageUrl(), holder.pushImage, AppUtils.createImageOptions());
                }
            }

        }

        // getLoadUrl must be non-null. The value 'location' marks a map message, whose title shows
        // the raw message text in place of the HTML set above.
        if(items.get(position).getLoadUrl().equals("location")){
            holder.locationButton.setVisibility(View.VISIBLE);

            // The DAO is open only for this lookup and is closed before any click, since the
            // listener reads only the returned record.
            LocalPushDao dao = new LocalPushDao(context);
            dao.open();
            // The local push record is looked up by the message's type value. The map click reads
            // its fields, so without a record there is no map button.
            final LocalPush localPush = dao.findByPushId(items.get(position).getType());
            dao.close();
            if (localPush == null) holder.locationButton.setVisibility(View.GONE);

            holder.title.setText(items.get(position).getMessage());

            holder.locationButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent mapIntent = new Intent(context, CommonWebView.class);

                    mapIntent.putExtra("isAd", false);
                    mapIntent.putExtra("isMap", true);
                    mapIntent.putExtra("mUrl", "http://app-server.example/api/map.html");
                    mapIntent.putExtra("latitude", localPush.latitude);
                    mapIntent.putExtra("longitude", localPush.longitude);
                    mapIntent.putExtra("mTitle", localPush.description);

                    context.startActivity(mapIntent);
                }
            });
        }else{
            holder.locationButton.setVisibility(View.GONE);
        }

        // Copied to a final local so the click listeners read the value from this bind.
        final boolean directUrlReady = doNotShowDirectButton;

        holder.smallPushImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.log(AppUtils.LogLevel.ERROR, "LoadUrl :" + AppConfig.BASE_URL + "m/" + items.get(position).getSound());
                if(clickLocked == false) {

                    if(directUrlReady) {

                        triggerView.performClick();

                        // Values containing the watch-page path open as an ACTION_VIEW intent
                        // limited to one app package. Other values load as a path under BASE_URL's
                        // 'm/' folder, so 'event/1' loads BASE_URL + 'm/event/1'.
                        if(items.get(position).getSound().contains("youtube.com/watch")){

                            Intent playVideoIntent = new Intent(Intent.ACTION_VIEW);
                            playVideoIntent.setData(Uri.parse(items.get(position).getSound()));
                            playVideoIntent.setPackage("com.google.android.youtube");

                            context.startActivity(playVideoIntent);
                        }else{


                            MainActivity.mainWebView.loadUrl(AppConfig.BASE_URL + "m/" + items.get(position).getSound());
                        }
                    }
                }
            }
        });

        // Same handling as the small image, for images 640 or more wide.
        holder.pushImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.log(AppUtils.LogLevel.ERROR, "LoadUrl :" + AppConfig.BASE_URL + "m/" + items.get(position).getSound());
                if(clickLocked == false){

                    if(directUrlReady){

                        triggerView.performClick();

                        if(items.get(position).getSound().contains("youtube.com/watch")){

                            Intent playVideoIntent = new Intent(Intent.ACTION_VIEW);
                            playVideoIntent.setData(Uri.parse(items.get(position).getSound()));
                            playVideoIntent.setPackage("com.google.android.youtube");

                            context.startActivity(playVideoIntent);
                        }else{

                            MainActivity.mainWebView.loadUrl(AppConfig.BASE_URL + "m/" + items.get(position).getSound());
                        }
                    }
                }
            }
        });

        // Unlike the image taps, this button always loads the value under BASE_URL, even for video
        // links.
        holder.directButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AppUtils.log(AppUtils.LogLevel.ERROR, "LoadUrl :" + AppConfig.BASE_URL + "m/" + items.get(position).getSound());
                if(clickLocked == false){

                    if(directUrlReady){

                        triggerView.performClick();

                        MainActivity.mainWebView.loadUrl(AppConfig.BASE_URL + "m/" + items.get(position).getSound());
                    }
                }
            }
        });

        holder.receiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(clickLocked == false){
                    listener.onReceiveClick(position);
                }
            }
        });

        // Not gated by clickLocked; the view is visible only while clickLocked is true.
        holder.checkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                listener.onCheckToggled(position);
            }
        });

        holder.shareImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(clickLocked == false){
                    listener.onShare(position, view);
                }
            }
        });

        // When all four share flags in the config map are 'false', the share image is hidden,
        // overriding the rules above; each of the four keys must be present in the map.
        if (AppConfig.configMap.get(AppConfig.KAKAO_SHARE_ENABLED).equals("false") && AppConfig.configMap.get(AppConfig.STORY_SHARE_ENABLED).equals("false") && AppConfig.configMap.get(AppConfig.FACEBOOK_SHARE_ENABLED).equals("false")
                && AppConfig.configMap.get(AppConfig.TWITTER_SHARE_ENABLED).equals("false")) {

            holder.shareImage.setVisibility(View.GONE);

        }

        // Reset on each bind, since a recycled row may have shown the button with the other label.
        holder.loginButton.setVisibility(View.GONE);
        holder.loginButton.setText(AppUtils.getLocalizedString(context, R.string.pushHistoryActivityRow_loginTxt));

        // A used message hides the share image. If it is also not visible, the login button
        // appears, and when receive was showing, login takes its place with the
        // receive-after-login label.
        if (items.get(position).isUsed()) {

            holder.shareImage.setVisibility(View.GONE);

            if (!items.get(position).isVisible()) {

                holder.loginButton.setVisibility(View.VISIBLE);

                if (holder.receiveButton.getVisibility() == View.VISIBLE) {

                    holder.receiveButton.setVisibility(View.GONE);
                    holder.loginButton.setText(AppUtils.getLocalizedString(context, R.string.receiveBenefitAfterLogin_txt));
                }
            }
        }

        // Login taps are not gated by clickLocked and load the login page in the main web view.
        holder.loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                triggerView.performClick();
                MainActivity.mainWebView.loadUrl(AppConfig.BASE_URL + "m/login.html");
            }
        });

        return convertView;

    }

    public void setTriggerView(TextView textView){
        this.triggerView = textView;
    }

    /**
     * The new value changes check box visibility only on the next bind, while the tap checks read
     * it at click time.
     */
    public void setClickLocked(boolean locked){
        this.clickLocked = locked;
    }

    /**
     * Caches a row's child views so recycled rows skip findViewById; the holder is stored as the
     * row's tag.
     */
    class PushRowHolder{

        TextView contact;
        TextView date;
        TextView title;
        TextView receiveButton;
        TextView directButton;
        ImageView pushImage;
        ImageView smallPushImage;
        TextView checkView;
        LinearLayout loadingLayout;
        ProgressBar loadingProgress;
        TextView locationButton;

        TextView loginButton;
        ImageView shareImage;
    }
}
