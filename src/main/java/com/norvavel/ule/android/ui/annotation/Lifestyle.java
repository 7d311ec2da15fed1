/*
 * Runtime-retained annotation with three int settings, life, refresh and trace; each has constants
 * where one option is zero and the other a separate bit, 0x1, 0x2 or 0x4.
 */
package com.norvavel.ule.android.ui.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 页面生命样式配置
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Lifestyle {
        static final int hello = 0x0;
		static final int LIFE_STYPE_Single = 0x1;
		
		static final int LIFE_STYPE_Refresh = 0x2;
	    static final int LIFE_STYPE_Unrefresh = 0x0;
	    
	    static final int LIFE_STYPE_Traceable = 0x4;
	    static final int LIFE_STYPE_UnTraceable = 0x0;

		static final int LIFE_STYPE_multi = 0;

		int life();
		
		int refresh();
		
		int  trace();
}
