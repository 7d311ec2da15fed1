/*
 * Shows one banner ad, either an image or text, fetched through AsyncTomADGetADService, and cycles
 * through the fetched ad projects every 15 seconds while the view is attached to a window. Each
 * constructor starts a fetch. A successful result stores the ad data and adCount, then showAD
 * picks the project at adCount-1, reports a show event, steps adCount down and arms a one-shot
 * timer. The timer posts to handler, whose handleMessage calls showAD again, so the cycle runs
 * until onDetachedFromWindow cancels it. A tap on the text or image reports a click for the
 * current project and opens its URL with an ACTION_VIEW intent.
 */
package com.norvavel.ule.android.ui.component;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvavel.ule.android.RLoader;
import com.norvavel.ule.android.sdkcontext;
import com.norvavel.ule.android.ui.component.image.com_norvavel_ule_android_lib_ImageViewEx;
import com.norvavel.ule.android.ui.component.image.imagataskbase;
import com.norvavel.ule.api.httptaskresult;
import com.norvavel.ule.api.service.TomADGetADService;
import com.norvavel.ule.api.service.android.AsyncTomADClickTrackService;
import com.norvavel.ule.api.service.android.AsyncTomADGetADService;
import com.norvavel.ule.api.service.android.AsyncTomADShowTrackService;
import com.norvavel.ule.api.service.baseservice;
import com.norvavel.ule.common.domain.TomAD;
import com.norvavel.ule.common.domain.TomADView;

import java.util.Timer;
import java.util.TimerTask;

public class adbar extends RelativeLayout{
	private RelativeLayout adPlaceholder = null;
	private TextView ad_txt = null;
	private com_norvavel_ule_android_lib_ImageViewEx ad_img = null;

	/**
	 * Latest non-empty ad result; it stays null until a fetch succeeds, and until then showAD
	 * falls back to the default image.
	 */
	private TomADView ADData = null;
	private boolean showad = true;
	private AsyncTomADGetADService adService = null;
	
	/**
	 * One more than the index of the next project to show, counting down from the project count.
	 */
	private int adCount = 0;
	
	/**
	 * Project shown most recently, which the tap handler uses; null until something is shown.
	 */
	private TomAD.Project project = null;
	
	/**
	 * 
	 * param: null;return: null;
	 * describe: 构造函数
	 */
	public adbar(Context context) {
		super(context);
		initView(context);	
		getAD();
	}

	/**
	 * 
	 * param: null;return: null;
	 * describe: 构造函数
	 */
	public adbar(Context context, AttributeSet attrs){
		super(context,attrs);
		initView(context);
		getAD();
	}
	
	/**
	 * 
	 * param: null;return: null;
	 * describe: 构造函数
	 */
	public adbar(Context context, AttributeSet attrs, int defStyle){
		super(context,attrs,defStyle);
		initView(context);
		getAD();
	}
	
	/**
	 * 
	 * param: null;return: null;
	 * describe: view初始化
	 */
	private void initView(Context context) {
		inflate(context, RLoader.layout(context.getPackageName(), "adbar"), this);
		adPlaceholder = (RelativeLayout) findViewById(RLoader.id(context.getPackageName(), "index_ad_placeholder"));
		ad_txt = (TextView)findViewById(RLoader.id(context.getPackageName(), "AD_TXT"));
		ad_img = (com_norvavel_ule_android_lib_ImageViewEx)findViewById(RLoader.id(context.getPackageName(), "AD_IMG"));
		
		// Both views share one handler, so whichever view is visible for the current ad type opens
		// the same project.
		ad_txt.setOnClickListener(adevt);
		ad_img.setOnClickListener(adevt);		
	}
	
	private View.OnClickListener adevt = new OnClickListener() {
		public void onClick(View arg0) {
			// Taps before any ad is shown, or on a project without a URL, do nothing.
			if(project == null) return;
			if(project.url != null) {
				//点击记录
				ADTrackClick(ADData.TomAd.pID, project.adID);
				openWapPayPage(project.url);
			}
		}	
	};
	
	/**
	 * 打开wap页面
	 * @param listDescUrl
	 */
	public void openWapPayPage(String listDescUrl) {

		try {
			if (!listDescUrl.startsWith("http://")
					&& !listDescUrl.startsWith("https://")){
			    listDescUrl = "http://" + listDescUrl;
			}

			Uri uri = Uri.parse(listDescUrl);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			this.getContext().startActivity(intent);
		} catch (Exception e) {
			Log.w(this.toString(), e.toString());
		}
	}

	/**
	 * 获取广告数据
	 */
	public void getAD() {
		// Starts a fetch only when no service exists yet or the existing one is in ready or error
		// state; in any other state the current data is shown again instead.
		if (adService == null
				|| (adService != null && (adService.state == baseservice.State.ready || adService.state == baseservice.State.error))) {
			if (adService == null) {
				// The service and its listener are created once and reused by later calls.
				adService = new AsyncTomADGetADService(
						sdkcontext.config.SERVER_AD, sdkcontext.appinfo,
						sdkcontext.user, sdkcontext.device.deviceInfo, "main",
						sdkcontext.config.marketId, "", "20454"); 

				adService.setGetADServiceLinstener(new TomADGetADService.GetADServiceLinstener() {

					@Override
					public void Success(httptaskresult result, TomADView item) {
						// Results with no projects are ignored and earlier data is kept, but
						// showAD still runs; a usable result resets adCount so the cycle restarts
						// from the last project.
						if (item != null && item.TomAd != null
								&& item.TomAd.project != null
								&& item.TomAd.project.size() != 0) {							
							adCount = item.TomAd.project.size();
							if (showad == true) {
								ADData = item;
							}
						}

						showAD();
					}

					@Override
					public void Start(httptaskresult result) {
					}

					@Override
					public void Failure(httptaskresult result) {
					}
				});
			}

			try {
				adService.getData();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			showAD();
		}
	}

	/**
	 * 广告数据处理
	 */
	private void showAD() {		
		// With no usable data, shows the default image and returns without arming the timer, so
		// nothing cycles until showAD runs again with data.
		if (ADData == null || ADData.TomAd == null || ADData.TomAd.project == null
				|| ADData.TomAd.project.size() == 0){
			ad_img.setImageResource(RLoader.drawable(getContext().getPackageName(), "default_ad"));
			return;
		}

		project = null;
		// 获取广告
		project = ADData.TomAd.project.get(adCount - 1);

		// Type 1 shows the image view and type 2 the text view; any other type leaves visibility
		// as it was but still counts as a show.
		if (ADData.TomAd.type.equals("1")) { // 图片广告
			ad_txt.setVisibility(View.GONE);
			ad_img.setVisibility(View.VISIBLE);
			ad_img.SetRemoteImgUrl(project.creative,imagataskbase.ImageType.O);
		} else if (ADData.TomAd.type.equals("2")) { // 文字广告
			ad_txt.setVisibility(View.VISIBLE);
			ad_img.setVisibility(View.GONE);
			ad_txt.setText(project.text);
		}

		// Every display, including repeats from the timer, sends its own show-tracking request.
		ADTrackShow(ADData.TomAd.pID, project.adID);
	
		adCount--;

		adCount = adCount <= 0 ? ADData.TomAd.project.size() : adCount;
		// 计时器
		adswitchtimer();		
	}	
	
	/**
	 * 广告轮询计时器
	 * */
	private Timer autoswitcher = null;
	private TimerTask switchTask = null;
	private boolean attached = false;

	/**
	 * Each call while attached replaces any pending task with a single one-shot task. Because that
	 * task calls showAD, and showAD calls this method again, the switching repeats.
	 */
	private void adswitchtimer() {
		if(switchTask != null)
			switchTask.cancel();
		switchTask = null;
		// Also drops a message already posted by a task that has fired, so at most one switch is
		// pending.
		handler.removeCallbacksAndMessages(null);
		if(!attached)
			return;
		if(autoswitcher == null)
			autoswitcher = new Timer();
		switchTask = new TimerTask() {
			@Override
			public void run() {
				// The Timer thread does not touch views; the message makes handler run showAD on
				// the thread whose Looper the handler was created with.
				handler.sendMessage(handler.obtainMessage());
			}
		};
		// Fires once, after 15000 ms (15 s).
		autoswitcher.schedule(switchTask, 15000);
	}

	/**
	 * 广告轮询事件
	 * */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// 更新UI
			showAD();
		};
	};	
	
	@Override
	protected void onAttachedToWindow() {		
		attached = true;
		// Restarts the display and the timer, which adswitchtimer refuses to arm while attached is
		// false.
		showAD();	
	}

	@Override
	protected void onDetachedFromWindow() {
		attached = false;
		handler.removeCallbacksAndMessages(null);
		if(autoswitcher != null)
			autoswitcher.cancel();
		
		// A cancelled java.util.Timer cannot schedule again, so it is dropped here and
		// adswitchtimer creates a new one after the next attach.
		autoswitcher = null;
		switchTask = null;
	}
	
	
 /**
  * 广告展示点击跟踪
  * */
 private void ADTrackShow(String Pid, String adid) {
		 try{
			 AsyncTomADShowTrackService ats = new AsyncTomADShowTrackService(sdkcontext.config.SERVER_ADTRACK, 
					 sdkcontext.appinfo,sdkcontext.user,sdkcontext.device.deviceInfo, "main", sdkcontext.config.marketId, "", Pid, adid);								
			 ats.getData();
		 }catch (Exception e) {
				e.printStackTrace();
			}		

 }
 
 /**
  * Sends the same request shape as ADTrackShow, through the click-tracking service, when an ad is
  * tapped.
  */
 private void ADTrackClick(String Pid, String adid) {
	 try{
		 AsyncTomADClickTrackService ats = new AsyncTomADClickTrackService(sdkcontext.config.SERVER_ADTRACK, 
				 sdkcontext.appinfo,sdkcontext.user,sdkcontext.device.deviceInfo, "main", sdkcontext.config.marketId, "", Pid, adid);								
		 ats.getData();
	 }catch (Exception e) {
			e.printStackTrace();
		}		
 }
	
}
