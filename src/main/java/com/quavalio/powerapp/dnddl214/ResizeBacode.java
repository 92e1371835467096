/*
 * Shows an enlarged barcode in landscape. The bitmap arrives as the Parcelable extra "bitmap" of
 * the launching Intent, and the text beside it is the stored PREF_USER_ID value.
 */
package com.quavalio.powerapp.dnddl214;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavalio.powerapp.http.util.PrefStore;

/****************
 * 바코드 확대
 */
public class ResizeBacode extends Activity{
	
	private ImageView barcodeImage;
	private TextView barcodeText;
	
	protected void onCreate(Bundle savedInstanceState){
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.resize_bacode);
		
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		
		this.barcodeImage = (ImageView)this.findViewById(R.id.bacode_large);
		this.barcodeText = (TextView)this.findViewById(R.id.bacode_txt);
		
		//바코드 문자 세팅
		PrefStore pref = new PrefStore(this);
		// An empty string is shown when no user id has been stored.
		String userId = pref.getString("PREF_USER_ID","");
		this.barcodeText.setText(userId);
		
		//바코드 이미지 binary 데이터 수신하여 이미지 확대
		Bitmap bmp = getIntent().getParcelableExtra("bitmap");
		// If the extra is missing, bmp is null and the image view shows nothing.
		this.barcodeImage.setImageBitmap(bmp);
		
	}

}
