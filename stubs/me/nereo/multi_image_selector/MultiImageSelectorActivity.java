// Stand-in for the multi-image-selector library by Nereo (not served by any registry here): only the members the app calls.
// Lists the picture files on the device by name; tapping one broadcasts its path to the app and finishes. No camera is offered.
package me.nereo.multi_image_selector;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class MultiImageSelectorActivity extends Activity {

	/** boolean: offer the camera (ignored here: there is no camera). */
	public static final String EXTRA_SHOW_CAMERA = "show_camera";
	/** int: the most images that may be picked. */
	public static final String EXTRA_SELECT_COUNT = "max_select_count";
	/** int: MODE_SINGLE or MODE_MULTI. */
	public static final String EXTRA_SELECT_MODE = "select_count_mode";
	public static final int MODE_SINGLE = 0;
	public static final int MODE_MULTI = 1;

	private static final String ACTION_SELECTED = "com.tallerix.cropAvatar.ACTION";
	private static final String EXTRA_RESULT = "select_result";

	private final List<File> images = new ArrayList<File>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("选择图片");
		findImages();
		int padding = dp(16);
		if (images.isEmpty()) {
			TextView empty = new TextView(this);
			empty.setText("没有图片");
			empty.setGravity(Gravity.CENTER);
			empty.setPadding(padding, padding, padding, padding);
			setContentView(empty);
			return;
		}
		ListView list = new ListView(this);
		list.setAdapter(new ImageAdapter());
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				select(images.get(position));
			}
		});
		setContentView(list);
	}

	private void select(File image) {
		Intent intent = new Intent(ACTION_SELECTED).putExtra(EXTRA_RESULT, image.getAbsolutePath());
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
		finish();
	}

	/** Image files in the public and the app's own Pictures folders, newest first. */
	private void findImages() {
		Set<String> seen = new HashSet<String>();
		collect(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), seen);
		collect(getExternalFilesDir(Environment.DIRECTORY_PICTURES), seen);
		Collections.sort(images, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				long diff = b.lastModified() - a.lastModified();
				return diff > 0 ? 1 : diff < 0 ? -1 : a.getName().compareTo(b.getName());
			}
		});
	}

	private void collect(File dir, Set<String> seen) {
		if (dir == null) {
			return;
		}
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				collect(file, seen);
			} else if (isImage(file.getName()) && seen.add(file.getAbsolutePath())) {
				images.add(file);
			}
		}
	}

	private static boolean isImage(String name) {
		String lower = name.toLowerCase(Locale.ROOT);
		return lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png");
	}

	private int dp(int value) {
		return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
	}

	private class ImageAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return images.size();
		}

		@Override
		public File getItem(int position) {
			return images.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView row = (TextView) convertView;
			if (row == null) {
				row = new TextView(MultiImageSelectorActivity.this);
				int padding = dp(16);
				row.setPadding(padding, padding, padding, padding);
				row.setTextSize(16);
			}
			row.setText(images.get(position).getName());
			return row;
		}
	}
}
