/*
 * Shows a full-screen translucent popup whose image comes from the configured popup image address,
 * and reports through PopupResultListener which control closed it: "Y" for the image and "N" for
 * the close area. A one-day checkbox sets a flag, and when either control is tapped with the flag
 * set, today's date is saved under PREF_CHECKONEDAY_VALUE unless the stored date already matches.
 * The today string is built in onCreate, and click handling depends on it, which holds because the
 * click listeners are attached in that same method.
 */
package com.quavalio.powerapp.http.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavalio.powerapp.dnddl214.R;

import java.util.Calendar;

public class PopupDialog extends Dialog implements View.OnClickListener {

    private Context context;
    private ImageView imageView;
    private PopupResultListener callback;
    private boolean checked;
    private String today;

    /**
     * Mirrors the checkbox state into checked; the flag starts false, so with the box untouched no
     * date is ever stored.
     */
    private CompoundButton.OnCheckedChangeListener checkChangeListener = new CompoundButton.OnCheckedChangeListener(){
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            if(b){
                checked = true;
            }else{
                checked = false;
            }
        }
    };

    public PopupDialog(Context context, PopupResultListener callback)
    {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);    //이거 fullscreen...
        this.callback = callback;
        this.context = context;
    }

    public void onClick(View v) {
    	PrefStore pref = new PrefStore(context);
    	// Holds the stored date, or an empty string when nothing has been saved yet.
    	String day = pref.getString("PREF_CHECKONEDAY_VALUE", "");
        switch (v.getId())
        {
            case R.id.btn_popup:

                // With the box checked, today is saved unless it already is.
                if(checked && (AppUtils.daysBetween(today, day) != 0 || day.isEmpty())) {
                    pref.setString("PREF_CHECKONEDAY_VALUE", today);
                }
                dismiss();

                // dismiss runs before this null check, so the dialog closes even when no listener
                // was given.
                if (callback == null)
                    return;

                callback.onResult("Y");
                break;
            case R.id.ly_close:

                // Same rule as the image branch: the close area also records the date when the box
                // is checked.
                if(checked && (AppUtils.daysBetween(today, day) != 0 || day.isEmpty())) {
                    pref.setString("PREF_CHECKONEDAY_VALUE", today);
                }
                dismiss();

                if (callback == null) {
                    return;
                }

                callback.onResult("N");
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.popup_dialog);

        imageView = (ImageView)findViewById(R.id.btn_popup);
        LinearLayout btnclose = (LinearLayout) findViewById(R.id.ly_close);
        CheckBox checkBox = (CheckBox)findViewById(R.id.check_oneday);
        checkBox.setText(AppUtils.getLocalizedString(context, R.string.checkOneDay_txt));
        imageView.setOnClickListener(this);
        btnclose.setOnClickListener(this);
        checkBox.setOnCheckedChangeListener(checkChangeListener);

        Calendar calendar = Calendar.getInstance();
        int iYear   = calendar.get(Calendar.YEAR);
        int iMonth  = calendar.get(Calendar.MONTH) + 1;
        int iDay    = calendar.get(Calendar.DATE);

        // Pads month and day to two digits so today is always year, month, day with no separators;
        // for example, month 3 and day 7 become "03" and "07" after the year.
        String strMonth = iMonth < 10 ? "0" + String.valueOf(iMonth) : String.valueOf(iMonth);
        String strDay = iDay < 10 ? "0" + String.valueOf(iDay) : String.valueOf(iDay);
        today = String.valueOf(iYear) +strMonth + strDay;

        ImageLoader.getInstance().displayImage(AppConfig.configMap.get(AppConfig.POPUP_IMAGE), imageView, AppUtils.createImageOptions());

    }

    /** With no image there is nothing to show. */
    @Override
    public void show() {
        if(AppConfig.configMap.get(AppConfig.POPUP_IMAGE).isEmpty() == false) {
            super.show();
        }
    }

    public interface PopupResultListener
    {
        void onResult(String result);
    }

}
