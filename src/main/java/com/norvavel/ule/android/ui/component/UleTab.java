/*
 * Builds a tab host in code: a horizontally scrolling title strip over a content area that shows
 * one page at a time. The strip stacks a row of tab cells above a row of thin indicator bars. An
 * arrow image overlaid at the right is shown once there are four or more tabs. addTabTitle adds a
 * cell holding a normal and a chosen title layout, plus a bar whose view id is the caller's id.
 * addContentView registers the page for that id, and the first page added becomes selected. A tab
 * click goes first to any listener set for its id; otherwise the current bar slides to the clicked
 * one and the page and title switch. For each id, addTabTitle must run before addContentView,
 * since selection looks up the cell and bar by that id.
 */
package com.norvavel.ule.android.ui.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvavel.ule.android.RLoader;
import com.norvavel.ule.android.util.UtilTools;

import java.util.HashMap;
import java.util.Map;

public class UleTab extends RelativeLayout {

	Context mContext;
	FrameLayout titleContainer;
	android.widget.HorizontalScrollView horizontalScrollView;
	LinearLayout titleMain;
	LinearLayout titleView;
	LinearLayout titleBar;
	LinearLayout main;
	ImageView go;
	FrameLayout content;
	
	FrameLayout currentTabTile;
	FrameLayout.LayoutParams titleLayoutParams;
	LinearLayout.LayoutParams tabLayoutParams;
	LinearLayout.LayoutParams slideBarLayoutParams;
	FrameLayout.LayoutParams scrollViewLayoutParams;
	
	/**
	 * tabs and id_tabs map each tab cell to the caller's id and back, views maps ids to pages, and
	 * linsteners holds optional per-id click handlers; a repeated id overwrites the id-keyed
	 * entries.
	 */
	Map<FrameLayout, Integer> tabs = new HashMap<FrameLayout, Integer>();
	Map<Integer, FrameLayout> id_tabs = new HashMap<Integer, FrameLayout>();
	Map<Integer, View> views = new HashMap<Integer, View>();
	Map<Integer, UleTabTitleClickLinstener> linsteners = new HashMap<Integer, UleTab.UleTabTitleClickLinstener>();
	/**
	 * Bar of the most recently clicked tab; stays null until a tab is clicked.
	 */
	ImageView bar;
	/**
	 * Bar currently shown under the selected tab; first set by addContentView.
	 */
	ImageView currentBar;
	
	/**
	 * Tabs added so far; this count sets the cell width, the strip width and whether the arrow
	 * shows.
	 */
	int tabCount;
	int screenWidth;
	int screenHeight;
	/**
	 * Title strip height in pixels, computed in initTitleMain.
	 */
	int height;
	
	View currentTabView;
	
	/**
	 * Child ids used inside each tab cell; lookups are scoped to one cell, so every cell reuses
	 * them.
	 */
	public static final int TEXTVIEW_ID = 1;
	public static final int IMAGEVIEW_ID = 2;
	public static final int NORMAL_LAYOUT_ID = 3;
	public static final int CHOSEN_LAYOUT_ID = 4;
	
	/**
	 * Marks a tab without an icon; createTitleView then adds only text.
	 */
	private final static int DEFAULT_NULL_IMAGE_ID = -1;
	/**
	 * Set by the first addContentView so that only that call selects a page.
	 */
	private boolean firstFlag;
	
	public UleTab(Context context) {
		super(context);
		mContext = context;
		firstFlag = false;
		init();
	}

	public UleTab(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		firstFlag = false;
		init();
	}

	public UleTab(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		firstFlag = false;
		init();
	}
	
	private void init() {
		screenWidth = getResources().getDisplayMetrics().widthPixels;
		screenHeight = getResources().getDisplayMetrics().heightPixels;
		
		// These two params objects are shared by every tab cell and every bar, so a later width
		// change applies to all of them.
		tabLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		slideBarLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, UtilTools.dip2Px(mContext,5));
		slideBarLayoutParams.leftMargin = UtilTools.dip2Px(mContext, 10);
		slideBarLayoutParams.rightMargin = UtilTools.dip2Px(mContext, 10);
		
		initMain();
		addView(main);
	}

	private void initTitleMain() {
		titleMain = new LinearLayout(mContext);
		titleMain.setOrientation(LinearLayout.VERTICAL);
		
		// Strip height is 96/800 of the screen height, then two thirds of that; e.g. 1920 gives
		// 230, then 153. It must be set before initTitleView, which takes 5 dp off it for the tab
		// row and leaves 5 dp for the bar row.
		height = (screenHeight * 96 / 800) * 2/3 ;
		titleLayoutParams = new FrameLayout.LayoutParams(screenWidth, height);
		titleMain.setLayoutParams(titleLayoutParams);
		
		initTitleView();
		initTitleBar();
		
		titleMain.addView(titleView);
		titleMain.addView(titleBar);
	}

	private void initTitle() {
		horizontalScrollView = new android.widget.HorizontalScrollView(mContext);
		horizontalScrollView.setScrollbarFadingEnabled(true);
		horizontalScrollView.setHorizontalScrollBarEnabled(false);
		scrollViewLayoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		horizontalScrollView.setLayoutParams(scrollViewLayoutParams);
		
		initTitleMain();
		horizontalScrollView.addView(titleMain);
		
		titleContainer = new FrameLayout(mContext);
		LinearLayout.LayoutParams tLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		titleContainer.setLayoutParams(tLayoutParams);
		titleContainer.addView(horizontalScrollView);
		
		// Arrow over the strip's right edge; it starts invisible, and addTabTitle shows it from
		// the fourth tab on.
		go = new ImageView(mContext);
		go.setImageResource(RLoader.drawable(mContext.getPackageName(),"com_norvavel_ule_android_lib_index_icon1"));
		FrameLayout.LayoutParams goLayoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		goLayoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
		goLayoutParams.rightMargin = UtilTools.dip2Px(mContext,5);
		go.setLayoutParams(goLayoutParams);
		go.setVisibility(View.INVISIBLE);
		titleContainer.addView(go);
	}

	private void initTitleView() {
		titleView = new LinearLayout(mContext);
		titleView.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams titleViewLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, height - UtilTools.dip2Px(mContext,5));
		titleView.setLayoutParams(titleViewLayoutParams);
	}

	private void initTitleBar() {
		titleBar = new LinearLayout(mContext);
		titleBar.setOrientation(LinearLayout.HORIZONTAL);
		
		
		LinearLayout.LayoutParams titleBarLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, UtilTools.dip2Px(mContext,5));
		titleBar.setLayoutParams(titleBarLayoutParams);
	}

	private void initMain() {
		main = new LinearLayout(mContext);
		RelativeLayout.LayoutParams mainLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		main.setLayoutParams(mainLayoutParams);
		main.setOrientation(LinearLayout.VERTICAL);
		
		initTitle();
		main.addView(titleContainer);
		
		initContent();
		main.addView(content);
		
	}

	private void initContent() {
		content = new FrameLayout(mContext);
		LinearLayout.LayoutParams contentLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// Weight 1 lets the content take all the height left under the title.
		contentLayoutParams.weight = 1;
		content.setLayoutParams(contentLayoutParams);
	}
	
	/**
	 * 
	 * @param title
	 * @param id
	 * 如果只有文字
	 */
	public void addTabTitle(String title, int id) {
		addTabTitle(title, DEFAULT_NULL_IMAGE_ID, DEFAULT_NULL_IMAGE_ID, id);
	}

	/**
	 * 
	 * @param title
	 * @param imageResId
	 * @param imageChoseId
	 * @param id
	 * 文字 + 图像
	 */
	public void addTabTitle(String title, int imageResId, int imageChoseId, int id) {
		tabCount++;
		
		// Up to three tabs share the screen width; from the fourth tab on each cell is a third of
		// the screen and the strip scrolls. Example on a 1080-pixel screen: one tab is 1080 wide,
		// two are 540, and three or more are 360. Since tabLayoutParams is shared, earlier cells
		// take the new width too.
		int tempCount = tabCount < 4 ? tabCount : 3;

		FrameLayout tab = new FrameLayout(mContext);
		tabLayoutParams.width = screenWidth / tempCount; 
		tab.setLayoutParams(tabLayoutParams);
		
		//默认颜色
		LinearLayout normal = createTitleView(title, -8816263, imageResId);
		normal.setId(NORMAL_LAYOUT_ID);
		tab.addView(normal);
		//被选中之后的颜色
		LinearLayout chosen = createTitleView(title, -5171947, imageChoseId);
		chosen.setId(CHOSEN_LAYOUT_ID);
		tab.addView(chosen);
		chosen.setVisibility(View.GONE);
		
		tabs.put(tab, id);
		id_tabs.put(id, tab);
		
		titleView.addView(tab);
		
		tab.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A registered listener returning true ends the click here; otherwise the bar
				// whose view id equals this tab's id becomes the target.
				int mId = tabs.get((FrameLayout)v);
				int tab_id = tabs.get(v);
				UleTabTitleClickLinstener _l = linsteners.get(tab_id);
				if(_l != null && _l.onClick(v)) {
					return;
				} else {
					bar = (ImageView) titleBar.findViewById(mId);
					
					// The current bar slides by the gap between the two bars' left edges, e.g. 390
					// - 30 = 360 pixels; at the end the old bar is hidden and the target bar is
					// shown.
					TranslateAnimation a = createAnimation(0, bar.getLeft() - currentBar.getLeft(), 0, 0);	
					
					Log.d("VIEW_API", "currentBar.getLeft(): " + currentBar.getLeft());
					Log.d("VIEW_API", "bar.getLeft(): " + bar.getLeft());
					
					a.setAnimationListener(new Animation.AnimationListener() {
						
						@Override
						public void onAnimationStart(Animation animation) {
						}
						
						@Override
						public void onAnimationRepeat(Animation animation) {
						}
						
						@Override
						public void onAnimationEnd(Animation animation) {
							currentBar.setVisibility(View.INVISIBLE);
							currentBar = bar;
							currentBar.setVisibility(View.VISIBLE);
						}
					});
					
					currentBar.startAnimation(a);
					
					// The page and title switch at once, without waiting for the animation.
					chosen(v);
				}
				
			}
		});
		
		ImageView slideBar = new ImageView(mContext);
		// The bar is the cell width less 20 dp, matching its 10 dp side margins.
		slideBarLayoutParams.width = tabLayoutParams.width - UtilTools.dip2Px(mContext,20);
		slideBar.setLayoutParams(slideBarLayoutParams);
		slideBar.setId(id);
		slideBar.setImageBitmap(createBitmap());
		slideBar.setVisibility(View.INVISIBLE);
		
		titleBar.addView(slideBar);
		
		Log.d("VIEW_API","tabcount: " + tabCount);
		// The strip background is rescaled on each add to the new strip width: the screen width
		// for up to three tabs, otherwise a third of the screen per tab, e.g. 360 × 4 = 1440.
		if(tabCount < 4) {
			go.setVisibility(View.GONE);
			titleLayoutParams.width = screenWidth;
			titleMain.setBackgroundDrawable(new BitmapDrawable(scalBitmap(screenWidth, height, RLoader.drawable(mContext.getPackageName(),"com_norvavel_ule_android_lib_search_main_bg"))));
		} else {
			go.setVisibility(View.VISIBLE);
			titleLayoutParams.width = (screenWidth / 3) * tabCount;
			titleMain.setBackgroundDrawable(new BitmapDrawable(scalBitmap((screenWidth / 3) * tabCount, height, RLoader.drawable(mContext.getPackageName(),"com_norvavel_ule_android_lib_search_main_bg"))));
		}
		Log.d("VIEW_API", "titleLayoutParams.width: " + titleLayoutParams.width);
		Log.d("VIEW_API", "scrollViewLayoutParams.width: " + scrollViewLayoutParams.width);
	}
	
	public void addContentView(View view, int id) {
		// Each page is wrapped in a full-size RelativeLayout inside content and starts hidden.
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		RelativeLayout rl = new RelativeLayout(mContext);
		rl.setLayoutParams(layoutParams);
		content.addView(rl);
		rl.addView(view);
		views.put(id, view);
		
		view.setVisibility(View.GONE);
		
		// Only the first page added is selected and has its bar shown; the bar is found by id in
		// titleBar, so its tab must already exist.
		if(!firstFlag) {
			setChosen(id);
			firstFlag = true;
			if(currentBar != null) {
				currentBar.setVisibility(View.INVISIBLE);
			}
		
			currentBar = (ImageView) titleBar.findViewById(id);
			currentBar.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 为指定 id 的标签设置点击监听，监听返回 true 时不再切换标签
	 */
	public void setTabTitleClickLinsteners(int id, UleTabTitleClickLinstener l) {
		linsteners.put(id, l);
	}
	
	private void setChosen(int id) {
		// Hides the previous page and returns the previous cell to its normal layout before
		// showing the new ones.
		if(currentTabView != null)
			currentTabView.setVisibility(View.GONE);
		View v = views.get(id);
		v.setVisibility(View.VISIBLE);
		currentTabView = v;
		
		if(currentTabTile != null) {
			LinearLayout cNormal = (LinearLayout) currentTabTile.findViewById(NORMAL_LAYOUT_ID);
			LinearLayout cChosen = (LinearLayout) currentTabTile.findViewById(CHOSEN_LAYOUT_ID);
			cNormal.setVisibility(View.VISIBLE);
			cChosen.setVisibility(View.GONE);
		}
		
		FrameLayout chosenTab = id_tabs.get(id);
		LinearLayout normal = (LinearLayout) chosenTab.findViewById(NORMAL_LAYOUT_ID);
		LinearLayout chosen = (LinearLayout) chosenTab.findViewById(CHOSEN_LAYOUT_ID);
		normal.setVisibility(View.GONE);
		chosen.setVisibility(View.VISIBLE);
		currentTabTile = chosenTab;
	}

	/**
	 * 选中被点击的标签
	 */
	private void chosen(View v) {
		int id = tabs.get((FrameLayout) v);
		setChosen(id);
	}

	private LinearLayout createTitleView(String text, int textColor, int imageResId) {
		LinearLayout title = new LinearLayout(mContext);
		title.setOrientation(LinearLayout.HORIZONTAL);
		title.setGravity(Gravity.CENTER);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		title.setLayoutParams(layoutParams);
		
		int margin;
		
		// Screens under 480 pixels high get 3 dp margins and 17 sp text; all others get 5 dp and
		// 20 sp.
		if(screenHeight < 480) {
			margin = UtilTools.dip2Px(mContext,3);
		} else {
			margin = UtilTools.dip2Px(mContext,5);
		}
		
		// The icon sits left of the text, with a right margin between them.
		if(imageResId != DEFAULT_NULL_IMAGE_ID) {
			
			ImageView icon = new ImageView(mContext);
			LinearLayout.LayoutParams iconLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			
			iconLayoutParams.setMargins(0, margin, margin, margin);
			icon.setLayoutParams(iconLayoutParams);
			icon.setImageResource(imageResId);
			
			icon.setId(IMAGEVIEW_ID);
			
			title.addView(icon);
		}
		
		TextView titleName = new TextView(mContext);
		LinearLayout.LayoutParams nameLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		nameLayoutParams.setMargins(0, margin, 0, margin);
		titleName.setLayoutParams(nameLayoutParams);
		titleName.setGravity(Gravity.CENTER);
		titleName.setText(text);
		android.util.Log.d("TAG", text);
		titleName.setTextColor(textColor);
		
		if(screenHeight < 480) {
			titleName.setTextSize(17);
		} else {
			titleName.setTextSize(20);
		}
		
		titleName.setId(TEXTVIEW_ID);
		titleName.setSingleLine(true);
		
		title.addView(titleName);
		
		return title;
	}

	private Bitmap createBitmap() {
		// A solid strip half the screen wide less 10 dp and 5 dp high, filled with the same color
		// value as the chosen title text.
		Bitmap bmp = Bitmap.createBitmap(((mContext.getResources().getDisplayMetrics().widthPixels / 2 ) - UtilTools.dip2Px(mContext,10)), UtilTools.dip2Px(mContext,5), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bmp);
		c.drawColor(-5171947);
		return bmp;
	}
	
	private TranslateAnimation createAnimation(float fromXDelta, float toXDelta, float fromYDelta, float toYDelta) {
		TranslateAnimation animation = new TranslateAnimation(fromXDelta, toXDelta, fromYDelta, toYDelta);
		animation.setDuration(500);
		animation.setInterpolator(new LinearInterpolator());
		// With fill-after off, the bar snaps back when the animation ends, which is why
		// onAnimationEnd swaps bar visibility instead.
		animation.setFillAfter(false);
		return animation;
	}
	
	private Bitmap scalBitmap(int width, int height, int resId) {
		Bitmap bmp = BitmapFactory.decodeResource(getResources(), resId);
		// Scales to exactly the given size, without filtering.
		bmp = Bitmap.createScaledBitmap(bmp, width, height, false);
		return bmp;
	}
	
	/**
	 * 调用该方法 onResume 起到界面的刷新效果 -- 当且仅当 从其他页面上回退上来后的重新设置页面
	 */
	public void onResuemRefresh() {
		// Makes the last clicked bar the visible one, as onAnimationEnd does; nothing happens
		// before the first click, while bar is still null.
		if(currentBar != null && bar != null) {
			currentBar.setVisibility(View.INVISIBLE);
			currentBar = bar;
			currentBar.setVisibility(View.VISIBLE);
		} else {
			return;
		}
	}

	/**
	 * Return true to handle a tab click yourself and keep the current selection.
	 */
	public interface UleTabTitleClickLinstener {
		boolean onClick(View v);
	}

}
