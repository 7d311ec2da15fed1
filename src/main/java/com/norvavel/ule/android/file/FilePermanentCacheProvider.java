/*
 * Disk cache for downloaded files keyed by file name, built on fileUtility's download-folder
 * lookup. get returns an existing file or null. put with an InputStream copies the stream into a
 * new file in the first available download location. It reports start, byte progress and errors to
 * an optional listener. An existing file is never overwritten.
 */
package com.norvavel.ule.android.file;

import android.util.Log;

import com.norvavel.ule.android.device.androiddevice;
import com.norvavel.ule.android.util.UtilTools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FilePermanentCacheProvider implements IFileCache {
	
	public FilePermanentCacheProvider(androiddevice deviceinfo)
	{
		_dev=deviceinfo;
	}
	private androiddevice _dev=null;

	@Override
	public File get(Object key) {
		return getfromexternalstorage(String.valueOf(key));
	}

	
	private File getfromexternalstorage(String filename)
	{
		// Searches the external download directory first, then the internal download directory,
		// then the internal cache directory.
		File f=fileUtility.findLocalFileInDownloadFolder(_dev, filename);
		if ((f==null)||(f.exists()==false))
			return null;
		Log.d(this.getClass().toString(),"get cache from disk, file:"+f.getPath());
		return f;
	}
	@Override
	public void put(Object key,Object image) {
	}
	
	
	private void modifyp(File f)
	{
		
		// Mode 604 gives the owner read and write access, gives others read access, and gives the
		// group none.
		String[] args={"chmod","604",f.getPath()};
		UtilTools.exec(args);
		 
		}

	@Override
	public void put(Object key, InputStream is) {
		try
		{
		// Throws for a name that fails checkfilename or for a key that is not a String; the outer
		// catch turns both into onError.
		File f=fileUtility.createLocalFileInDownloadforder(_dev,(String) key);
		 // An existing file is left untouched: the stream is closed and onError fires instead.
		 if ((f==null)||(f.exists()==true))
		 {
			 if (is!=null)
				 is.close();
			 if (_pl!=null)
				 _pl.onError();
			 return;
		 }
			 
		 InputStream inputStream =is;
        OutputStream out = null;
        byte[] buff = new byte[1024];  
        try {  
            f.createNewFile();
                out = new FileOutputStream(f);
                int len=0;
                int crtsize=0;
                if (_pl!=null)
                	_pl.onStart(f.getPath());
                while((len=inputStream.read(buff))>0)
                {
                	crtsize+=len;	
                    out.write(buff, 0, len);
                    // Progress is cumulative: three full reads report 1024, 2048 and 3072.
                    if (_pl!=null)
                    	_pl.onprogress(crtsize);
                }                 
                Log.i(this.toString(),"Download total size:"+crtsize);

                out.close();
                inputStream.close();
                modifyp(f);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            if (_pl!=null)
            	_pl.onError();
        } catch (IOException e1) {
            e1.printStackTrace();
            if (_pl!=null)
            	_pl.onError();
        } finally {  
        	 
			try {
	        	if (inputStream!=null)
	        		inputStream.close();
	        	inputStream=null;
	        	if (out!=null)
	        		out.close();
	        	out=null;
			} catch (IOException e) {
				e.printStackTrace();
			}

        }
		}
		catch (Exception e)
		{
			e.printStackTrace();
			if (_pl!=null)
            	_pl.onError();
		}
	}

	 private onProgressListener _pl=null;
	 public	void setonProgressListener(onProgressListener pl)
	 {
		 _pl=pl;
	 }

	public static interface onProgressListener
	{
		public void onStart(String filename);
		public void onprogress(long progress ) ;
		public void onError();
	}

}
