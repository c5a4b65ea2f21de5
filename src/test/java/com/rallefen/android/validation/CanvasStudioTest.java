/*
 * Robolectric tests of the canvas studio in two parts. First, user jobs are driven through
 * MainActivity with the Driver while cloud() reads and writes the same account's data over the
 * API, acting as a second device. Then come direct checks of CanvasDocument and of CanvasStudio's
 * static helpers. open() sets driver and studio and the @After method closes the driver. later()
 * advances the main looper's clock so debounced saves, polls and generation tasks complete. at()
 * and pinch() turn board coordinates into the screen points that drag and pinch steps need.
 */
package com.rallefen.android.validation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;
import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

/** The canvas studio's jobs through MainActivity against the backend stand-in, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class CanvasStudioTest {
    /**
     * Fixed image bytes decoded once from base64. They are uploaded as image/png and compared byte
     * for byte with what previews and exports return.
     */
    static final byte[] PNG = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");
    /**
     * Set by open(). It stays null in tests that only exercise the document rules, which is why
     * close() checks it.
     */
    Driver driver;
    CanvasStudio studio;

    @After
    public void close() { if (driver != null) driver.close(); }

    /** On the map, signed in, the human-studio card's enter tapped. */
    void open() throws Exception {
        driver = new Driver();
        driver.launch(null);
        // The studio is taken from the activity this last launch returns.
        MainActivity activity = driver.launch(null);
        driver.signUp("painter");
        driver.enter("human-studio");
        studio = activity.connected.canvas;
    }

    /** The same account on another device. */
    JSONObject cloud(String method, String path, JSONObject body) throws Exception {
        // Each call uses a fresh ApiClient on the activity, so it shares the signed-in session but
        // none of the studio's state.
        return new ApiClient(driver.activity).json(path, method, body);
    }

    JSONObject cloudProject(String id) throws Exception {
        JSONArray projects = cloud("GET", "/api/aoe/canvas/projects", null).getJSONArray("projects");
        // A linear search by id. It returns null when the project is absent, which is how
        // deletions are checked.
        for (int i = 0; i < projects.length(); i++) if (projects.getJSONObject(i).getString("id").equals(id)) return projects.getJSONObject(i);
        return null;
    }

    String putProject(JSONObject project) throws Exception {
        String id = project.getString("id");
        JSONObject old = cloudProject(id);
        // Sends the server's current revision, or 0 for a new project, as the base so the PUT is
        // not refused as stale. open() signs up a single account, addressed here as
        // account:user-1.
        cloud("PUT", "/api/aoe/canvas/projects/" + id, new JSONObject().put("project", project)
                .put("baseRevision", old == null ? 0 : old.getLong("revision")).put("expectedOwner", "account:user-1"));
        return id;
    }

    JSONArray assets() throws Exception { return cloud("GET", "/api/aoe/assets", null).getJSONArray("assets"); }

    /** An asset whose media is a data: URL, as another device uploads it. */
    String upload(String kind, String type, byte[] data) throws Exception {
        JSONObject asset = new JSONObject().put("id", "aoe-asset-" + kind).put("title", kind).put("kind", kind).put("type", type)
                .put("url", "data:" + type + ";base64," + Base64.getEncoder().encodeToString(data));
        // Returns the URL the server stores for the asset, not the data: URL that was sent.
        return cloud("POST", "/api/aoe/assets", new JSONObject().put("asset", asset)).getJSONObject("asset").getString("url");
    }

    /** A file the user picks or saves to. */
    static File file(String name, byte[] data) throws Exception {
        File file = new File(Files.createTempDirectory("canvas").toFile(), name);
        Files.write(file.toPath(), data);
        // deleteOnExit removes files in reverse order of registration, so the file goes before its
        // now-empty directory.
        file.deleteOnExit();
        file.getParentFile().deleteOnExit();
        return file;
    }

    /** Lets ms pass on the main looper's clock at once, without drawing frames, then settles. */
    void later(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        driver.settle();
    }

    String text(String key) { return String.valueOf(((TextView) driver.find(key)).getText()); }

    /**
     * The metadata of the node at that position in document order.
     */
    JSONObject meta(int index) { return studio.doc.meta(studio.doc.nodes().optJSONObject(index)); }

    JSONObject selected() { return studio.doc.meta(studio.doc.node(studio.view.board.selected)); }

    static List<String> types(CanvasDocument doc) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < doc.nodes().length(); i++) out.add(doc.nodes().optJSONObject(i).optString("type"));
        return out;
    }

    static <T extends View> T first(View root, Class<T> kind) {
        // Depth-first from root itself. Only views that are shown count, so hidden copies in
        // closed layers are skipped.
        if (kind.isInstance(root) && root.isShown()) return kind.cast(root);
        for (int i = 0; root instanceof ViewGroup group && i < group.getChildCount(); i++) {
            T found = first(group.getChildAt(i), kind);
            if (found != null) return found;
        }
        return null;
    }

    /** "X,Y": where the board shows, on the screen, the point at (fx, fy) of the node's box. */
    static String at(CanvasBoardView board, JSONObject node, double fx, double fy) {
        android.graphics.RectF rect = board.rect(node);
        int[] where = new int[2];
        board.getLocationInWindow(where);
        float density = board.density();
        // Board units are scaled by zoom k, shifted by the pan x/y, converted from dp with
        // density, then offset by the board's window position. Example: left 100, width 340, fx 1,
        // k 1, pan 0, density 2 and the board at window x 0 give (100 + 340) · 2 = 880.
        return (where[0] + ((rect.left + rect.width() * fx) * board.k + board.x) * density) + ","
                + (where[1] + ((rect.top + rect.height() * fy) * board.k + board.y) * density);
    }

    /** Two fingers about the board's middle closing from span from to span to (pixels; a pinch ends below about 170). */
    void pinch(CanvasBoardView board, float from, float to) {
        int[] where = new int[2];
        board.getLocationInWindow(where);
        // Both fingers are centred on the board's middle, in window pixels.
        driver.steps("pinch:" + (where[0] + board.getWidth() / 2f) + "," + (where[1] + board.getHeight() / 2f) + "," + from + "," + to);
    }

    @Test
    public void libraryOpensCreatesRefreshesAndDeletes() throws Exception {
        open();
        // A fresh account starts synced and with a wallet balance of 0.
        assertEquals("已同步", text("canvas-status"));
        assertEquals(0, studio.wallet.getInt("available"));
        driver.tap("canvas-new");
        String id = studio.doc.project.getString("id");
        // Lets the debounced save of the new canvas reach the server before leaving, so it exists
        // there under the default title.
        later(800);
        driver.steps("back");
        assertEquals("AOE 画布 1", cloudProject(id).getString("title"));
        String other = putProject(CanvasDocument.create("平板画布"));
        driver.steps("tap:canvas-refresh|tap:canvas-open-" + other);
        assertEquals("平板画布", text("canvas-title"));
        driver.steps("back");
        String third = putProject(CanvasDocument.create("手机画布"));
        // Fifteen seconds with no tap is enough for the library's periodic refresh to list a
        // project created elsewhere.
        later(15_000);
        assertNotNull(driver.find("canvas-project-" + third));
        driver.steps("tap:canvas-delete-" + id + "|tap:确定");
        assertNull(cloudProject(id));
        assertNull(studio.findProject(id));
        // Deleting removes the project from the server and from the studio's list, and the status
        // line confirms it.
        assertEquals("已删除，其他端将同步更新", text("canvas-status"));
    }

    @Test
    public void boardAddsMovesLinksEditsAndUndoes() throws Exception {
        open();
        driver.steps("tap:canvas-new|tap:canvas-add|tap:canvas-tool-text|type:canvas-node-content=开场白|tap:保存|tap:canvas-add|tap:canvas-tool-image");
        JSONObject text = studio.doc.nodes().getJSONObject(0), image = studio.doc.nodes().getJSONObject(1);
        assertEquals("开场白", meta(0).getString("content"));
        CanvasBoardView board = studio.view.board;
        float zoom = board.k;
        pinch(board, 300, 180);
        // Closing from 300 to 180 pixels zooms out below 80% of the old zoom, and the new zoom is
        // written to the project's viewport.
        assertTrue(board.k < zoom * .8);
        assertEquals(board.k, studio.doc.project.getJSONObject("viewport").getDouble("k"), 1e-6);
        // The drag fractions assume a 340 × 240 image. Pulling the bottom-right corner out by
        // 40/340 of the width adds 40 board units, so the width becomes 380.
        driver.steps("drag:" + at(board, image, 1, 1) + ";" + at(board, image, 1 + 40 / 340., 1 + 40 / 240.));
        assertEquals(380, image.getDouble("width"), 1);
        // After the resize the height is 240 + 40 = 280, so 260/280 of the height is a 260-unit
        // move. The image started level with the text, which puts it exactly 260 below.
        driver.steps("drag:" + at(board, image, .5, .5) + ";" + at(board, image, .5, .5 + 260 / 280.));
        assertEquals(text.getJSONObject("position").getDouble("y") + 260, image.getJSONObject("position").getDouble("y"), 1);
        // Dragging from the middle of the text's right edge onto the image links text to image, so
        // the text becomes the image's first reference.
        driver.steps("drag:" + at(board, text, 1, .5) + ";" + at(board, image, .5, .5));
        assertEquals(text.getString("id"), studio.doc.references(image.getString("id")).getJSONObject(0).getString("id"));
        driver.tap("canvas-fit");
        assertEquals(2, board.visibleNodes());

        // touch: selects a node without releasing into a tap, and the selection menu then acts on
        // it.
        driver.steps("touch:" + at(board, image, .5, .5) + "|tap:canvas-selection|tap:断开连线");
        assertEquals(0, studio.doc.edges().length());
        driver.steps("touch:" + at(board, text, .5, .5) + "|tap:canvas-selection|tap:复制节点");
        JSONObject copy = studio.doc.node(board.selected);
        // A copied node is placed 40 units to the right of its source.
        assertEquals(text.getJSONObject("position").getDouble("x") + 40, copy.getJSONObject("position").getDouble("x"), 1e-6);
        driver.steps("tap:canvas-selection|tap:删除节点");
        assertNull(studio.doc.node(copy.getString("id")));
        // Undo brings the deleted copy back and redo deletes it again, leaving only the original
        // two nodes.
        driver.tap("canvas-tool-undo");
        assertNotNull(studio.doc.node(copy.getString("id")));
        driver.tap("canvas-tool-redo");
        assertEquals(List.of("text", "image"), types(studio.doc));

        // The type step targets the title field by its current text, the default name. Theme and
        // minimap are toggled through the more menu and stored.
        driver.steps("tap:canvas-title|type:AOE 画布 1=分镜草稿|tap:保存|tap:canvas-more|tap:canvas-theme|tap:canvas-more|tap:canvas-minimap");
        assertEquals("分镜草稿", studio.doc.project.getString("title"));
        assertTrue(driver.activity.getSharedPreferences("canvas-ui", 0).getBoolean("dark", false));
        assertTrue(studio.view.board.miniMap);
        // Focus mode hides the tools dock, and a second tap shows it again.
        driver.tap("canvas-focus");
        assertFalse(studio.view.findViewWithTag("canvas-tools-dock").isShown());
        driver.tap("canvas-focus");
        assertTrue(driver.find("canvas-tools-dock").isShown());
        driver.steps("tap:canvas-add|tap:canvas-tool-video|tap:canvas-add|tap:canvas-tool-audio|tap:canvas-add|tap:canvas-tool-config|tap:关闭");
        assertEquals(List.of("text", "image", "video", "audio", "config"), types(studio.doc));
    }

    @Test
    public void autosaveDraftsThenSavesAndAConflictReloadsTheCloud() throws Exception {
        open();
        driver.tap("canvas-new");
        later(800);
        String id = studio.doc.project.getString("id");
        File draft = studio.draftFile(id);
        // An edit writes a local draft at once while the server still has no nodes. The save 800
        // ms later uploads the node and deletes the draft.
        driver.steps("tap:canvas-add|tap:canvas-tool-image");
        assertTrue(draft.isFile());
        assertEquals(0, cloudProject(id).getJSONArray("nodes").length());
        later(800);
        assertEquals(1, cloudProject(id).getJSONArray("nodes").length());
        assertFalse(draft.exists());
        assertEquals("已保存到 AOE", text("canvas-status"));

        // A title change from another client makes the next save conflict, which sets the conflict
        // flag.
        putProject(cloudProject(id).put("title", "平板上的改动"));
        driver.steps("tap:canvas-add|tap:canvas-tool-audio");
        later(800);
        assertTrue(studio.conflict);
        // Reloading from the cloud drops the local audio node, takes the remote title, and clears
        // the conflict, dirty and draft state.
        driver.steps("tap:canvas-status|tap:重新加载云端|tap:确定");
        assertEquals("平板上的改动", studio.doc.project.getString("title"));
        assertEquals(List.of("image"), types(studio.doc));
        assertFalse(studio.conflict || studio.dirty || draft.exists());
    }

    @Test
    public void generatesAnImageFromTheWorkbenchAndAVideoFromANode() throws Exception {
        open();
        driver.steps("tap:canvas-new|tap:canvas-menu|tap:生图工作台|type:canvas-workbench-prompt=雨夜的霓虹街道|tap:canvas-generate");
        // Generation shows a confirmation with the balance before spending, even when the balance
        // is zero.
        assertTrue(driver.texts().contains("当前可用 0.0 AOE 积分。生成将按正式服模型的实际用量计费。"));
        driver.tap("确认生成");
        later(3000);
        // After the polling time, the node holds the generated image's server path and a success
        // status. Its media is cached under the owner id plus that path.
        assertEquals("success /api/aoe/generated-images/image-1.png", meta(0).getString("status") + " " + meta(0).getString("content"));
        assertNotNull(studio.media.cache.get("user-1:" + meta(0).getString("content")));

        driver.steps("tap:canvas-workbench-back|tap:canvas-add|tap:canvas-tool-video|tap:canvas-selection|tap:编辑节点|type:canvas-node-prompt=海浪拍岸|tap:生成|tap:确认生成");
        later(5000);
        assertEquals("success /api/aoe/video/video-task-1/output/0", selected().getString("status") + " " + selected().getString("content"));
    }

    @Test
    public void promptLibrarySearchesCopiesAndAddsToTheBoard() throws Exception {
        open();
        driver.steps("tap:canvas-new|tap:canvas-menu|tap:提示词库");
        assertEquals("城市夜景 · 电影感", text("canvas-prompt-0"));
        // The first shown EditText on the prompt library screen is its search box. The text is set
        // directly and the search button is then tapped.
        first(studio.view, EditText.class).setText("咖啡馆");
        driver.steps("tap:canvas-prompts-search|tap:canvas-prompt-1|tap:复制");
        String prompt = "以咖啡馆为主体，水彩风格，细节清晰，构图平衡。";
        ClipboardManager clipboard = driver.activity.getSystemService(ClipboardManager.class);
        assertEquals(prompt, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Adding a prompt returns to the editor with a new node whose content is the prompt.
        driver.steps("tap:canvas-prompt-1|tap:加入画布");
        assertEquals("editor", studio.screen);
        assertEquals(prompt, meta(0).getString("content"));
    }

    @Test
    public void assetLibraryUploadsAddsSavesAndDeletes() throws Exception {
        open();
        // pick: answers the file chooser with this file. The upload becomes an asset and the node
        // points at the asset's URL.
        driver.steps("tap:canvas-new|tap:canvas-add|tap:canvas-tool-upload|pick:" + file("晨光.png", PNG));
        JSONObject uploaded = assets().getJSONObject(0);
        assertEquals("晨光.png image", uploaded.getString("title") + " " + uploaded.getString("kind"));
        assertEquals(uploaded.getString("url"), meta(0).getString("content"));
        driver.steps("tap:canvas-add|tap:canvas-tool-text|type:canvas-node-content=分镜说明|tap:保存|tap:canvas-selection|tap:保存为素材");
        // The asset list is newest first, so the text saved last is at index 0 and the image
        // upload moves to index 1.
        assertEquals("text 分镜说明", assets().getJSONObject(0).getString("kind") + " " + assets().getJSONObject(0).getString("caption"));
        driver.steps("tap:canvas-add|tap:canvas-tool-assets|tap:canvas-asset-add-1");
        assertEquals("editor", studio.screen);
        assertEquals(uploaded.getString("url"), meta(2).getString("content"));
        // Deleting index 0 removes the text asset. The studio's own list and the server both keep
        // only the image.
        driver.steps("tap:canvas-add|tap:canvas-tool-assets|tap:canvas-asset-delete-0|tap:确定");
        assertEquals(1, assets().length());
        assertEquals(uploaded.getString("url"), studio.assets.getJSONObject(0).getString("url"));
    }

    @Test
    public void previewsImageVideoAudioAndText() throws Exception {
        open();
        upload("text", "text/plain", "旁白：清晨的街道".getBytes(StandardCharsets.UTF_8));
        byte[] wav = new byte[844], clip = Files.readAllBytes(Path.of("src/main/assets/cards/clip.mp4"));
        // Writes a 44-byte WAV header ahead of 800 data bytes, 844 bytes in all. The RIFF size is
        // 844 - 8 = 836, then a 16-byte fmt chunk: PCM (1), mono (1), 8000 Hz, 8000 bytes per
        // second, 1-byte frames, 8 bits. The data chunk size is 800.
        ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".getBytes()).putInt(836).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(800);
        upload("audio", "audio/wav", wav);
        upload("video", "video/mp4", clip);
        upload("image", "image/png", PNG);
        // Uploads were made text, audio, video, image, and the newest-first list puts the image at
        // preview 0, the video at 1, the audio at 2 and the text at 3.
        driver.steps("tap:canvas-new|tap:canvas-add|tap:canvas-tool-assets|tap:canvas-asset-preview-0");
        assertNotNull(first(driver.find("关闭").getRootView(), ImageView.class).getDrawable());
        driver.steps("tap:关闭|tap:canvas-asset-preview-1");
        // The video preview plays from a local file whose bytes equal the uploaded clip.
        assertArrayEquals(clip, Files.readAllBytes(Path.of(Shadow.<HostVideoView>extract(studio.media.video).getVideoPath())));
        assertTrue(studio.media.video.isPlaying());
        // After the play/pause toggle, the audio is not playing.
        driver.steps("tap:关闭|tap:canvas-asset-preview-2|tap:播放 / 暂停");
        assertFalse(studio.media.audio.isPlaying());
        driver.steps("tap:关闭|tap:canvas-asset-preview-3");
        assertTrue(driver.texts().contains("旁白：清晨的街道"));
        driver.tap("关闭");
        // Closing the last preview leaves no preview open.
        assertNull(studio.media.preview);
    }

    @Test
    public void exportsProjectsAsAZipWithTheirMedia() throws Exception {
        open();
        // Builds the exported project offline: an image node pointing at an uploaded asset and a
        // text node with no media.
        CanvasDocument poster = new CanvasDocument(CanvasDocument.create("海报"));
        CanvasDocument.put(poster.meta(poster.add("image", 0, 0)), "content", upload("image", "image/png", PNG));
        poster.add("text", 400, 0);
        String id = putProject(poster.project);
        File zip = file("画布.zip", new byte[0]);
        // save: answers the save dialog with the empty temp file, and the export writes the zip
        // into it.
        driver.steps("tap:canvas-refresh|tap:canvas-export-all|save:" + zip);
        assertEquals("画布已导出", text("canvas-status"));
        Map<String, byte[]> entries = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) entries.put(entry.getName(), in.readAllBytes());
        }
        JSONObject manifest = new JSONObject(new String(entries.get("projects.json"), StandardCharsets.UTF_8));
        assertEquals("infinite-canvas", manifest.getString("app"));
        JSONObject exported = manifest.getJSONArray("projects").getJSONObject(0), media = exported.getJSONArray("files").getJSONObject(0);
        assertEquals(id, exported.getJSONObject("project").getString("id"));
        assertTrue(media.getString("path").startsWith("projects/" + id + "/files/"));
        assertArrayEquals(PNG, entries.get(media.getString("path")));
        assertEquals(media.getString("storageKey"), exported.getJSONObject("project").getJSONArray("nodes").getJSONObject(0).getJSONObject("metadata").getString("storageKey"));
        // Only the manifest and the single image file are packed. The text node adds no entry, and
        // the image's path and storage key tie the file to its node.
        assertEquals(2, entries.size());
    }

    /** GL never draws here: the director's controls are followed to the scene the project saves. */
    @Test
    public void directorControlsEditTheSavedScene() throws Exception {
        open();
        // Adds a box next to the default character and drags it 100 pixels to the right in
        // translate mode.
        driver.steps("tap:canvas-new|tap:canvas-add|tap:canvas-tool-director|tap:director-add|tap:立方体|tap:director-translate|drag:160,300;260,300");
        JSONArray objects = studio.doc.project.getJSONObject("nativeDirectorProject").getJSONArray("objects");
        assertEquals("character box", objects.getJSONObject(0).getString("geometryType") + " " + objects.getJSONObject(1).getString("geometryType"));
        // A 100-pixel drag moves the box along x by 100 · 0.012 · 4.5 / 9 = 0.6, from 0.8 to 1.4.
        assertEquals(0.8 + 100 * 0.012 * 4.5 / 9, objects.getJSONObject(1).getJSONObject("transform").getJSONArray("position").getDouble(0), 1e-6);
        driver.steps("tap:director-more|tap:director-objects|tap:角色 1|tap:完成|tap:director-more|tap:director-pose|tap:T 字站姿");
        driver.steps("tap:director-more|tap:director-camera|tap:保存当前视角为机位|tap:director-more|tap:director-scene|tap:director-ground|tap:完成");
        JSONObject scene = studio.doc.project.getJSONObject("nativeDirectorProject");
        assertEquals(scene.getJSONArray("cameras").getJSONObject(0).getString("id"), scene.getString("activeCameraId"));
        assertFalse(scene.getJSONObject("scene").getBoolean("showGround"));
        // Undo reverts only the last change, hiding the ground, and back saves the scene into the
        // project. The cloud copy keeps the T pose with arms at -90 and 90 but shows the ground
        // again.
        driver.steps("tap:director-more|tap:director-undo|tap:director-back");
        later(800);
        assertEquals("editor", studio.screen);
        scene = cloudProject(studio.doc.project.getString("id")).getJSONObject("nativeDirectorProject");
        assertTrue(scene.getJSONObject("scene").getBoolean("showGround"));
        JSONObject controls = scene.getJSONArray("objects").getJSONObject(0).getJSONObject("characterRig").getJSONObject("controls");
        assertEquals("-90 90", controls.getInt("leftArm") + " " + controls.getInt("rightArm"));
    }

    @Test
    public void rotationRelaysTheLayoutAndBackClosesLayersInOrder() throws Exception {
        open();
        String id = putProject(CanvasDocument.create("远端"));
        putProject(CanvasDocument.create("另一张"));
        driver.tap("canvas-refresh");
        // The project grid has one column in the starting orientation and two after a rotation.
        assertEquals(1, ((GridLayout) driver.find("canvas-project-" + id).getParent().getParent()).getColumnCount());
        driver.steps("rotate");
        assertEquals(2, ((GridLayout) driver.find("canvas-project-" + id).getParent().getParent()).getColumnCount());
        driver.steps("tap:canvas-open-" + id);
        // After the rotation the editor's top controls are 340 dp wide. Rotating back gives them
        // MATCH_PARENT (-1).
        assertEquals(studio.view.dp(340), driver.find("canvas-top-controls").getWidth());
        driver.steps("rotate");
        assertEquals(-1, driver.find("canvas-top-controls").getLayoutParams().width);

        // Back closes the innermost layer first: the menu dialog, then focus mode, then the editor
        // back to the library, and finally the studio itself.
        driver.steps("tap:canvas-menu|back");
        assertFalse(studio.view.dialog.isShowing());
        driver.steps("tap:canvas-focus|back");
        assertTrue(driver.find("canvas-tools-dock").isShown());
        driver.steps("back");
        assertEquals("library", studio.screen);
        driver.steps("back");
        assertFalse(driver.activity.connected.visible);
    }

    // The rules the jobs rest on.

    @Test
    public void documentsRefuseBrokenProjectsAndWorkOnTheirOwnCopy() throws Exception {
        JSONObject created = CanvasDocument.create("草稿");
        // The document works on its own copy, so adding a node leaves the JSON it was built from
        // unchanged.
        new CanvasDocument(created).add("text", 0, 0);
        assertEquals(0, created.getJSONArray("nodes").length());
        // Each of these is refused: an id with a space, a missing nodes array, a missing
        // connections array, a node without a position, and a node without an id.
        for (String broken : List.of("{id:'a b',nodes:[],connections:[]}", "{id:'a',connections:[]}", "{id:'a',nodes:[]}",
                "{id:'a',nodes:[{id:'n'}],connections:[]}", "{id:'a',nodes:[{position:{}}],connections:[]}"))
            assertThrows(IllegalArgumentException.class, () -> new CanvasDocument(new JSONObject(broken)));
        JSONObject full = new JSONObject().put("id", "full").put("nodes", new JSONArray()).put("connections", new JSONArray());
        // Exactly 2000 nodes are accepted, and one more is refused.
        for (int i = 0; i < 2000; i++) full.getJSONArray("nodes").put(new JSONObject().put("id", "n" + i).put("position", new JSONObject()));
        new CanvasDocument(full);
        full.getJSONArray("nodes").put(new JSONObject().put("id", "over").put("position", new JSONObject()));
        assertThrows(IllegalArgumentException.class, () -> new CanvasDocument(full));
    }

    @Test
    public void undoKeepsFortyDistinctStepsAndANewEditClearsRedo() {
        CanvasDocument doc = new CanvasDocument(CanvasDocument.create("草稿"));
        // Two checkpoints with nothing changed between them store only one snapshot.
        doc.checkpoint();
        doc.checkpoint();
        assertEquals(1, doc.undo.size());
        // Of the 45 additions only the last 40 can be undone, so undoing everything leaves 5
        // nodes. Redo brings one back, giving 6.
        for (int i = 0; i < 45; i++) doc.add("text", i, 0);
        int steps = 0;
        while (doc.undo()) steps++;
        assertEquals(40, steps);
        assertEquals(5, doc.nodes().length());
        assertTrue(doc.redo());
        assertEquals(6, doc.nodes().length());
        // A new edit after an undo clears the redo stack, and undoing that edit returns to 6
        // nodes.
        doc.add("image", 0, 0);
        assertFalse(doc.redo());
        assertTrue(doc.undo());
        assertEquals(6, doc.nodes().length());
    }

    @Test
    public void linksRefuseSelfDuplicatesAndMissingNodesAndFollowCopiesAndRemovals() throws Exception {
        CanvasDocument doc = new CanvasDocument(CanvasDocument.create("草稿"));
        String a = doc.add("text", 0, 0).getString("id"), b = doc.add("image", 0, 0).getString("id"), c = doc.add("video", 0, 0).getString("id");
        // Self links and links to unknown nodes are refused. A repeated link is refused without
        // taking an undo snapshot, while the reverse direction is a separate link.
        assertFalse(doc.connect(a, a));
        assertFalse(doc.connect(a, "missing"));
        assertTrue(doc.connect(a, c));
        int snapshots = doc.undo.size();
        assertFalse(doc.connect(a, c));
        assertEquals(snapshots, doc.undo.size());
        assertTrue(doc.connect(c, a));
        assertTrue(doc.connect(b, c));
        JSONArray references = doc.references(c);
        // References come in the order the links were made.
        assertEquals(a + " " + b, references.getJSONObject(0).getString("id") + " " + references.getJSONObject(1).getString("id"));
        JSONObject copy = doc.duplicate(b);
        // The duplicate's metadata is a separate copy, so changing it leaves the source's content
        // empty. The copy sits 40 units right of the source's x of 0.
        CanvasDocument.put(doc.meta(copy), "content", "副本");
        assertEquals("", doc.meta(doc.node(b)).getString("content"));
        assertEquals(40, copy.getJSONObject("position").getDouble("x"), 0);
        // Removing a drops both of its links, a→c and c→a, leaving only b→c.
        doc.remove(Set.of(a));
        assertEquals(1, doc.edges().length());
        assertEquals(b, doc.edges().getJSONObject(0).getString("fromNodeId"));
    }

    @Test
    public void taskAnswersGiveTheirIdAndFirstMediaOutputAndPathsRoute() throws Exception {
        // Short paths map to different API prefixes: projects to the canvas API, prompts to the
        // studio API, session to auth, and video to the video API.
        assertEquals("/api/aoe/canvas/projects/a", CanvasStudio.route("/projects/a"));
        assertEquals("/studio/api/prompts?keyword=x", CanvasStudio.route("/prompts?keyword=x"));
        assertEquals("/api/aoe/auth/session", CanvasStudio.route("/session"));
        assertEquals("/api/aoe/video/t", CanvasStudio.route("/video/t"));
        String[] keys = {"task_id", "taskId", "prediction_id", "predictionId", "job_id", "jobId", "id"};
        // A top-level id wins over a nested data.taskId, and keys nested under data are still
        // found, but ids inside arrays are not.
        assertEquals("7", CanvasStudio.extract(new JSONObject("{data:{taskId:'nested'},id:7}"), keys));
        assertEquals("j", CanvasStudio.extract(new JSONObject("{data:{job_id:'j'}}"), keys));
        assertEquals("", CanvasStudio.extract(new JSONObject("{items:[{taskId:'x'}]}"), keys));
        // Media is found in nested results and base64 image data becomes a PNG data URL. Entries
        // that fail the checks give "", such as a non-image data URL or an answer with an ftp
        // video link, and empty entries in an outputs array are skipped.
        assertEquals("https://cdn.example/x.png", CanvasStudio.output(new JSONObject("{result:{images:[{url:'https://cdn.example/x.png'}]}}"), "", false));
        assertEquals("", CanvasStudio.output(new JSONObject("{url:'https://cdn.example/x.png',video_url:'ftp://x'}"), "", false));
        assertEquals("data:image/png;base64,QUJD", CanvasStudio.output(new JSONObject("{b64_json:'QUJD'}"), "", false));
        assertEquals("", CanvasStudio.output(new JSONObject("{imageUrl:'data:text/plain;base64,QUJD'}"), "", false));
        assertEquals("/uploads/a.mp4", CanvasStudio.output(new JSONObject("{outputs:['','/uploads/a.mp4']}"), "", false));
    }

    static String linked(CanvasDocument doc, JSONObject target, String type, String key, String value) {
        // Adds a node of type with one metadata key set. When target is not null it links the new
        // node into the target, so the target sees it as a reference.
        JSONObject node = doc.add(type, 0, 0);
        CanvasDocument.put(doc.meta(node), key, value);
        if (target != null) doc.connect(node.optString("id"), target.optString("id"));
        return node.optString("id");
    }

    String refused(JSONObject node, String kind) {
        // Returns the message of the IllegalArgumentException that payload throws, so the reason
        // can be compared.
        return assertThrows(IllegalArgumentException.class, () -> studio.payload(node, kind)).getMessage();
    }

    @Test
    public void generationTakesLinkedNodesWithinItsLimits() throws Exception {
        open();
        driver.steps("tap:canvas-new|tap:canvas-menu|tap:生图工作台|type:canvas-workbench-prompt=海边|tap:canvas-workbench-connect");
        CanvasBoardView board = studio.view.board;
        // Connecting the workbench selects its node and zooms so that only it is visible.
        assertEquals(studio.workbenchNode, board.selected);
        assertTrue(board.visibleNodes() == 1 && board.k > .5);
        CanvasDocument doc = studio.doc;
        JSONObject target = doc.node(studio.workbenchNode);
        linked(doc, target, "text", "content", "暮色");
        linked(doc, target, "config", "prompt", "胶片颗粒");
        JSONObject image = studio.payload(target, "image");
        // The prompt joins the linked config's prompt, then the linked text, then the node's own
        // prompt, one per line. With no image references the request is text_to_image at
        // 1024x1024, medium quality.
        assertEquals("胶片颗粒\n暮色\n海边 text_to_image 1024x1024 medium", image.getString("prompt") + " " + image.getString("mode") + " " + image.getString("size") + " " + image.getString("quality"));
        for (int i = 0; i < 10; i++) linked(doc, target, "image", "content", "/uploads/assets/" + i);
        // Ten linked images switch the request to edit mode, and an eleventh is refused.
        assertEquals("edit", studio.payload(target, "image").getString("mode"));
        linked(doc, target, "image", "content", "/uploads/assets/10");
        assertEquals("最多使用 10 张参考图片", refused(target, "image"));

        JSONObject clip = doc.node(linked(doc, null, "video", "prompt", "追光"));
        CanvasDocument.put(doc.meta(clip), "seconds", "20");
        CanvasDocument.put(doc.meta(clip), "model", "seedance-2.0-mini");
        JSONObject video = studio.payload(clip, "video");
        // A request for 20 seconds is capped at 15. This model gives the character specialization
        // at 720p and 16:9.
        assertEquals("15 character 720p 16:9", video.getInt("duration") + " " + video.getString("specialization") + " " + video.getString("resolution") + " " + video.getString("ratio"));
        CanvasDocument.put(doc.meta(clip), "seconds", "2");
        // A request for 2 seconds is raised to 4.
        assertEquals(4, studio.payload(clip, "video").getInt("duration"));
        linked(doc, clip, "audio", "content", "/uploads/assets/s");
        // An audio reference alone is refused for video, a blob: reference is refused as local to
        // another device, and a node with no prompt and no text link is refused.
        assertEquals("音频参考还需搭配图片或视频", refused(clip, "video"));
        JSONObject local = doc.node(linked(doc, null, "image", "prompt", "雪"));
        linked(doc, local, "image", "content", "blob:local");
        assertEquals("请在原设备将参考素材上传到素材库后再使用。", refused(local, "image"));
        assertEquals("请先填写提示词，或连接文本节点。", refused(doc.add("image", 0, 0), "image"));
    }

    @Test
    public void aConfigNodeGeneratesIntoALinkedNodeAndFailuresMarkTheNode() throws Exception {
        open();
        // Generating from a config node creates a new image node linked from it. The output
        // succeeds while the config itself returns to idle.
        driver.steps("tap:canvas-new|tap:canvas-add|tap:canvas-tool-config|type:canvas-node-prompt=城市航拍|tap:生成|tap:确认生成");
        later(3000);
        JSONObject config = studio.doc.nodes().getJSONObject(0), output = studio.doc.nodes().getJSONObject(1);
        assertEquals(config.getString("id"), studio.doc.references(output.getString("id")).getJSONObject(0).getString("id"));
        assertEquals("image success idle", output.getString("type") + " " + meta(1).getString("status") + " " + meta(0).getString("status"));

        CanvasStudio.Transport real = studio.transport;
        // Image task queries now report failure while other requests still reach the server, so
        // the node is marked as an error with a failure notice.
        studio.transport = (path, method, body) -> path.startsWith("/api/aoe/image/") ? new JSONObject().put("status", "failed") : real.request(path, method, body);
        driver.steps("tap:canvas-add|tap:canvas-tool-image|tap:canvas-selection|tap:编辑节点|type:canvas-node-prompt=雪山|tap:生成|tap:确认生成");
        assertEquals("error", selected().getString("status"));
        assertEquals("生成失败", studio.notice);
        // Every POST now times out. The submission can't be confirmed, so the node is flagged and
        // the notice says it will not resubmit on its own.
        studio.transport = (path, method, body) -> {
            if (method.equals("POST")) throw new java.net.SocketTimeoutException();
            return real.request(path, method, body);
        };
        driver.steps("tap:canvas-selection|tap:编辑节点|tap:生成|tap:确认生成");
        assertTrue(selected().getBoolean("submissionUnconfirmed"));
        assertEquals("提交未确认，请检查素材库；不会自动再次扣费提交。", studio.notice);
        // Opening generate again on the flagged node warns that a second submission may be billed
        // twice.
        driver.steps("tap:canvas-selection|tap:编辑节点|tap:生成");
        assertTrue(String.join("|", driver.texts()).contains("上次提交结果未确认，请先检查素材库；再次提交可能重复计费。"));
    }

    @Test
    public void aConflictKeepsTheDraftOrSavesACopyAndAStaleDeleteIsRefused() throws Exception {
        open();
        driver.tap("canvas-new");
        later(800);
        String id = studio.doc.project.getString("id");
        putProject(cloudProject(id).put("title", "平板上的改动"));
        driver.steps("tap:canvas-add|tap:canvas-tool-video");
        later(800);
        // Keeping the draft leaves the conflict open and the draft file in place.
        driver.steps("tap:canvas-status|tap:保留草稿");
        assertTrue(studio.conflict && studio.draftFile(id).isFile());
        // Saving a copy creates a new project titled with a copy suffix that holds the local node.
        // The original on the server stays with 0 nodes.
        driver.steps("tap:canvas-status|tap:另存副本");
        later(800);
        String copy = studio.doc.project.getString("id");
        assertEquals("AOE 画布 1 副本 1", cloudProject(copy).getString("title") + " " + cloudProject(copy).getJSONArray("nodes").length());
        assertEquals(0, cloudProject(id).getJSONArray("nodes").length());

        driver.steps("back");
        putProject(cloudProject(copy).put("title", "手机上的改动"));
        // The copy was changed elsewhere after the library loaded, so the delete is refused and
        // the copy stays on the server.
        driver.steps("tap:canvas-delete-" + copy + "|tap:确定");
        assertEquals("此画布已在其他设备更新，请刷新后重新确认删除。", text("canvas-status"));
        assertNotNull(cloudProject(copy));
        // Opening the original restores the kept draft, with its video node, and asks for a retry
        // of the save.
        driver.tap("canvas-open-" + id);
        assertEquals("已恢复未同步草稿，请点保存重试。", text("canvas-status"));
        assertEquals(List.of("video"), types(studio.doc));
    }

    @Test
    public void aLostSessionClearsTheStudioAndAsksForTheAccount() throws Exception {
        open();
        driver.tap("canvas-new");
        File draft = studio.draftFile(studio.doc.project.getString("id"));
        // The session ends on the server. The save after the next edit then sends the flow to the
        // account page with the canvas pending, clears the document and owner, and keeps the local
        // draft.
        cloud("POST", "/api/aoe/auth/logout", new JSONObject());
        driver.steps("tap:canvas-add|tap:canvas-tool-image");
        later(800);
        assertEquals("account canvas", driver.activity.connected.page + " " + driver.activity.connected.pending);
        assertNull(studio.doc);
        assertEquals("", studio.owner);
        assertTrue(draft.isFile());
    }
}
