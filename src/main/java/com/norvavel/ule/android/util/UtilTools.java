/*
 * Static helpers that share no state apart from the public mSort array. They cover display-metric
 * conversions and screen width, code-to-label mapping for order status and payment type, image URL
 * suffixing, drawing a Drawable into a Bitmap, running a process, turning file paths into URIs,
 * countdown text and ellipsizing a name to fit a TextView.
 */
package com.norvavel.ule.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;

/**
 * 通用工具：尺寸换算、屏幕大小、状态码转文字、图片地址等
 */
public class UtilTools {

	/**
	 * 排序代码，和 PrdListforStore.sort_ 相同：0 人气，1/2 销量升/降，7/8 价格升/降，9 最新
	 */
	public static int[] mSort = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };

	public static int dip2Px(Context context, int dp) {
		float density = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds to the nearest pixel. For example, 3 dp at density
		// 1.5 gives 4.5 + 0.5 = 5.
		return (int) (dp * density + 0.5f);
	}

	/**
	 * 像素换成sp，给 TextView.setTextSize(float) 用
	 */
	public static float px2sp(Context context, float px) {
		return px / context.getResources().getDisplayMetrics().scaledDensity;
	}

	public static int getDisplayWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * 订单状态码转文字：3 待支付，4/5/6/10 待收货，7/8/9 已完成；其它原样返回
	 */
	public static String BigOrderStatus2Des(String status) {
		if ("3".equals(status)) {
			return "待支付";
		} else if ("4".equals(status) || "5".equals(status) || "6".equals(status) || "10".equals(status)) {
			return "待收货";
		} else if ("7".equals(status) || "8".equals(status) || "9".equals(status)) {
			return "已完成";
		}
		return status;
	}

	/**
	 * 支付方式码转文字：1 在线支付，2 货到付款，3 线下支付；其它原样返回
	 */
	public static String BuyType2Des(String buyType) {
		if ("1".equals(buyType)) {
			return "在线支付";
		} else if ("2".equals(buyType)) {
			return "货到付款";
		} else if ("3".equals(buyType)) {
			return "线下支付";
		}
		return buyType;
	}

	/**
	 * 图片地址加尺寸后缀：http://h/a/b.jpg + "s" = http://h/a/b_s.jpg；没有扩展名时加在末尾
	 */
	public static String appedImageTypeSuffix(String url, String suffix) {
		if (url == null || url.length() == 0) {
			return url;
		}
		int dot = url.lastIndexOf('.');
		if (dot <= url.lastIndexOf('/')) {
			return url + "_" + suffix;
		}
		return url.substring(0, dot) + "_" + suffix + url.substring(dot);
	}

	/**
	 * 按宽度等比缩放生成Bitmap
	 */
	public static Bitmap createBitmapFromDrawable(Drawable drawable, int width) {
		int w = drawable.getIntrinsicWidth();
		int h = drawable.getIntrinsicHeight();
		// The aspect ratio is kept. A 200x100 drawable drawn at width 300 gets height 150. A
		// drawable with no intrinsic size (-1) falls back to a square.
		int height = (w > 0 && h > 0) ? width * h / w : width;
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * 执行命令（如 chmod），出错只记日志
	 */
	public static void exec(String[] argv) {
		try {
			// waitFor blocks the calling thread until the process exits. The exit code is not
			// checked.
			Runtime.getRuntime().exec(argv).waitFor();
		} catch (Exception e) {
			Log.w("UtilTools", "exec error: " + e.toString());
		}
	}

	/**
	 * 本地文件路径转成 file:// 形式，供 Uri.parse 使用
	 */
	public static String filepathformat(String path) {
		if (path != null && path.startsWith("/")) {
			return "file://" + path;
		}
		return path;
	}

	/**
	 * 剩余毫秒数转倒计时文字，如 "1天02小时03分04秒"
	 */
	public static String returnTime(long millis) {
		long s = millis / 1000;
		// Example: 93784000 ms is 93784 s, which is 1 day, 2 hours, 3 minutes and 4 seconds,
		// printed as "1天02小时03分04秒".
		long day = s / 86400;
		long hour = s % 86400 / 3600;
		long minute = s % 3600 / 60;
		long second = s % 60;
		return String.format("%d天%02d小时%02d分%02d秒", day, hour, minute, second);
	}

	/**
	 * 商品名按TextView宽度截断，最多两行，末尾加省略号
	 */
	public static CharSequence stringMatch(Context context, String text, TextView tv) {
		if (text == null) {
			return "";
		}
		// A view that has not been laid out reports width 0, so two thirds of the screen width is
		// used instead.
		int width = tv.getWidth() > 0 ? tv.getWidth() : getDisplayWidth(context) * 2 / 3;
		width -= tv.getPaddingLeft() + tv.getPaddingRight();
		// The text is measured as one run with the view's paint against twice the inner width,
		// which is the total width of two lines.
		return TextUtils.ellipsize(text, tv.getPaint(), width * 2, TextUtils.TruncateAt.END);
	}
}
