package com.rallefen.android.validation.backend;

import com.rallefen.android.validation.backend.Backend.Failure;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The backend stand-in's model for the map's intent navigator: POST /api/aoe/chat (signed in) answers in the
 * chat-completion shape, choices[0].message.content = {"id":…}: the first "id: label" line of the system message whose
 * label occurs in the last user message, else {"id":null}.
 */
final class Chat {
    static final Pattern ROUTE = Pattern.compile("(?m)^([a-z0-9][a-z0-9_-]*): (.+)$");
    int answers;

    Chat(Backend backend) {
        backend.route("/api/aoe/chat", call -> {
            if (!call.method.equals("POST") || !call.path.equals("/api/aoe/chat")) throw call.notFound();
            call.user();
            JSONObject request = call.json();
            String[] last = last(request);
            String system = last[0], user = last[1].toLowerCase(Locale.ROOT);
            Object id = JSONObject.NULL;
            for (Matcher route = ROUTE.matcher(system); route.find(); )
                if (user.contains(route.group(2).trim().toLowerCase(Locale.ROOT))) { id = route.group(1); break; }
            JSONObject message = new JSONObject().put("role", "assistant").put("content", new JSONObject().put("id", id).toString());
            call.json(new JSONObject().put("id", "chat-" + ++answers).put("object", "chat.completion").put("model", request.optString("model"))
                .put("choices", new JSONArray().put(new JSONObject().put("index", 0).put("message", message).put("finish_reason", "stop"))));
        });
    }

    /** The request's last system and last user message, "" where there is none. */
    static String[] last(JSONObject request) throws Failure {
        JSONArray messages = request.optJSONArray("messages");
        if (messages == null) throw new Failure(400, "invalid_messages", "messages must be an array.");
        String[] last = {"", ""};
        for (int index = 0; index < messages.length(); index++) {
            JSONObject message = messages.optJSONObject(index);
            if (message == null) continue;
            if (message.optString("role").equals("system")) last[0] = message.optString("content");
            if (message.optString("role").equals("user")) last[1] = message.optString("content");
        }
        return last;
    }
}
