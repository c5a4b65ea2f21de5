/*
 * Packs a call and up to three captured values into one Runnable so the call can be handed to a
 * thread or executor and run later. The constructor stores an integer selector and the values.
 * run() switches on the selector, casts each stored value to the type the chosen target expects,
 * and invokes that target once. Instances share no state, and each run() repeats the same call
 * with the same values.
 */
package com.rallefen.android.validation;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.util.concurrent.FutureTask;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DigitalBank$$ExternalSyntheticLambda0 implements Runnable {
    /**
     * Selects which of the 26 call targets run() invokes. Values 0 to 24 pick the numbered cases,
     * and any other value, negative included, falls to the default branch.
     */
    public final /* synthetic */ int $r8$classId;
    /**
     * The captured values are held as Object and cast only inside run(). A value of the wrong type
     * for the chosen selector therefore fails with a ClassCastException when run() is called, not
     * when the object is built.
     */
    public final /* synthetic */ Object f$0;
    public final /* synthetic */ Object f$1;
    public final /* synthetic */ Object f$2;

    /**
     * Stores the values in argument order: obj into f$0, obj2 into f$1 and obj3 into f$2.
     */
    public /* synthetic */ DigitalBank$$ExternalSyntheticLambda0(Object obj, Object obj2, Object obj3, int i) {
        this.$r8$classId = i;
        this.f$0 = obj;
        this.f$1 = obj2;
        this.f$2 = obj3;
    }

    /**
     * The boolean only gives this constructor a distinct signature and is never read. This form
     * swaps the last two values, so obj2 lands in f$2 and obj3 in f$1. That matters because run()
     * reads each case's slots in a fixed order.
     */
    public /* synthetic */ DigitalBank$$ExternalSyntheticLambda0(Object obj, Object obj2, Object obj3, int i, boolean z) {
        this.$r8$classId = i;
        this.f$0 = obj;
        this.f$2 = obj2;
        this.f$1 = obj3;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.$r8$classId) {
            // Case 0 delivers a Bitmap and a JSONObject to DigitalBank.onLoaded, which stores them
            // or reports a failure depending on whether both are present.
            case 0:
                ((DigitalBank) this.f$0).onLoaded((Bitmap) this.f$1, (JSONObject) this.f$2);
                return;
            case 1:
                AdCraftView.$r8$lambda$AyCN_DvhLJ3T0PsTtlURyhKMk8U((AdCraftView) this.f$0, (String) this.f$1, (String) this.f$2);
                return;
            case 2:
                BusinessModel.$r8$lambda$6rXWN4x3Z4l4bHlQ5AAmFvLK0L8((BusinessModel) this.f$0, (String) this.f$1, (JSONObject) this.f$2);
                return;
            case 3:
                CanvasMedia.$r8$lambda$2X_8J14izaI_Q2wl0ro0d3WeJbw((CanvasMedia) this.f$0, (ImageView) this.f$1, (String) this.f$2);
                return;
            case 4:
                CanvasStudio.$r8$lambda$UJGCSTQ3xq_33dLWDB1ZU_7q3vw((CanvasStudio) this.f$0, (File) this.f$1, (byte[]) this.f$2);
                return;
            case 5:
                CanvasStudioView.$r8$lambda$roxek_7KNHjqrGH6CCRPJ74oL1M((CanvasStudioView) this.f$0, (String) this.f$1, (String) this.f$2);
                return;
            case 6:
                CanvasStudioView.$r8$lambda$vGMeg56AWXP739dLu_yYRbkW1dA((CanvasStudioView) this.f$0, (Consumer) this.f$1, (String[]) this.f$2);
                return;
            case 7:
                CanvasStudioView.$r8$lambda$yB1wnxwq8crC4VR_7vOpyOUBY3g((CanvasStudioView) this.f$0, (EditText) this.f$1, (LinearLayout) this.f$2);
                return;
            case 8:
                ConnectedFlow.$r8$lambda$qOoxSpVrYdsDuLXdbEtiuoOPD_M((ConnectedFlow) this.f$0, (ConnectedFlow.Work) this.f$1, (ConnectedFlow.Done) this.f$2);
                return;
            // Cases 9, 11 and 22 read f$2 before f$1. For example, case 9 casts f$2 to JSONObject
            // and f$1 to String, the reverse of the slot order most cases use, so the values must
            // sit in the matching slots for the casts to succeed.
            case 9:
                ConnectedFlow.$r8$lambda$aqjMnwKzkw48oeUP3r3eCE34fUY((ConnectedFlow) this.f$0, (JSONObject) this.f$2, (String) this.f$1);
                return;
            case 10:
                ConnectedFlow.$r8$lambda$Qj6rGb9HDDuqpxMlztrhK_X7wyY((ConnectedFlow) this.f$0, (JSONArray) this.f$1, (JSONObject) this.f$2);
                return;
            case 11:
                ContentStudioView.$r8$lambda$3PsNA1yRVBfMaVUmlLP71MDC_LI((ContentStudioView) this.f$0, (JSONObject) this.f$2, (String) this.f$1);
                return;
            case 12:
                CrossBorderView.$r8$lambda$B0tZ7s6mhs306QB_mkfO0tQKY60((CrossBorderView) this.f$0, (HorizontalScrollView) this.f$1, (String) this.f$2);
                return;
            case 13:
                ExchangeRuntime.$r8$lambda$gC5dkexkHG8vnaZ_CqxlpCkyo2A((ExchangeRuntime) this.f$0, (byte[]) this.f$1, (JSONObject) this.f$2);
                return;
            case 14:
                ExchangeRuntime.$r8$lambda$N9BJPu1sKfDMogYT8csrrJsBwxw((ExchangeRuntime) this.f$0, (Uri) this.f$1, (byte[]) this.f$2);
                return;
            case 15:
                FutureMobility.$r8$lambda$vTYTrthAkLoN7qsBsY9OlAJy07o((FutureMobility) this.f$0, (Bitmap) this.f$1, (JSONObject) this.f$2);
                return;
            case 16:
                ImageStudioView.$r8$lambda$4okW33QqZq0dyE7_UDWo_h10Mig((ImageStudioView) this.f$0, (ImageLayers) this.f$1, (String) this.f$2);
                return;
            case 17:
                LocalCardVideo.$r8$lambda$BkQUuUoRCDLgkq_Y8Q3U4OLb2Ao((LocalCardVideo) this.f$0, (MediaPlayer) this.f$1, (Surface) this.f$2);
                return;
            case 18:
                PresentationStudio.$r8$lambda$h4MhKQZrIsiS88Qr6bSIswVwW5c((PresentationStudio) this.f$0, (File) this.f$1, (byte[]) this.f$2);
                return;
            case 19:
                PresentationStudioView.$r8$lambda$vQmQtB2sr_u95pMFWY_N548Pa7E((PresentationStudioView) this.f$0, (HorizontalScrollView) this.f$1, (FrameLayout) this.f$2);
                return;
            // Here f$0 is an EditText rather than the owning view, so this target receives no
            // PresentationStudioView instance.
            case 20:
                PresentationStudioView.$r8$lambda$I8_BqcZMW__7eL4VuSi0hSYmA8A((EditText) this.f$0, (PresentationStudioView$$ExternalSyntheticLambda59) this.f$1, (Consumer) this.f$2);
                return;
            case 21:
                ShortVideoView.$r8$lambda$cGQg98llbBdJwnemIIHKhmTo7kk((ShortVideoView) this.f$0, (String) this.f$1, (ImageView) this.f$2);
                return;
            case 22:
                ShortVideoView.$r8$lambda$xH41pt9xYBlu_QBIl5hXWOfAH8M((String) this.f$0, (ImageView) this.f$2, (Bitmap) this.f$1);
                return;
            case 23:
                UcardRuntime.$r8$lambda$7b23vAgYj0K8NXIltkOgFUZQcz8((UcardRuntime) this.f$0, (byte[]) this.f$1, (JSONObject) this.f$2);
                return;
            case 24:
                UcardRuntime.$r8$lambda$dtX1uCd3d_FUeXp4IdY6yAcJ_UM((UcardRuntime) this.f$0, (Intent) this.f$1, (byte[]) this.f$2);
                return;
            // The default branch covers every selector outside 0 to 24, so an unexpected id runs
            // the renderer call instead of failing.
            default:
                NativeGlesRenderer.$r8$lambda$uJbR9RI0YGwEYRUgwpVs0MshFWw((NativeGlesRenderer) this.f$0, (FutureTask) this.f$1, (String) this.f$2);
                return;
        }
    }
}
