/*
 * Builds a vertical layout with a strip of tab-like buttons on top and a ViewPager below it. Each
 * setButtonInfo call adds one button and appends its page view to the list the pager adapter is
 * built from. Buttons are keyed by an integer flag that several maps share: the flag finds a
 * button's image and text, and each button layout maps back to its flag for click handling. Call
 * setButtonInfo for every page, then setViewPager, which builds the adapter and highlights flag 1.
 * Clicks, page changes and touches reach callers through the three listener interfaces, each of
 * which may be left unset.
 */
package com.norvavel.ule.android.ui.component;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvavel.ule.android.RLoader;
import com.norvavel.ule.android.UtilTools;
import com.norvavel.ule.android.ui.adapter.ViewPagerAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class UleViewPager extends LinearLayout {

    /**
     * Prefix prepended to the drawable names looked up through RLoader, both for the strip
     * background and for each button's background.
     */
    private final String LIB_PACKAGE_NAME = "com_norvavel_ule_android_lib_";
    
    private ViewPager viewPager;
    private ViewPagerChangeListener viewPagerChangeListener;
    private ViewPagerOnTouchListener viewPagerOnTouchListener;
    private LinearLayout button_Layout;
    /**
     * Click callbacks keyed by button flag; a button whose flag has no entry here ignores clicks
     * entirely.
     */
    private Map<Integer, ButtonClickListener> buttonClickListeners =
            new HashMap<Integer, ButtonClickListener>();
    private Map<Integer, ImageView> button_ImageViews = new HashMap<Integer, ImageView>();
    private Map<Integer, TextView> button_TextViews = new HashMap<Integer, TextView>();
    /**
     * Reverse map from each button's layout to its flag, which the click handler uses to learn
     * which button was tapped.
     */
    private Map<LinearLayout, Integer> button_Layouts =
            new HashMap<LinearLayout, Integer>();
    /**
     * Page views in the order setButtonInfo was called, so page index N is the view of the N-th
     * added button, whatever its flag.
     */
    private ArrayList<View> mPageViews = new ArrayList<View>();
    private int screenHeight;
    private int height;

    /**
     * param: Context; describe: constructor
     */
    public UleViewPager(Context context) {
        super(context);
        init();
    }

    /**
     * param: Context AttributeSet; describe: constructor
     */
    public UleViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * param: null;return: null; describe: instantiate
     */
    private void init() {

        // get device size
        screenHeight = getResources().getDisplayMetrics().heightPixels;
        height = 96 * screenHeight / 800 * 2 / 3;
        // The strip height used below is whatever UtilTools.dip2Px returns for 40.
        height = UtilTools.dip2Px(getContext(), 40);
        
        setOrientation(LinearLayout.VERTICAL);

        // instantiation of top menus
        LayoutParams layoutParams =
                new LayoutParams(LayoutParams.FILL_PARENT, height);
        button_Layout = new LinearLayout(getContext());
        button_Layout.setGravity(Gravity.CENTER_VERTICAL);
        button_Layout.setLayoutParams(layoutParams);
        button_Layout.setBackgroundResource(RLoader.drawable(getContext()
                .getPackageName(), LIB_PACKAGE_NAME + "search_main_bg"));

        // instantiation ViewPager
        LayoutParams vp_LayoutParams =
                new LayoutParams(LayoutParams.FILL_PARENT,
                        LayoutParams.FILL_PARENT);
        viewPager = new ViewPager(getContext());
        viewPager.setLayoutParams(vp_LayoutParams);

        // The button strip is added first and the pager second, so the pager sits below the strip
        // in this vertical layout.
        addView(button_Layout);
        addView(viewPager);
    }

    public void setViewPager() {

        // Builds the adapter from the page views collected so far, so every setButtonInfo call
        // belongs before this one.
        viewPager.setAdapter(new ViewPagerAdapter(mPageViews));
        viewPager.setOnPageChangeListener(new GuidePageChangeListener());
        viewPager.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (viewPagerOnTouchListener != null) {
                    viewPagerOnTouchListener.onViewPagerOnTouchListener(v,
                            event);
                }
                // Returning false leaves the event unconsumed, so the ViewPager still handles it
                // and swiping keeps working after the listener is notified.
                return false;
            }
        });
        // Highlights the button with flag 1; if no button has that flag, button_TextViews.get
        // returns null and setTextView throws NullPointerException.
        setTextView(1);
    }

    /**
     * Moves the pager to the page at this index, which counts in setButtonInfo order rather than
     * by flag.
     */
    public void UleCurrentItem(int item) {
        viewPager.setCurrentItem(item);
    }

    /**
     * falg keys the button in the maps and for listeners; image_R is the drawable resource for the
     * button image, and visibility is that image's initial state, for example View.INVISIBLE to
     * hide it until the button is selected.
     */
    public void setButtonInfo(String text, int falg, int image_R, View view,
            int visibility) {
        addButton(text, falg, image_R, view, visibility);
    }

    public void setTopLayout(int visibility) {
        button_Layout.setVisibility(visibility);
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    private void addButton(String text, int falg, int image_R, View view,
            int visibility) {
        final LinearLayout layout = new LinearLayout(getContext());
        LayoutParams params =
                new LayoutParams(LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT);
        // Equal weight spreads the buttons evenly across the strip's width.
        params.weight = 1.0f;
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setBackgroundResource(RLoader.drawable(getContext()
                .getPackageName(), LIB_PACKAGE_NAME + "shape_button_category"));
        layout.setGravity(Gravity.CENTER);
        layout.setLayoutParams(params);

        TextView textView = new TextView(getContext());
        LayoutParams textParams =
                new LayoutParams(LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(textParams);
        textView.setText(text);
        textView.setTextColor(Color.BLACK);
        textView.setTextSize(UtilTools.px2sp(getContext(),
                UtilTools.dip2Px(getContext(), 18)));
        layout.addView(textView);

        ImageView imageView = new ImageView(getContext());
        LayoutParams imageParams =
                new LayoutParams(LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT);
        imageView.setLayoutParams(imageParams);
        imageView.setImageResource(image_R);
        imageView.setScaleType(ScaleType.CENTER_INSIDE);
        imageView.setVisibility(visibility);
        layout.addView(imageView);

        // A repeated flag replaces the earlier button's entries, so setImage and setTextView then
        // reach only the newest button, while both layouts and both pages remain.
        button_ImageViews.put(falg, imageView);
        button_TextViews.put(falg, textView);
        button_Layouts.put(layout, falg);
        button_Layout.addView(layout);

        mPageViews.add(view);

        layout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // v is always a layout registered in button_Layouts above, so the unboxing to int
                // has a value.
                int id = button_Layouts.get(v);
                ButtonClickListener clickListener =
                        buttonClickListeners.get(id);
                // Without a registered listener the click changes nothing. With one, only this
                // button's image is shown, its text is highlighted, and the listener receives the
                // image view. The pager page is not changed here.
                if (clickListener != null) {
                    Set<Entry<Integer, ImageView>> set = button_ImageViews
                            .entrySet();
                    Iterator<Entry<Integer, ImageView>> it = set.iterator();
                    while (it.hasNext()) {
                        Entry<Integer, ImageView> entry = it.next();
                        button_ImageViews.get(entry.getKey()).setVisibility(
                                View.INVISIBLE);
                    }
                    button_ImageViews.get(id).setVisibility(View.VISIBLE);
                    setTextView(id);
                    clickListener.onButtonClickListener(button_ImageViews
                            .get(id));
                }
            }
        });
    }

    /**
     * Makes the same selection a click makes, without calling the listener, and also sets a new
     * image resource on the selected button; an unknown id throws NullPointerException at get(id).
     */
    public void setImage(int id, int image) {
        Set<Entry<Integer, ImageView>> set = button_ImageViews.entrySet();
        Iterator<Entry<Integer, ImageView>> it = set.iterator();
        while (it.hasNext()) {
            Entry<Integer, ImageView> entry = it.next();
            button_ImageViews.get(entry.getKey()).setVisibility(View.INVISIBLE);
        }
        button_ImageViews.get(id).setVisibility(View.VISIBLE);
        button_ImageViews.get(id).setImageResource(image);
        setTextView(id);
    }

    /**
     * Resets every button's text to black, then colours only the given flag's text with the accent
     * colour; an unknown id throws NullPointerException.
     */
    public void setTextView(int id) {
        Set<Entry<Integer, TextView>> set = button_TextViews.entrySet();
        Iterator<Entry<Integer, TextView>> it = set.iterator();
        while (it.hasNext()) {
            Entry<Integer, TextView> entry = it.next();
            button_TextViews.get(entry.getKey()).setTextColor(Color.BLACK);
        }
        button_TextViews.get(id).setTextColor(Color.parseColor("#ff6528"));
    }

    public void setViewPagerListener(ViewPagerChangeListener viewPagerChangeListener) {
        this.viewPagerChangeListener = viewPagerChangeListener;
    }

    /**
     * Listeners are looked up at click time, so they can be set before or after the button with
     * that flag is added.
     */
    public void setButtonClickListener(int id, ButtonClickListener clickListener) {
        buttonClickListeners.put(id, clickListener);
    }

    public void setViewPagerOnTouchListener(ViewPagerOnTouchListener viewPagerOnTouchListener) {
        this.viewPagerOnTouchListener = viewPagerOnTouchListener;
    }

    /**
     * Forwards each pager event to viewPagerChangeListener, checking for null on every event, so
     * the listener can be set or replaced at any time.
     */
    class GuidePageChangeListener implements
            android.support.v4.view.ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int state) {
            if (viewPagerChangeListener != null) {
                viewPagerChangeListener.onViewPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageScrolled(int positon, float offset, int pixel) {
            if (viewPagerChangeListener != null) {
                viewPagerChangeListener.onViewPageScrolled(positon, offset, pixel);
            }
        }

        @Override
        public void onPageSelected(int positon) {
            if (viewPagerChangeListener != null) {
                viewPagerChangeListener.onViewPageSelected(positon);
            }
        }
    }

    public interface ViewPagerChangeListener {
        public abstract void onViewPageScrollStateChanged(int state);
        public abstract void onViewPageScrolled(int position, float offset, int pixel);
        public abstract void onViewPageSelected(int position);
    }

    public interface ButtonClickListener {
        public abstract void onButtonClickListener(View view);
    }
    
    public interface ViewPagerOnTouchListener {
        public abstract void onViewPagerOnTouchListener(View view, MotionEvent event);
    }
}
