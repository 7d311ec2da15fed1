/*
 * Supplies a Handler for package content messages, either general or tied to one list item and its
 * index.
 */
package com.norvavel.ule.android.packageinfo;

import android.os.Handler;

import com.norvavel.ule.common.domain.PrdListItem;

public interface IPackageInfoLoadHandler {

	/**
	 * 返回一个包内容专用的Handler。
	 */
	public Handler GetPackageInfoHandler();
	public Handler GetPackageInfoHandler(PrdListItem pkg,int index);
}
