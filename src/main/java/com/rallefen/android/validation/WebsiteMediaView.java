/*
 * Shows one media slot of a website template as a poster image; for video items it adds a muted
 * player drawn on a TextureView, created only while the view is visible. visibility() drives the
 * view: it loads or drops the poster as the view enters or leaves the screen, and for videos it
 * adds a texture whose surface callback resolves the source on the model's worker and then builds
 * and prepares a MediaPlayer. Background results return through post() with a counter
 * (imageGeneration for posters, generation for playback), and results from superseded work are
 * dropped. stop() tears playback down and keeps the position, replace() reloads the slot's source,
 * and release() disposes of the view.
 */
package com.rallefen.android.validation;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONObject;

final class WebsiteMediaView extends FrameLayout implements TextureView.SurfaceTextureListener {
    final WebsiteBuilderView host;
    final WebsiteBuilder model;
    final String slot;
    final JSONObject item;
    final ImageView poster;
    final TextView toggle;
    TextureView texture;
    MediaPlayer player;
    Surface surface;
    String source;
    /**
     * Bumped by every surface setup and every stop; a source or prepare callback whose captured
     * value differs is ignored.
     */
    int generation;
    int imageGeneration;
    boolean active;
    boolean prepared;
    boolean released;
    boolean loaded;
    /**
     * While true, visibility() stops playback instead of starting it; errors set it too, so
     * retrying needs a tap.
     */
    boolean manualPause;
    boolean finished;
    /**
     * Milliseconds saved by stop() and sought to on the next prepare; replace() and a replay after
     * completion reset it to 0.
     */
    int playbackPosition;
    int decodedFrames;

    public WebsiteMediaView(WebsiteBuilderView host, String slot) {
        super(host.getContext());
        this.host = host;
        model = host.model;
        this.slot = slot;
        // item is dereferenced at once below, so the slot must be present in mediaMap.
        item = model.template.mediaMap.get(slot);
        source = model.template.source(model.content, slot);
        setTag("website-" + slot);
        setBackgroundColor(0xff1a1d1b);
        poster = new ImageView(getContext());
        poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
        poster.setContentDescription(item.optString("label", item.optString("kind")));
        addView(poster, new LayoutParams(-1, -1));
        setOnClickListener(view -> {
            // Outside preview a tap opens the slot's media dialog; in preview only video items
            // react, by toggling playback.
            if (!model.preview) host.mediaDialog(slot);
            else if (item.optString("kind").equals("video")) toggle();
        });
        toggle = host.button("▶", "website-play-" + slot, this::toggle);
        toggle.setTextColor(0xffffffff);
        toggle.setBackground(host.shape(0xa6222623, 30));
        toggle.setTextSize(20);
        LayoutParams button = new LayoutParams(host.dp(44), host.dp(44), Gravity.BOTTOM | Gravity.RIGHT);
        button.setMargins(0, 0, host.dp(10), host.dp(10));
        addView(toggle, button);
        toggle.setVisibility(item.optString("kind").equals("video") ? VISIBLE : GONE);
    }

    public final void visibility() {
        if (released) return;
        Rect rect = new Rect();
        // Counts as visible only when the host is shown and in the foreground and more than 40 by
        // 30 dp of this view is on screen.
        boolean visible = host.isShown() && model.visible() && host.foreground
                && getGlobalVisibleRect(rect)
                && rect.width() > host.dp(40)
                && rect.height() > host.dp(30);
        if (visible && !loaded) {
            loaded = true;
            // Videos show their poster field, and other items show the source itself.
            String value = item.optString("kind").equals("video") ? item.optString("poster") : source;
            if (!value.isEmpty()) loadPoster(value);
        }
        if (!visible && loaded) {
            // Invalidates any poster decode still in flight.
            imageGeneration++;
            poster.setImageDrawable(null);
            loaded = false;
        }
        if (!item.optString("kind").equals("video")) return;
        // finished keeps a completed video at rest until toggle() clears it.
        if (visible && !manualPause && !finished) {
            active = true;
            if (texture == null) {
                texture = new TextureView(getContext());
                texture.setOpaque(true);
                texture.setSurfaceTextureListener(this);
                // Index 1 puts the video above the poster at index 0 but below the play button;
                // the player itself is created once the surface is available.
                addView(texture, 1, new LayoutParams(-1, -1));
            } else if (prepared && player != null && !player.isPlaying()) player.start();
        } else stop();
    }

    public final void loadPoster(String value) {
        // The captured value lets showPoster discard this result if the view is hidden, replaced
        // or released first.
        int operation = ++imageGeneration;
        // Before layout the size is 0, and the floor of 1 avoids dividing by zero in the ratio.
        int targetWidth = Math.max(1, getWidth());
        int targetHeight = Math.max(1, getHeight());
        model.assets.worker.execute(() -> {
            Bitmap bitmap = null;
            try {
                byte[] bytes = model.assets.reader.read(value);
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
                if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw new IOException();
                // Center-crop the source to the view's aspect ratio before decoding.
                float targetRatio = targetWidth / (float) targetHeight;
                int cropWidth = bounds.outWidth;
                int cropHeight = bounds.outHeight;
                // Example: a 4000x3000 image in a 400x400 view is wider than the target, so the
                // crop becomes 3000x3000 at left 500, top 0.
                if (cropWidth / (float) cropHeight > targetRatio) {
                    cropWidth = Math.max(1, Math.round(cropHeight * targetRatio));
                } else {
                    cropHeight = Math.max(1, Math.round(cropWidth / targetRatio));
                }
                int left = (bounds.outWidth - cropWidth) / 2;
                int top = (bounds.outHeight - cropHeight) / 2;
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 1;
                // Doubles the sample size while the halved crop still covers the view; for 3000
                // into 400 it goes 1, 2, 4, and stops because 3000/8 = 375 is below 400.
                while (cropWidth / (options.inSampleSize * 2) >= targetWidth
                        && cropHeight / (options.inSampleSize * 2) >= targetHeight) {
                    options.inSampleSize *= 2;
                }
                // Then caps the decoded area at 4,000,000 pixels; for the example, 3000*3000/16 =
                // 562,500 needs no further halving.
                while ((long) cropWidth * cropHeight
                        / options.inSampleSize / options.inSampleSize > 4_000_000L) {
                    options.inSampleSize *= 2;
                }
                BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(
                        bytes, 0, bytes.length, false);
                if (decoder != null) {
                    try {
                        bitmap = decoder.decodeRegion(new Rect(left, top,
                                left + cropWidth, top + cropHeight), options);
                    } finally {
                        decoder.recycle();
                    }
                }
                // If region decoding returns nothing, it falls back to ImageAssets.decode on the
                // whole bytes with 1800.
                if (bitmap == null) bitmap = ImageAssets.decode(bytes, 1800);
            } catch (Exception ignored) {
            }
            Bitmap ready = bitmap;
            // Any exception leaves bitmap null, which showPoster treats as a failed load; the
            // result is handed back to the UI thread.
            post(() -> showPoster(operation, ready));
        });
    }

    void showPoster(int operation, Bitmap bitmap) {
        if (released || operation != imageGeneration) {
            // Stale or late bitmaps are recycled here because they will never be shown.
            if (bitmap != null) bitmap.recycle();
            return;
        }
        if (bitmap != null) poster.setImageBitmap(bitmap);
        else {
            // Clearing loaded lets the next visibility() call retry the poster.
            loaded = false;
            poster.setContentDescription("图片暂未加载");
        }
    }

    @Override
    public final void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        if (!active || released) return;
        // Invalidates any earlier source lookup still running for this view.
        int operation = ++generation;
        surface = new Surface(surfaceTexture);
        String value = source;
        model.assets.worker.execute(() -> {
            String playable;
            try {
                // Data URLs go to a cache file; any other source is resolved through
                // WebsiteTemplate.videoFile.
                playable = value.startsWith("data:video/")
                        ? temporaryVideo(value).getPath()
                        : WebsiteTemplate.videoFile(getContext(), model.flow.api, value).getPath();
            } catch (Exception error) {
                post(() -> onSourceReady(operation, error, ""));
                return;
            }
            post(() -> onSourceReady(operation, null, playable));
        });
    }

    void onSourceReady(int operation, Exception error, String value) {
        if (operation != generation || !active || released) return;
        if (error != null) {
            stop();
            toggle.setText("↻");
            toggle.setContentDescription("重试播放");
            // Holding manualPause stops visibility() from retrying on its own; a tap on the button
            // clears it and starts over.
            manualPause = true;
            return;
        }
        try {
            player = new MediaPlayer();
            player.setDataSource(value);
            player.setSurface(surface);
            // Playback is always muted.
            player.setVolume(0, 0);
            player.setLooping(false);
            player.setOnCompletionListener(__ -> {
                finished = true;
                toggle.setText("▶");
            });
            player.setOnPreparedListener(mediaPlayer -> {
                // A prepare that arrives after stop() or a newer setup is ignored.
                if (operation != generation || !active) return;
                prepared = true;
                fit(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
                poster.setVisibility(INVISIBLE);
                if (playbackPosition > 0) mediaPlayer.seekTo(playbackPosition);
                mediaPlayer.start();
                toggle.setText("Ⅱ");
            });
            player.setOnVideoSizeChangedListener((mediaPlayer, width, height) ->
                    fit(width, height));
            // Returning true marks the error handled, so MediaPlayer does not also call the
            // completion listener.
            player.setOnErrorListener((mediaPlayer, what, extra) -> {
                stop();
                manualPause = true;
                toggle.setText("↻");
                toggle.setContentDescription("重试播放");
                return true;
            });
            player.prepareAsync();
        } catch (Exception playbackError) {
            stop();
            manualPause = true;
            toggle.setText("↻");
            toggle.setContentDescription("重试播放");
        }
    }

    // Data URLs are written once to a cache file named after their content.
    File temporaryVideo(String dataUrl) throws Exception {
        // UUID.nameUUIDFromBytes gives the same name for the same data URL, so repeat plays reuse
        // the file.
        File file = new File(getContext().getCacheDir(), "website-video-"
                + UUID.nameUUIDFromBytes(dataUrl.getBytes(
                StandardCharsets.UTF_8)) + ".mp4");
        if (!file.exists()) {
            try (OutputStream output = new FileOutputStream(file)) {
                output.write(WebsiteTemplate.bytes(null, dataUrl, 8 * 1024 * 1024));
            } catch (Exception writeError) {
                // Deleting the partial file keeps a later call from treating a truncated video as
                // cached.
                file.delete();
                throw writeError;
            }
        }
        return file;
    }

    @Override
    public final void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        if (player != null && prepared) {
            fit(player.getVideoWidth(), player.getVideoHeight());
        }
    }

    @Override
    public final boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        stop();
        // Returning true lets the TextureView release the SurfaceTexture itself; stop() has
        // already released the Surface built on it.
        return true;
    }

    @Override
    public final void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        decodedFrames++;
    }

    public final void fit(int videoWidth, int videoHeight) {
        if (texture == null || videoWidth <= 0 || videoHeight <= 0) return;
        float viewWidth = texture.getWidth();
        float viewHeight = texture.getHeight();
        if (viewWidth <= 0 || viewHeight <= 0) return;
        // Center-crops the video: e.g. a 1920x1080 video in a 400x400 view scales by max(0.208,
        // 0.370) = 0.370 to about 711x400. The matrix stretches x by 1.78 and leaves y at 1.0
        // about the center, because TextureView first fits the frame to the view.
        float scale = Math.max(viewWidth / videoWidth, viewHeight / videoHeight);
        Matrix matrix = new Matrix();
        matrix.setScale((videoWidth * scale) / viewWidth, (videoHeight * scale) / viewHeight,
                viewWidth / 2f, viewHeight / 2f);
        texture.setTransform(matrix);
    }

    public final void toggle() {
        // After completion, setting manualPause makes the flip below clear it, so the video
        // replays from 0.
        if (finished) {
            finished = false;
            playbackPosition = 0;
            manualPause = true;
        }
        manualPause = !manualPause;
        if (manualPause) stop();
        else {
            active = false;
            visibility();
        }
        toggle.setText(manualPause ? "▶" : "Ⅱ");
    }

    public final void stop() {
        // Returns early when there is nothing to tear down, which keeps repeated calls from
        // visibility() cheap.
        if (!active && player == null && texture == null && surface == null) return;
        active = false;
        // Invalidates pending source and prepare callbacks from this playback.
        generation++;
        // The position is kept only from a playing, unfinished video; otherwise the earlier value
        // stays.
        if (player != null && prepared && !finished) {
            try {
                playbackPosition = player.getCurrentPosition();
            } catch (IllegalStateException ignored) {
            }
        }
        prepared = false;
        if (player != null) {
            player.setOnPreparedListener(null);
            player.release();
            player = null;
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
        if (texture != null) {
            TextureView view = texture;
            texture = null;
            // The listener is cleared before removal so the texture's destroy callback does not
            // re-enter stop(); visibility() builds a new texture next time.
            view.setSurfaceTextureListener(null);
            removeView(view);
        }
        poster.setVisibility(VISIBLE);
        toggle.setText("▶");
    }

    public final void replace() {
        stop();
        source = model.template.source(model.content, slot);
        playbackPosition = 0;
        // Drops any poster decode still running for the old source before visibility() loads the
        // new one.
        imageGeneration++;
        loaded = false;
        poster.setImageDrawable(null);
        manualPause = false;
        finished = false;
        visibility();
    }

    public final void release() {
        // Set first, so visibility(), showPoster and the surface callback do nothing from now on.
        released = true;
        imageGeneration++;
        stop();
    }
}
