/*
 * Checks MainActivity's start: restoring a saved login, showing update and pending-review badges
 * from the backend's poll, and switching tabs. Badge state comes from Data.getmsgstr, a
 * "|"-separated reply whose fields 4 to 6 are the pending counts. Update state comes from
 * Data.getgxid and Data.getupstr. One test replaces the backend with an HTTP server answering
 * every request with an HTML page. Another rotates the activity and checks that the chat tab stays
 * selected.
 */
package com.alrelia.rwb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import publicdata.Data;
import standin.Backend;

/** MainActivity starts, restores the saved login, switches tabs and polls the stand-in. */
public class StartTest extends AppTest {

	@Test
	public void startRestoresTheLoginSwitchesTabsAndPollsForUpdatesAndPendingReviews() throws Exception {
		savedLogin(backend.users.get(ADMIN));
		// Adds an account that is not yet approved, so the admin has something pending.
		account(false);
		backend.newestVersion = "1.1";
		MainActivity main = startApp();
		assertEquals(ADMIN, Data.getName());
		assertEquals("-85", Data.getyhlx());

		View updateBadge = main.findViewById(R.id.main_tab_new_message2);
		waitFor(() -> updateBadge.getVisibility() == View.VISIBLE);
		String[] reply = Data.getmsgstr().split("\\|");
		// Fields 4, 5 and 6 of the reply are summed. For example, counts 2, 0 and 1 give 3, which
		// the message1 badge must show.
		int pending = Integer.parseInt(reply[4]) + Integer.parseInt(reply[5]) + Integer.parseInt(reply[6]);
		assertTrue(pending > 0);
		assertEquals(String.valueOf(pending), text(main, R.id.main_tab_new_message1));
		assertEquals(View.VISIBLE, main.findViewById(R.id.main_tab_new_message1).getVisibility());
		// A non-urgent update leaves gxid at "0" and opens no dialog.
		assertEquals("0", Data.getgxid());
		assertNull(dialogTitle());

		click(main, R.id.rl_want_task);
		assertTrue(main.findViewById(R.id.Chat_listview).isShown());
		click(main, R.id.rl_want_talk);
		assertTrue(main.findViewById(R.id.fbbtn1).isShown());
		// Each tab shows its own view and hides the one shown before.
		assertFalse(main.findViewById(R.id.Chat_listview).isShown());
		click(main, R.id.rl_me);
		assertTrue(main.findViewById(R.id.mebtn0).isShown());
		click(main, R.id.rl_square);
		assertTrue(main.findViewById(R.id.linearLayout1).isShown());
		assertFalse(main.findViewById(R.id.mebtn0).isShown());
	}

	@Test
	public void anUrgentUpdateShowsItsDialogAndMarksTheAppOutdated() throws Exception {
		backend.newestVersion = "1.1";
		backend.urgent = true;
		startApp();
		waitFor(() -> "已有新版本".equals(dialogTitle()));
		// An urgent update opens a dialog and sets both gxid and upstr to "1".
		assertEquals("1", Data.getgxid());
		assertEquals("1", Data.getupstr());
	}

	@Test
	public void theSameVersionRaisesNoBadgeAndOnlyAnAdminSeesPendingCounts() throws Exception {
		account(false);
		Backend.User user = account(true);
		savedLogin(user);
		backend.newestVersion = "1.0.0"; // the installed 1.0, written with three parts
		MainActivity main = startApp();
		// Waits until the poll reply is stored, when msgstr leaves its initial "0".
		waitFor(() -> !Data.getmsgstr().equals("0"));
		assertEquals(View.GONE, main.findViewById(R.id.main_tab_new_message2).getVisibility());
		// Only an admin sees pending counts, and a matching version raises no update badge.
		assertEquals(View.GONE, main.findViewById(R.id.main_tab_new_message1).getVisibility());
		assertEquals("0", Data.getupstr());
	}

	@Test
	public void aPollAnsweredByAnErrorPageIsLeftAsIfThePageWereMissing() throws Exception {
		backend.stop();
		// With the backend stopped, this server takes over the port the app polls. asked counts
		// the requests it answers.
		HttpServer down = HttpServer.create(new InetSocketAddress("localhost", 18080), 0);
		AtomicInteger asked = new AtomicInteger();
		down.createContext("/", ex -> {
			byte[] page = "<html><body><h1>系统维护中，请稍后再来</h1></body></html>".getBytes(StandardCharsets.UTF_8);
			// The length is the UTF-8 byte count of the page, not its character count.
			ex.sendResponseHeaders(200, page.length);
			ex.getResponseBody().write(page);
			ex.close();
			asked.incrementAndGet();
		});
		down.start();
		try {
			MainActivity main = startApp();
			waitFor(() -> asked.get() > 0);
			// Lets the app finish with the reply before checking that msgstr was left at "0".
			settle();
			assertEquals("0", Data.getmsgstr());
			assertEquals(View.GONE, main.findViewById(R.id.main_tab_new_message2).getVisibility());
		} finally {
			// stop(0) frees the port at once so the backend can start on it again.
			down.stop(0);
			backend.start();
		}
	}

	@Test
	public void turningThePhoneOnTheChatTabKeepsOnlyTheChatListAndTheTabsStillSwitch() throws Exception {
		savedLogin(account(true));
		ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = track(app);
		click(main, R.id.rl_want_task);
		// Switching to landscape and applying the change recreates the activity, so main must be
		// fetched again from the controller.
		RuntimeEnvironment.setQualifiers("+land");
		app.configurationChange();
		main = app.get();
		assertTrue(main.findViewById(R.id.Chat_listview).isShown());
		assertFalse(main.findViewById(R.id.linearLayout1).isShown());
		click(main, R.id.rl_square);
		assertTrue(main.findViewById(R.id.linearLayout1).isShown());
		assertFalse(main.findViewById(R.id.Chat_listview).isShown());
	}
}
