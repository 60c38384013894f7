/*
 * Tests Setup's pages as the controller's A, B, X and Y keys move through them, calling onKeyDown
 * directly. A page is reached by walking or by onPage, which hands Setup a saved-state bundle
 * holding "bundle-page"; each numbered page's title is the app name plus a suffix. Two pages hold
 * A until a condition is met: one until this keyboard is enabled, one until the service reports a
 * connection, sent here as a local broadcast. The static helpers press, enableKeyboard, onPage and
 * title are shared with InputServiceTest and MainTest.
 */
package com.telmevio.blue_board_ouya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetupTest {

	private final Context context = RuntimeEnvironment.getApplication();

	static boolean press(Activity setup, int keyCode) {
		// Returns onKeyDown's result, so false shows that the current page held the key.
		return setup.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
	}

	static void enableKeyboard(Context context) {
		// Lists InputService among the enabled input methods, which releases the page waiting for
		// the keyboard.
		shadowOf((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE))
				.setEnabledInputMethodInfoList(Collections.singletonList(new InputMethodInfo(
						context.getPackageName(), InputService.class.getName(), "keyboard", null)));
	}

	static Setup onPage(int page) {
		Bundle state = new Bundle();
		state.putInt("bundle-page", page);
		// create(state) passes the bundle as savedInstanceState, opening the page directly without
		// walking.
		return Robolectric.buildActivity(Setup.class).create(state).start().resume().get();
	}

	private void report(int state) {
		// Sends the broadcast that InputService's report sends; idling the main looper delivers
		// it, since LocalBroadcastManager posts there.
		LocalBroadcastManager.getInstance(context).sendBroadcast(
				new Intent("btServerBroadcast").putExtra("state-change", state));
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String title(int suffix) {
		Context context = RuntimeEnvironment.getApplication();
		// For example, the app name, a space, then the setup_page_done text.
		return context.getString(R.string.app_name) + " " + context.getString(suffix);
	}

	@Test
	public void walksThroughToTheEnd() {
		// The first page's title is the app name alone.
		Setup setup = Robolectric.buildActivity(Setup.class).setup().get();
		assertEquals(context.getString(R.string.app_name), setup.getTitle().toString());

		// page 2 holds A until this keyboard is enabled
		press(setup, KeyEvent.KEYCODE_BUTTON_A);
		assertEquals(title(R.string.setup_page_1of3), setup.getTitle().toString());
		assertEquals(View.INVISIBLE, setup.findViewById(R.id.nav_ouya_o_button).getVisibility());
		assertFalse(press(setup, KeyEvent.KEYCODE_BUTTON_A));
		enableKeyboard(context);
		press(setup, KeyEvent.KEYCODE_BUTTON_A);
		assertEquals(title(R.string.setup_page_2of3), setup.getTitle().toString());

		// page 4 holds A until the service reports a connection
		press(setup, KeyEvent.KEYCODE_BUTTON_A);
		assertEquals(title(R.string.setup_page_3of3), setup.getTitle().toString());
		assertFalse(press(setup, KeyEvent.KEYCODE_BUTTON_A));
		assertEquals("No connection has been made yet.", ShadowToast.getTextOfLatestToast());
		// Listening (1) still holds A; only connected (3) lets it through.
		report(1);
		assertFalse(press(setup, KeyEvent.KEYCODE_BUTTON_A));
		report(3);
		press(setup, KeyEvent.KEYCODE_BUTTON_A);
		assertEquals(title(R.string.setup_page_done), setup.getTitle().toString());

		press(setup, KeyEvent.KEYCODE_BUTTON_A);
		// Passing the last page saves "setup_run", opens Main and finishes.
		assertTrue(GF.getSavePref(context).getBoolean("setup_run", false));
		assertEquals(Main.class.getName(), shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
		assertTrue(setup.isFinishing());
	}

	@Test
	public void bGoesBackAndClosesOnPageOne() {
		enableKeyboard(context);
		Setup setup = onPage(2);
		// Here the keyboard is enabled first and O shows, where the same page in
		// walksThroughToTheEnd hid it.
		assertEquals(View.VISIBLE, setup.findViewById(R.id.nav_ouya_o_button).getVisibility());
		assertTrue(press(setup, KeyEvent.KEYCODE_BUTTON_B));
		assertEquals(context.getString(R.string.app_name), setup.getTitle().toString());
		assertFalse(setup.isFinishing());
		// B on the first page finishes without saving "setup_run".
		press(setup, KeyEvent.KEYCODE_BUTTON_B);
		assertTrue(setup.isFinishing());
		assertFalse(GF.getSavePref(context).getBoolean("setup_run", false));
	}

	@Test
	public void ySkipsOnlyFromPageOne() {
		Setup setup = onPage(3);
		// Y off the first page is consumed but does nothing visible; from page 1 it skips setup as
		// finishing does.
		assertTrue(press(setup, KeyEvent.KEYCODE_BUTTON_Y));
		assertFalse(setup.isFinishing());
		setup = onPage(1);
		press(setup, KeyEvent.KEYCODE_BUTTON_Y);
		assertTrue(GF.getSavePref(context).getBoolean("setup_run", false));
		assertEquals(Main.class.getName(), shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
		assertTrue(setup.isFinishing());
	}

	@Test
	public void xOpensTheSettingsAndAsksForDiscovery() {
		Setup setup = onPage(2);
		press(setup, KeyEvent.KEYCODE_BUTTON_X);
		// X on page 2 opens the input method settings.
		assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(setup).getNextStartedActivity().getAction());

		setup = onPage(4);
		// The line stays hidden until a discoverable grant; a refusal leaves it hidden, and a
		// result of 300 shows it.
		assertEquals(View.INVISIBLE, setup.findViewById(R.id.static_textview2).getVisibility());
		press(setup, KeyEvent.KEYCODE_BUTTON_X);
		Intent request = shadowOf(setup).getNextStartedActivity();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, request.getAction());
		assertEquals(300, request.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));
		shadowOf(setup).receiveResult(request, Activity.RESULT_CANCELED, null);
		assertEquals(View.INVISIBLE, setup.findViewById(R.id.static_textview2).getVisibility());
		shadowOf(setup).receiveResult(request, 300, null);
		assertEquals(View.VISIBLE, setup.findViewById(R.id.static_textview2).getVisibility());

		shadowOf(BluetoothAdapter.getDefaultAdapter()).setScanMode(
				BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
		// Already discoverable, X shows a toast instead of asking again.
		press(setup, KeyEvent.KEYCODE_BUTTON_X);
		assertEquals(context.getString(R.string.already_in_discover), ShadowToast.getTextOfLatestToast());
	}
}
