/*
 * Tracks progress through a chaptered experience and moves it forward from scroll, hold and pinch
 * input. In chapters 1 to 4, scroll moves target and update eases progress toward it each frame.
 * Chapters 1 and 3 then need a press held for holdDuration seconds before advance, while 2 and 4
 * advance once progress reaches 0.99. Chapter 5 is the last one and only takes pinch zoom and pan.
 * visitedChapters keeps chapters 1 to 4 as bits, and navigate jumps only after zeroCompleted.
 */
package com.rallefen.android.validation;

public final class ExperienceState {
    /**
     * Scroll divisor for each chapter; index 0 goes unused because scroll ignores chapter 0, and
     * chapter 4 (3.68) needs the most pixels to fill target.
     */
    public static final float[] SCROLL_VH = {0, 1.75f, 2.5f, 3.25f, 3.68f};

    public int chapter;
    public int visitedChapters;
    public boolean menu;
    public boolean drawingComplete;
    public float progress, target, hold, zoom = 1100f / 484f, panX, panY;
    public String selected = "";
    public boolean sound = true;
    public boolean holdVisible;

    float inputClock;
    boolean holding;
    float retainedHold;
    /**
     * -1 means no release yet; cancelHold records the clock at release for the resume grace
     * window.
     */
    float releasedAt = -1f;

    public final void zeroCompleted() {
        drawingComplete = true;
        chapter = 1;
        visitedChapters |= 1;
        target = progress = hold = 0;
    }

    public final void restart() {
        chapter = 0;
        target = progress = hold = panX = panY = retainedHold = inputClock = 0;
        zoom = 1100f / 484f;
        holding = false;
        holdVisible = false;
        releasedAt = -1f;
        drawingComplete = false;
        selected = "";
        menu = false;
        visitedChapters = 0;
    }

    public final void scroll(float pixels) {
        if (chapter < 1 || chapter > 4) return;
        target = clamp(target + pixels / SCROLL_VH[chapter], 0, 1);
    }

    public final void update(float seconds, boolean held) {
        update(seconds, held, seconds);
    }

    public final void update(float seconds, boolean held, float holdSeconds) {
        inputClock += seconds;
        if (chapter < 1 || chapter > 4) return;
        // Frame-rate independent easing: after 0.5 s progress covers 1 - e^-2.339, about 90% of
        // the gap to target.
        progress += (target - progress) * (1 - (float) Math.exp(-seconds * 4.678f));
        // The gap between 0.9 and 0.95 keeps the hold prompt from flickering around a single
        // threshold.
        if (progress > .95f) holdVisible = true;
        if (progress <= .9f) holdVisible = false;
        if (needsHold()) {
            if (holdVisible && held) {
                if (!holding) {
                    // A press within 0.5 s of a release resumes part of the earlier hold: released
                    // at 0.6 full and pressed 0.25 s later, grace is 0.5 and hold restarts at 0.3.
                    float grace = Math.max(0, 1 - (inputClock - releasedAt) / .5f);
                    hold = retainedHold * grace;
                    holding = true;
                    retainedHold = 0;
                }
                // Chapter 1 fills at 1/3 per second, so 3 s of holding advance; chapter 3 needs
                // 1.5 s.
                hold += holdSeconds / holdDuration();
                if (hold >= 1) advance();
            } else if (holding) {
                cancelHold();
            }
        } else if (progress >= .99f) {
            advance();
        }
    }

    public final void pinch(float previousDistance, float distance, float previousX, float previousY,
               float x, float y, float width, float height) {
        pinch(previousDistance, distance, previousX, previousY, x, y, width, height, zoom);
    }

    public final void pinch(float previousDistance, float distance, float previousX, float previousY,
               float x, float y, float width, float height, float referenceZoom) {
        if (chapter != 5 || distance <= 0 || previousDistance <= 0
            || width <= 0 || height <= 0) return;
        float previousZoom = zoom;
        // Pixels per scene unit: at zoom 1 the view height spans 10 units.
        float scale = referenceZoom * height / 10;
        panX -= (x - previousX) / scale;
        panY += (y - previousY) / scale;
        // Zoom stays between max(1, width/(2*height)) and max(1100/484, that minimum); a 1000x500
        // view, for example, keeps zoom within 1 to about 2.27.
        float minimum = width / (height * 2);
        zoom = clamp(previousZoom * distance / previousDistance,
            Math.max(1, minimum), Math.max(1100f / 484f, minimum));
        float focusX = x - width / 2;
        float focusY = y - height / 2;
        // Shifts the pan so the point under the fingers stays in place while the zoom changes.
        panX += focusX * ((1 / previousZoom - 1 / zoom) * (10 / height));
        panY -= focusY * ((1 / previousZoom - 1 / zoom) * (10 / height));
    }

    public final void cancelHold() {
        // Only an active hold is remembered for resuming; otherwise retainedHold and releasedAt
        // keep their earlier values.
        if (holding) {
            retainedHold = hold;
            releasedAt = inputClock;
        }
        holding = false;
        hold = 0;
    }

    /**
     * Drops any remembered hold, so the next press starts from zero.
     */
    public final void expireHoldResume() {
        retainedHold = 0;
        holding = false;
        hold = 0;
    }

    public final void advance() {
        if (chapter >= 5) return;
        chapter++;
        if (chapter <= 4) visitedChapters |= 1 << (chapter - 1);
        retainedHold = hold = target = progress = 0;
        holdVisible = false;
        holding = false;
    }

    public final void navigate(int targetChapter) {
        // Jumps are refused until zeroCompleted sets drawingComplete; unlike advance, this leaves
        // retainedHold and holding as they are.
        if (!drawingComplete || targetChapter < 1 || targetChapter > 5) return;
        chapter = targetChapter;
        if (chapter <= 4) visitedChapters |= 1 << (chapter - 1);
        hold = target = progress = 0;
        holdVisible = false;
        selected = "";
    }

    public final float holdDuration() {
        return chapter == 3 ? 1.5f : 3f;
    }

    public final boolean needsHold() {
        return chapter == 1 || chapter == 3;
    }

    public static float clamp(float value, float low, float high) {
        return Math.max(low, Math.min(high, value));
    }
}
