package com.norvavel.ule.android.ui;

/**
 * WGTContainer.Back asks the current view first, and returning true ends back handling there.
 */
public interface BackKeyHandler {
	/**响应后退键
	 * @return  true:处理后退事件，false 不处理后退事件
	 */
	public boolean onBackKeyDown();
}
