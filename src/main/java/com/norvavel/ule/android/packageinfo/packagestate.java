/*
 * Holds one registration, made up of the package name and source URL a Handler waits on and the
 * last broadcast action, and sends itself to that Handler as a message with what 1.
 */
package com.norvavel.ule.android.packageinfo;

import android.os.Handler;
import android.os.Message;

public class packagestate {
	public packagestate(String PackageName,String srcurl,Handler handler){
		packagename=PackageName;
		url=srcurl;
		_handler=handler;
	}
	private Handler _handler=null;
  public String action;
  public String url;
  public String packagename;
	/**
	 * 将消息发送到指定Handler句柄
	 */
	public void SendMessage(){
		Message message=_handler.obtainMessage(1,this);
		_handler.sendMessage(message);
	}
}
