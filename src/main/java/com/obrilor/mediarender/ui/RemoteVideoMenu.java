/*
 * A side menu for a remote-driven player with three tabs: aspect ratio, player switch and playback
 * speed. Each tab owns an option list. Focusing a tab redraws its list from the stored selection,
 * shows only that list and hides or places the arrow. Clicking an option updates the stored
 * selection, redraws the list with the chosen entry marked and passes the choice to the
 * SelectListener. The switch mode is read from shared preferences at construction, while ratio and
 * speed come from setPlaybackState. The listener must be set before any option is clicked, because
 * the click handlers call it directly.
 */
package com.obrilor.mediarender.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.obrilor.mediarender.R;
import com.obrilor.mediarender.player.api.PlaySpeed;
import com.obrilor.mediarender.player.api.Player;
import com.obrilor.mediarender.player.api.RatioMode;
import com.obrilor.mediarender.player.api.SwitchMode;
import com.obrilor.mediarender.player.device.DeviceUtil;
import com.obrilor.mediarender.ui.widget.IconFonts;
import com.obrilor.mediarender.ui.widget.ScrollLinearLayout;
import com.obrilor.mediarender.ui.widget.TabFocusedTextView;
import com.obrilor.mediarender.ui.widget.TypefaceSpan;

import java.util.ArrayList;
import java.util.List;

public class RemoteVideoMenu extends RelativeLayout{
	private static final String TAG = "RemoteVideoMenu";
	private ImageView arrowView;
	private ScrollLinearLayout clarityOptions;
	private TabFocusedTextView scaleTab;
	private TabFocusedTextView clarityAutoTab;
	private TabFocusedTextView clarityFullTab;
	private RatioMode ratioMode;
	/**
	 * Holds the ratio option tabs in the order they were added; the refresh and select loops read
	 * each tab's tag back as a RatioMode, so every tab put here needs that tag.
	 */
	private List<TabFocusedTextView> ratioTabs = new ArrayList<TabFocusedTextView>();
	private SwitchMode switchMode;
	private List<TabFocusedTextView> switchTabs = new ArrayList<TabFocusedTextView>();
	private TabFocusedTextView speedTab;

	private TabFocusedTextView speed05Tab;
	private TabFocusedTextView speed075Tab;
	private TabFocusedTextView speed1Tab;
	private TabFocusedTextView speed125Tab;
	private TabFocusedTextView speed15Tab;
	private TabFocusedTextView speed2Tab;
	/**
	 * Stays null until setPlaybackState or a speed click sets it; refreshSpeedSelection then falls
	 * back to SPEED_ONE.
	 */
	private PlaySpeed selectedSpeed;
	private List<TabFocusedTextView> speedTabs = new ArrayList<TabFocusedTextView>();
	private ScrollLinearLayout speedOptions;

	private ScrollLinearLayout switchPlayerOptions;
	private TabFocusedTextView switchPlayerTab;
	private TabFocusedTextView switchAutoTab;
	private TabFocusedTextView switchExoTab;
	private TabFocusedTextView switchVideoTab;

	private Context context;
	private int normalColor;
	private int selectedColor;
	/**
	 * Set by setPlaybackState and cleared by refreshRatioSelection, which uses it to re-show the
	 * ratio selection even when the ratio list is already visible.
	 */
	private boolean needsRecover = false;
	private SelectListener listener;
	/**
	 * Each callback fires from an option click, after the menu has already stored and drawn the
	 * new selection.
	 */
	public interface SelectListener {
		void onRatioSelected(RatioMode mode);
		void onSpeedSelected(PlaySpeed speed);
		void onSwitchSelected(SwitchMode mode);
	}

	public RemoteVideoMenu(final Context context, AttributeSet attrs) {
		super(context, attrs);

		// Inflation has to happen first, because every findViewById below looks up views from this
		// layout.
		LayoutInflater.from(context).inflate(R.layout.layout_remote_menu, this);
		this.context = context;
		normalColor = this.getResources().getColor(R.color.video_ad_color_alpha_100);
		selectedColor = this.getResources().getColor(R.color.player_menu_playing_item_color);
		arrowView = findViewById(R.id.remote_menu_arrow);

		//init switch mode
		SharedPreferences sp = context.getSharedPreferences("OrangePlayer",
				Context.MODE_PRIVATE);
		// If the user never chose a player, the mode is AUTO whatever useExoPlayer holds.
		// Otherwise true gives EXO and false gives MEDIA. For example, hasChoosePlayer=true with
		// no stored useExoPlayer gives EXO.
		boolean useExoPlayer = sp.getBoolean("useExoPlayer", true);
		boolean hasChoosePlayer = sp.getBoolean("hasChoosePlayer", false);
		if (!hasChoosePlayer) {
			switchMode = SwitchMode.AUTO;
		} else {
			if (useExoPlayer) {
				switchMode = SwitchMode.EXO;
			} else {
				switchMode = SwitchMode.MEDIA;
			}
		}
		// Each init fills its tab list and option layout. The ratio refresh after them needs
		// ratioTabs and clarityOptions, and because ratioMode is still null it marks AUTO_SCALE.
		initRatioMenu();
		initSwitchMenu();
		initSpeedMenu();
		refreshRatioSelection();
	}

	public void setListener(SelectListener listener) {
		this.listener = listener;
	}

	private void initRatioMenu() {
		clarityOptions = findViewById(R.id.remote_menu_clarity_option);
		scaleTab = findViewById(R.id.remote_menu_scale);
		// The first character is drawn with the icon typeface; the span covers only that
		// character's length, so the label text after the space keeps the normal font.
		SpannableString str = new SpannableString("\ue7f9" + " " + getResources().getString(R.string.player_menu_ratio_set));
		str.setSpan(new TypefaceSpan(IconFonts.getTypeface(context)), 0, "\ue7f9".length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		scaleTab.setText(str);
		// Posting the focus request queues it on the UI thread, so it runs after the constructor
		// has returned.
		scaleTab.post(new Runnable() {
			@Override
			public void run() {
				scaleTab.requestFocus();
			}
		});
		// On focus gain the list is redrawn first. The arrow shows only on focus loss while this
		// list is visible. showOnlyOptions runs on both gain and loss, so the list of the tab that
		// last had focus stays on screen.
		scaleTab.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				Log.i(TAG, "clarity focus is " + hasFocus);
				if (hasFocus) {
					refreshRatioSelection();
				}
				showArrowForTab(v, clarityOptions, hasFocus);
				showOnlyOptions(clarityOptions);
			}
		});
		// the player switch tab is hidden on these devices, so move the menu up
		if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) || DeviceUtil.isLimitedDevice() || DeviceUtil.isLimitedModel() ){
			Resources res = getResources();
			LinearLayout firstLayout = findViewById(R.id.remote_first_menu_layout);
			LayoutParams params = (LayoutParams) firstLayout.getLayoutParams();
			params.topMargin = res.getDimensionPixelSize(R.dimen.menu_switch_mt);
			firstLayout.setLayoutParams(params);

			LayoutParams optionParams = (LayoutParams) clarityOptions.getLayoutParams();
			optionParams.topMargin = res.getDimensionPixelSize(R.dimen.menu_switch_mt);
			clarityOptions.setLayoutParams(optionParams);
		}
		clarityAutoTab = findViewById(R.id.remote_clarity_auto);
		// The tag carries the mode that the refresh and select methods read back with a cast.
		clarityAutoTab.setTag(RatioMode.AUTO_SCALE);
		clarityAutoTab.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				selectRatioTab(clarityAutoTab);
				// The local selection is updated before the listener hears of it.
				listener.onRatioSelected(RatioMode.AUTO_SCALE);
			}
		});
		clarityFullTab = findViewById(R.id.remote_clarity_full);
		clarityFullTab.setTag(RatioMode.FULL_SCREEN);
		clarityFullTab.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				selectRatioTab(clarityFullTab);
				listener.onRatioSelected(RatioMode.FULL_SCREEN);
			}
		});
		ratioTabs.add(clarityAutoTab);
		ratioTabs.add(clarityFullTab);
	}

	private void initSwitchMenu() {
		//切换播放器
		switchPlayerOptions = findViewById(R.id.remote_menu_switchPlayer_option);
		switchPlayerTab = findViewById(R.id.remote_menu_switchPlayer);
		SpannableString str = new SpannableString(
				"\ue6d2"
				+ " "
				+ getResources().getString(
				R.string.player_menu_switchPlayer_set));

		str.setSpan(
				new TypefaceSpan(IconFonts.getTypeface(context)),
				0,
				"\ue6d2".length(),
				SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
		switchPlayerTab.setText(str);
		switchPlayerTab.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				Log.i(TAG, "clarity focus is " + hasFocus);
				if(hasFocus){
					refreshSwitchSelection();
				}
				showArrowForTab(v, switchPlayerOptions, hasFocus);
				showOnlyOptions(switchPlayerOptions);
			}
		});

		// Keep this in step with the margin check in initRatioMenu.
		if ( (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) || DeviceUtil.isLimitedDevice() || DeviceUtil.isLimitedModel()){
			switchPlayerTab.setVisibility(GONE);
		}

		switchAutoTab = findViewById(R.id.remote_switch_auto);
		// Each switch option tag is a SwitchMode, which refreshSwitchSelection and selectSwitchTab
		// read back.
		switchAutoTab.setTag(SwitchMode.AUTO);	
		switchAutoTab.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {
				selectSwitchTab(switchAutoTab);
				listener.onSwitchSelected(SwitchMode.AUTO);
			}
		});

		switchExoTab = findViewById(R.id.remote_switch_exo);
		switchExoTab.setTag(SwitchMode.EXO);	
		switchExoTab.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {
				selectSwitchTab(switchExoTab);
				listener.onSwitchSelected(SwitchMode.EXO);
			}
		});

		switchVideoTab = findViewById(R.id.remote_switch_video);
		switchVideoTab.setTag(SwitchMode.MEDIA);	
		switchVideoTab.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {
				selectSwitchTab(switchVideoTab);
				listener.onSwitchSelected(SwitchMode.MEDIA);
			}
		});

		switchTabs.add(switchAutoTab);
		switchTabs.add(switchExoTab);
		switchTabs.add(switchVideoTab);	
	}

	private void initSpeedMenu() {
		//快进
		speedTab = findViewById(R.id.remote_menu_speed);
		speedOptions = findViewById(R.id.remote_menu_speed_option);
		SpannableString str = new SpannableString("\ue83e" + " " + getResources().getString(R.string.player_menu_fast_play));
		str.setSpan(new TypefaceSpan(IconFonts.getTypeface(context)), 0, "\ue83e".length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		speedTab.setText(str);
		speedTab.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				Log.i(TAG, "playSpeed focus is " + hasFocus);
				if (hasFocus) {
					refreshSpeedSelection();
				}
				showArrowForTab(v, speedOptions, hasFocus);
				showOnlyOptions(speedOptions);
			}
		});
		speed05Tab = findViewById(R.id.menu_speed_0_5);
		// Each speed option tag is a PlaySpeed; its speed field is what refreshSpeedSelection
		// compares.
		speed05Tab.setTag(PlaySpeed.SPEED_POINT_5);	
		speed05Tab.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				selectSpeedTab(speed05Tab);
				listener.onSpeedSelected(PlaySpeed.SPEED_POINT_5);
			}
		});

		speed075Tab = findViewById(R.id.menu_speed_0_75);
		speed075Tab.setTag(PlaySpeed.SPEED_POINT_75);	
		speed075Tab.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				selectSpeedTab(speed075Tab);
				listener.onSpeedSelected(PlaySpeed.SPEED_POINT_75);
			}
		});

		speed1Tab = findViewById(R.id.menu_speed_1);
		speed1Tab.setTag(PlaySpeed.SPEED_ONE);	
		speed1Tab.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				selectSpeedTab(speed1Tab);
				listener.onSpeedSelected(PlaySpeed.SPEED_ONE);
			}
		});

		speed125Tab = findViewById(R.id.menu_speed_1_25);
		speed125Tab.setTag(PlaySpeed.SPEED_ONE_POINT25);	
		speed125Tab.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				selectSpeedTab(speed125Tab);
				listener.onSpeedSelected(PlaySpeed.SPEED_ONE_POINT25);
			}
		});

		speed15Tab = findViewById(R.id.menu_speed_1_5);
		speed15Tab.setTag(PlaySpeed.SPEED_ONE_POINT5);	
		speed15Tab.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {
				selectSpeedTab(speed15Tab);
				listener.onSpeedSelected(PlaySpeed.SPEED_ONE_POINT5);
			}
		});



		speed2Tab = findViewById(R.id.menu_speed_2);
		speed2Tab.setTag(PlaySpeed.SPEED_TWO);	
		speed2Tab.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				selectSpeedTab(speed2Tab);
				listener.onSpeedSelected(PlaySpeed.SPEED_TWO);
			}
		});

		// The list order matches the on-screen order from slowest to fastest, and the loops walk
		// it in that order.
		speedTabs.add(speed05Tab);
		speedTabs.add(speed075Tab);
		speedTabs.add(speed1Tab);
		speedTabs.add(speed125Tab);
		speedTabs.add(speed15Tab);
		speedTabs.add(speed2Tab);
	}

	/**
	 * Redraws the ratio list from the ratioMode field, which defaults to AUTO_SCALE when null. The
	 * matching tab gets the mark glyph, the selected color and the layout's selected-child state;
	 * every other tab gets the plain name and the normal color. A hidden list always has its
	 * selection shown. A visible one has it shown again only when needsRecover is set, which it
	 * then clears.
	 */
	private void refreshRatioSelection() {
		if (ratioMode == null) {
			ratioMode = RatioMode.AUTO_SCALE;
		}
		for(TabFocusedTextView tab : ratioTabs) {
			// This local deliberately shadows the field; the field is reached as this.ratioMode
			// for the comparison.
			RatioMode ratioMode = (RatioMode) tab.getTag();
			if (ratioMode == this.ratioMode) {
				// A selected label is the mark glyph, a space and the mode name. Unselected labels
				// are the plain name, so switching back removes the glyph.
				SpannableString str = new SpannableString("\ue6cd" + " " + ratioMode.name);
				str.setSpan(new TypefaceSpan(IconFonts.getTypeface(context)), 0, "\ue6cd".length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				tab.setText(str);
				tab.setTextColor(selectedColor);
				clarityOptions.setChildSelected(tab);
			} else {
				tab.setTextColor(normalColor);
				tab.setText(ratioMode.name);
			}
		}
		if (clarityOptions.getVisibility() != View.VISIBLE) {
			Log.w(TAG, "setSelectScale: focus changed");
			showOptions(clarityOptions);
		} else {
			if (needsRecover) {
				Log.w(TAG, "setSelectScale: recover options");
				showOptions(clarityOptions);
				needsRecover = false;
			}
		}
	}

	/**
	 * Works like the ratio refresh, defaulting to AUTO. The selection is shown only when the list
	 * is not yet visible, since this menu has no recover flag.
	 */
	private void refreshSwitchSelection() {
		if (switchMode == null) {
			switchMode = SwitchMode.AUTO;
		}
		for(TabFocusedTextView tab : switchTabs) {
			SwitchMode switchMode = (SwitchMode) tab.getTag();
			if (switchMode == this.switchMode) {
				SpannableString str = new SpannableString("\ue6cd" + " " + switchMode.name);
				str.setSpan(new TypefaceSpan(IconFonts.getTypeface(context)), 0, "\ue6cd".length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				tab.setText(str);
				tab.setTextColor(selectedColor);
				switchPlayerOptions.setChildSelected(tab);
			} else {
				tab.setTextColor(normalColor);
				tab.setText(switchMode.name);
			}
		}
		if (switchPlayerOptions.getVisibility() != View.VISIBLE) {
			showOptions(switchPlayerOptions);
		}
	}

	/**
	 * Works like the ratio refresh, defaulting to SPEED_ONE. It matches tabs by comparing the
	 * speed fields rather than object identity, so a PlaySpeed passed through setPlaybackState
	 * marks the tab whose tag has the same speed value.
	 */
	private void refreshSpeedSelection() {
		if (selectedSpeed == null) {
			selectedSpeed = PlaySpeed.SPEED_ONE;
		}
		for(TabFocusedTextView tab : speedTabs) {
			PlaySpeed playSpeed = (PlaySpeed) tab.getTag();
			if (playSpeed.speed == selectedSpeed.speed) {
				SpannableString str = new SpannableString("\ue6cd" + " " + playSpeed.name);
				str.setSpan(new TypefaceSpan(IconFonts.getTypeface(context)), 0, "\ue6cd".length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				tab.setText(str);
				tab.setTextColor(selectedColor);
				speedOptions.setChildSelected(tab);
			} else {
				tab.setTextColor(normalColor);
				tab.setText(playSpeed.name);
			}
		}
		if (speedOptions.getVisibility() != View.VISIBLE) {
			showOptions(speedOptions);
		}
	}

	/**
	 * Picks the tab by identity, stores its tag as the current ratio mode and redraws all ratio
	 * tabs. It does not change list visibility, because the list is already visible while an
	 * option is being clicked.
	 */
	private void selectRatioTab(TabFocusedTextView targetTab) {
		for(TabFocusedTextView tab : ratioTabs) {
			RatioMode ratioMode = (RatioMode) tab.getTag();
			if (tab == targetTab) {
				this.ratioMode = ratioMode;
				SpannableString str = new SpannableString("\ue6cd" + " " + ratioMode.name);
				str.setSpan(new TypefaceSpan(IconFonts.getTypeface(context)), 0, "\ue6cd".length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				tab.setText(str);
				tab.setTextColor(selectedColor);
				clarityOptions.setChildSelected(tab);
			} else {
				tab.setTextColor(normalColor);
				tab.setText(ratioMode.name);
			}
		}
	}

	/**
	 * The same pattern as selectRatioTab, applied to the switch tabs and the switchMode field.
	 */
	private void selectSwitchTab(TabFocusedTextView targetTab) {
		for(TabFocusedTextView tab : switchTabs) {
			SwitchMode switchMode = (SwitchMode) tab.getTag();
			if (tab == targetTab) {
				this.switchMode = switchMode;
				SpannableString str = new SpannableString("\ue6cd" + " " + switchMode.name);
				str.setSpan(new TypefaceSpan(IconFonts.getTypeface(context)), 0, "\ue6cd".length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				tab.setText(str);
				tab.setTextColor(selectedColor);
				switchPlayerOptions.setChildSelected(tab);
			} else {
				tab.setTextColor(normalColor);
				tab.setText(switchMode.name);
			}
		}
	}
	/**
	 * The same pattern as selectRatioTab, applied to the speed tabs and the selectedSpeed field.
	 * It also logs every tab it visits.
	 */
	private void selectSpeedTab(TabFocusedTextView targetTab) {
		for(TabFocusedTextView tab : speedTabs) {
			PlaySpeed playSpeed = (PlaySpeed) tab.getTag();
			Log.d(TAG, "speed Info : " + playSpeed);
			if (tab == targetTab) {
				this.selectedSpeed = playSpeed;
				SpannableString str = new SpannableString("\ue6cd" + " " + playSpeed.name);
				str.setSpan(new TypefaceSpan(IconFonts.getTypeface(context)), 0, "\ue6cd".length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				tab.setText(str);
				tab.setTextColor(selectedColor);
				speedOptions.setChildSelected(tab);
			} else {
				tab.setTextColor(normalColor);
				tab.setText(playSpeed.name);
			}
		}
	}

	/**
	 * showSelection is posted so that it runs after the visibility change that was just made.
	 */
	private void showOptions(final ScrollLinearLayout layout) {
		layout.post(new Runnable() {
			@Override
			public void run() {
				layout.showSelection();
			}
		});
	}

	/**
	 * The arrow is shown when the tab loses focus while its list is visible, which is when focus
	 * has moved into that list. Scrolling by the negative top moves the arrow's content down to
	 * the tab; for a tab whose top is 120, scrollTo(0, -120) shifts it 120 pixels down. In every
	 * other case the arrow is hidden.
	 */
	private void showArrowForTab(View view, ScrollLinearLayout layout, boolean hasFocus) {
		Log.d(TAG, "showArrowForTab : " + hasFocus);
		if (!hasFocus && layout.getVisibility() == View.VISIBLE) {
			int y = view.getTop();
			if (arrowView.getScrollY() != y) {
				arrowView.scrollTo(0, -view.getTop());
			}
			arrowView.setVisibility(View.VISIBLE);
		} else {
			arrowView.setVisibility(View.GONE);
		}
	}

	/**
	 * Makes the given list visible and hides the other two. The null checks cover any list that
	 * has not been looked up yet.
	 */
	private void showOnlyOptions(ScrollLinearLayout layout) {
		layout.setVisibility(View.VISIBLE);
		if (clarityOptions != layout && clarityOptions != null) {
			clarityOptions.setVisibility(GONE);
		}
		if (switchPlayerOptions != layout && switchPlayerOptions != null) {
			switchPlayerOptions.setVisibility(GONE);
		}

		if (speedOptions != layout && speedOptions != null) {
			speedOptions.setVisibility(GONE);
		}
	}

	/**
	 * Posted, like the initial focus request, so it runs on a later pass of the UI thread.
	 */
	public void requestScaleFocus() {
		scaleTab.post(new Runnable() {
			@Override
			public void run() {
				scaleTab.requestFocus();
			}
		});
	}


	/**
	 * Pointing down-focus at the switch tab itself keeps D-pad down on the switch tab, so focus
	 * cannot move to the hidden speed tab.
	 */
	private void hideSpeedTab(){
		switchPlayerTab.setNextFocusDownId(R.id.remote_menu_switchPlayer);
		speedTab.setVisibility(View.GONE);
	}

	/**
	 * This restores the down-focus link from the switch tab to the speed tab.
	 */
	private void showSpeedTab(){
		switchPlayerTab.setNextFocusDownId(R.id.remote_menu_speed);
		speedTab.setVisibility(View.VISIBLE);
	}

	/**
	 * VIDEO_PLAYER hides the speed tab; any other player type shows it. The ratio and speed values
	 * are only stored here, and a later focus refresh draws them. needsRecover makes the next
	 * ratio refresh show the selection even if the ratio list is already visible.
	 */
	public void setPlaybackState(Player.PlayerType mode, RatioMode ratioMode, PlaySpeed playSpeed){
		if(mode == Player.PlayerType.VIDEO_PLAYER){
			Log.w(TAG, "disable fast play mode");
            hideSpeedTab();
		} else {
			Log.w(TAG, "enable fast play mode");
			showSpeedTab();
		}

		this.ratioMode = ratioMode;
		this.selectedSpeed = playSpeed;
		needsRecover = true;
	}
}
