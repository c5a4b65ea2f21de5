/*
 * Holds one canvas project as a JSON object with node and connection arrays, and edits it with
 * snapshot-based undo and redo. The add, duplicate, remove and connect methods take a checkpoint
 * first, which pushes the serialized project onto the undo deque and clears redo. They then change
 * the arrays and call touch to refresh updatedAt. Undo and redo move serialized strings between
 * the two deques and rebuild the project through restore. Static helpers build objects, deep-copy
 * through a text round trip, validate incoming data and turn JSONException into
 * IllegalArgumentException.
 */
package com.rallefen.android.validation;

import java.time.Instant;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.HashSet;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CanvasDocument {
  /**
   * Both deques hold whole-project JSON strings, oldest first, so the last element is the most
   * recent snapshot.
   */
  final ArrayDeque<String> undo = new ArrayDeque<>();
  final ArrayDeque<String> redo = new ArrayDeque<>();
  JSONObject project;

  /**
   * The source is copied before validation, so later edits never reach the caller's object.
   */
  public CanvasDocument(JSONObject source) {
    project = copy(source);
    validate(project);
  }

  public static JSONObject create(String nameValue) {
    String time = now();
    return object(
      "id", id(),
      "title", nameValue,
      "createdAt", time,
      "updatedAt", time,
      "nodes", new JSONArray(),
      "connections", new JSONArray(),
      "backgroundMode", "lines",
      "showImageInfo", false,
      "viewport", object("x", 0, "y", 0, "k", 1));
  }

  /**
   * These return the live arrays, so a put on them changes the project directly.
   */
  public final JSONArray nodes() { return project.optJSONArray("nodes"); }
  public final JSONArray edges() { return project.optJSONArray("connections"); }

  // Keeps at most 40 undo snapshots and skips duplicates of the latest one.
  public final void checkpoint() {
    String current = project.toString();
    // Comparing with the latest snapshot means two checkpoints with no edit between them store
    // only one entry.
    if (undo.isEmpty() || !undo.peekLast().equals(current)) {
      undo.addLast(current);
      while (undo.size() > 40) undo.removeFirst();
    }
    redo.clear();
  }

  public final boolean undo() {
    if (undo.isEmpty()) return false;
    // The current state goes to redo before restoring, so redo can return to it; restore also
    // refreshes updatedAt.
    redo.addLast(project.toString());
    restore(undo.removeLast());
    return true;
  }

  public final boolean redo() {
    if (redo.isEmpty()) return false;
    undo.addLast(project.toString());
    restore(redo.removeLast());
    return true;
  }

  public final JSONObject add(String type, float x, float y) {
    checkpoint();
    // Unknown types get the default label and also the default size of 340 by 240; pose3d is 620
    // by 460, video 420 by 240 and audio 340 by 120.
    String label = switch (type) {
      case "image" -> "图片";
      case "video" -> "视频";
      case "audio" -> "音频";
      case "text" -> "文本";
      case "pose3d" -> "3D 动作";
      default -> "生成配置";
    };
    JSONObject node = object(
      "id", id(),
      "type", type,
      "title", label + (nodes().length() + 1),
      "position", object("x", x, "y", y),
      "width", type.equals("pose3d") ? 620 : type.equals("video") ? 420 : 340,
      "height", type.equals("pose3d") ? 460 : type.equals("audio") ? 120 : 240,
      "metadata", object("content", "", "status", "idle", "fontSize", 16, "generationMode", "image"));
    nodes().put(node);
    touch();
    return node;
  }

  public final JSONObject duplicate(String id) {
    JSONObject source = node(id);
    if (source == null) return null;
    checkpoint();
    // The deep copy keeps position edits off the source node; a node at (100, 50) lands at (140,
    // 90), and its connections are not duplicated.
    JSONObject copy = copy(source);
    put(copy, "id", id());
    JSONObject position = copy.optJSONObject("position");
    put(position, "x", position.optDouble("x") + 40);
    put(position, "y", position.optDouble("y") + 40);
    nodes().put(copy);
    touch();
    return copy;
  }

  public final void remove(Collection<String> ids) {
    checkpoint();
    JSONArray nextNodes = new JSONArray();
    JSONArray nextEdges = new JSONArray();
    // Connections touching any removed id are dropped too, so no connection points at a missing
    // node; a checkpoint is taken even when nothing matches.
    for (int i = 0; i < nodes().length(); i++) if (!ids.contains(nodes().optJSONObject(i).optString("id"))) nextNodes.put(nodes().optJSONObject(i));
    for (int i = 0; i < edges().length(); i++) {
      JSONObject edge = edges().optJSONObject(i);
      if (!ids.contains(edge.optString("fromNodeId")) && !ids.contains(edge.optString("toNodeId"))) nextEdges.put(edge);
    }
    put(project, "nodes", nextNodes);
    put(project, "connections", nextEdges);
    touch();
  }

  public final boolean connect(String from, String to) {
    // Self-loops, unknown endpoints and exact same-direction duplicates are rejected before any
    // checkpoint, so a refused connect leaves history untouched; B to A is still allowed when A to
    // B exists.
    if (from.equals(to) || node(from) == null || node(to) == null) return false;
    for (int i = 0; i < edges().length(); i++) {
      JSONObject edge = edges().optJSONObject(i);
      if (edge.optString("fromNodeId").equals(from) && edge.optString("toNodeId").equals(to)) return false;
    }
    checkpoint();
    edges().put(object("id", id(), "fromNodeId", from, "toNodeId", to));
    touch();
    return true;
  }

  public final JSONObject node(String id) {
    for (int i = 0; i < nodes().length(); i++) {
      JSONObject node = nodes().optJSONObject(i);
      // A linear scan where the first matching id wins.
      if (node.optString("id").equals(id)) return node;
    }
    return null;
  }

  public final JSONArray references(String targetId) {
    JSONArray result = new JSONArray();
    HashSet<String> seen = new HashSet<>();
    for (int i = 0; i < edges().length(); i++) {
      JSONObject edge = edges().optJSONObject(i);
      if (!edge.optString("toNodeId").equals(targetId)) continue;
      JSONObject source = node(edge.optString("fromNodeId"));
      // Each source node appears once, in connection order, and connections whose source node no
      // longer exists are skipped.
      if (source != null && seen.add(source.optString("id"))) result.put(source);
    }
    return result;
  }

  public final JSONObject meta(JSONObject node) {
    JSONObject value = node.optJSONObject("metadata");
    // A missing metadata object is created and attached so callers can write into the result; this
    // takes no checkpoint.
    if (value == null) {
      value = new JSONObject();
      put(node, "metadata", value);
    }
    return value;
  }

  public final void touch() { put(project, "updatedAt", now()); }
  public final void restore(String json) {
    // On malformed JSON the exception is thrown before assignment, so project keeps its previous
    // value.
    try { project = new JSONObject(json); touch(); }
    catch (JSONException error) { throw new IllegalArgumentException(error); }
  }

  public static JSONObject copy(JSONObject source) {
    try { return new JSONObject(source.toString()); }
    catch (JSONException error) { throw new IllegalArgumentException(error); }
  }

  public static void validate(JSONObject value) {
    // The id must be 1 to 160 characters from letters, digits, underscore, dot, colon or hyphen,
    // while connection entries are only checked for the array's presence.
    if (!value.optString("id").matches("[A-Za-z0-9_.:-]{1,160}") || value.optJSONArray("nodes") == null ||
      value.optJSONArray("connections") == null) throw new IllegalArgumentException("画布数据不完整");
    if (value.optJSONArray("nodes").length() > 2000) throw new IllegalArgumentException("画布节点数量过多");
    for (int i = 0; i < value.optJSONArray("nodes").length(); i++) {
      JSONObject node = value.optJSONArray("nodes").optJSONObject(i);
      if (node == null || node.optString("id").isEmpty() || node.optJSONObject("position") == null) {
        throw new IllegalArgumentException("节点数据不完整");
      }
    }
  }

  public static String now() { return Instant.now().toString(); }
  public static String id() { return UUID.randomUUID().toString(); }
  public static void put(JSONObject target, String key, Object value) {
    try { target.put(key, value); }
    catch (JSONException error) { throw new IllegalArgumentException(error); }
  }

  public static JSONObject object(Object... items) {
    JSONObject value = new JSONObject();
    // Items alternate key and value, and every key must be a String.
    for (int i = 0; i < items.length; i += 2) put(value, (String) items[i], items[i + 1]);
    return value;
  }
}
