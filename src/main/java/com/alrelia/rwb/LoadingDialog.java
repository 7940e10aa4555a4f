/*
 * A busy dialog with one text line, opened before a request and closed when its result arrives.
 */
package com.alrelia.rwb;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

/**
 * 加载中对话框，静态字段让异步任务结束时关闭同一个实例
 */
public class LoadingDialog extends Dialog {
	/**
	 * Holds only the most recently created instance; creating another replaces the reference, so
	 * dismiss reaches only the newest dialog.
	 */
	public static LoadingDialog loadingdialog;
	private TextView tv_text;

	public LoadingDialog(Context context) {
		super(context, R.style.Dialog);
		setContentView(R.layout.loading);
		// Must come after setContentView, because before it findViewById has no layout to search
		// and setMessage would fail.
		tv_text = (TextView) findViewById(R.id.tv_text);
	}

	public LoadingDialog setMessage(String message) {
		tv_text.setText(message);
		return this;
	}
}
