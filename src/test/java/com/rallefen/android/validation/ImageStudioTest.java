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

/** The image studio's jobs (issue 10), played through MainActivity against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageStudioTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    String owner;

    /** Signed in, on the map (an earlier launch left its marker), not yet in the studio. */
    Driver signedIn() throws Exception {
        Driver driver = new Driver();
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("installation-launch", Context.MODE_PRIVATE).edit().putBoolean("opened", true).commit();
        owner = new ApiClient(app).json("/api/aoe/auth/register", "POST", new JSONObject().put("username", "painter")
                .put("password", "colour2024").put("inviteCode", "AOE0000001").put("consent", true)).getJSONObject("user").getString("id");
        return driver;
    }

    /** Launches and opens the studio as the image-lab card's enter does. */
    static ImageStudio enter(Driver driver) {
        driver.launch(null).buildingCard.show("image-lab");
        driver.settle();
        driver.tap("card-enter");
        return driver.activity.connected.images;
    }

    static String status(Driver driver) { return ((TextView) driver.find("image-status")).getText().toString(); }

    JSONObject job(Driver driver) throws Exception {
        String text = driver.activity.getSharedPreferences("image-jobs", Context.MODE_PRIVATE).getString("pending:" + owner, "");
        return text.isEmpty() ? null : new JSONObject(text);
    }

    File png(String name, int width, int height, int rgb) throws Exception {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) image.setRGB(x, y, rgb);
        File file = folder.newFile(name);
        ImageIO.write(image, "png", file);
        return file;
    }

    /** Lets the 3 s poll come round (without drawing frames meanwhile) and the work it starts settle. */
    static void poll(Driver driver) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        driver.settle();
    }

    /** Types a prompt, sends it and lets the poll come round. */
    static void generate(Driver driver, String prompt) {
        driver.steps("type:image-prompt=" + prompt + "|tap:image-send");
        poll(driver);
    }

    @Test
    public void openShowsTheMergedHistoryInTheDrawerWithSearch() throws Exception {
        try (Driver driver = signedIn()) {
            ApiClient api = new ApiClient(RuntimeEnvironment.getApplication());
            String task = api.json("/api/aoe/image", "POST", new JSONObject().put("prompt", "red kite").put("size", "auto")).getString("task_id");
            api.json("/api/aoe/image/" + task, "GET", null);
            String dot = "data:image/png;base64," + java.util.Base64.getEncoder().encodeToString(Files.readAllBytes(png("dot.png", 4, 4, 0x336699).toPath()));
            api.json("/api/apps/image-studio/workspace-state/image-history", "PUT", new JSONObject().put("revision", 0)
                    .put("value", new JSONArray().put(new JSONObject().put("id", "w1").put("src", dot).put("prompt", "harbour at dawn")).toString()));
            ImageStudio images = enter(driver);
            assertEquals(2, images.history.length());
            driver.tap("image-history-open");
            assertNotNull(driver.find("harbour at dawn"));
            assertNotNull(driver.find("red kite"));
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
            ImageStudio images = enter(driver);
            driver.steps("tap:image-size-1536x1024|tap:image-quality-high|type:image-prompt=a lighthouse in fog|tap:image-send");
            JSONObject job = job(driver);
            assertEquals("pending", job.getString("state"));
            assertFalse(job.getString("taskId").isEmpty());
            assertEquals("1536x1024", job.getJSONObject("payload").getString("size"));
            assertEquals("high", job.getJSONObject("payload").getString("quality"));
            poll(driver);
            assertNull(job(driver));
            assertEquals("图片已保存，可在历史生成中查看。", status(driver));
            assertEquals("a lighthouse in fog", images.history.getJSONObject(0).getString("prompt"));
            assertEquals("1536x1024", images.results.getJSONObject(0).getString("size"));
            JSONObject saved = new ApiClient(driver.activity).json("/api/apps/image-studio/workspace-state", "GET", null)
                    .getJSONArray("documents").getJSONObject(0);
            assertEquals(1, saved.getInt("revision"));
            assertTrue(saved.getString("value").contains("a lighthouse in fog"));
            assertNotNull(driver.find("image-result-0"));
        }
    }
}
