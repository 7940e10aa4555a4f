/*
 * Tests the article screen Sparezi. Each test publishes and approves an article on the Backend,
 * opens it from the home WebView, and types in the comment dialog. It checks the toasts and what
 * the admin review page lists afterwards.
 */
package com.alrelia.rwb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.tencent.smtt.sdk.WebView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Backend;

/** An article in Sparezi, and its comments. */
public class ArticleTest extends AppTest {

	/**
	 * Hands the link to the home WebView's client as a tapped link would be, then opens the
	 * Sparezi screen that the client started.
	 */
	private Sparezi openArticle(String link) {
		MainActivity main = startApp();
		WebView home = web(main, R.id.linearLayout1);
		home.getWebViewClient().shouldOverrideUrlLoading(home, link);
		return open(main, Sparezi.class);
	}

	private void comment(String text) {
		// The comment box is the latest AlertDialog, opened by clicking "评论".
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.pleditText1)).setText(text);
		clickText(dialog.getWindow().getDecorView(), "发表评论");
	}

	@Test
	public void aSignedInReaderCommentsAndTheStandInKeepsItForReview() throws Exception {
		String link = article(account(true), "可评论文章", true);
		Backend.User reader = account(true);
		// Saved before the app starts, so MainActivity restores this reader as logged in.
		savedLogin(reader);
		Sparezi article = openArticle(link);
		WebView web = web(article, R.id.zilinearLayout1);
		// Comments are refused until the page's markup has reached the screen.
		loaded(web, link);

		View root = article.getWindow().getDecorView();
		clickText(root, "评论");
		// Too-short and special-character input are rejected with a toast before any request is
		// made.
		comment("太短");
		assertEquals("评论内容太少了，再赏点字数吧！", toast());
		comment("这条评论有<特殊>字符");
		assertEquals("评论内容不能包含特殊字符哟！", toast());
		comment("这是一条认真写的评论" + reader.phone);
		// Waits because the successful comment goes through a network request.
		waitFor(() -> "    评论发表成功！！".equals(toast()));
		// The page was posted with the reader's Name as its body.
		assertEquals(link + " Name=" + reader.phone, posted(web));
		// "?ID=" is four characters, so the id starts right after it.
		String id = link.substring(link.indexOf("?ID=") + 4);
		assertTrue(page(HOST + "vuser/CheckComment.asp", adminForm()).contains("评论文章" + id + "：这是一条认真写的评论" + reader.phone));

		// the same article at a .html address
		loaded(web, HOST + "article/" + id + ".html");
		clickText(root, "评论");
		comment("从静态页面发表的评论" + reader.phone);
		// No success toast is awaited here, so settle lets the request finish before the review
		// page is read.
		settle();
		assertTrue(page(HOST + "vuser/CheckComment.asp", adminForm()).contains("评论文章" + id + "：从静态页面发表的评论"));
	}

	@Test
	public void commentsNeedALoginALoadedPageAndAnArticleThatAllowsThem() throws Exception {
		String closed = article(account(true), "禁止评论文章", false);
		Sparezi article = openArticle(closed);
		clickText(article.getWindow().getDecorView(), "评论");
		// With no saved login the login toast comes first, even though this article allows no
		// comments.
		assertEquals("  请先登录后再进行评论哟！", toast());

		savedLogin(account(true));
		article = openArticle(closed);
		View root = article.getWindow().getDecorView();
		clickText(root, "评论");
		// Logged in, but the page has not loaded yet.
		assertEquals("数据加载中，稍等片刻再评论哟！", toast());
		loaded(web(article, R.id.zilinearLayout1), closed);
		clickText(root, "评论");
		// The loaded page's markup is what marks this article as closed to comments.
		assertEquals("抱歉，此文章禁止发评论哟！", toast());
	}
}
