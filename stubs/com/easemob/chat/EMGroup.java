// Stand-in for the Easemob chat SDK (not served by any registry here): only the members the app calls; a group is a contact whose user name is the group id.
package com.easemob.chat;

public class EMGroup extends EMContact {

	public EMGroup(String groupId) {
		super(groupId);
	}
}
