/*
 * Builds the "my orders" screen as a three-tab view for unpaid, awaiting-receipt and completed
 * orders, and routes user actions to other widgets in the parent WGTContainer. initView inflates
 * the layout, creates one list component per tab and registers each under a TAB_ index in the
 * UleTab. It then wires tab-title clicks and list callbacks. A title click, or a return to the
 * foreground through loadData, goes through setClickContent, which records the tab and asks that
 * tab's list to fetch orders for a fixed pair of status codes.
 */
package com.norvavel.ule.android.ui.wgt;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import com.norvavel.ule.android.RLoader;
import com.norvavel.ule.android.sdkcontext;
import com.norvavel.ule.android.ui.IHeaderHandler;
import com.norvavel.ule.android.ui.WGTContainer;
import com.norvavel.ule.android.ui.annotation.Bring2front;
import com.norvavel.ule.android.ui.annotation.Lifestyle;
import com.norvavel.ule.android.ui.annotation.UleEventEntry;
import com.norvavel.ule.android.ui.component.PaidOrderList;
import com.norvavel.ule.android.ui.component.UleTab;
import com.norvavel.ule.android.ui.component.orderlist;
import com.norvavel.ule.common.domain.Order;

import java.util.List;

/**
 * 我的订单
 */
@UleEventEntry(methodName = "UleEventEntry")
@Lifestyle(life = 1, refresh = 2, trace = 4)
@Bring2front(methodName = "loadData")
public class ShoppingCarMyOrderWGT extends RelativeLayout implements IHeaderHandler {
	/**
	 * The same values serve as the UleTab title/content index and as the switch cases in
	 * setClickContent and loadData.
	 */
	public final static int TAB_1 = 1;
    public final static int TAB_2 = 2;
    public final static int TAB_3 = 3;
    /**
     * Last selected tab, which loadData reloads; it starts at TAB_1, so the unpaid list is the
     * first one refreshed.
     */
    private int tabindex = TAB_1;
	private UleTab mTab;
	private orderlist mOrderlist;
	private PaidOrderList paidOrderList; // 待收货
	private orderlist SuccessPaidOrderList; // 已完成
	/**
	 * Prefix for resource names that RLoader resolves by name inside the host application's
	 * package.
	 */
	private final String LIB_PACKAGE_NAME = "com_norvavel_ule_android_lib_";
	
	/**
	 * Both constructors end in initView, so each way of creating the view gets the same tabs and
	 * listeners.
	 */
	public ShoppingCarMyOrderWGT(Context context) {
		super(context);
		initView(); 
	}
	
	public ShoppingCarMyOrderWGT(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}
	
	private void initView() {
		inflate(getContext(), RLoader.layout(getContext().getPackageName(), LIB_PACKAGE_NAME + "shoppingcart_myorder"), this);
		
		// mTab must be found here because setTab and setHandler below dereference it.
		mTab = (UleTab) findViewById(RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME + "shoppingcar_myorder_tab"));
		
		mOrderlist = new orderlist(getContext());
		paidOrderList = new PaidOrderList(getContext());
		SuccessPaidOrderList = new orderlist(getContext());
		
		// Each title and its content share one index, so a click on a title shows the matching
		// list.
		setTab(mOrderlist, "待支付",TAB_1);
		setTab(paidOrderList, "待收货",TAB_2);
		setTab(SuccessPaidOrderList, "已完成",TAB_3);
		
		// Runs only after the three lists exist, since setListener attaches callbacks to each of
		// them.
		setHandler();
	}
	
	private void setTab(View v, String title, int i) {
		mTab.addTabTitle(title, i);
		mTab.addContentView(v, i);
	}
	
	/**
	 * 注册 tabitem点击
	 * */
	private void setHandler() {
		mTab.setTabTitleClickLinsteners(TAB_1, new UleTab.UleTabTitleClickLinstener() {

			@Override
			public boolean onClick(View v) {
				setOrderListClick();
				return false;
			}
		});

		mTab.setTabTitleClickLinsteners(TAB_2, new UleTab.UleTabTitleClickLinstener() {

			@Override
			public boolean onClick(View v) {
				setPaidClick();
				return false;
			}
		});

		mTab.setTabTitleClickLinsteners(TAB_3, new UleTab.UleTabTitleClickLinstener() {

			@Override
			public boolean onClick(View v) {
				setSuccessClick();
				return false;
			}
		});
		
		setListener();
	}
	
	
	private void setListener() {
		// 代付款 进入订单详情
		mOrderlist.mySetOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int index, long id) {
				// Relies on the list adapter storing its item cache as the row view's tag; the
				// order id is read from it.
				orderlist.orderlistAdapter.orderlistItemcache curTagItem = (orderlist.orderlistAdapter.orderlistItemcache) view.getTag();
				
				// The widget must sit directly inside a WGTContainer: a null parent makes the
				// handler return, and a parent of any other type makes this cast throw
				// ClassCastException.
				WGTContainer container = (WGTContainer) getParent();
				if(null == container) {
					return;
				}
				// Add returns the pushed widget, and the order detail is loaded only when that
				// result is not null.
				OrderDetail odv = (OrderDetail) container.Add(OrderDetail.class);  //订单详情
				if(null != odv) {
					// The unpaid tab passes false as the last argument, while the other two tabs
					// pass true for the same call.
					odv.getdata(curTagItem.order.order_id, "",false);
				}

			}
		});
		
		// 代付款 立即支付
		mOrderlist.setListener(new orderlist.orderListener() {

			@Override
			public void gotoPay(Order data) {
				
				// Set before the container check, so the value changes even when no container is
				// found.
				sdkcontext.SRC = "unpaid";
				WGTContainer container = (WGTContainer) getParent();
				if(null == container) {
					return;
				}
				OrderToPay otp = (OrderToPay) container.Add(OrderToPay.class);
				
				if(null != otp) {
					// Hands the whole Order object to the payment widget, not just its id.
					otp.showorder(data);
				}
				  
				
			}

			@Override
			public void GoIndex() {
				WGTContainer WGTcontainer = ((WGTContainer) getParent());
				if (null == WGTcontainer) {
					return;
				}
				// Pushes the Index widget, the same way for each of the three lists.
				WGTcontainer.Add(Index.class);
			}

		});

		// 待签收 进入订单详情
		paidOrderList.mySetOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int arg2,
					long arg3) {
				PaidOrderList.orderlistAdapter.orderlistItemcache curTagItem = (PaidOrderList.orderlistAdapter.orderlistItemcache)view.getTag();
				
				WGTContainer container = (WGTContainer) getParent();
				if(null == container) {
					return;
				}
				OrderDetail odv = (OrderDetail) container.Add(OrderDetail.class);
				if(null != odv) {
					odv.getdata(curTagItem.order.order_id, "",true);
				}
			
			}
		});
		
		// 待签收 立即支付
		paidOrderList.setListener(new PaidOrderList.orderListener() {

			@Override
			public void gotoPay(String order_id,	List<Order.Prd> order) {
				WGTContainer container = (WGTContainer) getParent();
				if (null != container && null != order) {
					order.size();
				}
			}

			@Override
			public void GoIndex() {
				WGTContainer WGTcontainer = ((WGTContainer) getParent());
				if (null == WGTcontainer) {
					return;
				}
				WGTcontainer.Add(Index.class);

			}

		});
		

		// 已完成 进入订单详情
		SuccessPaidOrderList.mySetOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int arg2,
					long arg3) {
				//进入订单详情
				orderlist.orderlistAdapter.orderlistItemcache curTagItem = (orderlist.orderlistAdapter.orderlistItemcache)view.getTag();
				
				WGTContainer container = (WGTContainer) getParent();
				if(null == container) {
					return;
				}
				OrderDetail odv = (OrderDetail) container.Add(OrderDetail.class);
				if(null != odv) {
					odv.getdata(curTagItem.order.order_id, "",true);
				}
				
			}
		});
		
		// 已完成 立即支付
		SuccessPaidOrderList.setListener(new orderlist.orderListener() {
			@Override
			public void gotoPay(Order data) {	}

			@Override
			public void GoIndex() {
				WGTContainer WGTcontainer = ((WGTContainer) getParent());
				if (null == WGTcontainer) {
					return;
				}
				WGTcontainer.Add(Index.class);

			}
		});

	}

	

	/**待支付**/
	private void setOrderListClick() {
        setClickContent(TAB_1);
	}
	
	/**待收货**/
	private void setPaidClick(){
		setClickContent(TAB_2);
	}
	
	
	/**已完成**/
	private void setSuccessClick(){
		setClickContent(TAB_3);
	}
	

	private void setClickContent(int position) {
		// Recording the tab first lets loadData repeat the same fetch later.
		tabindex = position;
        switch (position) {
		case TAB_1:
			// Example: TAB_1 fetches with CO_ORDER_STATUS[1] and DLO_ORDER_STATUS[0]; TAB_2 uses
			// [2] and [3]; TAB_3 uses [0] and [2], all taken from orderlist's arrays.
			mOrderlist.getOrderdata(orderlist.CO_ORDER_STATUS[1], orderlist.DLO_ORDER_STATUS[0]);
			break;

		case TAB_2:
			// PaidOrderList is given its status codes from orderlist's arrays, not arrays of its
			// own.
			paidOrderList.getOrderdata(orderlist.CO_ORDER_STATUS[2], orderlist.DLO_ORDER_STATUS[3]);
			break;

		case TAB_3:
			SuccessPaidOrderList.getOrderdata(orderlist.CO_ORDER_STATUS[0], orderlist.DLO_ORDER_STATUS[2]);
			break;
		default:
			break;
		}
	}

	/* (non-Javadoc)
	 * @see com.norvavel.ule.android.ui.IHeaderHandler#HeaderData()
	 */
	@Override
	public HeaderData HeaderData() {
		HeaderData header = new HeaderData();
		// Only the left header text is set; OnRightButtonClick below does nothing.
		header.Text4Left = "返回";
		return header;
	}

	/* (non-Javadoc)
	 * @see com.norvavel.ule.android.ui.IHeaderHandler#OnRightButtonClick(com.norvavel.ule.android.ui.WGTContainer, com.norvavel.ule.android.ui.IHeaderHandler.HeaderData)
	 */
	@Override
	public void OnRightButtonClick(WGTContainer container, HeaderData data) {
		
	}
	
	public void UleEventEntry(WGTContainer container, UleEvent ule) {
		// Only event code 4353 is handled, and it asks the tab component to refresh if mTab
		// exists; every other event is ignored.
		switch (ule.Event) {
		case 4353:
			if (mTab != null) {
				mTab.onResuemRefresh();
			}
			break;
		default:
			break;
		}
	}
	

	/**
	 * 回到前台时重新加载当前标签页的订单数据
	 */
	public void loadData() {
		// Replays the fetch for the stored tab. For example, with the default tabindex of 1 this
		// calls setOrderListClick and then setClickContent(1), which reloads the unpaid list.
		switch (tabindex) {
		case TAB_1:
			setOrderListClick();
			break;

		case TAB_2:
			setPaidClick();
			break;

		case TAB_3:
			setSuccessClick();
			break;
		default:
			break;
		}
	}

}
