/*
 * Editor-action listener that one class uses for two views: $r8$classId picks the branch, and f$0
 * holds the view that receives the action. Both branches return true, so every editor action is
 * reported as handled.
 */
package com.rallefen.android.validation;

import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.TextView;

public final class CrossBorderView$$ExternalSyntheticLambda14 implements TextView.OnEditorActionListener {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ FrameLayout f$0;

    public /* synthetic */ CrossBorderView$$ExternalSyntheticLambda14(FrameLayout frameLayout, int i) {
        this.$r8$classId = i;
        this.f$0 = frameLayout;
    }

    @Override // android.widget.TextView.OnEditorActionListener
    public final boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        FrameLayout frameLayout = this.f$0;
        // Id 0 casts f$0 to CrossBorderView and hides its keyboard, and any other id casts it to
        // MapIntentNavigator and calls submit. The id given to the constructor must match the
        // view's real type.
        switch (this.$r8$classId) {
            case 0:
                ((CrossBorderView) frameLayout).hideKeyboard();
                return true;
            default:
                ((MapIntentNavigator) frameLayout).submit();
                return true;
        }
    }
}
