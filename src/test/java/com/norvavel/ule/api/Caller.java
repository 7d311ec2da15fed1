package com.norvavel.ule.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.norvavel.ule.api.android.UleApiForAndroidConfig;
import com.norvavel.ule.api.service.Configor;
import com.norvavel.ule.api.service.baseservice;
import com.norvavel.ule.common.domain.AppInfo;
import com.norvavel.ule.common.domain.DeviceInfo;
import com.norvavel.ule.common.domain.ResultViewModle;
import com.norvavel.ule.common.domain.UserInfo;
import com.norvavel.ule.common.thread.threadspool;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * Test base for the library's services as an embedding app calls them: the stand-in server on a
 * free port, the thread pool and the API config set up, and {@link #call} to run one service
 * through its own listener until it reports.
 */
public abstract class Caller {
	protected StubServer server;
	protected final AppInfo app = new AppInfo("141", "1.4.1", "", "", "ule-demo-key", StubServer.DEFAULT_SECRET, "1");
	protected final DeviceInfo device = new DeviceInfo();
	protected final UserInfo anon = new UserInfo();

	@Before
	public void startServer() throws Exception {
		server = StubServer.start(0);
		Configor.setThreadsPool(new threadspool("WIFI"));
		UleApiForAndroidConfig.init(RuntimeEnvironment.getApplication());
	}

	@After
	public void stopServer() {
		server.stop();
	}

	protected String base() {
		return server.base();
	}

	/** What a listener was told: the item of Success, or a Failure. */
	public static class Answer {
		public boolean failed;
		public httptaskresult result;
		public Object item;

		/** the returnCode the item carries */
		public int code() {
			assertNotNull("no item: " + (result == null ? "" : result.Message), item);
			return ((ResultViewModle) item).returnCode;
		}

		/** the reply as JSON */
		public JSONObject json() throws Exception {
			return new JSONObject((String) result.Response);
		}

		@SuppressWarnings("unchecked")
		public <T> T item() {
			return (T) item;
		}
	}

	/**
	 * Sets a listener on the service (through its one listener setter), calls getData and runs
	 * the main looper until the listener hears Success or Failure.
	 */
	protected Answer call(baseservice s) throws Exception {
		final Answer a = new Answer();
		final boolean[] done = new boolean[1];
		Method setter = null;
		for (Method m : s.getClass().getMethods())
			if (m.getName().startsWith("set") && m.getParameterTypes().length == 1 && m.getParameterTypes()[0].isInterface())
				setter = m;
		Class<?> type = setter.getParameterTypes()[0];
		setter.invoke(s, Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, m, args) -> {
			String n = m.getName().toLowerCase();
			if (n.equals("success") || n.equals("failure")) {
				synchronized (done) {
					a.failed = n.equals("failure");
					a.result = (httptaskresult) args[0];
					a.item = args.length > 1 ? args[1] : null;
					done[0] = true;
				}
			}
			return null;
		}));
		s.getData();
		long end = System.nanoTime() + 10_000_000_000L;
		while (System.nanoTime() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			synchronized (done) {
				if (done[0])
					return a;
			}
			Thread.sleep(5);
		}
		throw new AssertionError("no answer from " + s.getClass().getSimpleName());
	}

	/** call, expecting an answer with returnCode 0 */
	protected Answer ok(baseservice s) throws Exception {
		Answer a = call(s);
		assertEquals(a.failed ? "failed" : String.valueOf(a.result.Response), 0, a.code());
		return a;
	}
}
