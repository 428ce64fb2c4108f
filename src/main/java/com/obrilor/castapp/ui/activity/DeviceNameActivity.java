/*
 * Lets the user edit the device name and returns it to the caller. The current name arrives as the
 * "name" extra and is shown with the cursor at its end. An input filter caps the text at 20
 * characters, and either the confirm button or the IME Done action submits. A non-empty trimmed
 * name goes back as the "name" extra with RESULT_OK before the activity finishes; an empty one
 * shows a hint toast and keeps the screen open.
 */
package com.obrilor.castapp.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obrilor.cast.util.CastLog;
import com.obrilor.castapp.R;

public class DeviceNameActivity extends BaseActivity {

	private EditText nameEdit;
	private Button confirmButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_name);

		((TextView) findViewById(R.id.setting_title))
				.setText(R.string.custom_device_name);
		confirmButton = (Button) findViewById(R.id.device_name_btn_confirm);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitName();
			}
		});

		String curName = getIntent().getStringExtra("name");
		nameEdit = (EditText) findViewById(R.id.device_edit);
		if (curName != null) {
			nameEdit.setText(curName);
			nameEdit.setSelection(curName.length());
		}
		nameEdit.setFilters(new InputFilter[] { new InputFilter() {

			@Override
			public CharSequence filter(CharSequence source, int start,
					int end, Spanned dest, int dstart, int dend) {
				CastLog.debug("DeviceNameActivity",
						"filter:" + source + ",start:" + start + ",end:" + end
								+ "dest," + dest + ",dstart:" + dstart
								+ ",dend" + dend);
				// Computes the room left after the edit: 20 minus the text that stays. Example: an
				// 18-character dest with chars 5 to 7 replaced (dstart 5, dend 7) leaves 20 - 16 =
				// 4. Pasting 5 characters is then rejected whole, with a toast and an empty
				// result, not cut short; a null result keeps the input unchanged.
				int max = 20 - (dest.length() - (dend - dstart));
				if (max < (end - start)) {
					Toast.makeText(DeviceNameActivity.this,
							R.string.device_name_error_message,
							Toast.LENGTH_SHORT).show();
					return "";
				} else {
					return null;
				}
			}
		} });
		
		nameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					submitName();
					return true;
				}
				return false;
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (confirmButton != null) {
			confirmButton.setOnClickListener(null);
			confirmButton = null;
		}
		if (nameEdit != null) {
			// Drops the anonymous filter and the editor listener, both of which reference this
			// activity.
			nameEdit.setFilters(new InputFilter[] {});
			nameEdit.setOnEditorActionListener(null);
			nameEdit = null;
		}
	}

	private void submitName() {
		// Whitespace-only input counts as empty and is refused.
		String name = nameEdit.getText().toString().trim();
		if (!TextUtils.isEmpty(name)) {
			Intent intent = new Intent();
			intent.putExtra("name", name);
			setResult(RESULT_OK, intent);
			finish();
		} else {
			Toast.makeText(this, R.string.device_message, Toast.LENGTH_SHORT)
					.show();
		}
	}
}
