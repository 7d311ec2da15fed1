/*
 * Holds one Drawable, a code for where it was loaded from (one of the SRC_ constants) and, for
 * disk loads, the file path it was read from.
 */
package com.norvavel.ule.android.ui.component.image;

import android.graphics.drawable.Drawable;

public class DrawableCache
{
	public static final int SRC_DISK=0;
	public static final int SRC_NET=1;
	public static final int SRC_MEMORY=2;
	
	public String 	localpath	=null;
	public Drawable obj			= null;
	public int 	Src				= SRC_DISK;
	public DrawableCache(int _Src)
	{
		this.Src= _Src;
	}
	
	public boolean fromnet()
	{
		if(this.Src == SRC_NET)
			return true;
		else
			return false;
	}
	
	public String ToString()
	{
		String s="\n=========================\nDrawableCache\n";
		// The bracketed legend maps the printed int back to the SRC_ constants.
		s+="Src:"+Src+"[0:disk,1:net,2:memory]"+"\n";
		s+= "localpath:"+localpath+"\n";
		s+="Drawable"+obj.toString()+"\n";
		return s;
	}
}
