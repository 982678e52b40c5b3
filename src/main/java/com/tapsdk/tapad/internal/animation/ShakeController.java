/*
 * Owns the accelerometer subscription for shake prompts. create checks for the sensor,
 * addAnimation registers, and onSensorChanged tests each reading, stopping and reporting on a
 * match. release ends it for good. Only stop, which release and a match call, unregisters the
 * listener.
 */
package com.tapsdk.tapad.internal.animation;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Listens to the accelerometer while animations are added. A reading counts as a shake when every
 * added animation matches it; the listener then gets onShake with the first animation's type.
 */
public class ShakeController implements SensorEventListener {
    private final SensorManager sensorManager;
    private final Sensor sensor;
    private final ShakeListener listener;
    /**
     * Insertion order decides the type reported, which is that of the first animation added;
     * adding the same object twice keeps one entry.
     */
    private final Set<ShakeAnimation> animations = new LinkedHashSet<>();
    private ShakeView shakeView;
    private boolean listening;
    /**
     * Set for good by release or a missing sensor; addAnimation then does nothing.
     */
    private boolean released;

    private ShakeController(SensorManager sensorManager, Sensor sensor, ShakeListener listener) {
        this.sensorManager = sensorManager;
        this.sensor = sensor;
        this.listener = listener;
    }

    /** Tells the listener onShakeStop at once when there is no Activity or no accelerometer. */
    public static ShakeController create(Activity activity, ShakeListener listener) {
        SensorManager manager = activity == null ? null : (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = manager == null ? null : manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        ShakeController controller = new ShakeController(manager, sensor, listener);
        if (sensor == null) {
            // Marking it released keeps addAnimation from registering with a null manager or
            // sensor.
            controller.released = true;
            listener.onShakeStop();
        }
        return controller;
    }

    public void attach(ShakeView view) {
        shakeView = view;
    }

    /** Adds the animation once and listens if it does not already. */
    public void addAnimation(ShakeAnimation animation) {
        if (released || animation == null) {
            return;
        }
        animations.add(animation);
        if (!listening) {
            // listening takes registerListener's result, so a failed register is tried again by
            // the next addAnimation.
            listening = sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    /** Stops listening; a later addAnimation listens again. */
    public void stop() {
        if (listening) {
            sensorManager.unregisterListener(this);
            listening = false;
        }
    }

    public void release() {
        stop();
        animations.clear();
        released = true;
        if (shakeView != null) {
            shakeView.clearAnimation();
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (animations.isEmpty()) {
            return;
        }
        // Every animation must match the same reading, and one miss drops it: an angle and a speed
        // animation together need a tilt and a hard acceleration at once.
        for (ShakeAnimation animation : animations) {
            if (!animation.matches(event.values)) {
                return;
            }
        }
        // Stopping first makes one shake give one onShake; the animations are kept, so a later
        // addAnimation registers again and they test anew.
        stop();
        listener.onShake(animations.iterator().next().getType());
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
