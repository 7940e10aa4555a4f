/*
 * Checks the home tab's WebView and the links it routes to other screens. Pages are never
 * rendered: navigation is driven by calling the WebViewClient's shouldOverrideUrlLoading and
 * onReceivedError directly. posted reads the last URL and form body recorded by
 * PostRecordingWebView. Every post carries a Name field, which is none when signed out and the
 * user's phone when a login is restored.
 */
package com.alrelia.rwb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;

import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import org.junit.Test;

import publicdata.Data;
import standin.Backend;

/** The home tab (SpareFragment) and the [rmb] screens shuaSpare and shuaSparex. */
public class HomeTest extends AppTest {

	@Test
	public void theHomePageIsPostedWithTheNameAndItsArticleAndNewsLinksRoute() throws Exception {
		String link = article(account(true), "首页文章", true);
		MainActivity main = startApp();
		WebView web = web(main, R.id.linearLayout1);
		String index = main.getString(R.string.indexurlx);
		assertEquals(index + " Name=none", posted(web));
		// The page lists the article by its path relative to HOST, so the host part is cut off
		// before searching.
		assertTrue(load(web).contains(link.substring(HOST.length())));

		WebViewClient client = web.getWebViewClient();
		// A true return means the app handles the link itself. It stores the URL in Data and opens
		// Sparezi, which posts that same URL.
		assertTrue(client.shouldOverrideUrlLoading(web, link));
		assertEquals(link, Data.geturl());
		Sparezi article = open(main, Sparezi.class);
		assertEquals(link + " Name=none", posted(web(article, R.id.zilinearLayout1)));

		// news.asp loads in place on the home tab and makes the space_memu_title control visible.
		client.shouldOverrideUrlLoading(web, HOST + "news.asp");
		assertEquals(HOST + "news.asp Name=none", posted(web));
		assertEquals(View.VISIBLE, main.findViewById(R.id.space_memu_title).getVisibility());
		click(main, R.id.space_memu_title);
		// Clicking space_memu_title posts the index again and hides the control.
		assertEquals(index + " Name=none", posted(web));
		assertEquals(View.INVISIBLE, main.findViewById(R.id.space_memu_title).getVisibility());
	}

	@Test
	public void aFailedLoadShowsOneErrorPageAndRetryPostsTheHomePageAgain() throws Exception {
		MainActivity main = startApp();
		WebView web = web(main, R.id.linearLayout1);
		ViewGroup box = (ViewGroup) main.findViewById(R.id.linearLayout1);
		web.getWebViewClient().shouldOverrideUrlLoading(web, HOST + "news.asp");
		// The error is reported twice on purpose. The box still holds only the WebView plus one
		// error view, hence a count of 2 rather than 3.
		web.getWebViewClient().onReceivedError(web, -2, "offline", HOST + "news.asp");
		web.getWebViewClient().onReceivedError(web, -2, "offline", HOST + "news.asp");
		assertEquals(2, box.getChildCount());
		box.findViewById(R.id.online_error_btn_retry).performClick();
		assertEquals(1, box.getChildCount());
		// Retry removes the error view and keeps the very same WebView instance.
		assertSame(web, box.getChildAt(0));
		assertEquals(main.getString(R.string.indexurlx) + " Name=none", posted(web));
	}

	@Test
	public void rmbLinksOpenTheOnlinePageAndTheSignedInUsersPage() throws Exception {
		Backend.User user = account(true);
		savedLogin(user);
		MainActivity main = startApp();
		WebView web = web(main, R.id.linearLayout1);
		String home = load(web), zxshua = "shua.asp?go=zxshua.[rmb]", p2pshua = "shua.asp?go=p2pshua.[rmb]";
		// The home page links both [rmb] targets as paths starting with a slash.
		assertTrue(home.contains("/" + zxshua) && home.contains("/" + p2pshua));

		web.getWebViewClient().shouldOverrideUrlLoading(web, HOST + zxshua);
		shuaSpare online = open(main, shuaSpare.class);
		WebView onlineWeb = web(online, R.id.shualinearLayout1);
		// The signed-in user's phone replaces none in the Name field.
		assertEquals(HOST + zxshua + " Name=" + user.phone, posted(onlineWeb));
		assertTrue(load(onlineWeb).contains("在线用户"));
		click(online, R.id.shua_memu_title);
		assertTrue(online.isFinishing());

		web.getWebViewClient().shouldOverrideUrlLoading(web, HOST + p2pshua);
		shuaSparex own = open(main, shuaSparex.class);
		WebView ownWeb = web(own, R.id.xshualinearLayout1);
		// p2pshua posts vuser/task.asp, not the link that was clicked.
		assertEquals(HOST + "vuser/task.asp Name=" + user.phone, posted(ownWeb));
		assertTrue(load(ownWeb).contains(user.yhname));
		click(own, R.id.xshua_memu_title);
		assertTrue(own.isFinishing());
	}

	@Test
	public void rmbLinksNeedALoginASupportedFeatureAndTheCurrentVersion() throws Exception {
		MainActivity main = startApp();
		WebView web = web(main, R.id.linearLayout1);
		web.getWebViewClient().shouldOverrideUrlLoading(web, HOST + "shua.asp?go=p2pshua.[rmb]");
		// When signed out, a [rmb] link only shows a toast.
		assertEquals("  请先登录后再使用此功能哟!", toast());
		web.getWebViewClient().shouldOverrideUrlLoading(web, HOST + "shua.asp?go=vip.[rmb]");
		// An unknown go value such as vip shows an error dialog.
		assertEquals("错误", dialogTitle());
		// Sets gxid to "1", the same value StartTest sees after an urgent update. From then on a
		// valid link asks for the update instead of opening.
		Data.setgxid("1");
		web.getWebViewClient().shouldOverrideUrlLoading(web, HOST + "shua.asp?go=zxshua.[rmb]");
		assertEquals("版本更新提示", dialogTitle());
		assertNull(shadowOf(main).getNextStartedActivity());
	}
}
