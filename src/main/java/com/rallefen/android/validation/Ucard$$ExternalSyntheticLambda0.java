/*
 * Routes a dialog click to one of several screens' handlers. It picks the handler by the integer
 * id given at construction and casts the stored target object to the type that id expects. If the
 * id and object are paired wrongly, the click fails with a ClassCastException.
 */
package com.rallefen.android.validation;

import android.content.DialogInterface;

public final class Ucard$$ExternalSyntheticLambda0 implements DialogInterface.OnClickListener {
    // Selects which dialog callback this shared listener dispatches to
    public final int $r8$classId;
    public final Object f$0;

    /**
     * Nothing here checks that the object matches the id; onClick relies on the caller pairing
     * them correctly.
     */
    public Ucard$$ExternalSyntheticLambda0(Object obj, int i) {
        this.$r8$classId = i;
        this.f$0 = obj;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        Object obj = this.f$0;
        int classId = this.$r8$classId;
        switch (classId) {
            // The clicked index picks a path from the same list Ucard.choose shows, so index 2
            // gives "/provider" and an index above 3 throws.
            case 0:
                ((Ucard) obj).go(new String[]{"/", "/me", "/provider", "/platform"}[i]);
                return;
            case 1:
                AdCraftView.$r8$lambda$eORNzYaDCPDRHWv838ls9CbHI1I((AdCraftView) obj, dialogInterface, i);
                return;
            case 2:
                CanvasStudio.$r8$lambda$_12zR9UhwpqnDw0LNOX_uO5uMD0((CanvasStudio) obj, dialogInterface, i);
                return;
            case 3: {
                int clinit = CanvasStudioView.$r8$clinit;
                ((CanvasStudioView$$ExternalSyntheticLambda37) obj).run();
                return;
            }
            case 4: {
                int clinit = CanvasStudioView.$r8$clinit;
                ((Runnable) obj).run();
                return;
            }
            case 5:
                CommodityTrading.$r8$lambda$LYel_y6V8sE8SaD1r38tk6KpBQg((CommodityTrading) obj, dialogInterface, i);
                return;
            // Only clears the view's stored dialog reference; no other work is done for this id.
            case 6:
                ((CrossBorderView) obj).currencyDialog = null;
                return;
            case 7:
                ImageStudio.$r8$lambda$dn0gu7rBcIiWqpiDrPTaJD9vJqE((ImageStudio) obj, dialogInterface, i);
                return;
            case 8:
                ((PresentationStudio) obj).cancelGeneration();
                return;
            case 9:
                PresentationStudioView.$r8$lambda$cwe3yo_5pWzsHsiGlhOE7LKTvu4((PresentationStudioView) obj, dialogInterface, i);
                return;
            // Any id outside 0 to 9 lands here, so its object must be a
            // PresentationStudio$$ExternalSyntheticLambda32.
            default:
                ((PresentationStudio$$ExternalSyntheticLambda32) obj).run();
                return;
        }
    }
}
