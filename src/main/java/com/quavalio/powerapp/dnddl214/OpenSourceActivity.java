/*
 * Shows the open-source notices: onCreate joins six string resources, each followed by a newline,
 * and sets the text of one TextView.
 */
package com.quavalio.powerapp.dnddl214;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class OpenSourceActivity extends Activity {

	private TextView sourceTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.opensource_activity);

		this.sourceTextView = (TextView) this.findViewById(R.id.source_text);

		// The order of the strings here is the order shown on screen.
		String allText = this.getString(R.string.open_sourceAUIL) + "\n" + this.getString(R.string.open_sourceGCM) + "\n" +
				this.getString(R.string.open_sourceJericho) + "\n" + this.getString(R.string.open_sourceSupport) + "\n" +
				this.getString(R.string.open_sourceCore) + "\n" + this.getString(R.string.open_sourceBottom) + "\n";

		this.sourceTextView.setText(allText);

	}

}
