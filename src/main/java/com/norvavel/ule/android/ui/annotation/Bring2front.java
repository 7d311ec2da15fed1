/*
 * Runtime-retained annotation whose one required element holds a method name as a string.
 */
package com.norvavel.ule.android.ui.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Bring2front {
	String methodName();//当前注解类型的方法名称
}
