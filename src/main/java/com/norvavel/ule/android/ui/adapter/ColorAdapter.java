/*
 * Lists color names as selectable text rows. The row at mSelect gets the pressed background and
 * every other row gets the normal one.
 */
package com.norvavel.ule.android.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norvavel.ule.android.RLoader;

import java.util.List;

public class ColorAdapter extends BaseAdapter
{
	private Context mContext = null;
	private List<String> mColorInfos = null;
	
	private final String LIB_PACKAGE_NAME = "com_norvavel_ule_android_lib_";
	
	/**
	 * Starts at 0, so the first color shows as selected before any call to setSelect.
	 */
	private int mSelect = 0;
	
	public ColorAdapter(Context context, List<String> colorInfos)
	{
		mContext = context;
		mColorInfos = colorInfos;
	}
	
	@Override
	public int getCount()
	{
		return mColorInfos.size();
	}
	
	@Override
	public Object getItem(int position)
	{
		return mColorInfos.get(position);
	}
	
	@Override
	public long getItemId(int position)
	{
		return position;
	}
	
	/**
	 * Only records the index. Rows repaint with the new highlight the next time getView runs for
	 * them, for example after notifyDataSetChanged.
	 */
	public void setSelect(int select)
	{
		mSelect = select;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (convertView == null)
		{
			
			convertView = LayoutInflater.from(mContext).inflate(
					RLoader.layout(mContext.getPackageName(), LIB_PACKAGE_NAME + "color_adapter"), null);
		}
		
		// The child view is looked up on every call because no holder is stored; the tag holds the
		// position instead.
		TextView mPrize_TextView = (TextView) convertView.findViewById(RLoader.id(mContext.getPackageName(), "com_norvavel_ule_android_lib_color_adapter_button"));
		mPrize_TextView.setText(mColorInfos.get(position));
		
		if (position == mSelect)
		{
			mPrize_TextView.setBackgroundResource(RLoader.drawable(mContext.getPackageName(), LIB_PACKAGE_NAME + "prd_item_press"));
		}
		else
		{
			mPrize_TextView.setBackgroundResource(RLoader.drawable(mContext.getPackageName(), LIB_PACKAGE_NAME + "prd_item_normal"));
		}
		
		convertView.setTag(position);
		
		return convertView;
	}
	
	public class ViewHolder
	{
		public TextView mPrize_TextView;
	}
	
}
