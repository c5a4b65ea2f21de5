/*
 * Creates a RenderNode and positions it at the origin with the given width and height.
 */
package com.rallefen.android.validation;

import android.graphics.RenderNode;

public abstract class ConnectedFlow$$ExternalSyntheticApiModelOutline7 {
    public static RenderNode m() {
        return new RenderNode("favorites glass");
    }

    public static void m(RenderNode renderNode, int i, int i2) {
        renderNode.setPosition(0, 0, i, i2);
    }
}
