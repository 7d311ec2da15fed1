/*
 * Downloads one URL into a file cache on a worker thread and reports its progress as DownloadState
 * messages to an Android Handler. The constructor checks the URL, refuses a second task for the
 * same URL, claims one of two global slots, and registers itself as the cache provider's progress
 * listener. run() then makes the HTTP request through dorequestcore and Read, which either finds
 * the file already cached or streams the response body (gunzipped when the server says gzip) into
 * the cache. A final completion message follows, and the slot and URL registration are released.
 */
package com.norvavel.ule.android.net.download;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.norvavel.ule.android.file.FilePermanentCacheProvider;
import com.norvavel.ule.android.file.IFileCache;
import com.norvavel.ule.android.file.fileUtility;
import com.norvavel.ule.android.ui.component.image.ImageTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;

public class DownloadTask implements FilePermanentCacheProvider.onProgressListener, Runnable {
	public String orgURL;
	public File file;
	/**
	 * Copied into every state message and toString; nothing shown here changes it.
	 */
	public int trycount;
	/**
	 * Set to orgURL at the start of each request; error texts and logs quote it.
	 */
	public String finnalURL;
	/**
	 * Outcome text of the last attempt, such as "loaded,cached!" or an "Error,..." message; each
	 * reported state carries it.
	 */
	public String laststate;
	/**
	 * Passed to setReadTimeout and setConnectTimeout in Read, so both are in milliseconds; zero
	 * means no timeout there.
	 */
	public int rtimeout;
	public int ctimeout;
	/**
	 * Filled from the Content-Length header, which is -1 when the server sends none; progress
	 * totals and the completion message use it.
	 */
	public int attamptsize;
	public String contentType;
	public String contentEncode;
	public boolean ffromcache;

	private String filename;
	private Handler downloadhandler;

	/**
	 * Shared mutable state rebuilt by getStateObject on every report; messages get a copy of it.
	 */
	private DownloadState _state = new DownloadState();

	private IFileCache _cacheprovider = null;

	/**
	 * At most two tasks may exist at once across the whole process, counting from construction
	 * until the end of run.
	 */
	private static final int TOTAL_INPROCESS = 2;

	private static int inprocesscount = 0;

	private static synchronized void decrease() {
		if (inprocesscount > 0) {
			inprocesscount--;
		}
	}

	private static synchronized boolean increase() {
		if (inprocesscount < TOTAL_INPROCESS) {
			inprocesscount++;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Registry of URLs with a live task, keyed by hashCode; two different URLs with equal hash
	 * codes count as the same entry.
	 */
	private static HashMap<Integer, Object> tasks = new HashMap<Integer, Object>();

	public static synchronized boolean alreadycreated(String url) {
		if (tasks.containsKey(url.hashCode())) {
			return true;
		} else {
			return false;
		}
	}

	private static synchronized void removeurl(String url) {
		if (tasks.containsKey(url.hashCode())) {
			tasks.remove(url.hashCode());
		}
	}

	private static synchronized void addurl(String url) {
		tasks.put(url.hashCode(), url);
	}

	/**
	 * Throws for a bad URL, a duplicate URL or a full pool, in each of the last two cases after
	 * first sending a matching state message to downloadhd. The slot and URL entry taken here are
	 * released only in run(), so every task that is constructed must be run.
	 */
	public DownloadTask(FilePermanentCacheProvider cacher, String url,
			Handler downloadhd) throws Exception {
		if (!fileUtility.checkurl(url)) {
			throw new Exception("invalied url :" + url);
		}
		downloadhandler = downloadhd;

		// Checked before increase() so that a duplicate never uses up a slot.
		if (alreadycreated(url)) {
			// state -2: task already created
			updateProgress(0, 0, DownloadState.TASK_STATE_ALREADYCREATED);
			throw new Exception(
					"TASK_STATE_ALREADYCREATED,task already in queue for URL:"
							+ url);
		}

		if (this.increase()) {
			orgURL = url;
			addurl(orgURL);
			_cacheprovider = cacher;
			// From here on the cache provider reports write progress back to this task through
			// onStart and onprogress.
			_cacheprovider.setonProgressListener(this);
			// state 0: task initiated
			updateProgress(0, 0, DownloadState.TASK_STATE_READY);
		} else {
			// state -1: too many tasks running
			updateProgress(0, 0, DownloadState.TASK_STATE_OUTOFMAXSIZE);
			throw new Exception(
					"ERROR:TASK_STATE_OUTOFMAXSIZE,out of allowed max count of download tasks :"
							+ TOTAL_INPROCESS);
		}
	}

	private File LoadCatche(String key) {
		if (_cacheprovider != null) {
			return (File) _cacheprovider.get(key);
		}
		return null;
	}

	private void addCatche(String key, InputStream stream) {
		if (_cacheprovider != null) {
			_cacheprovider.put(key, stream);
		}
	}

	/**
	 * Frees the slot and the URL entry whatever happened to the request, since dorequestcore
	 * catches its own errors.
	 */
	public void run() {
		try {
			DoRequest();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		DownloadTask.decrease();
		DownloadTask.removeurl(orgURL);
	}

	/**
	 * The boolean result of dorequestcore is not used; the completion message is sent either way,
	 * and laststate and the path show whether it worked.
	 */
	public void DoRequest() throws InterruptedException {
		dorequestcore();
		sendMessage();
	}

	/**
	 * Returns false and sets laststate when the URL cannot be parsed or opening or reading fails;
	 * the connection is disconnected in every case.
	 */
	protected boolean dorequestcore() {
		boolean result = true;
		finnalURL = "";
		HttpURLConnection conn = null;
		try {
			finnalURL = orgURL;
			URL url = new URL(orgURL);
			conn = (HttpURLConnection) url.openConnection();
			// Asks the server for an unencoded body; Read still checks Content-Encoding in case
			// gzip comes back anyway.
			conn.setRequestProperty("Accept-Encoding", "identity");
			result = Read(conn);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			result = false;
			laststate = "Error,invialed URL," + e.getMessage() + finnalURL;
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			result = false;
			laststate = "Error," + e.getMessage() + "," + finnalURL;
		} catch (IOException e) {
			e.printStackTrace();
			result = false;
			laststate = "Error," + e.getMessage() + "," + finnalURL;
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
			laststate = "Error," + e.getMessage() + "," + finnalURL;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return result;
	}

	public void sendMessage() {
		if (downloadhandler != null) {
			sendMessageCore(downloadhandler);
		}
	}

	/**
	 * Writes every field into _state, with null strings replaced by "", and hands out
	 * _state.copy() so that later updates do not touch a message already sent.
	 */
	private DownloadState getStateObject(long total, long progress, int State) {
		_state.setState(State);
		_state.setTotal(total);
		_state.setCurrent(progress);
		_state.setOrgURL(orgURL == null ? "" : orgURL);
		_state.setTrycount(trycount);
		_state.setFinnalURL(finnalURL == null ? "" : finnalURL);
		_state.setLaststate(laststate == null ? "" : laststate);
		_state.setRtimeout(rtimeout);
		_state.setCtimeout(ctimeout);
		_state.setAttamptsize(attamptsize);
		_state.setContentType(contentType == null ? "" : contentType);
		_state.setContentEncode(contentEncode == null ? "" : contentEncode);
		_state.setFilename(filename == null ? "" : filename);
		_state.setPath(file == null ? "" : file.getPath());
		return _state.copy();
	}

	/**
	 * The completion message gives attamptsize as both total and current, so a receiver has to
	 * check laststate or the path to see whether the file was really obtained.
	 */
	protected void sendMessageCore(Handler hd) {
		Log.i(this.toString(), this.toString());
		if (downloadhandler != null) {
			// state 3: completed
			Message message = downloadhandler
					.obtainMessage(0, getStateObject(attamptsize,
							attamptsize, DownloadState.TASK_STATE_COMPLETE));
			downloadhandler.sendMessage(message);
		}
	}

	private String getDownloadFilename(final HttpURLConnection con) {
		con.getHeaderField("Content-Disposition");
		// The cache key comes from orgURL alone, so the same URL always maps to the same cached
		// file.
		filename = fileUtility.createFileName(orgURL);
		return filename;
	}

	/**
	 * Connects, records the headers, then checks the cache under filename. On a miss the body
	 * stream goes into the cache and the cached File is read back; on a hit only a progress state
	 * is sent. Returns whether a File was obtained; every exception is turned into a laststate
	 * text and a null file.
	 */
	private boolean Read(HttpURLConnection con) throws Exception {
		con.setReadTimeout(rtimeout);
		con.setConnectTimeout(ctimeout);
		InputStream input = null;
		GZIPInputStream gzipInput = null;
		try {
			con.connect();
			Thread.sleep(1L);
			getDownloadFilename(con);
			attamptsize = con.getContentLength();
			contentType = con.getContentType();
			contentEncode = con.getContentEncoding();
			Log.d(this.toString(), "ContentLength:" + attamptsize
					+ ",contentType:" + contentType + ",contentEncode:"
					+ contentEncode);
			file = LoadCatche(filename);
			if (file == null) {
				input = con.getInputStream();
				gzipInput = null;

				// Wraps the stream with a 1024-byte buffer and a gzip decoder only when the header
				// says exactly "gzip"; any other encoding is stored as received.
				if (contentEncode != null
						&& contentEncode.equals("gzip")) {
					Log.i(ImageTask.class.toString(), "\ncontentEncode,gzip\n");

					gzipInput = new GZIPInputStream(new BufferedInputStream(
							input, 1024));
					addCatche(filename, gzipInput);

				} else {
					Log.i(ImageTask.class.toString(), "\ncontentEncode null\n");
					addCatche(filename, input);
				}
				file = LoadCatche(filename);
			} else {
				// already cached: report progress (state 2)
				if (file.length() == attamptsize) {
					updateProgress(attamptsize, attamptsize, DownloadState.TASK_STATE_INPROCESS);

				} else {
					updateProgress(attamptsize, file.length(), DownloadState.TASK_STATE_INPROCESS);

				}
			}
			laststate = file != null ? "loaded,cached!" : "loading failed";
		} catch (SocketTimeoutException e) {
			Log.d(this.getClass().toString(), "MapedURL:" + finnalURL
					+ "\nMessage:" + e.getMessage());
			e.printStackTrace();
			// Increases the connect timeout by the read timeout for any later attempt, e.g. 5000 +
			// 10000 gives 15000 ms.
			ctimeout += rtimeout;
			file = null;
			laststate = "Error,connect timeout";
		} catch (MalformedURLException e) {
			Log.d(this.getClass().toString(), "MapedURL:" + finnalURL
					+ "\nMessage:" + e.getMessage());
			e.printStackTrace();
			file = null;
			laststate = "Error,invialed URL" + finnalURL;
		} catch (OutOfMemoryError e) {
			Log.d(this.getClass().toString(), "MapedURL:" + finnalURL
					+ "\nMessage:" + e.getMessage());
			e.printStackTrace();
			file = null;
			laststate = "Error," + e.getMessage() + "URL:" + finnalURL;
		} catch (Exception e) {
			Log.d(this.getClass().toString(), "MapedURL:" + finnalURL
					+ "\nMessage:" + e.getMessage());
			e.printStackTrace();
			file = null;
			laststate = "Error,Unkown,URL:" + finnalURL;
		} finally {
			// The gzip wrapper is closed first, then the raw stream; a failure while closing is
			// ignored and the result still depends only on file.
			try {
				if (gzipInput != null) {
					gzipInput.close();
				}
				if (input != null) {
					input.close();
				}

			} catch (IOException e) {
				gzipInput = null;
				input = null;
			}
		}
		if (file != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Sends nothing when the task has no handler, so progress is then visible only through the
	 * fields.
	 */
	private void updateProgress(long total, long progress, int State) {
		if (downloadhandler != null) {

			Message message = downloadhandler.obtainMessage(0, getStateObject(
					total, progress, State));
			downloadhandler.sendMessage(message);

		}
	}

	private Date pretimeDate = new Date();

	/**
	 * Returns true once more than 2000 ms have passed since the baseline. The baseline only moves
	 * after more than 2000 ms.
	 */
	private boolean timespan2sec() {
		Date cut = new Date();
		long diff = cut.getTime() - pretimeDate.getTime();
		if (diff > 2000) {
			pretimeDate = cut;
		}
		return diff > 2000;
	}

	/**
	 * Gives the log tag and message used in sendMessageCore and Read.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("orgURL:").append(orgURL).append("\n");
		sb.append("trycount:").append(trycount).append("\n");
		sb.append("finnalURL:").append(finnalURL).append("\n");
		sb.append("laststate:").append(laststate).append("\n");
		sb.append("rtimeout:").append(rtimeout).append("\n");
		sb.append("ctimeout:").append(ctimeout).append("\n");
		sb.append("attamptsize:").append(attamptsize).append("\n");
		sb.append("contentType:").append(contentType).append("\n");
		sb.append("contentEncode:").append(contentEncode).append("\n");
		sb.append("filename:").append(filename).append("\n");
		return sb.toString();
	}

	@Override
	public void onStart(String path) {
		// The path is set on the shared state and on the copy that the state 1 message carries.
		// state 1: writing to cache started
		if (downloadhandler != null) {
			DownloadState state = getStateObject(attamptsize, 0, DownloadState.TASK_STATE_START);
			_state.setPath(path);
			state.setPath(path);
			downloadhandler.sendMessage(downloadhandler.obtainMessage(0, state));
		}
	}

	@Override
	public void onprogress(long size) {
		boolean istimup = timespan2sec();
		// Reports when the size has grown by at least a fiftieth of the total since the last
		// report and the two-second timer has run out, or when the download is complete. With
		// attamptsize 100000 that means 2000 new bytes; with -1 the threshold becomes 0 and only
		// the timer limits reports.
		boolean shouldReport = (((size - _state.getCurrent()) >= (attamptsize / 50)) && istimup)
				|| size == attamptsize;
		if (shouldReport) {
			updateProgress(attamptsize, size, DownloadState.TASK_STATE_INPROCESS);
		}
	}

	/**
	 * The cache provider's error callback does nothing here; a failed write shows up as a null
	 * file in Read.
	 */
	@Override
	public void onError() {
	}
}
