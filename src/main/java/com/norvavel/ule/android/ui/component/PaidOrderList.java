/*
 * Shows a list of orders fetched page by page from AsyncShoppingListOrdersService, filtered by two
 * status strings. getOrderdata stores the filters, starts a fresh Page and adapter, and requests
 * the first page. A successful response appends its orders through binddata. An empty first
 * response replaces the list with a no-orders screen whose button calls orderListener.GoIndex.
 * When a row near the end is read, the adapter calls NextPage, which moves mPage forward and loads
 * again. Failure moves mPage back and clears the adapter's loading flag so the same page can be
 * requested again. mPage, adapter and isFirst are shared by these callbacks.
 */
package com.norvavel.ule.android.ui.component;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norvavel.ule.android.RLoader;
import com.norvavel.ule.android.sdkcontext;
import com.norvavel.ule.android.ui.adapter.Page;
import com.norvavel.ule.android.ui.adapter.onNextPagerListener;
import com.norvavel.ule.api.httptaskresult;
import com.norvavel.ule.api.service.ShoppingListOrdersService;
import com.norvavel.ule.api.service.android.AsyncShoppingListOrdersService;
import com.norvavel.ule.common.domain.Order;
import com.norvavel.ule.common.domain.OrderListViewModle;
import com.norvavel.ule.util.StringHelper;

import java.util.ArrayList;
import java.util.List;

public class PaidOrderList extends RelativeLayout implements onNextPagerListener {
	public PaidOrderList(Context context) {
		super(context);

		// The list fills this layout. bindNoOrderInfo may later take it out, and reset puts it
		// back.
		listView=new ListView(context);
		listView.setLayoutParams(new android.widget.RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		addView(listView);
	}
	public void mySetOnItemClickListener(AdapterView.OnItemClickListener listener)
	{
		listView.setOnItemClickListener(listener);
	}
	private ListView listView = null;
	private Page mPage = new Page();
	/**
	 * The statuses must be stored before loadOrderdata, which reads them. isFirst is set so that
	 * an empty first answer shows the no-orders screen.
	 */
	public void getOrderdata(String co_order_status,String dlo_order_status){
		isFirst=true;
		mCo_order_status=co_order_status;
		mDlo_order_status=dlo_order_status;
		reset();
		loadOrderdata();
	}

	/**
	 * GoIndex is called from the no-orders button. gotoPay is called when a package container is
	 * tapped, and receives that package id and its products.
	 */
	public interface orderListener{
		void GoIndex();
		void gotoPay(String packageId,List<Order.Prd> prds);
	}
	private orderListener listener;
	public void setListener(orderListener l){
		listener=l;
	}
	private orderlistAdapter adapter=null;
	/**
	 * Sets an empty adapter on the list and then clears the field. The first successful response
	 * therefore builds a new adapter from its own orders in binddata, and later pages are appended
	 * to that adapter.
	 */
	public void reset(){
		mPage=new Page();
		adapter=new orderlistAdapter(getContext(), new ArrayList<Order>(), RLoader.layout(getContext().getPackageName(), "com_norvavel_ule_android_lib_shoppingcar_order_list_item"));
		adapter.setOnNextPageListener(PaidOrderList.this, mPage);
		if (listView.getParent() == null) { // 上次显示的是无订单界面
			removeAllViews();
			addView(listView);
		}
		listView.setDivider(null);
		listView.setCacheColorHint(Color.parseColor("#00000000"));
		listView.setSelector(new ColorDrawable(0));
		listView.setAdapter(adapter);
		adapter=null;
	}
	private String mCo_order_status = orderlist.CO_ORDER_STATUS[2];
	private String mDlo_order_status = orderlist.DLO_ORDER_STATUS[0];
	private boolean isFirst=true;
	private void loadOrderdata() {

		// The request uses the current mPage index and size, so NextPage must move the page
		// forward before calling this.
		AsyncShoppingListOrdersService service = new AsyncShoppingListOrdersService(sdkcontext.config.SERVER_ULE, sdkcontext.appinfo, sdkcontext.user, sdkcontext.device.deviceInfo, "", sdkcontext.config.marketId,
				sdkcontext.device.deviceInfo.deviceinfojson(), sdkcontext.user.userID, mPage.PageIndex, mPage.PageSize,mCo_order_status,mDlo_order_status);
		service.setListOrdersServiceLinstener(new ShoppingListOrdersService.ListOrdersServiceLinstener() {

			@Override
			public void Success(httptaskresult result, OrderListViewModle item) {
				// "0000" parses to 0, so a response counts only with return code 0 and at least
				// one order. A later empty page leaves the list as it is. Only an empty first
				// answer switches to the no-orders screen.
				if(item.returnCode==Integer.valueOf("0000").intValue() && item.orderInfo!=null && item.orderInfo.orders!=null && item.orderInfo.orders.size()>0)
				{
					isFirst=false;
					binddata(item);
				}
				else if(isFirst){
					isFirst=false;
					bindNoOrderInfo();
				}
				sdkcontext.endLoading();


			}
			@Override
			public void Start(httptaskresult result) {
				sdkcontext.startLoading(getContext());
			}

			@Override
			public void Failure(httptaskresult result) {
				// Undoes the page step made in NextPage and clears loading, so the next read near
				// the end asks for the same page again. For example, if page 3 fails, mPage goes
				// back to 2. If the first load fails, the adapter is still null, so the page is
				// not changed and isFirst stays true.
				if(adapter!=null){
					adapter.loading = false;
					mPage.decrease();
				}
				sdkcontext.endLoading();
			}
		});
		try {
			service.getData();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same paging mechanics as the row adapter above. Each row shows the order id, the total, the
	 * number of products and one view per package.
	 */
	public class orderlistAdapter extends ArrayAdapter<Order> {
		public class orderlistItemcache	{
			private TextView orderid;
			private TextView orderamount;
			private TextView num_TextView;
			private TextView goToPay_TextView;
			private LinearLayout delevery_Layout;
			public Order order;

			/**
			 * The package container is made visible for every row. setPrdInfo fills it again on
			 * each bind.
			 */
			public orderlistItemcache(View rowView){
				orderid=(TextView)rowView.findViewById(RLoader.id(getContext().getPackageName(), "com_norvavel_ule_android_lib_shoppingcar_order_payment_label_orderId"));
				orderamount=(TextView)rowView.findViewById(RLoader.id(getContext().getPackageName(), "com_norvavel_ule_android_lib_shoppingcar_order_payment_label_total_price"));
				num_TextView=(TextView)rowView.findViewById(RLoader.id(getContext().getPackageName(), "com_norvavel_ule_android_lib_shoppingcar_order_payment_label_nubmer"));
				goToPay_TextView=(TextView)rowView.findViewById(RLoader.id(getContext().getPackageName(), "com_norvavel_ule_android_lib_shoppingcar_order_tv_gotopay"));
				delevery_Layout=(LinearLayout)rowView.findViewById(RLoader.id(getContext().getPackageName(), "com_norvavel_ule_android_lib_shoppingcar_order_payment_ll_delevery"));
				delevery_Layout.setVisibility(View.VISIBLE);
			}
			private void setTextView(Order order){
				// Orders of type "2601" hide the action label. All others show it as a grey "去评论"
				// button. The label itself takes no clicks.
				if("2601".equals(order.orderType)){
					goToPay_TextView.setVisibility(View.GONE);
				}else{
					goToPay_TextView.setText("去评论");
					goToPay_TextView.setTextColor(Color.BLACK);
					goToPay_TextView.setBackgroundResource(RLoader.drawable(getContext().getPackageName(), "com_norvavel_ule_android_lib_big_button_grey"));
					goToPay_TextView.setVisibility(View.VISIBLE);
				}
				goToPay_TextView.setClickable(false);
			}
			private void setOrder(Order order){
				this.order=order;
				this.orderid.setText(order.esc_orderid);
				String rmbpre=orderamount.getContext().getString(RLoader.string(getContext().getPackageName(), "com_norvavel_ule_android_lib_RMB_character"));
				this.orderamount.setText(rmbpre+StringHelper.priceformat.format(Double.valueOf(order.order_amount)));
				setPrdInfo(order);
				setTextView(order);
			}

			/**
			 * The container is cleared first because rows are recycled. A package view is added
			 * for each delivery whose package_id is not blank, but only when orderType is set and
			 * is not "2601". order.delevery and every prd list must be non-null.
			 */
			private void setPrdInfo(Order order){
				List<Order.Delevery> deleveries = order.delevery;
				int delevery_size = deleveries.size();
				int n=0;
				delevery_Layout.removeAllViews();
				for(int i=0; i<delevery_size; i++){
					List<Order.Prd> prds = deleveries.get(i).prd;
					if(order.orderType != null && !order.orderType.equals("2601") && deleveries.get(i).package_id != null && !deleveries.get(i).package_id.trim().equals("")){
						setDeleveryView(deleveries.get(i).package_id, deleveries.get(i).package_status, delevery_Layout,prds);
					}
					int prd_size = prds.size();
					// A non-empty product_num adds its parsed value, and an empty or null one
					// counts as 1. For example, products with "2" and "" give "共3件商品". A non-empty
					// product_num must be numeric.
					for(int j=0; j<prd_size; j++){
						if(prds.get(j).product_num != null && !prds.get(j).product_num.equals(""))
							n += Integer.parseInt(prds.get(j).product_num);
						else
							n++;
					}
				}
				this.num_TextView.setText("共"+String.valueOf(n)+"件商品");

			}

		}
		/**
		 * Each call replaces the container's click listener. After several packages are added, a
		 * tap on the container sends the last package id and its products.
		 */
		private void setDeleveryView(final String delevery,String status,ViewGroup container,final List<Order.Prd> prds)
		{
			View view = LayoutInflater.from(this.getContext()).inflate(RLoader.layout(getContext().getPackageName(), "com_norvavel_ule_android_lib_shoppingcar_deductible"), null);
			TextView delevery_TextView = (TextView) view.findViewById(RLoader.id(getContext().getPackageName(), "com_norvavel_ule_android_lib_shoppingcar_dedutible_title"));
			TextView status_TextView = (TextView)view.findViewById(RLoader.id(getContext().getPackageName(), "com_norvavel_ule_android_lib_shoppingcar_dedutible_content"));
			delevery_TextView.setText("包裹号:" + delevery);
			status_TextView.setText(status);

			container.addView(view);
			container.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					if(listener != null)
						listener.gotoPay(delevery,prds);
				}
			});
		}

		public orderlistAdapter(Context context,List<Order> listItem,int resourceXML) {
			super(context, 0, listItem);
			this.resourceXML=resourceXML;
		}
		private int resourceXML;
		/**
		 * The context must be an Activity for the cast when a row is inflated.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			Order o = getItem(position);

			if(convertView==null){
				Activity activity = (Activity) getContext();
				LayoutInflater inflater = activity.getLayoutInflater();
				rowView = inflater.inflate(resourceXML, null);
				rowView.setTag(new orderlistItemcache(rowView));
			}

			orderlistItemcache cache=(orderlistItemcache)rowView.getTag();

			cache.setOrder(o);

			return rowView;
		}

		@Override
		public Order getItem(int position) {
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
		 * Appends the orders by emptying the given list into the adapter, then clears loading so
		 * that another page can be requested.
		 */
		public void setData(List<Order> data){
			_data=data;
			installData();
			loading = false;
		}
		private boolean installData(){
			if(_data == null || _data.size()==0)
				return false;

			while(_data.size()>0){
				super.add(_data.remove(0));
			}

			return true;
		}
		private boolean loading = false;
		/**
		 * Rows that are waiting are added instead of sending a request. loading blocks a second
		 * request until setData or Failure clears it.
		 */
		private void fatchNextPage(){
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

	/**
	 * order_count becomes mPage.total, which NextPage compares against PageCount. When there is no
	 * adapter, it is built from the returned list. Otherwise the orders are appended.
	 */
	private void binddata(OrderListViewModle item){
		mPage.total= item.orderInfo.order_count;
		Log.v("mPage.total", String.valueOf(mPage.total));
		if(adapter==null){
			adapter=new orderlistAdapter(getContext(), item.orderInfo.orders, RLoader.layout(getContext().getPackageName(), "com_norvavel_ule_android_lib_shoppingcar_order_list_item"));
			adapter.setOnNextPageListener(PaidOrderList.this, mPage);
			listView.setAdapter(adapter);
		}
		else
			adapter.setData(item.orderInfo.orders);
	}

	/**
	 * Takes the ListView out and inflates the no-orders layout into this view. reset puts the list
	 * back because the ListView then has no parent.
	 */
	private void bindNoOrderInfo(){
		this.removeAllViews();
		inflate(getContext(), RLoader.layout(getContext().getPackageName(), "com_norvavel_ule_android_lib_no_order_info"), PaidOrderList.this);
		Button noOrder_Button = (Button) findViewById(RLoader.id(getContext().getPackageName(), "com_norvavel_ule_android_lib_no_order_info_button"));
		noOrder_Button.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if(listener != null)
					listener.GoIndex();
			}});
	}

	/**
	 * Posted to the UI thread, so the page change and the request run after the current getItem
	 * call. Loading happens only while PageIndex is below PageCount. For example, index 2 of 5
	 * becomes 3, the toast shows "3/5", and page 3 is requested.
	 */
	@Override
	public void NextPage(final Page page){
		post(new Runnable(){
			@Override
			public void run(){
				mPage = page;
				if(mPage.PageIndex < mPage.PageCount())
				{
					mPage.increase();
					Toast.makeText(getContext(), mPage.PageIndex +"/"+ mPage.PageCount(), Toast.LENGTH_SHORT).show();
					loadOrderdata();
				}
			}
		});
	}

	private final String LIB_PACKAGE_NAME = "com_norvavel_ule_android_lib_";
}
