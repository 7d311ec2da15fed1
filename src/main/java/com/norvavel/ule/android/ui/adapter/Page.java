/*
 * Mutable paging cursor: increase moves to the next page window and decrease undoes it, while
 * total drives PageCount.
 */
package com.norvavel.ule.android.ui.adapter;

/**
 * 分页信息。start..end 为当前页的记录范围，PageIndex 从1开始，total 为服务器返回的总数，
 * prenum 为距列表末尾多少行时预取下一页。
 */
public class Page {
	public int PageSize = 20;
	public int start = 0;
	/**
	 * end is set from PageSize at construction; changing PageSize later doesn't shift start or
	 * end.
	 */
	public int end = PageSize;
	public int PageIndex = 1;
	public int total = 0;
	public int prenum = 5;

	public Page() {
	}

	/**
	 * 总页数，total 为0时为0。
	 */
	public int PageCount() {
		// Rounds up: total 41 with PageSize 20 gives 3.
		return (total + PageSize - 1) / PageSize;
	}

	/**
	 * 翻到下一页
	 */
	public void increase() {
		PageIndex++;
		start += PageSize;
		end += PageSize;
	}

	/**
	 * 撤销一次 increase（请求失败时）
	 */
	public void decrease() {
		PageIndex--;
		start -= PageSize;
		end -= PageSize;
	}
}
