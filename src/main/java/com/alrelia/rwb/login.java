/*
 * Signs a user in. On start the activity fills the account and password boxes from the private
 * "config" preferences. The login button checks both boxes, then posts "account|password|",
 * URL-encoded, to the login URL through the Mytask background task. The reply decides the outcome:
 * an error toast, a failure dialog, or, on success, the profile is saved through
 * HttpUtils.saveLoginInfo and copied into the static Data fields, the base64 picture is written as
 * a JPEG, and the activity finishes with "loginok". The registration screen is launched for a
 * result; a reply starting with "reguser" refills the boxes and logs in at once. The urlstr field
 * is shared state: it is set just before each task starts, and the task reads it in the
 * background.
 */
package com.alrelia.rwb;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import http.HttpUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import publicdata.Data;

public class login extends Activity{
	Button dlbutton1,dlbutton2;
	TextView dleditText1,dleditText2,TextView1;
	ImageView dlimageView1,dlimageView2;
	/**
	 * urlstr holds the encoded form body that Mytask posts. The path default is replaced in
	 * onCreate before it is used.
	 */
	String urlstr,path = "/sdcard/myHead/";
	private CustomDialog dialog;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);		
		// From here on, path is the app's internal files directory plus a slash, so setPicToView
		// writes its picture there.
		path = getFilesDir().getPath() + "/";
		dleditText1=(TextView)findViewById(R.id.dleditText1);
		dleditText2=(TextView)findViewById(R.id.dleditText2);
		// A stored value that is empty, or a missing key (which returns the "" default), leaves
		// that box as the layout set it.
		SharedPreferences sharedPre=getSharedPreferences("config",MODE_PRIVATE);
		String username=sharedPre.getString("usernamex","");
		String password=sharedPre.getString("passwordx","");
		if(!username.equals(""))
			dleditText1.setText(username);
		if(!password.equals(""))
			dleditText2.setText(password);
		TextView1=(TextView)findViewById(R.id.login_memu_title);
		// Tapping the title leaves without logging in and hands statestr "no" back to the caller.
		TextView1.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("statestr", "no");
			    setResult(RESULT_OK, intent);
			    finish();
			}
		});
		dlbutton1=(Button)findViewById(R.id.dlbutton1);
		dlbutton1.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {				
				// Only a blank account or password, after trimming, is rejected, each with its own
				// centred custom toast.
				if (dleditText1.getText().toString().trim().equals("")) {
					View tempView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.toast_message, null);
					TextView tv = (TextView) tempView.findViewById(R.id.error);
					tv.setText("  请输入帐号!");
					Toast toast = new Toast(getApplicationContext());
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.setDuration(Toast.LENGTH_SHORT);
					toast.setView(tempView);
					toast.show();
				}else if (dleditText2.getText().toString().trim().equals("")) {
					View tempView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.toast_message, null);
					TextView tv = (TextView) tempView.findViewById(R.id.error);
					tv.setText("  请输入密码!");
					Toast toast = new Toast(getApplicationContext());
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.setDuration(Toast.LENGTH_SHORT);
					toast.setView(tempView);
					toast.show();
				}else{
					// For example, account "u1" and password "p1" give "u1|p1|" before encoding.
					// The request URL is the indexurl resource followed by the dlurl resource.
					urlstr=HttpUtils.toURLEncoded(dleditText1.getText().toString().trim() + "|" + dleditText2.getText().toString().trim()+"|");
					new Mytask().execute(getString(R.string.indexurl)+getString(R.string.dlurl));					
				}
			}
		});
		dlbutton2=(Button)findViewById(R.id.dlbutton2);
		dlbutton2.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// Request code 1 ties this launch to the matching branch in onActivityResult.
				intent.setClass(login.this,Reguser.class);
				startActivityForResult(intent, 1);
			}
		});
		dlimageView1=(ImageView)findViewById(R.id.dlimageView1);
		// The two image views act as clear buttons for the account and password boxes.
		dlimageView1.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				dleditText1.setText("");
			}
		});
		dlimageView2=(ImageView)findViewById(R.id.dlimageView2);
		dlimageView2.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				dleditText2.setText("");
			}
		});
	}
	/**
	 * Writes the bitmap as a quality-100 JPEG named after Data.getName() inside path. It returns
	 * without writing when external storage is not mounted, when the canonical paths cannot be
	 * read, or when the file's canonical path falls outside the folder. For example, a name such
	 * as "../x" resolves to the parent folder and is skipped. If the stream was opened, it is
	 * flushed and closed in finally.
	 */
	private void setPicToView(Bitmap mBitmap) {
		String sdStatus = Environment.getExternalStorageState();
		if(!sdStatus.equals(Environment.MEDIA_MOUNTED)) {
		  return;
		}
		FileOutputStream b = null;
		File file = new File(path);
		file.mkdirs();// 创建文件夹   
		String fileName = path+Data.getName()+".jpg";//图片名字  
		try {
		  String basePath = file.getCanonicalPath() + File.separator;
		  if (!new File(fileName).getCanonicalPath().startsWith(basePath)) {
			  return;
		  }
		} catch (IOException e) {
		  e.printStackTrace();
		  return;
		}
		try {
		  b = new FileOutputStream(fileName);
		  mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, b);// 把数据写入文件
		} catch (FileNotFoundException e) {
		  e.printStackTrace();
		} finally {
		  try {
	        // 关闭流
			if (b != null) {
				b.flush();
				b.close();
			}
		  } catch (IOException e) {
		        e.printStackTrace();
		  }
		} 		
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode,resultCode,data);
		switch(requestCode){
			case(1):
				// Only request code 1 is handled. On RESULT_OK the returned intent must carry a
				// statestr that begins with "reguser" and holds the account and password as its
				// second and third bar-separated fields. For example, "reguser|u1|p1" fills the
				// boxes with u1 and p1 and sends the same request as the login button.
				if(resultCode==RESULT_OK&&data.getStringExtra("statestr").indexOf("reguser")==0){
					String[] regStr=data.getStringExtra("statestr").split("\\|");
					dleditText1.setText(regStr[1]);
					dleditText2.setText(regStr[2]);
					urlstr=HttpUtils.toURLEncoded(dleditText1.getText().toString().trim() + "|" + dleditText2.getText().toString().trim()+"|");
				    new Mytask().execute(getString(R.string.indexurl)+getString(R.string.dlurl));	
				}
			break;
		}
	}
	/**
	 * onPreExecute and onPostExecute run on the UI thread; doInBackground runs off it.
	 */
	@SuppressLint("NewApi") class Mytask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
		  super.onPreExecute(); 
		  // The dialog is kept in a static field of LoadingDialog so that onPostExecute dismisses
		  // the same instance shown here.
		  LoadingDialog.loadingdialog = new LoadingDialog(login.this);
		  LoadingDialog.loadingdialog.setMessage("正在登录...").show();        
		}
		@Override
		protected String doInBackground(String... params) {			
			// Posts urlstr as it reads at this moment, with charset UTF-8 and 30000 as the last
			// argument.
			String result = HttpUtils.sentPostMethod(params[0], "UTF-8",urlstr,login.this,30*1000);
			return result;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The reply is read as HTML and then trimmed, so tags and surrounding whitespace do
			// not affect the checks below.
			Spanned rt = Html.fromHtml(result);
			LoadingDialog.loadingdialog.dismiss();
	        String rtstr=rt.toString().trim();
	        // There are three outcomes. Exactly "0" shows the failure dialog. Text starting with
	        // "ok" is success. Anything else, such as "error" or an empty reply, gets the
	        // network-failure toast.
	        if(rtstr.indexOf("ok")!=0&&!rtstr.equals("0")){
                View tempView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.toast_message, null);
			    TextView tv = (TextView) tempView.findViewById(R.id.error);
			    tv.setText("  网络出错，登录失败，稍后再试!");
			    Toast toast = new Toast(getApplicationContext());
			    toast.setGravity(Gravity.CENTER, 0, 0);
			    toast.setDuration(Toast.LENGTH_SHORT);
			    toast.setView(tempView);
			    toast.show();
			}else if(rtstr.equals("0")){
				CustomDialog.Builder customBuilder = new CustomDialog.Builder(login.this);
	            customBuilder.setTitle("登录错误").setMessage("登录失败，返回重新输入哟!").setPositiveButton("知道啦", 
	            new DialogInterface.OnClickListener() {
	            	@Override
	            	public void onClick(DialogInterface dialog, int which) {
	            		dialog.dismiss();
	            	}
	            });
	            dialog = customBuilder.create();
	            dialog.show();
			}else{
				// The success reply is positional. Index 0 holds the "ok" prefix, 1 to 7 are
				// profile fields, 8 is a base64 picture, and 9 and 10 are the jgtime values. A field
				// that the reply lacks, or that split drops as empty at its end, is null here: the
				// profile fields are then empty and the jgtime values keep the ones in use.
				String[] mgstr=Arrays.copyOf(rtstr.split("\\|"), 11);
				String str1="";
                if(mgstr[1]!=null)
                	str1=mgstr[1];
                String str2="";
                if(mgstr[2]!=null)
                    str2=mgstr[2];
                String str3="";
                if(mgstr[3]!=null)
                    str3=mgstr[3];
                String str4="";
                if(mgstr[4]!=null)
                    str4=mgstr[4];
                String str5="";
                if(mgstr[5]!=null)
                    str5=mgstr[5];
                String str6="";
                if(mgstr[6]!=null)
                    str6=mgstr[6];
                String str7="";
                if(mgstr[7]!=null)
                    str7=mgstr[7];
                String str9=Data.getjgtime();
                if(mgstr[9]!=null)
                    str9=mgstr[9];
                String str10=Data.getjgtimex();
                if(mgstr[10]!=null)
                    str10=mgstr[10];
        	    // Stores the entered account and password, the seven profile fields, and the login
        	    // time in whole seconds (12345678 ms becomes "12345"). Fields 9 and 10 are passed
        	    // as they came from the reply.
        	    HttpUtils.saveLoginInfo(login.this,dleditText1.getText().toString(),dleditText2.getText().toString(),str1,str2,str3,str4,str5,str6,str7,
        	    	String.valueOf(System.currentTimeMillis() / 1000L),mgstr[9],mgstr[10]);
                // This must run before setPicToView below, which names the picture file after the
                // current Data name.
                Data.setName(dleditText1.getText().toString());
			    Data.setPass(dleditText2.getText().toString());
			    Data.setlogintime(String.valueOf(System.currentTimeMillis() / 1000L));
			    Data.setyhlx(str1);
			    Data.setyhname(str2);
			    Data.setyhphoto(str3);
			    Data.setyhweixin(str4);
			    Data.setyhqq(str5);
			    Data.setyhemail(str6);
			    Data.setyhyn(str7);
			    Data.setjgtime(str9);
			    Data.setjgtimex(str10);
				// A picture field of "1", or no field at all, leaves any saved picture as it is.
				// Otherwise the field is decoded from base64 and written.
				if(mgstr[8]!=null&&!mgstr[8].equals("1")){		
					setPicToView(HttpUtils.base64ToBitmap(mgstr[8]));								
				}
				// Tells the caller the login succeeded.
				Intent intent = new Intent();
				intent.putExtra("statestr", "loginok");			
			    setResult(RESULT_OK, intent);
			    finish();
			}
		}
	}

}
