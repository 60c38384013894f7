/*
 * First-run wizard with pages 1 to 5. Controller keys move through it: A goes forward, B goes
 * back, X runs the page's action, and Y on page 1 skips. Moving past page 2 needs this app's
 * keyboard to be enabled. Moving past page 4 needs isConnected, which is set by a local
 * "btServerBroadcast" broadcast. Completing or skipping stores "setup_run" and returns to Main.
 * currentPage survives activity recreation through the saved bundle, but isConnected does not.
 */
package com.telmevio.blue_board_ouya;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.util.List;

public class Setup extends Activity {

	private static final String LOG_TAG = "Setup: ";

	/**
	 * Bundle key under which currentPage is saved and restored.
	 */
	private static final String BUNDLE_PAGE = "bundle-page";

	/**
	 * Set only by mReceiver and never reset to false. It is not saved in the bundle, so after
	 * recreation it is false again.
	 */
	private boolean isConnected = false;
	/**
	 * Pages 1 to 5 have layouts; changePage also takes 0 (exit) and 6 (finish setup).
	 */
	private int currentPage = 1;

	/**
	 * Request code for the discoverable prompt, matched in onActivityResult.
	 */
	private static final int DISCOVERY = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log("onCreate");

		// use a saved state if it exists
		if (savedInstanceState == null) {
			// start from scratch
			Log("bundle is null");
		} else {
			Log("bundle is NOT null");
			// Restores the page that was showing before recreation, so changePage below rebuilds
			// that layout.
			currentPage = savedInstanceState.getInt(BUNDLE_PAGE);
		}

		// Registered before any page is shown so that a connection report is not missed. onDestroy
		// removes it.
		LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver,
				new IntentFilter("btServerBroadcast"));

		changePage(currentPage);
	}// end onCreate

	@Override
	public void onStart() {
		super.onStart();
		Log("onStart");
	}// end onStart

	@Override
	public void onResume() {
		super.onResume();
		Log("onResume");
		// Shows the O prompt once the keyboard has been enabled in the settings opened from page 2.
		if (currentPage == 2 && isInputMethod())
			findViewById(R.id.nav_ouya_o_button).setVisibility(View.VISIBLE);
	}// end onResume

	/**
	 * Saves the state of the program
	 */
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		Log("saveState()");
		// Only the page number is kept; isConnected is lost on recreation.
		savedInstanceState.putInt(BUNDLE_PAGE, currentPage);
	}// end onSaveInstanceState

	@Override
	public void onStop() {
		super.onStop();
		Log("onStop");
	}// end onStop

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log("onDestroy");
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
	}// end onDestroy

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		// Defaults to consumed. It is set to false for unlisted keys and for blocked moves
		// forward.
		boolean rVal = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BUTTON_A:
			// Page 2 will not advance until isInputMethod finds this app's keyboard enabled. Page
			// 4 will not advance until a connected state has been broadcast.
			if (currentPage == 2 && !isInputMethod())
				rVal = false;
			else if (currentPage == 4 && !isConnected) {
				Toast.makeText(this, "No connection has been made yet.",
						Toast.LENGTH_SHORT).show();
				rVal = false;
			} else
				changePage(currentPage + 1);
			break;
		case KeyEvent.KEYCODE_BUTTON_B:
			// On page 1 this calls changePage(0), which closes the wizard.
			changePage(currentPage - 1);
			break;
		case KeyEvent.KEYCODE_BUTTON_X:
			// X opens the input method settings on page 2, the keyboard picker on page 3, and the
			// discoverable request on page 4. It does nothing on other pages.
			switch (currentPage) {
			case 2:
				addInputMethod();
				break;
			case 3:
				changeInputMethod();
				break;
			case 4:
				ensureDiscoverable();
				break;
			default:
				break;
			}
			break;
		// Y is consumed on every page but only acts on page 1, where it records setup as run and
		// returns to Main.
		case KeyEvent.KEYCODE_BUTTON_Y:
			if (currentPage == 1) { // save that they've run through setup if
									// they skip it the first time around
				SharedPreferences.Editor editor = GF.getSavePref(this).edit();
				editor.putBoolean("setup_run", true);
				editor.commit();

				// drop back to main
				startActivity(new Intent(this, Main.class));
				finish();
			}
			break;
		default:
			rVal = false;
			break;
		}// end switch for keyCode

		return rVal;
	}// end onKeyDown

	/**
	 * activities in the current application are over and the app needs to
	 * return data
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log("onActivityResult");
		switch (requestCode) {
		case DISCOVERY:
			Log("DISCOVERY");
			if (resultCode != Activity.RESULT_CANCELED)
			{
				// static_textview2 is looked up in whatever layout is current. If it is not there,
				// the null lookup throws, and the error is logged with type 5 instead.
				try {
					findViewById(R.id.static_textview2).setVisibility(
							View.VISIBLE);
				} catch (Exception ex) {
					Log(5, "Fail", ex);
				}
			}

			break;
		}
	}

	/**
	 * Changes to a different page
	 * 
	 * @param page
	 *            page to change to
	 */
	private void changePage(int page) {
		// Pages outside 0 to 6 leave the layout untouched, but they are still stored in
		// currentPage below.
		switch (page) {
		case 0: // backed out of the first page
			// With no break, case 0 falls into case 1, so the page-1 layout and title are still
			// set while the activity closes.
			finish();
			// nobreak;
		case 1:
			this.setTitle(getString(R.string.app_name));
			setContentView(R.layout.setup_page1);
			break;
		case 2:
			this.setTitle(getString(R.string.app_name) + " "
					+ getString(R.string.setup_page_1of3));
			setContentView(R.layout.setup_page2);

			// Hides the O prompt until the keyboard is enabled; onResume shows it again after the
			// user comes back from the settings.
			if (!isInputMethod())
				findViewById(R.id.nav_ouya_o_button).setVisibility(
						View.INVISIBLE);
			break;
		case 3:
			this.setTitle(getString(R.string.app_name) + " "
					+ getString(R.string.setup_page_2of3));
			setContentView(R.layout.setup_page3);
			break;
		case 4:
			this.setTitle(getString(R.string.app_name) + " "
					+ getString(R.string.setup_page_3of3));

			setContentView(R.layout.setup_page4);
			break;
		case 5:
			this.setTitle(getString(R.string.app_name) + " "
					+ getString(R.string.setup_page_done));

			setContentView(R.layout.setup_page5);
			break;
		case 6:// finish
			// Reaching page 6 (A on page 5) marks setup as run, opens Main and closes the wizard,
			// the same path as Y on page 1.
			SharedPreferences.Editor editor = GF.getSavePref(this).edit();
			editor.putBoolean("setup_run", true);
			editor.commit();

			startActivity(new Intent(this, Main.class));
			finish();
			break;
		}
		// Stored even for 0 and 6, so after B on page 1, currentPage is 0.
		currentPage = page;
	}

	/**
	 * Makes the device visible for other devices to connect
	 */
	private void ensureDiscoverable() {
		Log("ensureDiscoverable()");
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
				.getDefaultAdapter();
		// Same check as in Main, with a 300-second request. When the device is already
		// discoverable, a toast is shown instead.
		if (mBluetoothAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
			Intent i = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
			i.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
			startActivityForResult(i, DISCOVERY);
		} else {
			Toast.makeText(this, getString(R.string.already_in_discover),
					Toast.LENGTH_SHORT).show();
		}
	}// end ensureDiscoverable

	/**
	 * Opens the input method settings
	 */
	private void addInputMethod() {
		Log("addInputMethod()");
		Intent i = new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS);
		startActivity(i);
	}// end addInputMethod

	/**
	 * Changes the default keyboard
	 */
	private void changeInputMethod() {
		Log("changeInputMethod()");
		InputMethodManager imeManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		if (imeManager != null)
			imeManager.showInputMethodPicker();
		else
			Toast.makeText(this, getString(R.string.change_input_err),
					Toast.LENGTH_LONG).show();
	}// end changeInputMethod

	private boolean isInputMethod() {
		InputMethodManager imeManager = (InputMethodManager) getApplicationContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		List<InputMethodInfo> inputMethods = imeManager
				.getEnabledInputMethodList();
		String PACKAGE_NAME = getApplicationContext().getPackageName();

		// Each enabled InputMethodInfo's text form is searched for this app's package name, and
		// the first match returns true. An empty list returns false.
		for (int i = 0; i < inputMethods.size(); i++) {// checking if blue_board
														// is one of the input
														// methods
			String name = inputMethods.get(i).toString();
			Log(3, name);
			if (name.contains(PACKAGE_NAME)) {
				return true;
			}
		}

		return false;
	}// end isInputMethod

	/**
	 * Reads the secure "default_input_method" setting and returns true when it contains
	 * "blue_board".
	 */
	private boolean isDefaultInputMethod() {
		String im = Settings.Secure.getString(getContentResolver(),
				"default_input_method");// Settings.Secure.DEFAULT_INPUT_METHOD

		Log(3, "Default keyboard: " + im);

		if (im.contains("blue_board"))
			return true;

		return false;
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only state 3 changes anything. It sets isConnected, and every other value is
			// ignored.
			int state = intent.getExtras().getInt("state-change");
			switch (state) {
			case 3: // connected state
				isConnected = true;
				break;
			}

		}
	};

	/**
	 * Same logging helpers as in Main, using the "Setup: " tag.
	 */
	private void Log(String textToLog) {
		Log(2, textToLog);
	}

	private void Log(int type, String textToLog) {
		Log(type, textToLog, null);
	}

	private void Log(int type, String textToLog, Exception ex) {
		Debug.Log(this, type, LOG_TAG, textToLog, ex);
	}
}// end Setup class
