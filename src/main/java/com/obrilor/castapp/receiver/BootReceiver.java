/*
 * Logs the received broadcast's action and asks the application singleton to start the init
 * service, whatever the action is.
 */
package com.obrilor.castapp.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obrilor.cast.util.CastLog;
import com.obrilor.castapp.CastApp;

public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		CastLog.debug("onReceive action = " + intent.getAction());
		CastApp.getInstance().startInitService();
	}

}
