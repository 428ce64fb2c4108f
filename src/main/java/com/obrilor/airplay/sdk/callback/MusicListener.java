package com.obrilor.airplay.sdk.callback;

/**
 * Music control handed out by the service; only stop is declared.
 */
public interface MusicListener
{
	/*funtion:stopMusic
	 *param:none
	 *return:none
	 **/
	void stop();
}
