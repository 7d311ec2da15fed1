/*
 * Submits a user's feedback, made up of contact details, project, module and question text, and
 * passes the parsed ResultViewModle to a registered listener. The public fields are read when
 * setconfig builds the request body, and execute starts an httptask4ule that reports back through
 * Start, Error and Complete. Complete either delivers the result or routes a parse failure into
 * Error and its retry loop. Listener calls here depend only on a listener being set; the inherited
 * myExpired flag is not checked.
 */
package com.norvavel.ule.api.service;

import com.norvavel.ule.api.Configitem;
import com.norvavel.ule.api.ConstData;
import com.norvavel.ule.api.httptaskException;
import com.norvavel.ule.api.httptaskresult;
import com.norvavel.ule.api.task.httptask4ule;
import com.norvavel.ule.common.domain.AppInfo;
import com.norvavel.ule.common.domain.DeviceInfo;
import com.norvavel.ule.common.domain.ResultViewModle;
import com.norvavel.ule.common.domain.UserInfo;

import org.json.me.JSONObject;

/**
 * 意见提交服务
 */
public class ShoppingAdviceSubmitService extends baseservice
{
	/**
	 * These fields are public and mutable, and initPostParams reads them when it runs, so a value
	 * changed after construction is what gets sent.
	 */
	public String userID;
	public String userName;
	public String userEmail;
	public String mobileNumber;
	public String projectId;
	public String moduleId;
	public String questionInfo;
	
	public ShoppingAdviceSubmitService(String Server,AppInfo app,UserInfo user,DeviceInfo device,String clm_id,String market_id,String base_info,
			String user_id,String user_name,String user_email,String mobile_number,String project_id,String module_id,String question_info)
	{
		// No cache value is assigned here, so setconfig passes on whatever the inherited cache
		// field holds.
		super(ConstData.API_URL_suggestSend,Server,app,user,device,clm_id,market_id,base_info);
		userID=user_id;
		userName=user_name;
		userEmail=user_email;
		mobileNumber=mobile_number;
		projectId=project_id;
		moduleId=module_id;
		questionInfo=question_info;
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////////////
	protected AdviceSubmitServiceLinstener serviceLinstener; // 完成回调
	public void setAdviceSubmitServiceLinstener(AdviceSubmitServiceLinstener l) {
		serviceLinstener = l;
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////////////
	//初始化服务消息体参数
	//根据业务自定义修改
	private String initPostParams(){
		StringBuilder sb = new StringBuilder();
		// The seven feedback fields go first, then the shared clmID, marketID and baseInfo. A null
		// field is written as the text null.
		sb.append("userID=").append(userID)
		  .append("&userName=").append(userName)
		  .append("&userEmail=").append(userEmail)
		  .append("&mobileNumber=").append(mobileNumber)
		  .append("&projectId=").append(projectId)
		  .append("&moduleId=").append(moduleId)
		  .append("&questionInfo=").append(questionInfo);
		
		//公共参数
		//clmID=*&marketID=*&baseInfo=*
		sb.append("&clmID=").append(clmID)
		  .append("&marketID=").append(marketID)
		  .append("&baseInfo=").append(baseInfo);
		return sb.toString();
	}	
	private String initQueryParams()
	{
		return "";
	}	
	@Override
	protected Configitem setconfig(Configitem config){
		//必选参数
		config.PostParams=initPostParams();
		config.QueryParams=initQueryParams();
		config.cacheParam=cache;
		return config;
	} 
	@Override
	protected void execute(Configitem config) 
	{
		super.execute(config);
		
		//初始化httptask并开始执行	
		try
		{
			httptask4ule task = new httptask4ule(config);
			// Setting this object as handler routes the task's callbacks to the overrides below.
			// If construction throws, the exception is only printed and the listener hears
			// nothing.
			task.SetIhttptaskhandler(this);
			task.start();
		} 
		catch (httptaskException e)
		{
			e.printStackTrace();
		} 
	}
	@Override
	public void Start(httptaskresult result)
	{	
		super.Start(result);
		if(serviceLinstener!=null)
			serviceLinstener.Start(result);
	}
	@Override
	public void Progress(httptaskresult result)
	{	
		super.Progress(result);
	}
	@Override
	public void Error(httptaskresult result)
	{
		super.Error(result);
		if(_retryAble && _count>0)
		{
			_count--;
			try 
			{
				// Sleeping here blocks whichever thread delivered the error for _delay before
				// getData is called again. _count was already lowered, so a throwing retry that
				// recurses into Error still stops at zero.
				Thread.sleep(_delay);
				getData();
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
				Error(result);
			}
		}
		else
		{
			if(serviceLinstener!=null)
				serviceLinstener.Failure(result);
		}
	}
	@Override
	public void Complete(httptaskresult result)
	{		
		super.Complete(result);
		ResultViewModle item=null;		
		try
		{			
			//原始返回结果
			String content = (String)result.Response;
			JSONObject jsn=new JSONObject(content);
			//数据实体
			item=new ResultViewModle(jsn);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			result.Message=ex.getMessage();
			// Parse failures reuse the error path, so they count against the same retries. The
			// return stops Success from running with a null item.
			Error(result);
			return;
		}
		if(serviceLinstener!=null)
			serviceLinstener.Success(result,item);
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////////////
	//请求事件接口
	public interface AdviceSubmitServiceLinstener
	{
		// 开始
		public void Start(httptaskresult result);
		// 完成
		public void Success(httptaskresult result,ResultViewModle item); 
		// 错误处理
		public void Failure(httptaskresult result); 
	}
}
