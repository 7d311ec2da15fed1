package com.norvavel.ule.api.service;

import com.norvavel.ule.common.thread.threadspool;

/**
 * 全局配置: the thread pool the android tasks run on (null until set)
 */
public class Configor {

	private static threadspool threadsPool;

	public static synchronized threadspool getThreadsPool() {
		return threadsPool;
	}

	public static synchronized void setThreadsPool(threadspool pool) {
		threadsPool = pool;
	}
}
