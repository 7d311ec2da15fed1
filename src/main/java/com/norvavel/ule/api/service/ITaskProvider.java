/*
 * Declares a factory that turns a Configitem into a startable BseHttpTask.
 */
package com.norvavel.ule.api.service;

import com.norvavel.ule.api.Configitem;
import com.norvavel.ule.api.task.BseHttpTask;

/**
 * 提供http任务
 */
public interface ITaskProvider {
	BseHttpTask getTask(Configitem config);
}
