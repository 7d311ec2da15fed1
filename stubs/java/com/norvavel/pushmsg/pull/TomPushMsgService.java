// Stand-in for the push message library's service (outside code not served by any registry): keeps the user id it was started with and stops on the "action_stop_service" broadcast; it polls nothing.
package com.norvavel.pushmsg.pull;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

public class TomPushMsgService extends Service {
    public static final String EXTRA_UID = "tompushmsguid";
    public static final String ACTION_STOP_SERVICE = "action_stop_service";

    /** The user id from the last start. */
    public String uid;

    private BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            stopSelf();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(stopReceiver, new IntentFilter(ACTION_STOP_SERVICE));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        uid = intent.getStringExtra(EXTRA_UID);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(stopReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
