/*
 * A RelativeLayout that shows a list of coupons in one of three states, with each row's labels,
 * values and price colour chosen by that state. setData records the state in STATUS_INT and
 * installs a new adapter over the given list, and every row bound afterwards reads that state when
 * it renders. Rows are recycled through a holder kept in each row view's tag. Only for the used
 * state does a row tap report that coupon's order id to the registered CouponListener. Every
 * resource id is looked up at runtime by a prefixed name through RLoader against the host package
 * name.
 */
package com.norvavel.ule.android.ui.wgt;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvavel.ule.android.RLoader;
import com.norvavel.ule.android.sdkcontext;
import com.norvavel.ule.android.ui.IHeaderHandler;
import com.norvavel.ule.android.ui.WGTContainer;
import com.norvavel.ule.android.ui.annotation.Lifestyle;
import com.norvavel.ule.common.domain.CouponInfo;

import java.util.List;

@Lifestyle(life = 1, refresh = 2, trace = 4)
public class MyCouponListWGT extends RelativeLayout implements IHeaderHandler{
	public static final String DES = "MyCouponListWGT";
	/**
	 * The three status codes accepted by setData and switched on in setTextView.
	 */
	public static final int USE_INT = 0;
	public static final int USED_INT = 1;
	public static final int EXPIRED_INT = 2;
	/**
	 * Shared by every row of the current adapter and read at bind time, so it must be set before
	 * the adapter starts drawing rows.
	 */
	private int STATUS_INT = USE_INT;
	/**
	 * Prepended to each resource name before RLoader resolves it against the host package.
	 */
	private final String LIB_PACKAGE_NAME = "com_norvavel_ule_android_lib_";
	private ListView mListView;
	@SuppressWarnings("unused")
	private String clmId = sdkcontext.CLMID_CAR;
	/**
	 * Stays null until setUseListener is called, and taps are ignored while it is null.
	 */
	private CouponListener mCouponListener;
	
	public MyCouponListWGT(Context context) {
		super(context);
        initView();
    }
	
	public MyCouponListWGT(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }
	
	private void initView() {
        // Inflating with this as root attaches the layout's children here, so the findViewById on
        // this that follows can find the list.
        inflate(getContext(), RLoader.layout(getContext().getPackageName(), LIB_PACKAGE_NAME + "more_ule_my_coupon_list"), this);
        mListView = (ListView) findViewById(RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME + "more_ule_my_coupon_list_lv"));
	}
	
	/**
	 * The same couponInfos list backs both the adapter and the click handler, so a clicked
	 * position indexes the coupon shown in that row.
	 */
	public void setData(final List<CouponInfo> couponInfos, int coupon_status) {
		STATUS_INT = coupon_status;
		MyCouponListAdapter myCouponListAdapter = new MyCouponListAdapter(getContext(), RLoader.layout(getContext().getPackageName(),LIB_PACKAGE_NAME +  "more_ule_my_coupon_list_content"), couponInfos);
		mListView.setAdapter(myCouponListAdapter);
		// Clearing the listener in the other branch removes one installed by an earlier call made
		// with USED_INT.
		if(STATUS_INT == USED_INT){
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					if(mCouponListener != null){
						mCouponListener.CouponOnItemClickListener(couponInfos.get(position).orderId);
					}
				}
			});
		}else{
			mListView.setOnItemClickListener(null);
		}
		
	}
	
	public class MyCouponListAdapter extends ArrayAdapter<CouponInfo>{

		/**
		 * The row layout id, kept so getView can inflate new rows itself.
		 */
		private int resourceXML;
		
		public MyCouponListAdapter(Context context, int textViewResourceId,
				List<CouponInfo> objects) {
			super(context, textViewResourceId, objects);
			resourceXML = textViewResourceId;
		}
		
		/**
		 * Per-row holder that caches the eight text views, so a recycled row is rebound without
		 * looking its views up again.
		 */
		public class MyCouponListItemcache{
			
			private TextView coupon_Num;
			private TextView coupon_Num_Content;
			private TextView coupon_Valid;
			private TextView coupon_Valid_Content;
			private TextView coupon_Range;
			private TextView coupon_Range_Content;
			private TextView coupon_Type;
			private TextView coupon_Top_price;
			
			public MyCouponListItemcache(View view) {
				// The row includes the same sub-layout three times, so each lookup first finds the
				// include by its id and then finds the shared title or content id inside it.
				coupon_Num = (TextView) view.findViewById(RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME + "more_ule_my_coupon_list_include_one")).
						findViewById(RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME + "my_coupon_include_tv_title"));
				coupon_Num_Content = (TextView) view.findViewById(RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME +"more_ule_my_coupon_list_include_one")).
						findViewById(RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME + "my_coupon_include_tv_content"));
				coupon_Valid = (TextView) view.findViewById(RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME +"more_ule_my_coupon_list_include_two")).
						findViewById(RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME + "my_coupon_include_tv_title"));
				coupon_Valid_Content = (TextView) view.findViewById(RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME +"more_ule_my_coupon_list_include_two")).
						findViewById(RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME + "my_coupon_include_tv_content"));
				coupon_Range = (TextView) view.findViewById(RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME +"more_ule_my_coupon_list_include_three")).
						findViewById(RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME + "my_coupon_include_tv_title"));
				coupon_Range_Content = (TextView) view.findViewById(RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME + "more_ule_my_coupon_list_include_three")).
						findViewById(RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME + "my_coupon_include_tv_content"));
				coupon_Type = (TextView) view.findViewById(RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME + "more_ule_my_coupon_list_tv_type"));
				coupon_Top_price = (TextView) view.findViewById(RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME + "more_ule_my_coupon_list_tv_price"));
			}
			
			/**
			 * The status picks the labels, the values, the colour resource and the visibility. For
			 * USED_INT the row shows the code, order id and used time, and the price is drawn in
			 * the coupon_used colour. Any other status value changes nothing, so a recycled row
			 * keeps its earlier text.
			 */
			public void setTextView(int status,CouponInfo couponInfo){
				switch (status) {
				case MyCouponListWGT.USE_INT:
					setContent("券号：", couponInfo.code, "有效期：", couponInfo.expiredDate, "备注：", couponInfo.remark, "充值现金券", couponInfo.amount, RLoader.color(getContext().getPackageName(), LIB_PACKAGE_NAME + "red"),USE_INT);
					break;
				case MyCouponListWGT.USED_INT:
					setContent("券号：",couponInfo.code, "订单号：", couponInfo.orderId, "使用日期：", couponInfo.usedTime, "充值现金券",couponInfo.amount,RLoader.color(getContext().getPackageName(), LIB_PACKAGE_NAME + "coupon_used"),USED_INT);
					break;
				case MyCouponListWGT.EXPIRED_INT:
					setContent("券号：", couponInfo.code, "有效期：", couponInfo.expiredDate, "备注：", couponInfo.remark, "充值现金券", couponInfo.amount, RLoader.color(getContext().getPackageName(), LIB_PACKAGE_NAME + "coupon_expired"),EXPIRED_INT);
					break;
				default:
					break;
				}			
			}
			
			private void setContent(String num_String,String num_Content_String, String Valid_String,String Valid_Content_String, String Range_String,String Range_Content_String, String type_String,String top_price_String,int color, int status) {
				coupon_Num.setText(num_String);
				coupon_Num_Content.setText(num_Content_String);
				coupon_Valid.setText(Valid_String);
				coupon_Valid_Content.setText(Valid_Content_String);
				coupon_Range.setText(Range_String);
				coupon_Range_Content.setText(Range_Content_String);
				coupon_Type.setText(type_String);
				// The price is the currency-character string resource followed by the amount text.
				coupon_Top_price.setText( getContext().getResources().getString(RLoader.string(getContext().getPackageName(), LIB_PACKAGE_NAME + "RMB_character"))+ top_price_String);
				// color is a resource id
				coupon_Top_price.setTextColor(getContext().getResources().getColor(color));
				// Visibility is set in both branches because rows are recycled, and a row hidden
				// for a used coupon may later show an active or expired one.
				if(status == USED_INT){
					coupon_Range.setVisibility(View.GONE);
					coupon_Range_Content.setVisibility(View.GONE);
				}else{
					coupon_Range.setVisibility(View.VISIBLE);
					coupon_Range_Content.setVisibility(View.VISIBLE);
				}
			}
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			CouponInfo couponInfo = getItem(position);
			// A new row is inflated and given a holder only when there is no view to recycle. The
			// context must be an Activity, or the cast fails.
			if (convertView == null) {
				Activity activity = (Activity) getContext();
				LayoutInflater layoutInflater = activity.getLayoutInflater();
				rowView = layoutInflater.inflate(resourceXML, null, false);
				MyCouponListItemcache myCouponListItemcache = new MyCouponListItemcache(
						rowView);
				rowView.setTag(myCouponListItemcache);
			}
			MyCouponListItemcache myCouponListItemcache = (MyCouponListItemcache) rowView
					.getTag();
			// The status is read at bind time, so a later setData also changes how recycled rows
			// render.
			myCouponListItemcache.setTextView(STATUS_INT,couponInfo);		
			return rowView;
		}
		
	}

	@Override
	public HeaderData HeaderData() {
		HeaderData headerData = new HeaderData();
		headerData.Title = "优惠券";
		headerData.Text4Left = "返回";
		return headerData;
	}

	@Override
	public void OnRightButtonClick(WGTContainer container, HeaderData data) {
		
	}
	
	public void setUseListener(CouponListener couponListener){
		mCouponListener = couponListener;
	}
	
	/**
	 * Callback that receives the order id of a tapped used coupon.
	 */
	public interface CouponListener{
		
		void CouponOnItemClickListener(String orderId);
		
	}
	
	
}
