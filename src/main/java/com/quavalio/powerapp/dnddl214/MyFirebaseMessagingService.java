/*
 * Processes incoming FCM data messages. Each message has its title and text decoded, is filtered
 * against the user's keyword list, and is then saved as a push-history row, counted on the app
 * badge and possibly shown as a notification. onMessageReceived first works out whether
 * PushHistoryActivity is on top, using getTopTaskInfo or getTopAppInfo. It then sends the message
 * down one of four paths: the keyword path, the "powerapp" type path, the retry control path, or
 * the badge-helper fallback. On most paths showNotification builds a notification with fixed ID
 * 100, picking a simple or custom-layout builder by push type, image URL and API level, and
 * NotificationOptions supplies the user's LED, vibration, sound and screen choices. The save
 * helpers share the static pDB handle, and onNewToken stores the refreshed token and uploads it
 * when permissions allow.
 */
package com.quavalio.powerapp.dnddl214;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PowerManager;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.quavalio.powerapp.database.PushDatabase;
import com.quavalio.powerapp.dnddl214.receiver.NotificationReceiver;
import com.quavalio.powerapp.http.util.AppConfig;
import com.quavalio.powerapp.http.util.AppSession;
import com.quavalio.powerapp.http.util.AppUtils;
import com.quavalio.powerapp.http.util.BadgeHelper;
import com.quavalio.powerapp.http.util.HttpRequester;
import com.quavalio.powerapp.http.util.PrefStore;
import com.stats.push.PushStatsClient;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ExecutionException;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * FCM 메시지를 받아 알림 표시, 푸시 로그 저장, 배지 갱신을 처리한다.
 * - 안드로이드10 이상에서는 getRunningTasks 정보로, 그 이하에서는 실행 중인 프로세스 정보로
 *   푸시히스토리 화면이 최상위인지 판별함
 **/

public class MyFirebaseMessagingService extends FirebaseMessagingService {

	/**
	 * Reassigned by every save and update helper below, each of which opens a new PushDatabase,
	 * runs one statement and closes it, so no connection stays open between calls.
	 */
	private static PushDatabase pDB;
	// 매니저타임 설정값이 없으면 푸시알림을 보이도록 디폴트값을 true로 설정
	private boolean outsideManagerHours = true;

	/**
	 * Hour, minute and second of the daily window used by isWithinDayWindow; with END below,
	 * pushes other than key "00" are shown only strictly between 08:01:00 and 21:00:00.
	 */
	static final private int[] DAY_START_TIME = {8, 1, 0};
	static final private int[] DAY_END_TIME = {21, 0, 0};

	/**
	 * Ignores the token argument and asks FirebaseInstanceId for the token scoped to SENDER_ID and
	 * "FCM"; any exception in the whole sequence is only printed.
	 */
	@Override
	public void onNewToken(String s) {

		PrefStore mPrefStore = new PrefStore(this);

		try {
			if(FirebaseInstanceId.getInstance() != null){
				String loadToken = FirebaseInstanceId.getInstance().getToken(AppConfig.SENDER_ID,"FCM");
				boolean blsCheckPermission = false;
				// When checkSelfPermission throws, the flag stored under PREF_IS_CHECK_PERMISSION
				// decides instead, defaulting to false so nothing is uploaded.
				try {
					if(
							checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED &&
							checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
					{ blsCheckPermission = true; }
				}catch(Exception e){
					blsCheckPermission = mPrefStore.getBoolean("PREF_IS_CHECK_PERMISSION", false);
					e.printStackTrace();
				}
				// Stored before the permission gate, so the latest token is kept locally even when
				// it is not uploaded.
				mPrefStore.setString("PREF_TOKEN_VALUE", loadToken);

				// An upload needs both permissions and a non-null, non-empty token.
				if(blsCheckPermission == true && loadToken != null && !loadToken.isEmpty()) {
					AppUtils.sendPushToken(getApplicationContext(), loadToken, true, true);
				}
			}

		}catch(Exception e){ e.printStackTrace(); }

	}

	/**
	 * Runs in three phases: detect whether the history screen is on top (any failure leaves it
	 * false), process the data payload, then, if the screen is on top, lower the badge, report the
	 * open and reload the screen.
	 */
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {

		// Stays false unless the top package equals this app's package and the detector reports
		// the history screen showing.
		boolean isPushHistoryTop = false;

		try {

			ActivityManager am = (ActivityManager) getApplicationContext().getSystemService(ACTIVITY_SERVICE);
			TopAppInfo topRunningTaskInfo = null;

			// On API 29 and above the app's own top task names the top activity, and the AppSession
			// flag tells whether that screen is showing. Below that, only the first running
			// process is checked, and the screen state comes from the AppSession flag.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				topRunningTaskInfo = this.getTopTaskInfo(am);
			}else{
				topRunningTaskInfo = this.getTopAppInfo(am);
			}


			// A null detector result (no tasks, or a background process) or another app on top
			// counts as not on top.
			if( (topRunningTaskInfo != null) && topRunningTaskInfo.packageName.equals("com.quavalio.powerapp.dnddl214") )
			{
				if( topRunningTaskInfo.isPushHistoryTop == true)
				{
					isPushHistoryTop = true;
				}else{
					isPushHistoryTop = false;
				}
			}else{
				isPushHistoryTop = false;
			}

		} catch (Exception e) { e.printStackTrace(); }

		// Declared outside the payload block because the final on-top phase reads mKey even when
		// there is no payload.
		String mUrl = null;
		String mKey = null;
		String mLoadUrl = null;

		Map<String, String> mData = remoteMessage.getData();
		// A message with no data entries skips all processing; mKey is then null and the on-top
		// phase fails inside its own try block.
		if(mData != null && mData.size() > 0) {

			String mFrom = remoteMessage.getFrom();
			String mType = mData.get("type");
			String mMessage = mData.get("message");
			String mTitle = mData.get("title");

			mUrl = mData.get("url");
			mKey = mData.get("key");
			mLoadUrl = mData.get("load_url");
			final String mCTP = mData.get("ctp");
			String mRetry = mData.get("retry");
			String mPushType = mData.get("pushtype");

			AppUtils.log(AppUtils.LogLevel.DEBUG, "==>mKey :"+ mKey);
			AppUtils.log(AppUtils.LogLevel.DEBUG, "==>mUrl :"+ mUrl);
			AppUtils.log(AppUtils.LogLevel.DEBUG, "==>mLoadUrl :"+ mLoadUrl);
			AppUtils.log(AppUtils.LogLevel.DEBUG, "==>mMessage :"+ mMessage);
			AppUtils.log(AppUtils.LogLevel.DEBUG, "==>mTitle :"+ mTitle);
			AppUtils.log(AppUtils.LogLevel.DEBUG, "==>mCTP :"+ mCTP);
			AppUtils.log(AppUtils.LogLevel.DEBUG, "==>mRetry :"+ mRetry);
			AppUtils.log(AppUtils.LogLevel.DEBUG, "==>mPushType :"+ mPushType);

			// BASIC makes showNotification use a plain builder even when an image URL is present.
			if(mPushType == null)
			{
				mPushType = "BASIC";
			}

			// 메시지와 제목은 EUC-KR로 인코딩되어 옴
			try {
				// A null message throws before the title line runs, so in that case the title
				// stays undecoded.
				mMessage = URLDecoder.decode(mMessage, "EUC-KR");
				mTitle = URLDecoder.decode(mTitle, "EUC-KR");
			} catch (UnsupportedEncodingException e){
				e.printStackTrace();
			} catch (NullPointerException e){
				e.printStackTrace();
			}

			PrefStore mPrefStore = new PrefStore(this);
			// Notifications are on unless something other than "Y" was stored.
			String mAlimValue = mPrefStore.getString("PREF_ALIM_VALUE", "Y");

			PrefStore mPrefStoreEx = new PrefStore(getApplicationContext());
			String mAlimKeywordToggle = mPrefStoreEx.getString("PREF_ALIM_KEYWORD_TOGGLE", null);

			// Filled here for the keyword path; the "powerapp" path reads the same preferences
			// again before showing.
			NotificationOptions mNotificationOptions = new NotificationOptions();
			mNotificationOptions.ledEnabled = mPrefStore.getBoolean("PREF_LED_VALUE", true);
			mNotificationOptions.vibrationEnabled = mPrefStore.getBoolean("PREF_VIBRATION_VALUE", true);
			mNotificationOptions.soundEnabled = mPrefStore.getBoolean("PREF_SOUND_VALUE", true);
			mNotificationOptions.screenOnEnabled = mPrefStore.getBoolean("PREF_SCREEN_VALUE", true);

			// Comma-separated list such as "sale,coupon" gives two keywords; "a,,b" gives three
			// entries with one empty one, which the loop skips but which still count in mLen.
			String mSaveKeyword = mPrefStoreEx.getString("PREF_ALIM_KEYWORD", null);
			boolean isExist = false;
			int mLen = 0;

			try {

				if(mSaveKeyword != null) {
					String[] mArrKeyword = mSaveKeyword.split(",");
					if (mArrKeyword != null) {
						mLen = mArrKeyword.length;
						if (mLen > 0){
							// Strips the suffix so "123|makepowerapp" becomes "123"; mLen is
							// already set, so a null key that throws here still sends the message
							// to the keyword path with isExist false.
							String mSkey = mKey.replace("|makepowerapp", "");
							// mSkey가 00이고 mCTP가 Y인 경우에는 키워드 검사를 하지 않음
							if ((mSkey != null && mSkey.equals("00") && mCTP != null && mCTP.equals("Y")) == false) {
								for (int i = 0; i < mLen; i++) {
									String mKeyword = mArrKeyword[i];
									if (mKeyword != null && mKeyword.length() != 0) {
										if (mTitle != null && mMessage != null) {
											// Case-sensitive substring match on title or message;
											// the first hit ends the loop.
											if (mTitle.contains(mKeyword) || mMessage.contains(mKeyword)) {
												isExist = true;
												break;
											}
										}
									}
								}
							}
						}
					}
				}

			} catch (NullPointerException e){
				e.printStackTrace();
			}

			// Whenever a keyword list is present, this branch handles the message and returns
			// early, except a control message (retry), which goes on to its handling below. The
			// type and sender checks and the push-history-top handling at the end are skipped.
			if(mLen > 0 && mRetry == null){

				// A message with no keyword match shows no banner but is still broadcast to the
				// badge, counted and logged below.
				if(isExist == false){
					sendBadgeBroadcast(getApplicationContext());
				}else{
					// Even here showNotification can drop the banner when the key is not "00" and
					// the time is outside the day window.
					if(mAlimValue.equals("Y") == true) {
						showNotification(getApplicationContext(), mMessage, mUrl, mTitle, mKey, mNotificationOptions, mPushType);
						sendBadgeBroadcast(getApplicationContext());
					}else if(mAlimKeywordToggle != null && mAlimKeywordToggle.equals("on") == true){
						// 푸시배너 표시가 꺼져 있어도 배지 카운트는 갱신
						sendBadgeBroadcast(getApplicationContext());
					}
				}

				// Every keyword-path message raises the badge count and is logged with a date-only
				// timestamp and both flags "Y", then returns before the on-top phase.
				AppUtils.incrementBadgeCount(getApplicationContext());
				savePushLogDaily(getApplicationContext(), mMessage, mUrl, mTitle, mKey, mLoadUrl, mCTP, "Y", "Y");
				return;

			}else{

				// Messages missing a sender or type do nothing in this branch; messages from
				// another sender or with another type are also ignored.
				if (mFrom != null && mType != null) {

					if (mFrom.equals(AppConfig.SENDER_ID) && mType.equals("powerapp")) {

						// 제목이 비어 있는 경우
						if(mTitle == null || mTitle.isEmpty())
						{
							// 기본 앱명 노출
							mTitle = getString(R.string.app_name);
						}

						// Logged with a full date-time timestamp and last flag "N", unlike the
						// keyword path's "Y".
						AppUtils.incrementBadgeCount(getApplicationContext());
						savePushLogWithTime(getApplicationContext(), mMessage, mUrl, mTitle, mKey, mLoadUrl, mCTP, "Y", "N");

						// Short-circuit order keeps "00" and "location" away from parseInt; "-1"
						// is stored and "-2" is not, while a non-numeric key such as "abc" throws
						// NumberFormatException out of onMessageReceived after the row has already
						// been saved.
						final String memKey = mKey.replace("|makepowerapp", "");
						// 00, location 이거나 ctp값이 있으면 배지 로그에 저장하지 않음
						if(
							!memKey.equals("00") &&
							!memKey.equals("location") &&
							((mCTP == null) || mCTP.isEmpty()) &&
							(Integer.parseInt(memKey) > -2)
						){
							mPrefStore.setString("PREF_BADGE_PUSH_LOG", memKey);
						}

						/* 사용자 설정정보에대한 상세 내역 체크 */
						// 매니저타임 설정값에 대한 체크
						String mManagerValue = mPrefStore.getString("PREF_MANAGER_VALUE", "Y");

						// Empty defaults mean that, unless both ends of the window are stored,
						// outsideManagerHours is true and the window is ignored.
						String mManagerStartValue = mPrefStore.getString("PREF_MANAGER_START_VALUE", "");
						String mManagerEndValue = mPrefStore.getString("PREF_MANAGER_END_VALUE", "");

						if(mManagerStartValue.isEmpty() == false && mManagerEndValue.isEmpty() == false){
							outsideManagerHours = isOutsideManagerHours(mManagerStartValue, mManagerEndValue);
						}else{
							outsideManagerHours = true;
						}

						// 설정정보 각각 체크
						mNotificationOptions.ledEnabled = mPrefStore.getBoolean("PREF_LED_VALUE", true);
						// Same preference keys as the first read, so the values only differ if the
						// user changed them in between.
						mNotificationOptions.vibrationEnabled = mPrefStore.getBoolean("PREF_VIBRATION_VALUE", true);
						mNotificationOptions.soundEnabled = mPrefStore.getBoolean("PREF_SOUND_VALUE", true);
						mNotificationOptions.screenOnEnabled = mPrefStore.getBoolean("PREF_SCREEN_VALUE", true);


						AppUtils.log(AppUtils.LogLevel.DEBUG,"mAlimValue : " + mAlimValue + ", mManagerValue : " + mManagerValue);

						// 알림 ON 이면서 (매니저타임 OFF 이거나 매니저타임 밖인 경우)에만 핸드폰 푸쉬 알림창노출
						if ( mAlimValue.equals("Y") == true) {

							// With the manager window on, a banner appears only outside it; with
							// it off, a banner appears regardless of time. Either way it is
							// suppressed while the history screen is on top, since that screen is
							// reopened at the end.
							if(mManagerValue.equals("Y") == true){
								if( outsideManagerHours == true ) {
									if (isPushHistoryTop == false) {
										showNotification(getApplicationContext(), mMessage, mUrl, mTitle, mKey, mNotificationOptions, mPushType);
									}
									// Restores the default after showing.
									outsideManagerHours = true;
								}
							}else{
								if (isPushHistoryTop == false) {
									showNotification(getApplicationContext(), mMessage, mUrl, mTitle, mKey, mNotificationOptions, mPushType);
								}
								outsideManagerHours = true; // 여기 들어와있는거 자체가 알림 Y 인 상태임
							}
						}

						// Skipped while the history screen is on top; that screen is reopened at
						// the end instead.
						if (isPushHistoryTop == false) {
							sendBadgeBroadcast(getApplicationContext());
						}
					}
				}else if( mRetry != null ){ // 갱신
					// Retry codes apply only when there is no type: "re" rewrites an existing
					// row's content, "del_n" and "del_y" set the row's use flag, and "ins" inserts
					// like the keyword path. Any other code does nothing.
					if((mType == null) && mRetry.equals("re")){
						savePushLog(this, mMessage, mTitle, mKey, mUrl, mLoadUrl);
					}else if((mType == null) && mRetry.equals("del_n")){
						updatePushStatus(this,mKey, "N");
					}else if((mType == null) && mRetry.equals("del_y")){
						updatePushStatus(this,mKey, "Y");
					}else if((mType == null) && mRetry.equals("ins")){
						// Same badge-log rule as the "powerapp" path, including the parseInt
						// exception on a non-numeric key.
						String memKey = mKey.replace("|makepowerapp", "");
						if(
							!memKey.equals("00") &&
							!memKey.equals("location") &&
							((mCTP == null) || mCTP.isEmpty()) &&
							(Integer.parseInt(memKey) > -2)
						){
							mPrefStore.setString("PREF_BADGE_PUSH_LOG", memKey);
						}
						// Dated and flagged exactly like a keyword-path insert.
						AppUtils.incrementBadgeCount(getApplicationContext());
						savePushLogDaily(getApplicationContext(), mMessage, mUrl, mTitle, mKey, mLoadUrl, mCTP, "Y", "Y");

						sendBadgeBroadcast(getApplicationContext());
					}
				}else {
					// 삼성 디바이스 관리 앱이 설치된 경우에만 배지 갱신
					boolean isSecurityApp = false;
					// getPackageInfo throws NameNotFoundException when the package is absent,
					// which leaves the flag false.
					try {
						getPackageManager().getPackageInfo("com.samsung.android.sm", PackageManager.GET_META_DATA);
						isSecurityApp = true;
					} catch(PackageManager.NameNotFoundException e){}

					if(isSecurityApp == true){
						// Reached for messages that have neither a matching sender/type pair nor a
						// retry code.
						BadgeHelper.update(this);
					}
				}
			}
		}else{
			// No payload means no key, so the on-top phase's replace call throws and its catch
			// swallows it.
			mKey = null;
		}

		/**** 푸시히스토리 화면이 최상위인 경우: 배지 감소, 통계 전송 후 화면 다시 열기 ****/
		if (isPushHistoryTop == true) {
			try {

				// The keyword path returns early, so this phase only runs after the "powerapp",
				// retry or fallback branches, or with no payload.
				decrementBadgeCount(getApplicationContext());

				// For example, "57|makepowerapp" becomes "57"; a null key throws here and skips
				// the whole phase, including the screen reload.
				final String mSkey = mKey.replace("|makepowerapp", "");
				boolean isLocationSet = mSkey.equals("location");
				String mStaticSkey = mSkey;

				// mSkey가 00, location 이거나 -2 이하이면 통계를 보내지 않음
				if(
						!mSkey.equals("00") &&
								!isLocationSet &&
								(Integer.parseInt(mSkey) > -2)
				){
					// Records the opened key and its KST time as one-time values, then marks
					// PREF_STATICINIT after the request is made.
					PrefStore mInitPrefStore = new PrefStore(getApplication());
					mInitPrefStore.setString("PREF_ONETIME_RKEY_VALUE", mSkey);
					mInitPrefStore.setString("PREF__ONETIME__RKEY_INPUT_TIME", AppUtils.getKstDate("yyyy-MM-dd HH:mm:ss"));

					final String rUrl = "http://push-stats.example/api/daily_push_stats2.html";
					AppUtils.log(AppUtils.LogLevel.ERROR, ">>>> url <<<<<<" + rUrl);

					// Form fields: shop id, key, fixed OS, and the user id both raw and
					// URL-encoded; for example "a b" is sent as userId "a b" and user_id "a+b".
					final List<NameValuePair> params2 = new ArrayList<NameValuePair>();
					params2.add(new BasicNameValuePair("shop_id", AppConfig.SHOP_ID));
					params2.add(new BasicNameValuePair("skey", mStaticSkey));
					params2.add(new BasicNameValuePair("os", "ANDROID"));

					String enableMember 	= new PrefStore(getApplication()).getString("PREF_USER_ID", "");
					// A missing user id is sent as an empty value rather than omitted.
					if( enableMember == null || enableMember.length() == 0 ) { enableMember = ""; }
					params2.add(new BasicNameValuePair("userId", enableMember));
					String tmpMember = URLEncoder.encode(enableMember);
					params2.add(new BasicNameValuePair("user_id", tmpMember));

					AppUtils.log(AppUtils.LogLevel.ERROR, ">>>> params2 <<<<<<"+params2.toString());
					final HttpRequester mHttpRequester = new HttpRequester();
					mHttpRequester.request(rUrl, 2, params2 );
					mInitPrefStore.setBoolean("PREF_STATICINIT", true);
				}

				// skey가 00, location 이거나 -2 이하이면 발송하지 않음
				if(!mSkey.equals("00") && !isLocationSet && Integer.parseInt(mSkey) > -2){
					final String mMdate = AppUtils.getKstDate("yyyyMMddHHmmss");
					// The static flag makes init run once per process before the first open
					// report.
					if(AppConfig.isStatsInitialized == false) {
						PushStatsClient.getInstance().init(getApplicationContext(), false, AppUtils.getDeviceId(getApplicationContext()), AppUtils.getAppVersion(getApplicationContext()), AppConfig.SHOP_ID, AppConfig.STATS_KEY, mMdate);
						AppConfig.isStatsInitialized = true;
					}
					PushStatsClient.getInstance().sendPushOpen(getApplicationContext(), mSkey);
				}
				((PushHistoryActivity) PushHistoryActivity.appContext).finish();
				// The running history screen is finished first, then a fresh one is started to
				// show the new row; NEW_TASK is required when starting an activity from a service
				// context.
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), PushHistoryActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// 푸시 알림을 만들어 표시
	private void showNotification(Context mContext, String mMessage, String mUrl, String mTitle, String mKey, NotificationOptions mNotificationOptions, String mPushType) {

		// Key "00" skips the day-window check; any other key outside 08:01 to 21:00 returns
		// silently, after the caller has already counted and logged the message.
		final String memKey = mKey.replace("|makepowerapp", "");

		// 00 키가 아니면 주간 시간대에만 알림 표시
		if(memKey.equals("00") == false && isWithinDayWindow() == false) { return; }

		String mPushTitle = mTitle;

		// With a placeholder present, "Hi [NAME]" becomes "Hi " plus the stored user name (or the
		// default word when none is stored), and the message is replaced by a fixed notice. An
		// empty or null title becomes the app name without checking placeholders.
		if( mTitle != null && mTitle.isEmpty() == false ) {
			// 제목이나 메시지에 [NAME],[COUPON],[RESERVE],[POINT],[EMONEY] 키워드가 있으면 제목의 [NAME]을 고객이름으로 바꾸고 메시지는 안내 문구로 대체
			if(
				mTitle.indexOf("[NAME]") != -1 ||
				mMessage.indexOf("[NAME]") != -1 ||
				mMessage.indexOf("[COUPON]") != -1 ||
				mMessage.indexOf("[RESERVE]") != -1 ||
				mMessage.indexOf("[POINT]") != -1 ||
				mMessage.indexOf("[EMONEY]") != -1 )
			{
				PrefStore mUserNamePrefStore = new PrefStore(mContext);
				String userName = mUserNamePrefStore.getString("PREF_USER_NAME", "");

				if(userName != null && userName.isEmpty() == false)
				{
					mPushTitle = mTitle.replace("[NAME]", userName);
				}else{
					mPushTitle = mTitle.replace("[NAME]", "고객");
				}

				mMessage = "알림내용보기에서 내용을 확인하세요!";
			}
		}else{
			mPushTitle = mContext.getString(R.string.app_name);
		}

		// The click target is NotificationReceiver with the full key, suffix included, as
		// push_key.
		Intent mPushIntent = new Intent(mContext, NotificationReceiver.class);
		mPushIntent.setAction(AppConfig.ACTION_NOTIFICATION_CLICK);
		mPushIntent.putExtra("push_key", mKey);

		// Request code 0 with FLAG_CANCEL_CURRENT, together with the fixed notification ID 100,
		// means each new push replaces the previous notification and its click intent.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, mPushIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		// Used only by the plain-builder branches, which attach it as a big picture when it is not
		// null.
		Bitmap mBmIcon = AppUtils.downloadBitmap(mUrl);

		Bitmap mLargeIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_launcher);

		// Fixed channel id of the app name plus "_1", for example "MyApp_1", created once and then
		// reused.
		final String notificationChannelId = this.getString(R.string.app_name)+ "_" +1;
		final CharSequence channelName = this.getString(R.string.app_name);
		final String description = this.getString(R.string.app_name);
		// 이미지 URL이 있으면 이미지 첨부 알림으로 표시
		boolean isImageAttacted = ((mUrl == null || mUrl.equals("")) == true)? false : true;

		final Notification mNotification;

		// Custom layouts are used only for a non-BASIC push type with an image URL; every other
		// combination goes to the plain builders at the bottom.
		if( (mPushType.equals("BASIC") == false) && isImageAttacted == true){
			// Before API 26 there are no channels, so the builder is created without a channel id.
			if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
				NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
				final RemoteViews expandedView = new RemoteViews(mContext.getPackageName(), R.layout.notification_expand2);
				expandedView.setTextViewText(R.id.timestamp, DateUtils.formatDateTime(mContext, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME));
				// The flagged Html.fromHtml overload exists only from API 24, hence the split.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
					expandedView.setTextViewText(R.id.content_text, Html.fromHtml(mMessage, Html.FROM_HTML_MODE_LEGACY));
					expandedView.setTextViewText(R.id.content_title, Html.fromHtml(mPushTitle, Html.FROM_HTML_MODE_LEGACY));
				} else {
					expandedView.setTextViewText(R.id.content_text, Html.fromHtml(mMessage));
					expandedView.setTextViewText(R.id.content_title, Html.fromHtml(mPushTitle));
				}

				if (isImageAttacted) {
					Bitmap mAttachImg = null;
					try {
						// execute(...).get() blocks this thread until the background download
						// finishes; an interrupt or failure leaves the bitmap null.
						mAttachImg = (Bitmap) new BitmapDownloadTask().execute(new String[]{mUrl}).get();
					} catch (InterruptedException e) {
						e.printStackTrace();
					} catch (ExecutionException e) {
						e.printStackTrace();
					}
					expandedView.setImageViewBitmap(R.id.notification_img, mAttachImg);
					expandedView.setViewVisibility(R.id.notification_img, View.VISIBLE);
					expandedView.setViewVisibility(R.id.notification_message, View.GONE);
				} else {
					expandedView.setViewVisibility(R.id.notification_img, View.GONE);
					expandedView.setViewVisibility(R.id.notification_message, View.VISIBLE);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						expandedView.setTextViewText(R.id.notification_message, Html.fromHtml(mMessage, Html.FROM_HTML_MODE_LEGACY));
					} else {
						expandedView.setTextViewText(R.id.notification_message, Html.fromHtml(mMessage));
					}
				}

				final RemoteViews contentView;

				// Each API band uses its own collapsed layout resource.
				if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
					contentView = new RemoteViews(mContext.getPackageName(), R.layout.notification_collapsed);
				} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
					contentView = new RemoteViews(mContext.getPackageName(), R.layout.notification_collapsed3);
				} else {
					contentView = new RemoteViews(mContext.getPackageName(), R.layout.notification_collapsed2);
				}

				if (isImageAttacted) {
					contentView.setViewVisibility(R.id.second_view, View.VISIBLE);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						contentView.setTextViewText(R.id.content_text, Html.fromHtml(mMessage, Html.FROM_HTML_MODE_LEGACY));
						contentView.setTextViewText(R.id.content_title, Html.fromHtml(mPushTitle, Html.FROM_HTML_MODE_LEGACY));
					} else {
						contentView.setTextViewText(R.id.content_text, Html.fromHtml(mMessage));
						contentView.setTextViewText(R.id.content_title, Html.fromHtml(mPushTitle));
					}
					// Downloads the same image a second time for the collapsed icon, separately
					// from the task above.
					contentView.setImageViewBitmap(R.id.big_icon, AppUtils.downloadBitmap(mUrl));
				} else {
					contentView.setViewVisibility(R.id.second_view, View.GONE);
					contentView.setViewVisibility(R.id.collapsed2_fingerTxt, View.GONE);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						contentView.setTextViewText(R.id.content_text, Html.fromHtml(mMessage, Html.FROM_HTML_MODE_LEGACY));
						contentView.setTextViewText(R.id.content_title, Html.fromHtml(mPushTitle, Html.FROM_HTML_MODE_LEGACY));
					} else {
						contentView.setTextViewText(R.id.content_text, Html.fromHtml(mMessage));
						contentView.setTextViewText(R.id.content_title, Html.fromHtml(mPushTitle));
					}
				}

				contentView.setTextViewText(R.id.timestamp, DateUtils.formatDateTime(mContext, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME));
				Intent mPushIntent2 = new Intent(mContext, NotificationReceiver.class);
				mPushIntent2.setAction(AppConfig.ACTION_NOTIFICATION_CLICK);
				mPushIntent2.putExtra("push_key", mKey);
				// Same request code and CANCEL_CURRENT, so this intent replaces the one created
				// above, and the notification uses this one.
				PendingIntent pendingIntent2 = PendingIntent.getBroadcast(mContext, 0, mPushIntent2, PendingIntent.FLAG_CANCEL_CURRENT);

				final NotificationCompat.Builder mNotificationBuilder;

				if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N){

					mNotificationBuilder = new NotificationCompat.Builder(mContext)
							.setSmallIcon(R.drawable.ic_launcher)
							.setTicker(Html.fromHtml(mMessage, Html.FROM_HTML_MODE_LEGACY))
							.setContentTitle(Html.fromHtml(mPushTitle, Html.FROM_HTML_MODE_LEGACY))
							.setContentText(Html.fromHtml(mMessage, Html.FROM_HTML_MODE_LEGACY))
							.setCustomContentView(contentView)
							.setCustomBigContentView(expandedView)
							.setAutoCancel(true);
				}else {
					mNotificationBuilder = new NotificationCompat.Builder(mContext)
							.setSmallIcon(R.drawable.ic_launcher)
							.setTicker(Html.fromHtml(mMessage))
							.setContentTitle(Html.fromHtml(mPushTitle))
							.setContentText(Html.fromHtml(mMessage))
							.setCustomContentView(contentView)
							.setCustomBigContentView(expandedView)
							.setAutoCancel(true);
				}

				// From API 21 the small icon is switched to the bell and tinted.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
					mNotificationBuilder.setSmallIcon(R.drawable.noti_bell);
					mNotificationBuilder.setColor(Color.parseColor("#7A7A7A"));
				}

				// applyOptions adds LED, vibration, sound and a short wake lock; before API 26 the
				// builder priority decides whether the notification pops up.
				mNotificationOptions.applyOptions(mContext, mNotificationBuilder).setContentIntent(pendingIntent2).setPriority(NotificationCompat.PRIORITY_MAX);
				if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) { mNotificationManager.notify(100, mNotificationBuilder.build()); }
				else{ mNotificationManager.notify(100, mNotificationBuilder.build()); }

			}else{//--------------------------API 26~ 버전에서의 상단메서드---------------------

				final RemoteViews expandedView = new RemoteViews(getPackageName(), R.layout.notification_expand2);

				// 메시지의 줄바꿈을 <br>로 바꿔 HTML로 표시
				StringBuilder mBodyBuilder = new StringBuilder();
				// Appends a <br> after every line, including the last, so "a\nb" becomes
				// "a<br>b<br>" for the HTML views and the ticker.
				Scanner mScanner = new Scanner(mMessage);
				while (mScanner.hasNextLine()) {
					mBodyBuilder.append(mScanner.nextLine());
					mBodyBuilder.append("<br>");
				}
				final String mEditBodyString = mBodyBuilder.toString();

				expandedView.setTextViewText(R.id.timestamp, DateUtils.formatDateTime(this, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME));
				expandedView.setTextViewText(R.id.content_text, Html.fromHtml(mEditBodyString, Html.FROM_HTML_MODE_LEGACY));
				expandedView.setTextViewText(R.id.content_title, Html.fromHtml(mPushTitle, Html.FROM_HTML_MODE_LEGACY));

				if (isImageAttacted) {
					Bitmap mAttachImg = null;
					try {
						mAttachImg = (Bitmap) new BitmapDownloadTask().execute(new String[]{mUrl}).get();
					} catch (InterruptedException e) {
						e.printStackTrace();
					} catch (ExecutionException e) {
						e.printStackTrace();
					}
					expandedView.setImageViewBitmap(R.id.notification_img, mAttachImg);
					expandedView.setViewVisibility(R.id.notification_img, View.VISIBLE);
					expandedView.setViewVisibility(R.id.notification_message, View.GONE);
				} else {
					expandedView.setViewVisibility(R.id.notification_img, View.GONE);
					expandedView.setViewVisibility(R.id.notification_message, View.VISIBLE);
					expandedView.setTextViewText(R.id.notification_message, Html.fromHtml(mEditBodyString, Html.FROM_HTML_MODE_LEGACY));
				}

				new Intent(mContext, NotificationReceiver.class);
				// Reuses mPushIntent, so pendingIntent2 cancels and replaces the pendingIntent
				// created at the top of the method.
				mPushIntent.setAction(AppConfig.ACTION_NOTIFICATION_CLICK);
				mPushIntent.putExtra("push_key", mKey);
				PendingIntent pendingIntent2 = PendingIntent.getBroadcast(mContext, 0, mPushIntent, PendingIntent.FLAG_CANCEL_CURRENT);

				final RemoteViews contentView;

				if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
					contentView = new RemoteViews(mContext.getPackageName(), R.layout.notification_collapsed);
					contentView.setTextViewText(R.id.content_title, Html.fromHtml(mPushTitle));
					contentView.setTextViewText(R.id.content_text, Html.fromHtml(mEditBodyString));
				} else {
					contentView = new RemoteViews(mContext.getPackageName(), R.layout.notification_collapsed2);
					contentView.setTextViewText(R.id.content_title, Html.fromHtml(mPushTitle, Html.FROM_HTML_MODE_LEGACY));
					contentView.setTextViewText(R.id.content_text, Html.fromHtml(mEditBodyString, Html.FROM_HTML_MODE_LEGACY));
				}

				if (isImageAttacted) {
					contentView.setViewVisibility(R.id.second_view, View.VISIBLE);
					contentView.setImageViewBitmap(R.id.big_icon, AppUtils.downloadBitmap(mUrl));
				} else {
					contentView.setViewVisibility(R.id.second_view, View.GONE);
					contentView.setViewVisibility(R.id.collapsed2_fingerTxt, View.GONE);
				}

				// Timestamp shows only the time of day, in the device's format.
				contentView.setTextViewText(R.id.timestamp, DateUtils.formatDateTime(mContext, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME));

				final NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
				// From API 26 channel settings are fixed once created, so the vibration choice
				// made here stays in effect even if the user later changes the preference.
				if(mNotificationManager.getNotificationChannel(notificationChannelId) == null){
					final NotificationChannel notificationChannel =	new NotificationChannel(notificationChannelId, channelName, NotificationManager.IMPORTANCE_HIGH);

					if(mNotificationOptions.vibrationEnabled == true){
						notificationChannel.enableVibration(true);
						// Waits 100 ms, then vibrates for 1000 ms.
						notificationChannel.setVibrationPattern(new long[]{ 100, 1000  }); //진동 패턴 설정
					}else{
						notificationChannel.enableVibration(false);
					}

					notificationChannel.setDescription(description);
					mNotificationManager.createNotificationChannel(notificationChannel);
				}
				final NotificationCompat.Builder mNotificationBuilder = new NotificationCompat.Builder(this, notificationChannelId);

				if (mNotificationOptions.ledEnabled == true) { //led
					// On 2000 ms, off 5000 ms; from API 26 the channel's settings take precedence
					// over the builder's lights, vibration and sound.
					mNotificationBuilder.setLights( 0xFFFF4500, 2000, 5000 );
				}

				if(mNotificationOptions.screenOnEnabled ){
					PowerManager powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
					boolean isScreenOff = false;

					// isInteractive exists from API 20; isScreenOn is the older call.
					if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH ){ isScreenOff = !powerManager.isInteractive(); }
					else{ isScreenOff = !powerManager.isScreenOn(); }

					if(isScreenOff){
						PowerManager.WakeLock wakeLock =
								powerManager.newWakeLock(
										PowerManager.ACQUIRE_CAUSES_WAKEUP
												| PowerManager.SCREEN_DIM_WAKE_LOCK, "powerapp:notificationLock");

						//3초동안 켬
						wakeLock.acquire(3000L);
					}
				}

				mNotificationBuilder.setContentTitle(Html.fromHtml(mPushTitle, Html.FROM_HTML_MODE_LEGACY))
						.setSmallIcon(R.drawable.noti_bell)
						.setContentText(Html.fromHtml(mEditBodyString, Html.FROM_HTML_MODE_LEGACY))
						.setAutoCancel(true)
						.setContentIntent(pendingIntent2)
						.setTicker(mEditBodyString)
						.setCustomContentView(contentView)
						.setCustomBigContentView(expandedView)
						.setVibrate(new long[]{100,1000});

				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
					mNotificationBuilder.setSmallIcon( R.drawable.noti_bell );
					mNotificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.ic_launcher));
					mNotificationBuilder.setColor(Color.parseColor("#7A7A7A"));
				}

				// Posted under ID 100, so it replaces whatever notification this service showed
				// last.
				mNotification = mNotificationBuilder.build();
				mNotificationManager.notify(100, mNotification);
			}//-- end : upper android Oreo version
		}else{//---------------- 기본(BASIC) 또는 이미지가 없는 알림 -------------------------------
			// Plain notification path: BASIC type, or no image URL.
			if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.O){

				NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
				NotificationCompat.Builder mNotificationBuilder = null;

				if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
					mNotificationBuilder = new NotificationCompat.Builder(mContext)
							.setSmallIcon(R.drawable.ic_launcher)
							.setTicker(Html.fromHtml(mMessage, Html.FROM_HTML_MODE_LEGACY))
							.setContentTitle(Html.fromHtml(mPushTitle, Html.FROM_HTML_MODE_LEGACY))
							.setContentText(Html.fromHtml(mMessage, Html.FROM_HTML_MODE_LEGACY))
							.setAutoCancel(true);
				}else{
					mNotificationBuilder = new NotificationCompat.Builder(mContext)
							.setSmallIcon(R.drawable.ic_launcher)
							.setTicker(Html.fromHtml(mMessage))
							.setContentTitle(Html.fromHtml(mPushTitle))
							.setContentText(Html.fromHtml(mMessage))
							.setAutoCancel(true);
				}

				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
					mNotificationBuilder.setSmallIcon(R.drawable.noti_bell);
					mNotificationBuilder.setLargeIcon( mLargeIcon );
					mNotificationBuilder.setColor(Color.parseColor("#7A7A7A"));
				}

				// For example, a BASIC push with a downloadable image URL gets a big-picture style
				// here instead of the custom layouts.
				if (mBmIcon != null) {
					NotificationCompat.BigPictureStyle mBigPictureStyle = new NotificationCompat.BigPictureStyle();
					mBigPictureStyle.setBigContentTitle(Html.fromHtml(mPushTitle));
					mBigPictureStyle.setSummaryText(Html.fromHtml(mMessage));
					mBigPictureStyle.bigPicture(mBmIcon);
					mNotificationBuilder.setStyle(mBigPictureStyle);
				}
				// Uses the first pendingIntent built at the top of the method.
				mNotificationOptions.applyOptions(mContext, mNotificationBuilder).setContentIntent(pendingIntent).setPriority(NotificationCompat.PRIORITY_MAX);
				if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) { mNotificationManager.notify(100, mNotificationBuilder.build()); }
				else{ mNotificationManager.notify(100, mNotificationBuilder.build()); }

			}else{//---------------------------------------API 26이상에서의 상단 메서드-----
				// Init to NotificationManager
				final NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
				// Same one-time channel creation as the image path, sharing the same channel id.
				if(mNotificationManager.getNotificationChannel(notificationChannelId) == null){

					final NotificationChannel notificationChannel =	new NotificationChannel(notificationChannelId, channelName, NotificationManager.IMPORTANCE_HIGH);

					if(mNotificationOptions.vibrationEnabled == true){
						notificationChannel.enableVibration(true);
						notificationChannel.setVibrationPattern(new long[]{ 100, 1000  }); //진동 패턴 설정
					}else{
						notificationChannel.enableVibration(false);
					}

					notificationChannel.setDescription(description);
					mNotificationManager.createNotificationChannel(notificationChannel);
				}
				final NotificationCompat.Builder mNotificationBuilder = new NotificationCompat.Builder(this, notificationChannelId);

				if (mNotificationOptions.ledEnabled == true) { //led
					mNotificationBuilder.setLights( 0xFFFF4500, 2000, 5000 );
				}

				if(mNotificationOptions.screenOnEnabled ){
					PowerManager powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
					boolean isScreenOff = false;

					if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH ){ isScreenOff = !powerManager.isInteractive(); }
					else{ isScreenOff = !powerManager.isScreenOn(); }

					if(isScreenOff){
						PowerManager.WakeLock wakeLock =
								powerManager.newWakeLock(
										PowerManager.ACQUIRE_CAUSES_WAKEUP
												| PowerManager.SCREEN_DIM_WAKE_LOCK, "powerapp:notificationLock");

						//3초동안 켬
						wakeLock.acquire(3000L);
					}
				}

				mNotificationBuilder.setContentTitle(Html.fromHtml(mPushTitle, Html.FROM_HTML_MODE_LEGACY))
						.setSmallIcon(R.drawable.noti_bell)
						.setContentText(Html.fromHtml(mMessage, Html.FROM_HTML_MODE_LEGACY))
						.setAutoCancel(true)
						.setContentIntent(pendingIntent)
						.setTicker(Html.fromHtml(mMessage, Html.FROM_HTML_MODE_LEGACY))
						.setVibrate(new long[]{100,1000});

				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
					mNotificationBuilder.setSmallIcon( R.drawable.noti_bell );
					mNotificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher));
					mNotificationBuilder.setColor(Color.parseColor("#7A7A7A"));
				}

				// Attached only when the earlier download returned a bitmap.
				if (mBmIcon != null) {
					NotificationCompat.BigPictureStyle mBigPictureStyle = new NotificationCompat.BigPictureStyle();
					mBigPictureStyle.setBigContentTitle(Html.fromHtml(mPushTitle, Html.FROM_HTML_MODE_LEGACY));
					mBigPictureStyle.setSummaryText(Html.fromHtml(mMessage, Html.FROM_HTML_MODE_LEGACY));
					mBigPictureStyle.bigPicture(mBmIcon);
					mNotificationBuilder.setStyle(mBigPictureStyle);
				}

				mNotification = mNotificationBuilder.build();
				// Same fixed ID 100 as every other branch.
				mNotificationManager.notify(100, mNotification);
			}//--- end : api26이상을 지원하는 메서드 정의
		}
	}


	/**
	 * Download an bitmap image from the specified URL.
	 *
	 */
	private class BitmapDownloadTask extends AsyncTask {

		/**
		 * Written by downloadBitmap on the worker thread and returned from it; callers read the
		 * result through get() on the task.
		 */
		Bitmap bitmap = null;

		public Bitmap getBitmap() {
			return bitmap;
		}

		/**
		 * Only the first URL is used; any failure to open or decode is printed and returns
		 * whatever bitmap already holds, null on a new task. The stream is closed in finally even
		 * when decoding throws.
		 */
		protected Bitmap downloadBitmap(final String... params) {
			final String url = params[0];
			try {
				InputStream stream = new URL(url).openStream();
				try { bitmap = BitmapFactory.decodeStream(stream); } finally { stream.close(); }
			} catch (final Exception e) {
				e.printStackTrace();
			}
			return bitmap;
		}

		protected void handleBitmap(final Bitmap bitmap) {
			getBitmap();
		}

		/**
		 * The cast works because callers pass new String[]{url} to execute, and that array arrives
		 * here unchanged as the varargs array.
		 */
		@Override
		protected Object doInBackground(final Object[] params) {
			return downloadBitmap((String[])params);
		}

		@Override
		protected void onPostExecute(final Object result) {
			handleBitmap((Bitmap)result);
		}
	}

	public static class NotificationOptions {

		/**
		 * Each flag is set from a PREF_*_VALUE preference that defaults to true.
		 */
		public boolean ledEnabled;

		public boolean vibrationEnabled;

		public boolean soundEnabled;

		public boolean screenOnEnabled;

		/**
		 * Replaced on each applyOptions call that has the screen flag set.
		 */
		private PowerManager.WakeLock wakeLock;

		/**
		 * Returns the same builder so that calls can be chained after it.
		 */
		public NotificationCompat.Builder applyOptions (Context context, NotificationCompat.Builder builder){

			if (ledEnabled == true){
				builder.setLights( 0xFFFF4500, 2000, 5000 );
			}

			if (vibrationEnabled == true){
				// Turns on only the default vibration; setDefaults does not keep any other default
				// flags.
				builder.setDefaults(Notification.DEFAULT_VIBRATE);
			}

			if (soundEnabled == true){
				builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
			}

			if (screenOnEnabled == true){
				PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE );
				// A bright wake lock with ACQUIRE_CAUSES_WAKEUP turns the screen on; it times out
				// after 500 ms, and ON_AFTER_RELEASE keeps the screen on briefly after release.
				wakeLock = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP |
												  PowerManager.ON_AFTER_RELEASE  | PowerManager.SCREEN_BRIGHT_WAKE_LOCK , "powerapp:notification");
				wakeLock.acquire(500);
			}
			return builder;
		}
	}

	/**
	 * Parameter order (message, title, key, url, loadUrl) differs from the insert helpers'
	 * (message, url, title, ...); it updates the content of an existing row for the "re" retry
	 * code.
	 */
	private static void savePushLog(final Context context, final String mMessage, final String mTitle,
									final String mKey, final String mUrl, final String mLoadUrl) {

		pDB = new PushDatabase(context);
		pDB.open();
		pDB.updatePushHistoryContent(mMessage, mTitle, mKey, mUrl, mLoadUrl);
		pDB.close();
	}

	private static void savePushLogWithTime(final Context context, final String mMessage, final String mUrl, final String mTitle,
											final String mKey, final String mLoadUrl, final String mCTP, final String mAlim, final String mReed) {

		// Full timestamp in the "yyy/MM/dd HH:mm:ss" pattern; the keyword and "ins" paths use the
		// date-only variant below.
		final String mAtTime = formatDateTime(new Date(System.currentTimeMillis()));

		pDB = new PushDatabase(context);
		pDB.open();
		pDB.insertPushHistory(mMessage, mTitle, mUrl, mAtTime, mKey, mLoadUrl, mCTP, mAlim, mReed);
		pDB.close();
	}

	private static void savePushLogDaily(final Context context, final String mMessage, final String mUrl, final String mTitle,
											final String mKey, final String mLoadUrl, final String mCTP, final String mAlim, final String mReed) {

		// Date only, so rows from the same day share the same time value.
		final String mAtTime = formatDate(new Date(System.currentTimeMillis()));
		pDB = new PushDatabase(context);
		pDB.open();
		pDB.insertPushHistory(mMessage, mTitle, mUrl, mAtTime, mKey, mLoadUrl, mCTP, mAlim, mReed);
		pDB.close();
	}

	private static void updatePushStatus(final Context context, final String mKey, final String mAlim) {
		pDB = new PushDatabase(context);
		pDB.open();
		// Sets the use flag ("Y" or "N") of the row matching the key.
		pDB.updateUseYn(mKey, mAlim);
		pDB.close();
	}

	private static boolean isWithinDayWindow() {
		// Start and end are built on today's date from the arrays; the strict after/before checks
		// exclude both bounds, so 12:30 is inside while 07:59 and 21:00:00 are outside.
		final Calendar currTime = Calendar.getInstance();
		Calendar dayStartTime = Calendar.getInstance();
		dayStartTime.set(currTime.get(Calendar.YEAR), currTime.get(Calendar.MONTH), currTime.get(Calendar.DAY_OF_MONTH), DAY_START_TIME[0], DAY_START_TIME[1], DAY_START_TIME[2]); // 8시01분 00초.
		Calendar dayEndTime = Calendar.getInstance();
		dayEndTime.set(currTime.get(Calendar.YEAR), currTime.get(Calendar.MONTH), currTime.get(Calendar.DAY_OF_MONTH), DAY_END_TIME[0], DAY_END_TIME[1], DAY_END_TIME[2]); // 9시(21시)00분 0초.
		return ((currTime.after(dayStartTime) && (currTime.before(dayEndTime))));
	}

	private static String formatDateTime(Date currDate){
		return new SimpleDateFormat("yyy/MM/dd HH:mm:ss").format(currDate);
	}

	private static String formatDate(Date currDate){
		return new SimpleDateFormat("yyy/MM/dd").format(currDate);
	}

	/**
	 * Seconds since midnight at minute precision; for example, 9 and 30 give 34200.
	 */
	public int toSecondsOfDay(int hours, int minutes) {
		return hours * 60 * 60 + minutes * 60;
	}

	// 현재 시각이 매니저타임(시작~종료) 밖이면 true
	private boolean isOutsideManagerHours(String startValue, String endValue) {
		// Expects "HH:mm" values; the current time is taken to the minute, and seconds are
		// ignored.
		Calendar c = Calendar.getInstance();
		String mStartHour = null, mStartMinute = null;
		String mEndHour = null, mEndMinute = null;
		// A value with no colon leaves the minute null, and the parseInt below then throws
		// NumberFormatException.
		String[] mArrStartValue 	= startValue.split(":");
		String[] mArrEndValue 		= endValue.split(":");

		for(int j = 0; j< mArrStartValue.length; j++){
			if(j == 0){
				mStartHour = mArrStartValue[0];
				// Keeps only the second digit, so "09" becomes "9" and "00" becomes "0".
				if(mStartHour.startsWith("0")){
					mStartHour = mStartHour.substring(1,2);
				}

			}else{
				mStartMinute = mArrStartValue[1];
				if(mStartMinute.startsWith("0")){
					mStartMinute = mStartMinute.substring(1, 2);
				}
			}
		}

		for(int k = 0; k< mArrEndValue.length; k++){
			if(k == 0){
				mEndHour = mArrEndValue[0];
				if(mEndHour.startsWith("0")){
					mEndHour = mEndHour.substring(1,2);
				}

			}else{
				mEndMinute = mArrEndValue[1];
				if(mEndMinute.startsWith("0")){
					mEndMinute = mEndMinute.substring(1, 2);
				}
			}
		}

		int nowTime 		= toSecondsOfDay(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
		int startTime 		= toSecondsOfDay(Integer.parseInt(mStartHour), Integer.parseInt(mStartMinute));
		// For example, "22:00" and "06:30" give 79200 and 23400; how a window that crosses
		// midnight is treated is left to AppUtils.isOutsideTimeWindow.
		int endTime 		= toSecondsOfDay(Integer.parseInt(mEndHour), Integer.parseInt(mEndMinute));

		return AppUtils.isOutsideTimeWindow(startTime, endTime, nowTime);
	}

	/**
	 * Lowers the stored count by one, never below zero (0 stays 0), and pushes the new value to
	 * the launcher badge.
	 */
	private void decrementBadgeCount(Context context) {
		PrefStore prefStore = new PrefStore(context);
		int count = prefStore.getInt("PREF_BADGE_COUNT", 0);
		if(count > 0) { count--; } if(count < 0) { count = 0; }
		prefStore.setInt("PREF_BADGE_COUNT", count);
		AppUtils.updateBadgeCount(context, count);
	}

	// current application and task
	private TopAppInfo getTopTaskInfo(ActivityManager am){
		ActivityManager.RunningTaskInfo topTaskInfo = null;
		// From API 21 getRunningTasks returns only the caller's own tasks, so the package found
		// here is this app's whenever the list is not empty.
		List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);

		if((taskInfo != null) && taskInfo.size() != 0) {
			topTaskInfo = taskInfo.get(0);
			ComponentName topActivity = topTaskInfo.topActivity;

			TopAppInfo topRunningTaskInfo = new TopAppInfo();
			topRunningTaskInfo.packageName = topActivity.getPackageName();

			AppUtils.log(AppUtils.LogLevel.ERROR,"topRunningTaskInfo.mPackage :"+topRunningTaskInfo.packageName);

			// Starts false; it becomes true only when the top activity is the history screen and
			// AppSession reports that screen as showing.
			topRunningTaskInfo.isPushHistoryTop = false;

			// On these versions only the app's own tasks are listed, so the screen must also be
			// showing (resumed) to count as on top.
			if (topActivity.getClassName().equals("com.quavalio.powerapp.dnddl214.PushHistoryActivity") && AppSession.getInstance().isPushHistoryTop()){
				topRunningTaskInfo.isPushHistoryTop = true;
			}

			return topRunningTaskInfo;
		} else { return null; }
	}

	// current application and task
	private TopAppInfo getTopAppInfo(ActivityManager am){
		// Only the first listed process is checked, and it is reported only when its importance is
		// foreground; otherwise null means not on top.
		List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
		if((appProcesses != null) && appProcesses.size() != 0){
			ActivityManager.RunningAppProcessInfo topAppProcess = appProcesses.get(0);
			TopAppInfo retInfo = new TopAppInfo();

			if (topAppProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				// The caller compares this process name against the package string, so a process
				// with a different name would not count as this app.
				retInfo.packageName 		= topAppProcess.processName;
				retInfo.isPushHistoryTop  	= AppSession.getInstance().isPushHistoryTop();
				return retInfo;
			} else { return null; }
		}
		return null;
	}

	private class TopAppInfo{
		/**
		 * Package of the top task or the process name of the first foreground process, depending
		 * on API level.
		 */
		String packageName;
		boolean isPushHistoryTop; // 푸쉬히스토리액티비티가 최상위 인지 아닌지 판별
	}

	/**
	 * 앱이 최상위이거나 포그라운드 상태이면 배지 갱신 브로드캐스트를 보낸다.
	 */
	private void sendBadgeBroadcast(Context context) {
		// Nothing is sent when the service has no Application attached.
		if(getApplication() != null) {
			final ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			String pkgName = null;

			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ) { pkgName = AppUtils.getTopPackageName(am); }
			else{ pkgName = AppUtils.getForegroundProcessName(am); }

			boolean isForeground = AppUtils.isAppInForeground(context);

			// Either the top package matching this app or AppUtils reporting the app in the
			// foreground is enough to send the refresh broadcast.
			if((pkgName != null && pkgName.equals(context.getPackageName())) || isForeground == true) {
				Intent i = new Intent("com.quavalio.powerapp.dnddl214.pushbadge");
				this.sendBroadcast(i);
			}
		}
	}
}
