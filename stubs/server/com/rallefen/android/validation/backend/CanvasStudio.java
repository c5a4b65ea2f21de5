package com.rallefen.android.validation.backend;

import com.rallefen.android.validation.backend.Backend.Call;
import com.rallefen.android.validation.backend.Backend.Failure;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the backend stand-in: the canvas studio's storage and generators. /api/aoe/canvas/projects lists an
 * account's projects; PUT /{id} {project, baseRevision, expectedOwner} saves with the next revision or answers 409 on
 * a stale one; DELETE /{id} {baseRevision, expectedOwner} removes. /api/aoe/assets lists, adds (a data: URL is stored
 * and served from /uploads/assets/{id}) and deletes. /api/aoe/video takes a prompt and answers a task, processing on
 * its first poll and done on the next, its output the placeholder clip (cards/clip.mp4 of the app's assets); images
 * come from ImageStudio's generator. /studio/api/prompts builds its items from the keyword.
 */
final class CanvasStudio {
    static final Path CLIP = Path.of("src/main/assets/cards/clip.mp4");
    record Media(String owner, String type, byte[] data) {}
    record Task(String owner, String kind, String prompt, int[] polls) {}
    final HashMap<String, LinkedHashMap<String, JSONObject>> projects = new HashMap<>(), assets = new HashMap<>();
    final HashMap<String, Media> uploads = new HashMap<>();
    final HashMap<String, Task> tasks = new HashMap<>();
    Instant stamp = Instant.EPOCH;

    CanvasStudio(Backend backend) {
        backend.route("/api/aoe/canvas/projects", this::projects);
        backend.route("/api/aoe/assets", this::assets);
        backend.route("/api/aoe/video", this::generate);
        backend.route("/uploads/assets/", call -> {
            Media media = uploads.get(call.path);
            if (media == null || !media.owner.equals(call.user().getString("id"))) throw call.notFound();
            call.send(200, media.type, media.data);
        });
        backend.route("/studio/api/prompts", call -> {
            if (!call.path.equals("/studio/api/prompts")) throw call.notFound();
            Matcher keyword = Pattern.compile("(?:^|&)keyword=([^&]*)").matcher(String.valueOf(call.exchange.getRequestURI().getRawQuery()));
            String query = keyword.find() ? URLDecoder.decode(keyword.group(1), StandardCharsets.UTF_8).trim() : "";
            JSONArray items = new JSONArray();
            for (String topic : query.isEmpty() ? List.of("城市夜景", "产品海报", "人物肖像") : List.of(query))
                for (String style : List.of("电影感", "水彩", "极简"))
                    items.put(new JSONObject().put("id", "prompt-" + items.length()).put("title", topic + " · " + style)
                        .put("prompt", "以" + topic + "为主体，" + style + "风格，细节清晰，构图平衡。"));
            call.json(new JSONObject().put("items", items).put("total", items.length()));
        });
    }

    /** A stamp later than every one given before, so each save has its own updatedAt. */
    String stamp() {
        Instant now = Instant.now();
        stamp = now.isAfter(stamp) ? now : stamp.plusNanos(1000);
        return stamp.toString();
    }

    static JSONArray newestFirst(LinkedHashMap<String, JSONObject> values) {
        List<JSONObject> list = new ArrayList<>(values.values());
        Collections.reverse(list);
        return new JSONArray(list);
    }

    void projects(Call call) throws Exception {
        String user = call.user().getString("id"), id = call.path.replaceFirst("^/api/aoe/canvas/projects/?", "");
        LinkedHashMap<String, JSONObject> own = projects.computeIfAbsent(user, key -> new LinkedHashMap<>());
        if (id.isEmpty()) {
            if (!call.method.equals("GET")) throw call.notFound();
            call.json(new JSONObject().put("projects", newestFirst(own)));
            return;
        }
        if (!call.method.equals("PUT") && !call.method.equals("DELETE")) throw call.notFound();
        JSONObject in = call.json(), old = own.get(id);
        if (!in.optString("expectedOwner").equals("account:" + user)) throw new Failure(403, "account_changed", "The project belongs to another account.");
        long base = in.optLong("baseRevision");
        if (old == null && (call.method.equals("DELETE") || base != 0)) throw new Failure(call.method.equals("DELETE") ? 404 : 409, "canvas_deleted", "The project was deleted.");
        if (old != null && old.optLong("revision") != base) throw new Failure(409, "canvas_conflict", "The project was updated elsewhere.", new JSONObject().put("project", old));
        if (call.method.equals("DELETE")) {
            own.remove(id);
            call.json(new JSONObject().put("ok", true));
            return;
        }
        JSONObject project = in.optJSONObject("project");
        if (project == null || !project.optString("id").equals(id) || project.optJSONArray("nodes") == null) throw new Failure(400, "invalid_project", "The project is incomplete.");
        project.put("revision", base + 1).put("updatedAt", stamp());
        own.remove(id);
        own.put(id, project);
        call.json(new JSONObject().put("project", project));
    }

    void assets(Call call) throws Exception {
        String user = call.user().getString("id"), id = call.path.replaceFirst("^/api/aoe/assets/?", "");
        LinkedHashMap<String, JSONObject> own = assets.computeIfAbsent(user, key -> new LinkedHashMap<>());
        switch (call.method + (id.isEmpty() ? "" : " id")) {
            case "GET" -> call.json(new JSONObject().put("assets", newestFirst(own)));
            case "POST" -> {
                JSONObject asset = call.json().optJSONObject("asset");
                if (asset == null || !asset.optString("id").matches("[A-Za-z0-9_.:-]{1,160}")) throw new Failure(400, "invalid_asset", "The asset needs an id.");
                Matcher data = Pattern.compile("data:([^;,]+)(?:;[^,]*)?;base64,(.*)", Pattern.DOTALL).matcher(asset.optString("url"));
                if (data.matches()) {
                    String path = "/uploads/assets/" + asset.getString("id");
                    uploads.put(path, new Media(user, data.group(1), Base64.getDecoder().decode(data.group(2))));
                    asset.put("url", path);
                }
                if (asset.optString("url").isEmpty()) throw new Failure(400, "invalid_asset", "The asset needs a url.");
                own.put(asset.getString("id"), asset);
                call.json(new JSONObject().put("asset", asset));
            }
            case "DELETE id" -> {
                if (own.remove(id) == null) throw call.notFound();
                uploads.remove("/uploads/assets/" + id);
                call.json(new JSONObject().put("ok", true));
            }
            default -> throw call.notFound();
        }
    }

    /** POST /api/aoe/video starts a task; GET /{taskId} polls it; GET /{taskId}/output/0 gives its clip. */
    void generate(Call call) throws Exception {
        String user = call.user().getString("id");
        Matcher path = Pattern.compile("/api/aoe/(video)(?:/([^/]+)(/output/0)?)?").matcher(call.path);
        if (!path.matches()) throw call.notFound();
        String kind = path.group(1), id = path.group(2);
        if (id == null) {
            if (!call.method.equals("POST")) throw call.notFound();
            JSONObject in = call.json();
            String prompt = in.optString("prompt").trim();
            if (prompt.isEmpty()) throw new Failure(400, "invalid_prompt", "Enter a prompt.");
            if ((in.optInt("duration", 5) < 4 || in.optInt("duration", 5) > 15)) throw new Failure(400, "invalid_duration", "Use 4-15 seconds.");
            id = kind + "-task-" + (tasks.size() + 1);
            tasks.put(id, new Task(user, kind, prompt, new int[1]));
            call.json(new JSONObject().put("taskId", id).put("status", "queued"));
            return;
        }
        Task task = tasks.get(id);
        if (task == null || !task.owner.equals(user) || !task.kind.equals(kind) || !call.method.equals("GET")) throw call.notFound();
        if (path.group(3) != null) {
            call.send(200, "video/mp4", Files.readAllBytes(CLIP));
            return;
        }
        JSONObject answer = new JSONObject().put("taskId", id).put("status", task.polls[0]++ == 0 ? "processing" : "succeeded");
        if (answer.getString("status").equals("succeeded")) {
            answer.put("video_url", "https://video.example/outputs/" + id + ".mp4");
        }
        call.json(answer);
    }
}
