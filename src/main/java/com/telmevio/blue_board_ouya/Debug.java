package com.telmevio.blue_board_ouya;

import android.content.Context;

/**
 * Writes the app's messages to Android's log.
 */
public class Debug {

	/**
	 * @param type
	 *            the priority, as android.util.Log's VERBOSE (2) to ASSERT (7)
	 * @param ex
	 *            when not null, its stack trace follows the text
	 */
	public static void Log(Context context, int type, String tag, String text, Exception ex) {
		if (ex != null)
			text += "\n" + android.util.Log.getStackTraceString(ex);
		android.util.Log.println(type, tag, text);
	}
}
