/*
 * Same pattern as BrandAdapter, for ListPromotionInfo items: rows come from
 * BrandAdapter.newRowView and show promotionName. The list is held by reference and positions
 * serve as ids.
 */
package com.norvavel.ule.android.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norvavel.ule.common.domain.ListPromotionInfo;

import java.util.List;

/**
 * 促销活动列表，每行显示一个活动名称。行视图与 BrandAdapter 相同。
 */
public class PromotionAdapter extends BaseAdapter {
	private Context mContext;
	private List<ListPromotionInfo> mPromotionInfos;

	public PromotionAdapter(Context context, List<ListPromotionInfo> promotionInfos) {
		mContext = context;
		mPromotionInfos = promotionInfos;
	}

	@Override
	public int getCount() {
		return mPromotionInfos.size();
	}

	@Override
	public ListPromotionInfo getItem(int position) {
		return mPromotionInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Only TextView rows are ever returned, so a recycled view can be cast back and reused.
		TextView textView = (TextView) convertView;
		if (textView == null) {
			textView = BrandAdapter.newRowView(mContext);
		}
		textView.setText(mPromotionInfos.get(position).promotionName);
		return textView;
	}
}
