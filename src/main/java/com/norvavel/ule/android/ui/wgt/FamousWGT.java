/*
 * Shows a server-supplied list of special-zone items, each row with logo, title, description,
 * discount, date range and a live countdown to its end time. The constructors inflate the layout,
 * build a repeating one-second timer and start the async request at once; a successful reply goes
 * to setData, which installs the adapter and starts the timer if the view is attached. getView
 * parses each item's end time into the shared endTimes map and tags that row's time TextView with
 * its position; each tick finds those TextViews by tag and rewrites them through caculateTime. The
 * _hasData and _counterRunning flags keep attach, detach and data arrival from starting the timer
 * twice. Tapping a row opens a FamousItemWGT in the parent WGTContainer for that item's
 * recommendId.
 */
package com.norvavel.ule.android.ui.wgt;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvavel.ule.android.RLoader;
import com.norvavel.ule.android.sdkcontext;
import com.norvavel.ule.android.ui.IHeaderHandler;
import com.norvavel.ule.android.ui.WGTContainer;
import com.norvavel.ule.android.ui.annotation.Lifestyle;
import com.norvavel.ule.android.ui.annotation.UleEventEntry;
import com.norvavel.ule.android.ui.component.image.com_norvavel_ule_android_lib_ImageViewEx;
import com.norvavel.ule.android.ui.component.image.imagataskbase;
import com.norvavel.ule.android.util.UtilTools;
import com.norvavel.ule.api.httptaskresult;
import com.norvavel.ule.api.service.ShoppingHQGetSpecialZoneService;
import com.norvavel.ule.api.service.android.AsyncShoppingHQGetSpecialZoneService;
import com.norvavel.ule.common.domain.SpecialZoneViewModle;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@UleEventEntry(methodName = "UleEventEntry")
@Lifestyle(life = 1, refresh = 2, trace = 4)
public class FamousWGT  extends RelativeLayout implements IHeaderHandler{
	
	private ListView mListView;
	private Context context ;
	private final String LIB_PACKAGE_NAME="com_norvavel_ule_android_lib_";
	private FamousAdapter mFamousAdapter;
	/**
	 * Parses the server's startTime and endTime strings, which must be in year-month-day
	 * hour:minute form with Chinese unit characters; a mismatch only prints the ParseException, so
	 * that row gets no new date text or countdown entry.
	 */
	private SimpleDateFormat dataDateFormat = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
	/**
	 * Renders only month and day, for the start-end range shown on each row.
	 */
	private SimpleDateFormat startDateFormat = new SimpleDateFormat("MM月dd日");
	private SimpleDateFormat dateFormat = new SimpleDateFormat("dd天   hh小时mm分ss秒"); 
	private List<SpecialZoneViewModle.SpecialZoneItem> mSpecialZoneItems;
	/**
	 * Created in initView and started or cancelled only on the UI paths below; _counterRunning
	 * mirrors whether it is running.
	 */
	private CountDownTimer _myCount ;
	private boolean _hasData = false;
	private boolean _counterRunning = false;
	
	
	/**
	 * Keyed by list position and filled lazily in getView, so only rows that have been bound have
	 * an entry; entries are overwritten, never removed.
	 */
	private  Map<Integer, Long> endTimes = new HashMap<Integer, Long>();
	
	public FamousWGT(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.initView();
		// The request fires as soon as the widget is constructed, before it is attached to a
		// window.
		this.getData();
	}
	
	public FamousWGT(Context context) {
		super(context);
		this.initView();
		this.getData();
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Resumes the countdown on reattach when data is already loaded; if data arrives later,
		// setData starts it instead.
		if(_hasData && !_counterRunning)
		{
			_myCount.start();
			_counterRunning = true;
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Before data has loaded the timer cannot have been started, so cancel is limited to the
		// loaded case.
		if(_hasData)
		{
			_myCount.cancel();
			_counterRunning = false;
		}
	}

	private void initView() 
	{
		context = getContext();
		// RLoader resolves resources by name in the host package, so every layout and id name
		// carries the LIB_PACKAGE_NAME prefix.
		inflate(context, RLoader.layout(context.getPackageName(), LIB_PACKAGE_NAME+"famous"), this);
		mListView = (ListView)findViewById(RLoader.id(context.getPackageName(), LIB_PACKAGE_NAME+"famous_listview"));
	    // A Long.MAX_VALUE duration makes this a practically endless one-second ticker, so
	    // onFinish is not expected to run.
	    _myCount = new CountDownTimer(Long.MAX_VALUE, 1000) {

			@Override
			public void onTick(long millisUntilFinished) {
				
				if(mSpecialZoneItems == null)
				{
					return;
				}
				
				for(int i = 0; i < mSpecialZoneItems.size(); i++)
				{
					// The Integer tag set in getView matches by equals, so only currently bound
					// rows are found; rows scrolled off or recycled to another position return
					// null or another row's view and are skipped.
					TextView text = (TextView)mListView.findViewWithTag(i);
					if(text != null)
					{
						text.setText(caculateTime(i));
					}
				}
			}

			@Override
			public void onFinish() {
			}
		};
	}
	
	/**
	 * Returns an empty string when endTimes holds no entry for pos.
	 */
	private String caculateTime(int pos)
	{
		long now = System.currentTimeMillis();
		// The device clock is shifted by sdkcontext.TIME_DIFF before comparing with the server's
		// end time.
		now += sdkcontext.TIME_DIFF;
		Long endTime = endTimes.get(pos);
		if(endTime == null)
		{
			return "";
		}
		long startDiff = endTime - now;
		// Example: 90500 ms left goes to UtilTools.returnTime; 800 ms left (1000 or less) counts
		// as expired and shows the fixed expiry text.
		if(startDiff > 1000)
		{
			return UtilTools.returnTime(startDiff);
		}else
		{
			//文字提示
			return "已到期";
		}
	}

	private void getData() 
	{
		AsyncShoppingHQGetSpecialZoneService infoGet = new AsyncShoppingHQGetSpecialZoneService(
				sdkcontext.config.SERVER_ULE, sdkcontext.appinfo,
				sdkcontext.user, sdkcontext.device.deviceInfo, "main"+sdkcontext.msgid,
				sdkcontext.config.marketId, sdkcontext.device.deviceInfo.deviceinfojson());
		infoGet.setHQGetSpecialZoneServiceLinstener(new ShoppingHQGetSpecialZoneService.HQGetSpecialZoneServiceLinstener() {

			@Override
			public void Success(httptaskresult result, SpecialZoneViewModle item) {
				sdkcontext.endLoading();
				// Only returnCode 0 with a non-empty indexInfo reaches setData; any other reply
				// leaves the list empty with no message.
				if(item.returnCode == 0)
				{
					if(item.indexInfo != null && item.indexInfo.size() > 0)
					{
						setData(item.indexInfo);
					}
				}
			}
			
			@Override
			public void Start(httptaskresult result) 
			{
        		sdkcontext.startLoading(getContext());
			}
			
			@Override
			public void Failure(httptaskresult result) 
			{
				sdkcontext.endLoading();
			}
		});
		infoGet.setForceFromNet(true);
		
		try {
			// Exceptions thrown while starting the request are only printed, leaving the widget
			// empty.
			infoGet.getData();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void setData(List<SpecialZoneViewModle.SpecialZoneItem> indexItems) 
	{
		// The adapter wraps this same list object, and both the click handler and the timer read
		// mSpecialZoneItems.
		mSpecialZoneItems = indexItems;
		mFamousAdapter = new FamousAdapter(getContext(), indexItems);
		mListView.setAdapter(mFamousAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long i) 
			{
				// The parent is expected to be a WGTContainer; the null check only covers a view
				// that is not attached.
				WGTContainer container = ((WGTContainer)getParent());
				if(container == null )
				{
					return;
				}
				FamousItemWGT famousItemWGT = (FamousItemWGT) container.Add(FamousItemWGT.class);
				if(famousItemWGT == null)
				{
					return;
				}
				famousItemWGT.getData(mSpecialZoneItems.get(position).recommendId);
			}
		});
		
		// Starts the timer only on the first load and only when attached (window token present);
		// otherwise onAttachedToWindow starts it later.
		if(!_hasData && !_counterRunning && getWindowToken() != null)
		{
			_myCount.start();
			_counterRunning = true;
		}
		_hasData = true;
	}
	
	public class FamousAdapter extends BaseAdapter
	{
		private List<SpecialZoneViewModle.SpecialZoneItem> mIndexItems;
		private Context mContext;
		
		public FamousAdapter(Context context, List<SpecialZoneViewModle.SpecialZoneItem> indexItems) 
		{
			mContext = context;
			mIndexItems = indexItems;
		}
	
		@Override
		public int getCount() 
		{
			return mIndexItems.size();
		}

		@Override
		public Object getItem(int position) 
		{
			return mIndexItems.get(position);
		}

		@Override
		public long getItemId(int position) 
		{
			return position;
		}
		
		public class ViewHolder
		{
			public com_norvavel_ule_android_lib_ImageViewEx logo_ImageView;
			public TextView title_TextView;
			public TextView description_TextView;
			public TextView discount_TextView;
			public TextView date_TextView;
			public com_norvavel_ule_android_lib_ImageViewEx imageView;
			public TextView time_textView;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			View rightview = new View(getContext()); 
			FamousAdapter.ViewHolder holder = null;
			// A tagged convertView already holds its ViewHolder, so lookups and text sizes are set
			// only once per inflated row.
			if (convertView != null && convertView.getTag() != null){
				holder = (FamousAdapter.ViewHolder)convertView.getTag();
				
			}else{
				holder = new FamousAdapter.ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(RLoader.layout(context.getPackageName(), LIB_PACKAGE_NAME + "famous_listview"), null);
				holder.logo_ImageView = (com_norvavel_ule_android_lib_ImageViewEx)convertView.findViewById(RLoader.id(context.getPackageName(), LIB_PACKAGE_NAME+"famous_listview_iv_logo"));
				holder.title_TextView = (TextView)convertView.findViewById(RLoader.id(context.getPackageName(), LIB_PACKAGE_NAME+"famous_listview_tv_title"));
				holder.title_TextView.setTextSize(UtilTools.px2sp(getContext(), 14f));
				holder.description_TextView = (TextView)convertView.findViewById(RLoader.id(context.getPackageName(), LIB_PACKAGE_NAME+"famous_listview_tv_description"));
				holder.description_TextView.setTextSize(UtilTools.px2sp(getContext(), 14f));
				holder.discount_TextView = (TextView)convertView.findViewById(RLoader.id(context.getPackageName(), LIB_PACKAGE_NAME+"famous_listview_tv_discount"));
				holder.discount_TextView.setTextSize(UtilTools.px2sp(getContext(), 26f));
				TextView discount_tv = (TextView)convertView.findViewById(RLoader.id(context.getPackageName(), LIB_PACKAGE_NAME+"famous_listview_tv_discount_text"));
				discount_tv.setTextSize(UtilTools.px2sp(getContext(), 14f));
				holder.date_TextView = (TextView)convertView.findViewById(RLoader.id(context.getPackageName(), LIB_PACKAGE_NAME+"famous_listview_tv_date"));
				holder.date_TextView.setTextSize(UtilTools.px2sp(getContext(), 14f));
				holder.imageView = (com_norvavel_ule_android_lib_ImageViewEx)convertView.findViewById(RLoader.id(context.getPackageName(), LIB_PACKAGE_NAME+"famous_listview_iv_image"));
				holder.time_textView = (TextView)convertView.findViewById(RLoader.id(context.getPackageName(), LIB_PACKAGE_NAME+"famous_listview_tv_time"));
				holder.time_textView.setTextSize(UtilTools.px2sp(getContext(), 14f));
				
				rightview.setTag(holder.time_textView);
				
				convertView.setTag(holder);
			}
			
			
			// Retagged on every bind, so a recycled row's time view follows its new position and
			// the ticker updates the right item.
			holder.time_textView.setTag(position);
			holder.logo_ImageView.setOnImageLoadCallback(new com_norvavel_ule_android_lib_ImageViewEx.OnImageLoadCallback() {
				
				@Override
				public Bitmap handleBitmap(Drawable drawable) {
					// Logo width scales with the screen: a 720 px display gives 720*149/480 = 223
					// px after integer division.
					int _w = UtilTools.getDisplayWidth(mContext)*149/480;
					
					return UtilTools.createBitmapFromDrawable(drawable, _w);
				}
			});
			holder.logo_ImageView.SetRemoteImgUrl(mIndexItems.get(position).logo, imagataskbase.ImageType.O);
			holder.title_TextView.setText(mIndexItems.get(position).title);
			holder.description_TextView.setText(mIndexItems.get(position).description);
			holder.discount_TextView.setText(mIndexItems.get(position).discount);
			
			try {
				long endTime = dataDateFormat.parse(mIndexItems.get(position).endTime).getTime(); 
				// Stored here so the ticker can update this row without reparsing the date string
				// each second.
				endTimes.put(position, endTime);
			}catch (ParseException e) {
				e.printStackTrace();
			}
			
			
			
			holder.imageView.setOnImageLoadCallback(new com_norvavel_ule_android_lib_ImageViewEx.OnImageLoadCallback() {
				
				@Override
				public Bitmap handleBitmap(Drawable drawable) {
					// The main image takes 332/480 of display width: 720 px gives 498 px.
					int _w = UtilTools.getDisplayWidth(mContext)*332/480;
					
					return UtilTools.createBitmapFromDrawable(drawable, _w);
				}
			});
			holder.imageView.SetRemoteImgUrl(mIndexItems.get(position).imgUrl, imagataskbase.ImageType.O);
			try {
				long date1 = dataDateFormat.parse(mIndexItems.get(position).startTime).getTime(); 
				long date2 = dataDateFormat.parse(mIndexItems.get(position).endTime).getTime(); 
				// Both dates are reparsed here only to reformat them as a short month-day range
				// joined by a dash.
				String dateStr = startDateFormat.format(new Date(date1)) + "-" + startDateFormat.format(new Date(date2));
				holder.date_TextView.setText(dateStr);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			
			// Sets the countdown immediately so the row is not blank until the next tick.
			holder.time_textView.setText(caculateTime(position));
			
			return convertView;
		}
	}

	@Override
	public HeaderData HeaderData() {
		HeaderData hd = new HeaderData();
		hd.Text4Left = "返回";	
		return hd;
	}

	@Override
	public void OnRightButtonClick(WGTContainer container, HeaderData headerData) {}

	public void UleEventEntry(WGTContainer container, UleEvent event) {}
}
