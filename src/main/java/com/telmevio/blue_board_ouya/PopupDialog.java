package com.telmevio.blue_board_ouya;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Shows the "text" extra from the starting intent, with an OK button that closes the screen.
 */
public class PopupDialog extends Activity {

	String LOG_TAG = "PopupDialog: ";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log("onCreate");
		setContentView(R.layout.popup_dialog);
		
		//find the text to display, then write it
		String text = getIntent().getExtras().getString("text");
		TextView popup = (TextView) findViewById(R.id.popup_textview);
		popup.setText(text);
		
		//close when the Ok button is pressed
		findViewById(R.id.popup_ok_button).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}//end onClick
		});//end setOnClickListener
	}//end onCreate
	
	private void Log(String textToLog) {
		Log(2, textToLog);
	}
	
	private void Log(int type, String textToLog){
		Log(type, textToLog, null);
	}
	
	private void Log(int type, String textToLog, Exception ex) {
		Debug.Log(this, type, LOG_TAG, textToLog, ex);
	}
	
}
