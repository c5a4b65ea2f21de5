/*
 * Serves two views with one Runnable type. Selector 0 forwards captured CanvasStudioView state to
 * a CanvasStudioView helper, and selector 1 forwards PresentationStudioView layout state to a
 * PresentationStudioView helper. Each constructor sets its own selector, so the runtime types of
 * the stored fields match the casts in run. The fields are declared as Object, View or ViewGroup
 * so that both sets of arguments fit the same slots.
 */
package com.rallefen.android.validation;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import org.json.JSONObject;

public final /* synthetic */ class CanvasStudioView$$ExternalSyntheticLambda37 implements Runnable {
    public final /* synthetic */ int classId;
    public final /* synthetic */ ViewGroup container;
    public final /* synthetic */ EditText editText;
    public final /* synthetic */ Object first;
    public final /* synthetic */ Object json;
    public final /* synthetic */ Object label;

    public final /* synthetic */ View secondView;

    public final /* synthetic */ View firstView;

    public /* synthetic */ CanvasStudioView$$ExternalSyntheticLambda37(
            CanvasStudioView container,
            JSONObject first,
            EditText firstView,
            String label,
            JSONObject json,
            EditText editText,
            EditText secondView) {
        // The selector is hardcoded because only values stored by this constructor satisfy the
        // casts made in case 0.
        this.classId = 0;
        this.container = container;
        this.first = first;
        // The editText and firstView fields receive each other's parameters here. run reads them
        // back in the same crossed way, so the helper gets the arguments in constructor order.
        this.editText = firstView;
        this.label = label;
        this.json = json;
        this.firstView = editText;
        this.secondView = secondView;
    }

    public /* synthetic */ CanvasStudioView$$ExternalSyntheticLambda37(
            PresentationStudioView container,
            LinearLayout first,
            int[] json,
            HorizontalScrollView firstView,
            View secondView,
            EditText editText,
            LinearLayout label) {
        // The int array is kept by reference, so the helper sees any change made to its elements
        // after construction.
        this.classId = 1;
        this.container = container;
        this.first = first;
        this.json = json;
        this.firstView = firstView;
        this.secondView = secondView;
        this.editText = editText;
        this.label = label;
    }

    @Override
    public final void run() {
        // A selector-0 object holding the second constructor's values would fail these casts with
        // ClassCastException. Fixing the selector inside each constructor rules that out.
        switch (this.classId) {
            case 0:
                CanvasStudioView.$r8$lambda$WD14758Uz07ZPcY_bUi2ndJEgkA(
                        (CanvasStudioView) this.container,
                        (JSONObject) this.first,
                        this.editText,
                        (String) this.label,
                        (JSONObject) this.json,
                        (EditText) this.firstView,
                        (EditText) this.secondView);
                return;
            default:
                // Arguments reach the PresentationStudioView helper in the same order the second
                // constructor took them.
                PresentationStudioView.$r8$lambda$CSzkp2BUmu9uYql1iS9MAklX3ow(
                        (PresentationStudioView) this.container,
                        (LinearLayout) this.first,
                        (int[]) this.json,
                        (HorizontalScrollView) this.firstView,
                        this.secondView,
                        this.editText,
                        (LinearLayout) this.label);
                return;
        }
    }
}
