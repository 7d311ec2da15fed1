/*
 * Sends the inherited HQ order-creation request on a background task and wraps it with a two-level
 * cache, timed retries and cache settings read from a properties resource. execute starts a
 * runablehttptask4ule that reports through the _hd Handler. OnHttpTaskEvent turns the reported
 * events into calls to Start, Progress, Error or Complete. Error either posts a delayed
 * TASK_RETY_MSG back to _hd, which calls getData again, or reports Failure when myExpired is
 * false. getCache looks in memory, then in the database, delivering hits through Complete, and
 * saveToCache stores each result it is given in both places.
 */
package com.norvavel.ule.api.service.android;

import android.os.Handler;
import android.os.Message;

import com.norvavel.ule.api.Configitem;
import com.norvavel.ule.api.cache.DataMemoryCacheProvider;
import com.norvavel.ule.api.cache.android.CacheDatabaseObj;
import com.norvavel.ule.api.cache.android.DataDbCacheProvider;
import com.norvavel.ule.api.httptaskException;
import com.norvavel.ule.api.httptaskresult;
import com.norvavel.ule.api.service.ShoppingHQCreateOrderService;
import com.norvavel.ule.api.task.BseHttpTask;
import com.norvavel.ule.api.task.android.runablehttptask4ule;
import com.norvavel.ule.common.domain.AppInfo;
import com.norvavel.ule.common.domain.DeviceInfo;
import com.norvavel.ule.common.domain.UserInfo;
import com.norvavel.ule.util.UleLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class AsyncShoppingHQCreateOrderService extends
        ShoppingHQCreateOrderService
{
    private static final String TAG = "AsyncShoppingHQCreateOrderService";
    public AsyncShoppingHQCreateOrderService( String Server, AppInfo app,
            UserInfo user, DeviceInfo device, String clm_id, String market_id,
            String base_info, HQOrderInfo order_info, String channel )
    {
        super( Server, app, user, device, clm_id, market_id, base_info,
                order_info, channel );
    }
    
    /*
     * 按类名从配置文件读取缓存设置
     */
    @Override
    protected void setCacheByProperties( )
    {
        // The resource path is resolved from the classpath root. If load throws IOException, the
        // trace is printed and p stays empty, so the default value below is used.
        Properties p = new Properties( );
        InputStream is = getClass( ).getResourceAsStream(
                "/assets/uleapi.properties" );
        try
        {
            p.load( is );
        }
        catch ( IOException e )
        {
            e.printStackTrace( );
        }
        finally
        {
            if ( is != null )
            {
                try
                {
                    is.close( );
                }
                catch ( IOException e )
                {
                    e.printStackTrace( );
                }
            }
        }
        // The key is the runtime class's full name, so a subclass reads its own entry. The default
        // applies whenever that key is missing.
        cache = p.getProperty( this.getClass( ).getName( ),
                "0#-1#0" );
    }
    
    @Override
    protected void execute( Configitem config )
    {
        try
        {
            // Passing this object's Handler routes every task event back to _hd. A failure to
            // build the task is only printed, so no listener callback follows from here.
            runablehttptask4ule task = new runablehttptask4ule(
                    getExcecutor( ), GetHttpTaskHandler( ), config );
            task.start( );
        }
        catch ( httptaskException e )
        {
            e.printStackTrace( );
        }
    }
    
    @Override
    public void Error( httptaskresult result )
    {
        // 是否继续尝试执行
        if ( _retryAble && _count > 0 )
        {
            // One retry is consumed per error. Starting from _count 3, three errors each schedule
            // a retry (3, 2, 1 down to 0), and the fourth error reaches the listener branch.
            _count--;
            final Timer timer = new Timer( );
            timer.schedule( new TimerTask( )
            {
                
                @Override
                public void run( )
                {
                    // The timer is cancelled before posting. Timer lets the running task finish,
                    // so the retry message is still sent and the timer thread then ends.
                    timer.cancel( );
                    try
                    {
                        Message msg = _hd.obtainMessage( TASK_RETY_MSG );
                        _hd.sendMessage( msg );
                    }
                    catch ( Exception e )
                    {
                        e.printStackTrace( );
                    }
                }
            }, _delay );
        }
        else if ( serviceLinstener != null )
        {
            // With myExpired set, the listener gets no Failure after retries run out.
            if ( !myExpired )
            {
                serviceLinstener.Failure( result );
            }
        }
    }
    
    @Override
    protected boolean getCache( String key )
    {
        try
        {
            HashMap<String, httptaskresult> temp = DataMemoryCacheProvider
                    .get( key );
            if ( temp != null )
            {
                Set<String> keys = temp.keySet( );
                // The memory entry is read as a map from an expiry string to a result, and only
                // its first key is used. An empty map throws from next(), which the catch turns
                // into a database lookup.
                String expired = keys.iterator( ).next( );
                httptaskresult tempResult = temp.get( expired );
                if ( tempResult != null )
                {
                    if ( isExpired( expired ) )
                    {
                        DataMemoryCacheProvider.remove( key );
                        // An expired memory entry is removed first, so the database alone decides
                        // this call's result.
                        return getFromDb( key );
                    }
                    else
                    {
                        UleLog.info( TAG, "GET data from memory cache" );
                        Complete( tempResult );
                        return true;
                    }
                }
            }
        }
        catch ( Exception e )
        {
            e.printStackTrace( );
        }
        return getFromDb( key );
    }
    
    /**
     * Rebuilds a httptaskresult from the stored row's body, encoding, length, type, code and
     * message. It returns true only when a row exists and isExpired rejects its expiry; an expired
     * row is deleted and false is returned.
     */
    private boolean getFromDb( String key )
    {
        CacheDatabaseObj obj = DataDbCacheProvider.get( key );
        if ( obj != null )
        {
            httptaskresult tempResult = new httptaskresult( config, obj.data );
            tempResult.contentEncode = obj.encode;
            tempResult.contentLength = obj.length;
            tempResult.contentType = obj.type;
            tempResult.responseCode = obj.ret_code;
            tempResult.Message = obj.msg;
            if ( isExpired( String.valueOf( obj.expired ) ) )
            {
                DataDbCacheProvider.remove( key );
                return false;
            }
            else
            {
                UleLog.info( TAG, "GET data from database cache" );
                Complete( tempResult );
                // The inherited saveToCache is called directly, bypassing this class's override,
                // so a row read from the database is not written back to it.
                super.saveToCache( obj.expired, tempResult );
                return true;
            }
        }
        
        return false;
    }
    
    @Override
    protected void saveToCache( long expired, httptaskresult data )
    {
        super.saveToCache( expired, data );
        saveToDb( expired, data );
    }
    
    private void saveToDb( long expired, httptaskresult data )
    {
        CacheDatabaseObj obj = new CacheDatabaseObj( );
        // A non-String response makes this cast throw ClassCastException. The row goes to update
        // when myExpired is set, otherwise to put.
        obj.data = (String) data.Response;
        obj.key = key;
        obj.expired = expired;
        obj.ret_code = data.responseCode;
        obj.msg = data.Message;
        obj.length = data.contentLength;
        obj.type = data.contentType;
        obj.encode = data.contentEncode;
        if ( myExpired )
            DataDbCacheProvider.update( obj );
        else
            DataDbCacheProvider.put( obj );
    }
    
    // 2046：重试请求；100：任务事件
    private Handler _hd = new Handler( )
    {
        
        @Override
        public void handleMessage( Message message )
        {
            super.handleMessage( message );
            if ( message.what == TASK_RETY_MSG )
            {
                try
                {
                    getData( );
                }
                catch ( Exception e )
                {
                    e.printStackTrace( );
                }
            }
            else if ( message.what == BseHttpTask.MSG_HTTPTASK_EVENT )
            {
                OnHttpTaskEvent( message );
            }
        }
    };
    
    public Handler GetHttpTaskHandler( )
    {
        return _hd;
    }
    
    private void OnHttpTaskEvent( Message message )
    {
        // arg1 holds the event kind and obj the result. Any arg1 that matches none of the four
        // cases is dropped without a callback.
        httptaskresult result = (httptaskresult) message.obj;
        switch ( message.arg1 )
        {
            case BseHttpTask.EVENT_START:
                Start( result );
                break;
            case BseHttpTask.EVENT_PROGRESS:
                Progress( result );
                break;
            case BseHttpTask.EVENT_ERROR:
                Error( result );
                break;
            case BseHttpTask.EVENT_COMPLETE:
                Complete( result );
                break;
        }
    }
    
}
