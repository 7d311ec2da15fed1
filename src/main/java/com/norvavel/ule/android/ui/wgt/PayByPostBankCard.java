/*
 * Pays an order from a bound postal savings bank card, using a pay password plus a verification
 * code that the server issues. Construction inflates the layout, wires the buttons and starts an
 * async check for whether the user has a pay password. getData then fills in the amounts and
 * fetches the card list, which becomes radio buttons. Picking a card sets cardId_String and
 * certNo_String, requesting a code stores serialNoReq_String, and the pay button sends all of
 * these once checkOfEditText passes. Network results come back through listener callbacks and are
 * kept in the instance fields these steps share.
 */
package com.norvavel.ule.android.ui.wgt;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norvavel.ule.android.RLoader;
import com.norvavel.ule.android.sdkcontext;
import com.norvavel.ule.android.ui.IHeaderHandler;
import com.norvavel.ule.android.ui.WGTContainer;
import com.norvavel.ule.android.ui.annotation.Lifestyle;
import com.norvavel.ule.android.ui.annotation.Sent2Back;
import com.norvavel.ule.android.ui.annotation.UleEventEntry;
import com.norvavel.ule.android.ui.annotation.authenticate;
import com.norvavel.ule.android.util.String2Double;
import com.norvavel.ule.api.httptaskresult;
import com.norvavel.ule.api.service.ShoppingGetBankCardsService;
import com.norvavel.ule.api.service.ShoppingPayBankService;
import com.norvavel.ule.api.service.ShoppingPayCodeBankCardService;
import com.norvavel.ule.api.service.ShoppingPayPwdExistService;
import com.norvavel.ule.api.service.android.AsyncShoppingGetBankCardsService;
import com.norvavel.ule.api.service.android.AsyncShoppingPayBankService;
import com.norvavel.ule.api.service.android.AsyncShoppingPayCodeBankCardService;
import com.norvavel.ule.api.service.android.AsyncShoppingPayPwdExistService;
import com.norvavel.ule.common.domain.BigOrderDetail;
import com.norvavel.ule.common.domain.CodeBankPostModle;
import com.norvavel.ule.common.domain.PostCard;
import com.norvavel.ule.common.domain.PostCardsModle;
import com.norvavel.ule.common.domain.ResultHaspwdModle;
import com.norvavel.ule.common.domain.ResultViewModle;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers the widget with its container; the annotations name OnUleEvent and Sent2Back by
 * string, so those strings must be updated if the methods are renamed.
 */
@UleEventEntry(methodName = "OnUleEvent")
@authenticate(aut = true)
@Sent2Back(methodName = "Sent2Back")
@Lifestyle(life = 0, trace = 0, refresh = 2)

public class PayByPostBankCard extends RelativeLayout implements IHeaderHandler{

    public final static int ID = 1200003;
    public static final String DES = "PayByPostBankCard";
    /**
     * Prefix added to every resource name passed to RLoader together with the host packageName, so
     * "v20post_pay" is looked up as "com_norvavel_ule_android_lib_v20post_pay".
     */
    private static final String LIB_PACKAGE_NAME = "com_norvavel_ule_android_lib_";
    private String packageName;

    /**
     * Cards from the last card-list response; the ids of the radio buttons are positions in this
     * list.
     */
    private List<PostCard> list = new ArrayList<PostCard>();
    private RadioGroup radioGroup;
    private EditText password_EditText;
    private TextView money_TextView,paymoney_TextView;
    private Button button;
    private EditText getcheck_editText;
    private Button getcheck_button;
    private Button button_setpwd;
    private Button button_bindpostcard;
    private TextView textView_findpassword;

    private String password_String;
    private String getcheck_String;
    /**
     * Empty string means the step that fills this value has not happened yet; checkOfEditText and
     * the code button test for that.
     */
    private String cardId_String = "";
    private String orderId_String = "";
    private String amount_String = "";
    private String certNo_String = "";
    private String serialNoReq_String = "";
    /**
     * Stays null until a password check succeeds with returnCode 0.
     */
    private Boolean hasulepaypwd;
    /**
     * Starts as SUCCESS and is changed only by the callbacks of checkifhaspaypwd; the password
     * field's click handler reads it.
     */
    private passwordState payPasswordState = passwordState.SUCCESS;
    private enum passwordState{
        SUCCESS,
        FAILNET,
        FAILPASS
    };

    /**
     * Set by getData and read when a payment succeeds, so getData must come before any payment.
     */
    private BigOrderDetail order;
    private Context context;

    /**
     * Both constructors run initView, so the password check starts as soon as the widget is built.
     */
    public PayByPostBankCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        packageName = context.getPackageName();
        initView();
    }

    public PayByPostBankCard(Context context) {
        super(context);
        this.context = context;
        packageName = context.getPackageName();
        initView();
    }

    private void initView() {
        // Passing this as the root attaches the layout to this RelativeLayout, which is what lets
        // the findViewById calls below find the widgets.
        inflate(context, RLoader.layout(packageName, LIB_PACKAGE_NAME + "v20post_pay"), this);

        radioGroup = (RadioGroup) findViewById(RLoader.id(packageName, LIB_PACKAGE_NAME + "post_pay_password_rg"));

        textView_findpassword = (TextView) findViewById(RLoader.id(packageName, LIB_PACKAGE_NAME + "post_pay_findpassword"));
        textView_findpassword.setOnClickListener(onClickListener);

        money_TextView = (TextView) findViewById(RLoader.id(packageName, LIB_PACKAGE_NAME + "post_pay_tv_money"));

        paymoney_TextView = (TextView) findViewById(RLoader.id(packageName, LIB_PACKAGE_NAME + "post_pay_tv_paymoney"));

        password_EditText = (EditText) findViewById(RLoader.id(packageName, LIB_PACKAGE_NAME + "post_pay_password"));
        password_EditText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // SUCCESS does nothing, FAILNET retries the server check, and FAILPASS only tells
                // the user to set a pay password.
                switch (payPasswordState)
                {
                    case FAILNET:
                    {
                        Toast.makeText(context,"获取卡绑定信息失败，现在重新尝试",Toast.LENGTH_SHORT).show();
                        checkifhaspaypwd();
                    }
                    break;
                    case FAILPASS:
                    {
                        Toast.makeText(context,"请设置支付密码",Toast.LENGTH_SHORT).show();
                    }
                    break;
                    default:
                    {

                    }
                    break;
                }
            }
        });

        getcheck_editText = (EditText) findViewById(RLoader.id(packageName, LIB_PACKAGE_NAME + "post_pay_password_getcheck"));

        button = (Button) findViewById(RLoader.id(packageName, LIB_PACKAGE_NAME + "post_pay_password_button"));
        // The pay button and the code button share clickListener, which tells them apart by view
        // id.
        button.setOnClickListener(clickListener);

        getcheck_button = (Button) findViewById(RLoader.id(packageName, LIB_PACKAGE_NAME + "post_pay_password_getcheck_button"));
        getcheck_button.setOnClickListener(clickListener);

        button_setpwd = (Button) this.findViewById(RLoader.id(packageName, LIB_PACKAGE_NAME + "post_pay_set_ulepwd"));
        button_setpwd.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                goSetUlePWD();
            }
        });

        button_bindpostcard = (Button) this.findViewById(RLoader.id(packageName, LIB_PACKAGE_NAME + "post_pay_bind"));
        button_bindpostcard.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                goBindPostBankCard();
            }
        });

        Log.w("PayByPostBankCard init ", "before check if has pay pwd");
        // Runs before getData has supplied an order, so the password state may arrive before or
        // after the card list.
        checkifhaspaypwd();
        Log.w("PayByPostBankCard init ", "after check if has pay pwd");
    }

    /**
     * Asks the server whether the user has a pay password and records the answer in hasulepaypwd
     * and payPasswordState; it runs on construction, on event 513 and on a password-field click
     * after a network failure.
     */
    private void checkifhaspaypwd()
    {
        final AsyncShoppingPayPwdExistService _hasPayPwdService = new AsyncShoppingPayPwdExistService(sdkcontext.config.SERVER_ULE, sdkcontext.appinfo,
                sdkcontext.user, sdkcontext.device.deviceInfo, sdkcontext.msgid + "", sdkcontext.config.marketId,
                sdkcontext.device.deviceInfo.deviceinfojson(), sdkcontext.user.userID, sdkcontext.device.deviceInfo.getSessionID());
        _hasPayPwdService.setPayPwdExistServiceLinstener(new ShoppingPayPwdExistService.PayPwdExistServiceLinstener() {

            @Override
            public void Success(httptaskresult result, ResultHaspwdModle item) {
                sdkcontext.endLoading();
                // A returnCode other than 0 is treated like a network failure, so the next click
                // on the password field retries.
                if(item.returnCode == 0)
                {
                    hasulepaypwd = item.isSetPaymentPwd;
                    // With no pay password the field is disabled and the set-password button is
                    // shown; with one, the reverse.
                    password_EditText.setEnabled(hasulepaypwd);
                    button_setpwd.setVisibility(hasulepaypwd?GONE:VISIBLE);
                    payPasswordState = hasulepaypwd?passwordState.SUCCESS:passwordState.FAILPASS;
                }
                else {
                    payPasswordState = passwordState.FAILNET;
                }
            }

            @Override
            public void Start(httptaskresult result) {
                sdkcontext.startLoading(context);
            }

            @Override
            public void Failure(httptaskresult result) {
                payPasswordState = passwordState.FAILNET;
                sdkcontext.endLoading();
            }
        });
        // An exception thrown while starting the request is only printed, which leaves
        // payPasswordState unchanged.
        try {
            Log.w("PayByPostBankCard", "before get data");
            _hasPayPwdService.getData();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Opens SetUlePayPassword only when the last check said no password is set; the container is
     * the parent view, and with no parent nothing happens.
     */
    private void goSetUlePWD() {
        if (!hasulepaypwd) {
            WGTContainer container = (WGTContainer) getParent();
            if (container != null) {
                container.Add(SetUlePayPassword.class);
            }
        }
    }

    /**
     * Takes the order to pay, shows the full amount and the amount to pay, and keeps the order id
     * and that amount for the code and pay requests. A null order skips the display, but the card
     * list is still fetched.
     */
    public void getData(BigOrderDetail bigOrder) {
        order = bigOrder;
        if (order != null) {
            money_TextView.setText(String.valueOf(new StringBuilder(context.getString(RLoader.string(packageName, LIB_PACKAGE_NAME + "RMB_character"))).append(order.big_order_amount)));
            // The value String2Double.sub derives from big_order_amount and pay_amount; it is both
            // shown and sent as the amount for the code and the payment.
            double amount_float = String2Double.sub(order.big_order_amount, order.pay_amount);
            paymoney_TextView.setText(String.valueOf(new StringBuilder(context.getString(RLoader.string(packageName, LIB_PACKAGE_NAME + "RMB_character"))).append(String.valueOf(amount_float))));
            orderId_String = order.esc_orderid;
            amount_String = String.valueOf(amount_float);
        }
        getcardlist();
    }
    //绑定监听器
    private OnClickListener clickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {

            // The code can be requested only after a card is picked, since the request is tied to
            // the card id and the amount.
            if (v.getId() == RLoader.id(packageName, LIB_PACKAGE_NAME + "post_pay_password_getcheck_button")) {
                if (!cardId_String.trim().equals("")) {

                    setgetCodeForPayByBankCardService(cardId_String, amount_String);

                } else {
                    sdkcontext.openToast(context, "请选择银行卡");

                }
            } else if (v.getId() == RLoader.id(packageName, LIB_PACKAGE_NAME + "post_pay_password_button")) {
                if (checkOfEditText()) {
                    // Sends order id, amount, serial number, card id and cert number;
                    // checkOfEditText has just stored the password and code fields that the
                    // request also reads.
                    setpayByBankCardService(orderId_String, amount_String, serialNoReq_String,cardId_String, certNo_String);
                }
            }
        }
    };
    /**
     * Handles the find-password link by adding FindPayPwd to the parent container.
     */
    private OnClickListener onClickListener = new OnClickListener() {

        public void onClick(View v) {
            WGTContainer container = (WGTContainer) getParent();
            if (container != null) {
                container.Add(FindPayPwd.class);
            }
        }
    };

    /**
     * Dispatched by the container: 513 reruns the password check, 514 and 1026 both send event
     * 3073 carrying this class's name, 2049 opens the set-password screen, and other events are
     * ignored.
     */
    public void OnUleEvent(WGTContainer container, UleEvent event) {
        switch (event.Event) {
            case 513: {
                checkifhaspaypwd();
            }
            break;
            case 514:
            case 1026: {
                //把自己删除
                container.dispatchUleEvent(new UleEventWGT(
                        3073, this.getClass().getName()));
            }
            break;
            case 2049:
            {
                goSetUlePWD();
            }
            break;
            default: {
            }
            break;
        }

    }

    //验证
    private boolean checkOfEditText() {
        // Checks run in order and stop at the first one that fails, so an empty password is
        // reported before a missing code, card or serial number.
        password_String = password_EditText.getText().toString().trim();
        if (password_String.equals("")) {
            sdkcontext.openToast(context, "密码不能为空");
            return false;
        }
        getcheck_String = getcheck_editText.getText().toString().trim();
        if (getcheck_String.equals("")) {
            sdkcontext.openToast(context, "验证码不能为空");
            return false;
        }
        if (cardId_String.trim().equals("")) {
            sdkcontext.openToast(context, "请选择银行卡");
            return false;
        }
        if (serialNoReq_String.trim().equals("")) {
            sdkcontext.openToast(context, "请先获取验证码");
            return false;
        }
        return true;
    }

    //填入数据部分
    private void showcards(PostCardsModle item) {
        // Clears the old buttons so that loading the list again does not add duplicates.
        radioGroup.removeAllViews();
        list = item.cardsInfo;
        int size = item.cardsInfo.size();

        for (int i = 0; i < size; i++) {
            RadioButton view = new RadioButton(context);
            String cardNoString = list.get(i).cardNo;
            // Masks the middle of the card number: for "1111222233334444", substring(6, 12) is
            // "223333", so the text becomes "111122* **** **** 4444".
            String snoString = cardNoString.substring(6, cardNoString.length()-4);
            cardNoString = cardNoString.replace(snoString, "* **** **** ");
            view.setText(new StringBuilder("卡  号：").append(cardNoString).append("\n")
                    .append("手机号：").append(list.get(i).mobileNumber));
            view.setTextColor(Color.BLACK);
            // The id is the list index, which lets getCardInfo use checkedId directly as a
            // position in list.
            view.setId(i);
            radioGroup.addView(view);
        }

        // The listener is attached after the buttons are added, so it is only called for choices
        // the user makes.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                getCardInfo(checkedId);
            }
        });
    }

    private void getCardInfo(int postion) {
        // Keeps the card id and cert number of the chosen card; the code request and the payment
        // both read them from these fields.
        cardId_String = list.get(postion).cardId;
        certNo_String = list.get(postion).certNo;
    }
    /**
     * 获取银行卡支付验证码
     *
     * @param cardId
     * @param amount
     */
    private void setgetCodeForPayByBankCardService(String cardId, String amount) {
        // Requests a verification code for the chosen card and amount; on success the serial
        // number returned is what the later pay request must carry.
        AsyncShoppingPayCodeBankCardService bankCardService = new AsyncShoppingPayCodeBankCardService(sdkcontext.config.SERVER_ULE,
                sdkcontext.appinfo, sdkcontext.user, sdkcontext.device.deviceInfo, sdkcontext.msgid + "",
                sdkcontext.config.marketId, sdkcontext.device.deviceInfo.deviceinfojson(), sdkcontext.user.userID, cardId, amount);

        bankCardService.setPayCodeBankCardServiceLinstener(new ShoppingPayCodeBankCardService.PayCodeBankCardServiceLinstener() {

            @Override
            public void Success(httptaskresult result, CodeBankPostModle item) {
                sdkcontext.endLoading();
                if (item.returnCode == 0) {
                    // Without this serial number checkOfEditText refuses to pay and asks for a
                    // code first.
                    serialNoReq_String = item.payApySerNo;
                } else {
                    setFailureDialog(item);
                }
            }

            @Override
            public void Start(httptaskresult result) {
                sdkcontext.startLoading(context);
            }

            @Override
            public void Failure(httptaskresult result) {
                // A network failure only hides the loading indicator; no message is shown and the
                // serial number keeps its earlier value.
                sdkcontext.endLoading();
            }
        });
        try {
            bankCardService.getData();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 使用银行卡支付
     *
     * @param orderId         订单号
     * @param amount          支付金额
     * @param serialNoReq     支付流水号
     * @param cardId          选中的卡Id
     */
    private void setpayByBankCardService(String orderId, String amount, String serialNoReq,String cardId,String certNo) {
        // Reads getcheck_String and password_String from fields, which checkOfEditText sets just
        // before this is called.
        ShoppingPayBankService.BankPayOrderInfo bankPayInfo = new ShoppingPayBankService.BankPayOrderInfo(sdkcontext.user.userID, orderId, amount, serialNoReq,  cardId, getcheck_String, certNo, password_String);
        AsyncShoppingPayBankService byBankCardService = new AsyncShoppingPayBankService(sdkcontext.config.SERVER_ULE,
                sdkcontext.appinfo, sdkcontext.user, sdkcontext.device.deviceInfo, sdkcontext.msgid + "",
                sdkcontext.config.marketId, sdkcontext.device.deviceInfo.deviceinfojson(),bankPayInfo);

        byBankCardService.setPayBankServiceLinstener(new ShoppingPayBankService.PayBankServiceLinstener() {

            @Override
            public void Success(httptaskresult result, ResultViewModle item) {
                sdkcontext.endLoading();
                if (item.returnCode == 0) {
                    // A returnCode of 0 is the only case treated as a paid order; any other code
                    // shows the server's message.
                    payByBankCardServiceSuccess(result, item);
                } else {
                    setFailureDialog(item);
                }
            }

            @Override
            public void Start(httptaskresult result) {
                sdkcontext.startLoading(context);
            }

            @Override
            public void Failure(httptaskresult result) {
                sdkcontext.endLoading();
            }
        });
        try {
            byBankCardService.getData();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Shows the server message with everything from the first "[" onward removed; "Card declined
     * [x]" becomes "Card declined ", and a message without a bracket is shown whole.
     */
    private void setFailureDialog(ResultViewModle item) {
        String replace_str = item.returnMessage;
        int bracketIndex = replace_str.indexOf("[");
        int end = bracketIndex < 0 ? replace_str.length() : replace_str.indexOf("[");
        replace_str = replace_str.substring(0, end);
        sdkcontext.openOptionsDialog(getContext(), getContext().getString(RLoader.string(packageName, LIB_PACKAGE_NAME + "prompting")), replace_str, null);
    }

    /**
     * 获取银行卡列表
     *
     */
    private void getcardlist() {
        // Fetches the user's bound cards; an empty or null list sends the user to the bind-card
        // screen instead of showing choices.
        AsyncShoppingGetBankCardsService bankCardsService = new AsyncShoppingGetBankCardsService(sdkcontext.config.SERVER_ULE,
                sdkcontext.appinfo, sdkcontext.user, sdkcontext.device.deviceInfo, sdkcontext.msgid + "",
                sdkcontext.config.marketId, sdkcontext.device.deviceInfo.deviceinfojson(), sdkcontext.user.userID);

        bankCardsService.setGetBankCardsServiceLinstener(new ShoppingGetBankCardsService.GetBankCardsServiceLinstener() {

            @Override
            public void Success(httptaskresult result, PostCardsModle item) {
                sdkcontext.endLoading();
                if (item.returnCode == 0) {
                    //显示银行卡列表
                    if (item.cardsInfo != null && item.cardsInfo.size() > 0) {
                        showcards(item);
                    } else {
                        Toast.makeText(context, "你还没有绑定邮政储蓄卡,绑定一个吧", Toast.LENGTH_SHORT).show();
                        goBindPostBankCard();
                    }
                } else {
                    setFailureDialog(item);
                }
            }

            @Override
            public void Start(httptaskresult result) {
                sdkcontext.startLoading(context);
            }

            @Override
            public void Failure(httptaskresult result) {
                sdkcontext.endLoading();
            }
        });
        try {
            bankCardsService.getData();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the bind-card screen to the parent container and calls getData on the view that Add
     * returns, if it is not null.
     */
    private void goBindPostBankCard() {
        WGTContainer container = (WGTContainer) getParent();
        if (container != null) {
            BindPostBankCardEx view = (BindPostBankCardEx) container.Add(BindPostBankCardEx.class);
            if (view != null) {
                view.getData();
            }
        }
    }

    private void payByBankCardServiceSuccess(httptaskresult result, ResultViewModle item) {
        // Marks the order as fully paid before passing it on, so PayFinish and the event receive
        // the full amount.
        order.pay_amount = order.big_order_amount;
        WGTContainer container = (WGTContainer) getParent();
        if (container != null) {
            //转发事件
            container.dispatchUleEvent(new UleEventOrderPay(1026, String.valueOf(order.order_id), order.big_order_amount, order.big_order_amount));
            //添加控件
            PayFinish view = (PayFinish) container.Add(PayFinish.class);
            // The view that Add returns is cast and used at once to show the result for this order
            // and its type.
            view.showResult(order, order.order_type);
        }
    }

    @Override
    public HeaderData HeaderData() {
        // Only Text4Left is set; the header's other fields keep their defaults.
        HeaderData data = new HeaderData();
        data.Text4Left = "show";
        return data;
    }

    @Override
    public void OnRightButtonClick(WGTContainer container, HeaderData data) {
    }

    /**
     * Called by name through the Sent2Back annotation; it hides the keyboard as the widget is sent
     * back.
     */
    public void Sent2Back() {
        hideSoftKeyword();
    }


    /**
     * Needs the context to be an Activity so it can find the focused view, whose window token is
     * used to hide the soft keyboard; with no focused view it does nothing.
     */
    private void hideSoftKeyword() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        View v = ((Activity) getContext()).getCurrentFocus();
        if (v != null) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }


}
