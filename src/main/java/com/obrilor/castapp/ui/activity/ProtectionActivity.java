/*
 * Displays the protection screen from its layout and does nothing else.
 */
package com.obrilor.castapp.ui.activity;

import android.os.Bundle;

import com.obrilor.castapp.R;

public class ProtectionActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_protection);
    }
}
