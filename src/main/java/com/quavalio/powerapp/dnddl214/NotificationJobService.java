/*
 * Turns an incoming cloud push message into a stored history row, a badge update and, when the
 * user's settings allow, a system notification, or applies a control command to rows already
 * stored. onHandleWork reads the intent extras, URL-decodes title and message, and picks a keyword
 * path when saved keywords exist, a general path for the configured sender with type "powerapp",
 * or a control path driven by the "retry" extra. The four database helpers each open their own
 * PushDatabase, write one change and close it, sharing only the static handle field.
 * NotificationOptions carries the user's LED, vibration, sound and screen choices into the
 * notification builder.
 */
package com.quavalio.powerapp.dnddl214;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.media.RingtoneManager;
import android.os.PowerManager;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.quavalio.powerapp.database.PushDatabase;
import com.quavalio.powerapp.dnddl214.receiver.NotificationReceiver;
import com.quavalio.powerapp.http.util.AppConfig;
import com.quavalio.powerapp.http.util.AppUtils;
import com.quavalio.powerapp.http.util.BadgeHelper;
import com.quavalio.powerapp.http.util.PrefStore;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Notification - start
 */
public class NotificationJobService extends JobIntentService {
	private static PushDatabase pushHistoryDatabase;
	/**
	 * Stored as {hour, minute, second} and passed to Calendar.set by isDaytime; a message whose
	 * key is not "00" is not shown outside this window.
	 */
	private static final int[] dayStartTime = {8, 1, 0};
	private static final int[] dayEndTime = {21, 0, 0};
	/**
	 * Instance field set for each message: checkManagerOnOff()'s answer, or true when no quiet
	 * hours are saved.
	 */
	private boolean managerOnOff = true;

	/**
	 * 앱이 화면에 떠 있으면 배지 갱신 broadcast를 보낸다.
	 */
	private void showBadge(Context _context) {
		if (getApplication() == null) {
			return;
		}
		ActivityManager am = (ActivityManager) _context.getSystemService(ACTIVITY_SERVICE);

		String currentProcName = "";
		// Android Q and later compare the top package name, earlier versions the foreground
		// process name, against this app's package name.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			currentProcName = AppUtils.getTopPackageName(am);
		} else {
			currentProcName = AppUtils.getForegroundProcessName(am);
		}

		boolean isAppProcess = AppUtils.isAppInForeground(_context);

		// Either the name match or AppUtils.isAppInForeground is enough to send the broadcast; a
		// null name leaves only the second test.
		if ((currentProcName != null && currentProcName.equals(_context.getPackageName())) || isAppProcess) {
			Intent broadcastIntent = new Intent("com.quavalio.powerapp.dnddl214.pushbadge");
			sendBroadcast(broadcastIntent);
		}

	}

	/**
	 * 사용여부를 DB에 update한다.
	 */
	private static void storeEntry(Context _context, String _key, String _use_yn) {
		// A new handle is opened for every call and closed after the single update, so the static
		// field just keeps the latest one.
		pushHistoryDatabase = new PushDatabase(_context);
		pushHistoryDatabase.open();
		pushHistoryDatabase.updateUseYn(_key, _use_yn);
		pushHistoryDatabase.close();

	}

	/**
	 * Both branches post with the fixed id 100, so a new push replaces the notification already
	 * shown; the O and later branch reads only the LED and vibration options, while the older
	 * branch runs the builder through applyOptions.
	 */
	private void showNotification(Context _context, String _msg, String _url, String _title, String _key, NotificationOptions notificationOptions) {
		String mTitle = _title;
		String mMsg = _msg;


		// The suffix is stripped first, so "00" and "00|makepowerapp" both skip the daytime check;
		// a key "15" arriving at 22:10 shows nothing.
		if (!_key.replace("|makepowerapp", "").equals("00") && !isDaytime()) {
			return;
		}

		long when = System.currentTimeMillis();

		// If the title holds [NAME] or the message holds any of the five placeholders, [NAME] in
		// the title becomes the saved user name, or "고객" when none is saved, and the whole message
		// is swapped for fixed text so the placeholders are not shown.
		if (_title == null || _title.isEmpty()) {
			mTitle = _context.getString(R.string.app_name);
		} else if (_title.indexOf("[NAME]") != -1 || _msg.indexOf("[NAME]") != -1 || _msg.indexOf("[COUPON]") != -1
			|| _msg.indexOf("[RESERVE]") != -1 || _msg.indexOf("[POINT]") != -1 || _msg.indexOf("[EMONEY]") != -1) {

			PrefStore prefStore = new PrefStore(_context);
			String personalName = prefStore.getString("PREF_USER_NAME", "");

			if (personalName != null && !personalName.isEmpty()) {
				mTitle = _title.replace("[NAME]", personalName);
			} else {
				mTitle = _title.replace("[NAME]", "고객");
			}
			mMsg = "알림내용보기에서 내용을 확인하세요!";
		}

		Intent cancelIntent = new Intent(_context, NotificationReceiver.class);
		cancelIntent.setAction(AppConfig.ACTION_NOTIFICATION_CLICK);
		cancelIntent.putExtra("push_key", _key);

		// Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for this
		// receiver action, so a tap delivers the push_key of the latest notification.
		PendingIntent pendingCancelIntent = PendingIntent.getBroadcast(_context, 0, cancelIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		// The picture is fetched on the job's worker thread; a null result just leaves out the
		// big-picture style.
		Bitmap bitmapImage = AppUtils.downloadBitmap(_url);
		Bitmap iconImage = BitmapFactory.decodeResource(_context.getResources(), R.drawable.ic_launcher);

		// 카테고리 설정 부분
		CharSequence name = getString(R.string.app_name);// 카테고리 이름
		CharSequence channel_id = getString(R.string.app_name) + "_" + "1";// 카테고리 아이디
		CharSequence channel_description = getString(R.string.app_name);// 카테고리 설명

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationChannel mNotificationChannel = mNotificationManager.getNotificationChannel(channel_id.toString());
			// A channel's vibration settings are fixed once it is created, so a later change of
			// the vibration preference does not reach an existing channel.
			if (mNotificationChannel == null) {
				mNotificationChannel = new NotificationChannel(channel_id.toString(), name, NotificationManager.IMPORTANCE_HIGH);
				if (notificationOptions.vibrationEnabled) {
					mNotificationChannel.enableVibration(true);
					mNotificationChannel.setVibrationPattern(new long[]{100, 1000});
				} else {
					mNotificationChannel.enableVibration(false);
				}
				mNotificationChannel.setDescription(channel_description.toString());
				mNotificationManager.createNotificationChannel(mNotificationChannel);
			}
			NotificationCompat.Builder noId_one = new NotificationCompat.Builder(NotificationJobService.this, channel_id.toString());

			if (notificationOptions.ledEnabled) {
				// Colour first, then 2000 ms on and 5000 ms off.
				noId_one.setLights(0xFFFF4500, 2000, 5000);
			}

			noId_one.setContentTitle((CharSequence) mTitle)
				.setSmallIcon(R.drawable.noti_bell)
				.setContentText((CharSequence) mMsg)
				.setAutoCancel(true)
				.setContentIntent(pendingCancelIntent)
				.setTicker(mMsg)
				.setVibrate(new long[]{100, 1000});


			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				noId_one.setSmallIcon(R.drawable.noti_bell);
				noId_one.setLargeIcon(iconImage);
				noId_one.setColor(Color.parseColor("#7A7A7A"));
			}

			if (bitmapImage != null) {
				NotificationCompat.BigPictureStyle notificationImage = new NotificationCompat.BigPictureStyle();
				notificationImage.setBigContentTitle(mTitle);
				notificationImage.setSummaryText(mMsg);
				notificationImage.bigPicture(bitmapImage);
				noId_one.setStyle(notificationImage);
			}

			mNotificationManager.notify(100, noId_one.build());

		} else {// 오레오 버전이 아닌 과거버전일때의 소스
			NotificationManager mNotificationManager = (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);

			NotificationCompat.Builder noId_one = new NotificationCompat.Builder(_context)
				.setSmallIcon(R.drawable.ic_launcher)
				.setTicker(mMsg)
				.setContentTitle((CharSequence) mTitle)
				.setContentText((CharSequence) mMsg)
				.setAutoCancel(true);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

				// On Lollipop and later the small icon becomes noti_bell, and a large icon and
				// accent colour are added.
				noId_one.setSmallIcon(R.drawable.noti_bell);
				noId_one.setLargeIcon(iconImage);
				noId_one.setColor(Color.parseColor("#7A7A7A"));

			}

			if (bitmapImage != null) {

				NotificationCompat.BigPictureStyle notificationImage = new NotificationCompat.BigPictureStyle();
				notificationImage.setBigContentTitle(mTitle);
				notificationImage.setSummaryText(mMsg);
				notificationImage.bigPicture(bitmapImage);
				noId_one.setStyle(notificationImage);

			}

			// applyOptions adds lights, default vibration, default sound and a short screen wake
			// as chosen; PRIORITY_MAX then sets importance, since these versions have no channels.
			noId_one = notificationOptions.applyOptions(_context, noId_one);
			noId_one.setContentIntent(pendingCancelIntent);
			noId_one.setPriority(NotificationCompat.PRIORITY_MAX);
			mNotificationManager.notify(100, noId_one.build());

		}

	}

	/**
	 * 정보 DB에 update한다.
	 */
	private static void replaceNotification(Context _context, String _msg, String _title, String _key, String _url, String _load) {
		// Used for retry "re": rewrites message, title, url and load url of the row for this key.
		pushHistoryDatabase = new PushDatabase(_context);
		pushHistoryDatabase.open();
		pushHistoryDatabase.updatePushHistoryContent(_msg, _title, _key, _url, _load);
		pushHistoryDatabase.close();

	}

	/**
	 * The date column gets date and time of day; the general path stores use_yn "N" with it.
	 */
	private static void saveNotificationWithTime(Context _context, String _msg, String _url, String _title, String _key, String _load, String _ctp, String _view_yn, String _use_yn) {
		final SimpleDateFormat sdf = new SimpleDateFormat("yyy/MM/dd HH:mm:ss");
		final String date = sdf.format(new Date(System.currentTimeMillis()));

		pushHistoryDatabase = new PushDatabase(_context);
		pushHistoryDatabase.open();
		pushHistoryDatabase.insertPushHistory(_msg, _title, _url, date, _key, _load, _ctp, _view_yn, _use_yn);
		pushHistoryDatabase.close();
	}


	/**
	 * 설정한 방해금지시간 체크
	 */
	private boolean checkManagerOnOff(String managerStartTime, String managerEndTime) {
		// 현재시간 가져오기
		Calendar cal = Calendar.getInstance();
		int min = cal.get(Calendar.MINUTE);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		String nHour = null;
		String nMin = null;
		String nEndHour = null;
		String nEndMin = null;

		// 방해금지 설정 시간 string 값 구분
		String startTime[] = managerStartTime.split(":");
		String endTime[] = managerEndTime.split(":");

		// Index 0 is the hour and index 1 the minute, each losing one leading zero, so "08:05"
		// gives "8" and "5", and "00" gives "0".
		for (int i = 0; i < startTime.length; i++) {
			if (i == 0) {
				nHour = startTime[0];
				if (nHour.startsWith("0")) {
					nHour = nHour.substring(1, 2);
				}
			} else {
				nMin = startTime[1];
				if (nMin.startsWith("0")) {
					nMin = nMin.substring(1, 2);
				}
			}
		}

		for (int i = 0; i < endTime.length; i++) {
			if (i == 0) {
				nEndHour = endTime[0];
				if (nEndHour.startsWith("0")) {
					nEndHour = nEndHour.substring(1, 2);
				}
			} else {
				nEndMin = endTime[1];
				if (nEndMin.startsWith("0")) {
					nEndMin = nEndMin.substring(1, 2);
				}
			}
		}

		// 시간 비교
		int nowTime = toSeconds(hour, min);
		int checkManagerStartTime = 0;
		int checkManagerEndTime = 0;

		// Both bounds become seconds since midnight, e.g. "22:30" gives 81000 and "07:00" gives
		// 25200; the result of isOutsideTimeWindow with nowTime is returned as is, and true lets
		// the notification show.
		checkManagerStartTime = toSeconds(Integer.parseInt(nHour), Integer.parseInt(nMin));
		checkManagerEndTime = toSeconds(Integer.parseInt(nEndHour), Integer.parseInt(nEndMin));

		if (AppUtils.isOutsideTimeWindow(checkManagerStartTime, checkManagerEndTime, nowTime)) {
			return true;
		} else {
			return false;
		}

	}

	private static void saveNotificationWithDate(Context _context, String _msg, String _url, String _title, String _key, String _load, String _ctp, String _view_yn, String _use_yn) {
		// Same insert as saveNotificationWithTime, but the date column holds only the day; the
		// keyword path and retry "ins" use it with use_yn "Y".
		final SimpleDateFormat sdf = new SimpleDateFormat("yyy/MM/dd");
		final String date = sdf.format(new Date(System.currentTimeMillis()));

		pushHistoryDatabase = new PushDatabase(_context);
		pushHistoryDatabase.open();
		pushHistoryDatabase.insertPushHistory(_msg, _title, _url, date, _key, _load, _ctp, _view_yn, _use_yn);
		pushHistoryDatabase.close();

	}


	/**
	 * 낮 시간대(08:01~21:00)
	 */
	private static boolean isDaytime() {
		Calendar curCal = Calendar.getInstance();
		Calendar fromCalendar = Calendar.getInstance();
		// Both bounds take today's date from curCal and the times from the two arrays; after and
		// before are strict, so the window is open at both ends.
		fromCalendar.set(curCal.get(Calendar.YEAR), curCal.get(Calendar.MONTH), curCal.get(Calendar.DAY_OF_MONTH), dayStartTime[0], dayStartTime[1], dayStartTime[2]);
		Calendar toCalendar = Calendar.getInstance();
		toCalendar.set(curCal.get(Calendar.YEAR), curCal.get(Calendar.MONTH), curCal.get(Calendar.DAY_OF_MONTH), dayEndTime[0], dayEndTime[1], dayEndTime[2]);
		return curCal.after(fromCalendar) && curCal.before(toCalendar);
	}

	/**
	 * Minutes and hours only, e.g. (21, 0) gives 75600.
	 */
	public int toSeconds(final int hourOfDay, final int minOfDay) {
		return (hourOfDay * 3600) + (minOfDay * 60);
	}

	@Override
	protected void onHandleWork(Intent intent) {
		Context context = getBaseContext();
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);

		AppUtils.log(AppUtils.LogLevel.ERROR, "GCMIntentService received message type : " + messageType);

		/*
		 * Only regular GCM messages are handled; any other message type
		 * is ignored.
		 */
		if (!extras.isEmpty() && GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {

			String from = intent.getStringExtra("from");
			String dataType = intent.getStringExtra("type");

			String mMessage = intent.getStringExtra("message");
			String mTitle = intent.getStringExtra("title");
			String mUrl = intent.getStringExtra("url");
			String mKey = intent.getStringExtra("key");

			//상점 스킨정보 및 팝업정보 확인 추가
			String mLoadUrl = intent.getStringExtra("load_url");
			String mCTPValue = intent.getStringExtra("ctp");
			String mRetryValue = intent.getStringExtra("retry");


			AppUtils.log(AppUtils.LogLevel.DEBUG, "==>mKey :" + mKey);
			AppUtils.log(AppUtils.LogLevel.DEBUG, "==>mUrl :" + mUrl);
			AppUtils.log(AppUtils.LogLevel.DEBUG, "==>mLoadUrl :" + mLoadUrl);
			AppUtils.log(AppUtils.LogLevel.DEBUG, "==>mMessage :" + mMessage);
			AppUtils.log(AppUtils.LogLevel.DEBUG, "==>mTitle :" + mTitle);
			AppUtils.log(AppUtils.LogLevel.DEBUG, "==>mCTP :" + mCTPValue);
			AppUtils.log(AppUtils.LogLevel.DEBUG, "==>mRetry :" + mRetryValue);


			// A null field throws NullPointerException, which is caught, so a null message also
			// leaves the title undecoded.
			try {
				mMessage = URLDecoder.decode(mMessage, "EUC-KR");
				mTitle = URLDecoder.decode(mTitle, "EUC-KR");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}

			PrefStore appPrefs = new PrefStore(NotificationJobService.this);
			String mAlimValue = appPrefs.getString("PREF_ALIM_VALUE", "Y"); 			// 푸시알림 'Y/N'
			PrefStore contextPrefs = new PrefStore(context);
			String mAlimKeywordToggle = contextPrefs.getString("PREF_ALIM_KEYWORD_TOGGLE", null);

			// Every option defaults to true, so a user who never changed settings gets LED,
			// vibration, sound and screen wake.
			NotificationOptions notificationOptions = new NotificationOptions();
			notificationOptions.ledEnabled = appPrefs.getBoolean("PREF_LED_VALUE", true); 		  // 알림 위한 LED 'Y/N'
			notificationOptions.vibrationEnabled = appPrefs.getBoolean("PREF_VIBRATION_VALUE", true);// 알림 위한 진동 'Y/N'
			notificationOptions.soundEnabled = appPrefs.getBoolean("PREF_SOUND_VALUE", true); 			// 알림 위한 사운드 'Y/N'
			notificationOptions.screenEnabled = appPrefs.getBoolean("PREF_SCREEN_VALUE", true); 		// 알림 위한 어둡게되는 화면 'Y/N'

			String mKeyWords = null;
			String[] arrKeyword = null;
			boolean isValid = false;
			int keyLength = 0;
			mKeyWords = contextPrefs.getString("PREF_ALIM_KEYWORD", null);

			if (mKeyWords != null) {
				arrKeyword = mKeyWords.split(",");
				if (arrKeyword != null) {
					try {
						keyLength = arrKeyword.length;
						if (keyLength > 0) {
							String appKey = mKey.replace("|makepowerapp", "");
							// Matching is skipped only when the stripped key is "00" and ctp is
							// "Y"; otherwise the first non-empty keyword in title or message sets
							// isValid, e.g. keywords "sale,coupon" and title "Big sale" match on
							// "sale".
							if (appKey == null || !appKey.equals("00") || mCTPValue == null || !mCTPValue.equals("Y"))
								for (int i = 0; i < keyLength; i++) {
									String myKeyword = arrKeyword[i];

									if (myKeyword != null && myKeyword.length() != 0) {
										if (mTitle != null && mMessage != null) {
											if (mTitle.contains(myKeyword) || mMessage.contains(myKeyword)) {
												isValid = true;
												break;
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

			// With keywords set the push is always counted and stored with use_yn "Y", shown or
			// not; the general path below stores "N". Control messages (retry) go there too.
			if (keyLength > 0 && mRetryValue == null) {
				// A match is shown, with a badge broadcast, only when alerts are "Y"; with alerts
				// off a match gets the broadcast only if the keyword toggle is "on", and a
				// non-match always gets it.
				if (isValid) {
					if (mAlimValue.equals("Y")) {
						showNotification(context, mMessage, mUrl, mTitle, mKey, notificationOptions);
						showBadge(context);
					} else {
						if (mAlimKeywordToggle != null && mAlimKeywordToggle.equals("on")) {
							showBadge(context);
						}
					}
				} else {
					showBadge(context);
				}

				AppUtils.incrementBadgeCount(context);
				saveNotificationWithDate(context, mMessage, mUrl, mTitle, mKey, mLoadUrl, mCTPValue, "Y", "Y");
			} else {

				// A message with both extras but another sender or type is dropped with nothing
				// stored.
				if (from != null && dataType != null) {
					if (from.equals(AppConfig.SENDER_ID) && dataType.equals("powerapp")) {

						if (mTitle == null || mTitle.isEmpty()) {
							mTitle = context.getString(R.string.app_name);
						}

						//푸시받을 때마다 인덱스 증가
						AppUtils.incrementBadgeCount(context);

						// The row is saved before the quiet-hours and alert checks, so it is kept
						// even when nothing is shown.
						saveNotificationWithTime(context, mMessage, mUrl, mTitle, mKey, mLoadUrl, mCTPValue, "Y", "N");

						//푸시리스트 갯수갱신 위한 PUSH LOG 추가
						String pushLogKey = mKey.replace("|makepowerapp", "");
						// "00", "location" and messages with a ctp value are not logged;
						// "123|makepowerapp" stores "123", and only numbers above -2 are kept, so
						// "-1" is stored and "-5" is not.
						if (!pushLogKey.equals("00") && !pushLogKey.equals("location")) {
							if (mCTPValue == null || mCTPValue.isEmpty()) {
								if (Integer.parseInt(pushLogKey) > -2) {
									appPrefs.setString("PREF_BADGE_PUSH_LOG", pushLogKey);
								}
							}
						}

						//푸시 방해금지 대기 값 셋업
						String pushManagerValue = appPrefs.getString("PREF_MANAGER_VALUE", "Y");        //푸시 방해금지 'Y/N'
						String pushManagerStartTime = appPrefs.getString("PREF_MANAGER_START_VALUE", ""); //푸시 대기 시작 시간
						String pushManagerEndTime = appPrefs.getString("PREF_MANAGER_END_VALUE", "");     //푸시 대기 종료 시간

						// Quiet hours count only when both start and end are saved.
						if (!pushManagerStartTime.isEmpty() && !pushManagerEndTime.isEmpty()) {
							managerOnOff = checkManagerOnOff(pushManagerStartTime, pushManagerEndTime);
						} else {
							managerOnOff = true;
						}

						//푸시 알림 설정 상태에 따른 notification 설정 변경
						notificationOptions.ledEnabled = appPrefs.getBoolean("PREF_LED_VALUE", true);
						notificationOptions.vibrationEnabled = appPrefs.getBoolean("PREF_VIBRATION_VALUE", true);
						notificationOptions.soundEnabled = appPrefs.getBoolean("PREF_SOUND_VALUE", true);
						notificationOptions.screenEnabled = appPrefs.getBoolean("PREF_SCREEN_VALUE", true);

						AppUtils.log(AppUtils.LogLevel.DEBUG, "mAlimValue : " + mAlimValue + ", mManagerValue : " + pushManagerValue);
						// Shown when alerts are "Y" and either quiet hours are not "Y" or
						// managerOnOff is true; with quiet hours "Y" and isOutsideTimeWindow false
						// the row is stored and badged but not shown.
						if (mAlimValue.equals("Y")) { // 수신동의 상태
							if (pushManagerValue.equals("Y")) {//푸시 방해금지 사용상태
								if (managerOnOff) {//방해금지 시간 아님
									showNotification(context, mMessage, mUrl, mTitle, mKey, notificationOptions);
									managerOnOff = true;
								}
							} else {//방해금지 기능 미사용
								showNotification(context, mMessage, mUrl, mTitle, mKey, notificationOptions);
								managerOnOff = true;
							}
						}
						showBadge(context);
					}
				} else {
					// Only messages without a type reach these cases; "ins" stores, logs and
					// raises the badge like the keyword path, and an unknown retry value does
					// nothing.
					if (mRetryValue != null) {
						if (dataType == null && mRetryValue.equals("re")) {
							replaceNotification(NotificationJobService.this, mMessage, mTitle, mKey, mUrl, mLoadUrl);
						} else if (dataType == null && mRetryValue.equals("del_n")) {
							storeEntry(NotificationJobService.this, mKey, "N");

						} else if (dataType == null && mRetryValue.equals("del_y")) {
							storeEntry(NotificationJobService.this, mKey, "Y");

						} else if (dataType == null && mRetryValue.equals("ins")) {

							//푸시리스트 갯수갱신 위한 PUSH LOG 추가
							String pushLogKey = mKey.replace("|makepowerapp", "");
							if (!pushLogKey.equals("00") && !pushLogKey.equals("location")) {
								if (mCTPValue == null || mCTPValue.isEmpty()) {
									if (Integer.parseInt(pushLogKey) > -2) {
										appPrefs.setString("PREF_BADGE_PUSH_LOG", pushLogKey);
									}
								}
							}

							AppUtils.incrementBadgeCount(context);
							saveNotificationWithDate(context, mMessage, mUrl, mTitle, mKey, mLoadUrl, mCTPValue, "Y", "Y");
							showBadge(context);
						}

					} else {
						// getPackageInfo throws NameNotFoundException when the named package is
						// missing, which sets packageExist to 0 and skips BadgeHelper.update.
						int packageExist = 1;
						try {
							context.getPackageManager().getPackageInfo("com.samsung.android.sm", PackageManager.GET_META_DATA);
						} catch (PackageManager.NameNotFoundException e) {
							packageExist = 0;
						}

						if (packageExist != 0) {
							BadgeHelper.update(this);
						}
					}
				}
			}
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Holds one message's four choices; applyOptions, called only from the pre-O branch, sets them
	 * on the given builder and returns that builder.
	 */
	private class NotificationOptions {
		public boolean ledEnabled;
		public boolean vibrationEnabled;
		public boolean soundEnabled;
		public boolean screenEnabled;
		private PowerManager.WakeLock wl;

		public NotificationCompat.Builder applyOptions(Context context, NotificationCompat.Builder mBuilder) {

			if (ledEnabled) {
				mBuilder.setLights(0xFFFF4500, 2000, 5000);
			}
			if (vibrationEnabled) {
				mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
			}
			if (soundEnabled) {
				mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
			}
			if (screenEnabled) {
				PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				// ACQUIRE_CAUSES_WAKEUP turns the screen on, and acquire(500) lets the system
				// release the lock after 500 ms, so no release call is needed.
				wl = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "myapp:mywakelocktag");
				wl.acquire(500);

			}

			return mBuilder;
		}
	}
}
/**
 * Notification - end
 */
