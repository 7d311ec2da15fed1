/*
 * Wraps a lazily created fixed-size thread pool sized by the network type given at construction.
 * push creates the pool on first use, then submits the task; Reset interrupts running tasks and
 * drops the pool, so the next push builds a new one.
 */
package com.norvavel.ule.common.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class threadspool {

	public boolean isProxy = false;
	private ExecutorService executorService = null;

	/**
	 * Stays 2 when the type is null or neither WIFI nor MOBILE.
	 */
	private int ThreadPoolSize = 2;

	 private static int WIFI_POOL_SIZE = 2;
	 private static int MOBILE_POOL_SIZE = 4;

	public static final String WIFI = "WIFI";
	public static final String MOBILE = "MOBILE";

	public threadspool(String network_type) {
		if (network_type != null) {
			if (network_type.equals(WIFI)) {
				ThreadPoolSize = WIFI_POOL_SIZE;
			} else if (network_type.equals(MOBILE)) {
				ThreadPoolSize = MOBILE_POOL_SIZE;
			}
		}

	}

	public synchronized void start(int threadpoolsize) {

		// Once a pool exists, later calls ignore their size argument.
		if (executorService != null) {
			return;
		}
		executorService = Executors.newFixedThreadPool(threadpoolsize);
	}

	public synchronized void push(Runnable task) throws Exception {
		start(ThreadPoolSize);
		executorService.submit(task);

	}

	public synchronized void Reset() {
		if (executorService == null) {
			return;
		}
		executorService.shutdownNow();
		executorService = null;
	}
}
