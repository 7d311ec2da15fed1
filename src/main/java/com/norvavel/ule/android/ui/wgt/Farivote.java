/*
 * Shows the signed-in user's favorites in a paged list, with an empty-state layout whose button
 * asks the host to go to the index. Nothing loads at construction: the host sets a
 * farivoteEventListener and calls initData, which clears the list and fetches the first page;
 * binddata then builds the adapter with a next-page hook or feeds it later pages. Touches on the
 * list pick a row into the shared field item: a horizontal swipe asks the listener to delete, a
 * tap asks it to open product info. delData reads that same item to build the delete request, and
 * a successful delete reloads from the first page.
 */
package com.norvavel.ule.android.ui.wgt;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.norvavel.ule.android.RLoader;
import com.norvavel.ule.android.sdkcontext;
import com.norvavel.ule.android.ui.IHeaderHandler;
import com.norvavel.ule.android.ui.WGTContainer;
import com.norvavel.ule.android.ui.adapter.CollectionAdapter;
import com.norvavel.ule.android.ui.adapter.Page;
import com.norvavel.ule.android.ui.adapter.onNextPagerListener;
import com.norvavel.ule.api.httptaskresult;
import com.norvavel.ule.api.service.ShoppingDelFavoriteService;
import com.norvavel.ule.api.service.ShoppingFavoriteQueryService;
import com.norvavel.ule.api.service.android.AsyncShoppingDelFavoriteService;
import com.norvavel.ule.api.service.android.AsyncShoppingFavoriteQueryService;
import com.norvavel.ule.common.domain.FavoriteItem;
import com.norvavel.ule.common.domain.FavoriteQueryModle;
import com.norvavel.ule.common.domain.ResultViewModle;

import java.util.ArrayList;

public class Farivote extends RelativeLayout implements onNextPagerListener,IHeaderHandler {

	public static final String DES = "Farivote";

	private ListView listView = null;
	public static final int ID = 901037;
	private final String LIB_PACKAGE_NAME="com_norvavel_ule_android_lib_";
	private CollectionAdapter adt = null;
	public static int Status = 1;
	/**
	 * The row last chosen by touch, click or dialog; delData and the dialog both read it, so it
	 * must be set before either runs.
	 */
	private FavoriteItem item = null;
	/**
	 * Paging window sent with each query; initData replaces it, restarting from the first page.
	 */
	private Page page = null;
	private farivoteEventListener listener ;
	private LinearLayout layout;
	
	private Button farivoteempty_goindex;

	public Farivote(Context context) {
		super(context);
		initView();
		sethandler();
	}

	public Farivote(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
		sethandler();
	}

	public Farivote(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
		sethandler();
	}

	private void initView() {
		// Clears existing children so a repeated init does not stack a second copy of the layout.
		this.removeAllViews();
		inflate(getContext(),RLoader.layout(getContext().getPackageName(), LIB_PACKAGE_NAME + "more_ule_my_collection"),this);
		listView = (ListView) findViewById(RLoader.id(
				getContext().getPackageName(), LIB_PACKAGE_NAME + "more_ule_my_collection_list"));
		farivoteempty_goindex = (Button) findViewById(RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME + "farivote_empty_button"));
		layout = (LinearLayout) findViewById(RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME + "farivote_empty_layout"));
	}
	
	private void sethandler(){
		 // Row gestures are read from raw touches on the list rather than from an item-click
		 // listener.
		 listView.setOnTouchListener(onTouchListener);
		 farivoteempty_goindex.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(listener != null)
				{
					listener.GoIndex();
				}
			}
		});
	}

	

	public void initData() {
		adt = new CollectionAdapter(
				this.getContext(),
				new ArrayList<FavoriteItem>(),
				RLoader.layout(
						getContext().getPackageName(),
						LIB_PACKAGE_NAME + "more_ule_my_collection_list_item"));
		// Shows an empty adapter at once so stale rows disappear, then nulls adt so the next reply
		// builds a fresh adapter with the paging hook.
		listView.setAdapter(adt);
		adt = null;
		page = new Page();
		getData(page);

	}

	private void binddata(FavoriteQueryModle modle) {
		// Integer.parseInt throws NumberFormatException if totalCount is null or not numeric,
		// inside the success callback.
		page.total = Integer.parseInt(modle.totalCount);
		listView.setVisibility(View.VISIBLE);
		// The first reply after initData creates the adapter; later page replies are handed to the
		// existing one through setData.
		if (adt == null) {
			adt = new CollectionAdapter(
					this.getContext(),
					modle.favoriteInfo,
					RLoader.layout(
							getContext().getPackageName(),
							LIB_PACKAGE_NAME + "more_ule_my_collection_list_item"));
			listView.setAdapter(adt);
			// Gives the adapter this widget and the shared page so it can call NextPage when more
			// rows are needed.
			adt.setOnNextPageListener(this, page);
			listView.setAdapter(adt);
		} else {
			adt.setData(modle.favoriteInfo);
		}
	}

	private void error(httptaskresult result) {
		Toast.makeText(this.getContext(), "操作失败", Toast.LENGTH_SHORT).show();
	}

	private void deleteSuccess() {
		// Reloads from the first page so the deleted favorite no longer appears.
		initData();
		Toast.makeText(this.getContext(), "删除成功!", Toast.LENGTH_SHORT).show();
	}

	public void setFarivoteEventListener(
			farivoteEventListener listener) {
		this.listener = listener;
	}

	/**
	 * 获取收藏数据
	 */
	private void getData(Page mPage) {
		// Queries the rows between mPage.start and mPage.end for the current user and session.
		AsyncShoppingFavoriteQueryService service = new AsyncShoppingFavoriteQueryService(
				sdkcontext.config.SERVER_ULE, sdkcontext.appinfo,
				sdkcontext.user, sdkcontext.device.deviceInfo,
				new StringBuilder().append(sdkcontext.msgid).toString(),
				sdkcontext.config.marketId,
				sdkcontext.device.deviceInfo.deviceinfojson(),
				sdkcontext.user.userID, sdkcontext.getSessionID(), mPage.start,
				mPage.end);
		service.setFavoriteQueryServiceLinstener(new ShoppingFavoriteQueryService.FavoriteQueryServiceLinstener() {

			@Override
			public void Success(httptaskresult result, FavoriteQueryModle item) {
				sdkcontext.endLoading();
				// "0000" parses to 0, so only returnCode 0 shows the list; any other code shows
				// the empty-state layout instead.
				if (item.returnCode == Integer.valueOf("0000").intValue()) {
					layout.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
					binddata(item);
				} else {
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
				// A transport failure only shows the error toast and leaves the current list or
				// empty layout as it was.
				error(result);
			}
		});
		try {
			service.getData();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 删除用户收藏
	 */
	public void delData() {
		// Reads listId and itemId from item, so a row must have been chosen before this is called.
		AsyncShoppingDelFavoriteService service = new AsyncShoppingDelFavoriteService(
				sdkcontext.config.SERVER_ULE, sdkcontext.appinfo,
				sdkcontext.user, sdkcontext.device.deviceInfo, ""
						+ sdkcontext.msgid, sdkcontext.config.marketId,
				sdkcontext.device.deviceInfo.deviceinfojson(),
				sdkcontext.user.userID, String.valueOf(item.listId),
				String.valueOf(item.itemId), sdkcontext.getSessionID());
		service.setDelFavoriteServiceLinstener(new ShoppingDelFavoriteService.DelFavoriteServiceLinstener() {

			@Override
			public void Success(httptaskresult result, ResultViewModle item) {
				sdkcontext.endLoading();
				if (item.returnCode == Integer.valueOf("0000").intValue()) {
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

	private AdapterView.OnItemClickListener ItemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			CollectionAdapter.ItemCache cache = (CollectionAdapter.ItemCache) view
					.getTag();
			// The row view's tag must be a CollectionAdapter.ItemCache; a null item skips the
			// dialog.
			item = cache.item;
			if (item == null) {
				return;
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(Farivote.this.getContext());
			builder.setTitle(RLoader.string(getContext().getPackageName(), LIB_PACKAGE_NAME + "prompting"));
			builder.setItems(
					RLoader.array(getContext().getPackageName(), LIB_PACKAGE_NAME + "Collection_opration"),
					dialogListenter);
			builder.show();
		}
	};
	private OnTouchListener onTouchListener = new OnTouchListener() {
		
		// Down coordinates persist in the listener between events so the up event can compare
		// them.
		float x,y,ux,uy;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch(event.getAction()){
			case MotionEvent.ACTION_DOWN:
        		x = event.getX();
        		y = event.getY();
        		break;
        	case MotionEvent.ACTION_UP:
        		ux = event.getX();
        		uy = event.getY();
        		// pointToPosition gives a negative value off any row, which the p1 >= 0 check
        		// rejects.
        		int p1 = listView.pointToPosition((int)x, (int)y);
            	int p2 = listView.pointToPosition((int)ux, (int)uy);
            	// Both ends of the gesture must land on the same row, and that row must exist in
            	// the adapter data.
            	if(p1 == p2){
                	if(p1 >= 0){
                		if(adt.getData() != null && adt.getData().size() > p1){
                			if(listener == null){
                				return false;
                			}
                			item = adt.getData().get(p1);
                			if (item == null) {
                				return false;
                			}
            				// Only horizontal distance counts: down x 200, up x 120 is 80 px, a
            				// delete swipe; 5 px is a tap; 30 px does neither and the event passes
            				// on.
            				if(Math.abs(x - ux) > 50){
            					listener.DeleteData();
                				return true;
                			}
            				if(Math.abs(x - ux) < 10){
            					if(listener != null){
            						listener.gotoPrdInfo(String.valueOf(item.listId));
            					}
            					return true;
            				}
                		}
                	}
            	}
        		break;
        	}
			
			return false;
		}
	};


	DialogInterface.OnClickListener dialogListenter = new DialogInterface.OnClickListener() {

		// which is the tapped entry's index in the options array: 0 opens product info, 1 asks to
		// delete.
		public void onClick(DialogInterface dialog, int which) {

			switch (which) {

			case 0:
				if(listener != null){
					listener.gotoPrdInfo(String.valueOf(item.listId));
				}
				break;
			case 1:
				if(listener != null){
				listener.DeleteData();
				}
				break;
			}
		}
	};

	@Override
	public void NextPage(final Page page) {
		// Posted so the page change and fetch run on the UI thread queue after the adapter's
		// current call returns.
		this.post(new Runnable() {
			
			@Override
			public void run() {
				// The window advances even when no fetch follows: with PageSize 10 and total 25,
				// start 20 still fetches, while start 30 stops.
				page.start = page.start + page.PageSize;
				page.end = page.end + page.PageSize;
				page.PageIndex++;
				if (page.start < page.total) {
					Toast.makeText(
							Farivote.this.getContext(),
							new StringBuilder().append(page.PageIndex)
									.append("/").append(page.PageCount())
									.toString(), Toast.LENGTH_SHORT).show();
					getData(page);
				}
			}
		});		
	}

	
	@Override
	public HeaderData HeaderData() {
		HeaderData data = new HeaderData();
		data.Text4Left = this.getContext().getString(RLoader.string(getContext().getPackageName(), LIB_PACKAGE_NAME + "returntext"));
	    data.Title= this.getContext().getString(RLoader.string(getContext().getPackageName(), LIB_PACKAGE_NAME + "my_fav"));
		return data;
	}

	@Override
	public void OnRightButtonClick(WGTContainer container, HeaderData headerData) {
	}
	
	
	/**
	 * Implemented by the host; the widget only reports the chosen action and leaves navigation and
	 * confirmation to it.
	 */
	public interface farivoteEventListener{
		public void GoIndex();
		public void DeleteData();
		public void gotoPrdInfo(String listID);
	}

}
