package com.rallefen.android.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The opening: a drawn zero completes chapter 0 and starts chapter 1. */
public class ZeroGestureTest {
    /** Feeds points on a circle of the given radius over the given turn, as the opening does. */
    private static boolean draw(ZeroGesture gesture, int points, double radius, double turns) {
        boolean done = false;
        for (int i = 0; i < points; i++) {
            double angle = turns * 2 * Math.PI * i / (points - 1);
            done = gesture.add(0.2 + radius * Math.cos(angle), -0.1 + radius * Math.sin(angle));
        }
        return done;
    }

    @Test
    public void closedCircleCompletesChapterZero() {
        ZeroGesture gesture = new ZeroGesture();
        ExperienceState state = new ExperienceState();
        if (draw(gesture, 60, 0.4, 1)) state.zeroCompleted();
        assertTrue(gesture.complete);
        assertEquals(0.6, gesture.centerX, 0.02);
        assertEquals(0.45, gesture.centerY, 0.02);
        assertEquals(1, state.chapter);
        assertTrue(state.drawingComplete);
    }

    @Test
    public void shortOpenOrSparseStrokesDoNot() {
        ZeroGesture open = new ZeroGesture();
        assertFalse(draw(open, 60, 0.4, 0.75));
        assertFalse(open.near);
        ZeroGesture tiny = new ZeroGesture();
        assertFalse(draw(tiny, 60, 0.01, 1));
        ZeroGesture sparse = new ZeroGesture();
        assertFalse(draw(sparse, ZeroGesture.MIN_POINTS - 1, 0.4, 1));
        ZeroGesture line = new ZeroGesture();
        boolean done = false;
        for (int i = 0; i < 60; i++) done = line.add(-0.5 + i / 60.0, 0.3);
        assertFalse(done);
        ExperienceState state = new ExperienceState();
        state.navigate(3);
        assertEquals("chapters stay closed before the zero", 0, state.chapter);
    }
}
