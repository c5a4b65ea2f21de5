/*
 * Builds the whole canvas studio screen as a vertical layout that is torn down and rebuilt by
 * render() from the model's state. Each render clears every child and rebuilds a header, a status
 * line and a FrameLayout body, then fills the body according to model.screen: a project library
 * grid, the board editor with floating controls, an image or video workbench, an asset list, a
 * prompt search or the director view. Menus, tool sheets and node dialogs edit the model's
 * document through CanvasDocument.put, several of them calling checkpoint first for undo, and then
 * call model.changed(). The single dialog field, the board and director references, focusMode and
 * the dark flag (persisted under "canvas-ui") are shared by all these paths. ProjectPreview draws
 * a scaled thumbnail of a project's nodes for library cards.
 */
package com.rallefen.android.validation;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.Editable;
import android.text.InputFilter;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Views are rebuilt, never updated in place: render() discards everything, so any field holding a
 * view is only valid until the next render.
 */
final class CanvasStudioView extends LinearLayout {
  /**
   * board exists only while the editor screen is showing and director only on the director screen;
   * render() resets both before building, so code outside those screens must check them for null.
   */
  final MainActivity activity; final CanvasStudio model; CanvasBoardView board; CanvasDirectorView director;
  /**
   * dialog always holds the most recently created dialog; toolSheet's entries and dismissOverlay
   * act on this field, so any new dialog replaces the one they see.
   */
  boolean dark; AlertDialog dialog;
  TextView title, statusText, selection, zoom, focusButton;
  /**
   * focusMode is not reset by render(), so hidden editor tools stay hidden across rebuilds;
   * editorTop and editorDock are the two overlays setFocusMode toggles.
   */
  FrameLayout body; String selectedForDialog = ""; boolean focusMode; View editorTop, editorDock;
  /**
   * The theme flag is read once here; later toggles write it back to the same preference and then
   * re-render.
   */
  public CanvasStudioView(CanvasStudio studio) { super(studio.activity); model = studio; activity = studio.activity; setOrientation(VERTICAL);
    setTag("canvas-studio"); dark = activity.getSharedPreferences("canvas-ui", MainActivity.MODE_PRIVATE).getBoolean("dark", false);
  }
  /**
   * Captures the board's selection before the board is discarded, so it can be restored onto the
   * new board at the end.
   */
  public final void render() {
    String selectedId = board == null ? "" : board.selected;
    // The director is paused before its reference is dropped, and the editor-only view fields are
    // nulled so status(), selectionChanged(), zoomLabel() and setFocusMode() skip views from the
    // old screen.
    if (director != null) { director.pause(); director = null; } board = null; selection = zoom = focusButton = null; editorDock = editorTop = null; removeAllViews();
    // The host behind this view is painted too, so the theme colour also covers any area this
    // layout does not fill.
    setBackgroundColor(bg()); model.flow.host.setBackgroundColor(bg()); setPadding(dp(10), dp(6), dp(10), dp(8));
    LinearLayout top = row(); addRowButton(top, "☰", "canvas-menu", () -> menu());
    title = text(model.doc == null || model.screen.equals("library") ? "Nimbus Canvas" : model.doc.project.optString("title"), 19, true);
    title.setMaxLines(1); title.setEllipsize(TextUtils.TruncateAt.END); title.setOnClickListener(v -> { if (model.doc != null) rename(); }); top.addView(title, new LayoutParams(0, dp(48), 1));
    // Colours are read through bg(), panel(), ink() and muted() only while views are built, so a
    // theme change needs the full render() that follows the saved preference.
    addRowButton(top, dark ? "☀" : "◐", "canvas-theme", () -> { dark = !dark; activity.getSharedPreferences("canvas-ui", MainActivity.MODE_PRIVATE).edit().putBoolean("dark", dark).apply(); render(); }); addView(top);
    statusText = text(model.notice, 12, false); statusText.setTextColor(muted()); statusText.setTag("canvas-status"); statusText.setMaxLines(2);
    // Tapping the status line opens the save and sync choices.
    statusText.setPadding(dp(4), dp(3), dp(4), dp(5)); statusText.setOnClickListener(v -> saveOptions()); addView(statusText, new LayoutParams(-1, -2));
    // Height 0 with weight 1 gives the body whatever height the header and status line leave.
    body = new FrameLayout(activity); addView(body, new LayoutParams(-1, 0, 1));
    // Editor and director run edge to edge, so the header row and status line are removed; the
    // editor builds its own floating title and status instead.
    if (model.screen.equals("editor") || model.screen.equals("director")) { setPadding(0, 0, 0, 0); removeView(top); removeView(statusText); }
    // While loading, the body only shows a message and the method returns, so board and director
    // stay null for this render.
    if (model.loading) { TextView loading = text("正在同步 Nimbus 账户与画布…", 17, false); loading.setGravity(Gravity.CENTER); body.addView(loading, new FrameLayout.LayoutParams(-1, -1)); return; }
    switch (model.screen) {
      case "editor" -> editor();
      case "image", "video" -> workbench();
      case "assets", "asset-picker" -> assetPage();
      case "prompts" -> prompts();
      case "director" -> { top.setVisibility(View.GONE); director = new CanvasDirectorView(model); body.addView(director, new FrameLayout.LayoutParams(-1, -1)); }
      default -> library();
    }
    // Restore the previous selection if that node still exists.
    if (board != null && model.doc != null && model.doc.node(selectedId) != null) { board.selected = selectedId; selectionChanged(); }
  }
  /**
   * Library grid; when there are no projects it shows a prompt to connect an account if owner is
   * empty, otherwise an empty-library message, and returns before any grid is built.
   */
  public final void library() { LinearLayout p = column(); scroll(p); p.addView(text("画布库", 13, false)); gap(p, 8); p.addView(text("Nimbus Canvas", 32, true)); gap(p, 20);
    LinearLayout actions = row(); addRowButton(actions, "＋ 新建画布", "canvas-new", model::createProject); addRowButton(actions, "刷新", "canvas-refresh", () -> model.load(""));
    addRowButton(actions, "导出全部", "canvas-export-all", () -> model.media.exportProjects(model.projects)); horizontal(p, actions); gap(p, 24);
    if (model.projects.length() == 0) { p.addView(text(model.owner.isEmpty()? "连接账户后开始创作" : "还没有画布", 22, true)); gap(p, 12); TextView guide = text("在一张画布上生成、连接和重组图片、文字与视频。", 16, false); guide.setLineSpacing(dp(4), 1.2f); p.addView(guide); return; }
    // Two columns in landscape, one in portrait.
    GridLayout grid = new GridLayout(activity); grid.setColumnCount(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 2 : 1);
    p.addView(grid, new LayoutParams(-1, -2));
    for (int i = 0; i < model.projects.length(); i++) { JSONObject item = model.projects.optJSONObject(i); String id = item.optString("id"); LinearLayout card = column();
      // Card i goes to row i / columns and column i % columns, with weight 1f so columns share the
      // width. With 2 columns, card 3 lands at row 1, column 1; card 2 at row 1, column 0.
      card.setBackground(shape(panel(), 18)); GridLayout.LayoutParams gp = new GridLayout.LayoutParams(GridLayout.spec(i / (grid.getColumnCount())), GridLayout.spec(i % grid.getColumnCount(), 1f));
      // Width 0 lets the column weight decide the size; only the left card of a multi-column row
      // gets a 12dp right margin, to space it from its neighbour.
      gp.width = 0; gp.height = -2; gp.bottomMargin = dp(16); gp.rightMargin = i % grid.getColumnCount()==0 && grid.getColumnCount()>1 ? dp(12) : 0; grid.addView(card, gp);
      View preview = new ProjectPreview(item); preview.setBackground(shape(bg(), 12)); preview.setClipToOutline(true); card.addView(preview, new LayoutParams(-1, dp(112)));
      preview.setTag("canvas-project-" + id); preview.setOnClickListener(v -> model.openProject(id)); gap(card, 12);
      TextView name = text(item.optString("title", "未命名画布"), 18, true); name.setOnClickListener(v -> model.openProject(id)); card.addView(name); gap(card, 8);
      // A missing nodes or connections array counts as zero instead of failing.
      card.addView(text((item.optJSONArray("nodes") == null ? 0 : item.optJSONArray("nodes").length()) + " 个节点 · " + (item.optJSONArray("connections") == null ? 0 : item.optJSONArray("connections").length()) + " 条连线", 13, false)); gap(card, 14);
      LinearLayout b = row(); addRowButton(b, "打开", "canvas-open-" + id, () -> model.openProject(id)); addRowButton(b, "导出", "canvas-export-" + id, () -> model.media.exportProjects(new JSONArray().put(item)));
      // Deletion passes both the id and the project object to the model, and only after the user
      // confirms.
      addRowButton(b, "删除", "canvas-delete-" + id, () -> confirm("删除“" + item.optString("title") + "”？删除会同步到同一账号的电脑、PWA 和手机，无法撤销。", () -> model.deleteProject(id, item))); horizontal(card, b); }
  }
  /**
   * Without a document there is nothing to edit, so the screen falls back to the library through a
   * full render.
   */
  public final void editor() {
    if (model.doc == null) { model.screen = "library"; render(); return; }
    // The board is added first so every control overlay added afterwards draws above it.
    board = new CanvasBoardView(model); body.addView(board, new FrameLayout.LayoutParams(-1, -1));
    LinearLayout top = row(); top.setTag("canvas-top-controls"); editorTop = top; LinearLayout projects = floatingRow("canvas-project-controls");
    compactAdd(projects, "☰", "画布导航", "canvas-menu", () -> menu()); LinearLayout nameStack = new LinearLayout(activity); nameStack.setOrientation(VERTICAL);
    nameStack.setGravity(Gravity.CENTER_VERTICAL); nameStack.setPadding(dp(2), 0, dp(6), 0);
    title = text(model.doc.project.optString("title", "未命名画布"), 15, true); title.setTag("canvas-title"); title.setSingleLine();
    title.setEllipsize(TextUtils.TruncateAt.END); title.setOnClickListener(v -> rename()); nameStack.addView(title, new LinearLayout.LayoutParams(-1, 0, 1));
    statusText = text(model.notice, 11, false); statusText.setTag("canvas-status"); statusText.setTextColor(muted());
    statusText.setSingleLine(); statusText.setEllipsize(TextUtils.TruncateAt.END); statusText.setOnClickListener(v -> saveOptions());
    // status() also copies the notice into the content description and tooltip of the new status
    // view.
    nameStack.addView(statusText, new LinearLayout.LayoutParams(-1, 0, 1)); status(model.notice); projects.addView(nameStack, new LayoutParams(0, dp(44), 1));
    LayoutParams projectsParams = new LayoutParams(0, dp(56), 1); projectsParams.rightMargin = dp(8);
    top.addView(projects, projectsParams);
    zoom = compact("100%", "缩放设置", "canvas-zoom", () -> zoomTools());
    zoom.setBackground(shape(panel(), 16)); top.addView(zoom, new LayoutParams(dp(60), dp(48)));
    // The top controls take 340dp in landscape and the full width in portrait; the 64dp right
    // margin leaves room for the 48dp focus button with its 8dp margin at the top right.
    FrameLayout.LayoutParams toplp = overlay(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? dp(340) : -1, dp(56), Gravity.TOP | Gravity.LEFT, 8); toplp.rightMargin = dp(64);
    body.addView(top, toplp);
    focusButton = compact("⛶", "专注模式，隐藏工具", "canvas-focus", () -> setFocusMode(!focusMode));
    focusButton.setBackground(shape(panel(), 16)); body.addView(focusButton, overlay(dp(48), dp(48), Gravity.TOP | Gravity.RIGHT, 8));
    LinearLayout dock = floatingRow("canvas-tools-dock"); editorDock = dock; compactAdd(dock, "＋", "添加节点或素材", "canvas-add", () -> addTools());
    compactAdd(dock, "↶", "撤销", "canvas-tool-undo", () -> tool("undo")); compactAdd(dock, "↷", "重做", "canvas-tool-redo", () -> tool("redo"));
    // The selection button does nothing while no node is selected; selectionChanged() also
    // disables it when the selected id no longer resolves.
    selection = compact("编辑", "选择节点后编辑、复制或连线", "canvas-selection", () -> { if (!board.selected.isEmpty()) nodeMenu(board.selected); }); dock.addView(selection, new LayoutParams(dp(48), dp(48)));
    compactAdd(dock, "适合", "适合全部节点", "canvas-fit", board::fit); compactAdd(dock, "•••", "更多画布工具", "canvas-more", () -> moreTools()); body.addView(dock, overlay(-2, dp(56), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 8));
    // Reapplies the stored focus mode so a rebuilt editor keeps its tools hidden if they were
    // hidden.
    zoomLabel(); selectionChanged(); setFocusMode(focusMode);
  }
  /**
   * Back returns to the editor only when a document is open; the same page serves both the
   * "assets" and "asset-picker" screens.
   */
  public final void assetPage() { LinearLayout p = column(); scroll(p); LinearLayout top = row(); addRowButton(top, "返回画布", "canvas-assets-back", () -> { model.screen = model.doc != null ? "editor" : "library"; render(); });
    addRowButton(top, "上传素材", "canvas-assets-upload", model.media::pick); horizontal(p, top); gap(p, 18); p.addView(text("我的素材", 27, true));
    if (model.assets.length() == 0) { gap(p, 24); p.addView(text("还没有素材，上传后可在各端继续使用。", 16, false)); }
    for (int i = 0; i < model.assets.length(); i++) { JSONObject a = model.assets.optJSONObject(i); gap(p, 12); LinearLayout card = column();
      card.setBackground(shape(panel(), 14)); String kind = a.optString("kind", "image"), url = a.optString("url"); card.addView(text(a.optString("title", a.optString("name", "未命名素材")), 18, true)); gap(card, 8);
      // Only assets of kind "image" get an inline preview; other kinds show just their title and
      // kind.
      if (kind.equals("image")) { ImageView preview = new ImageView(activity); preview.setScaleType(ImageView.ScaleType.FIT_CENTER); card.addView(preview, new LayoutParams(-1, dp(140))); model.media.loadImage(url, preview); }
      card.addView(text(kind, 13, false)); LinearLayout b = row();
      // "加入画布" appears only when a document is open; button tags use the list index, not the asset
      // id.
      if (model.doc != null) addRowButton(b, "加入画布", "canvas-asset-add-" + i, () -> model.addAsset(a)); addRowButton(b, "查看", "canvas-asset-preview-" + i, () -> model.media.preview(url, kind)); addRowButton(b, "删除", "canvas-asset-delete-" + i, () -> confirm("删除此素材？", () -> model.media.deleteAsset(a.optString("id")))); horizontal(card, b); p.addView(card); } }
  /**
   * The list starts with an empty-query fetch, and the search button reruns it with the typed
   * text.
   */
  public final void prompts() { LinearLayout p = column(); scroll(p); p.addView(text("提示词库", 27, true)); gap(p, 12); EditText search = edit("", "搜索提示词", false); p.addView(search);
    gap(p, 8); LinearLayout results = column(); p.addView(button("搜索", "canvas-prompts-search", () -> fetchPrompts(search.getText().toString(), results))); p.addView(results); fetchPrompts("", results); }
  /**
   * model.task runs the request and passes the response to the success callback, or the error to
   * the status line through ApiClient.friendly.
   */
  public final void fetchPrompts(String query, LinearLayout results) {
    // The query is URL-encoded and always asks for the first page of 24 results.
    model.task(() -> model.request("/prompts?keyword=" + Uri.encode(query) + "&page=1&pageSize=24", "GET", null), response -> {
      // Results are cleared when the response arrives, so a repeated search replaces the list
      // instead of appending to it.
      results.removeAllViews();
      JSONArray prompts = response.optJSONArray("items");
      // A missing or empty items array shows the no-match message.
      if (prompts == null || prompts.length() == 0) { results.addView(text("没有匹配的提示词", 16, false)); return; }
      for (int index = 0; index < prompts.length(); index++) { JSONObject prompt = prompts.optJSONObject(index);
        // Adding to the canvas creates a project first if none is open, then stores the prompt as
        // a new text node's content and switches to the editor.
        results.addView(button(prompt.optString("title"), "canvas-prompt-" + index, () -> { String promptText = prompt.optString("prompt"); dialog = new AlertDialog.Builder(activity).setTitle(prompt.optString("title")).setMessage(promptText)
          .setNegativeButton("关闭", null).setNeutralButton("复制", (d, w) -> ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("提示词", promptText)))
          .setPositiveButton("加入画布", (d, w) -> { if (model.doc == null) model.createProject(); JSONObject node = model.addNode("text"); CanvasDocument.put(model.doc.meta(node), "content", promptText); model.changed(); model.screen = "editor"; render(); }).show(); }));
        gap(results, 8); }
    }, error -> model.status(ApiClient.friendly(error)));
  }
  /**
   * Each case number in the switch below is the position of its label in items, so the two must be
   * reordered together.
   */
  public final void menu() { String[] items = {"返回地图", "我的画布", "生图工作台", "视频创作台", "3D 导演台", "提示词库", "我的素材", "保存画布", "导出画布", "个人中心 / 积分"};
    dialog = new AlertDialog.Builder(activity).setTitle("Nimbus Canvas").setItems(items, (d, i) -> { switch (i) { case 0 -> model.flow.back(); case 1 -> model.library(); case 2 -> model.workbench("image"); case 3 -> model.workbench("video"); case 4 -> model.showDirector(); case 5 -> { model.screen = "prompts"; render(); } case 6 -> model.assets(false); case 7 -> model.flush(); case 8 -> { if (model.doc != null) model.media.exportProjects(new JSONArray().put(CanvasDocument.copy(model.doc.project))); } case 9 -> model.flow.showAccount(); } }).setNegativeButton("关闭", null).show(); }
  public final void workbench() {
    // A workbench needs the node named by model.workbenchNode; without it the screen switches to
    // the editor and builds it into the current body directly.
    JSONObject node = model.doc == null ? null : model.doc.node(model.workbenchNode); if (node == null) { model.screen = "editor"; editor(); return; }
    LinearLayout p = column(); scroll(p); boolean video = model.screen.equals("video"); p.addView(text(video ? "视频创作台" : "生图工作台", 28, true)); gap(p, 10);
    p.addView(text(video ? "用文字和参考素材描述你想拍摄的画面。" : "让灵感生成图像，并在画布上继续推演。", 15, false)); gap(p, 20);
    JSONObject meta = model.doc.meta(node); EditText prompt = edit(meta.optString("prompt"), "描述你的创意…", true); prompt.setTag("canvas-workbench-prompt"); p.addView(prompt);
    // Every keystroke writes the prompt into the node's metadata and calls model.changed(); no
    // checkpoint is taken here.
    prompt.addTextChangedListener(new TextWatcher() { @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {} @Override public void onTextChanged(CharSequence s, int start, int before, int count) { CanvasDocument.put(meta, "prompt", s.toString()); model.changed(); } @Override public void afterTextChanged(Editable s) {} });
    gap(p, 12); settings(p, node); gap(p, 12); LinearLayout choices = row(); addRowButton(choices, "选择参考素材", "canvas-workbench-assets", () -> model.assets(true));
    // render() throws away the board and builds a new one, so the selection and fit must be set
    // after it, the fit once the new board has its size. render restores only the selection of the
    // board it replaced, and the workbench has no board.
    addRowButton(choices, "连接参考节点", "canvas-workbench-connect", () -> { model.screen = "editor"; render(); board.selected = node.optString("id"); selectionChanged(); CanvasBoardView fresh = board; fresh.post(() -> fresh.fit(true)); }); horizontal(p, choices); gap(p, 18);
    // Generation is started through model.quote with the node id.
    p.addView(button(video ? "生成视频" : "生成图片", "canvas-generate", () -> model.quote(node.optString("id")))); gap(p, 12); p.addView(button("返回画布", "canvas-workbench-back", () -> { model.screen = "editor"; render(); }));
    // The result area appears only once the node has content; images get an inline preview, while
    // videos are reached only through the play button.
    if (!meta.optString("content").isEmpty()) { gap(p, 20); if (!video) { ImageView result = new ImageView(activity); result.setScaleType(ImageView.ScaleType.FIT_CENTER); p.addView(result, new LayoutParams(-1, dp(240))); model.media.loadImage(meta.optString("content"), result); }
      p.addView(button(video ? "▶ 播放视频" : "查看原图", "canvas-result-preview", () -> model.media.preview(meta.optString("content"), video ? "video" : "image")));
      p.addView(button("保存到素材库", "canvas-result-save", () -> model.media.saveNode(node))); }
  }
  /**
   * Keys are stripped of the "canvas-tool-" prefix before tool(): "canvas-tool-image" becomes
   * "image", which falls through to adding an image node.
   */
  public final void addTools() {
    toolSheet("添加到画布", new String[][] {{"文本","canvas-tool-text"},{"图片","canvas-tool-image"},{"视频","canvas-tool-video"},{"音频","canvas-tool-audio"},{"配置","canvas-tool-config"},{"3D 导演台","canvas-tool-director"},{"上传文件","canvas-tool-upload"},{"我的素材","canvas-tool-assets"}}, key -> tool(key.substring("canvas-tool-".length())));
  }
  public final void moreTools() {
    // Theme, save and minimap are handled here because their keys lack the "canvas-tool-" prefix;
    // every other key is stripped and sent to tool(), so "canvas-tool-hand" becomes "hand".
    toolSheet("画布工具", new String[][] {{"移动画布","canvas-tool-hand"},{"小地图","canvas-minimap"},{"画布外观","canvas-tool-style"},{"切换主题","canvas-theme"},{"保存画布","canvas-save"},{"清空画布","canvas-tool-clear"}}, key -> {
      switch (key) { case "canvas-theme" -> { dark = !dark; activity.getSharedPreferences("canvas-ui", MainActivity.MODE_PRIVATE).edit().putBoolean("dark", dark).apply(); render(); } case "canvas-save" -> saveOptions(); case "canvas-minimap" -> { board.miniMap = !board.miniMap; board.invalidate(); } default -> tool(key.substring("canvas-tool-".length())); }
    });
  }
  /**
   * Only undo and redo reach the break and the final changed() and render(); every other case
   * returns on its own. A failed undo or redo returns without any refresh.
   */
  public final void tool(String key) {
    if (model.doc == null) return;
    switch (key) {
      case "assets": model.assets(true); return;
      case "upload": model.media.pick(); return;
      // "hand" just clears the selection and redraws the board.
      case "hand": board.selected = ""; selectionChanged(); board.invalidate(); return;
      case "redo": if (!model.doc.redo()) return; break;
      case "undo": if (!model.doc.undo()) return; break;
      // All ids are gathered before the single remove call, so the loop reads nodes() while it is
      // still unchanged.
      case "clear": confirm("清空当前画布的所有节点与连线？可以撤销。", () -> { ArrayList<String> ids = new ArrayList<>(); for (int i = 0; i < model.doc.nodes().length(); i++) ids.add(model.doc.nodes().optJSONObject(i).optString("id"));
          model.doc.remove(ids); model.changed(); board.selected = ""; selectionChanged(); }); return;
      case "style": appearance(); return;
      case "director": model.showDirector(); return;
      // Any other key is treated as a node type for addNode; the new node is selected, and text
      // and config nodes open their editor straight away.
      default: { JSONObject node = model.addNode(key); board.selected = node.optString("id"); selectionChanged(); board.invalidate();
        if (key.equals("text") || key.equals("config")) editNode(board.selected); return; }
    }
    model.changed(); render();
  }
  /**
   * Each choice takes a checkpoint first so the change can be undone.
   */
  public final void appearance() {
    dialog = new AlertDialog.Builder(activity).setTitle("画布外观").setItems(new String[]{"点网格","线网格","空白","切换图片信息"}, (d, i) -> {
      model.doc.checkpoint();
      // Indices 0 to 2 map to the three background modes; index 3 flips showImageInfo.
      if (i < 3) CanvasDocument.put(model.doc.project, "backgroundMode", new String[]{"dots","lines","blank"}[i]);
      else CanvasDocument.put(model.doc.project, "showImageInfo", !model.doc.project.optBoolean("showImageInfo"));
      model.changed(); }).show();
  }
  /**
   * The new title goes to model.rename only when the user saves.
   */
  public final void rename() { EditText name = edit(model.doc.project.optString("title"), "画布名称", false);
    dialog = new AlertDialog.Builder(activity).setTitle("重命名画布").setView(name).setNegativeButton("取消", null).setPositiveButton("保存", (d, w) -> model.rename(name.getText().toString())).show(); }
  /**
   * Entries go into a 3-column grid: entry index goes to row index / 3, column index % 3, so 8
   * entries fill rows 0 and 1 and put two in row 2.
   */
  public final void toolSheet(String titleText, String[][] entries, Consumer<String> choice) {
    LinearLayout sheet = column(); sheet.setPadding(dp(12), dp(8), dp(12), dp(8)); GridLayout grid = new GridLayout(activity); grid.setColumnCount(3); sheet.addView(grid);
    // The sheet is dismissed before choice runs, because choice may open another dialog into the
    // same field, which a later dismiss would close.
    for (int index = 0; index < entries.length; index++) { String[] item = entries[index]; TextView entry = button(item[0], item[1], () -> { dialog.dismiss(); choice.accept(item[1]); });
      entry.setPadding(dp(4), dp(8), dp(4), dp(8)); entry.setMaxLines(2);
      GridLayout.LayoutParams params = new GridLayout.LayoutParams(GridLayout.spec(index / 3), GridLayout.spec(index % 3, 1f));
      params.width = 0; params.height = dp(56); params.setMargins(dp(3), dp(3), dp(3), dp(3)); grid.addView(entry, params); }
    ScrollView scroll = new ScrollView(activity); scroll.addView(sheet);
    // The dialog theme follows the dark flag so the sheet matches the canvas colours.
    dialog = new AlertDialog.Builder(new ContextThemeWrapper(activity, dark ? android.R.style.Theme_Material_Dialog_Alert : android.R.style.Theme_Material_Light_Dialog_Alert))
      .setTitle(titleText).setView(scroll).setNegativeButton("关闭", null).show();
    // The window is styled only after show(); it is anchored at the bottom, lifted 8dp, and its
    // width is the screen width less 16dp, capped at 480dp.
    Window window = dialog.getWindow();
    if (window != null) { window.setBackgroundDrawable(shape(panel(), 24)); window.setGravity(Gravity.BOTTOM);
      window.setLayout(Math.min(getResources().getDisplayMetrics().widthPixels - dp(16), dp(480)), -2);
      WindowManager.LayoutParams attrs = window.getAttributes(); attrs.y = dp(8); window.setAttributes(attrs); }
  }
  /**
   * Does nothing outside the editor, where selection is null; an id that no longer resolves
   * disables the button and fades it to 35% opacity.
   */
  public final void selectionChanged() { if (selection == null || board == null) return; String id = board.selected; JSONObject node = model.doc == null ? null : model.doc.node(id);
    selection.setEnabled(node != null); selection.setAlpha(node == null ? .35f : 1f);
    selection.setContentDescription(node == null ? "选择节点后编辑" : node.optString("title") + " · 编辑、复制或连线");
    selection.setTooltipText(selection.getContentDescription()); }
  /**
   * The flag is stored even when the editor views are absent, so the next editor build applies it.
   */
  public final void setFocusMode(boolean enabled) {
    focusMode = enabled;
    if (editorTop != null) editorTop.setVisibility(enabled ? View.GONE : View.VISIBLE);
    if (editorDock != null) editorDock.setVisibility(enabled ? View.GONE : View.VISIBLE);
    if (focusButton != null) {
      focusButton.setText(enabled ? "工具" : "⛶");
      focusButton.setContentDescription(enabled ? "显示画布工具" : "专注模式，隐藏工具");
      focusButton.setTooltipText(focusButton.getContentDescription());
    }
    if (board != null) board.invalidate();
  }
  /**
   * Without a document this only reloads. The two menus map their indices differently, and in the
   * conflict menu the third entry runs nothing beyond closing the list.
   */
  public final void saveOptions() { if (model.doc == null) { model.load(""); return; } String[] items = model.conflict ? new String[]{"另存副本","重新加载云端","保留草稿"} : new String[]{"保存 / 重试同步", "另存副本", "导出画布"};
    dialog = new AlertDialog.Builder(activity).setTitle(model.conflict?"检测到跨端更新":"画布保存").setMessage(null).setItems(items, (d, which) -> {
      if (model.conflict) { if (which == 0) model.saveCopy(); if (which == 1) confirm("放弃本机未同步的修改并加载云端？", model::discardAndReload); }
      else { if (which == 0) model.flush(); if (which == 1) model.saveCopy(); if (which == 2) model.media.exportProjects(new JSONArray().put(CanvasDocument.copy(model.doc.project))); }
    }).setNegativeButton("关闭", null).show(); }
  /**
   * Zoom out multiplies by 0.8 and zoom in by 1.25; reset multiplies by 1 / k, so at k = 1.6 the
   * factor is 0.625 and the result is 1.0.
   */
  public final void zoomTools() { toolSheet("缩放 · 双指也可缩放", new String[][] {{"− 缩小","canvas-zoom-out"},{"＋ 放大","canvas-zoom-in"},{"100%","canvas-zoom-reset"}}, key -> {
      float factor = key.endsWith("out") ? .8f : key.endsWith("in") ? 1.25f : 1f / board.k;
      // Zoom is anchored at the board's centre, and the viewport is saved afterwards so the new
      // scale persists.
      board.zoom(factor, board.getWidth()/2f, board.getHeight()/2f); board.saveViewport();
    }); }
  /**
   * The label is k as a rounded percentage: k = 0.8 shows "80%".
   */
  public final void zoomLabel() { if (zoom != null && board != null) zoom.setText(Math.round(board.k * 100f) + "%"); }
  /**
   * Editing, connecting and saving as an asset return before model.changed() because they open
   * other UI or do not edit the document.
   */
  public final void nodeMenu(String id) { JSONObject node = model.doc.node(id); if (node == null) return;
    dialog = new AlertDialog.Builder(activity).setTitle(node.optString("title")).setItems(new String[]{"编辑节点","复制节点","连接到…","断开连线","保存为素材","删除节点"}, (d, which) -> {
      if (which == 0) { editNode(id); return; }
      // Duplicating selects the copy.
      if (which == 1) board.selected = model.doc.duplicate(id).optString("id");
      else if (which == 2) { connectDialog(id); return; }
      else if (which == 3) { model.doc.checkpoint(); JSONArray kept = new JSONArray(); for (int i = 0; i < model.doc.edges().length(); i++) { JSONObject e = model.doc.edges().optJSONObject(i); if (!e.optString("fromNodeId").equals(id) && !e.optString("toNodeId").equals(id)) kept.put(e); } CanvasDocument.put(model.doc.project, "connections", kept); }
      else if (which == 4) { model.media.saveNode(node); return; }
      else if (which == 5) { model.doc.remove(Collections.singleton(id)); board.selected = ""; }
      else return;
      // Disconnect, duplicate and delete all end here; disconnect takes its own checkpoint and
      // keeps only the edges whose endpoints are both different from this node.
      model.changed();
    }).show(); }
  /**
   * targets and labels are parallel lists built without the source node, so the index picked in
   * the dialog selects from both.
   */
  public final void connectDialog(String fromId) { ArrayList<String> targets = new ArrayList<>(), labels = new ArrayList<>(); for (int i = 0; i < model.doc.nodes().length(); i++) { JSONObject n = model.doc.nodes().optJSONObject(i); String id = n.optString("id"); if (!id.equals(fromId)) { targets.add(id); labels.add(n.optString("title")); } }
    // The document counts as changed only when connect reports that it added a connection.
    dialog = new AlertDialog.Builder(activity).setTitle("连接到节点").setItems(labels.toArray(new String[0]), (d,i)->{ if (model.doc.connect(fromId, targets.get(i))) model.changed(); }).setNegativeButton("取消", null).show(); }
  /**
   * pose3d nodes are edited in the director instead of a form.
   */
  public final void editNode(String id) { JSONObject node = model.doc == null ? null : model.doc.node(id); if (node == null) return; if (node.optString("type").equals("pose3d")) { model.showDirector(); return; } selectedForDialog = id; JSONObject meta = model.doc.meta(node); String type = node.optString("type");
    LinearLayout form = column(); ScrollView scroll = new ScrollView(activity); scroll.addView(form); EditText title = edit(node.optString("title"), "节点标题", false);
    title.setTag("canvas-node-title"); form.addView(title); gap(form, 12);
    // Both content and prompt fields are built, but only one is shown: content for text nodes and
    // prompt for the rest. save reads the one that was shown.
    EditText content = edit(meta.optString("content"), type.equals("text")?"写下想法…":"素材地址", true); content.setTag("canvas-node-content");
    EditText prompt = edit(meta.optString("prompt"), "描述你想生成的画面…", true); prompt.setTag("canvas-node-prompt");
    if (type.equals("text")) form.addView(content); else { form.addView(prompt); gap(form, 12);
      if (!meta.optString("content").isEmpty()) { form.addView(button(type.equals("image") ? "查看图片" : "播放素材", "canvas-node-play", () -> model.media.preview(meta.optString("content"), type))); gap(form, 8); }
      // Image, video and config nodes get generation settings; other types get a note about audio.
      if (type.equals("image") || type.equals("video") || type.equals("config")) settings(form, node); else form.addView(text("音频支持上传和播放；与 PWA 一致，不提供独立音频生成。", 14, false)); }
    // A checkpoint precedes the writes so the edit can be undone; a blank or whitespace-only title
    // keeps the existing one.
    Runnable save = () -> { model.doc.checkpoint(); CanvasDocument.put(node, "title", title.getText().toString().trim().isEmpty() ? node.optString("title") : title.getText().toString()); if (type.equals("text")) CanvasDocument.put(meta, "content", content.getText().toString()); else CanvasDocument.put(meta, "prompt", prompt.getText().toString()); model.changed(); };
    AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(type.equals("text")?"编辑文本":"节点设置").setView(scroll).setNegativeButton("关闭", null).setPositiveButton("保存", (d,w)->save.run());
    // Generate saves the form first, so the quote uses the text just entered.
    if (type.equals("image") || type.equals("video") || type.equals("config"))
      builder.setNeutralButton("生成", (d,w)->{ save.run(); model.quote(id); }); dialog = builder.create(); dialog.show(); }
  /**
   * Video settings apply to video nodes and to config nodes whose generation mode is "video".
   */
  public final void settings(LinearLayout form, JSONObject node) {
    JSONObject meta = model.doc.meta(node); boolean video = node.optString("type").equals("video")||(node.optString("type").equals("config")&&meta.optString("generationMode").equals("video"));
    // Switching the config mode also resets the size to that mode's default: 16:9 for video,
    // 1024x1024 for image.
    if (node.optString("type").equals("config")) choice(form, "生成类型", "canvas-generation-mode", new String[]{"image","video"}, meta.optString("generationMode","image"), value->{ CanvasDocument.put(meta, "generationMode", value); CanvasDocument.put(meta, "size", value.equals("video") ? "16:9" : "1024x1024"); model.changed();
      // Save the open dialog and reopen it so the settings match the new mode.
      if (dialog != null && dialog.isShowing()) { dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); post(() -> editNode(node.optString("id"))); } });
    if (video) {
      // Changing the video model resets vquality to that model's standard tier: 768P for
      // minimax-h3, 720p otherwise.
      choice(form, "视频模型", "canvas-model", new String[]{"minimax-h3", "seedance-2.0-mini"}, meta.optString("model", "minimax-h3"), value -> { CanvasDocument.put(meta, "model", value); CanvasDocument.put(meta, "vquality", value.equals("minimax-h3") ? "768P" : "720p"); model.changed(); });
      choice(form, "时长（秒）", "canvas-duration", new String[]{"4","5","6","7","8","9","10","11","12","13","14","15"}, meta.optString("seconds", "5"), value -> { CanvasDocument.put(meta, "seconds", value); model.changed(); });
      // "高清" is shown when vquality is 2K or 720p. Picking it stores 2K for minimax-h3 and 720p
      // for other models; "标清" stores 768P or 480p.
      choice(form, "画面质量", "canvas-quality", new String[]{"标清","高清"}, meta.optString("vquality").matches("2K|720p") ? "高清" : "标清", value -> { boolean high = value.equals("高清"); CanvasDocument.put(meta, "vquality", meta.optString("model","minimax-h3").equals("minimax-h3") ? (high ? "2K" : "768P") : (high ? "720p" : "480p")); model.changed(); });
    } else choice(form, "质量", "canvas-quality", new String[]{"low","medium","high"}, meta.optString("quality", "medium"), value -> { CanvasDocument.put(meta, "quality", value); model.changed(); });
    // Video nodes use aspect ratios; image nodes use pixel sizes.
    String[] sizes = video ? new String[]{"16:9","9:16","1:1","4:3","3:4","21:9"} : new String[]{"1024x1024","1536x1024","1024x1536"};
    choice(form, "画面尺寸", "canvas-size", sizes, meta.optString("size", video ? "16:9" : "1024x1024"), value -> { CanvasDocument.put(meta, "size", value); model.changed(); });
    gap(form, 8); form.addView(text("连接到此节点的图片、文字及媒体会作为参考。", 13, false)); }
  /**
   * Builds a labelled spinner that reports a value only when the user picks a different one.
   */
  public final void choice(LinearLayout form, String label, String tag, String[] values, String current, Consumer<String> selected) {
    LinearLayout line = row(); line.addView(text(label, 14, false), new LayoutParams(0, dp(48), 1));
    Spinner spinner = new Spinner(activity); spinner.setTag(tag);
    spinner.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, values) {
      @Override public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getDropDownView(position, convertView, parent);
        // Both the dropdown rows and the closed view show the display label while values keeps the
        // stored string.
        view.setText(displayChoice(values[position])); view.setTextColor(ink()); view.setBackgroundColor(panel());
        view.setTextSize(16); view.setMinHeight(dp(44)); return view;
      }
      @Override public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setText(displayChoice(values[position])); view.setTextColor(ink()); view.setTextSize(15); return view;
      }
    });
    // A current value missing from values gives index -1, so the spinner shows the first entry,
    // but nothing is written until the user picks.
    int at = Arrays.asList(values).indexOf(current); spinner.setSelection(Math.max(0, at));
    // A one-element array lets the listener update the last value from inside the anonymous class.
    String[] previous = new String[]{values[Math.max(0, at)]};
    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      // The spinner also reports the preset position; comparing with previous keeps that first
      // report, and repeats of the same value, from calling selected.
      @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { String next = values[position]; if (!previous[0].equals(next)) { previous[0] = next; selected.accept(next); } }
      @Override public void onNothingSelected(AdapterView<?> parent) {}
    });
    line.addView(spinner, new LayoutParams(dp(180), dp(48))); form.addView(line); }
  /**
   * Stored model and quality values map to readable labels; anything else is shown unchanged.
   */
  public final String displayChoice(String value) { return switch (value) { case "minimax-h3" -> "商品为主的视频"; case "seedance-2.0-mini" -> "人物为主的视频"; case "low" -> "低"; case "medium" -> "中"; case "high" -> "高"; default -> value; }; }
  public final EditText edit(String value, String hint, boolean multi) { EditText input = new EditText(activity); input.setText(value); input.setHint(hint); input.setTextColor(ink());
    input.setHintTextColor(muted()); input.setTextSize(17); input.setPadding(dp(14), dp(12), dp(14), dp(12)); input.setBackground(shape(panel(), 12));
    input.setSingleLine(!multi); if (multi) { input.setMinLines(3); input.setMaxLines(8); input.setGravity(Gravity.TOP); }
    // Input is capped at 16000 characters for multi-line fields and 160 for single-line ones.
    input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(multi ? 16000 : 160)}); return input; }
  /**
   * The action runs only on the positive button; cancelling does nothing.
   */
  public final void confirm(String message, Runnable action) { dialog = new AlertDialog.Builder(activity).setMessage(message).setNegativeButton("取消", null)
    .setPositiveButton("确定", (d,w)->action.run()).show(); }
  public final void addRowButton(LinearLayout row, String label, String tag, Runnable action) { TextView b = button(label, tag, action); LayoutParams p = new LayoutParams(-2, dp(44)); p.rightMargin = dp(6); row.addView(b, p); }
  public final TextView button(String label, String tag, Runnable action) {
    TextView b = text(label, 14, true); b.setTag(tag); b.setContentDescription(label); b.setGravity(Gravity.CENTER); b.setPadding(dp(14), dp(10), dp(14), dp(10));
    b.setMinHeight(dp(44)); b.setBackground(shape(panel(), 10)); b.setClickable(true); b.setFocusable(true); b.setOnClickListener(v -> action.run()); return b;
  }
  /**
   * Compact buttons have no background; the arrow and plus glyphs get a larger text size.
   */
  public final TextView compact(String label, String description, String tag, Runnable action) { TextView button = button(label, tag, action); button.setPadding(dp(3), 0, dp(3), 0); button.setContentDescription(description); button.setTooltipText(description); button.setBackground(null); if (label.equals("↶") || label.equals("↷") || label.equals("＋") || label.equals("‹")) button.setTextSize(26); return button; }
  public final void compactAdd(LinearLayout row, String label, String description, String tag, Runnable action) { row.addView(compact(label, description, tag, action), new LayoutParams(dp(48), dp(48))); }
  public final LinearLayout floatingRow(String tag) { LinearLayout row = row(); row.setTag(tag); row.setPadding(dp(4), dp(4), dp(4), dp(4)); row.setBackground(shape(panel(), 18)); row.setElevation(dp(5)); return row; }
  /**
   * The margin is given in dp and applied to all four sides.
   */
  public final FrameLayout.LayoutParams overlay(int width, int height, int gravity, int margin) { FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, gravity); params.setMargins(dp(margin), dp(margin), dp(margin), dp(margin)); return params; }
  public final TextView text(String value, int sp, boolean bold) { TextView t = new TextView(activity); t.setText(value); t.setTextColor(ink()); t.setTextSize(sp); t.setGravity(Gravity.CENTER_VERTICAL); t.setIncludeFontPadding(false); if (bold) t.setTypeface(Typeface.DEFAULT, Typeface.BOLD); return t; }
  public final LinearLayout row() { LinearLayout row = new LinearLayout(activity); row.setGravity(Gravity.CENTER_VERTICAL); return row; }
  public final LinearLayout column() { LinearLayout column = new LinearLayout(activity); column.setOrientation(VERTICAL); column.setPadding(dp(18), dp(14), dp(18), dp(20)); return column; }
  public final ScrollView scroll(LinearLayout content) { ScrollView scroll = new ScrollView(activity); scroll.setFillViewport(true); scroll.addView(content); body.addView(scroll, new FrameLayout.LayoutParams(-1, -1)); return scroll; }
  /**
   * The Space is 1 pixel wide and dp tall, so it spaces children of a column; in a row it adds
   * almost no horizontal gap.
   */
  public final void gap(LinearLayout row_or_column, int dp) { View view = new Space(activity); row_or_column.addView(view, new LayoutParams(1, dp(dp))); }
  public final void horizontal(LinearLayout parent, LinearLayout row) { HorizontalScrollView scroll = new HorizontalScrollView(activity); scroll.setHorizontalScrollBarEnabled(false); scroll.addView(row); parent.addView(scroll, new LayoutParams(-1, -2)); }
  /**
   * Every shape gets a 1dp border in a theme-dependent colour.
   */
  public final GradientDrawable shape(int color, int radius) { GradientDrawable d = new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(radius)); d.setStroke(dp(1), dark ? 0xff44403c : 0xffd6d3ca); return d; }
  /**
   * Redraws the board if present and refreshes the selection button.
   */
  public final void changed() { if (board != null) board.invalidate(); selectionChanged(); }
  public final int dp(float value) { return model.flow.dp(value); }
  public final int bg() { return dark ? 0xff181715 : 0xfff4f2ed; }
  public final int panel() { return dark ? 0xff292524 : 0xfffbfaf7; }
  public final int ink() { return dark ? 0xfff5f5f4 : 0xff292524; }
  public final int muted() { return dark ? 0xffa8a29e : 0xff78716c; }
  /**
   * The status reaches both the editor's status line and the director when each exists.
   */
  public final void status(String value) { if (statusText != null) { statusText.setText(value); statusText.setContentDescription(value); statusText.setTooltipText(value); } if (director != null) director.status(value); }
  /**
   * Pausing also closes whatever overlay is open.
   */
  public final void pause() { if (director != null) director.pause(); dismissOverlay(); }
  public final void resume() { if (director != null) director.resume(); }
  /**
   * Closes one layer per call in a fixed order: the open dialog, editor focus mode, director focus
   * mode, then the media layer. Returns true when something was closed.
   */
  public final boolean dismissOverlay() { if (dialog != null && dialog.isShowing()) { dialog.dismiss(); return true; } if (board != null && focusMode) { setFocusMode(false); return true; } if (director != null && director.focusMode) { director.setFocusMode(false); return true; } return model.media.dismiss(); }
  /**
   * Draws a thumbnail in two passes: the first finds the bounds of all positioned nodes, the
   * second draws them scaled to fit.
   */
  public final class ProjectPreview extends View {
    final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); final TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); final JSONObject project;
    public ProjectPreview(JSONObject project) { super(CanvasStudioView.this.activity); this.project = project; }
    @Override public final void onDraw(Canvas canvas) {
      canvas.drawColor(CanvasStudioView.this.bg()); JSONArray nodes = project.optJSONArray("nodes");
      if (nodes == null || nodes.length() == 0) { p.setColor(CanvasStudioView.this.muted()); p.setTextSize(CanvasStudioView.this.dp(13)); p.setTextAlign(Paint.Align.CENTER); canvas.drawText("空白画布", getWidth()/2f, getHeight()/2f, p); return; }
      RectF bounds = new RectF();
      for (int i = 0; i < nodes.length(); i++) {
        JSONObject n = nodes.optJSONObject(i); JSONObject at = n.optJSONObject("position"); if (at == null) continue;
        // Nodes without a size use 340 by 240; nodes without a position are skipped in both
        // passes.
        RectF r = new RectF((float) at.optDouble("x"), (float) at.optDouble("y"), (float) (at.optDouble("x") + n.optDouble("width", 340)), (float) (at.optDouble("y") + n.optDouble("height", 240)));
        if (i == 0) bounds.set(r); else bounds.union(r);
      }
      // The scale fits the bounds inside the view with 10dp padding on each side; Math.max(1f,
      // ...) avoids dividing by zero. For a 600x224 view with dp(20) = 40 and bounds 1000x500, the
      // scale is min(0.56, 0.368) = 0.368.
      float scale = Math.min((getWidth()-CanvasStudioView.this.dp(20))/Math.max(1f,bounds.width()), (getHeight()-CanvasStudioView.this.dp(20))/Math.max(1f,bounds.height()));
      // Centres the scaled bounds, scales, then shifts by the bounds origin so node coordinates
      // map into the view.
      canvas.save(); canvas.translate((getWidth()-bounds.width()*scale)/2f, (getHeight()-bounds.height()*scale)/2f); canvas.scale(scale, scale);
      canvas.translate(-bounds.left, -bounds.top);
      for (int i = 0; i < nodes.length(); i++) {
        JSONObject n = nodes.optJSONObject(i), at = n.optJSONObject("position"), meta = n.optJSONObject("metadata"); if (at == null) continue;
        RectF r = new RectF((float) at.optDouble("x"), (float) at.optDouble("y"), (float) (at.optDouble("x") + n.optDouble("width", 340)), (float) (at.optDouble("y") + n.optDouble("height", 240)));
        // A stroke width of 1 / scale keeps the outline about one pixel wide after the canvas
        // scaling.
        p.setStyle(Paint.Style.FILL); p.setColor(CanvasStudioView.this.panel()); canvas.drawRoundRect(r, 10, 10, p); p.setStyle(Paint.Style.STROKE); p.setColor(CanvasStudioView.this.muted()); p.setStrokeWidth(1f/scale); canvas.drawRoundRect(r, 10, 10, p); p.setStyle(Paint.Style.FILL);
        String uri = meta == null ? "" : meta.optString("content");
        if (n.optString("type").equals("image") && !uri.isEmpty()) {
          // The bitmap may not be loaded yet; the callback posts a redraw for when it is, and
          // nothing is drawn in the meantime.
          Bitmap bitmap = CanvasStudioView.this.model.media.bitmap(uri, () -> post(this::invalidate)); if (bitmap != null) canvas.drawBitmap(bitmap, null, r, p);
        } else {
          // Text nodes show their content and other nodes their title, at size 18 in node units,
          // so it scales with the thumbnail.
          String label = n.optString("type").equals("text") ? uri : n.optString("title"); tp.setTextSize(18); tp.setColor(CanvasStudioView.this.ink());
          int width = Math.max(1, (int) r.width() - 24);
          // The text is limited to five lines with an ellipsis, and its width is at least 1 so
          // very narrow nodes still build a layout.
          StaticLayout layout = StaticLayout.Builder.obtain(label, 0, label.length(), tp, width).setMaxLines(5).setEllipsize(TextUtils.TruncateAt.END).build();
          // Clipping to the node's rectangle keeps long labels inside their box.
          canvas.save(); canvas.clipRect(r); canvas.translate(r.left + 12, r.top + 12); layout.draw(canvas); canvas.restore();
        }
      }
      canvas.restore();
    }
  }
}
