/*
 * Main screen of the app. It quits with a toast when the device has no Bluetooth adapter, asks the
 * user to turn Bluetooth on, sends anyone who has not finished setup to Setup, and starts
 * InputService. Two checkboxes are loaded from and saved to the shared preferences under "enabled"
 * and "connect_popup_enabled"; OnBootReceiver reads "enabled" at boot. Answers to the enable and
 * discoverable requests come back through onActivityResult, keyed by the two request codes.
 */
package com.telmevio.blue_board_ouya;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.Toast;

public class Main extends Activity {

	/**
	 * Request codes that onActivityResult uses to tell the two system prompts apart, so their
	 * values must differ.
	 */
	private static final int REQUEST_ENABLE_BT = 1;
	private static final int REQUEST_DISCOVER = 2;
	
	private static final String LOG_TAG = "Main: ";
	
	private CheckBox enableCheckbox, changeInputMethodCheckbox;

	/**
	 * Local Bluetooth adapter
	 */
	private BluetoothAdapter mBluetoothAdapter = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log("onCreate");
		setContentView(R.layout.main);

		setupUI();

		// Get local Bluetooth adapter
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// If the adapter is null, then Bluetooth is not supported
		if (mBluetoothAdapter == null) {
			Toast.makeText(this, getString(R.string.no_bluetooth_err),
					Toast.LENGTH_LONG).show();
			// finish only schedules closing, so the else branch is what keeps InputService from
			// being started on a device without Bluetooth.
			finish();
		} else { // run setup if this is the first time we've been run
			// The enable prompt does not block, so onCreate carries on. A refusal arrives later in
			// onActivityResult and closes this screen.
			if (!mBluetoothAdapter.isEnabled())
				startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE),
						REQUEST_ENABLE_BT);
			// Setup writes "setup_run" as true when the user skips or completes it, so until then
			// every launch is sent to Setup.
			if (!GF.getSavePref(this).getBoolean("setup_run", false)) {
				startActivity(new Intent(this, Setup.class));
				finish(); // so if they hit the back button
			}

			// This still runs after the finish call above, because finish does not leave onCreate,
			// so the service starts even on the Setup redirect.
			startService(new Intent(this, InputService.class));
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		Log("onPause");
		// onPause is the only place the checkbox states are stored, so they persist whenever this
		// screen leaves the foreground.
		saveSettings();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Stays false for any key not handled below, which reports the key as not consumed.
		boolean rVal = false;
		Log("Device id: " + event.getDeviceId());

		switch (keyCode) {
		case KeyEvent.KEYCODE_BUTTON_Y:
			startActivity(new Intent(this, Setup.class));
			rVal = true;
			break;
		case KeyEvent.KEYCODE_BUTTON_B:
		case KeyEvent.KEYCODE_BACK: // same as back on tablet/phone
			finish();
			rVal = true;
			break;
		default:
			break;
		}

		return rVal;
	}

	private void setupUI() {
		Log("setupUI()");
		SharedPreferences pref = GF.getSavePref(this);
		enableCheckbox = (CheckBox) findViewById(R.id.main_enable_checkbox);
		changeInputMethodCheckbox = (CheckBox) findViewById(R.id.main_change_input_method_checkbox);
		// Both options default to checked when nothing has been saved yet.
		enableCheckbox.setChecked(pref.getBoolean("enabled", true));
		changeInputMethodCheckbox.setChecked(pref.getBoolean(
				"connect_popup_enabled", true));

		findViewById(R.id.main_change_input_method_button).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Log("changeInputButton");
						InputMethodManager imeManager = (InputMethodManager) getApplicationContext()
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						if (imeManager != null)
							imeManager.showInputMethodPicker();
						else
							Toast.makeText(Main.this,
									"Can't change input method",
									Toast.LENGTH_LONG).show();
					}
				});

		findViewById(R.id.main_make_discoverable_button)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Log("makeDiscoverableButton");
						ensureDiscoverable();
					}
				});
	}

	/**
	 * Save preferences to the common SharedPreferences
	 */
	private void saveSettings() {
		Log("saveSettings()");
		SharedPreferences.Editor editor = GF.getSavePref(this).edit();
		editor.putBoolean("enabled", enableCheckbox.isChecked());
		editor.putBoolean("connect_popup_enabled",
				changeInputMethodCheckbox.isChecked());
		editor.commit();
	}

	/**
	 * Makes the device visible for other devices to connect
	 */
	private void ensureDiscoverable() {
		Log("ensure discoverable");
		// The request is only sent when the adapter is not already both connectable and
		// discoverable. It asks for 300 seconds of discoverability.
		if (mBluetoothAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
			Intent discoverableIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
			discoverableIntent.putExtra(
					BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
			startActivityForResult(discoverableIntent, REQUEST_DISCOVER);
		} else {
			// When the device is already discoverable, the same popup is shown without asking
			// again.
			GF.showPopup(this, getString(R.string.in_discover));
		}
	}

	/**
	 * activities in the current application are over and the app needs to
	 * return data
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log("onActivityResult " + resultCode);
		switch (requestCode) {
		case REQUEST_ENABLE_BT:
			// When the request to enable Bluetooth returns
			if (resultCode != Activity.RESULT_OK) {
				Log("BT not enabled");
				Toast.makeText(this, R.string.bt_not_enabled_leaving,
						Toast.LENGTH_SHORT).show();
				// Declining to turn on Bluetooth closes the main screen.
				finish();
			}
			break;
		case REQUEST_DISCOVER: // the result code is the discoverable duration
								// unless the request was canceled
			if (resultCode != Activity.RESULT_CANCELED)
				GF.showPopup(this, getString(R.string.in_discover));
			break;
		}
	}

	/**
	 * Logging helpers fill in a default type of 2 and no exception, then pass everything to
	 * Debug.Log with the "Main: " tag.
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
}
