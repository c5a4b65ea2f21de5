/*
 * Writes the edited site as one HTML page, streamed straight to a fresh cache file rather than
 * built in memory. `create` writes the head, with the brand name and the primary colour as a CSS
 * variable, then one section per template row in order, then a footer. For each row it calls
 * `texts` for the text slots and `media` for the media slots, and everything goes through `put` as
 * UTF-8. If any step throws, the partly written file is removed before the error goes on to the
 * caller.
 */
package com.rallefen.android.validation;

import android.graphics.Color;
import android.util.Base64;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the edited site as one self-contained HTML file: the template's rows in order as the
 * editor lays them out, texts escaped, each shown media slot inlined as a data URL, and the brand
 * name and colour. A file that can't be finished is deleted, so the caller only ever gets a whole
 * page.
 */
final class WebsiteExport {
    /**
     * The `.primary` and `.router` rules and footer links read `--primary`, which `create` defines
     * in `:root` ahead of this sheet, so the brand colour lives in one place.
     */
    static final String STYLE = "*{box-sizing:border-box}body{margin:0;font-family:-apple-system,\"PingFang SC\",\"Noto Sans SC\",sans-serif;color:#161816;background:#fff}"
            + "nav{position:sticky;top:0;z-index:2;padding:12px 24px;background:#fff;font-size:18px}section{position:relative;padding:46px 24px;white-space:pre-line}.dark{background:#080b09;color:#fff}"
            + "img,video{display:block;width:100%;object-fit:cover}h2,h3,p{margin:0;padding:10px 0;line-height:1.3}h2{font-size:36px}h3{font-size:25px}p{font-size:17px}"
            + ".cover{padding:0;min-height:560px;background:#101710;color:#fff}.hero{min-height:max(610px,100vh)}.cover>img,.cover>video{position:absolute;top:0;height:100%}"
            + ".cover .words{position:absolute;left:0;right:0;bottom:0;padding:80px 24px 42px;background:linear-gradient(transparent,#000000a9)}.hero .words{text-align:center}"
            + ".feature{padding:0}.feature>img,.feature>video{height:380px}.feature .words{padding:32px 24px}.manifesto *{font-size:29px;font-weight:bold;text-align:center}.footer *{font-size:14px;font-weight:normal}"
            + ".strip{display:flex;gap:18px;overflow-x:auto;scroll-snap-type:x mandatory}figure{flex:0 0 min(550px,85vw);margin:0;scroll-snap-align:start}figure>img,figure>video{height:330px;border-radius:18px}"
            + ".mark{font-size:50px;font-weight:bold}.mark small{font-size:9px;padding-left:8px}.button{display:inline-block;margin:8px 7px;padding:14px 32px;border-radius:30px;color:#fff;background:#33333355;text-decoration:none}"
            + ".primary{background:var(--primary)}.router,footer a{display:block;padding:16px 24px;color:var(--primary);text-align:center;text-decoration:none}";

    static File create(MainActivity activity, ApiClient api, WebsiteTemplate template, JSONObject content) throws Exception {
        File file = new File(activity.getCacheDir(), "AOE-Website-" + UUID.randomUUID() + ".html");
        // The inner try-with-resources closes the stream before the outer catch runs, so the file
        // is closed when it is deleted; a `Throwable` of any kind, not only an `Exception`,
        // removes it and is rethrown unchanged.
        try { try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
            // As in the editor, a colour that doesn't parse falls back to the default blue.
            int primary; try { primary = Color.parseColor(content.optString("primaryColor", "#0071e3")); } catch (Exception ignored) { primary = 0xff0071e3; }
            String brand = content.optString("brandName");
            // Masking with `0xffffff` drops any alpha from an `#AARRGGBB` colour, so for example
            // `0xff0071e3` prints as `#0071e3`.
            put(out, "<!DOCTYPE html><html lang=\"zh-CN\"><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"><title>" + WebsiteTemplate.escape(brand) + "</title><style>:root{--primary:" + String.format(Locale.ROOT, "#%06x", primary & 0xffffff) + "}" + STYLE + "</style></head><body><nav id=\"top\">" + WebsiteTemplate.escape(brand) + "</nav>");
            for (int i = 0; i < template.rows.length(); i++) {
                JSONObject row = template.rows.getJSONObject(i); String type = row.optString("type");
                // Hero, scene and film rows are covers with text over full-bleed media; `pictured`
                // adds feature rows, which also show media but not as a cover.
                boolean hero = type.equals("hero"), cover = hero || type.equals("scene") || type.equals("film"), pictured = cover || type.equals("feature");
                // The row type is escaped and used as the section's class, so the stylesheet's
                // `.hero`, `.feature`, `.gallery` and similar rules apply by type; an empty `id`
                // writes no attribute.
                put(out, "<section class=\"" + WebsiteTemplate.escape(type) + (cover ? " cover" : "") + (row.optBoolean("dark") ? " dark" : "") + "\"" + (row.optString("id").isEmpty() ? "" : " id=\"" + WebsiteTemplate.escape(row.optString("id")) + "\"") + ">");
                if (type.equals("gallery")) {
                    JSONArray items = row.getJSONArray("items"); put(out, "<div class=\"strip\">");
                    // Each gallery card becomes a figure holding its own first media slot and its
                    // texts; a card without `media` or `texts` arrays throws, and the whole file
                    // is dropped.
                    for (int item = 0; item < items.length(); item++) { JSONObject card = items.getJSONObject(item); put(out, "<figure>"); media(out, api, template, content, card.getJSONArray("media")); texts(out, template, content, card.getJSONArray("texts")); put(out, "</figure>"); }
                    put(out, "</div>");
                } else {
                    // Only hero, scene, film and feature rows show media, and only their first slot.
                    JSONArray texts = row.getJSONArray("texts"), media = row.getJSONArray("media");
                    if (pictured) media(out, api, template, content, media);
                    put(out, "<div class=\"words\">");
                    // The small text under the mark is the brand name with a leading "AOE" and any
                    // spaces after it removed.
                    if (hero) put(out, "<div class=\"mark\">NOVA<small>" + WebsiteTemplate.escape(brand.replaceFirst("^AOE\\s*", "")) + "</small></div>");
                    texts(out, template, content, texts);
                    // Fixed copy fills a section that has no picture, texts or media, so it is
                    // never left empty.
                    if (!pictured && texts.length() == 0 && media.length() == 0) put(out, "<h3>8 段影像 · 持续流动\n2 个世界 · 交汇于每一帧\n1 块画布 · 没有边界</h3>");
                    if (hero) put(out, "<a class=\"button\" href=\"#experiences\">探索</a><a class=\"button primary\" href=\"#entertainment\">进入</a>");
                    put(out, "</div>");
                }
                // Only the rows at indexes 28 and 29 get a link back to `#top`, each with its own
                // label.
                if (i == 28 || i == 29) put(out, "<a class=\"router\" href=\"#top\">" + (i == 28 ? "进入 ↗" : "开始新的故事 ↗") + "</a>");
                put(out, "</section>");
            }
            put(out, "<footer><a href=\"#top\">返回顶部 ↑</a></footer></body></html>");
        } return file; } catch (Throwable error) { file.delete(); throw error; }
    }

    static void texts(OutputStream out, WebsiteTemplate template, JSONObject content, JSONArray slots) throws IOException {
        for (int i = 0; i < slots.length(); i++) {
            String slot = slots.optString(i), tag = template.textMap.get(slot).optString("tag");
            // `matches` tests the whole string, so "h2" is kept while "div", "h7", "H2" or a
            // missing tag all become "p".
            if (!tag.matches("h[1-6]")) tag = "p";
            put(out, "<" + tag + ">" + WebsiteTemplate.escape(template.text(content, slot)) + "</" + tag + ">");
        }
    }

    /**
     * The first slot's source as a data URL, written in base64 chunks so a video is never held as
     * text. Images are capped at 16 MiB like the editor's reader, videos at 128 MiB like its cache.
     */
    static void media(OutputStream out, ApiClient api, WebsiteTemplate template, JSONObject content, JSONArray slots) throws IOException {
        if (slots.length() == 0) return;
        JSONObject item = template.mediaMap.get(slots.optString(0)); String source = template.source(content, slots.optString(0));
        boolean video = item.optString("kind").equals("video");
        byte[] data = WebsiteTemplate.bytes(api, source, video ? 134_217_728 : 16_777_216);
        // A data URL's type is the text between "data:" and the first ';', so
        // "data:image/png;base64,…" gives "image/png". Any other source loses its query or
        // fragment before the type is guessed from its extension, so "/a.png?v=2" is read as
        // "a.png".
        String mime = source.startsWith("data:") ? source.substring(5, source.indexOf(';')) : URLConnection.guessContentTypeFromName(source.replaceFirst("[?#].*", ""));
        if (mime == null) mime = video ? "video/mp4" : "image/jpeg";
        // Images take their alt text from the slot's label, falling back to its kind; the MIME
        // type is escaped because it sits inside an attribute.
        put(out, (video ? "<video autoplay muted loop playsinline" : "<img alt=\"" + WebsiteTemplate.escape(item.optString("label", item.optString("kind"))) + "\"") + " src=\"data:" + WebsiteTemplate.escape(mime) + ";base64,");
        // 49152 is 3 × 16384, so every chunk but the last encodes to 65536 characters with no
        // padding, and the pieces join into the same base64 as the whole array.
        for (int at = 0; at < data.length; at += 49152) out.write(Base64.encode(data, at, Math.min(49152, data.length - at), Base64.NO_WRAP));
        put(out, video ? "\"></video>" : "\">");
    }

    /**
     * UTF-8 here matches the page's `meta charset`.
     */
    static void put(OutputStream out, String text) throws IOException { out.write(text.getBytes(StandardCharsets.UTF_8)); }
}
