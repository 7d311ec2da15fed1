/*
 * Static helper around the Android PackageManager that caches PackageInfo lookups, launches and
 * installs packages, and routes package added and removed broadcasts to registered Handlers. init
 * must run first, because lookups, launches and installs use the pm and _context it stores.
 * installPackage opens the system installer for a downloaded APK, then calls regstatehandler,
 * which files a packagestate under the hashCode of the caller's Handler. The shared receiver, once
 * the caller registers it with getIntentFilter, finds every packagestate whose name matches the
 * broadcast package and sends it to its Handler. release empties that registry.
 */
package com.norvavel.ule.android.packageinfo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.norvavel.ule.android.device.androiddevice;
import com.norvavel.ule.android.file.fileUtility;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class packageinfoManager {
	public packageinfoManager(){
		
	}
	
	private static PackageManager pm=null;
	private static Context _context=null;
	/**
	 * Only the first call has any effect; later calls, even with another Context, return at once
	 * because pm is already set.
	 */
	public static void init(Context context){
		if(pm!=null)
			return;
		pm=context.getPackageManager();
		_context=context;
	}
	/**
	 * Clears only the state registry; pm, _context and the PackageInfo cache stay, and the
	 * receiver is unregistered separately through unRegBroadcastReceiver.
	 */
	public static void release(){
		statechangelinstener.clear();
	}
	
	/**
	 * Keyed by the hashCode of the package name, not the name itself; soft references let the
	 * collector drop entries under memory pressure, and a cleared entry is refilled on the next
	 * lookup.
	 */
	private static HashMap<Integer,SoftReference<PackageInfo>> PackageInfoCache=new HashMap<Integer, SoftReference<PackageInfo>>();
	/**
	 * On a cache hit that still holds its object, that object is returned; otherwise it queries pm
	 * with flags 0 and caches the result. A name that is not installed returns null and is not
	 * cached.
	 */
	public synchronized static PackageInfo LoadPackageInfoByName(String pkgname){
		android.util.Log.w(packageinfoManager.class.toString(), pkgname);
		SoftReference<PackageInfo> refpkgif=PackageInfoCache.get(pkgname.hashCode());
		PackageInfo pif=null;
		if(refpkgif!=null){
			pif=refpkgif.get();
			android.util.Log.w(packageinfoManager.class.toString(), pkgname+":from catche");
		}
		if(pif==null)
			try {
				pif=pm.getPackageInfo(pkgname, 0);
				if(pif!=null){
					android.util.Log.w(packageinfoManager.class.toString(), pkgname+":from manager");
					PackageInfoCache.put(pkgname.hashCode(),new SoftReference<PackageInfo>(pif));
				}
			} catch (PackageManager.NameNotFoundException e) {
				pif=null;
				android.util.Log.w(packageinfoManager.class.toString(), "error:"+e.getMessage());
				e.printStackTrace();
			}
		return pif;
	}
	
	/**
	 * getLaunchIntentForPackage gives null for a package with no launchable activity, so setFlags
	 * throws, the catch prints the trace and nothing starts.
	 */
	public static void launchPackage(String packagename){
		try{
		Intent intent=pm.getLaunchIntentForPackage(packagename);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		_context.startActivity(intent);
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	/**
	 * The file name is derived from sourceurl the same way as in PackageInfoWrapper, so only a
	 * file downloaded from that URL is found; a missing file shows a short toast and returns.
	 */
	public synchronized static void installPackage(androiddevice dev,String PackageName,String sourceurl,IPackageStateHandler handler){
		
		File file=fileUtility.findLocalFileInDownloadFolder(dev, fileUtility.createFileName(sourceurl));
		if(file==null)
		{
			Toast.makeText(_context, "文件不存在！", Toast.LENGTH_SHORT).show();
			return ;
		}
			
		String filepath=file.getPath();
		filepath=filepath.startsWith("file://")?filepath.replace("file://", ""):filepath;
		java.io.File downloadFile = new java.io.File(filepath);
		if (!downloadFile.exists()) {
			return;
		}
		else{ 
			/*
			 * 安装文件入口
			 */
			{
				if(!filepath.startsWith("file://"))
					filepath=new StringBuilder().append("file://").append(filepath).toString();
				//设置安装Action
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// The APK MIME type makes the system package installer handle this view intent.
				intent.setDataAndType(Uri.parse(filepath), "application/vnd.android.package-archive");
				// NEW_TASK, as in launchPackage: the stored context may not be an Activity.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				_context.startActivity(intent);
				// Registration follows the installer launch; the outcome arrives later through the
				// package broadcast, not from this call.
				regstatehandler(PackageName, sourceurl, handler);
			}
		}
		
	}
	/**
	 * The registration is posted to the calling thread's Looper, so it lands after the current
	 * message finishes and not at once.
	 */
	public static void regstatehandler(String PackageName,String sourceurl,IPackageStateHandler hd){
		Handler h=new Handler();
		h.post(new Runnable(){

			@Override
			public void run() {
				Handler hdler=hd.GetPackageStateHandler();
				// A Handler that is already registered keeps its packagestate and only its name
				// and URL are replaced, so one Handler tracks only the latest package.
				packagestate ps=packageinfoManager.getstatehandler(hdler.hashCode());
				if(ps==null)
					ps=new packagestate(PackageName,sourceurl,hdler);
				else
				{
					ps.packagename=PackageName;
					ps.url=sourceurl;
				}
				packageinfoManager.addstatehandler(hdler.hashCode(), ps);
				Log.i(this.toString(),new StringBuilder(ps.packagename).append(",").append(ps.packagename.hashCode()).toString());
			}
			
		});
	}
	
	/**
	 * Maps a Handler's hashCode to its packagestate; filled by regstatehandler, read by the
	 * receiver, emptied by release.
	 */
	private static Map<Integer,packagestate>statechangelinstener=new HashMap<Integer,packagestate>();
	/**
	 * These accessors share the class lock with LoadPackageInfoByName and installPackage, so the
	 * receiver's scan cannot run during an update.
	 */
	private static synchronized void addstatehandler(int hdid,packagestate hdholder){
		statechangelinstener.put(hdid, hdholder);
	}
	private static synchronized packagestate getstatehandler(int hdid){
		return statechangelinstener.get(hdid);
	}
	/**
	 * Scans every registration and returns a new list, which is empty rather than null when
	 * nothing matches, so callers iterate without holding the lock.
	 */
	private static synchronized List<packagestate>  getstatehandler(String packagename){
		Iterator<packagestate> itr=statechangelinstener.values().iterator();
		List<packagestate> pksh=new ArrayList<packagestate>();
		while(itr.hasNext()){
			packagestate pkg=itr.next();
			if(pkg.packagename.equals(packagename)){
				pksh.add(pkg);
			}
		}
		return pksh;
	}
	
	/*******************************************************************
	 * 模块监听
	 */
	/** 监听模块安装状态的广播*/
	private static BroadcastReceiver receiver=new BroadcastReceiver() {
 			@Override
 			public void onReceive(Context context, Intent intent) {
 				String action = intent.getAction();
 				if (Intent.ACTION_PACKAGE_ADDED.equals(action) || Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
 					intent.getDataString();
 					String packagename = intent.getDataString();
 					// Broadcast data has the form package:com.example.app; stripping the prefix
 					// leaves com.example.app to compare with the registered names.
 					packagename = packagename.replaceFirst("package:", "");
 					android.util.Log.i("***********", new StringBuilder(packagename).append(",").append(packagename.hashCode()).toString());
 					 List<packagestate> pkst=packageinfoManager.getstatehandler(packagename);
 					if(pkst!=null&&pkst.size()>0){
 						for(int i=0;i<pkst.size();i++){
 							// The action is set before sending, so the Handler can tell an install
 							// from a removal.
 							pkst.get(i).action=action;
 							pkst.get(i).SendMessage();
 						}
 					}
 					else{
 						Log.i(packageinfoManager.class.toString(),new StringBuilder("No handler specified to handle this packagestate,packagename:").append(intent.getDataString()).append(",state:").append(action).toString());
 					}
 				}
 			}
 		};
 		/**获取BroadcastReceiver实例*/
 		public static  BroadcastReceiver getBroadCastReceiver(){
 			// Each call returns the shared static receiver, so unRegBroadcastReceiver can remove it.
 			BroadcastReceiver receiver=new BroadcastReceiver() {
 	 			@Override
 	 			public void onReceive(Context context, Intent intent) {
 	 				String action = intent.getAction();
 	 				if (Intent.ACTION_PACKAGE_ADDED.equals(action) || Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
 	 					intent.getDataString();
 	 					String packagename = intent.getDataString();
 	 					packagename = packagename.replaceFirst("package:", "");
 	 					android.util.Log.i("***********", new StringBuilder(packagename).append(",").append(packagename.hashCode()).toString());
 	 					 List<packagestate> pkst=packageinfoManager.getstatehandler(packagename);
 	 					if(pkst!=null&&pkst.size()>0){
 	 						for(int i=0;i<pkst.size();i++){
 	 							pkst.get(i).action=action;
 	 							pkst.get(i).SendMessage();
 	 						}
 	 					}
 	 					else{
 	 						Log.i(packageinfoManager.class.toString(),new StringBuilder("No handler specified to handle this packagestate,packagename:").append(intent.getDataString()).append(",state:").append(action).toString());
 	 					}
 	 				}
 	 			}
 	 		};
 	 		return packageinfoManager.receiver;
 		}
 	/**
 	 * Package broadcasts carry a package: URI, so the filter must declare that scheme or it will
 	 * match none of them.
 	 */
 	public static IntentFilter getIntentFilter() {
 		IntentFilter pkf = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
 		pkf.addAction(Intent.ACTION_PACKAGE_REMOVED);
 		pkf.addDataScheme("package");
 		return pkf;
 	}

 	public static BroadcastReceiver getPackageInfoBrodcastReceiver() {

 		BroadcastReceiver packinfoReceiver = new BroadcastReceiver() {
 			@Override
 			public void onReceive(Context context, Intent intent) {
 				String action = intent.getAction();
 				if (Intent.ACTION_PACKAGE_ADDED.equals(action) || Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
 					intent.getDataString();
 					String packagename = intent.getDataString();
 					packagename = packagename.replaceFirst("package:", "");
 					Log.i("***********", new StringBuilder(packagename).append(",").append(packagename.hashCode()).toString());
 					 List<packagestate> pkst=getstatehandler(packagename);
 					if(pkst!=null&&pkst.size()>0){
 						for(int i=0;i<pkst.size();i++){
 							pkst.get(i).action=action;
 							pkst.get(i).SendMessage();
 						}
 					}
 					else{
 						Log.i(packageinfoManager.class.toString(),new StringBuilder("No handler specified to handle this packagestate,packagename:").append(intent.getDataString()).append(",state:").append(action).toString());
 					}
 				}
 			}
 		};

 		// Returns the same static receiver as getBroadCastReceiver, so one unRegBroadcastReceiver
 		// call removes it whichever getter was used.
 		return receiver;
 	}
 	/**
 	 * Android throws IllegalArgumentException if the receiver is not registered with this Context.
 	 */
 	public static void unRegBroadcastReceiver(Context context) {
 		context.unregisterReceiver(receiver);
 	}

}
