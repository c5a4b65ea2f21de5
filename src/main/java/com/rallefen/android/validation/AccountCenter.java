/*
 * Runs the account screen: sign-in, registration, profile and avatar editing, password change,
 * preferences, a content library, and top-up requests with payment proof. Each server call goes
 * through run. It sets the shared flow.busy flag, does the work on flow.worker, and applies the
 * result on the UI thread only if the center is still open and the epoch and owner captured at the
 * start still match. Screen state sits in plain fields (section, form, notice, library data) that
 * the view reads on render. go switches sections and resets per-section state, back returns home,
 * and clear bumps the epoch so late results for an earlier user are dropped.
 */
package com.rallefen.android.validation;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Base64;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.Normalizer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AccountCenter {
  public interface Work { Object call() throws Exception; }
  /**
   * Runs on the UI thread; anything it throws is caught by run and shown as a generic "could not
   * be read" status.
   */
  public interface Done { void accept(Object value) throws IOException, JSONException; }
  /**
   * key is passed empty by every caller except submitRecharge, which passes requestKey.
   */
  public interface Transport { JSONObject request(String path, String method, JSONObject body, String key) throws Exception; }
  public interface VideoSource { void read(String key, File out, BooleanSupplier cancelled) throws IOException; }
  final MainActivity activity;
  final ConnectedFlow flow;
  final ImageAssets assets;
  /**
   * closed is set only by close and is never reset; once set, run starts no new work and drops
   * pending results. avatarChanged decides whether saveProfile sends avatarDataUrl.
   */
  boolean closed, register, privacy, avatarChanged;
  /**
   * section names the screen the view renders; owner is the user id the current state belongs to,
   * empty when signed out.
   */
  String locale, section = "home", owner = "", notice = "", query = "", filter = "all";
  String libraryState = "empty", avatar = "", proof = "", proofName = "";
  /**
   * Given a fresh UUID each time the recharge section is opened or a previous request is
   * acknowledged, so every retry within one visit sends the same key.
   */
  String requestKey = "";
  int libraryLimit = 40;
  /**
   * Incremented by clear; run compares its captured copy with this to drop results that finish
   * after a clear.
   */
  int epoch;
  /**
   * elapsedRealtime of the last successful refresh; tick uses it to refresh after 30 seconds.
   */
  long refreshed;
  float cropX, cropY, cropZoom = 1f;
  Bitmap cropBitmap;
  JSONObject wallet, recharge;
  JSONArray library = new JSONArray(), unavailable = new JSONArray();
  /**
   * Text inputs keyed by name ("nickname", "identifier", "password", "confirm", "amount",
   * "consent"...); cleared on section changes and after successful submissions.
   */
  final Map<String, String> form = new HashMap<>();
  Transport transport;
  SharedPreferences preferences;
  Consumer<String> external;
  Runnable clearSession;
  VideoSource videoSource;
  AccountCenterView view;

  /**
   * Deletes leftover "account-video-*.mp4" cache files, restores locale (default "zh-CN") and
   * privacy from the "account-ui" preferences, and binds transport, video, session clearing and
   * link opening to flow.api and openLink.
   */
  public AccountCenter(ConnectedFlow flow) {
    this.flow = flow;
    this.activity = flow.activity;
    var old = activity.getCacheDir().listFiles(
        (ignored, name) -> name.startsWith("account-video-") && name.endsWith(".mp4"));
    // listFiles returns null when the cache directory cannot be listed, hence the check.
    if (old != null) for (var file : old) file.delete();
    this.assets = new ImageAssets(activity, flow.api);
    this.assets.reader = flow.api::readPrivateImage;
    preferences = activity.getSharedPreferences("account-ui", Context.MODE_PRIVATE);
    locale = preferences.getString("locale", "zh-CN");
    privacy = preferences.getBoolean("privacy", false);
    transport = flow.api::request;
    videoSource = flow.api::readPrivateVideo;
    clearSession = flow.api::clearSession;
    external = this::openLink;
  }

  public final boolean visible() { return flow.visible && flow.page.equals("account") && !flow.returningToMap; }

  public final void show() {
    String current = flow.user == null ? "" : flow.user.optString("id");
    // Switching to a different user id clears first, so the previous user's data is never rendered
    // under the new one.
    if (!Objects.equals(owner, current)) { clear(); owner = current; }
    if (view == null) {
      view = new AccountCenterView(this);
      flow.host.addView(view, new FrameLayout.LayoutParams(-1, -1)); }
    flow.scroll.setVisibility(android.view.View.GONE);
    if (flow.contentView != null) flow.contentView.setVisibility(android.view.View.GONE);
    if (flow.images.view != null) flow.images.view.setVisibility(android.view.View.GONE);
    view.setVisibility(android.view.View.VISIBLE);
    view.render(); }
  /**
   * Calls made while another page is shown only update fields; the screen catches up on the next
   * show.
   */
  public final void render() { if (visible()) show(); }

  public final void clear() {
    // Bumping the epoch here is what makes in-flight run results for the cleared state get
    // ignored.
    epoch += 1;
    owner = ""; recharge = null; wallet = null; library = new JSONArray(); unavailable = new JSONArray();
    libraryState = "empty"; form.clear(); section = "home"; requestKey = ""; avatar = "";
    proofName = ""; proof = ""; query = ""; notice = ""; avatarChanged = false; cropBitmap = null;
    assets.clear();
    if (view != null) { view.dismissMedia(); view.setVisibility(android.view.View.GONE); }
  }

  public final void close() { closed = true; clear(); assets.close(); }

  /**
   * Only the exact value "en" selects English; any other locale gets the Chinese text.
   */
  public final String t(String zh, String en) { return locale.equals("en") ? en : zh; }
  public final String field(String key) { return form.getOrDefault(key, ""); }

  /**
   * Refreshes only on the home section, signed in, not busy, with the keyboard down. Example:
   * refreshed at 10000 ms and a tick at 40001 ms gives 30001 > 30000, so refresh runs.
   */
  public final void tick() {
    if (visible() && section.equals("home") && flow.user != null && !flow.busy
        && SystemClock.elapsedRealtime() - refreshed > 30000 && (view == null || !view.ime)) refresh(); }

  /**
   * notice keeps the message even when the view is absent or hidden.
   */
  public final void status(String value) { notice = value; if (view != null && visible()) view.status(value); }

  /**
   * Counts code points, not chars, so an emoji made of a surrogate pair counts once; 8 to 128 of
   * them, at least one letter and at least one digit, letter number or other number. "abcdefg1"
   * passes, "abcdefgh" fails.
   */
  public static boolean passwordValid(String value) {
    return value.codePointCount(0, value.length()) >= 8 && value.codePointCount(0, value.length()) <= 128
        && value.codePoints().anyMatch(Character::isLetter)
        && value.codePoints().anyMatch(code -> Character.isDigit(code) || Character.getType(code) == Character.LETTER_NUMBER
        || Character.getType(code) == Character.OTHER_NUMBER); }

  /**
   * Paths under /api/aoe/ without ".." get the portal origin prepended; otherwise only an absolute
   * https URL with a host and no user info is returned. Anything else, including a null value
   * whose exception is caught, yields "".
   */
  public static String mediaUrl(String value) {
    try {
      if (value.startsWith("/api/aoe/") && !value.contains("..")) return "https://portal.example".concat(value);
      Uri uri = Uri.parse(value);
      if ("https".equals(uri.getScheme()) && uri.getHost() != null && uri.getUserInfo() == null) return value;
    } catch (Exception ignored) {}
    return ""; }

  public final void adopt(JSONObject value) {
    String user = value == null ? "" : value.optString("id");
    // A different id, or a null user (which becomes ""), clears the flow's account data before the
    // new user is stored. The owner change also makes run drop callbacks that captured the old
    // owner.
    if (!user.equals(owner)) { flow.clearAccount(); owner = user; }
    flow.user = value; flow.api.owner = user;
    if (activity.favoriteSync != null) { activity.favoriteSync.bind(user); activity.favoriteSync.sync(); }
    // With no user, the label falls back to the sign-in text.
    activity.experience.accountName = value == null ? t("点击登录", "Sign in") : value.optString("displayName"); }

  public final void importImage(Intent data, boolean proof) {
    if (data == null || data.getData() == null) return;
    run(t("正在读取图片…", "Reading image…"), () -> {
      // Proof images may be up to 3 × 1024 × 1024 = 3145728 bytes, avatars up to 2097152.
      int limit = (proof ? 3 : 2) * 1024 * 1024;
      var ref = assets.reference(data.getData(), limit, false);
      try {
        // The temporary copy is deleted in the finally block whether reading and decoding succeed
        // or fail.
        var bytes = java.nio.file.Files.readAllBytes(ref.file.toPath());
        return proof ? new Object[] {"data:" + ref.mime + ";base64," + Base64.encodeToString(bytes, Base64.NO_WRAP), ref.name}
            : new Object[] {avatarBitmap(bytes, ref.file)}; }
      finally { ref.file.delete(); }
    }, value -> {
      var values = (Object[]) value;
      // The proof stays in memory as a data URL until submitRecharge sends it.
      if (proof) { this.proof = (String) values[0]; proofName = (String) values[1];
        notice = t("凭证已选择，提交申请后才会上传。", "Proof selected; it is uploaded only when you submit."); }
      else { cropBitmap = (Bitmap) values[0]; cropZoom = 1f; cropX = cropY = 0f; section = "crop"; notice = ""; }
      render();
    });
  }

  /**
   * Decodes through ImageAssets.decode with 2048 as its limit, then applies the EXIF orientation
   * read from the file; unreadable EXIF counts as normal. Transpose is a 90° rotation then a
   * horizontal mirror, transverse 270° then a mirror.
   */
  public static Bitmap avatarBitmap(byte[] bytes, File file) throws IOException {
    Bitmap source = ImageAssets.decode(bytes, 2048);
    int orientation = ExifInterface.ORIENTATION_NORMAL;
    try { orientation = new ExifInterface(file.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION,
        ExifInterface.ORIENTATION_NORMAL); } catch (IOException ignored) {}
    Matrix matrix = new Matrix();
    switch (orientation) {
      case ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90);
      case ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180);
      case ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(270);
      case ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1, 1);
      case ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1, -1);
      case ExifInterface.ORIENTATION_TRANSPOSE -> { matrix.setRotate(90); matrix.postScale(-1, 1); }
      case ExifInterface.ORIENTATION_TRANSVERSE -> { matrix.setRotate(270); matrix.postScale(-1, 1); }
      // Normal or unknown orientation returns the decoded bitmap as is, avoiding a copy.
      default -> { return source; }
    }
    Bitmap oriented = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    // createBitmap can hand back the same instance, so the source is recycled only when a new
    // bitmap was made.
    if (oriented != source) source.recycle();
    return oriented; }

  /**
   * Encodes the cropped image as a JPEG data URL at quality 90, switches to the profile section
   * and saves at once. The bitmap is recycled in finally even if encoding or saving throws, so
   * callers must not reuse it.
   */
  public final void cropped(Bitmap bitmap) {
    try {
      var out = new ByteArrayOutputStream();
      bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
      avatar = "data:image/jpeg;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
      avatarChanged = true; cropBitmap = null; section = "profile"; render(); saveProfile();
    } finally { bitmap.recycle(); } }

  public final void saveProfile() {
    // The nickname is NFKC-normalized and trimmed, then must be 1 to 30 code points long.
    String name = Normalizer.normalize(field("nickname"), Normalizer.Form.NFKC).trim();
    if (name.codePointCount(0, name.length()) < 1 || name.codePointCount(0, name.length()) > 30) {
      status(t("昵称长度应为 1–30 个字符。", "Use a nickname of 1–30 characters.")); return; }
    try {
      var notification = new JSONObject().put("displayName", name);
      // The avatar is sent only when it changed; an empty avatar is sent as JSON null.
      if (avatarChanged) notification.put("avatarDataUrl", avatar.isEmpty() ? JSONObject.NULL : avatar);
      run(t("正在保存…", "Saving…"), () -> transport.request("/api/aoe/auth/profile", "PATCH", notification, ""), value -> {
        adopt(((JSONObject) value).getJSONObject("user")); form.clear(); section = "home";
        notice = t("个人资料已保存。", "Profile saved."); render(); });
    } catch (Exception error) { status(friendly(error)); } }

  public final void changePassword() {
    String current = field("current"), next = field("next");
    // Checks run in order: current password present, new one valid and different, then
    // confirmation matching.
    if (current.isEmpty() || !passwordValid(next) || current.equals(next)) {
      status(t("请输入当前密码和符合要求的不同新密码。",
          "Enter your current password and a different valid new password.")); return; }
    if (!next.equals(field("confirm"))) { status(t("两次新密码不一致。", "New passwords do not match.")); return; }
    try {
      var notification = new JSONObject().put("currentPassword", current).put("nextPassword", next);
      run(t("正在更新密码…", "Updating password…"),
          () -> transport.request("/api/aoe/auth/password", "PATCH", notification, ""), value -> {
        form.clear(); section = "home";
        notice = t("密码已更新，其他设备的会话已退出。", "Password updated. Other sessions were signed out.");
        render(); });
    } catch (Exception error) { status(friendly(error)); } }

  public final void savePreferences(String nextLocale, boolean nextPrivacy) {
    // Any value other than "en" is stored as "zh-CN"; apply writes asynchronously.
    locale = "en".equals(nextLocale) ? "en" : "zh-CN"; privacy = nextPrivacy;
    preferences.edit().putString("locale", locale).putBoolean("privacy", privacy).apply();
    section = "home"; notice = t("偏好设置已保存。", "Preferences saved."); render(); }

  public final void pick(boolean proof) {
    if (flow.busy) return;
    activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
        .setType("image/*").putExtra(Intent.EXTRA_MIME_TYPES,
        new String[] {"image/png", "image/jpeg", "image/webp"}), proof ? 2110 : 2109); }

  public final void loadLibrary() {
    // The loading state is rendered before the request starts.
    libraryState = "loading"; render();
    run(t("正在读取你的内容…", "Loading your content…"),
        () -> transport.request("/api/apps/account-center/content-library", "GET", null, ""), value -> {
          var object = (JSONObject) value;
          // A response for another user empties the library and throws, so run shows the generic
          // read-failure status.
          if (!owner.equals(object.optString("userId"))) { library = new JSONArray(); libraryState = "error"; render();
            throw new IOException("owner mismatch"); }
          library = object.getJSONArray("items"); unavailable = object.optJSONArray("unavailable");
          // Only the unavailable assignment is conditional; the ready state, notice and render
          // always follow.
          if (unavailable == null) unavailable = new JSONArray(); libraryState = "ready"; notice = ""; render(); });
  }

  public final void loadRecharge() {
    run(t("正在读取充值码…", "Loading top-up details…"),
        () -> transport.request("/api/apps/account-center/recharge", "GET", null, ""), value -> {
          recharge = (JSONObject) value; notice = ""; render(); });
  }

  public final void login() {
    // The identifier is trimmed but the password is sent exactly as typed.
    String identifier = field("identifier").trim(), password = field("password");
    if (identifier.isEmpty() || password.isEmpty()) { status(t("请输入账号和密码。", "Enter your username and password.")); return; }
    try {
      var notification = new JSONObject().put("identifier", identifier).put("password", password);
      flow.hideKeyboard();
      run(t("正在登录…", "Signing in…"), () -> transport.request("/api/aoe/auth/login", "POST", notification, ""), value -> {
        var result = (JSONObject) value;
        if (!result.optBoolean("authenticated")) throw new IOException("not authenticated");
        form.clear(); adopt(result.getJSONObject("user"));
        // flow.busy is already false inside the callback, so refresh can start its own run; render
        // is skipped when a pending entry exists, because refresh will complete that entry.
        if (flow.pending.isEmpty()) render(); refresh(); });
    } catch (Exception error) { status(friendly(error)); } }

  public final void logout() {
    new AlertDialog.Builder(activity).setTitle(t("退出登录？", "Sign out?"))
        .setNegativeButton(t("取消", "Cancel"), null)
        .setPositiveButton(t("退出登录", "Sign out"), (dialog, which) -> run(t("正在退出…", "Signing out…"),
            () -> transport.request("/api/aoe/auth/logout", "POST", new JSONObject(), ""), value -> {
              // Server logout succeeds first, then the local session, account data and any pending
              // entry are cleared.
              clearSession.run(); flow.clearAccount(); flow.pending = ""; render(); })).show();
  }

  public final void register() {
    String username = field("identifier").trim();
    String password = field("password"), confirm = field("confirm");
    // NFKC, upper case, then whitespace and hyphens removed. Example: " ab12-cd34 ef " becomes
    // "AB12CD34EF", ten characters, which passes the check below.
    String invite = Normalizer.normalize(field("invite"), Normalizer.Form.NFKC)
        .trim().toUpperCase(Locale.ROOT).replaceAll("[\\s-]+", "");
    // 3 to 24 letters, numbers, _ or -, rejected if made of digits only.
    if (!username.matches("[\\p{L}\\p{N}_-]{3,24}") || username.matches("\\p{N}+")) {
      status(t("用户名需为 3–24 位文字、字母、数字、_ 或 -，且不能全为数字。",
          "Use 3–24 letters, numbers, _ or -, not numbers alone.")); return; }
    if (!passwordValid(password)) { status(t("密码至少 8 位，需同时包含文字和数字。",
        "Use at least 8 characters with letters and numbers.")); return; }
    if (!password.equals(confirm)) { status(t("两次密码不一致。", "Passwords do not match.")); return; }
    if (!invite.matches("[A-Z0-9]{10}")) {
      status(t("请输入有效的 10 位邀请码。", "Enter a valid 10-character invitation code.")); return; }
    if (!"true".equals(field("consent"))) {
      status(t("请先同意用户协议和隐私政策。", "Accept the terms and privacy policy first.")); return; }
    try {
      var notification = new JSONObject().put("username", username).put("password", password)
          .put("inviteCode", invite).put("consent", true);
      run(t("正在创建账户…", "Creating account…"), () -> transport.request("/api/aoe/auth/register", "POST", notification, ""), value -> {
        var result = (JSONObject) value;
        if (!result.optBoolean("authenticated")) throw new IOException("not authenticated");
        form.clear(); register = false; adopt(result.getJSONObject("user"));
        if (flow.pending.isEmpty()) render(); refresh(); });
    } catch (Exception error) { status(friendly(error)); } }

  public final void refresh() {
    if (flow.busy) return;
    run(t("正在读取账户…", "Loading account…"), () -> {
      var session = transport.request("/api/aoe/auth/session", "GET", null, "");
      // An unauthenticated session yields null, so adopt(null) below signs the screen out.
      if (!session.optBoolean("authenticated")) { clearSession.run(); return new Object[] {null, null}; }
      var user = session.getJSONObject("user");
      // The API owner is set on the worker thread so the wallet request that follows already
      // belongs to this user.
      flow.api.owner = user.getString("id");
      JSONObject credits = null;
      // A wallet failure is swallowed: sign-in stays valid and only the credits notice appears.
      try { credits = transport.request("/api/aoe/wallet", "GET", null, "").optJSONObject("wallet"); }
      catch (Exception ignored) {}
      return new Object[] {user, credits}; }, value -> {
      var result = (Object[]) value;
      adopt((JSONObject) result[0]);
      wallet = (JSONObject) result[1]; refreshed = SystemClock.elapsedRealtime();
      notice = flow.user == null || wallet != null ? "" : t("积分暂时无法读取，登录仍然有效。",
          "Credits unavailable; you are still signed in.");
      flow.balance = wallet == null ? "" : "可用积分：" + wallet.opt("available");
      if (flow.user != null && !flow.pending.isEmpty()) flow.completePendingEntry(); else render();
      // Starts a map sync only while flow.mapStatus still holds its not-yet-synced text.
      if (flow.user != null && flow.mapStatus.equals("地图资料尚未同步")) flow.syncMap(); });
  }

  public final void submitRecharge() {
    // Refused while busy or while an earlier submission is still marked as uncertain.
    if (flow.busy || rechargeUncertain()) return;
    long amount;
    try { amount = Long.parseLong(field("amount").trim());
      // Whole numbers from 1 to 100000000; "0", "1.5" or "1e3" all land in the catch.
      if (amount < 1 || amount > 100000000) throw new NumberFormatException(); }
    catch (Exception error) { status(t("请输入 1–100000000 的整数金额。",
        "Enter a whole-number amount from 1 to 100000000.")); return; }
    if (proof.isEmpty()) { status(t("请选择付款凭证。", "Choose payment proof.")); return; }
    try {
      var notification = new JSONObject().put("amount", amount).put("proofDataUrl", proof);
      final String key = requestKey, pending = "pending-recharge:" + owner;
      // The marker is written synchronously before sending; if it cannot be stored, nothing is
      // sent. Network errors, 5xx and 408 leave it in place, so rechargeUncertain blocks
      // resubmission until acknowledgeRecharge. For example, a 409 clears it and a 503 keeps it.
      if (!preferences.edit().putString(pending, key).commit()) {
        status(t("暂时无法保存申请状态，请稍后再试。", "Unable to retain request state. Try later.")); return; }
      run(t("正在提交申请…","Submitting request…"), () -> {
        try {
          return transport.request("/api/apps/account-center/recharge/requests", "POST", notification, key);
        } catch (ApiClient.Failure error) {
          // A definite client-side rejection means the request was not accepted, so the marker can go.
          if (error.status >= 400 && error.status < 500 && error.status != 408)
            preferences.edit().remove(pending).commit();
          throw error; } }, value -> {
        // Success removes the marker, keeps the server's request id for the success screen, and
        // drops the proof.
        preferences.edit().remove(pending).apply(); form.put("requestId", ((JSONObject) value).getString("id")); section = "recharge-success";
        proofName = ""; proof = ""; notice = ""; render(); });
    } catch (Exception error) { status(friendly(error)); } }

  /**
   * The marker key includes owner, so each user on the device has a separate marker.
   */
  public final boolean rechargeUncertain() { return preferences.contains("pending-recharge:" + owner); }
  public final void acknowledgeRecharge() {
    new AlertDialog.Builder(activity).setTitle(t("已核对上一笔申请？", "Previous request checked?"))
        .setMessage(t("请先向管理确认上一笔是否已受理。这里只清除本机待核对标记，不会撤销服务器上的申请。",
        "Confirm its status with your administrator first. This clears only the local marker; it does not cancel a server request."))
        .setNegativeButton(t("继续核对", "Keep checking"), null)
        .setPositiveButton(t("已核对，开始新申请", "Checked; start new request"), (dialog, which) -> {
          // Only the local marker goes; a new requestKey makes the next submission distinct from
          // the acknowledged one.
          preferences.edit().remove("pending-recharge:" + owner).apply();
          requestKey = java.util.UUID.randomUUID().toString(); proof = ""; proofName = "";
          form.clear(); notice = ""; render(); }).show();
  }

  /**
   * Returns true when it handled the key: media is closed first, busy requests hold the screen,
   * and home returns false so the caller handles back.
   */
  public final boolean back() {
    if (view != null && view.media != null) { view.media.dismiss(); return true; }
    if (flow.busy) { status(t("正在处理，请等待结果。", "Please wait for the current request.")); return true; }
    if (section.equals("home")) return false;
    form.clear(); cropBitmap = null; section = "home"; notice = ""; render(); return true;
  }

  public final void go(String value) {
    if (flow.busy) return; flow.hideKeyboard(); form.clear(); notice = ""; section = value;
    query = ""; filter = "all"; libraryLimit = 40;
    // Opening profile requires a signed-in user, since flow.user is dereferenced here.
    if (value.equals("profile")) { avatar = flow.user.optString("avatarUrl"); avatarChanged = false;
      form.put("nickname", flow.user.optString("displayName")); }
    if (value.equals("recharge")) { proof = ""; proofName = ""; requestKey = UUID.randomUUID().toString();
      recharge = null; }
    render();
    // Loading starts after the first render, so the fresh section is shown while data arrives.
    if (value.equals("projects") || value.equals("history")) loadLibrary();
    else if (value.equals("recharge")) loadRecharge();
  }

  public final void run(String message, Work work, Done done) {
    // flow.busy allows one request at a time across the flow; epoch and owner are captured to
    // detect stale results later.
    if (flow.busy || closed) return; int current = epoch; String user = owner; flow.busy = true;
    status(message); if (view != null) view.actions(false);
    flow.worker.execute(() -> {
      Object value = null; Exception failure = null; boolean session = false;
      try { value = work.call(); }
      catch (Exception error) { failure = error;
        // A 401 for a signed-in user triggers a session check, telling an expired session apart
        // from other rejections.
        if (error instanceof ApiClient.Failure failed && failed.status == 401 && !user.isEmpty()) {
          try { session = !transport.request("/api/aoe/auth/session", "GET", null, "").optBoolean("authenticated"); }
          catch (Exception ignored) {}
        } }
      Object finalValue = value; Exception finalFailure = failure; boolean ended = session;
      activity.runOnUiThread(() -> {
        // Busy is cleared and actions re-enabled before the staleness checks, so dropped results
        // still release the lock.
        flow.busy = false;
        if (view != null) view.actions(true);
        // Results of a closed center or an earlier session are dropped.
        if (closed || current != epoch) return;
        if (!user.equals(owner)) return;
        // A detected session end or any code starting with "account_changed" signs the user out
        // locally.
        if (ended || finalFailure instanceof ApiClient.Failure failed
            && failed.code.startsWith("account_changed")) { clearSession.run(); flow.clearAccount();
          render(); status(t("登录已失效，请重新登录。", "Please sign in again.")); return; }
        if (finalFailure != null) {
          // Re-rendering lets the recharge screen show the retained uncertain-request marker.
          if (section.equals("recharge") && rechargeUncertain()) render();
          if (section.equals("projects") || section.equals("history")) {
            libraryState = "error"; render(); }
          status(friendly(finalFailure)); return; }
        try { done.accept(finalValue); } catch (Exception ignored) {
          status(t("账户数据暂时无法读取，请刷新。", "Account data could not be read. Refresh to retry.")); } }); });
  }

  /**
   * Known API codes map to localized messages; anything else falls back to ApiClient.friendly.
   */
  public final String friendly(Exception error) {
    if (error instanceof ApiClient.Failure failed) {
      return switch (failed.code) {
        case "username_taken", "username_in_use" -> t("用户名已被使用。", "Username is already in use.");
        case "invalid_username" -> t("用户名格式不正确，或该名称不可使用。", "This username is invalid or unavailable.");
        case "managed_account_password" -> t("此管理账号的密码由管理员统一管理。",
            "This account's password is managed by an administrator.");
        case "invalid_invite_code" -> t("邀请码无效。", "Invalid invitation code.");
        case "current_password_incorrect" -> t("当前密码不正确。", "The current password is incorrect.");
        case "weak_password", "invalid_new_password" -> t("请输入符合要求的新密码。", "Enter a valid new password.");
        case "invalid_display_name" -> t("昵称格式不正确。", "Invalid nickname.");
        case "invalid_avatar", "avatar_too_large" ->
            t("请选择 2 MB 内的 PNG、JPEG 或 WebP 头像。", "Choose a PNG, JPEG or WebP avatar up to 2 MB.");
        case "account_frozen" ->
            t("账号已被冻结，请联系团队管理员。", "This account is frozen. Contact your team administrator.");
        default -> ApiClient.friendly(error); }; }
    return ApiClient.friendly(error); }

  public final void copy(boolean link) {
    if (flow.user == null) return;
    String invite = flow.user.optString("inviteCode");
    if (invite.isEmpty()) { status(t("暂无邀请码。", "No invitation code available.")); return; }
    // The link form URL-encodes the invite code and carries the current locale.
    String value = link ? "https://portal.example/apps/team-management/mobile-portrait/?intent=register&invite="
        + Uri.encode(invite) + "&lang=" + locale : invite;
    ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
        .setPrimaryClip(ClipData.newPlainText("Portal", value));
    status(link ? t("邀请链接已复制。", "Invitation link copied.") : t("邀请码已复制。", "Invitation code copied.")); }

  public final void openExternal(String value) {
    try {
      Uri uri = Uri.parse(value);
      // Only https URLs without user info reach external; parse errors and other schemes show
      // "link unavailable".
      if (!"https".equals(uri.getScheme()) || uri.getUserInfo() != null) throw new IOException();
      external.accept(value);
    } catch (Exception error) { status(t("链接暂不可用。", "Link unavailable.")); } }

  private void openLink(String value) {
    // With no app to handle the URL, a status message is shown instead of a crash.
    try { activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(value))); }
    catch (ActivityNotFoundException ignored) {
      status(t("没有可打开此链接的应用。", "No application can open this link.")); }
  }

  public final void management(boolean members) {
    openExternal("https://portal.example/apps/team-management/mobile-portrait/?"
        + (members ? "section=members&" : "") + "lang=" + locale); }

  public final void openItem(JSONObject item) {
    // History items open a preview; other items need an appId from the fixed list.
    if (item.optString("section").equals("history")) { if (view != null) view.preview(item); return; }
    String appId = item.optString("appId"), suffix = item.optString("suffix");
    if (!Arrays.asList("website-builder", "adcraft", "canvas-pro", "image-studio", "quick-video",
        "easy-workspace", "presentation-studio").contains(appId)) return;
    // The suffix must have one of three shapes with limited characters, or it is dropped to "".
    if (!suffix.matches("(?:compiler\\?project=|canvas/|\\?project=)[A-Za-z0-9_%.-]+")) suffix = "";
    // Project ids are cut after the prefix: "?project=" is 9 characters, "canvas/" 7,
    // "compiler?project=" 17. Example: "?project=ab%2Dc" decodes to "ab-c".
    if (appId.equals("adcraft")) flow.showAdCraft(suffix.startsWith("?project=") ? Uri.decode(suffix.substring(9)) : "");
    else if (appId.equals("presentation-studio"))
      flow.showPresentation(suffix.startsWith("?project=") ? Uri.decode(suffix.substring(9)) : "");
    else if (appId.equals("canvas-pro")) flow.showCanvas(suffix.startsWith("canvas/") ? Uri.decode(suffix.substring(7)) : "");
    else if (appId.equals("website-builder")) {
      // Any other website-builder suffix opens the builder with no project.
      String project = suffix.startsWith("compiler?project=") ? Uri.decode(suffix.substring(17)) : "";
      // Remaining apps open in the browser with lang appended: "?project=x" becomes
      // "?project=x&lang=en", and an empty suffix becomes "?lang=en".
      flow.showWebsite(project);
    } else openExternal("https://portal.example/apps/" + appId + "/" + suffix
        + (suffix.contains("?") ? "&" : "?") + "lang=" + locale); }
}
