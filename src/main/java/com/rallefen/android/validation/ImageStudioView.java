/*
 * Builds the image studio screen by discarding and rebuilding the whole view tree on each render,
 * choosing the generate page or the layer editor page from images.editing. render resets every
 * per-render reference, sets the theme colors, builds the top bar, the page, the status line, the
 * composer (generate page only) and the drawer, then restores the scroll position in a posted
 * callback. updateActions and updateEditorControls change buttons in place by finding views by
 * tag, so they depend on the tags the builders set and skip any view the current page lacks.
 * Scroll offsets live in pageScroll across renders and page switches, and an open preview is kept
 * in preview so render can rebuild its overlay.
 */
package com.rallefen.android.validation;

import android.content.Context;
import android.graphics.Color;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;
import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * The image studio's screen: the generate page (results, references and the composer) or the
 * layer editor page, the history drawer and the preview. It reuses ContentStudioView's drawer
 * motion and drawing helpers but none of the chat views, which bind the content studio's fields.
 */
final class ImageStudioView extends ContentStudioView {
    /**
     * Values matched by index to the four chip labels in buildImageComposer; the chosen value is
     * stored in images.size and ends each chip's tag.
     */
    static final String[] SIZES = {"auto", "1024x1024", "1536x1024", "1024x1536"};
    /**
     * Matched by index to the three quality labels; the chosen value is stored in images.quality.
     */
    static final String[] QUALITIES = {"low", "medium", "high"};
    /**
     * Matched by index to the layer page's size labels; the chosen value is stored in layers.size
     * and saved at once.
     */
    static final String[] LAYER_SIZES = {"auto", "1K", "2K", "4K"};
    final ImageStudio images;
    /** Scroll offset of the generate page (0) and the layer page (1), kept across renders. */
    final int[] pageScroll = new int[2];
    /**
     * resetScroll makes the next render zero the current page's offset instead of saving it;
     * scrollToResult is a one-shot that sends the posted scroll to the output canvas.
     */
    boolean resetScroll, scrollToResult;
    /**
     * The scroll view of the latest render; posted scroll callbacks compare against it to tell
     * whether a newer render replaced them.
     */
    ScrollView pageView;
    /**
     * Source canvas on the layer page; null on the generate page or before a source preview
     * exists.
     */
    ImageLayerCanvas selection;
    /**
     * Holds the layer rows that updateEditorControls rebuilds; null unless the layer page was
     * built with an editor.
     */
    LinearLayout layerList;
    FrameLayout previewLayer;
    /**
     * The open preview item, kept so render can rebuild the overlay that removeAllViews drops.
     */
    JSONObject preview;

    public ImageStudioView(ImageStudio studio) {
        super(studio.flow);
        images = studio;
        // The base constructor read the content studio's theme; the image studio has its own.
        dark = activity.getSharedPreferences("image-ui", Context.MODE_PRIVATE).getBoolean("dark", true);
        setTag("image-studio");
    }

    @Override
    public void render() {
        cancelMotion();
        // Slot 0 holds the generate page's offset and slot 1 the layer page's.
        int slot = images.editing ? 1 : 0;
        if (resetScroll) {
            resetScroll = false;
            pageScroll[slot] = 0;
        } else if (pageView != null) {
            // Saves the outgoing page's scroll under the current mode; switchPage nulls pageView
            // first so a mode change cannot store one page's offset in the other's slot.
            pageScroll[slot] = pageView.getScrollY();
        }
        // Also removes the preview overlay and the drawer; both are rebuilt below.
        removeAllViews();
        // The layer page has no prompt, so rememberDraft must not read a detached one.
        input = null;
        previewLayer = null;
        selection = null;
        layerList = null;
        // Cleared so nothing refreshes a detached canvas; buildLayerPage sets it again only when
        // an editor exists.
        images.layers.canvas = null;
        // ink, muted and line feed text() and fill() in every builder below, so they must be set
        // before anything is built.
        ink = dark ? -1184274 : -14342873;
        muted = dark ? -5064524 : -10327451;
        line = dark ? 620756991 : 637534208;
        flow.host.setBackgroundColor(dark ? -15724016 : -526350);
        setBackgroundColor(dark ? -15263464 : -328712);
        // Added first, so it draws behind main and every overlay.
        addView(new Atmosphere(), new FrameLayout.LayoutParams(-1, -1));
        main = vertical();
        main.setTag("image-main");
        addView(main, new FrameLayout.LayoutParams(-1, -1));
        buildTopBar();
        pageView = new ScrollView(activity);
        pageView.setTag("image-page");
        pageView.setVerticalScrollBarEnabled(false);
        messages = vertical();
        messages.setPadding(dp(16), dp(4), dp(16), dp(12));
        pageView.addView(messages, new FrameLayout.LayoutParams(-1, -2));
        // Zero height with weight 1 lets the page fill whatever the top bar, status line and
        // composer leave.
        main.addView(pageView, new LinearLayout.LayoutParams(-1, 0, 1));
        if (images.editing) buildLayerPage(messages);
        else buildResults(messages);
        notice = text("", 12, muted);
        notice.setTag("image-status");
        notice.setPadding(dp(16), dp(4), dp(16), dp(4));
        notice.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        main.addView(notice, new LinearLayout.LayoutParams(-1, -2));
        // The layer page gets no composer, so input stays null there.
        if (!images.editing) buildImageComposer();
        // Added after main so the drawer draws above the page.
        drawerLayer = new FrameLayout(activity);
        drawerLayer.setTag("image-drawer-layer");
        addView(drawerLayer, new FrameLayout.LayoutParams(-1, -1));
        buildDrawer();
        // While the drawer is open, the page's views are hidden from accessibility services.
        main.setImportantForAccessibility(drawerOpen
                ? IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
                : IMPORTANT_FOR_ACCESSIBILITY_AUTO);
        // Run after every view exists, since enable() finds views by tag and skips any it cannot
        // find.
        setStatus(images.status);
        updateActions();
        ScrollView scroll = pageView;
        // Captured now; the callback runs after layout, when canvas positions are known.
        int offset = pageScroll[slot];
        // After layout: a finished decomposition scrolls to the output canvas once; otherwise the
        // page returns to where it was. A newer render makes this scroll view stale.
        scroll.post(() -> {
            if (pageView != scroll) return;
            if (scrollToResult && images.layers.canvas != null) {
                scrollToResult = false;
                // getTop is measured within messages, the scroll view's content, so this scroll
                // brings the canvas to the top of the viewport.
                scroll.scrollTo(0, images.layers.canvas.getTop());
            } else {
                scroll.scrollTo(0, offset);
            }
        });
        // showPreview first dismisses, which nulls preview, then stores the same item again.
        if (preview != null) showPreview(preview);
    }

    private void buildTopBar() {
        LinearLayout bar = horizontal();
        bar.setTag("image-topbar");
        bar.setPadding(dp(6), dp(4), dp(6), 0);
        // Bar layout: drawer toggle, two tabs sharing the width equally, theme toggle.
        bar.addView(icon("panel", "image-history-open", "打开历史生成", this::toggleDrawer),
                new LinearLayout.LayoutParams(dp(44), dp(44)));
        // The tab whose mode matches images.editing is bold, in ink and selected; a tap passes its
        // own mode to switchMode.
        for (boolean editing : new boolean[]{false, true}) {
            boolean active = images.editing == editing;
            TextView tab = text(editing ? "图层编辑" : "生成图片", 16, active ? ink : muted);
            tab.setGravity(Gravity.CENTER);
            tab.setTypeface(Typeface.DEFAULT, active ? Typeface.BOLD : Typeface.NORMAL);
            clickable(tab, editing ? "image-mode-layers" : "image-mode-generate", tab.getText().toString(),
                    () -> images.switchMode(editing));
            tab.setSelected(active);
            bar.addView(tab, new LinearLayout.LayoutParams(0, dp(44), 1));
        }
        bar.addView(icon(dark ? "sun" : "moon", "image-theme", "切换深浅主题", this::toggleImageTheme),
                new LinearLayout.LayoutParams(dp(44), dp(44)));
        main.addView(bar, new LinearLayout.LayoutParams(-1, dp(52)));
    }

    private void toggleImageTheme() {
        // The draft is saved first because render discards the prompt field and refills the new
        // one from images.draft.
        rememberDraft();
        dark = !dark;
        // Read back under the same preference name and key by the constructor.
        activity.getSharedPreferences("image-ui", Context.MODE_PRIVATE).edit().putBoolean("dark", dark).apply();
        render();
    }

    private void buildResults(LinearLayout page) {
        if (images.results.length() == 0) {
            TextView hint = text("描述想要的画面，生成的图片会显示在这里；添加参考图可按参考图编辑。", 15, muted);
            hint.setPadding(dp(4), dp(24), dp(4), dp(24));
            page.addView(hint);
            return;
        }
        // Null entries are skipped but still take an index, so each image-result-<index> tag
        // matches its position in images.results.
        for (int index = 0; index < images.results.length(); index++) {
            JSONObject item = images.results.optJSONObject(index);
            if (item == null) continue;
            ImageView result = thumbnail(item, viewportWidth());
            result.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // With FIT_CENTER and adjusted bounds the height follows the image's aspect, never
            // below 160 dp.
            result.setAdjustViewBounds(true);
            result.setMinimumHeight(dp(160));
            clickable(result, "image-result-" + index, "预览图片 " + item.optString("prompt"), () -> showPreview(item));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
            params.bottomMargin = dp(12);
            page.addView(result, params);
        }
    }

    private void buildImageComposer() {
        LinearLayout composer = vertical();
        composer.setTag("image-composer");
        composer.setPadding(dp(12), 0, dp(12), dp(6));
        divider(composer);
        // The reference strip appears only when at least one reference is attached.
        if (!images.references.isEmpty()) {
            HorizontalScrollView strip = new HorizontalScrollView(activity);
            LinearLayout row = horizontal();
            for (int index = 0; index < images.references.size(); index++) {
                ImageView reference = new ImageView(activity);
                reference.setTag("image-reference-" + index);
                reference.setScaleType(ImageView.ScaleType.CENTER_CROP);
                reference.setBackground(fill(line, 8));
                reference.setClipToOutline(true);
                reference.setContentDescription(images.references.get(index).name);
                images.assets.displayReference(reference, images.references.get(index));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(48), dp(48));
                params.setMargins(0, dp(6), dp(6), 0);
                row.addView(reference, params);
            }
            strip.addView(row);
            composer.addView(strip, new LinearLayout.LayoutParams(-1, -2));
        }
        input = new EditText(activity);
        input.setTag("image-prompt");
        input.setHint("描述想生成的图片…");
        input.setTextColor(ink);
        input.setHintTextColor(dark ? -8946567 : -7038828);
        input.setTextSize(16);
        input.setBackgroundColor(Color.TRANSPARENT);
        input.setPadding(dp(4), dp(10), dp(4), dp(10));
        input.setGravity(Gravity.TOP);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        input.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        input.setMinLines(2);
        input.setMaxLines(4);
        // The framework's saved view state would otherwise restore text over images.draft.
        input.setSaveEnabled(false);
        input.setText(images.draft);
        // Puts the cursor after the restored draft.
        input.setSelection(input.length());
        input.addTextChangedListener(draftWatcher());
        composer.addView(input, new LinearLayout.LayoutParams(-1, -2));
        choices(composer, "image-size", SIZES, new String[]{"自动", "方形", "横版", "竖版"}, images.size,
                value -> images.size = value);
        choices(composer, "image-quality", QUALITIES, new String[]{"快速", "标准", "精细"}, images.quality,
                value -> images.quality = value);
        LinearLayout controls = horizontal();
        controls.addView(icon("attach", "image-reference", "添加参考图片", images::pickReferences),
                new LinearLayout.LayoutParams(dp(44), dp(44)));
        controls.addView(icon("plus", "image-new", "新建图片", images::newImage),
                new LinearLayout.LayoutParams(dp(44), dp(44)));
        // Weighted spacer that pushes the send button to the right edge.
        controls.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1));
        // Its label and enabled state are set by updateActions after each render.
        controls.addView(button("生成", "image-send", images::send), new LinearLayout.LayoutParams(dp(112), dp(40)));
        composer.addView(controls, new LinearLayout.LayoutParams(-1, dp(48)));
        main.addView(composer, new LinearLayout.LayoutParams(-1, -2));
    }

    private void buildLayerPage(LinearLayout page) {
        ImageLayers layers = images.layers;
        page.addView(heading("1  上传图片并框选要分离的内容"));
        // The selection canvas appears once a source preview exists; until then a hint takes its
        // place.
        if (layers.sourcePreview != null) {
            selection = new ImageLayerCanvas(layers, false);
            page.addView(selection, new LinearLayout.LayoutParams(-1, canvasHeight(layers.sourceWidth, layers.sourceHeight)));
        } else {
            TextView hint = text("选择一张边长 512–6000 px 的 JPG、PNG、WEBP 或 GIF 图片，然后在图上拖动框选目标，可连续框选多个区域。", 14, muted);
            hint.setPadding(dp(4), dp(12), dp(4), dp(12));
            page.addView(hint);
        }
        // Their enabled states come from updateEditorControls.
        buttons(page, button("上传图片", "layer-pick", layers::pick), button("重新框选", "layer-reselect", layers::reselect),
                button("确定选区", "layer-confirm", layers::confirm));
        choices(page, "layer-size", LAYER_SIZES, new String[]{"自动", "1K", "2K", "4K"}, layers.size,
                value -> { layers.size = value; layers.saveLayout(); });
        buttons(page, button("开始分层", "layer-submit", layers::submit));
        // The output section exists only once an editor is loaded; layers.canvas is set so the
        // posted scroll and refreshes can reach it.
        if (layers.editor != null) {
            page.addView(heading("2  拖动图层调整位置"));
            ImageLayerCanvas output = new ImageLayerCanvas(layers, true);
            layers.canvas = output;
            page.addView(output, new LinearLayout.LayoutParams(-1, canvasHeight(layers.editor.width, layers.editor.height)));
            layerList = vertical();
            layerList.setTag("layer-list");
            page.addView(layerList, new LinearLayout.LayoutParams(-1, -2));
            buttons(page, button("恢复原位", "layer-reset", layers::reset), button("保存新图", "layer-save", layers::save),
                    button("下载全部", "layer-zip", layers::pickZip));
        }
    }

    /** Refreshes the layer page's status, buttons, layer rows and canvases in place. */
    public void updateEditorControls() {
        ImageLayers layers = images.layers;
        // Most layer actions require the studio to be editable; submit and save only require that
        // nothing is loading.
        boolean free = images.editable();
        setStatus(images.status);
        enable("layer-pick", free);
        // Reselect needs a confirmed selection or at least one box; confirm needs boxes not yet
        // confirmed.
        enable("layer-reselect", free && (layers.confirmed || !layers.boxes.isEmpty()));
        enable("layer-confirm", free && !layers.confirmed && !layers.boxes.isEmpty());
        // && binds tighter than ||: with no task, submit needs a source, a confirmed selection and
        // a box; with a task only not loading.
        enable("layer-submit", !images.loading && (images.task != null
                || layers.source != null && layers.confirmed && !layers.boxes.isEmpty()));
        enable("layer-reset", free && layers.editor != null);
        enable("layer-save", !images.loading && layers.editor != null);
        enable("layer-zip", free && layers.editor != null);
        if (selection != null) selection.invalidate();
        if (layers.canvas != null) layers.canvas.invalidate();
        ImageLayers.Editor editor = layers.editor;
        // Rows exist only on a layer page built with an editor; on the generate page this returns
        // after the enable calls.
        if (layerList == null || editor == null) return;
        layerList.removeAllViews();
        for (int index = 0; index < editor.layers.size(); index++) {
            // Effectively final copy of the index for the row's lambdas.
            int position = index;
            ImageLayers.Layer layer = editor.layers.get(index);
            LinearLayout row = horizontal();
            ImageView thumb = new ImageView(activity);
            thumb.setImageBitmap(layer.preview);
            thumb.setBackground(fill(line, 6));
            row.addView(thumb, new LinearLayout.LayoutParams(dp(40), dp(40)));
            // The selected layer's name is drawn in ink, the others muted.
            TextView name = text(layer.name, 14, index == editor.selected ? ink : muted);
            name.setGravity(Gravity.CENTER_VERTICAL);
            name.setPadding(dp(10), 0, dp(6), 0);
            name.setMaxLines(1);
            name.setEllipsize(TextUtils.TruncateAt.END);
            clickable(name, "layer-select-" + index, "选择" + layer.name, () -> {
                // refreshControls is expected to call back here so the new selection is redrawn.
                editor.selected = position;
                layers.refreshControls();
            });
            row.addView(name, new LinearLayout.LayoutParams(0, dp(44), 1));
            row.addView(button(layer.visible ? "隐藏" : "显示", "layer-toggle-" + index, () -> layers.toggle(position)),
                    new LinearLayout.LayoutParams(dp(64), dp(36)));
            // position + 1 padded to two digits: index 0 gives AOE-Layer-01.png, index 11
            // AOE-Layer-12.png; Locale.ROOT keeps ASCII digits.
            row.addView(button("下载", "layer-download-" + index, () -> layers.download(layer.src,
                    String.format(Locale.ROOT, "AOE-Layer-%02d.png", position + 1))),
                    new LinearLayout.LayoutParams(dp(64), dp(36)));
            layerList.addView(row, new LinearLayout.LayoutParams(-1, dp(52)));
        }
    }

    /** Sets the send button to what send() will do, and refreshes the layer page with it. */
    public void updateActions() {
        TextView send = findViewWithTag("image-send");
        if (send != null) {
            JSONObject task = images.task;
            // Order decides: loading wins; then no task means generate; a task with results means
            // save; a task with an empty or missing taskId means check and submit; otherwise query
            // progress.
            send.setText(images.loading ? "处理中…" : task == null ? "生成" : task.has("results") ? "保存记录"
                    : task.optString("taskId").isEmpty() ? "核对提交" : "查询进度");
            send.setContentDescription(send.getText());
            send.setEnabled(!images.loading);
            // Same dimmed alpha that enable() uses.
            send.setAlpha(images.loading ? .45f : 1f);
        }
        enable("image-reference", images.editable());
        enable("image-new", images.editable());
        // Also runs on the generate page, where every layer tag is missing and enable() skips it.
        updateEditorControls();
    }

    public void switchPage(boolean previousEditing) {
        // Saves the outgoing page's offset under its own slot, then nulls pageView so render does
        // not record it again under the new mode.
        if (pageView != null) pageScroll[previousEditing ? 1 : 0] = pageView.getScrollY();
        pageView = null;
        render();
        animateMessages();
    }

    public void showPreview(JSONObject item) {
        dismissPreview();
        preview = item;
        // Items without an id are identified by their src.
        images.selected = item.optString("id", item.optString("src"));
        previewLayer = new FrameLayout(activity);
        previewLayer.setTag("image-preview");
        previewLayer.setBackgroundColor(0x99000000);
        // Taps on the dimmed backdrop close the preview; the card below is clickable so its taps
        // stop there.
        previewLayer.setOnClickListener(view -> dismissPreview());
        LinearLayout card = vertical();
        card.setPadding(dp(14), dp(14), dp(14), dp(10));
        card.setBackground(fill(dark ? 0xF2181D1B : 0xF7FAFAF8, 18));
        card.setClickable(true);
        ImageView image = thumbnail(item, viewportWidth());
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setContentDescription(item.optString("prompt", "图片预览"));
        // The image takes the card's height left over by the prompt, details and buttons.
        card.addView(image, new LinearLayout.LayoutParams(-1, 0, 1));
        TextView prompt = text(item.optString("prompt"), 14, ink);
        prompt.setMaxLines(4);
        prompt.setEllipsize(TextUtils.TruncateAt.END);
        prompt.setPadding(0, dp(10), 0, dp(4));
        card.addView(prompt);
        card.addView(text(item.optString("size") + " · " + item.optString("quality") + " · "
                + item.optString("createdAt"), 12, muted));
        buttons(card, button("保存原图", "image-export", () -> images.export(item)),
                button("关闭", "image-preview-close", this::dismissPreview));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -1);
        params.setMargins(dp(16), dp(24), dp(16), dp(24));
        previewLayer.addView(card, params);
        addView(previewLayer, new FrameLayout.LayoutParams(-1, -1));
        // RenderEffect exists only from Android 12 (API 31), so older versions show the preview
        // without blurring the page; dismissPreview clears it the same way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && main != null) {
            main.setRenderEffect(RenderEffect.createBlurEffect(dp(12), dp(12), Shader.TileMode.CLAMP));
        }
    }

    public void dismissPreview() {
        if (previewLayer != null) removeView(previewLayer);
        previewLayer = null;
        preview = null;
        // Cleared with the overlay; showPreview sets it again for the new item.
        images.selected = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && main != null) main.setRenderEffect(null);
    }

    /**
     * The content studio's drawer with the image studio's words and tags, its history rows and its
     * reload; the new-chat button and the account row are not the image studio's.
     */
    @Override
    public void buildDrawer() {
        super.buildDrawer();
        // Nothing to adapt when the base class built no drawer.
        if (drawer == null) return;
        // The account row goes with the divider above it.
        View account = drawer.findViewWithTag("drawer-profile");
        // Removes two views starting one before the account row: the divider, then the row itself.
        drawer.removeViews(drawer.indexOfChild(account) - 1, 2);
        drawer.setTag("image-drawer");
        drawerScrim.setTag("image-drawer-scrim");
        drawerScrim.setContentDescription("关闭历史生成");
        TextView back = drawer.findViewWithTag("drawer-back");
        back.setText("‹  返回");
        back.setContentDescription("返回");
        back.setTag("image-drawer-back");
        View close = drawer.findViewWithTag("drawer-close");
        close.setContentDescription("关闭历史生成");
        close.setTag("image-drawer-close");
        search.setTag("image-search");
        search.setHint("搜索图片描述");
        View reload = drawer.findViewWithTag("content-reload");
        // The reload icon's parent is the list header, whose first child is its title.
        LinearLayout listHeader = (LinearLayout) reload.getParent();
        listHeader.removeView(reload);
        listHeader.removeView(listHeader.findViewWithTag("drawer-new"));
        ((TextView) listHeader.getChildAt(0)).setText("历史生成");
        // Replaces the removed reload with one that refreshes the image history.
        listHeader.addView(icon("refresh", "image-reload", "刷新历史生成", () -> images.refresh(false)),
                new LinearLayout.LayoutParams(dp(44), dp(44)));
    }

    /** Lists images.history, newest first as stored, whose prompt contains the query. */
    @Override
    public void populateHistory(String query) {
        // Null until a drawer has been built.
        if (historyRows == null) return;
        historyRows.removeAllViews();
        // An empty or blank query matches every item, since any string contains "".
        String needle = query.trim().toLowerCase(Locale.ROOT);
        int shown = 0;
        for (int index = 0; index < images.history.length(); index++) {
            JSONObject item = images.history.optJSONObject(index);
            // Items without a prompt compare as "" and match only an empty needle.
            if (item == null || !item.optString("prompt").toLowerCase(Locale.ROOT).contains(needle)) continue;
            LinearLayout row = horizontal();
            ImageView thumb = thumbnail(item, dp(52));
            thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
            row.addView(thumb, new LinearLayout.LayoutParams(dp(52), dp(52)));
            TextView label = text(item.optString("prompt", "图片") + "\n" + item.optString("createdAt"), 13, ink);
            label.setMaxLines(3);
            label.setEllipsize(TextUtils.TruncateAt.END);
            label.setPadding(dp(10), 0, 0, 0);
            row.addView(label, new LinearLayout.LayoutParams(0, -2, 1));
            // Tags use the index in images.history, not the count shown, so filtering keeps each
            // tag tied to its item.
            clickable(row, "image-history-" + index, "查看图片 " + item.optString("prompt"), () -> {
                closeDrawer();
                images.select(item);
            });
            historyRows.addView(row, new LinearLayout.LayoutParams(-1, dp(64)));
            divider(historyRows);
            shown++;
        }
        // The message depends on the raw query, so a blank but non-empty query with no items shows
        // the no-match text.
        if (shown == 0) {
            TextView empty = text(query.isEmpty() ? "暂无历史图片" : "没有匹配的图片", 14, muted);
            empty.setPadding(dp(8), dp(18), dp(8), dp(18));
            historyRows.addView(empty);
        }
    }

    @Override
    public void rememberDraft() {
        // On the layer page input is null and the stored draft is left untouched.
        if (input != null) images.draft = input.getText().toString();
    }

    @Override
    public void setStatus(String status) {
        // Called before the first render has created the status line.
        if (notice == null) return;
        notice.setText(status);
        // An empty status collapses the line so it takes no space.
        notice.setVisibility(status.isEmpty() ? GONE : VISIBLE);
    }

    private ImageView thumbnail(JSONObject item, int width) {
        ImageView view = new ImageView(activity);
        view.setBackground(fill(line, 10));
        view.setClipToOutline(true);
        // Loads the item's src into the view at the given width.
        images.assets.display(view, item.optString("src"), width);
        return view;
    }

    private TextView heading(String value) {
        TextView view = text(value, 14, ink);
        view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        view.setPadding(dp(2), dp(14), dp(2), dp(8));
        return view;
    }

    private TextView button(String label, String tag, Runnable action) {
        TextView view = text(label, 14, ink);
        view.setGravity(Gravity.CENTER);
        view.setMaxLines(1);
        // A translucent fill whose tone follows the theme.
        view.setBackground(fill(dark ? 0x24ffffff : 0x14000000, 18));
        clickable(view, tag, label, action);
        return view;
    }

    private void buttons(LinearLayout parent, TextView... views) {
        LinearLayout row = horizontal();
        for (TextView view : views) {
            // Zero width with weight 1 gives each button an equal share of the row.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(40), 1);
            params.setMargins(dp(3), dp(4), dp(3), dp(4));
            row.addView(view, params);
        }
        parent.addView(row, new LinearLayout.LayoutParams(-1, -2));
    }

    /** A row of chips tagged "<tag>-<value>"; the chosen one is drawn bold in ink. */
    private void choices(LinearLayout parent, String tag, String[] values, String[] labels, String current,
                         Consumer<String> choose) {
        LinearLayout row = horizontal();
        for (int index = 0; index < values.length; index++) {
            String value = values[index];
            TextView chip = text(labels[index], 13, muted);
            chip.setGravity(Gravity.CENTER);
            clickable(chip, tag + "-" + value, labels[index], () -> {
                choose.accept(value);
                // Re-marks from the chip's own tag so the row shows the new choice without a
                // render.
                mark(row, tag + "-" + value);
            });
            row.addView(chip, new LinearLayout.LayoutParams(0, dp(36), 1));
        }
        parent.addView(row, new LinearLayout.LayoutParams(-1, -2));
        // When current is not among values, no chip is marked.
        mark(row, tag + "-" + current);
    }

    private void mark(LinearLayout row, String chosen) {
        for (int index = 0; index < row.getChildCount(); index++) {
            TextView chip = (TextView) row.getChildAt(index);
            // Compares against the tags set through clickable above, in the form tag-value.
            boolean active = chosen.equals(chip.getTag());
            chip.setTextColor(active ? ink : muted);
            chip.setTypeface(Typeface.DEFAULT, active ? Typeface.BOLD : Typeface.NORMAL);
        }
    }

    private void enable(String tag, boolean value) {
        View view = findViewWithTag(tag);
        // Absent tags are skipped, so callers may name views of either page.
        if (view == null) return;
        view.setEnabled(value);
        view.setAlpha(value ? 1f : .45f);
    }

    private int canvasHeight(int width, int height) {
        int available = viewportWidth() - dp(32);
        // The available width scaled by height over width, clamped to 160 to 480 dp; at density 1
        // with 1000 px available, a 2000x1500 source gives 750, clamped to 480. The max(1) guards
        // avoid dividing by zero.
        return Math.max(dp(160), Math.min(dp(480), available * Math.max(1, height) / Math.max(1, width)));
    }
}
