/*
 * Shows a delivery page in a WebView and fills it with the user's recent delivery records. The
 * page URL gets a country parameter from the saved locale. Each time a page finishes loading, the
 * WebViewClient starts a DeliveryDataTask. That task posts the user id, a date range ending today
 * and, outside test mode, an encrypted device key to the info API on a background thread. Back on
 * the UI thread it passes the returned data array to the page's insertData function and closes its
 * loading dialog. JavaScript alert and confirm use the app's own dialogs.
 */
package com.quavalio.powerapp.dnddl214;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quavalio.powerapp.http.util.AppConfig;
import com.quavalio.powerapp.http.util.AppUtils;
import com.quavalio.powerapp.http.util.AppUtils.LogLevel;
import com.quavalio.powerapp.http.util.CryptoUtil;
import com.quavalio.powerapp.http.util.HttpRequester;
import com.quavalio.powerapp.http.util.LoadingDialog;
import com.quavalio.powerapp.http.util.PrefStore;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeliveryActivity extends Activity {
	/**
	 * Base page address; onCreate appends the country query to it once.
	 */
	private String url = "https://pushapp2.example/api/delivery/delivery.html";
	
	private WebView webView;
	
	private boolean alertShowing = false;
	private Dialog dialog = null;
	private String alertMessage = null;
	private JsResult jsResult = null;
	
	private OnClickListener dialogClickListener = null;
	/**
	 * Last array text sent to the page; showDeliveries reuses it when a response holds no data
	 * array.
	 */
	private String jsonData;
		
	/**
	 * Logs whatever the insertData call returns.
	 */
	private ValueCallback<String> valueCallback = new ValueCallback<String>() {
		@Override
		public void onReceiveValue(String value) {
			AppUtils.log(LogLevel.DEBUG, "mValueCallback onReceiveValue : " + value);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_blank);

		webView = (WebView) findViewById(R.id.mWebView);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String src) {
				super.onPageFinished(view, src);
				// Runs on every finished load, so a reload or in-page navigation sends another
				// request.
				new DeliveryDataTask(DeliveryActivity.this, view).execute();
			}

			
		});
		
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
	
				// The OK handler dismisses the dialog, confirms the result and clears
				// alertShowing; returning true below keeps WebView's own dialog from showing.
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
				dialog = AppUtils.showAlertDialog(DeliveryActivity.this, alertMessage, dialogClickListener, true);
				alertShowing = true;
				dialog.show();
				
				
				return true;
			}
			
			@Override
			public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
				// Cancel makes the page's confirm() return false, and OK makes it return true.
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
				
				AppUtils.showConfirmDialog(DeliveryActivity.this, message, dialogClickListener, true).show();
				
				return true;
				
			}
		});
		
		PrefStore ps = new PrefStore(this);
		String locale = ps.getString("PREF_SAVED_LOCALE", null);
		// With no saved locale the country defaults to kr, so the page loads with ?country=kr.
		if(locale == null) locale = "kr";
		url += "?country=" + locale;
        webView.loadUrl(url);
	}

	/**
	 * The response is kept in the fields success, message, data and dataArray, which
	 * doInBackground sets and onPostExecute then reads on the UI thread.
	 */
	private class DeliveryDataTask extends AsyncTask<Void, Void, ArrayList<String>> {
		private DeliveryActivity activity;
		private ArrayList<String> results = new ArrayList<String>();
		private Boolean success;
		private String message;
		private WebView webView;
		private LoadingDialog loadingDialog;
		private String data;
		private JSONArray dataArray;
		
		private DeliveryActivity context;
		
		public DeliveryDataTask(DeliveryActivity d, WebView w) {
			activity = d;
			context = d;
			webView = w;
		}
		
		@SuppressWarnings("deprecation")
		@Override
		protected ArrayList<String> doInBackground(Void... params) {
			
			success = false;
			message = "";
			
			// request
			HttpRequester httpRequester = new HttpRequester();
			PrefStore ps = new PrefStore(activity);
			String u_id = ps.getString("PREF_USER_ID", "");
			
			// The stored user id is sent Base64-encoded; Base64.DEFAULT appends a line break,
			// which the non-test branch strips.
			String user_id = Base64.encodeToString(u_id.getBytes(), Base64.DEFAULT);
			
			// The range start comes from a helper given 3, and its first three parts are joined
			// below as fromDay.
			ArrayList<String> endDate = AppUtils.getPastDateParts(3);
			
			Calendar cal = Calendar.getInstance();
			int toyear = cal.get(Calendar.YEAR);
			int tomonth = cal.get(Calendar.MONTH);
			int toDate = cal.get(Calendar.DATE);	
			
			// Calendar.MONTH is zero-based, hence the +1; single digits get a leading zero, so
			// month 3 and day 5 become 03 and 05 and toDay reads the year followed by 0305.
			String month = String.valueOf(tomonth + 1);
			String date = String.valueOf(toDate);
			if (month.length() == 1) month = "0" + String.valueOf(tomonth + 1);
			else month = String.valueOf(tomonth + 1);
			if (date.length() == 1) date = "0" + String.valueOf(toDate);
			else date = String.valueOf(toDate);
			
			// The key text is the device id joined to a fixed tag by a pipe; if encryption throws,
			// m_key keeps this plain text.
			String m_key_str = AppUtils.getDeviceId(context) + "|make_delivery";
			String m_key = m_key_str;
			
			try {
				m_key = CryptoUtil.encrypt(m_key_str, "YOUR_32_CHAR_ENCRYPTION_KEY_HERE");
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
			
			String toDay = String.valueOf(toyear) + month + date;
			String fromDay = endDate.get(0) + endDate.get(1) + endDate.get(2);
			
			String url = AppConfig.BASE_URL + "list/API/powerapp_info.html";
			List<NameValuePair> params2 = new ArrayList<NameValuePair>();
			// Test mode uses a fixed admin id, keeps the line break in user_id and sends no m_key.
			if (AppConfig.isTestMode) {
				params2.add(new BasicNameValuePair("admin_id", "demo_admin"));
				params2.add(new BasicNameValuePair("type", "find_delivery"));			
				params2.add(new BasicNameValuePair("user_id", user_id));
				params2.add(new BasicNameValuePair("start_date", fromDay));
				params2.add(new BasicNameValuePair("end_date", toDay));
			} else {
				params2.add(new BasicNameValuePair("admin_id", AppConfig.ADMIN_ID));
				params2.add(new BasicNameValuePair("type", "find_delivery"));			
				params2.add(new BasicNameValuePair("user_id", user_id.replace("\n", "")));
				params2.add(new BasicNameValuePair("start_date", fromDay));
				params2.add(new BasicNameValuePair("end_date", toDay));
				params2.add(new BasicNameValuePair("m_key", m_key.replace("\n", "")));
			}
			
			// A null response sets success to false; a JSON error leaves whatever fields were
			// already set.
			String response = httpRequester.request(url, 2, params2);

			if (response != null) {
				try {
					JSONObject json = new JSONObject(response);
					this.success = Boolean.valueOf(json.getString("result"));
					this.message = json.getString("msg");
					this.data = json.getString("data");
					// The same data value is kept both as text and as a JSONArray.
					this.dataArray = (JSONArray) json.get("data");
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				this.success = false;
			}
			return this.results;
		}
		 
	    @Override
	    protected void onPostExecute(ArrayList<String> result) {
	    	this.showDeliveries(result);
	    }
	    
	    @Override
	    protected void onPreExecute() {
	    	// Closes any dialog left from an earlier show before opening a new one.
	    	if(loadingDialog != null){
	    		loadingDialog.dismiss();
			}
			loadingDialog = LoadingDialog.show(context,"", "", true, false,null);
	    }

	    protected void showDeliveries(ArrayList<String> result) {
	    	String script = "";
	    	// With no array in the response, the last jsonData is sent again; before any array has
	    	// arrived, the concatenation gives insertData(null).
	    	if(dataArray == null) {
	    		script = "javascript:insertData(" + jsonData + ")";
	    		AppUtils.evaluateScript(webView, script, valueCallback);	    		
	    	} else {
	    		jsonData = dataArray.toString();
	    		script = "javascript:insertData(" + jsonData + ")";
		    	AppUtils.evaluateScript(webView, script, valueCallback);	    		

	    	}
	    	
			// The loading dialog closes only after the script call returns.
			if(loadingDialog != null){
				loadingDialog.dismiss();
			}
	    }
	    
	}

}
