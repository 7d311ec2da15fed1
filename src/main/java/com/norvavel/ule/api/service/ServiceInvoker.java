/*
 * Pulls a Configitem from the config provider, asks the task provider for a task built from it,
 * and starts that task. GetConfig runs before the task provider is checked, so a missing task
 * provider fails only after the config has been read.
 */
package com.norvavel.ule.api.service;

import com.norvavel.ule.api.Configitem;
import com.norvavel.ule.api.task.BseHttpTask;

public class ServiceInvoker {
	private IConfigProvider _configer = null;
	private ITaskProvider _taskprovider = null;

	public ServiceInvoker(IConfigProvider configprovider,
			ITaskProvider taskprovider) {
		this._configer = configprovider;
		this._taskprovider = taskprovider;

	}

	public void Invoke() throws Exception {
		if (this._configer == null) {
			throw new Exception("No configer specified!!");
		}
		execute(this._configer.GetConfig());
	}

	private void execute(Configitem config) throws Exception {
		if (_taskprovider == null) {
			throw new Exception("No taskprovider specified!!");
		}
		BseHttpTask task = _taskprovider.getTask(config);
		task.start();
	}

}
