/*
 * Records one AMR voice clip from the microphone into the app's audio cache and returns its path
 * and whole seconds to the caller. The single button toggles: the first press calls start, the
 * next calls stop, which sets the result and finishes. While recording, a Handler ticks the
 * elapsed seconds onto the screen.
 */
package com.beldenia.androidbrowser.ui;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.beldenia.androidbrowser.R;
import com.beldenia.androidbrowser.util.Utility;
import com.meanssoft.taskmsg.util.FileHelper;

/**
 * 录音：按一次开始，再按一次结束，以 "path" 和 "second" 返回
 */
public class RecorderActivity extends Activity {
    private MediaRecorder recorder;
    private String path;
    private long startTime;
    private TextView txtSecond;
    private Handler handler = new Handler();

    /**
     * Shows the elapsed seconds and reposts itself every 1000 ms; stop and onDestroy remove it,
     * otherwise it would keep running after recording ends.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            txtSecond.setText(getSeconds() + "″");
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recorder);
        txtSecond = (TextView) findViewById(R.id.tv_second);
        final Button btnVoice = (Button) findViewById(R.id.btn_voice);
        btnVoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // recorder is null both before the first press and after a failed start, so such a
                // press tries start again.
                if (recorder == null) {
                    start();
                    btnVoice.setText("结束录音");
                } else {
                    stop();
                }
            }
        });
    }

    private void start() {
        // A millisecond timestamp names each clip, giving a separate .amr file for each recording.
        path = FileHelper.getCacheDir("audio/") + System.currentTimeMillis() + ".amr";
        recorder = new MediaRecorder();
        // MediaRecorder requires this order: source, output format, encoder, output file, then
        // prepare and start.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        recorder.setOutputFile(path);
        try {
            recorder.prepare();
            recorder.start();
            // startTime is taken only once recording has started, so the seconds count from then.
            startTime = SystemClock.elapsedRealtime();
            handler.post(tick);
        } catch (Exception e) {
            // On failure the recorder is released and cleared, and the timer was never posted.
            Utility.DebugError(e);
            recorder.release();
            recorder = null;
        }
    }

    private void stop() {
        handler.removeCallbacks(tick);
        recorder.stop();
        recorder.release();
        recorder = null;
        setResult(RESULT_OK, new Intent().putExtra("path", path).putExtra("second", getSeconds()));
        finish();
    }

    private int getSeconds() {
        // elapsedRealtime is not affected by wall-clock changes; truncation means 2999 ms counts
        // as 2 seconds.
        return (int) ((SystemClock.elapsedRealtime() - startTime) / 1000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(tick);
        // Leaving while still recording releases the recorder without setting a result.
        if (recorder != null) {
            recorder.release();
        }
    }
}
