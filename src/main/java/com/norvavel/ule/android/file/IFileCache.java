/*
 * Cache contract for looking up entries by key and storing them from an object or an input stream,
 * with a listener for progress.
 */
package com.norvavel.ule.android.file;

import java.io.InputStream;

public interface IFileCache {
	
	Object get(Object key);
	void put(Object key,Object image);
	void put(Object key,InputStream is );
	void setonProgressListener(FilePermanentCacheProvider.onProgressListener pl);
	

}
