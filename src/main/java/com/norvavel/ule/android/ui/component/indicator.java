/*
 * Image view that draws a row of markers through WGTUtility.DrawStars for a count and a current
 * position, redrawing after each change. reSet sets both values, and the move methods step or jump
 * the position while keeping it between 0 and length-1.
 */
package com.norvavel.ule.android.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.norvavel.ule.android.ui.wgt.WGTUtility;

public class indicator extends ImageView {
	
	private float _density = 1;
	private int _length = 3;
	/**
	 * Starts at -1 before any position is set; the move methods clamp it, but reSet stores it as
	 * given.
	 */
	private int  _index = -1;

	public indicator(Context context) {
		super(context);
		_density = getContext().getResources().getDisplayMetrics().density;
	}
	
	public indicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		_density = getContext().getResources().getDisplayMetrics().density;
	}
	
	public indicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		_density = getContext().getResources().getDisplayMetrics().density;
	}
	
	public void reSet(int length,int index)
	{
		_density = getContext().getResources().getDisplayMetrics().density;
		
		_length = length;
		_index = index;
		
    	setImageBitmap(WGTUtility.DrawStars(_density, _length, _index, getContext()));
	}
	
	/**
	 * Clamped at the last position, so with length 3 an index of 2 stays 2.
	 */
	public void forword()
	{
		_index ++;
		_index = _index >= _length?_length -1:_index;
		setImageBitmap(WGTUtility.DrawStars(_density, _length, _index, getContext()));
	}
	
	public void backword()
	{
		_index --;
		_index = _index<0 ? 0:_index;
		setImageBitmap(WGTUtility.DrawStars(_density, _length, _index, getContext()));
	}
	
	/**
	 * Out-of-range values are pinned to the ends: with length 3, -5 becomes 0 and 7 becomes 2.
	 */
	public void go2(int index)
	{
		_index = index;
		_index = _index < 0?0:(_index>=_length?_length-1:_index);
		setImageBitmap(WGTUtility.DrawStars(_density, _length, _index, getContext()));
	}
}
