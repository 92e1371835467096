/*
 * Shows the intro screen, checks that the app settings are valid, gets the needed permissions,
 * records launch data and then opens MainActivity. onCreate either shows a settings-failure dialog
 * or calls checkPermissions. Once permission is settled (already granted, a one-time consent tap,
 * or onRequestPermissionsResult), setUserAgent, saveLaunchTime and processLaunch run in that
 * order. processLaunch initialises the push statistics client while AppConfig.INITVALUE is false
 * and reports the install referrer until a stored flag marks it done. It also copies direct_link,
 * param, dplink and noticlick from the launching intent into fields, which goToMain hands to
 * MainActivity as extras, either at once or after UserNameTask completes.
 */
package com.quavalio.powerapp.dnddl214;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.quavalio.powerapp.http.util.AppConfig;
import com.quavalio.powerapp.http.util.AppUtils;
import com.quavalio.powerapp.http.util.PrefStore;
import com.quavalio.powerapp.http.util.PushCountThread;
import com.quavalio.powerapp.http.util.UserNameTask;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.stats.push.PushStatsClient;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class IntroActivity extends Activity{

    private LinearLayout permissionLayout, gpsLayout;
    private TextView okText, midText, mid2Text, mid3Text, mid3TitleText;
    private View view1, view2, view3;
    private PrefStore prefs;

    /**
     * Deep-link target, taken from the URI's direct_link query parameter or from a direct_link
     * intent extra; stays null when neither exists and is passed on as the "direct_link" extra.
     */
    private String directLink = null;

    /**
     * Value of the URI's "param" query parameter after Base64 and EUC-KR URL decoding; if a
     * decoding step throws, it keeps whatever the last successful step produced.
     */
    private String keywordParam = null;

    /**
     * Raw dplink query parameter; it is only used to decide whether directLink must be rebuilt
     * from the full URI.
     */
    private String deepLink;

    /** Install Referrer 설치 관련 변수 */
    private boolean referrerFinish;

    /** 개인정보 및 사용 권한 설정 체크 요청 코드 */
    private final int requestCode = 128;

    /** 개인정보 및 사용 권한 설정 체크 요청 허가 유무 상태 */
    private boolean permission = false;
    
    /**
     * True when the launch carried URI data or a direct_link extra; passed to MainActivity as the
     * "status" extra.
     */
    private boolean dplink = false;
    /**
     * noticlick intent extra; when present it also overwrites the stored launch time.
     */
    private String noticlick = null;

    /**
     * alertShow, alertDialog, alertMessage and alertClickListener let onConfigurationChanged
     * rebuild the settings-failure dialog with the same text and handler.
     */
    private boolean alertShow = false;
    private Dialog alertDialog = null;
    private String alertMessage = null;
    private View.OnClickListener alertClickListener = null;

    /**
     * Used when a logged-in user id exists; navigation waits until UserNameTask reports
     * completion.
     */
    private class UserNameParseCallback implements UserNameTask.UserNameListener {
        @Override
        public void onComplete() {
            goToMain();
        }
    }

    private UserNameTask.UserNameListener callback = new UserNameParseCallback();

    /**
     * Cleared on the first tap of the consent button, so the permission request is scheduled only
     * once per screen instance.
     */
    private boolean permissionidle = true;

    /**
     * @breif 앱 실행시 웹뷰에 전송할 useragent 셋팅
     */
    private void setUserAgent()
    {
        // These stay empty strings if the package lookup fails, and the user agent is still built.
        String versionName = "";
        String versionCode = "";
        try {
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pinfo.versionName;
            versionCode = String.valueOf(pinfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String appName = getPackageName();
        // For example, versionName 1.0 and versionCode 5 give SHOP_ID/1.0 (package; Android
        // release; 5; device model).
        AppConfig.USER_AGENT = AppConfig.SHOP_ID + "/" + versionName + " (" + appName + "; Android " + Build.VERSION.RELEASE + "; " + versionCode + "; " +
                Build.MODEL + ")";
    } // setUserAgent()

    /**
     * @breif 실행될때 시간 저장
     */
    private void saveLaunchTime()
    {
        PrefStore prefs = new PrefStore(this);

        // Produces a 14-digit yyyyMMddHHmmss stamp, which processLaunch later reads back and
        // passes to the push statistics client.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.KOREA);
        Date date = new Date();
        String strDate = simpleDateFormat.format(date);

        AppUtils.log(AppUtils.LogLevel.ERROR, "launch Time  : " + strDate);
        prefs.setString("PREF_LAUNCH_TIME", strDate);
    } // saveLaunchTime()

    /**
     * @breif 실행 관련 중복방지 체크
     */
    private void processLaunch() {
        PrefStore prefs = new PrefStore(this);
        // The value was written by saveLaunchTime just before this call on every path that reaches
        // here; the empty default applies only if nothing was stored.
        String strDate = prefs.getString("PREF_LAUNCH_TIME", "");
        AppUtils.log(AppUtils.LogLevel.ERROR, "AppConfig.INITVALUE  : " + AppConfig.INITVALUE);

        // 초기셋팅값이 없을 때
        if (!AppConfig.INITVALUE)
        {
            // 디바이스 정보를 서버에 전송
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                // On Android 6.0 and later the phone-state permission is required before device
                // data is sent; without it the app shows a toast and closes.
                if(checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED){
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.loginActivityNoAgreeUsePermissionStr), Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                } // if
            } // if

            try
            {
            	// Device id and phone number are read here, so a missing permission can surface as
            	// a SecurityException. INITVALUE is set only after init succeeds, so a failed init
            	// is retried on the next launch.
            	PushStatsClient.getInstance().init(this, false, AppUtils.getDeviceId(this), AppUtils.getPhoneNumber(this), AppConfig.SHOP_ID, AppConfig.APP_KEY, strDate);
                AppConfig.INITVALUE = true;
            }catch (SecurityException se){
                // 권한이 거부된 경우 앱 실행을 막는다.
            	se.printStackTrace();
            	Toast.makeText(getApplicationContext(), getResources().getString(R.string.loginActivityNoAgreeUsePermissionStr), Toast.LENGTH_SHORT).show();
                finish();
                return;
            } // try | catch
        } // if

        Intent intent = getIntent();

        // Install Referrer 체크
        referrerFinish = this.prefs.getBoolean("PREF_IS_INSTALLREFERRERSETUP_FINISH", false);


        if(!referrerFinish)
        {
            // The referrer connection is asynchronous: the rest of processLaunch, including
            // navigation to the main screen, continues without waiting for this callback.
            final InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(this).build();
            referrerClient.startConnection(new InstallReferrerStateListener()
            {
                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {
                    switch (responseCode)
                    {
                        case InstallReferrerClient.InstallReferrerResponse.OK:
                            try
                            {
                                String re = referrerClient.getInstallReferrer().getInstallReferrer();
                                // For example, a referrer of "powerapp_abc" becomes "abc" and is
                                // counted with the install flag true; referrers without the prefix
                                // are not counted.
                                if (re != null && re.contains("powerapp_"))
                                {
                                    String powerapp = re.replace("powerapp_","");
                                    AppUtils.log(AppUtils.LogLevel.ERROR, powerapp);
                                    new PushCountThread(IntroActivity.this, powerapp,true).start();
                                } // if

                                // 설치가 완료되었다 처리해준다.
                                referrerFinish = true;
                                // The finished flag is saved only on an OK response that does not
                                // throw, so unsupported or unavailable responses are retried on
                                // later launches.
                                IntroActivity.this.prefs.setBoolean("PREF_IS_INSTALLREFERRERSETUP_FINISH", referrerFinish);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                            break;
                        case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                            break;
                    }
                    // The connection is closed after every response code, including those that do
                    // nothing.
                    referrerClient.endConnection();
                }

                @Override
                public void onInstallReferrerServiceDisconnected() {}
            });
        }

        // 딥 링크, 알림에서 받은 direct_link
        {
            if (intent != null )
            {
                // URI data marks a deep-link launch; otherwise a direct_link extra, as from a
                // notification, is checked.
                Uri data = getIntent().getData();

                // intent-data가 있으면 딥 링크
                if(data != null)
                {
                  dplink = true;

                  directLink = data.getQueryParameter("direct_link");

                  deepLink = data.getQueryParameter("dplink");

                  if(directLink != null && deepLink != null){
                      String queryString = data.toString();
                      String[] arrayLink = queryString.split("&");
                      for(int i=0; i<arrayLink.length; i++){
                          String linkValue = arrayLink[i];
                          if(linkValue.equals("dplink=deeplink")){
                              break;
                          }

                          // Piece 0 holds the scheme, path and direct_link itself, so only later
                          // pieces are appended.
                          if(i>0){
                              directLink += "&"+arrayLink[i];
                          }
                      }
                  }

                  try {
                        keywordParam = data.getQueryParameter("param");
                        // Flag 0 is Base64.DEFAULT. The decoded bytes are read as UTF-8 and the
                        // result is then URL-decoded as EUC-KR. A missing param makes the decode
                        // throw, and the catch blocks below leave keywordParam null.
                        byte[] decodedBytes = Base64.decode(keywordParam, 0);
                        keywordParam = new String(decodedBytes, "UTF-8");

                        keywordParam = URLDecoder.decode(keywordParam, "EUC-KR");
                  } catch (UnsupportedEncodingException e) {
                      e.printStackTrace();
                  } catch (NullPointerException e)
                  {
                      e.printStackTrace();
                  } catch (Exception e)
                  {
                      e.printStackTrace();
                  }

                  // direct_link에 referrer_가 있으면 통계를 전송한다.
                  if(directLink != null && directLink.contains("referrer_"))
                  {
                      // For example, "referrer_xyz" becomes "xyz" and is counted with the install
                      // flag false.
                      String referrer = directLink.replace("referrer_","");
                      new PushCountThread(this, referrer, false).start();
                  } // if
             } // if
             else if(intent.getStringExtra("direct_link") != null)
             {
                dplink = true;
                directLink = intent.getStringExtra("direct_link");
             } // else if
             else
             {
                dplink = false;
             } // else
           } // if
       } // 딥 링크

        // Debug mode is turned off on every launch, whether or not init ran in this call.
        PushStatsClient.getInstance().setDebugMode(false);

        if (intent.getStringExtra("noticlick") != null)
        {
            noticlick = intent.getStringExtra("noticlick");
            // The notification's noticlick value replaces the launch time saved by saveLaunchTime.
            prefs.setString("PREF_LAUNCH_TIME", noticlick);
        } //if

        // 로그인한 회원이면 이름을 받아 온 뒤 메인으로 이동한다.
        String userId = prefs.getString("PREF_USER_ID", "");
        // For a logged-in user, navigation happens from UserNameParseCallback after the name is
        // fetched; otherwise it happens immediately.
        if (userId != null && !userId.isEmpty()) {
            new UserNameTask(this, userId, callback).execute();
        } else {
            goToMain();
        }
    } // processLaunch()

    /** 메인 화면으로 이동 */
    private void goToMain()
    {
        AppUtils.log(AppUtils.LogLevel.ERROR, "intro onIntent()");

        final Intent mainIntent = new Intent(this, MainActivity.class);
        mainIntent.putExtra("direct_link", directLink);
        mainIntent.putExtra("keywordParam", keywordParam);
        mainIntent.putExtra("status", dplink);
        mainIntent.putExtra("noticlick", noticlick);
        // NEW_TASK with CLEAR_TOP starts MainActivity and removes activities above an existing
        // instance; this screen finishes itself afterwards.
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

       // permission becomes true only when onRequestPermissionsResult saw every permission
       // granted; in that case navigation is posted 200 ms later on the main thread.
       if(permission == true)
       {
           android.os.Handler delayHandler = new android.os.Handler();
           delayHandler.postDelayed(new Runnable() {
               @Override
               public void run() {
                   startActivity(mainIntent);
                   finish(); // 스플시 화면 제거
               } // run()
           }, 200);
       } // if
       else
       {
           startActivity(mainIntent);
           finish(); // 스플시 화면 제거
       } // else
    } // goToMain()

    /**
     * 최초 켰을때 권한 설정창을 띄운다.
     */
    @SuppressLint("NewApi")
    private void checkPermissions()
    {
        // The GPS section is always hidden; only the permission section can be shown from here.
        gpsLayout.setVisibility(View.GONE);

        // 마쉬멜로 이하 버전 체크
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            // 권한 동의를 클릭하면 그 다음부터는 설정창을 안띄어준다.
            final PrefStore prefStore = new PrefStore(this);
            boolean flag = prefStore.getBoolean("permission", false);

            if(flag)
            {
                setUserAgent();
                saveLaunchTime();
                processLaunch();
            } // if
            else
            {
                // On this path the mid3 texts, whose click handler opens the app settings page,
                // are hidden; on newer versions they stay visible.
                mid3Text.setVisibility(View.GONE);
                mid3TitleText.setVisibility(View.GONE);
                permissionLayout.setVisibility(View.VISIBLE);
                okText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        prefStore.setBoolean("permission", true);

                        setUserAgent();
                        saveLaunchTime();
                        processLaunch();
                    } // onClick()
                });
            } // else
        } // if
        else
        {
            // If both permissions are already granted, the launch continues without showing the
            // permission panel.
            if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
                    && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
            {
                setUserAgent();
                saveLaunchTime();
                processLaunch();
            } // if
            else
            {
                permissionLayout.setVisibility(View.VISIBLE);
                okText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(permissionidle) {
                            permissionidle = false;

                            // 약간의 시간차를 두고 권한을 요청한다.
                            final android.os.Handler delayHandler = new android.os.Handler();
                            delayHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Uses the same request code of 128 that
                                    // onRequestPermissionsResult matches.
                                    requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                                } // run()
                            }, 100);
                        } // if
                    } // onClick()
                });
            } // else
        } // else
    } // checkPermissions()

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The dialog is dismissed and rebuilt from the saved message and listener, so it stays
        // shown after a configuration change.
        if(alertShow)
        {
            if (alertDialog != null && alertDialog.isShowing()) {
                alertDialog.dismiss();
                alertDialog = null;
            }//if
            alertDialog = AppUtils.showAlertDialog(this, alertMessage, alertClickListener, false);
            alertDialog.show();
            alertShow = true;
        }//if

        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.intro);

        permissionLayout = (LinearLayout)findViewById(R.id.permission_linear);
        gpsLayout = (LinearLayout)findViewById(R.id.gps_linear);
        okText = (TextView)findViewById(R.id.ok_txt);
        midText = (TextView)findViewById(R.id.mid_txt);
        mid2Text = (TextView)findViewById(R.id.mid2_txt);
        mid3Text = (TextView)findViewById(R.id.mid3_txt);
        mid3TitleText = (TextView)findViewById(R.id.mid3_title_txt);
        view1 = findViewById(R.id.view1);
        view2 = findViewById(R.id.view2);
        view3 = findViewById(R.id.view3);

        // Both explanation texts embed the app name from resources.
        midText.setText(getResources().getString(R.string.app_name)+" 앱을 실행하기 위해서는 다음의 권한을 허용해 주셔야 합니다.");
        mid2Text.setText("‘필수 접근권한’은 "+getResources().getString(R.string.app_name)+" 앱 실행을 위해 반드시 필요합니다.\n권한을 허용하지 않은 경우 앱 실행이 종료됩니다.");

        mid3Text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens this app's system settings page so the user can grant permissions there.
                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } // onClick()
        });

        AppUtils.log(AppUtils.LogLevel.INFO, "onCreate++");
        // 외부 디렉토리에 접근 가능한지(SD카드 유/무) 확인한다.
        AppUtils.checkExternalStorage(getApplicationContext());
        AppUtils.initImageLoader(getApplicationContext());

        // Must be assigned before checkPermissions, because processLaunch reads this field.
        prefs = new PrefStore(this);

        // When settings are invalid, the permission flow never starts: the intro image and a
        // failure dialog are shown, and the dialog's OK button closes the activity.
        if (!AppUtils.isSettingValid(this))
        {
            ImageView intro_layout = (ImageView)findViewById(R.id.intro_layout);

            // A stored random intro image URL takes precedence; otherwise the URL is built from
            // BASE_URL, "shopimages/", SHOP_ID and a fixed file name.
            String strRandomImgUrl = prefs.getString("PREF_INTRO_RANDOM_IMG", null);

            if (strRandomImgUrl != null)
            {
                ImageLoader.getInstance().displayImage(strRandomImgUrl, intro_layout, AppUtils.createImageOptions());
            } // if
            else
            {
                String strIntroImg = AppConfig.BASE_URL + "shopimages/"  + AppConfig.SHOP_ID + "/powerapp_intro_android.png";
                ImageLoader.getInstance().displayImage(strIntroImg, intro_layout, AppUtils.createImageOptions());
            } // else

            // 팝업 리스너
            alertClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId())
                    {
                        case R.id.commonAlertDialog_okLayout:
                        {
                            AppUtils.dismissAlertDialog();
                            finish();
                            alertShow = false;
                            break;//ok
                        }
                    }//switch
                }//onClick
            };//alertClickListener

            alertMessage = AppUtils.getLocalizedString(this, R.string.setting_fail);
            alertDialog = AppUtils.showAlertDialog(this, alertMessage, alertClickListener, false);
            alertShow = true;
            alertDialog.show();
        } // if
        else
        {
            checkPermissions();
        } // else
    } // onCreate()

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 128 :
                int grantResultsLength = grantResults.length;
                // permission starts true and any single non-granted result turns it false and
                // stops the loop.
                permission = true;

                for (int num = 0; num < grantResultsLength; ++num)
                {
                    if( grantResults[num] != PackageManager.PERMISSION_GRANTED )
                    {
                        permission = false;
                        break;
                    }//if
                }//for
                
                if( permission )
                {
                	final PrefStore prefs = new PrefStore(this);
                    // The PREF_IS_CHECK_PERMISSION flag is saved, and the push token stored under
                    // PREF_TOKEN_VALUE is sent again if one exists.
                    prefs.setBoolean("PREF_IS_CHECK_PERMISSION", true);

                    String userId = prefs.getString("PREF_TOKEN_VALUE", "");

                    if (userId != null && !userId.isEmpty())
                    {
                        AppUtils.sendPushToken(getApplicationContext(), userId, true, true);
                    } // if

                    // This is the same launch sequence as the already-granted path; on denial the
                    // activity closes instead.
                    setUserAgent();
                    saveLaunchTime();
                    processLaunch();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.loginActivityAgreeUsePermissionStr), Toast.LENGTH_SHORT).show();
                }else{
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.loginActivityNoAgreeUsePermissionStr), Toast.LENGTH_SHORT).show();
                    finish();
                }//else
                break;
            default: break;
        }//switch
    }

    @Override
    public void onResume() {
        super.onResume();
    }
} // IntroActivity()
