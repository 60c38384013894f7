/*
 * Tests Main, PopupDialog and OnBootReceiver under Robolectric by checking the activities and
 * services they start, the preferences they save through GF.getSavePref and the toasts they show.
 * Each test begins with the default adapter enabled. laterRun sets "setup_run" first, so Main is
 * built as on any run after setup; started intents are read back from the application's or the
 * activity's shadow, and activity results are fed in with receiveResult.
 */
package com.telmevio.blue_board_ouya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

/**
 * Main, PopupDialog and OnBootReceiver, as the manifest joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class MainTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

	@Before
	public void bluetoothOn() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
	}

	private Main laterRun() {
		// commit writes at once, so the flag is set before Main is built.
		GF.getSavePref(context).edit().putBoolean("setup_run", true).commit();
		return Robolectric.buildActivity(Main.class).setup().get();
	}

	@Test
	public void firstRunOpensSetupAndALaterRunStays() {
		// With "setup_run" unset, Main is expected to start Setup and the service and then finish;
		// on a later run it starts only the service and stays.
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		assertEquals(Setup.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
		assertEquals(InputService.class.getName(), app.getNextStartedService().getComponent().getClassName());
		assertTrue(main.isFinishing());

		main = laterRun();
		assertNull(app.getNextStartedActivity());
		assertEquals(InputService.class.getName(), app.getNextStartedService().getComponent().getClassName());
		assertFalse(main.isFinishing());
	}

	@Test
	public void noAdapterOrARefusalToEnableItCloses() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		Main main = laterRun();
		Intent request = shadowOf(main).getNextStartedActivity();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
		// RESULT_CANCELED is the user refusing to turn Bluetooth on.
		shadowOf(main).receiveResult(request, Activity.RESULT_CANCELED, null);
		assertEquals(context.getString(R.string.bt_not_enabled_leaving), ShadowToast.getTextOfLatestToast());
		assertTrue(main.isFinishing());

		// With Bluetooth unsupported, getDefaultAdapter returns null. "setup_run" is already true
		// from laterRun above, so this Main takes the later-run path.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		main = Robolectric.buildActivity(Main.class).setup().get();
		assertEquals(context.getString(R.string.no_bluetooth_err), ShadowToast.getTextOfLatestToast());
		assertTrue(main.isFinishing());
	}

	@Test
	public void checkboxesAreSavedOnPauseAndReadBack() {
		Main main = laterRun();
		((CheckBox) main.findViewById(R.id.main_enable_checkbox)).setChecked(false);
		main.onPause();
		assertFalse(GF.getSavePref(context).getBoolean("enabled", true));
		assertTrue(GF.getSavePref(context).getBoolean("connect_popup_enabled", false));

		// Built without laterRun, yet "setup_run" stays true from above, so this Main reads the
		// saved boxes back.
		Main again = Robolectric.buildActivity(Main.class).setup().get();
		assertFalse(((CheckBox) again.findViewById(R.id.main_enable_checkbox)).isChecked());
		assertTrue(((CheckBox) again.findViewById(R.id.main_change_input_method_checkbox)).isChecked());
	}

	@Test
	public void makeDiscoverableShowsThePopupWhenGranted() {
		Main main = laterRun();
		main.findViewById(R.id.main_make_discoverable_button).performClick();
		Intent request = shadowOf(main).getNextStartedActivity();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, request.getAction());
		// The request asks for 300 seconds of discoverability.
		assertEquals(300, request.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));

		// Android returns the granted duration as the result code, here 300, and RESULT_CANCELED
		// on refusal; only a grant opens the popup.
		shadowOf(main).receiveResult(request, Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(main).getNextStartedActivity());
		shadowOf(main).receiveResult(request, 300, null);
		assertPopup(main, R.string.in_discover);

		// Already discoverable, a click opens the popup at once with no request first, since the
		// next started activity is the popup.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setScanMode(
				BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
		main.findViewById(R.id.main_make_discoverable_button).performClick();
		assertPopup(main, R.string.in_discover);
	}

	private void assertPopup(Main main, int text) {
		Intent popup = shadowOf(main).getNextStartedActivity();
		assertEquals(PopupDialog.class.getName(), popup.getComponent().getClassName());
		assertEquals(context.getString(text), popup.getStringExtra("text"));
	}

	@Test
	public void yOpensSetupAndBCloses() {
		Main main = laterRun();
		// press returns onKeyDown's result, so true means Main handled Y.
		assertTrue(SetupTest.press(main, KeyEvent.KEYCODE_BUTTON_Y));
		assertEquals(Setup.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertFalse(main.isFinishing());
		SetupTest.press(main, KeyEvent.KEYCODE_BUTTON_B);
		assertTrue(main.isFinishing());
	}

	@Test
	public void popupShowsItsTextAndOkCloses() {
		// The "text" extra is what GF.showPopup sets.
		PopupDialog popup = Robolectric.buildActivity(PopupDialog.class,
				new Intent(context, PopupDialog.class).putExtra("text", "hello")).setup().get();
		assertEquals("hello", ((TextView) popup.findViewById(R.id.popup_textview)).getText().toString());
		popup.findViewById(R.id.popup_ok_button).performClick();
		assertTrue(popup.isFinishing());
	}

	@Test
	public void bootStartsTheServiceUnlessDisabled() {
		// "enabled" is unset, so the default lets the service start; once it is false, nothing is
		// started.
		new OnBootReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(InputService.class.getName(), app.getNextStartedService().getComponent().getClassName());

		GF.getSavePref(context).edit().putBoolean("enabled", false).commit();
		new OnBootReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertNull(app.getNextStartedService());
	}
}
