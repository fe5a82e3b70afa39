/*
 * Drives the hosting activity's loading indicator and error page from WebView page events:
 * showLoading when a page starts, hideLoading when it finishes, errPage on a load error. The
 * context passed in must be one of the two activity types for anything to happen.
 */
package com.beldenia.androidbrowser.plugin;

import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.beldenia.androidbrowser.ui.BlankActivity;
import com.beldenia.androidbrowser.ui.WebActivity;

/**
 * 页面加载时显示加载条，加载完隐藏，出错时显示错误页
 */
public class MeansWebViewClient extends WebViewClient {
    private Context context;

    public MeansWebViewClient(Context context) {
        this.context = context;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        if (context instanceof BlankActivity) {
            ((BlankActivity) context).showLoading();
        } else if (context instanceof WebActivity) {
            ((WebActivity) context).showLoading();
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (context instanceof BlankActivity) {
            ((BlankActivity) context).hideLoading();
        } else if (context instanceof WebActivity) {
            ((WebActivity) context).hideLoading();
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        // This is the four-argument error callback; only the activity's errPage is called, and
        // errorCode, description and failingUrl are not passed on.
        if (context instanceof BlankActivity) {
            ((BlankActivity) context).errPage();
        } else if (context instanceof WebActivity) {
            ((WebActivity) context).errPage();
        }
    }
}
