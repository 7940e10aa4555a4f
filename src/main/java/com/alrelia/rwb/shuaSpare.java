/*
 * Opens a page in an embedded com.tencent.smtt WebView, sending the current user's Name with the
 * request. showPage is static so shuaSparex can reuse it with its own layout, ids and URL.
 */
package com.alrelia.rwb;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import org.apache.http.util.EncodingUtils;

import publicdata.Data;

/**
 * 首页zxshua.[rmb]链接打开的页面（链接存在Data.geturl()），带Name提交显示
 */
public class shuaSpare extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The target URL comes from Data.geturl(), so it must be set before this activity starts.
		showPage(this, R.layout.shua_space, R.id.shua_memu_title, R.id.shualinearLayout1, Data.geturl());
	}

	// /在X5 WebView中带Name提交并显示url，标题栏返回
	static void showPage(final Activity activity, int layout, int title, int container, String url) {
		activity.setContentView(layout);
		// Created from the application context and added into the given container, after anything
		// the layout already put there.
		WebView webView = new WebView(activity.getApplicationContext());
		webView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		webView.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient keeps links opening inside this view instead of handing them to
		// another app.
		webView.setWebViewClient(new WebViewClient());
		((LinearLayout) activity.findViewById(container)).addView(webView);
		// Loaded with POST rather than GET; the body carries "Name=" followed by the current Data
		// name.
		webView.postUrl(url, EncodingUtils.getBytes("Name=" + Data.getName(), "BASE64"));
		// Tapping the title bar only finishes the activity and returns no result.
		activity.findViewById(title).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activity.finish();
			}
		});
	}
}
