/*
 * Robolectric tests for the account center. Each test drives `MainActivity` with `Driver` step
 * strings such as `tap:`, `type:`, `touch:`, `drag:`, `pick:` and `wait:`, then checks both the
 * views and the server's state, read back through `d.api`. `map` and `signedIn` build the two
 * starting states, and the static helpers make pictures, screen points, clipboard reads and raw
 * multi-finger touches. Every test closes its `Driver` through try-with-resources.
 */
package com.rallefen.android.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import javax.imageio.ImageIO;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The account center: opened from the map's HUD account card, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountCenterTest {
    /** A tap on the HUD's account card, top right of the map (drawn on the next frame). */
    static final String ACCOUNT_CARD = "wait:32|touch:226,44";

    /** On the map, with an account registered on the server, its page opened from the HUD's account card. */
    static Driver signedIn() throws Exception {
        // Registering before the account card is tapped means the page opens already signed in.
        Driver d = map();
        d.signUp("mira");
        return d.steps(ACCOUNT_CARD);
    }

    /** On the map: the app was opened before. */
    static Driver map() {
        Driver d = new Driver();
        // `commit` writes the flag synchronously, so the activity started by `launch` on the next
        // line already sees the app as opened before.
        RuntimeEnvironment.getApplication().getSharedPreferences("installation-launch", Context.MODE_PRIVATE).edit().putBoolean("opened", true).commit();
        d.launch(null);
        return d;
    }

    /** A view's centre on the screen, moved by dx, as a step's X,Y. */
    static String at(Driver d, String key, float dx) {
        View view = d.find(key);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // `getLocationInWindow` gives the top-left corner, so a view at (100, 300) sized 200×80
        // with `dx` 40 yields "240.0,340.0".
        return (at[0] + view.getWidth() / 2f + dx) + "," + (at[1] + view.getHeight() / 2f);
    }

    /** A small PNG of width×height, written as a user's picture. */
    static File picture(Driver d, String name, int width, int height) throws Exception {
        File file = new File(d.activity.getCacheDir(), name);
        // A fresh `TYPE_INT_RGB` image is all black; only its size matters to the tests.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    static SharedPreferences ui(Driver d) { return d.activity.getSharedPreferences("account-ui", Context.MODE_PRIVATE); }

    static String clip(Driver d) {
        return ((ClipboardManager) d.activity.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void registeringSignsInSyncsTheMapAndOpensThePendingStudio() throws Exception {
        try (Driver d = map()) {
            MainActivity a = d.activity;
            // A favourite saved while signed out must reach the server once the new account signs
            // in, which the last assertion checks.
            a.buildingCard.saveLocalFavorites(List.of("script-house"));
            d.enter("script-house");
            // Entering a studio while signed out stops at the account page first; after the
            // account is made, the page becomes `content`.
            assertEquals("account", a.connected.page);
            d.steps("tap:account-auth-switch|type:login-identifier=mira|type:login-password=secret123|type:account-register-confirm=secret123"
                    + "|type:account-register-invite=aoe0-000-001");
            d.find("account-register-consent").performClick(); // below the screen's edge, where a tap can't reach
            d.steps("tap:login-submit");
            assertEquals("content", a.connected.page);
            assertEquals("mira", a.experience.accountName);
            // The actual status is passed as the message, so a failure shows it.
            assertTrue(a.connected.mapStatus, a.connected.mapStatus.matches("已同步 \\d+ 栋建筑资料"));
            assertEquals("[\"script-house\"]", d.api("/api/aoe/map-account-favorites", "GET", null).getJSONArray("ids").toString());
        }
    }

    @Test
    public void accountHomeShowsTheAccountCopiesTheInviteAndSignsOut() throws Exception {
        try (Driver d = signedIn()) {
            MainActivity a = d.activity;
            // A new account starts with no balance and its own invite code, which the copy buttons
            // put on the clipboard as a bare code and inside a registration link.
            assertEquals("Acme ID   100001", d.text("account-id"));
            assertEquals("0", d.text("account-balance"));
            assertEquals("AOE0000001", d.text("account-invite"));
            d.steps("tap:account-copy-code");
            assertEquals("AOE0000001", clip(d));
            d.steps("tap:account-copy-link");
            assertTrue(clip(d), clip(d).contains("intent=register&invite=AOE0000001"));
            d.steps("tap:account-team");
            // Robolectric records the team page's intent instead of starting another app, so the
            // test can read it back.
            Intent team = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, team.getAction());
            assertTrue(team.getDataString().startsWith("https://portal.example/apps/team-management/"));
            // The name is changed on the server alone, so only the refresh can bring it into the
            // page; it then has to carry over to the map's account name.
            d.api("/api/aoe/auth/profile", "PATCH", new JSONObject().put("displayName", "Mira Lane"));
            d.steps("tap:account-refresh");
            assertTrue(d.shows("Mira Lane"));
            // The wait lets the page finish closing before its host is checked for `GONE`.
            d.steps("tap:account-map|wait:400");
            assertFalse(a.connected.visible);
            assertEquals(View.GONE, a.connected.host.getVisibility());
            assertEquals("Mira Lane", a.experience.accountName);
            // Sign-out asks for confirmation, and the session must end on the server as well as in
            // the app.
            d.steps(ACCOUNT_CARD + "|tap:account-logout|tap:退出登录");
            assertEquals("点击登录", a.experience.accountName);
            assertTrue(d.shows("login-submit"));
            assertFalse(d.api("/api/aoe/auth/session", "GET", null).getBoolean("authenticated"));
        }
    }

    @Test
    public void profileSavesTheNicknameAndTheCroppedAvatar() throws Exception {
        try (Driver d = signedIn()) {
            AccountCenter center = d.activity.connected.accounts;
            File face = picture(d, "face.png", 120, 60);
            d.steps("tap:account-profile|type:account-nickname=  Ｍｉｒａ  |tap:account-avatar-upload|pick:" + face);
            assertEquals("crop", center.section);
            // A drag 40 px right from the canvas centre pans the crop, and a touch 40 px right of
            // the zoom control's centre raises the zoom above 1.
            d.steps("drag:" + at(d, "account-avatar-canvas", 0) + ";" + at(d, "account-avatar-canvas", 40));
            d.steps("touch:" + at(d, "account-avatar-zoom", 40));
            assertTrue(center.cropX > 0);
            assertTrue(center.cropZoom > 1);
            d.steps("tap:account-avatar-confirm");
            assertEquals("Mira", d.activity.experience.accountName);
            String avatar = d.api("/api/aoe/auth/session", "GET", null).getJSONObject("user").getString("avatarUrl");
            assertTrue(avatar.startsWith("data:image/jpeg;base64,"));
            // "data:image/jpeg;base64," is 23 characters long; the 120×60 picture must arrive as a
            // 512×512 square.
            BufferedImage sent = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(avatar.substring(23))));
            assertEquals(512, sent.getWidth());
            assertEquals(512, sent.getHeight());
        }
    }

    @Test
    public void passwordChangeTakesTheNewPassword() throws Exception {
        try (Driver d = signedIn()) {
            d.steps("tap:account-security|type:account-password-current=secret123|type:account-password-next=better456"
                    + "|type:account-password-confirm=better456|tap:account-password-save");
            assertEquals("密码已更新，其他设备的会话已退出。", d.text("account-status"));
            // Signing in through the API with the new password proves the server, not only the
            // app, took it.
            assertTrue(d.api("/api/aoe/auth/login", "POST", new JSONObject().put("identifier", "mira").put("password", "better456"))
                    .getBoolean("authenticated"));
        }
    }

    @Test
    public void preferencesSetTheLanguageAndPrivacyAndAreKept() throws Exception {
        try (Driver d = signedIn()) {
            d.steps("tap:account-preferences|tap:English|tap:account-privacy|tap:account-preferences-save");
            assertTrue(d.shows("Available credits"));
            assertEquals("••••••", d.text("account-balance"));
            assertEquals("en", ui(d).getString("locale", ""));
            assertTrue(ui(d).getBoolean("privacy", false));
            // A second launch builds a new activity, so the language and privacy settings must
            // come back from the stored preferences.
            d.launch(null);
            assertEquals("en", d.activity.connected.accounts.locale);
            assertTrue(d.activity.connected.accounts.privacy);
        }
    }

    @Test
    public void libraryListsWhatTheAccountMadeAndOpensIt() throws Exception {
        try (Driver d = signedIn()) {
            MainActivity a = d.activity;
            ConnectedFlow flow = a.connected;
            d.steps("tap:account-projects");
            assertTrue("a new account's library is empty", d.shows("暂无符合条件的内容。"));
            // Each entry reads the id of the project the named studio page has open at that
            // moment.
            Map<String, Supplier<String>> opened = Map.of("website", () -> flow.website.project.optString("id"),
                    "canvas", () -> flow.canvas.doc.project.optString("id"), "presentation", flow.presentation::projectId, "adcraft", () -> flow.adcraft.projectId);
            Map<String, String> saved = new HashMap<>();
            // Each pair is a building and the steps that make its studio create something;
            // image-lab has no entry in `opened`, so nothing is recorded for it and its image is
            // looked for later under history.
            String[][] studios = {{"web-foundry", "tap:确定|tap:website-template-edit|tap:website-text-1|type:website-text-1=城市网站|wait:600"},
                {"human-studio", "tap:canvas-new|wait:900"}, {"ppt-studio", "type:ppt-topic=季度复盘|wait:700"},
                {"advertising", "tap:ad-new|tap:ad-next|type:ad-field-product=晨光咖啡|wait:900"}, {"image-lab", "type:image-prompt=金色城市|tap:image-send|wait:3100|tap:image-send"}};
            for (String[] studio : studios) {
                // Going back and waiting returns to the map before the next building's card is
                // shown.
                flow.back();
                d.steps("wait:400");
                a.buildingCard.show(studio[0]);
                d.steps("tap:card-enter|" + studio[1]);
                if (opened.containsKey(flow.page)) saved.put(flow.page, opened.get(flow.page).get());
            }
            for (int item = 0; item < 4; item++) {
                flow.back();
                // The page is reopened for every item so that each opening starts from the library
                // list.
                d.steps("wait:400|" + ACCOUNT_CARD + "|tap:account-projects|tap:account-library-open-" + item);
                assertEquals(flow.page, saved.remove(flow.page), opened.get(flow.page).get());
            }
            assertTrue(saved.toString(), saved.isEmpty());
            d.steps("tap:确定");
            flow.back();
            d.steps("wait:400|" + ACCOUNT_CARD + "|tap:account-history");
            // Only the shape of a history label is checked: a kind, a separator, then a timestamp
            // with a trailing space.
            assertTrue(d.texts().toString(), d.texts().stream().anyMatch(text -> text.matches("图片 · \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d ")));
            d.steps("tap:account-library-open-0");
            assertNotNull(((ImageView) d.find("account-preview-image")).getDrawable());
        }
    }

    @Test
    public void topUpSendsTheAmountAndProofAndStaysPendingReview() throws Exception {
        try (Driver d = signedIn()) {
            File proof = picture(d, "proof.png", 30, 40);
            d.steps("tap:account-recharge");
            assertNotNull(((ImageView) d.find("account-recharge-code")).getDrawable());
            d.steps("type:account-recharge-amount=100000000|tap:account-recharge-proof|pick:" + proof);
            assertTrue(d.shows("account-recharge-proof-image"));
            d.steps("tap:account-recharge-submit");
            assertTrue(d.shows("申请已提交，等待管理员核验。"));
            assertTrue(d.shows("申请编号：recharge-user-1-1"));
            // The server answered, so nothing is left uncertain, and the balance stays 0 while the
            // request waits for review.
            assertFalse(d.activity.connected.accounts.rechargeUncertain());
            d.steps("tap:account-recharge-done|tap:account-refresh");
            assertEquals("0", d.text("account-balance"));
        }
    }

    @Test
    public void signInAndRegisterRefuseBadInputWithTheirMessages() throws Exception {
        try (Driver d = map()) {
            d.signUp("mira");
            // Logging out on the server alone means the app's next use of the session is refused.
            d.api("/api/aoe/auth/logout", "POST", new JSONObject());
            d.steps(ACCOUNT_CARD + "|tap:login-submit");
            assertEquals("请输入账号和密码。", d.text("account-status"));
            d.steps("type:login-identifier=mira|type:login-password=secret999|tap:login-submit");
            assertEquals("用户名或密码错误。", d.text("account-status"));
            assertEquals(null, d.activity.connected.user);
            assertTrue(d.shows("login-submit"));
            // Each row breaks one rule: an all-digit name, a password with no digit, mismatched
            // passwords, an eight-character invite, and last a valid form whose consent box is not
            // ticked.
            String[][] cases = {
                {"12345", "secret123", "secret123", "AOE0000001", "用户名需为 3–24 位文字、字母、数字、_ 或 -，且不能全为数字。"},
                {"noor", "abcdefgh", "abcdefgh", "AOE0000001", "密码至少 8 位，需同时包含文字和数字。"},
                {"noor", "secret123", "secret124", "AOE0000001", "两次密码不一致。"},
                {"noor", "secret123", "secret123", "AOE00001", "请输入有效的 10 位邀请码。"},
                {"noor", "secret123", "secret123", "AOE0000001", "请先同意用户协议和隐私政策。"}};
            // The switch to the register form happens once; every case retypes all four fields.
            d.steps("tap:account-auth-switch");
            for (String[] c : cases) {
                d.steps("type:login-identifier=" + c[0] + "|type:login-password=" + c[1] + "|type:account-register-confirm=" + c[2]
                        + "|type:account-register-invite=" + c[3] + "|tap:login-submit");
                assertEquals(c[0] + "/" + c[1] + "/" + c[3], c[4], d.text("account-status"));
            }
            d.find("account-register-consent").performClick();
            // Once consent is ticked, only the server can refuse the taken name, and the user
            // stays signed out.
            d.steps("type:login-identifier=mira|tap:login-submit");
            assertEquals("用户名已被使用。", d.text("account-status"));
            assertEquals("点击登录", d.activity.experience.accountName);
        }
    }

    @Test
    public void profilePasswordAndTopUpRefuseBadInputWithTheirMessages() throws Exception {
        try (Driver d = signedIn()) {
            // Thirty emoji are 60 UTF-16 chars yet are accepted, so the 1–30 limit is not counted
            // in UTF-16 units; blank input is refused like an over-long one.
            String[][] nicknames = {{"   ", "昵称长度应为 1–30 个字符。"}, {"ｍ".repeat(31), "昵称长度应为 1–30 个字符。"}, {"😀".repeat(30), "个人资料已保存。"}};
            for (String[] c : nicknames) {
                d.steps("tap:account-profile|type:account-nickname=" + c[0] + "|tap:account-profile-save");
                assertEquals(c[1], d.text("account-status"));
                // A refused save leaves the form open, so back is tapped before the next case
                // reopens it.
                if (!c[1].startsWith("个人")) d.steps("tap:account-back");
            }
            assertEquals("😀".repeat(30), d.activity.experience.accountName);
            String[][] passwords = {
                {"secret123", "secret123", "secret123", "请输入当前密码和符合要求的不同新密码。"},
                {"secret123", "better456", "better457", "两次新密码不一致。"},
                {"secret999", "better456", "better456", "当前密码不正确。"}};
            d.steps("tap:account-security");
            for (String[] c : passwords) {
                d.steps("type:account-password-current=" + c[0] + "|type:account-password-next=" + c[1]
                        + "|type:account-password-confirm=" + c[2] + "|tap:account-password-save");
                assertEquals(c[3], d.text("account-status"));
            }
            d.steps("tap:account-back|tap:account-recharge");
            // The amounts fall below the range, above it, and in exponent form, which is not a
            // plain integer.
            for (String amount : new String[] {"0", "100000001", "1e3"}) {
                d.steps("type:account-recharge-amount=" + amount + "|tap:account-recharge-submit");
                assertEquals(amount, "请输入 1–100000000 的整数金额。", d.text("account-status"));
            }
            d.steps("type:account-recharge-amount=1|tap:account-recharge-submit");
            // A valid amount with no proof attached is still refused.
            assertEquals("请选择付款凭证。", d.text("account-status"));
        }
    }

    @Test
    public void anUnsettledTopUpBlocksTheNextUntilChecked() throws Exception {
        try (Driver d = signedIn()) {
            AccountCenter center = d.activity.connected.accounts;
            File proof = picture(d, "proof.png", 30, 40);
            String topUp = "tap:account-recharge|type:account-recharge-amount=50|tap:account-recharge-proof|pick:" + proof;
            // A definite refusal (the session ended on the server) drops the marker.
            d.steps(topUp);
            // The server refuses the submit outright, so the key left from before the request is
            // removed.
            d.api("/api/aoe/auth/logout", "POST", new JSONObject());
            d.steps("tap:account-recharge-submit");
            assertFalse(ui(d).contains("pending-recharge:user-1"));
            assertEquals("登录已失效，请重新登录。", d.text("account-status"));
            // An outcome never heard keeps it: the next request waits until the user has checked.
            d.steps("type:login-identifier=mira|type:login-password=secret123|tap:login-submit|" + topUp);
            // With the server stopped no answer arrives, so the key stays stored and the submit
            // button is hidden until the user confirms having checked.
            d.backend.stop();
            d.steps("tap:account-recharge-submit");
            assertEquals(center.requestKey, ui(d).getString("pending-recharge:user-1", ""));
            assertFalse(d.shows("account-recharge-submit"));
            String key = center.requestKey;
            d.steps("tap:account-recharge-resolve|tap:已核对，开始新申请");
            assertFalse(ui(d).contains("pending-recharge:user-1"));
            assertTrue(d.shows("account-recharge-submit"));
            // Confirming clears the stored key and starts the next request under a new key.
            assertFalse(key.equals(center.requestKey));
        }
    }

    @Test
    public void aRequestStillRunningWhenTheCenterIsClearedDoesNotLockIt() throws Exception {
        try (Driver d = signedIn()) {
            AccountCenter center = d.activity.connected.accounts;
            // The result comes back after clear(), as when the signed-in account changes during a request: it is dropped.
            center.run("…", () -> { d.activity.runOnUiThread(center::clear); return "done"; }, value -> center.notice = "applied");
            d.settle();
            assertEquals("", center.notice);
            // The next request runs.
            center.run("…", () -> "done", value -> center.notice = "applied");
            d.settle();
            assertEquals("applied", center.notice);
        }
    }

    /** One event of a gesture on view, fingers given as x,y pairs in the view; index is the finger going up or down. */
    static void touch(View view, int action, int index, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = xy[2 * i];
            at[i].y = xy[2 * i + 1];
        }
        long now = android.os.SystemClock.uptimeMillis();
        // The pointer index goes above the action code, so `ACTION_POINTER_DOWN` (5) with index 1
        // becomes 5 | 1 << 8 = 261.
        MotionEvent event = MotionEvent.obtain(now, now, action | index << MotionEvent.ACTION_POINTER_INDEX_SHIFT, count, ids, at,
                0, 0, 1, 1, 0, 0, android.view.InputDevice.SOURCE_TOUCHSCREEN, 0);
        view.dispatchTouchEvent(event);
        // The event goes back to the pool once it has been dispatched.
        event.recycle();
    }

    @Test
    public void theAvatarCropZoomsUpToThreeTimesAndPansWithoutJumping() throws Exception {
        try (Driver d = signedIn()) {
            AccountCenter center = d.activity.connected.accounts;
            d.steps("tap:account-profile|tap:account-avatar-upload|pick:" + picture(d, "wide.png", 120, 60));
            View crop = d.find("account-avatar-canvas");
            float width = crop.getWidth();
            // The drag runs far past the edge, so `cropX` stops at its limit of 0.5 while the
            // vertical position stays at 0.
            d.steps("drag:" + at(d, "account-avatar-canvas", -100) + ";" + at(d, "account-avatar-canvas", 900));
            assertEquals(0.5f, center.cropX, 1e-4f);
            assertEquals(0f, center.cropY, 1e-4f);
            touch(crop, MotionEvent.ACTION_DOWN, 0, 40, 140);
            touch(crop, MotionEvent.ACTION_POINTER_DOWN, 1, 40, 140, 240, 140);
            // The spread goes 30, 60, 120, 240, 480, so the fingers end 1160 px apart, 5.8 times
            // the first 200, yet the zoom must stop at 3.
            for (float spread = 30; spread < 700; spread *= 2) touch(crop, MotionEvent.ACTION_MOVE, 0, 40 - spread, 140, 240 + spread, 140);
            assertEquals(3f, center.cropZoom, 1e-4f);
            float x = center.cropX;
            // At lift-off the remaining finger is still at 720, where the last move left it, so
            // the pan starts from there and a 10 px move left lowers `cropX` by 10 / `width` with
            // no jump.
            touch(crop, MotionEvent.ACTION_POINTER_UP, 0, -440, 140, 720, 140);
            touch(crop, MotionEvent.ACTION_MOVE, 0, 710, 140);
            assertEquals(x - 10 / width, center.cropX, 1e-4f);
        }
    }
}
