/*
 * Mutable record of one download: its URLs, timeouts, content headers, file name and path, byte
 * counts and a numeric state code. State codes from 0 to 3 follow a download from ready to
 * complete, while negative codes report queue outcomes. The notifier switches on getState, and
 * copy gives a snapshot that is independent of later changes to the original.
 */
package com.norvavel.ule.android.net.download;

public class DownloadState {

	public static final int TASK_STATE_OUTOFMAXSIZE = -1;// 任务队列满.
	public static final int TASK_STATE_ALREADYCREATED = -2;// 任务已经创建
	public static final int TASK_STATE_READY = 0;// 准备开始
	public static final int TASK_STATE_START = 1;// 开始
	public static final int TASK_STATE_INPROCESS = 2;// 下载中...
	public static final int TASK_STATE_COMPLETE = 3;// 下载完成.
	private String orgURL = "";// 原始地址
	private int trycount;
	private String finnalURL = "";
	private String laststate = "";
	private int rtimeout;
	private int ctimeout;
	private int attamptsize;
	private String contentType = "";
	private String contentEncode = "";
	private boolean fromcache;
	private String filename = "";
	private String _path = "";
	/**
	 * Total and current byte counts feed the progress percentage, so total must be non-zero once
	 * progress is reported.
	 */
	long _total = 0;
	long _current = 0;
	/**
	 * Package-private, so other classes in this package may set it without the setter; holds one
	 * of the TASK_STATE codes.
	 */
	int state = 0;
	/**
	 * Derived only by setPath and by copy, never set on its own.
	 */
	private boolean _onsd;

	public String getOrgURL() {
		return orgURL;
	}
	/**
	 * Null strings become "" in the copy. _onsd is copied, so the copy reports the same isonsd()
	 * value as the original.
	 */
	public DownloadState copy(){
		DownloadState copy = new DownloadState();
		copy._current = _current;
		copy._total = _total;
		copy.attamptsize = attamptsize;
		copy.contentEncode = (contentEncode == null)?"":new String(contentEncode);
		copy.contentType = (contentType == null)?"":new String(contentType);
		copy.ctimeout = ctimeout;
		copy.filename = (filename == null)?"":new String(filename);
		copy.finnalURL = (finnalURL == null)?"":new String(finnalURL);
		copy.fromcache = fromcache;
		copy.laststate = (laststate == null)?"":new String(laststate);
		copy.orgURL = (orgURL == null)?"":new String(orgURL);
		copy.rtimeout = rtimeout;
		copy.state = state;
		copy.trycount = trycount;
		copy._path = (_path == null)?"":new String(_path);
		copy._onsd = _onsd;
		return copy;
		
	}
	public void setOrgURL(String orgURL) {
		this.orgURL = orgURL;
	}

	public int getTrycount() {
		return trycount;
	}

	public void setTrycount(int trycount) {
		this.trycount = trycount;
	}

	public String getFinnalURL() {
		return finnalURL;
	}

	public void setFinnalURL(String finnalURL) {
		this.finnalURL = finnalURL;
	}

	public String getLaststate() {
		return laststate;
	}

	public void setLaststate(String laststate) {
		this.laststate = laststate;
	}

	public int getRtimeout() {
		return rtimeout;
	}

	public void setRtimeout(int rtimeout) {
		this.rtimeout = rtimeout;
	}

	public int getCtimeout() {
		return ctimeout;
	}

	public void setCtimeout(int ctimeout) {
		this.ctimeout = ctimeout;
	}

	public int getAttamptsize() {
		return attamptsize;
	}

	public void setAttamptsize(int attamptsize) {
		this.attamptsize = attamptsize;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getContentEncode() {
		return contentEncode;
	}

	public void setContentEncode(String contentEncode) {
		this.contentEncode = contentEncode;
	}

	public boolean isFromcache() {
		return fromcache;
	}

	public void setFromcache(boolean fromcache) {
		this.fromcache = fromcache;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	/**
	 * Sets only the byte counts; every other field keeps its default.
	 */
	public DownloadState(long total, long current) {
		super();
		_total = total;
		_current = current;
	}

	public DownloadState() {
		super();
	}

	public long getTotal() {
		return _total;
	}

	public void setTotal(long total) {
		this._total = total;
	}

	public long getCurrent() {
		return _current;
	}

	public void setCurrent(long current) {
		this._current = current;
	}

	@Override
	public String toString() {
		// Only the byte counts appear, as "DownloadState,total:1000,current:250".
		return "DownloadState,total:" + _total + ",current:" + _current;
	}

	public String getPath() {
		return _path;
	}

	/**
	 * The path must not be null, because its contents are searched at once.
	 */
	public void setPath(String _path) {
		this._path = _path;
		// True when "/mnt/sdcard" appears anywhere in the path, e.g. "/mnt/sdcard/a.apk" gives
		// true and "/data/a.apk" false.
		this._onsd = (this._path.indexOf("/mnt/sdcard") >= 0);
	}

	public boolean isonsd() {
		return _onsd;
	}
	

}
