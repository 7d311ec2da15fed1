/*
 * Runtime-retained annotation with int head and foot values; the constants use zero for visible
 * and 1 or 2 for invisible.
 */
package com.norvavel.ule.android.ui.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 页面头和尾的显示控制.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface HeadFootVisibility {
	 static final int HEAD_VISIBLE =0;
	static final int HEAD_INVISIBLE =1;
	static final int FOOT_VISIBLE =0;
	static final int FOOT_INVISIBLE =2;
	int head();
	int foot();
}
