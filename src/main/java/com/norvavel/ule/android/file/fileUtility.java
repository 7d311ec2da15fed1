/*
 * Static helpers that normalise resource URLs, validate file names and choose storage directories
 * on an androiddevice. Each lookup tries locations in a fixed order and returns the first
 * directory that is available, or that holds the file, and null when none does. The synchronized
 * methods share the class lock, so none of them runs concurrently with another.
 */
package com.norvavel.ule.android.file;

import android.util.Log;

import com.norvavel.ule.android.device.androiddevice;

import java.io.File;

public class fileUtility {
	 
	public static String FormatURLForTomResource(String ResourceServer,String url)
	{
		if (url.startsWith("http://")==false && url.startsWith("https://")==false)
		{
			 url=ResourceServer+"/"+"/manage/ziyuan"+"/"+url ;
			 url=url.replaceAll("//*", "/");
			 url="http://"+url;
		}		
		return url;
	}
	
	public static boolean checkurl(String url)
	{
		// Accepts http, https, ftp or file schemes; the final character may not be punctuation
		// such as ".", "!" or "?".
		String pattern="^(https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]"  ;
	    return (url.matches(pattern));
	     
	}
	 
	
	public static boolean checkfilename(String filename)
	{
		// One or more letters, digits, underscores, hyphens or dots; an empty name fails.
		String pattern="[_a-zA-Z0-9\\-\\.]+"  ;
	    return (filename.matches(pattern));
	}
	public static File getExternalStorage(androiddevice device,boolean showmsg)
	 {
		 File f=null;
		 if (device.isSdPresent()){
			 f=device.getExternalcachepath();


		 }
		 return f;
	 }
	public static File getInternalStorage(androiddevice device,boolean showmsg)
    {
	 // Internal directories are offered only when getAvailableBlocksInApp reports more than 30.
	 if ((device.getAvailableBlocksInApp()>30))
	 {
		  
		 return device.getInternalcachepath();
	 }
	 else
	 {
		
		 return null;
	 }
    }
	
	 public static File getExternalStorage4Download(androiddevice device,boolean showmsg)
	 {
		 File f=null;
		 if (device.isSdPresent()){
			 f= device.getExternaldownloadpath();
		 }
		 return f;
	 }
	
	public static File getInternalStorage4Download(androiddevice device,boolean showmsg)
    {
	 if ((device.getAvailableBlocksInApp()>30))
	 {
		  
		 return device.getInternaldownload();
	 }
	 else
	 {
		
		 return null;
	 }
    }
	
	public static boolean isFileExist(File path,String filename)
	{
		if (path==null)
			return false;
		if (path.exists()==false)
			return false;
		// A null or missing directory yields false before the child file is checked.
		return (new File(path.getPath()+"/"+filename)).exists();
	}
	

    
    public synchronized static String  createFileName(String downloadurl)
    {
    	String filename=null;
    	try
    	{
    		// With no slash, lastIndexOf gives -1, so the whole string is kept. "a/b/c.apk" gives
    		// "c.apk", while "a/b?x=1" gives "b?x=1", which fails checkfilename and is replaced by
    		// the absolute hash code of the url.
    		filename=downloadurl.substring(downloadurl.lastIndexOf("/")+1);

    	}
    	catch (Exception e)
    	{
    		filename="";
    	}
    	 
	 if (fileUtility.checkfilename(filename)==false)
	 	{
		 filename=String.valueOf(Math.abs(downloadurl.hashCode()));
	 	}
	 Log.i(fileUtility.class.toString(), downloadurl+","+filename);
		return filename;
    }
    
    
    public synchronized static File findLocalFileInDownloadFolder(androiddevice device,String filename)
    {
    
    	File path=getExternalStorage4Download(device, false);
    	if (isFileExist(path, filename))
    	{    		 
    		return new File(path.getPath()+"/"+filename);
    	}

    	path=getInternalStorage4Download(device, false);
    	if (isFileExist(path, filename))
    	{    		 
    		return new File(path.getPath()+"/"+filename);
    	}
    	

    	
    	path=getInternalStorage(device, false);
    	if (isFileExist(path, filename))
    	{    		 
    		return new File(path.getPath()+"/"+filename);
    	}
    	
    	return null;
    	
    	
    }
    
    /**
     * 返回下载目录中的本地文件路径。
     * 存储卡优先，内存其次，最后为缓存文件夹。
     */
    public synchronized static File  createLocalFileInDownloadforder(androiddevice device,String filename) throws Exception
    {
    	
    	if(fileUtility.checkfilename(filename)==false)
    		throw new Exception("invalide file name for creating localfile in downloading forder:"+filename);
          
    	File path=null;
         	// Unlike the find method, only the directory's availability is checked here, so the
         	// returned File need not exist yet.
         	path=getExternalStorage4Download(device, false);
    	if (path!=null)
    	{    		 
    		return new File(path.getPath()+"/"+filename);
    	}
    	
    	
    	path=getInternalStorage4Download(device, false);
    	if (path!=null)
    	{    		 
    		return new File(path.getPath()+"/"+filename);
    	}
    	 
    	
    	path=getInternalStorage(device, false);
    	if (path!=null)
    	{    		 
    		return new File(path.getPath()+"/"+filename);
    	}
    	return null;

       
    	
    }
    
    public synchronized static File findLocalFileInCacheFolder(androiddevice device,String filename)
    {
        
    	File path=getExternalStorage(device, false);
    	if (isFileExist(path, filename))
    		return new File(path.getPath()+"/"+filename);
    	path=getInternalStorage(device, false);
    	if (isFileExist(path, filename))
    		return new File(path.getPath()+"/"+filename);
    	return null;
    	 
    }
    
    
    public synchronized static File  createLocalFileInCachedforder(androiddevice device,String filename) throws Exception
    {
    	if(fileUtility.checkfilename(filename)==false)
    		throw new Exception("invalide file name for creating localfile in cache forder:"+filename);
          
    	File path=null;
    	path=getExternalStorage(device, false);
    	if (path!=null)
    	    return new File(path.getPath()+"/"+filename);
    	 
    	
     	path=getInternalStorage(device, false);
    	if (path!=null)
    	    return new File(path.getPath()+"/"+filename);    
    	return null;
    }



}
