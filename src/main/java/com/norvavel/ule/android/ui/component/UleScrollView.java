/*
 * Tells a listener when scrolling settles after the finger lifts, by polling the scroll offset
 * every 200 ms until two readings match. Lifting the finger posts a delayed message. handleMessage
 * compares the saved offset nowY with getScrollY: if they match it reports the end, otherwise it
 * saves the new offset and posts again. A new touch cancels any pending message. Move events also
 * report scrolling in progress, and interception is declined for mostly horizontal drags.
 */
package com.norvavel.ule.android.ui.component;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * 
 * 描述：自定义scrollView 目标：该scrollView 的目标是监听可以监听用户滑动结束的时机
 * 
 * 
 */
public class UleScrollView extends ScrollView implements Handler.Callback {

	/**
	 * Summed absolute finger travel on each axis since the last down event, and the last touch
	 * point seen.
	 */
	private float xDistance, yDistance, xLast, yLast;
	private onScrollEvent mScrollEvent;
	/**
	 * Scroll offset from the previous poll, compared with getScrollY to decide whether scrolling
	 * has stopped.
	 */
	private int nowY;
	private Handler mhandler;
	private Message msg;
	private static final int MSGFALG = 12345;
	private static final String TAG = "UleScrollView";

	public UleScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initInfo();
	}

	public UleScrollView(Context context) {
		super(context);
		initInfo();
	}

	public UleScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initInfo();
	}

	/**
	 * @category 初始化该有的信息
	 */
	private void initInfo() {
		// 监听scroll滑动是否停止
		mhandler = new Handler(this);
		nowY = getScrollY();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN: // 只要监听到用户手指接触到屏幕,立刻停止--定时器
			cancelHandler();
			xDistance = yDistance = 0f;
			xLast = ev.getX();
			yLast = ev.getY();
			break;

		case MotionEvent.ACTION_UP: // 当用户松开后，便启动定时器
			startHandler();
			break;

		case MotionEvent.ACTION_MOVE: // 当前位置获取
			final float curX = ev.getX();
			final float curY = ev.getY();
			xDistance += Math.abs(curX - xLast);
			yDistance += Math.abs(curY - yLast);
			xLast = curX;
			yLast = curY;
			// When total horizontal travel exceeds vertical travel, interception is declined so a
			// child keeps the sideways drag.
			if (xDistance > yDistance) {
				return false;
			}
			break;
		}
		return super.onInterceptTouchEvent(ev);
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see android.view.View#onTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_UP) { // 当用户松开后，便启动定时器
			startHandler();
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE) { // ScrollView正在滚动
			if (mScrollEvent != null) {
				mScrollEvent.onScrollIngEvent();
			}
		}

		return super.onTouchEvent(ev);
	}

	/**
	 * @category 开启Handler定时
	 */
	private void startHandler() {
		msg = new Message();
		msg.what = MSGFALG;
		mhandler.sendMessageDelayed(msg, 200); // 延迟200毫秒再执行
	}

	/**
	 * @category 停止Handler定时
	 */
	private void cancelHandler() {
		if (mhandler != null) {
			mhandler.removeMessages(MSGFALG);
		}
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see android.os.Handler.Callback#handleMessage(android.os.Message)
	 */
	@Override
	public boolean handleMessage(Message msg) {
		if (msg.what == MSGFALG) {
			// Example: readings of 350 then 360 post again; a second 360 matches, and the end is
			// reported with nowY 360.
			if (nowY == getScrollY()) { // 说明滚动即将结束
				if (mScrollEvent != null) {
					mScrollEvent.onScrollEndEvent(isFirstShow(nowY));
				}
			} else { // ScrollView正在滚动
				nowY = getScrollY();
				startHandler(); // 持续监听它的状态
			}
		}
		return false;
	}

	/**
	 * @category 判断是否是该应用启动后第一个显示出来页面的
	 */
	private boolean isFirstShow(int nowY) {
		Rect mrect = new Rect();
		// The rect spans x from 0 to the view width and y from 0 to two thirds of that width.
		// Example: width 720 gives y below 480, so offset 300 counts as the first screen and 480
		// does not.
		mrect.set(0, 0, getWidth(), getWidth() * 2 / 3);
		return mrect.contains(0, nowY);
	}

	/**
	 * 设置滚动接口
	 * 
	 * @param mScrollEvent
	 */
	public void setOnScrollEvent(onScrollEvent mScrollEvent) {
		this.mScrollEvent = mScrollEvent;
	}

	/**
	 * @category 接口处理用户滚动时的逻辑
	 */
	public interface onScrollEvent {
		/**
		 * @category 当时滚动位置为第一屏的时候 return 参数 -- 参考isFirstShow()
		 * 
		 * @category 否则为第二页
		 */
		public void onScrollEndEvent(boolean args);

		/**
		 * @category 当前是滚动状态时的处理逻辑
		 */
		public void onScrollIngEvent();
	}
}
