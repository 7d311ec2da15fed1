/*
 * Pages its children horizontally, one screen width each, through drag, fling, snap-to-nearest and
 * a timed auto-advance. It keeps the sequence circular by moving a child from one end to the other
 * while shifting the scroll by one width, so the visible page does not change. Touch handling and
 * the Handler timer both end in moveChildView, which starts the Scroller animation that
 * computeScroll follows. currentFlag is the child index shared by every path.
 */
package com.norvavel.ule.android.ui.component;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.norvavel.ule.util.UleLog;

public class HorizontalScrollView extends ViewGroup implements Handler.Callback {
	/**
	 * Index of the child being shown or animated to; touch, timer and rotation code all read and
	 * adjust it.
	 */
	private int currentFlag = 0;
	private static final String TAG = "HorizontalScrollView";
	private Scroller scroller = null;
	private VelocityTracker velocity = null;
	private float lastPosition = 0.0f;
	private final int velocityFlag = 130;// 用于判断用户的手指速度，如果超过这个速度，就进行切换
	private int width = 0;// 屏幕的宽
	/**
	 * Zero until the first layout, which sets it to 2; detaching resets it so the first-layout
	 * rotation can run again.
	 */
	public int isFirst = 0;
	private Message msg;
	private final int SCROLLFLAG = 2345;
	private final int SCROLLTIME = 4000;
	/***
	 * 快速切换
	 */
	private final int SCROLLFASTTIME = 400;
	/**
	 * True while a SCROLLFLAG message is pending, so startHandler does not queue a second one.
	 */
	private boolean isRunning;
	private Handler handlerbar;
	private boolean isWindow;

	public HorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initInfo(context);
	}

	public HorizontalScrollView(Context context) {
		super(context);
		initInfo(context);
	}

	/**
	 * @Description:初始化方法，对一些变量、类进行初始化
	 * @params @param context
	 * @return void
	 */
	private void initInfo(Context context) {
		// Screen width, not view width; page offsets throughout this class are multiples of the
		// display width.
		width = this.getContext().getResources().getDisplayMetrics().widthPixels;
		if (scroller == null) {
			scroller = new Scroller(context);
		}
		handlerbar = new Handler(this);
		this.setBackgroundColor(Color.WHITE);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);

		setMeasuredDimension(width, height);
		for (int i = 0; i < getChildCount(); i++) {
			this.getChildAt(i).measure(
					MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * Children that are not GONE are placed left to right, one screen width apart: on a 1080 px
	 * screen they start at 0, 1080 and 2160.
	 */
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int startX = 0;
		int startY = 0;
		for (int i = 0; i < this.getChildCount(); i++) {
			View childV = this.getChildAt(i);
			if (childV.getVisibility() != View.GONE) {
				childV.layout(startX, startY,
						startX
								+ getResources().getDisplayMetrics().widthPixels,
						startY + getHeight());
				startX += getResources().getDisplayMetrics().widthPixels;
			}
		}
		// On the first layout the last child moves to the front and the view scrolls one width, so
		// the original first child shows with a neighbour on each side.
		if (isFirst == 0 && currentFlag == 0) {
			changeViewPositionLeft1();
			storeCur = currentFlag;
		}

		isFirst = 2;
	}

	private boolean isScrollIng = false;

	/**
	 * isScrollIng stays true after an animation that a touch interrupted (isC false), so the tap
	 * that stopped it is not reported as a click.
	 */
	@Override
	public void computeScroll() {
		if (scroller == null) {
			return;
		}
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			invalidate();
			isScrollIng = true;
		}
		if (scroller.isFinished()) {
			if (isC) {
				isScrollIng = false;
			} else {
				isScrollIng = true;
			}

		}
		super.computeScroll();
	}

	private boolean isC = true;
	private int storeCur = 0;
	private float firstPosition;
	private HorizontalScrollViewListening listening;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		if (velocity == null) {
			velocity = VelocityTracker.obtain();
		}

		velocity.addMovement(event);
		velocity.computeCurrentVelocity(1000);
		switch (event.getAction()) {
		// A touch during an animation stops it and clears isC; otherwise isScrollIng is cleared so
		// this tap can count as a click.
		case MotionEvent.ACTION_DOWN:
			if (!scroller.isFinished()) {
				scroller.abortAnimation();
				isC = false;
			} else {
				isC = true;
				if (isC) {

					isScrollIng = false;
				} else {
					isScrollIng = true;
				}
			}
			currentFlag = this.getCurrentPosition();
			firstPosition = x;
			lastPosition = x;
			cancelHandler();
			break;
		case MotionEvent.ACTION_MOVE:
			// Dragging right on the first child or left on the last is ignored, but lastPosition
			// still moves so the next delta does not jump.
			if ((currentFlag == 0 && x - lastPosition > 0)
					|| (currentFlag == this.getChildCount() - 1 && x
							- lastPosition < 0)) {
				lastPosition = x;
				break;
			}
			int dis = (int) (lastPosition - x);
			scrollBy(dis, 0);
			lastPosition = x;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// A click needs an UP, under 5 px between down and up, and no interrupted animation;
			// both callbacks get the current child's tag.
			if (MotionEvent.ACTION_CANCEL != event.getAction()) {
				if (Math.abs(firstPosition - lastPosition) < 5 && !isScrollIng) {
					if (listening != null) {
						listening.setOnclickLisening((Integer) this
								.getChildAt(currentFlag).getTag());
						listening.setOnChangeBitmapCircle((Integer) this
								.getChildAt(currentFlag).getTag());
					}
				}
			}
			// Velocity is in pixels per second; a rightward fling goes to the previous child, a
			// leftward one to the next, and slower releases snap to the nearest page.
			if (velocity.getXVelocity() > velocityFlag && currentFlag > 0) {
				currentFlag--;
				changeViewPositionLeft();
				moveChildView(currentFlag);
			} else if (velocity.getXVelocity() < -velocityFlag
					&& currentFlag < this.getChildCount() - 1) {
				currentFlag++;
				changeViewPositionRight();
				moveChildView(currentFlag);
			} else {

				moveByHalfJuge();
			}
			startHandler();
			break;// 手指松开的时候，根据用户的手指加速度和距离按钮的距离来判断
		default:
			break;
		}
		return true;
	}

	/***
	 * 根据滑动的距离判断
	 */
	private void moveByHalfJuge() {
		// Rounds the scroll offset to the nearest page: with a 1080 px width, scrollX 1700 leaves
		// 620 (over 540) and gives page 2, while 1500 leaves 420 and gives page 1.
		int curX = this.getScrollX();
		int tempCurrent = (curX % (this.getResources().getDisplayMetrics().widthPixels) > (this
				.getResources().getDisplayMetrics().widthPixels / 2)) ? curX
				/ this.getResources().getDisplayMetrics().widthPixels + 1
				: curX / this.getResources().getDisplayMetrics().widthPixels;

		if (tempCurrent > currentFlag) {
			currentFlag = tempCurrent;
			changeViewPositionRight();
		} else {
			currentFlag = tempCurrent;
			changeViewPositionLeft();
		}
		moveChildView(currentFlag);
	}

	/***
	 * 移动选定的位置
	 * 
	 * @param count
	 */
	private void moveChildView(int count) {
		// Clamps the target to the last child, notifies the listener, then animates from the
		// current offset to target times width at 2 ms per pixel, so a 400 px gap takes 800 ms.
		if (currentFlag > this.getChildCount() - 1) {
			currentFlag = this.getChildCount() - 1;
		}
		if (listening != null) {
			listening.setOnChangeBitmapCircle((Integer) this.getChildAt(
					currentFlag).getTag());
		}
		if (currentFlag > this.getChildCount() - 1) {
			currentFlag = this.getChildCount() - 1;
		}
		int dis = currentFlag
				* (this.getResources().getDisplayMetrics().widthPixels)
				- (this.getScrollX());
		scroller.startScroll(this.getScrollX(), 0, dis, 0, Math.abs(dis) * 2);
		invalidate();
	}

	/**
	 * Jumps without animation to the child whose tag equals count; if none matches, currentFlag
	 * stays as it was. Every tag must be a non-null Integer, since each is unboxed.
	 */
	public void selectView(int count) {
		if (this.getResources().getDisplayMetrics().widthPixels > 0) {
			width = this.getResources().getDisplayMetrics().widthPixels;
		}
		for (int i = 0; i < getChildCount(); i++) {
			if ((Integer) this.getChildAt(i).getTag() == count) {
				currentFlag = i;
			}
		}
		if (listening != null) {
			listening.setOnChangeBitmapCircle(count);
		}
		int dis = (width * currentFlag);
		this.scrollTo(dis, 0);
	}

	public void setHorizontalScrollViewListening(HorizontalScrollViewListening p) {
		this.listening = p;
	}

	/***
	 * 事件响应接口.
	 */
	public interface HorizontalScrollViewListening {
		void setOnclickLisening(int flag);

		void setOnChangeBitmapCircle(int flag);

	}

	/***
	 * 改变视图的位置，向左移动
	 */
	public void changeViewPositionLeft() {
		if (currentFlag == 0 && this.getChildCount() > 1) {
			View tempV = this.getChildAt(this.getChildCount() - 1);
			this.removeViewAt(this.getChildCount() - 1);
			this.addView(tempV, 0);
			currentFlag++;
			if (currentFlag >= this.getChildCount()) {
				currentFlag = this.getChildCount() - 1;
			}
			this.invalidate();
			this.scrollTo(
					this.getScrollX()
							+ this.getResources().getDisplayMetrics().widthPixels,
					0);
		}
	}

	/***
	 * 只在第一次布局时调用
	 */
	private void changeViewPositionLeft1() {
		if (currentFlag == 0 && this.getChildCount() > 1) {
			View tempV = this.getChildAt(this.getChildCount() - 1);
			this.removeViewAt(this.getChildCount() - 1);
			this.addView(tempV, 0);
			currentFlag++;
			if (currentFlag >= this.getChildCount()) {
				currentFlag = this.getChildCount() - 1;
			}
			this.invalidate();
			UleLog.error(
					"Scroll",
					(this.getScrollX() / (this.getResources().getDisplayMetrics().widthPixels))
							+ "个");
			this.scrollTo(this.getContext().getResources()
					.getDisplayMetrics().widthPixels, 0);
			UleLog.error(
					"Scroll",
					(this.getScrollX() / (this.getResources().getDisplayMetrics().widthPixels))
							+ "个");
		}
	}

	/***
	 * 改变视图的位置向右移动
	 */
	private void changeViewPositionRight() {
		if (currentFlag == this.getChildCount() - 1 && this.getChildCount() > 1) {
			View tempV = this.getChildAt(0);
			this.removeViewAt(0);
			this.addView(tempV);
			currentFlag--;
			if (currentFlag < 0) {
				currentFlag = 0;
			}
			this.requestLayout();
			this.scrollTo(
					this.getScrollX()
							- this.getResources().getDisplayMetrics().widthPixels,
					0);
		}
	}

	/**
	 * Schedules one SCROLLFLAG message after SCROLLTIME ms; nothing is queued with fewer than two
	 * children or while one is already pending.
	 */
	public void startHandler() {
		if (isRunning) {
			return;
		}
		if (this.getChildCount() <= 1) {
			return;
		}
		msg = new Message();
		msg.what = SCROLLFLAG;

		if (handlerbar != null) {
			handlerbar.sendMessageDelayed(msg, SCROLLTIME);
			isRunning = true;
		}

	}
	
	/***
	 * 快速切换
	 */
	public void startHandlerfast() {
		if (isRunning) {
			return;
		}
		if (this.getChildCount() <= 1) {
			return;
		}
		msg = new Message();
		msg.what = SCROLLFLAG;

		if (handlerbar != null) {
			handlerbar.sendMessageDelayed(msg, SCROLLFASTTIME);
			isRunning = true;
		}

	}

	/**
	 * With fewer than two children this returns early and leaves isRunning as it is.
	 */
	public void cancelHandler() {
		if (!isRunning) {
			return;
		}
		if (this.getChildCount() <= 1) {
			return;
		}
		if (handlerbar != null) {
			handlerbar.removeMessages(SCROLLFLAG);
			isRunning = false;
		}
	}

	@Override
	protected void onAttachedToWindow() {
		isWindow = true;
		startHandler();
		super.onAttachedToWindow();

	}

	@Override
	protected void onDetachedFromWindow() {
		isFirst = 0;
		cancelHandler();

		isWindow = false;
		super.onDetachedFromWindow();
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Each tick rotates if at the last child, steps to the next page and schedules the
		// following tick; a message arriving while detached instead clears the queue and
		// isRunning.
		if (msg.what == SCROLLFLAG && isWindow) {
			changeViewPositionRight();
			currentFlag++;
			if (currentFlag < this.getChildCount()) {
				moveChildView(currentFlag);
				isRunning = false;
				startHandler();
			}

		} else {
			if (handlerbar != null) {
				handlerbar.removeMessages(SCROLLFLAG);
				isRunning = false;
			}
		}
		return false;
	}

	/**
	 * @Description: 获得当前滑到了第几个位置，移动的时候需要记录这个，当移动时会用到
	 * @params @return
	 * @return int
	 */
	public int getCurrentPosition() {
		// Takes the page left of the scroll offset and moves one page up if currentFlag's page
		// lies further right: width 1080, scrollX 1500, currentFlag 2 gives 1, then 2.
		int i = this.getScrollX()
				/ this.getResources().getDisplayMetrics().widthPixels;
		if ((currentFlag * (this.getResources().getDisplayMetrics().widthPixels) > (this
				.getScrollX()))) {
			i++;
		}
		return i;
	}

	public int getCurrentPostionFlag() {
		int i = this.getScrollX()
				/ this.getResources().getDisplayMetrics().widthPixels;

		return i;
	}
}
