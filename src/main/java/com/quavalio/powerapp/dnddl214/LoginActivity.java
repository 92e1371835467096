/*
 * Runs the login screen: it collects an id, a password and an optional invite id, signs the user
 * in through two chained background requests, and opens MainActivity with the keys the server
 * returns. A tap on the auth button checks the fields and shows the loading dialog. AuthTask then
 * posts the credentials. On a "Y" answer, its raw pipe-separated reply goes to LoginTask, which
 * posts those tokens along with the invite id and device id and parses the JSON result. Other
 * buttons open search, open the shop in a browser as a guest, fetch join contracts or check an
 * invite id. Every alert reuses the shared alertListener, alertMessage, alertDialog and
 * alertShowing fields, so each new alert overwrites the previous one's values.
 */
package com.quavalio.powerapp.dnddl214;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.JsResult;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.quavalio.powerapp.http.util.AppUtils;
import com.quavalio.powerapp.http.util.AppConfig;
import com.quavalio.powerapp.http.util.HttpRequester;
import com.quavalio.powerapp.http.util.LoadingDialog;
import com.quavalio.powerapp.http.util.PrefStore;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class LoginActivity extends Activity implements OnClickListener, OnCheckedChangeListener {
	private LinearLayout rootLayout;
	private EditText editId, editPassword, editInvite;
	private ImageView okButton, authButton, joinButton, searchButton, guestButton;
	private LinearLayout friendLayout;
	private CheckBox autoLoginCheck;
	/**
	 * inputInvalid holds the last validation result, where true means a field was empty.
	 * alertShowing is set true when an alert is shown and back to false when its OK area is
	 * tapped.
	 */
	private boolean inputInvalid = false, alertShowing = false;
	/**
	 * encodedId is the Base64 form of the typed id. The invite button sets it just before starting
	 * RecommendCheckTask, which reads it.
	 */
	private String encodedId, inviteText;
	/**
	 * Created by the auth button before AuthTask starts. It is dismissed by AuthTask on failure,
	 * or by LoginTask when the second step finishes.
	 */
	private LoadingDialog loadingDialog;
	
	private Dialog alertDialog = null;
	private String alertMessage = null;
	private JsResult jsResult = null;
	
	private OnClickListener alertListener = null;
	/**
	 * Raw USE_INVITATION config value. The key must be present, because equals is called on it;
	 * the exact string "false" hides the checkbox that reveals the invite field.
	 */
	private String joinEnabled;
	/**
	 * Taken from the launching intent and forwarded unchanged to MainActivity; it is null when the
	 * extra is absent.
	 */
	private String directLink;
	
	@SuppressWarnings("deprecation")
	@SuppressLint("WrongViewCast")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		
		rootLayout = (LinearLayout)findViewById(R.id.root_layout);
		// An optional background image stored in the app's private files directory. If the file is
		// missing, the layout keeps its default background.
		String path = getFilesDir() + "/intro.png";
		File bitmapFile = new File(path);
		if (bitmapFile.exists()) {
			Bitmap bitmap = BitmapFactory.decodeFile(path);
			// Uses the deprecated single-argument BitmapDrawable constructor, which is why
			// onCreate suppresses deprecation warnings.
			BitmapDrawable drawable = new BitmapDrawable(bitmap);
			rootLayout.setBackgroundDrawable(drawable);			
		}
		
		editId = (EditText)findViewById(R.id.edit_id);
		editPassword = (EditText)findViewById(R.id.edit_pwd);
		editInvite = (EditText)findViewById(R.id.edit_invite);
		
		friendLayout = (LinearLayout)findViewById(R.id.friend_value);
		autoLoginCheck = (CheckBox)findViewById(R.id.check01);
		okButton = (ImageView)findViewById(R.id.btn_ok);
		authButton = (ImageView)findViewById(R.id.btn_auth);
		joinButton = (ImageView)findViewById(R.id.btn_join);
		searchButton = (ImageView)findViewById(R.id.btn_search);
		guestButton = (ImageView)findViewById(R.id.btn_guest);
		
		okButton.setOnClickListener(this);
		authButton.setOnClickListener(this);
		joinButton.setOnClickListener(this);
		searchButton.setOnClickListener(this);
		autoLoginCheck.setOnCheckedChangeListener(this);
		guestButton.setOnClickListener(this);
		// The invite-check button starts hidden.
		okButton.setVisibility(View.GONE);
		
		joinEnabled = AppConfig.configMap.get(AppConfig.USE_INVITATION);
		if (joinEnabled.equals("false")) {
			autoLoginCheck.setVisibility(View.GONE);
		}
		
		Intent intentFromPush = getIntent();
		directLink = intentFromPush.getStringExtra("direct_link");
	}

	/**
	 * Showing the invite row gives it fresh layout params with a 20-pixel bottom margin and moves
	 * focus into it. Unchecking hides the row and clears the text, so LoginTask then sends an
	 * empty invite id.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			LinearLayout.LayoutParams contentLayoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			contentLayoutParams.bottomMargin = 20;
			friendLayout.setLayoutParams(contentLayoutParams);
			friendLayout.setVisibility(View.VISIBLE);
			editInvite.requestFocus();			
		} else {
			friendLayout.setVisibility(View.GONE);
			editInvite.setText("");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_auth: 
			// The validator returns true when a field is empty, so work continues only on false.
			inputInvalid = validateIdAndPassword();
			if (!inputInvalid) {
				// The dialog stays up across both chained tasks. AuthTask's failure path or
				// LoginTask's onPostExecute closes it.
				loadingDialog = LoadingDialog.show(LoginActivity.this, "", "", true, false, null);
				new AuthTask(this).execute();
			}
			break;
		case R.id.btn_search:
			Intent searchIntent = new Intent(this, SearchActivity.class);
			startActivity(searchIntent);
			break;
		case R.id.btn_guest:
			Intent guestIntent = new Intent(Intent.ACTION_VIEW);
			guestIntent.setData(Uri.parse(AppConfig.SHOP_URL + "/m/"));
			startActivity(guestIntent);
			// Finishing here means the back button does not return to the login screen after the
			// browser opens.
			finish();
			break;
		case R.id.btn_join:
			// Boolean.valueOf is true only for "true", ignoring case. A missing key or any other
			// value shows the already-joined alert instead of fetching contracts.
			boolean is_db = Boolean.valueOf(AppConfig.configMap.get(AppConfig.IS_JOIN));
			if (is_db) {
				new JoinContractTask(this).execute();
			} else {
				alertListener = new OnClickListener() {
					@Override
					public void onClick(View v) {
						switch (v.getId()) {
						case R.id.commonAlertDialog_okLayout:
							AppUtils.dismissAlertDialog();
							alertShowing = false;
							break;
						}
					}
				};
				
				alertMessage = getString(R.string.loginDoAlreadyJoin_txt);
				alertDialog = AppUtils.showAlertDialog(LoginActivity.this, alertMessage, alertListener, true);
				alertShowing = true;
				alertDialog.show();
			}
			break;
		case R.id.btn_ok:
			inputInvalid = validateInviteId();
			if (!inputInvalid) {
				inviteText = editInvite.getText().toString();
				String orgiId = editId.getText().toString();
				// Base64.DEFAULT output ends with a newline, and the bytes come from the platform
				// default charset.
				encodedId = Base64.encodeToString(orgiId.getBytes(), Base64.DEFAULT);
				new RecommendCheckTask(this).execute();
			}
			break;
		}
	}

	/**
	 * Checks the id before the password, so only the first empty field gets a toast and focus. For
	 * example, if both are empty, only the id message appears. Returns true when a field is empty.
	 */
	private boolean validateIdAndPassword() {
		boolean isEmpty = false;
		View targetView = null;
		
		if (editId.getText().toString().isEmpty()) {
			Toast.makeText(LoginActivity.this, getString(R.string.inputId_txt), Toast.LENGTH_SHORT).show();
			isEmpty = true;
			targetView = editId;
		} else if (editPassword.getText().toString().isEmpty()) {
			Toast.makeText(LoginActivity.this, getString(R.string.inputPasswd_txt), Toast.LENGTH_SHORT).show();
			isEmpty = true;
			targetView = editPassword;
		}
		
		if (isEmpty) {
			targetView.requestFocus();
		}
		return isEmpty;
	}
	
	/**
	 * Returns true and focuses the invite field when it is empty; otherwise returns false without
	 * side effects.
	 */
	private boolean validateInviteId() {
		boolean isEmpty = false;
		View targetView = null;
		
		if (editInvite.getText().toString().isEmpty()) {
			Toast.makeText(LoginActivity.this, getString(R.string.inputFriendId_txt), Toast.LENGTH_SHORT).show();
			isEmpty = true;
			targetView = editInvite;
		}
		
		if (isEmpty) {
			targetView.requestFocus();
		}
		return isEmpty;
	}
	
	/**
	 * First login step: sends the id and password and hands a successful reply to LoginTask.
	 */
	private class AuthTask extends AsyncTask {
		private LoginActivity activity, ownerActivity;
		
		public AuthTask(LoginActivity activity) {
			this.activity = this.ownerActivity = activity;
		}
		
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Object doInBackground(Object... params) {
			return requestAuth();
		}
		
		private String requestAuth() {
			String resultString = null;	
			
			HttpRequester httpRequester = new HttpRequester();
			String reqUrl = "https://ssl.shopservice.example/ssl/msecure_ssl.html";
			// This value 2 is the timeout handed to HttpRequester for this request.
			int timeOutSeconds = 2;
			
			PrefStore prefs;
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("sslip", AppConfig.SSL_IP));
			params.add(new BasicNameValuePair("ok", "shopservice"));
			// Test mode only swaps the sslid value for a fixed test one; id and password are sent
			// the same way in both branches.
			if (AppConfig.isTestMode) {
				params.add(new BasicNameValuePair("sslid", "testdb"));
				params.add(new BasicNameValuePair("id", editId.getText().toString()));
				params.add(new BasicNameValuePair("passwd", editPassword.getText().toString()));
				prefs = new PrefStore(LoginActivity.this);
			} else {
				params.add(new BasicNameValuePair("sslid", AppConfig.SHOP_ID));
				params.add(new BasicNameValuePair("id", editId.getText().toString()));
				params.add(new BasicNameValuePair("passwd", editPassword.getText().toString()));
				prefs = new PrefStore(LoginActivity.this);
			}
			// The trimmed id is saved before the request runs, so it is stored even when login
			// fails.
			prefs.setString("PREF_USER_ID", editId.getText().toString().trim());
			
			resultString = httpRequester.request(reqUrl, timeOutSeconds, params);
			return resultString;
		}
		
		protected void onPostExecute(Object data) {
			String resultString = (String) data;
			// response format: success|msecure_key|mkey, or a failure token and the message
			StringTokenizer tokens = new StringTokenizer(resultString == null ? "" : resultString, "|");
			// A null reply yields no tokens, so success is "" and the failure alert shows the
			// generic text.
			String success = tokens.hasMoreTokens() ? tokens.nextToken() : "";
			
			// Only the exact token "Y" continues to the second login step; any other answer ends
			// the login with the server's message.
			if (success.equals("Y")) {
				// The whole raw reply is passed on, and LoginTask splits it again on "|".
				new LoginTask(LoginActivity.this).execute(resultString);
			} else {
				loadingDialog.dismiss();
				// The second token, if present, becomes the alert text. For example, "N|bad%20id"
				// shows "bad id", while a bare "N" shows the generic failure string.
				showLoginFailure(tokens.hasMoreTokens() ? tokens.nextToken() : null);
			}
		}
	}
	
	/**
	 * Second login step: exchanges AuthTask's tokens for session keys and routes to MainActivity
	 * or a failure alert.
	 */
	private class LoginTask extends AsyncTask {
		private String secureKey, mkey;
		private Boolean loginSuccess;
		private String loginMessage;
		
		private LoginActivity owner, ownerActivity;
		
		public LoginTask(LoginActivity activity) {
			this.owner = this.ownerActivity = activity;
		}
		
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Object doInBackground(Object... params) {
			return requestLogin((String) params[0]);
		}
		
		/**
		 * Requires at least three "|" tokens, because nextToken throws when fewer exist. The reply
		 * is known to start with "Y".
		 */
		private Boolean requestLogin(String resultString) {
			loginSuccess = false;
			StringTokenizer tokens = new StringTokenizer(resultString, "|");
			String success = tokens.nextToken();
			String msecure_key = tokens.nextToken();
			String mkey = tokens.nextToken();
			String rawInviteId = editInvite.getText().toString();
			String inviteId = "";
			try {
				// The invite id is URL-encoded as EUC-KR and then Base64-encoded below. An empty
				// field sends the Base64 of an empty string.
				inviteId = URLEncoder.encode(rawInviteId, "euc-kr");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			
			HttpRequester httpRequester = new HttpRequester();
			String httpMethod = "https://";
			// The host prefix comes from the SERVER config value.
			String reqUrl = httpMethod + AppConfig.configMap.get(AppConfig.SERVER) + ".shopservice.example/list/API/powerapp_login.html";
			int timeOutSeconds = 2;
			
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("success", success));
			params.add(new BasicNameValuePair("msecure_key", msecure_key));
			params.add(new BasicNameValuePair("mkey", mkey));
			if (AppConfig.isTestMode) {
				params.add(new BasicNameValuePair("db", "testdb"));
				params.add(new BasicNameValuePair("url", "testdb.example"));
				params.add(new BasicNameValuePair("invite_user", Base64.encodeToString(inviteId.getBytes(), Base64.DEFAULT)));
			} else {
				params.add(new BasicNameValuePair("db", AppConfig.SHOP_ID));
				params.add(new BasicNameValuePair("url", AppConfig.COMPANY_DB_HOST));
				params.add(new BasicNameValuePair("invite_user", Base64.encodeToString(inviteId.getBytes(), Base64.DEFAULT)));
			}
			params.add(new BasicNameValuePair("uuid", AppUtils.getDeviceId(this.ownerActivity)));
			String response = httpRequester.request(reqUrl, timeOutSeconds, params);
			
			// A null response leaves loginSuccess false and loginMessage null, so the failure
			// alert falls back to the generic text.
			if (response != null) {
				try {
					JSONObject jObj = new JSONObject(response);
					String result = jObj.getString("result");
					loginSuccess = Boolean.valueOf(result);
					// These assignments fill the task's fields, not the locals above. this.mkey is
					// needed because the local mkey shadows the field, and onPostExecute reads the
					// fields.
					if (loginSuccess) {
						loginMessage = jObj.getString("msg");
						secureKey = jObj.getString("msecure_key");
						this.mkey = jObj.getString("mkey");
					} else {
						loginMessage = jObj.getString("msg");
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// Missing keys or malformed JSON count as failure. loginMessage keeps whatever
					// was read before the exception, possibly null.
					loginSuccess = false;
				}
			}
			return loginSuccess;
		}

		protected void onPostExecute(Object data) {
			Boolean success = (Boolean) data;
			
			if (loadingDialog != null) {
				loadingDialog.dismiss();
			}
			
			if (success) {
				PrefStore prefs = new PrefStore(this.ownerActivity);
				// The auto-login flag is written as "Y" only when no value is stored yet; an
				// existing value is kept.
				String value = prefs.getString("PREF_AUTOLOGIN_VALUE", "");
				if (value.isEmpty()) {
					prefs.setString("PREF_AUTOLOGIN_VALUE", "Y");
				}
				
				// With an empty message, MainActivity opens at once. Otherwise the message is
				// shown first, and its OK area opens MainActivity with the same extras.
				if (loginMessage.trim().isEmpty()) {
					Intent intent = new Intent(LoginActivity.this, MainActivity.class);
					intent.putExtra("msecurekey", secureKey);
					intent.putExtra("mkey", mkey);
					intent.putExtra("direct_link", directLink);
					intent.putExtra("status", true);
					startActivity(intent);
					finish();
				} else {
					alertListener = new OnClickListener() {
						@Override
						public void onClick(View v) {
							switch (v.getId()) {
							case R.id.commonAlertDialog_okLayout:
								AppUtils.dismissAlertDialog();
								Intent intent = new Intent(LoginActivity.this, MainActivity.class);
								intent.putExtra("msecurekey", secureKey);
								intent.putExtra("mkey", mkey);
								intent.putExtra("direct_link", directLink);
								intent.putExtra("status", true);
								startActivity(intent);
								finish();
								
								alertShowing = false;
								break;
							}
						}
					};
					
					// The single-argument decode uses the platform default charset.
					alertMessage = URLDecoder.decode(loginMessage);
					alertDialog = AppUtils.showAlertDialog(LoginActivity.this, alertMessage, alertListener, true);
					alertShowing = true;
					alertDialog.show();
				}
			} else {
				showLoginFailure(loginMessage);
			}
		}
	}

	/** The server's URL-encoded message, or a general one when there is none, in an alert. */
	private void showLoginFailure(String message) {
		alertListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.commonAlertDialog_okLayout:
					AppUtils.dismissAlertDialog();
					alertShowing = false;
					break;
				}
			}
		};
		
		// A null message means the server sent none, or the request failed, so the localized
		// generic failure text is used.
		alertMessage = message == null ? getString(R.string.loginFail_txt) : URLDecoder.decode(message);
		alertDialog = AppUtils.showAlertDialog(LoginActivity.this, alertMessage, alertListener, true);
		alertShowing = true;
		alertDialog.show();
	}
	
	/**
	 * Asks the server whether the invite id is valid for the typed user id, then shows the
	 * server's message in an alert.
	 */
	private class RecommendCheckTask extends AsyncTask {
		private LoginActivity activity, ownerActivity;
		private LoadingDialog progressDialog;
		
		private Boolean recommendResult = false, inviteResult = false;
		private String recommendMessage;
		
		public RecommendCheckTask(LoginActivity activity) {
			this.activity = this.ownerActivity = activity;
		}
		
		@Override
		protected void onPreExecute() {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			progressDialog = LoadingDialog.show(this.ownerActivity, "", "", true, false, null);
		}
		
		@Override
		protected Object doInBackground(Object... arg0) {
			return checkRecommend();
		}
		
		private Boolean checkRecommend() {
			HttpRequester httpRequester = new HttpRequester();
			String reqUrl = AppConfig.SHOP_URL + "/list/API/powerapp_info.html";
			int timeOutSeconds = 2;
			
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			if (AppConfig.isTestMode) {
				params.add(new BasicNameValuePair("admin_id", "testdb"));
				params.add(new BasicNameValuePair("type", "check_recommend_id"));
				// encodedId was set by the invite button just before this task started.
				params.add(new BasicNameValuePair("user_id", encodedId));
				String invite_id = editInvite.getText().toString();
				invite_id = Base64.encodeToString(invite_id.getBytes(), Base64.DEFAULT);
				params.add(new BasicNameValuePair("invite_id", invite_id));
				params.add(new BasicNameValuePair("uuid", AppUtils.getDeviceId(this.ownerActivity)));
			} else {
				params.add(new BasicNameValuePair("admin_id", AppConfig.SHOP_ID));
				params.add(new BasicNameValuePair("type", "check_recommend_id"));
				params.add(new BasicNameValuePair("user_id", encodedId));
				String invite_id = editInvite.getText().toString();
				invite_id = Base64.encodeToString(invite_id.getBytes(), Base64.DEFAULT);
				params.add(new BasicNameValuePair("invite_id", invite_id));
				params.add(new BasicNameValuePair("uuid", AppUtils.getDeviceId(this.ownerActivity)));
			}
				
			String response = httpRequester.request(reqUrl, timeOutSeconds, params);
			
			// With a null response, recommendResult stays false and recommendMessage stays null,
			// which leads to the network-error text.
			if (response != null) {
				try {
					JSONObject obj = new JSONObject(response);
					String result = obj.getString("result");
					recommendResult = Boolean.valueOf(result);
					// getString throws on a missing key, so parsing stops partway. For example, a
					// reply without "invite_result" keeps the result and message but leaves
					// inviteResult false.
					recommendMessage = obj.getString("msg");
					
					String inviteResultString = obj.getString("invite_result");
					inviteResult = Boolean.valueOf(inviteResultString);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			return recommendResult;
		}

		protected void onPostExecute(Object data) {
			Boolean sucess = (Boolean) data;
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			
			if (sucess) {
				// When the invite is accepted, tapping OK also hides the auto-login checkbox. The
				// invite row itself stays as it is.
				if (inviteResult) {
					alertListener = new OnClickListener() {
						@Override
						public void onClick(View v) {
							switch (v.getId()) {
							case R.id.commonAlertDialog_okLayout:
								autoLoginCheck.setVisibility(View.GONE);
								
								AppUtils.dismissAlertDialog();
								alertShowing = false;
								break;
							}
						}
					};
				} else {
					alertListener = new OnClickListener() {
						@Override
						public void onClick(View v) {
							switch (v.getId()) {
							case R.id.commonAlertDialog_okLayout:
								AppUtils.dismissAlertDialog();
								alertShowing = false;
								break;
							}
						}
					};
				}
			} else {
				alertListener = new OnClickListener() {
					@Override
					public void onClick(View v) {
						switch (v.getId()) {
						case R.id.commonAlertDialog_okLayout:
							AppUtils.dismissAlertDialog();
							alertShowing = false;
							break;
						}
					}
				};
			}

			// The message is shown the same way in every branch; only the listener attached to OK
			// differs.
			alertMessage = recommendMessage == null ? getString(R.string.networkError_txt) : URLDecoder.decode(recommendMessage);
			alertDialog = AppUtils.showAlertDialog(LoginActivity.this, alertMessage, alertListener, true);
			alertShowing = true;
			alertDialog.show();
		}
	}
	
	/**
	 * Fetches the join contract texts from the "data" array of the info API.
	 */
	private class JoinContractTask extends AsyncTask {
		private JSONArray contracts;
		private ArrayList<String> contractList;
		
		private LoginActivity activity, ownerActivity;
		
		public JoinContractTask(LoginActivity activity) {
			this.activity = this.ownerActivity = activity;
			contractList = new ArrayList<String>();
		}
		
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Object doInBackground(Object... params) {
			return loadJoinContracts();
		}
		
		private ArrayList<String> loadJoinContracts() {
			HttpRequester httpRequester = new HttpRequester();
			String httpMethod = AppConfig.SHOP_URL;
			String reqUrl = httpMethod + "/list/API/powerapp_info.html";
			
			int timeOutSeconds = 2;
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			if (AppConfig.isTestMode) {
				params.add(new BasicNameValuePair("admin_id", "testdb"));
				params.add(new BasicNameValuePair("type", "get_join_contract"));
			} else {
				params.add(new BasicNameValuePair("admin_id", AppConfig.SHOP_ID));
				params.add(new BasicNameValuePair("type", "get_join_contract"));
			}
			String response = httpRequester.request(reqUrl, timeOutSeconds, params);
			
			if (response != null) {
				try {
					JSONObject obj = new JSONObject(response);
					contracts = obj.getJSONArray("data");
					// Each array element is stored as its toString form. A JSON error midway keeps
					// the entries already added.
					for (int i = 0; i < contracts.length(); i++) {
						contractList.add(contracts.get(i).toString());
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return contractList;
		}
		
		@SuppressWarnings("unchecked")
		protected void onPostExecute(Object data) {
			ArrayList<String> lists = (ArrayList<String>) data;
			
			// The activity finishes once the request returns, including when the list is empty or
			// the request failed.
			LoginActivity.this.finish();
		}
	}
}
