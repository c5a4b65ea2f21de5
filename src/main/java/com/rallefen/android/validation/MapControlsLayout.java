/*
 * Computes the screen positions and sizes for the map's on-screen controls (a joystick at bottom
 * left, a button pad at bottom right, a bottom bar with its track, and a menu above the bar) from
 * viewport size, density scale, safe-area insets and an expand fraction. All results are computed
 * once in the constructor and stored in final fields. The short constructor is the same as passing
 * an expand of zero.
 */
package com.rallefen.android.validation;

final class MapControlsLayout {
    private static final float BASE_WIDTH = 768f;
    static final float LABEL_SCALE = 1.4f;
    final float joystickX;
    final float joystickY;
    final float radius;
    final float knob;
    final float padX;
    final float padY;
    final float unit;
    final float barLeft;
    final float barRight;
    final float trackLeft;
    final float trackRight;
    final float trackTop;
    final float barBottom;
    final float menuTop;
    final float menuHeight;

    public MapControlsLayout(float viewportWidth, float viewportHeight, float scale, float safeLeft, float safeRight, float safeBottom) {
        this(viewportWidth, viewportHeight, scale, safeLeft, safeRight, safeBottom, 0f);
    }

    public MapControlsLayout(
        float viewportWidth,
        float viewportHeight,
        float scale,
        float safeLeft,
        float safeRight,
        float safeBottom,
        float expand
    ) {
        boolean landscape = viewportWidth > viewportHeight;
        // The compact sizes apply when the width in density-independent units is at most 768; for
        // example, 1200 px at scale 2 is 600, so it is compact and unit becomes 96 px.
        boolean compact = viewportWidth / scale <= BASE_WIDTH;
        unit = (compact ? 48f : 60f) * scale;
        radius = (compact ? 46f : 56f) * scale;
        knob = (compact ? 20f : 25f) * scale;
        float margin = 16f * scale;
        float left = Math.max(margin, safeLeft);
        float right = Math.max(margin, safeRight);
        // In portrait the controls sit a fixed 82 units above the bottom inset; in landscape they
        // sit at the larger of the margin and the inset.
        float bottom = landscape ? Math.max(margin, safeBottom) : safeBottom + 82f * scale;
        joystickX = left + radius;
        joystickY = viewportHeight - bottom - radius;
        // padX and padY are the pad's center, one and a half units in from the right and bottom
        // edges.
        padX = viewportWidth - right - unit * 1.5f;
        padY = viewportHeight - bottom - unit * 1.5f;
        float actionBottom = (landscape ? 6f : 10f) * scale;
        barBottom = viewportHeight - Math.max(actionBottom, safeBottom) - 4f * scale;
        float available = viewportWidth - safeLeft - safeRight;
        // This bound is used only in portrait; landscape replaces width with the gap between the
        // joystick and the pad.
        float maxWidth = Math.min(available - 32f * scale, viewportWidth - 96f * scale);
        float width = maxWidth;
        float center = (safeLeft + viewportWidth - safeRight) / 2f;
        if (landscape) {
            // Fit the bar between the joystick and the pad, keeping it as close to the center as possible.
            float joystickRight = joystickX + radius + 12f * scale;
            float padLeft = padX - unit * 1.5f - 12f * scale;
            width = Math.min(360f * scale, padLeft - joystickRight);
            float halfSpan = width / 2f;
            // The center is clamped so the bar never overlaps either control, and the left bound
            // wins if the two bounds cross. For example, at 1000x500 with scale 1 and no insets,
            // the bounds are 320 and 612, so a center of 500 is kept.
            center = Math.max(joystickRight + halfSpan, Math.min(center, padLeft - halfSpan));
        }
        float maxExpanded = Math.min(540f * scale, available - 40f * scale);
        // An expand of 0 keeps the width and 1 grows it to maxExpanded, but it never shrinks; for
        // example, width 360, maxExpanded 540 and expand 0.5 give 450.
        width += (Math.max(width, maxExpanded) - width) * expand;
        float half = width / 2f;
        barLeft = center - half + 4f * scale;
        barRight = center + half - 4f * scale;
        float gap = 44f * scale;
        // The menu is at most 264 units tall and shrinks to fit below the gap, never below zero.
        menuHeight = Math.min(264f * scale, Math.max(0f, barBottom - gap - 24f * scale));
        menuTop = barBottom - gap - menuHeight;
        // The track's top rises by the menu height in proportion to expand. The track's sides undo
        // the bar's 4-unit inset, so the track spans center ± half.
        trackTop = barBottom - gap - 4f * scale - menuHeight * expand;
        trackLeft = barLeft - 4f * scale;
        trackRight = barRight + 4f * scale;
    }
}
