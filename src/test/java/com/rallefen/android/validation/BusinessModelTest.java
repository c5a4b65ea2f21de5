/*
 * Robolectric tests that drive the business model workbench the way a user would, through the
 * Driver: launch, sign up, enter the mlm-lab card, then run step strings. Assertions read from
 * three places. The first is the texts on screen. The second is the JSON tree the workbench script
 * last rendered (bm(d).tree), searched with node, tag and field. The third is the server, reached
 * through a separate ApiClient. Controls are found by tags of the form "mlm-" plus a tree node's
 * id. driver() makes settle also wait for the workbench's session check and pooled requests, and
 * lab() chains launch, sign-up and entry for most tests.
 */
package com.rallefen.android.validation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.VideoView;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The business model workbench's jobs, entered from the mlm-lab card against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BusinessModelTest {
    /**
     * API is the prefix of the project endpoints. The escaped strings are button labels that steps
     * tap by text or that texts() is searched for, compared exactly as written.
     */
    static final String API = "/api/apps/business-model", LIST = "\u2039 \u9879\u76ee\u5217\u8868", DISMISS = "\u53d6\u6d88",
            PREVIEW = "\u4fdd\u5b58\u5e76\u751f\u6210\u514d\u8d39\u9884\u89c8", RETURN = "\u8fd4\u56de\u914d\u7f6e";

    @Test
    public void signedOutTheCardAsksForTheAccountThenTheWorkbenchOpens() throws Exception {
        try (Driver d = driver()) {
            d.launch(null);
            d.signUp("modeler");
            // Logging out through a separate client ends the session on the server only, so the
            // app still believes it is signed in when the card is tapped.
            new ApiClient(d.activity).json("/api/aoe/auth/logout", "POST", new JSONObject());
            d.enter("mlm-lab");
            ConnectedFlow flow = d.activity.connected;
            assertEquals("account", flow.page);
            assertEquals("business-model", flow.pending);
            d.steps("type:login-identifier=modeler|type:login-password=secret123|tap:login-submit");
            assertEquals("business-model", flow.page);
            assertTrue(flow.businessModel.started);
            // tag() turns the node that shows the name and the empty-list hint into its view tag,
            // and each text line is prefixed with that tag in brackets.
            assertTrue(d.texts().containsAll(java.util.List.of("[" + tag(d, "a", "modeler") + "] modeler",
                    "[" + tag(d, "p", "还没有项目") + "] 还没有项目，先新建一个。")));
        }
    }

    @Test
    public void clicksEditsChecksSelectsDatesKeysDetailsAndLabelsReachTheScript() throws Exception {
        try (Driver d = lab("builder")) {
            create(d, "社区团购");
            String name = field(d, "项目名称", "input");
            d.steps("type:" + name + "=社区团购二期");
            assertEquals("社区团购二期", ((EditText) d.find(name)).getText().toString());
            assertTrue(node(bm(d).tree, "h2", "社区团购二期") != null);

            ((Spinner) d.find(field(d, "行业", "select"))).setSelection(2, false);
            d.settle();
            assertEquals("教育", props(node(node(bm(d).tree, "label", "行业"), "select", "")).getString("value"));

            d.tap(field(d, "启动日期", "input"));
            DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
            // DatePickerDialog months are zero-based, so (2025, 2, 15) is the 15th of March and
            // the field shows 2025-03-15.
            picker.updateDate(2025, 2, 15);
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            d.settle();
            assertEquals("2025-03-15", ((EditText) d.find(field(d, "启动日期", "input"))).getText().toString());

            assertFalse(d.texts().toString().contains("每人按客单价消费一次"));
            d.steps("tap:怎样测算？");
            assertTrue(d.texts().toString().contains("每人按客单价消费一次"));

            // ENTER moves the builder to the next step, which is where the commission-levels field
            // appears.
            d.steps("key:ENTER");
            assertTrue(d.texts().toString().contains("佣金层级"));
            // Tapping the label, not the box, must toggle the checkbox, and checking it reveals
            // the bonus-pool ratio field.
            d.tap(tag(d, "label", "团队奖金池"));
            assertTrue(((CheckBox) d.find(field(d, "团队奖金池", "input"))).isChecked());
            assertTrue(d.texts().toString().contains("奖金池比例"));
            ((Spinner) d.find(field(d, "佣金层级", "select"))).setSelection(2, false);
            // The 900 ms wait lets the debounced autosave run, so the server's copy below holds
            // all four edits.
            d.steps("wait:900");
            assertTrue(d.texts().toString().contains("第 3 级佣金"));
            JSONObject saved = projects(d).getJSONObject(0), config = saved.getJSONObject("config");
            assertEquals("社区团购二期", saved.getString("name"));
            assertEquals("教育 2025-03-15 true 3", config.getString("industry") + " " + config.getString("start") + " "
                    + config.getBoolean("bonus") + " " + config.getInt("levels"));
        }
    }

    @Test
    public void timersSaveFormatsShowAndNavigationLeadsToTheIdentityAccountBrowserAndMap() throws Exception {
        try (Driver d = lab("planner")) {
            create(d, "社区团购");
            // At 500 ms the project is still at revision 1. After another 400 ms the new name is
            // on the server, so the autosave fires somewhere between 500 and 900 ms after the last
            // edit.
            d.steps("type:" + field(d, "项目名称", "input") + "=社区团购A|wait:500");
            assertEquals(1, projects(d).getJSONObject(0).getInt("revision"));
            d.steps("wait:400");
            assertEquals("社区团购A", projects(d).getJSONObject(0).getString("name"));
            d.steps("tap:3 测算结果");
            // The message argument prints every text on failure, which makes a mismatch in the
            // computed total readable.
            assertTrue(d.texts().toString(), d.texts().toString().contains("累计销售额 ¥168,752.00 6 个月"));
            d.steps("tap:" + LIST);
            // The save just happened, so the list shows today's date. The pattern M月d日 does not
            // zero-pad, which gives 3月5日 rather than 03月05日.
            String today = new SimpleDateFormat("M月d日", Locale.SIMPLIFIED_CHINESE).format(new Date());
            assertTrue(d.texts().toString().contains("更新于 " + today + "    ·    第 2 版"));

            ConnectedFlow flow = d.activity.connected;
            d.steps("tap:planner");
            assertTrue(d.texts().toString().contains("当前账户"));
            d.steps("tap:" + DISMISS + "|tap:使用说明 ↗");
            // The help link must leave the app as an ACTION_VIEW intent to the browser rather than
            // open inside the workbench.
            Intent browser = shadowOf(d.activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals("https://portal.example/docs/business-model", browser.getDataString());
            // A pause and resume must restart the script engine. engineEpoch rising shows that a
            // new engine replaced the old one.
            int engine = flow.businessModel.engineEpoch;
            d.controller.pause().resume();
            d.settle();
            assertTrue(flow.businessModel.started);
            assertTrue(flow.businessModel.engineEpoch > engine);
            // After a server-side logout, going back to the map closes the flow, and entering the
            // card again must ask for the account.
            new ApiClient(d.activity).json("/api/aoe/auth/logout", "POST", new JSONObject());
            d.steps("tap:‹ 地图");
            assertFalse(flow.visible);
            d.enter("mlm-lab");
            assertEquals("account", flow.page);
            assertEquals("business-model", flow.pending);
        }
    }

    @Test
    public void backClosesTheAssistantAndModalsStepsBackThroughTheScreensThenReturnsToTheMap() throws Exception {
        try (Driver d = lab("walker")) {
            ConnectedFlow flow = d.activity.connected;
            d.steps("tap:✦ 模型助手");
            assertTrue(d.texts().toString().contains("问问佣金"));
            d.steps("back");
            assertFalse(d.texts().toString().contains("问问佣金"));
            d.steps("tap:新建项目|back");
            assertNull(node(bm(d).tree, "h2", "新建项目"));
            create(d, "回退");
            d.steps("tap:3 测算结果|tap:" + PREVIEW);
            assertTrue(d.texts().toString().contains(RETURN));
            d.steps("back");
            assertTrue(d.texts().toString().contains(PREVIEW));
            d.steps("back");
            assertTrue(d.texts().toString().contains("回退"));
            assertTrue(flow.visible);
            d.steps("back");
            assertFalse(flow.visible);
        }
    }

    @Test
    public void theEntryVideoIsCopiedToTheCacheAndPlaysInItsNode() throws Exception {
        try (Driver d = lab("viewer")) {
            d.steps("tap:观看介绍");
            File copy = new File(d.activity.getCacheDir(), "mlm-entry.mp4");
            try (var asset = d.activity.getAssets().open("business-model/entry.mp4")) {
                assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(copy.toPath()));
            }
            VideoView video = (VideoView) d.find(tag(d, "video", ""));
            assertTrue(video.isPlaying());
            // The player is sized 16:9 from its width, so a 320-pixel-wide view must be 180 pixels
            // high.
            assertEquals(video.getWidth() * 9 / 16, video.getHeight());
            // After 4100 ms the video node has left the tree. Dismissing a second playback must
            // also remove it.
            d.steps("wait:4100");
            assertNull(node(bm(d).tree, "video", ""));
            d.steps("tap:观看介绍|tap:" + DISMISS);
            assertNull(node(bm(d).tree, "video", ""));
        }
    }

    @Test
    public void signingOutClearsTheEngineAndAnotherAccountStartsAfresh() throws Exception {
        try (Driver d = driver()) {
            d.launch(null);
            // Sign-up order assigns account ids: "second" becomes user-1 and "first" user-2, which
            // the owner and preference checks below depend on.
            d.signUp("second");
            d.signUp("first");
            d.enter("mlm-lab");
            d.steps("tap:✦ 模型助手");
            d.steps("type:" + tag(d, "textarea", "") + "=怎么定价？");
            ((EditText) d.find(tag(d, "textarea", ""))).onEditorAction(EditorInfo.IME_ACTION_SEND);
            d.settle();
            assertTrue(d.texts().toString().contains("「怎么定价？」：先新建一个项目"));
            BusinessModel bm = bm(d);
            d.steps("back|tap:‹ 地图");
            d.enter("personal-center");
            d.steps("tap:account-logout");
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            d.settle();
            assertFalse(bm.started);
            assertNull(bm.js);
            assertTrue(bm.view.entries.isEmpty());

            d.steps("type:login-identifier=second|type:login-password=secret123|tap:login-submit");
            d.enter("mlm-lab");
            assertEquals("user-1", bm.owner);
            d.steps("tap:✦ 模型助手");
            assertTrue(d.texts().toString().contains("问问佣金"));
            // The first account's chat is still stored under its own preference file, keyed by the
            // hash of its owner id, after the other account has signed in.
            assertTrue(d.activity.getSharedPreferences("mlm-settings-" + "user-2".hashCode(), 0).contains("chat"));

            // Launching a new activity must end the old workbench's logic thread within five
            // seconds and release its script.
            d.launch(null);
            bm.logicThread.join(5000);
            assertFalse(bm.logicThread.isAlive());
            assertNull(bm.js);
        }
    }

    @Test
    public void theScriptsEchoedSequenceLetsItSetAFieldAndReleasesADraggedLauncherWhereItWasKept() throws Exception {
        try (Driver d = lab("dragger")) {
            d.steps("tap:✦ 模型助手");
            d.steps("type:" + tag(d, "textarea", "") + "=层级多少合适？");
            EditText input = (EditText) d.find(tag(d, "textarea", ""));
            d.steps("key:ENTER");
            assertEquals("", input.getText().toString());
            d.steps("back|wait:500");

            View launcher = d.find(tag(d, "button", "模型助手"));
            int[] at = new int[2];
            launcher.getLocationOnScreen(at);
            // The drag starts at the launcher's centre on screen and passes through two points.
            // The total offset is (-80, -120) pixels.
            float x = at[0] + launcher.getWidth() / 2f, y = at[1] + launcher.getHeight() / 2f;
            FrameLayout.LayoutParams place = (FrameLayout.LayoutParams) launcher.getLayoutParams();
            int left = place.leftMargin, top = place.topMargin;
            d.steps("drag:" + x + "," + y + ";" + (x - 40) + "," + (y - 60) + ";" + (x - 80) + "," + (y - 120));
            place = (FrameLayout.LayoutParams) launcher.getLayoutParams();
            // Translation goes back to zero on release, so the margins alone must carry the move:
            // each drops by exactly 80 and 120.
            assertEquals(0f, launcher.getTranslationX(), 0);
            assertEquals(left - 80, place.leftMargin);
            assertEquals(top - 120, place.topMargin);
            // The stored value is a JSON object of the new left and top margins, under the current
            // owner's preference file.
            assertEquals(new JSONObject().put("left", left - 80).put("top", top - 120).toString(),
                    d.activity.getSharedPreferences("mlm-settings-" + bm(d).owner.hashCode(), 0).getString("launcher", ""));
        }
    }

    @Test
    public void aStoppedAnswerAFailedListAStaleSaveAndAnEndedSessionEachEndAsTheUserExpects() throws Exception {
        try (Driver d = lab("keeper")) {
            BusinessModel bm = bm(d);
            d.steps("tap:✦ 模型助手");
            d.steps("type:" + tag(d, "textarea", "") + "=会亏吗？");
            // The question is sent while this thread holds the backend's monitor, so the answer is
            // held back. The stop button can then be tapped while the reply is pending, and
            // until() pumps frames because settle would wait on the held request.
            synchronized (d.backend) {
                ((EditText) d.find(tag(d, "textarea", ""))).onEditorAction(EditorInfo.IME_ACTION_SEND);
                until(() -> node(bm.tree, "button", "停止") != null);
                d.tap(d.find("停止"));
                until(() -> d.texts().toString().contains("已停止回答。"));
            }
            d.settle();
            // Once stopped, the late answer must not be shown.
            assertFalse(d.texts().toString().contains("「会亏吗？」"));
            d.steps("back");

            // Port 1 on the loopback address refuses connections, so the refresh fails with the
            // network message. The property is restored before the reload succeeds.
            System.setProperty("aoe.api", "http://127.0.0.1:1");
            d.steps("tap:刷新");
            assertTrue(d.texts().toString().contains("网络不可用，请检查网络连接。"));
            System.setProperty("aoe.api", d.backend.base());
            d.steps("tap:重新加载");
            assertTrue(d.texts().toString().contains("还没有项目"));

            create(d, "旧版");
            JSONObject project = projects(d).getJSONObject(0);
            // A rename from another client bumps the server's revision, so the app's next save of
            // this project is stale.
            new ApiClient(d.activity).json(API + "/projects/" + project.getString("id"), "PUT", new JSONObject()
                    .put("project", project.put("name", "新版")));
            d.steps("tap:2 奖励规则");
            // The conflicting save makes the app load the server's version. The typed 299 is
            // discarded and the field shows the stored 199 again, alongside the new name.
            d.steps("type:" + field(d, "客单价", "input") + "=299|wait:900");
            assertTrue(d.texts().toString().contains("项目已在其他设备更新，已载入最新版本。"));
            assertTrue(node(bm.tree, "h2", "新版") != null);
            assertEquals("199", ((EditText) d.find(field(d, "客单价", "input"))).getText().toString());

            // When the session ends on the server, the next tap must send the flow to the account
            // page with the workbench pending and stop the engine.
            new ApiClient(d.activity).json("/api/aoe/auth/logout", "POST", new JSONObject());
            d.steps("tap:" + LIST);
            assertEquals("account", d.activity.connected.page);
            assertEquals("business-model", d.activity.connected.pending);
            assertFalse(bm.started);
        }
    }

    @Test
    public void theBuilderRefusesAPayoutOverHalfAndThePreviewFollowsTheModel() throws Exception {
        try (Driver d = lab("ruler")) {
            create(d, "分润");
            d.steps("tap:2 奖励规则");
            d.steps("type:" + field(d, "第 1 级佣金", "input") + "=45");
            assertTrue(d.texts().toString().contains("佣金与奖金池合计不能超过销售额的 50%。"));
            d.steps("tap:" + PREVIEW);
            assertTrue(d.texts().toString().contains(PREVIEW));
            d.steps("type:" + field(d, "第 1 级佣金", "input") + "=30|tap:" + PREVIEW);
            assertTrue(projects(d).getJSONObject(0).getBoolean("preview"));
            // The preview's net income and the level figure checked next come from the same model
            // as the builder.
            assertTrue(d.texts().toString().contains("净收入 ¥101,251.20"));
            d.steps("tap:层级");
            assertTrue(d.texts().toString().contains("¥16,875.20"));
            d.steps("tap:设置");
            d.steps("tap:" + tag(d, "button", "开启团队奖金池") + "|wait:900");
            assertTrue(projects(d).getJSONObject(0).getJSONObject("config").getBoolean("bonus"));
            d.steps("tap:收起");
            assertTrue(bm(d).view.runtimeCollapsed);
            // Collapsing the runtime panel is stored per owner as the string "true".
            assertEquals("true", d.activity.getSharedPreferences("mlm-settings-" + bm(d).owner.hashCode(), 0).getString("collapsed", ""));
        }
    }

    @Test
    public void leavingTheWorkbenchGivesTheHostItsColourBackEachTime() throws Exception {
        try (Driver d = lab("painter")) {
            ConnectedFlow flow = d.activity.connected;
            for (int round = 0; round < 2; round++) {
                // Between visits another screen paints the host in place, as the website's sign-in check does.
                if (round > 0) {
                    // Repaints the host directly, as a different screen does, before the card is
                    // entered again.
                    flow.begin("", "");
                    d.enter("mlm-lab");
                }
                assertEquals(0xfff5f6f3, ((ColorDrawable) flow.host.getBackground()).getColor());
                flow.open("home");
                assertEquals(0xff102019, ((ColorDrawable) flow.host.getBackground()).getColor());
            }
        }
    }

    /** A driver that also waits for the workbench's session check and for the requests its pool holds. */
    static Driver driver() {
        // The activity-null check lets this predicate run before launch. Afterwards settle keeps
        // waiting while the workbench is loading or its network pool still holds requests.
        Driver d = new Driver();
        d.busyWhile.add(() -> d.activity != null && (bm(d).loading || !bm(d).network.isEmpty()));
        return d;
    }

    static Driver lab(String user) throws Exception {
        Driver d = driver();
        d.launch(null);
        d.signUp(user);
        d.enter("mlm-lab");
        return d;
    }

    static void create(Driver d, String name) {
        // Opens the modal, names the project and confirms it, leaving the new project open in the
        // builder.
        d.steps("tap:新建项目");
        d.steps("type:" + field(d, "项目名称", "input") + "=" + name + "|tap:创建");
    }

    static BusinessModel bm(Driver d) { return d.activity.connected.businessModel; }

    static JSONArray projects(Driver d) throws Exception {
        // Reads the projects from the server, not from the app's memory, so the checks see what
        // was really saved.
        return new ApiClient(d.activity).json(API + "/projects", "GET", null).getJSONArray("projects");
    }

    /** The first node of type (any when empty), depth-first in the last tree, whose text or aria-label holds text. */
    static JSONObject node(JSONObject node, String type, String text) {
        if (node == null) return null;
        // An empty text matches any node, because every string contains "", so the type alone
        // decides. Matching looks at the node's whole text including its children, or at its
        // aria-label.
        if ((type.isEmpty() || type.equals(node.optString("type")))
                && (plain(node).contains(text) || props(node).optString("aria-label").contains(text))) return node;
        // The search goes depth-first in child order and returns the first match, so a parent that
        // matches hides its children.
        JSONArray children = node.optJSONArray("children");
        for (int i = 0; children != null && i < children.length(); i++) {
            JSONObject found = node(children.optJSONObject(i), type, text);
            if (found != null) return found;
        }
        return null;
    }

    static String plain(JSONObject node) {
        // A node's text is its own text followed by all of its descendants' text in order. A label
        // therefore contains the text of the controls inside it.
        StringBuilder text = new StringBuilder(node.optString("text"));
        JSONArray children = node.optJSONArray("children");
        for (int i = 0; children != null && i < children.length(); i++) text.append(plain(children.optJSONObject(i)));
        return text.toString();
    }

    static JSONObject props(JSONObject node) { return node.optJSONObject("props"); }

    /**
     * Controls are found by the tag "mlm-" plus the tree id of the first matching node.
     */
    static String tag(Driver d, String type, String text) { return "mlm-" + node(bm(d).tree, type, text).optInt("id"); }

    /** The tag of the control of type inside the label that holds text. */
    static String field(Driver d, String label, String type) {
        // The inner search starts at the label, so it returns the first control of that type
        // within that label, not one elsewhere in the tree.
        return "mlm-" + node(node(bm(d).tree, "label", label), type, "").optInt("id");
    }

    /** Waits for what the logic thread brings while the server holds an answer. */
    static void until(BooleanSupplier done) throws InterruptedException {
        // Polls every 20 ms of real time so the logic thread can run, and advances the main looper
        // 16 ms per round so its posts are delivered. After ten seconds without the condition, the
        // test fails.
        for (long end = System.currentTimeMillis() + 10_000; !done.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
        }
    }
}
