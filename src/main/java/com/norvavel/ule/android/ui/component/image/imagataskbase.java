/*
 * Shared engine for image download tasks: maps an original URL to a size-specific URL, merges
 * tasks that ask for the same cache key, keeps a two-level cache and fans results out to Handlers.
 * run() checks isOver, then DoRequest() registers the task's Handler under the key; only the task
 * that creates the group goes on to read the cache or call the subclass's dorequestcore().
 * sendMessage() stores a fresh network image, removes the key's Handler group and calls
 * sendMessageCore() for each Handler in it.
 */
package com.norvavel.ule.android.ui.component.image;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;

import com.norvavel.ule.android.file.IFileCache;
import com.norvavel.ule.android.file.fileUtility;
import com.norvavel.ule.android.util.LogUtility;
import com.norvavel.ule.android.util.UtilTools;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Hashtable;

public abstract class imagataskbase implements Runnable {
	public static enum ImageType {
		O, S, M, SL, L, XL, Y
	}

	public String OrgImageURL = null; //原始URL
	public ImageType imageType;
	public String MapedimageURL = null; // 重定向URL
	public String RedirectImageURL = null; // 重定向后的最终URL
	public DrawableCache Imagecache = null; // 设置图片缓存
	public Handler handler = null; 
	/**
	 * Stays -1 until a response is read, so a cache hit fails the 200 check in sendMessage() and
	 * is not stored again.
	 */
	public int ResponseCode = -1; 
	protected String laststate = "ready to load";
	
	/**缓存有两个
	 */
	private static IFileCache defaultimagecachprovider = new ImageMemoryCacheProvider();  //内存缓存管理
	protected static IFileCache customercachprovider = null;  //自定义缓存管理
	/**设置自定义缓存管理
	 * @param Customercachprovider
	 */
	public static void setCustomerCacheProvider(IFileCache Customercachprovider) {
		customercachprovider = Customercachprovider;
	}

	/**读取缓存
	 * @param key 缓存文件名
	 * @return
	 */
	protected static synchronized DrawableCache LoadCatche(Object key) {
		// Memory cache is read first; a hit in the custom provider is returned without being
		// copied into the memory cache.
		DrawableCache dr = (DrawableCache) defaultimagecachprovider.get(key);
		if (dr == null && customercachprovider != null) {
			dr = (DrawableCache) customercachprovider.get(key);
		}
		return dr;
	}
	
	/** 往缓存区缓存图片 key=生成filename value=图片
	 * @param key
	 * @param pic
	 */
	private static synchronized void addCatche(Object key, final Drawable pic) {
		// Both caches get the same key and drawable.
		defaultimagecachprovider.put(key, pic);
		if (customercachprovider != null) {
			customercachprovider.put(key, pic);
		}
	}

	/**任务是否已结束
	 */
	public boolean isOver = false;
	
	/**按缓存key分组的handler
	 */
	private static Hashtable<Object, HashMap<Object, Handler>> handlergroup = new Hashtable<Object, HashMap<Object, Handler>>();
	
	protected static synchronized HashMap<Object, Handler> GetHandler(Object key) {
		HashMap<Object, Handler> handlers = null;
		// Removes and returns the whole group, so a group is delivered once; later tasks for the
		// key start a new group.
		if (handlergroup.containsKey(key)) {
			handlers=  handlergroup.remove(key);
		}
		return handlers;
	}
	
	/**委托处理具体onetask处理流程
	 * @param groupkey
	 * @param hd
	 * @return false（进行网络加载） true(不进行网络加载) 
	 */
	protected static synchronized boolean groupHandler(Object groupkey, Handler hd) {
		// Handlers are keyed by hashCode(), so one Handler instance is stored once; hd must not be
		// null. Example: handlers h1 and h2 ask for one URL; task 1 creates group {h1} and
		// downloads, task 2 adds h2 and returns true without loading, and task 1's sendMessage()
		// later delivers to both.
		if (handlergroup.containsKey(groupkey)) {
			int hdkey=hd.hashCode();
			if (!handlergroup.get(groupkey).containsKey(hdkey)) {
				handlergroup.get(groupkey).put(hdkey, hd);
			}
			return true;
		} else {
			int hdkey=hd.hashCode();
			HashMap<Object, Handler> handlers=new HashMap<Object, Handler>();
			handlers.put(hdkey, hd);// 存handler
			handlergroup.put(groupkey, handlers);
		}
		return false;
	}
	
	/**获取映射的URL，样式什么的
	 * @param imageURL
	 * @param imageType 大中小
	 * @return
	 */
	public static String GetImageURL(String imageURL,ImageType imageType) {

		// Type O keeps the URL; every other type passes a short suffix to
		// UtilTools.appedImageTypeSuffix(). A null type throws NullPointerException in the switch.
		String imageLoadURL="";
		/**处理几种不同的情况
		 * 而里面都是统一使用appedImageTypeSuffix来处理的
		 */
		switch (imageType) {
		case O:
			imageLoadURL = imageURL;
			break;
		case S:
			imageLoadURL = UtilTools.appedImageTypeSuffix(imageURL, "s");
			break;
		case M:
			imageLoadURL = UtilTools.appedImageTypeSuffix(imageURL, "m");
			break;
		case SL:
			imageLoadURL = UtilTools.appedImageTypeSuffix(imageURL, "sl");
			break;
		case L:
			imageLoadURL = UtilTools.appedImageTypeSuffix(imageURL, "l");
			break;
		case XL:
			imageLoadURL = UtilTools.appedImageTypeSuffix(imageURL, "xl");
			break;
		case Y:
			imageLoadURL = UtilTools.appedImageTypeSuffix(imageURL, "y");
			break;
		default:
			break;
		}

		return imageLoadURL;
	}
	
	protected imagataskbase(String orgURL, ImageType type)
	{
		OrgImageURL = orgURL;
		// Computed once here; ImageTask's redirect constructor overwrites it afterwards.
		MapedimageURL = GetImageURL(orgURL, type);
		Imagecache = null;
		imageType = type;
	}

	
	@Override
	public void run() {
		// Checked only once before any work, so setting isOver later does not stop a running
		// download.
		if (isOver) {
			Log.d(this.toString(), "imagataskbase is over :" + isOver);
			return;
		}
		Log.d(this.toString(), LogUtility.getCurrentTime());
		try {
			DoRequest();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		Log.d(this.toString(), LogUtility.getCurrentTime());
	}
	
	/**获取图片
	 * @throws InterruptedException
	 */
	public void DoRequest()   throws InterruptedException {
		// The key comes from the mapped URL, so different size types of one image are cached and
		// grouped separately.
		String key = fileUtility.createFileName(MapedimageURL);
		if (groupHandler(key, handler)) {
			return;
		}
		// Reached only by the task that owns the group; a cache hit skips the network but still
		// notifies the group.
		Imagecache = LoadCatche(key);
		
		if (Imagecache == null) {
			dorequestcore();
		}
		sendMessage();
	}

	protected abstract boolean dorequestcore() ;
	
	//发送消息
	public void sendMessage() {
		String key = fileUtility.createFileName(MapedimageURL);
		// Only images for which fromnet() is true and the response was HTTP 200 are cached; failed
		// or redirected loads are not.
		if (Imagecache != null && Imagecache.fromnet() && ResponseCode == HttpURLConnection.HTTP_OK) {
			addCatche(key, Imagecache.obj);
		}
		HashMap<Object, Handler> handlers = GetHandler(key);
		if (handlers != null && handlers.size() > 0) {
			Object[] h = handlers.values().toArray();
			Log.d(this.toString(), "task's handler count:"+ handlers.size());
			for (int i = 0; i < h.length; i++) {
				sendMessageCore((Handler)h[i]);
			}
		}else if (handler != null) {
			sendMessageCore(handler);
		}
	}

	/**
	 * handler.sendMessage
	 */
	protected abstract void sendMessageCore(Handler handler);
	
	public void setIsOver(boolean isover) {
		this.isOver = isover;
	}
}
