/*
 * Builds a popup grid of share targets and sends the chosen content to a WeChat chat, WeChat
 * Moments, QQ, Qzone, SMS or a copy-link callback. A constructor fills two parallel arrays
 * (drawable ids and labels) and up to five click_ slots, which are enum values. The setters then
 * store each channel's text, image and target URL. A show method inflates the layout, sizes and
 * places a PopupWindow, and each grid tap goes through checkIndex to the matching send method. The
 * static register must run before any WeChat or QQ send, since those sends use mTencent and
 * mWxApi.
 */
package com.norvavel.ule.sharesdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.tencent.connect.share.QzoneShare;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * One instance holds one menu. The click_ slots, the icon and label arrays and the stored share
 * content are all instance state that is read when a cell is tapped, so the setters must run
 * before the user taps.
 */
public class ShareSdk {

    public static final String TAG = "ShareSdk";
    /**
     * Created by the first show call and reused by later calls; the link item dismisses it.
     */
    private PopupWindow mPopupWindow;
    private Context mContext;

    public static String Share_action_type = "2";
    public static String VI_Share_action_type = "3";
    public static String INVITEPAY_Share_action_type = "5";
    public static String Activity_Share_action_type = "6";

    public static String famousSrc = "specialsell";
    public static String viSrc = "vi";
    public static String inviteSrc = "invite";

    /**
     * viLinkUrl appends query parameters directly, so it relies on this base already ending in a
     * question mark.
     */
    public static final String shareUrl = "http://www.shop.example/html/downLoad.html?";

    /**
     * Codes 0 to 2 equal what getImgIndex returns for WX, WXFRIENDS and QZ. getImgIndex returns 3,
     * 4 and 5 for DX, QQ and LINK, so checkIndex matches those items by literals and not by
     * ITEM_QQ or ITEM_LINK.
     */
    public static final int ITEM_WX = 0;
    public static final int ITEM_FRIENDS = 1;
    public static final int ITEM_QQ_ZONE = 2;
    public static final int ITEM_QQ = 3;
    public static final int ITEM_LINK = 4;
    /**
     * Parallel to menu_name_array: entry i is the drawable id of grid cell i, and tapping that
     * cell dispatches through the i-th click_ slot.
     */
    private int[] menu_image_array;
    private String[] menu_name_array;

    /**
     * Edge in pixels of the square WeChat thumbnail; createScaledBitmap stretches any source to
     * 100 by 100 without keeping its aspect ratio.
     */
    private static final int THUMB_SIZE = 100;

    /**
     * Total horizontal margin taken off the screen width for a filled relative popup. Half of it
     * becomes the popup's left edge, so the popup is centred in the remaining width.
     */
    private final int PHONE_MARGIN_LEFT = 10;
    private final int PAD_MARGIN_LEFT = 50;

    /**
     * Shared by the WeChat chat and Moments items; mShareImgType decides which image field is
     * used.
     */
    private String mShareWXTitle;
    private String mShareWXContent;
    private String mShareWXImgUrl;
    private String mShareWXTargetUrl;

    /**
     * Read by both the Qzone and QQ items, so setQZZoneShare and setQQShare overwrite each other.
     */
    private String mShareQZTitle;
    private String mShareQZContent;
    private String mShareQZImgUrl;
    private String mShareQZTargetUrl;

    /**
     * Text placed in the SMS composer by sendSMS.
     */
    private String mShareDXContent;

    private IShareLinkClickListener mIShareLinkClickListener;

    /**
     * When true, initShareLayout leaves the popup background alpha unchanged instead of setting it
     * to 180.
     */
    private boolean mIsFilghtShare = false;

    /**
     * Optional receiver for Qzone results; the Qzone listener checks it for null before each
     * forward.
     */
    private IQQzShareResp mQzShareResp;

    private static int ratio = 100;

    /**
     * Static, so every instance shares one QQ client and one WeChat client; both stay null until
     * register runs.
     */
    public static Tencent mTencent;
    public static IWXAPI mWxApi;

    /**
     * Each client is created only while it is still null, so a later call with other ids keeps the
     * first clients. The WeChat client is registered with its app id right after creation.
     */
    public static void register(Context context, String QQid, String WXid) {
        if (mTencent == null) {
            mTencent = Tencent.createInstance(QQid, context);
        }
        if (mWxApi == null) {
            mWxApi = WXAPIFactory.createWXAPI(context, WXid, true);
            mWxApi.registerApp(WXid);
        }
    }

    /**
     * Maps an item to its index in shareImg and shareTx, which list the items in enum order. For
     * example, DX gives 3, which selects ule_sharesdk_dx and the SMS label. checkIndex switches on
     * the same codes. A null item throws in the enum switch.
     */
    private int getImgIndex(SHARE_ITEM_INDEX index) {
        int result = 0;
        switch (index) {
            case WX:
                result = ITEM_WX;
                break;
            case WXFRIENDS:
                result = ITEM_FRIENDS;
                break;
            case QZ:
                result = ITEM_QQ_ZONE;
                break;
            case DX:
                result = 3;
                break;
            case QQ:
                result = 4;
                break;
            case LINK:
                result = 5;
                break;

        }
        return result;
    }

    /**
     * Each slot's icon and label come from shareImg and shareTx at the getImgIndex code. The
     * click_* fields keep the enum values for dispatch.
     */
    private void init(SHARE_ITEM_INDEX first, SHARE_ITEM_INDEX seconed, SHARE_ITEM_INDEX third,
                      SHARE_ITEM_INDEX forth) {
        // Sizing both arrays to four gives the grid exactly four cells and four columns in
        // initShareLayout.
        menu_image_array = new int[4];
        menu_name_array = new String[4];

        menu_image_array[0] = ShareSdkResource.getIdByName(mContext, "drawable", shareImg[getImgIndex(first)]);
        menu_name_array[0] = shareTx[getImgIndex(first)];

        menu_image_array[1] = ShareSdkResource.getIdByName(mContext, "drawable", shareImg[getImgIndex(seconed)]);
        menu_name_array[1] = shareTx[getImgIndex(seconed)];

        menu_image_array[2] = ShareSdkResource.getIdByName(mContext, "drawable", shareImg[getImgIndex(third)]);
        menu_name_array[2] = shareTx[getImgIndex(third)];

        menu_image_array[3] = ShareSdkResource.getIdByName(mContext, "drawable", shareImg[getImgIndex(forth)]);
        menu_name_array[3] = shareTx[getImgIndex(forth)];

        // Slots must line up with array positions, because onItemClick sends grid position 0 to
        // click_first, 1 to click_second and so on.
        click_first = first;
        click_second = seconed;
        click_third = third;
        click_forth = forth;

    }

    /**
     * Three-cell version of the method above. click_forth and click_fifth stay unset, and no tap
     * reaches them because the grid has only three positions.
     */
    private void init(SHARE_ITEM_INDEX first, SHARE_ITEM_INDEX seconed, SHARE_ITEM_INDEX third) {
        menu_image_array = new int[3];
        menu_name_array = new String[3];
        menu_image_array[0] = ShareSdkResource.getIdByName(mContext, "drawable", shareImg[getImgIndex(first)]);
        menu_name_array[0] = shareTx[getImgIndex(first)];
        menu_image_array[1] = ShareSdkResource.getIdByName(mContext, "drawable", shareImg[getImgIndex(seconed)]);
        menu_name_array[1] = shareTx[getImgIndex(seconed)];
        menu_image_array[2] = ShareSdkResource.getIdByName(mContext, "drawable", shareImg[getImgIndex(third)]);
        menu_name_array[2] = shareTx[getImgIndex(third)];
        click_first = first;
        click_second = seconed;
        click_third = third;
    }

    /**
     * Two-cell version; in a relative popup this makes the popup two icons wide.
     */
    private void init(SHARE_ITEM_INDEX first, SHARE_ITEM_INDEX seconed) {
        menu_image_array = new int[2];
        menu_name_array = new String[2];
        menu_image_array[0] = ShareSdkResource.getIdByName(mContext, "drawable", shareImg[getImgIndex(first)]);
        menu_name_array[0] = shareTx[getImgIndex(first)];
        menu_image_array[1] = ShareSdkResource.getIdByName(mContext, "drawable", shareImg[getImgIndex(seconed)]);
        menu_name_array[1] = shareTx[getImgIndex(seconed)];
        click_first = first;
        click_second = seconed;
    }

    /**
     * Single-cell version; only click_first is set.
     */
    private void init(SHARE_ITEM_INDEX first) {
        menu_image_array = new int[1];
        menu_name_array = new String[1];
        menu_image_array[0] = ShareSdkResource.getIdByName(mContext, "drawable", shareImg[getImgIndex(first)]);
        menu_name_array[0] = shareTx[getImgIndex(first)];
        click_first = first;
    }

    /**
     * Starts at entry 1 and skips WeChat.
     */
    private void initShareNum(int shareNum) {
        // shareNum must be at most 5 so that i+1 stays inside the six entries of shareImg. For
        // shareNum 2 it reads entries 1 and 2, the Moments and Qzone icons. The caller sets the
        // matching click_ slots.
        menu_image_array = new int[shareNum];
        menu_name_array = new String[shareNum];
        for (int i = 0; i < shareNum; i++) {
            menu_image_array[i] = ShareSdkResource.getIdByName(mContext, "drawable", shareImg[i+1]);
            menu_name_array[i] = shareTx[i+1];
        }
    }

    /**
     * Three-cell menu of WeChat chat, Moments and SMS, taken from its own drawable list, with the
     * click slots set in the same order.
     */
    public ShareSdk(Context ctx, boolean isFlightShare) {
        mContext = ctx;
        mIsFilghtShare = true;

        String[] shareFlightImg = new String[]{
                "ule_sharesdk_share_wx", "ule_sharesdk_share_friends", "ule_sharesdk_dx"};
        String[] shareFightTx = new String[]{
                "微信", "朋友圈", "短信",};

        menu_image_array = new int[3];
        menu_name_array = new String[3];
        for (int i = 0; i < 3; i++) {
            menu_image_array[i] = ShareSdkResource.getIdByName(mContext, "drawable", shareFlightImg[i]);
        }
        // The local label array replaces the one allocated above, so the three labels line up with
        // the three drawables loaded in the loop.
        menu_name_array = shareFightTx;

        click_first = SHARE_ITEM_INDEX.WX;
        click_second = SHARE_ITEM_INDEX.WXFRIENDS;
        click_third = SHARE_ITEM_INDEX.DX;
    }

    /**
     * With 3 it builds the same WX, Moments and Qzone menu as the one-argument constructor. With 2
     * it shows Moments and Qzone through initShareNum. Any other value sets neither the arrays nor
     * the click slots.
     */
    public ShareSdk(Context ctx, int shareNum) {
        mContext = ctx;
        if (shareNum == 3) {
            menu_image_array = new int[3];
            menu_name_array = new String[3];
            for (int i = 0; i < 3; i++) {
                menu_image_array[i] = ShareSdkResource.getIdByName(mContext, "drawable", shareImg[i]);
                menu_name_array[i] = shareTx[i];
            }

            click_first = SHARE_ITEM_INDEX.WX;
            click_second = SHARE_ITEM_INDEX.WXFRIENDS;
            click_third = SHARE_ITEM_INDEX.QZ;
        } else if (shareNum == 2) {
            initShareNum(2);

            click_first = SHARE_ITEM_INDEX.WXFRIENDS;
            click_second = SHARE_ITEM_INDEX.QZ;
        }
    }

    /**
     * The delegating constructors store the context first, because init resolves drawable ids
     * through mContext.
     */
    public ShareSdk(Context ctx, SHARE_ITEM_INDEX first) {
        mContext = ctx;
        init(first);
    }

    public ShareSdk(Context ctx, SHARE_ITEM_INDEX first, SHARE_ITEM_INDEX second) {
        mContext = ctx;
        init(first, second);
    }

    public ShareSdk(Context ctx, SHARE_ITEM_INDEX first, SHARE_ITEM_INDEX second,
                    SHARE_ITEM_INDEX third) {
        mContext = ctx;
        init(first, second, third);
    }

    public ShareSdk(Context ctx, SHARE_ITEM_INDEX first, SHARE_ITEM_INDEX second,
                    SHARE_ITEM_INDEX third, SHARE_ITEM_INDEX forth) {
        mContext = ctx;
        init(first, second, third, forth);
    }

    /**
     * Uses the first three entries of shareImg and shareTx (WX, Moments, Qzone), so the click
     * slots follow that order. Those field arrays already hold their values here, because instance
     * field initializers run before any constructor body, wherever they appear in the class.
     */
    public ShareSdk(Context ctx) {
        mContext = ctx;
        menu_image_array = new int[3];
        menu_name_array = new String[3];
        for (int i = 0; i < 3; i++) {
            menu_image_array[i] = ShareSdkResource.getIdByName(mContext, "drawable", shareImg[i]);
            menu_name_array[i] = shareTx[i];
        }

        click_first = SHARE_ITEM_INDEX.WX;
        click_second = SHARE_ITEM_INDEX.WXFRIENDS;
        click_third = SHARE_ITEM_INDEX.QZ;
    }

    /**
     * Five-cell menu. The local shareImg and shareTx shadow the fields and put copy link third, so
     * the click slots are WX, Moments, LINK, QZ, QQ. initShareLayout caps the grid at four
     * columns, so the fifth cell wraps onto a second row.
     */
    public ShareSdk(Context ctx, Context ss) {
        mContext = ctx;

        menu_image_array = new int[5];
        menu_name_array = new String[5];
        String[] shareImg = new String[]{
                "ule_sharesdk_share_wx", "ule_sharesdk_share_friends", "ule_sharesdk_share_link",
                "ule_sharesdk_share_qq_zone", "ule_sharesdk_share_qq"};
        String[] shareTx = new String[]{
                "微信", "朋友圈", "复制链接", "QQ空间", "QQ"};
        for (int i = 0; i < 5; i++) {
            menu_image_array[i] = ShareSdkResource.getIdByName(mContext, "drawable", shareImg[i]);
            menu_name_array[i] = shareTx[i];
        }

        click_first = SHARE_ITEM_INDEX.WX;
        click_second = SHARE_ITEM_INDEX.WXFRIENDS;
        click_third = SHARE_ITEM_INDEX.LINK;
        click_forth = SHARE_ITEM_INDEX.QZ;
        click_fifth = SHARE_ITEM_INDEX.QQ;

    }

    /**
     * Sends a webpage card to WeChat with a drawable resource as the thumbnail. SHARE_FRIENDS goes
     * to the Moments timeline and any other type goes to a chat session. If the resource does not
     * decode, it shows a toast and sends nothing.
     */
    public void shareWXMessage(String title, String content, int imgId, SHARE_TYPE type, String page) {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = page;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = content;
        Bitmap bmp = BitmapFactory.decodeResource(mContext.getResources(), imgId);
        if (bmp == null) {
            showToast("请设置分享图片");
            return;
        }
        // The thumbnail is recycled inside bmpToByteArray after PNG encoding, and the decoded
        // source is recycled next; both bitmaps were created in this method.
        Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
        msg.thumbData = bmpToByteArray(thumbBmp, true);

        bmp.recycle();

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The transaction id is "webpage" followed by the current millisecond count, which gives
        // each request its own id.
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        req.scene = type == SHARE_TYPE.SHARE_FRIENDS ? SendMessageToWX.Req.WXSceneTimeline
                : SendMessageToWX.Req.WXSceneSession;
        mWxApi.sendReq(req);
    }

    /**
     * Same send path, but with a bitmap supplied by the caller.
     */
    public void shareWXMessage(String title, String content, Bitmap bmp, SHARE_TYPE type, String page) {

        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = page;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = content;

        if (bmp == null) {
            showToast("请设置分享图片");
            return;
        }
        Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);

        // createScaledBitmap can return the source itself when it is already 100 by 100. The
        // thumbnail is therefore recycled only when it is a separate bitmap, so the source is not
        // freed through it.
        msg.thumbData = bmpToByteArray(thumbBmp, thumbBmp != bmp);
        // A bitmap stored by setWXShareInfo(Bitmap) stays in mShareWXImgUrlBmp and is sent again
        // on later taps, so it is kept. Any other source is recycled here.
        if (mShareImgType != SHARE_IMG_TYPE_SDCARD) {
            bmp.recycle();
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        req.scene = type == SHARE_TYPE.SHARE_FRIENDS ? SendMessageToWX.Req.WXSceneTimeline
                : SendMessageToWX.Req.WXSceneSession;
        mWxApi.sendReq(req);
    }

    /**
     * Downloads the thumbnail on the calling thread, which is why checkIndex calls this from a new
     * thread; Android does not allow network access on the main thread.
     */
    public void shareWXMessage(String title, String content, String url, SHARE_TYPE type, String page) {

        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = page;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = content;

        Bitmap bmp = null;
        InputStream in = null;
        try {
            in = new URL(url).openStream();
            bmp = BitmapFactory.decodeStream(in);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (bmp == null) {
            BitmapDrawable bd = (BitmapDrawable) mContext.getResources()
                    .getDrawable(ShareSdkResource.getIdByName(mContext, "drawable", "ule_sharesdk_logo"));

            // The logo bitmap belongs to the resource drawable, so it is encoded at its own size
            // with needRecycle false and is not recycled.
            bmp = bd.getBitmap();
            msg.thumbData = bmpToByteArray(bmp, false);
        } else {
            // The downloaded bitmap and its thumbnail were both created here, so both are recycled
            // once the bytes are taken.
            Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
            msg.thumbData = bmpToByteArray(thumbBmp, true);

            bmp.recycle();
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        req.scene = type == SHARE_TYPE.SHARE_FRIENDS ? SendMessageToWX.Req.WXSceneTimeline
                : SendMessageToWX.Req.WXSceneSession;
        mWxApi.sendReq(req);
    }

    /**
     * Posts to the main looper because the WeChat send methods run on worker threads started by
     * checkIndex, and a Toast needs a looper thread.
     */
    private void showToast(final String text) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * For "webpage" this returns "webpage" followed by the epoch milliseconds; a null type returns
     * only the digits.
     */
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type
                + System.currentTimeMillis();
    }

    /**
     * Encodes as PNG, which is lossless, so the quality value 100 has no effect. Recycling happens
     * after compress has written every pixel to the stream, so the returned bytes no longer depend
     * on the bitmap. Closing a ByteArrayOutputStream has no effect.
     */
    private static byte[] bmpToByteArray(final Bitmap bmp, boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            bmp.recycle();
        }
        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Shares a link card to a QQ chat with req_type 1, the value the Qzone path labels image-text.
     * mContext must be an Activity because of the cast. The listener only logs; unlike the Qzone
     * path, nothing is forwarded to mQzShareResp.
     */
    public void shareQQ(String title, String content, String targetUrl, String imgUrl) {

        Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString("title", title);
        params.putString("summary", content);
        params.putString("targetUrl", targetUrl);
        params.putString("imageUrl", imgUrl);
        mTencent.shareToQQ((Activity) mContext, params, new IUiListener() {

            @Override
            public void onCancel() {
                Log.d(TAG, "shareToQQ onCancel");
            }

            @Override
            public void onComplete(Object arg0) {
                Log.d(TAG, "shareToQQ onComplete");
            }

            @Override
            public void onError(UiError arg0) {
                Log.d(TAG, "shareToQQ onError");
            }
        });
    }

    /**
     * Builds the Qzone bundle and hands it to doShareToQzone. Qzone takes imageUrl as a list, here
     * holding just imgUrl.
     */
    private void shareQQzone(String title, String content, String targetUrl, String imgUrl) {
        final Bundle params = new Bundle();
        // 1: image-text share, 6: app share
        int shareType = 1;
        params.putInt("req_type", shareType);
        params.putString("title", title);// 标题
        params.putString("summary", content);// 摘要

        // shareType is fixed at 1 here, so targetUrl is set on every call.
        if (shareType != 6) {
            params.putString("targetUrl", targetUrl);// 内容地址
        }
        // 支持传多个imageUrl
        ArrayList<String> imageUrls = new ArrayList<String>();
        imageUrls.add(imgUrl);
        params.putStringArrayList("imageUrl", imageUrls);
        doShareToQzone(params);
    }

    /**
     * Starts a new thread that asks QzoneShare to open the share screen with the QQ token from
     * mTencent. Cancel, error and complete are logged and forwarded to mQzShareResp when it is
     * set. mContext must be an Activity because of the cast.
     */
    private void doShareToQzone(final Bundle params) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                QzoneShare mQzoneShare = new QzoneShare(mContext, mTencent.getQQToken());
                mQzoneShare.shareToQzone((Activity) mContext, params, new IUiListener() {

                    @Override
                    public void onCancel() {
                        Log.e(TAG, "onCancel: ");

                        if (mQzShareResp != null) {
                            mQzShareResp.onCancel();
                        }
                    }

                    @Override
                    public void onError(UiError e) {
                        Log.e(TAG, "onError: " + e.errorMessage);

                        if (mQzShareResp != null) {
                            mQzShareResp.onError(e);
                        }
                    }

                    @Override
                    public void onComplete(Object response) {
                        Log.e(TAG, "onComplete: " + response.toString());

                        if (mQzShareResp != null) {
                            mQzShareResp.onComplete(response);
                        }
                    }

                });
            }
        }).start();
    }

    /**
     * Default relative popup using the default background and 90 dp icon cells.
     */
    public void showSharePopWindow(View v) {
        showSharePopWindow(v,
                ShareSdkResource.getIdByName(mContext, "drawable", "ule_sharesdk_share_bg_default"));
    }

    /**
     * Relative and not filled, so the popup width is the icon width times the column count.
     */
    public void showSharePopWindow(View v, int bg) {
        showSharePopWindow(v, false, SHARE_POP_POSITION.RELETIVE, dip2Px(mContext, 90), bg);
    }

    @SuppressWarnings("deprecation")
    private void showSharePopWindow(View v, boolean fillEmpty, SHARE_POP_POSITION showPosition,
                                    int iconWith, int bg) {

        // A new content view is inflated and its grid rebuilt on every call, before the window is
        // reused below.
        View menuView = LayoutInflater.from(mContext).inflate(
                ShareSdkResource.getIdByName(mContext, "layout", "ule_sharesdk_share_layout"), null);

        menuView.setBackgroundResource(bg);
        initShareLayout(menuView, iconWith, showPosition, fillEmpty);
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // Full display width in pixels; the method's annotation covers this deprecated call.
        int screenWidth = display.getWidth();
        int pupWidth = screenWidth;
        int margin = 0;

        if (showPosition == SHARE_POP_POSITION.RELETIVE) {
            if (fillEmpty) {
                if (isPad()) {
                    margin = PAD_MARGIN_LEFT;
                } else {
                    margin = PHONE_MARGIN_LEFT;
                }

                // On a phone, margin is 10, so a 1080 px wide screen gives a 1070 px popup.
                pupWidth = screenWidth - margin;
            } else {
                // The column count is 4 on a phone or 8 on a pad, capped at the number of items.
                // For example, three items with 90 dp cells at density 2.0 (180 px) give a width
                // of 540 px.
                int numColumns = getPrdGridColumn(iconWith, showPosition, fillEmpty);
                if (numColumns > menu_image_array.length) {
                    numColumns = menu_image_array.length;
                }
                pupWidth = (iconWith) * numColumns;
            }
        } else if (showPosition == SHARE_POP_POSITION.TOP) {
            // TOP and FAMOUS_TOP leave 45 dp of the screen width and CENTER leaves 15 dp. BOTTOM
            // falls to the last branch and fills the parent width.
            pupWidth = screenWidth - dip2Px(mContext, 45);
        } else if (showPosition == SHARE_POP_POSITION.FAMOUS_TOP) {
            pupWidth = screenWidth - dip2Px(mContext, 45);
        } else if (showPosition == SHARE_POP_POSITION.CENTER) {
            pupWidth = screenWidth - dip2Px(mContext, 15);
        } else {
            pupWidth = ViewGroup.LayoutParams.FILL_PARENT;
        }
        // Only the first call creates mPopupWindow, so that call fixes its content view and width
        // for the life of the instance.
        if (mPopupWindow == null) {
            mPopupWindow = new PopupWindow(menuView, pupWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        // Focusable, and with a non-null background drawable, so the window can take focus and
        // close on the back key or an outside touch.
        mPopupWindow.setFocusable(true);
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        mPopupWindow.update();

        // 点击对象在屏幕中的位置
        int[] vpoi = new int[2];
        // The anchor's screen x decides which half of the screen a relative popup opens toward.
        v.getLocationOnScreen(vpoi);
        if (showPosition == SHARE_POP_POSITION.BOTTOM) {
            mPopupWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);
        } else if (showPosition == SHARE_POP_POSITION.RELETIVE) {
            int[] location = new int[2];
            v.getLocationOnScreen(location);

            int marginToV = 0;

            if (fillEmpty) {
                // Moves the popup's left edge from the anchor's x to margin / 2 on screen.
                marginToV = margin / 2 - vpoi[0];
            } else {

                // Offset is the popup width minus half the anchor width, negated when the anchor's
                // left edge is right of the screen centre. For example, width 540 and a 100 px
                // anchor give 490, or -490 on the right half.
                marginToV = pupWidth - v.getWidth() / 2;
                if (vpoi[0] > screenWidth / 2) {
                    marginToV = -marginToV;
                }
            }

            // At density 2.0, dip2Px(-6) is (int)(-11.5), which is -11 px horizontally.
            // Subtracting dip2Px(-6.5f), which is -12, adds 12 px, so the popup's top sits 12 px
            // below the anchor's vertical middle.
            mPopupWindow.showAsDropDown(v, marginToV + dip2Px(mContext, -6), -v.getHeight() / 2
                    - dip2Px(mContext, -6.5f));

        } else if (showPosition == SHARE_POP_POSITION.CENTER) {
            mPopupWindow.showAtLocation(v, Gravity.CENTER, 0, 0);
        } else if (showPosition == SHARE_POP_POSITION.TOP) {
            // TOP always places the popup 70 dp from the top of the window, wherever the anchor
            // is.
            mPopupWindow.showAtLocation(v, Gravity.TOP, 0, dip2Px(mContext, 70));
        } else if (showPosition == SHARE_POP_POSITION.FAMOUS_TOP) {
            int[] location = new int[2];
            v.getLocationOnScreen(location);
            int x = location[0];
            int y = location[1];
            // FAMOUS_TOP places the popup 35 dp below the anchor's top edge, measured from the top
            // of the window.
            mPopupWindow.showAtLocation(v, Gravity.TOP, 0, y + dip2Px(mContext, 35));
        }

    }

    /**
     * Builds one row per name, keyed itemImage and itemText, and binds those keys to the
     * item_image and item_text views of the item layout. The loop runs over the name array, so the
     * image array must be at least as long.
     */
    private SimpleAdapter getMenuAdapter(String[] menuNameArray, int[] imageResourceArray) {
        ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
        for (int i = 0; i < menuNameArray.length; i++) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("itemImage", imageResourceArray[i]);
            map.put("itemText", menuNameArray[i]);
            data.add(map);
        }
        return new SimpleAdapter(mContext, data, ShareSdkResource.getIdByName(
                mContext, "layout", "ule_sharesdk_share_item"), new String[] { "itemImage",
                "itemText" }, new int[] {
                ShareSdkResource.getIdByName(mContext, "id", "item_image"),
                ShareSdkResource.getIdByName(mContext, "id", "item_text") });
    }

    // Returns true when WeChat is missing or does not support the API.
    public static boolean isWXAppInstalledAndSupported(Context context, IWXAPI api) {

        // The failure toast is shown directly, so this must run on a looper thread; checkIndex
        // calls it from the grid click on the main thread.
        boolean installedAndSupported = api.isWXAppInstalled() && api.isWXAppSupportAPI();
        if (!installedAndSupported) {
            Toast.makeText(context, "微信客户端未安装，请确认", Toast.LENGTH_SHORT).show();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Handles every grid tap: the item becomes its getImgIndex code and is dispatched. WeChat
     * items return without sending when the check above fails. Literals 3, 4 and 5 are the
     * getImgIndex codes for DX, QQ and LINK. Only the link item closes the popup; the other items
     * leave it open.
     */
    private void checkIndex(SHARE_ITEM_INDEX index) {

        int id = getImgIndex(index);

        switch (id) {

            case ITEM_WX:

                if (isWXAppInstalledAndSupported(mContext, mWxApi)) {
                    return;
                }

                // The send runs on a new thread because the URL variant downloads its image. The
                // branch follows mShareImgType, which the most recent setWXShareInfo call set.
                new Thread() {
                    @Override
                    public void run() {
                        if (mShareImgType == SHARE_IMG_TYPE_URL) {
                            shareWXMessage(mShareWXTitle, mShareWXContent, mShareWXImgUrl,
                                    SHARE_TYPE.SHARE_WX, mShareWXTargetUrl);
                        } else if (mShareImgType == SHARE_IMG_TYPE_LOCAL) {
                            shareWXMessage(mShareWXTitle, mShareWXContent, mShareWXImgUrlId,
                                    SHARE_TYPE.SHARE_WX, mShareWXTargetUrl);
                        } else if (mShareImgType == SHARE_IMG_TYPE_SDCARD) {
                            shareWXMessage(mShareWXTitle, mShareWXContent, mShareWXImgUrlBmp,
                                    SHARE_TYPE.SHARE_WX, mShareWXTargetUrl);
                        }
                    }
                }.start();

                break;

            case ITEM_FRIENDS:
                if (isWXAppInstalledAndSupported(mContext, mWxApi)) {
                    return;
                }

                new Thread() {
                    @Override
                    public void run() {
                        // Same mapping as the chat case, but with the Moments scene; the branches
                        // are only in a different order.
                        if (mShareImgType == SHARE_IMG_TYPE_LOCAL) {
                            shareWXMessage(mShareWXTitle, mShareWXContent, mShareWXImgUrlId,
                                    SHARE_TYPE.SHARE_FRIENDS, mShareWXTargetUrl);
                        } else if (mShareImgType == SHARE_IMG_TYPE_SDCARD) {
                            shareWXMessage(mShareWXTitle, mShareWXContent, mShareWXImgUrlBmp,
                                    SHARE_TYPE.SHARE_FRIENDS, mShareWXTargetUrl);
                        } else if (mShareImgType == SHARE_IMG_TYPE_URL) {
                            shareWXMessage(mShareWXTitle, mShareWXContent, mShareWXImgUrl,
                                    SHARE_TYPE.SHARE_FRIENDS, mShareWXTargetUrl);
                        }
                    }
                }.start();

                break;
            case ITEM_QQ_ZONE:
                Log.d(TAG, "click qz");
                // Qzone and QQ both read the mShareQZ fields, so whichever setter ran last
                // supplies the content.
                shareQQzone(mShareQZTitle, mShareQZContent, mShareQZTargetUrl, mShareQZImgUrl);

                break;

            case 3:
                sendSMS();
                break;

            case 4:

                Log.d(TAG, "click qq");
                shareQQ(mShareQZTitle, mShareQZContent, mShareQZTargetUrl, mShareQZImgUrl);
                break;

            case 5:

                Log.d(TAG, "click link");
                // The popup is closed before the callback runs; mPopupWindow exists here because
                // the tap came from the shown window.
                mPopupWindow.dismiss();
                if (mIShareLinkClickListener != null) {
                    mIShareLinkClickListener.onLinkClick();
                }
                break;
        }
    }

    public void setDxContent(String content) {
        mShareDXContent = content;
    }

    /**
     * An smsto URI with no number opens an SMS composer with no recipient, and the sms_body extra
     * fills in the text.
     */
    private void sendSMS() {
        Uri smsToUri = Uri.parse("smsto:");
        Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
        intent.putExtra("sms_body", mShareDXContent);
        mContext.startActivity(intent);
    }

    private void initShareLayout(View menuView, int iconWith, SHARE_POP_POSITION showPosition,
                                 boolean fillEmpty) {

        if (!mIsFilghtShare) {
            // An alpha of 180 out of 255 makes the background partly see-through.
            menuView.getBackground().setAlpha(180);
        }
        GridView menuGrid = (GridView) menuView.findViewById(ShareSdkResource.getIdByName(mContext,
                "id", "ule_sharesdk_share_layout"));
        SimpleAdapter sa = getMenuAdapter(menu_name_array, menu_image_array);
        menuGrid.setAdapter(sa);
        menuGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions 0 to 4 map to the five click slots. The grid only has as many
                // positions as menu entries, so an unset slot is never reached.
                switch (position) {
                    case 0:
                        checkIndex(click_first);
                        break;
                    case 1:
                        checkIndex(click_second);
                        break;
                    case 2:
                        checkIndex(click_third);
                        break;
                    case 3:
                        checkIndex(click_forth);
                        break;
                    case 4:
                        checkIndex(click_fifth);
                        break;
                }
            }

        });

        // At most four columns, so a five-item menu wraps. TOP and FAMOUS_TOP force three columns,
        // so four or five items wrap there as well.
        int numColumns = menu_image_array.length > 4 ? 4 : menu_image_array.length;

        int minShareNums = menu_image_array.length;

        if (showPosition == SHARE_POP_POSITION.RELETIVE) {
            if ((!fillEmpty) && (numColumns > minShareNums)) {
                numColumns = minShareNums;
            }
        } else if (showPosition == SHARE_POP_POSITION.TOP
                || showPosition == SHARE_POP_POSITION.FAMOUS_TOP) {
            numColumns = 3;
        }
        menuGrid.setNumColumns(numColumns);
    }

    /**
     * Returns 8 when isPad is true, otherwise 4; showSharePopWindow caps the result at the item
     * count.
     */
    private int getPrdGridColumn(int iconWith, SHARE_POP_POSITION showPosition, boolean fillEmpty) {
        int column = 0;
        if (isPad()) {
            column = 8;
        } else {
            column = 4;
        }
        return column;
    }

    private int dip2px(Context context, float dipValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dipValue * scale + 0.5f);
    }

    private int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    private boolean isPad() {
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        // Dividing int pixels by float dpi gives inches as a float. For example, 1080 by 1920 at
        // 480 dpi gives 2.25 and 4.0, and the square root of 21.06 is about 4.59, below the 6.0
        // inch threshold, so it is not a pad.
        double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
        double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
        double screenInches = Math.sqrt(x + y);

        if (screenInches >= 6.0) {
            return true;
        }
        return false;
    }

    public void showPopBottom(View v) {
        showPopBottom(v,
                ShareSdkResource.getIdByName(mContext, "drawable", "ule_sharesdk_share_bg_default"));
    }

    /**
     * The icon width scales 154 px on a 720 px wide screen to the real width: 1080 px gives 154 *
     * 1080 / 720 = 231. Multiplying before dividing keeps integer precision. The popup is anchored
     * to the bottom with its full width.
     */
    public void showPopBottom(View v, int bg) {
        showSharePopWindow(v, true, SHARE_POP_POSITION.BOTTOM, (154
                * mContext.getResources().getDisplayMetrics().widthPixels / 720), bg);
    }

    public void showPopCenter(View v) {
        showPopCenter(v,
                ShareSdkResource.getIdByName(mContext, "drawable", "ule_sharesdk_share_bg_default"));
    }

    /**
     * Same cell width as showPopBottom, centred in the window, with the width set to the screen
     * minus 15 dp.
     */
    public void showPopCenter(View v, int bg) {
        showSharePopWindow(v, true, SHARE_POP_POSITION.CENTER, (154
                * mContext.getResources().getDisplayMetrics().widthPixels / 720), bg);
    }

    public void showPopTop(View v) {
        showPopTop(v,
                ShareSdkResource.getIdByName(mContext, "drawable", "ule_sharesdk_web_share_bg"));
    }

    /**
     * Same cell width, placed 70 dp from the top, with three columns forced by initShareLayout.
     */
    public void showPopTop(View v, int bg) {
        showSharePopWindow(v, true, SHARE_POP_POSITION.TOP, (154
                * mContext.getResources().getDisplayMetrics().widthPixels / 720), bg);
    }

    /**
     * Uses the web share background, as showPopTop does by default, and places the popup 35 dp
     * below the anchor's top.
     */
    public void showFamousTop(View v) {
        showSharePopWindow(v, true, SHARE_POP_POSITION.FAMOUS_TOP, (154
                * mContext.getResources().getDisplayMetrics().widthPixels / 720), ShareSdkResource
                .getIdByName(mContext, "drawable", "ule_sharesdk_web_share_bg"));
    }

    /**
     * Where the WeChat thumbnail comes from: a download from a URL, a drawable resource id, or a
     * bitmap held by this object. The default is URL.
     */
    private static final int SHARE_IMG_TYPE_URL = 0;
    private static final int SHARE_IMG_TYPE_LOCAL = 1;
    private static final int SHARE_IMG_TYPE_SDCARD = 2;
    private int mShareImgType = SHARE_IMG_TYPE_URL;
    private int mShareWXImgUrlId;
    private Bitmap mShareWXImgUrlBmp;

    /**
     * Selects the drawable resource path; checkIndex then calls the int overload of
     * shareWXMessage.
     */
    public void setWXShareInfo(String title, String content, int imgUrlid, String targetUrl) {
        mShareImgType = SHARE_IMG_TYPE_LOCAL;
        mShareWXTitle = title;
        mShareWXContent = content;
        mShareWXImgUrlId = imgUrlid;
        mShareWXTargetUrl = targetUrl;
    }

    /**
     * Keeps a reference to the caller's bitmap. shareWXMessage does not recycle it while this type
     * is set, so repeated taps can send it again.
     */
    public void setWXShareInfo(String title, String content, Bitmap imgUrlbmp, String targetUrl) {
        mShareImgType = SHARE_IMG_TYPE_SDCARD;
        mShareWXTitle = title;
        mShareWXContent = content;
        mShareWXImgUrlBmp = imgUrlbmp;
        mShareWXTargetUrl = targetUrl;
    }

    public void setWXShareInfo(String title, String content, String imgUrl, String targetUrl) {
        mShareImgType = SHARE_IMG_TYPE_URL;
        mShareWXTitle = title;
        mShareWXContent = content;
        mShareWXImgUrl = imgUrl;
        mShareWXTargetUrl = targetUrl;
    }

    /**
     * Leaves mShareImgType unchanged, so the stored URL is used only when the type is already
     * SHARE_IMG_TYPE_URL.
     */
    public void setWXFriendShare(String title, String content, String imgUrl, String targetUrl) {
        mShareWXTitle = title;
        mShareWXContent = content;
        mShareWXImgUrl = imgUrl;
        mShareWXTargetUrl = targetUrl;
    }

    public void setQZZoneShare(String title, String content, String imgUrl, String targetUrl) {
        mShareQZTitle = title;
        mShareQZContent = content;
        mShareQZImgUrl = imgUrl;
        mShareQZTargetUrl = targetUrl;
    }

    public void setQQShare(String title, String content, String imgUrl, String targetUrl) {
        mShareQZTitle = title;
        mShareQZContent = content;
        mShareQZImgUrl = imgUrl;
        mShareQZTargetUrl = targetUrl;
    }

    /**
     * For listId 42 this returns shareUrl followed by src=vi&listId=42.
     */
    public String viLinkUrl(String listId) {
        StringBuilder sb = new StringBuilder();
        sb.append(shareUrl).append("src").append("=").append(viSrc).append("&").append("listId").append("=").append(listId);
        return sb.toString();
    }

    /**
     * For price 9.9 and name X this returns "仅售 9.9元,X,示例商城热卖进行中。".
     */
    public String viContent4WXFriend(String price, String name) {
        StringBuilder sb = new StringBuilder();
        sb.append("仅售 ").append(price).append("元").append(",")
                .append(name).append(",").append("示例商城热卖进行中。");
        return sb.toString();
    }

    /**
     * Same text as viContent4WXFriend but without the product name.
     */
    public String viContent4WX(String price, String name) {
        StringBuilder sb = new StringBuilder();
        sb.append("仅售 ").append(price).append("元").append(",")
                .append("示例商城热卖进行中。");
        return sb.toString();
    }

    /**
     * Used by doShareToQzone's listener for cancel, error and complete.
     */
    public void setQzShareResp(IQQzShareResp qzShareResp) {
        mQzShareResp = qzShareResp;
    }

    /**
     * Rounds by adding 0.5 before truncating: 90 dp at density 3.0 gives 270.5, which becomes 270.
     * Negative inputs truncate toward zero after the 0.5 is added.
     */
    private int dip2Px(Context ctx, float dip) {
        float density = ctx.getResources().getDisplayMetrics().density;
        float px = dip * density + 0.5f;
        return (int) px;
    }

    private static byte[] CompressPic(Bitmap bitmap , int maxSize){
        ByteArrayOutputStream bas = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, ratio, bas);

        byte[] result = bas.toByteArray();
        if(bas.size() > maxSize){
            try {
                if(ratio > 10){
                    bas.close();
                    // 每次都减少10
                    ratio -= 10;
                    // 重新压缩
                    CompressPic(bitmap, maxSize);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Called after the popup closes when the copy-link item is tapped.
     */
    public void setIShareLinkClickListener(IShareLinkClickListener l) {
        mIShareLinkClickListener = l;
    }

    /**
     * Entries follow the SHARE_ITEM_INDEX order, which getImgIndex relies on, and run parallel to
     * shareTx.
     */
    private String[] shareImg = new String[] { "ule_sharesdk_share_wx",
            "ule_sharesdk_share_friends", "ule_sharesdk_share_qq_zone", "ule_sharesdk_dx",
            "ule_sharesdk_share_qq", "ule_sharesdk_share_link" };
    private String[] shareTx = new String[] { "微信", "朋友圈", "QQ空间", "短信", "QQ", "复制链接" };
    /**
     * Targets for grid positions 0 to 4; a slot no constructor assigns stays null.
     */
    private SHARE_ITEM_INDEX click_first;
    private SHARE_ITEM_INDEX click_second;
    private SHARE_ITEM_INDEX click_third;
    private SHARE_ITEM_INDEX click_forth;
    private SHARE_ITEM_INDEX click_fifth;

    /**
     * RELETIVE drops the popup down from the anchor; the other values place it in the window
     * through a gravity.
     */
    public enum SHARE_POP_POSITION {
        RELETIVE, CENTER, BOTTOM, TOP,FAMOUS_TOP
    }

    /**
     * Receives copy-link taps set through setIShareLinkClickListener.
     */
    public interface IShareLinkClickListener {
        void onLinkClick();
    }

    /**
     * The order must match shareImg and shareTx, because getImgIndex returns positions in that
     * order.
     */
    public enum SHARE_ITEM_INDEX {
        WX, WXFRIENDS, QZ, DX, QQ, LINK
    }

    /**
     * SHARE_FRIENDS sends to the Moments timeline; SHARE_WX sends to a chat session.
     */
    public enum SHARE_TYPE {
        SHARE_FRIENDS, SHARE_WX
    }

    /**
     * Receives the Qzone result forwarded from doShareToQzone.
     */
    public interface IQQzShareResp {
        public void onCancel();

        public void onError(UiError e);

        public void onComplete(Object response);
    }



}
