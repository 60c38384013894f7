package com.telmevio.blue_board_ouya;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

// Starts the input service when the broadcast is received, if it's enabled

public class OnBootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {

		// If any exception is thrown, including one from reading the preferences, the service is
		// not started. A missing "enabled" key counts as enabled.
		try {
			SharedPreferences prefs = GF.getSavePref(context);

			//don't execute if the service isn't enabled
			if (prefs.getBoolean("enabled", true) == true)
				context.startService(new Intent(context, InputService.class));
		} catch (Exception ex) {
			//if the shared preferences fail, the service isn't started
		}
	}
}
