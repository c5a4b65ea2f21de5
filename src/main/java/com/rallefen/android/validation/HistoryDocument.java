/*
 * Checks a workspace JSON object and pulls out its chat-history document. The workspace must
 * belong to the expected user and the content-studio app, and at most one document may carry the
 * chat-history resource. That document's value, when present, must parse to an object whose
 * sessions have unique ids and message arrays. parse returns the history with that document's
 * revision, or an empty history at revision 0 when there is none, and find then looks up one
 * session by id.
 */
package com.rallefen.android.validation;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

final class HistoryDocument {
    final JSONObject history;
    final int revision;

    public HistoryDocument(JSONObject history, int revision) {
        this.history = history;
        this.revision = revision;
    }

    public static HistoryDocument parse(JSONObject workspace, String expectedUser) throws JSONException {
        // An empty expected user is rejected outright, so a workspace with a blank userId can
        // never match.
        if (expectedUser.isEmpty() || !expectedUser.equals(workspace.optString("userId"))
                || !"content-studio".equals(workspace.optString("appId")))
            throw new JSONException("workspace owner mismatch");
        JSONObject history = new JSONObject().put("sessions", new JSONArray());
        int revision = 0;
        boolean found = false;
        JSONArray docs = workspace.getJSONArray("documents");
        for (int index = 0; index < docs.length(); index++) {
            JSONObject doc = docs.getJSONObject(index);
            if (!"chat-history".equals(doc.optString("resource"))) continue;
            if (found) throw new JSONException("duplicate history");
            found = true;
            revision = doc.getInt("revision");
            if (revision < 0) throw new JSONException("invalid revision");
            // A null or missing value becomes an empty string, which keeps the empty history but
            // still takes the document's revision.
            String raw = doc.isNull("value") ? "" : doc.optString("value", "");
            if (raw.isEmpty()) continue;
            Object parsed = new JSONTokener(raw).nextValue();
            if (!(parsed instanceof JSONObject))
                throw new JSONException("legacy history requires website migration");
            history = (JSONObject) parsed;
        }
        // A stored object without sessions gets an empty array added.
        if (!history.has("sessions")) history.put("sessions", new JSONArray());
        JSONArray sessions = history.getJSONArray("sessions");
        HashSet<String> ids = new HashSet<>();
        for (int index = 0; index < sessions.length(); index++) {
            JSONObject session = sessions.getJSONObject(index);
            String id = session.getString("id");
            // Rejects empty and repeated ids, e.g. with two sessions both having id "a", the
            // second one throws.
            if (id.isEmpty() || !ids.add(id)) throw new JSONException("invalid session id");
            // Called only as a check: a session without a messages array throws here.
            session.getJSONArray("messages");
        }
        return new HistoryDocument(history, revision);
    }

    public JSONObject find(String chatId) {
        JSONArray sessions = history.optJSONArray("sessions");
        // Scans in order and returns the first session whose id matches, or null when there is
        // none or sessions is absent.
        for (int index = 0; sessions != null && index < sessions.length(); index++) {
            JSONObject session = sessions.optJSONObject(index);
            if (session != null && chatId.equals(session.optString("id"))) return session;
        }
        return null;
    }
}
