package com.norvavel.ule.api;

/**
 * http任务回调: Start first, then Progress, then exactly one of Error or Complete.
 */
public interface Ihttptaskhandler {
	void Start(httptaskresult result);

	void Progress(httptaskresult result);

	void Error(httptaskresult result);

	void Complete(httptaskresult result);
}
