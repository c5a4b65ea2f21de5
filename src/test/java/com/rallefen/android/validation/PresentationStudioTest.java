/*
 * Robolectric tests drive the presentation studio end to end through a Driver. The Driver launches
 * the activity, signs up an account, enters the studio from its card, then runs scripted steps
 * such as tap, type, wait, pick, save, cancel, touch, drag and back. Assertions read the
 * PresentationStudio's screen, content, notice and dirty, conflict and busy flags, together with
 * the projects the server lists for the account. Some tests hold the backend's monitor so a
 * request stays unanswered while buttons are pressed, and release it before d.settle() lets the
 * answer arrive.
 */
package com.rallefen.android.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The presentation studio's jobs, entered from the ppt-studio card against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PresentationStudioTest {
    @Test
    public void libraryNewAutosaveRefreshRecoverAndSave() throws Exception {
        try (Driver d = studio()) {
            PresentationStudio ps = d.activity.connected.presentation;
            // With no projects listed, the studio opens on the brief screen instead of the
            // library.
            assertEquals("an account without projects starts a new one", "brief", ps.screen);
            // Typing alone writes a local draft file under the project id, but nothing has reached
            // the server yet.
            d.steps("type:ppt-topic=季度复盘");
            File draft = ps.draftFile(ps.projectId());
            assertTrue(draft.exists());
            assertEquals(0, projects(d).length());
            // After 650 ms the autosave has run: the draft file is deleted and the server holds
            // the first save at revision 1.
            d.steps("wait:650");
            assertFalse(draft.exists());
            assertEquals(1, projects(d).getJSONObject(0).getInt("revision"));
            assertEquals("已保存至当前账户", ps.notice);

            d.steps("tap:ppt-library");
            // A project saved from elsewhere shows up in the library only after the explicit
            // refresh.
            save(d, "other", 0, deck("路演", 1));
            d.steps("tap:ppt-refresh");
            // Library rows read as a key prefix followed by the title, and the full text list is
            // printed if the check fails.
            assertTrue(d.texts().toString(), d.texts().stream().anyMatch(text -> text.startsWith("[ppt-project-0] 路演")));
            d.steps("tap:ppt-new");
            assertEquals("", ps.content.optString("topic"));
            // Reopening the project by tapping its title in the library restores the topic that
            // "new" had cleared.
            d.steps("tap:ppt-library|tap:季度复盘");
            assertEquals("季度复盘", ps.content.optString("topic"));

            // Offline, the edit stays in the draft; after a restart the library recovers it and it is saved.
            System.setProperty("aoe.api", "http://127.0.0.1:1");
            d.steps("type:ppt-audience=董事会|wait:650");
            assertTrue(ps.dirty);
            // The relaunch builds a new activity, so the property is restored before re-entering
            // and ps is fetched again.
            d.launch(null);
            System.setProperty("aoe.api", d.backend.base());
            d.enter("ppt-studio");
            ps = d.activity.connected.presentation;
            d.steps("tap:ppt-recover");
            assertEquals("本机草稿已恢复，请保存。", ps.notice);
            // Saving the recovered draft moves the server copy from revision 1 to revision 2.
            d.steps("tap:ppt-status|tap:ppt-save");
            JSONObject saved = projects(d).getJSONObject(0);
            assertEquals(2, saved.getInt("revision"));
            assertEquals("董事会", saved.getJSONObject("content").getString("audience"));
        }
    }

    @Test
    public void freeScenarioOpensABlankDeckOthersGenerateAfterTheChargeIsConfirmed() throws Exception {
        try (Driver d = studio()) {
            PresentationStudio ps = d.activity.connected.presentation;
            // The free scenario skips the charge dialog and opens the editor with one slide titled
            // after the topic.
            d.steps("tap:ppt-scenario-free|type:ppt-topic=自由草稿|tap:ppt-start");
            assertEquals("editor", ps.screen);
            assertEquals(1, ps.slides().length());
            assertEquals("自由草稿", ps.slide().getString("title"));

            // Position 0 of the page-count spinner is 5 pages, as checked below, and the short
            // wait lets the selection take effect before start.
            d.steps("tap:ppt-more|tap:ppt-reselect|tap:ppt-scenario-blank");
            ((Spinner) d.find("ppt-pageCount")).setSelection(0);
            d.steps("wait:50|tap:ppt-start");
            assertEquals(5, ps.content.getInt("pageCount"));
            // Generation only begins after the charge text is shown and confirmed.
            assertTrue(d.texts().contains("将使用当前 AOE 账户，按正式服务的实际用量扣除积分。"));
            d.steps("tap:确认生成");
            assertEquals("editor", ps.screen);
            assertEquals(5, ps.slides().length());
            // Generated pages are titled "topic · page n", so index 4 carries page 5.
            assertEquals("自由草稿 · 第 5 页", ps.slides().getJSONObject(4).getString("title"));
            assertEquals("已完成 5 页提纲和初稿，从第一页开始逐页确认。", last(ps).getString("text"));
        }
    }

    @Test
    public void assistantRewritesAddsAndIllustratesSlidesAndCancels() throws Exception {
        try (Driver d = studio()) {
            PresentationStudio ps = d.activity.connected.presentation;
            d.steps("tap:ppt-scenario-free|type:ppt-topic=发布会|tap:ppt-start");
            // The slide id is kept to prove that a rewrite edits the same slide rather than
            // replacing it.
            String id = ps.slide().getString("id");
            d.steps("tap:ppt-assistant|tap:ppt-quick-标题更有力量|tap:确认生成");
            assertEquals(id, ps.slide().getString("id"));
            assertEquals("标题更有力量", ps.slide().getString("body"));
            // "Next page" appends a slide and selects it, which moves the selection to index 1.
            d.steps("tap:ppt-assistant|tap:ppt-quick-生成下一页|tap:确认生成");
            assertEquals(2, ps.slides().length());
            assertEquals(1, ps.selected());
            assertEquals("发布会 · 第 2 页", ps.slide().getString("title"));
            d.steps("tap:ppt-assistant|type:ppt-message=更口语化|tap:ppt-send|tap:确认生成");
            assertEquals("更口语化", ps.slide().getString("body"));
            assertEquals("已按「更口语化」完成第 2 页。", last(ps).getString("text"));
            d.steps("tap:ppt-assistant|tap:ppt-assistant-image|tap:确认生成");
            // An illustration is stored on the slide as a PNG data URL.
            assertTrue(ps.slide().getString("imageUrl").startsWith("data:image/png;base64,"));

            // The server holds the answer while the user stops waiting; the late answer changes nothing.
            String before = ps.slide().toString();
            // While this thread holds the backend's monitor, the server cannot answer, so the
            // confirmed request stays pending while the cancel is pressed.
            synchronized (d.backend) {
                d.steps("tap:ppt-assistant|tap:ppt-quick-内容再简洁一点");
                press(d, "确认生成");
                assertTrue(ps.busy);
                press(d, "ppt-assistant");
                press(d, "ppt-assistant-cancel");
            }
            // Releasing the lock lets the late answer arrive, and it must neither clear the cancel
            // nor change the slide.
            d.settle();
            assertFalse(ps.busy);
            assertEquals(before, ps.slide().toString());
            assertEquals("已停止等待，不会自动重复提交。已提交的请求可能仍会计费。", ps.notice);
        }
    }

    @Test
    public void pickedTextAndDocxBecomeTheBriefsMaterial() throws Exception {
        try (Driver d = studio()) {
            PresentationStudio ps = d.activity.connected.presentation;
            // Both files go in the cache directory, where the pick step can read them.
            File text = new File(d.activity.getCacheDir(), "brief.txt"), docx = new File(d.activity.getCacheDir(), "brief.docx");
            Files.writeString(text.toPath(), "营收增长 12%\n新市场两个");
            // This minimal docx has only word/document.xml. Runs inside a paragraph are joined
            // with no separator, and each paragraph ends with a newline.
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(docx))) {
                zip.putNextEntry(new ZipEntry("word/document.xml"));
                zip.write(("<w:document xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\"><w:body>"
                        + "<w:p><w:r><w:t>渠道</w:t></w:r><w:r><w:t>复盘</w:t></w:r></w:p><w:p><w:r><w:t>下一步</w:t></w:r></w:p></w:body></w:document>").getBytes(StandardCharsets.UTF_8));
            }
            // The picked text is stored verbatim as sourceText, and its file name is stored
            // separately.
            d.steps("tap:ppt-scenario-material|type:ppt-topic=年度汇报|tap:ppt-source|pick:" + text);
            assertEquals("营收增长 12%\n新市场两个", ps.content.getString("sourceText"));
            assertEquals("brief.txt", ps.content.getString("sourceFile"));
            // A second pick replaces the material, and the source button then shows the chosen
            // file name.
            d.steps("tap:ppt-source|pick:" + docx);
            assertEquals("渠道复盘\n下一步\n", ps.content.getString("sourceText"));
            assertEquals("已选：brief.docx", ((TextView) d.find("ppt-source")).getText().toString());
            d.steps("tap:ppt-start|tap:确认生成");
            // The first extracted paragraph becomes the first slide's body.
            assertEquals("渠道复盘", ps.slides().getJSONObject(0).getString("body"));
        }
    }

    @Test
    public void pagesFieldsLayoutsThemesFocusAndPresenting() throws Exception {
        try (Driver d = studio()) {
            PresentationStudio ps = d.activity.connected.presentation;
            // Adding a page creates a second slide and selects it.
            d.steps("tap:ppt-scenario-free|type:ppt-topic=编辑|tap:ppt-start|tap:ppt-pages|tap:ppt-add");
            assertEquals(2, ps.slides().length());
            assertEquals(1, ps.selected());
            // A touch on the stage's title edits the title.
            View stage = d.find("ppt-stage");
            int[] at = new int[2];
            stage.getLocationInWindow(at);
            // The stage fits a 1000 x 562.5 canvas by the smaller ratio and centres it. For a 500
            // x 500 stage, scale is 0.5 and the canvas is 500 x 281.25. The canvas point (100,
            // 120) then lands 50 px right and 109.375 + 60 = 169.375 px down from the stage's
            // corner.
            float scale = Math.min(stage.getWidth() / 1000f, stage.getHeight() / 562.5f);
            d.steps("wait:20|touch:" + (at[0] + (stage.getWidth() - 1000 * scale) / 2 + 100 * scale) + "," + (at[1] + (stage.getHeight() - 562.5f * scale) / 2 + 120 * scale)
                    + "|type:ppt-field-input=第二页标题|tap:ppt-field-save");
            assertEquals("第二页标题", ps.slide().getString("title"));
            // The layout and theme apply to the selected slide, and back closes the panel.
            d.steps("tap:ppt-layouts|tap:ppt-layout-cards|tap:ppt-theme-violet|back");
            assertEquals("cards", ps.slide().getString("layoutId"));
            assertEquals("violet", ps.slide().getString("theme"));
            // Looking up ppt-focus-workspace checks that focus mode shows its workspace.
            d.steps("tap:ppt-focus");
            d.find("ppt-focus-workspace");
            d.steps("tap:ppt-focus-exit|tap:ppt-pages|tap:ppt-page-0");
            assertEquals(0, ps.selected());

            // Presenting starts from the selected slide, and next and prev step the selection by
            // one.
            d.steps("tap:ppt-present|tap:ppt-present-next");
            assertTrue(ps.presenting);
            assertEquals(1, ps.selected());
            d.steps("tap:ppt-present-prev");
            assertEquals(0, ps.selected());
            // The drag moves from x 280 to x 120 at constant y, which makes it a leftward swipe.
            d.steps("drag:280,150;200,150;120,150");
            assertEquals("a swipe to the left goes forward", 1, ps.selected());
            d.steps("tap:ppt-present-exit");
            assertFalse(ps.presenting);
            // After leaving the presentation, the autosave writes the edited title of slide 1 to
            // the server.
            d.steps("wait:650");
            assertEquals("第二页标题", projects(d).getJSONObject(0).getJSONObject("content").getJSONArray("slides").getJSONObject(1).getString("title"));
        }
    }

    @Test
    public void exportWritesThePptxAndACancelledExportDeletesItsFile() throws Exception {
        try (Driver d = studio()) {
            PresentationStudio ps = d.activity.connected.presentation;
            File out = new File(d.activity.getFilesDir(), "deck.pptx");
            // The topic's & and < must be escaped in every XML part. The save step writes the
            // export to the given file.
            d.steps("tap:ppt-scenario-free|type:ppt-topic=导出 Q3 & <计划>|tap:ppt-start|tap:ppt-export|save:" + out);
            assertEquals("PPTX 已导出，文字与形状可继续编辑。", ps.notice);
            try (ZipFile zip = new ZipFile(out)) {
                assertEquals("a slide part per slide", ps.content.getJSONArray("slides").length(),
                        zip.stream().filter(entry -> entry.getName().matches("ppt/slides/slide\\d+\\.xml")).count());
                // Every part is well-formed (the topic's & and < escaped), and every relationship and content type override names a part that is there.
                java.util.regex.Pattern link = java.util.regex.Pattern.compile("(?:Target|PartName)=\"/?([^\"]+)\"");
                for (ZipEntry entry : java.util.Collections.list(zip.entries())) {
                    String name = entry.getName();
                    // Only XML and relationship parts are parsed, so media entries are skipped.
                    if (!name.endsWith(".xml") && !name.endsWith(".rels")) continue;
                    byte[] part = zip.getInputStream(entry).readAllBytes();
                    // A part that is not well-formed makes parse throw, which fails the test.
                    javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new java.io.ByteArrayInputStream(part));
                    // Relationship targets resolve against the folder that holds _rels. For
                    // example, ppt/slides/_rels/slide1.xml.rels gives ppt/slides/, so
                    // ../media/image1.png normalizes to ppt/media/image1.png. For _rels/.rels the
                    // folder is empty.
                    String folder = name.endsWith(".rels") ? name.replaceFirst("_rels/[^/]+$", "") : "";
                    for (java.util.regex.Matcher target = link.matcher(new String(part, StandardCharsets.UTF_8)); target.find(); ) {
                        // "[Content_Types].xml" lists absolute part names, so they are used as
                        // captured. Every other target goes through a dummy URI so that ".."
                        // segments collapse.
                        String path = name.startsWith("[") ? target.group(1) : java.net.URI.create("x:/" + folder + target.group(1)).normalize().getPath().substring(1);
                        assertTrue(name + " → " + path, zip.getEntry(path) != null);
                    }
                }
            }

            // A second export leaves its file pending while the save dialog is open. Cancelling
            // deletes the file and clears exportFile.
            d.steps("tap:ppt-export");
            File pending = ps.exportFile;
            assertTrue(pending.exists());
            d.steps("cancel");
            assertFalse(pending.exists());
            assertNull(ps.exportFile);
        }
    }

    @Test
    public void theLibraryFollowsOtherDevicesEvery15SecondsTheEditorDoesNot() throws Exception {
        try (Driver d = studio(deck("第一份", 1))) {
            PresentationStudio ps = d.activity.connected.presentation;
            // A save from another device stays unseen until the next poll, so the library still
            // lists one project.
            save(d, "later", 0, deck("另一台设备", 2));
            assertEquals(1, ps.projects.length());
            fifteenSeconds(d);
            assertTrue(d.texts().toString(), d.texts().stream().anyMatch(text -> text.startsWith("[ppt-project-0] 另一台设备")));

            // Once a project is open in the editor, polling stops and the third save is not picked
            // up.
            d.steps("tap:第一份");
            save(d, "third", 0, deck("第三份", 1));
            fifteenSeconds(d);
            assertEquals(2, ps.projects.length());
        }
    }

    @Test
    public void aStaleRevisionKeepsTheDraftUntilSavedAsACopyOrReloaded() throws Exception {
        try (Driver d = studio(deck("共享", 1))) {
            PresentationStudio ps = d.activity.connected.presentation;
            d.steps("tap:共享");
            // Another save of seed0 at revision 1 moves the server past the revision held here, so
            // the next autosave conflicts.
            save(d, "seed0", 1, deck("共享 远端", 1));
            d.steps("tap:ppt-edit|tap:ppt-edit-title|type:ppt-field-input=本机标题|tap:ppt-field-save|wait:650");
            assertTrue(ps.conflict);
            assertEquals("其他设备已更新；草稿已保留，可另存副本。", ps.notice);
            // While the conflict is open, further edits are only kept in the draft, which stays
            // under seed0's id.
            d.steps("tap:ppt-edit|tap:ppt-edit-body|type:ppt-field-input=本机正文|tap:ppt-field-save|wait:650");
            assertEquals("autosave waits while the conflict is open", "存在保存冲突，本机草稿已保留。", ps.notice);
            assertTrue(ps.draftFile("seed0").exists());

            // Saving a copy creates a new project titled with the copy suffix and the local edits,
            // listed first as the newest. The remote version stays as it was.
            d.steps("tap:ppt-status|tap:ppt-save-copy|wait:650");
            JSONArray listed = projects(d);
            assertEquals(2, listed.length());
            assertEquals("共享 副本", listed.getJSONObject(0).getString("title"));
            assertEquals("本机正文", listed.getJSONObject(0).getJSONObject("content").getJSONArray("slides").getJSONObject(0).getString("body"));
            assertEquals("共享 远端", listed.getJSONObject(1).getString("title"));

            // Reloading with confirmation drops the unsaved edit, reads the copy back from the
            // server and deletes its draft file.
            d.steps("tap:ppt-edit|tap:ppt-edit-body|type:ppt-field-input=不要了|tap:ppt-field-save|tap:ppt-status|tap:ppt-reload|tap:读取云端");
            assertFalse(ps.dirty);
            assertEquals("本机正文", ps.slide().getString("body"));
            assertFalse(ps.draftFile(ps.projectId()).exists());
        }
    }

    @Test
    public void startNeedsATopicAndMaterialAndTheBriefTheChargeWasConfirmedFor() throws Exception {
        try (Driver d = studio()) {
            PresentationStudio ps = d.activity.connected.presentation;
            // Start checks for a topic first, then for material in the material scenario.
            d.steps("tap:ppt-start");
            assertEquals("请先填写演示主题。", ps.notice);
            d.steps("tap:ppt-scenario-material|type:ppt-topic=报告|tap:ppt-start");
            assertEquals("请先导入材料或粘贴材料正文。", ps.notice);
            // Cancelling the charge dialog leaves the brief screen as it was.
            d.steps("type:ppt-sourceText=材料正文|tap:ppt-start|tap:取消");
            assertEquals("brief", ps.screen);
            // The brief changes after the dialog opened, so confirming is refused and the charge
            // must be asked for again.
            d.steps("tap:ppt-start|type:ppt-topic=改过的报告|tap:确认生成");
            assertEquals("内容已变化，请重新确认。", ps.notice);
            assertEquals("brief", ps.screen);
            // Switching scenarios clears the earlier material.
            d.steps("tap:ppt-scenario-data");
            assertEquals("a new scenario starts without the earlier material", "", ps.content.getString("sourceText"));
        }
    }

    @Test
    public void whileGeneratingTheImageLibraryAndBackSayItIsBusy() throws Exception {
        try (Driver d = studio()) {
            PresentationStudio ps = d.activity.connected.presentation;
            d.steps("tap:ppt-scenario-free|type:ppt-topic=忙碌|tap:ppt-start");
            // While the generation is held, the image button, the library and back are all refused
            // with the busy notice. Back offers to keep waiting.
            synchronized (d.backend) {
                d.steps("tap:ppt-assistant|tap:ppt-quick-标题更有力量");
                press(d, "确认生成");
                press(d, "ppt-assistant");
                press(d, "ppt-assistant-image");
                assertEquals("正在生成，请等待完成或先停止等待。", ps.notice);
                press(d, "ppt-more");
                press(d, "ppt-library");
                assertEquals("正在生成，请等待完成或先停止等待。", ps.notice);
                assertEquals("editor", ps.screen);
                d.back();
                press(d, "继续等待");
                assertTrue(ps.busy);
            }
            // Releasing the lock lets the held rewrite land on the slide.
            d.settle();
            assertEquals("标题更有力量", ps.slide().getString("body"));
            // A visual prompt of a single space counts as empty, so the image request is refused
            // before it is sent.
            d.steps("tap:ppt-edit|tap:ppt-edit-visualPrompt|type:ppt-field-input= |tap:ppt-field-save|tap:ppt-edit|tap:ppt-image");
            assertEquals("请先填写图片提示词。", ps.notice);
        }
    }

    @Test
    public void aLostSessionSendsToSignInAndTheDraftWaitsForTheAccount() throws Exception {
        try (Driver d = studio()) {
            PresentationStudio ps = d.activity.connected.presentation;
            // The wait lets the project save once before the session ends.
            d.steps("tap:ppt-scenario-free|type:ppt-topic=离线|tap:ppt-start|wait:650");
            // Logging out through the app's own client ends the session while the editor is still
            // on screen.
            new ApiClient(d.activity).json("/api/aoe/auth/logout", "POST", new JSONObject());
            // The next autosave finds no session. The app moves to the account page, remembers the
            // studio as pending and clears the content, while the draft stays on disk.
            d.steps("tap:ppt-edit|tap:ppt-edit-title|type:ppt-field-input=未同步标题|tap:ppt-field-save|wait:650");
            assertEquals("account", d.activity.connected.page);
            assertEquals("presentation", d.activity.connected.pending);
            assertEquals(null, ps.content);

            // Signing back in as the same account lets the recover button restore the unsynced
            // title.
            new ApiClient(d.activity).json("/api/aoe/auth/login", "POST", new JSONObject().put("identifier", "presenter").put("password", "secret123"));
            d.enter("ppt-studio");
            d.steps("tap:ppt-recover");
            assertEquals("未同步标题", ps.slide().getString("title"));
            assertEquals("本机草稿已恢复，请保存。", ps.notice);
        }
    }

    @Test
    public void projectsOutsideTheFormatStayClosedAndDecksStopAt30Pages() throws Exception {
        // One deck declares version 2, and the other already has 30 pages.
        try (Driver d = studio(deck("新格式", 1).put("version", 2), deck("满页", 30))) {
            PresentationStudio ps = d.activity.connected.presentation;
            // A project in an unsupported version is not opened, and the studio stays in the
            // library.
            d.steps("tap:新格式");
            assertEquals("此项目格式暂不支持，原数据未修改。", ps.notice);
            assertEquals("library", ps.screen);
            // Adding a 31st page is refused with the page-limit notice.
            d.steps("tap:满页|tap:ppt-pages|tap:ppt-add");
            assertEquals(30, ps.slides().length());
            assertEquals("每个演示最多 30 页。", ps.notice);
            // The page limit is checked before the charge dialog, so no confirmation is offered.
            d.steps("tap:ppt-assistant|tap:ppt-quick-生成下一页");
            assertEquals("no charge is asked for", "每个演示最多 30 页。", ps.notice);
            assertFalse(d.texts().contains("确认生成"));
        }
    }

    @Test
    public void materialKeepsSlideOrderSharedCellsAndLegacyEncodings() throws Exception {
        java.io.ByteArrayOutputStream pptx = new java.io.ByteArrayOutputStream(), xlsx = new java.io.ByteArrayOutputStream();
        String a = "xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\"";
        // slide10 is written before slide2, yet the text comes out in slide-number order.
        zip(pptx, "ppt/slides/slide10.xml", "<p:sld xmlns:p=\"p\" " + a + "><a:p><a:r><a:t>十</a:t></a:r></a:p></p:sld>",
                "ppt/slides/slide2.xml", "<p:sld xmlns:p=\"p\" " + a + "><a:p><a:r><a:t>二</a:t></a:r></a:p></p:sld>");
        assertEquals("二\n十\n", PresentationSources.office(new java.io.ByteArrayInputStream(pptx.toByteArray())));
        // The cell typed "s" holds index 1 into the zero-based shared strings, which is the second
        // entry. A plain cell keeps its value. Each cell is followed by a tab and each row by a
        // newline.
        zip(xlsx, "xl/worksheets/sheet1.xml", "<worksheet><sheetData><row><c t=\"s\"><v>1</v></c><c><v>42</v></c></row></sheetData></worksheet>",
                "xl/sharedStrings.xml", "<sst><si><t>甲</t></si><si><t>营收</t></si></sst>");
        assertEquals("营收\t42\t\n", PresentationSources.office(new java.io.ByteArrayInputStream(xlsx.toByteArray())));
        // Bytes encoded as GB18030 rather than UTF-8 still decode back to the same text.
        assertEquals("国标编码", PresentationSources.plain(new java.io.ByteArrayInputStream("国标编码".getBytes("GB18030"))));
    }

    /** Launches, signs in through the app's own client and enters the studio from the ppt-studio card. */
    static Driver studio(JSONObject... saved) throws Exception {
        // The steps run in this order: launch, sign up, seed projects, then enter, so seeded
        // projects are listed when the studio opens.
        Driver d = new Driver();
        d.launch(null);
        d.signUp("presenter");
        // Seeds get the ids seed0, seed1 and so on, each saved at revision 0.
        for (int i = 0; i < saved.length; i++) save(d, "seed" + i, 0, saved[i]);
        d.enter("ppt-studio");
        return d;
    }

    /** The account's projects as the server lists them, newest save first. */
    static JSONArray projects(Driver d) throws Exception {
        return new ApiClient(d.activity).json(PresentationStudio.API + "/projects", "GET", null).getJSONArray("projects");
    }

    /** A save from another device of the same account. */
    static JSONObject save(Driver d, String id, int revision, JSONObject content) throws Exception {
        // The project envelope takes its title from the deck's topic and is marked as a
        // presentation.
        JSONObject project = new JSONObject().put("id", id).put("title", content.getString("topic")).put("kind", "presentation")
                .put("revision", revision).put("content", content);
        // The PUT answer carries the project as the server stored it.
        return new ApiClient(d.activity).json(PresentationStudio.API + "/projects/" + id, "PUT", new JSONObject().put("project", project)).getJSONObject("project");
    }

    /**
     * Builds blank slides 0 to pages-1 over the studio's initial content, with phase set to
     * editor.
     */
    static JSONObject deck(String topic, int pages) throws Exception {
        JSONArray slides = new JSONArray();
        for (int i = 0; i < pages; i++) slides.put(PresentationStudio.blankSlide(i));
        return PresentationStudio.initial().put("topic", topic).put("phase", "editor").put("slides", slides);
    }

    /** A tap that leaves the app's workers running, for while the server holds an answer. */
    static void press(Driver d, String key) {
        // Only the main looper is idled here, with no settle, so a request blocked on the backend
        // lock stays pending.
        d.tap(d.find(key));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void fifteenSeconds(Driver d) {
        // Moving the main looper's clock 15 s forward fires the library poll, and settle lets its
        // request finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        d.settle();
    }

    /**
     * Parts alternate between entry name and entry content, each written as UTF-8.
     */
    static void zip(java.io.OutputStream out, String... parts) throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (int i = 0; i < parts.length; i += 2) {
                zip.putNextEntry(new ZipEntry(parts[i]));
                zip.write(parts[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /**
     * Returns the final entry in the content's message list.
     */
    static JSONObject last(PresentationStudio ps) {
        JSONArray messages = ps.content.optJSONArray("messages");
        return messages.optJSONObject(messages.length() - 1);
    }
}
