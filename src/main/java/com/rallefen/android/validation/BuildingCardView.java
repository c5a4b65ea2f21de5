/*
 * Shows a building's detail card as a dimmed overlay above the map, filled from catalog JSON, with
 * a poster image or local video, title text, and enter, favorite, ask and close actions. show()
 * fills the views and animates the card in, and dismiss() animates it out; both bump a shared
 * transition counter so stale end actions, frame callbacks and half-finished touch gestures are
 * dropped. While the card is open, map audio is paused, and it resumes on dismiss only when the
 * activity is in the foreground and no connected screen is visible. The outer view places the card
 * from the window insets, and the inner CardContent switches between a stacked portrait layout and
 * a side-by-side landscape layout. Favorites go through the activity's sync object when there is
 * one, and otherwise through local preferences.
 */
package com.rallefen.android.validation;

import android.animation.ValueAnimator;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The outer layer is a full-screen tinted backdrop. Taps that reach it close the card, while the
 * clickable scroll view keeps taps on the card itself from falling through to the backdrop.
 */
final class BuildingCardView extends FrameLayout {
    final MainActivity activity;
    final BuildingCardCatalog catalog;
    final SharedPreferences preferences;
    final ScrollView scroll;
    final CardContent content;
    final FrameLayout hero;
    final ImageView picture;
    final LocalCardVideo video;
    final TextView caption;
    final TextView audio;
    final TextView role;
    final TextView title;
    final TextView subtitle;
    final TextView enter;
    final TextView favorite;
    final TextView ask;
    final TextView feedback;
    final TextView close;
    /**
     * Id of the card being shown, or empty when none; enter() and the favorite actions key on it.
     */
    String selected = "";
    JSONObject data;
    /**
     * visible is true from show() until dismiss() starts; closing covers the exit animation, so
     * both are false only once the card is fully hidden.
     */
    boolean visible;
    boolean closing;
    /**
     * Cleared by pause() and release(); dismiss() only resumes map audio while this is true.
     */
    boolean foreground = true;
    int topInset;
    int rightInset;
    int bottomInset;
    int leftInset;
    /**
     * Set in onMeasure when the available width exceeds the height, and read by CardContent to
     * choose its layout.
     */
    boolean landscape;
    /**
     * Incremented by every show and dismiss; delayed callbacks capture it and do nothing if it has
     * moved on.
     */
    int transition;
    /**
     * Value of transition when the current gesture went down, or -1 once a stale gesture has been
     * cancelled.
     */
    int touchTransition = -1;

    public BuildingCardView(MainActivity activity, FrameLayout root) {
        super(activity);
        this.activity = activity;
        catalog = new BuildingCardCatalog(activity);
        // Applies catalog data to the map's buildings: a building with no entry path is marked
        // disabled even when the catalog does not flag it, so show() and the map treat it as
        // closed. Buildings with no catalog record are left unchanged.
        for (ExperienceView.Building building : activity.experience.buildings) {
            JSONObject data = catalog.get(building.id);
            if (data == null) {
                continue;
            }
            building.entry = catalog.text(data, "entryPath");
            building.disabled = data.optBoolean("disabled")
                    || building.entry.isEmpty();
        }
        preferences = activity.getSharedPreferences("map-card-favorites", Context.MODE_PRIVATE);
        setTag("building-card-layer");
        setBackgroundColor(0x4D040C08);
        setVisibility(GONE);
        setClickable(true);
        setOnClickListener(this::dismissOnTap);
        scroll = new ScrollView(activity);
        scroll.setTag("building-card");
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setOverScrollMode(OVER_SCROLL_NEVER);
        scroll.setBackground(fill(Color.WHITE, 24));
        scroll.setClipToOutline(true);
        scroll.setElevation(dp(18));
        scroll.setClickable(true);
        addView(scroll);
        content = new CardContent();
        scroll.addView(content, new FrameLayout.LayoutParams(-1, -2));
        hero = new FrameLayout(activity);
        hero.setTag("card-hero");
        hero.setBackground(gradient(0xFFEFEAE6, 0xFFDDD6CF, 18));
        hero.setClipToOutline(true);
        content.addView(hero);
        picture = new ImageView(activity);
        picture.setScaleType(ImageView.ScaleType.CENTER_CROP);
        hero.addView(picture, new FrameLayout.LayoutParams(-1, -1));
        video = new LocalCardVideo(activity, new LocalCardVideo.Events() {
            @Override
            public void caption(String text) {
                captionText(text);
            }

            @Override
            public void changed() {
                updateAudio();
            }

            @Override
            public void frame() {
                // Hide the poster once the first video frame has been decoded.
                if (video.decodedFrames == 1) {
                    picture.setVisibility(INVISIBLE);
                }
            }
        });
        hero.addView(video, new FrameLayout.LayoutParams(-1, -1));
        caption = text("", 12, Color.WHITE, 650);
        caption.setTag("card-subtitle");
        GradientDrawable captionBox = fill(0xB8000000, 4);
        captionBox.setStroke(0, Color.TRANSPARENT);
        caption.setBackground(captionBox);
        caption.setPadding(dp(8), dp(4), dp(8), dp(4));
        caption.setVisibility(GONE);
        caption.setTextAlignment(TEXT_ALIGNMENT_CENTER);
        caption.setLineSpacing(0, 1.45f);
        FrameLayout.LayoutParams captionParams =
                new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM);
        captionParams.leftMargin = captionParams.rightMargin = dp(12);
        captionParams.bottomMargin = dp(52);
        hero.addView(caption, captionParams);
        audio = button("🔊 声音已开", "card-audio", 12, Color.WHITE,
                () -> video.toggleSound());
        audio.setBackground(fill(0xB8141414, 99));
        audio.setPadding(dp(12), 0, dp(12), 0);
        FrameLayout.LayoutParams audioParams =
                new FrameLayout.LayoutParams(-2, dp(34), Gravity.BOTTOM | Gravity.RIGHT);
        audioParams.rightMargin = audioParams.bottomMargin = dp(12);
        hero.addView(audio, audioParams);
        role = text("", 13, 0x80000000, 400);
        role.setTag("card-role");
        content.addView(role);
        title = text("", 19, 0xFF1F1D1E, 650);
        title.setTag("card-title");
        title.setLetterSpacing(-0.025f);
        content.addView(title);
        subtitle = text("", 15, 0xAD1F1D1E, 500);
        subtitle.setTag("card-description");
        subtitle.setLetterSpacing(-0.025f);
        content.addView(subtitle);
        enter = button("", "card-enter", 16, 0xFF123D2B,
                this::enter);
        enter.setBackground(gradient(0xFFC3F9D9, 0xFF9DE4BD, 17));
        enter.setElevation(dp(3));
        content.addView(enter);
        favorite = button("☆  收藏", "card-favorite", 16, 0xFF173524,
                this::toggleFavorite);
        content.addView(favorite);
        ask = button("询问 AOE 智能体", "card-ask", 16, 0xFFF5FFF8, () -> {
            dismiss(false);
            activity.navigator.show();
        });
        ask.setBackground(fill(0xFF3A5146, 17));
        ask.setElevation(dp(3));
        content.addView(ask);
        feedback = text("", 13, 0xFF173524, 400);
        feedback.setTag("card-feedback");
        feedback.setVisibility(GONE);
        content.addView(feedback);
        close = button("×", "card-close", 27, Color.WHITE,
                () -> dismiss(true));
        close.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        close.setBackground(fill(0xB8141414, 99));
        close.setContentDescription("关闭楼宇详情");
        content.addView(close);
        root.addView(this, new FrameLayout.LayoutParams(-1, -1));
        // Stores the insets for onMeasure and onLayout and relays out. On R and newer, system bars
        // and the display cutout are combined; older versions fall back to the system window
        // insets.
        setOnApplyWindowInsetsListener((inserted, insets) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets value =
                        insets.getInsets(WindowInsets.Type.systemBars()
                                | WindowInsets.Type.displayCutout());
                leftInset = value.left;
                rightInset = value.right;
                topInset = value.top;
                bottomInset = value.bottom;
            } else {
                leftInset = insets.getSystemWindowInsetLeft();
                rightInset = insets.getSystemWindowInsetRight();
                topInset = insets.getSystemWindowInsetTop();
                bottomInset = insets.getSystemWindowInsetBottom();
            }
            requestLayout();
            return insets;
        });
    }

    /**
     * Gates every card button, so taps that arrive while the card is hidden or animating out are
     * ignored.
     */
    private void runIfOpen(Runnable action, View ignored) {
        if (visible && !closing) {
            action.run();
        }
    }

    private void dismissOnTap(View ignored) {
        dismiss(true);
    }

    /**
     * Returns false only when the card is fully hidden, so the caller can handle back itself.
     * During the exit animation it consumes back without starting a second dismiss.
     */
    public final boolean back() {
        if (!visible && !closing) {
            return false;
        }
        if (!closing) {
            dismiss(true);
        }
        return true;
    }

    /**
     * All buttons are text views with the shared typeface, tag and padding, and their actions are
     * routed through runIfOpen.
     */
    public final TextView button(String label, String tag, float size, int color,
            Runnable action) {
        TextView result = text(label, size, color, 650);
        result.setTag(tag);
        result.setPadding(dp(12), 0, dp(12), 0);
        result.setClickable(true);
        result.setFocusable(true);
        result.setOnClickListener(view -> runIfOpen(action, view));
        return result;
    }

    /**
     * The null check is needed because the video object is created, and can report a caption,
     * before the caption field is assigned in the constructor. An empty string hides the caption
     * box.
     */
    public final void captionText(String value) {
        if (caption == null) {
            return;
        }
        caption.setText(value);
        caption.setVisibility(value.isEmpty() ? GONE : VISIBLE);
    }

    /**
     * Does nothing when already hidden. The video is closed and the flags flipped at once, while
     * the visual reset, the clearing of the map selection and the audio resume wait for finish,
     * which runs after the 180 ms fade or immediately when unanimated or animators are disabled.
     */
    public final void dismiss(boolean animated) {
        if (!visible && !closing) {
            return;
        }
        cancelPendingInputEvents();
        video.close();
        visible = false;
        closing = true;
        // Capturing the new counter lets a show() that arrives during the fade make this finish a
        // no-op.
        int current = ++transition;
        // Cancelling a running entry animation keeps it from overriding the exit pose.
        scroll.animate().cancel();
        Runnable finish = () -> {
            // A newer show or dismiss has started since this one; leave its state alone.
            if (current != transition) {
                return;
            }
            closing = false;
            selected = "";
            data = null;
            setVisibility(GONE);
            scroll.setAlpha(1);
            scroll.setScaleX(1);
            scroll.setScaleY(1);
            scroll.setTranslationY(0);
            activity.experience.state.selected = "";
            if (foreground && (activity.connected == null
                    || !activity.connected.visible)) {
                activity.experience.audio.resume();
            }
            activity.experience.invalidate();
        };
        if (animated && ValueAnimator.areAnimatorsEnabled()) {
            scroll.animate().alpha(0).scaleX(0.98f).scaleY(0.98f)
                    .translationY(dp(14)).setDuration(180)
                    .withEndAction(finish).start();
        } else {
            finish.run();
        }
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent event) {
        // A DOWN event stamps the gesture with the current transition. If show or dismiss runs
        // mid-gesture, the next event is turned into a single CANCEL for the children, and every
        // later event of that gesture is swallowed until a new DOWN.
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            touchTransition = transition;
        }
        // Gestures that began before the card changed state are cancelled and swallowed.
        if (touchTransition != transition) {
            if (touchTransition >= 0) {
                MotionEvent cancel = MotionEvent.obtain(event);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.dispatchTouchEvent(cancel);
                cancel.recycle();
                touchTransition = -1;
            }
            return true;
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Converts dp to whole pixels by rounding, for example 10 dp at density 2.75 is 27.5, which
     * rounds to 28 px.
     */
    public final int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Acts only when the open card's data still matches the selected id. A non-empty destination
     * is required even for ids handled in the app. Known ids open a connected screen; some of them
     * also call shieldEntryTap, and only asset-exchange closes the card first. Any other id opens
     * the destination as a browsable VIEW intent.
     */
    public final void enter() {
        if (!visible || closing || data == null
                || !selected.equals(data.optString("id"))) {
            return;
        }
        String id = selected;
        String destination = catalog.destination(data);
        if (destination.isEmpty()) {
            return;
        }
        if (id.equals("video-works")) {
            activity.connected.showShortVideo();
            activity.connected.shieldEntryTap();
            return;
        }
        if (id.equals("traffic")) {
            activity.connected.showFutureMobility();
            activity.connected.shieldEntryTap();
            return;
        }
        if (id.equals("payment")) {
            activity.connected.showCrossBorder();
            activity.connected.shieldEntryTap();
            return;
        }
        if (id.equals("asset-exchange")) {
            dismiss(false);
            activity.connected.showUcard();
            activity.connected.shieldEntryTap();
            return;
        }
        if (id.equals("digital-bank")) {
            activity.connected.showDigitalBank();
            activity.connected.shieldEntryTap();
            return;
        }
        if (id.equals("commodity-exchange")) {
            activity.connected.showCommodity();
            activity.connected.shieldEntryTap();
            return;
        }
        if (id.equals("mlm-lab")) {
            activity.connected.showBusinessModel();
            activity.connected.shieldEntryTap();
            return;
        }
        if (id.equals("advertising")) {
            activity.connected.showAdCraft();
            return;
        }
        if (id.equals("seo-geo")) {
            activity.connected.showGrowth();
            return;
        }
        if (id.equals("ppt-studio")) {
            activity.connected.showPresentation();
            return;
        }
        if (id.equals("human-studio")) {
            activity.connected.showCanvas();
            return;
        }
        if (id.equals("web-foundry")) {
            activity.connected.showWebsite();
            return;
        }
        if (id.equals("script-house")) {
            activity.connected.showContent();
            return;
        }
        if (id.equals("image-lab")) {
            activity.connected.showImage();
            return;
        }
        if (id.equals("personal-center")) {
            activity.connected.showAccount();
            return;
        }
        try {
            // The video is paused before leaving for the browser. If no activity can handle the
            // intent, a message is shown and playback resumes.
            video.pause();
            activity.startActivity(new Intent(
                    Intent.ACTION_VIEW, Uri.parse(destination))
                    .addCategory(Intent.CATEGORY_BROWSABLE));
        } catch (ActivityNotFoundException unavailable) {
            feedback.setText("未找到可打开此页面的浏览器。");
            feedback.setVisibility(VISIBLE);
            video.resume();
            requestLayout();
        }
    }

    /**
     * Returns a set of ids in saved order when it comes from local storage; callers such as
     * toggleFavorite modify it and write it back.
     */
    public final Set<String> favorites() {
        MapFavoritesSync sync = activity.favoriteSync;
        return sync == null ? localFavorites() : sync.read();
    }

    /**
     * Every non-white fill gets a 1 dp translucent white outline. Plain white, used for the card
     * body, has none, and callers like the caption box remove the stroke again afterwards.
     */
    public final GradientDrawable fill(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        if (color != Color.WHITE) {
            drawable.setStroke(dp(1), 0x60FFFFFF);
        }
        return drawable;
    }

    public final GradientDrawable gradient(int start, int end, int radius) {
        GradientDrawable drawable = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR, new int[]{start, end});
        drawable.setCornerRadius(dp(radius));
        drawable.setStroke(dp(1), 0xB3FFFFFF);
        return drawable;
    }

    /**
     * Restores the order in two steps. First it walks the JSON order array and keeps only ids
     * still in the stored set; then it appends any remaining stored ids, which the LinkedHashSet
     * keeps without moving them. For example, ids {a, b, c} with order ["c", "x", "a"] give c, a,
     * then b. If the JSON cannot be parsed, only the set's own iteration order remains.
     */
    public final Set<String> localFavorites() {
        Set<String> stored = preferences.getStringSet(
                "ids", Collections.emptySet());
        Set<String> result = new LinkedHashSet<>();
        try {
            JSONArray order =
                    new JSONArray(preferences.getString("order", "[]"));
            for (int i = 0; i < order.length(); i++) {
                if (stored.contains(order.optString(i))) {
                    result.add(order.optString(i));
                }
            }
        } catch (JSONException ignored) {
            // The set remains usable without its auxiliary order.
        }
        result.addAll(stored);
        return result;
    }

    /**
     * Portrait pins the card to the bottom, above max(8 dp, bottom inset); landscape centers it
     * vertically but never above the top inset plus 8 dp. Horizontally it is centered between the
     * left and right margins, for example 1080 px wide with 30 px margins and a 1020 px card gives
     * x = 30 + (1080 − 30 − 30 − 1020) / 2 = 30.
     */
    @Override
    public final void onLayout(
            boolean changed, int left, int top, int right, int bottom) {
        int childWidth = scroll.getMeasuredWidth();
        int childHeight = scroll.getMeasuredHeight();
        int margin = Math.max(dp(10), leftInset);
        int y = landscape
                ? Math.max(topInset + dp(8), (getHeight() - childHeight) / 2)
                : getHeight() - Math.max(dp(8), bottomInset) - childHeight;
        int x = margin + (getWidth() - margin
                - Math.max(dp(10), rightInset) - childWidth) / 2;
        scroll.layout(x, y, x + childWidth, y + childHeight);
    }

    /**
     * The card width is the space between the margins, capped at 820 dp in landscape and never
     * below 160 dp. The content is measured with unbounded height, and the scroll view is then
     * given exactly min(content height, screen height minus insets minus 16 dp, but at least 80
     * dp), so taller content scrolls.
     */
    @Override
    public final void onMeasure(int width, int height) {
        int available = MeasureSpec.getSize(width);
        int availableHeight = MeasureSpec.getSize(height);
        landscape = available > availableHeight;
        int inset = Math.max(dp(10), leftInset);
        int right = Math.max(dp(10), rightInset);
        int maxWidth = Math.min(
                available - inset - right, landscape ? dp(820) : available);
        int cardWidth = Math.max(dp(160), maxWidth);
        content.measure(
                MeasureSpec.makeMeasureSpec(cardWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int cardHeight = Math.min(content.getMeasuredHeight(),
                Math.max(dp(80), availableHeight - topInset
                        - bottomInset - dp(16)));
        scroll.measure(
                MeasureSpec.makeMeasureSpec(cardWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(cardHeight, MeasureSpec.EXACTLY));
        setMeasuredDimension(available, availableHeight);
        // Caption size follows the screen width in dp times 0.034, clamped to 12–15 sp. A 400 dp
        // width gives 13.6, and 600 dp would give 20.4, which is clamped to 15.
        caption.setTextSize(Math.min(15, Math.max(
                12, available / getResources().getDisplayMetrics().density
                        * 0.034f)));
        Paint.FontMetrics metrics = caption.getPaint().getFontMetrics();
        // Extra line spacing is 1.45 times the text size minus the font's natural line height, so
        // each caption line spans about 1.45 times the size.
        float spacing = caption.getTextSize() * 1.45f
                - (metrics.descent - metrics.ascent);
        caption.setLineSpacing(spacing, 1);
    }

    public final void pause() {
        foreground = false;
        video.pause();
    }

    /**
     * Clears foreground before the unanimated dismiss, so finish does not resume map audio.
     */
    public final void release() {
        foreground = false;
        dismiss(false);
        video.close();
    }

    /**
     * Playback and the map-audio pause are only restored when a card is actually open.
     */
    public final void resume() {
        foreground = true;
        if (visible) {
            activity.experience.audio.pause();
            video.resume();
        }
    }

    public final boolean saveFavorites(Collection<String> input) {
        MapFavoritesSync sync = activity.favoriteSync;
        return sync == null ? saveLocalFavorites(input) : sync.save(input);
    }

    /**
     * commit() writes synchronously so the result can be reported. The order is stored separately
     * as a JSON array because localFavorites rebuilds the display order from it. On failure a
     * message stays visible on the card.
     */
    public final boolean saveLocalFavorites(Collection<String> input) {
        boolean saved = preferences.edit()
                .putStringSet("ids", new LinkedHashSet<>(input))
                .putString("order", new JSONArray(input).toString())
                .commit();
        if (!saved) {
            feedback.setText("收藏未能保存，请重试。");
            feedback.setVisibility(VISIBLE);
            requestLayout();
        }
        return saved;
    }

    /**
     * Closes the favorites panel even when the id turns out to be missing or disabled. Otherwise
     * the card is reset to a faded, shrunk, lowered pose, filled from the JSON, and animated in on
     * the next animation frame.
     */
    public final void show(String id) {
        if (activity.favorites != null) {
            activity.favorites.setOpen(false, false);
        }
        JSONObject value = catalog.get(id);
        if (value == null || value.optBoolean("disabled")) {
            return;
        }
        cancelPendingInputEvents();
        // Invalidates any pending dismiss finish and cancels any gesture in progress on the old
        // card.
        transition++;
        scroll.animate().cancel();
        closing = false;
        selected = id;
        data = value;
        visible = true;
        setAlpha(1);
        setVisibility(VISIBLE);
        scroll.setAlpha(0);
        scroll.setScaleX(0.98f);
        scroll.setScaleY(0.98f);
        scroll.setTranslationY(dp(18));
        activity.experience.state.selected = id;
        activity.experience.state.menu = false;
        activity.experience.audio.pause();
        activity.experience.invalidate();
        role.setText(catalog.text(value, "role"));
        // When scenarioLines exists, entries 0 and 1 become the title and subtitle; otherwise the
        // title comes from the scenario text and the subtitle is hidden.
        JSONArray lines = value.optJSONArray("scenarioLines");
        title.setText(lines == null ? catalog.text(value, "scenario")
                : lines.optString(0));
        subtitle.setText(lines == null ? "" : lines.optString(1));
        subtitle.setVisibility(subtitle.length() == 0 ? GONE : VISIBLE);
        enter.setText(catalog.text(value, "entryLabel"));
        enter.setVisibility(catalog.text(value, "entryPath").isEmpty()
                ? GONE : VISIBLE);
        feedback.setText("");
        feedback.setVisibility(GONE);
        updateFavorite();
        video.close();
        String media = catalog.text(value, "video");
        String poster = catalog.text(value, "image");
        picture.setVisibility(VISIBLE);
        // An empty image path falls back to the bundled default poster. Any failure while opening
        // or decoding clears the picture instead of breaking show().
        try (InputStream input = getResources().getAssets().open(
                poster.isEmpty() ? "cards/poster.png" : poster)) {
            picture.setImageBitmap(BitmapFactory.decodeStream(input));
        } catch (Exception unavailable) {
            picture.setImageDrawable(null);
        }
        // The sound toggle is shown only when a video exists; the poster stays visible until the
        // first decoded frame hides it.
        video.setVisibility(media.isEmpty() ? GONE : VISIBLE);
        audio.setVisibility(media.isEmpty() ? GONE : VISIBLE);
        if (!media.isEmpty()) {
            video.open(media, catalog.text(value, "subtitle"));
        }
        requestApplyInsets();
        requestLayout();
        scroll.scrollTo(0, 0);
        // If another show or dismiss happens before the frame, the entry animation is skipped.
        // With the pivot at the bottom edge, the scale-up grows from the bottom; the duration is 0
        // when animators are disabled.
        int current = transition;
        postOnAnimation(() -> {
            if (current != transition || !visible) {
                return;
            }
            scroll.setPivotY(scroll.getHeight());
            scroll.animate().alpha(1).scaleX(1).scaleY(1).translationY(0)
                    .setDuration(ValueAnimator
                            .areAnimatorsEnabled() ? 220 : 0)
                    .setInterpolator(new PathInterpolator(
                            0.22f, 1, 0.36f, 1))
                    .start();
        });
        close.requestFocus();
    }

    /**
     * On P and newer the numeric weight is used directly; older versions collapse it to bold at
     * 600 or more. Fake bold is added at 600 and above on every version.
     */
    public final TextView text(String value, float size, int color, int weight) {
        TextView result = new TextView(activity);
        result.setText(value);
        result.setTextSize(size);
        result.setTextColor(color);
        result.setIncludeFontPadding(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            result.setFallbackLineSpacing(false);
        }
        result.setGravity(Gravity.CENTER);
        result.setTypeface(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? Typeface.create(Typeface.DEFAULT, weight, false)
                : Typeface.create(Typeface.DEFAULT, weight >= 600
                        ? Typeface.BOLD : Typeface.NORMAL));
        result.setLineSpacing(0, 1.12f);
        if (weight >= 600) {
            result.getPaint().setFakeBoldText(true);
        }
        return result;
    }

    /**
     * Removes the id if present; otherwise it adds it unless 10 are already saved, in which case
     * it only shows a limit message. The panel's added() hook is called only for a successful
     * addition.
     */
    public final void toggleFavorite() {
        Set<String> values = favorites();
        if (!values.remove(selected)) {
            if (values.size() >= 10) {
                feedback.setText("最多收藏 10 个，请先取消一个收藏。");
                feedback.setVisibility(VISIBLE);
                requestLayout();
                return;
            }
            values.add(selected);
        }
        boolean added = values.contains(selected);
        if (saveFavorites(values)) {
            feedback.setVisibility(GONE);
            if (added && activity.favorites != null) {
                activity.favorites.added(favorite);
            }
        }
        // The button state is reread from storage, so after a failed save it still shows the
        // stored state rather than the edited set.
        updateFavorite();
        requestLayout();
    }

    /**
     * The null check covers calls from the video object that arrive before the audio field is
     * assigned. A non-empty video error is shown in the feedback line, and an empty one leaves any
     * earlier message in place.
     */
    public final void updateAudio() {
        if (audio == null) {
            return;
        }
        audio.setText(video.muted ? "🔇 开启声音" : "🔊 声音已开");
        audio.setContentDescription(video.muted
                ? "开启视频声音" : "关闭视频声音");
        if (!video.error.isEmpty()) {
            feedback.setText(video.error);
            feedback.setVisibility(VISIBLE);
            requestLayout();
        }
    }

    /**
     * Called after every show and every favorite change; the filled dark green style marks a saved
     * favorite.
     */
    public final void updateFavorite() {
        boolean favored = favorites().contains(selected);
        favorite.setText(favored ? "★  已收藏" : "☆  收藏");
        favorite.setSelected(favored);
        favorite.setContentDescription(favored ? "移出收藏" : "收藏");
        favorite.setTextColor(favored ? 0xFFF4FFF8 : 0xFF173524);
        favorite.setBackground(favored
                ? fill(0xFF186947, 17) : gradient(0xFFFFFFFF, 0xFFEDF6F0, 17));
    }

    /**
     * Lays out the card body by hand with an 8 dp padding: a 16:9 hero on top in portrait or on
     * the left in landscape, and a text column holding the role, the title block, the actions and
     * the feedback. onMeasure stores the sizes that onLayout reads.
     */
    public final class CardContent extends ViewGroup {
        int rightW;
        int heroW;
        int heroH;
        int roleH;
        int titleH;
        int subH;
        int feedbackH;
        int bodyH;
        int actionsH;
        int titleBox;
        int subBox;
        int scenarioH;

        public CardContent() {
            super(BuildingCardView.this.activity);
            setClickable(true);
        }

        /**
         * Negative sizes from narrow cards are clamped to zero.
         */
        public final void measureExact(View child, int width, int height) {
            child.measure(
                    MeasureSpec.makeMeasureSpec(Math.max(0, width),
                            MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.max(0, height),
                            MeasureSpec.EXACTLY));
        }

        /**
         * Measures at a fixed width, at least 1 px, with free height, and reports 0 for GONE views
         * so hidden rows take no space.
         */
        public final int measureText(View child, int width) {
            child.measure(
                    MeasureSpec.makeMeasureSpec(Math.max(1, width),
                            MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            return child.getVisibility() == GONE
                    ? 0 : child.getMeasuredHeight();
        }

        /**
         * Actions are pinned to the bottom of the body, and the title block is centered in the gap
         * between the role line and the actions, never above scenarioY.
         */
        @Override
        public final void onLayout(
                boolean changed, int left, int top, int right, int bottom) {
            int padding = dp(8);
            int textX = padding + (landscape ? heroW + dp(14) : 0);
            int textY = padding + (landscape ? 0 : heroH + dp(10));
            // In landscape the hero is centered vertically beside the taller text column.
            place(hero, dp(8), dp(8)
                    + (landscape ? (bodyH - heroH) / 2 : 0), heroW, heroH);
            place(role, textX, textY, role.getMeasuredWidth(), roleH);
            int actionY = dp(8) + bodyH - actionsH;
            int scenarioY = textY + roleH + dp(landscape ? 8 : 10);
            int centeredY = scenarioY + Math.max(0,
                    (actionY - dp(landscape ? 8 : 10) - scenarioY
                            - titleBox - (subBox > 0 ? dp(4) + subBox : 0)) / 2);
            place(title, textX + dp(12),
                    centeredY + (titleBox - titleH) / 2, rightW - dp(24), titleH);
            place(subtitle, textX + dp(12),
                    centeredY + titleBox + dp(4) + (subBox - subH) / 2,
                    rightW - dp(24), subH);
            // The favorite button sits one column width plus a 10 dp gap to the right of enter.
            // The ask button is 62 dp below (52 dp button plus 10 dp), and the feedback line is
            // 122 dp below.
            int columnW = enter.getMeasuredWidth();
            place(enter, textX + dp(4), actionY, columnW, dp(52));
            place(favorite, textX + dp(4) + columnW
                    + dp(10), actionY,
                    columnW, dp(52));
            place(ask, textX + dp(4), actionY + dp(62),
                    rightW - dp(8), dp(52));
            place(feedback, textX + dp(4), actionY + dp(122),
                    rightW - dp(8), feedbackH);
            place(close, getWidth() - dp(56), dp(12),
                    dp(44), dp(44));
            // Runs after the hero has its final bounds.
            video.crop();
        }

        /**
         * Works in the width inside the padding. Landscape gives the hero 44% and the text column
         * the rest minus a 14 dp gap, for example 1000 px at density 3 gives a hero 440 px wide
         * and 248 px high and a column of 518 px.
         */
        @Override
        public final void onMeasure(int width, int height) {
            int available = MeasureSpec.getSize(width) - dp(16);
            heroW = landscape ? Math.round(available * 0.44f) : available;
            rightW = landscape
                    ? available - heroW - dp(14)
                    : available;
            heroH = Math.round(heroW * 9f / 16f);
            measureExact(hero, heroW, heroH);
            // In landscape the role line is narrowed by 44 dp so it stays clear of the close
            // button in the top-right corner.
            roleH = Math.max(dp(18.2f), measureText(role,
                    rightW - (landscape ? dp(44) : 0)));
            measureExact(role, rightW - (landscape ? dp(44) : 0), roleH);
            titleH = Math.max(dp(21.28f), measureText(title, rightW - dp(24)));
            subH = measureText(subtitle, rightW - dp(24));
            // Title and subtitle boxes are the line count times the text size times the 1.12
            // multiplier set in text(), and the block gets at least 42 dp.
            titleBox = Math.round(title.getTextSize() * 1.12f
                    * Math.max(1, title.getLineCount()));
            subBox = subH > 0
                    ? Math.round(subtitle.getTextSize() * 1.12f
                    * Math.max(1, subtitle.getLineCount())) : 0;
            scenarioH = Math.max(dp(42),
                    titleBox + (subBox > 0 ? dp(4) + subBox : 0));
            int action = (rightW - dp(18)) / 2;
            measureExact(enter, action, dp(52));
            measureExact(favorite, action, dp(52));
            measureExact(ask, rightW - dp(8), dp(52));
            measureExact(close, dp(44), dp(44));
            feedbackH = measureText(feedback, rightW - dp(8));
            // 114 dp covers two 52 dp button rows with a 10 dp gap; visible feedback adds its
            // height plus 8 dp.
            actionsH = dp(114) + (feedbackH > 0 ? feedbackH + dp(8) : 0);
            // Portrait stacks every part, with 30 dp of gaps; landscape takes the taller of the
            // hero and the text column.
            bodyH = landscape
                    ? Math.max(heroH, roleH + scenarioH + actionsH
                    + dp(16))
                    : heroH + roleH + scenarioH + actionsH + dp(30);
            setMeasuredDimension(available + dp(16),
                    bodyH + dp(16));
        }

        public final void place(View child, int x, int y, int width, int height) {
            child.layout(x, y, x + width, y + height);
        }
    }
}
