// Stand-in for the Easemob chat SDK (not served by any registry here): only the members the app calls; an image body is a file name.
package com.easemob.chat;

import java.io.File;

public class ImageMessageBody extends MessageBody {

	private final String fileName;

	public ImageMessageBody(File file) {
		this.fileName = file.getName();
	}

	public ImageMessageBody(String fileName) {
		this.fileName = fileName;
	}

	public String getFileName() {
		return fileName;
	}
}
