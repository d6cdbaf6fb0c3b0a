// Stand-in for the Easemob chat SDK (not served by any registry here): only the members the app calls; a contact is a user name and an optional nickname.
package com.easemob.chat;

public class EMContact {

	protected String username;
	protected String nick;

	public EMContact(String username) {
		this.username = username;
	}

	public String getUsername() {
		return username;
	}

	/** The nickname, or null when none was set. */
	public String getNick() {
		return nick;
	}

	public void setNick(String nick) {
		this.nick = nick;
	}
}
