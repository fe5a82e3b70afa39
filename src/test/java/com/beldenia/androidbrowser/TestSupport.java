/*
 * Shared helpers start one StandInServer for the whole run from a properties file, open
 * BlankActivity on a URL under Robolectric, and wait for work that background threads post to the
 * main looper. waitUntil does the waiting: it runs the main looper in 16 ms steps between short
 * wall-clock sleeps. waitForJs and the tests' own waits build on it by reading the WebView's last
 * loaded URL.
 */
package com.beldenia.androidbrowser;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.beldenia.androidbrowser.ui.BlankActivity;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the tests: the server stand-in (one for the run, a file is sent over at most 1000 bytes
 * an IM connection), the page, and waiting for what the app's threads post to the main looper.
 */
public class TestSupport {
    /**
     * Public so tests can read the settings. The two values set after loading replace whatever the
     * properties file gives for storage and imChunkLimit.
     */
    public static final Properties serverConfig = new Properties();
    private static StandInServer server;

    public static synchronized void startServer() throws IOException {
        // The null check turns every later call from a test's setUp into a no-op, so the file is
        // read and the server started only once until stopServer runs.
        if (server == null) {
            serverConfig.load(new FileReader("stubs/server/server.properties", StandardCharsets.UTF_8));
            serverConfig.setProperty("storage", "target/test-stored-files");
            serverConfig.setProperty("imChunkLimit", "1000");
            server = new StandInServer(serverConfig);
            server.start();
        }
    }

    public static synchronized void stopServer() throws IOException {
        if (server != null) {
            server.stop();
            // Clearing the field lets the next startServer build a fresh server, loading the file
            // again into the same Properties object.
            server = null;
        }
    }

    public static BlankActivity openPage(String url) {
        Intent intent = new Intent().putExtra("url", url).putExtra("defaultTitle", "标题").putExtra("isShowTitleBar", true);
        BlankActivity page = Robolectric.buildActivity(BlankActivity.class, intent).setup().get();
        // Draining the whole queue leaves getNextStartedActivity to report only the activities the
        // test itself causes.
        while (shadowOf(page.getApplication()).getNextStartedActivity() != null) {
            // drops the permission request
        }
        return page;
    }

    public static void waitUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            // Sleeping alone would not run posted work; idling the looper is what delivers results
            // from the bridge and network threads. The 15 s deadline is measured in wall time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Waits for the page to be sent "javascript:" + js
     */
    public static void waitForJs(WebView webView, String js) {
        waitUntil(() -> ("javascript:" + js).equals(shadowOf(webView).getLastLoadedUrl()));
    }

    public static String lastJs(WebView webView) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        return shadowOf(webView).getLastLoadedUrl();
    }

    public static File writeFile(File dir, String name, int size) throws IOException {
        dir.mkdirs();
        File file = new File(dir, name);
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            data[i] = (byte) (i * 31 + name.length());
        }
        Files.write(file.toPath(), data);
        return file;
    }

    /**
     * Runs as the page's bridge thread does, off the main thread
     */
    public static Thread onBridgeThread(Runnable call) {
        Thread thread = new Thread(call, "JavaBridge");
        thread.setDaemon(true);
        thread.start();
        return thread;
    }
}
