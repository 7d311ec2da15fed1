/*
 * Lays out home-page tiles in an absolute layout on a grid that splits the screen width into eight
 * units. getData starts an async index request through sdkcontext, with the configured key or one
 * the caller gives. On success with return code 0 and a non-null list, each item becomes a framed
 * remote image. The image is placed by its '#'-separated grid coordinates, with a loading view on
 * top until it arrives. Failures and bad responses show an ERROR toast, and tapping a tile hands
 * its IndexItem to the registered click listener.
 */
package com.norvavel.ule.android.ui.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.norvavel.ule.android.RLoader;
import com.norvavel.ule.android.sdkcontext;
import com.norvavel.ule.android.ui.component.image.com_norvavel_ule_android_lib_ImageViewEx;
import com.norvavel.ule.android.ui.component.image.imagataskbase;
import com.norvavel.ule.api.httptaskresult;
import com.norvavel.ule.api.service.ShoppingGetIndexService;
import com.norvavel.ule.api.service.android.AsyncShoppingGetIndexService;
import com.norvavel.ule.common.domain.IndexItem;
import com.norvavel.ule.common.domain.IndexViewModleV4;

import java.util.List;

public class IndexWaterFall extends AbsoluteLayout{
	
	private static final String KEY = "mobile_Android2_index_v233_1";
	/**
	 * The number of grid units across the screen width; tile coordinates are multiples of one
	 * unit.
	 */
	private static final int COLUMN = 8;
	/**
	 * The pixel size of one grid unit, set once in init; a 720 px wide screen gives 90.
	 */
	private int unit = 0;
	private final String LIB_PACKAGE_NAME = "com_norvavel_ule_android_lib_";
	
	public IndexWaterFall(Context context) {
		super(context);
		init();
	}

	public IndexWaterFall(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public IndexWaterFall(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private IndexWaterFallImageClickLinstener _indexWaterFallImageClickLinstener;
	
	public interface IndexWaterFallImageClickLinstener{
		void onImageClick(IndexItem item);
	}
	
	public void setIndexWaterFallImageClickLinstener(IndexWaterFallImageClickLinstener l){
		_indexWaterFallImageClickLinstener = l;
	}
	
	private void init(){
		// Integer division drops the remainder: 1080/8 is 135, but 700/8 is 87, which leaves 4 px
		// unused at the right.
		unit = getContext().getResources().getDisplayMetrics().widthPixels / COLUMN;
		Log.d("IndexWaterFall", "unit: " + unit);
	}
	
	/**
	 * Uses the configured INDEX_KEY2. Start shows the shared loading indicator, and both Success
	 * and Failure end it before anything else.
	 */
	public void getData(){
		AsyncShoppingGetIndexService service = new AsyncShoppingGetIndexService(
				sdkcontext.config.SERVER_ULE, sdkcontext.appinfo, 
				sdkcontext.user, sdkcontext.config.INDEX_KEY2, 
				sdkcontext.device.deviceInfo, "main", 
				sdkcontext.config.marketId, 
				sdkcontext.device.deviceInfo.deviceinfojson());
		service.setGetIndexServiceLinstener(new ShoppingGetIndexService.GetIndexServiceLinstener() {

			@Override
			public void Success(httptaskresult result, IndexViewModleV4 item) {
				sdkcontext.endLoading();
				// Integer.valueOf of "0000" is 0, so only return code 0 with a non-null indexInfo
				// gets drawn.
				if(item != null && item.returnCode == Integer.valueOf("0000").intValue()){
					if(item.indexInfo != null){
						showWaterFall(item.indexInfo);
					}else{
						Toast.makeText(getContext(), "ERROR", Toast.LENGTH_SHORT).show();
					}
				}else{
					Toast.makeText(getContext(), "ERROR", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void Start(httptaskresult result) {
				sdkcontext.startLoading(IndexWaterFall.this.getContext());
			}
			
			@Override
			public void Failure(httptaskresult result) {
				sdkcontext.endLoading();
				Toast.makeText(getContext(), "ERROR", Toast.LENGTH_SHORT).show();
			}

		});
		// Exceptions thrown while starting the request are only printed; no listener callback
		// follows.
		try {
			service.getData();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The same flow as getData(), but with the caller's index key.
	 */
	public void getData(String index_key){
		AsyncShoppingGetIndexService service = new AsyncShoppingGetIndexService(
				sdkcontext.config.SERVER_ULE, sdkcontext.appinfo, 
				sdkcontext.user, index_key, 
				sdkcontext.device.deviceInfo, "main", 
				sdkcontext.config.marketId, 
				sdkcontext.device.deviceInfo.deviceinfojson());
		service.setGetIndexServiceLinstener(new ShoppingGetIndexService.GetIndexServiceLinstener() {
			
			@Override
			public void Success(httptaskresult result, IndexViewModleV4 item) {
				sdkcontext.endLoading();
				if(item != null && item.returnCode == Integer.valueOf("0000").intValue()){
					if(item.indexInfo != null){
						showWaterFall(item.indexInfo);
					}else{
						Toast.makeText(getContext(), "ERROR", Toast.LENGTH_SHORT).show();
					}
				}else{
					Toast.makeText(getContext(), "ERROR", Toast.LENGTH_SHORT).show();
				}
			}
			
			@Override
			public void Start(httptaskresult result) {
				sdkcontext.startLoading(IndexWaterFall.this.getContext());
			}
			
			@Override
			public void Failure(httptaskresult result) {
				sdkcontext.endLoading();
				Toast.makeText(getContext(), "ERROR", Toast.LENGTH_SHORT).show();
			}
			
		});
		try {
			service.getData();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Tiles are only appended, so the tiles from an earlier response stay as children.
	 */
	private void showWaterFall(List<IndexItem> items){
		for(int i = 0; i < items.size(); i++){
			IndexItem item = items.get(i);
			showBitmap(item);
		}
	}
	
	private void showBitmap(final IndexItem item){
		final FrameLayout layout = new FrameLayout(getContext());
		// attribute5 holds l#t#r#b in grid units; "0#0#4#2" with unit 90 gives a 360x180 px tile
		// at (0,0), and items with fewer than four parts are skipped.
		String[] coordinates = item.attribute5.split("#");
		int[] ltrb = coordinateToPixs(coordinates);
		if(ltrb == null) return;
		int w = ltrb[2] - ltrb[0];//r - l
		int h = ltrb[3] - ltrb[1];//b - t
		// AbsoluteLayout params take width, height, then the x and y of the top-left corner.
		AbsoluteLayout.LayoutParams layoutParams = new AbsoluteLayout.LayoutParams(w, h, ltrb[0], ltrb[1]);
		layout.setLayoutParams(layoutParams);
		FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
		final LoadingView loading = new LoadingView(getContext());
		loading.setLayoutParams(imageParams);
		loading.setBackgroundResource(RLoader.drawable(getContext().getPackageName(), LIB_PACKAGE_NAME + "loading_view_back"));
		final com_norvavel_ule_android_lib_ImageViewEx imageView = new com_norvavel_ule_android_lib_ImageViewEx(getContext());
		imageView.setLayoutParams(imageParams);
		imageView.setPadding(2,2,2,2);
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		layout.addView(imageView);
		// The loading view is added after the image so it draws on top until the image loads.
		layout.addView(loading);
		imageView.setBackgroundColor(Color.WHITE);
		imageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(_indexWaterFallImageClickLinstener != null){
					_indexWaterFallImageClickLinstener.onImageClick(item);
				}
			}
		});
		// When the image arrives, the loading overlay is hidden and removed from the frame; the
		// drawable is cast to BitmapDrawable and its bitmap is returned.
		imageView.setOnImageLoadCallback(new com_norvavel_ule_android_lib_ImageViewEx.OnImageLoadCallback() {
			@Override
			public Bitmap handleBitmap(Drawable drawable) {
				try {
					loading.setVisibility(GONE);
					layout.removeView(loading);
				} catch (Exception e) {
					e.printStackTrace();
				}
				BitmapDrawable bd = (BitmapDrawable) drawable;
				return bd.getBitmap();
			}
		});
		imageView.SetRemoteImgUrl(item.imgUrl, imagataskbase.ImageType.O);
		addView(layout);
		invalidate();
	}
	
	/**
	 * l,t,r,b
	 * 
	 * */
	private int[] coordinateToPixs(String[] coordinates){
		// At least four parts are needed and any extra are ignored. Each part is parsed as a
		// double, multiplied by unit and truncated, so 1.5 with unit 90 gives 135. A non-numeric
		// part throws NumberFormatException.
		if(coordinates == null || coordinates.length < 4) return null;
		int[] ltrb = new int[4];
		for(int i = 0; i < 4; i++){
			ltrb[i] = (int) (Double.valueOf(coordinates[i]) * unit);
		}
		
		return ltrb;
	}


}
