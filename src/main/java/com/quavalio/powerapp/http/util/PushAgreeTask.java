/*
 * Sends the user's push consent to the shop's powerapp_join API in the background, optionally
 * behind a loading dialog. onPreExecute opens the dialog when showDialog is set, doInBackground
 * sends the request and records the JSON "result" in the success field, and onPostExecute closes
 * the dialog. Only when the call succeeded and the dialog is enabled does onPostExecute go on to
 * show a state-specific toast and send message 0 to the session handler. Callers pass "Y" or "N"
 * as the single execute argument.
 */
package com.quavalio.powerapp.http.util;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;

import com.quavalio.powerapp.dnddl214.R;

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

public class PushAgreeTask extends AsyncTask<String, Void, Boolean>
{
    /**
     * Four combinations, each named by the two flags in the constant; applyResult acts only on
     * CRMY_PUSHN and CRMN_PUSHY.
     */
    private enum PushAgreeState {
        CRMY_PUSHY,
        CRMY_PUSHN,
        CRMN_PUSHY,
        CRMN_PUSHN
    }

    private Context context;
    private boolean success = false;
    /**
     * Server-supplied "msg" text, filled only when the response reports failure.
     */
    private String message;
    private LoadingDialog progressDialog;
    private boolean showDialog;
    private PushAgreeState state;

    public PushAgreeTask(Context context,boolean isShowDialog)
    {
        this.context = context;
        showDialog=isShowDialog;
    }

    protected Boolean sendPushAgree(String... params)
    {
        PrefStore pref = new PrefStore(context);
        String userId = pref.getString("PREF_USER_ID", "");
        // The user id is sent twice: Base64-encoded as user_id, and in plain form inside the
        // encrypted q value.
        String encodedUserId = Base64.encodeToString(userId.getBytes(), Base64.DEFAULT);

        String url = AppConfig.SHOP_URL + "/list/API/powerapp_join.html";
        HttpRequester requester = new HttpRequester();
        List<NameValuePair> reqHeaders = new ArrayList<NameValuePair>();

        reqHeaders.add(new BasicNameValuePair("admin_id", AppConfig.SHOP_ID));
        reqHeaders.add(new BasicNameValuePair("type", "SET_PUSH_AGREE"));
        reqHeaders.add(new BasicNameValuePair("user_id", encodedUserId));

        // q joins shop id, device id and user id with pipes; for example, shop 7, device abc and
        // user u1 give "7|abc|u1" before encryption.
        String qParam = AppConfig.SHOP_ID + "|" + AppUtils.getDeviceId(context) + "|" +userId;

        try {
            String encryptedQParam = CryptoUtil.encrypt(qParam, "YOUR_ENCRYPTION_KEY");
            AppUtils.log(AppUtils.LogLevel.ERROR, "qParam : " + encryptedQParam);
            reqHeaders.add(new BasicNameValuePair("q", encryptedQParam));

            // params[0] is required; a call with no argument would throw here, and that exception
            // is not among those caught below.
            String strPushAgree = params[0];
            AppUtils.log(AppUtils.LogLevel.ERROR, "push_agree : " + strPushAgree);
            reqHeaders.add(new BasicNameValuePair("push_agree", strPushAgree));

            String response = requester.request(url, 2, reqHeaders);
            AppUtils.log(AppUtils.LogLevel.ERROR, "response : " + response);

            // A null response leaves success false, and so does any caught crypto or JSON failure,
            // since the exception is only printed and the method falls through to the return.
            if(response != null) {
                JSONObject jsonObj = new JSONObject(response);
                success = jsonObj.getBoolean("result");
                if(!success){
                    message = jsonObj.getString("msg");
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

        return success;
    }

    protected void applyResult(Boolean success)
    {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if(!this.showDialog){
            return;
        }
        // Reads the field set in the background step, which holds the same value as the argument.
        if(!this.success){
            return;
        }

        String text="";

        if(this.state == PushAgreeState.CRMY_PUSHN) {
            text = context.getString(R.string.crm_y_push_n);
            PrefStore pref = new PrefStore(context);
            // For CRMY_PUSHN, the local preference is set back to "Y" in addition to the toast.
            pref.setString("PREF_ALIM_VALUE", "Y");
            AppUtils.showCenteredToast(context,text);
        }else if(this.state == PushAgreeState.CRMN_PUSHY) {
            text = context.getString(R.string.crm_n_push_y);
            AppUtils.showCenteredToast(context,text);
        }

        AppSession.getInstance().getHandler().sendEmptyMessage(0);
    }

    @Override
    protected Boolean doInBackground(String... params)
    {
        return sendPushAgree(params);
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        applyResult(success);
    }

    @Override
    protected void onPreExecute()
    {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if(this.showDialog){
            progressDialog = LoadingDialog.show(context,"","",true,false, null);
        }

    }
}
