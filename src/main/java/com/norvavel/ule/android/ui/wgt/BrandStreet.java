/*
 * A white screen whose layout holds an IndexWaterFall picture wall, which loads its content from
 * sdkcontext.config.PPJ_KEY once the view's message queue runs the posted task. Tapping an image
 * opens a StoreMain in the parent WGTContainer and passes it the item's attribute3 and the current
 * column id. The column id defaults to DES and can be replaced through setClmId before a tap. A
 * styled text view is built for the header's right side, but HeaderData sets only the left text.
 */
package com.norvavel.ule.android.ui.wgt;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvavel.ule.android.RLoader;
import com.norvavel.ule.android.sdkcontext;
import com.norvavel.ule.android.ui.Action;
import com.norvavel.ule.android.ui.IHeaderHandler;
import com.norvavel.ule.android.ui.WGTContainer;
import com.norvavel.ule.android.ui.annotation.Lifestyle;
import com.norvavel.ule.android.ui.annotation.UleEventEntry;
import com.norvavel.ule.android.ui.component.IndexWaterFall;
import com.norvavel.ule.common.domain.IndexItem;
import com.norvavel.ule.util.UleLog;

@UleEventEntry(methodName = "onUleEvent")
@Lifestyle(life = 1, refresh = 2, trace = 4)
public class BrandStreet extends RelativeLayout implements IHeaderHandler 
{
	public static final String DES = "BrandStreet";
	private final String LIB_PACKAGE_NAME = "com_norvavel_ule_android_lib_";

	/**
	 * Read at tap time, so a setClmId call made any time before a tap takes effect.
	 */
	private String clmID = DES;
	IndexWaterFall pictureWall;
	private View headRightView;
	
	/**
	 * The Action argument is ignored; this behaves like the one-argument constructor.
	 */
	public BrandStreet(Context context, Action action) {
		super(context);
		init();
	}

	public BrandStreet(Context context) {
		super(context);
		init();
	}

	public void setClmId(String clmID){
		this.clmID = clmID;
	}

	public BrandStreet(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public BrandStreet(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() 
	{
		this.setBackgroundColor(Color.WHITE);
		inflate(getContext(), RLoader.layout(getContext().getPackageName(),
				LIB_PACKAGE_NAME + "brand_street_new"), this);

		pictureWall = (IndexWaterFall) findViewById(
				RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME + "picture_wall"));

		pictureWall.setIndexWaterFallImageClickLinstener(new IndexWaterFall.IndexWaterFallImageClickLinstener() {
			@Override
			public void onImageClick(IndexItem item) {
				// A widget not attached to a container ignores taps.
				WGTContainer mWGTContainer = (WGTContainer) getParent();
				if(mWGTContainer == null)
					return;
				
				 // Add can hand back null, which is checked before data is passed on.
				 StoreMain mDetail = (StoreMain) mWGTContainer.Add(StoreMain.class);
				 UleLog.debug("_______",""+mDetail);
				 if(mDetail != null){
					 mDetail.getData(item.attribute3,clmID);
				 }
			}
		});
		
		initHeadRightView();
		
		// Posting defers the load until the view's message queue runs, after the constructor and
		// init have finished.
		post(new Runnable() {
			
			@Override
			public void run() {
				pictureWall.getData(sdkcontext.config.PPJ_KEY);
			}
		});
		
	}
	
	
	@SuppressWarnings("deprecation")
	private void initHeadRightView() 
	{
		TextView textButton  = new TextView(getContext());
		textButton.setBackgroundResource(RLoader.drawable(getContext().getPackageName(), LIB_PACKAGE_NAME + "v20button_mo"));
		textButton.setSingleLine();
		textButton.setTextColor(Color.WHITE);
		textButton.setGravity(Gravity.CENTER);
		textButton.setText(RLoader.string(getContext().getPackageName(), LIB_PACKAGE_NAME + "ppj_favor"));
		
		// Kept in a field, but only as a non-clickable view; nothing in this class returns or
		// attaches it.
		headRightView = textButton;
		headRightView.setClickable(false);
	}
	
	@Override
	public HeaderData HeaderData() 
	{
		HeaderData mData = new HeaderData();
		
		mData.Text4Left = "退出";
		
		return mData;
	}

	@Override
	public void OnRightButtonClick(WGTContainer container,HeaderData headerData) 
	{
	}

	/**
	 * The name matches the methodName in the UleEventEntry annotation; events are accepted and
	 * ignored.
	 */
	public void onUleEvent(WGTContainer container, UleEvent event) {}
}
