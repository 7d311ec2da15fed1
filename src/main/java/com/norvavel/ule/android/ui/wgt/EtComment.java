/*
 * Shows a comment form with a title, three star ratings and a text box, and posts the entered
 * comment to the shopping add-comment service. A caller first passes the item name and list id
 * through getData, which fills the title and clears the text. Tapping submit checks the text,
 * reads the three ratings and sends them with the current user from sdkcontext. A zero return code
 * makes the parent WGTContainer go back, code 1901 shows a toast and any other code opens a dialog
 * with the server message; detaching from the window hides the soft keyboard.
 */
package com.norvavel.ule.android.ui.wgt;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norvavel.ule.android.RLoader;
import com.norvavel.ule.android.sdkcontext;
import com.norvavel.ule.android.ui.WGTContainer;
import com.norvavel.ule.android.ui.annotation.Lifestyle;
import com.norvavel.ule.api.httptaskresult;
import com.norvavel.ule.api.service.ShoppingAddCommentService;
import com.norvavel.ule.api.service.android.AsyncShoppingAddCommentService;
import com.norvavel.ule.common.domain.Comment;
import com.norvavel.ule.common.domain.ResultViewModle;

@Lifestyle(life = 0, refresh = 0, trace = 0)
public class EtComment extends RelativeLayout {

    public final static int ID = 100047; // id

    private TextView comment_title = null; // title

    private RatingBar et_comment_product_quality = null; // 商品质量

    private RatingBar et_comment_quality_of_service = null; // 服务质量

    private RatingBar et_comment_logistics_quality = null; // 物流质量

    private EditText et_commmet_content = null; // 评论内容

    private Button comment_content_submit = null; // 提交按钮

    public final static String DES = "EtComment";

    private Comment com_2 = null;

    /**
     * Rating values are copied from the bars at submit time; the initial 5 matches the rating that
     * setHadler gives the bars.
     */
    private int star_product = 5;

    private int star_service = 5;

    private int star_logistics = 5;

    private com.norvavel.ule.common.domain.ProductDetail Prdlist;

    private Context context;

    /**
     * Item name and list id are set by getData; they stay empty strings until it is called, and
     * submit sends whatever they hold.
     */
    private String mName = "";

    private String mListId = "";

    public EtComment(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public EtComment(Context context) {
        super(context);
        initView();
    }

    /**
     * Inflates the layout resolved by name through RLoader into this view, then finds the children
     * and wires them. init must run before setHadler, because setHadler uses the views that init
     * finds.
     */
    private void initView() {
        context = getContext();
        View.inflate(context, RLoader.layout(context.getPackageName(), "com_norvavel_ule_android_lib_etcomment"), this);
        init();
        setHadler();
    }

    /**
     * Prepares the form for one item: stores the name and id used by the next submit, shows the
     * name as the title and clears any text left from an earlier comment.
     */
    public void getData(String name, String listId) {
        mName = name;
        mListId = listId;
        setTitle();
        if (et_commmet_content != null) {
            et_commmet_content.setText("");
        }
    }

    /**
     * Resolves each child id by resource name in the host package; a view missing from the layout
     * leaves its field null.
     */
    protected void init() {
        comment_title = (TextView) findViewById(RLoader.id(context.getPackageName(),
                "com_norvavel_ule_android_lib_et_comment_title"));
        et_comment_product_quality = (RatingBar) findViewById(RLoader.id(context.getPackageName(),
                "com_norvavel_ule_android_lib_et_comment_product_quality"));
        et_comment_quality_of_service = (RatingBar) findViewById(RLoader.id(context.getPackageName(),
                "com_norvavel_ule_android_lib_et_comment_quality_of_service"));
        et_comment_logistics_quality = (RatingBar) findViewById(RLoader.id(context.getPackageName(),
                "com_norvavel_ule_android_lib_et_comment_logistics_quality"));
        et_commmet_content = (EditText) findViewById(RLoader.id(context.getPackageName(),
                "com_norvavel_ule_android_lib_et_commmet_content"));
        comment_content_submit = (Button) findViewById(RLoader.id(context.getPackageName(),
                "com_norvavel_ule_android_lib_comment_content_submit"));

    }

    /**
     * Resets the three bars to five stars and routes the submit button to submit().
     */
    protected void setHadler() {
        et_comment_product_quality.setRating(5);
        et_comment_quality_of_service.setRating(5);
        et_comment_logistics_quality.setRating(5);
        comment_content_submit.setOnClickListener(buttonOn);
    }

    private void setTitle() {
        // 标题
        comment_title.setText(mName);
    }

    // 按钮事件
    private OnClickListener buttonOn = new OnClickListener() {

        public void onClick(View v) {
            submit();
        }
    };

    /**
     * Text that is empty after trim, such as three spaces, counts as empty and only shows the
     * resource message toast; otherwise the stored list id and name go to getdata.
     */
    private void submit() {
        // 发表评论为空,给出提示
        if (et_commmet_content.getText().toString().trim().equals("")) {
            Toast.makeText(context,
                    context.getText(RLoader.string(context.getPackageName(), "com_norvavel_ule_android_lib_input_commmet_contem")).toString(),
                    Toast.LENGTH_LONG).show();
            return;
        }
        getdata(mListId, mName);
    }

    private void setRank() {
    }

    /**
     * Gathers the request and starts it asynchronously; the result arrives through the listener
     * set below.
     */
    private void getdata(String PrdlistID, String PrdlistName) {
        // The float rating is truncated, so 3.5 stars becomes 3 before being sent as the string
        // "3".
        star_product = (int) et_comment_product_quality.getRating();
        star_service = (int) et_comment_quality_of_service.getRating();
        star_logistics = (int) et_comment_logistics_quality.getRating();
        Log.v("star_product", String.valueOf(star_product));
        Log.v("star_service", String.valueOf(star_service));
        Log.v("star_logistics", String.valueOf(star_logistics));

        // Sends as strings the item id and name, the user id and name from sdkcontext.user, the
        // raw text without trimming, and the three star counts.
        ShoppingAddCommentService.CommentInfo commentInfo = new ShoppingAddCommentService.CommentInfo(PrdlistID,
                PrdlistName, sdkcontext.user.userID, sdkcontext.user.userName,
                String.valueOf(et_commmet_content.getText()), String.valueOf(star_product),
                String.valueOf(star_service), String.valueOf(star_logistics));
        // The message id is turned into a string by prefixing an empty string.
        AsyncShoppingAddCommentService addCommentService = new AsyncShoppingAddCommentService(
                sdkcontext.config.SERVER_ULE, sdkcontext.appinfo, sdkcontext.user, sdkcontext.device.deviceInfo, ""
                        + sdkcontext.msgid, sdkcontext.config.marketId, sdkcontext.device.deviceInfo.deviceinfojson(),
                commentInfo);
        addCommentService.setAddCommentServiceLinstener(new ShoppingAddCommentService.AddCommentServiceLinstener() {

            public void Success(httptaskresult taskResult, ResultViewModle result) {
                // Return code 0 closes this form by calling Back on the parent, which must be a
                // WGTContainer for the cast to succeed.
                if (result.returnCode == 0) {
                    WGTContainer container = (WGTContainer) EtComment.this.getParent();
                    if (container != null) {
                        container.Back();
                    }
                } else if (result.returnCode == 1901) {
                    // 未购买该商品
                    Toast.makeText(context, "抱歉！您未购买该商品，请购买后在进行评论!", Toast.LENGTH_SHORT).show();
                } else {
                    sdkcontext.openOptionsDialog(context,
                            context.getString(RLoader.string(context.getPackageName(), "com_norvavel_ule_android_lib_prompting")),
                            result.returnMessage, null);
                }
            }

            // Start and Failure do nothing, so a failed request leaves the form as it was with no
            // message.
            public void Start(httptaskresult taskResult) {
            }

            public void Failure(httptaskresult taskResult) {
            }
        });
        // Exceptions thrown while starting the request are only printed, so the user sees no
        // message.
        try {
            addCommentService.getData();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showprdinfo(com.norvavel.ule.common.domain.ProductDetail prd) {
    }

    /**
     * Renders a 100x23 bitmap of five stars placed 20 pixels apart at y=5, using the star1
     * drawable for positions below num and star3 for the rest. For num=3, star1 is drawn at x 0,
     * 20 and 40 and star3 at 60 and 80; num of 0 or less gives all star3, and 5 or more gives all
     * star1. Each star is decoded from resources on every pass.
     */
    public Bitmap DrawStars(int num, Context context) {
        Bitmap bit = Bitmap.createBitmap(100, 23, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bit);
        Bitmap Star;
        for (int i = 0; i < 5; i++) {
            if (i < num) {
                Star = CreatImage(context, RLoader.drawable(context.getPackageName(), "com_norvavel_ule_android_lib_star1"));
                c.drawBitmap(Star, i * 20, (float) 5, null);
            } else {
                Star = CreatImage(context, RLoader.drawable(context.getPackageName(), "com_norvavel_ule_android_lib_star3"));

                c.drawBitmap(Star, i * 20, (float) 5, null);
            }
        }
        c.save(Canvas.ALL_SAVE_FLAG);
        c.restore();
        return bit;
    }

    final public Bitmap CreatImage(Context context, int bitAdress) {
        return BitmapFactory.decodeResource(context.getResources(), bitAdress);
    }

    /**
     * Hides the keyboard before the view leaves the window, so an open keyboard does not stay up
     * after the form is gone.
     */
    @Override
    protected void onDetachedFromWindow() {
        hideSoftKeyword();
        super.onDetachedFromWindow();
    }

    /**
     * Casts the context to Activity to find the focused view, whose window token is needed to hide
     * the input method. When nothing has focus the keyboard call is skipped, but this view still
     * clears its focus.
     */
    private void hideSoftKeyword() {
        InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        View fadeView = ((Activity) getContext()).getCurrentFocus();
        if (null != inputManager && null != fadeView) {
            inputManager.hideSoftInputFromWindow(fadeView.getWindowToken(), 0);
        }
        clearFocus();
    }
}
