/*
 * Lists the coupons usable for an order and pays the order with the one the user picks. getData
 * stores the order id and requests coupon info. A success with a non-empty list fills the ListView
 * through CouponListAdapter; otherwise a toast says no coupon is available. Tapping a row asks for
 * confirmation, and confirming sends a signed card-pay request with that coupon's code. A success
 * code calls Back on the parent WGTContainer. mOrderId and mCouponInfos carry the state between
 * these steps, so getData must run before any row can be chosen.
 */
package com.norvavel.ule.android.ui.wgt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norvavel.ule.android.RLoader;
import com.norvavel.ule.android.sdkcontext;
import com.norvavel.ule.android.ui.IHeaderHandler;
import com.norvavel.ule.android.ui.WGTContainer;
import com.norvavel.ule.android.ui.annotation.Lifestyle;
import com.norvavel.ule.android.ui.annotation.UleEventEntry;
import com.norvavel.ule.api.httptaskresult;
import com.norvavel.ule.api.service.ShoppingGetCouponInfoService;
import com.norvavel.ule.api.service.ShoppingUleCardPayService;
import com.norvavel.ule.api.service.android.AsyncShoppingGetCouponInfoService;
import com.norvavel.ule.api.service.android.AsyncShoppingUleCardPayService;
import com.norvavel.ule.common.domain.CouponInfo;
import com.norvavel.ule.common.domain.OrderPaymentViewModle;
import com.norvavel.ule.common.domain.UserCouponInfoViewModle;
import com.norvavel.ule.secret.SignEnc;

import java.util.ArrayList;
import java.util.List;

@UleEventEntry(methodName = "UleEventEntry")
@Lifestyle(life = 0, refresh = 0, trace = 0)
public class CouponWGT extends RelativeLayout implements IHeaderHandler
{
    private String packageName;
    /**
     * Prefixed to sdkcontext.msgid to form the message id of both requests in this class.
     */
    private String clmId = sdkcontext.CLMID_CAR;

    private ListView mListView;

    /**
     * Empty until getData runs. payByCoupon writes it into both the signed string and the request,
     * so it must be the order whose coupons are listed.
     */
    private String mOrderId = "";

    /**
     * Replaced by the server list on success. returnDialog indexes it by row position, so it must
     * be the same list the adapter shows; the success handler assigns both from object.couponInfo.
     */
    private List<CouponInfo> mCouponInfos = new ArrayList<CouponInfo>();

    public CouponWGT(Context context)
    {
        super(context);
        initView();
    }

    private void initView()
    {
        packageName = getContext().getPackageName();
        inflate(getContext(), RLoader.layout(packageName,"com_norvavel_ule_android_lib_coupon"), this);

        mListView = (ListView) findViewById(RLoader.id(packageName,"com_norvavel_ule_android_lib_coupon_lv"));

    }

    /**
     * 获取优惠卷数据
     * 
     * @param order_id 订单id
     */
    public void getData(String order_id)
    {
        mOrderId = order_id;

        // The fixed arguments "", "" and "0" are passed as given, and order_id comes last, so
        // coupons are fetched for this one order.
        AsyncShoppingGetCouponInfoService mAsyncShoppingGetCouponInfoService = new AsyncShoppingGetCouponInfoService(sdkcontext.config.SERVER_ULE, sdkcontext.appinfo, sdkcontext.user,
                sdkcontext.device.deviceInfo, clmId + sdkcontext.msgid, sdkcontext.config.marketId, sdkcontext.device.deviceInfo.deviceinfojson(), sdkcontext.user.userID, "", "", "0",
                order_id);
        try
        {
            mAsyncShoppingGetCouponInfoService.getData();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        mAsyncShoppingGetCouponInfoService
                .setGetCouponInfoServiceLinstener(new ShoppingGetCouponInfoService.GetCouponInfoServiceLinstener()
                {

                    @Override
                    public void Success(httptaskresult msg, UserCouponInfoViewModle object)
                    {
                        sdkcontext.endLoading();
                        // Integer.valueOf("0000") parses to 0. A list is shown only for return
                        // code 0 with at least one coupon, so a null or empty list falls through
                        // to the toast just like an error code.
                        if (object != null && object.returnCode == Integer.valueOf("0000") && object.couponInfo != null && object.couponInfo.size() > 0)
                        {
                            mCouponInfos = object.couponInfo;
                            setData(object.couponInfo);
                        }
                        else
                        {
                            Toast.makeText(getContext(), "没有可以使用的优惠券", Toast.LENGTH_SHORT).show();

                        }
                    }

                    @Override
                    public void Start(httptaskresult msg)
                    {
                        sdkcontext.startLoading(getContext());

                    }

                    @Override
                    public void Failure(httptaskresult msg)
                    {
                        // On failure only the loading indicator is cleared; no message is shown,
                        // and the list keeps whatever it showed before.
                        sdkcontext.endLoading();

                    }
                });

    }

    /**
     * 生成面板
     */
    private void setData(List<CouponInfo> couponInfos)
    {
        // Each call builds a new adapter over the given list, with rows drawn from the coupon_list
        // layout.
        mListView.setAdapter(new CouponListAdapter(getContext(), RLoader.layout(packageName,"com_norvavel_ule_android_lib_coupon_list"), couponInfos));
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3)
            {
                // position is the adapter row index, which equals the index into mCouponInfos
                // because the adapter wraps that same list.
                returnDialog(position);
            }
        });

    }

    /**
     * 执行优惠券选中逻辑
     */
    public void returnDialog(final int position)
    {
        // setCancelable(false) means only the two buttons close the dialog. The button labels are
        // given as string resource ids from RLoader.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext()).setTitle("是否使用该优惠券");
        builder.setCancelable(false).setPositiveButton(RLoader.string(packageName,"com_norvavel_ule_android_lib_confirm"), new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int whichButton)
            {

                dialog.cancel();
                // The coupon code is looked up in mCouponInfos when confirm is pressed, not when
                // the row was tapped.
                payByCoupon(mCouponInfos.get(position).code);
            }
        }).setNegativeButton(RLoader.string(packageName,"com_norvavel_ule_android_lib_cancel"), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                dialog.cancel();
            }
        }).show();
    }

    /**
     * 执行支付逻辑
     */
    private void payByCoupon(String coupon_String)
    {
        try
        {
            // The text to sign is a set of key=value pairs joined by &, with keys in alphabetical
            // order: bindUleCard, cardsInfo, orderId, payType, userID. For order 42 and coupon "
            // AB1 ", it becomes bindUleCard=0&cardsInfo=AB1:&orderId=42&payType=86&userID=
            // followed by the user id, with the code trimmed and a colon appended.
            String sign_String = "";
            sign_String = "bindUleCard=0";
            sign_String += "&cardsInfo=" + coupon_String.trim() + ":";
            sign_String += "&orderId=" + mOrderId;
            sign_String += "&payType=86";
            sign_String += "&userID=" + sdkcontext.user.userID;
            // The result of SignEnc.sign over this text and the app's Appsec replaces sign_String,
            // and that result is what the request sends.
            sign_String = SignEnc.sign(sign_String, sdkcontext.appinfo.Appsec);
            // The order id, coupon with ":" suffix and payType passed here correspond to the
            // values in the signed string. Keep the two in step when editing either.
            AsyncShoppingUleCardPayService mAsyncShoppingUleCardPayService = new AsyncShoppingUleCardPayService(sdkcontext.config.SERVER_ULE, sdkcontext.appinfo, sdkcontext.user,
                    sdkcontext.device.deviceInfo, clmId + sdkcontext.msgid, sdkcontext.config.marketId, sdkcontext.device.deviceInfo.deviceinfojson(), sdkcontext.user.userID, mOrderId,
                    coupon_String.trim() + ":", "86", "0", sign_String, PayByUleCard.signType[1]);
            mAsyncShoppingUleCardPayService.getData();
            mAsyncShoppingUleCardPayService.setUleCardPayServiceLinstener(new ShoppingUleCardPayService.UleCardPayServiceLinstener()
            {

                @Override
                public void Success(httptaskresult msg, OrderPaymentViewModle object)
                {
                    sdkcontext.endLoading();
                    // With return code 0, Back on the parent container leaves this page. Any other
                    // code shows the server's returnMessage as a toast.
                    if (object.returnCode == Integer.valueOf("0000"))
                    {
                        WGTContainer wgtContainer = (WGTContainer) getParent();

                        if (wgtContainer != null)
                        {
                            wgtContainer.Back();
                        }
                    }
                    else
                    {
                        Toast.makeText(getContext(), object.returnMessage, Toast.LENGTH_SHORT).show();
                    }

                }

                @Override
                public void Start(httptaskresult msg)
                {
                    sdkcontext.startLoading(getContext());
                }

                @Override
                public void Failure(httptaskresult msg)
                {
                    sdkcontext.endLoading();
                }
            });

        }
        catch (Exception ex)
        {
            // Any exception from signing or starting the request is only printed, and the user
            // gets no message.
            ex.printStackTrace();
        }
    }

    /**
     * An inner class, so that its view holder can use the outer packageName for id lookups. The
     * row layout id is kept for inflating new rows.
     */
    public class CouponListAdapter extends ArrayAdapter<CouponInfo>
    {

        private int resourceXML;
        public CouponListAdapter(Context context, int textViewResourceId, List<CouponInfo> objects)
        {
            super(context, textViewResourceId, objects);
            resourceXML = textViewResourceId;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            View v = convertView;
            final CouponInfo couponInfo = getItem(position);
            if (v == null)
            {
                // The adapter's context must be an Activity, or this cast throws. New rows are
                // inflated with a null parent and tagged with a holder, so recycled views reuse
                // the TextViews already found.
                Activity mActivity = (Activity) getContext();
                LayoutInflater inflater = mActivity.getLayoutInflater();
                v = inflater.inflate(resourceXML, null);
                v.setTag(new MyCouponListItemcache(v));
            }
            MyCouponListItemcache temp = (MyCouponListItemcache) v.getTag();
            // Each call rebinds the code and amount, so a recycled row never keeps the previous
            // coupon's text.
            temp.setTextView(couponInfo);
            return v;
        }

        public class MyCouponListItemcache
        {
            private TextView number_TextView;
            private TextView price_TextView;

            public MyCouponListItemcache(View view)
            {
                number_TextView = (TextView) view.findViewById(RLoader.id(packageName,"com_norvavel_ule_android_lib_coupon_list_tv_number"));
                price_TextView = (TextView) view.findViewById(RLoader.id(packageName,"com_norvavel_ule_android_lib_coupon_list_tv_price"));
            }

            public void setTextView(CouponInfo couponInfo)
            {
                number_TextView.setText(couponInfo.code);
                price_TextView.setText(couponInfo.amount);
            }
        }
    }

    @Override
    public com.norvavel.ule.android.ui.IHeaderHandler.HeaderData HeaderData()
    {
        com.norvavel.ule.android.ui.IHeaderHandler.HeaderData hd = new com.norvavel.ule.android.ui.IHeaderHandler.HeaderData();
        // Sets the title and left text; the right-button handler below is empty.
        hd.Title = "优惠券";
        hd.Text4Left = "返回";
        return hd;

    }

    @Override
    public void OnRightButtonClick(WGTContainer container, HeaderData hd)
    {

    }

    /**
     * Named by the UleEventEntry annotation. Its body is empty, so events are ignored.
     */
    public void UleEventEntry(WGTContainer container, UleEvent event)
    {
    }

}
