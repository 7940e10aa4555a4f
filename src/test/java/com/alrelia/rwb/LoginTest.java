/*
 * Covers the login screen, reached through mebtn0 on the Me tab while signed out, and the Reguser
 * screen opened from it. A successful login or registration finishes the screen, and back hands
 * control to the screen below before the Me tab shows the account. Checks made on the device raise
 * their toast at once, while answers from the backend need waitFor.
 */
package com.alrelia.rwb;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;

import publicdata.Data;
import standin.Backend;

/** Login (login) and registration (Reguser), reached from the Me tab. */
public class LoginTest extends AppTest {

	private MainActivity main;

	private login openLogin() {
		// A null user starts signed out, so mebtn0 opens the login screen instead of the profile.
		main = startOn(R.id.rl_me, null);
		click(main, R.id.mebtn0);
		return open(main, login.class);
	}

	@Test
	public void aRegisteredUserSignsInAndTheMeTabShowsTheAccount() throws Exception {
		Backend.User user = account(false);
		backend.jgtimex = ""; // the reply's last field is empty
		login screen = openLogin();
		type(screen, R.id.dleditText1, user.phone);
		type(screen, R.id.dleditText2, user.pass);
		click(screen, R.id.dlbutton1);
		// The login screen closes itself and reports "loginok" through statestr.
		waitFor(screen::isFinishing);
		assertEquals("loginok", statestr(screen));
		back(main, screen);
		assertEquals("  " + user.phone + " [注册用户]", text(main, R.id.mebtn0));
		assertEquals(user.yhname, Data.getyhname());
		// The phone is kept in the config preferences under username.
		assertEquals(user.phone, main.getSharedPreferences("config", Context.MODE_PRIVATE).getString("username", ""));
	}

	@Test
	public void loginRefusesEmptyFieldsAWrongPasswordAndAnUnreachableServer() throws Exception {
		Backend.User user = account(false);
		login screen = openLogin();
		type(screen, R.id.dleditText1, "");
		click(screen, R.id.dlbutton1);
		// An empty account field is refused on the device before any request is made.
		assertEquals("  请输入帐号!", toast());
		type(screen, R.id.dleditText1, user.phone);
		type(screen, R.id.dleditText2, "");
		click(screen, R.id.dlbutton1);
		assertEquals("  请输入密码!", toast());
		type(screen, R.id.dleditText2, "wrong" + user.pass);
		click(screen, R.id.dlbutton1);
		// A wrong password is refused by the backend's reply, shown as a dialog.
		waitFor(() -> "登录错误".equals(dialogTitle()));
		backend.stop();
		try {
			type(screen, R.id.dleditText2, user.pass);
			click(screen, R.id.dlbutton1);
			// With the backend stopped, the same form gives the network error toast instead.
			waitFor(() -> "  网络出错，登录失败，稍后再试!".equals(toast()));
		} finally {
			backend.start();
		}
		// After all these failures Data still holds the signed-out name "none".
		assertEquals("none", Data.getName());
	}

	@Test
	public void aNewPhoneRegistersAndIsSignedInAtOnce() throws Exception {
		login screen = openLogin();
		click(screen, R.id.dlbutton2);
		Reguser reg = open(screen, Reguser.class);
		String phone = newPhone();
		type(reg, R.id.regEditText1, phone);
		type(reg, R.id.regEditText2, "secret1");
		type(reg, R.id.regEditText3, "secret1");
		type(reg, R.id.regEditText4, "新朋友");
		// Once registration succeeds, Reguser finishes and then the login screen finishes too. The
		// back calls deliver each result in turn.
		click(reg, R.id.regTextView1);
		waitFor(reg::isFinishing);
		back(screen, reg);
		waitFor(screen::isFinishing);
		back(main, screen);
		assertEquals("  " + phone + " [注册用户]", text(main, R.id.mebtn0));
		assertEquals("新朋友", Data.getyhname());
		// A new account starts with yhyn "0".
		assertEquals("0", Data.getyhyn());
	}

	@Test
	public void registrationChecksThePhoneAndPasswordsAndTakesTheServersNo() throws Exception {
		login screen = openLogin();
		click(screen, R.id.dlbutton2);
		Reguser reg = open(screen, Reguser.class);
		type(reg, R.id.regEditText1, "13712");
		click(reg, R.id.regTextView1);
		// A five-digit number is refused.
		assertEquals("  请填写正确的手机号码哟！", toast());
		type(reg, R.id.regEditText1, "12345678901");
		// An 11-digit number is refused as well, submitted here through regLinearLayout1. So both
		// controls submit the form, and the check is more than a length test.
		click(reg, R.id.regLinearLayout1);
		assertEquals("  请填写正确的手机号码哟！", toast());
		type(reg, R.id.regEditText1, account(false).phone);
		type(reg, R.id.regEditText2, "12345");
		click(reg, R.id.regTextView1);
		// Five characters is one short of the six-character minimum.
		assertEquals("  密码长度至少6位哟!", toast());
		type(reg, R.id.regEditText2, "123456");
		type(reg, R.id.regEditText3, "654321");
		click(reg, R.id.regTextView1);
		assertEquals("  两次输入的密码不一致!", toast());
		type(reg, R.id.regEditText3, "123456");
		click(reg, R.id.regTextView1);
		// The request reaches the backend only once every local check passes. A phone from an
		// existing account is then refused.
		waitFor(() -> toast().startsWith("  抱歉，您填写的手机号已注册"));
		// With registrationClosed set, even a fresh phone is refused.
		backend.registrationClosed = true;
		type(reg, R.id.regEditText1, newPhone());
		click(reg, R.id.regTextView1);
		waitFor(() -> toast().startsWith("  抱歉，本系统已关闭免费自动注册通道"));
	}
}
