/*
 * Renders a JSON tree of web-style nodes (type, props, children, events, id) as native Android
 * views, and keeps those views across renders by node id. render passes the tree's children to
 * build. build maps each node to a widget kind, creates or reuses an Entry, updates it from the
 * node's props and builds its children recursively. A topbar node is moved into the chrome strip,
 * and floating nodes (dialogs, assistant, loading, identity link) go into the overlay layer; sync
 * then puts each parent's children into the wanted order. User input goes back to the model as
 * named events carrying the node id. The applying flag and each entry's updating flag stop the
 * renderer's own writes from being echoed back as events.
 */
package com.rallefen.android.validation;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class BusinessModelView extends FrameLayout {
  /**
   * Shared palette as ARGB ints: INK for text, MUTED for hints, LINE for borders, PAPER for
   * surfaces, BRAND for checkbox tint.
   */
  static final int INK = 0xff172d29;
  static final int MUTED = 0xff6b7c77;
  static final int LINE = 0xffdce6e1;
  static final int PAPER = 0xffffffff;
  static final int BRAND = 0xff087d70;
  final BusinessModel model;
  final Activity activity;
  final ScrollView scroll;
  final LinearLayout content;
  final FrameLayout chrome;
  final FrameLayout overlays;
  final TextView status;
  final MlmUi design;
  /**
   * Keyed by node id and kept across renders, so a node keeps its native view and that view's
   * state. Ids that a render does not reach are pruned at the end of render.
   */
  final Map<Integer, Entry> entries = new HashMap<>();
  /**
   * Ids built during the current render. It is cleared at its start and read by releaseEntry.
   */
  final Set<Integer> visited = new HashSet<>();
  /**
   * Floating nodes set aside during the content pass. They are built into the overlay layer later
   * in the same render.
   */
  final ArrayList<JSONObject> floating = new ArrayList<>();
  /**
   * Tree of the last render. back(), label targets and the input sequence check all read it.
   */
  JSONObject current;
  JSONObject headerNode;
  /**
   * Stays empty until the first render names a screen; render skips the fade-in while it is empty.
   */
  String screenIdentity = "";
  /**
   * True while render runs. Listeners check it so that programmatic changes to widgets send no
   * events.
   */
  boolean applying;
  /**
   * Rises by one with each local text change. The value goes out with onChange and is stored in
   * the entry's localInput, so an older render cannot overwrite newer typing.
   */
  int inputSequence;
  /**
   * Recomputed at each render from whether the tree holds the class "runtime-sidebar collapsed";
   * it switches buttons to icon glyphs and narrows module cells.
   */
  boolean runtimeCollapsed;
  /**
   * Last viewport size in dp sent to the script side, so that an unchanged size is not sent again.
   */
  int lastWidth;
  int lastHeight;

  /**
   * Stacks four layers in add order, and later children draw above earlier ones: the scrolling
   * content, then the chrome strip, then the overlays, then the status banner on top.
   */
  public BusinessModelView(BusinessModel model) {
    super(model.flow.activity);
    this.model = model;
    activity = model.flow.activity;
    design = new MlmUi(this);
    setBackgroundColor(0xfff3f6f4);
    scroll = new ScrollView(activity);
    scroll.setFillViewport(true);
    scroll.setClipToPadding(false);
    content = new LinearLayout(activity);
    content.setOrientation(LinearLayout.VERTICAL);
    content.setPadding(dp(16), dp(12), dp(16), dp(72));
    scroll.addView(
        content, new FrameLayout.LayoutParams(-1, -2));
    var scrollParams =
        new LayoutParams(-1, -1);
    // Placeholder offset until the chrome has been measured; adjustScrollTop then replaces it with
    // the chrome's real height.
    scrollParams.topMargin = dp(58);
    addView(scroll, scrollParams);
    chrome = new FrameLayout(activity);
    chrome.setBackgroundColor(0xfff3f6f4);
    addView(chrome, new LayoutParams(-1, -2));
    chrome.addOnLayoutChangeListener(this::adjustScrollTop);
    overlays = new FrameLayout(activity);
    addView(overlays, new LayoutParams(-1, -1));
    status = text(16, INK);
    status.setPadding(dp(20), dp(28), dp(20), dp(20));
    status.setBackgroundColor(PAPER);
    addView(status, new LayoutParams(-1, -2));
    addOnLayoutChangeListener(this::onRootLayoutChange);
  }

  // Keeps the scrolling content below the chrome's measured height.
  private void adjustScrollTop(
      View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
    // A zero height is ignored, so an empty chrome keeps the last margin. For example, a chrome
    // that lays out 180 px tall sets the scroll's top margin to 180.
    var height = bottom - top;
    var params = (LayoutParams) scroll.getLayoutParams();
    if (height > 0 && params.topMargin != height) {
      params.topMargin = height;
      scroll.setLayoutParams(params);
    }
  }

  private void onRootLayoutChange(
      View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
    // Reacts only to size changes, not to moves. The rerender is posted so that it runs after the
    // current layout pass and not inside it.
    if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
      viewport();
      if (current != null) post(this::rerender);
    }
  }

  /**
   * Running render again on the same tree re-evaluates the width-dependent choices: narrow-screen
   * hiding, launcher clamps and dialog sizes. The focused editor is then revealed again, since the
   * new layout may have covered it.
   */
  private void rerender() {
    render(current);
    var focus = activity.getCurrentFocus();
    if (focus instanceof EditText) post(() -> revealEditor(focus));
  }

  /**
   * Reads the arguments as alternating keys and values; for example object("key", "Escape") yields
   * {"key":"Escape"}. An odd count or a key that is not a String throws, and the exception is
   * swallowed.
   */
  public static JSONObject object(Object... pairs) {
    var result = new JSONObject();
    try {
      for (int index = 0; index < pairs.length; index += 2) result.put((String) pairs[index], pairs[index + 1]);
    } catch (Exception ignored) {
      // Pairs added before a malformed one are kept.
    }
    return result;
  }

  /**
   * Handles a back press in priority order: an open assistant panel gets an Escape key, then a
   * backdrop dialog gets a click on its dismiss button, then a button with the first fixed label
   * in the current tree, then the configuration target. Returns false when none applies, so the
   * caller can handle back itself.
   */
  public final boolean back() {
    for (var node : floating) {
      if (cls(node).contains("mlm-assistant-panel")) {
        send(node.optInt("id"), "onKeyDown", object("key", "Escape"));
        return true;
      }
    }
    for (var node : floating) {
      if (!cls(node).contains("modal-backdrop") && !cls(node).contains("dialog-backdrop")) continue;
      // Two dismiss labels are tried in order; a backdrop with neither falls through to the next
      // backdrop.
      var dismiss = find(node, "\u53d6\u6d88");
      if (dismiss == null) dismiss = find(node, "\u5173\u95ed");
      if (dismiss != null) {
        send(dismiss.optInt("id"), "onClick", new JSONObject());
        return true;
      }
    }
    var app = find(current, "\u8fd4\u56de App");
    if (app != null) {
      send(app.optInt("id"), "onClick", new JSONObject());
      return true;
    }
    var target = find(current, "\u8fd4\u56de\u914d\u7f6e");
    // The list button is used only when the page also has the button with the preview label.
    if (target == null && find(current, "\u4fdd\u5b58\u5e76\u751f\u6210\u514d\u8d39\u9884\u89c8") != null)
      target = find(current, "\u2039 \u9879\u76ee\u5217\u8868");
    if (target != null) {
      send(target.optInt("id"), "onClick", new JSONObject());
      return true;
    }
    return false;
  }

  /**
   * The order of passes matters. The content pass collects headerNode and the floating nodes, the
   * chrome and overlay passes build those, and only after all three is visited complete enough for
   * pruning. Any exception goes to model.fail, and applying is reset in every case.
   */
  public final void render(JSONObject node) {
    if (node == null) return;
    current = node;
    runtimeCollapsed = containsClass(node, "runtime-sidebar collapsed");
    applying = true;
    // Per-render collections start empty, so diverted nodes and visited ids reflect only this
    // tree.
    visited.clear();
    floating.clear();
    headerNode = null;
    status.setVisibility(GONE);
    try {
      var roots = new ArrayList<View>();
      var children = node.optJSONArray("children");
      for (int index = 0; children != null && index < children.length(); index += 1) {
        // chrome=false lets build move topbar and floating nodes aside instead of rendering them
        // inline.
        var view = build(children.getJSONObject(index), false);
        if (view != null) roots.add(view);
      }
      sync(content, roots);
      var chromeRoots = new ArrayList<View>();
      if (headerNode != null) {
        // chrome=true makes the header build in place instead of being moved aside again.
        var view = build(headerNode, true);
        if (view != null) {
          view.setLayoutParams(new LayoutParams(-1, -2));
          chromeRoots.add(view);
        }
      }
      sync(chrome, chromeRoots);
      // Sorts by layer so later overlays draw on top: launcher 0, other floating nodes 1,
      // assistant panel 2, loading 3.
      floating.sort(Comparator.comparingInt(this::layerOf));
      if (floating.stream().anyMatch(this::isBackdrop)) {
        // When a dialog backdrop or a loading overlay is present, the identity link is left out of
        // this render.
        floating.removeIf(this::isIdentityLink);
      }
      var overlayRoots = new ArrayList<View>();
      // Iterates over a copy because building a floating node's children with chrome=false can
      // append nested floating nodes to the list. Nodes appended that way are not built in this
      // loop.
      for (var detached : new ArrayList<>(floating)) {
        var view = build(detached, true);
        if (view == null) continue;
        var cls = cls(detached);
        var params = new LayoutParams(-1, -2);
        params.gravity = Gravity.TOP;
        // The identity link becomes a 40dp pill in the bottom-left corner at its natural width.
        if (isIdentityLink(detached)) {
          params.width = -2;
          params.height = dp(40);
          params.gravity = Gravity.BOTTOM | Gravity.LEFT;
          params.leftMargin = dp(8);
          params.bottomMargin = dp(8);
        } else if (cls.contains("mlm-assistant-launcher")) {
          var style = props(detached).optJSONObject("style");
          params.width = -2;
          params.height = dp(44);
          var margin = dp(8);
          // The launcher's left and top come from its style in dp and are clamped into the screen.
          // Example at density 3 on a 1080 px wide view that is not yet measured: maxLeft = 1080 -
          // 498 - 24 = 558, and a style left of 300 (900 px) is clamped to 558.
          var maxLeft = getWidth() - (view.getWidth() > 0 ? view.getWidth() : dp(166)) - dp(8);
          params.leftMargin =
              Math.max(margin, Math.min(maxLeft, dp((float) (style == null ? 16 : style.optDouble("left", 16)))));
          var maxTop = getHeight() - dp(44) - dp(8);
          params.topMargin =
              Math.max(dp(8), Math.min(maxTop, dp((float) (style == null ? 16 : style.optDouble("top", 16)))));
        } else if (cls.contains("mlm-assistant-panel")) {
          params.width = -1;
          // The panel is anchored to the bottom. Its height is capped at 620dp and at the view
          // height minus 16dp.
          params.height = Math.min(getHeight() - dp(16), dp(620));
          params.gravity = Gravity.BOTTOM;
          params.setMargins(dp(8), dp(8), dp(8), dp(8));
        } else {
          params.height = -1;
          params.width = -1;
          // Backdrops are raised 6dp, which makes them draw above siblings that have no elevation.
          if (cls.contains("modal-backdrop") || cls.contains("dialog-backdrop"))
            view.setElevation(dp(6));
        }
        var entry = entries.get(detached.optInt("id"));
        // Hands the params and the tree's sequence number to the launcher's drag handler before
        // the params are applied.
        if (entry != null && entry.launcherDrag != null)
          entry.launcherDrag.layout(params, current.optInt("sequence"));
        view.setLayoutParams(params);
        overlayRoots.add(view);
      }
      sync(overlays, overlayRoots);
      // Runs after all three passes, so only entries that no pass reached are dropped.
      entries.entrySet().removeIf(this::releaseEntry);
      var identity = identity(node);
      // On a screen change the scroll is reset to the top. A fade from 0.65 to full alpha over 140
      // ms runs only when an earlier screen existed.
      if (!identity.equals(screenIdentity)) {
        var first = screenIdentity.isEmpty();
        screenIdentity = identity;
        scroll.scrollTo(0, 0);
        if (!first) {
          content.animate().cancel();
          content.setAlpha(0.65f);
          content.animate()
              .alpha(1)
              .setDuration(140)
              .start();
        }
      }
    } catch (Exception e) {
      model.fail(e);
    } finally {
      applying = false;
    }
  }

  // Drops entries not reached by the current render and stops their animations and playback.
  private boolean releaseEntry(Map.Entry<Integer, Entry> pair) {
    // Returning true removes the map entry. The view is not detached from its parent here.
    if (visited.contains(pair.getKey())) return false;
    pair.getValue().view.animate().cancel();
    if (pair.getValue().view instanceof VideoView) ((VideoView) pair.getValue().view).stopPlayback();
    return true;
  }

  /**
   * Lays out children left to right and wraps them into rows. In grid mode every cell gets an
   * equal column width. onMeasure records one Rect per child in cells, and onLayout replays them,
   * so layout depends on a measure pass having run for the same children.
   */
  public final class Flow extends ViewGroup {
    String group;
    boolean grid;
    boolean singleColumn;
    /**
     * Smallest cell width in dp used to decide how many columns fit.
     */
    int minCell;
    int maxColumns;
    final ArrayList<Rect> cells = new ArrayList<>();
    public Flow(Context context) {
      super(context);
      group = "";
      minCell = 220;
      maxColumns = 3;
    }
    /**
     * Called on each build of a Flow entry, so its settings follow class changes. Example:
     * "metric-row" gives grid mode, minCell 135 and up to 4 columns.
     */
    public final void configure(String value) {
      group = value;
      grid = value.contains("grid")
          || value.equals("metric-row")
          || value.equals("admin-metrics")
          || value.equals("model-options")
          || value.equals("runtime-module");
      singleColumn = false;
      minCell = value.equals("project-grid") ? 270 : value.equals("model-options") ? 260 : 220;
      maxColumns = 3;
      if (value.equals("metric-row") || value.equals("admin-metrics")) {
        minCell = 135;
        maxColumns = 4;
      }
      if (value.equals("runtime-module")) {
        // Collapsed modules fit up to 8 narrow 44dp icon cells per row; expanded ones fit 2 cells
        // of at least 120dp.
        minCell = runtimeCollapsed ? 44 : 120;
        maxColumns = runtimeCollapsed ? 8 : 2;
      }
    }
    @Override
    public final void onMeasure(int widthSpec, int heightSpec) {
      var width = MeasureSpec.getSize(widthSpec);
      var horizontalPadding = getPaddingLeft() + getPaddingRight();
      var gap = dp(8);
      var available = Math.max(1, width - horizontalPadding);
      // Columns are the count of minCell-wide cells plus gaps that fit, capped by maxColumns and
      // by the child count. At density 2 with 1000 px available: (1000 + 16) / (440 + 16) = 2
      // columns.
      var columns = singleColumn
          ? 1
          : Math.max(
              1,
              Math.min(
                  Math.min(maxColumns, Math.max(1, getChildCount())),
                  (available + gap) / (dp(minCell) + gap)));
      // Metric groups never show three columns; three becomes two, so four metrics form a 2 by 2
      // block.
      if ((group.equals("metric-row") || group.equals("admin-metrics")) && columns == 3)
        columns = 2;
      var y = getPaddingTop();
      var x = 0;
      var rowHeight = 0;
      var measuredWidth = 0;
      cells.clear();
      for (var index = 0; index < getChildCount(); index += 1) {
        var child = getChildAt(index);
        if (child.getVisibility() == GONE) {
          // Gone children get an empty Rect, so that cells stays index-aligned with the children
          // for onLayout.
          cells.add(new Rect());
          continue;
        }
        var params = child.getLayoutParams();
        var spanFull = grid && fullRow(child);
        // A grid cell gets an equal share after the gaps, for example (1000 - 16) / 2 = 492 px for
        // two columns. A full-row child gets everything. Outside a grid, a fixed width is capped
        // to the available space.
        var childLimit =
            grid
                ? spanFull ? available : Math.max(1, (available - gap * (columns - 1)) / columns)
                : params.width >= 0 ? Math.min(params.width, available) : available;
        // Grid cells, fixed widths and MATCH_PARENT are measured exactly; WRAP_CONTENT children
        // get an upper bound only.
        var exact = grid || params.width >= 0 || params.width == ViewGroup.LayoutParams.MATCH_PARENT;
        var childMode = exact ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST;
        // Give the trailing action its natural width first; the title receives the remainder.
        if (!grid && (group.equals("topbar") || group.equals("dialog-header")) && index == 0 && getChildCount() > 1) {
          var action = getChildAt(getChildCount() - 1);
          action.measure(MeasureSpec.makeMeasureSpec(available / 2, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
          // Example: 1000 px available and a 200 px action leave 1000 - 200 - 16 = 784 px for the
          // title, never less than 80dp.
          childLimit = Math.max(dp(80), available - action.getMeasuredWidth() - gap);
          childMode = MeasureSpec.AT_MOST;
        }
        // On wide layouts the heading gets a fixed column and the next child the rest of the row.
        if (group.equals("section-header") && available >= dp(500)) {
          // x is the offset already used on the row, so the second child gets what is left beside
          // the heading.
          childLimit = index == 0 ? dp(160) : Math.max(1, available - x);
          childMode = index == 0 ? MeasureSpec.AT_MOST : MeasureSpec.EXACTLY;
        }
        // The field takes the width left after a fixed suffix slot.
        if (group.equals("input-with-suffix") && index == 0) {
          childLimit = Math.max(dp(56), available - dp(42));
          childMode = MeasureSpec.EXACTLY;
        }
        child.measure(MeasureSpec.makeMeasureSpec(childLimit, childMode), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        var childWidth = child.getMeasuredWidth();
        var childHeight = child.getMeasuredHeight();
        // Zero-sized children take no place and add no gap.
        if (childWidth == 0 || childHeight == 0) {
          cells.add(new Rect());
          continue;
        }
        // Wraps when the row already holds something and the child spans the full row or would
        // overflow. The first child on a row never wraps, even when it is too wide.
        if (x > 0 && (spanFull || x + childWidth > available)) {
          y += rowHeight + gap;
          x = 0;
          rowHeight = 0;
        }
        // Rects are relative to this view and include the left padding.
        cells.add(new Rect(getPaddingLeft() + x, y, getPaddingLeft() + x + childWidth, y + childHeight));
        x += childWidth + gap;
        // Tracks the widest row without its trailing gap.
        measuredWidth = Math.max(measuredWidth, x - gap);
        rowHeight = Math.max(rowHeight, childHeight);
      }
      if (group.equals("metric-row") || group.equals("admin-metrics") || group.equals("project-grid") || group.equals("model-options")) {
        // Stretch every cell to the tallest cell of its row.
        var rowBottoms = new HashMap<Integer, Integer>();
        // Rows are keyed by top edge, since every cell placed on a row shares the same y.
        for (var cell : cells) {
          if (!cell.isEmpty())
            rowBottoms.put(cell.top, Math.max(rowBottoms.getOrDefault(cell.top, 0), cell.bottom));
        }
        for (var cell : cells) {
          if (!cell.isEmpty()) cell.bottom = rowBottoms.get(cell.top);
        }
      }
      // With an exact spec the full width is kept; otherwise the view shrinks to its widest row
      // plus padding.
      var finalWidth = MeasureSpec.getMode(widthSpec) == MeasureSpec.EXACTLY
          ? width
          : Math.min(width, measuredWidth + horizontalPadding);
      // y is the top of the last row, so adding rowHeight gives the content bottom. With no
      // children this is just the top padding.
      var height = y + rowHeight;
      setMeasuredDimension(finalWidth, height + getPaddingBottom());
    }
    /**
     * Finds the child's entry through the "mlm-<id>" tag that build sets, for example "mlm-42"
     * maps to entry 42. Labels in a runtime module, the exact class "wide" and classes containing
     * " span-full" take a whole row.
     */
    public final boolean fullRow(View view) {
      var tag = view.getTag();
      Entry entry = null;
      if (tag instanceof String value && value.startsWith("mlm-"))
        entry = entries.get(Integer.parseInt(value.substring(4)));
      return entry != null && ((group.equals("runtime-module") && entry.node.optString("type").equals("label")) || cls(entry.node).equals("wide") || cls(entry.node).contains(" span-full"));
    }
    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
      // Bounded by cells.size() as well, in case the child count changed since the last measure.
      for (int index = 0; index < getChildCount() && index < cells.size(); index++) {
        var cell = cells.get(index);
        var child = getChildAt(index);
        // The last child of a topbar or dialog header keeps its measured width but is pinned to
        // the inner right edge.
        if ((group.equals("topbar") || group.equals("dialog-header")) && index == getChildCount() - 1 && !cell.isEmpty()) {
          var rightEdge = right - left - getPaddingRight();
          child.layout(rightEdge - cell.width(), cell.top, rightEdge, cell.bottom);
        } else
          child.layout(cell.left, cell.top, cell.right, cell.bottom);
      }
    }
    @Override
    public final ViewGroup.LayoutParams generateDefaultLayoutParams() {
      return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
  }
  /**
   * Returns null for nodes that produce no view, and callers skip those. Steps in order: filter,
   * move aside, choose a kind, create or reuse the entry, update it by kind, build its children,
   * wire listeners, decorate.
   */
  public final View build(JSONObject node, boolean chrome) throws IOException, JSONException {
    // A hidden flag on either the node or its props removes the node and its whole subtree.
    if (node == null || node.optBoolean("hidden") || props(node).optBoolean("hidden"))
      return null;
    // getInt throws when the node has no id; render catches this and passes it to model.fail.
    var id = node.getInt("id");
    var type = node.optString("type");
    var cls = cls(node);
    var props = props(node);
    // Loading scaffolds are not rendered as native views.
    if (cls.equals("loading") || cls.startsWith("loading ")) return null;
    if (type.equals("video") && cls.equals("loading-video")) return null;
    // Whitespace-only text nodes are not rendered.
    if (type.equals("#text") && node.optString("text").isBlank())
      return null;
    // Hidden on narrow screens.
    if (widthDp() < 768
        && (Set.of("breadcrumbs", "environment", "identity-switcher").contains(cls)
            || cls.equals("icon-button")
                && props.optString("title").equals("系统设置"))) return null;
    // Options and SVG shapes are not rendered as separate views.
    if (type.equals("option")|| type.equals("svg")|| Set.of("path", "circle", "line", "rect", "polyline", "polygon").contains(type)) return null;
    // Outside the chrome pass, a topbar is only recorded. When there are several, the last one
    // seen is the one built.
    if (cls.equals("topbar") && !chrome) {
      headerNode = node;
      return null;
    }
    if (isFloating(cls) && !chrome) {
      floating.add(node);
      return null;
    }
    // Marked only after the filters above, so nodes skipped there lose their entries at the end of
    // the render.
    visited.add(id);
    var checkbox =
        type.equals("input")
            && (props.optString("type").equals("checkbox")
                || props.optString("type").equals("radio"));
    // Map the node to the kind of native widget that represents it.
    var kind =
        cls.equals("page")
            ? "project-home"
            : cls.startsWith("runtime-sidebar")
                ? "sidebar"
                : cls.equals("runtime-brand") || cls.equals("admin-user")
                    ? "text"
                    : cls.equals("chart")
                        ? "chart"
                        : cls.equals("runtime-shell")
                            ? "workspace"
            : type.equals("nav") && cls.isEmpty() ? "runtime-nav"
                : cls.equals("dialog")
                    ? "dialog-surface"
                    : cls.equals("model-options") || cls.equals("dialog-form")
                        ? "dialog-body"
                        : cls.equals("metric")
                                || cls.equals("metric-card")
                                || cls.equals("admin-metric")
                                || cls.startsWith("admin-metric ")
                            ? "text"
                            : props.has("dangerouslySetInnerHTML")
                                ? "markdown"
                                : cls.equals("loading") || cls.startsWith("loading ")
                                    ? "loading"
                                    : cls.equals("mlm-assistant-log")
                                        ? "scroll"
                                        : checkbox
                                            ? "check"
                                            : type.equals("input") || type.equals("textarea")
                                                ? "edit"
                                                : type.equals("select")
                                                    ? "select"
                                                    : type.equals("button") || type.equals("a") || type.equals("summary")
                                                        ? "button"
                                                        : type.equals("video")
                                                            ? "video"
                                                            : type.equals("table")
                                                                ? "table"
                            : cls.contains("modal-backdrop") || cls.contains("dialog-backdrop")
                ? "modal"
                : cls.contains("mlm-assistant-panel") ? "assistant-scroll" : type.equals("#text")
                        ? "text"
                        : inlineChildren(node) && !Set.of("form", "nav", "main", "aside").contains(type)
                        ? "text"
                        : "group";
    // A text node with no visible text is dropped unless it carries HTML.
    if (kind.equals("text") && plain(node).isBlank() && !props.has("dangerouslySetInnerHTML"))
      return null;
    Entry entry = entries.get(id);
    // A change of kind needs a different view class, so the old view is detached and a new entry
    // replaces it. Otherwise the existing view is reused.
    if (entry == null || !entry.kind.equals(kind)) {
      if (entry != null && entry.view.getParent() instanceof ViewGroup)
        ((ViewGroup) entry.view.getParent()).removeView(entry.view);
      entry = create(id, kind, type, cls);
      entries.put(id, entry);
    }
    entry.node = node;
    // Flow.fullRow reads this tag to map a child view back to its entry.
    entry.view.setTag("mlm-" + id);
    entry.view.setContentDescription(props.optString("aria-label", props.optString("title", null)));
    entry.view.setEnabled(!props.optBoolean("disabled"));
    entry.view.setAlpha(props.optBoolean("disabled") ? 0.45f : 1);
    // While updating is true, the entry's listeners ignore the values written below; it is cleared
    // at the end of build.
    entry.updating = true;
    if (kind.equals("chart")) ((MlmUi.Bars) entry.view).update(node);
    else if (kind.equals("markdown"))
      markdown(entry, props.optJSONObject("dangerouslySetInnerHTML").optString("__html"));
    else if (kind.equals("text") || kind.equals("button")) {
      var view = (TextView) entry.view;
      CharSequence display = display(node);
      // Collapsed sidebar buttons that have a title show an icon glyph instead of their text;
      // launchers are excluded.
      if (runtimeCollapsed && type.equals("button") && props.has("title") && !cls.contains("launcher")) display = icon(node);
      if (cls.equals("icon-button")) display = icon(node);
      else if (cls.equals("toggle") || cls.equals("toggle on")) display = "";
      // A blank button falls back to its aria-label, then its title, then a glyph from icon().
      if (display.toString().isBlank() && kind.equals("button"))
        display = props.optString("aria-label", props.optString("title", icon(node)));
      if (props.has("dangerouslySetInnerHTML")) {
        display =
            Html.fromHtml(
                props.getJSONObject("dangerouslySetInnerHTML").optString("__html"), Html.FROM_HTML_MODE_LEGACY);
        // HTML content is set on every build; plain text is set only when it differs, which keeps
        // the existing text object when nothing changed.
        view.setText(display);
      } else if (!view.getText().toString().equals(display)) view.setText(display);
      // Concatenates the inputs that affect styling, for example "button|primary|false|false".
      // styleText runs only when this key changes.
      var style =
          type
              + "|"
              + cls
              + "|"
              + props(node).optBoolean("aria-pressed")
              + "|"
              + runtimeCollapsed;
      if (!style.equals(entry.styleKey)) {
        styleText(view, node, kind);
        entry.styleKey = style;
      }
    } else if (kind.equals("edit")) {
      var edit = (EditText) entry.view;
      var value =
          props.has("value") ? String.valueOf(props.opt("value")) : props.optString("defaultValue");
      // JSON null turns into the text "null" through valueOf, so it is mapped to an empty field.
      if (value.equals("null")) value = "";
      // defaultValue is applied once; a controlled value replaces the text only when no newer
      // local input is still waiting for its render.
      if ((props.has("value") || !entry.initialValueSet) && !edit.getText().toString().equals(value)
          && current.optInt("sequence") >= entry.localInput) {
        var selection = edit.getSelectionStart();
        edit.setText(value);
        // The cursor is kept but clamped to the new length; a cursor at 10 in a new 6-character
        // value moves to 6.
        edit.setSelection(Math.max(0, Math.min(selection, value.length())));
      }
      entry.initialValueSet = true;
      if (type.equals("textarea")) {
        // Lines follow the rows prop, with at least 2 minimum lines and at least 3 maximum lines;
        // rows=1 gives 2 and 3.
        edit.setMinLines(Math.max(2, props.optInt("rows", 3)));
        edit.setMaxLines(Math.max(3, props.optInt("rows", 3)));
      }
      edit.setHint(props.optString("placeholder"));
      edit.setHintTextColor(MUTED);
      if (event(node, "onKeyDown")) {
        edit.setImeOptions(EditorInfo.IME_ACTION_SEND);
        // The keyboard's send action is reported as an Enter keydown without shift, carrying
        // whether composition is still active.
        edit.setOnEditorActionListener(
            (editor, actionId, key) -> {
              if (actionId == EditorInfo.IME_ACTION_SEND) {
                send(
                    id,
                    "onKeyDown",
                    object(
                        "key",
                        "Enter",
                        "shiftKey",
                        false,
                        "isComposing",
                        BaseInputConnection.getComposingSpanStart(edit.getText()) >= 0));
                return true;
              }
              return false;
            });
      }
      // readOnly disables the field just as disabled does.
      edit.setEnabled(
          !props.optBoolean("disabled") && !props.optBoolean("readOnly"));
      var maxLength = props.optInt("maxLength", 0);
      // A positive maxLength installs a length filter; otherwise any earlier filter is cleared.
      edit.setFilters(
          maxLength > 0
              ? new InputFilter[] {new InputFilter.LengthFilter(maxLength)}
              : new InputFilter[0]);
    } else if (kind.equals("check"))
      ((CheckBox) entry.view)
          .setChecked(props.optBoolean("checked", props.optBoolean("defaultChecked")));
    else if (kind.equals("select")) {
      var select = (Spinner) entry.view;
      var optionsNode = node.optJSONArray("children");
      var labels = new ArrayList<String>();
      var values = new ArrayList<String>();
      // Collects options at any depth, so options nested in groups are included in document order.
      options(optionsNode, labels, values);
      var key = values.toString() + labels;
      // The adapter is rebuilt only when the values or labels change. This keeps the current
      // selection across renders.
      if (!key.equals(select.getTag(R.id.mlm_option_key))) {
        var adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, labels) {
          @Override
          public View getView(int position, View convertView, ViewGroup parent) {
            var item = (TextView) super.getView(position, convertView, parent);
            item.setTextColor(INK);
            item.setTextSize(15);
            item.setMaxLines(2);
            item.setPadding(dp(10), dp(8), dp(24), dp(8));
            return item;
          }
        };
        select.setAdapter(adapter);
        select.setTag(R.id.mlm_option_key, key);
      }
      // Refreshed on every render because the selection listener reads the values from this tag.
      select.setTag(R.id.mlm_option_values, values);
      var selected = values.indexOf(props.optString("value"));
      // A value with no matching option leaves the current selection as it is.
      if (selected >= 0 && select.getSelectedItemPosition() != selected)
        select.setSelection(selected, false);
    } else if (kind.equals("video")) {
      var video = (VideoView) entry.view;
      // The tag marks a VideoView as set up, so the source and listeners are attached once per
      // view.
      if (video.getTag(R.id.mlm_option_key) == null) {
        var file = new File(activity.getCacheDir(), "mlm-entry.mp4");
        // The bundled clip is copied to the cache only when no file exists there; later views
        // reuse that file.
        if (!file.isFile()) {
          try (var input = activity.getAssets().open("business-model/entry.mp4");
              OutputStream output = new FileOutputStream(file)) {
            var buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
          }
        }
        video.setVideoURI(Uri.fromFile(file));
        video.setTag(R.id.mlm_option_key, "ready");
        video.setOnCompletionListener(player -> model.event(id, "onEnded", null));
        video.setOnErrorListener(
            (player, what, extra) -> {
              model.event(id, "onError", null);
              // Returning true marks the error as handled, so VideoView shows no error dialog of
              // its own.
              return true;
            });
        video.setOnPreparedListener((MediaPlayer player) -> loopVideo(props, video, player));
      }
    }
    if (kind.equals("loading") && cls.contains("is-leaving")
        && !entry.styleKey.equals("leaving")) {
      entry.styleKey = "leaving";
      entry.view.animate().alpha(0).setDuration(900).start();
    }
    if (entry.view instanceof Flow) ((Flow) entry.view).configure(cls);
    // Only kinds created with a children group recurse; leaf widgets ignore their node's children.
    if (entry.children != null) {
      var built = new ArrayList<View>();
      var childArray = node.optJSONArray("children");
      for (int index = 0; childArray != null && index < childArray.length(); index += 1) {
        var childNode = childArray.optJSONObject(index);
        // A closed details element builds only its summary child.
        if (type.equals("details") && !entry.detailsOpen && !childNode.optString("type").equals("summary"))
          continue;
        var view = build(childNode, false);
        if (view != null) {
          layoutChild(view, childArray.optJSONObject(index), node);
          built.add(view);
        }
      }
      sync(entry.children, built);
    }
    // Click-capable nodes forward taps through onNodeClick. Other views have their listener
    // cleared, except button kinds and AdapterViews, since an AdapterView throws on
    // setOnClickListener.
    if (event(node, "onClick")
        || type.equals("a")
        || type.equals("button"))
      entry.view.setOnClickListener(v -> onNodeClick(id, v));
    else if (!kind.equals("button") && !(entry.view instanceof AdapterView))
      entry.view.setOnClickListener(null);
    if (type.equals("details")) {
      // Summary entries already exist because the children were built above. Their click toggles
      // the owning details entry.
      var owner = entry;
      var details = node.optJSONArray("children");
      for (int i = 0; details != null && i < details.length(); i++) {
        var summary = details.optJSONObject(i);
        if (summary != null && summary.optString("type").equals("summary")) {
          var summaryEntry = entries.get(summary.optInt("id"));
          if (summaryEntry != null) summaryEntry.view.setOnClickListener(v -> toggleDetails(owner, v));
        }
      }
    }
    if (type.equals("label")) {
      // A label targets its first nested control, else the element whose HTML id matches htmlFor.
      // The target's entry must already exist, so it has to be built earlier in the tree or by an
      // earlier render.
      var target =
          firstControl(node) != null
              ? firstControl(node)
              : props.has("htmlFor") ? findHtmlId(current, props.optString("htmlFor")) : null;
      if (target != null) {
        var targetEntry = entries.get(target.optInt("id"));
        if (targetEntry != null) entry.view.setOnClickListener(v -> activateControl(targetEntry, v));
      }
    }
    // The touch listener is attached once per entry, even though build runs on every render.
    if (event(node, "onPointerDown") && !entry.pointerAttached) {
      pointer(entry, id);
      entry.pointerAttached = true;
    }
    design.decorate(entry, node);
    entry.updating = false;
    return entry.view;
  }

  private static void loopVideo(JSONObject props, VideoView video, MediaPlayer player) {
    // Looping follows the props captured when the video was first set up.
    player.setLooping(props.optBoolean("loop"));
    video.start();
  }

  public final String cls(JSONObject node) {
    return props(node).optString("className");
  }

  /**
   * Runs a named command on the entry with the given id; unknown ids and unknown names do nothing.
   * "scroll" walks up to the nearest ScrollView ancestor and scrolls it to the bottom.
   */
  public final void command(String name, JSONObject args) {
    var entry = entries.get(args.optInt("id"));
    if (entry == null) return;
    if (name.equals("focus")) {
      entry.view.requestFocus();
      if (entry.view instanceof EditText)
        ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
            .showSoftInput(entry.view, InputMethodManager.SHOW_IMPLICIT);
    } else if (name.equals("video") && entry.view instanceof VideoView) {
      if (args.optString("action").equals("play")) ((VideoView) entry.view).start();
      else ((VideoView) entry.view).pause();
    } else if (name.equals("scroll")) {
      var view = entry.view;
      while (view != null && !(view instanceof ScrollView))
        view = view.getParent() instanceof View ? (View) view.getParent() : null;
      if (view instanceof ScrollView) ((ScrollView) view).fullScroll(View.FOCUS_DOWN);
    }
  }

  /**
   * Depth-first search for an exact className match; a class merely containing the name does not
   * count.
   */
  public final boolean containsClass(JSONObject node, String name) {
    if (node == null) return false;
    if (cls(node).equals(name)) return true;
    var children = node.optJSONArray("children");
    for (int index = 0; children != null && index < children.length(); index += 1)
      if (containsClass(children.optJSONObject(index), name)) return true;
    return false;
  }

  /**
   * The assistant launcher gets its drag handler. Any other node gets a listener that reports
   * positions in dp as clientX and clientY; for example a raw x of 300 at density 2 is sent as
   * 150.
   */
  public final void pointer(Entry entry, int id) {
    if (cls(entry.node).contains("mlm-assistant-launcher"))
      entry.view.setOnTouchListener(entry.launcherDrag = new MlmLauncherDrag(this, entry, id));
    else entry.view
        .setOnTouchListener(
            new View.OnTouchListener() {
              float x;
              float y;
              boolean dragged;
              @Override
              public boolean onTouch(View target, MotionEvent event) {
                var envelope =
                    object(
                        "clientX",
                        event.getRawX()
                                / getResources().getDisplayMetrics().density,
                    "clientY",
                    event.getRawY()
                            / getResources().getDisplayMetrics().density);
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                  x = event.getRawX();
                  y = event.getRawY();
                dragged = false;
                  send(id, "onPointerDown", envelope);
                } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                  // Once the pointer has moved more than 6dp from the down point, the gesture
                  // stays marked as a drag.
                  dragged |= Math.hypot(event.getRawX() - x, event.getRawY() - y) > dp(6);
                  send(id, "onPointerMove", envelope);
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                  send(id, "onPointerUp", envelope);
                  // The listener consumes every event, so normal click detection never runs; a
                  // release without a drag triggers the click by hand.
                  if (!dragged) target.performClick();
                } else if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                  send(id, "onPointerCancel", envelope);
                }
                return true;
              }
            });
  }

  /**
   * Builds the native view for a kind. Container kinds set entry.children to the group that
   * receives child views, and leaf kinds leave it null, which tells build not to recurse.
   */
  public final Entry create(int id, String kind, String type, String cls) {
    if (kind.equals("project-home")) {
      var home = design.new Home();
      var entry = new Entry(home, kind);
      entry.children = home;
      return entry;
    }
    if (kind.equals("sidebar")) {
      var sidebar = design.new Sidebar();
      var entry = new Entry(sidebar, kind);
      entry.children = sidebar;
      return entry;
    }
    if (kind.equals("workspace")) {
      var workspace = design.new Workspace();
      var entry = new Entry(workspace, kind);
      entry.children = workspace;
      return entry;
    }
    if (kind.equals("chart")) return new Entry(design.new Bars(), kind);
    // Navigation children go into a vertical list inside the navigation view, not into the view
    // itself.
    if (kind.equals("runtime-nav")) {
      var navigation = design.new Navigation();
      var list = new LinearLayout(activity);
      list.setOrientation(LinearLayout.VERTICAL);
      navigation.addView(list, new FrameLayout.LayoutParams(-1, -2));
      var entry = new Entry(navigation, kind);
      entry.children = list;
      return entry;
    }
    if (kind.equals("dialog-surface")) {
      var dialog = design.new Dialog();
      var entry = new Entry(dialog, kind);
      entry.children = dialog;
      return entry;
    }
    if (kind.equals("dialog-body")) {
      var scrollView = new ScrollView(activity);
      // The model-options body is a grid Flow; any other dialog body is a vertical stack. Both
      // scroll.
      ViewGroup body; if (cls.equals("model-options")) { var flow = new Flow(activity); body = flow; flow.configure(cls);} else { var linear = new LinearLayout(activity); body = linear; linear.setOrientation(LinearLayout.VERTICAL); }
      scrollView.addView(
          body,
          new FrameLayout.LayoutParams(-1, -2));
      var entry = new Entry(scrollView, kind);
      entry.children = body;
      return entry;
    }
    if (kind.equals("edit")) {
      var edit = new EditText(activity);
      edit.setTextColor(INK);
      edit.setTextSize(16);
      edit.setPadding(dp(10), dp(10), dp(10), dp(10));
      edit.setBackground(shape(PAPER, LINE, 8));
      edit.setMinimumHeight(dp(46));
      var multiline = type.equals("textarea");
      edit.setSingleLine(!multiline);
      edit.setGravity(Gravity.TOP | Gravity.START);
      if (multiline) {
        edit.setMinLines(3);
        edit.setMaxLines(8);
        edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
      }
      var entry = new Entry(edit, kind);
      edit.addTextChangedListener(
          new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence value, int start, int before, int count) {
              // Only user edits count. Each one gets the next sequence number, sends it with the
              // new value, and records it as this entry's latest local input.
              if (!entry.updating && !applying) {
                entry.localInput = ++inputSequence;
                send(id, "onChange", object("value", value.toString(), "sequence", inputSequence));
              }
            }
            @Override
            public void afterTextChanged(Editable value) {}
          });
      edit.setOnFocusChangeListener(
          (view, focused) -> {
            // Gaining focus schedules a reveal 220 ms later. Focus and blur events are sent only
            // when the node lists them.
            if (focused) postDelayed(() -> revealEditor(edit), 220);
            if (entry.node != null && event(entry.node, focused ? "onFocus" : "onBlur"))
              send(
                  id,
                  focused ? "onFocus" : "onBlur",
                  object("value", edit.getText().toString()));
          });
      edit.setOnKeyListener(
          (view, keyCode, event) -> {
            // Key presses are forwarded only when the node listens for onKeyDown. Enter and Escape
            // are sent by name and other keys by KeyEvent's code name.
            if (event.getAction() == KeyEvent.ACTION_DOWN
                && entry.node != null
                && event(entry.node, "onKeyDown")) {
              send(
                  id,
                  "onKeyDown",
                  object(
                      "key",
                      keyCode == KeyEvent.KEYCODE_ENTER
                          ? "Enter"
                      : keyCode == KeyEvent.KEYCODE_ESCAPE ? "Escape" : KeyEvent.keyCodeToString(keyCode),
                      "shiftKey",
                      event.isShiftPressed(),
                      "isComposing",
                      BaseInputConnection.getComposingSpanStart(edit.getText()) >= 0));
              // The event is consumed only for plain Enter outside composition, so Shift+Enter and
              // a pending composition still reach the field.
              return keyCode == KeyEvent.KEYCODE_ENTER
                  && !event.isShiftPressed()
                  && BaseInputConnection.getComposingSpanStart(edit.getText()) < 0;
            }
            return false;
          });
      return entry;
    }
    if (kind.equals("check")) {
      var check = new CheckBox(activity);
      check.setButtonTintList(ColorStateList.valueOf(BRAND));
      check.setMinimumHeight(dp(44));
      var entry = new Entry(check, kind);
      check.setOnCheckedChangeListener(
          (button, checked) -> {
            // Reports checked-state changes made by the user; changes written during build are
            // skipped.
            if (!entry.updating && !applying) send(id, "onChange", object("checked", checked));
          });
      return entry;
    }
    if (kind.equals("select")) {
      // Dialog mode makes the spinner open its options in a dialog instead of a dropdown.
      var selector = new Spinner(activity, Spinner.MODE_DIALOG);
      selector.setMinimumHeight(dp(46));
      selector.setPadding(dp(4), 0, dp(4), 0);
      selector.setBackground(shape(PAPER, LINE, 8));
      var entry = new Entry(selector, kind);
      selector.setOnItemSelectedListener(
          new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long rowId) {
              if (!entry.updating && !applying && entry.node != null) {
                var values = entry.view.getTag(R.id.mlm_option_values);
                if (values instanceof List
                    && position < ((List<?>) values).size()) {
                  var value = String.valueOf(((List<?>) values).get(position));
                  // Nothing is sent when the picked value already equals the node's value, so a
                  // selection that matches the model stays silent.
                  if (!props(entry.node).optString("value").equals(value))
                    send(id, "onChange", object("value", value));
                }
              }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
          });
      return entry;
    }
    if (kind.equals("scroll")) {
      var scrollView = new ScrollView(activity);
      scrollView.setFillViewport(true);
      var list = new LinearLayout(activity);
      list.setOrientation(LinearLayout.VERTICAL);
      scrollView.addView(list, new FrameLayout.LayoutParams(-1, -2));
      var entry = new Entry(scrollView, kind);
      entry.children = list;
      return entry;
    }
    if (kind.equals("markdown")) {
      // Empty at creation; markdown() fills it from the node's HTML.
      var stack = new LinearLayout(activity);
      stack.setOrientation(LinearLayout.VERTICAL);
      return new Entry(stack, kind);
    }
    if (kind.equals("video")) {
      var video = new VideoView(activity);
      return new Entry(video, kind);
    }
    if (kind.equals("text") || kind.equals("button")) {
      var view = text(kind.equals("button") ? 14f : 15f, INK);
      // Plain text can be selected; button text cannot.
      view.setTextIsSelectable(kind.equals("text"));
      return new Entry(view, kind);
    }
    if (kind.equals("table")) {
      // Table rows go into a vertical stack that can scroll sideways when wider than the screen.
      var scrollView = new HorizontalScrollView(activity);
      scrollView.setFillViewport(true);
      var table = new LinearLayout(activity);
      table.setOrientation(LinearLayout.VERTICAL);
      scrollView.addView(
          table,
          new FrameLayout.LayoutParams(-2, -2));
      var entry = new Entry(scrollView, kind);
      entry.children = table;
      return entry;
    }
    if (kind.equals("loading")) {
      var overlay = new FrameLayout(activity);
      overlay.setBackgroundColor(0xff101a18);
      // Being clickable, the overlay takes taps so they do not reach the views beneath it.
      overlay.setClickable(true);
      var entry = new Entry(overlay, kind);
      entry.children = overlay;
      return entry;
    }
    if (kind.equals("assistant") || kind.equals("assistant-scroll")) {
      var body = new LinearLayout(activity);
      body.setOrientation(LinearLayout.VERTICAL);
      body.setPadding(dp(10), dp(8), dp(10), dp(8));
      body.setBackground(shape(PAPER, LINE, 16));
      body.setClickable(true);
      // For "assistant-scroll" the padded body is wrapped in a ScrollView; both variants add
      // children to the same body.
      var entry =
          kind.equals("assistant-scroll")
              ? new Entry(new ScrollView(activity), kind)
              : new Entry(body, kind);
      if (entry.view instanceof ScrollView) {
        ((ScrollView) entry.view).setFillViewport(true);
        ((ScrollView) entry.view).addView(body, new FrameLayout.LayoutParams(-1, -2));
      }
      entry.children = body;
      return entry;
    }
    if (kind.equals("modal")) {
      var overlay = new FrameLayout(activity);
      overlay.setBackground(
          kind.equals("modal") ? shape(0x88000000, 0, 0) : shape(PAPER, LINE, 16));
      var scrollView = new ScrollView(activity);
      scrollView.setFillViewport(true);
      var dialog = new LinearLayout(activity);
      dialog.setOrientation(LinearLayout.VERTICAL);
      dialog.setPadding(dp(16), dp(12), dp(16), dp(8));
      dialog.setBackground(shape(PAPER, LINE, 20));
      scrollView.addView(dialog, new FrameLayout.LayoutParams(-1, -2));
      // The card width is the view width less 24dp, clamped between 240 and 720dp. At density 3 on
      // 1080 px this gives 1080 - 72 = 1008 px. The width is read when the entry is created.
      var dialogParams =
          new FrameLayout.LayoutParams(
              Math.min(dp(720), Math.max(dp(240), getWidth() - dp(24))),
              -2,
              Gravity.CENTER);
      dialogParams.setMargins(dp(8), dp(8), dp(8), dp(8));
      overlay.addView(scrollView, dialogParams);
      // The dim backdrop takes taps so they do not fall through to the page below.
      overlay.setClickable(true);
      var entry = new Entry(overlay, kind);
      entry.children = dialog;
      return entry;
    }
    // Other navs, except builder steps, and the "steps" class become one horizontally scrolling
    // row.
    if ((type.equals("nav") && !cls.contains("builder-steps"))
        || cls.equals("steps")) {
      var scrollView = new HorizontalScrollView(activity);
      var row = new LinearLayout(activity);
      row.setOrientation(LinearLayout.HORIZONTAL);
      row.setGravity(Gravity.TOP);
      scrollView.addView(row, new FrameLayout.LayoutParams(-2, -2));
      var entry = new Entry(scrollView, kind);
      entry.children = row;
      return entry;
    }
    var stack = new LinearLayout(activity);
    // Table rows lay their cells out side by side; every other group stacks vertically.
    stack.setOrientation(type.equals("tr")
                ? LinearLayout.HORIZONTAL
                : LinearLayout.VERTICAL);
    var entry = new Entry(stack, kind);
    entry.children = stack;
    if (isCard(cls)) {
      stack.setPadding(dp(12), dp(12), dp(12), dp(12));
      stack.setBackground(shape(PAPER, LINE, 12));
    }
    if (cls.contains("loading-screen")) stack.setBackgroundColor(Color.BLACK);
    if (cls.contains("builder-steps")) {
      stack.setPadding(dp(12), dp(12), dp(12), dp(12));
      stack.setBackground(shape(0xffe8f3ed, LINE, 12));
    }
    if (cls.equals("toggle-field")) {
      stack.setOrientation(LinearLayout.HORIZONTAL);
      stack.setBaselineAligned(false);
    }
    // Row-like classes and ordered lists get a wrapping Flow in place of the stack; toggle fields
    // and table rows keep the linear stack.
    if ((isRow(cls) || type.equals("ol"))
        && !type.equals("tr")
        && !cls.equals("toggle-field")) {
      var flow = new Flow(activity);
      flow.configure(cls);
      entry = new Entry(flow, kind);
      entry.children = flow;
    }
    return entry;
  }

  /**
   * Collects text like plain(), but places block-level children on their own lines and strips the
   * result. A div with an h2 "Title" and a p "Body" gives "Title\nBody".
   */
  public final String display(JSONObject node) {
    if (node == null) return "";
    if (node.optString("type").equals("#text")) return node.optString("text");
    if (node.optString("type").equals("svg")) return "";
    var builder = new StringBuilder();
    var children = node.optJSONArray("children");
    for (int index = 0; children != null && index < children.length(); index += 1) {
      var child = children.optJSONObject(index);
      var text = display(child);
      var childType = child.optString("type");
      // Block-level children start and end on their own line.
      var block =
          cls(node).equals("metric-card")
              || cls(node).equals("metric")
              || childType.matches("h[1-6]")
              || Set.of("p", "div", "small", "li", "pre").contains(childType)
              || cls(node).equals("project-meta");
      if (block && builder.length() > 0 && builder.charAt(builder.length() - 1) != '\n') builder.append('\n');
      builder.append(text);
      if (block && builder.length() > 0 && builder.charAt(builder.length() - 1) != '\n') builder.append('\n');
    }
    return builder.toString().strip();
  }

  /**
   * Converts dp to pixels, rounded; at density 2.75, dp(16) is 44.
   */
  public final int dp(float value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  /**
   * True when the node's events array names this handler; a node without events listens to
   * nothing.
   */
  public final boolean event(JSONObject node, String name) {
    var events = node.optJSONArray("events");
    for (int index = 0; events != null && index < events.length(); index += 1)
      if (events.optString(index).equals(name)) return true;
    return false;
  }

  // Finds a button by its visible text or aria-label.
  public final JSONObject find(JSONObject node, String label) {
    if (node == null) return null;
    if (node.optString("type").equals("button")
        && (plain(node).trim().equals(label) || props(node).optString("aria-label").equals(label)))
      return node;
    var children = node.optJSONArray("children");
    for (int index = 0; children != null && index < children.length(); index += 1) {
      var found = find(children.optJSONObject(index), label);
      if (found != null) return found;
    }
    return null;
  }

  /**
   * Matches the HTML id in props, not the numeric node id used for entries.
   */
  public final JSONObject findHtmlId(JSONObject node, String htmlId) {
    if (node == null) return null;
    if (props(node).optString("id").equals(htmlId)) return node;
    var children = node.optJSONArray("children");
    for (int index = 0; children != null && index < children.length(); index += 1) {
      var found = findHtmlId(children.optJSONObject(index), htmlId);
      if (found != null) return found;
    }
    return null;
  }

  /**
   * The node itself counts, so a label that is itself an input returns that input.
   */
  public final JSONObject firstControl(JSONObject node) {
    if (Set.of("input", "select", "textarea").contains(node.optString("type"))) return node;
    var children = node.optJSONArray("children");
    for (int index = 0; children != null && index < children.length(); index += 1) {
      var found = firstControl(children.optJSONObject(index));
      if (found != null) return found;
    }
    return null;
  }

  // Picks a glyph for an icon button from its icon child's class.
  public final String icon(JSONObject node) {
    if (cls(node).contains("close")) return "\u00d7";
    var children = node.optJSONArray("children");
    for (int index = 0; children != null && index < children.length(); index += 1) {
      var name = cls(children.optJSONObject(index));
      if (name.contains("layout-dashboard")) return "\u25a6";
      if (name.contains("users")) return "\u2659";
      if (name.contains("wallet")) return "\u00a5";
      if (name.contains("git-branch") || name.contains("network")) return "\u2442";
      if (name.contains("layers") || name.contains("box")) return "\u25a4";
      if (name.contains("shield")) return "\u2713";
      if (name.contains("settings")) return "\u2699";
      if (name.contains("activity")) return "\u223f";
      if (name.contains("database")) return "\u25a5";
      if (name.contains("file-clock")) return "\u25f7";
      if (name.contains("sun")) return "\u263c";
      if (name.contains("sliders")) return "\u2637";
      if (name.contains("arrow-left")) return "\u2039";
      if (name.contains("chevron")) return "\u203a";
      if (name.contains("plus")) return "+";
      if (name.contains("menu")) return "\u2630";
      if (name.contains("panel-left")) return "\u2630";
      if (name.contains("x")) return "\u00d7";
    }
    return "\u22ef";
  }

  // Names the current screen so that a screen change can reset the scroll position.
  public final String identity(JSONObject node) {
    var name = cls(node);
    if (name.equals("page") || name.contains("project-dashboard") || name.contains("dashboard-page")
        || name.equals("dashboard")) return "projects";
    if (name.contains("builder-page") || name.equals("builder-layout")) return "builder";
    if (name.contains("admin-header")) return plain(node);
    var children = node.optJSONArray("children");
    for (int index = 0; children != null && index < children.length(); index += 1) {
      var found = identity(children.optJSONObject(index));
      if (!found.isEmpty()) return found;
    }
    return "";
  }

  /**
   * Titles, headers and footers never count as cards, for example "project-card-header".
   * "config-panel" or any "-card" or "-panel" class does count.
   */
  public final boolean isCard(String name) {
    if (name.contains("admin-content")) return false;
    return !name.endsWith("-title") && !name.endsWith("-header") && !name.endsWith("-footer")
        && (name.matches(".*(?:project-card|metric-card|model-card|config-panel|form-card|generated-form|policy-card|governance-card|quality-card|rule-card|plan-card|builder-panel|business-panel).*")
            || name.equals("project-card") || name.equals("metric-card") || name.equals("metric")
            || name.endsWith("-panel") || name.endsWith("-card"));
  }

  /**
   * Floating classes are taken out of the content flow during the main pass and rendered in the
   * overlay layer.
   */
  public final boolean isFloating(String name) {
    return name.contains("modal-backdrop") || name.contains("dialog-backdrop") || name.equals("native-identity-link")
        || name.contains("mlm-assistant-launcher") || name.contains("mlm-assistant-panel") || name.equals("loading")
        || name.startsWith("loading ");
  }

  /**
   * True for classes whose children are laid out in a wrapping row or grid; "runtime-shell" is
   * excluded before any pattern is checked.
   */
  public final boolean isRow(String name) {
    if (name.equals("runtime-shell")) return false;
    if (name.contains("grid") || name.equals("metric-row") || name.equals("admin-metrics")
        || name.equals("runtime-module") || name.equals("section-header") || name.equals("model-options")
        || name.endsWith("-role-picker") || name.endsWith("-actions")) return true;
    if (name.matches(".*(?:actions|toolbar|topbar|metrics-grid|project-grid|template-grid|fields-grid|field-grid|form-grid|button-row|inline-form|runtime-brand|payment-actions|breadcrumbs|builder-tabs).*"))
      return true;
    return Set.of("topbar", "top-actions", "breadcrumbs", "metrics-grid", "metric-row", "project-grid",
                "template-grid", "field-grid", "form-grid", "builder-tabs", "runtime-brand", "payment-actions",
                "modal-actions", "table-toolbar", "row-actions").contains(name)
        || name.endsWith("-actions") || name.endsWith("-toolbar")
        || name.equals("dialog-header") || name.equals("dialog-footer") || name.equals("input-with-suffix")
        || name.equals("toggle-field") || name.equals("mlm-assistant-header") || name.equals("preview-bar")
        || name.equals("admin-user");
  }

  boolean isIdentityLink(JSONObject node) {
    return cls(node).equals("native-identity-link");
  }

  /**
   * Sets the child's layout params from its own class and type and its parent's. Later rules
   * overwrite the width chosen by earlier ones, and Flow parents read these params when measuring.
   */
  public final void layoutChild(View view, JSONObject node, JSONObject parent) {
    var parentType = parent.optString("type");
    var cls = cls(node);
    var parentCls = cls(parent);
    var childType = node.optString("type");
    if (parentCls.equals("loading") || parentCls.startsWith("loading ")) {
      // Loading content fills the overlay and is centred in it.
      view.setLayoutParams(new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
      return;
    }
    var width = ViewGroup.LayoutParams.MATCH_PARENT;
    var height = ViewGroup.LayoutParams.WRAP_CONTENT;
    // The label takes the remaining width; the control keeps a fixed width.
    if (parentCls.equals("toggle-field")) {
      if (childType.equals("span")) {
        // The span takes all width left over by weight; the control beside it keeps 44 or 50dp.
        view.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1f));
      return;
      }
      width = childType.equals("button") ? dp(44) : dp(50);
    } else if (parentType.equals("tr")) {
      width = childType.equals("th") ? dp(144) : dp(144);
      // Table cells get a fixed width, padding and a bordered background; header cells use a grey
      // fill and bold 12sp text.
      view.setMinimumHeight(dp(44));
      view.setPadding(dp(10), dp(12), dp(10), dp(12));
      view.setBackground(shape(childType.equals("th") ? 0xfff3f6f4 : PAPER, LINE, 0));
      if (view instanceof TextView) {
        ((TextView) view).setTextSize(childType.equals("th") ? 12 : 14);
        ((TextView) view)
            .setTypeface(Typeface.DEFAULT, childType.equals("th") ? Typeface.BOLD : Typeface.NORMAL);
      }
    } else if (parentType.equals("nav")) {
      width = ViewGroup.LayoutParams.MATCH_PARENT;
    } else if (parentCls.equals("runtime-module")) {
      width =
          childType.equals("label")
              ? ViewGroup.LayoutParams.MATCH_PARENT
              : runtimeCollapsed
                  ? dp(48)
                  : ViewGroup.LayoutParams.WRAP_CONTENT;
      // Module buttons are styled as navigation entries, in collapsed or expanded form.
      if (view instanceof TextView && childType.equals("button"))
        design.navigation((TextView) view, node, runtimeCollapsed);
    } else if (parentType.equals("ol")) {
      width = ViewGroup.LayoutParams.WRAP_CONTENT;
    } else if (isRow(parentCls)) {
      width = ViewGroup.LayoutParams.MATCH_PARENT;
      // Inside rows, buttons, links, bare text and inline-only nodes keep their natural width
      // instead of filling the row.
      if (childType.equals("button")
          || childType.equals("a")
          || childType.equals("#text")
          || inline(node))
        width = ViewGroup.LayoutParams.WRAP_CONTENT;
      if (parentCls.equals("topbar"))
        width = cls.equals("avatar") ? dp(28) : ViewGroup.LayoutParams.WRAP_CONTENT;
      if (parentCls.equals("dialog-header"))
        width =
            childType.equals("button")
                ? dp(44)
                : ViewGroup.LayoutParams.WRAP_CONTENT;
      if (parentCls.equals("input-with-suffix"))
        width =
            childType.equals("input")
                ? ViewGroup.LayoutParams.MATCH_PARENT
                : ViewGroup.LayoutParams.WRAP_CONTENT;
    }
    if (childType.equals("video")) {
      width = ViewGroup.LayoutParams.MATCH_PARENT;
      // A video fills the width and the view's height less 30dp, but is never shorter than 220dp.
      height = Math.max(dp(220), getHeight() - dp(30));
    }
    if (childType.equals("input")
        && (props(node).optString("type").equals("checkbox")
            || props(node).optString("type").equals("radio")))
      // Checkboxes and radios get a fixed touch width.
      width = dp(44);
    if (parentCls.equals("builder-steps") || parentCls.contains("builder-steps ")) {
      if (view instanceof TextView)
        ((TextView) view).setTextSize(childType.equals("h2") ? 17 : 13);
      width = ViewGroup.LayoutParams.MATCH_PARENT;
    }
    if (parentCls.equals("hero"))
      // Full width on narrow screens, natural width otherwise.
      width = widthDp() < 600
          ? ViewGroup.LayoutParams.MATCH_PARENT
          : ViewGroup.LayoutParams.WRAP_CONTENT;
    if (parentCls.equals("model-options")) width = ViewGroup.LayoutParams.MATCH_PARENT;
    // The assistant log gets a bounded height inside the panel.
    if (parentCls.contains("mlm-assistant-panel") && cls.equals("mlm-assistant-log")) {
      // The log's height is the panel height less 380dp, but at least 160dp. At density 3 on a
      // 2400 px tall view: min(2352, 1860) - 1140 = 720 px.
      view.setLayoutParams(
          new LinearLayout.LayoutParams(
              ViewGroup.LayoutParams.MATCH_PARENT,
              Math.max(
                  dp(160),
                  Math.min(getHeight() - dp(16), dp(620)) - dp(380))));
      return;
    }
    if (parentCls.equals("mlm-assistant-header")
        && childType.equals("div")
        && view instanceof LinearLayout) {
      // A div in the assistant header becomes a horizontal row of children at natural width.
      var row = (LinearLayout) view;
      row.setOrientation(LinearLayout.HORIZONTAL);
      for (int index = 0; index < row.getChildCount(); index += 1)
        row.getChildAt(index).setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
      width = ViewGroup.LayoutParams.WRAP_CONTENT;
    }
    var params =
        new LinearLayout.LayoutParams(width, height);
    var top = childType.equals("label") ? 6 : 0;
    // Labels get 6dp above and 8dp below; headers get 10dp below and cards 12dp below.
    var bottom = childType.equals("label") ? 8 : cls.contains("header") ? 10 : isCard(cls) ? 12 : 0;
    params.setMargins(0, dp(top), 0, dp(bottom));
    // These sections keep a fixed gap below them.
    if (Set.of("hero", "metric-row", "section-header", "project-grid", "runtime-brand",
            "builder-steps client-step-navigation", "admin-metrics").contains(cls))
      params.bottomMargin = dp(12);
    view.setLayoutParams(params);
    var childEntry = entries.get(node.optInt("id"));
    // Single-line editors get an input type from the HTML type: signed decimal numbers, email
    // text, or plain text. It is set only when it differs.
    if (childEntry != null && childEntry.kind.equals("edit") && !childType.equals("textarea")) {
      var child = (EditText) view;
      var inputType = props(node).optString("type");
      var nativeType =
          inputType.equals("number")
              ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL
              : inputType.equals("email")
                  ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                  : InputType.TYPE_CLASS_TEXT;
      if (child.getInputType() != nativeType) child.setInputType(nativeType);
      // Date inputs open a picker instead of the keyboard.
      if (inputType.equals("date")) {
        child.setFocusable(false);
        child.setOnClickListener(
            v -> showDatePicker(child, node, v));
      }
    }
  }

  /**
   * Opens a date picker seeded from the field's year-month-day text and sends the chosen date back
   * as onChange. The Calendar month is zero-based, hence the -1 when parsing and the +1 when
   * formatting.
   */
  private void showDatePicker(EditText field, JSONObject node, View view) {
    var calendar = Calendar.getInstance();
    try {
      var parts = field.getText().toString().split("-");
      calendar.set(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1, Integer.parseInt(parts[2]));
    } catch (Exception ignored) {
      // Text that is not a yyyy-MM-dd date opens the picker on today.
    }
    new DatePickerDialog(
            activity,
            (picker, year, month, day) ->
                send(
                    node.optInt("id"),
                    "onChange",
                    object("value", String.format(Locale.ROOT, "%04d-%02d-%02d", year, month + 1, day))),
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH))
        .show();
  }

  /**
   * Ignored during render. A focused editor first loses focus and the keyboard is hidden, so its
   * blur event is sent before the click.
   */
  void onNodeClick(int id, View v) {
    if (!applying) {
      var focus = activity.getCurrentFocus();
      if (focus instanceof EditText) {
        focus.clearFocus();
        ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
            .hideSoftInputFromWindow(focus.getWindowToken(), 0);
      }
      send(id, "onClick", new JSONObject());
    }
  }

  /**
   * Open state lives only in the entry. Rendering the current tree again shows or hides the
   * non-summary children.
   */
  void toggleDetails(Entry entry, View v) {
    entry.detailsOpen = !entry.detailsOpen;
    render(current);
  }

  /**
   * A label tap toggles a checkbox, opens a spinner, or focuses any other control and shows the
   * keyboard.
   */
  void activateControl(Entry entry, View v) {
    if (entry.view instanceof CheckBox) ((CheckBox) entry.view).toggle();
    else if (entry.view instanceof Spinner) ((Spinner) entry.view).performClick();
    else {
      entry.view.requestFocus();
      ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
          .showSoftInput(entry.view, InputMethodManager.SHOW_IMPLICIT);
    }
  }

  /**
   * Used by render to decide whether the identity link is left out.
   */
  boolean isBackdrop(JSONObject node) {
    return cls(node).contains("dialog-backdrop") || cls(node).startsWith("loading");
  }
  int layerOf(JSONObject node) {
    return cls(node).contains("mlm-assistant-launcher")
        ? 0
        : cls(node).contains("mlm-assistant-panel") ? 2 : cls(node).startsWith("loading") ? 3 : 1;
  }
  /**
   * True for a node without children as well, so such a node is classed as text and then dropped
   * if blank.
   */
  public final boolean inlineChildren(JSONObject node) {
    var children = node.optJSONArray("children");
    for (int index = 0; children != null && index < children.length(); index += 1)
      if (!inline(children.optJSONObject(index))) return false;
    return true;
  }
  /**
   * True only when the node and every descendant are inline types.
   */
  public final boolean inline(JSONObject node) {
    var type = node.optString("type");
    if (Set.of("#text", "span", "strong", "small", "b", "em", "code", "svg", "i", "br")
        .contains(type)) {
      var children = node.optJSONArray("children");
      for (int index = 0; children != null && index < children.length(); index += 1)
        if (!inline(children.optJSONObject(index))) return false;
      return true;
    }
    return false;
  }
  /**
   * Rebuilt only when the HTML differs from the copy stored in the view tag. Each <table> block
   * becomes a sideways-scrolling grid of 144dp cells. The HTML between and after tables is
   * rendered as text.
   */
  public final void markdown(Entry entry, String html) {
    if (html.equals(entry.view.getTag(R.id.mlm_rich_key))) return;
    entry.view.setTag(R.id.mlm_rich_key, html);
    var stack = (LinearLayout) entry.view;
    stack.removeAllViews();
    var table = Pattern.compile("<table>(.*?)</table>", Pattern.DOTALL).matcher(html);
    var end = 0;
    while (table.find()) {
      markdownText(stack, html.substring(end, table.start()));
      var scrollView = new HorizontalScrollView(activity);
      var rows = new LinearLayout(activity);
      rows.setOrientation(LinearLayout.VERTICAL);
      var row = Pattern.compile("<tr>(.*?)</tr>", Pattern.DOTALL).matcher(table.group(1));
      while (row.find()) {
        var line = new LinearLayout(activity);
        var cell =
            Pattern.compile("<(th|td)(?: [^>]*)?>(.*?)</(?:th|td)>", Pattern.DOTALL)
                .matcher(row.group(1));
        while (cell.find()) {
          var made = text(14, INK);
          made.setText(Html.fromHtml(cell.group(2), Html.FROM_HTML_MODE_LEGACY));
          made.setTextIsSelectable(true);
          made.setPadding(dp(8), dp(8), dp(8), dp(8));
          var header = cell.group(1).equals("th");
          made.setTypeface(Typeface.DEFAULT, header ? Typeface.BOLD : Typeface.NORMAL);
          made.setBackground(shape(header ? 0xffe8f3ed : PAPER, LINE, 0));
          line.addView(made, new LinearLayout.LayoutParams(dp(144), -2));
        }
        rows.addView(line);
      }
      scrollView.addView(rows);
      stack.addView(scrollView, new LinearLayout.LayoutParams(-1, -2));
      end = table.end();
    }
    markdownText(stack, html.substring(end));
  }
  /**
   * Adds a selectable text view with clickable links; HTML that shows only whitespace adds
   * nothing.
   */
  public final void markdownText(LinearLayout stack, String html) {
    CharSequence spanned = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
    if (!spanned.toString().isBlank()) {
      var made = text(15, INK);
      made.setText(spanned);
      made.setTextIsSelectable(true);
      made.setMovementMethod(LinkMovementMethod.getInstance());
      made.setPadding(0, dp(4), 0, dp(6));
      stack.addView(made, new LinearLayout.LayoutParams(-1, -2));
    }
  }
  /**
   * Labels are an option's text. Values are its value prop, or the label when that prop is absent.
   */
  public final void options(JSONArray nodes, List<String> labels, List<String> values) {
    for (int index = 0; nodes != null && index < nodes.length(); index += 1) {
      var option = nodes.optJSONObject(index);
      if (option != null && option.optString("type").equals("option")) {
        labels.add(plain(option));
        values.add(props(option).optString("value", plain(option)));
      } else if (option != null)
        options(option.optJSONArray("children"), labels, values);
    }
  }

  public final void pauseVideo() {
    for (var entry : entries.values())
      if (entry.view instanceof VideoView) ((VideoView) entry.view).pause();
  }

  /**
   * Concatenates all text in the subtree without separators; svg subtrees contribute nothing.
   */
  public final String plain(JSONObject node) {
    if (node == null) return "";
    if (node.optString("type").equals("#text")) return node.optString("text");
    if (node.optString("type").equals("svg")) return "";
    var builder = new StringBuilder();
    var children = node.optJSONArray("children");
    for (int index = 0; children != null && index < children.length(); index += 1)
      builder.append(plain(children.optJSONObject(index)));
    return builder.toString();
  }

  /**
   * Never null, so callers can chain opt calls without checks.
   */
  public final JSONObject props(JSONObject node) {
    var props = node == null ? null : node.optJSONObject("props");
    return props == null ? new JSONObject() : props;
  }

  /**
   * Stops playback and drops every entry and view, so the next render creates all views anew.
   */
  public final void reset() {
    current = null;
    for (var entry : entries.values())
      if (entry.view instanceof VideoView) ((VideoView) entry.view).stopPlayback();
    entries.clear();
    content.removeAllViews();
    overlays.removeAllViews();
    chrome.removeAllViews();
    status.setVisibility(GONE);
  }

  public final void resumeVideo() {
    for (var entry : entries.values())
      if (entry.view instanceof VideoView) ((VideoView) entry.view).start();
  }

  // Scrolls the editor into view, or the whole assistant composer around it when that fits.
  public final void revealEditor(View view) {
    View target = view;
    for (var entry : entries.values()) {
      if (!cls(entry.node).equals("mlm-assistant-composer")) continue;
      var ancestor = view;
      while (ancestor != null && ancestor != entry.view)
        ancestor = ancestor.getParent() instanceof View ? (View) ancestor.getParent() : null;
      if (ancestor != null) {
        target = entry.view;
        break;
      }
    }
    // The composer is used only when it fits within the view height less 12dp; otherwise just the
    // editor is brought on screen.
    if (target.getHeight() <= getHeight() - dp(12)) view = target;
    view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
  }

  public final void send(int id, String name, JSONObject payload) {
    // A null payload is sent as an empty object.
    model.event(id, name, payload == null ? new JSONObject() : payload);
  }

  /**
   * A stroke of 0 means no border; the radius is in dp.
   */
  public final GradientDrawable shape(int fill, int stroke, int radius) {
    var drawable = new GradientDrawable();
    drawable.setColor(fill);
    drawable.setCornerRadius(dp(radius));
    if (stroke != 0) drawable.setStroke(dp(1), stroke);
    return drawable;
  }

  public final void status(String message, boolean retry) {
    status.setVisibility(VISIBLE);
    // With retry, a second fixed line is added and a tap restarts the model; without it, any
    // earlier tap handler is removed.
    status.setText(message + (retry ? "\n\u70b9\u51fb\u91cd\u8bd5" : ""));
    status.setOnClickListener(retry ? this::restart : null);
  }

  private void restart(View view) {
    model.clear();
    model.show();
  }

  public final void styleText(TextView view, JSONObject node, String kind) {
    design.text(view, node, kind);
  }

  /**
   * Removes unwanted children back to front so indices stay valid, then moves each wanted view to
   * its index. Example: [A,B,C] wanted as [C,A] drops B, then moves C to 0. Views already in place
   * are not touched, which keeps their state.
   */
  public final void sync(ViewGroup parent, List<View> desired) {
    for (int index = parent.getChildCount() - 1; index >= 0; index--)
      if (!desired.contains(parent.getChildAt(index))) parent.removeViewAt(index);
    for (int index = 0; index < desired.size(); index++) {
      var view = desired.get(index);
      if (view.getParent() != parent || parent.indexOfChild(view) != index) {
        if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
        parent.addView(view, Math.min(index, parent.getChildCount()));
      }
    }
  }

  public final TextView text(float size, int color) {
    var view = new TextView(activity);
    view.setTextSize(size);
    view.setTextColor(color);
    view.setFontFeatureSettings("kern");
    view.setIncludeFontPadding(false);
    view.setLineSpacing(dp(3), 1f);
    return view;
  }

  // Reports a changed viewport size in dp to the script side.
  public final void viewport() {
    // Skipped before the first layout and when the dp size is unchanged. Active launcher drags are
    // cancelled before the new size is sent.
    if (getWidth() == 0 || getHeight() == 0) return;
    var width = widthDp();
    var height = Math.round(getHeight() / getResources().getDisplayMetrics().density);
    if (width == lastWidth && height == lastHeight) return;
    for (var entry : entries.values())
      if (entry.launcherDrag != null) entry.launcherDrag.cancel();
    lastWidth = width;
    lastHeight = height;
    model.evaluate("__viewport(" + width + "," + height + ")");
  }

  public final int widthDp() {
    // Never below 240, so width checks treat very narrow or unmeasured views as 240dp.
    return Math.max(240, Math.round(getWidth() / getResources().getDisplayMetrics().density));
  }

  /**
   * Per-node state that outlives a single render: the native view, the group that receives
   * children, and the flags that guard updates and one-time setup.
   */
  public static final class Entry {
    View view;
    /**
     * Null for leaf kinds; build recurses only when it is set.
     */
    ViewGroup children;
    String kind;
    JSONObject node;
    /**
     * True while build writes into the view, so its listeners send no events.
     */
    boolean updating;
    boolean pointerAttached;
    boolean initialValueSet;
    boolean detailsOpen;
    /**
     * Sequence number of the latest local edit; renders with an older sequence do not replace the
     * text.
     */
    int localInput;
    MlmLauncherDrag launcherDrag;
    /**
     * Last style key applied, or "leaving" once the loading fade has started.
     */
    String styleKey = "";
    String chromeKey = "";
    String richKey = "";
    CharSequence richText;

    public Entry(View view, String kind) {
      this.view = view;
      this.kind = kind;
    }
  }
}
