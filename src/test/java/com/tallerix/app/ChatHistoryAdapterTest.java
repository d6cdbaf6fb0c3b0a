/*
 * Tests how ChatHistoryAdapter binds one conversation row: the nick, unread count, a digest of the
 * last message per message type, its time, the failed-send mark and the avatar source. Messages
 * are added to the chat SDK's conversation for a username, and conversations keep their messages
 * between calls, so each case uses its own username. Each row is bound on a new plain Activity
 * through getView with no convertView.
 */
package com.tallerix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMContact;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMMessage;
import com.easemob.chat.EMMessage.Type;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.TextMessageBody;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tallerix.app.adapter.ChatHistoryAdapter;
import com.tallerix.app.db.DbOpenHelper;
import com.tallerix.app.utils.Constants;

import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Chat history rows over the chat SDK stand-in's conversations (user names are unique per test). */
public class ChatHistoryAdapterTest extends AppTestCase {

	/** Binds the row of a contact whose conversation holds these messages, as a list would. */
	private static View row(EMContact contact, EMMessage... messages) {
		for (EMMessage m : messages) {
			// Appends to the conversation kept for this username; a reused name would carry
			// earlier messages into the row.
			EMChatManager.getInstance().getConversation(contact.getUsername()).addMessage(m);
		}
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// A single-contact list, so row 0 is this contact.
		return new ChatHistoryAdapter(activity, R.layout.row_msg, Arrays.asList(contact))
				.getView(0, null, new ListView(activity));
	}

	private static EMMessage message(boolean sent, Type type, EMMessage.Status status) {
		EMMessage m = sent ? EMMessage.createSendMessage(type) : EMMessage.createReceiveMessage(type);
		// Status is set on the field directly; the row's msg_state mark is checked against it.
		m.status = status;
		return m;
	}

	private static int avatar(View row) {
		// Robolectric records the resource id a drawable was created from, which identifies the
		// built-in image shown.
		return shadowOf(((ImageView) row.findViewById(R.id.img_msg_head)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void rowShowsNickUnreadCountLastMessageAndTime() {
		EMContact contact = new EMContact("h1");
		contact.setNick("小红");
		EMMessage last = message(false, Type.TXT, EMMessage.Status.SUCCESS);
		last.addBody(new TextMessageBody("明天见"));
		Calendar time = Calendar.getInstance();
		// Calendar months count from 0, so 2 is March and the row time reads 3月5日 08:07.
		time.set(2020, 2, 5, 8, 7);
		last.setMsgTime(time.getTimeInMillis());
		// Two received messages, both unread, give an unread count of 2; the last one supplies the
		// digest.
		View row = row(contact, message(false, Type.VOICE, EMMessage.Status.SUCCESS), last);
		assertEquals("小红", text(row, R.id.tv_msg_name));
		assertEquals("2", text(row, R.id.unread_msg_number));
		assertEquals(View.VISIBLE, row.findViewById(R.id.unread_msg_number).getVisibility());
		assertEquals("明天见", text(row, R.id.tv_msg_short));
		assertEquals("3月5日 08:07", text(row, R.id.tv_msg_time));
		// msg_state stays hidden for a successful message.
		assertEquals(View.GONE, row.findViewById(R.id.msg_state).getVisibility());
		// With no stored avatar the contact shows default_avatar.
		assertEquals(R.drawable.default_avatar, avatar(row));
	}

	@Test
	public void digestPerMessageTypeAndFailedSendMark() {
		EMMessage image = message(true, Type.IMAGE, EMMessage.Status.FAIL);
		image.addBody(new ImageMessageBody("cat.png"));
		EMMessage location = message(false, Type.LOCATION, EMMessage.Status.FAIL);
		// A received location digest names its sender.
		location.setFrom("h2-sender");
		// Marked read, so the only received message counts nothing.
		location.setUnread(false);
		// Each case holds the message, the expected digest and the expected msg_state visibility;
		// only the failed sent image shows the mark, while the failed received location does not.
		Object[][] cases = { { image, "[图片]cat.png", View.VISIBLE }, { location, "h2-sender的位置", View.GONE },
				{ message(true, Type.LOCATION, EMMessage.Status.SUCCESS), "[位置]", View.GONE },
				{ message(true, Type.VOICE, EMMessage.Status.SUCCESS), "[语音]", View.GONE },
				{ message(true, Type.VIDEO, EMMessage.Status.INPROGRESS), "[视频]", View.GONE },
				{ message(true, Type.FILE, EMMessage.Status.SUCCESS), "[文件]", View.GONE } };
		for (int i = 0; i < cases.length; i++) {
			// Username h2-i per case keeps each conversation to one message.
			View row = row(new EMContact("h2-" + i), (EMMessage) cases[i][0]);
			assertEquals("h2-" + i, text(row, R.id.tv_msg_name));
			assertEquals(cases[i][1], text(row, R.id.tv_msg_short));
			// The digest is the failure label, naming the case that failed.
			assertEquals((String) cases[i][1], cases[i][2], row.findViewById(R.id.msg_state).getVisibility());
			// sent messages and a read one count nothing
			assertEquals(View.INVISIBLE, row.findViewById(R.id.unread_msg_number).getVisibility());
		}
	}

	@Test
	public void avatarIsTheGroupIconOrTheStoredContactsPicture() {
		// A group row shows group_icon.
		assertEquals(R.drawable.group_icon, avatar(row(new EMGroup("h3-group"))));
		// nothing in the app writes the contacts table, so the test stores two contacts
		SQLiteDatabase db = new DbOpenHelper(context()).getWritableDatabase();
		db.insert(DbOpenHelper.TABLE_USER, null, values("h3-stored", "/WeBoth/upload/u2.png"));
		db.insert(DbOpenHelper.TABLE_USER, null, values("h3-empty", ""));
		db.close();
		ImageView stored = (ImageView) row(new EMContact("h3-stored")).findViewById(R.id.img_msg_head);
		String uri = ImageLoader.getInstance().getLoadingUriForView(stored);
		// Compared by prefix against HOST plus the stored path: the stored relative avatar path is
		// loaded from the server host.
		assertTrue(uri, uri.startsWith(Constants.HOST + "/WeBoth/upload/u2.png"));
		View empty = row(new EMContact("h3-empty"));
		// An empty stored avatar starts no image load.
		assertNull(ImageLoader.getInstance().getLoadingUriForView((ImageView) empty.findViewById(R.id.img_msg_head)));
		assertEquals(R.drawable.default_avatar, avatar(empty));
	}

	/**
	 * One row of the contacts table: the username, a fixed nick and the avatar path.
	 */
	private static ContentValues values(String username, String avatar) {
		ContentValues values = new ContentValues();
		values.put(DbOpenHelper.COLUMN_USERNAME, username);
		values.put(DbOpenHelper.COLUMN_NICK, "nick");
		values.put(DbOpenHelper.COLUMN_AVATAR, avatar);
		return values;
	}
}
