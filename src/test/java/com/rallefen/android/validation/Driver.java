package com.rallefen.android.validation;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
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
    }

    /** Launches MainActivity from the launcher (ending one launched before; with its saved state, if given) and settles. */
    MainActivity launch(Bundle saved) {
        if (controller != null) controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        controller.create(saved).start();
        if (saved != null) controller.restoreInstanceState(saved);
        controller.postCreate(saved).resume().visible().windowFocusChanged(true);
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
    List<String> texts() {
        List<String> out = new ArrayList<>();
        for (View root : roots()) texts(root, out);
        return out;
    }

    private static void texts(View view, List<String> out) {
        if (!view.isShown()) return;
        if (view instanceof TextView text && text.getText().length() > 0) {
            Object tag = view.getTag();
            out.add((tag instanceof String ? "[" + tag + "] " : "") + text.getText().toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i), out);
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
            case "touch" -> drag(List.of(point(arg)));
            case "drag" -> {
                List<float[]> points = new ArrayList<>();
                for (String p : arg.split(";")) points.add(point(p));
                drag(points);
            }
            case "back" -> back();
            case "rotate" -> {
                boolean land = activity.getResources().getConfiguration().orientation
                        == android.content.res.Configuration.ORIENTATION_LANDSCAPE;
                RuntimeEnvironment.setQualifiers(land ? "+port" : "+land");
                controller.configurationChange();
            }
            case "pick", "save" -> answer(new File(arg));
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

    void drag(List<float[]> points) {
        View root = activity.getWindow().getDecorView();
        long down = SystemClock.uptimeMillis(), time = down;
        float[] first = points.get(0), last = points.get(points.size() - 1);
        dispatch(root, MotionEvent.ACTION_DOWN, down, time, first[0], first[1]);
        for (float[] p : points.subList(1, points.size())) {
            time += 16;
            dispatch(root, MotionEvent.ACTION_MOVE, down, time, p[0], p[1]);
        }
        dispatch(root, MotionEvent.ACTION_UP, down, time + 16, last[0], last[1]);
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

    /** Answers the last activity started for a result (a picker or a save) with the file's document Uri. */
    void answer(File file) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        if (request == null) throw new IllegalStateException("no picker is waiting");
        shadow.receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(picked(file)));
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
            quiet = busy() || busyWhile.stream().anyMatch(BooleanSupplier::getAsBoolean) ? 0 : quiet + 1;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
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
