/*
 * Runs a slide-deck editor screen backed by a remote project store. It checks the session, lists
 * projects and keeps one open project as JSON in memory. It autosaves edits, and it calls a chat
 * endpoint and an image endpoint to draft whole decks, rewrite single slides and make slide art.
 * UI-thread methods change state and then call render(), while network and file work goes through
 * task() on the worker pool. Edits pass through changed(), which writes a local draft and
 * schedules flush(), the revisioned save. The counters epoch, generation and editVersion let late
 * results be dropped or detected, and clear() bumps the first two when the account is lost or the
 * studio closes.
 */
package com.rallefen.android.validation;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.AtomicFile;
import android.view.View;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PresentationStudio {
    /**
     * Prefix for every backend path; request() and load() join it with paths such as /session,
     * /projects and /ai/chat.
     */
    static final String API = "/api/apps/presentation-studio";
    /**
     * Shared instruction appended to both chat prompts: it asks for plain JSON only, spells out
     * the slide shape and lists the allowed layoutId and theme values, which normalize() still
     * enforces on whatever comes back.
     */
    static final String PROTOCOL = "只返回合法 JSON，不要 Markdown。页面结构为 {\"kicker\":\"\",\"title\":\"\",\"body\":\"正文最多100个中文字符，可换行\",\"purpose\":\"\",\"visualPrompt\":\"无文字横向16:9概念视觉\",\"speakerNotes\":\"\",\"layoutId\":\"hero|split|center|statement|cards|data\",\"theme\":\"dark|light|violet|coral|minimal\"}。保持用户材料中的事实，不虚构数据。";
    /**
     * Parallel arrays: chooseScenario(i) stores SCENARIOS[i] while the view shows
     * SCENARIO_LABELS[i], so both must keep the same order and length.
     */
    static final String[] SCENARIOS = {"blank", "material", "template", "revise", "data", "free"};
    static final String[] SCENARIO_LABELS = {"从零创作", "已有材料", "套用模板", "修改现有 PPT", "数据报告", "自由编辑"};

    /**
     * The network call can be swapped out; the constructor's default passes the calling thread's
     * operationOwner along with each request.
     */
    public interface Transport { JSONObject request(String path, String method, JSONObject body) throws Exception; }
    /**
     * Work runs on a worker thread and Done on the UI thread, as wired by task(); an exception
     * thrown from Done is routed to the failure callback.
     */
    public interface Work { JSONObject run() throws Exception; }
    public interface Done { void accept(JSONObject value) throws IOException; }

    final ConnectedFlow flow;
    Transport transport;
    final MainActivity activity;
    /**
     * Posts the delayed autosave; clear() removes everything queued on it.
     */
    final Handler handler = new Handler();
    /**
     * Two worker threads run network and export jobs, so a save and a generation can overlap.
     * Draft writes and deletes share one thread, so they take effect in the order they were
     * queued. operationOwner tags a worker thread with the account that started its job.
     */
    final ExecutorService worker = Executors.newFixedThreadPool(2); final ExecutorService draftWriter = Executors.newSingleThreadExecutor(); final ThreadLocal<String> operationOwner = new ThreadLocal<>();
    final ImageAssets images;
    final PresentationSources sources;
    PresentationStudioView view;
    /**
     * project is the stored record (id, title, revision, content) and content its editable body;
     * projects is the last fetched list used by find() and the library screen.
     */
    JSONObject project; JSONObject content; JSONArray projects = new JSONArray();
    /**
     * screen picks what the view draws: loading, library, brief, generating or editor, with brief
     * and editor also kept in content.phase.
     */
    String owner = ""; String screen = "loading"; String notice = ""; String pendingId = ""; String pickerOwner = ""; String exportOwner = "";
    File exportFile;
    /**
     * epoch invalidates every queued task on clear(); generation invalidates only AI callbacks and
     * is also bumped by cancelGeneration(); editVersion counts local edits so a save can tell
     * whether newer edits arrived while it was in flight. revision is the server revision the next
     * save claims.
     */
    long revision; boolean exporting; boolean presenting; boolean refreshing; boolean busy; boolean saving; boolean loading; boolean conflict; boolean dirty; boolean closed; int epoch; int generation; int editVersion;

          /**
           * A single Runnable instance, so removeCallbacks can cancel a pending autosave before a
           * new one is posted.
           */
          final Runnable saveLater = this::flush;
          /**
           * Requests go through flow.api with the owner that the current worker job stamped on
           * operationOwner; outside task(), for example during load(), the ThreadLocal yields
           * null.
           */
          public PresentationStudio(ConnectedFlow flow) { this.flow = flow; activity = flow.activity; transport = (path, method, body) -> flow.api.presentationJson(path, method, body, operationOwner.get()); images = new ImageAssets(activity, flow.api); sources = new PresentationSources(this); }
          /**
           * Fresh project content: brief phase, blank scenario, guided mode, six requested pages
           * and one blank slide selected.
           */
          public static JSONObject initial() { return CanvasDocument.object("version", 1, "phase", "brief", "scenario", "blank", "mode", "guided", "topic", "", "audience", "管理层与市场团队", "pageCount", 6, "style", "AOE 未来极简", "sourceFile", "", "sourceText", "", "slides", new JSONArray().put(blankSlide(0)), "selected", 0, "messages", new JSONArray()); }
          /**
           * Index 0 gets the cover kicker and title; later slides get a numbered kicker, so index
           * 2 gives "03 / NEW PAGE". artVariant mirrors the index.
           */
          public static JSONObject blankSlide(int index) { return CanvasDocument.object("id", CanvasDocument.id(), "kicker", index == 0 ? "AOE / PRESENTATION" : String.format(Locale.ROOT, "%02d / NEW PAGE", index + 1), "title", index == 0 ? "单击添加标题" : "新的关键观点", "body", "从空白页面开始，或让 AOE 帮你完成当前页。", "purpose", "定义这一页要解决的问题。", "visualPrompt", "适合 16:9 演示文稿的高级、克制、无文字概念视觉。", "speakerNotes", "补充演讲备注。", "layoutId", "hero", "theme", "dark", "artVariant", index); }
          public final JSONArray slides() { return content.optJSONArray("slides"); }
          public final JSONObject slide() { return slides().optJSONObject(selected()); }
          /**
           * Linear search by slide id that returns null when nothing matches, which callers use to
           * detect a slide deleted during generation.
           */
          public final JSONObject slide(String id) { for (int i = 0; i < slides().length(); i++) { JSONObject candidate = slides().optJSONObject(i); if (id.equals(candidate.optString("id"))) return candidate; } return null; }
          /**
           * Clamps the stored index into range: a stored 9 with 4 slides gives 3, and with no
           * slides the result is 0.
           */
          public final int selected() { return Math.max(0, Math.min(slides().length() - 1, content.optInt("selected"))); }
          /**
           * Hides the other panes of the shared host and attaches the view once. It then redraws
           * unsaved in-memory work, or else reloads from the server for the requested project id.
           */
          public final void show(String id) {
              pendingId = id == null ? "" : id; flow.open("presentation"); flow.scroll.setVisibility(View.GONE);
              if (flow.contentView != null) flow.contentView.setVisibility(View.GONE);
              if (flow.images.view != null) flow.images.view.setVisibility(View.GONE);
              if (view == null) { view = new PresentationStudioView(this); flow.host.addView(view, new FrameLayout.LayoutParams(-1, -1)); }
              view.setVisibility(View.VISIBLE);
              if (dirty && content != null) render(); else load(pendingId);
          }
          public final void load(String id) {
              // Refuses while a load or generation is running, and while unsaved edits exist,
              // since loadDone may replace content.
              if (loading || busy) return;
              if (dirty) { status("请先保存或处理本机草稿。"); return; }
              loading = true; screen = "loading"; status("正在读取智能 PPT…"); render(); final int version = epoch;
              // Checks the session first and fails with 401 when it is not authenticated or has no
              // user id; only then does it record that id as the API owner and fetch the project
              // list. The error and the results are handed to the UI thread together.
              worker.execute(() -> { Exception error = null; JSONObject session = null, response = null; try { session = transport.request(API + "/session", "GET", null); JSONObject who = session.optJSONObject("user"); if (!session.optBoolean("authenticated") || who == null || who.optString("id").isEmpty()) throw new ApiClient.Failure(401, "session_missing"); if (closed || version != epoch) return; flow.api.owner = who.optString("id"); response = transport.request(API + "/projects", "GET", null); } catch (Exception exception) { error = exception; } JSONObject who = session == null ? null : session.optJSONObject("user"); JSONObject listed = response; Exception failure = error; activity.runOnUiThread(() -> loadDone(version, failure, who, listed, id)); });
          }
          void loadDone(int version, Exception error, JSONObject who, JSONObject response, String id) {
              // Results from a superseded epoch are ignored.
              if (closed || version != epoch) return; loading = false;
              // A 401 sends the user to the account screen and marks this page to reopen
              // afterwards; other errors stay on the loading screen with a message.
              if (error != null) { screen = "loading"; status(ApiClient.friendly(error)); if (error instanceof ApiClient.Failure && ((ApiClient.Failure) error).status == 401) { flow.pending = "presentation"; flow.showAccount(); } else render(); return; }
              // An account different from the one already held wipes all state before the new id
              // is adopted.
              String account = who.optString("id"); if (!owner.isEmpty() && !owner.equals(account)) clear(); flow.accounts.adopt(who); owner = account; if (view != null && visible()) view.setVisibility(View.VISIBLE); flow.pending = ""; projects = response.optJSONArray("projects");
              if (projects == null) { status("项目列表格式无效，请重试。"); screen = "loading"; render(); return; }
              // Priority order: the requested project, then the in-memory project, then the
              // library when projects exist, otherwise a new blank project.
              status("已同步至当前账户"); if (!id.isEmpty()) openProject(id); else if (content != null) { screen = content.optString("phase", "brief"); render(); } else if (projects.length() > 0) { screen = "library"; render(); } else newProject();
          }
          public final void render() { if (visible() && view != null) view.render(); }
          /**
           * Periodic refresh that reloads the list only on the library screen, with nothing
           * unsaved, saving or generating.
           */
          public final void tick() { if (visible() && screen.equals("library") && !dirty && !saving && !busy) loadLibrary(); }
          public final void status(String value) { notice = value; if (view != null) view.status(value); }
          // Runs work off the UI thread; the result is dropped when the session epoch or the account changed meanwhile.
          public final void task(Work work, Done done, Consumer<Exception> failed) {
              // Captured on the UI thread so both the worker and the completion compare against
              // the state at submission.
              final int version = epoch; final String who = owner;
              // The epoch is rechecked before running, and a stale job returns without any UI
              // callback. operationOwner is cleared in finally because pool threads are reused.
              worker.execute(() -> { Exception thrown = null; JSONObject value = null; try { if (closed || version != epoch) return; operationOwner.set(who); value = work.run(); } catch (Exception exception) { thrown = exception; } finally { operationOwner.remove(); } JSONObject result = value; Exception error = thrown;
                  // A 401, or a code starting with account_changed such as the one request()
                  // throws, wipes the studio and sends the user to sign in instead of calling
                  // failed.
                  activity.runOnUiThread(() -> { if (closed || version != epoch || !who.equals(owner)) return; if (error != null) { if (error instanceof ApiClient.Failure) { ApiClient.Failure failure = (ApiClient.Failure) error; if (failure.status == 401 || failure.code.startsWith("account_changed")) { clear(); flow.clearAccount(); flow.pending = "presentation"; flow.showAccount(); return; } } failed.accept(error); return; } try { done.accept(result); } catch (Exception exception) { failed.accept(exception); } });
              });
          }
          /**
           * Replaces characters not allowed in file names, and control characters, with '-', falls
           * back to a default name when nothing remains, and keeps at most 70 characters.
           */
          public static String safeName(String value) { String safe = value.replaceAll("[<>:\"/\\\\|?*\\p{Cntrl}]", "-").trim(); return safe.isEmpty() ? "AOE-Presentation" : safe.substring(0, Math.min(70, safe.length())); }

    /**
     * Back handling in order: close an open panel, leave presenting mode, ask before abandoning a
     * running generation, then go to the library. It returns false only when already on the
     * library with nothing to close.
     */
    public final boolean back() { if (view != null && view.closePanel()) return true; if (presenting) { presenting = false; render(); return true; } if (busy) { view.dialog = new AlertDialog.Builder(activity).setTitle("停止等待？").setMessage("已提交的生成仍可能计费，不会自动重复提交。").setNegativeButton("继续等待", null).setPositiveButton("停止等待", (dialog, choice) -> cancelGeneration()).show(); return true; } if (!screen.equals("library")) { library(); return true; } return false; }
    /**
     * Only stops listening: bumping generation makes the pending success and error callbacks
     * return early, but a request already sent is not aborted.
     */
    public final void cancelGeneration() { generation++; busy = false; screen = content != null ? content.optString("phase", "brief") : "brief"; status("已停止等待，不会自动重复提交。已提交的请求可能仍会计费。"); render(); }
    /**
     * Every edit path ends here. Content and the derived title are mirrored into project, dirty
     * and editVersion mark the change, the draft is written locally, and a save is scheduled 650
     * ms after the last edit. While a conflict is flagged, no save is scheduled.
     */
    public final void changed() { if (content == null || owner.isEmpty()) return; CanvasDocument.put(project, "content", content); CanvasDocument.put(project, "title", content.optString("topic").trim().isEmpty() ? "未命名演示文稿" : content.optString("topic")); dirty = true; editVersion++; remember(); handler.removeCallbacks(saveLater); if (!conflict) handler.postDelayed(saveLater, 650); status(conflict ? "存在保存冲突，本机草稿已保留。" : "正在保存…"); }
    /**
     * Sends the project with its current revision and expects the reply to carry the same id and
     * that revision plus one, so 4 must come back as 5; anything else fails as invalid. If edits
     * arrived meanwhile, editVersion differs, so the newer state is drafted and saved again at
     * once on the new revision. A 409 sets conflict, which stops further autosaves.
     */
    public final void flush() { handler.removeCallbacks(saveLater); if (!dirty || saving || conflict || closed || project == null || owner.isEmpty()) return; saving = true; final JSONObject original = payload(); final String id = projectId(); final int version = editVersion; final File draft = draftFile(id); status("正在保存…"); task(() -> request("/projects/" + id, "PUT", CanvasDocument.object("project", original)), response -> { saving = false; JSONObject saved = response.optJSONObject("project"); if (saved == null || !id.equals(saved.optString("id")) || saved.optLong("revision") != original.optLong("revision") + 1) throw new IOException("invalid save response"); replace(saved); if (!id.equals(projectId())) return; revision = saved.optLong("revision"); CanvasDocument.put(project, "revision", revision); if (version == editVersion) { dirty = false; draftWriter.execute(draft::delete); status("已保存至当前账户"); } else { remember(); flush(); } }, error -> { saving = false; conflict = error instanceof ApiClient.Failure && ((ApiClient.Failure) error).status == 409; status(conflict ? "其他设备已更新；草稿已保留，可另存副本。" : ApiClient.friendly(error)); }); }
    /**
     * Blocked while anything is unsaved or running, so no work is dropped. The new project starts
     * at revision 0 and is not saved until its first edit.
     */
    public final void newProject() { if (busy || saving || dirty) { status("请等待当前操作完成，或先处理未同步草稿。"); return; } project = CanvasDocument.object("id", CanvasDocument.id(), "kind", "presentation", "title", "未命名演示文稿", "revision", 0); content = initial(); revision = 0; conflict = false; dirty = false; screen = "brief"; presenting = false; render(); }
    /**
     * The free scenario skips generation and opens a single editable slide titled from the topic.
     * Other scenarios need a topic, and material, template, revise and data also need source text
     * or images before the paid confirmation.
     */
    public final void start() { if (busy || content == null) return; if (content.optString("scenario").equals("free")) { if (content.optString("topic").trim().isEmpty()) CanvasDocument.put(content, "topic", "未命名演示文稿"); CanvasDocument.put(content, "slides", new JSONArray().put(blankSlide(0))); CanvasDocument.put(slide(), "title", content.optString("topic")); CanvasDocument.put(content, "selected", 0); CanvasDocument.put(content, "phase", "editor"); screen = "editor"; changed(); render(); return; } if (content.optString("topic").trim().isEmpty()) { status("请先填写演示主题。"); return; } if (Arrays.asList("material", "template", "revise", "data").contains(content.optString("scenario")) && content.optString("sourceText").isEmpty() && content.optJSONArray("sourceImages") == null) { status("请先导入材料或粘贴材料正文。"); return; } confirmPaid("生成演示文稿", () -> generateDeck()); }
    // The action only runs if project, account and content are still the ones the user confirmed.
    public final void confirmPaid(String title, Runnable action) { if (busy) return; final String id = projectId(), who = owner; final int version = editVersion; view.dialog = new AlertDialog.Builder(activity).setTitle(title).setMessage("将使用当前 AOE 账户，按正式服务的实际用量扣除积分。").setNegativeButton("取消", null).setPositiveButton("确认生成", (dialog, choice) -> { if (id.equals(projectId()) && who.equals(owner) && version == editVersion && !busy) action.run(); else status("内容已变化，请重新确认。"); }).show(); }
    /**
     * Builds a non-streamed chat request that asks for a JSON object: a system message holding the
     * prompt and a user message holding the serialized input. When source images exist, the user
     * content becomes a list of one text part followed by one image_url part per image.
     */
    public final JSONObject chatPayload(String prompt, JSONObject input) { JSONArray messages = new JSONArray().put(CanvasDocument.object("role", "system", "content", prompt)); Object userContent = input.toString(); JSONArray images = content.optJSONArray("sourceImages"); if (images != null && images.length() > 0) { JSONArray parts = new JSONArray().put(CanvasDocument.object("type", "text", "text", input.toString())); userContent = parts; for (int index = 0; index < images.length(); index++) parts.put(CanvasDocument.object("type", "image_url", "image_url", CanvasDocument.object("url", images.optString(index)))); } messages.put(CanvasDocument.object("role", "user", "content", userContent)); return CanvasDocument.object("model", "openai/gpt-5.6-terra", "stream", false, "response_format", CanvasDocument.object("type", "json_object"), "max_tokens", 8000, "messages", messages); }
    /**
     * Keeps at most pageCount slides and never more than 30, so pageCount 6 with 8 returned keeps
     * 6, and each slide is normalized by position. A returned deckTitle replaces the topic. run
     * and id drop results from a cancelled generation or from another project.
     */
    public final void generateDeck() { busy = true; final int run = ++generation; final String id = projectId(); JSONObject request = chatPayload("你是 AOE 演示内容架构师。" + PROTOCOL + "返回 {\"deckTitle\":\"\",\"slides\":[页面结构]}。", CanvasDocument.object("task", "生成一套完整演示文稿", "scenario", content.optString("scenario"), "mode", content.optString("mode"), "topic", content.optString("topic"), "audience", content.optString("audience"), "pageCount", content.optInt("pageCount", 6), "visualStyle", content.optString("style"), "sourceFile", content.optString("sourceFile"), "sourceText", content.optString("sourceText"))); final int count = content.optInt("pageCount", 6); screen = "generating"; render(); task(new Work() { public JSONObject run() throws Exception { return chatResult(request("/ai/chat", "POST", request)); } }, result -> { if (run != generation || !id.equals(projectId())) return; JSONArray generated = result.optJSONArray("slides"); if (generated == null || generated.length() == 0) throw new IOException("AOE 没有返回可用页面"); JSONArray pages = new JSONArray(); for (int index = 0; index < Math.min(count, Math.min(30, generated.length())); index++) pages.put(normalize(generated.optJSONObject(index), index)); CanvasDocument.put(content, "slides", pages); CanvasDocument.put(content, "selected", 0); if (!result.optString("deckTitle").trim().isEmpty()) CanvasDocument.put(content, "topic", result.optString("deckTitle")); CanvasDocument.put(content, "phase", "editor"); screen = "editor"; busy = false; message("assistant", content.optString("mode").equals("guided") ? "已完成 " + pages.length() + " 页提纲和初稿，从第一页开始逐页确认。" : "已生成 " + pages.length() + " 页完整初稿，可逐页编辑与调整。"); changed(); render(); }, error -> { if (run != generation) return; busy = false; screen = "brief"; status(friendly(error)); render(); }); }
    /**
     * The next-page instruction is refused at 30 slides, before any paid call.
     */
    public final void assistant(String instruction) { if (instruction.trim().isEmpty() || busy) return; if (instruction.equals("生成下一页") && slides().length() >= 30) { status("每个演示最多 30 页。"); return; } confirmPaid("AI 调整页面", () -> runAssistant(instruction)); }
    public final void runAssistant(String instruction) {
        // The target slide is tracked by id rather than position, and before holds its state now
        // so the result can detect edits made while waiting.
        busy = true; final int run = ++generation; final String id = projectId(), targetId = slide().optString("id"); final JSONObject before = CanvasDocument.copy(slide()); final boolean append = instruction.equals("生成下一页");
        JSONObject request = chatPayload("你是 AOE 页面编辑助手。" + PROTOCOL + "返回 {\"slide\":页面结构,\"reply\":\"简短说明\"}。", CanvasDocument.object("deckTitle", content.optString("topic"), "pageNumber", selected() + 1, "totalPages", slides().length(), "currentSlide", before, "instruction", instruction, "createNextPage", append));
        // The user's instruction is recorded and saved before the request goes out.
        message("user", instruction); changed(); render();
        // The returned slide is merged over the original: keys missing from the reply keep their
        // old values, and id and imageUrl are always kept. If the user changed the slide during
        // generation, a dialog decides whether the new text is applied. Appending rechecks the
        // 30-slide limit because slides may have been added while waiting.
        task(new Work() { public JSONObject run() throws Exception { return chatResult(request("/ai/chat", "POST", request)); } }, result -> { if (run != generation || !id.equals(projectId())) return; busy = false; JSONObject returned = result.optJSONObject("slide"); if (returned == null) throw new IOException("AOE 没有返回可编辑页面"); final JSONObject incoming = normalize(returned, selected()); Runnable apply = new Runnable() { public void run() { if (!id.equals(projectId())) return; if (append) { if (slides().length() >= 30) { status("最多 30 页，请先拆分演示。"); return; } slides().put(incoming); CanvasDocument.put(content, "selected", slides().length() - 1); } else { JSONObject current = slide(targetId); if (current == null) { status("原页面不存在，未覆盖其他页面。"); return; } java.util.Iterator<String> keys = current.keys(); while (keys.hasNext()) { String key = keys.next(); if (!incoming.has(key)) CanvasDocument.put(incoming, key, current.opt(key)); } CanvasDocument.put(incoming, "id", targetId); if (current.has("imageUrl")) CanvasDocument.put(incoming, "imageUrl", current.optString("imageUrl")); for (int index = 0; index < slides().length(); index++) if (slides().optJSONObject(index).optString("id").equals(targetId)) try { slides().put(index, incoming); } catch (JSONException error) { throw new IllegalStateException(error); } } message("assistant", result.optString("reply", "已更新原页面。")); changed(); render(); } }; if (!append && slide(targetId) != null && !before.toString().equals(slide(targetId).toString())) view.dialog = new AlertDialog.Builder(activity).setTitle("原页面已修改").setMessage("生成期间你修改了此页，是否应用 AI 的新文案？配图保留。").setNegativeButton("保留我的修改", null).setPositiveButton("应用 AI 文案", (dialog, choice) -> apply.run()).show(); else apply.run(); }, error -> { if (run != generation) return; busy = false; message("assistant", friendly(error)); changed(); render(); });
    }
    /**
     * Needs an idle studio and a visual prompt before asking for paid confirmation.
     */
    public final void generateImage() { if (busy) { status("正在生成，请等待完成或先停止等待。"); return; } if (slide().optString("visualPrompt").trim().isEmpty()) { status("请先填写图片提示词。"); return; } confirmPaid("生成当前页配图", () -> startImage()); }
    /**
     * Appends a no-text, landscape instruction to the slide's prompt and requests a 1536x864
     * image. imageUrl() finds the URL anywhere in the reply, and it is stored on the slide by id.
     * Statement and data layouts switch to split to make room for the picture.
     */
    void startImage() { busy = true; final int run = ++generation; final String id = projectId(), targetId = slide().optString("id"); JSONObject request = CanvasDocument.object("model", "openai/gpt-image-2/text-to-image", "prompt", slide().optString("visualPrompt") + "。不包含任何文字、字母、Logo 或水印。横向 16:9 构图。", "size", "1536x864", "quality", "medium", "output_format", "jpeg"); status("正在生成配图…"); render(); task(new Work() { public JSONObject run() throws Exception { return request("/image", "POST", request); } }, result -> { if (run != generation || !id.equals(projectId())) return; String url = imageUrl(result, 0); if (url.isEmpty()) throw new IOException("AOE 没有返回可用图片"); JSONObject target = slide(targetId); if (target == null) throw new IOException("原页面不存在，未覆盖其他页面。"); CanvasDocument.put(target, "imageUrl", url); if (Arrays.asList("statement", "data").contains(target.optString("layoutId"))) CanvasDocument.put(target, "layoutId", "split"); busy = false; message("assistant", "配图已保存到原页面。"); changed(); render(); }, error -> { if (run != generation) return; busy = false; status(friendly(error)); render(); }); }
    /**
     * Shallow merge: each key in changes overwrites the slide's key, and unknown ids are ignored.
     */
    public final void editSlide(String id, JSONObject changes) { JSONObject target = slide(id); if (target == null) return; java.util.Iterator<String> keys = changes.keys(); while (keys.hasNext()) { String key = keys.next(); CanvasDocument.put(target, key, changes.opt(key)); } changed(); render(); }
    /**
     * The new slide is appended and selected; its kicker number follows the current slide count.
     */
    public final void addSlide() { if (slides().length() >= 30) { status("每个演示最多 30 页。"); return; } slides().put(blankSlide(slides().length())); CanvasDocument.put(content, "selected", slides().length() - 1); changed(); render(); }
    /**
     * Always assigns a new id. Non-string text fields take blank-slide defaults. An unknown layout
     * becomes hero on the first page and split elsewhere, and an unknown theme alternates dark for
     * even indexes and light for odd ones.
     */
    public static JSONObject normalize(JSONObject source, int index) { JSONObject copy = source == null ? blankSlide(index) : CanvasDocument.copy(source); CanvasDocument.put(copy, "id", CanvasDocument.id()); for (String key : new String[]{"kicker", "title", "body", "purpose", "visualPrompt", "speakerNotes"}) if (!(copy.opt(key) instanceof String)) CanvasDocument.put(copy, key, blankSlide(index).optString(key)); if (!Arrays.asList(PresentationLayout.LAYOUTS).contains(copy.optString("layoutId"))) CanvasDocument.put(copy, "layoutId", index == 0 ? "hero" : "split"); if (!Arrays.asList(PresentationLayout.THEMES).contains(copy.optString("theme"))) CanvasDocument.put(copy, "theme", index % 2 == 0 ? "dark" : "light"); CanvasDocument.put(copy, "artVariant", index); return copy; }
    // Extracts the JSON object embedded in the chat completion text.
    public static JSONObject chatResult(JSONObject response) throws IOException, JSONException { JSONArray choices = response.optJSONArray("choices"); JSONObject choice = choices == null ? null : choices.optJSONObject(0); JSONObject message = choice == null ? null : choice.optJSONObject("message"); if (message == null) throw new IOException("AOE 返回内容为空"); Object value = message.opt("content"); String text = value instanceof String ? (String) value : ""; if (value instanceof JSONArray) { JSONArray parts = (JSONArray) value; StringBuilder builder = new StringBuilder(); for (int index = 0; index < parts.length(); index++) { JSONObject part = parts.optJSONObject(index); if (part != null) builder.append(part.optString("text")); } text = builder.toString(); } int start = text.indexOf('{'), end = text.lastIndexOf('}'); if (start < 0 || end <= start) throw new IOException("AOE 返回的页面协议无效"); return new JSONObject(text.substring(start, end + 1)); }
    /**
     * Network failures get the client's friendly text; other errors show their own message or a
     * generic retry prompt.
     */
    public static String friendly(Exception error) { if (error instanceof ApiClient.Failure || error instanceof SocketTimeoutException) return ApiClient.friendly(error); return error.getMessage() == null ? "操作未完成，请重试。" : error.getMessage(); }
    // Searches a nested image response for the first usable image source.
    public static String imageUrl(Object value, int depth) { if (depth > 8 || value == null) return ""; if (value instanceof String) return ImageHistory.source((String) value); if (value instanceof JSONArray) { JSONArray array = (JSONArray) value; for (int index = 0; index < Math.min(100, array.length()); index++) { String url = imageUrl(array.opt(index), depth + 1); if (!url.isEmpty()) return url; } } if (value instanceof JSONObject) { JSONObject object = (JSONObject) value; for (String key : new String[]{"outputs", "output", "images", "image", "url", "data", "result", "image_url", "imageUrl"}) { String url = imageUrl(object.opt(key), depth + 1); if (!url.isEmpty()) return url; } } return ""; }
    /**
     * Clamps the index into range before storing it.
     */
    public final void select(int index) { if (content == null) return; CanvasDocument.put(content, "selected", Math.max(0, Math.min(slides().length() - 1, index))); render(); }
    /**
     * Switching scenario drops any imported source, so material from one scenario is not sent with
     * another. The index must lie within SCENARIOS.
     */
    public final void chooseScenario(int index) { if (content == null) return; CanvasDocument.put(content, "scenario", SCENARIOS[index]); CanvasDocument.put(content, "sourceFile", ""); CanvasDocument.put(content, "sourceText", ""); content.remove("sourceImages"); changed(); render(); }
    /**
     * flush() only starts an asynchronous save, so when unsaved edits exist dirty is still set
     * here and the save options appear instead of leaving. Otherwise the open project is released
     * and the list refreshed.
     */
    public final void library() { if (busy) { status("正在生成，请等待完成或先停止等待。"); return; } flush(); if (dirty) { if (view != null) view.saveOptions(); return; } presenting = false; content = null; project = null; screen = "library"; render(); loadLibrary(); }
    /**
     * refreshing prevents overlapping fetches; the library redraws only when the list text
     * differs.
     */
    public final void loadLibrary() { if (refreshing || owner.isEmpty()) return; refreshing = true; task(() -> request("/projects", "GET", null), result -> { refreshing = false; JSONArray next = result.optJSONArray("projects"); if (next == null) throw new IOException("invalid history"); boolean unchanged = next.toString().equals(projects.toString()); projects = next; if (screen.equals("library") && !unchanged) render(); status("已同步至当前账户"); }, error -> { refreshing = false; status(ApiClient.friendly(error)); }); }
    /**
     * Accepts only version 1 content with 1 to 30 slides. A local draft for the same account and
     * id then takes over and is marked dirty, and if its revision differs from the listed one,
     * conflict blocks autosave.
     */
    public final void openProject(String id) { if (busy || saving || dirty) { status("请先保存当前项目。"); return; } JSONObject item = find(id); if (item == null) { status("此项目不存在，请刷新历史记录。"); screen = "library"; render(); return; } JSONObject content = item.optJSONObject("content"); if (content == null || content.optInt("version") != 1 || content.optJSONArray("slides") == null || content.optJSONArray("slides").length() == 0 || content.optJSONArray("slides").length() > 30) { status("此项目格式暂不支持，原数据未修改。"); return; } project = CanvasDocument.copy(item); this.content = CanvasDocument.copy(content); revision = item.optLong("revision"); conflict = false; dirty = false; screen = this.content.optString("phase").equals("editor") ? "editor" : "brief"; presenting = false; JSONObject draft = readDraft(id); if (draft != null) { project = draft.optJSONObject("project"); this.content = project.optJSONObject("content"); revision = project.optLong("revision"); dirty = true; conflict = revision != item.optLong("revision"); status(conflict ? "其他设备已更新，本机草稿已保留。" : "已恢复未同步草稿，请点保存。"); } render(); }
    /**
     * A new id and revision 0 make the next save create a separate record instead of overwriting
     * the conflicting one.
     */
    public final void saveCopy() { if (project == null || saving || busy) return; CanvasDocument.put(project, "id", CanvasDocument.id()); revision = 0; conflict = false; CanvasDocument.put(content, "topic", content.optString("topic") + " 副本"); changed(); render(); }
    /**
     * Writes a snapshot to a uniquely named cache file on a worker and deletes the partial file on
     * failure. It then asks the user for a destination through the document picker, and
     * exportOwner remembers the account for exportResult.
     */
    public final void export() { if (exporting || content == null) return; exporting = true; exportOwner = owner; final JSONObject snapshot = CanvasDocument.copy(content); status("正在准备可编辑 PPTX…"); task(() -> { File file = new File(activity.getCacheDir(), "AOE-presentation-" + UUID.randomUUID() + ".pptx"); try { try (OutputStream stream = new FileOutputStream(file)) { PresentationExport.write(snapshot, stream, images.reader::read); } return CanvasDocument.object("path", file.getPath()); } catch (Exception error) { file.delete(); throw error; } }, result -> { exportFile = new File(result.optString("path")); Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT).setType("application/vnd.openxmlformats-officedocument.presentationml.presentation").addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_TITLE, safeName(snapshot.optString("topic")) + ".pptx"); activity.startActivityForResult(intent, 2116); exporting = false; status("请选择 PPTX 保存位置。"); }, error -> { exporting = false; status("PPTX 导出失败：" + friendly(error)); }); }
    /**
     * Copies the temporary file to the chosen document in truncate mode with a 32 KiB buffer, then
     * deletes it on success. A cancelled picker, a missing file or a changed account deletes the
     * temporary file without copying.
     */
    public final void exportResult(Intent intent) { if (intent != null && intent.getData() != null && exportFile != null && owner.equals(exportOwner)) { final File file = exportFile; final Uri target = intent.getData(); task(() -> { try (InputStream input = new FileInputStream(file); OutputStream output = activity.getContentResolver().openOutputStream(target, "wt")) { if (output == null) throw new IOException("Cannot open destination"); byte[] buffer = new byte[32768]; for (int read; (read = input.read(buffer)) != -1; ) output.write(buffer, 0, read); } return CanvasDocument.object("ok", true); }, result -> { file.delete(); exportFile = null; status("PPTX 已导出，文字与形状可继续编辑。"); }, error -> status("导出未完成，请重新选择保存位置。")); return; } if (exportFile != null) { exportFile.delete(); exportFile = null; } }
    public final JSONObject find(String id) { for (int index = 0; index < projects.length(); index++) { JSONObject item = projects.optJSONObject(index); if (item != null && id.equals(item.optString("id"))) return item; } return null; }
    /**
     * Puts the saved project first and keeps the other entries in their existing order.
     */
    public final void replace(JSONObject saved) { JSONArray next = new JSONArray().put(CanvasDocument.copy(saved)); for (int index = 0; index < projects.length(); index++) if (!projects.optJSONObject(index).optString("id").equals(saved.optString("id"))) next.put(projects.optJSONObject(index)); projects = next; }
    /**
     * Creates the messages list when the content has none.
     */
    public final void message(String role, String text) { JSONArray messages = content.optJSONArray("messages"); if (messages == null) { messages = new JSONArray(); CanvasDocument.put(content, "messages", messages); } messages.put(CanvasDocument.object("role", role, "text", text)); }
    // Refuses the call when the signed-in account no longer matches the one that started the operation.
    public final JSONObject request(String path, String method, JSONObject body) throws Exception { if (owner.isEmpty() || !owner.equals(flow.api.owner) || operationOwner.get() != null && !owner.equals(operationOwner.get())) throw new ApiClient.Failure(401, "account_changed"); return transport.request(API + path, method, body); }
    /**
     * One draft file per account and project, named by a digest of both.
     */
    public final File draftFile(String id) { return new File(activity.getFilesDir(), "ppt-draft-" + CanvasStudio.digest(owner + ":" + id) + ".json"); }
    /**
     * Any failure, including a missing or unreadable file, yields null, which callers treat as no
     * draft.
     */
    public final JSONObject readDraft(String id) { try (InputStream stream = new FileInputStream(draftFile(id))) { return new JSONObject(ApiClient.read(stream, 12582912)); } catch (Exception error) { return null; } }
    /**
     * The JSON is serialized on the UI thread, so the write reflects this moment. The draft thread
     * writes it through AtomicFile, so a failed write leaves the previous draft intact. The
     * preferences entry points recoverDraft() at the latest drafted project for this account.
     */
    public final void remember() { if (project == null || owner.isEmpty()) return; final File file = draftFile(projectId()); final byte[] bytes = CanvasDocument.object("project", payload()).toString().getBytes(StandardCharsets.UTF_8); activity.getSharedPreferences("presentation-drafts", Context.MODE_PRIVATE).edit().putString("draft:" + CanvasStudio.digest(owner), projectId()).apply(); draftWriter.execute(() -> { AtomicFile target = new AtomicFile(file); FileOutputStream stream = null; try { stream = target.startWrite(); stream.write(bytes); target.finishWrite(stream); } catch (Exception error) { if (stream != null) target.failWrite(stream); activity.runOnUiThread(() -> { if (!closed) status("本机草稿保存失败，请保持页面打开。"); }); } }); }
    /**
     * Restores the last drafted project for this account; a project no longer listed counts as
     * revision 0 when checking for a conflict.
     */
    public final void recoverDraft() { String id = activity.getSharedPreferences("presentation-drafts", Context.MODE_PRIVATE).getString("draft:" + CanvasStudio.digest(owner), ""); JSONObject draft = readDraft(id); if (draft == null) { status("没有未同步的本机草稿。"); return; } project = draft.optJSONObject("project"); content = project.optJSONObject("content"); revision = project.optLong("revision"); JSONObject listed = find(id); dirty = true; conflict = (listed == null ? 0L : listed.optLong("revision")) != revision; screen = content.optString("phase", "brief"); render(); status(conflict ? "草稿存在冲突，请另存副本或重读云端。" : "本机草稿已恢复，请保存。"); }
    /**
     * Discards the local draft and the unsaved state first, because load() refuses while dirty.
     */
    public final void reload() { if (project == null) return; String id = projectId(); File draft = draftFile(id); draftWriter.execute(draft::delete); dirty = false; conflict = false; content = null; load(id); }
    /**
     * Cancels the debounce and saves at once when possible.
     */
    public final void pause() { handler.removeCallbacks(saveLater); flush(); if (view != null) view.closePanel(); }
    public final void resume() { if (visible()) { if (dirty && !conflict) flush(); else tick(); } }
    /**
     * Sets closed before clear() so in-flight callbacks see it, then stops the worker pool and
     * lets queued draft writes finish.
     */
    public final void close() { pause(); closed = true; clear(); images.close(); worker.shutdownNow(); draftWriter.shutdown(); }
    /**
     * Bumping epoch and generation makes every pending task and generation callback return early,
     * and all account data, flags and the view are reset.
     */
    public final void clear() { epoch++; generation++; handler.removeCallbacksAndMessages(null); owner = ""; content = null; project = null; projects = new JSONArray(); revision = 0; exporting = false; presenting = false; refreshing = false; busy = saving = loading = conflict = dirty = false; images.clear(); screen = "loading"; notice = ""; if (view != null) { view.closePanel(); view.setVisibility(View.GONE); } }
    /**
     * Body for saves and drafts, carrying the revision the server is expected to advance.
     */
    public final JSONObject payload() { return CanvasDocument.object("id", projectId(), "title", project.optString("title"), "kind", "presentation", "revision", revision, "content", CanvasDocument.copy(content)); }
    public final String projectId() { return project == null ? "" : project.optString("id"); }
    /**
     * True only while the studio is open and the flow is showing this page.
     */
    public final boolean visible() { return !closed && flow.visible && flow.page.equals("presentation"); }
}
