/*
 * Turns a JSON tree of DOM-like nodes (id, type, attrs, style, children, text, value, options)
 * into native Android views, reusing each view across renders by node id. render() splits the tree
 * into layers: a sticky header, the scrolling content, position-fixed nodes in a UcardLayout drawn
 * above it, and an optional dialog in a dimmed overlay on top. node() builds or updates one view
 * and stores the definition it applied, so later renders restyle only what changed; ids not
 * reached in a pass are then pruned from the cache. User input goes back to model.runtime as
 * events, and the applying flag stops programmatic updates from echoing back. Size changes report
 * the viewport in dp to the runtime and re-render the last payload.
 */
package com.rallefen.android.validation;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.PictureDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.caverock.androidsvg.SVG;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class UcardView extends FrameLayout {
    /**
     * ARGB palette used for text, hints, checkbox tint and dropdown rows.
     */
    static final int INK = 0xff1d1d1f;
    static final int MUTED = 0xff6e6e73;
    static final int BLUE = 0xff4567e8;
    static final int BG = 0xffffffff;
    final Ucard model;
    final MainActivity activity;
    final UcardStyle css;
    /**
     * Cache from node id to its view; any id not added to live during a render is removed at the
     * end of that render.
     */
    final Map<Integer, View> views = new HashMap<>();
    /**
     * Keyed by view identity. Holds the definition last applied to each view, which is used to
     * detect style and content changes and read by listeners that need the current options or
     * value.
     */
    final Map<View, JSONObject> definitions = new IdentityHashMap<>();
    final LinearLayout shell;
    final FrameLayout sticky;
    final ScrollView scroll;
    final FrameLayout content;
    final UcardLayout fixed;
    final FrameLayout overlay;
    final ScrollView modalScroll;
    /**
     * Ids reached during the current render; render() swaps in a fresh set before walking the
     * tree.
     */
    Set<Integer> live = new HashSet<>();
    /**
     * Payload last passed to render, or null before the first render and after loading();
     * onSizeChanged and closeModal read it.
     */
    JSONObject last;
    /**
     * Path of the last payload; when it changes, render scrolls to the top, fades the content in
     * and tries the URL fragment anchor.
     */
    String pageKey = "";
    /**
     * Viewport in dp last sent to the runtime, so __viewport is evaluated only when the rounded
     * size actually changes.
     */
    int viewportWidth;
    int viewportHeight;
    /**
     * Id of the dialog now shown in the overlay, 0 when there is none; node() skips this id when
     * building the main content.
     */
    int modalId;
    /**
     * Render timing: duration of the last pass, running total and count, updated in render's
     * finally block.
     */
    long lastRenderMs;
    long totalRenderMs;
    int renderCount;
    /**
     * Ids built in the fixed layer or the sticky header; node() skips them in the main content so
     * each appears only once.
     */
    final Set<Integer> fixedIds = new HashSet<>();
    /**
     * True only while render runs, so change, input and selection listeners triggered by
     * setChecked, setText or setSelection send nothing.
     */
    boolean applying;
    /**
     * Set when the view size differs from the size of the last render; it forces styles and text
     * to be reapplied to every node, even nodes whose definition is unchanged.
     */
    boolean resizeStyles;
    /**
     * Starting at -1 makes the first render count as a resize.
     */
    int styledWidth = -1;
    int styledHeight = -1;

    public UcardView(Ucard model) {
        super(model.flow.activity);
        this.model = model;
        activity = model.flow.activity;
        css = new UcardStyle(this);
        setTag("ucard-native");
        setBackgroundColor(0xfff5f5f7);
        // Children are added in drawing order: shell (sticky header over the scroll), then the
        // fixed layer, then the overlay on top.
        shell = column();
        addView(shell, new LayoutParams(-1, -1));
        sticky = new FrameLayout(activity); shell.addView(sticky, new LinearLayout.LayoutParams(-1, -2));
        scroll = new ScrollView(activity);
        scroll.setTag("ucard-scroll");
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        content = new FrameLayout(activity);
        scroll.addView(content, new FrameLayout.LayoutParams(-1, -2));
        // Zero height with weight 1 makes the scroll take all the height left below the sticky
        // header.
        shell.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        fixed = new UcardLayout(this);
        addView(fixed, new LayoutParams(-1, -1));
        overlay = new FrameLayout(activity);
        overlay.setBackgroundColor(0x66222230);
        overlay.setVisibility(GONE);
        overlay.setClickable(true);
        // A tap on the dimmed area sends a mousedown to the backdrop node of the current tree, if
        // it has one, so the runtime handles any dismissal.
        overlay.setOnClickListener(view -> {
            JSONObject root = last == null ? null : last.optJSONObject("root");
            JSONObject backdrop = root == null ? null : findAttr(root, "class", "selection-confirmation-backdrop");
            if (backdrop != null) model.runtime.event(backdrop.optInt("id"), "mousedown", null);
        });
        addView(overlay, new LayoutParams(-1, -1));
        modalScroll = new ScrollView(activity);
        // Clips the dialog contents to the outline of the background that css.apply sets from the
        // dialog style.
        modalScroll.setClipToOutline(true);
        overlay.addView(modalScroll, new LayoutParams(-1, -1));
    }

    /**
     * Returns to the initial empty state and shows a bold title text. Because the view cache is
     * cleared, the next render builds every view from scratch.
     */
    public final void loading() {
        last = null;
        pageKey = "";
        views.clear();
        definitions.clear();
        content.removeAllViews();
        sticky.removeAllViews();
        fixed.removeAllViews();
        overlay.setVisibility(GONE);
        modalScroll.removeAllViews();
        modalId = 0;
        // Removes any blur a modal left on the shell; RenderEffect exists only from API 31.
        if (Build.VERSION.SDK_INT >= 31) shell.setRenderEffect(null);
        TextView logo = text("ELIO", 24, true);
        logo.setPadding(dp(20), dp(24), dp(20), dp(24));
        content.addView(logo);
    }

    /**
     * When a page is already on screen it stays there and only a long toast appears. With nothing
     * rendered yet, the content is replaced by an error text that reloads the model when tapped.
     */
    public final void failure() {
        if (last != null) {
            Toast.makeText(activity, "操作未完成，请重试", Toast.LENGTH_LONG).show();
            return;
        }
        TextView error = text("页面未能完成加载，点击重试", 20, true);
        error.setPadding(dp(20), dp(32), dp(20), dp(32));
        error.setOnClickListener(view -> model.reload());
        attach(content, error);
    }

    public final void render(JSONObject payload) {
        // Skipped while the model isn't visible. last stays unchanged, so a later size change
        // re-renders the older payload.
        if (!model.visible()) return;
        long started = SystemClock.uptimeMillis();
        // Compared with the size recorded at the end of the previous pass, before the finally
        // block updates it.
        resizeStyles = styledWidth != getWidth() || styledHeight != getHeight();
        last = payload;
        applying = true;
        try {
            JSONObject root = payload.optJSONObject("root");
            // Returning here still runs the finally block, so timing and the styled size are still
            // updated.
            if (root == null) return;
            live = new HashSet<>();
            JSONObject dialog = findAttr(root, "role", "dialog");
            JSONObject hiddenStyle = dialog == null ? null : dialog.optJSONObject("style");
            // A dialog hidden by display:none or visibility:hidden counts as absent, which sets
            // modalId to 0 and hides the overlay.
            if (hiddenStyle != null && (hiddenStyle.optString("display").equals("none") || hiddenStyle.optString("visibility").equals("hidden"))) dialog = null;
            // Kept so the blur below changes only when the modal opens or closes.
            boolean wasModal = modalId != 0;
            modalId = dialog == null ? 0 : dialog.optInt("id");
            List<JSONObject> fixedNodes = new ArrayList<>();
            fixedIds.clear();
            // Fixed nodes are collected before the content is built because node() uses fixedIds
            // to leave them out of the main tree.
            findFixed(root, fixedNodes);
            for (JSONObject node : fixedNodes) fixedIds.add(node.optInt("id"));
            JSONObject sticky = findAttr(root, "class", "map-return-link");
            // The return link goes in the sticky header only when its style position is sticky;
            // otherwise it stays in the normal content.
            if (sticky != null && !sticky.optJSONObject("style").optString("position").equals("sticky")) sticky = null;
            if (sticky != null) fixedIds.add(sticky.optInt("id"));
            // inside=true lets the sticky node build even though its id is now in fixedIds.
            attach(this.sticky, sticky == null ? null : node(sticky, true));
            String nextPage = payload.optString("path");
            boolean samePage = pageKey.equals(nextPage);
            pageKey = nextPage;
            // The path is compared before building, and the content is built after fixedIds and
            // modalId are set so that excluded nodes are already known.
            attach(content, node(root, false));
            List<View> fixedViews = new ArrayList<>();
            for (JSONObject node : fixedNodes) {
                View fixedView = node(node, true);
                if (fixedView != null) fixedViews.add(fixedView);
            }
            reconcile(fixed, fixedViews);
            if (dialog != null) {
                overlay.setVisibility(VISIBLE);
                JSONObject dialogStyle = dialog.optJSONObject("style");
                JSONObject backdropNode = findAttr(root, "class", "selection-confirmation-backdrop");
                JSONObject backdrop = backdropNode == null ? new JSONObject() : backdropNode.optJSONObject("style");
                // Backdrop padding defaults to dp(12) per side. At density 2 that is 24 px, so a
                // 400 px wide view leaves availableWidth = 400 - 24 - 24 = 352.
                int paddingLeft = css.px(backdrop, "padding-left", getWidth(), dp(12));
                int paddingRight = css.px(backdrop, "padding-right", getWidth(), dp(12));
                int paddingTop = css.px(backdrop, "padding-top", getWidth(), dp(12));
                int paddingBottom = css.px(backdrop, "padding-bottom", getWidth(), dp(12));
                int availableWidth = Math.max(1, getWidth() - paddingLeft - paddingRight);
                // The dialog width and max-width are clamped to availableWidth. A style width
                // resolving to 500 in the example above becomes 352.
                int dialogWidth = Math.min(availableWidth, css.px(dialogStyle, "width", availableWidth, availableWidth));
                dialogWidth = Math.min(dialogWidth, css.px(dialogStyle, "max-width", availableWidth, dialogWidth));
                int availableHeight = getHeight() - paddingTop - paddingBottom;
                int dialogMaxHeight = Math.min(availableHeight, css.px(dialogStyle, "max-height", getHeight(), availableHeight));
                View dialogView = node(dialog, true);
                // Measured at the exact dialog width with unbounded height to get the content's
                // natural height, which is then capped at max-height and the space inside the
                // padding.
                dialogView.measure(MeasureSpec.makeMeasureSpec(dialogWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                int dialogHeight = Math.min(dialogMaxHeight, dialogView.getMeasuredHeight());
                // align-items end or flex-end pins the dialog to the bottom, with the bottom
                // padding as its margin; any other value centres it vertically.
                boolean bottomAligned = backdrop.optString("align-items").matches("end|flex-end");
                FrameLayout.LayoutParams dialogLayout = new FrameLayout.LayoutParams(dialogWidth, Math.max(1, dialogHeight), (bottomAligned ? Gravity.BOTTOM : Gravity.CENTER_VERTICAL) | Gravity.CENTER_HORIZONTAL);
                dialogLayout.bottomMargin = bottomAligned ? paddingBottom : 0;
                modalScroll.setLayoutParams(dialogLayout);
                css.apply(modalScroll, dialogStyle);
                // node() already applied the same style, padding included, to dialogView, so
                // padding on this wrapper would double it.
                modalScroll.setPadding(0, 0, 0, 0);
                attach(modalScroll, dialogView);
            } else {
                overlay.setVisibility(GONE);
                modalScroll.removeAllViews();
            }
            // The blur is toggled only when the modal state changes, so renders that keep the
            // modal open don't reset the effect.
            if (Build.VERSION.SDK_INT >= 31 && wasModal != (dialog != null)) {
                shell.setRenderEffect(dialog == null ? null : RenderEffect.createBlurEffect(dp(12), dp(12), Shader.TileMode.CLAMP));
            }
            overlay.setBackgroundColor(0x7a0c0d10);
            // Keeps the overlay as the last child, drawn above the fixed layer.
            if (getChildAt(getChildCount() - 1) != overlay) overlay.bringToFront();
            // Views of ids not reached in this pass are dropped from both maps. Their views were
            // already removed from the hierarchy by attach or reconcile.
            Iterator<Map.Entry<Integer, View>> cache = views.entrySet().iterator();
            while (cache.hasNext()) {
                Map.Entry<Integer, View> item = cache.next();
                if (!live.contains(item.getKey())) {
                    definitions.remove(item.getValue());
                    cache.remove();
                }
            }
            if (!samePage) {
                scroll.scrollTo(0, 0);
                content.animate().cancel();
                content.setAlpha(0.85f);
                content.animate().alpha(1).setDuration(150).start();
            }
            // The fragment comes from model.path. anchor is posted so it runs after layout has
            // given the new views their positions.
            String hash = Uri.parse(model.path).getFragment();
            if (!samePage && hash != null) post(() -> anchor(hash));
        } finally {
            applying = false;
            lastRenderMs = SystemClock.uptimeMillis() - started;
            totalRenderMs += lastRenderMs;
            renderCount++;
            styledWidth = getWidth();
            styledHeight = getHeight();
        }
    }

    /**
     * Returns the view for one node, or null when the node should not be shown. inside is true for
     * the sticky, fixed and dialog subtrees and is passed on to every child, so those subtrees
     * build even though their root ids are excluded from the main content.
     */
    public final View node(JSONObject definition, boolean inside) {
        if (definition == null) return null;
        int id = definition.optInt("id");
        String type = definition.optString("type");
        JSONObject attrs = definition.optJSONObject("attrs");
        if (attrs == null) attrs = new JSONObject();
        JSONObject style = definition.optJSONObject("style");
        if (style == null) style = new JSONObject();
        String className = attrs.optString("class");
        // Text nodes with only whitespace produce no view.
        if (type.equals("#text") && definition.optString("text").trim().isEmpty()) return null;
        if (style.optString("display").equals("none") || style.optString("visibility").equals("hidden")) return null;
        if (!inside && (id == modalId || fixedIds.contains(id))) return null;
        if (!inside && className.endsWith("-backdrop")) return null;
        if (type.equals("input") && attrs.optString("type").equals("hidden")) return null;
        boolean input = type.equals("input") || type.equals("textarea");
        boolean button = type.matches("button|a|summary");
        boolean box = input && attrs.optString("type").matches("checkbox|radio");
        // A node becomes one TextView filled by css.rich when it is a text node, or an element
        // with children whose subtree is all inline (see inlineContent) and which is either not
        // grid or flex, or has only text and br children. For example, <p>Hi <b>there</b></p>
        // gives one TextView, while a flex div holding a span gives a UcardLayout.
        boolean inlineText = type.equals("#text") || !input && !type.matches("select|svg") && definition.optJSONArray("children") != null && definition.optJSONArray("children").length() > 0 && inlineContent(definition) && (!style.optString("display").matches("grid|flex|inline-flex|inline-grid") || !elementChildren(definition));
        View view = views.get(id);
        // A cached view of the wrong kind (text vs. container) is rebuilt.
        if (view != null && !input && !type.equals("select") && !type.equals("svg") && (inlineText && !(view instanceof TextView) || !inlineText && !(view instanceof UcardLayout))) {
            definitions.remove(view);
            view = null;
        }
        // The id is marked live even when the cached view is reused, so the pruning step in render
        // keeps it.
        live.add(id);
        if (view == null) {
            // Listeners are attached only when the view is created and capture the node id, which
            // stays valid because views are cached per id.
            if (box) {
                CheckBox check = new CheckBox(activity);
                view = check;
                check.setButtonTintList(ColorStateList.valueOf(BLUE));
                check.setOnCheckedChangeListener((item, value) -> { if (!applying) send(id, "change", "checked", value); });
            } else if (input) {
                EditText edit = new EditText(activity);
                view = edit;
                edit.setTextColor(INK);
                edit.setHintTextColor(MUTED);
                edit.setSingleLine(!type.equals("textarea"));
                edit.setGravity(Gravity.TOP | Gravity.START);
                String inputType = attrs.optString("type");
                edit.setInputType(inputType.equals("number") ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL : inputType.equals("email") ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS : inputType.equals("password") ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD : type.equals("textarea") ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE : InputType.TYPE_CLASS_TEXT);
                edit.addTextChangedListener(new TextWatcher() {
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        if (!applying) send(id, "input", "value", s.toString());
                    }
                    public void afterTextChanged(Editable s) {}
                });
            } else if (type.equals("select")) {
                Spinner spinner = new Spinner(activity);
                view = spinner;
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent, View item, int position, long identity) {
                        // Reads the current definition, not one captured at creation, because this
                        // listener lives across renders.
                        JSONObject select = definitions.get(spinner);
                        if (applying || select == null) return;
                        JSONArray options = select.optJSONArray("options");
                        JSONObject option = options == null ? null : options.optJSONObject(position);
                        // Nothing is sent when the chosen option already matches the definition's
                        // value or is disabled. Spinner may deliver the selection callback after
                        // render has cleared applying, so this value check is what stops
                        // setSelection below from echoing.
                        if (option != null && !option.optString("value").equals(select.optString("value")) && !option.optBoolean("disabled")) {
                            send(id, "change", "value", option.optString("value"));
                        }
                    }
                    public void onNothingSelected(AdapterView<?> parent) {}
                });
            } else if (inlineText) {
                view = text("", 16, false);
            } else if (type.equals("svg")) {
                view = new ImageView(activity);
            } else {
                view = new UcardLayout(this);
            }
            views.put(id, view);
            // The tag "ucard-node-<id>" names the view after its node id.
            view.setTag("ucard-node-" + id);
            if (button) {
                view.setOnClickListener(item -> click(id));
                view.setFocusable(true);
            }
        }
        JSONObject previous = definitions.get(view);
        // Styles are reapplied on resize, on first use of the view, on any deep style difference,
        // or when the disabled attribute no longer matches the view's current enabled state. This
        // is checked before setEnabled below changes that state.
        boolean styleChanged = resizeStyles
                || previous == null
                || !same(previous.optJSONObject("style"), style)
                || view.isEnabled() != !attrs.has("disabled");
        definitions.put(view, definition);
        view.setEnabled(!attrs.has("disabled"));
        view.setContentDescription(attrs.optString("aria-label", null));
        if (styleChanged) css.apply(view, style);
        if (view instanceof CheckBox) {
            ((CheckBox) view).setChecked(definition.optBoolean("checked"));
        } else if (view instanceof EditText) {
            EditText edit = (EditText) view;
            edit.setHint(attrs.optString("placeholder"));
            edit.setFocusable(!attrs.has("readonly") && !attrs.has("disabled"));
            String value = definition.optString("value");
            // A focused field is never overwritten, so the text and cursor the user is editing
            // stay put; the text watcher ignores the write because applying is set.
            if (!edit.hasFocus() && !edit.getText().toString().equals(value)) edit.setText(value);
            edit.setGravity(Gravity.TOP | Gravity.START);
            // A maxlength that is not an integer is ignored, and the filters stay as they were.
            if (attrs.has("maxlength")) try { edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(Integer.parseInt(attrs.optString("maxlength")))}); } catch (Exception ignored) {}
        } else if (view instanceof Spinner) {
            Spinner spinner = (Spinner) view;
            JSONArray options = definition.optJSONArray("options");
            if (options == null) options = new JSONArray();
            // The adapter is rebuilt only when the options JSON text changes. A previous
            // definition without options gives "null", which never equals an array's text.
            if (previous == null || !options.toString().equals(String.valueOf(previous.optJSONArray("options")))) {
                List<String> labels = new ArrayList<>();
                for (int i = 0; i < options.length(); i++) labels.add(options.optJSONObject(i).optString("label"));
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, labels) {
                    @Override public View getDropDownView(int position, View item, ViewGroup parent) {
                        TextView option = (TextView) super.getDropDownView(position, item, parent);
                        option.setTextColor(INK);
                        option.setTextSize(16);
                        option.setBackgroundColor(BG);
                        option.setPadding(dp(16), dp(12), dp(16), dp(12));
                        return option;
                    }
                    @Override public View getView(int position, View item, ViewGroup parent) {
                        TextView option = (TextView) super.getView(position, item, parent);
                        JSONObject select = definitions.get(spinner);
                        option.setTextColor(INK);
                        // Closed-state text size follows the select's current font-size,
                        // defaulting to 14px.
                        option.setTextSize(select == null ? 14 : css.length(select.optJSONObject("style").optString("font-size", "14px"), css.width(), 14));
                        option.setPadding(0, 0, 0, 0);
                        return option;
                    }
                };
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner.setAdapter(adapter);
            }
            // Selects the option whose value matches the node's value without animation, and only
            // when the Spinner isn't already on it. With no match, the selection is left as it
            // was.
            for (int i = 0; i < options.length(); i++) if (options.optJSONObject(i).optString("value").equals(definition.optString("value")) && spinner.getSelectedItemPosition() != i) spinner.setSelection(i, false);
        } else if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Text is rebuilt on resize or when anything in the definition differs, including
            // child nodes.
            if (resizeStyles || !same(previous, definition)) text.setText(css.rich(definition));
        } else if (view instanceof ImageView) {
            ImageView image = (ImageView) view;
            // SVG markup is parsed again only when it changes; if parsing fails, the previous
            // drawable stays.
            if (previous == null || !definition.optString("svg").equals(previous.optString("svg"))) try {
                image.setImageDrawable(new PictureDrawable(SVG.getFromString(definition.optString("svg")).renderToPicture()));
            } catch (Exception ignored) {}
        } else if (view instanceof UcardLayout) {
            UcardLayout layout = (UcardLayout) view;
            // Stores the current style on the layout for its own layout pass.
            layout.style = style;
            List<View> children = new ArrayList<>();
            JSONArray list = definition.optJSONArray("children");
            if (list != null) for (int i = 0; i < list.length(); i++) {
                JSONObject child = list.optJSONObject(i);
                // A closed <details> only shows its <summary>.
                if (!type.equals("details") || attrs.has("open") || child.optString("type").equals("summary")) {
                    // Children inherit inside, so a subtree of a fixed or dialog node never gets
                    // filtered out by the fixedIds and modalId checks.
                    View next = node(child, inside);
                    if (next != null) children.add(next);
                }
            }
            reconcile(layout, children);
            // Only style changes need an explicit layout request; reconcile's add and remove calls
            // already request layout.
            if (styleChanged) layout.requestLayout();
        }
        return view;
    }

    @Override public final void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // Pixels are converted to dp. At density 2.75, a width of 1080 gives Math.round(392.7) =
        // 393. A zero size, as before the first layout, is never reported.
        int stableWidth = Math.round(width / css.density());
        int stableHeight = Math.round(height / css.density());
        if (stableWidth > 0 && stableHeight > 0 && (viewportWidth != stableWidth || viewportHeight != stableHeight)) {
            viewportWidth = stableWidth;
            viewportHeight = stableHeight;
            model.runtime.evaluate("__viewport(" + stableWidth + "," + stableHeight + ")");
        }
        // The re-render is posted, so it runs after the current layout pass and not inside it.
        if (last != null) post(() -> render(last));
    }

    public final void click(int id) {
        View focused = findFocus();
        // A focused EditText loses focus and the soft keyboard is hidden before the click goes to
        // the runtime.
        if (focused instanceof EditText) { focused.clearFocus(); ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getWindowToken(), 0); }
        model.runtime.event(id, "click", null);
    }

    public final void send(int id, String type, String name, Object value) {
        // Sends {name: value} as the event detail. If building the JSON or sending the event
        // throws, the event is dropped silently.
        try { model.runtime.event(id, type, new JSONObject().put(name, value)); } catch (Exception ignored) {}
    }

    /**
     * Returns true only when an open dialog has a close button and a click was sent to it. Without
     * a visible overlay or a matching button it returns false and sends nothing.
     */
    public final boolean closeModal() {
        if (modalId == 0 || overlay.getVisibility() != VISIBLE) return false;
        JSONObject dialog = findAttr(last.optJSONObject("root"), "role", "dialog");
        JSONObject close = dialog == null ? null : findClosing(dialog);
        if (close == null) return false;
        model.runtime.event(close.optInt("id"), "click", null);
        return true;
    }

    /**
     * Makes child the only child of parent, and a null child empties parent. When child is already
     * the sole child nothing happens, so it isn't removed and added again.
     */
    public static void attach(ViewGroup parent, View child) {
        if (child == null) { parent.removeAllViews(); return; }
        if (parent.getChildCount() == 1 && parent.getChildAt(0) == child) return;
        // Detaching first is needed because addView throws for a view that still has a parent.
        detach(child);
        parent.removeAllViews();
        parent.addView(child, new ViewGroup.LayoutParams(-1, -2));
    }

    public static void detach(View child) {
        ViewParent parent = child.getParent();
        if (parent instanceof ViewGroup) ((ViewGroup) parent).removeView(child);
    }

    /**
     * Makes parent's children equal children, in order. The backward pass removes children not in
     * the list while keeping indices valid; the forward pass moves only misplaced views. For
     * example, [A,B,C] with target [C,A] loses B to give [A,C], C moves to index 0 giving [C,A],
     * and A is left in place.
     */
    public static void reconcile(ViewGroup parent, List<View> children) {
        for (int i = parent.getChildCount() - 1; i >= 0; i--) if (!children.contains(parent.getChildAt(i))) parent.removeViewAt(i);
        for (int i = 0; i < children.size(); i++) {
            View child = children.get(i);
            if (i >= parent.getChildCount() || parent.getChildAt(i) != child) {
                detach(child);
                parent.addView(child, i, new ViewGroup.LayoutParams(-1, -2));
            }
        }
    }

    /**
     * Deep structural equality for JSON trees: objects need the same key count and equal values
     * per key, arrays need equal elements in order, and other values use equals. An Integer 1 and
     * a Double 1.0 are therefore different.
     */
    public static boolean same(Object left, Object right) {
        if (left == right) return true;
        if (left == null || right == null) return false;
        if (left instanceof JSONObject && right instanceof JSONObject) {
            JSONObject a = (JSONObject) left, b = (JSONObject) right;
            if (a.length() != b.length()) return false;
            for (Iterator<String> keys = a.keys(); keys.hasNext(); ) { String key = keys.next(); if (!b.has(key) || !same(a.opt(key), b.opt(key))) return false; }
            return true;
        }
        if (left instanceof JSONArray && right instanceof JSONArray) {
            JSONArray a = (JSONArray) left, b = (JSONArray) right;
            if (a.length() != b.length()) return false;
            for (int i = 0; i < a.length(); i++) if (!same(a.opt(i), b.opt(i))) return false;
            return true;
        }
        return left.equals(right);
    }

    /**
     * Scrolls to the first view in the scrolling content whose attrs id equals the fragment. IdentityHashMap iteration
     * order is unspecified, so duplicate ids pick an arbitrary match.
     */
    public final void anchor(String id) {
        for (Map.Entry<View, JSONObject> entry : definitions.entrySet()) {
            JSONObject attrs = entry.getValue().optJSONObject("attrs");
            // Only views inside the scrolling content count, so matches in the sticky, fixed or
            // dialog layers are ignored.
            if (attrs != null && attrs.optString("id").equals(id) && inScroll(entry.getKey())) {
                View view = entry.getKey();
                Rect rect = new Rect(0, 0, view.getWidth(), view.getHeight());
                scroll.offsetDescendantRectToMyCoords(view, rect);
                scroll.smoothScrollTo(0, scroll.getScrollY() + rect.top);
                return;
            }
        }
    }

    /**
     * True when view sits anywhere below the main ScrollView; views in the other layers return
     * false.
     */
    private boolean inScroll(View view) {
        for (ViewParent parent = view.getParent(); parent != null; parent = parent.getParent()) if (parent == scroll) return true;
        return false;
    }

    /**
     * "focus" gives focus to the cached view of the action's id. "scroll" brings that view on
     * screen, or when the id has no view, scrolls the content to y converted from dp. Other names
     * are ignored.
     */
    public final void command(String name, JSONObject action) {
        View node = views.get(action.optInt("id"));
        if (name.equals("focus") && node != null) node.requestFocus();
        else if (name.equals("scroll")) {
            if (node != null) node.requestRectangleOnScreen(new Rect(0, 0, node.getWidth(), node.getHeight()), false);
            else scroll.smoothScrollTo(0, dp(action.optInt("y")));
        }
    }

    /**
     * Concatenates the text in a subtree depth-first, with br as a newline and no separators
     * between elements, so <p>a<br>b</p> gives "a\nb".
     */
    public static String copy(JSONObject node) {
        if (node.optString("type").equals("#text")) return node.optString("text");
        if (node.optString("type").equals("br")) return "\n";
        StringBuilder result = new StringBuilder();
        JSONArray children = node.optJSONArray("children");
        if (children != null) for (int i = 0; i < children.length(); i++) result.append(copy(children.optJSONObject(i)));
        return result.toString();
    }

    /**
     * Depth-first walk collecting position-fixed nodes. It neither enters dialog or backdrop
     * subtrees nor descends into a fixed node, so a fixed node nested inside another is built with
     * its ancestor and not collected twice.
     */
    public final void findFixed(JSONObject node, List<JSONObject> result) {
        if (node == null) return;
        JSONObject attrs = node.optJSONObject("attrs");
        JSONObject style = node.optJSONObject("style");
        if (attrs != null && (attrs.optString("role").equals("dialog") || attrs.optString("class").endsWith("-backdrop"))) return;
        if (style != null && style.optString("position").equals("fixed")) {
            result.add(node);
            return;
        }
        JSONArray children = node.optJSONArray("children");
        if (children != null) for (int i = 0; i < children.length(); i++) findFixed(children.optJSONObject(i), result);
    }

    /**
     * True when any direct child is something other than a text node or br.
     */
    public final boolean elementChildren(JSONObject node) {
        JSONArray children = node.optJSONArray("children");
        if (children != null) for (int i = 0; i < children.length(); i++) if (!children.optJSONObject(i).optString("type").matches("#text|br")) return true;
        return false;
    }

    /**
     * True when no descendant is a form control, link, button or listed block tag, or has display
     * grid, flex or block. Text and br children are skipped, and a node without children counts as
     * inline.
     */
    public final boolean inlineContent(JSONObject node) {
        JSONArray children = node.optJSONArray("children");
        if (children == null) return true;
        for (int i = 0; i < children.length(); i++) {
            JSONObject child = children.optJSONObject(i);
            JSONObject style = child.optJSONObject("style");
            String type = child.optString("type");
            if (type.equals("#text") || type.equals("br")) continue;
            if (type.matches("input|textarea|select|button|a|div|p|section|article|header|footer")) return false;
            if (style != null && style.optString("display").matches("grid|flex|block")) return false;
            if (!inlineContent(child)) return false;
        }
        return true;
    }

    /**
     * Pre-order depth-first search returning the first node whose attribute equals value exactly,
     * so a class attribute holding several classes doesn't match a single class name.
     */
    public static JSONObject findAttr(JSONObject node, String name, String value) {
        if (node == null) return null;
        JSONObject attrs = node.optJSONObject("attrs");
        if (attrs != null && attrs.optString(name).equals(value)) return node;
        JSONArray children = node.optJSONArray("children");
        if (children != null) for (int i = 0; i < children.length(); i++) { JSONObject found = findAttr(children.optJSONObject(i), name, value); if (found != null) return found; }
        return null;
    }

    /**
     * Returns the first button, depth-first, whose aria-label starts with the given prefix, or
     * null.
     */
    public static JSONObject findClosing(JSONObject node) {
        JSONObject attrs = node.optJSONObject("attrs");
        if (node.optString("type").equals("button") && attrs != null && attrs.optString("aria-label").startsWith("关闭")) return node;
        JSONArray children = node.optJSONArray("children");
        if (children != null) for (int i = 0; i < children.length(); i++) { JSONObject found = findClosing(children.optJSONObject(i)); if (found != null) return found; }
        return null;
    }

    /**
     * The radius is given in dp and converted to pixels.
     */
    public final GradientDrawable fill(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    public final LinearLayout column() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    /**
     * sizeSp is in sp; strong selects bold sans-serif. Font padding is turned off so the text box
     * fits the glyphs closely.
     */
    public final TextView text(String value, float sizeSp, boolean strong) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(sizeSp);
        view.setTextColor(INK);
        view.setIncludeFontPadding(false);
        view.setTypeface(Typeface.create("sans-serif", strong ? Typeface.BOLD : Typeface.NORMAL));
        return view;
    }

    public final int dp(float value) { return model.flow.dp(value); }
}
