package com.norvavel.ule.api.cache.android;

/**
 * 数据库缓存的一行
 */
public class CacheDatabaseObj {
	/** 服务类名 */
	public String name;
	/** 缓存key */
	public String key;
	/** 返回内容 */
	public String data;
	/** 过期时间 (epoch millis) */
	public long expired;
	public int ret_code;
	public String msg;
	public int length;
	public String type;
	public String encode;
}
