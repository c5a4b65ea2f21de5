/*
 * Loads the bundled website template JSON from the app assets, indexes its text and media entries
 * by slot, and resolves or edits slot content against a separate per-owner JSON object. Owner
 * objects should come from normalize, which merges stored values over the template defaults and
 * guarantees both override objects. text, changeText and source read those objects, and changeText
 * fails without them. bytes and videoFile fetch media, either inline from data URIs or over HTTP,
 * under size limits. publicUrl decides which template asset URLs may be opened without an
 * ApiClient and which may be cached as .mp4 files.
 */
package com.rallefen.android.validation;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class WebsiteTemplate {
    final JSONObject definition;
    final JSONArray rows;
    final JSONArray texts;
    final JSONArray media;
    /**
     * Keyed by each entry's "slot"; a repeated slot keeps its first position in iteration order
     * but holds the later entry.
     */
    final Map<String, JSONObject> textMap = new LinkedHashMap<>();
    final Map<String, JSONObject> mediaMap = new LinkedHashMap<>();

    public WebsiteTemplate(Context context) throws IOException, JSONException {
        // The asset is read through ApiClient.read with a limit of 4_194_304 bytes (4 × 1024 ×
        // 1024).
        definition = new JSONObject(ApiClient.read(context.getAssets().open("website/template.json"), 4_194_304));
        rows = definition.getJSONArray("rows");
        texts = definition.getJSONArray("texts");
        media = definition.getJSONArray("media");
        for (int i = 0; i < texts.length(); i++) {
            JSONObject item = texts.getJSONObject(i);
            textMap.put(item.getString("slot"), item);
        }
        for (int i = 0; i < media.length(); i++) {
            JSONObject item = media.getJSONObject(i);
            mediaMap.put(item.getString("slot"), item);
        }
    }

    public final JSONObject defaults() throws JSONException {
        // Reparsing the serialized defaults yields an independent object, so callers can mutate
        // the result without altering the shared definition.
        return new JSONObject(definition.getJSONObject("defaults").toString());
    }

    /**
     * Stored keys replace defaults at the top level only, so a stored nested object replaces the
     * default one wholesale; for example, defaults {a:1} with stored {a:2,b:3} give {a:2,b:3} plus
     * both override objects.
     */
    public final JSONObject normalize(JSONObject stored) throws JSONException {
        JSONObject result = defaults();
        if (stored != null) {
            Iterator<String> keys = stored.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                result.put(key, stored.get(key));
            }
        }
        // Also replaces a stored non-object value, which keeps changeText's getJSONObject calls
        // from throwing.
        if (result.optJSONObject("textOverrides") == null) result.put("textOverrides", new JSONObject());
        if (result.optJSONObject("mediaOverrides") == null) result.put("mediaOverrides", new JSONObject());
        return result;
    }

    /**
     * Precedence is the slot's text override, then the owner field or manifesto entry named by the
     * template, then the template's own text; an unknown slot gives "".
     */
    public final String text(JSONObject owner, String slot) {
        JSONObject item = textMap.get(slot);
        if (item == null) return "";
        String field = item.optString("field");
        String fallback = item.optString("text");
        String value = fallback;
        // substring(10) drops the ten-character "manifesto." prefix, so "manifesto.2" reads index
        // 2; a non-numeric suffix throws NumberFormatException.
        if (field.startsWith("manifesto.")) {
            JSONArray manifesto = owner.optJSONArray("manifesto");
            if (manifesto != null) value = manifesto.optString(Integer.parseInt(field.substring(10)), fallback);
        } else if (!field.isEmpty()) {
            value = owner.optString(field, fallback);
        }
        JSONObject overrides = owner.optJSONObject("textOverrides");
        return overrides == null ? value : overrides.optString(slot, value);
    }

    public final void changeText(JSONObject owner, String slot, String value) throws JSONException {
        JSONObject item = textMap.get(slot);
        // Unknown slots and blank values are ignored, so an edit can never clear a slot to empty.
        if (item == null || value.trim().isEmpty()) return;
        value = value.trim();
        String field = item.optString("field");
        JSONObject overrides = owner.getJSONObject("textOverrides");
        // The override is removed first because text() returns an override ahead of the field
        // value and would otherwise hide the new value.
        overrides.remove(slot);
        if (field.startsWith("manifesto.")) {
            // Throws JSONException if the owner has no manifesto array; an index past the end is
            // padded by JSONArray.put.
            owner.getJSONArray("manifesto").put(Integer.parseInt(field.substring(10)), value);
        } else if (!field.isEmpty()) {
            owner.put(field, value);
        } else {
            // Slots without a field exist only as overrides.
            overrides.put(slot, value);
        }
    }

    /**
     * A non-empty media override wins; for "media-0" the owner's second imageAssets entry comes
     * next, so ["a","b"] gives "b"; otherwise the template src is used.
     */
    public final String source(JSONObject owner, String slot) {
        JSONObject item = mediaMap.get(slot);
        if (item == null) return "";
        JSONObject overrides = owner.optJSONObject("mediaOverrides");
        String chosen = overrides == null ? "" : overrides.optString(slot);
        if (!chosen.isEmpty()) return chosen;
        if (slot.equals("media-0")) {
            JSONArray assets = owner.optJSONArray("imageAssets");
            if (assets != null && assets.length() > 1) return assets.optString(1, item.optString("src"));
        }
        return item.optString("src");
    }

    public static byte[] bytes(String source, int max) throws IOException { return bytes(null, source, max); }
    public static byte[] bytes(ApiClient api, String source, int max) throws IOException {
        if (source.startsWith("data:image/") || source.startsWith("data:video/")) {
            // Inline data URI: the encoded length is bounded before decoding.
            int comma = source.indexOf(',');
            // The header before the comma must be at most 120 characters and end in ";base64";
            // base64 turns 3 bytes into 4 characters, so max*4/3 plus 200 covers the header and
            // padding, e.g. max 3000 allows 4200 characters, computed in long to avoid int
            // overflow.
            if (comma < 0 || comma > 120 || !source.substring(0, comma).endsWith(";base64")
                    || source.length() > max * 4L / 3L + 200) throw new IOException("Invalid media");
            byte[] result = Base64.decode(source.substring(comma + 1), Base64.DEFAULT);
            // The encoded-length check is only approximate, so the decoded size is checked again.
            if (result.length > max) throw new IOException("Media too large");
            return result;
        }
        // Without an ApiClient, only URLs that pass publicUrl are opened.
        HttpURLConnection connection = api == null
                ? (HttpURLConnection) publicUrl(source).openConnection() : api.websiteAsset(source);
        // Redirects are not followed, so a 3xx answer fails as "Media unavailable".
        connection.setConnectTimeout(12_000); connection.setReadTimeout(20_000); connection.setInstanceFollowRedirects(false);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("Media unavailable");
            String mime = connection.getContentType();
            // A missing Content-Type is accepted; HTML and JSON bodies are rejected.
            if (mime != null && (mime.contains("text/html") || mime.contains("application/json"))) {
                throw new IOException("Invalid media response");
            }
            try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[16_384]; int read;
                while ((read = input.read(buffer)) != -1) {
                    // Checked before writing, so the buffer never grows past max.
                    if (output.size() + read > max) throw new IOException("Media too large");
                    output.write(buffer, 0, read);
                }
                return output.toByteArray();
            }
        } finally {
            connection.disconnect();
        }
    }

    public static File videoFile(Context context, ApiClient api, String source) throws IOException {
        File dir = new File(context.getCacheDir(), "website-media");
        dir.mkdirs();
        // A name-based UUID of the source gives the same file name for the same source, so a
        // non-empty cached file is returned without any network access.
        File target = new File(dir, UUID.nameUUIDFromBytes(source.getBytes(StandardCharsets.UTF_8)) + ".mp4");
        if (target.exists() && target.length() > 0) return target;
        // The download goes to a temporary file in the same directory and takes the target name
        // only once complete.
        File partial = File.createTempFile("video-", ".partial", dir);
        HttpURLConnection connection;
        try {
            connection = api.websiteAsset(source);
        } catch (IOException | RuntimeException e) {
            partial.delete();
            throw e;
        }
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK
                    || !String.valueOf(connection.getContentType()).startsWith("video/")
                    && !("application/octet-stream".equals(String.valueOf(connection.getContentType()).split(";")[0])
                    && publicUrl(source).getPath().endsWith(".mp4"))) {
                throw new IOException("Video unavailable");
            }
            long total = 0;
            try (InputStream input = connection.getInputStream(); OutputStream output = new FileOutputStream(partial)) {
                byte[] buffer = new byte[32_768]; int read;
                while ((read = input.read(buffer)) != -1) {
                    total += read;
                    // 134_217_728 bytes is 128 MiB.
                    if (total > 134_217_728L) throw new IOException("Video too large");
                    output.write(buffer, 0, read);
                }
                if (total == 0) throw new IOException("Empty video");
            }
            if (!partial.renameTo(target)) throw new IOException("Video cache failed");
            return target;
        } finally {
            connection.disconnect();
            // After a successful rename the temporary file is gone, so this only removes leftovers
            // from failed downloads.
            partial.delete();
        }
    }

    public static String escape(String value) {
        // Ampersands are replaced first so that the entities added afterwards are not escaped a
        // second time.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }
    /**
     * Two path prefixes are moved under "/website", and root-relative paths are resolved against
     * the fixed https host before the result is checked for scheme, user info, host, port, ".."
     * and one of three allowed path prefixes.
     */
    public static URL publicUrl(String source) throws IOException {
        if (source.startsWith("/aoe-builder-") || source.startsWith("/vision-pro/")) source = "/website" + source;
        URL result = new URL(source.startsWith("/") ? "https://studio.example" + source : source);
        String path = result.getPath();
        if (!"https".equals(result.getProtocol()) || result.getUserInfo() != null
                || !"studio.example".equals(result.getHost()) || result.getPort() != -1 && result.getPort() != 443
                || path.contains("..") || (!path.startsWith("/website/")
                && !path.startsWith("/apps/website-builder/") && !path.startsWith("/home/media/"))) {
            throw new IOException("Unsupported template asset");
        }
        return result;
    }
}
