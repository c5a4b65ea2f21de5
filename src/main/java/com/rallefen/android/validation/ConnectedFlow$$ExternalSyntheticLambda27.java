/*
 * Click listener that picks one of eight actions by $r8$classId; the types of the two captured
 * objects depend on the case.
 */
package com.rallefen.android.validation;

import android.view.View;
import android.widget.EditText;

import org.json.JSONObject;

public final class ConnectedFlow$$ExternalSyntheticLambda27 implements View.OnClickListener {
    public final int $r8$classId;
    public final Object f$0;
    public final Object f$1;

    public ConnectedFlow$$ExternalSyntheticLambda27(int i, Object obj, Object obj2) {
        this.$r8$classId = i;
        this.f$0 = obj;
        this.f$1 = obj2;
    }

    @Override
    public final void onClick(View view) {
        Object obj = this.f$0;
        Object obj2 = this.f$1;
        switch (this.$r8$classId) {
            case 0:
                // Case 0 ignores the click while the flow is busy, the same guard that
                // ConnectedFlow.button installs, so a click cannot start a second request while
                // one is in flight.
                if (!((ConnectedFlow) obj).busy) {
                    ((Runnable) obj2).run();
                }
                break;
            case 1:
                AccountCenterView.$r8$lambda$EV0wGBfHHi4vTYTu6EE8e_EBLhY((AccountCenterView) obj, (JSONObject) obj2, view);
                break;
            case 2:
                AccountCenterView.$r8$lambda$4x75KMiZhiFp1GVsV3__Pw5Ttck((AccountCenterView) obj, (Runnable) obj2, view);
                break;
            case 3:
                BuildingCardView.$r8$lambda$Yfqz5gp5haI_kI0sxRU9kmncGvM((BuildingCardView) obj, (Runnable) obj2, view);
                break;
            case 4:
                ContentStudioView.$r8$lambda$zYpqaC7Px46lIa6eLfeQHG3w_go((ContentStudioView) obj, (Runnable) obj2, view);
                break;
            case 5:
                GrowthNewsView.$r8$lambda$G1aFoO_EUiR_X_yX9Tw25iuCrHg((GrowthNewsView) obj, (Runnable) obj2, view);
                break;
            // Case 6 passes the captured string straight to MapFavoritesView.select; the view
            // argument is not used.
            case 6:
                ((MapFavoritesView) obj).select((String) obj2);
                break;
            // Every id above 6 goes to the website builder handler, with f$1 treated as an
            // EditText.
            default:
                WebsiteBuilderView.$r8$lambda$2NOpSa13jZYRxDTFHRfR28WH28Y((WebsiteBuilderView) obj, (EditText) obj2, view);
                break;
        }
    }
}
