/*
 * Runs a website editor session for the signed-in account. It loads the account's project list and
 * its local draft, applies text, media and assistant edits to one JSON content object, autosaves
 * through a debounced PUT, and exports a standalone HTML file. Slow work runs on flow.worker or
 * assets.worker, and results come back through runOnUiThread. There, the captured epoch and owner
 * are compared with the current ones, so results from a cleared session or another account are
 * dropped. Each edit bumps change and rewrites a per-account draft file, and an HTTP 409 or a
 * revision mismatch sets conflict, which blocks autosave until resolve() runs.
 */
package com.rallefen.android.validation;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AtomicFile;
import android.util.Base64;
import android.view.View;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class WebsiteBuilder {
    static final String API = "/api/apps/website-builder";
    /**
     * Every server call goes through this; the constructor points it at flow.api.request, with the
     * path relative to the API base and a null body for GET.
     */
    public interface Transport { JSONObject request(String path, String method, JSONObject body) throws Exception; }

    /**
     * Bound to the main looper, so the autosave posted here runs flush on the UI thread; clear()
     * removes everything queued on it.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    final MainActivity activity;
    final ConnectedFlow flow;
    Transport transport;
    final ImageAssets assets;
    WebsiteTemplate template;
    /**
     * Posted 500 ms after each edit; changed() removes the pending copy first, so a burst of edits
     * produces a single flush.
     */
    final Runnable autosave = this::flush;
    /**
     * Template content being edited; it starts as template.defaults() and is replaced by
     * normalized project content on load.
     */
    JSONObject content;
    JSONObject project;
    JSONArray projects = new JSONArray();
    JSONArray messages = new JSONArray();
    WebsiteBuilderView view;
    AlertDialog entryDialog;
    /**
     * screen is either "templates" or "editor"; an empty requestedProject means open the first
     * listed project or start a new one.
     */
    String owner = "", screen = "templates", notice = "", requestedProject = "", importSlot = "", assistantDraft = "";
    boolean preview, loading, loaded, saving, dirty, conflict, checking, exporting, assistantBusy, returnFromImage, closed;
    File exported;
    /**
     * epoch goes up on every clear() to invalidate in-flight callbacks; change counts edits so
     * save and assistant results can tell if edits happened meanwhile.
     */
    int epoch, change;
    /**
     * SystemClock.elapsedRealtime() of the last session check; resetting it to 0 makes the next
     * tick check at once.
     */
    long lastCheck;

    public WebsiteBuilder(ConnectedFlow flow) {
        this.flow = flow; activity = flow.activity;
        transport = flow.api::request;
        assets = new ImageAssets(activity, flow.api);
        // Asset reads through the API are capped at 16777216 bytes (16 MiB).
        assets.reader = path -> WebsiteTemplate.bytes(flow.api, path, 16777216);
        // If the template cannot be read, template stays null, so load() refuses to run and the
        // notice explains why.
        try { template = new WebsiteTemplate(activity); content = template.defaults(); }
        catch (Exception ignored) { notice = "模板文件无法读取，请重新安装。"; }
    }
    public final boolean visible() { return !closed && flow.visible && flow.page.equals("website") && !flow.returningToMap; }
    public final void show(String projectId, boolean welcome) {
        // A different account wipes all session state first, so one account's project or draft
        // never shows under another.
        if (!owner.equals(flow.api.owner)) { clear(); owner = flow.api.owner; } requestedProject = projectId == null ? "" : projectId;
        screen = requestedProject.isEmpty() ? "templates" : "editor"; preview = false; render();
        if (!requestedProject.isEmpty()) load(requestedProject);
        // Any earlier welcome dialog is dismissed before a new one is made; it cannot be cancelled
        // and clears its field when confirmed.
        if (welcome) { if (entryDialog != null) entryDialog.dismiss(); entryDialog = new AlertDialog.Builder(activity).setMessage("在电脑上操作以获得更好体验").setPositiveButton("确定", (d, w) -> entryDialog = null).setCancelable(false).create(); entryDialog.show(); }
    }
    /**
     * The view is created on first render and fills the host; the other content views are hidden
     * so only the builder shows.
     */
    public final void render() { if (!visible()) return; if (view == null) { view = new WebsiteBuilderView(this); flow.host.addView(view, new FrameLayout.LayoutParams(-1, -1)); } flow.scroll.setVisibility(View.GONE); if (flow.contentView != null) flow.contentView.setVisibility(View.GONE); if (flow.images.view != null) flow.images.view.setVisibility(View.GONE); view.setVisibility(View.VISIBLE); view.render(); }
    /**
     * Zeroing lastCheck lets tick() skip its 15 s throttle, so returning to the screen re-checks
     * the session right away.
     */
    public final void resume() { if (!visible() || view == null) return; view.resume(); lastCheck = 0; tick(); }
    /**
     * Text still in the view is committed before flush so the last typed edit is part of the saved
     * snapshot.
     */
    public final void pause() { if (view != null) { view.commitText(); view.pause(); } flush(); }
    public final void close() { closed = true; clear(); assets.close(); }
    public final void clear() {
        // Bumping epoch first makes every pending worker callback drop its result; any unsaved
        // export file is deleted.
        epoch++; returnFromImage = false; if (exported != null) { exported.delete(); exported = null; } handler.removeCallbacksAndMessages(null); exporting = checking = assistantBusy = conflict = saving = dirty = loading = loaded = preview = false;
        project = null; projects = new JSONArray(); messages = new JSONArray(); owner = ""; screen = "templates"; notice = requestedProject = importSlot = assistantDraft = ""; change = 0; assets.clear();
        if (entryDialog != null) { entryDialog.dismiss(); entryDialog = null; }
        if (view != null) { view.release(); flow.host.removeView(view); view = null; }
        try { if (template != null) content = template.defaults(); } catch (Exception ignored) {}
    }
    public final void load(String projectId) {
        // Only one load runs at a time, and a status message is shown while it works.
        if (loading || closed || template == null) return; loading = true; status("正在读取账户项目…");
        // Epoch and owner are captured so onLoadResult can reject a result that arrives after a
        // clear or an account switch.
        int e = epoch; String uid = owner;
        flow.worker.execute(() -> {
            // The draft is read before the network calls so it is at hand as a fallback if they
            // fail.
            JSONObject old = readDraft(uid); JSONObject lists = null; Exception error = null;
            // The session must be authenticated as the same user id, or it is treated as a 401
            // account_changed failure and the project list is not fetched.
            try { JSONObject s = transport.request(API + "/session", "GET", null); if (!s.optBoolean("authenticated") || !uid.equals(s.getJSONObject("user").optString("id"))) throw new ApiClient.Failure(401, "account_changed"); lists = transport.request(API + "/projects", "GET", null); }
            catch (Exception thrown) { error = thrown; }
            Exception finalError = error; JSONObject finalLists = lists;
            activity.runOnUiThread(() -> onLoadResult(e, uid, finalError, old, projectId, finalLists));
        });
    }
    private void onLoadResult(int e, String uid, Exception error, JSONObject old, String projectId, JSONObject lists) {
        if (closed || e != epoch || !uid.equals(flow.api.owner)) return; loading = false;
        if (error != null) {
            // The local draft is used as a fallback only for errors that are not ApiClient.Failure
            // (such as no network), and only when its project matches the requested id or none was
            // requested.
            if (!(error instanceof ApiClient.Failure) && old != null && old.optJSONObject("project") != null && (projectId.isEmpty() || projectId.equals(old.optJSONObject("project").optString("id")))) try {
                project = old.getJSONObject("project"); content = template.normalize(project.optJSONObject("content")); dirty = old.optBoolean("dirty"); conflict = false; loaded = true; notice = "服务器暂不可用，已恢复本账号本机草稿。"; render(); return;
            } catch (Exception ignored) {}
            failed(error); return;
        }
        try {
            projects = lists.getJSONArray("projects"); JSONObject selected = null;
            // With an empty projectId the first listed project wins, otherwise the one with a
            // matching id; e.g. ids [a, b] pick a for "" and b for "b".
            for (int i = 0; i < projects.length(); i++) { JSONObject p = projects.getJSONObject(i); if (("".equals(projectId) && selected == null) || p.optString("id").equals(projectId)) selected = p; }
            // A requested id missing from the list leaves loaded false, so edits and saves stay
            // disabled.
            if (!projectId.isEmpty() && (selected == null || !selected.optString("id").equals(projectId))) { loaded = false; status("这个项目已不存在或无权访问，请返回模板重新选择。"); return; }
            // The chosen project is copied through toString so later edits do not change the entry
            // in projects.
            project = selected == null ? null : new JSONObject(selected.toString()); dirty = false; conflict = false;
            // A dirty draft for a compatible project takes priority over the server copy.
            if (old != null && old.optBoolean("dirty") && old.optJSONObject("project") != null && (projectId.isEmpty() || projectId.equals(old.getJSONObject("project").optString("id")))) {
                project = old.getJSONObject("project"); dirty = true; JSONObject server = null;
                for (int i = 0; i < projects.length(); i++) if (project.optString("id").equals(projects.getJSONObject(i).optString("id"))) server = projects.getJSONObject(i);
                // Example: draft revision 3 with server revision 4 is a conflict; a draft at
                // revision 0 that is absent on the server is a never-saved project, so there is no
                // conflict; a draft at revision 2 that is absent on the server is a conflict.
                conflict = server == null && project.optInt("revision") > 0 || server != null && server.optInt("revision") != project.optInt("revision");
            }
            content = template.normalize(project != null ? project.optJSONObject("content") : null); loaded = true;
            notice = conflict ? "保存冲突：本机草稿已保留，不会覆盖服务器版本。" : dirty ? "本机草稿已恢复，正在同步…" : "修改后自动保存至当前账户";
            // A recovered draft with no conflict is pushed to the server immediately.
            render(); if (dirty && !conflict) flush();
        } catch (Exception e3) { loaded = false; status("项目格式无法读取，没有覆盖原有内容。"); }
    }
    public final void editText(String id, String value) {
        // Unknown slot ids, blank values, preview mode and an unloaded project are all ignored.
        if (!loaded || preview || !template.textMap.containsKey(id) || value.trim().isEmpty()) return;
        // The trimmed value is compared with the stored text so an unchanged edit does not bump
        // change or start a save.
        try { if (template.text(content, id).equals(value.trim())) return; template.changeText(content, id, value); changed(); } catch (Exception ignored) {}
    }
    /**
     * The slot is remembered in importSlot before opening the picker, which is filtered by the
     * slot's media kind under request code 2111.
     */
    public final void pickMedia(String slot) { if (!loaded || preview) return; JSONObject media = template.mediaMap.get(slot); if (media == null) return; importSlot = slot; String kind = media.optString("kind"); try { activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType(kind + "/*").addCategory(Intent.CATEGORY_OPENABLE), 2111); } catch (ActivityNotFoundException e) { status("未找到系统文件选择器。"); } }
    public final void importResult(Intent data) {
        // importSlot is cleared at once so a later result cannot apply to the same slot twice.
        if (data == null || data.getData() == null || importSlot.isEmpty()) return; Uri uri = data.getData(); String slot = importSlot; importSlot = ""; int e = epoch; String kind = template.mediaMap.get(slot).optString("kind"); status("正在读取素材…");
        flow.worker.execute(() -> {
            String url = null; Exception error = null;
            try {
                // Only content URIs are accepted, and the MIME type must match the slot's kind and
                // must not be SVG.
                if (!"content".equals(uri.getScheme())) throw new IOException(); String mime = activity.getContentResolver().getType(uri);
                if (mime == null || !mime.startsWith(kind + "/") || mime.contains("svg")) throw new IOException("Unsupported media");
                try (InputStream in = activity.getContentResolver().openInputStream(uri); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                    if (in == null) throw new IOException(); byte[] buffer = new byte[16384]; int read;
                    // Reading stops with too_large as soon as the total would pass 7 MiB (7340032
                    // bytes).
                    while ((read = in.read(buffer)) != -1) { if (out.size() + read > 7 * 1024 * 1024) throw new IOException("too_large"); out.write(buffer, 0, read); }
                    byte[] bytes = out.toByteArray();
                    // Images are checked by decoding bounds only; videos by their metadata width
                    // and height, where missing values make parseInt throw and count as a failure.
                    if (kind.equals("image")) { BitmapFactory.Options options = new BitmapFactory.Options(); options.inJustDecodeBounds = true; BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options); if (options.outWidth <= 0 || options.outHeight <= 0) throw new IOException(); }
                    else { MediaMetadataRetriever retriever = new MediaMetadataRetriever(); try { retriever.setDataSource(activity, uri); if (Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)) <= 0 || Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)) <= 0) throw new IOException("Invalid video"); } finally { retriever.release(); } }
                    // The media is stored inline as a base64 data URL inside the content JSON.
                    url = "data:" + mime + ";base64," + Base64.encodeToString(bytes, Base64.NO_WRAP);
                }
            } catch (Exception thrown) { error = thrown; }
            Exception finalError = error; String finalUrl = url;
            // The override goes into a copy, and the whole content is checked against 10420224
            // UTF-8 bytes before it replaces content; a 7 MiB file grows to about 9.8 MB in
            // base64, so one large file plus existing media can pass the limit.
            activity.runOnUiThread(() -> { if (closed || epoch != e) return; if (finalError != null) { status("素材无法读取或过大，请选择有效且较小的图片或视频。"); return; } try { JSONObject next = new JSONObject(content.toString()); next.getJSONObject("mediaOverrides").put(slot, finalUrl); if (next.toString().getBytes(StandardCharsets.UTF_8).length > 10420224) { status("项目素材超过保存上限，请使用更小的文件。"); return; } content = next; changed(); if (view != null) view.replaceMedia(slot); } catch (Exception e3) { status("素材未保存，请重试。"); } });
        });
    }
    /**
     * A fresh load runs unless a project is already loaded with unsaved or saving work.
     */
    public final void editor() { screen = "editor"; preview = false; render(); if (!loaded || (!dirty && !saving)) load(""); }
    public final void changed() {
        if (!loaded || closed || owner.isEmpty()) return; try {
            // A new project gets a random id and revision 0; the title comes from brandName, with
            // a fixed fallback.
            if (project == null) project = new JSONObject().put("id", UUID.randomUUID().toString()).put("kind", "website").put("revision", 0); project.put("title", content.optString("brandName", "AOE 网站构建器")).put("content", content); dirty = true; change++; JSONObject snapshot = new JSONObject(project.toString()); String owner = this.owner; int epoch = this.epoch;
            // The snapshot, owner and epoch are captured so the draft write is off the UI thread
            // and its error is shown only if the session is unchanged.
            flow.worker.execute(() -> { try { cache(snapshot, true, owner); } catch (Exception e) { activity.runOnUiThread(() -> { if (epoch == this.epoch) status("本机草稿保存失败，请保持页面并等待服务器保存。"); }); } });
            // Rescheduling the 500 ms autosave debounces rapid edits.
            status(conflict ? "保存冲突：本机草稿已保留，不会覆盖服务器版本。" : "正在自动保存…"); handler.removeCallbacks(autosave); handler.postDelayed(autosave, 500); } catch (Exception e) { status("修改尚未保存，请保留页面重试。"); }
    }
    public final void flush() {
        // Saves run one at a time and never while a conflict is open; e, c and uid pin the session
        // and edit count this save covers.
        if (closed || !loaded || !dirty || saving || conflict || project == null) return; int e = epoch; int c = change; String uid = owner; JSONObject snapshot; try { snapshot = new JSONObject(project.toString()); } catch (Exception error) { return; } saving = true;
        flow.worker.execute(() -> {
            Exception error = null; JSONObject response = null;
            // The reply must carry the same id with the revision raised by one, e.g. sending
            // revision 4 expects 5; anything else is treated as an invalid save.
            try { if (!uid.equals(flow.api.owner)) throw new ApiClient.Failure(401, "account_changed"); response = transport.request(API + "/projects/" + snapshot.getString("id"), "PUT", new JSONObject().put("project", snapshot)); JSONObject saved = response.getJSONObject("project"); if (!saved.optString("id").equals(snapshot.optString("id")) || saved.optInt("revision") != snapshot.optInt("revision") + 1) throw new IOException("Invalid save response"); } catch (Exception thrown) { error = thrown; }
            Exception finalError = error; JSONObject finalResponse = response; activity.runOnUiThread(() -> onFlushResult(e, uid, finalError, finalResponse, c));
        });
    }
    private void onFlushResult(int e, String uid, Exception error, JSONObject response, int c) {
        if (closed || epoch != e || !uid.equals(flow.api.owner)) return; saving = false;
        // A 409 opens the conflict state and keeps the draft; other errors go to failed().
        if (error != null) { if (error instanceof ApiClient.Failure && ((ApiClient.Failure) error).status == 409) { conflict = true; status("保存冲突：本机草稿已保留，不会覆盖服务器版本。点击此处处理。"); } else failed(error); return; }
        // dirty stays true if edits arrived during the save, e.g. c=7 and change=9, so another
        // flush sends them with the new revision; the draft file is rewritten either way.
        try { project.put("revision", response.getJSONObject("project").getInt("revision")); dirty = c != change; JSONObject snapshot = new JSONObject(project.toString()); boolean stillDirty = dirty; flow.worker.execute(() -> { try { cache(snapshot, stillDirty, uid); } catch (Exception ignored) {} }); status(dirty ? "正在自动保存…" : "已保存至当前账户"); if (dirty) flush(); } catch (Exception ignored) { status("服务器保存结果无法确认，草稿仍保留。"); }
    }
    public final void resolve() {
        // With no conflict this just retries the load or the pending save.
        if (loading || saving) return; if (view != null) view.commitText(); if (!conflict) { if (!loaded) load(requestedProject); else if (dirty) flush(); return; }
        new AlertDialog.Builder(activity).setTitle("服务器已有更新，本机草稿仍保留").setItems(new String[]{"保留本机内容为新项目", "重新读取服务器内容"}, (d, i) -> {
            // Keeping local content means a new id and revision 0, so the next save creates a
            // separate project instead of overwriting.
            if (i == 0) try { project.put("id", UUID.randomUUID().toString()).put("revision", 0); conflict = false; changed(); } catch (Exception ignored) {}
            else new AlertDialog.Builder(activity).setMessage("放弃本机尚未同步的修改，读取服务器版本？").setNegativeButton("取消", null).setPositiveButton("重新读取", (confirmDialog, w) -> { String id = project.optString("id"); String uid = owner; flow.worker.execute(() -> { new AtomicFile(draftFile(uid)).delete(); activity.runOnUiThread(() -> { if (uid.equals(owner)) { loaded = false; load(id); } }); }); }).show();
        }).show();
    }
    public final void export() {
        // Only one export runs at a time, and it works on a copy of content so later edits do not
        // reach the file.
        if (exporting || !loaded) return; exporting = true; status("正在生成完整网页文件…"); JSONObject snapshot; try { snapshot = new JSONObject(content.toString()); } catch (Exception e) { exporting = false; return; } int e = epoch;
        assets.worker.execute(() -> {
            File file = null; Exception error = null; try { file = WebsiteExport.create(activity, flow.api, template, snapshot); } catch (Exception thrown) { error = thrown; }
            File resultFile = file; Exception resultError = error; activity.runOnUiThread(() -> onExportReady(e, resultFile, resultError));
        });
    }
    private void onExportReady(int e, File file, Exception error) {
        // A result from a cleared session deletes its file instead of keeping it.
        if (closed || e != epoch) { if (file != null) file.delete(); return; } exporting = false;
        if (error != null) { status("导出失败，未下载不完整文件。请检查网络及可用空间后重试。"); return; }
        // The file stays in exported until a save location is picked under request code 2112.
        exported = file; try { activity.startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).setType("text/html").addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_TITLE, "AOE-Website.html"), 2112); status("网页已生成，请选择保存位置。"); } catch (Exception thrown) { status("无法打开系统保存窗口。"); }
    }
    public final void exportResult(Intent data) {
        // Only content URIs are accepted, and the generated file must still exist.
        if (data == null || data.getData() == null || !"content".equals(data.getData().getScheme())) return; File file = exported; if (file == null) return; Uri destination = data.getData(); int e = epoch;
        flow.worker.execute(() -> copyExportTo(file, destination, e));
    }
    public final void ask(String instruction) {
        if (!loaded || assistantBusy || instruction.trim().isEmpty()) return;
        // change is captured so the assistant's reply is applied only if nothing was edited while
        // waiting.
        assistantDraft = ""; assistantBusy = true; int e = epoch; int c = change;
        try {
            messages.put(new JSONObject().put("role", "user").put("text", instruction.trim())); JSONArray texts = new JSONArray();
            // Every template text slot is sent with its current text, element tag and section.
            for (Map.Entry<String, JSONObject> item : template.textMap.entrySet()) { JSONObject meta = item.getValue(); texts.put(new JSONObject().put("slot", item.getKey()).put("text", template.text(content, item.getKey())).put("element", meta.optString("tag")).put("section", meta.optString("section"))); }
            JSONObject payload = new JSONObject().put("instruction", instruction.trim()).put("texts", texts); if (view != null) view.assistantMessages();
            flow.worker.execute(() -> requestAssistant(payload, e, c));
        } catch (Exception error) { assistantBusy = false; status("请求无法创建。"); }
    }
    private void requestAssistant(JSONObject payload, int e, int c) {
        JSONObject response = null; Exception error = null; try { response = transport.request(API + "/page-assistant", "POST", payload); } catch (Exception thrown) { error = thrown; }
        Exception finalError = error; JSONObject finalResponse = response; activity.runOnUiThread(() -> handleAskResult(e, finalError, c, finalResponse));
    }
    private void handleAskResult(int e, Exception error, int c, JSONObject response) {
        if (closed || e != epoch) return; assistantBusy = false;
        try {
            if (error != null) { messages.put(new JSONObject().put("role", "assistant").put("text", ApiClient.friendly(error) + " 本次未自动重发。")); if (error instanceof ApiClient.Failure && ((ApiClient.Failure) error).status == 401) { failed(error); return; } }
            else {
                // A reply that arrives after further edits is reported but not applied, so it
                // cannot overwrite those edits.
                if (c != change) messages.put(new JSONObject().put("role", "assistant").put("text", "回复期间页面已修改，未覆盖这些修改。请重新描述需要调整的内容。"));
                else {
                    JSONArray changes = response.optJSONArray("changes"); boolean changed = false;
                    // Only known slots with non-blank values of at most 1600 characters after
                    // trimming are applied; other items are skipped.
                    if (changes != null) for (int i = 0; i < changes.length(); i++) { JSONObject item = changes.optJSONObject(i); if (item == null) continue; String slot = item.optString("slot"), value = item.optString("value").trim(); if (template.textMap.containsKey(slot) && !value.isEmpty() && value.length() <= 1600) { template.changeText(content, slot, value); changed = true; } }
                    if (changed) { changed(); if (view != null) view.refreshTexts(); }
                    messages.put(new JSONObject().put("role", "assistant").put("text", response.optString("message", "没有需要修改的内容。")));
                }
            }
            if (view != null) view.assistantMessages();
        } catch (Exception error2) { status("助手返回的内容无法读取；本次未自动重发。"); }
    }
    /**
     * An open overlay closes first; otherwise leaving the editor commits and saves before showing
     * templates, and false lets the caller handle the back press.
     */
    public final boolean back() { if (view != null && view.closeOverlay()) return true; if (!screen.equals("templates")) { if (view != null) view.commitText(); flush(); screen = "templates"; render(); return true; } return false; }
    /**
     * Session checks are throttled to one per 15000 ms.
     */
    public final void tick() { if (!visible() || !loaded || checking || SystemClock.elapsedRealtime() - lastCheck < 15000) return; lastCheck = SystemClock.elapsedRealtime(); checking = true; int e = epoch; String uid = owner;
        // Only ApiClient.Failure ends the session; other errors are ignored, and a successful
        // check retries any pending save.
        flow.worker.execute(() -> { Exception error = null; try { JSONObject s = transport.request(API + "/session", "GET", null); if (!s.optBoolean("authenticated") || !uid.equals(s.getJSONObject("user").optString("id"))) throw new ApiClient.Failure(401, "account_changed"); } catch (Exception thrown) { error = thrown; } Exception finalError = error; activity.runOnUiThread(() -> { if (epoch != e) return; checking = false; if (finalError instanceof ApiClient.Failure) failed(finalError); else if (dirty && !conflict) flush(); }); });
    }
    public final void status(String text) { notice = text; if (view != null && visible()) view.status(); }
    /**
     * A 401 or an account_changed code clears the account and sets pending to "website" so the
     * builder can be reopened after sign-in.
     */
    public final void failed(Exception error) { if (error instanceof ApiClient.Failure && (((ApiClient.Failure) error).status == 401 || ((ApiClient.Failure) error).code.startsWith("account_changed"))) { flow.clearAccount(); flow.pending = "website"; flow.showAccount(); flow.setStatus("登录已失效，请重新登录。"); } else status(ApiClient.friendly(error)); }
    public final void cache(JSONObject snapshot, boolean snapshotDirty, String uid) throws IOException, JSONException {
        AtomicFile file = new AtomicFile(draftFile(uid)); FileOutputStream out = null;
        // AtomicFile writes the draft as a whole, and on failure failWrite leaves the previous
        // draft in place.
        try { out = file.startWrite(); out.write(new JSONObject().put("project", snapshot).put("dirty", snapshotDirty).toString().getBytes(StandardCharsets.UTF_8)); file.finishWrite(out); }
        catch (Exception error) { if (out != null) file.failWrite(out); throw error; }
    }
    private void copyExportTo(File file, Uri destination, int e) {
        // Mode "wt" truncates the destination so a shorter export leaves no old bytes behind.
        boolean ok = false; try (InputStream in = new FileInputStream(file); OutputStream out = activity.getContentResolver().openOutputStream(destination, "wt")) { if (out == null) throw new IOException(); byte[] buffer = new byte[32768]; int read; while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read); ok = true; } catch (Exception ignored) {}
        // The generated file is deleted only after a successful copy, so a failed save can be
        // retried with another location.
        boolean saved = ok; activity.runOnUiThread(() -> { if (epoch == e) { status(saved ? "完整网页文件已保存。" : "文件未保存，请重新选择位置。"); if (saved) { file.delete(); exported = null; } } });
    }
    /**
     * Each account gets its own draft file, named by a name-based UUID of the user id rather than
     * the id itself.
     */
    public final File draftFile(String uid) { return new File(activity.getFilesDir(), "website-draft-" + UUID.nameUUIDFromBytes(uid.getBytes(StandardCharsets.UTF_8)) + ".json"); }
    /**
     * Reads are capped at 11534336 bytes, and any failure returns null, which means no draft.
     */
    public final JSONObject readDraft(String uid) { try { return new JSONObject(ApiClient.read(new AtomicFile(draftFile(uid)).openRead(), 11534336)); } catch (Exception ignored) { return null; } }
}
