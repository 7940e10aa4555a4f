/*
 * Restores saved login, profile and polling values from the "config" preferences into Data, then
 * builds a four-tab bottom bar that swaps fragments by hiding the current one and adding or
 * showing the chosen one. A one-second Timer posts to a Handler on every tick to refresh the
 * private-message badge. Each time the counter passes the interval, it also starts a POST whose
 * pipe-separated reply drives the update badge, an urgent-update dialog and the talk badge.
 * onActivityResult reacts to results from child screens by re-running tab clicks, which reload the
 * shown fragment, and by resetting the poll counter.
 */
package com.alrelia.rwb;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import http.HttpUtils;

import java.util.Timer;
import java.util.TimerTask;

import publicdata.Data;

public class MainActivity extends FragmentActivity implements View.OnClickListener {

	/**
	 * Built only for an urgent update in Mytask.onPostExecute and kept so it is not discarded
	 * while shown.
	 */
	private CustomDialog dialog;
	// 闲着界面
	private Fragment spareFragment;
	// 私信界面
	private Fragment taskFragment;
	// 我想说界面
	private Fragment talkFragment;
	// 我的界面
	private Fragment meFragment;

	// 显示当前Fragment
	private Fragment currentFragment;
	// chatBadge私信消息数,talkBadge消息数,updateBadge更新数
	TextView chatBadge, talkBadge, updateBadge;

	private RelativeLayout spareLayout;
	private RelativeLayout taskLayout;
	private RelativeLayout talkLayout;
	private RelativeLayout meLayout;

	private ImageView spareImg;
	private ImageView talkImg;
	private ImageView meImg;
	// /修改图片文字颜色
	private TextView spareTv;
	private TextView talkTv;
	private TextView meTv;

	// jgtime请求间隔秒,jgtimex已计秒数
	Integer jgtime = 300, jgtimex = 0;

	// /定义定时器
	Timer timer;
	/**
	 * Request body built on the UI thread in the handler's case 1 and read later by
	 * Mytask.doInBackground on the background thread.
	 */
	String msgstr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// 取出Preferences文件中的值
		SharedPreferences sharedPre = getSharedPreferences("config", MODE_PRIVATE);

		chatBadge = (TextView) findViewById(R.id.main_tab_new_message0);
		talkBadge = (TextView) findViewById(R.id.main_tab_new_message1);
		updateBadge = (TextView) findViewById(R.id.main_tab_new_message2);

		String username = sharedPre.getString("username", "");
		String password = sharedPre.getString("password", "");
		String yhlx = sharedPre.getString("yhlx", "");
		String yhname = sharedPre.getString("yhname", "");
		String yhphoto = sharedPre.getString("yhphoto", "");
		String yhweixin = sharedPre.getString("yhweixin", "");
		String yhqq = sharedPre.getString("yhqq", "");
		String yhemail = sharedPre.getString("yhemail", "");
		String yhyn = sharedPre.getString("yhyn", "");
		String logintime = sharedPre.getString("logintime", "");
		String jgtimestr = sharedPre.getString("jgtime", "");// 请求间隔秒
		String jgtimestrx = sharedPre.getString("jgtimex", "");// 请求间隔秒

		// An empty string marks a key that was never saved, so Data keeps whatever value it
		// already holds.
		if (!username.equals("")) {
			Data.setName(username);
		}
		if (!password.equals("")) {
			Data.setPass(password);
		}
		if (!yhlx.equals("")) {
			Data.setyhlx(yhlx);
		}
		if (!yhname.equals("")) {
			Data.setyhname(yhname);
		}
		if (!yhphoto.equals("")) {
			Data.setyhphoto(yhphoto);
		}
		if (!yhweixin.equals("")) {
			Data.setyhweixin(yhweixin);
		}
		if (!yhqq.equals("")) {
			Data.setyhqq(yhqq);
		}
		if (!yhemail.equals("")) {
			Data.setyhemail(yhemail);
		}
		if (!yhyn.equals("")) {
			Data.setyhyn(yhyn);
		}
		if (!logintime.equals("")) {
			Data.setlogintime(logintime);
		}
		if (!jgtimestr.equals("")) {
			Data.setjgtime(jgtimestr);
		}
		if (!jgtimestrx.equals("")) {
			Data.setjgtimex(jgtimestrx);
		}

		// initUI must run first, because initTab writes to the image and text views it looks up.
		initUI();
		initTab();
		// /定时器开始
		jgtimex = jgtime;
		timer = new Timer();
		// First run after 1 s, then every 1 s; the task runs on the Timer's own thread, which is
		// why all UI work goes through the handler.
		timer.schedule(task, 1000, 1000);
		// /定时器结束

	}

	/**
	 * 初始化UI
	 */
	private void initUI() {
		spareLayout = (RelativeLayout) findViewById(R.id.rl_square);
		taskLayout = (RelativeLayout) findViewById(R.id.rl_want_task);
		talkLayout = (RelativeLayout) findViewById(R.id.rl_want_talk);
		meLayout = (RelativeLayout) findViewById(R.id.rl_me);

		// 设置Tab点击事件
		spareLayout.setOnClickListener(this);
		taskLayout.setOnClickListener(this);
		talkLayout.setOnClickListener(this);
		meLayout.setOnClickListener(this);
		// 初始化ImageView
		spareImg = (ImageView) findViewById(R.id.iv_square);
		talkImg = (ImageView) findViewById(R.id.iv_i_want_talk);
		meImg = (ImageView) findViewById(R.id.iv_me);
		// 文字颜色
		spareTv = (TextView) findViewById(R.id.tv_square);
		talkTv = (TextView) findViewById(R.id.tv_i_talk);
		meTv = (TextView) findViewById(R.id.tv_me);
	}

	/**
	 * 初始化Tab
	 */
	private void initTab() {
		if (spareFragment == null) {
			spareFragment = new SpareFragment();
		}
		// Adds the first tab and sets currentFragment, which addOrShowFragment later needs in
		// order to hide it; the first tab is drawn highlighted and the others normal.
		if (!spareFragment.isAdded()) {
			// 提交事务
			getSupportFragmentManager().beginTransaction().add(R.id.content_layout, spareFragment).commit();
			// 记录当前Fragment
			currentFragment = spareFragment;

			spareImg.setImageResource(R.drawable.btn_know_pre);

			spareTv.setTextColor(getResources().getColor(R.color.bottomtab_press));

			talkImg.setImageResource(R.drawable.btn_talk_nor);
			talkTv.setTextColor(getResources().getColor(R.color.bottomtab_normal));
			meImg.setImageResource(R.drawable.btn_my_nor);
			meTv.setTextColor(getResources().getColor(R.color.bottomtab_normal));
		}
	}

	/**
	 * Tab点击事件，先按更新状态显示或隐藏更新提示
	 */
	@Override
	public void onClick(View v) {
		// -----------------------------------------
		boolean boo1 = Data.getupstr().equals("0");//
		// Keeps the update badge in step with Data.getupstr(): "0" hides a visible badge and "1"
		// shows a hidden one; any other value leaves the badge as it is.
		if (updateBadge.getVisibility() == View.VISIBLE & boo1 == true) {
			updateBadge.setVisibility(View.GONE);
		}
		boo1 = Data.getupstr().equals("1");// 有更新
		boolean boo2 = updateBadge.getVisibility() == View.GONE;
		if (boo2 == true & boo1 == true) {
			updateBadge.setVisibility(View.VISIBLE);
		}
		// -----------------------------------------
		switch (v.getId()) {
		case R.id.rl_square:
			clickTab1Layout();
			break;
		case R.id.rl_want_task:
			clickTab2Layout();
			break;
		case R.id.rl_want_talk:
			clickTab3Layout();
			break;
		case R.id.rl_me:
			clickTab4Layout();
			break;
		default:
			break;
		}
	}

	/**
	 * 点击第一个tab 闲着
	 */
	private void clickTab1Layout() {
		if (spareFragment == null) {
			spareFragment = new SpareFragment();
		}
		// Every tab click follows the same pattern: create the fragment on first use, switch to
		// it, then repaint the icons and labels so only the chosen tab is highlighted.
		addOrShowFragment(getSupportFragmentManager().beginTransaction(), spareFragment);
		spareImg.setImageResource(R.drawable.btn_know_pre);
		spareTv.setTextColor(getResources().getColor(R.color.bottomtab_press));
		talkImg.setImageResource(R.drawable.btn_talk_nor);
		talkTv.setTextColor(getResources().getColor(R.color.bottomtab_normal));
		meImg.setImageResource(R.drawable.btn_my_nor);
		meTv.setTextColor(getResources().getColor(R.color.bottomtab_normal));
	}

	/**
	 * 点击第二个tab 私信
	 */
	private void clickTab2Layout() {
		if (taskFragment == null) {
			taskFragment = new TaskFragment();
		}
		addOrShowFragment(getSupportFragmentManager().beginTransaction(), taskFragment);
		// The second tab has no icon field here, so choosing it only sets the other three tabs to
		// their normal look.
		spareImg.setImageResource(R.drawable.btn_know_nor);
		spareTv.setTextColor(getResources().getColor(R.color.bottomtab_normal));
		talkImg.setImageResource(R.drawable.btn_talk_nor);
		talkTv.setTextColor(getResources().getColor(R.color.bottomtab_normal));
		meImg.setImageResource(R.drawable.btn_my_nor);
		meTv.setTextColor(getResources().getColor(R.color.bottomtab_normal));
	}

	/**
	 * 点击第三个tab 我想说
	 */
	private void clickTab3Layout() {
		if (talkFragment == null) {
			talkFragment = new TalkFragment();
		}
		addOrShowFragment(getSupportFragmentManager().beginTransaction(), talkFragment);
		spareImg.setImageResource(R.drawable.btn_know_nor);
		spareTv.setTextColor(getResources().getColor(R.color.bottomtab_normal));
		talkImg.setImageResource(R.drawable.btn_talk_pre);
		talkTv.setTextColor(getResources().getColor(R.color.bottomtab_press));
		meImg.setImageResource(R.drawable.btn_my_nor);
		meTv.setTextColor(getResources().getColor(R.color.bottomtab_normal));
	}

	/**
	 * 点击第四个tab 我
	 */
	private void clickTab4Layout() {
		if (meFragment == null) {
			meFragment = new MeFragment();
		}
		addOrShowFragment(getSupportFragmentManager().beginTransaction(), meFragment);
		spareImg.setImageResource(R.drawable.btn_know_nor);
		spareTv.setTextColor(getResources().getColor(R.color.bottomtab_normal));
		talkImg.setImageResource(R.drawable.btn_talk_nor);
		talkTv.setTextColor(getResources().getColor(R.color.bottomtab_normal));
		meImg.setImageResource(R.drawable.btn_my_pre);
		meTv.setTextColor(getResources().getColor(R.color.bottomtab_press));
	}

	/**
	 * 添加或者显示 fragment
	 * 
	 * @param transaction
	 * @param fragment
	 */
	private void addOrShowFragment(FragmentTransaction transaction, Fragment fragment) {

		// Clicking the tab already shown is a no-op, so no transaction is committed.
		if (currentFragment == fragment)
			return;

		// Fragments are added once and afterwards only hidden or shown, so their state survives
		// tab switches; exactly one fragment is visible after each call.
		if (!fragment.isAdded()) { // 如果当前fragment未被添加，则添加到Fragment管理器中
			transaction.hide(currentFragment).add(R.id.content_layout, fragment).commit();
		} else {
			transaction.hide(currentFragment).show(fragment).commit();
		}
		// Recorded after the commit so the next switch hides this fragment.
		currentFragment = fragment;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 1 is handled; the "statestr" extra from the child screen selects the
		// reaction.
		switch (requestCode) {
		case 1:
			// 获得按钮类型
			if (resultCode == RESULT_OK) {
				if (data.getStringExtra("statestr").equals("fbok")) {// 发任务成功
					Data.setrefresh("1");
					// Each branch clicks two tabs in turn to reload the fragments behind them; the
					// second call sets which tab ends up visible, here the first tab.
					clickTab4Layout();
					clickTab1Layout();

				} else if (data.getStringExtra("statestr").equals("loginok")) {// 登录
					Data.setrefresh("1");
					clickTab1Layout();
					clickTab4Layout();

					// /重置计时，下一秒即请求
					jgtime = Integer.valueOf(Data.getjgtime());
					jgtimex = jgtime;

				} else if (data.getStringExtra("statestr").equals("refreshok")) {// 刷新
					clickTab1Layout();
					clickTab4Layout();

				} else if (data.getStringExtra("statestr").equals("logoutok")) {// 退出
					Data.setrefresh("1");
					if (talkBadge.getVisibility() == View.VISIBLE) {
						talkBadge.setVisibility(View.GONE);
					}
					clickTab1Layout();
					clickTab4Layout();

					// /重置计时
					jgtimex = 0;
					jgtime = Integer.valueOf(Data.getjgtimex());
				} else if (data.getStringExtra("statestr").equals("checkfh")) {// 审核返回
					// Polls right away only when the refresh flag is "1".
					if (Data.getrefresh().equals("1")) {
						// /重置计时，下一秒即请求
						jgtime = Integer.valueOf(Data.getjgtime());
						jgtimex = jgtime;
					}

				}
			}
			break;

		}
	}

	// /倒计时
	TimerTask task = new TimerTask() {
		public void run() {
			// Example with jgtime 300: ticks raise jgtimex from 0 to 301, that tick resets it to 0
			// and sends message 1; message 2 is sent on every tick.
			jgtimex = jgtimex + 1;
			if (jgtimex > jgtime) {
				jgtimex = 0;
				// /间隔秒执行的动作
				Message message = new Message();
				message.what = 1;
				handler.sendMessage(message);
			}
			// /执行的动作
			Message message = new Message();
			message.what = 2;
			handler.sendMessage(message);
		}

	};

	final Handler handler = new Handler() {
		public void handleMessage(Message msg) // 定义一个Handler，用于处理定时线程与UI间通讯
		{

			// Case 1 starts a server poll and case 2 redraws the private-message badge; both run
			// on the UI thread.
			switch (msg.what) {
			case 1:
				// /与服务器交互
				try {
					// Body is "name|yhlx|versionCode|" URL-encoded; if building it throws, msgstr
					// keeps its previous value and the request still goes out.
					msgstr = HttpUtils.toURLEncoded(Data.getName() + "|" + Data.getyhlx() + "|"
							+ HttpUtils.getVersionCode(MainActivity.this) + "|");
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The target URL is the indexurl string resource followed by msgurl.
				new Mytask().execute(getString(R.string.indexurl) + getString(R.string.msgurl));

				break;

			case 2:
				// /设置私信个数
				if (Data.getchatnum() > 0) {
					if (Data.getchatnum() > 99) {
						chatBadge.setText("99+");
					} else {
						chatBadge.setText(String.valueOf(Data.getchatnum()));
					}
					chatBadge.setVisibility(View.VISIBLE);

				} else {
					chatBadge.setVisibility(View.GONE);
				}
				break;

			}
			super.handleMessage(msg);
		}
	};

	/**
	 * .@Description 异步操作
	 */
	@SuppressLint("NewApi")
	class Mytask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected String doInBackground(String... arg0) {
			// Runs off the UI thread and hands the raw reply to onPostExecute; 30000 is passed as
			// the last argument of sentPostMethod.
			String result = HttpUtils.sentPostMethod(arg0[0], "UTF-8", msgstr, MainActivity.this, 30000);

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// /处理返回值
			Spanned copystr = Html.fromHtml(result);
			String copyrtstr = copystr.toString();
			if (copyrtstr.indexOf("404") >= 0 || !HttpUtils.isMsgReply(copyrtstr)) {// /找不到页面，或回复不全（如出错页面）
			} else {

				Data.setmsgstr(copyrtstr);
				// Fields used below: 0 is the server's version, 3 equal to "2" marks an urgent
				// update, and 4 to 6 are counts that are summed for the talk badge.
				String[] copymgstr = copyrtstr.split("\\|");

				// /判断版本
				String newversion = copymgstr[0];
				// Falls back to "1.0" when the installed version name cannot be read.
				String oldversion = "1.0";
				try {
					oldversion = HttpUtils.getVersionName(MainActivity.this);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// A positive result means the server's version is newer; setupstr("1") is what
				// onClick later reads to keep the update badge shown.
				if (HttpUtils.compareVersion(newversion, oldversion) > 0) {
					Data.setupstr("1");
					updateBadge.setVisibility(View.VISIBLE);
					// /是否是紧急更新
					if (copymgstr[3].equals("2")) {
						Data.setgxid("1");
						CustomDialog.Builder customBuilder;
						customBuilder = new CustomDialog.Builder(MainActivity.this);
						try {
							customBuilder.setTitle("已有新版本")
									.setMessage("当前您使用的版本为：" + HttpUtils.getVersionName(MainActivity.this) + ",已有最新版本："
											+ newversion + ",您当前版本已是急需更新，即将无法使用，请尽快升级哟！")
									.setPositiveButton("知道啦", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									});
						} catch (Exception e) {
							e.printStackTrace();
						}
						dialog = customBuilder.create(); // 构建对话框
						dialog.show();
					}
				}

				// /判断消息
				if (Data.getyhlx().equals("-85")) {// /用户类型-85
					// Only users whose yhlx is "-85" get the talk badge: fields "3", "0" and "2"
					// give 5, and a total above 99 shows "99+".
					Integer totlenum = Integer.valueOf(copymgstr[4]) + Integer.valueOf(copymgstr[5])
							+ Integer.valueOf(copymgstr[6]);
					if (totlenum > 99) {
						talkBadge.setText("99+");
					} else {
						talkBadge.setText(String.valueOf(totlenum));
					}

					if (totlenum > 0 && talkBadge.getVisibility() == View.GONE) {
						talkBadge.setVisibility(View.VISIBLE);
					}
					// A zero total hides the badge again, so it clears once the counts drop back
					// to zero.
					if (totlenum == 0 && talkBadge.getVisibility() == View.VISIBLE) {
						talkBadge.setVisibility(View.GONE);
					}
					if (talkFragment != null) {// /消息变化，刷新界面
						// change() is called on the TalkFragment class, not on the talkFragment
						// instance, and only once that tab has been created.
						TalkFragment.change();
					}

				}
			}

		}
	}

	@Override
	protected void onDestroy() {
		// 取消定时器
		if (timer != null) {
			// Cancelling stops the task from posting to the handler after the activity is gone.
			timer.cancel();
			timer = null;
		}

		super.onDestroy();
	}

}
