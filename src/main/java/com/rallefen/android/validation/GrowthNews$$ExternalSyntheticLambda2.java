/*
 * Defers any of seventeen different call shapes as a Runnable by storing a target and up to four
 * arguments in fixed slots. Constructors either fix $r8$classId (3, 7 and 8) or take it from the
 * caller, and each places its arguments into f$1 to f$4 in its own order. run() then switches on
 * the id, casts the slots back to the types that target needs and calls it once. An id must
 * therefore be paired with a constructor that filled the slots the matching case reads.
 */
package com.rallefen.android.validation;

import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

public final class GrowthNews$$ExternalSyntheticLambda2 implements Runnable {
    /**
     * Chooses the case run() executes; nothing checks it against the constructor used.
     */
    public final int $r8$classId;
    public final Object f$0;
    public final Object f$3;
    /**
     * Every case passes this int to its target, at whatever argument position that target takes
     * it.
     */
    public final int f$1;
    public final Object f$2;
    public final Object f$4;

    /**
     * Fixed to id 3: run() hands key, index, text and callback to CanvasMedia in that order,
     * though the fields are filled key-first.
     */
    public GrowthNews$$ExternalSyntheticLambda2(CanvasMedia media, String key, int index, String text,
            Runnable callback) {
        this.$r8$classId = 3;
        this.f$0 = media;
        this.f$3 = key;
        this.f$1 = index;
        this.f$2 = text;
        this.f$4 = callback;
    }

    /**
     * Fixed to id 7, with the reference in f$2 and the ImageView in f$4, the slots case 7 casts.
     */
    public GrowthNews$$ExternalSyntheticLambda2(ImageAssets assets, ImageAssets.Reference reference, int index,
            String key, ImageView imageView) {
        this.$r8$classId = 7;
        this.f$0 = assets;
        this.f$2 = reference;
        this.f$1 = index;
        this.f$3 = key;
        this.f$4 = imageView;
    }

    /**
     * Fixed to id 8; case 8 reads the work from f$2 and the done callback from f$4.
     */
    public GrowthNews$$ExternalSyntheticLambda2(ImageStudio studio, String key, ImageStudio.Work work, int index,
            ImageStudio.Done done) {
        this.$r8$classId = 8;
        this.f$0 = studio;
        this.f$3 = key;
        this.f$2 = work;
        this.f$1 = index;
        this.f$4 = done;
    }

    /**
     * Stores key in f$3, value in f$2 and text in f$4, the layout cases 11 and 12 read; value is
     * Object because case 11 casts it to Bitmap and case 12 to String.
     */
    public GrowthNews$$ExternalSyntheticLambda2(PresentationSlideView slideView, String key, Object value, String text,
            int index, int classId) {
        this.$r8$classId = classId;
        this.f$0 = slideView;
        this.f$3 = key;
        this.f$2 = value;
        this.f$4 = text;
        this.f$1 = index;
    }

    /**
     * This overload and the next differ only in the declared type of the third argument. Here it
     * lands in f$2, but when it is statically a String the next one is chosen and it lands in f$3.
     * Changing a variable's declared type at a call site can therefore move a value between slots
     * and make the cast in run() fail.
     */
    public GrowthNews$$ExternalSyntheticLambda2(Object target, int index, Object second, Object third, Object fourth,
            int classId) {
        this.$r8$classId = classId;
        this.f$0 = target;
        this.f$1 = index;
        this.f$2 = second;
        this.f$3 = third;
        this.f$4 = fourth;
    }

    public GrowthNews$$ExternalSyntheticLambda2(Object target, int index, String text, Object second, Object fourth,
            int classId) {
        this.$r8$classId = classId;
        this.f$0 = target;
        this.f$1 = index;
        this.f$3 = text;
        this.f$2 = second;
        this.f$4 = fourth;
    }

    /**
     * Puts the flags array in f$3 and the JSON in f$4, matching cases 13 and 14. The latch and
     * array objects themselves, not copies, reach the target, so the creating thread can wait on
     * or read them after it runs.
     */
    public GrowthNews$$ExternalSyntheticLambda2(Object target, int index, CountDownLatch latch, JSONObject jsonObject,
            boolean[] flags, int classId) {
        this.$r8$classId = classId;
        this.f$0 = target;
        this.f$1 = index;
        this.f$2 = latch;
        this.f$4 = jsonObject;
        this.f$3 = flags;
    }

    /**
     * Takes the index after the two objects but stores into the same slots as the String overload
     * above, f$2 and f$3.
     */
    public GrowthNews$$ExternalSyntheticLambda2(Object target, Object second, String text, int index, Object fourth,
            int classId) {
        this.$r8$classId = classId;
        this.f$0 = target;
        this.f$2 = second;
        this.f$3 = text;
        this.f$1 = index;
        this.f$4 = fourth;
    }

    @Override
    public final void run() {
        // Casting a null slot succeeds, so a case whose error slot was left null passes null on to
        // its target.
        switch (this.$r8$classId) {
            case 0: {
                // Delivers a GrowthNews session result with the epoch in f$1, the failure in f$2,
                // the requesting owner in f$3 and the JSON in f$4, the order applySession takes;
                // for example epoch 5, null, owner, json becomes applySession(5, null, owner,
                // json).
                String requestOwner = (String) this.f$3;
                JSONObject jsonObject = (JSONObject) this.f$4;
                ((GrowthNews) this.f$0).applySession(this.f$1, (Exception) this.f$2, requestOwner, jsonObject);
                return;
            }
            case 1: {
                int index = this.f$1;
                AccountCenter.Done done = (AccountCenter.Done) this.f$4;
                AccountCenter.$r8$lambda$P2kAOq85UqDY1l6HkEzEn8yZa7c((AccountCenter) this.f$0, (AccountCenter.Work) this.f$2,
                        (String) this.f$3, index, done);
                return;
            }
            case 2: {
                Exception error = (Exception) this.f$2;
                JSONObject jsonObject = (JSONObject) this.f$4;
                AdCraftStudio.$r8$lambda$fIGVXFmSj1OdC22KkkbLFWvTSFo((AdCraftStudio) this.f$0, this.f$1, (String) this.f$3,
                        error, jsonObject);
                return;
            }
            case 3: {
                String text = (String) this.f$2;
                Runnable callback = (Runnable) this.f$4;
                CanvasMedia.$r8$lambda$g6H48GD9d8OnHGhu_jv_r4WTmiE((CanvasMedia) this.f$0, (String) this.f$3, this.f$1, text,
                        callback);
                return;
            }
            case 4: {
                String text = (String) this.f$3;
                Runnable callback = (Runnable) this.f$4;
                CanvasMedia.$r8$lambda$nFWCf4K0EIwve0l3xfIShBXo7k4((CanvasMedia) this.f$0, this.f$1, (Bitmap) this.f$2, text,
                        callback);
                return;
            }
            case 5: {
                Bitmap bitmap = (Bitmap) this.f$4;
                int index = this.f$1;
                String text = (String) this.f$3;
                GrowthNewsView.$r8$lambda$Jy5e4PPrOOxsA2km063Lodt6Sg4((GrowthNewsView) this.f$0, index, text,
                        (ImageView) this.f$2, bitmap);
                return;
            }
            case 6: {
                ImageView imageView = (ImageView) this.f$2;
                Bitmap bitmap = (Bitmap) this.f$4;
                ImageAssets.$r8$lambda$AB4tjpUvasRw_Gi9ObyKsoK0OII((ImageAssets) this.f$0, this.f$1, (String) this.f$3,
                        imageView, bitmap);
                return;
            }
            case 7: {
                String key = (String) this.f$3;
                ImageView imageView = (ImageView) this.f$4;
                ImageAssets.$r8$lambda$WGx1P4dp4DYVaCdtqefZGUOYwA4((ImageAssets) this.f$0,
                        (ImageAssets.Reference) this.f$2, this.f$1, key, imageView);
                return;
            }
            case 8: {
                int index = this.f$1;
                ImageStudio.Done done = (ImageStudio.Done) this.f$4;
                ImageStudio.$r8$lambda$oVbaCYAizAfY515VicrS3LRJ2qs((ImageStudio) this.f$0, (String) this.f$3,
                        (ImageStudio.Work) this.f$2, index, done);
                return;
            }
            case 9: {
                Exception error = (Exception) this.f$2;
                JSONObject jsonObject = (JSONObject) this.f$4;
                MapFavoritesSync.$r8$lambda$4HSXDPeE4vFIXAKNh_axlS1sgBk((MapFavoritesSync) this.f$0, this.f$1,
                        (String) this.f$3, error, jsonObject);
                return;
            }
            case 10: {
                File file = (File) this.f$4;
                int index = this.f$1;
                Exception error = (Exception) this.f$2;
                NativeHomeView.$r8$lambda$ptLtMBSXHt_lrNm9SxCUjsIjsAA((NativeHomeView) this.f$0, index, error,
                        (TextView) this.f$3, file);
                return;
            }
            case 11: {
                String text = (String) this.f$4;
                int index = this.f$1;
                PresentationSlideView.$r8$lambda$R4HoRLuGe_Sc1xE0p_1f07Z2i3s((PresentationSlideView) this.f$0,
                        (String) this.f$3, (Bitmap) this.f$2, text, index);
                return;
            }
            case 12: {
                String key = (String) this.f$3;
                String value = (String) this.f$2;
                PresentationSlideView.$r8$lambda$LEaImTjqsY344rqRDWL1M_tEoao((PresentationSlideView) this.f$0, key, value,
                        (String) this.f$4, this.f$1);
                return;
            }
            case 13: {
                JSONObject jsonObject = (JSONObject) this.f$4;
                boolean[] flags = (boolean[]) this.f$3;
                CountDownLatch latch = (CountDownLatch) this.f$2;
                ShortVideoRuntime.$r8$lambda$e_T3WNY0wOw1LdXpUstwbvqmOuM((ShortVideoRuntime) this.f$0, this.f$1, latch,
                        jsonObject, flags);
                return;
            }
            case 14: {
                JSONObject jsonObject = (JSONObject) this.f$4;
                boolean[] flags = (boolean[]) this.f$3;
                CountDownLatch latch = (CountDownLatch) this.f$2;
                UcardRuntime.$r8$lambda$8oIwLFeUW6HVM5Ddz0glhQkOTP4((UcardRuntime) this.f$0, this.f$1, latch, jsonObject,
                        flags);
                return;
            }
            case 15: {
                int index = this.f$1;
                String text = (String) this.f$4;
                WebsiteBuilder.$r8$lambda$DlXeUxfJMmoVBojLAdPBCt_nqhU((WebsiteBuilder) this.f$0, (Uri) this.f$2,
                        (String) this.f$3, index, text);
                return;
            }
            // Every id outside 0 to 15 lands here, so f$0 must be a WebsiteBuilder or the cast
            // throws ClassCastException.
            default: {
                String key = (String) this.f$3;
                String text = (String) this.f$4;
                WebsiteBuilder.$r8$lambda$sj3KKqSO6E5EfpMbqDRXFZGXqGU((WebsiteBuilder) this.f$0, this.f$1,
                        (Exception) this.f$2, key, text);
                return;
            }
        }
    }
}
