/*
 * Static helpers that rescale a float linearly and build text from an int or strings through a
 * StringBuilder.
 */
package com.android.tools.r8;

public abstract class RecordTag {

  /**
   * Subtracts origin, multiplies by factor, then adds offset: value 5, origin 1, factor 2, offset 3
   * gives 11.
   */
  public static float rescale(float value, float origin, float factor, float offset) {
    return (value - origin) * factor + offset;
  }

  public static String concat(int value, String prefix) {
    return new StringBuilder(prefix)
        .append(value)
        .toString();
  }

  public static String concat(String start, String end) {
    return new StringBuilder(start)
        .append(end)
        .toString();
  }

  public static String concat(
      StringBuilder builder, String first, String second) {
    return builder
        .append(first)
        .append(second)
        .toString();
  }
}
