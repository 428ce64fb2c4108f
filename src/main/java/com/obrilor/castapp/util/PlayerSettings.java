/*
 * Stores the player choice as two booleans in a private preference file that is opened once and
 * cached in a static field. setPlayerMode writes the pair for a mode, and getPlayerMode maps the
 * pair back. hasChoosePlayer false means auto whatever useExoPlayer holds; otherwise useExoPlayer
 * picks between the two players.
 */
package com.obrilor.castapp.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class PlayerSettings {
	private static SharedPreferences sharedPreferences;

	// 0 mean choose player auto
	// 1 mean choose exoplayer
	// 2 mean choose mediaplayer
	public final static int PLAYER_MODE_AUTO = 0;
	public final static int PLAYER_MODE_EXOPLAYER = 1;
	public final static int PLAYER_MODE_MEDIAPLAYER = 2;

	public static int getPlayerMode(Context context) {
		int playerModeOfSetting = PLAYER_MODE_EXOPLAYER;
		SharedPreferences preferences = getPreferences(context);
		// With nothing saved, the result is auto: hasChoosePlayer defaults to false, so the true
		// default of useExoPlayer only matters after a choice has been made.
		boolean isUseExoPlayer = preferences.getBoolean("useExoPlayer", true);
		boolean isChoosed = preferences.getBoolean("hasChoosePlayer", false);
		if (!isChoosed) {
			Log.i("Setting", "getClarityForSettings: auto mode");
			playerModeOfSetting = PLAYER_MODE_AUTO;
		} else {
			if (isUseExoPlayer) {
				Log.i("Setting", "getClarityForSettings: use exoplayer");
				playerModeOfSetting = PLAYER_MODE_EXOPLAYER;
			} else {
				Log.i("Setting", "getClarityForSettings: use mediaplayer");
				playerModeOfSetting = PLAYER_MODE_MEDIAPLAYER;
			}
		}
		return playerModeOfSetting;
	}

	public static void setPlayerMode(Context context, int playerMode) {
		SharedPreferences preferences = getPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		switch (playerMode) {
		case PLAYER_MODE_AUTO:
			editor.putBoolean("hasChoosePlayer", false);
			editor.putBoolean("useExoPlayer", false);
			break;
		case PLAYER_MODE_EXOPLAYER:
			editor.putBoolean("hasChoosePlayer", true);
			editor.putBoolean("useExoPlayer", true);
			break;
		case PLAYER_MODE_MEDIAPLAYER:
			editor.putBoolean("hasChoosePlayer", true);
			editor.putBoolean("useExoPlayer", false);
			break;
		// An unknown mode writes nothing, but apply still runs and commits an empty edit.
		default:
			break;
		}
		editor.apply();
	}

	private static SharedPreferences getPreferences(Context context) {
		// Caches the first context's preferences, and every later context reuses that same
		// instance.
		if (sharedPreferences == null) {
			sharedPreferences = context.getSharedPreferences("OrangePlayer",
					Context.MODE_PRIVATE);
		}
		return sharedPreferences;
	}
}
