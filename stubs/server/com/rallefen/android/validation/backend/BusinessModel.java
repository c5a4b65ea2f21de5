package com.rallefen.android.validation.backend;

import com.rallefen.android.validation.backend.Backend.Call;
import com.rallefen.android.validation.backend.Backend.Failure;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the backend stand-in: the business model lab, /api/apps/business-model/{session, projects, projects/{id} (PUT
 * with the revision it replaces: 0 creates, a stale one gets 409), assistant (an answer built from the question and the
 * project's model)}. Projects belong to the account that created them.
 */
final class BusinessModel {
    static final String API = "/api/apps/business-model";
    final Backend backend;
    final LinkedHashMap<String, JSONObject> projects = new LinkedHashMap<>();
    final HashMap<String, String> owners = new HashMap<>();

    BusinessModel(Backend backend) {
        this.backend = backend;
        backend.route(API + "/", this::handle);
    }

    void handle(Call call) throws Exception {
        String path = call.path.substring(API.length());
        if (call.method.equals("GET") && path.equals("/session")) {
            call.json(backend.accounts.session(call));
            return;
        }
        String owner = call.user().getString("id");
        if (call.method.equals("GET") && path.equals("/projects")) {
            ArrayList<JSONObject> list = new ArrayList<>();
            for (JSONObject project : projects.values()) if (owner.equals(owners.get(project.getString("id")))) list.add(0, project);
            call.json(new JSONObject().put("projects", new JSONArray(list)));
        } else if (call.method.equals("PUT") && path.startsWith("/projects/")) {
            call.json(new JSONObject().put("project", save(owner, path.substring("/projects/".length()), call.json().optJSONObject("project"))));
        } else if (call.method.equals("POST") && path.equals("/assistant")) {
            JSONObject in = call.json();
            String question = in.optString("question").trim();
            if (question.isEmpty()) throw new Failure(400, "question_required", "Ask a question.");
            call.json(new JSONObject().put("answer", answer(question, in.optJSONObject("config"))));
        } else throw call.notFound();
    }

    /** The saved project, one revision above the one it replaces; the newest save is listed first. */
    JSONObject save(String owner, String id, JSONObject project) throws Exception {
        JSONObject config = project == null ? null : project.optJSONObject("config");
        String name = project == null ? "" : project.optString("name").trim();
        if (config == null || !id.equals(project.optString("id")) || name.isEmpty() || name.length() > 40 || config.optInt("levels") < 1 || config.optInt("levels") > 3)
            throw new Failure(400, "invalid_project", "Send {project:{id, name (1-40), revision, config (levels 1-3)}}.");
        JSONObject stored = projects.get(id);
        if (stored != null && !owner.equals(owners.get(id))) throw new Failure(404, "not_found", "No such project.");
        long current = stored == null ? 0 : stored.getLong("revision");
        if (project.optLong("revision", -1) != current) throw new Failure(409, "revision_conflict", "The project has changed since.", new JSONObject().put("revision", current));
        JSONObject saved = new JSONObject().put("id", id).put("name", name).put("revision", current + 1).put("preview", project.optBoolean("preview"))
            .put("updatedAt", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()).put("config", config);
        projects.remove(id);
        projects.put(id, saved);
        owners.put(id, owner);
        return saved;
    }

    /** Answers from the model's levels, their commission and the price, or asks for a project first. */
    static String answer(String question, JSONObject config) {
        if (config == null) return "「" + question + "」：先新建一个项目，我会按它的客单价、层级和佣金来回答。";
        int levels = config.optInt("levels");
        double rate = 0;
        for (int i = 1; i <= levels; i++) rate += config.optDouble("rate" + i, 0);
        return "「" + question + "」：当前模型 " + levels + " 级佣金，合计 " + Math.round(rate) + "%，客单价 " + Math.round(config.optDouble("price", 0)) + " 元。";
    }
}
