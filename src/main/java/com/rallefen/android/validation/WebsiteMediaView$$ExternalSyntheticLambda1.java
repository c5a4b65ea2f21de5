/*
 * One click listener that picks one of three view actions from a stored case number. The actions
 * are a BusinessModelView handler given an edit text and a JSON object, an ExchangeNativeView date
 * picker for an edit text, or a PresentationStudioView field editor.
 */
package com.rallefen.android.validation;

import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import org.json.JSONObject;

public final class WebsiteMediaView$$ExternalSyntheticLambda1 implements View.OnClickListener {
    public final int $r8$classId;
    public final FrameLayout f$0;
    public final Object f$1;
    public final Object f$2;

    /**
     * The caller supplies the case number, and it must match the types it passes, because onClick
     * casts the fields by case.
     */
    public WebsiteMediaView$$ExternalSyntheticLambda1(FrameLayout layout, View view, Object o, int i) {
        this.$r8$classId = i;
        this.f$0 = layout;
        this.f$1 = view;
        this.f$2 = o;
    }

    /**
     * The first string goes into f$2 and the second into f$1, and onClick passes f$2 then f$1, so
     * editField gets them in constructor order.
     */
    public WebsiteMediaView$$ExternalSyntheticLambda1(PresentationStudioView view, String s, String s1) {
        this.$r8$classId = 3;
        this.f$0 = view;
        this.f$2 = s;
        this.f$1 = s1;
    }

    @Override
    public final void onClick(View view) {
        // Case 3 and any value other than 1 or 2 fall to default, which casts f$0 to
        // PresentationStudioView.
        switch (this.$r8$classId) {
            case 1:
                BusinessModelView.$r8$lambda$nVg_HbW2jomV3BwqxzLVx_v1sgs((BusinessModelView) this.f$0, (EditText) this.f$1, (JSONObject) this.f$2, view);
                break;
            case 2:
                int i = ExchangeNativeView.INK;
                ((ExchangeNativeView) this.f$0).datePicker((EditText) this.f$1, (String) this.f$2);
                break;
            default:
                ((PresentationStudioView) this.f$0).editField((String) this.f$2, (String) this.f$1);
                break;
        }
    }
}
