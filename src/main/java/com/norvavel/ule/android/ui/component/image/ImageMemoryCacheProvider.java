/*
 * Keeps Drawables in memory behind soft references keyed by any object, so the garbage collector
 * may reclaim them under memory pressure. put replaces any earlier entry for the key. get wraps a
 * live Drawable in a DrawableCache marked SRC_MEMORY with an empty path; if the Drawable was
 * collected, get removes the stale entry and returns null. The map is static, so every instance
 * shares one cache. The stream put and the progress listener do nothing.
 */
package com.norvavel.ule.android.ui.component.image;

import android.graphics.drawable.Drawable;
import android.util.Log;

import com.norvavel.ule.android.file.FilePermanentCacheProvider;
import com.norvavel.ule.android.file.IFileCache;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;

public class ImageMemoryCacheProvider implements IFileCache
{
	private static HashMap<Object, SoftReference<Drawable>> imageCache = new HashMap<Object,SoftReference<Drawable>>();

	public ImageMemoryCacheProvider(){}

	@Override
	public DrawableCache get(Object key)
	{
		if (imageCache.containsKey(key))
		{
			// 取出SoftReference
			SoftReference<Drawable> reference = imageCache.get(key);
			// 通过SoftReference,取出Cache_image
			Drawable drawable = reference.get();
			if (drawable != null)
			{
				// Cache_image未被回收
				Log.d(this.toString(), "load image from Cache,org key:" + key + ",HashCode:" + key+"\n ");
				DrawableCache obj = new DrawableCache(DrawableCache.SRC_MEMORY);
				obj.localpath="";
				obj.obj=drawable;
				return obj;
			}else{
				//Cache_image已经被回收,干掉SoftReference
				Log.d(	this.toString(),	"load Cache_image, no Cache,org key:"+ key+ ",HashCode:" + key +"\n ");
				// Dropping the dead entry here means later calls see the key as absent instead of
				// reading a cleared reference again.
				reference.clear();
				imageCache.remove(key);
			}
		}

		return null;
	}

	@Override
	public void put(Object key, Object image)
	{
		if (imageCache.containsKey(key))
		{
			// Cache_image已存在,干掉原有Cache_image和SoftReference
			Log.d(this.toString(), "add Cache_image,update Cache,org Key:" + key + ",HashCode:" + key + "\n ");
			imageCache.remove(key);
		}
		// 添加Cache_image
		Log.d(this.toString(), "add Cache_image,add Cache,org Key:" + key + ",HashCode:" + key +"\n ");
		// The cast throws ClassCastException when image is not a Drawable, and nothing is stored
		// then.
		imageCache.put(key, new SoftReference<Drawable>((Drawable)image));

	}

	@Override
	public void put(Object key, InputStream is)
	{
		
	}

	@Override
	public void setonProgressListener(FilePermanentCacheProvider.onProgressListener listener)
	{
		
	}
	
}
