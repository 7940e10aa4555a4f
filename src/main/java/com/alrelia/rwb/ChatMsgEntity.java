/*
 * Plain mutable holder for one chat row, filled by other screens and read by ChatMsgViewAdapter.
 * No setter checks its value: msgType picks the row's side, and msgerror is compared as a string,
 * where only "0" changes what the row shows.
 */
package com.alrelia.rwb;

/**
 * 一条聊天消息；msgType为true是收到的消息，msgerror为状态："-1"发送中，"0"发送失败，"1"已发送，"99"收到
 */
public class ChatMsgEntity {
	private String sqlid;
	private String name;
	private String date;
	private String message;
	/**
	 * Read back through getMsgType rather than an is-prefixed getter; ChatMsgViewAdapter uses it
	 * both for the view type and for the layout it inflates.
	 */
	private boolean msgType;
	/**
	 * Any string or null is stored as given; a null status simply never matches "0" in the
	 * adapter.
	 */
	private String msgerror;

	public String getsqlid() {
		return sqlid;
	}

	public void setsqlid(String sqlid) {
		this.sqlid = sqlid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public boolean getMsgType() {
		return msgType;
	}

	public void setMsgType(boolean msgType) {
		this.msgType = msgType;
	}

	public String getMsgerror() {
		return msgerror;
	}

	public void setMsgerror(String msgerror) {
		this.msgerror = msgerror;
	}
}
