/*
 * Shows a list of image URLs in a ViewPager through IndexPagerAdapter, with an optional indicator
 * view whose selected position follows page changes. Data enters through addData or updateData,
 * which also reset the indicator to the adapter's page count. Clicks on adapter children are
 * forwarded to the flipperListener with the child view, position and length. The indicatorposition
 * attribute, read in the constructors before initView, decides whether the indicator exists and
 * where it sits.
 */
package com.norvavel.ule.android.ui.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.norvavel.ule.android.RLoader;
import com.norvavel.ule.android.ui.adapter.IndexPagerAdapter;
import com.norvavel.ule.android.ui.component.image.com_norvavel_ule_android_lib_ImageViewEx;
import com.norvavel.ule.android.ui.component.image.imagataskbase;

import java.util.ArrayList;
import java.util.List;

public class ImageFlipper extends FrameLayout {

	private ViewPager flipper;

	private float _density = 1.0f;

	private IndexPagerAdapter adapter;

	private int _index = -1;

	private indicator myindicator = null;

	/**
	 * 0 creates no indicator, 1 puts it at the bottom and any other value at the top; defaults to
	 * 1.
	 */
	private int indicatortype = 1; // 自己的状态标识

	private imagataskbase.ImageType imageType;

	/***
	 * 自身包名
	 */
	private final String LIB_PACKAGE_NAME = "com_norvavel_ule_android_lib_";

	/***
	 * 缓存到图片集合
	 */
	private List<com_norvavel_ule_android_lib_ImageViewEx> cache = new ArrayList<com_norvavel_ule_android_lib_ImageViewEx>();

	/**
	 * Without attributes indicatortype stays 1, so a bottom indicator is created.
	 */
	public ImageFlipper(Context context) {
		super(context);
		_density = getContext().getResources().getDisplayMetrics().density;
		initView();
		setHandler();
	}

	public ImageFlipper(Context context, AttributeSet attrs) {
		super(context, attrs);
		_density = getContext().getResources().getDisplayMetrics().density;
		TypedArray typedArray = context.obtainStyledAttributes(attrs,
				RLoader.getDeclareStyleable(getContext().getPackageName(), "ImageFlipper"));
		indicatortype = typedArray.getInt(RLoader.getDeclareStyleableAttr(getContext().getPackageName(), "ImageFlipper",
				"indicatorposition"), 1);
		typedArray.recycle();
		initView();
		setHandler();
	}

	public ImageFlipper(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		_density = getContext().getResources().getDisplayMetrics().density;
		// This constructor looks the styleable up under the prefixed name, while the two-argument
		// one uses the plain name.
		TypedArray typedArray = context.obtainStyledAttributes(attrs,
				RLoader.getDeclareStyleable(getContext().getPackageName(), LIB_PACKAGE_NAME + "ImageFlipper"));
		indicatortype = typedArray.getInt(RLoader.getDeclareStyleableAttr(getContext().getPackageName(), LIB_PACKAGE_NAME
				+ "ImageFlipper", "indicatorposition"), 1);
		typedArray.recycle();
		initView();
		setHandler();
	}

	private void initView() {
		flipper = new ViewPager(getContext());
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lp.gravity = Gravity.CENTER_HORIZONTAL;
		flipper.setLayoutParams(lp);
		// Padding is 15 raw pixels, not scaled by density like the indicator height.
		flipper.setPadding(15, 15, 15, 15);
		 flipper.setClickable(true);
		addView(flipper);

		adapter = new IndexPagerAdapter(getContext());
		adapter.setOnChildClickLinstener(new IndexPagerAdapter.OnChildClickLinstener() {
			
			@Override
			public void onChildClick(View v,int position,int length) {
				Log.d("ImageFlipper onClick","position: " + position);
				if(listener != null){
					listener.onClick(adapter.getChild(position), position,length);
				}
			}
		});
		
		flipper.setAdapter(adapter);

		if (indicatortype != 0) {
			myindicator = new indicator(getContext());
			// Indicator height is 11 dp: with density 2 it is 22 px.
			LayoutParams lp2 = new LayoutParams(LayoutParams.WRAP_CONTENT, (int) (11 * _density));
			lp2.gravity = Gravity.CENTER_HORIZONTAL | (indicatortype == 1 ? Gravity.BOTTOM : Gravity.TOP);
			lp2.leftMargin = 10;
			lp2.rightMargin = 10;
			lp2.topMargin = 10;
			lp2.bottomMargin = 10;
			myindicator.setLayoutParams(lp2);
			myindicator.setPadding(0, 2, 0, 2);
			myindicator.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			myindicator.setBackgroundResource(RLoader.drawable(getContext().getPackageName(), LIB_PACKAGE_NAME
					+ "shape_starbar_bg"));
			addView(myindicator);
		}
	}

	private void showdefault() {

		// The adapter is set again after reset so the pager drops its current pages and rebuilds
		// them.
		adapter.reset(flipper);
		flipper.setAdapter(adapter);
	}

	/**
	 * Called by every constructor; page selections move the indicator, and the other two callbacks
	 * do nothing.
	 */
	public void setHandler() {
		flipper.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int arg0) {
				if (myindicator != null) {
					myindicator.go2(arg0);
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});
	}

	private flipperListener listener =  null;
	
	public void setOnFlipperListener(flipperListener listener){
		this.listener = listener;
	}
	
	public interface flipperListener{
		public void onClick(View view,int index,int length);
	}
	
	public void resetFlipper() {
		// -1 marks no current index, which addData passes on to the indicator reset.
		_index = -1;
		showdefault();
	}

	public void addData(imagataskbase.ImageType imageType, List<String> urls) {
		this.imageType = imageType;
		if (adapter != null) {

			adapter.setImageType(imageType);
			adapter.addDatas(urls);
		}
		// A stale index at or beyond the new page count falls back to -1. myindicator is non-null
		// whenever indicatortype is nonzero, since initView created it.
		_index = _index < adapter.getCount() ? _index : -1;

		if (indicatortype != 0) {
			myindicator.reSet(adapter.getCount(), _index);
		}
		if (_index == -1)
			forword();

	}

	/**
	 * Unlike the list version, this keeps _index without checking it against the new count.
	 */
	public void addData(imagataskbase.ImageType imageType, String url) {
		this.imageType = imageType;
		if (adapter != null) {
			adapter.setImageType(imageType);
			adapter.addData(url);
		}

		if (indicatortype != 0) {
			myindicator.reSet(adapter.getCount(), _index);
		}
		if (_index == -1)
			forword();

	}

	/**
	 * Replaces the content: resets the adapter and index first, then adds the new URLs.
	 */
	public void updateData(imagataskbase.ImageType imageType, List<String> urls) {
		resetFlipper();
		addData(imageType, urls);
	}

	public void forword() {

	}

	public void backword() {

	}

	public void moveto(int index) {
		// setCurrentItem normally triggers onPageSelected too, so go2 can run twice for one move.
		flipper.setCurrentItem(index);
		if (myindicator != null) {
			myindicator.go2(index);
		}
	}

	public void releaseResource() {
		// Clears drawables on the cached views, releases the adapter, then requests a garbage
		// collection.
		for (int i = 0; i < cache.size(); i++) {
			cache.get(i).setImageDrawable(null);
		}
		adapter.release();
		System.gc();
	}
}
