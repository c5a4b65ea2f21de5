/*
 * Forwards a view's window-insets callback to one of four handlers, chosen by the integer given at
 * construction; f$0 holds the target object, cast to the matching type in each case.
 */
package com.rallefen.android.validation;

import android.view.View;
import android.view.WindowInsets;

public final class ConnectedFlow$$ExternalSyntheticLambda24 implements View.OnApplyWindowInsetsListener {
    public final int $r8$classId;
    public final Object f$0;

    public ConnectedFlow$$ExternalSyntheticLambda24(Object obj, int i) {
        this.$r8$classId = i;
        this.f$0 = obj;
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
        switch (this.$r8$classId) {
            case 0:
                ((ConnectedFlow) this.f$0).applyInsets(windowInsets);
                // Case 0 passes the insets to applyInsets and returns them unchanged, so the view
                // still receives them; any id other than 0 to 2 goes to the ExperienceView
                // handler.
                return windowInsets;
            case 1:
                return BuildingCardView.$r8$lambda$sILNllaQUe96FANgQQIakbGYwGE((BuildingCardView) this.f$0, view, windowInsets);
            case 2:
                return MapIntentNavigator.$r8$lambda$LOPRiFweyzDaly0LuiC7ZSiV1c0((MapIntentNavigator) this.f$0, view, windowInsets);
            default:
                return ExperienceView.$r8$lambda$sTXjDO3NkY7VMrz1gChb_8AKyEU((ExperienceView) this.f$0, view, windowInsets);
        }
    }
}
