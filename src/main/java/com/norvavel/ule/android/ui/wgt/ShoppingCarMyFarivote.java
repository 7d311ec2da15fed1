/*
 * Two-tab favourites screen that hosts a product list (`Farivote`) and a store list
 * (`StoreFarivote`) inside a `UleTab`. Clicking a tab title records it in `tabindex` and reloads
 * that tab's data. `loadData`, named by `Bring2front`, reloads whichever tab was last chosen. The
 * children's listeners set `sdkcontext.SRC` to "mycollect" and open product, store or index
 * screens through the parent container. Delete requests are sent as events 3329 and 3330, which
 * come back through `UleEventEntry` to the matching child's `delData`.
 */
package com.norvavel.ule.android.ui.wgt;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.norvavel.ule.android.RLoader;
import com.norvavel.ule.android.sdkcontext;
import com.norvavel.ule.android.ui.IHeaderHandler;
import com.norvavel.ule.android.ui.WGTContainer;
import com.norvavel.ule.android.ui.annotation.Bring2front;
import com.norvavel.ule.android.ui.annotation.Lifestyle;
import com.norvavel.ule.android.ui.annotation.UleEventEntry;
import com.norvavel.ule.android.ui.component.UleTab;

/**
 * 购物车"我的收藏" 的主界面
 * 
 * */
@Bring2front(methodName = "loadData")
@UleEventEntry(methodName = "UleEventEntry")
@Lifestyle(life=1,refresh=2,trace=4)
public class ShoppingCarMyFarivote extends RelativeLayout implements IHeaderHandler
{
	private UleTab mTab;
	private Farivote mFarivote;
	private StoreFarivote mStoreFarivote;
	/* 商品收藏的tab */
	private static final int TAB_1 = 1;
	private static final int TAB_2 = 2;
	/**
	 * Remembers the last selected tab and starts at `TAB_1`. Only `setClickContent` changes it,
	 * and `loadData` reads it.
	 */
	private int tabindex = TAB_1;
	/**
	 * Reassigned from `getParent()` on every `GoIndex` and `DeleteData` call, so it holds the most
	 * recent lookup.
	 */
	private WGTContainer WGTcontainer = null;
	private final String LIB_PACKAGE_NAME = "com_norvavel_ule_android_lib_" ;

	/** mTouch_gesture事件的横坐标 */
	private int startx = 0;
	private int endx = 0;

	public ShoppingCarMyFarivote(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initView();
	}

	public ShoppingCarMyFarivote(Context context)
	{
		super(context);
		initView();
	}

	/**
	 * init_view
	 * 
	 * */
	private void initView()
	{
		inflate(getContext(),
				RLoader.layout(getContext().getPackageName(), LIB_PACKAGE_NAME+"shoppingcart_myorder"), this);
		// Both child views are created here, so they live as long as this screen.
		mTab = (UleTab) findViewById(RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME+"shoppingcar_myorder_tab"));
		// init_tab_1
		mFarivote = new Farivote(getContext());
		mStoreFarivote = new StoreFarivote(getContext());
		// The same key links each tab's title, its content and, in `setHandler`, its click
		// listener.
		setTab(mFarivote, "商品收藏", TAB_1);
		setTab(mStoreFarivote, "店铺收藏", TAB_2);

		setHandler();

	}

	/**
	 * set_tab_check init_view
	 * 
	 * @param view
	 * @param title_String
	 * @param tab_int
	 * */
	private void setTab(View view, String title_String, int tab_int)
	{
		mTab.addTabTitle(title_String, tab_int);
		mTab.addContentView(view, tab_int);
	}

	/**
	 * 设置tab点击事件 init_view
	 * 
	 * */
	private void setHandler()
	{
		mTab.setTabTitleClickLinsteners(TAB_1, new UleTab.UleTabTitleClickLinstener()
		{
			public boolean onClick(View v)
			{
				setFarivoteClick();
				return false;
			}

		});

		mTab.setTabTitleClickLinsteners(TAB_2, new UleTab.UleTabTitleClickLinstener()
		{

			public boolean onClick(View v)
			{
				setStoreFarivoteClick();
				return false;
			}
		});
		setListener();
	}

	/**
	 * initListener
	 * 
	 * **/
	private void setListener()
	{

		mFarivote.setFarivoteEventListener(new Farivote.farivoteEventListener()
		{
			// 获取商品详情
						@Override
						public void gotoPrdInfo(String listID) {
							sdkcontext.SRC="mycollect";
							WGTContainer container=(WGTContainer)getParent();
					        if(container==null)return;
					        // The screen is added through the container first, and then `getdata`
					        // is called on the returned instance with the list id.
					        PrdDetail prdDetail=(PrdDetail)container.Add(PrdDetail.class);
					        prdDetail.getdata(listID);
							
						}
	
				public void GoIndex()
				{
					sdkcontext.SRC="mycollect";
					WGTcontainer = (WGTContainer) getParent();
					if (WGTcontainer == null)
					{
						return;
					}
					WGTcontainer.Add(Index.class);

				}

				public void DeleteData()
				{
					sdkcontext.SRC="mycollect";
					WGTcontainer = (WGTContainer) getParent();
					if (WGTcontainer == null)
					{
						return;
					}
					// Routed back to this screen's `UleEventEntry`, where 3329 calls
					// `mFarivote.delData()`.
					WGTcontainer.dispatchUleEvent(new UleEvent(
							3329));
				}

			});

		mStoreFarivote.setFarivoteEventListener(new StoreFarivote.StoreFarivoteEventListener() {
			
			@Override
			public void gotoStoreInfo(String storeID) {

				WGTContainer container=(WGTContainer)getParent();
		        if(container==null)return;
		        // Here `SRC` is set after the null-parent check, whereas the other callbacks set
		        // it before their check.
		        sdkcontext.SRC="mycollect";
		        StoreMain storeMain=(StoreMain)container.Add(StoreMain.class);
		        storeMain.getData(storeID,"");
					
			}
			
			@Override
			public void GoIndex() {
				sdkcontext.SRC="mycollect";
				WGTcontainer = (WGTContainer) getParent();
				if (WGTcontainer == null)
				{
					return;
				}
				WGTcontainer.Add(Index.class);
				
			}
			
			@Override
			public void DeleteData() {
				sdkcontext.SRC="mycollect";
				WGTcontainer = (WGTContainer) getParent();
				if (WGTcontainer == null)
				{
					return;
				}
				// Event 3330 comes back through `UleEventEntry` to `mStoreFarivote.delData()`.
				WGTcontainer.dispatchUleEvent(new UleEvent(
						3330));
			}
		});
	}

	/**
	 * 设置商品收藏的点击事件 init_view
	 * 
	 * */
	private void setFarivoteClick()
	{
		setClickContent(TAB_1);
	}

	/**
	 * 设置店铺收藏的点击事件 init_view
	 * 
	 * */
	private void setStoreFarivoteClick()
	{
		setClickContent(TAB_2);
	}

	/**
	 * 设置内容显示 init_view
	 * 
	 * */
	private void setClickContent(int Tab)
	{
		// `tabindex` is updated before the data load, so a later `loadData` reloads this tab.
		tabindex = Tab;
		switch (Tab)
		{
			// 显示商品收藏
			case TAB_1:
				mFarivote.initData();
				break;
			// 显示店铺收藏
			case TAB_2:
				mStoreFarivote.initData();
				break;
			default:
				break;
		}
	}

	/**
	 * onrefresh
	 * 
	 * */
	public void loadData()
	{
		// For example, after the store tab was clicked, `tabindex` is 2 and this reloads only
		// `mStoreFarivote`. Any other value does nothing.
		switch (tabindex)
		{
			case TAB_1:
				setFarivoteClick();
				break;
			case TAB_2:
				setStoreFarivoteClick();
				break;
			default:
				break;
		}
	}

	/**
	 * UleEventEntry
	 * 
	 * @param container
	 *            WGTContainer 窗口容器
	 * @param uleEvent
	 *            UleEvent 委托事件
	 */
	public void UleEventEntry(final WGTContainer container,
			final UleEvent uleEvent)
	{
		// Only the two delete codes are handled, and each goes to its own child. Other events are
		// ignored.
		switch (uleEvent.Event)
		{
			case 3329:
				mFarivote.delData();
				break;
			case 3330:
				mStoreFarivote.delData();
				break;
		}
	}

	@Override
	public HeaderData HeaderData() {
		HeaderData headerData = new HeaderData();
		headerData.Text4Left = "show";
		return headerData;
	}

	@Override
	public void OnRightButtonClick(WGTContainer container,
			HeaderData headerData) {

	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent motionEvent)
	{

		// Only `ACTION_DOWN` does anything, by storing its x position in `startx`. Up and move
		// events change no state.
		switch (motionEvent.getAction())
		{
		// 点击事件
			case MotionEvent.ACTION_DOWN:
				// 获取x坐标
				startx = (int) motionEvent.getX();
				break;
			// 离开事件
			case MotionEvent.ACTION_UP:
				break;
			// 移动事件
			case MotionEvent.ACTION_MOVE:
				break;
		}
		// Always returns false, so touch events are never intercepted and keep reaching the child
		// views.
		return false;
	}

}
