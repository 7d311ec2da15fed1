/*
 * Shows the result of a payment: both amounts, a message chosen by order type, and a next-step
 * button. The constructors inflate a layout whose resource ids are looked up by name through
 * RLoader, then wire up the two buttons. Callers pass either a BigOrderDetail or an
 * OrderPaymentViewModle to showResult, which writes the amounts, sets payover and picks the next
 * button's label. Later the next button reads payover: a fully paid order goes to Index, otherwise
 * it steps back in the parent WGTContainer. showResult must run before that click, or payover is
 * still false and the click goes back.
 */
package com.norvavel.ule.android.ui.wgt;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvavel.ule.android.RLoader;
import com.norvavel.ule.android.ui.IHeaderHandler;
import com.norvavel.ule.android.ui.WGTContainer;
import com.norvavel.ule.android.ui.annotation.Lifestyle;
import com.norvavel.ule.common.domain.BigOrderDetail;
import com.norvavel.ule.common.domain.OrderPaymentViewModle;

/**
 * 支付完成
 */
@Lifestyle(life = 0, refresh = 0, trace = 0)
public class PayFinish extends RelativeLayout implements IHeaderHandler {

    private Context context = null;

    private TextView order_amount;

    private TextView pay_amont;

    private Button payfinished_nextact;

    private Button payfininished_goorderdetail;

    private TextView payfinished_msg;

    /**
     * Currency prefix, loaded once in initView and put before both amounts.
     */
    private String prermb;

    /**
     * Set only by shownexteact. It stays false until showResult has run.
     */
    private boolean payover = false;

    private OrderPaymentViewModle orderPvm;


    public final static String DES = "PayFinish";


	/**
	 * Put before every resource name given to RLoader, so "payfinished" is looked up as
	 * "com_norvavel_ule_android_lib_payfinished".
	 */
	private static final String LIB_PACKAGE_NAME = "com_norvavel_ule_android_lib_";

	private String packageName;

    public PayFinish(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // The package name must be read before initView, because every RLoader lookup there needs
        // it.
        packageName = this.context.getPackageName();
        initView();


    }

    public PayFinish(Context context) {
        super(context);
        this.context = context;
        packageName = this.context.getPackageName();
        initView();
    }

    /**
     * The layout must be inflated into this view before the findViewById calls. setHandle comes
     * last because it uses the buttons found here.
     */
    private void initView(){
        prermb = context.getString(RLoader.string(packageName, LIB_PACKAGE_NAME + "RMB_character"));
        inflate(context, RLoader.layout(packageName, LIB_PACKAGE_NAME + "payfinished"), this);
        order_amount = (TextView) findViewById(RLoader.id(packageName, LIB_PACKAGE_NAME+"payfinished_orderamount"));
        pay_amont = (TextView) findViewById(RLoader.id(packageName, LIB_PACKAGE_NAME+"payfinished_payedamount"));
        payfinished_nextact = (Button) findViewById(RLoader.id(packageName, LIB_PACKAGE_NAME+ "payfinished_nextact"));
        payfininished_goorderdetail = (Button) findViewById(RLoader.id(packageName,LIB_PACKAGE_NAME+"payfininished_goorderdetail"));
        payfinished_msg = (TextView) findViewById(RLoader.id(packageName, LIB_PACKAGE_NAME + "payfinished_msg"));
        setHandle();
    }

    private void setHandle(){
        payfinished_nextact.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(payover){
                    goIndex();  //支付已经完成，返回首页
                }else{
                    goBack();   //支付未完成，返回继续支付
                }
            }
        });

        payfininished_goorderdetail.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View paramView) {
                goOrderWGT();
            }
        });
    }

    private void goIndex() {
        // getParent is null when the view is detached, and then the click does nothing. A non-null
        // parent is cast to WGTContainer.
        WGTContainer con = (WGTContainer) getParent();
        if (con != null) {
            con.Add(Index.class);
            con.clearStack(false);
        }
    }

    private void goBack() {
        WGTContainer con = (WGTContainer) getParent();
        if (con != null) {
            con.Back();
        }
    }

    /**
     * This overload reads the amounts straight from the order detail. The next overload reads them
     * from opvm.orderInfo.
     */
    public void showResult( BigOrderDetail opvm,String ordertype){

        order_amount.setText(prermb + opvm.big_order_amount);
        pay_amont.setText(prermb +opvm.pay_amount);
        shownexteact(opvm.pay_amount, opvm.big_order_amount);
        showmsgaccord2ordertype(ordertype);
    }
    public void showResult( OrderPaymentViewModle opvm,String ordertype){

        order_amount.setText(prermb + opvm.orderInfo.big_order_amount);
        pay_amont.setText(prermb +opvm.orderInfo.pay_amount);
        shownexteact(opvm.orderInfo.pay_amount, opvm.orderInfo.big_order_amount);
        showmsgaccord2ordertype(ordertype);
    }
    
    
    /**
     * Both strings are parsed as floats and compared exactly. For example, "100.00" and "100" both
     * parse to 100.0f, so payover is true and the button invites more shopping. For "100" and
     * "80.5" it is false, and the button offers to pay more. A non-numeric amount makes
     * Float.parseFloat throw NumberFormatException.
     */
    private void shownexteact(String payamonut , String ordreamount){
        float amonut  = Float.parseFloat(ordreamount);
        float payed = Float.parseFloat(payamonut);
        payover = (amonut==payed);
        if(payover){
            payfinished_nextact.setText(context.getString(
            		RLoader.string(packageName, LIB_PACKAGE_NAME+"order_pay_finish_goshopping")));
        }else
            payfinished_nextact.setText(context.getString(
            		RLoader.string(packageName,LIB_PACKAGE_NAME+"order_pay_finish_paymore")));
    }
    
    private void showmsgaccord2ordertype(String ordertype){
        // The type is trimmed before it is compared with "2601", and a null type throws. Both
        // branches resolve the same kind of string resource: one passes the id to setText(int),
        // the other fetches the string first.
        if(ordertype.trim().equals("2601")){
            payfinished_msg.setText(RLoader.string(packageName,
            		LIB_PACKAGE_NAME+"phone_recharge_order_success_phonerecharge"));
            
        }else{
            payfinished_msg.setText(
            		this.getResources().getString(RLoader.string(packageName,
            		LIB_PACKAGE_NAME+"phone_recharge_order_success")));
        }
        
    }
    
    

    private void goOrderWGT() {

        // Adds the order list widget to the parent container.
        WGTContainer con = (WGTContainer) getParent();

        ShoppingCarMyOrderWGT v = (ShoppingCarMyOrderWGT) con
                .Add(ShoppingCarMyOrderWGT.class);

    }

	@Override
	public HeaderData HeaderData() {

		// Only the left header text is set. OnRightButtonClick below does nothing.
		HeaderData hd = new HeaderData();
        hd.Text4Left = "show";

        return hd;
	}

	@Override
	public void OnRightButtonClick(WGTContainer container, HeaderData hd) {
	}
}
