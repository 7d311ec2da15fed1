package com.norvavel.ule.api;

import com.norvavel.ule.common.domain.AppInfo;
import com.norvavel.ule.common.domain.UserInfo;

/**
 * 一次http请求的配置
 * <p>
 * The request goes to Server + URL + QueryParams. URL keeps the ConstData path unchanged, because
 * callers compare it with ConstData values.
 */
public class Configitem {
	/** 服务器地址, e.g. http://127.0.0.1:18080 */
	public String Server;
	/** 接口路径 (a ConstData value) */
	public String URL;
	/** 表单参数 "k=v&k=v", sent as the body */
	public String PostParams;
	/** "" or "?k=v&...", appended to the url */
	public String QueryParams;
	/** 缓存参数 "policy#unit#count" */
	public String cacheParam;
	/** 请求方式, POST unless a service sets GET */
	public String Method = "POST";
	/** 应用信息 */
	public AppInfo App;
	/** 用户信息 */
	public UserInfo User;

	public Configitem(String Server, String URL, String PostParams, String QueryParams, AppInfo app, UserInfo user) {
		this.Server = Server;
		this.URL = URL;
		this.PostParams = PostParams;
		this.QueryParams = QueryParams;
		this.App = app;
		this.User = user;
	}
}
