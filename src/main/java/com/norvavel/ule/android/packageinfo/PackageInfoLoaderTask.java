/*
 * Looks up, for one package name and download URL, the installed PackageInfo, the path of any
 * already downloaded file and whether a download task exists. The result goes to the caller's
 * Handler as a PackageInfoWrapper in a message with what 1. start posts the task to a Handler on
 * the calling thread's Looper, or pushes it to executor when that is set. run then builds the
 * wrapper, whose constructor does all the lookups, and completed sends it.
 */
package com.norvavel.ule.android.packageinfo;

import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Message;

import com.norvavel.ule.android.device.androiddevice;
import com.norvavel.ule.android.file.fileUtility;
import com.norvavel.ule.android.net.download.DownloadTask;
import com.norvavel.ule.common.thread.threadspool;

import java.io.File;

public class PackageInfoLoaderTask implements Runnable {
	/**
	 * 包封装类
	 */
public class PackageInfoWrapper{
	/**
	 * As an inner class it reads _dev from the enclosing task; packageinfo stays null when the
	 * package is not installed, because LoadPackageInfoByName returns null in that case.
	 */
	public PackageInfoWrapper(String Packagename,String Downloandurl){
		downloandurl=Downloandurl;
		packagename=Packagename;
		filename = fileUtility.createFileName(downloandurl);
		File file = fileUtility.findLocalFileInDownloadFolder(_dev, filename);
		if(file != null)
			pathstring = file.getPath();
		packageinfo=packageinfoManager.LoadPackageInfoByName(packagename);
		downloading=DownloadTask.alreadycreated(Downloandurl);
	}
	public PackageInfo 	packageinfo=null;
	public String 		packagename=null;
	public String 		downloandurl=null;
	public String       pathstring=null;
	public String 		filename=null;
	public boolean   downloading=false;
	/**
	 * False for a null path or one that is blank after trimming, which is the case when no local
	 * file was found.
	 */
	public boolean  haslocalfile(){
		if(pathstring==null||pathstring.trim().length()<=0)
			return false;
		else
			return true;
	}
}
	private String 		  _packagename=null;
	private String 		  _downpath=null;
	private Handler       _handler=null;
	private threadspool   executor=null;
	private androiddevice _dev=null;
	/**
	 * Only the package name and the handler are checked; if either is null, an Exception is thrown
	 * before any field is set.
	 */
	public PackageInfoLoaderTask(androiddevice dev,String packagename,String downpath,Handler handler) throws Exception{
		if(packagename==null){
			throw new Exception("you must specify a Package name");
		}
		else if(handler==null){
			throw new Exception("you must specify a  Handler");
		}
		_downpath=downpath;
		_packagename=packagename;
		_handler=handler;
		_dev=dev;
	}
	public void start(){
		Handler h=new Handler();
		if(executor!=null)
			h.post(new Runnable(){
				@Override
				public void run() {
					try {
						executor.push(PackageInfoLoaderTask.this);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
			});
		else
			h.post(PackageInfoLoaderTask.this);
	}
	@Override
	public void run() {
		PackageInfoWrapper wrapper=new PackageInfoWrapper(_packagename,_downpath);
		completed(wrapper);
	}
	
	private void completed(PackageInfoWrapper pif){
		Message message=_handler.obtainMessage(1,pif);
		_handler.sendMessage(message);
			
	}
}
