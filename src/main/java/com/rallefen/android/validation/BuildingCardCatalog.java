/*
 * Loads a JSON asset of building cards and keyword routes once, when the object is built. It then
 * maps free-text queries to a route id by keyword scoring, looks cards up by id, and turns a
 * card's entry path into a full web address tagged with language and the current screen
 * orientation. Any read or parse failure in the constructor becomes an IllegalStateException, so
 * an instance always holds both the routes and the card map.
 */
package com.rallefen.android.validation;

import android.content.Context;
import android.content.res.Configuration;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class BuildingCardCatalog {
    final Context context;
    /**
     * Cards keyed by their "id" in asset order; a repeated id replaces the earlier card's value
     * but keeps its original position.
     */
    final LinkedHashMap<String, JSONObject> cards = new LinkedHashMap<>();
    final JSONArray routes;

    public BuildingCardCatalog(Context context) {
        this.context = context;
        try (InputStream input = context.getAssets().open("reference/building-cards.json")) {
            // The asset text is read through ApiClient.read with a bound of 512 * 1024 (524288)
            // passed in.
            JSONObject catalog = new JSONObject(ApiClient.read(input, 512 * 1024));
            routes = catalog.getJSONArray("intentRoutes");
            JSONArray cardArray = catalog.getJSONArray("cards");
            for (int i = 0; i < cardArray.length(); i++) {
                JSONObject card = cardArray.getJSONObject(i);
                cards.put(card.getString("id"), card);
            }
        } catch (Exception exception) {
            throw new IllegalStateException("Building cards unavailable", exception);
        }
    }

    public final String match(String query) {
        // Lowercasing and removing all whitespace lets "Ucard Room" and "ucardroom" compare equal;
        // keywords are normalized the same way below.
        String normalized = query.toLowerCase(Locale.ROOT).replaceAll("\\s+", "");
        int best = 0;
        String bestId = "";
        for (int i = 0; i < routes.length(); i++) {
            JSONObject route = routes.optJSONObject(i);
            JSONArray keywords = route.optJSONArray("keywords");
            int score = 0;
            for (int k = 0; k < keywords.length(); k++) {
                String keyword = keywords.optString(k).toLowerCase(Locale.ROOT).replaceAll("\\s+", "");
                // Each keyword found adds its length, but at least 2; for keywords "map" and "b"
                // both in the query, the score is 3 + 2 = 5.
                if (!keyword.isEmpty() && normalized.contains(keyword)) score += Math.max(2, keyword.length());
            }
            // The strict comparison keeps the earlier route on a tie, and with no matching keyword
            // the result stays "".
            if (score > best) {
                best = score;
                bestId = route.optString("id");
            }
        }
        return bestId;
    }

    /**
     * Returns null for an id not in the catalog.
     */
    public final JSONObject get(String id) { return cards.get(id); }

    public final String destination(JSONObject card) {
        String entry = text(card, "entryPath");
        // Only one fixed absolute address or a path starting with a single slash passes; "//host"
        // and relative paths give "".
        if (entry.isEmpty()) return "";
        if (entry.equals("https://cloud.vendor.example/")) return entry;
        if (!entry.startsWith("/") || entry.startsWith("//")) return "";
        // Fixed rewrites run in order, so "/demo/x" becomes "/map/demo/x" before the later
        // exact-match checks.
        if (entry.startsWith("/demo/")) entry = "/map" + entry;
        if (entry.equals("/solutions/model")) entry = "/solutions/business";
        if (entry.equals("/solutions/ucard")) entry = "/ucard/";
        boolean landscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // The join character depends on an existing "?"; "/ucard/" in portrait gains
        // "?lang=zh-CN&aoeClient=mobile-portrait".
        return "https://vendor.example" + entry + (entry.contains("?") ? "&" : "?") + "lang=zh-CN&aoeClient="
            + (landscape ? "mobile-landscape" : "mobile-portrait");
    }

    public final String text(JSONObject object, String key) {
        Object value = object.opt(key);
        // A missing key and JSON null both give ""; any other value goes through String.valueOf,
        // so numbers come back as text.
        return value == null || value == JSONObject.NULL ? "" : String.valueOf(value);
    }
}
