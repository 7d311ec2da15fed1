/*
 * Supplies one grid cell per PrizeInfo from the list and context handed to the constructor, and
 * keeps both as given. getView reuses a recycled cell when one is passed in and otherwise inflates
 * a layout looked up by name through RLoader. Each call then finds the text view, writes the
 * amount and chooses colors by the prize string.
 */
package com.norvavel.ule.android.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norvavel.ule.android.RLoader;
import com.norvavel.ule.common.domain.RechargeInfoViewModle;

import java.util.List;

/**
 * Grid of recharge amounts. Each cell shows the prize value followed by the "RMB" string resource.
 */
public class PhoneRechargeAdapter extends BaseAdapter {
    /**
     * Prefix added to every resource name given to RLoader, together with the app's package name.
     */
    private final String LIB_PACKAGE_NAME = "com_norvavel_ule_android_lib_";
    
    private Context context;
    
    /**
     * Count and items are read from this list on every call, so a null list makes getCount throw.
     */
    private List<RechargeInfoViewModle.PrizeInfo> prizeInfos;
    
    public PhoneRechargeAdapter(final Context context, final List<RechargeInfoViewModle.PrizeInfo> prizeInfos) {
        this.context = context;
        this.prizeInfos = prizeInfos;
    }
    
    @Override
    public int getCount() {
        return this.prizeInfos.size();
    }
    
    @Override
    public Object getItem(final int position) {
        return this.prizeInfos.get(position);
    }
    
    @Override
    public long getItemId(final int position) {
        // Ids are list positions, so they shift whenever prizeInfos changes.
        return position;
    }
    
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        
        // Only a null convertView inflates a new cell; a recycled one is reused as it is.
        if (convertView == null) {
            convertView =
                    LayoutInflater.from(this.context).inflate(
                            RLoader.layout(this.context.getPackageName(), LIB_PACKAGE_NAME
                                    + "phonerecharge_adapter"), null);
        }
        
        // The text view is looked up on every call, because the tag stores the position, not the
        // view.
        final TextView mPrize_TextView =
                (TextView) convertView.findViewById(RLoader.id(this.context.getPackageName(),
                        LIB_PACKAGE_NAME + "phonerecharge_adapter_button"));
        // Example: prize "50" is followed directly by the RMB resource text, with no space
        // between.
        mPrize_TextView.setText(this.prizeInfos.get(position).prize
                + this.context.getResources().getString(
                        RLoader.string(this.context.getPackageName(), LIB_PACKAGE_NAME + "RMB")));
       
        // The "100" amount gets the highlighted background and white text; 0xffffffff is opaque
        // white.
        if(this.prizeInfos.get(position).prize.equals("100")){
        	// The match is exact on the string, so "100.00" is not highlighted.
        	mPrize_TextView.setBackgroundResource(RLoader.drawable(this.context.getPackageName(), LIB_PACKAGE_NAME+"shape_button_after_click"));
        	mPrize_TextView.setTextColor(0xffffffff);
        }else{
        	// Both branches set the background and text color, so a recycled cell that showed
        	// "100" is reset; 0xff000000 is opaque black.
        	mPrize_TextView.setBackgroundResource(RLoader.drawable(this.context.getPackageName(), LIB_PACKAGE_NAME+"mobile_recharge_amount"));
        	mPrize_TextView.setTextColor(0xff000000);
        }
        
        
        // The tag holds this cell's position.
        convertView.setTag(position);
        return convertView;
    }
    
    public class ViewHolder {
        
        public TextView mPrize_TextView;
    }
    
}
