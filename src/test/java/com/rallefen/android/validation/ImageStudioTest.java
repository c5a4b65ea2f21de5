package com.rallefen.android.validation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The image studio's jobs, played through MainActivity against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageStudioTest {
    /**
     * A fresh directory for each test, removed afterwards; it holds the generated pictures and
     * every file an export or save step writes.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    /**
     * The id signUp returned for this test's user; it is the suffix of the per-user preference
     * keys ("pending:" and "editing:").
     */
    String owner;

    /** Signed in, on the map (an earlier launch left its marker), not yet in the studio. */
    Driver signedIn() throws Exception {
        Driver driver = new Driver();
        Context app = RuntimeEnvironment.getApplication();
        // commit writes the flag synchronously, so it is already stored when the launch reads it
        // and starts on the map.
        app.getSharedPreferences("installation-launch", Context.MODE_PRIVATE).edit().putBoolean("opened", true).commit();
        // Signing up before any launch means the app's session already holds the user when the
        // studio first opens.
        owner = driver.signUp("painter");
        return driver;
    }

    /** Launches and opens the studio as the image-lab card's enter does. */
    static ImageStudio studio(Driver driver) {
        driver.launch(null);
        driver.enter("image-lab");
        // Each call gives the studio instance now held by the connected host, so a second call
        // after a relaunch returns a new instance; tests use this to check what was restored.
        return driver.activity.connected.images;
    }

    static String status(Driver driver) { return ((TextView) driver.find("image-status")).getText().toString(); }

    JSONObject job(Driver driver) throws Exception {
        // An empty default stands for "no job"; job turns it into null so a test can assertNull
        // once the job's outcome is known.
        String text = driver.activity.getSharedPreferences("image-jobs", Context.MODE_PRIVATE).getString("pending:" + owner, "");
        return text.isEmpty() ? null : new JSONObject(text);
    }

    File png(String name, int width, int height, int rgb) throws Exception {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB);
        // Every pixel gets the same colour; for example, png("dot.png", 4, 4, 0x336699) writes
        // sixteen identical pixels.
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) image.setRGB(x, y, rgb);
        // newFile fails if the name already exists in the folder, so each name can be used only
        // once per test.
        File file = folder.newFile(name);
        ImageIO.write(image, "png", file);
        return file;
    }

    /** Lets the 3 s poll come round (without drawing frames meanwhile) and the work it starts settle. */
    static void poll(Driver driver) {
        driver.settle();
        // The settle before makes sure the send's own work has finished before the clock moves;
        // idleFor then runs whatever the studio posted within those three seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        driver.settle();
    }

    /** Types a prompt, sends it and lets the poll come round. */
    static void generate(Driver driver, String prompt) {
        // Type and tap travel in one steps string, so the job is stored by the send before poll
        // advances the clock.
        driver.steps("type:image-prompt=" + prompt + "|tap:image-send");
        poll(driver);
    }

    @Test
    public void openShowsTheMergedHistoryInTheDrawerWithSearch() throws Exception {
        try (Driver driver = signedIn()) {
            ApiClient api = new ApiClient(RuntimeEnvironment.getApplication());
            // The next four calls build three history sources without the UI: a generation task
            // (created, then fetched once by id), a saved generated file, and a workspace history
            // entry.
            String task = api.json("/api/aoe/image", "POST", new JSONObject().put("prompt", "red kite").put("size", "auto")).getString("task_id");
            api.json("/api/aoe/image/" + task, "GET", null);
            File dot = png("dot.png", 4, 4, 0x336699);
            api.submitImageFile("/api/aoe/generated-images/save", new JSONObject(), new ImageAssets.Reference(dot, "dot.png", "image/png", dot.length()));
            // Revision 0 is the workspace document's starting revision; its one entry carries
            // dot.png's bytes inline as a base64 data URI with its own prompt.
            api.json("/api/apps/image-studio/workspace-state/image-history", "PUT", new JSONObject().put("revision", 0)
                    .put("value", new JSONArray().put(new JSONObject().put("id", "w1").put("src", "data:image/png;base64,"
                    + java.util.Base64.getEncoder().encodeToString(Files.readAllBytes(dot.toPath()))).put("prompt", "harbour at dawn")).toString()));
            ImageStudio images = studio(driver);
            // One entry per source: the task, the saved file and the workspace entry are merged
            // into a single history.
            assertEquals(3, images.history.length());
            driver.tap("image-history-open");
            assertNotNull(driver.find("harbour at dawn"));
            assertNotNull(driver.find("red kite"));
            assertTrue(driver.texts().stream().anyMatch(text -> text.startsWith("图片 ")));
            // Typing into the search box filters the drawer at once: "kite" keeps only the red
            // kite row, and "lantern" matches nothing, so the empty-result text appears.
            driver.steps("type:image-search=kite");
            assertTrue(driver.texts().stream().anyMatch(text -> text.startsWith("red kite")));
            assertFalse(driver.texts().stream().anyMatch(text -> text.startsWith("harbour")));
            driver.steps("type:image-search=lantern");
            assertNotNull(driver.find("没有匹配的图片"));
        }
    }

    @Test
    public void generatesAnImageWithSizeAndQualityKeptUntilSaved() throws Exception {
        try (Driver driver = signedIn()) {
            ImageStudio images = studio(driver);
            // Size and quality are chosen before the prompt; the test then reads the job straight
            // after the send, before any poll has run.
            driver.steps("tap:image-size-1536x1024|tap:image-quality-high|type:image-prompt=a lighthouse in fog|tap:image-send");
            JSONObject job = job(driver);
            assertEquals("pending", job.getString("state"));
            // A non-empty taskId shows the submit was answered and the server's task is known.
            assertFalse(job.getString("taskId").isEmpty());
            assertEquals("1536x1024", job.getJSONObject("payload").getString("size"));
            assertEquals("high", job.getJSONObject("payload").getString("quality"));
            // After the poll the job is gone from the preferences, and the result is in both
            // history and results.
            poll(driver);
            assertNull(job(driver));
            assertEquals("图片已保存，可在历史生成中查看。", status(driver));
            assertEquals("a lighthouse in fog", images.history.getJSONObject(0).getString("prompt"));
            assertEquals("1536x1024", images.results.getJSONObject(0).getString("size"));
            // The workspace document starts at revision 0, so one save leaves it at 1.
            JSONObject saved = new ApiClient(driver.activity).json("/api/apps/image-studio/workspace-state", "GET", null)
                    .getJSONArray("documents").getJSONObject(0);
            assertEquals(1, saved.getInt("revision"));
            assertTrue(saved.getString("value").contains("a lighthouse in fog"));
            assertNotNull(driver.find("image-result-0"));
        }
    }

    @Test
    public void anOutstandingJobOnReopenAsksToCheckIt() throws Exception {
        try (Driver driver = signedIn()) {
            // The job was committed, then the app went away before the submit's answer came.
            RuntimeEnvironment.getApplication().getSharedPreferences("image-jobs", Context.MODE_PRIVATE).edit().putString("pending:" + owner,
                    new JSONObject().put("owner", owner).put("requestId", "r1").put("payload", new JSONObject().put("prompt", "a fox"))
                            .put("startedAt", System.currentTimeMillis()).put("state", "submitting").toString()).commit();
            // The stored job was still in state "submitting"; on opening, the studio turns it into
            // "unknown" instead of sending it again.
            ImageStudio images = studio(driver);
            assertEquals("上次提交结果尚未确认，请先核对历史图片；不会自动重新生成。", status(driver));
            assertEquals("unknown", images.task.getString("state"));
            // While the job is unknown, send does not submit; the check-history button it offers
            // opens the drawer, and the job is still kept.
            driver.steps("tap:image-send|tap:查看历史");
            assertTrue(images.view.drawerOpen);
            assertNotNull(job(driver));
            // Only the explicit confirmation clears the job; after that the send button shows its
            // normal label again.
            driver.steps("tap:image-drawer-close|tap:核对提交|tap:已核对，开始新生成");
            assertNull(job(driver));
            assertEquals("生成", ((TextView) driver.find("image-send")).getText().toString());
        }
    }

    @Test
    public void referencePicturesTurnTheRequestIntoAnEdit() throws Exception {
        try (Driver driver = signedIn()) {
            ImageStudio images = studio(driver);
            driver.tap("image-reference");
            // peekNext leaves the started intent in place, so the following pick step can still
            // answer it.
            Intent picker = shadowOf(driver.activity).peekNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
            assertArrayEquals(new String[]{"image/jpeg", "image/png", "image/webp"}, picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
            driver.steps("pick:" + png("cat.png", 64, 48, 0xcc8844));
            assertEquals(1, images.references.size());
            assertNotNull(driver.find("image-reference-0"));
            driver.steps("type:image-prompt=the cat in a hat|tap:image-send");
            JSONObject payload = job(driver).getJSONObject("payload");
            // Once a reference is present, the payload switches to the edit model and mode.
            assertEquals("openai/gpt-image-2/edit", payload.getString("model"));
            assertEquals("参考图编辑", payload.getString("mode"));
            poll(driver);
            assertEquals("图片已保存，可在历史生成中查看。", status(driver));
            assertEquals("the cat in a hat", images.history.getJSONObject(0).getString("prompt"));
            // A successful save also clears the references that went with the request.
            assertTrue(images.references.isEmpty());
        }
    }

    @Test
    public void previewsAResultAndExportsTheOriginal() throws Exception {
        try (Driver driver = signedIn()) {
            ImageStudio images = studio(driver);
            generate(driver, "blue door");
            // Tapping the first result opens its preview, and export asks for a save location
            // through ACTION_CREATE_DOCUMENT.
            driver.tap("image-result-0");
            assertNotNull(driver.find("image-preview"));
            driver.tap("image-export");
            Intent save = shadowOf(driver.activity).peekNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.getAction());
            // The suggested name is "AOE-Image-", some digits, then "-1.jpg".
            assertTrue(save.getStringExtra(Intent.EXTRA_TITLE).matches("AOE-Image-\\d+-1\\.jpg"));
            File out = new File(folder.getRoot(), "door.jpg");
            driver.steps("save:" + out);
            assertEquals("原图已保存到你选择的位置。", status(driver));
            // The written file equals the server's bytes for the result's src, so export writes
            // the original rather than the preview.
            assertArrayEquals(new ApiClient(driver.activity).imageBytes(images.results.getJSONObject(0).getString("src")), Files.readAllBytes(out.toPath()));
        }
    }

    @Test
    public void newImageAndSwitchingBetweenGenerateAndLayerEdit() throws Exception {
        try (Driver driver = signedIn()) {
            ImageStudio images = studio(driver);
            generate(driver, "green hills");
            // With no job outstanding, "new" clears both the results and the prompt.
            driver.steps("type:image-prompt=next idea|tap:image-new");
            assertEquals(0, images.results.length());
            assertEquals("", ((TextView) driver.find("image-prompt")).getText().toString());
            // A job is pending between this send and the next poll, so "new" is refused and the
            // status explains why.
            driver.steps("type:image-prompt=a mill|tap:image-send|tap:image-new");
            assertEquals("当前任务尚未完成，请先查询进度或保存结果。", status(driver));
            // Letting that job finish first keeps the mode switch below free of an outstanding
            // task.
            poll(driver);
            // The editing flag is stored per user in "image-ui", and the typed draft survives the
            // round trip through layer mode.
            driver.steps("type:image-prompt=kept draft|tap:image-mode-layers");
            assertTrue(driver.activity.getSharedPreferences("image-ui", Context.MODE_PRIVATE).getBoolean("editing:" + owner, false));
            assertNotNull(driver.find("layer-pick"));
            driver.tap("image-mode-generate");
            assertFalse(driver.activity.getSharedPreferences("image-ui", Context.MODE_PRIVATE).getBoolean("editing:" + owner, true));
            assertEquals("kept draft", ((TextView) driver.find("image-prompt")).getText().toString());
        }
    }

    @Test
    public void theThemeToggleIsKept() throws Exception {
        try (Driver driver = signedIn()) {
            // Dark is the default; the toggle is stored as false, and a fresh studio from a
            // relaunch reads that stored value.
            assertTrue(studio(driver).view.dark);
            driver.tap("image-theme");
            assertFalse(driver.activity.connected.images.view.dark);
            assertFalse(driver.activity.getSharedPreferences("image-ui", Context.MODE_PRIVATE).getBoolean("dark", true));
            assertFalse(studio(driver).view.dark);
        }
    }

    /** Drags across a view from one fraction of its size to another, in window pixels. */
    static void drag(Driver driver, android.view.View view, float fromX, float fromY, float toX, float toY) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        List<float[]> points = new ArrayList<>();
        // Five evenly spaced points, at step/4 of the way; for example, from .25 to .5 of a
        // 400-px-wide view gives x offsets 100, 125, 150, 175 and 200, each added to the view's
        // window position.
        for (int step = 0; step <= 4; step++) points.add(new float[]{at[0] + view.getWidth() * (fromX + (toX - fromX) * step / 4),
                at[1] + view.getHeight() * (fromY + (toY - fromY) * step / 4)});
        driver.drag(points);
        driver.settle();
    }

    @Test
    public void theLayerEditorDecomposesEditsRestoresSavesAndExports() throws Exception {
        try (Driver driver = signedIn()) {
            ImageStudio images = studio(driver);
            driver.steps("tap:image-mode-layers|tap:layer-pick");
            // Request code 2107 is what the layer picker's result is matched by.
            assertEquals(2107, shadowOf(driver.activity).peekNextStartedActivityForResult().requestCode);
            // The source is 800×600, and sourceWidth records its full width.
            driver.steps("pick:" + png("scene.png", 800, 600, 0x3366aa));
            ImageLayers layers = images.layers;
            assertEquals(800, layers.sourceWidth);
            // One drag across the selection canvas, from a quarter to half of each side, makes one
            // selection box.
            drag(driver, driver.find("layer-selection-canvas"), .25f, .25f, .5f, .5f);
            assertEquals(1, layers.boxes.size());
            // The picture is sent only on layer-submit; confirming the selection alone sends
            // nothing.
            driver.tap("layer-confirm");
            assertEquals("选区已确认。点击开始分层后才会发送图片。", status(driver));
            driver.tap("layer-submit");
            assertEquals("分层完成：1 个可编辑图层。", status(driver));
            ImageLayers.Layer layer = layers.editor.layers.get(0);
            // The original rect is copied, so the later reset check compares against the rect as
            // it was right after decomposition.
            android.graphics.RectF original = new android.graphics.RectF(layer.original);
            // These are source-pixel values checked within 8 px, allowing for the canvas-to-source
            // mapping.
            assertEquals(250, original.left, 8);
            assertEquals(500, original.bottom, 8);
            ImageLayerCanvas canvas = (ImageLayerCanvas) driver.find("layer-canvas");
            // This drag moves the layer 200 source pixels to the right; the DPAD_DOWN key then
            // nudges it 2 px down.
            drag(driver, canvas, .375f, .375f, .575f, .375f);
            assertEquals(original.left + 200, layer.box.left, 8);
            canvas.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_DPAD_DOWN));
            assertEquals(original.top + 2, layer.box.top, .01);
            driver.tap("layer-toggle-0");
            // A snapshot of the moved box; the relaunch below must restore exactly this value.
            android.graphics.RectF moved = new android.graphics.RectF(layer.box);

            // A new studio instance must restore the moved box and the hidden state from what was
            // kept.
            layers = studio(driver).layers;
            layer = layers.editor.layers.get(0);
            assertEquals(moved, layer.box);
            assertFalse(layer.visible);
            // Showing the layer again and then resetting puts the box back at the decomposition's
            // original.
            driver.steps("tap:layer-toggle-0|tap:layer-reset");
            assertTrue(layer.visible);
            assertEquals(original, layer.box);

            // Saving from the layer editor adds a history entry under the fixed edit prompt and
            // leaves no job behind.
            driver.tap("layer-save");
            assertEquals("图片已保存，可在历史生成中查看。", status(driver));
            assertEquals("图片编辑", driver.activity.connected.images.history.getJSONObject(0).getString("prompt"));
            assertNull(job(driver));

            driver.tap("layer-zip");
            assertEquals("AOE-Layer-Assets.zip", shadowOf(driver.activity).peekNextStartedActivityForResult().intent.getStringExtra(Intent.EXTRA_TITLE));
            File zip = new File(folder.getRoot(), "layers.zip");
            driver.steps("save:" + zip);
            List<String> entries = new ArrayList<>();
            try (java.util.zip.ZipFile file = new java.util.zip.ZipFile(zip)) { file.stream().forEach(entry -> entries.add(entry.getName())); }
            // The zip holds the base, one file per layer, then the edited composite, in that
            // order.
            assertEquals(List.of("base.png", "layer-01.png", "edited-composite.png"), entries);

            driver.tap("layer-download-0");
            File one = new File(folder.getRoot(), "layer.png");
            driver.steps("save:" + one);
            // A single layer's download equals the server's bytes for that layer's src.
            assertArrayEquals(new ApiClient(driver.activity).imageBytes(layer.src), Files.readAllBytes(one.toPath()));
        }
    }

    /** Answers the reference picker with several files at once, as a multiple pick does. */
    static void pickAll(Driver driver, List<File> files) {
        driver.tap("image-reference");
        // The first file seeds the ClipData, so files must not be empty; every further file is
        // added as its own item.
        android.content.ClipData clip = android.content.ClipData.newRawUri("", driver.picked(files.get(0)));
        for (File file : files.subList(1, files.size())) clip.addItem(new android.content.ClipData.Item(driver.picked(file)));
        Intent data = new Intent();
        data.setClipData(clip);
        // getNext removes the picker intent that was started and answers it with RESULT_OK and the
        // multi-item clip.
        shadowOf(driver.activity).receiveResult(shadowOf(driver.activity).getNextStartedActivityForResult().intent, android.app.Activity.RESULT_OK, data);
        driver.settle();
    }

    File picture(String name, android.graphics.Bitmap.CompressFormat format, int padding) throws Exception {
        File file = folder.newFile(name);
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(16, 16, android.graphics.Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff44aa66);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            bitmap.compress(format, 90, out);
            // The zero padding goes after the encoded picture, so it raises the file's size while
            // leaving its header intact; 8 << 20 adds 8 MiB.
            out.write(new byte[padding]);
        }
        return file;
    }

    @Test
    public void referencesAreJpegPngOrWebpAtMostTenOf8MbEachAnd30MbInAll() throws Exception {
        try (Driver driver = signedIn()) {
            ImageStudio images = studio(driver);
            List<File> twelve = new ArrayList<>();
            // values()[i % 3] cycles JPEG, PNG and WEBP over the twelve small files.
            for (int i = 0; i < 12; i++) twelve.add(picture("small-" + i, android.graphics.Bitmap.CompressFormat.values()[i % 3], 0));
            pickAll(driver, twelve);
            // Twelve are picked, ten are kept, and the status lists the limits.
            assertEquals(10, images.references.size());
            assertEquals("部分图片未添加：最多 10 张，单张 8 MB、合计 30 MB，支持 JPG、PNG、WEBP。", status(driver));
            // "new" also discards the references.
            driver.tap("image-new");
            assertTrue(images.references.isEmpty());
            File gif = folder.newFile("still.gif");
            ImageIO.write(new java.awt.image.BufferedImage(16, 16, java.awt.image.BufferedImage.TYPE_INT_RGB), "gif", gif);
            File text = folder.newFile("notes.png");
            Files.writeString(text.toPath(), "not a picture");
            // Expected outcome: the GIF fails on type, the text named .png is not a picture, and
            // big.png is over 8 MB with its 8 MiB padding. Each large file adds 15 << 19 = 7.5
            // MiB, so three fit (22.5 MiB), but a fourth would pass 30 MB in all. The small
            // last.png still fits, which makes four.
            List<File> mixed = new ArrayList<>(List.of(gif, text, picture("big.png", android.graphics.Bitmap.CompressFormat.PNG, 8 << 20)));
            for (int i = 0; i < 4; i++) mixed.add(picture("large-" + i + ".png", android.graphics.Bitmap.CompressFormat.PNG, 15 << 19));
            mixed.add(picture("last.png", android.graphics.Bitmap.CompressFormat.PNG, 0));
            pickAll(driver, mixed);
            assertEquals(4, images.references.size());
            // Each accepted reference is copied into the cache's image-references directory; none
            // of the rejected ones are.
            assertEquals(4, new File(driver.activity.getCacheDir(), "image-references").list().length);
        }
    }

    @Test
    public void theJobStaysInImageJobsUntilItsOutcomeIsKnown() throws Exception {
        try (Driver driver = signedIn()) {
            studio(driver);
            // Refused (a 4xx): dropped.
            driver.steps("type:image-prompt=" + "x".repeat(4001) + "|tap:image-send");
            assertNull(job(driver));
            assertEquals("请求未被接受，请检查后重试。", status(driver));
            // Failed, found by the poll after a restart: dropped, and its prompt back in the empty composer.
            byte[] broken = Files.readAllBytes(png("vase.png", 32, 32, 0x888888).toPath());
            // ISO-8859-1 maps each byte to one char, so indexOf gives the byte offset of the IDAT
            // chunk tag.
            String bytes = new String(broken, java.nio.charset.StandardCharsets.ISO_8859_1);
            // Everything from after the IDAT tag up to the last 16 bytes becomes 0x55, which
            // corrupts the compressed pixels. The last 16 bytes, IDAT's CRC and the IEND chunk,
            // are left as they were.
            java.util.Arrays.fill(broken, bytes.indexOf("IDAT") + 4, broken.length - 16, (byte) 0x55);
            File vase = folder.newFile("broken.png");
            Files.write(vase.toPath(), broken);
            driver.steps("tap:image-reference|pick:" + vase + "|type:image-prompt=a broken vase|tap:image-send");
            assertEquals("pending", job(driver).getString("state"));
            // Opening the studio again stands in for the restart, and its poll is what finds the
            // failed task.
            ImageStudio images = studio(driver);
            poll(driver);
            assertNull(job(driver));
            assertEquals("图片生成未完成，可调整描述后再次提交。", status(driver));
            assertEquals("a broken vase", ((TextView) driver.find("image-prompt")).getText().toString());
            // No answer (the server is gone): kept as unknown, and never sent again.
            driver.backend.stop();
            driver.tap("image-send");
            JSONObject job = job(driver);
            assertEquals("unknown", job.getString("state"));
            assertFalse(job.has("taskId"));
            assertEquals("提交结果尚未确认，请核对历史图片；本次未自动重新提交。", status(driver));
            // A second send does not resubmit; it offers the check of the last submit instead.
            driver.tap("image-send");
            assertNotNull(driver.find("核对上次提交"));
            assertEquals("unknown", images.task.getString("state"));
        }
    }
}
