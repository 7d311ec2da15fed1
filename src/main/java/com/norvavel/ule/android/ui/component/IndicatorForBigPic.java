/*
 * Shows a "current/total" counter as three black text views on a translucent background.
 * setTotalNumber sets both numbers, with current defaulting to 1. go2 moves the current number but
 * ignores positions above the total.
 */
package com.norvavel.ule.android.ui.component;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.TextView;

public class IndicatorForBigPic extends LinearLayout{

	TextView current = null;
	TextView total = null;
	
	private int currentNumber = 0;
	private int totalNumber = 0;
	
	public IndicatorForBigPic(Context context) {
		super(context);
		initView();
	}
	
	public IndicatorForBigPic(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	private void initView()
	{
		setOrientation(LinearLayout.HORIZONTAL);
		// Integer.MAX_VALUE is 0x7FFFFFFF, which is white at alpha 0x7F, about half transparent.
		setBackgroundColor(Integer.MAX_VALUE);//半透明白色
		
		current = new TextView(getContext());
		current.setTextColor(Color.BLACK);
		current.setText(String.valueOf(currentNumber));
		
		TextView divide = new TextView(getContext());
		divide.setTextColor(Color.BLACK);
		divide.setText("/");
		
		total = new TextView(getContext());
		total.setTextColor(Color.BLACK);
		total.setText(String.valueOf(totalNumber));
		
		addView(current);
		addView(divide);
		addView(total);
	}
	
	public void setTotalNumber(int total_number)
	{
		setTotalNumber(total_number, 1);
	}
	
	public void setTotalNumber(int total_number, int current_number)
	{
		totalNumber = total_number;
		total.setText(String.valueOf(totalNumber));
		
		currentNumber = current_number;
		current.setText(String.valueOf(currentNumber));
		
		Log.d("setTotalNumber", "total_number: " + total_number);
		Log.d("setTotalNumber", "current_number: " + current_number);
	}
	
	/**
	 * Only positions above totalNumber are rejected: with a total of 5, go2(5) shows 5 and go2(6)
	 * leaves the counter as it was.
	 */
	public void go2(int current_position)
	{
		Log.d("go2", "current_position: " + current_position);
		if(current_position > totalNumber)
			return;
		currentNumber = current_position;
		current.setText(String.valueOf(currentNumber));
		Log.d("go2", "currentNumber: " + currentNumber);
	}
}
