/*
 * Abstract activity base that hides the window title, logs each lifecycle step, and forwards
 * start, resume, pause and stop to an optional IActivityStateHandler registered through
 * setComponent. It builds a centred custom-layout toast and keeps the latest one so onPause can
 * cancel it. It also reads a serialized Action from the intent extra ULE_Action.
 */
package com.norvavel.ule.android.ui.wgt;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.norvavel.ule.android.RLoader;
import com.norvavel.ule.android.ui.Action;

/**
 * 基类，提供通用功能（Toast）
 */
public abstract class Base extends Activity {
    /**
     * Null until setComponent is called; every forwarding callback checks for null first.
     */
    private IActivityStateHandler asthd = null;

    public void setComponent(IActivityStateHandler component) {
        this.asthd = component;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Android accepts requestWindowFeature only before content is set, so subclasses must call
        // this onCreate before setContentView.
        super.onCreate(savedInstanceState);
        // ~~~ 没有标题
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Log.w(this.toString(), "onCreate~~~");
    }

    private Toast toast = null;

    /**
     * Builds a new toast on each call from the toastbackground layout; icon is a drawable resource
     * id. The stored reference is replaced, so onPause cancels only the latest toast.
     */
    public Toast ToastShow(int icon, String strToast) {
        LayoutInflater inflater = getLayoutInflater();

        View layout = inflater.inflate(RLoader.layout(getPackageName(),
                "com_norvavel_ule_android_lib_toastbackground"), null);

        ImageView image = (ImageView) layout.findViewById(RLoader.id(
                getPackageName(), "com_norvavel_ule_android_lib_customertoast_icon"));
        image.setImageResource(icon);
        TextView text = (TextView) layout.findViewById(RLoader.id(
                getPackageName(), "com_norvavel_ule_android_lib_customertoast_text"));
        text.setText(strToast);
        toast = new Toast(getApplicationContext());

        toast.setGravity(Gravity.CENTER, 0, 0);
        // 弹出时间
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
        return toast;
    }

    @Override
    protected void onRestart()
    {
        // Forwards as onStart, and Android then calls onStart too, so after a restart the
        // handler's onStart is reached twice.
        super.onRestart();
        Log.w(this.toString(), "start onRestart~~~");
        if (asthd != null)
            asthd.onStart();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.w(this.toString(), "start onStart~~~");
        if (asthd != null)
            asthd.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.w(this.toString(), "start onResume~~~");
        if (asthd != null)
            asthd.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.w(this.toString(), "start onPause~~~");
        if (asthd != null)
            asthd.onPause();
        // Cancels the long toast so it does not stay on screen after the activity leaves the
        // foreground.
        if (toast != null) toast.cancel();
    }

    @Override
    public void onDestroy() {
        Log.w(this.toString(), "start onDestroy~~~");
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.w(this.toString(), "start onStop~~~");
        if (asthd != null)
            asthd.onStop();
    }

    /**
     * 取得和Activity相关的输以参数区间
     */
    protected Action getintentdata() {
        // The extra is removed after reading, so a later call on the same intent returns null; a
        // missing extra gives null, and a failed cast is caught and also gives null.
        Intent intent = getIntent();
        Action act = null;
        try {
            act = (Action) intent.getSerializableExtra("ULE_Action");
            intent.removeExtra("ULE_Action");
        } catch (Exception e) {
            act = null;
        }
        intent.removeExtra("ULE_Action");
        return act;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent lets getintentdata read the newest intent's extras instead
        // of those of the launching one.
        this.setIntent(intent);
    }

}
