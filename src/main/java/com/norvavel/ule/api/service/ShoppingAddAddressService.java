/*
 * Posts a new delivery address and hands the server's ResultViewModle reply to an optional
 * listener. The constructor stores an Address. setconfig builds the POST body from that Address
 * plus the user ID in User, leaves the query string empty, and sets the cache value. execute
 * starts an httptask4ule that reports back to this object. Complete parses the reply or sends it
 * to Error, and Error retries while _retryAble and _count allow, then reports Failure. Listener
 * calls are skipped when no listener is set or myExpired is true.
 */
package com.norvavel.ule.api.service;

import com.norvavel.ule.api.Configitem;
import com.norvavel.ule.api.ConstData;
import com.norvavel.ule.api.httptaskException;
import com.norvavel.ule.api.httptaskresult;
import com.norvavel.ule.api.task.httptask4ule;
import com.norvavel.ule.common.domain.Address;
import com.norvavel.ule.common.domain.AppInfo;
import com.norvavel.ule.common.domain.DeviceInfo;
import com.norvavel.ule.common.domain.ResultViewModle;
import com.norvavel.ule.common.domain.UserInfo;

import org.json.me.JSONObject;

@SuppressWarnings("unused")
public class ShoppingAddAddressService extends baseservice {
	public interface AddAddressServiceLinstener {
		public void Start(httptaskresult task);// 开始
		
		public void Success(httptaskresult task, ResultViewModle homelist);// 成功获取

		public void Failure(httptaskresult task);// 错误
	}

	protected AddAddressServiceLinstener serviceLinstener;

	/**
	 * Holds one address as public strings, all set by the constructor.
	 */
	public static class AddressInfo {
		public String userID;//用户ID
		public String userAddress;//用户收货地址
		public String postalCode;//邮政编码
		public String province;//省
		public String city;//城市
		public String userName;//收货人
		public String phoneNumber;//手机号
		public String area;//区
		public String telNumber;//固定电话号码
		public String telAreaCode;//固定电话区号
		public String ismyprimaryaddress;//是否是默认地址（1：是，0：否）

		public AddressInfo(String user_id, String user_address, String postal_code, String province_id,
				String city_id,	String user_name, String phone_number, 
				String area_id, String tel_number, String tel_area_code, boolean is_primary) {

			this.userID = user_id;
			this.userAddress = user_address;
			this.postalCode = postal_code;
			this.province = province_id;
			this.city = city_id;
			this.userName = user_name;
			this.phoneNumber = phone_number;
			this.area = area_id;
			this.telNumber = tel_number;
			this.telAreaCode = tel_area_code;
			// A true is_primary stores "1" and a false one stores "0", which matches the 1/0
			// meaning given for this field.
			if(is_primary)
				this.ismyprimaryaddress = "1";
			else
				this.ismyprimaryaddress = "0";
			
		}
		
		
	}

	private Address _addressInfo;

	public ShoppingAddAddressService(
			String Server, AppInfo app,	UserInfo user, 
			DeviceInfo device, String clm_id, String market_id, String base_info, 
			Address address_info) {
		super(ConstData.API_URL_addAddress, Server, app, user, device, clm_id,
				market_id, base_info);
		this._addressInfo = address_info;
		
		// setconfig passes this cache string on unchanged.
		this.cache = "0#-1#0";
	}

	// 设置返回值接口
	public void setAddAddressServiceLinstener(AddAddressServiceLinstener listener) {
		this.serviceLinstener = listener;
	}

	/**
	 * The userID is read from User, not from the Address. The province, city and area values come
	 * from provinceId, cityId and areaId. Pairs are joined with & in the order written, and a null
	 * value appears as the text null. For example, a provinceId of 31 adds "&province=31".
	 */
	private String initPostParams() {

		StringBuilder sb = new StringBuilder();
		sb.append("userID=").append(User.userID);
		sb.append("&userAddress=").append(_addressInfo.userAddress);
		sb.append("&postalCode=").append(_addressInfo.postalCode);
		sb.append("&province=").append(_addressInfo.provinceId);
		sb.append("&city=").append(_addressInfo.cityId);
		sb.append("&userName=").append(_addressInfo.userName);
		sb.append("&phoneNumber=").append(_addressInfo.phoneNumber);
		sb.append("&area=").append(_addressInfo.areaId);
		sb.append("&telNumber=").append(_addressInfo.telNumber);
		sb.append("&telAreaCode=").append(_addressInfo.telAreaCode);
		sb.append("&ismyprimaryaddress=").append(_addressInfo.ismyprimaryaddress);
		sb.append("&clmID=").append(clmID);
		sb.append("&marketID=").append(marketID);
		sb.append("&baseInfo=").append(baseInfo);
		return sb.toString();
	}

	private String initQueryParams() {
		return "";
	}

	@Override
	protected Configitem setconfig(Configitem config) {
		// 设置POST参数
		config.PostParams = this.initPostParams();
		// 设置GET参数
		config.QueryParams = this.initQueryParams();
		// 设置cache参数
		config.cacheParam = this.cache;
		return config;
	}

	@Override
	protected void execute(Configitem config) {
		super.execute(config);
		try {
			// If creating or starting the task throws httptaskException, the trace is printed and
			// no callback reaches the listener from here.
			httptask4ule task = new httptask4ule(config);
			// 设置任务处理接口为本类
			task.SetIhttptaskhandler(this);
			// 启动任务
			task.start();
		} catch (httptaskException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void Start(httptaskresult result) {
		// 调用基类
		super.Start(result);
		if (serviceLinstener != null && !myExpired)
			serviceLinstener.Start(result);
	}

	@Override
	public void Progress(httptaskresult result) {
		super.Progress(result);
	}

	@Override
	public void Error(httptaskresult result) {
		super.Error(result);
		// Retries count down _count. A starting value of 1 allows one sleep and getData call, and
		// the next error goes to Failure. An exception during the retry re-enters Error and is
		// handled the same way.
		if (_retryAble && _count > 0) {
			_count--;
			// 出错休眠后继续执行
			try {
				Thread.sleep(_delay);
				this.getData();
			} catch (Exception e) {
				e.printStackTrace();
				this.Error(result);
			}
		} else if (serviceLinstener != null && !myExpired)
			serviceLinstener.Failure(result);
	}

	@Override
	public void Complete(httptaskresult result) {

		super.Complete(result);
		
		ResultViewModle item = null;
		try {
			// Casting, JSON parsing and building the model share one catch. Any failure puts the
			// exception message in result.Message and goes through Error, including its retries,
			// instead of Success.
			String content = (String) result.Response;
			JSONObject js = new JSONObject(content);
			item = new ResultViewModle(js);
		} catch (Exception e) {			
			e.printStackTrace();
			result.Message = e.getMessage();
			this.Error(result);
			return;
		}
		if (serviceLinstener != null && !myExpired)
			serviceLinstener.Success(result, item);
	}

}
