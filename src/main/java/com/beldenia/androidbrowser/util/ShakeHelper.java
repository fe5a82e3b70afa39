/*
 * Turns accelerometer readings into one-shot shake callbacks. setOnShakeListener stores the
 * listener and registers this object for sensor events, so nothing fires before it is called.
 * onSensorChanged fires once when any axis passes the threshold and then disarms itself through
 * the shake flag. setShake(true) arms it again.
 */
package com.beldenia.androidbrowser.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * 摇一摇：监听加速度传感器，摇动后保持安静，直到 setShake(true) 重新启用
 */
public class ShakeHelper implements SensorEventListener {
    /**
     * 任一方向的加速度超过该值（m/s²）视为摇动
     */
    private static final float SHAKE_THRESHOLD = 19f;

    public interface OnShakeListener {
        void onShake();
    }

    private SensorManager sensorManager;
    private OnShakeListener listener;
    /**
     * Starts armed, so the first shake after registration fires.
     */
    private boolean shake = true;

    public ShakeHelper(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public void setOnShakeListener(OnShakeListener listener) {
        this.listener = listener;
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
    }

    public void setShake(boolean shake) {
        this.shake = shake;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float[] values = event.values;
        // Each axis is checked on its own rather than as a combined magnitude. For example, values
        // {25, 0, 9.8} fire because 25 > 19, while a device at rest reads about 9.8 on one axis
        // and stays below the threshold.
        if (shake && listener != null && (Math.abs(values[0]) > SHAKE_THRESHOLD || Math.abs(values[1]) > SHAKE_THRESHOLD || Math.abs(values[2]) > SHAKE_THRESHOLD)) {
            // The flag is cleared before the callback, so further events are ignored until someone
            // calls setShake(true).
            shake = false;
            listener.onShake();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
