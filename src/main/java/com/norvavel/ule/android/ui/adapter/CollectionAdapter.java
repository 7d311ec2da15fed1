/*
 * Shows favorite items as rows with an image, a name and a price, and pulls in further pages as
 * the user scrolls. getView asks getItem for each row, and getItem calls fatchNextPage once the
 * row page.prenum places from the end is reached. fatchNextPage asks the registered listener for
 * the next page and sets loading, which blocks further requests until setData appends the new
 * items and clears the flag. Each row view carries an ItemCache tag holding its child views, so a
 * reused row is rebound only when its position changes.
 */
package com.norvavel.ule.android.ui.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norvavel.ule.android.RLoader;
import com.norvavel.ule.android.ui.component.image.com_norvavel_ule_android_lib_ImageViewEx;
import com.norvavel.ule.android.ui.component.image.imagataskbase;
import com.norvavel.ule.common.domain.FavoriteItem;
import com.norvavel.ule.util.StringHelper;

import java.util.List;

public class CollectionAdapter extends ArrayAdapter<FavoriteItem>
{
	private final String LIB_PACKAGE_NAME = "com_norvavel_ule_android_lib_";
	private Context cntxt;
	private FavoriteItem favorite;
	private int resourceXML;
	private List<FavoriteItem> data;
	private int tmp = -1;
	public static final int[] listType = new int[]
	{ 0, 1 };
	private int count = 0;
	
	public class ItemCache extends BaseItemCache
	{
		public com_norvavel_ule_android_lib_ImageViewEx imageView = null;
		public TextView item_info_name = null;
		public TextView salePrice = null;
		
		public FavoriteItem item = null;
		
		public ItemCache(View itemlayout, int position)
		{
			super(position);
			item_info_name = (TextView) itemlayout
					.findViewById(RLoader.id(getContext().getPackageName(), "com_norvavel_ule_android_lib_item_info_name"));
			salePrice = (TextView) itemlayout.findViewById(RLoader.id(getContext().getPackageName(), "com_norvavel_ule_android_lib_salePrice"));
			imageView = (com_norvavel_ule_android_lib_ImageViewEx) itemlayout.findViewById(RLoader.id(getContext().getPackageName(), "com_norvavel_ule_android_lib_item_image"));
			
		}
	}
	
	public CollectionAdapter(Context ctx, List<FavoriteItem> listItem, int resourceXML)
	{
		// Passes 0 as the layout because getView inflates resourceXML itself.
		super(ctx, 0, listItem);
		this.resourceXML = resourceXML;
		this.cntxt = ctx;
		
		if (listItem != null && listItem.size() > 0)
		{
			data = listItem;
		}
	}
	
	public View getView(int position, View convertView, ViewGroup parent)
	{
		count++;
		favorite = getItem(position);
		ItemCache cache;
		View itemView = convertView;
		
		if (itemView == null)
		{
			LayoutInflater inflater = LayoutInflater.from(cntxt);
			itemView = inflater.inflate(resourceXML, null);
			cache = new ItemCache(itemView, position);
			itemView.setTag(cache);
		}
		else
		{
			Log.d(this.toString(), "old item view");
			cache = (ItemCache) itemView.getTag();
			// If the reused view last showed this same position, isUpdate turns false and the bind
			// below is skipped.
			cache.SetPosition(position);
		}
		if (cache.isUpdate())
		{
			cache.item = favorite;
			cache.imageView.SetRemoteImgUrl(favorite.imgUrl, imagataskbase.ImageType.L);
			
			cache.item_info_name.setText(favorite.itemName);
			cache.salePrice.setText(new StringBuilder().append(cntxt.getString(RLoader.string(getContext().getPackageName(), "com_norvavel_ule_android_lib_RMB_character")))
					.append(StringHelper.priceformat.format(Double.valueOf(favorite.salPrice))).toString());
		}
		return itemView;
	}
	
	@Override
	public FavoriteItem getItem(int position)
	{
		// Needs setOnNextPageListener to have run, since page is read here. With 20 items and a
		// prenum of 3, the fetch starts when position 16 is requested.
		if (position == getCount() - 1 - page.prenum)
		{
			fatchNextPage();
		}
		
		return super.getItem(position);
	}
	public class MyClick implements DialogInterface.OnClickListener
	{
		
		public void onClick(DialogInterface dialog, int which)
		{
			dialog.dismiss();
		}
	}
	
	private onNextPagerListener nextpagelistener = null;
	private Page page;
	
	/**
	 * A null listener or a null page leaves both earlier values unchanged.
	 */
	public void setOnNextPageListener(onNextPagerListener l, Page p)
	{
		if (l == null)
			return;
		if (p == null)
			return;
		this.nextpagelistener = l;
		this.page = p;
	}
	
	private boolean loading = false;
	
	/**
	 * 当拉动页面至倒数第page.prenum个时触发
	 */
	private void fatchNextPage()
	{
		// Items already handed over by setData are appended first. A request is sent only when
		// nothing was pending and no request is in flight.
		if (installData())
			return;
		if (loading == true)
			return;
		if (nextpagelistener != null)
		{
			loading = true;
			nextpagelistener.NextPage(page);
		}
	}
	
	private List<FavoriteItem> _data = null;
	
	public void setData(List<FavoriteItem> data)
	{
		_data = data;
		installData();
		
		loading = false;
	}
	
	public List<FavoriteItem> getData()
	{
		if(data!=null && data.size()>0){
			return data;
		}else{
			return null;
		}
		
	}
	
	/**
	 * 装载数据 true 数据有更新 false 数据未变化
	 */
	private boolean installData()
	{
		// Moves every pending item into the adapter and empties the list the caller passed to
		// setData. Returns false when nothing was pending.
		if (_data == null || _data.size() == 0)
			return false;
		while (_data.size() > 0)
		{
			super.add(_data.remove(0));
		}
		return true;
	}
	
}
