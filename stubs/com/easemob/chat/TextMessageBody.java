// Stand-in for the Easemob chat SDK (not served by any registry here): only the members the app calls; a text body.
package com.easemob.chat;

public class TextMessageBody extends MessageBody {

	private final String message;

	public TextMessageBody(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
