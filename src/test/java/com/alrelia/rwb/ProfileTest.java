/*
 * Covers the profile screen ZiMe, opened through mebtn0 while signed in. Saving sends the edited
 * fields to the backend and finishes with "refreshok". Logging out finishes with "logoutok", and
 * the title control leaves with "no". Each test reads the result through statestr, then checks the
 * backend user record, Data and the config preferences.
 */
package com.alrelia.rwb;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;

import publicdata.Data;
import standin.Backend;

/** The profile screen ZiMe, opened from the Me tab. */
public class ProfileTest extends AppTest {

	private MainActivity main;

	private ZiMe openProfile(Backend.User user) {
		main = startOn(R.id.rl_me, user);
		click(main, R.id.mebtn0);
		return open(main, ZiMe.class);
	}

	@Test
	public void theEditedProfileIsSavedOnTheStandInAndKeptInTheApp() throws Exception {
		Backend.User user = account(true);
		ZiMe screen = openProfile(user);
		assertEquals(user.phone, text(screen, R.id.grEditText1));
		type(screen, R.id.grEditText2, "新昵称");
		type(screen, R.id.grEditText3, "wx001");
		type(screen, R.id.grEditText4, "10001");
		type(screen, R.id.grEditText5, "a@b.cn");
		click(screen, R.id.grTextView1);
		waitFor(screen::isFinishing);
		assertEquals("refreshok", statestr(screen));
		// The four edited fields are joined with "|" so one assertion compares them all on the
		// backend record.
		assertEquals("新昵称|wx001|10001|a@b.cn", user.yhname + "|" + user.weixin + "|" + user.qq + "|" + user.email);
		assertEquals("新昵称", Data.getyhname());
		// The email is also kept in the config preferences under yhemail.
		assertEquals("a@b.cn", main.getSharedPreferences("config", Context.MODE_PRIVATE).getString("yhemail", ""));
		back(main, screen);
		assertEquals("  " + user.phone + " [注册用户]", text(main, R.id.mebtn0));
	}

	@Test
	public void loggingOutLeavesTheMeTabAtTheLoginPromptAndKeepsTheLoginFormFilled() throws Exception {
		Backend.User user = account(true);
		ZiMe screen = openProfile(user);
		click(screen, R.id.grLinearLayout2);
		assertEquals("logoutok", statestr(screen));
		back(main, screen);
		assertEquals("  点此登录/注册   ", text(main, R.id.mebtn0));
		assertEquals("none", Data.getName());
		SharedPreferences config = main.getSharedPreferences("config", Context.MODE_PRIVATE);
		// Logging out clears username but keeps the phone under usernamex, which is what prefills
		// the login form.
		assertEquals("", config.getString("username", ""));
		assertEquals(user.phone, config.getString("usernamex", ""));
	}

	@Test
	public void aSpecialCharacterOrAChangedPasswordIsRefusedAndTheTitleGoesBack() throws Exception {
		Backend.User user = account(true);
		ZiMe screen = openProfile(user);
		type(screen, R.id.grEditText2, "a|b");
		click(screen, R.id.grTextView1);
		// A name containing "|" is refused on the device before any request.
		assertEquals("  资料不能包含特殊字符哟！", toast());
		type(screen, R.id.grEditText2, "合法昵称");
		user.pass = "changed";
		click(screen, R.id.grTextView1);
		// A changed password on the backend makes the save fail with an expiry toast.
		waitFor(() -> "  帐号密码已过期，保存失败，请重新登录！".equals(toast()));
		// The backend name is still the default: the prefix plus substring(7) of the 11-digit
		// phone, that is, its last four digits.
		assertEquals("用户" + user.phone.substring(7), user.yhname);
		click(screen, R.id.gr_memu_title);
		// Leaving through the title reports "no", since nothing was saved.
		assertEquals("no", statestr(screen));
	}
}
