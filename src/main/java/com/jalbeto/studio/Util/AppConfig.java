package com.jalbeto.studio.Util;

/**
 * Fields are non-final, so any class may reassign them at runtime.
 */
public class AppConfig {
    public static String APP_TYPE = "path";
    public static String APP_URL = "https://app.studio-site.example";

    public static String FIX_APP_INSPECT = "https://fix-service.example/check/app.php?type=formal";
    public static String FIX_APP_URL = "https://fix-service.example/path.jar";
    public static String UPDATE_APP_URL = "https://update-server.example/admin/devepolecloud.php";
}
