package com.rallefen.android.validation.backend;

import com.rallefen.android.validation.backend.Backend.Call;
import com.rallefen.android.validation.backend.Backend.Failure;

import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the backend stand-in: the account center. GET /api/apps/account-center/content-library gives the signed-in
 * account's library (kept in memory; each account starts with two projects and two generated items), whose private
 * media /api/aoe/account-library/<userId>/<file> only its owner reads: the image a PNG made from its title, the video the
 * app's placeholder clip. GET …/recharge gives the payee and a code image computed from the account (a PNG data URL);
 * POST …/recharge/requests {amount, proofDataUrl} with an Idempotency-Key keeps the request pending review and answers
 * {id, status}: billing answers unpaid, the wallet stays as it was.
 */
final class AccountCenter {
    static final Path CLIP = Path.of("src/main/assets/cards/clip.mp4");
    final HashMap<String, JSONArray> libraries = new HashMap<>();
    final HashMap<String, LinkedHashMap<String, JSONObject>> requests = new HashMap<>();

    AccountCenter(Backend backend) {
        backend.route("/api/apps/account-center/", this::center);
        backend.route("/api/aoe/account-library/", this::media);
    }

    void center(Call call) throws Exception {
        JSONObject user = call.user();
        String id = user.getString("id");
        switch (call.method + " " + call.path.substring("/api/apps/account-center/".length())) {
            case "GET content-library" -> call.json(new JSONObject().put("userId", id).put("items", library(id)).put("unavailable", new JSONArray()));
            case "GET recharge" -> call.json(new JSONObject().put("code", new JSONObject().put("ownerDisplayName", "AOE 财务")
                .put("imageDataUrl", "data:image/png;base64," + Base64.getEncoder().encodeToString(code("aoe-recharge:" + id)))));
            case "POST recharge/requests" -> {
                String key = call.exchange.getRequestHeaders().getFirst("Idempotency-Key");
                if (key == null || key.isBlank()) throw new Failure(400, "idempotency_key_required", "Send an Idempotency-Key.");
                LinkedHashMap<String, JSONObject> mine = requests.computeIfAbsent(id, owner -> new LinkedHashMap<>());
                JSONObject known = mine.get(key);
                if (known == null) {
                    JSONObject in = call.json();
                    long amount = in.optLong("amount", 0);
                    if (amount < 1 || amount > 100_000_000) throw new Failure(400, "invalid_amount", "Enter a whole amount from 1 to 100000000.");
                    String proof = in.optString("proofDataUrl");
                    if (!proof.matches("data:image/(?:png|jpeg|webp);base64,[A-Za-z0-9+/=]+")) throw new Failure(400, "invalid_proof", "Attach a PNG, JPEG or WebP payment proof.");
                    if (Base64.getDecoder().decode(proof.substring(proof.indexOf(',') + 1)).length > 3 << 20) throw new Failure(413, "proof_too_large", "The proof is larger than 3 MB.");
                    known = new JSONObject().put("id", "recharge-" + id + "-" + (mine.size() + 1)).put("amount", amount).put("status", "pending_review");
                    mine.put(key, known);
                }
                call.json(201, known);
            }
            default -> throw call.notFound();
        }
    }

    JSONArray library(String id) throws Exception {
        JSONArray items = libraries.get(id);
        if (items != null) return items;
        String now = Instant.now().toString(), media = "/api/aoe/account-library/" + id + "/";
        items = new JSONArray()
            .put(item("projects", "website", "品牌官网", "一页式品牌网站", "", now, "website-builder", "compiler?project=site-1"))
            .put(item("projects", "canvas", "夏季海报画布", "金色城市海报", "", now, "canvas-pro", "canvas/board-1"))
            .put(item("history", "image", "金色城市", "黄昏时分的金色城市", media + "image-1.png", now, "image-studio", ""))
            .put(item("history", "video", "城市航拍", "穿过城市的航拍镜头", media + "video-1.mp4", now, "quick-video", ""));
        libraries.put(id, items);
        return items;
    }

    static JSONObject item(String section, String kind, String title, String prompt, String src, String at, String app, String suffix) throws Exception {
        return new JSONObject().put("section", section).put("kind", kind).put("title", title).put("prompt", prompt)
            .put("src", src).put("updatedAt", at).put("appId", app).put("suffix", suffix);
    }

    void media(Call call) throws Exception {
        String id = call.user().getString("id");
        String[] parts = call.path.substring("/api/aoe/account-library/".length()).split("/", 2);
        if (!call.method.equals("GET") || parts.length < 2 || !parts[0].equals(id)) throw call.notFound();
        JSONArray items = library(id);
        for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.getJSONObject(index);
            if (!item.optString("src").equals(call.path)) continue;
            if (item.getString("kind").equals("video")) call.send(200, "video/mp4", Files.readAllBytes(CLIP));
            else call.send(200, "image/png", code(item.getString("title")));
            return;
        }
        throw call.notFound();
    }

    /** A 29×29-module PNG (8 px each, white margin) whose dark modules follow the SHA-256 bits of text. */
    static byte[] code(String text) throws Exception {
        byte[] bits = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        BufferedImage image = new BufferedImage(264, 264, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 264; y++)
            for (int x = 0; x < 264; x++) {
                int mx = x / 8 - 2, my = y / 8 - 2, bit = (my * 29 + mx) % 256;
                boolean dark = mx >= 0 && my >= 0 && mx < 29 && my < 29 && (bits[bit / 8] >> (bit % 8) & 1) == 1;
                image.setRGB(x, y, dark ? 0x000000 : 0xFFFFFF);
            }
        return ImageStudio.png(image);
    }
}
