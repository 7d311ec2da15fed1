/*
 * Bottom navigation bar that inflates a layout of three tab buttons, each paired with an indicator
 * image, plus a back button, a right-hand slot and a cart count badge. Tab clicks go through
 * onClick, which recolors the labels, slides the current indicator toward the clicked tab's image
 * and passes the view to the menu listener; goMain, setSelect and onResumeRefresh reuse the same
 * recolor-and-slide path. The shared state is crtview (the selected tab) and currentImage (the
 * visible indicator), so currentImage must be set, as goMain does, before any slide runs. The
 * header methods fill the back and right controls from a HeaderData and report their clicks to a
 * HeaderEventListener, while setView and restoreView swap the inner bar for a caller's view and
 * back.
 */
package com.norvavel.ule.android.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.norvavel.ule.android.RLoader;
import com.norvavel.ule.android.ui.IHeaderHandler;

import java.util.HashMap;

public class footer extends LinearLayout implements View.OnClickListener {

	private LinearLayout footer_2 = null;
	private Button bt_home = null;
	private Button bt_search = null;
	private Button bt_cart = null;
	private LinearLayout bt_back = null;
	private Button bt_right = null;

	/**
	 * Last HeaderData passed to initheader; the right button's click handler hands it to the
	 * header listener, so it is null until initheader runs with non-null data.
	 */
	private IHeaderHandler.HeaderData _data = null;

	/**
	 * Bar removed by the most recent setView, which restoreView puts back.
	 */
	private LinearLayout mSaveView = null;
	/**
	 * Layout params taken from the inflated right button, reused whenever that button, or a
	 * replacement without its own params, is put back into rightLayout.
	 */
	private FrameLayout.LayoutParams rightViewLayoutParams = null;
	private FrameLayout rightLayout = null;
	/**
	 * Tab button currently shown as selected; null until the first handled tab click or setSelect.
	 */
	private View crtview = null;
	private Button cartnumber = null;
	private final String LIB_PACKAGE_NAME = "com_norvavel_ule_android_lib_";
	private int direction = 0; // 0 为横向
	private ViewGroup mview;
	private android.widget.ImageView mImage1;
	private android.widget.ImageView mImage2;
	private android.widget.ImageView mImage3;
	/**
	 * Maps each tab button to the indicator image beneath it; refreshAnimation finds its target
	 * image through this map.
	 */
	private HashMap<View, View> relativeView = new HashMap<View, View>();

	public footer(Context context) {
		super(context);
		initView(context);
	}

	public footer(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private enum MyColor {
		WHITE, DEEP
	};

	/**
	 * WHITE marks the selected tab with white text and a dark shadow, DEEP marks the others with
	 * the library's middle grey and a light shadow; v must be a Button or the cast throws.
	 */
	private void refreshCharColor(View v, MyColor mcolor) {
		Button tempView = (Button) v;
		switch (mcolor) {
		case WHITE:
			tempView.setTextColor(0xffffffff);
			tempView.setShadowLayer(3, 1, 1, 0xcc000000);
			break;
		case DEEP:
			tempView.setTextColor(getResources().getColor(RLoader.color(getContext().getPackageName(),
					LIB_PACKAGE_NAME + "middleGrey")));
			tempView.setShadowLayer(3, 1, 1, 0x99ffffff);
			break;
		default:
			break;
		}
	}

	private void initView(Context context) {
		inflate(context,
				RLoader.layout(context.getPackageName(), LIB_PACKAGE_NAME
						+ "footer_hq"), this);

		mview = (ViewGroup) findViewById(RLoader.id(context.getPackageName(),
				LIB_PACKAGE_NAME + "footer_external"));
		footer_2 = (LinearLayout) findViewById(RLoader.id(
				context.getPackageName(), LIB_PACKAGE_NAME + "footer"));
		if (direction == 1) {
			footer_2.setOrientation(LinearLayout.VERTICAL);
		}

		rightLayout = (FrameLayout) findViewById(RLoader.id(getContext()
				.getPackageName(), LIB_PACKAGE_NAME + "right_layout"));
		bt_right = (Button) findViewById(RLoader.id(context.getPackageName(),
				LIB_PACKAGE_NAME + "right_button"));
		rightViewLayoutParams = (FrameLayout.LayoutParams) bt_right
				.getLayoutParams();

		bt_home = (Button) findViewById(RLoader.id(context.getPackageName(),
				LIB_PACKAGE_NAME + "bt_home"));
		bt_home.setOnClickListener(this);
		bt_search = (Button) findViewById(RLoader.id(context.getPackageName(),
				LIB_PACKAGE_NAME + "bt_search"));
		bt_search.setOnClickListener(this);
		bt_cart = (Button) findViewById(RLoader.id(context.getPackageName(),
				LIB_PACKAGE_NAME + "bt_car"));
		bt_cart.setOnClickListener(this);

		bt_back = (LinearLayout) findViewById(RLoader.id(
				context.getPackageName(), LIB_PACKAGE_NAME + "bt_back"));

		cartnumber = (Button) findViewById(RLoader.id(
				context.getPackageName(), LIB_PACKAGE_NAME + "carnumber"));

		// cart badge size scales with screen width (28px on a 480px-wide screen)
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(28
				* getResources().getDisplayMetrics().widthPixels / 480,
				28 * getResources().getDisplayMetrics().widthPixels / 480);
		// With the integer math above, a 720 px wide screen gives 28*720/480 = 42 px and a 500 px
		// screen gives 14000/480 = 29 px after truncation; the badge is then pinned to the
		// top-right of its frame.
		params.gravity = Gravity.TOP | Gravity.RIGHT;
		cartnumber.setLayoutParams(params);

		mImage1 = (android.widget.ImageView) findViewById(RLoader.id(
				getContext().getPackageName(), LIB_PACKAGE_NAME
						+ "bottom_image_1"));
		mImage2 = (android.widget.ImageView) findViewById(RLoader.id(
				getContext().getPackageName(), LIB_PACKAGE_NAME
						+ "bottom_image_2"));
		mImage3 = (android.widget.ImageView) findViewById(RLoader.id(
				getContext().getPackageName(), LIB_PACKAGE_NAME
						+ "bottom_image_3"));

		relativeView.put(bt_home, mImage1);
		relativeView.put(bt_search, mImage2);
		relativeView.put(bt_cart, mImage3);

		// The back and right controls do nothing until setHeaderEventListener supplies a listener.
		bt_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (_headerEventListener != null) {
					_headerEventListener.OnLeftButtonClick();
				}
			}
		});

		bt_right.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (_headerEventListener != null) {
					_headerEventListener.OnRightButtonClick(_data);
				}
			}
		});
	}

	public interface onFooterMenuEventListener {
		void OnClick(View v);
	}

	private onFooterMenuEventListener _l = null;
	private View currentImage = null;

	/**
	 * While no menu listener is set, tab clicks are ignored entirely, including recoloring and
	 * sliding.
	 */
	public void setOnFooterMenuClick(onFooterMenuEventListener l) {
		_l = l;
	}

	/**
	 * Hides whatever indicator is showing and makes the home image current, so the slide that
	 * follows starts from it with zero offset; then it reports a home click and reapplies the
	 * selection.
	 */
	public void goMain() {
		if (null != currentImage) {
			currentImage.setVisibility(View.INVISIBLE);
		}
		currentImage = relativeView.get(bt_home);
		currentImage.setVisibility(View.VISIBLE);
		onClick(bt_home);
		setSelect(crtview);
	}

	@Override
	public void onClick(View v) {
		// The previous tab is greyed before the new one is whitened, so only one label is white at
		// a time.
		if (_l != null) {
			if (crtview != null) {
				refreshCharColor(crtview, MyColor.DEEP);
			}
			crtview = v;
			refreshCharColor(crtview, MyColor.WHITE);

			// The listener is told right after the slide starts; the indicator switch itself
			// happens only when the 300 ms animation ends.
			refreshAnimation(relativeView.get(crtview));
			_l.OnClick(v);
		}
	}

	private final int ANIMADURING = 300;

	/**
	 * Slides the visible indicator horizontally by the gap between the two images' left edges,
	 * e.g. from left 0 to left 160 it moves 160 px; fill-after is off, so the moved image snaps
	 * back and the end callback instead hides it and shows goView in its place. currentImage must
	 * be non-null here.
	 */
	private void refreshAnimation(final View goView) {
		TranslateAnimation mAnimation = new TranslateAnimation(0,
				goView.getLeft() - currentImage.getLeft(), 0, 0);

		AccelerateInterpolator mAccelerate = new AccelerateInterpolator();

		mAnimation.setInterpolator(mAccelerate);
		mAnimation.setDuration(ANIMADURING);
		mAnimation.setFillAfter(false);
		mAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				currentImage.setVisibility(View.INVISIBLE);
				currentImage = goView;
				currentImage.setVisibility(View.VISIBLE);
			}
		});
		currentImage.startAnimation(mAnimation);
	}

	/**
	 * Greys all three tabs rather than only the previous one, clearing any stale colors; a null
	 * view leaves everything unchanged, and the menu listener is never called from here.
	 */
	public void setSelect(View v) {
		if (v == null)
			return;
		refreshCharColor(bt_home, MyColor.DEEP);
		refreshCharColor(bt_search, MyColor.DEEP);
		refreshCharColor(bt_cart, MyColor.DEEP);
		refreshAnimation(relativeView.get(v));
		crtview = v;
		refreshCharColor(crtview, MyColor.WHITE);
	}

	/**
	 * A null, zero or negative count hides the badge; counts longer than two digits are cut to
	 * their first digit plus two dots, e.g. 5 shows 5, 42 shows 42 and 123 shows 1..
	 */
	public void showCarItems(Integer i) {
		Log.d(this.toString(), "cart num : " + i);
		if (i != null && i > 0) {
			cartnumber.setVisibility(View.VISIBLE);
			cartnumber.setText(String.valueOf(i).toString());
			String countStr = String.valueOf(i).toString();
			if (countStr.length() > 2)
				countStr = String.valueOf(countStr.charAt(0)) + "..";
			cartnumber.setText(countStr);

		} else {
			cartnumber.setVisibility(View.GONE);
		}

	}

	// ====提供header部分的设置======================================================

	public interface HeaderEventListener {
		void OnRightButtonClick(IHeaderHandler.HeaderData data);

		void OnLeftButtonClick();
	}

	private HeaderEventListener _headerEventListener = null;

	public void setHeaderEventListener(HeaderEventListener hd) {
		_headerEventListener = hd;
	}

	/**
	 * Hides the back and right buttons without removing a custom right view.
	 */
	public void reset() {
		bt_right.setVisibility(View.INVISIBLE);
		bt_back.setVisibility(View.INVISIBLE);
	}

	/**
	 * Null data is ignored and keeps the previous header. allReset first restores the default
	 * right button so each call starts from it; with freeStyle and a leftView the back button's
	 * visibility is left as it was, and with freeStyle and a rightView that view replaces the
	 * right button, using the saved button params when rightParams is null. Otherwise each button
	 * is shown only for non-blank text.
	 */
	public void initheader(IHeaderHandler.HeaderData data) {
		if (data == null) {
			return;
		}
		_data = data;

		allReset();

		if (!_data.freeStyle || _data.leftView == null) {
			if (data.Text4Left != null && data.Text4Left.trim().length() > 0) {
				bt_back.setVisibility(View.VISIBLE);
			} else {
				bt_back.setVisibility(View.INVISIBLE);
			}
		}

		if (_data.freeStyle && _data.rightView != null) {
			if (_data.rightParams == null) {
				setRightView(data.rightView);
			} else {
				setRightView(data.rightView, data.rightParams);
			}
		} else {
			if (data.Text4Right != null && data.Text4Right.trim().length() > 0) {
				bt_right.setText(data.Text4Right);
				bt_right.setVisibility(View.VISIBLE);
			} else {
				bt_right.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Any exception from clearing or adding is caught and dropped, which can leave the right slot
	 * empty.
	 */
	private void setRightView(View right) {
		try {
			rightLayout.removeAllViews();
			if (right != null) {
				rightLayout.addView(right, this.rightViewLayoutParams);
			}
		} catch (Exception zz) {

		}
	}

	private void setRightView(View right,
			android.view.ViewGroup.LayoutParams rightParams) {
		try {
			rightLayout.removeAllViews();
			if (right != null) {
				rightLayout.addView(right, rightParams);
			}
		} catch (Exception zz) {

		}
	}

	/**
	 * Clears any custom right view and re-adds the default right button with its original params.
	 */
	public void allReset() {
		rightLayout.removeAllViews();
		rightLayout.addView(bt_right, this.rightViewLayoutParams);
	}

	/**
	 * Puts back the bar saved by the last setView; after setView(A) then setView(B) this restores
	 * A, not the inflated bar, because each setView saves whatever is current.
	 */
	public void restoreView() {
		if (null != footer_2) {
			mview.removeView(footer_2);
			mview.addView(mSaveView);
			footer_2 = mSaveView;
		}
	}

	/**
	 * v must be a LinearLayout or the cast throws; it replaces the current bar inside the outer
	 * container and is stretched to fill it.
	 */
	public void setView(View v) {
		if (null != footer_2) {
			mSaveView = footer_2;
		}

		mview.removeView(footer_2);

		footer_2 = (LinearLayout) v;

		LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		mview.addView(footer_2, mParams);
	}

	/**
	 * Reapplies the selected tab's colors and replays the slide to its image, which has zero
	 * offset when the indicator already sits there.
	 */
	public void onResumeRefresh() {
		if (crtview != null) {
			setSelect(crtview);
		}
	}
}
