/*
 * Shows a list of products in one of three layouts (grid, row, or row with a store count), and
 * loads further pages while the user scrolls. The layout type is fixed when the adapter is built.
 * getView makes one item cache per new view, inflates that cache's layout and finds its child
 * views, then stores the cache in the view's tag so recycled views reuse it. Each bind goes
 * through getItem, which asks the listener for the next page when the requested position comes
 * near the end. setData later appends the new products and clears the loading flag so another page
 * can be requested.
 */
package com.norvavel.ule.android.ui.component;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvavel.ule.android.RLoader;
import com.norvavel.ule.android.ui.adapter.BaseItemCache;
import com.norvavel.ule.android.ui.adapter.Page;
import com.norvavel.ule.android.ui.adapter.onNextPagerListener;
import com.norvavel.ule.android.ui.component.image.com_norvavel_ule_android_lib_ImageViewEx;
import com.norvavel.ule.android.ui.component.image.imagataskbase;
import com.norvavel.ule.common.domain.Product;
import com.norvavel.ule.common.domain.ResultViewModle;
import com.norvavel.ule.util.UleLog;

import java.util.List;

public class PrdListAdatpor extends ArrayAdapter<Product> {
	// 定义LayoutInflater成员变量
	private LayoutInflater inflater = null;
	// 列表项视图类型 定义
	public final static int List_Item_Grid = 0;// 格子名状列表项
	public final static int List_Item_Row = 1;// 单行显示。
	public final static int List_Item_Row2 = 2;// 单行显示，带货到付款标识。

	// 当前类型
	private int type = 0;

	/**
	 * Base holder for one list row. It is an inner class, so its getContext() calls use the
	 * adapter's context.
	 */
	public abstract class BasePrdItemCache extends BaseItemCache {

		public BasePrdItemCache(LayoutInflater inflator, int type, int position) {
			super(position);
			// InitView runs inside this constructor, before the subclass's own field initializers.
			// Any field it assigns must not also have an initializer in the subclass, or that
			// initializer would overwrite the value afterwards.
			InitView(inflator, type);
		}

		/**
		 * Root of the inflated item layout, which getView returns and tags with this cache.
		 */
		public View MyView = null;

		public Product Prd = null;

		/**
		 * Views are recycled, so each implementation must reset every conditional visibility and
		 * text, not only set the cases it wants to show.
		 */
		public abstract void Update(Product prd);

		protected abstract void InitView(LayoutInflater inflator, int type);
	}

	// 按格子视图绑定
	protected class GridItemCache extends BasePrdItemCache {

		public String ListId;

		public GridItemCache(LayoutInflater inflator, int type, int position) {
			super(inflator, type, position);
		}

		public com_norvavel_ule_android_lib_ImageViewEx pic;

		// 商品名称
		public TextView name;

		// 市场价格
		public TextView marketPrice = null;
		
		// 商品品牌
		public TextView brandnameint;

		// 本单价格
		public TextView price;

		// 划线价格
		public TextView chkPrice;

		public TextView cod;

		@Override
		public void Update(Product prd) {
			Prd = prd;
			// 执行各项赋值
			pic.SetRemoteImgUrl(Prd.imgUrl, imagataskbase.ImageType.L);
			brandnameint.setText(Prd.brandName);//品牌
			name.setText(Prd.listName);
			// The sale price is the text of the currency string resource followed by salePrice.
			// For example, salePrice 59.9 gives that symbol followed by "59.9".
			price.setText(MyView.getContext().getString(RLoader.string(getContext().getPackageName(),"com_norvavel_ule_android_lib_RMB_character")) + Prd.salePrice);
			// 设置删除线
			String chkPriceStr = MyView.getContext().getString(RLoader.string(getContext().getPackageName(),"com_norvavel_ule_android_lib_RMB_character")) + Prd.checkPrice;
			SpannableString spanText = new SpannableString(chkPriceStr);
			// The span covers the whole string, from index 0 to its length, so the symbol and the
			// check price are both struck through.
			spanText.setSpan(new StrikethroughSpan(), 0,
					chkPriceStr.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			chkPrice.setText(spanText);
			// The constant comes first in the comparison, so a null dcCode falls to the else
			// branch without throwing.
			if ("1000".equals(Prd.dcCode)) {
				cod.setVisibility(View.VISIBLE);
				cod.setTextColor(Color.RED);
				// RLoader.string returns a resource id here, so this uses the setText(int)
				// overload, which resolves the string resource.
				cod.setText(RLoader.string(getContext().getPackageName(),"com_norvavel_ule_android_lib_support_cod"));
			} else {
				// INVISIBLE rather than GONE keeps the label's space, so grid cells keep the same
				// layout whether or not the product supports this option.
				cod.setVisibility(View.INVISIBLE);
			}

		}

		@Override
		protected void InitView(LayoutInflater inflater, int type) {
			// The layout is inflated with no parent. The ListView attaches it when getView returns
			// it.
			MyView = inflater
					.inflate(
							RLoader.layout(getContext().getPackageName(),"com_norvavel_ule_android_lib_prdgriditem"),
							null);
			cod = ((TextView) MyView
					.findViewById(RLoader.id(getContext().getPackageName(),"com_norvavel_ule_android_lib_product_cod")));
			pic = ((com_norvavel_ule_android_lib_ImageViewEx) MyView
					.findViewById(RLoader.id(getContext().getPackageName(),"com_norvavel_ule_android_lib_main_prdImage")));
			name = ((TextView) MyView
					.findViewById(RLoader.id(getContext().getPackageName(),"com_norvavel_ule_android_lib_main_prdName")));
			price = ((TextView) MyView
					.findViewById(RLoader.id(getContext().getPackageName(),"com_norvavel_ule_android_lib_main_salePrice")));
			chkPrice = ((TextView) MyView
					.findViewById(RLoader.id(getContext().getPackageName(),"com_norvavel_ule_android_lib_main_chkPrice")));
			marketPrice = ((TextView) MyView
					.findViewById(RLoader.id(getContext().getPackageName(),"com_norvavel_ule_android_lib_main_marketPrice")));
			// The strike-through flag is added once at creation. Every later bind reuses the same
			// paint.
			marketPrice.getPaint().setFlags(marketPrice.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			brandnameint = ((TextView) MyView
					.findViewById(RLoader.id(getContext().getPackageName(),"com_norvavel_ule_android_lib_brandnameint")));
		}

	}

	// 按行视图绑定
	protected class RowItemCache extends BasePrdItemCache {

		public RowItemCache(LayoutInflater inflator, int type, int position) {
			super(inflator, type, position);
		}

		public com_norvavel_ule_android_lib_ImageViewEx pic;

		// 商品名称
		public TextView name;

		// 市场价格
		public TextView marketprice;

		// 本单价格
		public TextView saleprice;

		public TextView dccode;

		public ImageView tc;

		public TextView tct;

		@Override
		public void Update(Product prd) {
			Prd = prd;
			// 执行各项赋值
			pic.SetRemoteImgUrl(Prd.imgUrl, imagataskbase.ImageType.L);
			// The list name is passed through filterhtml before display, unlike in the grid
			// layout.
			name.setText(ResultViewModle.filterhtml(Prd.listName));
			// The strike-through is added to the paint's existing flags.
			marketprice.getPaint().setFlags(marketprice.getPaint().getFlags()
					| Paint.STRIKE_THRU_TEXT_FLAG);
			marketprice.setText(MyView.getContext()
					.getString(
							RLoader.string(getContext().getPackageName(),
									"com_norvavel_ule_android_lib_RMB_character"))
					+ Prd.marcketPrice);
			saleprice.setText(MyView.getContext()
					.getString(
							RLoader.string(getContext().getPackageName(),
									"com_norvavel_ule_android_lib_RMB_character"))
					+ Prd.salePrice);
			
			
			// tct is always hidden in this layout. Below, the market price shows only when it is
			// numerically greater than the sale price. For example, market 99 with sale 79 shows
			// both prices, while 79 with 79 hides the market price.
			tct.setVisibility(View.GONE);
			
			//设置市场价格的显示
			if(Double.valueOf(Prd.marcketPrice)>Double.valueOf(Prd.salePrice))
			{
				marketprice.setVisibility(View.VISIBLE);
				saleprice.setVisibility(View.VISIBLE);
			}
			else
			{
				marketprice.setVisibility(View.GONE);
				saleprice.setVisibility(View.VISIBLE);
			}

			UleLog.debug(RowItemCache.class.getName(),
					"list dccode value is -" + Prd.brandName + ":"
							+ Prd.dcCode);
			if ("1000".equals(Prd.dcCode)) {
				dccode.setTextColor(Color.RED);
				// A supported dcCode gets red text. Any other code clears the text instead of
				// hiding the view, so the view keeps its space.
				dccode.setText(RLoader.string(getContext().getPackageName(),"com_norvavel_ule_android_lib_support_cod"));

			} else {
				dccode.setText("");
			}

		}

		@Override
		protected void InitView(LayoutInflater inflater, int type) {
			// This row layout has a dccode view but no cod view, unlike the grid and Row2 layouts.
			MyView = inflater
					.inflate(
							RLoader.layout(getContext().getPackageName(),"com_norvavel_ule_android_lib_prdrowitem"),
							null);
			pic = ((com_norvavel_ule_android_lib_ImageViewEx) MyView
					.findViewById(RLoader.id(getContext().getPackageName(),"com_norvavel_ule_android_lib_product_list_image")));
			name = ((TextView) MyView
					.findViewById(RLoader.id(getContext().getPackageName(),"com_norvavel_ule_android_lib_product_list_name")));
			marketprice = ((TextView) MyView
					.findViewById(RLoader.id(getContext().getPackageName(),"com_norvavel_ule_android_lib_product_list_market_price")));
			saleprice = ((TextView) MyView
					.findViewById(RLoader.id(getContext().getPackageName(),"com_norvavel_ule_android_lib_product_list_sale_price")));
			tc = ((ImageView) MyView
					.findViewById(RLoader.id(getContext().getPackageName(),"com_norvavel_ule_android_lib_product_list_imageview_tc")));
			tct = ((TextView) MyView
					.findViewById(RLoader.id(getContext().getPackageName(),"com_norvavel_ule_android_lib_product_list_text_tct")));
			dccode = ((TextView) MyView
					.findViewById(RLoader.id(getContext().getPackageName(),"com_norvavel_ule_android_lib_product_list_dccode")));

		}

	}

	// 按行视图绑定
	protected class Row2ItemCache extends BasePrdItemCache {

		public Row2ItemCache(LayoutInflater inflator, int type, int position) {
			super(inflator, type, position);
		}

		public com_norvavel_ule_android_lib_ImageViewEx pic;

		// 商品名称
		public TextView name;

		// 市场价格
		public TextView marketprice;

		// 本单价格
		public TextView saleprice;

		public TextView cod;

		public ImageView tc;

		public TextView tct;

		@Override
		public void Update(Product prd) {
			Prd = prd;
			// 执行各项赋值
			pic.SetRemoteImgUrl(Prd.imgUrl, imagataskbase.ImageType.L);
			name.setText(ResultViewModle.filterhtml(Prd.listName));
			marketprice.getPaint().setFlags(marketprice.getPaint().getFlags()
					| Paint.STRIKE_THRU_TEXT_FLAG);
			marketprice.setText(MyView.getContext().getString(
					RLoader.string(getContext().getPackageName(),
							"com_norvavel_ule_android_lib_RMB_character"))
					+ Prd.marcketPrice);
			saleprice.setText(MyView.getContext().getString(
					RLoader.string(getContext().getPackageName(),
							"com_norvavel_ule_android_lib_RMB_character"))
					+ Prd.salePrice);
			
			//设置市场价格的显示
			if(Double.valueOf(Prd.marcketPrice)>Double.valueOf(Prd.salePrice))
			{
				marketprice.setVisibility(View.VISIBLE);
				saleprice.setVisibility(View.VISIBLE);
			}
			else
			{
				marketprice.setVisibility(View.GONE);
				saleprice.setVisibility(View.VISIBLE);
			}
			
			// storeName is parsed as an integer. "3" shows the icon and the text "3", while "0" or
			// "-1" hides both, keeping their space.
			try{
				// A null or non-numeric storeName throws, and tc and tct are then hidden.
				if (new Integer(prd.storeName) > 0) {
					tc.setVisibility(View.VISIBLE);
					tct.setText(prd.storeName);
					tct.setVisibility(View.VISIBLE);
				} else {
					tc.setVisibility(View.INVISIBLE);
					tct.setVisibility(View.INVISIBLE);
				}
			}catch(Exception ex){
				tc.setVisibility(View.INVISIBLE);
				tct.setVisibility(View.INVISIBLE);
				
			}

			// Same rule as the grid layout: only dcCode "1000" shows the red label, and any other
			// value hides it.
			if ("1000".equals(Prd.dcCode)) {
				cod.setVisibility(View.VISIBLE);
				cod.setTextColor(Color.RED);
				cod.setText(RLoader.string(getContext().getPackageName(),"com_norvavel_ule_android_lib_support_cod"));
			} else {
				cod.setVisibility(View.INVISIBLE);
			}

		}

		@Override
		protected void InitView(LayoutInflater inflater, int type) {
			// Uses the second row layout, which has a cod view and no dccode view.
			MyView = inflater.inflate(RLoader.layout(getContext().getPackageName(),"com_norvavel_ule_android_lib_prdrowitem2"),null);
			cod = ((TextView) MyView.findViewById(RLoader.id(getContext().getPackageName(),"com_norvavel_ule_android_lib_product_cod")));
			pic = ((com_norvavel_ule_android_lib_ImageViewEx) MyView.findViewById(RLoader.id(getContext().getPackageName(),"com_norvavel_ule_android_lib_product_list_image")));
			name = ((TextView) MyView.findViewById(RLoader.id(getContext().getPackageName(),"com_norvavel_ule_android_lib_product_list_name")));
			marketprice = ((TextView) MyView.findViewById(RLoader.id(getContext().getPackageName(),"com_norvavel_ule_android_lib_product_list_market_price")));
			saleprice = ((TextView) MyView.findViewById(RLoader.id(getContext().getPackageName(),"com_norvavel_ule_android_lib_product_list_sale_price")));
			tc = ((ImageView) MyView.findViewById(RLoader.id(getContext().getPackageName(),"com_norvavel_ule_android_lib_product_list_imageview_tc")));
			tct = ((TextView) MyView.findViewById(RLoader.id(getContext().getPackageName(),"com_norvavel_ule_android_lib_product_list_text_tct")));
		}
	}

	// 传入三个参数：上下文，数据源，列表项布局类型
	public PrdListAdatpor(Context context, List<Product> listItem, int LayoutType) {
		// The resource id 0 is never used, because getView always inflates layouts through the
		// item caches.
		super(context, 0, listItem);

		// 初始化列表布局类型
		this.type = LayoutType;
	}

	/**
	 * Gets the inflater on first use and creates the holder that matches one of the three type
	 * constants.
	 */
	private BasePrdItemCache getItemCache(int type, int position) {
		if (inflater == null) {
			inflater = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
		}
		switch (type) {
		case PrdListAdatpor.List_Item_Grid:
			return new GridItemCache(inflater, type, position);
		case PrdListAdatpor.List_Item_Row:
			return (new RowItemCache(inflater, type, position));
		case PrdListAdatpor.List_Item_Row2:
			return (new Row2ItemCache(inflater, type, position));
		default:
			return null;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Log.i(this.toString(), String.valueOf(position));
		BasePrdItemCache cache = null;
		// A new row gets a fresh cache, and its view carries that cache in its tag. A recycled row
		// gets its existing cache back and is given the new position.
		if (convertView == null) {
			cache = getItemCache(this.type, position);
			convertView = cache.MyView;
			convertView.setTag(cache);
		} else {
			cache = (BasePrdItemCache) convertView.getTag();
			cache.SetPosition(position);
		}
		if (cache.isUpdate()) {
			// getItem is called here, so binding a row near the end can trigger the next-page
			// request.
			cache.Update(getItem(position));
		}
		return convertView;
	}

	/**
	 * Requesting a position triggers fetching when it equals count - 1 - prenum. For example, with
	 * 20 items and prenum 5, requesting position 14 asks for the next page. Nothing is triggered
	 * while _page is null.
	 */
	@Override
	public Product getItem(int position) {
		// 该层用于判断是否数据加载到靠近尾部，来出发加载下一页数据。
		if (_page != null
				&& position == this.getCount() - 1 - _page.prenum) {
			fatchNextPage();
		}
		return super.getItem(position);
	}

	private onNextPagerListener nextpagelistener;

	private Page _page;

	// 设置自动加载下一页监听器
	public void setOnNextPageListener(onNextPagerListener listener) {
		// A null listener is ignored, and any previously set listener stays in place.
		if (listener == null)
			return;
		nextpagelistener = listener;
	}

	/**
	 * Set when a page is requested and cleared only in setData, so rows bound while a page is
	 * loading don't ask again.
	 */
	private boolean loading = false;

	// 触发下一页读取事件，由使用者实现。
	private void fatchNextPage() {
		// If products handed to setData are still waiting, they are appended instead, and no new
		// page is requested.
		if (installData())
			return;
		if (loading)
			return;// 处于读取状态的时候，终止此次调用。
		if (nextpagelistener != null) {
			loading = true;
			// The listener receives the current page info. It is expected to call setData with the
			// results, which clears loading.
			nextpagelistener.NextPage(_page);
		}

	}

	/**
	 * Products passed to setData that have not yet been moved into the adapter.
	 */
	private List<Product> _data;

	// 设置待填充数据，并构建好分页信息
	public void setData(List<Product> data, Page page) {
		_page = page;
		_data = data;
		installData();
		// loading is cleared after the new items are added. The next time a row near the end is
		// requested, another page can be fetched.
		loading = false;
	}

	// 返回是加载成功了还是失败了。false：数据也就不存在了。
	private boolean installData() {
		// Returns false when there is nothing to add, which lets fatchNextPage go on to ask the
		// listener.
		if (_data == null)
			return false;
		if (_data.size() == 0)
			return false;

		// Moves each product into the adapter in order, by removing the list's first element each
		// time. This empties the list passed to setData.
		while (_data.size() > 0) {
			super.add(_data.remove(0));
		}

		this.notifyDataSetChanged();
		return true;
	}

}
