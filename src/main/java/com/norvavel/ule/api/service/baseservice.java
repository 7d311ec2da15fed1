/*
 * Abstract base for request services. getData checks the app key, builds a Configitem, lets
 * subclasses adjust it, works out a cache key, and then either delivers a cached result through
 * Complete or calls execute to go to the network. Subclasses override execute and feed task events
 * back through Start, Progress, Error and Complete. On Complete, a network response with return
 * code 0 is kept in DataMemoryCacheProvider until a time set by the cache policy
 * "type#unit#count". The base methods move state from ready to loading, error or finshed.
 */
package com.norvavel.ule.api.service;

import com.norvavel.ule.api.Configitem;
import com.norvavel.ule.api.Ihttptaskhandler;
import com.norvavel.ule.api.cache.DataMemoryCacheProvider;
import com.norvavel.ule.api.httptaskresult;
import com.norvavel.ule.common.domain.AppInfo;
import com.norvavel.ule.common.domain.DeviceInfo;
import com.norvavel.ule.common.domain.ResultViewModle;
import com.norvavel.ule.common.domain.UserInfo;
import com.norvavel.ule.common.thread.threadspool;

import java.util.Date;
import java.util.HashMap;
import java.util.Set;

import org.json.me.JSONObject;

/**
 * 服务基类
 * 
 *
 */
public abstract class baseservice implements Ihttptaskhandler {
	/**
	 * 重试消息标识
	 */
	protected static final int TASK_RETY_MSG = 2046;

	/**
	 * 服务状态 <br>
	 * 点击查看状态 {@link State}
	 */
	public State state;

	/**
	 * Policy types, read from the first "#" field of cache.
	 */
	public static final int NO_CAHCE=0;
	public static final int DELAY=1;
	public static final int NATURAL=2;
	
	/**
	 * Time units, read from the second field. NULL (-1) appears in the default "0#-1#0".
	 */
	public static final int MINUTE=0;
	public static final int HOUR=1;
	public static final int DAY=2;
	public static final int WEEK=3;
	public static final int NULL=-1;
	
	
	/**
	 * 服务请求路径
	 * 
	 */
	protected String serverURL = "";
	/**
	 * 服务对应的应用配置信息
	 */
	protected AppInfo App = null;
	/**
	 * 服务对应的设备配置信息
	 */
	protected DeviceInfo Device = null;
	/**
	 * 服务对应的用户配置信息（用户未登录情况下可以不需要）
	 */
	protected UserInfo User = null;
	/**
	 * 服务对应的请求方式
	 * 
	 */
	protected String server = "";
	/**
	 * 服务对应的返回数据格式
	 */
	protected String showType = "";
	/**
	 * 服务所请求的频道区分ID
	 */
	protected String clmID = "";
	/**
	 * 服务所请求的市场区分ID
	 */
	protected String marketID = "";
	/**
	 * 服务对应的页面用于标识方向的名字
	 */
	protected String baseInfo = "";
	/**
	 * 用于重试的标识
	 */
	protected boolean _retryAble ;
	
	
	/**
	 * 用于重试的次数
	 */
	protected int _count;
	/**
	 * 用于重试的延迟
	 */
	protected int _delay;
	
	
	protected boolean myExpired;
	
	
	protected String cache;
	
	protected String key;
	
	/**
	 * Set to true only when this getData call goes to the network. Complete saves only while it is
	 * true, so a cache hit is never saved again.
	 */
	protected boolean needSave;
	/**
	 * 重来标识，如果标识为true则忽略缓存，直接从网络获取
	 */
	private boolean forceFromNet = false;
	/**
	 * 提供http访问的完整参数类
	 */
	protected Configitem config;

	/**
	 * 构造方法
	 * 
	 * @param Url
	 *        请求路径
	 * @param Server
	 *        请求方式
	 * @param app
	 *        用户应用信息
	 * @param user
	 *        用户信息
	 * @param device
	 *        设备信息
	 * @param clm_id
	 *        频道ID
	 * @param market_id
	 *        市场ID
	 * @param base_info
	 *        连同访问的路径
	 * @param show_type
	 *        请求的返回方式
	 */
	public baseservice(String Url, String Server, AppInfo app, UserInfo user, DeviceInfo device, String clm_id,
			String market_id, String base_info,String show_type) {
		state = State.ready;
		serverURL = Url;
		server = Server;
		App = app;
		User = user;
		Device = device;
		clmID = clm_id;
		marketID = market_id;
		baseInfo = base_info;
		showType = show_type;
		// The default policy is NO_CAHCE, so nothing is cached unless a subclass changes cache.
		cache="0#-1#0";
	} 
	
	public baseservice(String Url, String Server, AppInfo app, UserInfo user, DeviceInfo device, String clm_id,
			String market_id, String base_info) {
		state = State.ready;
		serverURL = Url;
		server = Server;
		App = app;
		User = user;
		Device = device;
		clmID = clm_id;
		marketID = market_id;
		baseInfo = base_info;
		cache="0#-1#0";
	}

	/**
	 * 
	 * @param retry_able
	 *        启用重试标识
	 * @param count
	 *        重试次数
	 * @param delay
	 *        重试间隔时间
	 */
	public void setRetryAble(boolean retry_able, int count, int delay) {
		_retryAble = retry_able;
		_count = count;
		_delay = delay;
	}

	public void setForceFromNet(boolean force_net) {
		forceFromNet = force_net;
	}

	
	
	/**
	 * 
	 * 发送http请求获得数据，根据传入参数封装config
	 * @throws Exception
	 *         缺失应用ID抛出异常，缺失AppSecr抛出异常，缺失UserToken抛出异常
	 */
	public final void getData() throws Exception {
		// App must not be null, because checkAppkeyErr reads App.Appkey. An empty or
		// whitespace-only key throws before any config or cache work.
		if (checkAppkeyErr(App))
			throw new Exception("Error:appKey is empty!");
		if (checkAppSecErr(App))
			throw new Exception("Error:appSec is empty!");
		if (checkUserTokenErr(User))
			throw new Exception("Error:userToken is empty");
		config = new Configitem(server, serverURL, "", "", App, User);
		config=setconfig(config);	
		// Must run after setconfig, because the key is built from the finished config.
		getCacheConfig();
		needSave=false;
		// Because of short-circuit evaluation, forceFromNet skips getCache, so no cached Complete
		// is delivered.
		if(forceFromNet||!getCache(key)){
			needSave=true;
			execute(config);
		}else{
			// The cache hit has already called Complete. With myExpired set, the network result
			// follows, so the caller can get Complete twice.
			if(myExpired){
				needSave=true;
				execute(config);
			}
		}
	}

	protected void  setCacheByProperties(){
		
	}

	protected void getCacheConfig(){
		// The three parts are joined with no separator.
		key = config.URL+config.PostParams+config.QueryParams;
	}
	

	protected boolean getCache(final String key) {
		try {
		    HashMap<String, httptaskresult> temp = DataMemoryCacheProvider.get(key);
		    if(temp==null){
		    	return false;
		    }
		    Set<String> keys =temp.keySet();
		    // Reads only the first key, because saveToCache stores one expiry per key.
		    String expired=keys.iterator().next();
		    httptaskresult tempResult =temp.get(expired);
		    if(tempResult!=null){
		    	if(isExpired(expired)){
		    		DataMemoryCacheProvider.remove(key);
		    		return false;
		    	}else{
		    		Complete(tempResult);
		    		return true;
		    	}
		    }
		    return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	protected boolean isExpired(String expired) {
		long now=System.currentTimeMillis();
		// The expiry is epoch milliseconds as a string. Any expiry at or before now counts as
		// expired, including the -1 that an unknown unit produces.
		long e=Long.valueOf(expired);
		if(now>e){
			return true;
		}else{
			return false;
		}
		
	}
	
	/**
	 * 
     * 检查应用Key非法异常
     * 
     * @param app 应用配置数据
     * @return true:非法异常, false:无异常
     */
    protected boolean checkAppkeyErr(AppInfo app) {
    	// Whitespace-only keys count as empty because of trim().
    	if (app.Appkey == null || app.Appkey.trim().equals("")) {
			return true;
    	}
        return false;
    }
    /**
     * 
     * 检查应用秘钥非法异常
     * 
     * @param app 应用配置数据
     * @return true:非法异常, false:无异常
     */
    protected boolean checkAppSecErr(AppInfo app) {
        // The base check always passes; subclasses can override it.
        return false;
    }
	protected boolean checkUserTokenErr(UserInfo user) {
		
		return false;
	}

	
	
	/**
	 * 
	 * config设置，在该方法中设置各个不同网络请求的参数信息
	 * @param config 根据传入参数封装好的config 
	 * @return 设置好的config
	 */
	protected Configitem setconfig(Configitem config){
		//在此设置config
    	return config;
    }
    
   
   
    /**
     * 继续请求http
     * @param config
     */
    protected void  execute(Configitem config){
 	   state=State.loading;
	};
    
	
	/**
	 * 请求数据开始{@link Ihttptaskhandler}
	 * 
	 * @param result
	 *        消息体
	 */
	public void Start(httptaskresult result) {

	}

	/**
	 * 请求数据进度{@link Ihttptaskhandler}
	 * 
	 * @param result
	 *        消息体
	 */
	public void Progress(httptaskresult result) {

	}

	/**
	 * 请求数据中断{@link Ihttptaskhandler}
	 * 
	 * @param result
	 *        消息体
	 */
	public void Error(httptaskresult result) {
		state = State.error;
	}

	/**
	 * 请求数据完成{@link Ihttptaskhandler}
	 * 
	 * @param result 消息体
	 */
	public void Complete(httptaskresult result) {
		// realse runs first, so the state is finshed, and subclass cleanup is done, even when the
		// response fails to parse.
		realse();
		try{
			// A response that is not a JSON string throws, and the exception is swallowed, so
			// nothing is saved.
			ResultViewModle r=new ResultViewModle(new JSONObject((String)result.Response));
			// Integer.valueOf("0000") is 0, so only return code 0 is cached.
			if(needSave&&r.returnCode==Integer.valueOf("0000")){
				save(result);
			}
			
		}catch(Exception e){
			
		}
	}
	
	protected void save(httptaskresult result) {
		if(cache==null){
			
		}else{
		// For example, "1#1#2" is DELAY, HOUR, 2, which gives an expiry of now + 7,200,000 ms. A
		// non-numeric part throws NumberFormatException, and Complete swallows it.
		String[] params=cache.split("#");
		int[] ps=new int[params.length];
		for(int i=0;i<ps.length;i++){
			ps[i]=Integer.valueOf(params[i]);
		}
		long expired=0;
		// NO_CAHCE or an unknown type stores nothing.
		switch(ps[0]){
		case NO_CAHCE:
			break;
		case DELAY:
			expired=caculateDelayExpiredTime(ps[1],ps[2]);
			saveToCache(expired,result);
			break;
		case NATURAL:
			
			expired=caculateNaturalExpiredTime(ps[1],ps[2]);
			saveToCache(expired,result);
			break;
		}
		}
		
		
	}

	protected void saveToCache(long expired,httptaskresult data) {
		// The expiry string becomes the inner map key that getCache reads back.
		DataMemoryCacheProvider.put(key,String.valueOf(expired),data);
	}
	

	protected long caculateDelayExpiredTime(int unit,int count) {
		long now=System.currentTimeMillis();
        long expiredTime=-1;
		
		switch(unit){
		case MINUTE:
			// Casting to long before multiplying keeps large counts from overflowing int. For
			// example, 4 weeks is 2,419,200,000 ms, which is above Integer.MAX_VALUE.
			expiredTime=now+(long)count*60*1000;
			break;
		case HOUR:
			expiredTime=now+(long)count*60*60*1000;
			break;
		case DAY:
			expiredTime=now+(long)count*24*60*60*1000;
			break;
		case WEEK:
			expiredTime=now+(long)count*7*24*60*60*1000;
			break;
		}
		return expiredTime;
	}

	protected long caculateNaturalExpiredTime(int unit,int count) {
		Date current=new Date();
        long expiredTime=-1;
		
		// Rounds up to a local-time boundary using Date's lenient setters, which roll over. At
		// 10:37:25, MINUTE,2 gives 10:39:00, HOUR,1 gives 11:00:00, and DAY,1 gives the next day
		// at 00:00:00. An unknown unit returns -1, which counts as already expired.
		switch(unit){
		case MINUTE:
			current.setMinutes(current.getMinutes()+count);
			current.setSeconds(0);
			expiredTime=current.getTime();
			break;
		case HOUR:
			current.setHours(current.getHours()+count);
			current.setSeconds(0);
			current.setMinutes(0);
			expiredTime=current.getTime();
			break;
		case DAY:
			current.setDate(current.getDate()+count);
			current.setHours(0);
			current.setSeconds(0);
			current.setMinutes(0);
			expiredTime=current.getTime();
			break;
		case WEEK:
			current.setDate(current.getDate()+count*7);
			current.setHours(0);
			current.setSeconds(0);
			current.setMinutes(0);
			expiredTime=current.getTime();
			break;
		}
		return expiredTime;
	}

	/**
	 * 服务请求完毕后的后续操作设置状态{@link State}
	 */
	public void realse() {
		state = State.finshed;
	}
	

	/**
	 * 服务状态枚举类
	 * 
	 */
	public enum State {
		ready, loading, error, finshed
	}
	
	protected threadspool getExcecutor() {
		// Every service shares the single pool from Configor.
		return Configor.getThreadsPool();
	 }
}
