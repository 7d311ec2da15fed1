/*
 * Shows the products of an order as list rows. GetWrapedOrderInfo flattens a BigOrderDetail's
 * deliveries into one list of OrderItemWraper, and the adapter binds each entry to an image, name,
 * color, type, count and price row. Child views are looked up once per inflated row and kept in an
 * itemcache stored as the row's tag, so recycled rows skip the lookups. getView must call getColor
 * before reading the color, type and sal_pic fields, because getColor writes those shared fields
 * for the item being bound; reading them first would show another item's values.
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
import com.norvavel.ule.common.domain.BigOrderDetail;
import com.norvavel.ule.util.StringHelper;

import java.util.ArrayList;
import java.util.List;

public class OrderInfoAdapter extends ArrayAdapter<OrderItemWraper> {
    private int resourceXML;
    
    /**
     * Per-row holder of child views, built once when a row is inflated and kept as the row's tag;
     * the position passed in goes to BaseItemCache.
     */
    private class itemcache extends BaseItemCache {
        
        public com_norvavel_ule_android_lib_ImageViewEx pic;
        public TextView    name;
        public TextView    color;
        public TextView    type;
        public TextView    count;
        public TextView    price;
        
        public itemcache(final View view, final int position) {
            super(position);
            this.pic =
                    (com_norvavel_ule_android_lib_ImageViewEx) view.findViewById(RLoader.id(OrderInfoAdapter.this.getContext()
                            .getPackageName(), LIB_PACKAGE_NAME
                            + "more_ule_order_info_item_img"));
            this.name =
                    (TextView) view.findViewById(RLoader.id(
                            OrderInfoAdapter.this.getContext().getPackageName(), LIB_PACKAGE_NAME
                                    + "more_ule_order_info_item_name"));
            this.color = (TextView) view.findViewById(RLoader.id(OrderInfoAdapter.this.getContext().getPackageName(),LIB_PACKAGE_NAME+"more_ule_roder_info_item_color"));
            this.type = (TextView) view.findViewById(RLoader.id(OrderInfoAdapter.this.getContext().getPackageName(),LIB_PACKAGE_NAME+"more_ule_roder_info_item_type"));
            this.count = (TextView) view.findViewById(RLoader.id(OrderInfoAdapter.this.getContext().getPackageName(),LIB_PACKAGE_NAME+"more_ule_roder_info_item_count"));
            this.price = (TextView) view.findViewById(RLoader.id(OrderInfoAdapter.this.getContext().getPackageName(),LIB_PACKAGE_NAME+"more_ule_roder_info_item_salePrice"));
        }
    }
    
    /**
     * Walks the deliveries in order and each one's products in order, producing one wrapper per
     * product that records its delivery's index. For example, deliveries with 2 and 1 products
     * give three wrappers with delevery_index 0, 0 and 1, and an order with no deliveries gives an
     * empty list.
     */
    public static List<OrderItemWraper> GetWrapedOrderInfo(final BigOrderDetail orderdetail) {
        final List<OrderItemWraper> orlist = new ArrayList<OrderItemWraper>();
        BigOrderDetail.Delevery d;
        for (int i = 0; i < orderdetail.delevery.size(); i++) {
            d = orderdetail.delevery.get(i);
            for (int j = 0; j < d.prd.size(); j++) {
                final OrderItemWraper wo = new OrderItemWraper();
                wo.delevery_index = i;
                wo.orderitem = d.prd.get(j);
                orlist.add(wo);
            }
        }
        return orlist;
    }
    
    public OrderInfoAdapter(final Context ctx,
                            final List<OrderItemWraper> listItem,
                            final int resourceXML) {
        super(ctx, 0, listItem);
        this.resourceXML = resourceXML;
        this.cntxt = ctx;
    }
    
    private Context cntxt;
    private static final String LIB_PACKAGE_NAME = "com_norvavel_ule_android_lib_";
    
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        System.out.println(position);
        
        final Activity activity = (Activity) this.getContext();
        
        View rowView = convertView;
        
        itemcache cache = null;
        
        // A new row gets a new cache; a recycled row reuses the cache from its tag, which is moved
        // to the new position.
        if (rowView == null) {
            final LayoutInflater inflater = activity.getLayoutInflater();
            rowView = inflater.inflate(this.resourceXML, null);
            cache = new itemcache(rowView, position);
            rowView.setTag(cache);
        } else {
            
            cache = (itemcache) rowView.getTag();
            cache.SetPosition(position);
        }
        
        // The row is rebound only when the cache's isUpdate() returns true; otherwise its views
        // keep their current content.
        if (cache.isUpdate()) {
            
        final OrderItemWraper item = this.getItem(position);
                
        // Must run before the lines below, which read the color, type and sal_pic fields it sets
        // for this item.
        getColor(item);
        
        // sal_pic is the product's first image, loaded with image type L.
        cache.pic.SetRemoteImgUrl(sal_pic, imagataskbase.ImageType.L);
        cache.name.setText(item.orderitem.product_name);
        cache.color.setText(color);
        cache.type.setText(type);
        // Appending "" turns the count into a String so setText shows it as text; an int on its
        // own would select setText's resource-id overload.
        cache.count.setText(item.orderitem.product_num + "");
        String rmbpre = cache.price.getContext().getString(
        			RLoader.string(getContext().getPackageName(), 
        					LIB_PACKAGE_NAME + "RMB_character"));
        // The price text is the RMB_character string followed by sal_price, converted with
        // Double.valueOf and formatted by StringHelper.priceformat.
        cache.price.setText(rmbpre + StringHelper.priceformat.format(Double.valueOf(item.orderitem.sal_price)));
        }
        
        return rowView;
    }
    
    /**
     * Scratch results of getColor for the row being bound, shared by all rows; "无" is the text
     * shown when an attribute is absent.
     */
    private String color = "无";
    private String type = "无";
    private String sal_pic = "";
    
    /**
     * Parses attributes as key:value pairs separated by the literal "|.|". A pair keyed "颜色" sets
     * color and one keyed "规格" sets type; a later pair with the same key wins, and a pair without
     * a colon is skipped. For example, "颜色:A|.|规格:B" gives color A and type B, while "颜色:A" alone
     * leaves type "无". Only the text between the first and second colon is used as the value.
     */
    private void getColor(OrderItemWraper item){
    	String lis[] = item.orderitem.attributes.split("\\|\\.\\|");
        String tag[] = null;
        
        // start from empty so values from a previously shown item are not reused
        color = "";
        type = "";
        for(int i=0;i<lis.length;i++){
        	tag=lis[i].split(":");
        	
        	if(tag.length > 1 && "颜色".equals(tag[0])){
        		color = tag[1];
        	}
        	if(tag.length > 1 && "规格".equals(tag[0])){
        		type = tag[1];
        	}
        }
        if("".equals(color)){
        	color= "无";
        }
        if("".equals(type)){
        	type = "无";
        }
        // product_pic holds image entries separated by the literal "|*|"; the first entry is kept,
        // and a string with no separator is used whole.
        String[] pic = item.orderitem.product_pic.split("\\|\\*\\|");
        sal_pic = pic[0];
    }
    
}
