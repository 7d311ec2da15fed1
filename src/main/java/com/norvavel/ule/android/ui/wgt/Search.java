/*
 * A two-pane category browser: a full-width list of top-level categories, plus a panel 45% of the
 * screen wide that starts just past the right edge and slides in to show the sub-categories of the
 * clicked row. A posted task loads root category "0". A main-row click requests that row's
 * children, and a successful reply fills the panel and slides it in. A sub-category click records
 * history and opens a product list in the parent container. The panel's left margin holds its
 * state: screenWidth means parked off-screen and screenWidth minus subLayoutWidth means shown,
 * while previousView and two animation flags are shared by the click, scroll, back-key and event
 * paths.
 */
package com.norvavel.ule.android.ui.wgt;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.norvavel.ule.android.RLoader;
import com.norvavel.ule.android.sdkcontext;
import com.norvavel.ule.android.ui.BackKeyHandler;
import com.norvavel.ule.android.ui.IHeaderHandler;
import com.norvavel.ule.android.ui.WGTContainer;
import com.norvavel.ule.android.ui.adapter.CategoryItemAdapter;
import com.norvavel.ule.android.ui.adapter.SearchAdapter;
import com.norvavel.ule.android.ui.annotation.Bring2front;
import com.norvavel.ule.android.ui.annotation.Lifestyle;
import com.norvavel.ule.android.ui.annotation.UleEventEntry;
import com.norvavel.ule.android.util.UtilTools;
import com.norvavel.ule.api.httptaskresult;
import com.norvavel.ule.api.service.ShoppingGetCategoryByIdService;
import com.norvavel.ule.api.service.android.AsyncShoppingGetCategoryByIdService;
import com.norvavel.ule.common.domain.CategoryInfo;
import com.norvavel.ule.common.domain.CategoryViewModle;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The first two annotations each name a public method of this class by its string, and those
 * strings match Bring2front and UleEventEntry below.
 */
@Bring2front(methodName = "Bring2front")
@UleEventEntry(methodName = "UleEventEntry")
@Lifestyle(life = 1, refresh = 2, trace = 4)
public class Search extends FrameLayout implements IHeaderHandler, BackKeyHandler {

    /**
     * Put in front of every resource name that RLoader resolves against the host package name, for
     * both drawables and view ids.
     */
    private final String LIB_PACKAGE_NAME = "com_norvavel_ule_android_lib_";

    /**
     * A main-list row with this category id is ignored on click, so it never opens the
     * sub-category panel.
     */
    private String GAME_ID = "10000";
    public static final String DES = "Search";

    public static final String HOTKEY = "hotkey";
    public static final String SEARCH = "search";
    public static final String CATEGORY = "category";
    public static final String BARCODE = "barcode";

    /**
     * Each tag is "Search_" or "More_", then a column number, then the key, then "&Rmdid=" and the
     * key again. SEARCH_CATEGORY, for example, ends in "_category&Rmdid=category". Only
     * SEARCH_CATEGORY is read in this class.
     */
    public static final String SEARCH_HOTKEY = "Search_" + String.valueOf(sdkcontext.COLUMN_SEARCH) + "_" + HOTKEY + "&Rmdid=" + HOTKEY;
    public static final String SEARCH_SEARCH = "Search_" + String.valueOf(sdkcontext.COLUMN_SEARCH) + "_" + SEARCH + "&Rmdid=" + SEARCH;
    public static final String SEARCH_CATEGORY = "Search_" + String.valueOf(sdkcontext.COLUMN_SEARCH) + "_" + CATEGORY + "&Rmdid=" + CATEGORY;
    public static final String SEARCH_BARCODE = "Search_" + String.valueOf(sdkcontext.COLUMN_SEARCH) + "_" + BARCODE + "&Rmdid=" + BARCODE;
    public static final String SEARCH_GAME = "Search_" + String.valueOf(sdkcontext.COLUMN_SEARCH) + "_game&Rmdid=game";
    public static final String MORE_BARCODE = "More_" + String.valueOf(sdkcontext.COLUMN_MORE) + "_" + BARCODE + "&Rmdid=" + BARCODE;

    private static final String TAG = "Search";
    ListView mainCategoryList;
    ListView subCategoryList;
    LinearLayout subLayout;
    /**
     * Set to SEARCH_CATEGORY before each request and used as the prefix of its message id. A reply
     * with returnCode 0 resets it to "", and gotoPrdList sets it again.
     */
    String clmID;
    private int screenWidth;
    SearchAdapter mainAdapter;
    CategoryItemAdapter subAdapter;
    /**
     * The measured panel width is cached by the first slide animation. It stays 0 until then, and
     * both animations read it for their distance and target margin.
     */
    private int subLayoutWidth;
    /**
     * The field is filled lazily from subLayout on the first click or animation. The constructor
     * only sets a local variable of the same name.
     */
    FrameLayout.LayoutParams subLayoutParams;
    private List<MyCategory> mCategories = new ArrayList<MyCategory>();
    /**
     * These flags are set in onAnimationStart and cleared in the posted end runnables. While a
     * flag is set, a second call to the same animation returns at once.
     */
    boolean outAnimationRunning = false;
    boolean inAnimationRunning = false;
    /**
     * Holds the main-list row that is highlighted or about to be. Clicking the same view again
     * does nothing, and hiding the panel resets this to null.
     */
    private View previousView;

    public Search(Context context) {
        super(context);
        initView(context);
    }

    public Search(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public Search(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {
        // Serves both as the panel's parked left margin and as the base for its width.
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        setBackgroundColor(0xffffffff);
        mainCategoryList = new ListView(context);
        mainCategoryList.setDivider(
        		getResources().getDrawable(RLoader.drawable(getContext().getPackageName(), LIB_PACKAGE_NAME + "search_line_list_classify")));
        mainCategoryList.setVerticalFadingEdgeEnabled(false);
        mainCategoryList.setCacheColorHint(0);
        // A transparent selector, together with cache hint 0, leaves the highlight of the clicked
        // row entirely to the code below.
        mainCategoryList.setSelector(new ColorDrawable(0));


        FrameLayout.LayoutParams mainListLayoutParams =
                new FrameLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.FILL_PARENT);
        this.addView(mainCategoryList, mainListLayoutParams);

        subCategoryList = new ListView(context);
        subCategoryList.setVerticalFadingEdgeEnabled(false);
        subCategoryList.setCacheColorHint(0);
        subCategoryList.setSelector(new ColorDrawable(0));
        subCategoryList.setDivider(null);
        subLayout = new LinearLayout(context);
        subLayout.setBackgroundColor(0xcc000000);
        // The width is 45% of the screen, so 1080 px gives 486 px. A left margin of screenWidth
        // places the panel just past the right edge, hidden until animated in.
        FrameLayout.LayoutParams subLayoutParams = new FrameLayout.LayoutParams(
                this.screenWidth * 45 / 100,
                LayoutParams.FILL_PARENT);
        subLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        subLayoutParams.setMargins(screenWidth, 0, 0, 0);
        subLayout.addView(subCategoryList);
        this.addView(subLayout, subLayoutParams);
        subAdapter = new CategoryItemAdapter(getContext());
        //子类
        subCategoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG, "ON_ITEM_CLICK_POSITION: " + position);
                WGTContainer container = (WGTContainer) getParent();
                if (container == null) {
                    return;
                }
                // The source marker is set to "category" before the product list opens.
                sdkcontext.SRC = CATEGORY;
                if (subAdapter.getItem(position) != null) {
                    gotoPrdList(container, position);
                }
            }
        });
        // The root request is posted to the message queue rather than run inside the constructor.
        // It passes id "0" and isMainCategory true, so the reply fills the main list.
        post(new Runnable() {
            @Override
            public void run() {
                getCategoryData("0", true);
            }
        });
    }

    //进入商品列表界面
    private void gotoPrdList(WGTContainer container, int postion) {
        // The chosen sub-category's name and id are saved as a CATEGORY-type history entry before
        // navigating.
        SearchKeyHistory.StringBag mStringBag = new SearchKeyHistory.StringBag(subAdapter.getItem(postion).childCategoryName, SearchKeyHistory.KeyType.CATEGORY);
        mStringBag.clsID = subAdapter.getItem(postion).childCategoryId;
        SearchKeyHistory.addKeyHestory(mStringBag);
        this.clmID = SEARCH_CATEGORY;
        // Add returns the new view. It is null-checked before GetClsData receives the column tag
        // and category id, with every other argument empty or 0.
        PrdListforStore view = (PrdListforStore) container.Add(PrdListforStore.class);
        if (view != null) {
            view.GetClsData("", clmID, subAdapter.getItem(postion).childCategoryId, "", "", "", 0);
        }
    }

    /**
     * Each call sends one request and routes the reply by isMainCategory. A main reply rebuilds
     * the left list, and a sub reply fills the panel and slides it in.
     */
    private void getCategoryData(final String catergory_id, final boolean isMainCategory) {
        clmID = SEARCH_CATEGORY;
        AsyncShoppingGetCategoryByIdService getCategoryService = new AsyncShoppingGetCategoryByIdService(sdkcontext.config.SERVER_ULE,
                sdkcontext.appinfo,
                sdkcontext.user,
                sdkcontext.device.deviceInfo,
                clmID + sdkcontext.msgid,
                sdkcontext.config.marketId,
                sdkcontext.device.deviceInfo.deviceinfojson(), catergory_id,
                "all");
        getCategoryService.setGetCategoryByIdServiceLinstener(new ShoppingGetCategoryByIdService.GetCategoryByIdServiceLinstener() {
            @Override
            public void Success(httptaskresult result, CategoryViewModle response) {
                sdkcontext.endLoading();
                // Only returnCode 0 updates the views, and any other code shows a toast. An empty
                // or null child list changes nothing, so for a sub request the panel stays filled
                // with dummy data and does not move.
                if (response.returnCode == 0) {
                    Search.this.clmID = "";
                    if (response.categoryInfo.childCategories != null
                            && response.categoryInfo.childCategories.size() > 0) {
                        if (isMainCategory) {
                            setCategoryView(response.categoryInfo.childCategories);
                        } else {
                            setCategoryItemView(response.categoryInfo.childCategories);
                            // The slide starts only after the panel adapter has the real children.
                            startInAnimation(catergory_id);
                        }
                    }
                } else {
                    sdkcontext.openToast(getContext(), "未获取到商品分类信息，请您稍后尝试");
                }
            }

            @Override
            public void Start(httptaskresult result) {
                sdkcontext.startLoading(getContext());
            }

            @Override
            public void Failure(httptaskresult result) {
                sdkcontext.endLoading();
                System.gc();
            }

        });
        try {
            getCategoryService.getData();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A new adapter is built over mCategories and both list listeners are registered again on each
     * call.
     */
    private void setCategoryView(List<CategoryInfo.ChildCategoryInfo> categories) {
        setCategory(categories);
        mainCategoryList.setVisibility(View.VISIBLE);
        mainAdapter = new SearchAdapter(getContext(), mCategories);
        mainCategoryList.setAdapter(mainAdapter);
        mainCategoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MyCategory category = mainAdapter.getItem(position);
                // For any other row, the old highlight is cleared here and the new one is applied
                // only when the panel finishes sliding in or is already open.
                if (!category.getCategory_id().equals(GAME_ID)) {
                    if (previousView == view) {
                        return;
                    }
                    if (previousView != null) {
                        previousView.findViewById(RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME + "gridview_item_ll"))
                                .setBackgroundColor(0xffeeeef0);
                        previousView.findViewById(RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME + "choosen_arrow"))
                                .setVisibility(View.GONE);
                    }
                    previousView = view;

                    // On the first click the panel params are cached and the height is pinned to
                    // this view's measured height. FILL_PARENT is used if the view has not been
                    // laid out yet.
                    if (subLayoutParams == null) {
                        subLayoutParams = (FrameLayout.LayoutParams) subLayout.getLayoutParams();
                        subLayoutParams.height = getHeight() != 0 ? getHeight() : LayoutParams.FILL_PARENT;
                    }
                    // The clicked category's name is stored in the shared PARAMA field before its
                    // children are requested.
                    sdkcontext.PARAMA = category.getCategory_name();
                    showRightSubList(category.getCategory_id());
                }
            }
        });
        mainCategoryList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Only a finger-drag scroll hides the panel, not a fling. It also does nothing
                // while the margin equals screenWidth, which means the panel is already parked.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    Log.d(TAG, "scroll x: " + subLayout.getScrollX());
                    FrameLayout.LayoutParams subLayoutParams = (FrameLayout.LayoutParams) subLayout.getLayoutParams();
                    if (subLayoutParams.leftMargin != screenWidth) {
                        startOutAnimation();
                        invalidate();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }

    private void showRightSubList(final String sub_category_id) {
        // The panel is set to dummy items straight away, so the previous category's children are
        // not shown while the new request runs.
        subAdapter.setData(CategoryItemAdapter.dummy);
        post(new Runnable() {
            @Override
            public void run() {
                getCategoryData(sub_category_id, false);
            }
        });
    }

    /**
     * mCategories is cleared and rebuilt in reply order, and the SearchAdapter built afterwards
     * reads it. getCategoryProperties reopens and parses the asset once for each item.
     */
    private void setCategory(List<CategoryInfo.ChildCategoryInfo> categories) {
        mCategories.clear();
        int size = categories.size();
        for (int i = 0; i < size; i++) {
            MyCategory myCategory = new MyCategory();
            myCategory.setCategory_id(categories.get(i).childCategoryId);
            myCategory.setCategory_name(categories.get(i).childCategoryName);
            myCategory.setCount(categories.get(i).itemCount);
            // The key is "childcategoryid_" followed by the id. A missing key gives null, and
            // string concatenation in getCategoryDrawable turns that into the name suffix "null".
            myCategory.setCategory_R(getCategoryDrawable(getCategoryProperties().getProperty("childcategoryid_" + categories.get(i).childCategoryId)));
            mCategories.add(myCategory);
        }
    }

    private void setCategoryItemView(List<CategoryInfo.ChildCategoryInfo> categories) {
        subAdapter.setData(categories);
        // The adapter is attached only once. Later calls only replace its data.
        if (subCategoryList.getAdapter() == null)
            subCategoryList.setAdapter(subAdapter);
    }

    /**
     * RLoader returning 0 means no drawable with that name was found, so the result falls back to
     * category_default.
     */
    private int getCategoryDrawable(String drawable) {
        int r = RLoader.drawable(getContext().getPackageName(), LIB_PACKAGE_NAME + "category_default");
        r = RLoader.drawable(getContext().getPackageName(),  LIB_PACKAGE_NAME + drawable);
        if (r == 0) {
            r = RLoader.drawable(getContext().getPackageName(),  LIB_PACKAGE_NAME + "category_default");
        }
        return r;
    }

    /**
     * Returns an empty Properties when category.properties cannot be opened or read. The stream is
     * closed in finally whether loading worked or not.
     */
    private Properties getCategoryProperties() {
        Properties properties = new Properties();
        InputStream inputStream = null;
        try {
            inputStream = getContext().getAssets().open("category.properties");
            properties.load(inputStream);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return properties;
    }

    @SuppressWarnings({"UnusedDeclaration"})
    private void setArrowShow(boolean show) {
        mainAdapter.setArrowShow(show);
    }

    /**
     * If the margin already equals screenWidth minus the width, the panel is open, so only the row
     * highlight is refreshed. With a screen of 1080 and a width of 486, that margin is 594.
     */
    private void startInAnimation(String sub_category_id) {
        if (inAnimationRunning) {
            return;
        }
        if (subLayoutParams == null) {
            subLayoutParams = (FrameLayout.LayoutParams) subLayout.getLayoutParams();
        }
        if (subLayoutWidth == 0) {
            subLayoutWidth = subLayout.getWidth();
        }
        if (subLayoutParams.leftMargin == screenWidth - subLayoutWidth) {
            if (previousView != null) {
                previousView.findViewById(RLoader.id(getContext().getPackageName(),  LIB_PACKAGE_NAME + "gridview_item_ll"))
                        .setBackgroundColor(0xffd3d3d3);
                previousView.findViewById(RLoader.id(getContext().getPackageName(),  LIB_PACKAGE_NAME + "choosen_arrow"))
                        .setVisibility(View.VISIBLE);
            }
            return;
        }
        // The panel moves left by its own width over 400 ms. Because fill-after is false, the view
        // jumps back when the animation ends, and the posted runnable then moves the real margin
        // so the panel stays open.
        TranslateAnimation ta = new TranslateAnimation(0, -subLayoutWidth, 0, 0);
        ta.setDuration(400);
        ta.setInterpolator(new AccelerateInterpolator());
        ta.setFillAfter(false);
        ta.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                inAnimationRunning = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The layout change is posted instead of made inside the animation callback. It
                // highlights the row with 0xffd3d3d3 and its arrow, sets the open margin, pins the
                // height and clears the animation.
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (previousView != null) {
                            previousView.findViewById(RLoader.id(getContext().getPackageName(),  LIB_PACKAGE_NAME + "gridview_item_ll"))
                                    .setBackgroundColor(0xffd3d3d3);
                            previousView.findViewById(RLoader.id(getContext().getPackageName(),  LIB_PACKAGE_NAME + "choosen_arrow"))
                                    .setVisibility(View.VISIBLE);
                        }
                        subLayoutParams.leftMargin = screenWidth - subLayoutWidth;
                        Log.d(TAG, "LayoutParams Height: " + subLayoutParams.height);
                        subLayoutParams.height = getHeight() != 0 ? getHeight() : LayoutParams.FILL_PARENT;
                        subLayout.setLayoutParams(subLayoutParams);
                        subLayout.clearAnimation();
                        inAnimationRunning = false;
                    }
                });
            }
        });
        subLayout.startAnimation(ta);
    }

    /**
     * This mirrors startInAnimation. If the panel is already parked it only clears the highlight
     * and previousView; otherwise it slides right by the width and then sets the margin back to
     * screenWidth.
     */
    private void startOutAnimation() {
        if (outAnimationRunning) {
            return;
        }
        if (subLayoutParams == null) {
            subLayoutParams = (FrameLayout.LayoutParams) subLayout.getLayoutParams();
        }
        if (subLayoutWidth == 0) {
            subLayoutWidth = subLayout.getWidth();
        }
        if (subLayoutParams.leftMargin == screenWidth) {
            if (previousView != null) {
                previousView.findViewById(RLoader.id(getContext().getPackageName(),  LIB_PACKAGE_NAME + "gridview_item_ll"))
                        .setBackgroundColor(0xffeeeef0);
                previousView.findViewById(RLoader.id(getContext().getPackageName(),  LIB_PACKAGE_NAME + "choosen_arrow"))
                        .setVisibility(View.GONE);
                previousView = null;
            }
            return;
        }
        // Moving by +subLayoutWidth from the open margin ends at screenWidth, which is the same
        // value the end runnable writes.
        TranslateAnimation ta = new TranslateAnimation(0, subLayoutWidth, 0, 0);
        ta.setDuration(400);
        ta.setInterpolator(new AccelerateInterpolator());
        ta.setFillAfter(false);
        ta.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                outAnimationRunning = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (previousView != null) {
                            previousView.findViewById(RLoader.id(getContext().getPackageName(),  LIB_PACKAGE_NAME + "gridview_item_ll"))
                                    .setBackgroundColor(0xffeeeef0);
                            previousView.findViewById(RLoader.id(getContext().getPackageName(),  LIB_PACKAGE_NAME + "choosen_arrow"))
                                    .setVisibility(View.GONE);
                            // Resetting previousView lets the next click on the same row open the
                            // panel again.
                            previousView = null;
                        }
                        subLayoutParams.leftMargin = screenWidth;
                        subLayout.setLayoutParams(subLayoutParams);
                        outAnimationRunning = false;
                    }
                });
            }
        });
        subLayout.startAnimation(ta);
    }

    @Override
    public boolean onBackKeyDown() {
        FrameLayout.LayoutParams subLayoutParams = (FrameLayout.LayoutParams) subLayout.getLayoutParams();
        if (subLayoutParams.leftMargin != screenWidth) {
            startOutAnimation();
            invalidate();
            return true;
        }
        return false;
    }

    @Override
    public  IHeaderHandler.HeaderData HeaderData() {
        IHeaderHandler.HeaderData data = new IHeaderHandler.HeaderData();
        data.freeStyle = true;

        ImageView mView = new ImageView(getContext());
        mView.setImageDrawable(this.getResources().getDrawable(RLoader.drawable(getContext().getPackageName(),  LIB_PACKAGE_NAME + "icon_search_shrink")));
        FrameLayout.LayoutParams mParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        mParams.setMargins(0, UtilTools.dip2Px(getContext(), 5), UtilTools.dip2Px(getContext(), 10),
                UtilTools.dip2Px(getContext(), 5));

        mParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;

        data.rightView = mView;
        data.rightParams = mParams;

        mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WGTContainer container = (WGTContainer) getParent();
                if (container != null) {
                    container.Add(SearchKeyHistory.class);
                }
            }
        });

        return data;
    }

    @Override
    public void OnRightButtonClick(WGTContainer container, IHeaderHandler.HeaderData data) {
    }

    /**
     * Does nothing at API 10 and below. When the panel is not parked, it takes focus and the
     * highlight is applied again in a posted task.
     */
    public void Bring2front() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
            return;
        }
        FrameLayout.LayoutParams subLayoutParams = (FrameLayout.LayoutParams) subLayout.getLayoutParams();
        if (subLayoutParams.leftMargin != screenWidth) {
            // subLayout is created in initView, so by this point it has already been read on the
            // line above.
            if (subLayout != null) {
                subLayout.requestFocus();
                subLayout.requestFocusFromTouch();
            }
            post(new Runnable() {
                @Override
                public void run() {
                    if (previousView != null) {
                        previousView.findViewById(RLoader.id(getContext().getPackageName(),  LIB_PACKAGE_NAME + "gridview_item_ll"))
                                .setBackgroundColor(0xffd3d3d3);
                        previousView.findViewById(RLoader.id(getContext().getPackageName(),  LIB_PACKAGE_NAME + "choosen_arrow"))
                                .setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * Only event 4353 is handled, and it calls onResumeRefresh. Every other event is ignored.
     */
    public void UleEventEntry(WGTContainer container, UleEvent event) {
        switch (event.Event) {
            case 4353:
                onResumeRefresh();
                break;
            default:
                break;
        }
    }

    /**
     * A set out-flag is cleared so the early-return guard cannot block it, and the slide-out
     * restarts if the panel is not parked. A set in-flag is only cleared, which leaves the panel
     * where it is.
     */
    private void onResumeRefresh() {
        if (outAnimationRunning) {
            outAnimationRunning = false;
            FrameLayout.LayoutParams subLayoutParams = (FrameLayout.LayoutParams) subLayout.getLayoutParams();
            if (subLayoutParams.leftMargin != screenWidth) {
                startOutAnimation();
                invalidate();
            }
        } else if (inAnimationRunning) {
            inAnimationRunning = false;
        }
    }

}
