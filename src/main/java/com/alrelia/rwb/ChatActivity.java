/*
 * Shows one chat conversation and keeps it in step with the local message store and the
 * conversation list held in TaskFragment. initData loads stored rows for the current user, peer
 * and type (read from Data) into the static list mDataArrays, which ChatMsgViewAdapter displays.
 * send() stores a new message, appends it to that list, sends a comma-joined payload through
 * TaskFragment.sendMsg and updates or adds the matching summary entry in TaskFragment.mData. The
 * static methods Changed and Changedx change the list from other classes and only raise static
 * flags. A Timer posts to a main-thread Handler every 100 ms, which reads those flags to refresh
 * the list or toggle the rotating overlay.
 */
package com.alrelia.rwb;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import publicdata.Data;

public class ChatActivity extends Activity implements View.OnClickListener{
	
	/**
	 * Number of rows read by initData; it bounds the loop that builds entities, so it stays 0 and
	 * nothing is built when the cursor is null or empty.
	 */
	int COUNT = 0;
	
	/**
	 * Static so the static methods Changed and Changedx, and the handler, reach the same list
	 * view, adapter and data.
	 */
	static ListView mListView;
	private Button mBtnSend;
	private Button mBtnBack;
	private EditText mEditTextContent;
	private RelativeLayout RelativeLayoutx;
	private ImageView rotateimageView;
	private TextView chattitle;
	/**
	 * Refresh flags polled by doActionHandler: sxid is 1 after Changed adds an incoming message,
	 * and sxidx is 2 after Changedx updates a send status.
	 */
	static int sxid = 0;
	static int sxidx = 0;
	/**
	 * sxidy drives the overlay: 1 asks the handler to show it, the handler then sets 3 so it is
	 * not restarted each tick, and 2 asks the handler to hide it and mark the user online.
	 */
	static int sxidy = 0;
	private Timer mTimer;
	static ChatMsgViewAdapter mAdapter;
	/**
	 * Shared by every instance; initData clears it before reloading so rows are not duplicated.
	 */
	static List<ChatMsgEntity> mDataArrays = new ArrayList<ChatMsgEntity>();
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat);
        initView();
        initData();
        // Scrolls to the newest message; initView must run before initData because initData sets
        // the adapter on mListView.
        mListView.setSelection(mAdapter.getCount() - 1);
        mTimer = new Timer();
        setTimerTask();
    }
    
    /**
     * Parallel arrays built from the cursor: index i in each array belongs to the same stored row.
     */
    String[] msgsqlidArray;
	String[] msgsendnameArray;
	String[] msgsendncArray;
	String[] msgstrArray;
	String[] msgdateArray;
	String[] msgsendynArray;
    
    ArrayList<String> msgsqlidArrayList = new ArrayList<String>();
	ArrayList<String> msgsendnameArrayList = new ArrayList<String>();
	ArrayList<String> msgsendncArrayList = new ArrayList<String>();
	ArrayList<String> msgstrArrayList = new ArrayList<String>();
	ArrayList<String> msgdateArrayList = new ArrayList<String>();
	ArrayList<String> msgsendynArrayList = new ArrayList<String>();
	
	public void initView() {
		mListView = (ListView) findViewById(R.id.listview);
		mBtnSend = (Button) findViewById(R.id.btn_send);
		mBtnSend.setOnClickListener(this);
		
		mBtnBack = (Button) findViewById(R.id.btn_back);
		mBtnBack.setOnClickListener(this);
		
		mEditTextContent = (EditText) findViewById(R.id.et_sendmessage);
		RelativeLayoutx = (RelativeLayout) findViewById(R.id.rl_layoutx);
		rotateimageView = (ImageView) findViewById(R.id.rotateimageView);
		chattitle = (TextView) findViewById(R.id.chattitle);
		chattitle.setText(Data.getsendnamenc());
		// A linear interpolator keeps the loading image rotating at constant speed instead of
		// easing in and out.
		Animation animation = AnimationUtils.loadAnimation(this,R.drawable.img_animation);
		LinearInterpolator lin = new LinearInterpolator();
		animation.setInterpolator(lin);
		
		//开始动画
		rotateimageView.startAnimation(animation);   

	}
	
	/**
	 * Shows the overlay layout that holds the rotating image.
	 */
	public void startRotate()
	{
		RelativeLayoutx.setVisibility(View.VISIBLE);
	}
	
	public void stopRotate()
	{
		RelativeLayoutx.setVisibility(View.GONE);
	}

	public void initData() {
		 Cursor cursor = null;
		 try
		 	{
			 	// If the query throws, create() is called and cursor stays null, so the screen
			 	// opens with no history.
			 	cursor = TaskFragment.select(Data.getName(),Data.getsendname(),Data.gettype());
		 	}
	        catch(Exception  e) 
	        {  
		 		TaskFragment.create();
	        }  
			if(mDataArrays != null) {
				mDataArrays.clear();
			}
			if(cursor != null && cursor.getCount()>0){
			COUNT = cursor.getCount();  
			cursor.moveToFirst(); // 游标移动到第一行  
			while (!cursor.isAfterLast()) {
				String resultId = cursor.getString(cursor.getColumnIndex("_id"));  
				msgsqlidArrayList.add(resultId);  
				resultId = cursor.getString(cursor.getColumnIndex("sendname"));  
				msgsendnameArrayList.add(resultId);
				resultId = cursor.getString(cursor.getColumnIndex("sendncString"));  
				msgsendncArrayList.add(resultId);
				resultId = cursor.getString(cursor.getColumnIndex("msgstr"));  
				msgstrArrayList.add(resultId);
				resultId = cursor.getString(cursor.getColumnIndex("datetime"));  
				msgdateArrayList.add(resultId);
				resultId = cursor.getString(cursor.getColumnIndex("sendyn"));  
				msgsendynArrayList.add(resultId);
				
				cursor.moveToNext(); // 游标移动到下一行
			}
			msgsqlidArray = msgsqlidArrayList.toArray(new String[msgsqlidArrayList.size()]);  
			msgsendnameArray = msgsendnameArrayList.toArray(new String[msgsendnameArrayList.size()]); 
			msgsendncArray = msgsendncArrayList.toArray(new String[msgsendncArrayList.size()]);
			msgstrArray = msgstrArrayList.toArray(new String[msgstrArrayList.size()]);
			msgdateArray = msgdateArrayList.toArray(new String[msgdateArrayList.size()]);  
			msgsendynArray = msgsendynArrayList.toArray(new String[msgsendynArrayList.size()]);  
			}
			if(cursor != null) {
				cursor.close();
			}
			
			// A row whose sender equals the current user becomes an outgoing entry (type false)
			// carrying its stored sendyn status; any other row is incoming (type true) with status
			// "99".
			for(int i = 0; i < COUNT ; i++) {
				ChatMsgEntity entity = new ChatMsgEntity();
				entity.setsqlid(msgsqlidArray[i]);
				if (msgsendnameArray[i].equals(Data.getName()))
				{
					entity.setName(msgsendnameArray[i]);
					entity.setMsgType(false);
					entity.setMsgerror(msgsendynArray[i]);
				}
				else
				{
					entity.setName(msgsendnameArray[i]);
					entity.setMsgType(true);
					entity.setMsgerror("99");
				}
				entity.setMessage(msgstrArray[i]);
				entity.setDate(msgdateArray[i]);
				mDataArrays.add(entity);
			}
			// A new adapter is built on every load, replacing the one the handler notifies.
			mAdapter = new ChatMsgViewAdapter(this, mDataArrays);
			mListView.setAdapter(mAdapter);

	}

	public void onClick(View view) {
		switch(view.getId()) {
		case R.id.btn_back:
			// Resets the chat action in Data before the activity closes.
			Data.setchataction("no");  //关闭未读去动作
			finish();
			break;
		case R.id.btn_send:
			send();
			break;
		}
	}
	
	/**
	 * Empty input is ignored; a personal chat has type "0", and any other type is a group whose
	 * qunnc is the recipient name.
	 */
	private void send() {
		String contString = mEditTextContent.getText().toString();
		if (contString.length() > 0) {
			String username = Data.getName();
			String sendname = Data.getName();
			String sendncString = Data.getyhname();
			String toname = "all";
			// Without a selected peer the message goes to "all".
			if(!Data.getsendname().equals("")){toname = Data.getsendname();}
			String toncString = toname;
			String type = Data.gettype();
			String qunnc = "none";
			if(!type.equals("0"))
				{qunnc = toncString;}
			String msgstr = contString;
			String datetime = getDate();
			String readyn = "1";
			String sendyn = "0";

			int sqlid;
		 	// insert returns the new row id used to match later status updates; on an exception
		 	// the store is created and both inserts run once more, and a second failure is not
		 	// caught.
		 	try
		 	{
		 		sqlid = TaskFragment.insert(username,sendname,sendncString,toname,toncString,type,qunnc,msgstr,datetime,readyn,sendyn);
		 		TaskFragment.insertls(username,sendname,sendncString,toname,toncString,type,qunnc,msgstr,datetime,"0");
		 	}
	        catch(Exception  e) 
	        {  
		 		TaskFragment.create();
		 		sqlid = TaskFragment.insert(username,sendname,sendncString,toname,toncString,type,qunnc,msgstr,datetime,readyn,sendyn);
		 		TaskFragment.insertls(username,sendname,sendncString,toname,toncString,type,qunnc,msgstr,datetime,"0");
	        }
			
			ChatMsgEntity entity = new ChatMsgEntity();
			entity.setsqlid(String.valueOf(sqlid));
			entity.setName(Data.getName().trim());
			entity.setDate(getDate());
			entity.setMessage(contString);
			entity.setMsgType(false);
			// "-1" marks a just-sent message until Changedx writes the real status for the same
			// sqlid.
			entity.setMsgerror("-1");
			
			mDataArrays.add(entity);    // 显示消息
			mAdapter.notifyDataSetChanged();// 通知ListView，数据已发生改变
			mEditTextContent.setText("");// 清空编辑框数据
			mListView.setSelection(mListView.getCount() - 1);// 发送一条消息时，ListView显示选择最后一项
			// Value 1 does not trigger the handler, which only refreshes on 2.
			sxidx = 1;
			// When the user is not online the overlay is shown on the next timer tick.
			if(!Data.getonline().equals("1"))
			{
				sxidy = 1;
			}
			
			if(Data.gettype().equals("0"))
				{
				// Personal payload, e.g. sqlid 42, user a, peer b, text hi gives "1,42,a,b,0,hi";
				// the text is always the last field.
				TaskFragment.sendMsg("1,"+sqlid+","+Data.getName().trim()+","+Data.getsendname()+","+"0"+","+contString);
				}
			else
				{
				// Group payload puts "all" as recipient and the type in the fifth field, e.g.
				// "2,42,a,all,3,hi" for type 3.
				TaskFragment.sendMsg("2,"+sqlid+","+Data.getName().trim()+","+"all"+","+Data.gettype()+","+contString);
				}
			
			int mDataid = 0;
			for(int i = 0;i< TaskFragment.mData.size() ; i++)
			{
				// A personal summary matches on both recipient and type, while a group summary
				// matches on type alone, so the first entry with that type is updated.
				if(type.equals("0"))  //个人
				{
					if(TaskFragment.mData.get(i).get("fromname").toString().equals(toname)&&TaskFragment.mData.get(i).get("usertype").toString().equals(type))
					{
						//已经存在则遍历找出来改了！
						TaskFragment.mData.get(i).put("msgsendname",sendname);
						TaskFragment.mData.get(i).put("usernc",sendncString);
						// The preview is the sender nickname and the text joined by a colon, e.g.
						// "Ann:hi".
						TaskFragment.mData.get(i).put("msgstr",sendncString+":"+msgstr);
						TaskFragment.mData.get(i).put("sendtime",datetime);
						TaskFragment.mData.get(i).put("readynnum","0");
						mDataid = 1;
						break;
					}
				}
				else   //群组
				{
					if(TaskFragment.mData.get(i).get("usertype").toString().equals(type))
					{
						//已经存在则遍历找出来改了！
						TaskFragment.mData.get(i).put("msgsendname",sendname);
						TaskFragment.mData.get(i).put("usernc",sendncString);
						TaskFragment.mData.get(i).put("msgstr",sendncString+":"+msgstr);
						TaskFragment.mData.get(i).put("sendtime",datetime);
						TaskFragment.mData.get(i).put("readynnum","0");

						mDataid = 1;
						break;
					}
				}
			}
			// No matching summary was found, so a new one is inserted at index 0 to put this
			// conversation at the top.
			if(mDataid == 0) //不存在则增加！
			{
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("msgsendname",sendname);
				map.put("usernc",sendncString);
				map.put("fromname",toname);
				map.put("fromncstring",toncString);
				map.put("usertype",type);
				if(type.equals("0"))
					{map.put("qunnc","none");}
				else
					{map.put("qunnc",toncString);}
				map.put("msgstr",sendncString+":"+msgstr);
				// Stored here as the integer 0, while updates above store the string "0".
				map.put("readynnum",0);
				map.put("sendtime",datetime);
				TaskFragment.mData.add(0,map);  //发送后顶过来！
			}
			
			// Signals that TaskFragment's list has content and its adapter should be refreshed.
			if(TaskFragment.mData != null && TaskFragment.mData.size() > 0) {
				TaskFragment.adapterid = 1;
			}
		}
	}
	
	/**
	 * Builds a new formatter on each call and formats the current time in the default time zone
	 * with a 24-hour clock.
	 */
	public static String getDate() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String date = format.format(new Date());
		return date;
 	} 
	
	/**
	 * Appends an incoming message from the current peer without notifying the adapter; setting
	 * sxid lets the handler do that on the main thread.
	 */
	static void Changed(String msgstr)
	{
			ChatMsgEntity entity = new ChatMsgEntity();
			entity.setsqlid("-1");
			entity.setName(Data.getsendname().trim());
			entity.setDate(getDate());
			entity.setMessage(msgstr);
			entity.setMsgType(true);
			entity.setMsgerror("99"); 
			mDataArrays.add(entity);
			sxid = 1;
	}
	
	/**
	 * Updates the first entry with the given sqlid; if none matches nothing changes, but sxidx is
	 * still set so the list refreshes.
	 */
	static void Changedx(String sqlid,String sendyn)
	{
		for(int i=0;i<mDataArrays.size();i++)
		{
			if(mDataArrays.get(i).getsqlid().equals(sqlid))
			{
				mDataArrays.get(i).setMsgerror(sendyn);
				break;
			}
		}
		sxidx = 2;
	}
	
	//定时器配置
    final Handler doActionHandler = new Handler(){
         public void handleMessage(Message xmsg) {
                 super.handleMessage(xmsg);
                 switch (xmsg.what) {
                         case 1:
                        	 // Each flag is checked on its own, so one tick can both refresh the
                        	 // list and change the overlay.
                        	 if(sxid == 1){
                        		 sxid = 0;
                        		 mAdapter.notifyDataSetChanged();
                        		 mListView.setSelection(mListView.getCount() - 1);
                        	 }
                        	 if(sxidx == 2){
                        		 sxidx = 0;
                        		 mAdapter.notifyDataSetChanged();
                        		 mListView.setSelection(mListView.getCount() - 1);
                        	 }
                        	 if(sxidy == 1)
                        	 {
                        		 sxidy = 3;
                        		 startRotate();
                        	 }
                        	 if(sxidy == 2)
                        	 {
                        		 sxidy = 0;
                        		 Data.setonline("1");
                        		 stopRotate();
                        	 }
                         break;
                 }
         };
     };
             
     /**
      * The task runs on the Timer's background thread every 100 ms after a 100 ms delay, so it
      * only posts a message and leaves all view work to the handler.
      */
     private void setTimerTask() {
             mTimer.schedule(new TimerTask() {
     @Override
             public void run() {
                     Message message = new Message();
                     message.what = 1;
                     doActionHandler.sendMessage(message);}
             }, 100, 100);}// 0.1秒后启动
             
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the ticks so the handler no longer touches this activity's views after it is
		// destroyed.
		mTimer.cancel();
	}
	
}
