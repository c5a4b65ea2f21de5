/*
 * Plays a video from the app's assets on a TextureView, center-cropped to fill the view, and shows
 * timed captions parsed from a subtitle asset. open resets state and loads cues, and playback
 * starts once the surface texture exists; prepare builds a MediaPlayer asynchronously, and its
 * listeners update shared flags and report through Events. A self-reposting Runnable on the main
 * looper polls the caption for the current position every 50 ms while playing. Old players are
 * released on a background thread, and prepare is retried on the main thread once each release
 * finishes.
 */
package com.rallefen.android.validation;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.TextureView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class LocalCardVideo extends TextureView implements TextureView.SurfaceTextureListener {
    /**
     * A single daemon thread runs releases one at a time, off the main thread, and never keeps the
     * process alive.
     */
    private static final ExecutorService RELEASE =
            Executors.newSingleThreadExecutor(r -> {
                Thread thread = new Thread(r, "AOE-card-media-release");
                thread.setDaemon(true);
                return thread;
            });
    /**
     * changed follows state changes, caption receives the current cue text or "" to clear it, and
     * frame fires for each rendered frame after rendering has started.
     */
    public interface Events {
        void changed();
        void caption(String text);
        void frame();
    }

    /**
     * Times are milliseconds and the range is half-open: a cue shows while start <= position <
     * end.
     */
    public record Cue(long start, long end, String text) {}

    final Events events;
    final Handler handler = new Handler(Looper.getMainLooper());
    final ArrayList<Cue> cues = new ArrayList<>();
    String asset = "";
    MediaPlayer player;
    Surface surface;
    boolean prepared;
    boolean paused;
    boolean muted;
    boolean ended;
    boolean firstFrameReady;
    boolean closed;
    int videoWidth;
    int videoHeight;
    /**
     * Playback position in ms that survives a player release and is restored by a seek once the
     * next player is prepared.
     */
    int savedPosition;
    int decodedFrames;
    // Number of players still being released in the background; preparing waits until it drops to zero.
    int retiring;
    String error = "";
    // Bumped on every prepare/release so callbacks from stale players are ignored.
    long generation;

    public LocalCardVideo(Context context, Events events) {
        super(context);
        this.events = events;
        setOpaque(false);
        setSurfaceTextureListener(this);
        setTag("card-video");
    }

    /**
     * Strips a byte-order mark and carriage returns so CRLF text matches, then takes each "start
     * --> end" line plus its body up to a blank line or end of text, removing tags like <i>; for
     * example "00:00:01.000 --> 00:00:02.500\nHi" yields Cue(1000, 2500, "Hi").
     */
    public static List<Cue> parse(String text) {
        ArrayList<Cue> result = new ArrayList<>();
        String source = text.replace("\ufeff", "").replace("\r", "");
        Pattern timing = Pattern.compile(
                "(?m)^([\\d:.,]+)\\s+-->\\s+([\\d:.,]+)[^\\n]*\\n"
                        + "([\\s\\S]*?)(?=\\n\\s*\\n|\\z)");
        Matcher matcher = timing.matcher(source);
        while (matcher.find()) {
            try {
                long start = time(matcher.group(1));
                long end = time(matcher.group(2));
                String body = matcher.group(3).replaceAll("<[^>]*>", "").trim();
                // Cues with end <= start could never match in syncCaption, so they are dropped, as
                // are cues whose times throw NumberFormatException.
                if (end > start) {
                    result.add(new Cue(start, end, body));
                }
            } catch (NumberFormatException ignored) {
            }
        }
        return result;
    }

    /**
     * Folds colon-separated fields in base 60 and accepts a comma as the decimal mark:
     * "01:02:03,5" gives 3723.5 s, so 3723500 ms. An empty field, as in "1::2", makes parseDouble
     * throw.
     */
    public static long time(String value) {
        String[] parts = value.replace(',', '.').split(":");
        double seconds = 0;
        for (String part : parts) {
            seconds = seconds * 60 + Double.parseDouble(part);
        }
        return Math.round(seconds * 1000);
    }

    public void open(String videoAsset, String captionAsset) {
        releasePlayer();
        closed = false;
        asset = videoAsset;
        error = "";
        // muted is reset too, so every open starts with sound.
        prepared = paused = muted = ended = false;
        savedPosition = 0;
        decodedFrames = 0;
        cues.clear();
        if (!captionAsset.isEmpty()) {
            // If the captions fail to load, cues stay empty and an error is recorded, but the
            // video still plays.
            try (var input = getContext().getAssets().open(captionAsset)) {
                cues.addAll(parse(ApiClient.read(input, 256 * 1024)));
            } catch (Exception ignored) {
                error = "字幕暂不可用";
            }
        }
        events.caption("");
        // If the surface is not ready yet, onSurfaceTextureAvailable calls prepare later.
        if (isAvailable()) prepare();
    }

    public void close() {
        // closed stops prepare and resume, including the prepare retried after a background
        // release.
        closed = true;
        asset = "";
        releasePlayer();
        events.caption("");
    }

    public void pause() {
        paused = true;
        // The position is saved before pausing so it survives a later release of the player.
        savedPosition = position();
        handler.removeCallbacks(captions);
        try { if (prepared && player.isPlaying()) player.pause(); } catch (IllegalStateException ignored) {}
    }

    public void resume() {
        if (closed) return;
        paused = false;
        // A released player is rebuilt; its prepared listener then seeks to savedPosition and
        // starts playback.
        if (player == null) prepare();
        else if (prepared && !ended) {
            player.start();
            handler.removeCallbacks(captions);
            handler.post(captions);
        }
    }

    public void toggleSound() {
        muted = !muted;
        // After the end, the toggle acts as a replay: ended is cleared, sound is forced on
        // whatever the toggle gave, and playback seeks to 0.
        if (ended) {
            ended = false;
            muted = false;
            savedPosition = 0;
            if (prepared) player.seekTo(0, MediaPlayer.SEEK_CLOSEST);
        }
        if (prepared && player != null) {
            float value = muted ? 0 : 1;
            player.setVolume(value, value);
            // This restarts a player that stopped at completion.
            if (!paused && !player.isPlaying()) player.start();
        }
        handler.removeCallbacks(captions);
        if (!paused) handler.post(captions);
        events.changed();
    }

    public int position() {
        // Falls back to savedPosition while no player is prepared or when the player is in an
        // illegal state.
        try { return prepared && player != null ? player.getCurrentPosition() : savedPosition; }
        catch (IllegalStateException ignored) { return savedPosition; }
    }

    public void crop() {
        if (videoWidth <= 0 || videoHeight <= 0 || getWidth() == 0 || getHeight() == 0) return;
        // Taking the larger ratio makes the video cover the view. For a 1080x1920 view and a
        // 1920x1080 video, scale is about 1.78, giving x factor 3.16 and y factor 1.0 about the
        // center, so the sides are cut off.
        float scale = Math.max((float) getWidth() / videoWidth, (float) getHeight() / videoHeight);
        Matrix matrix = new Matrix();
        matrix.setScale(videoWidth * scale / getWidth(), videoHeight * scale / getHeight(),
                getWidth() / 2f, getHeight() / 2f);
        setTransform(matrix);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        prepare();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
        crop();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        // The position is saved before release so the next prepare resumes there.
        savedPosition = position();
        releasePlayer();
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
        // Frames count only after the player has reported that rendering started.
        if (prepared && firstFrameReady) {
            decodedFrames++;
            events.frame();
        }
    }

    public void prepare() {
        // Only one player exists at a time, and none is created while old ones are still being
        // released.
        if (closed || asset.isEmpty() || player != null || retiring > 0 || !isAvailable()) return;
        // Every listener compares its captured token with generation, so a listener from a
        // released player does nothing.
        long token = ++generation;
        firstFrameReady = false;
        try {
            surface = new Surface(getSurfaceTexture());
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE).build());
            try (var file = getContext().getAssets().openFd(asset)) {
                player.setDataSource(file.getFileDescriptor(), file.getStartOffset(),
                        file.getLength());
            }
            player.setSurface(surface);
            player.setLooping(false);
            float value = muted ? 0 : 1;
            player.setVolume(value, value);
            player.setOnVideoSizeChangedListener((next, width, height) -> {
                if (token != generation) return;
                videoWidth = width;
                videoHeight = height;
                crop();
            });
            player.setOnInfoListener((next, what, extra) -> {
                if (token == generation && what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                    firstFrameReady = true;
                }
                // Returning false marks the info as not handled.
                return false;
            });
            player.setOnPreparedListener(next -> {
                if (token != generation || closed) return;
                prepared = true;
                float volume = muted ? 0 : 1;
                next.setVolume(volume, volume);
                videoWidth = next.getVideoWidth();
                videoHeight = next.getVideoHeight();
                crop();
                if (savedPosition > 0) {
                    next.seekTo(savedPosition, MediaPlayer.SEEK_CLOSEST);
                }
                // Captions are posted even when paused, so the caption for the restored position
                // shows once; the runnable reposts only while playing.
                if (!paused && !ended) next.start();
                handler.removeCallbacks(captions);
                handler.post(captions);
                events.changed();
            });
            player.setOnSeekCompleteListener(next -> {
                if (token == generation) syncCaption();
            });
            player.setOnCompletionListener(next -> {
                if (token != generation) return;
                ended = true;
                handler.removeCallbacks(captions);
                events.caption("");
                events.changed();
            });
            player.setOnErrorListener((next, what, extra) -> {
                // Returning true marks the error as handled, so the completion listener is not
                // called for it.
                if (token != generation) return true;
                error = "视频暂不可用";
                prepared = false;
                handler.removeCallbacks(captions);
                events.caption("");
                events.changed();
                return true;
            });
            player.prepareAsync();
        } catch (Exception ignored) {
            // A failure partway through setup releases whatever player and surface were already
            // created.
            releasePlayer();
            // The asset is cleared so the retry after the release does not repeat the failure.
            asset = "";
            error = "视频暂不可用";
            events.changed();
        }
    }

    public void releasePlayer() {
        // Incrementing generation first makes every in-flight callback stale; the fields are
        // cleared at once so a later prepare may build a new player.
        generation++;
        handler.removeCallbacks(captions);
        MediaPlayer oldPlayer = player;
        Surface oldSurface = surface;
        player = null;
        surface = null;
        prepared = false;
        if (oldPlayer != null) {
            oldPlayer.setOnPreparedListener(null);
            oldPlayer.setOnCompletionListener(null);
            oldPlayer.setOnErrorListener(null);
        }
        if (oldPlayer != null || oldSurface != null) {
            retiring++;
            RELEASE.execute(() -> {
                try {
                    if (oldPlayer != null) oldPlayer.release();
                } finally {
                    if (oldSurface != null) oldSurface.release();
                    // Posting the completion back to the main looper keeps every change to
                    // retiring on the main thread.
                    handler.post(this::onReleaseDone);
                }
            });
        }
    }

    private void onReleaseDone() {
        retiring--;
        // prepare checks closed, asset, retiring and availability itself, so this retry runs only
        // when playback is still wanted.
        prepare();
    }

    public void syncCaption() {
        long current = position();
        String text = "";
        // The first cue that contains the position wins; "" clears the caption when none does.
        for (Cue cue : cues) {
            if (current >= cue.start() && current < cue.end()) {
                text = cue.text();
                break;
            }
        }
        events.caption(text);
    }

    final Runnable captions = new Runnable() {
        @Override
        public void run() {
            // Polling stops once the view is closed or the player is released, and when playback
            // pauses or ends.
            if (closed || player == null) return;
            syncCaption();
            if (!paused && !ended) handler.postDelayed(this, 50);
        }
    };
}
