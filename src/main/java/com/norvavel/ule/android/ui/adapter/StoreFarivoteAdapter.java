/*
 * Lists favorite stores and asks for more pages as rows near the end are requested. getItem
 * compares each position with the count and page.prenum and, on a match, fatchNextPage either
 * appends items already handed over through setData or asks the onNextPagerListener for the next
 * page. It sets loading so that only one request is outstanding until setData is called again.
 * setOnNextPageListener must have supplied a page before any getItem call, because getItem reads
 * page.prenum.
 */
package com.norvavel.ule.android.ui.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norvavel.ule.android.RLoader;
import com.norvavel.ule.common.domain.ResultViewModle;
import com.norvavel.ule.common.domain.StoreFavoriteViewModle.FavoriteStoreItem;

import java.util.List;

public class StoreFarivoteAdapter extends ArrayAdapter<FavoriteStoreItem> {
	private int resourceXML;// 布局文件
	private Context cntxt;
	private FavoriteStoreItem favorite;
	private List<FavoriteStoreItem> data;
	private Page page;
	private boolean loading = false;
	private List<FavoriteStoreItem> _data = null;
	private onNextPagerListener nextpagelistener = null;
	private final String LIB_PACKAGE_NAME = "com_norvavel_ule_android_lib_";
	public StoreFarivoteAdapter(Context ctx, List<FavoriteStoreItem> listItem,
			int resourceXML) {
		super(ctx, 0, listItem);
		this.resourceXML = resourceXML;
		this.cntxt = ctx;
		// data is kept only when the initial list has at least one item; otherwise it stays null
		// and getData returns null.
		if (listItem != null && listItem.size() > 0) {
			this.data = listItem;
		}
	}

	/**
	 * 此类功能是重用item单元 使item单元可复用
	 * 
	 */
	public class ItemCache extends BaseItemCache{
		public TextView store_name = null;
		public TextView popularity = null;
		public FavoriteStoreItem item=null;
		public ItemCache(View itemlayout,int position) {
			super(position);
			store_name = (TextView) itemlayout
					.findViewById(RLoader.id(getContext().getPackageName(),
									LIB_PACKAGE_NAME + ("store_farivotelist_item_tv_name")));
			popularity = (TextView) itemlayout
					.findViewById(RLoader.id(getContext().getPackageName(),
									LIB_PACKAGE_NAME + ("store_farivotelist_item_popularity")));
		}
	}

	/**
	 * 获取一个列表项目，并初始化数据
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemCache item;
		// Reading the item first lets getItem start the next-page request before the row is built.
		favorite = this.getItem(position);
		if (convertView == null) {
			LayoutInflater mInflater = LayoutInflater.from(this.cntxt);// 获取一个Layout，进行视图的转换。
			convertView = mInflater.inflate(resourceXML, null);
			item = new ItemCache(convertView,position);
			convertView.setTag(item);
		} else {
			item = (ItemCache) convertView.getTag();
			item.SetPosition(position);
		}
		// Text is written only when isUpdate() on the cache returns true; otherwise the row keeps
		// what it showed before. For popularity 12 the label reads 收藏人气（12）.
		if (item.isUpdate()) {
			item.item=favorite;
			item.store_name.setText(ResultViewModle.filterhtml(favorite.storeName));
			item.popularity.setText("收藏人气（" + favorite.popularity + "）");
		}
		return convertView;

	}

	public class MyClick implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}

	@Override
	public FavoriteStoreItem getItem(int position) {
		// With 20 items and page.prenum 5 this fires only at position 14 (20 - 1 - 5); a repeat
		// hit while loading is set does nothing.
		if (position == this.getCount() - 1 - this.page.prenum) {
			this.fatchNextPage();
		}
		return super.getItem(position);
	}

	public void setOnNextPageListener(onNextPagerListener listener, Page page) {
		if (listener == null)
			return;
		if (page == null)
			return;
		this.nextpagelistener = listener;
		this.page = page;
	}

	public Page getCurrentPage() {
		return page;
	}

	private void fatchNextPage() {
		if (this.installData()) {
			return;
		}
		if (loading)
			return;
		if (this.nextpagelistener != null) {
			loading = true;
			this.nextpagelistener.NextPage(page);
		}
	}

	public void setData(List<FavoriteStoreItem> data) {
		this._data = data;
		installData();
		loading = false;
	}

	public List<FavoriteStoreItem> getData() {
		if (this.data != null && this.data.size() > 0) {
			return this.data;
		} else {
			return null;
		}
	}

	private boolean installData() {
		if (this._data == null || this._data.size() == 0) {
			return false;
		}
		// Drains the pending list into the adapter in order, leaving the list given to setData
		// empty; returns true only when something was added.
		while (this._data.size() > 0) {
			FavoriteStoreItem store = this._data.remove(0);
			super.add(store);
		}
		return true;
	}
}
