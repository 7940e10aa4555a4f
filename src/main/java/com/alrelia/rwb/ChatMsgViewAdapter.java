/*
 * Adapts the shared message list to a ListView, keeping two row layouts apart. getItemViewType and
 * getViewTypeCount tell the ListView to recycle only rows of the same side. getView inflates on
 * first use and then refills the time, name and text on every call. The list is held by reference,
 * so the owner adds entries and then notifies the adapter.
 */
package com.alrelia.rwb;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * 聊天记录列表：收到的消息在左，发出的在右，发送失败的标出
 */
public class ChatMsgViewAdapter extends BaseAdapter {
	private Context context;
	private List<ChatMsgEntity> coll;

	public ChatMsgViewAdapter(Context context, List<ChatMsgEntity> coll) {
		this.context = context;
		this.coll = coll;
	}

	public int getCount() {
		return coll.size();
	}

	public Object getItem(int position) {
		return coll.get(position);
	}

	public long getItemId(int position) {
		// Ids are list positions, so they shift when entries are inserted before a row.
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// Received rows are type 0 and sent rows type 1, so a recycled convertView always has the
		// layout its own side needs.
		return coll.get(position).getMsgType() ? 0 : 1;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ChatMsgEntity entity = coll.get(position);
		// A recycled row keeps its old texts, so every field below must be set on each call, not
		// only when inflating.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(entity.getMsgType()
					? R.layout.chatting_item_msg_text_left : R.layout.chatting_item_msg_text_right, null);
		}
		String date = entity.getDate();
		// Compared on the literal, so a null status is allowed; for example, date "12:30" with
		// status "0" shows "12:30 发送失败".
		if ("0".equals(entity.getMsgerror())) {
			date = date + " 发送失败";
		}
		((TextView) convertView.findViewById(R.id.tv_sendtime)).setText(date);
		((TextView) convertView.findViewById(R.id.tv_username)).setText(entity.getName());
		((TextView) convertView.findViewById(R.id.tv_chatcontent)).setText(entity.getMessage());
		return convertView;
	}
}
