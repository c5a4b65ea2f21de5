/*
 * Gives throttled sound and vibration feedback for a view. The constructor starts loading one tick
 * sample into a single-stream SoundPool, and tick plays that sample and a short pulse only while
 * the view is shown and focused. The load listener sets ready, so a tick that comes before the
 * sample has loaded is silent but may still vibrate. stop cuts the last stream and any vibration.
 * release calls stop, marks the object closed and frees the pool, and after that every call
 * returns at once.
 */
package com.rallefen.android.validation;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.HapticFeedbackConstants;
import android.view.View;

final class FavoritesFeedback {
    final Context context;
    final SoundPool sounds;
    final Vibrator vibrator;
    final AudioAttributes hapticAttributes = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
    /**
     * A 12 ms one-shot at amplitude 48 of 255, used only on devices that report amplitude control.
     */
    final VibrationEffect pulse = VibrationEffect.createOneShot(12, 48);
    final int sample;
    volatile boolean ready;
    volatile boolean closed;
    /**
     * Starts 1000 ms in the past so the 80 ms gap check never blocks the first tick.
     */
    long lastTick = -1000;
    /**
     * Last id returned by play; zero means there is nothing for stop to cut, and play also returns
     * zero when it fails.
     */
    int stream;
    boolean vibrating;
    int soundPlays;
    int hapticRequests;
    int hapticAccepted;

    public FavoritesFeedback(Context context) {
        this.context = context;
        vibrator = context.getSystemService(Vibrator.class);
        sounds = new SoundPool.Builder().setMaxStreams(1).setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()).build();
        sounds.setOnLoadCompleteListener(
                (SoundPool pool, int sampleId, int status) -> { if (!closed) ready = status == 0; });
        sample = sounds.load(context, R.raw.favorites_tick, 1);
    }

    public void tick(View root, boolean sound) {
        long now = SystemClock.uptimeMillis();
        // Ticks closer than 80 ms apart are dropped, e.g. ticks at 1000 and 1050 play only the
        // first; a dropped tick does not move lastTick.
        if (closed || !root.isShown() || !root.hasWindowFocus() || now - lastTick < 80) return;
        lastTick = now;
        if (sound && ready) {
            int id = sounds.play(sample, 0.70f, 0.70f, 1, 0, 1);
            stream = id;
            if (id != 0) soundPlays++;
        }
        // Counts each tick that gets past the gates above, even when the haptic checks below then
        // skip it; hapticAccepted counts only the ticks handed to the vibrator or the view.
        hapticRequests++;
        if (!root.isHapticFeedbackEnabled() || vibrator == null || !vibrator.hasVibrator()) return;
        // A missing setting reads as 1, so haptics stay on unless the system value is 0.
        if (Settings.System.getInt(context.getContentResolver(),
                Settings.System.HAPTIC_FEEDBACK_ENABLED, 1) == 0) return;
        // With amplitude control the custom weak pulse is used; otherwise the view's CLOCK_TICK is
        // tried, and only a true result counts as accepted.
        if (vibrator.hasAmplitudeControl()) {
            vibrator.vibrate(pulse, hapticAttributes);
            vibrating = true;
            hapticAccepted++;
        } else if (root.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)) {
            vibrating = true;
            hapticAccepted++;
        }
    }

    public void stop() {
        if (closed) return;
        if (stream != 0) { sounds.stop(stream); stream = 0; }
        if (vibrating && vibrator != null) { vibrator.cancel(); vibrating = false; }
    }

    public void release() {
        if (closed) return;
        // stop has to run before closed is set, because stop returns early once closed is true.
        stop(); closed = true; ready = false;
        sounds.setOnLoadCompleteListener(null); sounds.release();
    }

}
