/*
 * Follows a product page's store link to that store's home page. A keyword search lists two
 * products, and the first opens its product page. The store link then opens StoreMain for that
 * store, and a product there opens a product page again. Each step waits on the page class shown
 * in WGTContainer and on what the views show, then checks the requests the StubServer recorded.
 */
package com.norvavel.ule.android;

import static com.norvavel.ule.android.SearchTest.headerIcon;
import static com.norvavel.ule.android.SearchTest.tap;
import static com.norvavel.ule.android.SearchTest.until;
import static com.norvavel.ule.android.StoreTest.ids;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.norvavel.ule.android.ui.WGTContainer;
import com.norvavel.ule.android.ui.wgt.Main;
import com.norvavel.ule.android.ui.wgt.PrdDetail;
import com.norvavel.ule.android.ui.wgt.PrdListforStore;
import com.norvavel.ule.android.ui.wgt.StoreMain;
import com.norvavel.ule.api.ConstData;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** A product page's store link opens the store's home (a JVM of its own: StoreMain is a kept page). */
@RunWith(RobolectricTestRunner.class)
public class StoreLinkTest {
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

	/**
	 * Starts Main, waits for login, and keeps the decor view and the page container for the
	 * lookups that follow.
	 */
	private void start() {
		main = Shop.start();
		root = main.getWindow().getDecorView();
		container = Shop.container(main);
	}

	@Test
	public void productPageStoreLinkOpensTheStoreHome() {
		start();
		headerIcon(root);
		((EditText) Shop.view(root, "index_search_bar_edit")).setText("手机");
		tap(root, "search_go");
		until("results", () -> container.getCurrentView() instanceof PrdListforStore
				&& ((ListView) Shop.view(root, "prdlistview_lv_prd")).getChildCount() == 2);
		ListView results = Shop.view(root, "prdlistview_lv_prd");
		// Clicks the first result row, passing the row's own view and position 0.
		results.performItemClick(results.getChildAt(0), 0, 0);
		// the store row shows from the start ("店铺"); its link needs the product, whose store name it then shows
		until("product page", () -> container.getCurrentView() instanceof PrdDetail
				&& "数码专营店".equals(((TextView) Shop.view(root, "vi_large_pic_store_tv")).getText().toString()));

		// The store home searches with storeId s3 and no keyword, and must list three products
		// under the same store name.
		tap(root, "vi_large_pic_store");
		GridView grid = Shop.view(root, "store_main_gv_content");
		until("store home", () -> container.getCurrentView() instanceof StoreMain && grid.getChildCount() == 3);
		StubServer.Req r = server.last(ConstData.API_URL_searchItems);
		assertEquals(Arrays.asList("s3", ""), Arrays.asList(r.get("storeId"), r.get("keyWords")));
		assertEquals("数码专营店", ((TextView) Shop.view(root, "store_main_tv_store_name")).getText().toString());
		assertEquals(Arrays.asList("1005", "1006", "1007"), ids(grid));

		// Taking the count before the click lets the wait tell the new product request apart from
		// the earlier one made for the search result.
		int n = server.requests(ConstData.API_URL_searchItemsByListId).size();
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		until("product page again", () -> container.getCurrentView() instanceof PrdDetail
				&& server.requests(ConstData.API_URL_searchItemsByListId).size() == n + 1);
		assertEquals("1005", server.last(ConstData.API_URL_searchItemsByListId).get("listId"));
	}
}
