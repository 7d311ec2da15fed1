/*
 * ImageView that shows a remote image chosen by URL and size type. loadImage() first looks up the
 * shared cache by the key of the mapped URL and shows a hit at once; on a miss it starts an
 * ImageTask whose Handler, made here, applies the result on the UI thread. The handler drops
 * results whose original URL no longer equals imgurl, so a rebound view does not show an earlier
 * request, and it starts a follow-up task when a result carries 302. Detaching clears the image
 * and marks the current task over; attaching reloads only when no new URL was set since the last
 * detach.
 */
package com.norvavel.ule.android.ui.component.image;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.norvavel.ule.android.RLoader;
import com.norvavel.ule.android.file.fileUtility;

import java.net.HttpURLConnection;

/**
 * 说明: 自定义ImageView
 */
public class com_norvavel_ule_android_lib_ImageViewEx extends ImageView {
	/**
	 * Lets the owner turn each loaded drawable into the Bitmap actually shown; the cache path and
	 * the handler path use it, the fade path does not.
	 */
	public interface OnImageLoadCallback{
		public Bitmap handleBitmap(Drawable drawable);
	}
	
	public com_norvavel_ule_android_lib_ImageViewEx(Context context) {
		super(context);
	}

	/**
	 * 并指定noneImage(无照片时)的图片和背景
	 * @param context
	 * @param noneimge 无照片时的图片
	 * @param backani 背景
	 */
	public com_norvavel_ule_android_lib_ImageViewEx(Context context,
			Drawable noneimge, int backani) {
		super(context);
		// backani is a background resource id; noneimg is shown while a new URL loads if reset is
		// non-zero, and when a message carries no task.
		setBackgroundResource(backani);
		noneimg = noneimge;
	}

	/**
	 * 根据xml文件生成view实例对象
	 * @param context
	 * @param attrs
	 */
	public com_norvavel_ule_android_lib_ImageViewEx(Context context, AttributeSet attrs) {
		super(context, attrs);
		/** TypedArray 存放参数
		 */
		TypedArray ta = context.obtainStyledAttributes(attrs, RLoader.getDeclareStyleable(context.getPackageName(), "com_norvavel_ule_android_lib_ImageViewEx"));
		
		/**读取默认图片属性，没有设置时使用"com_norvavel_ule_android_lib_none_60_60"
		 */
		noneimg = ta.getDrawable(RLoader.getDeclareStyleableAttr(context.getPackageName(), "com_norvavel_ule_android_lib_ImageViewEx", "com_norvavel_ule_android_lib_defaultbg"));
		
		// Falls back to a drawable looked up by name through RLoader in the host package.
		if (noneimg == null) {
			noneimg = getResources().getDrawable(RLoader.drawable(context.getPackageName(), "com_norvavel_ule_android_lib_none_60_60"));
		}
		// reset and animation default to 0, meaning no placeholder swap and no fade.
		reset = ta.getInt(RLoader.getDeclareStyleableAttr(context.getPackageName(), "com_norvavel_ule_android_lib_ImageViewEx", "com_norvavel_ule_android_lib_reset"), 0);
		Log.d(this.toString(), "construct value is :" + reset);
		animation = ta.getInt(RLoader.getDeclareStyleableAttr(context.getPackageName(), "com_norvavel_ule_android_lib_ImageViewEx", "com_norvavel_ule_android_lib_animation"), 0);
		ta.recycle();
	}

	private String imgurl = "";
	/** 图片类型 */
	private imagataskbase.ImageType imgtype;
	/** 图片的背景设置 */
	private Drawable noneimg;
	/** 刷新属性 每次都重新加载可以防止图片不对位的问题，但是也会有重复加载的问题 
	 */
	private int reset = 0;
	/** 动画效果 */
	private int animation = 0;
	
	/**手势检测
	 */
	GestureDetector gestureDetector = null;

	/**
	 * 设置远程图片路径和指定尺寸ImageType
	 */
	public void SetRemoteImgUrl(String imageUrl, imagataskbase.ImageType type) {
		// imageUrl must not be null, since trim() is called on it.
		Log.d(this.toString(), "Image reset value: " + reset);
		
		/**url不为空且与当前url不同时更新
		 */
		if(imageUrl.trim().length() != 0 && !imgurl.equals(imageUrl))
		{
			// Only a non-blank URL different from the current one is stored; the same URL with
			// another type keeps the earlier type.
			imgurl = imageUrl;
			imgtype = type;

			// Marks that a URL was set, so onAttachedToWindow() does not load again until a detach
			// clears the flag.
			flagAttach = true;

			/**reset不为0的时候设置为none图片
			 */
			if (reset != 0) {
				this.setImageDrawable(noneimg);
			}
		}
		
		// Runs even when the URL did not change, so each call checks the cache again and may start
		// another task.
		loadImage();
	}

	public void setReset(int reset) {
		this.reset = reset;
	}

	/**
	 * 设置远程图片路径和指定尺寸ImageType
	 * 
	 * @param imageUrl
	 *            图片路径（必须完整路径）
	 * @param localreplacement
	 *            未使用
	 */
	public void SetRemoteImgUrl(String imageUrl, imagataskbase.ImageType type,
			int localreplacement) {
		/**url不为空且与当前url不同时更新
		 */
		if(imageUrl.trim().length() != 0 && !imgurl.equals(imageUrl))
		{
			// Unlike the two-argument form, this neither sets flagAttach nor shows the
			// placeholder.
			imgurl = imageUrl;
			imgtype = type;
		}

		loadImage();

	}
	
	/**
	 * Only the most recent task started by loadImage(); redirect tasks and earlier ones are not
	 * held here.
	 */
	ImageTask task =null;
	
	/** 加载图片
	 * 如果该url为空，不做任何处理
	 */
	private void loadImage() {
		if (imgurl == null || "".equals(imgurl)) {
			return;
		}
		/**获取映射后的url
		 */
		String url = imagataskbase.GetImageURL(imgurl, imgtype);
		
		/**生成缓存key
		 */
		String key = fileUtility.createFileName(url);
		/**看缓存是否存在，存在即显示
		 */
		DrawableCache dr = imagataskbase.LoadCatche(key);
		// The key is the same one DoRequest() uses, so an image any task stored for this URL and
		// type is found; a hit is shown and no task is started.
		if (dr != null) {
			if(_callback != null){
				this.setImageBitmap(_callback.handleBitmap(dr.obj));
			}else{
				this.setImageDrawable(dr.obj);
			}
			return;
		}
		
		try {
			// Each miss gets a fresh Handler and task; isOver is reset so run() proceeds, and
			// start() creates a Handler, so this must run on a Looper thread.
			task = new ImageTask(imgurl, imgtype, this, Imagehandler());
			task.setIsOver(false);
			task.start();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 设置图片
	 * @return
	 */
	private Handler Imagehandler() {
		// Handles messages on the thread that created it, the UI thread when loadImage() is called
		// there.
		return new Handler() {
			@Override
			public void handleMessage(Message message) {
				ImageTask task = (ImageTask) message.obj;
				if (task != null) {
					// Replies for another URL are ignored, e.g. a view rebound from URL A to B
					// drops A's late reply.
					if (task.OrgImageURL.equals(imgurl)) {
						if (task.Imagecache != null && task.Imagecache.obj != null) {
							if (animation != 0) {
								switchanimation(task);
							} else {
								if(_callback!=null){
									com_norvavel_ule_android_lib_ImageViewEx.this.setImageBitmap(_callback.handleBitmap(task.Imagecache.obj));
								}else{
									com_norvavel_ule_android_lib_ImageViewEx.this.setImageDrawable(task.Imagecache.obj);
								}
							}
						}
						// 此处进行302判断
						if (task.ResponseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
							// The follow-up keeps imgurl as OrgImageURL and fetches
							// RedirectImageURL directly with type O, so its reply passes the check
							// above and is shown.
							ImageTask t = new ImageTask(imgurl, task.RedirectImageURL, Imagehandler());
							t.start();
						}
					}
				} else {
					// A message without a task shows the placeholder.
					com_norvavel_ule_android_lib_ImageViewEx.this.setImageDrawable(noneimg);
				}
			}
		};
	}

	/**
	 * 切换时候的动画
	 * @param task : 对应的图片任务
	 * 主要是设置淡进和淡出
	 */
	private void switchanimation(final ImageTask task) {
		// Fades the current image to 10% over one second, swaps in the new drawable at the end,
		// then fades back to full over one second; the load callback is not applied on this path.
		Animation fadeout = new AlphaAnimation(1.0f, 0.1f);// 淡出
		fadeout.setDuration(1000);
		fadeout.setRepeatCount(0);
		fadeout.setAnimationListener(new Animation.AnimationListener() {
			int i = 0;

			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				com_norvavel_ule_android_lib_ImageViewEx.this.setImageDrawable(task.Imagecache.obj);
				Animation fadein = new AlphaAnimation(0.1f, 1.0f);// 淡入
				fadein.setDuration(1000);
				fadein.setRepeatCount(0);
				com_norvavel_ule_android_lib_ImageViewEx.this.startAnimation(fadein);
			}
		});
		this.startAnimation(fadeout);
	}

	/**
	 * 动画效果 默认0 非0时切换图片使用淡入淡出
	 * 
	 * @param animation
	 *            动画参数
	 */
	public void setImageAnimation(int animation) {
		this.animation = animation;
	}

	/**
	 * 刷新属性 每次都重新加载可以防止图片不对位的问题，但是也会有重复加载的问题 
	 * 重绘属性
	 */
	private boolean flagAttach = false;

	@Override
	protected void onAttachedToWindow() {
		// flagAttach is false on first attach and after each detach, so the image is loaded then;
		// a URL set while detached has already loaded and skips this.
		if (flagAttach == false) {// 首次进入时加载
			Log.d(this.toString(), "into onAttachedToWindow");
			loadImage();
		}
		super.onAttachedToWindow();
	}

	/**
	 * 实现函数内容	
	 * 如果有切换过程中进行置空处理
	 */
	@Override
	protected void onDetachedFromWindow() {
		// Clears the picture so a reattached view shows no stale image; marking the task over only
		// stops it if its run() has not begun.
		this.setImageDrawable(null);
		flagAttach = false;
		if(task != null){
			task.setIsOver(true);
		}
		super.onDetachedFromWindow();
	}
	
	/**
	 * When non-null, each image shown from the cache or the handler without fade goes through
	 * handleBitmap and setImageBitmap.
	 */
	private OnImageLoadCallback _callback;
	public void setOnImageLoadCallback(OnImageLoadCallback callback){
		_callback = callback;
	}
}
