/*
 * Shows a full-screen ZXing camera view and returns the first decoded barcode text under value.
 * The camera runs only while the screen is resumed: onResume attaches the handler and starts it,
 * and onPause stops it.
 */
package com.beldenia.androidbrowser.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * 扫一扫：扫到的内容以 "value" 返回
 */
public class ScannerActivity extends Activity implements ZXingScannerView.ResultHandler {
    private ZXingScannerView scannerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        scannerView = new ZXingScannerView(this);
        setContentView(scannerView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        scannerView.setResultHandler(this);
        scannerView.startCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        scannerView.stopCamera();
    }

    @Override
    public void handleResult(Result result) {
        // Finishes on the first result, so later decodes are not delivered.
        setResult(RESULT_OK, new Intent().putExtra("value", result.getText()));
        finish();
    }
}
