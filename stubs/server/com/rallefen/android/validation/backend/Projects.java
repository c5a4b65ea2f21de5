package com.rallefen.android.validation.backend;

import com.rallefen.android.validation.backend.Backend.Failure;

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
 * Part of the backend stand-in: the project store the studios share (website builder, AdCraft, presentation studio,
 * business model lab). Each app keeps each account's projects by id in save order; a save must carry the stored
 * revision (0 for a new project), else it answers 409 revision_conflict with the stored revision, and is kept at the
 * next revision with its updatedAt (whole seconds).
 */
final class Projects {
    final HashMap<String, LinkedHashMap<String, JSONObject>> stores = new HashMap<>();

    /** The account's projects of app, the last saved first. */
    JSONArray list(String app, String owner) {
        List<JSONObject> list = new ArrayList<>(stores.getOrDefault(app + " " + owner, new LinkedHashMap<>()).values());
        Collections.reverse(list);
        return new JSONArray(list);
    }

    /** Keeps saved as the account's project id when revision is the stored one, and answers it. */
    JSONObject save(String app, String owner, String id, long revision, JSONObject saved) throws Exception {
        LinkedHashMap<String, JSONObject> own = stores.computeIfAbsent(app + " " + owner, key -> new LinkedHashMap<>());
        long current = own.containsKey(id) ? own.get(id).getLong("revision") : 0;
        if (revision != current) throw new Failure(409, "revision_conflict", "The project has changed since.", new JSONObject().put("revision", current));
        saved.put("id", id).put("revision", current + 1).put("updatedAt", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString());
        own.remove(id);
        own.put(id, saved);
        return saved;
    }
}
