/*
 * Asks before leaving the app in a dialog-style activity whose body is a WebView loading
 * AppConfig.BASE_URL plus popupPath. OK returns RESULT_OK with extra "end" = "Y", and cancel just
 * finishes. JavaScript alert and confirm calls from the page become app dialogs so the page gets a
 * reply, and links containing "click.html" open outside the WebView.
 */
package com.quavalio.powerapp.dnddl214;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.quavalio.powerapp.http.util.AppConfig;
import com.quavalio.powerapp.http.util.AppUtils;

@SuppressLint("NewApi")
public class PopupActivity extends Activity implements View.OnClickListener{
	private Button cancelBtn, okBtn;
	private WebView webView;
	/**
	 * True while a page alert dialog is open; reset when its OK area is tapped.
	 */
	private boolean activity_state = false;
	private Dialog alertDialog = null;
	private String mMessage = null;
	private JsResult mResult = null;
    private View.OnClickListener alertOkBtnClickListener = null;
    
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_no:
			// Finishing without setResult gives the caller RESULT_CANCELED.
			finish();
			break;
		case R.id.btn_ok:
			// This intent starts nothing; it only carries the "end" extra back through setResult.
			Intent intent = new Intent(this, MainActivity.class);
			intent.putExtra("end", "Y");
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, which would otherwise make the platform throw.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			
			// Touches outside the popup do not close it, so only the two buttons end it.
			setFinishOnTouchOutside(false);

		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
		}

		setContentView(R.layout.popup_activity);

		webView = (WebView)findViewById(R.id.webview2);
		okBtn = (Button) findViewById(R.id.btn_ok);
		cancelBtn = (Button) findViewById(R.id.btn_no);


		TextView titleTv =  (TextView)findViewById(R.id.popupActivity_titleTv);
		titleTv.setText(AppUtils.getLocalizedString(this, R.string.exitQuestion_txt));
		okBtn.setText(AppUtils.getLocalizedString(this, R.string.complete_txt));
		cancelBtn.setText(AppUtils.getLocalizedString(this, R.string.cancel_txt));
        
		okBtn.setOnClickListener(this);
		cancelBtn.setOnClickListener(this);

		//WebView 사용 설정
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setSupportMultipleWindows(false);
		webView.getSettings().setDomStorageEnabled(true);
		//글꼴 크기 설정
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// Fixed 100 percent text zoom keeps the page from following the system font size.
			webView.getSettings().setTextZoom(100);
		}

		webView.setWebViewClient(new PopupWebViewClient());

		//Alert 이벤트
		webView.setWebChromeClient(new WebChromeClient(){
			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
				// Only a tap on the dialog's OK layout closes it and confirms the JsResult;
				// returning true tells the WebView the app shows the alert, and the page waits
				// until confirm is called.
				alertOkBtnClickListener = new View.OnClickListener() { // 일반 확인
					@Override
					public void onClick(View v) {
						if (v.getId() == R.id.commonAlertDialog_okLayout) {
							AppUtils.dismissAlertDialog();
							result.confirm();

							activity_state = false;
						}
					}
				};

				mMessage = message;
				alertDialog = AppUtils.showAlertDialog(PopupActivity.this, mMessage, alertOkBtnClickListener, true);
				activity_state = true;
				alertDialog.show();

				return true;

			}

			@Override
			public boolean onJsConfirm(WebView view, String url, String message,
									   final JsResult result) {
				// setCancelable(false) leaves only the two buttons, so the page always gets
				// confirm or cancel.
				new AlertDialog.Builder(PopupActivity.this)
						.setMessage(message)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface di, int i) {
										result.confirm();
									}
								})
						.setNegativeButton(android.R.string.cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface di, int i) {
										result.cancel();
									}
								}).setCancelable(false).create().show();

				return true;
			}

		});

		webView.loadUrl(AppConfig.BASE_URL + AppConfig.popupPath);
	 }

	 private class PopupWebViewClient extends WebViewClient {
		    @Override
		    public boolean shouldOverrideUrlLoading(WebView webView, String url) {

		    	AppUtils.log(AppUtils.LogLevel.ERROR, "shouldOverrideUrlLoading : " + url);
		    
		    	// A "click.html" URL goes to an outside app through ACTION_VIEW; other URLs get
		    	// the default handling, which loads them in this WebView.
		    	if(url.contains("click.html")) {
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(i);

					return true;
				}else{
			 		return super.shouldOverrideUrlLoading(webView, url);
			    }
		    }
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				AppUtils.log(AppUtils.LogLevel.ERROR, "onPageStarted : " + url);
				super.onPageStarted(view, url, favicon);
			}
	
			@Override
			public void onPageFinished(WebView view, String url) {
				AppUtils.log(AppUtils.LogLevel.ERROR, "onPageFinished : " + url);
				super.onPageFinished(view, url);	
			}


	 	}

}
