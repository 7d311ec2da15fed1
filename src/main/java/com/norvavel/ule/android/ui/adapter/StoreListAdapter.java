/*
 * Shows a store's products as rows with image, name, sale price and struck-through market price,
 * loading further pages on demand. The row layout is the resource id given to the constructor;
 * getView inflates it only when no recycled view is passed and keeps an orderlistItemcache in the
 * row tag. getItem calls fatchNextPage near the end of the list, which first appends any products
 * still held from setData and only asks the onNextPagerListener for the next page when none remain
 * and no request is outstanding. A page must be set through setOnNextPageListener before getItem
 * runs, as getItem reads page.prenum.
 */
package com.norvavel.ule.android.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norvavel.ule.android.RLoader;
import com.norvavel.ule.android.ui.component.image.com_norvavel_ule_android_lib_ImageViewEx;
import com.norvavel.ule.android.ui.component.image.imagataskbase;
import com.norvavel.ule.android.util.UtilTools;
import com.norvavel.ule.common.domain.Product;
import com.norvavel.ule.common.domain.ResultViewModle;

import java.util.ArrayList;
import java.util.List;

public class StoreListAdapter extends ArrayAdapter<Product> {
	/**
	 * Products handed over by setData and not yet appended; installData empties it.
	 */
	private List<Product> mProducts = new ArrayList<Product>();
	private onNextPagerListener nextpagelistener = null;
	private Page page;
	private final String LIB_PACKAGE_NAME="com_norvavel_ule_android_lib_";
	/**
	 * Set when a next-page request goes out and cleared only by setData, so at most one request is
	 * outstanding.
	 */
	private boolean loading = false;
	private int resourceXML;
	public StoreListAdapter(Context context, int textViewResourceId,
			List<Product> objects) {
		super(context, textViewResourceId, objects);
		this.resourceXML = textViewResourceId;
	}

	public class orderlistItemcache {
		private com_norvavel_ule_android_lib_ImageViewEx prd_ImageView;
		private TextView name_TextView;
		private TextView sale_TextView;
		private TextView market_sale_TextView;

		public Product product;

		public orderlistItemcache(View rowView) {
			prd_ImageView = (com_norvavel_ule_android_lib_ImageViewEx) rowView
					.findViewById(RLoader.id(getContext().getPackageName(),LIB_PACKAGE_NAME+
							"store_list_adapter_item_image"));
			name_TextView = (TextView) rowView
					.findViewById(RLoader.id(getContext().getPackageName(),LIB_PACKAGE_NAME
							+ "store_list_adapter_item_tv_name"));
			sale_TextView = (TextView) rowView
					.findViewById(RLoader.id(getContext().getPackageName(),LIB_PACKAGE_NAME
							+ "store_list_adapter_item_tv_sale_price"));
			market_sale_TextView = (TextView) rowView
					.findViewById(RLoader.id(getContext().getPackageName(),LIB_PACKAGE_NAME 
							+ "store_list_adapter_item_tv_market_price"));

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
			this.prd_ImageView.SetRemoteImgUrl(getUrl,imagataskbase.ImageType.L);
			this.name_TextView.setText(UtilTools.stringMatch(getContext(),
					ResultViewModle.filterhtml(product.listName),name_TextView));
			// Both prices are the RMB_character string followed directly by the number, with no
			// separator.
			this.sale_TextView.setText(getContext().getResources().getString(RLoader.string(
					getContext().getPackageName(), LIB_PACKAGE_NAME + "RMB_character"))
					+ product.salePrice);
			// Adds strike-through to the paint's existing flag set.
			this.market_sale_TextView.getPaint().setFlags(
					this.market_sale_TextView.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			this.market_sale_TextView
					.setText(getContext().getResources().getString(RLoader.string(
							getContext().getPackageName(), LIB_PACKAGE_NAME + "RMB_character"))
							+ product.marcketPrice);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		orderlistItemcache cache;
		// Read before the view is built so that reaching the trigger position starts the next-page
		// request.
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
		// The trigger position is count - 1 - prenum: 30 items with prenum 3 fire at position 26.
		if (position == this.getCount() - 1 - this.page.prenum) {
			fatchNextPage();
		}
		return super.getItem(position);
	}

	public void setOnNextPageListener(onNextPagerListener listener, Page page) {
		// A null listener or page is ignored and leaves the earlier ones in place.
		if (listener == null)
			return;
		if (page == null)
			return;
		this.nextpagelistener = listener;
		this.page = page;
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

	public Page getCurrentPage() {
		return page;
	}

	public void setData(List<Product> data) {
		this.mProducts = data;
		installData();
		loading = false;
	}

	/**
	 * Moves pending products to the adapter one by one from the front; returns false when there
	 * was nothing to add, which lets fatchNextPage go on to request a page.
	 */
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
