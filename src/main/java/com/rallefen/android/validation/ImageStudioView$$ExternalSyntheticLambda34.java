/*
 * Stateless insets listener that passes each view and its insets to
 * ImageStudioView.$r8$lambda$06oSBkMqJOlKhWsPK2U_C7uyKWg and returns that result.
 */
package com.rallefen.android.validation;

import android.view.View;
import android.view.WindowInsets;

public final /* synthetic */ class ImageStudioView$$ExternalSyntheticLambda34 implements View.OnApplyWindowInsetsListener {
    @Override // android.view.View.OnApplyWindowInsetsListener
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
        return ImageStudioView.$r8$lambda$06oSBkMqJOlKhWsPK2U_C7uyKWg(view, windowInsets);
    }
}
