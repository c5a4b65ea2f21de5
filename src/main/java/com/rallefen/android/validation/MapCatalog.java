/*
 * Builds the building catalog by scraping the map's web bundle: the map page names an index
 * script, that script names a runtime script, and the runtime's JavaScript holds object literals.
 * parse reads the building array and a per-id text map with the Literal reader, then merges panel
 * text into each building. Literal accepts only JSON-like values, plus bare keys and minified
 * booleans, and throws on anything else. The catalog must hold 10 to 100 buildings with unique ids
 * and include script-house with one of two entry paths.
 */
package com.rallefen.android.validation;

import java.io.IOException;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

final class MapCatalog {
    final JSONArray buildings; final String source;
    public MapCatalog(JSONArray buildings, String source) { this.buildings = buildings; this.source = source; }
    public static MapCatalog fetch(ApiClient client) throws Exception {
        String shell = client.text("/map/");
        // Captures a quoted /map/assets/index-*.js path; only the first match is used.
        Matcher entry = Pattern.compile("[\"'](/map/assets/index-[A-Za-z0-9_-]+\\.js)[\"']").matcher(shell);
        if (!entry.find()) throw new IOException("map entry changed");
        String loader = client.text(entry.group(1));
        Matcher runtime = Pattern.compile("[\"'](?:\\./|assets/)(runtime-[A-Za-z0-9_-]+\\.js)[\"']").matcher(loader);
        if (!runtime.find()) throw new IOException("map runtime changed");
        String path = "/map/assets/" + runtime.group(1);
        return parse(client.text(path), path);
    }
    public static MapCatalog parse(String code, String source) throws IOException, JSONException {
        Matcher matcher = Pattern.compile("\\[\\{id:\"aoe-tower\"").matcher(code);
        if (!matcher.find()) throw new IOException("map definitions unavailable");
        // Parsing starts at the '[' that opens the array containing the aoe-tower entry.
        JSONArray buildings = (JSONArray) new Literal(code, matcher.start()).value(0);
        int copyStart = code.indexOf("{\"aoe-tower\":{function:");
        if (copyStart < 0) throw new IOException("map copy unavailable");
        JSONObject copy = (JSONObject) new Literal(code, copyStart).value(0);
        HashSet<String> ids = new HashSet<>(); boolean content = false;
        // The length check runs before iteration, so an out-of-range array is rejected without
        // touching its entries.
        if (buildings.length() < 10 || buildings.length() > 100) throw new IOException("unexpected map catalog");
        for (int i = 0; i < buildings.length(); i++) {
            JSONObject building = buildings.getJSONObject(i); String id = building.getString("id");
            if (!ids.add(id)) throw new IOException("duplicate building");
            // Buildings with no copy entry keep their fields unchanged; optString puts an empty
            // string for a missing title or description.
            JSONObject text = copy.optJSONObject(id);
            if (text != null) {
                building.put("panelTitle", text.optString("panelTitle"));
                building.put("panelDescription", text.optString("panelDescription"));
            }
            if (id.equals("script-house")) {
                if (!building.optString("entryPath").equals("/solutions/chat") && !building.optString("entryPath").equals("/apps/content-studio/")) throw new IOException("content entry changed");
                content = true;
            }
        }
        if (!content) throw new IOException("missing content building");
        return new MapCatalog(buildings, source);
    }

    /**
     * Cursor-based reader over the source text: position advances as values are consumed, and each
     * token check skips whitespace through peek.
     */
    public static final class Literal {
        final String text; int position;
        public Literal(String text, int position) { this.text = text; this.position = position; }
        public final Object value(int depth) throws IOException, JSONException {
            // Depth above 12 throws, bounding recursion on deeply nested input.
            if (depth > 12) throw new IOException("catalog nesting");
            char token = peek();
            if (token == '{') {
                position++; JSONObject object = new JSONObject();
                while (peek() != '}') {
                    String key;
                    // Keys are quoted strings or bare runs of letters, digits and underscores; any
                    // other key start, such as '$', throws.
                    if (peek() == '"') key = string(); else {
                        int start = position;
                        while (position < text.length() && (Character.isLetterOrDigit(text.charAt(position)) || text.charAt(position) == '_')) position++;
                        if (position == start) throw new IOException("invalid key"); key = text.substring(start, position);
                    }
                    expect(':'); object.put(key, value(depth + 1));
                    // After a comma the loop re-checks for '}', so a trailing comma like {a:1,} is
                    // accepted.
                    if (peek() != ',') break; position++;
                }
                expect('}'); return object;
            }
            if (token == '[') {
                position++; JSONArray array = new JSONArray();
                while (peek() != ']') {
                    // Arrays with more than 500 elements throw.
                    array.put(value(depth + 1)); if (array.length() > 500) throw new IOException("catalog length");
                    if (peek() != ',') break; position++;
                }
                expect(']'); return array;
            }
            if (token == '"') return string();
            // Minified JavaScript writes true as !0 and false as !1.
            if (text.startsWith("!0", position)) { position += 2; return Boolean.TRUE; }
            if (text.startsWith("!1", position)) { position += 2; return Boolean.FALSE; }
            for (String word : new String[]{"true", "false", "null"}) {
                if (text.startsWith(word, position)) { position += word.length(); return word.equals("null") ? JSONObject.NULL : Boolean.valueOf(word); }
            }
            // All numbers come back as Double. Example: "-.5e3" matches and yields -500.0; an
            // identifier or function at this position fails lookingAt and throws.
            Matcher number = Pattern.compile("-?(?:[0-9]+(?:\\.[0-9]*)?|\\.[0-9]+)(?:[eE][+-]?[0-9]+)?").matcher(text);
            number.region(position, text.length()); if (!number.lookingAt()) throw new IOException("executable catalog expression rejected");
            // Values like 1e400 parse to infinity and are rejected.
            position = number.end(); double value = Double.parseDouble(number.group()); if (!Double.isFinite(value)) throw new IOException("invalid number");
            return value;
        }
        public final void space() {
            while (position < text.length() && Character.isWhitespace(text.charAt(position))) position++;
        }
        public final char peek() throws IOException {
            space();
            if (position >= text.length()) throw new IOException("truncated catalog"); return text.charAt(position);
        }
        public final void expect(char expected) throws IOException { if (peek() != expected) throw new IOException("catalog format changed"); position++; }
        public final String string() throws IOException, JSONException {
            // Scans for a closing double quote not preceded by an unescaped backslash, then
            // decodes the quoted slice with JSONTokener. Example: in "a\\" the second backslash
            // cancels the first, so the following quote closes the string.
            int start = position++; boolean escaped = false;
            while (position < text.length()) {
                char value = text.charAt(position++);
                if (value == '"' && !escaped) return (String) new JSONTokener(text.substring(start, position)).nextValue();
                escaped = value == '\\' && !escaped;
            }
            throw new IOException("unterminated string");
        }
    }
}
