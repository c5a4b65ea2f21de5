package com.rallefen.android.validation.backend;

import com.rallefen.android.validation.backend.Backend.Call;
import com.rallefen.android.validation.backend.Backend.Failure;

import java.text.Normalizer;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * The backend stand-in's accounts: /api/aoe/auth/{register,login,logout,session,profile,password} with a cookie
 * session, and /api/aoe/wallet, which always shows 0.
 */
final class Accounts {
    static final String COOKIE = "aoe_session";
    final LinkedHashMap<String, JSONObject> users = new LinkedHashMap<>();
    final HashMap<String, String> passwords = new HashMap<>(), sessions = new HashMap<>();

    Accounts(Backend backend) {
        backend.route("/api/aoe/auth/", this::auth);
        backend.route("/api/aoe/wallet", call -> {
            if (!call.method.equals("GET") || !call.path.equals("/api/aoe/wallet")) throw call.notFound();
            call.user();
            call.json(new JSONObject().put("wallet", new JSONObject().put("available", 0)));
        });
    }

    /** The signed-in user of this call's cookie, or a 401 session_missing. */
    JSONObject user(Call call) throws Failure {
        String id = sessions.get(call.cookie(COOKIE));
        if (id == null) throw new Failure(401, "session_missing", "Sign in first.");
        return users.get(id);
    }

    void auth(Call call) throws Exception {
        JSONObject in = call.method.equals("GET") ? new JSONObject() : call.json();
        switch (call.method + " " + call.path.substring("/api/aoe/auth/".length())) {
            case "GET session" -> {
                call.json(session(call));
            }
            case "POST register" -> {
                String username = in.optString("username").trim(), password = in.optString("password");
                if (!username.matches("[\\p{L}\\p{N}_-]{3,24}") || username.matches("\\p{N}+")) throw new Failure(400, "invalid_username", "Use 3-24 letters, numbers, _ or -, not numbers alone.");
                if (find(username) != null) throw new Failure(409, "username_taken", "This username is taken.");
                if (!valid(password)) throw new Failure(400, "weak_password", "Use at least 8 characters with letters and numbers.");
                if (!in.optString("inviteCode").matches("[A-Z0-9]{10}")) throw new Failure(400, "invalid_invite_code", "Invalid invitation code.");
                if (!in.optBoolean("consent")) throw new Failure(400, "consent_required", "Accept the terms first.");
                int number = users.size() + 1;
                JSONObject user = new JSONObject().put("id", "user-" + number).put("username", username).put("displayName", username)
                    .put("avatarUrl", "").put("aoeId", String.valueOf(100000 + number)).put("phone", "").put("inviteCode", String.format("AOE%07d", number));
                users.put(user.getString("id"), user);
                passwords.put(user.getString("id"), password);
                signIn(call, user);
            }
            case "POST login" -> {
                String identifier = in.optString("identifier").trim(), password = in.optString("password");
                if (identifier.isEmpty() || password.isEmpty()) throw new Failure(400, "missing_credentials", "Enter a username and a password.");
                JSONObject user = find(identifier);
                if (user == null || !passwords.get(user.getString("id")).equals(password)) throw new Failure(401, "invalid_credentials", "Wrong username or password.");
                signIn(call, user);
            }
            case "POST logout" -> {
                sessions.remove(call.cookie(COOKIE));
                call.exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=; Path=/; Max-Age=0; HttpOnly");
                call.json(new JSONObject().put("authenticated", false));
            }
            case "PATCH profile" -> {
                JSONObject user = call.user();
                String name = Normalizer.normalize(in.optString("displayName"), Normalizer.Form.NFKC).trim();
                int length = name.codePointCount(0, name.length());
                if (length < 1 || length > 30) throw new Failure(400, "invalid_display_name", "Use a nickname of 1-30 characters.");
                if (in.has("avatarDataUrl")) user.put("avatarUrl", avatar(in.opt("avatarDataUrl")));
                call.json(new JSONObject().put("user", user.put("displayName", name)));
            }
            case "PATCH password" -> {
                String id = call.user().getString("id"), next = in.optString("nextPassword");
                if (!passwords.get(id).equals(in.optString("currentPassword"))) throw new Failure(400, "current_password_incorrect", "The current password is incorrect.");
                if (!valid(next) || next.equals(passwords.get(id))) throw new Failure(400, "invalid_new_password", "Enter a valid new password.");
                passwords.put(id, next);
                String token = call.cookie(COOKIE);
                sessions.entrySet().removeIf(session -> session.getValue().equals(id) && !session.getKey().equals(token));
                call.json(new JSONObject().put("ok", true));
            }
            default -> throw call.notFound();
        }
    }

    void signIn(Call call, JSONObject user) throws Exception {
        String token = UUID.randomUUID().toString();
        sessions.put(token, user.getString("id"));
        call.exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + token + "; Path=/; HttpOnly");
        call.json(new JSONObject().put("authenticated", true).put("user", user));
    }

    /** A user by username (any case) or AOE id. */
    JSONObject find(String identifier) {
        for (JSONObject user : users.values())
            if (user.optString("username").equalsIgnoreCase(identifier) || user.optString("aoeId").equals(identifier)) return user;
        return null;
    }

    /** The app's own rule: 8-128 characters with a letter and a number. */
    static boolean valid(String password) {
        int length = password.codePointCount(0, password.length());
        return length >= 8 && length <= 128 && password.codePoints().anyMatch(Character::isLetter)
            && password.codePoints().anyMatch(code -> Character.isDigit(code) || Character.getType(code) == Character.LETTER_NUMBER || Character.getType(code) == Character.OTHER_NUMBER);
    }

    /** null clears the avatar; otherwise a PNG, JPEG or WebP data URL of at most 2 MiB, kept as the avatar URL. */
    static String avatar(Object value) throws Failure {
        if (value == JSONObject.NULL) return "";
        Matcher data = Pattern.compile("data:image/(?:png|jpeg|webp);base64,([A-Za-z0-9+/=]+)").matcher(String.valueOf(value));
        int size;
        try { size = data.matches() ? Base64.getDecoder().decode(data.group(1)).length : -1; } catch (IllegalArgumentException error) { size = -1; }
        if (size < 0) throw new Failure(400, "invalid_avatar", "Choose a PNG, JPEG or WebP avatar.");
        if (size > 2 * 1024 * 1024) throw new Failure(413, "avatar_too_large", "The avatar is larger than 2 MB.");
        return String.valueOf(value);
    }

    /** The session answer every area serves: {authenticated, user}, user null when signed out. */
    JSONObject session(Call call) throws Exception {
        String id = sessions.get(call.cookie(COOKIE));
        return new JSONObject().put("authenticated", id != null).put("user", id == null ? JSONObject.NULL : users.get(id));
    }
}
