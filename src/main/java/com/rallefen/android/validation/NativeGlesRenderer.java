/*
 * Replays a recorded scene through OpenGL ES: a compressed JSON manifest lists resources, and each
 * clip holds per-sample command lists. Clips are loaded directly or prefetched on one low-priority
 * loader thread, and each gets a WarmPlan. warmUpcoming spends a time budget on those plans,
 * creating GL objects through handle() and preparing draws, while blob decoding runs on the loader
 * thread. render() picks the sample pair for the map progress and pairs their draws. It then
 * creates any missing resources, applies only the render state that changed, rewrites many
 * uniforms from time, pointer and map-camera inputs, and issues the draws. invalidateTargets()
 * clears the caches that hold framebuffer names or scaled sizes after a resize, and close() stops
 * loading and drops the cached state.
 */
package com.rallefen.android.validation;

import android.content.res.AssetManager;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.opengl.Matrix;

import com.android.tools.r8.RecordTag;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.zip.InflaterInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NativeGlesRenderer {
  /**
   * Converts a JSON value to floats: an array gives one float per element through getDouble, a
   * Boolean becomes 1 or 0, and any other scalar must be a Number or the cast throws
   * ClassCastException. For example [1, 2.5] gives {1, 2.5} and true gives {1}.
   */
  public static float[] floats(Object value) throws JSONException {
    if (!(value instanceof JSONArray array)) {
      Object scalar = value instanceof Boolean b ? b ? 1 : 0 : value;
      return new float[] { ((Number) scalar).floatValue() };
    }
    float[] out = new float[array.length()];
    for (int i = 0; i < out.length; i++) out[i] = (float) array.getDouble(i);
    return out;
  }
  /**
   * Truncates each float from floats() toward zero, so 2.9 becomes 2 and -1.5 becomes -1; used for
   * viewports, scissors, blend settings and draw arguments.
   */
  public static int[] ints(Object value) throws JSONException {
    var source = floats(value);
    int[] out = new int[source.length];
    for (int i = 0; i < out.length; i++) out[i] = (int) source[i];
    return out;
  }

  /**
   * Drains the stream into a byte array in 16 KiB chunks until read() returns -1; the stream is
   * left open for the caller.
   */
  public static byte[] read(InputStream stream) throws IOException {
    var output = new ByteArrayOutputStream();
    byte[] chunk = new byte[16384];
    for (int read; (read = stream.read(chunk)) != -1; ) output.write(chunk, 0, read);
    return output.toByteArray();
  }

  // Atlas text draws are keyed by their texture and atlas offset.
  public static String textKey(JSONObject command) throws JSONException {
    // Draws without a uAtlasOffset uniform return null. Otherwise the key joins the first uTexture
    // sampler's resource key with the offset array's JSON text, so quads on one atlas at different
    // offsets stay distinct. A draw with the uniform but no uTexture sampler throws JSONException.
    var uniforms = command.optJSONObject("uniforms");
    if (uniforms != null && uniforms.has("uAtlasOffset"))
      return command.getJSONObject("samplers").getJSONArray("uTexture").getJSONObject(0).getString("key")
          + uniforms.getJSONArray("uAtlasOffset").toString();
    return null;
  }

  /**
   * Timing for one text key, gathered by WarmPlan in sample-progress units. appear and disappear
   * bound the interval in which textProgress shows the quad. previous holds the last uProgress
   * seen, so a drop can mark disappearance, and sourceTiming records that nativeCopy metadata set
   * the bounds.
   */
  public static final class TextSpan {
    float appear;
    /**
     * Infinity means the quad never hides on its own; WarmPlan lowers it with Math.min.
     */
    float disappear = Float.POSITIVE_INFINITY;
    /**
     * Starting at -1 means the first uProgress seen is not taken as a decrease unless it is below
     * about -1.
     */
    float previous = -1;
    boolean sourceTiming;
  }

  /**
   * Animated reveal state per text key, kept in textReveals and advanced by textProgress.
   */
  public static final class TextReveal {
    boolean hiding;
    float lastTime;
    float value;
    /**
     * -2 is below frames - 1 even when frames is 0, so the first use always restarts the reveal
     * from zero.
     */
    int frame = -2;
  }

  /**
   * CPU-side digest of one draw command, built by cpuDraw and completed with GL names by prepare.
   * The uniform arrays run in parallel by index: names, GL types, uniformKind codes, locations,
   * original values parsed from JSON, a scratch buffer reused every frame, and mapValues cached
   * for stage5. program stays 0 until prepare has resolved GL objects, and invalidateTargets sets
   * it back to 0 to force that again.
   */
  public static final class PreparedDraw {
    String[] names;
    float[][] original, scratch, mapValues;
    int[] locations, types, kinds;
    String programKey;
    JSONArray attributes;
    String attributeKey;
    String[] samplerNames;
    String[][] samplerKeys;
    int[][] samplerUnits, samplerTextures;
    int[] samplerLocations, args;
    String method;
    String textKey;
    int program, copyStage, copyIndex, vao;
    float[] inkBounds;
    boolean mapLabel;
    /**
     * mapVersion and mapProgress record the camera version and progress at which mapValues were
     * last filled; -1 makes the first comparison fail.
     */
    int mapVersion = -1;
    float mapProgress = -1;
    /**
     * The paired draw that unchangedUniforms was computed against; the weak reference does not
     * keep an evicted PreparedDraw reachable.
     */
    WeakReference<PreparedDraw> interpolationPeer;
    /**
     * Entry j is true when the peer has the same name at index j with identical original values,
     * so render uploads the original without interpolating.
     */
    boolean[] unchangedUniforms;
  }

  final AssetManager assets;
  final JSONObject manifest, resources;
  /**
   * Resource key to GL name for every resource created or aliased by handle(); invalidateTargets
   * removes framebuffers and dynamic textures again.
   */
  final HashMap<String, Integer> handles = new HashMap<>();
  /**
   * Program key to uniform locations by name; aliased programs share the same inner map through
   * sharedLocations.
   */
  final HashMap<String, HashMap<String, Integer>> locations = new HashMap<>();
  /**
   * Blob name to a decode task started by warmUpcoming on the loader thread; data() removes the
   * task before awaiting it, so each decode result is consumed once.
   */
  final ConcurrentHashMap<String, FutureTask<ByteBuffer>> pendingBlobs = new ConcurrentHashMap<>();
  /**
   * Content signature to GL name, keyed by buffer blob, video file, texture blob plus format and
   * params, or program sources, so distinct resource keys with equal content share one GL object.
   */
  final HashMap<String, Integer> sharedResources = new HashMap<>();
  final HashMap<String, HashMap<String, Integer>> sharedLocations = new HashMap<>();
  final ArrayList<NativeVideo> videos = new ArrayList<>();
  /**
   * drawSignature results per command object, weakly keyed so entries can go once a clip's JSON is
   * no longer referenced.
   */
  final Map<JSONObject, String> signatures = Collections.synchronizedMap(new WeakHashMap<>());
  /**
   * Access-ordered cache holding at most three loaded clips; adding a fourth evicts the least
   * recently used one with its WarmPlan. Every access goes through synchronized (clipCache), and
   * that lock also guards pendingClips.
   */
  final LinkedHashMap<String, JSONObject> clipCache = new LinkedHashMap<>(4, .75f, true) {
    @Override public final boolean removeEldestEntry(Map.Entry<String, JSONObject> eldest) {
      if (size() <= 3) return false;
      // Removes the evicted clip's plan so warmPlans does not keep an entry for a clip that is no
      // longer cached.
      warmPlans.remove(eldest.getValue());
      return true;
    }
  };

  /**
   * Built by loadClip for each clip. keys lists every resource the clip's commands reference, in
   * dependency order, and commands holds the init list and first-sample commands to replay during
   * warm-up. textSpans holds the text timing used by textProgress. resourceIndex and commandIndex
   * are cursors that warmUpcoming advances across calls and invalidateTargets rewinds.
   */
  public final class WarmPlan {
    final ArrayList<JSONObject> commands = new ArrayList<>();
    final ArrayList<String> keys = new ArrayList<>();
    final HashMap<String, TextSpan> textSpans = new HashMap<>();
    int resourceIndex, commandIndex;

    public WarmPlan(JSONObject clip) throws JSONException {
      // Insertion order is kept and addResource adds attachments before their framebuffer, so
      // warming creates textures before the framebuffers that use them.
      var resourceOrder = new LinkedHashSet<String>();
      var warmupCommands = new ArrayList<JSONArray>();
      JSONArray init = clip.optJSONArray("init");
      if (init != null) warmupCommands.add(init);
      JSONArray samples = clip.getJSONArray("samples");
      for (int i = 0; i < samples.length(); i++)
        warmupCommands.add(samples.getJSONObject(i).getJSONArray("commands"));
      // Resource keys are gathered from every sample, so keys covers resources used anywhere in
      // the clip, not only those in the replayed commands.
      for (JSONArray list : warmupCommands)
        for (int i = 0; i < list.length(); i++) {
          JSONObject command = list.getJSONObject(i);
          // Only the init list and the first sample are replayed during warm-up.
          if (list == init || list == samples.getJSONObject(0).getJSONArray("commands")) commands.add(command);
          for (String key: new String[] { "target", "from", "to", "program", "index" })
            addResource(resourceOrder, command.optString(key, ""));
          // Draw commands must carry both attributes and samplers, or getJSONArray and
          // getJSONObject throw; each vertex buffer and sampler texture they reference is
          // collected.
          if (command.optString("op").equals("draw")) {
            JSONArray attributes = command.getJSONArray("attributes");
            for (int j = 0; j < attributes.length(); j++)
              addResource(resourceOrder, attributes.getJSONObject(j).optString("buffer", ""));
            JSONObject samplers = command.getJSONObject("samplers");
            Iterator<String> units = samplers.keys();
            while (units.hasNext()) {
              JSONArray maps = samplers.getJSONArray(units.next());
              for (int j = 0; j < maps.length(); j++)
                addResource(resourceOrder, maps.getJSONObject(j).optString("key", ""));
            }
          }
        }
      // Record when each text quad appears and disappears, and which
      // render targets carry text.
      for (int i = 0; i < samples.length(); i++) {
        JSONObject sample = samples.getJSONObject(i);
        JSONArray commandList = sample.getJSONArray("commands");
        for (int j = 0; j < commandList.length(); j++) {
          JSONObject command = commandList.getJSONObject(j);
          // Draws that are not atlas text get null from textKey and are skipped.
          String key = textKey(command);
          if (key == null) continue;
          // One span per text key, shared by every sample in which that quad is drawn.
          TextSpan span = textSpans.computeIfAbsent(key, ignored -> new TextSpan());
          // Explicit timing from the native copy metadata takes precedence.
          JSONObject copy = resources.getJSONObject(command.getJSONObject("samplers")
              .getJSONArray("uTexture").getJSONObject(0).getString("key"))
              .optJSONObject("nativeCopy");
          // With nativeCopy present, appear and disappear come from appearAt and disappearAt and
          // are rewritten with the same values for each sample that draws the key.
          if (copy != null) {
            span.sourceTiming = true;
            span.appear = (float) copy.getDouble("appearAt");
            span.disappear = (float) copy.getDouble("disappearAt");
          }
          float progress = (float) command.getJSONObject("uniforms").getDouble("uProgress");
          // Without source timing, a fall in uProgress of more than 0.0001 between consecutive
          // samples showing the key marks disappearance at that sample's p, and Math.min keeps the
          // earliest drop. For example progress 0.9 then 0.2 at p = 0.6 sets disappear to 0.6.
          if (!span.sourceTiming && progress < span.previous - .0001f)
            span.disappear = Math.min(span.disappear, (float) sample.getDouble("p"));
          span.previous = progress;
          // The target framebuffer and every texture attached to it go into textTargets, which
          // makes resourceScale size them with the uncapped text scale.
          String textFramebuffer = command.optString("target");
          textTargets.add(textFramebuffer);
          // The target must be a resource key with an attachments array, otherwise this throws
          // JSONException.
          JSONArray attachments = resources.getJSONObject(textFramebuffer).getJSONArray("attachments");
          for (int k = 0; k < attachments.length(); k++) textTargets.add(attachments.getJSONArray(k).getString(1));
        }
      }
      // keys is filled only after every list has been scanned, so it keeps the dependency order
      // built by addResource.
      keys.addAll(resourceOrder);
    }

    /**
     * Depth-first: a framebuffer's attached textures are added before the framebuffer itself.
     * Empty keys, the text "null" and keys already present are ignored, and the contains check
     * also keeps repeated attachments from being walked again. A key missing from resources throws
     * JSONException.
     */
    public final void addResource(Set<String> output, String key) throws JSONException {
      if (key.isEmpty() || key.equals("null") || output.contains(key)) return;
      JSONArray attachments = resources.getJSONObject(key).optJSONArray("attachments");
      if (attachments != null)
        for (int j = 0; j < attachments.length(); j++)
          addResource(output, attachments.getJSONArray(j).getString(1));
      // Added after its attachments, so dependencies come first in the insertion-ordered set.
      output.add(key);
    }
  }
  /**
   * Framebuffer and texture keys that carry text, filled as WarmPlans are built. It is a
   * concurrent set because loadClip can run on the sceneLoader thread while other methods read it.
   */
  final Set<String> textTargets = ConcurrentHashMap.newKeySet();

  /**
   * Access-ordered cache of at most 1024 prepared draws keyed by command object. Iterating its
   * values must hold the map's own lock, as invalidateTargets does.
   */
  final Map<JSONObject, PreparedDraw> preparedDraws = Collections.synchronizedMap(
      new LinkedHashMap<>(1024, .75f, true) {
        @Override public final boolean removeEldestEntry(Map.Entry<JSONObject, PreparedDraw> eldest) {
          return size() > 1024;
        }
      });
  /**
   * Command lists whose resources render() has already created through handle(); cleared when
   * targets are rebuilt, so deleted framebuffers get created again.
   */
  final WeakHashMap<JSONArray, Boolean> resolvedLists = new WeakHashMap<>();
  /**
   * Per command list, the video files its samplers use, so render activates only those videos.
   */
  final WeakHashMap<JSONArray, HashSet<String>> videoLists = new WeakHashMap<>();
  /**
   * VAO per attribute layout plus index key, shared by every draw with identical attribute JSON
   * and index buffer; it is not cleared on resize because buffers are not deleted there.
   */
  final HashMap<String, Integer> vertexArrays = new HashMap<>();
  /**
   * Last values uploaded per program and uniform location, which upload() checks to skip redundant
   * glUniform calls.
   */
  final HashMap<Integer, HashMap<Integer, float[]>> uploadedUniforms = new HashMap<>();
  /**
   * -1 means no program is known to be bound, so the next draw calls glUseProgram.
   */
  int currentProgram = -1;
  /**
   * RenderState applied most recently; null forces applyState to set every piece of state.
   */
  RenderState lastState;

  /**
   * Resolved fixed-function state for a command: target framebuffer and its resourceScale,
   * viewport and optional scissor in recorded pixels, plus depth, blend, cull, color-mask and
   * optional polygon-offset settings. Commands with equal state JSON share one instance, so
   * applyState can detect an unchanged state by identity.
   */
  public static final class RenderState {
    int framebuffer, depthFunc, cullFace, frontFace;
    float scale;
    boolean depth, depthMask, blend, cull;
    boolean[] mask;
    int[] viewport, scissor, blendFunc, equation;
    float[] offset;

    public RenderState() {}

    public RenderState(int unused) {}
  }
  /**
   * Per-command cache of RenderState, weakly keyed by command object.
   */
  final WeakHashMap<JSONObject, RenderState> renderStates = new WeakHashMap<>();
  /**
   * State signature to shared RenderState; cleared on resize because framebuffer names and scales
   * change.
   */
  final HashMap<String, RenderState> commonStates = new HashMap<>();

  /**
   * A daemon thread at minimum priority, so background clip loading and blob decoding neither
   * keeps the process alive nor outranks other threads.
   */
  private static Thread newSceneThread(Runnable task) {
    Thread thread = new Thread(task, "AOE-native-scene-data");
    thread.setDaemon(true);
    thread.setPriority(Thread.MIN_PRIORITY);
    return thread;
  }
  /**
   * One loader thread runs clip loads and blob decodes one at a time, in submission order.
   */
  final ExecutorService sceneLoader = Executors.newSingleThreadExecutor(
      NativeGlesRenderer::newSceneThread);
  /**
   * Clip key to its in-flight prefetch task; guarded by clipCache's lock and removed when the task
   * finishes.
   */
  final HashMap<String, FutureTask<JSONObject>> pendingClips = new HashMap<>();
  final Map<JSONObject, WarmPlan> warmPlans = Collections.synchronizedMap(
      new WeakHashMap<>());
  /**
   * Reveal state per text key for the current text clip; cleared when render moves to a different
   * stage.
   */
  final HashMap<String, TextReveal> textReveals = new HashMap<>();
  /**
   * Orientation plus stage with any -hold suffix removed, so a stage and its hold give the same
   * value.
   */
  String textClip = "";
  /**
   * Cached view-space bounding sphere and projection terms per map command; an empty array marks
   * commands that are never culled.
   */
  final WeakHashMap<JSONObject, float[]> mapBounds = new WeakHashMap<>();

  /**
   * orientation/stage key of the clip whose init commands have already been run.
   */
  String activeClip = "";
  /**
   * Volatile because loadClip, which can run on the loader thread, reads it to decide whether to
   * cache its result.
   */
  volatile boolean closed;
  float sourceAspect, pixelScale = 1;
  int width, height;
  boolean handInitialized;
  float handX, handY, handZ = -2f;
  float cameraX, cameraY, gardenX, gardenY, frostX, frostY;
  /**
   * NaN until the first render, which then uses a 1/60 s step.
   */
  float lastRenderTime = Float.NaN;
  float stepSeconds = 1f / 60f;
  /**
   * Seconds covered by one trail replay step; -1 outside restoreTrail.
   */
  float trailReplaySeconds = -1f;
  /**
   * When set, render draws only trail draws, binds the default framebuffer directly and skips the
   * antialias resolve and the glass overlay.
   */
  boolean trailOnly;
  /**
   * Depth renderbuffer per framebuffer key, deleted along with its framebuffer.
   */
  final HashMap<String, Integer> depthBuffers = new HashMap<>();
  public String error = "";
  int draws;
  int frames;
  boolean profiling;
  /**
   * Per-frame profiling sums in nanoseconds, zeroed at the start of each render: setup, state,
   * uniforms, samplers plus draw, and the closing resolve in slots 0 to 4.
   */
  final long[] costs = new long[6];
  /**
   * Public map camera inputs; a change in any of them, the view size or sourceAspect bumps
   * mapVersion.
   */
  public float mapPanX, mapPanY, mapZoom = 2.2727273f, mapTiltX = -.09f, mapTiltY;
  public float mapTiltZ, mapActivity;
  public float mapEntryTime = -1f;
  /**
   * mapRoot is the current tilt and activity transform; mapRootDelta is that transform relative to
   * the starting pose, whose inverse is mapOriginalInverse.
   */
  final float[] mapRoot = new float[16], mapRootDelta = new float[16];
  final float[] mapOriginalInverse = new float[16];
  /**
   * Snapshot of the ten values compared by updateMapVersion.
   */
  final float[] mapCameraState = new float[10];
  int mapVersion;
  /**
   * Each draw of the current sample mapped to its matching draw in the next sample, compared by
   * object identity.
   */
  final IdentityHashMap<JSONObject, JSONObject> pairedDraws = new IdentityHashMap<>();
  /**
   * The two lists the pairing was built for; pair() returns early when it is called again with the
   * same objects.
   */
  JSONArray pairedCommands, pairedNext;
  public float cursorX = .5f, cursorY = .5f;
  /**
   * NaN lets text progress follow the map progress; any other value overrides it.
   */
  public float copyProgress = Float.NaN;
  /**
   * NaN lets scene time follow the render clock; otherwise elapsed seconds in the stage drive the
   * scene time and the timed stage4 effects.
   */
  public float elapsed = Float.NaN;
  /**
   * holdCancelAge below 0 means no hold is being cancelled; holdCancelFrom scales the effect
   * strength that the fade starts from.
   */
  public float holdCancelAge = -1f, holdCancelFrom;
  public boolean pressed, motionActive;
  public float motionX, motionY;
  public float[] glassBoxes;
  final ChromeGlass glass = new ChromeGlass();
  final ScreenAntialias antialias = new ScreenAntialias(0);
  /**
   * When non-null, warmUpcoming appends a record of each slow resource creation to this array.
   */
  JSONArray warmEvents;

  /**
   * Maps a uniform name to the code that render's uniform loop branches on. 0 means the value is
   * only interpolated between samples, and -1 marks light position or direction members, which are
   * passed to SceneMotion.apply as the matrices are. Codes are fixed when cpuDraw runs, so
   * renaming a case here changes which rule applies to that uniform.
   */
  public static int uniformKind(String name) {
    return switch (name) {
      case "uTime" -> 1; case "uSwirlTime" -> 2; case "uFade" -> 3;
      case "uHeadFade" -> 4; case "uNoiseOffset" -> 5;
      case "uShadowOffset" -> 6; case "uPulseTime" -> 7;
      case "uParallax" -> 8; case "uBgParallax" -> 9;
      case "uGodRaysRect1" -> 10; case "uGodRaysRect2" -> 11;
      case "uGodRaysBlend" -> 12; case "uGodRaysCoverScale1" -> 13;
      case "uGodRaysCoverScale2" -> 14; case "opacity" -> 15;
      case "uEnableOverlay" -> 16; case "uOpacity" -> 17;
      case "modelViewMatrix" -> 18; case "modelMatrix" -> 19;
      case "normalMatrix" -> 20; case "viewMatrix" -> 21;
      case "cameraPosition" -> 22; case "uRippleIntensity" -> 23;
      case "uRippleStrength" -> 24; case "uRippleTime" -> 25;
      case "uRippleHw" -> 26; case "uZoom" -> 27; case "uContrast" -> 28;
      case "uExposure" -> 29; case "uRedTint" -> 30;
      case "projectionMatrix" -> 31; case "uHeight" -> 32;
      case "uBaseAlpha" -> 33; case "uAlpha" -> 34; case "uCursorUV" -> 35;
      case "uCursorActive" -> 36; case "uCursorIntensity" -> 37;
      case "uFrostShift" -> 38; case "uRippleResolution" -> 39;
      case "uResolution" -> 40; case "uTexelSize" -> 41;
      default -> name.endsWith(".position") || name.endsWith(".direction") ? -1 : 0;
    };
  }

  /**
   * Loads the manifest and precomputes the inverse of the map's starting pose: a -0.09 rad tilt
   * about X with a 1.02 scale in X and Y. These match the default mapTiltX and the zero-activity
   * entry scale in render, so mapRootDelta is the identity while the camera inputs keep their
   * defaults.
   */
  public NativeGlesRenderer(AssetManager source) throws IOException, JSONException {
    assets = source;
    manifest = SceneData.load(assets, "gles/manifest.jsonz");
    resources = manifest.getJSONObject("resources");
    var value = new float[16];
    Matrix.setIdentityM(value, 0);
    Matrix.rotateM(value, 0, (float) Math.toDegrees(-.09), 1, 0, 0);
    Matrix.scaleM(value, 0, 1.02f, 1.02f, 1);
    Matrix.invertM(mapOriginalInverse, 0, value, 0);
  }

  /**
   * Compiles a shader of the given GL type and returns its name, throwing IllegalStateException
   * with the driver's info log when compilation fails.
   */
  public final int shader(int type, String source) {
    int value = GLES20.glCreateShader(type);
    GLES20.glShaderSource(value, source);
    GLES20.glCompileShader(value);
    var ok = new int[1];
    GLES20.glGetShaderiv(value, GLES20.GL_COMPILE_STATUS, ok, 0);
    if (ok[0] == 0)
      throw new IllegalStateException("Shader: " + GLES20.glGetShaderInfoLog(value));
    return value;
  }

  /**
   * Stores the view size and derives sourceAspect and pixelScale from an 800x360 reference in
   * landscape or 360x800 in portrait. pixelScale fits the reference inside the view and is capped
   * at 1.25; a 400x900 portrait view gives min(400/360, 900/800) ≈ 1.11, while 1600x720 gives
   * min(1.25, 2) = 1.25.
   */
  public final void size(int viewWidth, int viewHeight) {
    // The width > 0 check skips the first call, when no targets have been sized yet.
    if (width > 0 && (width != viewWidth || height != viewHeight)) {
      // Render targets are sized from the view; rebuild them after a resize.
      invalidateTargets();
    }
    width = viewWidth;
    height = viewHeight;
    float referenceWidth = width > height ? 800f : 360f;
    float referenceHeight = width > height ? 360f : 800f;
    sourceAspect = referenceWidth / referenceHeight;
    pixelScale = Math.min(1.25f, Math.min(width / referenceWidth, height / referenceHeight));
  }

  /**
   * Picks the glUniform call for the GL type and derives the count from the array length: a vec3
   * type with 6 floats uploads 2 vectors, and a mat4 with 16 uploads one matrix. Matrices are
   * never transposed. Every other type, including ints, bools and samplers, is truncated to ints;
   * int and bool vec2, vec3 and vec4 are grouped by component count, and the rest go through
   * glUniform1iv.
   */
  public final void uniform(int location, int type, float[] values) {
    switch (type) {
      case GLES20.GL_FLOAT -> GLES20.glUniform1fv(location, values.length, values, 0);
      case GLES20.GL_FLOAT_VEC2 -> GLES20.glUniform2fv(location, values.length / 2, values, 0);
      case GLES20.GL_FLOAT_VEC3 -> GLES20.glUniform3fv(location, values.length / 3, values, 0);
      case GLES20.GL_FLOAT_VEC4 -> GLES20.glUniform4fv(location, values.length / 4, values, 0);
      case GLES20.GL_FLOAT_MAT2 -> GLES20.glUniformMatrix2fv(location, values.length / 4, false, values, 0);
      case GLES20.GL_FLOAT_MAT3 -> GLES20.glUniformMatrix3fv(location, values.length / 9, false, values, 0);
      case GLES20.GL_FLOAT_MAT4 -> GLES20.glUniformMatrix4fv(location, values.length / 16, false, values, 0);
      default -> {
        var converted = new int[values.length];
        for (int i = 0; i < values.length; i++) converted[i] = (int) values[i];
        if (type == GLES20.GL_INT_VEC2 || type == GLES20.GL_BOOL_VEC2)
          GLES20.glUniform2iv(location, converted.length / 2, converted, 0);
        else if (type == GLES20.GL_INT_VEC3 || type == GLES20.GL_BOOL_VEC3)
          GLES20.glUniform3iv(location, converted.length / 3, converted, 0);
        else if (type == GLES20.GL_INT_VEC4 || type == GLES20.GL_BOOL_VEC4)
          GLES20.glUniform4iv(location, converted.length / 4, converted, 0);
        else GLES20.glUniform1iv(location, converted.length, converted, 0);
      }
    }
  }

  /**
   * Element-wise == comparison. NaN never equals itself, so arrays holding NaN always compare
   * different and get uploaded again.
   */
  public static boolean sameFloats(float[] a, float[] b) {
    if (a.length != b.length) return false;
    for (int i = 0; i < a.length; i++) if (a[i] != b[i]) return false;
    return true;
  }

  /**
   * Increments mapVersion whenever a map camera input, the view size or sourceAspect differs from
   * the last snapshot. render compares that counter with each draw's stored version to decide
   * whether cached stage5 uniform values can be reused.
   */
  public final void updateMapVersion() {
    float[] state = { mapPanX, mapPanY, mapZoom, mapTiltX, mapTiltY,
        mapTiltZ, mapActivity, width, height, sourceAspect };
    if (!sameFloats(state, mapCameraState)) {
      System.arraycopy(state, 0, mapCameraState, 0, state.length);
      mapVersion++;
    }
  }

  /**
   * Skips the GL call when this location of the current program already holds equal values. It
   * relies on currentProgram naming the bound program, since the cache is kept per program and
   * location. A copy is stored because callers pass scratch arrays that render overwrites each
   * frame.
   */
  public final void upload(int location, int type, float[] values) {
    var cache = uploadedUniforms.computeIfAbsent(currentProgram, ignored -> new HashMap<>());
    float[] previous = cache.get(location);
    if (previous != null && sameFloats(previous, values)) return;
    uniform(location, type, values);
    // Reuse the cached array when the length matches instead of cloning again.
    if (previous != null && previous.length == values.length)
      System.arraycopy(values, 0, previous, 0, values.length);
    else cache.put(location, values.clone());
  }

  // Before showing a rebuilt opening view, replay recent pointer samples
  // through every trail sampler so the newly created target contains their
  // result instead of black.  Non-trail passes are suppressed.
  public final void restoreTrail(String orientation, float[] pointerSamples, float resumeTime) throws Exception {
    // Every trail target in the opening clip's samples is cleared to transparent black first, so
    // the replay starts from an empty trail.
    var opening = clip(orientation, "opening").getJSONArray("samples");
    for (int i = 0; i < opening.length(); i++) {
      var commands = opening.getJSONObject(i).getJSONArray("commands");
      for (int j = 0; j < commands.length(); j++) {
        var command = commands.getJSONObject(j);
        if (samplerTrail(command)) {
          GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER,
              handle(command.optString("target", "")));
          GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
          GLES20.glColorMask(true, true, true, true);
          GLES20.glClearColor(0f, 0f, 0f, 0f);
          GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        }
      }
    }
    // pointerSamples holds x, y and time triples. The first replay step is measured from the first
    // sample's own time, so it covers zero seconds. With no complete triple the loop is skipped,
    // and the final step spans from resumeTime to itself.
    float last = pointerSamples.length >= 3 ? pointerSamples[2] : resumeTime;
    boolean oldPressed = pressed;
    float oldX = cursorX, oldY = cursorY;
    // trailOnly makes render skip everything except trail draws and bind the default framebuffer
    // directly. The finally block restores the flags and pointer state even when a render throws.
    trailOnly = true;
    try {
      for (int i = 0; i + 2 < pointerSamples.length; i += 3) {
        cursorX = pointerSamples[i];
        cursorY = pointerSamples[i + 1];
        pressed = true;
        // Each step passes the gap since the previous sample as trailReplaySeconds, which render
        // uses as the exponent of trail decay. For example samples at 1.0 s and 1.25 s give steps
        // of 0 s and 0.25 s.
        trailReplaySeconds = Math.max(0f, pointerSamples[i + 2] - last);
        render(orientation, "opening", 0f, resumeTime);
        last = pointerSamples[i + 2];
      }
      // A last unpressed step covers the time from the final sample to resumeTime.
      pressed = false;
      trailReplaySeconds = Math.max(0f, resumeTime - last);
      render(orientation, "opening", 0f, resumeTime);
    } finally {
      trailOnly = false;
      trailReplaySeconds = -1f;
      pressed = oldPressed;
      cursorX = oldX;
      cursorY = oldY;
    }
  }

  // Pairs each draw of the current sample with the draw of the next sample
  // that has the same signature, for interpolation.
  public final void pair(JSONArray now, JSONArray next) throws JSONException {
    // Pairing is skipped when both lists are the same objects as last time, which holds for every
    // frame spent inside one sample.
    if (now == pairedCommands && next == pairedNext) return;
    pairedCommands = now;
    pairedNext = next;
    pairedDraws.clear();
    // Next-sample draws are queued per signature in list order, so the k-th draw with a signature
    // in now pairs with the k-th in next; extra draws on either side stay unpaired.
    var queues = new HashMap<String, ArrayDeque<JSONObject>>();
    for (int i = 0; i < next.length(); i++) {
      var command = next.getJSONObject(i);
      if (command.getString("op").equals("draw"))
        queues.computeIfAbsent(drawSignature(command),
            ignored -> new ArrayDeque<>()).add(command);
    }
    for (int i = 0; i < now.length(); i++) {
      var command = now.getJSONObject(i);
      if (!command.getString("op").equals("draw")) continue;
      var peers = queues.get(drawSignature(command));
      if (peers != null && !peers.isEmpty())
        pairedDraws.put(command, peers.poll());
    }
  }

  // Frees framebuffers and dynamic textures sized for the old surface and
  // drops the cached state that refers to them.
  public final void invalidateTargets() {
    // A copy of the key set is iterated because entries are removed from handles during the loop.
    // Buffers, blob textures that are not dynamic, and programs keep their GL objects.
    for (var key : new ArrayList<>(handles.keySet())) {
      var resource = resources.optJSONObject(key);
      // Keys without a resource descriptor are skipped.
      if (resource == null) continue;
      var kind = resource.optString("kind");
      if (kind.equals("framebuffer")) {
        GLES20.glDeleteFramebuffers(1, new int[] { handles.remove(key) }, 0);
        var depth = depthBuffers.remove(key);
        if (depth != null) GLES20.glDeleteRenderbuffers(1, new int[] { depth }, 0);
      } else if (kind.equals("texture") && resource.optBoolean("dynamic")) {
        GLES20.glDeleteTextures(1, new int[] { handles.remove(key) }, 0);
      }
    }
    // These caches hold framebuffer names or viewport scales from the old size, so they are
    // cleared. Prepared draws keep their CPU data but lose their program, which makes prepare
    // resolve sampler textures again, and warm plans restart from their first resource.
    resolvedLists.clear();
    renderStates.clear();
    commonStates.clear();
    synchronized (preparedDraws) {
      for (var draw : preparedDraws.values()) draw.program = 0;
    }
    synchronized (warmPlans) {
      for (var plan : warmPlans.values()) {
        plan.resourceIndex = 0;
        plan.commandIndex = 0;
      }
    }
  }

  // Scales readable copy cards into a central lane and clamps them inside
  // the visible area; some stages use fixed vertical positions.
  public final void layoutReadableCopy(PreparedDraw draw, float[] transform, float projectionScaleX,
      float projectionScaleY) {
    // transform is a column-major 4x4 model-view matrix edited in place. inkBounds holds minX,
    // minY, maxX and maxY in the quad's 0..1 units, and the centre is shifted by 0.5 to the quad's
    // local origin. Without ink bounds the matrix is left untouched.
    float[] bounds = draw.inkBounds;
    if (bounds == null) return;
    boolean portrait = height > width;
    float centerX = (bounds[0] + bounds[2]) * .5f - .5f;
    float centerY = (bounds[1] + bounds[3]) * .5f - .5f;
    // Half extents in clip units are local extent times the matrix's axis scale times the
    // projection scale, with 0.001 guarding the divisions. The quad is scaled to fit 0.9 across
    // and 0.72 up, capped at 1.5 in portrait or 1.18 in landscape. For example halfWidth 0.6 and
    // halfHeight 0.2 in landscape give min(1.18, 1.5, 3.6) = 1.18.
    float halfWidth = (bounds[2] - bounds[0]) * Math.abs(transform[0] * projectionScaleX) * .5f;
    float halfHeight = (bounds[3] - bounds[1]) * Math.abs(transform[5] * projectionScaleY) * .5f;
    // Copy stage 3 items from index 7 on are limited to a half height of 0.10 (index 7) or 0.12
    // (later indices) and pinned to fixed centres below.
    boolean shouting = draw.copyStage == 3 && draw.copyIndex >= 7;
    float scale = Math.min(portrait ? 1.5f : 1.18f,
        Math.min(.9f / Math.max(.001f, halfWidth),
        .72f / Math.max(.001f, halfHeight)));
    if (shouting) scale = Math.min(scale,
        (draw.copyIndex == 7 ? .10f : .12f) / Math.max(.001f, halfHeight));
    // In landscape, stage 3 items 2 and 3 are limited to a 0.16 half height and moved to fixed
    // heights of 0.24 and -0.26.
    boolean landscapeText = !portrait && draw.copyStage == 3
        && (draw.copyIndex == 2 || draw.copyIndex == 3);
    if (landscapeText) scale = Math.min(scale, .16f / Math.max(.001f, halfHeight));
    // Scaling only the first two columns scales the quad's X and Y axes without moving its
    // translation.
    for (int i = 0; i < 8; i++) transform[i] *= scale;
    halfWidth *= scale;
    halfHeight *= scale;

    // The ink centre in clip space is clamped so the scaled box stays within ±0.90 across and
    // ±0.76 up, unless a fixed position overrides the clamp below.
    float clipCenterX = (transform[0] * centerX + transform[12]) * projectionScaleX;
    float clipCenterY = (transform[5] * centerY + transform[13]) * projectionScaleY;
    float targetCenterX = MotionInput.clamp(clipCenterX, -.90f + halfWidth, .90f - halfWidth);
    float targetCenterY = MotionInput.clamp(clipCenterY, -.76f + halfHeight, .76f - halfHeight);
    if (shouting) {
      targetCenterX = 0f;
      targetCenterY = draw.copyIndex == 7 ? .68f : .38f;
    } else if (landscapeText) {
      targetCenterY = draw.copyIndex == 2 ? .24f : -.26f;
    }
    // Dividing by the projection scale turns the clip-space shift back into view units; a 0.1 clip
    // shift with projectionScaleX 2 moves translation X by 0.05.
    transform[12] += (targetCenterX - clipCenterX) / projectionScaleX;
    transform[13] += (targetCenterY - clipCenterY) / projectionScaleY;
  }

  /**
   * Returns the GL name for a resource key and creates the resource on first use; empty, null or
   * "null" keys give 0, which means the default framebuffer or no texture. Each kind first looks
   * for an object with the same content in sharedResources and aliases it. A GL error still
   * pending after creation is raised with this key, even if an earlier call caused it.
   */
  public final int handle(String key) throws Exception {
    if (key == null || key.isEmpty() || key.equals("null")) return 0;
    var existing = handles.get(key);
    if (existing != null) return existing;
    var descriptor = resources.getJSONObject(key);
    String kind = descriptor.getString("kind");
    int value;
    var names = new int[1];

    if (kind.equals("buffer")) {
      // Buffers are shared by blob name, so several keys that name one blob upload it once.
      var bufferKey = "buffer:" + descriptor.getString("blob");
      if (sharedResources.containsKey(bufferKey)) {
        Integer shared = sharedResources.get(bufferKey);
        handles.put(key, shared);
        return shared;
      }
      GLES20.glGenBuffers(1, names, 0);
      value = names[0];
      GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, value);
      // data() can block here while the loader thread finishes decoding.
      var data = data(descriptor);
      GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, data.remaining(), data, GLES20.GL_STATIC_DRAW);
      sharedResources.put(bufferKey, value);
    } else if (kind.equals("texture")) {
      // Videos are shared by file and blob textures by blob, internal format and params JSON; a
      // texture with neither has no key and is never shared.
      var textureKey = descriptor.has("videoFile") ? "video:" + descriptor.getString("videoFile")
          : descriptor.has("blob") ? "texture:" + descriptor.getString("blob") + ":"
              + descriptor.optInt("internal") + ":" + descriptor.getJSONObject("params").toString() : null;
      if (textureKey != null && sharedResources.containsKey(textureKey)) {
        Integer shared = sharedResources.get(textureKey);
        handles.put(key, shared);
        return shared;
      }
      GLES20.glGenTextures(1, names, 0);
      value = names[0];
      GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, value);
      int sourceWidth = descriptor.getInt("width");
      int sourceHeight = descriptor.getInt("height");
      int internal = descriptor.optInt("internal", GLES30.GL_RGBA8);
      int format = descriptor.optInt("format", GLES20.GL_RGBA);
      int type = descriptor.optInt("type", GLES20.GL_UNSIGNED_BYTE);
      // 32-bit float RGBA textures are uploaded as RGBA/FLOAT.
      if (internal == GLES30.GL_RGBA32F) {
        type = GLES20.GL_FLOAT;
        format = GLES20.GL_RGBA;
      }
      // Dynamic textures are sized from their recorded size times resourceScale, at least 1 pixel;
      // for example 800x360 at scale 1.5 becomes 1200x540.
      if (descriptor.optBoolean("dynamic")) {
        sourceWidth = Math.max(1, Math.round(sourceWidth * resourceScale(key)));
        sourceHeight = Math.max(1, Math.round(sourceHeight * resourceScale(key)));
      }
      // Rows are tightly packed, so widths whose row size is not a multiple of 4 bytes upload
      // correctly.
      GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
      if (descriptor.has("compressedFormat")) {
        GLES20.glCompressedTexImage2D(GLES20.GL_TEXTURE_2D, 0, descriptor.getInt("compressedFormat"),
            sourceWidth, sourceHeight, 0, descriptor.getInt("bytes"), data(descriptor));
      } else {
        // Textures without a blob are allocated with no initial contents.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, internal, sourceWidth, sourceHeight, 0, format, type,
            descriptor.has("blob") ? data(descriptor) : null);
      }
      JSONObject parameters = descriptor.getJSONObject("params");
      Iterator<String> iterator = parameters.keys();
      // Each params key is a GL parameter enum written as a decimal string and is applied with
      // glTexParameteri.
      while (iterator.hasNext()) {
        String name = iterator.next();
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, Integer.parseInt(name), parameters.getInt(name));
      }
      // The parameter under key 10241 is read as the minification filter, defaulting to linear;
      // any other value than nearest or linear builds mipmaps from the level 0 just uploaded.
      int minificationFilter = parameters.optInt("10241", GLES20.GL_LINEAR);
      if (minificationFilter != GLES20.GL_NEAREST && minificationFilter != GLES20.GL_LINEAR)
        GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
      if (textureKey != null) sharedResources.put(textureKey, value);
      // Each video texture gets a NativeVideo bound to its GL name; the last argument is whether
      // the recorded internal format was GL_SRGB8_ALPHA8.
      if (descriptor.has("videoFile"))
        videos.add(new NativeVideo(assets, descriptor.getString("videoFile"), value,
            sourceWidth, sourceHeight, descriptor.optBoolean("videoLoop", true),
            (float) descriptor.optDouble("videoRate", 1),
            descriptor.optInt("videoOriginalInternal") == GLES30.GL_SRGB8_ALPHA8));
    } else if (kind.equals("framebuffer")) {
      GLES20.glGenFramebuffers(1, names, 0);
      value = names[0];
      // Registered before the attachments are resolved.
      handles.put(key, value);
      int framebufferWidth = 0;
      int framebufferHeight = 0;
      JSONArray attachments = descriptor.getJSONArray("attachments");
      // Each attachment texture is created first through handle. The recorded size of the last
      // attachment decides the depth buffer size.
      for (int i = 0; i < attachments.length(); i++) {
        var attachment = attachments.getJSONArray(i);
        String texture = attachment.getString(1);
        int textureHandle = handle(texture);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, value);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, attachment.getInt(0),
            GLES20.GL_TEXTURE_2D, textureHandle, 0);
        var textureDescriptor = resources.getJSONObject(texture);
        framebufferWidth = textureDescriptor.getInt("width");
        framebufferHeight = textureDescriptor.getInt("height");
      }
      // Every framebuffer gets a depth renderbuffer.
      GLES20.glGenRenderbuffers(1, names, 0);
      depthBuffers.put(key, names[0]);
      GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, names[0]);
      // The depth storage is the last attachment's recorded size times this framebuffer key's
      // resourceScale, at least 1 pixel in each dimension.
      GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES30.GL_DEPTH_COMPONENT24,
          Math.max(1, Math.round(framebufferWidth * resourceScale(key))),
          Math.max(1, Math.round(framebufferHeight * resourceScale(key))));
      GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT,
          GLES20.GL_RENDERBUFFER, names[0]);
      // An incomplete framebuffer aborts with its key before it is cleared or used.
      if (GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER)
          != GLES20.GL_FRAMEBUFFER_COMPLETE)
        throw new IllegalStateException("Incomplete framebuffer " + key);
      // Start from cleared color and depth.
      GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
      GLES20.glColorMask(true, true, true, true);
      GLES20.glDepthMask(true);
      GLES20.glClearColor(0f, 0f, 0f, 0f);
      GLES20.glClearDepthf(1f);
      GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
    } else if (kind.equals("program")) {
      // Programs with identical shaders, attributes and uniforms share one GL program.
      String programKey = "program:" + descriptor.getJSONArray("shaders").toString()
          + descriptor.getJSONArray("attributes").toString()
          + descriptor.getJSONArray("uniforms").toString();
      // An alias also takes the shared program's location map, so prepare finds locations under
      // either key.
      if (sharedResources.containsKey(programKey)) {
        Integer shared = sharedResources.get(programKey);
        handles.put(key, shared);
        locations.put(key, sharedLocations.get(programKey));
        return shared;
      }
      value = GLES20.glCreateProgram();
      var shaders = descriptor.getJSONArray("shaders");
      for (int i = 0; i < shaders.length(); i++) {
        var shader = shaders.getJSONObject(i);
        // Every shader has mediump float precision raised to highp.
        String source = shader.getString("source").replace(
            "precision mediump float;", "precision highp float;");
        // Map fragment shaders sample their diffuse map with four taps.
        if (shader.getInt("type") == GLES20.GL_FRAGMENT_SHADER
            && (key.startsWith("lm_") || key.startsWith("pm_"))
            && source.contains("uShadowTiling")) {
          // The four taps are offset diagonally by a quarter of the screen-space UV derivative and
          // averaged with weight 0.25. The rewrite only happens when the exact diffuse sampling
          // line is present.
          source = source.replace(
            "vec4 sampledDiffuseColor = texture2D( map, vMapUv );",
            "vec2 aoeSampleDx=dFdx(vMapUv)*.25,aoeSampleDy=dFdy(vMapUv)*.25;"
            + " vec4 sampledDiffuseColor=.25*(texture2D(map,vMapUv-aoeSampleDx-aoeSampleDy)"
            + "+texture2D(map,vMapUv+aoeSampleDx-aoeSampleDy)"
            + "+texture2D(map,vMapUv-aoeSampleDx+aoeSampleDy)"
            + "+texture2D(map,vMapUv+aoeSampleDx+aoeSampleDy));");
        }
        // Skinned vertex shaders blend the current and next pose's bone texture.
        if (shader.getInt("type") == GLES20.GL_VERTEX_SHADER
            && source.contains("uniform highp sampler2D boneTexture;")) {
          // Each texelFetch of boneTexture becomes nativeBone(...), which mixes the same texel
          // from nativeNextBoneTexture by nativePoseBlend. render binds that texture to unit 31
          // and sets the blend to the sample blend factor.
          source = source.replaceAll(
                  "texelFetch\\( boneTexture, (ivec2\\([^)]*\\)), 0 \\)",
                  "nativeBone($1)")
              .replace("uniform highp sampler2D boneTexture;",
                  "uniform highp sampler2D boneTexture;\n"
                  + "uniform highp sampler2D nativeNextBoneTexture;\n"
                  + "uniform float nativePoseBlend;\n"
                  + "vec4 nativeBone(ivec2 p){return mix(texelFetch(boneTexture,p,0),"
                  + "texelFetch(nativeNextBoneTexture,p,0),nativePoseBlend);}");
        }
        int compiled = shader(shader.getInt("type"), source);
        GLES20.glAttachShader(value, compiled);
        // The linked program keeps the attached shader alive.
        GLES20.glDeleteShader(compiled);
      }
      // Attribute locations are bound before linking, so they match the locations that the
      // recorded vertex layouts use.
      for (int i = 0, attributes = descriptor.getJSONArray("attributes").length(); i < attributes; i++) {
        var attribute = descriptor.getJSONArray("attributes").getJSONObject(i);
        GLES20.glBindAttribLocation(value, attribute.getInt("location"), attribute.getString("name"));
      }
      GLES20.glLinkProgram(value);
      var linked = new int[1];
      GLES20.glGetProgramiv(value, GLES20.GL_LINK_STATUS, linked, 0);
      if (linked[0] == 0)
        throw new IllegalStateException("Link: " + GLES20.glGetProgramInfoLog(value));
      var mapping = new HashMap<String, Integer>();
      var uniforms = descriptor.getJSONArray("uniforms");
      for (int i = 0; i < uniforms.length(); i++) {
        String name = uniforms.getJSONObject(i).getString("name");
        mapping.put(name, GLES20.glGetUniformLocation(value, name));
      }
      // The two native uniforms are looked up for every program; glGetUniformLocation gives -1
      // where they are absent, and GL ignores uploads to location -1.
      mapping.put("nativeNextBoneTexture",
          GLES20.glGetUniformLocation(value, "nativeNextBoneTexture"));
      mapping.put("nativePoseBlend", GLES20.glGetUniformLocation(value, "nativePoseBlend"));
      locations.put(key, mapping);
      sharedResources.put(programKey, value);
      sharedLocations.put(programKey, locations.get(key));
    } else {
      throw new IllegalStateException("Unknown resource " + kind);
    }

    handles.put(key, value);
    // glGetError reports the oldest pending error, which may come from an earlier call.
    int glError = GLES20.glGetError();
    if (glError != GLES20.GL_NO_ERROR)
      throw new IllegalStateException("Resource " + key + " GL error " + glError);
    return value;
  }

  /**
   * Scale from recorded pixel sizes to this view. Text targets fit the 800x360 or 360x800
   * reference inside the view without a cap. lm_ and pm_ keys cover the view against a fixed
   * landscape or portrait reference plus 25 percent, and everything else uses the capped fit of
   * size(). A 1080x2400 portrait view gives 3 for text, max(3, 3) × 1.25 = 3.75 for pm_, and
   * min(1.25, 3) = 1.25 otherwise.
   */
  public final float resourceScale(String key) {
    if (textTargets.contains(key)) {
      float portraitWidth = width > height ? 800f : 360f;
      float portraitHeight = width > height ? 360f : 800f;
      return Math.min(width / portraitWidth, height / portraitHeight);
    }
    if (key.startsWith("lm_")) return Math.max(width / 800f, height / 360f) * 1.25f;
    if (key.startsWith("pm_")) return Math.max(width / 360f, height / 800f) * 1.25f;
    return Math.min(1.25f, Math.min(width / (width > height ? 800f : 360f),
        height / (width > height ? 360f : 800f)));
  }

  public final ByteBuffer data(JSONObject descriptor) throws IOException, InterruptedException,
      ExecutionException, JSONException {
    // Prefer a blob that the loader thread has already started decoding.
    var pending = pendingBlobs.remove(descriptor.getString("blob"));
    // get() blocks until the loader finishes, rethrows a decode failure as ExecutionException, and
    // throws CancellationException after close() cancelled the task.
    if (pending != null) return pending.get();
    return decodeBlob(descriptor);
  }

  /**
   * Inflates gles/<blob> from the assets into a direct buffer in native byte order, sized by the
   * descriptor's bytes count; try-with-resources closes the stream. Inflated output larger than
   * that count raises BufferOverflowException, and flip leaves the limit at the bytes actually
   * written.
   */
  public final ByteBuffer decodeBlob(JSONObject descriptor) throws IOException, JSONException {
    String blob = descriptor.getString("blob");
    var data = ByteBuffer.allocateDirect(descriptor.getInt("bytes"))
        .order(ByteOrder.nativeOrder());
    try (InputStream reader = new InflaterInputStream(assets.open("gles/" + blob))) {
      byte[] chunk = new byte[16 * 1024];
      for (int read; (read = reader.read(chunk)) != -1; ) data.put(chunk, 0, read);
    }
    data.flip();
    return data;
  }

  /**
   * Returns a cached clip, waits for an in-flight prefetch, or else loads the clip synchronously
   * on the calling thread.
   */
  public final JSONObject clip(String orientation, String stage) throws IOException, InterruptedException,
      ExecutionException, JSONException {
    var cacheKey = orientation + "/" + stage;
    FutureTask<JSONObject> prefetch;
    synchronized (clipCache) {
      JSONObject cached = clipCache.get(cacheKey);
      if (cached != null) return cached;
      prefetch = pendingClips.get(cacheKey);
    }
    // The lock is released before get(), so the loader thread can take it to cache the clip and
    // remove its pending entry.
    return prefetch != null ? prefetch.get() : loadClip(orientation, stage);
  }

  /**
   * Reads the clip description from the manifest, follows a file reference to a separate asset,
   * builds the clip's WarmPlan and caches the clip. It runs on the loader thread for prefetches or
   * directly from clip().
   */
  public final JSONObject loadClip(String orientation, String stage) throws IOException, JSONException {
    var cacheKey = orientation + "/" + stage;
    var orientations = manifest.getJSONObject("orientations");
    var clip = orientations.getJSONObject(orientation).getJSONObject("clips").getJSONObject(stage);
    // When the clip lives in its own file, the loaded JSON replaces the manifest entry, so
    // warmPlans and clipCache are keyed by that loaded object.
    if (clip.has("file")) clip = SceneData.load(assets, "gles/" + clip.getString("file"));
    var built = new WarmPlan(clip);
    warmPlans.put(clip, built);
    synchronized (clipCache) {
      // A load that finishes after close() must not repopulate the cache.
      if (!closed) clipCache.put(cacheKey, clip);
    }
    return clip;
  }

  // Starts loading the clips that can follow the given stage.
  public final void prefetch(String orientation, String stage) {
    // Stages not listed, such as stage5, start no prefetch.
    switch (stage) {
      case "gate0to1" -> prefetchClip(orientation, "stage1");
      case "opening" -> prefetchClip(orientation, "gate0to1");
      case "stage1" -> { prefetchClip(orientation, "stage1-hold");
        prefetchClip(orientation, "gate1to2"); }
      case "stage1-hold" -> prefetchClip(orientation, "gate1to2");
      case "gate1to2" -> prefetchClip(orientation, "stage2");
      case "stage2" -> prefetchClip(orientation, "stage3");
      case "stage3" -> { prefetchClip(orientation, "stage3-hold");
        prefetchClip(orientation, "gate3to4"); }
      case "stage3-hold" -> prefetchClip(orientation, "gate3to4");
      case "gate3to4" -> prefetchClip(orientation, "stage4");
      case "stage4" -> prefetchClip(orientation, "stage5");
      default -> {}
    }
  }

  /**
   * Queues a clip load on the loader thread. The pending entry is added and removed under the
   * clipCache lock, so clip() finds either the cached clip or the task to wait on.
   */
  public final void prefetchClip(String orientation, String stage) {
    var key = orientation + "/" + stage;
    synchronized (clipCache) {
      // Skip clips that are already cached or already loading.
      if (closed || clipCache.containsKey(key) || pendingClips.containsKey(key)) return;
      var task = new FutureTask<JSONObject>(() -> loadClip(orientation, stage));
      pendingClips.put(key, task);
      // finally removes the pending entry even when the load throws; the exception stays in the
      // FutureTask for any clip() call waiting on it.
      sceneLoader.execute(() -> {
            try { task.run(); } finally {
              synchronized (clipCache) { pendingClips.remove(key); }
            }
          });
    }
  }

  /**
   * Creates GL resources and prepares draws for the current clip and its
   * successors until the time budget runs out.  Blobs are decoded on the
   * loader thread first.
   */
  public final void warmUpcoming(String orientation, String currentStage, long nanoBudget) throws Exception {
    if (closed) return;
    // The deadline is checked before each resource and each command, so one slow creation can run
    // past it.
    long end = System.nanoTime() + nanoBudget;
    try {
      var clips = new ArrayList<JSONObject>();
      // Only clips already in the cache are warmed; clips still being prefetched are picked up on
      // a later call.
      synchronized (clipCache) {
        JSONObject current = clipCache.get(orientation + "/" + currentStage);
        if (current != null) clips.add(current);
        for (var successor : successors(currentStage)) {
          JSONObject cached = clipCache.get(orientation + "/" + successor);
          if (cached == null) continue;
          clips.add(cached);
        }
      }
      for (var warm : clips) {
        var plan = warmPlans.get(warm);
        if (plan == null) continue;
        // Resources are created strictly in plan order, and commands are prepared only after every
        // resource is done.
        while (plan.resourceIndex < plan.keys.size() && System.nanoTime() < end) {
          var key = plan.keys.get(plan.resourceIndex);
          // Already created elsewhere, for example by render().
          if (handles.containsKey(key)) { plan.resourceIndex++; continue; }
          var resource = resources.getJSONObject(key);
          if (resource.has("blob")) {
            // Mirrors handle()'s sharing keys for blob resources; an alias needs no decoding, so
            // it is created at once.
            var shared = resource.getString("kind").equals("buffer")
                ? "buffer:" + resource.getString("blob")
                : "texture:" + resource.getString("blob") + ":" + resource.optInt("internal")
                    + ":" + resource.getJSONObject("params").toString();
            if (sharedResources.containsKey(shared)) {
              // Aliases share one GL object.
              handle(key);
              plan.resourceIndex++;
              continue;
            }
            String blob = resource.getString("blob");
            var pending = pendingBlobs.get(blob);
            if (pending == null) {
              // Decode on the loader thread; upload on a later call.
              var task = new FutureTask<ByteBuffer>(() -> decodeBlob(resource));
              pendingBlobs.put(blob, task);
              sceneLoader.execute(task);
              // Returning here rather than waiting keeps the caller from blocking on the decode.
              return;
            }
            // Still decoding: stop now and retry on a later call instead of blocking.
            if (!pending.isDone()) return;
          }
          long created = warmEvents == null ? 0 : System.nanoTime();
          handle(key);
          plan.resourceIndex++;
          // Records resources that took longer than 8 ms to create.
          if (warmEvents != null && System.nanoTime() - created > 8_000_000L)
            warmEvents.put(new JSONObject().put("key", key)
                .put("kind", resource.getString("kind"))
                .put("bytes", resource.optInt("bytes"))
                .put("video", resource.has("videoFile"))
                .put("ms", (System.nanoTime() - created) / 1e6));
        }
        // Replays state and draw preparation for the init and first-sample commands, so render
        // states, programs, VAOs and sampler textures exist before the first frame; blits need
        // neither.
        while (plan.resourceIndex == plan.keys.size() && plan.commandIndex < plan.commands.size()
            && System.nanoTime() < end) {
          var command = plan.commands.get(plan.commandIndex++);
          if (!command.optString("op").equals("blit")) state(command);
          if (command.optString("op").equals("draw")) prepare(command);
        }
        // Out of time: the remaining clips wait for the next call.
        if (System.nanoTime() >= end) return;
      }
    } finally {
      // Reset bindings so the next frame does not rely on warm-up state.
      GLES30.glBindVertexArray(0);
      GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
      lastState = null;
      currentProgram = -1;
    }
  }

  /**
   * The same stage graph as prefetch(), returned as an array for warmUpcoming; stages without
   * followers give an empty array.
   */
  public final String[] successors(String stage) {
    return switch (stage) {
      case "opening" -> new String[] { "gate0to1" };
      case "stage1" -> new String[] { "stage1-hold", "gate1to2" };
      case "stage2" -> new String[] { "stage3" };
      case "stage3" -> new String[] { "stage3-hold", "gate3to4" };
      case "stage4" -> new String[] { "stage5" };
      case "gate0to1" -> new String[] { "stage1" };
      case "stage1-hold" -> new String[] { "gate1to2" };
      case "gate1to2" -> new String[] { "stage2" };
      case "stage3-hold" -> new String[] { "gate3to4" };
      case "gate3to4" -> new String[] { "stage4" };
      default -> new String[0];
    };
  }

  /**
   * The quad hides when local progress lies outside [appear, disappear), with a 0.00001 tolerance
   * at the end; a missing plan or span never hides it. The reveal value rises over 0.65 s and
   * falls over 0.3 s. A shown value v is eased as 1 - (1 - v)^3, so v = 0.5 gives 0.875, while a
   * hiding value is returned as is.
   */
  public final float textProgress(PreparedDraw draw, WarmPlan plan, float localProgress,
      float seconds, float startValue) {
    var span = plan == null ? null : plan.textSpans.get(draw.textKey);
    boolean hiding = span != null && (localProgress + .00001f >= span.disappear
        || localProgress < span.appear);
    var value = textReveals.computeIfAbsent(draw.textKey, ignored -> new TextReveal());
    // A reveal not updated on the previous frame starts again from zero.
    if (value.frame < frames - 1) {
      value.value = 0;
      value.lastTime = seconds;
    }
    // Each step is capped at 0.1 s: 0.05 s since the last update while showing adds 0.05 / 0.65 ≈
    // 0.077, and a 2 s stall counts as 0.1 s.
    float delta = Math.max(0, Math.min(.1f, seconds - value.lastTime));
    value.lastTime = seconds;
    value.frame = frames;
    value.hiding = hiding;
    value.value = hiding ? Math.max(0, value.value - delta / .30f)
        : Math.min(1, value.value + delta / .65f);
    return !hiding ? 1 - (float) Math.pow(1 - value.value, 3) : value.value;
  }

  public final void enable(int capability, boolean value) {
    if (value) GLES20.glEnable(capability);
    else GLES20.glDisable(capability);
  }

  /**
   * Resolves a command's RenderState, cached per command object and shared between commands whose
   * state fields print identically. Building one calls handle() on the target, so the framebuffer
   * can be created here. viewport, depth, depthMask, depthFunc, blend, blendFunc, blendEquation,
   * cull, cullFace, frontFace and a four-entry colorMask are required; scissor and polygonOffset
   * may be JSON null.
   */
  public final RenderState state(JSONObject command) throws Exception {
    var cached = renderStates.get(command);
    if (cached != null) return cached;

    // Identical state descriptions share one RenderState.
    var signature = new StringBuilder();
    // Each field's JSON text, or "null" when it is missing, is joined with '|' into the sharing
    // key.
    for (var key : new String[] { "target", "viewport", "scissor", "depth", "depthMask",
        "depthFunc", "blend", "blendFunc", "blendEquation", "cull", "cullFace",
        "frontFace", "colorMask", "polygonOffset" }) signature.append(command.opt(key)).append('|');
    String signatureKey = signature.toString();
    var state = commonStates.get(signatureKey);
    if (state == null) {
      state = new RenderState();
      state.framebuffer = handle(command.optString("target", ""));
      state.scale = resourceScale(command.optString("target", ""));
      state.viewport = ints(command.get("viewport"));
      state.scissor = command.isNull("scissor") ? null : ints(command.get("scissor"));
      state.depth = command.getBoolean("depth");
      state.depthMask = command.getBoolean("depthMask");
      state.depthFunc = command.getInt("depthFunc");
      state.blend = command.getBoolean("blend");
      state.blendFunc = ints(command.get("blendFunc"));
      state.equation = ints(command.get("blendEquation"));
      state.cull = command.getBoolean("cull");
      state.cullFace = command.getInt("cullFace");
      state.frontFace = command.getInt("frontFace");
      state.mask = new boolean[4];
      for (int i = 0; i < 4; i++)
        state.mask[i] = command.getJSONArray("colorMask").getBoolean(i);
      state.offset = command.isNull("polygonOffset")
          ? null : floats(command.get("polygonOffset"));
      commonStates.put(signatureKey, state);
    }
    renderStates.put(command, state);
    return state;
  }

  /**
   * Issues GL calls only for fields that differ from the last applied RenderState; equal states
   * are one shared object, so identity ends the work early. A null lastState, set at each frame
   * start and after warm-up, forces every field to be set.
   */
  public final void applyState(JSONObject command) throws Exception {
    var next = state(command);
    var previous = lastState;
    if (next == previous) return;
    lastState = next;

    if (previous == null || next.framebuffer != previous.framebuffer) {
      // The default framebuffer is redirected to the antialiasing target.
      GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER,
          next.framebuffer == 0 && !trailOnly ? antialias.framebuffer : next.framebuffer);
    }
    if (previous == null || next.framebuffer != previous.framebuffer
        || !Arrays.equals(next.viewport, previous.viewport)) {
      var viewport = next.viewport;
      // The default framebuffer always uses the full view, while offscreen viewports are recorded
      // pixels times the target's scale; [0, 0, 800, 360] at 1.5 becomes [0, 0, 1200, 540].
      if (next.framebuffer == 0) GLES20.glViewport(0, 0, width, height);
      else GLES20.glViewport(Math.round(viewport[0] * next.scale),
          Math.round(viewport[1] * next.scale),
          Math.round(viewport[2] * next.scale),
          Math.round(viewport[3] * next.scale));
    }
    if (previous == null || next.framebuffer != previous.framebuffer
        || !Arrays.equals(next.viewport, previous.viewport)
        || !Arrays.equals(next.scissor, previous.scissor)) {
      enable(GLES20.GL_SCISSOR_TEST, next.scissor != null);
      if (next.scissor != null) {
        // The scissor box follows the same mapping as the viewport above.
        var scissor = next.scissor;
        var viewport = next.viewport;
        // On the default framebuffer the recorded viewport is stretched to the view, so the
        // scissor is taken relative to the viewport origin and scaled per axis. Viewport [0, 0,
        // 800, 360] with scissor [100, 0, 200, 360] on a 1600x720 view gives [200, 0, 400, 720].
        if (next.framebuffer == 0) {
          float scaleX = width / (float) viewport[2];
          float scaleY = height / (float) viewport[3];
          GLES20.glScissor(Math.round((scissor[0] - viewport[0]) * scaleX),
              Math.round((scissor[1] - viewport[1]) * scaleY),
              Math.round(scissor[2] * scaleX), Math.round(scissor[3] * scaleY));
        } else GLES20.glScissor(Math.round(scissor[0] * next.scale),
            Math.round(scissor[1] * next.scale),
            Math.round(scissor[2] * next.scale),
            Math.round(scissor[3] * next.scale));
      }
    }
    if (previous == null || next.depth != previous.depth) enable(GLES20.GL_DEPTH_TEST, next.depth);
    if (previous == null || next.depthMask != previous.depthMask) GLES20.glDepthMask(next.depthMask);
    if (previous == null || next.depthFunc != previous.depthFunc) GLES20.glDepthFunc(next.depthFunc);
    if (previous == null || next.blend != previous.blend) enable(GLES20.GL_BLEND, next.blend);
    // blendFunc holds source and destination RGB factors followed by source and destination alpha
    // factors; the equation holds the RGB and alpha modes.
    if (previous == null || !Arrays.equals(next.blendFunc, previous.blendFunc))
      GLES20.glBlendFuncSeparate(next.blendFunc[0], next.blendFunc[1],
          next.blendFunc[2], next.blendFunc[3]);
    if (previous == null || !Arrays.equals(next.equation, previous.equation))
      GLES20.glBlendEquationSeparate(next.equation[0], next.equation[1]);
    if (previous == null || next.cull != previous.cull) enable(GLES20.GL_CULL_FACE, next.cull);
    if (previous == null || next.cullFace != previous.cullFace) GLES20.glCullFace(next.cullFace);
    if (previous == null || next.frontFace != previous.frontFace) GLES20.glFrontFace(next.frontFace);
    if (previous == null || !Arrays.equals(next.mask, previous.mask))
      GLES20.glColorMask(next.mask[0], next.mask[1], next.mask[2], next.mask[3]);
    // A null offset disables polygon offset fill; otherwise it supplies the factor and units.
    if (previous == null || !Arrays.equals(next.offset, previous.offset)) {
      enable(GLES20.GL_POLYGON_OFFSET_FILL, next.offset != null);
      if (next.offset != null)
        GLES20.glPolygonOffset(next.offset[0], next.offset[1]);
    }
  }

  /**
   * A draw counts as a trail draw when its samplers include uPrevTrail. restoreTrail uses this to
   * clear trail targets, and render uses it to rescale fade values by the step.
   */
  public final boolean samplerTrail(JSONObject command) {
    var samplers = command.optJSONObject("samplers");
    return samplers != null && samplers.has("uPrevTrail");
  }

  public final String drawSignature(JSONObject command) throws JSONException {
    // The result is cached per command object. Stripping a trailing v plus digits lets versioned
    // variants match: rock_v2 and rock_v3 both become rock_. Samplers are visited in the JSON
    // object's key order.
    var cached = signatures.get(command);
    if (cached != null) return cached;
    // Program, index and sampler keys without their trailing version suffix;
    // bone textures are left out.
    var output = new StringBuilder(command.optString("program"));
    output.append(command.optString("index").replaceAll("v[0-9]+$", ""));
    var samplers = command.optJSONObject("samplers");
    if (samplers != null) {
      var units = samplers.keys();
      while (units.hasNext()) {
        var role = units.next();
        if (role.equals("boneTexture")) continue;
        var maps = samplers.getJSONArray(role);
        for (int i = 0; i < maps.length(); i++)
          output.append(maps.getJSONObject(i).optString("key")
              .replaceAll("v[0-9]+$", ""));
      }
    }
    var value = output.toString();
    signatures.put(command, value);
    return value;
  }

  /**
   * Builds and caches the parts of a draw that need no GL calls. These are the uniforms both
   * declared by the program and present in the command, with their kinds, types and parsed values.
   * It also records the attribute list, sampler units and keys, draw arguments and method, and
   * text or map-label metadata.
   */
  public final PreparedDraw cpuDraw(JSONObject command) throws JSONException {
    var cached = preparedDraws.get(command);
    if (cached != null) return cached;

    var prepared = new PreparedDraw();
    prepared.textKey = textKey(command);
    prepared.programKey = command.getString("program");
    var uniformValues = command.getJSONObject("uniforms");
    var uniformDescriptors = resources.getJSONObject(prepared.programKey)
        .getJSONArray("uniforms");
    // For text draws, copyStage, copyIndex and inkBounds come from the atlas texture's nativeCopy
    // metadata. Without it copyStage stays 0 and inkBounds null, so layoutReadableCopy leaves the
    // matrix alone.
    if (prepared.textKey != null) {
      var textKey = command.getJSONObject("samplers").getJSONArray("uTexture")
          .getJSONObject(0).getString("key");
      var nativeCopy = resources.getJSONObject(textKey).optJSONObject("nativeCopy");
      if (nativeCopy != null) {
        prepared.copyStage = nativeCopy.optInt("stage");
        prepared.copyIndex = nativeCopy.optInt("index");
        if (nativeCopy.has("inkBounds"))
          prepared.inkBounds = floats(nativeCopy.get("inkBounds"));
      }
    }
    JSONArray map = command.getJSONObject("samplers").optJSONArray("map");
    if (map != null) {
      String key = map.getJSONObject(0).optString("key");
      var descriptor = resources.optJSONObject(key);
      if (descriptor != null && (key.startsWith("lm_") || key.startsWith("pm_"))) {
        // Map labels are recognised by their texture size.
        int w = descriptor.optInt("width"), h = descriptor.optInt("height");
        prepared.mapLabel = (w == 1560 && h == 500) || (w == 1440 && h == 380);
      }
    }
    var names = new ArrayList<String>();
    var types = new ArrayList<Integer>();
    // Uniforms keep the program descriptor's order, which lets unchangedUniforms compare two draws
    // of one program index by index.
    for (int i = 0; i < uniformDescriptors.length(); i++) {
      var descriptor = uniformDescriptors.getJSONObject(i);
      if (uniformValues.has(descriptor.getString("name"))) {
        names.add(descriptor.getString("name"));
        types.add(descriptor.getInt("type"));
      }
    }
    prepared.names = names.toArray(String[]::new);
    prepared.kinds = new int[names.size()];
    prepared.types = new int[names.size()];
    prepared.locations = new int[names.size()];
    prepared.original = new float[names.size()][];
    prepared.scratch = new float[names.size()][];
    prepared.mapValues = new float[names.size()][];
    for (int i = 0; i < names.size(); i++) {
      prepared.kinds[i] = uniformKind(prepared.names[i]);
      prepared.types[i] = types.get(i);
      prepared.original[i] = floats(uniformValues.get(prepared.names[i]));
      prepared.scratch[i] = new float[prepared.original[i].length];
    }

    prepared.attributes = command.getJSONArray("attributes");
    // attributeKey is the attribute JSON plus the index key; prepare reuses one VAO for every draw
    // with the same text.
    prepared.attributeKey = prepared.attributes.toString()
        + command.optString("index");
    var samplers = command.getJSONObject("samplers");
    // Sampler arrays are sized by the number of sampler roles and filled in key iteration order,
    // and each role may bind several texture units.
    prepared.samplerUnits = new int[samplers.length()][];
    prepared.samplerTextures = new int[samplers.length()][];
    prepared.samplerLocations = new int[samplers.length()];
    prepared.samplerNames = new String[samplers.length()];
    prepared.samplerKeys = new String[samplers.length()][];
    var samplerNames = samplers.keys();
    for (int i = 0; samplerNames.hasNext(); i++) {
      String name = prepared.samplerNames[i] = samplerNames.next();
      var textures = samplers.getJSONArray(name);
      prepared.samplerUnits[i] = new int[textures.length()];
      prepared.samplerTextures[i] = new int[textures.length()];
      prepared.samplerKeys[i] = new String[textures.length()];
      for (int j = 0; j < textures.length(); j++) {
        var sampler = textures.getJSONObject(j);
        prepared.samplerUnits[i][j] = sampler.getInt("unit");
        prepared.samplerKeys[i][j] = sampler.optString("key", "");
      }
    }
    prepared.args = ints(command.getJSONArray("args"));
    prepared.method = command.getString("method");
    preparedDraws.put(command, prepared);
    return prepared;
  }

  /**
   * Completes a cpuDraw result with GL objects: the program created through handle, uniform
   * locations, a VAO shared by attributeKey, and sampler texture names. A non-zero program marks
   * completion, so this work is redone only after invalidateTargets resets it.
   */
  public final PreparedDraw prepare(JSONObject command) throws Exception {
    var prepared = cpuDraw(command);
    if (prepared.program != 0) return prepared;

    String programKey = prepared.programKey;
    int program = handle(programKey);
    for (int i = 0; i < prepared.names.length; i++)
      prepared.locations[i] = locations.get(programKey).get(prepared.names[i]);

    String attributeKey = prepared.attributeKey;
    Integer reusedVertexArray = vertexArrays.get(attributeKey);
    if (reusedVertexArray == null) {
      // The new VAO records buffer bindings, attribute pointers, divisors and the element buffer.
      // It stays bound afterwards, which warmUpcoming and render undo by binding 0.
      var names = new int[1];
      GLES30.glGenVertexArrays(1, names, 0);
      prepared.vao = names[0];
      GLES30.glBindVertexArray(prepared.vao);
      for (int i = 0; i < prepared.attributes.length(); i++) {
        var attribute = prepared.attributes.getJSONObject(i);
        int location = attribute.getInt("location");
        // Constant attributes get no array; render sets them on every draw with glVertexAttrib4fv.
        if (!attribute.has("constant")) {
          GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, handle(attribute.getString("buffer")));
          GLES20.glEnableVertexAttribArray(location);
          // Integer attributes need glVertexAttribIPointer so their values reach the shader
          // without float conversion.
          if (attribute.getBoolean("integer")) {
            GLES30.glVertexAttribIPointer(location, attribute.getInt("size"), attribute.getInt("type"),
                attribute.getInt("stride"), attribute.getInt("offset"));
          } else {
            GLES20.glVertexAttribPointer(location, attribute.getInt("size"), attribute.getInt("type"),
                attribute.getBoolean("normalized"), attribute.getInt("stride"), attribute.getInt("offset"));
          }
          GLES30.glVertexAttribDivisor(location, attribute.getInt("divisor"));
        }
      }
      // The element buffer binding belongs to VAO state, so it is bound while this VAO is still
      // bound; an empty index key binds 0.
      GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, handle(command.optString("index", "")));
      vertexArrays.put(attributeKey, prepared.vao);
    } else {
      prepared.vao = reusedVertexArray;
    }

    for (int i = 0; i < prepared.samplerNames.length; i++) {
      prepared.samplerLocations[i] = locations.get(programKey).get(prepared.samplerNames[i]);
      // Texture names are looked up again on every prepare, since dynamic textures get new names
      // after a resize.
      for (int j = 0; j < prepared.samplerKeys[i].length; j++)
        prepared.samplerTextures[i][j] = handle(prepared.samplerKeys[i][j]);
    }
    // Set last, so a failure above leaves program 0 and the next call retries.
    prepared.program = program;
    return prepared;
  }

  /**
   * Draws one frame of a clip. It advances the smoothing state, builds the map root transform, and
   * picks the sample pair and blend for mapProgress. It then creates every referenced resource,
   * activates the needed videos, and walks the command list of blits, clears and draws, deriving
   * each draw's uniforms from interpolation and live inputs. The antialias resolve and glass
   * overlay end the frame, and any GL error then throws with the stage name.
   */
  public final void render(String orientation, String stage, float mapProgress, float seconds) throws Exception {
    if (profiling) java.util.Arrays.fill(costs, 0);
    var mark = profiling ? System.nanoTime() : 0L;
    // The first frame uses a 60 Hz step; later steps are capped at 0.1 s.
    stepSeconds = Float.isNaN(lastRenderTime) ? 1f / 60f
        : Math.max(0, Math.min(0.1f, seconds - lastRenderTime));
    lastRenderTime = seconds;
    // Exponential smoothing factors independent of frame rate: the camera uses a 0.12 s time
    // constant, the garden a rate of 6 per second and the frost 4 per second. At a 1/60 s step
    // cameraFollow is about 0.13.
    float cameraFollow = 1f - (float) Math.exp(-stepSeconds / .12);
    float gardenFollow = 1f - (float) Math.exp(stepSeconds * -6f);
    cameraX = RecordTag.rescale(motionActive ? motionX : 0f, cameraX, cameraFollow, cameraX);
    cameraY = RecordTag.rescale(motionActive ? motionY : 0f, cameraY, cameraFollow, cameraY);
    // Without device motion, the garden target is the cursor mapped to -1..1 with X inverted, so
    // cursorX 0.25 gives 0.5.
    gardenX = RecordTag.rescale(motionActive ? -motionX : 1f - cursorX * 2f, gardenX,
        gardenFollow, gardenX);
    gardenY = RecordTag.rescale(motionActive ? -motionY : cursorY * 2f - 1f, gardenY,
        gardenFollow, gardenY);
    float frostFollow = 1f - (float) Math.exp(stepSeconds * -4f);
    // The frost offset eases toward the cursor mapped to ±0.012, with Y flipped.
    frostX += ((cursorX * 2f - 1f) * .012f - frostX) * frostFollow;
    frostY += ((1f - cursorY * 2f) * .012f - frostY) * frostFollow;
    var scene = manifest.getJSONObject("orientations").getJSONObject(orientation);
    // Both values are recomputed from the orientation's recorded scene size, replacing what size()
    // set.
    sourceAspect = (float) scene.getDouble("width") / (float) scene.getDouble("height");
    // stage5 covers the view; other stages fit inside it, capped at 1.25.
    pixelScale = stage.equals("stage5")
        ? Math.max(width / (float) scene.getInt("width"), height / (float) scene.getInt("height"))
        : Math.min(1.25f, Math.min(width / (float) scene.getInt("width"),
            height / (float) scene.getInt("height")));
    // The antialias pass is started before any draw, because applyState redirects the default
    // framebuffer to its target; trail replay draws to the default framebuffer directly.
    if (!trailOnly) antialias.begin(this);

    // Map root: tilt rotations and activity scale, relative to the original pose.
    Matrix.setIdentityM(mapRoot, 0);
    Matrix.rotateM(mapRoot, 0, (float) Math.toDegrees(mapTiltY), 0, 1, 0);
    Matrix.rotateM(mapRoot, 0, (float) Math.toDegrees(mapTiltX), 1, 0, 0);
    Matrix.rotateM(mapRoot, 0, (float) Math.toDegrees(mapTiltZ), 0, 0, 1);
    float entryScale = mapActivity * .04f + 1.02f;
    Matrix.scaleM(mapRoot, 0, entryScale, entryScale, 1f);
    // Multiplying by the starting pose's inverse gives the change from that pose, which is the
    // identity at the default tilt with zero activity.
    Matrix.multiplyMM(mapRootDelta, 0, mapRoot, 0, mapOriginalInverse, 0);
    updateMapVersion();

    // clip() may wait on a prefetch or load synchronously on a cache miss.
    var output = clip(orientation, stage);
    var plan = warmPlans.get(output);
    // For example portrait with stage1-hold gives portraitstage1, the same value as stage1.
    String currentTextClip = orientation + (stage.endsWith("-hold")
        ? stage.substring(0, stage.length() - 5) : stage);
    if (!textClip.equals(currentTextClip)) {
      // A stage and its hold share text reveals; a new stage starts fresh.
      textReveals.clear();
      textClip = currentTextClip;
    }
    var samples = output.getJSONArray("samples");
    // The scan starts at index 1 and stops at the first sample whose p exceeds mapProgress; with p
    // values 0, 0.4 and 0.8 and progress 0.5 it picks index 1.
    int index = 0;
    for (int i = 1; i < samples.length() && samples.getJSONObject(i).getDouble("p") <= mapProgress; i++)
      index = i;
    // The opening cycles through its samples frame by frame.
    if (stage.equals("opening")) index = frames % samples.length();
    // stage1 and stage4 skip their first sample.
    if (index == 0 && (stage.equals("stage1") || stage.equals("stage4")) && samples.length() > 1) index = 1;
    var current = samples.getJSONObject(index);
    // At the last sample, upcoming is the same sample, which gives span 0 and so blend 0.
    var upcoming = samples.getJSONObject(Math.min(index + 1, samples.length() - 1));
    float span = (float) (upcoming.getDouble("p") - current.getDouble("p"));
    // blend is mapProgress's 0..1 position between the two samples' p: p 0.4 and 0.8 with progress
    // 0.5 give 0.25.
    float blend = span <= 0 ? 0 : Math.max(0, Math.min(1,
        (mapProgress - (float) current.getDouble("p")) / span));
    float sourceTime = RecordTag.rescale(
        (float) upcoming.optDouble("t"), (float) current.optDouble("t"), blend,
        (float) current.optDouble("t"));
    // Without elapsed the scene clock is the render time. With elapsed, the clock is elapsed minus
    // the interpolated recorded time, so time below equals timeOrigin plus elapsed.
    float sceneClock = Float.isNaN(elapsed) ? seconds : elapsed - sourceTime;
    float time = (float) output.optDouble("timeOrigin") + sourceTime + sceneClock;
    var godRays = output.optJSONObject("godRays");
    int rayShown = 0; float ripple = 0;
    if (godRays != null) {
      // cycle is time times speed wrapped into 0..1, also for negative time. Its thirds pick which
      // of three ray rects is shown, and ripple comes from the position inside the current third;
      // cycle 0.5 gives rayShown 1 with fraction 0.5.
      float cycle = ((time * (float) godRays.optDouble("speed")) % 1f + 1f) % 1f;
      ripple = MotionInput.smooth(cycle * 3f - (int) (cycle * 3f));
      rayShown = (int) (cycle * 3f);
    }
    var currentDraws = current.getJSONArray("commands");
    var nextDraws = upcoming.getJSONArray("commands");
    draws = 0;
    pair(currentDraws, nextDraws);
    String key = orientation + "/" + stage;
    // Entering a different clip resets the opening hand and puts the init commands in front for
    // that frame only. The combined list is a new object, so its resources and videos are resolved
    // again.
    if (!key.equals(activeClip)) {
      if (stage.equals("opening")) handInitialized = false;
      // The clip's init commands run once before its first sample.
      var init = output.optJSONArray("init");
      if (init != null) {
        var combined = new JSONArray();
        for (int i = 0; i < init.length(); i++) combined.put(init.get(i));
        for (int i = 0; i < currentDraws.length(); i++) combined.put(currentDraws.get(i));
        currentDraws = combined;
      }
      activeClip = key;
    }
    // Every resource that either list references is created before drawing starts, once per list
    // object.
    for (JSONArray commands : new JSONArray[] { currentDraws, nextDraws }) {
      if (!resolvedLists.containsKey(commands)) {
        for (int i = 0; i < commands.length(); i++) {
          var command = commands.getJSONObject(i);
          handle(command.optString("target", ""));
          handle(command.optString("from", ""));
          handle(command.optString("to", ""));
          if (!command.getString("op").equals("draw")) continue;
          handle(command.getString("program"));
          handle(command.optString("index", ""));
          var attributes = command.getJSONArray("attributes");
          for (int j = 0; j < attributes.length(); j++)
            handle(attributes.getJSONObject(j).optString("buffer", ""));
          var samplers = command.getJSONObject("samplers");
          var units = samplers.keys();
          while (units.hasNext()) {
            var maps = samplers.getJSONArray(units.next());
            for (int j = 0; j < maps.length(); j++) handle(maps.getJSONObject(j).optString("key", ""));
          }
        }
        resolvedLists.put(commands, true);
      }
    }
    var requiredVideos = videoLists.get(currentDraws);
    if (requiredVideos == null) {
      requiredVideos = new HashSet<>();
      for (int i = 0; i < currentDraws.length(); i++) {
        var drawSamplers = currentDraws.getJSONObject(i).optJSONObject("samplers");
        if (drawSamplers == null) continue;
        var units = drawSamplers.keys();
        while (units.hasNext()) {
          var maps = drawSamplers.getJSONArray(units.next());
          for (int j = 0; j < maps.length(); j++) {
            var descriptor = resources.optJSONObject(maps.getJSONObject(j).optString("key"));
            if (descriptor != null && descriptor.has("videoFile"))
              requiredVideos.add(descriptor.getString("videoFile"));
          }
        }
      }
      videoLists.put(currentDraws, requiredVideos);
    }
    // The bound program and state are treated as unknown at frame start, so the first draw sets
    // everything.
    currentProgram = -1;
    lastState = null;
    for (var video : videos) {
      // A video that reported an error fails the frame; videos the current sample does not use are
      // deactivated.
      if (!video.error.isEmpty()) throw new IllegalStateException(video.error);
      video.setActive(requiredVideos.contains(video.file));
      video.update();
    }
    if (profiling) { costs[0] += System.nanoTime() - mark; }
    for (int i = 0; i < currentDraws.length(); i++) {
      long commandMark = profiling ? System.nanoTime() : 0;
      var command = currentDraws.getJSONObject(i);
      String operation = command.getString("op");
      // Trail replay only runs the trail draws.
      if (trailOnly && (!operation.equals("draw")
          || !command.getJSONObject("samplers").has("uPrevTrail"))) {
        continue;
      }
      // stage5 draws whose bounds fall outside the map view are culled.
      if (stage.equals("stage5") && operation.equals("draw") && outsideMap(command)) continue;
      // Blit rectangles are recorded in source pixels and scaled by pixelScale; the mask and
      // filter arguments at positions 8 and 9 are passed unchanged.
      if (operation.equals("blit")) {
        GLES20.glBindFramebuffer(GLES30.GL_READ_FRAMEBUFFER, handle(command.optString("from", "")));
        GLES20.glBindFramebuffer(GLES30.GL_DRAW_FRAMEBUFFER, handle(command.optString("to", "")));
        int[] args = ints(command.get("args"));
        for (int j = 0; j < 8; j++) args[j] = Math.round(args[j] * pixelScale);
        GLES30.glBlitFramebuffer(args[0], args[1], args[2], args[3], args[4], args[5], args[6], args[7], args[8], args[9]);
        continue;
      }
      applyState(command);
      if (profiling) { costs[1] += System.nanoTime() - commandMark; commandMark = System.nanoTime(); }
      // The command's state is applied first, so its scissor, color mask and depth mask limit the
      // clear.
      if (operation.equals("clear")) {
        float[] color = floats(command.get("color"));
        GLES20.glClearColor(color[0], color[1], color[2], color[3]);
        GLES20.glClearDepthf((float) command.getDouble("depthValue"));
        GLES20.glClearStencil(command.getInt("stencil"));
        GLES20.glClear(command.getInt("mask"));
        continue;
      }
      // Any operation other than blit, clear or draw aborts the frame.
      if (!operation.equals("draw")) throw new IllegalStateException("Unsupported command " + operation);

      var prepared = prepare(command);
      String programKey = command.getString("program");
      int program = prepared.program;
      if (program != currentProgram) {
        GLES20.glUseProgram(program);
        currentProgram = program;
      }
      var desiredUniforms = command.getJSONObject("uniforms");
      resources.getJSONObject(programKey).getJSONArray("uniforms");
      var nextCommand = pairedDraws.get(command);
      var nextUniforms = nextCommand == null ? null : nextCommand.getJSONObject("uniforms");
      // The next draw is only prepared while blending is under way; unchangedUniforms is rebuilt
      // whenever the peer differs from the one recorded last.
      var nextDraw = blend > 0 && nextCommand != null ? prepare(nextCommand) : null;
      if (nextDraw != null
          && (prepared.interpolationPeer == null || prepared.interpolationPeer.get() != nextDraw)) {
        prepared.interpolationPeer = new WeakReference<>(nextDraw);
        prepared.unchangedUniforms = new boolean[prepared.names.length];
        for (int j = 0; j < prepared.names.length; j++) {
          prepared.unchangedUniforms[j] = j < nextDraw.names.length
              && prepared.names[j].equals(nextDraw.names[j])
              && sameFloats(prepared.original[j], nextDraw.original[j]);
        }
      }
      var projectionMatrix = desiredUniforms.optJSONArray("projectionMatrix");
      // A stage5 projection whose last element is near 0 is a perspective projection, which marks
      // a map draw that gets the map camera.
      boolean mapProjection = stage.equals("stage5") && projectionMatrix != null
          && Math.abs(projectionMatrix.optDouble(15)) < .01;
      var tag = command.optJSONObject("objectTag");
      String role = tag == null ? "" : tag.optString("role");
      var localDelta = tag == null ? null : SceneMotion.localDelta(tag, time);
      // Text draws in stages 1 to 4 and the two holds have their uProgress driven by the reveal
      // animation instead of the recorded value.
      boolean transientText = prepared.textKey != null
          && (stage.equals("stage1") || stage.equals("stage2") || stage.equals("stage3")
              || stage.equals("stage4") || stage.equals("stage1-hold") || stage.equals("stage3-hold"));

      // projectedX and projectedY undo the projection's focal terms, with X corrected for the view
      // aspect against sourceAspect, giving the cursor's view direction. Dividing by length
      // normalises it, and the first frame of a clip starts the hand at the reference view
      // position.
      if (role.equals("openingHand") && projectionMatrix != null) {
        float[] reference = floats(tag.get("referenceView"));
        if (!handInitialized) { handX = reference[0]; handY = reference[1]; handZ = reference[2]; handInitialized = true; }
        float projectedX = (cursorX * 2 - 1)
            / ((float) projectionMatrix.getDouble(0) * sourceAspect / ((float) width / height));
        float projectedY = (1 - cursorY * 2) / (float) projectionMatrix.getDouble(5);
        float length = (float) Math.sqrt(projectedX * projectedX + projectedY * projectedY + 1);
        float distance = (float) tag.optDouble("distance", 2);
        // The hand eases toward the point under the cursor at a fixed distance.
        handX += (projectedX / length * distance - handX) * .2f;
        handY += (projectedY / length * distance - handY) * .2f;
        handZ += (-distance / length - handZ) * .2f;
      }

      for (int j = 0; j < prepared.names.length; j++) {
        String name = prepared.names[j];
        int locationType = prepared.types[j];
        int channel = prepared.kinds[j];
        if (transientText && name.equals("uProgress")) {
          int location = prepared.locations[j];
          // Hold stages show their text fully revealed unless copyProgress overrides it.
          float textProgress = Float.isNaN(copyProgress)
              ? (stage.endsWith("-hold") ? 1 : mapProgress) : copyProgress;
          upload(location, locationType, new float[] { textProgress(prepared, plan, textProgress, seconds,
              (float) desiredUniforms.optDouble("uProgress")) });
          continue;
        }
        // Applies to alpha-mapped draws whose A offset changes between samples while the current B
        // offset equals the next A offset.
        if (nextDraw != null && command.getJSONObject("samplers").has("uAlphaMap")
            && (name.equals("uProgress") || name.startsWith("uTexOffset")
                || name.startsWith("uTexScale"))
            && !Arrays.equals(floats(desiredUniforms.get("uTexOffsetA")),
                floats(nextUniforms.get("uTexOffsetA")))
            && Arrays.equals(floats(desiredUniforms.get("uTexOffsetB")),
                floats(nextUniforms.get("uTexOffsetA")))) {
          // The alpha-mask tile advances: progress continues past 1 into the
          // next sample's tile instead of crossfading.
          float p0 = (float) desiredUniforms.getDouble("uProgress");
          // p runs from p0 toward the next progress plus 1. With p0 0.8, next 0.2 and blend 0.5, p
          // is 1.0, which wraps to uProgress 0 and takes offsets and scales from the next sample.
          float p = ((float) nextUniforms.getDouble("uProgress") + 1 - p0) * blend + p0;
          float[] values = name.equals("uProgress")
              ? new float[] { p < 1 ? p : p - 1 }
              : floats((p < 1 ? desiredUniforms : nextUniforms).get(name));
          upload(prepared.locations[j], locationType, values);
          continue;
        }
        // Plain uniforms (kind 0) upload their recorded value when there is nothing to interpolate
        // or the paired draw holds the same value.
        if (channel == 0 && (blend <= 0 || nextUniforms == null || !nextUniforms.has(name)
            || nextDraw != null && prepared.unchangedUniforms[j])) {
          upload(prepared.locations[j], locationType, prepared.original[j]);
          continue;
        }

        // Map uniforms are reused while the map camera and progress are unchanged.
        boolean stableMapOverlay = stage.equals("stage5") && mapEntryTime >= 2f
            && !role.equals("textRing") && !role.equals("ripple")
            && channel != 1 && channel != 6 && channel != 7;
        // Kinds 1, 6 and 7 change with time and textRing and ripple draws animate, so they are
        // excluded; reuse only starts once mapEntryTime reaches 2 s.
        if (stableMapOverlay && prepared.mapVersion == mapVersion && prepared.mapProgress == mapProgress) {
          float[] stable = prepared.mapValues[j];
          if (stable != null) {
            upload(prepared.locations[j], locationType, stable);
            continue;
          }
        }

        // Values are built in the draw's scratch buffer, reset from the original every frame;
        // upload and mapValues store copies, so later frames do not disturb them.
        float[] value = prepared.scratch[j];
        System.arraycopy(prepared.original[j], 0, value, 0, value.length);
        // Float uniforms are interpolated toward the paired next draw.
        if (blend > 0 && nextUniforms != null && nextUniforms.has(name)
            && locationType >= GLES20.GL_FLOAT && locationType != GLES20.GL_INT
            && locationType != GLES20.GL_BOOL) {
          // The next value comes from the prepared peer when it has the same name at the same
          // index, which avoids parsing JSON. Arrays of a different length keep the current value.
          var next = nextDraw != null && j < nextDraw.names.length
              && name.equals(nextDraw.names[j]) ? nextDraw.original[j]
                  : floats(nextUniforms.get(name));
          if (next.length == value.length)
            for (int k = 0; k < value.length; k++) value[k] = RecordTag.rescale(next[k], value[k], blend, value[k]);
        }
        // Kind 0 uniforms stop here after interpolation.
        if (channel == 0) {
          if (stableMapOverlay) prepared.mapValues[j] = value.clone();
          upload(prepared.locations[j], locationType, value);
          continue;
        }

        // Time-like kinds add the scene clock: uTime directly, uSwirlTime scaled by the eased
        // uEntry, and uPulseTime at 0.6 per second.
        if (channel == 1) value[0] += sceneClock;
        if (channel == 2) value[0] = MotionInput.smooth(
            (float) desiredUniforms.optDouble("uEntry", 1)) * sceneClock + value[0];
        // For example a per-frame fade of 0.9 over a 1/30 s step becomes 0.9² = 0.81.
        if ((channel == 3 || channel == 4) && samplerTrail(command))
          // Per-frame trail decay is rescaled to the elapsed time.
          value[0] = (float) Math.pow(value[0],
              (trailOnly ? Math.max(0, trailReplaySeconds) : stepSeconds) * 60f);
        // With uEnableNoise above 1.5 the noise offset changes once per 1/60 s tick, taking fixed
        // multiples of the tick count modulo 1.
        if (channel == 5 && desiredUniforms.optDouble("uEnableNoise") > 1.5) {
          double iteration = Math.floor(60 * seconds);
          value[0] = (float) ((.7548776662 * iteration) % 1);
          value[1] = (float) ((iteration * .5698402909) % 1);
        }
        // The stage5 shadow offset scrolls by 0.05 per second; Java % keeps the sign, so the value
        // can turn negative.
        if (channel == 6 && stage.equals("stage5")) value[0] = (value[0] - .05f * seconds) % 1;
        if (channel == 7) value[0] = sceneClock * .60f + value[0];
        // Parallax uniforms are replaced by the smoothed garden or camera offsets only when the
        // draw enables them.
        if (channel == 8 && desiredUniforms.optDouble("uParallaxOn") > .5) {
          value[0] = gardenX;
          value[1] = gardenY;
        }
        if (channel == 9 && desiredUniforms.optDouble("uBgParallaxAmp") > 0) {
          value[0] = cameraX;
          value[1] = cameraY;
        }
        if (godRays != null) {
          // Rect 1 is the shown ray and rect 2 the next of three. Cover scales fit the ray aspect
          // inside the view aspect, so ray aspect 2 on a 0.5 view gives (0.25, 1).
          if (channel == 10) value = floats(godRays.getJSONArray("rects").get(rayShown));
          if (channel == 11) value = floats(godRays.getJSONArray("rects").get((rayShown + 1) % 3));
          if (channel == 12) value[0] = ripple;
          if (channel == 13 || channel == 14) {
            int raySlot = name.endsWith("1") ? rayShown : (rayShown + 1) % 3;
            float rayAspect = (float) godRays.getJSONArray("aspects").getDouble(raySlot);
            float contextAspect = (float) width / height;
            value[0] = rayAspect > contextAspect ? contextAspect / rayAspect : 1;
            value[1] = rayAspect > contextAspect ? 1 : rayAspect / contextAspect;
          }
        }
        // The stage4 city's opacity eases in and out over 3.5 s of elapsed time and is 0.5 at 1.75
        // s.
        if (tag != null && (role.equals("stage4City") && channel == 15 && !Float.isNaN(elapsed))) {
          float progress = MotionInput.clamp(elapsed / 3.5f, 0, 1);
          value[0] = progress < .5f ? 2 * progress * progress
              : 1 - 2 * (1 - progress) * (1 - progress);
        }
        if (stage.equals("stage4") && !Float.isNaN(elapsed)
            && command.getJSONObject("samplers").has("uOverlayTextureA")) {
          // The stage4 overlay is on for the first 0.3 s, and its opacity falls as (1 - t / 0.3)³,
          // 0.125 at 0.15 s.
          if (channel == 16) value[0] = elapsed < .30f ? 1 : 0;
          if (channel == 17) value[0] = (float) Math.pow(Math.max(0, 1 - elapsed / .30f), 3);
        }
        // Matrices, camera position and light members go through SceneMotion.apply; the flag it
        // receives is false only in the opening and stage5.
        if (channel == 18 || channel == 19 || channel == 20 || channel == 21
            || channel == 22 || name.endsWith(".position") || name.endsWith(".direction"))
          value = SceneMotion.apply(name, value, desiredUniforms, tag,
              command.optJSONObject("rig"), time, Float.isNaN(elapsed) ? -1 : elapsed,
              cameraX, cameraY, !stage.equals("opening") && !stage.equals("stage5"), localDelta);
        // A cancelled hold fades its ripple and card effects out over 0.5 s.
        if (stage.equals("stage1-hold") && holdCancelAge >= 0) {
          // fade goes from 1 to 0 over 0.5 s. holdCancelAge 0.25 with holdCancelFrom 1 gives
          // ripple intensity 0.5 and contrast 1.45.
          float fade = Math.max(0, 1 - holdCancelAge / .5f);
          float cardAction = holdCancelFrom * fade;
          if (channel == 23) value[0] = (.4f + .6f * holdCancelFrom) * fade;
          if (channel == 24) value[0] = (.4f + .6f * holdCancelFrom)
              * fade * .15f;
          if (channel == 25) value[0] = holdCancelAge + 3f * holdCancelFrom;
          if (channel == 26) value[0] = .75f - .55f * holdCancelFrom;
          if (channel == 27) value[0] = 1 - .08f * cardAction;
          if (channel == 28) value[0] = 1 + .9f * cardAction;
          if (channel == 29) value[0] = 1 - cardAction;
          if (channel == 30) value[0] = .85f * cardAction;
          if (channel == 18
              && value.length == 16 && projectionMatrix != null
              && Math.abs(projectionMatrix.optDouble(15)) < .01)
            value[14] = RecordTag.rescale(cardAction, mapProgress, .03f, value[14]);
        }
        // The stage4 city shifts with the camera parallax, scaled by its depth.
        if (stage.equals("stage4") && (role.equals("stage4City") && channel == 18
            && value.length == 16 && projectionMatrix != null)) {
          // The shift grows with view depth -value[14] and is divided by the projection's focal
          // terms, so it stays proportional on screen.
          value[12] += -value[14] * cameraX
              / (float) projectionMatrix.getDouble(0) * .045f;
          value[13] += -value[14] * cameraY
              / (float) projectionMatrix.getDouble(5) * .045f;
        }
        // Text drawn with a projection whose last element is above 0.5 has its model-view matrix
        // laid out by layoutReadableCopy.
        if (transientText && channel == 18 && value.length == 16 && projectionMatrix != null
            && projectionMatrix.optDouble(15) > .5) {
          layoutReadableCopy(prepared, value, (float) projectionMatrix.optDouble(0),
              (float) projectionMatrix.optDouble(5));
        }
        // Only perspective projections are corrected; sourceAspect 2.22 on a 1.5 view multiplies
        // the X scale by about 1.48.
        if (channel == 31 && value.length == 16 && Math.abs(value[15]) < .01f)
          // Match the projection to the view's aspect ratio.
          value[0] *= sourceAspect / ((float) width / height);
        // The hand's matrices move by the eased hand position minus the reference position.
        if (role.equals("openingHand") && (channel == 18 || channel == 19)
            && value.length == 16) {
          float[] reference = floats(tag.get("referenceView"));
          value[12] += handX - reference[0]; value[13] += handY - reference[1]; value[14] += handZ - reference[2];
        }
        if (mapProjection) {
          // mapScreenDepth pushes models back by 2.2 / tan 22° ≈ 5.45, and mapPivotDepth pulls
          // them forward by 5 / zoom / tan 22°, so zooming in shortens the camera distance. At the
          // default zoom of about 2.27 the two cancel.
          float mapScreenDepth = 2.2f / (float) Math.tan(Math.toRadians(22));
          float mapPivotDepth = 5f / mapZoom / (float) Math.tan(Math.toRadians(22));
          // Map labels are enlarged by 1.4 along all three axes before the map transform.
          if ((channel == 18 || channel == 19) && value.length == 16) {
            if (prepared.mapLabel)
              for (int k = 0; k < 12; k++) value[k] *= 1.4f;
            if (channel == 18) value[14] += mapScreenDepth;
            float[] mapTransform = new float[16];
            // mapRootDelta is multiplied on the left, so tilt and activity act about the view
            // origin after the screen-depth push.
            Matrix.multiplyMM(mapTransform, 0, mapRootDelta, 0, value, 0);
            if (channel == 18) {
              // Apply the map pan and zoom to the model-view translation.
              mapTransform[12] -= mapPanX; mapTransform[13] -= mapPanY;
              mapTransform[14] -= mapPivotDepth;
            }
            value = mapTransform;
          }
          // The view matrix and camera position get the matching pan and depth shift, so
          // camera-space values agree with the moved models.
          if (channel == 21 && value.length == 16) {
            value[12] -= mapPanX;
            value[13] -= mapPanY;
            value[14] += mapScreenDepth - mapPivotDepth;
          }
          if (channel == 22 && value.length >= 3) {
            value[0] += mapPanX; value[1] += mapPanY;
            value[2] += mapPivotDepth - mapScreenDepth;
          }
          if ((channel == 18 || channel == 19) && value.length == 16) {
            // Text rings rotate about their local Y axis.
            if (role.equals("textRing")) {
              // During map entry the angle grows at speed radians per second of entry time,
              // starting from -baseAngle; otherwise it follows seconds. Mixing columns 0 and 2
              // rotates about the local Y axis.
              double ringPhase = mapEntryTime >= 0
                  ? mapEntryTime * (float) tag.optDouble("speed", .6)
                      - (float) tag.optDouble("baseAngle")
                  : (float) tag.optDouble("speed", .6) * seconds;
              float co = (float) Math.cos(ringPhase);
              float si = (float) Math.sin(ringPhase);
              for (int k = 0; k < 4; k++) {
                float px = value[k]; float py = value[8 + k];
                value[k] = px * co - py * si;
                value[8 + k] = py * co + px * si;
              }
            }
            // Ripples expand in X and Y over their phase.
            if (role.equals("ripple")) {
              float phase = ripple(tag, seconds);
              // eased is 1 - (1 - phase)^easePower and drops to 0 once phase reaches 1; it feeds
              // uniformScale together with 1 and maxScale. The X and Y axes are then sized by
              // sizeX and sizeY over the tag's baseScale.
              float eased = phase >= 1 ? 0
                  : 1 - (float) Math.pow(1 - phase, tag.optDouble("easePower", 4));
              float uniformScale = RecordTag.rescale((float) tag.optDouble("maxScale", 2.8),
                  1, eased, 1);
              JSONArray baseScale = tag.getJSONArray("baseScale");
              float sx = (float) tag.optDouble("sizeX", 1.73) * uniformScale
                  / (float) baseScale.getDouble(0);
              float sy = (float) tag.optDouble("sizeY", .91) * uniformScale
                  / (float) baseScale.getDouble(1);
              for (int k = 0; k < 4; k++) { value[k] *= sx; value[4 + k] *= sy; }
            }
          }
          if (role.equals("ripple") && channel == 17) {
            float phase = ripple(tag, seconds);
            // Ripple opacity decays as opacity × (1 - phase)^easePower, so 0.5 × 0.5⁴ ≈ 0.031 at
            // phase 0.5.
            float opacity = phase >= 1 ? 0
                : (float) tag.optDouble("opacity", .5)
                    * (float) Math.pow(1 - phase, tag.optDouble("easePower", 4));
            value[0] = opacity;
          }
          // During the first second of map entry these elements fade in;
          // ripples stay hidden for the first two seconds.
          if (mapEntryTime >= 0) {
            float entryFade = Math.min(1, mapEntryTime);
            if ((role.equals("centerRing") || role.equals("ringHit") || role.equals("textRing"))
                && channel == 15) value[0] *= entryFade;
            if (role.equals("cylinder") && (channel == 32 || channel == 33)) value[0] *= entryFade;
            if (role.equals("cylParticles") && channel == 34) value[0] *= entryFade;
            if (role.equals("ripple") && channel == 17 && mapEntryTime < 2f) value[0] = 0;
          }
        }
        // uCursorUV flips Y to a bottom-up origin; intensity is 2 while pressed and 0 otherwise.
        if (channel == 35) { value[0] = cursorX; value[1] = 1 - cursorY; }
        if (channel == 36) value[0] = pressed ? 1 : 0;
        if (channel == 37) value[0] = pressed ? 2 : 0;
        if (channel == 38) { value[0] = frostX; value[1] = frostY; }
        // Resolution uniforms follow the render-target scale.
        float textureScale = stage.equals("stage5")
            ? resourceScale(orientation.equals("landscape") ? "lm_" : "pm_") : pixelScale;
        // Resolution values are multiplied and texel sizes divided, so a 400 pixel resolution at
        // scale 1.5 becomes 600 and a 1/400 texel becomes 1/600.
        if (channel == 39 || channel == 40)
          for (int k = 0; k < value.length; k++) value[k] *= textureScale;
        if (channel == 41) for (int k = 0; k < value.length; k++) value[k] /= textureScale;
        // Cached after every adjustment, so a later frame that reuses it uploads exactly this
        // frame's result.
        if (stableMapOverlay) prepared.mapValues[j] = value.clone();
        upload(prepared.locations[j], locationType, value);
      }
      // Stamped after every uniform, so this draw's mapValues match the current camera version and
      // progress.
      prepared.mapVersion = mapVersion;
      prepared.mapProgress = mapProgress;
      if (profiling) { costs[2] += System.nanoTime() - commandMark; commandMark = System.nanoTime(); }
      var samplers = command.getJSONObject("samplers");
      // Each sampler role binds its textures to their units, then sets the sampler uniform to the
      // unit array.
      for (int j = 0; j < prepared.samplerUnits.length; j++) {
        int[] units = prepared.samplerUnits[j];
        int[] textures = prepared.samplerTextures[j];
        for (int k = 0; k < units.length; k++) {
          GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + units[k]);
          GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[k]);
        }
        GLES20.glUniform1iv(prepared.samplerLocations[j], units.length, units, 0);
      }
      if (samplers.has("boneTexture")) {
        // The paired next draw's bone texture goes to unit 31 for pose blending.
        JSONArray nextBones = (nextCommand == null ? samplers : nextCommand.getJSONObject("samplers"))
            .optJSONArray("boneTexture");
        // Without a paired draw or paired bones the current bones are used, so both inputs of the
        // mix are the same texture.
        if (nextBones == null) nextBones = samplers.getJSONArray("boneTexture");
        GLES20.glActiveTexture(GLES20.GL_TEXTURE31);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, handle(nextBones.getJSONObject(0).optString("key", "")));
        GLES20.glUniform1i(locations.get(programKey).get("nativeNextBoneTexture"), 31);
        GLES20.glUniform1f(locations.get(programKey).get("nativePoseBlend"), blend);
      }
      // The VAO restores the attribute arrays; constant attribute values are context state rather
      // than VAO state, so they are set on every draw.
      GLES30.glBindVertexArray(prepared.vao);
      for (int j = 0; j < prepared.attributes.length(); j++) {
        var attribute = prepared.attributes.getJSONObject(j);
        if (attribute.has("constant"))
          GLES20.glVertexAttrib4fv(attribute.getInt("location"), floats(attribute.get("constant")), 0);
      }
      int[] drawArgs = prepared.args;
      String method = prepared.method;
      // The method name picks the call, and args holds its GL arguments in order: mode, count,
      // type, offset and instance count for instanced elements.
      if (method.contains("Elements")) {
        if (method.endsWith("Instanced"))
          GLES30.glDrawElementsInstanced(drawArgs[0], drawArgs[1], drawArgs[2], drawArgs[3], drawArgs[4]);
        else GLES20.glDrawElements(drawArgs[0], drawArgs[1], drawArgs[2], drawArgs[3]);
      } else if (method.endsWith("Instanced")) {
        GLES30.glDrawArraysInstanced(drawArgs[0], drawArgs[1], drawArgs[2], drawArgs[3]);
      } else {
        GLES20.glDrawArrays(drawArgs[0], drawArgs[1], drawArgs[2]);
      }
      if (profiling) costs[3] += System.nanoTime() - commandMark;
      draws++;
    }
    var mark2 = profiling ? System.nanoTime() : 0L;
    // Unbinding the VAO keeps the resolve, the glass pass and later GL work from changing this
    // frame's vertex array state.
    GLES30.glBindVertexArray(0);
    // Trail replay skips the resolve and the glass overlay.
    if (!trailOnly) {
      antialias.draw(this);
      glass.draw(this, glassBoxes);
    }
    if (profiling) { costs[4] += System.nanoTime() - mark2; }
    // The check covers every call since the last glGetError, including video updates and the
    // overlays.
    int glError = GLES20.glGetError();
    if (glError != GLES20.GL_NO_ERROR)
      throw new IllegalStateException("Scene " + stage + " GL error " + glError);
    // frames drives the opening's sample cycling and textProgress's check for an update on the
    // previous frame.
    frames++;
  }

  // Returns true when an untagged map draw's bounding sphere lies outside
  // the current map view and can be skipped.
  public final boolean outsideMap(JSONObject command) throws JSONException {
    // The sphere is computed once per command and cached. It holds the view-space centre with the
    // map screen depth added, a radius scaled by the matrix's longest axis times 1.4, and the
    // projection's X and Y focal terms. Draws with a role, missing bounds or matrices, or a
    // non-perspective projection get an empty array and are never culled.
    float[] box = mapBounds.get(command);
    if (box == null) {
      var tag = command.optJSONObject("objectTag");
      var uniforms = command.getJSONObject("uniforms");
      var projection = uniforms.optJSONArray("projectionMatrix");
      var view = uniforms.optJSONArray("modelViewMatrix");
      if (tag == null || !tag.optString("role").isEmpty() || tag.isNull("bounds")
          || projection == null || view == null
          || Math.abs(projection.getDouble(15)) > .01) {
        box = new float[0];
      } else {
        var local = tag.getJSONObject("bounds");
        float[] center = floats(local.get("center"));
        float[] modelView = floats(view);
        float[] projectionMatrix = floats(projection);
        float scale = 0;
        for (int axis = 0; axis < 3; axis++)
          scale = Math.max(scale, (float) Math.sqrt(
              modelView[axis * 4] * modelView[axis * 4]
                  + modelView[axis * 4 + 1] * modelView[axis * 4 + 1]
                  + modelView[axis * 4 + 2] * modelView[axis * 4 + 2]));
        box = new float[] {
            modelView[0] * center[0] + modelView[4] * center[1] + modelView[8] * center[2] + modelView[12],
            modelView[1] * center[0] + modelView[5] * center[1] + modelView[9] * center[2] + modelView[13],
            modelView[2] * center[0] + modelView[6] * center[1] + modelView[10] * center[2] + modelView[14]
                + 2.2f / (float) Math.tan(Math.toRadians(22)),
            (float) local.getDouble("radius") * scale * 1.4f,
            projectionMatrix[0], projectionMatrix[5]
        };
      }
      mapBounds.put(command, box);
    }
    if (box.length == 0) return false;

    // The centre is moved by the same root delta, pan and pivot depth as map draws, and the radius
    // grows with the activity scale relative to the 1.02 base.
    float distance = 5f / mapZoom / (float) Math.tan(Math.toRadians(22));
    float x = mapRootDelta[0] * box[0] + mapRootDelta[4] * box[1]
        + mapRootDelta[8] * box[2] + mapRootDelta[12] - mapPanX;
    float y = mapRootDelta[1] * box[0] + mapRootDelta[5] * box[1]
        + mapRootDelta[9] * box[2] + mapRootDelta[13] - mapPanY;
    float z = mapRootDelta[2] * box[0] + mapRootDelta[6] * box[1]
        + mapRootDelta[10] * box[2] + mapRootDelta[14] - distance;
    float inflatedRadius = box[3] * (1 + mapActivity * .04f / 1.02f);
    // Outside the depth range between the near plane and -80.
    if (z - inflatedRadius > -.1f || z + inflatedRadius < -80) return true;
    // A sphere lies outside a side plane when its centre's offset exceeds radius × sqrt(1 + 1/f²)
    // plus the frustum's half-width -z/f at that depth, where f is the aspect-corrected focal
    // term.
    float projectionX = box[4] * sourceAspect / ((float) width / height);
    float projectionY = box[5];
    return Math.abs(x) > (float) Math.sqrt(1 / (projectionX * projectionX) + 1) * inflatedRadius - z / projectionX
        || Math.abs(y) > inflatedRadius * (float) Math.sqrt(1 / (projectionY * projectionY) + 1) - z / projectionY;
  }

  // Phase of a repeating ripple, normalised to its duration.
  public final float ripple(JSONObject tag, float seconds) {
    // period is count × interval, 3 × 1.8 = 5.4 s by default. Each ripple index is delayed by one
    // interval, and phases above 1 mean the ripple has finished until its next cycle. Index 1 at 2
    // s with the defaults gives age 0.2 and phase about 0.14.
    float period = (float) tag.optDouble("count", 3)
        * (float) tag.optDouble("interval", 1.8);
    // During map entry the ripples start two seconds after entry.
    float age = (mapEntryTime >= 0 ? Math.max(0, mapEntryTime - 2)
        : seconds + (float) tag.optDouble("baseTime"))
        - tag.optInt("index") * (float) tag.optDouble("interval", 1.8);
    age %= period;
    // Java % keeps the dividend's sign, so a negative age is shifted up by one period.
    if (age < 0) age += period;
    return age / (float) tag.optDouble("duration", 1.4);
  }

  public final void pause() {
    for (var video : videos) video.pause();
  }
  public final void resume() {
    for (var video : videos) video.resume();
  }

  /**
   * Marks the renderer closed so loads still in flight do not cache clips, and drops the CPU
   * caches. It also stops the loader thread, cancels pending decodes and prefetches, and closes
   * the overlay, antialias and video objects.
   */
  public final void close() {
    closed = true;
    preparedDraws.clear();
    warmPlans.clear();
    signatures.clear();
    pairedDraws.clear();
    pairedCommands = null;
    pairedNext = null;
    // shutdownNow interrupts the running task and drops queued ones. Cancelling the FutureTasks
    // makes any caller waiting in data() or clip() throw CancellationException instead of waiting
    // on a task that will never run.
    sceneLoader.shutdownNow();
    for (var task : pendingBlobs.values()) task.cancel(true);
    pendingBlobs.clear();
    synchronized (clipCache) {
      for (var task : pendingClips.values()) task.cancel(true);
      pendingClips.clear();
      clipCache.clear();
    }
    glass.close();
    antialias.close();
    for (var video : videos) video.close();
    videos.clear();
  }
}
