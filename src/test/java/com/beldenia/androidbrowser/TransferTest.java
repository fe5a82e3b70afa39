/*
 * Robolectric tests drive BlankActivity's upload, download and viewing calls against the local
 * StandInServer, calling most of them from a "JavaBridge" thread as the web page would. Each test
 * then waits, through TestSupport's looper pumping, for the JavaScript the activity loads into its
 * WebView. It then checks the files written under the app and cache directories, the bytes the
 * server serves back, and the dialogs, broadcasts and activities that result. setUp starts the
 * server once per run and opens a new page before each test.
 */
package com.beldenia.androidbrowser;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.ViewGroup;
import android.widget.ListView;

import com.beldenia.androidbrowser.ui.BlankActivity;
import com.beldenia.androidbrowser.util.BroadcastHelper;
import com.beldenia.androidbrowser.util.MediaHelper;
import com.beldenia.androidbrowser.util.ServerHelper;
import com.meanssoft.taskmsg.util.FileHelper;
import com.welroza.clippic.ShowImageActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.beldenia.androidbrowser.TestSupport.lastJs;
import static com.beldenia.androidbrowser.TestSupport.onBridgeThread;
import static com.beldenia.androidbrowser.TestSupport.waitForJs;
import static com.beldenia.androidbrowser.TestSupport.waitUntil;
import static com.beldenia.androidbrowser.TestSupport.writeFile;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TransferTest {
    private static final String SERVER = "http://127.0.0.1:8090";

    /**
     * Each test gets a new directory that is removed afterwards, so local file names can repeat
     * across tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private BlankActivity page;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        page = TestSupport.openPage(SERVER + "/index.html");
    }

    private static byte[] fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /**
     * Waits for the page to be sent a call of callback, and returns its arguments
     */
    private String waitForCall(String callback) {
        // String.valueOf turns a null URL, before anything is loaded, into "null", so startsWith
        // cannot throw.
        waitUntil(() -> String.valueOf(shadowOf(page.webView).getLastLoadedUrl()).startsWith("javascript:" + callback + "("));
        String js = shadowOf(page.webView).getLastLoadedUrl();
        // The arguments are the text between the opening parenthesis and the last ')'. For
        // "javascript:uploaded(12,'ab3');" this gives "12,'ab3'", with the trailing semicolon left
        // out.
        return js.substring(("javascript:" + callback + "(").length(), js.lastIndexOf(')'));
    }

    private String uploadToServer(File file) throws Exception {
        // Uploads through ServerHelper directly, without the page, and returns the code the server
        // assigns. The download tests then ask for the file by that code.
        return ServerHelper.uploadAttach(file.getPath(), "app", 0, page.app, null).get("fileCode").toString();
    }

    private static boolean showing(Dialog dialog) {
        // getLatestDialog is null until some dialog has been shown.
        return dialog != null && dialog.isShowing();
    }

    @Test
    public void uploadAttachCopiesUploadsAndCallsBack() throws Exception {
        File file = writeFile(folder.getRoot(), "doc.txt", 3000);
        onBridgeThread(() -> page.uploadAttach("local1", file.getPath(), "app", 7, "uploaded"));
        // The callback must get a numeric id, then a quoted word code.
        Matcher args = Pattern.compile("(\\d+),'(\\w+)'").matcher(waitForCall("uploaded"));
        assertTrue(args.matches());
        assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(new File(page.app.getDir() + "attach/local1/doc.txt").toPath()));
        assertArrayEquals(Files.readAllBytes(file.toPath()), fetch(SERVER + "/files/" + args.group(2) + "/doc.txt"));
        // The progress dialog may be dismissed after the callback is sent, so this waits for the
        // dismissal rather than asserting it.
        waitUntil(() -> !showing(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void uploadAttachAlertsARefusedUploadAndToastsAFailedCopy() throws Exception {
        // A zero-byte file gets as far as the upload and ends in a page alert. A missing path
        // fails earlier, at the copy, and shows a toast instead.
        File empty = writeFile(folder.getRoot(), "empty.txt", 0);
        onBridgeThread(() -> page.uploadAttach("local2", empty.getPath(), "app", 0, "uploaded"));
        waitForJs(page.webView, "alert('上传失败，请重试')");

        Thread bridgeThread = onBridgeThread(() -> page.uploadAttach("local3", folder.getRoot() + "/missing.txt", "app", 0, "uploaded"));
        waitUntil(() -> "复制文件出错".equals(ShadowToast.getTextOfLatestToast()));
        // Waiting for the bridge thread to end keeps the failed call from running on into the next
        // test.
        waitUntil(() -> !bridgeThread.isAlive());
    }

    /**
     * Each map holds the keys uploadAttachs reads for one file, with the app data id fixed at 3.
     */
    private static HashMap<String, Object> fileArg(File file) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("path", file.getPath());
        map.put("appCode", "app");
        map.put("appDataId", 3);
        return map;
    }

    @Test
    public void uploadAttachsListsTheFilesAndCallsBackWithTheirCodes() throws Exception {
        File first = writeFile(folder.getRoot(), "one.bin", 50000);
        File second = writeFile(folder.getRoot(), "two.bin", 70000);
        onBridgeThread(() -> page.uploadAttachs("allUploaded", new Object[]{fileArg(first), fileArg(second)}, true));
        String result = waitForCall("allUploaded");
        // The latest dialog is the file list. The first child of its view is a ListView with one
        // row per file.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("文件上传", shadowOf(dialog).getTitle().toString());
        assertEquals(2, ((ListView) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0)).getCount());
        assertFalse(dialog.isShowing());
        // The result holds one {path:'...',code:'...'} per file. Because find() walks forward
        // through it, the loop also checks that the order matches the input.
        Matcher item = Pattern.compile("\\{path:'([^']+)',code:'(\\w+)'\\}").matcher(result);
        for (File file : new File[]{first, second}) {
            assertTrue(item.find());
            assertEquals(file.getPath(), item.group(1));
            // The last segment is "x", not the file's name, so this passes only if the server
            // looks the file up by its code alone.
            assertArrayEquals(Files.readAllBytes(file.toPath()), fetch(SERVER + "/files/" + item.group(2) + "/x"));
        }

        // One empty file makes the whole call alert instead of calling back. This alert text ends
        // with ';', unlike the one from uploadAttach.
        File empty = writeFile(folder.getRoot(), "empty.bin", 0);
        onBridgeThread(() -> page.uploadAttachs("allUploaded", new Object[]{fileArg(empty)}, true));
        waitForJs(page.webView, "alert('上传失败，请重试');");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // The next failure sends the same alert again. Loading a different URL first means
        // waitForJs can only match the new alert, not the one left over.
        page.webView.loadUrl("javascript:marker()");
        HashMap<String, Object> noAppCode = fileArg(first);
        noAppCode.remove("appCode");
        onBridgeThread(() -> page.uploadAttachs("allUploaded", new Object[]{noAppCode}, true));
        waitForJs(page.webView, "alert('上传失败，请重试');");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void uploadToUrlReportsProgressAndCallsBackWithThePath() throws Exception {
        // At 300000 bytes the upload is big enough to send more than two progress broadcasts.
        File file = writeFile(folder.getRoot(), "big.bin", 300000);
        onBridgeThread(() -> page.uploadToUrl(SERVER + "/upload", "local4", file.getPath(), true, "sent"));
        // The callback gets a numeric id, the file code and the server path.
        Matcher args = Pattern.compile("(\\d+),'(\\w+)','([^']+)'").matcher(waitForCall("sent"));
        assertTrue(args.matches());
        assertEquals("/files/" + args.group(2) + "/big.bin", args.group(3));
        assertArrayEquals(Files.readAllBytes(file.toPath()), fetch(SERVER + args.group(3)));

        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("正在上传附件", shadowOf(dialog).getTitle().toString());
        waitUntil(() -> !dialog.isShowing());
        List<String> progress = new ArrayList<String>();
        Intent finish = null;
        // The shadow keeps every broadcast sent during the test in order, so the last progress
        // entry is the final one.
        for (Intent intent : shadowOf(page.getApplication()).getBroadcastIntents()) {
            if (intent.getAction().equals(BroadcastHelper.ServerBroadcast_AttachHttpUploadProgress)) {
                progress.add(intent.getStringExtra("args"));
            } else if (intent.getAction().equals(BroadcastHelper.ServerBroadcast_AttachHttpUploadFinish)) {
                finish = intent;
            }
        }
        assertTrue(progress.size() > 2);
        // Progress arguments take the form "<local id>,<percent>", ending at 100.
        assertEquals("local4,100", progress.get(progress.size() - 1));
        assertEquals("local4", finish.getStringExtra("args"));
        assertEquals(args.group(2), finish.getStringExtra("fileCode"));
        // The finish broadcast carries the same code and id as the callback.
        assertEquals(args.group(1), finish.getStringExtra("fileId"));
    }

    @Test
    public void downloadFromUrlSavesCallsBackAndOpensAndLaterOpensWithoutDownload() throws Exception {
        File image = ScreensTest.jpeg(folder.getRoot(), "pic.jpg", 30, 20);
        // The image goes to the server directly, so only its returned path is fed to
        // downloadFromUrl.
        String path = ServerHelper.uploadToUrl(SERVER + "/upload", image.getPath(), page.app, null).get("filePath").toString();
        onBridgeThread(() -> page.downloadFromUrl(SERVER + path, "fc1", "pic.jpg", "appx", 5, true, "downloaded"));
        waitForJs(page.webView, "downloaded();");
        File saved = new File(FileHelper.getCacheDir() + "appx/5/fc1/pic.jpg");
        waitUntil(saved::exists);
        assertArrayEquals(Files.readAllBytes(image.toPath()), Files.readAllBytes(saved.toPath()));
        // No file with a .tmp suffix may remain next to the saved one once the download is done.
        assertFalse(new File(saved.getPath() + ".tmp").exists());
        // The download reports through the upload-progress action, with the file code in place of
        // a local id.
        assertTrue(shadowOf(page.getApplication()).getBroadcastIntents().stream().anyMatch(intent -> // percent of the reply's length
                intent.getAction().equals(BroadcastHelper.ServerBroadcast_AttachHttpUploadProgress) && "fc1,100".equals(intent.getStringExtra("args"))));
        // peek leaves the intent in the queue for the assertion that follows.
        waitUntil(() -> shadowOf(page).peekNextStartedActivity() != null);
        assertEquals(ShowImageActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());

        // This is called on the test thread with a URL the server does not have. It still starts
        // the viewer at once from the saved copy, and no callback is sent.
        page.downloadFromUrl(SERVER + "/files/none/pic.jpg", "fc1", "pic.jpg", "appx", 5, true, "downloadedAgain");
        assertEquals(ShowImageActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        assertFalse(lastJs(page.webView).contains("downloadedAgain"));

        File pdf = writeFile(folder.getRoot(), "doc.pdf", 2000);
        String pdfPath = ServerHelper.uploadToUrl(SERVER + "/upload", pdf.getPath(), page.app, null).get("filePath").toString();
        // With data id 0, the path has no id folder: <cache>/appx/fc2/doc.pdf. The PDF opens
        // through an ACTION_VIEW intent, not ShowImageActivity.
        onBridgeThread(() -> page.downloadFromUrl(SERVER + pdfPath, "fc2", "doc.pdf", "appx", 0, false, "pdfDone"));
        waitForJs(page.webView, "pdfDone();");
        waitUntil(() -> shadowOf(page).peekNextStartedActivity() != null);
        Intent view = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(FileHelper.getCacheDir() + "appx/fc2/doc.pdf", view.getData().getPath());
    }

    @Test
    public void downloadAttachOverImResumesAndCallsBack() throws Exception {
        File file = writeFile(folder.getRoot(), "data.bin", 2500);
        String code = uploadToServer(file);
        // The four-argument downloadAttach takes its callback name from resultProcessor, under the
        // DownloadAttach request code.
        page.resultProcessor.put(MediaHelper.ActivityRequestCode.DownloadAttach.value(), "got");
        onBridgeThread(() -> page.downloadAttach(code, "data.bin", "app", 0));
        String saved = page.app.getDir() + "attach/" + code + "/data.bin";
        // The callback gets null, then the saved path at <app dir>attach/<code>/<name>.
        waitForJs(page.webView, "got(null,'" + saved + "');");
        assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(new File(saved).toPath()));
        // 2500 bytes is above the 1000-byte imChunkLimit, so this file crosses in more than one
        // piece.
        assertEquals("正在下载", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // An unknown code ends in the download-failed alert.
        onBridgeThread(() -> page.downloadAttach("unknown", "data.bin", "app", 0));
        waitForJs(page.webView, "alert('下载失败');");
    }

    @Test
    public void aFailedImageDownloadLeavesTheNextAttachDownloadToThePage() throws Exception {
        String code = uploadToServer(writeFile(folder.getRoot(), "note.txt", 800));
        // A failed image fetch comes first. The later bridge download must still reach the page's
        // callback and open nothing.
        page.showImage("{serverPath:'unknown'}");
        waitForJs(page.webView, "alert('下载失败');");
        onBridgeThread(() -> BridgeTest.bridgeOf(page).downloadAttach(code, "note.txt", "oa", 7, "onAtt"));
        waitForJs(page.webView, "onAtt(null,'" + page.app.getDir() + "attach/" + code + "/note.txt');");
        // A null here means no activity was started.
        assertEquals(null, shadowOf(page).getNextStartedActivity());
    }

    @Test
    public void showPdfImageAndAudioOpenLocalFilesAtOnceAndDownloadCodesFirst() throws Exception {
        File pdf = writeFile(folder.getRoot(), "local.pdf", 100);
        // Local paths are opened synchronously, so these assertions need no wait.
        page.showPdf("{pdfPath:'" + pdf.getPath() + "'}");
        assertEquals(pdf.getPath(), shadowOf(page).getNextStartedActivity().getData().getPath());
        // A PDF given as imagePath still goes to ShowImageActivity, so this path does not check
        // the file type.
        page.showImage("{imagePath:'" + pdf.getPath() + "'}");
        assertEquals(ShowImageActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());

        String code = uploadToServer(writeFile(folder.getRoot(), "remote.bin", 1500));
        page.showPdf("{pdfCode:'" + code + "'}");
        waitUntil(() -> shadowOf(page).peekNextStartedActivity() != null);
        // A code is downloaded first and saved as attach/<code>/<code>.pdf, with the code doubling
        // as the file name.
        assertEquals(page.app.getDir() + "attach/" + code + "/" + code + ".pdf", shadowOf(page).getNextStartedActivity().getData().getPath());

        page.showImage("{serverPath:'" + code + "'}");
        waitUntil(() -> shadowOf(page).peekNextStartedActivity() != null);
        Intent shown = shadowOf(page).getNextStartedActivity();
        assertEquals(page.app.getDir() + "attach/" + code + "/" + code + ".jpg", ((List<?>) shown.getSerializableExtra("image")).get(0));

        List<MediaPlayer> players = new ArrayList<MediaPlayer>();
        // Records every MediaPlayer the app creates, in order.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        String audio = page.app.getDir() + "attach/" + code + "/" + code + ".amr";
        // ShadowMediaPlayer only plays sources registered beforehand, here with a duration of 1000
        // ms and no preparation delay. The .amr path is registered before the download creates it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(pdf.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        page.playAudio("{filePath:'" + pdf.getPath() + "'}");
        waitUntil(() -> players.size() == 1 && shadowOf(players.get(0)).getState() == ShadowMediaPlayer.State.STARTED);
        // A fileCode is downloaded to attach/<code>/<code>.amr, and the second player must be
        // playing that path.
        page.playAudio("{fileCode:'" + code + "'}");
        waitUntil(() -> players.size() == 2 && shadowOf(players.get(1)).getState() == ShadowMediaPlayer.State.STARTED);
        assertEquals(DataSource.toDataSource(audio), shadowOf(players.get(1)).getDataSource());
    }
}
