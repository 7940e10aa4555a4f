/*
 * Covers the Me tab: the stored login being checked again, the avatar pick-and-crop flow, the
 * update check with its download and install, and the messages shown when signed out or offline.
 * Switching to rl_square and back to rl_me makes the tab return, which triggers the recheck of the
 * stored login. Backend fields such as yhyn, pass, avatar and newestVersion are changed between
 * steps to steer the app's next request.
 */
package com.alrelia.rwb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import publicdata.Data;
import standin.Backend;

/** The Me tab (MeFragment). */
public class MeTest extends AppTest {

	@Test
	public void theStoredLoginIsCheckedAgainWhenTheTabReturns() throws Exception {
		Backend.User user = account(false);
		MainActivity main = startOn(R.id.rl_me, user);
		assertEquals("  " + user.phone + " [注册用户]", text(main, R.id.mebtn0));
		// Approving the account on the backend shows up in Data only after the tab returns and the
		// login is checked again.
		user.yhyn = "1";
		backend.jgtimex = ""; // the reply's last field is empty
		click(main, R.id.rl_square);
		click(main, R.id.rl_me);
		waitFor(() -> Data.getyhyn().equals("1"));

		// A changed password makes the stored login fail, so the tab signs out and shows the login
		// prompt.
		user.pass = "changed";
		click(main, R.id.rl_square);
		click(main, R.id.rl_me);
		waitFor(() -> "  您的帐号密码已过期，请重新登录！".equals(toast()));
		assertEquals("  点此登录/注册   ", text(main, R.id.mebtn0));
		assertEquals("none", Data.getName());
	}

	@Test
	public void aCroppedAvatarIsSavedShownUploadedAndComesBackWithTheNextLogin() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Backend.User user = account(false);
		MainActivity main = startOn(R.id.rl_me, user);
		// The avatar flow runs in steps: a choice dialog, a PICK intent answered with a content
		// URI, then a CROP intent answered with a bitmap in the "data" extra.
		click(main, R.id.yhimageView1);
		clickText(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "从相册选择");
		Intent pick = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
		Intent crop = shadowOf(main).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		Bitmap head = Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888);
		head.eraseColor(Color.RED);
		shadowOf(main).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", head));

		// The cropped image is saved under the phone in the files directory, shown in
		// yhimageView1, and uploaded. The upload is what sets user.avatar on the backend.
		File saved = new File(main.getFilesDir(), user.phone + ".jpg");
		assertTrue(saved.exists());
		assertNotNull(((android.graphics.drawable.BitmapDrawable) ((ImageView) main.findViewById(R.id.yhimageView1))
				.getDrawable()).getBitmap());
		waitFor(() -> user.avatar != null);

		// With the local file deleted, returning to the tab logs in again and downloads the avatar
		// back.
		assertTrue(saved.delete());
		click(main, R.id.rl_square);
		click(main, R.id.rl_me);
		waitFor(saved::exists);
	}

	@Test
	public void theUpdateCheckSaysLatestOrDownloadsTheNewVersionAndAsksToInstallIt() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainActivity main = startOn(R.id.rl_me, account(false));
		click(main, R.id.mebtn3);
		waitFor(() -> "检查版本".equals(dialogTitle()));
		// With no newer version on the backend, the dialog message ends with the up-to-date text.
		assertTrue(dialogText(R.id.message).endsWith("已是最新版啦！"));

		backend.newestVersion = "1.1";
		click(main, R.id.mebtn3);
		// Raising newestVersion to 1.1 turns the dialog into an update offer and shows the
		// update_new_message badge.
		waitFor(() -> "立即更新".equals(dialogText(R.id.positiveButton)));
		assertTrue(main.findViewById(R.id.update_new_message).isShown());
		backend.stop();
		try {
			// The download starts while the backend is stopped, so it fails with a toast and its
			// ProgressDialog is dismissed.
			ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
			waitFor(() -> "  更新新版本失败，稍后再试或联系我们处理！".equals(toast()));
			assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		} finally {
			backend.start();
		}
		click(main, R.id.mebtn3);
		waitFor(() -> "立即更新".equals(dialogText(R.id.positiveButton)));
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
		// Waits for the install intent without consuming it, then takes it on the next line.
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent install = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The downloaded file holds exactly the package body the backend served.
		assertEquals("RWB 1.1 package", new String(Files.readAllBytes(new File(install.getData().getPath()).toPath())));
	}

	@Test
	public void noticesAboutAndTheNetworkAndLoginGuardsShowTheirMessages() throws Exception {
		MainActivity main = startOn(R.id.rl_me, null);
		click(main, R.id.mebtn1);
		// mebtn1 only toasts that there are no notices.
		assertEquals("  暂无通知...", toast());
		click(main, R.id.mebtn4);
		assertEquals("关于我们", dialogTitle());
		assertEquals(main.getString(R.string.aboutmsg), dialogText(R.id.message));
		click(main, R.id.yhimageView1);
		// While signed out the avatar cannot be changed.
		assertEquals("    登录后方可更换头像！", toast());
		backend.stop();
		try {
			click(main, R.id.mebtn3);
			waitFor(() -> "  网络出错，检查失败，稍后再试！".equals(toast()));
		} finally {
			backend.start();
		}
		// A failed update check leaves the update badge hidden.
		assertFalse(main.findViewById(R.id.update_new_message).isShown());
	}
}
