/*
 * Registers the device's push token with a push server and turns incoming push intents into stored
 * history, notifications and badge refreshes. onRegistered caches the token in preferences and,
 * only when it changed, registerDevice posts the encrypted device id, token and alert setting on a
 * PostTokenThread, which clears the cached token when the post fails so the next registration
 * sends it again. onMessage does nothing on Android O and later; otherwise it URL-decodes message
 * and title, then routes by saved keywords, by the sender/type pair, or by the "retry" extra.
 * Those routes lead to the PushDatabase helpers, showNotification and updateBadge. The helpers all
 * reuse one static dbHelper field, opening and closing it within each call.
 */
package com.quavalio.powerapp.dnddl214;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import com.google.android.gcm.GCMBaseIntentService;
import com.quavalio.powerapp.database.PushDatabase;
import com.quavalio.powerapp.dnddl214.receiver.NotificationReceiver;
import com.quavalio.powerapp.http.util.AppConfig;
import com.quavalio.powerapp.http.util.AppUtils;
import com.quavalio.powerapp.http.util.BadgeHelper;
import com.quavalio.powerapp.http.util.CryptoUtil;
import com.quavalio.powerapp.http.util.HttpRequester;
import com.quavalio.powerapp.http.util.PrefStore;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

@SuppressLint("NewApi")
public class GCMIntentService extends GCMBaseIntentService {
	@Override
	protected void onUnregistered(Context context, String registrationId) {
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		PrefStore pref = new PrefStore(this);
		boolean isNew;
		// An unset token reads as "", so the first non-empty registration id always counts as new;
		// the same id again leaves isNew false and nothing is posted.
		if (pref.getString("PREF_TOKEN_VALUE", "").equals(registrationId)) {
			isNew = false;
		} else {
			pref.setString("PREF_TOKEN_VALUE", registrationId);
			isNew = true;
		}
		registerDevice(context, registrationId, isNew, isNew);
	}

	@Override
	protected void onError(Context context, String message) {
	}

	/**
	 * Despite their names, these two arrays bound the hours in which isDaytime returns true,
	 * 08:01:00 to 21:00:00, and so the hours in which notifications for keys other than "00" may
	 * appear.
	 */
	private static final int[] quietStartTime = { 8, 1, 0 };
	private static final int[] quietEndTime = { 21, 0, 0 };

	/**
	 * Each store helper replaces this with a fresh PushDatabase and closes it before returning, so
	 * no open connection outlives a call.
	 */
	private static PushDatabase dbHelper;

	/**
	 * Set by onMessage from the manager time window just before it decides whether to notify, and
	 * put back to true after a notification is shown.
	 */
	private boolean notifyAllowed = true;

	/**
	 * DB에 저장
	 * 
	 * @param context
	 * @param key
	 * @param use_yn
	 */
	private static void storeEntry(Context context, String key, String use_yn) {
		// The update must sit between open and close; this is how the "del_y"/"del_n" retry
		// actions set the use flag for the entry with this key.
		dbHelper = new PushDatabase(context);
		dbHelper.open();
		dbHelper.updateUseYn(key, use_yn);
		dbHelper.close();
	}

	/**
	 * 알림 표시
	 * 
	 * @param context
	 * @param message
	 * @param imgUrl
	 * @param title
	 * @param packagename
	 */
	private static void showNotification(Context context, String message,
			String imgUrl, String title, String packagename, NotificationOptions options) {

		// 키가 00이 아니면 08:01 ~ 21:00 사이에만 표시
		if (!packagename.replace("|makepowerapp", "").equals("00")) {
			// Example: key "05|makepowerapp" becomes "05", so at 22:30 isDaytime is false and
			// nothing is shown; key "00|makepowerapp" skips this check at any hour.
			if (!isDaytime())
				return;
		}
		long when = System.currentTimeMillis();

		final NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// An empty or missing title falls back to the app name. When the title or message carries
		// a placeholder token, only [NAME] in the title is substituted, and the message is
		// replaced by a fixed text pointing the user to the in-app notification list.
		if (title == null || title.isEmpty()) {
			title = context.getString(R.string.app_name);
		} else if (title.indexOf("[NAME]") != -1
				|| message.indexOf("[NAME]") != -1
				|| message.indexOf("[COUPON]") != -1
				|| message.indexOf("[RESERVE]") != -1
				|| message.indexOf("[POINT]") != -1
				|| message.indexOf("[EMONEY]") != -1) {

			PrefStore pref = new PrefStore(context);
			String user_name = pref.getString("PREF_USER_NAME", "");
			if (user_name == null || user_name.isEmpty()) {
				// With no saved user name the title uses the generic word for customer instead.
				title = title.replace("[NAME]", "고객");
			} else {
				title = title.replace("[NAME]", user_name);
			}
			message = "알림내용보기에서 내용을 확인하세요!";
		}

		// The click goes to NotificationReceiver as a broadcast carrying the full key,
		// "|makepowerapp" suffix included.
		Intent intent = new Intent(context, NotificationReceiver.class);

		intent.setAction(AppConfig.ACTION_NOTIFICATION_CLICK);
		intent.putExtra("push_key", packagename);

		// Request code 0 with FLAG_CANCEL_CURRENT cancels the previous PendingIntent, so only the
		// newest notification's key reaches the receiver.
		PendingIntent contentIntent = PendingIntent.getBroadcast(context, 0,
				intent, PendingIntent.FLAG_CANCEL_CURRENT);

		// The image download runs on the thread that called onMessage; a null bitmap just leaves
		// the plain text style.
		Bitmap bigPicture = AppUtils.downloadBitmap(imgUrl);
		Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context).
				setSmallIcon(R.drawable.ic_launcher).
				setTicker(message)
				.setContentTitle((CharSequence) title)/* 제목 */
				.setContentText(message)
				.setAutoCancel(true);

		// From Lollipop the small icon switches to the bell drawable, with the launcher icon as
		// large icon and a grey accent.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { // LOLLIPOP이후
			builder.setSmallIcon(R.drawable.noti_bell);
			builder.setLargeIcon(icon);
			builder.setColor(Color.parseColor("#7A7A7A"));
		}

		if (bigPicture != null) {
			NotificationCompat.BigPictureStyle bigPictureTemp = new NotificationCompat.BigPictureStyle();
			bigPictureTemp.setBigContentTitle(title);
			bigPictureTemp.setSummaryText(message);
			bigPictureTemp.bigPicture(bigPicture);

			builder.setStyle(bigPictureTemp);
		}

		// Sound, vibration, lights and wake-up come from the user's preferences through options,
		// applied before the content intent and priority.
		builder = options.applyOptions(context, builder);
		builder.setContentIntent(contentIntent);
		builder.setPriority(NotificationCompat.PRIORITY_MAX);
		// The fixed id 100 makes each new push replace the notification already shown.
		notificationManager.notify(100, builder.build());
	}

	/**
	 * DB에 저장
	 * 
	 * @param context
	 * @param message
	 * @param title
	 * @param key
	 * @param img
	 * @param load_url
	 */
	private static void storeMessage(Context context, String message,
			String title, String key, String img, String load_url) {

		dbHelper = new PushDatabase(context);
		dbHelper.open();
		// Used by the "re" retry action, which changes the entry identified by key instead of
		// inserting a new row.
		dbHelper.updatePushHistoryContent(message, title, key, img, load_url);
		dbHelper.close();
	}

	/**
	 * DB에 저장
	 * 
	 * @param context
	 * @param message
	 * @param url
	 */
	public static void storeMessageWithTime(Context context, String message,
			String url, String title, String key, String loadurl,
			String campaign, String dupli, String send) {
		// Only a two-letter year pattern truncates, so "yyy" prints the full year; unlike
		// storeDailyMessage this keeps the time to the second.
		SimpleDateFormat sdf = new SimpleDateFormat("yyy/MM/dd HH:mm:ss");
		String date = sdf.format(new Date(System.currentTimeMillis()));

		dbHelper = new PushDatabase(context);
		dbHelper.open();
		dbHelper.insertPushHistory(message, title, url, date, key, loadurl,
				campaign, dupli, send);
		dbHelper.close();
	}

	/**
	 * 디바이스를 서버에 저장
	 * 
	 * @param context
	 */
	private void registerDevice(final Context context,
			final String registrationId, boolean isNew, boolean bIsDupLogin) {

		String shopName = AppConfig.SHOP_ID;
		if (isNew) {
			// This device id is encrypted below and sent as "uuid"; the advertising id goes
			// separately as "common_uuid".
			String androidIdTemp = AppUtils.getDeviceId(context);

			String io_os = AppUtils.getDeviceId(context);
			if (io_os == null || io_os.isEmpty()) {
			}

			PrefStore pref = new PrefStore(context);
			// An unset alert setting is reported here as "N", whereas onMessage treats an unset
			// value as "Y".
			String alim_value = pref.getString("PREF_ALIM_VALUE", "N");
			String user_name = pref.getString("PREF_USER_NAME", "");
			String user_name_urlencode = "";
			try {
				user_name_urlencode = URLEncoder.encode(user_name, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			String user_id = pref.getString("PREF_USER_ID", "").trim();

			String new_crypt_string = "";
			try {
				String mAndroidIndexKey = "PLACEHOLDER_KEY_0000000000000000";
				// If any of the crypto exceptions below is thrown, new_crypt_string stays "" and
				// the server receives an empty uuid.
				new_crypt_string = CryptoUtil.encrypt(androidIdTemp,
						mAndroidIndexKey);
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

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			// Line breaks are stripped from the encrypted text so it is sent as a single form
			// value.
			nameValuePairs.add(new BasicNameValuePair("uuid", new_crypt_string
					.replace("\n", "")));
			nameValuePairs.add(new BasicNameValuePair("token", registrationId));
			nameValuePairs.add(new BasicNameValuePair("app_id", "ANDROID"));
			nameValuePairs.add(new BasicNameValuePair("shop_id", shopName));
			nameValuePairs.add(new BasicNameValuePair("alim_yn", alim_value));
			nameValuePairs.add(new BasicNameValuePair("common_uuid",
					AppUtils.getAdDeviceId(context)));

			String url = "https://push.example/api/insert_token_new.html";

			// The post runs off the calling thread; its outcome only reaches this class through
			// the token preference it may clear.
			PostTokenThread postTokenThread = new PostTokenThread(url,
					nameValuePairs);
			postTokenThread.start();
		}

	}

	@Override
	protected void onMessage(final Context context, Intent intent) {
		// On Android O and later every message is dropped here: nothing is stored, shown or
		// badged.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			return;
		}

		if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
			// "from" holds the sender id, "type" is expected to be "powerapp" for normal pushes,
			// and "retry" selects one of the control actions handled further down.
			String reason = intent.getStringExtra("from");
			String deviceid = intent.getStringExtra("type");
			String message = intent.getStringExtra("message");
			String title = intent.getStringExtra("title");
			String url = intent.getStringExtra("url");
			String key = intent.getStringExtra("key");
			String load_url = intent.getStringExtra("load_url");
			String campaign = intent.getStringExtra("ctp");
			String dupli = intent.getStringExtra("retry");

			AppUtils.log(AppUtils.LogLevel.DEBUG, "mKey :" + key);
			AppUtils.log(AppUtils.LogLevel.DEBUG, "mUrl :" + url);
			AppUtils.log(AppUtils.LogLevel.DEBUG, "mLoadUrl :" + load_url);
			AppUtils.log(AppUtils.LogLevel.DEBUG, "mMessage :" + message);
			AppUtils.log(AppUtils.LogLevel.DEBUG, "mTitle :" + title);
			AppUtils.log(AppUtils.LogLevel.DEBUG, "mCTP :" + campaign);
			AppUtils.log(AppUtils.LogLevel.DEBUG, "mRetry :" + dupli);

			try {
				// A missing message or title makes decode throw NullPointerException, which is
				// caught; if message decodes but title is null, title stays null and the code
				// continues.
				message = URLDecoder.decode(message, "EUC-KR");
				title = URLDecoder.decode(title, "EUC-KR");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}

			PrefStore pref = new PrefStore(this);
			// Unset alert setting means alerts are on.
			String alim_value = pref.getString("PREF_ALIM_VALUE", "Y");

			PrefStore prefKeyword = new PrefStore(context);
			String keywordToggle = prefKeyword.getString("PREF_ALIM_KEYWORD_TOGGLE", null);

			// All four notification effects default to on when the user never changed them.
			NotificationOptions options = new NotificationOptions();
			options.ledEnabled = pref.getBoolean("PREF_LED_VALUE", true);
			options.vibrateEnabled = pref.getBoolean("PREF_VIBRATION_VALUE", true);
			options.soundEnabled = pref.getBoolean("PREF_SOUND_VALUE", true);
			options.screenEnabled = pref.getBoolean("PREF_SCREEN_VALUE", true);

			String save_alim_keyword = prefKeyword.getString("PREF_ALIM_KEYWORD", null);
			int alimKeywordCount = 0;

			boolean keywordResult = false;

			if (save_alim_keyword != null) {
				// Keywords are stored comma-separated; "a,,b" yields an empty entry that the
				// length check below skips.
				String Keyword[] = save_alim_keyword.split(",");

				if (Keyword != null) {
					try {
						alimKeywordCount = Keyword.length;

						if (alimKeywordCount > 0) {
							// A null key throws here and is caught, leaving keywordResult false
							// while alimKeywordCount is already set, so the keyword branch still
							// handles the message as a non-match.
							String push_key = key.replace("|makepowerapp", "");
							outerloop:
							if (!(push_key != null && push_key.equals("00") && campaign != null && campaign.equals("Y"))) {
								for (int i = 0; i < alimKeywordCount; i++) {
									if (Keyword[i] != null && Keyword[i].length() != 0) {
										if (title != null && message != null) {
											if (title.contains(Keyword[i])
													|| message.contains(Keyword[i])) {
												keywordResult = true;
												break outerloop;
											}
										}
									}
								}
							}
						}
					} catch (NullPointerException e) {
						e.printStackTrace();
					}
				}
			}

			// Once any keyword is saved, the keyword branch handles every message but a control
			// message (retry) and returns here, so the sender/type check and the manager-window
			// logic below never run for it.
			if (alimKeywordCount > 0 && dupli == null) {
				// Matched with alerts on shows and badges; matched with alerts off but the keyword
				// toggle "on" only badges; no match also only badges.
				if (keywordResult) {
					if (alim_value.equals("Y")) {
						showNotification(context, message, url, title, key, options);
						updateBadge(context);
					} else if (keywordToggle != null
							&& keywordToggle.equals("on")) {
						updateBadge(context);
					}
				} else {
					updateBadge(context);
				}

				// 히스토리 저장
				AppUtils.incrementBadgeCount(context);
				// The history row uses the date-only format and "Y"/"Y" flags, whether or not a
				// notification was shown.
				storeDailyMessage(context,
						message, url, title, key, load_url,
						campaign, "Y", "Y");
				return;
			}

			// A normal push needs both extras; if both are present but do not match the sender id
			// and "powerapp", the message is silently ignored.
			if (reason != null && deviceid != null) {
				if (reason.equals(AppConfig.SENDER_ID)
						&& deviceid.equals("powerapp")) {

					if (title == null || title.isEmpty()) {
						title = context.getString(R.string.app_name);
					}

					// 히스토리 저장
					AppUtils.incrementBadgeCount(context);
					// Saved with a full timestamp and send flag "N", before any display decision,
					// so history is kept even when the notification is suppressed.
					storeMessageWithTime(context,
							message, url, title, key, load_url,
							campaign, "Y", "N");

					String push_key = key.replace("|makepowerapp", "");

					// Example: "12|makepowerapp" with no ctp stores "12" as the badge log key;
					// "00" and "location" are skipped, and a key of "-2" fails the > -2 test while
					// "-1" passes.
					if (!(push_key.equals("00") || push_key.equals("location")) &&
							(campaign == null || campaign.isEmpty()) && Integer.parseInt(push_key) > -2) {
						pref.setString("PREF_BADGE_PUSH_LOG", push_key);
					}

                    // Manager mode counts as on when never set.
                    String isManagerMode = pref.getString("PREF_MANAGER_VALUE", "Y");

                    String sTimeStart = pref
                            .getString("PREF_MANAGER_START_VALUE", "");
                    String sTimeEnd = pref
                            .getString("PREF_MANAGER_END_VALUE", "");
                    // Both bounds must be present; with either missing the window is ignored and
                    // notifying is allowed.
                    if (!sTimeStart.isEmpty() && !sTimeEnd.isEmpty()) {
                        notifyAllowed = isOutsideManagerWindow(sTimeStart, sTimeEnd);
                    } else {
                        notifyAllowed = true;
                    }
					options.ledEnabled = pref.getBoolean("PREF_LED_VALUE", true);
					options.vibrateEnabled = pref.getBoolean("PREF_VIBRATION_VALUE", true);
					options.soundEnabled = pref.getBoolean("PREF_SOUND_VALUE", true);
					options.screenEnabled = pref.getBoolean("PREF_SCREEN_VALUE", true);
					AppUtils.log(AppUtils.LogLevel.DEBUG, "mAlimValue : "
							+ alim_value + ", mManagerValue : " + isManagerMode);
					if (alim_value.equals("Y")) {
						// Example: manager mode "Y" with a 22:00–07:00 window at 23:00 gives
						// notifyAllowed false, so nothing is shown though history was stored and
						// the badge still refreshes.
						if (!isManagerMode.equals("Y") || notifyAllowed) {
							showNotification(context,
									message, url, title, key, options);
							notifyAllowed = true;
						}
					}

					updateBadge(context);
				}
			} else {

				if (dupli != null) {
					// Control actions apply only when the type extra is absent: "re" rewrites an
					// entry, "ins" inserts a date-only history row, "del_y" and "del_n" set the
					// use flag, and any other value returns without effect.
					if (deviceid == null && dupli.equals("re")) {
						this.storeMessage(this, message, title,
								key, url, load_url);
						return;
					}
					if (deviceid == null && dupli.equals("ins")) {
						String push_key = key.replace("|makepowerapp", "");
						// Same badge-log rule as for normal pushes: numeric keys above -2,
						// excluding "00", "location" and campaign pushes.
						if (!(push_key.equals("00") || push_key.equals("location")) &&
								(campaign == null || campaign.isEmpty()) && Integer.parseInt(push_key) > -2) {
							pref.setString("PREF_BADGE_PUSH_LOG", push_key);
						}

						// 히스토리 저장
						AppUtils.incrementBadgeCount(context);
						storeDailyMessage(context,
								message, url, title, key, load_url,
								campaign, "Y", "Y");

						updateBadge(context);
						return;
					}

					String use_yn;

					if (deviceid == null && dupli.equals("del_y"))
						use_yn = "Y";
					else if (deviceid == null && dupli.equals("del_n"))
						use_yn = "N";
					else
						return;
					storeEntry(this, key, use_yn);
				} else {
					// With neither a retry value nor both sender and type, the only effect is a
					// badge refresh, and only when this fixed system package is installed.
					boolean isExistApp = false;
					PackageInfo pi = null;

					try {
						pi = context.getPackageManager().getPackageInfo(
								"com.samsung.android.sm", PackageManager.GET_META_DATA);
						isExistApp = true;
					} catch (PackageManager.NameNotFoundException e) {
						isExistApp = false;
					}

					if (isExistApp) {
						BadgeHelper.update(this);
					}
				}
			}
		}
	}

	@Override
	protected String[] getSenderIds(Context context) {
		return new String[] { AppConfig.SENDER_ID };
	}

	/**
	 * Builds today's calendars at the start and end bounds and tests strictly between them: 08:00
	 * gives false, 12:00 true, 21:30 false.
	 */
	public static boolean isDaytime() {

		Calendar now = Calendar.getInstance();
		Calendar cStartDate = Calendar.getInstance();
		Calendar cEndDate = Calendar.getInstance();

		cStartDate.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH),
				now.get(Calendar.DAY_OF_MONTH), quietStartTime[0],
				quietStartTime[1], quietStartTime[2]);
		cEndDate.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH),
				now.get(Calendar.DAY_OF_MONTH), quietEndTime[0],
				quietEndTime[1], quietEndTime[2]);

		if (now.after(cStartDate) && now.before(cEndDate)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Parses "HH:mm" bounds into seconds since midnight and asks AppUtils whether the current
	 * minute falls outside that window.
	 */
	private boolean isOutsideManagerWindow(String sTimeStart, String sTimeEnd) {
		Calendar now = Calendar.getInstance();

		String[] splitTimeStart = sTimeStart.split(":");
		String[] splitTimeEnd = sTimeEnd.split(":");

		String temp1 = null, temp2 = null, temp3 = null, temp4 = null;

		for (int i = 0; i < splitTimeStart.length; i++) {
			if (i == 0) {
				temp1 = splitTimeStart[0];
				// A leading zero is dropped by keeping the second character: "07" becomes "7",
				// "00" becomes "0".
				if (temp1.startsWith("0"))
					temp1 = temp1.substring(1, 2);
			} else {
				temp2 = splitTimeStart[1];
				if (temp2.startsWith("0"))
					temp2 = temp2.substring(1, 2);
			}
		}

		for (int i = 0; i < splitTimeEnd.length; i++) {
			if (i == 0) {
				temp3 = splitTimeEnd[0];
				if (temp3.startsWith("0"))
					temp3 = temp3.substring(1, 2);
			} else {
				temp4 = splitTimeEnd[1];
				if (temp4.startsWith("0"))
					temp4 = temp4.substring(1, 2);
			}
		}

		long nowTime = toSeconds(now.get(Calendar.HOUR_OF_DAY),
				now.get(Calendar.MINUTE));
		// A bound without a colon leaves its minute part null, and Integer.parseInt then throws
		// NumberFormatException.
		long startTime = toSeconds(Integer.parseInt(temp1),
				Integer.parseInt(temp2));
		long endTime = toSeconds(Integer.parseInt(temp3),
				Integer.parseInt(temp4));

		// Returns true when the current minute lies outside the window.
		if (AppUtils.isOutsideTimeWindow(startTime, endTime, nowTime)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Example: 7 hours 5 minutes gives 25200 + 300 = 25500; seconds are never counted, so
	 * comparisons are at minute precision.
	 */
	public int toSeconds(int hours, int min) {
		return (hours * 60 * 60) + (min * 60);
	}

	/**
	 * Sends the in-app badge broadcast only while the app is in the foreground, so a running
	 * screen can refresh its count.
	 */
	private void updateBadge(final Context context) {
		if (getApplication() != null) {
			ActivityManager activityManager = (ActivityManager) context
					.getSystemService(ACTIVITY_SERVICE);
			String runningActivity = "";
			boolean topAppCheck = false;

			// Before Lollipop the foreground process name is read, from Lollipop the top package
			// name; either is compared with this app's package.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				runningActivity = AppUtils.getForegroundProcessName(activityManager);
			} else {
				runningActivity = AppUtils.getTopPackageName(activityManager);
			}
			topAppCheck = AppUtils.isAppInForeground(context);

			// && binds tighter than ||, so the package match and the isAppInForeground result are
			// alternatives: either one sends the broadcast.
			if (runningActivity != null && runningActivity.equals(context.getPackageName()) || topAppCheck) {
				Intent badgeIntent = new Intent("com.quavalio.powerapp.dnddl214.pushbadge");
				sendBroadcast(badgeIntent);
			}
		}
	}

	/**
	 * Holds the user's four notification choices; onMessage fills the flags, and applyOptions
	 * writes them onto a builder and returns the same builder.
	 */
	public static class NotificationOptions{

		public boolean ledEnabled;
		public boolean vibrateEnabled;
		public boolean soundEnabled;
		public boolean screenEnabled;
		private PowerManager.WakeLock wakeLock;

		public NotificationCompat.Builder applyOptions(Context context, NotificationCompat.Builder builder){
			if (ledEnabled) {
				// Orange-red light, 2000 ms on and 5000 ms off.
				builder.setLights(0xFFFF4500, 2000, 5000);
			}
			if (vibrateEnabled) {
				// setDefaults replaces the default flags, so only default vibration is requested.
				builder.setDefaults(Notification.DEFAULT_VIBRATE);
			}
			if(soundEnabled){
				builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
			}
			if(screenEnabled){
				PowerManager pm = (PowerManager) context.getSystemService(POWER_SERVICE);
				// The wake lock turns the screen on and, with the 500 ms timeout, releases itself;
				// ON_AFTER_RELEASE keeps the screen lit briefly afterwards.
				wakeLock = pm.newWakeLock(
						PowerManager.SCREEN_BRIGHT_WAKE_LOCK
								| PowerManager.ACQUIRE_CAUSES_WAKEUP
								| PowerManager.ON_AFTER_RELEASE,
						"myapp:mywakelocktag" );
				wakeLock.acquire( 500 );
			}
			return builder;
		}
	}

	/**
	 * DB에 저장
	 * 
	 * @param context
	 * @param message
	 * @param url
	 */
	private static void storeDailyMessage(Context context, String message,
			String url, String title, String key, String loadurl,
			String campaign, String dupli, String send) {
		// Keeps only the day, unlike the second-precision timestamp of storeMessageWithTime; the
		// keyword and "ins" paths use this format.
		SimpleDateFormat sdf = new SimpleDateFormat("yyy/MM/dd");
		String date = sdf.format(new Date(System.currentTimeMillis()));

		dbHelper = new PushDatabase(context);
		dbHelper.open();
		dbHelper.insertPushHistory(message, title, url, date, key, loadurl,
				campaign, dupli, send);
		dbHelper.close();
	}

	/**
     * 서버에 푸쉬 토큰 전송
     */
    private class PostTokenThread extends Thread {
        /**
         * Target address and form fields built by registerDevice; the list is only read once the
         * thread runs.
         */
        private String url;
        private List<NameValuePair> list;
        public PostTokenThread(String url, List<NameValuePair> list) {
            this.url = url;
            this.list = list;
        }

        public void run() {
            HttpRequester hr = new HttpRequester();

            String result = null;
            try {
            	// Any exception from the request is swallowed, leaving result null, which the
            	// check below treats as failure.
            	result = hr.request(url, 2, list);
            	AppUtils.log(AppUtils.LogLevel.ERROR, "response : " + result);
            } catch(Exception e) {
            }
            if (result == null) {
                // 보내지 못한 토큰은 지워 두어, 다음 등록 때 다시 보낸다
                new PrefStore(GCMIntentService.this).setString("PREF_TOKEN_VALUE", "");
            }
            AppUtils.log(AppUtils.LogLevel.WARN, (result == null ? "Failed :" : "Success :") + result);
            
        }
    }
}
