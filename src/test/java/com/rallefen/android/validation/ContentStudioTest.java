/*
 * Robolectric tests that drive the content studio as a user would and then check both the screen
 * and the history stored on the backend. Each end-to-end test opens a Driver, which starts the
 * backend and points the app's client at it. `open` then launches MainActivity, signs up,
 * optionally seeds a history and enters the studio from the map card. The test plays tap, type and
 * key steps and reads results back through the views, `activity.connected` and a fresh GET of the
 * workspace parsed by HistoryDocument. The last three tests exercise `HistoryDocument.parse` and
 * ConnectedFlow's sync and dirty-state guards directly. `offline` briefly changes the shared
 * `aoe.api` system property.
 */
package com.rallefen.android.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.CancellationSignal;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.view.View;
import android.widget.TextView;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.InflaterInputStream;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The content studio: chat, history drawer, conflicts, PDF export, copy, attachments, theme and leaving. */
@RunWith(RobolectricTestRunner.class)
public class ContentStudioTest {
    /**
     * Workspace endpoint: GET returns the whole workspace with `userId` and `documents`, and `put`
     * writes one document by appending `/chat-history`.
     */
    static final String STATE = "/api/apps/content-studio/workspace-state";

    // ---- the jobs ----

    @Test
    public void sendStreamsTheAnswerAndSavesTheHistoryInChatAndWorkMode() throws Exception {
        // The Driver is closed by try-with-resources, which destroys the activity and stops the
        // backend even when an assertion fails.
        try (Driver driver = new Driver()) {
            MainActivity activity = open(driver, null);
            assertTrue(driver.shows("message-welcome"));
            driver.steps("type:content-prompt=写一句口号|tap:content-send");
            assertEquals("写一句口号", driver.text("content-user-text"));
            // The shown answer lacks the `**` markers that the stored body on the line below
            // keeps, so the view renders the markdown rather than showing it raw.
            assertEquals("收到：写一句口号\n\n这是一段示例回复。", driver.text("content-answer"));
            HistoryDocument saved = stored(activity);
            // Starting from no history, a single send leaves the stored revision at 2, and the
            // second send below leaves it at 4. Each send here therefore advances it by two.
            assertEquals(2, saved.revision);
            // The flow's in-memory revision must match the server's, or the next save would be
            // sent against a stale revision.
            assertEquals(2, activity.connected.revision);
            JSONArray messages = saved.find(saved.history.getString("activeSessionId")).getJSONArray("messages");
            assertEquals("user:写一句口号:done|assistant:**收到**：写一句口号\n\n这是一段示例回复。:done", summary(messages));

            // Work mode searches first; Enter sends.
            driver.steps("tap:content-mode-work|type:content-prompt=新品发布会|key:ENTER");
            // The work-mode answer names the two sources it drew on, which distinguishes it from
            // the chat-mode reply above.
            assertEquals("收到：新品发布会\n\n参考了 2 条资料。", driver.text("content-answer"));
            assertEquals(4, stored(activity).revision);
        }
    }

    @Test
    public void drawerSearchesSelectsRenamesDeletesReloadsAndTakesNewerRevisionsInTheBackground() throws Exception {
        try (Driver driver = new Driver()) {
            // The seed is written at revision 0, so the stored revision is 1 before the studio
            // loads it, and `s1` is the active session.
            MainActivity activity = open(driver, history(session("s1", "春季新品文案", 2), session("s2", "年终总结", 1)).put("activeSessionId", "s1"));
            assertEquals("春季新品文案", title(driver));
            // The search text matches only `s2`'s title, so `s1`'s row must drop out of the
            // drawer.
            driver.steps("tap:content-navigation|type:content-search=年终");
            assertFalse(driver.shows("content-history-s1"));
            driver.tap("content-history-s2");
            assertEquals("年终总结", title(driver));

            // Tapping a history row closes the drawer, so `drawer` reopens it before each drawer
            // action.
            drawer(driver);
            // A long click opens the rename dialog. Its field is found by the current title it
            // shows, and `保存` confirms the new text.
            driver.find("content-history-s2").performLongClick();
            driver.settle();
            ((TextView) driver.find("年终总结")).setText("年终复盘");
            driver.tap("保存");
            drawer(driver);
            driver.steps("tap:content-delete-s1|tap:删除");
            HistoryDocument saved = stored(activity);
            // Seed at 0 becomes 1, the rename makes 2 and the delete makes 3, leaving only the
            // renamed session.
            assertEquals(3, saved.revision);
            assertEquals("[年终复盘]", titles(saved.history));

            drawer(driver);
            driver.tap("drawer-new");
            // A new conversation shows the placeholder title and the welcome message, and the
            // assertions further down show it is not stored.
            assertEquals("开始一段新的对话", title(driver));
            assertTrue(driver.shows("message-welcome"));

            saved.history.getJSONArray("sessions").put(session("s3", "网页端新对话", 3));
            // Simulates another device: the PUT carries the revision that writer last saw (3), and
            // the server then holds 4.
            put(activity, 3, saved.history);
            drawer(driver);
            // The reload button pulls the stored history at once, so the other device's `s3`
            // appears without waiting.
            driver.tap("content-reload");
            drawer(driver);
            assertTrue(driver.shows("content-history-s3"));

            saved.history.getJSONArray("sessions").put(session("s4", "平板上的对话", 4));
            put(activity, 4, saved.history);
            // The scrim closes the drawer, and 400 ms of frames let its animation finish before
            // the clock is advanced.
            driver.steps("tap:content-drawer-scrim|wait:400");
            // Advancing the main looper clock by 15 seconds lets the studio's background refresh
            // run without any tap. The put at 4 has left the server at 5, which the flow must
            // adopt.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
            driver.settle();
            assertEquals(5, activity.connected.revision);
            assertEquals("[年终复盘, 网页端新对话, 平板上的对话]", titles(activity.connected.history));
        }
    }

    @Test
    public void aConflictKeepsTheLocalSessionAsACopyAndAFailedSaveIsRetried() throws Exception {
        try (Driver driver = new Driver()) {
            MainActivity activity = open(driver, null);
            driver.steps("type:content-prompt=第一版|tap:content-send");
            // After the first send the server holds revision 2, as in the first test.
            HistoryDocument elsewhere = stored(activity);
            JSONObject theirs = elsewhere.history.getJSONArray("sessions").getJSONObject(0).put("title", "网页端改过");
            // The rename is written at 2, so the server moves to 3 while the app still believes 2,
            // and the next save conflicts.
            put(activity, 2, elsewhere.history);

            driver.steps("type:content-prompt=第二版|tap:content-send");
            // On a conflicting save the button offers to keep the local content as a new
            // conversation instead of overwriting the other device's change.
            assertEquals("保留本机内容为新对话", driver.text("content-save"));
            driver.tap("content-save");
            HistoryDocument merged = stored(activity);
            assertEquals(4, merged.revision);
            // The other device's title survives, and the local session is kept as a copy titled
            // with the ` · 副本` suffix.
            assertEquals("[网页端改过, 第一版 · 副本]", titles(merged.history));
            JSONObject copy = merged.find(merged.history.getString("activeSessionId"));
            // The copy gets a fresh id, so it cannot collide with the session the other device
            // changed.
            assertFalse(copy.getString("id").equals(theirs.getString("id")));
            assertTrue(summary(copy.getJSONArray("messages")).endsWith("|user:第二版:done"));

            // The send happens while the network is down, so the save fails and the button
            // switches to retry.
            offline(driver, "type:content-prompt=第三版|tap:content-send");
            assertEquals("重试保存记录", driver.text("content-save"));
            // `offline` restored the base in its finally block, so the retry reaches the backend
            // and moves the revision from 4 to 5.
            driver.tap("content-save");
            HistoryDocument retried = stored(activity);
            assertEquals(5, retried.revision);
            assertTrue(summary(retried.find(copy.getString("id")).getJSONArray("messages")).endsWith("|user:第三版:done"));
            // Once the retry succeeds, the save button leaves the screen.
            assertFalse(driver.shows("content-save"));
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = {HostServices.Print.class, HostServices.Pdf.class})
    public void exportPrintsTheConversationAsPdfPages() throws Exception {
        try (Driver driver = new Driver()) {
            open(driver, null);
            StringBuilder lines = new StringBuilder("季度总结");
            // Thirty extra lines make the conversation long enough to force at least two A4 pages.
            for (int line = 1; line <= 30; line++) lines.append("\n第 ").append(line).append(" 行");
            driver.steps("type:content-prompt=" + lines + "|tap:content-send|tap:content-export");
            PrintDocumentAdapter adapter = HostServices.Print.adapter;
            PrintDocumentInfo[] info = new PrintDocumentInfo[1];
            // Layout is given A4 media, and the callback stores the result in a one-element array
            // because the anonymous class cannot assign a local.
            adapter.onLayout(null, new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build(), new CancellationSignal(),
                    new PrintDocumentAdapter.LayoutResultCallback() {
                        @Override public void onLayoutFinished(PrintDocumentInfo done, boolean changed) { info[0] = done; }
                    }, null);
            int count = info[0].getPageCount();
            assertTrue("pages: " + count, count >= 2);

            List<int[]> pages = write(adapter, PageRange.ALL_PAGES);
            assertEquals(count, pages.size());
            // Box values are {left, top, right, bottom} in pixels of a 595 × 842 page. Ink must
            // start at least 40 from the left and 50 from the top, and end by 555 across and 770
            // down.
            for (int[] ink : pages) assertTrue("ink inside the margins: " + java.util.Arrays.toString(ink), ink[0] >= 40 && ink[1] >= 50 && ink[2] <= 555 && ink[3] <= 770);
            // Asking only for the first page must yield exactly one page image.
            assertEquals(1, write(adapter, new PageRange(1, 1)).size());
        }
    }

    @Test
    public void copyPutsTheMessageOnTheClipboard() throws Exception {
        try (Driver driver = new Driver()) {
            MainActivity activity = open(driver, null);
            driver.steps("type:content-prompt=写一句口号|tap:content-send");
            // Message 1 is the assistant's answer, and its copy button's tag ends with that
            // message's id.
            driver.tap("content-copy-" + activity.connected.current.getJSONArray("messages").getJSONObject(1).getString("id"));
            ClipData clip = activity.getSystemService(ClipboardManager.class).getPrimaryClip();
            assertEquals("AOE 文案", clip.getDescription().getLabel().toString());
            // The clipboard receives the stored body with its markdown markers, not the rendered
            // text on screen.
            assertEquals("**收到**：写一句口号\n\n这是一段示例回复。", clip.getItemAt(0).getText().toString());
            assertEquals("已复制", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void attachedFileNamesTravelWithThePromptAndThePillClearsThem() throws Exception {
        try (Driver driver = new Driver()) {
            MainActivity activity = open(driver, null);
            pick(driver, 2);
            // The pill joins the picked names with ` · ` and ends with `  ×`, which marks that a
            // tap clears them.
            assertEquals("f1.txt · f2.txt  ×", driver.text("content-attachments"));
            driver.tap("content-attachments");
            assertFalse(driver.shows("content-attachments"));
            pick(driver, 5);
            // Five names and then nine picked give only eight in the body below (f1–f5, then
            // f1–f3), so attachments are capped at eight and the later pick fills only the
            // remaining room.
            pick(driver, 9);
            driver.steps("type:content-prompt=总结附件|tap:content-send");
            assertEquals("总结附件\n\n附件名称（未读取文件内容）：f1.txt、f2.txt、f3.txt、f4.txt、f5.txt、f1.txt、f2.txt、f3.txt",
                    activity.connected.current.getJSONArray("messages").getJSONObject(0).getString("body"));
            // Sending consumes the attachments, so the pill disappears.
            assertFalse(driver.shows("content-attachments"));
        }
    }

    @Test
    public void themePersistsAndTheDrawerAndTheLandscapeNoticeLeadBackToTheMap() throws Exception {
        try (Driver driver = new Driver()) {
            MainActivity activity = open(driver, null);
            driver.tap("content-theme");
            // The dark choice is saved in the `content-ui` preferences, so it outlives the screen.
            assertTrue(activity.getSharedPreferences("content-ui", Activity.MODE_PRIVATE).getBoolean("dark", false));
            assertEquals(-15724016, ((ColorDrawable) activity.connected.host.getBackground()).getColor());

            // The drawer's back entry returns to the map, and the 300 ms wait lets the studio's
            // exit finish before its host is checked.
            driver.steps("tap:content-navigation|tap:drawer-back|wait:300");
            assertEquals(View.GONE, activity.connected.host.getVisibility());
            driver.enter("script-house");
            assertEquals(View.VISIBLE, activity.connected.host.getVisibility());
            // In landscape the studio shows a portrait-required notice, and the theme colour
            // asserted next survives the configuration change.
            driver.steps("rotate");
            assertEquals("请竖屏使用", driver.text("content-portrait-required"));
            assertEquals(-15724016, ((ColorDrawable) activity.connected.host.getBackground()).getColor());
            // The notice's button also returns to the map, and the flow then reports itself not
            // visible.
            driver.steps("tap:content-rotate-back|wait:300");
            assertEquals(View.GONE, activity.connected.host.getVisibility());
            assertFalse(activity.connected.visible);
        }
    }

    // ---- the rules the jobs rest on ----

    @Test
    public void historyDocumentTakesOnlyTheOwnersWellFormedHistory() throws Exception {
        JSONObject good = history(session("a", "A", 1), session("b", "B", 2)).put("activeSessionId", "b");
        // Parsing takes the revision from the single chat-history document and `find` looks a
        // session up by id, returning null for an unknown id.
        HistoryDocument parsed = HistoryDocument.parse(workspace("u1", document(7, good.toString())), "u1");
        assertEquals(7, parsed.revision);
        assertEquals("B", parsed.find("b").getString("title"));
        assertNull(parsed.find("c"));
        // A null value parses as an empty history with the document's revision. A workspace with
        // no document parses as revision 0.
        HistoryDocument empty = HistoryDocument.parse(workspace("u1", document(3, null)), "u1");
        assertEquals(3, empty.revision);
        assertEquals(0, empty.history.getJSONArray("sessions").length());
        assertEquals(0, HistoryDocument.parse(workspace("u1"), "u1").revision);

        // Each refused case breaks one rule. They are, in order: another owner, another app id,
        // two documents, a negative revision, a value that is not a JSON object, duplicate session
        // ids, an empty session id and a session lacking its other fields.
        JSONObject[] refused = {
                workspace("u2", document(1, good.toString())),
                workspace("u1", document(1, good.toString())).put("appId", "image-studio"),
                workspace("u1", document(1, "{}"), document(2, "{}")),
                workspace("u1", document(-1, "{}")),
                workspace("u1", document(1, "[]")),
                workspace("u1", document(1, history(session("a", "A", 1), session("a", "A2", 2)).toString())),
                workspace("u1", document(1, history(session("", "A", 1)).toString())),
                workspace("u1", document(1, history(new JSONObject().put("id", "a")).toString())),
        };
        for (JSONObject workspace : refused) assertThrows(workspace.toString(), JSONException.class, () -> HistoryDocument.parse(workspace, "u1"));
        // An empty owner is refused even when the workspace's user id matches it.
        assertThrows(JSONException.class, () -> HistoryDocument.parse(workspace("", document(1, "{}")), ""));
    }

    @Test
    public void backgroundSyncAppliesOnlyANewerRevisionAndKeepsTheOpenSession() throws Exception {
        try (Driver driver = new Driver()) {
            MainActivity activity = open(driver, history(session("s1", "一", 2), session("s2", "二", 1)).put("activeSessionId", "s1"));
            ConnectedFlow flow = activity.connected;
            String owner = flow.api.owner;
            JSONObject[] served = {null};
            // Replacing `historyReader` lets the test hand the flow any workspace on each refresh
            // without touching the backend.
            flow.historyReader = () -> served[0];
            // The seed put at 0 left the flow at revision 1, so revisions 0 and 1 are not newer
            // and must change nothing.
            for (int revision : new int[]{0, 1}) {
                served[0] = workspace(owner, document(revision, history(session("x", "旧", 9)).toString()));
                flow.refreshHistory();
                driver.settle();
                assertEquals("[一, 二]", titles(flow.history));
            }
            // Revision 2 is newer and is applied. The flow keeps its open session `s1` even though
            // the served active id is `s2`, and it shows `s1`'s updated title.
            served[0] = workspace(owner, document(2, history(session("s2", "二", 1), session("s1", "一（新）", 3)).put("activeSessionId", "s2").toString()));
            flow.refreshHistory();
            driver.settle();
            assertEquals(2, flow.revision);
            assertEquals("s1", flow.current.getString("id"));
            assertEquals("一（新）", title(driver));

            // When a newer revision no longer contains the open session, the flow drops it and
            // says it was deleted on another device.
            served[0] = workspace(owner, document(3, history(session("s2", "二", 1)).toString()));
            flow.refreshHistory();
            driver.settle();
            assertNull(flow.current);
            assertTrue(flow.statusText.startsWith("这段对话已在其他设备删除"));
        }
    }

    @Test
    public void unsavedHistoryHoldsBackSendingSwitchingAndEditing() throws Exception {
        try (Driver driver = new Driver()) {
            MainActivity activity = open(driver, history(session("s1", "一", 2), session("s2", "二", 1)).put("activeSessionId", "s1"));
            ConnectedFlow flow = activity.connected;
            // A prompt of only spaces is refused with a status message, and nothing is sent.
            driver.steps("type:content-prompt=   |tap:content-send");
            assertEquals("先写下你需要的文案。", flow.statusText);
            // The offline send leaves unsaved history, marked by `dirty`.
            offline(driver, "type:content-prompt=草稿|tap:content-send");
            assertTrue(flow.dirty);
            // While dirty, a new send, a session switch, a new conversation and a rename are all
            // refused. Each would build on history the server has not yet accepted.
            driver.steps("type:content-prompt=再来一次|tap:content-send");
            assertEquals("上次记录尚未保存，请先重试保存，避免重复生成。", flow.statusText);
            drawer(driver);
            driver.tap("content-history-s2");
            assertEquals("s1", flow.current.getString("id"));
            assertEquals("请先保存当前记录。", flow.statusText);
            driver.tap("drawer-new");
            assertEquals("s1", flow.current.getString("id"));
            flow.editHistory(flow.history.getJSONArray("sessions").getJSONObject(1), "改名", false);
            driver.settle();
            HistoryDocument saved = stored(activity);
            // Nothing was saved after the seed, so the stored document is still revision 1 with
            // the original titles.
            assertEquals(1, saved.revision);
            assertEquals("[一, 二]", titles(saved.history));
        }
    }

    // ---- helpers ----

    /** On the map, signed in with the app's own client (history seeded when given), the studio opened by the card. */
    static MainActivity open(Driver driver, JSONObject seed) throws Exception {
        // Launching without saved state makes this a fresh start, and the settle inside `launch`
        // lets the activity finish its start-up work first.
        MainActivity activity = driver.launch(null);
        // Before sign-up the story state is set to chapter 5 with drawing complete, so the map
        // opens with the script-house building selectable.
        activity.experience.state.chapter = 5;
        activity.experience.state.drawingComplete = true;
        driver.signUp("writer");
        // The seed is written before the studio opens, so the studio's first load already sees it.
        if (seed != null) put(activity, 0, seed);
        driver.enter("script-house");
        assertEquals("content", activity.connected.page);
        return activity;
    }

    static void drawer(Driver driver) {
        // Taps the navigation button only when the drawer is closed, so calling this twice never
        // closes it again.
        if (!driver.activity.connected.contentView.drawerOpen) driver.tap("content-navigation");
    }

    /** Another device writes the history over the same session. */
    static void put(MainActivity activity, int revision, JSONObject history) throws Exception {
        // The history travels as a JSON string inside `value`, and `revision` is the one the
        // writer last saw. Each successful put leaves the server one higher.
        new ApiClient(activity).json(STATE + "/chat-history", "PUT", new JSONObject().put("revision", revision).put("value", history.toString()));
    }

    static HistoryDocument stored(MainActivity activity) throws Exception {
        ApiClient api = new ApiClient(activity);
        JSONObject workspace = api.json(STATE, "GET", null);
        // Parsing with the workspace's own user id makes the owner check pass for whoever is
        // signed in.
        return HistoryDocument.parse(workspace, workspace.getString("userId"));
    }

    static JSONObject history(JSONObject... sessions) throws JSONException {
        return new JSONObject().put("sessions", new JSONArray(List.of(sessions)));
    }

    static JSONObject session(String id, String title, long updatedAt) throws JSONException {
        // Each seeded session holds one finished user message whose body is the title and whose id
        // is the session id plus `-m`.
        return new JSONObject().put("id", id).put("title", title).put("createdAt", 1).put("updatedAt", updatedAt).put("messages", new JSONArray()
                .put(new JSONObject().put("id", id + "-m").put("role", "user").put("body", title).put("time", "09:00").put("state", "done")));
    }

    static JSONObject workspace(String user, JSONObject... documents) throws JSONException {
        return new JSONObject().put("userId", user).put("appId", "content-studio").put("documents", new JSONArray(List.of(documents)));
    }

    static JSONObject document(int revision, String value) throws JSONException {
        // A null value is stored as JSONObject.NULL, so the `value` key stays present and parses
        // as an empty history.
        return new JSONObject().put("resource", "chat-history").put("revision", revision).put("value", value == null ? JSONObject.NULL : value);
    }

    static String titles(JSONObject history) throws JSONException {
        List<String> titles = new ArrayList<>();
        JSONArray sessions = history.getJSONArray("sessions");
        for (int index = 0; index < sessions.length(); index++) titles.add(sessions.getJSONObject(index).getString("title"));
        // Titles keep array order and print in List form, for example `[年终复盘]`.
        return titles.toString();
    }

    static String summary(JSONArray messages) throws JSONException {
        List<String> out = new ArrayList<>();
        for (int index = 0; index < messages.length(); index++) {
            JSONObject message = messages.getJSONObject(index);
            // Each message becomes role:body:state, joined by `|`, so a suffix check can test the
            // last message.
            out.add(message.getString("role") + ":" + message.getString("body") + ":" + message.getString("state"));
        }
        return String.join("|", out);
    }

    /** The conversation title (hidden on this short screen, so read from its view). */
    static String title(Driver driver) { return driver.activity.connected.contentView.title.getText().toString(); }

    /** Plays the steps while the network is down (the base points at a closed port). */
    static void offline(Driver driver, String steps) throws IOException {
        String base = System.getProperty("aoe.api");
        // Port 0 asks the system for a free port. Closing the socket at once leaves that port with
        // nothing listening, so each request fails to connect.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("aoe.api", "http://127.0.0.1:" + closed.getLocalPort());
        }
        try {
            driver.steps(steps);
        } finally {
            // Restoring the base in finally keeps later steps online even when a step throws.
            System.setProperty("aoe.api", base);
        }
    }

    /** Taps attach and answers the picker with count documents f1.txt…. */
    static void pick(Driver driver, int count) {
        driver.tap("content-attach");
        ShadowActivity shadow = shadowOf(driver.activity);
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        // The picker must be an open-document request for result code 2104 that allows several
        // files.
        assertEquals(2104, request.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.getAction());
        assertTrue(request.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        ClipData clip = null;
        for (int index = 1; index <= count; index++) {
            // Each name becomes a content Uri served by Driver's Documents provider. The first
            // item creates the ClipData and every later one is appended.
            ClipData.Item item = new ClipData.Item(driver.picked(new File("f" + index + ".txt")));
            if (clip == null) clip = new ClipData("picked", new String[]{"text/plain"}, item);
            else clip.addItem(item);
        }
        Intent result = new Intent();
        result.setClipData(clip);
        shadow.receiveResult(request.intent, Activity.RESULT_OK, result);
        driver.settle();
    }

    /** Writes the pages through the adapter into a file and reads the PDF back: each page's box {left, top, right, bottom} of dark pixels. */
    static List<int[]> write(PrintDocumentAdapter adapter, PageRange range) throws Exception {
        File file = File.createTempFile("content", ".pdf");
        boolean[] finished = {false};
        // The descriptor is opened read-write on a temp file, and try-with-resources closes it
        // before the file is read back.
        try (ParcelFileDescriptor out = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE)) {
            adapter.onWrite(new PageRange[]{range}, out, new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {
                @Override public void onWriteFinished(PageRange[] pages) { finished[0] = true; }
            });
        }
        // Checked right after `onWrite` returns, so the adapter must finish writing synchronously.
        assertTrue(finished[0]);
        // ISO-8859-1 maps every byte to one char and back, so the compressed image data survives
        // the trip through a String.
        String pdf = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        file.delete();
        assertTrue(pdf.startsWith("%PDF-1.4"));
        List<int[]> pages = new ArrayList<>();
        // Matches each page's inline 595 × 842 image header. The compressed gray pixels begin
        // right after its `ID` line.
        Matcher image = Pattern.compile("BI /W 595 /H 842 [^\\n]* ID\n").matcher(pdf);
        while (image.find()) {
            // Inflates one byte per pixel, row by row, reading at most one full page.
            byte[] gray = new InflaterInputStream(new ByteArrayInputStream(pdf.substring(image.end()).getBytes(StandardCharsets.ISO_8859_1))).readNBytes(595 * 842);
            int[] box = {595, 842, -1, -1};
            // Pixels darker than 128 count as ink. Index `at` gives x = at % 595 and y = at / 595,
            // so at = 1230 is x 40, y 2.
            for (int at = 0; at < gray.length; at++) if ((gray[at] & 0xff) < 128) {
                box[0] = Math.min(box[0], at % 595); box[1] = Math.min(box[1], at / 595); box[2] = Math.max(box[2], at % 595); box[3] = Math.max(box[3], at / 595);
            }
            // The right edge stays at its starting value of -1 when no pixel is dark, which marks
            // a blank page.
            assertTrue("a page without text", box[2] >= 0);
            pages.add(box);
        }
        // Splitting on the page-object pattern yields one more piece than there are matches, so
        // this checks one A4 page object per image found.
        assertEquals(pages.size(), pdf.split("/Type /Page /Parent 2 0 R /MediaBox \\[0 0 595 842]").length - 1);
        return pages;
    }
}
