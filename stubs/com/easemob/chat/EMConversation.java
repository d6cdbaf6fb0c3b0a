// Stand-in for the Easemob chat SDK (not served by any registry here): only the members the app calls; messages are kept in memory in the order they were added.
package com.easemob.chat;

import java.util.ArrayList;
import java.util.List;

public class EMConversation {

	private final List<EMMessage> messages = new ArrayList<EMMessage>();

	/** Adds a message at the end of the conversation. */
	public synchronized void addMessage(EMMessage message) {
		messages.add(message);
	}

	/** Incoming messages that are still unread. */
	public synchronized int getUnreadMsgCount() {
		int count = 0;
		for (EMMessage message : messages) {
			if (message.direct == EMMessage.Direct.RECEIVE && message.isUnread()) {
				count++;
			}
		}
		return count;
	}

	public synchronized int getMsgCount() {
		return messages.size();
	}

	/** The last message added, or null when there is none. */
	public synchronized EMMessage getLastMessage() {
		return messages.isEmpty() ? null : messages.get(messages.size() - 1);
	}
}
