package com.rallefen.android.validation;

import android.view.Surface;
import android.view.SurfaceHolder;
import android.opengl.GLSurfaceView;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLSurfaceView;

/**
 * The host's GLSurfaceView (robolectric.properties): as on a device, its holder always has a Surface, not yet valid,
 * since no GL surface is ever made here. Robolectric's own holder answers null.
 */
@Implements(GLSurfaceView.class)
public class HostSurfaceView extends ShadowGLSurfaceView {
    private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
        final Surface surface = new Surface();

        @Override
        public Surface getSurface() { return surface; }
    };

    @Override
    protected SurfaceHolder getHolder() { return holder; }
}
