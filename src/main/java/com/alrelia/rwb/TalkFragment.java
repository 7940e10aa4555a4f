/*
 * Shows a screen of six entry rows that each open ZiTalk through the hosting activity's
 * startActivityForResult, after checking account state read from the static Data store.
 * onCreateView inflates main_talk, caches the rows and the three count badges, sets the visibility
 * of the restricted rows and badges, and wires each row and its label to one shared handler. The
 * handlers differ in which checks they apply and in the value they pass to Data.setfb before
 * launching. The restricted rows and badges are held in static fields, so the static change() can
 * refresh them from other classes and onHiddenChanged can refresh them when the fragment is shown
 * again. Both need onCreateView to have run at least once.
 */
package com.alrelia.rwb;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import publicdata.Data;

public class TalkFragment extends Fragment {
    View Talkview;
    LinearLayout fbLinearLayout1;
    LinearLayout fbLinearLayout2;
    LinearLayout fbLinearLayout3;
    LinearLayout lin3;
    /**
     * These three rows and the three badges below are static so that change() can reach them
     * without an instance. Each onCreateView overwrites them, so they always point at the most
     * recently created view.
     */
    static LinearLayout fbLinearLayout4;
    static LinearLayout fbLinearLayout5;
    static LinearLayout fbLinearLayout6;
    LinearLayout shLinearLayout1;
    LinearLayout shLinearLayout2;
    LinearLayout shLinearLayout3;
    TextView TextView1;
    TextView TextView2;
    TextView TextView3;
    TextView TextView4;
    TextView TextView5;
    TextView TextView6;
    static TextView NumTextView1;
    static TextView NumTextView2;
    static TextView NumTextView3;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Hiding and showing a fragment does not rerun onCreateView, so without this refresh the
     * restricted rows and badge counts would keep the values they had when the view was built.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if(!hidden){
            change();
        }
    }
    // 动态创建出fragment的视图
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        Talkview = inflater.inflate(R.layout.main_talk, container, false);
        TextView1=(TextView)Talkview.findViewById(R.id.fbbtn1);
        TextView2=(TextView)Talkview.findViewById(R.id.fbbtn2);
        TextView3=(TextView)Talkview.findViewById(R.id.fbbtn3);
        TextView4=(TextView)Talkview.findViewById(R.id.fbbtn4);
        TextView5=(TextView)Talkview.findViewById(R.id.fbbtn5);
        TextView6=(TextView)Talkview.findViewById(R.id.fbbtn6);
        NumTextView1=(TextView)Talkview.findViewById(R.id.shnum1);
        NumTextView2=(TextView)Talkview.findViewById(R.id.shnum2);
        NumTextView3=(TextView)Talkview.findViewById(R.id.shnum3);

        fbLinearLayout1 = (LinearLayout) Talkview.findViewById(R.id.fbLinearLayout1);
        fbLinearLayout2 = (LinearLayout) Talkview.findViewById(R.id.fbLinearLayout2);
        fbLinearLayout3 = (LinearLayout) Talkview.findViewById(R.id.fbLinearLayout3);
        fbLinearLayout4 = (LinearLayout) Talkview.findViewById(R.id.fbLinearLayout4);
        fbLinearLayout5 = (LinearLayout) Talkview.findViewById(R.id.fbLinearLayout5);
        fbLinearLayout6 = (LinearLayout) Talkview.findViewById(R.id.fbLinearLayout6);
        shLinearLayout1 = (LinearLayout) Talkview.findViewById(R.id.shLinearLayout1);
        shLinearLayout2 = (LinearLayout) Talkview.findViewById(R.id.shLinearLayout2);
        shLinearLayout3 = (LinearLayout) Talkview.findViewById(R.id.shLinearLayout3);

        // Repeats the logic of change(), because change() reads the static fields that have only
        // just been assigned above. Rows 4 to 6 and the badges are shown only when Data.getyhlx()
        // is exactly "-85", compared without trimming.
        if(Data.getyhlx().equals("-85")){
            // Only row 4's state is tested, and rows 5 and 6 are assumed to match it. A row that
            // is INVISIBLE rather than GONE is left unchanged.
            if(fbLinearLayout4.getVisibility()==View.GONE){
                fbLinearLayout4.setVisibility(View.VISIBLE);
                fbLinearLayout5.setVisibility(View.VISIBLE);
                fbLinearLayout6.setVisibility(View.VISIBLE);
            }
            // A message string of "0" skips the badge update entirely, so the badges keep whatever
            // text and visibility they already had.
            if(!Data.getmsgstr().equals("0")){
                // split takes a regex, so the pipe must be escaped. Fields 4, 5 and 6 feed badges
                // 1, 2 and 3, so the string needs at least seven fields, and those three must
                // parse as integers.
                String strarr[] = Data.getmsgstr().split("\\|");
                NumTextView1.setText(strarr[4]);
                NumTextView2.setText(strarr[5]);
                NumTextView3.setText(strarr[6]);
                // A badge is shown only for a count above zero. For example, "a|b|c|d|3|0|12" sets
                // the texts to 3, 0 and 12, shows badges 1 and 3, and hides badge 2.
                if(Integer.valueOf(strarr[4])>0){
                    if(NumTextView1.getVisibility()==View.GONE){
                        NumTextView1.setVisibility(View.VISIBLE);
                    }
                }else{
                    if(NumTextView1.getVisibility()==View.VISIBLE){
                        NumTextView1.setVisibility(View.GONE);
                    }
                }

                if(Integer.valueOf(strarr[5])>0){
                    if(NumTextView2.getVisibility()==View.GONE){
                        NumTextView2.setVisibility(View.VISIBLE);
                    }
                }else{
                    if(NumTextView2.getVisibility()==View.VISIBLE){
                        NumTextView2.setVisibility(View.GONE);
                    }
                }

                if(Integer.valueOf(strarr[6])>0){
                    if(NumTextView3.getVisibility()==View.GONE){
                        NumTextView3.setVisibility(View.VISIBLE);
                    }
                }else{
                    if(NumTextView3.getVisibility()==View.VISIBLE){
                        NumTextView3.setVisibility(View.GONE);
                    }
                }

            }
        }else{
            if(fbLinearLayout4.getVisibility()==View.VISIBLE){
                fbLinearLayout4.setVisibility(View.GONE);
                fbLinearLayout5.setVisibility(View.GONE);
                fbLinearLayout6.setVisibility(View.GONE);
            }
        }

        // Each row and its label get the same handler, so a tap on either one has the same effect.
        fbLinearLayout1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v1) {
              TextView1ck();
            }
        });
        TextView1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v1) {
               TextView1ck();
            }
        });

        fbLinearLayout2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v1) {
                TextView2ck();
            }
        });
        TextView2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v1) {
                TextView2ck();
            }
        });

        fbLinearLayout3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v1) {
                TextView3ck();
            }
        });
        TextView3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v1) {
               TextView3ck();
            }
        });

        // The sh rows 1 to 3 and labels 4 to 6 map to handlers 4 to 6, which apply only the
        // permission check.
        shLinearLayout1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v1) {
               TextView4ck();
            }
        });
        TextView4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v1) {
              TextView4ck();
            }
        });

        shLinearLayout2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v1) {
                TextView5ck();
            }
        });
        TextView5.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v1) {
                TextView5ck();
            }
        });

        shLinearLayout3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v1) {
                TextView6ck();
            }
        });
        TextView6.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v1) {
                TextView6ck();
            }
        });

        return Talkview;
    }


    /**
     * The checks run in order and the first match wins: no login (the trimmed name is "none"), an
     * account still under review (yhyn is "0"), or a pending update (gxid is "1"). Only when none
     * of them match is the entry value stored and ZiTalk launched. A blocked tap shows a message
     * and launches nothing.
     */
    private void  TextView1ck(){

        if(Data.getName().trim().equals("none")){
            LayoutInflater inflater = LayoutInflater.from(Talkview.getContext());
            // The toast view is inflated with a null root because a toast has no parent view. The
            // root's layout parameters from the XML are therefore not applied.
            View v =inflater.inflate(R.layout.toast_message, null);

            TextView error=(TextView) v.findViewById(R.id.error);
            error.setText("  请先登录后再使用此功能哟!");
            Toast toast = new Toast(Talkview.getContext());
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setView(v);
            toast.show();
        }else if(Data.getyhyn().equals("0")){
            LayoutInflater inflater = LayoutInflater.from(Talkview.getContext());
            View v =inflater.inflate(R.layout.toast_message, null);

            TextView error=(TextView) v.findViewById(R.id.error);
            error.setText("  您的帐号正在审核，暂时不能使用此功能，完善个人真实信息可以加快审核通过速度哟!");
            Toast toast = new Toast(Talkview.getContext());
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setView(v);
            toast.show();
        }else if(Data.getgxid().equals("1")){
            // The only button closes the dialog, so this branch never goes on to launch ZiTalk.
            CustomDialog.Builder customBuilder = new CustomDialog.Builder(getActivity());
            customBuilder
                    .setTitle("版本更新提示")
                    .setMessage("已有更新的版本更新了，当前您的版本未更新，请更新后再使用此功能！")

                    .setPositiveButton("好的",new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

            CustomDialog dialog = customBuilder.create();
            dialog.show();
        }else{
            // Data.setfb is called before startActivityForResult, so the value is already stored
            // when ZiTalk starts.
            Data.setfb("0");
            Intent intent = new Intent();
            intent.setClass(getActivity(), ZiTalk.class);
            // The call goes through the activity, so result code 1 reaches the activity's
            // onActivityResult and not this fragment's.
            getActivity().startActivityForResult(intent, 1);
        }
    }

    /**
     * Runs the same checks and messages as TextView1ck, but stores "2" instead of "0".
     */
    private void  TextView2ck(){

        if(Data.getName().trim().equals("none")){
            LayoutInflater inflater = LayoutInflater.from(Talkview.getContext());
            View v =inflater.inflate(R.layout.toast_message, null);

            TextView error=(TextView) v.findViewById(R.id.error);
            error.setText("  请先登录后再使用此功能哟!");
            Toast toast = new Toast(Talkview.getContext());
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setView(v);
            toast.show();
        }else if(Data.getyhyn().equals("0")){
            LayoutInflater inflater = LayoutInflater.from(Talkview.getContext());
            View v =inflater.inflate(R.layout.toast_message, null);

            TextView error=(TextView) v.findViewById(R.id.error);
            error.setText("  您的帐号正在审核，暂时不能使用此功能，完善个人真实信息可以加快审核通过速度哟!");
            Toast toast = new Toast(Talkview.getContext());
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setView(v);
            toast.show();
        }else if(Data.getgxid().equals("1")){
            CustomDialog.Builder customBuilder = new CustomDialog.Builder(getActivity());
            customBuilder
                    .setTitle("版本更新提示")
                    .setMessage("已有更新的版本更新了，当前您的版本未更新，请更新后再使用此功能！")

                    .setPositiveButton("好的",new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

            CustomDialog dialog = customBuilder.create();
            dialog.show();
        }else{
            Data.setfb("2");
            Intent intent = new Intent();
            intent.setClass(getActivity(), ZiTalk.class);
            getActivity().startActivityForResult(intent, 1);
        }
    }

    /**
     * Unlike the first two handlers, this one skips the update check. A user with gxid "1" can
     * still open this entry, which stores "3".
     */
    private void  TextView3ck(){

        if(Data.getName().trim().equals("none")){
            LayoutInflater inflater = LayoutInflater.from(Talkview.getContext());
            View v =inflater.inflate(R.layout.toast_message, null);

            TextView error=(TextView) v.findViewById(R.id.error);
            error.setText("  请先登录后再使用此功能哟!");
            Toast toast = new Toast(Talkview.getContext());
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setView(v);
            toast.show();
        }else if(Data.getyhyn().equals("0")){
            LayoutInflater inflater = LayoutInflater.from(Talkview.getContext());
            View v =inflater.inflate(R.layout.toast_message, null);

            TextView error=(TextView) v.findViewById(R.id.error);
            error.setText("  您的帐号正在审核，暂时不能使用此功能，完善个人真实信息可以加快审核通过速度哟!");
            Toast toast = new Toast(Talkview.getContext());
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setView(v);
            toast.show();
        }else{
            Data.setfb("3");
            Intent intent = new Intent();
            intent.setClass(getActivity(), ZiTalk.class);
            getActivity().startActivityForResult(intent, 1);
        }
    }

    /**
     * Applies only the permission check: the trimmed yhlx must equal "-85". Login, review and
     * update state are not checked here. On success it stores "4".
     */
    private void  TextView4ck(){

        if(!Data.getyhlx().trim().equals("-85")){
            LayoutInflater inflater = LayoutInflater.from(Talkview.getContext());
            View v =inflater.inflate(R.layout.toast_message, null);

            TextView error=(TextView) v.findViewById(R.id.error);
            error.setText("  抱歉，您没有此权限使用此功能!");
            Toast toast = new Toast(Talkview.getContext());
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setView(v);
            toast.show();
        }else {
            Data.setfb("4");
            Intent intent = new Intent();
            intent.setClass(getActivity(), ZiTalk.class);
            getActivity().startActivityForResult(intent, 1);
        }
    }

    /**
     * Same as TextView4ck, but stores "5".
     */
    private void  TextView5ck(){

        if(!Data.getyhlx().trim().equals("-85")){
            LayoutInflater inflater = LayoutInflater.from(Talkview.getContext());
            View v =inflater.inflate(R.layout.toast_message, null);

            TextView error=(TextView) v.findViewById(R.id.error);
            error.setText("  抱歉，您没有此权限使用此功能!");
            Toast toast = new Toast(Talkview.getContext());
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setView(v);
            toast.show();
        }else {
            Data.setfb("5");
            Intent intent = new Intent();
            intent.setClass(getActivity(), ZiTalk.class);
            getActivity().startActivityForResult(intent, 1);
        }
    }

    /**
     * Same as TextView4ck, but stores "6".
     */
    private void  TextView6ck(){

        if(!Data.getyhlx().trim().equals("-85")){
            LayoutInflater inflater = LayoutInflater.from(Talkview.getContext());
            View v =inflater.inflate(R.layout.toast_message, null);

            TextView error=(TextView) v.findViewById(R.id.error);
            error.setText("  抱歉，您没有此权限使用此功能!");
            Toast toast = new Toast(Talkview.getContext());
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setView(v);
            toast.show();
        }else {
            Data.setfb("6");
            Intent intent = new Intent();
            intent.setClass(getActivity(), ZiTalk.class);
            getActivity().startActivityForResult(intent, 1);
        }
    }


    /**
     * Refreshes the restricted rows and the badge counts from the current Data values. It reads
     * only static fields, so onCreateView must have run first, or the layouts and badges are still
     * null.
     */
    public static void change(){
        if(Data.getyhlx().equals("-85")){
            if(fbLinearLayout4.getVisibility()==View.GONE){
                fbLinearLayout4.setVisibility(View.VISIBLE);
                fbLinearLayout5.setVisibility(View.VISIBLE);
                fbLinearLayout6.setVisibility(View.VISIBLE);
            }
            // As in onCreateView, "0" means there is nothing to apply, and the previous badge
            // state is kept.
            if(!Data.getmsgstr().equals("0")){
                // The string must hold at least seven pipe-separated fields, with fields 4 to 6
                // parseable by Integer.valueOf.
                String strarr[] = Data.getmsgstr().split("\\|");
                NumTextView1.setText(strarr[4]);
                NumTextView2.setText(strarr[5]);
                NumTextView3.setText(strarr[6]);
                // A count of 0 or below hides the badge and a positive count shows it, while the
                // text is set either way. For example, "x|x|x|x|0|5|0" shows only badge 2, with
                // the text 5.
                if(Integer.valueOf(strarr[4])>0){
                    if(NumTextView1.getVisibility()==View.GONE){
                        NumTextView1.setVisibility(View.VISIBLE);
                    }
                }else{
                    if(NumTextView1.getVisibility()==View.VISIBLE){
                        NumTextView1.setVisibility(View.GONE);
                    }
                }

                if(Integer.valueOf(strarr[5])>0){
                    if(NumTextView2.getVisibility()==View.GONE){
                        NumTextView2.setVisibility(View.VISIBLE);
                    }
                }else{
                    if(NumTextView2.getVisibility()==View.VISIBLE){
                        NumTextView2.setVisibility(View.GONE);
                    }
                }

                if(Integer.valueOf(strarr[6])>0){
                    if(NumTextView3.getVisibility()==View.GONE){
                        NumTextView3.setVisibility(View.VISIBLE);
                    }
                }else{
                    if(NumTextView3.getVisibility()==View.VISIBLE){
                        NumTextView3.setVisibility(View.GONE);
                    }
                }

            }
        }else{
            // The three restricted rows are hidden together, but only when row 4 is currently
            // VISIBLE.
            if(fbLinearLayout4.getVisibility()==View.VISIBLE){
                fbLinearLayout4.setVisibility(View.GONE);
                fbLinearLayout5.setVisibility(View.GONE);
                fbLinearLayout6.setVisibility(View.GONE);
            }
        }
    }

}
