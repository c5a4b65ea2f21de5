/*
 * Runs the quick-video page inside a ConnectedFlow host. show swaps the host background and views
 * for a ShortVideoView, checks the session once per owner when needed, then starts
 * ShortVideoRuntime at the current path. Navigation keeps earlier paths in history, and backTarget
 * marks a back step in flight until route confirms it. Picking, export and full-screen playback
 * use activity requests 2121 and 2122 and work on runtime.network, posting results back through
 * runtime.ui. Epoch counters and the owner captured at request time let late results be dropped
 * after clear, reload, close or an account change.
 */
package com.rallefen.android.validation;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/** Native side of the quick-video page: session, routing, media picking, playback and saving. */
final class ShortVideo {
  final ConnectedFlow flow;
  /**
   * Created on the first show and kept in the host after that; hide only makes it invisible.
   */
  ShortVideoView view;
  /**
   * Copy of the host's own background, taken by show and restored and then nulled by hide.
   */
  Drawable background;
  /** When set, names the preferences file instead of the per-owner one and skips the session check. */
  String fixturePreferences = "";
  /**
   * path is the current page, defaulting to "#template". loadedOwner is the account whose state is
   * loaded. backTarget is non-empty only while a back step waits for route.
   */
  String path = "#template", loadedOwner = "", backTarget = "";
  final ArrayList<String> history = new ArrayList<>();
  /**
   * sessionEpoch rises on every clear and every session check, so older session replies are
   * ignored. pickerId and pickerEpoch tie a picker result to its request.
   */
  int sessionEpoch, pickerId, pickerEpoch;
  boolean checkingSession, sessionChecked, closed;
  /**
   * Set by download and read then reset by exportResult.
   */
  String downloadSource = "", downloadName = "";
  byte[] downloadBytes;
  /**
   * String forms of the content URIs the user picked. mediaInput accepts no other content source.
   * It is filled on the network executor and read on other threads, which a concurrent key set
   * allows.
   */
  final Set<String> picked = ConcurrentHashMap.newKeySet();
  AlertDialog confirmation;
  final ShortVideoRuntime runtime;

  ShortVideo(ConnectedFlow flow) {
    this.flow = flow;
    runtime = new ShortVideoRuntime(this);
  }

  void show() {
    flow.pending = "";
    flow.open("short-video");
    // The background is copied only once, so a second show before hide cannot save the dark color
    // in its place.
    if (background == null) background = flow.host.getBackground().getConstantState().newDrawable().mutate();
    flow.host.setBackgroundColor(0xff111113);
    flow.scroll.setVisibility(View.GONE);
    if (flow.contentView != null) flow.contentView.setVisibility(View.GONE);
    if (flow.images.view != null) flow.images.view.setVisibility(View.GONE);
    if (view == null) {
      view = new ShortVideoView(this);
      flow.host.addView(view, new FrameLayout.LayoutParams(-1, -1));
    }
    view.setVisibility(View.VISIBLE);
    // A change of account since the last load drops all page state before anything is drawn.
    if (!loadedOwner.equals(flow.api.owner)) {
      clear();
      loadedOwner = flow.api.owner;
    }
    // An existing page tree is redrawn. Otherwise, unless a start is already running, the view
    // shows loading and the runtime is started.
    if (runtime.tree != null) view.render(runtime.tree);
    else if (!runtime.starting) {
      view.loading();
      // Fixtures and signed-in users skip the session request.
      if (fixturePreferences.isEmpty() && !sessionChecked && flow.user == null) {
        checkSession();
        // Returns without resuming; onSessionLoaded starts the runtime once the check succeeds.
        return;
      }
      runtime.start(path);
    }
    resume();
  }

  void hide() {
    pause();
    if (view != null) view.setVisibility(View.GONE);
    if (background != null) {
      flow.host.setBackground(background);
      background = null;
    }
  }

  void resume() {
    // Nothing is sent until the runtime is ready and the page is on screen, whereas pause always
    // sends __foreground(false).
    if (!visible() || !runtime.ready) return;
    runtime.evaluate("__foreground(true)");
    if (view != null) view.resumeMedia();
  }

  void pause() {
    // Closes the full-screen player and any confirmation dialog before telling the page it has
    // left the foreground.
    Dialog dialog = videoDialog;
    if (dialog != null) dialog.dismiss();
    if (confirmation != null) confirmation.dismiss();
    runtime.evaluate("__foreground(false)");
    if (view != null) view.pauseMedia();
  }

  void close() {
    // Setting closed first makes visible() false and stops callbacks and copy loops that test it.
    closed = true;
    pause();
    runtime.close();
  }
  boolean visible() { return !closed && flow.visible && flow.page.equals("short-video"); }

  boolean back() {
    // Back is handled in this order: the view's open modal, the confirmation dialog, a back step
    // already pending, the history stack, and finally a return to "#template". false leaves the
    // press to the caller.
    if (view != null && view.closeModal()) return true;
    if (confirmation != null && confirmation.isShowing()) {
      confirmation.dismiss();
      return true;
    }
    // While a back step waits for route, further presses are consumed without queueing another
    // one.
    if (!backTarget.isEmpty()) return true;
    if (!history.isEmpty()) {
      // The popped path is also stored as backTarget, so route will not push the page being left.
      runtime.page(backTarget = history.remove(history.size() - 1));
      return true;
    }
    if (!path.equals("#template")) {
      // With history empty, any page other than the template goes back to it.
      runtime.page(backTarget = "#template");
      return true;
    }
    return false;
  }

  void route(String next) {
    // Reaching the same path only clears backTarget. A forward move pushes the old path, and
    // arriving at backTarget does not. From "#a" with history ["#template"], a back step pops
    // "#template", and route leaves history empty rather than ["#a"].
    if (!next.equals(path)) {
      if (!next.equals(backTarget)) history.add(path);
      path = next;
    }
    backTarget = "";
  }

  void clear() {
    // Raising the epoch makes any session reply still in flight be ignored. Resetting
    // checkingSession lets a new check start.
    sessionEpoch++;
    checkingSession = false;
    sessionChecked = false;
    runtime.reset();
    path = "#template";
    backTarget = "";
    history.clear();
    // After this, earlier picks can no longer be read through mediaInput.
    picked.clear();
    if (view != null) {
      view.pauseMedia();
      view.loading();
    }
  }

  void reload() {
    clear();
    show();
  }

  void checkSession() {
    // Only one check runs at a time; the epoch and owner captured here tie the reply to this
    // request.
    if (checkingSession) return;
    checkingSession = true;
    int epoch = ++sessionEpoch;
    String owner = flow.api.owner;
    runtime.network.execute(() -> loadSession(owner, epoch));
  }

  private void loadSession(String owner, int epoch) {
    try {
      JSONObject response = runtime.transport.request("/api/apps/quick-video/session", "GET", null,
          new JSONObject(), owner);
      // A status other than 200 takes the failure path, as does any exception, including a body
      // that is not valid JSON.
      if (response.optInt("status") != 200) throw new IOException("session unavailable");
      JSONObject body = new JSONObject(response.optString("body"));
      // user is null when the body says the visitor is not authenticated, and adopt receives that
      // null.
      JSONObject user = body.optBoolean("authenticated") ? body.optJSONObject("user") : null;
      runtime.ui.post(() -> onSessionLoaded(epoch, user));
    } catch (Exception error) {
      runtime.ui.post(() -> onSessionFailed(epoch));
    }
  }

  private void onSessionLoaded(int epoch, JSONObject user) {
    // Replies after close or from an older epoch are dropped without touching state.
    if (closed || epoch != sessionEpoch) return;
    checkingSession = false;
    flow.accounts.adopt(user);
    loadedOwner = flow.api.owner;
    sessionChecked = true;
    // If the page is no longer on screen, the next show starts the runtime, because sessionChecked
    // is now true.
    if (visible()) runtime.start(path);
  }

  private void onSessionFailed(int epoch) {
    if (epoch != sessionEpoch || closed) return;
    checkingSession = false;
    // checkingSession is cleared, so a later show retries the check while the view shows the
    // failure state.
    if (view != null) view.failure();
  }

  /** Routes a link to the video player, an in-app page or an external HTTPS browser. */
  void navigate(String raw) {
    try {
      // Relative links are resolved against a fixed https origin so their path can be tested. For
      // example, "/api/aoe/video/7" gets the path "/api/aoe/video/7" and opens the player.
      Uri target = Uri.parse(raw.startsWith("/") ? "https://qv.example" + raw : raw);
      String targetPath = target.getPath();
      if (targetPath != null &&
          (targetPath.startsWith("/api/aoe/video/") || targetPath.equals("/media/quick-video-example.mp4"))) {
        // The player receives the raw link, and openVideo resolves a relative link itself.
        openVideo(raw);
      } else if (raw.startsWith("#") || (targetPath != null && targetPath.contains("/quick-video/")))
        runtime.page(raw);
      else if (targetPath != null && targetPath.contains("account-center")) {
        // Marks pending with this page's name before leaving for the account screen; show clears
        // pending again.
        flow.pending = "short-video";
        flow.showAccount();
      } else if (targetPath != null &&
          (targetPath.contains("world-map") || targetPath.equals("/map/"))) flow.back();
      else if (targetPath != null && targetPath.contains("canvas")) flow.showCanvas();
      else if ("https".equals(target.getScheme()) && target.getHost() != null && target.getUserInfo() == null)
        flow.activity.startActivity(new Intent(Intent.ACTION_VIEW, target));
      else throw new IOException();
    } catch (Exception error) {
      // Unmatched targets, including links that are not https, links with user info and parse
      // errors, all end in this one notice.
      notice("无法打开此链接");
    }
  }

  void notice(String text) {
    Toast.makeText(flow.activity, text, Toast.LENGTH_LONG).show();
  }

  void pick(JSONObject request) {
    // Remembers which request and runtime epoch the coming result belongs to; importResult reads
    // these back.
    pickerId = request.optInt("id");
    pickerEpoch = runtime.epoch;
    String accept = request.optString("accept");
    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
        .setType(accept.startsWith("video") ? "video/*" : "image/*")
        .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, request.optBoolean("multiple"));
    // setType only picks image or video by the accept prefix, and the full accept list, split on
    // commas, goes in as the allowed MIME types.
    intent.putExtra(Intent.EXTRA_MIME_TYPES, accept.split(","));
    // Request code 2121 identifies this pick when the activity result comes back.
    flow.activity.startActivityForResult(intent, 2121);
  }

  void importResult(Intent data) {
    if (data == null) return;
    int id = pickerId, epoch = pickerEpoch;
    String owner = loadedOwner;
    ArrayList<Uri> uris = new ArrayList<>();
    // A multi-select keeps at most 12 items; a single pick arrives in getData instead.
    if (data.getClipData() != null) for (int i = 0; i < Math.min(12, data.getClipData().getItemCount()); i++)
      uris.add(data.getClipData().getItemAt(i).getUri());
    else if (data.getData() != null) uris.add(data.getData());
    // The id, epoch and owner are captured now, so a later pick or an account change cannot
    // redirect this reply.
    runtime.network.execute(() -> readPickedItems(uris, epoch, owner, id));
  }

  private void readPickedItems(List<Uri> uris, int epoch, String owner, int id) {
    try {
      JSONArray files = new JSONArray();
      for (Uri u : uris) {
        // Only content URIs are read, and others are skipped.
        if (!"content".equals(u.getScheme())) continue;
        String type = flow.activity.getContentResolver().getType(u), name = "素材";
        long size = -1;
        try (Cursor c = flow.activity.getContentResolver().query(u,
            new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null)) {
          if (c != null && c.moveToFirst()) {
            // When the provider gives no row, the name stays at its default and the size stays -1.
            name = c.getString(0);
            if (!c.isNull(1)) size = c.getLong(1);
          }
        }
        // Only accepted image and video types are passed on; when the provider reports no size,
        // the stream is counted up to the limit.
        if (type == null || !type.matches("image/(jpeg|png|webp)|video/(mp4|quicktime)")) continue;
        // With no reported size, the stream is counted and counting stops once past 33554432
        // bytes. A 40 MB file therefore reports the running total at that point, which is just
        // over the limit.
        if (size < 0) {
          try (InputStream input = flow.activity.getContentResolver().openInputStream(u)) {
            if (input == null) continue;
            byte[] chunk = new byte[16384];
            long actual = 0;
            int count;
            while ((count = input.read(chunk)) >= 0) if ((actual += count) > 33554432L) break;
            size = actual;
          }
        }
        try {
          // Failing to get a persistable grant is tolerated; the URI is still used for this
          // session.
          flow.activity.getContentResolver().takePersistableUriPermission(u, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (SecurityException ignored) {
        }
        picked.add(u.toString());
        files.put(new JSONObject().put("name", name).put("type", type).put("size", size)
            .put("source", u.toString()));
      }
      // Files read for an older runtime epoch or another owner are not delivered.
      if (epoch != runtime.epoch || !owner.equals(loadedOwner)) return;
      // The picker id and file list go to the page's __files function, and an empty list is still
      // sent before the notice.
      runtime.evaluate("__files(" + id + "," + files + ")");
      if (files.length() == 0)
        runtime.ui.post(() -> notice("未选择可读取的图片或视频"));
    } catch (Exception error) {
      runtime.ui.post(() -> notice("素材无法读取，请重试"));
    }
  }

  InputStream mediaInput(String source) throws IOException {
    // Bundled assets are served first; content URIs are served only if they are in picked.
    String asset = assetPath(source);
    if (asset != null) return flow.activity.getAssets().open(asset);
    // Content URIs are only read if the user picked them in this session.
    if (source.startsWith("content:") && picked.contains(source)) {
      InputStream input = flow.activity.getContentResolver().openInputStream(Uri.parse(source));
      if (input != null) return input;
    }
    throw new IOException("media source rejected");
  }

  /** Maps the bundled sample video and reference images to their asset paths; null otherwise. */
  static String assetPath(String value) {
    if (value.startsWith("https://qv.example/")) value = value.substring(18);
    if (value.equals("/media/quick-video-example.mp4")) return "short-video/sample.mp4";
    if (value.startsWith("/apps/quick-video/assets/reference-demos/")) {
      // 41 is the length of the reference-demos prefix, so only the file name remains.
      String demo = value.substring(41);
      // Only a plain name ending in .png maps. "a.png" is accepted, while "x/a.png" and "../a.png"
      // return null.
      if (demo.matches("[A-Za-z0-9_-]+\\.png")) return "short-video/reference-demos/" + demo;
    }
    return null;
  }

  SharedPreferences preferences() {
    // Each owner gets its own file, named from the owner string's hashCode, unless a fixture name
    // is set.
    return flow.activity.getSharedPreferences(
        fixturePreferences.isEmpty() ? "short-video-" + loadedOwner.hashCode() : fixturePreferences, Context.MODE_PRIVATE);
  }

  String readMedia(String source) throws IOException {
    // The type comes from a .png suffix, then from the resolver for content URIs, and otherwise
    // defaults to video/mp4.
    String type = source.endsWith(".png") ? "image/png"
        : source.startsWith("content:") ? flow.activity.getContentResolver().getType(Uri.parse(source)) : "video/mp4";
    try (InputStream input = mediaInput(source)) {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      byte[] chunk = new byte[16384];
      int count;
      while ((count = input.read(chunk)) >= 0) {
        // The size is checked before each write, so the buffer never exceeds 32 MiB and a larger
        // source fails.
        if (output.size() + count > 33554432) throw new IOException("reference too large");
        output.write(chunk, 0, count);
      }
      // Returns the bytes as a base64 data URL without line breaks.
      return "data:" + type + ";base64," + Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
    }
  }

  void download(JSONObject request) {
    downloadSource = request.optString("source");
    // Characters not allowed in file names become underscores, so "a/b:c.mp4" becomes "a_b_c.mp4".
    downloadName = request.optString("name", "QV-video.mp4").replaceAll("[\\\\/:*?\"<>|]", "_");
    // Inline data is decoded now. Null bytes mean exportResult copies from the source instead.
    downloadBytes = request.isNull("data") ? null : Base64.decode(request.optString("data"), Base64.DEFAULT);
    flow.activity.startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).setType("video/mp4")
        .addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_TITLE, downloadName), 2122);
  }

  void exportResult(Intent data) {
    // Pending export state is read and cleared first, so a cancelled save leaves nothing behind.
    String source = downloadSource;
    byte[] bytes = downloadBytes;
    downloadSource = "";
    downloadBytes = null;
    if (data == null || data.getData() == null) return;
    Uri output = data.getData();
    String owner = flow.api.owner;
    runtime.network.execute(() -> {
      File temporary = null;
      try {
        InputStream stream;
        // There are three sources: inline bytes, a remote video fetched into a temporary file, or
        // an asset or picked URI opened directly.
        if (bytes != null) stream = new ByteArrayInputStream(bytes);
        else if (assetPath(source) == null && !picked.contains(source)) {
          temporary = File.createTempFile("short-video-export-", ".mp4", flow.activity.getCacheDir());
          flow.api.accountVideo(source.startsWith("/") ? "https://qv.example" + source : source, temporary,
              () -> closed || !owner.equals(flow.api.owner));
          stream = new FileInputStream(temporary);
        } else stream = mediaInput(source);
        try (InputStream input = stream;
          OutputStream destination = flow.activity.getContentResolver().openOutputStream(output, "w")) {
          if (destination == null) throw new IOException();
          byte[] chunk = new byte[65536];
          int count;
          while ((count = input.read(chunk)) >= 0) {
            // Each chunk checks for close or an owner change and aborts through the failure
            // notice.
            if (closed || !owner.equals(flow.api.owner)) throw new IOException();
            destination.write(chunk, 0, count);
          }
        }
        runtime.ui.post(() -> notice("视频已保存"));
      } catch (Exception error) {
        runtime.ui.post(() -> notice("视频未能保存，请重试"));
      } finally {
        // The temporary download is removed whether the copy succeeded or failed.
        if (temporary != null) temporary.delete();
      }
    });
  }

  /**
   * These point at the current player while its dialog is open. A dismiss listener clears them
   * only if they still belong to its own dialog, so a newer player keeps its references.
   */
  Dialog videoDialog;
  VideoView fullVideo;

  /** Plays a video full screen from a temporary file in the app cache. */
  void openVideo(String source) {
    // Inline media pauses while the full-screen player is open and resumes on dismiss if the page
    // is visible.
    if (view != null) view.pauseMedia();
    Dialog dialog = new Dialog(flow.activity, android.R.style.Theme_Material_NoActionBar_Fullscreen);
    videoDialog = dialog;
    FrameLayout shell = new FrameLayout(flow.activity);
    shell.setBackgroundColor(0xff000000);
    VideoView player = new VideoView(flow.activity);
    fullVideo = player;
    shell.addView(player, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
    TextView close = new TextView(flow.activity);
    close.setText("×");
    close.setTextSize(28);
    close.setTextColor(Color.WHITE);
    close.setGravity(Gravity.CENTER);
    shell.addView(close, new FrameLayout.LayoutParams(flow.dp(48), flow.dp(48), Gravity.TOP | Gravity.END));
    close.setOnClickListener(v -> dialog.dismiss());
    dialog.setContentView(shell);
    // This first listener covers a dismiss that happens before the file is ready.
    dialog.setOnDismissListener(ended -> {
      player.stopPlayback();
      if (videoDialog == dialog) {
        videoDialog = null;
        fullVideo = null;
      }
      if (visible() && view != null) view.resumeMedia();
    });
    MediaController controller = new MediaController(flow.activity);
    controller.setAnchorView(player);
    player.setMediaController(controller);
    player.setOnPreparedListener(ready -> {
      player.start();
      controller.show();
    });
    player.setOnErrorListener((ended, what, extra) -> {
      notice("视频暂时无法播放，请重试");
      return true;
    });
    dialog.show();
    // The screen stays on while this dialog's window is shown.
    dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    String owner = flow.api.owner;
    runtime.network.execute(() -> {
      File video = null;
      try {
        // Assets and picked URIs are copied into a temporary file; any other source is downloaded.
        if (assetPath(source) != null || picked.contains(source)) {
          video = File.createTempFile("quick-video-play-", ".mp4", flow.activity.getCacheDir());
          try (InputStream input = mediaInput(source); FileOutputStream output = new FileOutputStream(video)) {
            byte[] chunk = new byte[65536]; int count;
            while ((count = input.read(chunk)) >= 0) output.write(chunk, 0, count);
          }
        } else {
          video = File.createTempFile("quick-video-play-", ".mp4", flow.activity.getCacheDir());
          flow.api.accountVideo(source.startsWith("/") ? "https://qv.example" + source : source, video,
            () -> !dialog.isShowing() || closed || !owner.equals(flow.api.owner));
        }
        File prepared = video;
        runtime.ui.post(() -> {
          // If the dialog closed or the account changed while loading, the file is deleted and
          // never played.
          if (!dialog.isShowing() || !owner.equals(flow.api.owner)) {
            prepared.delete();
            return;
          }
          player.setVideoPath(prepared.getPath());
          // The dismiss listener is replaced so the prepared file is also deleted when the dialog
          // closes.
          dialog.setOnDismissListener(ended -> {
            player.stopPlayback();
            prepared.delete();
            if (videoDialog == dialog) {
              videoDialog = null;
              fullVideo = null;
            }
            if (visible() && view != null) view.resumeMedia();
          });
        });
      } catch (Exception error) {
        // A partly written file is removed before the error notice is posted.
        if (video != null) video.delete();
        runtime.ui.post(() -> notice("视频暂时无法播放，请重试"));
      }
    });
  }
}
