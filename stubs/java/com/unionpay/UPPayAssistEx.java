// Stand-in for the UnionPay payment plugin (outside code not served by any registry): opens the stand-in PayActivity for the order serial number; no payment is ever made.
package com.unionpay;

import android.app.Activity;
import android.content.Intent;

public class UPPayAssistEx {
    private static final int PAY_REQUEST_CODE = 10;

    /**
     * Starts payActivity for a result; the result intent carries "pay_result".
     */
    public static int startPayByJAR(Activity activity, Class<?> payActivity, String spId,
            String sysProvider, String tn, String mode) {
        Intent intent = new Intent(activity, payActivity);
        intent.putExtra("tn", tn);
        intent.putExtra("mode", mode);
        activity.startActivityForResult(intent, PAY_REQUEST_CODE);
        return 0;
    }
}
