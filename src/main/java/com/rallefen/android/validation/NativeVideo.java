/*
 * Plays a muted video asset through MediaPlayer into an external OES texture, then copies each new
 * frame into a caller-supplied 2D texture by drawing one full-screen triangle into a framebuffer.
 * The constructor builds the texture, framebuffer and shader program and starts an asynchronous
 * prepare; the prepared callback, setActive, pause and resume together decide when playback runs.
 * The frame-available callback only sets a flag; update must be called on the GL thread to latch
 * the frame and draw it. close releases the player, surface, external texture, framebuffer and
 * program, but not the output texture.
 */
package com.rallefen.android.validation;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Log;
import android.view.Surface;

final class NativeVideo {
  final MediaPlayer player = new MediaPlayer();
  final SurfaceTexture texture; final Surface surface;
  /**
   * external receives decoder frames; output is the caller's texture attached to fbo; w and h give
   * the copy's viewport.
   */
  final int external, output, fbo, program, w, h;
  final float[] transform = new float[16]; volatile boolean available, prepared; volatile String error = "";
  volatile boolean paused, active; final String file; int decodedFrames;
  // Activating restarts playback from the start; deactivating pauses it.
  public void setActive(boolean next) {
    if (next == active) return;
    active = next;
    // Restarting clears the frame count and any stale availability flag so the first frame counted
    // is from the new run.
    if (next) { decodedFrames = 0; available = false; }
    // Before prepare completes, the prepared listener starts playback instead if the video is
    // active and not paused.
    if (prepared && !paused) {
      if (active) { player.seekTo(0); player.start(); } else player.pause();
    }
  }

  public NativeVideo(AssetManager assets, String file, int output, int width, int height,
      boolean forward, float playbackSpeed, boolean outputIsSrgb) throws Exception {
    this.file=file; this.output=output; w=width; h=height;
    int[] ids=new int[1]; GLES20.glGenTextures(1,ids,0); external=ids[0];
    GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, external);
    GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,GLES20.GL_TEXTURE_MIN_FILTER,GLES20.GL_LINEAR);
    GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,GLES20.GL_TEXTURE_MAG_FILTER,GLES20.GL_LINEAR);
    GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,GLES20.GL_TEXTURE_WRAP_S,GLES20.GL_CLAMP_TO_EDGE);
    GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,GLES20.GL_TEXTURE_WRAP_T,GLES20.GL_CLAMP_TO_EDGE);
    // Sets the buffer size the decoder's frames are given, so they match the w by h framebuffer
    // copy.
    texture=new SurfaceTexture(external); texture.setDefaultBufferSize(width,height);
    texture.setOnFrameAvailableListener(t->available=true); surface=new Surface(texture);
    GLES20.glGenFramebuffers(1,ids,0); fbo=ids[0]; GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER,fbo);
    GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER,GLES20.GL_COLOR_ATTACHMENT0,GLES20.GL_TEXTURE_2D,output,0);
    program=GLES20.glCreateProgram();
    // The sRGB branch uses the linear segment below 0.04045 and the power curve above; for example
    // a sample of 0.5 becomes ((0.5+0.055)/1.055)^2.4, about 0.214.
    String frag="#version 300 es\n#extension GL_OES_EGL_image_external_essl3 : require\nprecision highp float;uniform samplerExternalOES image;in vec2 uv;out vec4 color;void main(){color=texture(image,uv);"+
      // Optionally decode sRGB-encoded samples to linear before writing.
      (outputIsSrgb?
       "color.rgb=mix(color.rgb/12.92,pow((color.rgb+.055)/1.055,vec3(2.4)),step(vec3(.04045),color.rgb));":"")+
      "}";
    // If shader setup or opening the asset fails, the player, surface and SurfaceTexture are
    // released before the exception is rethrown.
    try {
    for (int i=0;i<2;i++){int shader=GLES20.glCreateShader(i==0?GLES20.GL_VERTEX_SHADER:GLES20.GL_FRAGMENT_SHADER);
      // No vertex buffers are used: vertex ids 0, 1, 2 give p of (0,0), (2,0), (0,2), a triangle
      // whose clip positions (-1,-1), (3,-1), (-1,3) cover the whole viewport, with uv taken from
      // the SurfaceTexture transform.
      GLES20.glShaderSource(shader,i==0?"#version 300 es\nprecision highp float;uniform mat4 transform;out vec2 uv;void main(){vec2 p=vec2((gl_VertexID<<1)&2,gl_VertexID&2);uv=(transform*vec4(p,0.,1.)).xy;gl_Position=vec4(p*2.-1.,0.,1.);}":frag);
      // A compile failure throws with the driver's info log as the message.
      GLES20.glCompileShader(shader); int[] ok=new int[1]; GLES20.glGetShaderiv(shader,GLES20.GL_COMPILE_STATUS,ok,0); if(ok[0]==0) throw new Exception(GLES20.glGetShaderInfoLog(shader));
      // Deleting each shader after attaching only marks it; it stays in use until the program is
      // deleted.
      GLES20.glAttachShader(program,shader); GLES20.glDeleteShader(shader);} GLES20.glLinkProgram(program);
    // The asset descriptor is closed as soon as the data source is set.
    try (AssetFileDescriptor asset=assets.openFd("gles/"+file)) {
      player.setDataSource(asset.getFileDescriptor(),asset.getStartOffset(),asset.getLength());
    }
    } catch (Exception e) { player.release(); surface.release(); texture.release(); throw e; }
    // Audio is muted, and the video loops only when forward is true.
    player.setSurface(surface); player.setVolume(0,0); player.setLooping(forward);
    player.setOnPreparedListener(p->{prepared=true; if(playbackSpeed!=1) p.setPlaybackParams(new PlaybackParams().setSpeed(playbackSpeed)); if(!paused&&active)p.start();});
    // Returning true marks the error as handled, so MediaPlayer does not go on to call a
    // completion listener.
    player.setOnErrorListener((p,what,extra)->{error="Native video decode error "+what+"/"+extra;
      Log.e("AOE-GLES",error); return true;});
    player.prepareAsync();
  }
  /**
   * resume restarts playback only if the video is prepared and active; pause records the state
   * first so a later prepare will not start it.
   */
  public void pause(){paused=true; if(prepared&&player.isPlaying())player.pause();} public void resume(){paused=false; if(prepared&&active)player.start();}
  /**
   * Runs on the GL thread. One flag covers any number of frames that arrived since the last call;
   * updateTexImage latches the newest, and decodedFrames counts calls, not decoder output.
   */
  public void update(){ if(!available||!active)return; available=false; texture.updateTexImage(); decodedFrames++;
    texture.getTransformMatrix(transform); GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER,fbo); GLES20.glViewport(0,0,w,h);
    // Depth, blend, cull and scissor are switched off so the triangle overwrites every pixel of
    // the output texture.
    GLES20.glDisable(GLES20.GL_DEPTH_TEST); GLES20.glDisable(GLES20.GL_BLEND); GLES20.glDisable(GLES20.GL_CULL_FACE);
    GLES20.glDisable(GLES20.GL_SCISSOR_TEST); GLES20.glColorMask(true,true,true,true); GLES20.glUseProgram(program);
    GLES20.glActiveTexture(GLES20.GL_TEXTURE0); GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,external);
    GLES20.glUniform1i(GLES20.glGetUniformLocation(program,"image"),0);
    GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program,"transform"),1,false,transform,0);
    GLES20.glDrawArrays(GLES20.GL_TRIANGLES,0,3); }
  /**
   * Listeners are cleared before release so a late callback cannot touch this object after its
   * resources are gone.
   */
  public void close(){paused=true; prepared=false; texture.setOnFrameAvailableListener(null); player.setOnPreparedListener(null); player.setOnErrorListener(null); player.release(); surface.release(); texture.release();
    GLES20.glDeleteTextures(1,new int[]{external},0); GLES20.glDeleteFramebuffers(1,new int[]{fbo},0); GLES20.glDeleteProgram(program);}
}
