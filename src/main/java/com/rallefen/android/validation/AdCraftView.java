/*
 * Builds the whole AdCraft ad-project screen in code and rebuilds its view tree from the studio
 * model on every render. render reads the studio's ready flag, screen and step, then hands off to
 * the dashboard or to one of the four step builders, which append cards to body through the
 * section, field, choices and button helpers. User actions write to the studio and then call
 * render(false), which keeps focus, cursor and scroll when the screen and step have not changed.
 * The fields map, the single dialog reference and the landscape flag set by onSizeChanged are
 * shared across renders, and StyleArt draws the small illustrations on style cards.
 */
package com.rallefen.android.validation;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class AdCraftView extends LinearLayout {
    /**
     * ARGB palette: PAGE backs the root and input fields, LINE is the default stroke on every
     * background, and BLUE marks selected buttons and active cards.
     */
    static final int PAGE = 0xfff5f5f7, INK = 0xff1d1d1f, MUTED = 0xff6e6e73, LINE = 0xffe5e5ea, BLUE = 0xff0071e3;
    final AdCraftStudio studio;
    LinearLayout bar, steps, body, footer;
    ScrollView scroll;
    TextView status;
    AlertDialog dialog;
    /**
     * rendering guards render against re-entry; landscape becomes true once the view is wider than
     * 600dp and drives column counts and the compact layout.
     */
    boolean rendering, landscape;
    /**
     * renderedScreen and renderedStep record what the last render built, so render can tell a
     * same-page refresh from navigation; editingTag holds the tag of the field that last gained
     * focus and is used when findFocus returns nothing.
     */
    String renderedScreen = "", editingTag = "";
    int renderedStep = -1;
    /**
     * Maps each field tag to its EditText for the current render; it is cleared and refilled on
     * every render, and invalid looks fields up here by key.
     */
    final Map<String, EditText> fields = new HashMap<>();

    /**
     * The context comes from the studio's activity; focusable-in-touch-mode lets the root itself
     * hold focus.
     */
    public AdCraftView(AdCraftStudio model) {
        super(model.flow.activity);
        studio = model;
        setOrientation(VERTICAL);
        setBackgroundColor(PAGE);
        setFocusableInTouchMode(true);
    }

    /**
     * reset forces navigation behaviour, with no focus or scroll restore and a fade-in, even when
     * the screen and step are unchanged.
     */
    public final void render(boolean reset) {
        // A render requested while one is already building is dropped, not queued.
        if (rendering) return;
        rendering = true;
        // Focus, cursor and scroll are captured before the views are removed; the rebuilt views
        // carry the same tags, so the focused field can be found again afterwards.
        View focused = findFocus();
        String focusTag = focused instanceof EditText ? String.valueOf(focused.getTag()) : editingTag;
        // -1 means no EditText had focus; it is clamped to 0 when the cursor is restored.
        int cursor = focused instanceof EditText ? ((EditText) focused).getSelectionStart() : -1;
        int previousY = scroll == null ? 0 : scroll.getScrollY();
        // Compared before the rendered values are overwritten below, so the comparison reflects
        // the previous render.
        boolean sameScreen = renderedScreen.equals(studio.screen), sameStep = renderedStep == studio.step;
        renderedScreen = studio.screen;
        renderedStep = studio.step;
        // Every call discards all children, so any view reference held from an earlier render is
        // detached from now on.
        removeAllViews();
        fields.clear();
        addTopBar();
        // Not-ready branch: only a holding panel is shown, with no scroll or body; it clears the
        // guard itself because the end of the method is not reached.
        if (!studio.ready) {
            LinearLayout holding = new LinearLayout(getContext());
            holding.setOrientation(VERTICAL);
            holding.setPadding(dp(24), dp(40), dp(24), dp(24));
            holding.addView(text("广告工作区", 28, INK, true));
            // While loading, only a progress message is shown; otherwise a reconnect hint and a
            // retry button appear.
            add(holding, text(studio.loading ? "正在读取账户项目…" : "请连接网络后重试，已输入内容仍会保留。", 16, MUTED, false));
            if (!studio.loading) add(holding, button("重试", "retry", true, studio::load));
            addView(holding);
            rendering = false;
            return;
        }
        // Step chips appear only inside a project, not on the dashboard.
        if (!studio.screen.equals("dashboard")) addSteps();
        scroll = new ScrollView(getContext());
        scroll.setTag("ad-scroll");
        // fillViewport stretches short content to the full height.
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        scroll.setPadding(dp(12), 0, dp(12), dp(12));
        body = new LinearLayout(getContext());
        body.setOrientation(VERTICAL);
        body.setPadding(0, dp(6), 0, dp(12));
        scroll.addView(body, new FrameLayout.LayoutParams(-1, -2));
        // Height 0 with weight 1 gives the scroll all the space left between the top chrome and
        // the footer.
        addView(scroll, new LayoutParams(-1, 0, 1));
        if (studio.screen.equals("dashboard")) dashboard();
        else {
            // Step 3, and any larger value, goes to delivery through the default branch.
            switch (studio.step) {
                case 0 -> requirements();
                case 1 -> specifications();
                case 2 -> concepts();
                default -> delivery();
            }
            footer = row();
            footer.setPadding(dp(10), dp(7), dp(10), dp(7));
            footer.setBackgroundColor(0xffffffff);
            // On step 0 the left button saves a draft instead of going back; otherwise it drops
            // one step and re-renders as navigation.
            weighted(footer, button(studio.step == 0 ? "保存草稿" : "上一步", "previous", false, () -> {
                if (studio.step == 0) studio.save(true);
                else {
                    studio.hideKeyboard();
                    studio.step--;
                    studio.changed();
                    render(true);
                }
            }));
            // On the last step the right button saves and returns to the dashboard; otherwise
            // studio.next decides whether to advance.
            weighted(footer, button(studio.step == 3 ? "保存项目" : "下一步  →", "next", true, () -> {
                if (studio.step == 3) {
                    studio.save(true);
                    studio.dashboard();
                } else studio.next();
            }));
            addView(footer, new LayoutParams(-1, -2));
        }
        // Same-page refresh: the focused field is found by tag and the cursor is clamped, so a
        // cursor of 12 in a field now holding 5 characters lands at 5, and -1 becomes 0.
        if (!reset && sameScreen && sameStep) {
            if (!focusTag.isEmpty()) {
                View newFocus = findViewWithTag(focusTag);
                if (newFocus instanceof EditText) {
                    newFocus.requestFocus();
                    ((EditText) newFocus).setSelection(Math.max(0, Math.min(cursor, ((EditText) newFocus).length())));
                }
            }
        } else editingTag = "";
        fitKeyboard();
        // Posted because the new ScrollView has not laid out its content yet, so an immediate
        // scroll would not hold.
        if (!reset && sameScreen && sameStep) scroll.post(() -> scroll.scrollTo(0, previousY));
        // The fade and slide run only on navigation, so refreshes triggered by taps inside a page
        // do not flicker.
        if (reset || !sameScreen || !sameStep) {
            body.setAlpha(.65f);
            body.setTranslationY(dp(6));
            body.animate().alpha(1).translationY(0).setDuration(160).start();
        }
        rendering = false;
    }

    /**
     * Builds the top bar with back, title and projects buttons, then a tappable status line
     * beneath it.
     */
    private void addTopBar() {
        bar = row();
        bar.setPadding(dp(10), dp(5), dp(10), dp(5));
        bar.setBackgroundColor(0xffffffff);
        // The bar is 54dp tall in landscape and 56dp otherwise.
        addView(bar, new LayoutParams(-1, dp(landscape ? 54 : 56)));
        bar.addView(button("‹ 地图", "map", false, () -> {
            studio.hideKeyboard();
            studio.flow.back();
        }), new LinearLayout.LayoutParams(dp(80), -1));
        TextView title = text("A  AdCraft", 19, INK, true);
        title.setGravity(Gravity.CENTER);
        bar.addView(title, new LinearLayout.LayoutParams(0, -1, 1));
        // On the dashboard this button creates a project; inside a project it returns to the
        // dashboard.
        bar.addView(button(studio.screen.equals("dashboard") ? "新建" : "项目", "projects", false, () -> {
            if (studio.screen.equals("dashboard")) studio.newProject();
            else studio.dashboard();
        }), new LinearLayout.LayoutParams(dp(70), -1));
        status = text(studio.notice, 12, MUTED, false);
        status.setPadding(dp(16), dp(5), dp(16), dp(5));
        status.setMinHeight(dp(28));
        status.setTag("ad-status");
        // A tap on the status line resolves a conflict first, saves when ready, and otherwise
        // retries loading.
        status.setOnClickListener(view -> {
            if (studio.conflict) studio.resolveConflict();
            else if (studio.ready) studio.save(true);
            else studio.load();
        });
        addView(status, new LayoutParams(-1, -2));
    }

    /**
     * Four step chips; only the current step and earlier steps can be tapped, so moving forward
     * always goes through the next button.
     */
    private void addSteps() {
        steps = row();
        steps.setPadding(dp(10), 0, dp(10), dp(5));
        String[] names = { "需求", "规格", "创意", "交付" };
        for (int index = 0; index < 4; index++) {
            // Copied into an effectively final local so each chip's lambda keeps its own step.
            int targetStep = index;
            TextView chip = button((index + 1) + " " + names[index], "step-" + index, index == studio.step, () -> {
                if (targetStep <= studio.step) {
                    studio.hideKeyboard();
                    studio.step = targetStep;
                    studio.changed();
                    render(true);
                }
            });
            chip.setTextSize(12);
            chip.setMinHeight(dp(40));
            // Later steps are disabled and dimmed to 45% opacity.
            chip.setEnabled(index <= studio.step);
            chip.setAlpha(index <= studio.step ? 1 : .45f);
            weighted(steps, chip);
        }
        addView(steps, new LayoutParams(-1, -2));
    }

    /**
     * Lists studio.projects as cards, each with a continue button that opens the project by its
     * id.
     */
    public final void dashboard() {
        heading("工作区 / 广告项目", "广告项目", "随账户保存需求、创意和分镜，继续你未完成的创作。");
        add(body, button("＋ 新建广告项目", "new", true, studio::newProject));
        add(body, button("刷新项目", "refresh", false, studio::refresh));
        // Empty state shown above the loop, which then adds nothing.
        if (studio.projects.length() == 0) section("从第一个广告需求开始", "新建项目后，随时可以回来继续编辑。");
        for (int index = 0; index < studio.projects.length(); index++) {
            JSONObject project = studio.projects.optJSONObject(index);
            // Null entries are skipped rather than rendered.
            if (project == null) continue;
            String id = project.optString("id");
            // The T separator in updatedAt becomes a space and a trailing Z becomes a trailing
            // space, so an ISO timestamp reads as date and time.
            LinearLayout card = section(project.optString("title", "未命名广告项目"), project.optString("status") + "  ·  " + project.optString("updatedAt").replace('T', ' ').replace('Z', ' '));
            JSONObject draft = project.optJSONObject("draft");
            // The style and summary line appears only when the project carries a draft object.
            if (draft != null) add(card, text(draft.optString("selectedStyle") + "  ·  " + AdCraftDocument.summary(draft), 14, MUTED, false));
            add(card, button("继续编辑", "project-" + index, false, () -> studio.openProject(id)));
        }
    }

    /**
     * Step 0: content types, style, brief fields, output settings and reference media, each in its
     * own section card.
     */
    public final void requirements() {
        heading("从一个清晰需求开始", "告诉我们你想做什么广告", "选择内容和风格，再用几句话说明你的目标。");
        LinearLayout content = section("1. 选择要制作的内容", "可同时选择视频与图片，也可以选择整套素材。");
        JSONArray types = studio.doc.reference.optJSONArray("contentTypes");
        // Types are laid out two per row.
        for (int index = 0; index < types.length(); index += 2) {
            LinearLayout row = row();
            for (int column = index; column < Math.min(index + 2, types.length()); column++) {
                JSONObject item = types.optJSONObject(column);
                String id = item.optString("id");
                boolean active = AdCraftDocument.has(studio.draft.optJSONArray("selectedTypes"), id);
                weighted(row, choiceCard(item.optString("title"), item.optString("description"), "type-" + id, active, -1, item.optString("icon"), () -> {
                    // Picking bundle replaces the selection with bundle alone; any other pick
                    // first strips bundle and then toggles its id, so [bundle] tapped on video
                    // becomes [video], and [video, image] tapped on bundle becomes [bundle].
                    JSONArray updated = id.equals("bundle") ? new JSONArray().put("bundle") : AdCraftDocument.toggle(without(studio.draft.optJSONArray("selectedTypes"), "bundle"), id);
                    studio.set("selectedTypes", updated);
                    render(false);
                }));
            }
            // An odd last card gets a spacer so it keeps half the row's width.
            if (index + 1 == types.length()) weighted(row, new View(getContext()));
            add(content, row);
        }
        LinearLayout style = section("2. 选择广告风格", "从常用风格开始，也可以补充自己的想法。");
        JSONArray recommendedStyles = studio.doc.reference.optJSONArray("recommendedStyles");
        for (int index = 0; index < recommendedStyles.length(); index += 2) {
            LinearLayout row = row();
            for (int column = index; column < Math.min(index + 2, recommendedStyles.length()); column++) {
                JSONObject item = recommendedStyles.optJSONObject(column);
                String name = item.optString("name");
                // The column index is both the tag suffix and the art kind, so each recommended
                // style card gets the StyleArt illustration at its position.
                weighted(row, choiceCard(name, item.optString("description"), "style-" + column, studio.draft.optString("selectedStyle").equals(name), column, "", () -> {
                    studio.set("selectedStyle", name);
                    render(false);
                }));
            }
            add(style, row);
        }
        // Shows the current style and opens the full style library dialog.
        add(style, button("全部风格  ·  " + studio.draft.optString("selectedStyle"), "styles", false, this::styleLibrary));
        // The last two arguments are the minimum visible lines and the maximum character count.
        field(style, "customStyle", "自定义风格补充", "描述你希望的画面和语气", 2, 3000);
        LinearLayout brief = section("3. 用几句话说清广告需求", "带 * 为必填");
        field(brief, "product", "产品或服务 *", "例如：夏季防晒霜", 1, 1000);
        field(brief, "audience", "主要受众 *", "例如：20–30 岁通勤女性", 1, 1000);
        field(brief, "message", "你最想传达的一件事 *  ·  最多 300 字", "为谁解决什么问题，带来什么结果", 3, 300);
        select(brief, "goal", "广告目标", new String[] { "获得注册 / 购买", "提升品牌认知", "介绍新产品", "活动促销" });
        field(brief, "action", "希望观众做什么 *", "例如：立即购买", 1, 1000);
        field(brief, "restrictions", "必须出现 / 不能出现的内容", "品牌用词、合规限制或免责声明", 2, 5000);
        // The section note and the duration slider depend on whether the draft includes video.
        LinearLayout output = section("4. 设置输出规格", AdCraftDocument.video(studio.draft) ? "视频时长 4–30 秒" : "图片分辨率");
        if (AdCraftDocument.video(studio.draft)) {
            TextView durationText = text("视频时长  " + studio.draft.optInt("duration") + " 秒", 15, INK, true);
            add(output, durationText);
            SeekBar duration = new SeekBar(getContext());
            duration.setTag("ad-duration");
            // Progress 0..26 maps to 4..30 seconds.
            duration.setMax(26);
            // A duration of 15 seconds gives progress 11.
            duration.setProgress(studio.draft.optInt("duration") - 4);
            duration.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                    // Only user drags write back; the label is updated in place without a render,
                    // so the drag is not interrupted.
                    if (fromUser) {
                        studio.set("duration", value + 4);
                        durationText.setText("视频时长  " + (value + 4) + " 秒");
                    }
                }
                public void onStartTrackingTouch(SeekBar seekBar) {}
                public void onStopTrackingTouch(SeekBar seekBar) {}
            });
            add(output, duration);
        }
        choices(output, "quality", new String[] { "标清", "高清", "超清" });
        add(output, text(AdCraftDocument.dimensions(studio.draft) + "  ·  " + studio.draft.optString("aspectRatio"), 13, MUTED, false));
        LinearLayout media = section("5. 上传参考素材", "图片 JPG / PNG / WEBP，单个 ≤20 MB；视频 MP4 / MOV，单个 ≤500 MB。每次最多 8 个，共 12 个。");
        LinearLayout actions = row();
        weighted(actions, button("＋ 图片", "upload-image", false, () -> studio.pick("图片")));
        weighted(actions, button("＋ 视频", "upload-video", false, () -> studio.pick("视频")));
        add(media, actions);
        // Each file button removes the file at its own captured index.
        for (int index = 0; index < studio.files.length(); index++) {
            int target = index;
            add(media, button(studio.files.optJSONObject(index).optString("name") + "   ×", "file-" + index, false, () -> studio.removeFile(target)));
        }
        JSONObject project = studio.find(studio.projectId);
        // The project stores only a file count, so when this device has no picked files a hint
        // asks the user to reselect them.
        if (studio.files.length() == 0 && project != null && project.optInt("fileCount") > 0) add(media, text("此项目记录了 " + project.optInt("fileCount") + " 个参考素材，请在当前设备重新选择原文件。", 13, MUTED, false));
        field(media, "referenceNote", "参考说明", "说明哪些元素值得参考", 2, 5000);
        // Its tag is ad-rightsConfirmed, which invalid scrolls to when this key fails.
        checkbox(media, "rightsConfirmed", "我确认拥有所提供素材的使用权");
        add(media, text("与 PWA 一样，原始素材不会上传。账户同步的是需求、分镜和素材数量。", 12, MUTED, false));
    }

    /**
     * Step 1: platform toggles, aspect ratio, language, concept count, optional subtitles and a
     * read-only summary.
     */
    public final void specifications() {
        heading("第二步 · 输出规格", "确认广告输出规格", "按投放平台匹配画幅、语言与交付数量。");
        LinearLayout platforms = section("投放平台", "至少选择一个平台");
        JSONArray platformOptions = studio.doc.reference.optJSONArray("platformOptions");
        for (int index = 0; index < platformOptions.length(); index++) {
            JSONObject item = platformOptions.optJSONObject(index);
            String id = item.optString("id");
            // Each platform is a full-width toggle button, highlighted when its id is in the
            // draft's platforms array.
            add(platforms, button(item.optString("name") + "  ·  " + item.optString("note"), "platform-" + id, AdCraftDocument.has(studio.draft.optJSONArray("platforms"), id), () -> {
                studio.set("platforms", AdCraftDocument.toggle(studio.draft.optJSONArray("platforms"), id));
                render(false);
            }));
        }
        LinearLayout ratio = section("画幅比例", "9:16 竖屏 · 1:1 方形 · 16:9 横屏 · 3:4 竖版");
        choices(ratio, "aspectRatio", new String[] { "9:16", "1:1", "16:9", "3:4" });
        add(ratio, text(AdCraftDocument.dimensions(studio.draft), 18, INK, true));
        LinearLayout delivery = section("语言与交付数量", "");
        select(delivery, "language", "广告语言", new String[] { "简体中文", "英语", "越南语", "泰语", "印度尼西亚语" });
        add(delivery, text("创意方案数量", 14, INK, true));
        LinearLayout counts = row();
        // Three equal buttons; the one matching conceptCount is highlighted.
        for (int count : new int[] { 1, 3, 5 }) weighted(counts, button(count + " 套", "count-" + count, studio.draft.optInt("conceptCount") == count, () -> {
            studio.set("conceptCount", count);
            render(false);
        }));
        add(delivery, counts);
        // The subtitle option is offered only when the draft includes video.
        if (AdCraftDocument.video(studio.draft)) checkbox(delivery, "subtitles", "自动生成字幕 · 保留画面安全区");
        LinearLayout summary = section("需求摘要", studio.draft.optString("product"));
        add(summary, text(studio.draft.optString("message") + "\n\n" + studio.doc.platforms(studio.draft) + "\n" + AdCraftDocument.summary(studio.draft), 15, INK, false));
    }

    /**
     * Step 2: lists concepts built from the draft, lets one be selected, and takes free-text
     * adjustment notes.
     */
    public final void concepts() {
        heading("第三步 · 创意方向", "选择一个创意方向", "根据你的需求整理方案，确认后可继续编辑分镜。");
        add(body, button("重新整理方案", "regenerate-concepts", false, () -> {
            // Cycles selectedConceptId through the list: with three concepts and index 2 selected,
            // (2 + 1) % 3 selects index 0. If the current id is not found, nothing changes, but
            // the page still re-renders.
            JSONArray all = studio.doc.concepts(studio.draft);
            String currentId = studio.doc.selected(studio.draft).optString("id");
            // Advance to the next concept, wrapping around at the end.
            for (int index = 0; index < all.length(); index++) {
                if (all.optJSONObject(index).optString("id").equals(currentId)) {
                    studio.set("selectedConceptId", all.optJSONObject((index + 1) % all.length()).optString("id"));
                    break;
                }
            }
            render(false);
        }));
        JSONArray concepts = studio.doc.concepts(studio.draft);
        for (int index = 0; index < concepts.length(); index++) {
            JSONObject concept = concepts.optJSONObject(index);
            String id = concept.optString("id");
            LinearLayout card = section(concept.optString("badge") + "  ·  " + concept.optString("title"), concept.optString("description"));
            add(card, text(concept.optString("hook"), 18, INK, true));
            JSONArray beats = concept.optJSONArray("beats");
            for (int beat = 0; beat < beats.length(); beat++) add(card, text((beat + 1) + ". " + beats.optString(beat), 14, MUTED, false));
            // The same id check sets both the label and the highlight of the select button.
            add(card, button(studio.doc.selected(studio.draft).optString("id").equals(id) ? "已选择" : "选择此方案", "concept-" + index, studio.doc.selected(studio.draft).optString("id").equals(id), () -> {
                studio.set("selectedConceptId", id);
                render(false);
            }));
        }
        LinearLayout notes = section("方案调整要求", "");
        field(notes, "conceptNotes", "补充说明", "希望强调或调整的内容", 3, 5000);
    }

    /**
     * Step 3: copy and storyboard actions, editable shots for video drafts, the deliverables list,
     * the brief, contact fields, a deadline picker and submit.
     */
    public final void delivery() {
        heading("第四步 · 制作交付", "制作任务已准备好", "检查需求和脚本后，可复制制作单交给制作团队。");
        LinearLayout actions = row();
        weighted(actions, button("复制制作单", "copy", false, studio::copyBrief));
        if (AdCraftDocument.video(studio.draft)) weighted(actions, button("重建分镜", "storyboard-reset", false, () -> {
            // Stored in dialog so dismissDialog can close it.
            dialog = new AlertDialog.Builder(getContext(), android.R.style.Theme_Material_Light_Dialog_Alert)
                    .setTitle("重新生成分镜？")
                    .setMessage("当前手动修改的分镜将被替换。")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("重新生成", (ignored, which) -> {
                        // The whole storyboard is replaced with a freshly built one, discarding
                        // any manual edits.
                        studio.set("storyboard", studio.doc.storyboard(studio.draft));
                        render(false);
                    })
                    .create();
            dialog.show();
        }));
        add(body, actions);
        if (AdCraftDocument.video(studio.draft)) {
            JSONArray shots = studio.draft.optJSONArray("storyboard");
            // Null shots are skipped.
            for (int index = 0; index < shots.length(); index++) {
                JSONObject shot = shots.optJSONObject(index);
                if (shot == null) continue;
                String[] roles = { "开场钩子", "问题展开", "产品解决", "行动引导" };
                // Shots past the fourth reuse the last role name.
                LinearLayout card = section("镜头 0" + (index + 1) + "  ·  " + roles[Math.min(index, 3)], "可直接编辑");
                // These fields edit the shot object in place, and their shot-N tags keep focus
                // restore distinct between shots.
                field(card, shot, "time", "shot-" + index + "-time", "时间", "", 1, 100);
                field(card, shot, "visual", "shot-" + index + "-visual", "画面描述", "", 3, 5000);
                field(card, shot, "voiceover", "shot-" + index + "-voiceover", "旁白 / 对白", "", 2, 5000);
                field(card, shot, "caption", "shot-" + index + "-caption", "字幕 / 字卡", "", 2, 5000);
            }
        }
        JSONArray assets = studio.doc.delivery(studio.draft);
        LinearLayout assetSection = section("最终交付清单", "共 " + assets.length() + " 个文件规格 · " + AdCraftDocument.dimensions(studio.draft));
        for (int index = 0; index < assets.length(); index++) {
            JSONObject asset = assets.optJSONObject(index);
            add(assetSection, text(asset.optString("name") + "  ·  " + asset.optString("platform"), 16, INK, true));
            add(assetSection, text(asset.optString("format") + "  ·  " + asset.optString("dimensions") + "\n" + asset.optString("note"), 13, MUTED, false));
        }
        add(assetSection, text("重要文字、Logo 和行动按钮建议距画面边缘至少 8%。以上是交付规格，不是已生成的文件。", 13, MUTED, false));
        LinearLayout brief = section("制作任务单", studio.doc.selected(studio.draft).optString("title"));
        add(brief, text(studio.draft.optString("product") + "\n" + studio.draft.optString("audience") + "\n" + studio.doc.platforms(studio.draft) + "\n" + AdCraftDocument.summary(studio.draft), 16, INK, false));
        LinearLayout submit = section("提交制作", "保存需求供交接使用；当前没有自动成片或制作排队服务。");
        field(submit, "contactName", "联系人 *", "如何称呼你", 1, 300);
        field(submit, "contactMethod", "联系方式 *", "邮箱、手机号或微信", 1, 500);
        add(submit, button(studio.draft.optString("deadline").isEmpty() ? "选择期望交付日期" : studio.draft.optString("deadline"), "deadline", false, () -> {
            Calendar now = Calendar.getInstance();
            // DatePicker months are 0-based, hence month + 1; with zero padding, month index 0 and
            // day 7 become -01-07.
            dialog = new DatePickerDialog(getContext(), android.R.style.Theme_Material_Light_Dialog_Alert, (picker, year, month, day) -> {
                studio.set("deadline", String.format(Locale.ROOT, "%04d-%02d-%02d", year, month + 1, day));
                render(false);
            }, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
            dialog.show();
        }));
        add(submit, button("确认保存制作需求", "submit", true, studio::submit));
    }

    /**
     * Appends a white rounded card to body and returns it for the caller to fill; an empty title
     * or note is omitted, and body must already exist.
     */
    public final LinearLayout section(String title, String note) {
        LinearLayout card = new LinearLayout(getContext());
        card.setOrientation(VERTICAL);
        card.setPadding(dp(16), dp(16), dp(16), dp(16));
        card.setBackground(bg(0xffffffff, 20));
        if (!title.isEmpty()) card.addView(text(title, 19, INK, true));
        if (!note.isEmpty()) add(card, text(note, 13, MUTED, false));
        add(body, card);
        return card;
    }

    /**
     * Selectable card with an optional illustration and icon. The 1dp padding keeps the stroke
     * visible, and outline clipping rounds the art's corners.
     */
    public final View choiceCard(String title, String description, String tag, boolean active, int art, String emoji, Runnable action) {
        LinearLayout card = new LinearLayout(getContext());
        card.setOrientation(VERTICAL);
        card.setPadding(dp(1), dp(1), dp(1), dp(1));
        GradientDrawable background = bg(active ? 0xffeef6ff : 0xffffffff, 14);
        // Active cards get a 2dp blue stroke; inactive ones a 1dp line.
        background.setStroke(dp(active ? 2 : 1), active ? BLUE : LINE);
        card.setBackground(background);
        card.setClipToOutline(true);
        card.setTag("ad-" + tag);
        card.setClickable(true);
        card.setFocusable(true);
        // The content description joins title, description and selected state for screen readers.
        card.setContentDescription(title + "，" + description + (active ? "，已选择" : ""));
        card.setOnClickListener(view -> action.run());
        // A negative art index means no illustration; otherwise a 74dp StyleArt sits on top.
        if (art >= 0) card.addView(new StyleArt(art), new LinearLayout.LayoutParams(-1, dp(74)));
        LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(VERTICAL);
        content.setPadding(dp(12), dp(10), dp(12), dp(12));
        if (!emoji.isEmpty()) content.addView(text(emoji, 22, BLUE, true));
        TextView heading = text(title, 15, INK, true);
        heading.setMinHeight(dp(23));
        content.addView(heading);
        TextView body = text(description, 12, MUTED, false);
        body.setMinHeight(dp(36));
        body.setPadding(0, dp(4), 0, 0);
        content.addView(body);
        card.addView(content);
        return card;
    }

    /**
     * Lays out single-choice buttons in rows of 3, or 5 in landscape. Four values in portrait give
     * a row of 3 and then a row of 1, and a short last row's buttons widen to fill it.
     */
    public final void choices(LinearLayout parent, String key, String[] values) {
        LinearLayout current = row();
        int columns = landscape ? 5 : 3;
        for (int index = 0; index < values.length; index++) {
            // A new row starts at each multiple of the column count; the final row is always added
            // after the loop.
            if (index > 0 && index % columns == 0) {
                add(parent, current);
                current = row();
            }
            String value = values[index];
            weighted(current, button(value, "choice-" + key + "-" + index, studio.draft.optString(key).equals(value), () -> {
                studio.hideKeyboard();
                studio.set(key, value);
                render(false);
            }));
        }
        add(parent, current);
    }

    /**
     * Dropdown-style button that opens a single-choice dialog; selected is -1 when the current
     * value is not in the list, so nothing starts checked.
     */
    public final void select(LinearLayout parent, String key, String title, String[] values) {
        add(parent, text(title, 14, INK, true));
        add(parent, button(studio.draft.optString(key) + "  ⌄", "select-" + key, false, () -> {
            studio.hideKeyboard();
            int selected = Arrays.asList(values).indexOf(studio.draft.optString(key));
            dialog = new AlertDialog.Builder(getContext(), android.R.style.Theme_Material_Light_Dialog_Alert)
                    .setTitle(title)
                    .setSingleChoiceItems(values, selected, (choice, which) -> {
                        // The pick is stored and the dialog closed before re-rendering.
                        studio.set(key, values[which]);
                        choice.dismiss();
                        render(false);
                    })
                    .setNegativeButton("取消", null)
                    .create();
            dialog.show();
        }));
    }

    /**
     * Writes the checked state straight to the studio without re-rendering.
     */
    public final void checkbox(LinearLayout parent, String key, String label) {
        CheckBox box = new CheckBox(getContext());
        box.setText(label);
        box.setTextSize(14);
        box.setTextColor(INK);
        box.setMinHeight(dp(48));
        box.setTag("ad-" + key);
        box.setChecked(studio.draft.optBoolean(key));
        box.setOnCheckedChangeListener((button, checked) -> studio.set(key, checked));
        add(parent, box);
    }

    /**
     * Draft-backed field whose tag equals its key, so invalid(key) finds it.
     */
    public final EditText field(LinearLayout parent, String key, String label, String hint, int lines, int maximum) {
        return field(parent, studio.draft, key, key, label, hint, lines, maximum);
    }

    /**
     * Adds a label and an input bound to source[key]; edits write back on each change without
     * re-rendering, so typing keeps its focus.
     */
    public final EditText field(LinearLayout parent, JSONObject source, String key, String tag, String label, String hint, int lines, int maximum) {
        add(parent, text(label, 14, INK, true));
        EditText input = new EditText(getContext());
        input.setTag("ad-field-" + tag);
        // Records the focused tag so render and fitKeyboard can refocus this field later.
        input.setOnFocusChangeListener((view, focused) -> {
            if (focused) editingTag = String.valueOf(view.getTag());
        });
        input.setTextSize(16);
        input.setTextColor(INK);
        input.setHintTextColor(MUTED);
        // Filled before the watcher is attached, so the initial text is not written back.
        input.setText(source.optString(key));
        input.setHint(hint);
        input.setGravity(Gravity.TOP | Gravity.START);
        input.setPadding(dp(12), dp(11), dp(12), dp(11));
        input.setBackground(bg(PAGE, 12));
        // Multi-line fields allow line breaks; single-line fields capitalise sentences.
        input.setInputType(InputType.TYPE_CLASS_TEXT | (lines > 1 ? InputType.TYPE_TEXT_FLAG_MULTI_LINE : InputType.TYPE_TEXT_FLAG_CAP_SENTENCES));
        input.setMinLines(lines);
        input.setMinHeight(dp(48));
        // Multi-line fields grow to 8 lines; single-line fields stay at 1.
        input.setMaxLines(lines > 1 ? 8 : 1);
        // Extract UI is disabled so the keyboard does not cover the page with a full-screen
        // editor; single-line fields also offer a Next action.
        input.setImeOptions(lines > 1 ? EditorInfo.IME_FLAG_NO_EXTRACT_UI : EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NEXT);
        // Caps the text at maximum characters.
        input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maximum) });
        input.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
            public void onTextChanged(CharSequence value, int start, int before, int count) {
                // Each change is written to source and reported through studio.changed.
                CanvasDocument.put(source, key, value.toString());
                studio.changed();
            }
            public void afterTextChanged(Editable value) {}
        });
        add(parent, input);
        // Later fields with the same tag overwrite earlier entries.
        fields.put(tag, input);
        return input;
    }

    /**
     * Marks a required item. A known field gets an error, focus and scroll into view; any other
     * key scrolls to the view tagged ad-key and shows the fixed rights message, whatever the key
     * is.
     */
    public final void invalid(String key) {
        EditText field = fields.get(key);
        if (field != null) {
            field.setError("请填写此项");
            field.requestFocus();
            field.requestRectangleOnScreen(new Rect(0, 0, field.getWidth(), field.getHeight()), false);
        } else {
            View target = findViewWithTag("ad-" + key);
            if (target != null) target.requestRectangleOnScreen(new Rect(0, 0, target.getWidth(), target.getHeight()), false);
            studio.message("请确认拥有参考素材的使用权。");
        }
    }

    /**
     * Opens a scrollable dialog listing every style category in two-column rows; tapping a style
     * selects it and closes the dialog.
     */
    public final void styleLibrary() {
        studio.hideKeyboard();
        LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(VERTICAL);
        content.setPadding(dp(16), 0, dp(16), dp(16));
        JSONArray categories = studio.doc.reference.optJSONArray("styleCategories");
        for (int category = 0; category < categories.length(); category++) {
            JSONObject item = categories.optJSONObject(category);
            add(content, text(item.optString("name"), 18, INK, true));
            JSONArray styles = item.optJSONArray("styles");
            for (int style = 0; style < styles.length(); style += 2) {
                LinearLayout row = row();
                for (int second = style; second < Math.min(style + 2, styles.length()); second++) {
                    String name = styles.optString(second);
                    weighted(row, button(name, "library-" + category + "-" + second, name.equals(studio.draft.optString("selectedStyle")), () -> {
                        studio.set("selectedStyle", name);
                        // dialog refers to this library dialog by the time a button can be tapped,
                        // since it is assigned below before the dialog is shown.
                        dialog.dismiss();
                        render(false);
                    }));
                }
                add(content, row);
            }
        }
        ScrollView scrolling = new ScrollView(getContext());
        scrolling.addView(content);
        dialog = new AlertDialog.Builder(getContext(), android.R.style.Theme_Material_Light_Dialog_Alert)
                .setTitle("全部广告风格")
                .setView(scrolling)
                .setNegativeButton("关闭", null)
                .create();
        dialog.show();
        // Window size is capped at 640 by 700dp; a 400dp-wide view gives a 376dp-wide dialog.
        dialog.getWindow().setLayout(Math.min(getWidth() - dp(24), dp(640)), Math.min(getHeight() - dp(36), dp(700)));
    }

    /**
     * Closes and forgets the current dialog; it does nothing when none is open.
     */
    public final void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Three headline lines added straight to body with their own padding, not the 10dp margin that
     * add uses.
     */
    public final void heading(String chapter, String title, String detail) {
        TextView eyebrow = text(chapter, 12, BLUE, true);
        eyebrow.setPadding(dp(4), dp(12), dp(4), 0);
        body.addView(eyebrow);
        TextView main = text(title, 28, INK, true);
        main.setPadding(dp(4), dp(8), dp(4), 0);
        body.addView(main);
        TextView helper = text(detail, 14, MUTED, false);
        helper.setPadding(dp(4), dp(8), dp(4), dp(6));
        body.addView(helper);
    }

    /**
     * Builds a tappable TextView; selected ones get white text on blue. The ad-key tag is what
     * findViewWithTag and invalid search for.
     */
    public final TextView button(String label, String key, boolean selected, Runnable action) {
        TextView view = text(label, 14, selected ? 0xffffffff : BLUE, true);
        view.setTag("ad-" + key);
        view.setGravity(Gravity.CENTER);
        view.setMinHeight(dp(46));
        view.setPadding(dp(12), dp(9), dp(12), dp(9));
        view.setBackground(bg(selected ? BLUE : 0xffffffff, 14));
        view.setContentDescription(label);
        view.setClickable(true);
        view.setFocusable(true);
        view.setOnClickListener(ignored -> action.run());
        return view;
    }

    /**
     * Sizes are in scaled pixels; text gets kerning, 2dp extra line spacing and an optional bold
     * weight.
     */
    public final TextView text(String value, int size, int color, boolean bold) {
        TextView view = new TextView(getContext());
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setFontFeatureSettings("kern");
        view.setLineSpacing(dp(2), 1);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    public final LinearLayout row() {
        LinearLayout value = new LinearLayout(getContext());
        value.setOrientation(HORIZONTAL);
        value.setGravity(Gravity.CENTER_VERTICAL);
        return value;
    }

    /**
     * Rounded fill with a 1dp LINE stroke; choiceCard later replaces the stroke.
     */
    public final GradientDrawable bg(int color, int radius) {
        GradientDrawable value = new GradientDrawable();
        value.setColor(color);
        value.setCornerRadius(dp(radius));
        value.setStroke(dp(1), LINE);
        return value;
    }

    /**
     * Full width and wrapped height, with a 10dp gap above.
     */
    public final void add(LinearLayout parent, View child) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(10);
        parent.addView(child, params);
    }

    /**
     * Zero width with weight 1 shares the row equally among children, with 3dp side margins.
     */
    public final void weighted(LinearLayout parent, View child) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
        params.setMargins(dp(3), 0, dp(3), 0);
        parent.addView(child, params);
    }

    /**
     * Returns a new array of the source's strings with every entry equal to value removed, keeping
     * order.
     */
    private JSONArray without(JSONArray source, String value) {
        JSONArray output = new JSONArray();
        for (int index = 0; index < source.length(); index++) if (!source.optString(index).equals(value)) output.put(source.optString(index));
        return output;
    }

    /**
     * Converts dp to pixels through the flow.
     */
    public final int dp(float value) {
        return studio.flow.dp(value);
    }

    @Override
    public final void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // Wider than 600dp counts as landscape.
        boolean wide = width > dp(600);
        if (wide != landscape) {
            landscape = wide;
            // The first layout can also flip the mode after the initial narrow render, so every
            // flip re-renders after the layout pass, and only while the studio is visible.
            post(() -> {
                // Rendering is deferred past the layout pass and skipped while the studio is not
                // visible.
                if (studio.visible()) render(false);
            });
        } else post(this::fitKeyboard);
    }

    /**
     * Hides or shows the top chrome and footer for the current size, and on entering compact mode
     * scrolls the edited field into view.
     */
    public final void fitKeyboard() {
        // In a short landscape window the chrome is hidden to leave room for the keyboard.
        boolean compact = landscape && getHeight() < dp(300);
        // Computed before visibility changes, so it is true only when compact mode is switching.
        boolean changed = bar != null && (bar.getVisibility() == GONE) != compact;
        if (status != null) status.setVisibility(compact ? GONE : VISIBLE);
        if (steps != null) steps.setVisibility(compact ? GONE : VISIBLE);
        if (bar != null) bar.setVisibility(compact ? GONE : VISIBLE);
        if (footer != null) footer.setVisibility(compact ? GONE : VISIBLE);
        // After layout, focus falls back to the last edited field, which is then scrolled into
        // view immediately.
        if (compact && changed) post(() -> {
            View focused = findFocus();
            if (!(focused instanceof EditText) && !editingTag.isEmpty()) {
                focused = findViewWithTag(editingTag);
                if (focused instanceof EditText) focused.requestFocus();
            }
            if (focused instanceof EditText) focused.requestRectangleOnScreen(new Rect(0, 0, focused.getWidth(), focused.getHeight()), true);
        });
    }

    /**
     * Refreshes the status text and colour without a full render; conflicts show in orange.
     */
    public final void updateStatus() {
        if (status == null) return;
        status.setText(studio.notice);
        status.setTextColor(studio.conflict ? 0xffb25a00 : MUTED);
    }

    /**
     * Decorative gradient art for style cards, hidden from accessibility; kind chooses the palette
     * and the drawn motif.
     */
    public final class StyleArt extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final int kind;

        public StyleArt(int value) {
            super(AdCraftView.this.getContext());
            kind = value;
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override
        public final void onDraw(Canvas canvas) {
            float wide = getWidth(), high = getHeight();
            // Each palette is a two-colour diagonal gradient from top-left to bottom-right.
            int[][] palettes = { { 0xffFBEDE4, 0xffF3D0BC }, { 0xffEDF8F4, 0xffD5EEE5 }, { 0xffF0F3FB, 0xffDCE4F7 }, { 0xffEEF3FB, 0xffDCE7F8 }, { 0xffFFF3C7, 0xffFFD9D3 }, { 0xffEAF0F7, 0xffF7E9EE } };
            paint.setShader(new LinearGradient(0, 0, wide, high, palettes[kind], null, Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, wide, high, paint);
            paint.setShader(null);
            if (kind == 0) {
                paint.setColor(0xff6c5044);
                canvas.drawOval(dp(29), dp(14), dp(53), dp(45), paint);
                paint.setColor(0xffd6ad96);
                canvas.drawOval(dp(20), dp(29), dp(72), high + dp(13), paint);
                // The x offset converts the pixel width back to dp minus 67, but never less than
                // 76: a 160dp-wide card puts the text at 93dp.
                label(canvas, "真实体验", Math.max(76, wide / getResources().getDisplayMetrics().density - 67), 60, 0xff6c5044, 10);
            } else if (kind == 1) {
                label(canvas, "★★★★★", 12, 24, 0xffd88909, 10);
                paint.setColor(0xddffffff);
                canvas.drawRoundRect(dp(10), dp(34), wide - dp(10), high - dp(10), dp(7), dp(7), paint);
                label(canvas, "我用了 7 天…", 18, 55, 0xff28584b, 11);
            } else if (kind == 2) {
                label(canvas, "增长 128%", 12, 25, 0xff365382, 11);
                paint.setColor(0xff5184ca);
                paint.setStrokeWidth(dp(2));
                canvas.drawLine(dp(18), high - dp(13), wide - dp(18), dp(40), paint);
            } else if (kind == 3) {
                paint.setColor(0xff8caee5);
                canvas.drawCircle(wide * .65f, high * .45f, dp(23), paint);
                paint.setColor(0xffF6F9FF);
                canvas.drawRoundRect(wide - dp(61), dp(14), wide - dp(25), dp(60), dp(7), dp(7), paint);
                label(canvas, "PRODUCT", 12, 63, 0xff244a78, 10);
            } else if (kind == 4) {
                label(canvas, "只要 3 秒", 10, 29, INK, 14);
                label(canvas, "立即行动 →", Math.max(25, wide / getResources().getDisplayMetrics().density - 80), 62, 0xff9d382e, 11);
            } else {
                label(canvas, "之前", 14, 25, 0xff4a5c72, 11);
                label(canvas, "之后 ✦", Math.max(65, wide / getResources().getDisplayMetrics().density - 57), 61, 0xffa34969, 12);
            }
        }

        /**
         * x, y and size are given in dp and converted here; clearing the shader keeps text in a
         * flat colour.
         */
        public final void label(Canvas canvas, String value, float x, float y, int color, int size) {
            paint.setShader(null);
            paint.setColor(color);
            paint.setTextSize(dp(size));
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            canvas.drawText(value, dp(x), dp(y), paint);
        }
    }
}
