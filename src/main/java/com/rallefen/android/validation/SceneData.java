/*
 * Rebuilds a scene JSON tree from a gzip-compressed binary node table stored under the scene path
 * with .jsonz replaced by .aos. load reads a header with a node count and a root index, then
 * decodes the nodes in order by tag byte. Array and object children are resolved through
 * reference(), and the root node is returned as a JSONObject.
 */
package com.rallefen.android.validation;

import android.content.res.AssetManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SceneData {
    public SceneData() {}
    public static JSONObject load(AssetManager assets, String scenePath) throws IOException, JSONException {
        String binaryPath = scenePath.replace(".jsonz", ".aos");
        try (DataInputStream input = new DataInputStream(new BufferedInputStream(new GZIPInputStream(assets.open(binaryPath))))) {
            // Header magic, ASCII "AOS1".
            if (input.readInt() != 0x414F5331) throw new IOException("Invalid native scene format");
            int count = input.readInt(); int root = input.readInt();
            // The count bound and the root range are checked before the node table is allocated.
            if (count < 1 || count > 2_000_000 || root < 0 || root >= count) throw new IOException("Invalid native scene table");
            Object[] values = new Object[count];
            for (int i = 0; i < count; i++) {
                // Tags: 0 null, 1 boolean, 2 double, 3 length-prefixed UTF-8 string, 4 array, 5
                // object.
                switch (input.readUnsignedByte()) {
                    case 0 -> values[i] = JSONObject.NULL;
                    case 1 -> values[i] = input.readBoolean();
                    case 2 -> values[i] = input.readDouble();
                    case 3 -> {
                        int size = input.readInt(); if (size < 0 || size > 16_000_000) throw new IOException("Invalid scene string");
                        byte[] bytes = new byte[size]; input.readFully(bytes); values[i] = new String(bytes, StandardCharsets.UTF_8);
                    }
                    case 4 -> {
                        JSONArray array = new JSONArray(); int length = input.readInt();
                        for (int item = 0; item < length; item++) array.put(reference(input, values, i));
                        values[i] = array;
                    }
                    case 5 -> {
                        // length counts references that alternate key then value, so it must be
                        // even, and each key is cast to String. Example: {"a":1} can be node 0 the
                        // string "a", node 1 the double 1, and node 2 an object of length 2
                        // referring to 0 and 1, with count 3 and root 2.
                        JSONObject object = new JSONObject(); int length = input.readInt(); if ((length & 1) != 0) throw new IOException("Invalid scene object");
                        for (int item = 0; item < length; item += 2) object.put((String) reference(input, values, i), reference(input, values, i));
                        values[i] = object;
                    }
                    default -> throw new IOException("Unknown scene node");
                }
            }
            // Any byte after the last node fails the load.
            if (input.read() != -1) throw new IOException("Trailing scene data");
            return (JSONObject) values[root];
        }
    }
    // Nodes may only refer to nodes decoded before them.
    public static Object reference(DataInputStream input, Object[] values, int current) throws IOException {
        // Because ref must be below current, a node cannot refer to itself.
        int ref = input.readInt(); if (ref < 0 || ref >= current) throw new IOException("Invalid scene reference"); return values[ref];
    }
}
