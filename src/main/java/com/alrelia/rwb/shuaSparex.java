/*
 * Shows the page at indexurl followed by taskurl through shuaSpare.showPage, using this screen's
 * own layout and ids.
 */
package com.alrelia.rwb;

import android.app.Activity;
import android.os.Bundle;

/**
 * 首页p2pshua.[rmb]链接打开的登录用户页面（indexurl+taskurl）
 */
public class shuaSparex extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		shuaSpare.showPage(this, R.layout.shua_spacex, R.id.xshua_memu_title, R.id.xshualinearLayout1,
				getString(R.string.indexurl) + getString(R.string.taskurl));
	}
}
