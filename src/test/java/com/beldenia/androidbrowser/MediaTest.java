/*
 * Exercises the JavaScript bridge's media actions end to end under Robolectric. Each test calls a
 * WebInterface method on a BlankActivity page, takes the activity the bridge started for a result,
 * and builds and drives that screen. It then feeds the screen's result back to the page and reads
 * the javascript: URL last loaded into the WebView. The callback name given to the bridge becomes
 * the called function, and strings are single-quoted with apostrophes escaped. One test instead
 * drives WebActivity directly through its resultProcessor map, from request code to callback name,
 * and PicturesProvider stands in for the media store.
 */
package com.beldenia.androidbrowser;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.beldenia.androidbrowser.plugin.WebInterface;
import com.beldenia.androidbrowser.ui.BlankActivity;
import com.beldenia.androidbrowser.ui.RecorderActivity;
import com.beldenia.androidbrowser.ui.ScannerActivity;
import com.beldenia.androidbrowser.ui.WebActivity;
import com.beldenia.androidbrowser.ui.map.LocationMapActivity;
import com.beldenia.androidbrowser.util.MediaHelper;
import com.beldenia.androidbrowser.util.MediaHelper.ActivityRequestCode;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.photoselector.ui.PhotoSelectorActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ru.bartwell.exfilepicker.ExFilePickerActivity;
import ru.bartwell.exfilepicker.ExFilePickerParcelObject;

import static com.beldenia.androidbrowser.TestSupport.lastJs;
import static com.beldenia.androidbrowser.TestSupport.openPage;
import static com.beldenia.androidbrowser.TestSupport.writeFile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    /**
     * Recreated by setUp before every test, so queued starts and loaded URLs never carry over
     * between tests.
     */
    private BlankActivity page;
    private WebInterface bridge;

    @Before
    public void setUp() {
        page = openPage(BridgeTest.URL);
        bridge = BridgeTest.bridgeOf(page);
    }

    /**
     * Opens the screen the bridge started for a result, lets it run, and hands its result to the page
     */
    private <T extends Activity> T open(Class<T> screen, ShadowActivity.IntentForResult started) {
        // Checks that the bridge chose the expected screen before building it from the same
        // intent, so the screen sees the extras the bridge put in.
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, started.intent).setup().get();
    }

    private void deliver(ShadowActivity.IntentForResult started, Activity screen) {
        assertTrue(screen.isFinishing());
        // The screen must have finished before delivery. receiveResult matches the request code by
        // the intent the page originally started, then hands over the screen's result code and
        // data.
        shadowOf(page).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    @Test
    public void barScannerResultGoesToTheCallbackOrTheDefaultOne() {
        bridge.barScanner("scanned");
        ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        ScannerActivity scanner = open(ScannerActivity.class, started);
        // Calls the decoder's handler directly with a QR result, as a real scan would. The
        // apostrophe in "it's a code" must reach the page escaped as \'.
        scanner.handleResult(new Result("it's a code", null, null, BarcodeFormat.QR_CODE));
        deliver(started, scanner);
        assertEquals("javascript:scanned('it\\'s a code');", lastJs(page.webView));

        // An empty callback name falls back to the fixed function BarScanner_Callback.
        bridge.barScanner("");
        started = shadowOf(page).getNextStartedActivityForResult();
        scanner = open(ScannerActivity.class, started);
        scanner.handleResult(new Result("plain", null, null, BarcodeFormat.QR_CODE));
        deliver(started, scanner);
        assertEquals("javascript:BarScanner_Callback('plain');", lastJs(page.webView));
    }

    @Test
    public void selectFilesReturnsThePickedFilesAndCancelLeavesThePageUncalled() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        // Three files of 10, 20 and 30 bytes. The expected count of three rows assumes the storage
        // root holds nothing else.
        writeFile(root, "a.txt", 10);
        writeFile(root, "b.txt", 20);
        writeFile(root, "c.txt", 30);
        bridge.selectFiles("picked");
        // Ticking rows 0 and 2 returns a.txt and c.txt with full paths and byte sizes, in list
        // order.
        pick(ExFilePickerActivity.class, 3, 0, 2);
        assertEquals("javascript:picked([{name:'a.txt',path:'" + root + "/a.txt',size:10},{name:'c.txt',path:'" + root + "/c.txt',size:30}]);", lastJs(page.webView));

        // Loads a marker URL first, so that if the cancel path wrongly called the page, lastJs
        // would no longer equal the marker.
        page.webView.loadUrl("javascript:marker()");
        bridge.selectFiles("picked");
        ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        ExFilePickerActivity picker = open(ExFilePickerActivity.class, started);
        // Finishing without setResult leaves Android's default RESULT_CANCELED as the result.
        picker.finish();
        deliver(started, picker);
        assertEquals("javascript:marker()", lastJs(page.webView));
    }

    /**
     * Opens the picker the bridge started, checks that it lists rows items, ticks the checked ones and presses 确定
     */
    private void pick(Class<? extends Activity> screen, int rows, int... checked) {
        ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        Activity picker = open(screen, started);
        // Relies on the picker's layout: the ListView is the first child of the content root's
        // first child.
        ListView list = (ListView) ((ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        assertEquals(rows, list.getCount());
        for (int row : checked) {
            list.setItemChecked(row, true);
        }
        ((ViewGroup) list.getParent()).getChildAt(1).performClick();
        deliver(started, picker);
    }

    /**
     * MediaStore's pictures, as the device's media provider lists them
     */
    public static class PicturesProvider extends ContentProvider {
        /**
         * Static so a test can set it before the provider is registered. It starts empty, which
         * makes every query return an empty cursor.
         */
        static String[] paths = new String[0];

        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Ignores the uri, projection, selection and sort order and returns one DATA row per path,
         * so any images query sees exactly the files in paths.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            for (String path : paths) {
                cursor.addRow(new Object[]{path});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Insert, delete and update do nothing; the photo selector is only expected to read.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void selectPhotosReturnsThePickedPictures() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM");
        dir.mkdirs();
        // Two real JPEGs, 10x10 and 20x10, are created in DCIM so the selector can decode them and
        // the sizes come from actual files.
        PicturesProvider.paths = new String[]{ScreensTest.jpeg(dir, "1.jpg", 10, 10).getPath(), ScreensTest.jpeg(dir, "2.jpg", 20, 10).getPath()};
        // Registering under MediaStore.AUTHORITY routes the selector's media queries to
        // PicturesProvider.
        Robolectric.setupContentProvider(PicturesProvider.class, MediaStore.AUTHORITY);
        bridge.selectPhotos("photos");
        pick(PhotoSelectorActivity.class, 2, 0, 1);
        // Sizes are read from the files because JPEG output length is not fixed by the image
        // dimensions.
        assertEquals("javascript:photos([{name:'1.jpg',path:'" + dir + "/1.jpg',size:" + new File(dir, "1.jpg").length()
                + "},{name:'2.jpg',path:'" + dir + "/2.jpg',size:" + new File(dir, "2.jpg").length() + "}]);", lastJs(page.webView));
    }

    @Test
    public void catchPictureWatermarksOrCompressesThePhoto() throws Exception {
        // With the compress flag false and watermark text given, the returned file is expected to
        // end in .timg.
        bridge.catchPicture("taken", "张三 2026-12-17", false);
        ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
        File photo = new File(((Uri) started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // Stands in for the camera by writing a 640x480 JPEG to the EXTRA_OUTPUT path the bridge
        // chose, then reports RESULT_OK with an empty intent.
        ScreensTest.jpeg(photo.getParentFile(), photo.getName(), 640, 480);
        shadowOf(page).receiveResult(started.intent, Activity.RESULT_OK, new Intent());
        String js = lastJs(page.webView);
        // Cuts the path from the JS: 6 is the length of "path:'", and the path ends where "',size"
        // begins.
        String path = js.substring(js.indexOf("path:'") + 6, js.indexOf("',size"));
        assertTrue(path.endsWith(".timg"));
        assertEquals("javascript:taken({path:'" + path + "',size:" + new File(path).length() + "});", js);
        assertTrue(new File(path).length() > 0);

        // Compress true with empty text: a 3000x1500 photo must come back as a new 1024x512 file,
        // keeping the 2:1 ratio.
        bridge.catchPicture("compressed", "", true);
        started = shadowOf(page).getNextStartedActivityForResult();
        photo = new File(((Uri) started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        ScreensTest.jpeg(photo.getParentFile(), photo.getName(), 3000, 1500);
        shadowOf(page).receiveResult(started.intent, Activity.RESULT_OK, new Intent());
        js = lastJs(page.webView);
        path = js.substring(js.indexOf("path:'") + 6, js.indexOf("',size"));
        assertNotEquals(photo.getPath(), path);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inJustDecodeBounds reads only the width and height, without decoding pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        assertEquals(1024, options.outWidth);
        assertEquals(512, options.outHeight);
    }

    @Test
    public void webActivityQuotesWhatItHandsThePageAndShowsTheWatermarkedOrStoredImage() throws Exception {
        WebActivity web = Robolectric.buildActivity(WebActivity.class, new Intent().putExtra("url", BridgeTest.URL)).setup().get();
        // resultProcessor maps a request code to the callback name; the result handler looks up
        // the name there.
        web.resultProcessor.put(ActivityRequestCode.FilesSelector.value(), "picked");
        MediaHelper.StartForResult(web, ExFilePickerActivity.class, ActivityRequestCode.FilesSelector);
        // A hand-built picker result: directory "/d/" with one name containing an apostrophe. The
        // name and the joined path must both arrive escaped, with size 0.
        Intent picked = new Intent().putExtra(ExFilePickerParcelObject.class.getCanonicalName(), new ExFilePickerParcelObject("/d/", new ArrayList<String>(List.of("it's.txt")), 1));
        shadowOf(web).receiveResult(shadowOf(web).getNextStartedActivityForResult().intent, Activity.RESULT_OK, picked);
        assertEquals("javascript:picked([{name:'it\\'s.txt',path:'/d/it\\'s.txt',size:0}]);", lastJs(web.webView));

        web.resultProcessor.put(ActivityRequestCode.DownloadAttach.value(), "downloaded");
        web.downloadAttach("c1", "it's.txt", "app", 0);
        // The broadcast's "args" value c1 matches the first argument given to downloadAttach. The
        // page must receive null and the escaped file path.
        web.sendBroadcast(new Intent("com.beldenia.androidbrowser.attachmentDownloadFinish").putExtra("args", "c1").putExtra("filePath", "/d/it's.txt"));
        assertEquals("javascript:downloaded(null,'/d/it\\'s.txt');", lastJs(web.webView));

        web.resultProcessor.put(ActivityRequestCode.ImageCapture.value(), "taken");
        web.resultProcessor.put(1001, "张三");
        MediaHelper.CatchPicture(web, false);
        ShadowActivity.IntentForResult started = shadowOf(web).getNextStartedActivityForResult();
        File photo = new File(((Uri) started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        ScreensTest.jpeg(photo.getParentFile(), photo.getName(), 640, 480);
        shadowOf(web).receiveResult(started.intent, Activity.RESULT_OK, new Intent());
        // Only the shape is checked: a .timg path and a size of at least 1.
        assertTrue(lastJs(web.webView).matches("javascript:taken\\(\\{path:'.+\\.timg',size:[1-9]\\d*\\}\\);"));

        File stored = writeFile(new File(web.app.getDir() + "attach/img1"), "img1.jpg", 10);
        // Drains every start queued by the steps above, so the next getNextStartedActivity is the
        // one showImage makes.
        while (shadowOf(web).getNextStartedActivity() != null) {
            // drops the screens started above
        }
        // serverPath img1 must resolve to the file stored under the app directory's attach/img1,
        // passed as a one-element "image" list.
        web.showImage("{serverPath:'img1'}");
        assertEquals(List.of(stored.getPath()), shadowOf(web).getNextStartedActivity().getSerializableExtra("image"));
    }

    @Test
    public void recordAudioReturnsThePathAndSeconds() {
        bridge.recordAudio("recorded");
        ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        RecorderActivity recorder = open(RecorderActivity.class, started);
        recorder.findViewById(R.id.btn_voice).performClick();
        // Advancing the clock 3100 ms, just past three seconds, lets the third per-second update
        // land, so the counter reads 3″.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals("3″", ((TextView) recorder.findViewById(R.id.tv_second)).getText().toString());
        recorder.findViewById(R.id.btn_voice).performClick();
        deliver(started, recorder);
        String path = shadowOf(recorder).getResultIntent().getStringExtra("path");
        assertTrue(path.endsWith(".amr"));
        // The recorder's result path and a seconds value of 3 appear in the JS with size 0.
        assertEquals("javascript:recorded({path:'" + path + "',seconds:3,size:0});", lastJs(page.webView));
    }

    @Test
    public void locationMapReturnsTheLocatedPlace() {
        bridge.locationMap("located");
        ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        LocationMapActivity map = open(LocationMapActivity.class, started);
        // OK stays disabled until a location fix arrives.
        assertFalse(map.findViewById(R.id.btn_ok).isEnabled());
        LocationManager manager = (LocationManager) page.getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLongitude(116.397);
        location.setLatitude(39.908);
        // A simulated GPS fix at 116.397, 39.908. Idling the looper lets the map screen receive it
        // and enable OK.
        shadowOf(manager).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(map.findViewById(R.id.btn_ok).isEnabled());
        map.findViewById(R.id.btn_ok).performClick();
        deliver(started, map);
        // Coordinates pass through unchanged, and the address is an empty string.
        assertEquals("javascript:located({longitude:116.397,latitude:39.908,address:''});", lastJs(page.webView));
    }
}
