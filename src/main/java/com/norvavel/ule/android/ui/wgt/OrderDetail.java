/*
 * A RelativeLayout that loads a single order by id and shows its summary, delivery address and one
 * row per purchased product. The constructors inflate nothing. getdata starts an asynchronous
 * request, and only a success reply with return code zero reaches binddata, which inflates the
 * layout, finds the views, stores the order and fills them. Product rows can open a comment view
 * or a product detail view in the parent WGTContainer, except when the order type equals
 * MOBILE_RECHARGE_ORDER. The comment flag passed to getdata decides whether comment icons can
 * appear at all.
 */
package com.norvavel.ule.android.ui.wgt;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvavel.ule.android.RLoader;
import com.norvavel.ule.android.sdkcontext;
import com.norvavel.ule.android.ui.IHeaderHandler;
import com.norvavel.ule.android.ui.WGTContainer;
import com.norvavel.ule.android.ui.adapter.OrderInfoAdapter;
import com.norvavel.ule.android.ui.adapter.OrderItemWraper;
import com.norvavel.ule.android.ui.annotation.Lifestyle;
import com.norvavel.ule.android.ui.component.image.com_norvavel_ule_android_lib_ImageViewEx;
import com.norvavel.ule.android.ui.component.image.imagataskbase;
import com.norvavel.ule.android.util.String2Double;
import com.norvavel.ule.android.util.UtilTools;
import com.norvavel.ule.api.httptaskresult;
import com.norvavel.ule.api.service.ShoppingBigOrderService;
import com.norvavel.ule.api.service.android.AsyncShoppingBigOrderService;
import com.norvavel.ule.common.domain.BigOrderDetail;
import com.norvavel.ule.common.domain.BigOrderDetailViewModle;
import com.norvavel.ule.common.domain.OrderItem;
import com.norvavel.ule.util.StringHelper;

import java.util.List;

@Lifestyle(life = 0, refresh = 0, trace = 4)
public class  OrderDetail extends RelativeLayout implements IHeaderHandler{
	public static final String DES = "OrderDetail";
	/**
	 * These view fields stay null until initView runs from binddata after a successful response.
	 */
	private TextView orderId = null;
	private TextView orderTime = null;
	private TextView totaldPrice = null;
	private TextView payType = null;
	private TextView labelAddress = null;
	private TextView labelAddress_info = null;
	private TextView labelAddress_name = null;
	private TextView labelAddress_tel = null;
	private LinearLayout prd_Layout;
	/**
	 * Updated by setPackage only when the delivery's package id is non-empty.
	 */
	private String pkID="";
	private OrderInfoAdapter adapter = null;
	
	/**
	 * Built in showitem, and read by position in the list listeners.
	 */
	List<OrderItemWraper> items = null;
	
	private BigOrderDetail orderdetail = null;
	private final String LIB_PACKAGE_NAME = "com_norvavel_ule_android_lib_";
	/**
	 * Orders whose order_type equals this code get no comment icon and no product-detail
	 * navigation.
	 */
	public static final String MOBILE_RECHARGE_ORDER = "2601";
	/**
	 * Defaults to true and is overwritten by each getdata call before its request starts.
	 */
	private boolean mIsComment = true;
	
	
	/**
	 * The constructors do not inflate, so the layout exists only after data arrives.
	 */
	public OrderDetail(Context context) {
		super(context);
		
	}

	public OrderDetail(Context context, AttributeSet attrs) {
		super(context, attrs);
		 
	}

	public OrderDetail(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		 
	}
	
	
	
	private void initView() {
		inflate(getContext(), RLoader.layout(getContext().getPackageName(),LIB_PACKAGE_NAME + "more_ule_order_info"), this);
		orderId = (TextView) findViewById(RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME + "order_info_orderId"));
		orderTime = (TextView) findViewById(RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME + "order_info_time"));
		totaldPrice = (TextView) findViewById(RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME + "order_info_total_price"));
		payType = (TextView) findViewById(RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME + "more_ule_order_label_pay_type"));
		labelAddress = (TextView) findViewById(RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME + "more_ule_order_info_pay_label_address"));
		labelAddress_info = (TextView) findViewById(RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME + "order_info_tv_address_info"));
		labelAddress_name = (TextView) findViewById(RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME + "order_info_tv_address_name"));
		labelAddress_tel = (TextView) findViewById(RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME + "order_info_tv_address_tel"));
		prd_Layout = (LinearLayout) findViewById(RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME + "order_info_ll_prd_info"));
	}
	
	public void setHandler(){
	}
	/**
	 * Builds one product row and appends it to prd_Layout. The comment icon is shown only when
	 * mIsComment is set, the order type is not MOBILE_RECHARGE_ORDER and is_comment does not parse
	 * as true. Boolean.parseBoolean gives true only for "true" in any case, so null or any other
	 * text shows the icon.
	 */
	private void setPrdLayout(final OrderItem prd){
		View view = LayoutInflater.from(getContext()).inflate(RLoader.layout(getContext().getPackageName(), LIB_PACKAGE_NAME + "order_list_prd_info"), null);
		com_norvavel_ule_android_lib_ImageViewEx prd_ImageView = (com_norvavel_ule_android_lib_ImageViewEx) view.findViewById(RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME + "order_list_prd_info_iv_prd"));
		TextView name_TextView = (TextView) view.findViewById(RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME + "order_list_prd_info_tv_name"));
		TextView price_TextView = (TextView) view.findViewById(RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME + "order_list_prd_info_tv_total_price"));
		TextView number_TextView = (TextView) view.findViewById(RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME + "order_list_prd_info_tv_num"));
		TextView sale_TextView = (TextView) view.findViewById(RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME + "order_list_prd_info_tv_sale_price"));
		TextView total_TextView = (TextView) view.findViewById(RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME + "order_list_prd_info_tv_total_price"));
		ImageView comment_ImageView = (ImageView) view.findViewById(RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME + "order_list_prd_info_iv_comment"));
		if(mIsComment){
			if(!orderdetail.order_type.equals(MOBILE_RECHARGE_ORDER)){
				if(!Boolean.parseBoolean(prd.is_comment)){
					comment_ImageView.setVisibility(View.VISIBLE);
					comment_ImageView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// The handler expects the parent to be a WGTContainer, and it does
							// nothing once this view has been detached.
							WGTContainer container = (WGTContainer) getParent();
							if (container == null) {
								return;
							}

							// The container creates the comment view, which then receives the
							// product name and listing id.
							EtComment view = (EtComment) container.Add(EtComment.class);
							if(view!=null && prd!=null){
								view.getData(prd.product_name,String.valueOf(prd.listing_id));
							}
						}

					});}else{
						comment_ImageView.setVisibility(View.GONE);
					}
			}else{
				comment_ImageView.setVisibility(View.GONE);
			}
		}else{
			comment_ImageView.setVisibility(View.GONE);
		}
		// The row price is the unit sale price multiplied by the quantity through
		// String2Double.mul, formatted, and prefixed with the currency character.
		price_TextView.setText(getContext().getResources().getString(RLoader.string(getContext().getPackageName(), LIB_PACKAGE_NAME + "RMB_character"))+ StringHelper.priceformat.format(String2Double.mul(prd.sal_price,String.valueOf(prd.product_num))));
		number_TextView.setText(String.valueOf(prd.product_num));
		name_TextView.setText(prd.product_name);
		String getUrl = prd.product_pic;
		// only the part before the first "|*|" is used as image URL
		int index = getUrl.indexOf("|*|");
		// A separator at index 0, or no separator at all, keeps the whole string. For example,
		// "a.jpg|*|b.jpg" becomes "a.jpg".
		if(index > 0){
			getUrl = getUrl.substring(0,index);
		}
		prd_ImageView.SetRemoteImgUrl(getUrl, imagataskbase.ImageType.L);
		sale_TextView.setText(prd.sal_price);
		// The listing id is stored in the tag so the click handler can read it back from
		// v.getTag().
		view.setTag(prd.listing_id);
		prd_Layout.addView(view);
		view.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!orderdetail.order_type.equals(MOBILE_RECHARGE_ORDER)){
					WGTContainer container = (WGTContainer) getParent();
					if(container != null){
						PrdDetail view = (PrdDetail) container.Add(PrdDetail.class);
						view.getdata(String.valueOf(v.getTag()));
					}
				}
			}
		});
	}
	
	/**
	 * The order of steps matters. initView must create the views before the show methods write to
	 * them, and orderdetail must be set before they read it.
	 */
	private void binddata(BigOrderDetailViewModle vo){
		initView();
		setHandler();
		orderdetail = vo.orderInfo;
		showorder();
		showitem();
	}
	
	private View.OnClickListener goLogis = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		}
	}; 
		
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			if(!orderdetail.order_type.equals(MOBILE_RECHARGE_ORDER)){
				WGTContainer container = (WGTContainer) getParent();
				if (container != null) {
					PrdDetail view = (PrdDetail) container.Add(PrdDetail.class);
					view.getdata(String.valueOf(items.get(arg2).orderitem.listing_id));
				}
			}
		}
	}; 
	
	/**
	 * Maps the selected list item to its delivery through delevery_index and shows that delivery's
	 * package details.
	 */
	private AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapter, View arg1, int position, long arg3) {
				 
				BigOrderDetail.Delevery d =  orderdetail.delevery.get( items.get(position).delevery_index);
			    setPackage(d);
				 
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		};
	
	/**
	 * isComment is stored before the request, so product rows built from the reply use it. Start
	 * shows the loading indicator, and both Success and Failure hide it.
	 */
	public void getdata(String order_id,String esc_OrderId,boolean isComment){
		mIsComment = isComment;
		AsyncShoppingBigOrderService service = new AsyncShoppingBigOrderService(sdkcontext.config.SERVER_ULE, 
				sdkcontext.appinfo,sdkcontext.user, sdkcontext.device.deviceInfo,sdkcontext.msgid+"",
			    sdkcontext.config.marketId,sdkcontext.device.deviceInfo.deviceinfojson(),sdkcontext.user.userID,
			    order_id,esc_OrderId);
		
		service.setBigOrderServiceLinstener(new ShoppingBigOrderService.BigOrderServiceLinstener(){
			@Override
			public void Success(httptaskresult result,
					BigOrderDetailViewModle item) {
				// Integer.valueOf("0000") is 0, so only a zero return code binds the data. Any
				// other code just ends loading and leaves the view empty.
				if(item.returnCode == Integer.valueOf("0000").intValue()){
					binddata(item);
				}
				sdkcontext.endLoading();
			}
			@Override
			public void Start(httptaskresult result) {
				sdkcontext.startLoading(getContext());
			}
			@Override
			public void Failure(httptaskresult result) {
				sdkcontext.endLoading();
			}
		});

		// Exceptions thrown while starting the request are printed and not rethrown.
		try {
			service.getData();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
		
	private void setPackage(BigOrderDetail.Delevery d ){
		// The buy type is turned into display text by UtilTools.BuyType2Des.
		payType.setText( UtilTools.BuyType2Des(String.valueOf(d.buy_type).toString()));
		
		if(d.package_id != null && !d.package_id.equals("")){
			pkID = d.package_id;
		}
		// The transport address fills both the address label and the address info view.
		labelAddress.setText(d.trans_address);
		labelAddress_info.setText(d.trans_address);
		labelAddress_name.setText(d.trans_name);
		labelAddress_tel.setText(d.trans_phone);
		
	} 
	
	/**
	 * Walks the deliveries in order and adds one row per product. For example, two deliveries
	 * holding 2 and 1 products give 3 rows.
	 */
	private void showitem(){
		items = OrderInfoAdapter.GetWrapedOrderInfo(orderdetail);
		adapter = new OrderInfoAdapter(getContext(), items,RLoader.layout(getContext().getPackageName(), LIB_PACKAGE_NAME + "more_ule_order_info_item"));
		
		// Returns before clearing when there is no order or no delivery list, so existing rows
		// stay in place.
		if(orderdetail==null || orderdetail.delevery==null)return;
		List <BigOrderDetail.Delevery> list = orderdetail.delevery;
		int delevery_size = list.size();
		// Clearing first keeps a second bind from duplicating the rows.
		prd_Layout.removeAllViews();
		for(int j=0;j<delevery_size;j++){
			List<OrderItem> prds = list.get(j).prd;
			int prd_size = prds.size();
			for(int m = 0; m < prd_size; m++){
				setPrdLayout(prds.get(m));
			}
		}
	}
	
	/**
	 * The header fields are filled only for a non-null order, and setPackage runs only when the
	 * order has at least one delivery.
	 */
	private void showorder(){
		if(orderdetail != null){
			orderId.setText(String.valueOf(orderdetail.esc_orderid));
			orderTime.setText(orderdetail.create_time);
			String rmbpre = getContext().getString(RLoader.string(getContext().getPackageName(), LIB_PACKAGE_NAME + "RMB_character"));
			// big_order_amount must be numeric text, or Double.valueOf throws
			// NumberFormatException.
			totaldPrice.setText(rmbpre + StringHelper.priceformat.format(Double.valueOf(orderdetail.big_order_amount)));
		}
		if(orderdetail != null && orderdetail.delevery != null && !orderdetail.delevery.isEmpty()){
			setPackage(orderdetail.delevery.get(0));
		}
	}
	


	@Override
	public HeaderData HeaderData() {
		HeaderData h = new HeaderData();
		h.Text4Left="return";
		return h;
	}

	@Override
	public void OnRightButtonClick(WGTContainer container, HeaderData data) {
		
	}
}
