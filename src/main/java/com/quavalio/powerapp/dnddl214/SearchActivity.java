/*
 * Looks up a user's account from a name and email entered on screen. A click on btn_ok runs
 * validateForm, and only when both fields are filled does it start a FindAccountTask. That task
 * posts the form to a server endpoint off the UI thread while a LoadingDialog shows. On success
 * the server's message appears in an alert whose OK button closes the activity. On failure the
 * message is written into stateView, so the user can correct the form and retry.
 */
package com.quavalio.powerapp.dnddl214;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.JsResult;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.quavalio.powerapp.http.util.AppConfig;
import com.quavalio.powerapp.http.util.AppUtils;
import com.quavalio.powerapp.http.util.HttpRequester;
import com.quavalio.powerapp.http.util.LoadingDialog;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 계정 찾기
 */
@SuppressLint("NewApi") public class SearchActivity extends Activity implements OnClickListener{
	
	private EditText nameEdit;
	private EditText emailEdit;
	private Button submitButton;
	private TextView stateView;
	
	//밸리데이션 실패 여부
	private boolean formInvalid = false;
	
	//alert창 관련
	private boolean alertShowing = false;				//알럿창이 떴나 안떴나를 나타내는 변수
	private Dialog alertDialog = null;					//알럿창
	private String alertMessage = null;					//알럿메시지
	private JsResult alertResult = null;				//알럿창의 결과
	private OnClickListener alertClickListener = null;	//알럿창 옆의 listener
	
	/**
	 *  계정 찾기
	 */
	private class FindAccountTask extends AsyncTask<Void, Integer, Boolean> {
		
		private SearchActivity activity;
		/**
		 * Both fields refer to the same activity. dialogContext is the one used as context for the
		 * loading and alert dialogs.
		 */
		private SearchActivity dialogContext;
		
		/**
		 * result and message are set on the background thread by requestAccount and read by
		 * onResult on the UI thread after onPostExecute.
		 */
		private Boolean result;
		private String message;
		private LoadingDialog progressDialog;

		public FindAccountTask(SearchActivity activity){
			this.activity = activity;
			this.dialogContext = activity;
		}

		/**
		 * Runs on the background thread from doInBackground and reads the two EditTexts directly.
		 * A null reply leaves result false and message empty. A JSONException stops parsing at the
		 * first missing key and keeps whatever was set before it.
		 */
		protected Boolean requestAccount(Void... params){
			
			result = false;
			message = "";

			String user_name = nameEdit.getText().toString();
			String eucuser_name = "";
			byte[] bytes;

			try {
				// The name is turned into EUC-KR bytes and then Base64-encoded, so the server
				// receives ASCII text; Base64.DEFAULT wraps the output and ends it with a newline.
				// If the charset is unavailable, user_name is sent as an empty string.
				bytes = user_name.getBytes("EUC-KR");
				eucuser_name = Base64.encodeToString(bytes,Base64.DEFAULT);
			} 
			catch (UnsupportedEncodingException ex) {
				ex.printStackTrace();
			}
			
			HttpRequester req = new HttpRequester();
	        StringBuffer url = new StringBuffer();
	        url.append("https://");
	        // The host is the configured SERVER name followed by a fixed domain. The path names
	        // the join API, and this lookup is selected through type=find_id_password.
	        url.append(AppConfig.configMap.get(AppConfig.SERVER));
	        url.append(".shop.example");
	        url.append("/list/API/powerapp_join.html");
	            
	        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	        
	        // Test mode differs only in the admin_id value; the other four pairs are the same in
	        // both branches.
	        if(AppConfig.isTestMode == true){
	        	
	        	nameValuePairs.add(new BasicNameValuePair("admin_id","testadmin"));
	            nameValuePairs.add(new BasicNameValuePair("type","find_id_password"));
	            nameValuePairs.add(new BasicNameValuePair("email",emailEdit.getText().toString()));
	            nameValuePairs.add(new BasicNameValuePair("user_name",eucuser_name));
	            nameValuePairs.add(new BasicNameValuePair("url",AppConfig.SHOP_URL));
		        
	        }else{
	        	
	        	nameValuePairs.add(new BasicNameValuePair("admin_id",AppConfig.ADMIN_ID));
	            nameValuePairs.add(new BasicNameValuePair("type","find_id_password"));
	            nameValuePairs.add(new BasicNameValuePair("email",emailEdit.getText().toString()));
	            nameValuePairs.add(new BasicNameValuePair("user_name",eucuser_name));
	            nameValuePairs.add(new BasicNameValuePair("url",AppConfig.SHOP_URL));
	            
	        }
	        
	        // The second argument 2 is passed to HttpRequester as given. A null reply counts as
	        // failure.
	        String jsonString = req.request(url.toString(),2,nameValuePairs);
	        if(jsonString != null){
	        	try{
		            JSONObject replyObj = new JSONObject(jsonString);
		            // Boolean.valueOf gives true only for the text "true", ignoring case; any
		            // other value of result is false.
		            result = Boolean.valueOf(replyObj.getString("result"));
		            message = replyObj.getString("msg");
		        }
		        catch(JSONException e){
		            e.printStackTrace();
		        }
	        }
	        else {
	        	result = false;
	        }
        
			return result;
		}

		protected void onResult(Boolean result){
			
			// Runs on the UI thread from onPostExecute and first dismisses the loading dialog
			// shown in onPreExecute.
			if(progressDialog != null)
				progressDialog.dismiss();
			
			if(result){
				
				// OK on the success alert dismisses it and finishes the activity.
				alertClickListener = new OnClickListener() {
					@Override
					public void onClick(View v) {
						switch (v.getId()) {
						case R.id.commonAlertDialog_okLayout:

							AppUtils.dismissAlertDialog();
							finish();
							alertShowing = false;
							break;
						}
					}
				};

				// The server message is URL-decoded before display, so percent-escapes in msg
				// become characters and plus signs become spaces.
				alertMessage = URLDecoder.decode(this.message);
				alertDialog = AppUtils.showAlertDialog(dialogContext, alertMessage, alertClickListener, true);
				
				alertShowing = true;
				alertDialog.show();
				
			} else {
				// On failure stateView shows the decoded message, which is empty when no reply
				// came back.
				stateView.setText(URLDecoder.decode(this.message));
			}
		}

		@Override
		protected Boolean doInBackground(Void... params){
			return requestAccount(params);
		}	
		@Override
		protected void onPostExecute(Boolean result){
			this.onResult(result);
		}
		@Override
		protected void onPreExecute(){
			if(progressDialog != null)
				progressDialog.dismiss();
			progressDialog = LoadingDialog.show(dialogContext, "", "", true, false, null);
		}	
	}
	
	/**
	 *  @brief : 계정 찾기에 대한 밸리데이션
	 */
	private Boolean validateForm(){
		
		// Returns true when the form is invalid. The name is checked first, so with both fields
		// empty only the name toast appears and focus moves to the name field.
		EditText focusView = null;
		
		if (nameEdit.getText().toString().isEmpty())
		{
			Toast.makeText(SearchActivity.this,	getString(R.string.inputName_txt), Toast.LENGTH_SHORT).show();
			focusView = nameEdit;
			focusView.requestFocus();
			return true;
		}else{
			if(emailEdit.getText().toString().isEmpty()){
				Toast.makeText(SearchActivity.this, getString(R.string.inputEMail_txt), Toast.LENGTH_SHORT).show();
				focusView = emailEdit;
				focusView.requestFocus();
				return true;
			}
		}
		return false;
	}
	
	//클릭
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_ok:
			formInvalid = validateForm();
			// A new task is created on every valid click because an AsyncTask instance can run
			// only once.
			if(formInvalid == false){
				new FindAccountTask(SearchActivity.this).execute();
			}
			break;
		}		
	}
	//띄우기
	protected void onCreate(Bundle savedInstanceState){
	
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);
		
		nameEdit = (EditText)findViewById(R.id.edit_name);
		emailEdit = (EditText)findViewById(R.id.edit_email);
		submitButton = (Button)findViewById(R.id.btn_ok);
		stateView = (TextView)findViewById(R.id.search_state);
		
		submitButton.setOnClickListener(this);
	}
}
