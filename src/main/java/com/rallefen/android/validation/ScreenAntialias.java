package com.rallefen.android.validation;

import android.opengl.GLES20;
import android.opengl.GLES30;

/**
 * The multisampled target that the scene's default-framebuffer draws go to, resolved into the
 * view's framebuffer at the end of each frame. GL thread only.
 */
final class ScreenAntialias {
  /**
   * 0 until the first begin.
   */
  int framebuffer;
  int color, depth, width, height;
  final int samples;

  /**
   * 0 takes 4 samples, a count every GLES 3 device supports.
   */
  public ScreenAntialias(int samples) {
    this.samples = samples > 0 ? samples : 4;
  }

  /**
   * Creates the target on the first frame and rebuilds it when the view size changes. The depth
   * buffer matches the 24-bit one the view's EGL config asks for.
   */
  public void begin(NativeGlesRenderer renderer) {
    if (framebuffer != 0 && width == renderer.width && height == renderer.height) return;
    close();
    width = renderer.width;
    height = renderer.height;
    var names = new int[2];
    GLES20.glGenRenderbuffers(2, names, 0);
    color = names[0];
    depth = names[1];
    GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, color);
    GLES30.glRenderbufferStorageMultisample(GLES20.GL_RENDERBUFFER, samples, GLES30.GL_RGBA8, width, height);
    GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, depth);
    GLES30.glRenderbufferStorageMultisample(GLES20.GL_RENDERBUFFER, samples, GLES30.GL_DEPTH_COMPONENT24, width, height);
    GLES20.glGenFramebuffers(1, names, 0);
    framebuffer = names[0];
    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
    GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_RENDERBUFFER, color);
    GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_RENDERBUFFER, depth);
    if (GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER) != GLES20.GL_FRAMEBUFFER_COMPLETE)
      throw new IllegalStateException("Incomplete antialias framebuffer");
  }

  /**
   * Resolves into framebuffer 0 and leaves it bound. Blits obey the scissor, so it is turned off.
   */
  public void draw(NativeGlesRenderer renderer) {
    GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
    GLES20.glBindFramebuffer(GLES30.GL_READ_FRAMEBUFFER, framebuffer);
    GLES20.glBindFramebuffer(GLES30.GL_DRAW_FRAMEBUFFER, 0);
    GLES30.glBlitFramebuffer(0, 0, width, height, 0, 0, renderer.width, renderer.height,
        GLES20.GL_COLOR_BUFFER_BIT, GLES20.GL_NEAREST);
    // The samples are not read again, so a tiled GPU need not write them back to memory.
    GLES30.glInvalidateFramebuffer(GLES30.GL_READ_FRAMEBUFFER, 2,
        new int[] { GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_DEPTH_ATTACHMENT }, 0);
    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
  }

  public void close() {
    if (framebuffer == 0) return;
    GLES20.glDeleteFramebuffers(1, new int[] { framebuffer }, 0);
    GLES20.glDeleteRenderbuffers(2, new int[] { color, depth }, 0);
    framebuffer = 0;
  }
}
