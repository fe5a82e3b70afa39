/*
 * Fakes a face check: on creation it broadcasts the face-verify result action and closes itself at
 * once, with no user interaction.
 */
package com.beldenia.androidbrowser.ui;

import android.os.Bundle;

import com.beldenia.androidbrowser.util.BroadcastHelper;

/*
 * 模拟人脸识别
 */
public class FaceVerifyActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BroadcastHelper.getInstance().sendNativeBroadcast(this, "com.beldenia.androidbrowser.faceVerifyResult", "");
        // Finishing inside onCreate closes the activity before it is ever shown.
        this.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
