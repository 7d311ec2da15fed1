/*
 * A help screen made of a single WebView that fills the widget. JavaScript is enabled, and the
 * shared loading indicator is started and stopped by the page-start and page-finish callbacks. The
 * default zoom is chosen from the screen density, and nothing loads until showPage fetches the
 * fixed help address and brings the WebView to the front.
 */
package com.norvavel.ule.android.ui.wgt;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.norvavel.ule.android.sdkcontext;
import com.norvavel.ule.android.ui.IHeaderHandler;
import com.norvavel.ule.android.ui.WGTContainer;
import com.norvavel.ule.android.ui.annotation.Lifestyle;

@Lifestyle(life = 0, refresh = 2, trace = 4)
public class CODHelp extends RelativeLayout implements IHeaderHandler
{

	public static final String DES = "CODHelp";
	
	WebView webView;
	private static final String COD_HELP_URL = "http://www.mall.example/event/2012/1128/cod.html";

	public CODHelp(Context context) {
		super(context);
		initView();
	}

	public CODHelp(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public CODHelp(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	private void initView()
	{
		// The WebView is created in code and added as the only child; there is no layout resource.
		webView = new WebView(getContext());
		this.addView(webView);
		
		webView.getSettings().setJavaScriptEnabled(true);
		// Every onPageStarted should be matched by an onPageFinished so the loading indicator is
		// dismissed.
		webView.setWebViewClient(new WebViewClient() {
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				sdkcontext.startLoading(getContext());
			}
			@Override
			public void onPageFinished(WebView view, String url) {
				sdkcontext.endLoading();
			}
		});
		
		WebSettings bs = webView.getSettings();
		bs.setBuiltInZoomControls(true);// 显示放大缩小 controler
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int scale = dm.densityDpi;
		Log.d("WEB_VIEW_TAG","scale: " + scale);
		
		// Only exact densities match: 240 dpi maps to FAR and 160 dpi to MEDIUM, while any other
		// value, such as 120 or 320, falls to CLOSE.
		if(scale == DisplayMetrics.DENSITY_HIGH){// 不同机器的初始化页面尺寸不一样
			webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);// 240
		}else if(scale == DisplayMetrics.DENSITY_MEDIUM){
			webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);// 160
		}else{
			webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
		}
	}
	
	/**
	 * Constructing the widget loads nothing; each call here reloads the page.
	 */
	public void showPage()
	{
		webView.loadUrl(COD_HELP_URL);
		webView.bringToFront();
	}

	@Override
	public HeaderData HeaderData() 
	{
		HeaderData data = new HeaderData();
		
		// The left header text is set; the right button has no action.
		data.Text4Left = "show";
		return data;
	}

	@Override
	public void OnRightButtonClick(WGTContainer container, HeaderData headerData) 
	{
		
	}

	

}
