package com.rallefen.android.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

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
}
