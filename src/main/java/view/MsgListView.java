/*
 * ListView for the conversation list with one fixed header row, built in the constructor.
 * setOnTouchListener is overridden to keep the listener, and dispatchTouchEvent consults it before
 * the list and its rows see an event. When the listener consumes an event, the list gets an
 * ACTION_CANCEL copy instead, so a swipe never also clicks a row.
 */
package view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.ListView;

import com.alrelia.rwb.R;

/**
 * 会话列表，带一行表头（msglist_head），所以列表位置比数据下标大1。
 * 行本身可点击，触摸事件先给滑动手势（setOnTouchListener设置的）看：它认定是横向滑动时，行收到取消而不是点击。
 */
public class MsgListView extends ListView {
	private OnTouchListener swipeListener;

	public MsgListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Added with isSelectable false, so the header takes no clicks and pushes every data row
		// down by one position.
		addHeaderView(LayoutInflater.from(context).inflate(R.layout.msglist_head, this, false), null, false);
	}

	@Override
	public void setOnTouchListener(OnTouchListener listener) {
		// Stored instead of passed to View, so the listener runs from dispatchTouchEvent ahead of
		// the rows rather than from View's own handler.
		swipeListener = listener;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (swipeListener != null && swipeListener.onTouch(this, ev)) {
			// A copy of the event with its action changed to cancel. The original event is left
			// untouched, and the copy is recycled once dispatched.
			MotionEvent cancel = MotionEvent.obtain(ev);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			super.dispatchTouchEvent(cancel);
			cancel.recycle();
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}
}
