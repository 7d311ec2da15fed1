/*
 * Shows a list of Product entries as gallery rows, each with a remote image, a name and a price.
 * getView inflates a row layout looked up by name through RLoader only when no recycled view is
 * given, keeps an itemcache in the row's tag, and then calls SetData to fill the cached views for
 * the current position.
 */
package com.norvavel.ule.android.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norvavel.ule.android.RLoader;
import com.norvavel.ule.android.ui.component.image.com_norvavel_ule_android_lib_ImageViewEx;
import com.norvavel.ule.android.ui.component.image.imagataskbase;
import com.norvavel.ule.common.domain.Product;

import java.util.List;

public class ShoppingImageViewAdapter extends ArrayAdapter<Product>{
	/**
	 * Prefix added to every resource name passed to RLoader, so lookups ask for names such as
	 * com_norvavel_ule_android_lib_item_image in the host package.
	 */
	private final String LIB_PACKAGE_NAME="com_norvavel_ule_android_lib_";
	public ShoppingImageViewAdapter(Context context,List<Product> listItem) {
		super(context,0, listItem);
	}
	public class itemcache{
		public com_norvavel_ule_android_lib_ImageViewEx imageView=null;
		public TextView name_TextView;
		public TextView price_TextView;
		public Product product;
		
		public itemcache(View rowview){
			imageView=(com_norvavel_ule_android_lib_ImageViewEx)rowview.findViewById(
					RLoader.id(getContext().getPackageName(),LIB_PACKAGE_NAME+("item_image")));
			name_TextView=(TextView) rowview.findViewById(
					RLoader.id(getContext().getPackageName(),LIB_PACKAGE_NAME 
							+ "shopping_gallery_tv_name"));
			price_TextView=(TextView) rowview.findViewById(
					RLoader.id(getContext().getPackageName(),LIB_PACKAGE_NAME 
							+ "shopping_gallery_tv_price"));
		}
		/**
		 * 为页面格式化显示数据
		 * @param url
		 */
		public void SetData(Product url){
			this.product=url;
			imageView.SetRemoteImgUrl(product.imgUrl,imagataskbase.ImageType.L);
			name_TextView.setText(product.listName);
			// The price is the RMB_character string followed directly by salePrice, with no
			// separator between them.
			price_TextView.setText(getContext().getResources().getString(RLoader.string(
					getContext().getPackageName(), LIB_PACKAGE_NAME
					+"RMB_character"))+product.salePrice);
		}
	}
	@Override
	public View getView(int position,View convertView,ViewGroup parent){
		View rowView=convertView;
		itemcache cache;
		if(rowView==null){
			// The context must be an Activity, since the layout inflater is taken from it.
			Activity activity=(Activity) getContext();
			LayoutInflater inflater=activity.getLayoutInflater();
			rowView=inflater.inflate(
					RLoader.layout(getContext().getPackageName(),LIB_PACKAGE_NAME+("shopping_gallery_item")),
					null);
			cache =new itemcache(rowView);
			rowView.setTag(cache);
		}else{
			cache=(itemcache) rowView.getTag();
		}
		cache.SetData(this.getItem(position));
		return rowView;
	}
}
