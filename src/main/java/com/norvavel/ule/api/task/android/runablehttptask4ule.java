package com.norvavel.ule.api.task.android;

import android.os.Handler;

import com.norvavel.ule.api.Configitem;
import com.norvavel.ule.api.httptaskException;
import com.norvavel.ule.api.httptaskresult;
import com.norvavel.ule.api.task.httptask4ule;
import com.norvavel.ule.common.thread.threadspool;

/**
 * android下的http任务
 * <p>
 * Same request as httptask4ule, run on the thread pool (a new thread when there is no pool). Each
 * event goes to the Handler as Message what=100, arg1 = 2 start / 3 progress / 4 error / 5
 * complete, obj = the httptaskresult.
 */
public class runablehttptask4ule extends httptask4ule {

	private threadspool pool;
	private Handler handler;

	public runablehttptask4ule(threadspool pool, Handler handler, Configitem config) throws httptaskException {
		super(config);
		this.pool = pool;
		this.handler = handler;
	}

	public runablehttptask4ule(Handler handler, Configitem config) throws httptaskException {
		this(null, handler, config);
	}

	@Override
	public void start() {
		if (pool == null) {
			new Thread(this).start();
			return;
		}
		try {
			pool.push(this);
		} catch (Exception e) {
			httptaskresult result = new httptaskresult(config, null);
			result.Message = e.getMessage() != null ? e.getMessage() : e.toString();
			onEvent(EVENT_START, result);
			onEvent(EVENT_ERROR, result);
		}
	}

	@Override
	protected void onEvent(int event, httptaskresult result) {
		if (handler != null)
			handler.sendMessage(handler.obtainMessage(MSG_HTTPTASK_EVENT, event, 0, result));
	}
}
