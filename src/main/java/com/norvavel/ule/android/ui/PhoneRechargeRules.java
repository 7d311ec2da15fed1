/*
 * Shows a fixed rules page in a WebView, with a loading animation and a confirm button that closes
 * the activity. Resources are looked up by name through RLoader with a library prefix. Any link
 * tapped in the page opens in an external app instead of the WebView.
 */
package com.norvavel.ule.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.norvavel.ule.android.RLoader;

public class PhoneRechargeRules extends Activity {
	
	private final String LIB_PACKAGE_NAME = "com_norvavel_ule_android_lib_";
	
	private final String url = "http://www.shop.example/event/2013/0403/czgz1.html";
	private WebView webView;
	private Button confirm;
	private ImageView imageView;
	AnimationDrawable anim;
    FrameLayout.LayoutParams webParams;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The name becomes com_norvavel_ule_android_lib_acts_rules1, looked up in the host
		// package.
		setContentView(RLoader.layout(getPackageName(), LIB_PACKAGE_NAME + "acts_rules1"));
		initView();
	}

	private void initView() {
		confirm = (Button) findViewById(RLoader.id(getPackageName(), LIB_PACKAGE_NAME + "confirm"));
		webView = (WebView) findViewById(RLoader.id(getPackageName(), LIB_PACKAGE_NAME + "web"));
		imageView = (ImageView) findViewById(RLoader.id(getPackageName(), LIB_PACKAGE_NAME + "anim_img"));
		// Both sides derive from screen width: on a 1080-pixel-wide screen the WebView gets 864 by
		// 810 pixels.
		webParams = new FrameLayout.LayoutParams(
				PhoneRechargeRules.this.getResources().getDisplayMetrics().widthPixels*4/5,
				PhoneRechargeRules.this.getResources().getDisplayMetrics().widthPixels*3/4);
		webView.setLayoutParams(webParams);
		imageView.setBackgroundResource(RLoader.anim(getPackageName(), LIB_PACKAGE_NAME + "loadinganim_40_40"));
		// The cast needs the named resource to be an animation drawable.
		anim = (AnimationDrawable)imageView.getBackground();
        
		
		setWebView();
		confirm.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				PhoneRechargeRules.this.finish();
			}
		});
		
	}
	
	
	private void setWebView(){
		 webView.setWebViewClient(new WebViewClient(){
	          public boolean shouldOverrideUrlLoading(WebView view, String url){
	           startBrower(url);
	           // Returning true stops the WebView from loading the link itself.
	           return true;
	          }
	          
	          public void onPageStarted(WebView view, String url, Bitmap favicon){
	        	  anim.start();
	        	  // The WebView stays hidden from page start until onPageFinished shows it.
	        	  webView.setVisibility(View.INVISIBLE);
	          }
	          
	          public void onPageFinished (WebView view, String url){
	        	  webView.setVisibility(View.VISIBLE);
	          }
	         });
	         webView.loadUrl(url);
	         webView.bringToFront();

	         WebSettings bs = webView.getSettings();
	         bs.setBuiltInZoomControls(false);
	         // A scale of 0 leaves the initial zoom to the WebView's default.
	         webView.setInitialScale(0);
	}
	
	
	//外部打开网页
	private void startBrower(String url){
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		Uri content_url = Uri.parse(url);
		intent.setData(content_url);
		// startActivity throws ActivityNotFoundException when no app can open the URL.
		startActivity(intent);
	}
	

}
