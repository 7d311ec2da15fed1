package com.norvavel.ule.api.service;

import com.norvavel.ule.api.Configitem;
import com.norvavel.ule.api.ConstData;
import com.norvavel.ule.api.httptaskException;
import com.norvavel.ule.api.httptaskresult;
import com.norvavel.ule.api.task.httptask4ule;
import com.norvavel.ule.common.domain.AppInfo;
import com.norvavel.ule.common.domain.DeviceInfo;
import com.norvavel.ule.common.domain.ProductListViewModle;
import com.norvavel.ule.common.domain.UserInfo;

import org.json.me.JSONObject;

/**
 * 搜索商品服务
 */
public class ShoppingSearchItemsService extends baseservice {

	/**
	 * Fields that a constructor does not set keep these defaults and are still posted: empty
	 * values, and "0" for sort.
	 */
	public String keywords,storeId="",promotionId="",brandId="",sort="0",showType="";
	/**
	 * Both are posted as decimal text and passed through unchecked.
	 */
	public int start,end;
	protected SearchItemsServiceLinstener serviceLinstener;
	/**
	 * 通过关键字搜索
	 * @param app 本地app信息对象
	 * @param user 本地用户信息对象
	 * @param device 本地设备信息对象
	 * @param clm_id 联盟ＩＤ
	 * @param market_id 商户ＩＤ
	 * @param base_info 基础数据
	 * @param keywords 关键字
	 * @param start 开始记录
	 * @param end 结束记录
	 */
	public ShoppingSearchItemsService(String Server,AppInfo app,UserInfo user,DeviceInfo device,String clm_id,String market_id,String base_info,String keywords,int start,int end){
		
		super(ConstData.API_URL_searchItems, Server, app, user, device, clm_id, market_id, base_info);
		
		this.keywords = keywords;
		this.start = start;
		this.end = end;
		
		// All four constructors use this cache string, which differs from the other services.
		// setconfig copies it into config.cacheParam unchanged.
		this.cache = "2#2#1";
		
	}

	/**
	 * 通过品牌专区，促销列表类型搜索
	 * @param app 本地app信息对象
	 * @param user 本地用户信息对象
	 * @param device 本地设备信息对象
	 * @param clm_id 联盟ＩＤ
	 * @param market_id 商户ＩＤ
	 * @param base_info 基础数据
	 * @param keywords 关键字
	 * @param promotion_id 促销ID
	 * @param brand_id 品牌ID
	 * @param sort 排序
	 * @param start 开始记录
	 * @param end 结束记录
	 */
	public ShoppingSearchItemsService(String Server,AppInfo app,UserInfo user,DeviceInfo device,String clm_id,String market_id,String base_info,String keywords,String promotion_id,String brand_id,int sort,int start,int end){
		super(ConstData.API_URL_searchItems, Server, app, user, device, clm_id, market_id, base_info);
		
		this.keywords = keywords;
		this.start = start;
		this.end = end;
		this.promotionId = promotion_id;
		this.brandId = brand_id;
		// sort is taken as an int and stored as text, because it is posted as a string.
		this.sort = String.valueOf(sort);
		
		this.cache = "2#2#1";
	}
	
	/**
	 * 通过品牌专区，促销列表类型搜索
	 * @param app 本地app信息对象
	 * @param user 本地用户信息对象
	 * @param device 本地设备信息对象
	 * @param clm_id 联盟ＩＤ
	 * @param market_id 商户ＩＤ
	 * @param base_info 基础数据
	 * @param keywords 关键字
	 * @param store_id 商店ID
	 * @param promotion_id 促销ID
	 * @param brand_id 品牌ID
	 * @param sort 排序
	 * @param start 开始记录
	 * @param end 结束记录
	 */
	public ShoppingSearchItemsService(String Server,AppInfo app,UserInfo user,DeviceInfo device,String clm_id,String market_id,String base_info,String keywords,String store_id,String promotion_id,String brand_id,int sort,int start,int end){
		super(ConstData.API_URL_searchItems, Server, app, user, device, clm_id, market_id, base_info);
		
		this.keywords = keywords;
		this.storeId = store_id;
		this.start = start;
		this.end = end;
		this.promotionId = promotion_id;
		this.brandId = brand_id;
		this.sort = String.valueOf(sort);
		
		this.cache = "2#2#1";
	}
	
	/**
	 * 通过品牌专区，促销列表类型搜索
	 * @param app 本地app信息对象
	 * @param user 本地用户信息对象
	 * @param device 本地设备信息对象
	 * @param clm_id 联盟ＩＤ
	 * @param market_id 商户ＩＤ
	 * @param base_info 基础数据
	 * @param keywords 关键字
	 * @param store_id 商店ID
	 * @param promotion_id 促销ID
	 * @param brand_id 品牌ID
	 * @param sort 排序
	 * @param start 开始记录
	 * @param end 结束记录
	 * @param show_type 展示类型
	 */
	public ShoppingSearchItemsService(String Server,AppInfo app,UserInfo user,DeviceInfo device,String clm_id,String market_id,String base_info,String keywords,String store_id,String promotion_id,String brand_id,int sort,int start,int end,String show_type){
		super(ConstData.API_URL_searchItems, Server, app, user, device, clm_id, market_id, base_info);
		
		this.keywords = keywords;
		this.storeId = store_id;
		this.start = start;
		this.end = end;
		this.promotionId = promotion_id;
		this.brandId = brand_id;
		this.sort = String.valueOf(sort);
		this.showType = show_type;
		
		this.cache = "2#2#1";
	}
	
    public void setSearchItemsServiceLinstener(
			SearchItemsServiceLinstener l) {
		this.serviceLinstener = l;
	}

    /**
     * 初始化参数
     */
    private String initPostParams(){
    	StringBuilder sb = new StringBuilder();
    	// The post key is keyWords, not the field name keywords. For example, the first
    	// constructor with keywords "tea", start 0 and end 9 yields
    	// "keyWords=tea&storeId=&promotionId=&brandId=&sort=0&start=0&end=9&showType=" followed by
    	// the shared fields. A null string field is posted as "null".
    	sb.append("keyWords=").append(this.keywords)
    		.append("&storeId=").append(this.storeId)
    		.append("&promotionId=").append(this.promotionId)
    		.append("&brandId=").append(this.brandId)
    		.append("&sort=").append(sort)
    		.append("&start=").append(start)
    		.append("&end=").append(end)
    		.append("&showType=").append(showType)
    		.append("&clmID=").append(clmID)
    		.append("&marketID=").append(marketID)
    		.append("&baseInfo=").append(baseInfo);
    	
    	return sb.toString();
    }
    
    private String initQueryParams(){
    	return "";
    }
    
	@Override
	protected Configitem setconfig(Configitem config)
	{
		config.PostParams = this.initPostParams();
		config.QueryParams = this.initQueryParams();
		config.cacheParam = cache;
		return config;
	}

	@Override
    protected void execute(Configitem config) {
	
	    super.execute(config);
	
	    try {
	        httptask4ule task = new httptask4ule(config);
	        task.SetIhttptaskhandler(this);
	        task.start();
	    }
	    catch (httptaskException e) {
	        e.printStackTrace();
	    }
	}

	
    public void Start(httptaskresult result) {
		super.Start(result);
		// Listener callbacks are skipped when no listener is attached or once myExpired is set.
		if(serviceLinstener!=null && !myExpired){
			serviceLinstener.Start(result);
		}
        
    }
		
    public void Progress(httptaskresult result) {
    	super.Progress(result);
    }
        
    public void Error(httptaskresult result) {
    	super.Error(result);
    	
    	// Each error uses up one retry, after a blocking sleep of _delay milliseconds. For
    	// example, with _count at 1 there is one re-request before Failure.
    	if(_retryAble && _count>0){
    		_count--;
    		try{
    			Thread.sleep(_delay);
    			this.getData();
            }catch(Exception e){
            	e.printStackTrace();
            	if (serviceLinstener != null && !myExpired)
            		serviceLinstener.Failure(result);
            }
    		
    	}else{
	    	if(serviceLinstener!=null && !myExpired){
	            serviceLinstener.Failure(result);
	    	}
    	}
    }
        
    public void Complete(httptaskresult result) {
    	super.Complete(result);
       ProductListViewModle item = null;
		try {
			// A failed cast, parse or model build is turned into an Error, with the exception
			// message in result.Message. The return keeps Success from being called.
			String content = (String)result.Response;
	        JSONObject js = new JSONObject(content);
	        item = new ProductListViewModle(js);
		} catch (Exception e) {
			e.printStackTrace();
			result.Message = e.getMessage();
			Error(result);
			return;
        }
        
        if(serviceLinstener!=null && !myExpired){
			serviceLinstener.Success(result, item);
		}
    }
    
    public interface SearchItemsServiceLinstener {
		public void Start(httptaskresult result);
        public void Success(httptaskresult result,ProductListViewModle item);
        public void Failure(httptaskresult result);
    }

}
