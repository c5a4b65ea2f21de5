/*
 * Robolectric tests drive the quick-video screen end to end through Driver, checking both what the
 * page shows and what the server stores. open launches the app, optionally signs up, enters the
 * card and calms. steps plays pipe-separated Driver steps, calming after each, so every assertion
 * sees a settled render tree. node and tag look up nodes in the runtime's rendered tree by id and
 * map them to view tags, while confirm, answer and cancelPick settle dialogs and picker results
 * that the page's logic thread waits on. Robolectric's shadow toast, dialog and activity state,
 * and the aoe.api system property, are shared across a test.
 */
package com.rallefen.android.validation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Quick Video: the video-works card's screen, its script in the engine and the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ShortVideoTest {
    /**
     * SAMPLE is the bundled example video, compared byte for byte or by size with saved and played
     * files. DEMO is a bundled picture, copied under other names whenever a test needs a file to
     * pick.
     */
    static final Path SAMPLE = Path.of("src/main/assets/short-video/sample.mp4"), DEMO = Path.of("src/main/assets/short-video/reference-demos/food.png");

    /** The app launched, the account registered on the server (when named), the screen opened from the card. */
    static Driver open(String user) throws Exception {
        // The caller owns the returned Driver and closes it with try-with-resources.
        Driver d = new Driver();
        d.launch(null);
        // With a null user nobody signs up, so the page opens signed out.
        if (user != null) d.signUp(user);
        d.enter("video-works");
        // Calming before returning means the first render is in place when the test starts
        // asserting.
        calm(d);
        return d;
    }

    /** Plays the steps as Driver.steps does, each followed by calm. */
    static Driver steps(Driver d, String steps) {
        // The split pattern escapes the pipe because a bare pipe is regex alternation, so no
        // single step's text can contain a pipe.
        for (String step : steps.split("\\|")) {
            d.steps(step);
            calm(d);
        }
        return d;
    }

    /**
     * Settles until the main looper, the page's engine thread and its workers are idle at once: on a loaded machine a
     * post to a thread can wait longer than Driver.settle's quiet spell.
     */
    static void calm(Driver d) {
        // The loop is capped at 100 rounds; if the four queues are never idle together, it returns
        // after the last settle and the caller asserts against whatever state exists.
        for (int i = 0; i < 100; i++) {
            d.settle();
            ShortVideoRuntime runtime = sv(d).runtime;
            // The cast requires runtime.network to be a ThreadPoolExecutor, since only that type
            // exposes the active count and queue checked below.
            java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) runtime.network;
            // All four conditions are checked in one pass because finishing work on one thread can
            // post new work to another.
            if (shadowOf(Looper.getMainLooper()).isIdle() && runtime.logic.getLooper().getQueue().isIdle()
                    && pool.getActiveCount() == 0 && pool.getQueue().isEmpty()) return;
        }
    }

    /**
     * Reads the server's list directly, independent of what the page has rendered.
     */
    static JSONArray videos(Driver d) throws Exception { return d.api("/api/apps/quick-video/videos", "GET", null).getJSONArray("videos"); }

    static ShortVideo sv(Driver d) { return d.activity.connected.shortVideo; }

    /** The rendered node whose id attribute is id. */
    static JSONObject node(Driver d, String id) { return ShortVideoView.findAttr(sv(d).runtime.tree.optJSONObject("root"), "id", id); }

    /**
     * A missing id makes node return null and throws here; optInt falls back to 0 when the node
     * has no numeric id.
     */
    static String tag(Driver d, String id) { return "short-video-node-" + node(d, id).optInt("id"); }

    /**
     * Holds across the whole test until ShadowToast.reset, so a stale toast can still match.
     */
    static String toast() { return ShadowToast.getTextOfLatestToast(); }

    /** A file in the cache, where the picker's provider finds it. */
    static File file(Driver d, String name, Path from) throws Exception {
        // REPLACE_EXISTING lets a test reuse a name, as the notes and picture copies do, without
        // failing on an existing file.
        File file = new File(d.activity.getCacheDir(), name);
        Files.copy(from, file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        return file;
    }

    /** The node's view, scrolled onto the screen as a user scrolls to it. */
    static View reveal(Driver d, String id) {
        // The rectangle is in the view's own coordinates, and true asks for an immediate scroll
        // with no animation.
        View view = d.find(tag(d, id));
        view.requestRectangleOnScreen(new android.graphics.Rect(0, 0, view.getWidth(), view.getHeight()), true);
        calm(d);
        return view;
    }

    /** A point of the view on the screen: its left + fx of its width, its middle. */
    static String at(View view, float fx) {
        // Example: a view at (10, 200) with width 100, height 40 and fx 0.99 gives "109.0,220.0".
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return (at[0] + view.getWidth() * fx) + "," + (at[1] + view.getHeight() / 2f);
    }

    /** Generates a video from the create page and lets the polling timer finish it. */
    static void generate(Driver d, String prompt) throws Exception {
        // Two 2000 ms waits let the polling timer advance the job twice; the draft test sees 50%
        // after the first wait and the finished toast after the second.
        steps(d, "tap:创作");
        steps(d, "type:" + tag(d, "qv-prompt") + "=" + prompt + "|tap:生成视频|wait:2000|wait:2000");
    }

    /** Taps a button whose script asks the host to confirm; the logic thread waits on the dialog, so this does not settle. */
    static AlertDialog confirm(Driver d, String button) throws Exception {
        // The click is not settled because calm never sees the logic thread idle while it blocks
        // on the dialog.
        d.find(button).performClick();
        // Up to 500 rounds, each advancing 16 ms of main-looper time and sleeping 10 ms of real
        // time so the logic thread can post the dialog.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing()) return dialog;
            Thread.sleep(10);
        }
        throw new AssertionError("no confirmation");
    }

    static void cancelPick(Driver d) {
        // Answers the pending picker with a cancel, which the page must still handle.
        d.play("cancel");
        calm(d);
    }

    /** A finished video of the account, made on another device. */
    static JSONObject seed(Driver d, String prompt) throws Exception {
        // Posts through a separate ApiClient rather than through the page, so the page learns of
        // the video only when it reloads its list.
        JSONObject video = new ApiClient(d.activity).request("/api/apps/quick-video/videos", "POST", new JSONObject().put("prompt", prompt)
                .put("ratio", "9:16").put("duration", 8), "seed-" + prompt).getJSONObject("video");
        // The helper relies on two reads of the video to bring it to the finished state its doc
        // comment promises.
        for (int i = 0; i < 2; i++) d.api("/api/apps/quick-video/videos/" + video.getString("id"), "GET", null);
        return video;
    }

    static void reopen(Driver d) {
        // Shows the screen again directly, skipping the card.
        d.activity.connected.showShortVideo();
        calm(d);
    }

    @Test
    public void signedOutUsersSignInFromThePageAndComeBackToIt() throws Exception {
        try (Driver d = new Driver()) {
            d.launch(null);
            d.signUp("mira");
            // Logging out after signing up leaves an account that exists but no session, so the
            // page opens signed out.
            d.api("/api/aoe/auth/logout", "POST", new JSONObject());
            d.enter("video-works");
            calm(d);
            assertEquals("short-video", d.activity.connected.page);
            assertTrue(d.shows("登录后即可生成视频"));
            // Generating while signed out routes to the account page, and a successful login
            // brings the user back to this screen.
            steps(d, "tap:创作|tap:生成视频");
            assertEquals("account", d.activity.connected.page);
            steps(d, "type:login-identifier=mira|type:login-password=secret123|tap:login-submit");
            assertEquals("short-video", d.activity.connected.page);
            // user-1 is the id the server gave this account.
            assertEquals("user-1", d.activity.connected.api.owner);
            assertTrue(d.shows("你好，mira。选一个模板，几分钟做出短视频。"));
        }
    }

    @Test
    public void pageInputReachesTheScriptAndTheIndicatorFollowsTheFinger() throws Exception {
        try (Driver d = open("mira")) {
            steps(d, "tap:创作");
            steps(d, "type:" + tag(d, "qv-prompt") + "=雨夜霓虹街道");
            // The counter reads 6 because the typed prompt has six characters.
            assertTrue(d.shows("6/500"));
            reveal(d, "qv-music");
            steps(d, "tap:" + tag(d, "qv-music"));
            assertTrue(d.shows("自动配乐：关"));
            ((Spinner) d.find(tag(d, "qv-ratio"))).setSelection(1);
            steps(d, "wait:50");
            assertEquals("16:9", node(d, "qv-ratio").getString("value"));
            // A touch at 99% of the slider's width lands at its top end, 15 seconds.
            steps(d, "touch:" + at(reveal(d, "qv-duration"), 0.99f));
            assertTrue(d.shows("时长 15 秒"));
            // Starting a job is what brings the draggable background indicator onto the page.
            steps(d, "tap:生成视频");
            View dot = d.find(tag(d, "videoBackgroundIndicator"));
            int[] before = new int[2], after = new int[2];
            dot.getLocationInWindow(before);
            String[] xy = at(dot, 0.5f).split(",");
            float x = Float.parseFloat(xy[0]), y = Float.parseFloat(xy[1]);
            // The drag is in two 50 px steps, and the dot must move by the full 100 px on each
            // axis; the path staying #create shows a drag is not taken as a tap.
            steps(d, "drag:" + x + "," + y + ";" + (x - 50) + "," + (y - 50) + ";" + (x - 100) + "," + (y - 100));
            dot.getLocationInWindow(after);
            assertArrayEquals(new int[] {before[0] - 100, before[1] - 100}, after);
            assertEquals("#create", sv(d).path);
            // A plain touch on the dot, by contrast, opens the history.
            steps(d, "touch:" + at(dot, 0.5f));
            assertEquals("#history", sv(d).path);
        }
    }

    @Test
    public void backClosesTheDetailAndTheConfirmWalksBackToTheMapAndLinksLeaveThePage() throws Exception {
        try (Driver d = open("mira")) {
            seed(d, "海边日落");
            steps(d, "tap:创作|tap:历史|tap:查看");
            assertTrue(d.shows("视频详情"));
            steps(d, "back");
            assertFalse(d.shows("视频详情"));
            // A touch at that point closes the open detail just as back does.
            steps(d, "tap:查看|touch:4,460");
            assertFalse(d.shows("视频详情"));
            steps(d, "back");
            assertEquals("#create", sv(d).path);
            AlertDialog ask = confirm(d, "清空");
            // Back while the confirm dialog is showing dismisses it and leaves the path unchanged.
            d.activity.onBackPressed();
            calm(d);
            assertFalse(ask.isShowing());
            assertEquals("#create", sv(d).path);
            steps(d, "back");
            assertEquals("#template", sv(d).path);
            // Back from #template leaves the page; the 400 ms wait covers the host hiding it.
            steps(d, "back|wait:400");
            assertFalse(d.activity.connected.visible);

            reopen(d);
            steps(d, "tap:帮助中心");
            Intent browser = shadowOf(d.activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            // The help link becomes a view intent for the browser, while the contact link below
            // can only show a toast.
            assertEquals("https://portal.example/help/quick-video", browser.getDataString());
            steps(d, "tap:联系客服");
            assertEquals("无法打开此链接", toast());
            steps(d, "tap:画布");
            // Page links can switch the host to another page, such as the canvas.
            assertEquals("canvas", d.activity.connected.page);
            reopen(d);
            steps(d, "tap:地图|wait:400");
            assertFalse(d.activity.connected.visible);
        }
    }

    @Test
    public void aHiddenDialogOpensNoOverlayAndAnAnchorInTheFixedLayerLeavesThePageAsItIs() throws Exception {
        try (Driver d = open(null)) {
            ShortVideoView view = sv(d).view;
            // Renders a hand-written tree: a dialog hidden by display none and a fixed bar holding
            // an anchor target.
            view.render(new JSONObject("{path:'#template',root:{id:1,type:'div',children:["
                    + "{id:2,type:'div',attrs:{role:'dialog'},style:{display:'none'},children:[{id:3,type:'#text',text:'已隐藏'}]},"
                    + "{id:4,type:'div',attrs:{id:'bar'},style:{position:'fixed'},children:[{id:5,type:'#text',text:'固定栏'}]}]}}"));
            view.anchor("bar");
            // Plain settle suffices because render and anchor run on the main thread here.
            d.settle();
            // A dialog that is not displayed must not raise the overlay.
            assertEquals(View.GONE, view.overlay.getVisibility());
            assertTrue(d.shows("固定栏"));
        }
    }

    @Test
    public void pickedPicturesAndVideosBecomeReferencesAndACancelledPickIsStillAnswered() throws Exception {
        try (Driver d = open("mira")) {
            steps(d, "tap:创作|tap:添加参考素材");
            ShadowActivity.IntentForResult picker = shadowOf(d.activity).peekNextStartedActivityForResult();
            // Picking uses request code 2121, a document intent with multiple selection and the
            // five allowed MIME types.
            assertEquals(2121, picker.requestCode);
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
            assertTrue(picker.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
            assertArrayEquals(new String[] {"image/jpeg", "image/png", "image/webp", "video/mp4", "video/quicktime"},
                    picker.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
            // The button label changes while the picker is open.
            assertTrue(d.shows("正在选择…"));
            steps(d, "pick:" + file(d, "photo.png", DEMO));
            assertTrue(d.shows("photo.png · 0.1 KB"));
            assertTrue(d.shows("参考素材（1/12）"));
            steps(d, "tap:添加参考素材");
            cancelPick(d);
            // After a cancelled pick the label is restored and a toast explains that nothing
            // readable was chosen.
            assertTrue(d.shows("添加参考素材"));
            assertEquals("未选择可读取的图片或视频", toast());
        }
    }

    @Test
    public void generatingSendsTheBundledAndPickedReferencesAsRead() throws Exception {
        try (Driver d = open("mira")) {
            File photo = file(d, "photo.png", DEMO);
            // Tapping the city template fills the prompt and adds a bundled reference ahead of the
            // picked one.
            steps(d, "tap:城市夜景|tap:添加参考素材|pick:" + photo + "|tap:生成视频");
            JSONArray sent = videos(d).getJSONObject(0).getJSONArray("references");
            // References are sent in order, bundled first, with name, type and size taken from the
            // actual files.
            assertEquals(new JSONObject().put("name", "城市夜景.png").put("type", "image/png")
                    .put("size", Files.size(Path.of("src/main/assets/short-video/reference-demos/city.png"))).toString(), sent.getJSONObject(0).toString());
            assertEquals(new JSONObject().put("name", "photo.png").put("type", "image/png").put("size", photo.length()).toString(),
                    sent.getJSONObject(1).toString());
            assertEquals("黄昏到夜晚的城市天际线延时，灯光逐渐亮起", videos(d).getJSONObject(0).getString("prompt"));
        }
    }

    @Test
    public void aFinishedVideoIsSavedWhereTheUserChooses() throws Exception {
        try (Driver d = open("mira")) {
            generate(d, "海边/日落");
            steps(d, "tap:保存视频");
            ShadowActivity.IntentForResult save = shadowOf(d.activity).peekNextStartedActivityForResult();
            assertEquals(2122, save.requestCode);
            assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.intent.getAction());
            // The slash in the prompt becomes an underscore in the suggested file name; saving
            // uses request code 2122.
            assertEquals("海边_日落.mp4", save.intent.getStringExtra(Intent.EXTRA_TITLE));
            File out = new File(d.activity.getCacheDir(), "saved.mp4");
            steps(d, "save:" + out);
            assertArrayEquals(Files.readAllBytes(SAMPLE), Files.readAllBytes(out.toPath()));
            assertEquals("视频已保存", toast());
        }
    }

    @Test
    public void aFinishedVideoPlaysFullScreenAndItsControlsReachThePage() throws Exception {
        try (Driver d = open("mira")) {
            generate(d, "海边日落");
            // The media state in the render tree reflects the play and mute taps.
            steps(d, "tap:▶|tap:静音");
            JSONObject media = ShortVideoView.findAttr(sv(d).runtime.tree.getJSONObject("root"), "src", "/api/aoe/video/qv-1/output/0").getJSONObject("media");
            assertFalse(media.getBoolean("paused"));
            assertTrue(media.getBoolean("muted"));
            steps(d, "tap:全屏播放");
            android.app.Dialog dialog = ShadowDialog.getLatestDialog();
            // Full-screen playback uses a temporary copy with SAMPLE's size, and closing the
            // dialog deletes that copy.
            File played = new File(Shadow.<HostVideoView>extract(sv(d).fullVideo).getVideoPath());
            assertTrue(played.getName().matches("quick-video-play-.+\\.mp4"));
            assertEquals(Files.size(SAMPLE), played.length());
            steps(d, "tap:×");
            assertFalse(dialog.isShowing());
            assertFalse(played.exists());
        }
    }

    @Test
    public void theDraftIsKeptPerAccountAndConfirmNoticeClipboardAndTimersServeThePage() throws Exception {
        try (Driver d = open("mira")) {
            steps(d, "tap:创作");
            steps(d, "type:" + tag(d, "qv-prompt") + "=午后咖啡馆");
            // Relaunching the app keeps the draft for the same account.
            d.launch(null);
            reopen(d);
            steps(d, "tap:创作");
            assertEquals("午后咖啡馆", node(d, "qv-prompt").getString("value"));
            d.api("/api/aoe/auth/logout", "POST", new JSONObject());
            d.signUp("noor");
            d.launch(null);
            reopen(d);
            steps(d, "tap:创作");
            // A different account starts with an empty draft.
            assertEquals("", node(d, "qv-prompt").getString("value"));

            steps(d, "type:" + tag(d, "qv-prompt") + "=夜市");
            // Confirming clear with the positive button empties the prompt.
            confirm(d, "清空").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            calm(d);
            assertEquals("", node(d, "qv-prompt").getString("value"));
            steps(d, "type:" + tag(d, "qv-prompt") + "=夜市烟火|tap:生成视频");
            assertEquals("已开始生成，完成后会通知你", toast());
            steps(d, "wait:2000");
            assertTrue(d.shows("正在生成：50%"));
            steps(d, "wait:2000");
            assertEquals("视频已生成", toast());
            steps(d, "tap:历史|tap:查看|tap:复制提示词");
            ClipboardManager clipboard = (ClipboardManager) d.activity.getSystemService(Context.CLIPBOARD_SERVICE);
            // The clipboard entry carries the label Demo Quick Video and the prompt text.
            assertEquals("Demo Quick Video", clipboard.getPrimaryClip().getDescription().getLabel().toString());
            assertEquals("夜市烟火", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
            assertEquals("提示词已复制", toast());
        }
    }

    @Test
    public void aSessionThatCannotBeReachedOffersARetry() throws Exception {
        try (Driver d = new Driver()) {
            d.launch(null);
            // Points the API at an unreachable port so the page fails to load; the property is
            // restored before the retry so the retry can reach the server.
            System.setProperty("aoe.api", "http://127.0.0.1:1");
            d.enter("video-works");
            calm(d);
            System.setProperty("aoe.api", d.backend.base());
            steps(d, "tap:页面未能完成加载，点击重试");
            assertTrue(d.shows("登录后即可生成视频"));
        }
    }

    @Test
    public void picksKeepAllowedTypesUpTo32MiBEachAndTwelveInAll() throws Exception {
        try (Driver d = open("mira")) {
            steps(d, "tap:城市夜景|tap:添加参考素材");
            File notes = file(d, "notes.txt", DEMO), big = new File(d.activity.getCacheDir(), "big.mp4");
            // setLength creates a file of 33554433 bytes, one byte over 32 MiB, without writing
            // any data.
            try (java.io.RandomAccessFile sparse = new java.io.RandomAccessFile(big, "rw")) { sparse.setLength((32 << 20) + 1); }
            // The clip holds 13 items: a text file with an unaccepted type, the oversized video
            // and 11 pictures.
            ClipData clip = ClipData.newRawUri("", d.picked(notes));
            clip.addItem(new ClipData.Item(d.picked(big)));
            for (int i = 1; i <= 11; i++) clip.addItem(new ClipData.Item(d.picked(file(d, "p" + i + ".png", DEMO))));
            Intent many = new Intent();
            many.setClipData(clip);
            answer(d, many);
            assertEquals("单个素材不能超过 32 MB", toast());
            // With the template's reference the count stops at 11 of 12, and p11 is not among the
            // kept items.
            assertTrue(d.shows("参考素材（11/12）"));
            assertFalse(d.shows("p11.png · 0.1 KB"));
            steps(d, "tap:添加参考素材");
            ClipData two = ClipData.newRawUri("", d.picked(file(d, "q1.png", DEMO)));
            two.addItem(new ClipData.Item(d.picked(file(d, "q2.png", DEMO))));
            Intent more = new Intent();
            more.setClipData(two);
            answer(d, more);
            // Two more picks exceed the limit of 12, so a toast explains the cap and the count
            // shows 12/12.
            assertEquals("最多添加 12 个参考素材", toast());
            assertTrue(d.shows("参考素材（12/12）"));
            steps(d, "tap:添加参考素材");
            // At the limit, tapping add launches no picker.
            assertEquals(null, shadowOf(d.activity).getNextStartedActivityForResult());
        }
    }

    @Test
    public void savesTheBundledExampleAPickedVideoOrTheCopyReadForUploadAndNothingWhenCancelled() throws Exception {
        try (Driver d = open("mira")) {
            File out = new File(d.activity.getCacheDir(), "example.mp4"), picked = new File(d.activity.getCacheDir(), "picked.mp4"),
                    copy = new File(d.activity.getCacheDir(), "copy.mp4"), clip = new File(d.activity.getCacheDir(), "clip.mp4");
            steps(d, "tap:保存示例");
            assertEquals("示例视频.mp4", shadowOf(d.activity).peekNextStartedActivityForResult().intent.getStringExtra(Intent.EXTRA_TITLE));
            steps(d, "save:" + out);
            assertArrayEquals(Files.readAllBytes(SAMPLE), Files.readAllBytes(out.toPath()));
            Files.write(clip.toPath(), "a picked clip".getBytes());
            // Saving a picked reference writes that picked file's own bytes.
            steps(d, "tap:创作|tap:添加参考素材|pick:" + clip + "|tap:保存|save:" + picked);
            assertEquals("a picked clip", Files.readString(picked.toPath()));
            steps(d, "type:" + tag(d, "qv-prompt") + "=剪辑|tap:生成视频|tap:保存");
            // The generated video's save reads the copy that was uploaded, held in downloadBytes
            // until the save finishes.
            assertArrayEquals("a picked clip".getBytes(), sv(d).downloadBytes);
            steps(d, "save:" + copy);
            assertEquals("a picked clip", Files.readString(copy.toPath()));
            assertEquals("视频已保存", toast());
            // Resetting the toast count lets the cancelled save prove it shows no toast.
            ShadowToast.reset();
            steps(d, "tap:保存");
            d.play("cancel");
            calm(d);
            assertEquals(0, ShadowToast.shownToastCount());
            // Cancelling the save also clears the held bytes.
            assertEquals(null, sv(d).downloadBytes);
        }
    }

    @Test
    public void pausingStopsPollingAndResumingPollsAtOnce() throws Exception {
        try (Driver d = open("mira")) {
            steps(d, "tap:创作");
            steps(d, "type:" + tag(d, "qv-prompt") + "=晨跑|tap:生成视频");
            // While paused, no polling happens, so after four seconds the job is still queued.
            d.controller.pause();
            steps(d, "wait:4000");
            assertEquals("queued", videos(d).getJSONObject(0).getString("status"));
            d.controller.resume();
            // Resuming polls at once, so calm alone is enough to see the job running, with no
            // wait.
            calm(d);
            assertEquals("running", videos(d).getJSONObject(0).getString("status"));
        }
    }

    @Test
    public void fullScreenPlaysTheBundledExampleAndTellsWhenAVideoIsGone() throws Exception {
        try (Driver d = open("mira")) {
            steps(d, "tap:全屏观看");
            // Full-screen viewing of the example plays a copy of SAMPLE.
            assertEquals(Files.size(SAMPLE), new File(Shadow.<HostVideoView>extract(sv(d).fullVideo).getVideoPath()).length());
            steps(d, "tap:×");
            String id = seed(d, "海边日落").getString("id");
            steps(d, "tap:历史|tap:查看");
            // Deleting the video on the server before playing it makes the page fail to play it
            // and show its retry toast.
            d.api("/api/apps/quick-video/videos/" + id, "DELETE", null);
            steps(d, "tap:全屏播放");
            assertEquals("视频暂时无法播放，请重试", toast());
        }
    }

    @Test
    public void deletingAVideoAsksFirstAndAVideoInTheMakingLetsTheNextOneStart() throws Exception {
        try (Driver d = open("mira")) {
            steps(d, "tap:创作");
            steps(d, "type:" + tag(d, "qv-prompt") + "=海边日落|tap:生成视频|tap:历史|tap:查看");
            // The negative button cancels, so the video stays on the server.
            confirm(d, "删除").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            calm(d);
            assertEquals(1, videos(d).length());
            confirm(d, "删除").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            calm(d);
            assertEquals(0, videos(d).length());
            assertEquals("视频已删除", toast());
            assertTrue(d.shows("还没有视频"));
            // Once the only job is deleted, the indicator node is gone and generating can start
            // again.
            assertEquals(null, node(d, "videoBackgroundIndicator"));
            steps(d, "tap:创作|tap:生成视频");
            assertEquals("已开始生成，完成后会通知你", toast());
        }
    }

    @Test
    public void theGalleryTakesThreeColumnsOnAWideViewport() throws Exception {
        try (Driver d = open("mira")) {
            assertTrue(sv(d).runtime.tree.toString().contains("repeat(2, minmax(0, 1fr))"));
            // Rotating widens the viewport, and the grid style in the serialized tree changes from
            // two columns to three.
            steps(d, "rotate");
            assertTrue(sv(d).runtime.tree.toString().contains("repeat(3, minmax(0, 1fr))"));
        }
    }

    static void answer(Driver d, Intent result) {
        ShadowActivity shadow = shadowOf(d.activity);
        // Takes the pending result request, which consumes it and throws if none is pending, then
        // delivers RESULT_OK with the given data.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
        calm(d);
    }
}
