package com.rallefen.android.validation.backend;

import com.rallefen.android.validation.backend.Backend.Failure;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the backend stand-in: the website builder's /api/apps/website-builder/{session, projects, projects/ID
 * (PUT with the revision the client holds, 409 when another save came first), page-assistant}, and the template media
 * under /website/, served from the files under stubs/server/website/. The page assistant is a plain stand-in: it
 * rewrites the slots the instruction names (by slot or section; none named means every slot) to the text after its
 * last 改成/改为/colon, else to the whole instruction.
 */
final class WebsiteBuilder {
    static final String API = "/api/apps/website-builder/";
    static final Path MEDIA = Path.of("stubs/server");
    static final Map<String, String> TYPES = Map.of("png", "image/png", "webp", "image/webp", "jpg", "image/jpeg", "mp4", "video/mp4");

    WebsiteBuilder(Backend backend) {
        backend.route(API, call -> {
            String path = call.path.substring(API.length());
            if (call.method.equals("GET") && path.equals("session")) {
                call.json(backend.accounts.session(call));
            } else if (call.method.equals("GET") && path.equals("projects")) call.json(new JSONObject().put("projects", backend.projects.list("website-builder", call.user().getString("id"))));
            else if (call.method.equals("PUT") && path.startsWith("projects/")) call.json(new JSONObject().put("project", save(backend.projects, call.user().getString("id"), path.substring(9), call.json())));
            else if (call.method.equals("POST") && path.equals("page-assistant")) { call.user(); call.json(assist(call.json())); }
            else throw call.notFound();
        });
        backend.route("/website/", call -> {
            Path file = MEDIA.resolve(call.path.substring(1)).normalize();
            String name = file.getFileName().toString(), type = TYPES.get(name.substring(name.lastIndexOf('.') + 1));
            if (!call.method.equals("GET") || !file.startsWith(MEDIA.resolve("website")) || type == null || !Files.isRegularFile(file)) throw call.notFound();
            call.send(200, type, Files.readAllBytes(file));
        });
    }

    /** Revision 0 creates; otherwise the revision sent must be the stored one. The answer holds revision + 1. */
    static JSONObject save(Projects projects, String user, String id, JSONObject body) throws Exception {
        JSONObject project = body.optJSONObject("project");
        if (project == null || !id.equals(project.optString("id")) || !(project.opt("content") instanceof JSONObject)) throw new Failure(400, "invalid_project", "Send {project:{id, revision, title, content}} for this id.");
        return projects.save("website-builder", user, id, project.optLong("revision", -1),
            new JSONObject().put("kind", "website").put("title", project.optString("title")).put("content", project.getJSONObject("content")));
    }

    JSONObject assist(JSONObject request) throws Exception {
        String instruction = request.optString("instruction").trim();
        JSONArray texts = request.optJSONArray("texts"), changes = new JSONArray(), named = new JSONArray();
        if (instruction.isEmpty() || texts == null) throw new Failure(400, "invalid_request", "Send an instruction and the page texts.");
        for (int i = 0; i < texts.length(); i++) {
            JSONObject text = texts.getJSONObject(i);
            String section = text.optString("section");
            if (instruction.contains(text.optString("slot")) || !section.isEmpty() && instruction.contains(section)) named.put(text);
        }
        String[] parts = instruction.split("改成|改为|：|:");
        String value = parts[parts.length - 1].trim().isEmpty() ? instruction : parts[parts.length - 1].trim();
        JSONArray asked = named.length() > 0 ? named : texts;
        for (int i = 0; i < asked.length(); i++) changes.put(new JSONObject().put("slot", asked.getJSONObject(i).optString("slot")).put("value", value));
        return new JSONObject().put("changes", changes).put("message", "已改写 " + changes.length() + " 处文案。");
    }
}
