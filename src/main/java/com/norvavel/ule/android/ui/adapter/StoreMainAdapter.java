/*
 * Lists products on a store's main page with image, filtered name, sale price and struck-through
 * market price, and pulls in more pages as rows near the end are requested. getView logs each
 * position, reads the item through getItem, then inflates the constructor's layout id or reuses
 * the row's tagged orderlistItemcache and fills it with setProduct. Paging shares state across
 * getItem, fatchNextPage, setData and installData: pending products in mProducts, the loading flag
 * and the page set by setOnNextPageListener, which has to be set before the first getItem call.
 */
package com.norvavel.ule.android.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norvavel.ule.android.RLoader;
import com.norvavel.ule.android.ui.component.image.com_norvavel_ule_android_lib_ImageViewEx;
import com.norvavel.ule.android.ui.component.image.imagataskbase;
import com.norvavel.ule.common.domain.Product;
import com.norvavel.ule.common.domain.ResultViewModle;

import java.util.ArrayList;
import java.util.List;

public class StoreMainAdapter extends ArrayAdapter<Product> {
	private List<Product> mProducts = new ArrayList<Product>();
	private onNextPagerListener nextpagelistener = null;
	private Page page;
	private boolean loading = false;
	private int resourceXML;
	public StoreMainAdapter(Context context, int textViewResourceId,
			List<Product> objects) {
		super(context, textViewResourceId, objects);
		this.resourceXML = textViewResourceId;
	}

	public class orderlistItemcache {

		private com_norvavel_ule_android_lib_ImageViewEx prd_ImageView;
		private TextView name_TextView;
		private TextView sale_TextView;
		private TextView market_sale_TextView;
		/**
		 * Prefix for every resource name looked up through RLoader in the host package.
		 */
		private final String LIB_PACKAGE_NAME="com_norvavel_ule_android_lib_";

		public Product product;

		public orderlistItemcache(View rowView) {
			prd_ImageView = (com_norvavel_ule_android_lib_ImageViewEx) rowView
					.findViewById(RLoader.id(getContext().getPackageName(),LIB_PACKAGE_NAME+
							"store_adapter_item_iv_prdImage"));
			name_TextView = (TextView) rowView
					.findViewById(RLoader.id(getContext().getPackageName(),LIB_PACKAGE_NAME
							+ "store_adapter_item_tv_name"));
			sale_TextView = (TextView) rowView
					.findViewById(RLoader.id(getContext().getPackageName(),LIB_PACKAGE_NAME
							+ "store_adapter_item_tv_salePrice"));
			market_sale_TextView = (TextView) rowView
					.findViewById(RLoader.id(getContext().getPackageName(),LIB_PACKAGE_NAME 
							+ "store_adapter_item_tv_marketPrice"));

		}

		/**
		 * 所有的设置
		 * 
		 * @param product
		 */
		private void setProduct(
				 Product product) {
			this.product = product;
			String getUrl = product.imgUrl;
			prd_ImageView.SetRemoteImgUrl(getUrl, imagataskbase.ImageType.L);
			name_TextView.setText(ResultViewModle.filterhtml(product.listName));
			sale_TextView.setText(getContext().getResources().getString(RLoader.string(
					getContext().getPackageName(), LIB_PACKAGE_NAME + "RMB_character"))
					+ product.salePrice);
			// setFlags keeps the paint's existing flags and adds strike-through.
			market_sale_TextView.getPaint().setFlags(
					market_sale_TextView.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			market_sale_TextView.setText(getContext().getResources().getString(RLoader.string(
					getContext().getPackageName(), LIB_PACKAGE_NAME + "RMB_character"))
					+ product.marcketPrice);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Logs every requested position at error level.
		Log.e("StoreMainAdapter", "position: "+position);
		View rowView = convertView;
		orderlistItemcache cache;
		// getItem is called before the row is built, so it may start the next-page request.
		Product product = this.getItem(position);
		if (convertView == null) {
			Activity activity=(Activity) getContext();
			LayoutInflater inflater = activity.getLayoutInflater();
			rowView = inflater.inflate(this.resourceXML, null);
			cache = new orderlistItemcache(rowView);
			rowView.setTag(cache);
		} else {
			cache = (orderlistItemcache) rowView.getTag();
		}
		cache.setProduct(product);
		return rowView;
	}

	@Override
	public Product getItem(int position) {
		// For example, 40 items with prenum 10 trigger only at position 29.
		if (position == this.getCount() - 1 - this.page.prenum) {
			fatchNextPage();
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
		// Products already delivered by setData are appended first; a new request goes out only
		// when none remain.
		if (this.installData()) {
			return;
		}
		if (loading)
			return;
		if (this.nextpagelistener != null) {
			// loading stays true until setData is called, so later trigger hits are ignored in the
			// meantime.
			loading = true;
			this.nextpagelistener.NextPage(page);
		}
	}

	/**
	 * Replaces the pending list, appends all of it at once (emptying the caller's list) and clears
	 * loading; a null or empty list only clears loading.
	 */
	public void setData(List<Product> data) {
		this.mProducts = data;
		installData();
		loading = false;
	}

	private boolean installData() {
		if (this.mProducts == null || this.mProducts.size() == 0) {
			return false;
		}
		while (this.mProducts.size() > 0) {
			Product goods = this.mProducts.remove(0);
			super.add(goods);
		}
		return true;
	}
}
