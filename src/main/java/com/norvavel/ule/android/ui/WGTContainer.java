/*
 * Shows one widget view at a time and keeps earlier ones on a back stack. Each Add variant ends in
 * Add(View), which logs the transition and takes the current view off screen, pushing it onto the
 * stack only when its lifestyle flags include Traceable; it then puts the new view on top, and
 * Back pops the stack and restores the popped view. The factory and the optional stack listener
 * are told whenever a view leaves or reaches the front. sdkcontext.ULE_LAST_VIEW is kept true
 * while no view waits behind the current one, and dispatchUleEvent sends events to a listener, the
 * current view and the stacked views.
 */
package com.norvavel.ule.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.norvavel.ule.android.sdkcontext;
import com.norvavel.ule.android.ui.wgt.Main;
import com.norvavel.ule.android.ui.wgt.OrderConfirm;
import com.norvavel.ule.android.ui.wgt.OrderToPay;
import com.norvavel.ule.android.ui.wgt.UleEvent;
import com.norvavel.ule.android.ui.annotation.Lifestyle;
import com.norvavel.ule.android.ui.wgt.UleEventByAction;
import com.norvavel.ule.android.ui.wgt.UleEventWGT;
import com.norvavel.ule.android.ui.wgt.WGTFactory;
import com.norvavel.ule.android.ui.wgt.dummyWgt;
import com.norvavel.ule.api.httptaskresult;
import com.norvavel.ule.api.service.ShoppingUpLogService;
import com.norvavel.ule.api.service.android.AsyncShoppingUpLogService;
import com.norvavel.ule.common.domain.ResultViewModle;

import java.lang.reflect.Field;
import java.util.Stack;

public class WGTContainer extends RelativeLayout {

	/**
	 * Holds earlier views with the newest at the top; the view on screen is kept in currentView,
	 * not here.
	 */
	private Stack<View> wgtstack = new Stack<View>();
	private View currentView = null;

	protected WGTFactory wgtfactory = new WGTFactory();

	public WGTContainer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setFocusable(true);
		setFocusableInTouchMode(true);

	}

	public WGTContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFocusable(true);
		setFocusableInTouchMode(true);

	}

	public WGTContainer(Context context) {
		super(context);
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	public View getCurrentView() {
		return currentView;
	}

	/**
	 * 增加VIEW到容器最顶端，如果顶端已经是这个VIEW了，则不再动
	 * 
	 * @param subview要增加的VIEW
	 */
	public View Add(View subview) {
		// The view must not be null, since getClass is called before anything else.
		String name = subview.getClass().getName();
		if (checkAuth(subview)) {
			return null;
		}
		// Adding a dummyWgt changes nothing and returns the current view.
		if (dummyWgt.class.getName().equals(name))
			return currentView;

		// Re-adding the view already shown returns early, so no log is sent and the listener is
		// not called.
		if (subview != null && currentView != null
				&& subview.equals(currentView)) {
			return currentView;
		}
		// Logged before removeSubView clears currentView, so the outgoing view is recorded as the
		// parent.
		submitLog(subview);
		removeSubView();

		addSubView(subview);

		return subview;
	}

	/**
	 * 增加VIEW到容器，注：当前VIEW及容器里面存在的VIEW时，不适合调用。如果顶端已经是这个VIEW了，则不再动
	 * 
	 * @param wgtName要增加的VIEW名称
	 * @param titleName标题
	 */
	public View Add(String wgtName, String titleName) {
		if (checkAuth(wgtName)) {
			return null;
		}
		if (dummyWgt.class.getName().equals(wgtName))
			return currentView;

		// Only the class name is compared, so a second instance of the class already on top is
		// never created.
		if (isAlreadyAtFront(wgtName))
			return currentView;

		// When the factory returns null, nothing changes and null is returned.
		View view = wgtfactory.CreateWGT(getContext(), wgtName,titleName);
		if (view != null) {
			Add(view);
		}
		return view;

	}

	/**
	 * 增加VIEW到容器，注：当前VIEW及容器里面存在的VIEW时，不适合调用。如果顶端已经是这个VIEW了，则不再动
	 * 
	 * @param wgtName 要增加的VIEW名称
	 */
	public View Add(String wgtName) {
		if (checkAuth(wgtName)) {
			return null;
		}
		if (dummyWgt.class.getName().equals(wgtName))
			return currentView;

		if (isAlreadyAtFront(wgtName))
			return currentView;

		View view = wgtfactory.CreateWGT(getContext(), wgtName);
		if (view != null) {
			Add(view);
		}
		return view;

	}

	/**
	 * 增加VIEW到容器，如果顶端已经是这个VIEW则不动
	 * 
	 * @param wgttype
	 *            要增加的VIEW名称
	 */
	public View Add(Class wgttype) {
		if (checkAuth(wgttype.getName())) {
			return null;
		}
		if (wgttype.equals(dummyWgt.class))
			return currentView;

		if (isAlreadyAtFront(wgttype.getName()))
			return currentView;

		View view = wgtfactory.CreateWGT(getContext(), wgttype);
		if (view != null) {
			Add(view);
		}
		return view;
	}
	
	private boolean checkAuth(String wgtName) {
		return false;
	}
	
	private boolean checkAuth(View wgt) {
		return false;
	}

	/**
	 * 增加VIEW到容器 如果顶端已经是这个VIEW则不动
	 * 
	 * @param act支持RunWgt形式的Action,增加完VIEW之后会给出事件
	 */
	public View Add(Action act) {
		// Both branches dispatch event 3846 carrying the action to the current view, so a view
		// reused because it is already on top still receives the action. When creation fails,
		// nothing is dispatched.
		if (isAlreadyAtFront(act.wgtclass)) {
			wgtfactory.dispatchEvent(this,
					new UleEventByAction(3846, act),
					currentView);
			return currentView;
		}

		View view = wgtfactory.CreateWGT(getContext(), act, act.wgtclass);

		if (view != null) {
			Add(view);

			wgtfactory.dispatchEvent(this,
					new UleEventByAction(3846, act),
					currentView);

		}

		return view;
	}

	private void back2removesubview() {
		if (currentView != null) {
			// Unlike removeSubView, this neither pushes the view nor calls onSend2Back, so Back
			// discards the view it leaves.
			wgtfactory.sent2Back(currentView);

			removeView(currentView);
			currentView = null;
		}
	}

	/**
	 * 移除当前VIEW
	 */
	private void removeSubView() {
		if (currentView != null) {
			// 生命周期标志中带有4的VIEW保留在栈中
			int track = wgtfactory.getLifstyle(currentView.getClass())
					& Lifestyle.LIFE_STYPE_Traceable;
			if (track == Lifestyle.LIFE_STYPE_Traceable) {
				wgtstack.push(currentView);
			}
			wgtfactory.sent2Back(currentView);

			removeView(currentView);

			if (stackListener != null) {
				stackListener.onSend2Back(currentView);
			}
			currentView = null;
		}
	}

	/**
	 * 将VIEW加入到顶部
	 * 
	 * @param subview
	 */
	private void addSubView(View subview) {
		currentView = subview;
		addView(currentView);

		// True when nothing is waiting behind the view just shown.
		if (wgtstack.isEmpty())
			sdkcontext.ULE_LAST_VIEW = true;
		else
			sdkcontext.ULE_LAST_VIEW = false;

		wgtfactory.bring2front(subview);

		if (stackListener != null) {
			stackListener.onBring2Front(currentView);
		}
	}

	// 在WGT自身请求刷新头时，通知WGTCONTAINER
	public void refreshHead(View subview) {

		// The listener receives currentView, so it redraws the header from whatever is on top.
		if (stackListener != null) {
			stackListener.onBring2Front(currentView);
		}

	}

	/**
	 * 是不是顶部已经是这个VIEW
	 * 
	 * @param wgtName
	 */
	private boolean isAlreadyAtFront(String wgtName) {
		if (currentView == null)
			return false;

		if (currentView.getClass().getName().equals(wgtName))
			return true;

		return false;
	}

	/**
	 * 系统响应BACK按钮处理的，切换到上一VIEW
	 */
	@SuppressWarnings("unchecked")
	public boolean Back() {

		// While the flag is set, back only sends event 77857 and is consumed; when an event
		// listener is set, that event stops at the listener.
		if(Main.isDialogShow) {
			this.dispatchUleEvent(new UleEvent(77857));
			return true;
		}
		
		// The view on top may consume back itself, leaving the stack untouched.
		if (currentView != null && currentView instanceof BackKeyHandler
				&& ((BackKeyHandler) currentView).onBackKeyDown()) {
			return true;
		}

		View temp = null;
		if (wgtstack != null)
			Log.w(this.toString(), wgtstack.size() + "");
		try {
			// Popping an empty Stack throws EmptyStackException, which is caught below and treated
			// as nothing to go back to.
			temp = wgtstack.pop();
			if (wgtstack.isEmpty())
				sdkcontext.ULE_LAST_VIEW = true;
		} catch (Exception ty) {
			temp = null;
		}
		// With an empty stack, nothing is swapped and the current view stays.
		if (temp != null && currentView != null) {
			back2removesubview();
			addSubView(temp);
		}

		if (stackListener != null) {
			// The listener learns whether a view was restored (onBack) or the stack was already
			// empty (onBack2End); without a listener, back reports false.
			return temp != null ? stackListener.onBack(currentView)
					: stackListener.onBack2End(currentView);
		}
		return false;
	}

	/**
	 * 清空WGT栈中的视图堆栈。
	 *  如果参数keepIndex=true,WGT堆栈中的第一个值会保留，否则将全部清空
	 *  
	 * @param keepIndex 是否保留最底部的视图
	 */
	@SuppressWarnings("unchecked")
	public void clearStack(boolean keepIndex) {
		if (keepIndex) {
			// Index 0 is the bottom of the stack, the oldest view kept.
			View t = wgtstack.isEmpty() ? null : wgtstack.get(0);
			wgtstack.clear();
			if (t != null)
				wgtstack.push(t);
			else
				sdkcontext.ULE_LAST_VIEW = true;
		} else {
			wgtstack.clear();
			sdkcontext.ULE_LAST_VIEW = true;
		}
	}

	// event listener

	public interface WGTContaineStackEvenlistener {

		public abstract boolean onBack(View currentWGT);

		public abstract boolean onBack2End(View currentWGT);

		public abstract void onSend2Back(View currentWGT);

		public abstract void onBring2Front(View currentWGT);

	}

	private WGTContaineStackEvenlistener stackListener = null;

	/**
	 * 设置响应堆栈事件
	 * @param wGTContaineStackEvenlistener
	 */
	public void SetWGTContaineStackEventener(
			WGTContaineStackEvenlistener wGTContaineStackEvenlistener) {
		stackListener = wGTContaineStackEvenlistener;
	}

	// event dispatch
	/**
	 * 向容器发送指定事件，如果需要对事件做处理，可以通过onUleEventListener事件监听
	 * @param event
	 */
	public void dispatchUleEvent(UleEvent event) {
		// Event 3073 must be a UleEventWGT; it only prunes the stack and reaches no view.
		if (event.Event == 3073) {
			cleanexpiredwgt((UleEventWGT) event);
			return;
		}

		if (uleEventListener != null) {
			uleEventListener.OnUleEvent(this, event);

			// These two codes stop at the listener; when no listener is set, they go on to the
			// views like any other event.
			if (event.Event == 77841 || event.Event == 77857)
				return;
		}

		if (currentView != null) {
			wgtfactory.dispatchEvent(this, event, currentView);
		}
		if (wgtstack == null)
			return;

		doDispatchUleEvent(event);

		// After delivery, these three codes also perform a back step.
		if (event.Event == 1537
				|| event.Event == 1540
				|| event.Event == 1538) {
			Back();
		}


	}

	// 用于dispatchUleEvent(UleEvent)之用

	private void doDispatchUleEvent(UleEvent event) {
		// Iterates over a copy, so handlers that change wgtstack during dispatch do not disturb
		// the loop.
		Stack<View> cloneWgtStack = new Stack<View>();

		for (int i = 0; i < wgtstack.size(); i++) {
			cloneWgtStack.push(wgtstack.get(i));
		}

		Stack<View> temp = new Stack<View>();
		// Seeded with the current view so it is not sent the event twice. The loop walks from top
		// to bottom and skips instances already reached, then the views reached are passed to
		// dispatch2Cache.
		temp.add(currentView);

		for (int k = cloneWgtStack.size(); k > 0; k--) {
			View v = cloneWgtStack.get(k - 1);
			Log.i(this.toString(), "instanse:" + v.toString());
			Log.d("WGTCONTAINER_STACK", "cloneWgtStack.size: "
					+ cloneWgtStack.size());
			Log.d("WGTCONTAINER_STACK", "K-1: " + (k - 1));
			if (temp.contains(v)) {
			} else {
				Log.d("WGTCONTAINER_DISPACH_ULEEVENT", v.toString());
				wgtfactory.dispatchEvent(this, event, v);
				temp.add(v);
			}
		}

		cloneWgtStack.clear();

		wgtfactory.dispatch2Cache(this, event, temp);
	}

	private void cleanexpiredwgt(UleEventWGT event) {
		// Walking from the top down keeps lower indices valid after a removal: stack [A, B, A]
		// with A expired removes index 2, keeps B, then removes index 0, leaving [B].
		for (int i = wgtstack.size(); i > 0; i--) {
			View v = wgtstack.get(i - 1);
			Log.i(this.toString(), "expired instanse:" + v.toString());
			if (v.getClass().getName().equals(event.WGTName)) {
				wgtstack.remove(i - 1);
			}
		}
		if (wgtstack.isEmpty())
			sdkcontext.ULE_LAST_VIEW = true;
	}
	
	private onUleEventListener uleEventListener = null;

	public void SetonUleEventListener(
			onUleEventListener listener) {
		uleEventListener = listener;
	}

	public interface onUleEventListener {

		public void OnUleEvent(WGTContainer container, UleEvent event);

	}

	// 日志流转

	private String getOrderID(View wgtView) {
		if (wgtView == null) {
			return "";
		}
		Class wgttype = wgtView.getClass();
		String orderID = "";
		try {
			// getDeclaredField sees only fields declared on the view's own class, not inherited
			// ones; when the field is absent, the trace is printed and "" is returned.
			Field field = wgttype.getDeclaredField("orderID");
			field.setAccessible(true);
			orderID = (String) field.get(wgtView);
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}

		return orderID;
	}

	private void submitLog(View subview) {
		String childStr = getWGTIDDes(subview);
		String parentStr = getWGTIDDes(currentView);

		// Query fragment, e.g. "&srcID=" + SRC + "&paramaID=" + PARAMA, with msgid appended when
		// the service is built.
		String column = "&srcID=" + sdkcontext.SRC;
		column += "&paramaID=" + sdkcontext.PARAMA;

		String orderID = "";
		// The order ID is added only when moving from OrderConfirm to OrderToPay.
		if (currentView != null && subview != null
				&& currentView instanceof OrderConfirm
				&& subview instanceof OrderToPay) {

			orderID = getOrderID(currentView);
			column += "&esc_orderID =" + orderID;
		}

		// parentStr describes the view being left and childStr the one being shown.
		final AsyncShoppingUpLogService logService = new AsyncShoppingUpLogService(
				sdkcontext.config.SERVER_ULE,
				sdkcontext.appinfo, 
				sdkcontext.user,
				sdkcontext.device.deviceInfo, column + sdkcontext.msgid,
				sdkcontext.config.marketId,
				sdkcontext.device.deviceInfo.deviceinfojson(), parentStr,
				sdkcontext.getcachedUUID(), childStr,
				sdkcontext.PUSH_TYPE);
		// All callbacks are empty, so the log result is ignored.
		logService.setUpLogServiceLinstener(new ShoppingUpLogService.UpLogServiceLinstener() {

			@Override
			public void Success(httptaskresult result, ResultViewModle item) {
			}

			@Override
			public void Start(httptaskresult result) {
			}

			@Override
			public void Failure(httptaskresult result) {
			}
		});

		// Failures are printed and swallowed so navigation continues.
		try {
			logService.getData();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
	}

	private String getWGTIDDes(View wgtView) {
		if (wgtView == null) {
			return "";
		}
		Class wgttype = wgtView.getClass();
		String des = null;
		
		
		// The class name must contain "ui.wgt", otherwise substring(-1) throws. For example,
		// "com.norvavel.ule.android.ui.wgt.Main" gives "ui.wgt.Main".
		final String id = wgttype.getName().substring(wgttype.getName().indexOf("ui.wgt")); 
		try {
			// 取DES
			Field field = wgttype.getField("DES");
			des = (String) field.get(null);
			Log.d(this.toString(), id);

		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		
		
		// With no DES the result ends in "#", e.g. "ui.wgt.Main#".
		String returnStr = id  + "#" + (des != null ? des : "");
		
		Log.d(this.toString(), returnStr);
		
		return returnStr;

	}

}
