/*
 * A custom Android ViewGroup that places its children by reading CSS-like properties from JSON
 * objects, with block stacking, horizontal flex lines and multi-column grids. onMeasure hands off
 * to measureLayout, which measures every child and stores each child's final rectangle in the
 * positions map. onLayout then only applies those stored rectangles, so a measure pass must come
 * before layout. The container's own properties are in the style field, and each child's come from
 * the owner's definitions through style(child). Absolutely positioned children are placed after
 * the flow children, and an AT_MOST width starts a second pass at the width the content needs.
 */
package com.rallefen.android.validation;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class ShortVideoLayout extends ViewGroup {
  final ShortVideoView owner;
  final ShortVideoStyle css;
  /**
   * The container's own properties, empty until replaced. measureLayout, alignRow and placeFlex
   * all read it.
   */
  JSONObject style = new JSONObject();
  /**
   * Keyed by view reference. Each measureLayout clears and refills it, and onLayout reads it; a
   * child with no entry is not laid out.
   */
  final Map<View, Rect> positions = new IdentityHashMap<>();

  public ShortVideoLayout(ShortVideoView owner) {
    super(owner.activity);
    this.owner = owner;
    this.css = owner.css;
    // Lets children drawn outside this view's bounds stay visible, such as absolute children with
    // negative offsets.
    setClipChildren(false);
  }

  // Expands a grid-template-columns value into its individual tracks (repeat() unrolled, minmax() reduced to its max).
  public static List<String> tracks(String value) {
    List<String> output = new ArrayList<>();
    for (String raw : ShortVideoStyle.split(value, ' ')) {
      String track = raw;
      // The count is read between the 7-character "repeat(" prefix and the first comma. The body
      // between that comma and the last ')' is expanded recursively count times, so repeat(3,auto)
      // yields auto three times.
      if (track.startsWith("repeat(")) {
        int comma = track.indexOf(',');
        try {
          int count = Integer.parseInt(track.substring(7, comma).trim());
          for (int i = 0; i < count; i++) {
            output.addAll(tracks(track.substring(comma + 1, track.lastIndexOf(')')).trim()));
          }
          continue;
        } catch (Exception ignored) {
          output.add("1fr");
          continue;
        }
      }
      // minmax(a,b) keeps only b.
      if (track.startsWith("minmax(")) track = track.substring(track.indexOf(',') + 1, track.lastIndexOf(')')).trim();
      output.add(track);
    }
    // Callers always get at least one track; grid mode needs more than one.
    return output.isEmpty() ? List.of("1fr") : output;
  }

  public final boolean absolute(JSONObject value) {
    // matches() requires the whole value to be exactly absolute or fixed.
    return value.optString("position").matches("absolute|fixed");
  }

  /**
   * Each rect already includes the child's top margin, so it is shifted by the height difference
   * only. For example, a row height of 40 and a child height of 30 under center gives an offset of
   * +5. Every child in the row must already have an entry in positions.
   */
  public final void alignRow(List<View> row, int top, int height) {
    String align = style.optString("align-items");
    for (View child : row) {
      Rect rect = positions.get(child);
      if (align.equals("center")) rect.offset(0, (height - rect.height()) / 2);
      else if (align.equals("end")) rect.offset(0, height - rect.height());
    }
  }

  public final int length(JSONObject style, String property, int parent, int fallback) {
    return css.px(style, property, parent, fallback);
  }

  /**
   * Margins default to 0 when absent.
   */
  public final int margin(JSONObject style, String side, int parent) {
    return css.px(style, "margin-" + side, parent, 0);
  }

  public final void measure(View child, int parentWidth, int requestedWidth) {
    JSONObject style = style(child);
    // max-width defaults to the parent width.
    int maximum = css.px(style, "max-width", parentWidth, parentWidth);
    // A requestedWidth of 0 or more overrides the style width. WRAP_CONTENT and other negative
    // values fall back to the style's width.
    int width = requestedWidth >= 0 ? requestedWidth : css.px(style, "width", parentWidth, -1);
    int minimum = css.px(style, "min-width", parentWidth, 0);
    boolean inline = child instanceof TextView || style.optString("display").equals("inline");
    // The spec is EXACTLY unless the caller asked for WRAP_CONTENT, or the child is a TextView or
    // inline element with no width.
    int mode = requestedWidth != ViewGroup.LayoutParams.WRAP_CONTENT && (width >= 0 || !inline) ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST;
    // The width, or the parent width when there is none, is capped at the maximum and then raised
    // to the minimum, so min-width wins. For example, width 500, parent 300 and max 300 give 300.
    int targetWidth = Math.max(minimum, Math.min(Math.max(0, width >= 0 ? width : parentWidth), maximum));
    int height = -1;
    // A percentage height resolves against the container's declared height minus its vertical
    // padding. With no declared container height it becomes -1. Other heights use the owner's
    // height as the base.
    int parentHeight = css.px(this.style, "height", owner.getHeight(), -1);
    if (style.optString("height").contains("%"))
      height = parentHeight >= 0 ? css.px(style, "height", Math.max(0, parentHeight - getPaddingTop() - getPaddingBottom()), -1)
          : -1;
    else
      height = css.px(style, "height", owner.getHeight(), -1);
    // With no height but a positive ratio, the height is derived from the width; width 300 and
    // ratio 1.5 give 200.
    if (height < 0 && style.has("aspect-ratio")) {
      var ratio = css.length(style.optString("aspect-ratio"), 1f, Float.NaN);
      if (ratio > 0) height = Math.round(targetWidth / ratio);
    }
    // A negative height becomes an UNSPECIFIED spec of size 0.
    child.measure(
        MeasureSpec.makeMeasureSpec(targetWidth, mode),
        MeasureSpec.makeMeasureSpec(Math.max(0, height), height >= 0 ? MeasureSpec.EXACTLY : MeasureSpec.UNSPECIFIED));
  }

  public final void measureLayout(int widthSpec, int heightSpec) {
    positions.clear();
    int specifiedWidth = MeasureSpec.getSize(widthSpec);
    // An UNSPECIFIED width falls back to the owner's current width.
    int width = MeasureSpec.getMode(widthSpec) == MeasureSpec.UNSPECIFIED ? owner.getWidth() : specifiedWidth;
    boolean wrapContent = MeasureSpec.getMode(widthSpec) == MeasureSpec.AT_MOST;
    // Kept at least 1 so the share and fraction arithmetic below works with a positive width.
    int contentWidth = Math.max(1, width - getPaddingLeft() - getPaddingRight());
    int rowGap = length(style, "row-gap", width, 0);
    int columnGap = length(style, "column-gap", width, 0);
    int y = getPaddingTop();
    List<View> inFlow = new ArrayList<>();
    List<View> absolute = new ArrayList<>();
    List<List<View>> rows = new ArrayList<>();
    for (int index = 0; index < getChildCount(); index++) {
      View child = getChildAt(index);
      if (child.getVisibility() == View.GONE) continue;
      if (absolute(style(child))) absolute.add(child);
      else inFlow.add(child);
    }
    // List.sort is stable, so children with the same order keep their child-index order.
    inFlow.sort(Comparator.comparingInt(child -> style(child).optInt("order", 0)));
    String display = style.optString("display");
    // Column-direction flex does not use this flag and falls through to block stacking below.
    boolean flexible = display.contains("flex") && !style.optString("flex-direction").equals("column");
    List<String> columnTracks = tracks(style.optString("grid-template-columns"));
    boolean grid = display.equals("grid") && columnTracks.size() > 1;
    int contentRight = 0;
    if (grid) {
      int columnCount = columnTracks.size();
      int[] widths = new int[columnCount];
      float fractionTotal = 0;
      int fixedTotal = 0;
      // Auto columns take the widest wrap-content width of the items at index column, column+count
      // and so on, capped at the content width. fr values are summed. Other tracks go through
      // css.px with an equal share as the fallback.
      for (int column = 0; column < columnCount; column++) {
        String track = columnTracks.get(column);
        if (track.equals("auto")) {
          int measured = 0;
          for (int child = column; child < inFlow.size(); child += columnCount) {
            var item = inFlow.get(child);
            measure(item, contentWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            measured = Math.max(measured, item.getMeasuredWidth());
          }
          widths[column] = Math.min(measured, contentWidth);
          fixedTotal += widths[column];
          continue;
        }
        if (track.endsWith("fr")) fractionTotal += Float.parseFloat(track.substring(0, track.length() - 2));
        else {
          widths[column] = css.px(track, contentWidth, contentWidth / columnCount);
          fixedTotal += widths[column];
        }
      }
      // Items with max-content width in fr columns reserve their widest measured width out of the
      // shared space.
      int intrinsicFr = 0;
      for (int index = 0; index < inFlow.size(); index++) {
        View itemView = inFlow.get(index);
        var current = style(itemView);
        if (columnTracks.get(index % columnCount).endsWith("fr") && current.optString("width").equals("max-content")) {
          measure(itemView, contentWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
          intrinsicFr = Math.max(intrinsicFr, itemView.getMeasuredWidth());
        }
      }
      int automatic = 0;
      for (int index = 0; index < columnCount; index++)
        if (columnTracks.get(index).equals("auto")) automatic += widths[index];
      int gaps = (columnCount - 1) * columnGap;
      // sharedWidth is the content width minus the gaps, the non-auto fixed tracks and the
      // reserved max-content width.
      int sharedWidth = Math.max(0, contentWidth - gaps - (fixedTotal - automatic) - intrinsicFr);
      // Shrink auto columns proportionally when they do not fit the space left over.
      if (automatic > sharedWidth) for (int index = 0; index < columnCount; index++)
        if (columnTracks.get(index).equals("auto")) {
          // Auto widths 200 and 100 with sharedWidth 150 become 100 and 50, and fixedTotal drops
          // by 150.
          int old = widths[index]; widths[index] = Math.round((float) old * sharedWidth / automatic); fixedTotal += widths[index] - old;
        }
      // Space left after fixed tracks and gaps is split among fr tracks.
      int remaining = Math.max(0, contentWidth - fixedTotal - gaps);
      for (int index = 0; index < columnCount; index++) if (columnTracks.get(index).endsWith("fr")) {
        float value = columnTracks.get(index).equals("auto") ? 1 : Float.parseFloat(columnTracks.get(index).replace("fr", ""));
        // Tracks 1fr 2fr with 600 remaining give 200 and 400. Because the divisor is at least 1, a
        // lone 0.5fr gets only half of the remaining space.
        widths[index] = Math.round(remaining * value / Math.max(1, fractionTotal));
      }
      int column = 0, currentHeight = 0; List<View> current = new ArrayList<>();
      for (View child : inFlow) {
        var current_style = style(child);
        boolean spanning = current_style.optString("grid-column").contains("/");
        // Any grid-column value containing "/" spans the full row. A partly filled row is closed
        // first so the spanning item starts a row of its own.
        if (spanning && column > 0) { alignRow(current, y, currentHeight); rows.add(new ArrayList<>(current)); y += currentHeight + rowGap; current.clear(); column = 0; currentHeight = 0; }
        // The child is measured inside its cell minus horizontal margins. It wraps its content
        // under justify-self start/end/center or max-content width, and otherwise fills the cell.
        // Its x is the sum of preceding column widths plus gaps; widths 100 and 200 with gap 10
        // put column 2 at padding + margin + 110.
        int cell = spanning ? contentWidth : widths[column]; int cellLeft = margin(current_style, "left", contentWidth); int cellRight = margin(current_style, "right", contentWidth); int cellTop = margin(current_style, "top", contentWidth); int cellBottom = margin(current_style, "bottom", contentWidth); String justify = current_style.optString("justify-self"); boolean content = justify.matches("start|end|center") || current_style.optString("width").equals("max-content"); int hostWidth = cell - cellLeft - cellRight; measure(child, Math.max(0, hostWidth), content ? ViewGroup.LayoutParams.WRAP_CONTENT : Math.max(0, hostWidth)); int cellX = getPaddingLeft() + cellLeft; if (justify.equals("end")) cellX += hostWidth - child.getMeasuredWidth(); else if (justify.equals("center")) cellX += (hostWidth - child.getMeasuredWidth()) / 2; for (int index = 0; index < column; index++) cellX += widths[index] + columnGap;
        positions.put(child, new Rect(cellX, y + cellTop, cellX + child.getMeasuredWidth(), y + cellTop + child.getMeasuredHeight()));
        // The row height includes vertical margins.
        currentHeight = Math.max(currentHeight, child.getMeasuredHeight() + cellTop + cellBottom);
        current.add(child); column += spanning ? columnCount : 1;
        if (column >= columnCount) { alignRow(current, y, currentHeight); rows.add(new ArrayList<>(current)); current.clear(); y += currentHeight + rowGap; column = 0; currentHeight = 0; }
      }
      // A trailing partial row is closed without a gap. When the last row was full, the row gap
      // already added after it is taken back.
      if (column > 0) { alignRow(current, y, currentHeight); rows.add(new ArrayList<>(current)); y += currentHeight; }
      else if (!inFlow.isEmpty()) y -= rowGap;
    } else if (flexible) {
      // x is the width used so far by the current line, margins and gaps included.
      List<View> line = new ArrayList<>(); int x = 0, lineHeight = 0; boolean wrap = style.optString("flex-wrap").equals("wrap");
      for (View child : inFlow) {
        var current = style(child); int requested = css.px(current, "width", contentWidth, -1);
        // Growing items get an equal share of the content width across all flow items, not just
        // this line. With width 320, three items and gap 10, that is (320-20)/3 = 100.
        if (current.optString("flex").startsWith("1") || current.optDouble("flex-grow", 0) > 0)
          requested = Math.max(1, (contentWidth - Math.max(0, inFlow.size() - 1) * columnGap) / Math.max(1, inFlow.size()));
        if (requested < 0) requested = ViewGroup.LayoutParams.WRAP_CONTENT;
        measure(child, contentWidth, requested); int outer = child.getMeasuredWidth() + margin(current, "left", contentWidth) + margin(current, "right", contentWidth);
        // A new line starts only when a non-first item would cross the content width.
        if (wrap && x > 0 && x + columnGap + outer > contentWidth) { placeFlex(line, y, contentWidth, x, lineHeight, columnGap); line.clear(); y += lineHeight + rowGap; x = 0; lineHeight = 0; }
        // contentRight records the widest line for the wrap-content pass.
        if (!line.isEmpty()) x += columnGap; line.add(child); x += outer; contentRight = Math.max(contentRight, x); lineHeight = Math.max(lineHeight, child.getMeasuredHeight() + margin(current, "top", contentWidth) + margin(current, "bottom", contentWidth));
      }
      if (!line.isEmpty()) {
        // A non-wrapping line that overflows is shrunk proportionally, but never below its longest word.
        if (!wrap && x > contentWidth) {
          // shared is the space available to items and total is their current sum, both without
          // gaps. For items of 300 and 100 with gap 20 in width 220, the result is 150 and 50.
          int shared = contentWidth - (line.size() - 1) * columnGap; int total = x - (line.size() - 1) * columnGap; x = (line.size() - 1) * columnGap; lineHeight = 0;
          for (View child : line) {
            var current = style(child); int shrunkWidth = Math.max(1, Math.round(child.getMeasuredWidth() * (float) shared / Math.max(1, total)));
            if (child instanceof TextView view) {
              Matcher words = Pattern.compile("[A-Za-z][A-Za-z0-9_.-]*").matcher(view.getText());
              // The longest word, measured with the view's own paint, sets a floor on the shrunk
              // width once padding is added.
              int largest = 0; while (words.find()) largest = Math.max(largest, (int) Math.ceil(view.getPaint().measureText(words.group())));
              shrunkWidth = Math.max(shrunkWidth, largest + child.getPaddingLeft() + child.getPaddingRight());
              if (current.optString("white-space").equals("nowrap")) shrunkWidth = Math.max(shrunkWidth, child.getMeasuredWidth());
            }
            // Passing the shrunk width as both parent and request measures the child at exactly
            // that width.
            measure(child, shrunkWidth, shrunkWidth); x += child.getMeasuredWidth() + margin(current, "left", contentWidth) + margin(current, "right", contentWidth);
            lineHeight = Math.max(lineHeight, child.getMeasuredHeight() + margin(current, "top", contentWidth) + margin(current, "bottom", contentWidth));
          }
        }
        placeFlex(line, y, contentWidth, x, lineHeight, columnGap); y += lineHeight;
      }
    } else {
      for (View child : inFlow) {
        var current = style(child); int cellLeft = margin(current, "left", contentWidth), cellRight = margin(current, "right", contentWidth), cellTop = margin(current, "top", contentWidth), cellBottom = margin(current, "bottom", contentWidth);
        int explicitWidth = css.px(current, "width", contentWidth, -1);
        // A child is centered when the container centers items or the child's margin-left is auto.
        // Centering ignores the child's margins for x.
        boolean horizontallyCentered = style.optString("justify-items").equals("center") || style.optString("align-items").equals("center") || current.optString("margin-left").equals("auto");
        boolean inline = current.optString("display").equals("inline") || current.optString("width").equals("max-content");
        // An explicit width wins. Otherwise a block child fills the host width unless it is
        // inline, centered or in a wrap-content pass, and in those cases it wraps its content.
        // Each child adds a row gap after itself.
        int hostWidth = contentWidth - cellLeft - cellRight; measure(child, Math.max(0, hostWidth), explicitWidth >= 0 ? explicitWidth : !inline && !horizontallyCentered && !wrapContent ? Math.max(0, hostWidth) : ViewGroup.LayoutParams.WRAP_CONTENT); contentRight = Math.max(contentRight, child.getMeasuredWidth() + cellLeft + cellRight); int cellX = getPaddingLeft() + cellLeft; if (horizontallyCentered) cellX = getPaddingLeft() + (contentWidth - child.getMeasuredWidth()) / 2; int childTop = y + cellTop; positions.put(child, new Rect(cellX, childTop, cellX + child.getMeasuredWidth(), childTop + child.getMeasuredHeight())); y = childTop + child.getMeasuredHeight() + cellBottom + rowGap;
      }
      // Removes the gap added after the last child.
      if (!inFlow.isEmpty()) y -= rowGap;
    }
    y += getPaddingBottom();
    int minimumHeight = css.px(this.style, "min-height", owner.getHeight(), 0);
    // A percentage height under an UNSPECIFIED height spec is ignored.
    int declaredHeight = this.style.optString("height").contains("%") && MeasureSpec.getMode(heightSpec) == MeasureSpec.UNSPECIFIED ? -1 : css.px(this.style, "height", owner.getHeight(), -1);
    int contentHeight = Math.max(y, minimumHeight);
    int height = declaredHeight;
    // With no declared height, the content height is used. A positive aspect-ratio can raise it to
    // width/ratio.
    if (height < 0) { height = contentHeight; if (this.style.has("aspect-ratio")) { var ratio = css.length(this.style.optString("aspect-ratio"), 1f, Float.NaN); if (ratio > 0) height = Math.max(contentHeight, Math.round(width / ratio)); } }
    // An EXACTLY height spec overrides everything computed above.
    if (MeasureSpec.getMode(heightSpec) == MeasureSpec.EXACTLY) height = MeasureSpec.getSize(heightSpec);
    // spare can be negative; each distribution step below needs it positive. At this point
    // positions holds only flow children.
    int spare = height - y;
    if (spare > 0 && flexible && style.optString("align-items").equals("center") && !style.optString("align-content").equals("center"))
      for (Rect rect : positions.values()) rect.offset(0, spare / 2);
    // Spare height is split equally across auto top and bottom margins, and the shift carries
    // forward. With spare 90, A having margin-bottom auto and B having margin-top auto, the share
    // is 45; A stays put and B moves 90. Setting spare to 0 disables the steps that follow.
    if (spare > 0 && style.optString("flex-direction").equals("column")) {
      int automaticMargins = 0;
      for (View child : inFlow) { var current = style(child); if (current.optString("margin-top").equals("auto")) automaticMargins++; if (current.optString("margin-bottom").equals("auto")) automaticMargins++; }
      if (automaticMargins > 0) { int share = spare / automaticMargins, shift = 0; for (View child : inFlow) { var current = style(child); if (current.optString("margin-top").equals("auto")) shift += share; Rect rect = positions.get(child); if (rect != null) rect.offset(0, shift); if (current.optString("margin-bottom").equals("auto")) shift += share; } spare = 0; }
    }
    if (spare > 0 && style.optString("flex-direction").equals("column") && style.optString("justify-content").equals("space-between") && inFlow.size() > 1) {
      // Child i moves by spare*i/(n-1), so the last child takes all the spare height.
      for (int index = 0; index < inFlow.size(); index++) { Rect rect = positions.get(inFlow.get(index)); if (rect != null) rect.offset(0, spare * index / (inFlow.size() - 1)); }
    }
    if (spare > 0 && grid && !rows.isEmpty() && !style.optString("align-content").equals("center")) {
      int share = spare / rows.size();
      // Row i moves by i*share, plus half a share under center or a full share under end.
      for (int index = 0; index < rows.size(); index++) for (View child : rows.get(index)) { Rect rect = positions.get(child); int shift = index * share; if (style.optString("align-items").equals("center")) shift += share / 2; else if (style.optString("align-items").matches("end|flex-end")) shift += share; rect.offset(0, shift); }
    }
    if (spare > 0 && (style.optString("align-content").equals("center") || style.optString("flex-direction").equals("column") && style.optString("justify-content").equals("center")))
      for (Rect rect : positions.values()) rect.offset(0, spare / 2);
    for (var child : absolute) {
      // Absolute children are measured against the content width, but their offsets use the full
      // width and final height, so padding is not subtracted.
      var current = style(child); measure(child, contentWidth, css.px(current, "width", contentWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
      // Without a left the child is anchored to the right instead. top defaults to 0, and bottom
      // is used only when top is absent.
      int left = css.px(current, "left", width, Integer.MIN_VALUE), top = css.px(current, "top", height, 0);
      // left starts at Integer.MIN_VALUE only so its absence can be detected here.
      if (left == Integer.MIN_VALUE) left = width - css.px(current, "right", width, 0) - child.getMeasuredWidth();
      if (current.has("bottom") && !current.has("top")) top = height - css.px(current, "bottom", height, 0) - child.getMeasuredHeight();
      positions.put(child, new Rect(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight()));
    }
    // For AT_MOST widths, lay out again at the exact width the content needs.
    if (wrapContent) {
      // contentRight is never set in grid mode, and it stays 0 when there is no content. In both
      // cases the full width is kept.
      int intrinsicWidth = contentRight > 0 ? contentRight + getPaddingLeft() + getPaddingRight() : width;
      // The EXACTLY spec keeps the second pass from recursing again, and that pass clears and
      // rebuilds positions.
      measureLayout(MeasureSpec.makeMeasureSpec(Math.min(width, intrinsicWidth), MeasureSpec.EXACTLY), heightSpec);
      return;
    }
    setMeasuredDimension(width, Math.max(0, height));
  }

  /**
   * The stored rects are already relative to this view, since they include padding.
   */
  @Override public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
    for (Map.Entry<View, Rect> item : positions.entrySet()) { var rect = item.getValue(); item.getKey().layout(rect.left, rect.top, rect.right, rect.bottom); }
  }

  @Override public final void onMeasure(int widthSpec, int heightSpec) { measureLayout(widthSpec, heightSpec); }

  /**
   * used already includes gaps and margins, so width - used is the free space on the line.
   */
  public final void placeFlex(List<View> children, int y, int width, int used, int rowHeight, int gap) {
    int x = getPaddingLeft(); String justify = style.optString("justify-content");
    if (justify.equals("center")) x += (width - used) / 2; else if (justify.equals("end") || justify.equals("flex-end")) x += width - used;
    // With space-between, free space is added to each gap. For width 300, used 240 and three
    // children, each gap grows by 30.
    if (justify.equals("space-between") && children.size() > 1) gap += Math.max(0, (width - used) / (children.size() - 1));
    for (View child : children) {
      var current = style(child); int left = x + margin(current, "left", width); int top = y + margin(current, "top", width);
      // Centering ignores the child's top margin.
      if (style.optString("align-items").equals("center")) top = y + (rowHeight - child.getMeasuredHeight()) / 2;
      positions.put(child, new Rect(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight()));
      x = left + child.getMeasuredWidth() + margin(current, "right", width) + gap;
    }
  }

  public final JSONObject style(View child) {
    // A missing definition or style gives a fresh empty object, so callers can read properties
    // without null checks. Changes made to that empty object are not kept anywhere.
    JSONObject definition = owner.definitions.get(child);
    return definition == null ? new JSONObject() : definition.optJSONObject("style") == null ? new JSONObject() : definition.optJSONObject("style");
  }
}
