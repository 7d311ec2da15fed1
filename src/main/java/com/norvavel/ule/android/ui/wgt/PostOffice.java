/*
 * Lists nearby service points around the device's location. getData checks that GPS or network
 * location is enabled; if neither is, it shows a dialog that leads to the system location
 * settings. Otherwise it takes a last known location, stores lat and lng and requests points
 * within range, and the async callback fills the ListView. As a LocationListener the view also
 * keeps lat and lng current, but only getData sends a request. The header's right button opens
 * SelectDistance, and event 3841 brings the chosen range back and reruns getData. Sent2Back stops
 * location updates.
 */
package com.norvavel.ule.android.ui.wgt;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.norvavel.ule.android.RLoader;
import com.norvavel.ule.android.sdkcontext;
import com.norvavel.ule.android.ui.IHeaderHandler;
import com.norvavel.ule.android.ui.WGTContainer;
import com.norvavel.ule.android.ui.adapter.postOfficeAdapter;
import com.norvavel.ule.android.ui.annotation.HeadFootVisibility;
import com.norvavel.ule.android.ui.annotation.Lifestyle;
import com.norvavel.ule.android.ui.annotation.Sent2Back;
import com.norvavel.ule.android.ui.annotation.UleEventEntry;
import com.norvavel.ule.api.httptaskresult;
import com.norvavel.ule.api.service.ShoppingGetPostOfficeService;
import com.norvavel.ule.api.service.android.AsyncShoppingGetPostOfficeService;
import com.norvavel.ule.common.domain.PostOfficeModle;

import java.util.List;

/**
 * Description 网点控件
 */
@Sent2Back(methodName = "Sent2Back")
@UleEventEntry(methodName = "UleEventEntry")
@HeadFootVisibility(head = 0, foot = 2)
@Lifestyle(life = 1, refresh = 2, trace = 4)
public class PostOffice extends RelativeLayout implements IHeaderHandler, LocationListener{

    public final static String DES = "PostOffice";
    private ListView listView;// 网点列表
    private Context context;
    /**
     * Distance sent to the service as a string. It starts at "1" and is replaced by event 3841.
     */
    private String range = "1";// 距离
    private postOfficeAdapter adapter;
    private final String LIB_PACKAGE_NAME = "com_norvavel_ule_android_lib_";
    /**
     * Lat and lng stay 0.0 until a location is known. They are sent as String.valueOf, for example
     * "0.0".
     */
    private double lat = 0.0;// 纬度
    private double lng = 0.0;// 经度

    /**
     * Assigned only in getData, so getData must run before getLocation or Sent2Back use it.
     */
    private LocationManager alm;
    private Location location;

    public PostOffice(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    /**
     * 初始化UI
     */
    private void initView() {
        inflate(context, RLoader.layout(getContext().getPackageName(), LIB_PACKAGE_NAME
                + "postoffice"), this);
        listView = (ListView) findViewById(RLoader.id(getContext().getPackageName(),
                LIB_PACKAGE_NAME + "postoffice_lv"));

    }

    /**
     * 设置数据
     */
    private void setPostOfficeInfo(List<PostOfficeModle.PostOffice> postoffice) {
        // A new adapter is built for every successful response, which replaces the whole list.
        adapter = new postOfficeAdapter(context, postoffice);
        listView.setAdapter(adapter);
    }

    /**
     * 获取网点数据
     */
    public void getData() {
        alm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);// 判断GPS是否可用  

        // The settings dialog appears only when both providers are off. Either one is enough to go
        // on.
        if (!(alm.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER) || alm.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER))) {
            openGPSSettings();
        } else {
            location = getLocation(context);
            // With no known location, nothing is requested and the list stays as it is. Later
            // fixes only update the fields; they send no request.
            if (location != null) {
                lat = location.getLatitude();
                lng = location.getLongitude();
                // 获取网点
                GetPostOfficeInfo();
            }

        }

    }

    /**
     * 打开定位
     */
    private void openGPSSettings() {
        // The dialog cannot be dismissed without a button. The positive button closes it and opens
        // the system location source settings; the negative button only closes it.
        new AlertDialog.Builder(context)
                .setTitle(RLoader.string(getContext().getPackageName(), LIB_PACKAGE_NAME + "gps_title"))
                .setCancelable(false)
                .setPositiveButton(RLoader.string(getContext().getPackageName(), LIB_PACKAGE_NAME
                        + "btn_ok"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        context.startActivity(new Intent(
                                Settings.ACTION_LOCATION_SOURCE_SETTINGS));

                    }
                })
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();

                            }
                        }).show();

    }

    /**
     * 获取网点信息
     */
    private void GetPostOfficeInfo() {
        // The stored coordinates and range are passed as strings together with the shared
        // sdkcontext values.
        AsyncShoppingGetPostOfficeService getPostOfficeService = new AsyncShoppingGetPostOfficeService(
                sdkcontext.config.SERVER_ULE, sdkcontext.appinfo, sdkcontext.user,
                sdkcontext.device.deviceInfo, sdkcontext.msgid + "", sdkcontext.config.marketId,
                sdkcontext.device.deviceInfo.deviceinfojson(), String.valueOf(lat),
                String.valueOf(lng), range);

        // Exceptions from starting the request are only printed, so the list keeps its previous
        // contents.
        try {
			getPostOfficeService.getData();
		} catch (Exception e) {
			e.printStackTrace();
		}
        // 网点数据访问回调
        getPostOfficeService.setGetPostOfficeService(new ShoppingGetPostOfficeService.GetPostOfficeService() {

            @Override
            public void Success(httptaskresult arg0, PostOfficeModle arg1) {

                // The loading indicator is ended first. The list is replaced only when returnCode
                // is 0 and postoffice is non-null.
                sdkcontext.endLoading();
                if (arg1.returnCode == 0) {
                    if (arg1.postoffice != null) {
                        setPostOfficeInfo(arg1.postoffice);

                    }
                }
            }

            @Override
            public void Start(httptaskresult arg0) {
                // Shows the loading indicator. Both Success and Failure end it.
                sdkcontext.startLoading(context);

            }

            @Override
            public void Failure(httptaskresult arg0) {
                sdkcontext.endLoading();

            }
        });
    }

    /**
     * 获取定位信息
     * 
     * @param context 上下文
     * @return 位置信息
     */
    public Location getLocation(Context context) {
        // 获取定位信息
        Criteria criteria = new Criteria();
        // Asks for fine accuracy at low power, lets cost be incurred, and skips altitude and
        // bearing. getBestProvider with true considers only enabled providers.
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(true);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        String provider = alm.getBestProvider(criteria, true); // 获取最佳定位方式

        Location location = alm.getLastKnownLocation(provider); // 获取最后已知位置

        // Updates are asked for every 1000 ms or 5 m of movement. The fallbacks below try GPS and
        // then network, each registering this listener again and taking its last known fix. The
        // first non-null location wins.
        alm.requestLocationUpdates(provider, 1000, 5, this);
        if (location == null) {
            alm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 5, this);
            location = alm.getLastKnownLocation(LocationManager.GPS_PROVIDER);

        }
        if (location == null) {
            alm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 5, this);
            location = alm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

        }
        return location;
    }

    @Override
    public void onLocationChanged(Location location) {
        // A new fix only replaces the stored location and coordinates. No request is sent from
        // here.
        this.location = location;
        lat = location.getLatitude();
        lng = location.getLongitude();
    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    /**
     * 监听物理返回键
     */
    public void Sent2Back() {
        // removeUpdates(this) removes every provider registration this listener made in
        // getLocation.
        alm.removeUpdates(this);// 关闭定位

    }

	@Override
	public HeaderData HeaderData() {


		HeaderData hd = new HeaderData();
        // The right header text leads to distance selection through OnRightButtonClick.
        hd.Text4Left = "返回";
        hd.Text4Right = "距离";
        return hd;
	}

	@Override
	public void OnRightButtonClick(WGTContainer container, HeaderData hd) {
		container.Add(SelectDistance.class);
		
	}

	public void UleEventEntry(WGTContainer container, UleEvent event) {
		// Event 3585 calls releaseResource, which is empty. Event 3841 is cast to
		// UleEventSelectDistance, and its mRange replaces range before the whole getData flow runs
		// again, including the provider check and a new listener registration. Other events are
		// ignored.
		switch (event.Event) {
        case 3585:
            releaseResource();
            break;
        case 3841:// 设置距离

            UleEventSelectDistance eso = (UleEventSelectDistance) event;
            range = eso.mRange;
            getData();
            break;
        default:
            break;
		}
	}

	/**
	 * 释放资源
	 */
	public void releaseResource() {

	}

}
