package com.rallefen.android.validation;

public final /* synthetic */ class CrossBorder$$ExternalSyntheticLambda0 implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ Object f$0;
    public final /* synthetic */ int f$1;

    public CrossBorder$$ExternalSyntheticLambda0(Object target, int value, int classId) {
        this.$r8$classId = classId;
        this.f$0 = target;
        this.f$1 = value;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int value = this.f$1;
        Object target = this.f$0;
        switch (this.$r8$classId) {
            case 0:
                CrossBorder.$r8$lambda$pirJXJenwvSht5wajbRXk9yXSxY((CrossBorder) target, value);
                return;
            case 1:
                AccountCenterView.$r8$lambda$hAKEdzQ8Ns57tryG6Ssn0Rmy20A((AccountCenterView) target, value);
                return;
            case 2:
                FutureMobilityView.$r8$lambda$J12gaY5GFls1uyI_TpSK9ds4V9A((FutureMobilityView) target, value);
                return;
            case 3:
                GrowthNewsView.$r8$lambda$_AHmp_ISI5OptFxih6_KXGzquvw((GrowthNewsView) target, value);
                return;
            case 4: {
                // Reading this static field initializes ImageStudioView under Java's
                // class-initialization rules before the layer toggle runs, and the value read is
                // discarded.
                int unused = ImageStudioView.$r8$clinit;
                ((ImageLayers) target).toggle(value);
                return;
            }
            case 5:
                MapFavoritesSync.$r8$lambda$SvizPwPwDILWDkSTSZxhQZcXiPk((MapFavoritesSync) target, value);
                return;
            case 6:
                MapFavoritesView.$r8$lambda$JFPPbm_SncrzcRvqV44puYpVCAw((MapFavoritesView) target, value);
                return;
            case 7:
                ShortVideo.$r8$lambda$TbFzBiM_mSFN7Jgtm8CFiRgnnls((ShortVideo) target, value);
                return;
            case 8:
                ShortVideoView.MediaTexture.$r8$lambda$ytRCD0lbOQWVRJcqlP1QcydXY1Y((ShortVideoView.MediaTexture) target, value);
                return;
            case 9:
                WebsiteBuilder.$r8$lambda$I6Krc9i42LwvegdorK6e0nvJbBY((WebsiteBuilder) target, value);
                return;
            // Id 10, any larger id and any negative id all land here.
            default:
                WebsiteBuilderView.$r8$lambda$iYwqndNmEHltHyPcgCHSlIMF6zk((WebsiteBuilderView) target, value);
                return;
        }
    }
}
