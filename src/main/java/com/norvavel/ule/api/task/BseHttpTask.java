package com.norvavel.ule.api.task;

/**
 * http任务基类
 */
public abstract class BseHttpTask {
	/** Message.what of a task event posted to a Handler */
	public static final int MSG_HTTPTASK_EVENT = 100;
	/** Message.arg1 of a task event: 开始, 进度, 错误, 完成 */
	public static final int EVENT_START = 2;
	public static final int EVENT_PROGRESS = 3;
	public static final int EVENT_ERROR = 4;
	public static final int EVENT_COMPLETE = 5;

	/** 启动任务 */
	public abstract void start();
}
