/*
 * Binds a list of Address objects to rows of a shipping-address management screen, one row per
 * address, each with modify, delete and set-as-default actions. getView either reuses the recycled
 * row or inflates the layout passed to the constructor. It then finds each child view through
 * RLoader using a prefixed resource name and styles the row by whether the address is the primary
 * one. Clicks on the three action views are forwarded, with the row's Address, to the
 * MyOrderListener given to setListener; until one is set, clicks do nothing. The listener can be
 * set or replaced at any time, because each click handler reads the field only when it fires.
 */
package com.norvavel.ule.android.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvavel.ule.android.RLoader;
import com.norvavel.ule.common.domain.Address;

import java.util.List;

public class MoreUleMyAddressAdapter extends ArrayAdapter<Address> {
    /**
     * Prefix added to every resource name looked up here, so "shipping_address_management_tel" is
     * resolved as com_norvavel_ule_android_lib_shipping_address_management_tel.
     */
    private final String LIB_PACKAGE_NAME = "com_norvavel_ule_android_lib_";
    
    /**
     * Layout resource id inflated for each new row; the superclass is given 0 as its resource, so
     * only getView's own inflation uses a layout.
     */
    private int resourceXML;
    
    /**
     * Optional receiver for the row actions; while it is null the action views ignore clicks.
     */
    private MyOrderListener listener;
    
    public void setListener(final MyOrderListener listener) {
        this.listener = listener;
    }
    
    /**
     * The list is handed to ArrayAdapter, which serves it through getItem and getCount; the
     * context must be an Activity, because getView casts it to one to get a LayoutInflater.
     */
    public MoreUleMyAddressAdapter(final Context ctx, final List<Address> listItem,
            final int resourceXML) {
        super(ctx, 0, listItem);
        this.resourceXML = resourceXML;
    }
    
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        View rowView = null;
        TextView shipping_address_management_default = null;
        TextView shipping_address_management_name = null;
        TextView shipping_address_management_add = null;
        TextView shipping_address_management_add_info = null;
        TextView shipping_address_management_tel = null;
        TextView shipping_address_management_post = null;
        TextView modify_TextView = null;
        TextView del_TextView = null;
        TextView default_TextView = null;
        ImageView status_ImageView = null;
        
        final Address address = this.getItem(position);
        
        // A recycled row already has the layout and is only refreshed; otherwise a new row is
        // inflated from resourceXML.
        if (convertView == null) {
            final Activity activity = (Activity) this.getContext();
            final LayoutInflater inflater = activity.getLayoutInflater();
            rowView = inflater.inflate(this.resourceXML, null);
        } else {
            rowView = convertView;
        }
        
        // The row's tag holds the Address it currently shows and is replaced on every bind.
        rowView.setTag(address);
        
        final LinearLayout layout =
                (LinearLayout) rowView.findViewById(RLoader.id(this.getContext().getPackageName(),
                        LIB_PACKAGE_NAME + "more_ule_shopping_address_list_item_ll_top"));
        
        shipping_address_management_default =
                (TextView) rowView.findViewById(RLoader.id(
                        this.getContext().getPackageName(), LIB_PACKAGE_NAME
                                + "shipping_address_management_default"));
        shipping_address_management_add =
                (TextView) rowView.findViewById(RLoader.id(this.getContext().getPackageName(),
                        LIB_PACKAGE_NAME + "shipping_address_management_add"));
        shipping_address_management_add_info =
                (TextView) rowView.findViewById(RLoader.id(
                        this.getContext().getPackageName(), LIB_PACKAGE_NAME
                                + "shipping_address_management_add_info"));
        shipping_address_management_tel =
                (TextView) rowView.findViewById(RLoader.id(this.getContext().getPackageName(),
                        LIB_PACKAGE_NAME + "shipping_address_management_tel"));
        shipping_address_management_post =
                (TextView) rowView.findViewById(RLoader.id(
                        this.getContext().getPackageName(), LIB_PACKAGE_NAME
                                + "shipping_address_management_post"));
        
        modify_TextView =
                (TextView) rowView.findViewById(RLoader.id(this.getContext().getPackageName(),
                        LIB_PACKAGE_NAME + "more_ule_shopping_address_list_item_tv_modify"));
        del_TextView =
                (TextView) rowView.findViewById(RLoader.id(this.getContext().getPackageName(),
                        LIB_PACKAGE_NAME + "more_ule_shopping_address_list_item_tv_del"));
        default_TextView =
                (TextView) rowView.findViewById(RLoader.id(this.getContext().getPackageName(),
                        LIB_PACKAGE_NAME + "more_ule_shopping_address_list_item_tv_default"));
        status_ImageView =
                (ImageView) rowView.findViewById(RLoader.id(this.getContext().getPackageName(),
                        LIB_PACKAGE_NAME + "more_ule_shopping_address_list_item_iv_status"));
        
        // Every bind starts from the normal status drawable, so a recycled row that last showed
        // the primary address does not keep the default icon; the primary branch below overrides
        // it.
        status_ImageView.setImageResource(RLoader.drawable(this.getContext().getPackageName(),
                LIB_PACKAGE_NAME + "address_status"));
        
        // Only the exact string "1" marks the primary address; any other value, such as "0" or an
        // empty string, gets the non-primary styling.
        if (address.ismyprimaryaddress.equals("1")) {
            layout.setBackgroundColor(Color.parseColor("#ecc8c8"));
            shipping_address_management_name =
                    (TextView) rowView.findViewById(RLoader.id(this.getContext().getPackageName(),
                            LIB_PACKAGE_NAME + "shipping_address_management_name"));
            shipping_address_management_default.setVisibility(View.VISIBLE);
            shipping_address_management_default.setText("(默认)");
            shipping_address_management_name.setText(address.userName);
            // INVISIBLE rather than GONE hides the set-default action on the address that is
            // already default while keeping its space, so the other action views stay where they
            // are.
            default_TextView.setVisibility(View.INVISIBLE);
            status_ImageView.setImageResource(RLoader.drawable(this.getContext().getPackageName(),
                    LIB_PACKAGE_NAME + "address_status_default"));
        } else {
            layout.setBackgroundColor(Color.parseColor("#d0ebc8"));
            shipping_address_management_name =
                    (TextView) rowView.findViewById(RLoader.id(this.getContext().getPackageName(),
                            LIB_PACKAGE_NAME + "shipping_address_management_name"));
            // Both branches set the background and the visibility of the same views, since a
            // recycled row may still carry the other state's settings.
            shipping_address_management_default.setVisibility(View.GONE);
            shipping_address_management_name.setText(address.userName);
            default_TextView.setVisibility(View.VISIBLE);
            
        }
        
        // Click listeners are set on each bind and replace those from the row's earlier use; each
        // captures this position's address, so a click reports the item currently shown.
        modify_TextView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(final View v) {
                if (listener != null) {
                    listener.Modify(address);
                }
                
            }
        });
        
        del_TextView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(final View v) {
                if (listener != null) {
                    listener.Del(address);
                }
                
            }
        });
        
        default_TextView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(final View v) {
                if (listener != null) {
                    listener.Default(address);
                }
                
            }
        });
        
        // Province, city and area names are joined with no separator, so parts A, B and C show as
        // ABC.
        shipping_address_management_add.setText(address.provinceName + address.cityName
                + address.areaName);
        shipping_address_management_add_info.setText(address.userAddress);
        shipping_address_management_tel.setText(address.phoneNumber);
        shipping_address_management_post.setText(address.postalCode);
        
        return rowView;
    }
    
    /**
     * Callbacks for the three row actions, each given the Address of the clicked row.
     */
    public interface MyOrderListener {
        public void Modify(Address address);
        
        public void Del(Address address);
        
        public void Default(Address address);
    }
}
