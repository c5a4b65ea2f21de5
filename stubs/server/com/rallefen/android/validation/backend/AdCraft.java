package com.rallefen.android.validation.backend;

import com.rallefen.android.validation.backend.Backend.Call;
import com.rallefen.android.validation.backend.Backend.Failure;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Part of the backend stand-in: the ad brief studio's /api/apps/adcraft. GET session is the account session; GET
 * projects lists the signed-in account's projects, last saved first; PUT projects/{id} {project} stores the project
 * in the shared project store (revision+1 with updatedAt, or 409 revision_conflict on a stale revision).
 */
final class AdCraft {
    static final String API = "/api/apps/adcraft/";

    AdCraft(Backend backend) {
        backend.route(API, call -> {
            String path = call.path.substring(API.length());
            if (call.method.equals("GET") && path.equals("session")) {
                call.json(call.backend.accounts.session(call));
                return;
            }
            String owner = call.user().getString("id");
            if (call.method.equals("GET") && path.equals("projects")) call.json(new JSONObject().put("projects", call.backend.projects.list("adcraft", owner)));
            else if (call.method.equals("PUT") && path.startsWith("projects/")) call.json(new JSONObject().put("project", save(call, owner, URLDecoder.decode(path.substring(9), StandardCharsets.UTF_8))));
            else throw call.notFound();
        });
    }

    static JSONObject save(Call call, String owner, String id) throws Exception {
        JSONObject project = call.json().optJSONObject("project");
        if (project == null || id.isEmpty() || !id.equals(project.optString("id")) || !(project.opt("draft") instanceof JSONObject))
            throw new Failure(400, "invalid_project", "Send {project:{id,title,status,revision,draft,fileCount}} for this id.");
        return call.backend.projects.save("adcraft", owner, id, project.optLong("revision", -1), new JSONObject().put("title", project.optString("title"))
            .put("status", project.optString("status")).put("draft", project.getJSONObject("draft")).put("fileCount", project.optInt("fileCount")));
    }
}
