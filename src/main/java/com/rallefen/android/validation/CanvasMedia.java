/*
 * Loads, caches and shows canvas media, and moves assets between the device and the server.
 * bitmap() sends decodes to the pool and finishBitmap() settles them on the main thread, using
 * pending, waiting and failed to merge duplicate requests and remember bad keys, while clear()
 * bumps epoch so that work already in flight is dropped. preview() fetches through the same disk
 * cache and builds an image, video, audio or text view in a dialog, and pause() tears it down.
 * Export and import launch a document picker, and exportResult() or importResult() acts only after
 * exportProjects() or pick() has recorded the current owner.
 */
package com.rallefen.android.validation;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.util.LruCache;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Canvas resource library: remote media is downloaded into the app cache and decoded on a bounded
// worker pool, with results from a stale session discarded on the main thread.
final class CanvasMedia {
    /**
     * Size-cap error; showImportError checks for this type to show the 8 MB message in place of a
     * generic one.
     */
    static final class Limit extends IOException {}

    final CanvasStudio model;
    /**
     * Bitmap decodes and preview downloads share these two threads, so a slow preview download can
     * delay queued thumbnails.
     */
    final ExecutorService decoder = Executors.newFixedThreadPool(2);
    /**
     * Capacity is counted in bytes because sizeOf returns each bitmap's allocation; an ARGB_8888
     * bitmap of 2048 by 2048 takes 16 MiB of the 24 MiB budget.
     */
    final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(24 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getAllocationByteCount();
        }
    };
    /**
     * Both sets hold owner:path keys; pending marks a decode that is queued or running, and failed
     * keeps keys whose decode gave no bitmap, which are not retried until clear() empties it.
     */
    final Set<String> pending = new HashSet<>(), failed = new HashSet<>();
    /**
     * Extra ready callbacks from callers that asked for a key while its decode was in flight.
     */
    private final Map<String, List<Runnable>> waiting = new HashMap<>();
    File root;
    android.media.MediaPlayer audio;
    android.widget.VideoView video;
    AlertDialog preview;
    boolean audioReady;
    /**
     * Incremented by clear(); background work captures it when it starts and drops its result if
     * the value has changed by the time it returns.
     */
    int epoch;
    /**
     * pickerOwner is the owner that launched a picker, and its result is ignored after an owner
     * switch; pickerProject is the project open at pick time, or empty if none was open.
     */
    String pickerOwner = "", pickerProject = "";
    /**
     * Projects waiting for the user to choose a save location; set by exportProjects and taken by
     * exportResult.
     */
    JSONArray exportData;

    CanvasMedia(CanvasStudio model) {
        this.model = model;
        root = new File(model.activity.getCacheDir(), "canvas-media");
        // The result of mkdirs is not checked; if the directory is missing, file() fails later
        // when it opens its temp file.
        root.mkdirs();
    }

    void close() {
        clear();
        // clear() bumps epoch before the pool shuts down, so a decode whose result is already
        // queued for the main thread is recycled and never cached.
        decoder.shutdownNow();
    }

    void clear() {
        // Must come first: finishBitmap returns early on a stale epoch without touching pending,
        // so the clears below are what stop old keys from blocking new decodes.
        epoch++;
        pause();
        cache.evictAll();
        pending.clear();
        waiting.clear();
        failed.clear();
        exportData = null;
        pickerOwner = "";
    }

    boolean dismiss() {
        // Returns true only when a showing preview was closed, so callers can tell whether the
        // event was consumed.
        if (preview == null || !preview.isShowing()) return false;
        preview.dismiss();
        return true;
    }

    void pause() {
        audioReady = false;
        if (video != null) {
            video.stopPlayback();
            video = null;
        }
        if (audio != null) {
            audio.release();
            audio = null;
        }
        if (preview != null) {
            // The field is cleared before dismiss because dismissing fires the listener that calls
            // pause() again, and that nested call must find no dialog left.
            AlertDialog current = preview;
            preview = null;
            current.dismiss();
        }
    }

    byte[] bytes(String path) throws IOException {
        // Every remote media fetch made through this class passes the same 64 MiB cap to the API
        // client.
        return model.flow.api.canvasBytes(path, 64 * 1024 * 1024);
    }

    static byte[] readBytes(java.io.InputStream input, int limit) throws IOException {
        // A null stream is rejected up front, and try-with-resources closes the input on every
        // path.
        if (input == null) throw new IOException("empty media");
        try (input; java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream()) {
            byte[] data = new byte[8192]; int read;
            while ((read = input.read(data)) != -1) {
                // The cap is checked before each write, so with an 8 MiB limit a stream of exactly
                // 8 MiB succeeds and one extra byte throws Limit.
                if (output.size() + read > limit) throw new Limit();
                output.write(data, 0, read);
            }
            return output.toByteArray();
        }
    }

    File file(String path) throws IOException {
        // Named by the digest of owner:path, so the same path under two owners is cached as two
        // separate files.
        File cached = new File(root, CanvasStudio.digest(model.owner + ":" + path));
        if (cached.isFile()) return cached;
        byte[] data = bytes(path);
        // The download is written to a uniquely named temp file and then renamed, so the cached
        // name only appears once its bytes are complete.
        File temp = new File(root, cached.getName() + "." + UUID.randomUUID() + ".tmp");
        try (java.io.OutputStream output = new java.io.FileOutputStream(temp)) { output.write(data); }
        // If the rename fails because another thread already created the cached file, that copy is
        // used; otherwise the write counts as failed.
        if (!temp.renameTo(cached)) {
            temp.delete();
            if (!cached.isFile()) throw new IOException("cache write failed");
        }
        return cached;
    }

    void loadImage(String path, ImageView view) {
        // The callback reads the bitmap back from the cache, so a failed decode sets null and
        // clears the view; views detached in the meantime are left alone.
        Bitmap bitmap = bitmap(path, () -> { if (view.isAttachedToWindow()) view.setImageBitmap(cache.get(model.owner + ":" + path)); });
        if (bitmap != null) view.setImageBitmap(bitmap);
    }

    /**
     * Returns a bitmap at once on a cache hit; otherwise returns null and later runs ready on the
     * main thread. The sets and map are unsynchronized and finishBitmap changes them on the main
     * thread, so callers stay there too.
     */
    Bitmap bitmap(String path, Runnable ready) {
        if (path.isEmpty()) return null;
        String key = model.owner + ":" + path;
        Bitmap cached = cache.get(key);
        if (cached != null) return cached;
        // A false result from add means a decode for this key is already in flight, so ready is
        // queued to run when that decode finishes.
        if (failed.contains(key)) return null;
        if (!pending.add(key)) {
            waiting.computeIfAbsent(key, k -> new ArrayList<>()).add(ready);
            return null;
        }
        // Captured so that finishBitmap can discard a decode that finishes after clear().
        int generation = epoch;
        decoder.execute(() -> {
            Bitmap loaded = null;
            try {
                File source = file(path);
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(source.getPath(), bounds);
                // The bounds-only pass reads just the header; a non-positive size means the file
                // is not a decodable image and goes to the failure path.
                if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw new IOException("image decode");
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 1;
                while (bounds.outWidth / options.inSampleSize > 2048 || bounds.outHeight / options.inSampleSize > 2048) options.inSampleSize *= 2;
                loaded = BitmapFactory.decodeFile(source.getPath(), options);
            } catch (Exception ignored) {}
            Bitmap finished = loaded;
            model.activity.runOnUiThread(() -> finishBitmap(generation, finished, key, ready));
        });
        return null;
    }

    void finishBitmap(int generation, Bitmap bitmap, String key, Runnable ready) {
        // A stale result is recycled because nothing will cache it, and pending and waiting are
        // left as clear() set them.
        if (generation != epoch) {
            if (bitmap != null) bitmap.recycle();
            return;
        }
        pending.remove(key);
        // Both entries are removed before any callback runs, so a callback that asks for the same
        // key again gets the cache or the failed set, not a pending state.
        List<Runnable> others = waiting.remove(key);
        if (bitmap != null) cache.put(key, bitmap);
        else failed.add(key);
        // ready runs on success and on failure; callers tell the two apart by reading the cache.
        ready.run();
        if (others != null) for (Runnable other : others) other.run();
    }

    void preview(String path, String type) {
        if (path.isEmpty()) return;
        // Closes any earlier preview and its player first, so only one preview dialog and media
        // player exist at a time.
        pause();
        // pause() leaves epoch unchanged, so only clear() makes this preview stale.
        int generation = epoch;
        FrameLayout box = new FrameLayout(model.activity);
        // The host height minus 170dp, kept between 110dp and 360dp; a host of 400dp gives 230dp.
        int height = Math.max(model.flow.dp(110), Math.min(model.flow.dp(360), model.flow.host.getHeight() - model.flow.dp(170)));
        box.setMinimumHeight(height);
        TextView loading = new TextView(model.activity); loading.setText("正在载入…"); loading.setGravity(Gravity.CENTER); box.addView(loading, new FrameLayout.LayoutParams(-1, -1));
        preview = new AlertDialog.Builder(model.activity)
                .setTitle(type.equals("video") ? "视频" : type.equals("audio") ? "音频" : "素材")
                .setView(box).setPositiveButton("关闭", null).create();
        // However the dialog closes, pause() stops the video and releases the audio player.
        preview.setOnDismissListener(dialog -> pause());
        preview.show();
        decoder.execute(() -> {
            File file; Exception problem = null;
            try { file = file(path); } catch (Exception error) { file = null; problem = error; }
            File source = file; Exception failure = problem;
            model.activity.runOnUiThread(() -> {
                // Drops the result if clear() ran or no preview dialog is showing any more.
                if (generation != epoch || preview == null || !preview.isShowing()) return;
                // On a failed fetch the loading text stays in place and shows the error message.
                if (failure != null) { loading.setText("素材加载失败，请检查网络后重试。"); return; }
                box.removeAllViews();
                if (type.equals("image")) {
                    ImageView image = new ImageView(model.activity); image.setAdjustViewBounds(true); image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    // The image path goes through loadImage, so it uses the downsampled cache
                    // entry and not the raw file fetched here.
                    box.addView(image, new FrameLayout.LayoutParams(-1, height, Gravity.CENTER)); loadImage(path, image);
                } else if (type.equals("video")) {
                    video = new android.widget.VideoView(model.activity); box.addView(video, new FrameLayout.LayoutParams(-1, height, Gravity.CENTER));
                    android.widget.MediaController controller = new android.widget.MediaController(model.activity);
                    controller.setAnchorView(video); video.setMediaController(controller); video.setVideoPath(source.getPath());
                    // The error listener returns true to mark the error handled after showing its
                    // own status message.
                    video.setOnPreparedListener(player -> video.start()); video.setOnErrorListener((player, what, extra) -> { model.status("设备无法播放此视频格式。"); return true; });
                } else if (type.equals("audio")) {
                    try {
                        audioReady = false;
                        audio = new android.media.MediaPlayer(); audio.setDataSource(source.getPath());
                        Button control = new Button(model.activity); control.setText("正在准备音频…"); control.setEnabled(false);
                        audio.setOnPreparedListener(player -> {
                            // Ignores a prepared callback from a player that pause() has already
                            // released and replaced.
                            if (audio != player) return;
                            audioReady = true; control.setText("播放 / 暂停"); control.setEnabled(true); player.start();
                        });
                        audio.setOnErrorListener((player, what, extra) -> {
                            audioReady = false; control.setEnabled(false); control.setText("音频无法播放"); return true;
                        });
                        control.setOnClickListener(value -> {
                            // Clicks before preparation, after an error, or after pause() do
                            // nothing.
                            if (audio == null || !audioReady) return;
                            if (audio.isPlaying()) audio.pause();
                            else audio.start();
                        });
                        // Preparation runs asynchronously; the button stays disabled until the
                        // prepared listener enables it.
                        box.addView(control); audio.prepareAsync();
                    } catch (Exception error) { model.status("音频无法播放。"); }
                } else {
                    // Any type other than image, video or audio is shown as selectable text.
                    TextView text = new TextView(model.activity);
                    // Reads at most 1 MiB through ApiClient.read; any failure shows a fixed
                    // message in place of the text.
                    try { text.setText(ApiClient.read(new java.io.FileInputStream(source), 1024 * 1024)); } catch (Exception error) { text.setText("文本无法读取"); }
                    text.setTextSize(17); text.setTextIsSelectable(true); text.setPadding(model.flow.dp(16), model.flow.dp(12), model.flow.dp(16), model.flow.dp(12));
                    android.widget.ScrollView scroll = new android.widget.ScrollView(model.activity); scroll.addView(text);
                    box.addView(scroll, new FrameLayout.LayoutParams(-1, height));
                }
            });
        });
    }

    void deleteAsset(String id) {
        // The delete runs through model.task, then the asset list reloads with a flag saying
        // whether the picker screen is showing.
        model.task(() -> requestDelete(id), response -> refreshAssets(response),
                error -> showDeleteError(error));
    }

    JSONObject requestDelete(String id) throws Exception {
        // The id is URI-encoded so that characters such as a slash or a space stay inside one path
        // segment.
        return model.request("/assets/" + Uri.encode(id), "DELETE", null);
    }

    void refreshAssets(JSONObject response) { model.assets(model.screen.equals("asset-picker")); }

    void showDeleteError(Exception error) { model.status(ApiClient.friendly(error)); }

    void exportProjects(JSONArray projects) {
        if (projects.length() == 0) { model.status("没有可导出的画布。"); return; }
        try {
            // The toString round trip makes an independent copy, so later changes to the caller's
            // array do not change what gets exported.
            exportData = new JSONArray(projects.toString());
            pickerOwner = model.owner;
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT).setType("application/zip")
                    .addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_TITLE, "AOE-画布.zip");
            // The chosen document is expected back through the activity under request code 2114.
            model.activity.startActivityForResult(intent, 2114);
        } catch (Exception error) { model.status("无法打开文件保存器。"); }
    }

    void exportResult(Intent data) {
        // Runs only while an export is pending and the owner who started it is still active.
        if (data == null || data.getData() == null || exportData == null || !pickerOwner.equals(model.owner)) return;
        // exportData is taken and cleared at once, so a repeated result cannot start a second
        // export.
        Uri uri = data.getData(); JSONArray snapshot = exportData; exportData = null;
        model.status("正在打包画布与素材…");
        model.task(() -> writeExport(uri, snapshot), result -> showExported(result),
                error -> showExportFailed(error));
    }

    JSONObject writeExport(Uri uri, JSONArray snapshot) throws IOException, JSONException {
        try (java.io.OutputStream output = model.activity.getContentResolver().openOutputStream(uri, "w");
             ZipOutputStream zip = new ZipOutputStream(output)) {
            JSONArray manifest = new JSONArray(); long total = 0;
            for (int index = 0; index < snapshot.length(); index += 1) {
                JSONObject project = CanvasDocument.copy(snapshot.optJSONObject(index));
                JSONArray files = new JSONArray(); JSONArray nodes = project.optJSONArray("nodes");
                for (int nodeIndex = 0; nodeIndex < nodes.length(); nodeIndex += 1) {
                    JSONObject node = nodes.optJSONObject(nodeIndex); JSONObject meta = node.optJSONObject("metadata");
                    // Only image, video and audio nodes with metadata and non-empty content get
                    // zip entries; every other node goes into the manifest unchanged.
                    if (meta == null || !java.util.Arrays.asList("image", "video", "audio").contains(node.optString("type"))) continue;
                    String media = meta.optString("content"); if (media.isEmpty()) continue;
                    byte[] data = bytes(media); total += data.length;
                    // The running total covers all projects together; a 150 MiB total plus a 20
                    // MiB file reaches 170 MiB, throws Limit and ends the whole export.
                    if (total > 160 * 1024 * 1024) throw new Limit();
                    // A missing mimeType falls back by node type to image/png, video/mp4 or
                    // audio/mpeg.
                    String mime = meta.optString("mimeType", node.optString("type").equals("image") ? "image/png" : node.optString("type").equals("video") ? "video/mp4" : "audio/mpeg");
                    // The extension comes from substring checks on the MIME type; image/jpeg gives
                    // jpg, and anything unmatched gives png.
                    String extension = mime.contains("jpeg") ? "jpg" : mime.contains("webp") ? "webp" : mime.contains("video") ? "mp4" : mime.contains("audio") ? "mp3" : "png";
                    // Key and path each get a fresh id; the key is written into the node metadata,
                    // and the files entry links it to the path inside the zip.
                    String key = node.optString("type") + ":" + CanvasDocument.id(), file = "projects/" + project.optString("id") + "/files/" + CanvasDocument.id() + "." + extension;
                    CanvasDocument.put(meta, "storageKey", key);
                    files.put(CanvasDocument.object("storageKey", key, "path", file, "mimeType", mime, "bytes", data.length));
                    zip.putNextEntry(new ZipEntry(file)); zip.write(data); zip.closeEntry();
                }
                manifest.put(CanvasDocument.object("project", project, "files", files));
            }
            // projects.json is written after every media entry, so it holds the storage keys
            // assigned above.
            zip.putNextEntry(new ZipEntry("projects.json"));
            zip.write(CanvasDocument.object("app", "infinite-canvas", "version", 3, "exportedAt", CanvasDocument.now(), "projects", manifest).toString(2).getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return new JSONObject();
    }

    void showExported(JSONObject response) { model.status("画布已导出"); }

    void showExportFailed(Exception error) { model.status("导出未完成，请检查素材网络与存储空间后重试。"); }

    void pick() {
        pickerOwner = model.owner;
        // Records the owner and the open project so importResult can drop results after an owner
        // switch and applyImported can tell whether the same project is still open.
        CanvasDocument project = model.doc; pickerProject = project == null ? "" : project.project.optString("id");
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE)
                .putExtra(Intent.EXTRA_MIME_TYPES, new String[] { "image/png", "image/jpeg", "image/webp", "video/mp4", "audio/mpeg", "audio/mp4", "audio/wav", "text/plain" });
        model.activity.startActivityForResult(intent, 2113);
    }

    void importResult(Intent data) {
        Uri uri = data == null ? null : data.getData();
        if (uri == null || !pickerOwner.equals(model.owner)) return;
        // epoch and project are captured now because applyImported runs later and compares against
        // them.
        int generation = epoch; String project = pickerProject, name = "素材";
        try (Cursor cursor = model.activity.getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) name = cursor.getString(0);
        } catch (Exception ignored) {}
        model.status("正在读取素材…");
        String source = name;
        model.task(() -> uploadImport(uri, source), response -> applyImported(generation, project, response),
                error -> showImportError(error));
    }

    JSONObject uploadImport(Uri uri, String name) throws Exception {
        String type = model.activity.getContentResolver().getType(uri);
        // Rejects a null MIME type or one outside the accepted set before any bytes are read.
        if (type == null || !type.matches("(?:image/(?:png|jpeg|webp)|video/mp4|audio/(?:mpeg|mp4|wav|x-wav)|text/plain)")) throw new IOException("unsupported media");
        byte[] data;
        // Reads at most 8 MiB; a larger file throws Limit, which showImportError reports with its
        // own message.
        try (java.io.InputStream input = model.activity.getContentResolver().openInputStream(uri)) { data = readBytes(input, 8 * 1024 * 1024); }
        // The part before the slash becomes the asset kind; audio/mpeg gives audio.
        String asset = type.split("/")[0];
        if (asset.equals("image")) {
            BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
            // Only the image header is checked, which rejects undecodable data and any side above
            // 20000 pixels.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0 || bounds.outWidth > 20000 || bounds.outHeight > 20000) throw new IOException("invalid image");
        }
        // The whole file is sent inline as a base64 data URL in the POST body.
        JSONObject object = CanvasDocument.object("id", "aoe-asset-" + CanvasDocument.id(), "name", name, "title", name, "kind", asset,
                "type", type, "size", data.length, "source", "aoe-canvas", "createdAt", CanvasDocument.now(), "url", "data:" + type + ";base64,"
                + Base64.encodeToString(data, Base64.NO_WRAP));
        // Text assets also carry their bytes decoded as UTF-8 in caption.
        if (asset.equals("text")) CanvasDocument.put(object, "caption", new String(data, StandardCharsets.UTF_8));
        return model.request("/assets", "POST", CanvasDocument.object("asset", object));
    }

    void applyImported(int generation, String project, JSONObject response) throws IOException {
        // Skipped if clear() ran after the import started.
        if (generation != epoch) return;
        JSONObject asset = response.optJSONObject("asset");
        if (asset == null) throw new IOException("missing asset");
        model.assets.put(asset);
        // If a different project, or none, is open now compared with pick time, the screen is
        // re-rendered rather than the asset being added to the current canvas.
        if (model.doc == null || !model.doc.project.optString("id").equals(project)) model.render();
        else model.addAsset(asset);
        model.status("素材已保存到 AOE");
    }

    void showImportError(Exception error) { model.status(error instanceof Limit ? "素材超过 8 MB，请选择较小文件。" : ApiClient.friendly(error)); }

    void saveNode(JSONObject node) {
        // Reads model.doc with no null check, so it must only be called while a canvas is open.
        JSONObject meta = model.doc.meta(node);
        String content = meta.optString("content");
        if (content.isEmpty()) { model.status("节点还没有可保存的内容。"); return; }
        String type = node.optString("type");
        JSONObject asset = CanvasDocument.object("id", "aoe-asset-" + CanvasDocument.id(), "name", node.optString("title"),
                "title", node.optString("title"), "kind", type, "source", "aoe-canvas", "createdAt", CanvasDocument.now(),
                "caption", type.equals("text") ? content : "");
        // The MIME type falls back the same way as in export, and text is always text/plain.
        CanvasDocument.put(asset, "type", type.equals("text") ? "text/plain" : meta.optString("mimeType", type.equals("image") ? "image/png" : type.equals("video") ? "video/mp4" : "audio/mpeg"));
        // Text content becomes a UTF-8 base64 data URL; other kinds reuse content, the existing
        // media reference, as the url.
        CanvasDocument.put(asset, "url", type.equals("text") ? "data:text/plain;charset=utf-8;base64," + Base64.encodeToString(content.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP) : content);
        CanvasDocument.put(asset, "note", meta.optString("prompt"));
        CanvasDocument.put(asset, "tags", new JSONArray()); CanvasDocument.put(asset, "coverUrl", type.equals("image") ? content : "");
        model.task(() -> model.request("/assets", "POST", CanvasDocument.object("asset", asset)), saved -> {
            // The saved asset returned by the server is appended to the local asset list.
            model.assets.put(saved.optJSONObject("asset")); model.status("已保存到素材库");
        }, error -> model.status(ApiClient.friendly(error)));
    }
}
