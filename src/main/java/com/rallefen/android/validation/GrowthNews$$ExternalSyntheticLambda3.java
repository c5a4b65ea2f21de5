/*
 * Defers a single call that needs one target, one int and one other value as a Runnable, for cases
 * where only those three pieces are captured. The two constructors fill the same three slots and
 * differ only in whether the int or the object comes first, so callers may use either order. run()
 * switches on $r8$classId across twenty-six branches and passes f$1 and f$2 in whichever order its
 * target method declares.
 */
package com.rallefen.android.validation;

import android.graphics.Bitmap;
import android.widget.TextView;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GrowthNews$$ExternalSyntheticLambda3 implements Runnable {
    /**
     * Ids 0 to 24 each have their own case, and every other value falls to the WebsiteShowcaseView
     * branch.
     */
    public final int $r8$classId;
    public final Object f$0;
    /**
     * Each case passes this int to its target, sometimes before and sometimes after the object in
     * f$2.
     */
    public final int f$1;
    public final Object f$2;

    /**
     * Stores the target in f$0, the int in f$1 and the object in f$2 with no checks; run() does
     * all type checking through its casts.
     */
    public GrowthNews$$ExternalSyntheticLambda3(Object target, int index, Object value, int classId) {
        this.$r8$classId = classId;
        this.f$0 = target;
        this.f$1 = index;
        this.f$2 = value;
    }

    /**
     * Same slots as the constructor above; only the parameter order differs, so call sites may
     * pass the int first or second with no effect on run().
     */
    public GrowthNews$$ExternalSyntheticLambda3(Object target, Object value, int index, int classId) {
        this.$r8$classId = classId;
        this.f$0 = target;
        this.f$2 = value;
        this.f$1 = index;
    }

    @Override
    public final void run() {
        switch (this.$r8$classId) {
            // Runs the read half of a GrowthNews load for the given epoch and captured account
            // owner; readSession itself posts the outcome back with runOnUiThread, so this case
            // touches no views directly.
            case 0: {
                int index = this.f$1;
                String requestOwner = (String) this.f$2;
                ((GrowthNews) this.f$0).readSession(index, requestOwner);
                return;
            }
            case 1: {
                Exception error = (Exception) this.f$2;
                BusinessModel.$r8$lambda$p3af9Gi1k25oPEjRND_p8ElYStE((BusinessModel) this.f$0, this.f$1, error);
                return;
            }
            case 2: {
                int index = this.f$1;
                String text = (String) this.f$2;
                CanvasStudio.$r8$lambda$rCw5ILpt14oFjBv97Rt0BsM6Vk4((CanvasStudio) this.f$0, index, text);
                return;
            }
            case 3: {
                // The only case that expects a JSONArray in f$2; handing it a JSONObject fails the
                // cast.
                JSONArray array = (JSONArray) this.f$2;
                CommodityTradingView.$r8$lambda$OWBCvbGA_A5U1G008YEWIomK_LA((CommodityTradingView) this.f$0, this.f$1,
                        array);
                return;
            }
            case 4: {
                int index = this.f$1;
                MapCatalog catalog = (MapCatalog) this.f$2;
                ConnectedFlow.$r8$lambda$avwShRm0CLFvOcT4YgcFL_t5hoI((ConnectedFlow) this.f$0, index, catalog);
                return;
            }
            // Cases 5 and 6, like 14 and 15, 18 and 19, and 20 and 21, pair a text-carrying call
            // with an error-carrying one on the same target type; within each pair only what f$2
            // holds differs.
            case 5: {
                int index = this.f$1;
                String text = (String) this.f$2;
                ExchangeRuntime.$r8$lambda$n5UM5R_DmNYJYtwGExYXjNj13nQ((ExchangeRuntime) this.f$0, index, text);
                return;
            }
            case 6: {
                int index = this.f$1;
                Exception error = (Exception) this.f$2;
                ExchangeRuntime.$r8$lambda$5tbhkcXflbiRQAEa_17xGjat5LA((ExchangeRuntime) this.f$0, index, error);
                return;
            }
            // f$0 here is an ImageLayers.Editor and f$2 the ImageLayers, while case 8 has
            // ImageLayers in f$0 and a Layer in f$2; both forward to ImageStudioView.
            case 7: {
                int index = this.f$1;
                ImageLayers layers = (ImageLayers) this.f$2;
                ImageStudioView.$r8$lambda$8LMuqjt__6ZNjg94mO527stEm0s((ImageLayers.Editor) this.f$0, index, layers);
                return;
            }
            case 8: {
                ImageLayers.Layer layer = (ImageLayers.Layer) this.f$2;
                int index = this.f$1;
                ImageStudioView.$r8$lambda$O0YpCxL4gjfTdMCpJUWWoCr19Qc((ImageLayers) this.f$0, layer, index);
                return;
            }
            // Here the string goes before the int, unlike case 2; the switch reorders the slots,
            // so the constructor order never has to match the target's.
            case 9: {
                String text = (String) this.f$2;
                int index = this.f$1;
                MapFavoritesSync.$r8$lambda$KOo_fRqvSoUT7mnqNbxaAWn6Hss((MapFavoritesSync) this.f$0, text, index);
                return;
            }
            case 10: {
                TextView textView = (TextView) this.f$2;
                NativeHomeView.$r8$lambda$umMP_0BmHAFi_WcnkrRra3qgk0A((NativeHomeView) this.f$0, this.f$1, textView);
                return;
            }
            case 11: {
                int index = this.f$1;
                String text = (String) this.f$2;
                PresentationStudio.$r8$lambda$CXlBXyY9kz2Tw8hTz51_xx81x9M((PresentationStudio) this.f$0, index, text);
                return;
            }
            case 12: {
                int index = this.f$1;
                JSONObject jsonObject = (JSONObject) this.f$2;
                ShortVideo.$r8$lambda$sKgmptsy7cYb6QtjsqZDHJI0EUU((ShortVideo) this.f$0, index, jsonObject);
                return;
            }
            case 13: {
                String text = (String) this.f$2;
                int index = this.f$1;
                ShortVideo.$r8$lambda$8LW_mbivfM3M42v0L1arc2Hw4so((ShortVideo) this.f$0, text, index);
                return;
            }
            case 14: {
                int index = this.f$1;
                String text = (String) this.f$2;
                ShortVideoRuntime.$r8$lambda$6X00IrtSIVf_fdBimwEuSVu4tcM((ShortVideoRuntime) this.f$0, index, text);
                return;
            }
            case 15: {
                int index = this.f$1;
                Exception error = (Exception) this.f$2;
                ShortVideoRuntime.$r8$lambda$L8J02pFUdxBU4ePorTvWfCQS25c((ShortVideoRuntime) this.f$0, index, error);
                return;
            }
            // f$0 is the nested ShortVideoView.MediaTexture rather than a top-level type; case 17
            // uses the same target with a File in f$2.
            case 16: {
                String text = (String) this.f$2;
                int index = this.f$1;
                ShortVideoView.MediaTexture.$r8$lambda$7lxTLddOe2KyvmEaa4l_dWsyugQ(
                        (ShortVideoView.MediaTexture) this.f$0, text, index);
                return;
            }
            case 17: {
                File file = (File) this.f$2;
                ShortVideoView.MediaTexture.$r8$lambda$pcjcdLT1ObGsvG2tAU3fOYnByNM(
                        (ShortVideoView.MediaTexture) this.f$0, this.f$1, file);
                return;
            }
            case 18: {
                int index = this.f$1;
                String text = (String) this.f$2;
                UcardRuntime.$r8$lambda$9_xpPVRDiWgvM10gy1ZkAUrsBU8((UcardRuntime) this.f$0, index, text);
                return;
            }
            case 19: {
                int index = this.f$1;
                Exception error = (Exception) this.f$2;
                UcardRuntime.$r8$lambda$mmLI79NNFKaQh05ksKVYLc_9yjc((UcardRuntime) this.f$0, index, error);
                return;
            }
            case 20: {
                String text = (String) this.f$2;
                int index = this.f$1;
                WebsiteBuilder.$r8$lambda$dHuqwCL4iJw_FELh5FWKFNrzD60((WebsiteBuilder) this.f$0, text, index);
                return;
            }
            case 21: {
                int index = this.f$1;
                Exception error = (Exception) this.f$2;
                WebsiteBuilder.$r8$lambda$ZULdbMdcY8K0YNplcXeR5SoNceM((WebsiteBuilder) this.f$0, index, error);
                return;
            }
            case 22: {
                JSONObject jsonObject = (JSONObject) this.f$2;
                int index = this.f$1;
                WebsiteBuilder.$r8$lambda$lzxkeypZlWFnhV1xrJ5ffgQtNBc((WebsiteBuilder) this.f$0, jsonObject, index);
                return;
            }
            case 23: {
                String text = (String) this.f$2;
                int index = this.f$1;
                WebsiteMediaView.$r8$lambda$4Ms9T7tEkLxQ8VoFwjbEkoDXPkU((WebsiteMediaView) this.f$0, text, index);
                return;
            }
            // Case 24 and the default both carry a Bitmap, but 24 passes the int first to
            // WebsiteMediaView while the default passes it last to WebsiteShowcaseView.
            case 24: {
                int index = this.f$1;
                Bitmap bitmap = (Bitmap) this.f$2;
                WebsiteMediaView.$r8$lambda$VVHZrLZ7Bw8Ld7GgeL1dVIzGc4A((WebsiteMediaView) this.f$0, index, bitmap);
                return;
            }
            default: {
                Bitmap bitmap = (Bitmap) this.f$2;
                int index = this.f$1;
                WebsiteShowcaseView.$r8$lambda$KBmjTWP4Ipzyjv4Dckg2oqWU5V4((WebsiteShowcaseView) this.f$0, bitmap, index);
                return;
            }
        }
    }
}
