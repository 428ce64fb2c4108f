/*
 * Shows a grid of feedback choices and the device's MAC address. Labels come from one string array
 * and event ids from a parallel array matched by index. Tapping a label sends that index's event
 * id to the analytics helper and shows a long success toast. Only one toast is kept, and it is
 * cancelled on the next tap or when the activity is destroyed.
 */
package com.obrilor.castapp.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.obrilor.cast.report.UMengUtils;
import com.obrilor.cast.report.statistics.StatsHelper;
import com.obrilor.cast.util.CastLog;
import com.obrilor.castapp.R;

public class FeedbackActivity extends BaseActivity {

	private GridView feedbackGrid;
	private TextView deviceInfoText;
	private String[] descriptions;
	private String[] eventIds;
	private FeedbackAdapter adapter;
	private Toast toast;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		findViews();
		showFeedbackItems();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (toast != null) {
			toast.cancel();
			toast = null;
		}
		if (adapter != null) {
			adapter = null;
		}
	}

	private void findViews() {
		feedbackGrid = (GridView) findViewById(R.id.feedback_item_gv);
		deviceInfoText = (TextView) findViewById(R.id.feedback_device_info_tv);
	}

	private void showFeedbackItems() {
		String mac = StatsHelper.getMacAddress(getApplicationContext());
		CastLog.debug("FeedbackActivity", "mac = " + mac);
		deviceInfoText.setText(getString(R.string.feedback_device_info, mac));
		descriptions = getResources().getStringArray(R.array.feedback_desc);
		adapter = new FeedbackAdapter();
		feedbackGrid.setAdapter(adapter);
		// Indexed by the same position as descriptions, so both arrays must list their items in
		// the same order.
		eventIds = getResources().getStringArray(
				R.array.feedback_desc_eventid);
	}

	public void onItemClick(int i) {
		if (i < 0 || i > eventIds.length) {
			return;
		}
		CastLog.debug("FeedbackActivity", "onItemClick i = " + i
				+ "   desc = " + descriptions[i]);
		UMengUtils.onEvent(getApplicationContext(),
				eventIds[i]);
		showSuccessToast();
	}

	private void showSuccessToast() {
		// Cancelling the previous toast makes quick repeated taps replace the message instead of
		// queueing several.
		if (toast != null) {
			toast.cancel();
			toast = null;
		}
		toast = Toast.makeText(getApplicationContext(),
				getString(R.string.feedback_success), Toast.LENGTH_LONG);
		toast.show();
	}

	class FeedbackAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return descriptions.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Builds a new item view on each call; the listener captures position, so a tap
			// reports the index of the label shown.
			View view = getLayoutInflater().inflate(
					R.layout.feedback_item, null);
			TextView textView = (TextView) view
					.findViewById(R.id.feedback_item_type);
			textView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onItemClick(position);
				}
			});
			textView.setText(descriptions[position]);
			return view;
		}
	}
}
