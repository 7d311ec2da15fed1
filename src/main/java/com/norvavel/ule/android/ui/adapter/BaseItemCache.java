/*
 * Remembers the list position a reused row last showed, so that adapters rebind the row only when
 * that position changes.
 */
package com.norvavel.ule.android.ui.adapter;

public class BaseItemCache
{
	private int _Position = -1;
	private boolean _update = true;
	
	public BaseItemCache(int Position)
	{
		SetPosition(Position);
	}
	
	public boolean isUpdate()
	{
		return _update;
	}
	
	public boolean SetPosition(int Position)
	{
		_update = (Position!=_Position);
		_Position = Position;
		return _update;
	}
}
