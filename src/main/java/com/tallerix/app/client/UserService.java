package com.tallerix.app.client;

import org.json.JSONObject;

/**
 * 用户操作
 */
public interface UserService {
	
	/**
	 * 解析用户信息JSON数据
	 * @return			JSONObject
	 */
	public JSONObject ParseJson();
	
}
