package com.obrilor.airplay.sdk.callback;

/**
 * Music control handed out by the service; only start is declared.
 */
public interface MusicListener
{
	/*funtion:startMusic
	 *param:none
	 *return:none
	 **/
	void start();
}
