/*
 * Holds mutable static strings for the upgrade mode and two update addresses, shared app-wide.
 */
package com.jalbeto.studio.UtilView;

public class AppConfig {
    //设置版本升级方式
    //fix强制更新
    public static String APP_TYPE="fix";

    //应用地址
    public static String APP_URL="https://app.studio-updates.example";
    //更新安装包下载地址
    public static String FIX_APP_URL="http://downloads.studio-updates.example/fix.apk";

}
