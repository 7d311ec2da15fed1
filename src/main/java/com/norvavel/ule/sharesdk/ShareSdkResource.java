/*
 * Resolves a resource id by type and name in the context's own package.
 */
package com.norvavel.ule.sharesdk;

import android.content.Context;

/**
 * 分享面板的资源在宿主应用里，按类型和名字取id，找不到返回0
 */
public class ShareSdkResource {

    public static int getIdByName(Context ctx, String type, String name) {
        return ctx.getResources().getIdentifier(name, type, ctx.getPackageName());
    }
}
