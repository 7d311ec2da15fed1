/*
 * Displays products from a PrdListAdatpor in one of three layouts chosen by an integer type: 1
 * inflates a screen with a sort bar, a product list and a slide-aside panel of promotion and brand
 * filters, 2 builds a plain list, and any other value a two-column grid. Product data enters
 * through ShowPrds, and the adapter asks for more pages through NextPage, which is passed on to
 * the PrdListListener along with item taps. In type 1, ShowBrand only stores brands, while
 * ShowPromotion stores promotions and the power value and then rebuilds every filter view, so
 * brands must be supplied first to appear. Sort taps, filter picks and the clear button report to
 * the CategoryListener, each passing the stored power. The chosen promotion and brand ids are kept
 * in fields, so a pick in one list is combined with the last pick in the other.
 */
package com.norvavel.ule.android.ui.component;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvavel.ule.android.RLoader;
import com.norvavel.ule.android.UtilTools;
import com.norvavel.ule.android.ui.adapter.BrandAdapter;
import com.norvavel.ule.android.ui.adapter.Page;
import com.norvavel.ule.android.ui.adapter.PromotionAdapter;
import com.norvavel.ule.android.ui.adapter.onNextPagerListener;
import com.norvavel.ule.common.domain.BrandInfo;
import com.norvavel.ule.common.domain.ListPromotionInfo;
import com.norvavel.ule.common.domain.Product;

import java.util.ArrayList;
import java.util.List;

public class PrdList extends RelativeLayout implements onNextPagerListener {
	/**
	 * Created in setList for every layout type; it starts with an empty product list and receives
	 * data only through ShowPrds.
	 */
	private PrdListAdatpor adp = null;

	/**
	 * Prefix added to every resource name looked up through RLoader under the host app's package
	 * name.
	 */
	private final String LIB_PACKAGE_NAME = "com_norvavel_ule_android_lib_";
	private AnimationLinearlayout prd_Layout;
	private LinearLayout top_Layout;
	private LinearLayout category_Layout;
	private LinearLayout brand_Layout;
	private TextView clear_TextView;
	private TextView back_TextView;
	private TextView category_content_TextView;
	private ImageView moods_ImageView;
	private ImageView sale_ImageView;
	private ImageView price_ImageView;
	private ImageView new_ImageView;
	private TextView moodes_textView;
	private TextView sale_textView;
	private TextView price_textView;
	private TextView new_textView;
	private LinearLayout mPrd_button;
	/**
	 * Direction flags for the sale and price sort toggles: true means the next tap shows the up
	 * arrow, false the down arrow.
	 */
	private boolean sale_B = true;
	private boolean price_B = true;
	ListView listView;
	private List<ListPromotionInfo> mPromotionInfos = new ArrayList<ListPromotionInfo>();
	private List<BrandInfo> mBrandInfos = new ArrayList<BrandInfo>();
	private ListView category_ListView;
	private ListView brand_ListView;
	/**
	 * Ids and display names of the currently chosen promotion and brand; an empty string means no
	 * filter of that kind is chosen.
	 */
	private String mPromotionInfos_String = "";
	private String mBrandInfos_String = "";
	private String mPromotionName_String = "";
	private String mBrandName_String = "";
	
	public final static int mood_id = 1;
	private LinearLayout category_LinearLayout;
	private TranslateAnimation  tAnimation;
	
	public PrdList(Context context){
		super(context);
		setList(0);
		seteventhandler();
	}
	
	public PrdList(Context context, int type){
		super(context);
		setList(type);
		seteventhandler();
	}
	
	public PrdList(Context context, AttributeSet attrs){
		super(context, attrs);
		setList(0);
		seteventhandler();
	}
	
	public PrdList(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		// Only this constructor reads the "Type" attribute; when it is absent the default 0
		// selects the grid layout.
		int layouttype = attrs.getAttributeIntValue("", "Type", 0);
		setList(layouttype);
		seteventhandler();
	}
	/**
	 * True while the product list covers the category panel; the swipe handler flips it, and every
	 * sort tap or filter pick sets it back to true.
	 */
	public boolean prdCoverCategory = true;
	/**
	 * Chooses which margin layout changeCategoryList applies.
	 */
	public boolean isAnim = false;
	/**
	 * Every field used by the sort bar, filter panel, swipe and ShowPromotion is assigned only in
	 * case 1, so those features need type 1; the other cases set up only the adapter and item
	 * clicks.
	 */
	private void setList(int layouttype){
		switch(layouttype){
		case 1:
			
			inflate(getContext(), RLoader.layout(getContext().getPackageName(), LIB_PACKAGE_NAME + "prdlistview"), this);
			// The list is one screen wide, and prd_Layout below is made two screens wide.
			LinearLayout.LayoutParams mListParmas = new LinearLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels, ViewGroup.LayoutParams.FILL_PARENT);
			moodes_textView = (TextView)findViewById(RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME + "prdlistview_ll_top_tv_moods"));
			sale_textView = (TextView)findViewById(RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME+ "prdlistview_ll_top_tv_sale"));
			price_textView = (TextView)findViewById(RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME + "prdlistview_ll_top_tv_price"));
			new_textView = (TextView)findViewById(RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME + "prdlistview_ll_top_tv_new"));
			listView = (ListView)findViewById(RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME + "prdlistview_lv_prd"));
			listView.setLayoutParams(mListParmas);
			category_LinearLayout = (LinearLayout)findViewById(RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME + "prdlistview_ll_category"));
			// An empty click listener makes the panel clickable, so taps on its blank areas are
			// consumed by the panel itself.
			category_LinearLayout.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
				}
			});
			category_ListView = (ListView)findViewById(RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME + "prdlistview_lv_category"));
			brand_ListView = (ListView)findViewById(RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME + "prdlistview_lv_Brand"));
			prd_Layout = (AnimationLinearlayout)findViewById(RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME + "prdlistview_ll_prd"));
			LinearLayout.LayoutParams prd_Params = new LinearLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels * 2, ViewGroup.LayoutParams.FILL_PARENT);
			prd_Layout.setLayoutParams(prd_Params);
			top_Layout = (LinearLayout)findViewById(RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME+ "prdlistview_ll_top"));
			LinearLayout moods_Layout = (LinearLayout)findViewById(RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME + "prdlistview_ll_moods"));
			LinearLayout sale_Layout = (LinearLayout)findViewById(RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME + "prdlistview_ll_sale"));
			LinearLayout price_Layout = (LinearLayout)findViewById(RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME + "prdlistview_ll_price"));
			LinearLayout new_Layout = (LinearLayout)findViewById(RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME + "prdlistview_ll_new"));
			clear_TextView = (TextView)findViewById(RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME + "prdlistview_tv_clear"));
			brand_TextView = (TextView)findViewById(RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME + "prdlistview_tv_brand"));
			back_TextView = (TextView)findViewById(RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME + "prdlistview_tv_back"));
			category_content_TextView = (TextView)findViewById(RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME + "prdlistview_tv_category_content"));
			category_content_TextView.setVisibility(View.GONE);
			category_Layout = (LinearLayout)findViewById(RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME + "prdlistview_ll_content_category"));
			brand_Layout = (LinearLayout)findViewById(RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME + "prdlistview_ll_brand"));
			moods_ImageView = (ImageView)findViewById(RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME + "prdlistview_ll_top_iv_moods"));
			sale_ImageView = (ImageView)findViewById(RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME + "prdlistview_ll_top_iv_sale"));
			price_ImageView = (ImageView)findViewById(RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME + "prdlistview_ll_top_iv_price"));
			new_ImageView = (ImageView)findViewById(RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME + "prdlistview_ll_top_iv_new"));
			
			moods_Layout.setOnClickListener(clickListener);
			sale_Layout.setOnClickListener(clickListener);
			price_Layout.setOnClickListener(clickListener);
			new_Layout.setOnClickListener(clickListener);
			mPrd_button = (LinearLayout)findViewById(RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME+ "prdlistview_button"));
			// A one-pixel drawable divider and a transparent cache color hint, so rows show no
			// solid color while scrolling.
			listView.setDivider(getContext().getResources().getDrawable(RLoader.drawable(getContext().getPackageName(), LIB_PACKAGE_NAME + "line_vertical")));
			listView.setDividerHeight(1);
			listView.setCacheColorHint(0);
			adp = new PrdListAdatpor(getContext(), new ArrayList<Product>(), PrdListAdatpor.List_Item_Row);
			adp.setOnNextPageListener(this);
			listView.setAdapter(adp);
			// Starts with the moods sort marked as the active one.
			setImageView(moods_ImageView, RLoader.drawable(getContext().getPackageName(), LIB_PACKAGE_NAME + "category_down"), moodes_textView);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					if(prdListListener != null) {
						// Relies on every row view carrying a PrdListAdatpor.BasePrdItemCache as
						// its tag; the selected Product is read from that holder.
						prdListListener.onItemSelected(((PrdListAdatpor.BasePrdItemCache)view.getTag()).Prd);
					}
				}
			});
			// horizontal swipe slides the product list over or away from the category panel
			listView.setOnTouchListener(new OnTouchListener() {
				// Kept across events so the ACTION_UP branch can measure the horizontal distance
				// from the matching ACTION_DOWN.
				int startx = 0;

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					
					// With power 3 the sort bar is hidden and swiping is disabled; returning false
					// leaves every touch to the ListView.
					if(mPower == 3) return false;
					
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							startx = (int) event.getX();
							break;
						case MotionEvent.ACTION_UP:
							int endx = (int) event.getX();
							// A leftward swipe of more than 120 px while the list covers the
							// panel: for example, down at x=300 and up at x=150 gives 150, so the
							// panel is uncovered. Returning true consumes the up event, so the
							// ListView does not also treat it as a row tap.
							if (startx - endx > 120&&prdCoverCategory) {
								prdCoverCategory = false;
								startx = 0;
								// Runs from x offset 0 to half the display width over 1500 ms.
								prd_Layout.onStartAnimation(0, 0, UtilTools.getDisplayWidth(getContext()) / 2, 0, 1500);
								return true;
								
							} else if (endx - startx > 120&&!prdCoverCategory) {
								prdCoverCategory = true;
								startx = 0;
								prd_Layout.onStartAnimation(UtilTools.getDisplayWidth(getContext()) / 2, 0, -(UtilTools.getDisplayWidth(getContext()) / 2), 0, 1500);
								
								return true;
							}
							break;
						default:
							break;
					}
					return false;
				}
			});
			break;
		case 2:
			// Plain list with the second row style; no sort bar or filter panel is created for
			// this type.
			ListView List = new ListView(getContext());
			ViewGroup.LayoutParams listParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
			List.setLayoutParams(listParams);
			List.setCacheColorHint(0);
			List.setDivider(getContext().getResources().getDrawable(RLoader.drawable(getContext().getPackageName(), LIB_PACKAGE_NAME + "line_vertical")));
			List.setDividerHeight(1);
			addView(List);
			adp = new PrdListAdatpor(getContext(), new ArrayList<Product>(), PrdListAdatpor.List_Item_Row2);
			adp.setOnNextPageListener(this);
			List.setAdapter(adp);
			List.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					if(prdListListener != null) prdListListener.onItemSelected(((PrdListAdatpor.BasePrdItemCache)view.getTag()).Prd);
				}
			});
			break;
		case 0:
		default:
			// Two equal columns stretched to fill the width, with one-pixel gaps between cells.
			GridView grid = new GridView(getContext());
			ViewGroup.LayoutParams gridParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
			grid.setLayoutParams(gridParams);
			grid.setHorizontalSpacing(1);
			grid.setVerticalSpacing(1);
			grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
			grid.setNumColumns(2);
			addView(grid);
			adp = new PrdListAdatpor(getContext(), new ArrayList<Product>(), PrdListAdatpor.List_Item_Grid);
			adp.setOnNextPageListener(this);
			grid.setAdapter(adp);
			grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					if(prdListListener != null) prdListListener.onItemSelected(((PrdListAdatpor.BasePrdItemCache)view.getTag()).Prd);
				}
			});
			break;
		}
	}
	
	/**
	 * Resets both toggles after a moods or new tap. With sale_B set to false, the next sale tap
	 * shows the down arrow; with price_B set to true, the next price tap shows the up arrow.
	 */
	private void refreshIcon() {
		sale_B = false;
		price_B = true;
	}
	
	/**
	 * Shared by the four sort tabs. It first closes the filter panel, animating only when
	 * prd_Layout is scrolled, then picks the branch from the tapped view id. The icon change and
	 * the callback happen only when a CategoryListener is set.
	 */
	private OnClickListener clickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			prdCoverCategory = true;
			if(prd_Layout.getScrollX() != 0){
				prd_Layout.onStartAnimation(UtilTools.getDisplayWidth(getContext()) / 2, 0, -(UtilTools.getDisplayWidth(getContext()) / 2), 0, 1500);
			}
			if(v.getId() == RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME + "prdlistview_ll_moods")){
				if (categoryListener != null) {
					refreshIcon();
					setImageView(moods_ImageView, RLoader.drawable(getContext().getPackageName(),  LIB_PACKAGE_NAME + "category_down"), moodes_textView);
					categoryListener.moodsClick(mPower);
				}
			}else if(v.getId() == RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME + "prdlistview_ll_sale")){
				if (categoryListener != null) {
					// Sale toggles on each tap: starting from true, the first tap shows the up
					// arrow, the second the down arrow, and so on.
					if(sale_B){
						sale_B = false;
						setImageView(sale_ImageView, RLoader.drawable(getContext().getPackageName(),  LIB_PACKAGE_NAME + "category_up"), sale_textView);
					}else{
						sale_B = true;
						setImageView(sale_ImageView, RLoader.drawable(getContext().getPackageName(),  LIB_PACKAGE_NAME + "category_down"), sale_textView);
					}
					categoryListener.saleClick(mPower);
				}
			}else if(v.getId() == RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME + "prdlistview_ll_price")){
				if (categoryListener != null) {
					if(price_B){
						price_B = false;
						setImageView(price_ImageView, RLoader.drawable(getContext().getPackageName(),  LIB_PACKAGE_NAME + "category_up"), price_textView);
					}else{
						price_B = true;
						setImageView(price_ImageView, RLoader.drawable(getContext().getPackageName(),  LIB_PACKAGE_NAME + "category_down"), price_textView);
					}
					categoryListener.priceClick(mPower);
				}
			}else if(v.getId() == RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME + "prdlistview_ll_new")){
				if (categoryListener != null) {
					refreshIcon();
					// The new tab always shows the up arrow and, through refreshIcon, resets the
					// sale and price toggles.
					setImageView(new_ImageView, RLoader.drawable(getContext().getPackageName(),  LIB_PACKAGE_NAME + "category_up"), new_textView);
					categoryListener.newClick(mPower);
				}
			}
		}
	};
	
	/**
	 * Keeps only one sort indicator visible: all four arrows are hidden and all four labels turned
	 * black, then the given label is highlighted and the given arrow is shown with the given
	 * image.
	 */
	private void setImageView(ImageView view, int imageResId, TextView textView){
		moods_ImageView.setVisibility(View.GONE);
		sale_ImageView.setVisibility(View.GONE);
		price_ImageView.setVisibility(View.GONE);
		new_ImageView.setVisibility(View.GONE);
		
		moodes_textView.setTextColor(Color.BLACK);
		sale_textView.setTextColor(Color.BLACK);
		price_textView.setTextColor(Color.BLACK);
		new_textView.setTextColor(Color.BLACK);
		
		textView.setTextColor(Color.parseColor("#ff6528"));
		
		view.setVisibility(View.VISIBLE);
		view.setImageResource(imageResId);
	}

	/**
	 * Casts prd_Layout's layout params to FrameLayout.LayoutParams, so its parent must be a
	 * FrameLayout. With isAnim set, it shifts the layout left by half the screen width, e.g. 1080
	 * px gives leftMargin -540 and rightMargin 540; otherwise it resets both margins to 0.
	 */
	public void changeCategoryList(){
		if(isAnim){
			prd_Layout.setVisibility(View.VISIBLE);
			FrameLayout.LayoutParams mPamras = (FrameLayout.LayoutParams)prd_Layout.getLayoutParams();
			mPamras.width = ViewGroup.LayoutParams.FILL_PARENT;
			mPamras.height = ViewGroup.LayoutParams.FILL_PARENT;
			mPamras.leftMargin = -1 * getResources().getDisplayMetrics().widthPixels / 2;
			mPamras.rightMargin = getResources().getDisplayMetrics().widthPixels / 2;
			prd_Layout.setLayoutParams(mPamras);
			invalidate();
		}else{
			FrameLayout.LayoutParams mPamras = (FrameLayout.LayoutParams)prd_Layout.getLayoutParams();
			mPamras.width = ViewGroup.LayoutParams.FILL_PARENT;
			mPamras.height = ViewGroup.LayoutParams.FILL_PARENT;
			mPamras.rightMargin = 0;
			mPamras.leftMargin = 0;
			prd_Layout.setLayoutParams(mPamras);
			invalidate();
		}
	}
	
	/**
	 * Same margin change as the no-argument form, applied to any view whose parent is a
	 * FrameLayout.
	 */
	public void changeCategoryList(View v){
		if(isAnim){
			v.setVisibility(View.VISIBLE);
			FrameLayout.LayoutParams mPamras = (FrameLayout.LayoutParams)v.getLayoutParams();
			mPamras.width = ViewGroup.LayoutParams.FILL_PARENT;
			mPamras.height = ViewGroup.LayoutParams.FILL_PARENT;
			mPamras.leftMargin = -1 * getResources().getDisplayMetrics().widthPixels / 2;
			mPamras.rightMargin = getResources().getDisplayMetrics().widthPixels / 2;
			v.setLayoutParams(mPamras);
			invalidate();
		}else{
			FrameLayout.LayoutParams mPamras = (FrameLayout.LayoutParams)v.getLayoutParams();
			mPamras.width = ViewGroup.LayoutParams.FILL_PARENT;
			mPamras.height = ViewGroup.LayoutParams.FILL_PARENT;
			mPamras.rightMargin = 0;
			mPamras.leftMargin = 0;
			v.setLayoutParams(mPamras);
			invalidate();
		}
	}

	/**
	 * An empty click listener makes this whole view clickable, so touches on its empty areas stop
	 * here and do not reach views underneath.
	 */
	private void seteventhandler(){
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
	}

	/**
	 * Passes the products and paging info to the adapter, which works the same way for all three
	 * layout types.
	 */
	public void ShowPrds(List<Product> prds, Page page) {
		if(adp != null) adp.setData(prds, page);
	}
	
	/**
	 * Power value from ShowPromotion, passed unchanged to every CategoryListener call; 3 hides the
	 * sort bar and turns off swiping.
	 */
	private int mPower = 0;
	
	/**
	 * Uses top_Layout, so it requires type 1, and it calls setPromotion, which reads the brand
	 * list stored earlier by ShowBrand.
	 */
	public void ShowPromotion(List<ListPromotionInfo> promotionInfos, int power){
		mPromotionInfos = promotionInfos;
		mPower = power;
		if(power == 3) {
			top_Layout.setVisibility(View.GONE);
		} else {
			top_Layout.setVisibility(View.VISIBLE);
		}
		setPromotion();
	}
	
	/**
	 * Only stores the list; nothing is redrawn until setPromotion runs.
	 */
	public void ShowBrand(List<BrandInfo> brandInfos){
		mBrandInfos = brandInfos;
	}
	
	/**
	 * Rebuilds all filter views and rebinds their listeners from the current promotion and brand
	 * lists; a second call replaces the adapters and listeners.
	 */
	public void setPromotion() {
		setPromotionView();
		setBrandView();
		setPromotionContentView();
		setBrandBackView();
		setBrandContentView();
	}
	
	private TextView brand_TextView;
	
	/**
	 * The brand entry is shown only when brands exist; tapping it swaps the category panel for the
	 * brand panel.
	 */
	private void  setBrandView(){
		if(mBrandInfos != null && mBrandInfos.size() > 0){
			if(brand_TextView.getVisibility() == View.GONE){
				brand_TextView.setVisibility(View.VISIBLE);
			}
			brand_TextView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					brand_Layout.setVisibility(View.VISIBLE);
					category_Layout.setVisibility(View.GONE);
				}
			});
		}else{
			brand_TextView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Back swaps the brand panel out and the category panel in again, reversing the brand entry
	 * tap.
	 */
	private void setBrandBackView(){
		back_TextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				brand_Layout.setVisibility(View.GONE);
				category_Layout.setVisibility(View.VISIBLE);
			}
		});
	}
	
	/**
	 * Picking a brand closes the panel, keeps the current promotion id, and requests page 0 with
	 * no keyword. For example, promotion "p1" followed by brand "b2" requests ("p1", "b2", "", 0,
	 * power).
	 */
	private void setBrandContentView(){
		if(mBrandInfos != null && mBrandInfos.size() > 0){
			if(brand_ListView.getVisibility() == View.GONE){
				brand_ListView.setVisibility(View.VISIBLE);
			}
			brand_ListView.setAdapter(new BrandAdapter(getContext(), mBrandInfos));
			brand_ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
					// Marked as covering again before the slide-back animation starts, so the next
					// leftward swipe can open the panel.
					prdCoverCategory = true;
					prd_Layout.onStartAnimation(UtilTools.getDisplayWidth(getContext()) / 2, 0, -(UtilTools.getDisplayWidth(getContext()) / 2), 0, 1500);
					mBrandInfos_String = mBrandInfos.get(position).brandId;
					mBrandName_String = mBrandInfos.get(position).brandName;
					// A new filter result resets the sort indicator to moods, though sale_B and
					// price_B keep their values.
					setImageView(moods_ImageView, RLoader.drawable(getContext().getPackageName(),  LIB_PACKAGE_NAME + "category_down"), moodes_textView);
					if (categoryListener != null)
						categoryListener.getCategoryData(mPromotionInfos_String,
								mBrandInfos_String, "", 0, mPower);
					setCategory();
				}
			});
		}else{
			brand_ListView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * The clear button is always shown. It empties both ids and names, requests unfiltered page 0
	 * and hides the filter label, but only when a CategoryListener is set.
	 */
	private void setPromotionView(){
		if(clear_TextView.getVisibility() == View.GONE){
			clear_TextView.setVisibility(View.VISIBLE);
		}
		clear_TextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (categoryListener != null){
					prdCoverCategory = true;
					prd_Layout.onStartAnimation(UtilTools.getDisplayWidth(getContext()) / 2, 0, -(UtilTools.getDisplayWidth(getContext()) / 2), 0, 1500);
					mBrandInfos_String = "";
					mPromotionInfos_String = "";
					mBrandName_String = "";
					mPromotionName_String = "";
					setImageView(moods_ImageView, RLoader.drawable(getContext().getPackageName(),  LIB_PACKAGE_NAME + "category_down"), moodes_textView);
					categoryListener.getCategoryData(mPromotionInfos_String,
							mBrandInfos_String, "", 0, mPower);
					category_content_TextView.setVisibility(View.GONE);
				}
			}
		});
	}
	
	/**
	 * Mirror of setBrandContentView for promotions: the chosen promotion id is combined with the
	 * last chosen brand id.
	 */
	private void setPromotionContentView(){
		if(mPromotionInfos != null && mPromotionInfos.size() > 0){
			if(category_ListView.getVisibility() == View.GONE){
				category_ListView.setVisibility(View.VISIBLE);
			}
			category_ListView.setAdapter(new PromotionAdapter(getContext(), mPromotionInfos));
			category_ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
					prdCoverCategory = true;
					prd_Layout.onStartAnimation(UtilTools.getDisplayWidth(getContext()) / 2, 0, -(UtilTools.getDisplayWidth(getContext()) / 2), 0, 1500);
					mPromotionInfos_String = mPromotionInfos.get(position).promotionId;
					mPromotionName_String = mPromotionInfos.get(position).promotionName;
					setImageView(moods_ImageView, RLoader.drawable(getContext().getPackageName(),  LIB_PACKAGE_NAME + "category_down"), moodes_textView);
					if (categoryListener != null)
						categoryListener.getCategoryData(mPromotionInfos_String,
								mBrandInfos_String, "", 0, mPower);
					setCategory();
				}
			});
		}else{
			category_ListView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Shows "brand+promotion". When either name is empty, the '+' is removed, so brand "A" with no
	 * promotion gives "A+" and then "A".
	 */
	private void setCategory(){
		category_content_TextView.setVisibility(View.VISIBLE);
		category_content_TextView.setText(mBrandName_String + "+" + mPromotionName_String);
		if(mBrandName_String.equals("") || mPromotionName_String.equals("")){
			String string = category_content_TextView.getText().toString();
			string = string.replace("+", "");
			category_content_TextView.setText(string);
		}
	}

	/**
	 * Called by the adapter when it needs another page; it only forwards to OnNextPage.
	 */
	@Override
	public void NextPage(Page page) {
		OnNextPage(page);
	}

	/**
	 * Hands the page to the PrdListListener along with this view, so one listener can serve
	 * several PrdList instances.
	 */
	public void OnNextPage(Page page){
		if(prdListListener != null) prdListListener.OnNextPage(this, page);
	}

	private PrdListListener prdListListener;
	public void setPrdListListener(PrdListListener l){
		prdListListener = l;
	}

	/**
	 * Empties the adapter and notifies its views. In type 1 the adapter is also set on the list
	 * again, which returns the list to its first row.
	 */
	public void reset() {
		adp.clear();
		adp.notifyDataSetChanged();
		if (listView != null) listView.setAdapter(adp);
	}

	public void releaseResource(){
		
	}
	
	/**
	 * Returns the sliding product container, which is assigned only in the type 1 layout.
	 */
	public View getView() {
		return prd_Layout;
	}
	
	/**
	 * Returns the category panel, which is assigned only in the type 1 layout.
	 */
	public View getCategoryView(){
		return category_LinearLayout;
	}
	
	/**
	 * Receives sort taps and filter requests; when it is null, sort taps change no icons and
	 * clearing filters does nothing.
	 */
	private CategoryListener categoryListener;
	public void setListener(CategoryListener categoryListener){
		this.categoryListener = categoryListener;
	}
	
	
	/**
	 * Callbacks for a tapped product and for a request to load the given page.
	 */
	public interface PrdListListener{
		public void onItemSelected(Product p);
		public void OnNextPage(PrdList view, Page page);
	}
	
	/**
	 * getCategoryData receives the chosen promotion and brand ids; within this class it is always
	 * called with an empty keyword and page 0. The four click callbacks report sort taps, and
	 * every call passes the stored power value.
	 */
	public interface CategoryListener{
		public void getCategoryData(String promotionId, String brandId, String keyword, int pageNo, int power);
		public void moodsClick(int power);
		public void saleClick(int power);
		public void priceClick(int power);
		public void newClick(int power);
	}
}
