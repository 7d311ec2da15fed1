/*
 * Resolves resource ids of the host app by reflection on its generated R classes. Each typed
 * helper passes a type name to getId, which reads a public static field of <pkg>.R$<type> through
 * getField. Lookups are not cached, so every call loads the class and reads the field again. A
 * missing class or field is logged and gives 0 for ids, or null for styleable arrays.
 */
package com.norvavel.ule.android;

import android.util.Log;

/**
 * 按名字读取宿主应用的资源id。库本身不带R，资源都打在宿主包里，所以由宿主包名找到
 * <pkg>.R$<type> 再按字段名取值。没有这个名字时返回0（styleable数组返回null）。
 */
public class RLoader {

	public static int layout(String pkg, String name) {
		return getId(pkg, "layout", name);
	}

	public static int id(String pkg, String name) {
		return getId(pkg, "id", name);
	}

	public static int string(String pkg, String name) {
		return getId(pkg, "string", name);
	}

	public static int drawable(String pkg, String name) {
		return getId(pkg, "drawable", name);
	}

	public static int color(String pkg, String name) {
		return getId(pkg, "color", name);
	}

	public static int array(String pkg, String name) {
		return getId(pkg, "array", name);
	}

	public static int anim(String pkg, String name) {
		return getId(pkg, "anim", name);
	}

	public static int style(String pkg, String name) {
		return getId(pkg, "style", name);
	}

	/**
	 * R.styleable.<styleableName>，给 obtainStyledAttributes 用
	 */
	public static int[] getDeclareStyleable(String pkg, String styleableName) {
		// The styleable array is an int[], so it can't go through getId, which only accepts
		// Integer values.
		Object o = getField(pkg, "styleable", styleableName);
		return o instanceof int[] ? (int[]) o : null;
	}

	/**
	 * R.styleable.<styleableName>_<attrName>，即属性在TypedArray中的下标
	 */
	public static int getDeclareStyleableAttr(String pkg, String styleableName, String attrName) {
		// For styleable "Foo" and attribute "bar" this reads the field Foo_bar.
		return getId(pkg, "styleable", styleableName + "_" + attrName);
	}

	private static int getId(String pkg, String type, String name) {
		Object o = getField(pkg, type, name);
		return o instanceof Integer ? (Integer) o : 0;
	}

	private static Object getField(String pkg, String type, String name) {
		try {
			return Class.forName(pkg + ".R$" + type).getField(name).get(null);
		} catch (Exception e) {
			Log.w("RLoader", "no resource " + type + "/" + name + " in " + pkg);
			return null;
		}
	}
}
