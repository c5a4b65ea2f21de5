/*
 * Runs one deferred UI action: each constructor stores a receiver, an int, a string, three more
 * values and a selector, and run() uses the selector to cast those fields and pass them to one of
 * eleven static handlers on AccountCenterView, AdCraftStudio, CanvasStudio, MapFavoritesSync or
 * PresentationStudio. Constructors with named types fix the selector themselves, while the two
 * taking Object or JSON arguments get it from the caller as the last argument. A selector and its
 * field layout must match, because a wrong pairing only shows up as a ClassCastException when run
 * executes.
 */
package com.rallefen.android.validation;

import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public final /* synthetic */ class ImageStudio$$ExternalSyntheticLambda8 implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ Object f$0;
    public final /* synthetic */ int f$1;
    public final /* synthetic */ String f$2;
    public final /* synthetic */ Object f$3;
    public final /* synthetic */ Object f$4;
    public final /* synthetic */ Object f$5;

    /**
     * Generic form for selectors not fixed elsewhere, such as 3, 9 or 10: f$3 to f$5 are untyped
     * here, so run() casts them to whatever that case expects.
     */
    public /* synthetic */ ImageStudio$$ExternalSyntheticLambda8(Object obj, int i, String str, Object obj2, Object obj3, Object obj4, int i2) {
        this.$r8$classId = i2;
        this.f$0 = obj;
        this.f$1 = i;
        this.f$2 = str;
        this.f$3 = obj2;
        this.f$4 = obj3;
        this.f$5 = obj4;
    }

    /**
     * Selector 2: the file goes to f$3 and the second string to f$4.
     */
    public /* synthetic */ ImageStudio$$ExternalSyntheticLambda8(AccountCenterView accountCenterView, String str, File file, int i, String str2, TextView textView) {
        this.$r8$classId = 2;
        this.f$0 = accountCenterView;
        this.f$2 = str;
        this.f$3 = file;
        this.f$1 = i;
        this.f$4 = str2;
        this.f$5 = textView;
    }

    /**
     * Selector 1 uses the reverse slots, the exception in f$3 and the file in f$4; case 1 reads
     * them back that way, so changing one side requires changing the other.
     */
    public /* synthetic */ ImageStudio$$ExternalSyntheticLambda8(AccountCenterView accountCenterView, int i, String str, File file, Exception exc, TextView textView) {
        this.$r8$classId = 1;
        this.f$0 = accountCenterView;
        this.f$1 = i;
        this.f$2 = str;
        this.f$4 = file;
        this.f$3 = exc;
        this.f$5 = textView;
    }

    /**
     * Selector 6: the four strings fill f$2 to f$5 and the int goes to f$1, which case 6 passes
     * last.
     */
    public /* synthetic */ ImageStudio$$ExternalSyntheticLambda8(CanvasStudio canvasStudio, String str, String str2, String str3, String str4, int i) {
        this.$r8$classId = 6;
        this.f$0 = canvasStudio;
        this.f$2 = str;
        this.f$3 = str2;
        this.f$4 = str3;
        this.f$5 = str4;
        this.f$1 = i;
    }

    /**
     * Caller-chosen selector with an exception, two JSON objects and a string; this layout matches
     * cases 5, 7 and the default branch, which read f$3 as Exception and f$4 and f$5 as
     * JSONObject.
     */
    public /* synthetic */ ImageStudio$$ExternalSyntheticLambda8(Object obj, int i, Exception exc, JSONObject jSONObject, JSONObject jSONObject2, String str, int i2) {
        this.$r8$classId = i2;
        this.f$0 = obj;
        this.f$1 = i;
        this.f$3 = exc;
        this.f$4 = jSONObject;
        this.f$5 = jSONObject2;
        this.f$2 = str;
    }

    /**
     * Selector 4 keeps the list in f$3, while case 3 reads a list from f$5, so the two layouts are
     * not interchangeable.
     */
    public /* synthetic */ ImageStudio$$ExternalSyntheticLambda8(AdCraftStudio adCraftStudio, ArrayList arrayList, String str, int i, String str2, String str3) {
        this.$r8$classId = 4;
        this.f$0 = adCraftStudio;
        this.f$3 = arrayList;
        this.f$2 = str;
        this.f$1 = i;
        this.f$4 = str2;
        this.f$5 = str3;
    }

    public /* synthetic */ ImageStudio$$ExternalSyntheticLambda8(CanvasStudio canvasStudio, int i, CanvasStudio.Work work, String str, Consumer consumer, CanvasStudio.Done done) {
        this.$r8$classId = 8;
        this.f$0 = canvasStudio;
        this.f$1 = i;
        this.f$3 = work;
        this.f$2 = str;
        this.f$4 = consumer;
        this.f$5 = done;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Any selector outside 1 to 10, such as 0 or 11, reaches the default PresentationStudio
        // handler.
        switch (this.$r8$classId) {
            case 1:
                AccountCenterView.$r8$lambda$Wz5_pwqP1R1yo_oPOG6_cIps8rc((AccountCenterView) this.f$0, this.f$1, this.f$2,
                        (File) this.f$4, (Exception) this.f$3, (TextView) this.f$5);
                return;
            case 2:
                AccountCenterView.$r8$lambda$X84vqGQeTd_9fQAxMBXG0NPwVeI((AccountCenterView) this.f$0, this.f$2,
                        (File) this.f$3, this.f$1, (String) this.f$4, (TextView) this.f$5);
                return;
            case 3:
                AdCraftStudio.$r8$lambda$WDERZtPTZRcL9uI70gu6ZcJPWbw((AdCraftStudio) this.f$0, this.f$1, this.f$2,
                        (String) this.f$3, (JSONArray) this.f$4, (ArrayList) this.f$5);
                return;
            case 4:
                AdCraftStudio.$r8$lambda$UVWaSto513awYwtp88n7MieioVU((AdCraftStudio) this.f$0, (ArrayList) this.f$3,
                        this.f$2, this.f$1, (String) this.f$4, (String) this.f$5);
                return;
            case 5:
                AdCraftStudio.$r8$lambda$uubFDZzhuri1mRQZhZbsm9OEEPg((AdCraftStudio) this.f$0, this.f$1, this.f$2,
                        (Exception) this.f$3, (JSONObject) this.f$4, (JSONObject) this.f$5);
                return;
            case 6:
                CanvasStudio.$r8$lambda$MPpeSAcglSmguGdrUAg7NHOTgyg((CanvasStudio) this.f$0, this.f$2, (String) this.f$3,
                        (String) this.f$4, (String) this.f$5, this.f$1);
                return;
            case 7:
                CanvasStudio.$r8$lambda$AtArJ73P2hBrh4Ad5A5MRyUBq2s((CanvasStudio) this.f$0, this.f$1, (Exception) this.f$3,
                        (JSONObject) this.f$4, (JSONObject) this.f$5, this.f$2);
                return;
            case 8:
                CanvasStudio.$r8$lambda$6ZiE1oeyaHSGnxiwN9ohdR88kdY((CanvasStudio) this.f$0, this.f$1,
                        (CanvasStudio.Work) this.f$3, this.f$2, (Consumer) this.f$4, (CanvasStudio.Done) this.f$5);
                return;
            case 9:
                // Case 9 expects a JSONArray in f$4, so it has to be built with the generic Object
                // constructor; the JSON-typed one stores a JSONObject there.
                MapFavoritesSync.$r8$lambda$_4tDBemEgo5ZlDrJL_8PaDqWV3E((MapFavoritesSync) this.f$0, this.f$1, this.f$2,
                        (Exception) this.f$3, (JSONArray) this.f$4, (JSONObject) this.f$5);
                return;
            case 10:
                PresentationStudio.$r8$lambda$F1Fruvr8yknHi_6TUzOSKDjFVJI((PresentationStudio) this.f$0, this.f$1, this.f$2,
                        (PresentationStudio.Work) this.f$3, (Consumer) this.f$4, (PresentationStudio.Done) this.f$5);
                return;
            default:
                PresentationStudio.$r8$lambda$eFKxK5zmmBXp_DGqRiJCDpybUnY((PresentationStudio) this.f$0, this.f$1,
                        (Exception) this.f$3, (JSONObject) this.f$4, (JSONObject) this.f$5, this.f$2);
                return;
        }
    }
}
