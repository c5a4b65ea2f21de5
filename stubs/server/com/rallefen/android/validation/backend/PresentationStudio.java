/*
 * handle takes every path under the API prefix. It answers session without reading the user and
 * reads the account id for everything else. Saves go to the shared Projects store under the app
 * name presentation-studio, with the revision that was sent; a missing revision becomes -1, which
 * no stored revision matches. chat reads the last message's content, or the text of its first
 * part, as a JSON task. It counts answers across all accounts to number reply ids. slide chooses
 * the layout and theme by cycling the page index over the six layouts and five themes.
 */
package com.rallefen.android.validation.backend;

import com.rallefen.android.validation.backend.Backend.Call;
import com.rallefen.android.validation.backend.Backend.Failure;

import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the backend stand-in: the presentation studio, /api/apps/presentation-studio/{session, projects,
 * projects/{id} (PUT with the revision it replaces: 0 creates, a stale one gets 409), ai/chat (a deck or one slide
 * built from the request's topic and page count, in the chat-completion shape), image (a PNG of one colour taken from
 * the prompt, as a data URL)}. Projects are the account's own, in the shared project store.
 */
final class PresentationStudio {
    static final String API = "/api/apps/presentation-studio";
    static final String[] LAYOUTS = {"hero", "split", "center", "statement", "cards", "data"}, THEMES = {"dark", "light", "violet", "coral", "minimal"};
    final Backend backend;
    int answers;

    PresentationStudio(Backend backend) {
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
            call.json(new JSONObject().put("projects", backend.projects.list("presentation-studio", owner)));
        } else if (call.method.equals("PUT") && path.startsWith("/projects/")) {
            call.json(new JSONObject().put("project", save(owner, path.substring("/projects/".length()), call.json().optJSONObject("project"))));
        } else if (call.method.equals("POST") && path.equals("/ai/chat")) {
            call.json(chat(call.json()));
        } else if (call.method.equals("POST") && path.equals("/image")) {
            String prompt = call.json().optString("prompt").trim();
            if (prompt.isEmpty()) throw new Failure(400, "prompt_required", "Describe the picture.");
            String url = "data:image/png;base64," + Base64.getEncoder().encodeToString(ImageStudio.png(ImageStudio.solid(prompt.hashCode() & 0xFFFFFF, 64, 36)));
            call.json(new JSONObject().put("data", new JSONArray().put(new JSONObject().put("url", url))));
        } else throw call.notFound();
    }

    /** The saved project, one revision above the one it replaces; the newest save is listed first. */
    JSONObject save(String owner, String id, JSONObject project) throws Exception {
        if (project == null || !id.equals(project.optString("id")) || !(project.opt("content") instanceof JSONObject) || !"presentation".equals(project.optString("kind")))
            throw new Failure(400, "invalid_project", "Send {project:{id, title, kind, revision, content}}.");
        return backend.projects.save("presentation-studio", owner, id, project.optLong("revision", -1),
            new JSONObject().put("title", project.optString("title")).put("kind", "presentation").put("content", project.getJSONObject("content")));
    }

    /** A deck of pageCount pages about the topic for a deck task, else the current slide redone by the instruction. */
    JSONObject chat(JSONObject request) throws Exception {
        JSONArray messages = request.optJSONArray("messages");
        JSONObject user = messages == null ? null : messages.optJSONObject(messages.length() - 1);
        Object content = user == null ? null : user.opt("content");
        if (content instanceof JSONArray parts) content = parts.optJSONObject(0) == null ? null : parts.optJSONObject(0).optString("text");
        JSONObject input;
        try { input = new JSONObject(String.valueOf(content)); } catch (Exception error) { throw new Failure(400, "invalid_messages", "The user message must hold the task as JSON."); }
        JSONObject answer;
        if (input.has("currentSlide")) {
            String instruction = input.optString("instruction");
            int page = input.optInt("pageNumber") + (input.optBoolean("createNextPage") ? 1 : 0);
            answer = new JSONObject().put("slide", slide(input.optString("deckTitle"), page - 1, instruction))
                .put("reply", "已按「" + instruction + "」完成第 " + page + " 页。");
        } else {
            String topic = input.optString("topic").trim(), source = input.optString("sourceText").trim().split("\n")[0];
            if (topic.isEmpty()) throw new Failure(400, "topic_required", "Name the topic.");
            JSONArray slides = new JSONArray();
            for (int index = 0; index < Math.max(1, input.optInt("pageCount", 6)); index++)
                slides.put(slide(topic, index, index == 0 && !source.isEmpty() ? source : "面向" + input.optString("audience") + "的第 " + (index + 1) + " 个要点"));
            answer = new JSONObject().put("deckTitle", topic).put("slides", slides);
        }
        JSONObject message = new JSONObject().put("role", "assistant").put("content", answer.toString());
        return new JSONObject().put("id", "ppt-" + ++answers).put("object", "chat.completion").put("model", request.optString("model"))
            .put("choices", new JSONArray().put(new JSONObject().put("index", 0).put("message", message).put("finish_reason", "stop")));
    }

    static JSONObject slide(String topic, int index, String body) throws Exception {
        String title = index == 0 ? topic : topic + " · 第 " + (index + 1) + " 页";
        return new JSONObject().put("kicker", String.format("%02d / AOE", index + 1)).put("title", title).put("body", body)
            .put("purpose", "说明" + title).put("visualPrompt", title + " 的概念视觉").put("speakerNotes", "讲解" + title)
            .put("layoutId", LAYOUTS[index % LAYOUTS.length]).put("theme", THEMES[index % THEMES.length]);
    }
}
