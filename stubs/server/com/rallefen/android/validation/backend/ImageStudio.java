/*
 * Keeps all of its state in memory, in three maps the handlers share: workspaces by account id,
 * PNG bytes by their URL path, and tasks by id in the order they were made. Task ids come from the
 * task count, giving task-1, task-2 and so on. store names each new picture image-N from the image
 * count, and both finish and decompose use it. A stored picture is then served by generated, but
 * only to the account that owns it.
 */
package com.rallefen.android.validation.backend;

import com.rallefen.android.validation.backend.Backend.Call;
import com.rallefen.android.validation.backend.Backend.Failure;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the backend stand-in: the image studio. Per account: the workspace document image-history (revision, 409
 * workspace_revision_conflict on a stale one), generation-history and /api/aoe/assets/generated-history, and the
 * generated images themselves under /api/aoe/generated-images/. POST /api/aoe/image (JSON, or multipart with reference
 * files in parts named image) answers a task id; GET /api/aoe/image/{id} then gives a PNG of one solid colour taken
 * from the prompt's hash, or FAILED when a reference can't be read. The layer-decomposition workflow answers at once:
 * as one layer, what the red boxes drawn on the upload enclose, and as the base the upload with that area in its
 * background colour. Prompts over 4000 characters are refused.
 */
final class ImageStudio {
    static final class Image { final String owner, type; final byte[] data; Image(String owner, String type, byte[] data) { this.owner = owner; this.type = type; this.data = data; } }
    static final class Workspace { int revision; Object value = JSONObject.NULL; final JSONArray generations = new JSONArray(), assets = new JSONArray(); }
    final HashMap<String, Workspace> workspaces = new HashMap<>();
    final HashMap<String, Image> images = new HashMap<>();
    final LinkedHashMap<String, JSONObject> tasks = new LinkedHashMap<>();

    ImageStudio(Backend backend) {
        backend.route("/api/apps/image-studio/", this::workspace);
        backend.route("/api/aoe/assets/generated-history", call -> {
            if (!call.method.equals("GET") || !call.path.equals("/api/aoe/assets/generated-history")) throw call.notFound();
            call.json(new JSONObject().put("items", space(call).assets));
        });
        backend.route("/api/aoe/image", this::image);
        backend.route("/api/aoe/generated-images/", this::generated);
    }

    Workspace space(Call call) throws Failure { return workspaces.computeIfAbsent(call.user().optString("id"), id -> new Workspace()); }

    void workspace(Call call) throws Exception {
        Workspace space = space(call);
        switch (call.method + " " + call.path.substring("/api/apps/image-studio/".length())) {
            case "GET workspace-state" -> call.json(new JSONObject().put("userId", call.user().getString("id")).put("appId", "image-studio")
                .put("documents", new JSONArray().put(new JSONObject().put("resource", "image-history").put("revision", space.revision).put("value", space.value))));
            case "PUT workspace-state/image-history" -> {
                JSONObject in = call.json();
                if (!(in.opt("value") instanceof String value) || !(in.opt("revision") instanceof Integer revision)) throw new Failure(400, "invalid_document", "revision and value are required.");
                try { new JSONArray(value); } catch (Exception error) { throw new Failure(400, "invalid_document", "value must be a JSON array."); }
                if (revision != space.revision) throw new Failure(409, "workspace_revision_conflict", "The history changed elsewhere.", new JSONObject().put("revision", space.revision));
                space.value = value;
                call.json(new JSONObject().put("resource", "image-history").put("revision", ++space.revision));
            }
            case "GET generation-history" -> call.json(new JSONObject().put("items", space.generations));
            default -> throw call.notFound();
        }
    }

    void image(Call call) throws Exception {
        String owner = call.user().getString("id");
        if (call.method.equals("GET") && call.path.startsWith("/api/aoe/image/")) {
            JSONObject task = tasks.get(call.path.substring("/api/aoe/image/".length()));
            if (task == null || !task.getString("owner").equals(owner)) throw call.notFound();
            call.json(finish(call, task));
            return;
        }
        if (!call.method.equals("POST") || !call.path.equals("/api/aoe/image")) throw call.notFound();
        Map<String, List<byte[]>> parts = String.valueOf(call.exchange.getRequestHeaders().getFirst("Content-Type")).startsWith("multipart/") ? multipart(call) : null;
        JSONObject in = parts == null ? call.json() : new JSONObject();
        if (parts != null) for (Map.Entry<String, List<byte[]>> part : parts.entrySet())
            if (!part.getKey().equals("image")) in.put(part.getKey(), new String(part.getValue().get(0), StandardCharsets.UTF_8));
        List<byte[]> files = parts == null ? List.of() : parts.getOrDefault("image", List.of());
        if (in.optString("workflow").equals("layer-decomposition")) { call.json(decompose(owner, files)); return; }
        String prompt = in.optString("prompt").trim();
        if (prompt.isEmpty() || prompt.length() > 4000) throw new Failure(400, "invalid_prompt", "Describe the image in 1-4000 characters.");
        String id = "task-" + (tasks.size() + 1);
        JSONObject task = new JSONObject().put("owner", owner).put("task_id", id).put("prompt", prompt).put("size", in.optString("size", "auto"))
            .put("quality", in.optString("quality", "medium")).put("status", "QUEUED");
        for (byte[] file : files) if (read(file) == null && !new String(file, 0, Math.min(12, file.length), StandardCharsets.ISO_8859_1).matches("RIFF....WEBP")) task.put("error", "invalid_reference");
        tasks.put(id, task);
        call.json(new JSONObject().put("task_id", id).put("status", task.getString("status")));
    }

    /** A queued task finishes on its first poll. */
    JSONObject finish(Call call, JSONObject task) throws Exception {
        if (task.has("error")) task.put("status", "FAILED");
        if (task.getString("status").equals("QUEUED")) {
            String prompt = task.getString("prompt"), size = task.getString("size");
            Matcher wh = Pattern.compile("(\\d{2,4})x(\\d{2,4})").matcher(size);
            int width = wh.matches() ? Integer.parseInt(wh.group(1)) : 1024, height = wh.matches() ? Integer.parseInt(wh.group(2)) : 1024;
            String src = store(task.getString("owner"), solid(prompt.hashCode() & 0xFFFFFF, width, height));
            JSONObject record = new JSONObject().put("id", task.getString("task_id")).put("src", src).put("prompt", prompt).put("createdAt", Instant.now().toString())
                .put("size", size).put("quality", task.getString("quality")).put("format", "png").put("filename", src.substring(src.lastIndexOf('/') + 1));
            Workspace space = space(call);
            space.generations.put(0, record);
            space.assets.put(0, new JSONObject().put("kind", "image").put("id", "asset-" + task.getString("task_id")).put("src", src).put("prompt", prompt).put("createdAt", record.getString("createdAt")));
            task.put("status", "SUCCESS").put("outputs", new JSONArray().put(src));
        }
        JSONObject out = new JSONObject().put("task_id", task.getString("task_id")).put("status", task.getString("status"));
        if (task.has("outputs")) out.put("data", new JSONObject().put("task_id", task.getString("task_id")).put("status", "SUCCESS").put("outputs", task.get("outputs")));
        return task.has("error") ? out.put("error", task.getString("error")) : out;
    }

    /** The upload as the base; one layer: the area the red boxes enclose (the whole picture when none is drawn). */
    JSONObject decompose(String owner, List<byte[]> files) throws Exception {
        BufferedImage source = files.size() == 1 ? read(files.get(0)) : null;
        if (source == null) throw new Failure(400, "invalid_image", "Upload one JPEG, PNG or GIF picture.");
        int width = source.getWidth(), height = source.getHeight(), left = width, top = height, right = -1, bottom = -1;
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) {
            int rgb = source.getRGB(x, y), r = rgb >> 16 & 255, g = rgb >> 8 & 255, b = rgb & 255;
            if (r > 180 && g < 90 && b < 90) { left = Math.min(left, x); top = Math.min(top, y); right = Math.max(right, x); bottom = Math.max(bottom, y); }
        }
        if (right < left || bottom < top) { left = top = 0; right = width - 1; bottom = height - 1; }
        BufferedImage layer = new BufferedImage(right - left + 1, bottom - top + 1, BufferedImage.TYPE_INT_RGB);
        layer.getGraphics().drawImage(source.getSubimage(left, top, right - left + 1, bottom - top + 1), 0, 0, null);
        // What the layer takes leaves the base filled with the background, the colour of the top-left corner.
        if (right - left + 1 < width || bottom - top + 1 < height) for (int y = top; y <= bottom; y++) for (int x = left; x <= right; x++) source.setRGB(x, y, source.getRGB(0, 0));
        JSONArray box = new JSONArray().put(left * 1000 / width).put(top * 1000 / height).put((right + 1) * 1000 / width).put((bottom + 1) * 1000 / height);
        JSONObject data = new JSONObject().put("outputs", new JSONArray().put(store(owner, source)).put(store(owner, layer)))
            .put("layers", new JSONArray().put(new JSONObject().put("name", "Region 1").put("description", "The marked region").put("z_index", 1)
                .put("bounding_box", new JSONObject().put("normalized", box).put("absolute", new JSONArray().put(left).put(top).put(right + 1).put(bottom + 1)))));
        return new JSONObject().put("status", "SUCCESS").put("data", data);
    }

    void generated(Call call) throws Exception {
        String owner = call.user().getString("id");
        if (call.method.equals("POST") && call.path.equals("/api/aoe/generated-images/save")) {
            List<byte[]> files = multipart(call).getOrDefault("image", List.of());
            if (files.size() != 1 || read(files.get(0)) == null) throw new Failure(400, "invalid_image", "Upload one PNG or JPEG picture.");
            String src = "/api/aoe/generated-images/saved-" + (images.size() + 1) + ".png";
            images.put(src, new Image(owner, "image/png", files.get(0)));
            space(call).assets.put(0, new JSONObject().put("kind", "image").put("id", "asset-saved-" + images.size()).put("src", src).put("createdAt", Instant.now().toString()));
            call.json(new JSONObject().put("url", src));
            return;
        }
        Image image = images.get(call.path);
        if (!call.method.equals("GET") || image == null || !image.owner.equals(owner)) throw call.notFound();
        call.send(200, image.type, image.data);
    }

    String store(String owner, BufferedImage picture) throws Exception {
        String src = "/api/aoe/generated-images/image-" + (images.size() + 1) + ".png";
        images.put(src, new Image(owner, "image/png", png(picture)));
        return src;
    }

    /** A picture of one RGB colour. */
    static BufferedImage solid(int colour, int width, int height) {
        BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) picture.setRGB(x, y, colour);
        return picture;
    }

    static byte[] png(BufferedImage picture) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(picture, "png", png);
        return png.toByteArray();
    }

    static BufferedImage read(byte[] data) {
        try { return ImageIO.read(new ByteArrayInputStream(data)); } catch (Exception error) { return null; }
    }

    /** The parts of a multipart/form-data body by name, each part's bytes as sent. */
    static Map<String, List<byte[]>> multipart(Call call) throws Exception {
        String type = String.valueOf(call.exchange.getRequestHeaders().getFirst("Content-Type"));
        int at = type.indexOf("boundary=");
        if (!type.startsWith("multipart/form-data") || at < 0) throw new Failure(400, "invalid_multipart", "Expected multipart/form-data.");
        String body = new String(call.exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        Map<String, List<byte[]>> parts = new HashMap<>();
        for (String part : body.split(Pattern.quote("--" + type.substring(at + 9)))) {
            int split = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("(?<!file)name=\"([^\"]*)\"").matcher(split < 0 ? "" : part.substring(0, split));
            if (name.find() && part.endsWith("\r\n"))
                parts.computeIfAbsent(name.group(1), key -> new ArrayList<>()).add(part.substring(split + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }
}
