/*
 * Base class for the app's Robolectric tests. It runs one shared Backend per JVM and puts static
 * state back before each test. Helpers drive screens through clicks, typed text, returned results
 * and WebView posts, then read toasts, dialogs and pages. Requests go to HOST, served by Backend
 * on port 18080. After each test, closeActivities waits for pending requests, destroys every
 * tracked activity and closes the chat socket.
 */
package com.alrelia.rwb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tencent.smtt.sdk.WebView;

import http.HttpUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.java_websocket.client.WebSocketClient;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import publicdata.Data;
import standin.Backend;

/**
 * Runs the app under Robolectric against one backend stand-in for the whole run. Each test starts from
 * what a new process has: Data and the chat screens' static state are put back, and every activity a
 * test opened is destroyed after it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostRecordingWebView.class)
public abstract class AppTest {
	/**
	 * HOST's port must match the first port given to Backend below.
	 */
	static final String ADMIN = "13900000000", ADMIN_PASS = "admin888", HOST = "http://localhost:18080/";
	/**
	 * Static, so one running server serves every test and every subclass in the JVM.
	 */
	static Backend backend;
	/**
	 * Never reset, so phone numbers stay unique across all tests of the run.
	 */
	private static int phones;
	/**
	 * Static fields' values as they were before any test touched them, filled once on the first
	 * run.
	 */
	private static final Map<Field, Object> INITIAL = new HashMap<Field, Object>();
	private final List<ActivityController<? extends Activity>> opened = new ArrayList<ActivityController<? extends Activity>>();

	@Before
	public void freshProcess() throws Exception {
		// The class lock keeps the snapshot and the server start to a single run, even if tests
		// run in parallel.
		synchronized (AppTest.class) {
			if (backend == null) {
				// Taken before the server starts or any activity runs, so the recorded values are
				// each class's initial ones. Final fields are skipped because they can't be
				// reassigned.
				for (Class<?> c : new Class<?>[] { Data.class, TaskFragment.class, ChatActivity.class }) {
					for (Field f : c.getDeclaredFields()) {
						if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
							f.setAccessible(true);
							INITIAL.put(f, f.get(null));
						}
					}
				}
				Backend standIn = new Backend(18080, 18081, ADMIN, ADMIN_PASS);
				standIn.start();
				// Assigned only after start returns, so if start throws the next test tries again.
				backend = standIn;
			}
		}
		// Per-test switches on the Backend are set back to their defaults.
		backend.newestVersion = "1.0";
		backend.urgent = false;
		backend.registrationClosed = false;
		backend.jgtimex = "3600";
		// Restores references only. An object a field points to keeps whatever was added to it, so
		// the shared message list is emptied separately below.
		for (Map.Entry<Field, Object> e : INITIAL.entrySet()) {
			e.getKey().set(null, e.getValue());
		}
		ChatActivity.mDataArrays.clear();
	}

	@After
	public void closeActivities() throws Exception {
		// a request still under way reports to its screen within this test, not in the next one
		settle();
		// Screens already destroyed by pressBack are skipped.
		for (ActivityController<? extends Activity> c : opened) {
			if (!c.get().isDestroyed()) {
				c.pause().stop().destroy();
			}
		}
		// Closed on its own thread with a 3-second cap, so a socket that never answers can't hang
		// the test; an interrupt is ignored.
		WebSocketClient chat = TaskFragment.mWebSocketClient;
		if (chat != null) {
			Thread closing = new Thread(() -> {
				try {
					chat.closeBlocking();
				} catch (InterruptedException e) {
				}
			});
			closing.start();
			closing.join(3000);
		}
	}

	/** A mobile number no account has yet. */
	static synchronized String newPhone() {
		// "137" plus an 8-digit zero-padded counter: the first call gives "13700000001", which
		// isMobile accepts.
		return String.format("137%08d", ++phones);
	}

	/** A new account on the stand-in; an approved one may publish. */
	static Backend.User account(boolean approved) {
		Backend.User u = new Backend.User();
		u.phone = newPhone();
		// substring(7) takes the last four digits: phone "13700000001" gets "pass0001" and
		// "用户0001".
		u.pass = "pass" + u.phone.substring(7);
		u.yhname = "用户" + u.phone.substring(7);
		// yhyn "1" marks an approved account.
		u.yhyn = approved ? "1" : "0";
		// Locked on backend because the server's threads read users while tests add to it.
		synchronized (backend) {
			backend.users.put(u.phone, u);
		}
		return u;
	}

	static String adminForm() {
		// The admin's Name, pass and yhlx fields that the review pages accept.
		return "Name=" + ADMIN + "&pass=" + ADMIN_PASS + "&yhlx=-85";
	}

	/** An approved article, saved through the publish form and passed on the review page; returns its link. */
	static String article(Backend.User author, String title, boolean comments) {
		// Publishes as the author, reads the admin review list, and approves the entry whose
		// "action=pass" link appears last.
		page(HOST + "vuser/save.asp", "Name=" + author.phone + "&pass=" + author.pass + "&lx=0&title=" + title
				+ "&content=" + title + "的内容" + (comments ? "&pl=1" : ""));
		String list = page(HOST + "vuser/CheckArticle.asp", adminForm());
		// From "...action=pass&id=42&..." getstr returns "42". A list with no such link makes
		// substring(-1) throw.
		String id = HttpUtils.getstr(list.substring(list.lastIndexOf("action=pass")), "id=", "&");
		page(HOST + "vuser/CheckArticle.asp", adminForm() + "&action=pass&id=" + id);
		return HOST + "show.asp?ID=" + id;
	}

	/** The login the app saved earlier, which MainActivity restores at start. */
	static void savedLogin(Backend.User u) {
		// Written through the app's own saveLoginInfo, so the keys match what the app reads at
		// start.
		HttpUtils.saveLoginInfo(RuntimeEnvironment.getApplication(), u.phone, u.pass, u.yhlx,
				u.yhname, "", u.weixin, u.qq, u.email, u.yhyn, "0", "300", "3600");
	}

	MainActivity startApp() {
		// setup runs create, start, resume and visible before the activity is tracked.
		return track(Robolectric.buildActivity(MainActivity.class).setup());
	}

	/** The app started with this user's saved login (none for null), showing the given bottom tab. */
	MainActivity startOn(int tab, Backend.User user) {
		if (user != null) {
			savedLogin(user);
		}
		MainActivity main = startApp();
		click(main, tab);
		return main;
	}

	<T extends Activity> T track(ActivityController<T> controller) {
		// Recorded so closeActivities can destroy the activity; idle then runs whatever the start
		// posted.
		opened.add(controller);
		idle();
		return controller.get();
	}

	/** Back on a screen: it finishes and Android destroys it, while the process and its static state stay. */
	void pressBack(Activity screen) {
		// Fails the test if the screen did not finish on back; only then does it destroy the
		// matching controller.
		screen.onBackPressed();
		assertTrue(screen.isFinishing());
		for (ActivityController<? extends Activity> c : opened) {
			if (c.get() == screen) {
				c.pause().stop().destroy();
			}
		}
		idle();
	}

	/** Opens the activity that parent started last, as Android would. */
	<T extends Activity> T open(Activity parent, Class<T> cls) {
		// Takes the oldest intent parent started off its queue, checks the target class, and
		// builds the activity from that same intent.
		Intent intent = shadowOf(parent).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return track(Robolectric.buildActivity(cls, intent).setup());
	}

	/** Hands a finished child's result back to the activity that started it. */
	static void back(Activity parent, Activity child) {
		assertTrue(child.isFinishing());
		// Delivers the child's result code and intent to the parent's onActivityResult, using the
		// child's own intent as the request.
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
				shadowOf(child).getResultIntent());
		idle();
	}

	static String statestr(Activity child) {
		assertTrue(child.isFinishing());
		// Also fails if the child has not finished.
		return shadowOf(child).getResultIntent().getStringExtra("statestr");
	}

	/**
	 * Every request under way has reported to its screen: the app's AsyncTasks run one after another,
	 * so a last one ends after them all.
	 */
	static void settle() throws InterruptedException {
		// Only tasks run through execute() share the serial executor. A countDown queued there
		// runs after every earlier doInBackground, and idle then runs their onPostExecute.
		CountDownLatch requests = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(requests::countDown);
		assertTrue(requests.await(20, TimeUnit.SECONDS));
		idle();
	}

	static void idle() {
		// Runs everything already queued on the main looper, including results posted by
		// background threads.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets background tasks, sockets and timers run until the condition holds. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls every 20 ms for up to 20 seconds, running the main looper before each check.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	static void type(Activity screen, int id, String text) {
		((TextView) screen.findViewById(id)).setText(text);
	}

	static void click(Activity activity, int id) {
		// performClick runs the listener on the main thread; idle then runs whatever it posted.
		activity.findViewById(id).performClick();
		idle();
	}

	static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The latest toast's text, from the app's toast_message view or a plain toast. */
	static String toast() {
		// Null when no toast has been shown since Robolectric last reset.
		if (ShadowToast.getLatestToast() == null) {
			return null;
		}
		View view = ShadowToast.getLatestToast().getView();
		// ZiMe-style toasts carry their text in the error view; other toasts fall back to the
		// toast's plain text.
		return view != null && view.findViewById(R.id.error) != null ? text(view, R.id.error)
				: ShadowToast.getTextOfLatestToast().toString();
	}

	/** Title of the CustomDialog on screen. */
	static String dialogTitle() {
		return dialogText(R.id.title);
	}

	/** A text of the CustomDialog on screen (title, message, a button), null while none shows. */
	static String dialogText(int id) {
		android.app.Dialog dialog = ShadowDialog.getLatestDialog();
		// Looks only at the most recent dialog, so an AlertDialog or a dismissed CustomDialog
		// yields null.
		return dialog instanceof CustomDialog && dialog.isShowing() ? text(dialog.getWindow().getDecorView(), id) : null;
	}

	/** The X5 WebView that a screen added to the container. */
	static WebView web(Activity activity, int container) {
		ViewGroup group = (ViewGroup) activity.findViewById(container);
		// The last child, because showPage appends the WebView after whatever the layout put in
		// the container.
		return (WebView) group.getChildAt(group.getChildCount() - 1);
	}

	/** The URL and body that the WebView was posted last, "url body". */
	static String posted(WebView web) {
		// The smtt WebView wraps a platform view; the recording shadow sits on that inner view.
		return ((PostRecordingWebView) Shadow.extract(web.getView())).posted;
	}

	/** What the WebView would load for its last post: the stand-in's page. */
	static String load(WebView web) {
		// Splits at the first space only, since the URL has none but the body may.
		String[] post = posted(web).split(" ", 2);
		return page(post[0], post[1]);
	}

	/**
	 * A page has loaded in a screen's WebView: onPageFinished runs and the page's markup reaches the
	 * local_objcs interface that the script it loads calls.
	 */
	static void loaded(WebView web, String url) throws Exception {
		// Runs the client's onPageFinished, then calls showSource by reflection because the
		// interface method need not be public, passing the Backend's page inside a head element.
		web.getWebViewClient().onPageFinished(web, url);
		Object js = shadowOf((android.webkit.WebView) web.getView()).getJavascriptInterface("local_objcs");
		java.lang.reflect.Method show = js.getClass().getDeclaredMethod("showSource", String.class);
		show.setAccessible(true);
		show.invoke(js, "<head>" + load(web) + "</head>");
	}

	/** Clicks the view showing this text, as a control with android:onClick and no id is found. */
	static void clickText(View root, String label) {
		ArrayList<View> found = new ArrayList<View>();
		// Matches views whose text contains the label, ignoring case, and clicks the first; it
		// fails if nothing matches.
		root.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
		idle();
	}

	/** A page of the stand-in as a browser gets it, posted with the form body the app sends. */
	static String page(String url, String form) {
		// No context is needed; any failure comes back as "404" within 5 seconds.
		return HttpUtils.sentPostMethod(url, "UTF-8", form, null, 5000);
	}
}
