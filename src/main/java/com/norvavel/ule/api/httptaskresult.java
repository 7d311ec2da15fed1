package com.norvavel.ule.api;

/**
 * http任务的结果, passed with every task event
 */
public class httptaskresult {
	/** 请求配置 */
	public Configitem Config;
	/** 返回内容 (the body String once the request completed) */
	public Object Response;
	/** 错误信息 */
	public String Message;
	/** http状态码, -1 if none */
	public int responseCode = -1;
	public int contentLength = -1;
	public String contentType;
	public String contentEncode;

	public httptaskresult(Configitem config, Object response) {
		Config = config;
		Response = response;
	}

	@Override
	public String toString() {
		return "httptaskresult[" + (Config == null ? null : Config.URL) + ", code=" + responseCode
				+ ", message=" + Message + ", response=" + Response + "]";
	}
}
