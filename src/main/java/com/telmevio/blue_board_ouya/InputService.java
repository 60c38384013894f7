package com.telmevio.blue_board_ouya;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.inputmethodservice.InputMethodService;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.UUID;

/**
 * The app's input method, and the Bluetooth server that a phone connects to. Each line that the
 * phone sends is one JSON object; its text and keys go to the focused field. Every change of state
 * is reported as a local "btServerBroadcast" intent with the int extra "state-change".
 */
public class InputService extends InputMethodService {

	private static final String LOG_TAG = "InputService: ";

	private static final int STATE_LISTEN = 1;
	private static final int STATE_CONNECTED = 3;

	/**
	 * Listens for the phone, from the first start until onDestroy or a failed accept
	 */
	BluetoothServerSocket serverSocket;

	/**
	 * The connected phone, or null
	 */
	private volatile BluetoothSocket socket;

	private Thread serverThread;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log("onStartCommand");
		// already listening or connected
		if (serverThread != null && serverThread.isAlive())
			return START_STICKY;

		try {
			serverSocket = BluetoothAdapter.getDefaultAdapter().listenUsingRfcommWithServiceRecord(
					getString(R.string.app_name), UUID.fromString(SharedConsts.UUID));
		} catch (IOException ex) {
			Log(5, "listen failed", ex);
			return START_STICKY;
		}

		serverThread = new Thread(new Runnable() {

			@Override
			public void run() {
				serve();
			}
		});
		serverThread.start();
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log("onDestroy");
		// the server thread ends when its sockets close, or when interrupted while it waits
		close(serverSocket);
		close(socket);
		if (serverThread != null)
			serverThread.interrupt();
	}

	/**
	 * Tells the phone what kind of field now takes input, and the text that it holds
	 */
	@Override
	public void onStartInput(EditorInfo attribute, boolean restarting) {
		super.onStartInput(attribute, restarting);
		BluetoothSocket phone = socket;
		if (phone == null)
			return;

		ExtractedText current = getCurrentInputConnection().getExtractedText(
				new ExtractedTextRequest(), 0);
		try {
			JSONObject message = new JSONObject();
			message.put(SharedConsts.JSON_Header,
					new JSONObject().put(SharedConsts.JSON_HeaderInputType, true));
			message.put(SharedConsts.JSON_Attribute, attribute.inputType & InputType.TYPE_MASK_CLASS);
			message.put(SharedConsts.JSON_Variation,
					attribute.inputType & InputType.TYPE_MASK_VARIATION);
			message.put(SharedConsts.JSON_CurrentText,
					current == null || current.text == null ? "" : current.text.toString());
			phone.getOutputStream().write((message + "\n").getBytes("UTF-8"));
		} catch (Exception ex) {
			Log(5, "can't send the input type", ex);
		}
	}

	/**
	 * Accepts one phone at a time and reads its lines until it leaves or the connection breaks
	 */
	private void serve() {
		while (true) {
			report(STATE_LISTEN);
			try {
				socket = serverSocket.accept();
			} catch (IOException ex) {
				// closed by onDestroy
				Log(3, "accept ended", ex);
				return;
			}
			report(STATE_CONNECTED);
			if (GF.getSavePref(this).getBoolean("connect_popup_enabled", true))
				mainHandler.post(new Runnable() {

					@Override
					public void run() {
						((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
								.showInputMethodPicker();
					}
				});

			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(
						socket.getInputStream(), "UTF-8"));
				String line;
				while ((line = in.readLine()) != null && receive(line))
					;
			} catch (IOException ex) {
				Log(5, "connection broken", ex);
			}
			close(socket);
			socket = null;
		}
	}

	/**
	 * Acts on one line from the phone
	 * 
	 * @return false when the phone is leaving
	 */
	private boolean receive(String line) {
		final JSONObject message, header;
		try {
			message = new JSONObject(line);
			header = message.getJSONObject(SharedConsts.JSON_Header);
			if (header.optBoolean(SharedConsts.JSON_HeaderCommand)
					&& message.getInt(SharedConsts.JSON_Command) == SharedConsts.commandLeaving)
				return false;
		} catch (JSONException ex) {
			Log(5, "dropped: " + line, ex);
			return true;
		}

		mainHandler.post(new Runnable() {

			@Override
			public void run() {
				InputConnection ic = getCurrentInputConnection();
				if (ic == null) {
					Log(5, "no field takes input, dropped: " + message);
					return;
				}
				if (header.optBoolean(SharedConsts.JSON_HeaderText))
					ic.commitText(message.optString(SharedConsts.JSON_Text), 1);
				if (header.optBoolean(SharedConsts.JSON_HeaderKeycode))
					sendDownUpKeyEvents(message.optInt(SharedConsts.JSON_Keycode));
			}
		});
		return true;
	}

	/**
	 * Reports a change of state to the app's screens
	 */
	private void report(int state) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(
				new Intent("btServerBroadcast").putExtra("state-change", state));
	}

	private void close(Closeable closeable) {
		try {
			if (closeable != null)
				closeable.close();
		} catch (IOException ex) {
			Log(5, "close failed", ex);
		}
	}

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
