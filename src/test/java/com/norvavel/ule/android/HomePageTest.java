/*
 * Starts the shop on its home page and checks what the server's index data builds: a carousel of
 * four images and a wall of five tiles. It also checks that a tile opens its page, and that an
 * item with a code the page does not handle shows a tip.
 */
package com.norvavel.ule.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.norvavel.ule.android.ui.wgt.BrandStreet;
import com.norvavel.ule.android.ui.wgt.Index;
import com.norvavel.ule.android.ui.wgt.Main;
import com.norvavel.ule.common.domain.IndexItem;

import org.json.me.JSONObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

/** The home page shows the server's carousel and tile wall, with their images. */
@RunWith(RobolectricTestRunner.class)
public class HomePageTest {
	private static StubServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = StubServer.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Test
	public void homePageShowsTheSectionsWithTheirImages() {
		Main main = Shop.start();
		Index index = (Index) Shop.container(main).getCurrentView();
		ViewGroup carousel = Shop.view(index, "head_scroll");
		ViewGroup tiles = Shop.view(index, "index_water_fall");
		// Checking the fifth tile's single child and the fourth carousel image's drawable means
		// the content is in, not just the slots.
		Wait.until("tiles loaded", () -> tiles.getChildCount() == 5
				&& ((ViewGroup) tiles.getChildAt(4)).getChildCount() == 1);
		Wait.until("carousel loaded", () -> carousel.getChildCount() == 4
				&& ((ImageView) carousel.getChildAt(3)).getDrawable() != null);
	}

	@Test
	public void aTappedTileOpensItsPageAndAnUnknownCodeShowsTheTip() throws Exception {
		Main main = Shop.start();
		Index index = (Index) Shop.container(main).getCurrentView();
		ViewGroup tiles = Shop.view(index, "index_water_fall");
		Wait.until("tiles shown", () -> tiles.getChildCount() == 5);
		((ViewGroup) tiles.getChildAt(2)).getChildAt(0).performClick(); // 品牌街, code 3
		assertTrue(Shop.container(main).getCurrentView() instanceof BrandStreet);

		// The item carries 9 in attribute2 and an empty attribute3. dispatch answers it with an
		// alert whose message is the index_tip string resource.
		index.dispatch(new IndexItem(new JSONObject("{\"attribute2\":\"9\",\"attribute3\":\"\"}")), "");
		AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(RLoader.string(main.getPackageName(), "com_norvavel_ule_android_lib_index_tip")),
				shadowOf(tip).getMessage().toString());
	}
}
