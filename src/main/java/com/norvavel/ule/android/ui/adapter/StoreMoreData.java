/*
 * Holds a display name together with an int value, with plain getters and setters for both.
 */
package com.norvavel.ule.android.ui.adapter;

/**
 * 跟更多相关的实体类
 * 
 */
public class StoreMoreData {
	private String name;

	private int R_int;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getR_int() {
		return R_int;
	}

	public void setR_int(int r_int) {
		R_int = r_int;
	}

}
