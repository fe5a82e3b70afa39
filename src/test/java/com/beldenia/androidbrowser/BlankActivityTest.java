/*
 * Robolectric tests for BlankActivity covering back-key and swipe handling, loading bar and error
 * page, JavaScript callbacks from resume and broadcasts, and opening child windows; one test
 * covers WebActivity. Pages come from TestSupport.openPage, and script calls are checked by
 * comparing lastJs with the expected javascript: URL.
 */
package com.beldenia.androidbrowser;

import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.beldenia.androidbrowser.ui.BlankActivity;
import com.beldenia.androidbrowser.ui.FaceVerifyActivity;
import com.beldenia.androidbrowser.ui.WebActivity;
import com.beldenia.androidbrowser.util.BroadcastHelper;
import com.beldenia.androidbrowser.util.WebHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.beldenia.androidbrowser.TestSupport.lastJs;
import static com.beldenia.androidbrowser.TestSupport.openPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BlankActivityTest {
    private static final String URL = "http://127.0.0.1:8090/index.html";

    /**
     * Each back press must be consumed by onKeyDown, whatever it then does.
     */
    private static void pressBack(BlankActivity page) {
        assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    }

    @Test
    public void backKeyGoesBackInHistoryThenCloses() {
        BlankActivity page = openPage(URL);
        shadowOf(page.webView).setCanGoBack(true);
        pressBack(page);
        assertEquals(1, shadowOf(page.webView).getGoBackInvocations());

        page.backKeyJsListener = "onBack";
        pressBack(page);
        assertEquals("javascript:onBack();", lastJs(page.webView));
        assertEquals(1, shadowOf(page.webView).getGoBackInvocations());

        shadowOf(page.webView).setCanGoBack(false);
        pressBack(page);
        assertTrue(page.isFinishing());
    }

    @Test
    public void backKeyWithBackDisabledSendsTheTaskToTheBackground() {
        BlankActivity page = openPage(URL);
        // With enableBack off, back moves the task to the background and neither navigates nor
        // finishes, even with history.
        page.enableBack = false;
        shadowOf(page.webView).setCanGoBack(true);
        pressBack(page);
        assertEquals(0, shadowOf(page.webView).getGoBackInvocations());
        assertTrue(shadowOf(page).isTaskMovedToBack());
        assertFalse(page.isFinishing());
    }

    @Test
    public void titleBarBackButtonGoesBack() {
        BlankActivity page = openPage(URL);
        // The shadow WebView starts without history, so the title-bar back button finishes the
        // page.
        page.findViewById(R.id.btn_back).performClick();
        assertTrue(page.isFinishing());
    }

    /**
     * Sends down, a midpoint move and up at y=300 within 40 ms, giving a fast horizontal gesture.
     */
    private static void swipe(BlankActivity page, float fromX, float toX) {
        long now = SystemClock.uptimeMillis();
        page.webView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        page.webView.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300, 0));
        page.webView.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, toX, 300, 0));
    }

    @Test
    public void swipeRightGoesBackOnlyWhenFlingIsEnabled() {
        BlankActivity page = openPage(URL);
        swipe(page, 10, 600);
        assertFalse(page.isFinishing());

        page.enableFling = true;
        swipe(page, 600, 10);
        assertFalse(page.isFinishing());
        swipe(page, 10, 600);
        assertTrue(page.isFinishing());
    }

    @Test
    public void webClientsDriveTheLoadingBarAndErrorPage() {
        BlankActivity page = openPage(URL);
        ProgressBar loading = page.findViewById(R.id.pb_loading);
        // The clients are driven directly: onPageStarted shows the bar, onProgressChanged sets its
        // value and onPageFinished hides it.
        shadowOf(page.webView).getWebViewClient().onPageStarted(page.webView, URL, null);
        lastJs(page.webView);
        assertEquals(View.VISIBLE, loading.getVisibility());
        shadowOf(page.webView).getWebChromeClient().onProgressChanged(page.webView, 40);
        lastJs(page.webView);
        assertEquals(40, loading.getProgress());
        shadowOf(page.webView).getWebViewClient().onPageFinished(page.webView, URL);
        lastJs(page.webView);
        assertEquals(View.GONE, loading.getVisibility());

        // -2 is WebViewClient's host-lookup error; the error view must replace the hidden WebView.
        shadowOf(page.webView).getWebViewClient().onReceivedError(page.webView, -2, "host lookup", URL);
        lastJs(page.webView);
        assertEquals(View.VISIBLE, page.findViewById(R.id.error).getVisibility());
        assertEquals(View.GONE, page.webView.getVisibility());
    }

    @Test
    public void resumeIsSentToThePage() {
        // Opening a page must call onResume() in it.
        assertEquals("javascript:onResume();", lastJs(openPage(URL).webView));
    }

    @Test
    public void faceVerifyResultReachesEveryOpenPage() {
        BlankActivity first = openPage(URL);
        BlankActivity second = openPage(URL);
        FaceVerifyActivity verify = Robolectric.buildActivity(FaceVerifyActivity.class).setup().get();
        assertTrue(verify.isFinishing());
        assertEquals("javascript:oncom.beldenia.androidbrowser.faceVerifyResult('')", lastJs(first.webView));
        assertEquals("javascript:oncom.beldenia.androidbrowser.faceVerifyResult('')", lastJs(second.webView));
        BroadcastHelper.getInstance().sendNativeBroadcast(first, "com.beldenia.attachmentDownloadFail", "it's");
        assertEquals("javascript:oncom.beldenia.attachmentDownloadFail('it\\'s')", lastJs(first.webView));
    }

    @Test
    public void webActivityOpensItsPageWithLoadingBarAndErrorPage() {
        // Only create() runs here, yet the "url" extra must already be loaded, with the same
        // loading bar and error view as BlankActivity.
        Intent intent = new Intent().putExtra("url", URL).putExtra("defaultTitle", "标题");
        WebActivity page = Robolectric.buildActivity(WebActivity.class, intent).create().get();
        assertEquals(URL, shadowOf(page.webView).getLastLoadedUrl());
        ProgressBar loading = page.findViewById(R.id.pb_loading);
        WebView webView = page.webView;
        shadowOf(webView).getWebViewClient().onPageStarted(webView, URL, null);
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 70);
        lastJs(webView);
        assertEquals(View.VISIBLE, loading.getVisibility());
        assertEquals(70, loading.getProgress());
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "host lookup", URL);
        lastJs(webView);
        assertEquals(View.VISIBLE, page.findViewById(R.id.error).getVisibility());
    }

    @Test
    public void openBlankWindowOpensThePage() {
        BlankActivity page = openPage(URL);
        // The child window must be a BlankActivity carrying the url and the fourth argument as
        // defaultTitle.
        WebHelper.OpenBlankWindow(page, URL + "?child", "返回", "子页", true);
        Intent started = shadowOf(page).getNextStartedActivity();
        assertEquals(BlankActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(URL + "?child", started.getStringExtra("url"));
        assertEquals("子页", started.getStringExtra("defaultTitle"));
    }
}
