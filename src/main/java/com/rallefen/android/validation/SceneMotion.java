package com.rallefen.android.validation;

import android.opengl.Matrix;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Live motion on top of a recorded draw's view-dependent uniforms: an object's own spin from its
 * tag, and a camera parallax that follows the device tilt. Matrices are column-major, as GL and
 * android.opengl.Matrix keep them.
 */
final class SceneMotion {
  /**
   * A tag with a speed spins its object about the local Y axis by speed * time - baseAngle radians,
   * the phase the renderer gives map text rings. textRing itself is left to the renderer. Null keeps
   * the recorded pose.
   */
  public static float[] localDelta(JSONObject tag, float time) {
    if (!tag.has("speed") || tag.optString("role").equals("textRing") || Float.isNaN(time)) return null;
    var delta = new float[16];
    Matrix.setRotateM(delta, 0, (float) Math.toDegrees(tag.optDouble("speed") * time
        - tag.optDouble("baseAngle", 0)), 0, 1, 0);
    return delta;
  }

  /**
   * Returns value itself when nothing moves, otherwise a new array of the same length. The parallax
   * orbits the camera about a point pivot units ahead (the rig's "pivot", default 5) by up to
   * amount radians a side (the rig's "amount", default .04) at full tilt. Orthographic draws, the
   * screen-space copy and quads, keep still. Model, view and normal matrices, the world camera
   * position and the view-space light vectors all move together so the shading stays consistent.
   */
  public static float[] apply(String name, float[] value, JSONObject uniforms, JSONObject tag,
      JSONObject rig, float time, float elapsed, float cameraX, float cameraY, boolean parallax,
      float[] delta) throws JSONException {
    var projection = uniforms.optJSONArray("projectionMatrix");
    float[] view = null;
    if (parallax && projection != null && Math.abs(projection.optDouble(15)) < .01
        && (cameraX != 0 || cameraY != 0)) {
      float pivot = rig == null ? 5 : (float) rig.optDouble("pivot", 5);
      float amount = rig == null ? .04f : (float) rig.optDouble("amount", .04);
      view = new float[16];
      Matrix.setIdentityM(view, 0);
      Matrix.translateM(view, 0, 0, 0, -pivot);
      Matrix.rotateM(view, 0, (float) Math.toDegrees(cameraY * amount), 1, 0, 0);
      Matrix.rotateM(view, 0, (float) Math.toDegrees(cameraX * amount), 0, 1, 0);
      Matrix.translateM(view, 0, 0, 0, pivot);
    }
    if (view == null && delta == null) return value;
    var out = value.clone();
    switch (name) {
      case "modelViewMatrix", "modelMatrix", "viewMatrix" -> {
        if (value.length != 16) return value;
        if (delta != null && !name.equals("viewMatrix")) out = times(out, delta);
        if (view != null && !name.equals("modelMatrix")) out = times(view, out);
      }
      case "normalMatrix" -> {
        // The 3 x 3 inverse transpose of the model-view. Both deltas are rotations, which are their
        // own inverse transposes, so they multiply in directly.
        if (value.length != 9) return value;
        var full = new float[16];
        for (int column = 0; column < 3; column++) System.arraycopy(value, column * 3, full, column * 4, 3);
        full[15] = 1;
        if (delta != null) full = times(full, delta);
        if (view != null) full = times(view, full);
        for (int column = 0; column < 3; column++) System.arraycopy(full, column * 4, out, column * 3, 3);
      }
      case "cameraPosition" -> {
        // The world position of the moved camera is the translation of its inverse view matrix.
        var recorded = uniforms.optJSONArray("viewMatrix");
        if (view == null || recorded == null || value.length < 3) return value;
        var inverse = new float[16];
        Matrix.invertM(inverse, 0, times(view, NativeGlesRenderer.floats(recorded)), 0);
        System.arraycopy(inverse, 12, out, 0, 3);
      }
      default -> {
        // Light positions and directions are uploaded in view space; directions do not translate.
        if (view == null || value.length < 3) return value;
        var moved = new float[4];
        Matrix.multiplyMV(moved, 0, view, 0,
            new float[] { value[0], value[1], value[2], name.endsWith(".position") ? 1 : 0 }, 0);
        System.arraycopy(moved, 0, out, 0, 3);
      }
    }
    return out;
  }

  public static float[] times(float[] left, float[] right) {
    var product = new float[16];
    Matrix.multiplyMM(product, 0, left, 0, right, 0);
    return product;
  }
}
