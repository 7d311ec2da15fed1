/*
 * Tests the download manager and the package installer directly, without Main, on the plain
 * Application named in Config. setUp marks external storage as mounted, builds device info through
 * deviceManager, and passes it with a thread pool to UleDownloadManager.Init. Listeners record the
 * state number of every callback, so the tests compare sequences of numbers. Tasks are also built
 * and run by hand, to check which ones are refused and which files are left on disk. The last test
 * downloads an apk and checks that the loader reports the local file with no package info. It then
 * starts the installer intent, fakes the install and the PACKAGE_ADDED broadcast, and checks what
 * is reported.
 */
package com.norvavel.ule.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.norvavel.ule.android.device.androiddevice;
import com.norvavel.ule.android.device.deviceManager;
import com.norvavel.ule.android.file.FilePermanentCacheProvider;
import com.norvavel.ule.android.net.download.DownloadNotifier;
import com.norvavel.ule.android.net.download.DownloadState;
import com.norvavel.ule.android.net.download.DownloadTask;
import com.norvavel.ule.android.net.download.UleDownloadManager;
import com.norvavel.ule.android.packageinfo.PackageInfoLoaderTask;
import com.norvavel.ule.android.packageinfo.packageinfoManager;
import com.norvavel.ule.android.packageinfo.packagestate;
import com.norvavel.ule.common.thread.threadspool;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import stubserver.StubServer;

/** The download manager and the package installer, through the calls the embedding app makes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DownloadTest {
	private static StubServer server;
	private Context app;
	private androiddevice dev;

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
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the phone's storage card
		app = RuntimeEnvironment.getApplication();
		deviceManager dm = new deviceManager();
		dm.init(app);
		dev = dm.deviceInfo;
		// Called before every test with fresh device info and a new pool.
		UleDownloadManager.Init(new threadspool(threadspool.WIFI), dev, app);
	}

	private static String url(String name) {
		// The stub server serves the files under /downloads/.
		return server.base() + "/downloads/" + name;
	}

	/** A notifier whose listener records every state it is told of. */
	private DownloadNotifier notifier(List<Integer> states) {
		DownloadNotifier n = new DownloadNotifier(app);
		n.setOnDownLoadEventListener(new DownloadNotifier.OnDownLoadEventListener() {
			// Each callback records only the state number, so the list shows the order of states
			// rather than which callback fired.
			public void OnReady(DownloadState s) { states.add(s.getState()); }
			public void OnStart(DownloadState s) { states.add(s.getState()); }
			public void OnProgress(DownloadState s) { states.add(s.getState()); }
			public void OnComplete(DownloadState s) { states.add(s.getState()); }
			public void OnError(DownloadState s) { states.add(s.getState()); }
		});
		return n;
	}

	@Test
	public void aFileIsDownloadedToItsFolderWithItsStatesAndNotifications() {
		List<Integer> states = new ArrayList<Integer>(), again = new ArrayList<Integer>();
		new UleDownloadManager().download(url("shop-helper.apk"), notifier(states));
		// Asked again while the first download of the same url is underway, this listener gets
		// only -2, and the server sees one request.
		new UleDownloadManager().download(url("shop-helper.apk"), notifier(again));
		Wait.until("downloaded", () -> states.contains(DownloadState.TASK_STATE_COMPLETE));

		assertEquals("[-2]", again.toString());
		assertEquals(Integer.valueOf(0), states.get(0));
		assertEquals(Integer.valueOf(1), states.get(1));
		assertEquals(Integer.valueOf(2), states.get(states.size() - 2));
		File file = new File(dev.getExternaldownloadpath(), "shop-helper.apk");
		// The served file is 65536 bytes.
		assertEquals(65536, file.length());
		assertEquals(1, server.requests("/downloads/shop-helper.apk").size());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).getAllNotifications().size()); // the progress bar gave way to "下载完成"
	}

	@Test
	public void aTaskIsRefusedForABadUrlAnUrlUnderwayOrAThirdAtOnce() throws Exception {
		List<Integer> states = new ArrayList<Integer>();
		Handler h = notifier(states).GetDownloadHandler();
		DownloadTask a = new DownloadTask(new FilePermanentCacheProvider(dev), url("a.apk"), h);
		refused(url("a.apk"), h);
		DownloadTask b = new DownloadTask(new FilePermanentCacheProvider(dev), url("b.apk"), h);
		refused(url("c.apk"), h);
		refused("ftp://bad.", h);
		// States posted to the handler reach the listener only once the main looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[0, -2, 0, -1]", states.toString());

		a.run();
		b.run();
		// Once a and b have run, a task for c is accepted and its file is written.
		new DownloadTask(new FilePermanentCacheProvider(dev), url("c.apk"), h).run();
		assertTrue(new File(dev.getExternaldownloadpath(), "c.apk").exists());
	}

	@Test
	public void aDownloadedPackageIsInstalledAndItsArrivalReported() throws Exception {
		packageinfoManager.init(app);
		// Registering the receiver lets the later PACKAGE_ADDED broadcast reach the manager.
		app.registerReceiver(packageinfoManager.getPackageInfoBrodcastReceiver(), packageinfoManager.getIntentFilter());
		String apk = url("helper-2.0.apk");
		List<Object> answers = new ArrayList<Object>();
		Handler answer = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message m) {
				// Answers are collected in arrival order: first the loader's wrapper, then the
				// package state.
				answers.add(m.obj);
			}
		};
		// The download runs first so that the loader finds a local file.
		new DownloadTask(new FilePermanentCacheProvider(dev), apk, notifier(new ArrayList<Integer>()).GetDownloadHandler()).run();

		new PackageInfoLoaderTask(dev, "com.example.helper", apk, answer).start();
		// The loader answers through the main looper, so the looper is idled before the answer is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		PackageInfoLoaderTask.PackageInfoWrapper before = (PackageInfoLoaderTask.PackageInfoWrapper) answers.get(0);
		assertTrue(before.haslocalfile());
		// The package is not installed yet, so there is no package info.
		assertNull(before.packageinfo);

		packageinfoManager.installPackage(dev, "com.example.helper", apk, () -> answer);
		Intent installer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The installer is pointed at the downloaded file by a file URI.
		assertEquals("file://" + new File(dev.getExternaldownloadpath(), "helper-2.0.apk").getPath(), installer.getDataString());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		shadowOf(Looper.getMainLooper()).idle();

		PackageInfo installed = new PackageInfo(); // what the installer leaves behind
		installed.packageName = "com.example.helper";
		installed.versionName = "2.0";
		// From now on the shadow package manager returns this package.
		shadowOf(app.getPackageManager()).installPackage(installed);
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.helper")));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Intent.ACTION_PACKAGE_ADDED, ((packagestate) answers.get(1)).action);
		assertEquals("2.0", packageinfoManager.LoadPackageInfoByName("com.example.helper").versionName);
	}

	private void refused(String url, Handler h) {
		try {
			new DownloadTask(new FilePermanentCacheProvider(dev), url, h);
			// fail throws an AssertionError, which is not an Exception, so the catch below does
			// not swallow it.
			fail("task made for " + url);
		} catch (Exception expected) {
		}
	}
}
