/*
 * Forwards WebView page-load progress, 0 to 100, to the hosting activity's progress method so its
 * loading bar can follow.
 */
package com.beldenia.androidbrowser.plugin;

import android.content.Context;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.beldenia.androidbrowser.ui.BlankActivity;
import com.beldenia.androidbrowser.ui.WebActivity;

/**
 * 把页面加载进度交给加载条
 */
public class MWebChromeClient extends WebChromeClient {
    private Context context;

    public MWebChromeClient(Context context) {
        this.context = context;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        // Only these two activity types are recognised; any other context gets no update, while
        // the superclass call above still runs.
        if (context instanceof BlankActivity) {
            ((BlankActivity) context).progress(newProgress);
        } else if (context instanceof WebActivity) {
            ((WebActivity) context).progress(newProgress);
        }
    }
}
