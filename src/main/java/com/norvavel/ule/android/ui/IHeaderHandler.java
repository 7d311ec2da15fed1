/*
 * Lets a view describe the container's header for it and handle the header's right button;
 * HeaderData carries texts, hide and custom-style flags, and optional custom views.
 */
package com.norvavel.ule.android.ui;

import android.view.View;
import android.view.ViewGroup;

public interface IHeaderHandler {
	
	public class HeaderData
	{
		public String Text4Left = "";
		
		public String Text4Right = "";
		
		public String Title = "";
		public boolean isHideView = false;//是否隐藏头部
		public boolean freeStyle = false;//是否自定义头部
		public View leftView;//返回键位置view
		public View rightView;//头部右侧显示view
		public View middleView;//头部中间显示view
		public ViewGroup.LayoutParams rightParams;
	}
	
	public HeaderData HeaderData();
	
	public void OnRightButtonClick(WGTContainer container ,HeaderData data);
	
}
