/*
 * Tracks whether the device has a network connection and tells listeners when it comes back. One
 * receiver instance is kept by the nested factory, created lazily and shared by registration,
 * unregistration and handler changes. On each connectivity broadcast, getNetConnectType rewrites
 * the static fields (connected flag, network type, proxy flag, APN, extra info) and the result is
 * pushed to sdkcontext.device.deviceInfo. Handlers run only when the connected flag changes. The
 * instance must exist before regConnectionChangeReceiver, since that call registers the stored
 * instance.
 */
package com.norvavel.ule.android.net;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;

import com.norvavel.ule.android.sdkcontext;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ConnectionChangeReceiver extends BroadcastReceiver {
	/**
	 * Static, so every caller sees the outcome of the latest getNetConnectType call; true only
	 * when an active network was found.
	 */
	public static  boolean netconnected = false;
	/**
	 * Type of the active network from the last check, or -1 when none was active; isWifiNet
	 * compares it with TYPE_WIFI.
	 */
	public static int networktype = -1;
	/**
	 * Set false for Wi-Fi or when no network is active, then possibly set true by the
	 * preferred-APN lookup; an active non-Wi-Fi network leaves the previous value in place.
	 */
	public static boolean isProxy = false;
	public static String APN= "";
	public static String extranetworkinfo;
	@SuppressWarnings("unused")
	public static class ConnectionChangeReceiverFactory    {
		/**
		 * The single shared receiver; every factory method and setINetStateChangeHandler act on
		 * this one object.
		 */
		private static  ConnectionChangeReceiver instanse = null;
		/**
		 * Builds the instance on the first call only; later calls return it unchanged and ignore
		 * their context.
		 */
		public final static  ConnectionChangeReceiver createConnectionChangeReceiver(Context context){
			if (instanse == null){
				instanse = new ConnectionChangeReceiver(context);
			} 
			return instanse;
		}
		 public  static  void regConnectionChangeReceiver(Context context){
	        	// This filter lets only connectivity-change broadcasts reach onReceive.
	        	IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);  
	    		context.registerReceiver(instanse, filter);
	        }
		 public  static   void unRegConnectionChangeReceiver(Context context ){
		    	
		    	context.unregisterReceiver(instanse);
		    }
		 /**
		  * Creates the instance if needed, so handlers can be added before the receiver is
		  * registered.
		  */
		 public static void setOnStateChangeHandler(INetStateChangeHandler handler,Context context ){
			 	if (instanse == null){
			 		createConnectionChangeReceiver(context);
			 	}
				instanse.setOnStateChangeHandler(handler);
				Log.i(ConnectionChangeReceiverFactory.class.toString(),"setOnStateChangeHandler!count:"+instanse._handlers.size());
			}
			/**
			 * A no-op when no instance has been created yet.
			 */
			public static void removeOnStateChangeHandler(INetStateChangeHandler handler){
				if (instanse == null){
					return ;
			 	}
				instanse.removeOnStateChangeHandler(handler);
				Log.i(ConnectionChangeReceiverFactory.class.toString(),"removeOnStateChangeHandler!count:"+instanse._handlers.size());
			}
	}
	
	 public static interface  INetStateChangeHandler{
	    	public void OnStateChanged(boolean state);
	    }
	
/**
 * Keyed by handler.hashCode(), so a handler whose hash code matches a stored one is not added, and
 * removal drops whichever handler holds that hash code.
 */
private Map<Object, INetStateChangeHandler> _handlers = new HashMap<Object, INetStateChangeHandler>();

public static boolean IsFrontend = false;

/**
 * Leaves netconnected as it is; only the private constructor reads the current network state.
 */
public ConnectionChangeReceiver(){
	_handlers = new HashMap<Object, INetStateChangeHandler>();
}
 private ConnectionChangeReceiver(Context context){
	_handlers = new HashMap<Object, INetStateChangeHandler>();
	// Reads the state at construction, so netconnected is correct before the first broadcast
	// arrives.
	netconnected = getNetConnectType(context);
	sdkcontext.device.deviceInfo.setNetconnected(netconnected);
}

	
	private void setOnStateChangeHandler(INetStateChangeHandler handler) {
		if (_handlers != null) {
			if (!_handlers.containsKey(handler.hashCode())) {

				try {
					_handlers.put(handler.hashCode(), handler);
				} catch (Exception e) {
				}

			}

		}
	}
	private void removeOnStateChangeHandler(INetStateChangeHandler handler){
		if (_handlers != null) {
			if (_handlers.containsKey(handler.hashCode())) {
				_handlers.remove(handler.hashCode());
			}

		}
	}

 @Override
 public void onReceive(Context context, Intent intent) {
   
  if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)){
   Log.i(getClass().getName(),"*******CONNECTIVITY_CHANGE**********");   
   // The old value is kept so handlers run only on a change: false then true invokes them, true
   // then true does not.
   boolean wasConnected = netconnected;
   netconnected = getNetConnectType(context);
   
   sdkcontext.device.deviceInfo.setNetconnected(netconnected);
   if(_handlers != null){
	   if (wasConnected!= netconnected){
		   loopandinvokelistener(netconnected);
	   }
	      
    }
  }
 }
/**
 * One extra handler held apart from the map and called after all map handlers; setting it again
 * replaces the previous one.
 */
private INetStateChangeHandler _netStateHandler = null;
public static void setINetStateChangeHandler(INetStateChangeHandler inet){
	// Ignored when the factory has not created the instance yet.
	if (ConnectionChangeReceiverFactory.instanse != null) {
		ConnectionChangeReceiverFactory.instanse._netStateHandler = inet;
	}
	
}
 // Handlers are only notified when the network becomes available.
 private void loopandinvokelistener(boolean state){
	   if (state == true) {
		   if (_handlers != null) {


				Iterator<Map.Entry<Object, INetStateChangeHandler>> iter = _handlers.entrySet().iterator();

				while (iter.hasNext()) {

					Map.Entry<Object, INetStateChangeHandler> entry = iter.next();

					// HashMap order is unspecified, so handlers run in no fixed order.
					entry.getValue().OnStateChanged(state);
				}
		   }
		   if (_netStateHandler != null) {
			   _netStateHandler.OnStateChanged(state);
		   }
	   }
}
 /**
  * Reflects the type stored by the last getNetConnectType call, not a fresh query.
  */
 public static  boolean isWifiNet() {
	 if (networktype == ConnectivityManager.TYPE_WIFI) {
		return true;
    }else{
    	return false;
    }
}
 
 private boolean getNetConnectType(Context context){
	 ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	 NetworkInfo networkinfo = cm.getActiveNetworkInfo(); 
	   if (networkinfo != null){
		   networktype = networkinfo.getType();
		   
		   if (isWifiNet()) {
			   isProxy = false;
		   }else{
			   // On a non-Wi-Fi network only the extra info is refreshed, and isProxy keeps its
			   // earlier value.
			   extranetworkinfo = networkinfo.getExtraInfo();
			  
		   }
		 
	        return true;
  	 }
	 	// No active network: the type is reset and isProxy starts false before the APN lookup may
	 	// change it.
	 	networktype = -1;
	 	// The mobile info is only checked for null to decide whether to read the APN; its
	 	// connection state is not used.
	 	NetworkInfo mobileinfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	 	isProxy = false;
	 	if (mobileinfo != null) {
	 		getCurrentUsedAPNType(context);
	 	}
	 	
		return false;	 
	 }

 private void getCurrentUsedAPNType(Context context) {
	 	Cursor cursor = null;
	 	try {
	 		final Uri PREFERRED_APN_URI = Uri.parse("content://telephony/carriers/preferapn");
	 		ContentResolver cr = context.getContentResolver();
	 		// Column 1 of this projection is "apn", which is read below.
	 		cursor = cr.query(PREFERRED_APN_URI, new String[] { "_id",
	 				"apn", "type" }, null, null, null);
	 		cursor.moveToFirst();
	 		// An empty result marks the connection as proxied.
	 		if (cursor.isAfterLast()) {
	 			isProxy = true;
	 			return ;
	 		} else {
	 			APN = cursor.getString(1);
	 			Log.i(ConnectionChangeReceiver.this.toString(),"net status apn===========" + APN);
	 			// Matched case-insensitively: CMWAP sets the proxy flag, while CMWNET, INTERNET
	 			// and EPC.TMOBILE.COM clear it; any other name leaves the false set by the caller.
	 			if (APN.toUpperCase().equals("CMWNET")) {
	 				Log.i(ConnectionChangeReceiver.this.toString(),"net status CMWNET===========");
	 				isProxy = false;
	 			} else if (APN.toUpperCase().equals("CMWAP")) {
	 				Log.i(ConnectionChangeReceiver.this.toString(),"net status CMWAP===========");
	 				isProxy = true;
	 			} else if (APN.toUpperCase().equals("INTERNET")) {
	 				Log.i(ConnectionChangeReceiver.this.toString(),"net status INTERNET===========");
	 				isProxy = false;
	 			} else if (APN.toUpperCase().equals("EPC.TMOBILE.COM")) {
	 				Log.i(ConnectionChangeReceiver.this.toString(),"net status TMOBILE===========");
	 				isProxy = false;
	 			}
	 		}
	 	} catch (Exception ep) {
	 		Log.e(ConnectionChangeReceiver.this.toString(),ep.getMessage());
	 		isProxy = true;
	 	} finally {
	 		// The cursor is closed on every path, including the early return for an empty result.
	 		if (cursor != null) {
	 			cursor.close();
	 		}
	 	}
	 }
	 
	 /**
	  * Returns the first non-loopback address in interface enumeration order, which may be IPv4 or
	  * IPv6, or null when there is none or the interfaces can't be listed.
	  */
	 public String getLocalIpAddress(){
		 try{
			 for(Enumeration en = NetworkInterface.getNetworkInterfaces();en.hasMoreElements();){
				 NetworkInterface intf = (NetworkInterface)en.nextElement();
				 for(Enumeration enumIpAddr = intf.getInetAddresses();enumIpAddr.hasMoreElements();){
					 InetAddress inetAddress = (InetAddress)enumIpAddr.nextElement();
					 if(!inetAddress.isLoopbackAddress()){
						 return inetAddress.getHostAddress().toString();
					 }
				 }
			 }
		 }catch(SocketException ex){
			 Log.e("ConnectionChangeReceiver", ex.toString());
		 }
		 return null;
	 }
}
