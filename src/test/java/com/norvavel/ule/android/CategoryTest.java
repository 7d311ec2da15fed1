/*
 * Exercises the category browser on the search tab: the main category list, the sliding
 * sub-category panel, the product list a sub-category opens, the keyword history that remembers
 * it, and the brand filter and price sort on that list. One stub server serves the whole class, so
 * tests read the newest matching request with server.last rather than relying on counts from zero.
 * Before each test a new Main is started and the search tab opened, and the test waits for five
 * main categories. The helpers reach into Search by child position: child 0 is the main list, and
 * child 1 is the panel whose first child is the sub list.
 */
package com.norvavel.ule.android;

import static com.norvavel.ule.android.SearchTest.headerIcon;
import static com.norvavel.ule.android.SearchTest.listIds;
import static com.norvavel.ule.android.SearchTest.tap;
import static com.norvavel.ule.android.SearchTest.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norvavel.ule.android.ui.WGTContainer;
import com.norvavel.ule.android.ui.wgt.Index;
import com.norvavel.ule.android.ui.wgt.Main;
import com.norvavel.ule.android.ui.wgt.PrdListforStore;
import com.norvavel.ule.android.ui.wgt.Search;
import com.norvavel.ule.android.ui.wgt.SearchKeyHistory;
import com.norvavel.ule.api.ConstData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** Browse categories on the search tab, then a sub-category's products. */
@RunWith(RobolectricTestRunner.class)
public class CategoryTest {
	/**
	 * Static and shared by every test, so its request log builds up across the class.
	 */
	private static StubServer server;
	private Main main;
	private View root;
	private WGTContainer container;
	private Search search;

	@BeforeClass
	public static void startServer() throws Exception {
		server = StubServer.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void openSearchTab() {
		main = Shop.start();
		root = main.getWindow().getDecorView();
		container = Shop.container(main);
		tap(root, "bt_search");
		until("categories", () -> container.getCurrentView() instanceof Search
				&& ((ListView) ((Search) container.getCurrentView()).getChildAt(0)).getChildCount() == 5);
		search = (Search) container.getCurrentView();
	}

	private ListView mainList() {
		return (ListView) search.getChildAt(0);
	}

	private ViewGroup panel() {
		return (ViewGroup) search.getChildAt(1);
	}

	private ListView subList() {
		return (ListView) panel().getChildAt(0);
	}

	/**
	 * Reads the named text of each laid-out row, in screen order.
	 */
	private static List<String> texts(ListView lv, String name) {
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < lv.getChildCount(); i++)
			l.add(((TextView) Shop.view(lv.getChildAt(i), name)).getText().toString());
		return l;
	}

	/** taps a main category and waits for its sub-categories in the open panel */
	private void openCategory(int row, String... subs) {
		mainList().performItemClick(mainList().getChildAt(row), row, 0);
		// The wait needs both the exact sub-category names and the panel slid into view.
		until("sub-categories", () -> texts(subList(), "category_tv_name").equals(Arrays.asList(subs)) && panelOpen());
	}

	private boolean panelOpen() {
		// The panel is moved by its left margin. With a Search width of 480, a margin of 480 means
		// closed and a margin of 0 means open.
		return ((FrameLayout.LayoutParams) panel().getLayoutParams()).leftMargin < search.getWidth();
	}

	private void chooseSub(int row) {
		// The row index is passed as both position and id.
		subList().performItemClick(subList().getChildAt(row), row, row);
		until("products", () -> container.getCurrentView() instanceof PrdListforStore
				&& ((ListView) Shop.view(root, "prdlistview_lv_prd")).getCount() > 0);
	}

	private void back() {
		// The key goes through Main's own key handler rather than container.Back, so the back
		// behaviour under test runs.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void categoryThenSubCategoryListsItsProductsAndIsKeptInHistory() {
		// The first category request, made when the tab opens, is for id 0.
		assertEquals("0", server.last(ConstData.API_URL_getCategoryById).get("catergoryId"));
		assertEquals(Arrays.asList("服装", "数码", "食品", "家居", "图书"), texts(mainList(), "gridview_item_tv"));
		ImageView icon = Shop.view(mainList().getChildAt(0), "gridview_item_iv");
		// The icon is checked by the drawable resource Robolectric recorded it was created from.
		assertEquals(RLoader.drawable(main.getPackageName(), "com_norvavel_ule_android_lib_category_clothing"),
				shadowOf(icon.getDrawable()).getCreatedFromResId());

		openCategory(0, "男装", "女装");
		assertEquals("1", server.last(ConstData.API_URL_getCategoryById).get("catergoryId"));
		chooseSub(0);
		// Choosing the first sub-category of category 1 searches category 11.
		assertEquals("11", server.last(ConstData.API_URL_searchItemsByCls).get("categoryId"));
		assertEquals(Arrays.asList("1001", "1002", "1014"), listIds(root));

		back();
		until("search page", () -> container.getCurrentView() == search);
		// The header icon on the search page opens the keyword page, where the chosen sub-category
		// was stored.
		headerIcon(root);
		until("keyword page", () -> container.getCurrentView() instanceof SearchKeyHistory);
		ViewGroup history = Shop.view(root, "search_ll_hestory");
		TextView entry = (TextView) ((ViewGroup) history.getChildAt(1)).getChildAt(0);
		assertEquals("男装", entry.getText().toString());
		// The count is taken first so the wait can require exactly one new search.
		int n = server.requests(ConstData.API_URL_searchItemsByCls).size();
		entry.performClick();
		until("category searched again", () -> server.requests(ConstData.API_URL_searchItemsByCls).size() == n + 1
				&& container.getCurrentView() instanceof PrdListforStore);
		assertEquals("11", server.last(ConstData.API_URL_searchItemsByCls).get("categoryId"));
		// A search started from history carries this column id.
		assertEquals("Search_1024_hotkey", server.last(ConstData.API_URL_searchItemsByCls).get("clmID"));
	}

	@Test
	public void backClosesTheSubCategoryPanelFirst() {
		openCategory(2, "零食", "茶叶");
		// The first back only slides the panel shut and leaves Search current; the second leaves
		// the tab.
		back();
		until("panel closed", () -> !panelOpen());
		assertEquals(search, container.getCurrentView());
		back();
		until("left the search tab", () -> container.getCurrentView() instanceof Index);
	}

	@Test
	public void brandFilterAndSortKeepTheSubCategory() {
		openCategory(1, "手机", "配件");
		chooseSub(1);
		assertEquals(Arrays.asList("1006", "1007"), listIds(root));
		tap(root, "right_button");
		tap(root, "prdlistview_tv_brand");
		ListView brands = Shop.view(root, "prdlistview_lv_Brand");
		until("brands", () -> brands.getChildCount() == 2);
		// Picks the second of the two brands.
		brands.performItemClick(brands.getChildAt(1), 1, 1);
		until("filtered", () -> "b4".equals(server.last(ConstData.API_URL_searchItemsByCls).get("brandId"))
				&& ((ListView) Shop.view(root, "prdlistview_lv_prd")).getCount() == 1);
		// The category is still sent alongside the brand.
		assertEquals("22", server.last(ConstData.API_URL_searchItemsByCls).get("categoryId"));
		assertEquals(Arrays.asList("1007"), listIds(root));

		int n = server.requests(ConstData.API_URL_searchItemsByCls).size();
		tap(root, "prdlistview_ll_price");
		until("sorted", () -> server.requests(ConstData.API_URL_searchItemsByCls).size() == n + 1);
		StubServer.Req r = server.last(ConstData.API_URL_searchItemsByCls);
		// The price sort sends a new search that keeps both the category and the brand.
		assertEquals(Arrays.asList("22", "b4", "7"), Arrays.asList(r.get("categoryId"), r.get("brandId"), r.get("sort")));
	}
}
