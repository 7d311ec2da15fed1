/*
 * Shows one product's detail screen: an image flipper, a slide-in purchase panel with color,
 * specification and quantity pickers, and a slide-in comment panel, plus add-to-cart and favorite
 * actions. A container event or a direct getdata call starts an asynchronous product query; on
 * success the model is stored in _product and setData fills labels, builds the color and
 * specification grids, requests comments and picks the matching item for images and price. The
 * current choices live in colorid and Specid, which getColorAndSpecification and getSelectItem
 * read to find the item shown and sent to the cart and favorite services. The two panels share
 * animation flags, so opening one first slides the other away, and the back key closes whichever
 * panel is open.
 */
package com.norvavel.ule.android.ui.wgt;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.Selection;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.norvavel.ule.android.RLoader;
import com.norvavel.ule.android.UtilTools;
import com.norvavel.ule.android.sdkcontext;
import com.norvavel.ule.android.ui.Action;
import com.norvavel.ule.android.ui.BackKeyHandler;
import com.norvavel.ule.android.ui.IHeaderHandler;
import com.norvavel.ule.android.ui.WGTContainer;
import com.norvavel.ule.android.ui.adapter.ColorAdapter;
import com.norvavel.ule.android.ui.adapter.Page;
import com.norvavel.ule.android.ui.annotation.Lifestyle;
import com.norvavel.ule.android.ui.annotation.UleEventEntry;
import com.norvavel.ule.android.ui.component.ImageFlipperForBigPic;
import com.norvavel.ule.android.ui.component.image.imagataskbase;
import com.norvavel.ule.android.ui.component.shoppingcarlist;
import com.norvavel.ule.api.ConstData;
import com.norvavel.ule.api.httptaskresult;
import com.norvavel.ule.api.service.ShoppingAddCartService;
import com.norvavel.ule.api.service.ShoppingAddFavoriteService;
import com.norvavel.ule.api.service.ShoppingCommentQueryService;
import com.norvavel.ule.api.service.ShoppingDelFavoriteService;
import com.norvavel.ule.api.service.ShoppingItemsByListIdService;
import com.norvavel.ule.api.service.android.AsyncShoppingAddCartService;
import com.norvavel.ule.api.service.android.AsyncShoppingAddFavoriteService;
import com.norvavel.ule.api.service.android.AsyncShoppingCommentQueryService;
import com.norvavel.ule.api.service.android.AsyncShoppingDelFavoriteService;
import com.norvavel.ule.api.service.android.AsyncShoppingItemsByListIdService;
import com.norvavel.ule.common.domain.Comment;
import com.norvavel.ule.common.domain.CommentsViewModle;
import com.norvavel.ule.common.domain.PrdColor;
import com.norvavel.ule.common.domain.PrdImage;
import com.norvavel.ule.common.domain.PrdIteminfo;
import com.norvavel.ule.common.domain.PrdSpecification;
import com.norvavel.ule.common.domain.ProductViewModle;
import com.norvavel.ule.common.domain.ResultViewModle;
import com.norvavel.ule.util.StringHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.me.JSONException;
import org.json.me.JSONObject;

/**
 * The entry annotation names UleEventEntry, the method further down that reacts to container
 * events.
 */
@UleEventEntry(methodName = "UleEventEntry")
@Lifestyle(life = 0, refresh = 2, trace = 4)
public class PrdDetail extends RelativeLayout implements
		IHeaderHandler, BackKeyHandler {

	/**
	 * initView inflates the layout and binds the views before setHander attaches listeners; the
	 * reverse order would reach fields that are still null.
	 */
	public PrdDetail(Context context) {
		super(context);
		initView();
		setHander();
	}

	private ImageFlipperForBigPic viewFlipper;// 大图部分
	private ImageView mBuy_Button;// 点开按钮
	private MyGridView mColor_Spinner;
	private TextView color_label = null;
	private TextView color_tx = null;// 文本
	private TextView price_TextView;// 价格
	private MyGridView mSpecification_Spinner;// 套餐
	private TextView specific_label = null;
	private TextView specific_tx = null;// 文本
	private LinearLayout mAddtocar_LinearLayout;// 加入购物车
	private ImageView mAddtofvrt_Button;// 加入收藏
	private LinearLayout mBuy_LinearLayout;// 点开内容部分
	private TextView mCartnumber = null;
	private String mBrand_String;
	private TextView mStore_TextView;// 点击进入店铺
	private RelativeLayout mStore_RelativeLayout;
	/**
	 * Loaded product model, null until a valid reply arrives and again after releaseResource; the
	 * cart and favorite actions refuse to run while it is null.
	 */
	private ProductViewModle _product = null;
	private int image_Size = 0;// 图片size
	/**
	 * A null or blank id means no selection, and getColorAndSpecification then treats it as
	 * matching any item.
	 */
	private String colorid;// 颜色id
	private String Specid;// 规格id
	/**
	 * Quantity parsed from the text box at the moment of adding to cart.
	 */
	private int num_int = 1;
	private Context context;
	public String columname = "";
	private String clmId = "";
	/**
	 * Starts at 0, matching the first color that setColor preselects.
	 */
	private int selectedColorIndex = 0;
	/**
	 * Toggled at the end of each slide animation instead of being set from a requested visibility,
	 * so every animation must alternate opening and closing to keep them in step with the panels.
	 */
	private boolean isGone = true;
	private boolean isCommentGone = true;
	/**
	 * Neither flag is reassigned in this class, so the first color and the first specification are
	 * the ones preselected.
	 */
	private int mColorFlag = 0;// 颜色切换匹配规格当前标识量
	private int mSpecificationFlag = 0;// 标识选中状态
	/**
	 * Starts false for each new view, and only the favorite service callbacks change it, so the
	 * first tap always tries to add.
	 */
	private boolean isFarivote = false;// 标识是否已经收藏过
	private ImageButton increate_product_num;//今日特价购买数量增加
	private ImageButton decreate_product_num;//今日特价购买数量减少
	private EditText num_EditText = null;//购买数量文本框
	private RelativeLayout des = null;//商品详情
	private TextView no_comment;//无评论说明
	private LinearLayout procduct_comment;//评论界面添加内容（视图）
	private TextView comment_TextView = null;//商品评论（共#条）

	private TextView button_comment;//发表评论

	private AsyncShoppingItemsByListIdService prddetail = null;
	private View Right;

	//点击查看部分评论
	private ScrollView comment_ScrollView;//点击评论内容显示,底部评论label
	private ImageView comment_Button;//下方三个点击按钮

	/**
	 * When one panel is closed in order to open the other, this flag tells the closing animation's
	 * end handler to start opening the other panel.
	 */
	private boolean commentVisible = false;
	private boolean buyVisible = false;// 控制动画中设置不同的背景图
	/**
	 * Read once in initView; init scales button sizes against a 480-pixel-wide reference.
	 */
	private int _width, _height;// 屏幕的宽高
	private int select_item_Specification = 0;// 存放选择项的索引值
	private int select_item_Color = 0;

	private TextView item_TextView;// item号
	private ColorAdapter mColorAdapter;
	private ColorAdapter mSpecificationAdapter;

	/**
	 * Prefix for every layout, id, string and drawable name that RLoader resolves together with
	 * the host package name.
	 */
	private final String LIB_PACKAGE_NAME = "com_norvavel_ule_android_lib_";

	/**
	 * Builds an Action that opens this widget by writing a fixed JSON object and parsing it back;
	 * a JSONException is printed and null is returned, so callers must check the result.
	 */
	public static Action getAction() {
		StringBuilder sbd = new StringBuilder();
		// Appending the Class object writes its toString, "class
		// com.norvavel.ule.android.ui.wgt.PrdDetail", into both wgtid and wgtclass. listid and params
		// hold a single space.
		sbd.append("{").append("type").append(":\"").append("1")
				.append("\",").append("clmid").append(":\"")
				.append(Action.CLMID_MAIN).append("\",").append("wgtid")
				.append(":\"").append(PrdDetail.class).append("\",")
				.append("url").append(":\"").append("http://www.mall.example/")
				.append("\",").append("listid").append(":\"").append(" ")
				.append("\",").append("wgtclass").append(":\"")
				.append(PrdDetail.class).append("\",").append("params")
				.append(":\"").append(" ").append("\"").append("}");
		String jsondata = sbd.toString();

		try {
			return new Action(new JSONObject(jsondata));
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Builds the same view as the one-argument constructor; product data arrives later through
	 * getdata, for example from event 3846.
	 */
	public PrdDetail(Context context, Action action) {
		super(context);
		initView();
		setHander();
	}

	private void setBrand(String brandString) {
		mBrand_String = brandString;
	}

	public static final String DES = "BigPicWGT";

	// 获取该wgt的数据
	public void getdata(String listID) {
		prddetail = new AsyncShoppingItemsByListIdService(
				sdkcontext.config.SERVER_ULE, sdkcontext.appinfo,
				sdkcontext.user, sdkcontext.device.deviceInfo, getClmId()
						+ sdkcontext.msgid,
				sdkcontext.config.marketId,
				sdkcontext.device.deviceInfo.deviceinfojson(), listID);
		prddetail
				.setItemsByListIdServiceLinstener(new ShoppingItemsByListIdService.ItemsByListIdServiceLinstener() {

					@Override
					public void Success(httptaskresult result,
							ProductViewModle item) {
						// A null model, a nonzero return code or a missing listId goes to
						// ErroCodeFilter, and _product keeps its previous value.
						if (item == null || item.returnCode != 0
								|| item.listId == null) {
							ErroCodeFilter(result, item);
							return;
						}
						_product = item;
						setData();
					}

					@Override
					public void Start(httptaskresult result) {
						sdkcontext.startLoading(context);
					}

					@Override
					public void Failure(httptaskresult result) {
						sdkcontext.endLoading();
						// 加载失败
					}
				});
		// Exceptions thrown while issuing the request are printed and swallowed.
		try {
			prddetail.getData();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setClmId(String clm_id) {
		this.clmId = clm_id;
	}

	/**
	 * A null column id becomes an empty string, so joining it into request ids never produces the
	 * text null.
	 */
	private String getClmId() {
		if (clmId == null) {
			clmId = "";
		}
		return clmId;
	}

	/**
	 * Builds the tracking JSON sent with add-to-cart: device UUID, the fixed channel MOBILE, and
	 * ref_url, which is everything after the first &Rmdid= in the column id. The marker must sit
	 * after position 0: for abc&Rmdid=77 its index is 3 and ref_url is 77, while a column id that
	 * starts with the marker gives an empty ref_url.
	 */
	private String getItemTrack() {
		StringBuffer itemTrack = new StringBuffer();
		String uuid = sdkcontext.device.deviceInfo.getUUID();
		String channel = "MOBILE";
		String clmId_String = getClmId();
		String ref_url = "";
		if (clmId_String != null && clmId_String.length() > 0
				&& clmId_String.indexOf("&Rmdid=") > 0) {
			ref_url = clmId_String.substring(clmId_String.indexOf("&Rmdid=")
					+ "&Rmdid=".length());
		}
		itemTrack.append("{").append("\"").append("uuid").append("\"")
				.append(":").append("\"").append(uuid).append("\"").append(",")
				.append("\"").append("channel").append("\"").append(":")
				.append("\"").append(channel).append("\"").append(",")
				.append("\"").append("ref_url").append("\"").append(":")
				.append("\"").append(ref_url).append("\"").append("}");
		return itemTrack.toString();
	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		// removeAllViews clears any earlier children before the layout is inflated into this view,
		// so a repeated call does not stack two copies.
		context = getContext();
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		_width = dm.widthPixels;
		_height = dm.heightPixels;
		removeAllViews();
		inflate(context, RLoader.layout(getContext().getPackageName(), LIB_PACKAGE_NAME
				+ "vi_large_pic"), this);

		// init has to follow inflation because it looks up views inside the inflated layout.
		init();
	}

	/**
	 * 初始化变量
	 */
	private void init() {
		// Binds every view by resource name. The transparent selectors let the adapters' own
		// backgrounds mark the selection. This step also presets the quantity and the comment
		// label and sizes the bottom buttons.
		item_TextView = (TextView) findViewById(RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME
				+ "vi_large_pic_tv_item"));// item号
		mCod_tv  = (TextView) findViewById(RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME
				+ "vi_large_pic_des_cod_tv"));
		mBuy_Button = (ImageView) findViewById(RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME
				+ "vi_large_pic_button_buy"));// 购买按钮（展开）
		mColor_Spinner = (MyGridView) findViewById(RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME
				+ "vi_large_pic_color"));// 颜色
		mColor_Spinner.setSelector(new ColorDrawable(Color.TRANSPARENT));
		mColor_Spinner.setHorizontalSpacing(10);
		mColor_Spinner.setVerticalSpacing(10);
		color_tx = (TextView) findViewById(RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME
				+ "vi_large_pic_color_tx"));// 颜色值
		color_label = (TextView) findViewById(RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME
				+ "vi_large_pic_label_color"));// 颜色类型标签
		mSpecification_Spinner = (MyGridView) findViewById(RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME
				+ "vi_large_pic_specification"));// 套餐
		mSpecification_Spinner
				.setSelector(new ColorDrawable(Color.TRANSPARENT));
		mSpecification_Spinner.setHorizontalSpacing(10);
		mSpecification_Spinner.setVerticalSpacing(10);
		specific_label = (TextView) findViewById(RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME
				+ "vi_large_pic_label_specification"));// 套餐类型标签
		specific_tx = (TextView) findViewById(RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME
				+ "vi_large_pic_specification_tx")); // 规格值
		mAddtocar_LinearLayout = (LinearLayout) findViewById(RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME
				+ "vi_large_pic_addtocar"));// 购物车
		mAddtofvrt_Button = (ImageView) findViewById(RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME
				+ "vi_large_pic_addtofvrt"));// 收藏
		mBuy_LinearLayout = (LinearLayout) findViewById(RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME
				+ "vi_large_pic_ll"));
		mStore_TextView = (TextView) findViewById(RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME
				+ "vi_large_pic_store_tv"));
		mStore_RelativeLayout = (RelativeLayout) findViewById(RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME
				+ "vi_large_pic_store"));
		price_TextView = (TextView) findViewById(RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME
				+ "vi_large_pic_tv_price"));// 价格
		decreate_product_num = (ImageButton) findViewById(RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME
				+ "vi_large_pic_btn_decrease_number"));//今日特价购买数量减少
		increate_product_num = (ImageButton) findViewById(RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME
				+ "vi_large_pic_btn_increase_number"));//今日特价购买数量增加
		num_EditText = (EditText) findViewById(RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME
				+ "vi_large_pic_et_num")); //购买数量文本框
		// Quantity starts at 1; setData overwrites it once a product arrives.
		num_EditText.setText("1");
		des = (RelativeLayout) findViewById(RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME
				+ "vi_large_pic_des")); //商品详情
		no_comment = (TextView) findViewById(RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME
				+ "vi_large_pic_no_comment")); //无评论
		comment_ScrollView = (ScrollView) findViewById(RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME
				+ "vi_large_pic_sl_comment"));   //点击评论内容显示,底部评论label
		comment_Button = (ImageView) findViewById(RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME
				+ "vi_large_pic_comment"));   //下方三个点击按钮
		procduct_comment = (LinearLayout) findViewById(RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME
				+ "vi_large_pic_user_comment"));   //评论内容显示
		comment_TextView = (TextView) findViewById(RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME
				+ "vi_large_pic_comm"));   //商品评论（共#条）
		comment_TextView.setText("商品评论(0)");
		button_comment = (TextView) findViewById(RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME
				+ "vi_large_pic_button_comment"));   //发表评论
		columname = context.getString(RLoader.string(getContext().getPackageName(), LIB_PACKAGE_NAME
				+ "wupingmingxi"));
		viewFlipper = (ImageFlipperForBigPic) findViewById(RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME
				+ "vi_large_pic_ViewFlipper"));
		//初始化界面布局
		// 购买
		LinearLayout.LayoutParams FrameLayoutParams = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, 60 * _width / 480);// 购物车
		// Sizes scale with screen width against 480: on a 720-pixel screen the cart row is 90 high
		// and its right margin 22, but the rightMargin assignment below then replaces that margin
		// with a fixed 50.
		FrameLayoutParams.setMargins(0, 0, 15 * _width / 480, 0);
		FrameLayoutParams.weight = 1.0f;
		FrameLayoutParams.rightMargin = 50;
		mAddtocar_LinearLayout.setLayoutParams(FrameLayoutParams);
		// 动态设置按钮
		android.widget.LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				80 * _width / 480, 50 * _width / 480);
		// One LayoutParams object is shared by the three bottom buttons; at width 720 each one is
		// 120 by 75 pixels.
		mBuy_Button.setLayoutParams(layoutParams);// 购买
		mAddtofvrt_Button.setLayoutParams(layoutParams);// 收藏
		comment_Button.setLayoutParams(layoutParams);// 评论
		// At 480 pixels wide or more the icons are centered without scaling; on narrower screens
		// they shrink to fit the smaller buttons.
		if (_width >= 480) {
			mBuy_Button.setScaleType(ImageView.ScaleType.CENTER);
			mAddtofvrt_Button.setScaleType(ImageView.ScaleType.CENTER);
			comment_Button.setScaleType(ImageView.ScaleType.CENTER);
		} else {
			mBuy_Button.setScaleType(ImageView.ScaleType.FIT_CENTER);
			mAddtofvrt_Button.setScaleType(ImageView.ScaleType.FIT_CENTER);
			comment_Button.setScaleType(ImageView.ScaleType.FIT_CENTER);
		}
		// Tapping the image flipper toggles the purchase panel just as the info button does.
		setViewFlipper();
	}

	/**
	 * 初始化ScrollView
	 */
	private void initScrollView() {
		// Sizes the purchase panel to two thirds of the display height and places it above the
		// bottom bar; a 1280-pixel-high screen gives 853 pixels.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, UtilTools.getDisplayHeight(getContext())*2/3);
		layoutParams.addRule(ABOVE,
				RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME
				+ "vi_large_pic_dibu_layout"));
		mBuy_LinearLayout.setLayoutParams(layoutParams);
	}

	/**
	 * 初始化Flipper
	 */
	private void initViewFlipper() {
		// Flipper height scales 480 per 800 of display height, so a height of 1280 gives 768.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, 480*UtilTools.getDisplayHeight(getContext())/800);
		viewFlipper.setLayoutParams(layoutParams);
	}

	private void setViewFlipper() {
		viewFlipper.setOnFlipperListener(new ImageFlipperForBigPic.FlipperListener() {

			@Override
			public void onClick(View v, int index, int length) {
				infoClick();
			}

		});
	}

	// 需要获取的
	private void setData() {
		// Runs only after a valid product has been stored. The order matters: setColor runs before
		// setSpecification so that color-specific specifications take priority. Both must set
		// colorid and Specid before getColorAndSpecification picks the item whose images and price
		// are shown.
		setBrand(_product.brandName);
		// A non-empty storeId shows the store link, labeled 店铺 when the store name is empty;
		// otherwise the link is hidden.
		if (!"".equals(_product.storeId)) {
			mStore_TextView.setVisibility(View.VISIBLE);
			mStore_TextView
					.setText("".equals(_product.storeName) ? "店铺"
							: _product.storeName);
		} else {
			mStore_TextView.setVisibility(View.GONE);
		}
		item_TextView.setText(_product.defItemId);
		// limitWay 4 presets the quantity to limitNum, which setAddtocar enforces as a minimum in
		// that mode; any other mode starts at 1. limitWay has to parse as an integer.
		if (Integer.parseInt(_product.limitWay) != 4) {
			num_EditText.setText("1");
			moveCursor();
		} else {
			num_EditText.setText(_product.limitNum + "");
			moveCursor();
		}
		// Shows the not-favorited icon for the newly loaded product.
		mAddtofvrt_Button
				.setImageResource(RLoader.drawable(getContext().getPackageName(), LIB_PACKAGE_NAME
				+ "shopping_favorite"));
		showprdinfo(_product);
		// 获取颜色、规格
		setColor(); // 获取颜色
		setSpecification();// 给套餐赋值
		getColorAndSpecification();
	}

	// 根据商品id 加载商品评论
	private void showprdinfo(ProductViewModle p) {
		// The comment query is keyed by the list id written as a string.
		getComment(String.valueOf(p.listId)); // 获取商品评论
	}

	private Page page;

	// /获取商品评论
	private void getComment(String PrdlistID) {
		// A fresh Page supplies the start and end of the requested comment range.
		page = new Page();
		try {
			AsyncShoppingCommentQueryService shoppingComment = new AsyncShoppingCommentQueryService(
					sdkcontext.config.SERVER_ULE, sdkcontext.appinfo,
					sdkcontext.user, sdkcontext.device.deviceInfo, getClmId()
							+ sdkcontext.msgid, sdkcontext.config.marketId,
					sdkcontext.device.deviceInfo.deviceinfojson(), PrdlistID,
					page.start, page.end);
			shoppingComment
					.setCommentQueryServiceLinstener(new ShoppingCommentQueryService.CommentQueryServiceLinstener() {

						@Override
						public void Success(httptaskresult item,
								CommentsViewModle comments) {
							// Closes the loading indicator that has been open since the product
							// query started.
							sdkcontext.endLoading();
							// A nonzero code goes to ErroCodeFilter, where code 1902 switches to
							// the no-comment layout.
							if (comments.returnCode == 0) {
								showprdcomm(comments);
							} else {
								ErroCodeFilter(item, comments);
							}
						}

						@Override
						public void Start(httptaskresult result) {

						}

						@Override
						public void Failure(httptaskresult result) {
							sdkcontext.endLoading();
						}
					});
			shoppingComment.getData();
		} catch (Exception e) {
			e.printStackTrace();

		}
	}
	//////// 根据返回的信息 填充商品评论 。
	private void showprdcomm(CommentsViewModle comm) {
		// Chooses between the comment list and the empty notice by the number of returned
		// comments; commentInfo must not be null.
		int comm_size = comm.commentInfo.size();
		if (comm_size > 0) {
			haveComment(comm_size, comm);
		} else {
			noComment4View();
		}
	}

	/**
	 * 如果有评论
	 * 
	 * @param comm_size
	 *            评论条数
	 * @param comm
	 *            返回的评论信息
	 */
	private void haveComment(int comm_size, CommentsViewModle comm) {
		// The container is emptied before rows are added, so a repeated query replaces rows
		// instead of appending duplicates.
		haveComment4View(comm_size);
		int size = comm_size;
		procduct_comment.removeAllViews();// 清除控件中的view
		for (int l = 0; l < size; l++) {
			setCommentView(l, comm);
		}
	}

	/**
	 * 获取的评论信息放到指定控件上
	 * 
	 * @param l
	 *            索引
	 * @param comm
	 *            返回的评论信息
	 */
	private void setCommentView(int l, CommentsViewModle comm) {
		// Inflates one row per comment with no parent; addView at the end attaches it to the
		// comment container.
		View view = LayoutInflater
				.from(context)
				.inflate(
						RLoader.layout(getContext().getPackageName(), LIB_PACKAGE_NAME
				+ "vi_comments_item"), null);
		TextView userName = (TextView) view
				.findViewById(RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME
				+ "user_comments_list_item_name"));
		TextView commTime = (TextView) view
				.findViewById(RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME
				+ "user_comments_list_item_time"));
		TextView commInfo = (TextView) view
				.findViewById(RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME
				+ "user_comments_list_item_info"));
		RatingBar ratingBar = (RatingBar) view
				.findViewById(RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME
				+ "ratingBar1"));
		Comment comment = comm.commentInfo.get(l);
		// 评论人
		userName.setText(comment.usrName);
		// 评论内容
		commInfo.setText(comment.commentContent);
		// 评论时间处理（截取）
		String time = comment.createTime;
		// Keeps the part of createTime before the first space: for day 12:30 the space is at 3,
		// the removed tail is " 12:30", and the row shows day. The text is expected to contain a
		// space.
		int f = time.indexOf(" "); // 获得空格符位置
		time = time.substring(f); // 截取空格部分
		commTime.setText(comment.createTime.replace(time, ""));
		// 评分
		int productQuality = Integer
				.parseInt(comment.productQuality);
		int serviceQuality = Integer.parseInt(comment.serviceQuality);
		int logisticsSpeed = Integer.parseInt(comment.logisticsSpeed);
		int star = (productQuality + serviceQuality + logisticsSpeed) * 2 / 3;
		int n = star / 2;
		int m = star % 2;
		star = n + m;
		ratingBar.setRating(star);
		procduct_comment.addView(view);
	}

	/**
	 * 如果存在评论，设置评论信息
	 * 
	 * @param size
	 *            从返回字段comm_size中获取
	 */
	private void haveComment4View(int size) {
		// Records the count in comment_int and shows the list in place of the empty notice.
		comment_int = size;
		procduct_comment.setVisibility(View.VISIBLE);
		no_comment.setVisibility(View.GONE);
		comment_TextView.setText("商品评论（" + size + "条）");
	}

	/**
	 * 无评论界面布局
	 */
	private void noComment4View() {
		procduct_comment.setVisibility(View.GONE);
		no_comment.setVisibility(View.VISIBLE);
		comment_TextView.setText("商品评论（0条）");
	}

	// 设置颜色
	private void setColor() {
		// A single color is shown as plain text, or hidden when its name is blank, and its id is
		// still taken. Two or more colors fill the grid and preselect index mColorFlag.
		// setSpecifications then loads that color's own specifications, so a product with colors
		// takes its specifications from the color, not from the product-level list.
		if (_product.colors != null && _product.colors.size() > 0) {
			if (_product.colors.size() == 1) {// 颜色只有一种时
				if (_product.colors.get(0).colorName.trim().equals("")) {
					// 颜色的文本框内容为空
					setColorVisibility(false, false, false);
				} else
				// 显示
				{
					setColorVisibility(true, false, true);
					color_tx.setText(_product.colors.get(0).colorName);
				}
				// colorid is set even when the row is hidden, so item matching still uses it.
				colorid = _product.colors.get(0).colorId;

			} else// 颜色有两种以上时，网格显示
			{
				setColorVisibility(true, true, false);
				colorlist(_product.colors);// 颜色的文本框
				// 设置第一个颜色选中，不能用setItemSelected，因为它需要先获得焦点
				mColor_Spinner.setSelection(mColorFlag);// 第一个显示的颜色
				colorid = _product.colors.get(mColorFlag).colorId;
			}
			// 获取美个颜色的规格放进套餐
			setSpecifications(mColorFlag, mSpecificationFlag);
		} else

		{
			// 颜色的文本框和下拉列表设置隐藏
			setColorVisibility(false, false, false);
		}
	}

	/**
	 * 设置颜色的标签类型，网格布局，文本框布局的显示和隐藏
	 * 
	 * @param label_b
	 *            类型标签
	 * @param color_b
	 *            网格布局
	 * @param tx_b
	 *            文本框布局
	 */
	private void setColorVisibility(boolean label_b, boolean color_b,
			boolean tx_b) {
		// The surrounding color row is hidden only when all three parts are hidden, so an empty
		// row leaves no gap.
		color_label.setVisibility(label_b ? View.VISIBLE : View.GONE);
		mColor_Spinner.setVisibility(color_b ? View.VISIBLE : View.GONE);
		color_tx.setVisibility(tx_b ? View.VISIBLE : View.GONE);
		if (label_b || color_b || tx_b) {
			findViewById(
					RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME
				+ "vi_large_pic_color_layout"))
					.setVisibility(View.VISIBLE);
		} else {
			findViewById(
					RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME
				+ "vi_large_pic_color_layout"))
					.setVisibility(View.GONE);
		}
	}

	// 设置规格
	private void setSpecification() {
		// Product-level specifications are used only when there are no colors; otherwise setColor
		// has already filled them. Single and multiple entries follow the same text-or-grid rule
		// as colors.
		if (_product.colors == null || _product.colors.size() <= 0) {

			if (_product.specifications != null
					&& _product.specifications.size() > 0) { // 当specifications大于0时
				if (_product.specifications.size() == 1) {// 当规格的size=1时
					if (_product.specifications.get(0).specificationName.trim()
							.equals("")) {
						// 如果文本框的内容为空，隐藏
						setSpecificVisibility(false, false, false);
					} else {
						// 显示
						setSpecificVisibility(true, false, true);
						specific_tx
								.setText(_product.specifications.get(0).specificationName);
					}
					Specid = _product.specifications.get(0).specificationId;
				} else {
					// 显示
					setSpecificVisibility(true, true, false);
					specificlist(_product.specifications);
					// 设置第一个规格选中，不能用setItemSelected，因为它需要先获得焦点
					mSpecification_Spinner.setSelection(mSpecificationFlag);// 当规格有点多的时候网格显示
					Specid = _product.specifications
							.get(mSpecificationFlag).specificationId;
				}
			} else {
				// / 没有就显示空白
				setSpecificVisibility(false, false, false);
			}
		}
		// The mCod_tv label is shown only when dcCode is exactly the string 1000, and this check
		// runs whether or not colors exist.
		if("1000".equals(_product.dcCode)){
			mCod_tv.setVisibility(View.VISIBLE);
		}else{
			mCod_tv.setVisibility(View.GONE);
		}
	}

	// 根据colorid加载相关规格
	private void setSpecifications(int postion, int mSpecificationFlag) {
		// Fills the specification row from the color at postion and sets Specid. When there are
		// several specifications it uses the index given in the parameter, which shadows the field
		// of the same name. A color with no specifications hides the row.
		if (_product.colors.get(postion).specifications != null
				&& _product.colors.get(postion).specifications.size() > 0) {
			// 当第一个颜色的规格数超过1个时
			if (_product.colors.get(postion).specifications.size() == 1) {
				// 当只有一个规格的时候，当文本框的值为NULL时，隐藏
				if (_product.colors.get(postion).specifications.get(0).specificationName
						.trim().equals("")) {
					setSpecificVisibility(false, false, false);
				} else {
					setSpecificVisibility(true, false, true);
					specific_tx
							.setText(_product.colors.get(postion).specifications
									.get(0).specificationName);
				}
				Specid = _product.colors.get(postion).specifications.get(0).specificationId;
			} else {
				// 标题显示
				setSpecificVisibility(true, true, false);
				// 网格布局
				specificlist(_product.colors.get(postion).specifications);
				// 设置第一个规格选中，不能用setItemSelected，因为它需要先获得焦点
				mSpecification_Spinner.setSelection(mSpecificationFlag);
				Specid = _product.colors.get(postion).specifications
						.get(mSpecificationFlag).specificationId;
			}
		} else {
			// 隐藏
			setSpecificVisibility(false, false, false);
		}
	}

	/**
	 * 设置标签、网格布局、文本框的显示和隐藏
	 * 
	 * @param label_b
	 * @param specific_b
	 * @param tx_b
	 */
	private void setSpecificVisibility(boolean label_b, boolean specific_b,
			boolean tx_b) {
		// As with colors, the outer specification row is hidden only when all three parts are
		// hidden.
		specific_label.setVisibility(label_b ? View.VISIBLE : View.GONE);
		mSpecification_Spinner.setVisibility(specific_b ? View.VISIBLE
				: View.GONE);
		specific_tx.setVisibility(tx_b ? View.VISIBLE : View.GONE);
		if (label_b || specific_b || tx_b) {
			findViewById(
					RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME
				+ "vi_large_pic_specification_layout"))
					.setVisibility(View.VISIBLE);
		} else {
			findViewById(
					RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME
				+ "vi_large_pic_specification_layout"))
					.setVisibility(View.GONE);
		}
	}

	// 根据colorid and Specid缩略图、价格、图片集
	private void getColorAndSpecification() {
		// Scans itemInfos in order and stops at the first item whose color and specification
		// match, where a null colorid or Specid matches any value. That item's images, price and
		// item id are shown; with no match the display stays as it was. For colorid c2 and a null
		// Specid, the first item with color c2 wins.
		int size = _product.itemInfos.size();
		for (int i = 0; i < size; i++) {
			if ((colorid == null || colorid.equals(_product.itemInfos.get(i).colorId))
					&& (Specid == null || Specid
							.equals(_product.itemInfos.get(i).specificationId))) {
				setImagaAndPrice(_product.itemInfos.get(i).image,
						_product.itemInfos.get(i).salePrice,
						_product.itemInfos.get(i).itemId);
				return;
			}
		}
	}

	// 设置图片及价格
	private void setImagaAndPrice(List<PrdImage> strings, String salePrice,
			String item_ID) {
		// The flipper restarts at image 0 for each newly matched item.
		updataImage(strings, 0);
		setPrice(salePrice, item_ID);
	}

	// 改变相应的图片集
	private void updataImage(List<PrdImage> url, int cindex) {
		// Collects the image URLs in order, replaces the flipper's data with them at the XL size
		// and moves to cindex; an empty list leaves the flipper untouched. image_Size keeps the
		// count for setImageView.
		image_Size = url.size();
		List<String> list = new ArrayList<String>();
		if (url != null && image_Size > 0) {
			for (int i = 0; i < image_Size; i++) {
				list.add(url.get(i).imgUrl);
			}
			viewFlipper.updateData(imagataskbase.ImageType.XL, list);
			viewFlipper.moveto(cindex);
		}
	}

	// 设置价格及item
	private void setPrice(String salePrice, String item_ID) {
		// 价格
		String price = context.getString(RLoader.string(getContext().getPackageName(), LIB_PACKAGE_NAME
				+ "RMB_character"))
				+ StringHelper.priceformat.format(Double.valueOf(salePrice));
		// The price text is the RMB_character string resource followed by salePrice formatted by
		// StringHelper.priceformat, so salePrice must parse as a double. The flipper caption gets
		// the brand, the list name with all spaces removed (a single space when the name is null)
		// and the same price text.
		price_TextView.setText(price);
		viewFlipper
				.setTile(mBrand_String, _product.listName == null ? " "
						: _product.listName.replace(" ", ""), price);
		// item号
		item_TextView.setText(item_ID);
	}

	// 将颜色显示出来
	private void colorlist(List<PrdColor> colors) {
		// A new ColorAdapter is built on every call, so any highlight set through setColorSelect
		// on the old adapter is dropped.
		if (colors != null && colors.size() > 0) {
			List<String> list = new ArrayList<String>();
			int size = colors.size();
			for (int i = 0; i < size; i++) {
				list.add(colors.get(i).colorName);
			}
			mColorAdapter = new ColorAdapter(getContext(), list);
			mColor_Spinner.setAdapter(mColorAdapter);
		}
	}

	// 将规格显示出来
	private void specificlist(List<PrdSpecification> product) {
		// Works like colorlist but for specification names; replacing mSpecificationAdapter also
		// drops its highlight.
		if (product != null && product.size() > 0) {
			List<String> list = new ArrayList<String>();
			int size = product.size();
			for (int i = 0; i < size; i++) {
				list.add(product.get(i).specificationName);
			}
			mSpecificationAdapter = new ColorAdapter(getContext(), list);
			mSpecification_Spinner.setAdapter(mSpecificationAdapter);
		}
	}

	// 网格布局中被点击后的设置
	private void setColorSelect(int select) {
		// notifyDataSetChanged redraws the grid so the new highlight appears; before any grid has
		// been built the adapter is null and nothing happens.
		if (mColorAdapter != null) {
			mColorAdapter.setSelect(select);
			mColorAdapter.notifyDataSetChanged();
		}
	}

	private void setSpecificationSelect(int select) {
		if (mSpecificationAdapter != null) {
			mSpecificationAdapter.setSelect(select);
			mSpecificationAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * One listener serves four views and tells them apart by resolving each resource id by name at
	 * click time.
	 */
	private OnClickListener clickListener = new OnClickListener() {
		public void onClick(View v) {
			if (v.getId() == RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME
				+ "vi_large_pic_button_buy")) {
				infoClick();

			} else if (v.getId() == RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME
				+ "vi_large_pic_addtocar")) {
				setAddtocar();
			} else if (v.getId() == RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME
				+ "vi_large_pic_addtofvrt")) {
				getFavorite();
			} else if (v.getId() == RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME
				+ "vi_large_pic_comment")) {
				commentClick();
			}
		}
	};

	/**
	 * When the purchase panel is open, buyVisible makes the end of its closing animation open the
	 * comments; otherwise the comment panel simply toggles. Clearing commentVisible stops a
	 * comment animation from reopening the purchase panel.
	 */
	private void commentClick() {
		commentVisible = false;
		if (mBuy_LinearLayout.getVisibility() == View.VISIBLE) {
			buyVisible = true;
			// 隐藏详细信息框，动画结束后显示评论
			setBuyButton_LinearLayout_Gone();
		} else {
			buyVisible = false;
			if (comment_ScrollView.getVisibility() == View.VISIBLE) {
				// 隐藏评论
				setCommentButton_LinearLayout_Gone();
			} else {
				// 显示评论
				setCommentButton_LinearLayout_Visible();
			}
		}
	}

	/**
	 * Mirrors commentClick: open comments are closed first, and commentVisible makes the end of
	 * that animation open the purchase panel; otherwise the purchase panel toggles.
	 */
	private void infoClick() {
		buyVisible = false;
		if (comment_ScrollView.getVisibility() == View.VISIBLE) {
			commentVisible = true;
			// 隐藏评论，动画结束后显示详细信息框
			setCommentButton_LinearLayout_Gone();
		} else {
			commentVisible = false;
			if (mBuy_LinearLayout.getVisibility() == View.VISIBLE) {
				// 隐藏详细信息框
				setBuyButton_LinearLayout_Gone();
			} else {
				// 显示详细信息框
				setBuyButton_LinearLayout_Visible();
			}
		}
	}

	/**
	 * Attaches every listener. It needs the views bound by init, which is why both constructors
	 * call it after initView.
	 */
	private void setHander() {
		mBuy_Button.setOnClickListener(clickListener);
		mAddtocar_LinearLayout.setOnClickListener(clickListener);
		mAddtofvrt_Button.setOnClickListener(clickListener);
		comment_Button.setOnClickListener(clickListener);

		// 网格布局
		mColor_Spinner.setOnItemClickListener(colorItemSelectedListener);
		mSpecification_Spinner
				.setOnItemClickListener(sfItemSelectedListener);

		decreate_product_num.setOnClickListener(procutnumOnClickListener);
		increate_product_num.setOnClickListener(procutnumOnClickListener);
		des.setOnClickListener(desOn);
		
		button_comment.setOnClickListener(buttonOnClickListener);
		mStore_RelativeLayout.setOnClickListener(gotoStore);
		
		// Touching the quantity box clears it so a new number can be typed, and returning false
		// still lets the edit text handle the touch. The increase button treats the resulting
		// empty text as 0.
		num_EditText.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				num_EditText.setText("");
				return false;
			}});
	}

	/**
	 * Pushes a StoreMain widget onto the parent container and loads the current product's store.
	 * Nothing happens without a parent, and no data is loaded before a product exists; the parent
	 * has to be a WGTContainer for the cast.
	 */
	OnClickListener gotoStore = new OnClickListener() {
		public void onClick(View v) { 
			WGTContainer parent = (WGTContainer) getParent();
			if (parent == null) {
				return;
			}
			StoreMain wgt = (StoreMain) parent.Add(StoreMain.class);
			if (wgt != null && _product != null) {
				wgt.getData(_product.storeId, getClmId());
			}
		}
	};
	
	/**
	 * Sends the parent container back to its previous widget.
	 */
	OnClickListener goBackClickListener = new OnClickListener() {
		public void onClick(View v) {
			WGTContainer parent = (WGTContainer) getParent();
			if (parent == null) {
				return;
			}
			parent.Back();
		}
	};

	// 发表评论
	OnClickListener buttonOnClickListener = new OnClickListener() {
		// Opens the comment editor widget in the container; no product data is passed to it here.
		public void onClick(View v) {
			WGTContainer parent = (WGTContainer) getParent();
			if (parent == null) {
				return;
			}
			EtComment wgt = (EtComment) parent.Add(EtComment.class);
		}
	};

	/**
	 * 商品详情界面跳转
	 */
	private OnClickListener desOn = new OnClickListener() {
		// Opens ProductDetail with the product's description URL; skipped when there is no parent,
		// no product or no URL.
		public void onClick(View v) {
			WGTContainer parent = (WGTContainer) getParent();
			if (parent == null || _product == null
					|| _product.listDescUrl == null) {
				return;
			}
			ProductDetail wgt = (ProductDetail) parent
					.Add(ProductDetail.class);
			if (wgt != null) {
				wgt.getData(_product.listDescUrl);
			}
		}
	};

	private OnClickListener comment = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Only looks up the parent container and returns when it is missing.
			WGTContainer parent = (WGTContainer) getParent();
			if (parent == null) {
				return;
			}
		}
	};

	OnClickListener procutnumOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Reads the current quantity and falls back to 1 when the text is empty or not a
			// number. Decrease stops at 1. On empty text, increase first sets 0, so an emptied box
			// becomes 1 instead of the 2 that the fallback alone would give. The text is then
			// rewritten and the cursor moved to its end.
			int num = 1;
			if (num_EditText != null) {
				try {
					num = Integer.parseInt(num_EditText.getText().toString());
				} catch (Exception e) {
					num = 1;
				}
			}
			if (v.getId() == RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME
				+ "vi_large_pic_btn_decrease_number")) {
				num = num > 1 ? num - 1 : num;

			} else if (v.getId() == RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME
				+ "vi_large_pic_btn_increase_number")) {
				if ("".equals(num_EditText.getText().toString())) {
					num = 0;
				}
				num++;
			}
			num_EditText.setText(String.valueOf(num));
			moveCursor();
		}
	};

	/**
	 * Puts the cursor after the last digit; empty text is skipped.
	 */
	private void moveCursor() {
		Editable etext = num_EditText.getText();
		if (etext.length() >= 1) {
			Selection.setSelection(etext, etext.length());
		}
	}

	// 颜色改变函数

	private AdapterView.OnItemClickListener colorItemSelectedListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// Highlights the tapped color, stores its index and id, and reloads its specifications
			// with the first one preselected.
			select_item_Color = position;
			if (_product != null && _product.colors != null
					&& _product.colors.size() > 0) {
				int postion = _product.colors.size();
				setColorSelect(position);
				// selectedColorIndex keeps the chosen color's index. The specification listener reads its
				// specifications.
				selectedColorIndex = position;
				colorid = _product.colors.get(position).colorId;
				setSpecifications(position, 0);
			}
			// Runs even for a product without colors, so the shown item is matched again on every
			// tap.
			getColorAndSpecification();
		}
	};
	private AdapterView.OnItemClickListener sfItemSelectedListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// Takes the tapped specification from the selected color when the product has colors,
			// and from the product's own list otherwise, then refreshes images and price. position
			// indexes whichever list the grid was built from.
			select_item_Specification = position;
			if (_product != null && _product.colors != null
					&& _product.colors.size() > 0) {
				if (_product.colors.get(selectedColorIndex).specifications != null
						&& _product.colors.get(selectedColorIndex).specifications
								.size() > 0) {
					int size = _product.colors.get(selectedColorIndex).specifications
							.size();
					setSpecificationSelect(position);
					Specid = _product.colors.get(selectedColorIndex).specifications
							.get(position).specificationId;
				}
			} else if (_product != null && _product.specifications != null
					&& _product.specifications.size() > 0) {
				if (_product.colors == null || _product.colors.size() <= 0) {
					int size = _product.specifications.size();

					setSpecificationSelect(position);
					Specid = _product.specifications.get(position).specificationId;
				}
			}
			getColorAndSpecification();
		}
	};

	// 颜色和规格选中后的设置viewgroup.剩下的元素都没选中
	private void selectItemView(View parent, int index, int postion) {
		// Finds the child tagged index and gives its button the pressed background when index
		// equals postion, or the normal one otherwise; the tag must be an Integer equal to index.
		View v = parent.findViewWithTag(index);
		TextView tv = (TextView) v
				.findViewById(RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME
				+ "color_adapter_button"));
		if (index == postion) {
			tv.setBackgroundResource(RLoader.drawable(getContext().getPackageName(), LIB_PACKAGE_NAME
				+ "prd_item_press"));
		} else {
			tv.setBackgroundResource(RLoader.drawable(getContext().getPackageName(), LIB_PACKAGE_NAME
				+ "prd_item_normal"));
		}
	}

	/**
	 * Checks in order that a product is loaded, the quantity parses, it is positive, it does not
	 * exceed stock and it obeys the purchase limit; each failed check shows a toast and stops.
	 */
	private void setAddtocar() {
		if (_product == null) {
			sdkcontext.openToast(context, "无商品信息，请重新选择！");
			return;
		}
		try {
			num_int = Integer.parseInt(num_EditText.getText().toString());
		} catch (Exception e) {
			Toast.makeText(
					context,
					getContext().getString(RLoader.string(getContext().getPackageName(), LIB_PACKAGE_NAME
				+ "shopping_cart_error_number")), Toast.LENGTH_SHORT)
					.show();
			return;
		}
		if (num_int <= 0) {
			Toast.makeText(
					context,
					getContext().getString(RLoader.string(getContext().getPackageName(), LIB_PACKAGE_NAME
				+ "shopping_cart_error_number")), Toast.LENGTH_SHORT)
					.show();
			return;
		}

		// Stock comes from the selected item, or from the first item when none matches; it is
		// turned into text and parsed, so it has to be numeric.
		if (num_int > Integer.parseInt(String
				.valueOf(getSelectItem() != null ? getSelectItem().storage
						: _product.itemInfos.get(0).storage))) {
			Toast.makeText(context, "库存不足", Toast.LENGTH_SHORT).show();
			return;
		}

		// limitWay 0 skips the limit check. Mode 4 treats limitNum as a minimum and every other
		// mode treats it as a maximum: with mode 1 and limit 3 a quantity of 5 is refused, and
		// with mode 4 and limit 2 a quantity of 1 is refused.
		if (Integer.parseInt(_product.limitWay) != 0) {

			if (Integer.parseInt(_product.limitWay) != 4
					&& Integer.parseInt(_product.limitNum) < num_int) {
				Toast.makeText(context,
						UtilTools.LimitWayString(_product.limitWay,
								_product.limitNum), Toast.LENGTH_SHORT).show();
				return;
			} else if (Integer.parseInt(_product.limitWay) == 4
					&& Integer.parseInt(_product.limitNum) > num_int) {
				Toast.makeText(context,
						UtilTools.LimitWayString(_product.limitWay,
								_product.limitNum), Toast.LENGTH_SHORT).show();
				return;
			}

		}
		// Sends the list id, the chosen item id (the first item as fallback), the quantity, the
		// session, the user and the tracking JSON from getItemTrack.
		AsyncShoppingAddCartService addtoShoppingCar = new AsyncShoppingAddCartService(
				sdkcontext.config.SERVER_ULE, sdkcontext.appinfo,
				sdkcontext.user, sdkcontext.device.deviceInfo, getClmId()
						+ sdkcontext.msgid, sdkcontext.config.marketId,
				sdkcontext.device.deviceInfo.deviceinfojson(),
				String.valueOf(_product.listId),
				String.valueOf(getSelectItem() != null ? getSelectItem().itemId
						: _product.itemInfos.get(0).itemId),
				String.valueOf(num_int), sdkcontext.getSessionID(),
				sdkcontext.user.userID, getItemTrack());
		addtoShoppingCar
				.setAddCartServiceLinstener(new ShoppingAddCartService.AddCartServiceLinstener() {

					@Override
					public void Success(httptaskresult item,
							ResultViewModle resultViewModle) {
						sdkcontext.endLoading();
						// Integer.valueOf of "0000" is 0, so success means return code 0. The list
						// id is then removed from shoppingcarlist.failItems and event 257 is
						// dispatched to the container.
						if (resultViewModle.returnCode == Integer.valueOf(
								"0000").intValue()) {
							// 添加成功，从添加失败的商品中移除
							shoppingcarlist.failItems.remove(_product.listId);
							WGTContainer parent = (WGTContainer) getParent();
							if (parent == null) {
								return;
							}
							parent.dispatchUleEvent(new UleEvent(257));
						} else {
							ErroCodeFilter(item, resultViewModle);

						}

					}

					@Override
					public void Start(httptaskresult result) {
						sdkcontext.startLoading(getContext());
					}

					@Override
					public void Failure(httptaskresult result) {
						sdkcontext.endLoading();

					}
				});
		try {
			addtoShoppingCar.getData();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 添加收藏夹
	private void getFavorite() {
		// isFarivote decides between adding and removing, and it changes only when a service
		// reports success.
		if (_product == null) {
			sdkcontext.openToast(context, "无商品信息，请重新选择！");
			return;
		}
		// 判断当前商品是否已收藏
		if (!isFarivote) {
			// 未收藏则收藏商品
			saveFavorite();
		} else {
			// 已收藏的从我的收藏删除
			delFavorite();
		}

	}

	/**
	 * 取消商品收藏，商品id参数
	 */
	private void delFavorite() {
		// Removes the favorite for the chosen item, falling back to the first item; a nonzero
		// return code and a transport failure both show the same retry toast.
		AsyncShoppingDelFavoriteService delFavorite = new AsyncShoppingDelFavoriteService(
				sdkcontext.config.SERVER_ULE, sdkcontext.appinfo,
				sdkcontext.user, sdkcontext.device.deviceInfo, getClmId()
						+ sdkcontext.msgid, sdkcontext.config.marketId,
				sdkcontext.device.deviceInfo.deviceinfojson(),
				sdkcontext.user.userID, String.valueOf(_product.listId),
				String.valueOf(getSelectItem() != null ? getSelectItem().itemId
						: _product.itemInfos.get(0).itemId),
				sdkcontext.getSessionID());
		delFavorite
				.setDelFavoriteServiceLinstener(new ShoppingDelFavoriteService.DelFavoriteServiceLinstener() {

					@Override
					public void Success(httptaskresult result,
							ResultViewModle item) {
						sdkcontext.endLoading();
						if (item.returnCode == Integer.valueOf("0000")
								.intValue()) {
							// 取消收藏成功
							deleteSuccess();
						} else {
							error(result);
						}
					}

					@Override
					public void Start(httptaskresult result) {
						sdkcontext.startLoading(getContext());

					}

					@Override
					public void Failure(httptaskresult result) {
						// 取消收藏失败
						sdkcontext.endLoading();
						error(result);
					}
				});
		try {
			delFavorite.getData();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The result is not inspected, so every failure gets the same message.
	 */
	private void error(httptaskresult result) {
		Toast.makeText(context, "取消收藏失败，请重新尝试", Toast.LENGTH_SHORT).show();
	}

	/**
	 * 取消收藏成功后UI的改变
	 */
	private void deleteSuccess() {
		// Clears the flag and restores the unselected icon, so the next tap adds the favorite
		// again.
		isFarivote = false;
		Toast.makeText(context, "取消收藏成功!", Toast.LENGTH_SHORT).show();
		mAddtofvrt_Button
				.setImageResource(RLoader.drawable(getContext().getPackageName(), LIB_PACKAGE_NAME
				+ "shopping_favorite"));
	}

	/**
	 * 收藏商品，保存商品
	 */
	private void saveFavorite() {
		// Adds the chosen item to favorites, falling back to the first item. Code 0 or 2003 both
		// count as favorited and set the pressed icon and isFarivote. Other codes go to
		// ErroCodeFilter, which shows a dialog for 9999 on the favorite URL.
		AsyncShoppingAddFavoriteService addtoFavorite = new AsyncShoppingAddFavoriteService(
				sdkcontext.config.SERVER_ULE, sdkcontext.appinfo,
				sdkcontext.user, sdkcontext.device.deviceInfo, getClmId()
						+ sdkcontext.msgid, sdkcontext.config.marketId,
				sdkcontext.device.deviceInfo.deviceinfojson(),
				sdkcontext.user.userID, String.valueOf(_product.listId),
				String.valueOf(getSelectItem() != null ? getSelectItem().itemId
						: _product.itemInfos.get(0).itemId),
				sdkcontext.getSessionID());
		addtoFavorite
				.setAddFavoriteServiceLinstener(new ShoppingAddFavoriteService.AddFavoriteServiceLinstener() {

					@Override
					public void Success(httptaskresult item,
							ResultViewModle resultViewModle) {
						sdkcontext.endLoading();
						if (resultViewModle.returnCode == Integer.valueOf(
								"0000").intValue()
								|| resultViewModle.returnCode == 2003) {
							// 收藏成功
							sdkcontext.openToast(getContext(), "收藏成功");
							mAddtofvrt_Button
									.setImageResource(RLoader
											.drawable(getContext().getPackageName(), LIB_PACKAGE_NAME
				+ "shopping_favorite_pressed"));
							isFarivote = true;
						} else {
							ErroCodeFilter(item, resultViewModle);
						}
					}

					@Override
					public void Start(httptaskresult result) {
						sdkcontext.startLoading(getContext());
					}

					@Override
					public void Failure(httptaskresult result) {
						sdkcontext.endLoading();
					}
				});
		try {
			addtoFavorite.getData();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * With both ids blank, returns the first item, or null for an empty list. Otherwise returns
	 * the first item that matches both ids. It also accepts a specification-only match when
	 * colorid is null, or a color-only match when Specid is null. It returns null when nothing
	 * matches, and callers then fall back to the first item. Unlike getColorAndSpecification, a
	 * blank but non-null id here still has to equal the item's id.
	 */
	private PrdIteminfo getSelectItem() {
		if ((colorid == null || colorid.trim().length() == 0)
				&& (Specid == null || Specid.trim().length() == 0)) {
			return (_product.itemInfos != null && _product.itemInfos.size() > 0) ? _product.itemInfos
					.get(0) : null;
		} else {
			if (_product.itemInfos != null && _product.itemInfos.size() > 0) {
				for (int i = 0; i < _product.itemInfos.size(); i++) {
					PrdIteminfo item = _product.itemInfos.get(i);
					if (item != null) {
						if (colorid != null
								&& item.colorId != null
								&& colorid.equals(item.colorId)
								&& Specid != null
								&& item.specificationId != null
								&& Specid.equals(item.specificationId)) {
							return item;
						} else if (colorid == null
								&& Specid != null
								&& item.specificationId != null
								&& Specid.equals(item.specificationId)) {
							return item;
						} else if (colorid != null
								&& item.colorId != null
								&& colorid.equals(item.colorId)
								&& Specid == null) {
							return item;
						}

					}
				}
			}
			return null;
		}
	}

	/**
	 * 隐藏底部详细信息框
	 */
	private void setBuyButton_LinearLayout_Gone() {
		// Slides the purchase panel from 0 to the display width, off to the right, and switches
		// the info button to its normal icon.
		setBuyButton_LinearLayout(RLoader.drawable(getContext().getPackageName(), LIB_PACKAGE_NAME
				+ "icon_up"),
				View.GONE,
				0,
				UtilTools.getDisplayWidth(getContext()));
		setOperate();
	}

	/**
	 * 显示底部详细信息框
	 */
	private void setBuyButton_LinearLayout_Visible() {
		// Slides the panel in from the right edge, from display width to 0, and shows the pressed
		// info icon.
		setBuyButton_LinearLayout(RLoader.drawable(getContext().getPackageName(), LIB_PACKAGE_NAME
				+ "icon_cancel"),
				View.VISIBLE,
				UtilTools.getDisplayWidth(getContext()),
				0);
		setOperatePressed();
	}

	private void setOperate() {
		mBuy_Button
				.setImageResource(RLoader.drawable(getContext().getPackageName(), LIB_PACKAGE_NAME
				+ "big_pic_info"));
	}

	private void setOperatePressed() {
		mBuy_Button
				.setImageResource(RLoader.drawable(getContext().getPackageName(), LIB_PACKAGE_NAME
				+ "big_pic_info_pressed"));
	}

	/**
	 * True while any panel animation runs; onBackKeyDown swallows the back key during that time so
	 * a second animation does not start midway.
	 */
	private boolean isRunning = false;

	private void setBuyButton_LinearLayout(int resid,
			int linearLayout_Visibility, float fromXDelta, float toXDelta) {
		setAnimation(resid, linearLayout_Visibility, fromXDelta, toXDelta);
	}

	/**
	 * 底部信息框的隐藏或收缩动画
	 * 
	 * @param resid
	 *            :图片
	 * @param linearLayout_Visibility
	 *            ：是否可见
	 * @param fromXDelta
	 * @param toXDelta
	 */
	private void setAnimation(final int resid,
			final int linearLayout_Visibility, float fromXDelta, float toXDelta) {
		// Runs a 300 ms horizontal slide. The panel's final visibility comes from toggling isGone
		// when the slide ends, not from the arguments. A hidden panel is made visible before the
		// start so the slide-in can be seen; it is hidden again only when a slide-out ends.
		TranslateAnimation tAnimation = new TranslateAnimation(fromXDelta,
				toXDelta, 0, 0);
		tAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
		tAnimation.setDuration(300);
		tAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				isRunning = true;
				// The keyboard is hidden as soon as the panel starts moving.
				hideSoftKeyword();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (isGone) {
					isGone = false;
					mBuy_LinearLayout.setVisibility(View.VISIBLE);
				} else {
					isGone = true;
					mBuy_LinearLayout.setVisibility(View.GONE);
				}
				// buyVisible chains the comment panel's opening after the purchase panel has
				// closed.
				if (buyVisible) {
					setCommentButton_LinearLayout_Visible();
				}
				isRunning = false;
			}
		});
		if (isGone) {
			mBuy_LinearLayout.setVisibility(View.VISIBLE);
		}
		mBuy_LinearLayout.startAnimation(tAnimation);
	}

	private void setCommentButton_LinearLayout_Gone() {
		// Slides the comments off to the right and restores the normal comment icon.
		setCommentButton_LinearLayout(0,
				UtilTools.getDisplayWidth(getContext()));
		setCommentOperate();
	}

	private void setCommentButton_LinearLayout_Visible() {
		// Slides the comments in from the right and shows the pressed comment icon.
		setCommentButton_LinearLayout(
				UtilTools.getDisplayWidth(getContext()), 0);
		setCommentOperatePressed();

	}

	private void setCommentOperate() {
		comment_Button
				.setImageResource(RLoader.drawable(getContext().getPackageName(), LIB_PACKAGE_NAME
				+ "big_pic_comment"));
	}

	private void setCommentOperatePressed() {
		comment_Button
				.setImageResource(RLoader.drawable(getContext().getPackageName(), LIB_PACKAGE_NAME
				+ "big_pic_comment_press"));
	}

	private void setCommentButton_LinearLayout(float fromXDelta, float toXDelta) {
		setCommentAnimation(fromXDelta, toXDelta);
	}

	/**
	 * 评论框的移动动画
	 * 
	 * @param fromXDelta
	 * @param toXDelta
	 */
	private void setCommentAnimation(float fromXDelta, float toXDelta) {
		// Uses the same 300 ms slide and end-of-animation toggle as setAnimation, with
		// isCommentGone and the comment scroll view. commentVisible chains the purchase panel's
		// opening once the comments are hidden.
		TranslateAnimation tAnimation = new TranslateAnimation(fromXDelta,
				toXDelta, 0, 0);
		tAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
		tAnimation.setDuration(300);
		tAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				isRunning = true;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (isCommentGone) {
					isCommentGone = false;
					comment_ScrollView.setVisibility(View.VISIBLE);
				} else {
					isCommentGone = true;
					comment_ScrollView.setVisibility(View.GONE);
				}
				if (commentVisible) {
					setBuyButton_LinearLayout_Visible();
				}
				isRunning = false;
			}
		});
		if (isCommentGone) {
			comment_ScrollView.setVisibility(View.VISIBLE);
		}
		comment_ScrollView.startAnimation(tAnimation);
	}

	/**
	 * 隐藏软键盘
	 */
	private void hideSoftKeyword() {
		// Hides the keyboard for whichever view has focus in the activity, then drops focus from
		// this layout; the context must be an Activity for the cast.
		InputMethodManager inputManager = (InputMethodManager) getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		View fadeView = ((Activity) getContext()).getCurrentFocus();
		if (inputManager != null && fadeView != null) {
			inputManager.hideSoftInputFromWindow(fadeView.getWindowToken(), 0);
		}
		clearFocus();
	}

	/**
	 * Appends images to the flipper instead of replacing them, then moves to cindex. The loop
	 * bound is image_Size, the count recorded by the last updataImage, so url needs at least that
	 * many entries.
	 */
	private void setImageView(List<PrdImage> url, int cindex) {
		if (url != null && image_Size > 0) {
			for (int i = 0; i < image_Size; i++) {
				viewFlipper.addData(imagataskbase.ImageType.XL, url.get(i).imgUrl);
			}
			viewFlipper.moveto(cindex);
		}
	}

	/**
	 * Decodes a drawable resource id into a Bitmap; BitmapFactory returns null when the resource
	 * cannot be decoded.
	 */
	public final Bitmap CreatImage(Context context, int bitAdress) {
		Bitmap bitmaptemp = null;
		bitmaptemp = BitmapFactory
				.decodeResource(context.getResources(), bitAdress);
		return bitmaptemp;
	}

	/**
	 * Shows the cart count badge for positive counts and hides it for null or zero. Counts of
	 * three or more digits are cut to the first digit plus two dots, so 123 shows as 1..
	 */
	public void showCarItems(Integer items) {
		if (items != null && items > 0) {
			mCartnumber.setVisibility(View.VISIBLE);
			mCartnumber.setText(String.valueOf(items).toString());
			String countStr = String.valueOf(items).toString();
			if (countStr.length() > 2) {
				countStr = countStr.charAt(0) + "..";
			}
			mCartnumber.setText(countStr);
		} else {
			mCartnumber.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Returning false means this layout never takes touches away from its children.
		return false;
	}

	/**
	 * Starts at 3 and is overwritten with the real count by haveComment4View.
	 */
	private int comment_int = 3; // 有评论时显示评论条数
	private TextView mCod_tv;

	// 根据ule事件更新界面显示
	public void UleEventEntry(WGTContainer container, UleEvent event) {
		// Events 3585 and 3587 drop the product model, and 3846 carries an Action whose listid
		// starts a product load; other events are ignored. Event 3846 must arrive as a
		// UleEventByAction for the cast.
		switch (event.Event) {
		case 3585:
			releaseResource();
			break;
		case 3587:
			releaseResource();
			break;
		case 3846:
            UleEventByAction action = (UleEventByAction)event;
			getdata(action.action.listid);
			break;
		default:
			break;
		}
	}

	/**
	 * Closes the loading indicator and shows a prompt dialog chosen by return code and request
	 * URL; only the first matching branch shows. Codes 201 and 202, and 9999 from the add-cart
	 * URL, use goback, so confirming leaves this screen. Code 1902 is checked separately and
	 * switches to the no-comment layout. The product and comment models are also passed in here as
	 * ResultViewModle.
	 */
	public void ErroCodeFilter(httptaskresult item,
			ResultViewModle viewModle) {
		sdkcontext.endLoading();
		if (viewModle.returnCode == 504) {
			sdkcontext.openOptionsDialog(context, context
					.getString(RLoader.string(getContext().getPackageName(), LIB_PACKAGE_NAME
				+ "prompting")), viewModle.returnMessage, null);
		} else if (viewModle.returnCode == 226018) {
			sdkcontext.openOptionsDialog(context, context
					.getString(RLoader.string(getContext().getPackageName(), LIB_PACKAGE_NAME
				+ "prompting")), viewModle.returnMessage, null);
		} else if (viewModle.returnCode == 9999
				&& item.Config.URL.equals(ConstData.API_URL_favoriteAdd)) {
			sdkcontext.openOptionsDialog(context, context
					.getString(RLoader.string(getContext().getPackageName(), LIB_PACKAGE_NAME
				+ "prompting")), "该商品已加入收藏", null);
		} else if (viewModle.returnCode == 201
				|| viewModle.returnCode == 202) {
			sdkcontext.openOptionsDialog(context, context
					.getString(RLoader.string(getContext().getPackageName(), LIB_PACKAGE_NAME
				+ "prompting")), "该产品已经下架", goback);
		} else if (item.Config.URL.equals(ConstData.API_URL_addCart)
				&& viewModle.returnCode == 9999) {
			sdkcontext.openOptionsDialog(context, context
					.getString(RLoader.string(getContext().getPackageName(), LIB_PACKAGE_NAME
				+ "prompting")), "该产品已经下架", goback);
		}
		if(viewModle.returnCode==1902){
			noComment4View();
		}
	}

	/**
	 * Dialog button handler that sends the container back to its previous widget.
	 */
	private DialogInterface.OnClickListener goback = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface arg0, int arg1) {
			WGTContainer parent = (WGTContainer) getParent();
			if (parent != null) {
				parent.Back();
			}
		}
	};

	/**
	 * Drops only the product model: the views keep their last content, and the actions that check
	 * _product then refuse to run.
	 */
	public void releaseResource() {
		_product = null;
	}

	@Override
	protected void onDetachedFromWindow() {
		// Hides the keyboard before the view leaves the window, while the activity's focused view
		// can still be read.
		hideSoftKeyword();
		super.onDetachedFromWindow();
	}

	@Override
	protected void onAttachedToWindow() {
		// Makes the two grids and the quantity box focusable and requests focus on each in turn,
		// ending with this layout itself.
		super.onAttachedToWindow();
		mColor_Spinner.setFocusable(true);
		mColor_Spinner.requestFocus();
		mSpecification_Spinner.setFocusable(true);
		mSpecification_Spinner.requestFocus();
		num_EditText.setFocusable(true);
		num_EditText.requestFocus();
		requestFocus();
	}

	@Override
	public boolean onBackKeyDown() {
		// Consumes back while an animation runs, then closes the purchase panel or the comment
		// panel if one is showing. Returning false lets the container handle back otherwise.
		if (isRunning) {
			return true;
		}
		if (mBuy_LinearLayout.getVisibility() == View.VISIBLE) {
			setBuyButton_LinearLayout_Gone();
			return true;
		}
		if (comment_ScrollView.getVisibility() == View.VISIBLE) {
			setCommentButton_LinearLayout_Gone();
			return true;
		}
		return false;
	}

	@Override
	public HeaderData HeaderData() {
		// The header shows 返回 on the left, and clicks on the right button do nothing.
		HeaderData mdata = new HeaderData();
		mdata.Text4Left = "返回";
		return mdata;
	}

	@Override
	public void OnRightButtonClick(WGTContainer container, HeaderData data) {
	}
}
