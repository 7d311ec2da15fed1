/*
 * Adds three helpers to the parent util class: the screen height in pixels, a Chinese
 * purchase-limit message built from a limit-way code, and reading a Base64-encoded serialized
 * object.
 */
package com.norvavel.ule.android;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * 与 util.UtilTools 相同，另加屏幕高度、限购提示和对象反序列化
 */
public class UtilTools extends com.norvavel.ule.android.util.UtilTools {

	public static int getDisplayHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	/**
	 * 限购方式转提示文字：1 每单，2 每个用户，3 每个IP，4 最少购买，5 每天，6 每个用户每天
	 */
	public static String LimitWayString(String limitWay, String limitNum) {
		if ("1".equals(limitWay)) {
			return "每单限购" + limitNum + "件";
		} else if ("2".equals(limitWay)) {
			return "每个用户限购" + limitNum + "件";
		} else if ("3".equals(limitWay)) {
			return "每个IP限购" + limitNum + "件";
		} else if ("4".equals(limitWay)) {
			return "最少购买" + limitNum + "件";
		} else if ("5".equals(limitWay)) {
			return "每天限购" + limitNum + "件";
		} else if ("6".equals(limitWay)) {
			return "每个用户每天限购" + limitNum + "件";
		}
		// Any other code, null included, falls back to the generic text; for example ("7", "3")
		// gives 限购3件.
		return "限购" + limitNum + "件";
	}

	/**
	 * Base64字符串反序列化成对象
	 */
	public static Object fromString(String s) throws IOException, ClassNotFoundException {
		// Decoding uses Base64.DEFAULT, so the string must have been encoded with the same flags;
		// only the first object in the stream is read.
		ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(s, Base64.DEFAULT)));
		Object o = ois.readObject();
		ois.close();
		return o;
	}
}
