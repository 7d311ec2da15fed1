/*
 * Drives ShareSdk's share popup under Robolectric, with its WeChat and QQ clients replaced by
 * stubs that record what they are handed. A StubServer is started once for the class. Before each
 * test, setUp builds a fresh activity and puts the stubs into ShareSdk's static mWxApi and
 * mTencent, so every ShareSdk created afterwards sends to them. Each test registers, sets the
 * share content, shows the popup, and picks cells from its GridView through grid and pick. The
 * assertions read back what the stubs recorded, the activity's next started intent, the latest
 * toast and whether the popup is still showing.
 */
package com.norvavel.ule.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.norvavel.ule.sharesdk.ShareSdk;
import com.norvavel.ule.sharesdk.ShareSdk.SHARE_ITEM_INDEX;
import com.tencent.connect.auth.QQToken;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * The share popup as an embedding app uses it, with the shop's server there, as the app's
 * start asks it (without it the start's requests fail and are retried from timers after the test).
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
	private static StubServer server;
	/** what the WeChat and QQ clients were handed */
	private final List<SendMessageToWX.Req> wx = new ArrayList<SendMessageToWX.Req>();
	/**
	 * Each Bundle passed to shareToQQ, one per call, read back by keys such as title and
	 * targetUrl.
	 */
	private final List<Bundle> qq = new ArrayList<Bundle>();
	/**
	 * The Tencent stub sets this when getQQToken is called, and the Qzone case takes that as its
	 * sign; volatile makes a write from any thread visible to the Wait.until poll on the test
	 * thread.
	 */
	private volatile boolean qzone;
	/**
	 * Answers both isWXAppInstalled and isWXAppSupportAPI; a test sets it false to reach the
	 * not-installed branch.
	 */
	private boolean wxInstalled = true;
	private Activity activity;

	@BeforeClass
	public static void startServer() throws Exception {
		server = StubServer.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// These are static slots, so they are reassigned for every test; a stub left over from an
		// earlier test would record into that test instance's lists instead of this one's.
		ShareSdk.mWxApi = new IWXAPI() {
			public boolean registerApp(String appId) {
				return true;
			}

			public boolean sendReq(SendMessageToWX.Req req) {
				wx.add(req);
				return true;
			}

			public boolean isWXAppInstalled() {
				return wxInstalled;
			}

			public boolean isWXAppSupportAPI() {
				return wxInstalled;
			}
		};
		// shareToQQ only records and never calls the listener; getQQToken still returns the real
		// token after marking qzone.
		ShareSdk.mTencent = new Tencent() {
			@Override
			public void shareToQQ(Activity a, Bundle params, IUiListener listener) {
				qq.add(params);
			}

			@Override
			public QQToken getQQToken() {
				qzone = true;
				return super.getQQToken();
			}
		};
	}

	private static GridView grid() {
		// The popup is the application's latest PopupWindow, so grid must be called after
		// showPopBottom or showSharePopWindow, and the popup must still be showing.
		PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(w.isShowing());
		// The grid's id is looked up by resource name at run time, in the application's package.
		return (GridView) w.getContentView().findViewById(
				RuntimeEnvironment.getApplication().getResources().getIdentifier("ule_sharesdk_share_layout", "id",
						RuntimeEnvironment.getApplication().getPackageName()));
	}

	private static void pick(GridView g, int position) {
		// No view is passed, and the position doubles as the item id.
		g.performItemClick(null, position, position);
	}

	@Test
	public void readmeExampleSharesToEachTarget() {
		// as in the README
		ShareSdk.register(activity, "qq-app-id", "wx-app-id");
		// The items are given in the order WX, QQ, DX, LINK, and the four cell labels checked
		// below follow that same order.
		ShareSdk share = new ShareSdk(activity, SHARE_ITEM_INDEX.WX, SHARE_ITEM_INDEX.QQ, SHARE_ITEM_INDEX.DX,
				SHARE_ITEM_INDEX.LINK);
		// Every target must carry this link; the last assertion pins it, for listId 1001, to the
		// shop's download page with src=vi and that listId.
		String link = share.viLinkUrl("1001");
		// The image argument is not a URL, yet the WeChat request below must still carry a
		// non-empty thumbnail.
		share.setWXShareInfo("纯棉男士T恤", share.viContent4WX("39.00", "纯棉男士T恤"), "not a url", link);
		share.setQQShare("纯棉男士T恤", "仅售39元", "http://127.0.0.1/p1001.png", link);
		share.setDxContent("纯棉男士T恤 " + link);
		final boolean[] linkClicked = { false };
		share.setIShareLinkClickListener(() -> linkClicked[0] = true);
		share.showPopBottom(activity.getWindow().getDecorView());

		GridView g = grid();
		assertEquals(4, g.getAdapter().getCount());
		String[] names = { "微信", "QQ", "短信", "复制链接" };
		for (int i = 0; i < 4; i++) {
			View cell = g.getAdapter().getView(i, null, g);
			assertEquals(names[i], ((TextView) cell.findViewById(cell.getResources().getIdentifier("item_text", "id",
					activity.getPackageName()))).getText().toString());
		}

		pick(g, 0);
		// The test waits for the WeChat request, but checks the QQ and SMS results right after
		// their picks.
		Wait.until("WeChat request", () -> wx.size() == 1);
		assertEquals(SendMessageToWX.Req.WXSceneSession, wx.get(0).scene);
		assertEquals(link, wx.get(0).message.mediaObject.webpageUrl);
		assertTrue(wx.get(0).message.thumbData.length > 0);

		pick(g, 1);
		assertEquals(1, qq.size());
		assertEquals("纯棉男士T恤", qq.get(0).getString("title"));
		assertEquals(link, qq.get(0).getString("targetUrl"));

		pick(g, 2);
		// Picking SMS starts an ACTION_SENDTO to the bare smsto: URI, with the text from
		// setDxContent as sms_body.
		Intent sms = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:", sms.getData().toString());
		assertEquals("纯棉男士T恤 " + link, sms.getStringExtra("sms_body"));

		// The link cell calls the registered listener and dismisses the popup.
		pick(g, 3);
		assertTrue(linkClicked[0]);
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
		assertEquals("http://www.shop.example/html/downLoad.html?src=vi&listId=1001", link);
	}

	@Test
	public void defaultMenuSharesToTimelineAndQzoneAndNeedsWeChat() {
		ShareSdk.register(activity, "qq-app-id", "wx-app-id");
		// With no items named, the popup holds three cells; the picks below show 0 as the WeChat
		// session, 1 as the WeChat timeline and 2 as Qzone.
		ShareSdk share = new ShareSdk(activity);
		share.setWXShareInfo("t", "c", "not a url", "http://www.shop.example/");
		share.setQZZoneShare("t", "c", "http://127.0.0.1/x.png", "http://www.shop.example/");
		share.showSharePopWindow(activity.getWindow().getDecorView());
		GridView g = grid();
		assertEquals(3, g.getAdapter().getCount());

		pick(g, 1);
		Wait.until("timeline request", () -> wx.size() == 1);
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, wx.get(0).scene);

		pick(g, 2);
		// Ends as soon as the stub's getQQToken has run.
		Wait.until("Qzone share", () -> qzone);

		// With WeChat reported missing, picking it shows a toast and sends nothing, so the list
		// keeps only the timeline request.
		wxInstalled = false;
		pick(g, 0);
		assertEquals("微信客户端未安装，请确认", ShadowToast.getTextOfLatestToast());
		assertEquals(1, wx.size());
	}
}
