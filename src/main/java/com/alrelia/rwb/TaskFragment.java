/*
 * Runs a chat app's conversation list: one static WebSocket client receives messages, stores them
 * in a local SQLite file, and keeps an in-memory list of conversations that MyAdapter shows in a
 * MsgListView. Incoming messages pass from the socket thread to the main thread in onMessage.
 * There they update mData, the history table msgdata and the per-conversation table msgdatals. A
 * one-second timer drives a main-thread countdown that either pings the server or rebuilds the
 * connection, and it also applies list refreshes that click handlers requested. The static members
 * share state with the Data holder and ChatActivity, and they depend on onCreateView having set
 * Chatview and opened DB first.
 */
package com.alrelia.rwb;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import http.HttpUtils;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import publicdata.Data;

import view.MsgListView;

public class TaskFragment extends Fragment{
    /**
     * Static so the static socket and database helpers can reach a Context; it holds whichever
     * view onCreateView inflated last.
     */
    static View Chatview;
    /**
     * Shared by every instance and by the static helpers. It is opened once in onCreateView, and
     * onDestroy closes it and sets it to null, which makes onMessage drop incoming messages.
     */
    static SQLiteDatabase DB = null;
    /**
     * Static because onMessage, which runs inside a static socket callback, must refresh the list;
     * initmData replaces it with each new view.
     */
    public static MyAdapter adapter;
    public Map<Integer, Boolean> mCBFlag = null;
    /**
     * One map per conversation row, keyed by msgsendname, usernc, fromname, fromncstring,
     * usertype, qunnc, msgstr, readynnum and sendtime; every value is a String, and readynnum must
     * always parse as an int.
     */
    static List<Map<String, Object>> mData;
    /**
     * Scratch list of pipe-joined conversation rows that only getData fills and reads.
     */
    ArrayList<String> htdata = new ArrayList<String>();
    /**
     * Folder for avatar images named after a user plus ".jpg"; onCreateView replaces this start
     * value with the app's files directory.
     */
    String path = "/sdcard/myHead/";
    /**
     * At most one client at a time: initSocketClient builds one only when this is null, and
     * closeConnect sets it to null before building the next.
     */
    static WebSocketClient mWebSocketClient;
    /**
     * Seconds left before the next heartbeat action; the handler lowers it by one on each timer
     * tick.
     */
    static int headid = 60;
    /**
     * The interval most recently loaded into headid; it steps through 5, 10, 20, 30, 40, 50 and 60
     * seconds and then wraps back to 5.
     */
    static int headidx = 60;
    /**
     * Set to 1 by click and swipe handlers so that the next timer tick calls notifyDataSetChanged;
     * the tick then puts it back to 0.
     */
    static int adapterid = 0;
    /**
     * Created in onCreateView and cancelled in onDestroy; while it runs, it fires Ttask once a
     * second.
     */
    Timer Ttimer;
    /**
     * Runs on the Timer's own thread, so it only posts message 1 to handler; handler does the view
     * and socket work on its own thread.
     */
    TimerTask Ttask = new TimerTask() {
        @Override
        public void run() {
            Message message = new Message();
            message.what = 1;
            handler.sendMessage(message);
        }
    };

    /**
     * Bound to the thread that constructs the fragment, so each tick's refresh and heartbeat run
     * there, one after another.
     */
    final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // A pending refresh is flushed at most one second after the click that asked
                    // for it.
                    if (adapterid == 1) {
                        adapterid = 0;
                        adapter.notifyDataSetChanged();
                    }
                    headid--;
                    // When the countdown runs out, step through the interval cycle and either reconnect or ping
                    if (headid < 1) {
                        // Example: headid and headidx both start at 60. After 60 ticks headidx
                        // becomes 5, then 10 after 5 more ticks, then 20 after 10 more, and so on
                        // until 60, when the cycle starts again.
                        if (headidx == 5) {
                            headidx = 10;
                        } else if (headidx == 10) {
                            headidx = 20;
                        } else if (headidx == 20) {
                            headidx = 30;
                        } else if (headidx == 30) {
                            headidx = 40;
                        } else if (headidx == 40) {
                            headidx = 50;
                        } else if (headidx == 50) {
                            headidx = 60;
                        } else if (headidx == 60) {
                            headidx = 5;
                        }
                        headid = headidx;
                        // Only the state "0" rebuilds and reconnects here. After a close, onClose
                        // sets "-1", so this branch sends a ping, and a send that throws makes
                        // sendMsg call closeConnect, which builds a fresh client.
                        if (Data.getonline().equals("0")) {
                            try {
                                // Does nothing when a client already exists, so connect reuses the
                                // current instance.
                                initSocketClient();
                            } catch (URISyntaxException e) {
                                e.printStackTrace();
                            }
                            connect();
                        } else {
                            sendMsg("handshake");
                        }
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * The conversation list; initmData attaches the adapter and the swipe gesture listener to it.
     */
    private MsgListView myListView;
    /**
     * Full and half swipes behave the same: both open the swiped conversation. The other callbacks
     * do nothing.
     */
    MsgListViewSwipeGesture.TouchCallbacks swipeListener = new MsgListViewSwipeGesture.TouchCallbacks() {
        @Override
        public void FullSwipeListView(int position) {
            // Swipe positions are one higher than mData indexes, so row 0 of mData arrives as
            // position 1. The row's type, display name and peer name go into Data, where onMessage
            // later compares incoming messages against them.
            Data.settype((String) mData.get(position - 1).get("usertype"));
            if (mData.get(position - 1).get("usertype").equals("0"))
            {
                // A type "0" row shows the peer's nickname; any other type shows qunnc.
                Data.setsendnamenc((String) mData.get(position - 1).get("fromncstring"));
            } else {
                Data.setsendnamenc((String) mData.get(position - 1).get("qunnc"));
            }
            Data.setsendname((String) mData.get(position - 1).get("fromname"));

            // The row's unread count is subtracted before it is zeroed. Example: chatnum 7 and
            // readynnum "3" leave 4. The guard skips the subtraction when the total is already 0
            // or below.
            if (Data.getchatnum() > 0) {
                Data.setchatnum(Data.getchatnum()
                        - Integer.parseInt((String) mData.get(position - 1)
                        .get("readynnum")));
            }
            mData.get(position - 1).put("readynnum", "0");
            // The list is not redrawn here; the next timer tick shows the cleared badge.
            adapterid = 1;
            chatTextView1ck((String) mData.get(position - 1).get("msgsendname"));
        }
        @Override
        public void LoadDataForScroll(int count) {
        }
        @Override
        public void OnClickListView(int position) {
        }
        @Override
        public void onDismiss(ListView listView, int[] reverseSortedPositions) {
        }
        @Override
        public void onItemLongClick(int position) {
        }
        @Override
        public void HalfSwipeListView(int position) {
            // Same steps as FullSwipeListView, in the same order.
            Data.settype((String) mData.get(position - 1).get("usertype"));
            if (mData.get(position - 1).get("usertype").equals("0"))
            {
                Data.setsendnamenc((String) mData.get(position - 1).get("fromncstring"));
            } else {
                Data.setsendnamenc((String) mData.get(position - 1).get("qunnc"));
            }
            Data.setsendname((String) mData.get(position - 1).get("fromname"));

            if (Data.getchatnum() > 0) {
                Data.setchatnum(Data.getchatnum()
                        - Integer.parseInt((String) mData.get(position - 1)
                        .get("readynnum")));
            }
            mData.get(position - 1).put("readynnum", "0");
            adapterid = 1;
            chatTextView1ck((String) mData.get(position - 1).get("msgsendname"));

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Each time the fragment is shown again, a logged-in user whose online state is still "0"
        // gets a connection attempt; state "-1" is left to the heartbeat.
        if (!hidden) {
            if (!Data.getName().trim().equals("none") && Data.getonline().equals("0")) {
                try {
                    initSocketClient();
                    connect();
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Static methods use this view's Context, so it must be set before any socket or adapter
        // code runs.
        Chatview = inflater.inflate(R.layout.main_task, container, false);
        // Avatars are then read from the app's private files directory.
        path=Chatview.getContext().getFilesDir().getPath()+"/";
        // The check keeps a second view from reopening a database that is still open; after
        // onDestroy sets DB to null, the next view opens it again.
        if (DB == null) {
            DB = SQLiteDatabase.openOrCreateDatabase(
                    Chatview.getContext().getFilesDir() + "/info.db", null);
            // Both tables are created only when either one is missing from sqlite_master.
            if (tabIsExist("msgdata") && tabIsExist("msgdatals")) {
            } else {
                create();
            }
        }

        // Ttask runs once per fragment: a second view of it keeps the timer that onDestroy cancels
        if (Ttimer == null) {
            Ttimer = new Timer();
            Ttimer.schedule(Ttask, 1000, 1 * 1000);
        }
        // Needs DB to be open because getData reads msgdatals.
        initmData();

        // A user name of "none" means no connection is attempted.
        if (!Data.getName().trim().equals("none")) {
            try {
                initSocketClient();
                connect();
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }

        }
        return Chatview;
    }

    // Opens the chat screen for the selected conversation, unless not logged in or an update is pending;
    // msgsendname is the conversation's last sender, by which updatals finds its stored row
    private void chatTextView1ck(String msgsendname) {
        if (Data.getName().trim().equals("none"))
        {
            View tempView = LayoutInflater.from(Chatview.getContext()).inflate(
                    R.layout.toast_message, null);
            TextView txt = (TextView) tempView.findViewById(R.id.error);
            txt.setText("  \u8bf7\u5148\u767b\u5f55\u540e\u518d\u4f7f\u7528\u6b64\u529f\u80fd\u54df!");
            Toast toast = new Toast(Chatview.getContext());
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setView(tempView);
            toast.show();
        } else {
            // When gxid is "1", a dialog is shown instead, and the unread count, the chat screen
            // and the heartbeat are left as they are.
            if (Data.getgxid().equals("1")) {
                CustomDialog.Builder customBuilder = new CustomDialog.Builder(
                        this.getActivity());
                customBuilder
                        .setTitle("\u7248\u672c\u66f4\u65b0\u63d0\u793a")
                        .setMessage("\u5df2\u6709\u66f4\u65b0\u7684\u7248\u672c\u66f4\u65b0\u4e86\uff0c\u5f53\u524d\u60a8\u7684\u7248\u672c\u672a\u66f4\u65b0\uff0c\u8bf7\u66f4\u65b0\u540e\u518d\u4f7f\u7528\u6b64\u529f\u80fd\uff01")
                        .setPositiveButton("\u597d\u7684",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        dialog.dismiss();
                                    }
                                });
                CustomDialog dialog = customBuilder.create();
                dialog.show();
            } else {
                // Zeroes the stored unread count before the chat screen opens, so the next getData
                // rebuild no longer counts it.
                updatals(Data.getName(), msgsendname, Data.gettype());
                Intent intent = new Intent();
                intent.setClass(this.getActivity(), ChatActivity.class);
                // Started through the host activity, so the result goes to that activity and not
                // to this fragment.
                this.getActivity().startActivityForResult(intent, 1);
                // While chataction is "yes", onMessage passes matching messages to ChatActivity
                // and stores them as read.
                Data.setchataction("yes");
                // When not online, the countdown is cut to 5 seconds so the heartbeat retries
                // soon. Its next interval after that is 10.
                if (Data.getonline().equals("1")) {
                } else {
                    ChatActivity.sxidy = 1;
                    headid = 5;
                    headidx = 5;
                }
            }
        }
    }

    /**
     * Needs Chatview to be set. The server URI is the address string resource with the trimmed
     * user name appended. A bad URI throws before any client is stored.
     */
    public static void initSocketClient() throws URISyntaxException {
        if (mWebSocketClient == null) {
            mWebSocketClient = new WebSocketClient(new URI(Chatview.getContext().getString(R.string.address)
                    + Data.getName().trim())) {
                @Override
                public void onOpen(ServerHandshake serverHandshake) {
                    Log.e("\u8fde\u63a5\u6210\u529f", "opened connection");
                    // ChatActivity.sxidy becomes 2 only when the connection opens from a state
                    // other than "1" while the chat screen is open.
                    if (Data.getonline().equals("1")) {
                    } else {
                        if (Data.getchataction().equals("yes")) {
                            ChatActivity.sxidy = 2;
                        }
                    }
                    Data.setonline("1");
                }
                @Override
                public void onMessage(final String message) {
                    // The socket calls this on its own thread: the conversation and chat lists change on the main thread,
                    // and only while a TaskFragment holds the message store (onDestroy lets it go, the socket stays)
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (DB == null) {
                                return;
                            }
                            Log.e("\u670d\u52a1\u7aef\u6d88\u606f", message);
                            // A reply that starts with "success" acknowledges a sent message. The
                            // value getstr extracts is used as the msgdata _id whose sendyn
                            // becomes "1", and it is passed to an open chat screen as well.
                            if (message.indexOf("success") == 0) {
                                updatasendyn(
                                        "1",
                                        HttpUtils.getstr(message + "]", "success", "]"));
                                if (Data.getchataction().equals("yes")) {

                                    ChatActivity.Changedx(
                                            HttpUtils.getstr(message + "]", "success", "]"), "1");

                                }
                            } else {
                                // Any other reply must contain a comma after its first character
                                // to be read as a chat message; anything else is ignored.
                                if (message.indexOf(",") > 0) {
                                    // Fields: datetime,sendname,sendncstring,toname,qunnc,type,message...
                                    String[] msglist = message.split(",");
                                    // Fewer than six fields are dropped; exactly six give an empty
                                    // message text.
                                    if (msglist.length < 6) {
                                        return;
                                    }
                                    String username = Data.getName();
                                    String sendname = msglist[1];
                                    String sendncstring = msglist[2];
                                    String fromname = sendname;
                                    String fromncstring = sendncstring;

                                    String type = msglist[5];

                                    // Type "0" is a one-to-one message and never carries a group
                                    // nickname; for any other type, field 4 is kept.
                                    String qunnc = "none";
                                    if (type.equals("0"))
                                    {

                                    } else {
                                        qunnc = msglist[4];
                                    }

                                    // The message text itself may contain commas
                                    String msgstr = "";
                                    // Example: "t,a,A,b,q,0,hi,there" gives msgstr "hi,there",
                                    // because the split pieces from index 6 on are joined again
                                    // with commas.
                                    for (int i = 6; i < msglist.length; i++) {
                                        if (i == 6) {
                                            msgstr = msgstr + msglist[i];
                                        } else {
                                            msgstr = msgstr + "," + msglist[i];
                                        }
                                    }
                                    String datetime = msglist[0];
                                    // A stored message is unread unless the open chat screen shows
                                    // it; sendyn is always "1" for received messages.
                                    String readyn = "0";
                                    String sendyn = "1";

                                    try {
                                        // A message counts as read only when the chat screen is
                                        // open on the same conversation: for type "0" the sender
                                        // must match Data's sendname, and for other types the type
                                        // must match Data's type. Otherwise the global unread
                                        // total goes up by one.
                                        if (Data.getchataction().equals("yes")) {
                                            if (type.equals("0")) {
                                                if (Data.getsendname()
                                                        .equals(sendname)) {
                                                    ChatActivity.Changed(msgstr);
                                                    readyn = "1";
                                                } else {
                                                    Data.setchatnum(Data.getchatnum() + 1);
                                                }
                                            } else {

                                                if (Data.gettype().equals(type)) {
                                                    ChatActivity.Changed(msgstr);
                                                    readyn = "1";
                                                } else {
                                                    Data.setchatnum(Data.getchatnum() + 1);
                                                }

                                            }

                                        } else {
                                            Data.setchatnum(Data.getchatnum() + 1);

                                        }
                                    } catch (Exception ex) {

                                    }
                                    // Becomes 1 once an existing row has taken the message;
                                    // otherwise a new row is added.
                                    int mDataid = 0;
                                    for (int j = 0; j < mData.size(); j++) {

                                        // Type "0" rows match on sender name and type, while any
                                        // other type matches on type alone, so all messages of one
                                        // non-zero type share a single row.
                                        if (type.equals("0")) {
                                            if (mData.get(j).get("fromname").toString()
                                                    .equals(sendname)&& mData.get(j).get("usertype").toString().equals(type)) {
                                                mData.get(j).put("msgsendname", sendname);
                                                mData.get(j).put("usernc", sendncstring);
                                                mData.get(j).put("msgstr",
                                                        sendncstring + ":" + msgstr);
                                                mData.get(j).put("sendtime", datetime);
                                                // The matched row's badge goes up by one on every
                                                // message, whether or not the chat screen is showing
                                                // it.
                                                int nummsg = Integer.parseInt((String) mData.get(j).get(
                                                        "readynnum")) + 1;
                                                String nummsgstr = String.valueOf(nummsg);
                                                mData.get(j).put("readynnum", nummsgstr);
                                                mDataid = 1;
                                                break;
                                            }
                                        } else {
                                            if (mData.get(j).get("usertype").toString()
                                                    .equals(type)) {
                                                mData.get(j).put("msgsendname", sendname);
                                                mData.get(j).put("usernc", sendncstring);
                                                mData.get(j).put("msgstr",
                                                        sendncstring + ":" + msgstr);
                                                mData.get(j).put("sendtime", datetime);
                                                int nummsg = Integer.parseInt((String) mData.get(j).get(
                                                        "readynnum")) + 1;
                                                String nummsgstr = String.valueOf(nummsg);
                                                mData.get(j).put("readynnum", nummsgstr);
                                                mDataid = 1;
                                                break;
                                            }

                                        }

                                    }
                                    // A new conversation starts with 0 unread when any chat screen
                                    // is open, and 1 otherwise.
                                    if (mDataid == 0) {
                                        Map<String, Object> map = new HashMap<String, Object>();
                                        map.put("msgsendname", sendname);
                                        map.put("usernc", sendncstring);
                                        map.put("fromname", fromname);
                                        map.put("fromncstring", fromncstring);
                                        map.put("usertype", type);
                                        if (type.equals("0"))
                                        {
                                            map.put("qunnc", "none");
                                        } else {
                                            map.put("qunnc", qunnc);
                                        }
                                        map.put("msgstr", sendncstring + ":" + msgstr);
                                        if (Data.getchataction().equals("yes")) {
                                            map.put("readynnum", "0");
                                        } else {
                                            map.put("readynnum", "1");
                                        }
                                        map.put("sendtime", datetime);
                                        // New conversations go to the top of the list, while rows
                                        // that already exist keep their place.
                                        mData.add(0, map);
                                    }
                                    if (mData != null && mData.size() > 0)
                                        adapter.notifyDataSetChanged();
                                    try {
                                        insert(username, sendname, sendncstring,
                                                fromname, fromncstring, type, qunnc,
                                                msgstr, datetime, readyn, sendyn);
                                        // insertls adds this value to the stored unread count of
                                        // an existing row, so "1" means one more unread and "0"
                                        // leaves the count unchanged.
                                        if (Data.getchataction().equals("yes")) {
                                            insertls(username, sendname, sendncstring,
                                                    fromname, fromncstring, type, qunnc,
                                                    msgstr, datetime, "0");
                                        } else {
                                            insertls(username, sendname, sendncstring,
                                                    fromname, fromncstring, type, qunnc,
                                                    msgstr, datetime, "1");
                                        }

                                    } catch (Exception e) {
                                        // Any failure is taken to mean the tables are missing.
                                        // They are created and the same inserts run again, and a
                                        // second failure is not caught.
                                        create();
                                        insert(username, sendname, sendncstring,
                                                fromname, fromncstring, type, qunnc,
                                                msgstr, datetime, readyn, sendyn);
                                        if (Data.getchataction().equals("yes")) {
                                            insertls(username, sendname, sendncstring,
                                                    fromname, fromncstring, type, qunnc,
                                                    msgstr, datetime, "0");
                                        } else {
                                            insertls(username, sendname, sendncstring,
                                                    fromname, fromncstring, type, qunnc,
                                                    msgstr, datetime, "1");
                                        }
                                    }
                                }
                            }
                        }
                    });
                }
                @Override
                public void onClose(int code, String reason, boolean remote) {
                    Log.e("\u8fde\u63a5\u65ad\u5f00", "\u670d\u52a1\u5668\u9519\u8bef");
                    headidx = 10;
                    headid = 10;
                    Data.setonline("-1");
                    ChatActivity.sxidy = 1;
                }
                @Override
                public void onError(Exception e) {
                    Log.e("error:", "error");
                }
            };
        }
    }
    public static void connect() {
        // Connects on a new thread; any exception it throws is dropped, and the online state is
        // left unchanged.
        new Thread() {
            @Override
            public void run() {
                try {
                    mWebSocketClient.connect();
                } catch (Exception e) {

                }
            }
        }.start();
    }
    /**
     * Replaces the client: it closes the old one and sets the field to null so initSocketClient
     * builds a new one, and connect runs even when that build fails.
     */
    public static void closeConnect() {
        try {
            mWebSocketClient.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mWebSocketClient = null;
            try {
                initSocketClient();
            } catch (URISyntaxException e) {
                e.printStackTrace();
            } finally {
                connect();
            }
        }
    }
    public static void onClose(int code, String reason, boolean remote) {
        connect();
    }
    public void onError(Exception e) {
        e.printStackTrace();
        Log.e("\u670d\u52a1\u5668\u9519\u8bef", "\u670d\u52a1\u5668\u9519\u8bef");
    }
    /**
     * On a failed send, the connection is rebuilt and the message is marked unsent.
     */
    public static void sendMsg(String str) {
        try {
            mWebSocketClient.send(str);
        } catch (Exception e) {
            closeConnect();
            // The first comma becomes "[". The value getstr then extracts is used as the msgdata
            // _id whose sendyn becomes "0", and an open chat screen is told the same.
            String msgstrString = str.replaceFirst(",", "[");
            updatasendyn("0",HttpUtils.getstr(msgstrString, "[", ","));
            if (Data.getchataction().equals("yes")) {
                ChatActivity.Changedx(HttpUtils.getstr(msgstrString, "[", ","),"0");
            }
        }
    }

    /**
     * The columns are declared without types, which SQLite allows; the values are stored as given.
     */
    public static void create() {
        // Full message history
        String createSql = "create table msgdata(_id integer primary key autoincrement,"
                + "username,"
                + "sendname,"
                + "sendncString,"
                + "fromname,"
                + "fromncString,"
                + "type,"
                + "qunnc,"
                + "msgstr,"
                + "datetime,"
                + "readyn,"
                + "sendyn)";
        DB.execSQL(createSql);
        // One row per conversation for the conversation list
        String createSqlls = "create table msgdatals(_idls integer primary key autoincrement,"
                + "usernamels,"
                + "sendnamels,"
                + "sendncStringls,"
                + "fromnamels,"
                + "fromncStringls,"
                + "typels,"
                + "qunncls,"
                + "msgstrls,"
                + "datetimels,"
                + "readynnum)";
        DB.execSQL(createSqlls);
    }

    /**
     * Adds one history row and returns its new _id.
     */
    public static int insert(String username, String sendname,
                             String sendncString, String fromname,
                             String fromncString, String type, String qunnc,
                             String msgstr, String datetime, String readyn,
                             String sendyn) {
        String insertSql = "insert into msgdata(username,sendname,sendncString,"
                + "fromname,"
                + "fromncString,"
                + "type,"
                + "qunnc,"
                + "msgstr,"
                + "datetime,"
                + "readyn,"
                + "sendyn) values(?,?,?,?,?,?,?,?,?,?,?)";
        DB.execSQL(insertSql, new String[]{username, sendname, sendncString,
                fromname, fromncString, type, qunnc, msgstr, datetime, readyn,
                sendyn});
        // LAST_INSERT_ROWID is per connection, so it returns the row this method just inserted on
        // the shared DB.
        Cursor cursor = DB.rawQuery("select LAST_INSERT_ROWID() ", null);
        cursor.moveToFirst();
        int id = cursor.getInt(0);
        cursor.close();
        return id;
    }

    /**
     * Returns the history for one conversation in insertion order, or null if the query throws;
     * the caller must close the cursor.
     */
    public static Cursor select(String username, String sendname, String type) {
        String selectSql = "";
        Cursor cursor = null;
        try {
            // Type "0" filters by the peer in fromname, while any other type returns every row of
            // that type for the user.
            if (type.equals("0"))
            {
                selectSql = "select _id,username,sendname,sendncString,fromname,fromncString,type,qunnc,msgstr,datetime,readyn,sendyn "
                        + "from msgdata where username=? and fromname=? and type=? order by _id";
                cursor = DB.rawQuery(selectSql, new String[]{username,
                        sendname, type});
            } else {
                selectSql = "select _id,username,sendname,sendncString,fromname,fromncString,type,qunnc,msgstr,datetime,readyn,sendyn "
                        + "from msgdata where username=? and type=? order by _id";
                cursor = DB.rawQuery(selectSql, new String[]{username, type});

            }

        } catch (Exception e) {

        }
        return cursor;
    }

    /**
     * Removes one history row by its _id; an id that matches nothing changes nothing.
     */
    public static void delete(String id) {
        String deleteSql = "delete from msgdata where _id=?";
        DB.execSQL(deleteSql, new String[]{id});
    }

    /**
     * Sets the read flag of one history row; the unread count in msgdatals is left unchanged.
     */
    public static void updatareadyn(String readyn, String id) {
        String updataSql = "update msgdata set readyn=? where _id=?";
        DB.execSQL(updataSql, new String[]{readyn, id});
    }

    /**
     * Called with "1" from a success reply and "0" from a failed send; the id must be the msgdata
     * _id.
     */
    public static void updatasendyn(String sendyn, String id) {
        String updataSql = "update msgdata set sendyn=? where _id=?";
        DB.execSQL(updataSql, new String[]{sendyn, id});
    }

    // Inserts the conversation row if it does not exist yet, otherwise updates its last message and unread count
    public static void insertls(String usernamels, String sendnamels,
                                String sendncStringls, String fromnamels,
                                String fromncStringls, String typels, String qunncls,
                                String msgstrls, String datetimels, String readynnum) {
        // Looks up the row using the same keys that onMessage uses to match mData: user, peer and
        // type for type "0", and user and type for all other types.
        String selectSql = "";
        Cursor cursorls;
        if (typels.equals("0"))
        {
            selectSql = "select _idls from msgdatals where usernamels=? and fromnamels=? and typels=?";
            cursorls = DB.rawQuery(selectSql, new String[]{usernamels, fromnamels, typels});
        } else {
            selectSql = "select _idls from msgdatals where usernamels=?  and typels=?";
            cursorls = DB.rawQuery(selectSql, new String[]{usernamels, typels});
        }
        String _idls = null;
        try {
            if (cursorls != null) {
                if (cursorls.moveToFirst()) {
                    _idls = cursorls.getString(cursorls.getColumnIndex("_idls"));
                }
            }
        } finally {
            if (cursorls != null) {
                cursorls.close();
            }
        }

        // With no row found, a new one is inserted with readynnum as its count. Otherwise the last
        // sender, nickname, text and time are overwritten and the count is increased.
        if (_idls == null)
        {
            String insertSql = "insert into msgdatals(usernamels,sendnamels,sendncStringls,"
                    + "fromnamels,"
                    + "fromncStringls,"
                    + "typels,"
                    + "qunncls,"
                    + "msgstrls,"
                    + "datetimels,"
                    + "readynnum) values(?,?,?,?,?,?,?,?,?,?)";
            DB.execSQL(insertSql, new String[]{usernamels, sendnamels,
                    sendncStringls, fromnamels, fromncStringls, typels, qunncls,
                    msgstrls, datetimels, readynnum});
        } else
        {
            if (typels.equals("0"))
            {
                // SQLite turns the bound text into a number for the sum. Example: a stored count
                // of 2 plus "1" is stored as 3.
                String updataSql = "update msgdatals set sendnamels=?,sendncStringls=?,readynnum=readynnum+?,msgstrls=?,datetimels=? "
                        + "where usernamels=? and fromnamels=? and typels=?";
                DB.execSQL(updataSql, new String[]{sendnamels, sendncStringls,
                        readynnum, msgstrls, datetimels, usernamels, fromnamels, typels});

            } else {
                String updataSql = "update msgdatals set sendnamels=?,sendncStringls=?,readynnum=readynnum+?,msgstrls=?,datetimels=? "
                        + "where usernamels=? and typels=?";
                DB.execSQL(updataSql, new String[]{sendnamels, sendncStringls,
                        readynnum, msgstrls, datetimels, usernamels,
                        typels});
            }
        }
    }

    /**
     * Returns every conversation row of the user, or null if the query throws; getData uses the
     * result without a null check.
     */
    public static Cursor selectls(String usernamels) {
        String selectSql = "";
        Cursor cursor = null;
        try {
            selectSql = "select _idls,usernamels,sendnamels,sendncStringls,fromnamels,fromncStringls,typels,qunncls,msgstrls,datetimels,readynnum "
                    + "from msgdatals where usernamels=?";
            cursor = DB.rawQuery(selectSql, new String[]{usernamels});
        } catch (Exception e) {

        }
        return cursor;
    }

    /**
     * Zeroes the count only on rows whose last sender equals sendnamels, so the caller must pass
     * the row's msgsendname.
     */
    public static void updatals(String usernamels, String sendnamels,
                                String typels) {
        String updataSql = "update msgdatals set readynnum=? where usernamels=? and sendnamels=? and typels=?";
        DB.execSQL(updataSql, new String[]{"0", usernamels, sendnamels, typels});
    }

    /**
     * Returns false for a null name, for a table that is not found, and for any query error.
     */
    public boolean tabIsExist(String tabName) {
        boolean result = false;
        if (tabName == null) {
            return false;
        }
        try {
            String sql = "select count(*) as c from sqlite_master where type ='table' and name =?";
            Cursor cursor = DB.rawQuery(sql, new String[]{tabName.trim()});
            if (cursor.moveToNext()) {
                int count = cursor.getInt(0);
                if (count > 0) {
                    result = true;
                }
            }
            cursor.close();
        } catch (Exception e) {

        }
        return result;
    }

    /**
     * Stops the heartbeat and closes the shared database, but the static socket stays open; after
     * this, onMessage ignores messages until a new view opens DB.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Ttimer.cancel();
        DB.close();
        DB = null;
    }

    /**
     * Must run after Chatview is inflated. It rebuilds mData from the database and replaces the
     * static adapter, so socket updates go to this view.
     */
    private void initmData() {
        mData = getData();
        myListView = (MsgListView) Chatview.findViewById(R.id.Chat_listview);
        adapter = new MyAdapter();
        myListView.setAdapter(adapter);
        MsgListViewSwipeGesture touchListener = new MsgListViewSwipeGesture(
                myListView, swipeListener, (Activity) Chatview.getContext());
        // The gesture listener calls swipeListener when a row is swiped.
        touchListener.SwipeType = MsgListViewSwipeGesture.Double;
        myListView.setOnTouchListener(touchListener);
    }

    /**
     * Builds the conversation list from the stored conversation rows; the group chat entry is always present.
     * The chat count starts again from their stored unread counts.
     */
    private List<Map<String, Object>> getData() {
        // The global unread total is reset here and rebuilt as the sum of the stored counts.
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        htdata.clear();
        Data.setchatnum(0);
        Cursor cursor = selectls(Data.getName());
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String htdatalsString = "";
                // The fields are joined with "|" in this order: sender, sender nickname, peer,
                // peer nickname, type, qunnc, text, unread count, time. The split below reads them
                // back by these indexes, so no stored field may contain "|".
                htdatalsString = htdatalsString
                        + cursor.getString(cursor
                        .getColumnIndex("sendnamels")) + "|";
                htdatalsString = htdatalsString
                        + cursor.getString(cursor
                        .getColumnIndex("sendncStringls")) + "|";
                htdatalsString = htdatalsString
                        + cursor.getString(cursor
                        .getColumnIndex("fromnamels")) + "|";
                htdatalsString = htdatalsString
                        + cursor.getString(cursor
                        .getColumnIndex("fromncStringls")) + "|";
                htdatalsString = htdatalsString
                        + cursor.getString(cursor.getColumnIndex("typels"))
                        + "|";
                htdatalsString = htdatalsString
                        + cursor.getString(cursor.getColumnIndex("qunncls"))
                        + "|";
                htdatalsString = htdatalsString
                        + cursor.getString(cursor.getColumnIndex("msgstrls"))
                        + "|";
                htdatalsString = htdatalsString
                        + cursor.getString(cursor
                        .getColumnIndex("readynnum")) + "|";
                htdatalsString = htdatalsString
                        + cursor.getString(cursor.getColumnIndex("datetimels"))
                        + "|";
                // Example: stored counts of "2" and "3" give a total of 5.
                Data.setchatnum(Data.getchatnum()
                        + Integer.parseInt(cursor.getString(cursor
                        .getColumnIndex("readynnum"))));
                htdata.add(htdatalsString);
                cursor.moveToNext();
            }
        }
        cursor.close();
        // When no stored row has type "10000", a fixed row with that type is put first, with count
        // 0 and "none" in place of the sender and text fields.
        if (htdata.size() > 0) {

            int htqunid = 0;
            for (int i = 0; i < htdata.size(); i++) {
                String[] lsdata = htdata.get(i).split("\\|");
                if (lsdata[4].equals("10000")) {
                    htqunid = 1;
                    break;
                }
            }
            if (htqunid == 0) {
                htdata.add(
                        0,
                        "none|none|none|none|10000|在线交流群|none|0|none|");

            }
        } else {
            htdata.add("none|none|none|none|10000|在线交流群|none|0|none|");
        }
        // split drops the trailing empty piece, which leaves nine fields from index 0 to 8.
        for (int i = 0; i < htdata.size(); i++) {
            String[] lsdata = htdata.get(i).split("\\|");
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("msgsendname", lsdata[0]);
            map.put("usernc", lsdata[1]);
            map.put("fromname", lsdata[2]);
            map.put("fromncstring", lsdata[3]);
            map.put("usertype", lsdata[4]);
            map.put("qunnc", lsdata[5]);
            // When both the text and the time are "none", a fixed placeholder is shown; otherwise
            // the text is prefixed with the sender's nickname and a colon.
            if (lsdata[6].equals("none") && lsdata[8].equals("none")) {
                map.put("msgstr", "暂无消息");
            } else {
                map.put("msgstr", lsdata[1] + ":" + lsdata[6]);
            }
            map.put("readynnum", lsdata[7]);
            // A row whose text is "none" shows no time.
            if (lsdata[6].equals("none")) {
                map.put("sendtime", "");
            } else {
                map.put("sendtime", lsdata[8]);
            }
            list.add(map);
        }

        return list;
    }

    /**
     * Shows mData rows; getItem and getItemId return fixed values, and clicks find rows through
     * ItemListener's saved position instead.
     */
    class MyAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Reuses row views through ViewHolder tags and sets every field again on each bind, since
         * a recycled view still shows its previous row.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(Chatview.getContext()).inflate(R.layout.msg_layout, null);
                holder.usernc = (TextView) convertView.findViewById(R.id.msg_username);
                holder.usertime = (TextView) convertView.findViewById(R.id.msg_time);
                holder.imag = (ImageView) convertView.findViewById(R.id.image_msg_delete);
                holder.imag0 = (ImageView) convertView.findViewById(R.id.image_msg_head);
                holder.msgview = (TextView) convertView.findViewById(R.id.text_msgview);
                holder.msgnum = (TextView) convertView.findViewById(R.id.msg_new_messagenum);
                holder.chatLinearLayout=(LinearLayout) convertView.findViewById(R.id.chatLinearLayout);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.msgview.setText((String) mData.get(position).get("msgstr"));
            holder.msgnum.setText("0");
            // The badge is hidden at 0 and shows the count from 1 to 99; example: a count of 120
            // shows "99+".
            if (Integer.parseInt((String) mData.get(position).get("readynnum")) > 0) {
                holder.msgnum.setVisibility(View.VISIBLE);
                if (Integer.parseInt((String) mData.get(position).get("readynnum")) > 99) {
                    holder.msgnum.setText("99+");
                } else {
                    holder.msgnum.setText((String) mData.get(position).get("readynnum"));
                }

            } else {
                holder.msgnum.setVisibility(View.GONE);
            }
            holder.usertime.setText((String) mData.get(position).get("sendtime"));

            // Rows of any type other than "0" get the group icon and qunnc. Type "0" rows get the
            // peer's nickname and an avatar from path.
            if (!mData.get(position).get("usertype").equals("0"))
            {
                holder.imag0.setImageResource(R.drawable.info_qun);
                holder.usernc.setText((String) mData.get(position).get("qunnc"));
            } else {
                holder.usernc.setText((String) mData.get(position).get("fromncstring"));
                // The file is decoded again on every bind. A missing file or a failed decode falls
                // back to the default drawable.
                File f = new File(path + mData.get(position).get("fromname") + ".jpg");
                if (!f.exists()) {
                    holder.imag0.setImageResource(R.drawable.info_dan);
                } else {
                    Bitmap bt = BitmapFactory.decodeFile(path + mData.get(position).get("fromname") + ".jpg");
                    if (bt != null) {
                        holder.imag0.setImageBitmap(bt);
                    } else {
                        holder.imag0.setImageResource(R.drawable.info_dan);

                    }
                }
            }
            // A new listener is made on each bind, so a recycled view always carries the position
            // of the row it shows now.
            ItemListener itemListener = new ItemListener(position);
            holder.imag0.setOnClickListener(itemListener);
            holder.usernc.setOnClickListener(itemListener);
            holder.msgview.setOnClickListener(itemListener);
            holder.chatLinearLayout.setOnClickListener(itemListener);
            return convertView;
        }

        /**
         * Holds an mData index taken directly from getView, with no header offset.
         */
        class ItemListener implements View.OnClickListener {

            private int m_position;

            ItemListener(int pos) {
                m_position = pos;

            }

            /**
             * Does the same as a swipe, except that the position is used as is: it stores the
             * conversation in Data, removes its count from the total, zeroes its badge, asks for a
             * refresh and opens the chat.
             */
            @Override
            public void onClick(View v) {
                Data.settype((String) mData.get(m_position).get("usertype"));
                if (mData.get(m_position).get("usertype").equals("0"))
                {
                    Data.setsendnamenc((String) mData.get(m_position).get("fromncstring"));
                } else {
                    Data.setsendnamenc((String) mData.get(m_position).get("qunnc"));
                }

                // The guard and the order match the swipe handlers: the total drops before the
                // row's count is cleared.
                if (Data.getchatnum() > 0) {
                    Data.setchatnum(Data.getchatnum() - Integer.parseInt((String) mData.get(m_position).get("readynnum")));
                }
                mData.get(m_position).put("readynnum", "0");
                adapterid = 1;
                Data.setsendname((String) mData.get(m_position).get("fromname"));
                chatTextView1ck((String) mData.get(m_position).get("msgsendname"));

            }
        }
    }

    /**
     * Caches the row's child views so getView does not search for them again when a view is
     * reused.
     */
    public final class ViewHolder {
        public TextView usernc;
        public TextView usertime;
        public ImageView imag;
        public ImageView imag0;
        public TextView msgview;
        public TextView msgnum;
        public LinearLayout chatLinearLayout;
    }


}
