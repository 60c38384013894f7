package com.telmevio.blue_board_ouya;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Functions shared by the screens, the receiver and the service.
 */
public class GF {

	/**
	 * The app's one common preferences, where "enabled", "connect_popup_enabled" and "setup_run"
	 * live.
	 */
	public static SharedPreferences getSavePref(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Opens PopupDialog showing the given text.
	 */
	public static void showPopup(Context context, String text) {
		Intent i = new Intent(context, PopupDialog.class);
		i.putExtra("text", text);
		context.startActivity(i);
	}
}
