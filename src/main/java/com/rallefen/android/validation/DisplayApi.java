/*
 * Static helpers wrap Android 9 (API 28) display and text calls behind a target-API annotation, so
 * callers can guard each call with their own version check. MainActivity calls enableCutoutMode
 * only when SDK_INT is at least P.
 */
package com.rallefen.android.validation;

import android.annotation.TargetApi;
import android.graphics.Typeface;
import android.os.Build;
import android.view.WindowManager;
import android.widget.TextView;

abstract class DisplayApi {
    @TargetApi(Build.VERSION_CODES.P)
    static void enableCutoutMode(WindowManager.LayoutParams attributes) {
        attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }

    @TargetApi(Build.VERSION_CODES.P)
    static Typeface typefaceWithWeight(Typeface base, int weight) {
        return Typeface.create(base, weight, false);
    }

    @TargetApi(Build.VERSION_CODES.P)
    static Typeface boldTypeface(Typeface base) {
        // Passes 500 (medium on the 100–900 weight scale) with italic off, so the result is medium
        // weight rather than the platform's 700 bold.
        return typefaceWithWeight(base, 500);
    }

    @TargetApi(Build.VERSION_CODES.P)
    static void disableFallbackLineSpacing(TextView view) {
        view.setFallbackLineSpacing(false);
    }
}
