/*
 * Declares one source for the Configitem that describes a request.
 */
package com.norvavel.ule.api.service;

import com.norvavel.ule.api.Configitem;

/**
 * 提供请求配置
 */
public interface IConfigProvider {
	Configitem GetConfig();
}
