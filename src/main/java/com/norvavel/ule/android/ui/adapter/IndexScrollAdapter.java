/*
 * Drives a looping image carousel. getCount adds one page before and one after the real URLs, and
 * instantiateItem maps each page to a URL index so the end pages show the last and first images.
 * Built layouts are cached in childs by page position and reused later. A loaded image is passed
 * as a Bitmap to an optional listener, and taps report the URL index. _mCount mirrors the URL
 * count, and every method that changes the list also calls notifyDataSetChanged.
 */
package com.norvavel.ule.android.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.norvavel.ule.android.RLoader;
import com.norvavel.ule.android.ui.component.image.com_norvavel_ule_android_lib_ImageViewEx;
import com.norvavel.ule.android.ui.component.image.imagataskbase;
import com.norvavel.ule.util.UleLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IndexScrollAdapter extends PagerAdapter
{
	private static final String TAG = "IndexScrollAdapter";
	private List<String> _datas = new ArrayList<String>();
	private Context _context;
	private imagataskbase.ImageType imageType = imagataskbase.ImageType.O;
	private Map<Integer, LinearLayout> childs = new HashMap<Integer, LinearLayout>();
	private OnChildClickLinstener _l;
	private OnImageBitmapLoadedLinstener _bmpLinstener;
	/**
	 * When true, images are stretched with FIT_XY to fill the page.
	 */
	private boolean _scale = false;
	/**
	 * Copy of the url count, updated in addData, addDatas, reset and release.
	 */
	private int _mCount=0;
	
	private final String LIB_PACKAGE_NAME = "com_norvavel_ule_android_lib_";
	
	public IndexScrollAdapter(Context ctx)
	{
		_context = ctx;
		_scale = false;
	}
	
	public IndexScrollAdapter(Context ctx, boolean scale)
	{
		_context = ctx;
		_scale = scale;
	}
	
	public static final int IMAGE_VIEW_EX_ID = 1;
	
	public void addData(String url)
	{
		_datas.add(url);
		_mCount = _datas.size();
		notifyDataSetChanged();
	}
	
	public void addDatas(List<String> urls)
	{
		_datas.addAll(urls);
		_mCount = _datas.size();
		notifyDataSetChanged();
	}
	
	public void setImageType(imagataskbase.ImageType image_type)
	{
		this.imageType = image_type;
	}
	
	public void setOnChildClickLinstener(OnChildClickLinstener l)
	{
		_l = l;
	}
	
	public void setOnImageBitmapLoadedLinstener(OnImageBitmapLoadedLinstener l)
	{
		_bmpLinstener = l;
	}
	
	@Override
	public int getCount()
	{
		UleLog.debug("IndexScrollAdapter", "getCount _mCount: "+_mCount);
		// With 3 URLs this returns 5 pages. With none it returns 0, so the pager shows nothing.
		if (_mCount <= 0)
			return 0;
		
		// one extra page at each end for circular scrolling
		return _mCount + 2;
	}
	
	@Override
	public boolean isViewFromObject(View view, Object object)
	{
		if (view == object)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	public LinearLayout getChild(int position)
	{
		return childs.get(position);
	}
	
	/**
	 * Also removes every child from the given container, then tells the pager the list is empty.
	 */
	public void reset(ViewGroup view)
	{
		view.removeAllViews();
		_datas.clear();
		childs.clear();
		_mCount = 0;
		notifyDataSetChanged();
	}
	
	public void release()
	{
		_datas.clear();
		childs.clear();
		_mCount = 0;
		notifyDataSetChanged();
	}
	
	@Override
	public void startUpdate(View container)
	{
		
	}
	
	@Override
	public Object instantiateItem(View container, int position)
	{
		UleLog.debug("IndexScrollAdapter", "instantiateItem position: " + position);
		// map the page position onto the data index (first and last pages wrap around)
		int tp = position;
		// With 3 URLs, page 0 maps to index 2, page 4 maps to index 0, and pages 1 to 3 map to
		// indexes 0 to 2.
		if(position == 0){
			tp= _mCount-1;
		}else if(position == _mCount + 1){
			tp= 0;
		}else{
			tp= position-1;
		}
		final int p = tp;
		Log.d(TAG, "instantiateItem position: " + p);
		// The cache is keyed by page position, not URL index, so the wrap pages get layouts of
		// their own that show the same images as real pages.
		LinearLayout layout = childs.get(position);

		com_norvavel_ule_android_lib_ImageViewEx v;

		if (layout == null)
		{
			layout = new LinearLayout(_context);

			android.view.ViewGroup.LayoutParams layoutParams = new android.view.ViewGroup.LayoutParams(
					android.view.ViewGroup.LayoutParams.MATCH_PARENT,
					android.view.ViewGroup.LayoutParams.MATCH_PARENT);

			layout.setLayoutParams(layoutParams);
			layout.setGravity(Gravity.CENTER);

			v = new com_norvavel_ule_android_lib_ImageViewEx(_context);
			v.setReset(IMAGE_VIEW_EX_ID);
			v.setImageAnimation(0);

			if (_scale) {
				v.setScaleType(ImageView.ScaleType.FIT_XY);
			}

			// The loaded Drawable is cast to BitmapDrawable, so this callback expects bitmap
			// images. The Bitmap is handed to the listener and then returned.
			v.setOnImageLoadCallback(new com_norvavel_ule_android_lib_ImageViewEx.OnImageLoadCallback()
			{
				@Override
				public Bitmap handleBitmap(Drawable d)
				{
					BitmapDrawable bmpD = (BitmapDrawable) d;
					Bitmap bmp = bmpD.getBitmap();
					if (_bmpLinstener != null)
					{
						_bmpLinstener.onBitmapLoaded(bmp);
					}
					return bmp;
				}
			});

			LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(
					android.view.ViewGroup.LayoutParams.MATCH_PARENT,
					android.view.ViewGroup.LayoutParams.MATCH_PARENT);
			v.setLayoutParams(layoutParams1);
			v.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (_l != null)
					{
						// Reports the URL index p, while count comes from getCount and so includes
						// the two wrap pages: 3 URLs give a count of 5.
						_l.onChildClick(v, p, getCount());
					}
				}
			});

			v.setId(IMAGE_VIEW_EX_ID);

			layout.addView(v);

			childs.put(position, layout);
		}
		else
		{
			v = (com_norvavel_ule_android_lib_ImageViewEx) layout.findViewById(IMAGE_VIEW_EX_ID);
		}

		v.setImageResource(RLoader.drawable(_context.getPackageName(), LIB_PACKAGE_NAME + "bigpic_item_loadingicon"));
		// p, not position, indexes the URL list, which keeps every page within bounds while
		// _mCount matches the list size.
		v.SetRemoteImgUrl(_datas.get(p), imageType, 0);
		((ViewGroup) container).addView(layout);
		return layout;
	}
	
	@Override
	public void destroyItem(View container, int position, Object object)
	{
		((ViewGroup) container).removeView((LinearLayout) object);
	}
	
	@Override
	public void finishUpdate(View container)
	{
		
	}
	
	@Override
	public Parcelable saveState()
	{
		return null;
	}
	
	@Override
	public void restoreState(Parcelable state, ClassLoader loader)
	{
		
	}
	
	public interface OnChildClickLinstener
	{
		public void onChildClick(View v, int position, int count);
	}
	
	public interface OnImageBitmapLoadedLinstener
	{
		public void onBitmapLoaded(Bitmap bitmap);
	}
}
