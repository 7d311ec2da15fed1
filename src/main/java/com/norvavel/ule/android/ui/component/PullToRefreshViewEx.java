/*
 * Vertical container holding one AbsListView above an optional hidden footer. dispatchTouchEvent
 * sees every gesture before passing it on and records the start Y on down. On move it fires
 * onFooterRefresh once if the finger has moved up more than 40 dp while the list's last row is
 * fully visible. Firing shows the footer and calls the listener. After a fixed one second it hides
 * the footer and allows firing again, whatever the listener does meanwhile.
 */
package com.norvavel.ule.android.ui.component;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 装一个可滚动的列表或网格，底部带“加载更多”视图。列表已滚到底部时继续上拉，
 * 显示底部视图并回调 onFooterRefresh；底部视图在一段时间后自行隐藏。
 */
public class PullToRefreshViewEx extends LinearLayout {
	/** 上拉多少dp触发 */
	private static final int PULL_DISTANCE_DP = 40;
	/** 底部视图显示多久后隐藏（毫秒） */
	private static final int FOOTER_SHOW_TIME = 1000;

	private AbsListView mScrollAbleView;
	private View mFooterView;
	private OnFooterRefreshListener mOnFooterRefreshListener;
	private float mDownY;
	/** 本次手势是否已触发过 */
	private boolean mFired;
	/**
	 * Set while the footer is shown; blocks further triggers until the delayed reset runs.
	 */
	private boolean mRefreshing;

	public PullToRefreshViewEx(Context context) {
		super(context);
		setOrientation(LinearLayout.VERTICAL);
	}

	/**
	 * 初始化底部视图（隐藏）
	 */
	public void addFooterView() {
		LinearLayout footer = new LinearLayout(getContext());
		footer.setOrientation(LinearLayout.HORIZONTAL);
		footer.setGravity(Gravity.CENTER);
		int padding = dip(10);
		footer.setPadding(padding, padding, padding, padding);
		ProgressBar progressBar = new ProgressBar(getContext(), null,
				android.R.attr.progressBarStyleSmall);
		footer.addView(progressBar);
		TextView textView = new TextView(getContext());
		textView.setText("正在加载...");
		textView.setPadding(padding, 0, 0, 0);
		footer.addView(textView);
		footer.setVisibility(View.GONE);
		mFooterView = footer;
		addView(footer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
	}

	public void setOnFooterRefreshListener(OnFooterRefreshListener listener) {
		mOnFooterRefreshListener = listener;
	}

	/**
	 * 换上要显示的列表或网格（放在底部视图之上，替换之前的那个）
	 */
	public void setScrollAbleView(AbsListView view) {
		if (mScrollAbleView != null) {
			removeView(mScrollAbleView);
		}
		mScrollAbleView = view;
		// Index 0 keeps the list above the footer, whichever is added first; height 0 with weight
		// 1 lets it take all the space the footer leaves.
		addView(view, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0, 1.0f));
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Raw screen coordinates are used, so the distance doesn't depend on where this view
			// sits.
			mDownY = ev.getRawY();
			mFired = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mFired && !mRefreshing && mDownY - ev.getRawY() > dip(PULL_DISTANCE_DP)
					&& isScrolledToBottom()) {
				mFired = true;
				onFooterRefresh();
			}
			break;
		}
		// The event is always passed on, so the list still scrolls normally.
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * 列表有数据且最后一行已完整显示
	 */
	private boolean isScrolledToBottom() {
		if (mScrollAbleView == null) {
			return false;
		}
		int count = mScrollAbleView.getCount();
		if (count == 0 || mScrollAbleView.getLastVisiblePosition() != count - 1) {
			return false;
		}
		View last = mScrollAbleView.getChildAt(mScrollAbleView.getChildCount() - 1);
		// Being on the last position isn't enough: the last child's bottom must also lie within
		// the padded height, so a partly cut-off row doesn't count.
		return last != null
				&& last.getBottom() <= mScrollAbleView.getHeight() - mScrollAbleView.getPaddingBottom();
	}

	private void onFooterRefresh() {
		mRefreshing = true;
		if (mFooterView != null) {
			mFooterView.setVisibility(View.VISIBLE);
		}
		if (mOnFooterRefreshListener != null) {
			mOnFooterRefreshListener.onFooterRefresh(this);
		}
		postDelayed(new Runnable() {
			@Override
			public void run() {
				if (mFooterView != null) {
					mFooterView.setVisibility(View.GONE);
				}
				mRefreshing = false;
			}
		}, FOOTER_SHOW_TIME);
	}

	private int dip(int dp) {
		// Rounded to the nearest pixel: 10 dp at density 1.33 gives 13.3 + 0.5, so 13 px.
		return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
	}

	public static interface OnFooterRefreshListener {
		public void onFooterRefresh(PullToRefreshViewEx view);
	}
}
