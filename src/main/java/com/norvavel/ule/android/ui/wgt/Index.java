/*
 * Builds a home-screen widget: an auto-scrolling banner of index items with a dot indicator, a
 * waterfall list below it, and a header search button that swaps the header for a search bar. On
 * first attach it asks an async index service for items. A successful reply is appended to the
 * item list, drawn into the banner and starts the waterfall's own load. A failed reply while the
 * device is offline registers a connectivity listener that retries once the network returns. Taps
 * on banner or waterfall items go through dispatch, which turns an item's action code into a child
 * widget on the parent WGTContainer or a browser intent. Container events start or stop banner
 * scrolling, open a product detail, or move the banner to a titled item; a move requested before
 * data arrives is kept and replayed after binding.
 */
package com.norvavel.ule.android.ui.wgt;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.norvavel.ule.android.RLoader;
import com.norvavel.ule.android.net.ConnectionChangeReceiver;
import com.norvavel.ule.android.sdkcontext;
import com.norvavel.ule.android.ui.Action;
import com.norvavel.ule.android.ui.BackKeyHandler;
import com.norvavel.ule.android.ui.IHeaderHandler;
import com.norvavel.ule.android.ui.WGTContainer;
import com.norvavel.ule.android.ui.annotation.Lifestyle;
import com.norvavel.ule.android.ui.annotation.UleEventEntry;
import com.norvavel.ule.android.ui.component.HorizontalScrollView;
import com.norvavel.ule.android.ui.component.IndexWaterFall;
import com.norvavel.ule.android.ui.component.UleScrollView;
import com.norvavel.ule.android.ui.component.image.com_norvavel_ule_android_lib_ImageViewEx;
import com.norvavel.ule.android.ui.component.image.imagataskbase;
import com.norvavel.ule.android.util.UtilTools;
import com.norvavel.ule.api.httptaskresult;
import com.norvavel.ule.api.service.ShoppingGetIndexService;
import com.norvavel.ule.api.service.android.AsyncShoppingGetIndexService;
import com.norvavel.ule.api.service.baseservice;
import com.norvavel.ule.common.domain.IndexItem;
import com.norvavel.ule.common.domain.IndexViewModleV4;
import com.norvavel.ule.util.UleLog;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.me.JSONException;
import org.json.me.JSONObject;

/**
 * Container events for this widget arrive through the method named here, UleEventEntry. The widget
 * also supplies its own header data and handles the back key so an open search bar can be closed.
 */
@UleEventEntry(methodName = "UleEventEntry")
@Lifestyle(life = 1, refresh = 0, trace = 4)
public class Index extends RelativeLayout implements IHeaderHandler, BackKeyHandler {

    /**
     * Semi-transparent overlay shown while the search bar is open; tapping it closes the search
     * bar through mClick.
     */
    private LinearLayout mAlphaView;
    /**
     * Search bar view built once by createHeadView and handed to the container with each
     * header-swap event.
     */
    private View mChangeView = null;
    /**
     * Action this widget was opened with; it stays null when the single-argument constructor is
     * used, and matchpromotetitle then always returns false.
     */
    private Action act = null;
    /**
     * Column prefix for the click-tracking ids passed to child widgets, for example "Main_"
     * followed by sdkcontext.COLUMN_INDEX.
     */
    private static String mAIN_String = "Main_" + String.valueOf(sdkcontext.COLUMN_INDEX);

    public static Action getAction()
    {
    	// Builds the JSON text by hand: type "1", the main column id, this class name as both
    	// wgtid and wgtclass, a single-space listid, and params holding only a title.
    	StringBuilder sbd=new StringBuilder();
		sbd.append("{").append("type").append(":\"")
		.append("1").append("\",")
		.append("clmid").append(":\"")
		.append(Action.CLMID_MAIN).append("\",")
		.append("wgtid").append(":\"")
		.append(Index.class.getName()).append("\",")
		.append("url").append(":\"")
		.append("http://www.mall.example/").append("\",")
		.append("listid").append(":\"")
		.append(" ").append("\",")	
		.append("wgtclass").append(":\"")
    	.append(Index.class.getName()).append("\",")
    	.append("params").append(":{")
		.append("title").append(":\"")
		.append("mobile_yljx").append("\"}")
		.append("}");
    	
    	String jsondata=sbd.toString();
    	try{
    		// On success the Action is returned at once, so the log line below runs only after a
    		// parse failure, and the method then returns null.
    		return  new Action(new JSONObject(jsondata));
    	}
    	catch(JSONException e){
    		e.printStackTrace();
    	}
    	Log.i(Action.class.toString(), "Action defination for Main_Index:" + jsondata);
    	
    	return null;
    }

    /**
     * Field initializers such as mClick and mlist run before this body, so initView can already
     * attach mClick to the overlay.
     */
    public Index(Context context) {
        super(context);
        initView(context);
        Log.d(this.toString(), sdkcontext.device.deviceInfo.getDeviceId() + ":-------------------");
    }

    public Index(Context context, Action action) {
        super(context);
        initView(context);
        // act is stored after initView, so nothing called during view setup can see the action.
        act = action;
    }

    public void getData() {
        // Posting defers the request to the view's message queue instead of running it inside
        // onAttachedToWindow. The logged toString inside belongs to the Runnable, not to the
        // widget.
        post(new Runnable() {
            @Override
            public void run() {
                getIndexInfo();
                Log.d(this.toString(), sdkcontext.device.deviceInfo.getDeviceId() + ":-------------------");
            }
        });
    }

    public static final String DES = "Index";
    private HorizontalScrollView headScrollView;
    private FrameLayout headFrame;
    private ImageView headCircle;
    private UleScrollView uleScroll;
    private IndexWaterFall indexWaterFall;

    /**
     * Last scroll-end flag reported by uleScroll; the banner only auto-scrolls while it is true,
     * and it starts true so the first bind starts scrolling.
     */
    private boolean isFirst = true;
    /**
     * True until the first successful index reply; while true, each attach to a window triggers a
     * new fetch.
     */
    private boolean isOne = true;
    private final String LIB_PACKAGE_NAME = "com_norvavel_ule_android_lib_";
    private static final String TAG = "INDEX_TAG";

    /**
     * 初始化控件
     */
    private void initView(Context context) {
        // 设置布局参数
        RelativeLayout.LayoutParams rParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.FILL_PARENT);
        setLayoutParams(rParams);
        // The search bar is built before the layout is inflated so cEdit, cImage and mChangeView
        // exist before any click can reach mClick.
        mChangeView = createHeadView();
        // Inflates the library layout with this view as parent; every findViewById below looks up
        // ids from that layout through RLoader by package name.
        inflate(context, RLoader.layout(context.getPackageName(), LIB_PACKAGE_NAME + "wgtindexex"), this);
        mAlphaView = (LinearLayout) findViewById(RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME + "alphaLayer"));
        mAlphaView.setVisibility(View.GONE);
        uleScroll = (UleScrollView) findViewById(RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME + "head_ulescroll"));
        headScrollView = (HorizontalScrollView) findViewById(RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME + "head_scroll"));
        headFrame = (FrameLayout) findViewById(RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME + "head_frame"));
        headCircle = (ImageView) findViewById(RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME + "head_circle_spot"));

        // 添加点击滚动条事件监听
        headScrollView.setHorizontalScrollViewListening(new HorizontalScrollView.HorizontalScrollViewListening() {

            @Override
            public void setOnclickLisening(int current) {
                // The scroll view reports the index of the tapped banner child, which is used as a
                // position in _list.
                onClickDispatchEvent(current);
            }

            @Override
            public void setOnChangeBitmapCircle(int current) {
                // The indicator is redrawn only once items exist; it draws one dot per item in
                // _list with the current one marked, scaled by screen density.
                if ((_list != null) && (_list.size() > 0))
                    headCircle.setImageBitmap(WGTUtility.DrawStars(sdkcontext.device.deviceInfo.getDensity(),
                            _list.size(), current, getContext()));
            }
        });

        mAlphaView.setOnClickListener(mClick);

        indexWaterFall = (IndexWaterFall) findViewById(RLoader.id(context.getPackageName(), LIB_PACKAGE_NAME + "index_water_fall"));
        indexWaterFall.setIndexWaterFallImageClickLinstener(new IndexWaterFall.IndexWaterFallImageClickLinstener() {
            @Override
            public void onImageClick(IndexItem item) {
                // The item title is saved as the global source before dispatching, so the opened
                // widget can read where the tap came from.
                sdkcontext.SRC = item.title;
                dispatch(item, item.title);
            }
        });
        // 修改图片的高度
        int heigh = getImageHeight();
        FrameLayout.LayoutParams fParams = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, heigh);
        headScrollView.setLayoutParams(fParams);

        // 滚动事件控制头部图片的自动滚动
        uleScroll.setOnScrollEvent(new UleScrollView.onScrollEvent() {
            @Override
            public void onScrollEndEvent(boolean isFirst) {
                // The outer field is updated first so that binddata and the 4353 event use the
                // latest value when deciding to restart auto-scroll.
                Index.this.isFirst = isFirst;
                if (isFirst) {
                    // 滚动图开启
                    if (headScrollView != null)
                        headScrollView.startHandlerfast();
                } else {
                    if (headScrollView != null)
                        headScrollView.cancelHandler();
                }
            }

            @Override
            public void onScrollIngEvent() {
                // 滚动图暂停
                if (headScrollView != null)
                    headScrollView.cancelHandler();
            }

        });
    }

    /**
     * Does nothing while no data has arrived. Otherwise it treats the banner index as a position
     * in _list and dispatches that item, just like a waterfall tap.
     */
    private void onClickDispatchEvent(int current) {
        if (null == _list || _list.size() < current) {
        } else {
        	IndexItem data = _list.get(current);
            sdkcontext.SRC = data.title;
            dispatch(data, data.title);
        }
    }

    private AsyncShoppingGetIndexService infoGet = null;

    /**
     * The service is created once and reused. A call made while it is neither ready nor in error
     * returns early, so overlapping triggers from attach and the network listener do not start a
     * second request.
     */
    private void getIndexInfo() {
        if (infoGet != null
                && infoGet.state != baseservice.State.ready
                && infoGet.state != baseservice.State.error) {
            return;
        }
        if (infoGet == null) {
            // The message tag is "main" followed by sdkcontext.msgid; the other values come from
            // global config, app, user and device state.
            infoGet = new AsyncShoppingGetIndexService(sdkcontext.config.SERVER_ULE, sdkcontext.appinfo,
                    sdkcontext.user, sdkcontext.config.INDEX_KEY, sdkcontext.device.deviceInfo, "main"
                    + sdkcontext.msgid, sdkcontext.config.marketId,
                    sdkcontext.device.deviceInfo.deviceinfojson());
            infoGet.setGetIndexServiceLinstener(new ShoppingGetIndexService.GetIndexServiceLinstener() {

                @Override
                public void Success(httptaskresult result, IndexViewModleV4 models) {
                    // returnCode 0 means the items are appended to mlist and bound. Any other code
                    // only ends the loading indicator and leaves isOne true, so a later attach
                    // fetches again.
                    if (models.returnCode == 0) {
                        mlist.addAll(models.indexInfo);
                        binddata(mlist);
                        // Once data has arrived, any retry listener left by an earlier failure is
                        // removed so a later network change does not fetch again.
                        resetConnectivityListener();
                        isOne = false;
                    } else {
                        sdkcontext.endLoading();
                    }
                }

                @Override
                public void Start(httptaskresult result) {
                    // Start shows the loading indicator; Failure and non-zero replies end it here.
                    sdkcontext.startLoading(getContext());

                }

                @Override
                public void Failure(httptaskresult result) {
                    sdkcontext.endLoading();
                    // Registers a retry only when the device reports no network; a failure while
                    // online is not retried until the next attach.
                    setConnectivityListener();
                }
            });
        }

        try {
            // Exceptions thrown while starting the request are printed and swallowed, leaving the
            // service state as the request left it.
            infoGet.getData();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        UleLog.error(this.toString(), "onAttachedToWindow");
        // After the first successful load, reattaching does not refetch; it only resets the banner
        // to its first item when the scroll view reports position flag 0.
        if (isOne) {
            getData();
        } else {

            if (headScrollView.getCurrentPostionFlag() == 0) {
                headScrollView.changeViewPositionLeft();
                headScrollView.selectView(0);
            }
        }

        super.onAttachedToWindow();
    }

    /**
     * All items bound so far, in banner order; the first bind keeps the passed list object itself,
     * and later binds append to it.
     */
    private List<IndexItem> _list = null;

    @SuppressWarnings("deprecation")
    private int getImageHeight() {
        WindowManager windowManager = (WindowManager) getContext().getSystemService(
                Context.WINDOW_SERVICE);
        // For example, a 720-pixel-wide display gives a banner height of 480 pixels.
        int width = windowManager.getDefaultDisplay().getWidth();
        Log.d("window", String.valueOf(width));

        return (width * 2) / 3;
    }

    private void binddata(List<IndexItem> list) {
        // mlist gets a fresh list here, while the list passed in, which is the old mlist, becomes
        // _list on the first bind. So the next service reply starts from an empty mlist and is
        // then merged into _list.
        mlist = new LinkedList<IndexItem>();
        mergedata(list);
        headScrollView.removeAllViews();
        if (list.size() == 2) {// 只有两张图片时重复添加一遍
            // For two items the inner loop runs once per outer pass, giving four entries, A, B, A,
            // B. Only the count is used: four children are added with tags 0,1,0,1 and images
            // list.get(i % 2).
            LinkedList<Object> templst = new LinkedList<Object>();
            for (int i = 0; i < list.size(); i++) {
                for (Object tmpI : list.toArray()) {
                    templst.add(tmpI);
                }
            }
            // 添加图片
            for (int i = 0; i < templst.size(); i++) {
                // Each banner child is inflated without a parent and then added to the scroll
                // view. The tag holds the item index inside the passed list.
                com_norvavel_ule_android_lib_ImageViewEx addView = (com_norvavel_ule_android_lib_ImageViewEx) LayoutInflater.from(this.getContext()).inflate(RLoader.layout(this.getContext().getPackageName(), LIB_PACKAGE_NAME + "scroll_child_item"), null);
                addView.setTag(i % 2);
                addView.SetRemoteImgUrl(list.get(i % 2).imgUrl, imagataskbase.ImageType.O);
                headScrollView.addView(addView);
            }
        } else {
            for (int i = 0; i < list.size(); i++) {
                com_norvavel_ule_android_lib_ImageViewEx addView = (com_norvavel_ule_android_lib_ImageViewEx) LayoutInflater.from(this.getContext()).inflate(RLoader.layout(this.getContext().getPackageName(), LIB_PACKAGE_NAME + "scroll_child_item"), null);
                addView.setTag(i);
                addView.SetRemoteImgUrl(list.get(i).imgUrl, imagataskbase.ImageType.O);
                headScrollView.addView(addView);
            }
        }
        // 瀑布流加载数据

        if (indexWaterFall != null) {
            // The waterfall loads its own data once the banner has been bound; this class does not
            // feed it items.
            indexWaterFall.getData();
        }
        if (_list != null && _list.size() > 0) {
            // The indicator starts on dot 0 to match the banner's first child.
            headCircle.setImageBitmap(WGTUtility.DrawStars(sdkcontext.device.deviceInfo.getDensity(),
                    _list.size(), 0, getContext()));
        }
        // 显示scroll
        if (headFrame.getVisibility() == View.INVISIBLE)
            headFrame.setVisibility(View.VISIBLE);

        // 判断head滚动是否已经停止
        if (headScrollView != null && isFirst)
            headScrollView.startHandler();

        // Replays a move-to-title request that arrived before any data, stored in pushString. An
        // empty string matches no title and selects item 0.
        actionTitile4ViewFlipperMoveto(pushString);
    }

    /**
     * Returns the first position whose attribute5 equals the given value, logging each entry
     * checked, or 0 if none match.
     */
    private int getIndexattribute5(String index, List<IndexItem> Ule_index_list) {

        for (int i = 0; i < Ule_index_list.size(); i++) {
            Log.d("TAG_MOVE", "i: " + i + "  " + Ule_index_list.get(i).attribute5);
            if (Ule_index_list.get(i).attribute5.equals(index)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Parses the opening action's params and compares their title with the given one; returns
     * false when there is no action or the params fail to parse.
     */
    private boolean matchpromotetitle(String title) {
        if (act != null) {
            try {
                JSONObject data = new JSONObject(act.params);
                return data.get("title").equals(title);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Returns the size of _list before the merge. For example, with 5 items already present and 3
     * new ones it returns 5, and _list then holds 8.
     */
    private int mergedata(List<IndexItem> list) {
        int offset = 0;
        if (_list != null) {
            offset = _list.size();
            _list.addAll(list);
        } else {
            _list = list;
        }

        return offset;
    }

    public static class IndexGridItem {
        public String content = "";
        public String imageUrl = "";
    }

    /**
     * attribute2 selects the target, attribute3 is the trimmed parameter, for example a list id or
     * URL, and attribute4 is the title for list widgets. The clmId argument is not read; tracking
     * ids are built from mAIN_String, the action code and the item title.
     */
    public void dispatch(IndexItem data, String clmId) {
        String action = data.attribute2;
        String param = data.attribute3.trim();
        String title = data.attribute4;
        if (action.equals("1")) {
            WGTContainer container = (WGTContainer) getParent();
            if (container != null) {
                PrdDetail view = (PrdDetail) container.Add(PrdDetail.class);
                // For action "1" and an item titled "X" this gives the prefix followed by
                // "_1&Rmdid=X".
                view.setClmId(mAIN_String + "_" + action + "&Rmdid=" + data.title);
                view.getdata(param);
            }
        } else if (action.equals("2.4")) {
            WGTContainer container = (WGTContainer) getParent();
            if (container != null) {
                PrdListforPromote view = (PrdListforPromote) container.Add(PrdListforPromote.class.getName(), title);
                view.setClmId(mAIN_String + "_" + action + "&Rmdid=" + data.title);
                view.getdata(param);
            }
        } else if (action.equals("2.1")) {
            WGTContainer container = (WGTContainer) getParent();
            if (container != null) {
                PrdListforStore view = (PrdListforStore) container.Add(PrdListforStore.class.getName(), title);
                view.setClmId(mAIN_String + "_" + action + "&Rmdid=" + data.title);
                view.GetStoreData(param, "", "", 0);
            } else {
                sdkcontext.openOptionsDialogTip(getContext(),
                        this.getResources().getString(RLoader.string(getContext().getPackageName(), LIB_PACKAGE_NAME + "prompting")),
                        this.getResources().getString(RLoader.string(getContext().getPackageName(), LIB_PACKAGE_NAME + "index_tip")));
            }
        } else if (action.equals("10")) {
            WGTContainer container = (WGTContainer) getParent();
            if (container != null) {
                container.Add(MobileRechargeEx.class);
            }
        } else if (action.equals("4")) {
            WGTContainer container = (WGTContainer) getParent();
            if (container != null) {
                container.Add(FamousWGT.class);
            }
        } else if (action.equals("4.1")) {
            WGTContainer container = (WGTContainer) getParent();
            if (container != null) {
                FamousItemWGT famousWGT = (FamousItemWGT) container
                        .Add(FamousItemWGT.class);
                famousWGT.getData(param);
            }
        } else if (action.equals("5")) {//Web
            // Action "5" opens attribute3 as a URL in an external viewer instead of adding a child
            // widget.
            send2URL(param);
        } else if (action.equals("3")) {//品牌街
            WGTContainer container = (WGTContainer) getParent();
            if (container != null) {
                // The result is null-checked here because setClmId is called only when the
                // container returned a BrandStreet.
                BrandStreet bsn = (BrandStreet) container.Add(BrandStreet.class);

                if (bsn != null) {
                    bsn.setClmId(mAIN_String + "_" + action + "&Rmdid=" + data.title);
                }
            }
        } else {

            // Any unknown action code shows the standard prompt dialog built from the library's
            // string resources.
            sdkcontext.openOptionsDialogTip(getContext(),
                    this.getResources().getString(RLoader.string(getContext().getPackageName(), LIB_PACKAGE_NAME + "prompting")),
                    this.getResources().getString(RLoader.string(getContext().getPackageName(), LIB_PACKAGE_NAME + "index_tip")));
        }
    }

    private void send2URL(String url) {
        Uri uri = Uri.parse(url);
        Intent it = new Intent(Intent.ACTION_VIEW, uri);
        // NEW_TASK lets startActivity work even when the view's context is not an Activity.
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(it);
    }

    private ConnectionChangeReceiver.INetStateChangeHandler netlstr = null;

    /**
     * Removes the retry listener from sdkcontext and clears the field, so a later failure can
     * register a fresh one.
     */
    private void resetConnectivityListener() {
        if (netlstr != null) {
            sdkcontext.RemoveConnectivityListener(netlstr);
            netlstr = null;
        }
    }

    private void setConnectivityListener() {
        // At most one listener is kept; repeated failures do not stack listeners.
        if (netlstr != null)
            return;

        if (!sdkcontext.device.deviceInfo.isNetconnected()) {
            netlstr = new ConnectionChangeReceiver.INetStateChangeHandler() {

                @Override
                public void OnStateChanged(boolean isActive) {
                    if (isActive) {
                        // Each network-active notification retries the fetch; getIndexInfo ignores
                        // it while a request is already in flight.
                        getIndexInfo();
                    }
                }
            };

            sdkcontext.SetConnectivityListener(netlstr);
        }
    }

    public void UleEventEntry(final WGTContainer container, UleEvent event) {
        switch (event.Event) {
            // 4353 resumes banner auto-scroll, but only if the last scroll-end report allowed it.
            // 4354 pauses it unconditionally.
            case 4353:
                if (isFirst)
                    headScrollView.startHandler();
                break;
            case 4354:
                headScrollView.cancelHandler();
                break;
            case 3843://根据UleEvent选择响应的操作
                // The product detail is opened through mhandler.post, not inline, using the
                // event's DES as tracking id and listId as the product to load, then the
                // container's header is refreshed for the new view.
                mhandler.post(new Runnable() {
                    public void run() {
                        PrdDetail view = (PrdDetail) container.Add(PrdDetail.class);
                        view.setClmId(((UleEventIndex) event).DES);
                        view.setTag(Index.this.getTag());
                        view.getdata(((UleEventIndex) event).listId);
                        container.refreshHead(view);
                    }
                });
                break;

            case 3846:
                // 3846 reads the title from the action's params and moves the banner to it; bad
                // JSON is printed and the event is ignored. Other event codes are ignored.
                UleEventByAction eventByAction = ((UleEventByAction) event);
                try {
                    JSONObject jsonObject = new JSONObject(eventByAction.action.params);
                    String title = jsonObject.getString("title").trim();
                    actionTitile4ViewFlipperMoveto(title);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }

                break;
        }
    }

    /**
     * The callback returns false for every message; the handler is used only to post Runnables to
     * the looper of the thread that builds this view.
     */
    Handler mhandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            return false;
        }
    });

    /**
     * Title waiting to be shown; set when a move request arrives before data, and cleared once a
     * move runs against loaded items.
     */
    private String pushString = "";

    public void actionTitile4ViewFlipperMoveto(String title) {
        if (_list != null && _list.size() > 0) {
            // getIndextitle returns 0 for an unknown title, so moveto is never negative and an
            // unmatched title selects the first item.
            int moveto = getIndextitle(title, _list);
            if (moveto >= 0) {
                headScrollView.selectView(moveto);
            }
            pushString = "";
        } else {
            pushString = title;
        }

    }

    /**
     * Returns the first position with an equal title, or 0 if none match.
     */
    private int getIndextitle(String title, List<IndexItem> Ule_index_list) {

        for (int i = 0; i < Ule_index_list.size(); i++) {
            if (Ule_index_list.get(i).title.equals(title)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Unlike actionTitile4ViewFlipperMoveto, an unknown title here leaves the banner where it is,
     * and a request made before data arrives is dropped rather than kept.
     */
    public void titile4ViewFlipperMoveto(String title) {
        if (_list != null && _list.size() > 0) {
            int moveto = get4Indextitle(title, _list);
            if (moveto >= 0) {
                headScrollView.selectView(moveto);
            }
        }
    }

    /**
     * Returns the first position with an equal title, or -1 so callers can tell that nothing
     * matched.
     */
    private int get4Indextitle(String title, List<IndexItem> Ule_index_list) {
        for (int i = 0; i < Ule_index_list.size(); i++) {
            if (Ule_index_list.get(i).title.equals(title)) {
                return i;
            }
        }
        return -1;
    }

    private Map<IndexGridItem, IndexItem> gridDatasMaping = new HashMap<IndexGridItem, IndexItem>();
    private List<IndexItem> mlist = new LinkedList<IndexItem>();

    // 头部搜索按钮的 View id
    int searchBotton = 4660;
    private EditText cEdit;
    private LinearLayout cLinear;
    private ImageView cImage;

    @Override
    public HeaderData HeaderData() {
        // freeStyle with a rightView puts the search icon at the right end of the header,
        // vertically centred, with 5dp top and bottom margins and a 10dp right margin.
        HeaderData data = new HeaderData();
        data.freeStyle = true;
        ImageView mView = new ImageView(
                getContext());
        mView.setId(searchBotton);
        mView.setImageDrawable(this.getResources().getDrawable(RLoader.drawable(getContext().getPackageName(), LIB_PACKAGE_NAME + "icon_search_shrink")));
        FrameLayout.LayoutParams mParams = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        mParams.setMargins(0, UtilTools.dip2Px(getContext(), 5), UtilTools.dip2Px(getContext(), 10), UtilTools.dip2Px(getContext(), 5));
        mView.setOnClickListener(mClick);
        mParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        data.rightView = mView;
        data.rightParams = mParams;
        return data;
    }

    OnClickListener mClick = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // One listener serves three views, told apart by id: the header icon opens the search
            // bar, the go button searches or closes it, and the overlay closes it.
            if (v.getId() == searchBotton) {
                changeHeadView();
            } else if (v.getId() == RLoader.id(Index.this.getContext().getPackageName(), LIB_PACKAGE_NAME + "search_go")) {
                // An empty query closes the search bar instead of searching.
                if ("".equals(cEdit.getText().toString())) {
                    restoreHeadView();
                } else {
                    sdkcontext.ULE_LAST_VIEW = false;
                    seachKeyword(cEdit.getText().toString());
                }
            }else if (v.getId() == RLoader.id(Index.this.getContext().getPackageName(), LIB_PACKAGE_NAME + "alphaLayer")) {
                restoreHeadView();
            }
        }
    };

    /**
     * Does nothing without a container. Otherwise it opens a store list searched by keyword under
     * the column prefix, then saves the keyword to search history as a single-keyword entry.
     */
    private void seachKeyword(String mkeyword) {
        WGTContainer container = (WGTContainer) getParent();
        if (container == null) {
            return;
        }
        PrdListforStore view = (PrdListforStore) container.Add(PrdListforStore.class.getName());
        view.GetKeyData(mAIN_String, mkeyword, "", "", 0);
        SearchKeyHistory.StringBag mStringBag = new SearchKeyHistory.StringBag(mkeyword, SearchKeyHistory.KeyType.SINGLE);
        SearchKeyHistory.addKeyHestory(mStringBag);
    }

    /**
     * Sends event 4610 with the search bar so the container swaps it into the header, moves focus
     * from the current view to the edit box, asks for the soft keyboard, then marks search mode
     * and shows the overlay.
     */
    private void changeHeadView() {
        sdkcontext.ULE_LAST_VIEW = false;
        WGTContainer container = (WGTContainer) getParent();
        if (container == null) {
            return;
        }
        InputMethodManager inputManager = (InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        UleEventHeadView event = new UleEventHeadView(4610);
        event.mView = mChangeView;
        container.dispatchUleEvent(event);
        // The context is cast to Activity, so this widget must be built with an Activity context
        // for the search button to work.
        Activity mactivity = (Activity) getContext();
        View mView = mactivity.getCurrentFocus();
        if (mView != null) {
            mView.clearFocus();
        }
        cEdit.requestFocus();// 当edit 获取焦点
        inputManager.showSoftInput(cEdit, InputMethodManager.SHOW_IMPLICIT);
        isChange = true;
        mAlphaView.setVisibility(View.VISIBLE);
    }

    /**
     * Clears the text only when the keyboard is active for the edit box, then sends event 4609 to
     * put the normal header back. Without a container it returns before changing any state.
     */
    private void restoreHeadView() {
        sdkcontext.ULE_LAST_VIEW = true;
        WGTContainer container = (WGTContainer) getParent();
        if (container == null) {
            return;
        }
        InputMethodManager inputManager = (InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager.isActive(cEdit)) {
            inputManager.hideSoftInputFromWindow(cEdit.getWindowToken(), 0);
            cEdit.setText(null);
        }
        cEdit.clearFocus();
        container.dispatchUleEvent(new UleEventHeadView(4609));
        isChange = false;
        mAlphaView.setVisibility(View.GONE);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Closes an open search bar and drops any retry listener, so neither the header swap nor
        // the network callback outlives the view.
        if (isChange) {
            restoreHeadView();
        }
        resetConnectivityListener();
        super.onDetachedFromWindow();
    }

    @Override
    public void OnRightButtonClick(WGTContainer container, HeaderData data) {

    }

    private boolean isChange = false;

    /**
     * 构建头部搜索栏
     */
    private View createHeadView() {
        // Inflated without a parent; the container places it in the header when event 4610 is
        // dispatched.
        View mview = LayoutInflater.from(getContext()).inflate(RLoader.layout(getContext().getPackageName(), LIB_PACKAGE_NAME + "footer_search"), null);
        cImage = (ImageView) mview.findViewById(RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME + "search_go"));
        cEdit = (EditText) mview.findViewById(RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME + "index_search_bar_edit"));
        cLinear = (LinearLayout) mview.findViewById(RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME + "search_frame"));
        cImage.setOnClickListener(mClick);

        return mview;
    }

    @Override
    public boolean onBackKeyDown() {
        // Back closes an open search bar and reports the key as consumed; otherwise it returns
        // false.
        if (isChange) {
            restoreHeadView();
            return true;
        }
        return false;
    }
}
