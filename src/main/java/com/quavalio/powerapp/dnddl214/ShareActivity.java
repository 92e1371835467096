/*
 * Opens the URL from the launching Intent in a popup WebView created on demand. onCreate sets up
 * the main WebView and then runs window.open on that URL. onCreateWindow then builds popupWebView,
 * hides the main view, adds the popup to base_frame and hands it back through the transport
 * message. Links with http or https stay in the WebView, and any other scheme goes to
 * AppUtils.startApp as an ACTION_VIEW Intent. The popup drives the progress bar, a close request
 * from its script finishes the activity, and Back moves through the popup's history unless type is
 * delivery.
 */
package com.quavalio.powerapp.dnddl214;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.quavalio.powerapp.http.util.AppConfig;
import com.quavalio.powerapp.http.util.AppUtils;

import org.json.JSONObject;

public class ShareActivity extends Activity {

	/****************************************************************
	 * Variable Declarations
	 ***************************************************************/
	
	private String url = "";	//url
	private String type = "";	//type(delivery)
	
	private WebView webView;
	private WebView popupWebView;
	private ProgressBar progressBar;
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_share);
		
		url = getIntent().getStringExtra("url");
		type = getIntent().getStringExtra("type");
		
		this.webView = (WebView)this.findViewById(R.id.webView);
		
		this.progressBar = (ProgressBar)this.findViewById(R.id.progress);
		this.progressBar.setProgressDrawable(this.getResources().getDrawable(R.drawable.custom_progress));
		
		this.webView.getSettings().setJavaScriptEnabled(true);
		this.webView.getSettings().setSupportMultipleWindows(true);
		this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		
		//user agent 설정
		String customName = this.webView.getSettings().getUserAgentString();	//현재 user agent 가져옴
		// The app's USER_AGENT is appended after a space to the default agent string, so the
		// standard tokens remain and the app's token follows them.
		this.webView.getSettings().setUserAgentString(customName + " " + AppConfig.USER_AGENT);
		
		this.webView.setWebViewClient(new WebViewClient() {		
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					
					// For http and https the default handling applies, so the WebView loads the
					// page itself. Other schemes are handed to an outside app and true is
					// returned, so the WebView does not try to load them.
					if ((url != null) && (url.startsWith("http://") || url.startsWith("https://"))){	
						return super.shouldOverrideUrlLoading(view, url);
					}
					else {
						//http(s)가 아닌 scheme은 외부 앱으로 연다
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse(url));
						AppUtils.startApp(ShareActivity.this, i);
						return true;
					}
				}
		});
		webView.setWebChromeClient(new WebChromeClient() {	//새창 띄우기 설정
			
			@Override
			public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
				
				// The field always points to the newest popup, which onKeyDown uses for Back
				// navigation.
				popupWebView = new WebView(ShareActivity.this);
				
				//새창 설정 지정
				popupWebView.getSettings().setAllowFileAccess(true);
				popupWebView.getSettings().setDatabaseEnabled(true);
				popupWebView.getSettings().setJavaScriptEnabled(true);
				popupWebView.getSettings().setDomStorageEnabled(true);
				popupWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
				popupWebView.getSettings().setSupportMultipleWindows(true);
				popupWebView.getSettings().setAppCacheEnabled(true);
				popupWebView.getSettings().setUseWideViewPort(true);
				popupWebView.getSettings().setBuiltInZoomControls(true); //줌 컨트롤
				popupWebView.getSettings().setDisplayZoomControls(false); //웹뷰 화면확대 시 + - 보이지 않게
				
				//js 지정
				popupWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
				
				popupWebView.setWebChromeClient(new WebChromeClient(){
					@Override
					public void onProgressChanged(WebView view, int newProgress) {
						// The popup's page progress, 0 to 100, drives the shared progress bar; the
						// main WebView has no progress handler.
						progressBar.setProgress(newProgress);
					}
					
					@Override
					public void onCloseWindow(WebView window) {
						super.onCloseWindow(window);

						// A window.close() from the popup's script ends the whole activity instead
						// of returning to the hidden main view.
						finish();
					}
				});
				popupWebView.setWebViewClient(new WebViewClient() { //웹뷰 url 처리 설정		
						@Override
						public void onPageStarted(WebView view, String url, Bitmap favicon) {
							super.onPageStarted(view, url, favicon);

							progressBar.setVisibility(View.VISIBLE);
						}
				
						@Override
						public void onPageFinished(WebView view, String url) {
							super.onPageFinished(view, url);

							progressBar.setVisibility(View.INVISIBLE);
						}
				
						@Override
						public boolean shouldOverrideUrlLoading(WebView view, String url) {
							if ((url != null) && (url.startsWith("http://") || url.startsWith("https://"))){	
								return super.shouldOverrideUrlLoading(view, url);
							}
							else {
								//http(s)가 아닌 scheme은 외부 앱으로 연다
								Intent i = new Intent(Intent.ACTION_VIEW);
								i.setData(Uri.parse(url));
								AppUtils.startApp(ShareActivity.this, i);
								return true;
							}
						}		
				});
				
				// The transport carried by resultMsg receives the new view. sendToTarget then
				// completes the window creation, so the opener's window.open loads into
				// popupWebView.
				WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
				
				// The main view is hidden, so only the popup shows in base_frame.
				webView.setVisibility(View.GONE);

				FrameLayout base_sub = (FrameLayout) findViewById(R.id.base_frame);
				base_sub.addView(popupWebView);

				transport.setWebView(popupWebView);

				resultMsg.sendToTarget();
				return true;
			}
		});
		// JSONObject.quote wraps the URL in double quotes and escapes it as a string literal, so
		// quotes or backslashes in the URL stay inside the string. The resulting window.open call
		// is what triggers onCreateWindow.
		this.webView.loadUrl("javascript:window.open("+JSONObject.quote(url)+")");	//javascript:window.open(URL);
	}
	
	@Override
	public void onPostResume(){
		super.onPostResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		try{
			// With type delivery, Back finishes the activity at once and still falls through to
			// super.onKeyDown. Otherwise Back steps back in the popup's history while it has one.
			// If no popup exists yet, the resulting exception is caught and the activity finishes.
			if(type != null && type.equals("delivery") && keyCode == KeyEvent.KEYCODE_BACK){
				finish();
			}else if ((keyCode==KeyEvent.KEYCODE_BACK)&& popupWebView.canGoBack()){
				popupWebView.goBack();
				return true;
			}
		}catch(Exception e){
			finish();
		}
		// Keys not consumed above, including Back when the popup has no history, get the default
		// handling, which for Back closes the activity.
		return super.onKeyDown(keyCode, event);
	}
}
