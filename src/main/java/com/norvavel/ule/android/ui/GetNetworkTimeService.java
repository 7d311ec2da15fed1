package com.norvavel.ule.android.ui;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.norvavel.ule.android.net.GetCurrentNetworkTimeTask;
import com.norvavel.ule.android.sdkcontext;

public class GetNetworkTimeService extends Service 
{
    /**
     * The task reports what == 1 with the network time (a Long) in obj, or what == 0 when no value
     * was obtained. TIMEDIFF keeps the last difference. Both paths stop the service.
     */
    private Handler handler = new Handler()
    {
		@Override
		public void handleMessage(Message msg) 
		{
            if(msg.what == GetCurrentNetworkTimeTask.MSG_SUCCESS)
            {
                long time =(Long) msg.obj;
                sdkcontext.setTimeDiff(time);//更新本地网络时间差
                sdkcontext.setSharedPreferences(TIMEDIFF, sdkcontext.TIME_DIFF+"");//更新到sharedPreferences
                stopSelf();
            }else if(msg.what == GetCurrentNetworkTimeTask.MSG_FAILURE)
            {
            	// An empty stored value means a difference of 0. Otherwise the stored text must
            	// parse as a long.
            	long time = "".equals(sdkcontext.getSharedPreferences(TIMEDIFF))
								?0:new Long(sdkcontext.getSharedPreferences(TIMEDIFF));
            	sdkcontext.TIME_DIFF = time;//沿用上一次差值
            	stopSelf();
            }
        }
        
    };

	@Override
	public IBinder onBind(Intent intent) 
	{
		return null; 
	}
	
    @Override  
    public int onStartCommand(Intent intent, int flags, int startId) {  
       new GetCurrentNetworkTimeTask(handler).start();
       return super.onStartCommand(intent, flags, startId); 
          
    }  
	
	private static final String TIMEDIFF = "TIMEDIFF";//存储得到的时间差对应的ＫＥＹ值

}
