/*
 * Each hold tick either plays a custom 25 ms pulse at amplitude 96 or falls back to the view's
 * long-press feedback, and the call reports whether any feedback was issued.
 */
package com.rallefen.android.validation;

import android.content.Context;
import android.media.AudioAttributes;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.HapticFeedbackConstants;
import android.view.View;

// Plays a short haptic pulse per tick and respects the system haptic setting.
final class HoldHaptics {
    final Context context;
    final Vibrator vibrator;
    final AudioAttributes attributes = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
    final VibrationEffect pulse = VibrationEffect.createOneShot(25, 96);

    public HoldHaptics(Context context) {
        this.context = context;
        vibrator = context.getSystemService(Vibrator.class);
    }

    public boolean tick(View anchor) {
        // Returns false without vibrating when the view has haptics off, lacks window focus, or
        // the system setting is 0; a missing setting counts as on.
        if (!anchor.isHapticFeedbackEnabled() || !anchor.hasWindowFocus()
                || Settings.System.getInt(context.getContentResolver(),
                        Settings.System.HAPTIC_FEEDBACK_ENABLED, 1) == 0) return false;
        // With no vibrator or no amplitude control, the view's LONG_PRESS feedback is used and its
        // boolean result is returned.
        if (vibrator != null && vibrator.hasVibrator() && vibrator.hasAmplitudeControl()) {
            vibrator.vibrate(pulse, attributes);
            return true;
        }
        return anchor.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
    }

    public void cancel() {
        if (vibrator != null) vibrator.cancel();
    }

}
