/*
 * Drives the product page under Robolectric against a local StubServer and checks both what the
 * page shows and which requests it sends. A fresh server is started before every test and stopped
 * after it. Pages are reached in three ways: from a home tile, through open, or from an action set
 * before the app starts. The helpers loaded and reply block through Wait.until until asynchronous
 * loads have finished, so assertions never read a half-filled page. server.last gives the newest
 * request logged for a path, and its parameters and reply are what the assertions read.
 */
package com.norvavel.ule.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norvavel.ule.android.ui.Action;
import com.norvavel.ule.android.ui.WGTContainer;
import com.norvavel.ule.android.ui.component.IndexWaterFall;
import com.norvavel.ule.android.ui.wgt.Index;
import com.norvavel.ule.android.ui.wgt.Main;
import com.norvavel.ule.android.ui.wgt.PrdDetail;
import com.norvavel.ule.android.ui.wgt.ProductDetail;
import com.norvavel.ule.api.ConstData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** View a product, choose colour, specification and quantity, add it to the cart or favourites. */
@RunWith(RobolectricTestRunner.class)
public class ProductTest {
	/**
	 * Static so that the static helpers such as reply can reach it; it is reassigned before every
	 * test and stopped after it.
	 */
	private static StubServer server;

	@Before
	public void startServer() throws Exception {
		server = StubServer.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** opens a product page as the list pages do (after leaving one that is open) and waits until it shows the product and its comments */
	private static PrdDetail open(WGTContainer c, String listId) {
		// A product page already on top is left first, so Add stacks the new page on a non-product
		// view; the second check handles a Back that only hid the overlay.
		if (c.getCurrentView() instanceof PrdDetail)
			c.Back();
		if (c.getCurrentView() instanceof PrdDetail) // the first press only closed the loading overlay
			c.Back();
		// Add puts the new page on top; getdata then starts the load for this listing id, and
		// loaded waits for it to finish.
		PrdDetail p = (PrdDetail) c.Add(PrdDetail.class);
		p.getdata(listId);
		return loaded(p);
	}

	private static PrdDetail loaded(PrdDetail p) {
		// The heading contains 条 only once the comment count is filled in, as in 商品评论（2条）, and
		// even with no comments it reads （0条）, so this marks the product answer as taken.
		Wait.until("product and comments shown", () -> text(p, "vi_large_pic_comm").contains("条"));
		return p;
	}

	private static String text(View root, String id) {
		return ((TextView) Shop.view(root, id)).getText().toString();
	}

	private static void click(View root, String id) {
		Shop.view(root, id).performClick();
	}

	/**
	 * Passing null as the view and the position as the id is enough to trigger the grid's item
	 * listener, as the item number changing after each pick shows.
	 */
	private static void pick(View root, String grid, int position) {
		((GridView) Shop.view(root, grid)).performItemClick(null, position, position);
	}

	private static JsonObject reply(String path) {
		// The server logs a request before it answers, so this waits for the reply too; only the
		// newest request counts, which is why a repeated call clears the log first.
		Wait.until("reply from " + path, () -> server.last(path) != null && server.last(path).reply != null);
		return JsonParser.parseString(server.last(path).reply).getAsJsonObject();
	}

	@Test
	public void addTwoOfTheChosenItemFromAHomeTile() {
		// Home tile to product page, then to the cart and the description page.
		Main main = Shop.start();
		WGTContainer c = Shop.container(main);
		IndexWaterFall tiles = Shop.view(main.getWindow().getDecorView(), "index_water_fall");
		// Tiles come from the server, so at least two must be there before the second one's first
		// child is tapped.
		Wait.until("home tiles", () -> tiles.getChildCount() >= 2);
		((ViewGroup) tiles.getChildAt(1)).getChildAt(0).performClick(); // 纯棉T恤, action code 1
		Wait.until("product page", () -> c.getCurrentView() instanceof PrdDetail);
		PrdDetail p = loaded((PrdDetail) c.getCurrentView());
		assertEquals("1001", server.last(ConstData.API_URL_searchItemsByListId).get("listId"));
		assertEquals("商品评论（2条）", text(p, "vi_large_pic_comm"));
		assertEquals(2, ((ViewGroup) Shop.view(p, "vi_large_pic_user_comment")).getChildCount());
		assertEquals("家居服饰旗舰店", text(p, "vi_large_pic_store_tv"));
		// The cash-on-delivery label is visible for listing 1001; for 1005 it is GONE.
		assertEquals(View.VISIBLE, Shop.view(p, "vi_large_pic_des_cod_tv").getVisibility());

		// Buy opens the chooser: colour 1 with specification 1 selects item 100104, and one
		// increase takes the quantity from 1 to 2.
		click(p, "vi_large_pic_button_buy");
		pick(p, "vi_large_pic_color", 1); // 蓝色
		pick(p, "vi_large_pic_specification", 1); // L
		assertEquals("100104", text(p, "vi_large_pic_tv_item"));
		click(p, "vi_large_pic_btn_increase_number");
		click(p, "vi_large_pic_addtocar");

		// The addCart answer is awaited before its parameters are read; the badge is updated
		// afterwards, asynchronously, so it needs a wait of its own.
		assertEquals("0000", reply(ConstData.API_URL_addCart).get("returnCode").getAsString());
		assertEquals("100104", server.last(ConstData.API_URL_addCart).get("itemId"));
		assertEquals("2", server.last(ConstData.API_URL_addCart).get("itemCount"));
		TextView badge = Shop.view(main.getWindow().getDecorView(), "carnumber");
		Wait.until("badge", () -> badge.getVisibility() == View.VISIBLE);
		assertEquals("2", badge.getText().toString());
		// The viewCart answer is read to check that the server's cart holds the same item and
		// count.
		JsonObject line = reply(ConstData.API_URL_viewCart).getAsJsonObject("cartInfo").getAsJsonArray("itemInfos").get(0)
				.getAsJsonObject();
		assertEquals(100104, line.get("itemId").getAsInt());
		assertEquals(2, line.get("itemCount").getAsInt());

		// The description opens ProductDetail, whose WebView loads an image path under the
		// server's base URL.
		click(p, "vi_large_pic_des");
		assertTrue(c.getCurrentView() instanceof ProductDetail);
		WebView web = Shop.view(c.getCurrentView(), "webview");
		assertEquals(server.base() + "/img/p1001_desc.png", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void favouriteAndUnfavourite() {
		// One button toggles: the first tap sends favoriteAdd, the second favoriteDel for 100501,
		// the default item of listing 1005.
		PrdDetail p = open(Shop.container(Shop.start()), "1005");
		click(p, "vi_large_pic_addtofvrt");
		assertEquals("0000", reply(ConstData.API_URL_favoriteAdd).get("returnCode").getAsString());
		// Waiting for the add's toast before tapping again makes the second tap act on the
		// favourited state.
		Wait.until("added", () -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
		click(p, "vi_large_pic_addtofvrt");
		assertEquals("0000", reply(ConstData.API_URL_favoriteDel).get("returnCode").getAsString());
		assertEquals("100501", server.last(ConstData.API_URL_favoriteDel).get("itemId"));
		Wait.until("removed", () -> "取消收藏成功!".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void priceFollowsTheChosenColourAndSpecification() {
		PrdDetail p = open(Shop.container(Shop.start()), "1005");
		// Listing 1005 starts on its first colour and first specification: item 100501 at 1299.00,
		// with no cash-on-delivery label.
		assertEquals("100501", text(p, "vi_large_pic_tv_item"));
		assertEquals("￥1299.00", text(p, "vi_large_pic_tv_price"));
		assertEquals(View.GONE, Shop.view(p, "vi_large_pic_des_cod_tv").getVisibility());
		pick(p, "vi_large_pic_specification", 1); // 黑色 64G
		assertEquals("100502", text(p, "vi_large_pic_tv_item"));
		assertEquals("￥1499.00", text(p, "vi_large_pic_tv_price"));
		// A new colour resets the specification to its first entry, so item and price fall back to
		// 100503 at 1299.00.
		pick(p, "vi_large_pic_color", 1); // 白色: the specification goes back to 32G
		assertEquals("100503", text(p, "vi_large_pic_tv_item"));
		assertEquals("￥1299.00", text(p, "vi_large_pic_tv_price"));
		// Colour 1 with specification 1 gives 100504; the price follows the specification, 1499.00
		// here as for colour 0.
		pick(p, "vi_large_pic_specification", 1);
		assertEquals("100504", text(p, "vi_large_pic_tv_item"));
		assertEquals("￥1499.00", text(p, "vi_large_pic_tv_price"));
	}

	@Test
	public void quantityIsCheckedAgainstLimitsAndStock() {
		WGTContainer c = Shop.container(Shop.start());
		// limitWay 4: at least 2, so the box starts at 2
		PrdDetail p = open(c, "1011");
		// The box starts at the listing's minimum, and adding fewer than that is refused with a
		// toast.
		assertEquals("2", text(p, "vi_large_pic_et_num"));
		click(p, "vi_large_pic_btn_decrease_number");
		click(p, "vi_large_pic_addtocar");
		assertEquals("最少购买2件", ShadowToast.getTextOfLatestToast());

		// limitWay 1: at most 2 an order, on the page and in the server's cart; no comments (1902)
		p = open(c, "1010");
		assertEquals("商品评论（0条）", text(p, "vi_large_pic_comm"));
		assertEquals(View.VISIBLE, Shop.view(p, "vi_large_pic_no_comment").getVisibility());
		((EditText) Shop.view(p, "vi_large_pic_et_num")).setText("3");
		click(p, "vi_large_pic_addtocar");
		assertEquals("每单限购2件", ShadowToast.getTextOfLatestToast());
		// Over the per-order limit the page refuses on its own, and no addCart request is logged.
		assertNull(server.last(ConstData.API_URL_addCart));
		click(p, "vi_large_pic_btn_decrease_number");
		click(p, "vi_large_pic_addtocar");
		assertEquals("0000", reply(ConstData.API_URL_addCart).get("returnCode").getAsString());
		// Cleared so that reply reads the second addCart; the server already holds 2 from the
		// first add, so it answers 0504 and the page shows the limit dialog.
		server.clearRequests();
		click(p, "vi_large_pic_addtocar");
		assertEquals("0504", reply(ConstData.API_URL_addCart).get("returnCode").getAsString());
		Wait.until("limit dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("限购2件", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// 3 in stock; 0 is no quantity
		p = open(c, "1009");
		// Cleared so that the final null check covers only this listing: 4 with 3 in stock, and 0,
		// are both refused on the page.
		server.clearRequests();
		((EditText) Shop.view(p, "vi_large_pic_et_num")).setText("4");
		click(p, "vi_large_pic_addtocar");
		assertEquals("库存不足", ShadowToast.getTextOfLatestToast());
		((EditText) Shop.view(p, "vi_large_pic_et_num")).setText("0");
		click(p, "vi_large_pic_addtocar");
		assertEquals("购买数量不正确", ShadowToast.getTextOfLatestToast());
		assertNull(server.last(ConstData.API_URL_addCart));
	}

	@Test
	public void offShelfListingFromAnActionGoesBack() throws Exception {
		// An action naming PrdDetail and listid 1012 is set before start, so the app opens that
		// product page by itself.
		sdkcontext.setAction(new Action("{type:3,clmid:\"" + Action.CLMID_MAIN + "\",wgtid:\"\",url:\"\",listid:\"1012\",wgtclass:\""
				+ PrdDetail.class.getName() + "\",params:\"\"}"));
		WGTContainer c = Shop.container(Shop.start());
		Wait.until("off-shelf dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("该产品已经下架", shadowOf(d).getMessage().toString());
		// The page stays under the dialog until the positive button is pressed; only then does the
		// container go back to Index.
		assertTrue(c.getCurrentView() instanceof PrdDetail);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Wait.until("back home", () -> c.getCurrentView() instanceof Index);
	}
}
