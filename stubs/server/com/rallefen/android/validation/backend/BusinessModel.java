package com.rallefen.android.validation.backend;

import com.rallefen.android.validation.backend.Backend.Call;
import com.rallefen.android.validation.backend.Backend.Failure;

import org.json.JSONObject;

/**
 * Part of the backend stand-in: the business model lab, /api/apps/business-model/{session, projects, projects/{id} (PUT
 * with the revision it replaces: 0 creates, a stale one gets 409), assistant (an answer built from the question and the
 * project's model)}. Projects are the account's own, in the shared project store.
 */
final class BusinessModel {
    static final String API = "/api/apps/business-model";
    final Backend backend;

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
            call.json(new JSONObject().put("projects", backend.projects.list("business-model", owner)));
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
        return backend.projects.save("business-model", owner, id, project.optLong("revision", -1),
            new JSONObject().put("name", name).put("preview", project.optBoolean("preview")).put("config", config));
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
