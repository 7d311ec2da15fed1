/*
 * Runtime-retained annotation with one required string element naming a method, read through
 * reflection.
 */
package com.norvavel.ule.android.ui.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * ui前端基础事件规范
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface UleEventEntry {
	String methodName();//当前注解类型的方法名称
}
