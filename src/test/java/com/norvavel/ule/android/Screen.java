package com.norvavel.ule.android;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.norvavel.ule.android.ui.wgt.Main;

import java.time.Duration;

import stubserver.StubServer;

/** What a user does on the screen: lets frames pass, finds shown text, taps and swipes. */
public final class Screen {
	private Screen() {
	}

	/** lets a few frames pass (layout, posted work) */
	public static void settle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	/**
	 * waits until the server has answered the n-th request to path (a ConstData value) and the
	 * loading overlay is gone: the page has taken that answer only where it is the one call in
	 * flight (the server logs an answer before sending it, and calls made at once share the
	 * overlay, closed by the first answer taken): there, wait for what the page shows
	 */
	public static void answered(StubServer server, String path, int n) {
		Wait.until(path, () -> server.requests(path).size() >= n && server.requests(path).get(n - 1).reply != null);
		shadowOf(Looper.getMainLooper()).idle();
		Wait.until("answer taken: " + path, () -> !Main.isDialogShow);
		settle();
	}

	/** the first shown TextView with this text, or null */
	public static TextView find(View v, String text) {
		if (v.getVisibility() != View.VISIBLE)
			return null;
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText()))
			return (TextView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				TextView f = find(((ViewGroup) v).getChildAt(i), text);
				if (f != null)
					return f;
			}
		return null;
	}

	/** the first shown list under v, or null */
	public static ListView list(View v) {
		if (v.getVisibility() != View.VISIBLE)
			return null;
		if (v instanceof ListView)
			return (ListView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ListView f = list(((ViewGroup) v).getChildAt(i));
				if (f != null)
					return f;
			}
		return null;
	}

	/** waits until the text shows, letting frames pass */
	public static TextView await(View root, String text) {
		Wait.until("shown: " + text, () -> {
			settle();
			return find(root, text) != null;
		});
		return find(root, text);
	}

	/** taps the shown text, that is the nearest view around it that takes clicks */
	public static void tap(View root, String text) {
		settle();
		View v = find(root, text);
		assertNotNull("shown: " + text, v);
		while (!v.hasOnClickListeners())
			v = (View) v.getParent();
		v.performClick();
	}

	/** taps row i of a list */
	public static void tapRow(ListView list, int i) {
		settle();
		View row = list.getChildAt(i - list.getFirstVisiblePosition());
		list.performItemClick(row, i, list.getItemIdAtPosition(i));
	}

	/** taps the header's right-hand view (the page's own view, such as a "more" icon) */
	public static void tapHeaderRight(View root) {
		settle();
		ViewGroup right = Shop.view(root, "right_layout");
		View v = right.getChildAt(right.getChildCount() - 1);
		while (!v.hasOnClickListeners())
			v = ((ViewGroup) v).getChildAt(0);
		v.performClick();
	}

	/** taps item i of the popup menu shown last */
	public static void tapPopupItem(int i) {
		settle();
		android.widget.PopupWindow p = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertNotNull("popup shown", p);
		tapRow(list(p.getContentView()), i);
	}

	/** a finger down on row i of a list and up dx pixels further right (negative: left) */
	public static void swipeRow(ListView list, int i, int dx) {
		settle();
		View row = list.getChildAt(i - list.getFirstVisiblePosition());
		float x = list.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + dx, y, 0));
	}
}
