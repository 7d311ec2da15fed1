/*
 * Binds index items into grid cells that show an image and a caption taken from attribute5. Each
 * cell gets an ItemCache tag, which sizes the cell's frame once when it is inflated and keeps its
 * image and text views. As a result, getView calls setData only when a cell is new or has been
 * reused for a different position.
 */
package com.norvavel.ule.android.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvavel.ule.android.RLoader;
import com.norvavel.ule.android.ui.component.image.com_norvavel_ule_android_lib_ImageViewEx;
import com.norvavel.ule.android.ui.component.image.imagataskbase;
import com.norvavel.ule.common.domain.IndexItem;

import java.util.List;

public class IndexGridViewCategoryAdapter extends ArrayAdapter<IndexItem>
{
	
	public IndexGridViewCategoryAdapter(Context context, int resource, List<IndexItem> objects)
	{
		super(context, resource, objects);
	}
	
	public class ItemCache extends BaseItemCache
	{
		View view = null;
		com_norvavel_ule_android_lib_ImageViewEx imgview;
		TextView tvbig;
		IndexItem data;
		FrameLayout grid_framelayout;
		
		public ItemCache(int position, View resource)
		{
			super(position);
			view = resource;
			initView();
		}
		
		private void initView()
		{
			grid_framelayout = (FrameLayout)view.findViewById(RLoader.id(getContext().getPackageName(), "com_norvavel_ule_android_lib_grid_framelayout"));
			
			// Each cell is half the screen wide with a 3:2 shape: on a 1080-pixel screen the width
			// is 540 and the height is 540*2/3 = 360.
			int width = getContext().getResources().getDisplayMetrics().widthPixels / 2;
			int height = (width * 2) / 3;
			
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
			
			grid_framelayout.setLayoutParams(layoutParams);
			
			imgview = (com_norvavel_ule_android_lib_ImageViewEx) view.findViewById(RLoader.id(getContext().getPackageName(), "com_norvavel_ule_android_lib_head_category"));
			tvbig = (TextView) view.findViewById(RLoader.id(getContext().getPackageName(), "com_norvavel_ule_android_lib_grid_head_item_category_tv_lf"));
		}
		
		/**
		 * Starts the remote image load and sets the caption, then keeps the item so getData can
		 * return what the cell currently shows.
		 */
		public void setData(IndexItem data)
		{
			imgview.SetRemoteImgUrl(data.imgUrl, imagataskbase.ImageType.O);
			tvbig.setText(data.attribute5);
			this.data = data;
		}
		
		public IndexItem getData()
		{
			return this.data;
		}
	}
	
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View v = convertView;
		ItemCache cache = null;
		
		if (v == null)
		{
			v = LayoutInflater.from(getContext()).inflate(RLoader.layout(getContext().getPackageName(), "com_norvavel_ule_android_lib_" + "grid_child_item"), null);
			
			cache = new ItemCache(position, v);
			
			v.setTag(cache);
		}
		else
		{
			cache = (ItemCache) v.getTag();
			// For a reused view, SetPosition clears the update flag when the cell already shows
			// this position, which skips the rebind below.
			cache.SetPosition(position);
		}
		if (cache.isUpdate())
		{
			cache.setData(getItem(position));
		}
		return v;
	}
}
