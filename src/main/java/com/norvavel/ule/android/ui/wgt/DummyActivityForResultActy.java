/*
 * Hosts the UnionPay payment control so that its result can be received here. onCreate starts a
 * payment with the tn_number extra only when request_code_key equals Main.REQUEST_UNION_PAY.
 * onActivityResult forwards the returned intent to sdkcontext.onActResult and then finishes this
 * activity.
 */
package com.norvavel.ule.android.ui.wgt;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.norvavel.ule.android.sdkcontext;
import com.unionpay.UPPayAssistEx;
import com.unionpay.uppay.PayActivity;

/**
 * <p>
 * 通过UPPayAssistEx.startPayByJAR启动银联支付控件，<br />
 * 并接收其回调，将支付结果转交给sdkcontext。
 * <p>
 */
public class DummyActivityForResultActy extends Activity
{
    sdkcontext uleappcontext;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Intent i = getIntent();
        // A missing key falls back to Main.REQUEST_READBARCODE, so no payment starts unless the
        // caller set REQUEST_UNION_PAY.
        int requestCode = i.getIntExtra("request_code_key", Main.REQUEST_READBARCODE);

        if (requestCode == Main.REQUEST_UNION_PAY)
        {
            String tn = i.getStringExtra("tn_number");
            UPPayAssistEx.startPayByJAR(this, PayActivity.class, null, null, tn, MODE_TYPE);
        }
    }

    public static final String UNIONPAY_BETA = "01";
    public static final String UNIONPAY_PRD = "00";
    /**
     * Passed as the mode argument of startPayByJAR.
     */
    private static final String MODE_TYPE = UNIONPAY_PRD;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.d("DummyActivityForResultActy", "resultCode: " + resultCode);
        if (data != null)
        {
            Bundle bundle = data.getExtras();
            String result = bundle.getString("pay_result");
            // Only results that carry pay_result are tagged with REQUEST_UNION_PAY, under the same
            // key onCreate reads, before being handed on. A null intent skips the handoff, but
            // finish still runs.
            if (result != null) {
                data.putExtra("request_code_key", Main.REQUEST_UNION_PAY);
            }

            sdkcontext.onActResult(data);
        }
        // 销毁
        finish();
    }
}
