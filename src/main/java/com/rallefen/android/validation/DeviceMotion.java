/*
 * Reads device orientation from a motion sensor and passes it to a MotionInput, either as pitch
 * and roll angles or as raw gyroscope rates, always tagged with the display rotation. A listener
 * is registered only while the object is both armed and resumed, and never twice; pause, resume
 * and rotation changes clear the accumulated input. The sensor is chosen once, in the constructor,
 * and the source field names it for reporting.
 */
package com.rallefen.android.validation;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.WindowManager;

final class DeviceMotion implements SensorEventListener {
    final MotionInput input = new MotionInput();
    final String source;
    boolean armed;
    /**
     * Starts true, so calling arm alone is enough to begin listening.
     */
    boolean resumed = true;
    boolean registered;
    final SensorManager manager;
    final WindowManager window;
    final Sensor sensor;
    final float[] matrix = new float[9];

    public DeviceMotion(Context context) {
        manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        window = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // A fused rotation sensor is used only when a gyroscope exists. The preferred order is the
        // game rotation vector, then the rotation vector, then the raw gyroscope.
        boolean gyroscope = manager != null
            && manager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null;
        Sensor selected = gyroscope ? manager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR) : null;
        if (selected == null && gyroscope) {
            selected = manager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        }
        if (selected == null && gyroscope) {
            selected = manager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        }
        sensor = selected;
        // Null covers both a missing SensorManager and a missing gyroscope, so register never
        // reaches the manager in either case.
        source = sensor == null ? "unavailable" : sensor.getStringType() + ": " + sensor.getName();
    }

    public final void arm() {
        armed = true;
        register();
    }

    public final void resume() {
        resumed = true;
        input.reset();
        register();
    }

    public final void register() {
        if (registered || !armed || !resumed || sensor == null) {
            return;
        }
        // Stores the registration result, so if registration fails, a later arm or resume tries
        // again.
        registered = manager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
    }

    public final void pause() {
        resumed = false;
        if (registered) {
            manager.unregisterListener(this);
        }
        registered = false;
        // Clearing the input here means stale angles or rates do not carry over to the next
        // resume.
        input.reset();
    }

    public final void rotationChanged() {
        // Input gathered under the old display rotation is dropped.
        input.reset();
    }

    public final void close() {
        pause();
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public final void onSensorChanged(SensorEvent event) {
        // Current display rotation in degrees, read on every callback.
        int degrees = window.getDefaultDisplay().getRotation() * 90;
        if (event.sensor.getType() == Sensor.TYPE_GAME_ROTATION_VECTOR
            || event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            SensorManager.getRotationMatrixFromVector(matrix, event.values);
            // The value is clamped because floating-point error can push the matrix entry just
            // outside [−1, 1], where asin returns NaN.
            double gyroscopicPitch = Math.toDegrees(Math.asin(
                Math.max(-1f, Math.min(1f, matrix[7]))
            ));
            double gyroscopicRoll = Math.toDegrees(Math.atan2(-matrix[6], matrix[8]));
            // Recover signed, continuous angles even while the device is inverted.
            if (gyroscopicRoll > 90d) {
                // For example, a roll of 150° with a pitch of 30° becomes a roll of −30° with a
                // pitch of 150°, and a pitch of −30° would become −150°.
                gyroscopicRoll -= 180d;
                if (!(gyroscopicPitch >= 0d)) {
                    gyroscopicPitch = -180d - gyroscopicPitch;
                } else {
                    gyroscopicPitch = 180d - gyroscopicPitch;
                }
            } else if (gyroscopicRoll < -90d) {
                gyroscopicRoll += 180d;
                if (!(gyroscopicPitch >= 0d)) {
                    gyroscopicPitch = -180d - gyroscopicPitch;
                } else {
                    gyroscopicPitch = 180d - gyroscopicPitch;
                }
            }
            input.angles(gyroscopicPitch, gyroscopicRoll, degrees);
            return;
        }
        if (event.sensor.getType() != Sensor.TYPE_GYROSCOPE) {
            return;
        }
        // Raw angular rates in radians per second, with the event timestamp in nanoseconds, which
        // lets MotionInput integrate them over time.
        input.gyroscope(
            event.values[0],
            event.values[1],
            event.values[2],
            event.timestamp,
            degrees
        );
    }
}
