package com.rallefen.android.validation;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import com.rallefen.android.validation.backend.Backend;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.net.URLConnection;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * The host's hands, for the start and the tests: runs the backend stand-in, points ApiClient at it,
 * launches MainActivity as a launcher does and plays a user's steps, letting the app settle after each.
 */
final class Driver implements AutoCloseable {
    final Backend backend = Backend.start();
    ActivityController<MainActivity> controller;
    MainActivity activity;

    Driver() {
        System.setProperty("aoe.api", backend.base());
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        // The host's player prepares any clip the app opens, as one of four seconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
    }

    /** Launches MainActivity from the launcher (ending one launched before; with its saved state, if given) and settles. */
    MainActivity launch(Bundle saved) {
        if (controller != null) controller.pause().stop().destroy();
        ShadowChoreographer.setPaused(false);
        vsync();
        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        controller.create(saved).start();
        if (saved != null) controller.restoreInstanceState(saved);
        controller.postCreate(saved).resume().visible().windowFocusChanged(true);
        // Once the window is laid out, frames come as a device's vsync does, one per 16 ms of the clock, so a page
        // that animates on every frame lets time pass.
        ShadowChoreographer.setPaused(true);
        activity = controller.get();
        // GL never runs here, so the story takes ExperienceView's own no-renderer path past its gates.
        activity.experience.graphics = null;
        settle();
        return activity;
    }

    /** Plays steps separated by '|', settling after each. */
    Driver steps(String steps) {
        for (String step : steps.split("\\|")) {
            if (step.isBlank()) continue;
            play(step.trim());
            settle();
        }
        return this;
    }

    void tap(String key) { tap(find(key)); settle(); }

    /** The shown texts, each with its view's tag in brackets when it has one, topmost window first. */
    List<String> texts() { return texts(false); }

    /** The shown texts; for a user (all) also the tags of empty fields and boxes, and whether each box is checked. */
    List<String> texts(boolean all) {
        List<String> out = new ArrayList<>();
        for (View root : roots()) texts(root, out, all);
        return out;
    }

    private static void texts(View view, List<String> out, boolean all) {
        if (!view.isShown()) return;
        Object tag = view.getTag();
        if (view instanceof TextView text && (text.getText().length() > 0 || all && tag instanceof String && (view instanceof EditText || view instanceof CompoundButton))) {
            String box = all && view instanceof CompoundButton button ? (button.isChecked() ? "☑ " : "☐ ") : "";
            out.add((tag instanceof String ? "[" + tag + "] " : "") + box + text.getText().toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i), out, all);
        }
    }

    /** Prints what the app shows: its texts, the last toast, the clipboard's text and each activity started since the last print. */
    void show() {
        texts(true).forEach(System.out::println);
        if (ShadowToast.getTextOfLatestToast() != null) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        ClipData clip = activity.getSystemService(ClipboardManager.class).getPrimaryClip();
        if (clip != null && clip.getItemCount() > 0) System.out.println("clipboard: " + clip.getItemAt(0).getText());
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            Intent shown = Intent.ACTION_CHOOSER.equals(started.getAction()) ? started.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class) : started;
            System.out.println("started: " + shown.getAction() + (shown.getData() != null ? " " + shown.getData() : "")
                    + (shown.hasExtra(Intent.EXTRA_TEXT) ? " " + shown.getStringExtra(Intent.EXTRA_TEXT) : ""));
        }
    }

    /** Whether a shown view is tagged key or shows it as its text (or within its text). */
    boolean shows(String key) {
        try {
            find(key);
            return true;
        } catch (IllegalStateException none) {
            return false;
        }
    }

    /** The text of the shown view tagged key (or showing it). */
    String text(String key) { return String.valueOf(((TextView) find(key)).getText()); }

    /** Selects the building on the map and taps its card's enter, as a user does. */
    void enter(String id) {
        for (ExperienceView.Building building : activity.experience.buildings)
            if (building.id.equals(id)) activity.experience.selectBuilding(building);
        settle();
        tap("card-enter");
    }

    /** A request on the app's session, as the app's client sends it. */
    JSONObject api(String path, String method, JSONObject body) throws Exception {
        return new ApiClient(activity).json(path, method, body);
    }

    /** Registers the account (password secret123) with an invite code, signed in on the app's session; returns its id. */
    String signUp(String user) throws Exception {
        return new ApiClient(RuntimeEnvironment.getApplication()).json("/api/aoe/auth/register", "POST", new JSONObject().put("username", user)
                .put("password", "secret123").put("inviteCode", "AOE0000001").put("consent", true)).getJSONObject("user").getString("id");
    }

    /** Draws the screen, dialogs and popups over the activity, into a PNG. */
    File screenshot(File out) throws java.io.IOException {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
                Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        List<View> roots = roots();
        java.util.Collections.reverse(roots);
        for (View root : roots) {
            if (root == decor || !root.isShown()) continue;
            int[] at = new int[2];
            root.getLocationOnScreen(at);
            Canvas canvas = new Canvas(bitmap);
            canvas.translate(at[0], at[1]);
            root.draw(canvas);
        }
        // The GL surface never draws here: what shows through the windows is black, as a blank surface.
        Bitmap shown = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas screen = new Canvas(shown);
        screen.drawColor(android.graphics.Color.BLACK);
        screen.drawBitmap(bitmap, 0, 0, null);
        try (FileOutputStream stream = new FileOutputStream(out)) {
            shown.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        return out;
    }

    void play(String step) {
        int colon = step.indexOf(':');
        String verb = colon < 0 ? step : step.substring(0, colon), arg = colon < 0 ? "" : step.substring(colon + 1);
        switch (verb) {
            case "tap" -> tap(find(arg));
            case "type" -> {
                int eq = arg.indexOf('=');
                View view = find(arg.substring(0, eq));
                view.requestFocus();
                ((EditText) view).setText(arg.substring(eq + 1));
            }
            case "touch", "drag", "hold" -> {
                String[] parts = arg.split(";");
                long hold = 0;
                if (verb.equals("hold")) {
                    int comma = parts[0].lastIndexOf(',');
                    hold = Long.parseLong(parts[0].substring(comma + 1).trim());
                    parts[0] = parts[0].substring(0, comma);
                }
                List<float[]> points = new ArrayList<>();
                for (String p : parts) points.add(p.matches(" *-?[\\d.]+ *, *-?[\\d.]+ *") ? point(p) : centre(find(p)));
                drag(points, hold);
            }
            case "pinch" -> {
                String[] at = arg.split(",");
                pinch(Float.parseFloat(at[0]), Float.parseFloat(at[1]), Float.parseFloat(at[2]), Float.parseFloat(at[3]));
            }
            case "key" -> {
                View root = roots().stream().filter(View::hasFocus).findFirst().orElse(activity.getWindow().getDecorView());
                int code = KeyEvent.keyCodeFromString("KEYCODE_" + arg);
                root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
            }
            case "back" -> back();
            case "relaunch" -> launch(null);
            case "restore" -> launch(save());
            case "leave" -> controller.pause().stop().restart().start().resume();
            case "show" -> show();
            case "rotate" -> {
                boolean land = activity.getResources().getConfiguration().orientation
                        == android.content.res.Configuration.ORIENTATION_LANDSCAPE;
                RuntimeEnvironment.setQualifiers(land ? "+port" : "+land");
                controller.configurationChange();
            }
            case "pick", "save" -> answer(new File(arg));
            case "cancel" -> answer(null);
            case "wait" -> {
                for (long ms = Long.parseLong(arg); ms > 0; ms -= 16) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
                    frame();
                }
            }
            default -> throw new IllegalArgumentException("unknown step: " + step);
        }
    }

    private static float[] point(String text) {
        String[] xy = text.split(",");
        return new float[]{Float.parseFloat(xy[0].trim()), Float.parseFloat(xy[1].trim())};
    }

    /** The view's middle on the screen. */
    private static float[] centre(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        return new float[]{at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f};
    }

    /** The topmost window first. */
    List<View> roots() {
        List<View> roots = new ArrayList<>(WindowManagerGlobal.getInstance().getWindowViews());
        java.util.Collections.reverse(roots);
        return roots;
    }

    View find(String key) {
        for (View root : roots()) {
            View view = search(root, key, true);
            if (view == null) view = search(root, key, false);
            if (view != null) return view;
        }
        throw new IllegalStateException("no view shows " + key);
    }

    /** A shown view tagged key, else a shown text view whose text is key (exact) or holds it. */
    private static View search(View view, String key, boolean exact) {
        if (!view.isShown()) return null;
        if (exact && key.equals(view.getTag())) return view;
        if (view instanceof TextView text) {
            String value = String.valueOf(text.getText());
            if (exact ? value.equals(key) : value.contains(key)) return view;
        }
        if (view instanceof ViewGroup group) {
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View found = search(group.getChildAt(i), key, exact);
                if (found != null) return found;
            }
        }
        return null;
    }

    void tap(View view) {
        // A view not yet laid out gets its frame, and one scrolled out of sight is scrolled into view first, as a user does.
        if (!view.getGlobalVisibleRect(new Rect())) {
            vsync();
            view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
            Object name = view.getTag() != null ? view.getTag() : view instanceof TextView text ? text.getText() : view;
            if (!view.getGlobalVisibleRect(new Rect())) throw new IllegalStateException(name + " is out of sight");
        }
        if (view.hasOnClickListeners()) {
            view.performClick();
            return;
        }
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        View root = view.getRootView();
        long now = SystemClock.uptimeMillis();
        dispatch(root, MotionEvent.ACTION_DOWN, now, now, x, y);
        dispatch(root, MotionEvent.ACTION_UP, now, now + 50, x, y);
        // A list item clicks once its pressed state has shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(android.view.ViewConfiguration.getPressedStateDuration()));
    }

    void drag(List<float[]> points) { drag(points, 0); }

    /** A finger down on the first point (screen pixels) in the topmost window there, held for hold ms of frames, moved on through the rest and lifted. */
    void drag(List<float[]> points, long hold) {
        float[] first = points.get(0).clone(), last = points.get(points.size() - 1);
        View root = window(first);
        float dx = first[0] - points.get(0)[0], dy = first[1] - points.get(0)[1];
        long down = SystemClock.uptimeMillis(), time = down;
        dispatch(root, MotionEvent.ACTION_DOWN, down, time, first[0], first[1]);
        if (hold > 0) {
            play("wait:" + hold);
            time = SystemClock.uptimeMillis();
        }
        for (float[] p : points.subList(1, points.size())) {
            time += 16;
            dispatch(root, MotionEvent.ACTION_MOVE, down, time, p[0] + dx, p[1] + dy);
        }
        dispatch(root, MotionEvent.ACTION_UP, down, time + 16, last[0] + dx, last[1] + dy);
    }

    /** The topmost shown window under the point (screen pixels), the point moved into its coordinates; else the activity's. */
    View window(float[] point) {
        for (View root : roots()) {
            int[] at = new int[2];
            root.getLocationOnScreen(at);
            if (root.isShown() && new Rect(at[0], at[1], at[0] + root.getWidth(), at[1] + root.getHeight()).contains((int) point[0], (int) point[1])) {
                point[0] -= at[0];
                point[1] -= at[1];
                return root;
            }
        }
        return activity.getWindow().getDecorView();
    }

    /** Two fingers about x,y (screen pixels), their span going from from to to (pixels) over four moves. */
    void pinch(float x, float y, float from, float to) {
        float[] centre = {x, y};
        View root = window(centre);
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[1].id = 1;
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | second, 2, 2, 2, 2, MotionEvent.ACTION_POINTER_UP | second, MotionEvent.ACTION_UP};
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < actions.length; i++) {
            float span = from + (to - from) * Math.min(4, Math.max(0, i - 1)) / 4f;
            MotionEvent.PointerCoords[] points = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            for (int p = 0; p < 2; p++) {
                points[p].x = centre[0] + (p == 0 ? -span : span) / 2;
                points[p].y = centre[1];
                points[p].pressure = 1;
            }
            MotionEvent event = MotionEvent.obtain(down, down + i * 16L, actions[i], i == 0 || i == 7 ? 1 : 2, ids, points, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
            root.dispatchTouchEvent(event);
            event.recycle();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void dispatch(View root, int action, long down, long time, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, time, action, x, y, 0);
        root.dispatchTouchEvent(event);
        event.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    void back() {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) dialog.onBackPressed();
        else activity.onBackPressed();
    }

    /** Answers the last activity started for a result (a picker or a save) with the file's document Uri, or as cancelled (null). */
    void answer(File file) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        if (request == null) throw new IllegalStateException("no picker is waiting");
        if (file == null) shadow.receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        else shadow.receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(picked(file)));
    }

    /** The content Uri a picker hands back for a file (to read or to write), with Documents serving it. */
    Uri picked(File file) {
        Robolectric.setupContentProvider(Documents.class, Documents.AUTHORITY);
        return uri(file);
    }

    /** The content Uri a picker hands back for a file, served by Documents. */
    static Uri uri(File file) {
        return new Uri.Builder().scheme("content").authority(Documents.AUTHORITY).path(file.getAbsolutePath()).build();
    }

    /** The document provider behind the pickers: this machine's files, named and typed, read and written in place. */
    public static final class Documents extends ContentProvider {
        static final String AUTHORITY = "com.rallefen.android.validation.test.documents";

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return URLConnection.guessContentTypeFromName(uri.getPath()); }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.parseMode(mode));
        }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            File source = new File(uri.getPath());
            String[] columns = projection != null ? projection : new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++)
                row[i] = columns[i].equals(OpenableColumns.SIZE) ? (Object) source.length() : columns[i].equals(OpenableColumns.DISPLAY_NAME) ? source.getName() : null;
            MatrixCursor cursor = new MatrixCursor(columns);
            cursor.addRow(row);
            return cursor;
        }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private Bitmap frame;

    /** One display frame: the window draws, as a device draws on each vsync (views animate in onDraw). */
    void frame() {
        View decor = activity.getWindow().getDecorView();
        if (frame == null || frame.getWidth() != decor.getWidth() || frame.getHeight() != decor.getHeight()) {
            frame = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        }
        decor.draw(new Canvas(frame));
    }

    /** More work under way that settle waits for, such as a task an app's pool holds but has not begun. */
    final List<BooleanSupplier> busyWhile = new ArrayList<>();

    /** Lets the main looper and the app's worker threads settle. */
    void settle() {
        long end = System.currentTimeMillis() + 30_000;
        int quiet = 0;
        while (quiet < 5 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            vsync();
            quiet = busy() || busyWhile.stream().anyMatch(BooleanSupplier::getAsBoolean) ? 0 : quiet + 1;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** A frame asked for comes at its vsync, within 16 ms, as time passes between a user's acts. */
    private static void vsync() {
        long vsync = ShadowChoreographer.getNextVsyncTime();
        if (vsync > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(1, vsync - SystemClock.uptimeMillis())));
    }

    private static boolean busy() {
        // A message posted to a worker looper is pending work before its thread wakes to run it.
        for (Looper looper : org.robolectric.shadows.ShadowLooper.getAllLoopers())
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive() && !shadowOf(looper).isIdle()) return true;
        String app = Driver.class.getPackageName() + ".", server = Backend.class.getPackageName() + ".";
        for (var entry : Thread.getAllStackTraces().entrySet()) {
            if (entry.getKey() == Thread.currentThread()) continue;
            for (StackTraceElement frame : entry.getValue()) {
                String name = frame.getClassName();
                if (name.startsWith(app) && !name.startsWith(server) && !name.startsWith(Driver.class.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The state the activity saves as the system takes it away. */
    Bundle save() {
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        return saved;
    }

    @Override
    public void close() {
        if (controller != null) controller.pause().stop().destroy();
        backend.stop();
    }
}
