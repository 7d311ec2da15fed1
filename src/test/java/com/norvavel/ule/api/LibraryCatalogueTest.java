/*
 * Drives the library's catalogue, app store, version and launch services and checks the data each
 * one answers with. Every test builds a service from the inherited base(), app, anon and device
 * values and runs it through the inherited ok(...) or call(...) helpers. A successful reply is
 * read through json() or a parsed view model from item(). In this file call(...) is used only
 * where a non-zero code is expected, and that code is read through code(). The app store test also
 * runs an AsyncAppStore, which reports only through its state field and the server's record.
 */
package com.norvavel.ule.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.norvavel.ule.api.service.baseservice;
import com.norvavel.ule.api.service.android.AsyncAppStore;
import com.norvavel.ule.api.service.android.AsyncAppStoreDownLogService;
import com.norvavel.ule.api.service.android.AsyncAppStoreGetDirService;
import com.norvavel.ule.api.service.android.AsyncAppStoreGetPrdDetailService;
import com.norvavel.ule.api.service.android.AsyncAppStoreGetPrdListService;
import com.norvavel.ule.api.service.android.AsyncShoppingGetCategoryService;
import com.norvavel.ule.api.service.android.AsyncShoppingGetIndexKeyService;
import com.norvavel.ule.api.service.android.AsyncShoppingGetItemDetailService;
import com.norvavel.ule.api.service.android.AsyncShoppingGetLaunchActionService;
import com.norvavel.ule.api.service.android.AsyncShoppingGetSpecialZoneService;
import com.norvavel.ule.api.service.android.AsyncShoppingGetVersionService;
import com.norvavel.ule.api.service.android.AsyncShoppingItemsByBrandService;
import com.norvavel.ule.api.service.android.AsyncShoppingItemsByNationalNumService;
import com.norvavel.ule.api.service.android.AsyncShoppingSearchSlcItemService;
import com.norvavel.ule.api.service.android.AsyncShoppingStorePopularityService;
import com.norvavel.ule.api.service.android.AsyncShoppingTwoDimensionCodeService;
import com.norvavel.ule.common.domain.Product;
import com.norvavel.ule.common.domain.ProductListViewModle;
import com.norvavel.ule.common.domain.SpecialZoneViewModle;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Catalogue, app store, version and launch: the library's services as an embedding app calls them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LibraryCatalogueTest extends Caller {

	@Test
	public void catalogueAnswersFromTheShopData() throws Exception {
		// Category "1" must have children, and the first is named 男装; categoryInfo.childCategories
		// is the path through the reply's JSON.
		JSONArray children = ok(new AsyncShoppingGetCategoryService(base(), app, anon, device, "", "1", "", "1")).json()
				.getJSONObject("categoryInfo").getJSONArray("childCategories");
		assertEquals("男装", children.getJSONObject(0).getString("childCategoryName"));
		assertEquals("智能手机X1", ok(new AsyncShoppingGetItemDetailService(base(), app, anon, device, "", "1", "", "1005"))
				.json().getString("listName"));

		// Brand "b3" finds two items in all, and 蓝牙耳机 is listed first.
		ProductListViewModle brand = ok(new AsyncShoppingItemsByBrandService(base(), app, anon, device, "", "1", "", "b3",
				"", 7, 0, 10)).item();
		assertEquals(2, brand.listinfo.totalCount);
		assertEquals("蓝牙耳机", brand.listinfo.listInfos.get(0).listName);
		// Price bounds "30" and "50" give three matches.
		ProductListViewModle cheap = ok(new AsyncShoppingSearchSlcItemService(base(), app, anon, device, "", "1", "", "30",
				"50", 0, 20)).item();
		// The loop parses each salePrice and checks it against a closed range, so an item priced
		// at exactly 30 or 50 passes.
		for (Product p : cheap.listinfo.listInfos)
			assertTrue(p.salePrice, Double.parseDouble(p.salePrice) >= 30 && Double.parseDouble(p.salePrice) <= 50);
		assertEquals(3, cheap.listinfo.totalCount);
		ProductListViewModle barcode = ok(new AsyncShoppingItemsByNationalNumService(base(), app, anon, device, "", "1", "",
				"6901234567892", 0, 10)).item();
		assertEquals("保温杯", barcode.listinfo.listInfos.get(0).listName);

		// The check looks for a substring in the array's JSON text, so it also passes when
		// "index_banner" sits inside a longer key.
		assertTrue(ok(new AsyncShoppingGetIndexKeyService(base(), app, anon, device, "", "1", "", "main")).json()
				.getJSONArray("keys").toString().contains("index_banner"));
		SpecialZoneViewModle zones = ok(new AsyncShoppingGetSpecialZoneService(base(), app, anon, device, "", "1", "")).item();
		assertEquals("服装名品", zones.indexInfo.get(0).title);
		assertEquals("200", ok(new AsyncShoppingStorePopularityService(base(), app, anon, device, "", "1", "", "s3")).json()
				.getString("popularity"));
		// The shop's page URL for item 1005 resolves to listId "1005". This is the same item whose
		// detail above is 智能手机X1.
		assertEquals("1005", ok(new AsyncShoppingTwoDimensionCodeService(base(), app, anon, device, "", "1", "",
				"http://m.shop.example/item/1005.html")).json().getString("listId"));
	}

	/**
	 * Each refused input is answered with its own code. call(...) is used here, so a non-zero code
	 * can be read instead of failing the test.
	 */
	@Test
	public void unknownIdsAreAnsweredWithTheirErrorCodes() throws Exception {
		// An unknown item id gives 201, while item 1012 gives 202. The two cases are told apart.
		assertEquals(201, call(new AsyncShoppingGetItemDetailService(base(), app, anon, device, "", "1", "", "9999")).code());
		assertEquals(202, call(new AsyncShoppingGetItemDetailService(base(), app, anon, device, "", "1", "", "1012")).code());
		assertEquals(203, call(new AsyncShoppingGetCategoryService(base(), app, anon, device, "", "1", "", "99")).code());
		assertEquals(202, call(new AsyncShoppingStorePopularityService(base(), app, anon, device, "", "1", "", "s9")).code());
		assertEquals(202, call(new AsyncShoppingItemsByNationalNumService(base(), app, anon, device, "", "1", "", "123", 0, 10))
				.code());
		// A lower bound of "5000" with an empty upper bound finds nothing, and the reply is code
		// 202 rather than an empty list.
		assertEquals(202, call(new AsyncShoppingSearchSlcItemService(base(), app, anon, device, "", "1", "", "5000", "", 0, 20))
				.code());
		// A URL outside the shop is not an error. The reply succeeds with type "0".
		assertEquals("0", ok(new AsyncShoppingTwoDimensionCodeService(base(), app, anon, device, "", "1", "",
				"http://www.example.org/")).json().getString("type"));
	}

	/**
	 * Fetches prdInfo afresh on every call, so the download count can be compared before and after
	 * the download log.
	 */
	private JSONObject detail(String id) throws Exception {
		return ok(new AsyncAppStoreGetPrdDetailService(base(), app, anon, device, "", "1", "", "u1", id, "1", "k")).json()
				.getJSONObject("prdInfo");
	}

	@Test
	public void appStoreListsDirectoriesAndProductsAndCountsDownloads() throws Exception {
		// AsyncAppStore takes the Robolectric application as its context and starts only when
		// getData is called.
		AsyncAppStore top = new AsyncAppStore(RuntimeEnvironment.getApplication(), base(), "1", app, anon, device, "", "1", "");
		top.getData();
		// Polls for at most ten seconds (10_000_000_000 ns). Each pass idles the Robolectric main
		// looper so work the service posted there can run, then sleeps 5 ms.
		for (long end = System.nanoTime() + 10_000_000_000L; top.state != baseservice.State.finshed && System.nanoTime() < end;) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		// Fails here if the deadline passed before state reached finshed.
		assertEquals(baseservice.State.finshed, top.state);
		// The reply is checked in the server's record of the last exchange on that API, because
		// this service does not go through ok(...).
		assertTrue(server.last(ConstData.API_URL_appStore).reply.contains("休闲益智"));

		// Directory "0" lists two directories, and directory "11" lists two apps. The first app's
		// productId is the one used below.
		JSONArray dirs = ok(new AsyncAppStoreGetDirService(base(), app, anon, device, "", "1", "", "u1", "0", "k")).json()
				.getJSONArray("dirList");
		assertEquals(2, dirs.length());
		JSONArray apps = ok(new AsyncAppStoreGetPrdListService(base(), app, anon, device, "", "1", "", "u1", "11", "k")).json()
				.getJSONArray("prdList");
		assertEquals(2, apps.length());
		String id = apps.getJSONObject(0).getString("productId");
		assertEquals("1200", detail(id).getString("downloads"));
		// The download URL itself must answer HTTP 200. The count still reads 1201 after a single
		// log call below, so fetching the URL does not add to it.
		assertEquals(200, ((HttpURLConnection) new URL(detail(id).getString("downloadUrl")).openConnection()).getResponseCode());
		// One download log raises the count by one: 1200 becomes 1201.
		ok(new AsyncAppStoreDownLogService(base(), app, anon, device, "", "1", "", "u1", id, "1", "k"));
		assertEquals("1201", detail(id).getString("downloads"));

		// An unknown product "x" gives 1102, and an unknown directory "77" gives 1101.
		assertEquals(1102, call(new AsyncAppStoreDownLogService(base(), app, anon, device, "", "1", "", "u1", "x", "1", "k")).code());
		assertEquals(1101, call(new AsyncAppStoreGetPrdListService(base(), app, anon, device, "", "1", "", "u1", "77", "k")).code());
	}

	@Test
	public void versionAndLaunchAction() throws Exception {
		assertEquals("1.4.1", ok(new AsyncShoppingGetVersionService(base(), app, anon, device, "", "1", "")).json()
				.getString("versionName"));
		// The launch action depends on the code sent: "100" is answered with "update" and "141"
		// with "ad".
		assertEquals("update", ok(new AsyncShoppingGetLaunchActionService(base(), app, anon, device, "", "1", "", "100"))
				.json().getString("action"));
		assertEquals("ad", ok(new AsyncShoppingGetLaunchActionService(base(), app, anon, device, "", "1", "", "141")).json()
				.getString("action"));
	}
}
