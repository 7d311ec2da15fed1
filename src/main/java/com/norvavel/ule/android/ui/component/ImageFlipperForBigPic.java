/*
 * Builds a vertical panel with a title row on top and a ViewPager of remote images below it. An
 * IndexPagerAdapter feeds the pager, and an optional indicator sits over the bottom centre and
 * follows the selected page. The constructors read the density and, when built from XML, the
 * indicatorposition attribute before initView builds the views. setHandler then hooks page
 * changes, so it must come after initView, which creates the pager it uses. Callers add URLs
 * through addData, or through updateData, which resets the pager first. Taps on a page reach the
 * registered FlipperListener with that page's child view, and setTile fills the title texts.
 */
package com.norvavel.ule.android.ui.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.TextView;

import com.norvavel.ule.android.RLoader;
import com.norvavel.ule.android.UtilTools;
import com.norvavel.ule.android.ui.adapter.IndexPagerAdapter;
import com.norvavel.ule.android.ui.component.image.com_norvavel_ule_android_lib_ImageViewEx;
import com.norvavel.ule.android.ui.component.image.imagataskbase;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class ImageFlipperForBigPic extends LinearLayout{

	/**
	 * Screen density, used to make the indicator 16 dp tall; at density 2.0 it gets 32 px.
	 */
	private float _density = 1.0f;
	/**
	 * Position handed to the indicator on reset; -1 means none, and the list addData sets it back
	 * to -1 when it is not below the page count.
	 */
	private int _index = -1;//当前位置
	/**
	 * Indicator mode from the indicatorposition attribute, default 1; 0 means no indicator is
	 * built, and every use of _indicator checks for non-zero first, so the null indicator is never
	 * touched.
	 */
	private int indicatortype = 1;
	/*0 位不显示*/
	private indicator _indicator = null;

	private ViewPager flipper;
	private IndexPagerAdapter adapter;

	private final String LIB_PACKAGE_NAME = "com_norvavel_ule_android_lib_";
	
	private FlipperListener _l = null;
	
	/**
	 * Image views whose drawables releaseResource sets to null.
	 */
	private List<com_norvavel_ule_android_lib_ImageViewEx> cache = new ArrayList<com_norvavel_ule_android_lib_ImageViewEx>();
	
	public interface FlipperListener {

		public void onClick(View v, int position, int length);
		
	}
	
	/**
	 * The code-only constructor keeps indicatortype at 1, so the indicator is always built.
	 */
	public ImageFlipperForBigPic(Context context) 
	{
		super(context);
		_density = getContext().getResources().getDisplayMetrics().density;
		initView();
		setHandler();
	}

	
	public ImageFlipperForBigPic(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		_density = getContext().getResources().getDisplayMetrics().density;
		
		// The styleable and its indicatorposition attribute are looked up through RLoader with the
		// host package name; the TypedArray is recycled right after its one value is read.
		TypedArray typedArray = context.obtainStyledAttributes(attrs, RLoader.getDeclareStyleable(getContext().getPackageName(), "ImageFlipper"));
		indicatortype = typedArray.getInt(RLoader.getDeclareStyleableAttr(context.getPackageName(), "ImageFlipper", "indicatorposition"), 1);
		typedArray.recycle();
		
		initView();
		setHandler();
	}
	
	private void initView()
	{
		
		setOrientation(VERTICAL);
		

		// The title row is added first so it sits above the pager in this vertical layout.
		addTitle();
		//添加title
		
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		// The RelativeLayout lets the indicator overlay the pager instead of taking a row of its
		// own.
		RelativeLayout relativeLayout = new RelativeLayout(getContext());
		relativeLayout.setLayoutParams(lp);

		/*图片浏览容器*/
		flipper = new ViewPager(getContext());
		lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		lp.gravity = Gravity.CENTER_HORIZONTAL;
		flipper.setLayoutParams(lp);
		flipper.setPadding(5, 5, 5, 5);
		flipper.setClickable(true);
		
		relativeLayout.addView(flipper);

		adapter = new IndexPagerAdapter(getContext());
		// Adapter taps go on to _l with the child view the adapter returns for that position; with
		// no listener set, the tap is only logged.
		adapter.setOnChildClickLinstener(new IndexPagerAdapter.OnChildClickLinstener() {
			
			@Override
			public void onChildClick(View v, int position , int length) {
				Log.d("ImageFlipper onClick", "position: " + position);
				if(_l != null)
				{
					_l.onClick(adapter.getChild(position), position, length);
				}
			}
		});
		flipper.setAdapter(adapter);
		
		if(indicatortype != 0)
		{
			_indicator = new indicator(getContext());
			// The indicator is wrap_content wide and 16 dp tall, pinned to the bottom centre of
			// the pager area with 10 px margins.
			RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,(int) (16.0f * _density));
			lp1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			lp1.addRule(RelativeLayout.CENTER_HORIZONTAL);
			
			lp1.leftMargin = 10;
			lp1.rightMargin = 10;
			lp1.bottomMargin = 10;
			
			_indicator.setLayoutParams(lp1);
			_indicator.setPadding(0, 2, 0, 2);
			_indicator.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			
			relativeLayout.addView(_indicator);
		}

		addView(relativeLayout);
	}
	
	/**
	 * Keeps the indicator in step with swipes: each selected page index goes to go2, while scroll
	 * progress and scroll state are ignored.
	 */
	public void setHandler() {
		flipper.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				if(indicatortype != 0)
				{
					_indicator.go2(position);
				}
			}
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});

	}

	public void setOnFlipperListener(FlipperListener l) {
		_l = l;
	}

	/**
	 * Clears the position, lets the adapter reset against the pager, then sets the adapter on the
	 * pager again so its pages are rebuilt.
	 */
	public void resetFlipper() {
		_index = -1;
		showdefault();
	}


	public void addData(imagataskbase.ImageType imageType, List<String> urls) {
		if(adapter != null)
		{
			adapter.setImageType(imageType);
			adapter.addDatas(urls);
		}
		// Clamps a stale position: with _index 5 and 3 pages after the append, the indicator gets
		// -1; with _index 1 it keeps 1.
		_index = _index < adapter.getCount() ? _index : -1;
		if(indicatortype != 0)
		{
			_indicator.reSet(adapter.getCount(), _index);
		}
	}
	
	/**
	 * Unlike the list variant, this one passes _index to the indicator without clamping it against
	 * the new count.
	 */
	public void addData(imagataskbase.ImageType imageType, String url) {
		if(adapter != null)
		{
			adapter.setImageType(imageType);
			adapter.addData(url);
		}
		if(indicatortype != 0)
		{
			_indicator.reSet(adapter.getCount(), _index);
		}
	}
	
	/**
	 * Replaces the content: resetFlipper drops the pages and the position before the list is
	 * appended, so the indicator ends with the new count and index -1.
	 */
	public void updateData(imagataskbase.ImageType imageType, List<String> urls) 
	{
		resetFlipper();
		addData(imageType, urls);
		
	}

	private void showdefault()
	{
		adapter.reset(flipper);
		flipper.setAdapter(adapter);
	}

	/**
	 * Moves the pager and also tells the indicator directly, on top of the page-change listener.
	 */
	public void moveto(int index) {
		flipper.setCurrentItem(index);
		if(indicatortype != 0)
		{
			_indicator.go2(index);
		}
	}

	/**
	 * Drops the drawables of the cached views, lets the adapter release its own resources, then
	 * asks for a garbage collection.
	 */
	public void releaseResource() {
		for(int i = 0; i < cache.size(); i++){
			cache.get(i).setImageDrawable(null);
		}
		adapter.release();
		System.gc();
	}
	
	/**
	 * Builds a horizontal row in which the two-line list name takes the spare width (weight 1) and
	 * the price sits on its right. Text sizes are given in dp and converted through px to sp for
	 * setTextSize.
	 */
	private void addTitle() {
		LinearLayout titleLayout = new LinearLayout(getContext());
		titleLayout.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp2.gravity = Gravity.TOP;
		titleLayout.setPadding(15, 10, 15, 10);
		titleLayout.setLayoutParams(lp2);
			
		mBrandName = new TextView(getContext());
		LinearLayout.LayoutParams llp1 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		llp1.gravity = Gravity.LEFT;
		llp1.weight = 1;
		llp1.rightMargin = 10;
		mBrandName.setLayoutParams(llp1);
		mBrandName.setTextSize(UtilTools.px2sp(getContext(), UtilTools.dip2Px(getContext(), 18)));
		mBrandName.setTextColor(Color.BLACK);
		mBrandName.setTypeface(Typeface.DEFAULT_BOLD);
		mBrandName.setSingleLine(true);
		mBrandName.setEllipsize(TextUtils.TruncateAt.END);
		
		mPrice = new TextView(getContext());
		LinearLayout.LayoutParams price_Params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		price_Params.gravity = Gravity.CENTER_VERTICAL;
		price_Params.leftMargin = 10;
		mPrice.setLayoutParams(price_Params);
		mPrice.setTextSize(UtilTools.px2sp(getContext(), UtilTools.dip2Px(getContext(), 16)));
		mPrice.setTextColor(Color.WHITE);
		mPrice.setTypeface(Typeface.DEFAULT_BOLD);
		mPrice.setSingleLine(true);
		mPrice.setEllipsize(TextUtils.TruncateAt.END);
		mPrice.setGravity(Gravity.CENTER_VERTICAL);
		
		mListName = new TextView(getContext());
		LinearLayout.LayoutParams list_Params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		list_Params.weight = 1;
		list_Params.gravity = Gravity.CENTER_VERTICAL;
		mListName.setLayoutParams(list_Params);
		mListName.setTextSize(UtilTools.px2sp(getContext(), UtilTools.dip2Px(getContext(), 16)));
		mListName.setTextColor(Color.BLACK);
		mListName.setSingleLine(false);
		mListName.setLines(2);
		mListName.setGravity(Gravity.CENTER_VERTICAL);
		
		titleLayout.addView(mListName);
		titleLayout.addView(mPrice);
		
		addView(titleLayout);
	}

	private TextView mBrandName;
	private TextView mListName;
	private TextView mPrice;
	
	/**
	 * 设置品牌名，商品名，商品价格
	 * @param brandName
	 * @param listName
	 * @param price
	 */
	public void setTile(String brandName ,String listName , String price){
		mBrandName.setText(brandName);
		// An empty price hides the price badge with GONE, so the weighted list name takes the
		// whole row; any other string shows it.
		if(price.equals("")){
			mPrice.setVisibility(GONE);
		}else{
			mPrice.setVisibility(VISIBLE);
		}
		// The badge background is looked up by its lib-prefixed name in the host package.
		mPrice.setBackgroundResource(RLoader.drawable(getContext().getPackageName(), LIB_PACKAGE_NAME + "vi_price_bg"));
		mPrice.setText(price);
		mListName.setText(listName);
	}

	/**
	 * A Scroller that makes every scroll last mDuration, 5000 ms, whatever duration the caller
	 * passes.
	 */
	public class FixedSpeedScroller extends Scroller {

		private int mDuration = 5000;

		public FixedSpeedScroller(Context context) {
			super(context);
		}

		public FixedSpeedScroller(Context context, Interpolator interpolator) {
			super(context, interpolator);
		}

		@Override
		public void startScroll(int startX, int startY, int dx, int dy,int duration) {
			// Ignore received duration, use fixed one instead
			super.startScroll(startX, startY, dx, dy, mDuration);
		}

		@Override
		public void startScroll(int startX, int startY, int dx, int dy) {
			// Ignore received duration, use fixed one instead
			super.startScroll(startX, startY, dx, dy, mDuration);
		}
	}
}
