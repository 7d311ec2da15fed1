/*
 * Callback the adapters call with their Page to request more data.
 */
package com.norvavel.ule.android.ui.adapter;

public interface onNextPagerListener {
	public void NextPage(Page page);
}
