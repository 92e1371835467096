/*
 * Shows a web page whose title and URL come from the launching Intent's extras, with a close
 * button that finishes the activity. JavaScript alerts and confirms are answered through the app's
 * own dialogs from AppUtils, and each dialog click confirms or cancels the pending JsResult so the
 * page script can continue. Fullscreen video from the page is placed in a black overlay on the
 * window's decor view. customView and customViewCallback hold that fullscreen state, and Back or
 * exitFullscreen removes it before Back can leave the activity.
 */
package com.quavalio.powerapp.dnddl214;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebChromeClient.CustomViewCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavalio.powerapp.http.util.AppUtils;

public class PopupWebview extends Activity implements OnClickListener{
	
	private WebView webView;
	private TextView titleView;
	private LinearLayout closeLayout;
	private FrameLayout fullscreenContainer;
	private CustomViewCallback customViewCallback;
	private View customView;
	private View progressView;
	
	//alert창 관련
	private boolean alertShowing = false;				//알럿창이 떴나 안떴나를 나타내는 변수
	private Dialog alertDialog = null;					//알럿창
	private String alertMessage = null;					//알럿메시지
	private JsResult alertResult = null;				//알럿창의 결과
	private OnClickListener alertClickListener = null;	//알럿창 옆의 listener
	
	/**
	 * Keeps every navigation inside this WebView: shouldOverrideUrlLoading reloads the requested
	 * URL in the same view and returns true, whatever the scheme, so no outside app is asked to
	 * handle it.
	 */
	private class PageClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}
	}
	
	/**
	 * Undoes onShowCustomView. The overlay is removed from the decor view and both fields are
	 * cleared before the callback is told the view is hidden, so a second call returns early at
	 * the null check. It dereferences customViewCallback, so it relies on onShowCustomView having
	 * set both fields together.
	 */
	private void exitFullscreen() {
		if (customView == null) {
			return;
		}
		FrameLayout decorView = (FrameLayout) getWindow().getDecorView();
		decorView.removeView(fullscreenContainer);
		fullscreenContainer = null;
		customView = null;
		customViewCallback.onCustomViewHidden();
		customViewCallback = null;
	}
	
	/**
	 * 웹뷰 풀스크린
	 */
	private static class BlackOverlay extends FrameLayout {
		public BlackOverlay(Context context) {
			super(context);
			this.setBackgroundColor(context.getResources().getColor(
					android.R.color.black));
		}
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Consuming every touch keeps taps from reaching the activity views underneath while
			// the video covers the screen.
			return true; 
		}
	}
	
	/**
	 * 뒤로가기 클릭
	 */
	public void onBackPressed(){
		// customViewCallback is non-null only while fullscreen video is showing, so the first Back
		// closes the video and a second Back closes the activity.
		if (customViewCallback != null) {
			exitFullscreen();
		}
		else {
			super.onBackPressed();
		}
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.ly_close:
			finish();
			break;
		}
	}

	/**
	 * 웹뷰속성 지정
	 */
	@SuppressWarnings("deprecation")
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.commonview);
		
		Intent i = getIntent();
		// The launching Intent must carry extras, since getExtras() is dereferenced directly.
		// mTitle becomes the header text and mUrl is loaded at the end of onCreate.
		String mTitle = i.getExtras().getString("mTitle");
		String mUrl = i.getExtras().getString("mUrl");
		
		webView = (WebView) findViewById(R.id.common_webview);
		
		TextView make = (TextView)findViewById(R.id.text_make);
		// The text_make view from the shared commonview layout is hidden on this screen.
		make.setVisibility(View.GONE);
		titleView = (TextView)findViewById(R.id.text_top);
		titleView.setText(mTitle);
		
		closeLayout = (LinearLayout)findViewById(R.id.ly_close);
		closeLayout.setOnClickListener(this);

		webView.setVerticalScrollbarOverlay(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setBuiltInZoomControls(true);
		// LOAD_NO_CACHE makes every load go to the network instead of the WebView cache. Wide
		// viewport with overview mode fits wide pages to the screen width.
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setSupportMultipleWindows(true);
		
		webView.setWebViewClient(new PageClient());
		webView.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onShowCustomView(View view, CustomViewCallback callback) {
				super.onShowCustomView(view, callback);
				// Below ICE_CREAM_SANDWICH only the superclass call runs, so no fullscreen overlay
				// is shown there.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

					// If a custom view is already showing, the new one is refused by calling its
					// callback's onCustomViewHidden at once, so at most one overlay sits on the
					// decor view.
					if (customView != null) {
						callback.onCustomViewHidden();
						return;
					}
					FrameLayout.LayoutParams layoutParameters = new FrameLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT);
					
					FrameLayout decorView = (FrameLayout) getWindow()
							.getDecorView();
		
					fullscreenContainer = new BlackOverlay(PopupWebview.this);
					fullscreenContainer.addView(view, layoutParameters);
					decorView.addView(fullscreenContainer, layoutParameters);
		
					// Storing view and callback together is what lets onBackPressed and
					// exitFullscreen detect and close fullscreen.
					customView = view;
					customViewCallback = callback;
				}
			}

			// 네이티브 스타일의 비디오 로딩용 프로그래스바
			@Override
			public View getVideoLoadingProgressView() {
				
				// The progress view is inflated on the first call and the same instance is
				// returned on later calls.
				if (progressView == null) {
					LayoutInflater infalter = LayoutInflater
							.from(PopupWebview.this);
					progressView = infalter.inflate(
							R.layout.custom_progress_dialog, null);
				}
				return progressView;
			}
			
			// alert(YES)
			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					JsResult result) {
				
				final JsResult r = result;
				// The listener reacts only to the dialog's OK layout. It dismisses the dialog and
				// calls confirm, so the page script waiting on alert() resumes.
				alertClickListener = new OnClickListener() {
					@Override
					public void onClick(View v) {
						switch (v.getId()) {
						case R.id.commonAlertDialog_okLayout:
							AppUtils.dismissAlertDialog();
							r.confirm();
							alertShowing = false;
							break;
						}
					}
				};

				alertMessage = message;
				alertDialog = AppUtils.showAlertDialog(PopupWebview.this, alertMessage, alertClickListener, true);
				
				alertShowing = true;
				alertDialog.show();

				// Returning true tells the WebView the alert is handled here, so its default alert
				// dialog is not shown.
				return true;
			}

			// confirm
			@Override
			public boolean onJsConfirm(WebView view, String url, String message,
					final JsResult result) {

				// OK calls confirm and cancel calls cancel, which the page sees as confirm()
				// returning true or false. Clicks on any other view id leave the result pending.
				OnClickListener cl = new OnClickListener() {
					@Override
					public void onClick(View v) {
						switch (v.getId()) {
						case R.id.commonConfirmDialog_cancelLayout:
							AppUtils.dismissConfirmDialog();
							result.cancel();
							break;
						case R.id.commonConfirmDialog_okLayout:
							AppUtils.dismissConfirmDialog();
							result.confirm();
							break;
						}
					}
				};

				Dialog dialog = AppUtils.showConfirmDialog(PopupWebview.this, message, cl, true);

				dialog.show();
				return true;
			};
		});
		// Loading starts only after both clients are set, so the first page already goes through
		// them.
		webView.loadUrl(mUrl);
	}
}
