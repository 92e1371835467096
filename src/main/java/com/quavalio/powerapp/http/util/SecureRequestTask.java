/*
 * Runs a two-step push confirmation. The outer task encrypts the key passed to execute, posts it
 * with the stored user id and the device id, and on a non-null reply starts the inner
 * PushVerifyTask with that reply. The inner task splits the reply on "|", posts the three parts to
 * the configured server, and reads a JSON result and message. On success it notifies the push
 * handler and, when a web view is set, marks the database row as checked; after two seconds it
 * then loads the redirect address or opens the push history screen. The setter values are read
 * only when verification finishes.
 */
package com.quavalio.powerapp.http.util;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import com.quavalio.powerapp.database.PushDatabase;
import com.quavalio.powerapp.dnddl214.PushHistoryActivity;
import com.quavalio.powerapp.dnddl214.PushHistoryActivity.ItemCheckHandler;
import com.quavalio.powerapp.dnddl214.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SecureRequestTask extends AsyncTask<String, String, String>
{
	private WebView webView;
	private LoadingDialog progressDialog;
	private ItemCheckHandler pushHandler;
	/**
	 * Row id that is marked as checked on success and sent as arg1 of the push handler message.
	 */
	private int databaseId;
	private String redirectUrl;
	
	private Context context;
	
	/**
	 * Sent as arg2 of the push handler message; stays 0 with the two-argument constructor.
	 */
	private int extra = 0;
	
	public SecureRequestTask(Context context, int dbId)
	{
		this.context = context;
		this.databaseId = dbId;
	}
	
	public SecureRequestTask(Context context, int dbId, int extra)
	{
		this.context = context;
		this.databaseId = dbId;
		this.extra = extra;
	}
	
	@Override
	protected void onPreExecute() 
	{
		if(this.progressDialog != null)
		{
			this.progressDialog.dismiss();
		}
		
		this.progressDialog = LoadingDialog.show(this.context, "", "", true, false, null);
	}
	
	@Override
	protected String doInBackground(String... params) 
	{
		return this.requestSecureKey(params);
	}
	
	@Override
	protected void onPostExecute(String result)
	{
		this.showResult(result);
	}
	
	/**
	 * Expects the key to send in params[0]. If encryption throws, the error is printed and rkey
	 * stays empty, so the request is still sent with an empty rkey.
	 */
	protected String requestSecureKey(String... params)
	{
		String result;
		
		HttpRequester request = new HttpRequester();
		
		String rkey = "";
		
		try { rkey = CryptoUtil.encrypt(params[0], "YOUR_ENCRYPTION_KEY");
		} catch (InvalidKeyException e) { e.printStackTrace();
		} catch (UnsupportedEncodingException e) { e.printStackTrace();
		} catch (NoSuchAlgorithmException e) { e.printStackTrace();
		} catch (NoSuchPaddingException e) { e.printStackTrace();
		} catch (InvalidAlgorithmParameterException e) { e.printStackTrace();
		} catch (IllegalBlockSizeException e) { e.printStackTrace();
		} catch (BadPaddingException e) { e.printStackTrace(); }
		
		PrefStore pref = new PrefStore(context);
		String name = pref.getString("PREF_USER_ID", "");
		String userName = "";
		// The stored user id is URL-encoded as EUC-KR; if that encoding is unsupported, an empty
		// user_id is sent.
		try { userName = URLEncoder.encode(name, "euc-kr");
		} catch (UnsupportedEncodingException e1) { e1.printStackTrace(); }
		
		
		
		String url = "https://ssl.vendor.example/ssl/msecure_ssl.html";
		
		List<NameValuePair> paramList = new ArrayList<NameValuePair>();
        // Both branches add the same five parameters in the same order, so test mode does not
        // change this request.
        if(AppConfig.isTestMode)
        {
	        paramList.add(new BasicNameValuePair("rkey", rkey));
	        paramList.add(new BasicNameValuePair("ok", "vendor"));
	        paramList.add(new BasicNameValuePair("user_id", userName));
	        paramList.add(new BasicNameValuePair("admin_id", AppConfig.SHOP_ID));
	        paramList.add(new BasicNameValuePair("uuid", AppUtils.getDeviceId(this.context)));
        }
        else
        {
	        paramList.add(new BasicNameValuePair("rkey", rkey));
	        paramList.add(new BasicNameValuePair("ok", "vendor"));
	        paramList.add(new BasicNameValuePair("user_id", userName));
	        paramList.add(new BasicNameValuePair("admin_id", AppConfig.SHOP_ID));
	        paramList.add(new BasicNameValuePair("uuid", AppUtils.getDeviceId(this.context)));
        }
        // The reply, possibly null, reaches showResult on the UI thread.
        result = request.request(url, 2, paramList);
        
        return result;
	}

	public void setWebView(WebView webView) 
	{
		this.webView = webView;
	}
	
	public void setPushHandler(ItemCheckHandler pushHandler) 
	{
		this.pushHandler = pushHandler;
	}
	
	public void setRedirectUrl(String url)
	{
		this.redirectUrl = url;
	}

	protected void showResult(String result)
	{
		if(this.progressDialog != null)
		{
			this.progressDialog.dismiss();
		}
		
		// A null reply ends the flow once the dialog closes, with no alert and no handler message.
		if(result != null)
		{
			PushVerifyTask verifyTask = new PushVerifyTask(this.context);
			verifyTask.execute(result);
		}
	}
	
	private class PushVerifyTask extends AsyncTask<String, String, Boolean>
	{
		private String message = "";
		private Boolean result;
		private Context context;
		private LoadingDialog progressDialog;
		
		public PushVerifyTask(Context context)
		{
			this.context = context;
		}
		
		@Override
		protected void onPreExecute() 
		{
			if(this.progressDialog != null)
			{
				this.progressDialog.dismiss();
			}
			
			this.progressDialog = LoadingDialog.show(this.context, "", "", true, false, null);
		}
		
		@Override
		protected Boolean doInBackground(String... params) 
		{
			return this.verifyPush(params);
		}
		
		@Override
		protected void onPostExecute(Boolean result)
		{
			this.showVerifyResult(result);
		}
		
		protected Boolean verifyPush(String... params)
		{
			this.result = false;
			
			// StringTokenizer drops empty fields, so "1||k" yields two tokens and fails the
			// three-part check below, which leaves the result false.
			StringTokenizer tokenizer = new StringTokenizer(params[0], "|");
			
			List<String> verifyParams = new ArrayList<String>();
			while(tokenizer.hasMoreTokens())
			{
				verifyParams.add(tokenizer.nextToken());
			}
			
			if(verifyParams.size() == 3)
			{
				String success = verifyParams.get(0);
				String msecureKey = verifyParams.get(1);
				String mKey = verifyParams.get(2);
				
				HttpRequester request = new HttpRequester();
				
				// The host name is built from the SERVER config value used as a subdomain.
				String url = "https://" + AppConfig.configMap.get(AppConfig.SERVER) + ".vendor.example/list/API/powerapp_push.html";
				
				List<NameValuePair> paramList = new ArrayList<NameValuePair>();
		        paramList.add(new BasicNameValuePair("success", success));
		        paramList.add(new BasicNameValuePair("msecure_key", msecureKey));
		        paramList.add(new BasicNameValuePair("mkey", mKey));
		        
		        String responseStr = request.request(url, 2, paramList);
		        
		        if(responseStr != null)
		        {
		        	try
					{	        	
			        	JSONObject json = new JSONObject(responseStr);
			        	
			        	// Boolean.valueOf gives true only for "true", ignoring case. A missing key
			        	// throws JSONException and keeps whatever was set before it, so the result
			        	// can already be true when only "msg" is missing.
			        	this.result = Boolean.valueOf(json.getString("result"));
			        	this.message = json.getString("msg");
					}
					catch (JSONException e) { e.printStackTrace(); }	
		        }
		        else
		        {
		        	this.result = false;
		        }
				
			}
			
			return this.result;
		}
		
		protected void showVerifyResult(Boolean result)
		{
			if(this.progressDialog != null)
			{
				this.progressDialog.dismiss();
			}
			
			View.OnClickListener listener;
			// On failure the alert shows the decoded server message, which is empty when no
			// message was parsed.
			if(!result)
			{
				listener = new View.OnClickListener() 
				{
					public void onClick(View v) 
					{
						switch(v.getId())
						{
							case R.id.commonAlertDialog_okLayout:
							{
								AppUtils.dismissAlertDialog();
							}
							break;
						}
					}
				};
			}
			else
			{
				if(SecureRequestTask.this.pushHandler != null)
				{
					// what is 0, arg1 carries the database id and arg2 the extra value.
					Message msg = new Message();
					msg.what = 0;
					msg.arg1 = SecureRequestTask.this.databaseId;
					msg.arg2 = SecureRequestTask.this.extra;
					SecureRequestTask.this.pushHandler.sendMessage(msg);
				}
				
				if(SecureRequestTask.this.webView != null)
				{
					// The row is marked only when a web view is set; without one, a success just
					// shows the alert below.
					PushDatabase database = new PushDatabase(SecureRequestTask.this.context);
					database.open();
					AppUtils.log(AppUtils.LogLevel.ERROR, "mDatabaseId : " + SecureRequestTask.this.databaseId);
					database.updateCheckYn(SecureRequestTask.this.databaseId, "Y");
					database.close();
					
					if(SecureRequestTask.this.redirectUrl != null && SecureRequestTask.this.redirectUrl.length() > 0)
					{
						// A redirect that does not start with "http" is treated as relative, so
						// "event.html" becomes SHOP_URL + "/m/event.html".
						if(!redirectUrl.startsWith("http")) redirectUrl = AppConfig.SHOP_URL + "/m/" + redirectUrl;
						
						// The Handler is created here on the UI thread, so after 2000 ms the toast
						// and page load run there.
						Handler verifyHandler = new Handler();
						verifyHandler.postDelayed(new Runnable()
						{															
							@Override
							public void run()
							{
								try
								{
									// The one-argument URLDecoder.decode uses the platform default
									// charset; any toast error is ignored, so the page still
									// loads.
									Toast.makeText(context, URLDecoder.decode(message), Toast.LENGTH_LONG).show();
								}
								catch(Exception e) { }
								
								webView.loadUrl(redirectUrl);
							}
						}, 2000);
					}
					else
					{
						Handler verifyHandler = new Handler();
						verifyHandler.postDelayed(new Runnable()
						{																
							@Override
							public void run()
							{
								Intent intent = new Intent(context, PushHistoryActivity.class);
		    					context.startActivity(intent);
							}
						}, 2000);
					}
					
					// Returning here skips the alert, so on the web view path the user sees only
					// the toast and page or the history screen.
					return;
				}
				
				listener = new View.OnClickListener() 
				{
					public void onClick(View v) 
					{
						switch(v.getId())
						{
							case R.id.commonAlertDialog_okLayout:
							{
								AppUtils.dismissAlertDialog();
							}
							break;
						}
					}
				};
			}
			
			// Reached on failure and on success without a web view.
			String alertMsg = URLDecoder.decode(this.message);
			AppUtils.showAlertDialog(this.context, alertMsg, listener, true).show();
		}
	}
}
