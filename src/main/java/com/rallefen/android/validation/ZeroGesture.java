/*
 * Recognises a roughly circular stroke from points fed in order through add. Once MIN_POINTS
 * points are present, each call recomputes the centroid, rejects small or uneven radii, and sums
 * the signed angle swept around the centroid. The stroke completes after ANGLE radians in either
 * direction if the end returns near the start. near is raised at NEAR of that sweep. reset clears
 * all state, while release drops only the points.
 */
package com.rallefen.android.validation;

import java.util.ArrayList;
import java.util.List;

public final class ZeroGesture {
    private final List<double[]> points = new ArrayList<>();
    public boolean near;
    public boolean complete;
    public double centerX;
    public double centerY;

    public final boolean add(double x, double y) {
        // Once complete or full, further points are ignored and the current result is returned.
        if (complete || points.size() >= MAX_POINTS) return complete;
        points.add(new double[]{x, y});
        int count = points.size();
        if (count < MIN_POINTS) return false;
        double meanX = 0, meanY = 0;
        for (double[] p : points) { meanX += p[0]; meanY += p[1]; }
        meanX /= count; meanY /= count;
        double distance = 0, squared = 0;
        for (double[] p : points) {
            double value = Math.hypot(p[0] - meanX, p[1] - meanY);
            distance += value; squared += value * value;
        }
        distance /= count;
        // Reject tiny strokes and strokes whose radius varies too much to be a circle.
        if (distance < 0.02 || Math.sqrt(Math.max(0, squared / count - distance * distance)) / distance > ROUNDNESS) {
            return false;
        }
        double total = 0, previous = Math.atan2(points.get(0)[1] - meanY, points.get(0)[0] - meanX);
        for (int i = 1; i < count; i++) {
            double[] p = points.get(i);
            double current = Math.atan2(p[1] - meanY, p[0] - meanX);
            double delta = current - previous;
            // Wrapping into -π..π stops a crossing of the atan2 seam from counting as a near-full
            // turn: 3.1 to -3.1 gives -6.2, corrected to about +0.08.
            if (delta > Math.PI) delta -= Math.PI * 2;
            if (delta < -Math.PI) delta += Math.PI * 2;
            total += delta; previous = current;
        }
        // 0.9 × 5.76 = 5.184 radians; 5.76 radians is 330 degrees.
        if (Math.abs(total) >= NEAR * ANGLE) near = true;
        if (Math.abs(total) < ANGLE) return false;
        double[] first = points.get(0), last = points.get(count - 1);
        // The gap between the first and last point may not exceed the mean radius.
        if (Math.hypot(last[0] - first[0], last[1] - first[1]) > distance) return false;
        // Maps the centroid from -1..1 to 0..1, so 0 becomes 0.5.
        centerX = (meanX + 1) * 0.5;
        centerY = (meanY + 1) * 0.5;
        return complete = true;
    }

    /**
     * Returns the live list, not a copy.
     */
    public final List<double[]> points() { return points; }

    public final void reset() { points.clear(); near = false; complete = false; }
    /**
     * near and complete are kept, so a finished gesture stays complete.
     */
    public final void release() { points.clear(); }

    public static final int MAX_POINTS = 1000;
    public static final int MIN_POINTS = 20;
    public static final double NEAR = 0.9;
    public static final double ANGLE = 5.76;
    public static final double ROUNDNESS = 0.35;
}
