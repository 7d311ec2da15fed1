/*
 * Callback that receives download manager events as text.
 */
package com.norvavel.ule.android.net.download;

public interface IDownloadManagerEventRecever {
	void onDownloadManagerEvent(String event);
}
