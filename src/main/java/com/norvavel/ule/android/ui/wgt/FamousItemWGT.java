/*
 * Loads a list of listing items for a module key from the listing-index service and shows them in
 * a grid of image, name, price and struck-through market price. The key arrives either through
 * getData(String) or through UleEventEntry on event 3846, and the request shows and hides the
 * sdkcontext loading indicator. A successful, non-empty result replaces the adapter. Tapping a
 * cell adds a PrdDetail widget to the parent WGTContainer and loads that listing, and the header
 * shows only a left-button text.
 */
package com.norvavel.ule.android.ui.wgt;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvavel.ule.android.RLoader;
import com.norvavel.ule.android.sdkcontext;
import com.norvavel.ule.android.ui.Action;
import com.norvavel.ule.android.ui.IHeaderHandler;
import com.norvavel.ule.android.ui.WGTContainer;
import com.norvavel.ule.android.ui.annotation.HeadFootVisibility;
import com.norvavel.ule.android.ui.annotation.Lifestyle;
import com.norvavel.ule.android.ui.annotation.UleEventEntry;
import com.norvavel.ule.android.ui.component.image.com_norvavel_ule_android_lib_ImageViewEx;
import com.norvavel.ule.android.ui.component.image.imagataskbase;
import com.norvavel.ule.api.httptaskresult;
import com.norvavel.ule.api.service.ShoppingListingIndexGetService;
import com.norvavel.ule.api.service.android.AsyncShoppingListingIndexGetService;
import com.norvavel.ule.common.domain.ListingIndexViewModle;
import com.norvavel.ule.util.StringHelper;

import java.util.List;

@UleEventEntry(methodName = "UleEventEntry")
@HeadFootVisibility(head = 0, foot = 2)
@Lifestyle(life = 1, refresh = 2, trace = 4)
public class FamousItemWGT extends RelativeLayout implements IHeaderHandler {

    private GridView gridView;

    private String module_keys;

    private FamousItemAdapter famousItemAdapter;

    private Context context;

    private List<ListingIndexViewModle.ListingIndexItem> mListingIndexItems;

    /**
     * Prefix shared by every resource name this widget resolves through RLoader.
     */
    private final String LIB_PACKAGE_NAME = "com_norvavel_ule_android_lib_";

    public FamousItemWGT(Context context) {
        super(context);
        initView();
    }

    public FamousItemWGT(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initView();
    }

    /**
     * The action argument is not used; this builds the same view as the other constructors.
     */
    public FamousItemWGT(Context context, Action action) {
        super(context);
        initView();
    }

    /**
     * Inflates the layout into this view and keeps the grid, which has no adapter until the first
     * successful load.
     */
    private void initView() {
        context = getContext();
        View.inflate(context, RLoader.layout(getContext().getPackageName(), LIB_PACKAGE_NAME + "famous_item"), this);
        gridView = (GridView) findViewById(RLoader.id(context.getPackageName(), LIB_PACKAGE_NAME + "famous_item_gv"));
    }

    /**
     * Stores the key so getData() can read it, then starts the request.
     */
    public void getData(String module_keys) {
        this.module_keys = module_keys;
        getData();
    }

    /**
     * Each call creates a new request for module_keys with a message id prefixed by "main".
     */
    private void getData() {
        AsyncShoppingListingIndexGetService listingIndexGetService = new AsyncShoppingListingIndexGetService(
                sdkcontext.config.SERVER_ULE, sdkcontext.appinfo, sdkcontext.user, sdkcontext.device.deviceInfo, "main"
                        + sdkcontext.msgid, sdkcontext.config.marketId, sdkcontext.device.deviceInfo.deviceinfojson(),
                module_keys);
        listingIndexGetService
                .setListingIndexGetServiceLinstener(new ShoppingListingIndexGetService.ListingIndexGetServiceLinstener() {

                    // The loading indicator ends before the code is checked; a nonzero code or a
                    // null or empty list leaves the grid showing its previous items.
                    public void Success(httptaskresult taskResult, ListingIndexViewModle result) {
                        sdkcontext.endLoading();
                        if (result.returnCode == 0) {
                            if (result.listingIndexInfos != null && result.listingIndexInfos.size() > 0) {
                                setData(result.listingIndexInfos);
                            }
                        }
                    }

                    // Start shows the loading indicator, and Success or Failure hides it again.
                    public void Start(httptaskresult taskResult) {
                        sdkcontext.startLoading(getContext());
                    }

                    public void Failure(httptaskresult taskResult) {
                        sdkcontext.endLoading();
                    }
                });
        // Exceptions raised while starting the request are printed and otherwise ignored.
        try {
            listingIndexGetService.getData();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the list for the click handler and builds a fresh adapter on the same list, so grid
     * positions map straight to list indexes.
     */
    private void setData(List<ListingIndexViewModle.ListingIndexItem> ListingIndexItems) {
        mListingIndexItems = ListingIndexItems;
        famousItemAdapter = new FamousItemAdapter(getContext(), ListingIndexItems);
        gridView.setAdapter(famousItemAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            // Looks up the tapped item by position in the stored list, and the tap is ignored when
            // the widget has no parent. container.Add returns the new widget, which gets clmId
            // "main" before loading the listing id; a null result skips both steps.
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                WGTContainer container = (WGTContainer) getParent();
                if (container == null) {
                    return;
                }
                PrdDetail prdDetail = null;
                prdDetail = (PrdDetail) container.Add(PrdDetail.class);

                if (prdDetail != null) {
                    prdDetail.setClmId("main");
                    prdDetail.getdata(mListingIndexItems.get(position).listingId);
                }
            }
        });
    }

    /**
     * Adapter over the item list: its size sets the grid cell count, and the position serves as
     * the item id.
     */
    class FamousItemAdapter extends BaseAdapter {
        private Context mContext;

        private List<ListingIndexViewModle.ListingIndexItem> mListingIndexItems;

        public FamousItemAdapter(Context context, List<ListingIndexViewModle.ListingIndexItem> ListingIndexItems) {
            super();
            mContext = context;
            mListingIndexItems = ListingIndexItems;
        }

        public int getCount() {
            return mListingIndexItems.size();
        }

        public Object getItem(int position) {
            return mListingIndexItems.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses a recycled cell only if it carries a ViewHolder tag; otherwise it inflates a new
         * cell, finds its four views once and stores them in the tag.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null || convertView.getTag() == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(
                        RLoader.layout(getContext().getPackageName(), LIB_PACKAGE_NAME + "famous_item_info"), null);
                holder._ImageView = (com_norvavel_ule_android_lib_ImageViewEx) convertView.findViewById(
                        RLoader.id(context.getPackageName(), LIB_PACKAGE_NAME + "famous_item_info_iv"));
                holder.title_TextView = (TextView) convertView.findViewById(
                        RLoader.id(context.getPackageName(), LIB_PACKAGE_NAME + "famous_item_info_tv_title"));
                holder.price_TextView = (TextView) convertView.findViewById(
                        RLoader.id(context.getPackageName(), LIB_PACKAGE_NAME + "famous_item_info_tv_price"));
                holder.markett_TextView = (TextView) convertView.findViewById(
                        RLoader.id(context.getPackageName(), LIB_PACKAGE_NAME + "famous_item_info_tv_market"));
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Every field is rebound on each call because a recycled cell still shows the previous
            // item.
            holder._ImageView.SetRemoteImgUrl(mListingIndexItems.get(position).imgUrl,
                    imagataskbase.ImageType.O);
            holder.title_TextView.setText(mListingIndexItems.get(position).listingName);
            // The price line is the currency-symbol string followed by minPrice formatted with
            // StringHelper.priceformat.
            holder.price_TextView.setText(getContext().getString(
                    RLoader.string(context.getPackageName(), LIB_PACKAGE_NAME + "RMB_character"))
                    + StringHelper.priceformat.format(new Double(mListingIndexItems.get(position).minPrice)));
            // OR-ing the strike-through flag into the existing flags keeps the paint's other
            // flags, and repeating it on a reused cell changes nothing.
            holder.markett_TextView.getPaint().setFlags(holder.markett_TextView.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            // The struck-through line shows maxPrice with the same symbol and format.
            holder.markett_TextView.setText(getContext().getString(
                    RLoader.string(context.getPackageName(), LIB_PACKAGE_NAME + "RMB_character"))
                    + StringHelper.priceformat.format(new Double(mListingIndexItems.get(position).maxPrice)));
            return convertView;

        }

        public class ViewHolder {
            public com_norvavel_ule_android_lib_ImageViewEx _ImageView;

            public TextView title_TextView;

            public TextView price_TextView;

            public TextView markett_TextView;

        }
    }

    /**
     * The header gets only a left-button text; no right text is set, and OnRightButtonClick does
     * nothing.
     */
    @Override
    public HeaderData HeaderData() {
        HeaderData data = new HeaderData();
        data.Text4Left = "返回";

        return data;
    }

    @Override
    public void OnRightButtonClick(WGTContainer container, HeaderData data) {

    }

    /**
     * Only event code 3846 is handled: the event is cast to UleEventByAction, and its action's
     * listid becomes the module key for a new request. Any other code is ignored.
     */
    public void UleEventEntry(WGTContainer container, UleEvent event) {
        switch (event.Event) {
            case 3846: {
                UleEventByAction uea = (UleEventByAction) event;
                getData(uea.action.listid);
            }
                break;
        }
    }
}
