/*
 * Launches app screens by intent (a blank web window, a map and an image viewer), shows toasts and
 * modal dialogs, and checks process, notification-listener and package state. The toast and dialog
 * helpers can be called from a thread that has no Looper. In that case they prepare one, show the
 * UI, and then block in loop until the toast time passes or the dialog is dismissed. On a thread
 * that already has a Looper, such as the main thread, they return as soon as the UI is shown.
 */
package com.beldenia.androidbrowser.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Toast;

import com.welroza.clippic.ShowImageActivity;
import com.photoselector.util.CommonUtils;
import com.beldenia.androidbrowser.R;
import com.beldenia.androidbrowser.ui.BaseActivity;
import com.beldenia.androidbrowser.ui.BlankActivity;
import com.beldenia.androidbrowser.ui.map.MapActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ApplicationHelper {
    /**
     * 新的空白Activity
     */
    public static void openBlankWindow(Context context, String url, String defaultBackText, String defaultTitle, boolean isRemote) {
        // Builds the intent that BlankActivity reads: the page url, the back-button text, the
        // title and whether the url is remote. The title bar and back button are always hidden.
        Intent intent = new Intent();
        intent.setClass(context, BlankActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("defaultBackText", defaultBackText);
        intent.putExtra("defaultTitle", defaultTitle);
        intent.putExtra("isRemote", isRemote);
        intent.putExtra("isShowTitleBar", false);
        intent.putExtra("isShowBackBtn", false);
        context.startActivity(intent);
    }

    /**
     * 打开新的空白Activity窗口，并指定了回调函数
     * @param resultFunctionName 回调函数
     */
    public static void openBlankWindowForResult(Context context, String url, String defaultBackText, String defaultTitle, boolean isRemote, int requestCode, String resultFunctionName) {
        Intent intent = new Intent();
        intent.setClass(context, BlankActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("defaultBackText", defaultBackText);
        intent.putExtra("defaultTitle", defaultTitle);
        intent.putExtra("isRemote", isRemote);
        intent.putExtra("isShowTitleBar", false);
        intent.putExtra("isShowBackBtn", false);

        // The context must be a BaseActivity, or this cast throws ClassCastException. The callback
        // name is stored under requestCode before the launch, so the entry already exists when a
        // result for that code comes back.
        BaseActivity baseActivity = (BaseActivity) context;
        baseActivity.resultProcessor.put(requestCode, resultFunctionName);
        CommonUtils.launchActivityForResult((Activity) context, intent, requestCode);
    }

    public static void openMap(Context context, double longitude, double latitude) {
        Intent intent = new Intent();
        intent.setClass(context, MapActivity.class);
        intent.putExtra("longitude", longitude);
        intent.putExtra("latitude", latitude);
        context.startActivity(intent);
    }

    public static void openImage(Context context, String attachPath) {
        List<String> images = new ArrayList<String>();
        images.add(attachPath);
        // The context must be an Activity, because after the viewer starts it is cast to apply the
        // fade-in and fade-out transition. The single path is wrapped in a one-element list, which
        // is Serializable as an ArrayList.
        Intent intent = new Intent(context, ShowImageActivity.class);
        intent.putExtra("image", (Serializable) images);
        intent.putExtra("ID", 0);
        context.startActivity(intent);
        ((Activity) context).overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * 获取手机应用名称
     */
    public static String getApplicationName(Context context) {
        // Reads the label from this package's own ApplicationInfo through the application
        // context's PackageManager. On NameNotFoundException, applicationInfo is left null and is
        // still passed to getApplicationLabel.
        PackageManager packageManager = null;
        ApplicationInfo applicationInfo = null;
        try {
            packageManager = context.getApplicationContext()
                    .getPackageManager();
            applicationInfo = packageManager.getApplicationInfo(
                    context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            applicationInfo = null;
        }
        String applicationName = (String) packageManager.getApplicationLabel(applicationInfo);
        return applicationName;
    }

    public static void toastLong(Context context, String msg) {
        // A thread without a Looper cannot show a Toast, so one is prepared here. loop then
        // processes messages for 3500 ms before this call returns.
        boolean newLooper = Looper.myLooper() == null;
        if (newLooper)
            Looper.prepare();

        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
        try {
            if (newLooper)
                loop(null, 3500);
        } catch (Exception ex) {
            Utility.DebugError(ex);
        }
    }

    public static void toastShort(Context context, String msg) {
        // Follows the same pattern as toastLong, with a 2000 ms wait.
        boolean newLooper = Looper.myLooper() == null;
        if (newLooper)
            Looper.prepare();

        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        try {
            if (newLooper)
                loop(null, 2000);
        } catch (Exception ex) {
            Utility.DebugError(ex);
        }
    }

    public static void Alert(Context context, String message) {
        // The default listener only dismisses the dialog, and dismissal is what ends the loop when
        // the three-argument overload created the Looper.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };

        Alert(context, message, listener);
    }

    public static void Alert(Context context, String message, DialogInterface.OnClickListener onClickListener) {
        boolean newLooper = Looper.myLooper() == null;
        if (newLooper)
            Looper.prepare();

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("请注意");
        builder.setMessage(message).setPositiveButton("确定", onClickListener);
        // The dialog is not cancelable, so the back key and outside taps cannot close it. Only the
        // button dismisses it and quits the loop.
        builder.setCancelable(false);
        AlertDialog alertDialog = builder.create();
        try {
            alertDialog.show();
        } catch (Exception ex) {
            Utility.DebugError(ex);
        }
        try {
            // The loop is entered only if the dialog actually appeared. If show failed, no
            // dismissal would ever come to quit it.
            if (newLooper && alertDialog.isShowing())
                loop(alertDialog, 0);
        } catch (Exception ex) {
            Utility.DebugError(ex);
        }
    }

    public static void Confirm(Context context, String message, DialogInterface.OnClickListener onOkClick,
                               DialogInterface.OnClickListener onCancelClick) {
        // Uses the same Looper handling as Alert, with OK and neutral Cancel buttons. Here errors
        // from show are not caught, and isShowing is not checked before looping.
        boolean newLooper = Looper.myLooper() == null;
        if (newLooper)
            Looper.prepare();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("请确认");
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, onOkClick);
        builder.setNeutralButton(android.R.string.cancel, onCancelClick);
        builder.setCancelable(false);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        try {
            if (newLooper)
                loop(alertDialog, 0);
        } catch (Exception ex) {
            Utility.DebugError(ex);
        }
    }

    /**
     * 在本线程为显示新建的Looper上循环：对话框dialog关闭时，或没有对话框时duration毫秒后（Toast显示完）退出。
     * 线程原有的Looper（如主线程）不在这里循环，否则调用者再也回不来
     */
    public static void loop(Dialog dialog, long duration) {
        // The current thread's Looper is captured so that a callback running later on this thread
        // can quit it. The dismiss listener replaces any listener already set on the dialog, and
        // when a dialog is given, duration is ignored.
        final Looper looper = Looper.myLooper();
        if (dialog != null) {
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface d) {
                    looper.quit();
                }
            });
        } else {
            // Handler() binds to this thread's Looper, so the delayed quit runs inside the
            // Looper.loop call below.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    looper.quit();
                }
            }, duration);
        }
        // Blocks here, processing messages, until one of the callbacks above calls quit.
        Looper.loop();
    }

    public static boolean isUIRunning(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
        boolean isAppRunning = false;
        // Matches processes against this fixed name, not against context.getPackageName(), and
        // returns true on the first match.
        final String MY_PKG_NAME = "com.meanssoft.taskmsg";
        for (ActivityManager.RunningAppProcessInfo info : list) {
            if (info.processName.equals(MY_PKG_NAME)) {
                isAppRunning = true;
                break;
            }
        }
        return isAppRunning;
    }

    public static boolean isBackground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        // Only the first process whose name equals this package decides the result: true if its
        // importance is IMPORTANCE_BACKGROUND, false otherwise. It is also false when no such
        // process is listed.
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(context.getPackageName())) {
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND) {
                    return true;
                } else {
                    return false;
                }
            }
        }
        return false;
    }

    public static boolean checkNotificationPermission(Context context) {
        String pkgName = context.getPackageName();
        // The secure setting holds the enabled notification-listener components as one string. A
        // null value gives false; otherwise a substring match on the package name gives true.
        final String flat = Settings.Secure.getString(context.getContentResolver(),
                "enabled_notification_listeners");
        if (flat != null) {
            return flat.contains(pkgName);
        }
        return false;
    }

    public static void goNotificationPermission(Context context) {
        try {
            // Opens the system screen where notification-listener access is granted. Failures,
            // such as no activity handling the action, are logged rather than thrown.
            Intent intent = new Intent(
                    "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
            context.startActivity(intent);
        } catch (Exception ex) {
            Utility.DebugError(ex);
        }
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        boolean installed = false;
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed, and
            // that exception is mapped to false.
            context.getPackageManager().getPackageInfo(packageName, 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }
}
