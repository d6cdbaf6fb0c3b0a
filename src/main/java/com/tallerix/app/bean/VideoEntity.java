/*
 * Public-field record of one video's title, path, duration, size and ID.
 */
package com.tallerix.app.bean;

public class VideoEntity {
	public String title;
	public String filePath;
	public int duration;
	public int size;
	public int ID;
}
