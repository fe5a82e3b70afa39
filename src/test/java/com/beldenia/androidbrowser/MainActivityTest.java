/*
 * Robolectric tests for the splash screen, MainActivity, run against the local server that
 * TestSupport starts before each test. Each test builds the splash, runs its looper, and uses
 * StartApp.waitForStarts to collect the activities it launched or to stop at the dialog it showed.
 * The server properties versionCode and versionMust decide the outcome: the splash opens
 * BlankActivity with PAGE, offers an optional upgrade, or forces one. Tests that raise those
 * properties rely on tearDown to put them back.
 */
package com.beldenia.androidbrowser;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.beldenia.androidbrowser.ui.BlankActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The exact "url" extra the splash must hand to BlankActivity. It points at the test server on
     * port 8090.
     */
    private static final String PAGE = "http://127.0.0.1:8090/index.html";

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
    }

    @After
    public void tearDown() {
        // offerNewVersion writes versionCode 2 and a versionMust flag into the shared server
        // config. Resetting to 1 and 0 after every test stops an upgrade offer from leaking into
        // the next test.
        TestSupport.serverConfig.setProperty("versionCode", "1");
        TestSupport.serverConfig.setProperty("versionMust", "0");
    }

    /**
     * setup() carries the splash through create, start and resume. Idling the main looper for 1000
     * ms then runs any work posted with a delay of up to one second before the caller starts
     * waiting.
     */
    private MainActivity splash() {
        MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        return splash;
    }

    /**
     * Publishes version 2, named "1.1", then expects the splash to show an AlertDialog instead of
     * starting anything. The title embeds versionName and the message is versionDes verbatim, so
     * "1.1" yields the title 发现新版本(1.1).
     */
    private AlertDialog offerNewVersion(String must) throws Exception {
        TestSupport.serverConfig.setProperty("versionCode", "2");
        TestSupport.serverConfig.setProperty("versionName", "1.1");
        TestSupport.serverConfig.setProperty("versionDes", "修正问题");
        TestSupport.serverConfig.setProperty("versionMust", must);
        MainActivity splash = splash();
        // waitForStarts also returns once a dialog is showing, so an empty list here means the
        // dialog came up before any page was started.
        assertTrue(StartApp.waitForStarts(splash.getApplication(), 15000).isEmpty());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("发现新版本(1.1)", shadowOf(dialog).getTitle().toString());
        assertEquals("修正问题", shadowOf(dialog).getMessage().toString());
        assertEquals("立即升级", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        return dialog;
    }

    /**
     * getComponent() is dereferenced, so passing a download VIEW intent without a component throws
     * instead of failing the assert.
     */
    private static void assertOpensPage(Intent intent) {
        assertEquals(BlankActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(PAGE, intent.getStringExtra("url"));
    }

    @Test
    public void currentVersionOpensThePageWithTheBridge() throws Exception {
        MainActivity splash = splash();
        List<Intent> started = StartApp.waitForStarts(splash.getApplication(), 15000);
        assertEquals(1, started.size());
        assertOpensPage(started.get(0));
        assertTrue(splash.isFinishing());
        assertTrue(splash.app.sessionId.length() > 0);

        // Only create() runs first, so the URL loaded during onCreate is checked before start and
        // resume run.
        ActivityController<BlankActivity> controller = Robolectric.buildActivity(BlankActivity.class, started.get(0)).create();
        BlankActivity page = controller.get();
        assertEquals(PAGE, shadowOf(page.webView).getLastLoadedUrl());
        controller.start().resume().visible();
        // Runs work posted during resume before the title bar, back button and JavaScript bridge
        // are inspected.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, page.findViewById(R.id.rl_titlebar).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.btn_back).getVisibility());
        assertNotNull(shadowOf(page.webView).getJavascriptInterface("TMAndroidClient"));
        assertFalse(page.webView.getSettings().getAllowFileAccessFromFileURLs());
        assertFalse(page.webView.getSettings().getAllowUniversalAccessFromFileURLs());
    }

    @Test
    public void newerVersionOffersUpgradeOrLater() throws Exception {
        AlertDialog dialog = offerNewVersion("0");
        assertEquals("暂不升级", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The application is reached through the dialog's context because offerNewVersion does not
        // return the splash.
        List<Intent> started = StartApp.waitForStarts((BrowserApplication) dialog.getContext().getApplicationContext(), 15000);
        assertOpensPage(started.get(0));

        // A second splash is built in the same test. ShadowDialog.getLatestDialog then returns its
        // new dialog, not the one already dismissed.
        dialog = offerNewVersion("0");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Leaves the splash time to fire the delayed download start before the queue is read.
        Thread.sleep(1800);
        started = StartApp.waitForStarts((BrowserApplication) dialog.getContext().getApplicationContext(), 15000);
        assertEquals(2, started.size());
        // The download is the intent without a component; the test accepts the page and the
        // download in either order.
        Intent download = started.get(0).getComponent() == null ? started.get(0) : started.get(1);
        assertOpensPage(started.get(0) == download ? started.get(1) : started.get(0));
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("http://127.0.0.1:8090/download/androidbrowser.apk", download.getDataString());
    }

    @Test
    public void requiredUpgradeOnlyUpgradesAndCloses() throws Exception {
        AlertDialog dialog = offerNewVersion("1");
        // With versionMust "1" the negative button is hidden, so upgrading is the only choice.
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Thread.sleep(1800);
        List<Intent> started = StartApp.waitForStarts((BrowserApplication) dialog.getContext().getApplicationContext(), 15000);
        // Exactly one start, the download VIEW intent, means no page was opened after a required
        // upgrade.
        assertEquals(1, started.size());
        assertEquals(Intent.ACTION_VIEW, started.get(0).getAction());
    }

    @Test
    public void serverDownStillOpensThePage() throws Exception {
        // Without a server the version check cannot answer, and the splash must still open PAGE.
        // The finally block restarts the server even when the assertion fails.
        TestSupport.stopServer();
        try {
            MainActivity splash = splash();
            assertOpensPage(StartApp.waitForStarts(splash.getApplication(), 15000).get(0));
        } finally {
            TestSupport.startServer();
        }
    }

    @Test
    public void backKeySendsTheTaskToTheBackground() {
        // No looper idling here: the back key is handled on the freshly set-up splash. It must be
        // consumed and move the task back without finishing the activity.
        MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(splash.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(shadowOf(splash).isTaskMovedToBack());
        assertFalse(splash.isFinishing());
    }

    @Test
    public void asksForPermissionsAndToastsWhenOneIsRefused() {
        MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        assertTrue(java.util.Arrays.asList(request.requestedPermissions).contains(Manifest.permission.CAMERA));
        // setup() alone triggers one request for six permissions, CAMERA among them.
        assertEquals(6, request.requestedPermissions.length);

        // A fresh int array is all zeros, and zero is PackageManager.PERMISSION_GRANTED, so this
        // first result reports every permission granted and must raise no toast.
        int[] granted = new int[6];
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        assertNull(ShadowToast.getTextOfLatestToast());
        // Denying any single permission, here index 2, is enough to make the splash show the
        // warning toast.
        granted[2] = PackageManager.PERMISSION_DENIED;
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        assertEquals("未完全开启应用所需的权限,将会影响部分功能使用", ShadowToast.getTextOfLatestToast());
    }
}
