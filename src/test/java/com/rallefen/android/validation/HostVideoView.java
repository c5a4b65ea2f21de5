package com.rallefen.android.validation;

import android.content.Context;
import android.graphics.PixelFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.widget.VideoView;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's VideoView (robolectric.properties): the platform's own, whose holder, as on a device, has a surface while
 * the view is attached, so the VideoView opens its clip through the host's media player (Player), and lays the view out
 * again when the clip's size fixes the surface's. Robolectric's own records the clip and never opens it.
 */
@Implements(VideoView.class)
public class HostVideoView extends ShadowSurfaceView {
    private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
        @Override
        public void setFixedSize(int width, int height) {
            realView.requestLayout();
            for (Callback callback : List.copyOf(getCallbacks())) callback.surfaceChanged(this, PixelFormat.RGB_565, width, height);
        }
    };

    @Override
    protected SurfaceHolder getHolder() { return holder; }

    /** The path of the clip the app gave the view, for the tests. */
    public String getVideoPath() { return ReflectionHelpers.<Uri>getField(realView, "mUri").getPath(); }

    @Implementation
    protected void onAttachedToWindow() {
        for (SurfaceHolder.Callback callback : List.copyOf(holder.getCallbacks())) callback.surfaceCreated(holder);
    }

    @Implementation
    protected void onDetachedFromWindow() {
        for (SurfaceHolder.Callback callback : List.copyOf(holder.getCallbacks())) callback.surfaceDestroyed(holder);
    }

    /**
     * The host's media player: Robolectric's, which plays each clip for as long as Driver tells it, and, as a device's
     * does, knows a clip opened as a VideoView opens it (by Uri) by its file: its picture's size as HostMediaRetriever
     * reads it, or an error on preparing a file it cannot read.
     */
    @Implements(MediaPlayer.class)
    public static class Player extends ShadowMediaPlayer {
        private boolean readable = true;
        private int width, height;

        @Implementation
        @Override
        protected void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException {
            super.setDataSource(context, uri, headers);
            MediaMetadataRetriever clip = new MediaMetadataRetriever();
            clip.setDataSource(context, uri.getScheme() == null ? Uri.fromFile(new File(uri.getPath())) : uri);
            readable = clip.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION) != null;
            width = readable ? Integer.parseInt(clip.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)) : 0;
            height = readable ? Integer.parseInt(clip.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)) : 0;
        }

        @Implementation
        @Override
        protected void prepareAsync() {
            if (readable) super.prepareAsync();
            else postEvent((player, shadow) -> shadow.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_UNSUPPORTED));
        }

        @Implementation
        @Override
        protected int getVideoWidth() { return width; }

        @Implementation
        @Override
        protected int getVideoHeight() { return height; }
    }
}
