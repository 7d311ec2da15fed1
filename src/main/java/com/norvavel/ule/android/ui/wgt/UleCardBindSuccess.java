/*
 * Shows the result screen after a ULE card bind, with two buttons that share one click listener.
 * Each constructor saves the caller's package name, inflates the layout through RLoader and wires
 * both buttons. Both actions go through the parent WGTContainer: the bind button pushes a new
 * ULECardBind form, and the shopping button pushes Index and then calls clearStack with false.
 */
package com.norvavel.ule.android.ui.wgt;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.norvavel.ule.android.RLoader;
import com.norvavel.ule.android.ui.WGTContainer;
import com.norvavel.ule.android.ui.annotation.Lifestyle;

/**
 * 邮乐卡绑定成功
 *
 */
@Lifestyle(life = 0, refresh = 2, trace = 0)
public class UleCardBindSuccess extends RelativeLayout {
	public static final String DES="UleCardBindSuccess";
	
	private static final String LIB_PACKAGE_NAME = "com_norvavel_ule_android_lib_";
	private Button mBind_Button;
	private Button mShopping_Button;
	
	/**
	 * Must be set before init, because every RLoader lookup uses it to find this library's
	 * resources inside the host app.
	 */
	private String packageName;//当前调用方包名
	
	public UleCardBindSuccess(Context context) {
		super(context);
		packageName = context.getPackageName();
		init();
		setHandler();
	}
	
	public UleCardBindSuccess(Context context, AttributeSet attrs) {
		super(context, attrs);
		packageName = context.getPackageName();
		init();
		setHandler();
	}
	
	public UleCardBindSuccess(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		packageName = context.getPackageName();
		init();
		setHandler();
	}
	
	private void init() {
		this.inflate(this.getContext(), RLoader.layout(packageName, LIB_PACKAGE_NAME + "ulecardbindsucess"), this);
		mBind_Button = (Button)this.findViewById(RLoader.id(packageName, LIB_PACKAGE_NAME + "ulecardbindsucess_button_bind"));
		mShopping_Button = (Button)this.findViewById(RLoader.id(packageName, LIB_PACKAGE_NAME + "ulecardbindsucess_button_shopping"));
	}
	
	private void setHandler() {
		mBind_Button.setOnClickListener(clickListener);
		mShopping_Button.setOnClickListener(clickListener);
	}
	
	// 点击事件都会触发的Listener  
	private OnClickListener clickListener=new OnClickListener(){  
	    @Override  
	    public void onClick(View view)
	    {  
	    	// When the view is detached, getParent is null and the click is ignored; a parent of
	    	// another type makes the cast throw.
	    	WGTContainer container = (WGTContainer) getParent();
	    	if (container != null) 
	    	{
	    		if(view.getId() == RLoader.id(packageName, LIB_PACKAGE_NAME+"ulecardbindsucess_button_bind")){
	    			//继续绑卡
	    			container.Add(ULECardBind.class.getName());
		    	} else if(view.getId() == RLoader.id(packageName, LIB_PACKAGE_NAME+"ulecardbindsucess_button_shopping")){
		    		//去购物
		    		container.Add(Index.class.getName());
		    		// Index is added before the stack is cleared, so the clear runs with the Index
		    		// screen already in the container.
		    		container.clearStack(false);
		    	}
	    	}
	    }  
	};
	
}
