package com.rallefen.android.validation;

import android.opengl.GLES20;
import android.opengl.GLES30;

/**
 * Frosted backdrops for the overlay's HUD panels: the resolved frame, blurred, inside each rounded
 * box. The overlay paints the panels' own tint and outline on top. GL thread only.
 */
final class ChromeGlass {
  int program, texture, framebuffer, width, height;
  int sceneLocation, sizeLocation, boxLocation, shapeLocation;

  public ChromeGlass() {}

  /**
   * Boxes are six floats each: left, top, width, height, corner radius and blur (a Gaussian sigma),
   * in overlay pixels from the top left, which match the surface's pixels. Null draws nothing.
   */
  public void draw(NativeGlesRenderer renderer, float[] boxes) {
    if (boxes == null || boxes.length < 6) return;
    if (program == 0) link(renderer);
    // A half-size copy of the frame with mipmaps: deeper levels stand for wider blurs.
    int copyWidth = Math.max(1, renderer.width / 2), copyHeight = Math.max(1, renderer.height / 2);
    if (texture == 0 || copyWidth != width || copyHeight != height) resize(copyWidth, copyHeight);
    GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
    GLES20.glBindFramebuffer(GLES30.GL_READ_FRAMEBUFFER, 0);
    GLES20.glBindFramebuffer(GLES30.GL_DRAW_FRAMEBUFFER, framebuffer);
    GLES30.glBlitFramebuffer(0, 0, renderer.width, renderer.height, 0, 0, width, height,
        GLES20.GL_COLOR_BUFFER_BIT, GLES20.GL_LINEAR);
    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
    GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);

    GLES20.glViewport(0, 0, renderer.width, renderer.height);
    GLES20.glDisable(GLES20.GL_DEPTH_TEST);
    GLES20.glDisable(GLES20.GL_CULL_FACE);
    GLES20.glColorMask(true, true, true, true);
    GLES20.glEnable(GLES20.GL_BLEND);
    GLES20.glBlendEquation(GLES20.GL_FUNC_ADD);
    GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA,
        GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
    GLES20.glUseProgram(program);
    GLES20.glUniform1i(sceneLocation, 0);
    GLES20.glUniform2f(sizeLocation, renderer.width, renderer.height);
    for (int i = 0; i + 5 < boxes.length; i += 6) {
      GLES20.glUniform4f(boxLocation, boxes[i], boxes[i + 1], boxes[i + 2], boxes[i + 3]);
      GLES20.glUniform2f(shapeLocation, boxes[i + 4], boxes[i + 5]);
      GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }
  }

  /**
   * The vertex shader spans the box from gl_VertexID, so no vertex buffer is bound. The fragment
   * shader takes twelve taps on a spiral of radius 1.5 sigma and covers the rounded box with a
   * one-pixel antialiased edge.
   */
  public final void link(NativeGlesRenderer renderer) {
    program = GLES20.glCreateProgram();
    int vertex = renderer.shader(GLES20.GL_VERTEX_SHADER, "#version 300 es\n"
        + "uniform vec2 size;uniform vec4 box;void main(){"
        + "vec2 p=box.xy+box.zw*vec2(gl_VertexID&1,gl_VertexID>>1);"
        + "gl_Position=vec4(p.x/size.x*2.-1.,1.-p.y/size.y*2.,0.,1.);}");
    int fragment = renderer.shader(GLES20.GL_FRAGMENT_SHADER, "#version 300 es\n"
        + "precision highp float;uniform sampler2D scene;uniform vec2 size;uniform vec4 box;"
        + "uniform vec2 shape;out vec4 color;void main(){"
        + "vec2 p=vec2(gl_FragCoord.x,size.y-gl_FragCoord.y),extent=box.zw*.5;"
        + "float radius=min(shape.x,min(extent.x,extent.y));"
        + "vec2 q=abs(p-box.xy-extent)-extent+radius;"
        + "float cover=clamp(.5-(length(max(q,0.))+min(max(q.x,q.y),0.)-radius),0.,1.);"
        + "if(cover<=0.)discard;"
        + "float sigma=max(shape.y,1.),lod=max(0.,log2(sigma)-2.);vec3 sum=vec3(0.);"
        + "for(int i=0;i<12;i++){float a=float(i)*2.39996;"
        + "vec2 o=vec2(cos(a),sin(a))*sqrt((float(i)+.5)/12.)*sigma*1.5;"
        + "sum+=textureLod(scene,(gl_FragCoord.xy+o)/size,lod).rgb;}"
        + "color=vec4(sum/12.,cover);}");
    GLES20.glAttachShader(program, vertex);
    GLES20.glAttachShader(program, fragment);
    GLES20.glDeleteShader(vertex);
    GLES20.glDeleteShader(fragment);
    GLES20.glLinkProgram(program);
    var linked = new int[1];
    GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
    if (linked[0] == 0)
      throw new IllegalStateException("Glass link: " + GLES20.glGetProgramInfoLog(program));
    sceneLocation = GLES20.glGetUniformLocation(program, "scene");
    sizeLocation = GLES20.glGetUniformLocation(program, "size");
    boxLocation = GLES20.glGetUniformLocation(program, "box");
    shapeLocation = GLES20.glGetUniformLocation(program, "shape");
  }

  /**
   * Immutable storage needs a new texture for a new size; the framebuffer is rebuilt with it.
   */
  public final void resize(int copyWidth, int copyHeight) {
    deleteCopy();
    width = copyWidth;
    height = copyHeight;
    var names = new int[1];
    GLES20.glGenTextures(1, names, 0);
    texture = names[0];
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
    int levels = 32 - Integer.numberOfLeadingZeros(Math.max(width, height));
    GLES30.glTexStorage2D(GLES20.GL_TEXTURE_2D, levels, GLES30.GL_RGBA8, width, height);
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_LINEAR);
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    GLES20.glGenFramebuffers(1, names, 0);
    framebuffer = names[0];
    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
    GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
        GLES20.GL_TEXTURE_2D, texture, 0);
  }

  public final void deleteCopy() {
    if (texture == 0) return;
    GLES20.glDeleteFramebuffers(1, new int[] { framebuffer }, 0);
    GLES20.glDeleteTextures(1, new int[] { texture }, 0);
    texture = 0;
  }

  public void close() {
    deleteCopy();
    if (program != 0) GLES20.glDeleteProgram(program);
    program = 0;
  }
}
