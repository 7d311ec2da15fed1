/*
 * Shows the user's favorite stores as a paged list fetched from a remote query service, with an
 * empty-state layout and button when nothing comes back. initData and deleteSuccess reset the list
 * and Page and call getData, whose Success callback hands rows to binddata. binddata builds the
 * adapter and registers this as its next-page handler, so NextPage advances the shared Page window
 * and fetches again. The list's touch listener stores the touched row in item and tells the host
 * to delete or open it, and delData then removes the store held in item. isFirst is shared by the
 * callbacks and decides whether initData reloads.
 */
package com.norvavel.ule.android.ui.wgt;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.norvavel.ule.android.RLoader;
import com.norvavel.ule.android.sdkcontext;
import com.norvavel.ule.android.ui.IHeaderHandler;
import com.norvavel.ule.android.ui.WGTContainer;
import com.norvavel.ule.android.ui.adapter.Page;
import com.norvavel.ule.android.ui.adapter.StoreFarivoteAdapter;
import com.norvavel.ule.android.ui.adapter.onNextPagerListener;
import com.norvavel.ule.api.httptaskresult;
import com.norvavel.ule.api.service.ShoppingStoreFavoriteDelService;
import com.norvavel.ule.api.service.ShoppingStoreFavoriteQueryService;
import com.norvavel.ule.api.service.android.AsyncShoppingStoreFavoriteDelService;
import com.norvavel.ule.api.service.android.AsyncShoppingStoreFavoriteQueryService;
import com.norvavel.ule.common.domain.ResultViewModle;
import com.norvavel.ule.common.domain.StoreFavoriteViewModle;
import com.norvavel.ule.common.domain.StoreFavoriteViewModle.FavoriteStoreItem;

import java.util.ArrayList;
import java.util.List;

public class StoreFarivote extends RelativeLayout implements
		onNextPagerListener, IHeaderHandler {
	private final String LIB_PACKAGE_NAME = "com_norvavel_ule_android_lib_";
	public static final String DES = "StoreFarivoteWGT";
	public  ListView listView = null;
	public static final int ID = 901037;
	private StoreFarivoteAdapter adt = null;
	/**
	 * Row picked by the last completed gesture; delData sends its storeId, so it is null until a
	 * row has been swiped or tapped.
	 */
	private FavoriteStoreItem item = null;
	/**
	 * Paging window handed to the adapter in binddata; each reset replaces it with a new Page.
	 */
	private Page page = null;
	private Button farivoteempty_goindex;
	private LinearLayout layout;
	private StoreFarivoteEventListener listener;
	//判断商品是否收藏为空
	private boolean isFirst = true;
	public interface StoreFarivoteEventListener {
		void GoIndex();
		void DeleteData();
		void gotoStoreInfo(String storeid);
	}

	public StoreFarivote(Context context) {
		super(context);
		initView();
		sethandler();
	}

	public StoreFarivote(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
		sethandler();
	}

	public StoreFarivote(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
		sethandler();
	}

	private void initView() {
		// Clears any children first so this layout holds only the inflated tree.
		this.removeAllViews();
		inflate(getContext(), RLoader.layout(getContext().getPackageName(),
				LIB_PACKAGE_NAME + "store_farivote"), this);
		listView = (ListView) findViewById(RLoader.id(getContext()
				.getPackageName(), LIB_PACKAGE_NAME + "store_farivote_list"));
		farivoteempty_goindex = (Button) findViewById(RLoader.id(getContext()
				.getPackageName(), LIB_PACKAGE_NAME
				+ "store_farivote_button_empty"));
		layout = (LinearLayout) findViewById(RLoader.id(getContext()
				.getPackageName(), LIB_PACKAGE_NAME
				+ "store_farivote_layout_empty"));

		
	}

	private void sethandler() {
		listView
				.setOnTouchListener(onTouchListener);
		farivoteempty_goindex.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.GoIndex();
				}
			}
		});
	}

	/**
	 * Only runs while isFirst is true, meaning no non-empty result yet or the last one was empty
	 * or failed, so repeated calls after a good load do nothing.
	 */
	public void initData() {
//		执行绑定数据操作之前加个判断
		if (isFirst) {
//			背景开始,不添加任何数据
			adt = new StoreFarivoteAdapter(getContext(), new ArrayList<FavoriteStoreItem>(), RLoader.layout(getContext().getPackageName(),
					LIB_PACKAGE_NAME + "store_farivote_list_item"));
			listView.setAdapter(adt);
			// The empty adapter stays on the list while loading, but adt is cleared so binddata
			// takes its create branch and wires in the new Page.
			adt = null;
			page = new Page();
			getData(page, true);
		}
		
	
	}

	private void binddata(List<FavoriteStoreItem> modle) {
		listView.setVisibility(View.VISIBLE);
		if (adt == null) {
			adt = new StoreFarivoteAdapter(getContext(), modle, RLoader.layout(getContext().getPackageName(),
					LIB_PACKAGE_NAME + "store_farivote_list_item"));
			listView.setAdapter(adt);
			// Registers this with the current page object, which NextPage then changes in place.
			adt.setOnNextPageListener(this, page);
			listView.setAdapter(adt);
		} else {
			// Later loads from NextPage pass only the new page's rows; how they join the existing
			// ones is up to the adapter.
			adt.setData(modle);
		}
	}

	private void error(httptaskresult result) {
		Toast.makeText(getContext(), "操作失败", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Same reset as initData but unconditional, so the list reloads from the first page after a
	 * delete.
	 */
	private void deleteSuccess() {

		adt = new StoreFarivoteAdapter(getContext(), new ArrayList<FavoriteStoreItem>(), RLoader.layout(getContext().getPackageName(),
				LIB_PACKAGE_NAME + "store_farivote_list_item"));
		listView.setAdapter(adt);
		adt = null;
		page = new Page();
		getData(page, true);
		Toast.makeText(getContext(), "删除成功!", Toast.LENGTH_SHORT).show();

	}

	public void setFarivoteEventListener(StoreFarivoteEventListener l) {
		this.listener = l;
	}

	// 获取收藏的店铺信息
	private void getData(Page mPage, boolean isfirst) {
		// The request covers mPage.start to mPage.end, while the callbacks update the page field.
		AsyncShoppingStoreFavoriteQueryService service = new AsyncShoppingStoreFavoriteQueryService(
				sdkcontext.config.SERVER_ULE,
				sdkcontext.appinfo,
				sdkcontext.user,
				sdkcontext.device.deviceInfo,
				"storefarivote" + sdkcontext.msgid,
				sdkcontext.config.marketId,
				sdkcontext.device.deviceInfo.deviceinfojson(),
				sdkcontext.user.userID,
				sdkcontext.getSessionID(), mPage.start, mPage.end);
		service.setStoreFavoriteQueryServiceLinstener(new ShoppingStoreFavoriteQueryService.StoreFavoriteQueryServiceLinstener() {
			public void Success(httptaskresult result, StoreFavoriteViewModle model) {
				sdkcontext.endLoading();
				// "0000" parses to 0, so success needs return code 0 and at least one row; code 0
				// with zero rows still shows the empty layout and sets isFirst so the next
				// initData reloads.
				if ((model.returnCode == Integer.valueOf("0000").intValue()) && (model != null) && (model.favoriteInfo != null) && (model.favoriteInfo.size() > 0)) {
					isFirst = false;
					// Stored so NextPage stops requesting once start reaches this count.
					page.total = Integer.parseInt(model.totalCount);
					layout.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
					binddata(model.favoriteInfo);
				} else {
					isFirst = true;
					layout.setVisibility(View.VISIBLE);
					listView.setVisibility(View.GONE);
				}
				
			}

			@Override
			public void Start(httptaskresult result) {
				sdkcontext.startLoading(getContext());

			}
			@Override
			public void Failure(httptaskresult result) {
				sdkcontext.endLoading();
				// Lets a later initData retry the first load.
				isFirst = true;
				error(result);
			}
		});
		// Exceptions raised while starting the request are only printed, with no message to the
		// user.
		try {
			service.getData();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Expects item to have been set by the touch listener, for example when called from the
	 * DeleteData callback; on return code 0 the list resets and reloads.
	 */
	public void delData() {
		AsyncShoppingStoreFavoriteDelService service = new AsyncShoppingStoreFavoriteDelService(
				sdkcontext.config.SERVER_ULE,
				sdkcontext.appinfo,
				sdkcontext.user,
				sdkcontext.device.deviceInfo,
				"storefarivote" + sdkcontext.msgid,
				sdkcontext.config.marketId,
				sdkcontext.device.deviceInfo.deviceinfojson(),
				sdkcontext.user.userID,
				sdkcontext.getSessionID(),
				String.valueOf(item.storeId));
		service.setStoreFavoriteDelServiceLinstener(new ShoppingStoreFavoriteDelService.StoreFavoriteDelServiceLinstener() {
			public void Success(httptaskresult result, ResultViewModle model) {
				sdkcontext.endLoading();
				if (model.returnCode == Integer.valueOf("0000").intValue()) {
					deleteSuccess();
				} else {
					error(result);
				}
			}
			@Override
			public void Start(httptaskresult result) {
				sdkcontext.startLoading(getContext());
			}
			@Override
			public void Failure(httptaskresult result) {
				sdkcontext.endLoading();
				error(result);
			}
		});

		try {
			service.getData();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private android.view.View.OnTouchListener onTouchListener = new android.view.View.OnTouchListener() {
		// Down position in x,y and up position in ux,uy, kept between the two events.
		float x, y, ux, uy;

		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				x = event.getX();
				y = event.getY();
				break;
			case MotionEvent.ACTION_UP:
				ux = event.getX();
				uy = event.getY();
				int p1 = listView.pointToPosition((int) x, (int) y);
				int p2 = listView.pointToPosition((int) ux, (int) uy);
				// Down and up must land on the same row; pointToPosition returns -1 off the rows,
				// which this rejects.
				if (p1 == p2 && p1 >= 0) { 
					if (adt.getData() != null && adt.getData().size() > p1) { 
						if (listener != null) {
							item = adt
									.getData().get(p1);
							if(item == null){
								return false;
							}
							// Down at x=300 and up at x=220 gives 80, a left swipe, so delete is
							// requested; a drift under 10 px either way counts as a tap; anything
							// else, such as a 30 px or rightward drag, returns false.
							if (x-ux > 50) { // 左划
								listener.DeleteData();
								return true;
							} else {
								if((Math.abs(x-ux))<10){
									if (listener != null) {
										listener.gotoStoreInfo(String.valueOf(item.storeId));
										return true;
									}
								}
							}
						} 
					}
				}
			}
			return false;
		}
	};

	@Override
	public void NextPage(Page page) {
		// With start 0, end 10 and PageSize 10 the window becomes 10 to 20 and the index goes up
		// by one; the counters advance even when start has passed total and nothing is fetched.
		page.start += page.PageSize;
		page.end += page.PageSize;
		page.PageIndex += 1;
		if (page.start < page.total) {
			Toast.makeText(
					getContext(),
					String.valueOf(page.PageIndex) + "/" + page.PageCount(), Toast.LENGTH_SHORT)
					.show();
			getData(page, false);
		}
	}

	@Override
	public HeaderData HeaderData() {
		// Header with "show" as its left text.
		HeaderData d = new HeaderData();
		d.Text4Left = "show";
		return d;
	}

	@Override
	public void OnRightButtonClick(WGTContainer wgtContainer,
			HeaderData headerData) {

	}


	/**
	 * Never intercepts, so the list and its touch listener see every gesture.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return false;
	}
}
