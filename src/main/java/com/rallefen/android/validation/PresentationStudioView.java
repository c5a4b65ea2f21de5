/*
 * Builds the presentation-studio screens as one FrameLayout that throws away and rebuilds its
 * whole view tree on each render() call. It picks a screen from the studio's state: screen,
 * presenting and content. The screens are the project library, the brief form, the generating
 * spinner, the slide editor, a focus preview or a full-screen presentation. Pages, editing,
 * layouts, the assistant and menus open as AlertDialogs. The one showing is kept in the dialog
 * field, and panel names it so a width change can resize it. Edits go back to the studio through
 * CanvasDocument.put or studio.editSlide, followed by studio.changed or a render. The shared
 * colors fg, bg, muted, surface and dark are reset at each render and read by the widget factories
 * at the end of the file.
 */
package com.rallefen.android.validation;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the studio and activity it was built with, plus view-only state that lasts across
 * rebuilds. That state is the open panel name, the last scene key, the palette, the assistant
 * draft text and the chosen reading tab.
 */
final class PresentationStudioView extends FrameLayout {
    final PresentationStudio studio;
    final MainActivity activity;
    /**
     * The single vertical column that each render creates fresh; every screen builder appends its
     * views to it.
     */
    LinearLayout root;
    /**
     * The dialog currently shown, or null. closeDialog and closePanel clear it before dismissing,
     * so the dismiss listener set in showDialog no longer matches it and leaves newer state alone.
     */
    AlertDialog dialog;
    /**
     * The header's status line. It is null on screens built without a header, so status(String)
     * then does nothing.
     */
    TextView status;
    /**
     * panel holds the name of the open dialog, such as "field", "assistant" or "pages", and is
     * empty when none is open; resizeDialog gives "field" and "assistant" full height. lastScene
     * is the scene key from the previous full render and is used to decide on the fade-in.
     */
    String panel = "", lastScene = "";
    /**
     * The starting values match the dark palette; render reassigns all four colors.
     * pendingAssistantCount is the length of the message history at the moment a prompt was sent.
     */
    int fg = 0xFFF0F5F2, bg = 0xFF0D1210, muted = 0xFFA6B5AC,
            surface = 0xFF1B2520, lastWidth, pendingAssistantCount;
    /**
     * rendering blocks re-entrant renders. dark is false only on the editor screen. focusMode
     * shows just the preview and the bottom toolbar.
     */
    boolean rendering, dark = true, focusMode;
    /**
     * assistantDraft keeps the composer text when the assistant dialog is rebuilt.
     * pendingAssistantDraft is the last prompt sent and not yet seen in the history. readingTab is
     * either "body" or "notes".
     */
    String assistantDraft = "", pendingAssistantDraft = "", readingTab = "body";
    /**
     * Uses the studio's activity as the view context. The "ppt-root" tag lets this view be found
     * with findViewWithTag.
     */
    public PresentationStudioView(PresentationStudio studio) {
        super(studio.activity);
        this.studio = studio;
        this.activity = studio.activity;
        setTag("ppt-root");
    }

    /**
     * Rebuilds every view from the current studio state. The rendering flag makes a call made
     * during a build return at once, and the finally block clears the flag even when a builder
     * throws or returns early.
     */
    public final void render() {
        if (rendering) return;
        rendering = true;
        try {
            // messages is null when there is no content or the content has no "messages" array,
            // and the draft check below then does nothing.
            JSONArray messages = studio.content == null ? null : studio.content.optJSONArray("messages");
            // Clear the composer once the sent message shows up in the history.
            if (!pendingAssistantDraft.isEmpty() && messages != null && messages.length() > pendingAssistantCount) {
                // The sent prompt is expected at index pendingAssistantCount, which is the history
                // length recorded when it was sent. For example, sending with 4 messages should
                // put the new user entry at index 4. Only when that entry has role "user" and
                // exactly the sent text are both drafts cleared; otherwise the composer keeps its
                // text.
                JSONObject user = messages.optJSONObject(pendingAssistantCount);
                if (user != null && user.optString("role").equals("user")
                        && user.optString("text").equals(pendingAssistantDraft)) {
                    assistantDraft = "";
                    pendingAssistantDraft = "";
                }
            }
            // Only the editor uses the light palette; every other screen, the presentation
            // included, is dark. The colors must be set before any builder runs, because the
            // widget factories read them when each view is created.
            dark = !studio.screen.equals("editor");
            bg = dark ? 0xFF0D1210 : 0xFFF2EFE8;
            fg = dark ? 0xFFF2F6F3 : 0xFF111714;
            muted = dark ? 0xFFA6B5AC : 0xFF65726A;
            surface = dark ? 0xFF19231E : 0xFFFBFAF6;
            // Dropping the old tree leaves earlier view references stale. That is why status is
            // reset to null here and only set again by header().
            removeAllViews();
            setBackgroundColor(bg);
            root = col();
            root.setPadding(0, 0, 0, 0);
            addView(root, new FrameLayout.LayoutParams(-1, -1));
            status = null;
            // Presenting takes priority over every screen and skips the header and the fade. The
            // early return still passes through the finally block.
            if (studio.presenting && studio.content != null) {
                presentation();
                return;
            }
            // Focus mode applies only to the editor, so leaving the editor turns it off and a
            // later return to the editor opens normally.
            if (!studio.screen.equals("editor")) focusMode = false;
            if (focusMode && studio.content != null) {
                focus();
                return;
            }
            header();
            switch (studio.screen) {
                case "library": library(); break;
                case "brief": brief(); break;
                // The generating screen shows a spinner and a button that calls
                // studio.cancelGeneration.
                case "generating": {
                    label(root, "AOE 正在搭建你的演示", 25, true);
                    label(root, "内容生成后可逐页修改、调整版式并导出。", 16, false);
                    ProgressBar progress = new ProgressBar(activity);
                    root.addView(progress, new LinearLayout.LayoutParams(-1, dp(64)));
                    full(root, "停止等待", "ppt-cancel-generate",
                            studio::cancelGeneration);
                    break;
                }
                case "editor": editor(); break;
                // Any unrecognised screen value shows a reconnect button that calls studio.load
                // with studio.pendingId.
                default: {
                    label(root, "连接你的演示空间", 24, true);
                    full(root, "重新连接", "ppt-retry",
                            () -> studio.load(studio.pendingId));
                    break;
                }
            }
            // The scene key has the form "screen:projectId:selected", or just "screen:" with no
            // content. For example, moving from slide 2 to slide 3 changes the key, so the root
            // fades from 0.94 to full opacity over 140 ms. The first render, re-renders with an
            // unchanged key and systems with animations disabled show no fade. Presentation and
            // focus renders return before this point and never update lastScene.
            String scene = studio.screen + ":" + (studio.content == null ? "" :
                    studio.projectId() + ":" + studio.selected());
            if (!lastScene.isEmpty() && !scene.equals(lastScene)
                    && ValueAnimator.areAnimatorsEnabled()) {
                root.setAlpha(0.94f);
                root.animate().alpha(1f).setDuration(140).start();
            }
            lastScene = scene;
        } finally { rendering = false; }
    }

    @Override
    public final void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        if (oldWidth > 0 && width != oldWidth) post(() -> resizeDialog(width));
        lastWidth = width;
    }

    /**
     * Skips the work when the studio is hidden or the width has changed again since the post,
     * which makes the posted call stale. The dialog width is the view width minus 12dp, kept
     * between 280dp and 420dp in landscape or 640dp in portrait; a 400dp-wide portrait view gives
     * 388dp. The rebuild that follows lets width-based sizes, such as the editor's 16:9 preview,
     * follow the new width.
     */
    private void resizeDialog(int width) {
        if (!studio.visible() || getWidth() != width) return;
        if (dialog != null && dialog.getWindow() != null)
            dialog.getWindow().setLayout(
                    Math.min(Math.max(dp(280), getWidth() - dp(12)), dp(landscape() ? 420 : 640)),
                    panel.equals("field") || panel.equals("assistant") ? -1 : -2);
        render();
    }

    /**
     * Builds the brief form. With no content it adds nothing below the header. Its text fields and
     * spinners write into content as the user types or picks.
     */
    public final void brief() {
        if (studio.content == null) return;
        ScrollView scroll = scrolling(root, true);
        LinearLayout body = panelBody();
        scroll.addView(body);
        label(body, "让想法成为演示。", 25, true);
        label(body, "选择起点，开始创作。", 14, false).setTextColor(muted);
        // Uses three columns at 340dp screen width or more, otherwise two. The six scenarios then
        // fill two rows of three or three rows of two. The loop reads indices 0 to 5 of both
        // SCENARIOS and SCENARIO_LABELS.
        int columns = getResources().getConfiguration().screenWidthDp >= 340 ? 3 : 2;
        for (int row = 0; row < 6; row += columns) {
            LinearLayout rowView = row();
            for (int i = row; i < Math.min(row + columns, 6); i++) {
                // Copied into a final local because the lambda cannot capture the loop variable.
                int scenario = i;
                Button button = button(PresentationStudio.SCENARIO_LABELS[i],
                        "ppt-scenario-" + PresentationStudio.SCENARIOS[i],
                        () -> studio.chooseScenario(scenario));
                button.setTextSize(13);
                // Highlights the button whose scenario key equals the one stored in content.
                style(button, false, studio.content.optString("scenario")
                        .equals(PresentationStudio.SCENARIOS[i]));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        0, dp(52), 1);
                params.setMargins(dp(2), dp(6), dp(2), 0);
                rowView.addView(button, params);
            }
            body.addView(rowView);
        }

        field(body, "演示主题", "topic", 2, 500);
        field(body, "面向谁", "audience", 1, 300);
        // The page-count spinner gets a fixed 100dp column, and the style spinner takes the rest
        // of the row through its weight.
        LinearLayout split = row();
        LinearLayout pages = col(), style = col();
        LinearLayout.LayoutParams narrow = new LinearLayout.LayoutParams(dp(100), -2);
        narrow.rightMargin = dp(8);
        split.addView(pages, narrow);
        split.addView(style, new LinearLayout.LayoutParams(0, -2, 1));
        body.addView(split);
        // The labels are shown and the parallel values are stored. select() stores pageCount as an
        // int, so "8" becomes 8.
        select(pages, "页数", "pageCount", new String[]{"5 页", "6 页", "8 页", "10 页",
                "12 页", "15 页"}, new String[]{"5", "6", "8", "10", "12", "15"});
        select(style, "视觉风格", "style", new String[]{"AOE 未来极简", "商务编辑风", "高对比发布会",
                "数据报告", "温暖叙事"}, new String[]{"AOE 未来极简", "商务编辑风", "高对比发布会",
                "数据报告", "温暖叙事"});
        select(body, "创作方式", "mode", new String[]{"逐页引导", "一键生成"},
                new String[]{"guided", "instant"});
        // The source picker and the source text field appear only when the scenario is neither
        // "blank" nor "free".
        if (!java.util.Arrays.asList("blank", "free").contains(studio.content.optString("scenario"))) {
            // The button shows the chosen file name once content holds a sourceFile, and an import
            // prompt before that.
            String name = studio.content.optString("sourceFile").isEmpty() ? "＋ 导入材料" :
                    "已选：" + studio.content.optString("sourceFile");
            full(body, name, "ppt-source", studio.sources::choose);
            label(body, "TXT / MD / CSV / DOCX / PPTX / XLSX，PDF 前 4 页。", 12, false)
                    .setTextColor(muted);
            field(body, "材料正文", "sourceText", 4, 14000);
        }
        // The footer is added to root after the weighted scroll view, so the start button stays
        // pinned below the form instead of scrolling with it.
        LinearLayout footer = col();
        footer.setTag("ppt-brief-footer");
        footer.setPadding(dp(12), dp(6), dp(12), dp(8));
        root.addView(footer);
        // The "free" scenario changes only the button text; both labels call studio.start.
        String buttonText = studio.content.optString("scenario").equals("free") ?
                "进入自由编辑 →" : "生成演示文稿 →";
        footer.addView(primary(buttonText, "ppt-start", studio::start),
                new LinearLayout.LayoutParams(-1, dp(48)));
    }
    /**
     * Builds the editor. The workspace row takes all height left between the header and the bottom
     * toolbar, through a 0 height with weight 1. Landscape shows a thumbnail rail, the preview
     * and, on wide screens, an inspector. Portrait shows a scrolling preview above the reading
     * text, with a filmstrip under them.
     */
    public final void editor() {
        if (studio.content == null) return;
        LinearLayout workspace = row();
        workspace.setTag("ppt-workspace");
        root.addView(workspace, new LinearLayout.LayoutParams(-1, 0, 1));
        if (landscape()) {
            ScrollView rail = new ScrollView(activity);
            rail.setTag("ppt-rail");
            LinearLayout strip = col();
            strip.setPadding(dp(4), dp(6), dp(4), dp(6));
            rail.addView(strip);
            workspace.addView(rail, new LinearLayout.LayoutParams(dp(60), -1));
            // Adds one 48dp navigation cell per slide to the 60dp rail. The selected slide gets a
            // tinted fill and a green border.
            for (int i = 0; i < studio.slides().length(); i++) {
                int slide = i;
                LinearLayout row = col();
                row.setTag("ppt-slide-nav-" + slide);
                row.setContentDescription("第 " + (slide + 1) + " 页");
                row.setPadding(dp(3), dp(3), dp(3), 0);
                GradientDrawable frame = shape(slide == studio.selected() ? 0xFFDFF2EB : surface, 4);
                frame.setStroke(dp(1), slide == studio.selected() ? 0xFF58B99B : 0xFFD5D9D2);
                row.setBackground(frame);
                // The thumbnail draws a CanvasDocument.copy of the slide with its imageUrl key
                // removed, and passes false as the last constructor argument, where the previews
                // pass true.
                JSONObject lightweight = CanvasDocument.copy(studio.slides().optJSONObject(slide));
                lightweight.remove("imageUrl");
                View thumb = new PresentationSlideView(studio, lightweight, slide, false);
                // The thumbnail and the row both select the slide. A view with a click listener
                // takes the touches over its own area, so the row listener alone would miss taps
                // on the thumbnail.
                thumb.setOnClickListener(v -> studio.select(slide));
                row.addView(thumb, new LinearLayout.LayoutParams(-1, dp(26)));
                TextView number = text(String.valueOf(slide + 1), 10,
                        slide == studio.selected() ? 0xFF0D7356 : muted, false);
                number.setGravity(Gravity.CENTER);
                row.addView(number, new LinearLayout.LayoutParams(-1, dp(19)));
                row.setOnClickListener(v -> studio.select(slide));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(48));
                params.bottomMargin = dp(5);
                strip.addView(row, params);
            }
            // Adds a button at the end of the rail that appends a slide.
            full(strip, "＋", "ppt-rail-add", studio::addSlide);
            FrameLayout preview = preview(true);
            workspace.addView(preview, new LinearLayout.LayoutParams(0, -1, 1));
            expand(preview, false);
            // The 210dp inspector with the reading tabs appears only in landscape on screens at
            // least 680dp wide.
            if (getResources().getConfiguration().screenWidthDp >= 680) {
                LinearLayout inspector = col();
                inspector.setTag("ppt-inspector");
                inspector.setPadding(dp(10), 0, dp(10), dp(8));
                inspector.setBackgroundColor(surface);
                workspace.addView(inspector, new LinearLayout.LayoutParams(dp(210), -1));
                reading(inspector, true);
            }
        } else {
            LinearLayout main = col();
            workspace.addView(main, new LinearLayout.LayoutParams(-1, -1));
            ScrollView scroll = new ScrollView(activity);
            scroll.setTag("ppt-reading-scroll");
            LinearLayout flow = col();
            scroll.addView(flow);
            main.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
            // The preview height is 9/16 of the width. Before the first layout getWidth() is 0, so
            // the display width is used instead; 1080 px gives round(607.5) = 608 px.
            int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
            FrameLayout preview = preview(true);
            flow.addView(preview, new LinearLayout.LayoutParams(-1, Math.round(width * 9 / 16f)));
            expand(preview, false);
            LinearLayout content = col();
            content.setPadding(dp(14), dp(4), dp(14), dp(16));
            flow.addView(content);
            reading(content, false);
            // The filmstrip goes into main below the weighted scroll view, so it stays fixed while
            // the text scrolls.
            filmstrip(main);
        }
        // Both orientations end with the bottom toolbar, added to root after the workspace.
        bottom();
    }

    /**
     * Shows the selected slide full size with exit, previous and next controls. It forces the dark
     * fg and surface even when the editor screen had set the light palette. The root gets a
     * near-black background that covers the frame's bg color.
     */
    public final void presentation() {
        fg = 0xFFF2F6F3;
        surface = 0xFF19231E;
        root.setPadding(0, 0, 0, 0);
        root.setBackgroundColor(0xFF070C09);
        View stage = new PresentationSlideView(studio, studio.slide(), studio.selected(), false);
        stage.setTag("ppt-presentation-stage");
        root.addView(stage, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout control = row();
        action(control, "退出演示", "ppt-present-exit", this::exitPresentation);
        action(control, "上一页", "ppt-present-prev", this::presentPrevious);
        // The indicator shows the 1-based page over the total, for example "3 / 10" when index 2
        // of 10 is selected.
        TextView indicator = text((studio.selected() + 1) + " / " + studio.slides().length(),
                14, 0xFFCBD8D0, false);
        indicator.setGravity(Gravity.CENTER);
        control.addView(indicator, new LinearLayout.LayoutParams(0, -2, 1));
        action(control, "下一页", "ppt-present-next", this::presentNext);
        root.addView(control);
    }

    /**
     * Wraps the selected slide's canvas in a grey holder and returns the holder, so callers can
     * lay over the expand button.
     */
    public final FrameLayout preview(boolean interactive) {
        FrameLayout holder = new FrameLayout(activity);
        holder.setBackgroundColor(0xFFE3E2DD);
        View canvas = new PresentationSlideView(studio, studio.slide(), studio.selected(), interactive);
        canvas.setTag("ppt-stage");
        holder.addView(canvas, new FrameLayout.LayoutParams(-1, -1));
        return holder;
    }

    /**
     * Builds the 56dp top bar: a back button, a column with the title and status, buttons for the
     * current screen, and a more-actions button.
     */
    public final void header() {
        LinearLayout bar = row();
        bar.setTag("ppt-header");
        bar.setPadding(dp(4), dp(4), dp(4), dp(4));
        bar.setBackgroundColor(surface);
        root.addView(bar, new LinearLayout.LayoutParams(-1, dp(56)));
        Button back = button("‹", "ppt-map", studio.flow::back);
        back.setTextSize(26);
        back.setContentDescription("返回大地图");
        control(bar, back, 48);
        LinearLayout titles = col();
        titles.setGravity(Gravity.CENTER_VERTICAL);
        titles.setPadding(dp(8), 0, dp(4), 0);
        // The title shows the topic only on the editor, falling back to a default when topic is
        // missing; other screens show the default.
        TextView title = text(studio.screen.equals("editor") ? studio.content.optString("topic", "智能 PPT") : "智能 PPT", 16, fg, true);
        title.setTag("ppt-title");
        title.setMaxLines(1);
        title.setEllipsize(TextUtils.TruncateAt.END);
        titles.addView(title);
        // Tapping the title opens rename only when content exists. Tapping the status line opens
        // the save and sync panel.
        title.setOnClickListener(v -> { if (studio.content != null) editTitle(); });
        status = text(studio.notice, 11, muted, false);
        status.setTag("ppt-status");
        status.setMaxLines(1);
        status.setEllipsize(TextUtils.TruncateAt.END);
        status.setOnClickListener(v -> saveOptions());
        titles.addView(status);
        bar.addView(titles, new LinearLayout.LayoutParams(0, -1, 1));
        // The editor gets present and export buttons; every other screen gets a projects-list
        // button.
        if (studio.screen.equals("editor")) {
            control(bar, button("演示", "ppt-present", this::present), 48);
            control(bar, primary("导出", "ppt-export", studio::export), 54);
        } else control(bar, button("项目", "ppt-library", studio::library), 56);
        Button more = button("···", "ppt-more", this::more);
        more.setContentDescription("更多操作");
        control(bar, more, 48);
    }

    /**
     * Builds the body/notes tabs and the readable text of the selected slide. Each tab sets
     * readingTab and re-renders the whole view. When mobileView is true, as in the landscape
     * inspector, the text scrolls inside the container and uses smaller sizes: 18/15 instead of
     * 22/17.
     */
    public final void reading(LinearLayout container, boolean mobileView) {
        LinearLayout tabs = row();
        Button body = button("本页内容", "ppt-reading-body", () -> { readingTab = "body"; render(); });
        Button notes = button("讲稿备注", "ppt-reading-notes", () -> { readingTab = "notes"; render(); });
        style(body, false, readingTab.equals("body"));
        style(notes, false, readingTab.equals("notes"));
        tabs.addView(body, new LinearLayout.LayoutParams(0, dp(48), 1));
        LinearLayout.LayoutParams second = new LinearLayout.LayoutParams(0, dp(48), 1);
        second.leftMargin = dp(4);
        tabs.addView(notes, second);
        container.addView(tabs);

        LinearLayout content = col();
        if (mobileView) scrolling(container, true).addView(content);
        else container.addView(content);
        // The slide id is captured when the view is built, so a tap edits that slide. editField
        // looks it up by id and does nothing if it no longer exists.
        String id = studio.slide().optString("id");
        if (readingTab.equals("body")) {
            TextView title = label(content, studio.slide().optString("title"), mobileView ? 18 : 22, true);
            title.setTag("ppt-readable-title");
            title.setOnClickListener(v -> editTitleField(id));
            TextView bodyText = label(content, studio.slide().optString("body"), mobileView ? 15 : 17, false);
            bodyText.setTag("ppt-readable-body");
            bodyText.setOnClickListener(v -> editBodyField(id));
        } else {
            TextView notesText = label(content, studio.slide().optString("speakerNotes"), mobileView ? 15 : 17, false);
            notesText.setTag("ppt-readable-notes");
            notesText.setOnClickListener(v -> editNotesField(id));
        }
        label(content, "点击文字即可编辑", 11, false).setTextColor(muted);
    }

    /**
     * Lays a 48dp button over the top-end corner of a preview holder. With labeled true it is the
     * exit button and sets focusMode to false; with false it enters focus. The click stores
     * !labeled and re-renders.
     */
    public final void expand(FrameLayout holder, boolean labeled) {
        Button button = button(labeled ? "退出" : "全屏", labeled ? "ppt-focus-exit" : "ppt-focus",
                () -> { focusMode = !labeled; render(); });
        button.setTextSize(12);
        button.setContentDescription(labeled ? "退出专注预览" : "专注预览");
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(dp(48), dp(48), Gravity.TOP | Gravity.END);
        params.setMargins(dp(4), dp(4), dp(4), dp(4));
        holder.addView(button, params);
    }

    /**
     * Focus mode gives the preview all height above the bottom toolbar and puts the exit button on
     * it.
     */
    public final void focus() {
        FrameLayout holder = preview(true);
        holder.setTag("ppt-focus-workspace");
        root.addView(holder, new LinearLayout.LayoutParams(-1, 0, 1));
        expand(holder, true);
        bottom();
    }

    /**
     * Turns presenting off and asks the studio to render again, which returns to the normal
     * screens.
     */
    private void exitPresentation() { studio.presenting = false; studio.render(); }
    /**
     * Builds the 66dp horizontal strip of 96dp thumbnails. Each has a page badge at bottom-start,
     * and the selected one gets a 2dp green border. The content description joins the page number
     * and title.
     */
    public final void filmstrip(LinearLayout main) {
        HorizontalScrollView scroll = new HorizontalScrollView(activity);
        scroll.setTag("ppt-filmstrip");
        scroll.setHorizontalScrollBarEnabled(false);
        scroll.setBackgroundColor(surface);
        LinearLayout strip = row();
        strip.setPadding(dp(8), dp(4), dp(8), dp(4));
        scroll.addView(strip);
        main.addView(scroll, new LinearLayout.LayoutParams(-1, dp(66)));
        FrameLayout selectedFrame = null;
        for (int i = 0; i < studio.slides().length(); i++) {
            int index = i;
            FrameLayout frame = new FrameLayout(activity);
            frame.setTag("ppt-strip-page-" + index);
            frame.setContentDescription("第 " + (index + 1) + " 页："
                    + studio.slides().optJSONObject(index).optString("title"));
            frame.setPadding(dp(3), dp(3), dp(3), dp(3));
            GradientDrawable bg = shape(index == studio.selected() ? 0xFFDFF2EB : surface, 4);
            bg.setStroke(dp(index == studio.selected() ? 2 : 1), index == studio.selected() ? 0xFF1BB487 : 0xFFD5D9D2);
            frame.setBackground(bg);
            JSONObject slide = CanvasDocument.copy(studio.slides().optJSONObject(index));
            slide.remove("imageUrl");
            View thumb = new PresentationSlideView(studio, slide, index, false);
            thumb.setOnClickListener(v -> studio.select(index));
            frame.addView(thumb, new FrameLayout.LayoutParams(-1, -1));
            TextView badge = text(String.valueOf(index + 1), 10, Color.WHITE, true);
            badge.setGravity(Gravity.CENTER);
            badge.setBackground(shape(0xB0111714, 3));
            frame.addView(badge, new FrameLayout.LayoutParams(dp(18), dp(18),
                    Gravity.BOTTOM | Gravity.START));
            frame.setOnClickListener(v -> studio.select(index));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(96), -1);
            params.rightMargin = dp(6);
            strip.addView(frame, params);
            if (index == studio.selected()) selectedFrame = frame;
        }
        // The scroll is posted because getLeft() is 0 until the strip has been laid out. It brings
        // the selected frame to 8dp from the left edge, clamped at 0 for the first frame.
        if (selectedFrame != null) {
            View selected = selectedFrame;
            scroll.post(() -> scroll.scrollTo(Math.max(0, selected.getLeft() - dp(8)), 0));
        }
    }
    /**
     * The three wrappers below open the editor for title, body or speakerNotes, giving the reading
     * tabs a fixed field name each.
     */
    private void editTitleField(String id) {
        editField(id, "title");
    }

    private void editBodyField(String id) {
        editField(id, "body");
    }

    private void editNotesField(String id) {
        editField(id, "speakerNotes");
    }
    /**
     * Builds the 56dp toolbar: previous, four equal-width buttons, then next. Previous is disabled
     * on the first slide and next on the last. With 5 slides and index 4 selected, next is
     * disabled.
     */
    public final void bottom() {
        LinearLayout bar = row();
        bar.setTag("ppt-toolbar");
        bar.setPadding(dp(4), dp(4), dp(4), dp(4));
        bar.setBackgroundColor(surface);
        root.addView(bar, new LinearLayout.LayoutParams(-1, dp(56)));
        Button previous = button("‹", "ppt-prev", () -> studio.select(studio.selected() - 1));
        previous.setTextSize(25);
        previous.setContentDescription("上一页");
        previous.setEnabled(studio.selected() > 0);
        control(bar, previous, 48);
        // The page label takes two lines, for example the word for pages above "2 / 7". The
        // assistant label changes while studio.busy, but the assistant action stays the same.
        String[] labels = {"页面\n" + (studio.selected() + 1) + " / " + studio.slides().length(),
                "编辑", "版式", studio.busy ? "生成中" : "AOE\n助手"};
        String[] tags = {"ppt-pages", "ppt-edit", "ppt-layouts", "ppt-assistant"};
        Runnable[] actions = {this::pages, this::editSlide, this::layouts, this::assistant};
        for (int i = 0; i < 4; i++) {
            Button button = button(labels[i], tags[i], actions[i]);
            button.setTextSize(12);
            // Index 3 is the assistant button, which is always drawn in the active style.
            if (i == 3) style(button, false, true);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    0, dp(48), 1);
            params.setMargins(dp(2), 0, dp(2), 0);
            bar.addView(button, params);
        }
        Button next = button("›", "ppt-next", () -> studio.select(studio.selected() + 1));
        next.setTextSize(25);
        next.setContentDescription("下一页");
        next.setEnabled(studio.selected() < studio.slides().length() - 1);
        control(bar, next, 48);
    }

    /**
     * Builds the project list with new and refresh buttons above a scroll view.
     */
    public final void library() {
        LinearLayout toolbar = row();
        action(toolbar, "＋ 新建演示", "ppt-new", studio::newProject);
        action(toolbar, "刷新", "ppt-refresh", studio::loadLibrary);
        root.addView(toolbar);
        ScrollView scroll = scrolling(root, true);
        LinearLayout body = col();
        scroll.addView(body);
        // With an empty list, a hint is shown; the recover-draft button is still added at the end.
        if (studio.projects.length() == 0) label(body, "还没有演示文稿，从一个想法开始。", 18, false);
        for (int i = 0; i < studio.projects.length(); i++) {
            JSONObject project = studio.projects.optJSONObject(i);
            // Null entries are skipped. A project without content or slides shows 0 pages.
            if (project == null) continue;
            String id = project.optString("id");
            JSONObject content = project.optJSONObject("content");
            JSONArray slides = content == null ? null : content.optJSONArray("slides");
            String title = project.optString("title", "未命名演示文稿");
            // The T separator and trailing Z of an ISO timestamp become spaces.
            String updated = project.optString("updatedAt", "").replace('T', ' ').replace('Z', ' ');
            int count = slides == null ? 0 : slides.length();
            // The tag uses the list position, but the click opens the project by its id.
            Button row = button(title + "\n" + count + " 页 · " + updated, "ppt-project-" + i,
                    () -> studio.openProject(id));
            row.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
            row.setMaxLines(3);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(76));
            params.topMargin = dp(6);
            body.addView(row, params);
        }
        full(body, "恢复未同步草稿", "ppt-recover", studio::recoverDraft);
    }

    /**
     * Hides the keyboard before switching to presenting, then asks the studio to render.
     */
    public final void present() {
        studio.flow.hideKeyboard();
        studio.presenting = true;
        studio.render();
    }

    private void presentPrevious() {
        studio.select(studio.selected() - 1);
    }

    private void presentNext() {
        studio.select(studio.selected() + 1);
    }

    /**
     * Opens a panel with one row per slide: a 96x54dp thumbnail and the numbered title, with the
     * selected row highlighted, then an add-page button.
     */
    public final void pages() {
        LinearLayout body = panelBody();
        for (int i = 0; i < studio.slides().length(); i++) {
            int index = i;
            JSONObject slide = studio.slides().optJSONObject(i);
            LinearLayout row = row();
            row.setTag("ppt-page-" + index);
            row.setPadding(dp(6), dp(6), dp(6), dp(6));
            GradientDrawable background = shape(index == studio.selected() ? 0xFFDFF2EB : surface, 6);
            background.setStroke(dp(1), index == studio.selected() ? 0xFF58B99B : 0xFFD5D9D2);
            row.setBackground(background);
            JSONObject thumbnail = CanvasDocument.copy(slide);
            thumbnail.remove("imageUrl");
            View canvas = new PresentationSlideView(studio, thumbnail, index, false);
            canvas.setOnClickListener(v -> selectPage(index));
            row.addView(canvas, new LinearLayout.LayoutParams(dp(96), dp(54)));
            TextView title = text((index + 1) + "  " + slide.optString("title"), 15, fg, true);
            title.setMaxLines(2);
            title.setEllipsize(TextUtils.TruncateAt.END);
            title.setPadding(dp(10), 0, 0, 0);
            row.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
            row.setOnClickListener(v -> selectPage(index));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(70));
            params.bottomMargin = dp(6);
            body.addView(row, params);
        }
        body.addView(primary("＋ 添加页面", "ppt-add", this::addSlideFromPages),
                new LinearLayout.LayoutParams(-1, dp(48)));
        showPanel("pages", "页面", body);
    }

    /**
     * Closes the pages panel before selecting, so the choice is not left covered by the dialog.
     */
    private void selectPage(int index) {
        closeDialog();
        studio.select(index);
    }

    private void addSlideFromPages() {
        closeDialog();
        studio.addSlide();
    }

    /**
     * Opens a panel with one tappable card for each of the six text fields. Each card shows the
     * field name and a one-line preview, or a placeholder when empty. A tap opens editField, which
     * closes this panel through editValue.
     */
    public final void editSlide() {
        LinearLayout body = panelBody();
        String id = studio.slide().optString("id");
        String[] fields = {"kicker", "title", "body", "purpose", "visualPrompt", "speakerNotes"};
        for (String field : fields) {
            LinearLayout button = col();
            button.setTag("ppt-edit-" + field);
            button.setPadding(dp(10), dp(8), dp(10), dp(8));
            GradientDrawable frame = shape(surface, 6);
            frame.setStroke(dp(1), 0xFFD5D9D2);
            button.setBackground(frame);
            button.addView(text(name(field) + "  ›", 14, fg, true));
            String value = studio.slide().optString(field);
            TextView preview = text(value.isEmpty() ? "点击填写" : studio.slide().optString(field),
                    13, muted, false);
            preview.setMaxLines(1);
            preview.setEllipsize(TextUtils.TruncateAt.END);
            button.addView(preview);
            button.setOnClickListener(v -> editField(id, field));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(62));
            params.bottomMargin = dp(6);
            body.addView(button, params);
        }
        body.addView(primary("生成当前页配图", "ppt-image", this::generateImageFromEditor),
                new LinearLayout.LayoutParams(-1, dp(48)));
        showPanel("edit", "编辑第 " + (studio.selected() + 1) + " 页", body);
    }

    private void generateImageFromEditor() {
        closeDialog();
        studio.generateImage();
    }

    /**
     * Maps a slide field key to its display label; unknown keys come back unchanged.
     */
    public static String name(String field) {
        switch (field) {
            case "kicker": return "页眉";
            case "title": return "标题";
            case "body": return "正文";
            case "purpose": return "本页目的";
            case "visualPrompt": return "图片提示词";
            case "speakerNotes": return "讲稿备注";
            default: return field;
        }
    }

    /**
     * Opens the full-height editor for one field of the slide with that id, and does nothing if
     * the slide is gone. Titles get a 500-character limit and 2 lines; other fields get 8000
     * characters and 5 lines. Saving sends a one-key object to studio.editSlide.
     */
    public final void editField(String id, String field) {
        JSONObject slide = studio.slide(id);
        if (slide == null) return;
        String title = name(field);
        int max = field.equals("title") ? 500 : 8000;
        int minLines = field.equals("title") ? 2 : 5;
        editValue(title, slide.optString(field), "ppt-field-input", minLines, max,
                value -> studio.editSlide(id, CanvasDocument.object(field, value)));
    }

    /**
     * Renames the presentation by writing topic straight into content. It then marks the content
     * changed and re-renders so the header title updates.
     */
    public final void editTitle() {
        editValue("演示名称", studio.content.optString("topic"), "ppt-title-input", 1, 500,
                value -> {
                    CanvasDocument.put(studio.content, "topic", value);
                    studio.changed();
                    studio.render();
                });
    }

    /**
     * Shows a full-height dialog with cancel and save buttons over one input. Save reads the text
     * before closing, because closing hides the keyboard and dismisses the dialog. It then passes
     * the text to commit. Cancel drops the text.
     */
    public final void editValue(String title, String value, String tag, int lines, int max,
                           Consumer<String> commit) {
        closeDialog();
        EditText input = input(value, title, tag, lines, max);
        input.setMinLines(1);
        // A single-line editor stays at one line; otherwise the input grows without limit,
        // overriding the cap that input() set.
        input.setMaxLines(lines == 1 ? 1 : Integer.MAX_VALUE);
        LinearLayout body = panelBody();
        LinearLayout header = row();
        header.addView(text(title, 18, fg, true), new LinearLayout.LayoutParams(0, -2, 1));
        Runnable close = () -> {
            ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(input.getWindowToken(), 0);
            closeDialog();
        };
        control(header, button("取消", "ppt-field-cancel", close), 48);
        control(header, primary("保存", "ppt-field-save", () -> {
            String next = input.getText().toString();
            close.run();
            commit.accept(next);
        }), 56);
        body.addView(header);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, 0, 1);
        params.topMargin = dp(8);
        body.addView(input, params);
        // The dialog is shown first and its content set after, so the body replaces the
        // AlertDialog's own layout.
        dialog = new AlertDialog.Builder(activity).create();
        showDialog("field", true);
        dialog.setContentView(body, new ViewGroup.LayoutParams(-1, -1));
        // An AlertDialog shown with no text field in it sets FLAG_ALT_FOCUSABLE_IM, which keeps
        // the keyboard away; clearing it lets the input bring up the keyboard.
        if (dialog.getWindow() != null) dialog.getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        body.requestApplyInsets();
    }

    /**
     * Opens a grid of layout previews and a row of theme buttons for the selected slide. The grid
     * has 3 columns in landscape and 2 in portrait; with 8 layouts in portrait that makes 4 rows
     * of 2.
     */
    public final void layouts() {
        LinearLayout body = panelBody();
        int columns = landscape() ? 3 : 2;
        for (int i = 0; i < PresentationLayout.LAYOUTS.length; i += columns) {
            LinearLayout row = row();
            for (int j = i; j < Math.min(i + columns, PresentationLayout.LAYOUTS.length); j++) {
                int index = j;
                LinearLayout cell = col();
                cell.setTag("ppt-layout-" + PresentationLayout.LAYOUTS[index]);
                boolean current = studio.slide().optString("layoutId").equals(
                        PresentationLayout.LAYOUTS[index]);
                GradientDrawable background = shape(current ? 0xFFDFF2EB : surface, 6);
                background.setStroke(dp(1), current ? 0xFF58B99B : 0xFFD5D9D2);
                cell.setBackground(background);
                cell.setPadding(dp(5), dp(5), dp(5), dp(5));
                // Each preview draws a copy of the current slide with imageUrl removed and
                // layoutId set to the candidate. The current layout gets a check mark and bold
                // text.
                JSONObject preview = CanvasDocument.copy(studio.slide());
                preview.remove("imageUrl");
                CanvasDocument.put(preview, "layoutId", PresentationLayout.LAYOUTS[index]);
                View thumbnail = new PresentationSlideView(studio, preview, studio.selected(), false);
                thumbnail.setOnClickListener(v -> applyLayout(index));
                cell.addView(thumbnail, new LinearLayout.LayoutParams(-1, dp(landscape() ? 38 : 58)));
                TextView label = text(PresentationLayout.LABELS[index] +
                        (current ? " ✓" : ""), 11, fg, current);
                label.setGravity(Gravity.CENTER);
                cell.addView(label, new LinearLayout.LayoutParams(-1, dp(24)));
                cell.setOnClickListener(v -> applyLayout(index));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        0, dp(landscape() ? 72 : 92), 1);
                params.setMargins(dp(2), dp(4), dp(2), 0);
                row.addView(cell, params);
            }
            body.addView(row);
        }
        label(body, "主题", 12, true).setTextColor(muted);
        LinearLayout themes = row();
        // The five names pair with THEMES[0] to THEMES[4]. Color.parseColor throws unless the
        // first palette entry, with "#" added, is a valid hex color.
        String[] names = {"深色", "纸白", "深海", "暖沙", "极简"};
        for (int i = 0; i < names.length; i++) {
            int index = i;
            Button theme = button(names[i], "ppt-theme-" + PresentationLayout.THEMES[i],
                    () -> applyTheme(index));
            theme.setTextSize(11);
            theme.setPadding(0, dp(3), 0, dp(3));
            GradientDrawable swatch = shape(Color.parseColor("#" +
                    PresentationLayout.palette(PresentationLayout.THEMES[i])[0]), 3);
            swatch.setStroke(dp(1), 0xFFA4ADA6);
            swatch.setBounds(0, 0, dp(24), dp(18));
            theme.setCompoundDrawables(null, swatch, null, null);
            theme.setCompoundDrawablePadding(dp(4));
            boolean active = studio.slide().optString("theme").equals(PresentationLayout.THEMES[i]);
            style(theme, false, active);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(56), 1);
            params.setMargins(dp(2), dp(4), dp(2), 0);
            themes.addView(theme, params);
        }
        body.addView(themes);
        showPanel("layouts", "版式与主题", body);
    }

    /**
     * Applies the layout, then calls layouts() again. showPanel closes the old dialog and opens a
     * fresh one that shows the new choice.
     */
    private void applyLayout(int index) {
        studio.editSlide(studio.slide().optString("id"),
                CanvasDocument.object("layoutId", PresentationLayout.LAYOUTS[index]));
        layouts();
    }

    /**
     * Does the same for the slide's theme.
     */
    private void applyTheme(int index) {
        studio.editSlide(studio.slide().optString("id"),
                CanvasDocument.object("theme", PresentationLayout.THEMES[index]));
        layouts();
    }

    /**
     * Opens the assistant chat for the selected slide. It shows at most the last 20 messages, so a
     * history of 35 shows indices 15 to 34. Below them come quick-prompt chips, a composer filled
     * from assistantDraft, and an image button. While studio.busy, a cancel button is added.
     */
    public final void assistant() {
        closeDialog();
        LinearLayout body = panelBody();
        LinearLayout header = row();
        header.addView(text("AOE · 第 " + (studio.selected() + 1) + " 页", 18, fg, true),
                new LinearLayout.LayoutParams(0, -2, 1));
        control(header, button("×", "ppt-panel-close", this::closePanel), 48);
        body.addView(header);
        ScrollView scroll = scrolling(body, true);
        LinearLayout messages = col();
        scroll.addView(messages);
        JSONArray history = studio.content.optJSONArray("messages");
        if (history == null || history.length() == 0) {
            label(messages, "希望这一页如何改进？", 20, true);
            label(messages, "可以改写标题、精简内容，或先整理配图提示词。", 15, false)
                    .setTextColor(muted);
        } else {
            for (int i = Math.max(0, history.length() - 20); i < history.length(); i++) {
                JSONObject item = history.optJSONObject(i);
                boolean user = item.optString("role").equals("user");
                TextView role = label(messages, user ? "你" : "AOE", 12, true);
                role.setTextColor(muted);
                label(messages, item.optString("text"), 16, false).setTextIsSelectable(true);
            }
        }
        if (studio.busy) full(body, "正在生成 · 停止等待", "ppt-assistant-cancel",
                this::cancelGeneration);
        HorizontalScrollView chipsScroll = new HorizontalScrollView(activity);
        chipsScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout chips = row();
        chipsScroll.addView(chips);
        for (String item : new String[]{"标题更有力量", "内容再简洁一点", "生成图片提示词", "生成下一页"}) {
            Button chip = button(item, "ppt-quick-" + item,
                    () -> sendAssistant(item));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, dp(48));
            params.rightMargin = dp(6);
            chips.addView(chip, params);
        }
        body.addView(chipsScroll);
        LinearLayout composer = row();
        EditText prompt = input(assistantDraft, "希望怎样修改？", "ppt-message", 2, 4000);
        prompt.setMaxLines(3);
        composer.addView(prompt, new LinearLayout.LayoutParams(0, -2, 1));
        // Each keystroke is stored in assistantDraft, so the text is back the next time the dialog
        // is built.
        observe(prompt, this::updateAssistantDraft);
        control(composer, primary("发送", "ppt-send", () -> sendFromInput(prompt)), 56);
        LinearLayout.LayoutParams composerParams = new LinearLayout.LayoutParams(-1, -2);
        composerParams.topMargin = dp(8);
        body.addView(composer, composerParams);
        full(body, "生成当前页配图", "ppt-assistant-image", this::generateImageFromAssistant);
        View imageButton = body.findViewWithTag("ppt-assistant-image");
        // Caches the compact state: -1 unknown, 0 normal, 1 keyboard showing, 2 compact landscape
        // sheet. Changes are applied only on a transition, because the padding and margin changes
        // set off another layout callback.
        int[] keyboard = {-1};
        // Compacts the panel while the keyboard is open or the landscape sheet is too short.
        Runnable updateInsets = () -> {
            WindowInsets insets = body.getRootWindowInsets();
            // Keyboard visibility is read only on API 30 or later; on older systems it counts as
            // hidden.
            boolean visible = Build.VERSION.SDK_INT >= 30 && insets != null &&
                    insets.isVisible(WindowInsets.Type.ime());
            // The landscape sheet compacts when the keyboard is showing or the body is shorter
            // than 200dp.
            boolean sheet = landscape() &&
                    (visible || body.getHeight() < dp(200));
            int next = sheet ? 2 : visible ? 1 : 0;
            if (keyboard[0] == next) return;
            keyboard[0] = next;
            chipsScroll.setVisibility(visible || sheet ? GONE : VISIBLE);
            imageButton.setVisibility(visible || sheet ? GONE : VISIBLE);
            prompt.setMinLines(sheet ? 1 : 2);
            prompt.setMaxLines(sheet ? 1 : 3);
            body.setPadding(dp(14), dp(sheet ? 4 : 6), dp(14), dp(sheet ? 4 : 12));
            LinearLayout.LayoutParams params =
                    (LinearLayout.LayoutParams) composer.getLayoutParams();
            int top = dp(sheet ? 4 : 8);
            if (params.topMargin != top) {
                params.topMargin = top;
                composer.setLayoutParams(params);
            }
        };
        // Runs after each layout change and after each inset change. The inset case is posted so
        // it sees the new insets.
        body.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> updateInsets.run());
        body.setOnApplyWindowInsetsListener((v, insets) -> {
            body.post(updateInsets);
            return insets;
        });
        dialog = new AlertDialog.Builder(activity).create();
        showDialog("assistant", true);
        dialog.setContentView(body, new ViewGroup.LayoutParams(-1, -1));
        if (dialog.getWindow() != null) dialog.getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        body.requestApplyInsets();
    }

    /**
     * Closes the assistant before asking the studio for an image of the current slide.
     */
    private void generateImageFromAssistant() {
        closeDialog();
        studio.generateImage();
    }

    private void updateAssistantDraft(String value) {
        assistantDraft = value;
    }

    /**
     * Quick chips send their fixed prompt and leave the pending draft unset, so the typed draft
     * stays.
     */
    private void sendAssistant(String prompt) {
        closeDialog();
        studio.assistant(prompt);
    }

    /**
     * Ignores blank input after trimming. It records the prompt and the current history length, so
     * render can clear the draft once a matching user message shows up at that index.
     */
    private void sendFromInput(EditText input) {
        String prompt = input.getText().toString().trim();
        if (prompt.isEmpty()) return;
        pendingAssistantDraft = prompt;
        JSONArray messages = studio.content.optJSONArray("messages");
        pendingAssistantCount = messages == null ? 0 : messages.length();
        closeDialog();
        studio.assistant(prompt);
    }

    /**
     * Closes the assistant before cancelling generation in the studio.
     */
    private void cancelGeneration() {
        closeDialog();
        studio.cancelGeneration();
    }

    /**
     * Opens the more-actions menu. Without content it offers recover-draft; with content it offers
     * rename, change creation mode and save options. On the editor it also offers focus preview.
     */
    public final void more() {
        LinearLayout body = panelBody();
        full(body, "项目列表", "ppt-library", () -> {
            closePanel();
            studio.library();
        });
        if (studio.content == null) {
            full(body, "恢复未同步草稿", "ppt-recover", () -> {
                closePanel();
                studio.recoverDraft();
            });
        } else {
            full(body, "修改演示名称", "ppt-rename", this::editTitle);
            full(body, "重新选择创作方式", "ppt-reselect", () -> {
                closePanel();
                reselect();
            });
            full(body, "保存与同步", "ppt-save-options", this::saveOptions);
            if (studio.screen.equals("editor")) full(body, "专注预览", "ppt-focus-menu", () -> {
                closePanel();
                focusMode = true;
                render();
            });
        }
        showPanel("more", "更多操作", body);
    }

    /**
     * Returns to the brief screen and stores "brief" as the content's phase before marking the
     * content changed and rendering.
     */
    public final void reselect() {
        studio.screen = "brief";
        CanvasDocument.put(studio.content, "phase", "brief");
        studio.changed();
        studio.render();
    }

    /**
     * Opens the sync panel with the studio's notice and a save/retry button. Only when
     * studio.dirty does it add save-a-copy and reload-from-cloud, and the reload asks for
     * confirmation first.
     */
    public final void saveOptions() {
        LinearLayout body = panelBody();
        label(body, studio.notice, 16, false);
        full(body, "保存 / 重试同步", "ppt-save", () -> {
            closePanel();
            studio.flush();
        });
        if (studio.dirty) {
            full(body, "另存云端副本", "ppt-save-copy", () -> {
                closePanel();
                studio.saveCopy();
            });
            full(body, "重新读取云端版本", "ppt-reload", this::showDiscardDialog);
        }
        showPanel("save", "项目同步", body);
    }

    /**
     * Shows a confirm dialog built directly, not through showDialog, so panel stays empty and no
     * dismiss listener is attached. Only the positive button calls studio.reload.
     */
    private void showDiscardDialog() {
        closePanel();
        dialog = new AlertDialog.Builder(activity)
                .setTitle("放弃本机未同步修改？")
                .setMessage("将重新读取云端版本。本机未同步内容会被替换。")
                .setNegativeButton("保留草稿", null)
                .setPositiveButton("读取云端", (d, which) -> studio.reload()).show();
    }
    /**
     * Clears the field before dismissing, so the dismiss listener finds no match and leaves state
     * alone.
     */
    public final void closeDialog() {
        if (dialog != null) {
            AlertDialog current = dialog;
            dialog = null;
            current.dismiss();
        }
        panel = "";
    }

    /**
     * Returns true when it handled something. If a dialog was showing it closes it; if none was
     * and focus mode is on, it leaves focus mode instead. With no dialog and no focus mode, it
     * returns false.
     */
    public final boolean closePanel() {
        boolean wasOpen = dialog != null && dialog.isShowing();
        if (dialog != null) {
            AlertDialog currentDialog = dialog;
            dialog = null;
            currentDialog.dismiss();
        }
        panel = "";
        if (!wasOpen && focusMode) {
            focusMode = false;
            render();
            return true;
        }
        return wasOpen;
    }

    /**
     * Wraps a panel body in a sheet with a title and close button, then shows it in a wrap-height
     * dialog.
     */
    public final void showPanel(String name, String title, LinearLayout body) {
        closeDialog();
        LinearLayout sheet = col();
        LinearLayout header = row();
        header.setPadding(dp(14), dp(2), dp(4), dp(2));
        header.addView(text(title, 18, fg, true), new LinearLayout.LayoutParams(0, -2, 1));
        Button close = button("×", "ppt-panel-close", this::closePanel);
        close.setTextSize(24);
        close.setContentDescription("关闭");
        control(header, close, 48);
        sheet.addView(header);
        ScrollView scroll = new ScrollView(activity) {
            @Override
            public final void onMeasure(int width, int height) {
                int maximum = Math.max(dp(100), PresentationStudioView.this.getHeight() - dp(100));
                super.onMeasure(width, MeasureSpec.makeMeasureSpec(maximum, MeasureSpec.AT_MOST));
            }
        };
        scroll.setFillViewport(false);
        scroll.addView(body);
        sheet.addView(scroll, new LinearLayout.LayoutParams(-1, -2));
        dialog = new AlertDialog.Builder(activity).setView(sheet).create();
        showDialog(name, false);
    }

    /**
     * Must run after dialog has been assigned. Stores the panel name and shows the dialog, then
     * styles the window; the window layout is set after show().
     */
    public final void showDialog(String name, boolean fullHeight) {
        panel = name;
        // Clears state only when the dismissed dialog is still the current one. A late dismiss of
        // a replaced dialog therefore does not wipe the newer one.
        dialog.setOnDismissListener(closed -> {
            if (this.dialog == closed) {
                panel = "";
                this.dialog = null;
            }
        });
        dialog.show();
        android.view.Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(shape(surface, 12));
            // Landscape shows a side sheet at the end edge; portrait shows a bottom sheet.
            // ADJUST_RESIZE shrinks the window for the keyboard.
            window.setGravity(landscape() ? Gravity.END | Gravity.CENTER_VERTICAL : Gravity.BOTTOM);
            window.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            window.setLayout(
                    Math.min(Math.max(dp(280), getWidth() - dp(12)), dp(landscape() ? 420 : 640)),
                    fullHeight ? -1 : -2);
        }
    }

    public final boolean landscape() {
        return getResources().getConfiguration().orientation
                == android.content.res.Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Passes the full text to the callback on every change. Callers attach it after input() has
     * set the starting text, so that starting value does not fire it.
     */
    public final void observe(EditText input, Consumer<String> changed) {
        input.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                changed.accept(s.toString());
            }
            public void afterTextChanged(Editable s) {}
        });
    }

    public final LinearLayout panelBody() {
        LinearLayout body = col();
        body.setPadding(dp(14), dp(6), dp(14), dp(14));
        return body;
    }

    /**
     * Adds a labelled input bound to a content key. Each keystroke writes the value into content
     * and marks it changed.
     */
    public final void field(LinearLayout parent, String labelText, String key, int lines, int limit) {
        label(parent, labelText, 14, true);
        EditText input = input(studio.content.optString(key), labelText,
                "ppt-" + key, lines, limit);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(7);
        parent.addView(input, params);
        observe(input, value -> saveField(key, value));
    }

    private void saveField(String key, String value) {
        CanvasDocument.put(studio.content, key, value);
        studio.changed();
    }

    public final void select(LinearLayout parent, String labelText, String key, String[] labels, String[] values) {
        label(parent, labelText, 14, true);
        Spinner spinner = new Spinner(activity);
        spinner.setTag("ppt-" + key);
        // getView recolors and pads only the closed spinner's text; the dropdown rows keep the
        // platform layout.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
                android.R.layout.simple_spinner_item, labels) {
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                view.setTextColor(fg);
                view.setTextSize(14);
                view.setPadding(dp(10), dp(10), dp(4), dp(10));
                return view;
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // Starts at the index of the stored value, or 0 when it is not found; a missing pageCount
        // selects the first option, "5". An int stored for pageCount still matches, because
        // optString returns "8" for 8.
        final int[] chosen = {Math.max(0, java.util.Arrays.asList(values).indexOf(
                studio.content.optString(key)))};
        spinner.setSelection(chosen[0]);
        spinner.setBackground(shape(surface, 6));
        parent.addView(spinner, new LinearLayout.LayoutParams(-1, dp(50)));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Spinner reports a selection after setSelection during layout. Matching chosen[0]
                // ignores that callback, and the value check skips writes that would not change
                // content.
                if (position == chosen[0]) return;
                chosen[0] = position;
                String value = values[position];
                if (value.equals(studio.content.optString(key))) return;
                CanvasDocument.put(studio.content, key,
                        key.equals("pageCount") ? Integer.parseInt(value) : value);
                studio.changed();
            }
            public void onNothingSelected(AdapterView<?> parent) {}
        });
    }

    /**
     * Adds an equal-weight 46dp button to a row.
     */
    public final void action(LinearLayout parent, String labelText, String tag, Runnable run) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(46), 1);
        params.setMargins(dp(2), dp(3), dp(2), dp(3));
        parent.addView(button(labelText, tag, run), params);
    }

    /**
     * Adds a button at a fixed dp width and 48dp height.
     */
    public final void control(LinearLayout parent, Button button, int width) {
        parent.addView(button, new LinearLayout.LayoutParams(dp(width), dp(48)));
    }

    /**
     * Adds a fixed-width 42dp-high button with 2dp side margins.
     */
    public final void compact(LinearLayout parent, String labelText, String tag, int width, Runnable run) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(width), dp(42));
        params.setMargins(dp(2), 0, dp(2), 0);
        parent.addView(button(labelText, tag, run), params);
    }

    /**
     * Adds a full-width 48dp button with a 12dp gap above.
     */
    public final void full(LinearLayout parent, String labelText, String tag, Runnable run) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(48));
        params.topMargin = dp(12);
        parent.addView(button(labelText, tag, run), params);
    }

    /**
     * Creates the base button. Minimum sizes are cleared so theme minimums do not enlarge compact
     * rows, and text is limited to two lines with an ellipsis. The tag lets findViewWithTag locate
     * it, as assistant() does.
     */
    public final Button button(String labelText, String tag, Runnable run) {
        Button button = new Button(activity);
        button.setText(labelText);
        button.setTag(tag);
        button.setAllCaps(false);
        button.setTextSize(14);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setPadding(dp(6), dp(4), dp(6), dp(4));
        button.setMaxLines(2);
        button.setGravity(Gravity.CENTER);
        button.setEllipsize(TextUtils.TruncateAt.END);
        style(button, false, false);
        button.setOnClickListener(v -> run.run());
        return button;
    }

    /**
     * A base button restyled with the accent fill and bold text.
     */
    public final Button primary(String labelText, String tag, Runnable run) {
        Button button = button(labelText, tag, run);
        style(button, true, false);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return button;
    }

    /**
     * Draws one of three looks: primary with the accent fill, active with a tinted fill and green
     * text, or normal on surface. The first state set matches a disabled button, giving grey text;
     * the empty set matches every other state. A ripple sits over the frame, and elevation and the
     * state animator are removed so buttons stay flat.
     */
    public final void style(Button button, boolean primary, boolean active) {
        GradientDrawable frame = shape(primary ? 0xFF70F5D1 : (active ? (dark ? 0xFF183C2E
                : 0xFFDFF2EB) : surface), 6);
        frame.setStroke(dp(1), primary || active ? 0xFF58B99B
                : (dark ? 0xFF31433A : 0xFFD5D9D2));
        ColorStateList text = new ColorStateList(new int[][]{
                new int[]{-android.R.attr.state_enabled}, new int[0]},
                new int[]{0xFF97A19A, primary ? 0xFF082A20 : (active ? (dark
                        ? 0xFF70F5D1 : 0xFF0D7356) : fg)});
        button.setTextColor(text);
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x28148C63), frame, null));
        button.setElevation(0f);
        button.setStateListAnimator(null);
    }

    /**
     * Adds full-width text with an 8dp top margin and returns it so callers can restyle it.
     */
    public final TextView label(LinearLayout parent, String labelText, int textSize, boolean bold) {
        TextView view = text(labelText, textSize, fg, bold);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(8);
        parent.addView(view, params);
        return view;
    }

    /**
     * Builds a padded 20sp bold title in the current fg color.
     */
    public final TextView dialogTitle(String title) {
        TextView view = text(title, 20, fg, true);
        view.setPadding(dp(22), dp(20), dp(22), dp(8));
        return view;
    }

    /**
     * Font padding is turned off and 3dp of extra line spacing is added.
     */
    public final TextView text(String value, int size, int color, boolean bold) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        view.setLineSpacing(dp(3), 1);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    /**
     * Builds a themed text input. lines == 1 makes it single-line. In landscape, min lines are
     * capped at 2 and max lines at 3; in portrait, max lines are at least 4. So 4 lines gives 4/4
     * in portrait and 2/3 in landscape. The length filter stops input at limit characters. Turning
     * off state saving keeps the view's saved state from replacing the value set here.
     */
    public final EditText input(String value, String hintText, String tag, int lines, int limit) {
        EditText input = new EditText(activity);
        input.setTag(tag);
        input.setTextColor(fg);
        input.setHintTextColor(muted);
        input.setTextSize(16);
        GradientDrawable frame = shape(surface, 6);
        frame.setStroke(dp(1), dark ? 0xFF31433A : 0xFFD5D9D2);
        input.setBackground(frame);
        input.setPadding(dp(12), dp(10), dp(12), dp(10));
        input.setSingleLine(lines == 1);
        input.setMinLines(landscape() ? Math.min(lines, 2) : lines);
        input.setMaxLines(landscape() ? 3 : Math.max(4, lines));
        input.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        input.setGravity(Gravity.TOP | Gravity.START);
        input.setInputType(InputType.TYPE_CLASS_TEXT |
                (lines > 1 ? InputType.TYPE_TEXT_FLAG_MULTI_LINE
                        : InputType.TYPE_TEXT_FLAG_CAP_SENTENCES));
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(limit)});
        input.setSaveEnabled(false);
        input.setText(value);
        input.setHint(hintText);
        return input;
    }

    /**
     * Adds a scroll view; with fill it takes the remaining height through weight 1, otherwise it
     * wraps its content.
     */
    public final ScrollView scrolling(LinearLayout parent, boolean fill) {
        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(false);
        scroll.setClipToPadding(false);
        parent.addView(scroll, fill ? new LinearLayout.LayoutParams(-1, 0, 1)
                : new LinearLayout.LayoutParams(-1, -2));
        return scroll;
    }

    /**
     * Builds a horizontal LinearLayout, the default orientation.
     */
    public final LinearLayout row() {
        LinearLayout row = new LinearLayout(activity);
        // Children of a row line up on their vertical center.
        row.setGravity(Gravity.CENTER_VERTICAL);
        return row;
    }

    public final LinearLayout col() {
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        return column;
    }

    /**
     * Builds a rounded rectangle in the given color, with the radius in dp.
     */
    public final GradientDrawable shape(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    /**
     * Converts dp to pixels through studio.flow.
     */
    public final int dp(float value) {
        return studio.flow.dp(value);
    }

    /**
     * Updates the header status text in place, without a rebuild.
     */
    public final void status(String text) {
        if (status != null) status.setText(text);
    }
}
