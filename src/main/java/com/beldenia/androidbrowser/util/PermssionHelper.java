/*
 * Checks a list of runtime permissions and asks for any that are missing. On API 23 and up,
 * checkPermission defers to setPermission, which tests each entry with isGranted and requests all
 * missing ones in one batch under request code 2021. The host activity must pass its
 * onRequestPermissionsResult callback to this helper, which shows a long toast if the request was
 * cancelled or anything was denied.
 */
package com.beldenia.androidbrowser.util;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/*
 * 测试权限
 */
public class PermssionHelper {
    // 权限请求码
    private static final int REQUEST_CODE_PERMISSIONS = 2021;
    /**
     * Default list used by checkPermission(); checkPermission(String[]) replaces it, and later
     * no-argument calls keep using the replacement.
     */
    private String[] permissions = new String[]{
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private Activity mActivity;

    public PermssionHelper(Activity activity) {
        mActivity = activity;
    }

    public boolean checkPermission() {
        boolean has = true; // 6.0以下安装时已授予
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            has = setPermission();
        }
        return has;
    }

    /**
     * Overwrites the stored list instead of adding to it, then runs the normal check.
     */
    public boolean checkPermission(String[] permms) {
        permissions = permms;
        return checkPermission();
    }

    @TargetApi(Build.VERSION_CODES.M)
    public boolean setPermission() {
        boolean hasPermission = true;
        List<String> permissionsList = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            boolean has = isGranted(permission);
            if (!has) {
                permissionsList.add(permission);
            }
        }
        // The return value only says whether a request was sent. For example, with CAMERA and
        // RECORD_AUDIO missing, both go into one request and false is returned, even if the user
        // then grants both.
        if (permissionsList.size() > 0) {//有权限没有通过，需要申请
            mActivity.requestPermissions(permissionsList.toArray(new String[permissionsList.size()]), REQUEST_CODE_PERMISSIONS);
            hasPermission = false;
        }
        return hasPermission;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean isGranted(String permission) {
        if (mActivity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) { // 如果应用没有获得对应权限,则添加到列表中,准备批量申请
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns true only when the array is non-empty and every entry is PERMISSION_GRANTED.
     */
    private boolean verifyPermissions(int[] grantResults) {
        // At least one result must be checked.
        if (grantResults.length < 1) {
            return false;
        }
        // Verify that each required permission has been granted, otherwise return false.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        // Results for other request codes are ignored, so they never trigger the toast.
        if (requestCode ==REQUEST_CODE_PERMISSIONS) {
            // Note: It is possible that the permissions request interaction
            // with the user is interrupted. In this case you will receive empty permissions
            // and results arrays which should be treated as a cancellation.
            if (!verifyPermissions(grantResults)) {
                Toast.makeText(mActivity, "未完全开启应用所需的权限,将会影响部分功能使用", Toast.LENGTH_LONG).show();
            }
        }
    }
}
