/*
 * Exposes native features to page scripts as methods the WebView calls by name, each handing off
 * to the hosting BlankActivity, ApplicationHelper or MediaHelper. Calls arrive on the bridge
 * thread, so those that touch views are wrapped in runOnUiThread, while flag setters and transfers
 * run where they arrive. Media pickers follow one pattern: record the page's callback name in the
 * activity's resultProcessor under the request code, then start the screen for a result, so the
 * name can be found by the same code when the result returns.
 */
package com.beldenia.androidbrowser.plugin;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.beldenia.androidbrowser.ui.BlankActivity;
import com.beldenia.androidbrowser.ui.FaceVerifyActivity;
import com.beldenia.androidbrowser.ui.RecorderActivity;
import com.beldenia.androidbrowser.ui.ScannerActivity;
import com.beldenia.androidbrowser.ui.map.LocationMapActivity;
import com.beldenia.androidbrowser.util.ApplicationHelper;
import com.beldenia.androidbrowser.util.MediaHelper;
import com.beldenia.androidbrowser.util.MediaHelper.ActivityRequestCode;
import com.beldenia.androidbrowser.util.Utility;
import com.beldenia.androidbrowser.util.WebHelper;
import com.photoselector.ui.PhotoSelectorActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.bartwell.exfilepicker.ExFilePickerActivity;

/**
 * 页面调用本地功能的接口，以 TMAndroidClient 加到 WebView 上。
 * 操作界面的调用在UI线程执行，文件传输在调用者（JavaBridge）线程执行。
 */
public class WebInterface {
    /**
     * Null unless the constructing context is a BlankActivity; every method dereferences it, so
     * this interface can only be used from a BlankActivity.
     */
    private final BlankActivity activity;
    /**
     * Target for the script calls made by menu click callbacks.
     */
    private final WebView webView;

    public WebInterface(Context context, WebView webView) {
        this.activity = context instanceof BlankActivity ? (BlankActivity) context : null;
        this.webView = webView;
    }

    //region 窗口
    @JavascriptInterface
    public void changeTitle(final String title) {
        // Title changes touch views, so they are posted to the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.changeTitle(title);
            }
        });
    }

    /**
     * @param json 菜单数组 [{text, img, callback}]，img 为 Utility.IconLibrary 中的键
     */
    @JavascriptInterface
    public void createMoreMenu(String json) {
        final List<Map<String, Object>> menus = new ArrayList<Map<String, Object>>();
        // Gson parses the array into untyped maps, one per menu entry.
        for (HashMap<String, Object> item : Utility.CreateGson().fromJson(json, HashMap[].class)) {
            HashMap<String, Object> menu = new HashMap<String, Object>();
            menu.put("text", item.get("text"));
            // A missing img gives a null image; otherwise the icon looked up in
            // Utility.IconLibrary is stored.
            menu.put("img", item.get("img") == null ? null : Utility.IconLibrary.get(item.get("img").toString()));
            // String.valueOf turns a missing callback into the text "null"; the value is captured
            // as final for the click listener.
            final String callback = String.valueOf(item.get("callback"));
            menu.put("onClick", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A callback of "save" runs "save();" in the page when the entry is clicked.
                    WebHelper.CallJs(webView, callback + "();");
                }
            });
            menus.add(menu);
        }
        // The list is built on the bridge thread and only handed to the activity on the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.createMoreMenu(menus);
            }
        });
    }

    @JavascriptInterface
    public void setTitleButtonEnable(boolean enable) {
        // Called directly on the bridge thread, with no hop to the UI thread.
        activity.setTitleButtonEnable(enable);
    }

    @JavascriptInterface
    public void showTitlebar() {
        activity.showTitlebar();
    }

    @JavascriptInterface
    public void hideTitlebar() {
        activity.hideTitlebar();
    }

    @JavascriptInterface
    public void setEnableBack(boolean enable) {
        // Only stores the value on the activity; what it changes is up to the activity.
        activity.enableBack = enable;
    }

    @JavascriptInterface
    public void setEnableFling(boolean enable) {
        activity.enableFling = enable;
    }

    @JavascriptInterface
    public void setBackKeyListener(String jsFunction) {
        activity.backKeyJsListener = jsFunction;
    }

    @JavascriptInterface
    public void openBlankWindow(String url, String defaultBackText, String defaultTitle, boolean isRemote) {
        ApplicationHelper.openBlankWindow(activity, url, defaultBackText, defaultTitle, isRemote);
    }

    @JavascriptInterface
    public void openBlankWindowForResult(String url, String defaultBackText, String defaultTitle, boolean isRemote, int requestCode, String callback) {
        ApplicationHelper.openBlankWindowForResult(activity, url, defaultBackText, defaultTitle, isRemote, requestCode, callback);
    }

    @JavascriptInterface
    public void result(String args) {
        activity.result(args);
    }

    @JavascriptInterface
    public void evalOpenerScript(String js) {
        activity.evalOpenerScript(js);
    }
    //endregion

    //region 附件
    @JavascriptInterface
    public void uploadAttach(String fileCode, String filePath, String appCode, int appDataId, String callback) {
        // The callback is passed straight to the activity here, while downloadAttach goes through
        // resultProcessor instead.
        activity.uploadAttach(fileCode, filePath, appCode, appDataId, callback);
    }

    /**
     * @param filesJson [{path, appCode, appDataId}]
     */
    @JavascriptInterface
    public void uploadAttachs(String callback, String filesJson, boolean isShowProgress) {
        // The JSON array is parsed here into HashMap entries before the activity sees it.
        activity.uploadAttachs(callback, Utility.CreateGson().fromJson(filesJson, HashMap[].class), isShowProgress);
    }

    @JavascriptInterface
    public void uploadToUrl(String url, String fileCode, String filePath, boolean isShowProgress, String callback) {
        activity.uploadToUrl(url, fileCode, filePath, isShowProgress, callback);
    }

    @JavascriptInterface
    public void downloadAttach(String fileCode, String fileName, String appCode, int appDataId, String callback) {
        // The callback is stored under the DownloadAttach request code before the download starts,
        // and unlike keepCallback it is stored even when empty.
        activity.resultProcessor.put(ActivityRequestCode.DownloadAttach.value(), callback);
        activity.downloadAttach(fileCode, fileName, appCode, appDataId);
    }

    @JavascriptInterface
    public void downloadFromUrl(String url, String fileCode, String fileName, String appCode, int appDataId, boolean isShowProgress, String callback) {
        activity.downloadFromUrl(url, fileCode, fileName, appCode, appDataId, isShowProgress, callback);
    }

    @JavascriptInterface
    public void showPdf(final String args) {
        // Viewers are opened on the UI thread since they start or change views.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.showPdf(args);
            }
        });
    }

    @JavascriptInterface
    public void showImage(final String args) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.showImage(args);
            }
        });
    }

    @JavascriptInterface
    public void playAudio(final String args) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.playAudio(args);
            }
        });
    }
    //endregion

    @JavascriptInterface
    public void registerShakeCallback(final String args) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.registerShakeCallback(args);
            }
        });
    }

    @JavascriptInterface
    public void openMap(double longitude, double latitude) {
        ApplicationHelper.openMap(activity, longitude, latitude);
    }

    @JavascriptInterface
    public void openImage(final String path) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ApplicationHelper.openImage(activity, path);
            }
        });
    }

    @JavascriptInterface
    public void faceVerify() {
        // Starts face verification without a request code, so no result comes back to the page.
        activity.startActivity(new Intent(activity, FaceVerifyActivity.class));
    }

    //region 多媒体
    @JavascriptInterface
    public void barScanner(String callback) {
        // Callback first, then start, so the name is already in place under this request code when
        // the result handler looks it up.
        keepCallback(ActivityRequestCode.BarScanner, callback);
        MediaHelper.StartForResult(activity, ScannerActivity.class, ActivityRequestCode.BarScanner);
    }

    @JavascriptInterface
    public void selectFiles(String callback) {
        keepCallback(ActivityRequestCode.FilesSelector, callback);
        MediaHelper.StartForResult(activity, ExFilePickerActivity.class, ActivityRequestCode.FilesSelector);
    }

    @JavascriptInterface
    public void selectPhotos(String callback) {
        keepCallback(ActivityRequestCode.PhotoSelector, callback);
        MediaHelper.StartForResult(activity, PhotoSelectorActivity.class, ActivityRequestCode.PhotoSelector);
    }

    /**
     * @param watermark 加在照片上的水印，保存在 1001 下
     * @param compress  是否压缩照片
     */
    @JavascriptInterface
    public void catchPicture(String callback, String watermark, boolean compress) {
        // compress picks the request code: true records the callback under ImageCaptureCompress,
        // false under ImageCapture, matching the code CatchPicture launches with.
        keepCallback(compress ? ActivityRequestCode.ImageCaptureCompress : ActivityRequestCode.ImageCapture, callback);
        // The watermark shares resultProcessor with the callbacks, under key 1001, which lies
        // outside the 101 to 111 request codes.
        activity.resultProcessor.put(1001, watermark);
        MediaHelper.CatchPicture(activity, compress);
    }

    @JavascriptInterface
    public void recordAudio(String callback) {
        keepCallback(ActivityRequestCode.AudioRecorder, callback);
        MediaHelper.StartForResult(activity, RecorderActivity.class, ActivityRequestCode.AudioRecorder);
    }

    @JavascriptInterface
    public void locationMap(String callback) {
        keepCallback(ActivityRequestCode.LocationMap, callback);
        MediaHelper.StartForResult(activity, LocationMapActivity.class, ActivityRequestCode.LocationMap);
    }
    //endregion

    /**
     * 页面没有给出回调时不登记，结果交给 WebHelper 中的默认回调
     */
    private void keepCallback(ActivityRequestCode requestCode, String callback) {
        // An empty or null callback removes any name left by an earlier call, so a stale callback
        // is not reused; for example barScanner("onScan") followed by barScanner("") leaves no
        // entry under 104.
        if (TextUtils.isEmpty(callback)) {
            activity.resultProcessor.remove(requestCode.value());
        } else {
            activity.resultProcessor.put(requestCode.value(), callback);
        }
    }
}
