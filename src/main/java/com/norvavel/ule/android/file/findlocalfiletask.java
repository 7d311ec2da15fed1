/*
 * Looks up a downloaded file named after the hash of a formatted resource URL and passes the
 * result back through a Handler. start schedules run on the calling thread's handler or on a
 * thread pool. run fills filename and pathstring, then sends message 0 carrying this task.
 */
package com.norvavel.ule.android.file;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.norvavel.ule.android.Config;
import com.norvavel.ule.android.device.androiddevice;
import com.norvavel.ule.common.thread.threadspool;

import java.io.File;

public class findlocalfiletask implements Runnable {
	
	
	private Handler _hd=null;
	private String _downpath=null;
	public String orgdownpath=null;
	public String pathstring=null;
	public String filename=null;
	
	 private threadspool executor=null;
	 private Config _config=null;
	
	 private androiddevice _device=null;
	    
	 public findlocalfiletask( Config  config,androiddevice device,String downpath,Handler hd)
	 {
		  _config=config;
		 	_device=device;
		 	
		 	orgdownpath=downpath;
	    	_downpath =fileUtility.FormatURLForTomResource(_config.SERVER_Game,orgdownpath);
	    	_hd=hd;
	 }
	 
	 
	 public void start()
	 {

		 // The no-argument Handler binds to the calling thread's Looper, so start must be called
		 // on a thread that has one.
		 Handler h=new Handler();
		 if (executor!=null)
		 {
			 h.post( new Runnable () {
					@Override
					public void run() {
						try
						{
							executor.push(findlocalfiletask.this);

						}
						catch (Exception e)
						{
							e.printStackTrace();
		                    Log.w(findlocalfiletask.class.toString(),e.getMessage()); 
						}
					}
				}
						);
			
		 }
		 else
		 {
			 h.post(this);
		 }
	 }
	 

	@Override
	public void run() {
		if (_hd==null)
			return;
		 
		// The name is the absolute hash of the full formatted URL rather than the result of
		// createFileName.
		filename=String.valueOf(Math.abs(_downpath.hashCode()));
		 File path=fileUtility.getExternalStorage4Download(_device,false);
	    	if (fileUtility.isFileExist(path, filename))
	    		pathstring=path.getPath()+"/"+filename;
	    	// Later matches overwrite pathstring, so the internal download directory wins over the
	    	// internal cache directory, which wins over the external download directory;
	    	// pathstring stays null on a fresh task when nothing is found.
	    	path=fileUtility.getInternalStorage(_device,false);
	    	if (fileUtility.isFileExist(path, filename))
	    		pathstring=path.getPath()+"/"+filename;
	    	path=fileUtility.getInternalStorage4Download(_device,false);
	    	if (fileUtility.isFileExist(path, filename))
	    		pathstring= path.getPath()+"/"+filename;
	    	
		        Message message=_hd.obtainMessage(0, this);
		        _hd.sendMessage(message);
		 
	}

}
