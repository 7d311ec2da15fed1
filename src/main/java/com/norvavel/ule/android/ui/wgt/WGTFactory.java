/*
 * Creates views by reflection from a class or class name, keeps single-instance views in a cache,
 * and drives their life-cycle and event hooks through class annotations. Each CreateWGT variant
 * first asks GetFromCache, then calls a public constructor that matches its arguments and passes
 * the new view to CacheView. Both of those steps read the flag word built by getLifstyle.
 * bring2front and sent2Back run an annotated no-argument method only when the refresh flag is set,
 * and dispatchEvent and dispatch2Cache call the view's annotated event entry method. Caught
 * reflection failures are printed and become a null return or a skipped call.
 */
package com.norvavel.ule.android.ui.wgt;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.norvavel.ule.android.ui.Action;
import com.norvavel.ule.android.ui.WGTContainer;
import com.norvavel.ule.android.ui.annotation.Bring2front;
import com.norvavel.ule.android.ui.annotation.Lifestyle;
import com.norvavel.ule.android.ui.annotation.Sent2Back;
import com.norvavel.ule.android.ui.annotation.UleEventEntry;
import com.norvavel.ule.android.ui.annotation.authenticate;
import com.norvavel.ule.util.UleLog;

import java.lang.annotation.Annotation;
import java.lang.ref.SoftReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/**
 * 负责视图的创建，缓存和分发
 *
 */
public class WGTFactory {

	/**
	 * Holds soft references keyed by the fully qualified class name string, so there is at most
	 * one view per class. The garbage collector may clear an entry, and GetFromCache then treats
	 * it as missing.
	 */
	private HashMap<Object,SoftReference<View>> viewCache=new HashMap<Object,SoftReference<View>>();
	private HashMap<Object,SoftReference<Annotation[]>> annotations=new HashMap<Object,SoftReference<Annotation[]>>();
	
	/**
	 * 获取视图标注的生命周期方式
	 * @param type
	 * @return
	 */
	public int getLifstyle(Class type)
	{
		Annotation an = type.getAnnotation(Lifestyle.class);
		// Without the annotation the result is 5, which has bit 1 set and bit 2 clear, so
		// unannotated views are cached but never refreshed.
		if (an != null)
		{
			Lifestyle l = (Lifestyle)an;
			
			// The three annotation values are OR-ed into one flag word, which is tested against
			// flag_single_instance and flag_refrash_instance. For example, life=1, refresh=0,
			// trace=0 gives 1, a single-instance view without refresh.
			return l.trace()|l.refresh()|l.life();
		}
		else
			//未标注时使用默认的生命周期
			return 5;
	}
	
	/**
	 * 从缓存中获取View
	 * @param type
	 * @return
	 */
	private View GetFromCache(Class type)
	{
		int f = this.getLifstyle(type);
		// Masking keeps only bit 1. Views without it are never looked up, so every create call
		// builds a new instance for them.
		f &= flag_single_instance;
		//只有单实例才允许查询缓存，并返回
		if (f != flag_single_instance) return null;
		
		SoftReference<View> cachedview = this.viewCache.get(type.getName());
		
		if (cachedview != null)
		{
			// A cleared soft reference yields null here, and the caller falls through to building
			// a new view.
			View wgt = cachedview.get();
			
			if (wgt != null) return wgt;
		}
		return null;
		
	}
	
	/**
	 * 缓存视图
	 * @param key
	 * @param view
	 */
	private void CacheView(Class key,View view)
	{
		// Uses the same single-instance test as GetFromCache, so only views that can be read back
		// are stored. If an entry whose view is still alive already exists, it is kept and the new
		// view is not stored.
		int f = this.getLifstyle(key);
		f &= flag_single_instance;
		//只有单实例才允许进行缓存
		if (f != flag_single_instance) return;
		//如果已经存在，则不需要再缓存
		if (this.viewCache.containsKey(key.getName()) && this.viewCache.get(key.getName()).get() != null) return;
		//缓存到Hash表中
		this.viewCache.put(key.getName(), new SoftReference<View>(view));
		Log.w(toString(), "viewCache size:"+viewCache.size());
	}
	
	/**
	 * 使用类名在反射创建对象，创建的对象将不使用Context
	 * @param classname
	 * @return
	 */
	public View CreateWGT(String classname)
	{
		try {
			// Class.forName resolves the name with this class's loader. An unknown name ends in
			// the ClassNotFoundException branch and a null result.
			Class c = Class.forName(classname);
			//尝试从缓存中获取，对于可缓存的对象，缓存中不存在则从新创建
			View wgt = this.GetFromCache(c);
			// A cached single-instance view is returned as it is, and no constructor is called.
			if (wgt != null) return wgt;
			
			// getConstructor finds only a public no-argument constructor. When there is none,
			// NoSuchMethodException is printed and null is returned.
			Constructor  ctor = c.getConstructor();  
			
	        if(ctor != null){
	        	wgt = (View) ctor.newInstance();  
	        	//缓存以新创建的对象
	        	this.CacheView(c, wgt);
	        }
	        return wgt;
			} 
			catch (ClassNotFoundException e) 
			{  
				e.printStackTrace();  
			}catch (SecurityException e) {  
					e.printStackTrace();  
			}catch (NoSuchMethodException e) {  
					e.printStackTrace();  
			}catch (IllegalArgumentException e) {  
				e.printStackTrace();  
			}catch (InstantiationException e) {  
				e.printStackTrace();  
			}catch (IllegalAccessException e) {  
				e.printStackTrace();  
			}catch (InvocationTargetException e) {  
				e.printStackTrace();  
			}  
			// Every caught reflection failure ends at this null return. A failing cast to View is
			// not caught here and propagates to the caller.
			return null;  
	}

	/**
	 * 使用全路径类名在反射创建对象，创建的对象将使用Android Contenxt
	 * @param context
	 * @param classname
	 * @return
	 */
	public View CreateWGT(Context context, String classname)
	{
	
		try {
			Class c = Class.forName(classname);
			
			// Delegates to the Class overload, so the cache check and the Context constructor
			// lookup happen there.
			return  CreateWGT(context,c);
			} 
			catch (ClassNotFoundException e) {  
				e.printStackTrace();
				return null;
			}
	}
	/**
	 * 使用类驱动创建对象
	 * @param context
	 * @param type
	 * @return
	 */
	public View CreateWGT(Context context, Class type)
	{
			try{

			//尝试从缓存中获取，对于可缓存的对象，缓存中不存在则从新创建
			View wgt = this.GetFromCache(type);
			// The cached view is returned even when it was built with a different Context.
			if (wgt != null)
			{
				return wgt;
			}
			
			//尝试创建对象
			Constructor ctor = type.getConstructor(Context.class);
			if(ctor != null){
				// If the view's constructor throws, newInstance wraps the exception in
				// InvocationTargetException, which is printed and gives null.
				wgt = (View) ctor.newInstance(context);
				//缓存以新创建的对象
				this.CacheView(type, wgt);
			}
			return wgt;
				} 
			catch (SecurityException e) {  
					e.printStackTrace();  
			}catch (NoSuchMethodException e) {  
					e.printStackTrace();  
			}catch (IllegalArgumentException e) {  
				e.printStackTrace();  
			}catch (InstantiationException e) {  
				e.printStackTrace();  
			}catch (IllegalAccessException e) {  
				e.printStackTrace();  
			}catch (InvocationTargetException e) {  
				e.printStackTrace();  
			}  
			return null;
	}
	
	/**
	 * 使用TitleName创建对象
	 * @param context
	 * @param classname
	 * @param titleName
	 * @return
	 */
	public View CreateWGT(Context context, String classname, String titleName)
	{
		try {
			Class c = Class.forName(classname);
			
			//尝试从缓存中获取，对于可缓存的对象，缓存中不存在则从新创建
			View wgt = this.GetFromCache(c);
			// A cached instance keeps the title it was first built with, and titleName is then
			// ignored.
			if (wgt != null) return wgt;
			
			//尝试创建对象
			Constructor ctor = c.getConstructor(Context.class,String.class);
	        if(ctor != null){
	        	// Requires a public constructor declared with exactly (Context, String)
	        	// parameters.
	        	wgt = (View) ctor.newInstance(context,titleName);  
	        	this.CacheView(c, wgt);
	        }
	        return wgt;
			} 
			catch (ClassNotFoundException e) {  
				e.printStackTrace();  
			}catch (SecurityException e) {  
					e.printStackTrace();  
			}catch (NoSuchMethodException e) {  
					e.printStackTrace();  
			}catch (IllegalArgumentException e) {  
				e.printStackTrace();  
			}catch (InstantiationException e) {  
				e.printStackTrace();  
			}catch (IllegalAccessException e) {  
				e.printStackTrace();  
			}catch (InvocationTargetException e) {  
				e.printStackTrace();  
			}  
			return null;
	}
	
	/**
	 * 创建视图，视图的方法能够访问回调现场
	 * @param context
	 * @param action
	 * @param classname
	 * @return
	 */
	public View CreateWGT(Context context, Action action, String classname)
	{
		try {
			Class c = Class.forName(classname);
			
			//尝试从缓存中获取，对于可缓存的对象，缓存中不存在则从新创建
			View wgt = this.GetFromCache(c);
			// As with the other overloads, a cached view keeps the Action it was created with, not
			// this one.
			if (wgt != null) return wgt;
			
			//尝试创建对象
			Constructor ctor = c.getConstructor(Context.class, Action.class);
			
	        if(ctor != null){
	        	// Requires a public constructor declared with exactly (Context, Action)
	        	// parameters.
	        	wgt = (View) ctor.newInstance(context,action);
	        	this.CacheView(c, wgt);
	        }
	        return wgt;
			} 
			catch (ClassNotFoundException e) {  
				e.printStackTrace();  
			}catch (SecurityException e) {  
					e.printStackTrace();  
			}catch (NoSuchMethodException e) {  
					e.printStackTrace();  
			}catch (IllegalArgumentException e) {  
				e.printStackTrace();  
			}catch (InstantiationException e) {  
				e.printStackTrace();  
			}catch (IllegalAccessException e) {  
				e.printStackTrace();  
			}catch (InvocationTargetException e) {  
				e.printStackTrace();  
			}  
			return null;
	}
	
	
	/**
	 * 视图变为在后台
	 * @param temp
	 */
	public void sent2Back(View temp)
	{
		if (temp == null) return;
		
		// The flag word comes from the view's runtime class. With the default of 5 the refresh bit
		// is clear, so nothing is invoked.
		int refrash = this.getLifstyle(temp.getClass());
		refrash &= flag_refrash_instance;
		
		//对于设定了刷新的对象,进行刷新
		if (refrash == flag_refrash_instance)
		{
			this.invokerefrashsent2Back(temp);
		}
	}
	
	/**
	 * 视图变为在最前台
	 * @param temp
	 */
	public void bring2front(View temp)
	{
		if (temp == null) return;
		
		// Uses the same refresh-bit test as sent2Back, but runs the Bring2front hook instead.
		int refrash = this.getLifstyle(temp.getClass());
		refrash &= flag_refrash_instance;
		
		//对于设定了刷新的对象,进行刷新
		if (refrash == flag_refrash_instance)
		{
			this.invokerefrashbring2front(temp);
		}
	}
	/**
	 * 获取视图是否需要权限认证
	 * @param temp
	 * @return
	 */
	public boolean authenticate(View temp) {
		// Returns the aut value of the authenticate annotation, or false when the class has none.
		Class c = temp.getClass();
		Annotation an = c.getAnnotation(com.norvavel.ule.android.ui.annotation.
				authenticate.class);
		if (an != null)
		{
			authenticate l = (authenticate) an;
			return l.aut();
		}
		return false;
	}
	/**
	 * 获取视图是否需要权限认证
	 * @param wgtname
	 * @return
	 */
	public boolean authenticate(String wgtname) {
		try {
			// An unknown class name is printed and reported as not needing authentication.
			Class c = Class.forName(wgtname);
			Annotation an = c.getAnnotation(com.norvavel.ule.android.ui.annotation.
					authenticate.class);
			if (an != null)
			{
				authenticate l = (authenticate) an;
				return l.aut();
			}
			return false;
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return false;
	}
	//工具类，调用到后台方法
	private void invokerefrashsent2Back(View temp)
	{
		Class c = temp.getClass();
		Annotation an = c.getAnnotation(Sent2Back.class);
		
		if (an != null)
		{
			try {
				Sent2Back l = (Sent2Back)an;
				// getMethod finds only a public method with no parameters, including inherited
				// ones. A name that is not found is logged and the call is skipped.
				Method m = c.getMethod(l.methodName());
				m.invoke(temp);
			} catch (SecurityException e) {
				Log.w(toString(), "find refresh method error!!");
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				Log.w(toString(), "find refresh method error!!");
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				Log.w(toString(), "invoke refrash method error!!");
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				Log.w(toString(), "invoke refrash method error!!");
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				Log.w(toString(), "invoke refrash method error!!");
				e.printStackTrace();
			}
		}
	}
	
	//工具类，调用到前台方法
	private void invokerefrashbring2front(View temp)
	{
		Class c = temp.getClass();
		Annotation an = c.getAnnotation(Bring2front.class);
		
		if (an != null)
		{
			try {
				Bring2front l = (Bring2front)an;
				// Uses the same lookup rule as the Sent2Back hook: a public no-argument method
				// whose name comes from the annotation.
				Method m = c.getMethod(l.methodName());
				m.invoke(temp);
			} catch (SecurityException e) {
				Log.w(toString(), "find refresh method error!!");
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				Log.w(toString(), "find refresh method error!!");
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				Log.w(toString(), "invoke refrash method error!!");
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				Log.w(toString(), "invoke refrash method error!!");
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				Log.w(toString(), "invoke refrash method error!!");
				e.printStackTrace();
			}
		}
	}
	
	
    /**
     * 分发事件到背后
     * @param wgtContainer
     * @param event
     * @param sent
     */
    public void dispatch2Cache(WGTContainer wgtContainer, UleEvent event, Stack<View> sent)
    {
    	// Walks every cache entry, in HashMap iteration order rather than the order the views were
    	// created.
    	Set<Map.Entry<Object,SoftReference<View>>> entries = this.viewCache.entrySet();
    	
    	Iterator<Map.Entry<Object,SoftReference<View>>> it = entries.iterator();
    	
    	while(it.hasNext())
    	{
    		Map.Entry<Object,SoftReference<View>> topentry = it.next();
 
    		// A cleared soft reference gives null, and that entry is skipped.
    		View v = topentry.getValue().get();
    		// Views found in sent, compared with equals through Stack.contains, are skipped.
    		if (!sent.contains(v) && v != null)
    		{
    			Log.d("WGTFACTORY_DISPACH2CACHE", v.toString());
    			dispatchEvent(wgtContainer, event, v);
    		}
    	}
    }

	/**
	 * 分发事件到视图
	 * @param container
	 * @param event
	 * @param temp
	 */
	public void dispatchEvent(WGTContainer container, UleEvent event, View temp)
	{
		// A null view is ignored. A view without UleEventEntry is logged but receives nothing.
		if (temp == null) return;
		
		invokedispacheventmethod(container,event,temp);
	}

	//工具类，调用视图的事件入口方法
	private void invokedispacheventmethod(WGTContainer container, UleEvent event, View temp)
	{
		Class c = temp.getClass();
		Annotation an = c.getAnnotation(UleEventEntry.class);
		Log.i(toString(), c.getName() +"dispatch event to instanse:"+temp.toString());
		UleLog.debug(toString(), "annotation name is:"+an);
		if (an != null)
		{
			try {
				// The entry method must be public and declared with exactly the container's
				// runtime class and UleEvent as its parameters, because getMethod matches
				// parameter types exactly. A method declared with a supertype of the container's
				// class is not found.
				UleEventEntry l = (UleEventEntry)an;

				//按容器的实际类型查找事件入口方法
				Method m = c.getMethod(l.methodName(),container.getClass(),UleEvent.class);
				UleLog.debug(toString(), "method name is : "+l.methodName());
				
				// An exception thrown by the entry method arrives wrapped in
				// InvocationTargetException and is only logged, so dispatch2Cache goes on to the
				// next view.
				m.invoke(temp,container,event);

			} catch (SecurityException e) {
				Log.w(toString(), "find refresh method error!!");
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				Log.w(toString(), "find refresh method error!!");
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				Log.w(toString(), "invoke refrash method error!!");
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				Log.w(toString(), "invoke refrash method error!!");
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				Log.w(toString(), "invoke refrash method error!!");
				e.printStackTrace();
			}
		}
	}
	
	
	/**
	 * 单实例视图的生命周期标志
	 */
	public static final int flag_single_instance = 1;
	/**
	 * 需要刷新视图的生命周期标志
	 */
	public static final int flag_refrash_instance = 2;
}
