/*
 * Shows a fixed help page inside a RelativeLayout that holds a single WebView. Each constructor
 * calls initView, which builds the WebView, enables JavaScript and built-in zoom, picks a default
 * zoom from the screen density, and links page loading to the shared loading indicator. showPage
 * then loads the page and raises the view. As an IHeaderHandler, the class supplies header text
 * and takes right-button clicks.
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

@Lifestyle(life=0, refresh=2, trace=4)
public class HelpCenter extends RelativeLayout implements IHeaderHandler {

	public final static String DES="HelpCenter";
	private final static String URL_HELP_URL="http://shop.example/event/2012/1128/help.html";
	/**
	 * Set only by initView, which every constructor calls, so it is non-null before showPage can
	 * run.
	 */
	WebView webView;
	public HelpCenter(Context context) {
		super(context);
		initView();
	}
	public HelpCenter(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}
	public HelpCenter(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}
	/**
	 * The view is added before it is configured, so the settings below apply to the child already
	 * attached to this layout.
	 */
	private void initView(){
		webView = new WebView(this.getContext());
		addView(webView);
		webView.getSettings().setJavaScriptEnabled(true);
        // Ties the shared loading indicator to page loading: it starts in onPageStarted and ends
        // in onPageFinished.
        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageFinished(WebView view, String url)
            {
                sdkcontext.endLoading();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
            	sdkcontext.startLoading(HelpCenter.this.getContext());
            }
        });
        
		// This handle only turns on zoom controls; the density branch below fetches the settings
		// again.
		WebSettings bs = webView.getSettings();
		bs.setBuiltInZoomControls(true);
		DisplayMetrics dm = this.getResources().getDisplayMetrics();
		// Only exact matches count: 240 gives FAR and 160 gives MEDIUM. Any other value, such as
		// 320 or 120, falls to CLOSE.
		int scale = dm.densityDpi;
		Log.d("WEB_VIEW_TAG", "scale: " + scale);
		if (scale == DisplayMetrics.DENSITY_HIGH) {// 高密度（像素大）
			this.webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
		} else if (scale == DisplayMetrics.DENSITY_MEDIUM) {// 中密度（像素中等）
			this.webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
		} else {// 其他密度
			this.webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
		}
	}
	
	/**
	 * Each call reloads the same page, and each load restarts the loading indicator through the
	 * client set in initView.
	 */
	public void showPage(){
		 webView.loadUrl(URL_HELP_URL);
	     // Keeps the web view above any other children of this layout.
	     webView.bringToFront();
	}
	
	@Override
	public HeaderData HeaderData() {
		// A new object is built on each call, and only the left text is set, to "show".
		HeaderData headerData = new HeaderData();
		headerData.Text4Left = "show";
		return headerData;
	}

	@Override
	public void OnRightButtonClick(WGTContainer container, HeaderData msg) {
	}

}
