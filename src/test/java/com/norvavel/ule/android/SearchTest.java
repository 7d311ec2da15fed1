/*
 * Drives keyword search under Robolectric against one StubServer shared by the class, starting the
 * app again before every test. Searches begin from the home search bar or from the keyword page,
 * which is reached through the search tab's header icon. search types a keyword, taps search and
 * waits until a new searchItems request is logged and the result page shows either rows or its
 * no-goods view. until idles the main looper between checks, and counts from server.requests tell
 * a fresh answer from earlier ones. The tests cover hot words, sort tabs, the brand filter,
 * paging, an empty result and the keyword history.
 */
package com.norvavel.ule.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.norvavel.ule.android.ui.WGTContainer;
import com.norvavel.ule.android.ui.component.PrdList;
import com.norvavel.ule.android.ui.wgt.Main;
import com.norvavel.ule.android.ui.wgt.PrdDetail;
import com.norvavel.ule.android.ui.wgt.PrdListforStore;
import com.norvavel.ule.android.ui.wgt.SearchKeyHistory;
import com.norvavel.ule.api.ConstData;
import com.norvavel.ule.common.domain.Product;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Search products by keyword from the home search bar and the search page. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	private static StubServer server;
	/**
	 * Set anew for each test by start, together with the decor view and the container that lookups
	 * and waits use.
	 */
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

	@Before
	public void start() {
		main = Shop.start();
		root = main.getWindow().getDecorView();
		container = Shop.container(main);
	}

	/** Waits, letting frames and animations run, until the condition holds. */
	static void until(String what, BooleanSupplier done) {
		// Idling before each check lets animations and posted callbacks run, which the page
		// changes these tests wait on depend on.
		Wait.until(what, () -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			return done.getAsBoolean();
		});
	}

	/** the products the list holds (only for lists of at most five, where reading starts no paging) */
	static List<String> listIds(View root) {
		// Items are read through the adapter, so products not yet laid out as rows are included
		// too.
		ListView lv = Shop.view(root, "prdlistview_lv_prd");
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < lv.getCount(); i++)
			l.add(((Product) lv.getAdapter().getItem(i)).listId);
		return l;
	}

	/** scrolls the list from its top down row by row, as a finger would */
	static void scrollThrough(AbsListView lv) {
		// Selecting each position in turn, then idling 20 ms, lets the list see its last rows come
		// into view, which is what asks for the next page.
		for (int i = 0; i < lv.getCount(); i++) {
			lv.setSelection(i);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	static void tap(View root, String name) {
		Shop.view(root, name).performClick();
	}

	/**
	 * The first child of the header's right layout is the page's icon: on the home page it shows
	 * the search bar, on the search tab it opens the keyword page.
	 */
	static void headerIcon(View root) {
		((ViewGroup) Shop.view(root, "right_layout")).getChildAt(0).performClick();
	}

	/** search tab, then its header icon: the keyword page */
	private void openSearchPage() {
		tap(root, "bt_search");
		until("search page", () -> container.getCurrentView() instanceof com.norvavel.ule.android.ui.wgt.Search);
		headerIcon(root);
		until("keyword page", () -> container.getCurrentView() instanceof SearchKeyHistory);
	}

	/** types kw into the keyword page and searches; waits for the answer to be shown */
	private PrdListforStore search(String kw) {
		// Counting before typing lets the wait tell this search's request apart from earlier ones
		// made to the same path.
		int n = server.requests(ConstData.API_URL_searchItems).size();
		((EditText) Shop.view(root, "search_bar_edit")).setText(kw);
		tap(root, "search_bar_btn");
		until("searched " + kw, () -> server.requests(ConstData.API_URL_searchItems).size() > n
				&& container.getCurrentView() instanceof PrdListforStore && answered((PrdListforStore) container.getCurrentView()));
		return (PrdListforStore) container.getCurrentView();
	}

	/** the list shows products or "no goods" */
	static boolean answered(PrdListforStore list) {
		// A PrdList as the first child means a list is shown; any other first child is the
		// no-goods view, as noMatchShowsNoGoods reads it, so either case counts as answered.
		return !(list.getChildAt(0) instanceof PrdList) || ((ListView) Shop.view(list, "prdlistview_lv_prd")).getCount() > 0;
	}

	private void back() {
		// Back goes through Main's key handling, as the hardware key would.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void homeSearchBarListsTheMatchesAndOpensOne() {
		// On the home page the header icon shows the home search bar, whose go button sends
		// searchItems with the typed keyWords.
		headerIcon(root);
		((EditText) Shop.view(root, "index_search_bar_edit")).setText("手机");
		tap(root, "search_go");
		until("results", () -> container.getCurrentView() instanceof PrdListforStore
				&& ((ListView) Shop.view(root, "prdlistview_lv_prd")).getChildCount() == 2);
		assertEquals("手机", server.last(ConstData.API_URL_searchItems).get("keyWords"));
		assertEquals(Arrays.asList("1005", "1007"), listIds(root));

		ListView lv = Shop.view(root, "prdlistview_lv_prd");
		View row = lv.getChildAt(0);
		assertEquals("智能手机X1", ((TextView) Shop.view(row, "product_list_name")).getText().toString());
		// Tapping the first row opens the product page, which asks for listing 1005.
		lv.performItemClick(row, 0, 0);
		until("product page", () -> container.getCurrentView() instanceof PrdDetail
				&& server.last(ConstData.API_URL_searchItemsByListId) != null);
		assertEquals("1005", server.last(ConstData.API_URL_searchItemsByListId).get("listId"));
	}

	@Test
	public void searchPageShowsHotWordsAndSearchesTheTypedOne() {
		openSearchPage();
		// The first child of search_ll_key is not a word row, so more than one child means the
		// words have arrived; the word shown must appear quoted in the getKeywords reply.
		until("hot words", () -> ((ViewGroup) Shop.view(root, "search_ll_key")).getChildCount() > 1);
		String reply = server.last(ConstData.API_URL_getKeywords).reply;
		TextView hot = (TextView) ((ViewGroup) ((ViewGroup) Shop.view(root, "search_ll_key")).getChildAt(1)).getChildAt(0);
		assertTrue(hot.getText() + " in " + reply, reply.contains("\"" + hot.getText() + "\""));

		PrdListforStore list = search("T恤");
		until("rows", () -> ((ListView) Shop.view(root, "prdlistview_lv_prd")).getChildCount() == 1);
		assertEquals(Arrays.asList("1001"), listIds(root));
		// The title gives the keyword with the count of results: one match for T恤.
		assertEquals("T恤(1)", list.HeaderData().Title);

		back();
		until("back on the keyword page", () -> container.getCurrentView() instanceof SearchKeyHistory);
		hot = (TextView) ((ViewGroup) ((ViewGroup) Shop.view(root, "search_ll_key")).getChildAt(1)).getChildAt(0);
		String word = hot.getText().toString();
		// Tapping a hot word searches it directly, with nothing typed.
		hot.performClick();
		until("hot word searched", () -> container.getCurrentView() instanceof PrdListforStore
				&& word.equals(server.last(ConstData.API_URL_searchItems).get("keyWords")));
	}

	@Test
	public void sortTabsAskAndShowEachOrder() {
		openSearchPage();
		search("士");
		until("rows", () -> ((ListView) Shop.view(root, "prdlistview_lv_prd")).getCount() == 4);
		String[][] steps = { // tab, sort sent, products shown
				{ "prdlistview_ll_sale", "2", "1004,1003,1002,1001" },
				{ "prdlistview_ll_sale", "1", "1001,1002,1003,1004" },
				{ "prdlistview_ll_price", "7", "1001,1002,1004,1003" },
				{ "prdlistview_ll_price", "8", "1003,1004,1002,1001" },
				{ "prdlistview_ll_new", "9", "1004,1003,1002,1001" },
				{ "prdlistview_ll_moods", "0", "1001,1002,1003,1004" },
				{ "prdlistview_ll_price", "7", "1001,1002,1004,1003" } };
		// Each tap sends a fresh request; the same tab twice flips its order (sale 2 then 1, price
		// 7 then 8), and price after other tabs starts again at 7.
		for (String[] step : steps) {
			int n = server.requests(ConstData.API_URL_searchItems).size();
			tap(root, step[0]);
			until(step[0] + " answered", () -> server.requests(ConstData.API_URL_searchItems).size() > n
					&& ((ListView) Shop.view(root, "prdlistview_lv_prd")).getCount() == 4);
			// The tab name is the message, so a failure shows which step went wrong.
			assertEquals(step[0], step[1], server.last(ConstData.API_URL_searchItems).get("sort"));
			assertEquals(step[0], "士", server.last(ConstData.API_URL_searchItems).get("keyWords"));
			assertEquals(step[0] + " " + step[1], Arrays.asList(step[2].split(",")), listIds(root));
		}
	}

	@Test
	public void filterPanelBrandSearchesAgain() {
		openSearchPage();
		PrdListforStore list = search("手机");
		until("rows", () -> ((ListView) Shop.view(root, "prdlistview_lv_prd")).getCount() == 2);
		// The right header button opens the filter panel; choosing the second brand, 居家宝, searches
		// again with brandId b4 and the same keyword, leaving only 1007.
		tap(root, "right_button");
		tap(root, "prdlistview_tv_brand");
		ListView brands = Shop.view(root, "prdlistview_lv_Brand");
		until("brands", () -> brands.getChildCount() == 2);
		assertEquals("居家宝", ((TextView) brands.getChildAt(1)).getText().toString());
		brands.performItemClick(brands.getChildAt(1), 1, 1);
		until("filtered", () -> "b4".equals(server.last(ConstData.API_URL_searchItems).get("brandId"))
				&& ((ListView) Shop.view(root, "prdlistview_lv_prd")).getCount() == 1);
		assertEquals("手机", server.last(ConstData.API_URL_searchItems).get("keyWords"));
		assertEquals(Arrays.asList("1007"), listIds(root));
		assertEquals("手机(1)", list.HeaderData().Title);
	}

	@Test
	public void pagingShowsPageOfPagesThenStopsAfterTheLast() {
		openSearchPage();
		search("图书");
		ListView lv = Shop.view(root, "prdlistview_lv_prd");
		// The first page holds 20 products, requested from start 0.
		until("first page", () -> lv.getCount() == 20);
		assertEquals("0", server.last(ConstData.API_URL_searchItems).get("start"));
		int n = server.requests(ConstData.API_URL_searchItems).size();

		// Reaching the end asks for start 20 to end 40; the server returns 2 more, so 22 in all
		// and a 2/2 toast.
		scrollThrough(lv);
		until("second page", () -> lv.getCount() == 22);
		assertTrue(ShadowToast.showedToast("2/2"));
		assertEquals(n + 1, server.requests(ConstData.API_URL_searchItems).size());
		assertEquals("20", server.last(ConstData.API_URL_searchItems).get("start"));
		assertEquals("40", server.last(ConstData.API_URL_searchItems).get("end"));

		// Scrolling to the end again shows the last-page toast and sends no further request, so
		// the count stays at n + 1.
		scrollThrough(lv);
		until("last page told", () -> ShadowToast.showedToast("已经是最后一页了"));
		assertEquals(n + 1, server.requests(ConstData.API_URL_searchItems).size());
	}

	@Test
	public void noMatchShowsNoGoods() {
		openSearchPage();
		PrdListforStore list = search("没有这种东西");
		// The result page then holds a single child whose first child is the no-goods text.
		assertEquals(1, list.getChildCount());
		View empty = ((ViewGroup) list.getChildAt(0)).getChildAt(0);
		assertEquals("没有找到相关商品", ((TextView) empty).getText().toString());
	}

	@Test
	public void historyKeepsTheTenNewestOnce() {
		// Eleven different keywords are searched, and 词11 once more at the end; the history keeps
		// the newest ten, from 词11 down to 词2, each only once.
		openSearchPage();
		List<String> typed = new ArrayList<String>();
		for (int i = 1; i <= 11; i++) {
			String kw = "词" + i;
			typed.add(kw);
			search(kw);
			back();
			until("keyword page", () -> container.getCurrentView() instanceof SearchKeyHistory);
		}
		search("词11");
		back();
		until("keyword page", () -> container.getCurrentView() instanceof SearchKeyHistory);

		List<String> shown = new ArrayList<String>();
		ViewGroup history = Shop.view(root, "search_ll_hestory");
		// Row 0 of search_ll_hestory holds no keywords and is skipped; each later row holds
		// keyword TextViews in display order.
		for (int r = 1; r < history.getChildCount(); r++)
			for (int i = 0; i < ((ViewGroup) history.getChildAt(r)).getChildCount(); i++)
				shown.add(((TextView) ((ViewGroup) history.getChildAt(r)).getChildAt(i)).getText().toString());
		// 词2 to 词11 reversed, newest first, since 词1 dropped out and the repeated 词11 is not
		// listed twice.
		List<String> expected = new ArrayList<String>(typed.subList(1, 11));
		java.util.Collections.reverse(expected);
		assertEquals(expected, shown);
	}
}
