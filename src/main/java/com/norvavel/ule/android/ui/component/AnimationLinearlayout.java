/*
 * LinearLayout that scrolls its own content along a Scroller animation started by
 * onStartAnimation. computeScroll moves to each computed offset and calls invalidate so the
 * framework calls it again on the next frame. Once the Scroller stops, the isSroller flag lets the
 * end callback fire once per animation. Until setOnAnimationScrollerEvent replaces it, a default
 * listener only logs start and end.
 */
package com.norvavel.ule.android.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.norvavel.ule.util.UleLog;

/**
 * 动画视图控件
 */
public class AnimationLinearlayout extends LinearLayout {

	private Scroller mScroller = new Scroller(getContext());
	
	public AnimationLinearlayout(Context context) {
		super(context);
	}
	public AnimationLinearlayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public void computeScroll() {
		
		if(mScroller.computeScrollOffset()){
			
			UleLog.debug(this.toString(), "onScroll" + mScroller.getCurrX());
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			invalidate();
			
		}else{
			// computeScroll also runs on redraws with no animation, so this flag limits the end
			// callback to one call after each started animation.
			if(isSroller){
				if(scrollEvent != null){
					scrollEvent.onScrollend(this.getScrollX(), this.getScrollY());
				}
				isSroller = false;
			}
		}
		
		super.computeScroll();
	}
	private boolean isSroller = false;
	public void onStartAnimation(int x, int y,int dx,int dy,int time){
		
		mScroller.startScroll(x, y, dx, dy, time);
		isSroller = true;
		if(scrollEvent != null){
			scrollEvent.onScrollStart(this.getScrollX(), this.getScrollY());
		}
		invalidate();
	}
	
	
	private onAnimationScrollerEvent scrollEvent = new onAnimationScrollerEvent() {
		
		@Override
		public void onScrollend(int currentX, int currentY) {
			UleLog.debug(this.toString(), "mScroller is end");
		}
		
		@Override
		public void onScrollStart(int currentX, int currentY)
		{
			UleLog.debug(this.toString(), "mScroller is start");
		}
	};
	
	
	
	public void setOnAnimationScrollerEvent(onAnimationScrollerEvent event){
		this.scrollEvent = event;
	}
	
	public interface onAnimationScrollerEvent{
		
		
		void onScrollStart(int oldX, int oldY);
		void onScrollend(int oldX, int oldY);
		
	}

}
