/*
 * Read-only variant of the address row binding: getView fills name, region, street address and
 * phone from each Address. The primary address gets a default label and one background resource;
 * every other row gets a second background with the label hidden. The package name is read once in
 * the constructor and reused for every RLoader lookup, and rows are recycled through convertView.
 * No click handling is attached.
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
import com.norvavel.ule.common.domain.Address;

import java.util.List;

public class MoreUleMyOrderAdapter extends ArrayAdapter<Address> {
    private static final String LIB_PACKAGE_NAME     = "com_norvavel_ule_android_lib_";

    /**
     * Cached package name used for every resource lookup; set once from the constructor's context.
     */
    private String              packageName		 = null;

    private int                 resourceXML;

    /**
     * The context must be an Activity, since getView casts it to one to inflate rows.
     */
    public MoreUleMyOrderAdapter(Context ctx, List<Address> listItem,
            int resourceXML) {
        super(ctx, 0, listItem);
        this.resourceXML = resourceXML;
        this.packageName = ctx.getPackageName();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        System.out.println(position);
        View rowView = null;
        TextView shipping_address_management_default = null;
        TextView shipping_address_management_name = null;
        TextView shipping_address_management_add = null;
        TextView shipping_address_management_add_info = null;
        TextView shipping_address_management_tel = null;

        Address address = getItem(position);

        if (convertView == null) {
            Activity activity = (Activity) getContext();
            LayoutInflater inflater = activity.getLayoutInflater();
            rowView = inflater.inflate(resourceXML, null);
        } else {
            rowView = convertView;
        }

        // The tag holds the Address being shown and is overwritten on each bind.
        rowView.setTag(address);

        shipping_address_management_default = (TextView) rowView
                .findViewById(RLoader.id(packageName,
                        LIB_PACKAGE_NAME + "shipping_address_management_default"));

        // Only the string "1" selects the primary styling; both branches set the background and
        // the label visibility, so a recycled row drops the previous item's state.
        if (address.ismyprimaryaddress.equals("1")) {
            // The resource id comes from RLoader.color and is applied with setBackgroundResource,
            // which accepts a color resource as the background.
            rowView.setBackgroundResource(RLoader.color(packageName,
            			LIB_PACKAGE_NAME + "transpgra"));
            shipping_address_management_name = (TextView) rowView
                    .findViewById(RLoader.id(packageName,
                            LIB_PACKAGE_NAME +"shipping_address_management_name"));
            shipping_address_management_default.setVisibility(View.VISIBLE);
            shipping_address_management_default.setText("(默认)");
            shipping_address_management_name.setText(address.userName);
        } else {
            rowView.setBackgroundResource(RLoader.color(packageName,
        			LIB_PACKAGE_NAME + "white"));
            shipping_address_management_name = (TextView) rowView
                    .findViewById(RLoader.id(packageName,
                            LIB_PACKAGE_NAME + "shipping_address_management_name"));
            shipping_address_management_default.setVisibility(View.GONE);
            shipping_address_management_name.setText(address.userName);
        }

        shipping_address_management_add = (TextView) rowView
                .findViewById(RLoader.id(packageName,
                        LIB_PACKAGE_NAME + "shipping_address_management_add"));
        // Region parts are concatenated with no separator.
        shipping_address_management_add.setText(address.provinceName
                + address.cityName + address.areaName);

        shipping_address_management_add_info = (TextView) rowView
                .findViewById(RLoader.id(packageName,
                        LIB_PACKAGE_NAME + "shipping_address_management_add_info"));
        shipping_address_management_add_info.setText(address.userAddress);

        shipping_address_management_tel = (TextView) rowView
                .findViewById(RLoader.id(packageName,
                        LIB_PACKAGE_NAME + "shipping_address_management_tel"));
        shipping_address_management_tel.setText(address.phoneNumber);

        return rowView;
    }

}
