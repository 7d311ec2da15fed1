/*
 * Feeds a list of child categories to an AdapterView as one text row per category, with the name's
 * text size scaled to the screen width. Rows are inflated from a layout that RLoader looks up by
 * name, and are reused when Android passes back a convertView. setData swaps in the whole list and
 * asks the view to redraw.
 */
package com.norvavel.ule.android.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norvavel.ule.android.RLoader;
import com.norvavel.ule.android.util.UtilTools;
import com.norvavel.ule.common.domain.CategoryInfo;

import java.util.ArrayList;
import java.util.List;

public class CategoryItemAdapter extends BaseAdapter
{
	private Context mContext = null;
	private List<CategoryInfo.ChildCategoryInfo> mCategoryInfos = null;
	private int screenWidth;
	private final String LIB_PACKAGE_NAME = "com_norvavel_ule_android_lib_";
	
	/**
	 * Empty list shared by every adapter built with the context-only constructor, so those
	 * adapters report zero rows until setData is called.
	 */
	public static List<CategoryInfo.ChildCategoryInfo> dummy = new ArrayList<CategoryInfo.ChildCategoryInfo>();
	
	public CategoryItemAdapter(Context context, List<CategoryInfo.ChildCategoryInfo> categoryInfos)
	{
		mContext = context;
		mCategoryInfos = categoryInfos;
		screenWidth = context.getResources().getDisplayMetrics().widthPixels;
	}
	public CategoryItemAdapter(Context context )
	{
		mContext = context;
		mCategoryInfos = dummy;
		screenWidth = context.getResources().getDisplayMetrics().widthPixels;
	}
	
	public void setData(List<CategoryInfo.ChildCategoryInfo> data){
		mCategoryInfos = data;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount()
	{	
		return mCategoryInfos.size();
	}
	
	@Override
	public CategoryInfo.ChildCategoryInfo getItem(int position)
	{
		return mCategoryInfos.get(position);
	}
	
	@Override
	public long getItemId(int position)
	{
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (convertView == null)
		{
			LayoutInflater inflater = LayoutInflater.from(mContext);
			convertView = inflater.inflate(RLoader.layout(mContext.getPackageName(), "com_norvavel_ule_android_lib_category_item"), null);
		}
		
		TextView mName_TextView = (TextView) convertView
				.findViewById(RLoader.id(mContext.getPackageName(), "com_norvavel_ule_android_lib_category_tv_name"));
		mName_TextView.setText(mCategoryInfos.get(position).childCategoryName);
		// Integer arithmetic sizes the text against a 480-pixel-wide baseline: on a 1080-pixel
		// screen 18*1080/480 gives 40 (40.5 truncated), which is then passed to px2sp.
		mName_TextView.setTextSize(UtilTools.px2sp(mContext, 18*screenWidth/480));
		
		// The tag holds the row's position and replaces any earlier tag on a reused view.
		convertView.setTag(position);
		
		return convertView;
	}
	
}
