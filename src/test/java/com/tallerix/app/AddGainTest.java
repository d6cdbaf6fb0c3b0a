/*
 * Drives the add-achievement page end to end against the local test server: opening it, picking
 * own pictures through the image selector, previewing, publishing, and checking what the server
 * stored through its search endpoint. Helpers find views by their shown text, write small PNGs
 * whose width tells them apart, and read server replies over HTTP. Tests wait on the main looper
 * for work answered from worker threads, and each started activity is built from the intent its
 * opener recorded.
 */
package com.tallerix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tallerix.app.ui.AddGainActivity;
import com.tallerix.app.ui.GainPreviewActivity;
import com.tallerix.app.ui.MainActivity;
import com.tallerix.app.utils.Constants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Adding an achievement (AddGainActivity, opened by GainFragment's add icon). */
public class AddGainTest extends AppTestCase {

	/** Opens the page from the launcher's add icon and waits for the default images. */
	private static AddGainActivity open() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.iv_add).performClick();
		// Builds the page from the intent the add icon started, so it receives whatever extras the
		// launcher passes.
		AddGainActivity a = Robolectric.buildActivity(AddGainActivity.class, nextStarted(main)).setup().get();
		final ViewPager vp = (ViewPager) a.findViewById(R.id.vp);
		// The pager's adapter appears only once the default images have arrived, so returning
		// earlier would see no pages.
		waitFor(() -> vp.getAdapter() != null);
		return a;
	}

	/** The view with exactly this text (the views whose onClick the layout names). */
	private static View byText(View v, String s) {
		// Depth-first search; the first match in child order wins, and null means no view shows
		// exactly s.
		if (v instanceof TextView && s.equals(((TextView) v).getText().toString())) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = byText(((ViewGroup) v).getChildAt(i), s);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static void click(Activity a, String s) {
		// Throws NullPointerException when no view shows this text, which fails the test at the
		// click.
		byText(a.getWindow().getDecorView(), s).performClick();
	}

	private static void fill(Activity a, String title, String content) {
		((EditText) a.findViewById(R.id.edt_title)).setText(title);
		((EditText) a.findViewById(R.id.edt_cnt)).setText(content);
	}

	private static byte[] get(String path) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = new URL(Constants.HOST + path).openStream()) {
			byte[] buf = new byte[4096];
			// Reads the whole body; read returns -1 at the end of the stream, which ends the loop.
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
		}
		return out.toByteArray();
	}

	/** A w x 5 PNG picture in the Pictures folder. */
	private static File picture(String name, int w) throws Exception {
		File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), name);
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			// Only the width varies between pictures, so a test tells which picture is shown by
			// the bitmap width, e.g. 7 for mine.png and 9 for mine2.png.
			Bitmap.createBitmap(w, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}

	/** Picks the named picture through 选图 and the image selector. */
	private static void pick(Activity a, String name) {
		click(a, "选图");
		Activity picker = Robolectric.buildActivity(MultiImageSelectorActivity.class, nextStarted(a)).setup().get();
		// The selector's first content child is taken as its list of file names; every row whose
		// item equals the name is clicked.
		ListView rows = (ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
		for (int i = 0; i < rows.getCount(); i++) {
			if (name.equals(rows.getItemAtPosition(i))) {
				rows.performItemClick(null, i, i);
			}
		}
	}

	/** Opens the preview (预览). */
	private static Activity preview(Activity a) {
		click(a, "预览");
		return Robolectric.buildActivity(GainPreviewActivity.class, nextStarted(a)).setup().get();
	}

	private static int width(ImageView v) {
		// Assumes the image view holds a BitmapDrawable; otherwise the cast throws.
		return ((BitmapDrawable) v.getDrawable()).getBitmap().getWidth();
	}

	/** The server's search rows for this title. */
	private static JSONArray search(String title) throws Exception {
		// Searches as user 1, matching the user signed in before each test, and URL-encodes the
		// Chinese title.
		byte[] reply = get("/WeBoth/action/AchieveSearchAction.php?userId=1&achieveSearch=" + URLEncoder.encode(title, "UTF-8"));
		return new JSONObject(new String(reply, StandardCharsets.UTF_8)).getJSONArray("achieveList");
	}

	@Test
	public void addsAnAchievementWithAPickedImageThroughThePreview() throws Exception {
		final AddGainActivity a = open();
		final ViewPager vp = (ViewPager) a.findViewById(R.id.vp);
		assertEquals(3, vp.getAdapter().getCount());
		// Closing the tip hides it but keeps its space: INVISIBLE rather than GONE.
		click(a, "×");
		assertEquals(View.INVISIBLE, a.findViewById(R.id.llt_tip).getVisibility());

		// pick an own image while the second default image shows: it shows first and is previewed
		a.findViewById(R.id.iv_right).performClick();
		File mine = picture("mine.png", 7), mine2 = picture("mine2.png", 9);
		pick(a, "mine.png");
		// Each accepted pick adds one page to the pager: 3 defaults plus 1.
		waitFor(() -> vp.getAdapter().getCount() == 4);
		fill(a, "跳伞一次", "从四千米高空跳下来");
		// The remaining-count text reflects the 9 characters of content just typed.
		assertEquals("41", text(a.getWindow().getDecorView(), R.id.tv_remain));
		// rb2 selects the type 挑战, which the preview later puts before the content.
		a.findViewById(R.id.rb2).performClick();
		// Width 7 identifies mine.png in the preview.
		assertEquals(7, width((ImageView) preview(a).findViewById(R.id.iv_img)));
		// then another: the newest pick shows first, and is previewed and sent
		pick(a, "mine2.png");
		waitFor(() -> vp.getAdapter().getCount() == 5);
		// The newest pick sits at pager child 0, and width 9 identifies it as mine2.png.
		assertEquals(9, width((ImageView) vp.getChildAt(0).findViewById(R.id.iv_add_gain)));
		Activity preview = preview(a);
		assertEquals(9, width((ImageView) preview.findViewById(R.id.iv_img)));
		assertEquals("[挑战] 从四千米高空跳下来", text(preview.getWindow().getDecorView(), R.id.tv_cnt));
		preview.findViewById(R.id.btn).performClick();
		// Robolectric does not hand the preview's result back by itself, so the test delivers it
		// to the add page; the publish toast follows only after this.
		shadowOf(a).receiveResult(preview.getIntent(), shadowOf(preview).getResultCode(), null);
		waitForToast("你的成就已发布~");
		assertTrue(a.isFinishing());

		JSONObject row = search("跳伞一次").getJSONObject(0);
		assertEquals("挑战", row.getString("achieveType"));
		// isGet stays empty because the checkbox was never ticked; the next test shows it becomes
		// 1 when ticked.
		assertEquals("", row.getString("isGet"));
		assertTrue(row.getString("achieveImage").startsWith("/WeBoth/upload/"));
		// The uploaded file must equal mine2.png byte for byte, showing the latest pick was sent
		// rather than mine.png.
		assertArrayEquals(Files.readAllBytes(mine2.toPath()), get(row.getString("achieveImage")));
		// the user's own pictures stay: the selector handed on copies
		assertTrue(mine.exists() && mine2.exists());
		// the closed tip stays closed
		assertEquals(View.INVISIBLE, open().findViewById(R.id.llt_tip).getVisibility());
	}

	@Test
	public void publishSendsTheShownDefaultImageAndTheFirstType() throws Exception {
		AddGainActivity a = open();
		// With no earlier close in this test, the tip shows.
		assertEquals(View.VISIBLE, a.findViewById(R.id.llt_tip).getVisibility());
		a.findViewById(R.id.iv_right).performClick();
		fill(a, "养猫", "养了一只橘猫");
		// Ticking cb makes the server store isGet as 1.
		a.findViewById(R.id.cb).performClick();
		click(a, "发布");
		waitForToast("你的成就已发布~");
		JSONObject row = search("养猫").getJSONObject(0);
		// No radio button was pressed, so the first type, 杂项, is sent.
		assertEquals("杂项", row.getString("achieveType"));
		// With no pick, the image on show (the second default, reached through iv_right) is sent
		// as its server path.
		assertEquals("/WeBoth/upload/default2.png", row.getString("achieveImage"));
		assertEquals("1", row.getString("isGet"));
	}

	@Test
	public void emptyInputSendsNothingAndAFailedSubmitSaysSo() throws Exception {
		AddGainActivity a = open();
		// A title of only spaces counts as empty.
		fill(a, "   ", "内容");
		click(a, "发布");
		assertEquals("输入不能为空哦~", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		fill(a, "空着", "");
		click(a, "预览");
		assertEquals("输入不能为空哦~", ShadowToast.getTextOfLatestToast());
		// The refused preview started no activity.
		assertNull(nextStarted(a));

		fill(a, "空着", "内容");
		// Stopping the server makes the submit fail; the page stays open so the input can be sent
		// again.
		server.stop();
		click(a, "发布");
		waitForToast("操作失败，请重试！");
		assertFalse(a.isFinishing());
	}

	@Test
	public void aFailedSubmitKeepsThePickedImageForTheRetry() throws Exception {
		AddGainActivity a = open();
		final ViewPager vp = (ViewPager) a.findViewById(R.id.vp);
		File mine = picture("retry.png", 11);
		pick(a, "retry.png");
		waitFor(() -> vp.getAdapter().getCount() == 4);
		fill(a, "学做饭", "做一桌菜");
		server.stop();
		click(a, "发布");
		waitForToast("操作失败，请重试！");
		// The same page retries once the server is back; the uploaded bytes must match retry.png,
		// so the failed attempt did not drop the pick.
		startServer();
		click(a, "发布");
		waitForToast("你的成就已发布~");
		assertArrayEquals(Files.readAllBytes(mine.toPath()), get(search("学做饭").getJSONObject(0).getString("achieveImage")));
	}

	@Test
	public void aPickedFileThatIsNoPictureIsNotSent() throws Exception {
		AddGainActivity a = open();
		// picture() only supplies the Pictures folder; the file is then overwritten with text so
		// it cannot be decoded as an image.
		File bad = new File(picture("bad.png", 1).getParentFile(), "bad.png");
		Files.write(bad.toPath(), "no picture".getBytes(StandardCharsets.UTF_8));
		pick(a, "bad.png");
		// Lets any posted decode result arrive before the pages are counted.
		shadowOf(Looper.getMainLooper()).idle();
		// The undecodable pick adds no page, so the first default image, still shown, is what gets
		// sent.
		assertEquals(3, ((ViewPager) a.findViewById(R.id.vp)).getAdapter().getCount());
		fill(a, "看海", "去海边看一次日出");
		click(a, "发布");
		waitForToast("你的成就已发布~");
		assertEquals("/WeBoth/upload/default1.png", search("看海").getJSONObject(0).getString("achieveImage"));
	}

	@Test
	public void unreachableDefaultImagesSaySoAndPublishingStillWorks() throws Exception {
		server.stop();
		// Built directly, without the launcher's intent, while the server is down so loading the
		// default images fails.
		AddGainActivity a = Robolectric.buildActivity(AddGainActivity.class).setup().get();
		waitForToast("获取图片失败");
		startServer();
		fill(a, "学滑板", "能滑过一条街");
		click(a, "发布");
		waitForToast("你的成就已发布~");
		// With no default images and no pick, an empty image path is stored.
		assertEquals("", search("学滑板").getJSONObject(0).getString("achieveImage"));
	}
}
