/*
 * Keeps tasks by id in the order they were made, with two side maps: one holds each task's owner,
 * and the other holds idempotency keys (the account plus the header value). A repeated POST with a
 * known key returns the stored task while that task still exists. Each GET of one task moves its
 * status one step, from queued to running to succeeded, and later reads leave it as it is. mine
 * checks ownership and presence for both the API and the output route, and the output route reads
 * the clip file from disk on every request.
 */
package com.rallefen.android.validation.backend;

import com.rallefen.android.validation.backend.Backend.Call;
import com.rallefen.android.validation.backend.Backend.Failure;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the backend stand-in: Quick Video. GET /api/apps/quick-video/session answers {authenticated, user}.
 * /api/apps/quick-video/videos lists the account's videos (newest first) and, on POST {prompt, ratio, duration, music,
 * references: [{name, type, dataUrl}]} with an Idempotency-Key, starts a video task (the same key gives the same task);
 * videos/{id} answers one task, each read moving it on (running at 50%, then succeeded with one output
 * /api/apps/quick-video/video/{id}/output/0), and DELETE removes it. The app reads an output at
 * /api/aoe/video/{id}/output/0 (task ids start with "qv-"): the app's placeholder MP4, for the task's owner only.
 */
final class QuickVideo {
    static final String API = "/api/apps/quick-video/";
    static final Path CLIP = Path.of("src/main/assets/short-video/sample.mp4");
    final LinkedHashMap<String, JSONObject> videos = new LinkedHashMap<>();
    final HashMap<String, String> owners = new HashMap<>(), keys = new HashMap<>();
    int made;

    QuickVideo(Backend backend) {
        backend.route(API, this::api);
        backend.route("/api/aoe/video/qv-", this::output);
    }

    void api(Call call) throws Exception {
        String path = call.path.substring(API.length());
        if (call.method.equals("GET") && path.equals("session")) {
            call.json(call.backend.accounts.session(call));
            return;
        }
        String owner = call.user().getString("id");
        switch (call.method + " " + path.replaceFirst("^videos/[^/]+$", "videos/{id}")) {
            case "GET videos" -> {
                JSONArray list = new JSONArray();
                for (JSONObject video : videos.values()) if (owners.get(video.getString("id")).equals(owner)) list.put(0, video);
                call.json(new JSONObject().put("videos", list));
            }
            case "POST videos" -> {
                String key = owner + " " + call.exchange.getRequestHeaders().getFirst("Idempotency-Key");
                JSONObject video = videos.get(keys.get(key));
                if (video == null) {
                    video = task(call.json());
                    videos.put(video.getString("id"), video);
                    owners.put(video.getString("id"), owner);
                    keys.put(key, video.getString("id"));
                }
                call.json(201, new JSONObject().put("video", video));
            }
            case "GET videos/{id}" -> {
                JSONObject video = mine(path.substring(7), owner);
                if (video.getString("status").equals("queued")) video.put("status", "running").put("progress", 50);
                else if (video.getString("status").equals("running")) video.put("status", "succeeded").put("progress", 100)
                    .put("outputs", new JSONArray().put(API + "video/" + video.getString("id") + "/output/0"));
                call.json(new JSONObject().put("video", video));
            }
            case "DELETE videos/{id}" -> {
                videos.remove(mine(path.substring(7), owner).getString("id"));
                call.json(new JSONObject().put("deleted", true));
            }
            default -> throw call.notFound();
        }
    }

    JSONObject mine(String id, String owner) throws Failure {
        if (!owner.equals(owners.get(id)) || !videos.containsKey(id)) throw new Failure(404, "video_not_found", "No such video.");
        return videos.get(id);
    }

    /** A queued task from the request, checked as the service checks it; references keep their name, type and size. */
    JSONObject task(JSONObject in) throws Exception {
        String prompt = in.optString("prompt").trim();
        if (prompt.isEmpty() || prompt.length() > 500) throw new Failure(400, "invalid_prompt", "Describe the video in 1-500 characters.");
        if (!in.optString("ratio").matches("9:16|16:9|1:1")) throw new Failure(400, "invalid_ratio", "Use 9:16, 16:9 or 1:1.");
        int duration = in.optInt("duration");
        if (duration < 5 || duration > 15) throw new Failure(400, "invalid_duration", "Use 5-15 seconds.");
        JSONArray given = in.optJSONArray("references") == null ? new JSONArray() : in.getJSONArray("references"), references = new JSONArray();
        if (given.length() > 12) throw new Failure(400, "too_many_references", "Use at most 12 references.");
        for (int i = 0; i < given.length(); i++) {
            JSONObject reference = given.getJSONObject(i);
            String data = reference.optString("dataUrl");
            if (!data.matches("data:(image/(png|jpeg|webp)|video/(mp4|quicktime));base64,[A-Za-z0-9+/=]*"))
                throw new Failure(400, "invalid_reference", "References are PNG, JPEG or WebP pictures, or MP4 or MOV videos.");
            references.put(new JSONObject().put("name", reference.optString("name")).put("type", data.substring(5, data.indexOf(';')))
                .put("size", Base64.getDecoder().decode(data.substring(data.indexOf(',') + 1)).length));
        }
        return new JSONObject().put("id", "qv-" + ++made).put("prompt", prompt).put("ratio", in.getString("ratio"))
            .put("duration", duration).put("music", in.optBoolean("music")).put("references", references).put("status", "queued")
            .put("progress", 0).put("createdAt", System.currentTimeMillis()).put("outputs", new JSONArray());
    }

    void output(Call call) throws Exception {
        String[] parts = call.path.substring("/api/aoe/video/".length()).split("/");
        String owner = call.user().getString("id");
        if (!call.method.equals("GET") || parts.length != 3 || !parts[1].equals("output") || !parts[2].equals("0")
            || !mine(parts[0], owner).getString("status").equals("succeeded")) throw call.notFound();
        call.send(200, "video/mp4", Files.readAllBytes(CLIP));
    }
}
