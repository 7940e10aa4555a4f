/*
 * Shows one server page, chosen by the value of Data.getfb(), in an X5 WebView that is built in
 * code and placed in lin3. Every load posts the stored name, password and yhlx as form data.
 * onCreate builds the view through initWebView before choosing fburl, so the WebView exists when
 * postUrl runs. The nested webViewClient routes link clicks: some finish the activity with a
 * statestr result, some re-post to fburl, and the rest open Sparezi. JavaScript dialogs appear as
 * CustomDialog boxes. File inputs open an image chooser whose answer comes back through
 * onActivityResult, and a load error puts an error view ahead of the WebView until retry.
 */
package com.alrelia.rwb;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.smtt.export.external.interfaces.JsPromptResult;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import http.HttpUtils;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.util.EncodingUtils;

import publicdata.Data;

public class ZiTalk extends Activity {
    /**
     * Created in initWebView with the application context; every later load, reload and error swap
     * goes through this one instance.
     */
    private WebView webView3;
	/**
	 * Pending single-Uri callback from the openFileChooser forms; it is answered and cleared in
	 * onActivityResult.
	 */
	private ValueCallback<Uri> uploadMessage;
	/**
	 * Pending Uri-array callback from onShowFileChooser; it takes precedence over uploadMessage
	 * and is cleared after onActivityResultAboveL answers it.
	 */
	private ValueCallback<Uri[]> uploadMessageAboveL;
	/**
	 * Request code for the image chooser, so onActivityResult ignores results meant for other
	 * requests.
	 */
	private final static int FILE_CHOOSER_RESULT_CODE = 10000;
	LinearLayout lin3;
	TextView fb_title;
	/**
	 * Stays empty if Data.getfb() matches none of the cases; it is reused by the retry button and
	 * by the check/collect re-posts.
	 */
	String fburl="";
	TextView TextView1;
	/**
	 * Set true by showErrorPage and false by hideErrorPage.
	 */
	boolean mIsErrorPage;
	/**
	 * Inflated once by initErrorPage and reused for every later error.
	 */
	private View mErrorView;
	/**
	 * Holds only the most recent JavaScript dialog; each new alert, confirm or prompt overwrites
	 * it.
	 */
	private CustomDialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.zi_talk);
        
       //找到刚才创建的layout
		lin3= (LinearLayout) this.findViewById(R.id.fb_linearLayout1);
		lin3.setOrientation(LinearLayout.HORIZONTAL);


		
		//获取创建好的WebView
		initWebView(getApplicationContext()); 
		fb_title= (TextView) this.findViewById(R.id.fb_title);
		
        // The cases are distinct strings, so at most one branch runs; each joins indexurl with a
        // page-specific string resource and sets a matching title.
        if(Data.getfb().equals("0")){
        	fburl=getString(R.string.indexurl)+getString(R.string.fburl0);
        	fb_title.setText("发布文章内容");
        }

        if(Data.getfb().equals("1")){
        	fburl=getString(R.string.indexurl)+getString(R.string.fburl1);
        	fb_title.setText("发布公告内容");
        }
        if(Data.getfb().equals("2")){
        	fburl=getString(R.string.indexurl)+getString(R.string.fburl2);
        	fb_title.setText("发布咨询问题");
        }
        if(Data.getfb().equals("3")){
        	fburl=getString(R.string.indexurl)+getString(R.string.fburl3);
        	fb_title.setText("我发布过的内容");
        }
        if(Data.getfb().equals("4")){
        	fburl=getString(R.string.indexurl)+getString(R.string.ckurl1);
        	fb_title.setText("需待审核的内容");
        }
        if(Data.getfb().equals("5")){
        	fburl=getString(R.string.indexurl)+getString(R.string.ckurl2);
        	fb_title.setText("需待审核的评论");
        }
        if(Data.getfb().equals("6")){
        	fburl=getString(R.string.indexurl)+getString(R.string.ckurl3);
        	fb_title.setText("需待审核的注册用户");
        }
                	
		 // Body format is Name=<encoded name>&pass=<encoded pass>&yhlx=<yhlx>; yhlx is appended
		 // without encoding. The same body is rebuilt for the retry button and the check/collect
		 // reloads.
		 webView3.postUrl(fburl, EncodingUtils.getBytes("Name="+HttpUtils.toURLEncoded(Data.getName())+"&pass="+HttpUtils.toURLEncoded(Data.getPass())+"&yhlx="+Data.getyhlx(), "BASE64"));		
	}
	
	// 使用WebView
		@SuppressLint({ "NewApi", "SetJavaScriptEnabled", "ResourceAsColor" })
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		private void initWebView(Context con) {
			
			// Any exception during setup is caught and ignored, so the remaining steps, including
			// adding the view to lin3, are skipped.
			try {
				webView3 = new WebView(con);
				webView3.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
				webView3.getSettings().setJavaScriptEnabled(true);
				webView3.getSettings().setDomStorageEnabled(true);
				webView3.getSettings().setSaveFormData(false);
			    webView3.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
			    webView3.getSettings().setAllowFileAccess(true); // 允许访问文件	
			    // When the network is down, cached copies are preferred even if stale, so
			    // previously loaded pages can still appear.
			    if(HttpUtils.isNetAvailable(this)){
			 		webView3.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
			         }else{
			          	webView3.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
			         }
			    
			    // setMediaPlaybackRequiresUserGesture exists only from API 17, so the call is
			    // guarded by the SDK check.
			    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
					 webView3.getSettings().setMediaPlaybackRequiresUserGesture(false);
				 } 
				
			    webView3.setBackgroundColor(android.R.color.transparent);
				// Set after the colour, so this drawable is the background that remains.
				webView3.setBackgroundResource(R.drawable.bgpic);
			    
			    webView3.setHorizontalScrollBarEnabled(false); // 不使用水平滚动条
				webView3.setVerticalScrollBarEnabled(false);  // 不使用垂直滚动条
				
				webView3.setWebViewClient(new webViewClient());
			    webView3.setWebChromeClient(new WebChromeClient() {  

					// Confirms every beforeunload without asking, so a page can never block
					// navigation away.
					@Override
					public boolean onJsBeforeUnload(WebView view,
							String url, String message,
							JsResult result) {
						result.confirm();
						return true;
					}

					// Returning true tells the WebView the app handles the alert; the script stays
					// paused until the button calls result.confirm().
					@Override
					public boolean onJsAlert(WebView view,
							String url, String message,
							final JsResult result) {
						
					 CustomDialog.Builder customBuilder = new CustomDialog.Builder(ZiTalk.this);
				        customBuilder
				                .setTitle("提示")
				                .setMessage(message)
				                .setPositiveButton("知道啦", new DialogInterface.OnClickListener() {
				                    public void onClick(DialogInterface dialog,
				                            int which) {
				                        dialog.dismiss();
				    					result.confirm ();
				                    }
				                })
				                ;
				        dialog = customBuilder.create();
				        dialog.show();
						return true;
					}

					// The positive button confirms (JavaScript confirm returns true) and the
					// negative button cancels (it returns false).
					@Override
					public boolean onJsConfirm(WebView view,
							String url, String message,
							final JsResult result) {
						
						 CustomDialog.Builder customBuilder = new CustomDialog.Builder(ZiTalk.this);
					        customBuilder
					                .setTitle("提示")
					                .setMessage(message)
					                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
					                    public void onClick(DialogInterface dialog,
					                            int which) {
					                        dialog.dismiss();
					    					result.confirm ();
					                    }
					                })
					                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
					                    public void onClick(DialogInterface dialog,
					                            int which) {
					                        dialog.dismiss();
					    					result.cancel ();
					                    }
					                });
					        dialog = customBuilder.create();
					        dialog.show();
					    return true;
					}

					// Handled like an alert, with a single button and no text field, so
					// result.confirm() carries no entered text.
					@Override
					public boolean onJsPrompt(WebView view,
							String url, String message,
							String defaultValue,
							final JsPromptResult result) {
						
						 
						 CustomDialog.Builder customBuilder = new CustomDialog.Builder(ZiTalk.this);
					        customBuilder
					                .setTitle("提示")
					                .setMessage(message)
					                .setPositiveButton("知道啦", new DialogInterface.OnClickListener() {
					                    public void onClick(DialogInterface dialog,
					                            int which) {
					                        dialog.dismiss();
					    					result.confirm ();
					                    }
					                })
					                ;
					        dialog = customBuilder.create();
					        dialog.show();
					    return true;
					}

					@Override
					public void onProgressChanged(WebView view, int newProgress) {
						
					}

			          // Three openFileChooser signatures cover the forms the engine may call; each
			          // stores the single-Uri callback and opens the same image chooser.
			          public void openFileChooser(ValueCallback<Uri> valueCallback) {  
			              uploadMessage = valueCallback;  
			              openImageChooserActivity();  
			              }  

			          public void openFileChooser(ValueCallback valueCallback,String anything) {  
			              uploadMessage = valueCallback;  
			              openImageChooserActivity();  
			              }  

			    	@Override  
			        public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {  
			           uploadMessage = valueCallback;  
			           openImageChooserActivity();  
			           }  

			         // Returning true promises that filePathCallback will be answered later;
			         // fileChooserParams is not read, so the chooser always asks for images.
			         @Override
			         public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {  
			              uploadMessageAboveL=filePathCallback;  
			              openImageChooserActivity();  
			              return true;  
			              } 
					});
			    
			    lin3.addView(webView3);

			}catch(Exception e){
				
							
			}	
			
		}

	       /**
	        * Takes a View so it can act as a click handler. Returns statestr "no" when getfb is 1,
	        * 2 or 3, and "checkfh" for every other value, including 0 and 4 to 6, then finishes.
	        */
	       public void csfhonclick(View view){
	    	   if(Data.getfb().equals("1")||Data.getfb().equals("2")||Data.getfb().equals("3")){
					Intent intent=new Intent();
					intent.putExtra("statestr", "no");
					setResult(RESULT_OK, intent);
					finish();
				}else{
					Intent intent=new Intent();
					intent.putExtra("statestr", "checkfh");
					setResult(RESULT_OK, intent);
					finish();
				}
		    }
	       
	       /**
	        * GET_CONTENT with CATEGORY_OPENABLE asks for images that can be opened as streams; the
	        * answer arrives in onActivityResult under FILE_CHOOSER_RESULT_CODE.
	        */
	       private void openImageChooserActivity() {  
	           Intent i = new Intent(Intent.ACTION_GET_CONTENT);  
	           i.addCategory(Intent.CATEGORY_OPENABLE);  
	           i.setType("image/*");  
	           startActivityForResult(Intent.createChooser(i, "Image Chooser"), FILE_CHOOSER_RESULT_CODE);  
	       } 

	       
	       @Override 
	       public void onActivityResult(int requestCode, int resultCode, Intent data) {  
	           super.onActivityResult(requestCode, resultCode, data);
	           // Returns early when no callback is pending. Otherwise the array callback wins, and
	           // the single callback gets null when the user cancelled or no data came back.
	           if (requestCode == FILE_CHOOSER_RESULT_CODE) {  
	               if (null == uploadMessage && null == uploadMessageAboveL) return;  
	               Uri result = data == null || resultCode != Activity.RESULT_OK ? null : data.getData();  
	               if (uploadMessageAboveL != null) {  
	                   onActivityResultAboveL(requestCode, resultCode, data);  
	               } else if (uploadMessage != null) {  
	               uploadMessage.onReceiveValue(result);  
	               // Cleared so a later chooser result is not delivered to a callback that was
	               // already answered.
	               uploadMessage = null;  
	               }  
	          }  
	       } 
	       
	       @TargetApi(Build.VERSION_CODES.LOLLIPOP)   
	       private void onActivityResultAboveL(int requestCode, int resultCode, Intent intent) {  
	           // results stays null on cancel, so the page is still told that no file was chosen.
	           if (requestCode != FILE_CHOOSER_RESULT_CODE || uploadMessageAboveL == null)  
	               return;  
	           Uri[] results = null;  
	           if (resultCode == Activity.RESULT_OK) {  
	               if (intent != null) {  
	                   String dataString = intent.getDataString();  
	                   ClipData clipData = intent.getClipData();  
	                   // Multi-select fills one Uri per ClipData item; with two picks and no data
	                   // string, the page receives two Uris.
	                   if (clipData != null) {  
	                       results = new Uri[clipData.getItemCount()];  
	                       for (int i = 0; i < clipData.getItemCount(); i++) {  
	                      ClipData.Item item = clipData.getItemAt(i);  
	                      results[i] = item.getUri();  
	                    }  
	                }  
	                // A data string, when present, replaces any ClipData array with a one-element
	                // array holding that Uri.
	                if (dataString != null)  
	                    results = new Uri[]{Uri.parse(dataString)};  
	            }  
	           }  
	           // Called even with null, so the file input is always released; the field is then
	           // cleared.
	           uploadMessageAboveL.onReceiveValue(results);  
	           uploadMessageAboveL= null;  
	      } 
	       
	       class webViewClient extends WebViewClient {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					
					// indexOf > 0 counts a match anywhere after the first character. An
					// Article.asp link ends the activity with statestr "fbok".
					if(url.indexOf("vuser/Article.asp")>0){
						Intent intent=new Intent();
						intent.putExtra("statestr", "fbok");
						setResult(RESULT_OK, intent);
						finish();
					}else if(url.indexOf("vuser/check")>0||url.indexOf("vuser/collect.asp")>0){
						String poststr="Name="+HttpUtils.toURLEncoded(Data.getName())+"&pass="+HttpUtils.toURLEncoded(Data.getPass())+"&yhlx="+Data.getyhlx();
						if(url.indexOf("action=")>0&&url.indexOf("id=")>0){
							String action=HttpUtils.getstr(url, "action=", "&");
							String id=HttpUtils.getstr(url, "id=", "&");
							poststr=poststr+"&action="+action+"&id="+id;
						}
						// The body is blanked first, so the old content is gone while the new POST
						// loads.
						webView3.loadUrl("javascript:document.body.innerHTML=\"\"");   //加载某段html
				        webView3.postUrl(fburl, EncodingUtils.getBytes(poststr, "BASE64"));
				        // Records the refresh flag in Data for use outside this activity.
				        Data.setrefresh("1");
				        
					}else{
						// Any other URL is stored in Data and opened in Sparezi; this activity
						// stays on the back stack.
						Data.seturl(url);
						Intent myIntent = new Intent(ZiTalk.this, Sparezi.class);
						ZiTalk.this.startActivity(myIntent);
					}			 
					// Always true, so the WebView itself never follows a clicked link; every case
					// is handled above.
					return true;
				}
				
		        /**
		         * Cancels on every SSL error, so pages with certificate problems do not load.
		         */
		        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error)
		        {
		            handler.cancel();
		        }
				
				@Override
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl) {
					// The error view is inserted first, then the failed page's body is blanked.
					showErrorPage();  //显示错误页面
					view.loadUrl("javascript:document.body.innerHTML=\"\"");   //加载某段html
				} 
				
				@Override
				 public void onPageFinished(WebView webView, String url) {
					  super.onPageFinished(webView, url);
				}
							  
			}
	       
	       /**
	        * Removes children from index 0 until one remains; the WebView, added last, is kept.
	        * With children [error, web], the old error view is removed and a fresh insert gives
	        * [error, web] again, so repeated errors never stack.
	        */
	       protected void showErrorPage() {
				LinearLayout webParentView = (LinearLayout) webView3.getParent();
				//初始化页
				initErrorPage();
				//删除旧view
				while(webParentView.getChildCount()>1)
					webParentView.removeViewAt(0);
				//创建错误页显示
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
				webParentView.addView(mErrorView, 0, lp);
				mIsErrorPage = true;
		 }
	      
	      /**
	       * Uses the same loop as showErrorPage, leaving the WebView as the only child.
	       */
	      protected void hideErrorPage() {
	      		LinearLayout webParentView = (LinearLayout) webView3.getParent();
				mIsErrorPage = false;
				//删除错误页，并将原来的webview显示出来
				while(webParentView.getChildCount()>1)
					webParentView.removeViewAt(0);
		  }
	      
	      
	      /**
	       * The retry listener is attached once, at the first inflate.
	       */
	      protected void initErrorPage() {
				if (mErrorView == null) {
					mErrorView = View.inflate(this, R.layout.activity_error, null);
					RelativeLayout layout=(RelativeLayout)mErrorView.findViewById(R.id.online_error_btn_retry);
					layout.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							
							// postUrl starts the load asynchronously, and hideErrorPage then
							// removes the error view immediately.
							webView3.postUrl(fburl, EncodingUtils.getBytes("Name="+HttpUtils.toURLEncoded(Data.getName())+"&pass="+HttpUtils.toURLEncoded(Data.getPass())+"&yhlx="+Data.getyhlx(), "BASE64"));									hideErrorPage();
						}
					});
					//阻止事件穿透
					mErrorView.setOnClickListener(null);
				}
				
		  }
	      
	      /**
	       * Maps a URL to an asset path. It strips the scheme, keeps the part after a /wap
	       * segment, drops the query, and then takes the part after the first slash. The [x]
	       * sentinels give getstr a marker that is sure to be present.
	       */
	      @SuppressLint("NewApi")
			private WebResourceResponse getWebResourceResponse(String url,String mime,String style) {
					WebResourceResponse response=null;
					try {
						String yturl = url.replace("http://", "").replace("https://", "");
						if(yturl.indexOf("/wap")>0)
							yturl = HttpUtils.getstr(yturl + "[x]", "/wap", "[x]");
						if(yturl.indexOf("?")>0)
							yturl = HttpUtils.getstr("[x]" + yturl, "[x]", "?");
						String strpath = HttpUtils.getstr(yturl + "[x]", "/", "[x]");
						// A missing asset throws IOException, which is caught, so null is
						// returned.
						InputStream is = getAssets().open(strpath);
						if (is != null)
							response=new WebResourceResponse(mime, "UTF-8", is);
					} catch (IOException e) {
						e.printStackTrace();
					}

					return response;
				}

}
