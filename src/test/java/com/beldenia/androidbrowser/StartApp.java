/*
 * Drives one run of the app and prints what a user would see. It builds the splash, waits for a
 * page start or the upgrade dialog, presses a dialog button if one shows, then opens the launched
 * BlankActivity and reports its state. waitForStarts and collectStarts are shared with
 * MainActivityTest: they drain the application's queue of started activities, keep page and
 * download starts, and stop once either appears or a dialog is showing.
 */
package com.beldenia.androidbrowser;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.beldenia.androidbrowser.ui.BlankActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric as a user would (not a test: the test command does not run it).
 * Start the server stand-in first; -Dupgrade=true presses 立即升级 when a new version is offered.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    public static void main(String[] args) {
        // Runs this class through JUnitCore and exits with status 0 only if the run succeeded, so
        // scripts can check the outcome.
        Result result = JUnitCore.runClasses(StartApp.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
        View content = ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("Screen: splash (MainActivity) " + ((TextView) content).getText());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // Allows up to 40 seconds for the version check.
        List<Intent> started = waitForStarts(splash.getApplication(), 40000);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // A dialog is handled only when nothing was started, since a started page means no upgrade
        // was offered.
        if (started.isEmpty() && dialog != null) {
            System.out.println("Screen: dialog " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
            Button later = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            Button upgrade = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            // Presses upgrade when -Dupgrade=true is set or the later button is hidden, as in a
            // required upgrade; otherwise it presses later.
            Button press = Boolean.getBoolean("upgrade") || later.getVisibility() != View.VISIBLE ? upgrade : later;
            System.out.println("Buttons: " + upgrade.getText() + (later.getVisibility() == View.VISIBLE ? ", " + later.getText() : "") + "; pressing " + press.getText());
            press.performClick();
            Thread.sleep(2000); // 立即升级 opens the download 1.5 s later
            started = waitForStarts(splash.getApplication(), 2000);
        }
        Intent page = null;
        // VIEW intents are downloads and are only printed. Any other kept intent is the page, and
        // if several appear the last one wins.
        for (Intent intent : started) {
            if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                System.out.println("Opens " + intent.getDataString());
            } else {
                page = intent;
            }
        }
        if (page == null) {
            System.out.println("The app closed: splash " + (splash.isFinishing() ? "finished" : "still open"));
            return;
        }
        ActivityController<BlankActivity> controller = Robolectric.buildActivity(BlankActivity.class, page).create();
        BlankActivity blank = controller.get();
        System.out.println("Screen: BlankActivity, WebView loads " + shadowOf(blank.webView).getLastLoadedUrl());
        // Unlike MainActivityTest, this also calls postCreate before resuming, so the printed
        // state covers the full startup.
        controller.start().postCreate(null).resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Title bar " + visibility(blank.findViewById(R.id.rl_titlebar))
                + ", back button " + visibility(blank.findViewById(R.id.btn_back))
                + ", TMAndroidClient " + (shadowOf(blank.webView).getJavascriptInterface("TMAndroidClient") != null ? "added" : "missing")
                + "; then " + shadowOf(blank.webView).getLastLoadedUrl());
    }

    private static String visibility(View view) {
        // INVISIBLE and GONE both count as hidden.
        return view.getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }

    /**
     * The activities the app starts before a dialog shows, the app closes or the time is up
     */
    static List<Intent> waitForStarts(Application app, long millis) throws InterruptedException {
        List<Intent> started = new ArrayList<Intent>();
        // The deadline is measured in real wall-clock time; idle() runs only what is already due
        // on the looper.
        long deadline = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            collectStarts(app, started);
            Dialog dialog = ShadowDialog.getLatestDialog();
            // && binds tighter than ||, so the loop stops on any collected start, or on a dialog
            // that exists and is showing.
            if (!started.isEmpty() || dialog != null && dialog.isShowing()) {
                // A further 200 ms and a second collection catch starts that follow closely, such
                // as a page and a download.
                Thread.sleep(200);
                collectStarts(app, started);
                return started;
            }
            Thread.sleep(100);
        }
        return started;
    }

    /**
     * Adds the pages and downloads started; prints the permission requests
     */
    private static void collectStarts(Application app, List<Intent> started) {
        // Each intent is removed from the queue as it is read, so repeated calls never return it
        // twice.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            // Keeps VIEW intents and starts of BlankActivity. Everything else, such as permission
            // requests, is printed with its requested permission names and dropped.
            if (Intent.ACTION_VIEW.equals(next.getAction()) || next.getComponent() != null && next.getComponent().getClassName().equals(BlankActivity.class.getName())) {
                started.add(next);
            } else {
                System.out.println("Screen: " + next.getAction() + " " + Arrays.toString(next.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")));
            }
        }
    }
}
