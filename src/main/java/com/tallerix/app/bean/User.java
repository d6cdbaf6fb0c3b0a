/*
 * Plain data holder for a chat contact with id, display name and avatar address, built by UserDao
 * from a local row.
 */
package com.tallerix.app.bean;

/**
 * 用户：id、名字和头像地址。
 */
public class User {
	/**
	 * UserDao fills this with the username it looked up.
	 */
	private String id;// 用户id
	private String name;// 用户名
	private String headerurl;// 头像地址

	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setHeaderurl(String headerurl) {
		this.headerurl = headerurl;
	}

	public String getHeaderurl() {
		return headerurl;
	}

}
