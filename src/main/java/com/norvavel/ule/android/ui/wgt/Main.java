/*
 * Runs the app's main screen as an activity that hosts a WGTContainer of stacked widget views
 * under a footer, which acts as both the header and the tab bar. initUI wires listeners between
 * the container, the footer and sdkcontext, and it must assign ft before onCreate calls ft.goMain.
 * Container events are routed to footer updates, to a loading overlay or to a refresh of the cart
 * count. RefreshCartNum sends its result back into the container as event 260, which the same
 * listener turns into the footer's cart badge. onResume picks up a pending Action and any union
 * pay result from sdkcontext before it dispatches event 4353.
 */
package com.norvavel.ule.android.ui.wgt;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.norvavel.ule.android.RLoader;
import com.norvavel.ule.android.sdkcontext;
import com.norvavel.ule.android.ui.Action;
import com.norvavel.ule.android.ui.IHeaderHandler;
import com.norvavel.ule.android.ui.WGTContainer;
import com.norvavel.ule.android.ui.component.footer;
import com.norvavel.ule.api.httptaskresult;
import com.norvavel.ule.api.service.ShoppingViewCartService;
import com.norvavel.ule.api.service.android.AsyncShoppingViewCartService;
import com.norvavel.ule.common.domain.UserInfo;
import com.norvavel.ule.common.domain.ViewCarViewModle;
import com.norvavel.ule.util.UleLog;

public class Main extends Base {

	protected static final int MENU_Index = Menu.FIRST;
	protected static final int MUEN_Search = Menu.FIRST + 1;
	protected static final int MUEN_ShoppingCar = Menu.FIRST + 2;
	protected static final int MUEN_More = Menu.FIRST + 3;
	protected static final int MUEN_Login = Menu.FIRST + 4;
	protected static final int MUEN_Logout = Menu.FIRST + 5;
	protected static final int MUEN_About = Menu.FIRST + 6;

	public static final String UNION_PAY_TN_NUMBER_KEY = "tn_number";
	/**
	 * Request codes: REQUEST_UNION_PAY arrives through the sdkcontext result listener in the
	 * REQUEST_CODE_KEY extra, while the two barcode codes arrive through onActivityResult.
	 */
	public static final int REQUEST_READULECARDBARCODE = 19101;
	public static final int REQUEST_READBARCODE = 192;
	public static final int REQUEST_UNION_PAY = 201;
	
	public static final String  REQUEST_CODE_KEY="request_code_key";

	private WGTContainer container = null;
	private footer ft = null;

	public static boolean runEvent = true;
	
	private LinearLayout mAlpha;
	
	/**
	 * Static, so other code can ask whether the loading overlay is up without holding this
	 * activity; startDialog and endDialog are the only writers here.
	 */
	public static boolean isDialogShow;
	
	/**
	 * Track the view at the front of the container; ihh is non-null only when that view implements
	 * IHeaderHandler, and only then are right-button clicks forwarded.
	 */
	private View crtview = null;
	private IHeaderHandler ihh = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// initUI must run before ft.goMain, because ft is assigned inside it.
		super.onCreate(savedInstanceState);
		sdkcontext.initBroadCastReceiver(this);
		initUI();
		
		sdkcontext.setMainHandler(main_handler);
		UleLog.error(this.toString(), "oncreate");
		ft.goMain();
	}

	private int cartNumber;
	public final Handler main_handler = new Handler()
	{
		public void handleMessage(Message msg) {
			
			// Only what == USER_LOGIN (1) is handled, and it refreshes the cart count; any other value is
			// ignored.
			switch (msg.what) {
			case sdkcontext.USER_LOGIN:
				RefreshCartNum();
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Returns false for a null action or a null or blank wgtclass, and otherwise true only if
	 * container.Add produced a view.
	 */
	private boolean gobyaction(Action act) {
		if (act == null || act.wgtclass == null || act.wgtclass.trim().equals(""))
			return false;
		View v = container.Add(act);
		if (v != null) {
			return true;
		}
		return false;
	}

	private boolean gobyaction(Action act,boolean isResume) {
		if (act == null || act.wgtclass == null || act.wgtclass.trim().equals(""))
			return false;
		
		// When not resuming and the target is not Index, Index is added first, ahead of the target
		// view.
		if (!isResume&&!act.wgtclass.trim().equals(Index.class.getName())) {
			container.Add(Index.class.getName());
		}
		
		View v = container.Add(act);
		if (v != null) {
			return true;
		}
		return false;
	}

	private synchronized void startDialog(){
		if(mAlpha == null){
			return;
		}
		mAlpha.setVisibility(View.VISIBLE);
		isDialogShow = true;
		// Casting the background to AnimationDrawable requires the named anim resource to be a
		// frame animation.
		ImageView mImage = (ImageView) mAlpha.findViewById(RLoader.id(this.getPackageName(),"com_norvavel_ule_android_lib_customertoast_icon"));
		mImage.setBackgroundResource(RLoader.anim(this.getPackageName(),"com_norvavel_ule_android_lib_loadinganim_40_40"));
		AnimationDrawable animationDrawable = (AnimationDrawable) mImage.getBackground();
		animationDrawable.start();
	}
	
	private synchronized void endDialog(){
		if(mAlpha == null){
			return;
		}
		// Only hides the layer; the frame animation started in startDialog is not stopped here.
		mAlpha.setVisibility(View.GONE);
		isDialogShow = false;
	}
	
	private void initUI() {
		setContentView(RLoader.layout(this.getPackageName(), "com_norvavel_ule_android_lib_view_main"));
		mAlpha = (LinearLayout) findViewById(RLoader.id(this.getPackageName(),"com_norvavel_ule_android_lib_alphaLayer_dialog"));
		container = (WGTContainer) findViewById(RLoader.id(this.getPackageName(), "com_norvavel_ule_android_lib_main_body"));
		sdkcontext.setOnActivityResultLinstener(new sdkcontext.OnActivityResultEventLinstener(){
			public void onActResult(Intent data){
				// A missing extra yields -1 and falls through to the default branch.
				int requestCode= data.getIntExtra(Main.REQUEST_CODE_KEY, -1);
				
				switch (requestCode) {
				case Main.REQUEST_UNION_PAY: {
					
					// The "pay_result" string is wrapped in an event and dispatched to every
					// listener of the container.
					Bundle bd= data.getExtras();
					String result= bd.getString("pay_result");
					
					UleEventUnionPayResultNew event = new UleEventUnionPayResultNew(result);
					container.dispatchUleEvent(event);
				}
					break;

				case Main.REQUEST_READULECARDBARCODE:
					
					break;

				default:
					break;
				}
				
			}
		});
		container.SetWGTContaineStackEventener(new WGTContainer.WGTContaineStackEvenlistener() {
			private boolean exit = false;
			@Override
			public boolean onBack2End(View root) {
				
				// Reaching the bottom of the stack clears the user by replacing it with an empty
				// UserInfo, drops the stored "loginUser" preference and closes the activity.
				sdkcontext.user = new UserInfo();
				sdkcontext.removeSharedPreferences("loginUser");
				Main.this.finish();
				return true;
			}

			@Override
			public boolean onBack(View root) {
				return true;
			}

			@Override
			public void onBring2Front(View root) {
				crtview = root;
				// The header comes from the front view if it supplies one; otherwise the footer is
				// reset.
				if (crtview instanceof IHeaderHandler) {
					ihh = (IHeaderHandler) crtview;
					ft.initheader(ihh.HeaderData());
				} else {
					ihh = null;
					ft.reset();
				}
				exit = false;
				// The tag is set only by the footer menu click handler below, so views added in
				// other ways have a null tag.
				ft.setSelect((View)root.getTag());
			}

			@Override
			public void onSend2Back(View root) {
				
			}
		});
		sdkcontext.setWGTContainer(container);
		container.SetonUleEventListener(new WGTContainer.onUleEventListener() {
			@Override
			public void OnUleEvent(WGTContainer container, UleEvent evt) {
				UleEventHeadView headUleEvent;
				// Events 257, 258, 259, 513 and 1025 all refresh the cart. The casts for 260, 2305
				// and 4610 assume the event object is that subclass. Unlisted codes are ignored.
				switch (evt.Event) {
				case 257:
				case 258:
				case 259:
					RefreshCartNum();
					break;

				case 260:
					ft.showCarItems(((UleEventShoppingCart)evt).total);
					break;
				case 513:
					RefreshCartNum();
					break;
				case 1025:
					RefreshCartNum();
					break;
				case 2305:
					
					UleEventChangeHeader e = (UleEventChangeHeader)evt;
					ft.initheader(e.Headerdata);
					break;
					
				case 4610:
					headUleEvent = (UleEventHeadView)evt;
					ft.setView(headUleEvent.mView);
					break;
					
				case 4609:
					ft.restoreView();
					break;
				case 2561:
					finish();
					break;
				case 77841:
					startDialog();
					break;
				case 77857:
					endDialog();
					break;
				
				}
			}
		});
		// Assigned after the listeners are registered; those listeners use ft only when they fire,
		// which is later.
		ft = (footer) findViewById(RLoader.id(this.getPackageName(), "com_norvavel_ule_android_lib_main_foot"));
		ft.setHeaderEventListener(new footer.HeaderEventListener() {
			@Override
			public void OnRightButtonClick(IHeaderHandler.HeaderData data) {
				if (ihh != null)
					ihh.OnRightButtonClick(container, data);
			}

			@Override
			public void OnLeftButtonClick() {
				container.Back();

			}
		});
		ft.setOnFooterMenuClick(new footer.onFooterMenuEventListener() {
			@Override
			public void OnClick(View menu) {
	          
				// While offline, any footer button pushes the NoNetwork view instead.
				if (!sdkcontext.device.deviceInfo.isNetconnected()) {
					container.Add(NoNetwork.class);
				} else { 	
					View v = null;
					String wgtName = Index.class.getName();
					// Home passes false to clearStack, whereas search and cart pass true.
					if (menu.getId() == RLoader.id(Main.this.getPackageName(), "com_norvavel_ule_android_lib_bt_home")) {
						wgtName = Index.class.getName();
						v = container.Add(wgtName);
						container.clearStack(false);
					} else if (menu.getId() == RLoader.id(Main.this.getPackageName(), "com_norvavel_ule_android_lib_bt_search")) {
						wgtName = Search.class.getName();
						v = container.Add(wgtName);
						container.clearStack(true);
					} else if (menu.getId() == RLoader.id(Main.this.getPackageName(), "com_norvavel_ule_android_lib_bt_car")) {
						wgtName = Shoppingcarex.class.getName();
						v = container.Add(wgtName);
						container.clearStack(true);
					} else if (menu.getId() == RLoader.id(Main.this.getPackageName(), "com_norvavel_ule_android_lib_bt_back")) {
						// Back returns early, so no view is tagged.
						container.Back();
						return;
					}

					// Tagging links the new view to its footer button, so onBring2Front can select
					// that button again.
					if (v != null) {
						v.setTag(menu);
					} else {
						return;
					}
				}
			}

		});
	}
	
	
	
	/**
	 * Builds the cart service from sdkcontext globals. For example, returnCode 0 with a cartInfo
	 * total of 3 dispatches event 260 with total 3, and the footer shows 3. returnCode 321 and any
	 * failure show 0. Other codes, or a null cartInfo, change nothing.
	 */
	private void RefreshCartNum() {
		AsyncShoppingViewCartService cartService = new AsyncShoppingViewCartService(sdkcontext.config.SERVER_ULE, sdkcontext.appinfo, sdkcontext.user, sdkcontext.device.deviceInfo, String.valueOf(sdkcontext.msgid), sdkcontext.config.marketId, "", sdkcontext.getSessionID(),
				sdkcontext.user.userID);
		cartService.setViewCartServiceLinstener(new ShoppingViewCartService.ViewCartServiceLinstener() {
			
			@Override
			public void Success(httptaskresult task, ViewCarViewModle result) {
			
				
				Log.d(this.toString(), "cart num is 0321 and num : " + 0);
				
				Log.d(this.toString(), "cart num 0321 is : " + result.returnCode);
				if (result.returnCode == 0) {
					if (result.cartInfo == null)
						return;
					UleEventShoppingCart evt = new UleEventShoppingCart();
					evt.Event = 260;
					evt.total = result.cartInfo.total;
					container.dispatchUleEvent(evt);

				} else if(result.returnCode == 321){
					Log.d(this.toString(), "cart num is 0321 and num : " + 0);
					UleEventShoppingCart evt = new UleEventShoppingCart();
					evt.Event = 260;
					evt.total = 0;
					container.dispatchUleEvent(evt);
				}
			}

			@Override
			public void Start(httptaskresult task) {
				
			}

			@Override
			public void Failure(httptaskresult task) {
				UleEventShoppingCart evt = new UleEventShoppingCart();
				evt.Event = 260;
				evt.total = 0;
				container.dispatchUleEvent(evt);
			}
		});
		// Exceptions from getData are printed and swallowed, so the badge keeps its previous
		// count.
		try {
			cartService.getData();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onPause() {
		// Event 4354 is dispatched before super.onPause, and onResume dispatches 4353 last.
		container.dispatchUleEvent(new UleEvent(4354));
		super.onPause();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		UleLog.info(this.toString(), "onNewIntent");
		super.onNewIntent(intent);
	
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		sdkcontext.setWGTContainer(container);

		UleLog.error(this.toString(), "onResume");
		// Uses the one-argument overload, so no Index view is pushed ahead of the action.
		gobyaction(sdkcontext.getAction());
		fromUnionPay(sdkcontext.getUnionPayResult());
		refreshfoot();
		container.dispatchUleEvent(new UleEvent(4353));
	}

	private void fromUnionPay(String tn) {
		
		// Null or blank values are ignored.
		if (tn == null || tn.trim().equals(""))
			return;
		if (container != null) {
			UleEventUnionPayResult e = new UleEventUnionPayResult(tn);
			container.dispatchUleEvent(e);
			UleLog.debug(this.toString(), tn);
		}

	}

	@Override
	public void onDestroy() {
		// Undoes the receiver and handler registrations made in onCreate.
		sdkcontext.unRegesterBoardCast(this);
		sdkcontext.removeMainHandler();
		sdkcontext.endLoading();
		super.onDestroy();
	}

	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			// Returns whatever container.Back reports instead of calling super.
			return container.Back();

		}
		return super.onKeyDown(keyCode, event);
	}

	
	
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		
		
		try {
			switch (requestCode) {
							
				
				case REQUEST_READBARCODE:					
						// READBARCODE is handled only on RESULT_OK, while READULECARDBARCODE is
						// handled for any result code, so data may be null there.
						if(resultCode==RESULT_OK){
							
							onReadBarCodeResult( data);
							
						}
					break;
					
				case REQUEST_READULECARDBARCODE:
					 onReadBarCodeResult( data);		
					 break ;
				
			default:
				
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Empty here; a subclass overrides it to consume scanned data.
	 */
	protected void onReadBarCodeResult(Intent data){
		
	}
	
	private void refreshfoot()
	{
		// Guards against being called before initUI has found the footer.
		if(ft!=null)
		{
			ft.onResumeRefresh();
		}
	}
	
	public interface OnActivityResultEventLinstener {
		void onActResult(Intent result);
	}
}
