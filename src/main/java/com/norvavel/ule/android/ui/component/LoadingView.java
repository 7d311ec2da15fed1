/*
 * Centres a frame-animated loading image on a white background. The animation starts after the
 * view is attached to a window and stops after it is detached.
 */
package com.norvavel.ule.android.ui.component;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.norvavel.ule.android.RLoader;

public class LoadingView extends LinearLayout {
	private ImageView _loading;

	public LoadingView(Context context) {
		super(context);
		iniView();
	}

	public LoadingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		iniView();
	}

	private void iniView() {
		setGravity(Gravity.CENTER_HORIZONTAL| Gravity.CENTER_VERTICAL);
		setBackgroundColor(Color.WHITE);
		_loading = new ImageView(getContext());
		// The animation resource is looked up by name in the host package; the casts below need
		// the resulting background to be an AnimationDrawable.
		_loading.setBackgroundResource(RLoader.anim(getContext().getPackageName(), "com_norvavel_ule_android_lib_loadinganim_40_40"));
		LinearLayout.LayoutParams loadingLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		addView(_loading, loadingLayoutParams);
	}

	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Starting is posted to the view's message queue, so it runs after the attach callback has
		// returned rather than inside it.
		this.post(new Runnable() {
			@Override
			public void run() {
				AnimationDrawable ann = (AnimationDrawable) _loading
						.getBackground();
				ann.start();
			}
		});
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Stopping is posted the same way, so it runs after the detach callback has returned.
		this.post(new Runnable() {
			@Override
			public void run() {
				AnimationDrawable ann = (AnimationDrawable) _loading
						.getBackground();
				ann.stop();
			}
		});

	}

}
