/*
 * Adapts a dialog dismissal into a call to a static PresentationStudioView method, passing the
 * stored target cast to PresentationStudioView, the stored argument cast to AlertDialog, and the
 * dialog that was dismissed.
 */
package com.rallefen.android.validation;

import android.app.AlertDialog;
import android.content.DialogInterface;

public final class WebsiteDirectory$$ExternalSyntheticLambda4 implements DialogInterface.OnDismissListener {
    public final int $r8$classId;
    public final Object f$0;
    public final Object f$1;

    public WebsiteDirectory$$ExternalSyntheticLambda4(int classId, Object target, Object argument) {
        this.$r8$classId = classId;
        this.f$0 = target;
        this.f$1 = argument;
    }

    @Override // android.content.DialogInterface.OnDismissListener
    public final void onDismiss(DialogInterface dialogInterface) {
        // The switch has only a default branch, so every classId value takes the same forwarding
        // path.
        switch (this.$r8$classId) {
            default:
                PresentationStudioView.$r8$lambda$dLTV_8lVWNwpASLqUq7H0ye6_VM((PresentationStudioView) this.f$0, (AlertDialog) this.f$1, dialogInterface);
                return;
        }
    }
}
