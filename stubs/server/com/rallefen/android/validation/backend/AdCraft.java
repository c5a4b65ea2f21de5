package com.rallefen.android.validation.backend;

import com.rallefen.android.validation.backend.Backend.Call;
import com.rallefen.android.validation.backend.Backend.Failure;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the backend stand-in: the ad brief studio's /api/apps/adcraft. GET session is the account session; GET
 * projects lists the signed-in account's projects, last saved first; PUT projects/{id} {project} stores the project
 * at revision+1 with updatedAt, or answers 409 revision_conflict when its revision is not the stored one (0 for new).
 */
final class AdCraft {
    static final String API = "/api/apps/adcraft/";
    final HashMap<String, LinkedHashMap<String, JSONObject>> projects = new HashMap<>();

    AdCraft(Backend backend) {
        backend.route(API, call -> {
            String path = call.path.substring(API.length());
            if (call.method.equals("GET") && path.equals("session")) {
                call.json(call.backend.accounts.session(call));
                return;
            }
            LinkedHashMap<String, JSONObject> own = projects.computeIfAbsent(call.user().getString("id"), id -> new LinkedHashMap<>());
            if (call.method.equals("GET") && path.equals("projects")) {
                List<JSONObject> list = new ArrayList<>(own.values());
                Collections.reverse(list);
                call.json(new JSONObject().put("projects", new JSONArray(list)));
            } else if (call.method.equals("PUT") && path.startsWith("projects/")) call.json(new JSONObject().put("project", save(call, own, URLDecoder.decode(path.substring(9), StandardCharsets.UTF_8))));
            else throw call.notFound();
        });
    }

    static JSONObject save(Call call, LinkedHashMap<String, JSONObject> own, String id) throws Exception {
        JSONObject project = call.json().optJSONObject("project");
        if (project == null || id.isEmpty() || !id.equals(project.optString("id")) || !(project.opt("draft") instanceof JSONObject))
            throw new Failure(400, "invalid_project", "Send {project:{id,title,status,revision,draft,fileCount}} for this id.");
        JSONObject stored = own.get(id);
        long revision = stored == null ? 0 : stored.getLong("revision");
        if (project.optLong("revision", -1) != revision) throw new Failure(409, "revision_conflict", "The project was saved elsewhere.");
        JSONObject saved = new JSONObject().put("id", id).put("title", project.optString("title")).put("status", project.optString("status"))
            .put("revision", revision + 1).put("updatedAt", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString())
            .put("draft", project.getJSONObject("draft")).put("fileCount", project.optInt("fileCount"));
        own.remove(id);
        own.put(id, saved);
        return saved;
    }
}
