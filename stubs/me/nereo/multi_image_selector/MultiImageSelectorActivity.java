// Stand-in for the multi-image-selector library by Nereo (not served by any registry here): only the members the app calls.
// Lists the picture files on the device by name; tapping one copies it into the app's cache folder, as the crop step
// would, broadcasts the copy's path to the app (which deletes it once uploaded) and finishes. No camera is offered.
package me.nereo.multi_image_selector;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MultiImageSelectorActivity extends Activity {

	/** boolean: offer the camera (ignored here: there is no camera). */
	public static final String EXTRA_SHOW_CAMERA = "show_camera";
	/** int: the most images that may be picked. */
	public static final String EXTRA_SELECT_COUNT = "max_select_count";
	/** int: MODE_SINGLE or MODE_MULTI. */
	public static final String EXTRA_SELECT_MODE = "select_count_mode";
	public static final int MODE_SINGLE = 0;
	public static final int MODE_MULTI = 1;

	private final List<File> images = new ArrayList<File>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("选择图片");
		collect(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
		collect(getExternalFilesDir(Environment.DIRECTORY_PICTURES));
		if (images.isEmpty()) {
			TextView empty = new TextView(this);
			empty.setText("没有图片");
			setContentView(empty);
			return;
		}
		// newest first
		Collections.sort(images, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				return Long.valueOf(b.lastModified()).compareTo(a.lastModified());
			}
		});
		List<String> names = new ArrayList<String>();
		for (File image : images) {
			names.add(image.getName());
		}
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				File copy;
				try {
					copy = copyToCache(images.get(position));
				} catch (IOException e) {
					Toast.makeText(MultiImageSelectorActivity.this, "图片读取失败", Toast.LENGTH_SHORT).show();
					return;
				}
				Intent intent = new Intent("com.tallerix.cropAvatar.ACTION");
				intent.putExtra("select_result", copy.getAbsolutePath());
				intent.setPackage(getPackageName());
				sendBroadcast(intent);
				finish();
			}
		});
		setContentView(list);
	}

	// a copy of the image in the app's cache folder, under a new name that keeps its extension
	private File copyToCache(File image) throws IOException {
		File copy = File.createTempFile("crop", "_" + image.getName(), getCacheDir());
		InputStream in = new FileInputStream(image);
		try {
			OutputStream out = new FileOutputStream(copy);
			try {
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) > 0;) {
					out.write(buf, 0, n);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
		return copy;
	}

	// the image files (.jpg, .jpeg, .png) in a folder
	private void collect(File dir) {
		File[] files = dir == null ? null : dir.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			String name = files[i].getName().toLowerCase();
			if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")) {
				images.add(files[i]);
			}
		}
	}
}
