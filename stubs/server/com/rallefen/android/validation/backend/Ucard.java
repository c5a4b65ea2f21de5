package com.rallefen.android.validation.backend;

import com.rallefen.android.validation.backend.Backend.Call;
import com.rallefen.android.validation.backend.Backend.Failure;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the backend stand-in: ELIO U卡 under /ucard/api/v1/. GET cards lists the listed cards (signed out too);
 * POST selections {cardId} takes one from its stock for the signed-in member, DELETE selections/ID gives it back;
 * GET me and GET consumer-data/export give the member and their selections; a provider's GET/POST provider/cards
 * issues cards that wait for review; GET platform/overview counts and lists them, POST platform/cards/ID/approve lists one.
 */
final class Ucard {
    static final String API = "/ucard/api/v1/";
    static final List<String> CATEGORIES = List.of("餐饮", "出行", "运动");
    final Backend backend;
    final LinkedHashMap<String, JSONObject> cards = new LinkedHashMap<>();
    final HashMap<String, String> issuers = new HashMap<>();
    final HashMap<String, ArrayList<JSONObject>> selections = new HashMap<>();
    int serial;

    Ucard(Backend backend) {
        this.backend = backend;
        try {
            card("晨光咖啡月卡", "晨光咖啡", "餐饮", 99, 20, "listed");
            card("地铁通勤卡", "城市出行", "出行", 200, 0, "listed");
            card("动力健身季卡", "动力健身", "运动", 1280, 5, "listed");
        } catch (Exception impossible) { throw new IllegalStateException(impossible); }
        backend.route(API, this::handle);
    }

    JSONObject card(String name, String provider, String category, double price, int stock, String status) throws Exception {
        String id = "card-" + (cards.size() + 1);
        long until = LocalDate.of(2026, 6, 30).atStartOfDay(ZoneId.of("Asia/Shanghai")).toInstant().toEpochMilli();
        JSONObject card = new JSONObject().put("id", id).put("name", name).put("provider", provider).put("category", category)
            .put("price", price).put("stock", stock).put("validUntil", until).put("status", status);
        cards.put(id, card);
        return card;
    }

    void handle(Call call) throws Exception {
        String[] path = call.path.substring(API.length()).split("/");
        switch (call.method + " " + call.path.substring(API.length()).replaceAll("/(card|sel)-\\d+", "/ID")) {
            case "GET cards" -> call.json(new JSONObject().put("cards", list("listed", null)));
            case "POST selections" -> {
                JSONObject user = call.user(), card = cards.get(call.json().optString("cardId"));
                if (card == null || !card.getString("status").equals("listed")) throw new Failure(404, "card_not_found", "这张卡已下架。");
                if (card.getInt("stock") <= 0) throw new Failure(409, "sold_out", "这张卡已选完。");
                card.put("stock", card.getInt("stock") - 1);
                JSONObject selection = new JSONObject().put("id", "sel-" + ++serial).put("cardId", card.get("id")).put("name", card.get("name"))
                    .put("price", card.get("price")).put("selectedAt", System.currentTimeMillis());
                selections.computeIfAbsent(user.getString("id"), id -> new ArrayList<>()).add(selection);
                call.json(new JSONObject().put("selection", selection));
            }
            case "DELETE selections/ID" -> {
                ArrayList<JSONObject> mine = selections.getOrDefault(call.user().getString("id"), new ArrayList<>());
                JSONObject selection = null;
                for (JSONObject item : mine) if (item.getString("id").equals(path[1])) selection = item;
                if (selection == null) throw new Failure(404, "selection_not_found", "没有这条选卡记录。");
                mine.remove(selection);
                JSONObject card = cards.get(selection.getString("cardId"));
                card.put("stock", card.getInt("stock") + 1);
                call.json(new JSONObject().put("ok", true));
            }
            case "GET me" -> call.json(member(call.user()));
            case "GET consumer-data/export" -> call.json(member(call.user()).put("exportedAt", System.currentTimeMillis()));
            case "GET provider/cards" -> call.json(new JSONObject().put("cards", list(null, call.user().getString("id"))));
            case "POST provider/cards" -> {
                JSONObject user = call.user(), in = call.json();
                String name = in.optString("name").trim();
                double price = in.optDouble("price");
                int stock = in.optInt("stock");
                if (name.isEmpty() || name.length() > 30) throw new Failure(400, "invalid_name", "请填写 1-30 字的卡名。");
                if (!(price > 0 && price <= 100000)) throw new Failure(400, "invalid_price", "价格须在 0-100000 元之间。");
                if (stock < 1 || stock > 9999) throw new Failure(400, "invalid_stock", "数量须在 1-9999 之间。");
                if (!CATEGORIES.contains(in.optString("category"))) throw new Failure(400, "invalid_category", "请选择分类。");
                JSONObject card = card(name, user.getString("displayName"), in.getString("category"), price, stock, "pending");
                issuers.put(card.getString("id"), user.getString("id"));
                call.json(new JSONObject().put("card", card));
            }
            case "GET platform/overview" -> {
                call.user();
                int chosen = 0;
                for (ArrayList<JSONObject> mine : selections.values()) chosen += mine.size();
                call.json(new JSONObject().put("stats", new JSONObject().put("cards", list("listed", null).length())
                    .put("members", backend.accounts.users.size()).put("selections", chosen)).put("review", list("pending", null)));
            }
            case "POST platform/cards/ID/approve" -> {
                call.user();
                JSONObject card = cards.get(path[2]);
                if (card == null || !card.getString("status").equals("pending")) throw new Failure(404, "card_not_found", "没有待审核的这张卡。");
                call.json(new JSONObject().put("card", card.put("status", "listed")));
            }
            default -> throw call.notFound();
        }
    }

    /** Cards with the status (any when null) issued by the user (any when null). */
    JSONArray list(String status, String issuer) {
        JSONArray out = new JSONArray();
        for (JSONObject card : cards.values())
            if ((status == null || card.optString("status").equals(status)) && (issuer == null || issuer.equals(issuers.get(card.optString("id"))))) out.put(card);
        return out;
    }

    JSONObject member(JSONObject user) throws Exception {
        return new JSONObject().put("member", new JSONObject().put("id", user.get("aoeId")).put("name", user.get("displayName")))
            .put("selections", new JSONArray(selections.getOrDefault(user.getString("id"), new ArrayList<>())));
    }
}
