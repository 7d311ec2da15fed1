/*
 * Performs one HTTP request described by a Configitem and reports its lifecycle to an
 * Ihttptaskhandler. run creates a single httptaskresult and passes it to every event, so fields
 * set while the reply is read are visible in later callbacks. request builds the address with
 * fullUrl, adds identity and sign headers through setHeaders, writes the form body for POST, and
 * then reads and decodes the reply through readBody and charset. onEvent is protected, so a
 * subclass can deliver the same events another way.
 */
package com.norvavel.ule.api.task;

import com.norvavel.ule.api.Configitem;
import com.norvavel.ule.api.Ihttptaskhandler;
import com.norvavel.ule.api.httptaskException;
import com.norvavel.ule.api.httptaskresult;
import com.norvavel.ule.secret.SignEnc;
import com.norvavel.ule.secret.SignEncException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

/**
 * ule接口http任务
 * <p>
 * start() runs the request on a new thread; the handler gets Start, Progress (once the reply
 * has arrived), then exactly one of Error or Complete, all on that thread. Complete carries the
 * body as a String in Response; a failed connection or a status other than 200 gives Error with
 * Message and responseCode.
 * <p>
 * Request: Server + URL + QueryParams, method config.Method (POST if unset), body PostParams as
 * is. Headers: appkey, userID, userToken and sign = SignEnc.sign(PostParams, Appsec); the secret
 * itself is never sent.
 */
public class httptask4ule extends BseHttpTask implements Runnable {

	public static final String HEADER_APPKEY = "appkey";
	public static final String HEADER_USERID = "userID";
	public static final String HEADER_USERTOKEN = "userToken";
	public static final String HEADER_SIGN = "sign";

	/**
	 * Both limits are in milliseconds and apply separately: up to 15 seconds to connect, then up
	 * to 15 seconds for each read.
	 */
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 15000;

	protected Configitem config;
	private Ihttptaskhandler handler;

	/**
	 * Rejecting null here lets later methods read config without checking it, though its fields
	 * may still be null.
	 */
	public httptask4ule(Configitem config) throws httptaskException {
		if (config == null)
			throw new httptaskException("config is null");
		this.config = config;
	}

	/**
	 * The handler may stay unset. onEvent then drops every event, but the request still runs.
	 */
	public void SetIhttptaskhandler(Ihttptaskhandler handler) {
		this.handler = handler;
	}

	/** 开启新线程 */
	@Override
	public void start() {
		// Each call starts another thread running the same request, so calling it twice sends two
		// requests.
		new Thread(this).start();
	}

	@Override
	public void run() {
		// Response is still null when Start is reported. The same object is then filled in and
		// passed to the later events.
		httptaskresult result = new httptaskresult(config, null);
		onEvent(EVENT_START, result);
		boolean ok = request(result);
		onEvent(ok ? EVENT_COMPLETE : EVENT_ERROR, result);
	}

	/**
	 * 分发任务事件
	 */
	protected void onEvent(int event, httptaskresult result) {
		if (handler == null)
			return;
		switch (event) {
		case EVENT_START:
			handler.Start(result);
			break;
		case EVENT_PROGRESS:
			handler.Progress(result);
			break;
		case EVENT_ERROR:
			handler.Error(result);
			break;
		case EVENT_COMPLETE:
			handler.Complete(result);
			break;
		}
	}

	/**
	 * Does the request and fills result. Returns true for a 200 reply.
	 */
	private boolean request(httptaskresult result) {
		HttpURLConnection conn = null;
		try {
			// A null or empty Method means POST. Any other value goes to setRequestMethod
			// unchanged, and a name that call rejects throws and ends as Error.
			String method = config.Method == null || config.Method.length() == 0 ? "POST" : config.Method;
			conn = (HttpURLConnection) new URL(fullUrl()).openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setRequestMethod(method);
			conn.setUseCaches(false);
			setHeaders(conn);
			// Only POST writes a body. For other methods PostParams is not sent, but setHeaders
			// still signs it.
			if ("POST".equalsIgnoreCase(method)) {
				// The length is counted in encoded bytes, not characters, so the fixed-length mode
				// matches what is written. For example, a=é is 3 characters but 4 bytes.
				byte[] body = (config.PostParams == null ? "" : config.PostParams).getBytes("UTF-8");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				conn.setFixedLengthStreamingMode(body.length);
				OutputStream os = conn.getOutputStream();
				os.write(body);
				os.close();
			}
			// Reading the status code completes the exchange. The Progress event fired next sees
			// the status and headers, but Response is not yet set.
			result.responseCode = conn.getResponseCode();
			result.contentLength = conn.getContentLength();
			result.contentType = conn.getContentType();
			result.contentEncode = conn.getContentEncoding();
			onEvent(EVENT_PROGRESS, result);
			// For status 400 and above the body comes from the error stream, which can be null and
			// then leaves Response empty.
			InputStream is = result.responseCode >= 400 ? conn.getErrorStream() : conn.getInputStream();
			result.Response = is == null ? "" : readBody(is, result.contentEncode, result.contentType);
			// Any status other than 200, including other 2xx codes, counts as failure, yet
			// Response still holds the body read above.
			if (result.responseCode != HttpURLConnection.HTTP_OK) {
				result.Message = "HTTP " + result.responseCode + " " + conn.getResponseMessage();
				return false;
			}
			return true;
		} catch (Exception e) {
			// Some exceptions have no message, so toString is used to keep Message non-null.
			result.Message = e.getMessage() != null ? e.getMessage() : e.toString();
			return false;
		} finally {
			// This runs on success, on a non-200 status and on an exception alike.
			if (conn != null)
				conn.disconnect();
		}
	}

	private String fullUrl() {
		String server = config.Server == null ? "" : config.Server.trim();
		String path = config.URL == null ? "" : config.URL;
		if (server.indexOf("://") < 0)
			server = "http://" + server;
		if (server.endsWith("/") && path.startsWith("/"))
			path = path.substring(1);
		else if (!server.endsWith("/") && !path.startsWith("/") && path.length() > 0)
			path = "/" + path;
		return server + path + (config.QueryParams == null ? "" : config.QueryParams);
	}

	private void setHeaders(HttpURLConnection conn) {
		// The sign covers the same body string that request writes, keyed with Appsec. If SignEnc
		// throws, the request goes out without a sign header.
		if (config.App != null) {
			if (config.App.Appkey != null)
				conn.setRequestProperty(HEADER_APPKEY, config.App.Appkey);
			try {
				conn.setRequestProperty(HEADER_SIGN,
						SignEnc.sign(config.PostParams == null ? "" : config.PostParams, config.App.Appsec));
			} catch (SignEncException e) {
				// no secret, no sign header
			}
		}
		// A null User or null field just leaves that header out. The request is still sent.
		if (config.User != null) {
			if (config.User.userID != null)
				conn.setRequestProperty(HEADER_USERID, config.User.userID);
			if (config.User.userToken != null)
				conn.setRequestProperty(HEADER_USERTOKEN, config.User.userToken);
		}
	}

	private static String readBody(InputStream is, String encoding, String contentType) throws IOException {
		try {
			// Decompression is chosen only from the Content-Encoding header. A gzip body that is
			// not labelled that way is read as raw bytes.
			if (encoding != null && encoding.toLowerCase().contains("gzip"))
				is = new GZIPInputStream(is);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = is.read(buf)) != -1)
				bos.write(buf, 0, n);
			// A charset name the platform does not know makes toString throw. request then turns
			// that into an Error event.
			return bos.toString(charset(contentType));
		} finally {
			is.close();
		}
	}

	/**
	 * Example: text/html; charset="utf-8" splits on the semicolon. The second part trims to
	 * charset="utf-8", the quotes are removed, and the result is utf-8. The key is matched without
	 * regard to case. A missing header or a missing charset part gives UTF-8.
	 */
	private static String charset(String contentType) {
		if (contentType != null) {
			for (String part : contentType.split(";")) {
				part = part.trim();
				if (part.toLowerCase().startsWith("charset="))
					return part.substring(8).replace("\"", "").trim();
			}
		}
		return "UTF-8";
	}
}
