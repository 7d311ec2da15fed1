/*
 * Calls the library's Async services straight from a test, with a plain Application so the shop's
 * own application and its after-test wait are not used. Each listener appends its callback to
 * events, and await idles the main looper until the expected count is there. The tests cover a
 * UUID fetched from the stub server, retries against a local server that always answers 500, and
 * the province and city caches in memory and in the database. Tests that need a request to reach
 * the server remove the cache key themselves first, and the city test removes its cache config
 * after its calls.
 */
package com.norvavel.ule.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.norvavel.ule.api.android.CacheConfig;
import com.norvavel.ule.api.android.UleApiForAndroidConfig;
import com.norvavel.ule.api.cache.DataMemoryCacheProvider;
import com.norvavel.ule.api.cache.android.DataDbCacheProvider;
import com.norvavel.ule.api.service.Configor;
import com.norvavel.ule.api.service.ShoppingGetCityService;
import com.norvavel.ule.api.service.ShoppingGetProvinceService;
import com.norvavel.ule.api.service.ShoppingGetUUIDService;
import com.norvavel.ule.api.service.android.AsyncShoppingGetCityService;
import com.norvavel.ule.api.service.android.AsyncShoppingGetProvinceService;
import com.norvavel.ule.api.service.android.AsyncShoppingGetUUIDService;
import com.norvavel.ule.common.domain.AppInfo;
import com.norvavel.ule.common.domain.CityListViewModle;
import com.norvavel.ule.common.domain.DeviceInfo;
import com.norvavel.ule.common.domain.ProvinceListViewModle;
import com.norvavel.ule.common.domain.UserInfo;
import com.norvavel.ule.common.domain.uleUUIDView;
import com.norvavel.ule.common.thread.threadspool;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubserver.StubServer;

/** The library's Async services against the stand-in server: answer, retry, cache. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ApiCallTest {
	private StubServer server;
	/**
	 * Listeners append in the order their callbacks run, so tests compare the whole list as a
	 * string.
	 */
	private final List<String> events = new ArrayList<String>();
	private final AppInfo app = new AppInfo("141", "1.4.1", "", "", "ule-demo-key", StubServer.DEFAULT_SECRET, "1");
	private final DeviceInfo device = new DeviceInfo();

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the server take a free port, so addresses come from base() rather than a
		// fixed number.
		server = StubServer.start(0);
		// Set before any service is created or called.
		Configor.setThreadsPool(new threadspool("WIFI"));
		UleApiForAndroidConfig.init(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Runs the main looper until n events have arrived. */
	private void await(int n) throws InterruptedException {
		long end = System.nanoTime() + 10_000_000_000L;
		while (events.size() < n && System.nanoTime() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		// The message lists the events; equality rather than at least n makes an extra callback
		// fail too, and a timeout fails the same assert.
		assertEquals(events.toString(), n, events.size());
	}

	private AsyncShoppingGetUUIDService uuidService(String base) {
		AsyncShoppingGetUUIDService s = new AsyncShoppingGetUUIDService(base, app, new UserInfo(), device,
				device.deviceinfojson(), "android1", "", "1");
		s.setGetUUIDLinstener(new ShoppingGetUUIDService.GetUUIDLinstener() {
			public void Start(httptaskresult result) { events.add("Start"); }
			public void Success(httptaskresult result, uleUUIDView item) { events.add("Success " + item.UUID); }
			public void Failure(httptaskresult result) { events.add("Failure " + result.responseCode); }
		});
		return s;
	}

	@Test
	public void uuidComesFromTheServer() throws Exception {
		uuidService(server.base()).getData();
		await(2);
		assertEquals("Start", events.get(0));
		// The UUID is whatever follows "Success "; a null UUID would have been concatenated as the
		// text null, hence the check for both.
		String uuid = events.get(1).substring("Success ".length());
		assertFalse(uuid.isEmpty() || uuid.equals("null"));
		StubServer.Req req = server.last(ConstData.API_URL_getUuid);
		assertEquals("ule-demo-key", req.appkey);
		assertNotNull(req.sign);
	}

	@Test
	public void failedRequestIsRetriedThenReported() throws Exception {
		AtomicInteger hits = new AtomicInteger();
		HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Every request, on any path, is counted and answered 500 with no body.
		failing.createContext("/", x -> { hits.incrementAndGet(); x.sendResponseHeaders(500, -1); x.close(); });
		failing.start();
		try {
			AsyncShoppingGetUUIDService s = uuidService("http://127.0.0.1:" + failing.getAddress().getPort());
			// With retries enabled the test expects three attempts in all: each fires Start and
			// only the last reports Failure 500, giving four events and three hits.
			s.setRetryAble(true, 2, 10);
			s.getData();
			await(4);
			assertEquals("[Start, Start, Start, Failure 500]", events.toString());
			assertEquals(3, hits.get());
		} finally {
			// Stopped in finally so the port is freed even when an assertion fails.
			failing.stop(0);
		}
	}

	@Test
	public void cachedAnswerComesFromMemoryThenFromTheDatabase() throws Exception {
		// The shipped assets/uleapi.properties keeps the province list for one day ("1#2#1").
		for (int call = 1; call <= 3; call++) {
			if (call == 3)
				DataMemoryCacheProvider.remove(ConstData.API_URL_getProvince + "&");
			AsyncShoppingGetProvinceService s = new AsyncShoppingGetProvinceService(server.base(), app,
					new UserInfo(), device, "main", "1", device.deviceinfojson());
			s.setGetProvinceServiceLinstener(new ShoppingGetProvinceService.GetProvinceServiceLinstener() {
				public void Start(httptaskresult result) { events.add("Start"); }
				public void Success(httptaskresult result, ProvinceListViewModle content) {
					events.add("Success " + content.provinceInfo.size());
				}
				public void Failure(httptaskresult result) { events.add("Failure"); }
			});
			s.getData();
			// A cached answer brings Success with no Start, so the counts awaited are 2, 3 and 4
			// for calls 1 to 3.
			await(call + 1);
		}
		// call 2 is answered from memory, call 3 from the database: neither sends anything
		assertEquals(1, server.requests(ConstData.API_URL_getProvince).size());
		// All three Success events carry the same province count.
		assertEquals(events.get(1), events.get(2));
		assertEquals(events.get(1), events.get(3));
	}

	@Test
	public void answerTakenFromTheCacheKeepsItsExpiry() throws Exception {
		String key = ConstData.API_URL_getProvince + "&";
		// Clears both caches first so the first call must reach the server whatever was stored
		// before.
		DataMemoryCacheProvider.remove(key);
		DataDbCacheProvider.remove(key);
		AsyncShoppingGetProvinceService s = new AsyncShoppingGetProvinceService(server.base(), app, new UserInfo(),
				device, "main", "1", device.deviceinfojson());
		s.setGetProvinceServiceLinstener(new ShoppingGetProvinceService.GetProvinceServiceLinstener() {
			public void Start(httptaskresult result) { events.add("Start"); }
			public void Success(httptaskresult result, ProvinceListViewModle content) { events.add("Success"); }
			public void Failure(httptaskresult result) { events.add("Failure"); }
		});
		s.getData();
		await(2);
		// The memory entry's only key is its expiry time, kept as text.
		String expiry = DataMemoryCacheProvider.get(key).keySet().iterator().next();
		// Lets the clock move so that saving the answer again would give a different expiry.
		Thread.sleep(5);
		// the same service asked again is answered from memory, and that answer is not saved anew
		s.getData();
		await(3);
		assertEquals("[Start, Success, Success]", events.toString());
		assertEquals(expiry, DataMemoryCacheProvider.get(key).keySet().iterator().next());
		// The database row holds the same expiry as a number.
		assertEquals(Long.parseLong(expiry), DataDbCacheProvider.get(key).expired);
		DataMemoryCacheProvider.remove(key);
		DataDbCacheProvider.remove(key);
	}

	@Test
	public void expiredAnswerIsFetchedAgain() throws Exception {
		CacheConfig instant = new CacheConfig();
		instant.cfg = "1#0#0"; // expires as soon as it is saved
		// provinceId becomes part of the city answer's cache key.
		instant.params.add("provinceId");
		// The config is looked up by the service's class name and is removed again after the
		// calls.
		UleApiForAndroidConfig.cacheConfigs.put(AsyncShoppingGetCityService.class.getName(), instant);
		for (int call = 1; call <= 2; call++) {
			AsyncShoppingGetCityService s = new AsyncShoppingGetCityService(server.base(), app, new UserInfo(),
					device, "main", "1", device.deviceinfojson(), "110000");
			s.setGetCityServiceLinstener(new ShoppingGetCityService.GetCityServiceLinstener() {
				public void Start(httptaskresult result) { events.add("Start"); }
				public void Success(httptaskresult result, CityListViewModle item) { events.add("Success"); }
				public void Failure(httptaskresult result) { events.add("Failure"); }
			});
			s.getData();
			// The expired entry is fetched again, so each call adds Start and Success: 2 events,
			// then 4.
			await(2 * call);
			// A 2 ms pause so the saved entry's expiry has passed before the second call.
			Thread.sleep(2);
		}
		UleApiForAndroidConfig.cacheConfigs.remove(AsyncShoppingGetCityService.class.getName());
		assertEquals("[Start, Success, Start, Success]", events.toString());
		assertEquals(2, server.requests(ConstData.API_URL_getCity).size());
	}
}
