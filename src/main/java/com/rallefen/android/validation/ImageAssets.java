/*
 * Loads remote images and locally chosen reference images into ImageView targets, decoding them
 * off the UI thread. The display path keys each request by owner, width and path, serves hits from
 * a byte-sized bitmap cache, merges requests for the same key into one load, and finishes on the
 * UI thread in storeBitmap. Reference images are first copied by reference() into the cache
 * directory and checked for size and type, then shown through displayReference. An epoch counter
 * and the targets map drop results that are stale because of a clear, a close or a view being
 * reused.
 */
package com.rallefen.android.validation;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class ImageAssets {
    static final int MAX_FILE = 8 * 1024 * 1024;
    static final int MAX_TOTAL = 30 * 1024 * 1024;

    /**
     * Source of the raw bytes for display loads, called on a worker thread with the relative path
     * passed to display.
     */
    public interface Reader { byte[] read(String relative) throws IOException; }
    public static final class Reference {
        final File file; final String name; final String mime; final long bytes;
        public Reference(File file, String name, String mime, long bytes) {
            this.file = file;
            this.name = name;
            this.mime = mime;
            this.bytes = bytes;
        }
    }

    final MainActivity activity;
    final ApiClient api;
    final ExecutorService worker = Executors.newFixedThreadPool(2);
    // Sized by bitmap allocation bytes, not by entry count.
    final LruCache<String, Bitmap> cache = new LruCache<>(20 * 1024 * 1024) {
        @Override public final int sizeOf(String key, Bitmap value) { return value.getAllocationByteCount(); }
    };
    /**
     * One list of waiting views per key whose load is still running; a key's presence means a task
     * is already queued for it.
     */
    final Map<String, List<WeakReference<ImageView>>> waiting = new HashMap<>();
    /**
     * Holds the latest key asked for by each view, so a reused view ignores results for its older
     * requests; weak keys let views be collected.
     */
    final Map<ImageView, String> targets = new WeakHashMap<>();
    /**
     * Defaults to api.imageBytes; loadImageTask reads through it, so replacing it changes where
     * display loads get their bytes.
     */
    Reader reader;
    volatile int epoch;
    volatile boolean closed;

    public ImageAssets(MainActivity activity, ApiClient api) {
        this.activity = activity;
        this.api = api;
        this.reader = api::imageBytes;
    }

    // Bumping the epoch makes results of loads started before the clear be ignored.
    public final void clear() { epoch++; cache.evictAll(); waiting.clear(); targets.clear(); }
    public final void close() { closed = true; clear(); worker.shutdownNow(); }
    public final void display(ImageView target, String relative, int width) {
        // Width is part of the key, so the same path at 200 and 400 pixels is decoded and cached
        // twice.
        String key = api.owner + ":" + width + ":" + relative;
        targets.put(target, key);
        Bitmap cached = cache.get(key);
        if (cached != null) { target.setImageBitmap(cached); return; }
        List<WeakReference<ImageView>> pending = waiting.get(key);
        // A load for this key is already running, so this view only joins its waiting list and no
        // second read starts.
        if (pending != null) { pending.add(new WeakReference<>(target)); return; }
        ArrayList<WeakReference<ImageView>> list = new ArrayList<>();
        list.add(new WeakReference<>(target));
        waiting.put(key, list);
        final int expected = epoch;
        worker.execute(() -> loadImageTask(relative, width, expected, key));
    }

    /**
     * Reference loads skip the cache and the waiting list: every call decodes the copied file
     * again at a 128-pixel target.
     */
    public final void displayReference(ImageView target, Reference reference) {
        String key = "reference:" + reference.file.getName();
        targets.put(target, key);
        final int expected = epoch;
        worker.execute(() -> loadReferenceTask(reference, expected, key, target));
    }

    public final Reference reference(Uri source) throws IOException { return reference(source, MAX_FILE, false); }
    // Copies the content URI into the cache directory and checks size and image type.
    public final Reference reference(Uri source, int maxBytes, boolean allowGif) throws IOException {
        if (!"content".equals(source.getScheme())) throw new IOException("unsupported reference URI");
        ContentResolver resolver = activity.getContentResolver();
        String name = "参考图片";
        try (Cursor cursor = resolver.query(source, new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE }, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                if (!cursor.isNull(0)) name = cursor.getString(0);
                // The size the provider reports may be missing, so this is only an early reject;
                // the copy loop below enforces the limit again.
                if (!cursor.isNull(1) && cursor.getLong(1) > maxBytes) throw new IOException("reference too large");
            }
        }
        File dir = new File(activity.getCacheDir(), "image-references"); dir.mkdirs();
        File file = new File(dir, UUID.randomUUID() + ".image");
        int copied = 0;
        try (InputStream input = resolver.openInputStream(source); FileOutputStream output = new FileOutputStream(file)) {
            if (input == null) throw new IOException("reference unavailable");
            byte[] buffer = new byte[8192]; int read;
            while ((read = input.read(buffer)) != -1) {
                // Counts bytes as they arrive and stops once the limit is passed, even when no
                // size was reported.
                copied += read; if (copied > maxBytes) throw new IOException("reference too large");
                output.write(buffer, 0, read);
            }
        } catch (Exception error) { file.delete(); throw error; }
        BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
        // Only the header is read; for data that isn't an image outMimeType stays null and the
        // check below fails.
        BitmapFactory.decodeFile(file.getPath(), bounds); String mime = bounds.outMimeType;
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0
            || !Arrays.asList("image/jpeg", "image/png", "image/webp").contains(mime) && !(allowGif && "image/gif".equals(mime))) {
            file.delete(); throw new IOException("unsupported reference image");
        }
        // The display name is cut to at most 160 characters, and the byte count is what was
        // actually copied.
        return new Reference(file, name.substring(0, Math.min(160, name.length())), mime, copied);
    }

    private void loadImageTask(String relative, int width, int expected, String key) {
        // Any read or decode failure becomes null, so the UI callback still runs and removes the
        // waiting entry.
        Bitmap bitmap = null; try { bitmap = decode(reader.read(relative), width); } catch (Exception error) { bitmap = null; }
        final Bitmap decoded = bitmap;
        activity.runOnUiThread(() -> storeBitmap(expected, key, decoded));
    }

    private void storeBitmap(int expected, String key, Bitmap decoded) {
        // Results from before a clear or close are dropped; the waiting list is left alone because
        // clear already emptied it.
        if (closed || expected != epoch) return;
        List<WeakReference<ImageView>> pending = waiting.remove(key);
        // Failures are not cached, and the waiting entry is already removed, so a later display
        // call for the key starts a new load.
        if (decoded != null) cache.put(key, decoded);
        if (pending == null) return;
        for (WeakReference<ImageView> reference : pending) {
            ImageView target = reference.get();
            // Skips views that were collected or that have since been pointed at a different key.
            if (target == null || !key.equals(targets.get(target))) continue;
            if (decoded != null) target.setImageBitmap(decoded);
            else target.setContentDescription("图片暂未加载，点击重试预览");
        }
    }

    private void loadReferenceTask(Reference reference, int expected, String key, ImageView target) {
        Bitmap bitmap = null; try { bitmap = decode(Files.readAllBytes(reference.file.toPath()), 128); } catch (Exception error) { bitmap = null; }
        final Bitmap decoded = bitmap;
        activity.runOnUiThread(() -> showReference(expected, key, target, decoded));
    }

    private void showReference(int expected, String key, ImageView target, Bitmap decoded) {
        // On a failed decode the view keeps whatever it showed before.
        if (closed || epoch != expected || !key.equals(targets.get(target))) return;
        if (decoded != null) target.setImageBitmap(decoded);
    }

    // Doubles the sample size until the longer side fits the target and the pixel count stays under 4 million.
    public static Bitmap decode(byte[] data, int target) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        // Dimensions come from a header-only decode; zero, negative or above 40000 on either side
        // fails before any pixels are allocated.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0 || bounds.outWidth > 40000 || bounds.outHeight > 40000) {
            throw new IOException("invalid image dimensions");
        }
        BitmapFactory.Options options = new BitmapFactory.Options(); options.inSampleSize = 1;
        // Example: 4000x3000 with target 1000 tries sample 2 (2000 is still over 1000), then 4
        // (1000 fits and 12,000,000/16 = 750,000 pixels), so it decodes at 1000x750.
        while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > target
            || (long) bounds.outWidth * bounds.outHeight / options.inSampleSize / options.inSampleSize > 4_000_000L) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (bitmap == null) throw new IOException("image decode failed");
        return bitmap;
    }
}
