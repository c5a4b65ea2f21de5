/*
 * Smooths a map camera once per frame from an ExperienceState. It eases a local pan and
 * half-height toward the state's pan and zoom, and applies decaying momentum to the state's pan
 * when the user is not in control. Both pans are clamped so the view stays within ±10 horizontally
 * and ±5 vertically. It also derives a tilt and an activity level from drag speed, and both fade
 * near the edges. drag records the latest per-frame movement, stop zeroes it, and update applies
 * the frame.
 */
package com.rallefen.android.validation;

final class MapMotion {
    /**
     * tiltX rests at -0.09, the same resting value update uses at the centre of the map;
     * velocities are per-frame amounts at 60 frames per unit of delta.
     */
    float activity, tiltX = -0.09f, tiltY, tiltZ, halfHeight = 2.2f, entryTime, velocityX, velocityY, inputX, inputY, panX, panY;
    boolean initialized;
    public final void drag(float dx, float dy) { inputX = velocityX = dx; inputY = velocityY = dy; }
    public final void stop() { inputX = inputY = velocityX = velocityY = 0f; }

    public final void update(ExperienceState state, float delta, boolean control, float aspect) {
        // The first update copies the state's pan and zoom, so the camera does not ease in from
        // defaults.
        if (!initialized) {
            initialized = true;
            panX = state.panX;
            panY = state.panY;
            halfHeight = 5f / state.zoom;
        }
        entryTime += delta;
        // Frame-rate independent easing; at delta 1/60, zoomAlpha is about 0.154 and momentumStep
        // about 0.920.
        float zoomAlpha = 1f - (float) Math.exp(-10f * delta);
        float momentumStep = (float) Math.exp(-5f * delta);
        if (!control) {
            state.panX += velocityX * delta * 60f;
            state.panY += velocityY * delta * 60f;
            velocityX *= momentumStep;
            velocityY *= momentumStep;
            // Very small residual momentum snaps to zero so the pan comes to a full stop.
            if (Math.abs(velocityX) < 0.0001f) velocityX = 0f;
            if (Math.abs(velocityY) < 0.0001f) velocityY = 0f;
        }
        float targetVertical = 5f / state.zoom;
        halfHeight += (targetVertical - halfHeight) * zoomAlpha;
        // Only the horizontal edge depends on the current aspect ratio.
        float horizontalLimit = Math.max(0f, 10f - halfHeight * aspect);
        float verticalLimit = Math.max(0f, 5f - halfHeight);
        state.panX = ExperienceState.clamp(state.panX, -horizontalLimit, horizontalLimit);
        state.panY = ExperienceState.clamp(state.panY, -verticalLimit, verticalLimit);
        // The eased local pan is clamped again, because the limits can shrink while zoom eases.
        panX = ExperienceState.clamp(panX + (state.panX - panX) * zoomAlpha, -horizontalLimit, horizontalLimit);
        panY = ExperienceState.clamp(panY + (state.panY - panY) * zoomAlpha, -verticalLimit, verticalLimit);
        // Each amount is 1 at the centre and 0 at the limit, and 0 when an axis cannot pan at all.
        float horizontalAmount = horizontalLimit > 0.0001f ? Math.max(0f, 1f - Math.abs(panX) / horizontalLimit) : 0f;
        float verticalAmount = verticalLimit > 0.0001f ? Math.max(0f, 1f - Math.abs(panY) / verticalLimit) : 0f;
        float position = Math.min(horizontalAmount, verticalAmount);
        // Smoothstep of the nearer edge: position 0.5 gives 0.5, and 0.25 gives 0.15625.
        float boundaryGate = position * position * (3f - 2f * position);

        // Tilt fades out as the view approaches a pan limit.
        float pushX = Math.abs(velocityX) >= Math.abs(inputX) ? velocityX : inputX;
        float pushY = Math.abs(velocityY) >= Math.abs(inputY) ? velocityY : inputY;
        float restingX = -0.09f * boundaryGate;
        float targetX = restingX + ExperienceState.clamp(pushY * 1.05f, -0.10f, 0.10f) * boundaryGate;
        float targetY = ExperienceState.clamp(-pushX * 1.30f, -0.14f, 0.14f) * boundaryGate;
        float targetZ = ExperienceState.clamp(-pushX * 0.20f, -0.020f, 0.020f) * boundaryGate;
        // Tilt follows twice as fast while the user is in control.
        float tiltAlpha = 1f - (float) Math.exp(-(control ? 13.0 : 6.5) * delta);
        // Near an edge, tilt snaps to its gated resting value instead of easing.
        if (boundaryGate < 0.04f) {
            tiltX = restingX;
            tiltY = 0f;
            tiltZ = 0f;
        } else {
            tiltX += (targetX - tiltX) * tiltAlpha;
            tiltY += (targetY - tiltY) * tiltAlpha;
            tiltZ += (targetZ - tiltZ) * tiltAlpha;
        }

        // Speed times 7, plus 0.2 while in control, capped at 1; e.g. push 0.1 under control gives
        // 0.9.
        float targetActivity = Math.min(1f, (float) Math.hypot(pushX, pushY) * 7f + (control ? 0.20f : 0f));
        activity += (targetActivity - activity) * (1f - (float) Math.exp(-7f * delta));
        // Raw input decays every frame, so tilt relaxes even though drag is only called on
        // movement.
        inputX *= (float) Math.exp(-7f * delta);
        inputY *= (float) Math.exp(-7f * delta);
    }
}
