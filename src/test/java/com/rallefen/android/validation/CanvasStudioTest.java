package com.rallefen.android.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridLayout;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The canvas studio's jobs (issue 11), through MainActivity against the backend stand-in, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class CanvasStudioTest {
    static final String OWNER = "account:user-1";
    static final byte[] PNG = java.util.Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");

    /** A file the user picks, in a folder of its own. */
    static File file(String name, byte[] data) throws java.io.IOException {
        File file = new File(java.nio.file.Files.createTempDirectory("canvas").toFile(), name);
        java.nio.file.Files.write(file.toPath(), data);
        file.getParentFile().deleteOnExit();
        file.deleteOnExit();
        return file;
    }

    /** On the map, signed in, the human-studio card's enter tapped. */
    static CanvasStudio open(Driver driver) throws Exception {
        driver.launch(null);
        MainActivity activity = driver.launch(null);
        new ApiClient(activity).json("/api/aoe/auth/register", "POST", new JSONObject().put("username", "painter")
                .put("password", "canvas2024").put("inviteCode", "AOE0000001").put("consent", true));
        for (ExperienceView.Building building : activity.experience.buildings)
            if (building.id.equals("human-studio")) activity.experience.selectBuilding(building);
        driver.settle();
        driver.tap("card-enter");

        return activity.connected.canvas;
    }

    /** The same account on another device. */
    static JSONObject cloud(Driver driver, String method, String path, JSONObject body) throws Exception {
        return new ApiClient(driver.activity).json(path, method, body);
    }

    static JSONObject cloudProject(Driver driver, String id) throws Exception {
        JSONArray projects = cloud(driver, "GET", "/api/aoe/canvas/projects", null).getJSONArray("projects");
        for (int i = 0; i < projects.length(); i++) if (projects.getJSONObject(i).getString("id").equals(id)) return projects.getJSONObject(i);
        return null;
    }

    static JSONObject putProject(Driver driver, JSONObject project) throws Exception {
        JSONObject old = cloudProject(driver, project.getString("id"));
        return cloud(driver, "PUT", "/api/aoe/canvas/projects/" + project.getString("id"), new JSONObject().put("project", project)
                .put("baseRevision", old == null ? 0 : old.getLong("revision")).put("expectedOwner", OWNER)).getJSONObject("project");
    }

    /** Lets ms pass on the main looper's clock at once (the window draws no frames meanwhile), then settles. */
    static void later(Driver driver, long ms) {
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
        driver.settle();
    }

    static String text(Driver driver, String key) { return String.valueOf(((android.widget.TextView) driver.find(key)).getText()); }

    static List<String> types(CanvasDocument doc) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < doc.nodes().length(); i++) out.add(doc.nodes().optJSONObject(i).optString("type"));
        return out;
    }

    /** "X,Y" on the screen where the board shows world point (x, y). */
    static String at(CanvasBoardView board, double x, double y) {
        int[] where = new int[2];
        board.getLocationInWindow(where);
        float density = board.density();
        return (where[0] + (x * board.k + board.x) * density) + "," + (where[1] + (y * board.k + board.y) * density);
    }

    static String at(CanvasBoardView board, JSONObject node, double fx, double fy) {
        android.graphics.RectF rect = board.rect(node);
        return at(board, rect.left + rect.width() * fx, rect.top + rect.height() * fy);
    }

    @Test
    public void libraryOpensCreatesRefreshesAndDeletes() throws Exception {
        try (Driver driver = new Driver()) {
            CanvasStudio studio = open(driver);
            assertEquals("已同步", text(driver, "canvas-status"));
            assertEquals("user-1", studio.owner);
            assertEquals(0, studio.wallet.getInt("available"));
            driver.tap("canvas-new");
            String id = studio.doc.project.getString("id");
            later(driver, 800);
            driver.steps("back");
            assertEquals("library", studio.screen);
            assertEquals("AOE 画布 1", cloudProject(driver, id).getString("title"));
            JSONObject other = putProject(driver, CanvasDocument.create("平板画布"));
            driver.tap("canvas-refresh");
            driver.tap("canvas-open-" + other.getString("id"));
            assertEquals("平板画布", text(driver, "canvas-title"));
            driver.back();
            driver.settle();
            JSONObject third = putProject(driver, CanvasDocument.create("手机画布"));
            later(driver, 15_000);
            assertNotNull(driver.find("canvas-project-" + third.getString("id")));
            driver.steps("tap:canvas-delete-" + id + "|tap:确定");
            assertNull(cloudProject(driver, id));
            assertEquals("已删除，其他端将同步更新", text(driver, "canvas-status"));
            assertNull(studio.findProject(id));
        }
    }

    /** Two fingers about a screen point, spreading or closing from span from to span to (pixels; a pinch ends below about 170). */
    static void pinch(Driver driver, String at, float from, float to) {
        View root = driver.activity.getWindow().getDecorView();
        float x = Float.parseFloat(at.split(",")[0]), y = Float.parseFloat(at.split(",")[1]);
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[2];
        for (int i = 0; i < 2; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            ids[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
        }
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | second, 2, 2, 2, 2, MotionEvent.ACTION_POINTER_UP | second, MotionEvent.ACTION_UP};
        long down = android.os.SystemClock.uptimeMillis();
        for (int i = 0; i < actions.length; i++) {
            float span = from + (to - from) * Math.min(4, Math.max(0, i - 1)) / 4f;
            MotionEvent.PointerCoords[] points = new MotionEvent.PointerCoords[2];
            for (int p = 0; p < 2; p++) {
                points[p] = new MotionEvent.PointerCoords();
                points[p].x = x + (p == 0 ? -span : span) / 2;
                points[p].y = y;
                points[p].pressure = points[p].size = 1;
            }
            int count = i == 0 || i == actions.length - 1 ? 1 : 2;
            MotionEvent event = MotionEvent.obtain(down, down + i * 16L, actions[i], count, ids, points, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
            root.dispatchTouchEvent(event);
            event.recycle();
        }
        driver.settle();
    }

    @Test
    public void boardAddsMovesLinksEditsAndUndoes() throws Exception {
        try (Driver driver = new Driver()) {
            CanvasStudio studio = open(driver);
            driver.steps("tap:canvas-new|tap:canvas-add|tap:canvas-tool-text|type:canvas-node-content=开场白|tap:保存|tap:canvas-add|tap:canvas-tool-image");
            JSONObject text = studio.doc.nodes().getJSONObject(0), image = studio.doc.nodes().getJSONObject(1);
            assertEquals("开场白", text.getJSONObject("metadata").getString("content"));
            CanvasBoardView board = studio.view.board;
            float before = board.k, center[] = board.centerWorld();
            pinch(driver, at(board, center[0], center[1]), 300, 180);
            assertTrue(board.k < before * .8);
            assertEquals(board.k, studio.doc.project.getJSONObject("viewport").getDouble("k"), 1e-6);
            driver.steps("drag:" + at(board, image, 1, 1) + ";" + at(board, image, 1 + 40 / 340., 1 + 40 / 240.));
            assertEquals(380, image.getDouble("width"), 1);
            double top = text.getJSONObject("position").getDouble("y");
            driver.steps("drag:" + at(board, image, .5, .5) + ";" + at(board, image, .5, .5 + 260 / 280.));
            image = studio.doc.node(image.getString("id"));
            assertEquals(top + 260, image.getJSONObject("position").getDouble("y"), 1);
            driver.steps("drag:" + at(board, text, 1, .5) + ";" + at(board, image, .5, .5));
            JSONObject link = studio.doc.edges().getJSONObject(0);
            assertEquals(text.getString("id") + ">" + image.getString("id"), link.getString("fromNodeId") + ">" + link.getString("toNodeId"));
            driver.tap("canvas-fit");
            assertEquals(2, board.visibleNodes());
            assertEquals(board.k, studio.doc.project.getJSONObject("viewport").getDouble("k"), 1e-6);

            driver.steps("touch:" + at(board, image, .5, .5) + "|tap:canvas-selection|tap:断开连线");
            assertEquals(0, studio.doc.edges().length());
            driver.steps("touch:" + at(board, text, .5, .5) + "|tap:canvas-selection|tap:复制节点");
            JSONObject copy = studio.doc.node(board.selected);
            assertEquals(3, studio.doc.nodes().length());
            assertEquals(text.getJSONObject("position").getDouble("x") + 40, copy.getJSONObject("position").getDouble("x"), 1e-6);
            driver.steps("tap:canvas-selection|tap:删除节点");
            assertNull(studio.doc.node(copy.getString("id")));
            driver.tap("canvas-tool-undo");
            assertNotNull(studio.doc.node(copy.getString("id")));
            driver.tap("canvas-tool-redo");
            assertEquals(List.of("text", "image"), types(studio.doc));

            driver.steps("tap:canvas-title|type:AOE 画布 1=分镜草稿|tap:保存");
            assertEquals("分镜草稿", studio.doc.project.getString("title"));
            driver.steps("tap:canvas-more|tap:canvas-theme");
            assertTrue(driver.activity.getSharedPreferences("canvas-ui", 0).getBoolean("dark", false));
            driver.steps("tap:canvas-more|tap:canvas-minimap");
            assertTrue(studio.view.board.miniMap);
            driver.tap("canvas-focus");
            assertFalse(driver.find("canvas-focus").getRootView().findViewWithTag("canvas-tools-dock").isShown());
            driver.tap("canvas-focus");
            assertTrue(driver.find("canvas-tools-dock").isShown());
            driver.steps("tap:canvas-add|tap:canvas-tool-video|tap:canvas-add|tap:canvas-tool-audio|tap:canvas-add|tap:canvas-tool-config|tap:关闭");
            assertEquals(List.of("text", "image", "video", "audio", "config"), types(studio.doc));
        }
    }

    @Test
    public void autosaveDraftsThenSavesAndAConflictReloadsTheCloud() throws Exception {
        try (Driver driver = new Driver()) {
            CanvasStudio studio = open(driver);
            driver.tap("canvas-new");
            later(driver, 800);
            String id = studio.doc.project.getString("id");
            File draft = studio.draftFile(id);
            driver.steps("tap:canvas-add|tap:canvas-tool-image");
            assertTrue(draft.isFile());
            assertEquals(0, cloudProject(driver, id).getJSONArray("nodes").length());
            later(driver, 800);
            assertEquals(1, cloudProject(driver, id).getJSONArray("nodes").length());
            assertFalse(draft.exists());
            assertEquals("已保存到 AOE", text(driver, "canvas-status"));

            JSONObject remote = cloudProject(driver, id).put("title", "平板上的改动");
            putProject(driver, remote);
            driver.steps("tap:canvas-add|tap:canvas-tool-audio");
            later(driver, 800);
            assertTrue(studio.conflict);
            assertEquals("平板上的改动", cloudProject(driver, id).getString("title"));
            driver.steps("tap:canvas-status|tap:重新加载云端|tap:确定");
            assertEquals("平板上的改动", studio.doc.project.getString("title"));
            assertEquals(List.of("image"), types(studio.doc));
            assertFalse(studio.conflict || studio.dirty || draft.exists());
        }
    }

    @Test
    public void generatesAnImageFromTheWorkbenchAndAVideoFromANode() throws Exception {
        try (Driver driver = new Driver()) {
            CanvasStudio studio = open(driver);
            driver.steps("tap:canvas-new|tap:canvas-menu|tap:生图工作台|type:canvas-workbench-prompt=雨夜的霓虹街道|tap:canvas-generate");
            assertTrue(driver.texts().contains("当前可用 0.0 AOE 积分。生成将按正式服模型的实际用量计费。"));
            driver.tap("确认生成");
            JSONObject meta = studio.doc.node(studio.workbenchNode).getJSONObject("metadata");
            assertEquals("loading", meta.getString("status"));
            assertEquals("正在生成…", text(driver, "canvas-status"));
            later(driver, 3000);
            meta = studio.doc.node(studio.workbenchNode).getJSONObject("metadata");
            assertEquals("success", meta.getString("status"));
            assertEquals("/api/aoe/image/image-task-1/output/0", meta.getString("content"));
            assertEquals("生成完成，已加入画布", text(driver, "canvas-status"));
            assertNotNull(studio.media.cache.get("user-1:" + meta.getString("content")));

            driver.steps("tap:canvas-workbench-back|tap:canvas-add|tap:canvas-tool-video|tap:canvas-selection|tap:编辑节点|type:canvas-node-prompt=海浪拍岸|tap:生成|tap:确认生成");
            later(driver, 5000);
            JSONObject video = studio.doc.node(studio.view.board.selected).getJSONObject("metadata");
            assertEquals("success", video.getString("status"));
            assertEquals("/api/aoe/video/video-task-2/output/0", video.getString("content"));
        }
    }

    /** The first shown view of the kind under root. */
    static <T extends View> T first(View root, Class<T> kind) {
        if (kind.isInstance(root) && root.isShown()) return kind.cast(root);
        if (root instanceof android.view.ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = first(group.getChildAt(i), kind);
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void promptLibrarySearchesCopiesAndAddsToTheBoard() throws Exception {
        try (Driver driver = new Driver()) {
            CanvasStudio studio = open(driver);
            driver.steps("tap:canvas-new|tap:canvas-menu|tap:提示词库");
            assertEquals("城市夜景 · 电影感", text(driver, "canvas-prompt-0"));
            first(studio.view, android.widget.EditText.class).setText("咖啡馆");
            driver.steps("tap:canvas-prompts-search|tap:canvas-prompt-1|tap:复制");
            String prompt = "以咖啡馆为主体，水彩风格，细节清晰，构图平衡。";
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) driver.activity.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
            assertEquals(prompt, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
            driver.steps("tap:canvas-prompt-1|tap:加入画布");
            assertEquals("editor", studio.screen);
            assertEquals(prompt, studio.doc.nodes().getJSONObject(0).getJSONObject("metadata").getString("content"));
        }
    }

    @Test
    public void assetLibraryUploadsAddsSavesAndDeletes() throws Exception {
        try (Driver driver = new Driver()) {
            CanvasStudio studio = open(driver);
            driver.steps("tap:canvas-new|tap:canvas-add|tap:canvas-tool-upload|pick:" + file("晨光.png", PNG));
            JSONArray assets = cloud(driver, "GET", "/api/aoe/assets", null).getJSONArray("assets");
            assertEquals("晨光.png image", assets.getJSONObject(0).getString("title") + " " + assets.getJSONObject(0).getString("kind"));
            String url = assets.getJSONObject(0).getString("url");
            assertEquals(url, studio.doc.nodes().getJSONObject(0).getJSONObject("metadata").getString("content"));
            assertEquals("素材已保存到 AOE", text(driver, "canvas-status"));

            driver.steps("tap:canvas-add|tap:canvas-tool-text|type:canvas-node-content=分镜说明|tap:保存|tap:canvas-selection|tap:保存为素材");
            assets = cloud(driver, "GET", "/api/aoe/assets", null).getJSONArray("assets");
            assertEquals("text 分镜说明", assets.getJSONObject(0).getString("kind") + " " + assets.getJSONObject(0).getString("caption"));
            driver.steps("tap:canvas-add|tap:canvas-tool-assets|tap:canvas-asset-add-1");
            assertEquals("editor", studio.screen);
            assertEquals(List.of("image", "text", "image"), types(studio.doc));
            assertEquals(url, studio.doc.nodes().getJSONObject(2).getJSONObject("metadata").getString("content"));
            driver.steps("tap:canvas-add|tap:canvas-tool-assets|tap:canvas-asset-delete-0|tap:确定");
            assertEquals(1, cloud(driver, "GET", "/api/aoe/assets", null).getJSONArray("assets").length());
            assertEquals(1, studio.assets.length());
            assertEquals(url, studio.assets.getJSONObject(0).getString("url"));
        }
    }

    /** The asset, its media a data: URL, as another device uploads it. */
    static JSONObject upload(Driver driver, String kind, String type, byte[] data) throws Exception {
        JSONObject asset = new JSONObject().put("id", "aoe-asset-" + kind).put("title", kind).put("kind", kind).put("type", type)
                .put("url", "data:" + type + ";base64," + java.util.Base64.getEncoder().encodeToString(data));
        return cloud(driver, "POST", "/api/aoe/assets", new JSONObject().put("asset", asset)).getJSONObject("asset");
    }

    @Test
    public void previewsImageVideoAudioAndText() throws Exception {
        try (Driver driver = new Driver()) {
            CanvasStudio studio = open(driver);
            upload(driver, "text", "text/plain", "旁白：清晨的街道".getBytes(java.nio.charset.StandardCharsets.UTF_8));
            byte[] wav = new byte[44 + 800];
            java.nio.ByteBuffer.wrap(wav).order(java.nio.ByteOrder.LITTLE_ENDIAN).put("RIFF".getBytes()).putInt(wav.length - 8).put("WAVEfmt ".getBytes())
                    .putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(800);
            upload(driver, "audio", "audio/wav", wav);
            byte[] clip = java.nio.file.Files.readAllBytes(java.nio.file.Path.of("src/main/assets/cards/clip.mp4"));
            upload(driver, "video", "video/mp4", clip);
            upload(driver, "image", "image/png", PNG);
            driver.steps("tap:canvas-new|tap:canvas-add|tap:canvas-tool-assets|tap:canvas-asset-preview-0");
            assertNotNull(first(driver.find("关闭").getRootView(), android.widget.ImageView.class).getDrawable());
            driver.steps("tap:关闭|tap:canvas-asset-preview-1");
            String played = org.robolectric.Shadows.shadowOf(studio.media.video).getVideoPath();
            assertTrue(java.util.Arrays.equals(clip, java.nio.file.Files.readAllBytes(java.nio.file.Path.of(played))));
            // The host's player plays any media as a one-second clip.
            org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, 0));
            driver.steps("tap:关闭|tap:canvas-asset-preview-2|tap:播放 / 暂停");
            assertFalse(studio.media.audio.isPlaying());
            driver.steps("tap:关闭|tap:canvas-asset-preview-3");
            assertTrue(driver.texts().contains("旁白：清晨的街道"));
            driver.tap("关闭");
            assertNull(studio.media.preview);
        }
    }

    @Test
    public void exportsProjectsAsAZipWithTheirMedia() throws Exception {
        try (Driver driver = new Driver()) {
            CanvasStudio studio = open(driver);
            String url = upload(driver, "image", "image/png", PNG).getString("url");
            CanvasDocument document = new CanvasDocument(CanvasDocument.create("海报"));
            CanvasDocument.put(document.meta(document.add("image", 0, 0)), "content", url);
            document.add("text", 400, 0);
            String id = putProject(driver, document.project).getString("id");
            File zip = file("画布.zip", new byte[0]);
            driver.steps("tap:canvas-refresh|tap:canvas-export-all|save:" + zip);
            assertEquals("画布已导出", text(driver, "canvas-status"));
            java.util.Map<String, byte[]> entries = new java.util.HashMap<>();
            try (java.util.zip.ZipInputStream in = new java.util.zip.ZipInputStream(new java.io.FileInputStream(zip))) {
                for (java.util.zip.ZipEntry entry; (entry = in.getNextEntry()) != null; ) entries.put(entry.getName(), in.readAllBytes());
            }
            JSONObject manifest = new JSONObject(new String(entries.get("projects.json"), java.nio.charset.StandardCharsets.UTF_8));
            assertEquals("infinite-canvas", manifest.getString("app"));
            JSONObject exported = manifest.getJSONArray("projects").getJSONObject(0);
            assertEquals(id, exported.getJSONObject("project").getString("id"));
            JSONObject media = exported.getJSONArray("files").getJSONObject(0);
            assertEquals(1, exported.getJSONArray("files").length());
            assertTrue(media.getString("path").startsWith("projects/" + id + "/files/"));
            assertTrue(java.util.Arrays.equals(PNG, entries.get(media.getString("path"))));
            assertEquals(media.getString("storageKey"), exported.getJSONObject("project").getJSONArray("nodes").getJSONObject(0).getJSONObject("metadata").getString("storageKey"));
            assertEquals(2, entries.size());
        }
    }

    /** GL never draws here: the director's controls are followed to the scene the project saves. */
    @Test
    public void directorControlsEditTheSavedScene() throws Exception {
        try (Driver driver = new Driver()) {
            CanvasStudio studio = open(driver);
            driver.steps("tap:canvas-new|tap:canvas-add|tap:canvas-tool-director|tap:director-add|tap:立方体");
            JSONArray objects = studio.doc.project.getJSONObject("nativeDirectorProject").getJSONArray("objects");
            assertEquals("character box", objects.getJSONObject(0).getString("geometryType") + " " + objects.getJSONObject(1).getString("geometryType"));
            driver.steps("tap:director-translate|drag:160,300;260,300");
            JSONObject scene = studio.doc.project.getJSONObject("nativeDirectorProject");
            assertEquals(0.8 + 100 * 0.012 * 4.5 / 9, scene.getJSONArray("objects").getJSONObject(1).getJSONObject("transform").getJSONArray("position").getDouble(0), 1e-6);
            driver.steps("tap:director-more|tap:director-objects|tap:角色 1|tap:完成|tap:director-more|tap:director-pose|tap:T 字站姿");
            scene = studio.doc.project.getJSONObject("nativeDirectorProject");
            JSONObject controls = scene.getJSONArray("objects").getJSONObject(0).getJSONObject("characterRig").getJSONObject("controls");
            assertEquals("-90 90", controls.getInt("leftArm") + " " + controls.getInt("rightArm"));
            driver.steps("tap:director-more|tap:director-camera|tap:保存当前视角为机位");
            scene = studio.doc.project.getJSONObject("nativeDirectorProject");
            assertEquals(scene.getJSONArray("cameras").getJSONObject(0).getString("id"), scene.getString("activeCameraId"));
            driver.steps("tap:director-more|tap:director-scene|tap:director-ground|tap:完成");
            assertFalse(studio.doc.project.getJSONObject("nativeDirectorProject").getJSONObject("scene").getBoolean("showGround"));
            driver.steps("tap:director-more|tap:director-undo");
            assertTrue(studio.doc.project.getJSONObject("nativeDirectorProject").getJSONObject("scene").getBoolean("showGround"));
            driver.tap("director-back");
            later(driver, 800);
            assertEquals("editor", studio.screen);
            JSONObject saved = cloudProject(driver, studio.doc.project.getString("id")).getJSONObject("nativeDirectorProject");
            assertEquals(1, saved.getJSONArray("cameras").length());
            assertEquals(-90, saved.getJSONArray("objects").getJSONObject(0).getJSONObject("characterRig").getJSONObject("controls").getInt("leftArm"));
        }
    }

    @Test
    public void rotationRelaysTheLayoutAndBackClosesLayersInOrder() throws Exception {
        try (Driver driver = new Driver()) {
            CanvasStudio studio = open(driver);
            String id = putProject(driver, CanvasDocument.create("远端")).getString("id");
            putProject(driver, CanvasDocument.create("另一张"));
            driver.tap("canvas-refresh");
            assertEquals(1, ((GridLayout) driver.find("canvas-project-" + id).getParent().getParent()).getColumnCount());
            driver.steps("rotate");
            assertEquals(2, ((GridLayout) driver.find("canvas-project-" + id).getParent().getParent()).getColumnCount());
            driver.steps("tap:canvas-open-" + id);
            assertEquals(studio.view.dp(340), driver.find("canvas-top-controls").getWidth());
            driver.steps("rotate");
            assertEquals(-1, driver.find("canvas-top-controls").getLayoutParams().width);

            driver.steps("tap:canvas-menu|back");
            assertFalse(studio.view.dialog.isShowing());
            driver.steps("tap:canvas-focus|back");
            assertTrue(driver.find("canvas-tools-dock").isShown());
            assertEquals("editor", studio.screen);
            driver.steps("back");
            assertEquals("library", studio.screen);
            driver.steps("back");
            assertFalse(driver.activity.connected.visible);
        }
    }

    // The rules the jobs rest on.

    @Test
    public void documentsRefuseBrokenProjectsAndWorkOnTheirOwnCopy() throws Exception {
        JSONObject created = CanvasDocument.create("草稿");
        new CanvasDocument(created).add("text", 0, 0);
        assertEquals(0, created.getJSONArray("nodes").length());
        for (String broken : List.of("{id:'a b',nodes:[],connections:[]}", "{id:'a',connections:[]}", "{id:'a',nodes:[]}",
                "{id:'a',nodes:[{id:'n'}],connections:[]}", "{id:'a',nodes:[{position:{}}],connections:[]}"))
            assertThrows(IllegalArgumentException.class, () -> new CanvasDocument(new JSONObject(broken)));
        JSONArray nodes = new JSONArray();
        for (int i = 0; i < 2000; i++) nodes.put(new JSONObject().put("id", "n" + i).put("position", new JSONObject()));
        new CanvasDocument(new JSONObject().put("id", "full").put("nodes", nodes).put("connections", new JSONArray()));
        nodes.put(new JSONObject().put("id", "over").put("position", new JSONObject()));
        assertThrows(IllegalArgumentException.class, () -> new CanvasDocument(new JSONObject().put("id", "full").put("nodes", nodes).put("connections", new JSONArray())));
    }

    @Test
    public void undoKeepsFortyDistinctStepsAndANewEditClearsRedo() {
        CanvasDocument doc = new CanvasDocument(CanvasDocument.create("草稿"));
        doc.checkpoint();
        doc.checkpoint();
        assertEquals(1, doc.undo.size());
        for (int i = 0; i < 45; i++) doc.add("text", i, 0);
        int steps = 0;
        while (doc.undo()) steps++;
        assertEquals(40, steps);
        assertEquals(5, doc.nodes().length());
        assertTrue(doc.redo());
        assertEquals(6, doc.nodes().length());
        doc.add("image", 0, 0);
        assertFalse(doc.redo());
        assertTrue(doc.undo());
        assertEquals(6, doc.nodes().length());
    }

    @Test
    public void linksRefuseSelfDuplicatesAndMissingNodesAndFollowCopiesAndRemovals() throws Exception {
        CanvasDocument doc = new CanvasDocument(CanvasDocument.create("草稿"));
        String a = doc.add("text", 0, 0).getString("id"), b = doc.add("image", 0, 0).getString("id"), c = doc.add("video", 0, 0).getString("id");
        assertFalse(doc.connect(a, a));
        assertFalse(doc.connect(a, "missing"));
        assertTrue(doc.connect(a, c));
        int snapshots = doc.undo.size();
        assertFalse(doc.connect(a, c));
        assertEquals(snapshots, doc.undo.size());
        assertTrue(doc.connect(c, a));
        assertTrue(doc.connect(b, c));
        JSONArray references = doc.references(c);
        assertEquals(a + " " + b, references.getJSONObject(0).getString("id") + " " + references.getJSONObject(1).getString("id"));
        JSONObject copy = doc.duplicate(b);
        CanvasDocument.put(doc.meta(copy), "content", "副本");
        assertEquals("", doc.meta(doc.node(b)).getString("content"));
        assertEquals(40, copy.getJSONObject("position").getDouble("x"), 0);
        doc.remove(java.util.Set.of(a));
        assertEquals(1, doc.edges().length());
        assertEquals(b, doc.edges().getJSONObject(0).getString("fromNodeId"));
        assertNull(doc.duplicate("missing"));
    }

    @Test
    public void taskAnswersGiveTheirIdAndFirstMediaOutputAndPathsRoute() throws Exception {
        assertEquals("/api/aoe/canvas/projects/a", CanvasStudio.route("/projects/a"));
        assertEquals("/studio/api/prompts?keyword=x", CanvasStudio.route("/prompts?keyword=x"));
        assertEquals("/api/aoe/auth/session", CanvasStudio.route("/session"));
        assertEquals("/api/aoe/video/t", CanvasStudio.route("/video/t"));
        String[] keys = {"task_id", "taskId", "prediction_id", "predictionId", "job_id", "jobId", "id"};
        assertEquals("7", CanvasStudio.extract(new JSONObject("{data:{taskId:'nested'},id:7}"), keys));
        assertEquals("j", CanvasStudio.extract(new JSONObject("{data:{job_id:'j'}}"), keys));
        assertEquals("", CanvasStudio.extract(new JSONObject("{items:[{taskId:'x'}]}"), keys));
        assertEquals("https://cdn.example/x.png", CanvasStudio.output(new JSONObject("{result:{images:[{url:'https://cdn.example/x.png'}]}}"), "", false));
        assertEquals("", CanvasStudio.output(new JSONObject("{url:'https://cdn.example/x.png',video_url:'ftp://x'}"), "", false));
        assertEquals("data:image/png;base64,QUJD", CanvasStudio.output(new JSONObject("{b64_json:'QUJD'}"), "", false));
        assertEquals("", CanvasStudio.output(new JSONObject("{imageUrl:'data:text/plain;base64,QUJD'}"), "", false));
        assertEquals("/uploads/a.mp4", CanvasStudio.output(new JSONObject("{outputs:['','/uploads/a.mp4']}"), "", false));
    }

    static JSONObject node(CanvasDocument doc, String type, String key, String value) {
        JSONObject node = doc.add(type, 0, 0);
        CanvasDocument.put(doc.meta(node), key, value);
        return node;
    }

    static String refused(CanvasStudio studio, JSONObject node, String kind) {
        return assertThrows(IllegalArgumentException.class, () -> studio.payload(node, kind)).getMessage();
    }

    @Test
    public void generationTakesLinkedNodesWithinItsLimits() throws Exception {
        try (Driver driver = new Driver()) {
            CanvasStudio studio = open(driver);
            driver.steps("tap:canvas-new|tap:canvas-menu|tap:生图工作台|type:canvas-workbench-prompt=海边|tap:canvas-workbench-connect");
            CanvasBoardView board = studio.view.board;
            assertEquals(studio.workbenchNode, board.selected);
            assertEquals(1, board.visibleNodes());
            assertTrue(board.k > .5);
            CanvasDocument doc = studio.doc;
            JSONObject target = doc.node(studio.workbenchNode);
            doc.connect(node(doc, "text", "content", "暮色").getString("id"), target.getString("id"));
            doc.connect(node(doc, "config", "prompt", "胶片颗粒").getString("id"), target.getString("id"));
            JSONObject image = studio.payload(target, "image");
            assertEquals("胶片颗粒\n暮色\n海边", image.getString("prompt"));
            assertEquals("text_to_image 1024x1024 medium", image.getString("mode") + " " + image.getString("size") + " " + image.getString("quality"));
            for (int i = 0; i < 10; i++) doc.connect(node(doc, "image", "content", "/uploads/assets/" + i).getString("id"), target.getString("id"));
            assertEquals("edit", studio.payload(target, "image").getString("mode"));
            doc.connect(node(doc, "image", "content", "/uploads/assets/10").getString("id"), target.getString("id"));
            assertEquals("最多使用 10 张参考图片", refused(studio, target, "image"));

            JSONObject clip = node(doc, "video", "prompt", "追光");
            CanvasDocument.put(doc.meta(clip), "seconds", "20");
            CanvasDocument.put(doc.meta(clip), "model", "seedance-2.0-mini");
            JSONObject video = studio.payload(clip, "video");
            assertEquals("15 character 720p 16:9", video.getInt("duration") + " " + video.getString("specialization") + " " + video.getString("resolution") + " " + video.getString("ratio"));
            CanvasDocument.put(doc.meta(clip), "seconds", "2");
            assertEquals(4, studio.payload(clip, "video").getInt("duration"));
            doc.connect(node(doc, "audio", "content", "/uploads/assets/s").getString("id"), clip.getString("id"));
            assertEquals("音频参考还需搭配图片或视频", refused(studio, clip, "video"));
            JSONObject local = node(doc, "image", "prompt", "雪");
            doc.connect(node(doc, "image", "content", "blob:local").getString("id"), local.getString("id"));
            assertEquals("请在原设备将参考素材上传到素材库后再使用。", refused(studio, local, "image"));
            assertEquals("请先填写提示词，或连接文本节点。", refused(studio, doc.add("image", 0, 0), "image"));
        }
    }

    @Test
    public void aConfigNodeGeneratesIntoALinkedNodeAndFailuresMarkTheNode() throws Exception {
        try (Driver driver = new Driver()) {
            CanvasStudio studio = open(driver);
            driver.steps("tap:canvas-new|tap:canvas-add|tap:canvas-tool-config|type:canvas-node-prompt=城市航拍|tap:生成|tap:确认生成");
            later(driver, 3000);
            JSONObject config = studio.doc.nodes().getJSONObject(0), output = studio.doc.nodes().getJSONObject(1);
            assertEquals(config.getString("id") + ">" + output.getString("id"), studio.doc.edges().getJSONObject(0).getString("fromNodeId") + ">" + studio.doc.edges().getJSONObject(0).getString("toNodeId"));
            assertEquals("image success", output.getString("type") + " " + studio.doc.meta(output).getString("status"));
            assertEquals("idle", studio.doc.meta(config).getString("status"));

            CanvasStudio.Transport real = studio.transport;
            studio.transport = (path, method, body) -> path.startsWith("/api/aoe/image/") ? new JSONObject().put("status", "failed") : real.request(path, method, body);
            driver.steps("tap:canvas-add|tap:canvas-tool-image|tap:canvas-selection|tap:编辑节点|type:canvas-node-prompt=雪山|tap:生成|tap:确认生成");
            JSONObject meta = studio.doc.meta(studio.doc.node(studio.view.board.selected));
            assertEquals("error", meta.getString("status"));
            assertEquals("生成失败", studio.notice);
            studio.transport = (path, method, body) -> {
                if (method.equals("POST")) throw new java.net.SocketTimeoutException();
                return real.request(path, method, body);
            };
            driver.steps("tap:canvas-selection|tap:编辑节点|tap:生成|tap:确认生成");
            meta = studio.doc.meta(studio.doc.node(studio.view.board.selected));
            assertTrue(meta.getBoolean("submissionUnconfirmed"));
            assertEquals("提交未确认，请检查素材库；不会自动再次扣费提交。", studio.notice);
            driver.steps("tap:canvas-selection|tap:编辑节点|tap:生成");
            assertTrue(String.join("|", driver.texts()).contains("上次提交结果未确认，请先检查素材库；再次提交可能重复计费。"));
        }
    }

    @Test
    public void aConflictKeepsTheDraftOrSavesACopyAndAStaleDeleteIsRefused() throws Exception {
        try (Driver driver = new Driver()) {
            CanvasStudio studio = open(driver);
            driver.tap("canvas-new");
            later(driver, 800);
            String id = studio.doc.project.getString("id");
            putProject(driver, cloudProject(driver, id).put("title", "平板上的改动"));
            driver.steps("tap:canvas-add|tap:canvas-tool-video");
            later(driver, 800);
            driver.steps("tap:canvas-status|tap:保留草稿");
            assertTrue(studio.conflict && studio.draftFile(id).isFile());
            driver.steps("tap:canvas-status|tap:另存副本");
            later(driver, 800);
            String copy = studio.doc.project.getString("id");
            assertEquals("AOE 画布 1 副本", cloudProject(driver, copy).getString("title"));
            assertEquals(1, cloudProject(driver, copy).getJSONArray("nodes").length());
            assertEquals(0, cloudProject(driver, id).getJSONArray("nodes").length());

            driver.steps("back");
            putProject(driver, cloudProject(driver, copy).put("title", "手机上的改动"));
            driver.steps("tap:canvas-delete-" + copy + "|tap:确定");
            assertEquals("此画布已在其他设备更新，请刷新后重新确认删除。", text(driver, "canvas-status"));
            assertNotNull(cloudProject(driver, copy));
            driver.tap("canvas-open-" + id);
            assertEquals("已恢复未同步草稿，请点保存重试。", text(driver, "canvas-status"));
            assertEquals(List.of("video"), types(studio.doc));
            assertTrue(studio.dirty);
        }
    }

    @Test
    public void aLostSessionClearsTheStudioAndAsksForTheAccount() throws Exception {
        try (Driver driver = new Driver()) {
            CanvasStudio studio = open(driver);
            driver.tap("canvas-new");
            String id = studio.doc.project.getString("id");
            File draft = studio.draftFile(id);
            cloud(driver, "POST", "/api/aoe/auth/logout", new JSONObject());
            driver.steps("tap:canvas-add|tap:canvas-tool-image");
            later(driver, 800);
            assertEquals("account", driver.activity.connected.page);
            assertEquals("canvas", driver.activity.connected.pending);
            assertNull(studio.doc);
            assertEquals("", studio.owner);
            assertTrue(draft.isFile());
        }
    }
}
