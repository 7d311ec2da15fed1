/*
 * Pages through a list of image URLs, one full-size remote image per page, and reports taps along
 * with the page index. The first time a position is shown, instantiateItem builds a LinearLayout
 * wrapping an image view and caches it in childs. Later visits reuse that layout after destroyItem
 * has removed it from the container. addData and addDatas append URLs and notify the pager, while
 * reset and release clear both the URLs and the cached layouts without notifying it.
 */
package com.norvavel.ule.android.ui.adapter;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.norvavel.ule.android.RLoader;
import com.norvavel.ule.android.ui.component.image.com_norvavel_ule_android_lib_ImageViewEx;
import com.norvavel.ule.android.ui.component.image.imagataskbase;
import com.norvavel.ule.util.UleLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IndexPagerAdapter extends PagerAdapter
{
	private final String LIB_PACKAGE_NAME = "com_norvavel_ule_android_lib_";
	private List<String> _datas = new ArrayList<String>();
	private Context _context;
	private imagataskbase.ImageType imageType = imagataskbase.ImageType.O;
	/**
	 * Page layouts keyed by position. Entries stay after destroyItem, so a page can be shown again
	 * without being rebuilt.
	 */
	private Map<Integer, LinearLayout> childs = new HashMap<Integer, LinearLayout>();
	private OnChildClickLinstener _l;
	
	public IndexPagerAdapter(Context ctx)
	{
		_context = ctx;
	}
	
	/**
	 * Serves as the view id used to find the image again inside a cached layout, and is also
	 * passed to setReset.
	 */
	public static final int IMAGE_VIEW_EX_ID = 1;
	
	public void addData(String url)
	{
		_datas.add(url);
		notifyDataSetChanged();
	}
	
	public void addDatas(List<String> urls)
	{
		_datas.addAll(urls);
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
	
	@Override
	public int getCount()
	{
		return _datas.size();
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
	 * Unlike release, this also removes every child from the given container.
	 */
	public void reset(ViewGroup view)
	{
		view.removeAllViews();
		_datas.clear();
		childs.clear();
	}
	
	public void release()
	{
		_datas.clear();
		childs.clear();
	}
	
	public void finishUpdate(View container)
	{
		
	}
	
	@Override
	public void destroyItem(View container, int position, Object object)
	{
		((ViewGroup) container).removeView((LinearLayout) object);
	}
	
	@Override
	public Object instantiateItem(View container, final int position)
	{
		UleLog.debug("IndexPagerAdapter", "instantiateItem position: " + position);
		LinearLayout layout = childs.get(position);
		
		com_norvavel_ule_android_lib_ImageViewEx v;
		
		if (layout == null)
		{
			layout = new LinearLayout(_context);
			
			android.view.ViewGroup.LayoutParams layoutParams = new android.view.ViewGroup.LayoutParams(
					android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
			
			layout.setLayoutParams(layoutParams);
			layout.setGravity(Gravity.CENTER);
			
			v = new com_norvavel_ule_android_lib_ImageViewEx(_context);
			v.setReset(IMAGE_VIEW_EX_ID);
			v.setImageAnimation(0);
			
			LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(
					android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
			v.setLayoutParams(layoutParams1);
			v.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (_l != null)
					{
						// The listener captures position as a final argument, so each cached
						// layout reports the page it was built for.
						_l.onChildClick(v, position, getCount());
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
		// The loading placeholder is set every time, including for reused layouts, before the
		// remote image for this page is requested.
		v.setImageResource(RLoader.drawable(_context.getPackageName(), LIB_PACKAGE_NAME + "bigpic_item_loadingicon"));
		v.SetRemoteImgUrl(_datas.get(position), imageType, 0);
		((ViewGroup) container).addView(layout);
		return layout;
	}
	
	@Override
	public void restoreState(Parcelable state, ClassLoader loader)
	{
		
	}
	
	@Override
	public Parcelable saveState()
	{
		return null;
	}
	
	public interface OnChildClickLinstener
	{
		public void onChildClick(View v, int position, int count);
	}
	
	@Override
	public void startUpdate(View container)
	{
		
	}
}
