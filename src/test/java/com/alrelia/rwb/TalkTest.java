package com.alrelia.rwb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;

import publicdata.Data;
import standin.Backend;

/** The talk tab (TalkFragment) opens publishing and, for admins, the review lists. */
public class TalkTest extends AppTest {

	private ZiTalk choose(MainActivity main, int button) {
		click(main, button);
		return open(main, ZiTalk.class);
	}

	@Test
	public void anApprovedUserOpensPublishAskAndMyContent() throws Exception {
		Backend.User user = account(true);
		MainActivity main = startOn(R.id.rl_want_talk, user);
		String form = " Name=" + user.phone + "&pass=" + user.pass + "&yhlx=0";
		ZiTalk screen = choose(main, R.id.fbbtn1);
		assertEquals("发布文章内容", text(screen, R.id.fb_title));
		assertEquals(HOST + "vuser/AddArticle.asp" + form, posted(web(screen, R.id.fb_linearLayout1)));
		screen = choose(main, R.id.fbLinearLayout2);
		assertEquals("发布咨询问题", text(screen, R.id.fb_title));
		assertEquals(HOST + "vuser/AddQuestion.asp" + form, posted(web(screen, R.id.fb_linearLayout1)));
		screen = choose(main, R.id.fbbtn3);
		assertEquals("我发布过的内容", text(screen, R.id.fb_title));
		assertEquals(HOST + "vuser/MyContent.asp" + form, posted(web(screen, R.id.fb_linearLayout1)));
		assertEquals(View.GONE, main.findViewById(R.id.fbLinearLayout4).getVisibility());
	}

	@Test
	public void publishingNeedsALoginAnApprovedAccountAndTheCurrentVersionAndReviewNeedsAnAdmin() throws Exception {
		MainActivity main = startOn(R.id.rl_want_talk, null);
		click(main, R.id.fbbtn1);
		assertEquals("  请先登录后再使用此功能哟!", toast());

		main = startOn(R.id.rl_want_talk, account(false));
		click(main, R.id.fbbtn2);
		assertEquals("  您的帐号正在审核，暂时不能使用此功能，完善个人真实信息可以加快审核通过速度哟!", toast());
		Data.setyhyn("1");
		Data.setgxid("1");
		click(main, R.id.fbbtn1);
		assertEquals("版本更新提示", dialogTitle());
		click(main, R.id.shLinearLayout1);
		assertEquals("  抱歉，您没有此权限使用此功能!", toast());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void anAdminSeesTheReviewRowsWithThePendingCountsAndOpensTheAccountReview() throws Exception {
		account(false);
		MainActivity main = startOn(R.id.rl_want_talk, backend.users.get(ADMIN));
		assertEquals(View.VISIBLE, main.findViewById(R.id.fbLinearLayout6).getVisibility());
		waitFor(() -> main.findViewById(R.id.shnum3).getVisibility() == View.VISIBLE);
		int waiting = 0;
		for (Backend.User u : backend.users.values()) {
			waiting += u.yhyn.equals("0") ? 1 : 0;
		}
		assertEquals(String.valueOf(waiting), text(main, R.id.shnum3));
		ZiTalk screen = choose(main, R.id.fbbtn6);
		assertEquals("需待审核的注册用户", text(screen, R.id.fb_title));
		assertEquals(HOST + "vuser/CheckUser.asp " + adminForm(), posted(web(screen, R.id.fb_linearLayout1)));
	}
}
