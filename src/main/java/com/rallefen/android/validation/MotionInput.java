package com.rallefen.android.validation;

/**
 * Turns device tilt into reticle offsets x and y in [-1, 1], measured from a reference pose that
 * slowly follows the device.
 */
public final class MotionInput {
  public volatile float x, y; public volatile boolean active;
  private boolean calibrated; private int orientation = -1; private double betaRef, gammaRef;
  private double gyroBeta, gyroGamma; private long gyroTime;

  public static float clamp(float v, float lo, float hi) { return Math.max(lo, Math.min(hi, v)); }
  // Cubic ease-in-out.
  public static float cubic(float t) { return t < .5f ? 4f*t*t*t : 1f - (float) Math.pow(-2f*t + 2f, 3) / 2f; }
  // Exact inverse of cubic.
  public static float inverseCubic(float value) {
    return value < .5f ? (float) Math.cbrt(value / 4f) : 1f - (float) Math.cbrt((1f - value) / 4f);
  }
  // Inverts smooth by bisection over the monotone curve.
  public static float inverseSmooth(float output) {
    // 24 halvings narrow the interval to 2^-24, about float precision. Outputs outside [0, 1]
    // converge to the nearest endpoint.
    float low = 0f, high = 1f; for (int i = 0; i < 24; i++) { float middle = (low + high) / 2f; if (smooth(middle) < output) low = middle; else high = middle; }
    return (low + high) / 2f;
  }
  public static float smooth(float progress) { progress = clamp(progress, 0f, 1f); return progress * progress * (3f - 2f * progress); }
  // Clamps the incoming scroll to ±500, scales it by 0.8 and the density, and
  // boosts it on widths below 768.
  public static float scrollDelta(float incoming, float widthDp, float density) {
    // Example: incoming 1000, width 400, density 2 gives 500 * 0.8 / 2 / 0.7 ≈ 285.7.
    return clamp(incoming, -500f, 500f) * .8f / density / (widthDp < 768f ? .7f : 1f);
  }

  /**
   * Synchronized because motion sensors and gyroscope both call in; x, y and active are volatile
   * for readers on other threads.
   */
  public synchronized void angles(double beta, double gamma, int displayOrientation) {
    if (!Double.isFinite(beta) || !Double.isFinite(gamma)) return;
    // Remap the tilt axes for the current display rotation.
    if (displayOrientation == 90) { double oldBeta = beta; beta = gamma; gamma = -oldBeta; }
    else if (displayOrientation == 270) { double oldBeta = beta; beta = -gamma; gamma = oldBeta; }
    else if (displayOrientation == 180) { beta = -beta; gamma = -gamma; }
    active = true;
    // The first sample, and any sample after a rotation change, becomes the new reference, so the
    // reticle starts centred.
    if (!calibrated || orientation != displayOrientation) { betaRef = beta; gammaRef = gamma; calibrated = true; orientation = displayOrientation; x = 0; y = 0; return; }
    // 20 degrees from the reference gives full deflection; 10 degrees gives 0.5.
    x = clamp((float) ((gamma - gammaRef) / 20.0), -1, 1);
    y = clamp((float) (-(beta - betaRef) / 20.0), -1, 1);
    // The low-pass filter runs in double precision; the reticle remains float.
    gammaRef += (gamma - gammaRef) * .008; betaRef += (beta - betaRef) * .008;
  }
  // Converts a gravity vector into beta (front/back tilt) and gamma
  // (left/right tilt) angles.
  public void gravity(float gx, float gy, float gz, int displayOrientation) {
    double n = Math.sqrt(gx*gx + gy*gy + gz*gz);
    // A near-zero vector has no direction, so the sample is dropped.
    if (n < .001) return;
    // Clamping keeps asin defined when rounding pushes the ratio slightly past ±1.
    double beta = Math.toDegrees(Math.asin(Math.max(-1, Math.min(1, gy / n))));
    double gamma = Math.toDegrees(Math.atan2(-gx, gz));
    // Fold gamma back into ±90 and mirror beta so both axes stay continuous
    // when the device is turned over.
    if (gamma > 90) { gamma -= 180; beta = beta >= 0 ? 180 - beta : -180 - beta; }
    else if (gamma < -90) { gamma += 180; beta = beta >= 0 ? 180 - beta : -180 - beta; }
    angles(beta, gamma, displayOrientation);
  }
  // Integrates gyroscope rates into beta/gamma angles. A rotation change or a
  // gap of more than 0.25 s restarts the integration.
  public synchronized void gyroscope(float xRadiansPerSecond, float yRadiansPerSecond,
      float zRadiansPerSecond, long elapsedNanos, int displayOrientation) {
    if (!Float.isFinite(xRadiansPerSecond) || !Float.isFinite(yRadiansPerSecond)
        || !Float.isFinite(zRadiansPerSecond) || elapsedNanos <= 0) return;
    // The first sample after reset integrates nothing, because gyroTime is still 0.
    double delta = gyroTime == 0 ? 0 : (elapsedNanos - gyroTime) * 1e-9;
    // Clearing calibrated makes angles() take this pose as the new reference. Integration restarts
    // from zero, so only relative rotation matters.
    if (orientation != displayOrientation || delta < 0 || delta > .25) {
      // Restart integration and recalibrate.
      delta = 0; gyroBeta = 0; gyroGamma = 0; calibrated = false;
    }
    gyroTime = elapsedNanos;
    gyroBeta += Math.toDegrees(xRadiansPerSecond * delta);
    gyroGamma += Math.toDegrees(yRadiansPerSecond * delta);
    angles(gyroBeta, gyroGamma, displayOrientation);
  }
  public synchronized void reset() { calibrated = false; active = false; x = 0; y = 0; gyroTime = 0;
    gyroBeta = 0; gyroGamma = 0; }
}
