/*
 * Builds and shows a non-cancelable dialog on a caller-supplied content view that asks whether to
 * turn push notifications on. A tap on agree or cancel stores "Y" or "N" under PREF_ALIM_VALUE,
 * shows a toast with the shop name and today's date, and then either starts PushAgreeTask or marks
 * the dialog as answered and sends message 0 to the main handler. Depending on the answer, it may
 * also send message 1000 to the handler or reset MainActivity's alert state. The dialog has to be
 * opened through show, because the click handler dismisses the dialog field that buildDialog
 * creates.
 */
package com.quavalio.powerapp.http.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavalio.powerapp.dnddl214.MainActivity;
import com.quavalio.powerapp.dnddl214.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PushAgreeDialog {
    private Context context;
    private View view;
    private Dialog dialog;
    private MainActivity.MainHandler handler;
    private boolean agreed;

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
        @Override
        public void onClick(View view) {
            String format = "";
            String push_yn ="N";
            int id = view.getId();
            PrefStore pref = new PrefStore(context);
            if (id == R.id.btn_agree) {
                push_yn = "Y";
                pref.setString("PREF_ALIM_VALUE", "Y");
                format = context.getString(R.string.push_on_toast_msg) + "\n%s (%s)";
            } else if (id == R.id.btn_cancel) {
                push_yn = "N";
                pref.setString("PREF_ALIM_VALUE", "N");
                format = context.getString(R.string.push_off_toast_msg) + "\n%s (%s)";
            }

            dialog.dismiss();
            // The date uses the Korean locale with dots as separators and fills the second %s of
            // the format, after the shop name.
            String now = new SimpleDateFormat("yyyy.MM.dd", Locale.KOREA).format(new Date());
            String message = String.format(format, AppConfig.configMap.get(AppConfig.SHOP_NAME), now);

            AppUtils.showCenteredToast(context, message);

            // When agreed is set, the choice goes to the server behind a loading spinner;
            // otherwise the preference records that the dialog was answered and message 0 goes to
            // the handler.
            if (agreed) {
                new PushAgreeTask(context, true).execute(push_yn);
            } else {
                pref.setBoolean("PREF_AGREE_DIALOG", true);
                handler.sendEmptyMessage(0);
            }

            Message msg = new Message();

            if(push_yn.equals("Y")){
                // Message 1000 is sent only when the user agreed, the alert state is
                // ALIM_ON_ALERTPOPUP_OPEN and SET_TOGGLE is exactly "YES"; a declined answer
                // resets the alert state instead.
                if(MainActivity.getAlertState() == MainActivity.AlertState.ALIM_ON_ALERTPOPUP_OPEN){
                    String setToggle = AppConfig.configMap.get(AppConfig.SET_TOGGLE);
                    if(setToggle !=null  && setToggle.isEmpty() == false && setToggle.equals("YES")) {

                        msg.what = 1000;
                        handler.sendMessage(msg);
                    }
                }

            }
            else{
                MainActivity.setAlertState(MainActivity.AlertState.DEFAULT);
            }
        }
    };

    public PushAgreeDialog(Context context, View contentView, MainActivity.MainHandler handler) {
        this.view = contentView;
        this.context = context;
        this.handler = handler;
    }

    /**
     * Wires both buttons, fills the localized labels, and when agree is true replaces the default
     * message with the push request text. The window is sized to 70% of the display width and both
     * texts to 80% of that; for example, a 1080 px screen gives a 756 px dialog and 604 px texts,
     * since the cast truncates 604.8.
     */
    @SuppressLint("NewApi")
    private void buildDialog(boolean agree) {


        LinearLayout btnCancel = (LinearLayout) view.findViewById(R.id.btn_cancel);
        LinearLayout btnAgree = (LinearLayout) view.findViewById(R.id.btn_agree);
        TextView txTitle = (TextView) view.findViewById(R.id.push_dialog_title);
        TextView txMessage = (TextView) view.findViewById(R.id.push_dialog_message);
        btnCancel.setOnClickListener(clickListener);
        btnAgree.setOnClickListener(clickListener);

        TextView cancel = (TextView)view.findViewById(R.id.commonConfirmDialog_cancelText);
        cancel.setText(AppUtils.getLocalizedString(context, R.string.nonLike_txt));

        TextView ok = (TextView)view.findViewById(R.id.commonConfirmDialog_okText);
        ok.setText(AppUtils.getLocalizedString(context, R.string.like_txt));

        txTitle.setText(AppUtils.getLocalizedString(context, R.string.alimOnTitle_txt));
        txMessage.setText(AppUtils.getLocalizedString(context, R.string.alimOn_txt));

        if (agree) {
            txMessage.setText(AppUtils.getLocalizedString(context, R.string.requestPushAlimOn_txt));
        }

        dialog = new Dialog(context);

        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Color 0 is fully transparent, so the default dialog window background is not drawn
        // behind the layout.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.setContentView(view);

        Context ctx = context;
        WindowManager wm = (WindowManager) ctx.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);

        WindowManager.LayoutParams lWindowParams;
        lWindowParams = dialog.getWindow().getAttributes();
        Point size = new Point();
        int width;

        // Both branches yield the display width in pixels; only the API used to read it depends on
        // the SDK level.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            wm.getDefaultDisplay().getSize(size);
            width = size.x;
        } else {
            Display display = wm.getDefaultDisplay();
            width = display.getWidth();  // deprecated
        }
        lWindowParams.width = (int) (width * 0.7);

        int titleWidth = (int)(lWindowParams.width * 0.8);
        txTitle.setWidth(titleWidth);
        txTitle.setGravity(Gravity.CENTER_HORIZONTAL);
        txMessage.setWidth(titleWidth);
        txMessage.setGravity(Gravity.CENTER_HORIZONTAL);

        dialog.getWindow().setAttributes(lWindowParams);
    }

    /**
     * Builds a fresh Dialog on every call before showing it, so the listeners and labels are in
     * place before any click can reach the handler.
     */
    public void show() {
        buildDialog(agreed);
        dialog.show();
    }
}
