/*
 * Forwards MediaPlayer's prepared callback to a static ShortVideoView.MediaTexture method,
 * together with a stored view and int.
 */
package com.rallefen.android.validation;

import android.media.MediaPlayer;
import android.view.View;

public final class WebsiteMediaView$$ExternalSyntheticLambda6 implements MediaPlayer.OnPreparedListener {
    public final int $r8$classId;
    public final View f$0;
    public final int f$1;

    public WebsiteMediaView$$ExternalSyntheticLambda6(View view, int i, int i1) {
        this.$r8$classId = i1;
        this.f$0 = view;
        this.f$1 = i;
    }

    @Override
    public final void onPrepared(MediaPlayer mediaPlayer) {
        // f$0 must be a ShortVideoView.MediaTexture or this cast throws.
        ShortVideoView.MediaTexture.$r8$lambda$a7Sggi5ILwmfp61lwX6CtXDCxD4((ShortVideoView.MediaTexture) this.f$0, this.f$1, mediaPlayer);
    }
}
