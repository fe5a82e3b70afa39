/*
 * Shows and hides a progress dialog and forces the soft keyboard closed for a WebView. Both
 * loading-dialog methods skip the dialog when an Activity context is finishing. HideKeyboard
 * retries the hide from a worker thread until the input method reports the keyboard hidden.
 */
package com.beldenia.androidbrowser.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

//UI相关辅助方法类
public class UIHelper {

    /**
     * 显示加载中对话框
     * @param context 需要传入Activity作为参数
     */
    public static ProgressDialog showLoadingDialog(final Context context) {
        return showLoadingDialog(context, "加载中，请稍候......");
    }

    public static ProgressDialog showLoadingDialog(final Context context, String msg) {
        // A non-Activity context counts as running, while a finishing Activity yields null. If
        // show throws after construction, the dialog is still returned even though it was never
        // shown.
        ProgressDialog pd = null;
        boolean isRunning = true;
        if (context instanceof Activity)
            isRunning = (context != null && !((Activity) context).isFinishing());

        if (isRunning) {
            try {
                pd = new ProgressDialog(context);
                pd.setMessage(msg);
                pd.show();
            }catch(Exception ex){
                Utility.DebugError(ex);
            }
        }
        return pd;
    }

    /**
     * Hide keyboard forcely
     */
    public static void HideKeyboard(final Context context, final WebView webView, final Handler handler) {
        final InputMethodManager mgr = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        final boolean[] isOk = {false};
        // Handler() binds to the calling thread's Looper, so that thread must have one. The
        // ResultReceiver delivers its results on that thread.
        final Handler hdl = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                isOk[0] = true;
                super.handleMessage(msg);
            }

        };
        final ResultReceiver rr = new ResultReceiver(hdl) {

            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                if (resultCode == InputMethodManager.RESULT_HIDDEN) {
                    Message msg = new Message();
                    msg.arg1 = resultCode;
                    // Calls handleMessage directly instead of sending the message, so isOk is set
                    // immediately.
                    hdl.handleMessage(msg);
                }
                super.onReceiveResult(resultCode, resultData);
            }

        };
        new Thread(new Runnable() {

            @Override
            public void run() {
                // Makes up to 15 attempts, 40 ms apart after the first (at most 14 × 40 = 560 ms
                // of waiting). It stops once isOk is true.
                for (int index = 0; index < 15 && isOk[0] == false; index++) {
                    if (index > 0) {
                        try {
                            Thread.sleep(40);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // Without a handler, the hide call runs on the worker thread; with one, each
                    // attempt is posted to that handler's thread.
                    if (handler == null) {
                        mgr.hideSoftInputFromWindow(webView.getWindowToken(), 0,
                                rr);
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                mgr.hideSoftInputFromWindow(
                                        webView.getWindowToken(), 0, rr);
                            }
                        });
                    }
                }
            }
        }).start();
    }

    /**
     * 隐藏加载中对话框
     * @param context 需要传入Activity作为参数
     */
    public static void dismissLoadingDialog(ProgressDialog pd, Context context) {
        boolean isRunning = true;
        if (context instanceof Activity)
            isRunning = (context != null && !((Activity) context).isFinishing());
        // A null pd, such as one returned for a finishing Activity, is skipped, and errors from
        // dismiss are logged.
        if (isRunning && pd != null){
            try{
                pd.dismiss();
            }catch(Exception ex){
                Utility.DebugError(ex);
            }
        }
    }
}
