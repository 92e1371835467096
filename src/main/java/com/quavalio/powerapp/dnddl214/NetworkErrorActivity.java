/*
 * Shows the network error screen with no enter or exit animation; Retry only closes it, returning
 * to the screen underneath.
 */
package com.quavalio.powerapp.dnddl214;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class NetworkErrorActivity extends Activity {
	@Override
	protected void onCreate(Bundle saveInstanceState) {
		super.onCreate(saveInstanceState);
		overridePendingTransition(0, 0);
		setContentView(R.layout.activity_networkerror);
		final Button btnRetry = (Button) findViewById(R.id.activityNetworkError_btnRetry);
		btnRetry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	@Override
	public void finish() {
		super.finish();
		// This runs after super.finish() so that the exit transition is suppressed as well.
		overridePendingTransition(0, 0);
	}
}
