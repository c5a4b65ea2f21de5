/*
 * Serves asset bitmaps without blocking the caller. get only reads the cache, request queues a
 * decode on the one worker, and when a decode finishes the changed callback runs so the caller can
 * call get again. pending and the cache are used under the object lock; closed is read without it.
 */
package com.rallefen.android.validation;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// Decodes asset bitmaps on a worker thread into a size-bounded cache.
final class FrameStore {
    final AssetManager assets;
    final Runnable changed;
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    final HashSet<String> pending = new HashSet<>();
    /**
     * The 96 MiB budget is counted in bytes, so a 1000x1000 ARGB_8888 bitmap (4,000,000 bytes)
     * uses about 4% of it.
     */
    final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(96 * 1024 * 1024) {
        @Override public int sizeOf(String key, Bitmap bitmap) { return bitmap.getAllocationByteCount(); }
    };
    volatile boolean closed;

    public FrameStore(AssetManager assets, Runnable changed) { this.assets = assets; this.changed = changed; }

    public synchronized Bitmap get(String path) { return cache.get(path); }

    public synchronized void request(String path) {
        // Skips paths that are already cached or queued and caps queued decodes at 12; a skipped
        // request is dropped, not deferred, so callers must ask again.
        if (closed || cache.get(path) != null || pending.size() >= 12 || !pending.add(path)) return;
        worker.execute(() -> decode(path));
    }

    private void decode(String path) {
        Bitmap image = null;
        try (InputStream input = assets.open(path)) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // Label images decode at half width and half height, which is a quarter of the bytes.
            if (path.contains("/labels/")) options.inSampleSize = 2;
            image = BitmapFactory.decodeStream(input, null, options);
        } catch (IOException ignored) { }
        // A failed open or decode leaves image null, but the path still leaves pending, so a later
        // request can retry it.
        synchronized (this) {
            pending.remove(path);
            if (image != null && !closed) cache.put(path, image);
        }
        // Runs on the worker thread and outside the lock.
        if (!closed) changed.run();
    }

    public void close() {
        closed = true;
        worker.shutdownNow();
        synchronized (this) { cache.evictAll(); }
    }
}
