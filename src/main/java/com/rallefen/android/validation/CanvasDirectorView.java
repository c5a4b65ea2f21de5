/*
 * Runs an interactive 3D staging editor inside the canvas app. A JSON scene of objects, saved
 * cameras and scene settings lives on this view and is edited in place by touch gestures and
 * dialogs. save() writes it into the owner document under "nativeDirectorProject". renderScene()
 * publishes a snapshot, camera pose and selection to the volatile fields of the inner Scene
 * renderer, which draws on the GL thread only when a render is requested. Each frame also records
 * screen-space pick circles that taps query through pick(). Edits are usually preceded by
 * checkpoint(), which feeds an undo/redo pair of serialized-scene stacks. Capture raises a flag
 * that the next frame reads; that frame reads back pixels and passes a bitmap to captured(), which
 * adds an image node only if the same canvas generation and project are still open.
 */
package com.rallefen.android.validation;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.Base64;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import javax.microedition.khronos.egl.EGLConfig;

import org.json.JSONArray;
import org.json.JSONObject;

final class CanvasDirectorView extends LinearLayout {
    /**
     * Shared with the GL thread: the UI thread only assigns its volatile fields, and the GL thread
     * reads them inside onDrawFrame and pick's inputs.
     */
    final Scene renderer = new Scene();
    final GLSurfaceView surface;
    final CanvasStudio model;
    final CanvasStudioView ui;
    View topControls;
    View dockControls;
    TextView statusLabel;
    TextView focusButton;
    /**
     * Working scene document, mutated in place by gestures and dialogs; the renderer never sees
     * this object, only the snapshot handed over by renderScene().
     */
    JSONObject scene;
    /**
     * Id of the selected object, matched against each object's "id"; the empty string means
     * nothing is selected.
     */
    String selected = "";
    /**
     * Drag mode: "orbit", "translate", "rotate", or "scale" (any other value drags the scale
     * triad); set by the default branch of action().
     */
    String mode = "orbit";
    /**
     * Orbit camera in degrees around the target point, with distance in scene units; eye() turns
     * these into a camera position.
     */
    float yaw = 35;
    float pitch = 24;
    float distance = 4.5f;
    float targetX = 0;
    float targetY = 1;
    float targetZ = 0;
    /**
     * Touch position from the previous event, so each ACTION_MOVE applies only the delta since the
     * last one.
     */
    float lastX;
    float lastY;
    /**
     * True between construction or resume() and pause(); the animation loop stops itself when it
     * turns false.
     */
    boolean running;
    /**
     * Volatile because actor() reads it on the GL thread to decide whether limbs swing.
     */
    volatile boolean playing;
    /**
     * Animation clock in seconds, advanced 0.016 per tick and copied to the renderer's time.
     */
    float timeline;
    /**
     * Snapshot of the canvas generation and project id taken by capture(), compared again in
     * captured() before the image is inserted.
     */
    volatile int captureEpoch;
    volatile String captureProject = "";
    /**
     * Undo and redo hold whole scenes serialized with toString(); checkpoint() caps undo at 40
     * entries.
     */
    final ArrayDeque<String> undo = new ArrayDeque<>();
    final ArrayDeque<String> redo = new ArrayDeque<>();
    final android.widget.TextView selectedLabel;
    /**
     * When true, renderScene() looks through the active saved camera instead of the orbit camera.
     */
    boolean cameraView;
    boolean focusMode;
    /**
     * Self-rescheduling frame loop for playback; only one instance is pending at a time because
     * action("play") removes callbacks before posting.
     */
    final Runnable animation = new Runnable() {
        @Override
        public void run() {
            // Stops without reposting once pause() clears running or play is toggled off;
            // otherwise adds one 16 ms step to the clock and reposts, about 60 ticks per second.
            if (!running || !playing) return;
            timeline += 0.016f;
            renderer.time = timeline;
            surface.requestRender();
            postDelayed(this, 16);
        }
    };

    /**
     * Builds the layout top to bottom: restores or creates the scene, creates the GL surface and
     * its touch handling, then overlays the top bar, focus button and tool dock on the same
     * FrameLayout.
     */
    public CanvasDirectorView(final CanvasStudio owner) {
        super(owner.activity);
        model = owner;
        ui = owner.view;
        setOrientation(VERTICAL);
        setTag("canvas-director");
        // A previously saved scene is copied so edits here do not touch the document until save();
        // without one, a default scene with version 1 and empty object and camera lists is
        // created.
        JSONObject restored = owner.doc.project.optJSONObject("nativeDirectorProject");
        scene = restored == null
                ? CanvasDocument.object(
                      "version", 1,
                      "scene", CanvasDocument.object(
                              "backgroundColor", "#e7e5df",
                              "showGround", Boolean.TRUE,
                              "groundOpacity", 0.5,
                              "groundHeight", 0,
                              "snapToGrid", Boolean.FALSE
                      ),
                      "assets", new JSONArray(),
                      "objects", new JSONArray(),
                      "cameras", new JSONArray(),
                      "activeCameraId", JSONObject.NULL
              )
                : CanvasDocument.copy(restored);
        // A fresh scene starts with one character. surface is still unassigned at this point, so
        // add() skips its save and render and only pushes an undo checkpoint.
        if (restored == null) add("character");
        FrameLayout canvas = new FrameLayout(owner.activity);
        addView(canvas, new LayoutParams(-1, -1));
        surface = new GLSurfaceView(owner.activity);
        surface.setTag("director-gl");
        surface.setEGLContextClientVersion(2);
        // Tries 4x multisampling, then 2x, then none, each with 8-bit RGBA, a 24-bit depth buffer
        // and ES 2; the first config EGL accepts wins and its sample count is recorded on the
        // renderer. If none match, surface creation fails with the exception.
        surface.setEGLConfigChooser((egl, display) -> {
            int[] samples = {4, 2, 0};
            for (int sample : samples) {
                int[] attributes = {
                        EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                        EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_DEPTH_SIZE, 24,
                        EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                        EGL14.EGL_SAMPLE_BUFFERS, sample > 0 ? 1 : 0, EGL14.EGL_SAMPLES, sample,
                        EGL14.EGL_NONE
                };
                EGLConfig[] configs = new EGLConfig[1];
                int[] count = new int[1];
                if (egl.eglChooseConfig(display, attributes, configs, 1, count) && count[0] > 0) {
                    renderer.samples = sample;
                    return configs[0];
                }
            }
            throw new IllegalArgumentException("No native 3D config");
        });
        // Asks GL to keep the context across pause so the compiled program and mesh setup from
        // onSurfaceCreated stay usable after resume where the device allows it.
        surface.setPreserveEGLContextOnPause(true);
        surface.setRenderer(renderer);
        // Frames are drawn only on requestRender(), so every change must go through renderScene()
        // or request a render itself, or the screen stays stale.
        surface.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        canvas.addView(surface, new FrameLayout.LayoutParams(-1, -1));
        // Pinch zoom divides the distance by the scale factor, so spreading the fingers moves the
        // camera closer. For example, distance 4.5 and factor 1.5 give 3.0; the result is clamped
        // to 1.5..40.
        final ScaleGestureDetector pinch = new ScaleGestureDetector(owner.activity,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        distance = Math.max(1.5f, Math.min(40f, distance / detector.getScaleFactor()));
                        renderScene();
                        return true;
                    }
                });
        // Separates taps from drags. moved becomes true once the finger is more than 5 dp from
        // where it went down, and multi once a second pointer appears; both reset on each new
        // ACTION_DOWN.
        surface.setOnTouchListener(new OnTouchListener() {
            float startX;
            float startY;
            boolean multi;
            boolean moved;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // The pinch detector sees every event first, so zooming works alongside the
                // single-finger handling below.
                pinch.onTouchEvent(event);
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        lastX = event.getX();
                        lastY = event.getY();
                        startX = lastX;
                        startY = lastY;
                        multi = false;
                        moved = false;
                        // Outside orbit mode every touch-down pushes an undo checkpoint, so a
                        // whole drag on the selection undoes as one step.
                        if (!mode.equals("orbit")) checkpoint();
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        multi = true;
                        break;
                    case MotionEvent.ACTION_MOVE: {
                        // Deltas are converted to dp so drag sensitivity does not depend on screen
                        // density.
                        float dx = (event.getX() - lastX) / ui.dp(1);
                        float dy = (event.getY() - lastY) / ui.dp(1);
                        if (Math.hypot(event.getX() - startX, event.getY() - startY) > ui.dp(5)) moved = true;
                        // Only single-finger drags that never had a second pointer rotate or edit;
                        // after a pinch the rest of that gesture is ignored here.
                        if (event.getPointerCount() == 1 && !multi) {
                            JSONObject item = selectedObject();
                            // Orbits when in orbit mode or when nothing is selected. Each dp adds
                            // 0.35 degrees, so a 100 dp horizontal drag turns yaw by 35; pitch is
                            // clamped to -75..80 to avoid flipping over the poles.
                            if (mode.equals("orbit") || item == null) {
                                yaw += dx * 0.35f;
                                pitch = Math.max(-75f, Math.min(80f, pitch + dy * 0.35f));
                            } else {
                                // The mode picks which triad of the object's transform is edited:
                                // position, rotation, or otherwise scale.
                                JSONArray triad = item.optJSONObject("transform").optJSONArray(
                                        mode.equals("translate") ? "position"
                                        : mode.equals("rotate") ? "rotation" : "scale");
                                // Translate moves on the ground plane, with screen x driving x and
                                // screen y driving z, scaled by distance/9. At distance 4.5, a 100
                                // dp drag moves 100*0.012*0.5 = 0.6 units. Rotate turns about y by
                                // 0.01 radians per dp.
                                if (mode.equals("translate")) {
                                    set(triad, 0, triad.optDouble(0) + dx * 0.012 * distance / 9);
                                    set(triad, 2, triad.optDouble(2) + dy * 0.012 * distance / 9);
                                } else if (mode.equals("rotate")) {
                                    set(triad, 1, triad.optDouble(1) + dx * 0.01);
                                } else {
                                    // Uniform scale follows the current x component; dragging up
                                    // (negative dy) grows it. The result is clamped to 0.1..8 and
                                    // written to all three axes, so any per-axis scale collapses
                                    // to one value.
                                    double value = Math.max(0.1, Math.min(8, triad.optDouble(0) - dy * 0.01));
                                    for (int i = 0; i < 3; i += 1) set(triad, i, value);
                                }
                            }
                            renderScene();
                        }
                        // Updated even for multi-pointer moves so the next delta does not jump by
                        // the distance travelled during the pinch.
                        lastX = event.getX();
                        lastY = event.getY();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                        // A drag saves only in editing modes, since orbiting changes no scene
                        // data. A tap picks the object under the finger from the last drawn frame;
                        // a miss keeps the current selection.
                        if (moved || multi) {
                            if (!mode.equals("orbit")) save();
                        } else {
                            view.performClick();
                            String id = renderer.pick(event.getX(), event.getY());
                            if (!id.isEmpty()) selected = id;
                            updateLabel();
                            renderScene();
                        }
                        break;
                }
                return true;
            }
        });
        // The back button saves, stops GL and the animation loop, then switches the owner to the
        // editor screen.
        LinearLayout top = ui.floatingRow("director-top-controls");
        topControls = top;
        ui.compactAdd(top, "‹", "返回画布", "director-back", () -> {
            save();
            pause();
            model.screen = "editor";
            model.render();
        });
        LinearLayout labels = new LinearLayout(owner.activity);
        labels.setOrientation(VERTICAL);
        labels.setGravity(Gravity.CENTER_VERTICAL);
        selectedLabel = ui.text("3D 导演台", 14, true);
        selectedLabel.setSingleLine();
        selectedLabel.setEllipsize(android.text.TextUtils.TruncateAt.END);
        selectedLabel.setOnClickListener(view -> objects());
        labels.addView(selectedLabel, new LayoutParams(-1, 0, 1));
        statusLabel = ui.text(model.notice, 11, false);
        statusLabel.setTextColor(ui.muted());
        statusLabel.setSingleLine();
        statusLabel.setEllipsize(android.text.TextUtils.TruncateAt.END);
        statusLabel.setOnClickListener(view -> ui.saveOptions());
        labels.addView(statusLabel, new LayoutParams(-1, 0, 1));
        top.addView(labels, new LayoutParams(0, ui.dp(44), 1));
        ui.compactAdd(top, "导出", "导出图片到画布", "director-capture", this::capture);
        // The top bar is at most 300 dp wide and narrower than the screen by 80 dp, leaving room
        // for the focus button at the top right.
        int width = getResources().getDisplayMetrics().widthPixels;
        canvas.addView(top, ui.overlay(Math.min(ui.dp(300), width - ui.dp(80)),
                                       ui.dp(56), Gravity.TOP | Gravity.LEFT, 8));

        // Toggles focus mode, which hides the top bar and dock but leaves this button to bring
        // them back.
        focusButton = ui.compact("⛶", "隐藏导演台工具", "director-focus", () -> setFocusMode(!focusMode));
        focusButton.setBackground(ui.shape(ui.panel(), 16));
        canvas.addView(focusButton, ui.overlay(ui.dp(48), ui.dp(48), Gravity.TOP | Gravity.RIGHT, 8));

        LinearLayout dock = ui.floatingRow("director-tools-dock");
        dockControls = dock;
        // Each entry is a label and an action tag; the button tag becomes "director-" plus the
        // action, which action("play") looks up later to relabel its button.
        String[][] tools = {{"＋", "add"}, {"环绕", "orbit"}, {"移动", "translate"},
                            {"旋转", "rotate"}, {"播放", "play"}};
        for (String[] tool : tools) {
            ui.compactAdd(dock, tool[0], tool[0], "director-" + tool[1],
                          () -> action(tool[1]));
        }
        ui.compactAdd(dock, "•••", "更多导演台工具", "director-more", this::moreTools);
        canvas.addView(dock, ui.overlay(-2, ui.dp(56), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 8));
        // Marks the view active before the first render so pause() and the animation loop see it
        // as running.
        running = true;
        renderScene();
        updateLabel();
    }

    /**
     * GL renderer that runs on the GLSurfaceView thread. Values from the UI thread arrive through
     * volatile fields that are replaced as whole objects rather than changed in place. The
     * matrices and GL handles are touched only on the GL thread.
     */
    public final class Scene implements GLSurfaceView.Renderer {
        /**
         * Handles for the linked program and its attribute and uniform locations, filled in by
         * onSurfaceCreated.
         */
        int program;
        int pos;
        int normal;
        int mvp;
        int modelLoc;
        int color;
        int width;
        int height;
        int samples;
        /**
         * Scratch matrices reused every frame: pv is projection times view, transform is used for
         * ground pieces, and combined is written by draw() for each mesh.
         */
        final float[] projection = new float[16];
        final float[] view = new float[16];
        final float[] pv = new float[16];
        final float[] transform = new float[16];
        final float[] combined = new float[16];
        /**
         * Vertex buffers by geometry name, filled when the surface is created; draw() falls back
         * to "box" for unknown names.
         */
        Map<String, Mesh> meshes = new HashMap<>();
        volatile JSONObject scene;
        volatile float[] eye = {5, 4, 7};
        volatile float[] target = {0, 1, 0};
        /**
         * Per visible object from the last frame: pick circle as [x, y, radius] in pixels, with
         * ids at the same index.
         */
        volatile List<float[]> targets = Collections.emptyList();
        volatile List<String> ids = Collections.emptyList();
        volatile String selected = "";
        /**
         * One-shot request set by capture(); the next frame clears it and reads back its pixels.
         */
        volatile boolean capture;
        volatile float fov = 45;
        volatile float time;

        /**
         * Compiles a vertex and a fragment shader into one program. Lighting is 0.38 ambient plus
         * 0.62 times the diffuse term against a fixed light direction. Each shader is released
         * right after attaching, since the program keeps it alive. The attribute and uniform
         * locations looked up here are used by draw(). Depth testing and back-face culling stay on
         * for every frame.
         */
        @Override
        public final void onSurfaceCreated(javax.microedition.khronos.opengles.GL10 unused, javax.microedition.khronos.egl.EGLConfig config) {
            String vertex = "attribute vec3 aPosition;attribute vec3 aNormal;uniform mat4 uMvp;uniform mat4 uModel;varying vec3 n;"
                    + "void main(){gl_Position=uMvp*vec4(aPosition,1.);n=normalize(mat3(uModel)*aNormal);}";
            String fragment = "precision mediump float;varying vec3 n;uniform vec3 uColor;"
                    + "void main(){float l=.38+.62*max(dot(normalize(n),normalize(vec3(.4,.8,.6))),0.);gl_FragColor=vec4(uColor*l,1.);}";
            program = GLES20.glCreateProgram();
            for (int stage = 0; stage < 2; stage += 1) {
                int shader = GLES20.glCreateShader(stage == 0 ? GLES20.GL_VERTEX_SHADER
                                                              : GLES20.GL_FRAGMENT_SHADER);
                GLES20.glShaderSource(shader, stage == 0 ? vertex : fragment);
                GLES20.glCompileShader(shader);
                GLES20.glAttachShader(program, shader);
                GLES20.glDeleteShader(shader);
            }
            GLES20.glLinkProgram(program);
            pos = GLES20.glGetAttribLocation(program, "aPosition");
            normal = GLES20.glGetAttribLocation(program, "aNormal");
            mvp = GLES20.glGetUniformLocation(program, "uMvp");
            modelLoc = GLES20.glGetUniformLocation(program, "uModel");
            color = GLES20.glGetUniformLocation(program, "uColor");
            meshes.put("box", Mesh.box());
            meshes.put("sphere", Mesh.round("sphere"));
            meshes.put("cylinder", Mesh.round("cylinder"));
            meshes.put("cone", Mesh.round("cone"));
            meshes.put("torus", Mesh.round("torus"));
            meshes.put("pyramid", Mesh.round("pyramid"));
            GLES20.glEnable(GLES20.GL_DEPTH_TEST);
            GLES20.glEnable(GLES20.GL_CULL_FACE);
        }

        /**
         * Keeps the surface size for the projection aspect, pick-circle placement and pixel
         * readback.
         */
        @Override
        public final void onSurfaceChanged(javax.microedition.khronos.opengles.GL10 unused, int nextWidth, int nextHeight) {
            width = nextWidth;
            height = nextHeight;
            GLES20.glViewport(0, 0, width, height);
        }

        /**
         * Draws the background, the optional ground grid and every visible object, rebuilding the
         * pick circles as it goes. Reading scene once into root keeps a replacement from the UI
         * thread from splitting a frame. Nothing is drawn until a scene exists and the size is
         * known.
         */
        @Override
        public final void onDrawFrame(javax.microedition.khronos.opengles.GL10 unused) {
            JSONObject root = scene;
            if (root == null || height == 0) return;
            JSONObject environment = root.optJSONObject("scene");
            int background;
            try {
                // An unparsable background color falls back to the same default as the scene
                // template.
                background = Color.parseColor(environment.optString("backgroundColor", "#e7e5df"));
            } catch (Exception error) {
                background = 0xffe7e5df;
            }
            GLES20.glClearColor(Color.red(background) / 255f, Color.green(background) / 255f,
                                Color.blue(background) / 255f, 1);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
            GLES20.glUseProgram(program);
            // Near plane 0.05 and far plane 200; the perspective aspect ratio comes from the
            // current surface size.
            Matrix.perspectiveM(projection, 0, fov, width / (float) height, 0.05f, 200);
            // Local copies so eye and target come from one renderScene() call even if the UI
            // thread publishes new arrays during the frame.
            float[] eye = this.eye;
            float[] target = this.target;
            Matrix.setLookAtM(view, 0, eye[0], eye[1], eye[2], target[0], target[1], target[2], 0, 1, 0);
            Matrix.multiplyMM(pv, 0, projection, 0, view, 0);
            // The ground slab is a unit box scaled to 20 x 0.08 x 20 and lowered 0.07, so it spans
            // y -0.11..-0.03 just below the grid lines, which are 0.006 thick at y 0.
            if (environment.optBoolean("showGround", true)) {
                Matrix.setIdentityM(transform, 0);
                Matrix.translateM(transform, 0, 0, -0.07f, 0);
                Matrix.scaleM(transform, 0, 20, 0.08f, 20);
                draw("box", transform, 0xffb6b3a9);
                // 21 thin lines in each direction at every integer x and z from -10 to 10,
                // covering the 20-unit slab.
                for (int i = -10; i <= 10; i += 1) {
                    Matrix.setIdentityM(transform, 0);
                    Matrix.translateM(transform, 0, i, 0, 0);
                    Matrix.scaleM(transform, 0, 0.012f, 0.006f, 20);
                    draw("box", transform, 0xff97968f);
                    Matrix.setIdentityM(transform, 0);
                    Matrix.translateM(transform, 0, 0, 0, i);
                    Matrix.scaleM(transform, 0, 20, 0.006f, 0.012f);
                    draw("box", transform, 0xff97968f);
                }
            }
            JSONArray objects = root.optJSONArray("objects");
            List<float[]> nextTargets = new ArrayList<>();
            List<String> nextIds = new ArrayList<>();
            // Hidden objects are skipped entirely, so they neither draw nor get a pick circle.
            for (int i = 0; i < objects.length(); i += 1) {
                JSONObject item = objects.optJSONObject(i);
                if (!item.optBoolean("visible", true)) continue;
                JSONObject item_transform = item.optJSONObject("transform");
                JSONArray position = item_transform.optJSONArray("position");
                JSONArray angles = item_transform.optJSONArray("rotation");
                JSONArray size = item_transform.optJSONArray("scale");
                float[] model = new float[16];
                // Model matrix is translate * Rx * Ry * Rz * scale, so a vertex is scaled first,
                // then rotated about z, y and x in that order, then moved. Rotations are stored in
                // radians and converted because rotateM takes degrees; missing scale components
                // default to 1.
                Matrix.setIdentityM(model, 0);
                Matrix.translateM(model, 0, (float) position.optDouble(0), (float) position.optDouble(1), (float) position.optDouble(2));
                for (int axis = 0; axis < 3; axis += 1) {
                    Matrix.rotateM(model, 0, (float) Math.toDegrees(angles.optDouble(axis)),
                                   axis == 0 ? 1 : 0, axis == 1 ? 1 : 0, axis == 2 ? 1 : 0);
                }
                Matrix.scaleM(model, 0, (float) size.optDouble(0, 1),
                              (float) size.optDouble(1, 1), (float) size.optDouble(2, 1));
                int argb;
                try {
                    argb = Color.parseColor(item.optString("color", "#91a9b5"));
                } catch (Exception error) {
                    argb = 0xff91a9b5;
                }
                // The selected object is drawn in a fixed highlight color instead of its own.
                if (item.optString("id").equals(selected)) argb = 0xffd2ae64;
                if (item.optString("kind").equals("character")) {
                    actor(item, model, argb);
                } else {
                    // Applied after the scale, this lifts the centered unit mesh by half its local
                    // height, so a prop's base rests at its position whatever its scale.
                    Matrix.translateM(model, 0, 0, 0.5f, 0);
                    draw(item.optString("geometryType", "box"), model, argb);
                }
                // The pick point sits 0.8 units above the object's position and ignores its
                // rotation and scale. It is projected through the camera only, not through the
                // model matrix.
                float[] world = {(float) position.optDouble(0),
                                 0.8f + (float) position.optDouble(1),
                                 (float) position.optDouble(2), 1};
                float[] clipped = new float[4];
                Matrix.multiplyMV(clipped, 0, pv, 0, world, 0);
                // A positive w means the point is in front of the camera. NDC is mapped to pixels
                // with y flipped for screen coordinates. The radius shrinks with depth but is at
                // least 24 px; for example, a height of 1000 and w of 5 give 140 px.
                if (clipped[3] > 0) {
                    float x = (clipped[0] / clipped[3] * 0.5f + 0.5f) * width;
                    float y = (0.5f - clipped[1] / clipped[3] * 0.5f) * height;
                    nextTargets.add(new float[]{x, y, Math.max(24, height / clipped[3] * 0.7f)});
                    nextIds.add(item.optString("id"));
                }
            }
            // New lists are published as whole objects so pick() on the UI thread sees either the
            // previous frame's circles or this one's.
            targets = nextTargets;
            ids = nextIds;
            // Reads the finished frame before it is swapped. glReadPixels returns rows bottom-up,
            // so each row is written to the flipped index to put row 0 at the top. Alpha is forced
            // to 255 since the frame is opaque.
            if (capture) {
                capture = false;
                java.nio.ByteBuffer pixels = java.nio.ByteBuffer.allocateDirect(width * height * 4)
                        .order(ByteOrder.nativeOrder());
                GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
                int[] rows = new int[width * height];
                for (int y = 0; y < height; y += 1) {
                    for (int x = 0; x < width; x += 1) {
                        int source = (y * width + x) * 4;
                        rows[(height - 1 - y) * width + x] = Color.argb(255,
                                pixels.get(source) & 255, pixels.get(source + 1) & 255,
                                pixels.get(source + 2) & 255);
                    }
                }
                // captured() is called here on the GL thread and passes the work on to an executor
                // and then the UI thread.
                Bitmap image = Bitmap.createBitmap(rows, width, height, Bitmap.Config.ARGB_8888);
                captured(image);
            }
        }

        /**
         * Builds a mannequin from six primitives placed relative to the object's model matrix,
         * with joint angles in degrees from the rig's controls. A missing rig or controls means
         * all angles are 0.
         */
        public final void actor(JSONObject actor, float[] world, int color) {
            JSONObject rig = actor.optJSONObject("characterRig");
            JSONObject controls = rig == null ? new JSONObject() : rig.optJSONObject("controls");
            if (controls == null) controls = new JSONObject();
            part(world, "sphere", 0, 1.7f, 0, 0.48f, 0.58f, 0.48f,
                 (float) controls.optDouble("head", 0), color);
            part(world, "box", 0, 1.2f, 0, 0.5f, 0.65f, 0.27f, 0, color);
            // While playing, the arms swing in opposite directions by up to 22 degrees and the
            // legs by 0.7 of that, also opposed. For example, at time 0.5, sin(1.5) is about
            // 0.997, so the left arm turns +21.9, the right arm -21.9, the left leg -15.4 and the
            // right leg +15.4 degrees.
            float swing = playing ? (float) Math.sin(time * 3) * 22 : 0;
            part(world, "cylinder", -0.34f, 1.3f, 0, 0.23f, 0.65f, 0.23f,
                 (float) controls.optDouble("leftArm", 0) + swing, color);
            part(world, "cylinder", 0.34f, 1.3f, 0, 0.23f, 0.65f, 0.23f,
                 (float) controls.optDouble("rightArm", 0) - swing, color);
            part(world, "cylinder", -0.15f, 0.75f, 0, 0.28f, 0.75f, 0.28f,
                 (float) controls.optDouble("leftLeg", 0) - swing * 0.7f, color);
            part(world, "cylinder", 0.15f, 0.75f, 0, 0.28f, 0.75f, 0.28f,
                 (float) controls.optDouble("rightLeg", 0) + swing * 0.7f, color);
        }

        /**
         * Places one body part: it moves to the joint, rotates about z there, and for cylinders
         * shifts down half the length so the limb hangs from the joint. For example, an arm with
         * joint y 1.3 and length 0.65 spans y 0.65..1.3 at angle 0.
         */
        public final void part(float[] base, String geometry, float x, float y, float z,
                  float scaleX, float scaleY, float scaleZ, float zAngle, int color) {
            // Works on a clone so the shared model matrix stays unchanged for the remaining parts.
            float[] matrix = base.clone();
            Matrix.translateM(matrix, 0, x, y, z);
            Matrix.rotateM(matrix, 0, zAngle, 0, 0, 1);
            if (geometry.equals("cylinder")) Matrix.translateM(matrix, 0, 0, -scaleY / 2, 0);
            Matrix.scaleM(matrix, 0, scaleX, scaleY, scaleZ);
            draw(geometry, matrix, color);
        }

        /**
         * Draws one mesh with the given model matrix and flat color; alpha in the color is
         * ignored. Vertices are interleaved as 6 floats (24 bytes): position at float 0 and normal
         * at float 3.
         */
        public final void draw(String geometry, float[] world, int color) {
            Mesh mesh = meshes.getOrDefault(geometry, meshes.get("box"));
            Matrix.multiplyMM(combined, 0, pv, 0, world, 0);
            GLES20.glUniformMatrix4fv(mvp, 1, false, combined, 0);
            GLES20.glUniformMatrix4fv(modelLoc, 1, false, world, 0);
            GLES20.glUniform3f(this.color, Color.red(color) / 255f, Color.green(color) / 255f,
                               Color.blue(color) / 255f);
            // glVertexAttribPointer with a Buffer starts reading at the buffer's current position,
            // so the position is set to 0 for positions and to 3 for normals before each call.
            mesh.data.position(0);
            GLES20.glVertexAttribPointer(pos, 3, GLES20.GL_FLOAT, false, 24, mesh.data);
            GLES20.glEnableVertexAttribArray(pos);
            mesh.data.position(3);
            GLES20.glVertexAttribPointer(normal, 3, GLES20.GL_FLOAT, false, 24, mesh.data);
            GLES20.glEnableVertexAttribArray(normal);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, mesh.vertices);
        }

        /**
         * Returns the id whose circle contains the point and whose center is nearest, or "" when
         * no circle contains it. The two lists are read once and iterated up to the shorter one
         * because the GL thread assigns them in separate steps.
         */
        public final String pick(float x, float y) {
            List<float[]> rings = targets;
            List<String> names = ids;
            float best = Float.MAX_VALUE;
            String result = "";
            for (int i = 0; i < Math.min(rings.size(), names.size()); i += 1) {
                float[] ring = rings.get(i);
                float distance = (float) Math.hypot(x - ring[0], y - ring[1]);
                if (distance < ring[2] && distance < best) {
                    best = distance;
                    result = names.get(i);
                }
            }
            return result;
        }
    }

    /**
     * CPU-side mesh: interleaved position and normal floats in a direct, native-order buffer, the
     * form GLES20 attribute pointers expect.
     */
    public static final class Mesh {
        final java.nio.FloatBuffer data;
        final int vertices;

        public Mesh(List<Float> values) {
            // Six floats per vertex, so the vertex count is the float count divided by 6.
            vertices = values.size() / 6;
            data = ByteBuffer.allocateDirect(values.size() * 4)
                    .order(ByteOrder.nativeOrder()).asFloatBuffer();
            for (float value : values) data.put(value);
            data.position(0);
        }

        /**
         * Maps u (around the axis) and v (bottom to top), both in 0..1, to a point on a unit-sized
         * shape. The default is a cylinder of radius 0.5 spanning y -0.5..0.5. The sphere uses v
         * as the angle from the bottom pole, so v 0.5 gives the equator at radius 0.5 and y 0.
         * Cones and pyramids narrow to a point at v 1. The torus uses v as the angle around a
         * 0.14-radius tube centered 0.36 from the axis.
         */
        public static float[] point(String type, float u, float v) {
            double angle = u * Math.PI * 2;
            float radius = 0.5f;
            float y = v - 0.5f;
            if (type.equals("sphere")) {
                double theta = v * Math.PI;
                radius = (float) Math.sin(theta) * 0.5f;
                y = -(float) Math.cos(theta) * 0.5f;
            }
            if (type.equals("cone") || type.equals("pyramid")) radius *= (1f - v);
            if (type.equals("torus")) {
                double major = v * Math.PI * 2;
                radius = 0.36f + (float) Math.cos(major) * 0.14f;
                y = (float) Math.sin(major) * 0.14f;
            }
            return new float[]{(float) Math.cos(angle) * radius, y,
                               (float) Math.sin(angle) * radius};
        }

        /**
         * Tessellates a slices-by-stacks grid of quads, each split into two triangles. The pyramid
         * uses 4 slices for a square base and the others 36; the sphere and torus need 24 stacks,
         * while straight-sided shapes need only 1.
         */
        public static Mesh round(String type) {
            List<Float> values = new ArrayList<>();
            int slices = type.equals("pyramid") ? 4 : 36;
            int stacks = type.equals("sphere") || type.equals("torus") ? 24 : 1;
            for (int i = 0; i < slices; i += 1) {
                for (int j = 0; j < stacks; j += 1) {
                    float[] a = point(type, i / (float) slices, j / (float) stacks);
                    float[] b = point(type, (i + 1) / (float) slices, j / (float) stacks);
                    float[] c = point(type, (i + 1) / (float) slices, (j + 1) / (float) stacks);
                    float[] d = point(type, i / (float) slices, (j + 1) / (float) stacks);
                    // Quads that collapse at the sphere poles or the cone tip become zero-area
                    // triangles, which tri() drops.
                    tri(values, a, c, b);
                    tri(values, a, d, c);
                }
            }
            // Closed shapes need no caps; the others get a bottom (and the cylinder a top) fan.
            if (!type.equals("sphere") && !type.equals("torus")) {
                // With this argument order, the bottom fan around (0, -0.5, 0) gets downward
                // normals, and the reversed top fan for the cylinder gets upward ones.
                for (int i = 0; i < slices; i += 1) {
                    float[] center = {0, -0.5f, 0};
                    tri(values, center, point(type, i / (float) slices, 0), point(type, (i + 1) / (float) slices, 0));
                    if (type.equals("cylinder")) tri(values, new float[]{0, 0.5f, 0}, point(type, (i + 1) / (float) slices, 1), point(type, i / (float) slices, 1));
                }
            }
            return new Mesh(values);
        }

        /**
         * Appends one triangle with a flat normal from (b-a) x (c-a), repeated for all three
         * vertices, giving 18 floats.
         */
        public static void tri(List<Float> values, float[] a, float[] b, float[] c) {
            float ux = b[0] - a[0], uy = b[1] - a[1], uz = b[2] - a[2];
            float vx = c[0] - a[0], vy = c[1] - a[1], vz = c[2] - a[2];
            float x = uy * vz - uz * vy, y = uz * vx - ux * vz, z = ux * vy - uy * vx;
            float length = (float) Math.sqrt(x * x + y * y + z * z);
            // Near-zero area means no usable normal, so the triangle is skipped rather than
            // divided by about zero.
            if (length < 1e-5f) return;
            for (float[] point : new float[][]{a, b, c}) {
                for (float value : point) values.add(value);
                values.add(x / length); values.add(y / length); values.add(z / length);
            }
        }

        /**
         * Unit cube centered on the origin: 6 faces, each as two triangles with flat normals, for
         * 36 vertices.
         */
        public static Mesh box() {
            List<Float> values = new ArrayList<>();
            float[][] p = {
                    {-.5f, -.5f, -.5f}, {.5f, -.5f, -.5f}, {.5f, .5f, -.5f}, {-.5f, .5f, -.5f},
                    {-.5f, -.5f, .5f}, {.5f, -.5f, .5f}, {.5f, .5f, .5f}, {-.5f, .5f, .5f}
            };
            // Each face lists four corner indices in the order that gives its cross-product normal
            // an outward direction.
            int[][] faces = {{0, 3, 2, 1}, {4, 5, 6, 7}, {0, 4, 7, 3},
                             {1, 2, 6, 5}, {3, 7, 6, 2}, {0, 1, 5, 4}};
            for (int face[] : faces) {
                tri(values, p[face[0]], p[face[1]], p[face[2]]);
                tri(values, p[face[0]], p[face[2]], p[face[3]]);
            }
            return new Mesh(values);
        }
    }

    /**
     * Dispatches toolbar and menu tags. Cases that return handle their own rendering or open a
     * dialog, while undo, redo and reset break out to the final renderScene(). Any unlisted tag
     * becomes the drag mode.
     */
    public final void action(String tag) {
        switch (tag) {
            case "scene": sceneSettings(); return;
            case "add":
                ui.dialog = new AlertDialog.Builder(model.activity).setTitle("添加到场景")
                        .setItems(new String[]{"角色", "立方体", "球体", "圆柱体", "圆锥", "环状体", "棱锥"},
                                (dialog, index) -> add(new String[]{"character", "box", "sphere",
                                        "cylinder", "cone", "torus", "pyramid"}[index]))
                        .show();
                return;
            case "objects": objects(); return;
            case "properties": properties(); return;
            case "camera": cameras(); return;
            case "pose": poses(); return;
            case "undo":
            case "redo":
                // Undo and redo are mirror moves. For example, with undo [A, B] and current scene
                // C, undo pushes C onto redo and restores B. selected is left as it is; if its
                // object is gone, selectedObject() returns null.
                ArrayDeque<String> source = tag.equals("undo") ? undo : redo;
                ArrayDeque<String> target = tag.equals("undo") ? redo : undo;
                if (source.isEmpty()) return;
                target.addLast(scene.toString());
                try {
                    scene = new JSONObject(source.removeLast());
                } catch (Exception error) {
                    // Keep the current scene if the checkpoint cannot be read.
                }
                save();
                break;
            case "reset":
                yaw = 35; pitch = 24; distance = 4.5f;
                targetX = 0; targetY = 1; targetZ = 0; cameraView = false;
                break;
            case "play":
                // Toggles playback and relabels the dock button found by its tag. Pending ticks
                // are removed before posting so two loops never run at once.
                playing = !playing;
                TextView play = findViewWithTag("director-play");
                if (play != null) {
                    play.setText(playing ? "暂停" : "播放");
                    play.setContentDescription(playing ? "暂停动作" : "播放动作");
                }
                removeCallbacks(animation);
                if (playing) post(animation);
                return;
            default:
                mode = tag; updateLabel(); return;
        }
        renderScene();
    }

    /**
     * Persistence point after edits: writes the scene into the owner's project under
     * "nativeDirectorProject" and notifies the owner. Does nothing while the owner has no
     * document.
     */
    public final void save() {
        if (model.doc == null) return;
        CanvasDocument.put(model.doc.project, "nativeDirectorProject", CanvasDocument.copy(scene));
        model.changed();
    }

    /**
     * Publishes what the GL thread needs: a scene snapshot, the camera eye and target, the field
     * of view and the selection. The default is the orbit camera with the scene's "fov" or 45. In
     * camera view, the saved camera whose id equals activeCameraId supplies eye, target and fov;
     * if none matches, the orbit camera stays.
     */
    public final void renderScene() {
        if (surface == null) return;
        JSONObject snapshot = CanvasDocument.copy(scene);
        renderer.fov = (float) scene.optJSONObject("scene").optDouble("fov", 45);
        float[] eye = eye();
        float[] target = {targetX, targetY, targetZ};
        if (cameraView) {
            JSONArray cameras = scene.optJSONArray("cameras");
            for (int i = 0; i < cameras.length(); i += 1) {
                JSONObject camera = cameras.optJSONObject(i);
                if (camera.optString("id").equals(scene.optString("activeCameraId"))) {
                    JSONArray position = camera.optJSONObject("transform").optJSONArray("position");
                    JSONArray lookAt = camera.optJSONArray("target");
                    for (int axis = 0; axis < 3; axis += 1) {
                        eye[axis] = (float) position.optDouble(axis);
                        target[axis] = (float) lookAt.optDouble(axis);
                    }
                    renderer.fov = (float) camera.optDouble("fov", 45);
                }
            }
        }
        renderer.scene = snapshot;
        renderer.eye = eye;
        renderer.target = target;
        renderer.selected = selected;
        surface.requestRender();
    }

    /**
     * Orbit camera position in spherical coordinates around the target. With yaw 35, pitch 24,
     * distance 4.5 and target (0, 1, 0), the eye is about (2.36, 2.83, 3.37).
     */
    public final float[] eye() {
        double y = Math.toRadians(yaw), p = Math.toRadians(pitch);
        return new float[]{targetX + (float) (distance * Math.sin(y) * Math.cos(p)),
                           targetY + (float) (distance * Math.sin(p)),
                           targetZ + (float) (distance * Math.cos(y) * Math.cos(p))};
    }

    /**
     * Linear search returning the first object whose id equals selected, or null when the
     * selection is empty or no longer in the scene.
     */
    public final JSONObject selectedObject() {
        JSONArray objects = scene.optJSONArray("objects");
        for (int i = 0; i < objects.length(); i += 1) {
            if (objects.optJSONObject(i).optString("id").equals(selected)) {
                return objects.optJSONObject(i);
            }
        }
        return null;
    }

    /**
     * Shows a usage hint when nothing is selected, otherwise the object's name and current drag
     * mode. Tapping this label opens the object list.
     */
    public final void updateLabel() {
        if (selectedLabel == null) return;
        JSONObject item = selectedObject();
        selectedLabel.setText(item == null ? "点击选择对象 · 拖动环绕 · 双指缩放"
                                           : item.optString("name") + " · " + (mode.equals("translate") ? "移动"
                                                 : mode.equals("rotate") ? "旋转"
                                                 : mode.equals("scale") ? "缩放" : "环绕"));
    }

    /**
     * Saves the current scene as an undo step, drops the oldest once more than 40 are held, and
     * clears redo because a new edit starts a new branch.
     */
    public final void checkpoint() {
        undo.addLast(scene.toString());
        while (undo.size() > 40) undo.removeFirst();
        redo.clear();
    }

    /**
     * Turns the checked JSONException from JSONArray.put(int, double), which rejects NaN and
     * infinite values, into an unchecked exception so lambdas and gesture code can call it.
     */
    public static void set(JSONArray values, int index, double value) {
        try {
            values.put(index, value);
        } catch (Exception error) {
            throw new IllegalArgumentException(error);
        }
    }

    /**
     * Builds a three-number JSON array used for positions, rotations, scales and camera targets.
     */
    public static JSONArray vec(double x, double y, double z) {
        return new JSONArray(Arrays.asList(x, y, z));
    }

    /**
     * Adds a character or a primitive prop and selects it. The count is read before the append, so
     * with two objects present the new one is numbered 3 and placed at x 1.6, lining new objects
     * up along x. Every object gets a mannequin rig entry, even props.
     */
    public final void add(String type) {
        checkpoint();
        JSONArray objects = scene.optJSONArray("objects");
        String id = CanvasDocument.id();
        objects.put(CanvasDocument.object(
                "id", id, "name", (type.equals("character") ? "角色 " : type + " ") + (objects.length() + 1),
                "kind", type.equals("character") ? "character" : "prop",
                "geometryType", type,
                "visible", Boolean.TRUE, "locked", Boolean.FALSE,
                "color", type.equals("character") ? "#c6b9a7" : "#91a9b5",
                "transform", CanvasDocument.object(
                        "position", vec(objects.length() * .8, 0, 0),
                        "rotation", vec(0, 0, 0), "scale", vec(1, 1, 1)),
                "characterRig", CanvasDocument.object("rigType", "mannequin",
                        "controls", new JSONObject())
        ));
        selected = id;
        // During construction surface is still null, so saving, rendering and the label update are
        // skipped there.
        if (surface != null) {
            save();
            renderScene();
            updateLabel();
        }
    }

    /**
     * Opens joint sliders for the selected character. One checkpoint covers the whole dialog, so
     * all slider moves undo together.
     */
    public final void poses() {
        JSONObject item = selectedObject();
        if (item == null || !item.optString("kind").equals("character")) {
            model.status("请先选择一个角色。");
            return;
        }
        checkpoint();
        JSONObject rig = item.optJSONObject("characterRig");
        // Characters without a rig get an empty mannequin rig, so the sliders have a controls
        // object to write into.
        if (rig == null) {
            rig = CanvasDocument.object("rigType", "mannequin", "controls", new JSONObject());
            CanvasDocument.put(item, "characterRig", rig);
        }
        JSONObject controls = rig.optJSONObject("controls");
        LinearLayout sheet = ui.column();
        for (String part : new String[]{"leftArm", "rightArm", "leftLeg", "rightLeg", "head"}) {
            String label = part.equals("leftArm") ? "左臂" : part.equals("rightArm") ? "右臂"
                    : part.equals("leftLeg") ? "左腿" : part.equals("rightLeg") ? "右腿" : "头部";
            // Each slider spans -120..120 degrees and writes its joint angle straight into
            // controls, redrawing live; saving happens on slider release or on Done.
            slider(sheet, label, -120, 120, (float) controls.optDouble(part, 0),
                   value -> {
                       CanvasDocument.put(controls, part, value);
                       renderScene();
                   });
        }
        ScrollView scroll = new ScrollView(model.activity);
        scroll.addView(sheet);
        ui.dialog = new AlertDialog.Builder(model.activity).setTitle("角色动作").setView(scroll)
                .setPositiveButton("完成", (dialog, i) -> save())
                .setNeutralButton("T 字站姿", (dialog, i) -> {
                    // The T-pose button sets only the arm angles, leaving legs and head as they
                    // are.
                    CanvasDocument.put(controls, "leftArm", -90);
                    CanvasDocument.put(controls, "rightArm", 90);
                    save();
                    renderScene();
                })
                .show();
    }

    /**
     * Lists every object; a filled dot marks visible ones and a hollow dot hidden ones. Choosing
     * one selects it and opens its properties.
     */
    public final void objects() {
        JSONArray objects = scene.optJSONArray("objects");
        String[] labels = new String[objects.length()];
        for (int i = 0; i < objects.length(); i += 1) {
            labels[i] = (objects.optJSONObject(i).optBoolean("visible", true) ? "● " : "○ ")
                    + objects.optJSONObject(i).optString("name");
        }
        ui.dialog = new AlertDialog.Builder(model.activity).setTitle("场景对象")
                .setItems(labels, (dialog, index) -> {
                    selected = objects.optJSONObject(index).optString("id");
                    updateLabel();
                    properties();
                    renderScene();
                })
                .show();
    }

    /**
     * Edits the selected object's name, transform and visibility, and offers duplicate and delete.
     * The checkpoint is taken when the dialog opens, so everything done in it undoes as one step.
     */
    public final void properties() {
        JSONObject item = selectedObject();
        if (item == null) return;
        checkpoint();
        LinearLayout sheet = ui.column();
        EditText name = ui.edit(item.optString("name"), "对象名称", false);
        sheet.addView(name);
        JSONObject transform = item.optJSONObject("transform");
        for (String section : new String[]{"position", "rotation", "scale"}) {
            sheet.addView(ui.text(section.equals("position") ? "位置" : section.equals("rotation") ? "旋转" : "缩放", 14, true));
            JSONArray values = transform.optJSONArray(section);
            for (int axis = 0; axis < 3; axis += 1) {
                // Slider ranges: position -10..10, rotation -180..180 degrees (stored as radians),
                // and scale 0.1..4. Values outside a range only pin the slider at its end until
                // moved.
                float min = section.equals("scale") ? 0.1f : section.equals("rotation") ? -180 : -10;
                float max = section.equals("scale") ? 4 : section.equals("rotation") ? 180 : 10;
                float display = (float) values.optDouble(axis);
                if (section.equals("rotation")) display = (float) Math.toDegrees(display);
                // A copy of the loop index that the slider lambda can capture.
                int index = axis;
                slider(sheet, new String[]{"X", "Y", "Z"}[axis], min, max, display,
                       value -> {
                           set(values, index, section.equals("rotation") ? Math.toRadians(value) : value);
                           renderScene();
                       });
            }
        }
        sheet.addView(ui.button(item.optBoolean("visible", true) ? "隐藏对象" : "显示对象",
                                "director-visibility", () -> {
            CanvasDocument.put(item, "visible", !item.optBoolean("visible", true));
            save();
            renderScene();
        }));
        sheet.addView(ui.button("复制对象", "director-duplicate", () -> {
            // The duplicate gets a fresh id, a name suffix and a +1 offset on x so it is not
            // hidden inside the original; it becomes the selection.
            JSONObject copy = CanvasDocument.copy(item);
            CanvasDocument.put(copy, "id", CanvasDocument.id());
            CanvasDocument.put(copy, "name", item.optString("name") + " 副本");
            JSONArray position = copy.optJSONObject("transform").optJSONArray("position");
            set(position, 0, position.optDouble(0) + 1);
            scene.optJSONArray("objects").put(copy);
            selected = copy.optString("id");
            save();
            renderScene();
            ui.dialog.dismiss();
        }));
        ScrollView scroll = new ScrollView(model.activity);
        scroll.addView(sheet);
        ui.dialog = new AlertDialog.Builder(model.activity).setTitle("对象属性").setView(scroll)
                .setNegativeButton("删除", (dialog, index) -> {
                    // Deletes by rebuilding the objects array without the selected id, then clears
                    // the selection.
                    JSONArray kept = new JSONArray();
                    JSONArray objects = scene.optJSONArray("objects");
                    for (int i = 0; i < objects.length(); i += 1) {
                        if (!objects.optJSONObject(i).optString("id").equals(selected)) kept.put(objects.optJSONObject(i));
                    }
                    CanvasDocument.put(scene, "objects", kept);
                    selected = "";
                    save();
                    renderScene();
                    updateLabel();
                })
                .setPositiveButton("完成", (dialog, index) -> {
                    CanvasDocument.put(item, "name", name.getText().toString());
                    save(); updateLabel();
                })
                .show();
    }

    /**
     * Row 0 stores the current orbit camera as a new saved camera and makes it active without
     * switching the view. Later rows activate camera index-1 and switch to camera view.
     */
    public final void cameras() {
        JSONArray cameras = scene.optJSONArray("cameras");
        ArrayList<String> labels = new ArrayList<>();
        labels.add("保存当前视角为机位");
        for (int i = 0; i < cameras.length(); i += 1) labels.add(cameras.optJSONObject(i).optString("name"));
        ui.dialog = new AlertDialog.Builder(model.activity).setTitle("机位")
                .setItems(labels.toArray(new String[0]), (dialog, index) -> {
                    if (index == 0) {
                        checkpoint();
                        float[] eye = eye();
                        JSONObject camera = CanvasDocument.object(
                                "id", CanvasDocument.id(), "name", "机位 " + (cameras.length() + 1),
                                "fov", 45, "transform", CanvasDocument.object(
                                        "position", vec(eye[0], eye[1], eye[2]),
                                        "rotation", vec(0, 0, 0), "scale", vec(1, 1, 1)),
                                "target", vec(targetX, targetY, targetZ)
                        );
                        cameras.put(camera);
                        CanvasDocument.put(scene, "activeCameraId", camera.optString("id"));
                        save();
                    } else {
                        // The label list starts with the extra "save" row, so dialog index n
                        // refers to camera n-1.
                        CanvasDocument.put(scene, "activeCameraId", cameras.optJSONObject(index - 1).optString("id"));
                        cameraView = true;
                        save();
                        renderScene();
                    }
                })
                .show();
    }

    /**
     * Scene-wide settings: ground toggle, background palette and field of view. A checkpoint is
     * taken when the dialog opens, so the changes undo together.
     */
    public final void sceneSettings() {
        LinearLayout sheet = ui.column();
        checkpoint();
        JSONObject environment = scene.optJSONObject("scene");
        sheet.addView(ui.button("切换地面", "director-ground", () -> {
            CanvasDocument.put(environment, "showGround", !environment.optBoolean("showGround", true));
            renderScene();
            save();
        }));
        ui.choice(sheet, "背景色", "director-background", new String[]{"#e7e5df", "#181715", "#dbeafe", "#dce8db", "#ffffff"},
                  environment.optString("backgroundColor", "#e7e5df"), color -> {
                      CanvasDocument.put(environment, "backgroundColor", color);
                      save();
                      renderScene();
                  });
        // Sets the renderer's fov at once and stores it as the scene's "fov", which renderScene()
        // reads back. The slider saves on release like every slider here.
        slider(sheet, "镜头视野", 20, 90, renderer.fov, value -> {
            renderer.fov = value;
            CanvasDocument.put(environment, "fov", value);
            renderScene();
        });
        ui.dialog = new AlertDialog.Builder(model.activity).setTitle("场景设置").setView(sheet).setPositiveButton("完成", null).show();
    }

    /**
     * pause() and resume() are idempotent through running. pause() stops the tick loop and the GL
     * thread; resume() restarts them and restarts playback if it was on.
     */
    public final void pause() {
        if (!running) return;
        running = false;
        removeCallbacks(animation);
        if (surface != null) surface.onPause();
    }

    public final void resume() {
        if (running) return;
        running = true;
        surface.onResume();
        renderScene();
        if (playing) post(animation);
    }

    /**
     * Shows a status message in the top bar and as its tooltip, since the single-line label may be
     * cut off.
     */
    public final void status(String message) {
        if (statusLabel == null) return;
        statusLabel.setText(message);
        statusLabel.setTooltipText(message);
    }

    /**
     * Overflow menu. The "director-" prefix is stripped to get an action tag. "view" and
     * "camera-view" switch between the orbit and saved camera; everything else goes to action(),
     * where "scale" becomes the drag mode.
     */
    public final void moreTools() {
        ui.toolSheet("导演台工具", new String[][]{
                {"对象", "director-objects"}, {"缩放对象", "director-scale"},
                {"对象属性", "director-properties"}, {"角色动作", "director-pose"},
                {"机位", "director-camera"}, {"场景", "director-scene"},
                {"撤销", "director-undo"}, {"重做", "director-redo"},
                {"重置视角", "director-reset"}, {"导演视角", "director-view"},
                {"机位视角", "director-camera-view"}
        }, value -> {
            String tag = value.substring("director-".length());
            if (tag.equals("view") || tag.equals("camera-view")) {
                cameraView = tag.equals("camera-view");
                renderScene();
            } else {
                action(tag);
            }
        });
    }

    public final void capture() {
        // Record the active canvas generation and project so that a later
        // opening or another project does not receive the captured image.
        captureEpoch = model.epoch;
        captureProject = model.doc == null ? "" : model.doc.project.optString("id");
        model.status("正在导出三维画面…");
        // The flag is picked up by the next frame on the GL thread, which reads back the pixels
        // and calls captured().
        renderer.capture = true;
        surface.requestRender();
    }

    /**
     * Called on the GL thread with the captured bitmap. The recorded epoch and project are copied
     * first so a later capture cannot change what this one is checked against. PNG encoding and
     * Base64 run on the owner's decoder executor. The node is added on the UI thread.
     */
    public final void captured(Bitmap bitmap) {
        int epoch = captureEpoch;
        String project = captureProject;
        model.media.decoder.execute(() -> {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // The bitmap is recycled right after compression because only the encoded bytes are
            // used from here on.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            bitmap.recycle();
            String url = "data:image/png;base64,"
                    + Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
            model.activity.runOnUiThread(() -> {
                // The image is dropped if the document was closed, the canvas generation changed,
                // or a different project is now open.
                if (model.doc == null || model.epoch != epoch
                        || !model.doc.project.optString("id").equals(project)) {
                    return;
                }
                JSONObject node = model.addNode("image");
                CanvasDocument.put(node, "title", "导演台画面");
                CanvasDocument.put(model.doc.meta(node), "content", url);
                CanvasDocument.put(model.doc.meta(node), "status", "success");
                CanvasDocument.put(model.doc.meta(node), "mimeType", "image/png");
                model.changed();
                model.status("已导出到画布");
            });
        });
    }

    /**
     * Hides or shows both toolbars and relabels the focus button, which itself stays visible so
     * the mode can be turned off.
     */
    public final void setFocusMode(boolean enabled) {
        focusMode = enabled;
        topControls.setVisibility(enabled ? GONE : VISIBLE);
        dockControls.setVisibility(enabled ? GONE : VISIBLE);
        focusButton.setText(enabled ? "工具" : "⛶");
        focusButton.setContentDescription(enabled ? "显示导演台工具" : "隐藏导演台工具");
    }

    /**
     * Adds a labelled SeekBar that maps progress 0..1000 linearly onto min..max. For example, with
     * -120..120, progress 750 gives 60. SeekBar clamps the initial value into range.
     */
    public final void slider(LinearLayout sheet, String label, final float min, final float max,
                float initial, Consumer<Float> change) {
        android.widget.TextView text = ui.text(label + "  " + String.format(Locale.ROOT, "%.2f", initial), 13, false);
        sheet.addView(text);
        SeekBar bar = new SeekBar(model.activity);
        bar.setMax(1000);
        bar.setProgress(Math.round((initial - min) / (max - min) * 1000));
        bar.setContentDescription(label);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags call back, so setting the initial progress does not write to the
                // scene.
                if (fromUser) {
                    float value = min + (max - min) * progress / 1000f;
                    text.setText(label + "  " + String.format(Locale.ROOT, "%.2f", value));
                    change.accept(value);
                }
            }

            @Override public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // Saves once when the finger lifts, not on every step, while the callback keeps the
            // scene and view updated during the drag.
            @Override public void onStopTrackingTouch(SeekBar seekBar) {
                save();
            }
        });
        sheet.addView(bar, new LinearLayout.LayoutParams(-1, ui.dp(42)));
    }
}
