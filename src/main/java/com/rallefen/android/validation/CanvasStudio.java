/*
 * Runs a canvas editor screen that syncs AOE canvas projects with a server, keeps a local draft of
 * unsaved edits and drives image and video generation from canvas nodes. All network and file work
 * runs on one single-thread worker, and results are handed back to the UI thread through task and
 * handleTaskResult. These drop results once epoch has moved on, the studio is closed, or the
 * signed-in owner has changed. Edits flow from changed() into a draft file and a debounced
 * flush(), which checks the server copy for conflicts before a PUT. Generation goes quote, then
 * confirmGenerate, then submit, then repeated poll calls until an output URL or a failure status
 * appears.
 */
package com.rallefen.android.validation;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the screen, the project list and the open document as mutable fields that are only touched
 * on the UI thread. Background work reaches them only through callbacks posted back with
 * runOnUiThread.
 */
final class CanvasStudio {
  /**
   * Base path that route() prefixes to most canvas API paths.
   */
  static final String API = "/api/aoe";
  /**
   * Replaceable network hook; the constructor sets it to call host.api.canvasJson.
   */
  public interface Transport { JSONObject request(String path, String method, JSONObject body) throws Exception; }
  public interface Work { JSONObject run() throws Exception; }
  /**
   * May throw; handleTaskResult catches the throw and passes it to the task's failure consumer.
   */
  public interface Done { void accept(JSONObject value) throws IOException; }
  final MainActivity activity;
  final ConnectedFlow flow;
  final CanvasMedia media;
  final Handler handler = new Handler();
  /**
   * A single thread means draft writes, draft deletes and API tasks run one at a time in the order
   * they were queued.
   */
  final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * Debounced save callback; changed() schedules it and pause() and flush() cancel it.
   */
  final Runnable saveLater = this::flush;
  /**
   * Task ids with a poll request in flight, so resumeJobs and poll never run two polls for the
   * same task at once.
   */
  final Set<String> polls = new HashSet<>();
  Transport transport;
  CanvasStudioView view; JSONArray projects = new JSONArray(), assets = new JSONArray(); JSONObject wallet; CanvasDocument doc;
  /**
   * screen is one of "library", "editor", "director", "assets", "asset-picker" or a workbench node
   * kind such as "image" or "video".
   */
  String owner = "", screen = "library", notice = "", remoteStamp = "", pendingProject = "", workbenchNode = "", assetReturnScreen = "editor";
  /**
   * epoch is bumped by clear() and close(); async work captures it and is ignored on mismatch.
   * editVersion counts local edits so a finished save can tell whether newer edits arrived
   * meanwhile.
   */
  long remoteRevision; int epoch, editVersion; boolean saving, closed, conflict, foreground = true, generating, deleting, loading;
  public CanvasStudio(ConnectedFlow host) {
    flow = host; activity = host.activity; transport = (path, method, body) -> host.api.canvasJson(path, method, body); media = new CanvasMedia(this);
  }
  /**
   * Returns the SHA-256 of the UTF-8 input as 64 lowercase hex characters. Each byte is formatted
   * with %02x under Locale.ROOT so the output does not change with the device locale.
   */
  public static String digest(String input) {
    try { byte[] data = MessageDigest.getInstance("SHA-256").digest(input.getBytes(StandardCharsets.UTF_8)); StringBuilder builder = new StringBuilder(); for (byte item : data) builder.append(String.format(Locale.ROOT, "%02x", item)); return builder.toString(); }
    catch (Exception error) { throw new IllegalStateException(error); }
  }
  /**
   * Maps client paths to server paths, for example "/projects/p1" to
   * "/api/aoe/canvas/projects/p1", "/prompts/x" to "/studio/api/prompts/x", "/session" to
   * "/api/aoe/auth/session" and "/wallet" to "/api/aoe/wallet".
   */
  public static String route(String path) { return path.startsWith("/projects") ? API + "/canvas" + path : path.startsWith("/prompts") ? "/studio/api" + path : path.equals("/session") ? API + "/auth/session" : API + path; }
  /**
   * Hashes owner and project id together, so each account gets its own draft file for the same
   * project id and the file name is always canvas-draft- plus 64 hex characters.
   */
  public final File draftFile(String id) { return new File(activity.getFilesDir(), "canvas-draft-" + digest(owner + ":" + id) + ".json"); }
  /**
   * Hides the other flow views, adds the studio view to the host once on first use, then loads the
   * requested project. A null id means opening the library.
   */
  public final void show(String id) {
    pendingProject = id == null ? "" : id; flow.open("canvas"); flow.scroll.setVisibility(View.GONE);
    View contentView = flow.contentView; if (contentView != null) contentView.setVisibility(View.GONE);
    View imagesView = flow.images.view; if (imagesView != null) imagesView.setVisibility(View.GONE);
    if (view == null) { view = new CanvasStudioView(this); flow.host.addView(view, new FrameLayout.LayoutParams(-1, -1)); } view.setVisibility(View.VISIBLE); foreground = true; load(pendingProject);
  }
  /**
   * pause() runs first so pending edits get a flush queued before the worker is shut down;
   * shutdown still lets already queued jobs finish.
   */
  public final void close() { pause(); closed = true; epoch++; handler.removeCallbacksAndMessages(null); media.close(); worker.shutdown(); }
  /**
   * Restarts polling for nodes still marked as generating, because pause() stops poll chains by
   * clearing foreground.
   */
  public final void resume() { if (visible()) { foreground = true; if (view != null) view.resume(); resumeJobs(); } }
  /**
   * Starts a save at once instead of waiting for the 800 ms debounce.
   */
  public final void pause() { foreground = false; handler.removeCallbacks(saveLater); flush(); media.pause(); if (view != null) view.pause(); }
  public final boolean visible() { return !closed && flow.visible && flow.page.equals("canvas"); }
  /**
   * Resets all per-account state. Bumping epoch and removing handler callbacks makes in-flight
   * tasks and delayed polls from the old account ignore their results.
   */
  public final void clear() {
    epoch++; handler.removeCallbacksAndMessages(null); polls.clear(); media.clear();
    owner=""; projects=new JSONArray(); assets=new JSONArray(); doc=null; wallet=null;
    deleting=refreshing=generating=saving=loading=conflict=dirty=false; remoteRevision=0; screen="library";
    notice=""; remoteStamp=""; workbenchNode=""; pendingProject=""; assetReturnScreen="editor"; if(view!=null){view.pause(); view.setVisibility(View.GONE);}
  }
  /**
   * Refreshes the session and project list, then opens projectId or shows the library. It refuses
   * while a load is running, and it keeps the user in the editor when unsynced edits exist so they
   * are not dropped.
   */
  public final void load(String projectId) {
    if (loading) return;
    if (dirty&&doc!=null) {
      screen="editor"; status("有未同步的修改，请保存或另存副本。"); render(); return;
    }
    // version captures the epoch so a clear() or close() during the request discards this load.
    loading = true; status("正在同步 AOE 账户与画布…"); render(); int version = epoch;
    worker.execute(() -> {
      Exception error = null; JSONObject session = null, result = null;
      try {
        session = transport.request(route("/session"), "GET", null);
        // A session without a user id is treated as signed out, reported as a 401 failure.
        String nextOwner = session.optJSONObject("user")==null?"":session.optJSONObject("user").optString("id");
        if (nextOwner.isEmpty()) throw new ApiClient.Failure(401,"session_missing");
        // Publishing the owner to flow.api lets request() detect a later account switch.
        if(closed||version!=epoch)return; flow.api.owner=nextOwner;
        result = transport.request(route("/projects"), "GET", null);
        // The wallet is optional; the project list loads without it.
        try { CanvasDocument.put(result, "wallet", transport.request(route("/wallet"), "GET", null).optJSONObject("wallet")); }
        catch(Exception ignored) {}
      } catch (Exception failure) { error = failure; }
      // Copies into effectively final locals so the UI-thread lambda can capture them.
      JSONObject response=result; JSONObject user=session!=null?session.optJSONObject("user"):null; Exception failure=error; String requestedProject=projectId;
      activity.runOnUiThread(() -> {
        if(closed||version!=epoch)return; loading=false;
        // A 401 sends the user to the account screen and sets flow.pending so the canvas can be
        // reopened after sign-in.
        if(failure!=null) { status(ApiClient.friendly(failure)); if(failure instanceof ApiClient.Failure&&((ApiClient.Failure)failure).status==401){flow.pending="canvas";flow.showAccount();} else render(); return; }
        String incomingOwner=user.optString("id");
        // A different user than before wipes the previous account's projects and document before
        // the new list is adopted.
        if(!owner.isEmpty()&&!owner.equals(incomingOwner)) clear();
        flow.pending=""; flow.accounts.adopt(user); owner=incomingOwner; loading=false; if(view!=null&&visible())view.setVisibility(View.VISIBLE); wallet=response.optJSONObject("wallet");
        projects = response.optJSONArray("projects"); if(projects==null)projects=new JSONArray();
        status("已同步"); if(!requestedProject.isEmpty())openProject(requestedProject); else{screen="library";render();}
      });
    });
  }
  /**
   * flush() only starts an asynchronous save, so dirty stays true right after it whenever edits
   * were pending. In that case the save options are shown instead of leaving the editor.
   */
  public final void library() { flush(); if(dirty){status("请等待保存完成，或处理未同步修改。");if(view!=null)view.saveOptions();return;} media.pause(); screen="library"; doc=null; render(); load(""); }
  /**
   * Builds a new local project named after the next list position, for example the fourth project
   * when three exist. Blank remote stamp and revision zero make flush() treat it as new on the
   * server.
   */
  public final void createProject() {
    if (loading||deleting||owner.isEmpty()) return;
    if(dirty){status("请先保存当前画布。");return;}
    doc = new CanvasDocument(CanvasDocument.create("AOE 画布 " + (projects.length()+1)));
    remoteStamp=""; remoteRevision=0; screen="editor"; conflict=false; changed(); render();
  }
  /**
   * Opens a project from the loaded list. A stored draft replaces the server record and marks the
   * document dirty, so the recovered edits are saved on the next flush.
   */
  public final void openProject(String id) {
    JSONObject record=findProject(id); if(record==null){status("画布不存在或已被删除，请刷新画布库。");screen="library";render();return;}
    try{doc=new CanvasDocument(record);remoteStamp=record.optString("updatedAt");remoteRevision=record.optLong("revision");conflict=false;dirty=false;editVersion++;
      // The draft's base stamp and revision are what flush() later compares against the server,
      // not the list record's values. A draft without baseRevision falls back to the revision in
      // its own project.
      JSONObject draft=readDraft(id); if(draft!=null){doc=new CanvasDocument(draft.optJSONObject("project"));remoteStamp=draft.optString("base");remoteRevision=draft.optLong("baseRevision",doc.project.optLong("revision"));dirty=true;status("已恢复未同步草稿，请点保存重试。");}
      screen="editor"; render(); resumeJobs();
    }catch(Exception ignored){status("此画布数据暂不能读取，原项目未改动。");}
  }
  /**
   * Draft reads are capped at ApiClient.LIMIT (32 MiB). Any read or parse failure counts as no
   * draft.
   */
  public final JSONObject readDraft(String id){try(InputStream stream=new FileInputStream(draftFile(id))){return new JSONObject(ApiClient.read(stream,ApiClient.LIMIT));}catch(Exception error){return null;}}
  /**
   * Linear search by id; returns null when the id is not in the current list.
   */
  public final JSONObject findProject(String id){for(int i=0;i<projects.length();i++){JSONObject item=projects.optJSONObject(i);if(item!=null&&item.optString("id").equals(id))return item;}return null;}
  /**
   * Central edit hook. It bumps editVersion, marks the document dirty, queues a draft write and
   * restarts the 800 ms save timer. No save is scheduled while a conflict is open, so the user
   * must resolve it first.
   */
  public final void changed() { if(doc==null||owner.isEmpty())return; doc.touch(); editVersion++; dirty=true; writeDraft(); handler.removeCallbacks(saveLater); if(!conflict)handler.postDelayed(saveLater,800); status(conflict?"其他设备已更新，请处理冲突。":"正在保存…"); if(view!=null)view.changed(); }
  /**
   * Writes the open document, together with its server base stamp and revision, to its draft file.
   */
  public final void writeDraft(){
    if(doc==null||owner.isEmpty())return; File file=draftFile(doc.project.optString("id"));
    // The project is copied and serialized on the UI thread, so later edits cannot change the
    // bytes the worker writes.
    byte[] bytes=CanvasDocument.object("base",remoteStamp,"baseRevision",remoteRevision,"project",CanvasDocument.copy(doc.project)).toString().getBytes(StandardCharsets.UTF_8);
    // AtomicFile replaces the draft only on finishWrite; a failed write calls failWrite, leaving
    // the previous draft in place, and reports the failure in the status line.
    worker.execute(()->{AtomicFile target=new AtomicFile(file);FileOutputStream stream=null;try{stream=target.startWrite();stream.write(bytes);target.finishWrite(stream);}catch(Exception error){if(stream!=null)target.failWrite(stream);activity.runOnUiThread(()->status("本地草稿写入失败，请保持页面打开并重试保存。"));}});
  }
  /**
   * Saves the open document when it is dirty and no save, delete or conflict is pending.
   */
  public final void flush() {
    handler.removeCallbacks(saveLater); if(!dirty||saving||deleting||conflict||doc==null||owner.isEmpty()||closed)return; saving=true;
    // Captures the snapshot, base stamp, revision and editVersion now, because the user can keep
    // editing while the worker saves.
    JSONObject snapshot=CanvasDocument.copy(doc.project); String id=snapshot.optString("id"); String expectedStamp=remoteStamp; long expectedRevision=remoteRevision; int version=editVersion; File draft=draftFile(id); status("正在保存…");
    // Before writing, compare with the server copy so changes from another device are not overwritten.
    task(() -> { if(snapshot.toString().getBytes(StandardCharsets.UTF_8).length>16777216)throw new IOException("canvas_project_too_large");JSONObject list=request("/projects","GET",null);JSONObject latest=null;JSONArray values=list.optJSONArray("projects");if(values!=null)for(int i=0;i<values.length();i++)if(values.optJSONObject(i).optString("id").equals(id))latest=values.optJSONObject(i);if(latest!=null&&!latest.optString("updatedAt").equals(expectedStamp)&&!latest.toString().equals(snapshot.toString()))throw new ApiClient.Failure(409,"canvas_conflict");if(latest==null&&!expectedStamp.isEmpty())throw new ApiClient.Failure(409,"canvas_deleted");return request("/projects/"+Uri.encode(id),"PUT",CanvasDocument.object("project",snapshot,"baseRevision",expectedRevision,"baseUpdatedAt",expectedStamp)); }, result -> { saving=false; JSONObject saved=result.optJSONObject("project");if(saved==null)throw new IOException("Missing project");replaceProject(saved);if(doc!=null&&doc.project.optString("id").equals(id)){remoteStamp=saved.optString("updatedAt");remoteRevision=saved.optLong("revision");CanvasDocument.put(doc.project,"revision",remoteRevision);if(version==editVersion){CanvasDocument.put(doc.project,"updatedAt",remoteStamp);dirty=false;worker.execute(draft::delete);status("已保存到 AOE");}else{writeDraft();flush();}} }, error -> { saving=false; conflict=error instanceof ApiClient.Failure&&((ApiClient.Failure)error).status==409; status(conflict?"其他设备已更新。可另存副本，或重新加载云端。":"canvas_project_too_large".equals(error.getMessage())?"画布及素材超过 16 MB，请拆分画布后保存。本机草稿已保留。":ApiClient.friendly(error)); });
  }
  /**
   * Rebuilds the list with the saved project first and every other project after it, dropping the
   * old entry with the same id.
   */
  public final void replaceProject(JSONObject project){JSONArray next=new JSONArray().put(CanvasDocument.copy(project));for(int i=0;i<projects.length();i++){JSONObject item=projects.optJSONObject(i);if(!item.optString("id").equals(project.optString("id")))next.put(item);}projects=next;}
  /**
   * Deletes the local draft and reloads from the server. The delete is queued on the worker before
   * load's requests, so it runs first.
   */
  public final void discardAndReload() { if(doc==null)return; String id=doc.project.optString("id"); File draft=draftFile(id); worker.execute(draft::delete); conflict=false; dirty=false; load(id); }
  /**
   * Turns the open document into a new project with a fresh id, a copy title, a new creation time
   * and revision zero. With an empty remote stamp, flush() finds no server entry and still saves,
   * which gets around a conflict.
   */
  public final void saveCopy() { if(doc==null||saving)return; JSONObject copy=CanvasDocument.copy(doc.project); CanvasDocument.put(copy,"id",CanvasDocument.id()); CanvasDocument.put(copy,"title",copy.optString("title")+" 副本"); CanvasDocument.put(copy,"createdAt",CanvasDocument.now()); doc=new CanvasDocument(copy); remoteStamp=""; remoteRevision=0; CanvasDocument.put(doc.project,"revision",0); conflict=false; changed(); render(); }
  /**
   * Places the new node offset 170 and 120 world units from the board's visible center, or at 0,0
   * when no board exists. It selects the node after changed() has run.
   */
  public final JSONObject addNode(String kind) { float x=0,y=0; if(view!=null&&view.board!=null){float[] center=view.board.centerWorld();x=center[0]-170;y=center[1]-120;} JSONObject node=doc.add(kind,x,y); changed(); if(view!=null&&view.board!=null)view.board.selected=node.optString("id"); return node; }
  /**
   * doc.checkpoint() is called before the edit, presumably so undo can return to the earlier
   * content.
   */
  public final void editNode(String id,String text,String prompt) { JSONObject node=doc==null?null:doc.node(id); if(node==null)return; doc.checkpoint(); CanvasDocument.put(doc.meta(node),"content",text); CanvasDocument.put(doc.meta(node),"prompt",prompt); changed(); }
  public final void rename(String text){ if(doc==null||text.trim().isEmpty())return; doc.checkpoint(); CanvasDocument.put(doc.project,"title",text.trim()); changed(); render(); }
  /**
   * Opens a generation workbench for a new node of this kind. If no project is open, one is
   * created first; it stops if createProject refused.
   */
  public final void workbench(String kind) { if(doc==null){createProject();if(doc==null)return;} workbenchNode=addNode(kind).optString("id"); screen=kind; render(); }
  public final void showDirector(){ if(doc==null){createProject();if(doc==null)return;} screen="director";render(); }
  /**
   * Remembers the screen to return to only when entering the picker from another screen, so
   * refreshing the picker keeps the original target.
   */
  public final void assets(boolean picker){ if(picker&&!screen.equals("asset-picker"))assetReturnScreen=screen;screen=picker?"asset-picker":"assets";render();task(()->request("/assets","GET",null),result->{assets=result.optJSONArray("assets");if(assets==null)assets=new JSONArray();render();},error->status(ApiClient.friendly(error)));}
  public final void addAsset(JSONObject asset) {
    if(doc==null)return;
    // Text assets without a caption are downloaded first and re-added with their text.
    if(asset.optString("kind").equals("text")&&!asset.has("caption")&&!asset.optString("url").isEmpty()){String id=doc.project.optString("id");task(()->assetTextPayload(asset),result->attachAssetCaption(id,asset,result),error->onTextAssetError(error));return;}
    // Unknown or missing kinds fall back to image so the node always has a supported type.
    String kind=asset.optString("kind","image");
    if (!Arrays.asList("text","image","video","audio").contains(kind)) kind="image";
    JSONObject node = addNode(kind);
    CanvasDocument.put(node, "title", asset.optString("title", asset.optString("name", "素材")));
    // Text nodes take the caption as their content, while media nodes take the asset URL.
    CanvasDocument.put(doc.meta(node), "content", kind.equals("text")?asset.optString("caption"):asset.optString("url"));
    CanvasDocument.put(doc.meta(node), "status", "success"); CanvasDocument.put(doc.meta(node), "mimeType", asset.optString("type"));
    // When the picker was opened from an image or video workbench, the new asset node is linked
    // into that workbench node and the view returns there. Otherwise it goes to the editor.
    if((assetReturnScreen.equals("image")||assetReturnScreen.equals("video"))&&!workbenchNode.isEmpty()&&doc.node(workbenchNode)!=null&&!workbenchNode.equals(node.optString("id"))){doc.connect(node.optString("id"),workbenchNode);screen=doc.node(workbenchNode).optString("type");}else screen="editor";
    changed(); render();
  }
  /**
   * Downloads the asset through media and decodes it as UTF-8 text under the key "text".
   */
  private JSONObject assetTextPayload(JSONObject asset) throws IOException { return CanvasDocument.object("text", new String(media.bytes(asset.optString("url")), StandardCharsets.UTF_8)); }
  /**
   * Only attaches when the same project is still open. The copy now has a caption, so the second
   * addAsset call adds a node directly instead of downloading again.
   */
  private void attachAssetCaption(String id,JSONObject asset,JSONObject result){if(doc!=null&&doc.project.optString("id").equals(id)){JSONObject copy=CanvasDocument.copy(asset);CanvasDocument.put(copy,"caption",result.optString("text"));addAsset(copy);}}
  private void onTextAssetError(Exception error){status("文本素材读取失败，请检查网络后重试。");}
  /**
   * True while local edits are not yet confirmed saved. Cleared by a matching save result,
   * discardAndReload, openProject or clear().
   */
  boolean dirty;
  public final void deleteProject(String id){deleteProject(id,findProject(id));}
  /**
   * Sends the record's revision and updatedAt as the base, so the server can refuse a delete of a
   * project that changed elsewhere with a 409.
   */
  public final void deleteProject(String id,JSONObject original){
    if(saving||deleting)return;if(original==null){status("画布已不在列表中，请刷新。");return;}deleting=true;status("正在删除…");
    JSONObject body=CanvasDocument.object("baseRevision",original.optLong("revision"),"baseUpdatedAt",original.optString("updatedAt"));
    // Any response without ok:true is treated as failure. On success the project leaves the list
    // and its local draft is removed on the worker.
    task(()->request("/projects/"+Uri.encode(id),"DELETE",body),result->{deleting=false;if(!result.optBoolean("ok"))throw new IOException("删除未完成，请重试。");JSONArray next=new JSONArray();for(int i=0;i<projects.length();i++)if(!projects.optJSONObject(i).optString("id").equals(id))next.put(projects.optJSONObject(i));projects=next;File draft=draftFile(id);worker.execute(draft::delete);status("已删除，其他端将同步更新");render();},error->{deleting=false;boolean stale=error instanceof ApiClient.Failure&&((ApiClient.Failure)error).status==409;status(stale?"此画布已在其他设备更新，请刷新后重新确认删除。":"删除未完成，记录已保留。"+ApiClient.friendly(error));});
  }
  /**
   * Background library refresh that runs only when the library is showing and nothing else is
   * loading, saving, deleting or dirty. It re-renders only when the list's JSON text differs from
   * the current one.
   */
  public final void tick(){if(!visible()||loading||deleting||dirty||saving||refreshing||owner.isEmpty()||!screen.equals("library"))return;refreshing=true;task(()->request("/projects","GET",null),result->{refreshing=false;JSONArray next=result.optJSONArray("projects");if(next==null)return;boolean changedList=!next.toString().equals(projects.toString());projects=next;if(changedList&&visible()&&screen.equals("library"))render();},error->{refreshing=false;status(ApiClient.friendly(error));});}
  boolean refreshing;
  /**
   * Builds the generation request body for a node. Validation errors are thrown as
   * IllegalArgumentException with a message ready for the status line.
   */
  public final JSONObject payload(JSONObject node,String kind) {
    // The node's prompt is used, falling back to its content, then trimmed.
    JSONObject meta=doc.meta(node); String prompt=meta.optString("prompt",meta.optString("content")).trim();
    JSONArray images=new JSONArray(),videos=new JSONArray(),audio=new JSONArray(),references=new JSONArray(); JSONArray linked=doc.references(node.optString("id"));
    // Linked text and config nodes are prepended to the prompt; media nodes become references.
    for(int i=0;i<linked.length();i++){JSONObject source=linked.optJSONObject(i);JSONObject data=doc.meta(source);String type=source.optString("type");String value=data.optString("content");if(type.equals("text")||type.equals("config"))prompt=(type.equals("config")?data.optString("prompt"):data.optString("content"))+"\n"+prompt;
      else if(!value.isEmpty()){if(value.startsWith("blob:"))throw new IllegalArgumentException("请在原设备将参考素材上传到素材库后再使用。");if(type.equals("image"))images.put(value);if(type.equals("video"))videos.put(value);if(type.equals("audio"))audio.put(value);references.put(CanvasDocument.object("kind",type,"url",value,"name",source.optString("title"),"type",data.optString("mimeType")));}}
    // An empty prompt, after linked text has been added, is rejected before any request.
    if(prompt.isEmpty())throw new IllegalArgumentException("请先填写提示词，或连接文本节点。");
    // Image mode is "edit" when any reference image is linked and "text_to_image" otherwise. Each
    // call gets a new clientRequestId.
    if(kind.equals("image")){if(images.length()>10)throw new IllegalArgumentException("最多使用 10 张参考图片");return CanvasDocument.object("prompt",prompt,"mode",images.length()>0?"edit":"text_to_image","images",images,"size",meta.optString("size","1024x1024"),"quality",meta.optString("quality","medium"),"outputFormat","jpeg","output_format","jpeg","async",true,"clientRequestId",CanvasDocument.id());}
    // Video accepts at most 9 images, 3 videos and 3 audio clips. Audio alone is refused, so at
    // least one image or video must come with it.
    if(images.length()>9||videos.length()>3||audio.length()>3)throw new IllegalArgumentException("视频最多使用 9 张图片、3 段视频、3 段音频");if(audio.length()>0&&images.length()+videos.length()==0)throw new IllegalArgumentException("音频参考还需搭配图片或视频");
    // The title is the first 80 characters of the prompt. Only the seedance-2.0-mini model gets
    // the "character" specialization.
    String model=meta.optString("model","minimax-h3"); String title=prompt.substring(0,Math.min(80,prompt.length())); String specialization=model.equals("seedance-2.0-mini")?"character":"product";
    // Duration is clamped to 4 to 15 seconds, for example 20 becomes 15 and 2 becomes 4. The
    // default resolution is 768P for minimax-h3 and 720p for other models.
    return CanvasDocument.object("title",title,"prompt",prompt,"videoModel",model,"videoModelKey",model,"specialization",specialization,"duration",Math.max(4,Math.min(15,meta.optInt("seconds",5))),"resolution",meta.optString("vquality",model.equals("minimax-h3")?"768P":"720p"),"ratio",meta.optString("size","16:9"),"generateAudio",true,"generate_audio",true,"watermark",false,"assets",references,"reference_images",images,"reference_videos",videos,"reference_audios",audio,"clientRequestId",CanvasDocument.id());
  }
  /**
   * First step of generation. It validates the payload, fetches the wallet balance and asks for
   * confirmation.
   */
  public final void quote(String id) {
    JSONObject node=doc==null?null:doc.node(id); if(node==null||generating)return;
    if(doc.meta(node).optString("status").equals("loading")){status("此节点仍在生成，请等待结果。");resumeJobs();return;}
    // Video is chosen for video nodes and for config nodes whose generationMode is video;
    // everything else generates an image. The payload is built before any request so validation
    // errors appear at once.
    String projectId=doc.project.optString("id"),ownerId=owner; int version=epoch,docVersion=editVersion; String type=node.optString("type").equals("video")||(node.optString("type").equals("config")&&doc.meta(node).optString("generationMode").equals("video"))?"video":"image"; JSONObject submitted; try{submitted=payload(node,type);}catch(Exception error){status(error.getMessage());return;}
    generating=true;status("正在读取可用积分…");
    task(()->request("/wallet","GET",null),result->{generating=false;wallet=result.optJSONObject("wallet");if(wallet==null)throw new IOException("wallet missing");if(doc!=null&&doc.project.optString("id").equals(projectId)&&docVersion==editVersion&&visible()){
      // The confirmation dialog warns again when the previous submission for this node was never
      // confirmed.
      view.dialog=new AlertDialog.Builder(activity).setTitle(type.equals("image")?"生成图片":"生成视频").setMessage("当前可用 "+wallet.optDouble("available")+" AOE 积分。生成将按正式服模型的实际用量计费。"+(doc.meta(node).optBoolean("submissionUnconfirmed")?"\n上次提交结果未确认，请先检查素材库；再次提交可能重复计费。":"")).setNegativeButton("取消",(dialog,which)->status("已取消生成")).setPositiveButton("确认生成",(dialog,which)->confirmGenerate(version,ownerId,projectId,docVersion,node,type,id,submitted,dialog,which)).show();return;}
      status("内容已变化，请重新确认生成。");
    },error->{generating=false;status(ApiClient.friendly(error));});
  }
  /**
   * Re-checks epoch, owner, project and editVersion captured before the dialog opened, so a
   * changed or replaced document is not submitted. A config node gets a new connected output node
   * carrying a copy of its metadata, and the job runs on that node.
   */
  private void confirmGenerate(int taskVersion,String ownerId,String projectId,int docVersion,JSONObject node,String kind,String id,JSONObject payload,DialogInterface dialog,int which){
    if(doc==null||!visible()||taskVersion!=epoch||!owner.equals(ownerId)||!doc.project.optString("id").equals(projectId)||docVersion!=editVersion){status("内容已变化，请重新查询积分。");return;}if(node.optString("type").equals("config")){JSONObject created=addNode(kind);CanvasDocument.put(created,"metadata",CanvasDocument.copy(doc.meta(node)));doc.connect(id,created.optString("id"));changed();submit(created.optString("id"),kind,payload);}else submit(id,kind,payload);
  }
  /**
   * Posts a generation job for one node unless one is already in flight.
   */
  public final void submit(String id,String kind,JSONObject body){
    // The node is marked loading and saved through changed() before the request, so a restart can
    // resume or report it.
    if(generating)return;JSONObject node=doc==null?null:doc.node(id);if(node==null||doc.meta(node).optString("status").equals("loading"))return;generating=true;CanvasDocument.put(doc.meta(node),"submissionUnconfirmed",false);CanvasDocument.put(doc.meta(node),"status","loading");changed();status("正在提交生成任务…");String projectId=doc.project.optString("id");
    // The task id is taken from the first matching key anywhere in the response. On failure the
    // node is flagged submissionUnconfirmed, because the server may have accepted and charged the
    // job, and nothing retries automatically.
    task(()->request("/"+kind,"POST",body),result->{generating=false;if(doc==null||!doc.project.optString("id").equals(projectId))return;String task=extract(result,new String[]{"task_id","taskId","prediction_id","predictionId","job_id","jobId","id"});if(task.isEmpty())throw new IOException("Missing generation task");CanvasDocument.put(doc.meta(node),"generationTaskId",task);CanvasDocument.put(doc.meta(node),"generationTaskKind",kind);CanvasDocument.put(doc.meta(node),"generationStartedAt",CanvasDocument.now());changed();poll(projectId,id,kind,task,0);},error->{generating=false;CanvasDocument current=doc;if(current!=null&&current.project.optString("id").equals(projectId)){CanvasDocument.put(current.meta(node),"status","error");CanvasDocument.put(current.meta(node),"submissionUnconfirmed",true);CanvasDocument.put(current.meta(node),"errorDetails","提交未确认，请检查素材库后再决定重试。");changed();status("提交未确认，请检查素材库；不会自动再次扣费提交。");}});
  }
  /**
   * Starts a poll for every node still loading with a stored task id. The kind defaults to image
   * when none was stored.
   */
  public final void resumeJobs(){if(doc==null)return;for(int i=0;i<doc.nodes().length();i++){JSONObject node=doc.nodes().optJSONObject(i);JSONObject meta=doc.meta(node);if(meta.optString("status").equals("loading")&&!meta.optString("generationTaskId").isEmpty())poll(doc.project.optString("id"),node.optString("id"),meta.optString("generationTaskKind","image"),meta.optString("generationTaskId"),0);}}
  public final void poll(String projectId,String nodeId,String kind,String taskId,int count){
    // polls.add returns false for a task already being polled, which stops duplicate chains.
    // Polling also stops while the studio is in the background.
    if(!foreground||closed||doc==null||!doc.project.optString("id").equals(projectId)||!polls.add(taskId))return;
    // The task id is removed from polls before handling, so the delayed follow-up poll can add it
    // again.
    task(()->request("/"+kind+"/"+Uri.encode(taskId),"GET",null),result->{polls.remove(taskId);if(doc==null||!doc.project.optString("id").equals(projectId))return;JSONObject node=doc.node(nodeId);if(node==null)return;String output=output(result,"",false);String status=extract(result,new String[]{"status","state","task_status"});
      if(!output.isEmpty()){output=kind.equals("video")&&output.startsWith("https://")?"/api/aoe/video/"+Uri.encode(taskId)+"/output/0":output;CanvasDocument.put(doc.meta(node),"content",output);CanvasDocument.put(doc.meta(node),"status","success");changed();status("生成完成，已加入画布");render();}
      else if(status.matches("(?i).*fail.*|.*error.*|.*cancel.*")){CanvasDocument.put(doc.meta(node),"status","error");CanvasDocument.put(doc.meta(node),"errorDetails","生成失败，请查看素材库或重新生成。");changed();status("生成失败");}
      else if(count<120){status("正在生成…");handler.postDelayed(()->poll(projectId,nodeId,kind,taskId,count+1),kind.equals("video")?5000:3000);}else status("生成仍在处理，可稍后回来查看。");
    },error->{polls.remove(taskId);status(ApiClient.friendly(error));});
  }
  /**
   * Runs work on the worker and delivers the result on the UI thread. The epoch and owner are
   * captured at queue time; work queued before a clear() or close() is skipped without running.
   */
  public final void task(Work work,Done done,Consumer<Exception> failure){int version=epoch;String ownerId=owner;worker.execute(()->{Exception error=null;JSONObject value=null;try{if(closed||version!=epoch)return;value=work.run();}catch(Exception exception){error=exception;}Exception finalError=error;JSONObject finalValue=value;activity.runOnUiThread(()->handleTaskResult(version,ownerId,finalError,failure,done,finalValue));});}
  /**
   * Drops results for a changed epoch or owner. Session loss, shown by a 401 or a code starting
   * with account_changed, clears state and opens the account screen. Other errors, including ones
   * thrown by done, go to failure.
   */
  private void handleTaskResult(int version,String ownerId,Exception error,Consumer<Exception> failure,Done done,JSONObject value){
    if(closed||version!=epoch||!ownerId.equals(owner))return;if(error!=null){if(error instanceof ApiClient.Failure&&(((ApiClient.Failure)error).status==401||((ApiClient.Failure)error).code.startsWith("account_changed"))){clear();flow.clearAccount();flow.pending="canvas";flow.showAccount();}else failure.accept(error);return;}try{done.accept(value);}catch(Exception resultError){failure.accept(resultError);}
  }
  /**
   * Returns true when the back press was handled. Overlays close first; the editor goes to the
   * library, and other screens go to the editor or, with no document, the library.
   */
  public final boolean back(){if(!visible())return false;if(view!=null&&view.dismissOverlay())return true;if(!screen.equals("library")){if(screen.equals("editor"))library();else{media.pause();screen=doc==null?"library":"editor";render();}return true;}return false;}
  public final void render(){if(view!=null&&visible())view.render();}
  public final void status(String value){notice=value;if(view!=null)view.status(value);}
  /**
   * Refuses to call when no owner is known, and reports account_changed when the API client's
   * owner differs from this studio's. Non-GET project writes get a copied body with expectedOwner,
   * for example "42" becomes "account:42".
   */
  public final JSONObject request(String path,String method,JSONObject body) throws Exception{
    // Project writes carry the expected owner so the server can reject writes from a switched account.
    String ownerId=owner;if(ownerId.isEmpty())throw new IOException("Account missing");if(!flow.api.owner.equals(ownerId))throw new ApiClient.Failure(401,"account_changed");JSONObject payload=body;if(path.startsWith("/projects/")&&!method.equals("GET")){payload=payload==null?new JSONObject():CanvasDocument.copy(payload);CanvasDocument.put(payload,"expectedOwner",ownerId.startsWith("account:")?ownerId:"account:"+ownerId);}return transport.request(route(path),method,payload);
  }
  /**
   * Tries the keys in the given order at the current level and returns the first string or number
   * value. Only then does it recurse into child objects in key iteration order; it returns "" when
   * nothing is found.
   */
  public static String extract(JSONObject root,String[] keys){for(String key:keys){Object value=root.opt(key);if(value instanceof String||value instanceof Number)return String.valueOf(value);}for(Iterator<String>it=root.keys();it.hasNext();){Object child=root.opt(it.next());if(child instanceof JSONObject){String nested=extract((JSONObject)child,keys);if(!nested.isEmpty())return nested;}}return"";}
  /**
   * Finds the first media reference in a response. Strings count only under a key naming outputs,
   * images, videos or their URL fields, or anywhere below such a key, and only with an accepted
   * prefix. A b64_json value "abc" becomes data:image/png;base64,abc.
   */
  public static String output(Object value,String name,boolean source){boolean media=source||name.matches("(?i)outputs?|images?|videos?|image_url|video_url|imageUrl|videoUrl|b64_json");if(value instanceof String){String text=(String)value;if(name.equals("b64_json")&&!text.startsWith("data:"))text="data:image/png;base64,"+text;return media&&(text.startsWith("https://")||text.startsWith("/api/")||text.startsWith("/uploads/")||text.startsWith("data:image/"))?text:"";}if(value instanceof JSONArray){JSONArray items=(JSONArray)value;for(int i=0;i<items.length();i++){String nested=output(items.opt(i),name,media);if(!nested.isEmpty())return nested;}}if(value instanceof JSONObject){JSONObject object=(JSONObject)value;for(Iterator<String>it=object.keys();it.hasNext();){String key=it.next();String nested=output(object.opt(key),key,media);if(!nested.isEmpty())return nested;}}return"";}
}
