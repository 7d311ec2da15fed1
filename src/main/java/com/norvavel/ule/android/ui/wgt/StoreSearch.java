/*
 * Shows a store's products in four sort tabs inside a UleViewPager. Each tab has its own
 * pull-to-refresh layout, grid, list, two adapters and a Page, all held in maps keyed by the tab
 * ids 1 to 4. mDefault names the current tab, and most methods read it implicitly: tab buttons and
 * swipes set it and mSort, RestAndGetData clears that tab, and getData(boolean) requests a page
 * with the current keyword, store, promotion, brand and sort. A successful reply fills both the
 * grid and the list adapter of the tab that sent the request, and NextPage, reached from adapters
 * or the footer, fetches later pages. SwapView switches every layout between its grid and list,
 * and the search bar from getStoreView goes to the parent WGTContainer on attach and is withdrawn
 * on detach.
 */
package com.norvavel.ule.android.ui.wgt;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.norvavel.ule.android.RLoader;
import com.norvavel.ule.android.sdkcontext;
import com.norvavel.ule.android.ui.IHeaderHandler;
import com.norvavel.ule.android.ui.WGTContainer;
import com.norvavel.ule.android.ui.adapter.Page;
import com.norvavel.ule.android.ui.adapter.StoreListAdapter;
import com.norvavel.ule.android.ui.adapter.StoreMainAdapter;
import com.norvavel.ule.android.ui.adapter.onNextPagerListener;
import com.norvavel.ule.android.ui.annotation.Lifestyle;
import com.norvavel.ule.android.ui.component.PullToRefreshViewEx;
import com.norvavel.ule.android.ui.component.UleViewPager;
import com.norvavel.ule.android.ui.component.image.Rotate3d;
import com.norvavel.ule.android.util.UtilTools;
import com.norvavel.ule.api.httptaskresult;
import com.norvavel.ule.api.service.ShoppingSearchItemsService;
import com.norvavel.ule.api.service.android.AsyncShoppingSearchItemsService;
import com.norvavel.ule.common.domain.Product;
import com.norvavel.ule.common.domain.ProductListViewModle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//store_search
@Lifestyle(life = 1, refresh = 2, trace = 4)
public class StoreSearch extends RelativeLayout implements IHeaderHandler,onNextPagerListener {

    public static final String DES = "StoreSearch";
    private UleViewPager uleViewPager;
    /*栏目Id*/
    private String clmId = sdkcontext.CLMID_MAIN;
    /*初始化状态*/
    private int state = LIST_STATE;
    /*网格视图*/
    private static final int GRID_STATE = 0;
    /*列表视图*/
    private static final int LIST_STATE = 1;
    /*布局参数*/
    private LinearLayout.LayoutParams layoutParams;
    /*储存搜索按钮箭头*/
    private ImageView right_ImageView;
    /*存储人气箭头*/
    private int R_int;
    /*销量箭头默认状态*/
    private boolean sale_B = true;
    /*价格箭头默认状态*/
    private boolean price_B = true;

    /*是否是点击*/
    private boolean isOnClick = false;

    private int mSort;

    /*资源文件前缀*/
    private final String LIB_PACKAGE_NAME = "com_norvavel_ule_android_lib_";
    /*定义销售箭头向上*/
    private int sale_R_int = RLoader.drawable(getContext()
            .getPackageName(), LIB_PACKAGE_NAME + "category_up");
    /*定义价格箭头向上*/
    private int price_R_int = RLoader.drawable(getContext()
            .getPackageName(), LIB_PACKAGE_NAME + "category_up");
    /*存储销售箭头参数*/
    private int sale_sort ;
    /*存储价格箭头参数*/
    private int price_sort ;
    /*定义存储pull布局的Map*/
    private Map<Integer, PullToRefreshViewEx> layouts = new HashMap<Integer, PullToRefreshViewEx>();
    /*定义存储网格视图*/
    private Map<Integer, GridView> grids = new HashMap<Integer, GridView>();
    /*定义存储网格适配器*/
    private Map<Integer, StoreMainAdapter> gridAdapters = new HashMap<Integer, StoreMainAdapter>();
    /*定义存储列表视图*/
    private Map<Integer, ListView> listViews = new HashMap<Integer, ListView>();
    /*定义存储列表适配器*/
    private Map<Integer, StoreListAdapter> listAdapters = new HashMap<Integer, StoreListAdapter>();
    /*定义存储页面信息*/
    private Map<Integer, Page> pages = new HashMap<Integer, Page>();
    /*定义搜索关键字*/
    private String mSearch_keywords = "";
    /*定义店铺id*/
    private String mStoreId = "";
    /*定义活动店铺id*/
    private String mPromotion_id = "";
    /*定义品牌id*/
    private String mBrand_id = "";
    /**人气*/
    private final int mood_id = 1;
    /**销量*/
    private final int sale_id = 2;
    /**价格*/
    private final int price_id = 3;
    /**新品*/
    private final int new_id = 4;
    /**初始化加载第一个*/
    private int mDefault = mood_id;

    public StoreSearch(Context context) {
        super(context);
        // Field initializers, including those that call getContext, have already run after super,
        // so the null initializer of mChangeView cannot overwrite the search bar that initView
        // builds.
        initView();
    }

    public StoreSearch(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /*初始化视图*/
    private void initView() {
    	// Built before the layout is inflated and never added to this view; it is handed to the
    	// parent container in onAttachedToWindow.
    	mChangeView=getStoreView();
        inflate(getContext(), RLoader.layout(getContext()
                .getPackageName(), LIB_PACKAGE_NAME + "store_search"), this);
        uleViewPager = (UleViewPager) findViewById(RLoader.id(getContext()
                .getPackageName(), LIB_PACKAGE_NAME + "store_search_ule_viewpager"));
        // One FILL_PARENT parameter object is shared by every layout, grid and list created below,
        // so it must exist before setInfo runs.
        layoutParams = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT,
                android.view.ViewGroup.LayoutParams.FILL_PARENT);
        setInfo();
        // ViewPagerAddView reads the layouts from the maps, so setInfo must run first.
        ViewPagerAddView();
    }

    /*设置Map里的存储文件*/
    private void setInfo() {
        // Each tab starts with null grid and list adapters, so HadData reports false for every tab
        // until a reply arrives.
        setInfo(mood_id, getLinearLayout(mood_id), getGridView(), null, getListView(), null, new Page());//人气
        setInfo(sale_id, getLinearLayout(sale_id), getGridView(), null, getListView(), null, new Page());//销量
        setInfo(price_id, getLinearLayout(price_id), getGridView(), null, getListView(), null, new Page());//价格
        setInfo(new_id, getLinearLayout(new_id), getGridView(), null, getListView(), null, new Page());//新品
        // state starts as LIST_STATE, so the posted SwapView puts the grid into each of the four
        // layouts and leaves state at GRID_STATE, since (1 + 1) % 2 = 0; the swap runs later on
        // the UI thread, not during construction.
        setLinearLayout(layouts.get(mDefault));
    }

    /*获得线性布局*/
    private PullToRefreshViewEx getLinearLayout(final int id) {
        PullToRefreshViewEx layout = new PullToRefreshViewEx(getContext());
        layout.setLayoutParams(layoutParams);
        layout.addFooterView();//初始化底部视图
        layout.setOnFooterRefreshListener(new PullToRefreshViewEx.OnFooterRefreshListener() {

            @Override
            public void onFooterRefresh(PullToRefreshViewEx view) {
                // Takes the page from the adapter that matches the view currently shown; with no
                // adapter yet, as right after a reset, nothing is loaded.
                Page p = null;
                switch (state) {
                    case GRID_STATE:
                        if (gridAdapters.get(id) != null) p = gridAdapters.get(id).getCurrentPage();
                        break;
                    case LIST_STATE:
                        if (listAdapters.get(id) != null) p = listAdapters.get(id).getCurrentPage();
                        break;
                }
                if (p == null) return;
                // NextPage stores this page under mDefault, not under this layout's id.
                NextPage(p);
            }
        });
        return layout;
    }

    /*设置布局*/
    private void setLinearLayout(LinearLayout layout) {
        layout.post(new SwapView());
    }

    /*获得网格视图*/
    private GridView getGridView() {
        GridView mGridView = new GridView(getContext());
        // Two stretched columns with 5 px gaps between cells; the grid fills its layout.
        mGridView.setNumColumns(2);
        mGridView.setGravity(Gravity.CENTER);
        mGridView.setHorizontalSpacing(5);
        mGridView.setVerticalSpacing(5);
        mGridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        mGridView.setLayoutParams(layoutParams);
        mGridView.setVerticalFadingEdgeEnabled(false);//去掉上下阴影
        return mGridView;
    }

    /*获得列表视图*/
    private ListView getListView() {
        ListView listView = new ListView(getContext());
        // A transparent cache hint keeps scrolling rows from being drawn over an opaque fill.
        listView.setCacheColorHint(Color.parseColor("#00000000"));
        listView.setLayoutParams(layoutParams);
        listView.setVerticalFadingEdgeEnabled(false);//去掉上下阴影
        return listView;
    }

    /*初始化Map实例*/
    private void setInfo(int id, PullToRefreshViewEx layout, GridView gridView, StoreMainAdapter storeMainAdapter,
                         ListView listView, StoreListAdapter storeListAdapter, Page page) {
        // Replaces whatever this id held in all six maps; later lookups by id expect every map to
        // have an entry for each of the four ids.
        layouts.put(id, layout);
        grids.put(id, gridView);
        gridAdapters.put(id, storeMainAdapter);
        listViews.put(id, listView);
        listAdapters.put(id, storeListAdapter);
        pages.put(id, page);
    }

    /*初始化ViewPager*/
    private void ViewPagerAddView() {
        // Button ids 1 to 4 match the tab ids used as map keys and by setButtonClickListener;
        // their pager pages are indexes 0 to 3.
        uleViewPager.setButtonInfo("人气", 1, RLoader.drawable(getContext()
                .getPackageName(), LIB_PACKAGE_NAME + "category_up"), layouts.get(mood_id), 0);
        uleViewPager.setButtonInfo("销量", 2, RLoader.drawable(getContext()
                .getPackageName(), LIB_PACKAGE_NAME + "category_up"), layouts.get(sale_id), 4);
        uleViewPager.setButtonInfo("价格", 3, RLoader.drawable(getContext()
                .getPackageName(), LIB_PACKAGE_NAME + "category_up"), layouts.get(price_id), 4);
        uleViewPager.setButtonInfo("新品", 4, RLoader.drawable(getContext()
                .getPackageName(), LIB_PACKAGE_NAME + "category_up"), layouts.get(new_id), 4);
        // setViewPager runs only after all four buttons are registered, and the listeners are
        // attached after that.
        uleViewPager.setViewPager();
        setViewPagerHandle();
    }

    /*GridView的监听事件*/
    private AdapterView.OnItemClickListener gridItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Relies on each row's tag being the adapter's orderlistItemcache holder; a null
            // product makes gotoPrd do nothing.
            StoreMainAdapter.orderlistItemcache vc = (StoreMainAdapter.orderlistItemcache) view.getTag();
            gotoPrd(vc.product);
        }
    };

    /*ListView的监听事件*/
    private AdapterView.OnItemClickListener listViewItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            StoreListAdapter.orderlistItemcache vc = (StoreListAdapter.orderlistItemcache) view.getTag();
            gotoPrd(vc.product);
        }
    };

    /*设置视图的监听*/
    private void setHandle() {
        // Only the current tab's grid and list get click listeners, and only after a successful
        // load of that tab.
        grids.get(mDefault).setOnItemClickListener(gridItemClickListener);
        listViews.get(mDefault).setOnItemClickListener(listViewItemClickListener);
    }

    /**
     * 设置ViewPager的监听
     */
    private void setViewPagerHandle() {

        /**点击人气按钮的事件监听器,*/
        uleViewPager.setButtonClickListener(mood_id, new UleViewPager.ButtonClickListener() {

            @Override
            public void onButtonClickListener(View v) {
                // Marks the coming page change as click-driven so onViewPageSelected skips it and
                // the load below is not repeated.
                isOnClick = true;//点击
                mDefault = mood_id;
                ((ImageView) v).setImageResource(RLoader.drawable(getContext().getPackageName(),
                        LIB_PACKAGE_NAME + "category_up"));
                // Popularity always uses the first UtilTools sort code and the up icon; there is
                // no toggle.
                mSort = UtilTools.mSort[0];
                // Always clears this tab and reloads, even if it already held data.
                RestAndGetData();
                uleViewPager.UleCurrentItem(0);//ViewPager滑动到指定页面
            }
        });

        /**点击销售按钮的事件监听器,同时更改它的箭头*/
        uleViewPager.setButtonClickListener(sale_id, new UleViewPager.ButtonClickListener() {

            @Override
            public void onButtonClickListener(View v) {
                isOnClick = true;//点击
                mDefault = sale_id;
                // Toggles on each click: sale_B starts true, so the first click gives the up icon
                // and sort_[1] and sets sale_B false, the second gives the down icon and sort_[2],
                // and so on.
                if (sale_B) {
                    sale_B = false;
                    sale_R_int = RLoader.drawable(getContext().getPackageName(),
                            LIB_PACKAGE_NAME + "category_up");
                    sale_sort = PrdListforStore.sort_[1];
                } else {
                    sale_B = true;
                    sale_R_int = RLoader.drawable(getContext().getPackageName(),
                            LIB_PACKAGE_NAME + "category_down");
                    sale_sort = PrdListforStore.sort_[2] ;
                }
                // sale_sort is kept so that a later swipe back to this tab, when it has data,
                // reuses the same order.
                mSort = sale_sort;
                ((ImageView) v).setImageResource(sale_R_int);
                RestAndGetData();
                uleViewPager.UleCurrentItem(1);
            }
        });

        uleViewPager.setButtonClickListener(price_id, new UleViewPager.ButtonClickListener() {

            @Override
            public void onButtonClickListener(View v) {
                isOnClick = true;//点击
                mDefault = price_id;
                // Same toggle as sales, with sort_[7] for the up icon and sort_[8] for the down
                // icon.
                if (price_B) {
                    price_B = false;
                    price_R_int = RLoader.drawable(getContext().getPackageName(),
                            LIB_PACKAGE_NAME + "category_up");
                    price_sort = PrdListforStore.sort_[7];
                } else {
                    price_B = true;
                    price_R_int = RLoader.drawable(getContext().getPackageName(),
                            LIB_PACKAGE_NAME + "category_down");
                    price_sort = PrdListforStore.sort_[8];
                }
                mSort = price_sort;
                ((ImageView) v).setImageResource(price_R_int);
                RestAndGetData();
                uleViewPager.UleCurrentItem(2);
            }

        });
        uleViewPager.setButtonClickListener(new_id, new UleViewPager.ButtonClickListener() {

            @Override
            public void onButtonClickListener(View v) {
                isOnClick = true;//点击
                mDefault = new_id;
                ((ImageView) v).setImageResource(RLoader.drawable(getContext().getPackageName(),
                        LIB_PACKAGE_NAME + "category_up"));
                // New arrivals always use UtilTools.mSort[9] with the up icon.
                mSort = UtilTools.mSort[9];
                RestAndGetData();
                uleViewPager.UleCurrentItem(3);
            }
        });
        /**ViewPager的状态(例如:滑动状态)改变时,同时对视图的动态布局*/
        uleViewPager.setViewPagerListener(new UleViewPager.ViewPagerChangeListener() {

            @Override
            public void onViewPageSelected(int arg0) {
                // Page index 0 to 3 maps to tab ids 1 to 4. A swipe reloads a tab only when it
                // lacks data in either adapter; otherwise it just restores that tab's sort.
                if (!isOnClick) {//ViewPager不是按点击事件滚动的,而是人为地拉动ViewPager时会产生此事件==说明选择完毕
                    switch (arg0) {
                        case 0:
                            mDefault = mood_id;
                            uleViewPager.setImage(mood_id, RLoader.drawable(getContext().getPackageName(),
                                    LIB_PACKAGE_NAME + "category_up"));//改变人气图标
                            mSort = UtilTools.mSort[0] ;
                            if (!HadData()) {
                                RestAndGetData();
                            }
                            break;
                        case 1:
                            mDefault = sale_id;
                            // Shows the icon left by the last sales click, or the initial up icon
                            // if there was none.
                            uleViewPager.setImage(sale_id, sale_R_int);//改变箭头方向
                            if (!HadData()) {
                                // With no data the tab loads with sort_[1], and sale_B false makes
                                // the next sales click take the down branch with sort_[2].
                                sale_B = false;//这个意思是让下次换视图时默认为正序
                                sale_sort = PrdListforStore.sort_[1];
                                mSort = sale_sort;
                                RestAndGetData();
                            } else {
                                // Keeps mSort in line with the data already shown so paging
                                // continues in the same order.
                                mSort = sale_sort ;
                                
                            }
                            break;
                        case 2:
                            mDefault = price_id;
                            uleViewPager.setImage(price_id, price_R_int);//改变箭头方向
                            if (!HadData()) {
                                // Same as sales: an empty tab loads with sort_[7], and the next
                                // price click switches to sort_[8].
                                price_B = false;
                                price_sort = PrdListforStore.sort_[7];
                                mSort = price_sort;
                                RestAndGetData();
                            } else {
                                mSort = price_sort;
                            }
                            break;
                        case 3:
                            mDefault = new_id;
                            uleViewPager.setImage(new_id, RLoader.drawable(getContext().getPackageName(),
                                    LIB_PACKAGE_NAME + "category_up"));
                            mSort = UtilTools.mSort[9];
                            if (!HadData()) {
                                RestAndGetData();
                            }
                            break;
                    }
                }
            }

            @Override
            public void onViewPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onViewPageScrollStateChanged(int arg0) {
            }
        });
        //选中了任何一个项
        uleViewPager.setViewPagerOnTouchListener(new UleViewPager.ViewPagerOnTouchListener() {

            @Override
            public void onViewPagerOnTouchListener(View v, MotionEvent event) {
                // Any touch on the pager clears the click flag, so a page change that follows a
                // drag is handled by onViewPageSelected.
                isOnClick = false;//选中了任何一个项,目的是区分是点击滚动呢,还是人为划动
            }

        });
    }

    /*进入到商品详情中*/
    private void gotoPrd(Product product) {
        // Null products are ignored; the parent must be a WGTContainer or the cast throws, and
        // with no parent nothing opens.
        if (product != null) {
            WGTContainer container = (WGTContainer) getParent();
            if (container == null) {
                return;
            }
            // The detail view gets this view's column id and the product's listId as a string,
            // e.g. listId 123 becomes "123".
            PrdDetail pDetail = (PrdDetail) container.Add(PrdDetail.class);
            if (pDetail != null) {
                pDetail.setClmId(clmId);
                pDetail.getdata(product.listId + "");
            }
        }
    }


    /**
     * 判断数据是否加载过
     */
    private boolean HadData() {
        // True only when both adapters of the current tab exist and are non-empty; reset and
        // reSetListAdapter store null, so a freshly reset tab always reports false.
        boolean b = true;
        if (gridAdapters.get(mDefault) == null || listAdapters.get(mDefault) == null ||
                gridAdapters.get(mDefault).isEmpty() || listAdapters.get(mDefault).isEmpty()) {
            b = false;
        }
        return b;
    }

    /**
     * Clears the promotion and resets all four tabs but keeps mDefault, mSearch_keywords and
     * mBrand_id, so the first load goes to whichever tab is current, using the first UtilTools
     * sort code.
     */
    public void getData(String storeId, String clmId) {
        this.clmId = clmId;
        this.mStoreId = storeId;
        this.mSort = UtilTools.mSort[0];
        this.mPromotion_id = "";
        RestAdapter();//刷新4个条目
        getData(true);//true为显示进度条
    }

    /**
     * Same as the two-argument form, but the search is also filtered by promotion_id.
     */
    public void getData(String storeId, String promotion_id, String clmId) {
        this.clmId = clmId;
        this.mStoreId = storeId;
        this.mPromotion_id = promotion_id;
        this.mSort = UtilTools.mSort[0];
        RestAdapter();
        getData(true);
    }


    /*刷新这四个数据将数据清空*/
    private void RestAdapter() {
        // Each tab's Page is replaced twice, once per reset call; the Page from reSetListAdapter
        // is the one that getData and the later adapters read.
        reset(mood_id);
        reset(sale_id);
        reset(price_id);
        reset(new_id);
        reSetListAdapter(mood_id);
        reSetListAdapter(sale_id);
        reSetListAdapter(price_id);
        reSetListAdapter(new_id);
        // Only the popularity icon is reset; the sales and price icons and their toggles keep
        // their last state.
        uleViewPager.setImage(mood_id, RLoader.drawable(getContext().getPackageName(),
                LIB_PACKAGE_NAME + "category_up"));
    }

    /*刷新一个数据将数据清空*/
    private void RestAndGetData() {
        // The tab must be cleared before getData reads its new Page, so the request starts from
        // the first page.
        reset(mDefault);
        reSetListAdapter(mDefault);
        getData(true);
    }

    /*刷新网格数据*/
    private void reset(int id) {
        // Binds an empty adapter so the grid shows nothing, then stores null so that setData
        // builds a fresh adapter from the next reply and HadData reports false.
        pages.put(id, new Page());
        gridAdapters.put(id, new StoreMainAdapter(getContext(),
                RLoader.layout(getContext().getPackageName(), LIB_PACKAGE_NAME + "store_adapter_item"),
                new ArrayList<Product>()));
        gridAdapters.get(id).setOnNextPageListener(this, pages.get(id));
        grids.get(id).setAdapter(gridAdapters.get(id));
        gridAdapters.put(id, null);
    }

    /**
     * 将获得数据设置到适配器里
     */
    private void setData(List<Product> products) {
        // A null entry means the tab was reset, so a new adapter is built from this batch and
        // bound to the tab's Page for paging; otherwise the existing adapter receives the batch
        // through its setData.
        if (gridAdapters.get(mDefault) == null) {
            gridAdapters.put(mDefault, new StoreMainAdapter(getContext(), RLoader.layout(getContext().getPackageName(),
                    LIB_PACKAGE_NAME + "store_adapter_item"), products));//创建适配器
            gridAdapters.get(mDefault).setOnNextPageListener(this, pages.get(mDefault));
            gridAdapters.get(mDefault).notifyDataSetChanged();
            grids.get(mDefault).setAdapter(gridAdapters.get(mDefault));
        } else {
            gridAdapters.get(mDefault).notifyDataSetChanged();
            gridAdapters.get(mDefault).setData(products);
        }
    }

    /*刷新列表数据*/
    private void reSetListAdapter(int id) {
        // List counterpart of reset; its new Page replaces the one reset has just stored for the
        // same id.
        pages.put(id, new Page());
        listAdapters.put(id, new StoreListAdapter(getContext(), RLoader.layout(
                getContext().getPackageName(), LIB_PACKAGE_NAME + "store_list_adapter_item"), new ArrayList<Product>()));
        listAdapters.get(id).setOnNextPageListener(this, pages.get(id));
        listViews.get(id).setAdapter(listAdapters.get(id));
        listAdapters.put(id, null);
    }

    /*设置数据到list-adapter中*/
    private void setListAdapterData(List<Product> products) {
        if (listAdapters.get(mDefault) == null) {
            listAdapters.put(mDefault, new StoreListAdapter(getContext(), RLoader.layout(getContext().getPackageName(),
                    LIB_PACKAGE_NAME + "store_list_adapter_item"), products));//创建适配器
            listAdapters.get(mDefault).setOnNextPageListener(this, pages.get(mDefault));
            listAdapters.get(mDefault).notifyDataSetChanged();
            listViews.get(mDefault).setAdapter(listAdapters.get(mDefault));
        } else {
            listAdapters.get(mDefault).notifyDataSetChanged();
            listAdapters.get(mDefault).setData(products);
        }
    }

    public void getData(boolean loading) {
        final boolean showLoading = loading;
        // The tab is captured now because the reply is asynchronous and the user may switch tabs
        // before it arrives.
        final int requestTab = mDefault;
        // start and end come from the current tab's Page, so mDefault and that Page must be set
        // before this call.
        AsyncShoppingSearchItemsService shoppingSearch = new AsyncShoppingSearchItemsService(sdkcontext.config.SERVER_ULE, sdkcontext.appinfo, sdkcontext.user,
                sdkcontext.device.deviceInfo, clmId + sdkcontext.msgid, sdkcontext.config.marketId, sdkcontext.device.deviceInfo.deviceinfojson(),
                mSearch_keywords, mStoreId, mPromotion_id, mBrand_id, mSort, pages.get(mDefault).start, pages.get(mDefault).end);
        shoppingSearch.setSearchItemsServiceLinstener(new ShoppingSearchItemsService.SearchItemsServiceLinstener() {

            @Override
            public void Success(httptaskresult arg0, ProductListViewModle arg1) {
                // Loading is ended on every reply, even when this call passed false and never
                // started it.
                sdkcontext.endLoading();
                // The result fills the tab that was current when the request was sent; the
                // current tab is restored afterwards. Both the grid and list
                // adapters are filled, so switching mode needs no new request.
                int currentTab = mDefault;
                mDefault = requestTab;
                // returnCode 0 with a listinfo fills both views and records the total on the Page;
                // 202 shows the server's message; any other reply shows a generic toast and leaves
                // the tab unchanged.
                if (arg1.returnCode == 0 && arg1.listinfo != null) {
                    pages.get(mDefault).total = arg1.listinfo.totalCount;

                    setData(arg1.listinfo.listInfos);
                    setListAdapterData(arg1.listinfo.listInfos);
                    setHandle();
                    setDataFocus();

                } else if (arg1.returnCode == 202) {
                    sdkcontext.openToast(getContext(), arg1.returnMessage);
                } else {
                    sdkcontext.openToast(getContext(), "未获取到相关商品信息，请您稍后尝试");
                }
                mDefault = currentTab;

            }

            @Override
            public void Start(httptaskresult arg0) {
                // Only a first load shows the indicator; later pages requested from NextPage pass
                // false.
                if (showLoading)
                    sdkcontext.startLoading(getContext());
            }

            @Override
            public void Failure(httptaskresult arg0) {
                // A failed request only ends loading; the tab keeps its state and no message is
                // shown.
                sdkcontext.endLoading();
            }

        });
        // Exceptions thrown while starting the request are printed and otherwise ignored; the
        // loading indicator is not ended here.
        try {
            shoppingSearch.getData();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置数据焦点
     */
    private void setDataFocus() {

    }

    @Override
    public void NextPage(Page page) {
        // The given page replaces the current tab's entry. With PageIndex at or past PageCount
        // nothing is fetched: for PageCount 3, PageIndex 3 returns here, while PageIndex 2 is
        // increased, shown in a toast and then requested.
        pages.put(mDefault,page);
        if (!(pages.get(mDefault).PageIndex < pages.get(mDefault).PageCount())) {
            return;
        }
        pages.get(mDefault).increase();
        Toast.makeText(getContext(), pages.get(mDefault).PageIndex + "/" + pages.get(mDefault).PageCount(), Toast.LENGTH_SHORT).show();
        // Posted so the request starts after the current UI callback, and without the loading
        // indicator.
        post(new Runnable() {
            public void run() {
                getData(false);
            }
        });
    }

    /*切换效果*/
    public class SwapView implements Runnable {
        @Override
        public void run() {
            // state names the view now in the layouts: in GRID_STATE all four tabs get their list,
            // in LIST_STATE their grid, and then state flips, e.g. 0 becomes (0 + 1) % 2 = 1.
            switch (state) {
                case GRID_STATE:
                    addListView(mood_id);
                    addListView(sale_id);
                    addListView(price_id);
                    addListView(new_id);
                    break;
                case LIST_STATE:
                    addGridView(mood_id);
                    addGridView(sale_id);
                    addGridView(price_id);
                    addGridView(new_id);
                    break;
            }
            state++;
            state = state % 2;
        }
    }

    /*设置状态为网格视图*/
    private void addGridView(int id) {
        // Hands this tab's grid to its pull layout; addListView below does the same with the list.
        layouts.get(id).setScrollAbleView(grids.get(id));
    }

    /*设置状态为列表视图*/
    private void addListView(int id) {
        layouts.get(id).setScrollAbleView(listViews.get(id));
    }

    /**
     * 创建自定义 搜索视图
     */
    @SuppressWarnings("deprecation")
	private View createCustomHeadView() {
        RelativeLayout main=new RelativeLayout(getContext());
        main.setGravity(Gravity.CENTER_VERTICAL);
        EditText mEditText = new EditText(getContext());
        RelativeLayout.LayoutParams mEditParams=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT);
        mEditText.setLayoutParams(mEditParams);
        mEditText.setHint("请输入关键字");
        return main;
    }

	/**
     * 是否是网格状态，默认为网格
     */
    private boolean isGrid = true;
    /** 页面视图布局  */
    private View mChangeView = null;
    /** mGridList的视图容器（操作于是否为网格） */
    private FrameLayout mGridList;
    /** 后退按钮 */
    private LinearLayout mBackLLy;
    /** “X”按钮，清除Edittext框内容 */
    private ImageView mImageClear;
    /** Edittext编辑框 */
    private EditText mEdit;
    /** Button搜索按钮 */
    private Button mButtonSearch;
    /** 右二图标，转化为何种视图 */
    private ImageView mGridListImage;

    /**
     * 搜索栏
     */
    @Override
    public IHeaderHandler.HeaderData HeaderData() {
        return null;
    }

    @Override
    public void OnRightButtonClick(WGTContainer container, IHeaderHandler.HeaderData data) {}
    
    @Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Sends the search bar built in initView to the parent as the event's view; a null parent
		// skips this, and a parent of another type makes the cast throw.
		UleEventHeadView mUle = new UleEventHeadView(4610);
		mUle.mView = mChangeView;
		WGTContainer container = (WGTContainer) getParent();
		if (container != null) {
			container.dispatchUleEvent(mUle);
		}
	}

    @Override
	protected void onDetachedFromWindow() {
		// Restoring runs before the superclass call; it needs getParent and returns early when
		// there is no parent.
		restoreHeadView();
		super.onDetachedFromWindow();
		
	}
    
    /** 
     * 	还原headView，隐藏输入法  
     **/
	private void restoreHeadView() {
		// This flag is set even when there is no parent and the rest is skipped.
		sdkcontext.ULE_LAST_VIEW = true;
		WGTContainer container = (WGTContainer) getParent();
		if (container == null) {
			return;
		}
		// Sends an event with a different code and no view; the keyboard is hidden only when a
		// container was found.
		container.dispatchUleEvent(new UleEventHeadView(4609));
		hideSoftKeyword();
	}
	
	/** 
	 * 	隐藏输入法  
	 **/
	private void hideSoftKeyword() {
		InputMethodManager imm = (InputMethodManager) getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The context must be an Activity or this cast throws; with no focused view the keyboard
		// is left as it is, but focus is still cleared.
		View v = ((Activity) getContext()).getCurrentFocus();
		if (imm != null && v != null) {
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
		this.clearFocus();
	}
    
    /** 
     * 	获得搜索栏视图  
     **/
	private View getStoreView() {
		// Inflated with no parent, so the controls below are found in this detached tree; all four
		// share the one onclick listener, which already exists because field initializers run
		// before initView.
		View v = LayoutInflater.from(getContext()).inflate(
				RLoader.layout(getContext().getPackageName(), LIB_PACKAGE_NAME + "footer_store"), null);
		mBackLLy = (LinearLayout) v.findViewById(RLoader.id(getContext()
				.getPackageName(), LIB_PACKAGE_NAME + "store_back"));
		mImageClear = (ImageView) v.findViewById( RLoader.id(getContext()
				.getPackageName(), LIB_PACKAGE_NAME + "store_search_bar_clear"));
		mEdit = (EditText) v.findViewById(RLoader.id(getContext()
				.getPackageName(), LIB_PACKAGE_NAME + "store_edt"));
		mButtonSearch = (Button) v.findViewById(RLoader.id(getContext()
				.getPackageName(), LIB_PACKAGE_NAME + "store_search_bar_btn"));
		mGridList = (FrameLayout) v.findViewById(RLoader.id(getContext()
				.getPackageName(), LIB_PACKAGE_NAME + "right_layout"));
		mGridListImage = (ImageView) v.findViewById(RLoader.id(getContext()
				.getPackageName(), LIB_PACKAGE_NAME + "right_button"));
		mBackLLy.setOnClickListener(onclick);
		mImageClear.setOnClickListener(onclick);
		mButtonSearch.setOnClickListener(onclick);
		mGridList.setOnClickListener(onclick);
		return v;
	}
	
	/** 
	 *  点击事件监听
	 **/	
	OnClickListener onclick = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The four controls are told apart by comparing against the stored views.
				if (v == mBackLLy) { //返回 上一级
					WGTContainer container = (WGTContainer) getParent();
					if (container != null) {
						container.Back();
					}
				} else if (v == mImageClear) { //清除 edit文字内容
					mEdit.setText("");
				} else if (v == mButtonSearch) { //开始 搜索商品
					WGTContainer conTainer = (WGTContainer) getParent();
					// An empty or whitespace-only keyword is ignored, and a search runs only while
					// the view sits in a container.
					if (mEdit.getText()==null||"".equals(mEdit.getText().toString().trim())) return;
					if (conTainer != null) {
						
						mSearch_keywords = mEdit.getText().toString().trim();
						// A new keyword clears all four tabs and then loads the current tab from
						// its first page.
						RestAdapter();
						getData(true);  // 加载新数据
					}
				} else if (v == mGridList) { //切换视图
					// isGrid starts true and flips on each tap, which picks the icon; the actual
					// view swap happens in onButtonClick.
					if (isGrid) {
						isGrid = false;
						mGridListImage.setImageResource(RLoader.drawable(
								getContext().getPackageName(), LIB_PACKAGE_NAME + "store_search_listview_icon")); 
                    } else {
						isGrid = true;
						mGridListImage.setImageResource(RLoader.drawable(
								getContext().getPackageName(), LIB_PACKAGE_NAME + "store_search_right")); 
					}
					onButtonClick(v);
				}
			}
		};
		/**
		 *	隐藏软件盘 取消焦点 
		 */
		public void cancelKeyboard() {
			InputMethodManager imm = (InputMethodManager) getContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			// Same steps as hideSoftKeyword but public; the context must be an Activity.
			View v = ((Activity) getContext()).getCurrentFocus();
			if (imm != null && v != null) {
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
			this.clearFocus();
		}
	   
		private void onButtonClick(View v) {
        // Only the current tab's layout is animated, but the SwapView posted later switches all
        // four tabs.
        final LinearLayout container_layout = layouts.get(mDefault);
		// The centre of the layout, e.g. a 480 by 800 layout gives 240 and 400; a layout not yet
		// measured gives 0 and 0.
		final float centerX = container_layout.getWidth() / 2.0f;
		final float centerY = container_layout.getHeight() / 2.0f;

		// First half: a 500 ms accelerating Rotate3d with angles 0 and 90 about that centre, not
		// kept after it ends.
		Rotate3d animation = new Rotate3d(0.0f, 90.0f, centerX, centerY,
				310.0f, false);
		animation.setDuration(500);
		animation.setInterpolator(new AccelerateInterpolator());
		animation.setFillAfter(false);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The second half starts when the first ends, with angles -90 and 0 and a
				// decelerating curve, for 1000 ms in all; the views are swapped between the two
				// halves.
				Rotate3d anim = new Rotate3d(-90.0f, 0.0f, centerX, centerY,
						310.0f, false);
				anim.setDuration(500);
				anim.setInterpolator(new DecelerateInterpolator());
				anim.setFillAfter(false);
				container_layout.startAnimation(anim);
				container_layout.post(new SwapView());
			}
		});
		container_layout.startAnimation(animation);
	}
}
