/*
 * Routes key events from views of three screen types to handler methods on those screens. The
 * stored FrameLayout is cast to the screen type that the integer picks, so each pair passed to the
 * constructor must match or the cast fails.
 */
package com.rallefen.android.validation;

import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

// Key listener shared by several screens; value selects which screen handles the event.
public final class FavoritesKeyListener implements View.OnKeyListener {
    public final int value;
    public final FrameLayout link;

    public FavoritesKeyListener(FrameLayout link, int value) { this.value = value; this.link = link; }

    @Override public boolean onKey(View view, int code, KeyEvent event) {
        switch (value) {
            case 0: return ((MapFavoritesView) link).onRowKey(view, code, event);
            case 1: return ((ContentStudioView) link).onItemKey(view, code, event);
            // Any value other than 0 or 1 ends up in the tap-layer handler.
            default: return ((WebsiteBuilderView) link).onTapLayerKey(view, code, event);
        }
    }
}
