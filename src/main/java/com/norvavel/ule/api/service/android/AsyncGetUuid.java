/*
 * Requests a UUID from the server and hands the parsed uleUUIDView to a single getUuidListener.
 * execute starts a runablehttptask4ule whose events reach _hd and are routed to Start, Error or
 * Complete. After an error, the service registers hd with ConnectionChangeReceiver, so that a
 * later reconnect calls getData again. realse marks the service finished and removes that
 * registration; Complete calls it only after a successful parse.
 */
package com.norvavel.ule.api.service.android;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.norvavel.ule.android.net.ConnectionChangeReceiver;
import com.norvavel.ule.api.Configitem;
import com.norvavel.ule.api.ConstData;
import com.norvavel.ule.api.httptaskException;
import com.norvavel.ule.api.httptaskresult;
import com.norvavel.ule.api.service.baseservice;
import com.norvavel.ule.api.task.BseHttpTask;
import com.norvavel.ule.api.task.android.runablehttptask4ule;
import com.norvavel.ule.common.domain.AppInfo;
import com.norvavel.ule.common.domain.DeviceInfo;
import com.norvavel.ule.common.domain.UserInfo;
import com.norvavel.ule.common.domain.uleUUIDView;

import org.json.me.JSONObject;

public class AsyncGetUuid extends baseservice {
	private Context _context;

	public AsyncGetUuid(Context context, String Server, AppInfo app,
			UserInfo user, DeviceInfo device, String clm_id, String market_id,
			String base_info) {
		super(ConstData.API_URL_getUuid, Server, app, user,
				device, clm_id, market_id, base_info);
		_context = context;
	}

	@Override
	protected Configitem setconfig(Configitem config) {
		// Posts name=Android followed by App.android_market, then baseInfo=Device.toString(). For
		// example, a market of 01 gives name=Android01&baseInfo=... .
		StringBuilder params = new StringBuilder();
		params.append("name=")
				.append("Android").append(App.android_market).append("&baseInfo=")
				.append(Device.toString());
		config.PostParams = params.toString();
		return config;
	}

	@Override
	protected void execute(Configitem config) {
		try {
			// 执行HTTP请求,并注册Handler处理接收
			runablehttptask4ule task = new runablehttptask4ule(
					GetHttpTaskHandler(), config);
			task.start();
		} catch (httptaskException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void Start(httptaskresult result) {

		super.Start(result);
		if (serviceListener != null) {
			serviceListener.Start();
		}
	}

	/**
	 * A Response that is not valid JSON, or not a String, is turned into an error. Its exception
	 * message goes into result.Message, and the method returns before Success and realse.
	 */
	@Override
	public void Complete(httptaskresult result) {
		super.Complete(result);
		uleUUIDView uuidView;
		try {
			uuidView = new uleUUIDView(new JSONObject((String) result.Response));
		} catch (Exception e) {
			result.Message = e.getMessage();
			Error(result);
			return;
		}
		if (serviceListener != null) {
			serviceListener.Success(result, uuidView);
		}
		realse();
	}

	/**
	 * Registers hd so that the request is retried when connectivity returns, then reports Failure.
	 */
	@Override
	public void Error(httptaskresult result) {
		super.Error(result);
		ConnectionChangeReceiver.ConnectionChangeReceiverFactory
				.setOnStateChangeHandler(hd, _context);
		if (serviceListener != null) {
			serviceListener.Failure(result);
		}
	}

	private getUuidListener serviceListener = null;

	/**
	 * Only one listener is kept; a later call replaces the earlier one.
	 */
	public void setgetADListener(
			getUuidListener _businessServiceLinstener) {
		this.serviceListener = _businessServiceLinstener;
	}

	public interface getUuidListener {
		public void Start();

		public void Success(httptaskresult result, uleUUIDView ADData);

		public void Failure(httptaskresult result);

	}

	/**
	 * Stops reconnect retries by unregistering hd and marks the state finshed.
	 */
	@Override
	public void realse() {
		state = State.finshed;
		ConnectionChangeReceiver.ConnectionChangeReceiverFactory
				.removeOnStateChangeHandler(hd);
	};

	/**
	 * Retries only on a change to connected; a disconnect is ignored.
	 */
	ConnectionChangeReceiver.INetStateChangeHandler hd = new ConnectionChangeReceiver.INetStateChangeHandler() {
		@Override
		public void OnStateChanged(boolean connected) {
			if (connected) {
				try {
					getData();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}

	};
	/**
	 * Routes every message to OnHttpTaskEvent without checking message.what.
	 */
	private Handler _hd = new Handler() {
		public void handleMessage(Message message) {
			super.handleMessage(message);
			OnHttpTaskEvent(message);
		}
	};

	public Handler GetHttpTaskHandler() {
		return _hd;
	}

	private void OnHttpTaskEvent(Message message) {
		// arg1 2 is Start, 4 Error and 5 Complete, as the task sends them.
		httptaskresult result = (httptaskresult) message.obj;
		switch (message.arg1) {
		case BseHttpTask.EVENT_START:
			Start(result);
			break;
		case BseHttpTask.EVENT_ERROR:
			Error(result);
			break;
		case BseHttpTask.EVENT_COMPLETE:
			Complete(result);
			break;
		}
	};

}
