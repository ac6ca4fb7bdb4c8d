package com.zalletia.belnenex;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Runs MainActivity's steps that need a permission: at once when it is granted, else after the
 * user grants it.
 */
final class PermissionHelper {
    private static final int REQUEST_MEDIA_BROWSER = 0;
    private static final int REQUEST_AUTO_CONNECT = 1;
    private static final int REQUEST_CACHE_SERVICE = 2;
    private static final int REQUEST_EMYLIVE = 3;
    /** The overlay permission, asked through Settings: PenToolbar draws over other apps. */
    private static final int REQUEST_OVERLAY = 4;

    /**
     * Both storage permissions are asked together and must both be granted.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION};
    private static final String[] CAMERA = {Manifest.permission.CAMERA};

    private PermissionHelper() {
    }

    /**
     * Asks for the whole group as soon as one is missing. false tells the caller to wait for
     * onRequestPermissionsResult.
     */
    private static boolean check(MainActivity activity, String[] permissions, int requestCode) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
                return false;
            }
        }
        return true;
    }

    static void initMediaBrowserWithPermissionCheck(MainActivity activity) {
        if (check(activity, STORAGE, REQUEST_MEDIA_BROWSER)) activity.initMediaBrowser();
    }

    static void autoConnectDeviceWithPermissionCheck(MainActivity activity) {
        if (check(activity, LOCATION, REQUEST_AUTO_CONNECT)) activity.autoConnectDevice();
    }

    static void startCacheServiceWithPermissionCheck(MainActivity activity) {
        if (check(activity, STORAGE, REQUEST_CACHE_SERVICE)) activity.startCacheService();
    }

    static void openEmyLiveWithPermissionCheck(MainActivity activity) {
        if (check(activity, CAMERA, REQUEST_EMYLIVE)) activity.openEmyLive();
    }

    static void startScreenMirrorWithPermissionCheck(MainActivity activity) {
        if (Settings.canDrawOverlays(activity)) {
            activity.startScreenMirror();
        } else {
            // Drawing over other apps is granted on a Settings screen, not through a runtime
            // request, so the answer comes back to onActivityResult.
            activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + activity.getPackageName())), REQUEST_OVERLAY);
        }
    }

    static void onRequestPermissionsResult(MainActivity activity, int requestCode, int[] grantResults) {
        // Empty results mean the request was cancelled, and nothing runs.
        if (grantResults.length == 0) return;
        for (int result : grantResults) {
            // If any permission is denied nothing runs, and the user has to start the step again.
            if (result != PackageManager.PERMISSION_GRANTED) return;
        }
        switch (requestCode) {
            case REQUEST_MEDIA_BROWSER:
                activity.initMediaBrowser();
                break;
            case REQUEST_AUTO_CONNECT:
                activity.autoConnectDevice();
                break;
            case REQUEST_CACHE_SERVICE:
                activity.startCacheService();
                break;
            case REQUEST_EMYLIVE:
                activity.openEmyLive();
                break;
        }
    }

    static void onActivityResult(MainActivity activity, int requestCode) {
        // The result code is not used; the permission is checked again after Settings returns.
        if (requestCode == REQUEST_OVERLAY && Settings.canDrawOverlays(activity)) {
            activity.startScreenMirror();
        }
    }
}
