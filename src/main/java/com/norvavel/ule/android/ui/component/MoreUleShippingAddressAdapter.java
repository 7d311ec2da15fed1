/*
 * Shows a paged list of orders, one row per order with its id, creation time, order total and paid
 * amount in a currency format, and a status text. Each new row view gets an itemcache that looks
 * up its text views once and is stored as the view's tag; getView then reuses that cache to fill
 * the row for any later order. The adapter loads more by itself: reading an item near the end
 * calls fatchNextPage. That method first adds any rows handed over through setData. If none are
 * waiting, it asks the registered onNextPagerListener for the next Page. The loading flag stays
 * set until setData delivers the data.
 */
package com.norvavel.ule.android.ui.component;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norvavel.ule.android.RLoader;
import com.norvavel.ule.android.ui.adapter.Page;
import com.norvavel.ule.android.ui.adapter.onNextPagerListener;
import com.norvavel.ule.android.util.UtilTools;
import com.norvavel.ule.common.domain.Order;
import com.norvavel.ule.util.StringHelper;

import java.util.List;

public class MoreUleShippingAddressAdapter extends ArrayAdapter<Order> {
	public MoreUleShippingAddressAdapter(Context context,List<Order> listItem,int resourceXML) {
		super(context, 0, listItem);
		this.resourceXML=resourceXML;
		this.cntxt=context;
	}
	private int resourceXML;
	private Context cntxt;
	/**
	 * Holds a row's views so they are looked up only when the row is inflated, not on each bind.
	 */
	public class itemcache	{
		private TextView orderid;
		private TextView createtime;
		private TextView orderamount;
		private TextView payamount;
		private TextView orderstatus;
		public Order order;
		public itemcache(View rowView){
			orderid=(TextView)rowView.findViewById(RLoader.id(getContext().getPackageName(), "com_norvavel_ule_android_lib_order_payment_label_orderId"));
			createtime=(TextView)rowView.findViewById(RLoader.id(getContext().getPackageName(), "com_norvavel_ule_android_lib_my_ule_time"));
			orderamount=(TextView)rowView.findViewById(RLoader.id(getContext().getPackageName(), "com_norvavel_ule_android_lib_order_payment_label_total_price"));
			payamount=(TextView)rowView.findViewById(RLoader.id(getContext().getPackageName(), "com_norvavel_ule_android_lib_order_payment_label_payed_price"));
			orderstatus=(TextView)rowView.findViewById(RLoader.id(getContext().getPackageName(), "com_norvavel_ule_android_lib_my_ule_status"));
		}
		/**
		 * Overwrites every field of the row, so a recycled row shows nothing from the order it
		 * showed before.
		 */
		private void setOrder(Order order){
			this.order=order;
			this.orderid.setText(order.esc_orderid);
			this.createtime.setText(order.create_time);
			String rmbpre=orderamount.getContext().getString(RLoader.string(getContext().getPackageName(), "com_norvavel_ule_android_lib_RMB_character"));
			this.orderamount.setText(rmbpre+StringHelper.priceformat.format(Double.valueOf(order.order_amount)));
			this.payamount.setText(rmbpre+StringHelper.priceformat.format(Double.valueOf(order.pay_amount)));
			this.orderstatus.setText(UtilTools.BigOrderStatus2Des(order.order_status));
		}
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		System.out.println(position);
		View rowView = convertView;
		Order o = getItem(position);

		// A new row is inflated only when the list has none to recycle. The context must be an
		// Activity, or the cast fails.
		if(convertView==null){
			Activity activity = (Activity) getContext();
			LayoutInflater inflater = activity.getLayoutInflater();
			rowView = inflater.inflate(resourceXML, null);
			rowView.setTag(new itemcache(rowView));
		}

		itemcache cache=(itemcache)rowView.getTag();

		cache.setOrder(o);

		return rowView;
	}

	@Override
	public Order getItem(int position) {
		 Log.d(this.toString(),"Positon:"+position);
		// request the next page once the list nears its end
		if( position==getCount()-1-page.prenum )
			fatchNextPage();

		return super.getItem(position);
	}


	private onNextPagerListener nextpagelistener = null;
	public void setOnNextPageListener(onNextPagerListener listener,Page page){
		if(listener == null)
			return;
		if(page==null)
			return;

		nextpagelistener = listener;

		this.page=page;
	}
	private List<Order> _data = null;
	private Page page;
	/**
	 * Moves the given orders into the adapter, which empties the caller's list. It then clears
	 * loading so that the next read near the end can request another page.
	 */
	public void setData(List<Order> data){
		_data=data;
		installData();
		loading = false;
	}
	private boolean installData(){
		if(_data == null || _data.size()==0)
			return false;

		// Each super.add appends one order in order and updates the list.
		while(_data.size()>0){
			super.add(_data.remove(0));
		}

		return true;
	}
	private boolean loading = false;
	private void fatchNextPage(){
		// If rows were waiting, adding them is enough and no request is sent.
		if( installData() )
			return;

		if( loading )
			return;

		if(nextpagelistener!=null)
		{
			loading = true;
			nextpagelistener.NextPage(page);
		}
	}
}
