/*
 * Turns a JSON ad draft into production details, using reference content parsed once from a
 * bundled asset. normalize fills defaults and clamps values. The other methods read the draft's
 * types, quality, aspect ratio, duration and platforms to derive dimensions, concepts, a
 * four-scene storyboard and a deliverables list. selected and storyboard rebuild the concepts on
 * every call, and brief joins all of this into one text.
 */
package com.rallefen.android.validation;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AdCraftDocument {
    static final String[] STEPS = {"广告需求", "输出规格", "创意方案", "制作交付"};
    static final String[] STATUSES = {"草稿", "待确认规格", "方案选择中", "待制作"};
    /**
     * Parsed asset content; defaultDraft, concepts and platformOptions are read from it and
     * assumed present.
     */
    final JSONObject reference;
    /**
     * Any failure opening or parsing the asset becomes an IllegalStateException, so an instance
     * always holds a parsed reference.
     */
    public AdCraftDocument(Context context){ try { reference = new JSONObject(ApiClient.read(context.getAssets().open("adcraft/content.json"), 200000)); } catch (Exception exception) { throw new IllegalStateException(exception); } }
    /**
     * A null array yields false; id must be non-null because equals is called on it.
     */
    public static boolean has(JSONArray array, String id){ if (array != null) for (int i = 0; i < array.length(); i++) if (id.equals(array.optString(i))) return true; return false; }
    /**
     * A "bundle" selection counts as both image and video, so bundle drafts get both kinds of
     * output.
     */
    public static boolean image(JSONObject draft){ return has(draft.optJSONArray("selectedTypes"), "image") || has(draft.optJSONArray("selectedTypes"), "bundle"); }
    public static boolean video(JSONObject draft){ return has(draft.optJSONArray("selectedTypes"), "video") || has(draft.optJSONArray("selectedTypes"), "bundle"); }
    /**
     * Height comes from quality (720, 2160, else 1080) and is printed first for upright ratios: at
     * 1080, 16:9 gives 1920 × 1080, 3:4 gives 1080 × 1440, 4:5 gives 1080 × 1350, and 9:16 or
     * anything else gives 1080 × 1920. Division is integer.
     */
    public static String dimensions(JSONObject draft){ int height = draft.optString("quality").equals("标清") ? 720 : draft.optString("quality").equals("超清") ? 2160 : 1080; String aspect = draft.optString("aspectRatio"); if (aspect.equals("1:1")) return height + " × " + height; if (aspect.equals("16:9")) return height * 16 / 9 + " × " + height; if (aspect.equals("3:4")) return height + " × " + (height * 4 / 3); if (aspect.equals("4:5")) return height + " × " + (height * 5 / 4); return height + " × " + height * 16 / 9; }
    public static String summary(JSONObject draft){ return draft.optString("aspectRatio") + " · " + (video(draft) ? draft.optInt("duration") + " 秒 · " : "") + draft.optString("quality"); }
    /**
     * Returns the first blank field in fixed order, then "rightsConfirmed" if unset; an empty
     * string means complete, and whitespace-only values count as blank.
     */
    public static String required(JSONObject draft){ String[] fields = {"product", "audience", "message", "action"}; for (String key : fields) if (draft.optString(key).trim().isEmpty()) return key; return draft.optBoolean("rightsConfirmed") ? "" : "rightsConfirmed"; }
    public static int progress(JSONObject draft){
        String[] required = {"product", "audience", "message", "action"};
        int done = 2; // two of the seven steps always count as done
        for (String field : required) if (!draft.optString(field).trim().isEmpty()) done++;
        if (draft.optBoolean("rightsConfirmed")) done++;
        // Out of seven: nothing filled gives round(200/7) = 29, three fields without rights give
        // 71, everything gives 100.
        return Math.round(done * 100f / 7);
    }
    /**
     * Removes every copy of id if present, otherwise appends it; if removal empties the array, id
     * is put back, so toggling "image" in ["image"] returns ["image"]. array must be non-null.
     */
    public static JSONArray toggle(JSONArray array, String id){ JSONArray output = new JSONArray(); boolean exists = has(array, id); for (int i = 0; i < array.length(); i++) if (!id.equals(array.optString(i))) output.put(array.opt(i)); if (!exists || output.length() == 0) output.put(id); return output; }
    public final JSONObject blank(){ return CanvasDocument.copy(reference.optJSONObject("defaultDraft")); }
    /**
     * Takes the first conceptCount reference concepts (3 if unset) and fills placeholders in
     * description, hook, cta and each beat; for the fourth concept of a non-video draft the hook
     * is replaced with a fixed line. The reference must hold that many concepts, each with beats,
     * and the catch exists because JSONArray.put(int, ...) declares JSONException.
     */
    public final JSONArray concepts(JSONObject draft){ JSONArray result = new JSONArray(), source = reference.optJSONArray("concepts"); int count = draft.optInt("conceptCount", 3); for (int i = 0; i < count; i++) { JSONObject item = CanvasDocument.copy(source.optJSONObject(i)); for (String key : new String[]{"description", "hook", "cta"}) CanvasDocument.put(item, key, expand(item.optString(key), draft)); JSONArray beats = item.optJSONArray("beats"); for (int b = 0; b < beats.length(); b++) { try {beats.put(b, expand(beats.optString(b), draft)); } catch (JSONException ignored) {} } if (i == 3 && !video(draft)) CanvasDocument.put(item, "hook", "“一张图，看懂它如何把复杂流程变简单。”"); result.put(item);} return result; }
    /**
     * Matches selectedConceptId against freshly expanded concepts and falls back to the first one.
     */
    public final JSONObject selected(JSONObject draft){ JSONArray concepts = concepts(draft); for (int i = 0; i < concepts.length(); i++) if (concepts.optJSONObject(i).optString("id").equals(draft.optString("selectedConceptId"))) return concepts.optJSONObject(i); return concepts.optJSONObject(0); }
    /**
     * Empty for non-video drafts. Cut points sit near 20%, 45% and 75% of duration, each forced at
     * least a second after the previous one and before the end: 15 s gives 0–3, 3–7, 7–11, 11–15,
     * and the 4 s minimum gives 0–1, 1–2, 2–3, 3–4. Scenes use beats 0–2.
     */
    public final JSONArray storyboard(JSONObject draft){ if (!video(draft)) return new JSONArray(); JSONObject concept=selected(draft); int duration = draft.optInt("duration"), first = Math.max(1, Math.min(duration - 3, Math.round(duration * .2f))), second = Math.max(first + 1, Math.min(duration - 2, Math.round(duration * .45f))), third = Math.max(second + 1, Math.min(duration - 1, Math.round(duration * .75f))); JSONArray beats = concept.optJSONArray("beats"); JSONArray scenes = new JSONArray(); scenes.put(CanvasDocument.object("id", "hook", "time", "0–" + first + " 秒", "visual", "以" + draft.optString("selectedStyle") + "快速切入" + draft.optString("audience") + "熟悉的真实场景，第一帧直接出现人物或关键问题。", "voiceover", concept.optString("hook"), "caption", "先抓住注意力｜核心痛点")); scenes.put(CanvasDocument.object("id", "problem", "time", first + "–" + second + " 秒", "visual", beats.optString(0) + "，用近景和界面细节让问题清楚可见。", "voiceover", "如果你也在处理这些问题，" + draft.optString("product") + " 可以把复杂步骤变得更简单。", "caption", draft.optString("message"))); scenes.put(CanvasDocument.object("id", "solution", "time", second + "–" + third + " 秒", "visual", beats.optString(1) + "；连续展示关键操作、结果反馈和品牌识别。", "voiceover", draft.optString("product") + "，帮助你更快完成工作，也能更清楚地看到结果。", "caption", "更快 · 更清楚 · 更安心")); scenes.put(CanvasDocument.object("id", "cta", "time", third + "–" + duration + " 秒", "visual", beats.optString(2) + "，最后定格产品、品牌和行动按钮。", "voiceover", concept.optString("cta"), "caption", draft.optString("action"))); return scenes; }
    /**
     * Walks platform options in reference order, adding video and/or image entries for each
     * selected platform; afterwards a video draft gets one shared cover plus, with subtitles, a
     * subtitle file whose dimensions field holds the language.
     */
    public final JSONArray delivery(JSONObject draft){ JSONArray deliverables = new JSONArray(), options = reference.optJSONArray("platformOptions"); String dimensions = dimensions(draft); for (int i=0;i<options.length();i++){ JSONObject platform = options.optJSONObject(i); if (!has(draft.optJSONArray("platforms"), platform.optString("id"))) continue; if (video(draft)) deliverables.put(CanvasDocument.object("platform", platform.optString("name"), "name", "主投视频", "format", "MP4 · H.264", "dimensions", dimensions, "note", draft.optInt("duration") + " 秒 · " + draft.optString("language") + (draft.optBoolean("subtitles") ? " · 内嵌字幕" : ""))); if (image(draft)) deliverables.put(CanvasDocument.object("platform", platform.optString("name"), "name", "信息流主图", "format", "JPG / PNG", "dimensions", dimensions, "note", draft.optString("aspectRatio") + " · " + draft.optString("language") + "文案版")); } if (video(draft)){ deliverables.put(CanvasDocument.object("platform", "通用附件", "name", "视频封面", "format", "JPG / PNG", "dimensions", dimensions, "note", "保留标题与行动引导安全区")); if (draft.optBoolean("subtitles")) deliverables.put(CanvasDocument.object("platform", "通用附件", "name", "独立字幕文件", "format", "SRT · UTF-8", "dimensions", draft.optString("language"), "note", "与成片时间轴一致，可二次编辑"));} return deliverables; }
    /**
     * Each {key} becomes the draft value as a string; a missing key becomes an empty string.
     */
    public final String expand(String text, JSONObject draft){ for (String key : new String[]{"product", "audience", "selectedStyle", "message", "action", "duration"}) text = text.replace("{" + key + "}", draft.optString(key)); return text; }
    /**
     * Overlays every draft key on the defaults, so unknown keys survive and null gives plain
     * defaults. Then it restores non-array lists, clamps duration to 4–30 (missing means 15, 45
     * becomes 30), and resets conceptCount outside 1, 3, 5 to 3, unknown quality to "高清" and
     * unknown aspect ratio to "9:16".
     */
    public final JSONObject normalize(JSONObject draft){ JSONObject result = blank(); if (draft != null) { Iterator<String> keys = draft.keys(); while (keys.hasNext()) { String key = keys.next(); CanvasDocument.put(result, key, draft.opt(key)); } } for (String key : new String[]{"selectedTypes", "platforms", "storyboard"}) if (result.optJSONArray(key) == null) CanvasDocument.put(result, key, blank().optJSONArray(key)); CanvasDocument.put(result, "duration", Math.max(4, Math.min(30, result.optInt("duration", 15)))); if (!Arrays.asList(new Integer[]{1, 3, 5}).contains(result.optInt("conceptCount"))) CanvasDocument.put(result, "conceptCount", 3); if (!Arrays.asList(new String[]{"标清", "高清", "超清"}).contains(result.optString("quality"))) CanvasDocument.put(result, "quality", "高清"); if (!Arrays.asList(new String[]{"9:16", "1:1", "16:9", "3:4", "4:5"}).contains(result.optString("aspectRatio"))) CanvasDocument.put(result, "aspectRatio", "9:16"); return result; }
    /**
     * Names follow reference order, not selection order; no selection gives an empty string.
     */
    public final String platforms(JSONObject draft){ ArrayList<String> names=new ArrayList<>(); JSONArray platforms=reference.optJSONArray("platformOptions"); for(int i=0;i<platforms.length();i++){JSONObject p=platforms.optJSONObject(i); if(has(draft.optJSONArray("platforms"),p.optString("id"))) names.add(p.optString("name"));} return String.join("、",names); }
    /**
     * Scenes come from the draft's saved storyboard, not from storyboard(), and print only for
     * video drafts that have one.
     */
    public final String brief(JSONObject draft){ StringBuilder text = new StringBuilder("AdCraft 广告制作单｜" + draft.optString("product") + "\n受众：" + draft.optString("audience") + "\n目标：" + draft.optString("goal") + "\n风格：" + draft.optString("selectedStyle") + " " + draft.optString("customStyle") + "\n平台：" + platforms(draft) + "\n输出：" + summary(draft) + "｜" + dimensions(draft) + "\n语言：" + draft.optString("language") + "\n创意：" + selected(draft).optString("title") + "\n核心信息：" + draft.optString("message") + "\n行动：" + draft.optString("action") + "\n限制：" + draft.optString("restrictions") + "\n参考说明：" + draft.optString("referenceNote") + "\n联系人：" + draft.optString("contactName") + "\n联系方式：" + draft.optString("contactMethod") + "\n期望交付：" + draft.optString("deadline") + "\n调整要求：" + draft.optString("conceptNotes") + "\n\n交付清单（制作规格，非已生成文件）\n"); JSONArray items = delivery(draft); for(int i=0;i<items.length();i++){JSONObject item=items.optJSONObject(i); text.append(item.optString("platform")).append("｜").append(item.optString("name")).append("｜").append(item.optString("format")).append("｜").append(item.optString("dimensions")).append("｜").append(item.optString("note")).append('\n');} JSONArray scenes=draft.optJSONArray("storyboard"); if(video(draft)&&scenes!=null) for(int i=0;i<scenes.length();i++){JSONObject scene=scenes.optJSONObject(i); text.append("\n镜头 ").append(i+1).append("｜").append(scene.optString("time")).append("\n画面：").append(scene.optString("visual")).append("\n旁白：").append(scene.optString("voiceover")).append("\n字幕：").append(scene.optString("caption")).append('\n');} return text.toString(); }
}
