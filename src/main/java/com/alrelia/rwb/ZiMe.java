/*
 * Profile screen that shows the saved account fields from Data, edits four of them, and posts the
 * result to the server. Save first checks characters, then builds a "|"-joined, URL-encoded body
 * and runs Mytask. Mytask shows a LoadingDialog, posts in the background, and on "1" copies the
 * fields into Data and the saved login before finishing. Every exit goes through finishWith, which
 * sets RESULT_OK with a statestr the caller reads. Logout clears the in-memory and saved
 * credentials.
 */
package com.alrelia.rwb;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import http.HttpUtils;

import publicdata.Data;

/**
 * 个人资料：显示帐号，修改昵称、微信、QQ、邮箱并提交xgurl，或退出登录。
 * 结束时statestr为"refreshok"（已保存）、"logoutok"（已退出）或"no"（返回）。
 */
public class ZiMe extends Activity {
	/**
	 * grEditText1 only displays Data.getName(); save reads fields 2 to 5 and takes the account
	 * name from Data instead.
	 */
	EditText grEditText1, grEditText2, grEditText3, grEditText4, grEditText5;
	/**
	 * Written by save on the main thread before execute, and read by Mytask's background thread.
	 */
	String urlstr;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zi_me);
		grEditText1 = (EditText) findViewById(R.id.grEditText1);
		grEditText2 = (EditText) findViewById(R.id.grEditText2);
		grEditText3 = (EditText) findViewById(R.id.grEditText3);
		grEditText4 = (EditText) findViewById(R.id.grEditText4);
		grEditText5 = (EditText) findViewById(R.id.grEditText5);
		grEditText1.setText(Data.getName());
		grEditText2.setText(Data.getyhname());
		grEditText3.setText(Data.getyhweixin());
		grEditText4.setText(Data.getyhqq());
		grEditText5.setText(Data.getyhemail());
		findViewById(R.id.gr_memu_title).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finishWith("no");
			}
		});
		View.OnClickListener save = new View.OnClickListener() {
			public void onClick(View v) {
				save();
			}
		};
		findViewById(R.id.grLinearLayout1).setOnClickListener(save);
		findViewById(R.id.grTextView1).setOnClickListener(save);
		View.OnClickListener logout = new View.OnClickListener() {
			public void onClick(View v) {
				logout();
			}
		};
		findViewById(R.id.grLinearLayout2).setOnClickListener(logout);
		findViewById(R.id.grTextView2).setOnClickListener(logout);
	}

	private void save() {
		String yhname = grEditText2.getText().toString().trim();
		String yhweixin = grEditText3.getText().toString().trim();
		String yhqq = grEditText4.getText().toString().trim();
		String yhemail = grEditText5.getText().toString().trim();
		// Checks all four fields joined together, so one "|", "<", ">", quote or backslash
		// anywhere rejects the save before any request is made.
		if (HttpUtils.isExCharx(yhname + yhweixin + yhqq + yhemail)) {
			showToast("  资料不能包含特殊字符哟！");
		} else {
			// Name, password and the four fields are joined with "|" plus a trailing "|" (e.g.
			// "n|p|nick|wx|qq|mail|"), and the whole string is then URL-encoded as one value
			// rather than as key=value pairs.
			urlstr = HttpUtils.toURLEncoded(Data.getName() + "|" + Data.getPass() + "|" + yhname + "|" + yhweixin + "|"
					+ yhqq + "|" + yhemail + "|");
			// The request URL is the indexurl resource followed by xgurl.
			new Mytask().execute(getString(R.string.indexurl) + getString(R.string.xgurl));
		}
	}

	// /退出登录：清除Data与保存的帐号密码，登录页预填的usernamex/passwordx保留
	private void logout() {
		// "none" is the name value used here for no logged-in user.
		Data.setName("none");
		Data.setPass("");
		Data.setloginok("0");
		// commit writes at once, so the next start finds no username or password to restore. The
		// usernamex and passwordx keys written by saveLoginInfo are left in place.
		getSharedPreferences("config", MODE_PRIVATE).edit().remove("username").remove("password").commit();
		finishWith("logoutok");
	}

	private void finishWith(String statestr) {
		Intent intent = new Intent();
		intent.putExtra("statestr", statestr);
		// Always RESULT_OK; the caller tells the three outcomes apart only by statestr.
		setResult(RESULT_OK, intent);
		finish();
	}

	private void showToast(String text) {
		// Inflates the shared toast_message layout and shows it centred for a short time.
		View tempView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.toast_message, null);
		((TextView) tempView.findViewById(R.id.error)).setText(text);
		Toast toast = new Toast(getApplicationContext());
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(tempView);
		toast.show();
	}

	@SuppressLint("NewApi")
	class Mytask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Stored in the static field so onPostExecute dismisses the same dialog it opened.
			LoadingDialog.loadingdialog = new LoadingDialog(ZiMe.this);
			LoadingDialog.loadingdialog.setMessage("正在保存...").show();
		}

		@Override
		protected String doInBackground(String... params) {
			// Any network failure, timeout or non-200 reply comes back as "404", which falls into
			// the network-error toast below.
			return HttpUtils.sentPostMethod(params[0], "UTF-8", urlstr, ZiMe.this, 30000);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			LoadingDialog.loadingdialog.dismiss();
			// The reply is stripped of markup and trimmed before comparing, so surrounding HTML or
			// whitespace around "1" or "0" is allowed.
			String rtstr = Html.fromHtml(result).toString().trim();
			if (rtstr.equals("1")) {
				// Data changes only after the server confirms, and it takes the fields' current
				// text.
				Data.setyhname(grEditText2.getText().toString().trim());
				Data.setyhweixin(grEditText3.getText().toString().trim());
				Data.setyhqq(grEditText4.getText().toString().trim());
				Data.setyhemail(grEditText5.getText().toString().trim());
				// Saves every Data field again so the next start restores the edited profile along
				// with the unchanged login.
				HttpUtils.saveLoginInfo(ZiMe.this, Data.getName(), Data.getPass(), Data.getyhlx(), Data.getyhname(),
						Data.getyhphoto(), Data.getyhweixin(), Data.getyhqq(), Data.getyhemail(), Data.getyhyn(),
						Data.getlogintime(), Data.getjgtime(), Data.getjgtimex());
				finishWith("refreshok");
			} else if (rtstr.equals("0")) {
				showToast("  帐号密码已过期，保存失败，请重新登录！");
			} else {
				// Covers "404" and any other unexpected reply; the screen stays open so the user
				// can retry.
				showToast("  网络出错，保存失败，稍后再试！");
			}
		}
	}
}
