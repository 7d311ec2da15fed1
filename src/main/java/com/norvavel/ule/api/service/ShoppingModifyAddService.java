/*
 * Sends an edited delivery address to the modify-address endpoint and parses the JSON reply into a
 * ResultViewModle. The constructor keeps the Address to send; at request time initPostParams reads
 * its fields and takes the user id from the inherited User. setconfig places that body and the
 * cache setting in the request configuration. execute then runs an httptask4ule whose callbacks
 * return to this object. Each callback calls the base implementation first and reaches the
 * listener only when one is set and myExpired is false. Transport errors and unparseable replies
 * both go through Error, which retries while _count lasts before reporting Failure.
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

public class ShoppingModifyAddService extends baseservice
{
	public ShoppingModifyAddService(String Server, AppInfo app,
			UserInfo user, DeviceInfo device, String clm_id, String market_id,
			String base_info, Address mod_add_info)
	{
		super(ConstData.API_URL_modifyAddress, Server, app, user, device, clm_id,
				market_id, base_info);

		_modAddressInfo = mod_add_info;
		
		// Cache setting copied as-is into config.cacheParam by setconfig.
		cache = "0#-1#0";
	}
	
	/**
	 * Read only when the request body is built, so changes made to this Address before then appear
	 * in the request.
	 */
	private Address _modAddressInfo;

	protected ModifyAddServiceLinstener serviceLinstener;
	/**
	 * Plain holder whose constructor copies each argument into a matching public field, for
	 * example province_id into province and area_id into area; it does no checking or conversion.
	 */
	public static class ModAddressInfo {
		public ModAddressInfo(String address_id,
				String user_id,
				String user_address,
				String postal_code,
				String province_id,
				String city_id,
				String user_name,
				String phone_number,
				String area_id,
				String tel_number,
				String tel_area_code) {
			this.addressid = address_id;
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
		}
		
		public String addressid;
		public String userID;
		public String userAddress;
		public String postalCode;
		public String province;
		public String city;
		public String userName;
		public String phoneNumber;
		public String area;
		public String telNumber;
		public String telAreaCode;
	}
	
	/**
	 * Only the most recent listener is kept; callbacks that arrive while none is set go only to
	 * the base class.
	 */
	public void setModifyAddServiceLinstener(ModifyAddServiceLinstener l)
	{
		serviceLinstener = l;
	}
	
	private String initPostParams()
	{
		StringBuilder strbld = new StringBuilder();
		// _modAddressInfo and User must both be non-null or building the body throws
		// NullPointerException. The user id is taken from User, not from the Address, and values
		// are appended unencoded in this fixed key order.
		strbld.append("addressid=").append(_modAddressInfo.addressId)
				.append("&userID=").append(User.userID)
				.append("&userAddress=").append(_modAddressInfo.userAddress)
				.append("&postalCode=").append(_modAddressInfo.postalCode)
				.append("&province=").append(_modAddressInfo.provinceId)
				.append("&city=").append(_modAddressInfo.cityId)
				.append("&userName=").append(_modAddressInfo.userName)
				.append("&phoneNumber=").append(_modAddressInfo.phoneNumber)
				.append("&area=").append(_modAddressInfo.areaId)
				.append("&telNumber=").append(_modAddressInfo.telNumber)
				.append("&telAreaCode=").append(_modAddressInfo.telAreaCode)
				.append("&clmID=").append(clmID)
				.append("&marketID=").append(marketID).append("&baseInfo=")
				.append(baseInfo);
		return strbld.toString();
	}

	private String initQueryParams()
	{
		return "";
	}

	protected Configitem setconfig(Configitem config)
	{
		config.PostParams = initPostParams();
		config.QueryParams = initQueryParams();
		config.cacheParam = cache;
		return config;
	}

	protected void execute(Configitem config)
	{
		super.execute(config);
		try
		{
			httptask4ule task = new httptask4ule(config);
			task.SetIhttptaskhandler(this);
			// Callbacks from the task arrive on Start, Error and Complete below; an
			// httptaskException is only printed, so the listener is never told about it.
			task.start();
		} catch (httptaskException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void Start(httptaskresult result)
	{
		super.Start(result);
		if (serviceLinstener != null && !myExpired)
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
		// Retrying needs _retryAble and a positive _count, which drops by one per retry; with
		// _count at 1 there is one retry, and the next Error reports Failure.
		if (_retryAble && _count > 0)
		{
			_count--;
			try
			{
				// delay before retrying
				Thread.sleep(_delay);
				this.getData();
			} catch (Exception ex)
			{
				ex.printStackTrace();
				// Running Error again after the sleep or getData throws uses the lowered _count,
				// so this either retries once more or falls through to Failure.
				Error(result);
			}

		} else
		{
			if (serviceLinstener != null && !myExpired)
				serviceLinstener.Failure(result);
		}
	}

	@Override
	public void Complete(httptaskresult result)
	{
		super.Complete(result);
		ResultViewModle item;
		try
		{
			// Any exception from the cast, the JSON parse or the ResultViewModle constructor is
			// turned into an error: its message replaces result.Message and Error may retry
			// instead of reporting Success.
			String content = (String) result.Response;
			JSONObject js = new JSONObject(content);
			item = new ResultViewModle(js);
		} catch (Exception e)
		{
			e.printStackTrace();
			result.Message = e.getMessage();
			Error(result);
			return;
		}

		if (serviceLinstener != null && !myExpired)
			serviceLinstener.Success(result, item);
	}
	
	public interface ModifyAddServiceLinstener
	{
		abstract void Start(httptaskresult result);

		abstract void Success(httptaskresult result, ResultViewModle item);

		abstract void Failure(httptaskresult result);
	}
}
