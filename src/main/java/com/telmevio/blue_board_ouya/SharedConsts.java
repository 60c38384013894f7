/*
 * Constants for the program's messages: a command value of 100, the JSON field names, and this
 * server's UUID string.
 */
package com.telmevio.blue_board_ouya;

public class SharedConsts {
	
	public static final int commandLeaving = 100;
	
	/**
	 * Several header and body keys share a name: "command", "text" and "keycode" each appear
	 * twice.
	 */
	public static final String JSON_Header = "header",
							   JSON_HeaderCommand = "command",
							   JSON_HeaderText = "text",
							   JSON_HeaderKeycode = "keycode",
							   JSON_HeaderInputType = "input-type",
							   
							   JSON_Command = "command",
							   JSON_Text = "text",
							   JSON_CurrentText = "current-text",
							   JSON_Keycode = "keycode",
							   JSON_Variation = "variation",
							   
							   JSON_Attribute = "attribute",
							   
							   JSON_KeyboardType = "keyboard-type",
							   JSON_KeyboardDefault = "default",
							   JSON_KeyboardThirdParty = "third-party";

	/*
	 * The uuid of this server
	 */
	public static final String UUID = "5ce255c0-240a-11b3-ad64-0803510c9a66";
}
