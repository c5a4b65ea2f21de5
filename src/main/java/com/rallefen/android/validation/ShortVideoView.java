/*
 * Renders a JSON snapshot of a script-driven element tree as native Android views and sends user
 * input back to the script runtime as events. render walks the snapshot's root in several passes:
 * position-fixed nodes go to the fixed layer, a sticky toolbar goes above the scroll area, a
 * role=dialog node goes into a modal scroll inside a dimming overlay, and everything else goes
 * into the scrolling content. node() reuses views by numeric node id through the views map and
 * keeps the last JSON item applied to each view, so style, text and options are reapplied only
 * when they differ. Ids not reached during a render are pruned afterwards, and any media players
 * they own are released. Video nodes get a MediaTexture that loads, plays and reports playback
 * time through the runtime.
 */
package com.rallefen.android.validation;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.PictureDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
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
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.caverock.androidsvg.SVG;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ShortVideoView extends FrameLayout {
    static final int INK = 0xff1d1d1f, BLUE = 0xff4567e8, BG = 0xffffffff;
    static final int MUTED = 0xff6e6e73;
    /**
     * Maps a node id to the view built for it. Entries survive across renders, so focus, text and
     * media players persist, and render prunes them to the ids in live.
     */
    final Map<Integer, View> views = new HashMap<>();
    /**
     * Keyed by view identity, this holds the JSON item last applied to each view. node() compares
     * it with the next item to skip unchanged work, and listeners read it for current options and
     * bounds.
     */
    final Map<View, JSONObject> definitions = new IdentityHashMap<>();
    final LinearLayout shell;
    final ScrollView scroll;
    final FrameLayout content, sticky, overlay;
    final ScrollView modalScroll;
    final MainActivity activity;
    final ShortVideo model;
    final ShortVideoStyle css;
    /**
     * Ids reached by node() in the current render. render replaces it at the start of each pass,
     * and any view whose id is absent afterwards is dropped.
     */
    Set<Integer> live = new HashSet<>();
    /**
     * Most recent snapshot, or null before the first render and after loading(); failure() and
     * closeModal depend on this distinction.
     */
    JSONObject last;
    /**
     * modalId is the id of the current dialog node, or 0 when there is none; node() skips that id
     * outside the fixed pass.
     */
    int modalId, renderCount, viewportWidth, viewportHeight;
    /**
     * applying is true while render writes values into widgets, so listeners triggered by
     * setChecked, setText or setSelection do not send events back to the script. resizeStyles
     * forces every style to be reapplied when the size has changed since the last styled render.
     */
    boolean applying, resizeStyles;
    /**
     * Path of the previously rendered snapshot; a different path counts as a new page, which
     * resets the scroll position and fades the content in.
     */
    String pageKey = "";
    long lastRenderMs, totalRenderMs;
    final ShortVideoLayout fixed;
    /**
     * Ids rendered in the fixed or sticky layers, which the normal content pass must skip.
     */
    final Set<Integer> fixedIds = new HashSet<>();
    /**
     * Starting at -1 makes the first render always count as a resize.
     */
    int styledWidth = -1, styledHeight = -1;

    public ShortVideoView(ShortVideo model) {
        super(model.flow.activity);
        this.model = model;
        activity = model.flow.activity;
        css = new ShortVideoStyle(this);
        setTag("short-video-native");
        setBackgroundColor(0xff111113);
        shell = column();
        // The layers are stacked in this order: shell (sticky bar above the scroll area), then the
        // fixed layer, then the overlay, added last so it draws on top and takes touches.
        addView(shell, new LayoutParams(-1, -1));
        sticky = new FrameLayout(activity);
        shell.addView(sticky, new LinearLayout.LayoutParams(-1, -2));
        scroll = new ScrollView(activity);
        scroll.setTag("short-video-scroll");
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        content = new FrameLayout(activity);
        scroll.addView(content, new LayoutParams(-1, -2));
        // A height of 0 with weight 1 gives the scroll area all the height the sticky bar leaves
        // free.
        shell.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        fixed = new ShortVideoLayout(this);
        addView(fixed, new LayoutParams(-1, -1));
        overlay = new FrameLayout(activity);
        overlay.setBackgroundColor(0x66222230);
        overlay.setVisibility(GONE);
        overlay.setClickable(true);
        // A tap on the dimmed area sends a click to the node with class video-history-detail, if
        // the snapshot has one, so the script decides whether to close; without such a node the
        // tap does nothing.
        overlay.setOnClickListener(v -> {
            var detail = findAttr(last == null ? null : last.optJSONObject("root"), "class", "video-history-detail");
            if (detail != null) model.runtime.event(detail.optInt("id"), "click", null);
        });
        addView(overlay, new LayoutParams(-1, -1));
        modalScroll = new ScrollView(activity);
        // Clipping to the outline makes the background shape set later by css.apply, such as
        // rounded corners, also clip the dialog content.
        modalScroll.setClipToOutline(true);
        overlay.addView(modalScroll, new LayoutParams(-1, -1));
    }

    /**
     * Wraps a MediaTexture with an optional control bar. The buttons send commands to the script
     * rather than to the player, so playback changes come back through configure.
     */
    public final class MediaBox extends FrameLayout {
        final MediaTexture texture;
        SeekBar progress;
        TextView play, mute, clock;
        boolean seeking;

        public MediaBox(int id, boolean controls) {
            super(activity);
            texture = new MediaTexture(id);
            texture.box = this;
            addView(texture, new LayoutParams(-1, -1));
            // Without controls, play, progress, mute and clock stay null, and refresh returns
            // early because play is null.
            if (!controls) return;
            LinearLayout bar = new LinearLayout(activity);
            bar.setGravity(Gravity.CENTER_VERTICAL);
            bar.setPadding(dp(6), 0, dp(6), 0);
            bar.setBackgroundColor(0xbb111111);
            addView(bar, new LayoutParams(-1, dp(46), Gravity.BOTTOM));
            play = control(bar, "▶", () -> model.runtime.evaluate("__videoControl(" + id + ",'play')"));
            clock = text("0:00", 11, false);
            clock.setTextColor(0xffffffff);
            bar.addView(clock);
            progress = new SeekBar(activity);
            bar.addView(progress, new LinearLayout.LayoutParams(0, dp(44), 1));
            // A maximum of 1000 gives per-mille resolution whatever the video's duration.
            progress.setMax(1000);
            progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {}
                public void onStartTrackingTouch(SeekBar s) {
                    // While the finger is on the thumb, refresh stops moving it.
                    seeking = true;
                }
                public void onStopTrackingTouch(SeekBar s) {
                    seeking = false;
                    // Nothing is sent before preparation because the duration is unknown. For
                    // example, progress 500 on a 120000 ms video sends 500 * 120000 / 1000000 =
                    // 60.0.
                    if (texture.player == null || !texture.prepared) return;
                    // Progress runs 0..1000, duration is in ms; the script expects seconds.
                    model.runtime.evaluate("__videoControl(" + id + ",'seek'," + s.getProgress() * texture.player.getDuration() / 1000000.0 + ")");
                }
            });
            mute = control(bar, "静音", () -> model.runtime.evaluate("__videoControl(" + id + ",'mute')"));
            // Full screen passes the current source to model.openVideo directly instead of going
            // through the script.
            control(bar, "全屏", () -> model.openVideo(texture.source));
        }

        /**
         * Each button is 42dp wide and as tall as the bar, and its label also serves as its
         * accessibility description.
         */
        public TextView control(LinearLayout row, String label, Runnable action) {
            TextView button = text(label, 12, false);
            button.setTextColor(0xffffffff);
            button.setGravity(Gravity.CENTER);
            button.setContentDescription(label);
            row.addView(button, new LinearLayout.LayoutParams(dp(42), -1));
            button.setOnClickListener(v -> action.run());
            return button;
        }

        /**
         * Updates the play glyph, clock, thumb and mute label from the player. It is skipped when
         * there are no controls or the player is not prepared, and player exceptions are
         * swallowed.
         */
        public void refresh() {
            if (play == null || texture.player == null || !texture.prepared) return;
            try {
                play.setText(texture.player.isPlaying() ? "Ⅱ" : "▶");
                int sec = texture.player.getCurrentPosition() / 1000;
                // For example, position 125400 ms gives sec 125 and the text "2:05".
                clock.setText(String.format(Locale.ROOT, "%d:%02d", sec / 60, sec % 60));
                // Position 30000 ms of 120000 ms gives 250. The Math.max keeps the divisor at
                // least 1 when the duration is zero or negative.
                if (!seeking) progress.setProgress(texture.player.getCurrentPosition() * 1000 / Math.max(1, texture.player.getDuration()));
                // The label follows the script's desired muted flag, not the player's volume.
                mute.setText(texture.desired != null && texture.desired.optBoolean("muted") ? "静音" : "声音");
            } catch (Exception ignored) {}
        }
    }

    /**
     * Plays one video node into a TextureView. desired is the latest media JSON from the script.
     * loadVersion, seekVersion and revision record the last values acted on, so a change triggers
     * exactly one reload or seek. loadEpoch rises on every load and release, so callbacks from an
     * older player or download see a mismatch and stop.
     */
    public final class MediaTexture extends TextureView implements TextureView.SurfaceTextureListener {
        final int id;
        MediaBox box;
        String source = "";
        JSONObject desired;
        MediaPlayer player;
        Surface surface;
        /**
         * foreground becomes false after background(), which keeps apply from starting playback
         * until resume().
         */
        boolean prepared, foreground = true;
        /**
         * The -1 starting values differ from any version the script sends first, so the first
         * configure always loads.
         */
        int loadVersion = -1, seekVersion = -1, revision = -1, loadEpoch;
        // Reports playback time to the script while the video is on screen.
        final Runnable time = new Runnable() {
            public void run() {
                // The loop ends without rescheduling once the player is gone or unprepared, the
                // view is backgrounded, or the model is hidden; onPrepared and resume restart it.
                if (player != null && prepared && foreground && model.visible()) {
                    try {
                        Rect rect = new Rect();
                        // When the view is off screen or less than 8dp of it is visible, the loop
                        // polls once a second and reports nothing.
                        if (!getGlobalVisibleRect(rect) || rect.height() < dp(8)) {
                            postDelayed(this, 1000);
                            return;
                        }
                        if (box != null) box.refresh();
                        model.runtime.evaluate("__media(" + id + "," + new JSONObject().put("currentTime", player.getCurrentPosition() / 1000.0).put("duration", player.getDuration() / 1000.0) + ")");
                    } catch (Exception ignored) {}
                    // While visible, time is reported every 500 ms.
                    postDelayed(this, 500);
                }
            }
        };

        public MediaTexture(int id) {
            super(activity);
            this.id = id;
            setSurfaceTextureListener(this);
        }

        public void load() {
            // Releasing first bumps the epoch and frees the previous player. If the surface is not
            // available yet, onSurfaceTextureAvailable calls load again later.
            release();
            if (!isAvailable() || source.isEmpty()) return;
            // The captured epoch lets every async callback below check whether this load is still
            // current.
            int epoch = ++loadEpoch;
            String target = source;
            try {
                player = new MediaPlayer();
                surface = new Surface(getSurfaceTexture());
                player.setSurface(surface);
                player.setOnPreparedListener(mediaPlayer -> {
                    // A prepared callback from a superseded player is ignored.
                    if (epoch != loadEpoch) return;
                    prepared = true;
                    // Resetting these to -1 makes apply seek the fresh player to the desired
                    // currentTime, unless the script's seekVersion is itself -1.
                    revision = -1;
                    seekVersion = -1;
                    apply();
                    if (box != null) box.refresh();
                    try {
                        model.runtime.evaluate("__media(" + id + "," + new JSONObject().put("event", "loadedmetadata").put("duration", mediaPlayer.getDuration() / 1000.0) + ")");
                    } catch (Exception ignored) {}
                    // Removing before posting keeps exactly one time loop running.
                    removeCallbacks(time);
                    post(time);
                });
                player.setOnCompletionListener(mediaPlayer -> {
                    try {
                        model.runtime.evaluate("__media(" + id + ",{event:'ended',paused:true})");
                    } catch (Exception ignored) {}
                });
                player.setOnErrorListener((mediaPlayer, ignoredWhat, ignoredExtra) -> {
                    model.runtime.evaluate("__media(" + id + ",{event:'error',paused:true})");
                    // Returning true marks the error handled, so MediaPlayer does not also call
                    // the completion listener.
                    return true;
                });
                // A non-null asset path means the video is packaged with the app. It is read
                // through a file descriptor with an offset and length because the asset lies
                // inside the package file.
                String embedded = ShortVideo.assetPath(source);
                if (embedded != null) {
                    try (AssetFileDescriptor asset = activity.getAssets().openFd(embedded)) {
                        player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                    }
                } else {
                    // Sources listed in model.picked are opened directly as a URI; every other
                    // non-asset source goes through the download path.
                    if (!model.picked.contains(source)) {
                        // Remote sources are downloaded to the cache before playback.
                        model.runtime.network.execute(() -> {
                            try {
                                // The cache name comes from the source's hashCode in hex, so
                                // repeated loads of one source map to the same file.
                                File cache = new File(activity.getCacheDir(), "quick-video-" + Integer.toHexString(target.hashCode()) + ".mp4");
                                // Paths starting with "/" are made absolute against a fixed host.
                                // The cancel callback returns true once this load is superseded or
                                // the model is closed.
                                model.flow.api.accountVideo(target.startsWith("/") ? "https://video.example" + target : target, cache, () -> epoch != loadEpoch || model.closed);
                                // The result is posted back to the view's thread, and both the
                                // epoch and the player are checked because a release may have
                                // happened during the download.
                                post(() -> {
                                    if (epoch != loadEpoch) return;
                                    if (player == null) return;
                                    try {
                                        player.setDataSource(cache.getPath());
                                        player.prepareAsync();
                                    } catch (Exception ignored) {}
                                });
                            } catch (Exception ignored) {
                                post(() -> {
                                    if (epoch == loadEpoch) model.notice("视频暂时无法播放，请重试");
                                });
                            }
                        });
                        // The early return skips the prepareAsync below; the posted block prepares
                        // once the cached file is set as the data source.
                        return;
                    }
                    player.setDataSource(activity, Uri.parse(source));
                }
                player.prepareAsync();
            } catch (Exception ignored) {
                // Any failure while setting up tears down the partial player and surface.
                release();
            }
        }

        public void release() {
            // The epoch is bumped even when there is no player, which cancels a pending download
            // or posted prepare.
            ++loadEpoch;
            removeCallbacks(time);
            prepared = false;
            if (player != null) {
                player.release();
                player = null;
            }
            if (surface != null) {
                surface.release();
                surface = null;
            }
        }

        /**
         * A null media object is ignored, so the previous desired state stays. A new src or
         * loadVersion reloads; for example, the same src with loadVersion going from 3 to 4
         * reloads the same video. Otherwise only the playback settings are reapplied.
         */
        public void configure(JSONObject value) {
            if (value == null) return;
            desired = value;
            String next = value.optString("src");
            if (!next.equals(source) || value.optInt("loadVersion") != loadVersion) {
                source = next;
                loadVersion = value.optInt("loadVersion");
                load();
            } else apply();
        }

        /**
         * Applies looping, volume, seek and play or pause from desired. It does nothing until the
         * player is prepared, and onPrepared calls it again then.
         */
        public void apply() {
            if (player == null || !prepared || desired == null) return;
            try {
                player.setLooping(desired.optBoolean("loop"));
                // Muted gives volume 0; otherwise the volume defaults to 1 when absent.
                float volume = desired.optBoolean("muted") ? 0 : (float) desired.optDouble("volume", 1);
                player.setVolume(volume, volume);
                int nextRevision = desired.optInt("revision");
                // A seek needs a new revision and a new seekVersion; currentTime is in seconds, so
                // 12.5 becomes 12500 ms.
                if (nextRevision != revision) {
                    int position = (int) (desired.optDouble("currentTime") * 1000);
                    if (seekVersion != desired.optInt("seekVersion")) {
                        player.seekTo(position);
                        seekVersion = desired.optInt("seekVersion");
                    }
                    revision = nextRevision;
                }
                // Playback pauses when the script asks, when the view is backgrounded, or when the
                // model is hidden, and starts only if none of these hold.
                if (desired.optBoolean("paused") || !foreground || !model.visible()) {
                    if (player.isPlaying()) player.pause();
                } else if (!player.isPlaying()) player.start();
                if (box != null) box.refresh();
                fit();
            } catch (Exception ignored) {}
        }

        /**
         * TextureView stretches the frame to fill the view, so this matrix scales it back to an
         * aspect fit centred in the view. For a 1000x1000 view and a 1920x1080 video, scale is
         * min(0.521, 0.926) = 0.521, giving x factor 1.0 and y factor 0.5625, which letterboxes
         * the frame vertically.
         */
        public void fit() {
            if (player == null || !prepared || getWidth() == 0 || getHeight() == 0) return;
            float width = player.getVideoWidth(), height = player.getVideoHeight();
            if (width <= 0 || height <= 0) return;
            float scale = Math.min(getWidth() / width, getHeight() / height);
            Matrix matrix = new Matrix();
            matrix.setScale(width * scale / getWidth(), height * scale / getHeight(), getWidth() / 2f, getHeight() / 2f);
            setTransform(matrix);
        }

        /**
         * Re-enables playback, reapplies the desired state and restarts the time loop.
         */
        public void resume() {
            foreground = true;
            apply();
            removeCallbacks(time);
            post(time);
        }

        /**
         * Pauses and stops time reports but keeps the player, so resume can continue from the same
         * position.
         */
        public void background() {
            foreground = false;
            removeCallbacks(time);
            if (player != null && prepared) try {
                player.pause();
            } catch (Exception ignored) {}
        }

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
            load();
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
            fit();
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
            // Returning true lets the TextureView release its SurfaceTexture once the player and
            // surface have been freed.
            release();
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture texture) {}
    }

    /**
     * A null child clears the parent. If the child is already the only child, nothing changes,
     * which avoids a relayout. Otherwise the child is taken from its old parent first, because a
     * view can have only one parent.
     */
    public static void attach(ViewGroup parent, View child) {
        if (child == null) {
            parent.removeAllViews();
            return;
        }
        if (parent.getChildCount() == 1 && parent.getChildAt(0) == child) return;
        detach(child);
        parent.removeAllViews();
        parent.addView(child, new ViewGroup.LayoutParams(-1, -2));
    }

    public static void detach(View child) {
        ViewParent parent = child.getParent();
        if (parent instanceof ViewGroup group) group.removeView(child);
    }

    /**
     * Depth-first preorder search returning the first node whose attribute is present and equal as
     * a string; a null node or no match gives null.
     */
    public static JSONObject findAttr(JSONObject node, String name, String value) {
        if (node == null) return null;
        JSONObject attrs = node.optJSONObject("attrs");
        if (attrs != null && attrs.has(name) && attrs.optString(name).equals(value)) return node;
        JSONArray children = node.optJSONArray("children");
        if (children != null) for (int i = 0; i < children.length(); i++) {
            var found = findAttr(children.optJSONObject(i), name, value);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Returns the first button, in preorder, whose aria-label starts with the close prefix. It is
     * used by closeModal to find the dialog's close control.
     */
    public static JSONObject findClosing(JSONObject node) {
        JSONObject attrs = node.optJSONObject("attrs");
        if (node.optString("type").equals("button") && attrs != null && attrs.optString("aria-label").startsWith("关闭")) return node;
        JSONArray children = node.optJSONArray("children");
        if (children != null) for (int i = 0; i < children.length(); i++) {
            var found = findClosing(children.optJSONObject(i));
            if (found != null) return found;
        }
        return null;
    }

    /**
     * First removes children not in the list, then walks the positions and detaches and inserts a
     * child only where the current child differs. Views already in place are never re-added, so
     * they keep their state.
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
     * Deep comparison of JSON values that ignores key order. Leaf values use equals, so an Integer
     * 1 and a Double 1.0 compare unequal.
     */
    public static boolean same(Object left, Object right) {
        if (left == right) return true;
        if (left == null || right == null) return false;
        if (left instanceof JSONObject a && right instanceof JSONObject b) {
            if (a.length() != b.length()) return false;
            for (Iterator<String> names = a.keys(); names.hasNext(); ) {
                String name = names.next();
                if (!b.has(name) || !same(a.opt(name), b.opt(name))) return false;
            }
            return true;
        }
        if (left instanceof JSONArray a && right instanceof JSONArray b) {
            if (a.length() != b.length()) return false;
            for (int i = 0; i < a.length(); i++) if (!same(a.opt(i), b.opt(i))) return false;
            return true;
        }
        return left.equals(right);
    }

    /**
     * A spinning arc that sends raw touches to the script as pointer events, in CSS pixels.
     */
    public final class JobIndicator extends View {
        final int id;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float downX, downY, lastX, lastY;
        boolean moved;

        public JobIndicator(int id) {
            super(activity);
            this.id = id;
            setContentDescription("查看后台视频生成进度");
            setClickable(true);
        }

        @Override
        public void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(2));
            paint.setColor(0xffe9ce82);
            float radius = dp(9);
            // The start angle moves 0.4 degrees per millisecond, one full turn every 900 ms, with
            // a 270 degree sweep.
            canvas.drawArc(getWidth() / 2f - radius, getHeight() / 2f - radius, getWidth() / 2f + radius, getHeight() / 2f + radius, (SystemClock.uptimeMillis() % 900) * .4f, 270, false, paint);
            // It redraws about every 32 ms while shown and stops once hidden.
            if (isShown()) postInvalidateDelayed(32);
        }

        /**
         * Coordinates are relative to this ShortVideoView's on-screen origin and divided by
         * css.density(). With density 3, rawX 330 and root x 30 give clientX 100. Movement is
         * measured from the previous event, and bounds is this view's box in the same units.
         */
        public JSONObject pointer(MotionEvent event) throws JSONException {
            int[] location = new int[2], root = new int[2];
            getLocationOnScreen(location);
            ShortVideoView.this.getLocationOnScreen(root);
            float cssScale = css.density();
            return new JSONObject().put("pointerId", 1).put("clientX", (event.getRawX() - root[0]) / cssScale).put("clientY", (event.getRawY() - root[1]) / cssScale)
                .put("movementX", (event.getRawX() - lastX) / cssScale).put("movementY", (event.getRawY() - lastY) / cssScale)
                .put("bounds", new JSONObject().put("left", (location[0] - root[0]) / cssScale).put("top", (location[1] - root[1]) / cssScale)
                    .put("width", getWidth() / cssScale).put("height", getHeight() / cssScale));
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            try {
                int action = event.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN) {
                    downX = lastX = event.getRawX();
                    downY = lastY = event.getRawY();
                    moved = false;
                    // Stops parents such as the ScrollView from taking over the gesture, so every
                    // move reaches this view.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    model.runtime.event(id, "pointerdown", pointer(event));
                } else if (action == MotionEvent.ACTION_MOVE) {
                    moved |= Math.hypot(event.getRawX() - downX, event.getRawY() - downY) > dp(4);
                    model.runtime.event(id, "pointermove", pointer(event));
                } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    model.runtime.event(id, action == MotionEvent.ACTION_UP ? "pointerup" : "pointercancel", pointer(event));
                    if (action == MotionEvent.ACTION_UP) performClick();
                }
                // Updated after sending, so movementX is the change since the previous event.
                lastX = event.getRawX();
                lastY = event.getRawY();
            } catch (Exception ignored) {}
            // Always consumes the event so that later events in the gesture keep arriving.
            return true;
        }

        @Override
        public boolean performClick() {
            super.performClick();
            return true;
        }
    }

    public LinearLayout column() {
        var value = new LinearLayout(activity);
        value.setOrientation(LinearLayout.VERTICAL);
        return value;
    }

    /**
     * Resets to a blank state: players are released, and the snapshot and page key are forgotten
     * so the next render counts as a new page. A title is then shown in the content area.
     */
    public void loading() {
        for (View child : views.values()) if (child instanceof MediaBox media) media.texture.release();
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
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) shell.setRenderEffect(null);
        setBackgroundColor(0xff111113);
        TextView title = text("Quick Video", 24, true);
        title.setTextColor(0xffe4eeee);
        title.setPadding(dp(20), dp(24), dp(20), dp(24));
        content.addView(title);
    }

    /**
     * If a page is already shown, it stays and a toast is shown; otherwise the content is replaced
     * by a message that reloads on tap.
     */
    public void failure() {
        if (last != null) {
            Toast.makeText(activity, "操作未完成，请重试", Toast.LENGTH_LONG).show();
            return;
        }
        TextView value = text("页面未能完成加载，点击重试", 20, true);
        value.setTextColor(0xffe4eeee);
        value.setPadding(dp(20), dp(32), dp(20), dp(32));
        value.setOnClickListener(v -> model.reload());
        attach(content, value);
    }

    public void render(JSONObject next) {
        // Hidden models skip rendering entirely; onSizeChanged re-renders last when the size
        // changes.
        if (!model.visible()) return;
        long started = SystemClock.uptimeMillis();
        // Compares against the size recorded at the end of the previous render.
        resizeStyles = styledWidth != getWidth() || styledHeight != getHeight();
        // last is set before the root check, so a snapshot without a root still counts as rendered
        // for failure and closeModal.
        last = next;
        setBackgroundColor(next.optString("theme").equals("light") ? 0xfff5f5f7 : 0xff111113);
        applying = true;
        // The finally block clears applying and records timing even on the early return when root
        // is missing.
        try {
        JSONObject root = next.optJSONObject("root");
        if (root == null) return;
        live = new HashSet<>();
        var dialog = findAttr(root, "role", "dialog");
        // Taken from the previous modalId, so the blur is toggled only when a dialog appears or
        // disappears.
        boolean hadDialog = modalId != 0;
        var dialogView = dialog == null ? null : node(dialog, true);
        if (dialogView == null) dialog = null;
        modalId = dialog == null ? 0 : dialog.optInt("id");
        List<JSONObject> fixedNodes = new ArrayList<>();
        fixedIds.clear();
        // Fixed nodes are collected before the content pass so fixedIds is ready when node()
        // decides what to skip.
        findFixed(root, fixedNodes);
        for (var fixedNode : fixedNodes) fixedIds.add(fixedNode.optInt("id"));
        var unified = findAttr(root, "class", "unified-solution-toolbar");
        // The toolbar moves to the sticky bar only when its own position is sticky; otherwise it
        // stays in the content.
        if (unified != null && !unified.optJSONObject("style").optString("position").equals("sticky")) unified = null;
        if (unified != null) fixedIds.add(unified.optInt("id"));
        attach(sticky, unified == null ? null : node(unified, true));
        String nextPage = next.optString("path");
        boolean samePage = pageKey.equals(nextPage);
        pageKey = nextPage;
        // This non-fixed pass skips the modal, fixed ids, backdrops and the popup node; those are
        // rendered by the fixed passes.
        attach(content, node(root, false));
        List<View> fixedChildren = new ArrayList<>();
        for (var fixedNode : fixedNodes) {
            var child = node(fixedNode, true);
            if (child != null) fixedChildren.add(child);
        }
        reconcile(fixed, fixedChildren);
        if (dialog != null) {
            overlay.setVisibility(VISIBLE);
            JSONObject style = dialog.optJSONObject("style");
            // Insets come from the popup container's padding, each defaulting to 12dp.
            JSONObject popupStyle = findAttr(root, "class", "video-history-detail") == null ? new JSONObject() : findAttr(root, "class", "video-history-detail").optJSONObject("style");
            int side = css.px(popupStyle, "padding-left", getWidth(), dp(12));
            int side2 = css.px(popupStyle, "padding-right", getWidth(), dp(12));
            int vertical = css.px(popupStyle, "padding-top", getWidth(), dp(12));
            int bottom = css.px(popupStyle, "padding-bottom", getWidth(), dp(12));
            // For example, a 1080 px width with 36 px on each side leaves 1008. The width is that
            // value or the dialog's css width, then clamped by max-width.
            int available = Math.max(1, getWidth() - side - side2);
            int width = Math.min(available, css.px(style, "width", available, available));
            width = Math.min(width, css.px(style, "max-width", available, width));
            int maxHeight = Math.min(getHeight() - vertical - bottom, css.px(style, "max-height", getHeight(), getHeight() - vertical - bottom));
            var child = dialogView;
            // Measuring at the exact width with unbounded height gives the dialog's natural
            // height, and maxHeight then shrinks to it so short dialogs are not stretched.
            child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            maxHeight = Math.min(maxHeight, child.getMeasuredHeight());
            // align-items end or flex-end on the popup puts the dialog at the bottom, using its
            // bottom padding as a margin; otherwise the dialog is centred.
            boolean bottomDialog = popupStyle.optString("align-items").matches("end|flex-end");
            var frame = new FrameLayout.LayoutParams(width, Math.max(1, maxHeight), Gravity.CENTER_HORIZONTAL | (bottomDialog ? Gravity.BOTTOM : Gravity.CENTER_VERTICAL));
            frame.bottomMargin = bottomDialog ? bottom : 0;
            modalScroll.setLayoutParams(frame);
            css.apply(modalScroll, style);
            // Padding is reset after css.apply, so any padding in the dialog style is dropped from
            // the scroll container.
            modalScroll.setPadding(0, 0, 0, 0);
            attach(modalScroll, child);
        } else {
            overlay.setVisibility(GONE);
            modalScroll.removeAllViews();
        }
        // Blur needs RenderEffect, which is available from Android S, and it is only changed when
        // dialog presence flips.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && hadDialog != (dialog != null)) shell.setRenderEffect(dialog == null ? null : RenderEffect.createBlurEffect(dp(12), dp(12), Shader.TileMode.CLAMP));
        overlay.setBackgroundColor(0x7a0c0d10);
        // Raises the overlay again if another child has become the last one, keeping it on top.
        if (getChildAt(getChildCount() - 1) != overlay) overlay.bringToFront();
        // Drops views whose ids were not reached in this render, releasing their players and
        // definitions.
        for (var it = views.entrySet().iterator(); it.hasNext(); ) {
            var entry = it.next();
            if (!live.contains(entry.getKey())) {
                if (entry.getValue() instanceof MediaBox media) media.texture.release();
                definitions.remove(entry.getValue());
                it.remove();
            }
        }
        // On a new page the view scrolls to the top and the content fades from 0.85 to 1 over 150
        // ms.
        if (!samePage) {
            scroll.scrollTo(0, 0);
            content.animate().cancel();
            content.setAlpha(.85f);
            content.animate().alpha(1).setDuration(150).start();
        }
        String anchor = Uri.parse(model.path).getFragment();
        // Scrolling to the fragment is posted so that it runs after layout, when target positions
        // are known.
        if (!samePage && anchor != null) post(() -> anchor(anchor));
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
     * Builds or updates the view for one node and returns null when the node renders nothing, in
     * which case the parent leaves it out. fixedPass is true for fixed, sticky and dialog roots
     * and all their descendants.
     */
    public View node(JSONObject item, boolean fixedPass) {
        if (item == null) return null;
        int id = item.optInt("id");
        String type = item.optString("type");
        JSONObject attrs = item.optJSONObject("attrs"), style = item.optJSONObject("style");
        if (attrs == null) attrs = new JSONObject();
        if (style == null) style = new JSONObject();
        String className = attrs.optString("class");
        if (type.equals("#text") && item.optString("text").trim().isEmpty()) return null;
        if (style.optString("display").equals("none") || style.optString("visibility").equals("hidden")) return null;
        // In the content pass these nodes are skipped because a fixed pass renders them.
        if (!fixedPass && (id == modalId || fixedIds.contains(id) || className.endsWith("-backdrop") || className.equals("video-history-detail"))) return null;
        if (type.equals("input") && attrs.optString("type").equals("hidden")) return null;
        boolean field = type.equals("input") || type.equals("textarea");
        boolean clickable = type.matches("button|a|summary|label");
        boolean check = field && attrs.optString("type").matches("checkbox|radio");
        // Text nodes and elements holding only inline content are drawn as one styled TextView.
        boolean textLeaf = type.equals("#text") || !field && !type.matches("select|svg|img|video")
            && item.optJSONArray("children") != null && item.optJSONArray("children").length() > 0
            && inlineContent(item) && (!style.optString("display").matches("grid|flex|inline-flex|inline-grid") || !elementChildren(item));
        // A cached view whose kind no longer matches (text versus container) is discarded and
        // rebuilt. Fields, selects, SVG, images, video and the indicator are reused whatever they
        // contain.
        View view = views.get(id);
        if (view != null && !(view instanceof JobIndicator) && !field && !type.matches("select|svg|img|video") && (textLeaf ? !(view instanceof TextView) : !(view instanceof ShortVideoLayout))) {
            definitions.remove(view);
            view = null;
        }
        // The id is marked live before the view is built, so the prune step keeps it.
        live.add(id);
        if (view == null) {
            if (check) {
                var checkBox = new CheckBox(activity);
                view = checkBox;
                checkBox.setButtonTintList(ColorStateList.valueOf(BLUE));
                checkBox.setOnCheckedChangeListener((button, checked) -> {
                    if (!applying) send(id, "change", "checked", checked);
                });
            } else if (field && attrs.optString("type").equals("range")) {
                var seek = new SeekBar(activity);
                view = seek;
                seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
                        // fromUser is true only for touches, and the value is offset by the
                        // current min; for example, min 10 and progress 5 send "15".
                        if (fromUser && !applying) send(id, "input", "value", String.valueOf(progress + rangeMin(id)));
                    }
                    public void onStartTrackingTouch(SeekBar s) {}
                    public void onStopTrackingTouch(SeekBar s) {
                        // change fires on release without the applying check, since releasing the
                        // thumb is always a user action.
                        send(id, "change", "value", String.valueOf(s.getProgress() + rangeMin(id)));
                    }
                });
            } else if (field) {
                var edit = new EditText(activity);
                view = edit;
                edit.setTextColor(INK);
                edit.setHintTextColor(MUTED);
                edit.setSingleLine(!type.equals("textarea"));
                edit.setGravity(Gravity.START | Gravity.TOP);
                String input = attrs.optString("type");
                edit.setInputType(input.equals("number") ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                    : input.equals("email") ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                    : input.equals("password") ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
                    : type.equals("textarea") ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE : InputType.TYPE_CLASS_TEXT);
                // Gaining focus sends focus; losing it sends change with the current text, then
                // blur and focusout.
                view.setOnFocusChangeListener((v, has) -> {
                    if (applying) return;
                    if (has) model.runtime.event(id, "focus", null);
                    else {
                        send(id, "change", "value", edit.getText().toString());
                        model.runtime.event(id, "blur", null);
                        model.runtime.event(id, "focusout", null);
                    }
                });
                edit.addTextChangedListener(new TextWatcher() {
                    public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
                    public void onTextChanged(CharSequence s, int a, int b, int c) {
                        if (!applying) send(id, "input", "value", s.toString());
                    }
                    public void afterTextChanged(Editable s) {}
                });
            } else if (type.equals("select")) {
                var spinner = new Spinner(activity);
                view = spinner;
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> p, View v, int position, long rowId) {
                        // The definition is looked up at selection time, so it reflects the
                        // options of the latest render.
                        JSONObject def = definitions.get(spinner);
                        if (applying || def == null) return;
                        JSONArray values = def.optJSONArray("options");
                        JSONObject option = values == null ? null : values.optJSONObject(position);
                        // An event is sent only when the chosen option differs from the current
                        // value and is not disabled. position indexes the options array, which
                        // matches the adapter's order.
                        if (option != null && !option.optString("value").equals(def.optString("value")) && !option.optBoolean("disabled")) send(id, "change", "value", option.optString("value"));
                    }
                    public void onNothingSelected(AdapterView<?> p) {}
                });
            }
            else if (type.equals("video")) view = new MediaBox(id, attrs.has("controls"));
            else if (attrs.optString("id").equals("videoBackgroundIndicator")) view = new JobIndicator(id);
            else if (type.equals("img")) {
                ImageView image = new ImageView(activity);
                view = image;
                image.setAdjustViewBounds(true);
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            } else if (textLeaf) view = text("", 16, false);
            else if (type.equals("svg")) view = new ImageView(activity);
            else view = new ShortVideoLayout(this);
            views.put(id, view);
            // The tag carries the node id on every created view.
            view.setTag("short-video-node-" + id);
            if (clickable) {
                view.setOnClickListener(v -> click(id));
                view.setFocusable(true);
            }
        }
        JSONObject previous = definitions.get(view);
        // Style is reapplied on a resize, on a new view, on a style change, or when the disabled
        // state flips.
        boolean styleChanged = resizeStyles || previous == null || !same(previous.optJSONObject("style"), style)
            || view.isEnabled() != !attrs.has("disabled");
        // Recorded before styling so adapter callbacks see the current definition.
        definitions.put(view, item);
        view.setEnabled(!attrs.has("disabled"));
        view.setContentDescription(attrs.optString("aria-label", null));
        if (styleChanged) css.apply(view, style);
        // The indicator takes only the common attributes and style, with no content update.
        if (view instanceof JobIndicator) return view;
        if (view instanceof MediaBox media) media.texture.configure(item.optJSONObject("media"));
        else if (view instanceof SeekBar seek) {
            int min = attrs.optInt("min", 0);
            // With min 20, max 80 and value 50, max becomes 60 and progress 30. The Math.max calls
            // keep max at least 1 and progress at least 0.
            seek.setMax(Math.max(1, attrs.optInt("max", 100) - min));
            seek.setProgress(Math.max(0, item.optInt("value") - min));
        } else if (view instanceof CheckBox checkBox) checkBox.setChecked(item.optBoolean("checked"));
        else if (view instanceof EditText edit) {
            edit.setHint(attrs.optString("placeholder"));
            edit.setFocusable(!attrs.has("readonly") && !attrs.has("disabled"));
            String value = item.optString("value");
            // The text is not overwritten while focused, so typing and the cursor are not
            // disturbed; the write happens under applying, so the watcher does not echo it.
            if (!edit.hasFocus() && !edit.getText().toString().equals(value)) edit.setText(value);
            edit.setGravity(Gravity.START | Gravity.TOP);
            if (attrs.has("maxlength")) try { edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(Integer.parseInt(attrs.optString("maxlength")))}); } catch (Exception ignored) {}
        } else if (view instanceof Spinner spinner) {
            JSONArray values = item.optJSONArray("options");
            if (values == null) values = new JSONArray();
            // The adapter is rebuilt only when the options JSON text differs from the previous
            // render.
            if (previous == null || !values.toString().equals(String.valueOf(previous.optJSONArray("options")))) {
                List<String> labels = new ArrayList<>();
                for (int i = 0; i < values.length(); i++) labels.add(values.optJSONObject(i).optString("label"));
                ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, labels) {
                    @Override
                    public View getDropDownView(int position, View convert, ViewGroup parent) {
                        TextView label = (TextView) super.getDropDownView(position, convert, parent);
                        label.setTextColor(INK);
                        label.setTextSize(16);
                        label.setBackgroundColor(Color.WHITE);
                        label.setPadding(dp(16), dp(12), dp(16), dp(12));
                        return label;
                    }
                    @Override
                    public View getView(int position, View convert, ViewGroup parent) {
                        TextView label = (TextView) super.getView(position, convert, parent);
                        JSONObject def = definitions.get(spinner);
                        label.setTextColor(INK);
                        // The closed spinner's text size follows the node's current font-size,
                        // defaulting to 14.
                        label.setTextSize(def == null ? 14 : css.length(def.optJSONObject("style").optString("font-size", "14px"), css.width(), 14));
                        label.setPadding(0, 0, 0, 0);
                        return label;
                    }
                };
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner.setAdapter(adapter);
            }
            // Selects the matching option without animation, and only if it is not already
            // selected; with no match the selection is left unchanged.
            for (int i = 0; i < values.length(); i++) if (values.optJSONObject(i).optString("value").equals(item.optString("value")) && spinner.getSelectedItemPosition() != i) spinner.setSelection(i, false);
        } else if (view instanceof TextView label) {
            // Rich text is rebuilt only when the item changed or the view was resized.
            if (resizeStyles || !same(previous, item)) label.setText(css.rich(item));
        } else if (view instanceof ImageView image && type.equals("img")) {
            String source = attrs.optString("src");
            // The bitmap is reloaded only when src changes.
            if (previous == null || !source.equals(previous.optJSONObject("attrs").optString("src"))) loadImage(image, source);
        } else if (view instanceof ImageView image) {
            // SVG markup comes from the item's svg field and is reparsed only when it changes; a
            // parse failure leaves the previous drawable.
            if (previous == null || !item.optString("svg").equals(previous.optString("svg"))) try {
                image.setImageDrawable(new PictureDrawable(SVG.getFromString(item.optString("svg")).renderToPicture()));
            } catch (Exception ignored) {}
        } else if (view instanceof ShortVideoLayout parent) {
            // The layout reads this style when it measures and places children.
            parent.style = style;
            List<View> children = new ArrayList<>();
            JSONArray values = item.optJSONArray("children");
            if (values != null) for (int i = 0; i < values.length(); i++) {
                JSONObject child = values.optJSONObject(i);
                // A closed details element renders only its summary children.
                if (!type.equals("details") || attrs.has("open") || child.optString("type").equals("summary")) {
                    View rendered = node(child, fixedPass);
                    if (rendered != null) children.add(rendered);
                }
            }
            reconcile(parent, children);
            // Style changes need a new layout; child changes already trigger one through
            // reconcile.
            if (styleChanged) parent.requestLayout();
        }
        return view;
    }

    /**
     * Collects position-fixed nodes without descending into them, since their descendants render
     * inside them. It also stops at dialogs, backdrops and the popup node, which have their own
     * handling.
     */
    public void findFixed(JSONObject item, List<JSONObject> value) {
        if (item == null) return;
        JSONObject attrs = item.optJSONObject("attrs"), style = item.optJSONObject("style");
        if (attrs != null && (attrs.optString("role").equals("dialog") || attrs.optString("class").equals("video-history-detail") || attrs.optString("class").endsWith("-backdrop"))) return;
        if (style != null && style.optString("position").equals("fixed")) {
            value.add(item);
            return;
        }
        JSONArray children = item.optJSONArray("children");
        if (children != null) for (int i = 0; i < children.length(); i++) findFixed(children.optJSONObject(i), value);
    }

    /**
     * True when every descendant is text, br or inline, so the whole subtree fits in one TextView.
     * Block element types, or a display of grid, flex or block, anywhere below make it false; no
     * children gives true.
     */
    public boolean inlineContent(JSONObject item) {
        JSONArray children = item.optJSONArray("children");
        if (children == null) return true;
        for (int i = 0; i < children.length(); i++) {
            JSONObject child = children.optJSONObject(i);
            JSONObject childStyle = child.optJSONObject("style");
            String type = child.optString("type");
            if (type.equals("#text") || type.equals("br")) continue;
            if (type.matches("input|textarea|select|button|a|div|p|section|article|header|footer")) return false;
            if (childStyle != null && childStyle.optString("display").matches("grid|flex|block")) return false;
            if (!inlineContent(child)) return false;
        }
        return true;
    }

    /**
     * True when any direct child is an element other than text or br.
     */
    public boolean elementChildren(JSONObject item) {
        JSONArray children = item.optJSONArray("children");
        if (children != null) for (int i = 0; i < children.length(); i++) if (!children.optJSONObject(i).optString("type").matches("#text|br")) return true;
        return false;
    }

    /**
     * Finds the first rendered node in the scrolling content whose id attribute matches and
     * smooth-scrolls the content so its top edge is at the top. Nothing happens when no node
     * matches.
     */
    public void anchor(String id) {
        for (var entry : definitions.entrySet()) {
            JSONObject attrs = entry.getValue().optJSONObject("attrs");
            if (attrs != null && attrs.optString("id").equals(id) && inScroll(entry.getKey())) {
                View target = entry.getKey();
                Rect rect = new Rect(0, 0, target.getWidth(), target.getHeight());
                scroll.offsetDescendantRectToMyCoords(target, rect);
                scroll.smoothScrollTo(0, scroll.getScrollY() + rect.top);
                break;
            }
        }
    }

    private boolean inScroll(View view) {
        for (ViewParent parent = view.getParent(); parent != null; parent = parent.getParent()) if (parent == scroll) return true;
        return false;
    }

    /**
     * Clearing focus first fires the editor's focus listener, which sends change and blur with the
     * latest text, so the script sees the final value before the click. The soft keyboard is
     * hidden as well.
     */
    public void click(int id) {
        View focused = findFocus();
        if (focused instanceof EditText) {
            focused.clearFocus();
            ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getWindowToken(), 0);
        }
        model.runtime.event(id, "click", null);
    }

    /**
     * Editors also report their selection range. Any failure drops the event silently.
     */
    public void send(int id, String event, String property, Object value) {
        try {
            JSONObject payload = new JSONObject().put(property, value);
            View target = views.get(id);
            if (target instanceof EditText edit) payload.put("selectionStart", edit.getSelectionStart()).put("selectionEnd", edit.getSelectionEnd());
            model.runtime.event(id, event, payload);
        } catch (Exception ignored) {}
    }

    /**
     * Reads min from the node's latest definition, or 0 when the node has no definition.
     */
    public int rangeMin(int id) {
        JSONObject def = definitions.get(views.get(id));
        return def == null ? 0 : def.optJSONObject("attrs").optInt("min", 0);
    }

    /**
     * radius is in dp and is converted to pixels.
     */
    public GradientDrawable fill(int color, int radius) {
        var value = new GradientDrawable();
        value.setColor(color);
        value.setCornerRadius(dp(radius));
        return value;
    }

    public TextView text(String value, float size, boolean bold) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(INK);
        // Turning off font padding keeps text boxes close to their CSS line box.
        view.setIncludeFontPadding(false);
        view.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
        return view;
    }

    /**
     * The source is stored as the tag before decoding on the network executor. inSampleSize 2
     * halves each dimension, a quarter of the pixels, and the result is posted to the UI thread.
     */
    public void loadImage(ImageView image, String source) {
        image.setTag(source);
        model.runtime.network.execute(() -> {
            try {
                Bitmap bitmap;
                try (InputStream input = model.mediaInput(source)) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 2;
                    bitmap = BitmapFactory.decodeStream(input, null, options);
                }
                // The tag check drops bitmaps for images whose source changed meanwhile.
                model.runtime.ui.post(() -> { if (source.equals(image.getTag())) image.setImageBitmap(bitmap); });
            } catch (Exception ignored) {}
        });
    }

    public int dp(float value) {
        return model.flow.dp(value);
    }

    public void pauseMedia() {
        for (View child : views.values()) if (child instanceof MediaBox media) media.texture.background();
    }

    public void resumeMedia() {
        for (View child : views.values()) if (child instanceof MediaBox media) media.texture.resume();
    }

    /**
     * Reports the viewport in CSS pixels only when it changes; for example, 1080x2340 at density 3
     * gives 360x780. The last snapshot is always re-rendered, so resizeStyles picks up the new
     * size.
     */
    @Override
    public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        int cssWidth = Math.round(width / css.density()), cssHeight = Math.round(height / css.density());
        if (cssWidth > 0 && cssHeight > 0 && (viewportWidth != cssWidth || viewportHeight != cssHeight)) {
            viewportWidth = cssWidth;
            viewportHeight = cssHeight;
            model.runtime.evaluate("__viewport(" + cssWidth + "," + cssHeight + ")");
        }
        if (last != null) post(() -> render(last));
    }

    /**
     * focus moves focus to the node. scroll brings the node's rectangle on screen, or, when the id
     * is unknown, scrolls the content to y treated as dp.
     */
    public void command(String name, JSONObject argument) {
        View view = views.get(argument.optInt("id"));
        if (name.equals("focus") && view != null) view.requestFocus();
        else if (name.equals("scroll")) {
            if (view != null) view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), false);
            else scroll.smoothScrollTo(0, dp(argument.optInt("y")));
        }
    }

    /**
     * Returns true only when a dialog is showing and a close button was found and clicked; false
     * lets the caller handle back itself.
     */
    public boolean closeModal() {
        if (modalId == 0 || overlay.getVisibility() != VISIBLE) return false;
        JSONObject dialog = findAttr(last.optJSONObject("root"), "role", "dialog");
        JSONObject close = dialog == null ? null : findClosing(dialog);
        if (close == null) return false;
        model.runtime.event(close.optInt("id"), "click", null);
        return true;
    }

    /**
     * Joins all text under a node in document order, with br as a newline.
     */
    public static String copy(JSONObject node) {
        if (node.optString("type").equals("#text")) return node.optString("text");
        if (node.optString("type").equals("br")) return "\n";
        StringBuilder value = new StringBuilder();
        JSONArray children = node.optJSONArray("children");
        if (children != null) for (int i = 0; i < children.length(); i++) value.append(copy(children.optJSONObject(i)));
        return value.toString();
    }
}
