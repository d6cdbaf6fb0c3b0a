/*
 * Implements UserService; ParseJson here returns null without reading any data.
 */
package com.tallerix.app.client;

import org.json.JSONObject;

public class UserServiceImpl implements UserService{

	@Override
	public JSONObject ParseJson() {
		return null;
	}
}
