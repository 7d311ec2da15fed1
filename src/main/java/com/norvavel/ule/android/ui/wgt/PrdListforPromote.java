/*
 * A promotion product list built on PrdListBase. The entry point is getdata(key), called directly
 * or through event 3846, which carries an Action's listid. It resets paging and fetches the index
 * items for that key. On success, the first item's attribute1 picks the layout, the items'
 * attribute3 ids are joined and kept in checkItem, and getSectionKeyProduct requests the current
 * page of those ids. Before display, each product gets checkPrice and storeName from its index
 * item. Next-page requests repeat getSectionKeyProduct, and a tap opens PrdDetail with the same
 * clmId.
 */
package com.norvavel.ule.android.ui.wgt;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;

import com.norvavel.ule.android.RLoader;
import com.norvavel.ule.android.sdkcontext;
import com.norvavel.ule.android.ui.Action;
import com.norvavel.ule.android.ui.IHeaderHandler;
import com.norvavel.ule.android.ui.WGTContainer;
import com.norvavel.ule.android.ui.adapter.Page;
import com.norvavel.ule.android.ui.annotation.Lifestyle;
import com.norvavel.ule.android.ui.annotation.UleEventEntry;
import com.norvavel.ule.android.ui.component.PrdList;
import com.norvavel.ule.api.httptaskresult;
import com.norvavel.ule.api.service.ShoppingGetIndexService;
import com.norvavel.ule.api.service.ShoppingMutipleItemService;
import com.norvavel.ule.api.service.android.AsyncShoppingGetIndexService;
import com.norvavel.ule.api.service.android.AsyncShoppingMutipleItemService;
import com.norvavel.ule.common.domain.IndexItem;
import com.norvavel.ule.common.domain.IndexViewModleV4;
import com.norvavel.ule.common.domain.Product;
import com.norvavel.ule.common.domain.ProductDetailListViewModle;

import java.util.HashMap;

/*
 * 活动导购 --- 列表主要形式类
 */
@UleEventEntry(methodName = "UleEventEntry")
@Lifestyle(life = 0, refresh = 0, trace = 4)
public class PrdListforPromote extends PrdListBase implements IHeaderHandler {

    public final static String DES = "PrdListforPromote";
    /**
     * Replaced by each getsectionkeydata call.
     */
    private AsyncShoppingGetIndexService infoGet = null;// 访问节点服务器的进程
    // 节点数据
    private String sectionkey = "";
    /**
     * The ids are joined with a trailing comma, so items "11" and "12" give "11,12,".
     */
    private String prdlistid = "";
    /**
     * The number of index items. showdata uses it as page.total.
     */
    private int prdlistidcount = 0;

    private String topTitle = "";

    private AsyncShoppingMutipleItemService mutipleitemservice = null;
    private Context context;
    public void UleEventEntry(WGTContainer container, UleEvent event) {
        switch (event.Event) {
            // Casts to UleEventByAction and loads the action's listid. Other events are ignored.
            case 3846: {
                UleEventByAction se = (UleEventByAction) event;
                Action act = se.action;
                getdata(act.listid);
            }
            break;
        }
    }
    /*
     * Constructors
     */
    public PrdListforPromote(Context context) {
        super(context);
        this.context = context;
    }

    /*
     * Constructors when open not by action
     */
    public PrdListforPromote(Context context, String title) {
        super(context);
        topTitle = title;
        this.context = context;
    }

    /*
     * Constructors
     */
    public PrdListforPromote(Context context, Action act) {
        super(context);

        this.context = context;
    }

    public PrdListforPromote(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public PrdListforPromote(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }
    
    /**
     * Put before msgid in both requests and handed on to PrdDetail. getClmId turns null into "",
     * so "null" never appears in the id.
     */
    private String clmId = "";
    public void setClmId(String clm_id) {
        clmId = clm_id;
    }
    private String getClmId() {
        if (clmId == null)
            clmId = "";
        return clmId;
    }
    /*
     * 重新获取活动导购列表数据
     * --sectionkey 节点key
     */
    public void getdata(final String sectionkey) {
        this.sectionkey = sectionkey;
        // With page set to null, the next haspage creates a fresh Page and returns true, so
        // loading starts from the first page.
        page = null;
        prdlist.reset();
        getsectionkeydata();
    }

    /*
     * 获取具体的节点列表
     */
    private void getsectionkeydata() {

        infoGet = new AsyncShoppingGetIndexService(sdkcontext.config.SERVER_ULE, sdkcontext.appinfo, sdkcontext.user,
                sectionkey, sdkcontext.device.deviceInfo, getClmId() + sdkcontext.msgid, sdkcontext.config.marketId,
                sdkcontext.device.deviceInfo.deviceinfojson());
        // 数据读取回调
        infoGet.setGetIndexServiceLinstener(new ShoppingGetIndexService.GetIndexServiceLinstener() {

            // 数据读取成功
            @Override
            public void Success(httptaskresult r, IndexViewModleV4 indexmodle) {
                // When attribute1 equals "6" the type is 0, a single-row list; otherwise it is 2,
                // a double-row list. An empty indexInfo makes get(0) throw.
                if (indexmodle.returnCode == 0) {// 节点数据读取成功时使用
                    int type = indexmodle.indexInfo.get(0).attribute1.equals("6") ? 0
                            : 2;

                    // type = 0 单行显示， type = 2 双行显示
                    ResetListView(type);

                    // 合并节点商品ID
                    mergsearchkeys(indexmodle);
                    // 获取导购商品的数据信息
                    getSectionKeyProduct();
                } else {
                    // A non-zero returnCode takes the same path as a network failure: the retry
                    // dialog.
                    Failure(r);
                }
            }

            @Override
            public void Start(httptaskresult r) {
                // Loading stays on through the product request, whose callbacks end it.
                sdkcontext.startLoading(context);
            }

            @Override
            public void Failure(httptaskresult r) {
                sdkcontext.endLoading();
                // Retry reruns the request with the same sectionkey. Cancel steps back in the
                // container if the view is attached.
                sdkcontext.openOptionsDialog(getContext(), getResources().getString(
                        RLoader.string(getContext().getPackageName(), "com_norvavel_ule_android_lib_"
                                + "prompting")), getResources().getString(
                        RLoader.string(getContext().getPackageName(), "com_norvavel_ule_android_lib_"
                                + "net_error_retry")), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        getsectionkeydata();
                        return;
                    }
                }, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        WGTContainer con = (WGTContainer) PrdListforPromote.this.getParent();
                        if (con != null) {
                            con.Back();
                        }

                        return;
                    }
                });
            }
        });

        // If starting the request throws, the exception is only printed and no callback runs.
        try {
			infoGet.getData();
		} catch (Exception e) { 
			e.printStackTrace();
		}
    }

    /**
     * Maps each attribute3 id to its index item. With duplicate ids, the last item wins.
     */
    private HashMap<String, IndexItem> checkItem = new HashMap<String, IndexItem>();

    /*
     * 查看获取到的节点服务器的数据
     */
    private void mergsearchkeys(IndexViewModleV4 data) {
        // Cleared so that ids from an earlier key do not carry over.
        prdlistid = "";
        prdlistidcount = 0;
        checkItem.clear();
        for (int i = 0; i < data.indexInfo.size(); i++) {
            prdlistidcount++;
            IndexItem item = data.indexInfo.get(i);
            prdlistid += item.attribute3 + ",";
            checkItem.put(item.attribute3, item);
        }
    }

    /*
     * 获取节点对应的商品数据
     */
    private void getSectionKeyProduct() {
        // Stops after the last page. haspage has already advanced page by then.
        if (!haspage())
            return;

        // The whole id list is sent with page.start and page.end, so the server picks the slice.
        mutipleitemservice = new AsyncShoppingMutipleItemService(sdkcontext.config.SERVER_ULE, sdkcontext.appinfo,
                sdkcontext.user, sdkcontext.device.deviceInfo, getClmId() + sdkcontext.msgid, sdkcontext.config.marketId,
                sdkcontext.device.deviceInfo.deviceinfojson(), prdlistid, page.start, page.end);
        mutipleitemservice.setMutipleItemServiceLinstener(new ShoppingMutipleItemService.MutipleItemServiceLinstener() {

            @Override
            public void Success(httptaskresult result, ProductDetailListViewModle mutipleitemmodle) {
                sdkcontext.endLoading();

                if (mutipleitemmodle.returnCode == 0) {
                    // checkprice,storeName
                    for (int i = 0; i < mutipleitemmodle.listInfos.size(); i++) {
                        // Each product is matched to its index item by listId as a string. An id
                        // absent from checkItem would throw. attribute5 supplies storeName.
                        mutipleitemmodle.listInfos.get(i).checkPrice = checkItem.get(
                                mutipleitemmodle.listInfos.get(i).listId + "").checkPrice;
                        mutipleitemmodle.listInfos.get(i).storeName = checkItem.get(
                                mutipleitemmodle.listInfos.get(i).listId + "").attribute5;
                    }
                    showdata(mutipleitemmodle);
                } else {
                    // On a non-zero returnCode the server message is shown and the page stays
                    // advanced.
                    sdkcontext.openToast(context, mutipleitemmodle.returnMessage);
                }
            }

            // No loading indicator is shown for later pages. For the first page it is already on
            // from the index request.
            @Override
            public void Start(httptaskresult result) {
            }

            @Override
            public void Failure(httptaskresult result) {
                sdkcontext.endLoading();
                // Undoes the advance made by haspage, so the next request retries the same page.
                page.decrease();
            }
        });

        try {
			mutipleitemservice.getData();
		} catch (Exception e) { 
			e.printStackTrace();
		}
    }

    // 需要处理的具体事件
    @Override
    protected void onMyItemSelected(Product prd) {
        // Opens the product detail with the same clmId and the product's listId as a string.
        WGTContainer con = (WGTContainer) this.getParent();
        if (con != null) {
            PrdDetail prd_fav = (PrdDetail) con.Add(PrdDetail.class);
            prd_fav.setClmId(getClmId());
            prd_fav.getdata(prd.listId + "");
        }
    }

    /*
     * 此函数主要用于调去下一个页面使用
     */
    @Override
    protected void OnMyNextPage(final PrdList prd, final Page page) {
        // Every next-page request passes through the haspage check.
        getSectionKeyProduct();
    }

    /*
     * 重新显示数据
     */
    private void showdata(ProductDetailListViewModle prdslist) {
        // Setting total to the id count lets haspage stop once start exceeds it; with 25 ids,
        // total is 25.
        page.total = prdlistidcount;
        prdlist.ShowPrds(prdslist.listInfos, page);
    }
    /*
     * Title --- 不需要处理
     */
	@Override
	public HeaderData HeaderData() {
		  // Only the left header text is set.
		  HeaderData hd = new HeaderData(); 

	        hd.Text4Left = "show"; 
		return hd;
	}
    /*
     * Title --- 不需要处理
     */
	@Override
	public void OnRightButtonClick(WGTContainer container, HeaderData hd) {
		
	}
}
