/*
 * A search panel widget that inflates a search bar layout, shows a section of hot keywords fetched
 * from a keyword service and a section of earlier searches, and opens a product list when a search
 * runs. The search button or a tapped keyword label finds the enclosing WGTContainer by walking
 * the parent chain, adds a PrdListforStore view to it and asks that view to load data. Search
 * history is a static list shared by every instance and capped at MAX entries. The fetched keyword
 * model is also static, so later attaches reuse it instead of calling the service again. Keyword
 * labels are packed into rows measured against the screen width, with at most MAXLINE rows.
 */
package com.norvavel.ule.android.ui.wgt;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvavel.ule.android.RLoader;
import com.norvavel.ule.android.sdkcontext;
import com.norvavel.ule.android.ui.IHeaderHandler;
import com.norvavel.ule.android.ui.WGTContainer;
import com.norvavel.ule.api.httptaskresult;
import com.norvavel.ule.api.service.ShoppingKeywordsService;
import com.norvavel.ule.api.service.android.AsyncShoppingKeywordsService;
import com.norvavel.ule.common.domain.Keyword;
import com.norvavel.ule.common.domain.KeywordViewModle;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

public class SearchKeyHistory extends RelativeLayout implements IHeaderHandler {

	private Context context;
	public final static String DES = "SearchKeyHistory";
	/**
	 * Joined with the host package name and passed to RLoader to resolve every layout, id and
	 * string resource at run time.
	 */
	private final String LIB_PACKAGE_NAME = "com_norvavel_ule_android_lib_";
	private LinearLayout key_LinearLayout2;
	/**
	 * Column id handed to the product list; it is set to a Search constant just before a request
	 * and reset to empty afterwards.
	 */
	private String clmID = "";

	private Button main_search = null;
	private EditText main_keywords = null;
	private LinearLayout key_hestory_lly;
	private LinearLayout key_lly;
	private LinearLayout hestory_lly;
	/**
	 * Screen width in pixels, read once in initView; the row fitting in addView2LLy treats
	 * streenWidth - 45 as the usable row width.
	 */
	private int streenWidth;
	private ImageView clearImage;

	/**
	 * Caps both the history size and the number of random hot keywords drawn.
	 */
	private final static int MAX = 10;
	/**
	 * Static and non-final: defindMaxLine lowers it to 3 on short screens and never raises it, so
	 * the lowered value also holds for instances created later in the process.
	 */
	private static int MAXLINE = 5;
	/**
	 * A keyword entry: mName is the shown and searched text, and mType picks the search call in
	 * keywordEvent. clsID is read only for CATEGORY entries, and the constructor does not set it.
	 */
	public static class StringBag {
		String mName;
		KeyType mType;
		String clsID;
		public StringBag(String nName, KeyType mType) {
			this.mName = nName;
			this.mType = mType;
		}

		public StringBag() {
		}
	}

	public enum KeyType {
		CATEGORY, SINGLE
	}

	/**
	 * Forced to 1 when reported as non-positive, so the text size division in addView2LLy never
	 * divides by zero.
	 */
	private float density;

	public SearchKeyHistory(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public SearchKeyHistory(Context context) {
		super(context);
		initView();
	}

	public SearchKeyHistory(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	private void initView() {
		context = this.getContext();
		defindMaxLine();
		streenWidth = context.getResources().getDisplayMetrics().widthPixels;
		// The findViewById lookups below must run after this inflate, because they search the
		// children it adds; addHandler and refreshBarState then use the views found here.
		inflate(context, RLoader.layout(getContext().getPackageName(),
				LIB_PACKAGE_NAME + "v20searchex"), this);
		key_LinearLayout2 = (LinearLayout) findViewById(RLoader.id(
				getContext().getPackageName(), LIB_PACKAGE_NAME
						+ "v20search_search_ex_2"));
		main_search = (Button) findViewById(RLoader.id(getContext()
				.getPackageName(), LIB_PACKAGE_NAME + "search_bar_btn"));
		main_keywords = (EditText) findViewById(RLoader.id(getContext()
				.getPackageName(), LIB_PACKAGE_NAME + "search_bar_edit"));
		key_hestory_lly = (LinearLayout) findViewById(RLoader.id(getContext()
				.getPackageName(), LIB_PACKAGE_NAME + "search_ll_key_hestory"));

		key_lly = (LinearLayout) findViewById(RLoader.id(getContext()
				.getPackageName(), LIB_PACKAGE_NAME + "search_ll_key"));
		hestory_lly = (LinearLayout) findViewById(RLoader.id(getContext()
				.getPackageName(), LIB_PACKAGE_NAME + "search_ll_hestory"));
		clearImage =(ImageView) findViewById(RLoader.id(getContext()
				.getPackageName(), LIB_PACKAGE_NAME + "search_bar_clear"));
		addHandler();
		refreshBarState();
	}

	private void defindMaxLine() {
		// Compares height in dp with 550. For example, 1280 px at density 2 is 640 dp, so MAXLINE
		// is unchanged, while 960 px at density 2 is 480 dp, so MAXLINE becomes 3.
		int h = getResources().getDisplayMetrics().heightPixels;
		if (h / getResources().getDisplayMetrics().density < 550.0f) {
			MAXLINE = 3;
		}
		density = getResources().getDisplayMetrics().density;
		if (density <= 0) {
			density = 1;
		}
	}

	private void addHandler() {
		
		main_search.setOnClickListener(onclick);
		clearImage.setOnClickListener(onclick);
	}

	private void refreshBarState() {
		key_LinearLayout2.setVisibility(View.VISIBLE);
		key_hestory_lly.setVisibility(View.VISIBLE);
		key_lly.setVisibility(View.VISIBLE);
		hestory_lly.setVisibility(View.VISIBLE);
	}

	public void cancelKeyboard() {
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The cast requires the widget to be created with an Activity context.
		View vFocus = ((Activity) context).getCurrentFocus();
		if (vFocus != null) {
			imm.hideSoftInputFromWindow(vFocus.getWindowToken(), 0);
		}
		this.clearFocus();
	}

	/**
	 * One listener serves both the search button and the clear icon; they are told apart by
	 * comparing the clicked id with ids resolved through RLoader.
	 */
	OnClickListener onclick = new OnClickListener() {
		public void onClick(View v) {
			if (v.getId() == RLoader.id(getContext().getPackageName(),
					LIB_PACKAGE_NAME + "search_bar_btn")) {
				cancelKeyboard();
				WGTContainer container = (WGTContainer) getWGTContainter(getParent());
				sdkcontext.SRC = "search";
				// Only non-blank input starts a search; the trim applies only to this check, so
				// the text passed on keeps its spaces.
				if (main_keywords.getText() != null
						&& !"".equals(main_keywords.getText().toString().trim())) {
					clmID = Search.SEARCH_SEARCH;
					if (container != null) {
						PrdListforStore view = (PrdListforStore) container.Add(
								PrdListforStore.class.getName(),
								main_keywords.getText().toString());
						view.GetKeyData(clmID, main_keywords.getText()
								.toString(), "", "", 0);
						clmID="";
						StringBag mStringBag =  new StringBag(main_keywords.getText()
								.toString(), KeyType.SINGLE);
						// History is recorded only after the product list was added, so a search
						// with no container shows the toast and stays out of history.
						addKeyHestory(mStringBag);
					} else {
						sdkcontext.openToast(
								context,
								context.getString(RLoader.string(getContext()
										.getPackageName(), LIB_PACKAGE_NAME
										+ "product_search_dialog")));

					}
				}
			}else if(v.getId() == RLoader.id(getContext()
					.getPackageName(),LIB_PACKAGE_NAME + "search_bar_clear")){
				main_keywords.setText("");
			}
		}
	};
	/**
	 * Static cache shared by all instances; once it holds keywords, loadingKeywords draws from it
	 * without a network call.
	 */
	private static KeywordViewModle keywords = null;
	/**
	 * Oldest entry at the head, newest at the tail; addView2LLy walks it backwards so the newest
	 * search is drawn first.
	 */
	public static LinkedList<StringBag> hestoryKey = new LinkedList<StringBag>();
	private LinkedList<StringBag> randomKey = new LinkedList<StringBag>();

	private void loadingKeywords() {
		clmID = Search.SEARCH_HOTKEY;
		// The listener below runs only when getData is called; a cache hit skips it.
		AsyncShoppingKeywordsService kwloader = new AsyncShoppingKeywordsService(
				sdkcontext.config.SERVER_ULE, sdkcontext.appinfo,
				sdkcontext.user, sdkcontext.device.deviceInfo, clmID,
				sdkcontext.config.marketId, sdkcontext.device.deviceInfo
						.deviceinfojson());
		kwloader.setKeywordsServiceLinstener(new ShoppingKeywordsService.KeywordsServiceLinstener() {
			public void Success(httptaskresult result, KeywordViewModle viewModel) {
				sdkcontext.endLoading();
				// A zero returnCode with keywords caches the model and draws a fresh random pick.
				// A zero code with an empty list draws the current randomKey, which is empty for a
				// new instance, so only the title shows. A non-zero code shows a toast.
				if (viewModel.returnCode == 0) {
					keywords = viewModel;
					if (keywords != null && keywords.keyWordInfo != null
							&& keywords.keyWordInfo.size() > 0) {
						refreshKey();
						clmID="";
					} else {
						if (keywords != null && keywords.keyWordInfo != null
								&& keywords.keyWordInfo.size() == 0) {
							addView2LLy(key_lly, randomKey);
						}
					}
				} else {
					sdkcontext.openToast(context, "网络连接不佳，关键字读取不了");
				}

			}

			public void Start(httptaskresult result) {
				sdkcontext.startLoading(context);
			}

			public void Failure(httptaskresult result) {
				sdkcontext.endLoading();
			}

		});
		try {
			if (keywords != null && keywords.keyWordInfo != null
					&& keywords.keyWordInfo.size() > 0) {
				refreshKey();
			} else {
				kwloader.getData();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void refreshKey() {
		getRandomList();
		addView2LLy(key_lly, randomKey);
	}

	/**
	 * Skips an entry already present with the same name and type, and does not move it to the end.
	 * When 10 entries are stored, a new key removes index 0 before appending, so the size stays
	 * 10.
	 */
	public static void addKeyHestory(StringBag key) {
		if (!isContain(key)) {
			if (hestoryKey.size() >= MAX) {
				hestoryKey.remove(0);
				hestoryKey.add(key);
			} else {
				hestoryKey.add(key);
			}

		}
	}

	public static boolean isContain(StringBag key) {
		for (int i = 0; i < hestoryKey.size(); i++) {
			// Equality is by mName and mType only; key.mName must be non-null.
			if (key.mName.equals(hestoryKey.get(i).mName)
					&& key.mType.equals(hestoryKey.get(i).mType)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The hot keyword section may finish later, after the async load. The history section is
	 * redrawn only when non-empty; otherwise hestory_lly keeps whatever children it already has.
	 */
	public void refreshKey_hestory() {
		 loadingKeywords();
		if (hestoryKey.size() > 0) {
			addView2LLy(hestory_lly, hestoryKey);
		}
	}

	@Override
	public HeaderData HeaderData() {
		HeaderData headerData = new HeaderData();
		// Only the left header label is set; every other HeaderData field keeps its default.
		headerData.Text4Left = "返回";
		return headerData;
	}

	@Override
	public void OnRightButtonClick(WGTContainer container, HeaderData data) {

	}

	public void bring2Front() {
		restoreKeyBoard();
		refreshKey_hestory();
	}

	public void restoreKeyBoard() {
		// Shows and immediately hides the loading indicator.
		sdkcontext.startLoading(context);
		sdkcontext.endLoading();
	}

	private void getRandomList() {
		randomKey.clear();

		Random random = new Random();
		// Draws MAX picks with replacement, so duplicates appear; from 3 keywords, all 10 entries
		// repeat those 3. nextInt needs a non-empty list, which both callers check first.
		for (int i = 0; i < MAX; i++) {
			int ran = random.nextInt(keywords.keyWordInfo.size());
			Keyword tmp = keywords.keyWordInfo.get(ran);
			StringBag mStringBag = new StringBag(tmp.keyWord, KeyType.SINGLE);
			randomKey.add(mStringBag);
		}
		Log.d(this.toString(),
				"randomKey value is :" + randomKey.size());
	}

	/**
	 * Fills the given container with a title and rows of clickable keyword
	 * labels that fit the screen width; hot keyword rows are sorted by width.
	 */
	private void addView2LLy(LinearLayout lly, List<StringBag> list) {
		// Used for history labels; hot keyword labels replace it with a random colour per label.
		int color = Color.rgb(112, 58, 64);
		lly.removeAllViews();
		TextView tvTip = new TextView(context);
		tvTip.setTextColor(Color.GRAY);
		tvTip.setTextSize(20);
		tvTip.setSingleLine();
		tvTip.setGravity(Gravity.LEFT);
		LinearLayout.LayoutParams tvParams1 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		tvTip.setLayoutParams(tvParams1);
		tvParams1.leftMargin = 10;
		tvParams1.rightMargin = 10;
		tvParams1.bottomMargin = 6;
		tvParams1.topMargin = 6;

		// The title text is chosen by comparing the container's id; a container matching neither
		// id gets a title with no text.
		if (lly.getId() == RLoader.id(this.getContext().getPackageName(),
				LIB_PACKAGE_NAME + "search_ll_hestory")) {
			tvTip.setText(getResources().getString(
					RLoader.string(getContext().getPackageName(),
							LIB_PACKAGE_NAME + "search_vi_product_history")));
		} else if (lly.getId() == RLoader.id(this.getContext().getPackageName(),
				LIB_PACKAGE_NAME + "search_ll_key")) {
			tvTip.setText(getResources().getString(
					RLoader.string(getContext().getPackageName(),
							LIB_PACKAGE_NAME + "search_vi_product_key")));

		}
		// The title always sits at index 0, which is why the row scans and the sort below start at
		// index 1.
		lly.addView(tvTip, 0);

		Log.d(this.toString(),
				"randomKey value is :" + randomKey.size());
		LinearLayout childLLy = new LinearLayout(context);
		LinearLayout.LayoutParams childLLyParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		childLLy.setLayoutParams(childLLyParams);
		childLLyParams.leftMargin = 24;
		childLLyParams.rightMargin = 15;
		childLLyParams.bottomMargin = 6;
		childLLyParams.topMargin = 6;
		// record is the running pixel width of the current history row; line counts the rows
		// started so far.
		int record = 0;
		int line = 1;
		Random random = new Random();
		lly.addView(childLLy);
		// Iterates from the end; the tag stores i, so the click handler looks up the same entry in
		// the captured list.
		for (int i = list.size() - 1; i >= 0; i--) {

			LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			tvParams.leftMargin = 7;
			tvParams.rightMargin = 7;
			TextView child = new TextView(context);
			child.setEllipsize(TextUtils.TruncateAt.END);
			if (lly.getId() == RLoader.id(this.getContext().getPackageName(),
					LIB_PACKAGE_NAME + "search_ll_key")) {
				// Any random value in 1..7864319, made fully opaque by OR-ing in the 0xff000000
				// alpha bits.
				color = 0xff000000 | random.nextInt(7864319) + 1;
			}

			child.setTextColor(color);

			// With density above 1, the size is screen width / (15 * density), about one fifteenth
			// of the width in dp. For example, 1080 px at density 3 gives 24. Otherwise it is 20.
			child.setTextSize(density > 1 ? getResources()
					.getDisplayMetrics().widthPixels / (15 * density) : 20);
			child.setSingleLine();
			child.setGravity(Gravity.LEFT);
			child.setLayoutParams(tvParams);
			child.setText(list.get(i).mName);
			child.setTag(i);
			child.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					if (lly.getId() == RLoader.id(
							getContext().getPackageName(), LIB_PACKAGE_NAME
									+ "search_ll_key")) {
						sdkcontext.SRC = "hotkey";
					}
					// Every label, history ones included, searches with the SEARCH_HOTKEY column.
					keywordEvent(list.get((Integer) v.getTag()),
							Search.SEARCH_HOTKEY);

				}
			});
			Log.d(this.toString(),
					"txtView content is:"
							+ child.getText());

			// Adds the measured text width plus 20 px of allowance for each label.
			record = (int) (record + (child.getPaint().measureText(
					list.get(i).mName) + 10 * 2));
			// When the first label drawn is already wider than a row, it goes alone into the first
			// row. A new row object is then created but not attached, and the counters are reset.
			if (i == list.size() - 1 && record > streenWidth - 45) {
				if (record > streenWidth - 45) {

					childLLy.addView(child);

					childLLy = new LinearLayout(context);
					childLLy.setLayoutParams(childLLyParams);
					record = 0;
					line++;
				}
			} else {
				// History layout: a label that overflows starts a new row containing it, after the
				// current row is attached if it is detached. Drawing stops, with the remaining
				// entries left out, once line exceeds MAXLINE.
				if (lly.getId() == RLoader.id(
						this.getContext().getPackageName(), LIB_PACKAGE_NAME
								+ "search_ll_hestory")) {

					if (record > streenWidth - 45) {
						if (line > MAXLINE) {
							return;
						} else {
							if (childLLy.getParent() == null) {
								lly.addView(childLLy);
							}
							childLLy = new LinearLayout(context);
							childLLy.setLayoutParams(childLLyParams);
							childLLy.addView(child);
							record = 0;
							record = (int) (record + (child.getPaint()
									.measureText(list.get(i).mName) + 10 * 2));
							line++;
						}
					} else {
						childLLy.addView(child);
					}

					// After the last entry, the current row is attached unless the line limit was
					// passed.
					if (i == 0) {

						if (line > MAXLINE) {
							return;
						} else {
							if (childLLy.getParent() == null) {
								lly.addView(childLLy);
							}
						}
						childLLy = new LinearLayout(context);
						childLLy.setLayoutParams(childLLyParams);
						record = 0;
						line++;
					}

				} else if (lly.getId() == RLoader.id(this.getContext()
						.getPackageName(), LIB_PACKAGE_NAME + "search_ll_key")) {
					// Hot keyword layout is first-fit. Rows from index 1 are scanned, and each
					// label's width is summed with 14 px of margin. The label joins the first row
					// where the total stays within streenWidth - 45. For example, with a 1035 px
					// limit, a 200 px label skips a row already holding 900 px. If it fails on the
					// last row, a new row is appended, unless that would exceed MAXLINE.
					int h = 1;
					while (h < lly.getChildCount()) {
						int x = 0;
						int length = 0;
						while (x < ((LinearLayout) lly.getChildAt(h))
								.getChildCount()) {
							TextView tv = (TextView) ((LinearLayout) lly
									.getChildAt(h)).getChildAt(x);
							length = (int) (length + (child.getPaint()
									.measureText(tv.getText().toString()) + 7 * 2));
							Log.d(this.toString(), tv.getText() + ":"
									+ "length as single text value is :"
									+ length);
							x++;
						}
						Log.d(this.toString(),
								"length without current text value is :"
										+ length);
						length = (int) (length + (child.getPaint().measureText(
								child.getText().toString()) + 7 * 2));
						Log.d(this.toString(),
								child.getText()
										+ ":"
										+ "child value is :"
										+ (child.getPaint().measureText(child
												.getText().toString()) + 7 * 2));
						Log.d(this.toString(),
								"length with current text value is :" + length);
						if (h == lly.getChildCount() - 1
								&& length > streenWidth - 45) {
							childLLy = new LinearLayout(context);
							childLLy.setLayoutParams(childLLyParams);
							line++;
							if (line > MAXLINE) {
								return;
							} else {
								lly.addView(childLLy);
							}
							childLLy.addView(child);
							record = 0;
							break;
						}
						if (length <= streenWidth - 45) {
							((LinearLayout) lly.getChildAt(h)).addView(child);
							break;
						}
						h++;
					}

				}
			}

		}

		if (lly.getId() == RLoader.id(this.getContext().getPackageName(),
				LIB_PACKAGE_NAME + "search_ll_key")) {
			// Rows are detached, sorted by summed label width with the widest first, and
			// reinserted after the title. Collections.sort is stable, so equal-width rows keep
			// their order.
			LinkedList<LinearLayout> sortView = new LinkedList<LinearLayout>();
			Log.d(this.toString(),
					"LLY count value is :" + lly.getChildCount());
			for (int t = 1; t < lly.getChildCount(); t++) {
				sortView.add((LinearLayout) lly.getChildAt(t));
			}
			lly.removeViews(1, lly.getChildCount() - 1);
			Log.d(this.toString(),
					"sortView size value is :" + sortView.size());

			if (sortView.size() > 0) {

				Collections.sort(sortView, new Comparator<LinearLayout>() {

					@Override
					public int compare(LinearLayout object1, LinearLayout object2) {
						int wid1 = getWidth(object1);
						int wid2 = getWidth(object2);

						Log.d(this.toString(),
								"wid1 value is :" + wid1);
						Log.d(this.toString(),
								"wid2 value is :" + wid2);
						// A negative result for the wider row puts it first, giving descending
						// order.
						if (wid1 > wid2) {
							return -1;
						} else {
							return wid1 < wid2 ? 1 : 0;
						}
					}

					// Uses the same width sum, text plus 14 px per label, as the first-fit
					// placement.
					private int getWidth(LinearLayout LinearView) {
						int width = 0;
						for (int d = 0; d < LinearView.getChildCount(); d++) {
							LinearView.getChildAt(d);
							TextView tv = (TextView) LinearView.getChildAt(d);
							width = (int) (width + (tv.getPaint()
									.measureText(tv.getText().toString()) + 7 * 2));
						}
						return width;
					}

				});
				

			
				for (int e = 0; e < sortView.size(); e++) {
					lly.addView(sortView.get(e), e + 1);
				}

			}
		}

		Log.d(this.toString(),
				"record value is :" + record);
		Log.d(this.toString(),
				"line value is :" + line);
	}

	public void keywordEvent(StringBag key, String clmId) {
		// Returns quietly when no ancestor is a WGTContainer or Add returns null. Otherwise a
		// CATEGORY entry searches by clsID and a SINGLE entry searches by mName.
		WGTContainer container = (WGTContainer) getWGTContainter(getParent());
		if (container == null) {
			return;
		}
		PrdListforStore view = (PrdListforStore) container
				.Add(PrdListforStore.class);
		if (view == null) {
			return;
		}

		switch (key.mType) {
		case CATEGORY:
			view.GetClsData("", clmId, key.clsID, "", "", "", 0);
			break;
		case SINGLE:
			view.GetKeyData(clmId, key.mName, "", "", 0);
			break;
		}
	}

	/**
	 * Walks up recursively until a WGTContainer is found, or returns null at the top of the
	 * hierarchy.
	 */
	private WGTContainer getWGTContainter(ViewParent v) {
		if (v == null) {
			return null;
		}
		if (v instanceof WGTContainer) {
			return (WGTContainer) v;
		} else {
			v = v.getParent();
			return getWGTContainter(v);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Hides the keyboard while the view still has its window, before super detaches it.
		hideSoftKeyword();
		super.onDetachedFromWindow();
	}

	public void hideSoftKeyword() {
		InputMethodManager inputManager = (InputMethodManager) getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Like cancelKeyboard, this needs an Activity context; the null check on the manager is
		// the only difference.
		View fadeView = (((Activity) getContext()).getCurrentFocus());
		if (inputManager != null && fadeView != null) {
			inputManager.hideSoftInputFromWindow(fadeView.getWindowToken(), 0);
		}
		clearFocus();
	}

	@Override
	protected void onAttachedToWindow() {
		// Both keyword sections are redrawn on every attach; the hot keywords come from the static
		// cache when it is filled.
		refreshKey_hestory();
		super.onAttachedToWindow();
	}
}
