/*
 * Runtime-retained annotation carrying a single required boolean element, aut, readable through
 * reflection.
 */
package com.norvavel.ule.android.ui.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 权限控制
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface authenticate {
	boolean aut() ;
}
