/*
 * Fetches the user's display name from the shop API in the background and stores it under
 * PREF_USER_NAME. onPreExecute shows a loading dialog, and doInBackground sends a GET_USER_NAME
 * request and decrypts the returned name into the userName field. onPostExecute then closes the
 * dialog, saves the name and calls the optional listener. Through the caught failures the name
 * stays null, and it is saved as an empty string in that case.
 */
package com.quavalio.powerapp.http.util;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class UserNameTask extends AsyncTask<Void, Void, String>
{
	public interface UserNameListener{
		void onComplete();
	}

	private Context context;
	private String userId;
	private String userName;
	private LoadingDialog progressDialog;
	private UserNameListener listener;
	
	public UserNameTask(Context context, String userId){
		this.context = context;
		this.userId = userId;
	}

	/**
	 * The listener is optional; the two-argument constructor leaves it null, and completion then
	 * passes silently.
	 */
	public UserNameTask(Context context, String userId, UserNameListener listener){
		this(context, userId);
		this.listener = listener;
	}
	
	protected String fetchUserName(Void... params){
		String encodedUserId = Base64.encodeToString(userId.getBytes(), Base64.DEFAULT);
		
		String url = AppConfig.SHOP_URL + "/list/API/powerapp_join.html";
        HttpRequester requester = new HttpRequester();
        List<NameValuePair> reqHeaders = new ArrayList<NameValuePair>();
        
        reqHeaders.add(new BasicNameValuePair("admin_id", AppConfig.SHOP_ID));
        reqHeaders.add(new BasicNameValuePair("type", "GET_USER_NAME"));
        reqHeaders.add(new BasicNameValuePair("user_id", encodedUserId));
        
        // The same pipe-joined shop id, device id and user id string as the push-consent request,
        // encrypted into q.
        String qParam  = AppConfig.SHOP_ID  + "|" + AppUtils.getDeviceId(context) + "|" + userId;
        
        try {
        	String encryptedQParam = CryptoUtil.encrypt(qParam, "YOUR_ENCRYPTION_KEY");
        	AppUtils.log(AppUtils.LogLevel.ERROR, "qParam : " + encryptedQParam);
        	reqHeaders.add(new BasicNameValuePair("q", encryptedQParam));
           
        	String response = requester.request(url, 2, reqHeaders);
            AppUtils.log(AppUtils.LogLevel.ERROR, "response : " + response);
            // Returning early with the field still null leads applyUserName to store an empty
            // string.
            if (response == null) return userName;
            
            JSONObject jsonObj = new JSONObject(response);
            boolean result = jsonObj.getBoolean("result");
            if(result){
            	JSONObject jsonData = jsonObj.getJSONObject("data");
            	// An empty data object or a false result leaves userName null; a data object
            	// without "name" throws JSONException, which is caught and printed.
            	if(jsonData.length()>0){
            		String encodedName = jsonData.getString("name");
            		AppUtils.log(AppUtils.LogLevel.ERROR, "encodedName : " + encodedName);
            		userName = CryptoUtil.decrypt(encodedName, "YOUR_ENCRYPTION_KEY");
            	}
            }
            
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
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return userName;
	}
	
	protected void applyUserName(String userName){
		if (progressDialog != null) {
            progressDialog.dismiss();
        }
		
		// Uses the field rather than the argument; both hold the same value because fetchUserName
		// returns the field.
		if(this.userName == null || this.userName.length() == 0){
			this.userName = "";
		}

		// Saving happens even on failure, so a previously stored name is replaced by an empty
		// string when the lookup fails.
		PrefStore pref = new PrefStore(context);
		pref.setString("PREF_USER_NAME", this.userName);
		AppUtils.log(AppUtils.LogLevel.ERROR, "User name is " + this.userName);
		
		/* to ensure listener if any is notified */
		if(listener != null){
			listener.onComplete();
		}
	}
	
	@Override
	protected String doInBackground(Void... params)
	{
		return fetchUserName(params);
	}
	
	@Override
	protected void onPostExecute(String userName)
	{
		applyUserName(userName);
	}
	
	@Override
	protected void onPreExecute()
	{
		if (progressDialog != null) {
            progressDialog.dismiss();
        }
		progressDialog = LoadingDialog.show(context, "", "", true, false, null);
	}
}
