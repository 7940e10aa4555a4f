/*
 * Registration screen: checks phone, password and confirmation in a fixed order, then posts the
 * four fields, pipe-joined and URL-encoded, to the indexurl plus regurl address through
 * RegisterTask while a loading dialog is shown. The server's reply code picks a toast message or
 * ends the screen. Both exits return RESULT_OK to the caller, which tells them apart by the
 * "statestr" extra: "no" when the title is tapped, or "reguser|phone|password|" after a successful
 * sign-up.
 */
package com.alrelia.rwb;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import http.HttpUtils;

public class Reguser  extends Activity {
 
	   EditText regEditText1,regEditText2,regEditText3,regEditText4;

       LinearLayout regLinearLayout1;
       TextView submitView,titleView;
       /**
        * Request body set in reguser() just before the task starts and read by doInBackground.
        */
       String  urlstrz;
 
       @Override
      public void onCreate(Bundle savedInstanceState) {
    	  super.onCreate(savedInstanceState);
    	  setContentView(R.layout.reguser);  

    	  titleView=(TextView)findViewById(R.id.reg_memu_title);
    	  regEditText1=(EditText)findViewById(R.id.regEditText1);
    	  regEditText2=(EditText)findViewById(R.id.regEditText2);
    	  regEditText3=(EditText)findViewById(R.id.regEditText3);
    	  regEditText4=(EditText)findViewById(R.id.regEditText4);
    	  
    	  submitView=(TextView)findViewById(R.id.regTextView1);
    	  regLinearLayout1=(LinearLayout)findViewById(R.id.regLinearLayout1);
    	  // Leaving through the title still reports RESULT_OK; the "no" value in the extra is what
    	  // marks it as cancelled.
    	  titleView.setOnClickListener(new View.OnClickListener()  {
				@Override
				public void onClick(View v) {   
					 Intent intent = new Intent();
		                intent.putExtra("statestr","no"); 
		                setResult(RESULT_OK, intent);
		                Reguser.this.finish();
				}
			});
      
    	  submitView.setOnClickListener(new View.OnClickListener() {//提交注册
  			@Override
  			public void onClick(View v) {
  				reguser();
  			}
  		});
		// The layout and the text view both submit, so a tap on either runs the same checks.
		regLinearLayout1.setOnClickListener(new View.OnClickListener() {//提交注册
			@Override
			public void onClick(View v) {
				reguser();
			}
		});
    	  
      }
      
 
      private void reguser(){
    	  
    	  // Checks run in order and stop at the first failure, which shows a centred custom toast;
    	  // a value shorter than 6 characters, such as "12345", is rejected before
    	  // HttpUtils.isMobile is consulted.
    	  if(regEditText1.getText().toString().length()<6){ 
      		  View tempView=LayoutInflater.from(getApplicationContext()).inflate(R.layout.toast_message, null);
      		  TextView txt=(TextView)tempView.findViewById(R.id.error);
      			txt.setText("  请填写正确的手机号码哟！");
      			Toast toast = new Toast(getApplicationContext());
      			toast.setGravity(Gravity.CENTER, 0, 0);
      			toast.setDuration(Toast.LENGTH_SHORT);
      			toast.setView(tempView);
      			toast.show();   
      	  	}else if(!HttpUtils.isMobile(regEditText1.getText().toString().trim())){// /判断号码是否正确
    		  View tempView=LayoutInflater.from(getApplicationContext()).inflate(R.layout.toast_message, null);
      		  TextView txt=(TextView)tempView.findViewById(R.id.error);
      			txt.setText("  请填写正确的手机号码哟！");
      			Toast toast = new Toast(getApplicationContext());
      			toast.setGravity(Gravity.CENTER, 0, 0);
      			toast.setDuration(Toast.LENGTH_SHORT);
      			toast.setView(tempView);
      			toast.show();   
	  		}else if(regEditText2.getText().toString().length()<6){  
    		  View tempView=LayoutInflater.from(getApplicationContext()).inflate(R.layout.toast_message, null);
      		  TextView txt=(TextView)tempView.findViewById(R.id.error);
      			txt.setText("  密码长度至少6位哟!");
      			Toast toast = new Toast(getApplicationContext());
      			toast.setGravity(Gravity.CENTER, 0, 0);
      			toast.setDuration(Toast.LENGTH_SHORT);
      			toast.setView(tempView);
      			toast.show();  
	  		}else if(!regEditText2.getText().toString().equals(regEditText3.getText().toString())){
	  			 View tempView=LayoutInflater.from(getApplicationContext()).inflate(R.layout.toast_message, null);
	      		  TextView txt=(TextView)tempView.findViewById(R.id.error);
	      			txt.setText("  两次输入的密码不一致!");
	      			Toast toast = new Toast(getApplicationContext());
	      			toast.setGravity(Gravity.CENTER, 0, 0);
	      			toast.setDuration(Toast.LENGTH_SHORT);
	      			toast.setView(tempView);
	      			toast.show();
    	  }else{	

    			// Body is "phone|password|confirm|fourth field|" with each value trimmed, then
    			// URL-encoded as a whole.
    			urlstrz=HttpUtils.toURLEncoded(regEditText1.getText().toString().trim() +"|"+regEditText2.getText().toString().trim()+"|"+regEditText3.getText().toString().trim()+"|"+regEditText4.getText().toString().trim()+"|");// /发送的内容 
    	        new RegisterTask().execute(getString(R.string.indexurl)+getString(R.string.regurl));// /提交给服务器处理
    	 
    	  }
    	               
      }
      
      
      //::异步操作:://
      @SuppressLint("NewApi")
      class RegisterTask extends AsyncTask<String, Void, String> {
          @Override
          protected void onPreExecute() {
              super.onPreExecute();
       		  // The dialog is held in a static field of LoadingDialog so onPostExecute can dismiss
       		  // the same instance.
       		  LoadingDialog.loadingdialog = new LoadingDialog(Reguser.this);
       		  LoadingDialog.loadingdialog.setMessage("正在注册...").show();
          }

          @Override
          protected String doInBackground(String... arg0) {
              // Runs off the UI thread; 30000 is passed as the last argument of sentPostMethod.
              String result = HttpUtils.sentPostMethod(arg0[0],"UTF-8",urlstrz,Reguser.this,30000);

              return result;
          }

          @Override
          protected void onPostExecute(String result) {
              super.onPostExecute(result);
              // /处理返回值
          	  Spanned copystr = Html.fromHtml(result); 
            	// The dialog is dismissed before the reply is examined, so it closes whatever the
            	// outcome.
            	LoadingDialog.loadingdialog.dismiss();
              String  rtstrz=copystr.toString();
           
              // Reply codes after HTML stripping: any "404" means network failure, "0" means the
              // number is taken, "1" means success and "-1" means sign-up is closed; any other
              // reply leaves the screen open with no message.
              if(rtstrz.indexOf("404")>=0){//找不到页面
            		  View tempView=LayoutInflater.from(getApplicationContext()).inflate(R.layout.toast_message, null);
            		  TextView txt=(TextView)tempView.findViewById(R.id.error);
            			txt.setText("  网络失败，注册出错，请稍后重试！");
            			Toast toast = new Toast(getApplicationContext());
            			toast.setGravity(Gravity.CENTER, 0, 0);
            			toast.setDuration(Toast.LENGTH_SHORT);
            			toast.setView(tempView);
            			toast.show();
            	  }else if(rtstrz.equals("0")){
            		  View tempView=LayoutInflater.from(getApplicationContext()).inflate(R.layout.toast_message, null);
              		  TextView txt=(TextView)tempView.findViewById(R.id.error);
              			txt.setText("  抱歉，您填写的手机号已注册，请使用原有手机号密码登录或联系管理员找回密码!");
              			Toast toast = new Toast(getApplicationContext());
              			toast.setGravity(Gravity.CENTER, 0, 0);
              			toast.setDuration(Toast.LENGTH_SHORT);
              			toast.setView(tempView);
              			toast.show(); 
            	  }else if(rtstrz.equals("1")){
    		            Intent intent = new Intent();   //加入登录信息
    		            // On success the trimmed phone and password go back to the caller in the
    		            // extra, so it can sign the new user in.
    		            intent.putExtra("statestr","reguser|"+regEditText1.getText().toString().trim()+"|"+regEditText2.getText().toString().trim()+"|"); 
    		            setResult(RESULT_OK, intent);
    		            Reguser.this.finish();
            	  }else if(rtstrz.equals("-1")){	 
            		  View tempView=LayoutInflater.from(getApplicationContext()).inflate(R.layout.toast_message, null);
              		  TextView txt=(TextView)tempView.findViewById(R.id.error);
              			txt.setText("  抱歉，本系统已关闭免费自动注册通道，帐号请联系管理员索要！");
              			Toast toast = new Toast(getApplicationContext());
              			toast.setGravity(Gravity.CENTER, 0, 0);
              			toast.setDuration(Toast.LENGTH_SHORT);
              			toast.setView(tempView);
              			toast.show(); 
            	  }
          }
      }
    
      
      
}
