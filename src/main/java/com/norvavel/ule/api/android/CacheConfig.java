package com.norvavel.ule.api.android;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个服务的缓存配置
 */
public class CacheConfig {
	/** 缓存参数 "policy#unit#count" */
	public String cfg;
	/** names of the service's public fields that make up the cache key */
	public List<String> params = new ArrayList<String>();
}
