/*
 * Shows a fixed list of distance choices and reports the one picked to the enclosing container.
 * The constructor fills `strings` first, and then `initView` inflates the screen and calls
 * `setLayout`, which builds one row per label. A tapped row becomes the only one whose image is
 * visible. Its label is turned into a range value, sent as a `UleEventSelectDistance` through the
 * parent `WGTContainer`, and then the container goes back.
 */
package com.norvavel.ule.android.ui.wgt;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvavel.ule.android.RLoader;
import com.norvavel.ule.android.ui.IHeaderHandler;
import com.norvavel.ule.android.ui.WGTContainer;
import com.norvavel.ule.android.ui.annotation.HeadFootVisibility;
import com.norvavel.ule.android.ui.annotation.Lifestyle;
import com.norvavel.ule.android.ui.annotation.UleEventEntry;

import java.util.ArrayList;
import java.util.List;

@UleEventEntry(methodName="UleEventEntry")
@HeadFootVisibility(head=0,foot=2)
@Lifestyle(life=0,refresh=0,trace=0)
public class SelectDistance extends RelativeLayout implements IHeaderHandler {
	public static final String DES = "SelectDistance";
	/**
	 * 引入其它jar资源文件的宝名
	 */
	private final String LIB_PACKAGE_NAME = "com_norvavel_ule_android_lib_" ;
	

	private Context context;
	/**
	 * Row labels. The order of this list sets each row's index, which `imageViews` and the range
	 * mapping in the click handler both depend on.
	 */
	private List<String> strings = new ArrayList<String>();
	/**
	 * Holds one image per row, at the same index as its label in `strings`. The click handler
	 * walks both lists together.
	 */
	private List<ImageView> imageViews = new ArrayList<ImageView>();
	private LinearLayout layout;

	public SelectDistance(Context context) {
		super(context);
		this.context = context;
		// `setstrings` must run before `initView`, because `setLayout` builds exactly
		// `strings.size()` rows. With an empty list the screen would show no rows.
		setstrings();
		initView();

	}

	/**
	 * 绑定布局
	 * */
	private void initView() {
		// Resource ids are looked up by name through `RLoader`, using the app package name and the
		// library prefix. Passing `this` as the root attaches the inflated layout under this view.
		inflate(context,
				RLoader.layout(getContext().getPackageName(), LIB_PACKAGE_NAME+"select_distance"), this);
		layout = (LinearLayout) findViewById(RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME+"select_distance_ll"));

		setLayout();
	}

	/**
	 * 设置文字
	 * */
	private void setstrings() {
		strings.add("1 公里");
		strings.add("2 公里");
		strings.add("5 公里");
		strings.add("10 公里");
	}

	/**
	 * 动态添加布局
	 * */
	private void setLayout() {
		// `size` is captured as a final local so that every row's click listener can loop over all
		// rows.
		final int size = strings.size();
		for (int i = 0; i < size; i++) {
			View view = inflateView(RLoader.layout(getContext().getPackageName(), LIB_PACKAGE_NAME+"select_distance_item"));
			// The tag stores the row's label, so the one shared handler logic can tell which row
			// was tapped.
			view.setTag(strings.get(i));
			layout.addView(view);
			TextView tv = (TextView) view.findViewById(RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME+"select_distance_item_tv"));
			tv.setText(strings.get(i));
			ImageView iv = (ImageView) view.findViewById(RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME+"select_distance_item_iv"));
			// Only odd indexes get the gray background. With four labels, rows 1 and 3 are gray,
			// which gives alternating stripes.
			if (i%2 != 0) {
				view.setBackgroundColor(context.getResources().getColor(RLoader.color(getContext().getPackageName(), LIB_PACKAGE_NAME + "gray")));
			}
			imageViews.add(iv);
			
			view.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Every image is hidden first, and then the one whose label equals the tapped
					// tag is shown. Tapping the third row (index 2) leaves only
					// `imageViews.get(2)` visible.
					for (int j = 0; j < size; j++) {
						imageViews.get(j).setVisibility(View.INVISIBLE);
						if (String.valueOf(v.getTag()).equals(strings.get(j))) {
							imageViews.get(j).setVisibility(View.VISIBLE);
						}
					}
					// Defaults to "1". The tag is compared with the labels in order, so the rows
					// at indexes 0 to 3 give "1", "2", "5" and "10".
					String range_String = "1";
					if (v.getTag().equals(strings.get(0))) {
						range_String = "1";
					} else if (v.getTag().equals(strings.get(1))) {
						range_String = "2";
					} else if (v.getTag().equals(strings.get(2))) {
						range_String = "5";
					}else if (v.getTag().equals(strings.get(3))) {
						range_String = "10";
					}
					
					
					// The event is dispatched, and `Back()` called, only when a parent container
					// exists. Dispatch happens before `Back()`.
					WGTContainer container=(WGTContainer)getParent();
					if(container !=null)
					{
						container.dispatchUleEvent(new UleEventSelectDistance(String.valueOf(range_String)));
						container.Back();
					}
				}
			});
		}
	}

	
	/**
	 * inflateView
	 * 动态加载布局
	 * @param resource	布局
	 * @return view
	 * */
	private View inflateView(int resource) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With a null root, the item's layout parameters from XML are not applied at inflate time.
		// The row is sized when `layout.addView` adds it.
		return inflater.inflate(resource, null);
	}

	
	
	
	//region Class  refesh
		
		@Override
		public IHeaderHandler.HeaderData HeaderData() {
			IHeaderHandler.HeaderData headerData = new IHeaderHandler.HeaderData() ;
			headerData.Title = "距离选择";
			headerData.Text4Left = "返回";
			
			return headerData ;
			
		}

		
		public void OnRightButtonClick(WGTContainer container, HeaderData headerData) 
		{
		}
		
		//endregion  refesh
		
		
		//region UleEventEntry
		
		/**
		 * UleEventEntry
		 * @param container WGTContainer 窗口容器
		 * @param uleEvent UleEvent 委托事件
		 */
		public void UleEventEntry(final WGTContainer container,final UleEvent uleEvent)
		{
			// Only event code 3585 is handled, by calling `releaseResource`. Every other event is
			// ignored.
			switch (uleEvent.Event) {
			case 3585:
				releaseResource();
				break;
			}
		} 
		
		//endregion UleEventEntry
		
		
		//region   Class refresh
		/**
		 * releaseResource
		 * 释放窗口占用的资源
		 */
		public void releaseResource()
		{
			
		}
		
		
		
		//endregion Class refresh

}
