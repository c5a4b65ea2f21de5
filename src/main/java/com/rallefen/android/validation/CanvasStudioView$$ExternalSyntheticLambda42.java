/*
 * Sends a dialog button press to one of four view classes: CanvasStudioView with an EditText,
 * CanvasDirectorView or ContentStudioView with a JSONObject, or ExchangeNativeView with an
 * ArrayList. The view and value are stored under wide types and cast in onClick. Because of that,
 * the selector passed at construction must match the actual classes of both.
 */
package com.rallefen.android.validation;

import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.ArrayList;

import org.json.JSONObject;

public final /* synthetic */ class CanvasStudioView$$ExternalSyntheticLambda42
        implements DialogInterface.OnClickListener {
    public final /* synthetic */ int classId;
    public final /* synthetic */ ViewGroup view;
    public final /* synthetic */ Object value;

    public /* synthetic */ CanvasStudioView$$ExternalSyntheticLambda42(
            ViewGroup view, Object value, int classId) {
        this.classId = classId;
        this.view = view;
        this.value = value;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Selector 3 or any other unmatched value takes the default branch, which casts to
        // ExchangeNativeView and ArrayList. A mismatched pair fails with ClassCastException when
        // the button is pressed, not when the object is built.
        switch (this.classId) {
            case 0:
                CanvasStudioView.$r8$lambda$02Tbe710BDGqIa15wrh5eetSguk(
                        (CanvasStudioView) this.view,
                        (EditText) this.value,
                        dialog,
                        which);
                return;
            case 1:
                CanvasDirectorView.$r8$lambda$jvTgAP_fKtxV1wdW1oRvtPIxux0(
                        (CanvasDirectorView) this.view, (JSONObject) this.value, dialog, which);
                return;
            case 2:
                ContentStudioView.$r8$lambda$CDLSsWwC_7O_kfaTS0X9FkLPle4(
                        (ContentStudioView) this.view, (JSONObject) this.value, dialog, which);
                return;
            default:
                ExchangeNativeView.$r8$lambda$Mem68oHxMsIVJxDBlbEN5Ongolo(
                        (ExchangeNativeView) this.view,
                        (ArrayList) this.value,
                        dialog,
                        which);
                return;
        }
    }
}
