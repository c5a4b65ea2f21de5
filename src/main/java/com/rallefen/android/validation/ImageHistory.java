/*
 * Parses a user's image history from a JSON envelope and reads image-generation task responses.
 * parse checks the envelope's owner and app, finds the one "image-history" document, and decodes
 * its string value into an array of objects along with the document's revision. accountRecords and
 * merge turn remote items into records without duplicates, up to a limit. source is the filter
 * they share: it admits only generated-image paths, https URLs and base64 image data URIs. status,
 * taskId, failed and outputs read a task response; outputs walks the body through collect, and
 * that walk is capped by depth and by count.
 */
package com.rallefen.android.validation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ImageHistory {
    final JSONArray items;
    final int revision;
    public ImageHistory(JSONArray items, int revision) { this.items = items; this.revision = revision; }
    public static ImageHistory parse(JSONObject envelope, String userId) throws JSONException {
        // An empty userId, or an envelope whose userId or appId differs, is rejected before any
        // document is read.
        if (userId.isEmpty() || !userId.equals(envelope.optString("userId")) || !"image-studio".equals(envelope.optString("appId"))) throw new JSONException("image owner mismatch");
        // If no "image-history" document exists, items stays an empty array and revision stays 0.
        JSONArray items = new JSONArray(); int revision = 0; boolean seen = false;
        JSONArray docs = envelope.getJSONArray("documents");
        for (int i = 0; i < docs.length(); i++) {
            JSONObject doc = docs.getJSONObject(i);
            if (!"image-history".equals(doc.optString("resource"))) continue;
            // A second matching document is an error rather than a silent overwrite of the first.
            if (seen) throw new JSONException("duplicate image document");
            seen = true;
            revision = doc.getInt("revision");
            if (revision < 0) throw new JSONException("invalid image revision");
            // The value holds the array serialized as a string. A null or empty value leaves items
            // empty, but the revision read above is still kept.
            if (!doc.isNull("value") && !doc.optString("value").isEmpty()) {
                items = new JSONArray(doc.getString("value"));
            }
        }
        // Every element must be a JSON object, so one number or string anywhere fails the whole
        // parse.
        for (int i = 0; i < items.length(); i++) if (!(items.get(i) instanceof JSONObject)) throw new JSONException("invalid image history");
        return new ImageHistory(items, revision);
    }
    public static JSONArray accountRecords(JSONArray remote) throws JSONException {
        JSONArray records = new JSONArray();
        for (int i = 0; i < remote.length(); i++) {
            // Only objects of kind "image" pass. Their src must normalize to an
            // /api/aoe/generated-images/ path, so https and data sources are dropped here.
            JSONObject item = remote.optJSONObject(i); if (item == null || !item.optString("kind").equals("image")) continue;
            String source = source(item.optString("src")); if (!source.startsWith("/api/aoe/generated-images/")) continue;
            // Example: src "/api/aoe/generated-images/ab_1.png" gives filename "ab_1.png", and the
            // put below gives format "png".
            String name = source.substring(source.lastIndexOf('/') + 1);
            // The toString round trip builds a separate object to edit. id falls back to the
            // source, createdAt falls back to updatedAt, and size and quality are set to empty
            // strings.
            records.put(new JSONObject(item.toString())
                    .put("id", item.optString("id", source)).put("src", source).put("filename", name)
                    .put("createdAt", item.optString("createdAt", item.optString("updatedAt")))
                    .put("size", "").put("quality", "").put("format", name.substring(name.lastIndexOf('.') + 1)));
        }
        // Merging against an empty array removes duplicates by source and id and caps the result
        // at 1000 records.
        return merge(records, new JSONArray(), 1000);
    }
    /**
     * Linear scan that returns the first object whose id equals the argument, or null if none
     * does.
     */
    public final JSONObject find(String id) { for (int i = 0; i < items.length(); i++) { JSONObject item = items.optJSONObject(i); if (item != null && id.equals(item.optString("id"))) return item; } return null; }
    /**
     * Earlier entries win: items from first come before second, and a later item is skipped if its
     * normalized source is empty or already seen, or its non-empty id is already seen. Items with
     * an empty id are checked by source alone. The loop stops once limit items are kept, so a
     * limit of 0 gives an empty array. Each kept item is copied as is, so its stored src is not
     * trimmed.
     */
    public static JSONArray merge(JSONArray first, JSONArray second, int limit) throws JSONException {
        JSONArray merged = new JSONArray(); Set<String> seenSrc = new HashSet<>(), seenId = new HashSet<>();
        for (JSONArray group : new JSONArray[]{first, second}) for (int i = 0; group != null && i < group.length() && merged.length() < limit; i++) {
            JSONObject item = group.optJSONObject(i); if (item == null) continue;
            String source = source(item.optString("src")), id = item.optString("id");
            if (source.isEmpty() || seenSrc.contains(source) || (!id.isEmpty() && seenId.contains(id))) continue;
            seenSrc.add(source); if (!id.isEmpty()) seenId.add(id); merged.put(new JSONObject(item.toString()));
        }
        return merged;
    }
    /**
     * Returns the trimmed value only if it fully matches one of three forms, otherwise "".
     * Example: "/api/aoe/generated-images/a.b.png" gives "" because the file name may not contain
     * a dot.
     */
    public static String source(String value) {
        String source = value.trim();
        if (source.matches("/api/(?:aoe|apps/image-studio)/generated-images/[A-Za-z0-9_-]+\\.(?i:png|jpe?g|webp|gif|avif)")
            || source.matches("https://[^\\s]+") || source.matches("(?is)data:image/(png|jpe?g|webp|gif|avif);base64,[A-Za-z0-9+/=\\s]+")) return source;
        return "";
    }
    /**
     * A top-level status takes precedence over data.status. Upper-casing with Locale.ROOT turns
     * "failed" into "FAILED" whatever the device locale.
     */
    public static String status(JSONObject body) { JSONObject data = body.optJSONObject("data"); return body.optString("status", data == null ? "" : data.optString("status")).toUpperCase(Locale.ROOT); }
    /**
     * The id is looked up in this order: data.task_id, data.id, then the top-level task_id and id.
     * It must be 1 to 180 letters, digits, underscores or hyphens, otherwise parsing throws.
     */
    public static String taskId(JSONObject body) throws JSONException { JSONObject data = body.optJSONObject("data"); String id = data == null ? "" : data.optString("task_id", data.optString("id")); if (id.isEmpty()) id = body.optString("task_id", body.optString("id")); if (!id.matches("[A-Za-z0-9_-]{1,180}")) throw new JSONException("missing image task id"); return id; }
    /**
     * Matching is exact, so callers must pass the upper-cased value from status; both spellings of
     * cancelled count, and an empty or unknown status is not a failure.
     */
    public static boolean failed(String status) { return Arrays.asList("FAILURE", "FAILED", "ERROR", "TIMEOUT", "CANCELED", "CANCELLED").contains(status); }
    /**
     * LinkedHashSet keeps the order sources were found in and drops repeats.
     */
    public static List<String> outputs(JSONObject body) { LinkedHashSet<String> found = new LinkedHashSet<>(); collect(body, found, 0); return new ArrayList<>(found); }
    private static void collect(Object node, Set<String> found, int depth) {
        // Recursion stops below depth 7 or once ten sources are collected; JSON null is skipped.
        if (depth > 7 || found.size() >= 10 || node == null || node == JSONObject.NULL) return;
        if (node instanceof String) { String value = source((String) node); if (!value.isEmpty()) found.add(value); return; }
        // At most the first 100 elements of any array are visited.
        if (node instanceof JSONArray) { JSONArray array = (JSONArray) node; for (int i = 0; i < Math.min(100, array.length()); i++) collect(array.opt(i), found, depth + 1); return; }
        if (!(node instanceof JSONObject)) return;
        JSONObject object = (JSONObject) node;
        // Only these keys are followed, in this order; all other keys of the object are ignored.
        for (String key : new String[]{"outputs", "data", "raw_response", "output", "url", "image_url", "output_url", "uri"}) collect(object.opt(key), found, depth + 1);
        String base64 = object.optString("b64_json", "");
        // A b64_json string of at least 128 base64 characters, with at most two '=' pads, is
        // wrapped as a PNG data URI.
        if (base64.length() >= 128 && base64.matches("[A-Za-z0-9+/\\s]+={0,2}")) found.add("data:image/png;base64," + base64);
    }
}
