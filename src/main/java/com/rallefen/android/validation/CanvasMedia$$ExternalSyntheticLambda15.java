/*
 * Routes a MediaPlayer prepared callback to one of two receivers chosen by classId: id 0 starts
 * the video view held by a CanvasMedia target, and any other id passes the prepared player to a
 * static WebsiteShowcaseView.Clip method along with the clip target.
 */
package com.rallefen.android.validation;

import android.media.MediaPlayer;

public final /* synthetic */ class CanvasMedia$$ExternalSyntheticLambda15 implements MediaPlayer.OnPreparedListener {
    public final /* synthetic */ int classId;
    /**
     * Cast in onPrepared according to classId, so it must be a CanvasMedia for id 0 and a
     * WebsiteShowcaseView.Clip otherwise, or the cast throws ClassCastException.
     */
    public final /* synthetic */ Object target;

    public /* synthetic */ CanvasMedia$$ExternalSyntheticLambda15(Object obj, int i) {
        this.classId = i;
        this.target = obj;
    }

    @Override // android.media.MediaPlayer.OnPreparedListener
    public final void onPrepared(MediaPlayer mediaPlayer) {
        switch (this.classId) {
            case 0:
                ((CanvasMedia) this.target).video.start();
                return;
            default:
                WebsiteShowcaseView.Clip.$r8$lambda$_R5gG_WI5exSYpWTvpxhnBqceyg((WebsiteShowcaseView.Clip) this.target, mediaPlayer);
                return;
        }
    }
}
