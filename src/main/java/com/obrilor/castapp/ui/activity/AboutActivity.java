/*
 * Shows the static about layout and inherits key handling and connection broadcasts from
 * BaseActivity.
 */
package com.obrilor.castapp.ui.activity;

import android.os.Bundle;

import com.obrilor.castapp.R;

public class AboutActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
	}

}
