/*
 * Exercises the website builder inside MainActivity's connected flow under Robolectric, reached by
 * entering the web-foundry card after signing up. open returns a Driver on the template screen.
 * The tests edit text and media slots, advance the main looper's clock so debounced saves and the
 * session watch run, and compare the page with the projects the server returns through ApiClient.
 * Several tests change server state directly to force revision conflicts or a lost session, and
 * one points the API system property at an unreachable address to check the local draft. Uploads
 * and save targets are written to a TemporaryFolder.
 */
package com.rallefen.android.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Base64;
import java.util.UUID;
import javax.imageio.ImageIO;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The website builder, opened as the web-foundry card's enter opens it, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WebsiteBuilderTest {
    /**
     * API is the builder's server path; REFUSED is the status that every rejected upload must
     * show.
     */
    static final String API = "/api/apps/website-builder", REFUSED = "素材无法读取或过大，请选择有效且较小的图片或视频。";
    /**
     * A fresh folder for each test holds the written uploads and save targets, and is deleted
     * afterwards.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /** Signed in on the server only, on the map: the card's enter restores the session, then the welcome is confirmed. */
    static Driver open() throws Exception {
        Driver driver = new Driver();
        // The second launch reaches chapter 5 with the drawing complete, the state StartTest
        // checks.
        driver.launch(null);
        driver.launch(null);
        driver.signUp("builder");
        driver.enter("web-foundry");
        driver.steps("tap:确定");
        return driver;
    }

    static WebsiteBuilder site(Driver driver) { return driver.activity.connected.website; }

    /** Lets time pass for the debounced save (or the session watch), then settles. */
    static void pass(Driver driver, long ms) {
        // idleFor advances the main looper's clock by ms and runs the tasks that come due, so a
        // 500 ms pass lets the debounced saves run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        driver.settle();
    }

    /** The view's top on the page, as the directory measures it. */
    static int top(WebsiteBuilderView page, View view) {
        Rect area = new Rect();
        view.getDrawingRect(area);
        // Converts the view's own drawing rect into the column's coordinates, so top is measured
        // from the column's top.
        page.column.offsetDescendantRectToMyCoords(view, area);
        return area.top;
    }

    static JSONArray projects(Driver driver) throws Exception {
        return new ApiClient(driver.activity).json(API + "/projects", "GET", null).getJSONArray("projects");
    }

    File png(String name, int width, int pad) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Builds a black image width pixels wide and 9 high; the pad zero bytes appended after it
        // only raise the file size.
        ImageIO.write(new BufferedImage(width, 9, BufferedImage.TYPE_INT_RGB), "png", out);
        out.write(new byte[pad]);
        return write(name, out.toByteArray());
    }

    File write(String name, byte[] bytes) throws Exception {
        File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    static void upload(Driver driver, String slot, File file) {
        driver.steps("tap:website-" + slot + "|tap:website-media-upload|pick:" + file);
    }

    /**
     * optString gives "" when the slot has no override, which the tests of refused uploads assert.
     */
    static String override(Driver driver, String slot) { return site(driver).content.optJSONObject("mediaOverrides").optString(slot); }

    /**
     * The bytes served for a media name, read from the repository's
     * stubs/server/website/aoe-builder-media directory.
     */
    static byte[] served(String name) throws Exception { return Files.readAllBytes(Path.of("stubs/server/website/aoe-builder-media", name)); }

    @Test
    public void editorSavesATextEditAndOffersSaveAsNewOnAConflict() throws Exception {
        try (Driver driver = open()) {
            // Opens the editor, taps slot text-1 and types into it; the local draft is written at
            // once.
            driver.steps("tap:website-template-edit|tap:website-text-1|type:website-text-1=我们做城市网站");
            WebsiteBuilder site = site(driver);
            JSONObject draft = site.readDraft(site.owner);
            assertTrue(draft.getBoolean("dirty"));
            assertEquals("我们做城市网站", draft.getJSONObject("project").getJSONObject("content").getJSONObject("textOverrides").getString("text-1"));
            assertEquals("正在自动保存…", driver.text("website-status"));
            // Nothing reaches the server before the debounce runs.
            assertEquals(0, projects(driver).length());
            pass(driver, 500);
            assertEquals("已保存至当前账户", driver.text("website-status"));
            JSONObject saved = projects(driver).getJSONObject(0);
            // The first save creates the project at revision 1 and marks the local draft clean.
            assertEquals(1, saved.getInt("revision"));
            assertEquals("我们做城市网站", saved.getJSONObject("content").getJSONObject("textOverrides").getString("text-1"));
            assertFalse(site.readDraft(site.owner).getBoolean("dirty"));

            // Another device saves first: this one's next save meets a 409 and is kept as a new project.
            new ApiClient(driver.activity).json(API + "/projects/" + saved.getString("id"), "PUT", new JSONObject().put("project",
                    new JSONObject(saved.toString()).put("content", saved.getJSONObject("content").put("headline", "另一台设备"))));
            driver.steps("tap:website-text-0|type:website-text-0=本机标题");
            pass(driver, 500);
            assertTrue(driver.text("website-status").startsWith("保存冲突"));
            // Opens the conflict choices from the status and keeps the local content as a new
            // project.
            driver.steps("tap:website-status|tap:保留本机内容为新项目|wait:100");
            pass(driver, 500);
            assertEquals("已保存至当前账户", driver.text("website-status"));
            JSONArray both = projects(driver);
            // There are now two projects: the local copy at revision 1 comes first, and the other
            // still holds the remote headline.
            assertEquals(2, both.length());
            assertEquals("本机标题", both.getJSONObject(0).getJSONObject("content").getString("headline"));
            assertEquals(1, both.getJSONObject(0).getInt("revision"));
            assertEquals("另一台设备", both.getJSONObject(1).getJSONObject("content").getString("headline"));
        }
    }

    @Test
    public void uploadReplacesAMediaSlotWithItsDataUrl() throws Exception {
        try (Driver driver = open()) {
            File image = png("photo.png", 16, 0);
            driver.steps("tap:website-template-edit|tap:website-media-0|tap:website-media-upload");
            ShadowActivity.IntentForResult picker = shadowOf(driver.activity).peekNextStartedActivityForResult();
            // The picker is an ACTION_OPEN_DOCUMENT for images, with request code 2111.
            assertEquals(2111, picker.requestCode);
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
            assertEquals("image/*", picker.intent.getType());
            driver.steps("pick:" + image);
            // The expected value is built from the file's exact bytes, so the upload is stored
            // without re-encoding.
            String url = "data:image/png;base64," + Base64.getEncoder().encodeToString(Files.readAllBytes(image.toPath()));
            assertEquals(url, override(driver, "media-0"));
            pass(driver, 500);
            assertEquals(url, projects(driver).getJSONObject(0).getJSONObject("content").getJSONObject("mediaOverrides").getString("media-0"));
        }
    }

    @Test
    public void mediaSlotsShowTheirPostersAndPlayVideoMuted() throws Exception {
        try (Driver driver = open()) {
            // Drags upward in steps over the page before the media slots are checked.
            driver.steps("tap:website-template-edit|drag:160,450;160,350;160,250;160,150;160,50");
            WebsiteMediaView image = (WebsiteMediaView) driver.find("website-media-0"), video = (WebsiteMediaView) driver.find("website-media-1");
            assertNotNull(image.poster.getDrawable());
            assertNotNull(video.poster.getDrawable());
            assertNotNull(video.texture);
            String source = "/website/aoe-builder-media/feature.mp4";
            // The cache file is named by the name-based UUID of the source path plus .mp4, under
            // website-media in the cache dir.
            File cached = new File(driver.activity.getCacheDir(), "website-media/" + UUID.nameUUIDFromBytes(source.getBytes(StandardCharsets.UTF_8)) + ".mp4");
            // The system hands the video its surface (never under Robolectric): the served clip plays, muted.
            video.onSurfaceTextureAvailable(new SurfaceTexture(false), video.getWidth(), video.getHeight());
            driver.settle();
            // Once the surface arrives, the served clip is copied into the cache byte for byte and
            // played.
            assertTrue(java.util.Arrays.equals(served("feature.mp4"), Files.readAllBytes(cached.toPath())));
            assertTrue(video.player.isPlaying());
            // Zero volume on both channels means the clip plays muted, and the poster hides while
            // it plays.
            assertEquals(0f, shadowOf(video.player).getLeftVolume(), 0);
            assertEquals(0f, shadowOf(video.player).getRightVolume(), 0);
            assertEquals(View.INVISIBLE, video.poster.getVisibility());
            // In preview a tap pauses the clip, and the next plays it again.
            driver.steps("tap:website-mode|tap:website-media-1");
            // In preview the tap releases the player and the button shows the play glyph; the next
            // tap makes a new texture and shows the pause glyph.
            assertNull(video.player);
            assertEquals("▶", driver.text("website-play-media-1"));
            driver.steps("tap:website-media-1");
            assertNotNull(video.texture);
            assertEquals("Ⅱ", driver.text("website-play-media-1"));
        }
    }

    @Test
    public void assistantRewritesTheSlotsTheInstructionNames() throws Exception {
        try (Driver driver = open()) {
            driver.steps("tap:website-template-edit|tap:website-assistant|type:website-assistant-prompt=把图集改成城市夜景|tap:website-assistant-send");
            // The instruction is echoed among the shown texts before the looper time passes.
            assertTrue(driver.texts().contains("把图集改成城市夜景"));
            pass(driver, 500);
            // The page shows and saves the rewrites the answer brought, and the answer's own message.
            JSONObject rewritten = projects(driver).getJSONObject(0).getJSONObject("content").getJSONObject("textOverrides");
            assertTrue(rewritten.length() > 0);
            // Every rewritten slot in the saved project must match the text its view shows.
            for (java.util.Iterator<String> slots = rewritten.keys(); slots.hasNext(); ) {
                String slot = slots.next();
                assertEquals(rewritten.getString(slot), driver.text("website-" + slot));
            }
            // The answer's message counts the rewritten slots.
            assertTrue(driver.texts().contains("已改写 " + rewritten.length() + " 处文案。"));
        }
    }

    @Test
    public void searchMenuLibraryLocalNavAndGalleriesMoveThroughThePage() throws Exception {
        try (Driver driver = open()) {
            driver.steps("tap:website-template-edit|tap:website-search|type:website-directory-query=场景");
            // The query narrows the directory to 3 of the 6 sections.
            assertTrue(driver.texts().contains("3 个章节 · 点击跳转阅读"));
            driver.steps("tap:website-jump-text-6|wait:300");
            WebsiteBuilderView view = site(driver).view;
            // After the jump, the text's top sits 68 px below the top of the visible area.
            assertEquals(top(view, driver.find("website-text-6")) - 68, view.scroll.getScrollY());
            assertEquals(View.VISIBLE, driver.find("website-local-nav").getVisibility());
            driver.steps("tap:website-local-探索|wait:300");
            // The local-nav entry scrolls exactly to its anchor's top.
            assertEquals(view.anchors.get("experiences").getTop(), view.scroll.getScrollY());
            driver.steps("tap:website-menu");
            assertTrue(driver.texts().contains("章节导航"));
            assertTrue(driver.texts().contains("6 个章节 · 点击跳转阅读"));
            driver.steps("tap:website-directory-close|tap:website-library|tap:website-filter-video");
            assertTrue(driver.texts().contains("1 个素材 · 点击定位到页面"));
            driver.steps("tap:website-library-media-1");
            assertFalse(view.menuDialog.isShowing());
            // Choosing the item closes the menu dialog, and a gallery counter reads 01 / 03.
            assertTrue(driver.texts().contains("01 / 03"));
            driver.steps("tap:website-gallery-next-2|wait:300");
            // Next on gallery g2 moves its zero-based position to 1, shown as 02 / 03.
            assertEquals(Integer.valueOf(1), view.galleryPositions.get("g2"));
            assertTrue(driver.texts().contains("02 / 03"));
        }
    }

    @Test
    public void previewExportsOneSelfContainedPageWhereTheUserSavesIt() throws Exception {
        try (Driver driver = open()) {
            File saved = new File(folder.getRoot(), "site.html");
            // The headline contains an ampersand so that the export's HTML escaping can be
            // checked.
            driver.steps("tap:website-template-edit|tap:website-text-0|type:website-text-0=夜色 & 城市|tap:website-mode|tap:website-download");
            ShadowActivity.IntentForResult save = shadowOf(driver.activity).peekNextStartedActivityForResult();
            assertEquals(2112, save.requestCode);
            assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.intent.getAction());
            assertEquals("text/html", save.intent.getType());
            // The save is an ACTION_CREATE_DOCUMENT for text/html, with request code 2112 and a
            // suggested file name.
            assertEquals("AOE-Website.html", save.intent.getStringExtra(Intent.EXTRA_TITLE));
            // The export is first written to a separate file, kept here to check that it is
            // deleted once saved.
            File exported = site(driver).exported;
            driver.steps("save:" + saved);
            assertEquals("完整网页文件已保存。", driver.text("website-status"));
            assertFalse(exported.exists());
            String html = Files.readString(saved.toPath());
            assertTrue(html.startsWith("<!DOCTYPE html>"));
            assertTrue(html.contains("<title>AOE 网站</title>"));
            assertTrue(html.contains("<h2>夜色 &amp; 城市</h2>"));
            // Both served media are inlined as base64 data URLs, so the page needs no other file.
            assertTrue(html.contains("data:image/png;base64," + Base64.getEncoder().encodeToString(served("hero.png"))));
            assertTrue(html.contains("data:video/mp4;base64," + Base64.getEncoder().encodeToString(served("feature.mp4"))));
        }
    }

    @Test
    public void lostSessionSendsTheUserToSignInThenBackToTheWebsite() throws Exception {
        try (Driver driver = open()) {
            driver.steps("tap:website-template-edit");
            // Logging out on the server alone leaves the app unaware until the session watch
            // notices; 15 s of looper time lets it run.
            new ApiClient(driver.activity).json("/api/aoe/auth/logout", "POST", new JSONObject());
            pass(driver, 15_000);
            ConnectedFlow flow = driver.activity.connected;
            assertEquals("account", flow.page);
            // The flow switches to the account page with website pending, so signing in returns
            // there.
            assertEquals("website", flow.pending);
            assertEquals(View.VISIBLE, driver.find("login-submit").getVisibility());
            driver.steps("type:login-identifier=builder|type:login-password=secret123|tap:login-submit|tap:确定");
            assertEquals("website", flow.page);
            assertEquals(View.VISIBLE, driver.find("website-template-edit").getVisibility());
            // Back on the website, the builder belongs to the client's current owner.
            assertEquals(flow.api.owner, site(driver).owner);
        }
    }

    @Test
    public void brandShowcaseOpensFromTheTemplatesAsAPreviewAndGoesBack() throws Exception {
        try (Driver driver = open()) {
            driver.steps("tap:website-template-showcase");
            WebsiteBuilderView view = site(driver).view;
            assertEquals("showcase", site(driver).screen);
            // The showcase renders as a preview whose scene is the brand scene, and its start
            // action keeps the flow on the website page.
            assertTrue(view.homePreview.preview);
            assertEquals(view.homePreview.scene, view.brandScene);
            driver.tap(view.brandScene.startAction);
            assertEquals("website", driver.activity.connected.page);
            driver.steps("tap:website-showcase-back");
            assertEquals("templates", site(driver).screen);
            assertEquals(View.VISIBLE, driver.find("website-template-edit").getVisibility());
        }
    }

    @Test
    public void uploadRefusesAnotherKindSvgOversizeUnreadableAndOverTheProjectCap() throws Exception {
        try (Driver driver = open()) {
            // With invalid image data disallowed, the bitmap factory fails on bytes that are no
            // image, so broken.png is refused.
            ShadowBitmapFactory.setAllowInvalidImageData(false);
            driver.steps("tap:website-template-edit");
            // Four refusals: a video in the image slot, an SVG, a PNG padded by 7 << 20 =
            // 7,340,032 bytes, and 64 bytes that decode as no image.
            File[] refused = {write("clip.mp4", served("feature.mp4")), write("icon.svg", "<svg xmlns=\"http://www.w3.org/2000/svg\"/>".getBytes(StandardCharsets.UTF_8)),
                    png("big.png", 16, 7 << 20), write("broken.png", new byte[64])};
            for (File file : refused) {
                upload(driver, "media-0", file);
                assertEquals(file.getName(), REFUSED, driver.text("website-status"));
                assertEquals("", override(driver, "media-0"));
            }
            File video = write("movie.mp4", served("feature.mp4"));
            DataSource source = DataSource.toDataSource(driver.activity, Driver.uri(video));
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "0");
            // Metadata of width 0 and height 90 makes the video be refused; reset clears it, and
            // the same file is then accepted.
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "90");
            upload(driver, "media-1", video);
            assertEquals(REFUSED, driver.text("website-status"));
            ShadowMediaMetadataRetriever.reset();
            upload(driver, "media-1", video);
            assertTrue(override(driver, "media-1").startsWith("data:video/mp4;base64,"));
            // Each file fits the 7 MiB limit, but together they pass the project's save cap.
            upload(driver, "media-2", png("first.png", 16, 600_000));
            assertTrue(override(driver, "media-2").startsWith("data:image/png;base64,"));
            // The pad here is 7,340,032 - 16,384 = 7,323,648 bytes, within the per-file limit
            // together with the small image, but added to the earlier uploads it passes the save
            // cap.
            upload(driver, "media-3", png("second.png", 16, (7 << 20) - 16_384));
            assertEquals("项目素材超过保存上限，请使用更小的文件。", driver.text("website-status"));
            assertEquals("", override(driver, "media-3"));
        }
    }

    @Test
    public void conflictHoldsEveryEditBackUntilReloadTakesTheServerVersion() throws Exception {
        try (Driver driver = open()) {
            driver.steps("tap:website-template-edit|tap:website-text-1|type:website-text-1=第一版");
            pass(driver, 500);
            JSONObject saved = projects(driver).getJSONObject(0);
            // A remote PUT takes the server to revision 2 with its own headline.
            new ApiClient(driver.activity).json(API + "/projects/" + saved.getString("id"), "PUT", new JSONObject().put("project",
                    new JSONObject(saved.toString()).put("content", saved.getJSONObject("content").put("headline", "服务器版本"))));
            driver.steps("tap:website-text-1|type:website-text-1=第二版");
            pass(driver, 500);
            driver.steps("tap:website-text-1|type:website-text-1=第三版");
            // Both later edits meet the conflict and are held back locally.
            pass(driver, 500);
            assertTrue(site(driver).conflict);
            JSONObject server = projects(driver).getJSONObject(0);
            assertEquals(2, server.getInt("revision"));
            // The server still has revision 2 and the first version of text-1.
            assertEquals("第一版", server.getJSONObject("content").getJSONObject("textOverrides").getString("text-1"));
            // Reload is chosen from the status, then confirmed after a short wait.
            driver.steps("tap:website-status|tap:重新读取服务器内容|wait:100|tap:重新读取");
            assertFalse(site(driver).conflict);
            assertEquals("服务器版本", driver.text("website-text-0"));
            assertEquals("第一版", driver.text("website-text-1"));
            assertEquals(2, site(driver).project.getInt("revision"));
            // The reload takes the server's content and revision and drops the local draft.
            assertNull(site(driver).readDraft(site(driver).owner));
        }
    }

    @Test
    public void anUnsavedDraftComesBackWhileTheServerIsUnreachableAndIsPushedOnceItAnswers() throws Exception {
        try (Driver driver = open()) {
            // The test uses port 1 on localhost as an address where no server answers.
            String live = driver.backend.base(), dead = "http://127.0.0.1:1";
            driver.steps("tap:website-template-edit|tap:website-text-1|type:website-text-1=离线草稿");
            System.setProperty("aoe.api", dead);
            // Relaunching with the dead address, then entering with the live one, reopens the
            // builder; the edit screen then loads while the server is unreachable.
            driver.launch(null);
            System.setProperty("aoe.api", live);
            driver.enter("web-foundry");
            driver.steps("tap:确定");
            System.setProperty("aoe.api", dead);
            driver.steps("tap:website-template-edit");
            // With the server out of reach, the editor restores this account's local draft and
            // says so.
            assertEquals("服务器暂不可用，已恢复本账号本机草稿。", driver.text("website-status"));
            assertEquals("离线草稿", driver.text("website-text-1"));
            System.setProperty("aoe.api", live);
            assertEquals(0, projects(driver).length());
            // With the live address back, 15 s of looper time lets the pending draft be pushed as
            // revision 1.
            pass(driver, 15_000);
            JSONObject pushed = projects(driver).getJSONObject(0);
            assertEquals(1, pushed.getInt("revision"));
            assertEquals("离线草稿", pushed.getJSONObject("content").getJSONObject("textOverrides").getString("text-1"));
        }
    }
}
