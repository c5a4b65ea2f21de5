/*
 * A full-screen home page that rebuilds its whole view tree in render() from a few flags: either a
 * showcase scene or a letter reader fed by a bundled JSON asset, plus a bottom dock, a
 * scroll-to-top button and a back button. Click handlers change the flags letter, article and
 * savedY and then call render again. The play button opens a black overlay, copies the bundled
 * intro video into the cache on a background worker, and hands the file to a VideoView on the UI
 * thread. The generation counter lets closed or reopened players ignore copy results that arrive
 * late. pause, resume, release and onSizeChanged keep the video position and scroll progress
 * across lifecycle and size changes.
 */
package com.rallefen.android.validation;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeHomeView extends FrameLayout {
    final MainActivity activity;
    final ConnectedFlow flow;
    /**
     * Two background threads, used here only for the intro copy; release() shuts them down.
     */
    final ExecutorService worker = Executors.newFixedThreadPool(2);
    /**
     * In preview mode the back button runs leave, active() also accepts the "website" page, and
     * the scene is registered on the website view.
     */
    final boolean preview;
    final Runnable leave;
    VideoView video;
    FrameLayout playerPanel;
    FrameLayout menu;
    ScrollView scroll;
    WebsiteShowcaseView scene;
    TextView top;
    /**
     * Cleared by pause(); the prepared listener starts playback only while this is true.
     */
    boolean foreground = true;
    boolean letter;
    boolean landscape;
    boolean released;
    /**
     * Last known scroll offset, used when render runs with no live ScrollView; handlers that want
     * to start at the top set it to 0 and null the scroll.
     */
    int savedY;
    int videoPosition;
    /**
     * -1 shows the article index; any other value is an index into the JSON "articles" array.
     */
    int article = -1;
    // Incremented whenever the player is closed so stale background copies are ignored.
    int generation;
    String videoError = "";

    public NativeHomeView(ConnectedFlow flow, boolean preview, Runnable leave) {
        super(flow.activity);
        this.flow = flow;
        activity = flow.activity;
        this.preview = preview;
        this.leave = leave;
        setTag("native-home");
        setBackgroundColor(0xffffffff);
        render();
    }

    /**
     * True only while the view is shown, the flow is visible and not returning to the map, and the
     * page is "home", or "website" in preview mode.
     */
    public final boolean active() {
        return isShown() && flow.visible && !flow.returningToMap
                && (flow.page.equals("home") || (preview && flow.page.equals("website")));
    }

    public final void render() {
        if (released) return;
        // A live ScrollView's offset wins over savedY, so a plain re-render keeps position while
        // handlers that null scroll land at savedY.
        int restoreY = scroll == null ? savedY : scroll.getScrollY();
        // Called before the views are dropped so the video position is recorded and the scene
        // stops.
        pause();
        // This also drops any player or menu overlay, which is why their references are cleared
        // next.
        removeAllViews();
        foreground = true;
        menu = null;
        playerPanel = null;
        scene = null;
        scroll = new ScrollView(activity);
        scroll.setTag("home-scroll");
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setOverScrollMode(ScrollView.OVER_SCROLL_NEVER);
        addView(scroll, new LayoutParams(-1, -1));
        if (letter) letterContent();
        else {
            scene = new WebsiteShowcaseView(flow.website, this);
            if (preview && flow.website.view != null) flow.website.view.brandScene = scene;
            scroll.addView(scene, new FrameLayout.LayoutParams(-1, -2));
        }
        LinearLayout rail = new LinearLayout(activity);
        rail.setGravity(Gravity.CENTER_VERTICAL);
        // In letter mode this leaves the reader for the showcase, scrolled to the top; otherwise
        // it opens the video player.
        TextView begin = button(letter ? "←" : "▶", letter ? "home-letter-back" : "home-play", () -> {
            if (letter) { letter = false; savedY = 0; scroll = null; render(); }
            else play();
        });
        begin.setTextColor(0xff49b97a);
        rail.addView(begin, new LinearLayout.LayoutParams(dp(50), dp(50)));
        TextView action = button("开始实现", "home-start", this::toMap);
        action.setTextColor(Color.WHITE);
        GradientDrawable actionBackground = shape(0xf2262424, 28);
        actionBackground.setStroke(dp(1), 0x666d6d6d);
        action.setBackground(actionBackground);
        LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(0, dp(50), 1);
        actionParams.setMargins(dp(7), 0, dp(7), 0);
        rail.addView(action, actionParams);
        rail.addView(button("☰", "home-menu", this::menu), new LinearLayout.LayoutParams(dp(50), dp(50)));
        // The dock is the screen width minus 36dp, capped at 400dp. At density 2 on a 720px
        // screen, 720 - 72 = 648px, which is under 800px, so 648 is used.
        FrameLayout.LayoutParams dock = new FrameLayout.LayoutParams(
                Math.min(getResources().getDisplayMetrics().widthPixels - dp(36), dp(400)), dp(50),
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        dock.bottomMargin = dp(16);
        addView(rail, dock);
        top = button("↑", "home-top", () -> scroll.smoothScrollTo(0, 0));
        FrameLayout.LayoutParams upParams = new FrameLayout.LayoutParams(dp(46), dp(46), Gravity.BOTTOM | Gravity.RIGHT);
        upParams.rightMargin = dp(18);
        upParams.bottomMargin = dp(82);
        addView(top, upParams);
        top.setVisibility(GONE);
        TextView home;
        FrameLayout.LayoutParams homeParams;
        if (preview) {
            home = button("‹ 返回模板", "website-showcase-back", leave);
            home.setTextSize(13);
            homeParams = new FrameLayout.LayoutParams(dp(108), dp(44), Gravity.TOP | Gravity.LEFT);
            homeParams.leftMargin = dp(12);
        } else {
            home = button("‹ 大地图", "home-map", this::toMap);
            home.setTextSize(13);
            homeParams = new FrameLayout.LayoutParams(dp(96), dp(44), Gravity.TOP | Gravity.LEFT);
            homeParams.leftMargin = dp(12);
        }
        homeParams.topMargin = dp(8);
        addView(home, homeParams);
        scroll.setOnScrollChangeListener((view, x, y, oldX, oldY) -> {
            savedY = y;
            // The up button appears once the content has scrolled past half of this view's height.
            top.setVisibility(y > getHeight() / 2 ? VISIBLE : GONE);
            if (scene != null) scene.scrolled(y);
        });
        // The restore is posted so it runs after layout; before measurement the content has no
        // height and scrollTo would clamp to 0.
        scroll.post(() -> {
            scroll.scrollTo(0, restoreY);
            if (scene != null) scene.scrolled(scroll.getScrollY());
        });
    }

    /**
     * Any exception while reading or walking the JSON appends a single button that returns to the
     * showcase; lines already added stay above it.
     */
    public final void letterContent() {
        LinearLayout letterView = new LinearLayout(activity);
        letterView.setOrientation(LinearLayout.VERTICAL);
        letterView.setPadding(dp(24), dp(74), dp(24), dp(110));
        scroll.addView(letterView);
        try {
            JSONArray articles = new JSONObject(ApiClient.read(activity.getAssets()
                    .open("website/home-letter.json"), 1_048_576)).getJSONArray("articles");
            if (article < 0) {
                copy(letterView, "AOE 创造者宣言", 30);
                copy(letterView, "我们为什么做 AOE", 18);
                for (int i = 0; i < articles.length(); i++) {
                    final int index = i;
                    JSONObject item = articles.getJSONObject(i);
                    // Labels are numbered with two digits in Locale.ROOT, so the first entry reads
                    // "01  " followed by its title.
                    TextView label = button(String.format(Locale.ROOT, "%02d", i + 1) + "  "
                            + item.getString("title"), "home-article-" + i, () -> {
                                article = index;
                                scroll = null;
                                savedY = 0;
                                render();
                            });
                    label.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                    label.setPadding(dp(14), dp(16), dp(14), dp(16));
                    label.setBackground(shape(i % 2 == 0 ? 0xffedf3ed :
                            0xffffffff, 14));
                    letterView.addView(label, new LinearLayout.LayoutParams(-1, -2));
                }
            } else {
                // An out-of-range article index throws here and falls through to the catch.
                JSONObject item = articles.getJSONObject(article);
                copy(letterView, item.getString("kind") + "  ·  AOE", 13);
                copy(letterView, item.getString("title"), 32);
                JSONArray body = item.getJSONArray("body");
                for (int i = 0; i < body.length(); i++) copy(letterView, body.getString(i), 18);
                letterView.addView(button("返回宣言目录", "home-article-index", () -> {
                    article = -1;
                    scroll = null;
                    savedY = 0;
                    render();
                }));
                // A next button appears only if a later article exists: with 3 articles, index 2
                // gives 3 < 3, so none is added.
                if (article + 1 < articles.length()) {
                    letterView.addView(button("下一篇 →", "home-article-next", () -> {
                        article++;
                        scroll = null;
                        savedY = 0;
                        render();
                    }));
                }
            }
        } catch (Exception error) {
            letterView.addView(button("返回首页", "home-letter-retry", () -> {
                letter = false;
                render();
            }));
        }
    }

    /**
     * Appends one selectable paragraph at the given text size in sp.
     */
    public final void copy(LinearLayout parent, String text, int size) {
        TextView line = new TextView(activity);
        line.setText(text);
        line.setTextSize(size);
        line.setTextColor(0xff20392a);
        line.setLineSpacing(dp(8), 1.15f);
        line.setPadding(0, dp(12), 0, dp(12));
        line.setTextIsSelectable(true);
        parent.addView(line, new LinearLayout.LayoutParams(-1, -2));
    }

    /**
     * Acts as a toggle: a second call removes the open menu. A tap on the dim backdrop goes
     * through closeOverlay, which removes the menu when no player is open.
     */
    public final void menu() {
        if (menu != null) {
            removeView(menu);
            menu = null;
            return;
        }
        menu = new FrameLayout(activity);
        menu.setTag("home-navigation");
        menu.setBackgroundColor(0x33000000);
        menu.setOnClickListener(view -> closeOverlay());
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(18), dp(18), dp(18), dp(18));
        card.setBackground(shape(0xf4edf1eb, 26));
        card.setElevation(dp(8));
        String[] labels = {"首页", "创始人来信", "Why AOE", "返回大地图"};
        for (int i = 0; i < labels.length; i++) {
            final int choice = i;
            // Choices 0 and 1 switch mode and re-render from the top; 2 restarts the narrative and
            // then leaves for the map, like 3.
            TextView option = button(labels[i], "home-nav-" + i, () -> {
                closeOverlay();
                if (choice == 0) letter = false;
                else if (choice == 1) letter = true;
                else {
                    if (choice == 2) activity.experience.restartNarrative();
                    toMap();
                    return;
                }
                savedY = 0;
                scroll = null;
                render();
            });
            option.setTextSize(21);
            option.setBackgroundColor(Color.TRANSPARENT);
            card.addView(option, new LinearLayout.LayoutParams(-1, dp(60)));
        }
        // Uses the laid-out width of this view, capped at 400dp, rather than the display width
        // used for the dock.
        FrameLayout.LayoutParams cardParams = new FrameLayout.LayoutParams(
                Math.min(getWidth() - dp(36), dp(400)), -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        cardParams.bottomMargin = dp(82);
        menu.addView(card, cardParams);
        addView(menu, new FrameLayout.LayoutParams(-1, -1));
        // The card starts 12dp low and transparent, then slides up and fades in over 180 ms.
        card.setTranslationY(dp(12));
        card.setAlpha(0);
        card.animate().translationY(0).alpha(1).setDuration(180).start();
    }

    /**
     * Ignored after release or while a player is already open. The position resets to 0 so a fresh
     * open starts at the beginning; onSizeChanged overwrites it afterwards to resume.
     */
    public final void play() {
        if (released || playerPanel != null) return;
        videoPosition = 0;
        playerPanel = new FrameLayout(activity);
        playerPanel.setTag("home-player");
        playerPanel.setBackgroundColor(Color.BLACK);
        video = new VideoView(activity);
        video.setTag("home-video");
        playerPanel.addView(video, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
        TextView status = button("正在打开本地视频…", "home-video-status", () -> {});
        status.setBackgroundColor(Color.TRANSPARENT);
        status.setTextColor(Color.WHITE);
        playerPanel.addView(status, new FrameLayout.LayoutParams(-1, dp(50), Gravity.CENTER));
        TextView close = button("关闭 ×", "home-video-close", () -> closeOverlay());
        FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(dp(100), dp(48),
                Gravity.TOP | Gravity.RIGHT);
        closeParams.setMargins(dp(16), dp(16), dp(16), 0);
        playerPanel.addView(close, closeParams);
        addView(playerPanel, new FrameLayout.LayoutParams(-1, -1));
        // The token ties this copy to the current player; closeOverlay and release bump generation
        // so its result is discarded.
        int token = ++generation;
        worker.execute(() -> copyIntro(token, status));
    }

    // Copies the bundled intro video into the cache (unless a complete copy exists) and then starts playback.
    private void copyIntro(int token, TextView status) {
        Exception failure = null;
        try {
            File target = new File(activity.getCacheDir(), "aoe-home-intro.mp4");
            // The cached file is reused only when its length matches this exact byte count; a
            // missing file has length 0 and is copied.
            if (target.length() != 44_625_070L) {
                // Data is written to a temp file and renamed only when complete, so an interrupted
                // copy never sits under the target name.
                File partial = File.createTempFile("aoe-home-intro", ".partial", activity.getCacheDir());
                try (InputStream input = activity.getAssets()
                        .open("website/home-media/aoe-intro.mp4");
                     OutputStream output = new FileOutputStream(partial)) {
                    byte[] buffer = new byte[65_536];
                    int length;
                    while ((length = input.read(buffer)) != -1) output.write(buffer, 0, length);
                } catch (IOException copyError) {
                    partial.delete();
                    throw copyError;
                }
                // A failed rename is reported like a copy failure.
                if (!partial.renameTo(target)) throw new IOException();
            }
        } catch (Exception error) {
            failure = error;
        }
        // An effectively final copy is needed for capture by the posted lambda.
        Exception result = failure;
        File cached = new File(activity.getCacheDir(), "aoe-home-intro.mp4");
        post(() -> {
            // Drops the result if the player was closed or reopened since this copy started.
            if (token != generation || playerPanel == null) return;
            if (result != null) {
                status.setText("视频暂时无法打开，请关闭后重试");
                return;
            }
            MediaController controls = new MediaController(activity);
            controls.setAnchorView(video);
            video.setMediaController(controls);
            // Seeks to videoPosition, 0 for a fresh open or the saved moment after a rebuild, and
            // starts only while in the foreground.
            video.setOnPreparedListener(player -> {
                status.setVisibility(GONE);
                video.seekTo(videoPosition);
                if (foreground) video.start();
            });
            // Returning true marks the error as handled, so VideoView shows no dialog of its own
            // and the status text is used instead.
            video.setOnErrorListener((player, what, extra) -> {
                videoError = "播放失败"; status.setText("视频播放失败，请关闭后重试");
                status.setVisibility(VISIBLE); return true;
            });
            video.setVideoPath(cached.getPath());
        });
    }

    /**
     * Unwinds one layer per call and reports whether it did anything: player, then menu, then
     * article, then letter. From an article, the first call returns to the index, the second
     * leaves the letter, and the third returns false.
     */
    public final boolean closeOverlay() {
        if (playerPanel != null) {
            // Invalidates any copy still in flight for this player.
            generation++;
            if (video != null) video.stopPlayback();
            removeView(playerPanel); playerPanel = null; video = null; return true;
        }
        if (menu != null) { removeView(menu); menu = null; return true; }
        if (letter) {
            if (article >= 0) {
                article = -1;
            } else letter = false;
            savedY = 0; scroll = null; render(); return true;
        }
        return false;
    }

    public final void pause() {
        foreground = false;
        if (scene != null) scene.pause();
        // The position is read before pausing so resume() and the prepared listener can seek back
        // to it.
        if (video != null) { videoPosition = video.getCurrentPosition(); video.pause(); }
    }

    public final void resume() {
        foreground = true;
        if (scene != null) scene.refreshVideos();
        // The video restarts only if its panel is still open.
        if (video != null && playerPanel != null) { video.seekTo(videoPosition); video.start(); }
    }

    /**
     * The released flag stops later render, play and posted rebuilds. shutdownNow interrupts the
     * copy, and the generation bump discards any result already posted.
     */
    public final void release() {
        released = true;
        generation++;
        worker.shutdownNow();
        pause();
        if (video != null) video.stopPlayback();
    }

    public final void toMap() {
        pause();
        flow.back();
    }

    // Rebuilds the layout on width or orientation changes, keeping scroll progress and video playback.
    @Override public final void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        boolean nowLandscape = width > height;
        // Rebuilds when the width changes from an earlier non-zero width or the orientation flips.
        // A first layout in landscape therefore rebuilds, since landscape starts false.
        if ((oldWidth > 0 && width != oldWidth) || nowLandscape != landscape) {
            // Progress is a fraction of the old scrollable range; the max(1, …) guards against
            // division by zero. For example, a 3000px scene, 1000px old height and scrollY 1000
            // give 0.5; at a new height of 600 the target is round(0.5 × 2400) = 1200.
            float progress = scene == null ? 0 : scroll.getScrollY() /
                    (float) Math.max(1, scene.getHeight() - oldHeight);
            boolean playing = playerPanel != null;
            int moment = video == null ? 0 : video.getCurrentPosition();
            landscape = nowLandscape;
            // The rebuild is posted so it runs outside the current layout pass.
            post(() -> {
                if (released) return;
                if (video != null) video.stopPlayback();
                render();
                if (scene != null) scroll.post(() -> scroll.scrollTo(0,
                        Math.round(progress * Math.max(0, scene.getHeight() - getHeight()))));
                // render cleared playerPanel, so play proceeds. videoPosition is set after play,
                // which reset it, so the prepared listener seeks to the saved moment.
                if (playing) { play(); videoPosition = moment; }
            });
        }
    }

    /**
     * Leaving the window releases the worker and the player.
     */
    @Override public final void onDetachedFromWindow() {
        release();
        super.onDetachedFromWindow();
    }

    /**
     * Every control is a TextView with a tag for lookup, its text as content description, and a
     * minimum height of 48dp.
     */
    public final TextView button(String text, String identity, Runnable action) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextSize(16);
        view.setTextColor(0xff24372b);
        view.setGravity(Gravity.CENTER);
        view.setContentDescription(text);
        view.setTag(identity);
        view.setMinHeight(dp(48));
        view.setBackground(shape(0xf2ffffff, 28));
        view.setOnClickListener(clicked -> action.run());
        return view;
    }

    public final GradientDrawable shape(int color, int radius) {
        GradientDrawable gradient = new GradientDrawable();
        gradient.setColor(color);
        gradient.setCornerRadius(dp(radius));
        return gradient;
    }

    /**
     * Density conversion is delegated to the flow.
     */
    public final int dp(float value) {
        return flow.dp(value);
    }
}
