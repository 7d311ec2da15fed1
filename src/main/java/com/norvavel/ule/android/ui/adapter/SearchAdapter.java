/*
 * Feeds a grid of category cells, each with a name, an icon and an optional formatted count, and
 * highlights one cell as chosen. Callers pick that cell with setChoosenPosition and toggle its
 * arrow with setArrowShow. Both setters redraw the grid through notifyDataSetChanged, and getView
 * reads that state on every bind. Null entries in the list are kept as empty placeholder cells.
 */
package com.norvavel.ule.android.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvavel.ule.android.RLoader;
import com.norvavel.ule.android.ui.wgt.MyCategory;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class SearchAdapter extends BaseAdapter {
    public List<MyCategory> list        = new ArrayList<MyCategory>();
    
    /**
     * Index of the highlighted cell; the start value -1 matches no position, so nothing is
     * highlighted at first.
     */
    private int            choosenPosition        = -1;
    
    public Context         context;
    
    private int screenWidth;
    
    private final String  LIB_PACKAGE_NAME = "com_norvavel_ule_android_lib_";
    
    private boolean arrowShow = false;
    
    public SearchAdapter(Context context, List<MyCategory> list) {
        this.context = context;
        // Screen width in pixels, read once here and used to size each cell's detail area.
        this.screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        this.list = list;
    }
    
    public void setChoosenPosition(int choosenPosition){
    	this.choosenPosition = choosenPosition;
    	notifyDataSetChanged();
    }
    
    public int getChoosenPosition(){
    	return this.choosenPosition;
    }
    
    public void setArrowShow(boolean show){
    	this.arrowShow = show;
    	notifyDataSetChanged();
    }
    
    public int getCount() {
        return list.size();
    }
    
    @Override
    public MyCategory getItem(int position) {
        return list.get(position);
    }
    
    /**
     * Every item reports id 0.
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(
                    RLoader.layout(context.getPackageName(),
                            LIB_PACKAGE_NAME + "search_gridview_item"), null);
        }
        
        LinearLayout layout = (LinearLayout) convertView.findViewById(
        		RLoader.id(context.getPackageName(), 
                        LIB_PACKAGE_NAME + "gridview_item_ll"));
        ImageView arrow = (ImageView) convertView.findViewById(RLoader.id(context.getPackageName(), 
                LIB_PACKAGE_NAME + "choosen_arrow"));
        // The chosen cell gets the darker background and shows its arrow only while arrowShow is
        // true. Every other cell is reset to the light background with the arrow hidden, which
        // also clears state left on a recycled view.
        if(position == choosenPosition){
        	layout.setBackgroundColor(0xffd3d3d3);//#d3d3d3
        	if(arrowShow){
        		arrow.setVisibility(View.VISIBLE);
        	}else{
        		arrow.setVisibility(View.INVISIBLE);
        	}
        }else{
        	layout.setBackgroundColor(0xffeeeef0);//#eeeef0
        	arrow.setVisibility(View.INVISIBLE);
        }
        
        LinearLayout detail = (LinearLayout)convertView.findViewById(
        		RLoader.id(context.getPackageName(), 
                        LIB_PACKAGE_NAME + "detail"));
        // The detail area is 55% of the screen width; multiplying first keeps integer division
        // from reducing 55/100 to 0, so 1080 px gives 1080 * 55 / 100 = 594 px.
        detail.setLayoutParams(new LinearLayout.LayoutParams(screenWidth * 55/100,
														android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
        
        TextView textView = (TextView) convertView.findViewById(RLoader.id(
                context.getPackageName(), LIB_PACKAGE_NAME + "gridview_item_tv"));
        
        
        ImageView imageView = (ImageView) convertView.findViewById(RLoader.id(
                context.getPackageName(), LIB_PACKAGE_NAME + "gridview_item_iv"));
        
        TextView count_textView = (TextView) convertView.findViewById(RLoader.id(
                context.getPackageName(), LIB_PACKAGE_NAME + "gridview_item_tv_count"));
        
        
        // A null entry hides the icon, name and count but still takes up a cell.
        if (list.get(position) == null) {
            imageView.setVisibility(View.INVISIBLE);
            textView.setVisibility(View.INVISIBLE);
            count_textView.setVisibility(View.INVISIBLE);
        } else {
            textView.setText(list.get(position).getCategory_name());
            
            imageView.setImageResource(list.get(position).getCategory_R());
            
            // The count must be a decimal integer string, since Long.parseLong throws
            // NumberFormatException otherwise. It is shown with the default locale's digit
            // grouping, so "1234567" becomes 1,234,567 in an English locale. A null or empty count
            // hides the count view.
            if(list.get(position).getCount() != null && !list.get(position).getCount().equals("")){
            	count_textView.setVisibility(View.VISIBLE);
            	count_textView.setText(DecimalFormat.getNumberInstance().format(Long.parseLong(list.get(position).getCount())));
            }else{
            	count_textView.setVisibility(View.INVISIBLE);
            }
            
            imageView.setVisibility(View.VISIBLE);
            textView.setVisibility(View.VISIBLE);
        }
        
        // The tag holds the position the cell was last bound to.
        convertView.setTag(position);
        return convertView;
    }
    
    public class ViewHolder {
        public TextView  textView;
        
        public ImageView imageView;
        
        public TextView  count_textView;
    }
}
