package com.rallefen.android.validation.backend;

import com.rallefen.android.validation.backend.Backend.Call;
import com.rallefen.android.validation.backend.Backend.Failure;

import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the backend stand-in: the account center. GET /api/apps/account-center/content-library gives the signed-in
 * account's library, newest first, read from the areas' stores: as projects its website, presentation and AdCraft
 * projects (the shared project store) and canvas boards, as history its generated images and finished Quick Video
 * videos, whose media /api/aoe/account-library/<userId>/<file> only its owner reads. GET …/recharge gives the payee
 * and a code image computed from the account (a PNG data URL); POST …/recharge/requests {amount, proofDataUrl} with an
 * Idempotency-Key keeps the request pending review and answers {id, status}: billing answers unpaid, the wallet stays
 * as it was.
 */
final class AccountCenter {
    final HashMap<String, LinkedHashMap<String, JSONObject>> requests = new HashMap<>();

    AccountCenter(Backend backend) {
        backend.route("/api/apps/account-center/", this::center);
        backend.route("/api/aoe/account-library/", this::media);
    }

    void center(Call call) throws Exception {
        JSONObject user = call.user();
        String id = user.getString("id");
        switch (call.method + " " + call.path.substring("/api/apps/account-center/".length())) {
            case "GET content-library" -> call.json(new JSONObject().put("userId", id).put("items", library(call.backend, id)).put("unavailable", new JSONArray()));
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

    /** The account's projects and generated media, the newest first. */
    static JSONArray library(Backend backend, String id) throws Exception {
        List<JSONObject> items = new ArrayList<>();
        for (String[] app : new String[][] {{"website-builder", "website", "compiler?project="}, {"presentation-studio", "presentation", "?project="}, {"adcraft", "ad", "?project="}}) {
            JSONArray projects = backend.projects.list(app[0], id);
            for (int index = 0; index < projects.length(); index++) {
                JSONObject project = projects.getJSONObject(index);
                items.add(item("projects", app[1], project.optString("title"), "", "", Instant.parse(project.getString("updatedAt")), app[0], app[2] + project.getString("id")));
            }
        }
        for (JSONObject board : backend.canvas.projects.getOrDefault(id, new LinkedHashMap<>()).values())
            items.add(item("projects", "canvas", board.optString("title"), "", "", Instant.parse(board.getString("updatedAt")), "canvas-pro", "canvas/" + board.getString("id")));
        String media = "/api/aoe/account-library/" + id + "/";
        JSONArray images = backend.images.workspaces.containsKey(id) ? backend.images.workspaces.get(id).generations : new JSONArray();
        for (int index = 0; index < images.length(); index++) {
            JSONObject image = images.getJSONObject(index);
            String src = image.getString("src"), prompt = image.optString("prompt");
            items.add(item("history", "image", prompt, prompt, media + src.substring(src.lastIndexOf('/') + 1), Instant.parse(image.getString("createdAt")), "image-studio", ""));
        }
        for (JSONObject video : backend.videos.videos.values())
            if (id.equals(backend.videos.owners.get(video.getString("id"))) && video.getString("status").equals("succeeded"))
                items.add(item("history", "video", video.optString("prompt"), video.optString("prompt"), media + video.getString("id") + ".mp4",
                    Instant.ofEpochMilli(video.getLong("createdAt")), "quick-video", ""));
        items.sort(Comparator.comparing((JSONObject item) -> item.optString("updatedAt")).reversed());
        return new JSONArray(items);
    }

    static JSONObject item(String section, String kind, String title, String prompt, String src, Instant at, String app, String suffix) throws Exception {
        return new JSONObject().put("section", section).put("kind", kind).put("title", title).put("prompt", prompt)
            .put("src", src).put("updatedAt", at.truncatedTo(ChronoUnit.SECONDS).toString()).put("appId", app).put("suffix", suffix);
    }

    /** A history item's media: the generated image's stored bytes, or the finished video's clip. */
    void media(Call call) throws Exception {
        String id = call.user().getString("id");
        if (!call.method.equals("GET")) throw call.notFound();
        JSONArray items = library(call.backend, id);
        for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.getJSONObject(index);
            if (!item.getString("src").equals(call.path)) continue;
            String file = call.path.substring(call.path.lastIndexOf('/') + 1);
            if (item.getString("kind").equals("video")) call.send(200, "video/mp4", Files.readAllBytes(QuickVideo.CLIP));
            else call.send(200, "image/png", call.backend.images.images.get("/api/aoe/generated-images/" + file).data);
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
