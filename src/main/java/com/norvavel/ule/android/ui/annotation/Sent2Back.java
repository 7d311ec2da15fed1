/*
 * Runtime-retained annotation holding one required method name string, readable through
 * reflection.
 */
package com.norvavel.ule.android.ui.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Sent2Back {
	String methodName(); // 当前注解类型的方法名称

}
