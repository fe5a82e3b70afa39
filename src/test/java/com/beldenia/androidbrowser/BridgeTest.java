/*
 * Robolectric tests for WebInterface, the object a page reaches as "TMAndroidClient", covering
 * title bar, more menu, child windows, map, image and face-verify screens, the shake callback, and
 * attachment upload and download. setUp gives every test a fresh page and its bridge. Results are
 * checked through view state, started intents, and lastJs compared with the expected javascript:
 * URL.
 */
package com.beldenia.androidbrowser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.beldenia.androidbrowser.plugin.WebInterface;
import com.beldenia.androidbrowser.ui.BlankActivity;
import com.beldenia.androidbrowser.ui.FaceVerifyActivity;
import com.beldenia.androidbrowser.ui.map.MapActivity;
import com.beldenia.androidbrowser.util.ServerHelper;
import com.welroza.clippic.ShowImageActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import static com.beldenia.androidbrowser.TestSupport.lastJs;
import static com.beldenia.androidbrowser.TestSupport.onBridgeThread;
import static com.beldenia.androidbrowser.TestSupport.openPage;
import static com.beldenia.androidbrowser.TestSupport.waitForJs;
import static com.beldenia.androidbrowser.TestSupport.waitUntil;
import static com.beldenia.androidbrowser.TestSupport.writeFile;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    static final String URL = "http://127.0.0.1:8090/index.html";

    /**
     * JUnit creates a fresh temporary folder for each test and deletes it afterwards; it holds the
     * upload source files.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private BlankActivity page;
    private WebInterface bridge;

    @Before
    public void setUp() throws Exception {
        // Started before the page opens; the attachment test also sends requests through
        // ServerHelper using page.app's settings.
        TestSupport.startServer();
        page = openPage(URL);
        bridge = bridgeOf(page);
    }

    static WebInterface bridgeOf(BlankActivity page) {
        // Looks up the bridge by the name registered on the WebView, so tests call the same
        // members page script would.
        return (WebInterface) shadowOf(page.webView).getJavascriptInterface("TMAndroidClient");
    }

    static String componentOf(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void titleBarMembersChangeTheTitleBar() {
        bridge.changeTitle("新标题");
        assertEquals("新标题", ((TextView) page.findViewById(R.id.txt_title)).getText().toString());

        bridge.hideTitlebar();
        lastJs(page.webView);
        assertEquals(View.GONE, page.findViewById(R.id.rl_titlebar).getVisibility());
        bridge.showTitlebar();
        // setTitleButtonEnable(false) must disable both the back and the more buttons.
        bridge.setTitleButtonEnable(false);
        lastJs(page.webView);
        assertEquals(View.VISIBLE, page.findViewById(R.id.rl_titlebar).getVisibility());
        assertFalse(page.findViewById(R.id.btn_back).isEnabled());
        assertFalse(page.findViewById(R.id.btn_more).isEnabled());

        // These three calls only set fields on the page, checked directly below.
        bridge.setEnableBack(false);
        bridge.setEnableFling(true);
        bridge.setBackKeyListener("onBack");
        assertFalse(page.enableBack);
        assertTrue(page.enableFling);
        assertEquals("onBack", page.backKeyJsListener);
    }

    @Test
    public void moreMenuItemsCallTheirCallbacks() {
        Button more = page.findViewById(R.id.btn_more);
        // With one item, the button shows the item's text and a click calls its callback directly.
        bridge.createMoreMenu("[{\"text\":\"完成\",\"callback\":\"done\"}]");
        assertEquals(View.VISIBLE, more.getVisibility());
        assertEquals("完成", more.getText().toString());
        more.performClick();
        assertEquals("javascript:done();", lastJs(page.webView));

        // With two items, a click opens a popup list instead; choosing position 1 calls the second
        // item's callback and closes the popup.
        bridge.createMoreMenu("[{\"text\":\"新增\",\"img\":\"add\",\"callback\":\"add\"},{\"text\":\"搜索\",\"img\":\"search\",\"callback\":\"search\"}]");
        more.performClick();
        PopupWindow popup = shadowOf(page.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView items = popup.getContentView().findViewById(R.id.list_moremenu);
        assertEquals(2, items.getCount());
        // performItemClick needs a row view, so the adapter builds the one for position 1.
        items.performItemClick(items.getAdapter().getView(1, null, items), 1, 1);
        assertEquals("javascript:search();", lastJs(page.webView));
        assertFalse(popup.isShowing());
    }

    @Test
    public void childWindowResultReachesTheOpenersCallback() {
        // The request code 7 must reach startActivityForResult, and the child is built from
        // exactly the intent the opener started.
        bridge.openBlankWindowForResult(URL + "?child", "返回", "子页", true, 7, "childDone");
        ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(7, started.requestCode);
        assertEquals(URL + "?child", started.intent.getStringExtra("url"));

        BlankActivity child = org.robolectric.Robolectric.buildActivity(BlankActivity.class, started.intent).setup().get();
        // evalOpenerScript runs the text on the opener's WebView unchanged, with no semicolon
        // added.
        bridgeOf(child).evalOpenerScript("fromChild()");
        assertEquals("javascript:fromChild()", lastJs(page.webView));
        bridgeOf(child).result("{id:3}");
        assertTrue(child.isFinishing());
        // A value from the child's result call is inserted as is ({id:3}), while a plain "args"
        // string extra is quoted with its apostrophe escaped.
        shadowOf(page).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(child).getResultIntent());
        assertEquals("javascript:childDone({id:3})", lastJs(page.webView));
        shadowOf(page).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("args", "it's done"));
        assertEquals("javascript:childDone('it\\'s done')", lastJs(page.webView));

        bridge.openBlankWindow(URL + "?other", "返回", "其它", true);
        assertEquals(URL + "?other", shadowOf(page).getNextStartedActivity().getStringExtra("url"));
    }

    @Test
    public void mapImageAndFaceVerifyOpenTheirScreens() {
        // openMap must pass the longitude as a double extra; openImage and faceVerify open their
        // own screens.
        bridge.openMap(116.4, 39.9);
        Intent map = shadowOf(page).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), componentOf(map));
        assertEquals(116.4, map.getDoubleExtra("longitude", 0), 0);
        bridge.openImage("/sdcard/a.jpg");
        assertEquals(ShowImageActivity.class.getName(), componentOf(shadowOf(page).getNextStartedActivity()));
        bridge.faceVerify();
        assertEquals(FaceVerifyActivity.class.getName(), componentOf(shadowOf(page).getNextStartedActivity()));
    }

    @Test
    public void shakeCallsBackThenStaysQuietUntilRearmed() {
        // Adds an accelerometer to the shadow SensorManager so the shake registration finds a
        // sensor.
        SensorManager sensors = (SensorManager) page.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        bridge.registerShakeCallback("{callback:'shaken'}");
        Runnable shake = () -> shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{25, 0, 9.8f}).build());

        shake.run();
        assertEquals("javascript:shaken();", lastJs(page.webView));
        assertEquals("你在摇哦！", ShadowToast.getTextOfLatestToast());
        // Loads a marker so that a shake producing no script leaves the marker as the last URL,
        // showing that detection is disarmed.
        page.webView.loadUrl("javascript:marker()");
        shake.run();
        assertEquals("javascript:marker()", lastJs(page.webView));
        // Advancing the main looper by 2.5 s rearms detection, as the third shake calls shaken()
        // again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        shake.run();
        assertEquals("javascript:shaken();", lastJs(page.webView));
    }

    @Test
    public void uploadAttachsReadsTheFilesJsonAndDownloadAttachKeepsItsCallback() throws Exception {
        File first = writeFile(folder.getRoot(), "a.bin", 800);
        File second = writeFile(folder.getRoot(), "b.bin", 900);
        // The second entry leaves out appDataId.
        String files = "[{\"path\":\"" + first + "\",\"appCode\":\"app\",\"appDataId\":2},{\"path\":\"" + second + "\",\"appCode\":\"app\"}]";
        // The callback arrives later as a script call, so the test polls with waitUntil instead of
        // asserting at once.
        onBridgeThread(() -> bridge.uploadAttachs("uploaded", files, true));
        // Checks only the prefix: the result array's first object begins with the first file's
        // path and a code.
        waitUntil(() -> lastJs(page.webView).startsWith("javascript:uploaded([{path:'" + first + "',code:'"));

        // A separate direct upload supplies a real fileCode to download.
        String code = ServerHelper.uploadAttach(first.getPath(), "app", 0, page.app, null).get("fileCode").toString();
        onBridgeThread(() -> bridge.downloadAttach(code, "a.bin", "app", 0, "got"));
        // Expected location: the app directory, then "attach/", the code and the file name.
        String saved = page.app.getDir() + "attach/" + code + "/a.bin";
        // On success the callback gets null first and then the saved path.
        waitForJs(page.webView, "got(null,'" + saved + "');");
        // Byte-for-byte equality shows the file survived the upload and download unchanged.
        assertArrayEquals(Files.readAllBytes(first.toPath()), Files.readAllBytes(new File(saved).toPath()));
    }
}
