/*
 * Checks images from URL to screen. An image view fetches once from the StubServer, and a second
 * view then gets the image at once while the disk cache also holds it. Cache file names are
 * derived from the URL. A file left beside its .xml marker counts as unfinished and is removed.
 * The banner test follows an ad from the ad request through its image, a show track and a click
 * track.
 */
package com.norvavel.ule.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.view.ViewGroup;

import com.norvavel.ule.android.file.fileUtility;
import com.norvavel.ule.android.ui.component.adbar;
import com.norvavel.ule.android.ui.component.image.DrawableCache;
import com.norvavel.ule.android.ui.component.image.ImagePermanentCacheProvider;
import com.norvavel.ule.android.ui.component.image.com_norvavel_ule_android_lib_ImageViewEx;
import com.norvavel.ule.android.ui.component.image.imagataskbase;
import com.norvavel.ule.android.ui.wgt.Main;
import com.norvavel.ule.api.ConstData;

import java.io.File;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import stubserver.StubServer;

/** The file and image caches, and the ad banner that shows its images through them. */
@RunWith(RobolectricTestRunner.class)
public class ImageCacheTest {
	private static StubServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = StubServer.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void storageCard() {
		// Runs before each test, marking external storage as mounted. The disk cache lives under
		// deviceInfo's external cache path.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@Test
	public void anImageIsFetchedOnceThenServedFromTheCaches() {
		Main main = Shop.start();
		String url = server.base() + "/img/probe.png";
		com_norvavel_ule_android_lib_ImageViewEx first = new com_norvavel_ule_android_lib_ImageViewEx(main);
		first.SetRemoteImgUrl(url, imagataskbase.ImageType.O);
		Wait.until("image shown", () -> first.getDrawable() != null);

		com_norvavel_ule_android_lib_ImageViewEx second = new com_norvavel_ule_android_lib_ImageViewEx(main);
		second.SetRemoteImgUrl(url, imagataskbase.ImageType.O);
		assertNotNull(second.getDrawable()); // from memory, at once
		// The disk provider is looked up by the file name taken from the URL, probe.png, and
		// reports SRC_DISK with a loaded object.
		DrawableCache disk = new ImagePermanentCacheProvider(sdkcontext.device.deviceInfo).get("probe.png");
		assertEquals(DrawableCache.SRC_DISK, disk.Src);
		assertNotNull(disk.obj);
		// One request in all: neither the second view nor the disk lookup went to the network.
		assertEquals(1, server.requests("/img/probe.png").size());
	}

	@Test
	public void cacheFileNamesComeFromTheUrlAndAnUnfinishedFileIsDropped() throws Exception {
		// With no query, the last path segment is kept as is. With a query, or a URL ending in a
		// slash, the name is Math.abs of the whole URL's hashCode, in decimal.
		assertEquals("ad_1-b.png", fileUtility.createFileName("http://h/img/ad_1-b.png"));
		String query = "http://h/img/ad.png?v=2";
		assertEquals(String.valueOf(Math.abs(query.hashCode())), fileUtility.createFileName(query));
		assertEquals(String.valueOf(Math.abs("http://h/dir/".hashCode())), fileUtility.createFileName("http://h/dir/"));

		Shop.start();
		File folder = sdkcontext.device.deviceInfo.getExternalcachepath();
		File half = new File(folder, "half.png"), marker = new File(folder, "half.png.xml");
		assertTrue(half.createNewFile() && marker.createNewFile()); // as a download cut short leaves them
		// The .xml marker beside half.png makes get return null and delete both files, instead of
		// serving a partial image.
		assertNull(new ImagePermanentCacheProvider(sdkcontext.device.deviceInfo).get("half.png"));
		assertFalse(half.exists() || marker.exists());
	}

	@Test
	public void theBannerShowsTheStandInsAdsAndTracksThem() {
		Main main = Shop.start();
		adbar bar = new adbar(main);
		// The banner is attached to the activity's content so that it starts loading.
		main.addContentView(bar, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		com_norvavel_ule_android_lib_ImageViewEx image = bar.findViewById(RLoader.id(main.getPackageName(), "AD_IMG"));
		// Waits for the ad image fetched exactly once and for the show track to be answered.
		Wait.until("ad image", () -> server.requests("/img/ad2.png").size() == 1 && server.last(ConstData.Tom_AD_API_TRACK) != null
				&& server.last(ConstData.Tom_AD_API_TRACK).reply != null);
		assertEquals("20454", server.last(ConstData.Tom_AD_API).get("pid"));
		StubServer.Req show = server.last(ConstData.Tom_AD_API_TRACK);
		assertEquals("GET ok", show.method + " " + show.reply);
		// The pid 20454 and the ext prefix srcs:20454_9002 tie the track to the ad that was shown.
		assertTrue(show.get("ext").startsWith("srcs:20454_9002"));

		image.performClick();
		// The click sends another track, now carrying mws_adid, and opens the ad's link in a
		// started activity.
		Wait.until("click tracked", () -> server.last(ConstData.Tom_AD_API_TRACK).get("mws_adid").startsWith("20454_9002"));
		assertEquals("http://www.shop.example/event/digital.html", shadowOf(main).getNextStartedActivity().getDataString());
		((ViewGroup) bar.getParent()).removeView(bar); // stops its rotation timer
	}
}
