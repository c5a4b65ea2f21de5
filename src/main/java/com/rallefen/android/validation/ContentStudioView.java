/*
 * Builds the phone chat screen inside a FrameLayout and rebuilds it from the state held by
 * ConnectedFlow. render discards every child and recreates the header, message list, status line,
 * composer and a slide-in conversation drawer from flow.current, flow.history and flow.draft; in
 * landscape it shows only a prompt. Since every rebuild recreates the input from flow.draft, each
 * path that rebuilds first calls rememberDraft so typed text survives. Edge swipes are intercepted
 * in dispatchTouchEvent and, like the buttons, end in setDrawerOpen and drawerProgress, which
 * share drawerFraction. The same view also pages the conversation into an A4 PDF through
 * PrintManager and records the names of picked attachments.
 */
package com.rallefen.android.validation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.pdf.PdfDocument;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

class ContentStudioView extends FrameLayout {
    /**
     * Shown as the only bubble when the current session has no messages, and used as the export
     * body when the session has no messages array.
     */
    static final String WELCOME = "你好，我是 AOE 助手。聊天、写作、翻译、分析、做计划都能搭把手——你出题，我开工，尽量不让灵感加班。今天想聊点什么？";
    final MainActivity activity;
    final ConnectedFlow flow;
    final SharedPreferences preferences;
    /**
     * Read from the "content-ui" preferences; toggleTheme flips it, persists it and re-renders so
     * every color below is recomputed.
     */
    boolean dark;
    boolean collapsed;
    Bitmap logo;
    FrameLayout header;
    LinearLayout stage;
    LinearLayout messages;
    LinearLayout composer;
    ScrollView conversationScroll;
    EditText input;
    TextView title;
    TextView notice;
    FrameLayout drawerLayer;
    View drawerScrim;
    LinearLayout drawer;
    ValueAnimator drawerAnimator;
    LinearLayout main;
    EditText search;
    LinearLayout historyRows;
    /**
     * Text, secondary-text and divider colors, recomputed from dark at the start of each render
     * before any view is built.
     */
    int ink;
    int muted;
    int line;
    /**
     * Last width seen by onSizeChanged; only a change in width triggers a full rebuild.
     */
    int lastWidth;
    boolean imeVisible;
    /**
     * Message count at the previous render; a larger count means the list grew and render then
     * jumps to the end.
     */
    int lastMessageCount;
    /**
     * Scroll state of the portrait list, saved when switching to landscape, where no list exists,
     * and read back by the next portrait render.
     */
    boolean portraitTail = true;
    int portraitScroll;
    /**
     * Set by prepareRotation and consumed once by render, forcing a jump to the end after
     * rotation.
     */
    boolean restoreTailNextLayout;
    /**
     * Id of the session whose messages are on screen, or "" when there is no current session;
     * render and selectConversation compare against it.
     */
    String renderedSession = "";
    boolean landscape;
    boolean drawerOpen;
    /**
     * Drawer position from 0 (fully hidden) to 1 (fully shown), kept clamped by drawerProgress.
     */
    float drawerFraction;
    /**
     * Gesture state for one touch sequence: set on ACTION_DOWN in dispatchTouchEvent and cleared
     * on UP, CANCEL or cancelMotion.
     */
    boolean edgeCandidate;
    boolean dragging;
    float downX;
    float downY;
    int edgeDirection;
    float dragStartFraction;
    boolean dragStartedOpen;
    VelocityTracker dragVelocity;

    public ContentStudioView(ConnectedFlow parent) {
        super(parent.activity);
        flow = parent;
        activity = parent.activity;
        preferences = activity.getSharedPreferences("content-ui", Context.MODE_PRIVATE);
        dark = preferences.getBoolean("dark", false);
        collapsed = preferences.getBoolean("collapsed", false);
        // If the asset is missing or cannot be read, logo stays null and construction continues.
        try (InputStream stream = activity.getAssets().open("ui/content-logo.png")) {
            logo = BitmapFactory.decodeStream(stream);
        } catch (IOException ignored) {
        }
        setTag("content-studio");
        setFocusableInTouchMode(true);
    }

    @Override
    public final void onDetachedFromWindow() {
        // Stops the drawer animator and releases the VelocityTracker before the view leaves the
        // window, so no listener touches detached views.
        cancelMotion();
        super.onDetachedFromWindow();
    }

    @Override
    public final void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // A width change rebuilds everything, because segment and drawer widths are computed from
        // the width at build time. The first size assignment (oldWidth 0) only records the width.
        // Both branches are posted so they run after the current layout pass rather than inside
        // it.
        if (width != lastWidth) {
            lastWidth = width;
            if (oldWidth <= 0) return;
            post(this::rerenderAfterResize);
        } else if (height != oldHeight) {
            // A height-only change, such as the keyboard appearing, only resizes the composer and
            // padding.
            post(this::adaptViewport);
        }
    }

    private void rerenderAfterResize() {
        // The draft is stored first because render recreates the input from flow.draft.
        rememberDraft();
        render();
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // From API 29 in portrait, the 24dp strips at both edges are excluded from system gestures
        // so the edge swipes handled in dispatchTouchEvent reach this view; in landscape the
        // exclusion is cleared.
        if (Build.VERSION.SDK_INT >= 29) setSystemGestureExclusionRects(landscape
                ? Collections.emptyList()
                : Arrays.asList(
                        new android.graphics.Rect(0, 0, flow.dp(24), getHeight()),
                        new android.graphics.Rect(getWidth() - flow.dp(24), 0, getWidth(), getHeight())));
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent event) {
        // Decides per touch sequence whether it becomes a drawer drag; until then events pass to
        // the children unchanged.
        int action = event.getActionMasked();
        if (landscape || drawerLayer == null) return super.dispatchTouchEvent(event);
        if (action == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
            dragStartedOpen = drawerOpen;
            dragStartFraction = drawerFraction;
            // A touch within 24dp of the right edge expects a leftward drag (-1); any other touch
            // expects a rightward drag (+1). For example, on a 1080px-wide view with a 72px strip,
            // a touch at x = 1050 gives -1, and dx = -100 then counts as opening because -1 * -100
            // > 0.
            edgeDirection = downX >= getWidth() - flow.dp(24) ? -1 : 1;
            // When the drawer is open, a drag may start anywhere; when it is closed, only within
            // 24dp of either edge.
            edgeCandidate = drawerOpen || downX <= flow.dp(24) || downX >= getWidth() - flow.dp(24);
            dragging = false;
            if (dragVelocity != null) dragVelocity.recycle();
            dragVelocity = VelocityTracker.obtain();
        }
        if (dragVelocity != null) dragVelocity.addMovement(event);
        // A second finger ends drag candidacy, and a drag already under way snaps back to the
        // state it started from.
        if (event.getPointerCount() > 1) {
            edgeCandidate = false;
            if (dragging) {
                dragging = false;
                setDrawerOpen(dragStartedOpen, true);
                return true;
            }
        }
        if (action == MotionEvent.ACTION_MOVE && edgeCandidate) {
            float dx = event.getX() - downX;
            float dy = event.getY() - downY;
            int slop = ViewConfiguration.get(activity).getScaledTouchSlop();
            // Vertical movement past the touch slop that is at least as large as the horizontal
            // movement gives the gesture to scrolling for the rest of the sequence.
            if (!dragging && Math.abs(dy) > slop && Math.abs(dy) >= Math.abs(dx)) edgeCandidate = false;
            // A drag starts only when horizontal movement exceeds the slop and is more than 1.5
            // times the vertical movement. When the drawer started open, only a leftward drag
            // counts; when it started closed, the drag must point away from the edge it began at.
            if (!dragging && Math.abs(dx) > slop && Math.abs(dx) > Math.abs(dy) * 1.5f
                    && (dragStartedOpen ? dx < 0 : edgeDirection * dx > 0)) {
                // The children get a copy of this event as ACTION_CANCEL, so a pressed button or
                // scrolling list abandons the gesture before the drawer takes it over.
                MotionEvent cancel = MotionEvent.obtain(event);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.dispatchTouchEvent(cancel);
                cancel.recycle();
                dragging = true;
                rememberDraft();
                flow.hideKeyboard();
                cancelDrawerAnimation();
                // A closed drawer has no children, so it is built here. drawerOpen is set first
                // because buildDrawer creates views only when drawerOpen is true.
                if (drawerLayer.getChildCount() == 0) {
                    drawerOpen = true;
                    buildDrawer();
                    drawerProgress(dragStartFraction);
                }
                drawerLayer.setVisibility(VISIBLE);
                drawerOpen = true;
                main.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
                // Stops ancestors from intercepting the rest of the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            if (dragging) {
                // Finger travel is converted into a fraction of the drawer width, relative to the
                // starting fraction. For example, with a 900px drawer starting at 0 from the left
                // edge, dx = 450 gives 0.5; from the right edge, dx = -450 times -1 also gives
                // 0.5; starting open at 1, dx = -450 gives 0.5.
                float distance = dragStartFraction + dx * (dragStartedOpen ? 1 : edgeDirection)
                        / drawer.getLayoutParams().width;
                drawerProgress(distance);
                return true;
            }
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            boolean finishingDrag = dragging;
            if (dragging) {
                // Velocity is measured in pixels per second and sign-corrected the same way as the
                // distance. A fling faster than 500dp per second decides by its direction; a
                // slower release opens the drawer only past 0.4.
                dragVelocity.computeCurrentVelocity(1000);
                float velocity = dragVelocity.getXVelocity() * (dragStartedOpen ? 1 : edgeDirection);
                // A cancelled gesture returns the drawer to where it started.
                boolean target = action == MotionEvent.ACTION_CANCEL ? dragStartedOpen
                        : (Math.abs(velocity) > flow.dp(500) ? velocity > 0 : drawerFraction > .4f);
                dragging = false;
                setDrawerOpen(target, true);
            }
            edgeCandidate = false;
            if (dragVelocity != null) {
                dragVelocity.recycle();
                dragVelocity = null;
            }
            // The UP that ends a drag is consumed so children never see a click from it.
            if (finishingDrag) return true;
        }
        boolean handled = super.dispatchTouchEvent(event);
        // Claiming ACTION_DOWN for an edge candidate, even when no child handled it, keeps the
        // following MOVE events coming to this view.
        return handled || action == MotionEvent.ACTION_DOWN && edgeCandidate;
    }

    /**
     * Resets every running motion: the drawer animation (its listeners removed, so no end handling
     * runs), the gesture, and the message fade, whose alpha and offset are forced back to rest.
     */
    public void cancelMotion() {
        cancelDrawerAnimation();
        edgeCandidate = false;
        dragging = false;
        if (dragVelocity != null) {
            dragVelocity.recycle();
            dragVelocity = null;
        }
        if (messages != null) {
            messages.animate().cancel();
            messages.setAlpha(1);
            messages.setTranslationY(0);
        }
        if (drawer != null) drawer.setLayerType(View.LAYER_TYPE_NONE, null);
    }

    public boolean motionInProgress() {
        // True while a drag, a drawer animation or the message fade-in (alpha below 1) is active.
        return dragging || drawerAnimator != null || messages != null && messages.getAlpha() < 1f;
    }

    public void prepareRotation() {
        // Records whether the list is already at its bottom, meaning it cannot scroll further
        // down, so the render after rotation lands at the end again.
        restoreTailNextLayout = conversationScroll != null && !conversationScroll.canScrollVertically(1);
    }

    // ------- phone host -------
    public void adaptViewport() {
        // Sizes the composer to the available height. Example: with height 1600px, vertical
        // padding 60px and line height 60px, (400 - 60) / 60 = 5, capped at 4 max lines. Below
        // 400dp there is 1 min line; otherwise the minimum is min(2, maxLines). Each setter runs
        // only when the value differs, to avoid needless relayouts.
        if (landscape || header == null || title == null || input == null) return;
        // Before the first layout, the display height stands in for the view height.
        int height = getHeight() > 0 ? getHeight()
                : activity.getResources().getDisplayMetrics().heightPixels;
        boolean veryTight = height < flow.dp(400);
        // The conversation title is hidden while the keyboard is up or when the height is under
        // 500dp.
        boolean compactHeight = imeVisible || height < flow.dp(500);
        title.setVisibility(compactHeight ? GONE : VISIBLE);
        int lineHeight = Math.max(1, input.getLineHeight());
        int padding = input.getCompoundPaddingTop() + input.getCompoundPaddingBottom();
        int maxLines = Math.max(1, Math.min(4, (height / 4 - padding) / lineHeight));
        int minLines = veryTight ? 1 : Math.min(2, maxLines);
        if (input.getMinLines() != minLines) input.setMinLines(minLines);
        int minimumHeight = flow.dp(veryTight ? 44 : imeVisible ? 56 : 64);
        if (input.getMinimumHeight() != minimumHeight) input.setMinimumHeight(minimumHeight);
        if (input.getMaxLines() != maxLines) input.setMaxLines(maxLines);
        if (stage != null) {
            // Side padding drops from 16dp to 12dp on viewports narrower than 360dp.
            int side = flow.dp(viewportWidth() < flow.dp(360) ? 12 : 16);
            int bottom = flow.dp(imeVisible ? 4 : 6);
            if (stage.getPaddingLeft() != side || stage.getPaddingBottom() != bottom) {
                stage.setPadding(side, 0, side, bottom);
            }
        }
    }

    public void render() {
        cancelMotion();
        // The "at end" state comes from the rotation flag, then the live list, and, when no list
        // exists because the previous render was landscape, from the saved portraitTail. scrollY
        // is taken from the same sources.
        boolean tail = restoreTailNextLayout
                || (conversationScroll == null ? portraitTail : !conversationScroll.canScrollVertically(1));
        restoreTailNextLayout = false;
        int scrollY = conversationScroll == null ? portraitScroll : conversationScroll.getScrollY();
        String session = flow.current == null ? "" : flow.current.optString("id");
        boolean sameSession = session.equals(renderedSession);
        renderedSession = session;
        JSONArray values = flow.current == null ? null : flow.current.optJSONArray("messages");
        int count = values == null ? 0 : values.length();
        // Compared before removeAllViews, so later code can tell a new message from a plain
        // rebuild.
        boolean grew = count > lastMessageCount;
        lastMessageCount = count;
        // Every child view is recreated below, so any stored view reference is replaced or nulled
        // in this call.
        removeAllViews();
        flow.host.setBackgroundColor(dark ? -15724016 : -526350);
        landscape = activity.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
        ink = dark ? -1184274 : -14342873;
        muted = dark ? -5064524 : -10327451;
        line = dark ? 620756991 : 637534208;
        if (landscape) {
            // Landscape only shows a prompt; remember where the portrait conversation was.
            portraitScroll = scrollY;
            portraitTail = tail;
            flow.hideKeyboard();
            drawerOpen = false;
            // Nulling these references makes adaptViewport, setDrawerOpen, updateAnswer and
            // rememberDraft return early while only the prompt is shown; flow.draft therefore
            // keeps the last portrait text.
            input = null;
            flow.prompt = null;
            flow.answer = null;
            conversationScroll = null;
            header = null;
            title = null;
            drawerLayer = null;
            notice = null;
            showPortraitPrompt();
            return;
        }
        setBackgroundColor(dark ? -15263464 : -328712);
        // Added first so the background drawing sits under everything else.
        addView(new Atmosphere(), new FrameLayout.LayoutParams(-1, -1));
        main = vertical();
        main.setTag("content-main");
        FrameLayout.LayoutParams mainParams = new FrameLayout.LayoutParams(-1, -1);
        mainParams.leftMargin = 0;
        addView(main, mainParams);
        header = new FrameLayout(activity);
        header.setTag("content-topbar");
        main.addView(header, new LinearLayout.LayoutParams(-1, flow.dp(52)));
        buildHeader();
        stage = vertical();
        stage.setPadding(flow.dp(16), 0, flow.dp(16), flow.dp(6));
        // The stage takes the height left by the 52dp header, and the message scroll inside it
        // takes what the title, status line and composer leave.
        main.addView(stage, new LinearLayout.LayoutParams(-1, 0, 1));
        title = text(conversationTitle(), 16, muted);
        title.setTag("content-title");
        title.setMaxLines(1);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setPadding(0, 0, 0, flow.dp(6));
        stage.addView(title, new LinearLayout.LayoutParams(-1, -2));
        conversationScroll = new ScrollView(activity);
        conversationScroll.setTag("content-messages");
        conversationScroll.setFillViewport(false);
        conversationScroll.setClipToPadding(true);
        conversationScroll.setVerticalScrollBarEnabled(false);
        messages = vertical();
        messages.setPadding(flow.dp(2), flow.dp(4), flow.dp(2), flow.dp(10));
        conversationScroll.addView(messages, new FrameLayout.LayoutParams(-1, -2));
        stage.addView(conversationScroll, new LinearLayout.LayoutParams(-1, 0, 1));
        // Filled before the status line and composer are added; it also points flow.answer at the
        // last assistant bubble.
        fillMessages();
        notice = text("", 12, muted);
        notice.setTag("network-status");
        notice.setPadding(flow.dp(4), flow.dp(4), flow.dp(4), flow.dp(4));
        notice.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        stage.addView(notice, new LinearLayout.LayoutParams(-1, -2));
        // flow.status is pointed at the new status view and shown with the last text, so status
        // set before the rebuild carries over.
        flow.status = notice;
        setStatus(flow.statusText);
        // While records are unsaved, a button offers either saving a conflict copy or retrying the
        // save, depending on flow.conflict.
        if (flow.dirty) {
            TextView save = text(flow.conflict ? "保留本机内容为新对话" : "重试保存记录", 14, ink);
            save.setGravity(Gravity.CENTER);
            Runnable saveAction = flow.conflict ? flow::saveConflictCopy : flow::saveOnly;
            clickable(save, "content-save", save.getText().toString(), saveAction);
            stage.addView(save, new LinearLayout.LayoutParams(-1, flow.dp(44)));
        }
        buildComposer(stage);
        // The drawer layer is added last so it overlays the main column and receives touches
        // first.
        drawerLayer = new FrameLayout(activity);
        drawerLayer.setTag("content-drawer-layer");
        addView(drawerLayer, new FrameLayout.LayoutParams(-1, -1));
        buildDrawer();
        main.setImportantForAccessibility(drawerOpen
                ? IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
                : IMPORTANT_FOR_ACCESSIBILITY_AUTO);
        if (!flow.historyLoaded) {
            setStatus("正在读取你的文案记录…");
        }
        // Controls are enabled only when flow.busy is false.
        flow.enabled(this, !flow.busy);
        // Reapplies the keyboard-dependent sizing to the newly built input and title.
        setImeVisible(imeVisible);
        ScrollView scroll = conversationScroll;
        // Keep the reading position unless the session changed, grew, or was already at the end.
        scroll.post(() -> {
            // If another render has replaced the list before this posted action runs, the action
            // does nothing.
            if (conversationScroll != scroll) return;
            if (sameSession && !grew && !tail) {
                scroll.scrollTo(0, scrollY);
            } else {
                scroll.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }

    public void showPortraitPrompt() {
        // Landscape screen: a centered notice, a button back through flow::back and its own status
        // line, so messages set through flow.status still appear.
        setBackgroundColor(dark ? -15263464 : -328712);
        LinearLayout prompt = vertical();
        prompt.setGravity(Gravity.CENTER);
        prompt.setPadding(flow.dp(24), flow.dp(12), flow.dp(24), flow.dp(12));
        TextView heading = text("请竖屏使用", 24, ink);
        heading.setTag("content-portrait-required");
        heading.setGravity(Gravity.CENTER);
        prompt.addView(heading);
        TextView detail = text("竖起手机后继续对话，当前内容和草稿会保留。", 16, muted);
        detail.setGravity(Gravity.CENTER);
        detail.setPadding(0, flow.dp(16), 0, flow.dp(16));
        prompt.addView(detail);
        TextView back = text("返回大地图", 17, ink);
        back.setGravity(Gravity.CENTER);
        clickable(back, "content-rotate-back", "返回大地图", flow::back);
        prompt.addView(back, new LinearLayout.LayoutParams(flow.dp(180), flow.dp(48)));
        notice = text("", 14, muted);
        notice.setGravity(Gravity.CENTER);
        prompt.addView(notice);
        flow.status = notice;
        setStatus(flow.statusText);
        ScrollView scroll = new ScrollView(activity);
        // fillViewport centers the prompt on tall screens while still letting it scroll on short
        // ones.
        scroll.setFillViewport(true);
        scroll.addView(prompt, new FrameLayout.LayoutParams(-1, -1));
        addView(scroll, new FrameLayout.LayoutParams(-1, -1));
    }

    public void setStatus(String status) {
        // notice is null only before the first render; status then goes nowhere.
        if (notice == null) return;
        // Routine confirmations stay hidden while nothing is pending.
        boolean quiet = !flow.busy && flow.historyLoaded && !flow.dirty && (status.isEmpty()
                || status.startsWith("文案记录已") || status.equals("对话已删除。")
                || status.equals("标题已保存。"));
        // The text is always stored, even when hidden, so a later visibility change shows the
        // latest message.
        notice.setText(status);
        notice.setVisibility(quiet || status.isEmpty() ? GONE : VISIBLE);
    }

    public final void setImeVisible(boolean visible) {
        imeVisible = visible;
        adaptViewport();
    }

    public void buildHeader() {
        // Header row: drawer toggle, a chat/work segmented switch, export and theme icons, each
        // 44dp square.
        LinearLayout controls = horizontal();
        controls.setPadding(flow.dp(6), 0, flow.dp(6), 0);
        FrameLayout.LayoutParams controlParams = new FrameLayout.LayoutParams(-1, flow.dp(44));
        controlParams.topMargin = flow.dp(4);
        header.addView(controls, controlParams);

        controls.addView(icon("panel", "content-navigation", "打开对话列表",
                        this::toggleDrawer),
                new LinearLayout.LayoutParams(flow.dp(44), flow.dp(44)));
        FrameLayout segmentHolder = new FrameLayout(activity);
        controls.addView(segmentHolder, new LinearLayout.LayoutParams(0, -1, 1));
        LinearLayout segment = horizontal();
        segment.setTag("content-tabs");
        // The segment width is the viewport width in dp minus 160, clamped to 88 to 164. For
        // example, 360dp gives 200, clamped to 164; 240dp gives 80, raised to 88.
        float availableDp = viewportWidth() / activity.getResources().getDisplayMetrics().density;
        float segmentDp = Math.min(164f, Math.max(88f, availableDp - 160f));
        segmentHolder.addView(segment, new FrameLayout.LayoutParams(flow.dp(segmentDp), -1,
                Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL));
        // The active mode gets the ink color and a 1.3dp underline; the inactive one gets the
        // muted color and a 0.7dp line.
        for (String mode : new String[]{"chat", "work"}) {
            boolean active = flow.contentMode.equals(mode);
            LinearLayout option = vertical();
            TextView label = text(mode.equals("chat") ? "聊天" : "工作", 16,
                    active ? ink : muted);
            label.setGravity(Gravity.CENTER);
            option.addView(label, new LinearLayout.LayoutParams(-1, 0, 1));
            View underline = rule();
            underline.setBackgroundColor(active ? ink : line);
            option.addView(underline, new LinearLayout.LayoutParams(-1, flow.dp(active ? 1.3f : .7f)));
            clickable(option, "content-mode-" + mode, label.getText().toString(),
                    () -> switchContentMode(mode));
            option.setSelected(active);
            segment.addView(option, new LinearLayout.LayoutParams(0, -1, 1));
        }
        controls.addView(icon("export", "content-export", "导出对话为 PDF", this::printConversation),
                new LinearLayout.LayoutParams(flow.dp(44), flow.dp(44)));
        controls.addView(icon(dark ? "sun" : "moon", "content-theme", "切换深浅主题", this::toggleTheme),
                new LinearLayout.LayoutParams(flow.dp(44), flow.dp(44)));
    }

    public final void buildRail() {
        // Builds a 72dp vertical column directly on this view with back, account avatar and
        // history toggle, using the same clickable helpers.
        LinearLayout rail = vertical();
        rail.setPadding(flow.dp(10), flow.dp(20), flow.dp(10), flow.dp(14));
        rail.setBackgroundColor(dark ? -1391587057 : -1376257805);
        addView(rail, new FrameLayout.LayoutParams(flow.dp(72), -1));
        rail.addView(icon("back", "content-back", "返回地图",
                        flow::back),
                new LinearLayout.LayoutParams(-1, flow.dp(44)));
        rail.addView(new View(activity), new LinearLayout.LayoutParams(-1, flow.dp(18)));
        divider(rail);
        TextView ownerTile = avatar();
        clickable(ownerTile, "content-profile", "个人账户", this::openAccountFromRail);
        LinearLayout.LayoutParams ownerParams = new LinearLayout.LayoutParams(flow.dp(38), flow.dp(38));
        ownerParams.gravity = Gravity.CENTER_HORIZONTAL;
        ownerParams.topMargin = flow.dp(14);
        rail.addView(ownerTile, ownerParams);
        Icon history = icon("history", "content-history-open", "对话列表",
                this::toggleDrawer);
        LinearLayout.LayoutParams historyParams = new LinearLayout.LayoutParams(-1, flow.dp(44));
        historyParams.topMargin = flow.dp(12);
        rail.addView(history, historyParams);
    }

    public void buildDrawer() {
        // Discards any previous drawer and rebuilds it from the current drawerOpen. When closed,
        // the layer is left empty and GONE; that empty state is what setDrawerOpen and
        // dispatchTouchEvent test to build the drawer on demand.
        if (drawerLayer == null) return;
        cancelDrawerAnimation();
        drawerLayer.removeAllViews();
        drawer = null;
        drawerScrim = null;
        search = null;
        // The fraction is snapped to match the state, so a rebuilt drawer never starts mid-slide.
        drawerFraction = drawerOpen ? 1 : 0;
        drawerLayer.setVisibility(drawerOpen ? VISIBLE : GONE);
        if (!drawerOpen) return;

        View scrim = new View(activity);
        drawerScrim = scrim;
        scrim.setBackgroundColor(0x57000000);
        scrim.setContentDescription("关闭对话列表");
        scrim.setTag("content-drawer-scrim");
        // Tapping the dimmed area outside the drawer closes it.
        scrim.setOnClickListener(view -> closeDrawer());
        drawerLayer.addView(scrim, new FrameLayout.LayoutParams(-1, -1));

        drawer = vertical();
        drawer.setTag("content-drawer");
        drawer.setPadding(flow.dp(16), flow.dp(10), flow.dp(16), flow.dp(12));
        drawer.setBackgroundColor(dark ? -15723503 : -526093);
        // Making the panel clickable stops taps on its empty areas from reaching the scrim
        // underneath and closing the drawer.
        drawer.setClickable(true);
        // The drawer is the viewport width minus 32dp, clamped to 200 to 320dp. For example, 360dp
        // gives 328, capped at 320; 220dp gives 188, raised to 200.
        int drawerWidth = Math.max(flow.dp(200), Math.min(flow.dp(320), viewportWidth() - flow.dp(32)));
        drawerLayer.addView(drawer, new FrameLayout.LayoutParams(drawerWidth, -1));

        LinearLayout top = horizontal();
        TextView back = text("‹  返回到地图", 16, ink);
        clickable(back, "drawer-back", "返回到地图", flow::back);
        top.addView(back, new LinearLayout.LayoutParams(0, flow.dp(44), 1));
        top.addView(icon("panel", "drawer-close", "关闭对话列表", this::closeDrawer),
                new LinearLayout.LayoutParams(flow.dp(44), flow.dp(44)));
        drawer.addView(top);

        search = new EditText(activity);
        search.setTag("content-search");
        search.setHint("搜索");
        search.setTextSize(16);
        search.setTextColor(ink);
        search.setHintTextColor(muted);
        search.setSingleLine(true);
        search.setPadding(flow.dp(8), flow.dp(10), flow.dp(8), flow.dp(10));
        search.setBackgroundColor(Color.TRANSPARENT);
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        drawer.addView(search, new LinearLayout.LayoutParams(-1, flow.dp(48)));
        divider(drawer);

        LinearLayout listHeader = horizontal();
        listHeader.addView(text("对话列表", 13, muted),
                new LinearLayout.LayoutParams(0, flow.dp(44), 1));
        listHeader.addView(icon("refresh", "content-reload", "刷新对话列表", this::openHistory),
                new LinearLayout.LayoutParams(flow.dp(44), flow.dp(44)));
        listHeader.addView(icon("plus", "drawer-new", "新建聊天", this::startNewConversation),
                new LinearLayout.LayoutParams(flow.dp(44), flow.dp(44)));
        drawer.addView(listHeader);
        ScrollView scroll = new ScrollView(activity);
        historyRows = vertical();
        scroll.addView(historyRows);
        drawer.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        // The list is filled unfiltered before the watcher is attached; each later edit of the
        // search box refilters on every keystroke.
        populateHistory("");
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                populateHistory(sequence.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        divider(drawer);
        // 点击或键盘激活该入口，抽屉底部头像进入个人账户。
        LinearLayout account = horizontal();
        account.addView(avatar(), new LinearLayout.LayoutParams(flow.dp(38), flow.dp(38)));
        // Without a user the label falls back to a fixed name; with a user lacking displayName, to
        // a fixed default.
        account.addView(text("  " + (flow.user == null ? "AOE"
                        : flow.user.optString("displayName", "AOE 用户"))
                        + "\n  个人账户", 14, ink),
                new LinearLayout.LayoutParams(0, flow.dp(52), 1));
        clickable(account, "drawer-profile", "个人账户", this::openAccount);
        drawer.addView(account);
    }

    public void populateHistory(String query) {
        // 搜索只按标题过滤，不改写历史。
        historyRows.removeAllViews();
        ArrayList<JSONObject> sessions = new ArrayList<>();
        JSONArray values = flow.history.optJSONArray("sessions");
        if (values != null) {
            for (int index = 0; index < values.length(); index++) {
                JSONObject session = values.optJSONObject(index);
                // Case-insensitive substring match on the title using Locale.ROOT; an empty query
                // matches every session, and null entries are skipped.
                if (session != null && session.optString("title").toLowerCase(Locale.ROOT)
                        .contains(query.toLowerCase(Locale.ROOT))) {
                    sessions.add(session);
                }
            }
        }
        // Newest first by updatedAt; sessions without that field read as 0 and sort last.
        sessions.sort((left, right) -> Long.compare(right.optLong("updatedAt"), left.optLong("updatedAt")));
        for (JSONObject session : sessions) {
            LinearLayout row = horizontal();
            TextView name = text(session.optString("title", "新对话"), 14, ink);
            name.setMaxLines(1);
            name.setEllipsize(TextUtils.TruncateAt.END);
            name.setGravity(Gravity.CENTER_VERTICAL);
            clickable(name, "content-history-" + session.optString("id"),
                    "打开对话 " + session.optString("title"), () -> selectConversation(session));
            // A long press opens rename unless a request is running; it always consumes the press
            // so no click follows.
            name.setOnLongClickListener(view -> {
                if (!flow.busy) renameDialog(session);
                return true;
            });
            row.addView(name, new LinearLayout.LayoutParams(0, flow.dp(52), 1));
            row.addView(icon("trash", "content-delete-" + session.optString("id"), "删除对话",
                            () -> deleteDialog(session)),
                    new LinearLayout.LayoutParams(flow.dp(44), flow.dp(44)));
            historyRows.addView(row);
            divider(historyRows);
        }
        if (sessions.isEmpty()) {
            // The placeholder text differs depending on whether a query filtered everything out.
            TextView empty = text(query.isEmpty() ? "暂无对话" : "没有匹配的对话", 14, muted);
            empty.setPadding(flow.dp(8), flow.dp(18), flow.dp(8), flow.dp(18));
            historyRows.addView(empty);
        }
    }

    /** Keeps the draft in step with the prompt as it is typed, through rememberDraft, which a subclass points at its own draft. */
    public final TextWatcher draftWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                rememberDraft();
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        };
    }

    /**
     * Builds the prompt field, an optional attachment line, and the attach and send row. The text
     * is restored from flow.draft with the cursor at the end, and the field is published as
     * flow.prompt.
     */
    public void buildComposer(LinearLayout parent) {
        composer = vertical();
        composer.setTag("content-composer");
        divider(composer);
        input = new EditText(activity);
        input.setTag("content-prompt");
        input.setHint("输入你的问题...");
        input.setTextColor(ink);
        input.setHintTextColor(dark ? -8946567 : -7038828);
        input.setTextSize(16);
        input.setBackgroundColor(Color.TRANSPARENT);
        input.setIncludeFontPadding(false);
        input.setPadding(flow.dp(12), flow.dp(10), flow.dp(12), flow.dp(10));
        input.setGravity(Gravity.TOP);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        input.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        // Typed or pasted text is capped at 12000 characters.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12000)});
        input.setMinLines(2);
        input.setMaxLines(4);
        input.setMinimumHeight(flow.dp(64));
        // The platform's own state restore is off, so it cannot overwrite the text restored from
        // flow.draft after a rebuild.
        input.setSaveEnabled(false);
        input.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        input.setText(flow.draft);
        input.setSelection(input.length());
        flow.prompt = input;
        // Attached after setText, so restoring the draft does not run rememberDraft.
        input.addTextChangedListener(draftWatcher());
        // Enter 发送，Shift + Enter 换行。
        input.setOnKeyListener((view, keyCode, event) -> {
            // Enter without Shift is consumed on key down even while busy, so it never inserts a
            // newline; sending happens only when not busy.
            if (keyCode == KeyEvent.KEYCODE_ENTER && !event.isShiftPressed()
                    && event.getAction() == KeyEvent.ACTION_DOWN) {
                if (!flow.busy) flow.send();
                return true;
            }
            return false;
        });
        composer.addView(input, new LinearLayout.LayoutParams(-1, -2));

        if (!flow.attachments.isEmpty()) {
            // All attachment names are joined on one ellipsized line; tapping it removes them all
            // at once.
            TextView pills = text(String.join(" · ", flow.attachments) + "  ×", 12, muted);
            pills.setMaxLines(1);
            pills.setEllipsize(TextUtils.TruncateAt.END);
            clickable(pills, "content-attachments", "移除附件名称", this::clearAttachments);
            composer.addView(pills, new LinearLayout.LayoutParams(-1, flow.dp(28)));
        }
        divider(composer);
        LinearLayout controls = horizontal();
        controls.addView(icon("attach", "content-attach", "添加附件名称", this::pickAttachments),
                new LinearLayout.LayoutParams(flow.dp(44), flow.dp(44)));
        TextView hint = text(landscape ? "Enter 发送 · Shift + Enter 换行" : "", 12, muted);
        hint.setSingleLine(true);
        hint.setEllipsize(TextUtils.TruncateAt.END);
        controls.addView(hint, new LinearLayout.LayoutParams(0, flow.dp(44), 1));
        controls.addView(icon("send", "content-send", "发送文案", flow::send),
                new LinearLayout.LayoutParams(flow.dp(44), flow.dp(44)));
        composer.addView(controls, new LinearLayout.LayoutParams(-1, flow.dp(44)));
        divider(composer);
        parent.addView(composer, new LinearLayout.LayoutParams(-1, -2));
    }

    public void fillMessages() {
        // flow.answer is cleared and then reassigned by each assistant message, so it ends on the
        // last one. An empty or missing list shows the welcome bubble built from an empty
        // JSONObject, whose tags therefore use "welcome".
        messages.removeAllViews();
        flow.answer = null;
        JSONArray values = flow.current == null ? null : flow.current.optJSONArray("messages");
        if (values == null || values.length() == 0) {
            addMessage(new JSONObject(), false, WELCOME);
            return;
        }
        for (int index = 0; index < values.length(); index++) {
            JSONObject message = values.optJSONObject(index);
            if (message != null) {
                addMessage(message, message.optString("role").equals("user"), message.optString("body"));
            }
        }
    }

    public final void addMessage(JSONObject message, boolean user, String body) {
        // User bubbles get padding, a rounded fill, end alignment and a 36dp left inset; assistant
        // text runs full width without a fill. The body goes through ChatMarkdown.render and
        // ChatMarkdown.paragraphs before display.
        LinearLayout bubble = vertical();
        bubble.setTag("message-" + message.optString("id", "welcome"));
        bubble.setPadding(flow.dp(user ? 16 : 0), flow.dp(user ? 12 : 4),
                flow.dp(user ? 16 : 0), flow.dp(user ? 8 : 0));
        if (user) bubble.setBackground(fill(dark ? -13815249 : -1446167, 22));
        TextView answer = text("", 17, ink);
        answer.setTextIsSelectable(true);
        answer.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        answer.setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY);
        answer.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE);
        answer.setLineSpacing(flow.dp(2), 1.3f);
        answer.setText(ChatMarkdown.paragraphs(ChatMarkdown.render(body, muted,
                dark ? 0x24ffffff : 0x14000000), flow.dp(12)));
        answer.setLinksClickable(true);
        bubble.addView(answer, new LinearLayout.LayoutParams(-1, -2));
        answer.setTag(user ? "content-user-text" : "content-answer");
        if (!user) flow.answer = answer;
        // A message whose state is "error" gets an extra warning line under its text.
        if (message.optString("state").equals("error")) {
            bubble.addView(text("本次回复未完整完成，请核对内容。", 14,
                    dark ? -12906 : -6859245));
        }
        LinearLayout actions = horizontal();
        actions.addView(icon("copy", "content-copy-" + message.optString("id", "welcome"), "复制文案",
                        () -> copyMessage(message, body)),
                new LinearLayout.LayoutParams(flow.dp(44), flow.dp(44)));
        actions.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1));
        actions.addView(text(message.optString("time", ""), 12, muted));
        bubble.addView(actions, new LinearLayout.LayoutParams(-1, flow.dp(44)));
        FrameLayout row = new FrameLayout(activity);
        FrameLayout.LayoutParams rowParams = new FrameLayout.LayoutParams(-1, -2,
                user ? Gravity.END : Gravity.START);
        if (user) rowParams.leftMargin = flow.dp(36);
        row.addView(bubble, rowParams);
        LinearLayout.LayoutParams outerParams = new LinearLayout.LayoutParams(-1, -2);
        outerParams.bottomMargin = flow.dp(24);
        messages.addView(row, outerParams);
    }

    public final String conversationTitle() {
        // Uses the stored title if it is non-empty; otherwise the first user message with
        // whitespace runs collapsed to single spaces, cut to 36 characters plus an ellipsis (a
        // 50-character body shows its first 36); otherwise a fixed placeholder.
        if (flow.current != null) {
            String current = flow.current.optString("title", "");
            if (!current.isEmpty()) return current;
            JSONArray values = flow.current.optJSONArray("messages");
            if (values != null) {
                for (int index = 0; index < values.length(); index++) {
                    JSONObject message = values.optJSONObject(index);
                    if (message != null && message.optString("role").equals("user")) {
                        String text = message.optString("body").replaceAll("\\s+", " ");
                        return text.length() > 36 ? text.substring(0, 36) + "…" : text;
                    }
                }
            }
        }
        return "开始一段新的对话";
    }

    public final String exportText() {
        // Plain text for export: the title and a blank line, then each message as a speaker label
        // line, its body and a blank line. A missing messages array gives the welcome text; an
        // empty array gives only the title.
        StringBuilder result = new StringBuilder(conversationTitle()).append("\n\n");
        JSONArray values = flow.current == null ? null : flow.current.optJSONArray("messages");
        if (values == null) return result.append(WELCOME).toString();
        for (int index = 0; index < values.length(); index++) {
            JSONObject message = values.optJSONObject(index);
            if (message == null) continue;
            result.append(message.optString("role").equals("user") ? "你" : "AOE")
                    .append("\n").append(message.optString("body")).append("\n\n");
        }
        return result.toString();
    }

    public final TextView avatar() {
        JSONObject user = flow.user;
        String name = "AOE";
        if (user != null) name = user.optString("displayName", user.optString("username", "AOE"));
        // Initials come from the first and last words when there are several ("blue sky" gives
        // "BS"); otherwise the first two characters of a single word; an empty name gives "A".
        String[] parts = name.trim().split("\\s+");
        String initials = parts.length > 1
                ? parts[0].substring(0, 1) + parts[parts.length - 1].substring(0, 1)
                : name.isEmpty() ? "A" : name.substring(0, Math.min(2, name.length()));
        TextView badge = text(initials.toUpperCase(Locale.ROOT), 13, dark ? -13619152 : -1);
        badge.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        badge.setGravity(Gravity.CENTER);
        badge.setBackground(fill(dark ? -2894380 : -13618637, 30));
        return badge;
    }

    public final void renameDialog(JSONObject session) {
        // The new title is capped at 120 characters and trimmed; an empty result is ignored rather
        // than saved.
        EditText editor = new EditText(activity);
        editor.setText(session.optString("title"));
        editor.setSingleLine();
        editor.setFilters(new InputFilter[]{new InputFilter.LengthFilter(120)});
        new AlertDialog.Builder(activity)
                .setTitle("重命名对话")
                .setView(editor)
                .setNegativeButton("取消", null)
                .setPositiveButton("保存", (dialog, which) -> {
                    String title = editor.getText().toString().trim();
                    if (!title.isEmpty()) flow.editHistory(session, title, false);
                }).show();
    }

    public final void deleteDialog(JSONObject session) {
        // Deletion goes through the same flow.editHistory call as renaming, with an empty title
        // and the delete flag set.
        new AlertDialog.Builder(activity)
                .setTitle("删除对话？")
                .setMessage("这条对话将从网站和 APK 的共同记录中删除。")
                .setNegativeButton("取消", null)
                .setPositiveButton("删除", (dialog, which) -> flow.editHistory(session, "", true))
                .show();
    }

    private void copyMessage(JSONObject message, String body) {
        android.content.ClipboardManager clipboard =
                (android.content.ClipboardManager) activity.getSystemService(
                        Context.CLIPBOARD_SERVICE);
        // The message's own body field is preferred, with the passed text as fallback; the welcome
        // bubble has no body field.
        clipboard.setPrimaryClip(android.content.ClipData.newPlainText("AOE 文案",
                message.optString("body", body)));
        android.widget.Toast.makeText(activity, "已复制", android.widget.Toast.LENGTH_SHORT).show();
    }

    private void clearAttachments() {
        // The draft is saved before render rebuilds the composer without the attachment line.
        rememberDraft();
        flow.attachments.clear();
        render();
    }

    private void pickAttachments() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .setType("*/*")
                .addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        // The picker result is handled in attachmentResult, which reads only the display names.
        activity.startActivityForResult(intent, 2104);
    }

    public final void attachmentResult(Intent intent) {
        // Reads at most the first 8 picked items, stops once 8 names are stored in total, and cuts
        // each name to 160 characters. A URI whose query fails or returns no name is skipped
        // silently.
        if (intent == null) return;
        ArrayList<android.net.Uri> uris = new ArrayList<>();
        if (intent.getClipData() != null) {
            for (int index = 0; index < Math.min(8, intent.getClipData().getItemCount()); index++) {
                uris.add(intent.getClipData().getItemAt(index).getUri());
            }
        } else if (intent.getData() != null) {
            uris.add(intent.getData());
        }
        for (android.net.Uri uri : uris) {
            if (flow.attachments.size() >= 8) break;
            try (Cursor cursor = activity.getContentResolver().query(uri,
                    new String[]{android.provider.OpenableColumns.DISPLAY_NAME},
                    null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    String name = cursor.getString(0);
                    if (name != null) flow.attachments.add(name.substring(0, Math.min(name.length(), 160)));
                }
            } catch (Exception ignored) {
            }
        }
        rememberDraft();
        render();
        flow.setStatus("附件仅引用文件名称，与当前 PWA 一致；需要分析的正文请粘贴到输入框。");
    }

    private void switchContentMode(String mode) {
        // Saves the draft, switches the mode and rebuilds, then fades the messages in.
        rememberDraft();
        flow.contentMode = mode;
        render();
        animateMessages();
    }

    private void toggleTheme() {
        rememberDraft();
        dark = !dark;
        // The choice is persisted before render so it applies on the next launch as well.
        preferences.edit().putBoolean("dark", dark).apply();
        render();
    }

    private void openAccountFromRail() {
        rememberDraft();
        flow.showAccount();
    }

    private void openHistory() {
        // Reloading is refused while records are unsaved; otherwise the drawer is marked closed so
        // the next render builds it closed.
        if (flow.dirty) {
            flow.setStatus("请先保存当前记录。");
            return;
        }
        drawerOpen = false;
        flow.loadHistory();
    }

    private void startNewConversation() {
        drawerOpen = false;
        flow.newConversation();
    }

    private void openAccount() {
        drawerOpen = false;
        flow.showAccount();
    }

    public final void printConversation() {
        // The export text is rendered once at layout time, then split into pages for an A4
        // document: 595 by 842 with a 515-unit-wide text column.
        String source = exportText().trim();
        PrintManager manager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
        manager.print("AOE 文案", new PrintDocumentAdapter() {
            StaticLayout layout;
            final ArrayList<Integer> starts = new ArrayList<>();
            final ArrayList<Integer> ends = new ArrayList<>();
            final int pageHeight = 720;

            @Override
            public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                                 CancellationSignal cancellationSignal, LayoutResultCallback callback,
                                 Bundle extras) {
                // A cancelled layout is reported as cancelled and no pages are computed.
                if (cancellationSignal.isCanceled()) {
                    callback.onLayoutCancelled();
                    return;
                }
                TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
                paint.setColor(Color.BLACK);
                paint.setTextSize(13);
                CharSequence rendered = ChatMarkdown.render(source, 0xff888888, 0xffeeeeee);
                layout = StaticLayout.Builder.obtain(rendered, 0, rendered.length(),
                        paint, 515).setLineSpacing(4, 1).build();
                starts.clear();
                ends.clear();
                int line = 0;
                while (line < layout.getLineCount()) {
                    int start = layout.getLineTop(line);
                    while (line + 1 < layout.getLineCount()
                            && layout.getLineBottom(line + 1) - start <= pageHeight) {
                        line++;
                    }
                    starts.add(start);
                    ends.add(layout.getLineTop(line + 1));
                    line++;
                }
                PrintDocumentInfo info = new PrintDocumentInfo.Builder("AOE-content.pdf")
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                        .setPageCount(starts.size()).build();
                // Reports the page count and marks the content as changed, so the print system
                // requests fresh pages.
                callback.onLayoutFinished(info, true);
            }

            @Override
            public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                                CancellationSignal cancellationSignal,
                                WriteResultCallback callback) {
                PdfDocument pdf = new PdfDocument();
                try (FileOutputStream output = new FileOutputStream(destination.getFileDescriptor())) {
                    for (int page = 0; page < starts.size(); page++) {
                        if (cancellationSignal.isCanceled()) {
                            callback.onWriteCancelled();
                            return;
                        }
                        boolean selected = false;
                        for (PageRange range : pages) {
                            // A page is written only if it falls inside one of the requested
                            // ranges.
                            selected |= page >= range.getStart() && page <= range.getEnd();
                        }
                        if (selected) {
                            PdfDocument.Page pdfPage = pdf.startPage(
                                    new PdfDocument.PageInfo.Builder(595, 842, page + 1).create());
                            Canvas canvas = pdfPage.getCanvas();
                            // The 40 and 50 offsets are the left and top margins. The clip shows
                            // only this page's slice, and the upward shift by the page's start
                            // brings that slice to the top.
                            canvas.translate(40, 50);
                            canvas.clipRect(0, 0, 515, ends.get(page) - starts.get(page));
                            canvas.translate(0, -starts.get(page));
                            layout.draw(canvas);
                            pdf.finishPage(pdfPage);
                        }
                    }
                    pdf.writeTo(output);
                    callback.onWriteFinished(pages);
                } catch (Exception exception) {
                    // Any failure while writing reports a single user-facing message; the
                    // PdfDocument is closed in every case.
                    callback.onWriteFailed("无法导出，请稍后重试。");
                } finally {
                    pdf.close();
                }
            }
        }, new PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setColorMode(PrintAttributes.COLOR_MODE_COLOR).build());
    }

    private void onClickable(Runnable action, View view) {
        // Every action wired through clickable is ignored while flow.busy is true.
        if (!flow.busy) action.run();
    }

    public final void clickable(View view, String tag, String description, Runnable action) {
        view.setTag(tag);
        view.setContentDescription(description);
        view.setFocusable(true);
        // The ripple wraps the view's existing background and uses a rounded mask, so views with a
        // fill keep it under the ripple.
        view.setBackground(new RippleDrawable(ColorStateList.valueOf(dark ? 0x20ffffff : 0x18000000),
                view.getBackground(), fill(0xffffffff, 8)));
        view.setOnClickListener(clicked -> onClickable(action, clicked));
    }

    public final Icon icon(String name, String tag, String description, Runnable action) {
        Icon icon = new Icon(name);
        clickable(icon, tag, description, action);
        return icon;
    }

    public final GradientDrawable fill(int color, float radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(flow.dp(radius));
        return drawable;
    }

    public final TextView text(String value, float size, int color) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        return view;
    }

    public final View rule() {
        View view = new View(activity);
        view.setBackgroundColor(line);
        return view;
    }

    public final void divider(LinearLayout parent) {
        // At least one pixel high, even where 0.7dp rounds to zero.
        parent.addView(rule(), new LinearLayout.LayoutParams(-1, Math.max(1, flow.dp(0.7f))));
    }

    public final LinearLayout vertical() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    public final LinearLayout horizontal() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    public final int viewportWidth() {
        // Falls back from this view's width to the host's inner width, then to the display width,
        // and never returns less than dp(240).
        return getWidth() > 0 ? getWidth()
                : Math.max(flow.dp(240), flow.host.getWidth() > 0
                        ? flow.host.getWidth() - flow.host.getPaddingLeft() - flow.host.getPaddingRight()
                        : activity.getResources().getDisplayMetrics().widthPixels);
    }

    public void rememberDraft() {
        // With no input, such as in landscape, flow.draft keeps its last value.
        if (input != null) flow.draft = input.getText().toString();
    }

    public final void toggleDrawer() {
        setDrawerOpen(!drawerOpen, true);
    }

    public final boolean closeDrawer() {
        // Returns whether there was an open drawer to close.
        if (!drawerOpen) return false;
        setDrawerOpen(false, true);
        return true;
    }

    public final int dp(float value) { return flow.dp(value); }

    public void setDrawerOpen(boolean open, boolean animated) {
        // Does nothing in landscape or before a portrait render. The draft is saved and the
        // keyboard hidden before any drawer movement.
        if (landscape || drawerLayer == null) return;
        rememberDraft();
        flow.hideKeyboard();
        cancelDrawerAnimation();
        // A closed drawer has no views, so it is built with drawerOpen briefly set to true, then
        // returned to the closed position so any animation starts from the edge.
        if (drawerLayer.getChildCount() == 0) {
            boolean wasOpen = drawerOpen;
            drawerOpen = true;
            buildDrawer();
            drawerOpen = wasOpen;
            drawerProgress(0);
        }
        drawerOpen = open;
        drawerLayer.setVisibility(VISIBLE);
        main.setImportantForAccessibility(open
                ? IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
                : IMPORTANT_FOR_ACCESSIBILITY_AUTO);
        float target = open ? 1 : 0;
        // Jumps straight to the target when animation is off, when animators are disabled
        // system-wide, or when the drawer is already within 0.001 of it.
        if (!animated || !ValueAnimator.areAnimatorsEnabled() || Math.abs(drawerFraction - target) < .001f) {
            drawerProgress(target);
            drawer.setLayerType(View.LAYER_TYPE_NONE, null);
            drawerLayer.setVisibility(open ? VISIBLE : GONE);
            return;
        }
        drawer.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        ValueAnimator animator = ValueAnimator.ofFloat(drawerFraction, target);
        drawerAnimator = animator;
        // Duration scales with the distance left: a full slide takes 230ms, with a 90ms floor. For
        // example, 0.6 to 1 gives 92ms, and 0.8 to 1 gives 46ms, raised to 90.
        animator.setDuration(Math.max(90, Math.round(Math.abs(target - drawerFraction) * 230f)));
        animator.setInterpolator(new DecelerateInterpolator(1.5f));
        animator.addUpdateListener(value -> drawerProgress((float) value.getAnimatedValue()));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator finished) {
                // An animator that has been replaced does nothing when it ends; the current one
                // drops its hardware layer and hides the layer once closed.
                if (drawerAnimator != finished) return;
                drawerAnimator = null;
                drawer.setLayerType(View.LAYER_TYPE_NONE, null);
                if (!drawerOpen) drawerLayer.setVisibility(GONE);
            }
        });
        animator.start();
    }

    public final void cancelDrawerAnimation() {
        // Listeners are removed before cancel, because cancel also fires onAnimationEnd, which
        // would otherwise hide the layer or clear newer state.
        if (drawerAnimator != null) {
            drawerAnimator.removeAllListeners();
            drawerAnimator.cancel();
            drawerAnimator = null;
        }
    }

    public void drawerProgress(float value) {
        // Clamps to 0..1. At 0 the drawer sits its full width off the left edge; at 1 it is in
        // place, and the scrim's alpha follows the same fraction.
        drawerFraction = Math.max(0, Math.min(1, value));
        if (drawer != null) drawer.setTranslationX(-(1 - drawerFraction)
                * drawer.getLayoutParams().width);
        if (drawerScrim != null) drawerScrim.setAlpha(drawerFraction);
    }

    public final void selectConversation(JSONObject conversation) {
        // Refused while busy or unsaved. Switching to a different id refills only the message list
        // and title, without a full render, then fades in and scrolls to the end; the drawer
        // closes either way. Requires the portrait views to exist.
        if (flow.busy) return;
        if (flow.dirty) {
            flow.setStatus("请先保存当前记录。");
            return;
        }
        rememberDraft();
        flow.current = conversation;
        String id = conversation.optString("id");
        boolean changed = !id.equals(renderedSession);
        if (changed) {
            renderedSession = id;
            JSONArray values = conversation.optJSONArray("messages");
            lastMessageCount = values == null ? 0 : values.length();
            messages.animate().cancel();
            fillMessages();
            title.setText(conversationTitle());
            animateMessages();
            ScrollView scroll = conversationScroll;
            scroll.post(() -> scrollToEnd(scroll));
        }
        closeDrawer();
    }

    public final void animateMessages() {
        // Messages start at 0.4 alpha and 8dp lower, then ease to rest over 180ms; with animators
        // disabled they are placed at rest immediately.
        if (landscape || messages == null) return;
        messages.animate().cancel();
        messages.setAlpha(ValueAnimator.areAnimatorsEnabled() ? .4f : 1f);
        messages.setTranslationY(ValueAnimator.areAnimatorsEnabled() ? flow.dp(8) : 0);
        if (ValueAnimator.areAnimatorsEnabled()) {
            messages.animate().alpha(1).translationY(0).setDuration(180)
                    .setInterpolator(new DecelerateInterpolator()).start();
        }
    }

    public final void updateAnswer(String body) {
        // Rewrites the last assistant bubble in place. The list follows the new text to the end
        // only if it could not scroll further down before the change.
        if (landscape || flow.answer == null || conversationScroll == null) return;
        boolean tail = conversationScroll.canScrollVertically(1);
        flow.answer.setText(ChatMarkdown.paragraphs(ChatMarkdown.render(body, muted,
                dark ? 0x24ffffff : 0x14000000), flow.dp(12)));
        if (!tail) {
            ScrollView scroll = conversationScroll;
            scroll.post(() -> scrollAnswerToEnd(scroll));
        }
    }

    private void scrollToEnd(ScrollView scroll) {
        // Skips the scroll if a rebuild has replaced the list since the action was posted.
        if (conversationScroll == scroll) scroll.fullScroll(ScrollView.FOCUS_DOWN);
    }

    private void scrollAnswerToEnd(ScrollView scroll) {
        if (conversationScroll == scroll) scroll.fullScroll(ScrollView.FOCUS_DOWN);
    }

    /**
     * Icons are drawn with strokes on a 24-unit grid scaled to 16, 20, 24 or 21dp by name and
     * centered in a view of at least 44dp. Names without a case, such as "history", draw the
     * default figure. The send icon uses ink only while the draft has non-blank text, and a
     * disabled icon drops to alpha 100.
     */
    public final class Icon extends View {
        final String name;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        public Icon(String value) {
            super(activity);
            name = value;
            setMinimumWidth(flow.dp(44));
            setMinimumHeight(flow.dp(44));
        }

        @Override
        public final void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.save();
            float size = dp(name.equals("copy") ? 16 : name.equals("attach") ? 20
                    : name.equals("send") ? 24 : 21);
            canvas.translate((getWidth() - size) / 2f, (getHeight() - size) / 2f);
            canvas.scale(size / 24f, size / 24f);
            // Reads flow.draft, not the input field, so it reflects the latest text stored by
            // rememberDraft.
            paint.setColor(name.equals("send") && !flow.draft.trim().isEmpty() ? ink : muted);
            paint.setAlpha(isEnabled() ? 255 : 100);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.55f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            switch (name) {
                case "panel":
                    canvas.drawRoundRect(3, 3, 21, 21, 3, 3, paint);
                    path(canvas, 9, 3, 9, 21);
                    break;
                case "moon":
                    Path moon = new Path();
                    moon.moveTo(20.5f, 14.3f);
                    moon.cubicTo(14f, 17f, 7f, 10f, 9.7f, 3.5f);
                    moon.cubicTo(-1f, 7f, 5f, 26f, 17f, 20f);
                    moon.quadTo(20f, 18f, 20.5f, 14.3f);
                    canvas.drawPath(moon, paint);
                    break;
                case "sun":
                    canvas.drawCircle(12, 12, 4, paint);
                    for (int index = 0; index < 8; index++) {
                        // Eight rays 45 degrees apart, each running from radius 8 to 10 around the
                        // center circle.
                        double angle = index * Math.PI / 4;
                        canvas.drawLine(12 + (float) Math.cos(angle) * 8, 12 + (float) Math.sin(angle) * 8,
                                12 + (float) Math.cos(angle) * 10, 12 + (float) Math.sin(angle) * 10,
                                paint);
                    }
                    break;
                case "plus":
                    path(canvas, 12, 4, 12, 20);
                    path(canvas, 4, 12, 20, 12);
                    break;
                case "attach":
                    Path attachment = new Path();
                    attachment.moveTo(21, 11);
                    attachment.lineTo(11, 21);
                    attachment.cubicTo(3, 26, -2, 16, 4, 10);
                    attachment.lineTo(13, 1);
                    attachment.cubicTo(18, -3, 24, 4, 19, 9);
                    attachment.lineTo(9, 19);
                    attachment.cubicTo(6, 22, 3, 18, 6, 15);
                    attachment.lineTo(15, 6);
                    canvas.drawPath(attachment, paint);
                    break;
                case "send":
                    path(canvas, 22, 2, 15, 22, 11, 13, 2, 9, 22, 2, 11, 13);
                    break;
                case "back":
                    path(canvas, 18, 12, 5, 12, 11, 6);
                    path(canvas, 5, 12, 11, 18);
                    break;
                case "refresh":
                    canvas.drawArc(4, 4, 20, 20, 45, 280, false, paint);
                    path(canvas, 20, 3, 20, 9, 14, 9);
                    break;
                case "copy":
                    canvas.drawRoundRect(9, 9, 21, 21, 2, 2, paint);
                    path(canvas, 6, 16, 3, 16, 3, 3, 16, 3, 16, 6);
                    break;
                case "trash":
                    path(canvas, 3, 6, 21, 6);
                    path(canvas, 8, 6, 8, 3, 16, 3, 16, 6);
                    path(canvas, 6, 6, 7, 21, 17, 21, 18, 6);
                    path(canvas, 10, 10, 10, 17);
                    path(canvas, 14, 10, 14, 17);
                    break;
                case "export":
                    path(canvas, 12, 3, 12, 15);
                    path(canvas, 7, 10, 12, 15, 17, 10);
                    path(canvas, 5, 21, 19, 21);
                    break;
                default:
                    canvas.drawRoundRect(3, 3, 21, 19, 3, 3, paint);
                    path(canvas, 3, 15, 3, 23, 9, 19);
                    path(canvas, 8, 9, 16, 9);
                    path(canvas, 8, 13, 13, 13);
                    break;
            }
            canvas.restore();
        }

        /**
         * Takes x,y pairs: the first pair starts the path and each later pair adds a straight
         * segment. It needs an even count of at least two values.
         */
        public final void path(Canvas canvas, float... points) {
            Path path = new Path();
            path.moveTo(points[0], points[1]);
            for (int index = 2; index < points.length; index += 2) {
                path.lineTo(points[index], points[index + 1]);
            }
            canvas.drawPath(path, paint);
        }
    }

    /**
     * Decorative background that ignores accessibility: a diagonal three-stop gradient, five soft
     * radial blobs and a set of thin concentric rings.
     */
    public final class Atmosphere extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        public Atmosphere() {
            super(activity);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override
        public final void onDraw(Canvas canvas) {
            float width = getWidth();
            float height = getHeight();
            // Shaders are created on every draw, so they always match the current size and theme.
            paint.setShader(new LinearGradient(0, 0, width, height,
                    new int[]{dark ? -15724016 : -526350,
                            dark ? -15395051 : -263434,
                            dark ? -15789552 : -657423},
                    new float[]{0, .47f, 1}, Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, width, height, paint);
            // Each row holds center x and center y as fractions of the size, which may lie
            // slightly outside the view, followed by the horizontal and vertical radii as
            // fractions.
            float[][] orbs = {
                    {-.03f, .01f, .28f, .37f},
                    {1.03f, 0f, .27f, .36f},
                    {-.05f, 1.04f, .31f, .38f},
                    {1.03f, 1.04f, .27f, .35f},
                    {.68f, .46f, .28f, .28f},
            };
            for (float[] orb : orbs) {
                canvas.save();
                canvas.translate(orb[0] * width, orb[1] * height);
                canvas.scale(orb[2] * width, orb[3] * height);
                // A unit-radius gradient drawn after the scale becomes an ellipse with the row's
                // radii. The row whose x equals 0.68 uses its own colors in both themes.
                paint.setShader(new RadialGradient(0, 0, 1,
                        new int[]{orb[0] == .68f ? 272730969 : dark ? 1078037337 : 979544703,
                                orb[0] == .68f ? 87190860 : dark ? 523398476 : 478658458,
                                0x00000000},
                        new float[]{.28f, .51f, .85f}, Shader.TileMode.CLAMP));
                canvas.drawCircle(0, 0, 1, paint);
                canvas.restore();
            }
            paint.setShader(null);
            paint.setColor(dark ? 109951640 : 106334818);
            paint.setStrokeWidth(.7f);
            paint.setStyle(Paint.Style.STROKE);
            // 79 rings spaced 9dp apart around a point at 7% of the width and 12% of the height.
            for (int ring = 1; ring < 80; ring++) {
                canvas.drawCircle(width * .07f, height * .12f, dp(ring * 9f), paint);
            }
            // The fill style is restored, since the same Paint sets a shader at the start of the
            // next draw.
            paint.setStyle(Paint.Style.FILL);
        }
    }
}
