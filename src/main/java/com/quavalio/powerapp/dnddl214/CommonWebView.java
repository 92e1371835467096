/*
 * Shows a titled page in a WebView configured from intent extras, with a close button that
 * finishes the activity. A private WebViewClient keeps ordinary link navigation inside the view.
 * It sends the custom ad scheme's load_url to an external ACTION_VIEW. In map mode it calls a page
 * script with the stored coordinates once loading finishes. The chrome client replaces JavaScript
 * alert and confirm with app dialogs, and it answers file-chooser requests with a chooser of
 * gallery and camera apps; the picked or captured image comes back through onActivityResult to the
 * callback that chooseFile stored.
 */
package com.quavalio.powerapp.dnddl214;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavalio.powerapp.http.util.AppConfig;
import com.quavalio.powerapp.http.util.AppUtils;
import com.quavalio.powerapp.http.util.AppUtils.LogLevel;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@SuppressLint("NewApi")
public class CommonWebView extends Activity implements OnClickListener{
	
	private WebView webView;
	private ImageView btnCancel;
	private TextView title;
	
	/**
	 * Read from the isMap extra, default false; when true, onPageFinished pushes latitude,
	 * longitude and a label into the page.
	 */
	private boolean isMap;
	private String mTitle;
	/**
	 * Read with getDouble, so a missing extra gives 0.0.
	 */
	private double longitude;
	private double latitude;
	
	/* 파일경로 전달 */
	private ValueCallback<Uri> filePathCallback ;
	/**
	 * Target file handed to every camera intent as EXTRA_OUTPUT; onActivityResult reads the
	 * capture from here rather than from the returned intent.
	 */
	public File photoFile;
	
	/**
	 * Set while a JavaScript alert dialog is open and cleared when its OK button confirms the
	 * result.
	 */
	private boolean alertShowing = false;
	private Dialog dialog = null;
	private String alertMessage = null;
	private JsResult jsResult = null;
	
	private OnClickListener dialogClickListener = null;
	
	/**
	 * Passed to evaluateScript for the map script; its result is ignored.
	 */
	private ValueCallback<String> mValueCallback = new ValueCallback<String>() {
		@Override
		public void onReceiveValue(String value) {
			// the script result is not used
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancel is handled too, so a dismissed chooser still answers the page's callback, with
		// null.
		if(resultCode == Activity.RESULT_OK || resultCode == Activity.RESULT_CANCELED) {
			// 10001 is the request code chooseFile passes to startActivityForResult.
			if(requestCode == 10001) {
				
				if (null == this.filePathCallback) { 
					return;
				}
				// A gallery pick comes back as data.getData(); a cancel or a missing intent yields
				// null.
				Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();
				
				// 카메라 찍은 사진 처리
				if(photoFile.exists()){
					// The file name is new for each chooser launch and nothing here creates the
					// file, so it exists only if a camera app wrote to it this round; the capture
					// then overrides any gallery Uri.
					result = Uri.fromFile(photoFile);
				}

				filePathCallback.onReceiveValue(result);
				// Cleared so a later result cannot reach a callback that has already been
				// answered.
				filePathCallback = null;

			}
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_close:
				finish();
				break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.commonview);
		
		Intent intent = getIntent();
		// mTitle is shown in the top bar and also appended to the shop name in the map script.
		mTitle =  intent.getExtras().getString("mTitle");
		
		String mURL =  intent.getExtras().getString("mUrl");
		boolean isAd = intent.getExtras().getBoolean("isAd", false);
		isMap  = intent.getExtras().getBoolean("isMap", false);
	
		longitude = intent.getExtras().getDouble("longitude");
		latitude = intent.getExtras().getDouble("latitude");
		
		title = (TextView) findViewById(R.id.text_top);
		title.setText(mTitle);
		TextView text_make = (TextView) findViewById(R.id.text_make);
		text_make.setVisibility(View.GONE);
		
		// Ad mode restyles the top bar: a visible Demo label, a fixed Store title in black, and a
		// light grey navigation bar.
		if(isAd) {
			text_make.setVisibility(View.VISIBLE);
			text_make.setText("Demo");
			text_make.setTextSize(25);
			
			title.setTextSize(25);
			title.setText("Store");
			title.setTextColor(Color.BLACK);
			
			RelativeLayout layout_top = (RelativeLayout) findViewById(R.id.navigationbar);
			layout_top.setBackgroundColor(Color.parseColor("#E8E8E8"));
		}
		
		
		webView = (WebView) findViewById(R.id.common_webview);
		webView.loadUrl(mURL);
		
		btnCancel = (ImageView) findViewById(R.id.btn_close);
		btnCancel.setOnClickListener(this);
		
		/* set defaults */
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		// File URLs may not read other file URLs or other origins, while JavaScript stays on for
		// page scripts and the map call.
		settings.setAllowFileAccessFromFileURLs(false);
		settings.setAllowUniversalAccessFromFileURLs(false);
		
		PageWebViewClient webViewClient = new PageWebViewClient();
		webView.setWebViewClient(webViewClient);
		


		WebChromeClient wcc = new WebChromeClient() {
				@Override
				public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
		
					// Kept in the field for the alert's OK button, which dismisses the dialog,
					// confirms the JsResult and clears alertShowing.
					dialogClickListener = new OnClickListener() {
						@Override
						public void onClick(View v) {
							switch(v.getId()) {
								case R.id.commonAlertDialog_okLayout :
									AppUtils.dismissAlertDialog();
									result.confirm();
									alertShowing = false;
								break;
							}
						}
					};
					
					alertMessage = message;
					dialog = AppUtils.showAlertDialog(CommonWebView.this, alertMessage, dialogClickListener, true);
					alertShowing = true;
					dialog.show();
					
					// Returning true tells WebView the app shows the alert itself, so no default
					// dialog appears and the page waits for result.confirm().
					return true;
				}
				
				@Override
				public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
					// Cancel calls result.cancel(), so the page's confirm() returns false; OK
					// calls result.confirm(), so it returns true.
					OnClickListener dialogClickListener = new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							switch(v.getId()) {
								case R.id.commonConfirmDialog_cancelLayout :
									AppUtils.dismissConfirmDialog();
									result.cancel();
									break;
								case R.id.commonConfirmDialog_okLayout :
									AppUtils.dismissConfirmDialog();
									result.confirm();
									break;
							}
						}
					};
					
					AppUtils.showConfirmDialog(CommonWebView.this, message, dialogClickListener, true).show();
					
					return true;
					
				}
				
				// Both overloads ignore acceptType and capture and go to chooseFile, which offers
				// images only.
				public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType){
					chooseFile(uploadMsg);
				}

				public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture){
					chooseFile(uploadMsg);
				}

				private void chooseFile(ValueCallback<Uri> uploadMsg){
					// Stored on the activity so onActivityResult can answer it; a second request
					// before a result replaces the earlier callback.
					filePathCallback = uploadMsg;

				    //사진 저장 경로
				    String path = Environment.getExternalStorageDirectory()+File.separator+"test";

				    // Photos go into one folder under the external storage root; mkdir creates
				    // only that single level.
				    File file = new File(path);
					if(!file.exists()){
						file.mkdir();
					}

					// Named from the current time in milliseconds, so each launch gets a new file.
					photoFile = new File(file, "photo_" + new Date().getTime()+".jpg");

					// 카메라 
					 final List<Intent> cameraIntents = new ArrayList<Intent>();
					 final Intent captureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
					 final PackageManager packageManager = getPackageManager();
					 // Builds one explicit capture intent per camera activity, each told to write
					 // to photoFile, so every camera app appears beside the gallery entry.
					 final List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
					 for(ResolveInfo res : listCam) {
						 final String packageName = res.activityInfo.packageName;
						 final Intent intent = new Intent(captureIntent);
						 intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
						 intent.setPackage(packageName);
						 intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
						 cameraIntents.add(intent);
						 
					 }
					 
					 // 사진첩
					 Intent i = new Intent(Intent.ACTION_GET_CONTENT); 
		             i.addCategory(Intent.CATEGORY_OPENABLE);
		             i.setType("image/*");
					
		             // 선택 chooser 
					 Intent chooserIntent = Intent.createChooser(i, "File Chooser");
					 // The camera intents become extra initial choices in the same chooser.
					 chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[]{}));
					 
					 startActivityForResult(chooserIntent, 10001);
				}				
			};

		
		webView.setWebChromeClient(wcc);
		
	}

	private class PageWebViewClient extends WebViewClient {
		
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			
			if(isMap) {
				// The label is the configured shop name plus the title, escaped by jsString before
				// being placed inside single quotes.
				String s = AppUtils.jsString(AppConfig.configMap.get(AppConfig.SHOP_NAME) + " " + mTitle);
				// For latitude 37.5, longitude 127.0 and label Shop Cafe this builds
				// javascript:getLocationUpdate('37.5','127.0', 'Shop Cafe').
				String jscr = "javascript:getLocationUpdate('" + latitude + "','" + longitude + "', " + "'" + s + "')";
				AppUtils.log(LogLevel.ERROR, jscr);
				AppUtils.evaluateScript(view, jscr, mValueCallback);
			}
			
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			
			// Links with the custom ad prefix open their load_url parameter in another app through
			// ACTION_VIEW and are not loaded in this view.
			if(url.startsWith("powerappad://powerappAD")){
				// powerappad://powerappAD?load_url= 형식으로 들어옴.
				Uri uri = Uri.parse(url);
				String load_url = uri.getQueryParameter("load_url");

				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(load_url));
				startActivity(intent);
				
				return true;
			}
			else{
				// Every other URL loads in this same WebView; returning true stops the system from
				// also handling it.
				view.loadUrl(url);
				return true;
			}
			
		}

	};
	
}
