/*
 * Drives the chat tab and the chat screen against the backend's chat relay, with a Peer WebSocket
 * client playing the second user. Each test signs in through chatTab, which waits until the app
 * reports it is online and gives the list a fixed 320 by 480 layout. Messages from the peer show
 * up as unread counts on a conversation row and on the tab badge. Opening a row starts
 * ChatActivity, whose static mDataArrays holds the conversation the assertions read. The peer is
 * closed after every test so no connection outlives it.
 */
package com.alrelia.rwb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import publicdata.Data;
import standin.Backend;

/** The chat list (TaskFragment on the second tab) and the chat screen (ChatActivity). */
public class ChatTest extends AppTest {

	/** Another user, as a plain client of the stand-in's chat relay. */
	static class Peer extends WebSocketClient {
		/**
		 * Synchronized because onMessage runs on the WebSocket client's own thread while the test
		 * reads the list from the main thread.
		 */
		final List<String> got = Collections.synchronizedList(new ArrayList<String>());

		Peer(String name) throws Exception {
			// The given name becomes the URL path of the connection.
			super(new URI("ws://localhost:18081/" + name));
			// Blocks until the handshake is done, so a send made right after construction is not
			// dropped.
			connectBlocking();
		}

		public void onOpen(ServerHandshake handshake) {
		}

		public void onMessage(String message) {
			got.add(message);
		}

		public void onClose(int code, String reason, boolean remote) {
		}

		public void onError(Exception ex) {
		}
	}

	private Peer peer;
	private MainActivity main;
	private ListView list;

	/**
	 * Runs after every test, including a failing one, so a connection never carries over into the
	 * next test.
	 */
	@After
	public void closePeer() {
		// Some tests never create a peer, such as the swipe test.
		if (peer != null) {
			peer.close();
		}
	}

	private void chatTab(Backend.User me) throws Exception {
		main = startOn(R.id.rl_want_task, me);
		// Waits for the chat connection to report "1" before anything is sent or counted.
		waitFor(() -> Data.getonline().equals("1"));
		list = (ListView) main.findViewById(R.id.Chat_listview);
		// Measuring and laying out exactly 320 by 480 gives the rows fixed bounds, so drag can aim
		// at real coordinates from getTop and getHeight.
		list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 320, 480);
	}

	/** Lets the app run until the condition holds; the chat list is never left holding rows it has not been told of. */
	private void waitShowing(BooleanSupplier condition) throws Exception {
		waitFor(() -> {
			assertEquals(list.getAdapter().getCount(), list.getCount());
			return condition.getAsBoolean();
		});
	}

	/** Row i of the conversations, under the list's header. */
	private View row(int i) {
		// Adapter position 0 is the header, so row(0) is adapter position 1, the first
		// conversation.
		return list.getAdapter().getView(i + 1, null, list);
	}

	private void drag(float fromX, float fromY, float toX, float toY) {
		// All three events share the down time t. The move goes to the midpoint so the list sees
		// one step between press and release.
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, (fromY + toY) / 2, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, toY, 0));
		// Runs queued work, so any activity started by the gesture is recorded before the caller
		// asserts.
		idle();
	}

	@Test
	public void aMessageFromAnotherUserRaisesTheUnreadCountsAndOpeningItClearsThem() throws Exception {
		Backend.User me = account(true), other = account(true);
		// The odd 7 by 5 size is asserted again on the row's avatar below. This proves the saved
		// file was loaded rather than a default image.
		Bitmap head = Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888); // the other user's saved avatar
		// The file is named after the phone in the app's files directory, the same place MeTest
		// finds a saved avatar.
		try (FileOutputStream out = new FileOutputStream(new File(RuntimeEnvironment.getApplication().getFilesDir(), other.phone + ".jpg"))) {
			head.compress(Bitmap.CompressFormat.JPEG, 100, out);
		}
		chatTab(me);
		// Before any message arrives, only the group conversation is listed.
		assertEquals(1, TaskFragment.mData.size());
		assertEquals("在线交流群", text(row(0), R.id.msg_username));

		peer = new Peer(other.phone);
		// Comma-separated frame with the sender's phone third and the recipient's phone fourth.
		// The text itself contains a comma and still arrives whole, so the fields after the sixth
		// are not split apart.
		peer.send("1,5," + other.phone + "," + me.phone + ",0,你好, 在吗");
		View badge = main.findViewById(R.id.main_tab_new_message0);
		waitShowing(() -> badge.getVisibility() == View.VISIBLE);
		assertEquals("1", text(badge, R.id.main_tab_new_message0));
		// The relay answers the sender with "success" followed by the frame's second field, 5
		// here.
		assertEquals(Collections.singletonList("success5"), peer.got);
		// A live message from a new user adds a conversation ahead of the group, which is why
		// row(0) is now that user.
		waitShowing(() -> TaskFragment.mData.size() == 2);
		View conversation = row(0);
		assertEquals(other.yhname, text(conversation, R.id.msg_username));
		assertEquals("1", text(conversation, R.id.msg_new_messagenum));
		assertEquals(other.yhname + ":你好, 在吗", text(conversation, R.id.text_msgview));
		assertEquals(7, ((BitmapDrawable) ((ImageView) conversation.findViewById(R.id.image_msg_head)).getDrawable()).getBitmap().getWidth());

		conversation.performClick();
		ChatActivity chat = open(main, ChatActivity.class);
		assertEquals(other.yhname, text(chat, R.id.chattitle));
		ChatMsgEntity received = ChatActivity.mDataArrays.get(0);
		assertEquals("你好, 在吗", received.getMessage());
		assertTrue(received.getMsgType());
		// Opening the conversation hides the badge and resets Data.getchatnum() to 0.
		waitFor(() -> badge.getVisibility() == View.GONE);
		assertEquals(0, Data.getchatnum());
	}

	@Test
	public void afterTheAppIsOpenedAgainTheChatTabAndBadgeKeepTheUnreadCountAndStillReceive() throws Exception {
		Backend.User me = account(true), other = account(true);
		chatTab(me);
		peer = new Peer(other.phone);
		peer.send("1,6," + other.phone + "," + me.phone + ",0,第一条");
		// Waits until the message is stored for this account, so the restart below can read it
		// back.
		waitFor(() -> TaskFragment.selectls(me.phone).getCount() == 1);
		pressBack(main);

		chatTab(me);
		// After the restart the stored conversation comes after the group, at row(1). A live
		// arrival puts it at row(0) instead.
		assertEquals(2, TaskFragment.mData.size());
		assertEquals(other.yhname, text(row(1), R.id.msg_username));
		assertEquals("1", text(row(1), R.id.msg_new_messagenum));
		View badge = main.findViewById(R.id.main_tab_new_message0);
		waitFor(() -> badge.getVisibility() == View.VISIBLE);
		assertEquals("1", text(badge, R.id.main_tab_new_message0));
		peer.send("1,7," + other.phone + "," + me.phone + ",0,第二条");
		// readynnum holds the unread count as a string. The stored 1 plus this live message gives
		// "2", so the count survives the restart.
		waitFor(() -> "2".equals(TaskFragment.mData.get(1).get("readynnum")));
		assertEquals(other.yhname + ":第二条", text(row(1), R.id.text_msgview));
	}

	@Test
	public void openingTheGroupChatClearsItsStoredUnreadCount() throws Exception {
		Backend.User me = account(true), other = account(true);
		chatTab(me);
		peer = new Peer(other.phone);
		// A group frame has "all" as recipient and 10000 in the fifth field.
		peer.send("2,8," + other.phone + ",all,10000,大家好");
		waitFor(() -> "1".equals(TaskFragment.mData.get(0).get("readynnum")));
		row(0).performClick();
		open(main, ChatActivity.class);
		pressBack(main);

		chatTab(me);
		assertEquals("在线交流群", text(row(0), R.id.msg_username));
		// A cleared count hides its view instead of showing 0.
		assertEquals(View.GONE, row(0).findViewById(R.id.msg_new_messagenum).getVisibility());
	}

	@Test
	public void aSwipeAcrossARowOpensItsChatButAVerticalDragOrTheHeaderDoesNot() throws Exception {
		chatTab(account(true));
		// Child 0 is the header and child 1 is the group row.
		View header = list.getChildAt(0), group = list.getChildAt(1);
		float y = group.getTop() + group.getHeight() / 2f;
		// This drag moves 10 px across and 200 px down, so it counts as vertical and must not open
		// a chat.
		drag(10, y, 20, y + 200);
		drag(10, header.getHeight() / 2f, 300, header.getHeight() / 2f);
		assertNull(shadowOf(main).getNextStartedActivity());
		// A 290 px horizontal swipe on the group row is the only gesture here that opens a chat.
		drag(10, y, 300, y);
		ChatActivity chat = open(main, ChatActivity.class);
		assertEquals("在线交流群", text(chat, R.id.chattitle));
		// The group chat reports the same 10000 that group frames carry.
		assertEquals("10000", Data.gettype());
	}

	@Test
	public void aSentMessageShowsTurnsSentReachesTheOtherUserFailsWhenTheStandInIsDownAndStaysInTheHistory()
			throws Exception {
		Backend.User me = account(true), other = account(true);
		// Created before chatTab so the peer is already connected when the app broadcasts the
		// group message.
		peer = new Peer(other.phone);
		chatTab(me);
		row(0).performClick();
		ChatActivity chat = open(main, ChatActivity.class);
		type(chat, R.id.et_sendmessage, "大家好, 我是新来的");
		click(chat, R.id.btn_send);
		ChatMsgEntity sent = ChatActivity.mDataArrays.get(0);
		// An own message has getMsgType false. A received one has true.
		assertFalse(sent.getMsgType());
		assertEquals("大家好, 我是新来的", sent.getMessage());
		// getMsgerror turns "1" once the message is delivered and "0" when sending fails.
		waitFor(() -> "1".equals(sent.getMsgerror()));
		waitFor(() -> !peer.got.isEmpty());
		// Only the tail of the relayed frame is fixed: sender phone, name, "all", group title,
		// 10000, then the text.
		assertTrue(peer.got.get(0).endsWith("," + me.phone + "," + me.yhname + ",all,在线交流群,10000,大家好, 我是新来的"));

		backend.stop();
		// The finally restarts the backend even if an assertion fails, so later tests still have
		// it.
		try {
			waitFor(() -> Data.getonline().equals("-1"));
			type(chat, R.id.et_sendmessage, "还在吗");
			click(chat, R.id.btn_send);
			ChatMsgEntity failed = ChatActivity.mDataArrays.get(1);
			waitFor(() -> "0".equals(failed.getMsgerror()));
			ListView messages = (ListView) chat.findViewById(R.id.listview);
			// The failed message is item 1 in the chat's own list, and its time text gains a
			// failure suffix.
			assertTrue(text(messages.getAdapter().getView(1, null, messages), R.id.tv_sendtime).endsWith("发送失败"));
		} finally {
			backend.start();
		}

		click(chat, R.id.btn_back);
		// The back button finishes ChatActivity, so reopening below reloads the conversation from
		// history.
		assertTrue(chat.isFinishing());
		row(0).performClick();
		open(main, ChatActivity.class);
		assertEquals(2, ChatActivity.mDataArrays.size());
		// Both the delivered state and the failed state are kept in the reloaded history.
		assertEquals("1", ChatActivity.mDataArrays.get(0).getMsgerror());
		assertEquals("还在吗", ChatActivity.mDataArrays.get(1).getMessage());
		assertEquals("0", ChatActivity.mDataArrays.get(1).getMsgerror());
	}

	@Test
	public void chatTimesUseTheTwentyFourHourClock() {
		TimeZone saved = TimeZone.getDefault();
		// Finds an offset that puts local time at 14 o'clock. For example, utcHour 20 gives
		// (14-20+24)%24 = 18, which is over 12 and becomes GMT-6. utcHour 3 gives GMT+11.
		int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		int offset = (14 - utcHour + 24) % 24;
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", offset > 12 ? offset - 24 : offset)));
		try {
			// Characters 11 to 13 of the date are the hour. A 12-hour clock would give 02 here
			// instead of a value of 13 or more.
			assertTrue(Integer.parseInt(ChatActivity.getDate().substring(11, 13)) >= 13);
		} finally {
			// The default zone is shared by the whole JVM, so it is restored even when the
			// assertion fails.
			TimeZone.setDefault(saved);
		}
	}
}
