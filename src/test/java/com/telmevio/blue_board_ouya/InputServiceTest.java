/*
 * Tests InputService by playing the phone against its Bluetooth server socket under Robolectric.
 * Each test starts the service so it listens, builds a focused EditText in a plain activity, and
 * records every "state-change" broadcast. connect hands the service a socket through the shadow
 * server socket, send writes JSON lines into that socket's input stream, and bindField joins the
 * field to the service. The service reads on its own thread and edits the field through posts to
 * the main looper, so each check polls through await, which runs the main looper between tries.
 */
package com.telmevio.blue_board_ouya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.inputmethodservice.InputMethodService;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothServerSocket;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Plays the phone against the service's server socket, and the system that binds a field to it.
 */
@RunWith(RobolectricTestRunner.class)
public class InputServiceTest {

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Every reported state, in order of delivery: 1 is listening and 3 is connected, as in
	 * InputService. awaitState looks only at the last one, and leavingOrBreakingListensAgain
	 * compares the whole list.
	 */
	private final List<Integer> states = new ArrayList<>();
	private ServiceController<InputService> controller;
	private InputService service;
	private EditText field;
	private OutputStream phoneSends;
	private BufferedReader phoneReceives;

	@Before
	public void start() {
		// Registered before the service starts, so the first listening report from the server
		// thread is caught. LocalBroadcastManager delivers on the main looper, so entries only
		// appear when await idles it.
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				states.add(intent.getIntExtra("state-change", 0));
			}
		}, new IntentFilter("btServerBroadcast"));
		// startCommand is needed as well as create: onStartCommand opens serverSocket and starts
		// the server thread, and connect reads serverSocket.
		controller = Robolectric.buildService(InputService.class).create().startCommand(0, 1);
		service = controller.get();

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		field = new EditText(activity);
		activity.setContentView(field);
		field.requestFocus();
		((ShadowViewRootImpl) Shadow.extract(field.getViewRootImpl())).callWindowFocusChanged(true);
	}

	@After
	public void stop() {
		// onDestroy closes both sockets and interrupts the server thread, so the thread ends with
		// the test.
		controller.destroy();
	}

	private void connect() throws Exception {
		// deviceConnected returns the socket that the service's pending accept hands back. Its
		// shadow gives a feeder into that socket's input stream, which the service reads, and a
		// sink of what the service writes.
		BluetoothSocket phone = ((ShadowBluetoothServerSocket) Shadow.extract(service.serverSocket))
				.deviceConnected(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
		ShadowBluetoothSocket shadow = Shadow.extract(phone);
		phoneSends = shadow.getInputStreamFeeder();
		phoneReceives = new BufferedReader(new InputStreamReader(shadow.getOutputStreamSink(), "UTF-8"));
		// Waiting for connected means the service's socket field is set, which onStartInput needs
		// before it will send anything.
		awaitState(3);
	}

	private void bindField() {
		EditorInfo info = new EditorInfo();
		InputConnection ic = field.onCreateInputConnection(info);
		// doStartInput makes the field's connection the current input connection and runs
		// onStartInput(info, false), as when a field takes focus.
		ReflectionHelpers.callInstanceMethod(InputMethodService.class, service, "doStartInput",
				ClassParameter.from(InputConnection.class, ic),
				ClassParameter.from(EditorInfo.class, info),
				ClassParameter.from(boolean.class, false));
	}

	private void send(String line) throws Exception {
		// The newline ends the line that the service's readLine waits for; without it nothing is
		// received.
		phoneSends.write((line + "\n").getBytes("UTF-8"));
		phoneSends.flush();
	}

	private void awaitState(int state) throws Exception {
		await(() -> states.get(states.size() - 1) == state);
	}

	private void awaitText(String text) throws Exception {
		await(() -> field.getText().toString().equals(text));
	}

	/**
	 * Tries up to 300 times with 10 ms sleeps, about three seconds, running the main looper each
	 * time so broadcasts and the service's posts take effect; the final assert fails on timeout.
	 */
	private void await(Callable<Boolean> condition) throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < 300 && !condition.call(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.call());
	}

	@Test
	public void phoneTypesIntoTheFocusedField() throws Exception {
		// Setup on page 4 only passes A once a connection is reported, so the closing assertions
		// show the service's broadcast reaching Setup.
		Setup setup = SetupTest.onPage(4);
		bindField();
		connect();

		send("{\"header\":{\"text\":true},\"text\":\"hi\"}");
		awaitText("hi");
		// sendDownUpKeyEvents with KEYCODE_DEL deletes before the cursor: "hi" becomes "h".
		send("{\"header\":{\"keycode\":true},\"keycode\":" + KeyEvent.KEYCODE_DEL + "}");
		awaitText("h");

		assertTrue(SetupTest.press(setup, KeyEvent.KEYCODE_BUTTON_A));
		assertEquals(SetupTest.title(R.string.setup_page_done), setup.getTitle().toString());
	}

	@Test
	public void leavingOrBreakingListensAgain() throws Exception {
		connect();
		// The leaving command makes receive return false; serve closes the socket and reports
		// listening again. Closing the feeder below ends the stream, so readLine returns null and
		// takes the same path.
		send("{\"header\":{\"command\":true},\"command\":" + SharedConsts.commandLeaving + "}");
		awaitState(1);
		connect();
		phoneSends.close();
		awaitState(1);
		connect();
		// Each of the three connections adds 1 and then 3.
		assertEquals(Arrays.asList(1, 3, 1, 3, 1, 3), states);
	}

	@Test
	public void badLineIsDroppedAndTheConnectionStays() throws Exception {
		bindField();
		connect();
		// "not json" fails to parse and the next line lacks "header"; both are logged and skipped
		// while reading goes on.
		send("not json");
		send("{\"text\":\"no header\"}");
		send("{\"header\":{\"text\":true},\"text\":\"ok\"}");
		awaitText("ok");
		// No extra states shows the connection was never dropped.
		assertEquals(Arrays.asList(1, 3), states);
	}

	@Test
	public void phoneHearsTheInputTypeOfANewField() throws Exception {
		// Connecting first sets the socket; the type and text are set before binding, so
		// onStartInput sees them.
		connect();
		field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		field.setText("abc");
		bindField();

		// onStartInput runs inside bindField, so the line is already in the sink.
		JSONObject line = new JSONObject(phoneReceives.readLine());
		assertTrue(line.getJSONObject("header").getBoolean("input-type"));
		// The service splits inputType with TYPE_MASK_CLASS and TYPE_MASK_VARIATION.
		assertEquals(InputType.TYPE_CLASS_TEXT, line.getInt("attribute"));
		assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, line.getInt("variation"));
		assertEquals("abc", line.getString("current-text"));
	}
}
