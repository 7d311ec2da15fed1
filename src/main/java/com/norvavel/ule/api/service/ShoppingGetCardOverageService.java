/*
 * Posts a user id, card details and a card type to the card-info endpoint and passes the parsed
 * CardsViewModle to a listener. The three values are kept from the constructor and combined in
 * setconfig with the inherited clmID, marketID and baseInfo; setconfig also sets an empty query
 * string and the cache setting. execute starts an httptask4ule that calls back into Start, Error
 * and Complete on this object. Parse failures in Complete go through Error, so they share the
 * retry budget with request failures.
 */
package com.norvavel.ule.api.service;

import com.norvavel.ule.api.Configitem;
import com.norvavel.ule.api.ConstData;
import com.norvavel.ule.api.httptaskException;
import com.norvavel.ule.api.httptaskresult;
import com.norvavel.ule.api.task.httptask4ule;
import com.norvavel.ule.common.domain.AppInfo;
import com.norvavel.ule.common.domain.CardsViewModle;
import com.norvavel.ule.common.domain.DeviceInfo;
import com.norvavel.ule.common.domain.UserInfo;

import org.json.me.JSONObject;

public class ShoppingGetCardOverageService extends baseservice{

	public interface GetCardOverageServiceLinstener{
		
		public abstract void Start(httptaskresult result);

		public abstract void Success(httptaskresult result, CardsViewModle item);

		public abstract void Failure(httptaskresult result);

	}
	
	/**
	 * The three request values below go into the POST body exactly as given, without encoding.
	 */
	private String _userID;
	private String _cardsInfo;
	private String _cardType;
	
	protected GetCardOverageServiceLinstener serviceLinstener;
	
	public ShoppingGetCardOverageService(String Server, AppInfo app, UserInfo user, DeviceInfo device,
										 String clm_id, String market_id, String base_info, String user_id, 
										 String cards_info, String card_type) {
		super(ConstData.API_URL_getCardInfo, Server, app, user, device, clm_id, market_id, base_info);

		this._userID = user_id;
		this._cardsInfo = cards_info;
		this._cardType = card_type;
        this.cache="0#-1#0";
	}
	
	public void setGetCardOverageServiceLinstener(GetCardOverageServiceLinstener serviceListener) {
		this.serviceLinstener = serviceListener;
	}
	
	private String initPostParams() {

		StringBuilder sb = new StringBuilder();
        // For user u1, cards c and type t this produces
        // userID=u1&cardsInfo=c&cardType=t&clmID=...&marketID=...&baseInfo=...; a null value is
        // written as null.
        sb.append("userID=").append(this._userID)
        .append("&cardsInfo=").append(this._cardsInfo)
        .append("&cardType=").append(this._cardType)
        .append("&clmID=").append(this.clmID)
        .append("&marketID=").append(this.marketID)
        .append("&baseInfo=").append(this.baseInfo);		
		return sb.toString();
	}
	
	private String initQueryParams() {

		return "";
	}

	@Override
	protected Configitem setconfig(Configitem config) {

		config.PostParams = this.initPostParams();
		config.QueryParams = this.initQueryParams();
        config.cacheParam = this.cache;
		return config;
	}

	@Override
	protected void execute(Configitem config){
        super.execute(config);
		httptask4ule http;
		try {
			http = new httptask4ule(config);
			// 设置请求结果处理接口
			http.SetIhttptaskhandler(this);
			// 开启新线程
			http.start();
		} catch (httptaskException e1) {
			e1.printStackTrace();
		}
	}

	@Override
	public void Start(httptaskresult result) {
        super.Start(result);
		if (serviceLinstener != null && !this.myExpired) {
			serviceLinstener.Start(result);
		}
	}

	@Override
	public void Progress(httptaskresult result) {
        super.Progress(result);
	}

	@Override
	public void Error(httptaskresult result) {

        super.Error(result);

        // Retries while allowed and the counter is positive. A counter starting at 1 gives one
        // repeat, and the next error reports Failure.
        if(_retryAble && _count > 0){
            _count--;
            try {
                Thread.sleep(_delay);
                getData();
            } catch (Exception e) {
                e.printStackTrace();
                // Calling Error again from the catch means a failed wait or new request still
                // consumes a retry before Failure is reached.
                this.Error(result);
            }
        }
        else {
            if (serviceLinstener != null && !this.myExpired) {
                serviceLinstener.Failure(result);
            }
        }
	}
	
    @Override
  	public void Complete(httptaskresult result) {
    	super.Complete(result);
        CardsViewModle item ;
  		try {
              String content=(String)result.Response;
              JSONObject js = new JSONObject(content);
              item = new CardsViewModle(js);
  		} catch (Exception e) {
  			e.printStackTrace();
              // Stores the parse error's text in result.Message before the result is treated as an
              // error.
              result.Message=e.getMessage();
              this.Error(result);
              return;
  		}

      	// Success is reached only when parsing succeeded, the listener is set and the service has
      	// not expired.
      	if (serviceLinstener != null && !this.myExpired) {
      		serviceLinstener.Success(result, item);
      	}
  	}
}
