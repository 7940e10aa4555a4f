/*
 * Shows an article page in an X5 WebView and lets a logged-in user post a comment on it. Each page
 * load posts the user name to Data.geturl(). When the page finishes, onPageFinished takes the
 * article ID from the URL into plid, then injects script that hands the page HTML to showSource,
 * which sets plyn. plbtnonclick checks login, plyn and the update flag before it opens the comment
 * dialog. sendbtnclick validates the text, then plid() builds urlstr and Mytask posts it; on
 * success the page is reloaded, which runs the same finish path again.
 */
package com.alrelia.rwb;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.smtt.export.external.interfaces.JsPromptResult;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import http.HttpUtils;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.util.EncodingUtils;

import publicdata.Data;

public class Sparezi extends Activity {
	private WebView webView2;
	LinearLayout lin2;
	TextView TextView1;
	private View mErrorView;
	private EditText pledt;
	private String plstrString = "";
	String urlstr;
	/**
	 * Comment state set by showSource: "0" while the page has not been inspected yet, "1" when
	 * commenting is refused, "2" or "3" when it is allowed.
	 */
	String plyn = "0";
	/**
	 * Article ID from the last finished URL; it stays empty until a URL matches a pattern in
	 * onPageFinished.
	 */
	String plid = "";
	View dialogViewx;
	AlertDialog alertDialog;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zi_space);
		lin2 = (LinearLayout) findViewById(R.id.zilinearLayout1);
		lin2.setOrientation(LinearLayout.HORIZONTAL);
		initWebView(getApplicationContext());
		// The WebView exists only if initWebView succeeded, so this must stay after that call.
		webView2.postUrl(Data.geturl(), EncodingUtils.getBytes("Name=" + Data.getName(), "BASE64"));
		TextView1 = (TextView) findViewById(R.id.zi_memu_title);
		// Tapping the title closes the activity with a "statestr" extra of "no" for the caller.
		TextView1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("statestr", "no");
				setResult(RESULT_OK, intent);
				Sparezi.this.finish();
			}
		});
	}

	@SuppressLint({ "NewApi", "SetJavaScriptEnabled", "ResourceAsColor" })
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void initWebView(Context context) {
		try {
			webView2 = new WebView(context);
			webView2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT));
			webView2.getSettings().setJavaScriptEnabled(true);
			webView2.addJavascriptInterface(new InJavaScriptLocalObjcs(), "local_objcs");
			webView2.getSettings().setDomStorageEnabled(true);
			webView2.getSettings().setSaveFormData(false);
			webView2.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
			webView2.getSettings().setAllowFileAccess(true);
			// With a network, pages load normally; without one, cached copies are used where
			// present.
			if(HttpUtils.isNetAvailable(Sparezi.this)){
				webView2.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
			}else{
				webView2.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
				
			}
			webView2.getSettings().setAppCacheEnabled(true);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				webView2.getSettings().setMediaPlaybackRequiresUserGesture(false);
			}
			webView2.setBackgroundColor(android.R.color.transparent);
			webView2.setBackgroundResource(R.drawable.bgpic);
			webView2.setHorizontalScrollBarEnabled(false);
			webView2.setVerticalScrollBarEnabled(false);
			webView2.setWebViewClient(new webViewClient());
			// Every JS alert, confirm, prompt and beforeunload is confirmed at once and returns
			// true, so no dialog is shown and confirm() sees acceptance.
			webView2.setWebChromeClient(new WebChromeClient() {
				public boolean onJsBeforeUnload(WebView view, String url, String message,
						JsResult result) {
					result.confirm();
					return true;
				}

				public boolean onJsAlert(WebView view, String url, String message,
						JsResult result) {
					result.confirm();
					return true;
				}

				public boolean onJsConfirm(WebView view, String url, String message,
						JsResult result) {
					result.confirm();
					return true;
				}

				public boolean onJsPrompt(WebView view, String url, String message,
						String defaultValue, JsPromptResult result) {
					result.confirm();
					return true;
				}

				public void onProgressChanged(WebView view, int progress) {
				}
			});
			lin2.addView(webView2);
		} catch (Exception e) {
		}
	}

	boolean mIsErrorPage;

	/**
	 * Keeps only the last child of the WebView's parent (the WebView, added last in initWebView),
	 * then inserts the error view at index 0 in front of it.
	 */
	protected void showErrorPage() {
		LinearLayout webParentView = (LinearLayout) webView2.getParent();
		initErrorPage(); // 初始化自定义页面
		while (webParentView.getChildCount() > 1) {
			webParentView.removeViewAt(0);
		}

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		webParentView.addView(mErrorView, 0, lp);
		mIsErrorPage = true;
	}

	/**
	 * Removes every child but the last, which drops the error view that showErrorPage inserted at
	 * index 0.
	 */
	protected void hideErrorPage() {
		LinearLayout webParentView = (LinearLayout) webView2.getParent();
		mIsErrorPage = false;
		while (webParentView.getChildCount() > 1) {
			webParentView.removeViewAt(0);
		}
	}

	protected void initErrorPage() { // 加载自定义错误页面
		// The error view is inflated once and reused; its retry area reposts the page and then
		// removes the error view.
		if (mErrorView == null) {
			mErrorView = View.inflate(this, R.layout.activity_error, null);
			RelativeLayout layout = (RelativeLayout) mErrorView.findViewById(R.id.online_error_btn_retry);
			layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					webView2.postUrl(Data.geturl(), EncodingUtils.getBytes("Name=" + Data.getName(), "BASE64"));
					hideErrorPage();
				}
			});
			mErrorView.setOnClickListener(null);
		}

	}

	@SuppressLint("NewApi")
	private WebResourceResponse getWebResourceResponse(String url, String mime, String style) {
		WebResourceResponse response = null;
		String yturl = url.replace("http://", "").replace("https://", "");
		// The "[x]" suffix gives getstr an end marker at the very end of the string. For example,
		// "host/wap/js/a.js?v=1" becomes "/js/a.js?v=1", then "/js/a.js" after the "?" step, then
		// "js/a.js" after the first "/". A match at index 0 is not taken.
		if (yturl.indexOf("/wap") > 0) {
			yturl = HttpUtils.getstr(yturl + "[x]", "/wap", "[x]");
		}
		if (yturl.indexOf("?") > 0) {
			yturl = HttpUtils.getstr("[x]" + yturl, "[x]", "?");
		}
		String strpath = HttpUtils.getstr(yturl + "[x]", "/", "[x]");
		try {
			InputStream is = getAssets().open(strpath);
			if (is != null) {
				response = new WebResourceResponse(mime, "UTF-8", is);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return response;
	}

	public void plbtnonclick(View v) {
		// A name of "none" means the user is not logged in, so only a login toast is shown.
		if (Data.getName().trim().equals("none")) {
			LayoutInflater inflater = LayoutInflater.from(Sparezi.this);
			View tempView = inflater.inflate(R.layout.toast_message, null);
			TextView tv = (TextView) tempView.findViewById(R.id.error);
			tv.setText("  请先登录后再进行评论哟！");
			Toast toast = new Toast(Sparezi.this);
			toast.setDuration(Toast.LENGTH_SHORT);
			toast.setView(tempView);
			toast.show();
		} else {
			// plyn is still "0" until showSource has run for the current page.
			if (plyn.equals("0")) {
				Toast toast = Toast.makeText(getApplicationContext(), "数据加载中，稍等片刻再评论哟！",
						Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			} else if (plyn.equals("1")) {
				Toast toast = Toast.makeText(getApplicationContext(), "抱歉，此文章禁止发评论哟！",
						Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			} else {
				// Data.getgxid() equal to "1" blocks commenting behind an update notice.
				if (Data.getgxid().equals("1")) {
					CustomDialog.Builder customBuilder = new CustomDialog.Builder(Sparezi.this);
					customBuilder.setTitle("版本更新提示").setMessage("已有更新的版本更新了，当前您的版本未更新，请更新后再使用此功能！")
							.setPositiveButton("好的", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
					CustomDialog dialog = customBuilder.create();
					dialog.show();
				} else {
					// pledt must come from dialogViewx, because that view replaces the dialog's
					// content after show(). The layout passed to setView is then discarded, and
					// sendbtnclick reads the editor that is actually visible.
					dialogViewx = LayoutInflater.from(Sparezi.this).inflate(R.layout.pldialog, null);
					pledt = (EditText) dialogViewx.findViewById(R.id.pleditText1);
					pledt.setFocusable(true);
					pledt.setFocusableInTouchMode(true);
					pledt.requestFocus();
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					alertDialog = new AlertDialog.Builder(Sparezi.this).create();
					LayoutInflater inflater = getLayoutInflater();
					View layout = inflater.inflate(R.layout.pldialog, null);
					alertDialog.setView(layout);
					alertDialog.show();
					Window window = alertDialog.getWindow();
					window.setContentView(dialogViewx);
				}
			}
		}
	}

	/**
	 * pledt and alertDialog are assigned only when plbtnonclick opens the dialog, so this must run
	 * after that.
	 */
	public void sendbtnclick(View v) {
		plstrString = pledt.getText().toString().trim();
		// The text is trimmed first. "abcd" is rejected and "abcde" passes; the empty check is
		// already covered by the length test.
		if (plstrString.equals("") || plstrString.length() < 5) {
			Toast toastx1 = Toast.makeText(getApplicationContext(), "评论内容太少了，再赏点字数吧！",
					Toast.LENGTH_LONG);
			toastx1.setGravity(Gravity.CENTER, 0, 0);
			toastx1.show();
		} else {
			if (HttpUtils.isExCharx(plstrString)) {
				Toast toastx1 = Toast.makeText(getApplicationContext(), "评论内容不能包含特殊字符哟！",
						Toast.LENGTH_LONG);
				toastx1.setGravity(Gravity.CENTER, 0, 0);
				toastx1.show();
			} else {
				alertDialog.dismiss();
				plid();
			}
		}
	}

	public void plid() {
		// Body is name|articleID|text| URL-encoded, stored in urlstr for Mytask.doInBackground to
		// read.
		urlstr = HttpUtils.toURLEncoded(Data.getName() + "|" + plid + "|" + plstrString + "|");
		new Mytask().execute(getString(R.string.indexurl) + getString(R.string.plurl));
	}

	final class InJavaScriptLocalObjcs {
		@JavascriptInterface
		public void showSource(String html) {
			// Called from the script injected in onPageFinished. Text near "anno_author" without
			// "发布" means comments are refused; otherwise "类型：2" selects state "2", and anything
			// else selects state "3".
			String htmlx = HttpUtils.getstr(html, "anno_author", "</div>");
			if (htmlx.indexOf("发布") == -1) {
				plyn = "1";
			} else {
				if (htmlx.indexOf("类型：2") > -1) {
					plyn = "2";
				} else {
					plyn = "3";
				}
			}
		}
	}

	@SuppressLint("NewApi")
	class Mytask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			String result = HttpUtils.sentPostMethod(params[0], "UTF-8", urlstr, Sparezi.this, 30000);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Any "404" in the plain text of the response counts as a failure. Otherwise the page
			// is reposted, which makes onPageFinished recompute plid and plyn.
			Spanned spanned = Html.fromHtml(result);
			if (spanned.toString().indexOf("404") >= 0) {
				LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
				View tempView = inflater.inflate(R.layout.toast_message, null);
				TextView tv = (TextView) tempView.findViewById(R.id.error);
				tv.setText("    网络出错，评论失败，稍后再试！");
				Toast toast = new Toast(getApplicationContext());
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.setDuration(Toast.LENGTH_SHORT);
				toast.setView(tempView);
				toast.show();
			} else {
				LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
				View tempView = inflater.inflate(R.layout.toast_message, null);
				TextView tv = (TextView) tempView.findViewById(R.id.error);
				tv.setText("    评论发表成功！！");
				Toast toast = new Toast(getApplicationContext());
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.setDuration(Toast.LENGTH_SHORT);
				toast.setView(tempView);
				toast.show();
				webView2.postUrl(Data.geturl(), EncodingUtils.getBytes("Name=" + Data.getName(), "BASE64"));

			}
		}
	}

	class webViewClient extends WebViewClient {

		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Article links are reposted with the user name. Returning true stops the WebView from
			// loading any link on its own.
			if (url.indexOf("show.asp") > 0) {
				view.postUrl(url, EncodingUtils.getBytes("Name=" + Data.getName(), "BASE64"));
			} else {
				// Any other link acts as a back key press
				new Thread() {
					@Override
					public void run() {
						// sendKeyDownUpSync cannot be called on the main thread, which is why this
						// back press runs on a separate thread.
						try {
							Instrumentation inst = new Instrumentation();
							inst.sendKeyDownUpSync(KeyEvent.KEYCODE_BACK);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}.start();
			}
			return true;
		}

		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// Cancelling stops the load whenever a certificate error occurs.
			handler.cancel();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

			showErrorPage();
			// Blanking the body keeps the failed page's content hidden behind the error view.
			view.loadUrl("javascript:document.body.innerHTML=\"\"");

		}

		@Override
		public void onPageFinished(WebView webView, String url) {
			super.onPageFinished(webView, url);

			// plid is the article ID taken from the URL, from either a ".html" path (its last segment)
			// or an "?ID=" parameter. If neither matches, the previous value is kept.
			if (url.indexOf(".html") > 0) {
				if (url.indexOf("/?") > 0) {
					plid = HttpUtils.getstr(url, "/?", ".html");
				} else {
					plid = HttpUtils.getstr(url.substring(url.lastIndexOf("/", url.indexOf(".html"))), "/", ".html");
				}
			} else if (url.indexOf("?ID=") > 0) {
				plid = HttpUtils.getstr(url + "[xx]", "?ID=", "[xx]");
			}

			// Runs on every finished page so that plyn reflects the article now shown.
			webView.loadUrl("javascript:window.local_objcs.showSource('<head>'+"
					+ "document.getElementsByTagName('html')[0].innerHTML+'</head>');");
		}
	}

}
