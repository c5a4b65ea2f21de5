/*
 * Lays out child views from CSS-like JSON style objects, with the container's own properties in
 * the style field and each child's properties taken from its owner's definitions. Measuring does
 * all the work: measureLayout sorts in-flow children by their order, places them as grid cells,
 * flex-row lines or a vertical block stack, shifts them into spare height, then places absolute
 * children and stores one Rect per child in positions. onLayout only copies those rects onto the
 * children, so it depends on a measure pass having run first. An AT_MOST width triggers a second
 * pass at the exact content width.
 */
package com.rallefen.android.validation;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class UcardLayout
    extends ViewGroup {
        /**
         * Container properties; while this stays empty every optString lookup returns an empty
         * string, so display is neither flex nor grid and children are stacked as blocks.
         */
        JSONObject style = new JSONObject();
final UcardView owner;
/**
 * Keyed by view identity; filled during measureLayout, read by onLayout, and cleared at the start
 * of every measure pass.
 */
final Map<View, Rect> positions = new IdentityHashMap();
final UcardStyle css;

public UcardLayout(UcardView ucardView) {
  super(ucardView.activity);
  this.owner = ucardView;
  this.css = ucardView.css;
  // Lets children drawn outside these bounds stay visible, such as absolute children with a
  // negative left or rects shifted past the bottom.
  setClipChildren(false);
}

/**
 * Expands a grid-template-columns value into one string per track: each token from
 * UcardStyle.split on spaces is kept as is, reduced to its minmax upper bound, or repeated; a
 * value yielding no tracks gives a single 1fr track.
 */
public static List<String> tracks(String value) {
  List list;
  ArrayList result = new ArrayList();
  for (String track : UcardStyle.split(value, ' ')) {
    if (track.startsWith("repeat(")) {
      // The count sits between "repeat(" and the first comma.
      int comma = track.indexOf(',');
      try {
        // For "repeat(2, 1fr)" the count is "2" and the inner text "1fr" is expanded recursively
        // twice. A count of zero or less adds nothing; a missing comma or closing parenthesis, or
        // a count that is not a number, throws and is replaced by one 1fr track.
        for (int i = Integer.parseInt(track.substring(7, comma).trim()); i > 0; i--) result.addAll(tracks(track.substring(comma + 1, track.lastIndexOf(')')).trim()));
      }
      catch (Exception e) {
        result.add("1fr");
      }
    }
    else {
      if (track.startsWith("minmax(")) {
        // only the upper bound of minmax(min, max) is used
        track = track.substring(track.indexOf(',') + 1, track.lastIndexOf(')')).trim();
      }
      result.add(track);
    }
  }
  if (result.isEmpty()) {
    // The fallback list is immutable; callers only read it, and a single track later means the
    // container is not treated as a grid.
    list = List.of("1fr");
  } else {
    list = result;
  }
  return list;
}

public final boolean absolute(JSONObject object) {
  // Whole-string match, so both absolute and fixed take children out of flow and position them the
  // same way.
  return object.optString("position").matches("absolute|fixed");
}

/**
 * Shifts each already placed cell down inside its row by the container's align-items; center with
 * rowHeight 40 and a 20 px rect moves it 10 px, end moves it 20 px, any other value leaves it at
 * the row top.
 */
public final void alignRow(List<View> row, int top, int rowHeight) {
  String alignItems = this.style.optString("align-items");
  for (View view : row) {
    Rect rect = this.positions.get(view);
    if (alignItems.equals("center")) {
      rect.offset(0, (rowHeight - rect.height()) / 2);
    }
    else if (alignItems.equals("end")) {
      rect.offset(0, rowHeight - rect.height());
    }
  }
}

public final int length(JSONObject object, String property, int base, int fallback) {
  // Resolves property against base via css.px, returning fallback as css.px decides for a missing
  // or unusable value.
  return this.css.px(object, property, base, fallback);
}

public final int margin(JSONObject object, String side, int base) {
  // Margins fall back to 0.
  return length(object, "margin-" + side, base, 0);
}

/** Measures a child; {@code width} is an exact width, -1 for the styled width or -2 to wrap the content. */
public final void measure(View view, int available, int width) {
  boolean inline;
  int widthMode;
  JSONObject style = style(view);
  // Without max-width the cap is the available width itself.
  int maxWidth = this.css.px(style, "max-width", available, available);
  // An explicit width argument wins; otherwise the styled width is used and a negative result is
  // treated as no width.
  int childWidth = width >= 0 ? width : this.css.px(style, "width", available, -1);
  int minWidth = this.css.px(style, "min-width", available, 0);
  // TextViews and display inline count as inline, so without a width they size to their content.
  if (view instanceof TextView || style.optString("display").equals("inline")) {
    inline = true;
  }
  else {
    inline = false;
  }
  // With -1 and a styled width even a TextView is measured EXACTLY; with -2 a styled width only
  // caps the wrapped content.
  if (width == -2 || (childWidth < 0 && inline)) {
    widthMode = View.MeasureSpec.AT_MOST;
  }
  else {
    widthMode = View.MeasureSpec.EXACTLY;
  }
  if (childWidth < 0) {
    // No width: blocks take the whole available width, while AT_MOST views use it as their
    // ceiling.
    childWidth = available;
  }
  int clampedWidth = Math.max(0, childWidth);
  int height = -1;
  // The container's own height, resolved against the owner's current height; -1 when unset.
  int parentHeight = this.css.px(this.style, "height", this.owner.getHeight(), -1);
  if (style.optString("height").contains("%")) {
    // percentage heights only resolve against an explicit parent height
    if (parentHeight >= 0) {
      // Percent heights resolve against the container's content height, padding removed; without
      // an explicit container height they stay -1 and the child picks its own height.
      height = this.css.px(style, "height", Math.max(0, parentHeight - getPaddingTop() - getPaddingBottom()), -1);
    }
  }
  else {
    height = this.css.px(style, "height", this.owner.getHeight(), -1);
  }
  // An unset height comes from aspect-ratio: a final width of 300 with ratio 1.5 gives 200. A
  // ratio that fails to parse is NaN, fails the positive check and leaves the height unset.
  if (height < 0 && style.has("aspect-ratio")) {
    float ratio = this.css.length(style.optString("aspect-ratio"), 1.0f, Float.NaN);
    if (ratio > 0.0f) {
      height = Math.round(((float) Math.max(minWidth, Math.min(clampedWidth, maxWidth))) / ratio);
    }
  }
  // min-width beats max-width because the max is applied last; a known height is EXACTLY,
  // otherwise UNSPECIFIED lets the child choose.
  view.measure(View.MeasureSpec.makeMeasureSpec(Math.max(minWidth, Math.min(clampedWidth, maxWidth)), widthMode), View.MeasureSpec.makeMeasureSpec(Math.max(0, height), height >= 0 ? View.MeasureSpec.EXACTLY : View.MeasureSpec.UNSPECIFIED));
}

public final void measureLayout(int widthMeasureSpec, int heightMeasureSpec) {
  // Stale rects must go so removed, gone or moved children are not laid out, and so the second
  // wrap-content pass starts fresh.
  this.positions.clear();
  int width = View.MeasureSpec.getSize(widthMeasureSpec);
  if (View.MeasureSpec.getMode(widthMeasureSpec) == View.MeasureSpec.UNSPECIFIED) {
    width = this.owner.getWidth();
  }
  // AT_MOST means wrap content: the layout runs once to find the content width, then again at that
  // exact width.
  boolean wrapContent = View.MeasureSpec.getMode(widthMeasureSpec) == View.MeasureSpec.AT_MOST;
  // Kept at least 1 so the divisions and percentage bases below stay positive.
  int innerWidth = Math.max(1, (width - getPaddingLeft()) - getPaddingRight());
  int rowGap = length(this.style, "row-gap", width, 0);
  int columnGap = length(this.style, "column-gap", width, 0);
  // Running vertical cursor that each mode advances; its final value plus bottom padding is the
  // content height.
  int top = getPaddingTop();
  List<View> flowChildren = new ArrayList<>();
  List<View> absoluteChildren = new ArrayList<>();
  List<List<View>> gridRows = new ArrayList<>();
  for (int i = 0; i < getChildCount(); i++) {
    View child = getChildAt(i);
    // Gone children get no position and are skipped in onLayout.
    if (child.getVisibility() != View.GONE) {
      JSONObject style = style(child);
      if (absolute(style)) {
        absoluteChildren.add(child);
      }
      else {
        flowChildren.add(child);
      }
    }
  }
  // children in flow are laid out by their "order" style
  flowChildren.sort(Comparator.comparingInt(child -> style(child).optInt("order", 0)));

  String display = this.style.optString("display");
  String direction = this.style.optString("flex-direction");

  // Any display containing flex with a direction other than column is a row; a column direction
  // falls through to block stacking, which already stacks vertically.
  boolean flexRow = display.contains("flex") && !direction.equals("column");

  List<String> columns = tracks(this.style.optString("grid-template-columns"));
  // A one-track grid is laid out as a block stack.
  boolean grid = display.equals("grid") && columns.size() > 1;

  int contentWidth;
  if (grid) {
    int count = columns.size();
    int[] columnWidths = new int[count];
    float fractions = 0.0f;
    int usedWidth = 0;
    // Auto columns take their widest wrapped child, capped at innerWidth; children are assigned to
    // columns by index modulo count here, ignoring spans. fr weights are summed, and other tracks
    // resolve through css.px with an equal share as fallback.
    for (int column = 0; column < count; column++) {
      String track = columns.get(column);
      if (track.equals("auto")) {
        int widest = 0;
        for (int i = column; i < flowChildren.size(); i += count) {
          View child = flowChildren.get(i);
          measure(child, innerWidth, -2);
          widest = Math.max(widest, child.getMeasuredWidth());
        }
        int trackWidth = Math.min(widest, innerWidth);
        columnWidths[column] = trackWidth;
        usedWidth += trackWidth;
      }
      else if (track.endsWith("fr")) {
        fractions += Float.parseFloat(track.substring(0, track.length() - 2));
      }
      else {
        int trackWidth = this.css.px(track, innerWidth, innerWidth / count);
        columnWidths[column] = trackWidth;
        usedWidth += trackWidth;
      }
    }
    // Widest max-content child sitting in an fr column, reserved before auto columns get their
    // space.
    int maxContent = 0;
    for (int i = 0; i < flowChildren.size(); i++) {
      View child = flowChildren.get(i);
      JSONObject style = style(child);
      if (columns.get(i % count).endsWith("fr") && style.optString("width").equals("max-content")) {
        measure(child, innerWidth, -2);
        maxContent = Math.max(maxContent, child.getMeasuredWidth());
      }
    }
    int autoWidth = 0;
    for (int column = 0; column < count; column++) {
      if (columns.get(column).equals("auto")) {
        autoWidth += columnWidths[column];
      }
    }
    // Example: innerWidth 400, tracks 100px auto 1fr, gap 10, widest auto child 150. gaps 20,
    // usedWidth 250, autoWidth 150, autoSpace 280, so nothing shrinks; freeSpace 130 goes to the
    // 1fr column, totalling 400.
    int gaps = (count - 1) * columnGap;
    int fixedWidth = usedWidth - autoWidth;
    int autoSpace = Math.max(0, (innerWidth - gaps) - fixedWidth - maxContent);
    // shrink auto columns proportionally when they do not fit
    if (autoWidth > autoSpace) {
      for (int column = 0; column < count; column++) {
        if (columns.get(column).equals("auto")) {
          // Each auto column keeps its share of autoSpace: widths 200 and 100 with autoSpace 240
          // become 160 and 80; usedWidth is adjusted by the same difference.
          int round = Math.round((((float) columnWidths[column]) * ((float) autoSpace)) / ((float) autoWidth));
          usedWidth += round - columnWidths[column];
          columnWidths[column] = round;
        }
      }
    }
    int freeSpace = Math.max(0, (innerWidth - usedWidth) - gaps);

    for (int column = 0; column < count; column++) {
      if (columns.get(column).endsWith("fr")) {
        float share;
        if (columns.get(column).equals("auto")) {
          share = 1.0f;
        }
        else {
          share = Float.parseFloat(columns.get(column).replace("fr", ""));
        }
        // Dividing by at least 1 means weights summing below 1 use only part of the free space: a
        // lone 0.5fr column gets half.
        columnWidths[column] = Math.round((((float) freeSpace) * share) / Math.max(1.0f, fractions));
      }
    }

    List<View> row = new ArrayList<>();
    int rowHeight = 0;
    int column = 0;
    for (View child : flowChildren) {
      JSONObject style = style(child);
      // Any grid-column containing a slash spans the whole row; a partly filled row is closed
      // first so the span starts on a new line.
      boolean spans = style.optString("grid-column").contains("/");
      if (spans && column > 0) {
        alignRow(row, top, rowHeight);
        gridRows.add(new ArrayList<>(row));
        top += rowHeight + rowGap;
        row.clear();
        column = 0;
        rowHeight = 0;
      }
      int cellWidth;
      if (spans) {
        cellWidth = innerWidth;
      }
      else {
        cellWidth = columnWidths[column];
      }
      int marginLeft = margin(style, "left", innerWidth);
      int marginRight = margin(style, "right", innerWidth);
      int marginTop = margin(style, "top", innerWidth);
      int marginBottom = margin(style, "bottom", innerWidth);
      String justifySelf = style.optString("justify-self");
      boolean shrink;
      // Shrinking cells are measured to their content so justify-self can place them inside the
      // cell.
      if (justifySelf.matches("start|end|center") || style.optString("width").equals("max-content")) {
        shrink = true;
      }
      else {
        shrink = false;
      }
      int space = (cellWidth - marginLeft) - marginRight;
      measure(child, Math.max(0, space), shrink ? -2 : Math.max(0, space));
      int left = marginLeft + getPaddingLeft();
      if (justifySelf.equals("end")) {
        left += (space - child.getMeasuredWidth());
      }
      else if (justifySelf.equals("center")) {
        left += ((space - child.getMeasuredWidth()) / 2);
      }
      // Left edge is the sum of preceding column widths plus one gap each; spanning cells always
      // start at column 0.
      for (int i = 0; i < column; i++) {
        left += columnWidths[i] + columnGap;
      }
      int childTop = top + marginTop;
      this.positions.put(child, new Rect(left, childTop, left + child.getMeasuredWidth(), childTop + child.getMeasuredHeight()));
      // Row height includes vertical margins, while alignRow compares it with rect heights that do
      // not.
      rowHeight = Math.max(rowHeight, marginTop + child.getMeasuredHeight() + marginBottom);
      row.add(child);
      if (spans) {
        column += count;
      }
      else {
        column += 1;
      }
      // Spanning cells push column to count, so they always close their row here.
      if (column >= count) {
        alignRow(row, top, rowHeight);
        gridRows.add(new ArrayList<>(row));
        row.clear();

        top += rowHeight + rowGap;
        column = 0;
        rowHeight = 0;
      }
    }
    // A trailing partial row is flushed without a gap; otherwise the gap added after the last full
    // row is removed.
    if (column > 0) {
      alignRow(row, top, rowHeight);
      gridRows.add(new ArrayList<>(row));
      top += rowHeight;
    }
    else if (!flowChildren.isEmpty()) {
      top -= rowGap;
    }
    // Zero content width makes a wrap-content grid keep its full width on the second pass.
    contentWidth = 0;
  }
  else if (flexRow) {
    List<View> line = new ArrayList<View>();
    // Only the exact value wrap enables line breaking.
    boolean wrap = this.style.optString("flex-wrap").equals("wrap");
    int lineWidth = 0;
    int lineHeight = 0;
    contentWidth = 0;

    for (View child : flowChildren) {
      JSONObject style = style(child);
      int childWidth = length(style, "width", innerWidth, -1);
      if (style.optString("flex").startsWith("1") || style.optDouble("flex-grow", 0.0d) > 0.0d) {
        // Growing items share innerWidth across all flow children, not just the current line: 320
        // px, 3 children, gap 10 give 100 each.
        childWidth = Math.max(1, (innerWidth - (Math.max(0, flowChildren.size() - 1) * columnGap)) / Math.max(1, flowChildren.size()));
      }
      measure(child, innerWidth, childWidth >= 0 ? childWidth : -2);
      int outerWidth = child.getMeasuredWidth() + margin(style, "left", innerWidth) + margin(style, "right", innerWidth);
      if (wrap) {
        // An item breaks to a new line only when the line already has something and the item would
        // overflow, so an over-wide first item stays on its line.
        if (!(lineWidth <= 0 || lineWidth + columnGap + outerWidth <= innerWidth)) {
          placeFlex(line, top, innerWidth, lineWidth, lineHeight, columnGap);
          line.clear();
          top = lineHeight + rowGap + top;
          lineWidth = 0;
          lineHeight = 0;
        }
      }
      if (!line.isEmpty()) {
        lineWidth += columnGap;
      }
      line.add(child);
      lineWidth += outerWidth;
      // Widest line including gaps; this feeds the wrap-content second pass.
      contentWidth = Math.max(contentWidth, lineWidth);
      lineHeight = Math.max(lineHeight, child.getMeasuredHeight() + margin(style, "top", innerWidth) + margin(style, "bottom", innerWidth));
    }
    if (!line.isEmpty()) {
      if (!wrap) {
        // an overflowing single line shrinks its items, but not below their longest word
        if (lineWidth > innerWidth) {
          int available = innerWidth - ((line.size() - 1) * columnGap);
          int natural = lineWidth - ((line.size() - 1) * columnGap);
          lineWidth = (line.size() - 1) * columnGap;
          lineHeight = 0;
          for (View child : line) {
            JSONObject style = style(child);
            int shrunkWidth = Math.max(1, Math.round((((float) child.getMeasuredWidth()) * ((float) available)) / ((float) Math.max(1, natural))));
            if (child instanceof TextView) {
              TextView textView = (TextView)child;
              // Words here are runs starting with a letter followed by letters, digits,
              // underscore, dot or hyphen, measured with the TextView's own paint plus its
              // horizontal padding.
              Matcher matcher = Pattern.compile("[A-Za-z][A-Za-z0-9_.-]*").matcher(textView.getText());
              int longestWord = 0;
              while (matcher.find()) {
                longestWord = Math.max(longestWord, (int)Math.ceil(textView.getPaint().measureText(matcher.group())));
              }
              shrunkWidth = Math.max(shrunkWidth, child.getPaddingLeft() + longestWord + child.getPaddingRight());
              // nowrap text never shrinks below its first measured width.
              if (style.optString("white-space").equals("nowrap")) {
                shrunkWidth = Math.max(shrunkWidth, child.getMeasuredWidth());
              }
            }
            // Remeasured at the exact shrunk width; lineWidth and lineHeight are rebuilt from the
            // new sizes and margins.
            measure(child, shrunkWidth, shrunkWidth);
            lineWidth += child.getMeasuredWidth() + margin(style, "left", innerWidth) + margin(style, "right", innerWidth);
            lineHeight = Math.max(lineHeight, child.getMeasuredHeight() + margin(style, "top", innerWidth) + margin(style, "bottom", innerWidth));
          }
        }
      }
      placeFlex(line, top, innerWidth, lineWidth, lineHeight, columnGap);
      top += lineHeight;
    }
  }
  else {
    contentWidth = 0;
    for (View child : flowChildren) {
      JSONObject style = style(child);
      int marginLeft = margin(style, "left", innerWidth);
      int marginRight = margin(style, "right", innerWidth);
      int marginTop = margin(style, "top", innerWidth);
      int marginBottom = margin(style, "bottom", innerWidth);
      int childWidth = length(style, "width", innerWidth, -1);
      boolean centered;
      // Centering is triggered by the container's justify-items or align-items, or by the child's
      // margin-left being auto.
      if (this.style.optString("justify-items").equals("center") || this.style.optString("align-items").equals("center") || style.optString("margin-left").equals("auto")) {
        centered = true;
      }
      else {
        centered = false;
      }
      boolean inline;
      if (style.optString("display").equals("inline") || style.optString("width").equals("max-content")) {
        inline = true;
      }
      else {
        inline = false;
      }
      int space = (innerWidth - marginLeft) - marginRight;
      // Width choice: styled width; otherwise content width when inline, centered or the container
      // wraps; otherwise the full space between margins.
      measure(child, Math.max(0, space), childWidth >= 0 ? childWidth : (inline || centered || wrapContent) ? -2 : Math.max(0, space));
      contentWidth = Math.max(contentWidth, child.getMeasuredWidth() + marginLeft + marginRight);
      int left = marginLeft + getPaddingLeft();
      if (centered) {
        // Centering uses the whole inner width and ignores the child's margins.
        left = getPaddingLeft() + ((innerWidth - child.getMeasuredWidth()) / 2);
      }
      int childTop = top + marginTop;
      this.positions.put(child, new Rect(left, childTop, left + child.getMeasuredWidth(), childTop + child.getMeasuredHeight()));
      // Margins of neighbours add up rather than collapse, and a row gap follows every child.
      top = childTop + marginBottom + child.getMeasuredHeight() + rowGap;
    }
    if (!flowChildren.isEmpty()) {
      top -= rowGap;
    }
  }
  // top began at the top padding, so this is the full content height.
  int contentHeight = top + getPaddingBottom();
  int minHeight = length(this.style, "min-height", this.owner.getHeight(), 0);
  int height = length(this.style, "height", this.owner.getHeight(), -1);
  int naturalHeight = Math.max(contentHeight, minHeight);
  // Without an explicit height, the natural height is the largest of content height, min-height
  // and width divided by aspect-ratio; min-height is ignored when height is set.
  if (height < 0) {
    if (this.style.has("aspect-ratio")) {
      float ratio = this.css.length(this.style.optString("aspect-ratio"), 1.0f, Float.NaN);
      if (ratio > 0.0f) {
        naturalHeight = Math.max(naturalHeight, Math.round(((float) width) / ratio));
      }
    }
    height = naturalHeight;
  }
  // An exact parent spec overrides every computed height.
  if (View.MeasureSpec.getMode(heightMeasureSpec) == View.MeasureSpec.EXACTLY) {
    height = View.MeasureSpec.getSize(heightMeasureSpec);
  }
  // Free vertical space; when content overflows it is negative and none of the shifts below run.
  // Only flow children have rects at this point, so absolute children are never shifted.
  int extra = height - contentHeight;
  // A flex row centered on the cross axis moves all content down by half the free space.
  if (extra > 0 && flexRow && this.style.optString("align-items").equals("center") && !this.style.optString("align-content").equals("center")) {
    for (Rect rect : this.positions.values()) {
      rect.offset(0, extra / 2);
    }
  }
  // in a column, auto vertical margins take up the free space
  if (extra > 0 && direction.equals("column")) {
    int offset = 0;
    int autoMargins = 0;
    for (View view : flowChildren) {
      JSONObject style = style(view);
      if (style.optString("margin-top").equals("auto")) {
        autoMargins++;
      }
      if (style.optString("margin-bottom").equals("auto")) {
        autoMargins++;
      }
    }
    if (autoMargins > 0) {
      int share = extra / autoMargins;
      for (View view : flowChildren) {
        JSONObject style = style(view);
        if (style.optString("margin-top").equals("auto")) {
          offset += share;
        }
        Rect rect = this.positions.get(view);
        if (rect != null) {
          rect.offset(0, offset);
        }
        if (style.optString("margin-bottom").equals("auto")) {
          offset += share;
        }
      }
      extra = 0;
    }
  }
  // Child i moves extra*i/(n-1): with extra 60 and three children the offsets are 0, 30 and 60.
  if (extra > 0 && direction.equals("column") && this.style.optString("justify-content").equals("space-between") && flowChildren.size() > 1) {
    for (int i = 0; i < flowChildren.size(); i++) {
      Rect rect = this.positions.get(flowChildren.get(i));
      if (rect != null) {
        rect.offset(0, (extra * i) / (flowChildren.size() - 1));
      }
    }
  }
  // Free space is split evenly per row and row r moves r*share, plus half a share for center or a
  // full share for end: extra 90 over 3 rows gives 0, 30 and 60 before alignment.
  if (extra > 0 && grid && !gridRows.isEmpty() && !this.style.optString("align-content").equals("center")) {
    int share = extra / gridRows.size();
    for (int row = 0 ; row < gridRows.size(); row++) {
      for (View view : gridRows.get(row)) {
        Rect rect = this.positions.get(view);
        int offset = row * share;
        if (this.style.optString("align-items").equals("center")) {
          offset += (share / 2);
        }
        else if (this.style.optString("align-items").matches("end|flex-end")) {
          offset += share;
        }
        rect.offset(0, offset);
      }
    }
  }
  // Centering the content moves every flow rect down by half the free space.
  if (extra > 0 && (this.style.optString("align-content").equals("center") || (direction.equals("column") && this.style.optString("justify-content").equals("center")))) {
    for (Rect rect : this.positions.values()) {
      rect.offset(0, extra / 2);
    }
  }
  for (View view : absoluteChildren) {
    JSONObject style = style(view);
    // Absolute children use their styled width or wrap; the -2 fallback selects wrapping.
    measure(view, innerWidth, length(style, "width", innerWidth, -2));
    // Integer.MIN_VALUE marks a missing left so the child can be anchored to the right edge
    // instead; coordinates are relative to this view, not its padding box.
    int left = length(style, "left", width, Integer.MIN_VALUE);
    int childTop = length(style, "top", height, 0);
    if (left == Integer.MIN_VALUE) {
      left = (width - length(style, "right", width, 0)) - view.getMeasuredWidth();
    }
    // bottom is used only when top is absent; top otherwise defaults to 0.
    if (style.has("bottom") && !style.has("top")) {
      childTop = (height - length(style, "bottom", height, 0)) - view.getMeasuredHeight();
    }
    this.positions.put(view, new Rect(left, childTop, view.getMeasuredWidth() + left, view.getMeasuredHeight() + childTop));
  }
  // wrapping width: measure again at the exact content width
  if (wrapContent) {
    if (contentWidth > 0) {
      // Width shrinks to padding plus content width but never grows; example AT_MOST 500, padding
      // 10 each side and widest child 200 give 220.
      width = Math.min(width, getPaddingLeft() + contentWidth + getPaddingRight());
    }
    // The second pass is EXACTLY, so it does not recurse again and sets the measured size itself.
    measureLayout(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), heightMeasureSpec);
    return;
  }
  // Height is clamped so a negative exact or styled height cannot reach setMeasuredDimension.
  setMeasuredDimension(width, Math.max(0, height));
}

@Override
public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
  // Rects are relative to this view; gone children have no entry and are not laid out here.
  for (Map.Entry<View, Rect> entry : positions.entrySet()) {
    Rect value = entry.getValue();
    entry.getKey().layout(value.left, value.top, value.right, value.bottom);
  }
}

@Override
public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
  measureLayout(widthMeasureSpec, heightMeasureSpec);
}

/**
 * Places one flex line from left to right, starting at the padding and offset by justify-content;
 * lineWidth already includes the gaps. A line wider than the space gets a negative shift for
 * center and end.
 */
public final void placeFlex(List<View> line, int top, int available, int lineWidth, int lineHeight, int gap) {
  int childTop;
  int left = getPaddingLeft();
  String justifyContent = this.style.optString("justify-content");
  if (justifyContent.equals("center")) {
    left += (available - lineWidth) / 2;
  }
  else if (justifyContent.equals("end") || justifyContent.equals("flex-end")) {
    left += available - lineWidth;
  }
  if (justifyContent.equals("space-between") && line.size() > 1) {
    // Leftover space is spread evenly between items: available 300, lineWidth 240 and 3 items add
    // 30 to each gap.
    gap += Math.max(0, (available - lineWidth) / (line.size() - 1));
  }
  for (View next : line) {
    JSONObject style = style(next);
    int childLeft = left + margin(style, "left", available);
    if (this.style.optString("align-items").equals("center")) {
      // Centering uses the measured height inside lineHeight and ignores the item's vertical
      // margins.
      childTop = top + ((lineHeight - next.getMeasuredHeight()) / 2);
    }
    else {
      childTop = top + margin(style, "top", available);
    }
    this.positions.put(next, new Rect(childLeft, childTop, next.getMeasuredWidth() + childLeft, next.getMeasuredHeight() + childTop));
    // Next item starts after this one's right margin and the possibly widened gap.
    left = childLeft + next.getMeasuredWidth() + margin(style, "right", available) + gap;
  }
}

public final JSONObject style(View view) {
  // A view without a definition, or a definition without a style object, yields a fresh empty
  // object, so lookups return defaults and anything written to it is lost.
  JSONObject definition = this.owner.definitions.get(view);
  if (definition == null) {
    return new JSONObject();
  }
  return definition.optJSONObject("style") == null ? new JSONObject() : definition.optJSONObject("style");
}
}
