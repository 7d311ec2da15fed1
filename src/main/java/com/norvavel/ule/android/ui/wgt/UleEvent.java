package com.norvavel.ule.android.ui.wgt;

import java.io.Serializable;

/**
 * 控件间传递的事件，Event 为事件编号（如 257 购物车修改，77841 显示加载，77857 隐藏加载）。
 * 子类携带各自的数据。
 */
public class UleEvent implements Serializable {
	private static final long serialVersionUID = 1L;

	public int Event;

	public UleEvent(int eventId) {
		Event = eventId;
	}
}
