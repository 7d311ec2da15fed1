/*
 * Provides a form view for entering or editing one shipping address and saving it through the
 * address web services. Loading starts with getData or getDataAndRegister, which set the shared
 * `add` field and call showadd. showadd fills the text fields and starts a chain of async
 * requests: provinces, then cities for the chosen province, then areas for the chosen city. Each
 * spinner selection triggers the next request, and the area choice fills the postal code. The add
 * button runs checkInputData, then the add or modify service, and on success sends a
 * UleEventAddress to the parent WGTContainer. The lists pvs, cities and areas, the field `add`,
 * the static DEFAULT and the global sdkcontext are shared across these callbacks.
 */
package com.norvavel.ule.android.ui.wgt;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.norvavel.ule.android.RLoader;
import com.norvavel.ule.android.sdkcontext;
import com.norvavel.ule.android.ui.IHeaderHandler;
import com.norvavel.ule.android.ui.WGTContainer;
import com.norvavel.ule.android.ui.annotation.Lifestyle;
import com.norvavel.ule.android.ui.annotation.Sent2Back;
import com.norvavel.ule.api.ConstData;
import com.norvavel.ule.api.httptaskresult;
import com.norvavel.ule.api.service.ShoppingAddAddressService;
import com.norvavel.ule.api.service.ShoppingGetAreaService;
import com.norvavel.ule.api.service.ShoppingGetCityService;
import com.norvavel.ule.api.service.ShoppingGetDefAddService;
import com.norvavel.ule.api.service.ShoppingGetProvinceService;
import com.norvavel.ule.api.service.ShoppingModifyAddService;
import com.norvavel.ule.api.service.android.AsyncShoppingAddAddressService;
import com.norvavel.ule.api.service.android.AsyncShoppingGetAreaService;
import com.norvavel.ule.api.service.android.AsyncShoppingGetCityService;
import com.norvavel.ule.api.service.android.AsyncShoppingGetDefAddService;
import com.norvavel.ule.api.service.android.AsyncShoppingGetProvinceService;
import com.norvavel.ule.api.service.android.AsyncShoppingModifyAddService;
import com.norvavel.ule.common.domain.Address;
import com.norvavel.ule.common.domain.AddressViewModle;
import com.norvavel.ule.common.domain.Area;
import com.norvavel.ule.common.domain.AreaListViewModle;
import com.norvavel.ule.common.domain.City;
import com.norvavel.ule.common.domain.CityListViewModle;
import com.norvavel.ule.common.domain.Province;
import com.norvavel.ule.common.domain.ProvinceListViewModle;
import com.norvavel.ule.common.domain.ResultViewModle;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The annotation names the Sent2Back method below, which hides the soft keyboard.
 */
@Sent2Back(methodName = "Sent2Back")
@Lifestyle(life = 0, refresh = 2, trace = 0)
public class NewAddress extends RelativeLayout implements  IHeaderHandler {
    public static final String DES = "NewAddress";
    /**
     * 地址信息
     */
    private Address add;
    /**
     * 手机号码标题
     */
    private TextView user_info_title = null;
    /**
     * 手机号码 输入框
     */
    private EditText user_mobile_input = null;
    /**
     * 收货人姓名（收货人）
     */
    private EditText address_uname = null;
    /**
     * 手机号码（收货人）
     */
    private EditText address_mobile = null;
    /**
     * 邮编（收货人）
     */
    private TextView address_zip = null;
    /**
     * 详细地址（收货人）
     */
    private EditText address_detail = null;
    /**
     * 省（收货人）
     */
    private Spinner province = null;
    /**
     * 市（收货人）
     */
    private Spinner city = null;
    /**
     * 区县（收货人）
     */
    private Spinner region = null;
    /**
     * 添加按钮
     */
    private Button add_button = null;
    /**
     * 邮编
     */
    private EditText code = null;
    /**
     * 设为默认地址
     */
    public CheckBox cb_default = null;

    /**
     * 是否默认地址（1-是，0-否）
     */
    public static int DEFAULT = 0;

    public static int Status = 1;
    /**
     * 省份 列表
     */
    private List<Province> pvs = null;
    /**
     * 城市 列表
     */
    private List<City> cities = null;
    /**
     * 区域 列表
     */
    private List<Area> areas = null;
    // 地址提示
    private TextView address_tip = null;

    /**
     * 是否强制 输入 手机号码 true-是，false-否
     */
    private boolean force_input_mobile = false;

    /**
     * 用于第一次购买 显示的用户信息（手机号或者邮箱） ，如果第一次购买，强制手动填写清单手机号
     */
    private String user_info = null;

    /**
     * Every constructor stores the host package name before initView, because every RLoader lookup
     * needs it. sethandler runs after initView so that add_button is already bound when its
     * listener is attached.
     */
    public NewAddress(Context context) {
        super(context);
        packageName = context.getPackageName();
        initView();
        sethandler();
    }

    /**
     * Same steps as the one-argument constructor; attrs only reaches the RelativeLayout
     * superclass.
     */
    public NewAddress(Context context, AttributeSet attrs) {
        super(context, attrs);
        packageName = context.getPackageName();
        initView();
        sethandler();
    }

    /**
     * Same steps again, with defStyle also passed to the superclass.
     */
    public NewAddress(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        packageName = context.getPackageName();
        initView();
        sethandler();
    }
    /**
     * Prefix joined to every layout, id and string name passed to RLoader in this class.
     */
    private static final String LIB_PACKAGE_NAME = "com_norvavel_ule_android_lib_";
    /**
     * The host application's package, set in each constructor before any RLoader call.
     */
    private String packageName;
    // 初始化控件
    private void initView() {
        // Passing `this` as the root attaches the inflated layout to this view, so the
        // findViewById calls below search its children.
        inflate(getContext(), RLoader.layout(packageName, LIB_PACKAGE_NAME+"more_ule_new_shipping_address"), this);

        user_info_title = (TextView) findViewById(RLoader.id(packageName, LIB_PACKAGE_NAME+"address_user_mobile_number_title"));
        user_mobile_input = (EditText) findViewById(RLoader.id(packageName, LIB_PACKAGE_NAME+"address_user_mobile_input"));
        address_uname = (EditText) findViewById(RLoader.id(packageName, LIB_PACKAGE_NAME+"address_info_name"));
        address_mobile = (EditText) findViewById(RLoader.id(packageName, LIB_PACKAGE_NAME+"address_info_telphone"));
        // address_zip and code (below) use the same id, so both fields point to one view. The area
        // listener writes the postal code through `code`, and getAddressInfo reads it back through
        // address_zip.
        address_zip = (TextView) findViewById(RLoader.id(packageName, LIB_PACKAGE_NAME+"address_info_zip_code"));
        address_detail = (EditText) findViewById(RLoader.id(packageName, LIB_PACKAGE_NAME+"address_info_Address"));
        province = (Spinner) findViewById(RLoader.id(packageName, LIB_PACKAGE_NAME+"address_info_province"));
        city = (Spinner) findViewById(RLoader.id(packageName, LIB_PACKAGE_NAME+"address_info_city"));
        add_button = (Button) findViewById(RLoader.id(packageName, LIB_PACKAGE_NAME+"more_ule_new_add_button"));
        region = (Spinner) findViewById(RLoader.id(packageName, LIB_PACKAGE_NAME+"address_info_region"));
        code = (EditText) findViewById(RLoader.id(packageName, LIB_PACKAGE_NAME+"address_info_zip_code"));
        cb_default = (CheckBox) findViewById(RLoader.id(packageName, LIB_PACKAGE_NAME+"more_ule_new_add_default"));
        address_tip = (TextView) findViewById(RLoader.id(packageName, LIB_PACKAGE_NAME+"address_tip"));
        // Must run after user_info_title is bound, because checkFirstBuy may change that title. It
        // also sets user_info as a side effect.
        force_input_mobile = checkFirstBuy();
        if (!force_input_mobile) {
            // user_info was filled by checkFirstBuy, since this branch runs only when it returned
            // false.
            user_mobile_input.setText(user_info);
            // The field keeps the account's mobile or email and is disabled, so checkInputData
            // does not validate its text as a mobile number.
            user_mobile_input.setEnabled(false);
        }
    }

    /**
     * 检查是否第一次消费
     *
     * @return true-是（要手动填写手机号），false-否(直接显示用户手机号或者Email)
     */
    private boolean checkFirstBuy() {
        if (sdkcontext.user != null) {
            // 登陆消费
            if (sdkcontext.user.userMobile != null && !sdkcontext.user.userMobile.trim().equals("")) {
                // 拥有手机号
                user_info = sdkcontext.user.userMobile;
                return false;
            } else if (sdkcontext.user.userEmail != null && !sdkcontext.user.userEmail.trim().equals("")) {// 拥有邮箱
                user_info = sdkcontext.user.userEmail;
                // The title then labels the field as an email instead of a mobile number.
                user_info_title.setText(RLoader.string(packageName, LIB_PACKAGE_NAME+"address_user_email"));
                return false;
            }
        }

        return true;
    }

    /**
     * 设置监听
     */
    private void sethandler() {
        add_button.setOnClickListener(addButtonClickListener);
    }

    /**
     * 添加按钮 点击监听
     */
    private OnClickListener addButtonClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // A click runs the whole validate-and-save path.
            saveAddressData();
        }
    };

    /**
     * 接受地址信息
     *
     * @param address
     */
    public void getData(Address address) {
        // The address kept here later decides the save branch: a non-blank addressId modifies the
        // address, anything else adds a new one. showadd then fills the form and requests the
        // province list.
        add = address;
        showadd();
    }

    /**
     * 新增地址
     */
    public void getData() {
        // Starts a fresh address. showadd then shows its fields and loads the provinces.
        add = new Address();
        showadd();
    }

    /**
     * 注册完毕后 拿数据
     */
    public void getDataAndRegister() {
        getDefAddWhileRegister();
    }

    /**
     * 注册完毕后 获取默认地址
     */
    private void getDefAddWhileRegister() {
        // Builds a default-address request for the current user. It reads sdkcontext.user.userID,
        // so a user object must exist when this is called.
        AsyncShoppingGetDefAddService defaultADS = new AsyncShoppingGetDefAddService(
                sdkcontext.config.SERVER_ULE,
                sdkcontext.appinfo,
                sdkcontext.user,
                sdkcontext.device.deviceInfo,
                sdkcontext.msgid + "",
                sdkcontext.config.marketId,
                sdkcontext.device.deviceInfo.deviceinfojson(),
                sdkcontext.user.userID);
        defaultADS.setGetDefAddServiceLinstener(new ShoppingGetDefAddService.GetDefAddServiceLinstener() {
            @Override
            public void Success(httptaskresult result, AddressViewModle item) {
                // The server's default address is used only when returnCode is 0 and addressInfo
                // is present. Otherwise an empty Address is used. Both paths call showadd, so the
                // province request always follows.
                if (item.returnCode == 0 && item.addressInfo != null) {
                    add = item.addressInfo;
                } else {
                    add = new Address();
                }
                showadd();
            }

            @Override
            public void Start(httptaskresult result) {
                // The loading indicator started here is not ended in this listener. The province,
                // city and area callbacks that follow decide when it ends.
                sdkcontext.startLoading(getContext());
            }

            @Override
            public void Failure(httptaskresult result) {
                // A failed request still shows the form, starting from an empty address.
                add = new Address();
                showadd();
            }
        });
        // An exception while starting the request is only printed, so the form stays unfilled and
        // no province request is made.
        try {
            defaultADS.getData();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 显示实体地址
     */
    private void showadd() {
        // The text fields are filled at once. The spinners are filled later, when the async
        // province, city and area responses arrive.
        address_uname.setText(add.userName);
        address_mobile.setText(add.phoneNumber);
        address_zip.setText(add.postalCode);
        address_detail.setText(add.userAddress);
        getProvinceInfo();
    }

    /**
     * Builds the province spinner from the server list and preselects the province whose id equals
     * add.provinceId.
     */
    private void showprovince(List<Province> provinces) {
        int index = 0;
        pvs = provinces;
        String[] provinceArray = new String[pvs.size()];
        for (int i = 0; i < pvs.size(); i++) {
            provinceArray[i] = pvs.get(i).provinceName;
            // The ternary `(index == 0) ? 0 : index` gives index in both cases. So a miss keeps
            // the earlier value, and the last matching position wins. Example: ids [A, B, C] with
            // add.provinceId "B" gives index 1. With no match, index stays 0.
            index = (add!=null&&add.provinceId.equals(pvs.get(i).provinceId)) ? i
                    : ((index == 0) ? 0 : index);
        }
        // 设置spinner监听
        province.setOnItemSelectedListener(provinceSpinnerListener);
        // Application of the Array to the Spinner
        ArrayAdapter<String> provinceAdapter = new ArrayAdapter<String>(
                getContext(), android.R.layout.simple_spinner_item,
                provinceArray);
        provinceAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        province.setAdapter(provinceAdapter);
        // Choosing index 0 makes the listener treat the province as unselected.
        province.setSelection(index);
    }

    /**
     * 省份 选中事件监听
     */
    private AdapterView.OnItemSelectedListener provinceSpinnerListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> adapter, View view, int position,
                                   long id) {
            // The tip is hidden until a new area selection rebuilds it through setAddressTip.
            address_tip.setVisibility(GONE);
            // Position 0 is treated as "no province": no cities are requested and both lower lists
            // are cleared. Saving then stops at the city check. Example: position 0 leaves cities
            // null, so checkInputData shows the city message.
            if (position > 0) {
                getCityInfo(pvs.get(position));
            } else {
                resetcitylist();
                resetarealist();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapter) {
        }

    };

    /**
     * 重置城市列表为空
     */
    private void resetcitylist() {
        // A null `cities` makes checkInputData reject the form. The empty adapter clears the
        // visible city choices.
        cities = null;
        ArrayAdapter<String> cityAdapter = new ArrayAdapter<String>(
                getContext(), android.R.layout.simple_spinner_item,
                new String[]{});
        cityAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        city.setAdapter(cityAdapter);
    }

    /**
     * 重置县镇列表为空
     */
    private void resetarealist() {
        // Same reset for areas. The adapter is installed on the region spinner, despite its local
        // name.
        areas = null;
        ArrayAdapter<String> cityAdapter = new ArrayAdapter<String>(
                getContext(), android.R.layout.simple_spinner_item,
                new String[]{});
        cityAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        region.setAdapter(cityAdapter);
    }

    /**
     * 显示城市列表
     */
    private void showcity(List<City> cityList) {
        // As with provinces, the last city whose id equals add.cityId is preselected, and 0 is
        // used when none match.
        int tempIndex = 0;
        cities = cityList;
        String[] cityArray = new String[cities.size()];
        for (int i = 0; i < cityArray.length; i++) {
            cityArray[i] = cities.get(i).cityName;
            tempIndex = (add!=null&&add.cityId.equals(cities.get(i).cityId)) ? i : tempIndex;
        }

        // Application of the Array to the Spinner
        ArrayAdapter<String> cityAdapter = new ArrayAdapter<String>(
                getContext(), android.R.layout.simple_spinner_item, cityArray);
        cityAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        city.setAdapter(cityAdapter);
        // Unlike the province spinner, position 0 here is a real city, so selecting it still
        // requests that city's areas.
        city.setOnItemSelectedListener(citySpinnerListener);
        city.setSelection(tempIndex);
    }

    /**
     * 市选中事件监听
     */
    private AdapterView.OnItemSelectedListener citySpinnerListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> adapter, View view, int position,
                                   long id) {
            // Every position, including 0, requests areas. `cities` holds the same order as the
            // adapter built in showcity, so the position maps straight to a City.
            getAreaInfo(cities.get(position));
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapter) {
        }
    };


    /**
     * 重置县镇列表（就是显示当前选择的区域）
     */
    private void showarea(List<Area> areaList) {
        // Preselects the last area whose id equals add.areaId, or 0 if none match. The selection
        // then fires areaSpinnerListener.
        int tempIndex = 0;
        areas = areaList;
        String[] areaArray = new String[areas.size()];
        for (int i = 0; i < areaArray.length; i++) {
            areaArray[i] = areas.get(i).areaName;
            tempIndex = (add!=null&&add.areaId.equals(areas.get(i).areaId)) ? i : tempIndex;
        }

        // Application of the Array to the Spinner
        ArrayAdapter<String> cityAdapter = new ArrayAdapter<String>(
                getContext(), android.R.layout.simple_spinner_item, areaArray);
        cityAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        region.setAdapter(cityAdapter);
        region.setOnItemSelectedListener(areaSpinnerListener);
        region.setSelection(tempIndex);
    }

    private AdapterView.OnItemSelectedListener areaSpinnerListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> adapter, View view,
                                   int position, long id) {
            // The chosen area's postCode is written into the shared zip view. String.valueOf works
            // whatever type postCode has. The address tip is then rebuilt.
            code.setText(String.valueOf(areas.get(position).postCode)
                    .toString());
            setAddressTip();
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapter) {
        }
    };

    /**
     * 返回当前用户修改好的地址信息
     *
     * @return 地址信息
     */
    private Address getAddressInfo() {
        // Copies the form into `add`, creating it if needed. checkInputData must have passed
        // first, because the list lookups below assume pvs, cities and areas are not null.
        if (add == null) {
            add = new Address();
        }

        add.userName = address_uname.getText().toString();
        // Spinner positions index the lists directly, because each adapter was built from its list
        // in the same order. Example: province position 3 gives pvs.get(3).provinceId.
        add.provinceId = pvs.get(province.getSelectedItemPosition()).provinceId;
        add.cityId = cities.get(city.getSelectedItemPosition()).cityId;
        add.areaId = areas.get(region.getSelectedItemPosition()).areaId;
        add.postalCode = address_zip.getText().toString();
        add.userAddress = address_detail.getText().toString();
        add.phoneNumber = address_mobile.getText().toString();
        if (cb_default.isChecked()) {
            // DEFAULT is static, so the checkbox state is shared by every instance.
            // ismyprimaryaddress below follows the checkbox.
            DEFAULT = 1;
        } else {
            DEFAULT = 0;
        }
        // Sent as the string "1" or "0".
        add.ismyprimaryaddress = String.valueOf(DEFAULT);
        return add;
    }


    /**
     * 保存地址信息
     */
    public void saveAddressData() {
        // Nothing is sent unless checkInputData passes. Any exception in this path, including one
        // thrown by validation, is printed and the form is left as it was.
        try {
            if (checkInputData()) {
                // A non-blank addressId marks an address that already exists on the server, so it
                // is modified rather than added.
                if (add != null && add.addressId.trim().length() > 0) {
                    // modify address
                    if (!sdkcontext.registered) {
                        // For an unregistered session, the typed mobile is written into
                        // sdkcontext.user before the request is built.
                        sdkcontext.user.userMobile = user_mobile_input
                                .getText().toString().trim();
                    }

                    modifyAddressData();
                } else { // add address
                    if (!sdkcontext.registered) {
                        sdkcontext.user.userMobile = user_mobile_input
                                .getText().toString().trim();
                    }
                    addAddressData();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 调用新增接口
     */
    private void addAddressData() {

        // getAddressInfo runs while the constructor arguments are evaluated, so `add` is refreshed
        // from the form before sending. The listener later dispatches that same object.
        AsyncShoppingAddAddressService service = new AsyncShoppingAddAddressService(
                sdkcontext.config.SERVER_ULE,
                sdkcontext.appinfo,
                sdkcontext.user,
                sdkcontext.device.deviceInfo,
                sdkcontext.msgid + "",
                sdkcontext.config.marketId,
                sdkcontext.device.deviceInfo.deviceinfojson(),
                getAddressInfo());
        service.setAddAddressServiceLinstener(new ShoppingAddAddressService.AddAddressServiceLinstener() {

            @Override
            public void Success(httptaskresult result, ResultViewModle item) {
                // On returnCode 0, event 1537 carries the saved address to the parent container.
                // There is no dispatch when the view has no parent. Any other code goes to
                // ErroCodeFilter, which may show the server message.
                if (item.returnCode == 0) {
                    WGTContainer container = (WGTContainer) getParent();
                    if (container != null) {
                        container
                                .dispatchUleEvent((new UleEventAddress(
                                        1537,
                                        add)));
                    }
                }else{
                	ErroCodeFilter(result, item); 
                }
            }

            // The add request neither starts nor ends the loading indicator.
            @Override
            public void Start(httptaskresult result) {
            }

            // A transport failure on add has no visible effect on the form.
            @Override
            public void Failure(httptaskresult result) {
            }

        });
        try {
            service.getData();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 调用修改接口
     */
    private void modifyAddressData() {
        // Same flow as addAddressData, but it uses the modify service, shows a loading indicator
        // and dispatches event 1540 on success.
        AsyncShoppingModifyAddService service = new AsyncShoppingModifyAddService(
                sdkcontext.config.SERVER_ULE,
                sdkcontext.appinfo,
                sdkcontext.user,
                sdkcontext.device.deviceInfo,
                sdkcontext.msgid + "", sdkcontext.config.marketId,
                sdkcontext.device.deviceInfo.deviceinfojson(),
                getAddressInfo());
        service.setModifyAddServiceLinstener(new ShoppingModifyAddService.ModifyAddServiceLinstener() {
            @Override
            public void Success(httptaskresult result, ResultViewModle item) {
                // Loading ends before the result is checked, so it ends on both success and error
                // codes.
                sdkcontext.endLoading();
                if (item.returnCode == 0) {
                    WGTContainer container = (WGTContainer) getParent();
                    if (container != null) {
                        container
                                .dispatchUleEvent((new UleEventAddress(
                                        1540,
                                        add)));
                    }
                }else{
                	ErroCodeFilter(result, item); 
                }

            }

            @Override
            public void Start(httptaskresult result) {
                sdkcontext.startLoading(getContext());
            }

            @Override
            public void Failure(httptaskresult result) {
                sdkcontext.endLoading();
            }
        });
        try {
            service.getData();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 获取省信息
     */
    public void getProvinceInfo() {
        // Requests the province list. Start shows the loading indicator. On success, showprovince
        // fills the spinner and begins the city and area chain.
        AsyncShoppingGetProvinceService service = new AsyncShoppingGetProvinceService(
                sdkcontext.config.SERVER_ULE,
                sdkcontext.appinfo,
                sdkcontext.user,
                sdkcontext.device.deviceInfo,
                sdkcontext.msgid + "",
                sdkcontext.config.marketId,
                sdkcontext.device.deviceInfo.deviceinfojson());
        service.setGetProvinceServiceLinstener(new ShoppingGetProvinceService.GetProvinceServiceLinstener() {

            @Override
            public void Success(httptaskresult result, ProvinceListViewModle item) {
                // Loading ends here only when the address has no province. In that case position 0
                // is selected and no city request follows. With a province id, the indicator stays
                // up through the city and area requests until the area response ends it.
                if (add == null || add.provinceId == null || add.provinceId.equals("")) {
                    sdkcontext.endLoading();
                }
                if (item.returnCode == 0) {
                    // A non-zero returnCode leaves the province spinner unfilled, so pvs may stay
                    // null and saving stops at the province check.
                    showprovince(item.provinceInfo);
                } else {
                    ErroCodeFilter(result, item);
                }


            }

            @Override
            public void Start(httptaskresult result) {
                sdkcontext.startLoading(getContext());
            }

            @Override
            public void Failure(httptaskresult result) {
                // A transport failure only ends loading, and the previous lists stay as they were.
                sdkcontext.endLoading();
            }
        });
        try {
            service.getData();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 获取市信息
     *
     * @param province 要查询的省份
     */
    public void getCityInfo(Province province) {
        // Requests the cities of the given province, keyed by its provinceId.
        AsyncShoppingGetCityService service = new AsyncShoppingGetCityService(
                sdkcontext.config.SERVER_ULE,
                sdkcontext.appinfo,
                sdkcontext.user,
                sdkcontext.device.deviceInfo,
                sdkcontext.msgid + "",
                sdkcontext.config.marketId,
                sdkcontext.device.deviceInfo.deviceinfojson(),
                province.provinceId);
        service.setGetCityServiceLinstener(new ShoppingGetCityService.GetCityServiceLinstener() {

            @Override
            public void Success(httptaskresult result, CityListViewModle item) {
                // Same rule as the province step: loading ends here only when the address has no
                // city id. Otherwise the area request that follows ends it.
                if (add == null || add.cityId == null || add.cityId.equals("")) {
                    sdkcontext.endLoading();
                }
                if (item.returnCode == 0) {
                    showcity(item.cityInfo);
                } else {
                    ErroCodeFilter(result, item);
                }

            }

            @Override
            public void Start(httptaskresult result) {
                sdkcontext.startLoading(getContext());
            }

            @Override
            public void Failure(httptaskresult result) {
                sdkcontext.endLoading();
            }
        });
        try {
            service.getData();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 获取区信息
     *
     * @param city 要查询的城市
     */
    public void getAreaInfo(City city) {
        // Requests the areas of the given city, keyed by its cityId. This is the last link of the
        // loading chain.
        AsyncShoppingGetAreaService service = new AsyncShoppingGetAreaService(
                sdkcontext.config.SERVER_ULE,
                sdkcontext.appinfo,
                sdkcontext.user,
                sdkcontext.device.deviceInfo,
                sdkcontext.msgid + "",
                sdkcontext.config.marketId,
                sdkcontext.device.deviceInfo.deviceinfojson(),
                city.cityId);
        service.setGetAreaServiceLinstener(new ShoppingGetAreaService.GetAreaServiceLinstener() {

            @Override
            public void Success(httptaskresult result, AreaListViewModle item) {
                // Loading always ends here, whatever the returnCode.
                sdkcontext.endLoading();
                if (item.returnCode == 0)
                    showarea(item.areaInfo);
                else
                    ErroCodeFilter(result, item);

            }

            @Override
            public void Start(httptaskresult result) {
                sdkcontext.startLoading(getContext());
            }

            @Override
            public void Failure(httptaskresult result) {
                sdkcontext.endLoading();
            }
        });
        try {
            service.getData();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 验证输入文本是否是 11位手机号码
     *
     * @param str 输入的文本
     * @return true - 是 11位手机号码，false - 非11位手机号码
     */
    private boolean matchPhone(String str) {
        // Accepts exactly 11 digits. The prefixes allowed are 13, 14, 17, 18 or 19 followed by any
        // digit, or 15 followed by a digit other than 4. Example: "13812345678" matches, while
        // "15412345678" and "16012345678" fail. The pattern is compiled on every call.
        Pattern p = Pattern
                .compile("^((13[0-9])|(14[0-9])|(15[^4,\\D])|(17[0-9])|(18[0-9])|(19[0-9]))\\d{8}$");
        Matcher m = p.matcher(str);
        return m.matches();
    }

    /**
     * 验证输入文本是否是 2-7个汉字或者3-10个字母
     *
     * @param str 输入的文本
     * @return true - 是 2-7个汉字或者3-10个字母，false - 不是
     */
    private boolean matchName(String str) {
        // Pattern.matches needs the whole string to match. That means 2 to 7 characters in
        // U+4E00–U+9FA5, or 3 to 10 ASCII letters, with no mixing, spaces or digits. Example:
        // "Lee" passes and "Li" fails.
        String regx = "(([\u4E00-\u9FA5]{2,7})|([a-zA-Z]{3,10}))";
        return Pattern.matches(regx, str);
    }

    /**
     * 检查输入是否正确
     *
     * @return true - 输入正确，false - 输入不正确
     */
    private boolean checkInputData() {
        // check name：
        if (address_uname.getText() == null
                || "".equals(address_uname.getText().toString().trim())) {
            // The checks run in a fixed order, and the first failure shows one toast and returns
            // false. Any later problems are reported only on the next save attempt.
            sdkcontext.openToast(getContext(), getContext().getString(RLoader.string(packageName, LIB_PACKAGE_NAME+"address_info_message_name_info")));
            return false;
        }

        // The name is not trimmed here, so a leading or trailing space fails the pattern even
        // though the emptiness check above passed. Example: " Lee" is rejected.
        if (!matchName(address_uname.getText().toString())) {
            sdkcontext.openToast(getContext(), "请填写正确的收货人姓名");
            return false;
        }

        // check mobile：
        if (address_mobile.getText() == null
                || "".equals(address_mobile.getText().toString().trim())) {
            sdkcontext.openToast(getContext(), getContext().getString(RLoader.string(packageName, LIB_PACKAGE_NAME+"address_info_message_mobile_info")));
            return false;
        }

        if (!matchPhone(address_mobile.getText().toString())) {
            sdkcontext.openToast(getContext(), "请填写正确的收货人手机号码");
            return false;
        }

        // pvs is null until a province response has been shown.
        if (pvs == null) {
            sdkcontext.openToast(getContext(), getContext().getString(RLoader.string(packageName, LIB_PACKAGE_NAME+"address_info_message_Province_info")));
            return false;
        }

        // cities is null until a city response arrives, and again after the province is reset to
        // position 0.
        if (cities == null) {
            sdkcontext.openToast(getContext(), getContext().getString(RLoader.string(packageName, LIB_PACKAGE_NAME+"address_info_message_city_info")));
            return false;
        }

        // areas is null until an area response arrives, and again after a province reset.
        if (areas == null) {
            sdkcontext.openToast(getContext(), getContext().getString(RLoader.string(packageName, LIB_PACKAGE_NAME+"address_info_message_area_info")));
            return false;
        }
        // check code：
        if (code.getText() == null
                || "".equals(code.getText().toString().trim())) {
            sdkcontext.openToast(getContext(), getContext().getString(RLoader.string(packageName, LIB_PACKAGE_NAME+"address_info_message_post_info")));
            return false;
        }

        // check address_detail：
        if (address_detail.getText() == null
                || "".equals(address_detail.getText().toString().trim())) {
            sdkcontext.openToast(getContext(), getContext().getString(RLoader.string(packageName, LIB_PACKAGE_NAME+"address_info_message_address_info")));
            return false;
        }

        // check 手机号码 不能为空
        if (user_mobile_input.getText() == null
                || "".equals(user_mobile_input.getText().toString().trim())) {
            // The field must not be empty, even when disabled, because it then holds user_info.
            // Only when force_input_mobile is true must it also pass matchPhone.
            sdkcontext.openToast(getContext(), getContext().getString(RLoader.string(packageName, LIB_PACKAGE_NAME+"address_info_message_user_mobile_info")));
            return false;
        } else if (force_input_mobile) {
            if (!matchPhone(user_mobile_input.getText().toString())) {
                sdkcontext.openToast(getContext(), "请填写正确的您的手机号码！");
                return false;
            }
        }


        // The postal code must parse as an int greater than zero. Example: "100000" passes,
        // "000000" parses to 0 and shows the first message, and "10a" throws and shows the second.
        if (code.getText() == null
                || "".equals(code.getText().toString().trim())) {

        } else {
            try {
                int tempInt = Integer.parseInt(code.getText().toString()
                        .trim());
                if (tempInt <= 0) {
                    sdkcontext.openToast(getContext(), getContext().getString(RLoader.string(packageName, LIB_PACKAGE_NAME+"address_info_message_telphone_area_info")));
                    return false;
                }
            } catch (Exception e) {
                sdkcontext.openToast(getContext(), getContext().getString(RLoader.string(packageName, LIB_PACKAGE_NAME+"address_info_message_telphone_area_istrue_info")));
                return false;
            }
        }

        // The receiver's mobile must also parse as a long greater than zero.
        if (address_mobile.getText() == null
                || "".equals(address_mobile.getText().toString().trim())) {

        } else {
            try {
                long tempInt = Long.parseLong(address_mobile.getText()
                        .toString().trim());
                if (tempInt <= 0) {
                    sdkcontext.openToast(getContext(), getContext().getString(RLoader.string(packageName, LIB_PACKAGE_NAME+"address_info_message_telphone_info")));
                    return false;
                }
            } catch (Exception e) {
                sdkcontext.openToast(getContext(), getContext().getString(RLoader.string(packageName, LIB_PACKAGE_NAME+"address_info_message_telphone_info")));
                return false;
            }
        }

        // Runs only when the account has no email. A field that shows an account email is
        // therefore never parsed as a number, while a typed or shown mobile must parse as a
        // positive long.
        if (sdkcontext.user.userEmail == null
                || sdkcontext.user.userEmail.trim().equals("")) {
            if (user_mobile_input.getText() == null
                    || "".equals(user_mobile_input.getText().toString().trim())) {

            } else {
                try {
                    long tempInt = Long.parseLong(user_mobile_input.getText()
                            .toString().trim());
                    if (tempInt <= 0) {
                        sdkcontext.openToast(getContext(), getContext().getString(RLoader.string(packageName, LIB_PACKAGE_NAME+"address_info_message_telphone_info")));
                        return false;
                    }
                } catch (Exception e) {
                    sdkcontext.openToast(getContext(), getContext().getString(RLoader.string(packageName, LIB_PACKAGE_NAME+"address_info_message_telphone_info")));
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Sets only Text4Left to "show"; every other HeaderData field keeps its default.
     */
    @Override
    public HeaderData HeaderData() {
        HeaderData data = new HeaderData();
        data.Text4Left = "show";
        return data;
    }

    /**
     * Shows the server's returnMessage only when the request URL equals the modify or add address
     * URL. Any other request that calls this method shows nothing.
     */
    public void ErroCodeFilter(httptaskresult result, ResultViewModle item) {
        if(result.Config.URL.equals(ConstData.API_URL_modifyAddress))
        {
            sdkcontext.openToast(getContext(), item.returnMessage);
        }else if(result.Config.URL.equals(ConstData.API_URL_addAddress))
        {
            sdkcontext.openToast(getContext(), item.returnMessage);
        }
		
	}

    /**
     * The header's right button has no action in this view.
     */
    @Override
    public void OnRightButtonClick(WGTContainer container, HeaderData data) {
    }

    /**
     * The method named by the class-level Sent2Back annotation; it only hides the keyboard.
     */
    public void Sent2Back() {
        hideSoftKeyword();
    }

    /**
     * 隐藏手机键盘
     */
    private void hideSoftKeyword() {
        // The context is cast to Activity, so this view must be created with an Activity context.
        InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        View fadeView = ((Activity) getContext()).getCurrentFocus();
        // 没有获得焦点的控件时无需隐藏键盘
        if (fadeView != null) {
            inputManager.hideSoftInputFromWindow(fadeView.getWindowToken(), 0);
        }
    }

    /**
     * 收货地址
     */
    private void setAddressTip() {

        // The tip is built only when all three lists are loaded and a province past position 0 is
        // chosen. It joins the province name, its suffix, the city name and the area name.
        // Example: "北京" gives "北京市" followed by the city and area names.
        if (pvs != null && cities != null && areas != null) {
            if (province.getSelectedItemPosition() > 0) {
                String tempAddress = pvs.get(province.getSelectedItemPosition()).provinceName +
                        getProvinceName(pvs.get(province.getSelectedItemPosition()).provinceName) +
                        cities.get(city.getSelectedItemPosition()).cityName +
                        areas.get(region.getSelectedItemPosition()).areaName;
                address_tip.setText(tempAddress);
                address_tip.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Province names matched exactly with equals that get the "自治区" suffix.
     */
    private String[] auto_area = new String[]{"广西", "内蒙古", "新疆", "西藏", "宁夏"};
    /**
     * Province names matched exactly that get the "市" suffix.
     */
    private String[] big_city = new String[]{"上海", "北京", "天津", "重庆"};

    /**
     * Despite its name, returns only a suffix for the given province name. The autonomous-region
     * list is checked first, then the city list, and "省" is returned when neither matches.
     * Example: "西藏" gives "自治区" and "上海" gives "市".
     */
    private String getProvinceName(String name) {
        String tempName = "省";
        // 自治区
        for (String autoAreai : auto_area) {
            if (autoAreai.equals(name)) {
                tempName = "自治区";
                return tempName;
            }
        }
        for (String bigCityj : big_city) {
            if (bigCityj.equals(name)) {
                tempName = "市";
                return tempName;
            }
        }

        return tempName;
    }
}
