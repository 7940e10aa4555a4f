/*
 * Hosts a web view that shows an index page, posting a Name form body built from Data.getName()
 * each time it loads that page. onCreateView builds the web view, makes the first post and stores
 * the load time in Data. onHiddenChanged posts again when the fragment is shown, if Data's refresh
 * flag is "1" or more than jgtime seconds have passed. The inner webViewClient takes over every
 * navigation: it sends some URLs to other activities or dialogs and loads the rest itself, posting
 * the Name body again whenever the target host matches the index host. A load error puts in an
 * error view whose retry button posts the index again and removes the view.
 */
package com.alrelia.rwb;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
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

public class SpareFragment extends Fragment{
	View Spareview;
	/**
	 * Set from the indexurlx string resource in onCreateView and empty before that, so reposts and
	 * isIndexHost depend on onCreateView having run.
	 */
	String indexurlx="";
	LinearLayout lin1;
    private WebView         webView1;
    private TextView space_memu_title,space_title;
    /**
     * Reload interval in seconds, compared in onHiddenChanged with the seconds since the last
     * stored load time; 600 is ten minutes.
     */
    long jgtime=600;
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
  
    }
    
    @Override
    public void onHiddenChanged(boolean hidden) {
    	super.onHiddenChanged(hidden);
    	// Acts only when the fragment becomes visible again, not when it is hidden.
    	if (hidden==false)
    	{ 
    		long timeStamp = System.currentTimeMillis()/1000;
            // The web time is stored as a string of whole seconds, so it is parsed back;
            // Long.valueOf throws NumberFormatException if it is not a decimal number.
            long oldtime = Long.valueOf(Data.getwebtime());
            // With a stored time of 1000, a reload happens at 1601 (gap 601) but not at 1600 (gap
            // 600 is not greater than 600), unless the refresh flag is "1".
            if(Data.getrefresh().equals("1") || (timeStamp-oldtime)>jgtime ){
            	// The flag is cleared and the time stamped before posting, so showing the fragment
            	// again within the interval does not reload.
            	Data.setrefresh("0");
            	Data.setwebtime(String.valueOf(timeStamp));
            	webView1.postUrl(indexurlx,EncodingUtils.getBytes("Name="+Data.getName(), "BASE64"));
            	// The menu title, shown after a news.asp navigation, is hidden because the index
            	// is back.
            	space_memu_title.setVisibility(View.INVISIBLE);
            }
    	}
    }
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Spareview = inflater.inflate(R.layout.main_space, container, false);
        space_memu_title=(TextView)Spareview.findViewById(R.id.space_memu_title);
        space_title=(TextView)Spareview.findViewById(R.id.space_title);
    	// initWebView adds the web view to this layout, so it must be looked up before that call.
    	lin1 = (LinearLayout)Spareview.findViewById(R.id.linearLayout1);
    	lin1.setOrientation(LinearLayout.HORIZONTAL);
    	initWebView(Spareview.getContext().getApplicationContext());
    	indexurlx=getString(R.string.indexurlx);
    	// The first load posts the Name body and stores the time that onHiddenChanged later
    	// compares against.
    	webView1.postUrl(indexurlx,EncodingUtils.getBytes("Name="+Data.getName(), "BASE64"));
    	Data.setwebtime(String.valueOf(System.currentTimeMillis()/1000));
    	// The menu title acts as a back control: it blanks the page, posts the index again, stamps
    	// the time and hides itself.
    	space_memu_title.setOnClickListener(new View.OnClickListener() {
        	@Override
            public void onClick(View v) {
        		// Blanking the body first keeps the old page from showing while the index reloads.
        		webView1.loadUrl("javascript:document.body.innerHTML=\"\"");
        		webView1.postUrl(indexurlx,EncodingUtils.getBytes("Name="+Data.getName(), "BASE64"));
        		Data.setwebtime(String.valueOf(System.currentTimeMillis()/1000));
            	space_memu_title.setVisibility(View.INVISIBLE);
            }
        });
    	space_title.setText(getString(R.string.app_name));
        return Spareview;
    }
    final class InJavaScriptLocalObjcs {
    	@JavascriptInterface
    	public void showSource(String html) {
    		
    		}
    	}
  
    @SuppressLint({ "NewApi", "ResourceAsColor", "SetJavaScriptEnabled" })
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void initWebView(Context context) {
        try {
            webView1 = new WebView(context);
            webView1.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT));
            
            // 启用支持javascript
            webView1.getSettings().setJavaScriptEnabled(true);   
            webView1.addJavascriptInterface(new InJavaScriptLocalObjcs(), "local_objcs");
            webView1.getSettings().setDomStorageEnabled(true);// 确保WebView使用localStorage并保
            webView1.getSettings().setSaveFormData(false); //禁止保密码
            webView1.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            webView1.getSettings().setAllowFileAccess(true);
            // Cache mode is chosen once, when the view is built; with no network, cached pages are
            // used even if stale.
            if(HttpUtils.isNetAvailable(this.getActivity())){
            	webView1.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);  //按照缓存策略加载。
            }else{
            	webView1.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK); //优先使用缓存。
            }
            
            // 打开本地缓存提供JS调用
            webView1.getSettings().setAppCacheEnabled(true);
            // setMediaPlaybackRequiresUserGesture exists only from API 17, hence the version
            // check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                webView1.getSettings().setMediaPlaybackRequiresUserGesture(false);
            }
            
            webView1.setBackgroundColor(android.R.color.transparent);
            webView1.setBackgroundResource(R.drawable.bgpic);
            webView1.setHorizontalScrollBarEnabled(false);//水平不显示小方块
            webView1.setVerticalScrollBarEnabled(false); //垂直不显示小方块
        
            webView1.setWebViewClient(new webViewClient());
            webView1.setWebChromeClient(new WebChromeClient(){
            			
            	// Each script dialog handler confirms at once and returns true, so no dialog
            	// appears and the page carries on as if the user accepted; prompts are confirmed
            	// with no value.
            	@Override
            	public boolean onJsBeforeUnload(WebView view, String url,String message, JsResult result) {
            	result.confirm();
            	return true;
            	 }
            		
            	 @Override
            	 public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            	// 去除js中的alert弹
            		 result.confirm();
            		 return true;
            	}
            	 @Override
             	public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            		 result.confirm();
            		 return true;
            	}
            	 @Override
             	public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            		  result.confirm();
            		  return true;
            	 }	
            		
            	@Override
            	 public void onProgressChanged(WebView view, int newProgress) {
            	 	}

            	 	@Override	
            	 	public void onReceivedTitle(WebView view, String title) {
            		super.onReceivedTitle(view, title);
            		   
            		if (title.indexOf("找不到")<=-1)
            		{
            			title.indexOf("-");
            		}
            	 }	
                 });
            // The web view is attached only if every step above succeeds, since any exception
            // skips this line.
            lin1.addView(webView1);
        } catch (Exception e) {

        }
    }
    
    /**
     * 错误重定向
     */
    private View mErrorView;
    /**
     * Records whether the error view is showing; set by showErrorPage and cleared by
     * hideErrorPage.
     */
    boolean mIsErrorPage;
    protected void showErrorPage() {
        // The parent is lin1, the layout the web view was added to.
        LinearLayout webParentView = (LinearLayout) webView1.getParent();
        initErrorPage();
        // Keeps only the last child, so repeated errors never stack more than one error view.
        while (webParentView.getChildCount() > 1) {
            webParentView.removeViewAt(0);
        }
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // The error view goes in at index 0, ahead of the remaining child, and fills the parent.
        webParentView.addView(mErrorView, 0, lp);
        mIsErrorPage = true;
    }
    
    /**
     * 错误重定向
     */
    protected void hideErrorPage() {
        LinearLayout webParentView = (LinearLayout) webView1.getParent();
        mIsErrorPage = false;
        // The same removal as in showErrorPage takes the error view out and leaves only the last
        // child.
        while (webParentView.getChildCount() > 1) {
            webParentView.removeViewAt(0);
        }
    }
    
    /**
     * 错误重定向
     */
    protected void initErrorPage() {
        // Inflated only once; later errors reuse the same view and its retry listener.
        if (mErrorView == null) {
            mErrorView = View.inflate(Spareview.getContext(), R.layout.activity_error, null);
            RelativeLayout layout = (RelativeLayout)mErrorView.findViewById(R.id.online_error_btn_retry);
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	// Retry posts the index again, stamps the time and then removes the error
                	// view.
                	webView1.postUrl(indexurlx,EncodingUtils.getBytes("Name="+Data.getName(), "BASE64"));
                	Data.setwebtime(String.valueOf(System.currentTimeMillis()/1000));
                	hideErrorPage();
                }
            });
            mErrorView.setOnClickListener(null);
        }
    }
    
    /**
     * Routes each navigation by substring checks on the URL, in a fixed order, and always returns
     * true, so the web view never navigates on its own.
     */
    class webViewClient extends WebViewClient{
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	// indexOf(...)>0 needs the marker after the first character. show.asp is checked
        	// first, so a URL holding both show.asp and .[rmb] goes to Sparezi. The activity
        	// starts Sparezi with request code 1, so the result goes back to the activity.
        	if(url.indexOf("show.asp")>0){
        		Data.seturl(url);
        		Intent intent = new Intent();       // 实例化Intent
        	    intent.setClass(getActivity(), Sparezi.class); // 设置要跳转到的activity视类
        	    getActivity().startActivityForResult(intent, 1);
        	}else if (url.indexOf(".[rmb]")>0){
        		if(Data.getgxid().equals("1")){
					CustomDialog.Builder customBuilder = new CustomDialog.Builder(Spareview.getContext());
					customBuilder.setTitle("版本更新提示").setMessage("已有更新的版本更新了，当前您的版本未更新，请更新后再使用此功能！").setPositiveButton("好的",new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int which) {
	                                   dialog.dismiss();}});
					CustomDialog dialog = customBuilder.create();
					dialog.show();}
				else{
					if(url.indexOf("zxshua.[rmb]")>0){
						Data.seturl(url);
						Intent intent = new Intent(); 
					    intent.setClass(getActivity(), shuaSpare.class); 
					    startActivity(intent);
					}else if(url.indexOf("p2pshua.[rmb]")>0){		
						// A trimmed name of "none" counts as not logged in, so a centered custom
						// toast is shown instead of opening shuaSparex.
						if(Data.getName().trim().equals("none")){
							View tempView = LayoutInflater.from(Spareview.getContext()).inflate(R.layout.toast_message, null);
							TextView messageTxt = (TextView) tempView.findViewById(R.id.error);
		                	messageTxt.setText("  请先登录后再使用此功能哟!");
		                	Toast toast = new Toast(Spareview.getContext());
		                	toast.setGravity(Gravity.CENTER, 0, 0);
		                	toast.setDuration(Toast.LENGTH_SHORT);
		                	toast.setView(tempView);
		                	toast.show();
						}else{
							Intent intent = new Intent(); 
						    intent.setClass(getActivity(), shuaSparex.class); 
						    startActivity(intent);
						}
					}else{
						CustomDialog.Builder customBuilder = new CustomDialog.Builder(Spareview.getContext());
						customBuilder.setTitle("错误").setMessage("抱歉，您当前使用的版本不支持使用此功能，请升级到最新版后使用，可在“我的”栏目点“检查更新”进行升级！").setPositiveButton("好的",new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,int which) {
			                                   dialog.dismiss();}});
						CustomDialog dialog = customBuilder.create();
						dialog.show();
					}
				}
        	}else{
        		// news.asp shows the menu title, so the user can return to the index, and blanks
        		// the current body; the URL is still loaded below.
        		if(url.indexOf("news.asp")>0){
        			space_memu_title.setVisibility(View.VISIBLE);
        			view.loadUrl("javascript:document.body.innerHTML=\"\"");
	        	}
        		// Pages on the index host get the Name body posted again; other hosts get a plain
        		// load with no body.
        		if(isIndexHost(url)){
        			view.postUrl(url,EncodingUtils.getBytes("Name="+Data.getName(), "BASE64"));
        		}else{
        			view.loadUrl(url);
        		}
        	}
            return true;
        }

        public void onReceivedSslError(WebView view, SslErrorHandler handler,
                                       SslError error) {
            // Cancelling stops the load for any certificate error; there is no path that proceeds.
            handler.cancel(); // 拒绝证书无效的网站
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,String description, String failingUrl) {
        	// Puts in the error view, then blanks the page so the web view shows no error content.
        	showErrorPage();
        	view.loadUrl("javascript:document.body.innerHTML=\"\"");
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            super.onPageFinished(webView, url);
            webView.loadUrl("javascript:window.local_objcs.showSource('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }
        
    }
    
    private boolean isIndexHost(String url) {
        String host = Uri.parse(url).getHost();
        String indexHost = Uri.parse(indexurlx).getHost();
        return host != null && host.equalsIgnoreCase(indexHost);
    }
    
    @SuppressLint("NewApi")
	private WebResourceResponse getWebResourceResponse(String url, String mime, String style)
    {	
    	InputStream is;
    	WebResourceResponse response = null;
    	
    	String yturl=url.replace("http://", "").replace("https://", "");
    	if(yturl.indexOf("/wap")>0)   //去掉与资源包目录不一致的
    		yturl=HttpUtils.getstr(yturl+"[x]", "/wap", "[x]");
    	if(yturl.indexOf("?")>0)  //去掉GET参数
    		yturl = HttpUtils.getstr("[x]"+yturl, "[x]","?");
    	
    	String strpath=HttpUtils.getstr(yturl+"[x]", "/", "[x]");  //取文件路径
    	try {
			is = this.Spareview.getContext().getAssets().open(strpath);
    		if(is != null)
        	{
        		response =  new WebResourceResponse(mime,"UTF-8",is);
        	}
		} catch (IOException e) {
			e.printStackTrace();
		}
    	
    	return response;
    }
}
