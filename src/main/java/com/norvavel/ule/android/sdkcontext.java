/*
 * Holds the SDK's process-wide state in static fields and sets it up. init keeps the first
 * Context, reads server addresses and keys from string resources into a Config, and builds the
 * device data, the AppInfo and two thread pools. It then fetches a UUID and sends a startup
 * report. Later calls such as startShopping, startPushMsgService and the preference helpers read
 * those same fields, so they depend on init having run first. Network replies arrive through
 * listener callbacks that update user, registered and PAY_SESSION_ID, and the UI is told through a
 * Handler or a WGTContainer.
 */
package com.norvavel.ule.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.norvavel.pushmsg.pull.TomPushMsgService;
import com.norvavel.ule.android.device.deviceManager;
import com.norvavel.ule.android.net.ConnectionChangeReceiver;
import com.norvavel.ule.android.ui.Action;
import com.norvavel.ule.android.ui.DIdUtil;
import com.norvavel.ule.android.ui.UleLoadingDialog;
import com.norvavel.ule.android.ui.WGTContainer;
import com.norvavel.ule.android.ui.component.image.ImagePermanentCacheProvider;
import com.norvavel.ule.android.ui.component.image.ImageTask;
import com.norvavel.ule.android.ui.wgt.UleEvent;
import com.norvavel.ule.api.android.UleApiForAndroidConfig;
import com.norvavel.ule.api.httptaskresult;
import com.norvavel.ule.api.service.Configor;
import com.norvavel.ule.api.service.ShoppingGetUUIDService;
import com.norvavel.ule.api.service.ShoppingHQRegisterService;
import com.norvavel.ule.api.service.ShoppingLoginByMailService;
import com.norvavel.ule.api.service.ShoppingUpLinkLogService;
import com.norvavel.ule.api.service.android.AsyncShoppingGetUUIDService;
import com.norvavel.ule.api.service.android.AsyncShoppingHQRegisterService;
import com.norvavel.ule.api.service.android.AsyncShoppingLoginByMailService;
import com.norvavel.ule.api.service.android.AsyncShoppingStoreDeviceInfoService;
import com.norvavel.ule.api.service.android.AsyncShoppingUpLinkLogService;
import com.norvavel.ule.common.domain.AppInfo;
import com.norvavel.ule.common.domain.HQUserViewModle;
import com.norvavel.ule.common.domain.ResultViewModle;
import com.norvavel.ule.common.domain.UserInfo;
import com.norvavel.ule.common.domain.UserViewModle;
import com.norvavel.ule.common.domain.uleUUIDView;
import com.norvavel.ule.common.thread.threadspool;
import com.norvavel.ule.util.UleLog;

import java.io.IOException;

/**
 * No instance state is kept; every member is static, so all callers in the process share one copy
 * of this state.
 */
public class sdkcontext {
    /**
     * VERSIONCODE goes into the session ID, the AppInfo, the payment session ID and the device
     * info upload, so changing it changes all of those strings.
     */
    public static final String VERSIONCODE = "141";
    public static final String VERSIONNAME = "1.4.1";

    /**
     * Sent as the device type with the device-info upload in startPushMsgService.
     */
    public static final String DEVICETYPE = "android_hq";

    public static final String MSGID = "&msgid=";
    public static String msgid = "";
    public static final String SRC_ID = "&srcID=";

    public static final String ORDER_ID = "&esc_orderID =";

    public static final String PARAMA_ID = "&paramaID=";

    public static String PARAMA = "";

    public static String SRC = "";

    public static final String TIME_MARK_KEY = "time_mark";

    public static final String MOBILE_SDK_HUAQIN = "MOBILE_SDK_HUAQIN";

    /**
     * LOGWAY starts with the same value as PUSHWAY but is not final, so other code can switch it
     * at run time.
     */
    public static String LOGWAY = "1";

    public static final String CLICKWAY = "0";

    public static final String PUSHWAY = "1";

    public static final int PUSH_WHILE_ULE_AT_FRONT = 12345;

    public static final String MOBILE_IMSI = "imsi";

    public static final String MOBILE_NUMBER = "mobileNumber";

    /**
     * Network time minus local time in milliseconds, set by setTimeDiff; it stays 0 until that
     * method is called.
     */
    public static long TIME_DIFF = 0;

    public static String PUSH_TYPE;

    /**
     * Each column constant is a single distinct bit (512, 1024, 2048, 4096), so they can be
     * combined with bitwise OR and tested apart.
     */
    public static final int COLUMN_INDEX = 0x200;
    public static final int COLUMN_SEARCH = 0x400;
    public static final int COLUMN_CART = 0x800;
    public static final int COLUMN_MORE = 0x1000;

    /**
     * The IDs append the decimal value of the column bit, so CLMID_MAIN is "Main_512" and
     * CLMID_MORE is "More_4096".
     */
    public static final String CLMID_MAIN = "Main_" + String.valueOf(COLUMN_INDEX);
    public static final String CLMID_SEARCH = "Search_" + String.valueOf(COLUMN_SEARCH);
    public static final String CLMID_CAR = "Car_" + String.valueOf(COLUMN_CART);
    public static final String CLMID_MORE = "More_" + String.valueOf(COLUMN_MORE);
    public static final String RMD_ID = "&Rmdid=";

    // 项目的参数记录在ulePreferences里面
    public static final String ULE_PREFERENCES = "ulePreferences";

    /**
     * Preference key holding the serialized UserInfo that getSavedLogin restores.
     */
    public static final String LOGINUSER = "loginUser";
    /**
     * Preference key for the server-issued UUID: loadUUID writes it, and getcachedUUID,
     * initPaySessionId and CreatAPPInfo read it.
     */
    public static final String UUID = "UUID";

    public final static int REQUEST_UNION_PAY = 201;

    /**
     * the var is string resource interface to be for externalize
     * <p>
     * 静态变量 String接口外化
     * 
     */
    public static Config config = null;

    /**
     * the object is uleapi.parameter.appinfo to be for code 网络请求必需参数
     * 
     */
    public static AppInfo appinfo = null;

    /**
     * the object is deviceManager to be for code 网络请求必需参数
     * 
     */
    public static deviceManager device = null;

    /**
     * the object is PackageInfo
     * 
     */
    public static PackageInfo packageinfo = null;

    /**
     * the object is Context
     * 
     */
    private static Context _context = null;

    /**
     * the object is uleapi.parameter.userinfo to be for code 网络请求必需参数
     * 
     */
    public static UserInfo user = null;

    /**
     * the object is uleapi.parameter.threadspools
     * 
     */
    public static threadspool pool = null;
    /**
     * Separate pool handed to ImageTask in init, so image loading does not share threads with the
     * request pool given to Configor.
     */
    public static threadspool image_pool = null;

    /**
     * the object is String (SDK use it to be for pay)
     * <p>
     * 调用银联支付信息所需信息
     * 
     */
    public static String PAY_SESSION_ID = null;

    private static UleLoadingDialog bar = null;

    /**
     * 启动资料变量
     */
    public static String hq_device_id = "";
    /**
     * Fixed report type and an empty active flag, sent by start on every init.
     */
    private static String up_type = "hqstart";
    private static String hq_active = "";

    /**
     * Read-once slot: getAction returns the stored Action and clears it.
     */
    private static Action act = null;

    /**
     * 标记从Ule页面过来的
     */
    public static boolean ULE_LAST_VIEW = false;

    /**
     * 判断是否是已注册用户
     */
    public static boolean registered = false;

    /**
     * 登陆成功后用于通知UI层的Handler
     */
    private static Handler mainHandler;

    /**
     * Cached device token; getDeviceToken fills it once a Context is available and keeps it while
     * it is non-empty.
     */
    public static String mDevideToken = "";

    /**
     * 银联支付结果，读取后清空
     */
    private static String UNION_PAY_RESULT = "";

    /**
     * 接收银联支付结果的Activity名
     */
    private static String RESULT_RECEIVER_ACTIVITY = "";

    // 登陆用户
    public final static int USER_LOGIN = 1;

    /**
     * Each Load/Creat step runs only while its field is still null, so repeated calls keep the
     * first values, including the first Appkey and appsec, while hq_device_id and the startup
     * report are refreshed on every call. The order matters: config must exist before device,
     * because getSessionID reads config.marketId. device must exist before appinfo and the pools,
     * and all of them before loadUUID and start.
     */
    public static void init(Context context, String Appkey, String appsec,
            String hq_user_id) {
        // Only the first Context is kept and the time service is started once; later calls with
        // another Context do not replace it.
        if (_context == null) {
            _context = context;
            _context.startService(new Intent(
                    "com.norvavel.ule.android.ui.com_norvavel_ule_android_lib_GetNetworkTimeService"));
        }

        // Runs after _context is set because getDeviceToken does nothing while _context is null.
        getDeviceToken();

        hq_device_id = hq_user_id;

        /**
         * 关闭所有日志 若需打开则将false改为true
         */
        UleLog.setEnable(false, false, false, false, false);

        UleLog.debug("hq_device_id", "hq_device_id account : " + hq_device_id);

        if (user == null) {
            user = new UserInfo();
        }
        if (packageinfo == null) {
            LoadPackageInfo();
        }
        if (config == null) {
            LoadConfig();
        }
        if (device == null) {
            LoadDeviceInfo();
        }
        if (appinfo == null) {
            CreatAPPInfo(Appkey, appsec);
        }
        // Only TYPE_WIFI yields "WIFI"; mobile and any other or unknown network type fall back to
        // "MOBILE".
        if (pool == null) {
            String net_type = "MOBILE";
            UleLog.info("sdkcontext_init_pool",
                    "net_type: " + device.deviceInfo.getNetworktype());
            if (device.deviceInfo.getNetworktype() == ConnectivityManager.TYPE_MOBILE) {
                net_type = "MOBILE";
            } else if (device.deviceInfo.getNetworktype() == ConnectivityManager.TYPE_WIFI) {
                net_type = "WIFI";
            }
            pool = new threadspool(net_type);
        }

        // Same network-type choice as the request pool, repeated for the image pool.
        if (image_pool == null) {
            String net_type = "MOBILE";
            UleLog.info("sdkcontext_init_image_pool",
                    "net_type: " + device.deviceInfo.getNetworktype());
            if (device.deviceInfo.getNetworktype() == ConnectivityManager.TYPE_MOBILE) {
                net_type = "MOBILE";
            } else if (device.deviceInfo.getNetworktype() == ConnectivityManager.TYPE_WIFI) {
                net_type = "WIFI";
            }
            image_pool = new threadspool(net_type);
        }

        /**
         * 把UI层的网络请求池引入
         */
        Configor.setThreadsPool(pool);

        // loadUUID can return before the UUID arrives; when none is cached yet, the payment
        // session ID built next lacks its UUID part until the UUID callback rebuilds it.
        loadUUID();
        if (PAY_SESSION_ID == null) {
            initPaySessionId();
        }

        /**
         * 设置图片加载的线程池
         */
        ImageTask.set_defaultexecutor(image_pool);
        ImageTask.setCustomerCacheProvider(new ImagePermanentCacheProvider(
                device.deviceInfo));

        UleApiForAndroidConfig.init(context);

        /**
         * 调用启动资料接口
         */
        start();
    }

    /**
     * Overwrites any result not yet read; only the latest one survives.
     */
    public static void setUnionPayResult(String result) {
        UNION_PAY_RESULT = result;
    }

    /**
     * Read-once: returns the stored result and resets it to "", so a second call with no new set
     * returns the empty string.
     */
    public static String getUnionPayResult() {
        String ret = UNION_PAY_RESULT;
        UNION_PAY_RESULT = "";
        return ret;
    }

    /**
     * 登录
     */
    public static void startShopping() {
        /**
         * 调用注册
         */
        loginOrRegister();
    }

    /**
     * 注册并登陆，失败时重试
     */
    private static void loginOrRegister() {
        // Sends the register-and-login request with the current user, device data and
        // hq_device_id, then lets the listener below apply the reply.
        AsyncShoppingHQRegisterService service = new AsyncShoppingHQRegisterService(
                config.SERVER_ULE, appinfo, user, device.deviceInfo, "main",
                config.marketId, device.deviceInfo.deviceinfojson(),
                hq_device_id);
        service.setRetryAble(true, 2, 1000);

        service.setHQRegisterServiceLinstener(new ShoppingHQRegisterService.HQRegisterServiceLinstener() {

            @Override
            public void Success(httptaskresult result, HQUserViewModle item) {
                endLoading();

                // Only the returnCode 0 reply, parsed from "0000", counts as a successful register
                // and login. Any other reply, including a null item, goes through the service's
                // Error, which asks again twice, a second apart, before Failure.
                if (item != null
                        && item.returnCode == Integer.valueOf("0000").intValue()) {

                    // Only userID and userToken come from the reply; userEmail and userMobile keep
                    // whatever the existing user object held, and the registered check below reads
                    // those.
                    user.userID = item.userInfo.userID;
                    user.userToken = item.userInfo.userToken;

                    // 当注册接口返回 "0000" 代表注册成功并且 直接登陆成功 ， 通知UI层登陆成功
                    if (mainHandler != null) {
                        // The message's what is USER_LOGIN (1); nothing is sent while no Handler
                        // is registered, so a UI that registers later does not receive this
                        // notice.
                        Message msg = mainHandler.obtainMessage(USER_LOGIN);
                        mainHandler.sendMessage(msg);
                    }

                    // 如果邮箱跟手机的其中一项有值,则判别为是否登陆
                    if ((user.userEmail != null && !user.userEmail.trim()
                            .equals(""))
                            || (user.userMobile != null && !user.userMobile
                                    .trim().equals(""))) {
                        // registered is true when email or mobile is non-blank after trimming; for
                        // example, an email of "  " with a null mobile gives false.
                        registered = true;
                    } else {
                        registered = false;
                    }

                } else {
                    service.Error(result);
                }

            }

            @Override
            public void Start(httptaskresult result) {
                // Start shows loading and both Success and Failure hide it, bracketing the
                // request.
                startLoading(_context);

            }

            @Override
            public void Failure(httptaskresult result) {
                // Hides the loading state; user and registered are left as they were before the
                // request.
                endLoading();
                Log.d("LOG_TAG", "FAILURE");
                Log.d("LOG_TAG", _context.toString());
            }

        });

        // Exceptions thrown while issuing the request are only printed, so the caller gets no
        // signal; the outcome comes only through the callbacks.
        try {
            service.getData();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 上传启动资料
     */
    private static void start() {
        // Sends the startup report built from the same config, appinfo and device data as the
        // other requests; its result is only logged at debug level, so a failure does not affect
        // init.
        AsyncShoppingUpLinkLogService service = new AsyncShoppingUpLinkLogService(
                config.SERVER_ULE, appinfo, user, device.deviceInfo, "main",
                config.marketId, device.deviceInfo.deviceinfojson(), up_type,
                hq_active);

        service.setUpLinkLogServiceLinstener(new ShoppingUpLinkLogService.UpLinkLogServiceLinstener() {

            @Override
            public void Success(httptaskresult result, ResultViewModle item) {
                UleLog.debug("TAG", "SUCCESS");
            }

            @Override
            public void Start(httptaskresult result) {
                UleLog.debug("TAG", "START");
            }

            @Override
            public void Failure(httptaskresult result) {
                UleLog.debug("TAG", "FAILURE");
            }

        });

        try {
            service.getData();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns at once when a non-blank UUID is already stored, so the server is asked only when
     * the key is empty or has been cleared.
     */
    public static void loadUUID() {

        String uuidstr = getcachedUUID();
        if (uuidstr != null && uuidstr.trim().length() > 0) {
            // get uuid successfully in use in preference
            return;
        }

        AsyncShoppingGetUUIDService uuid = null;
        uuid = new AsyncShoppingGetUUIDService(config.SERVER_ULE, appinfo,
                user, device.deviceInfo, device.deviceInfo.deviceinfojson(),
                "android" + config.marketId, "", config.marketId);
        uuid.setRetryAble(true, 2, 1000);

        try {
            uuid.setGetUUIDLinstener(new ShoppingGetUUIDService.GetUUIDLinstener() {

                @Override
                public void Success(httptaskresult result, uleUUIDView item) {
                    // Stores the UUID first, because initPaySessionId reads it back from
                    // preferences rather than from item.
                    setSharedPreferences(UUID, item.UUID);

                    // 把UUID存到device
                    device.deviceInfo.setUUID(item.UUID);

                    initPaySessionId();
                }

                @Override
                public void Start(httptaskresult result) {
                    Log.i(this.toString(), result.toString());
                }

                // Nothing is stored on failure, so the stored UUID stays empty and the next
                // loadUUID call asks again.
                @Override
                public void Failure(httptaskresult result) {
                }

            });

            uuid.getData();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Worked example: with VERSIONCODE "141", marketId "m1" and UUID "0123456789abcdef", the ID is
     * "ADR#141#m1#abcdef". A UUID of ten characters or fewer, or none, gives "ADR#141#m1#".
     */
    private static void initPaySessionId() {
        String uuid = getcachedUUID();

        // ADR#<versioncode>#<marketid>#<UUID从第10位起的部分>
        if (uuid != null && uuid.length() > 10) {

            PAY_SESSION_ID = "ADR#" + sdkcontext.VERSIONCODE
                    .toString() + "#" + config.marketId + "#"
                    + getcachedUUID().substring(10);
        } else {

            PAY_SESSION_ID = "ADR#" + sdkcontext.VERSIONCODE
                    .toString() + "#" + config.marketId + "#";
        }
    }

    // 获取保存的登录信息
    public static boolean getSavedLogin() {
        // Replaces user with the object deserialized from the LOGINUSER preference and returns
        // true when no exception occurs. On ClassNotFoundException or IOException the current user
        // is left unchanged and false is returned.
        try {
            user = (UserInfo) UtilTools.fromString(getSharedPreferences(LOGINUSER));
            return true;
        } catch (ClassNotFoundException e) {
            Log.w("getSavedLogin", "get saved login error!");
            e.printStackTrace();
        } catch (IOException e) {
            Log.w("getSavedLogin", "get saved login error!");
            e.printStackTrace();

        }

        return false;
    }

    /**
     * get the UUID from preference
     * 
     * @return the UUID of server cached
     */
    public static String getcachedUUID() {
        // Any exception, including a null _context before init, is logged and turned into "", so
        // callers treat an unavailable store like a missing UUID.
        try {
            SharedPreferences sp = _context.getSharedPreferences(
                    ULE_PREFERENCES,
                    sdkcontext._context.MODE_PRIVATE);
            return sp.getString(UUID, "");
        } catch (Exception e) {
            Log.w(deviceManager.class.toString(), e.toString());
            return "";
        }
    }

    /**
     * Creates the connectivity receiver and then registers it with the given Context;
     * unRegesterBoardCast undoes the registration.
     */
    public static void initBroadCastReceiver(Context mContext) {
        ConnectionChangeReceiver.ConnectionChangeReceiverFactory.createConnectionChangeReceiver(mContext);
        // 注册网络监听的广播接收器
        ConnectionChangeReceiver.ConnectionChangeReceiverFactory.regConnectionChangeReceiver(mContext);
    }

    /**
     * Reads this app's own PackageInfo with no flags. If the package is not found, packageinfo
     * stays null, and a later init call loads it again because init reloads while the field is
     * null.
     */
    public static void LoadPackageInfo() {
        PackageManager pm = _context.getPackageManager();
        try {
            packageinfo = pm.getPackageInfo(_context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            packageinfo = null;
        }

    }

    private static void LoadConfig() {
        // Every value is read from a string resource looked up by name in the host app's package,
        // so the host app supplies these settings.
        config = new Config();

        config.marketId = _context
                .getResources()
                .getString(
                        RLoader.string(_context.getPackageName(),
                                "com_norvavel_ule_android_lib_marketId"));

        Log.d("marketId", String.valueOf(config.marketId));

        config.SERVER_Game = _context
                .getResources()
                .getString(
                        RLoader.string(_context.getPackageName(),
                                "com_norvavel_ule_android_lib_SERVER_Game"));

        config.SERVER_Game_Push = _context
                .getResources()
                .getString(
                        RLoader.string(_context.getPackageName(),
                                "com_norvavel_ule_android_lib_SERVER_Game_Push"));

        config.SERVER_ULE = _context
                .getResources()
                .getString(
                        RLoader.string(_context.getPackageName(),
                                "com_norvavel_ule_android_lib_SERVER_ULE"));

        config.SERVER_AD = _context
                .getResources()
                .getString(
                        RLoader.string(_context.getPackageName(),
                                "com_norvavel_ule_android_lib_SERVER_AD"));

        config.SERVER_AD_pid = _context
                .getResources()
                .getString(
                        RLoader.string(_context.getPackageName(),
                                "com_norvavel_ule_android_lib_SERVER_AD_pid"));

        config.SERVER_ADTRACK = _context
                .getResources()
                .getString(
                        RLoader.string(_context.getPackageName(),
                                "com_norvavel_ule_android_lib_SERVER_ADTRACK"));

        config.INDEX_KEY = _context.getResources().getString(
                RLoader.string(_context.getPackageName(),
                        "com_norvavel_ule_android_lib_INDEX_KEY"));

        config.UPDATE_KEY = _context
                .getResources()
                .getString(
                        RLoader.string(_context.getPackageName(),
                                "com_norvavel_ule_android_lib_UPDATE_KEY"));

        config.INDEX_KEY2 = _context
                .getResources()
                .getString(
                        RLoader.string(_context.getPackageName(),
                                "com_norvavel_ule_android_lib_INDEX_KEY2"));

        // CHANNEL is derived rather than read: marketId "m1" gives "MOBILE_ANDROID_m1", which is
        // why it must follow the marketId lookup.
        config.CHANNEL = "MOBILE_ANDROID_"
                + config.marketId;

        config.INDEX_KEY3 = _context.getResources().getString(
                RLoader.string(_context.getPackageName(),
                        "com_norvavel_ule_android_lib_INDEX_KEY3"));

        config.PPJ_KEY = _context.getResources().getString(
                RLoader.string(_context.getPackageName(),
                        "com_norvavel_ule_android_lib_INDEX_KEY_PPJ"));
    }

    /**
     * device is assigned before device.init and setSessionID, because getSessionID returns ""
     * while device is null and here needs the freshly read device data.
     */
    public static void LoadDeviceInfo() {
        device = new deviceManager();
        device.init(_context);
        device.deviceInfo.setSessionID(getSessionID());
    }

    /**
     * Fetches the token only while it is null or empty and a Context exists; before init it
     * returns the current value, which starts as "".
     */
    public static String getDeviceToken() {
        if ((mDevideToken == null || "".equals(mDevideToken)) && _context != null) {
            mDevideToken = DIdUtil.getInstance(_context).getDId();
        }
        return mDevideToken;
    }

    /**
     * The ID is "android" + VERSIONCODE + marketId + "000" + an identifier, taken from the first
     * non-empty source in the listed order. Example with marketId "m1" and Android ID "a1b2":
     * "android141m1000a1b2".
     */
    public static String getSessionID() {
        if (device == null || device.deviceInfo == null) {
            return "";
        }
        // 优先级: androidID, mac地址, IMEI, IMSI, 手机号
        String Android_System = "android" + sdkcontext.VERSIONCODE.toString();
        String Other = "000";
        String ADD_MAC = "0000";
        if (device.deviceInfo.getAndroidID() != null
                && device.deviceInfo.getAndroidID().length() > 0) {
            return Android_System + config.marketId + Other
                    + device.deviceInfo.getAndroidID();
        } else if (device.deviceInfo.getMacAddress() != null
                && device.deviceInfo.getMacAddress().length() > 0) {

            // Colons are stripped from the MAC and "0000" is inserted before it, so "AA:BB:CC"
            // gives "android141m10000000AABBCC". A MAC made only of colons yields "" without
            // trying the IMEI.
            StringBuffer macStringBuffer = new StringBuffer();
            for (int i = 0; i < device.deviceInfo.getMacAddress().length(); i++) {
                char c = device.deviceInfo.getMacAddress().charAt(i);
                if (c != ':') {
                    macStringBuffer.append(c);
                }
            }
            if (macStringBuffer.length() > 0) {
                return Android_System + config.marketId + Other + ADD_MAC
                        + macStringBuffer;
            } else {
                return "";
            }
        } else if (device.deviceInfo.getImei() != null
                && device.deviceInfo.getImei().length() > 0) {
            // IMEI, IMSI and phone number are not used as-is but through String.hashCode, which
            // can be negative, so the ID may contain a minus sign.
            return Android_System + config.marketId + Other
                    + device.deviceInfo.getImei().hashCode();
        } else if (device.deviceInfo.getImsi() != null
                && device.deviceInfo.getImsi().length() > 0) {
            return Android_System + config.marketId + Other
                    + device.deviceInfo.getImsi().hashCode();
        } else if (device.deviceInfo.getLine1num() != null
                && device.deviceInfo.getLine1num().length() > 0) {
            return Android_System + config.marketId + Other
                    + device.deviceInfo.getLine1num().hashCode();
        } else {
            return "";
        }
    }

    /**
     * Takes the UUID stored in preferences at this moment, which is "" before loadUUID has ever
     * succeeded; requires config and device to exist already.
     */
    public static void CreatAPPInfo(String appkey, String appsec) {
        appinfo = new AppInfo(sdkcontext.VERSIONCODE.toString(),
                sdkcontext.VERSIONNAME.toString(), getSessionID(),
                getSharedPreferences(UUID), appkey, appsec,
                config.marketId);
        Log.d("sdkcontext create app info", getSessionID());
    }

    /**
     * Returns "" both for a missing key and for any exception, such as a call before init, so
     * callers cannot tell the two apart.
     */
    public static String getSharedPreferences(String Param) {
        try {
            SharedPreferences Loader = _context.getSharedPreferences(
                    ULE_PREFERENCES,
                    sdkcontext._context.MODE_PRIVATE);
            return Loader.getString(Param, "");
        } catch (Exception e) {
            Log.w(sdkcontext.class.getName(), e.toString());
            return "";
        }
    }

    /**
     * Deletes the key from ulePreferences; errors, including a null _context, are only logged.
     */
    public static void removeSharedPreferences(String Param) {
        try {
            SharedPreferences Loader = _context.getSharedPreferences(
                    ULE_PREFERENCES,
                    sdkcontext._context.MODE_PRIVATE);
            SharedPreferences.Editor editor = Loader.edit();
            editor.remove(Param);
            editor.commit();
        } catch (Exception e) {
            Log.w(sdkcontext.class.getName(), e.toString());
        }
    }

    /**
     * commit writes synchronously on the calling thread; errors are logged and swallowed, so the
     * caller is not told when a value was not saved.
     */
    public static void setSharedPreferences(String key, String value) {
        try {
            SharedPreferences Saver = _context.getSharedPreferences(
                    ULE_PREFERENCES,
                    sdkcontext._context.MODE_PRIVATE);
            SharedPreferences.Editor editor = Saver.edit();
            editor.putString(key, value);
            editor.commit();
        } catch (Exception e) {
            Log.w(sdkcontext.class.getName(), e.toString());
        }
    }

    /**
     * @param context
     *            touch objects
     * @param Text
     *            to show words
     */
    public static void openToast(Context context, String Text) {
        Toast.makeText(context, Text, Toast.LENGTH_SHORT).show();
    }

    /**
     * show message button Ok
     * 
     * @param context
     *            touch objects
     * @param title
     *            the title
     * @param message
     *            the message
     * @param _listener
     *            click listener of the Ok button
     */
    public static void openOptionsDialog(Context context, String title,
            String message,
            DialogInterface.OnClickListener _listener) {
        // The OK label is passed as the resource ID that RLoader returns for the host package, so
        // this needs init's _context; any exception from building or showing the dialog is logged
        // instead of thrown.
        try {
            new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(
                            RLoader.string(_context.getPackageName(),
                                    "com_norvavel_ule_android_lib_btn_ok"),
                            _listener).show();
        } catch (Exception e) {
            Log.w("openOptionsDialog",
                    e.toString());
        }
    }

    /**
     * show message without buttons
     * 
     * @param context
     *            touch objects
     * @param title
     *            the title
     * @param message
     *            the message
     */

    public static void openOptionsDialogTip(Context context, String title,
            String message) {
        // With no buttons, the dialog closes only through the builder's default cancel behaviour.
        try {
            new AlertDialog.Builder(context).setTitle(title)
                    .setMessage(message)
                    .show();
        } catch (Exception e) {
            Log.w("openOptionsDialog",
                    e.toString());
        }
    }

    /**
     * show message button=2
     * 
     * @param context
     *            touch objects
     * @param title
     *            the title
     * @param message
     *            the message
     * @param _listener_Left
     *            click listener of the Ok button
     * @param _listener_Right
     *            click listener of the Cancel button
     */

    public static void openOptionsDialog(Context context, String title,
            String message,
            DialogInterface.OnClickListener _listener_Left,
            DialogInterface.OnClickListener _listener_Right) {
        // OK runs _listener_Left and Cancel runs _listener_Right; a null listener just closes the
        // dialog.
        try {
            new AlertDialog.Builder(context).setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(
                            RLoader.string(_context.getPackageName(),
                                    "com_norvavel_ule_android_lib_btn_ok"),
                            _listener_Left)
                    .setNegativeButton(
                            RLoader.string(
                                    _context.getPackageName(),
                                    "com_norvavel_ule_android_lib_btn_cancel"),
                            _listener_Right).show();
        } catch (Exception e) {
            Log.w("openOptionsDialog",
                    e.toString());
        }
    }

    public static void openOptionsDialog(Context context, String title,
            String message,
            boolean CanCancel,
            DialogInterface.OnClickListener _listener_Left,
            DialogInterface.OnClickListener _listener_Right) {
        // Same two-button dialog, with CanCancel deciding whether it can be cancelled without
        // pressing a button.
        try {
            new AlertDialog.Builder(context).setTitle(title)
                    .setMessage(message)
                    .setCancelable(CanCancel)
                    .setPositiveButton(
                            RLoader.string(_context.getPackageName(),
                                    "com_norvavel_ule_android_lib_btn_ok"),
                            _listener_Left)
                    .setNegativeButton(
                            RLoader.string(
                                    _context.getPackageName(),
                                    "com_norvavel_ule_android_lib_btn_cancel"),
                            _listener_Right).show();
        } catch (Exception e) {
            Log.w("openOptionsDialog",
                    e.toString());
        }
    }

    /**
     * 以下两个方法用于显示和隐藏Loading
     */
    public static void startLoading(Context context) {
        // Does nothing until setWGTContainer has been called; the Context argument is not used.
        if (mWGTContainer != null) {
            mWGTContainer.dispatchUleEvent(new UleEvent(77841));
        }
    }

    public static void endLoading() {
        if (mWGTContainer != null) {
            mWGTContainer.dispatchUleEvent(new UleEvent(77857));
        }
    }

    /**
     * Adds a network-state handler through the receiver factory, using the Context stored by init
     * rather than a caller's Context.
     */
    public static void SetConnectivityListener(
            ConnectionChangeReceiver.INetStateChangeHandler _listener) {
        ConnectionChangeReceiver.ConnectionChangeReceiverFactory.setOnStateChangeHandler(_listener,
                _context);
    }

    public static void RemoveConnectivityListener(ConnectionChangeReceiver.INetStateChangeHandler listener) {
        ConnectionChangeReceiver.ConnectionChangeReceiverFactory.removeOnStateChangeHandler(listener);
    }

    /**
     * 启服务
     * 
     * @param context
     *            当前的context
     */
    public static void startPushMsgService(Context context) {
        // Explicit intent to the push service carrying hq_device_id under "tompushmsguid", so init
        // must have set hq_device_id beforehand.
        Intent mTomPushMsgService = new Intent(context,
                TomPushMsgService.class);
        mTomPushMsgService.putExtra("tompushmsguid", hq_device_id);
        UleLog.debug("push_user_id", hq_device_id);
        context.startService(mTomPushMsgService);
        //设备信息上传
        AsyncShoppingStoreDeviceInfoService tStoreDeviceInfo = new AsyncShoppingStoreDeviceInfoService(
                config.SERVER_ULE, appinfo, user, device.deviceInfo,
                "main", config.marketId,
                device.deviceInfo.deviceinfojson(), hq_device_id, "", "",
                "", sdkcontext.DEVICETYPE, sdkcontext.VERSIONCODE);
        // The device-info upload needs config, appinfo and device from init; its errors are only
        // printed.
        try {
            tStoreDeviceInfo.getData();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 停服务
     * 
     * @param context
     *            当前的context
     */
    public static void stopPushMsgService(Context context) {
        // Stops the service through a broadcast carrying the stop-mode extra rather than through
        // stopService, so only receivers for that action react.
        Intent intent = new Intent(
                "action_stop_service");
        intent.putExtra(
                "param_stop_mode",
                "stop_mode_never_restart");
        context.sendBroadcast(intent);
    }

    public static void unRegesterBoardCast(Context context) {
        ConnectionChangeReceiver.ConnectionChangeReceiverFactory.unRegConnectionChangeReceiver(context);
    }

    public static void setAction(Action action) {
        act = action;
    }

    /**
     * Read-once: a second call returns null until setAction stores another Action.
     */
    public static Action getAction() {
        Action result = act;
        act = null;
        return result;
    }

    public static void setUnionPayReceiverActivity(String activity_name) {
        RESULT_RECEIVER_ACTIVITY = activity_name;
    }

    public static String getUnionPayReceiverActivity() {
        return RESULT_RECEIVER_ACTIVITY;
    }

    /**
     * Target for the loading show and hide events; while it is null, startLoading and endLoading
     * do nothing.
     */
    private static WGTContainer mWGTContainer = null;

    public static void setWGTContainer(WGTContainer mContainer) {
        mWGTContainer = mContainer;
    }

    /**
     * Only one Handler is kept and a new one replaces the old; after removeMainHandler, a login
     * success sends no message.
     */
    public static void setMainHandler(Handler handler) {
        mainHandler = handler;
    }

    public static void removeMainHandler() {
        mainHandler = null;
    }

    private static String username = "tester@mail.example";

    private static String userpwd = "PASSWORD_PLACEHOLDER";

    // 仅测试使用，未被调用
    private static void loginByMail() {
        AsyncShoppingLoginByMailService service = new AsyncShoppingLoginByMailService(
                config.SERVER_ULE, appinfo, user, device.deviceInfo, "",
                config.marketId, device.deviceInfo.deviceinfojson(),
                username.toString(), userpwd.toString());

        service.setLoginByMailServiceLinstener(new ShoppingLoginByMailService.LoginByMailServiceLinstener() {

            @Override
            public void Success(httptaskresult result, UserViewModle item) {
                endLoading();

                // 登陆成功，通知UI层
                user = item.UserInfo;
                if (mainHandler != null) {
                    Message msg = mainHandler.obtainMessage(USER_LOGIN);
                    mainHandler.sendMessage(msg);
                }

                // 如果邮箱跟手机的其中一项有值,则判别为是否登陆
                if ((user.userEmail != null && !user.userEmail.trim()
                        .equals(""))
                        || (user.userMobile != null && !user.userMobile.trim()
                                .equals(""))) {
                    registered = true;
                } else {
                    registered = false;
                }

            }

            @Override
            public void Start(httptaskresult result) {
                startLoading(_context);

            }

            @Override
            public void Failure(httptaskresult result) {
                endLoading();
            }
        });
        try {
            service.getData();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * 获取上一次登陆过的IMSI
     * 
     * @return IMSI
     */
    public static String getSavedImsi() {
        // Returns "" when no IMSI has been saved or preferences cannot be read.
        return getSharedPreferences(MOBILE_IMSI);
    }

    /**
     * 保存输入的手机号，以备使用
     * 
     * @param mobile
     */
    public static void saveMobileNumber(String mobile) {
        // Saves first so that setDeviceL1num can read the number back from preferences.
        setSharedPreferences(MOBILE_NUMBER, mobile);
        // 设备拿不到手机号时使用保存的手机号
        setDeviceL1num();
    }

    /**
     * @return 之前保存过的手机号
     */
    public static String getMobileNumber() {
        return getSharedPreferences(MOBILE_NUMBER);
    }

    // 设备拿不到手机号时使用保存的手机号
    private static void setDeviceL1num() {
        // Never overwrites a number the device already reports, and an empty saved number leaves
        // it unchanged; needs device from init.
        if (device.deviceInfo.getLine1num() == null
                || device.deviceInfo.getLine1num().equals("")) {
            String num = getSharedPreferences(MOBILE_NUMBER);
            if (num != null && !num.equals("")) {
                device.deviceInfo.setLine1num(num);
            }
        }
    }

    /**
     * 保存IMSI
     * 
     * @param imsi
     *            IMSI
     */
    public static void saveImsi(String imsi) {
        setSharedPreferences(MOBILE_IMSI, imsi);
    }

    /**
     * 计算本地时间与网络时间的时间差
     * 
     * @param net
     */
    public static void setTimeDiff(long net) {
        // Example: a net value of 1000500 with a local time of 1000000 gives TIME_DIFF 500, so
        // adding TIME_DIFF to System.currentTimeMillis() approximates network time.
        long local = System.currentTimeMillis();
        TIME_DIFF = net - local;

        UleLog.info("uleapp setTimeDiff", "TIME_DIFF: " + TIME_DIFF);
    }

    /**
     * Single listener slot; setting a new listener replaces the previous one.
     */
    private static OnActivityResultEventLinstener _listener;

    public static void setOnActivityResultLinstener(OnActivityResultEventLinstener listener) {
        _listener = listener;
    }

    public static void removeOnActivityResultLinstener() {
        _listener = null;
    }

    /**
     * The Intent is dropped silently when no listener is registered.
     */
    public static void onActResult(Intent data) {
        if (_listener != null) {
            _listener.onActResult(data);
        }
    }

    /**
     * Activity结果回调接口
     */
    public interface OnActivityResultEventLinstener {
        public void onActResult(Intent data);
    }
}
