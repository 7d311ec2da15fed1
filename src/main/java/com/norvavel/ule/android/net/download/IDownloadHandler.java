/*
 * Supplies the Handler to which download state messages are sent.
 */
package com.norvavel.ule.android.net.download;

import android.os.Handler;

public interface IDownloadHandler {
	Handler GetDownloadHandler();
}
