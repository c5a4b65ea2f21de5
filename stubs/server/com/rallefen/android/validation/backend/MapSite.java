/*
 * The constructor builds all three responses once, so a change to buildings.json shows only in a
 * new instance. The hex of the runtime text's hashCode names both script paths. literal recurses
 * over objects and arrays, quotes any key that is not a plain identifier, and prints numbers and
 * null through String.valueOf.
 */
package com.rallefen.android.validation.backend;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The backend stand-in's map site, the catalog MapCatalog reads: /map/ names /map/assets/index-H.js, which imports
 * ./runtime-H.js, which holds the buildings of the app's reference/buildings.json (read at start) as a minified
 * literal [{id:"aoe-tower",…},…] and their copy {"aoe-tower":{function:…,panelTitle:…,panelDescription:…},…}.
 */
final class MapSite {
    static final Path BUILDINGS = Path.of("src/main/assets/reference/buildings.json");

    MapSite(Backend backend) {
        String runtime, hash;
        try {
            JSONArray buildings = new JSONArray(Files.readString(BUILDINGS, StandardCharsets.UTF_8)), entries = new JSONArray();
            JSONObject copy = new JSONObject();
            for (int index = 0; index < buildings.length(); index++) {
                JSONObject building = new JSONObject(buildings.getJSONObject(index).toString());
                String description = building.optString("panelDescription", building.optString("description"));
                building.remove("panelDescription");
                entries.put(building);
                copy.put(building.getString("id"), new JSONObject().put("function", building.optString("kind"))
                    .put("panelTitle", building.optString("chinese", building.optString("name"))).put("panelDescription", description));
            }
            // Keys keep their order, so each copy entry starts with function, as MapCatalog looks for {"aoe-tower":{function:.
            runtime = "const e=" + literal(entries) + ",t=" + literal(copy) + ";export{e as buildings,t as copy};\n";
            hash = Integer.toHexString(runtime.hashCode());
        } catch (IOException | org.json.JSONException error) {
            throw new IllegalStateException("The map stand-in reads " + BUILDINGS.toAbsolutePath(), error);
        }
        String shell = "<!doctype html><html><head><meta charset=\"utf-8\"><title>AOE</title><script type=\"module\" src=\"/map/assets/index-" + hash + ".js\"></script></head><body><div id=\"map\"></div></body></html>\n";
        String index = "import\"./runtime-" + hash + ".js\";\n";
        backend.route("/map/", call -> {
            if (!call.method.equals("GET")) throw call.notFound();
            if (call.path.equals("/map/")) call.send("text/html; charset=utf-8", shell);
            else if (call.path.equals("/map/assets/index-" + hash + ".js")) call.send("text/javascript; charset=utf-8", index);
            else if (call.path.equals("/map/assets/runtime-" + hash + ".js")) call.send("text/javascript; charset=utf-8", runtime);
            else throw call.notFound();
        });
    }

    /** A JSON value as a minified JavaScript literal: bare keys where they can be, !0 and !1 for booleans. */
    static String literal(Object value) throws org.json.JSONException {
        if (value instanceof JSONObject object) {
            StringBuilder text = new StringBuilder("{");
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                text.append(key.matches("[A-Za-z_][A-Za-z0-9_]*") ? key : JSONObject.quote(key)).append(':').append(literal(object.get(key))).append(keys.hasNext() ? "," : "");
            }
            return text.append('}').toString();
        }
        if (value instanceof JSONArray array) {
            StringBuilder text = new StringBuilder("[");
            for (int index = 0; index < array.length(); index++) text.append(index > 0 ? "," : "").append(literal(array.get(index)));
            return text.append(']').toString();
        }
        if (value instanceof Boolean flag) return flag ? "!0" : "!1";
        if (value instanceof String text) return JSONObject.quote(text);
        return String.valueOf(value);
    }
}
