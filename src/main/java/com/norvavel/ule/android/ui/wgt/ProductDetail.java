/*
 * Inflates a library layout holding a WebView and shows a product page in it by URL. getData finds
 * the WebView, ties the shared loading indicator to page start and finish, loads the URL and sets
 * zoom from screen width and density. The header has only a left label, and the right button does
 * nothing.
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

import com.norvavel.ule.android.RLoader;
import com.norvavel.ule.android.sdkcontext;
import com.norvavel.ule.android.ui.IHeaderHandler;
import com.norvavel.ule.android.ui.WGTContainer;
import com.norvavel.ule.android.ui.annotation.Lifestyle;

@Lifestyle(life = 0, refresh = 0, trace = 0)
public class ProductDetail extends RelativeLayout implements IHeaderHandler {

	public static final String DES = "ProductDetail";
	private Context context;
	private WebView webview = null;
	boolean isloading = false;

	public ProductDetail(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public ProductDetail(Context context) {
		super(context);
		initView();
	}

	private void initView() {
		// Caches the context used by load and by the loading callbacks, then resolves the layout
		// through RLoader with the library prefix.
		context = this.getContext();
		inflate(context, RLoader.layout(context.getPackageName(),
						"com_norvavel_ule_android_lib_" + "v20product_detail"), this);

	}


	public void getData(String url) {
		load(url);
	}

	/**
	 * Looks up the WebView and installs a new client on every call, so a repeated call replaces
	 * the earlier callbacks.
	 */
	private void load(String url) {
		webview = (WebView) this.findViewById(RLoader.id(context.getPackageName(),
						"com_norvavel_ule_android_lib_" + "webview"));

		webview.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {

				sdkcontext.startLoading(context);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				sdkcontext.endLoading();
			}

		});
		webview.loadUrl(url);
		webview.bringToFront();
		WebSettings bs = webview.getSettings();
		bs.setBuiltInZoomControls(true);
		// The initial scale is widthPixels*84.7/540 cut to an int: 1080 px gives 169 and 720 px
		// gives 112.
		webview.setInitialScale((int) (getResources().getDisplayMetrics().widthPixels*84.7/540) );
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int scale = dm.densityDpi;
		Log.d("WEB_VIEW_TAG", "scale: " + scale);
		// High density maps to FAR, medium to MEDIUM and every other density to CLOSE.
		if (scale == DisplayMetrics.DENSITY_HIGH) {
			webview.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
		} else if (scale == DisplayMetrics.DENSITY_MEDIUM) {
			webview.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
		} else {
			webview.getSettings().setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
		}
	}

	@Override
	public HeaderData HeaderData() {
		IHeaderHandler.HeaderData ret = new IHeaderHandler.HeaderData();
		ret.Text4Left = "show";
		return ret;
	}

	@Override
	public void OnRightButtonClick(WGTContainer container, HeaderData data) {
	}
}
