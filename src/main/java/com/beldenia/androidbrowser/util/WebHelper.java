/*
 * Sets up WebViews to load the app's pages and runs script inside them. InitWebView attaches the
 * app's view client and chrome client, exposes a WebInterface to page script under the name
 * "TMAndroidClient", and applies cache, storage, file-access and media settings. CallJs then
 * pushes script strings into a configured view on its own thread. clearCookies wipes every stored
 * cookie for the process.
 */
package com.beldenia.androidbrowser.util;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.beldenia.androidbrowser.plugin.MWebChromeClient;
import com.beldenia.androidbrowser.plugin.MeansWebViewClient;
import com.beldenia.androidbrowser.plugin.WebInterface;

public class WebHelper {
    /**
     * Fixed callback identifiers shared as constants; none of the methods here reads them.
     */
    public static final String CallBack_SelectorFile = "SelectorFile_Callback";

    public static final String CallBack_SelectorPhoto = "SelectorPhoto_Callback";

    public static final String CallBack_SelectorFiles = "SelectorFiles_Callback";

    public static final String CallBack_CatchPicture = "CatchPicture_Callback";

    public static final String CallBack_Recorder = "Recorder_Callback";

    public static final String CallBack_BarScanner = "BarScanner_Callback";


    /**
     * Running through post puts loadUrl on the view's thread, which WebView requires. A null view
     * or an empty script is ignored, and js is appended unescaped after the "javascript:" prefix.
     */
    public static void CallJs(final WebView wv, final String js) {
        if (wv!=null && !TextUtils.isEmpty(js)) {
            wv.post(new Runnable() {
                @Override
                public void run() {
                    wv.loadUrl("javascript:" + js);
                }
            });

        }
    }

    public static void OpenBlankWindow(Context c, String url, String defaultBackText, String defaultTitle, boolean isRemote) {
        ApplicationHelper.openBlankWindow(c, url, defaultBackText, defaultTitle, isRemote);
    }

    public static void InitWebView(WebView webView, Context c) {
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        MeansWebViewClient wvc = new MeansWebViewClient(c);
        webView.setWebViewClient(wvc);

        webView.setWebChromeClient(new MWebChromeClient(c));

        // Every public method annotated for JavaScript on the WebInterface instance becomes
        // callable from page script as TMAndroidClient.
        webView.addJavascriptInterface(new WebInterface(c, webView), "TMAndroidClient");

        WebSettings settings = webView.getSettings();
        // Caching is turned off, so each load fetches its content again.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setDomStorageEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // On API 17 and above, media may start playing without a user tap.
            settings.setMediaPlaybackRequiresUserGesture(false);
        }
        settings.setAllowContentAccess(true);
        // File access is enabled, but on API 16 and above, pages loaded from file URLs may not
        // read other files or cross origins.
        settings.setAllowFileAccess(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowUniversalAccessFromFileURLs(false);
        }
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setJavaScriptEnabled(true);
        settings.setDefaultTextEncodingName("utf-8");
        settings.setDatabaseEnabled(true);
        // An explicit database path is set only on API 18 and below; newer versions ignore this
        // setting.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            settings.setDatabasePath(c.getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath());
        }


        // Focusing the view lets key and soft-keyboard input reach the page.
        webView.setFocusable(true);
        webView.requestFocus(View.FOCUS_DOWN);
    }

    // 清除Cookie
    public static void clearCookies(Context context) {
        // createInstance must run before CookieSyncManager.getInstance, which throws if no
        // instance exists; sync then flushes the removal.
        CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
        CookieSyncManager.getInstance().sync();
    }

}
