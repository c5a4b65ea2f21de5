/*
 * Static helpers wrap Android 11 (API 30) window calls behind a target-API annotation.
 * MainActivity calls the first two only after checking that SDK_INT is at least R, turning off
 * decor fitting and letting swiped bars appear transiently.
 */
package com.rallefen.android.validation;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.Surface;
import android.view.Window;
import android.view.WindowInsetsController;

abstract class WindowApi {
    @TargetApi(Build.VERSION_CODES.R)
    static void disableFitsSystemWindows(Window window) {
        window.setDecorFitsSystemWindows(false);
    }
    @TargetApi(Build.VERSION_CODES.R)
    static void setBarsBehavior(WindowInsetsController controller) {
        controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    @TargetApi(Build.VERSION_CODES.R)
    static void setFrameRate(Surface surface, float rate) {
        // Applies the requested rate to the surface with the default compatibility mode.
        surface.setFrameRate(rate, Surface.FRAME_RATE_COMPATIBILITY_DEFAULT);
    }
}
