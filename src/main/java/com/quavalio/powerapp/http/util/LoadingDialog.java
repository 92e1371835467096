/*
 * show builds a LoadingDialog with no title, a transparent window background and the
 * custom_progress_dialog layout, applies the cancelable flag and cancel listener, shows it, and
 * returns it so the caller can dismiss it later.
 */
package com.quavalio.powerapp.http.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;

import com.quavalio.powerapp.dnddl214.R;

/**
 * 요청 중에 띄우는 로딩 표시
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context);
    }

    public static LoadingDialog show(Context context, CharSequence title, CharSequence message, boolean indeterminate,
                                     boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        LoadingDialog dialog = new LoadingDialog(context);
        // The no-title feature has to be requested before setContentView adds content, or Android
        // throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.setContentView(R.layout.custom_progress_dialog);
        dialog.setCancelable(cancelable);
        dialog.setOnCancelListener(cancelListener);
        dialog.show();
        return dialog;
    }
}
