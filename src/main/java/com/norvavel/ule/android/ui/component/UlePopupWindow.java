/*
 * Shows a drop-down menu one third of the screen wide: a header image with a pointer, above a list
 * of StoreMoreData rows. The constructor inflates the library layout and sizes the list. setData
 * or setAdapter fills the list, and setOnItemClickListener wires its clicks. showAsDropDownEX
 * shows the popup under an anchor view and then shifts the header so its pointer sits toward that
 * anchor. Each row's icon size and text size come from the popup width split into CHARNUM cells,
 * so changing CHARNUM before rows are built changes them.
 */
package com.norvavel.ule.android.ui.component;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.norvavel.ule.android.RLoader;
import com.norvavel.ule.android.UtilTools;
import com.norvavel.ule.android.ui.adapter.StoreMoreData;

import java.util.List;

/**
 * 
 * 描述：自定义的popupWindow
 * 
 * 
 */
public class UlePopupWindow extends PopupWindow {

	private Context mcontext; // app Context
	private ImageView popHeader; // 弹出框头部带三角形的图片
	private ListView popBody; // 弹出框主体
	private int width; // PopupWindow的宽度
	private int screenWidth; // 屏幕宽度
	private float density; // 获取读取dp像素要用到
	/**
	 * Header margin used by moveHead; applied as raw pixels when the anchor has room on its right,
	 * and passed through dip2Px when it does not.
	 */
	private final int CURSOR = 20; // 光标在padding
	/**
	 * Number of character cells the popup width is split into when sizing row text and icons.
	 */
	public int CHARNUM = 6; // 空出来的空格数量
	/**
	 * Prefix of every library resource name, resolved through RLoader under the host app's package
	 * name.
	 */
	private final String LIB_PACKAGE_NAME = "com_norvavel_ule_android_lib_";

	/* 构造器 */
	public UlePopupWindow(Context cn) {
		super(cn);
		this.mcontext = cn;
		initView();
	}

	/* 初始化popupWindow view */
	private void initView() {
		// Focusable plus outside-touchable lets a touch outside the popup dismiss it.
		setFocusable(true);
		setOutsideTouchable(true);
		density = mcontext.getResources().getDisplayMetrics().density;
		setBackgroundDrawable(mcontext.getResources().getDrawable(
				RLoader.drawable(mcontext.getPackageName(), LIB_PACKAGE_NAME
						+ "popwindow_transparent"))); // 最于popupwindow背景透明
		View v = LayoutInflater.from(mcontext).inflate(
				RLoader.layout(mcontext.getPackageName(), LIB_PACKAGE_NAME
						+ "ule_popupwindow"), null);
		setContentView(v);

		// 初始化头部和主体（list)
		popHeader = (ImageView) v.findViewById(RLoader.id(mcontext
				.getPackageName(), LIB_PACKAGE_NAME + "pop_head"));
		popBody = (ListView) v.findViewById(RLoader.id(mcontext
				.getPackageName(), LIB_PACKAGE_NAME + "pop_body"));

		// Example: a 1080-pixel-wide screen gives a 360-pixel list.
		width = mcontext.getResources().getDisplayMetrics().widthPixels / 3; // 计算弹出框应该显示的宽度，写死取屏幕的1/3
		screenWidth = mcontext.getResources().getDisplayMetrics().widthPixels; // 计算屏幕宽度
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				width, ViewGroup.LayoutParams.WRAP_CONTENT);
		popBody.setLayoutParams(layoutParams);
	}

	/* 算出合适的字号 */
	private int initCharPic() {
		// Width of one character cell in pixels, then divided by density. Example: width 360,
		// CHARNUM 6, density 3 gives (360-4)/6 = 59, and 59/3 truncates to 19.
		int mtemp = (width - 4) / CHARNUM;// 每个字最大宽度
		return (int) (mtemp / density);
	}

	/**
	 * @category 设置ListView外部按照设置在listview 视图显示的数据
	 */
	public void setData(List<StoreMoreData> mstr) {
		// Resource ids of 0 are enough because getView below inflates its own row layout and never
		// uses them.
		popAdapter adapter = new popAdapter(mcontext, 0, 0, mstr);
		setAdapter(adapter);
	}

	/* 设置list adapter */
	public void setAdapter(ListAdapter adapter) {
		popBody.setAdapter(adapter);
	}

	/**
	 * @category 向ListView视图添加事件 eg:popWin.setOnItemClickListener(itemClick);
	 */
	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		popBody.setOnItemClickListener(listener);
	}

	/* 弹出popupWindow,并且移动三角形 */
	public void showAsDropDownEX(View v) {
		showAsDropDown(v);
		moveHead(v);
	}

	/*
	 * 自定义listAdpater 对弹出框内listview进行自定义
	 */
	public class popAdapter extends ArrayAdapter<StoreMoreData> {
		private List<StoreMoreData> list;

		public popAdapter(Context context, int resource,
				int textViewResourceId, List<StoreMoreData> objects) {
			super(context, resource, textViewResourceId, objects);
			this.list = objects;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = LayoutInflater.from(getContext()).inflate(
					RLoader.layout(getContext().getPackageName(),
							LIB_PACKAGE_NAME + "listchild"), null);
			TextView mtextView = (TextView) v.findViewById(RLoader.id(
					getContext().getPackageName(), LIB_PACKAGE_NAME + "textv"));
			ImageView mImageView = (ImageView) v.findViewById(RLoader.id(
					getContext().getPackageName(),
					LIB_PACKAGE_NAME + "iamgev"));
			// The icon edge in pixels is this value times density, and the same value is the text
			// size in scaled pixels; e.g. 19 at density 3 gives a 57-pixel icon.
			int temp = initCharPic();
			mImageView.getLayoutParams().width = (int) (temp * density);
			mImageView.getLayoutParams().height = (int) (temp * density);
			mtextView.setTextSize(temp);
			mtextView.setText(getItem(position).getName());
			mImageView.setImageResource(getItem(position).getR_int());
			// The separator line is hidden only on the last row, so the list does not end with a
			// divider.
			if (list != null && list.size() > 0) {
				if (position == list.size() - 1) {
					v.findViewById(
							RLoader.id(getContext().getPackageName(),
									LIB_PACKAGE_NAME + "listchild_line"))
							.setVisibility(View.GONE);
				} else {
					v.findViewById(
							RLoader.id(getContext().getPackageName(),
									LIB_PACKAGE_NAME + "listchild_line"))
							.setVisibility(View.VISIBLE);
				}
			}
			return v;
		}
	}

	/* 移动头部三角形 */
	private void moveHead(View v) {
		int[] position = new int[2];// x,y
		v.getLocationOnScreen(position); // 获取相对于屏幕的坐标

		LinearLayout.LayoutParams headParams = (LinearLayout.LayoutParams) popHeader
				.getLayoutParams(); // 获取弹出框图片IMG的layout

		int vWidth = v.getWidth();// 每一个tab宽度
		int rightBlank = screenWidth - position[0];// 屏幕右边距离每一个tab的最右边的宽度
		// With more than one popup width between the anchor and the right screen edge, the header
		// keeps the small fixed margin.
		if (rightBlank > width) {
			headParams.leftMargin = CURSOR;
		} else {
			// Otherwise the pointer is pushed right toward the anchor's center. Example: width
			// 360, screen 1080, anchor at x 900 and 180 wide, dip2Px giving 60: 360 - 180 - 30 +
			// 90 = 240 pixels.
			int moveInt = width - rightBlank - UtilTools.dip2Px(mcontext, CURSOR) / 2
					+ vWidth / 2;
			headParams.leftMargin = moveInt;
		}
	}
}
