/*
 * Covers writing a product comment. One path goes from a completed order through the comment form
 * to the commentAdd request. The other starts from a product that was not bought, where the form
 * rejects empty input and the server refuses the comment. Each test starts its own stub server and
 * Main. The first test navigates by visible text through the Screen helpers, checks the fields
 * sent, and then finds the new comment in the product's comment query.
 */
package com.norvavel.ule.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;

import com.norvavel.ule.android.ui.WGTContainer;
import com.norvavel.ule.android.ui.wgt.EtComment;
import com.norvavel.ule.android.ui.wgt.Main;
import com.norvavel.ule.android.ui.wgt.OrderDetail;
import com.norvavel.ule.android.ui.wgt.PrdDetail;
import com.norvavel.ule.api.ConstData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Comment on a product from the order detail. */
@RunWith(RobolectricTestRunner.class)
public class CommentTest {
	private StubServer server;
	private Main main;
	private View root;
	private WGTContainer container;

	@Before
	public void setUp() throws Exception {
		server = StubServer.start();
		main = Shop.start();
		root = main.getWindow().getDecorView();
		container = Shop.container(main);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void commentOnABoughtProduct() {
		Shop.view(root, "bt_car").performClick();
		Screen.tap(root, "我的订单");
		Screen.tap(root, "已完成");
		Screen.await(root, "共2件商品");
		// Opens the first completed order.
		Screen.tapRow(Screen.list(container.getCurrentView()), 0);
		Screen.await(root, "纯棉男士T恤");
		Shop.view(container.getCurrentView(), "order_list_prd_info_iv_comment").performClick();

		View form = container.getCurrentView();
		assertTrue(form instanceof EtComment);
		assertEquals("纯棉男士T恤", Shop.<android.widget.TextView>view(form, "et_comment_title").getText().toString());
		// The rating of 4 arrives as the string "4".
		Shop.<RatingBar>view(form, "et_comment_product_quality").setRating(4);
		Shop.<EditText>view(form, "et_commmet_content").setText("味道很好");
		Shop.view(form, "comment_content_submit").performClick();
		Wait.until("back to the order", () -> container.getCurrentView() instanceof OrderDetail);
		StubServer.Req r = server.last(ConstData.API_URL_commentAdd);
		assertEquals("1001", r.get("productId"));
		assertEquals("味道很好", r.get("content"));
		assertEquals("4", r.get("productQuality"));
		// The service rating is never touched, and it is sent as "5".
		assertEquals("5", r.get("serviceQuality"));

		Screen.tap(root, "纯棉男士T恤");
		Wait.until("comments answered", () -> server.last(ConstData.API_URL_commentQuery) != null
				&& server.last(ConstData.API_URL_commentQuery).reply != null); // logged before it is answered
		assertTrue(server.last(ConstData.API_URL_commentQuery).reply.contains("味道很好"));
	}

	@Test
	public void aProductNotBoughtIsRefused() {
		// The product page is added directly, without navigation.
		PrdDetail p = (PrdDetail) container.Add(PrdDetail.class);
		p.getdata("1003");
		// The page's comment query is taken as the sign that the page has loaded.
		Wait.until("product", () -> server.last(ConstData.API_URL_commentQuery) != null);
		Shop.view(root, "vi_large_pic_button_comment").performClick();
		View form = container.getCurrentView();
		assertTrue(form instanceof EtComment);

		// Empty content is rejected with a toast before anything is sent.
		Shop.view(form, "comment_content_submit").performClick();
		assertEquals("请输入评论内容", ShadowToast.getTextOfLatestToast());
		Shop.<EditText>view(form, "et_commmet_content").setText("不错");
		Shop.view(form, "comment_content_submit").performClick();
		Wait.until("refused", () -> ShadowToast.getTextOfLatestToast().startsWith("抱歉"));
		// The regex pulls the return code out of the raw reply text.
		assertEquals("1901", server.last(ConstData.API_URL_commentAdd).reply.replaceAll(".*\"returnCode\":\"(\\d+)\".*", "$1"));
		// After a refusal the form stays open.
		assertTrue(container.getCurrentView() instanceof EtComment);
	}
}
