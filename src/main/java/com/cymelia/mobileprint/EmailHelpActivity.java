package com.cymelia.mobileprint;

import android.app.Activity;
import android.os.Bundle;

import com.valmelix.locksmith.LockSmithWrapper;

/**
 * How to print by e-mail: a static help page that any click closes.
 */
public class EmailHelpActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!LockSmithWrapper.ensureKeyOrBlock(this)) {
			finish();
			return;
		}
		setContentView(R.layout.how_to_email);
		findViewById(android.R.id.content).setOnClickListener(new FinishOnClickListener(this));
	}
}
