/*
 * Shows nearby post office entries as four-line rows of name, distance, address and phone. The
 * first time, getView builds a row in code and stores its TextViews in a ViewHolder tag. When a
 * row is recycled it fetches them from the tag, so only the texts are reset.
 */
package com.norvavel.ule.android.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvavel.ule.common.domain.PostOfficeModle;

import java.util.List;

/**
 * 附近邮局网点列表：每行显示网点名称、距离、地址和电话。行视图在代码中创建。
 */
public class postOfficeAdapter extends BaseAdapter {
	private Context mContext;
	private List<PostOfficeModle.PostOffice> mPostOffices;

	public postOfficeAdapter(Context context, List<PostOfficeModle.PostOffice> postOffices) {
		mContext = context;
		mPostOffices = postOffices;
	}

	@Override
	public int getCount() {
		return mPostOffices.size();
	}

	@Override
	public PostOfficeModle.PostOffice getItem(int position) {
		return mPostOffices.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			LinearLayout row = new LinearLayout(mContext);
			row.setOrientation(LinearLayout.VERTICAL);
			// 10 dp as pixels, truncated; at density 2 this is 20 px.
			int padding = (int) (10 * mContext.getResources().getDisplayMetrics().density);
			row.setPadding(padding, padding, padding, padding);
			row.setLayoutParams(new AbsListView.LayoutParams(
					AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
			holder = new ViewHolder();
			// The order of the addText calls sets the top-to-bottom order of the lines; the name
			// is larger at 16 sp, the rest are 14 sp.
			holder.name = addText(row, 16);
			holder.distance = addText(row, 14);
			holder.address = addText(row, 14);
			holder.phone = addText(row, 14);
			row.setTag(holder);
			convertView = row;
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		PostOfficeModle.PostOffice office = mPostOffices.get(position);
		holder.name.setText(office.name);
		// Values are concatenated as they are, so a null field shows as the text null after the
		// label.
		holder.distance.setText("距离：" + office.distance);
		holder.address.setText("地址：" + office.address);
		holder.phone.setText("电话：" + office.phone);
		return convertView;
	}

	private TextView addText(LinearLayout row, float size) {
		TextView textView = new TextView(mContext);
		textView.setTextSize(size);
		row.addView(textView);
		return textView;
	}

	static class ViewHolder {
		TextView name;
		TextView distance;
		TextView address;
		TextView phone;
	}
}
