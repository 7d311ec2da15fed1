/*
 * Shows a paged list of orders fetched by the async shopping-list orders service for the chosen
 * status filters. getOrderdata resets the page and adapter, then loads the first page. A non-empty
 * reply fills the list, while an empty first reply swaps in a no-order layout whose button calls
 * GoIndex. When rows near the end, the adapter's getItem asks this view for more through NextPage,
 * which advances the shared Page and loads again. Replies are ignored unless they belong to the
 * current Page object.
 */
package com.norvavel.ule.android.ui.component;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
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

public class orderlist extends RelativeLayout implements onNextPagerListener
{
	/**
	 * gotoPay is called from a row's pay button, and GoIndex from the no-order layout's button.
	 */
	public static interface orderListener
	{
		void gotoPay(Order order);
		void GoIndex();
	}
	
	private ListView listView = null;
	private Page mPage = new Page();
	/**
	 * Every resource name looked up through RLoader in the host package starts with this prefix.
	 */
	private final String LIB_PACKAGE_NAME = "com_norvavel_ule_android_lib_";
	public class orderlistAdapter extends ArrayAdapter<Order>
	{
		/**
		 * Stored as each row view's tag, so recycled rows skip the findViewById lookups; setOrder
		 * then rebinds every field for the new position.
		 */
		public class orderlistItemcache{
			
			//这些值不能为空，不然获取的时候空指针
			private TextView 	orderid 	= null;
			private TextView 	orderamount = null;
			private TextView 	num_TextView = null;
			private TextView	goToPay_TextView = null;
			public Order order = null; // 将Order对象放在view中
			
			public orderlistItemcache(View rowView){
				orderid 		= (TextView)rowView.findViewById(RLoader.id(getContext().getPackageName(),LIB_PACKAGE_NAME+"shoppingcar_order_payment_label_orderId"));
				orderamount 	= (TextView)rowView.findViewById(RLoader.id(getContext().getPackageName(),LIB_PACKAGE_NAME+"shoppingcar_order_payment_label_total_price"));
				num_TextView	= (TextView)rowView.findViewById(RLoader.id(getContext().getPackageName(),LIB_PACKAGE_NAME+"shoppingcar_order_payment_label_nubmer"));
				goToPay_TextView = (TextView)rowView.findViewById(RLoader.id(getContext().getPackageName(),LIB_PACKAGE_NAME+"shoppingcar_order_tv_gotopay"));
			}

			// 根据所在订单状态和订单类型来设定去付款按钮
			private void setTextView(Order order) {
				// Under the first status filter, orders of type "2601" hide the button and other
				// orders show the grey recommend button; any other filter shows the red pay
				// button.
				if (mCo_order_status.equals(CO_ORDER_STATUS[0])) {
					if (order.orderType.equals("2601")) {
						goToPay_TextView.setVisibility(View.GONE);
					} else {
						goToPay_TextView.setText(getContext().getText(RLoader.string(
								getContext().getPackageName(), LIB_PACKAGE_NAME
										+ "shopping_cart_recommend")));
						goToPay_TextView.setTextColor(Color.BLACK);
						goToPay_TextView.setBackgroundResource(RLoader.drawable(
								getContext().getPackageName(), LIB_PACKAGE_NAME
								+ "big_button_grey"));
						goToPay_TextView.setVisibility(View.VISIBLE);
					}

				} else {
					goToPay_TextView.setVisibility(View.VISIBLE);
					goToPay_TextView.setText(getContext().getText(RLoader.string(
							getContext().getPackageName(), LIB_PACKAGE_NAME
									+ "shopping_cart_gotopay")));
					goToPay_TextView.setTextColor(Color.WHITE);
					goToPay_TextView.setBackgroundResource(RLoader.drawable(
							getContext().getPackageName(), LIB_PACKAGE_NAME
							+ "big_button_order_red"));
				}
			 
			}
			
			private void setOrder(Order order){
				this.order = order;
				orderid.setText(order.esc_orderid);
				
				String rmbpre = orderamount.getContext().getString(RLoader.string(getContext().getPackageName(), LIB_PACKAGE_NAME + "RMB_character"));
				// order_amount is a string parsed with Double.valueOf, so a non-numeric amount
				// throws here.
				orderamount.setText(rmbpre+StringHelper.priceformat.format(Double.valueOf(order.order_amount)));
				
				setTextView(order);
				
				setHandler();
				setPrdInfo(order);

			}
			
			/**
			 * The click listener reads this.order when it fires, so a recycled row acts on the
			 * order it currently shows.
			 */
			private void setHandler() {
				if (mCo_order_status.equals(CO_ORDER_STATUS[0])) {
					goToPay_TextView.setClickable(false);
				} else {
					goToPay_TextView.setClickable(true);
					goToPay_TextView.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if(listener != null)
								listener.gotoPay(order); 
						}
					});
				}
				
			}
			
			private void setPrdInfo(Order order) {
				List<Order.Delevery> deleveries = order.delevery;
				
				// Totals product_num over every product of every delivery and counts 1 where the
				// quantity is null or empty, so quantities "2", "" and "3" give 6.
				int n = 0;
				for (int i = 0,len = deleveries.size(); i < len; i++) {
					List<Order.Prd> prds = deleveries.get(i).prd;
					for (int j=0,mlen=prds.size(); j<mlen; ++j) {
						if (prds.get(j).product_num != null && !prds.get(j).product_num.equals("")) {
							n += Integer.parseInt(prds.get(j).product_num);
						} else {
							++n;
						}
					}
				}
				
				num_TextView.setText("共"+ String.valueOf(n)+"件商品");
			}
			
			
		}


		/**
		 * True while a next-page request is pending. setData clears it, and so do the host
		 * callbacks on a failed or empty reply.
		 */
		private boolean loading 					= false;
		private int 		resourceXML				= 0;
		private onNextPagerListener nextpagelistener= null;
		private Page page							= null;
		/**
		 * Orders waiting to be appended; installData drains this list into the adapter.
		 */
		private List<Order> _data					= null;
		private Context context						= null;
		
		public orderlistAdapter(Context context, List<Order> listItem,//数据源 
				int resource) {
			super(context, 0, listItem);
			resourceXML = resource;
			this.context = context;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			System.out.println(position);
			View rowView = convertView;//从正在使用的convertView取视图元素
			// Calling getItem first means binding this position can start the next-page fetch.
			Order o = this.getItem(position);
			// A fresh row is inflated only when there is none to recycle, which needs the context
			// to be an Activity for its inflater.
			if (convertView == null) {//如果没有可复用的convertView
				
				//获取资源文件的视图元素
				Activity activity = (Activity) this.getContext();
				LayoutInflater inflater = activity.getLayoutInflater();
				
		    	rowView = inflater.inflate(resourceXML, null);
		    	
		    	rowView.setTag(new orderlistItemcache(rowView));
			}
	    	orderlistItemcache cache = (orderlistItemcache)rowView.getTag();
	    	cache.setOrder(o);
			return rowView;
		}

		@Override
		public Order getItem(int position) {
			// page.prenum sets the look-ahead: with 20 rows and prenum 5, the fetch starts at
			// position (20-1)-5 = 14. Repeated calls for that position are stopped by the checks
			// in fatchNextPage.
			if(position == (this.getCount()-1) - page.prenum)
			{//接近列表末尾时提前触发下一页加载，提高用户体验
				fatchNextPage();
			}
			return super.getItem(position);
		}
		
		public void setOnNextPageListener(onNextPagerListener listener, Page page)
		{
			// Null arguments are ignored, which keeps any listener and page set earlier.
			if(listener== null) return;
			if(page == null) return;
			nextpagelistener = listener;
			this.page = page;
		}
		
		public void setData(List<Order> data){
			_data = data;
			installData();
			loading = false;
		}
		
		/**
		 * Appends queued orders in their order and empties the list passed to setData. It returns
		 * false when nothing was queued.
		 */
		private boolean installData(){
			if(_data == null || _data.size() == 0) return false;
			while(_data.size()>0){
				super.add(_data.remove(0));
			}
			return true;
		}
		
		/**
		 * Pending rows are installed before any request. loading stays true until setData or a failed
		 * or empty reply, so only one request is in flight.
		 */
		private void fatchNextPage(){
			if(installData()) return;
			if(loading) return;
			if(nextpagelistener== null) return;
			
			loading = true;
			nextpagelistener.NextPage(page);
		}
}

	
	/**
	 * Starts with a full-size ListView; getOrderdata must be called to give it an adapter and
	 * data.
	 */
	public orderlist(Context context) {
		super(context);
		listView = new ListView(context);
		listView.setLayoutParams(new LayoutParams(
				LayoutParams.FILL_PARENT, 
				LayoutParams.FILL_PARENT
		));
		this.addView(listView);
	}
	
	public void mySetOnItemClickListener(AdapterView.OnItemClickListener l) {
		listView.setOnItemClickListener(l);
	}
	

	/**
	 * Index 0 of each array is the empty filter. Rows compare mCo_order_status with
	 * CO_ORDER_STATUS[0] to choose how the pay button looks and behaves.
	 */
	public final static String[] CO_ORDER_STATUS = {"", "3", "4",};
	public final static String[] DLO_ORDER_STATUS = {"", "3", "7,8,9", "4,5,6,10"};
	private String mCo_order_status = CO_ORDER_STATUS[0];
	private String mDlo_order_status = DLO_ORDER_STATUS[0];
	/**
	 * Only an empty first reply for the current query shows the no-order layout; later empty
	 * replies just clear loading.
	 */
	private boolean isFirst = true; // 第一次的时候标志
	
	public void getOrderdata(String co_order_status, String dlo_order_status) {	
		isFirst = true;
		mCo_order_status = co_order_status;
		mDlo_order_status = dlo_order_status;
		
		reset();
		
		loadOrderdata();
	}
	
	
	private orderlistAdapter adapter 				= null;
	/**
	 * Replacing the Page makes replies to earlier requests fail the requestPage check in
	 * loadOrderdata.
	 */
	public void reset()
	{
		//重置page
		mPage = new Page();
		
		//重置数据
		adapter = new orderlistAdapter(
				this.getContext(), 
				new ArrayList<Order>(), 
				RLoader.layout(this.getContext().getPackageName(),LIB_PACKAGE_NAME+"shoppingcar_order_list_item"));
		adapter.setOnNextPageListener(this, mPage);
		
		
		//重置界面
		if (listView.getParent() == null) { // 上次显示的是无订单界面
			// bindNoOrderInfo removes the ListView, so it is re-added before the new adapter is
			// set.
			removeAllViews();
			addView(listView);
		}
		listView.setDivider(null);
		listView.setCacheColorHint(Color.parseColor("#00000000"));
		listView.setSelector(new ColorDrawable(0x00000000));
		listView.setAdapter(adapter);
		// The field is cleared, so the first non-empty reply builds a fresh adapter around its
		// orders in binddata. Until then the list shows this empty adapter.
		adapter=null;
	}
	
	private void loadOrderdata() {
		// Captured so the callbacks can tell whether reset replaced mPage while this request was
		// running.
		final Page requestPage = mPage;
		AsyncShoppingListOrdersService service = new AsyncShoppingListOrdersService(
				sdkcontext.config.SERVER_ULE, 
				sdkcontext.appinfo, 
				sdkcontext.user, 
				sdkcontext.device.deviceInfo, 
				"",
				sdkcontext.config.marketId,
				sdkcontext.device.deviceInfo.deviceinfojson(),
				sdkcontext.user.userID,
				mPage.PageIndex,
				mPage.PageSize,
				mCo_order_status,
				mDlo_order_status
		);
		service.setListOrdersServiceLinstener(new ShoppingListOrdersService.ListOrdersServiceLinstener() {
			
			
			@Override
			public void Success(httptaskresult result, OrderListViewModle item) {
				if (requestPage != mPage) {
					// A reply to an earlier query is ignored.
				} else if (item.returnCode == Integer.valueOf("0000").intValue() && item.orderInfo != null
						&& item.orderInfo.orders != null && item.orderInfo.orders.size() > 0) {
					isFirst = false;
					binddata(item);
				} else if (isFirst) {
					isFirst = false;
					bindNoOrderInfo();
				} else if (adapter != null) {
					// A later reply with no orders just clears loading, so the next scroll near
					// the end can ask again.
					adapter.loading = false;
				}
				
				sdkcontext.endLoading();
			}
			
			@Override
			public void Start(httptaskresult result) {
				sdkcontext.startLoading(orderlist.this.getContext());
			}
			
			@Override
			public void Failure(httptaskresult result) {
				// For the current query, the failure undoes the increase made in NextPage, so a
				// retry requests the same page index.
				if (requestPage == mPage && adapter != null) {
					adapter.loading = false;
					mPage.decrease();
				}
				sdkcontext.endLoading();
			}
		});
		try {
			// Exceptions thrown while starting the request are only printed.
			service.getData();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void binddata(OrderListViewModle item)
	{//绑定订单列表数据
		// Records the server's total order count on the current Page.
		mPage.total = item.orderInfo.order_count;
		// On the first page, a new adapter takes the reply's list directly; later pages are
		// appended through setData.
		if(adapter == null){
			adapter = new orderlistAdapter(
					this.getContext(), 
					item.orderInfo.orders, 
					RLoader.layout(this.getContext().getPackageName(),LIB_PACKAGE_NAME+"shoppingcar_order_list_item"));
			adapter.setOnNextPageListener(this, mPage);
			listView.setAdapter(adapter);
		}
		else{
			adapter.setData(item.orderInfo.orders);
		}
	}
	
	private void bindNoOrderInfo() {
		removeAllViews();
		
		// Inflates the no-order layout into this view in place of the ListView, until reset
		// re-adds the list.
		inflate(getContext(), RLoader.layout(getContext().getPackageName(), LIB_PACKAGE_NAME + "no_order_info"),this);

		Button noOrder_Button = (Button)findViewById(RLoader.id(
				getContext().getPackageName(), LIB_PACKAGE_NAME + "no_order_info_button"));
		noOrder_Button.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (listener != null) listener.GoIndex();
			}
		});
	}
	
	private orderListener listener = null;
	public void setListener(orderListener listener){
		this.listener = listener;
	}

	@Override
	public void NextPage(final Page page) {
		// The work is posted to the view's message queue instead of running inside getItem. The
		// Page advances only while PageIndex is below PageCount, and the toast shows the new index
		// over the count, for example 2/5.
		this.post(new Runnable() {
			@Override
			public void run() {
				mPage = page;
				if(mPage.PageIndex<mPage.PageCount()){
					mPage.increase();
					Toast.makeText(orderlist.this.getContext(), 
							mPage.PageIndex+"/"+mPage.PageCount(), 
							Toast.LENGTH_SHORT).show();
					loadOrderdata();	
				}
			}
		});	
	}
	
	public void releaseResource()
	{
		
	}

}
