/*
 * A finish screen for a cash-on-delivery order. It inflates its layout in every constructor, shows
 * the order amount after setData, and offers two buttons. One adds Index to the parent
 * WGTContainer and then clears its stack with false; the other adds ShoppingCarMyOrderWGT.
 */
package com.norvavel.ule.android.ui.wgt;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvavel.ule.android.RLoader;
import com.norvavel.ule.android.ui.WGTContainer;
import com.norvavel.ule.android.ui.annotation.Lifestyle;
import com.norvavel.ule.common.domain.BigOrderDetail;

@Lifestyle(life = 0, refresh = 0, trace = 4)
public class CODConfirmFinish extends RelativeLayout
{
	public static final String DES = "CODConfirmFinish";
	
	private String packageName;
	TextView orderAmount;
	Button goOrder;
	Button goShopping;
	BigOrderDetail myBigOrder;

	public CODConfirmFinish(Context context) {
		super(context);
		initView();
	}

	public CODConfirmFinish(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public CODConfirmFinish(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	/**
	 * Requires a non-null order, and relies on the constructor having bound orderAmount. The text
	 * is the prefix resource followed by big_order_amount; for example, a prefix "X" and amount
	 * "25.00" give "X25.00".
	 */
	public void setData(BigOrderDetail bigOrder)
	{
		myBigOrder = bigOrder;
		
		String pre = getResources().getString(RLoader.string(packageName, "com_norvavel_ule_android_lib_RMB_character"));
		String amount = pre + bigOrder.big_order_amount;
		orderAmount.setText(amount);
	}
	
	private void initView()
	{
		// Set before any RLoader lookup, because each layout, id and string resource is resolved
		// against this package.
		packageName = getContext().getPackageName();
		
		inflate(getContext(), RLoader.layout(packageName, "com_norvavel_ule_android_lib_cod_confirm_finish"), this);
		goShopping = (Button) findViewById(RLoader.id(packageName, "com_norvavel_ule_android_lib_cod_finish_nextact"));
		goOrder = (Button) findViewById(RLoader.id(packageName, "com_norvavel_ule_android_lib_cod_finish_goorderdetail"));
		orderAmount = (TextView) findViewById(RLoader.id(packageName, "com_norvavel_ule_android_lib_payfinished_orderamount"));
		
		setLinstener();
	}
	
	private void setLinstener()
	{
		goShopping.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				WGTContainer mContainer = (WGTContainer) getParent();
				if(mContainer != null){
					// Index is added before the stack is cleared.
					mContainer.Add(Index.class);
					mContainer.clearStack(false);
				}
			}
		});
		
		goOrder.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				// A detached widget has no parent container, so both buttons then do nothing.
				WGTContainer mContainer = (WGTContainer) getParent();
				if(mContainer != null){
					mContainer.Add(ShoppingCarMyOrderWGT.class);
				}
			}
		});
	}
}
