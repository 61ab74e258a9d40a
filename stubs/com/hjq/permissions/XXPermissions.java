// Stand-in for the XXPermissions library (served by no registry here), written from this app's calls alone.
// The app asks only for all-files access, a special permission that only its settings page grants: a request
// that finds it missing is denied for good, and startPermissionActivity opens that page for this app.
package com.hjq.permissions;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

public class XXPermissions {
    private final List<String> permissions = new ArrayList<>();

    public static XXPermissions with(Activity activity) {
        return new XXPermissions();
    }

    public XXPermissions permission(String permission) {
        permissions.add(permission);
        return this;
    }

    public void request(OnPermissionCallback callback) {
        if (Environment.isExternalStorageManager()) {
            callback.onGranted(permissions, true);
        } else {
            callback.onDenied(permissions, true);
        }
    }

    public static void startPermissionActivity(Activity activity, List<String> permissions) {
        activity.startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                Uri.parse("package:" + activity.getPackageName())));
    }
}
