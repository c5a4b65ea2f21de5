package com.rallefen.android.validation.backend;

import com.rallefen.android.validation.backend.Backend.Call;
import com.rallefen.android.validation.backend.Backend.Failure;

import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the backend stand-in: the content studio. GET /api/apps/content-studio/workspace-state gives the signed-in
 * account's chat-history document with its revision; PUT …/workspace-state/chat-history {revision, value} stores it
 * when revision is the stored one (else 409 workspace_revision_conflict). POST …/ai/research/search {query} answers
 * results built from the query; POST …/ai/chat streams a reply built from the last user message as server-sent events.
 */
final class ContentStudio {
    static final String API = "/api/apps/content-studio/";
    static final class Document { int revision; String value; }
    final HashMap<String, Document> documents = new HashMap<>();

    ContentStudio(Backend backend) {
        backend.route(API, call -> {
            String id = call.user().getString("id");
            switch (call.method + " " + call.path.substring(API.length())) {
                case "GET workspace-state" -> {
                    Document document = documents.get(id);
                    JSONArray list = new JSONArray();
                    if (document != null) list.put(new JSONObject().put("resource", "chat-history").put("revision", document.revision).put("value", document.value));
                    call.json(new JSONObject().put("userId", id).put("appId", "content-studio").put("documents", list));
                }
                case "PUT workspace-state/chat-history" -> {
                    JSONObject in = call.json();
                    Document document = documents.computeIfAbsent(id, key -> new Document());
                    if (!(in.opt("value") instanceof String value)) throw new Failure(400, "invalid_document", "value must be a JSON text.");
                    if (in.optInt("revision", -1) != document.revision)
                        throw new Failure(409, "workspace_revision_conflict", "The document changed elsewhere.", new JSONObject().put("revision", document.revision));
                    document.value = value;
                    call.json(new JSONObject().put("revision", ++document.revision));
                }
                case "POST ai/research/search" -> {
                    String query = call.json().optString("query").trim();
                    JSONArray results = new JSONArray();
                    for (int index = 1; !query.isEmpty() && index <= 2; index++)
                        results.put(new JSONObject().put("title", query + " · 资料 " + index).put("snippet", "关于“" + query + "”的第 " + index + " 条资料。")
                            .put("url", "https://news.example/research/" + index + "?q=" + URLEncoder.encode(query, StandardCharsets.UTF_8)));
                    call.json(new JSONObject().put("results", results));
                }
                case "POST ai/chat" -> chat(call);
                default -> throw call.notFound();
            }
        });
    }

    /** Three chunks: the last user message echoed, and the number of research results the system message carries. */
    static void chat(Call call) throws Exception {
        String[] last = Chat.last(call.json());
        String system = last[0], user = last[1];
        int sources = system.split("news\\.example\\\\?/research", -1).length - 1;
        String[] pieces = {"**收到**：", user, sources > 0 ? "\n\n参考了 " + sources + " 条资料。" : "\n\n这是一段示例回复。"};
        call.exchange.getResponseHeaders().set("Content-Type", "text/event-stream; charset=utf-8");
        call.exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = call.exchange.getResponseBody()) {
            for (String piece : pieces) {
                JSONObject chunk = new JSONObject().put("choices", new JSONArray().put(new JSONObject().put("delta", new JSONObject().put("content", piece))));
                out.write(("data: " + chunk + "\n\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
            out.write("data: [DONE]\n\n".getBytes(StandardCharsets.UTF_8));
        }
    }
}
