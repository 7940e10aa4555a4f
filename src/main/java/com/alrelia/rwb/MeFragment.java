/*
 * Builds the "me" page: an account header with avatar and user-type label, plus four rows for
 * login or profile, notices, update check and about. All login and profile state is shared through
 * static getters and setters on Data. onCreateView and onHiddenChanged read that state and do one
 * of three things: show the stored name and avatar, re-validate the credentials in the background
 * with ReMytask, or show the login prompt. Changing the avatar chains activity results: pick (1)
 * or capture (2), then crop (3), then save, round and upload. Each AsyncTask reads a request body
 * from a field that must be written just before the task is executed.
 */
package com.alrelia.rwb;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import http.HttpUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import publicdata.Data;

public class MeFragment extends Fragment{
	
	/**
	 * Only TextView0, 1, 3 and 4 are bound in onCreateView. TextView0 carries the name and type
	 * label; the others are row labels wired to the same handlers as their rows.
	 */
	TextView TextView0;
	TextView TextView1;
	TextView TextView2;
	TextView TextView3;
	TextView TextView4;
	/**
	 * Badge that is made visible whenever Data.getupstr() is "1". The update check sets that flag,
	 * and this view shows or hides the badge directly.
	 */
	TextView update_new_message;
	
	/**
	 * Root of the inflated layout. It is the Context for every toast and dialog here, and the
	 * download thread posts UI work to it.
	 */
	View Meview;
	
	LinearLayout meLinearLayout1;
	LinearLayout meLinearLayout2;
	LinearLayout meLinearLayout3;
	LinearLayout meLinearLayout4;
	
	/**
	 * Shared by the about dialog and both update-check dialogs; each create() replaces the
	 * previous reference.
	 */
	private CustomDialog dialog;
	
	/**
	 * Holds the last cropped bitmap returned under request code 3.
	 */
	private Bitmap head;// 头像Bitmap
	ImageView yhImageView;
	
	/**
	 * Replaced in onCreateView by the app's files directory plus "/", so an avatar file is always
	 * path + name + ".jpg".
	 */
	String path= "/sdcard/myHead/";
	/**
	 * URL-encoded, pipe-delimited request bodies: copyurlstr feeds Mytask, urlstrx feeds Mytaskx,
	 * and Reurlstr feeds ReMytask.
	 */
	String copyurlstr;
	String urlstrx;
	String urlstr;
	String Reurlstr;
	/**
	 * Seconds allowed since Data.getwebtime() before a logged-out user is re-validated; 600 means
	 * ten minutes.
	 */
	long jgtime=600;
	/**
	 * Static because the static getFileFromServer builds the download file name from it; Mytask
	 * fills it from reply field 1.
	 */
	static String apkname;
	/**
	 * Download address taken from field 2 of the update reply, then read by
	 * loadNewVersionProgress.
	 */
	String apkurl;
	
	
    @Override  
    public void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  
        
    }
    
    /**
     * Runs each time the fragment is shown or hidden; the work below happens only when it becomes
     * visible.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
    	super.onHiddenChanged(hidden);
    	if(!hidden){  
    		if(Data.getupstr().equals("1")){
    			update_new_message.setVisibility(View.VISIBLE);
    		}
    		// Both values are epoch seconds. Data.getwebtime() must hold a decimal number, or
    		// Long.valueOf throws.
    		long timeStamp = System.currentTimeMillis()/1000;  
    		long oldtime=Long.valueOf(Data.getwebtime());
    		
    		// The first branch handles a login that has not yet been marked: it sets loginok to
    		// "1" so the header is rendered only once. The second branch re-validates. For
    		// example, with name "none", now = 1000 and webtime = 300, the gap of 700 exceeds 600
    		// and the check runs. With a real name, it runs every time the page is shown.
    		if(Data.getloginok().equals("0") && !Data.getName().equals("none")){
    			Data.setloginok("1");
    			Data.setmetime(String.valueOf(timeStamp));
    			String yhlxstr="";
    			// Only the codes "-85", "0" and "1" map to a label; any other code leaves the
    			// brackets empty.
    			if(Data.getyhlx().equals("-85")){yhlxstr="管理员";}
    			if(Data.getyhlx().equals("0")){yhlxstr="注册用户";}
    			if(Data.getyhlx().equals("1")){yhlxstr="VIP会员";}
    			   
    			TextView0.setText("  "+Data.getName()+" ["+yhlxstr+"]");
    			
    			// Reads the avatar cached by setPicToView. decodeFile returns null when the file
    			// is absent, which keeps the current image.
    			Bitmap bt = BitmapFactory.decodeFile(path+Data.getName()+".jpg");
    			if (bt != null) { 
    				bt=toRoundBitmap(bt);
    				yhImageView.setImageBitmap(bt);
    			} 
        			
        			
    		}else if(Data.getloginok().equals("1") && (!Data.getName().equals("none") || (timeStamp-oldtime)>jgtime)){
    			Data.setmetime(String.valueOf(timeStamp));
    			// Must be assigned before execute, because ReMytask.doInBackground reads this
    			// field on its worker thread.
    			Reurlstr=HttpUtils.toURLEncoded(Data.getName() +"|"+Data.getPass()+"|");
    	        new ReMytask().execute(getString(R.string.indexurl)+getString(R.string.dlurl));
    		}
    		else if(Data.getloginok().equals("0") && (Data.getName().equals("none"))){
    			// Logged-out state: shows the login prompt text and the placeholder image.
    			TextView0.setText("  点此登录/注册   ");
    			yhImageView.setImageResource(R.drawable.ic_disabled);
    		}
    		
        }  
    }  
    
     
    @Override 
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  
            Bundle savedInstanceState) { 
    	
    	
    	Meview = inflater.inflate(R.layout.main_me, container, false);
    	
    	meLinearLayout1=(LinearLayout)Meview.findViewById(R.id.meLinearLayout1);
    	meLinearLayout2=(LinearLayout)Meview.findViewById(R.id.meLinearLayout2);
    	meLinearLayout3=(LinearLayout)Meview.findViewById(R.id.meLinearLayout3);
		meLinearLayout4=(LinearLayout)Meview.findViewById(R.id.meLinearLayout4);
		
		// Has to run before initView, which decodes the avatar from this path.
		path=Meview.getContext().getFilesDir().getPath()+"/";
		yhImageView=((ImageView)Meview.findViewById(R.id.yhimageView1));
		
  
		
		// Only a logged-in user (loginok "1") gets the picker dialog; everyone else gets a centred
		// toast.
		yhImageView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if(Data.getloginok().equals("1")){
					showTypeDialog();
				}
				else{
					View temView = LayoutInflater.from(Meview.getContext()).inflate(
	                         R.layout.toast_message, null);
	                    ((TextView) temView.findViewById(R.id.error))
	                .setText("    登录后方可更换头像！");
	                 Toast toast = new Toast(Meview.getContext());
	                 toast.setGravity(Gravity.CENTER, 0, 0);
	                 toast.setDuration(Toast.LENGTH_SHORT);
	                 toast.setView(temView);
	            toast.show();
				}
			}
		});
		
		// Called before TextView0 is bound. This order is fine only because initView touches
		// nothing but yhImageView.
		if(!Data.getName().equals("none")){
			initView();
		}
		
    	TextView0=(TextView)Meview.findViewById(R.id.mebtn0);
    	TextView1=(TextView)Meview.findViewById(R.id.mebtn1);
    	TextView3=(TextView)Meview.findViewById(R.id.mebtn3);
    	TextView4=(TextView)Meview.findViewById(R.id.mebtn4);
    	update_new_message=(TextView)Meview.findViewById(R.id.update_new_message);
    	
    	if(Data.getupstr().equals("1")){
			update_new_message.setVisibility(View.VISIBLE);
		}
		// Same first-login handling as in onHiddenChanged. Setting loginok to "1" stops
		// onHiddenChanged from repeating it.
		if(Data.getloginok().equals("0") && !Data.getName().equals("none")){
			Data.setmetime(String.valueOf(System.currentTimeMillis()/1000));
			Data.setloginok("1");
			String yhlxstr="";
			if(Data.getyhlx().equals("-85")){yhlxstr="管理员";}
			if(Data.getyhlx().equals("0")){yhlxstr="注册用户";}
			if(Data.getyhlx().equals("1")){yhlxstr="VIP会员";}
			   
			TextView0.setText("  "+Data.getName()+" ["+yhlxstr+"]");
				
		}
					
    	// Each row and its label call the same handler, so a tap anywhere on the row behaves the
    	// same.
    	meLinearLayout1.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				
				meTextView0ck();
			}
			
		});
    	
    	TextView0.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				
				meTextView0ck();
			}
			
		});
    	meLinearLayout2.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				
				meTextView1ck();
			}
			
		});
    	
    	TextView1.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				meTextView1ck();
			}
			
		});
    	meLinearLayout3.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				
				meTextView3ck();
			}
			
		});
    	
    	TextView3.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				meTextView3ck();
			}
			
		});
    	meLinearLayout4.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				meTextView4ck();
			}
			
		});
    	
    	TextView4.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				meTextView4ck();
			}
			
		});
    	
    	
    	
    	return Meview;
    }
	
	
	/**
	 * The intents are started from the host activity, so their results are delivered to the
	 * activity's onActivityResult with code 1. They are not the fragment's gallery result.
	 */
	private void meTextView0ck(){
		if(Data.getloginok().equals("0")){
			Intent intent = new Intent();
			intent.setClass(getActivity(), login.class);
			getActivity().startActivityForResult(intent, 1);
		}
		else{
			Intent intent = new Intent();
			intent.setClass(getActivity(), ZiMe.class);
			getActivity().startActivityForResult(intent, 1);
		}
	}
	
	/**
	 * Always shows the same fixed "no notices" toast; nothing is fetched.
	 */
	private void meTextView1ck(){
		View temView = LayoutInflater.from(Meview.getContext()).inflate(
				  R.layout.toast_message, null);
			    ((TextView) temView.findViewById(R.id.error))
			.setText("  "+"暂无通知...");
			 Toast toast = new Toast(Meview.getContext());
			 toast.setGravity(Gravity.CENTER, 0, 0);
			 toast.setDuration(Toast.LENGTH_SHORT);
			 toast.setView(temView);
		    toast.show();
	}
	
	/**
	 * Body is name|type|versionCode|. If building it throws, copyurlstr keeps its earlier value
	 * and the task still runs.
	 */
	private void meTextView3ck(){
		try {
			copyurlstr=HttpUtils.toURLEncoded(Data.getName() +"|"+Data.getyhlx()+"|"+HttpUtils.getVersionCode(Meview.getContext())+"|");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The endpoint is the indexurl string resource with msgurl appended.
		new Mytask().execute(Meview.getContext().getString(R.string.indexurl)+Meview.getContext().getString(R.string.msgurl));
        	 
	   
	}
	
	private void meTextView4ck(){
		CustomDialog.Builder customBuilder = new CustomDialog.Builder(
		        Meview.getContext());
			customBuilder
		        .setTitle("关于我们")
		        .setMessage(Meview.getContext().getString(R.string.aboutmsg))
		        .setPositiveButton("了解啦",
		                new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int which) {
		                    	dialog.dismiss();
		                    }
		                });
			dialog = customBuilder.create();
		dialog.show();
	   
	}
	
	//下载显示进度apk
		private void loadNewVersionProgress() {
			// Copies apkurl into a final local, so the thread uses the address as it was when the
			// download started.
			final String uri=apkurl;
			final ProgressDialog pd; // 进度条对话框
			pd = new  ProgressDialog(getActivity());
			pd.getWindow().setBackgroundDrawableResource(android.R.color.white);
			pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);// 修改进度条样式
			pd.setMessage("正在下载更新");
			pd.show();
			// The download and the install run off the main thread, so the blocking network reads
			// never run on the UI thread.
			new Thread() {
				public void run() {
					try {
						File file = getFileFromServer(uri, pd);
						sleep(3000);
						installApk(file);
						pd.dismiss(); // 结束掉进度条对话框
					} catch (Exception e) {
						// Toast 只能在主线程显示
						Meview.post(new Runnable() {
							public void run() {
								pd.dismiss();
								View temView = LayoutInflater.from(Meview.getContext()).inflate(
					                     R.layout.toast_message, null);
					                ((TextView) temView.findViewById(R.id.error))
					            .setText("  "+"更新新版本失败，稍后再试或联系我们处理！");
					             Toast toast = new Toast(Meview.getContext());
					             toast.setGravity(Gravity.CENTER, 0, 0);
					             toast.setDuration(Toast.LENGTH_SHORT);
					             toast.setView(temView);
					        toast.show();
							}
						});
						e.printStackTrace();
					}
				}}.start();
		}

		/**
		 * Returns null without connecting when external storage is not mounted. Otherwise it
		 * streams the response to a new file and returns it, or throws on any network or I/O
		 * error.
		 */
		public  static File getFileFromServer(String path, ProgressDialog pd) throws Exception {
			// 如果相等的话表示当前的sdcard挂载在手机上并且是可用的
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				URL url = new URL(path);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(5000);
				// 获取到文件的大小
				pd.setMax(conn.getContentLength());
				InputStream is = conn.getInputStream();
				long time= System.currentTimeMillis();  
				// Prefixing the current milliseconds gives each download a new name; for example,
				// 1234 and "a.apk" give "1234a.apk".
				File file = new File(Environment.getExternalStorageDirectory(), time+apkname);
				FileOutputStream fos = new FileOutputStream(file);
				BufferedInputStream bis = new BufferedInputStream(is);
				byte[] buffer = new byte[1024];
				int len;
				int total = 0;
				// The finally block closes both streams and the connection even when a read or
				// write throws; the exception still reaches the caller.
				try {
					while ((len = bis.read(buffer)) != -1) {
						fos.write(buffer, 0, len);
						// Counts bytes written so far, and the bar moves after each chunk of at
						// most 1024 bytes.
						total += len;
						// 获取当前下载量
						pd.setProgress(total);
					}
				} finally {
					fos.close();
					bis.close();
					is.close();
					conn.disconnect();
				}
				return file;
			} else {
				return null;
			}	
		}
		
		protected void installApk(File file) {
			Intent intent = new Intent();
			// 执行动作
			intent.setAction(Intent.ACTION_VIEW);
			// 执行的数据类型
			intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
			startActivity(intent);
		}
	    
		 private void initView() {
			 	 
			 	Bitmap bt = BitmapFactory.decodeFile(path+Data.getName()+".jpg");
				if (bt != null) { 
				bt=toRoundBitmap(bt);
				yhImageView.setImageBitmap(bt);
				}
		 }
			 /**
				 * 显示修改头像的对话框
				 */
				private void showTypeDialog() {
					// 对话框
					final AlertDialog.Builder builder = new AlertDialog.Builder(Meview.getContext(), R.style.Theme_Transparent);
					// The dialog is created before its content view, so both click listeners can
					// capture it and dismiss it after launching their intent.
					final AlertDialog dialog = builder.create();
					View view = View.inflate(Meview.getContext(), R.layout.dialog_select_photo, null);
					TextView tv_select_gallery = (TextView)view.findViewById(R.id.tv_select_gallery);
					TextView tv_select_camera = (TextView)view.findViewById(R.id.tv_select_camera);
					
					tv_select_gallery.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {
							// 在相册中选取
							Intent intent1 = new Intent(Intent.ACTION_PICK, null);
							intent1.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
							// Started from the fragment, so the result returns to this fragment's
							// onActivityResult with code 1.
							startActivityForResult(intent1, 1);
							dialog.dismiss();
							
						}
					});
					
					tv_select_camera.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {
							// 调用照相机
							Intent intent2 = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							//创建临时地址
							intent2.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment
									.getExternalStorageDirectory(), Data.getName()+".jpg")));
							// The camera writes Name.jpg to the external storage root, the same
							// path that case 2 rebuilds.
							startActivityForResult(intent2, 2);
							dialog.dismiss();
							 
						}
					});
					dialog.setView(view);
					dialog.show();
				}

				
				/**
				 * 结果回调
				 */
				@Override
				public void onActivityResult(int requestCode, int resultCode, Intent data) {
				    // Request codes chain together: 1 (gallery) and 2 (camera) both lead to
				    // cropPhoto, whose result comes back as 3.
				    switch (requestCode) {
				    case 1:
				        // Only RESULT_OK continues; a cancelled pick leaves the avatar unchanged.
				        if (resultCode == Activity.RESULT_OK) {

				            cropPhoto(data.getData());// 裁剪图片
				        }

				        break;
				    case 2:
				        if (resultCode == Activity.RESULT_OK) {

				            // Rebuilds exactly the EXTRA_OUTPUT path that showTypeDialog gave the
				            // camera.
				            File temp = new File(Environment.getExternalStorageDirectory() + "/" + Data.getName()+".jpg");
				            cropPhoto(Uri.fromFile(temp));// 裁剪图片
				        }

				        break;

				    case 3:
				        // The cropped bitmap arrives inline under "data" because cropPhoto asked
				        // for return-data.
				        if (data != null) {
				            Bundle extras = data.getExtras();
				            head = extras.getParcelable("data");
				            if (head != null) {
				                
				                 // Saved first, so later decodeFile calls on path + name + ".jpg"
				                 // find the new picture.
				                 setPicToView(head);// 保存到本地
				                
				               
				                yhImageView.setImageBitmap(toRoundBitmap(head));// 用ImageView显示出来
				                //上传服务器代码
				                urlstrx=HttpUtils.toURLEncoded(Data.getName() +"|"+Data.getPass()+"|"+HttpUtils.bitmapToBase64(head)+"|");
				            	new Mytaskx().execute(getString(R.string.indexurl)+getString(R.string.upurl));
				            }
				        }

				        break;
				    default:

				        break;
				    }

				    super.onActivityResult(requestCode, resultCode, data);
				}

				/**
				 * 裁剪图片方法实现
				 */
				public void cropPhoto(Uri uri) {
				    // Requests a 1:1 crop scaled to 150 by 150 pixels and returned in the result
				    // intent under request code 3.
				    Intent intent = new Intent("com.android.camera.action.CROP");
				    intent.setDataAndType(uri, "image/*");
				    // 设置裁剪
				    intent.putExtra("crop", "true");
				    // aspectX aspectY 是宽高的比例
				    intent.putExtra("aspectX", 1);
				    intent.putExtra("aspectY", 1);
				    // outputX outputY 是裁剪图片宽高
				    intent.putExtra("outputX", 150);
				    intent.putExtra("outputY", 150);
				    intent.putExtra("return-data", true);
				    startActivityForResult(intent, 3);
				}

				/**
				 * 保存方法
				 */
				private void setPicToView(Bitmap mBitmap) {
				    // Returns without writing when external storage is not mounted, even though
				    // the target is the files directory in path.
				    String sdStatus = Environment.getExternalStorageState();
				    if (!sdStatus.equals(Environment.MEDIA_MOUNTED)) {

				        return;
				    }
				    FileOutputStream b = null;
				    File file = new File(path);
				    file.mkdirs();// 创建文件夹
				    // One file per user name, so each save overwrites the previous avatar; JPEG
				    // quality 100 is the highest setting.
				    String picName = path + Data.getName()+".jpg";
				    try {
				        b = new FileOutputStream(picName);
				        mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, b);// 把数据写入文件
				    } catch (FileNotFoundException e) {
				        e.printStackTrace();
				    } finally {
				        try {
				            b.flush();
				            b.close();
				        } catch (IOException e) {
				            e.printStackTrace();
				        }
				    }
				}
				
				/**
				 * Keeps the full width by height canvas but draws a circle whose diameter r is the
				 * shorter side, at the top-left. The source is scaled into that r by r square, and
				 * the area outside the circle stays transparent. For example, 150 by 200 gives a
				 * 150 by 200 bitmap holding a circle of diameter 150.
				 */
				public Bitmap toRoundBitmap(Bitmap bitmap) {
				    int width = bitmap.getWidth();
				    int height = bitmap.getHeight();
				    
				    int r=0;
				     //取最短边做边长
				     if(width < height) {
				         r = width;
				     } else {
				         r = height;
				     }
				     //构建一个bitmap
				     Bitmap backgroundBm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888); 
				     //new一个Canvas，在backgroundBmp上画图
				     Canvas canvas = new Canvas(backgroundBm);
				     Paint p = new Paint();
				     //设置边缘光滑，去掉锯齿
				     p.setAntiAlias(true);
				     RectF rect = new RectF(0, 0, r, r);
				      //通过制定的rect画一个圆角矩形，当圆角X轴方向的半径等于Y轴方向的半径时，
				      //且都等于r/2时，画出来的圆角矩形就是圆形
				     canvas.drawRoundRect(rect, r/2, r/2, p);
				     //设置当两个图形相交时的模式，SRC_IN为取SRC图形相交的部分，多余的将被去掉
				     p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
				     //canvas将bitmap画在backgroundBmp上
				     canvas.drawBitmap(bitmap, null, rect, p);
				     return backgroundBm;
				}

				
		
	/**
	 * Update check: it posts copyurlstr and shows a static loading dialog until a reply arrives.
	 * It expects "newVersion|apkName|apkUrl" and offers a download when that version is newer than
	 * the installed one.
	 */
	@SuppressLint("NewApi")
	class Mytask extends AsyncTask<String, Void, String> {

	        @Override
	        protected void onPreExecute() {
	            super.onPreExecute();
	            LoadingDialog.loadingdialog  = new LoadingDialog(Meview.getContext());
			    LoadingDialog.loadingdialog.setMessage("正在检查...").show();
	        }

	        @Override
	        protected String doInBackground(String... params) {
	            String result = "";
	            String sUrl = params[0];
	            result = HttpUtils.sentPostMethod(sUrl, "UTF-8",copyurlstr,Meview.getContext(),30000);
	             
	            return result;
	        }

	        @Override
	        protected void onPostExecute(String result) {
	            super.onPostExecute(result);
	            // Html.fromHtml strips any markup so that only the text is parsed.
	            Spanned text = Html.fromHtml(result);
	            
				LoadingDialog.loadingdialog.dismiss();
				String copyrtstr=text.toString();
				int index= copyrtstr.indexOf("404");
				
			 	// Any "404" in the text, or a failed isMsgReply check, is treated as a network
			 	// error.
			 	if(index>=0 || !HttpUtils.isMsgReply(copyrtstr)){
			 		
			 		View temView = LayoutInflater.from(Meview.getContext()).inflate(
		                     R.layout.toast_message, null);
		                ((TextView) temView.findViewById(R.id.error))
		            .setText("  "+"网络出错，检查失败，稍后再试！");
		             Toast toast = new Toast(Meview.getContext());
		             toast.setGravity(Gravity.CENTER, 0, 0);
		             toast.setDuration(Toast.LENGTH_SHORT);
		             toast.setView(temView);
		        toast.show();
			 		
			 	}
			 	
			 	else{
			 			 		
			 		
			 		// At least three pipe-separated fields are required; fewer would throw on the
			 		// index reads below.
			 		String[] copymgstr=copyrtstr.split("\\|");
			 		String newversion=copymgstr[0];
			 		apkname=copymgstr[1];
			 		apkurl=copymgstr[2];
			 		String oldversion;
			 		try {
						oldversion=HttpUtils.getVersionName(Meview.getContext());
					} catch (Exception e) {
						// Falls back to "1.0" when the installed version name cannot be read.
						oldversion="1.0";
						e.printStackTrace();
					}
			 		// A positive compareVersion means the server version is newer. Data's flag is
			 		// then set so that later onCreateView and onHiddenChanged calls also show the
			 		// badge.
			 		if(HttpUtils.compareVersion(newversion, oldversion) > 0){
			 			
			 			Data.setupstr("1");
			 			
			 			if(update_new_message.getVisibility()==View.GONE){
			 				update_new_message.setVisibility(View.VISIBLE);
			 			}
			 			CustomDialog.Builder customBuilder = new CustomDialog.Builder(
									Meview.getContext());
							try {
								customBuilder
										.setTitle("检查版本")
										.setMessage("当前您使用的版本为："+HttpUtils.getVersionName(Meview.getContext())+",已有最新版本："+newversion+",是否立即更新到最新？")
										.setPositiveButton("立即更新",
												new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int which) {
														dialog.dismiss();
														// Starts the download with the apkurl assigned from
														// this same reply.
														loadNewVersionProgress();
													}
												})
											.setNegativeButton("取消",
												new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int which) {
														dialog.dismiss();
													}
												});
							} catch (Exception e) {
								e.printStackTrace();
							}
							dialog = customBuilder.create();
							dialog.show();
							
			 		}else{
			 			Data.setupstr("0");
			 			if(update_new_message.getVisibility()==View.VISIBLE){
			 				update_new_message.setVisibility(View.GONE);
			 			}
			 			CustomDialog.Builder customBuilder = new CustomDialog.Builder(
								Meview.getContext());
						try {
							customBuilder
									.setTitle("检查版本")
									.setMessage("当前您使用的版本为："+HttpUtils.getVersionName(Meview.getContext())+",已是最新版啦！")
									.setPositiveButton("知道啦",
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int which) {
													dialog.dismiss();
												}
											});
						} catch (Exception e) {
							e.printStackTrace();
						}
						dialog = customBuilder.create();
						dialog.show();
			 		}
			 		
		 		}
	        }
	  }
	
	
	/**
	 * Avatar upload: it posts urlstrx and discards the server's reply.
	 */
	@SuppressLint("NewApi")
	class Mytaskx extends AsyncTask<String, Void, String> {

	        @Override
	        protected void onPreExecute() {
	            super.onPreExecute();
	            
	        }

	        @Override
	        protected String doInBackground(String... params) {
	            String result = "";
	            String sUrl = params[0];
	            result = HttpUtils.sentPostMethod(sUrl, "UTF-8",urlstrx,Meview.getContext(),30000);
	             
	            return result;
	        }

	        @Override
	        protected void onPostExecute(String result) {
	            super.onPostExecute(result);
	        }
	  }
	
	/**
	 * Re-validates the stored name and password. A reply of "0" logs the user out. A reply
	 * starting with "ok" carries profile fields that are saved to Data and to persistent storage,
	 * and any other reply is ignored.
	 */
	@SuppressLint("NewApi")
	class ReMytask extends AsyncTask<String, Void, String> {

	        @Override
	        protected void onPreExecute() {
	            super.onPreExecute();
	            
	        }

	        @Override
	        protected String doInBackground(String... params) {
	            String result = "";
	            String sUrl = params[0];
	            	
	            result = HttpUtils.sentPostMethod(sUrl, "UTF-8",Reurlstr,Meview.getContext(),30000);
	            
	            return result;
	        }

	        @Override
	        protected void onPostExecute(String result) {
	            super.onPostExecute(result);
	            Spanned text = Html.fromHtml(result);
	            
				String copyrtstr=text.toString().trim();
				// An index of 0 means the reply begins with "ok"; "ok" anywhere later does not
				// count.
				int index= copyrtstr.indexOf("ok");
			 	
				
				
				if(index==0 || copyrtstr.equals("0")){
				 
					
					
					String yhphoto ="";
					String yhqq ="";
					String yhweixin ="";
					String yhlx ="";
					String yhyn ="";
					// This local String shadows the long field jgtime, so the 600-second interval
					// is never changed here.
					String jgtime ="";
					String yhemail ="";
					String yhname ="";
					String jgtimex="";
					if(copyrtstr.equals("0")){
						// Credentials rejected: Data is reset to the logged-out values that the
						// other checks test for.
						Data.setloginok("0");
						Data.setName("none");
						Data.setPass("");
						TextView0.setText("  点此登录/注册   ");
					    View temView = LayoutInflater.from(Meview.getContext()).inflate(
			                         R.layout.toast_message, null);
			                    TextView textView= (TextView) temView.findViewById(R.id.error);
			                    textView.setText("  "+"您的帐号密码已过期，请重新登录！");
			                 Toast toast = new Toast(Meview.getContext());
			            toast.setGravity(Gravity.CENTER, 0, 0);
			            toast.setDuration(Toast.LENGTH_SHORT);
			            toast.setView(temView);
			            toast.show();  
					}else{	 	 		
					 		
				 		// Fields that the reply lacks, or that split drops as empty at its end, are null here
				 		String[] Remgstr=Arrays.copyOf(copyrtstr.split("\\|"), 11);
				 		
				 		
				        		// The layout is 0 "ok", 1 type, 2 name, 3 photo, 4 weixin, 5 qq, 6
				        		// email, 7 yn, 8 Base64 avatar, 9 jgtime and 10 jgtimex. For
				        		// example, "ok|1|Ann" yields type "1" and name "Ann"; the other
				        		// fields become empty strings, and both jgtime values keep what
				        		// Data holds.
				        		yhlx=Remgstr[1] != null ? Remgstr[1] : "";
									
			 			yhname=Remgstr[2] != null ? Remgstr[2] : "";
			 			yhphoto=Remgstr[3] != null ? Remgstr[3] : "";
						yhweixin=Remgstr[4] != null ? Remgstr[4] : "";
						yhqq=Remgstr[5] != null ? Remgstr[5] : "";
						yhemail=Remgstr[6] != null ? Remgstr[6] : "";
						yhyn=Remgstr[7] != null ? Remgstr[7] : "";
						jgtime=Remgstr[9] != null ? Remgstr[9] : Data.getjgtime();
						jgtimex=Remgstr[10] != null ? Remgstr[10] : Data.getjgtimex();
						
			 			// Persists the refreshed profile together with the current name and
			 			// password, stamped with the current epoch seconds.
			 			HttpUtils.saveLoginInfo(Meview.getContext(), Data.getName(), Data.getPass(), yhlx,yhname,yhphoto,yhweixin,yhqq,yhemail,yhyn,String.valueOf(System.currentTimeMillis()/1000),jgtime,jgtimex);
						 
						Data.setlogintime(String.valueOf(System.currentTimeMillis()/1000));
						
						
						Data.setyhlx(yhlx);
						Data.setyhname(yhname);
						Data.setyhphoto(yhphoto);
						Data.setyhweixin(yhweixin);
						Data.setyhqq(yhqq);
						Data.setyhemail(yhemail);
						Data.setyhyn(yhyn);
						Data.setjgtime(jgtime);
						Data.setjgtimex(jgtimex);
						// Field 8 is a Base64 avatar; "1" or a missing field means no picture was
						// sent. The picture is saved and then decoded back from the file, so the
						// image shown is the one stored.
						if(Remgstr[8] != null && !Remgstr[8].equals("1")){
			                setPicToView(HttpUtils.base64ToBitmap(Remgstr[8]));// 保存到本地
			                
			                
							Bitmap bt = BitmapFactory.decodeFile(path+Data.getName()+".jpg");
							if (bt != null) { 
							bt=toRoundBitmap(bt);
							yhImageView.setImageBitmap(bt);
							}
						}
					
									 			
			 		}
				}
				
			
	        }
	  }
	
}
