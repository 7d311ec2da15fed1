/*
 * Modal dialog that can't be cancelled, whose only content is an ImageView playing a frame
 * animation looked up by name in the host package; the window background is made fully
 * transparent.
 */
package com.norvavel.ule.android.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.ImageView;

import com.norvavel.ule.android.RLoader;

/**
 * 加载中对话框，显示 loadinganim_40_40 动画
 */
public class UleLoadingDialog extends Dialog {

	public UleLoadingDialog(Context context) {
		super(context);
		// Must run before setContentView, because window features can't be requested once content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(0));
		setCancelable(false);
		ImageView icon = new ImageView(context);
		icon.setBackgroundResource(RLoader.anim(context.getPackageName(), "com_norvavel_ule_android_lib_loadinganim_40_40"));
		setContentView(icon);
		((AnimationDrawable) icon.getBackground()).start();
	}
}
