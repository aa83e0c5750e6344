/*
 * Ties ZXingView's camera to the activity lifecycle: the camera opens and spotting starts in
 * onStart, the camera stops in onStop, and the view is released in onDestroy. The view reports
 * back through the Delegate methods below, and each of them ends the activity.
 */
package com.elsalor.antucontroller;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import cn.bingoogolapple.qrcode.core.QRCodeView;
import cn.bingoogolapple.qrcode.zxing.ZXingView;

/**
 * Scans a QR code with the camera and returns its text to MainActivity: result 101, extra "Qrcode".
 */
public class ScanActivity extends AppCompatActivity implements QRCodeView.Delegate {
    private ZXingView mZXingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);
        mZXingView = findViewById(R.id.zxingview);
        // Without the delegate, decoded results and camera errors would not reach this activity.
        mZXingView.setDelegate(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mZXingView.startCamera();
        mZXingView.startSpotAndShowRect();
    }

    @Override
    protected void onStop() {
        // The camera stops before super.onStop, while the view is still usable.
        mZXingView.stopCamera();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        mZXingView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onScanQRCodeSuccess(String result) {
        // The decoded text goes back under result code 101; finish returns control to the caller.
        setResult(101, new Intent().putExtra("Qrcode", result));
        finish();
    }

    @Override
    public void onScanQRCodeOpenCameraError() {
        // No result is set here, so the caller receives RESULT_CANCELED and no "Qrcode" extra.
        MainActivity.showToast("打开相机出错");
        finish();
    }
}
