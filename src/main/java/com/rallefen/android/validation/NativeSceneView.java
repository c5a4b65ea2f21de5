/*
 * A GLES 3 surface view that is also its own renderer: the UI thread hands it per-frame parameters
 * through submit, and the GL thread copies them into a NativeGlesRenderer, renders, and records
 * timing and clip statistics. The renderer object is created in onSurfaceCreated, used in
 * onDrawFrame and closed by release or by the next surface creation, all on the GL thread. The
 * error and ready fields gate drawing, so after a failure nothing more is rendered until a new
 * surface is created.
 */
package com.rallefen.android.validation;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public final class NativeSceneView extends GLSurfaceView implements GLSurfaceView.Renderer {
  public static final class Frame {
    /**
     * Fields set by the constructor are final; the rest default here (tiltX -0.09, entryTime and
     * holdCancelAge -1, elapsed and copyProgress NaN) and can be set by the caller before submit,
     * and are then copied into the scene unchanged.
     */
    final String orientation, clip; final float progress, time, x, y, panX, panY, zoom; final boolean pressed; float tiltX = -.09f, tiltY, tiltZ, activity, entryTime = -1;
    float elapsed = Float.NaN, holdCancelAge = -1, motionX, motionY, copyProgress = Float.NaN;
    float holdCancelFrom; boolean motionActive; float[] trail, glassBoxes;
    public Frame(String orientation, String clip, float progress, float time, float x, float y,
        boolean pressed, float panX, float panY, float zoom) {
      this.orientation=orientation; this.clip=clip; this.progress=progress; this.time=time;
      this.x=x; this.y=y; this.pressed=pressed; this.panX=panX; this.panY=panY; this.zoom=zoom;
    }
  }
  NativeGlesRenderer scene; volatile Frame frame;
  /**
   * Written on the GL thread and read elsewhere, hence volatile; an empty error string means no
   * failure.
   */
  volatile String error = "", device = "", renderedClip = "", renderedOrientation = ""; volatile boolean ready;
  String trailOrientation = "";
  // Ring buffers of the most recent frame timestamps and clips.
  final long[] frameTimes = new long[2048]; final String[] frameClips = new String[2048]; volatile int renderedFrames;
  volatile int drawCalls, activeDecodedVideoFrames;
  float requestedRefresh = 60;

  /**
   * Requests RGBA8 colour with a 24-bit depth buffer and no stencil, keeps the EGL context across
   * pause, and draws only when requestRender is called.
   */
  public NativeSceneView(Context context) { super(context); setEGLContextClientVersion(3); setEGLConfigChooser(8,8,8,8,24,0); setPreserveEGLContextOnPause(true); setRenderer(this); setRenderMode(RENDERMODE_WHEN_DIRTY); }
  // Asks the display for the given refresh rate on API 30 and later.
  public void requestRefresh(float hz) { requestedRefresh = hz; applyRefresh(); }
  // Pause and resume the scene's playback on the GL thread.
  public void pauseScenes() { queueEvent(() -> { if (scene != null) scene.pause(); }); }
  public void resumeScenes() { queueEvent(() -> { if (scene != null) scene.resume(); }); }
  public void applyRefresh() {
    // Surface.setFrameRate exists only from API 30, and needs a valid surface; surfaceChanged
    // calls this again so a rate asked for before the surface existed is applied once it does.
    if (Build.VERSION.SDK_INT < 30 || !getHolder().getSurface().isValid()) return;
    getHolder().getSurface().setFrameRate(requestedRefresh,
      Surface.FRAME_RATE_COMPATIBILITY_FIXED_SOURCE);
  }
  @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { super.surfaceChanged(holder, format, width, height); applyRefresh(); }
  /**
   * Only the latest frame is kept: submitting twice before the GL thread draws overwrites the
   * first, which is never rendered.
   */
  public void submit(Frame next) { frame=next; requestRender(); }

  /**
   * Clears the default framebuffer to a dark green so a failure is visible; because error is now
   * non-empty, onDrawFrame returns early until onSurfaceCreated resets it.
   */
  public void fail(Exception e) { error=e.toString(); ready=false; Log.e("AOE-GLES","Native rendering failed; no image playback fallback",e); GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER,0); GLES20.glClearColor(.07f,.15f,.11f,1); GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT); }
  @Override public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    // A new surface means a new GL context, so the scene is rebuilt; clearing trailOrientation
    // forces the trail to be restored on the next opening frame.
    try { if (scene != null) scene.close(); scene = new NativeGlesRenderer(getContext().getAssets()); trailOrientation = ""; device = GLES20.glGetString(GLES20.GL_RENDERER); error = ""; ready = true; Log.i("AOE-GLES", "Native scene ready: "+device+"; no WebView; no raster narrative frames"); }
    catch (Exception e) { fail(e); }
  }
  @Override public void onSurfaceChanged(GL10 gl, int width, int height) { if (scene != null) scene.size(width,height); }
  @Override public void onDrawFrame(GL10 gl) {
    // The volatile frame is read once into a local so a concurrent submit cannot change it
    // mid-draw.
    Frame next=frame; if (!ready || next==null || !error.isEmpty()) return;
    try { scene.glassBoxes=next.glassBoxes; scene.elapsed=next.elapsed; scene.motionX=next.motionX; scene.motionY=next.motionY; scene.motionActive=next.motionActive; scene.copyProgress=next.copyProgress; scene.holdCancelFrom=next.holdCancelFrom; scene.holdCancelAge=next.holdCancelAge; scene.cursorX=next.x; scene.cursorY=next.y; scene.pressed=next.pressed; scene.mapPanX=next.panX; scene.mapPanY=next.panY; scene.mapZoom=next.zoom; scene.mapTiltX=next.tiltX; scene.mapTiltY=next.tiltY; scene.mapTiltZ=next.tiltZ; scene.mapActivity=next.activity; scene.mapEntryTime=next.entryTime;
      // The trail is restored once per orientation while the clip is opening; any other clip
      // clears trailOrientation, so returning to opening restores it again.
      if (next.clip.equals("opening") && !trailOrientation.equals(next.orientation)) {
        scene.restoreTrail(next.orientation, next.trail==null ? new float[0] : next.trail, next.time); trailOrientation=next.orientation; }
      if (!next.clip.equals("opening")) trailOrientation="";
      scene.render(next.orientation,next.clip,next.progress,next.time);
      // The two arrays form a ring of 2048 slots indexed by renderedFrames modulo the length, e.g.
      // frame 2050 overwrites slot 2. Decoded-frame counts are summed only over videos that are
      // currently active.
      frameTimes[renderedFrames%frameTimes.length]=System.nanoTime(); frameClips[renderedFrames%frameClips.length]=next.clip; renderedFrames++; int decoded=0; for (NativeVideo video : scene.videos) if (video.active) decoded+=video.decodedFrames; activeDecodedVideoFrames=decoded; drawCalls=scene.draws; renderedClip=next.clip; renderedOrientation=next.orientation;
      // After rendering, prefetch the current clip's assets and warm the
      // upcoming ones.
      scene.prefetch(next.orientation,next.clip);
      scene.warmUpcoming(next.orientation,next.clip,2_000_000L); }
    catch (Exception e) { fail(e); }
  }
  /**
   * Runs on the GL thread so scene.close can delete GL objects while the context is current.
   */
  public void release() { queueEvent(() -> { ready = false; if (scene != null) { scene.close(); scene = null; } }); }
}
