/*
 * Handles clicks on the common alert dialog, acting only on the view with id
 * commonAlertDialog_okLayout. In order, it dismisses the dialog, opens BASE_URL + "m/" in a
 * browser, finishes the activity and clears MainActivity.alertShowing.
 */
package com.quavalio.powerapp.dnddl214;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.quavalio.powerapp.http.util.AppConfig;
import com.quavalio.powerapp.http.util.AppUtils;

// Opens the mobile site in Chrome and closes the app
class MobileWebAlertListener implements View.OnClickListener {
    final MainActivity activity;

    MobileWebAlertListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.commonAlertDialog_okLayout) {
            AppUtils.dismissAlertDialog();
            Intent browserintent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.BASE_URL + "m/"));
            // Pinning the intent to one package makes startActivity throw
            // ActivityNotFoundException when that package is not installed.
            browserintent.setPackage("com.android.chrome");
            this.activity.startActivity(browserintent);
            this.activity.finish();
            MainActivity.alertShowing = false;
        }
    }
}
