/*
 * Builds a store home page: a grid of one store's products under a welcome header that slides away
 * while the grid is scrolled down and comes back at the top. Loading starts from UleEventEntry
 * event 3846 or from getData(storeid, clmId), which resets paging, installs an empty adapter and
 * fetches the first page from the item search service filtered by store id. The adapter shares the
 * Page object and calls NextPage to fetch later pages into the same grid. The header's right icon
 * toggles a popup menu built from resources whose rows open a store search, a promotion search or
 * add the store to favourites. Clicking a product pushes a PrdDetail view onto the parent
 * WGTContainer.
 */
package com.norvavel.ule.android.ui.wgt;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norvavel.ule.android.RLoader;
import com.norvavel.ule.android.sdkcontext;
import com.norvavel.ule.android.ui.Action;
import com.norvavel.ule.android.ui.IHeaderHandler;
import com.norvavel.ule.android.ui.WGTContainer;
import com.norvavel.ule.android.ui.adapter.Page;
import com.norvavel.ule.android.ui.adapter.StoreMainAdapter;
import com.norvavel.ule.android.ui.adapter.StoreMoreData;
import com.norvavel.ule.android.ui.adapter.onNextPagerListener;
import com.norvavel.ule.android.ui.annotation.Lifestyle;
import com.norvavel.ule.android.ui.annotation.UleEventEntry;
import com.norvavel.ule.android.ui.component.UlePopupWindow;
import com.norvavel.ule.android.util.UtilTools;
import com.norvavel.ule.api.httptaskresult;
import com.norvavel.ule.api.service.ShoppingSearchItemsService;
import com.norvavel.ule.api.service.ShoppingStoreFavoriteAddService;
import com.norvavel.ule.api.service.android.AsyncShoppingSearchItemsService;
import com.norvavel.ule.api.service.android.AsyncShoppingStoreFavoriteAddService;
import com.norvavel.ule.common.domain.Product;
import com.norvavel.ule.common.domain.ProductListViewModle;
import com.norvavel.ule.common.domain.ResultViewModle;
import com.norvavel.ule.util.UleLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * 商家主页
 */
@Lifestyle(life = 1, refresh = 2, trace = 4)
@UleEventEntry(methodName = "UleEventEntry")
public class StoreMain extends RelativeLayout implements IHeaderHandler,
		onNextPagerListener {
	public final static String DES = "StoreMainWGT";
	/** 页面标识* */
	private String clmId = sdkcontext.CLMID_MAIN;

	/**
	 * Id of the store being shown; empty until getData(storeid, clmId) sets it, and both search
	 * rows of the popup do nothing while it is still empty.
	 */
	private String mStoreId = "";

	/** 店铺名称* */
	private TextView storeName_TextView;

	/** 商品展示列表* */
	private GridView mGridView;

	/**
	 * Paging state shared with the adapter through setOnNextPageListener; start and end bound each
	 * search request and total is set from each successful response.
	 */
	protected Page mPage = new Page();

	/**
	 * Welcome header that the scroll listener hides and shows through setAnimation.
	 */
	private RelativeLayout mRelativeLayout;

	/**
	 * Null after reset, so the first setData builds a new adapter over the returned list; later
	 * pages go to the existing adapter through setData.
	 */
	private StoreMainAdapter adapter;

	/**
	 * Created on the first click of a header icon and reused afterwards.
	 */
	private UlePopupWindow mUlepop;

	/**
	 * Popup menu rows, filled once by setMoreData while the view is built.
	 */
	private List<StoreMoreData> mStoreMoreData = new ArrayList<StoreMoreData>();

	/**
	 * Row positions in the popup; the row order comes from the string array, so these values must
	 * follow its order.
	 */
	private final int MORE_SEARCH = 0;
	private final int MORE_ACTION = 1;
	private final int MORE_FARIVOTE = 2;

	private LinearLayout headerRightView;

	/**
	 * Prefix added to every resource name resolved through RLoader.
	 */
	private final String LIB_PACKAGE_NAME = "com_norvavel_ule_android_lib_";

	public StoreMain(Context context) {
		super(context);
		initView();
	}

	public StoreMain(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	/**
	 * Builds the same view as the other constructors; the store to show arrives afterwards through
	 * UleEventEntry or getData.
	 */
	public StoreMain(Context context, Action action) {
		super(context);
		initView();
	}

	/**
	 * Only event 3846 is handled, and it must be a UleEventByAction; the store id is read from the
	 * action's "storeid" parameter and loaded with an empty clmId.
	 */
	public void UleEventEntry(WGTContainer con, UleEvent evt) {
		UleLog.debug(this.toString(), "StoreMain_________________");
		switch (evt.Event) {
		// 通过Action的方式接收商家id，用于构造数据
		case 3846:
			UleEventByAction v = (UleEventByAction) evt;
			getData(v.action.parameters.get("storeid"), "");
			break;
		default:
			break;
		}
	}

	/**
	 * The layout must be inflated before the lookups below, and setHandle needs mGridView to be
	 * set.
	 */
	private void initView() {
		inflate(getContext(), RLoader.layout(getContext().getPackageName(),
				LIB_PACKAGE_NAME + "store_main"), this);
		mRelativeLayout = (RelativeLayout) findViewById(RLoader.id(getContext()
				.getPackageName(), LIB_PACKAGE_NAME
				+ "store_main_rl_welcome"));
		storeName_TextView = (TextView) findViewById(RLoader.id(getContext()
				.getPackageName(), LIB_PACKAGE_NAME
				+ "store_main_tv_store_name"));
		mGridView = (GridView) findViewById(RLoader.id(getContext()
				.getPackageName(), LIB_PACKAGE_NAME + "store_main_gv_content"));
		mGridView.setVerticalFadingEdgeEnabled(false);
		setHandle();
		setMoreData();
	}

	private void setHandle() {
		// Each cell's tag is the adapter's view holder; only cells whose holder has a product open
		// PrdDetail, loaded by that product's listId, and nothing happens when the view has no
		// parent container.
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				StoreMainAdapter.orderlistItemcache vh = (StoreMainAdapter.orderlistItemcache) view
						.getTag();
				if (vh.product != null) {
					WGTContainer con = (WGTContainer) getParent();
					if (con == null) {
						return;
					}
					PrdDetail view2 = (PrdDetail) con.Add(PrdDetail.class);
					if (view2 != null) {
						view2.setClmId(clmId);
						view2.getdata(String.valueOf(vh.product.listId));
					}
				}
			}
		});

		mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Acts only when scrolling stops: past the first item a header that is not GONE
				// slides up by its own height; back at the top a GONE header is made INVISIBLE so
				// it takes its place in the layout again while it slides down.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					if (view.getFirstVisiblePosition() > 0
							&& (mRelativeLayout.getVisibility() == View.VISIBLE || mRelativeLayout
									.getVisibility() == View.INVISIBLE)) {
						setAnimation(0f, -mRelativeLayout.getHeight(), View.GONE);
					} else if (view.getFirstVisiblePosition() == 0
							&& mRelativeLayout.getVisibility() == View.GONE) {
						mRelativeLayout.setVisibility(View.INVISIBLE);
						setAnimation(-mRelativeLayout.getHeight(), 0f,
								View.VISIBLE);
					}
				}
				// Runs on every scroll state change, so the grid is left unfocused and unselected
				// whether or not the header moved.
				mGridView.setFocusable(false);
				mGridView.setFocusableInTouchMode(false);
				mGridView.requestFocus();
				mGridView.requestFocusFromTouch();
				mGridView.setSelected(false);
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});
	}

	/**
	 * Slides the header over 300 ms; the target visibility is applied only when the animation
	 * ends, so the header stays on screen during the slide. Hiding a 120-pixel header animates
	 * from 0 to -120, then sets GONE.
	 */
	private void setAnimation(float fromYDelta, float toYDelta,
			final int Visibility) {
		TranslateAnimation tAnimation = new TranslateAnimation(0, 0, fromYDelta,
				toYDelta);
		tAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
		tAnimation.setDuration(300);
		tAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				mRelativeLayout.setVisibility(Visibility);
				mGridView.setFocusable(false);
				mGridView.setFocusableInTouchMode(false);
				mGridView.requestFocus();
				mGridView.requestFocusFromTouch();
				mGridView.setSelected(false);
			}
		});
		mRelativeLayout.startAnimation(tAnimation);
	}

	/**
	 * Starts a fresh Page and binds an empty adapter to it so the grid is cleared before the new
	 * store loads.
	 */
	public void reset() {
		mPage = new Page();
		adapter = new StoreMainAdapter(getContext(),
				RLoader.layout(getContext().getPackageName(), LIB_PACKAGE_NAME
						+ "store_adapter_item"), new ArrayList<Product>());
		adapter.setOnNextPageListener(this, mPage);
		mGridView.setAdapter(adapter);
		adapter = null;
	}

	/**
	 * The fields must be set before reset and the request, because the request reads mStoreId and
	 * clmId.
	 */
	public void getData(String storeid, String clmId) {
		this.clmId = clmId;
		this.mStoreId = storeid;
		reset();
		getData(true);
	}

	private void setData(List<Product> infos) {
		// The store name is taken from the first product of the page, when the page has one.
		if (!infos.isEmpty()) {
			storeName_TextView.setText(infos.get(0).storeName);
		}
		// The first page builds the adapter over the returned list and attaches it to the grid
		// together with mPage.
		if (adapter == null) {
			adapter = new StoreMainAdapter(getContext(), RLoader.layout(
					getContext().getPackageName(), LIB_PACKAGE_NAME
							+ "store_adapter_item"),
					infos);
			adapter.setOnNextPageListener(this, mPage);
			adapter.notifyDataSetChanged();
			mGridView.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
			adapter.setData(infos);
		}
	}

	/**
	 * Requests items for mStoreId from mPage.start to mPage.end with the first sort option;
	 * loading decides only whether a loading indicator appears when the request starts, so pages
	 * fetched by NextPage load without it.
	 */
	public void getData(final boolean loading) {
		AsyncShoppingSearchItemsService service = new AsyncShoppingSearchItemsService(
				sdkcontext.config.SERVER_ULE, sdkcontext.appinfo,
				sdkcontext.user, sdkcontext.device.deviceInfo,
				clmId + sdkcontext.msgid, sdkcontext.config.marketId,
				sdkcontext.device.deviceInfo.deviceinfojson(), "",
				mStoreId, // storeId
				"", "", UtilTools.mSort[0], mPage.start, mPage.end);
		service.setSearchItemsServiceLinstener(new ShoppingSearchItemsService.SearchItemsServiceLinstener() {

			@Override
			public void Success(httptaskresult task,
					ProductListViewModle result) {
				sdkcontext.endLoading();
				// Code 0 with a list stores the total and shows the page; code 202 shows the
				// server's message; any other result shows a generic toast.
				if (result.returnCode == 0 && result.listinfo != null) {
					mPage.total = result.listinfo.totalCount;
					setData(result.listinfo.listInfos);
				} else if (result.returnCode == 202) {
					sdkcontext.openToast(getContext(), result.returnMessage);
				} else {
					sdkcontext.openToast(getContext(),
							"未获取到相关商品信息，请您稍后尝试");
				}
			}

			@Override
			public void Start(httptaskresult task) {
				if (loading) {
					sdkcontext.startLoading(getContext());
				}
			}

			@Override
			public void Failure(httptaskresult task) {
				sdkcontext.endLoading();
			}
		});
		// An exception while starting the request is only printed, and no toast is shown.
		try {
			service.getData();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public HeaderData HeaderData() {
		return nohavecardata();
	}

	@Override
	public void OnRightButtonClick(WGTContainer con, HeaderData title) {

	}

	/**
	 * Built once and cached. The icon is sized against a 480-pixel-wide screen: at 1080 pixels the
	 * factor is 2.25, giving 108 by 92 pixels after truncation.
	 */
	private View getRightView() {
		if (headerRightView == null) {
			headerRightView = new LinearLayout(getContext());
			headerRightView.setGravity(Gravity.CENTER);

			final ImageView headerRightImage = new ImageView(getContext());
			headerRightImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
			headerRightImage.setImageResource(RLoader.drawable(getContext()
					.getPackageName(), LIB_PACKAGE_NAME + "store_more"));
			headerRightImage.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (mUlepop != null && mUlepop.isShowing()) {
						mUlepop.dismiss();
					} else {
						createPopsWindow(headerRightImage);
					}
				}
			});
			// 根据自己的手机分辩率来放大
			final int totalWidth = getResources().getDisplayMetrics().widthPixels;
			final float density_480 = totalWidth / 480.0f;
			final LinearLayout.LayoutParams layoutparameter = new LinearLayout.LayoutParams(
					(int) (48 * density_480), (int) (41 * density_480));
			headerRightView.addView(headerRightImage, layoutparameter);
		}
		return headerRightView;
	}

	/**
	 * 创建popwindow 实现商户主页右上角辈点击
	 * 
	 * @param imageView
	 */
	private void createPopsWindow(View imageView) {
		// The popup and its listener are created once; each row click dismisses the popup before
		// acting.
		if (null == mUlepop) {
			mUlepop = new UlePopupWindow(getContext());
			mUlepop.setData(mStoreMoreData);
			mUlepop.setWindowLayoutMode(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			mUlepop.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View itemView,
						int position, long id) {
					mUlepop.dismiss();
					// The search row opens StoreSearch for this store; the promotion row opens
					// StoreSearch with the extra argument "8"; the favourite row adds the store to
					// favourites.
					switch (position) {
					case MORE_SEARCH:
						WGTContainer con = (WGTContainer) getParent();
						if (con == null) {
							return;
						}
						StoreSearch view = (StoreSearch) con
								.Add(StoreSearch.class);
						if (view != null && !"".equals(mStoreId)) {
							view.getData(mStoreId, clmId);
						}
						break;
					case MORE_ACTION:
						WGTContainer wgtContainer = (WGTContainer) getParent();
						if (wgtContainer == null) {
							return;
						}
						StoreSearch viewPormation = (StoreSearch) wgtContainer
								.Add(StoreSearch.class);
						if (viewPormation != null && !"".equals(mStoreId)) {
							viewPormation.getData(mStoreId,
									"8", clmId);
						}
						break;
					case MORE_FARIVOTE:
						farivoteStore();
						break;
					default:
						break;
					}
				}
			});
		}
		mUlepop.showAsDropDownEX(imageView);
	}

	/**
	 * Row i takes its name from entry i of the string array and its icon from the property
	 * "store_more_i"; for example row 2 reads "store_more_2". The properties file is read again
	 * for every row.
	 */
	private void setMoreData() {
		mStoreMoreData.clear();
		final String[] strings = getResources().getStringArray(
				RLoader.array(this.getContext().getPackageName(),
						LIB_PACKAGE_NAME + "stringarray"));
		final int size = strings.length;
		for (int i = 0; i < size; i++) {
			StoreMoreData data = new StoreMoreData();
			data.setName(strings[i]);
			data.setR_int(getMoreDataDrawable(getMoreDataProperties()
					.getProperty("store_more_" + i)));
			mStoreMoreData.add(data);
		}
	}

	/**
	 * r starts as the default icon. IllegalArgumentException or SecurityException resolve the
	 * default again, and any other Throwable keeps the default already in r. A missing property
	 * arrives as null, which the concatenation turns into the text null.
	 */
	private int getMoreDataDrawable(final String drawable) {
		int r = RLoader.drawable(getContext().getPackageName(),
				LIB_PACKAGE_NAME + "store_more_action");
		try {
			r = RLoader.drawable(getContext().getPackageName(),
					LIB_PACKAGE_NAME + drawable);
		} catch (IllegalArgumentException e) {
			r = RLoader.drawable(getContext().getPackageName(),
					LIB_PACKAGE_NAME + "store_more_action");
		} catch (SecurityException e) {
			r = RLoader.drawable(getContext().getPackageName(),
					LIB_PACKAGE_NAME + "store_more_action");
		} catch (Throwable e) {
			// keep the default icon
		}
		return r;
	}

	/**
	 * If the asset cannot be opened or read, the error is printed and an empty Properties is
	 * returned, so every lookup yields null. The stream is closed in finally whether loading
	 * succeeded or not.
	 */
	private Properties getMoreDataProperties() {
		Properties properties = new Properties();
		InputStream inputStream = null;
		try {
			inputStream = getContext().getAssets().open(
					"store_more.properties");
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

	/**
	 * Adds the current store to the signed-in user's favourites using the user id and session id;
	 * the loading indicator is always shown at start and ended on success or failure.
	 */
	private void farivoteStore() {
		AsyncShoppingStoreFavoriteAddService service = new AsyncShoppingStoreFavoriteAddService(
				sdkcontext.config.SERVER_ULE, sdkcontext.appinfo,
				sdkcontext.user, sdkcontext.device.deviceInfo,
				clmId + sdkcontext.msgid, sdkcontext.config.marketId,
				sdkcontext.device.deviceInfo.deviceinfojson(),
				sdkcontext.user.userID, sdkcontext.getSessionID(),
				mStoreId);
		service.setStoreFavoriteAddService(new ShoppingStoreFavoriteAddService.StoreFavoriteAddService() {

			@Override
			public void Success(httptaskresult task, ResultViewModle result) {
				sdkcontext.endLoading();
				// A non-zero code shows the server's message; code 0 shows a short success toast.
				if (result == null || result.returnCode != 0) {
					sdkcontext.openToast(getContext(), result.returnMessage);
				} else {
					sdkcontext.endLoading();
					Toast.makeText(getContext(), "收藏成功", Toast.LENGTH_SHORT)
							.show();
				}
			}

			@Override
			public void Start(httptaskresult task) {
				sdkcontext.startLoading(getContext());
			}

			@Override
			public void Failure(httptaskresult task) {
				sdkcontext.endLoading();
			}
		});
		try {
			service.getData();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void NextPage(Page mpage) {
		this.mPage = mpage;
		if (mPage.PageIndex < mPage.PageCount()) {
			mPage.increase();
			Toast.makeText(getContext(),
					mPage.PageIndex + "/" + mPage.PageCount(),
					Toast.LENGTH_SHORT).show();
			getData(false);
		}
	}

	/**
	 * Header with left text "show", free style and a new icon that toggles the popup; the popup is
	 * anchored to whichever icon was clicked.
	 */
	private HeaderData nohavecardata() {

		HeaderData data = new HeaderData();
		final ImageView rightView = new ImageView(getContext());
		rightView.setImageResource(RLoader.drawable(getContext()
				.getPackageName(), LIB_PACKAGE_NAME + "store_more"));
		rightView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mUlepop != null && mUlepop.isShowing()) {
					mUlepop.dismiss();
				} else {
					createPopsWindow(rightView);
				}
			}
		});
		data.Text4Left = "show";
		data.freeStyle = true;
		data.rightView = rightView;
		return data;
	}

}
