/*
 * Holds the display-mode enum for the video view and the callback interface that reports a change
 * of that mode.
 */
package com.obrilor.mediarender.remotemediarender.ui.video;

public class Settings {
	public static interface DispModeListener
	{
		public void onDispModeChanged( DispMode dispMode );
	}
	public enum DispMode
	{
		Scale,
		Full
	}
}
