/*
 * Covers a store's pages in the shop. These include the store list reached from a home tile, a
 * store home opened by a host Action, and its more menu with in-store search, promotions and
 * favouriting. They also include paging by twenty and the sort tabs and grid-to-list toggle of
 * in-store search. Tests open a store through startAtStore, reach menu rows through more, and read
 * the in-store search's visible page through storeSearchList and storeCount. Most checks take
 * searches() before an action, wait for exactly one more request, then compare the last request's
 * parameters and the product ids shown.
 */
package com.norvavel.ule.android;

import static com.norvavel.ule.android.SearchTest.headerIcon;
import static com.norvavel.ule.android.SearchTest.listIds;
import static com.norvavel.ule.android.SearchTest.scrollThrough;
import static com.norvavel.ule.android.SearchTest.tap;
import static com.norvavel.ule.android.SearchTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.norvavel.ule.android.ui.Action;
import com.norvavel.ule.android.ui.WGTContainer;
import com.norvavel.ule.android.ui.component.PullToRefreshViewEx;
import com.norvavel.ule.android.ui.component.UleViewPager;
import com.norvavel.ule.android.ui.wgt.Main;
import com.norvavel.ule.android.ui.wgt.PrdDetail;
import com.norvavel.ule.android.ui.wgt.PrdListforStore;
import com.norvavel.ule.android.ui.wgt.StoreMain;
import com.norvavel.ule.android.ui.wgt.StoreSearch;
import com.norvavel.ule.api.ConstData;
import com.norvavel.ule.common.domain.Product;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** A store's home, in-store search and promotions, favouriting a store, a store's product list. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
	private static StubServer server;
	private Main main;
	private View root;
	private WGTContainer container;

	@BeforeClass
	public static void startServer() throws Exception {
		server = StubServer.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	private void start() {
		main = Shop.start();
		root = main.getWindow().getDecorView();
		container = Shop.container(main);
	}

	/** the host opens a store's home with an Action, then starts the shop */
	private void startAtStore(String storeId, int products) {
		// The Action is set before start, so Main opens on this store's home; the wait ends once
		// its grid holds the given number of products.
		Action act = new Action();
		act.wgtclass = StoreMain.class.getName();
		act.parameters.put("storeid", storeId);
		sdkcontext.setAction(act);
		start();
		until("store home", () -> container.getCurrentView() instanceof StoreMain
				&& ((GridView) Shop.view(root, "store_main_gv_content")).getCount() == products);
	}

	/** the store home's "more" menu, item i */
	private void more(int item) {
		headerIcon(root);
		// The menu is the latest popup, and its list must show three rows before the row is
		// clicked. As the tests use them, row 0 is in-store search, row 1 is promotions and row 2
		// is favouriting.
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		until("menu", () -> pop.isShowing() && ((ListView) Shop.view(pop.getContentView(), "pop_body")).getChildCount() == 3);
		ListView menu = Shop.view(pop.getContentView(), "pop_body");
		menu.performItemClick(menu.getChildAt(item), item, item);
	}

	/** the in-store search's current tab: the grid or list inside its pull-to-refresh layout */
	private AbsListView storeSearchList() {
		// ViewPager places page p at a left edge of p times its width, while its child order need
		// not follow page order. The current page is therefore found by its left edge, and null
		// comes back if no child is there.
		ViewGroup pager = ((UleViewPager) Shop.view(root, "store_search_ule_viewpager")).getViewPager();
		int left = ((android.support.v4.view.ViewPager) pager).getCurrentItem() * pager.getWidth();
		for (int i = 0; i < pager.getChildCount(); i++)
			if (pager.getChildAt(i).getLeft() == left)
				return (AbsListView) ((PullToRefreshViewEx) pager.getChildAt(i)).getChildAt(0);
		return null;
	}

	private int storeCount() {
		AbsListView l = storeSearchList();
		// -1 stands for no current page, so any wait on a count keeps polling.
		return l == null ? -1 : l.getCount();
	}

	/** the products a grid or list holds (only for at most five, where reading starts no paging) */
	static List<String> ids(AbsListView v) {
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < v.getCount(); i++)
			l.add(((Product) v.getAdapter().getItem(i)).listId);
		return l;
	}

	private static MotionEvent touch(int action, float y) {
		// A single-pointer event at x 100, with the current uptime as its event time.
		return MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 100, y, 0);
	}

	private int searches() {
		// Counts every searchItems request so far; tests read it before an action and wait for one
		// more.
		return server.requests(ConstData.API_URL_searchItems).size();
	}

	@Test
	public void homeStoreTileListsTheStoreProducts() {
		start();
		until("tiles", () -> ((ViewGroup) Shop.view(root, "index_water_fall")).getChildCount() > 0);
		// the first tile of the data file's index_tiles: 服装馆, action 2.1, store s1
		((ViewGroup) ((ViewGroup) Shop.view(root, "index_water_fall")).getChildAt(0)).getChildAt(0).performClick();
		until("store list", () -> container.getCurrentView() instanceof PrdListforStore
				&& ((ListView) Shop.view(root, "prdlistview_lv_prd")).getCount() > 0);
		// The tile's store s1 is sent as storeId and its four products are listed; the header
		// title ends with that count, (4).
		assertEquals("s1", server.last(ConstData.API_URL_searchItemsByStore).get("storeId"));
		assertEquals(Arrays.asList("1001", "1002", "1011", "1013"), listIds(root));
		assertEquals("家居服饰旗舰店(4)", ((PrdListforStore) container.getCurrentView()).HeaderData().Title);
	}

	@Test
	public void inStoreSearchFindsTheKeywordInThatStoreOnly() {
		startAtStore("s3", 3);
		more(0);
		until("in-store search", () -> container.getCurrentView() instanceof StoreSearch && storeCount() == 3);
		int n = searches();
		((EditText) Shop.view(root, "store_edt")).setText("手机");
		tap(root, "store_search_bar_btn");
		// Both the new request and the shorter list are waited for: three products before the
		// search, two after it.
		until("searched", () -> searches() == n + 1 && storeCount() == 2);
		StubServer.Req r = server.last(ConstData.API_URL_searchItems);
		assertEquals(Arrays.asList("手机", "s3"), Arrays.asList(r.get("keyWords"), r.get("storeId")));
		assertEquals(Arrays.asList("1005", "1007"), ids(storeSearchList()));

		AbsListView list = storeSearchList();
		list.performItemClick(list.getChildAt(0), 0, 0);
		until("product page", () -> container.getCurrentView() instanceof PrdDetail);
		assertEquals("1005", server.last(ConstData.API_URL_searchItemsByListId).get("listId"));
	}

	@Test
	public void storePromotionsShowThePromotedProducts() {
		startAtStore("s3", 3);
		// Promotions is the menu's second row; it searches the store with promotionId 8 and shows
		// two products.
		more(1);
		until("promotions", () -> container.getCurrentView() instanceof StoreSearch && storeCount() == 2);
		StubServer.Req r = server.last(ConstData.API_URL_searchItems);
		assertEquals(Arrays.asList("s3", "8"), Arrays.asList(r.get("storeId"), r.get("promotionId")));
		assertEquals(Arrays.asList("1005", "1006"), ids(storeSearchList()));
	}

	@Test
	public void favouriteTheStoreIsStoredOnce() {
		startAtStore("s2", 3);
		more(2);
		// The first favouriting reports success and sends the store id along with the signed-in
		// user's id.
		until("favourited", () -> ShadowToast.showedToast("收藏成功"));
		assertEquals("s2", server.last(ConstData.API_URL_storeFavoriteAdd).get("storeId"));
		assertEquals(sdkcontext.user.userID, server.last(ConstData.API_URL_storeFavoriteAdd).get("usrId"));

		// Favouriting again still sends a request. The wait needs both the second request and the
		// already-favourited toast, and that reply must hold the quoted 9999.
		more(2);
		until("told", () -> server.requests(ConstData.API_URL_storeFavoriteAdd).size() == 2
				&& ShadowToast.showedToast("该店铺已收藏"));
		assertTrue(server.last(ConstData.API_URL_storeFavoriteAdd).reply.contains("\"9999\""));
	}

	@Test
	public void storeHomeAndInStoreSearchPageByTwenty() {
		startAtStore("s5", 20);
		GridView grid = Shop.view(root, "store_main_gv_content");
		int n = searches();
		scrollThrough(grid);
		// The first page, 0 to 20, holds twenty products. Scrolling to its end asks for start 20
		// and end 40, and the two products left make 22, shown as 2/2.
		until("second page", () -> grid.getCount() == 22);
		assertTrue(ShadowToast.showedToast("2/2"));
		assertEquals(Arrays.asList("20", "40"), Arrays.asList(server.last(ConstData.API_URL_searchItems).get("start"),
				server.last(ConstData.API_URL_searchItems).get("end")));
		scrollThrough(grid);
		// Gives any further request 100 ms of main-looper time to appear before counting; none may
		// follow the last page.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals("no page after the last", n + 1, searches());

		more(0);
		until("in-store search", () -> container.getCurrentView() instanceof StoreSearch && storeCount() == 20);
		AbsListView list = storeSearchList();
		// Moves to the last of the twenty rows so that an upward pull asks for more.
		list.setSelection(19);
		until("at the bottom", () -> list.getLastVisiblePosition() == 19);
		int m = searches();
		PullToRefreshViewEx pull = (PullToRefreshViewEx) list.getParent();
		// A drag from y 300 up to 200 on the pull-to-refresh layout, then a release, loads the
		// next page with the same start and end as on the store home.
		pull.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 300));
		pull.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 200));
		pull.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 200));
		until("pulled up a page", () -> storeCount() == 22);
		assertEquals(m + 1, searches());
		assertEquals(Arrays.asList("s5", "20", "40"), Arrays.asList(server.last(ConstData.API_URL_searchItems).get("storeId"),
				server.last(ConstData.API_URL_searchItems).get("start"), server.last(ConstData.API_URL_searchItems).get("end")));
	}

	@Test
	public void inStoreSortTabsAndListToggle() {
		startAtStore("s3", 3);
		more(0);
		until("in-store search", () -> container.getCurrentView() instanceof StoreSearch && storeCount() == 3);
		// The sort tabs are the first child of the UleViewPager view.
		ViewGroup tabs = (ViewGroup) ((ViewGroup) Shop.view(root, "store_search_ule_viewpager")).getChildAt(0);
		// Tapping a selected tab again flips its sort. Tab 1 sends 1 then 2, and tab 2 sends 7
		// then 8; the product order reverses with each flip. Tab 3 sends 9, and tab 0 sends 0.
		String[][] steps = { // tab, sort sent, products shown
				{ "1", "1", "1005,1006,1007" },
				{ "1", "2", "1007,1006,1005" },
				{ "2", "7", "1007,1006,1005" },
				{ "2", "8", "1005,1006,1007" },
				{ "3", "9", "1007,1006,1005" },
				{ "0", "0", "1005,1006,1007" } };
		for (String[] step : steps) {
			// n is declared inside the loop so the lambda can capture it as effectively final, one
			// value per step.
			int n = searches();
			tabs.getChildAt(Integer.parseInt(step[0])).performClick();
			until("tab " + step[0], () -> searches() == n + 1 && storeCount() == 3);
			assertEquals(step[1], server.last(ConstData.API_URL_searchItems).get("sort"));
			// step[1] names the sort in the failure message.
			assertEquals(step[1], Arrays.asList(step[2].split(",")), ids(storeSearchList()));
		}

		// In-store search starts on the grid; right_layout switches it to a list that keeps the
		// last order, the one from tab 0.
		assertTrue(storeSearchList() instanceof GridView);
		tap(root, "right_layout");
		until("list view", () -> storeSearchList() instanceof ListView);
		assertEquals(Arrays.asList("1005", "1006", "1007"), ids(storeSearchList()));
	}
}
