/*
 * Covers ZiTalk, the publish and review screen opened from the talk tab, with its WebView driven
 * by direct calls to its clients. Special links end the screen with a state read through statestr:
 * "fbok" after an article is saved, "checkfh" after a review, and "no" otherwise. Data.getrefresh
 * tells the home tab whether to reload. JavaScript dialogs and the file chooser are answered
 * through the Answer class and a ValueCallback.
 */
package com.alrelia.rwb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import publicdata.Data;
import standin.Backend;

/** The publish and review screen ZiTalk. */
public class PublishReviewTest extends AppTest {

	private MainActivity main;

	/**
	 * This overload takes a user and a button, and calls the inherited open(activity, class) to
	 * get the started ZiTalk.
	 */
	private ZiTalk open(Backend.User user, int button) {
		main = startOn(R.id.rl_want_talk, user);
		click(main, button);
		return open(main, ZiTalk.class);
	}

	/** The page's answer to a JavaScript dialog. */
	static class Answer implements JsResult {
		/**
		 * Records which method the dialog called; it stays null if the dialog called neither.
		 */
		String given;

		public void confirm() {
			given = "confirm";
		}

		public void cancel() {
			given = "cancel";
		}
	}

	@Test
	public void aSavedArticleFinishesWithFbokAndTheHomeTabLoadsAgain() throws Exception {
		Backend.User user = account(true);
		// The password contains characters that have meaning in a form body, and the screen must
		// still load and publish with it.
		user.pass = "a+b&c=d%1";
		ZiTalk screen = open(user, R.id.fbbtn1);
		WebView home = web(main, R.id.linearLayout1);
		// Moving the home tab to news.asp first means the later post of the index proves the home
		// tab was reloaded.
		home.getWebViewClient().shouldOverrideUrlLoading(home, HOST + "news.asp");
		WebView web = web(screen, R.id.fb_linearLayout1);
		assertTrue(load(web).contains("提交审核"));
		// Following the saved article's link ends publishing with "fbok".
		web.getWebViewClient().shouldOverrideUrlLoading(web, HOST + "vuser/Article.asp?ID=1");
		assertEquals("fbok", statestr(screen));
		back(main, screen);
		assertEquals(main.getString(R.string.indexurlx) + " Name=" + user.phone, posted(home));
		// The refresh flag is reset to "0" once the reload has happened.
		assertEquals("0", Data.getrefresh());
	}

	@Test
	public void aReviewLinkPostsItsActionAndTheStandInApprovesTheAccount() throws Exception {
		Backend.User waiting = account(false);
		ZiTalk screen = open(backend.users.get(ADMIN), R.id.fbbtn6);
		WebView web = web(screen, R.id.fb_linearLayout1);
		// This is how the review link appears in the page, with a trailing "&".
		String link = "/vuser/check.asp?action=pass&id=" + waiting.phone + "&";
		assertTrue(load(web).contains(link));
		web.getWebViewClient().shouldOverrideUrlLoading(web, HOST + link.substring(1));
		// The link's query is posted after the admin's form fields, without the trailing "&".
		assertEquals(HOST + "vuser/CheckUser.asp " + adminForm() + "&action=pass&id=" + waiting.phone, posted(web));
		// After approval the waiting account drops off the list, its yhyn becomes "1", and the
		// refresh flag is set to "1".
		assertFalse(load(web).contains(link));
		assertEquals("1", waiting.yhyn);
		assertEquals("1", Data.getrefresh());
		clickText(screen.getWindow().getDecorView(), "返回");
		// Leaving after a review reports "checkfh", unlike the "no" given at the end of the next
		// test.
		assertEquals("checkfh", statestr(screen));
	}

	@Test
	public void otherLinksOpenTheArticleAndThePagesDialogsAndFileChoiceAnswerThePage() throws Exception {
		ZiTalk screen = open(account(true), R.id.fbbtn3);
		WebView web = web(screen, R.id.fb_linearLayout1);
		// An article link stores its URL in Data and starts Sparezi.
		web.getWebViewClient().shouldOverrideUrlLoading(web, HOST + "show.asp?ID=7");
		assertEquals(HOST + "show.asp?ID=7", Data.geturl());
		assertEquals(Sparezi.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

		Answer alert = new Answer();
		web.getWebChromeClient().onJsAlert(web, HOST, "标题和内容不能为空", alert);
		assertEquals("提示", dialogTitle());
		assertEquals("标题和内容不能为空", dialogText(R.id.message));
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
		// The alert's positive button confirms the page's dialog.
		assertEquals("confirm", alert.given);
		Answer confirm = new Answer();
		web.getWebChromeClient().onJsConfirm(web, HOST, "确定删除？", confirm);
		// The confirm dialog's negative button cancels it.
		ShadowDialog.getLatestDialog().findViewById(R.id.negativeButton).performClick();
		assertEquals("cancel", confirm.given);

		// A one-element array lets the anonymous callback hand the chosen URIs back to the test.
		Uri[][] chosen = new Uri[1][];
		web.getWebChromeClient().onShowFileChooser(web, new ValueCallback<Uri[]>() {
			public void onReceiveValue(Uri[] value) {
				chosen[0] = value;
			}
		}, null);
		Intent chooser = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Uri image = Uri.parse("content://media/2");
		shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(image));
		// The single URI from the chooser result comes back to the page as a one-element array.
		assertArrayEquals(new Uri[] { image }, chosen[0]);

		clickText(screen.getWindow().getDecorView(), "返回");
		assertEquals("no", statestr(screen));
	}
}
