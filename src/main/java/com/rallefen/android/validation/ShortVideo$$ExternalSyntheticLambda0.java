/*
 * One click listener type serves several screens. The constructor stores a target object and a
 * selector number, and onClick casts the target to the type that selector expects before
 * forwarding the click. Selector 0 dismisses a Dialog, 2 calls dismiss(true) on a
 * BuildingCardView, and the default branch closes a NativeHomeView overlay. The other selectors
 * pass the target and the clicked view to static methods of their own classes.
 */
package com.rallefen.android.validation;

import android.app.Dialog;
import android.view.View;

public final class ShortVideo$$ExternalSyntheticLambda0 implements View.OnClickListener {
    public final int $r8$classId;
    public final Object f$0;

    public ShortVideo$$ExternalSyntheticLambda0(Object obj, int i) {
        this.$r8$classId = i;
        this.f$0 = obj;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        Object obj = this.f$0;
        // The selector given to the constructor must match the real type of f$0, or the cast
        // throws ClassCastException. Any value outside 0 to 6 falls to the NativeHomeView branch.
        switch (this.$r8$classId) {
            case 0:
                ((Dialog) obj).dismiss();
                return;
            case 1:
                AdCraftView.$r8$lambda$_IQBIiUgEwo7lPjUKJ_eNV_zGPw((AdCraftView) obj, view);
                return;
            case 2:
                int i = BuildingCardView.$r8$clinit;
                ((BuildingCardView) obj).dismiss(true);
                return;
            case 3:
                BusinessModelView.$r8$lambda$h7uJbHbazRUdt65_zGMjSUemQaY((BusinessModelView) obj, view);
                return;
            case 4:
                CanvasMedia.$r8$lambda$A8kM5c3wWzbMS1nmXLGN0WNpaEM((CanvasMedia) obj, view);
                return;
            case 5:
                ContentStudioView.$r8$lambda$rD6th_PS_nTROg_BSshEB5nEIWs((ContentStudioView) obj, view);
                return;
            case 6:
                MapFavoritesView.$r8$lambda$hcskF5opfl9dJjdDnc_P0zFU3VQ((MapFavoritesView) obj, view);
                return;
            default:
                int i2 = NativeHomeView.$r8$clinit;
                ((NativeHomeView) obj).closeOverlay();
                return;
        }
    }
}
