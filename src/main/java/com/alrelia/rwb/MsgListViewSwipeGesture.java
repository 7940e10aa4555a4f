/*
 * Turns horizontal swipes on list rows into callbacks. ACTION_DOWN records where the finger landed
 * and which row it hit. ACTION_UP measures the move and picks a half or full swipe. This class
 * calls only FullSwipeListView and HalfSwipeListView; the remaining TouchCallbacks methods are
 * left to other code. A true return from onTouch is how MsgListView learns to cancel the row's own
 * click.
 */
package com.alrelia.rwb;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * 会话列表的横向滑动：滑过一行时按滑动距离回调HalfSwipeListView（不到半屏）或FullSwipeListView，传该行的列表位置
 */
public class MsgListViewSwipeGesture implements View.OnTouchListener {

	// 滑动类型：Double分半滑与全滑两种，是TaskFragment所设的唯一一种
	public static final int Double = 2;
	public int SwipeType = Double;

	private ListView listView;
	private TouchCallbacks callbacks;
	/**
	 * The platform's scaled minimum distance a finger must move before the gesture counts as a
	 * drag rather than a tap.
	 */
	private int touchSlop;
	private float downX, downY;
	private int downPosition = ListView.INVALID_POSITION;

	public interface TouchCallbacks {
		void FullSwipeListView(int position);

		void HalfSwipeListView(int position);

		void OnClickListView(int position);

		void LoadDataForScroll(int count);

		void onDismiss(ListView listView, int[] reverseSortedPositions);

		void onItemLongClick(int position);
	}

	public MsgListViewSwipeGesture(ListView listView, TouchCallbacks callbacks, Activity activity) {
		this.listView = listView;
		this.callbacks = callbacks;
		touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			// The row is taken at touch-down because the finger may end over a different row. A
			// touch outside every row gives INVALID_POSITION (-1).
			downPosition = listView.pointToPosition((int) downX, (int) downY);
			// Returns false so the down event still reaches the row, keeping taps and long presses
			// working.
			return false;
		case MotionEvent.ACTION_UP:
			float deltaX = Math.abs(event.getX() - downX);
			int position = downPosition;
			// Cleared so the next gesture can't reuse this row.
			downPosition = ListView.INVALID_POSITION;
			// 表头行与列表外不算
			if (position < listView.getHeaderViewsCount() || deltaX <= touchSlop
					|| deltaX <= Math.abs(event.getY() - downY)) {
				// Rejects the header row and INVALID_POSITION (both below getHeaderViewsCount),
				// moves within touchSlop, and moves more vertical than horizontal. For example, dx
				// 40 against dy 60 counts as a scroll.
				return false;
			}
			// Measured against half the list width. On a 1080-pixel list, a 600-pixel swipe is
			// full and a 300-pixel swipe is half.
			if (deltaX > listView.getWidth() / 2) {
				callbacks.FullSwipeListView(position);
			} else {
				callbacks.HalfSwipeListView(position);
			}
			// Consumed only after a callback, so MsgListView sends the row a cancel instead of
			// letting it register a click.
			return true;
		default:
			return false;
		}
	}
}
