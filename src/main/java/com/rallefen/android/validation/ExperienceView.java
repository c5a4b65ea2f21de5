/*
 * Runs a touch-driven, chaptered experience as one custom Android view: chapter 0 asks the user to
 * draw a zero, chapters 1 to 4 advance by scrolling and a tap-and-hold button, and chapter 5 is a
 * pannable, zoomable map of buildings with a direction pad, joystick and intent bar. Each onDraw
 * frame advances timers, lets ExperienceState update, runs pending chapter jumps and gate
 * transitions, and animates XP. It then sends a NativeSceneView.Frame to the renderer when one is
 * attached and paints Canvas overlays on top. Every draw helper registers tap rectangles in
 * targets, which is cleared at the start of each frame, and onTouchEvent resolves taps against the
 * rectangles of the latest frame. The shared paint and rect are overwritten by each helper, and
 * save/restore carry progress across a Bundle.
 */
package com.rallefen.android.validation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.StaticLayout;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ExperienceView extends View {
    /**
     * Holds chapter, progress, hold value, pan, zoom, selection and menu flags; both onDraw and
     * onTouchEvent read and change it, and save/restore copy it field by field.
     */
    final ExperienceState state = new ExperienceState();
    /**
     * Receives each chapter-0 stroke point in -1..1 coordinates with y pointing up; sampleZero
     * starts the first transition when add returns true.
     */
    final ZeroGesture zero = new ZeroGesture();
    /**
     * Supplies the chapter-5 camera pan, tilt, activity and halfHeight, which drawMap uses to
     * project labels and onDraw passes to the renderer.
     */
    final MapMotion mapMotion = new MapMotion();
    /**
     * Single paint reused by every helper; each helper calls resetPaint first so a shader, alpha
     * or stroke style left by the previous helper cannot leak into its own drawing.
     */
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * mono falls back to the system monospace face when its asset cannot be loaded, and resetPaint
     * makes it the default face for all plain text.
     */
    final Typeface sans;
    final Typeface serif;
    final Typeface menuCjk;
    final Typeface mono;
    final Typeface code;
    final Typeface flex;
    /**
     * Bitmap cache for UI images: get returns null until an image is loaded, request queues the
     * load, and the constructor's callback redraws once it arrives.
     */
    final FrameStore frames;
    final SceneAudio audio;
    final DeviceMotion motion;
    final HoldHaptics holdHaptics;
    final Path trail = new Path();
    /**
     * Non-central entries of reference/buildings.json in file order; cycleBuilding walks this
     * order and each hit box is rebuilt by drawMap every frame.
     */
    final ArrayList<Building> buildings = new ArrayList<>();
    /**
     * Helpers overwrite it freely, so a caller must finish with its value before calling another
     * helper that sets it.
     */
    final RectF rect = new RectF();  // 复用的临时矩形
    /**
     * Native renderer, or null for Canvas only; while it is null the waits on renderedClip and
     * renderedOrientation pass at once.
     */
    NativeSceneView graphics;

    /**
     * Label positions are normalised; selectBuilding and drawMap scale labelX by 20 and labelY by
     * 10 to reach map units.
     */
    public static final class Building {
        /**
         * labelAspect is label height over width, and rotation is in radians because drawMap
         * passes it straight to cos and sin.
         */
        int index; String id, title, description, entry, kind; boolean disabled; float x,y,labelX,labelY,width,labelAspect=0.35f,rotation; final RectF hit = new RectF();
    }
    /**
     * Timers in seconds advanced by onDraw; cancelAge -1 means no hold rewind is running, and
     * holdShownAt -1 means the hold button has not appeared yet.
     */
    float chapterElapsed, sceneTime, travel, cancelFrom, cancelAge = -1, transitionTime, dragSpeed, idleTime, menuExpansion, joystickX, joystickY, holdButtonAlpha = 1, holdShownAt = -1, xpStarted, xpFrom, xpTarget, xpValue;
    /**
     * Display-cutout insets in pixels, reset to zero by the insets listener before each update.
     */
    int safeTop, safeBottom, safeLeft, safeRight;
    /**
     * Bitmask of chapters already counted into the XP target; onDraw starts a count-up whenever it
     * differs from the visited mask it computes.
     */
    int creditedChapters;
    /**
     * Id of the finger being tracked; moves and taps are ignored while it is INVALID_POINTER_ID.
     */
    int pointer = MotionEvent.INVALID_POINTER_ID;
    /**
     * Number of quarter steps of hold progress that have already fired a haptic tick.
     */
    int holdHapticStep;
    boolean catalogSynced;
    boolean closed;
    boolean paused;
    boolean down;
    boolean joystickActive;
    /**
     * Zero means the next frame counts no elapsed time, which is why pause, resume, orientation
     * changes and restart reset it.
     */
    long lastTime;
    long lastAccessibility;
    long dragAt;
    long transitionAt;
    /**
     * Start of the opening sweep animation; finger release in chapter 0 and restartNarrative reset
     * it so the sweep starts over.
     */
    long born = SystemClock.uptimeMillis();
    /**
     * -1 means no gate transition, and transitionSeconds is then zero for every chapter.
     */
    int previousChapter = -1;
    float previousProgress;
    Shader gradient;
    Shader openingSweep, openingRing, openingComposite;
    Bitmap lastFrame;
    String lastOrientation = "";
    final Matrix sweepRotation = new Matrix();
    /**
     * Chapter-0 stroke points as {x/width, y/height, sceneTime}; sampleZero keeps at most 1000 of
     * them.
     */
    final ArrayList<float[]> drawn = new ArrayList<>();
    float width, height;
    float lastX, lastY;
    float downX, downY;
    String assetError = "";
    /**
     * Insertion-ordered so targetAt can let the last-registered rectangle win; it is rebuilt on
     * every frame.
     */
    final LinkedHashMap<RectF, Runnable> targets = new LinkedHashMap<>();
    /**
     * Pixels per dp, multiplied into every layout size in this view.
     */
    float density;

    /**
     * Loads fonts and services, parses the building list, restores a saved Bundle, and installs
     * the inset listener; nothing is drawn until the first onDraw.
     */
    public ExperienceView(Context context, Bundle saved) {
        super(context);
        setFocusable(true);
        setClickable(true);
        density = getResources().getDisplayMetrics().density;
        Typeface loadedMono;
        // Only this font load has a fallback.
        try { loadedMono = Typeface.createFromAsset(context.getAssets(), "fonts/PPSupplyMono-Regular.otf"); } catch (Exception ignored) { loadedMono = Typeface.MONOSPACE; }
        mono = loadedMono;
        sans = Typeface.createFromAsset(context.getAssets(), "fonts/PPSupplySans-Regular.otf");
        // The builder names the system serif family as fallback for glyphs the bundled font lacks.
        serif = new Typeface.Builder(context.getAssets(), "fonts/STKBureau-SerifBook.otf").setFallback("serif").build();
        // Menu labels prefer the system Noto Serif CJK font when it exists;
        // otherwise they keep the bundled serif.
        Typeface system = serif;
        try {
            File noto = new File("/system/fonts/NotoSerifCJK-Regular.ttc");
            if (noto.isFile()) system = Typeface.createFromFile(noto);
        } catch (RuntimeException ignored) {}
        menuCjk = system;
        code = Typeface.createFromAsset(context.getAssets(), "fonts/google/pxihyogzv91QhV44Z_GQBHsGf5PuckJMZfIVTPZaiXEp_ht12EVEHsN1sCQNcmTVsw.ttf");
        Typeface headlineFont = Typeface.createFromAsset(context.getAssets(), "fonts/google/t5sJIQcYNIWbFgDgAAzZ34auoVyXkJCOvp3SFWJbN5hF8Ju1x6sKCyp0l9sI40swNJwInycYAJzz0m7kJ4qFQOJBOjLvDSndo0SKMpKSTzwliVdHAy4bxTDHg_ugnAakp_mbycs.ttf");
        // From API 28 the headline face is built at weight 800, not italic; older versions keep
        // the face at normal style.
        flex = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? Typeface.create(headlineFont, 800, false) : Typeface.create(headlineFont, Typeface.NORMAL);
        // Callback fired when a requested bitmap is ready; the closed check stops redraws after
        // close.
        frames = new FrameStore(context.getAssets(), () -> { if (!closed) postInvalidateOnAnimation(); });
        audio = new SceneAudio(context.getAssets());
        motion = new DeviceMotion(context);
        holdHaptics = new HoldHaptics(context);
        Log.i("AOE-Native", "Motion source: " + motion.source);
        // Parsing stops at the first failing entry, so buildings read before the failure stay in
        // the list.
        try (InputStream stream = context.getAssets().open("reference/buildings.json")) {
            JSONArray entries = new JSONArray(new String(NativeGlesRenderer.read(stream), StandardCharsets.UTF_8));
            for (int position = 0; position < entries.length(); position++) {
                JSONObject entry = entries.getJSONObject(position);
                // Central entries get no label, hit box or tap target.
                if (entry.optBoolean("central")) continue;
                Building building = new Building();
                // Title prefers the "chinese" field, then "name", then an empty string.
                building.index = position; building.id = entry.getString("id"); building.title = entry.optString("chinese", entry.optString("name"));
                building.description = entry.optString("panelDescription", entry.optString("description"));
                building.entry = entry.optString("entryPath"); building.kind = entry.optString("kind");
                // An empty entryPath also disables the building, so selectBuilding and
                // cycleBuilding skip it.
                building.disabled = entry.optBoolean("disabled") || building.entry.isEmpty();
                building.rotation = (float)entry.optDouble("rotation"); building.x = (float)entry.optDouble("x"); building.y = (float)entry.optDouble("y");
                // Labels default to the building position, and width defaults to .05.
                building.labelX = (float)entry.optDouble("labelX", building.x); building.labelY = (float)entry.optDouble("labelY", building.y); building.width = (float)entry.optDouble("width",.05);
                // Height over width of the label image; for example 70 over 200 gives .35, and a
                // missing or zero width is raised to 1 so the division never reaches zero.
                building.labelAspect = (float)entry.optDouble("labelPixelHeight",.35)/Math.max(1,(float)entry.optDouble("labelPixelWidth",1));
                buildings.add(building);
            }
        } catch (Exception exception) { assetError = exception.getMessage(); Log.e("AOE-Native", "Asset directory unavailable", exception); }
        // Restore runs before the next line so a saved sound preference reaches the audio service.
        if (saved != null) restore(saved);
        audio.enabled = state.sound;
        // All insets are zeroed first, so before API 28 or without a cutout they stay zero.
        setOnApplyWindowInsetsListener((unusedView, insets) -> {
            safeTop = safeBottom = safeLeft = safeRight = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && insets.getDisplayCutout() != null) {
                DisplayCutout cutout = insets.getDisplayCutout(); safeTop = cutout.getSafeInsetTop(); safeBottom = cutout.getSafeInsetBottom(); safeLeft = cutout.getSafeInsetLeft(); safeRight = cutout.getSafeInsetRight();
            }
            invalidate(); return insets;
        });
    }

    /**
     * Matches catalog entries to buildings by id; ids not found are ignored, and a missing title
     * or description keeps the current text. entryPath defaults to empty here, so a catalog entry
     * without it disables the building. If getString finds no id it throws, leaving earlier
     * entries applied and catalogSynced false.
     */
    public final void applyCatalog(JSONArray catalog) throws JSONException {
        for (int position = 0; position < catalog.length(); position++) {
            JSONObject entry = catalog.getJSONObject(position);
            for (Building building : buildings) {
                if (building.id.equals(entry.getString("id"))) {
                    building.title = entry.optString("chinese", building.title);
                    building.description = entry.optString("panelDescription", building.description);
                    building.entry = entry.optString("entryPath", "");
                    building.disabled = building.entry.isEmpty();
                }
            }
        }
        catalogSynced = true;
        invalidate();
    }

    /**
     * Closes the innermost open layer in the order chapter picker, menu, building panel; returns
     * false when none is open so the caller can handle back itself.
     */
    public final boolean back() {
        if (chapterMenu) { chapterMenu = false; return true; }
        if (state.menu) { state.menu = false; return true; }
        if (!state.selected.isEmpty()) { state.selected = ""; return true; }
        return false;
    }

    /**
     * True only while the current chapter pair has a timed gate and its time has not run out; for
     * example 1 to 2 lasts 3 s, so transitionTime 1.2 is still in transition.
     */
    public final boolean inTransition() { return transitionSeconds() > 0 && transitionTime < transitionSeconds(); }
    /**
     * During a gate the HUD keeps the outgoing chapter, so colours and progress belong to the
     * scene still on screen.
     */
    public final int displayChapter() { return inTransition() ? previousChapter : state.chapter; }
    /**
     * Records where the transition started and clears per-chapter timers, hold feedback and touch
     * flags so nothing carries into the new scene. Entering the map also resets mapMotion so its
     * camera setup runs again, and the new chapter is announced for accessibility.
     */
    public final void beginTransition(int from, float fromProgress) {
        previousChapter = from; previousProgress = fromProgress; transitionAt = SystemClock.uptimeMillis(); transitionTime = 0;
        chapterElapsed = 0; cancelAge = -1; holdShownAt = -1; holdButtonAlpha = 1; idleTime = 0; if (state.chapter == 5) { mapMotion.initialized = false; mapMotion.entryTime = 0; mapMotion.stop(); } lastFrame = null; holdHaptics.cancel(); down = false; holdTouch = false; state.cancelHold(); announceForAccessibility(state.chapter == 5 ? "AOE 大地图" : "第 " + state.chapter + " 章");
    }

    /**
     * Stretches the image over the whole view; alpha runs 0 to 1 and is put back to opaque
     * afterwards.
     */
    public final void bitmap(Canvas c, Bitmap image, float alpha) {
        if (image == null) return;
        resetPaint(); paint.setAlpha(Math.round(alpha * 255)); rect.set(0, 0, width, height); c.drawBitmap(image, null, rect, paint); paint.setAlpha(255);
    }

    public final float dp(float value) { return value * density; }

    // Layout shared by the map's direction pad, joystick and intent bar.
    public final MapControlsLayout controlsLayout() {
        // A new layout is built on every call, so it always follows the current size, insets and
        // menu animation.
        return new MapControlsLayout(width, height, density, safeLeft, safeRight, safeBottom, menuExpansion);
    }
    /**
     * Pixels per map unit. Once the map camera is set up, the view height shows 2 × halfHeight
     * units; otherwise zoom 1 shows 10 units, so height 1000 at zoom 1 gives 100.
     */
    public final float mapScale() {
        if (state.chapter == 5 && mapMotion.initialized) return height / (mapMotion.halfHeight * 2f);
        return state.zoom * (height / 10f);
    }
    /**
     * Centres panX on screen; for example width 800, panX 2, x 3 and scale 100 give 400 + 100 =
     * 500.
     */
    public final float mapX(float cartesianX) { return width/2f + (cartesianX - state.panX) * mapScale(); }
    /**
     * The sign flip makes map y point up while screen y points down.
     */
    public final float mapY(float cartesianY) { return height/2f - (cartesianY - state.panY) * mapScale(); }
    /**
     * Paints no buildings itself; it repeats the renderer's label projection so each label's
     * screen hit box and tap target match what is shown, then draws the controls.
     */
    public final void drawMap(Canvas c, long frame) {
        float[] matrix = new float[16];
        android.opengl.Matrix.setIdentityM(matrix, 0);
        // rotateM multiplies on the right, so points are scaled first, then rotated about z, then
        // x, then y.
        android.opengl.Matrix.rotateM(matrix, 0, (float) Math.toDegrees(mapMotion.tiltY), 0, 1, 0);
        android.opengl.Matrix.rotateM(matrix, 0, (float) Math.toDegrees(mapMotion.tiltX), 1, 0, 0);
        android.opengl.Matrix.rotateM(matrix, 0, (float) Math.toDegrees(mapMotion.tiltZ), 0, 0, 1);
        // The labels grow slightly with camera activity, from 1.02 at rest to 1.06 at full
        // activity.
        float displayScale = 1.02f + mapMotion.activity * .04f;
        android.opengl.Matrix.scaleM(matrix, 0, displayScale, displayScale, 1f);
        for (Building building : buildings) {
            // Label width in map units; a non-service building of width .05 gets .05 × 1.4 × 20 ×
            // 1.12 = 1.568.
            float face = building.width * 1.4f * 20f * (building.kind.equals("service") ? .9f : 1.12f);
            float hiddenHeight = face * building.labelAspect;
            float cosine = (float) Math.cos(building.rotation), sine = (float) Math.sin(building.rotation);
            // With a 22° half-angle, the camera distance makes halfHeight fill half the view; at
            // eyeZ 0 perspective reduces to height / (2 × halfHeight), the same scale mapScale
            // returns.
            float projectionDistance = mapMotion.halfHeight / (float) Math.tan(Math.toRadians(22.0));
            float viewScale = height / 2f / (float) Math.tan(Math.toRadians(22.0));
            // Starting inverted lets the min and max over the four corners form the bounding box.
            building.hit.set(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY);
            // Project the label's four corners to get its on-screen hit box.
            for (int corner = 0; corner < 4; corner++) {
                // Even corners lie on the left edge and the first two on the lower edge, which
                // covers all four combinations.
                float localX = ((corner % 2 == 0 ? -1 : 1) * face) / 2f;
                float localY = ((corner < 2 ? -1 : 1) * hiddenHeight) / 2f;
                // Rotates the corner by the building's rotation, then moves it to the label centre
                // in map units.
                float worldX = building.labelX * 20f + localX * cosine - localY * sine;
                float worldY = building.labelY * 10f + localX * sine + localY * cosine;
                // Only the 3×3 rotation and scale part of the matrix is applied, and every corner
                // uses a fixed z of .04.
                float eyeX = matrix[0] * worldX + matrix[4] * worldY + matrix[8] * .04f;
                float eyeY = matrix[1] * worldX + matrix[5] * worldY + matrix[9] * .04f;
                float eyeZ = matrix[2] * worldX + matrix[6] * worldY + matrix[10] * .04f;
                float perspective = viewScale / (projectionDistance - eyeZ);
                // The camera pan is removed before the perspective scale, and y is flipped back to
                // screen direction.
                float screenX = width / 2f + (eyeX - mapMotion.panX) * perspective;
                float screenY = height / 2f - (eyeY - mapMotion.panY) * perspective;
                building.hit.left = Math.min(building.hit.left, screenX); building.hit.right = Math.max(building.hit.right, screenX);
                building.hit.top = Math.min(building.hit.top, screenY); building.hit.bottom = Math.max(building.hit.bottom, screenY);
            }
            // Only enabled labels that overlap the view get a target, and the box is copied
            // because hit is changed again next frame.
            if (!building.disabled && building.hit.right > 0 && building.hit.left < width && building.hit.bottom > 0 && building.hit.top < height) targets.put(new RectF(building.hit), () -> selectBuilding(building));
        }
        drawMapControls(c);
    }
    /**
     * Shows nothing while a building panel is open, and only the intent bar while the menu is
     * opening or closing. Otherwise the four pad buttons sit one unit away from the pad centre,
     * and the joystick appears only in landscape.
     */
    public final void drawMapControls(Canvas c) {
        if (!state.selected.isEmpty()) return;
        if (menuExpansion > 0) { drawIntentBar(c); return; }
        MapControlsLayout layout = controlsLayout();
        float unit = layout.unit;
        float buttonRadius = unit / 2f;
        float x = layout.padX;
        float y = layout.padY;
        button(c, x, y - unit, buttonRadius, "+", this::zoomIn);
        button(c, x, y + unit, buttonRadius, "−", this::zoomOut);
        button(c, x - unit, y, buttonRadius, "◀", this::cycleBuildingBack);
        button(c, x + unit, y, buttonRadius, "▶", this::cycleBuildingForward);
        // Landscape only, matching inJoystick and glassBoxes.
        if (width > height) {
            float joystickRadius = layout.radius;
            float positionX = layout.joystickX;
            float positionY = layout.joystickY;
            resetPaint(); paint.setColor(0x330F0F0F); c.drawCircle(positionX, positionY, joystickRadius, paint);
            float knobRadius = layout.knob;
            float maxTravel = joystickRadius - knobRadius;
            // joystickX and joystickY are in -1..1, so full deflection moves the knob to the
            // ring's inner edge.
            float knobX = positionX + joystickX * maxTravel;
            float knobY = positionY + joystickY * maxTravel;
            paint.setAlpha(255); paint.setShader(new LinearGradient(knobX, knobY - knobRadius, knobX, knobY + knobRadius, 0x66363636, 0x990A0A0A, Shader.TileMode.CLAMP));
            c.drawCircle(knobX, knobY, knobRadius, paint); paint.setShader(null);
            // An empty action still blocks panning: onTouchEvent pans only when targetAt at the
            // press point returns null.
            targets.put(new RectF(positionX - joystickRadius, positionY - joystickRadius, positionX + joystickRadius, positionY + joystickRadius), () -> { });
        }
        drawIntentBar(c);
    }

    /**
     * Draws the bar as three tap zones: a menu button whose two lines turn into a cross as the
     * menu opens, a centre pill that opens the navigator, and a round icon that opens the account.
     */
    public final void drawIntentBar(Canvas c) {
        MapControlsLayout layout = controlsLayout();
        float left = layout.barLeft, right = layout.barRight, bottom = layout.barBottom;
        // Fixed 44 dp height, so each end button is a 22 dp-radius circle.
        float barHeight = 44 * density;
        float radius = barHeight / 2f;
        float centerY = bottom - radius;
        float barTop = centerY - radius;
        // The track reaches 4 dp below the bar; glassBoxes uses the same extent for its blur
        // panel.
        resetPaint(); paint.setColor(0x664E4E4E); rect.set(layout.trackLeft, layout.trackTop, layout.trackRight, bottom + 4*density); c.drawRoundRect(rect, 28*density, 28*density, paint);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(.7f*density); paint.setColor(0x55FFFFFF); c.drawRoundRect(rect, 28*density, 28*density, paint);
        paint.setStyle(Paint.Style.FILL); paint.setColor(0xFFF4F1E8); c.drawCircle(left + radius, centerY, radius, paint);
        // At menuExpansion .5 each line turns 22.5° and sits 2 dp from the centre line; at 1 they
        // cross at ±45°.
        paint.setColor(0xFF292828); paint.setStrokeWidth(1.5f*density); float angle = menuExpansion*45f;
        c.save(); c.rotate(angle, left+radius, centerY); c.drawLine(left+radius-7*density, centerY-4*density*(1f-menuExpansion), left+radius+7*density, centerY-4*density*(1f-menuExpansion), paint); c.restore();
        c.save(); c.rotate(-angle, left+radius, centerY); c.drawLine(left+radius-7*density, centerY+4*density*(1f-menuExpansion), left+radius+7*density, centerY+4*density*(1f-menuExpansion), paint); c.restore();
        // The target is the left square, one bar height wide.
        targets.put(new RectF(left, barTop, left+barHeight, bottom), this::toggleMenu);
        rect.set(left+barHeight+4*density, barTop, right-barHeight-4*density, bottom); paint.setColor(0xFF262424); c.drawRoundRect(rect, radius, radius, paint);
        textFont(c, "AOE 意图导航器", rect.centerX(), centerY+5*density, 15*density, 0xFFFFFFFF, Paint.Align.CENTER, sans); targets.put(new RectF(rect), this::openNavigatorPage);
        resetPaint(); paint.setShader(new RadialGradient(right-radius, centerY, radius, new int[]{0xFFB0FFDC, 0xFF3B9B72}, null, Shader.TileMode.CLAMP)); c.drawCircle(right-radius, centerY, radius, paint); paint.setShader(null);
        // Requested on every frame; until the image loads, get returns null and only the gradient
        // circle shows.
        Bitmap icon = frames.get("ui/zero_icon.jpg"); frames.request("ui/zero_icon.jpg");
        // Clips to the circle so the square image shows as a disc.
        if (icon != null) { Path clip = new Path(); clip.addCircle(right-radius, centerY, radius, Path.Direction.CW); c.save(); c.clipPath(clip); rect.set(right-barHeight, barTop, right, bottom); c.drawBitmap(icon, null, rect, paint); c.restore(); }
        targets.put(new RectF(right-barHeight, barTop, right, bottom), this::openAccountFromIntentBar);
    }

    /**
     * Looks up openNavigator when tapped, so a callback assigned after this frame still takes
     * effect.
     */
    private void openNavigatorPage() { openNavigator.run(); }
    private void openAccountFromIntentBar() { openAccount.run(); }

    /**
     * The map chapter has its own menu; other chapters get a dark panel near the top left with
     * three rows 46 dp apart.
     */
    public final void drawMenu(Canvas c) {
        if (state.chapter == 5) { drawMapMenu(c); return; }
        float top = state.chapter == 5 ? controlsLayout().menuTop : Math.max(58 * density, safeTop + 44 * density);
        resetPaint(); paint.setColor(0xBB101B15);
        rect.set(state.chapter == 5 ? controlsLayout().barLeft : safeLeft + 16*density, top, state.chapter == 5 ? controlsLayout().barRight : safeLeft + 220*density, top+156*density);
        c.drawRect(rect, paint);
        String[] labels = {"首页", "创始人来信", "Why AOE"};
        // Each row can be tapped from 24 dp above its baseline to 16 dp below it.
        for (int item = 0; item < 3; item++) { final int choice = item; float y=top+(32+item*46)*density; text(c, labels[item], rect.left+18*density, y, 14*density, 0xFFFFFFFF, Paint.Align.LEFT); targets.put(new RectF(rect.left, y-24*density, rect.right, y+16*density), () -> menuAction(choice)); }
    }

    /**
     * Closes the menu first; row 2 restarts from the opening, row 0 runs openHome, and row 1 shows
     * a toast.
     */
    private void menuAction(int item) {
        state.menu = false;
        if (item == 2) restartNarrative();
        else if (item == 0) openHome.run();
        else notice("请从首页导航查看创始人来信");
    }

    /**
     * Draws the three labels inside the intent bar's track above the bar, clipped to it and fading
     * with menuExpansion; at .5 the alpha is (int)(.5 × 232) = 116.
     */
    public final void drawMapMenu(Canvas c) {
        MapControlsLayout layout = controlsLayout();
        float top = layout.trackTop + 4 * density;
        float bottom = layout.barBottom - 44 * density;
        float rowHeight = (layout.menuHeight - 30 * density) / 3f;
        // drawMenu runs after the map and HUD, so clearing here leaves only the close button and
        // the rows tappable while the menu is open.
        if (state.menu) { targets.clear(); targets.put(new RectF(layout.barLeft, layout.barBottom - 44*density, layout.barLeft+44*density, layout.barBottom), () -> state.menu = false); }
        c.save(); c.clipRect(layout.trackLeft, top, layout.trackRight, bottom);
        String[] labels = {"首页", "创始人来信", "Why AOE"};
        for (int item = 0; item < 3; item++) {
            final int choice = item;
            // Rows split the menu height less 30 dp into three equal bands, and y is each band's
            // centre.
            float y = bottom - layout.menuHeight + 14 * density + (item + .5f) * rowHeight;
            textFont(c, labels[item], (layout.barLeft+layout.barRight)/2f, y+9*density, 28*density, ((int)(menuExpansion*232)<<24)|0xE8E6E7, Paint.Align.CENTER, item < 2 ? menuCjk : serif);
            // Rows respond only once the menu is open and more than 90% expanded.
            if (state.menu && menuExpansion > .9f) targets.put(new RectF(layout.barLeft, y-rowHeight/2f, layout.barRight, y+rowHeight/2f), () -> mapMenuAction(choice));
        }
        c.restore();
    }

    /**
     * Same mapping as menuAction: 2 restarts, 0 opens home, 1 shows a toast.
     */
    private void mapMenuAction(int item) {
        state.menu = false;
        if (item == 2) restartNarrative();
        else if (item == 0) openHome.run();
        else notice("请从首页导航查看创始人来信");
    }

    /** Chapter picker popup listing the four BZ stops. */
    public final void drawChapterMenu(Canvas c) {
        // Clears every target so only the picker rows respond; a tap elsewhere just closes the
        // picker in onTouchEvent.
        targets.clear();
        float panelWidth = 97.5625f*density, panelHeight = 142*density;
        // Placement has to match the popup glass in glassBoxes, which repeats these numbers.
        float left = width - safeRight - 20*density - panelWidth;
        float top = Math.max((width>height ? 39f : 54f)*density, safeTop + (width>height ? 33f : 48f)*density);
        rect.set(left, top, left+panelWidth, top+panelHeight); resetPaint(); paint.setColor(0x52000000); c.drawRoundRect(rect, 14*density, 14*density, paint);
        String[] labels = {"100 BZ", "75 BZ", "50 BZ", "25 BZ"};
        for (int item = 0; item < 4; item++) {
            float itemTop = top + (10 + item*31)*density;
            // Row i stands for chapter i + 1, and the current one gets a short bar on its left.
            if (item + 1 == state.chapter) { paint.setColor(0xF2FFFFFF); c.drawRoundRect(left+16*density, itemTop+13.5f*density, left+30*density, itemTop+15.5f*density, density, density, paint); }
            trackedText(c, labels[item], left+panelWidth-16*density, itemTop+19f*density, item + 1 == state.chapter ? 0xFFFFFFFF : 0xD9FFFFFF);
            final int chapter = item + 1; targets.put(new RectF(left, itemTop, left+panelWidth, itemTop+29*density), () -> selectChapter(chapter));
        }
    }

    private void openAccountFromHud() { openAccount.run(); }

    /**
     * Draws the hold button, its ripples, progress ring and label over the scene, or the scroll
     * hint when no hold is needed; nothing is drawn during a gate transition.
     */
    public final void drawNarrative(Canvas c, long frame) {
        if (inTransition()) return;
        if (!state.needsHold() || !state.holdVisible) {
            // Resetting here makes the fade-in start again the next time the button appears.
            holdShownAt = -1;
            // The scroll hint only appears after three idle seconds.
            if (idleTime > 3) drawScrollIndicator(c);
            return;
        }
        // The first frame that shows the button fixes its start time, and reveal then rises over
        // .4 s.
        if (holdShownAt < 0) holdShownAt = sceneTime;
        float y = holdCenterY(), radius = 44 * density;
        float reveal = ExperienceState.clamp((sceneTime - holdShownAt) / .4f, 0f, 1f);
        float intro = holdButtonAlpha * reveal;
        // Two ripples on a 2.8 s cycle, staggered by 1.4 s.
        for (int ripple = 0; ripple < 2; ripple++) {
            // For ripple 0 at .7 s the phase is .25, so the quartic ease-out gives a scale of
            // about 2.32 on its way from .85 to 3.0.
            float phase = ((sceneTime - holdShownAt + ripple * 1.4f) % 2.8f) / 2.8f;
            float scale = (1f - (float) Math.pow(1f - phase, 4f)) * 2.15f + .85f;
            // Alpha rises over the first 18% of the cycle and falls over the rest, up to 40% of
            // intro.
            float alpha = (phase < 0.18f ? phase / 0.18f : 1f - (phase - 0.18f) / 0.82f) * .4f * intro;
            resetPaint(); float rippleRadius = 1.3f * radius * scale; paint.setShader(new RadialGradient(width/2f, y, rippleRadius, new int[]{0x00FFFFFF, 0x00FFFFFF, ((int)(alpha*255)<<24)|0xFFFFFF, 0x00FFFFFF}, new float[]{0, .7f, .92f, 1}, Shader.TileMode.CLAMP));
            c.drawCircle(width / 2f, y, rippleRadius, paint);
        }
        // Core ring (44 dp) at up to 40% alpha.
        resetPaint(); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(density); paint.setColor((Math.round(102*reveal)<<24)|0xFFFFFF); c.drawCircle(width / 2f, y, radius, paint);
        // After release the ring shrinks from cancelFrom along a cubic over .3 s; cancelFrom .8 at
        // cancelAge .15 gives .8 × .5³ = .1.
        float progress = state.hold > 0 ? state.hold : (cancelAge >= 0 ? cancelFrom * (float) Math.pow(Math.max(0, 1 - cancelAge / .3f), 3) : 0);
        if (progress > 0) {
            paint.setColor(0xFFFFFFFF); paint.setStrokeWidth(4.3648f * density); float r = 50.1952f * density;
            // The arc starts at the top and runs clockwise.
            rect.set(width/2f-r, y-r, width/2f+r, y+r); c.drawArc(rect, -90, 360f * progress, false, paint);
        }
        // Soft outer glow, then the bright core.
        if (intro > 0) {
            resetPaint(); float glow = 134*density; paint.setShader(new RadialGradient(width/2f, y, glow, new int[]{0x66FFFFFF,0x55FFFFFF,0x00FFFFFF}, new float[]{0,.3f,1}, Shader.TileMode.CLAMP)); paint.setAlpha(Math.round(255*intro)); c.drawCircle(width/2f, y, glow, paint);
            paint.setShader(new RadialGradient(width/2f, y, radius, new int[]{0x00FFFFFF,0x00FFFFFF,0xFFFFFFFF,0xEBFFFFFF,0x52FFFFFF,0x00FFFFFF}, new float[]{0,.24f,.48f,.62f,.82f,1}, Shader.TileMode.CLAMP)); c.drawCircle(width/2f, y, radius, paint);
        }
        // The label follows reveal only, so it stays visible while holdButtonAlpha fades the glow
        // during a hold.
        float text = 24*density, gap = 26*density, alpha = reveal;
        int color = (Math.round(alpha*255)<<24)|0xffffff;
        // Chapter 3 shows one label; other chapters put TAP and HOLD on two lines centred on the
        // button.
        if (state.chapter == 3) {
            holdLabel(c, "按住连接", width / 2f + 66*density, y + text*.33f, text, color);
        } else {
            holdLabel(c, "TAP", width / 2f + 66*density, y - gap/2f + text*.33f, text, color);
            holdLabel(c, "HOLD", width / 2f + 66*density, y + gap/2f + text*.33f, text, color);
        }
        // The empty 74 dp target blocks scrolling from the button, and its radius matches the hold
        // hit test in onTouchEvent.
        targets.put(new RectF(width/2f-74*density, y-74*density, width/2f+74*density, y+74*density), () -> { });
    }

    public final void holdLabel(Canvas c, String label, float x, float y, float size, int color) {
        // The shadow is cleared so it does not spread to later draws.
        resetPaint(); paint.setTypeface(Typeface.create(mono, Typeface.BOLD)); paint.setTextSize(size); paint.setColor(color); paint.setShadowLayer(2*density, 0, density, 0xC0000000); c.drawText(label, x, y, paint); paint.clearShadowLayer();
    }

    /**
     * The drawing and the touch test both take the button centre from here.
     */
    public final float holdCenterY() { return height * .5f; }

    /**
     * Uses the hit boxes from the latest drawMap, including those of disabled buildings.
     */
    public final boolean onMapLabel(float x, float y) {
        for (Building building : buildings) if (building.hit.contains(x, y)) return true;
        return false;
    }

    /**
     * Counts each request and each tick that HoldHaptics accepts.
     */
    public final void lightHoldHaptic() {
        hapticRequests++;
        if (holdHaptics.tick(this)) hapticAccepted++;
    }

    /**
     * Animates a 4 s loop while no finger is down: for 2 s a bright arc grows around a ring from
     * the top, then for 2 s its tail catches up. A dot marks the arc's head, and the prompt text
     * stays visible throughout.
     */
    public final void drawOpening(Canvas c, long frame) {
        resetPaint();
        float raise = height * .2f;
        // At 1000 ms since born, reveal is .5, smooth is .5 and angle is π/2, so the head sits at
        // the bottom of the ring.
        float reveal = (frame - born) % 4000 / 2000f;
        float smooth = .5f * (1 - (float) Math.cos(Math.min(reveal, 1) * Math.PI));
        float angle = (float) Math.PI * smooth * 2 - (float) Math.PI / 2;
        if (!down) {
            // The arc grows during the first two seconds and closes during the next two.
            float exitReveal = reveal - 1;
            // exit eases from 0 to 1 in the second half, so at reveal 1.5 the span is (1 − .5) ×
            // 360 = 180°.
            float exit = exitReveal <= 0 ? 0 : .5f * (1 - (float) Math.cos(Math.min(1, exitReveal) * Math.PI));
            float span = Math.max(.0001f, (smooth - exit) * 360f);
            float tail = Math.min(1, span / 5f);
            // Transparent except the last span degrees before the head; the tail alpha shrinks
            // when the span drops below 5°.
            openingSweep = new SweepGradient(width/2f, height/2f, new int[]{0x00FFFFFF,0x00FFFFFF,(Math.round(tail*217)<<24)|0xFFFFFF}, new float[]{0, Math.max(1e-5f, 1-Math.max(5, span)/360f), 1});
            // Rotating the sweep puts its bright end at the head angle.
            sweepRotation.setRotate((float) Math.toDegrees(angle), width/2f, height/2f);
            openingSweep.setLocalMatrix(sweepRotation);
            // DST_IN keeps the sweep only where the ring gradient is opaque, turning the sector
            // into a band.
            openingComposite = new ComposeShader(openingSweep, openingRing, PorterDuff.Mode.DST_IN);
            paint.setShader(openingComposite); paint.setStyle(Paint.Style.FILL); c.drawRect(0,0,width,height,paint);
            // The dot orbits at 20% of the height, inside the opaque band of openingRing.
            paint.setShader(null); paint.setStyle(Paint.Style.FILL); paint.setColor(0xE6FFFFFF); c.drawCircle(width/2f+(float)Math.cos(angle)*raise,height/2f+(float)Math.sin(angle)*raise,height*.01f,paint);
        }
        text(c, "画出一个零", width/2f, height/2f+6*density, 20*density, 0xFFFFFFFF, Paint.Align.CENTER);
    }

    public final void addGlass(ArrayList<Float> values, float... rawValues) { for (float value : rawValues) values.add(value); }

    /**
     * Returns blur panels as flat groups of six floats for the renderer, matching the controls
     * drawn this frame. The map gets its track and, when the menu is closed, the pad buttons and
     * landscape joystick. Narrative chapters get the XP chip, the chapter picker and the idle
     * scroll hint. Null means no glass: opening screen or open building panel.
     */
    public final float[] glassBoxes() {
        // Each glass box is six floats: left, top, width, height, corner radius, blur.
        if (state.chapter == 5) {
            if (!state.selected.isEmpty()) return null;
            MapControlsLayout layout = controlsLayout();
            ArrayList<Float> values = new ArrayList<>();
            addGlass(values, layout.trackLeft, layout.trackTop, layout.trackRight - layout.trackLeft, layout.barBottom + 4*density - layout.trackTop, 28*density, 5*density);
            if (menuExpansion == 0f) {
                float buttonHalf = layout.unit / 2f;
                float[][] centers = {{layout.padX, layout.padY - layout.unit}, {layout.padX, layout.padY + layout.unit}, {layout.padX - layout.unit, layout.padY}, {layout.padX + layout.unit, layout.padY}};
                for (float[] center : centers) addGlass(values, center[0]-buttonHalf, center[1]-buttonHalf, buttonHalf*2, buttonHalf*2, buttonHalf, 8*density);
                if (width > height) {
                    float radius = layout.radius, knob = layout.knob;
                    addGlass(values, layout.joystickX-radius, layout.joystickY-radius, radius*2, radius*2, radius, 6*density);
                    // The knob panel follows the same offset as the knob drawn in drawMapControls.
                    addGlass(values, layout.joystickX+joystickX*(radius-knob)-knob, layout.joystickY+joystickY*(radius-knob)-knob, knob*2, knob*2, knob, 5*density);
                }
            }
            // Unboxes the list into the array the renderer takes.
            float[] result = new float[values.size()]; for (int item = 0; item < result.length; item++) result[item] = values.get(item); return result;
        }
        if (displayChapter() < 1) return null;
        float top = Math.max(16 * density, safeTop + 6 * density);
        ArrayList<Float> glass = new ArrayList<>();
        addGlass(glass, safeLeft + 20*density, top, xpWidth(), 44*density, 22*density, 14*density);
        if (chapterMenu) {
            float popupWidth = 97.5625f*density, popupHeight = 142*density;
            float popupLeft = width - safeRight - 20*density - popupWidth;
            float popupTop = Math.max((width>height?39f:54f)*density, safeTop + (width>height?33f:48f)*density);
            addGlass(glass, popupLeft, popupTop, popupWidth, popupHeight, 14*density, 12*density);
        }
        // Uses the same three-second idle threshold as drawNarrative.
        if (!inTransition() && !state.holdVisible && idleTime > 3) {
            float width = indicatorWidth(), left = (this.width-width)/2f, indicatorTop = indicatorY();
            addGlass(glass, left, indicatorTop, width, 38.6f*density, 20*density, 14*density);
        }
        float[] result = new float[glass.size()]; for (int item = 0; item < result.length; item++) result[item] = glass.get(item); return result;
    }

    /**
     * 73 dp of padding and dot space plus the label width in mono at 16.8 dp.
     */
    public final float indicatorWidth() {
        resetPaint(); paint.setTypeface(mono); paint.setTextSize(16.8f*density);
        return 73*density + paint.measureText("向下滚动");
    }
    /**
     * Bottom-anchored: 16 dp above the safe inset, height 38.6 dp.
     */
    public final float indicatorY() { return height - safeBottom - 16*density - 38.6f*density; }
    public final void drawScrollIndicator(Canvas canvas) {
        // Chapters 1 and 4 use a light chip with green ink; the rest use a dark chip with white
        // ink.
        boolean light = state.chapter == 1 || state.chapter == 4;
        float width = indicatorWidth(), left = (this.width-width)/2f, top = indicatorY(), height = 38.6f*density;
        int ink = light ? 0xFF2D6A54 : 0xEBFFFFFF; resetPaint();
        paint.setColor(light ? 0x73FFFFFF : 0x66000000); rect.set(left, top, left+width, top+height); canvas.drawRoundRect(rect, height/2, height/2, paint);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(density); paint.setColor(light ? 0x0F000000 : 0x1AFFFFFF); canvas.drawRoundRect(rect, height/2, height/2, paint);
        // The dot bounces up and down during the first half of each two-second cycle.
        float cycle = (sceneTime % 2) / 2f, offset = 0;
        // The dot rises 5 dp, drops to 5 dp below centre, then settles; the second half of each
        // cycle rests.
        if (cycle < .15f) offset = -5 * MotionInput.smooth(cycle / .15f);
        else if (cycle < .35f) offset = -5 + 10 * MotionInput.smooth((cycle - .15f) / .2f);
        else if (cycle < .5f) offset = 5 * (1 - MotionInput.smooth((cycle - .35f) / .15f));
        paint.setStyle(Paint.Style.FILL); paint.setColor(ink);
        canvas.drawCircle(left+30.5f*density, top+height/2+offset*density, 4.5f*density, paint);
        text(canvas, "向下滚动", left+47*density, top+height/2+6*density, 16.8f*density, ink, Paint.Align.LEFT);
    }

    public final void drawHud(Canvas c, long frame) {
        // Chapters 1 and 4 have light backgrounds and use dark ink; the rest use white.
        int display = displayChapter(); int ink = display == 1 || display == 4 ? 0xE6141414 : 0xFFFFFFFF;
        resetPaint(); paint.setColor(ink); paint.setStrokeWidth(1.5f*density);
        // The map chapter shows only the account card and returns before the XP chip and progress
        // bar.
        if (state.chapter >= 5) {
            // Map view: account card in the top right corner.
            float right = width - safeRight - 22*density;
            rect.set(right-144*density, safeTop+18*density, right, safeTop+71*density);
            resetPaint(); paint.setColor(0xBB080A08); c.drawRect(rect, paint);
            paint.setStyle(Paint.Style.STROKE); paint.setColor(0x55FFFFFF); paint.setStrokeWidth(density); c.drawRect(rect, paint); paint.setStyle(Paint.Style.FILL);
            text(c, "个人中心", right-60*density, safeTop+40*density, 16*density, 0xFFFFFFFF, Paint.Align.CENTER);
            // Names longer than 12 characters are cut to 12 plus an ellipsis.
            String label = accountName.length()>12 ? accountName.substring(0,12)+"…" : accountName;
            text(c, label, right-60*density, safeTop+59*density, 10*density, 0xCCFFFFFF, Paint.Align.CENTER);
            // Person icon: head circle above a shoulder arc.
            paint.setColor(0xCCFFFFFF); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(density); c.drawCircle(right-120*density, safeTop+40*density, 4*density, paint);
            rect.set(right-127*density, safeTop+44*density, right-113*density, safeTop+55*density); c.drawArc(rect, 180, 180, false, paint); paint.setStyle(Paint.Style.FILL);
            // The whole card opens the account callback.
            targets.put(new RectF(right-144*density, safeTop+18*density, right, safeTop+71*density), this::openAccountFromHud);
            return;
        }
        float left = safeLeft + 20 * density;
        float top = Math.max(16 * density, safeTop + 6 * density);
        float chipW = xpWidth(), chipH = 44 * density;
        rect.set(left, top, left + chipW, top + chipH);
        resetPaint();
        // Chip fill depends on the chapter shown: light for 1 and 4, dark otherwise.
        paint.setColor(display == 1 || display == 4 ? 0x73FFFFFF : 0x33000000); c.drawRoundRect(rect, chipH/2, chipH/2, paint);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(density); paint.setColor(0x33FFFFFF); c.drawRoundRect(rect, chipH/2, chipH/2, paint); paint.setStyle(Paint.Style.FILL);
        Bitmap xp = frames.get("ui/xp.webp"); frames.request("ui/xp.webp");
        if (xp != null) { rect.set(left+17*density, top+14*density, left+33*density, top+30*density); c.drawBitmap(xp, null, rect, paint); }
        String value = Integer.toString(Math.round(xpValue));
        textFont(c, value, left+39*density, top+28*density, 16*density, ink, Paint.Align.LEFT, flex);
        // XP is placed 6 dp after the measured number, since the number starts at 39 dp and the
        // label at 45 dp plus its width.
        paint.setTypeface(flex); paint.setTextSize(16*density); float labelStart = left+45*density+paint.measureText(value);
        // Keeps the ink's colour at 60% alpha.
        textFont(c, "XP", labelStart, top+28*density, 16*density, 0x99000000|(ink&0xFFFFFF), Paint.Align.LEFT, flex);
        // Gold outline flashes while the XP value counts up.
        float glowPhase = (sceneTime - xpStarted) / 1.8f;
        if (xpTarget > xpFrom && glowPhase < 1) {
            // Rises over the first 12% of 1.8 s and fades over the rest, up to alpha 210.
            float glow = glowPhase < .12f ? glowPhase / .12f : 1 - (glowPhase - .12f) / .88f;
            resetPaint(); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(density); paint.setColor((Math.round(glow*210)<<24)|0xFFCE74);
            rect.set(left, top, left + xpWidth(), top + chipH); c.drawRoundRect(rect, chipH/2, chipH/2, paint);
        }
        float right = width - safeRight - 20*density;
        // Landscape uses a short 48 dp bar beside the label; portrait starts the bar 160 dp from
        // the left edge.
        float progressLeft = width > height ? right - 102.1875f*density : safeLeft + 160*density, progressRight = right - 54.1875f*density;
        float progressTop = width > height ? top + 6.5f * density : top + 21 * density;
        // Three segments; each chapter fills one, transitions animate the remainder.
        float plannedProgress = display == 1 ? state.progress * 175 / 225f : display == 2 ? state.progress + 1 : display == 3 ? state.progress * 325 / 375f + 2 : 3;
        // During the 1→2 gate the first segment fills from 175/225 to full over 3 s; the next line
        // does the same from 2.867 to 3 for the 3→4 gate.
        float drawingProgress = inTransition() && previousChapter == 1 ? (MotionInput.smooth(transitionTime / 3f) * 50 + 175) / 225f : plannedProgress;
        drawingProgress = inTransition() && previousChapter == 3 ? (MotionInput.smooth(transitionTime / 3f) * 50 + 325) / 375f + 2 : drawingProgress;
        for (int segment = 0; segment < 3; segment++) {
            float width = (progressRight - progressLeft - 6*density)/3f, start = progressLeft + segment*(width+3*density), end = start+width, centerY = progressTop;
            resetPaint(); paint.setColor(ink == 0xFFFFFFFF ? 0x40FFFFFF : 0x2E000000); rect.set(start, centerY-density, end, centerY+density); c.drawRoundRect(rect, density, density, paint);
            // The fill is snapped to 1/128 steps.
            paint.setColor(ink == 0xFFFFFFFF ? 0xF2FFFFFF : 0xBF000000); float ratio = ExperienceState.clamp(drawingProgress-segment, 0, 1); ratio = Math.round(128 * ratio) / 128f;
            rect.set(start, centerY-density, start+width*ratio, centerY+density); c.drawRoundRect(rect, density, density, paint);
        }
        // Counts down 25 per segment, so 0 gives 100, 2.433 gives 39, and a full bar shows 0.
        int battery = Math.round(drawingProgress >= 3 ? 0 : 100 - drawingProgress*25); trackedText(c, battery + " BZ", right, progressTop+4*density, ink == 0xFFFFFFFF ? 0xD9FFFFFF : 0xA6000000);
        // The progress area opens the picker except during gates.
        if (!inTransition()) targets.put(new RectF(progressLeft, top, right, top+chipH), this::showChapterPicker);
    }

    public final void showChapterPicker() {
        // A tap toggles the picker, and drawChapterMenu then owns all targets while it is open.
        chapterMenu = !chapterMenu;
        invalidate();
    }

    /**
     * Only 0→1 (3.5 s), 1→2 and 3→4 (3 s each) have gates; any other pair, including picker jumps
     * that set previousChapter to -1, returns 0 and skips the transition.
     */
    public final float transitionSeconds() { return previousChapter == 0 && state.chapter == 1 ? 3.5f : previousChapter == 1 && state.chapter == 2 ? 3f : previousChapter == 3 && state.chapter == 4 ? 3f : 0f; }

    public final void text(Canvas c, String value, float x, float y, float size, int color, Paint.Align align) {
        // Takes the mono face that resetPaint sets.
        resetPaint(); paint.setColor(color); paint.setTextAlign(align); paint.setTextSize(size); c.drawText(value, x, y, paint);
    }

    public final void textFont(Canvas c, String value, float x, float y, float size, int color, Paint.Align align, Typeface face) { resetPaint(); paint.setTypeface(face); paint.setColor(color); paint.setTextAlign(align); paint.setTextSize(size); c.drawText(value, x, y, paint); }
    // Right-aligned text drawn glyph by glyph with extra letter spacing.
    public final void trackedText(Canvas canvas, String value, float right, float y, int color) { resetPaint(); paint.setColor(color); paint.setTextSize(11*density); float spacing = .66f*density; float x = right - paint.measureText(value) - spacing*(value.length()-1); for (int index = 0; index < value.length(); index++) { String item = value.substring(index,index+1); canvas.drawText(item,x,y,paint); x += paint.measureText(item) + spacing; } }
    /**
     * Measures with its own paint so the shared paint is not changed mid-draw; the chip is the
     * number's width plus about 82 dp, and drawHud and glassBoxes both use it so glass and chip
     * match.
     */
    public final float xpWidth() { Paint measure = new Paint(Paint.ANTI_ALIAS_FLAG); measure.setTypeface(flex); measure.setTextSize(16*density); return measure.measureText(Integer.toString(Math.round(xpValue)))+82.046875f*density; }

    /**
     * Portrait never counts as joystick input.
     */
    public final boolean inJoystick(float x, float y) { if (width <= height) return false; MapControlsLayout layout = controlsLayout(); return Math.hypot(x-layout.joystickX, y-layout.joystickY) <= layout.radius; }
    /**
     * Limits the knob to the ring less the knob radius, then scales each axis to -1..1; with 40 px
     * of travel a touch 80 px to the right gives joystickX 1.
     */
    public final void setJoystick(float x, float y) { MapControlsLayout layout = controlsLayout(); float dx=x-layout.joystickX, dy=y-layout.joystickY, radius=layout.radius-layout.knob, distance=(float)Math.hypot(dx,dy); if(distance>radius){dx*=radius/distance;dy*=radius/distance;} joystickX=dx/radius; joystickY=dy/radius; }
    /**
     * Dividing by .85 zooms in by about 18%; both zoom buttons clamp zoom and then pan.
     */
    private void zoomIn() { state.zoom=ExperienceState.clamp(state.zoom/.85f,minimumZoom(),maximumZoom()); clampPan(); }
    private void zoomOut() { state.zoom=ExperienceState.clamp(state.zoom*.85f,minimumZoom(),maximumZoom()); clampPan(); }
    private void cycleBuildingBack() { cycleBuilding(-1); }
    private void cycleBuildingForward() { cycleBuilding(1); }
    /**
     * Keeps the visible map at most 20 units wide: a 2400 × 1000 view needs zoom of at least 1.2.
     */
    public final float minimumZoom() { return height > 0 ? Math.max(1f, width / (height * 2f)) : 1f; }
    /**
     * The upper limit never drops below the lower one.
     */
    public final float maximumZoom() { return Math.max(2.2727273f, minimumZoom()); }
    /**
     * Limits pan so the view stays inside the ±10 by ±5 map; at scale 100 and width 800 the half
     * width is 4, so panX stays in [-6, 6], and a view wider than the map keeps pan at 0.
     */
    public final void clampPan() { if (height <= 0) return; float visibleWidth = width / (mapScale() * 2f), visibleHeight = height / (mapScale() * 2f); state.panX=ExperienceState.clamp(state.panX,-Math.max(0,10f-visibleWidth),Math.max(0,10f-visibleWidth)); state.panY=ExperienceState.clamp(state.panY,-Math.max(0,5f-visibleHeight),Math.max(0,5f-visibleHeight)); }
    /**
     * Starts from the selected index, or from -1 forward and 0 back so the first step lands on the
     * first or last building. It then tries each building once, skipping disabled ones; with three
     * buildings and none selected, back goes to index 2.
     */
    public final void cycleBuilding(int direction) { if(buildings.isEmpty()) return; int current=direction<0?0:-1; for(int index=0;index<buildings.size();index++) if(buildings.get(index).id.equals(state.selected)) current=index; for(int offset=0;offset<buildings.size();offset++){current=(buildings.size()+(current+direction))%buildings.size();Building building=buildings.get(current);if(!building.disabled){selectBuilding(building);return;}} }

    /**
     * Centres the map on the label in map units, resets the panel scroll, stops camera momentum,
     * and hands the id to openBuilding.
     */
    public final void selectBuilding(Building building) { if (building.disabled) return; panelScroll=0; state.panX=building.labelX*20f; state.panY=building.labelY*10f; state.selected=building.id; mapMotion.stop(); clampPan(); openBuilding.accept(building.id); }
    private void toggleMenu() { state.menu = !state.menu; }
    /**
     * Choosing the current chapter only closes the picker; any other chapter starts the
     * fade-and-jump sequence that onDraw runs.
     */
    private void selectChapter(int chapter) { chapterMenu=false; if(chapter!=state.chapter){pendingChapter=chapter;navStarted=sceneTime;navReadyAt=-1;navApplied=false;down=false;state.expireHoldResume();} }

    public final void notice(String message) { Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show(); }
    public final long nowMillis() { return SystemClock.uptimeMillis(); }

    public final void orientationChanged() {
        // Drops gestures, haptics and momentum in progress, then asks for fresh insets for the new
        // layout.
        holdHaptics.cancel(); motion.rotationChanged(); cancelAge=-1;
        holdButtonAlpha=1; down=false; pointer=MotionEvent.INVALID_POINTER_ID; pinchDistance=0; joystickActive=false; joystickY=0; joystickX=0; mapMotion.stop(); state.expireHoldResume(); lastTime=0; requestApplyInsets(); invalidate();
    }

    public final void pause() {
        // Releases every touch and hold state so nothing stays pressed after the pause.
        holdHaptics.cancel(); motion.pause(); cancelAge=-1; paused=true; down=false; pointer=MotionEvent.INVALID_POINTER_ID; pinchDistance=0; joystickActive=false; joystickY=0; joystickX=0; mapMotion.stop(); state.expireHoldResume(); lastTime=0; audio.pause();
    }
    /**
     * lastTime 0 keeps the time spent paused out of the next frame.
     */
    public final void resume() { motion.resume(); paused=false; lastTime=0; audio.resume(); invalidate(); }

    /**
     * Resets the view and ExperienceState to the opening screen, including XP, transition,
     * navigation, touch and map camera state.
     */
    public final void restartNarrative() {
        holdHaptics.cancel(); state.restart(); zero.reset(); drawn.clear(); targets.clear();
        creditedChapters=0; xpTarget=0; xpFrom=0; xpValue=0; xpStarted=sceneTime; cancelFrom=0; dragSpeed=0; idleTime=0; previousProgress=0; transitionTime=0; chapterElapsed=0; navReadyAt=-1; holdShownAt=-1; cancelAge=-1; holdButtonAlpha=1; previousChapter=-1;
        joystickActive=false; down=false; holdTouch=false; navApplied=false; chapterMenu=false; pendingChapter=0; pointer=MotionEvent.INVALID_POINTER_ID; travel=0; joystickY=0; joystickX=0; pinchDistance=0; holdHapticStep=0;
        lastX=downX=width/2f; lastY=downY=height/2f; lastTime=0;
        mapMotion.initialized=false; mapMotion.entryTime=0; mapMotion.stop(); lastFrame=null; born=SystemClock.uptimeMillis(); menuExpansion=0; invalidate();
    }

    /**
     * Always reports the click as handled.
     */
    @Override public final boolean performClick() { super.performClick(); return true; }
    /**
     * pinchDistance 0 means no pinch baseline, so the next two-finger move records one before it
     * zooms.
     */
    float pinchDistance, pinchMidX, pinchMidY, panelScroll, panelMaxScroll;
    boolean chapterMenu;
    StaticLayout panelCopy; String panelCopyKey = "";
    /**
     * Host callbacks that do nothing until the owner assigns them.
     */
    Runnable openHome=()->{}, openAccount=()->{}, openContent=()->{}, openNavigator=()->{}; Consumer<String> openBuilding=id->{};
    String accountName="点击登录"; int hapticRequests, hapticAccepted; long holdStartedAt; boolean holdTouch;
    /**
     * pendingChapter 0 means no jump is running; navReadyAt -1 means the renderer has not yet
     * shown the target stage.
     */
    int pendingChapter; float navStarted, navReadyAt=-1; boolean navApplied;
    boolean hardwareLogged; boolean lastHardwareCanvas;

    /**
     * Each frame: time step, menu easing, state update, chapter jump and transition handling, XP
     * and audio, map motion, renderer submission, Canvas overlays, then the next frame is
     * scheduled.
     */
    @Override public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Animations use at most 50 ms per frame so a long stall cannot jump them, while
        // state.update receives the full elapsed time.
        long frame = SystemClock.uptimeMillis(); float elapsed=lastTime==0?0:(frame-lastTime)/1000f; float seconds=Math.min(elapsed,.05f); lastTime=frame; lastHardwareCanvas=canvas.isHardwareAccelerated();
        if (!hardwareLogged) { hardwareLogged=true; Log.i("AOE-Native", "Canvas hardwareAccelerated=" + lastHardwareCanvas + "; renderer=Android HWUI; WebView=false"); }
        float target = state.menu ? 1 : 0;
        // Eases toward the target with a .12 s time constant; a 16 ms frame covers about 12.5% of
        // the remaining gap.
        menuExpansion += (target - menuExpansion) * (1 - (float)Math.exp(-seconds/.12f));
        // Snaps when close, so the menuExpansion == 0 checks elsewhere become true.
        if (Math.abs(menuExpansion - target) < .002f) menuExpansion = target;
        // Every helper registers its targets again below.
        targets.clear();
        // Taken before the update so a chapter change in this frame can start its transition from
        // the old values.
        int chapter = state.chapter; float progress = state.progress;
        if (!paused) {
            sceneTime += seconds;
            // Transition time only advances once the renderer shows the expected clip.
            if (graphics == null || graphics.renderedClip.equals(sceneClip()) && graphics.renderedOrientation.equals(orientation())) transitionTime += seconds;
            // Hold input counts only when the press began on the button; the third value is time
            // held this frame, capped to the frame length so the first frame counts only the part
            // after the press.
            if (!inTransition() && pendingChapter == 0) state.update(elapsed, holdTouch && down, Math.min(elapsed, Math.max(0, frame-holdStartedAt)/1000f));
        }
        // A jump runs in steps: .6 s fade to white, navigate, wait for the renderer to show the
        // target stage, then .6 s fade out before pendingChapter clears.
        if (pendingChapter > 0) {
            // Setting previousChapter to -1 makes transitionSeconds zero, so a jump plays no gate.
            if (!navApplied && sceneTime-navStarted >= .6f) { state.navigate(pendingChapter); chapterElapsed=0; cancelAge=-1; holdShownAt=-1; holdButtonAlpha=1; idleTime=0; previousChapter=-1; transitionTime=0; state.expireHoldResume(); navApplied=true; }
            // Waits until the renderer, if there is one, shows the target stage in the current orientation.
            if (navApplied && navReadyAt<0 && (graphics==null || graphics.renderedClip.equals("stage"+pendingChapter) && graphics.renderedOrientation.equals(orientation()))) navReadyAt=sceneTime;
            // Clearing pendingChapter here re-enables touch and state updates.
            if (navReadyAt>=0 && sceneTime-navReadyAt>=.6f) pendingChapter=0;
        }
        // A chapter change made by state.update, such as a finished hold, starts its gate here.
        if (chapter != state.chapter && pendingChapter == 0) beginTransition(chapter, progress);
        if (!paused) {
            // Drag speed halves in about .14 s.
            idleTime += seconds; dragSpeed *= (float) Math.exp(-5 * seconds);
            if (!inTransition()) {
                // startsWith also accepts the chapter's hold clip, so the clock keeps running
                // during a hold.
                if (graphics == null || state.chapter == 0 || state.chapter==5 || graphics.renderedClip.startsWith("stage" + state.chapter) && graphics.renderedOrientation.equals(orientation())) chapterElapsed += seconds;
            }
            if (cancelAge >= 0) cancelAge += seconds;
            float desiredButtonAlpha = holdTouch && down ? 0f : 1f;
            // Moves linearly toward the target: fades out in .2 s while the button is held, back
            // in within .3 s.
            holdButtonAlpha += Math.signum(desiredButtonAlpha - holdButtonAlpha) * Math.min(Math.abs(desiredButtonAlpha - holdButtonAlpha), seconds / (desiredButtonAlpha == 0 ? .2f : .3f));
            // Fires one tick per quarter of hold progress; hold .55 gives step 2.
            if (state.hold > 0) { cancelAge = -1; int step = (int) (state.hold * 4); if (step > holdHapticStep) { holdHapticStep=step; lightHoldHaptic(); } }
        }
        int displayChapter = displayChapter();
        int drawnChapters = state.visitedChapters;
        // While entering a narrative chapter its bit is hidden, so XP for it is credited only
        // after the gate ends; visited 0b0011 entering chapter 2 counts 0b0001.
        if (inTransition() && state.chapter <= 4) drawnChapters &= ~(1 << (state.chapter - 1));
        if (displayChapter > 0 && drawnChapters != creditedChapters) {
            // Restarts the count-up from the value shown now toward 100 per credited chapter.
            creditedChapters = drawnChapters; xpFrom = xpValue; xpTarget = Integer.bitCount(drawnChapters) * 100f; xpStarted = sceneTime;
            audio.play("fx_xp-topup.mp3", false, .35f);
        }
        // Ease-out cubic over 2 s.
        float topUp = 1 - (float) Math.pow(1 - ExperienceState.clamp((sceneTime-xpStarted)/2, 0, 1), 3);
        xpValue = xpFrom + (xpTarget - xpFrom) * topUp;
        audio.tick(displayChapter, sceneClip(), inTransition() ? transitionTime/transitionSeconds() : 0, state.progress, state.hold, holdTouch && down, state.chapter == 0 && down, dragSpeed, seconds);
        if (state.chapter == 5 && !paused) {
            // Full deflection pans 6 units per second; y is subtracted because screen y points
            // down.
            if (joystickActive) { state.panX += joystickX*6*seconds; state.panY -= joystickY*6*seconds; mapMotion.stop(); }
            mapMotion.update(state, seconds, down || joystickActive, width / height);
            clampPan();
        }
        // Clears the whole canvas to transparent before the overlays.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        if (graphics != null) {
            // Picks the same clip as sceneClip, but also keeps the hold clip while a release
            // rewinds: .5 s in chapter 1 and .3 s elsewhere.
            String clip = state.chapter == 0 ? "opening" : "stage" + state.chapter; float playbackProgress = state.progress;
            if (inTransition()) { clip = previousChapter == 0 ? "gate0to1" : previousChapter == 1 ? "gate1to2" : "gate3to4"; playbackProgress = transitionTime / transitionSeconds(); }
            else if (state.needsHold() && (state.hold > 0 || cancelAge >= 0 && cancelAge < (state.chapter == 1 ? .5f : .3f))) {
                clip = "stage" + state.chapter + "-hold"; playbackProgress = state.hold;
                if (playbackProgress == 0) {
                    // A released hold rewinds the hold clip along the eased curve.
                    if (state.chapter == 1) playbackProgress = MotionInput.inverseCubic(MotionInput.cubic(cancelFrom) * Math.max(0, 1 - cancelAge / .5f));
                    else playbackProgress = MotionInput.inverseSmooth(MotionInput.smooth(cancelFrom) * (float) Math.pow(Math.max(0, 1 - cancelAge / .3f), 3));
                }
            }
            // Pointer position is normalised, with .5 when the size is not yet known; the map
            // chapter takes pan from the camera and zoom as 5 / halfHeight.
            NativeSceneView.Frame native3D = new NativeSceneView.Frame(
                    orientation(), clip, playbackProgress, sceneTime, width > 0 ? lastX / width : .5f,
                    height > 0 ? lastY / height : .5f, down,
                    state.chapter == 5 ? mapMotion.panX : state.panX, state.chapter == 5 ? mapMotion.panY : state.panY,
                    state.chapter == 5 ? 5f / mapMotion.halfHeight : state.zoom);
            // Clip time is the gate time, else seconds into the hold, else hold time reached plus
            // time since release, else chapterElapsed.
            native3D.elapsed = inTransition() ? transitionTime : clip.endsWith("-hold") && state.hold > 0
                    ? state.holdDuration() * state.hold : clip.endsWith("-hold") ? state.holdDuration() * cancelFrom + cancelAge : chapterElapsed;
            native3D.motionX = motion.input.x; native3D.motionY = motion.input.y; native3D.motionActive = motion.input.active;
            native3D.copyProgress = state.progress; native3D.holdCancelFrom = cancelFrom; native3D.holdCancelAge = state.hold == 0 ? cancelAge : -1;
            native3D.tiltX = mapMotion.tiltX; native3D.tiltY = mapMotion.tiltY; native3D.tiltZ = mapMotion.tiltZ; native3D.activity = mapMotion.activity; native3D.entryTime = state.chapter==5 ? mapMotion.entryTime : -1;
            // Chapter 0 flattens the stroke into stride-3 triples, the same layout save writes.
            if (state.chapter == 0) { native3D.trail = new float[drawn.size() * 3]; for (int point=0; point<drawn.size(); point++) { float[] value = drawn.get(point); native3D.trail[point*3]=value[0]; native3D.trail[point*3+1]=value[1]; native3D.trail[point*3+2]=value.length>2?value[2]:sceneTime; } }
            native3D.glassBoxes = glassBoxes();
            // Writes an error notice over the scene when the renderer reports one.
            graphics.submit(native3D); if (!graphics.error.isEmpty()) text(canvas, "原生图形加载失败，请查看验证日志", width/2f, height/2f, 13*density, 0xFFFFFFFF, Paint.Align.CENTER);
        }
        if (state.chapter == 0) drawOpening(canvas, frame);
        else if (state.chapter < 5) drawNarrative(canvas, frame);
        else drawMap(canvas, frame);
        // The opening screen has no HUD.
        if (displayChapter() > 0) drawHud(canvas, frame);
        // Keeps drawing while the menu animates closed.
        if (state.menu || menuExpansion > 0) drawMenu(canvas);
        if (chapterMenu) drawChapterMenu(canvas);
        if (pendingChapter > 0) {
            // White fade with a loading spinner while jumping to another chapter.
            float fade = navReadyAt >= 0 ? 1-(sceneTime-navReadyAt)/.6f : Math.min(1,(sceneTime-navStarted)/.6f);
            resetPaint(); paint.setColor(0xFFFFFFFF); paint.setAlpha(Math.round(ExperienceState.clamp(fade,0,1)*255)); canvas.drawRect(0,0,width,height,paint);
            // Spinner and icon appear only near full white; the 100° arc turns 450° per second.
            if (fade>.95f) {
                paint.setAlpha(255); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(3*density); paint.setColor(0x22000000); canvas.drawCircle(width/2f,height/2f,60*density,paint);
                paint.setColor(0xCC000000); rect.set(width/2f-60*density,height/2f-60*density,width/2f+60*density,height/2f+60*density); canvas.drawArc(rect,(sceneTime*450)%360,100,false,paint);
                Bitmap icon=frames.get("ui/zero_icon.jpg"); frames.request("ui/zero_icon.jpg");
                if(icon!=null){ paint.setStyle(Paint.Style.FILL); Path clip=new Path(); clip.addCircle(width/2f,height/2f,36*density,Path.Direction.CW); canvas.save(); canvas.clipPath(clip); rect.set(width/2f-36*density,height/2f-36*density,width/2f+36*density,height/2f+36*density); canvas.drawBitmap(icon,null,rect,paint); canvas.restore(); }
            }
        }
        // The content description changes at most every 250 ms.
        if (frame-lastAccessibility>250) { lastAccessibility=frame; setContentDescription("AOE chapter=" + state.chapter + " progress=" + String.format(Locale.ROOT,"%.3f",state.progress) + " orientation=" + orientation() + " native GPU"); }
        // Keeps a continuous animation loop while the view is neither paused nor closed.
        if (!paused && !closed) postInvalidateOnAnimation();
    }

    /**
     * Rescales the last pointer to the new size, or on first layout puts it at the centre or at
     * the last saved stroke point.
     */
    @Override public final void onSizeChanged(int w, int h, int ow, int oh) {
        width=w; height=h; if(ow>0&&oh>0){lastX=lastX/ow*w;lastY=lastY/oh*h;}else if(drawn.isEmpty()){lastX=w/2f;lastY=h/2f;}else{float[]p=drawn.get(drawn.size()-1);lastX=p[0]*w;lastY=p[1]*h;}
        gradient=new RadialGradient(width*.5f,height*1.3f,1f,new int[]{0xFFD4F6EB,0xFFB3DED1,0xFF91C7B7,0xFF70AF9C,0xFF4E9782,0xFF356F5E,0xFF1C4839},new float[]{.15855f,.26169f,.36483f,.46797f,.57111f,.78555f,1f},Shader.TileMode.CLAMP);
        // Elliptical background gradient centred below the bottom edge.
        Matrix transform = new Matrix();
        // Turns the unit-radius gradient into an ellipse with radii 1.267 × width and 1.434 ×
        // height, centred at (width/2, 1.3 × height).
        transform.setScale(1.267f*width, 1.434f*height);
        transform.postTranslate(width * .5f, height * 1.3f);
        gradient=new RadialGradient(0,0,1,new int[]{0xFFD4F6EB,0xFFB3DED1,0xFF91C7B7,0xFF70AF9C,0xFF4E9782,0xFF356F5E,0xFF1C4839},new float[]{.15855f,.26169f,.36483f,.46797f,.57111f,.78555f,1},Shader.TileMode.CLAMP);
        gradient.setLocalMatrix(transform);
        openingSweep=new SweepGradient(width/2f,height/2f,new int[]{0xD9FFFFFF,0x00FFFFFF,0x00FFFFFF,0xD9FFFFFF},new float[]{0,.013888889f,.5833333f,1});
        // Ring radius is .213 of the height; its opaque band runs from about .187 to .206 of the
        // height, around the .2 orbit of the opening dot.
        openingRing=new RadialGradient(width/2f,height/2f,height*.2f*1.065f,new int[]{0x00FFFFFF,0x00FFFFFF,0xFFFFFFFF,0xFFFFFFFF,0x00FFFFFF},new float[]{0,.8779342f,.9107981f,.9671361f,1},Shader.TileMode.CLAMP);
        openingComposite=new ComposeShader(openingSweep,openingRing,PorterDuff.Mode.DST_IN); lastFrame=null; lastOrientation=orientation();
        // Zoom and pan limits depend on size, so both are clamped again.
        state.zoom=ExperienceState.clamp(state.zoom,minimumZoom(),maximumZoom()); clampPan(); invalidate();
    }

    /**
     * Consumes every event; input is ignored while paused or during a chapter jump.
     */
    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        if (paused || pendingChapter > 0) return true;
        int action=event.getActionMasked();
        int pinchChapter = state.chapter;
        // A map pinch without a panel or menu zooms and pans around the two-finger midpoint. The
        // first event only records a baseline, and every pinch event cancels single-finger
        // gestures.
        if (pinchChapter==5&&state.selected.isEmpty()&&!state.menu&&menuExpansion==0&&event.getPointerCount()==2&&(action==MotionEvent.ACTION_POINTER_DOWN||action==MotionEvent.ACTION_MOVE)) {
            float midX=(event.getX(0)+event.getX(1))/2, midY=(event.getY(0)+event.getY(1))/2, distance=(float)Math.hypot(event.getX(0)-event.getX(1),event.getY(0)-event.getY(1));
            if(action==MotionEvent.ACTION_MOVE&&pinchDistance>0) state.pinch(pinchDistance,distance,pinchMidX,pinchMidY,midX,midY,width,height,mapMotion.initialized?5f/mapMotion.halfHeight:state.zoom); mapMotion.stop(); pinchDistance=distance;pinchMidX=midX;pinchMidY=midY;pointer=MotionEvent.INVALID_POINTER_ID;down=false;joystickActive=false;joystickY=0;joystickX=0;state.cancelHold();clampPan();invalidate();return true;
        }
        // Any finger change or cancel drops the pinch baseline so the next pinch starts fresh.
        if (action==MotionEvent.ACTION_DOWN||action==MotionEvent.ACTION_UP||action==MotionEvent.ACTION_POINTER_UP||action==MotionEvent.ACTION_CANCEL||event.getPointerCount()>2) pinchDistance=0;
        if(action==MotionEvent.ACTION_DOWN) {
            // A press starts a hold only if it lands within 74 dp of the visible button outside a
            // gate; on the closed map it may grab the joystick, and in chapter 0 it starts a new
            // stroke.
            pointer=event.getPointerId(0);down=true;lastX=downX=event.getX();lastY=downY=event.getY();travel=0;audio.arm();motion.arm();idleTime = 0; dragAt=SystemClock.uptimeMillis();holdTouch=!inTransition()&&state.needsHold()&&state.holdVisible&&Math.hypot(downX-width/2f,downY-holdCenterY())<=74*density;holdStartedAt=SystemClock.uptimeMillis();holdHapticStep=0;if(holdTouch)lightHoldHaptic();if(state.chapter==5&&!state.menu&&menuExpansion==0&&state.selected.isEmpty()&&inJoystick(lastX,lastY)){joystickActive=true;setJoystick(lastX,lastY);}if(state.chapter==0){zero.release();drawn.clear();sampleZero(lastX,lastY);}
            return true;
        }
        // A second finger cancels the single-finger gesture and the stroke being drawn.
        if(action==MotionEvent.ACTION_POINTER_DOWN){holdHaptics.cancel();down=false;pointer=MotionEvent.INVALID_POINTER_ID;joystickActive=false;joystickY=0;joystickX=0;state.cancelHold();if(state.chapter==0){zero.release();drawn.clear();}return true;}
        if(action==MotionEvent.ACTION_CANCEL){holdHaptics.cancel();down=false;pointer=MotionEvent.INVALID_POINTER_ID;joystickActive=false;joystickY=0;joystickX=0;state.cancelHold();zero.release();return true;}
        // -1 when no finger is tracked, which turns moves and taps into no-ops.
        int index=pointer<0?-1:event.findPointerIndex(pointer);
        if(action==MotionEvent.ACTION_MOVE&&index>=0) {
            // Drag speed is in dp per second, blended 45% new and 55% old.
            float x=event.getX(index),y=event.getY(index);float moved=(float)Math.hypot(x-lastX,y-lastY);travel+=moved; { long now=SystemClock.uptimeMillis(); dragSpeed = moved/density/Math.max(.001f,(now-dragAt)/1000f)*.45f + dragSpeed*.55f; dragAt=now; } idleTime = 0;
            if(joystickActive){setJoystick(x,y);lastX=x;lastY=y;return true;}
            // Historical samples keep fast strokes dense enough for zero recognition.
            if(state.chapter==0){for(int item=0;item<event.getHistorySize();item++)sampleZero(event.getHistoricalX(index,item),event.getHistoricalY(index,item));sampleZero(x,y);}
            else if(state.chapter==5&&!state.selected.isEmpty()) panelScroll=ExperienceState.clamp(panelScroll+lastY-y,0,panelMaxScroll);
            else if(!state.menu&&menuExpansion==0&&state.selected.isEmpty()&&(targetAt(downX,downY)==null||state.chapter==5&&onMapLabel(downX,downY))){if(state.chapter<5){if(!inTransition()&&!holdTouch)state.scroll(MotionInput.scrollDelta((lastY-y)/density,width/density,height/density));}else if(pinchDistance==0&&event.getPointerCount()==1){float panX=-(x-lastX)/mapScale(),panY=(y-lastY)/mapScale();state.panX+=panX;state.panY+=panY;mapMotion.drag(panX,panY);clampPan();}}
            // Every tracked move redraws and updates the last pointer.
            lastX=x;lastY=y;invalidate();return true;
        }
        if(action==MotionEvent.ACTION_UP) {
            // A tap moves less than 12 dp in total; releasing a hold stores its progress so the
            // ring and clip rewind from there.
            boolean tap=travel<12*density&&index>=0;float holdResumeFrom=state.hold; if(holdResumeFrom>0){cancelFrom=holdResumeFrom;cancelAge=0;} holdHaptics.cancel();down=false;pointer=MotionEvent.INVALID_POINTER_ID;joystickActive=false;joystickY=0;joystickX=0;state.cancelHold();
            // Release in chapter 0 restarts the opening sweep.
            if(state.chapter==0){zero.release();born=SystemClock.uptimeMillis();}
            else if(tap){
                // Looks up targets from the most recent frame and plays a click before the action
                // runs.
                Runnable tapped=targetAt(event.getX(),event.getY()); if(tapped!=null){audio.play("fx_click.mp3",false,.25f);tapped.run();}
                else if(chapterMenu)chapterMenu=false;
                else if(state.menu)state.menu=false;
            }
            // Reports the click for accessibility after every release.
            super.performClick();invalidate();
        }
        return true;
    }

    // Later targets win, so controls drawn on top take precedence.
    public final Runnable targetAt(float x, float y) { Runnable found=null; for(Map.Entry<RectF,Runnable>entry:targets.entrySet())if(entry.getKey().contains(x,y))found=entry.getValue(); return found; }
    /**
     * Draws a round translucent button whose plus, minus or arrow glyph is drawn as shapes, not
     * text, then registers its bounding square.
     */
    public final void button(Canvas c, float x, float y, float radius, String labelText, Runnable action) {
        resetPaint();paint.setColor(0x730F0F0F);c.drawCircle(x,y,radius,paint);paint.setColor(0x55FFFFFF);paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(density);c.drawCircle(x,y,radius,paint);paint.setStyle(Paint.Style.FILL);paint.setColor(0xFFFCFCFC);if(labelText.equals("+")||labelText.equals("−")){float s=density;c.drawRect(x-7*s,y-s,x+7*s,y+s,paint);if(labelText.equals("+"))c.drawRect(x-s,y-7*s,x+s,y+7*s,paint);}else{float direction=labelText.equals("◀")?-1:1;Path arrow=new Path();arrow.moveTo(x+direction*5*density,y);arrow.lineTo(x-direction*4*density,y-7*density);arrow.lineTo(x-direction*4*density,y+7*density);arrow.close();c.drawPath(arrow,paint);}targets.put(new RectF(x-radius,y-radius,x+radius,y+radius),action);
    }

    /**
     * Restores anti-aliasing, hinting, bitmap filtering and the mono face that every helper
     * expects.
     */
    public final void resetPaint() { paint.reset(); paint.setAntiAlias(true); paint.setSubpixelText(true); paint.setHinting(Paint.HINTING_ON); paint.setFilterBitmap(true); paint.setTypeface(mono); }

    public final void save(Bundle output) {
        // Saves the same keys restore reads back.
        output.putInt("chapter",state.chapter);output.putFloat("progress",state.progress);output.putFloat("target",state.target);output.putBoolean("complete",state.drawingComplete);output.putBoolean("holdVisible",state.holdVisible);
        output.putInt("transitionPrevious",previousChapter);output.putFloat("transitionTime",transitionTime);output.putFloat("sceneTime",sceneTime);output.putInt("visitedChapters",state.visitedChapters);output.putFloat("chapterElapsed",chapterElapsed);output.putInt("creditedChapters",creditedChapters);output.putFloat("xpValue",xpValue);output.putFloat("panX",state.panX);output.putFloat("panY",state.panY);output.putFloat("zoom",state.zoom);output.putString("selected",state.selected);output.putBoolean("menu",state.menu);output.putBoolean("sound",state.sound);
        // The stroke is stored in stride-3 triples with the stride saved beside it.
        float[]trail=new float[drawn.size()*3];for(int point=0;point<drawn.size();point++){trail[point*3]=drawn.get(point)[0];trail[point*3+1]=drawn.get(point)[1];trail[point*3+2]=drawn.get(point).length>2?drawn.get(point)[2]:sceneTime;}output.putFloatArray("trail",trail);output.putInt("trailStride",3);output.putBoolean("near",zero.near);
    }

    /**
     * closed stops the frame callback and onDraw from scheduling further redraws.
     */
    public final void close() { holdHaptics.cancel(); motion.pause(); closed=true; frames.close(); audio.close(); }
    public final void restore(Bundle input) {
        // Missing keys fall back to defaults: target to progress, zoom to 1, sound on.
        state.chapter=input.getInt("chapter"); state.progress=input.getFloat("progress"); state.target=input.getFloat("target",state.progress); state.drawingComplete=input.getBoolean("complete"); state.holdVisible=input.getBoolean("holdVisible");
        state.panX=input.getFloat("panX");state.panY=input.getFloat("panY");state.zoom=input.getFloat("zoom",1);state.selected=input.getString("selected","");state.menu=input.getBoolean("menu");state.sound=input.getBoolean("sound",true);
        // Visited chapters default to 1 past the opening; XP starts, aims and shows at 100 per
        // credited chapter, so no count-up plays after restore.
        previousChapter=input.getInt("transitionPrevious",-1);transitionTime=input.getFloat("transitionTime");sceneTime=input.getFloat("sceneTime");state.visitedChapters=input.getInt("visitedChapters",state.chapter>0?1:0);chapterElapsed=input.getFloat("chapterElapsed");creditedChapters=input.getInt("creditedChapters",state.visitedChapters);xpTarget=xpFrom=xpValue=input.getFloat("xpValue",Integer.bitCount(creditedChapters)*100);
        // Older saves stored the trail as x,y pairs; newer ones add a timestamp.
        float[]packed=input.getFloatArray("trail");int stride=input.getInt("trailStride",2);if(packed!=null)for(int point=0;point+1<packed.length;point+=stride){drawn.add(new float[]{packed[point],packed[point+1],stride==3?packed[point+2]:sceneTime});if(state.chapter==0)zero.add(packed[point]*2-1,1-packed[point+1]*2);}
        // Restored last, after the stroke points are fed back into the gesture.
        zero.near=input.getBoolean("near");
    }

    /**
     * Stores points normalised to 0..1 (x 300 of width 600 gives .5) and passes them to zero in
     * -1..1 with y up; the list stops at 1000 points but zero sees every point. Acceptance
     * completes chapter 0 and starts the 0→1 gate.
     */
    public final void sampleZero(float x, float y) { if (state.chapter != 0) return; if(drawn.size()<1000)drawn.add(new float[]{x/width,y/height,sceneTime}); if (zero.add(x / width * 2 - 1, 1 - y / height * 2)) {state.zeroCompleted(); audio.play("fx_loader.mp3", false, .8f); beginTransition(0, 0); Log.i("AOE-Native", "Zero accepted; center=" + zero.centerX + "," + zero.centerY); } }
    /**
     * A square view counts as portrait.
     */
    public final String orientation() {return width>height?"landscape":"portrait";}
    /**
     * The clip the renderer should be showing now; unlike onDraw it drops the hold clip once hold
     * is back at zero.
     */
    public final String sceneClip() { if (inTransition()) return previousChapter == 0 ? "gate0to1" : previousChapter == 1 ? "gate1to2" : "gate3to4"; return state.needsHold() && state.hold > 0 ? "stage" + state.chapter + "-hold" : state.chapter == 0 ? "opening" : "stage" + state.chapter; }

}
