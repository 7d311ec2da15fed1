/*
 * Plain data holder with getters and setters for a category id, name, count and an int category_R;
 * it does no checking, and the count is kept as a String exactly as given.
 */
package com.norvavel.ule.android.ui.wgt;

/**
 * 分类列表的一项：分类编号、名称、商品数量和图标资源id。
 */
public class MyCategory {
	private String category_id;
	private String category_name;
	private String count;
	private int category_R;

	public MyCategory() {
	}

	public String getCategory_id() {
		return category_id;
	}

	public void setCategory_id(String category_id) {
		this.category_id = category_id;
	}

	public String getCategory_name() {
		return category_name;
	}

	public void setCategory_name(String category_name) {
		this.category_name = category_name;
	}

	public String getCount() {
		return count;
	}

	public void setCount(String count) {
		this.count = count;
	}

	public int getCategory_R() {
		return category_R;
	}

	public void setCategory_R(int category_R) {
		this.category_R = category_R;
	}
}
