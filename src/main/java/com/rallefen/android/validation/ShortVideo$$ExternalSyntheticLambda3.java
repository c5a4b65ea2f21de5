/*
 * One MediaPlayer error listener type serves several media views, and the stored selector number
 * picks how the error is handled. Selector 0 shows a ShortVideo notice, and the default branch
 * stops a WebsiteShowcaseView.Clip; both return true, which marks the error as handled for
 * MediaPlayer. The other selectors return whatever their view's static handler returns for the
 * same player and error codes.
 */
package com.rallefen.android.validation;

import android.media.MediaPlayer;

public final class ShortVideo$$ExternalSyntheticLambda3 implements MediaPlayer.OnErrorListener {
    public final int $r8$classId;
    public final Object f$0;

    public ShortVideo$$ExternalSyntheticLambda3(Object obj, int i) {
        this.$r8$classId = i;
        this.f$0 = obj;
    }

    @Override // android.media.MediaPlayer.OnErrorListener
    public final boolean onError(MediaPlayer mediaPlayer, int i, int i2) {
        Object obj = this.f$0;
        // A selector that does not match the real type of f$0 throws ClassCastException at the
        // cast. Any value other than 0 to 4 is treated as the Clip case.
        switch (this.$r8$classId) {
            case 0:
                ShortVideo shortVideo = (ShortVideo) obj;
                shortVideo.notice("视频暂时无法播放，请重试");
                return true;
            case 1:
                return CanvasMedia.$r8$lambda$EAbPItiG2tf26B5VyhRRaOYDSAI((CanvasMedia) obj, mediaPlayer, i, i2);
            case 2:
                return NativeVideo.$r8$lambda$DKeCsRrEsAIRtpxhXvdfUozHSp8((NativeVideo) obj, mediaPlayer, i, i2);
            case 3:
                return ShortVideoView.MediaTexture.$r8$lambda$1PvuqHHhIFP8vx6eZVgE9nRunBM((ShortVideoView.MediaTexture) obj, mediaPlayer, i, i2);
            case 4:
                return WebsiteMediaView.$r8$lambda$_rhkMouacH6babYVC1qKU4uVLTU((WebsiteMediaView) obj, mediaPlayer, i, i2);
            default:
                int classInit = WebsiteShowcaseView.Clip.$r8$clinit;
                ((WebsiteShowcaseView.Clip) obj).stop();
                return true;
        }
    }
}
