/*
 * Stores images as files in the device cache folder, named by the file id, and reads them back as
 * Drawables. get returns a DrawableCache marked SRC_DISK when the file exists; if a companion
 * "<id>.xml" file also exists, get deletes both files and returns null. The Drawable put
 * re-encodes the bitmap in the format given by the id's extension, and the stream put copies raw
 * bytes. Both puts write only when no file exists yet, and both print errors instead of throwing.
 */
package com.norvavel.ule.android.ui.component.image;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.norvavel.ule.android.device.androiddevice;
import com.norvavel.ule.android.file.FilePermanentCacheProvider;
import com.norvavel.ule.android.file.IFileCache;
import com.norvavel.ule.android.file.fileUtility;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImagePermanentCacheProvider implements IFileCache
{

	private androiddevice _device = null;
	public ImagePermanentCacheProvider(androiddevice device)
	{
		this._device = device;
	}
	
	@Override
	public DrawableCache get(Object fileid)
	{
		return getfromexternalstorage((String)fileid);
	}
	
	
	/**
	 * Set by isKeyXML to the marker file it checked; its callers read this right after that call
	 * to delete the marker.
	 */
	private File xml = null;
	private boolean isKeyXML(Object key)
	{
		// A null or missing marker file means false, and any exception while locating it is also
		// reported as false.
		try {
			xml = fileUtility.createLocalFileInCachedforder(_device, (String)key+".xml");
			if(xml==null || !xml.exists()) return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	private DrawableCache getfromexternalstorage(String fileid)
	{
		File file = fileUtility.findLocalFileInCacheFolder(this._device, fileid);

		if(file!=null && file.exists())
		{
			Log.d(getClass().toString(),"get cache from disk, file:"+file.getPath());
			
			// A marker next to the image invalidates the cached copy, so both files are deleted
			// and the call reports a miss.
			if(isKeyXML(fileid))
			{
				file.delete();
				xml.delete();
				return null;
			}
			
			DrawableCache cache = new DrawableCache(DrawableCache.SRC_DISK);
			cache.localpath = file.getPath();
			// createFromPath decodes the file; the entry is still returned when decoding yields a
			// null Drawable.
			cache.obj = Drawable.createFromPath(file.getPath());
			return cache;
		}
		return null;
	}

	
	@Override
	public void put(Object fileid, Object obj)
	{
		try {
			File file = fileUtility.createLocalFileInCachedforder(_device, (String)fileid); 		
			
			// An existing file is never overwritten, so a second put for the same id keeps the
			// first copy.
			if(file!=null && !file.exists()){
				InputStream inputStream =null;
				OutputStream out = null;
				try{
					Bitmap.CompressFormat type=gettype((String)fileid);
					
					inputStream = drawable2Inputstream((Drawable)obj,type);
					// A null stream means the Drawable could not be encoded, so no file is
					// created.
					if(inputStream==null) return;
					file.createNewFile();
					
					out = new FileOutputStream(file);
					byte[] buf = new byte[1024];
					int len;
					while ((len = inputStream.read(buf)) > 0)
					{
						out.write(buf, 0, len);
					}
					out.close();
					// A marker left for this id is removed once the new image is written, so the
					// next get keeps the file.
					if(isKeyXML(fileid)){
						xml.delete();
					}
					inputStream.close();
					
					Log.d(getClass().toString(),"cache into disk, file:"+ file.getPath());
				}catch (FileNotFoundException e){
					e.printStackTrace();
				}catch (IOException e){
					e.printStackTrace();
				}finally{
					try
					{
						if(inputStream!=null) inputStream.close();
						if(out!=null) out.close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
					inputStream=null;
					out=null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private InputStream drawable2Inputstream(Drawable d,Bitmap.CompressFormat format)
	{
		ByteArrayOutputStream stream = null;
		ByteArrayInputStream bis     = null;
		try
		{
			// 按指定格式以最高质量把位图压缩到内存流中
			BitmapDrawable bitDw = ((BitmapDrawable) d);
			Bitmap bitmap = bitDw.getBitmap();
			stream = new ByteArrayOutputStream();
			// Quality 100 is the highest compress setting. The whole encoded image is held in
			// memory and returned as a byte stream for the copy loop in put.
			bitmap.compress(format, 100, stream);
			byte[] imageInByte = stream.toByteArray();
			bis = new ByteArrayInputStream(imageInByte);
		} catch	(Exception e){
			try
			{
				if (stream != null)
					stream.close();
				if (bis != null)
					bis.close();
			} catch (IOException e1){
				e1.printStackTrace();
			} finally{
				stream=null;
				bis=null;
			}
		}
		return bis;
	}
	
	private Bitmap.CompressFormat gettype(String pic){
		// Uses the text after the last dot, upper-cased, as an enum name: "a/photo.png" gives PNG,
		// and "photo.gif" has no matching constant, so it falls back to JPEG. An id with no dot
		// uses the whole id as the extension.
		String exn = pic.substring(pic.lastIndexOf(".")+1);
		Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
		
		try{
			format  = Bitmap.CompressFormat.valueOf(exn.toUpperCase());
		}catch(Exception e){
			Log.w(getClass().toString(), "Unkonw bitmap format:" + exn);
			e.printStackTrace();
			format  = Bitmap.CompressFormat.JPEG;
		}
		
		if(format==null)
			format = Bitmap.CompressFormat.JPEG;
		
		return format;
	}
	@Override
	public void put(Object fileid, InputStream is)
	{
		try
		{
			File file = fileUtility
					.createLocalFileInCachedforder(_device, (String) fileid);
			// As in the Drawable put, an existing file leaves the given stream unread and
			// unclosed; otherwise the stream is read to its end and closed here.
			if(file!=null && !file.exists()){
				InputStream inputStream =is;
				OutputStream out = null;
				try{
					file.createNewFile();
					out = new FileOutputStream(file);
					byte[] buf = new byte[1024];
					int len;
					while ((len = inputStream.read(buf)) > 0){
						out.write(buf, 0, len);
					}
					
					out.close();
					inputStream.close();
				}catch (FileNotFoundException e){
					e.printStackTrace();
				}catch (IOException e){
					e.printStackTrace();
				}finally{
					try
					{
						if(inputStream!=null) inputStream.close();
						if(out!=null) out.close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
					inputStream=null;
					out=null;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public void setonProgressListener(FilePermanentCacheProvider.onProgressListener listener)
	{
		
	}
	
}
