package com.norvavel.ule.api.service;

import com.norvavel.ule.api.Configitem;
import com.norvavel.ule.api.Ihttptaskhandler;
import com.norvavel.ule.api.httptaskresult;
import com.norvavel.ule.api.task.BseHttpTask;
import com.norvavel.ule.common.domain.AppInfo;
import com.norvavel.ule.common.domain.DeviceInfo;
import com.norvavel.ule.common.domain.UserInfo;

/**
 *  一个简单服务类{@link ServiceInvoker}
 * @ingroup Service&Task
 *
 */

public class baseserviceEx implements Ihttptaskhandler,ITaskProvider,IConfigProvider {

	/**
	 *  提供http访问的完整参数类{@link Configitem}
	 */
	private Configitem config=null;
	/**
	 * 构造
	 * @param Url
	 * 			请求的Url
	 * @param Server
	 * 			请求的服务
	 * @param app
	 * 			请求的app信息{@link AppInfo}
	 * @param user
	 * 			请求的用户信息{@link UserInfo}
	 * @param device
	 * 			请求的设备信息{@link DeviceInfo}
	 */
	public baseserviceEx(String Url, String Server, AppInfo app, UserInfo user, DeviceInfo device){
		
		// Built once. GetConfig passes this same object through setConfig on every call.
		config=new Configitem(Server,Url,"","",app,user);
	}
	
	/**
	 * 发送一个http请求，根据传入参数封装config
	 */
	public void GetData(){ 
		//执行器	
		ServiceInvoker svr=new ServiceInvoker(this,this);
		try {
			// This object is both the task provider and the config provider. Exceptions are
			// printed and not rethrown, so the caller sees no failure.
			svr.Invoke();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * 请求数据开始{@link Ihttptaskhandler}
	 * @param result
	 * 			消息体
	 */ 
	@Override
	public void Start(httptaskresult result) {
		
	}
	/**
	 * 请求数据进度{@link Ihttptaskhandler}
	 * @param result
	 * 			消息体
	 */ 
	@Override
	public void Progress(httptaskresult result) {
		
	}
	/**
	 * 请求数据中断{@link Ihttptaskhandler}
	 * @param result
	 * 			消息体
	 */ 
	@Override
	public void Error(httptaskresult result) {
		
	}
	/**
	 * 请求数据完成{@link Ihttptaskhandler}
	 * @param result
	 * 			消息体
	 */ 
	@Override
	public void Complete(httptaskresult result) {
		// Completion only releases resources. Subclasses override realse to clean up.
		realse();
	}

	/**
	 * 服务结束资源回收
	 */
	public void realse() {
		
	} 
	/**
	 * 获取config{@link Configitem}
	 * @return config
	 * 			获取config的值
	 */
	public Configitem GetConfig() {
		return setConfig(config);
	}
	/**
	 * 设置config{@link Configitem}
	 * @param config
	 * 			指定config的值
	 * @return
	 * 		设置好的config值
	 */
	protected Configitem setConfig(Configitem config) {
		return config;		
	}
	
	/**执行一个http请求{@link ServiceInvoker}
	 * @return	
	 * 			服务将执行的线程
	 */	
	public BseHttpTask getTask(Configitem config) {
		return creatTask(config);
	}
    /**执行一个http请求
     * @return	
     * 			基础线程
     */
    protected BseHttpTask creatTask(Configitem config){
    	// Returns null here. A subclass supplies the task.
    	return null;
    }
    

	

}
