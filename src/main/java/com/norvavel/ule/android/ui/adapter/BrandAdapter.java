/*
 * Adapts a list of BrandInfo to single-line rows showing brandName; newRowView builds the row and
 * is shared with PromotionAdapter. The list is held by reference, not copied, so later changes to
 * it show after notifyDataSetChanged.
 */
package com.norvavel.ule.android.ui.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norvavel.ule.common.domain.BrandInfo;

import java.util.List;

/**
 * 品牌列表，每行显示一个品牌名称。行视图在代码中创建。
 */
public class BrandAdapter extends BaseAdapter {
	private Context mContext;
	private List<BrandInfo> mBrandInfos;

	public BrandAdapter(Context context, List<BrandInfo> brandInfos) {
		mContext = context;
		mBrandInfos = brandInfos;
	}

	@Override
	public int getCount() {
		return mBrandInfos.size();
	}

	@Override
	public BrandInfo getItem(int position) {
		return mBrandInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they are not stable when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled views come from this adapter's getView, which only returns TextViews, so the
		// cast holds.
		TextView textView = (TextView) convertView;
		if (textView == null) {
			textView = newRowView(mContext);
		}
		textView.setText(mBrandInfos.get(position).brandName);
		return textView;
	}

	/**
	 * 单行文字的列表行
	 */
	static TextView newRowView(Context context) {
		TextView textView = new TextView(context);
		float density = context.getResources().getDisplayMetrics().density;
		// 10 dp in pixels, for example 15 px at density 1.5; text size 16 is in sp.
		int padding = (int) (10 * density);
		textView.setPadding(padding, padding, padding, padding);
		textView.setGravity(Gravity.CENTER_VERTICAL);
		textView.setTextSize(16);
		textView.setLayoutParams(new AbsListView.LayoutParams(
				AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
		return textView;
	}
}
