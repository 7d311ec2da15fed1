/*
 * Fetches one image over HTTP and turns the response body into a Drawable held in the base task's
 * Imagecache. start() schedules the task on the calling thread's Looper, either pushing it into a
 * thread pool or running it there directly. The base run() then reaches dorequestcore(), which
 * goes through Connect() and Read(). Read() records the response code and the final URL, and
 * rewrites a followed redirect to 302 so the receiver can start a new task for the final URL.
 * sendMessageCore() hands the finished task to a Handler as the message object.
 */
package com.norvavel.ule.android.ui.component.image;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import com.norvavel.ule.android.file.fileUtility;
import com.norvavel.ule.android.sdkcontext;
import com.norvavel.ule.common.thread.threadspool;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.zip.GZIPInputStream;

public class ImageTask extends imagataskbase {
	private String lastimageURL = "";
	/**
	 * Content-Length of the last response; HttpURLConnection reports -1 when the header is absent.
	 */
	private int attamptsize = 0;
	private String contentEncode = "";
	private String contentType = "";
	private int contentLength = 0;
	public int position;  //GridView下载从上到下的位置标记

	/**静态线程池（对象）
	 */
	private static threadspool _defaultexecutor = null;
	/**设置默认的线程池
	 * @param defaultexecutor 外部线程池
	 */
	public static void set_defaultexecutor(threadspool defaultexecutor) {
		_defaultexecutor = defaultexecutor;
	}

	/**内部线程池（对象）
	 */
	private threadspool _executor = null;

	/** 获取线程池 
	 * 如果内部线程池为空, 获取静态线程池
	 * 如果内部线程池不空,继续使用内部线程池
	 */
	private void getExcecutor() {
		// A pool given to the constructor wins; otherwise the static default is taken at start()
		// time, and that may still be null.
		_executor = _executor == null ? _defaultexecutor : _executor;

	}

	/** 开始任务
	 * 
	 */
	public void start() {
		// new Handler() binds to the calling thread's Looper, so start() must be called on a
		// thread that has one, normally the UI thread.
		Handler h = new Handler();
		getExcecutor();
		if (_executor != null) {
			// The push itself is deferred to that Looper thread; if it throws, the task is only
			// logged and never runs, so no message reaches its handler.
			h.post(new Runnable() {
				@Override
				public void run() {
					try {
						_executor.push(ImageTask.this);
					} catch (Exception ex) {
						ex.printStackTrace();
						Log.w(ImageTask.class.toString(), ex.getMessage());
					}
				}
			});
		} else {
			// With no pool, run() and so the blocking download execute on the Looper thread
			// itself.
			h.post(this);
		}

	}

	public ImageTask() {
		// An empty URL with type O gives an empty mapped URL, so Connect() ends in
		// MalformedURLException if this task is run.
		super("", ImageType.O);
	}

	public ImageTask(String orgImageURL, ImageType ImageType, ImageView imageview, Handler hd) {
		super(orgImageURL, ImageType);
		handler = hd;
	}

	/**
	 * @param orgImageURL 原始URL
	 * @param MapedImageURL 重定向URL
	 * @param hd
	 */
	public ImageTask(String orgImageURL, String MapedImageURL, Handler hd) {
		super(orgImageURL, ImageType.O);
		// Overwrites the mapping done by the super constructor, so the given URL is fetched as is,
		// while OrgImageURL keeps the original for the receiver's match check; the view builds
		// tasks this way to follow a 302.
		MapedimageURL = MapedImageURL;
		handler = hd;
	}
	
	/**
	 * @param pool 指定线程池
	 * @param orgImageURL 
	 * @param ImageType
	 * @param imageview
	 * @param hd
	 */
	public ImageTask(threadspool pool, String orgImageURL, ImageType ImageType,
			ImageView imageview, Handler hd) {
		super(orgImageURL, ImageType);
		handler = hd;
		// getExcecutor() keeps this pool instead of falling back to the static default.
		_executor = pool;

	}
	

	/** 核心方法 网络连接
	 * @return true 成功 false失败
	 */
	private boolean Connect() {
		// Any Exception or OutOfMemoryError while opening or reading ends with false and an error
		// text in laststate naming the URL; an opened connection is disconnected in every case.
		boolean result = true;
		lastimageURL = "";

		HttpURLConnection conn = null;
		try {
			// Set before any step that can throw, so error texts and localPicInfo() use the URL
			// actually requested.
			lastimageURL = MapedimageURL;
			URL url = new URL(lastimageURL);
			conn = (HttpURLConnection) url.openConnection();
			result = Read(conn);
		} catch (MalformedURLException ex) {
			ex.printStackTrace();
			result = false;
			laststate = "Error,invialed URL," + ex.getMessage() + lastimageURL;

		} catch (OutOfMemoryError ex) {
			ex.printStackTrace();
			result = false;
			laststate = "Error," + ex.getMessage() + "," + lastimageURL;
		} catch (IOException ex) {
			ex.printStackTrace();
			result = false;
			laststate = "Error," + ex.getMessage() + "," + lastimageURL;
		} catch (Exception ex) {
			ex.printStackTrace();
			result = false;
			laststate = "Error," + ex.getMessage() + "," + lastimageURL;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return result;
	}

	
	/** 读数据
	 * @param con
	 * @return true成功  false失败
	 * @throws Exception
	 */
	private boolean Read(HttpURLConnection con) throws Exception {
		// Cleared first so that every failure path below leaves it null, which is what the boolean
		// result reports.
		Imagecache = null;

		/**关闭缓存
		 */
		con.setUseCaches(false);

		/**是否重定向
		 */
		con.setInstanceFollowRedirects(true);

		/**读取超时的时间 
		 */
		con.setReadTimeout(5 * 1000);

		/**设置连接的时间，如果不能设置,则在指定时间后,抛出异常
		 */
		con.setConnectTimeout(15 * 1000);

		InputStream is = null;
		/**GZIPInputStream 继承自InflaterInputStream 用于读取GZIP文件
		 */
		GZIPInputStream cis = null;

		try {
			con.connect();
			localPicInfo();
			Thread.sleep(1);
			// getResponseCode() waits for the response, so getURL() read afterwards reflects any
			// redirect that was followed.
			ResponseCode = con.getResponseCode();
			attamptsize = con.getContentLength();
			contentEncode = con.getContentEncoding();
			RedirectImageURL = con.getURL().toString();
			// Example: mapped URL A redirected to B gives 200 here, but the code is replaced by
			// 302, the body is skipped, Imagecache stays null and Read returns false; the
			// receiving view then starts a task for RedirectImageURL B.
			if(!RedirectImageURL.equals(MapedimageURL)) { // 此处url变化存在，则发生重定向
				ResponseCode = HttpURLConnection.HTTP_MOVED_TEMP;
			}
			
			if (ResponseCode == HttpURLConnection.HTTP_OK) {
				is = con.getInputStream();
				cis = null;
				Log.d("IMAGE_LENGTH",String.valueOf(con.getContentLength()));
				// Only an exact lower-case "gzip" Content-Encoding is unwrapped; any other value,
				// or none, is decoded from the raw stream.
				if (contentEncode != null && contentEncode.equals("gzip")) {
					Log.i(ImageTask.class.toString(), "\n" + "contentEncode,"
							+ "gzip" + "\n");
					cis = new GZIPInputStream(new BufferedInputStream(is, 1024));

					Imagecache = new DrawableCache(DrawableCache.SRC_NET);
					// createFromStream returns null when the bytes are not a decodable image,
					// leaving Imagecache set with a null obj, so receivers check obj as well.
					Imagecache.obj = Drawable.createFromStream(cis, "src"); //生成drawable图形

				} else {
					Log.i(ImageTask.class.toString(), "\n" + "contentEncode"
							+ "null" + "\n");
					Imagecache = new DrawableCache(DrawableCache.SRC_NET);
					Imagecache.obj = Drawable.createFromStream(is, "src");
				}
				
			}

			Log.i("imgtask", MapedimageURL + "******" + ResponseCode + "********" + RedirectImageURL);
			// Any code other than 200 leaves Imagecache null and reports loading failed.
			laststate = Imagecache != null ? "loaded,cached!" : "loading failed";// 读取图片是否成功
		} catch (SocketTimeoutException e) {
			Log.d(getClass().toString(), "MapedURL:" + MapedimageURL + "\nMessage:" + e.getMessage());
			e.printStackTrace();
			Imagecache = null;
			laststate = "Error,connect timeout";
		} catch (MalformedURLException ex) {
			Log.d(getClass().toString(), "MapedURL:" + MapedimageURL + "\nMessage:" + ex.getMessage());
			ex.printStackTrace();
			Imagecache = null;
			laststate = "Error,invialed URL" + lastimageURL;
		} catch (OutOfMemoryError ex) {
			Log.d(getClass().toString(), "MapedURL:" + MapedimageURL + "\nMessage:" + ex.getMessage());
			ex.printStackTrace();
			Imagecache = null;
			laststate = "Error," + ex.getMessage() + "," + lastimageURL;
		} catch (Exception ex) {
			Log.d(getClass().toString(), "MapedURL:" + MapedimageURL + "\nMessage:" + ex.getMessage());
			ex.printStackTrace();
			Imagecache = null;
			laststate = "Error,Unkown," + lastimageURL;
		} finally {
			try {
				// Closing the gzip stream also closes the stream it wraps; a failure while closing
				// is ignored.
				if (cis != null) {
					cis.close();
				}

				if (is != null) {
					is.close();
				}

			} catch (IOException ex) {
				cis = null;
				is = null;
			}
		}
		// True only for an HTTP 200 from the mapped URL with no exception, whether or not the
		// image decoded.
		return Imagecache != null ? true : false;
	}

	@Override
	/**dorequestcore:执行核心
	 */
	protected boolean dorequestcore() {
		// Called by DoRequest() only on a cache miss, on whichever pool or Looper thread runs this
		// task.
		return Connect();
	}

	@Override
	/** 发送handler
	 */
	public void sendMessageCore(Handler handler) {
		if (handler != null) {
			// what is 0 and obj is this task; the receiver reads Imagecache, ResponseCode,
			// OrgImageURL and RedirectImageURL from it on the handler's thread.
			Message message = handler.obtainMessage(0, this);
			handler.sendMessage(message);
		}
	}

	/**输出所有结果
	 * @return
	 */
	public String ToString() {
		// Named with a capital T, so it does not override Object.toString(); it is a manual debug
		// dump.
		return "\n" + "=========================" + "\n" + "Image Task Info"
				+ "\n" + "OrgImageURL:" + OrgImageURL + "\n" + "MapedimageURL:"
				+ MapedimageURL + "\n" + "ImageType:" + imageType + "\n"
				+ "Drawable:"
				+ (Imagecache == null ? "null" : Imagecache.ToString()) + "\n"
				+ "attamptsize:" + attamptsize + "\n" + "contentlength:"
				+ contentLength + "\n" + "contentType:" + contentType + "\n"
				+ "contentEncode:" + contentEncode + "\n" + "trycount:" + "\n"
				+ "ctimeout:" + "\n" + "rtimeout:" + "\n" + "State:"
				+ laststate + "===============================" + "\n";
	}

	private void localPicInfo() {
		// 本地缓存目录中没有对应的xml文件时创建一个空文件
		String key = fileUtility.createFileName(lastimageURL);
		if (getFilePath() == null) {
			return;
		}
		File fileXML = new File(getFilePath(), key + ".xml");
		if (!fileXML.isFile()) {
			try {
				fileXML.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	}

	private File getFilePath() {
		File filePath = null;
		// External cache directory when an SD card is present, otherwise the internal one;
		// localPicInfo() treats a null result as no directory.
		if (sdkcontext.device.deviceInfo.isSdPresent()) {
			filePath = sdkcontext.device.deviceInfo.getExternalcachepath();
		} else {
			filePath = sdkcontext.device.deviceInfo.getInternalcachepath();
		}
		return filePath;
	}

}
