/*
 * Shows a paged, filterable product list fetched by store, keyword, category or barcode, and keeps
 * the parent container's header in step with the results. Each Get*Data entry point stores its
 * query fields, records the mode in newFlag, nulls page, resets prdlist and calls the matching
 * fetch. OnMyNextPage uses newFlag to fetch further pages in the same mode. Each async service's
 * callbacks toggle the shared loading indicator, pass results to prdlist and send a header-change
 * event to the WGTContainer parent. Filter and sort changes from prdlist come back through the
 * listener installed in every constructor, which queries again by the power code it receives.
 */
package com.norvavel.ule.android.ui.wgt;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.TranslateAnimation;

import com.norvavel.ule.android.RLoader;
import com.norvavel.ule.android.sdkcontext;
import com.norvavel.ule.android.ui.Action;
import com.norvavel.ule.android.ui.IHeaderHandler;
import com.norvavel.ule.android.ui.WGTContainer;
import com.norvavel.ule.android.ui.adapter.Page;
import com.norvavel.ule.android.ui.annotation.Lifestyle;
import com.norvavel.ule.android.ui.annotation.UleEventEntry;
import com.norvavel.ule.android.ui.component.PrdList;
import com.norvavel.ule.android.util.UtilTools;
import com.norvavel.ule.api.httptaskresult;
import com.norvavel.ule.api.service.ShoppingItemsByClsService;
import com.norvavel.ule.api.service.ShoppingItemsByNationalNumService;
import com.norvavel.ule.api.service.ShoppingItemsByStoreService;
import com.norvavel.ule.api.service.ShoppingSearchItemsService;
import com.norvavel.ule.api.service.android.AsyncShoppingItemsByClsService;
import com.norvavel.ule.api.service.android.AsyncShoppingItemsByNationalNumService;
import com.norvavel.ule.api.service.android.AsyncShoppingItemsByStoreService;
import com.norvavel.ule.api.service.android.AsyncShoppingSearchItemsService;
import com.norvavel.ule.common.domain.BrandInfo;
import com.norvavel.ule.common.domain.ListPromotionInfo;
import com.norvavel.ule.common.domain.Product;
import com.norvavel.ule.common.domain.ProductListViewModle;

import java.util.List;

/**
 * The annotation names UleEventEntry as the method that receives container events.
 */
@UleEventEntry(methodName = "UleEventEntry")
@Lifestyle(life = 0, refresh = 0, trace = 4)
public class PrdListforStore extends PrdListBase implements IHeaderHandler {

	public static final String DES = "PrdListforStore";
	/**
	 * Prefix joined to a resource name to look up library layouts through RLoader, as
	 * addNoCommodity does for the empty-list layout.
	 */
	private final String LIB_PACKAGE_NAME = "com_norvavel_ule_android_lib_";
	private Context context;
	/**
	 * Only the store-mode service is kept in a field; the other modes build theirs as locals.
	 */
	private AsyncShoppingItemsByStoreService datasore = null;

	/**
	 * storeid , newFlag: 1：key 0：store 2：cls
	 */
	private String storeid = "", topTitle = "";
	/**
	 * Query state shared by the entry points, the listener and the fetches: keyword mode sends the
	 * Key* filters, store mode the Store* fields and category mode mPromotion_id, mBrand_id and
	 * mChannel.
	 */
	private String clm_id = "", category_id = "", mPromotion_id = "",
			mBrand_id = "", mChannel = "", keywords = "", KeyPromotion_id = "",
			KeyBrand_id = "", StoreStore_id = "", StorePromotionId = "",
			StoreBrandId = "";
	/**
	 * newFlag picks the fetch in OnMyNextPage with its own numbering (0 store, 1 keyword, 2
	 * category, 3 barcode); the initial 4 matches no case, so paging does nothing until an entry
	 * point has run. mSort is the sort code sent with the store, keyword and category requests.
	 */
	private int newFlag = 4, mSort;
	private TranslateAnimation tAnimation;
	private WGTContainer container;
	/**
	 * Power codes compared in switchMoth and passed to ShowPromotion; they number the modes
	 * differently from newFlag.
	 */
	public static final int CLS_POWER_INT = 0;
	public static final int KEY_POWER_INT = 1;
	public static final int STORE_POWER_INT = 2;
	public static final int BARCODE_POWER_INT = 3;
	/**
	 * Sort codes where sort_[i] equals i; the listener picks them by index.
	 */
	public static int[] sort_ = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };

	public PrdListforStore(Context context) {
		super(context);
		this.context = context;
		setListener();
	}

	public PrdListforStore(Context context, String titleName) {
		super(context);
		this.context = context;
		setListener();
		topTitle = titleName;
	}

	public PrdListforStore(Context context, Action act) {
		super(context);
		this.context = context;
		setListener();
	}

	public PrdListforStore(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		setListener();
	}

	public PrdListforStore(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		setListener();
	}

	@Override
	protected PrdList initView() {
		return new PrdList(getContext(), 1);
	}

	/**
	 * Called from every constructor right after super, so prdlist must already be non-null once
	 * the base constructor returns.
	 */
	private void setListener() {
		prdlist.setListener(new PrdList.CategoryListener() {
			@Override
			public void getCategoryData(String promotion_id, String brand_id,
					String channel, int sort, int power) {
				// Filters picked in prdlist go into the category fields; for keyword mode
				// GetKeyData then copies them into KeyPromotion_id and KeyBrand_id.
				mPromotion_id = promotion_id;
				mBrand_id = brand_id;
				mChannel = channel;
				mSort = sort;
				switchMoth(power);
			}

			@Override
			public void priceClick(int power) {
				// Toggles between sort codes 7 and 8: from 7 it goes to 8, and from any other
				// value, including 8 or the initial 0, it goes to 7.
				if (mSort == sort_[7]) {
					mSort = sort_[8];
				} else {
					mSort = sort_[7];
				}
				switchMoth(power);
			}

			@Override
			public void saleClick(int power) {
				// From 2 it goes to 1 and from anything else to 2, so the first click after sort 0
				// sends 2.
				if (mSort == sort_[2]) {
					mSort = sort_[1];
				} else {
					mSort = sort_[2];
				}
				switchMoth(power);
			}

			@Override
			public void moodsClick(int power) {
				mSort = sort_[0];
				switchMoth(power);
			}

			@Override
			public void newClick(int power) {
				mSort = sort_[9];
				switchMoth(power);
			}

		});
	}

	/**
	 * Loads the mode given by power again, reusing the stored query; BARCODE_POWER_INT and unknown
	 * codes fall to default and send no request.
	 */
	private void switchMoth(int power) {
		switch (power) {
		case CLS_POWER_INT:
			GetClsData("", clm_id, category_id, mPromotion_id, mBrand_id,
					mChannel, mSort);
			break;
		case KEY_POWER_INT:
			GetKeyData(clm_id, keywords, mPromotion_id, mBrand_id, mSort);
			break;
		case STORE_POWER_INT:
			GetStoreData(StoreStore_id, mPromotion_id, mBrand_id, mSort);
			break;
		default:
			break;
		}
	}

	public void setClmId(String clm_id) {
		this.clm_id = clm_id;
	}

	/**
	 * Turns a null clm_id into "" so the concatenation with sdkcontext.msgid never produces the
	 * text null.
	 */
	private String getClmId() {
		if (clm_id == null)
			clm_id = "";
		return clm_id;
	}

	private void changeTitle() {
	}

	/**
	 * The sort argument is not stored; the request sends whatever mSort already holds. Like every
	 * entry point, it nulls page and resets prdlist before fetching, and leaves it to haspage() in
	 * the base to decide whether a request goes out.
	 */
	public void GetStoreData(String storeID, String promotionId,
			String brandId, int sort) {
		StoreStore_id = storeID;
		StorePromotionId = promotionId;
		StoreBrandId = brandId;
		newFlag = 0;
		page = null;
		prdlist.reset();
		getdata();
		changeTitle();
	}

	/**
	 * The sort argument is not stored here either, and clm_id replaces the stored one.
	 */
	public void GetKeyData(String clm_id, String keywords, String promotion_id,
			String brand_id, int sort) {
		this.keywords = keywords;
		KeyPromotion_id = promotion_id;
		KeyBrand_id = brand_id;
		newFlag = 1;

		this.clm_id = clm_id;
		page = null;
		prdlist.reset();
		getdataByKey();
		changeTitle();
	}

	/**
	 * The only entry point that stores every filter, sort and channel included; classID is not
	 * read.
	 */
	public void GetClsData(String classID, String clm_id, String category_id,
			String promotion_id, String brand_id, String channel, int sort) {
		this.category_id = category_id;
		this.mPromotion_id = promotion_id;
		this.mBrand_id = brand_id;
		this.mChannel = channel;
		this.mSort = sort;

		this.clm_id = clm_id;
		newFlag = 2;
		page = null;
		prdlist.reset();
		getdataByClass();
		changeTitle();
	}

	/**
	 * The barcode is kept in storeid, which headerdata also uses as the default title.
	 */
	public void GetBarcodeData(String code, String clm_id) {
		this.clm_id = clm_id;
		page = null;
		newFlag = 3;
		storeid = code;
		prdlist.reset();
		getdataByCode();
		changeTitle();
	}

	/**
	 * Return code 202 swaps the view for the empty layout, and code 0 with listinfo shows the
	 * barcode results, brands and promotions. page.start and page.end are read only after
	 * haspage() passes.
	 */
	private void getdataByCode() {
		if (!haspage())
			return;
		AsyncShoppingItemsByNationalNumService nationNum = new AsyncShoppingItemsByNationalNumService(
				sdkcontext.config.SERVER_ULE, sdkcontext.appinfo,
				sdkcontext.user, sdkcontext.device.deviceInfo, getClmId()
						+ sdkcontext.msgid, sdkcontext.config.marketId,
				sdkcontext.device.deviceInfo.deviceinfojson(), storeid,
				page.start, page.end);
		nationNum
				.setItemsByNationalNumServiceLinstener(new ShoppingItemsByNationalNumService.ItemsByNationalNumServiceLinstener() {

					@Override
					public void Start(httptaskresult taskResult) {
						sdkcontext.startLoading(context);

					}

					@Override
					public void Success(httptaskresult taskResult,
							ProductListViewModle viewModle) {
						sdkcontext.endLoading();

						if (viewModle.returnCode == 202) {
							addNoCommodity();
							return;
						}

						if (viewModle.returnCode == 0
								&& viewModle.listinfo != null) {
							showBarcodeData(viewModle);
							showBrandInfos(viewModle.listinfo.brandInfos);
							showPromotionInfos(viewModle.listinfo.promotionInfos,
									BARCODE_POWER_INT);
						}

						return;
					}

					@Override
					public void Failure(httptaskresult taskResult) {
						// Each fetch's Failure ends the loading indicator and calls
						// page.decrease() on the shared page.
						sdkcontext.endLoading();
						page.decrease();
					}
				});
		// Exceptions thrown while starting the request are printed and swallowed, so callers never
		// see them.
		try {
			nationNum.getData();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void getdataByClass() {
		if (!haspage())
			return;

		// Sends category_id with the category filters, mSort, the page window and "all".
		AsyncShoppingItemsByClsService shoppingItemByClass = new AsyncShoppingItemsByClsService(
				sdkcontext.config.SERVER_ULE, sdkcontext.appinfo,
				sdkcontext.user, sdkcontext.device.deviceInfo, getClmId()
						+ sdkcontext.msgid, sdkcontext.config.marketId,
				sdkcontext.device.deviceInfo.deviceinfojson(), category_id,
				mPromotion_id, mBrand_id, mChannel, mSort, page.start,
				page.end, "all");
		shoppingItemByClass
				.setItemsByClsServiceLinstener(new ShoppingItemsByClsService.ItemsByClsServiceLinstener() {

					@Override
					public void Start(httptaskresult taskResult) {
						sdkcontext.startLoading(context);
					}

					@Override
					public void Success(httptaskresult taskResult,
							ProductListViewModle viewModle) {
						sdkcontext.endLoading();

						// Code 202 is checked before code 0; any other code, or 0 with a null
						// listinfo, leaves the list unchanged.
						if (viewModle.returnCode == 202) {
							addNoCommodity();
							return;
						}

						if (viewModle.returnCode == 0
								&& viewModle.listinfo != null) {
							showdata(viewModle);
							showBrandInfos(viewModle.listinfo.brandInfos);
							showPromotionInfos(viewModle.listinfo.promotionInfos,
									CLS_POWER_INT);
						}
					}

					@Override
					public void Failure(httptaskresult taskResult) {
						sdkcontext.endLoading();
						page.decrease();
					}
				});// end of setItemsByClsServiceLinstener
		try {
			shoppingItemByClass.getData();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void getdataByKey() {
		if (!haspage())
			return;
		// Sends keywords, an empty second string, the Key* filters, mSort, the page window and
		// "all".
		AsyncShoppingSearchItemsService shoppingSearch = new AsyncShoppingSearchItemsService(
				sdkcontext.config.SERVER_ULE, sdkcontext.appinfo,
				sdkcontext.user, sdkcontext.device.deviceInfo, getClmId()
						+ sdkcontext.msgid, sdkcontext.config.marketId,
				sdkcontext.device.deviceInfo.deviceinfojson(), keywords, "",
				KeyPromotion_id, KeyBrand_id, mSort, page.start, page.end,
				"all");
		shoppingSearch
				.setSearchItemsServiceLinstener(new ShoppingSearchItemsService.SearchItemsServiceLinstener() {

					@Override
					public void Start(httptaskresult taskResult) {
						sdkcontext.startLoading(context);
					}

					@Override
					public void Success(httptaskresult taskResult,
							ProductListViewModle viewModle) {
						sdkcontext.endLoading();

						if (viewModle.returnCode == 202) {
							addNoCommodity();
							return;
						}

						if (viewModle.returnCode == 0
								&& viewModle.listinfo != null) {
							showdata(viewModle);
							showBrandInfos(viewModle.listinfo.brandInfos);
							showPromotionInfos(viewModle.listinfo.promotionInfos,
									KEY_POWER_INT);
						}
					}

					@Override
					public void Failure(httptaskresult taskResult) {
						sdkcontext.endLoading();
						page.decrease();
					}
				});
		try {
			shoppingSearch.getData();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void getdata() {
		if (!haspage())
			return;
		datasore = new AsyncShoppingItemsByStoreService(
				sdkcontext.config.SERVER_ULE, sdkcontext.appinfo,
				sdkcontext.user, sdkcontext.device.deviceInfo, getClmId()
						+ sdkcontext.msgid, sdkcontext.config.marketId,
				sdkcontext.device.deviceInfo.deviceinfojson(), StoreStore_id,
				StorePromotionId, StoreBrandId, mSort, page.start, page.end,
				"all");
		datasore.setItemByStoreServiceLinstener(new ShoppingItemsByStoreService.ItemsByStoreServiceLinstener() {

			@Override
			public void Start(httptaskresult taskResult) {
				sdkcontext.startLoading(context);
			}

			@Override
			public void Success(httptaskresult taskResult, ProductListViewModle viewModle) {
				sdkcontext.endLoading();
				// Tests code 0 before 202, which gives the same outcome as the other fetches
				// because the codes differ.
				if (viewModle.returnCode == 0 && viewModle.listinfo != null) {
					showdata(viewModle);
					showBrandInfos(viewModle.listinfo.brandInfos);
					showPromotionInfos(viewModle.listinfo.promotionInfos,
							STORE_POWER_INT);
				} else if (viewModle.returnCode == 202) {
					addNoCommodity();
				}
			}

			@Override
			public void Failure(httptaskresult taskResult) {
				sdkcontext.endLoading();
				page.decrease();
			}
		});
		try {
			datasore.getData();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 商品列表没商品时候的页面
	private void addNoCommodity() {
		// Removes every child view, the list included, before inflating the empty-list layout into
		// this view.
		this.removeAllViews();
		inflate(getContext(), RLoader.layout(getContext().getPackageName(),
				LIB_PACKAGE_NAME + "v20listattention"), this);
	}

	@Override
	protected void onMyItemSelected(Product prd) {
		// Opens a PrdDetail in the parent container with the current clm id and the product's
		// listId as a string; does nothing when the view has no parent.
		WGTContainer container = (WGTContainer) this.getParent();
		if (container == null)
			return;
		PrdDetail view = (PrdDetail) container.Add(PrdDetail.class);
		view.setClmId(getClmId());
		view.getdata(prd.listId + "");
	}

	@Override
	protected void OnMyNextPage(PrdList prd, Page page) {
		// Fetches the next page in the mode recorded by newFlag, reading the page field rather
		// than the page argument.
		switch (newFlag) {
		case 0:
			getdata();
			break;
		case 1:
			getdataByKey();
			break;
		case 2:
			getdataByClass();
			break;
		case 3:
			getdataByCode();
			break;
		default:
			break;
		}
	}

	private void showPromotionInfos(List<ListPromotionInfo> promotioninfo,
			int power) {
		prdlist.ShowPromotion(promotioninfo, power);
	}

	private void showBrandInfos(List<BrandInfo> brandinfo) {
		prdlist.ShowBrand(brandinfo);
	}

	private void showdata(ProductListViewModle data) {
		// Header, total and products are applied only while the parent is a non-null WGTContainer;
		// page.total takes totalCount before ShowPrds receives the page.
		container = (WGTContainer) this.getParent();
		if (container == null)
			return;
		container.dispatchUleEvent(new UleEventChangeHeader(headerdata(data)));
		page.total = data.listinfo.totalCount;
		prdlist.ShowPrds(data.listinfo.listInfos, page);
	}

	private IHeaderHandler.HeaderData mData = new IHeaderHandler.HeaderData();

	/**
	 * Title defaults to storeid, but a non-empty topTitle wins with the total appended: topTitle
	 * Shoes and totalCount 37 give Shoes(37). The result is also kept in mData for HeaderData().
	 */
	private HeaderData headerdata(ProductListViewModle data) {
		IHeaderHandler.HeaderData ret = new IHeaderHandler.HeaderData();
		ret.Text4Left = "返回";
		ret.Text4Right = "筛选";
		ret.Title = storeid;
		if (topTitle.length() > 0)
			ret.Title = topTitle + "(" + data.listinfo.totalCount + ")";
		mData = ret;
		return ret;
	}

	/**
	 * Takes the title from the first product's listName when listinfo holds at least one item, and
	 * otherwise leaves it unset.
	 */
	private HeaderData BarcodeHeaderdata(ProductListViewModle data) {
		IHeaderHandler.HeaderData ret = new IHeaderHandler.HeaderData();
		ret.Text4Left = "返回";
		if (data.listinfo != null && data.listinfo.listInfos != null
				&& data.listinfo.listInfos.size() > 0) {
			ret.Title = data.listinfo.listInfos.get(0).listName;
		}

		mData = ret;
		return ret;
	}

	/**
	 * Barcode results are shown after a reset with a null page, so page.total is not updated in
	 * this mode.
	 */
	private void showBarcodeData(ProductListViewModle data) {
		container = (WGTContainer) this.getParent();
		if (container == null)
			return;
		container.dispatchUleEvent(new UleEventChangeHeader(
				BarcodeHeaderdata(data)));
		prdlist.reset();
		prdlist.ShowPrds(data.listinfo.listInfos, null);
	}

	/**
	 * Returns the last header built by headerdata or BarcodeHeaderdata and sets its left label
	 * again on each call; the else branch runs only if mData is null.
	 */
	@Override
	public HeaderData HeaderData() {
		if (mData != null) {
			mData.Text4Left = "返回";
			return mData;
		} else {
			IHeaderHandler.HeaderData ret = new IHeaderHandler.HeaderData();
			ret.Text4Left = "返回";
			ret.Text4Right = "筛选";
			ret.Title = storeid;
			if (topTitle.length() > 0)
				ret.Title = topTitle;
			return ret;
		}

	}

	/**
	 * Flips prdCoverCategory and animates prd_Layout by half the display width. With a width of
	 * 1080, switching to false calls onStartAnimation(0, 0, 540, 0, 1500) and switching to true
	 * calls (540, 0, -540, 0, 1500).
	 */
	@Override
	public void OnRightButtonClick(WGTContainer container, HeaderData data) {
		if (prdlist.prdCoverCategory) {
			prdlist.prdCoverCategory = false;
			prd_Layout.onStartAnimation(0, 0, UtilTools
					.getDisplayWidth(getContext()) / 2, 0, 1500);
		} else {
			prdlist.prdCoverCategory = true;
			prd_Layout.onStartAnimation(UtilTools
					.getDisplayWidth(getContext()) / 2, 0, -(UtilTools
					.getDisplayWidth(getContext()) / 2), 0, 1500);
		}
	}

	/**
	 * After the base handling, each scroll change sends the edit header to the parent container
	 * again.
	 */
	@Override
	protected void onChangeScrollViewEvent(int off, int y) {
		super.onChangeScrollViewEvent(off, y);
		WGTContainer container = (WGTContainer) this.getParent();
		if (container == null)
			return;
		container.dispatchUleEvent(new UleEventChangeHeader(
				headerdataforedit()));
	}

	/**
	 * The right label follows prdCoverCategory, so it matches the state last set by
	 * OnRightButtonClick; the left label is the literal show.
	 */
	private HeaderData headerdataforedit() {
		getContext();
		IHeaderHandler.HeaderData ret = new IHeaderHandler.HeaderData();
		if (!prdlist.prdCoverCategory)
			ret.Text4Right = "确定";
		else
			ret.Text4Right = "筛选";
		ret.Text4Left = "show";
		return ret;
	}

	/**
	 * Event 4353 calls the empty onResumeRefresh. Event 3846 must carry a UleEventByAction and
	 * loads that action's listid as a store with empty filters and sort 0. Other events are
	 * ignored.
	 */
	public void UleEventEntry(WGTContainer container, UleEvent event) {
		switch (event.Event) {
		case 4353:
			onResumeRefresh();
			break;

		case 3846:
			UleEventByAction data = (UleEventByAction) event;
			GetStoreData(data.action.listid, "", "", 0);
			break;
		default:
			return;
		}
	}

	private void onResumeRefresh() {
	}
}
