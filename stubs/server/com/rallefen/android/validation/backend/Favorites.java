package com.rallefen.android.validation.backend;

import com.rallefen.android.validation.backend.Backend.Call;
import com.rallefen.android.validation.backend.Backend.Failure;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The backend stand-in's map favourites per account: GET /api/aoe/map-account-favorites gives {ids, revision}; PUT
 * {operations:[{key,type:add|remove,id} | {key,type:order,ids}]} applies the batch whole, or rejects it whole with
 * favorite_limit (and the current ids and revision) when it would hold more than 10. A key already applied is only
 * acknowledged again.
 */
final class Favorites {
    static final class Stored { ArrayList<String> ids = new ArrayList<>(); int revision; final HashSet<String> applied = new HashSet<>(); }
    final HashMap<String, Stored> lists = new HashMap<>();

    Favorites(Backend backend) {
        backend.route("/api/aoe/map-account-favorites", call -> {
            if (!call.path.equals("/api/aoe/map-account-favorites")) throw call.notFound();
            Stored list = lists.computeIfAbsent(call.user().getString("id"), id -> new Stored());
            if (call.method.equals("GET")) call.json(state(list));
            else if (call.method.equals("PUT")) put(call, list);
            else throw call.notFound();
        });
    }

    static JSONObject state(Stored list) throws Exception { return new JSONObject().put("ids", new JSONArray(list.ids)).put("revision", list.revision); }

    void put(Call call, Stored list) throws Exception {
        JSONArray operations = call.json().optJSONArray("operations");
        if (operations == null) throw new Failure(400, "invalid_operations", "operations must be an array.");
        ArrayList<String> ids = new ArrayList<>(list.ids);
        JSONArray acknowledged = new JSONArray();
        for (int index = 0; index < operations.length(); index++) {
            JSONObject operation = operations.optJSONObject(index);
            String key = operation == null ? "" : operation.optString("key"), id = operation == null ? "" : operation.optString("id");
            if (key.isEmpty()) throw new Failure(400, "invalid_operations", "Every operation needs a key.");
            acknowledged.put(key);
            if (list.applied.contains(key)) continue;
            switch (operation.optString("type")) {
                case "add" -> {
                    if (!id.matches("[a-z0-9][a-z0-9_-]{0,79}")) throw new Failure(400, "invalid_operations", "Invalid building id.");
                    if (ids.contains(id)) break;
                    if (ids.size() >= 10) throw new Failure(409, "favorite_limit", "At most 10 favourites.", state(list));
                    ids.add(id);
                }
                case "remove" -> ids.remove(id);
                case "order" -> {
                    JSONArray order = operation.optJSONArray("ids");
                    if (order == null) throw new Failure(400, "invalid_operations", "order needs ids.");
                    ArrayList<String> ordered = new ArrayList<>();
                    for (int position = 0; position < order.length(); position++)
                        if (ids.contains(order.optString(position)) && !ordered.contains(order.optString(position))) ordered.add(order.optString(position));
                    for (String value : ids) if (!ordered.contains(value)) ordered.add(value);
                    ids = ordered;
                }
                default -> throw new Failure(400, "invalid_operations", "Unknown operation type.");
            }
        }
        for (int index = 0; index < acknowledged.length(); index++) list.applied.add(acknowledged.getString(index));
        if (!ids.equals(list.ids)) { list.ids = ids; list.revision++; }
        call.json(state(list).put("acknowledged", acknowledged));
    }
}
