/*
 * Puts the patch jar named after AppConfig.APP_TYPE in front of the app's own classes before
 * anything else loads. A reflection error is only logged, and the app then starts unpatched.
 */
package com.jalbeto.studio;

import android.content.Context;
import android.util.Log;

import com.jalbeto.studio.Util.AppConfig;
import com.jalbeto.studio.Util.HotFix;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

public class Application extends android.app.Application {
    @Override
    protected void attachBaseContext(Context base) {
        // This must come first, because getExternalFilesDir goes through the base context that
        // this call attaches.
        super.attachBaseContext(base);
        //加载MainActivity下载的修复插件，使其先于应用自身的类
        try {
            HotFix.injectPatch(this, new File(getExternalFilesDir(null) + "/" + AppConfig.APP_TYPE + ".jar"));
        } catch (IllegalAccessException | InvocationTargetException e) {
            Log.e("HotFix", e + " 错误");
        }
    }
}
