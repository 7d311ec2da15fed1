/*
 * Drives a product and a store through their favourite lifecycle, against one StubServer shared by
 * the class. Each is added from its own page, then found in the cart's favourites tabs. A swipe of
 * zero distance opens it, and a swipe of -100 deletes it. Every step that talks to the server is
 * followed by answered(), so later assertions read recorded requests and the screens built from
 * their replies in a fixed order.
 */
package com.norvavel.ule.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norvavel.ule.android.ui.WGTContainer;
import com.norvavel.ule.android.ui.wgt.Main;
import com.norvavel.ule.android.ui.wgt.PrdDetail;
import com.norvavel.ule.android.ui.wgt.ShoppingCarMyFarivote;
import com.norvavel.ule.android.ui.wgt.StoreMain;
import com.norvavel.ule.api.ConstData;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Favourite products and stores, listed, opened and deleted by a swipe. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {
	private static StubServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = StubServer.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/**
	 * Waits until the n-th request (counting from 1) to path has a reply. The size check comes
	 * first, so get(n - 1) never runs past the list. n must be at least 1.
	 */
	private static void answered(String path, int n) {
		Wait.until(path, () -> server.requests(path).size() >= n && server.requests(path).get(n - 1).reply != null);
	}

	@Test
	public void favouritesAreListedOpenedAndSwipedAway() {
		Main main = Shop.start();
		View root = main.getWindow().getDecorView();
		WGTContainer container = Shop.container(main);
		PrdDetail p = (PrdDetail) container.Add(PrdDetail.class);
		p.getdata("1001");
		answered(ConstData.API_URL_commentQuery, 1);
		Shop.view(root, "vi_large_pic_addtofvrt").performClick();
		answered(ConstData.API_URL_favoriteAdd, 1);
		Shop.view(root, "vi_large_pic_store").performClick();
		Wait.until("store", () -> container.getCurrentView() instanceof StoreMain);
		// The store's header button opens a popup, and its item 2 adds the store to the
		// favourites.
		Screen.tapHeaderRight(root);
		Screen.tapPopupItem(2);
		answered(ConstData.API_URL_storeFavoriteAdd, 1);

		Shop.view(root, "bt_car").performClick();
		Screen.tap(root, "我的收藏");
		Screen.await(root, "纯棉男士T恤");
		assertNotNull(Screen.find(root, "￥39.00"));
		ListView list = Screen.list(container.getCurrentView());
		// A swipe of zero distance acts as a tap on row 0 and opens the product.
		Screen.swipeRow(list, 0, 0);
		Wait.until("product", () -> container.getCurrentView() instanceof PrdDetail);
		// Count 2, because opening 1001 at the start made the first request for this product.
		answered(ConstData.API_URL_searchItemsByListId, 2);
		assertEquals("1001", server.last(ConstData.API_URL_searchItemsByListId).get("listId"));
		// its comments come last and close the loading overlay, which Back would close first
		Wait.until("product shown", () -> Shop.<TextView>view(root, "vi_large_pic_comm").getText().toString().contains("条"));
		Shop.view(root, "bt_back").performClick();
		assertTrue(container.getCurrentView() instanceof ShoppingCarMyFarivote);
		// Back shows the favourites list again, which queries once more; hence the second
		// favoriteQuery.
		answered(ConstData.API_URL_favoriteQuery, 2);
		Screen.await(root, "纯棉男士T恤");
		Screen.swipeRow(Screen.list(container.getCurrentView()), 0, -100);
		answered(ConstData.API_URL_favoriteDel, 1);
		// The delete sends the item id 100101, not the list id 1001 that opened the page.
		assertEquals("100101", server.last(ConstData.API_URL_favoriteDel).get("itemId"));
		Screen.await(root, "您还没有收藏商品");
		assertEquals("删除成功!", ShadowToast.getTextOfLatestToast());

		// Stores get the same round: the tab shows the follower count, a zero swipe opens the
		// store, and after Back a -100 swipe removes it by storeId.
		Screen.tap(root, "店铺收藏");
		Screen.await(root, "家居服饰旗舰店");
		assertNotNull(Screen.find(root, "收藏人气（121）"));
		Screen.swipeRow(Screen.list(container.getCurrentView()), 0, 0);
		Wait.until("store", () -> container.getCurrentView() instanceof StoreMain);
		Shop.view(root, "bt_back").performClick();
		Screen.swipeRow(Screen.list(container.getCurrentView()), 0, -100);
		answered(ConstData.API_URL_storeFavoriteDel, 1);
		assertEquals("s1", server.last(ConstData.API_URL_storeFavoriteDel).get("storeId"));
		Screen.await(root, "您还没有收藏店铺");
	}
}
