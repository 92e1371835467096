/*
 * Static Android helpers for device identity, push-token upload, date and time-window checks, QR
 * and bitmap building, image-loader setup, launcher badge broadcasts, localized strings and three
 * reusable custom dialogs. sendPushToken gathers preference values, an encrypted device id and the
 * ad device id, then hands them to PushTokenTask, which posts them on its own thread. The three
 * dialogs and four language-check TextViews live in static fields, so showLanguageDialog must run
 * before updateLanguageChecks, and each dismiss method clears its field so the next show builds a
 * fresh Dialog. getLocalizedString supplies the dialogs' fixed labels from the saved language and
 * AppConfig flags, and referrer expiry relies on isWithinWeek, which compares against getKstDate.
 */
package com.quavalio.powerapp.http.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.quavalio.powerapp.dnddl214.R;
import com.quavalio.powerapp.dnddl214.database.NotificationInfo;
import com.quavalio.powerapp.database.PushDatabase;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Every member is static; the class holds shared state only through the dialog and language-check
 * fields further down.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class AppUtils {

	/**
	 * push 토큰을 서버에전송하는 스레드 
	 */
	public static class PushTokenTask extends Thread {
		/**
		 * Target address, fixed at construction; the thread keeps no other state.
		 */
		private String url;
		/**
		 * Form fields posted as-is; the caller must not change the list after start().
		 */
		private List<NameValuePair> params;

        /**
         * Only stores its arguments; nothing is sent until start() runs run() on the new thread.
         */
        public PushTokenTask(final String url, final List<NameValuePair> params){
			this.url = url;
			this.params = params;
		}

		/**
		 * Runs off the calling thread, so the caller never learns the outcome: any exception is
		 * swallowed, response stays null, and both log calls reach a log method whose body is
		 * empty.
		 */
		@Override
		public void run() {
			HttpRequester httpRequester = new HttpRequester();
			String response = null;
			try {
                response = httpRequester.request(url, 2, params);
				log(LogLevel.ERROR,"response : "+response);

			} catch (Exception e) {}
			log(LogLevel.WARN,"Success :"+response); 
        }
	}
	
	/**
	 *  push 토큰을 서버에전송한다.
	 * 
	 * @param context
	 * @param token
	 * @param isRegistered
	 * @param isUpdate
	 */
	public static void sendPushToken(Context context, String token, boolean isRegistered, boolean isUpdate){
		// When isRegistered is false nothing is read or sent.
		if(isRegistered){
			final String deviceId = AppUtils.getDeviceId(context);
			final String phoneNumber = AppUtils.getPhoneNumber(context);
			if(phoneNumber!=null && !phoneNumber.isEmpty()){
			}

			PrefStore prefStore = new PrefStore(context);
			String ShopId = AppConfig.SHOP_ID; //상점 ID
			// Notification opt-in flag, "N" unless the user has stored another value.
			String AlimSet = prefStore.getString("PREF_ALIM_VALUE", "N"); //for android 알림 설정		
			String userName = prefStore.getString("PREF_USER_NAME", "");

			String sname;
			try {
				// URL-encoding here means the server receives the encoded form of the name; on
				// failure the name is sent as an empty string.
				sname = URLEncoder.encode(userName, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				sname = "";
				e.printStackTrace();
			}

            String userId = prefStore.getString("PREF_USER_ID", "").trim();

            String encryptedDeviceId = "";
            try {
				// If any of the caught exceptions occurs, encryptedDeviceId stays "", and the
				// request is still sent.
				encryptedDeviceId = CryptoUtil.encrypt(deviceId, "YOUR_ENCRYPTION_KEY");
			} catch (InvalidKeyException e) {e.printStackTrace();
			} catch (UnsupportedEncodingException e) {e.printStackTrace();
			} catch (NoSuchAlgorithmException e) {e.printStackTrace();
			} catch (NoSuchPaddingException e) {e.printStackTrace();
			} catch (InvalidAlgorithmParameterException e) {e.printStackTrace();
			} catch (IllegalBlockSizeException e) {e.printStackTrace();
			} catch (BadPaddingException e) {e.printStackTrace();
			}

			List<NameValuePair> nameValues = new ArrayList<NameValuePair>();
			// Line breaks are stripped from the encrypted id so the form value is one line; an
			// empty string passes through unchanged.
			nameValues.add(new BasicNameValuePair("uuid", encryptedDeviceId.replace("\n", "")));
			nameValues.add(new BasicNameValuePair("token", token));
			nameValues.add(new BasicNameValuePair("app_id", "ANDROID"));
			nameValues.add(new BasicNameValuePair("shop_id", ShopId));
			nameValues.add(new BasicNameValuePair("alim_yn", AlimSet));
			nameValues.add(new BasicNameValuePair("user_name", sname));
			// Prefers the id stored under "ad_device_id" in the "com.quavalio.podbbang"
			// preferences, and falls back to the name-based UUID from getDeviceUuid.
			nameValues.add(new BasicNameValuePair("common_uuid", AppUtils.getAdDeviceId(context)));


			//서버에 업데이트
			new PushTokenTask("https://push-server.example/api/insert_token_new.html", nameValues).start();
		}
	}
	
	/**
	 * 태그 없이 로그를 남긴다.
	 *
     * @param logLevel 사용할 로그의 레벨
     * @param message 메세지
	 */
	public static void log(LogLevel logLevel, String message){
		// Passes a null tag to the three-argument overload, which currently ignores all its
		// arguments.
		log(logLevel, null, message);
	}
	
	/**
	 * 로그 출력 진입점. 현재 구현은 아무것도 출력하지 않는다.
	 *
     * @param logLevel 사용할 로그의 레벨
     * @param TAG 로그에 사용할 구분자
     * @param message 메세지
	 */
	public static void log(LogLevel logLevel, String TAG, String message){
	}



	/**
	 * Severity labels accepted by log; since log has an empty body, the level changes nothing at
	 * present.
	 */
	public enum LogLevel {
		ERROR,
		INFO,
		WARN,
		DEBUG
	}


	//kitkat 이상에서는 evaluateJavascript, 그 이하에서는 loadUrl 사용
	@SuppressLint("NewApi")
	public static void evaluateScript(WebView webView, String script, ValueCallback<String> resultCallback) {
		// From KitKat on, the script runs through evaluateJavascript and its result reaches
		// resultCallback; on older versions it goes to loadUrl, so it must be written as a
		// javascript: URL there and resultCallback is never called.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			webView.evaluateJavascript(script, resultCallback);
		} else {
			webView.loadUrl(script);
		}
	}
	/**
	 * 2 날짜 사이의 일차를 구함
	 * 
	 * @param startDate
	 * @param endDate
	 * @return
	 */
	public static long daysBetween(String startDate, String endDate){
        // Both strings must be yyyyMMdd, parsed in the default time zone. The millisecond
        // difference is divided by 86,400,000 and truncated toward zero, so 36 hours apart gives
        // 1, a 23-hour daylight-saving day gives 0, and an end before the start gives a negative
        // count. A parse failure leaves the result 0.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        long diffDays = 0;

        try {
            Date beginDate = format.parse(startDate);
            Date endDat = format.parse(endDate);

            // 시간차이를 시간,분,초를 곱한 값으로 나누면 하루 단위가 나옴
            diffDays = (endDat.getTime() - beginDate.getTime()) / (24 * 60 * 60 * 1000);
        } catch (ParseException e) {
            e.printStackTrace();
        }
		return diffDays;
	}

    /**
     * Returns null for null contents or a format the writer rejects with IllegalArgumentException;
     * WriterException still reaches the caller. The bitmap takes the matrix size the writer
     * returns, which may differ from the requested width and height.
     */
    public static Bitmap createQrBitmap(String contents, BarcodeFormat format, int img_width, int img_height) throws WriterException {

        if (contents == null) {
            return null;
        }

        Map<EncodeHintType, Object> hints = null;
        // Hints are added only when a character above 0xFF is present; otherwise the writer keeps
        // its default character set.
        String encoding = getEncodingFor(contents);
        if (encoding != null) {
            hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
        }

        MultiFormatWriter codeWriter = new MultiFormatWriter();

        BitMatrix bitMatrix;
        try {
            bitMatrix = codeWriter.encode(contents, format, img_width, img_height, hints);
        } catch (IllegalArgumentException iae) {
            // Unsupported format
            return null;
        }

        int width = bitMatrix.getWidth();
        int height = bitMatrix.getHeight();
        // One ARGB int per module, stored row-major, so pixel (x, y) lives at y * width + x.
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                // Set modules become opaque black, unset ones opaque white.
                pixels[offset + x] = bitMatrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }


    /**
     * Opens a blocking HTTP connection on the calling thread, so it must run off the main thread,
     * where Android throws NetworkOnMainThreadException, which this catch does not handle. Returns
     * null on IOException, and also when BitmapFactory cannot decode the body.
     */
    public static Bitmap downloadBitmap(String imageUrl) {
		Bitmap bitmap = null;

		try {
			URL url = new URL(imageUrl);
			HttpURLConnection conn = (HttpURLConnection)url.openConnection();
			conn.setDoInput(true);
			conn.connect();
			InputStream is = conn.getInputStream();
			bitmap = BitmapFactory.decodeStream(is);
		} catch(IOException e){
			e.printStackTrace();
			return null;
		}	
		return bitmap;
	}
    
    /**
     * Charset name passed as the QR CHARACTER_SET hint.
     */
    private static final String UTF8 = "UTF-8";
    /**
     * Returns UTF-8 as soon as one character lies beyond the Latin-1 range, else null; for
     * example, "café" gives null because é is 0xE9.
     */
    private static String getEncodingFor(CharSequence contents) {
        for (int i = 0; i < contents.length(); i++) {
            if (contents.charAt(i) > 0xFF) {
                return UTF8;
            }
        }
        return null;
    }
    
	/**
	 * 디바이스 ID (없으면 ANDROID_ID)
	 * 
	 * @return
	 */
	public static String getDeviceId(Context context){
        // Below Android 10 the telephony device id is tried first, which needs the phone-state
        // permission; from Android 10 on, or when that id is null, ANDROID_ID is used instead.
        String deviceId = null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            final String str = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            if (str != null) {
                deviceId = str;
            }
        }
        if (deviceId == null) {
            deviceId = Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);
        }
		return deviceId;
	}

    /**
     * Reads ad_device_id from a second named preferences file and falls back to getDeviceUuid only
     * when that value is null, not when it is empty.
     */
    public static String getAdDeviceId(Context context){
        String s = SharedPrefReader.getString(context, "com.quavalio.podbbang", "ad_device_id");
        if(s == null){
            s = AppUtils.getDeviceUuid(context);
        }
        return s;
    }


	/**
	 * 디바이스 UUID
	 *
	 * @return
	 */
	public static String getDeviceUuid(Context context){
		// Builds a name-based UUID from the UTF-8 bytes of ANDROID_ID, so the same id always
		// yields the same UUID. For the one fixed id value checked below, it uses the device id
		// instead, and a random UUID only if that is null, which then differs on every call.
		final String androidId = Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);
		UUID deviceUuid;
		try {
			if ("9774d56d682e549c".equals(androidId)) {
				// 고정된 ANDROID_ID 값이면 기기 ID 로 대신한다
				String deviceId = getDeviceId(context);
				deviceUuid = (deviceId == null)
						? UUID.randomUUID()
						: UUID.nameUUIDFromBytes(deviceId.getBytes("utf8"));
			} else {
				deviceUuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
			}
		} catch (UnsupportedEncodingException e) {
            // Wraps the checked encoding exception as unchecked, so callers need no handler.
            throw new RuntimeException(e);
		}
		return deviceUuid.toString();
	}


	
	/**
	 * 앱 버전 이름
	 */
	public static String getAppVersion(Context context){
		// Returns an empty string rather than null if the package lookup fails.
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/**
	 * 디바이스 전화번호를 가져온다
	 * 
	 * @return
	 */
	public static String getPhoneNumber(Context context){
		// A null or empty line number is replaced by the fixed number below. A number starting
		// with +82 loses those three characters and gains a leading 0, so +8210 followed by eight
		// digits becomes 010 followed by the same eight digits.
		TelephonyManager telManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		String telNumber = telManager.getLine1Number();
		String origNumber = telManager.getLine1Number();		
		if (null == telNumber || telNumber.length() == 0) {
			telNumber = "01011111111";
		} else {			
			String base = telNumber.substring(0, 3);
			  if (base.equals("+82"))  {
				   //편의상 국가번호를 빼고 0을 붙인다
				   telNumber = "0" + telNumber.substring(3, origNumber.length());			   
			   }
		}		
		return telNumber;
	}
	
	/**
	 * Returns false at once when the SIM is absent or its state is unknown. Otherwise returns true
	 * only when Build.TAGS is exactly "release-keys" and "userdebug" does not appear in the
	 * fingerprint after its first character.
	 */
	public static boolean isDeviceTrusted(Context mContext) {
	    TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        log(LogLevel.ERROR, "+++++++"+tm.getSimState());
	    if(tm.getSimState() == TelephonyManager.SIM_STATE_ABSENT || tm.getSimState() == TelephonyManager.SIM_STATE_UNKNOWN){

	    	return false;
	   
	    }
	    //루팅 여부 확인
	    String tag = Build.TAGS;
	    String debugCheck = Build.FINGERPRINT;
	    
	    boolean rooting;
	    // indexOf(...) > 0 ignores a match at position 0; any other position, or tags other than
	    // release-keys, gives false.
	    if (!tag.equals("release-keys") || debugCheck.indexOf("userdebug") > 0) {
	    	rooting=false;
	    }else{
	    	rooting=true;	    	
	    }
	    return rooting;
	}

	/**
	 * 텍스트를 공유한다. 
	 * @param context
	 * @param msg
	 * @param textTitle
	 */
	public static void shareText(Context context, String msg, String textTitle)
	{		
	    // Sends plain text through a chooser titled textTitle. No FLAG_ACTIVITY_NEW_TASK is set,
	    // so context should be an Activity.
	    Intent textShareIntent = new Intent();
	    textShareIntent.setAction(Intent.ACTION_SEND);
	    textShareIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    textShareIntent.putExtra(Intent.EXTRA_TEXT, msg );	    
	    textShareIntent.setType("text/plain");
	    textShareIntent.putExtra(Intent.EXTRA_TITLE, context.getResources().getText(R.string.send_to));
	    context.startActivity(Intent.createChooser(textShareIntent, textTitle));  	    
	}

	/**
	 * 앱이 백그라운드에 있으면 true 를 리턴한다
	 * @param context
	 * @return
	 */
	public static boolean isAppInForeground(Context context) {
	    // Returns true when the app is judged to be in the background and false only when it is
	    // found in front. From Android 10, only the single top task's activity package is checked.
	    // Between KitKat (exclusive) and 10, every IMPORTANCE_FOREGROUND process is scanned for
	    // this package. On KitKat and below, no check runs and true is returned.
	    boolean inBackground = true;
	    ActivityManager am = (ActivityManager) context.getSystemService(Activity.ACTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            List<ActivityManager.RunningTaskInfo> runningTaskInfo = am.getRunningTasks(1);

            // Only the first task is checked. With none of the app's tasks open the list is empty,
            // and the app is in the background.
            ComponentName componentInfo = runningTaskInfo.isEmpty() ? null : runningTaskInfo.get(0).topActivity;
            if (componentInfo != null && componentInfo.getPackageName().equals(context.getPackageName())) {
                inBackground = false;
            }
        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
			List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
			for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
				if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
					for (String activeProcess : processInfo.pkgList) {
						if (activeProcess.equals(context.getPackageName())) {
							inBackground = false;
						}
					}
				}
			}
		}

	    return inBackground;
	}
	
	/**
	 * 이미지로더 초기화 하기
	 * @param context
	 */
	public static void initImageLoader(Context context) {
	    // Must run before other ImageLoader calls, such as those in preloadIntroImages. The disk
	    // cache is capped at 50 * 1024 * 1024 = 52,428,800 bytes, files are named by MD5 of the
	    // URL, and LIFO order serves the newest requests first.
	    ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context);
	    config.threadPriority(3);
	    config.denyCacheImageMultipleSizesInMemory();
	    config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
	    config.diskCacheSize(50 * 1024 * 1024);
	    config.tasksProcessingOrder(QueueProcessingType.LIFO);
	    
	    // Initialize ImageLoader with configuration.
	    ImageLoader.getInstance().init(config.build());
	}
	
	/**
	 * 인트로 이미지들의 캐시를 처리한다
	 * @param context
	 */
	public static void preloadIntroImages(Context context) {
		// Reads a JSON array of URLs from preferences and evicts each URL from the memory and disk
		// caches, so the next display fetches it anew. Nothing happens if the preference is
		// missing; on malformed JSON, evictions already done remain.
		String arrayJson = new PrefStore(context).getString("PREF_INTRO_RANDOM_IMGARRAY", null);
		if(arrayJson != null){
			try {
				JSONArray jArray = new JSONArray(arrayJson);
				int count = jArray.length();
				if(count != 0) {
					for (int i = 0; i < count; i++) {
						String imageUrl = jArray.getString(i);
						if (imageUrl != null) {
							MemoryCacheUtils.removeFromCache(imageUrl, ImageLoader.getInstance().getMemoryCache());
							DiskCacheUtils.removeFromCache(imageUrl, ImageLoader.getInstance().getDiskCache());
						}
					}
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
	}
	
	/**
	 * 현재날짜이전의 과거의 날짜를 계산하여 반환한다.
	 */
	public static ArrayList<String> getPastDateParts(int pastMonth){
		// Moves back pastMonth - 1 months, so 1 keeps the current month and 3 goes two months
		// back. Calendar clamps the day, so the 31st moved into a 30-day month becomes the 30th.
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.MONTH,-(pastMonth-1));

		ArrayList<String> parts = new ArrayList<String>();
		parts.add(Integer.toString(cal.get(Calendar.YEAR)));
		// Calendar.MONTH is zero-based, hence the +1; the month is padded to two digits.
		int month = cal.get(Calendar.MONTH) + 1;
		parts.add(month < 10 ? "0"+Integer.toString(month) : Integer.toString(month));
		// Day of month is padded to two digits like the month, giving parts such as ["yyyy", "07",
		// "05"].
		parts.add(cal.get(Calendar.DAY_OF_MONTH) < 10 ? "0"+Integer.toString(cal.get(Calendar.DAY_OF_MONTH)) : Integer.toString(cal.get(Calendar.DAY_OF_MONTH)));
		
		return parts;
	}
	
	/**
	 * Returns a new list of the map's keys, ordered by ascending value, and leaves the map
	 * unchanged. Values must be mutually Comparable and non-null, or the compare call throws. The
	 * sort is stable, so keys with equal values keep their key-set order.
	 */
	@SuppressWarnings({ "rawtypes"})
	public static List sortKeysByValue(final Map map)
	{
	    List keys = new ArrayList();
	    keys.addAll(map.keySet());
	
	    Collections.sort(keys, new Comparator(){
	        public int compare(Object o1, Object o2)
	        {
	            Object v1 = map.get(o1);
	            Object v2 = map.get(o2);
	
	            return ((Comparable) v1).compareTo(v2);
	        }
	    });
	    return keys;
	}	
	
	/**
	 * On newer Android versions getView() can return null for text toasts; the toast is then shown
	 * with default text placement instead of centered.
	 */
	public static void showCenteredToast(Context context, String message){
	    Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
	    View view = toast.getView();
	    TextView v = view == null ? null : (TextView) view.findViewById(android.R.id.message);
	    if( v != null) v.setGravity(Gravity.CENTER);
	    toast.show();
	}
	
	//==============BadgeCount
	public static void updateBadgeCount(Context context, int count){
		// Broadcast that launchers listening for this action use to show a count; the class name
		// extra is null when getLauncherActivityName finds no launcher activity.
		final Intent i = new Intent ("android.intent.action.BADGE_COUNT_UPDATE");

		// Count present in the badge
		i.putExtra ("badge_count", count);

		// Package of the application 
		i.putExtra ("badge_count_package_name", context.getPackageName ());

		// 런처 액티비티의 전체 클래스명
		i.putExtra ("badge_count_class_name", getLauncherActivityName (context));
		context.sendBroadcast (i);
	}
	
	/**
	 * Reads the stored count (0 if none), adds one, saves it, then broadcasts the new value, so
	 * stored and shown counts match after each call.
	 */
	public static void incrementBadgeCount(Context context){
		PrefStore prefStore = new PrefStore(context);
		int badgeCount = prefStore.getInt("PREF_BADGE_COUNT", 0);
		badgeCount++;
		prefStore.setInt("PREF_BADGE_COUNT", badgeCount);
		updateBadgeCount(context, badgeCount);
	}
	 
	/**
	 * Queries every MAIN/LAUNCHER activity on the device and returns the first one whose package
	 * matches this app, compared case-insensitively; null if none matches.
	 */
	public static String getLauncherActivityName(Context context) {
	    final PackageManager pm = context.getPackageManager ();
	    Intent intent = new Intent (Intent.ACTION_MAIN);
	    intent.addCategory (Intent.CATEGORY_LAUNCHER);
	    List<ResolveInfo> resolveInfos = pm.queryIntentActivities (intent, 0);

	    for (ResolveInfo resolveInfo: resolveInfos) {
	        if (resolveInfo.activityInfo.applicationInfo.packageName.equalsIgnoreCase (context.getPackageName ())) {
	            return resolveInfo.activityInfo.name;
	        }
	    }
	    return null;
	}    
	
	/**
	 * 최신 푸시 정보를 리턴한다
	 * @param context
	 * @return 최신 푸시 정보, 없으면 null
	 */
	public static NotificationInfo getLatestNotification(Context context){
		// Opens the push database, reads the first row of history page "0", and closes both cursor
		// and database before returning. Returns null when that page is empty.
		PushDatabase pdb = new PushDatabase(context); 
		NotificationInfo notiInfo = null;
		
		pdb.open();		
		Cursor cursor = pdb.queryPushHistoryPage(String.valueOf(0));
		
		// A new cursor sits before the first row, so this single moveToNext reads row one only.
		if (cursor.moveToNext()) {
			int id = cursor.getInt(cursor.getColumnIndex("_id"));
			String msg = cursor.getString(cursor.getColumnIndex("msg"));
			String title = cursor.getString(cursor.getColumnIndex("title"));
			String imgurl = cursor.getString(cursor.getColumnIndex("imgurl"));
			String regdate = cursor.getString(cursor.getColumnIndex("regdate"));
			String key = cursor.getString(cursor.getColumnIndex("key"));
			String loadurl = cursor.getString(cursor.getColumnIndex("loadurl"));
			String check_yn = cursor.getString(cursor.getColumnIndex("check_yn"));
			String silent_yn = cursor.getString(cursor.getColumnIndex("silent_yn"));

				notiInfo = new NotificationInfo(id, msg, title, imgurl, regdate, key, loadurl, check_yn, silent_yn);
		}
		
		// The cursor is closed before the database that produced it.
		cursor.close();
		pdb.close();		
		return notiInfo;
	}
	
	/**
	 * Wi-Fi is checked before mobile data. getNetworkInfo returns null for a network type the
	 * device lacks; the resulting NullPointerException is caught and gives false.
	 */
	public static boolean isNetworkConnected (Context ctx) {

		try
		{
			ConnectivityManager connectivity = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mobile = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo wifi = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (wifi.isConnected())
			{
				return true;
			}
			if (mobile.isConnected())
			{
				return true;
			}
		}
		catch (NullPointerException e)
		{
			return false;
		}
		return false;
	}

	/**
	 * 외부 저장소(SD카드)에 접근 가능한지 확인한다.
	 */
	public static boolean checkExternalStorage(Context context) {
		// getExternalFilesDir returns null when shared storage is not available.
		return context.getExternalFilesDir(null) != null;
	}

	/**
	 * 앱에 쇼핑몰 설정(상점 ID, 쇼핑몰 주소)이 들어 있는지 확인한다.
	 */
	public static boolean isSettingValid(Context context) {
		// True only when SHOP_ID is non-null and non-empty and URLUtil accepts BASE_URL as a URL.
		return AppConfig.SHOP_ID != null && !AppConfig.SHOP_ID.isEmpty() && URLUtil.isValidUrl(AppConfig.BASE_URL);
	}

    /**
     * 현재 실행중인 최상위(foreground) task을 가져온다.
     *
     * @param am the activity manager
     * @return package name or null
     */
    @SuppressWarnings("deprecation")
	public static String getTopPackageName(ActivityManager am) {
        // Returns the package of the top activity in the single most recent task, or null when the
        // list is null or empty.
        final List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);

		ComponentName cn;

		if(tasks != null && tasks.size() != 0) {
			cn = tasks.get(0).topActivity;
			return cn.getPackageName();

		} else {
			return null;
		}
	}

    /**
     * Gets the name of the foreground process.
     * @param am the activity manager
     * @return Name of the foreground process, or null if it could not be determined
     */
    public static String getForegroundProcessName(ActivityManager am) {
        // Only the first entry of the process list is checked; if that process is not
        // IMPORTANCE_FOREGROUND the result is null even if another one is.
        final List<ActivityManager.RunningAppProcessInfo> pids = am.getRunningAppProcesses();
        if(pids == null || pids.size() == 0) {
            return null;
        }

        final ActivityManager.RunningAppProcessInfo processInfo = pids.get(0);
        if(processInfo.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
            return null;
        }
        return processInfo.processName;
    }

	/**
	 * 현재시간을 주어진 형식의 문자열로 리턴한다
	 */
	public static String getKstDate(String format)
    {       
        //KST(UTC+9) 시간대
		SimpleTimeZone simpleKTimeZone = new SimpleTimeZone( 9 * (1000 * 60 * 60), "KST");
        
        //KST
        Calendar korCal = Calendar.getInstance(simpleKTimeZone);
        // The Calendar's zone does not change the instant; getTime() is simply now, and the zone
        // takes effect only through the formatter below.
        Date korDate = korCal.getTime();
        SimpleDateFormat kor_sdf = new SimpleDateFormat(format, Locale.getDefault());        
        // Formats with a fixed offset of 9 * 3,600,000 = 32,400,000 ms and no daylight saving,
        // whatever the device time zone is.
        kor_sdf.setTimeZone(simpleKTimeZone);
        
        return kor_sdf.format(korDate);
    }	


	/**
	 * Shared confirm dialog; reused while it belongs to the calling context and set to null by
	 * dismissConfirmDialog.
	 */
	private static Dialog dialog;
	/**
	 * Shared alert dialog, handled like the confirm dialog via showAlertDialog and
	 * dismissAlertDialog.
	 */
	private static Dialog alertDialog;
	/**
	 * Shared language dialog; it has no dismiss helper, so it is replaced only when another
	 * context calls showLanguageDialog.
	 */
	private static Dialog languageDialog;
	
	/**
	 * Language checkmarks from the most recently built language dialog view; updateLanguageChecks
	 * writes to these, so showLanguageDialog must have run first.
	 */
	private static TextView koreaCheck;
	private static TextView chinaCheck;
	private static TextView usaCheck;
	private static TextView japanCheck;
	

	/** 공용 창이 이미 있고 이 화면(context)에 속하면 true. 다른 화면의 창은 그 화면의 window 에 속한다. */
	private static boolean isDialogFor(Dialog dialog, Context context) {
		// Dialog wraps its context in a ContextWrapper, so the base context is unwrapped and
		// compared by reference with the caller's.
		return dialog != null && ((ContextWrapper) dialog.getContext()).getBaseContext() == context;
	}

	/**
	 * 커스텀 확인창을 만든다.(public -> 확인 cancel -> 취소)
	 */
	public static Dialog showConfirmDialog(final Context context, String titleTxt, OnClickListener onClickListener, boolean isFitDeviceHeight){
		
		// Each dialog is one shared static instance, reused until it is dismissed. A call from a
		// different Activity makes a new one, since the old one belongs to that screen's window.
		if ( !isDialogFor(dialog, context) ){	
			// requestWindowFeature is called only on a new Dialog, before any setContentView,
			// which Android requires.
			dialog = new Dialog(context);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		
		View view;
		
		LayoutInflater cinflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A fresh view is inflated on every call and replaces any earlier content, so title and
		// listener always reflect this call. OK and cancel share one listener, which must tell
		// them apart by view id.
		view = cinflater.inflate(R.layout.common_confirm_dialog, null);

		((TextView) view.findViewById(R.id.commonConfirmDialog_title)).setText(titleTxt);
		((LinearLayout) view.findViewById(R.id.commonConfirmDialog_okLayout)).setOnClickListener(onClickListener);
		((LinearLayout) view.findViewById(R.id.commonConfirmDialog_cancelLayout)).setOnClickListener(onClickListener);
    	((TextView) view.findViewById(R.id.commonConfirmDialog_cancelText)).setText(AppUtils.getLocalizedString(context, R.string.cancel_txt));
    	((TextView) view.findViewById(R.id.commonConfirmDialog_okText)).setText(AppUtils.getLocalizedString(context, R.string.complete_txt));
		
		
	        // Color 0 is fully transparent, so only the inflated layout's own background shows.
	        ColorDrawable gd = new ColorDrawable(0);
			dialog.getWindow().setBackgroundDrawable(gd);
			dialog.setContentView(view);	
		
			
			Context appContext = context.getApplicationContext();
			Context ctx = context.getApplicationContext();
			WindowManager wm = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
	        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
	        Point size = new Point();
	        
	        int  width;
        // Above Honeycomb the width comes from getSize; older versions use the deprecated
        // getWidth.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB)
        {
            wm.getDefaultDisplay().getSize(size);
            width = size.x;
        }
        else
        {
        	width = wm.getDefaultDisplay().getWidth();
        }
	        
	        // The dialog takes 70% of the screen width; 1080 pixels gives 756.
	        lp.width =  (int)(width * 0.7);
			dialog.getWindow().setAttributes(lp);
			// Neither back nor an outside touch closes it, so the listener has to call
			// dismissConfirmDialog.
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);

			// Only titles over 300 characters get a fixed height. The width variable is reused for
			// the screen height. With isFitDeviceHeight and a 1920-pixel screen, lp.height = 1536,
			// giving text 1382 and buttons 153. Otherwise lp.height is 80% of heightPixels: 1920
			// gives 1536, text 1305 and buttons 230.
			if (titleTxt != null && titleTxt.length() > 300) {
				int height;
                height = context.getResources().getDisplayMetrics().heightPixels;
				if(Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB)
				{
					wm.getDefaultDisplay().getSize(size);
					width = size.y;
				}
				else
				{
					width = wm.getDefaultDisplay().getWidth();
				}
				lp.height =  (int)(width * 0.8);

				int textHeight;
				int btnHeight;

				if (isFitDeviceHeight) {
					textHeight = (int)(lp.height * 0.9);
					btnHeight  = (int)(lp.height * 0.1);
				} else {
					lp.height  = (int)(height * 0.8);
					textHeight = (int)(lp.height * 0.85);
					btnHeight  = (int)(lp.height * 0.15);
				}

				dialog.getWindow().setAttributes(lp);

				LinearLayout.LayoutParams scrollViewLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				scrollViewLp.height = textHeight;
				// Works through the dialog because setContentView has already attached the
				// inflated view.
				ScrollView sv = (ScrollView) dialog.findViewById(R.id.commonConfirmDialogScrollView);
				sv.setLayoutParams(scrollViewLp);

				TextView okTxt = (TextView) dialog.findViewById(R.id.commonConfirmDialog_okText);
				okTxt.setHeight(btnHeight);

				TextView cancelTxt = (TextView) dialog.findViewById(R.id.commonConfirmDialog_cancelText);
				cancelTxt.setHeight(btnHeight);
			}
		
			return dialog;
	}

	/**
	 * 커스텀 확인창을 닫는다.
	 */
	public static void dismissConfirmDialog(){
		// The field is cleared even if it was already null, so the next showConfirmDialog builds a
		// new Dialog.
		if(dialog != null){
			dialog.dismiss();
		}
		dialog = null;
	}

	/**
	 * 커스텀 알림창을 만든다.(public -> 확인)
	 */
	public static Dialog showAlertDialog(final Context context, String titleTxt, OnClickListener onClickListener, boolean isFitDeviceHeight){

		// Same reuse rule as the confirm dialog: reused for the same context, rebuilt for any
		// other.
		if ( !isDialogFor(alertDialog, context) )
		{	
			alertDialog = new Dialog(context);
			alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		
		View view;
		
		LayoutInflater cinflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Same layout and sizing steps as showConfirmDialog, with only an OK control.
		view = cinflater.inflate(R.layout.common_alert_dialog, null);

		((TextView) view.findViewById(R.id.commonAlertDialog_title)).setText(titleTxt);
		((LinearLayout) view.findViewById(R.id.commonAlertDialog_okLayout)).setOnClickListener(onClickListener);
		
    			
	        ColorDrawable gd = new ColorDrawable(0);
			alertDialog.getWindow().setBackgroundDrawable(gd);
			alertDialog.setContentView(view);
			
			
			Context appContext = context.getApplicationContext();
			Context ctx = context.getApplicationContext();
			WindowManager wm = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
	        WindowManager.LayoutParams lp = alertDialog.getWindow().getAttributes();
	        Point size = new Point();
	        int  width;
	        
	        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB)
	        {
	            wm.getDefaultDisplay().getSize(size);
	            width = size.x;
	        }
	        else
	        {
	        	width = wm.getDefaultDisplay().getWidth();
	        }
		    
	        
	        lp.width =  (int)(width * 0.7);
			alertDialog.getWindow().setAttributes(lp);
			alertDialog.setCancelable(false);
			alertDialog.setCanceledOnTouchOutside(false);
			
			

			// Same long-title sizing as the confirm dialog; only the OK label's height is set, as
			// there is no cancel button.
			if (titleTxt != null && titleTxt.length() > 300) {
				int height;
                height = context.getResources().getDisplayMetrics().heightPixels;
				if(Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB)
				{
					wm.getDefaultDisplay().getSize(size);
					width = size.y;
				}
				else
				{
					width = wm.getDefaultDisplay().getWidth();
				}
				lp.height =  (int)(width * 0.8);
				
				int textHeight;
				int btnHeight;
				
				if (isFitDeviceHeight) {
					textHeight = (int)(lp.height * 0.9);
					btnHeight  = (int)(lp.height * 0.1);
				} else {
					lp.height  = (int)(height * 0.8);
					textHeight = (int)(lp.height * 0.85);
					btnHeight  = (int)(lp.height * 0.15);
				}

				alertDialog.getWindow().setAttributes(lp);
				
				LinearLayout.LayoutParams scrollViewLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				scrollViewLp.height = textHeight;
				ScrollView sv = (ScrollView) view.findViewById(R.id.commonAlertDialogScrollView);
				sv.setLayoutParams(scrollViewLp);
				
				TextView okTxt = (TextView) view.findViewById(R.id.commonAlertDialog_okText);
				okTxt.setHeight(btnHeight);
			}
			
			// The OK label is localized on every call, whatever the title length.
			TextView okTxt = (TextView) view.findViewById(R.id.commonAlertDialog_okText);
			okTxt.setText(AppUtils.getLocalizedString(context, R.string.complete_txt));
			
			return alertDialog;
	}
	
	/**
	 * 커스텀 알림창을 닫는다.
	 */
	public static void dismissAlertDialog(){
		// Clearing the field forces showAlertDialog to build a new Dialog next time.
		if(alertDialog != null){
			alertDialog.dismiss();
		}
		alertDialog = null;
	}
	
	
	/**
	 * 언어 선택창을 만든다.
	 */
	public static Dialog showLanguageDialog(final Context context, OnClickListener onClickListener){
		
		// A dialog left from an earlier screen belongs to that screen's window.
		if ( !isDialogFor(languageDialog, context) ){	
			// Unlike the other two dialogs, this one does not call setCancelable(false), so back
			// can close it.
			languageDialog = new Dialog(context);
			languageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		
		View view;
		
		LayoutInflater cinflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = cinflater.inflate(R.layout.common_language_dialog, null);

		((TextView) view.findViewById(R.id.commonLanguageDialog_titleTv)).setText(getLocalizedString(context, R.string.languageSelect_txt));
		((TextView) view.findViewById(R.id.commonLanguageDialog_closeTv)).setText(getLocalizedString(context, R.string.close_txt));
		((TextView) view.findViewById(R.id.commonLanguageDialog_applyTv)).setText(getLocalizedString(context, R.string.apply_txt));
		
		
		// These static fields are replaced by the checks of this newly inflated view on every
		// call.
		koreaCheck = (TextView) view.findViewById(R.id.commonLanguageDialog_koreaCheck);
		chinaCheck = (TextView) view.findViewById(R.id.commonLanguageDialog_chinaCheck);
		usaCheck   = (TextView) view.findViewById(R.id.commonLanguageDialog_usaCheck);
		japanCheck   = (TextView) view.findViewById(R.id.commonLanguageDialog_japanCheck);
		
		Typeface font = FontUtils.getTypeface(context, FontUtils.FontType.TITLE_FONT);
		koreaCheck.setTypeface(font);
		chinaCheck.setTypeface(font);
		usaCheck.setTypeface(font);
		japanCheck.setTypeface(font);
		
		// The config value is a comma-separated list of codes; only kr, en, cn and jp show a row
		// and get the listener, and any other code is ignored. Parts are not trimmed, so "kr, en"
		// matches kr but not " en".
		String languages = AppConfig.configMap.get(AppConfig.KEY_LANGUAGE_LIST);		
		if(languages != null){
			String lang_array[] = languages.split(",");
			
			int arr_size = lang_array.length;
			for (int i = 0; i < arr_size; i++) {
				String lang = lang_array[i];
				if(lang != null){
					//한국어		
					if(lang.equals("kr")){
						koreaCheck.setOnClickListener(onClickListener);	
						view.findViewById(R.id.commonLanguageDialog_koreaLayout).setVisibility(View.VISIBLE);
						view.findViewById(R.id.commonLanguageDialog_koreaLayout).setOnClickListener(onClickListener);
					}
					//영어		
					else if(lang.equals("en")){
						usaCheck.setOnClickListener(onClickListener);	
						view.findViewById(R.id.commonLanguageDialog_englishLayout).setVisibility(View.VISIBLE);
						view.findViewById(R.id.commonLanguageDialog_englishLayout).setOnClickListener(onClickListener);	
					}
					//간체
					else if(lang.equals("cn")){
						chinaCheck.setOnClickListener(onClickListener);	
						view.findViewById(R.id.commonLanguageDialog_chinaLayout).setVisibility(View.VISIBLE);
						view.findViewById(R.id.commonLanguageDialog_chinaLayout).setOnClickListener(onClickListener);	
					}
					//일본어
					else if(lang.equals("jp")){
						japanCheck.setOnClickListener(onClickListener);	
						view.findViewById(R.id.commonLanguageDialog_japanLayout).setVisibility(View.VISIBLE);
						view.findViewById(R.id.commonLanguageDialog_japanLayout).setOnClickListener(onClickListener);	
					}
				}				
			}			
		}

		((TextView) view.findViewById(R.id.commonLanguageDialog_applyTv)).setOnClickListener(onClickListener);	
		((TextView) view.findViewById(R.id.commonLanguageDialog_closeTv)).setOnClickListener(onClickListener);	
		
	        // Transparent background and 70% screen width, as in the other dialogs; no height is
	        // set.
	        ColorDrawable gd = new ColorDrawable(0);
			languageDialog.getWindow().setBackgroundDrawable(gd);
			languageDialog.setContentView(view);	
		
			Context appContext = context.getApplicationContext();
			Context ctx = context.getApplicationContext();
			WindowManager wm = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
	        WindowManager.LayoutParams lp = languageDialog.getWindow().getAttributes();
	        Point size = new Point();
	        int  width;
	        
	        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB)
	        {
	            wm.getDefaultDisplay().getSize(size);
	            width = size.x;
	        }
	        else
	        {
	        	width = wm.getDefaultDisplay().getWidth();
	        }
	        
	        lp.width =  (int)(width * 0.7);
			languageDialog.getWindow().setAttributes(lp);
			
			return languageDialog;
	}
	
	/**
	 * Resets all four checks to the empty-square glyph, then marks the one matching language; null
	 * or an unknown code leaves all four empty.
	 */
	public static void updateLanguageChecks(Context context, String language){
		
		LayoutInflater cinflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = cinflater.inflate(R.layout.common_language_dialog, null);
		
		//빈 네모로 초기화
		koreaCheck.setText(R.string.fontAwesome_emptySquare);	
		chinaCheck.setText(R.string.fontAwesome_emptySquare);	
		usaCheck.setText(R.string.fontAwesome_emptySquare);
		japanCheck.setText(R.string.fontAwesome_emptySquare);
		
		if(language != null){
			//한국어
			if(language.equals("kr")){
				koreaCheck.setText(R.string.fontAwesome_selectedCheckSquare);
			}
			//간체
			else if(language.equals("cn")){
				chinaCheck.setText(R.string.fontAwesome_selectedCheckSquare);
			}
			//영어
			else if(language.equals("en")){
				usaCheck.setText(R.string.fontAwesome_selectedCheckSquare);
			}
			else if(language.equals("jp")){
				japanCheck.setText(R.string.fontAwesome_selectedCheckSquare);				
			}
		}
	}
	
	/**
	 * 자바스크립트 문자열 안에 넣을 값. 따옴표, 역슬래시, 태그 문자와 제어 문자는 유니코드 이스케이프로 바꾼다.
	 */
	public static String jsString(String value) {
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '&'
					|| c < 0x20 || c == 0x2028 || c == 0x2029) {
				// Locale.US keeps the hex digits in ASCII whatever the device locale is.
				sb.append(String.format(Locale.US, "\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * 링크가 가리키는 앱을 연다. 받을 앱이 없으면 먼저 설치하라고 알린다.
	 */
	public static void startApp(Context context, Intent intent) {
		// Only ActivityNotFoundException is caught and turned into a toast; any other exception
		// from startActivity reaches the caller.
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(context, getLocalizedString(context, R.string.launchAfterAppInstall_txt), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * 저장된 언어(없으면 kr)로 지역화된 문자열을 리턴한다.
	 * @param context
	 * @param resId
	 * @return
	 */
	public static String getLocalizedString(Context context, int resId) {
		// The configuration is copied, so the context's own configuration is never changed. The
		// language defaults to kr and is forced to kr when KEY_KOREAN_ONLY is "true" or
		// KEY_MULTI_LANGUAGE_YN is "N". The stored code is used as the Locale language unchanged.
		Configuration conf = new Configuration(context.getResources().getConfiguration()); 
		//저장된 언어를 가져온다.
		PrefStore prefStore = new PrefStore(context);
		String savedLanguage = prefStore.getString("PREF_SAVED_LOCALE", null);				
		
		if(savedLanguage == null){
			savedLanguage = "kr";
		}

		if(AppConfig.configMap != null){
			if ("true".equals(AppConfig.configMap.get(AppConfig.KEY_KOREAN_ONLY))) {
				savedLanguage = "kr";
			}

			String final_lang = AppConfig.configMap.get(AppConfig.KEY_MULTI_LANGUAGE_YN);
			if(final_lang != null && final_lang.equals("N")){
				savedLanguage = "kr";
			}
		}
		conf.setLocale(new Locale(savedLanguage));
		Context localizedContext = context.createConfigurationContext(conf); 
		return localizedContext.getText(resId).toString(); 
	}

	/**
	 * 지금(하루 중 초)이 시작~종료 시간대 밖이면 true. 시작과 종료 시각은 시간대 안이다.
	 * 시작이 종료보다 늦으면 (22:00~06:00 처럼) 자정을 넘는 시간대다.
	 */
	public static boolean isOutsideTimeWindow(long startTime, long endTime, long nowTime) {
		// All values are seconds of the day and both ends count as inside. For 22:00 to 06:00
		// (start 79200, end 21600), now 3600 gives 79200 > 3600 and 21600 < 3600 is false, so
		// false (inside), while now 43200 makes both tests true, so true (outside). Equal start
		// and end takes the first branch, which leaves only that exact second inside.
		return startTime <= endTime ? (startTime > nowTime || endTime < nowTime) : (startTime > nowTime && endTime < nowTime);
	}

    public static boolean isWithinWeek (String installDate) {

		// Adds 6 days to the yyyyMMdd install date and checks that today's KST date, parsed back
		// at midnight, is not later. The install day counts as day 1: days 1 to 7 give true and
		// day 8 gives false. A future date also gives true. A parse failure, including an empty
		// string, gives false.
		SimpleDateFormat fromUser = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
		int daysBetween;
		Date then;

		try {
			then = fromUser.parse(installDate);

			Calendar cal = Calendar.getInstance();
			cal.setTime(then);
			cal.add(Calendar.DAY_OF_MONTH, 6);

			Date now = fromUser.parse(getKstDate("yyyyMMdd"));
			Date installDatePlus6 = cal.getTime();

			daysBetween = now.compareTo(installDatePlus6);

			return daysBetween <= 0;
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Hashes each signing certificate with SHA-1 and appends every byte as two uppercase hex
	 * digits plus a colon. For a byte argument, %02X prints negatives unsigned, so -1 becomes FF.
	 * A 20-byte digest gives 60 characters, and 59 once the trailing colon is dropped. Any failure
	 * while reading signatures or hashing returns null.
	 */
	public static String getSignatureHash(Activity c) {
		String hash;

		try {
			PackageInfo info = c.getPackageManager().getPackageInfo(c.getPackageName(), PackageManager.GET_SIGNATURES);

			String sigResult = "";
			for (Signature sig : info.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA1");
				md.update(sig.toByteArray());

				byte[] bytes = md.digest();
				int i = 0;

				while (i < bytes.length) {
					sigResult = sigResult + String.format("%02X:", bytes[i]);
					i++;
				}
			}
			hash = sigResult;
			log(LogLevel.ERROR, "hash  : " + hash);
		} catch (Exception e) {
			return null;
		}

		try {
			// With no signatures the string is empty and substring(0, -1) throws; the catch-all
			// below then leaves hash as the empty string.
			hash = hash.substring(0, hash.length() - 1);
			log(LogLevel.ERROR, "hash :" + hash);

			// The encrypted result has its line breaks stripped, as the device id does in
			// sendPushToken.
			hash = CryptoUtil.encrypt(hash, "YOUR_ENCRYPTION_KEY");
			hash = hash.replace("\n", "");
			log(LogLevel.ERROR, "convert hash :" + hash);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} catch (NoSuchAlgorithmException e1) {
			e1.printStackTrace();
		} catch (javax.crypto.NoSuchPaddingException e1) {
			e1.printStackTrace();
		} catch (InvalidKeyException e1) {
			e1.printStackTrace();
		} catch (InvalidAlgorithmParameterException e1) {
			e1.printStackTrace();
		} catch (IllegalBlockSizeException e1) {
			e1.printStackTrace();
		} catch (BadPaddingException e1) {
			e1.printStackTrace();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return hash;
	}

	/**
	 * Returns the stored referrer only while its stored time is within the isWithinWeek window;
	 * otherwise it returns an empty string. The time must be yyyyMMdd, and an empty time clears
	 * the referrer both here and through isWithinWeek's parse failure.
	 */
	@SuppressWarnings("deprecation")
    public static String getSavedReferrer(Context c) {
        String referrer;
        String inputTime;

        PrefStore prefStore = new PrefStore(c);

        referrer = prefStore.getString("PREF_REF_VALUE", "");
        log(LogLevel.ERROR, "saved referrer : " + referrer);
        inputTime = prefStore.getString("PREF_REF_INPUT_TIME", "");
        log(LogLevel.ERROR, "savedTime : " + inputTime);


        if (referrer == null || referrer.length() == 0) referrer = "";
        if (inputTime == null || inputTime.length() == 0) referrer = "";

        if (!isWithinWeek(inputTime)) {
           referrer = ""; //리퍼러 초기화
        }
        log(LogLevel.ERROR, "referrer : " + referrer);

        return referrer;
    }


    /**
     * Returns the stored one-time key until one calendar day after its stored time, then clears
     * both preferences and returns "". The time must be "yyyy-MM-dd HH:mm:ss" in the default time
     * zone (Locale.KOREA sets the language only), and unparsable text throws ParseException to the
     * caller.
     */
    public static String getOneTimeRkey(Context c) throws ParseException {
        String rkey;
        String inputTime;

        PrefStore prefStore = new PrefStore(c);

        rkey = prefStore.getString("PREF_ONETIME_RKEY_VALUE", "");
        log(LogLevel.ERROR, "saved rkey : " + rkey);
        inputTime = prefStore.getString("PREF__ONETIME__RKEY_INPUT_TIME", "");
        log(LogLevel.ERROR, "savedTime : " + inputTime);

        if (rkey == null || rkey.length() == 0) return "";
        if (inputTime == null || inputTime.length() == 0) return "";

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.KOREA);
		Date current = new Date();
		Date then;

		then = sdf.parse(inputTime);

		Calendar cal = Calendar.getInstance();
		cal.setTime(then);
		cal.add(Calendar.DAY_OF_MONTH, 1);

		// Expiry is strict: at exactly stored time plus one day the key is still returned.
		if (current.after(cal.getTime())){
			prefStore.setString("PREF_ONETIME_RKEY_VALUE", "");
			prefStore.setString("PREF__ONETIME__RKEY_INPUT_TIME", "");
			return "";
		}

		log(LogLevel.ERROR, "rkey : " + rkey);

        return rkey;
    }

	/**
	 * IN_SAMPLE_INT scales down by whole-number factors, and RGB_565 uses 2 bytes per pixel
	 * instead of ARGB_8888's 4. Results are cached in memory and on disk, and EXIF orientation is
	 * applied.
	 */
	public static DisplayImageOptions createImageOptions() {
		return new DisplayImageOptions.Builder()
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();
	}
	
	
	/**
	 * isExif is used as the rotation angle in degrees, and 0 or a null path returns null without
	 * decoding. BitmapFactory rounds an inSampleSize of 5 down to 4, so each side is a quarter of
	 * the source, about 1/16 of the pixels. If memory runs out during rotation, the unrotated
	 * sample is returned.
	 */
	public static Bitmap decodeRotatedBitmap(String imagePath, int isExif){
		Bitmap rotatedBitmap = null;	
		try{
			if( isExif != 0 && imagePath != null){
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = 5;
				
				Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);
				if (bitmap == null) return null;	// 파일이 없거나 읽을 수 없음
				// 회전에 실패하면 원본 이미지를 리턴한다
				rotatedBitmap = bitmap;
				Matrix matrix = new Matrix();
				// The rotation turns about the bitmap's center; createBitmap then sizes the output
				// to the rotated bounds, so 90 degrees swaps width and height.
				matrix.setRotate(isExif, (float)bitmap.getWidth() / 2, (float)bitmap.getHeight() / 2);

				rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
				// createBitmap may return the source itself when the matrix changes nothing, so
				// the source is recycled only when a new bitmap was made.
				if ( bitmap != rotatedBitmap) { //원래 이미지와 변경된 비트맵의 이미지가 다를경우
					bitmap.recycle();
				}

			}
		}catch(OutOfMemoryError e){
			e.printStackTrace();
		}
		return rotatedBitmap;
	}
	
}
