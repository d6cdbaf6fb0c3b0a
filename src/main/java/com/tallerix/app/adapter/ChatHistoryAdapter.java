/*
 * Lists chat conversations, one row per EMContact, for an ArrayAdapter-backed list. Each row gets
 * an avatar and a display name. Groups get a fixed group icon. Other contacts get a header image
 * looked up through UserDao and loaded with ImageLoader. The unread count and the last message
 * come from the EMChatManager conversation with the same username. getMessageDigest turns that
 * message into a short text, which SmileUtils converts to a spannable with smileys before it is
 * shown with its timestamp.
 */
package com.tallerix.app.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tallerix.app.R;
import com.tallerix.app.utils.Constants;
import com.tallerix.app.bean.User;
import com.tallerix.app.db.UserDao;
import com.tallerix.app.utils.SmileUtils;
import com.tallerix.app.utils_image.ImageOptions;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMContact;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMMessage;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.TextMessageBody;
import com.easemob.util.DateUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Date;
import java.util.List;

public class ChatHistoryAdapter extends ArrayAdapter<EMContact> {

	private LayoutInflater inflater;
	private Context context;

	public ChatHistoryAdapter(Context context, int textViewResourceId,
			List<EMContact> objects) {
		super(context, textViewResourceId, objects);
		this.context = context;
		inflater = LayoutInflater.from(context);

		Log.i("ChatHistoryAdapter", "01");
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.row_msg, parent, false);
			Log.i("ChatHistoryAdapter", "02");
		}

		// The holder is built whenever the view has no tag, not only when it was just inflated, so
		// any view without a holder is still set up.
		ViewHolder holder = (ViewHolder) convertView.getTag();
		if (holder == null) {
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.tv_msg_name);
			holder.unreadLabel = (TextView) convertView
					.findViewById(R.id.unread_msg_number);
			holder.message = (TextView) convertView
					.findViewById(R.id.tv_msg_short);
			holder.time = (TextView) convertView.findViewById(R.id.tv_msg_time);
			holder.avatar = (ImageView) convertView
					.findViewById(R.id.img_msg_head);
			holder.msgState = convertView.findViewById(R.id.msg_state);
			convertView.setTag(holder);
		}
		Log.i("ChatHistoryAdapter", "03");

		EMContact user = getItem(position);
		// Logging the username means every item in the list must be non-null.
		Log.i("ChatHistoryAdapter", user.getUsername());

		Log.i("ChatHistoryAdapter", "04");
		// A new UserDao is created and queried on every bind of a non-group row.
		if (user instanceof EMGroup) {
			holder.avatar.setImageResource(R.drawable.group_icon);
		} else {
			UserDao userDao = new UserDao(context);
			User user_img = userDao.getUser(user.getUsername());
			// The default avatar is set first, so a recycled row never keeps another contact's
			// picture when no URL exists.
			holder.avatar.setImageResource(R.drawable.default_avatar);
			if (user_img != null) {
				String img = user_img.getHeaderurl();
				// Only a non-empty header path is loaded, with Constants.HOST in front of it, e.g.
				// HOST + "a.png".
				if (!"".equals(img) && img != null) {
					ImageLoader.getInstance().displayImage(
							Constants.HOST + img, holder.avatar,
							ImageOptions.getOptions());
				}
			}
		}

		String username = user.getUsername();
		EMConversation conversation = EMChatManager.getInstance()
				.getConversation(username);
		// Falls back to the username when the contact has no nickname.
		holder.name.setText(user.getNick() != null ? user.getNick() : username);
		// INVISIBLE rather than GONE keeps the badge's space, so row layout does not shift between
		// read and unread rows.
		if (conversation.getUnreadMsgCount() > 0) {
			holder.unreadLabel
					.setText(String.valueOf(conversation.getUnreadMsgCount()));
			holder.unreadLabel.setVisibility(View.VISIBLE);
		} else {
			holder.unreadLabel.setVisibility(View.INVISIBLE);
		}

		// With no messages the text, time and failure mark are cleared, so a recycled row shows
		// none of another conversation's values.
		if (conversation.getMsgCount() != 0) {
			EMMessage message = conversation.getLastMessage();
			holder.message.setText(SmileUtils.getSmiledText(getContext(),
					getMessageDigest(message, getContext())),
					TextView.BufferType.SPANNABLE);
			holder.time.setText(DateUtils.getTimestampString(new Date(message
					.getMsgTime())));
			// The failure mark appears only for messages this user sent that ended in FAIL;
			// received messages never show it.
			if (message.direct == EMMessage.Direct.SEND
					&& message.status == EMMessage.Status.FAIL) {
				holder.msgState.setVisibility(View.VISIBLE);
			} else {
				holder.msgState.setVisibility(View.GONE);
			}
		} else {
			holder.message.setText("");
			holder.time.setText("");
			holder.msgState.setVisibility(View.GONE);
		}

		return convertView;
	}

	/**
	 * 根据消息内容和消息类型获取消息内容提示
	 */
	private String getMessageDigest(EMMessage message, Context context) {
		// Maps each message type to a short preview text from string resources; types not listed
		// print an error and give an empty string.
		String digest = "";
		switch (message.getType()) {
		case LOCATION: // 位置消息
			// A received location fills the resource's format placeholder with the sender id and
			// returns at once. A sent location uses only the plain prefix.
			if (message.direct == EMMessage.Direct.RECEIVE) {
				digest = getStrng(context, R.string.location_recv);
				digest = String.format(digest, message.getFrom());
				return digest;
			} else {
				digest = getStrng(context, R.string.location_prefix);
			}
			break;
		case IMAGE: // 图片消息
			ImageMessageBody imageBody = (ImageMessageBody) message.getBody();
			// The image label is followed directly by the file name, e.g. label + "photo.jpg".
			digest = getStrng(context, R.string.picture) + imageBody.getFileName();
			break;
		case VOICE:// 语音消息
			digest = getStrng(context, R.string.voice);
			break;
		case VIDEO: // 视频消息
			digest = getStrng(context, R.string.video);
			break;
		case TXT: // 文本消息
			TextMessageBody txtBody = (TextMessageBody) message.getBody();
			digest = txtBody.getMessage();
			break;
		case FILE: // 普通文件消息
			digest = getStrng(context, R.string.file);
			break;
		default:
			System.err.println("error, unknow type");
			return "";
		}

		return digest;
	}

	/**
	 * Looks up a string resource through the given context.
	 */
	String getStrng(Context context, int resId) {
		return context.getResources().getString(resId);

	}

	private static class ViewHolder {
		TextView name;
		TextView unreadLabel;
		TextView message;
		TextView time;
		ImageView avatar;
		View msgState;
	}

}
