/*
 * Registers the device's push settings on a worker thread by posting the shop id, the alim_yn flag
 * given to the constructor, and an encrypted keycode built from "powerapp|" plus the device id.
 * The server response is only logged, and nothing is reported back to the caller because there is
 * no onPostExecute.
 */
package com.quavalio.powerapp.http.util;

import android.content.Context;
import android.os.AsyncTask;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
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

public class TokenUpdateTask extends AsyncTask<Void, Void, Void>
{
	private Context context;
	private String alimYn;
	
	public TokenUpdateTask(Context context, String alimYn)
	{
		this.context = context;
		this.alimYn = alimYn;
	}
	
	@Override
	protected Void doInBackground(Void... param)
	{
		PrefStore pref = new PrefStore(this.context);
		pref.getString("PREF_USER_ID", "");
		// The PREF_USER_NAME value is URL-encoded as UTF-8 only for the log line below; it is not
		// sent.
		String userId = pref.getString("PREF_USER_NAME", "");
		String encodedUserId = "";
		try { encodedUserId = URLEncoder.encode(userId, "UTF-8");
		} catch (UnsupportedEncodingException e1) { e1.printStackTrace(); }
		
		HttpRequester request = new HttpRequester();
		List<NameValuePair> paramList = new ArrayList<NameValuePair>();
		paramList.add(new BasicNameValuePair("shop_id", AppConfig.SHOP_ID));
		paramList.add(new BasicNameValuePair("alim_yn", alimYn));
		
		AppUtils.log(AppUtils.LogLevel.INFO, "userName : " + userId + ", encodedName : " + encodedUserId);
		
		// For a device id "abc" the plain text is "powerapp|abc" before encryption.
		String str = "powerapp|" + AppUtils.getDeviceId(this.context);
		AppUtils.log(AppUtils.LogLevel.ERROR, "qParam : " + str);
		
		String keycode;
		try 
		{
			// If encryption throws, the request below is skipped and the error is only printed.
			keycode = CryptoUtil.encrypt(str, "YOUR_ENCRYPTION_KEY");
			AppUtils.log(AppUtils.LogLevel.ERROR, "qParam : " + keycode);
			
			String url = "https://pushapp.vendor.example/api/update_token_new.html";
			paramList.add(new BasicNameValuePair("keycode", keycode));
			// A null or error reply is only logged and is not retried.
			String response = request.request(url, 2, paramList);
			AppUtils.log(AppUtils.LogLevel.ERROR, "response : " + response);
		} 
		catch (InvalidKeyException e) { e.printStackTrace();
		} catch (UnsupportedEncodingException e) { e.printStackTrace();
		} catch (NoSuchAlgorithmException e) { e.printStackTrace();
		} catch (NoSuchPaddingException e) { e.printStackTrace();
		} catch (InvalidAlgorithmParameterException e) { e.printStackTrace();
		} catch (IllegalBlockSizeException e) { e.printStackTrace();
		} catch (BadPaddingException e) { e.printStackTrace(); }
		
		return null;
	}
}
