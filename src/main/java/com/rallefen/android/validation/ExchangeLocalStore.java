/*
 * Exposes SQLite databases and files kept under an app-private folder through one
 * string-dispatched entry point, and returns JSON-friendly values. The constructor resolves and
 * creates the root folder. call then routes the sql operations to numbered connections held in the
 * databases map and the fs operation to file, and each incoming path goes through path so it stays
 * inside root. sqlOpen must run before sqlExec, sqlQuery or sqlClose, since those look the
 * connection up by the id it returned, and close releases every connection still open.
 */
package com.rallefen.android.validation;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.StatFs;
import android.util.Base64;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ExchangeLocalStore implements AutoCloseable {
    /**
     * Canonical form of the storage folder; path compares canonical targets against it, so both
     * sides must be canonical for the prefix test to hold.
     */
    final File root;
    /**
     * Open connections keyed by the id that sqlOpen returned; entries leave only through sqlClose
     * or close.
     */
    final Map<Integer, SQLiteDatabase> databases = new HashMap<>();
    /**
     * Last id issued; ids start at 1 and are not reused within one instance, so a stale id fails
     * in database instead of reaching a newer connection.
     */
    int sequence;

    public ExchangeLocalStore(Context context) throws IOException {
        // getCanonicalFile resolves dot segments and symlinks, so root matches the canonical paths
        // built in path.
        root = new File(context.getFilesDir(), "commodity-exchange").getCanonicalFile();
        // An existing directory skips mkdirs, which also creates missing parents; a failure, or a
        // plain file at this spot, throws.
        if (!root.isDirectory() && !root.mkdirs()) {
            throw new IOException("无法创建本地存储");
        }
    }

    /**
     * Runs one operation by name, and unknown names throw IOException. A missing required key in args
     * throws JSONException from getString or getInt.
     */
    public final Object call(String op, JSONObject args) throws IOException, JSONException {
        switch (op) {
            case "sqlOpen": {
                // The path is mapped into root first, so a database can only be opened inside the
                // storage folder.
                File database = path(args.getString("path"));
                boolean readOnly = args.optBoolean("readOnly");
                // A read-only open needs an existing file, while a writable open creates the file
                // when it is missing.
                SQLiteDatabase connection = SQLiteDatabase.openDatabase(
                        database.getPath(), null, readOnly
                                ? SQLiteDatabase.OPEN_READONLY
                                : SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.CREATE_IF_NECESSARY
                );
                // Pre-increment makes the first id 1.
                int id = ++sequence;
                databases.put(id, connection);
                return id;
            }
            case "sqlClose": {
                // An unknown or already closed id removes nothing, so closing twice does nothing
                // rather than failing.
                SQLiteDatabase connection = databases.remove(args.getInt("id"));
                if (connection != null) {
                    connection.close();
                }
                return null;
            }
            case "sqlExec": {
                SQLiteDatabase connection = database(args);
                // The script is split into single statements because execSQL runs only one
                // statement per call.
                for (String sql : statements(args.getString("sql"))) {
                    if (sql.trim().toUpperCase(Locale.ROOT).startsWith("PRAGMA")) {
                        try (Cursor ignored = connection.rawQuery(sql, null)) {
                            while (ignored.moveToNext()) {
                                // drain PRAGMA rows
                            }
                        }
                        continue;
                    }
                    connection.execSQL(sql);
                }
                return null;
            }
            case "sqlQuery": {
                SQLiteDatabase connection = database(args);
                String sql = args.getString("sql");
                String kind = args.getString("kind");
                JSONArray bindings = args.getJSONArray("args");
                // run executes a statement and reports its effect; any other kind reads rows, and
                // get stops at the first one.
                if (kind.equals("run")) {
                    try (SQLiteStatement statement = connection.compileStatement(sql)) {
                        // Values bind at 1-based positions by type: null or JSONObject.NULL as
                        // NULL, Float and Double as REAL, other Numbers as integers (a parsed 2.0
                        // stays REAL while 2 becomes INTEGER), and anything else, booleans
                        // included, as its string form.
                        for (int i = 0; i < bindings.length(); i++) {
                            Object value = bindings.opt(i);
                            if (value == null || value == JSONObject.NULL) {
                                statement.bindNull(i + 1);
                            } else if (value instanceof Float || value instanceof Double) {
                                statement.bindDouble(i + 1, ((Number) value).doubleValue());
                            } else if (value instanceof Number) {
                                statement.bindLong(i + 1, ((Number) value).longValue());
                            } else {
                                statement.bindString(i + 1, String.valueOf(value));
                            }
                        }
                        statement.execute();
                    }
                    // changes() and last_insert_rowid() are read on the same connection right
                    // after the statement; an INSERT of one row, for example, gives changes 1 and
                    // the new rowid.
                    try (Cursor cursor = connection.rawQuery("SELECT changes(), last_insert_rowid()", null)) {
                        cursor.moveToFirst();
                        return new JSONObject().put("changes", cursor.getLong(0))
                                .put("lastInsertRowid", cursor.getLong(1));
                    }
                }
                JSONArray rows = new JSONArray();
                // A custom cursor factory binds the arguments itself, because rawQuery takes only
                // String arguments and would turn numbers into text.
                try (Cursor cursor = connection.rawQueryWithFactory(
                        (db, driver, edit, query) -> {
                            for (int i = 0; i < bindings.length(); i++) {
                                Object value = bindings.opt(i);
                                if (value == null || value == JSONObject.NULL) {
                                    query.bindNull(i + 1);
                                } else if (value instanceof Float || value instanceof Double) {
                                    query.bindDouble(i + 1, ((Number) value).doubleValue());
                                } else if (value instanceof Number) {
                                    query.bindLong(i + 1, ((Number) value).longValue());
                                } else {
                                    query.bindString(i + 1, String.valueOf(value));
                                }
                            }
                            return new SQLiteCursor(driver, edit, query);
                        },
                        sql,
                        new String[0],
                        null
                )) {
                    while (cursor.moveToNext()) {
                        JSONObject row = new JSONObject();
                        for (int i = 0; i < cursor.getColumnCount(); i++) {
                            Object value;
                            // Each column keeps its SQLite storage type: INTEGER as long, REAL as
                            // double, BLOB as unwrapped Base64 text, NULL as JSONObject.NULL.
                            switch (cursor.getType(i)) {
                                case Cursor.FIELD_TYPE_NULL:
                                    value = JSONObject.NULL;
                                    break;
                                case Cursor.FIELD_TYPE_INTEGER:
                                    value = cursor.getLong(i);
                                    break;
                                case Cursor.FIELD_TYPE_FLOAT:
                                    value = cursor.getDouble(i);
                                    break;
                                case Cursor.FIELD_TYPE_BLOB:
                                    value = Base64.encodeToString(cursor.getBlob(i), Base64.NO_WRAP);
                                    break;
                                default:
                                    value = cursor.getString(i);
                            }
                            // Columns that share a name, for example from a join, keep only the
                            // last value in the row.
                            row.put(cursor.getColumnName(i), value);
                        }
                        rows.put(row);
                        // get returns the first row at once; try-with-resources still closes the
                        // cursor.
                        if (kind.equals("get")) {
                            return row;
                        }
                    }
                }
                // get with no rows gives null; any other kind gives the full array, which is empty
                // when nothing matched.
                return kind.equals("get") ? null : rows;
            }
            case "fs":
                return file(args);
            default:
                throw new IOException("Unsupported store operation");
        }
    }

    @Override
    public final void close() {
        // Also closes connections never passed to sqlClose; ids issued before keep failing
        // afterwards because the map is emptied.
        for (SQLiteDatabase connection : databases.values()) {
            connection.close();
        }
        databases.clear();
    }

    public final SQLiteDatabase database(JSONObject args) throws IOException, JSONException {
        // An id never issued, or already closed, throws here instead of returning null.
        SQLiteDatabase connection = databases.get(args.getInt("id"));
        if (connection == null) {
            throw new IOException("存储已关闭");
        }
        return connection;
    }

    public final Object file(JSONObject args) throws IOException, JSONException {
        // Every fs operation first confines the path to root, and rename and copy confine their
        // target too.
        File file = path(args.getString("path"));
        switch (args.getString("op")) {
            case "exists":
                return file.exists();
            case "stat":
                if (!file.exists()) {
                    throw new IOException("文件不存在");
                }
                // mtimeMs is milliseconds since the epoch, from lastModified; file is false for
                // directories.
                return new JSONObject().put("size", file.length())
                        .put("mtimeMs", file.lastModified())
                        .put("file", file.isFile());
            case "list": {
                // list gives null for a missing path or a plain file, and that becomes an empty
                // array.
                String[] values = file.list();
                return new JSONArray(Arrays.asList(values == null ? new String[0] : values));
            }
            case "read":
                // Files over 48 MiB (50,331,648 bytes) are refused before reading, which bounds
                // memory for the byte array and its Base64 text, about a third larger.
                if (file.length() > 48L * 1024L * 1024L) {
                    throw new IOException("本地文件过大");
                }
                return Base64.encodeToString(Files.readAllBytes(file.toPath()), Base64.NO_WRAP);
            case "write":
                // Creates the file or replaces its contents, but the parent directory must already
                // exist; data arrives as Base64.
                Files.write(file.toPath(), Base64.decode(args.getString("data"), Base64.DEFAULT));
                return null;
            case "mkdir":
                if (!file.isDirectory() && !file.mkdirs()) {
                    throw new IOException("目录无法创建");
                }
                return null;
            case "delete":
                // Only regular files are deleted; directories and missing paths throw.
                if (!file.isFile() || !file.delete()) {
                    throw new IOException("文件删除失败");
                }
                return null;
            case "rename":
                // REPLACE_EXISTING lets rename and copy overwrite an existing target.
                Files.move(
                        file.toPath(),
                        path(args.getString("target")).toPath(),
                        StandardCopyOption.REPLACE_EXISTING
                );
                return null;
            case "copy":
                Files.copy(
                        file.toPath(),
                        path(args.getString("target")).toPath(),
                        StandardCopyOption.REPLACE_EXISTING
                );
                return null;
            case "statfs": {
                // Reports block counts for the volume holding root, whatever path was passed,
                // though that path was still checked by path.
                StatFs stat = new StatFs(root.getPath());
                return new JSONObject().put("bsize", stat.getBlockSizeLong())
                        .put("blocks", stat.getBlockCountLong())
                        .put("bfree", stat.getFreeBlocksLong())
                        .put("bavail", stat.getAvailableBlocksLong());
            }
            default:
                throw new IOException("Unsupported file operation");
        }
    }

    // Maps a "/store" path into the root folder and rejects anything resolving outside it.
    public final File path(String raw) throws IOException {
        // /store/a/b maps to a/b, /store maps to root itself, and any other string is joined under
        // root as it is.
        String relative = raw.startsWith("/store/")
                ? raw.substring("/store/".length())
                : raw.equals("/store") ? "" : raw;
        File target = new File(root, relative).getCanonicalFile();
        // The appended separator keeps a sibling such as commodity-exchange2 from passing the
        // prefix test; a target that climbs out through .. or a symlink fails and throws.
        if (target.equals(root) || target.getPath().startsWith(root.getPath() + File.separator)) {
            return target;
        }
        throw new IOException("本地路径越界");
    }

    // Splits a SQL script on semicolons, skipping comments, semicolons inside quotes and those
    // inside a CREATE TRIGGER body before its END.
    public static List<String> statements(String sql) {
        List<String> result = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        // Holds the open quote character, or 0 when outside quotes.
        char quote = 0;
        boolean line = false;
        boolean block = false;
        for (int i = 0; i < sql.length(); i++) {
            char c = sql.charAt(i);
            // 0 stands for past the end, so a trailing - or / never starts a comment.
            char next = i + 1 < sql.length() ? sql.charAt(i + 1) : 0;
            // The newline that ends a line comment falls through and is kept as ordinary text.
            if (line) {
                if (c != '\n') {
                    continue;
                }
                line = false;
            }
            if (block) {
                // i++ also skips the closing slash; a block comment that never closes drops the
                // rest of the script.
                if (c == '*' && next == '/') {
                    block = false;
                    i++;
                }
                continue;
            }
            if (quote == 0 && c == '-' && next == '-') {
                line = true;
                i++;
                continue;
            }
            if (quote == 0 && c == '/' && next == '*') {
                block = true;
                i++;
                continue;
            }
            // Inside quotes every character is copied, ; and comment markers included; a doubled
            // quote as in 'it''s' is an escaped quote and keeps the string open.
            if (quote != 0) {
                current.append(c);
                if (c == quote) {
                    if (next == quote) {
                        current.append(next);
                        i++;
                    } else {
                        quote = 0;
                    }
                }
                continue;
            }
            if (c == '\'' || c == '"' || c == '`') {
                quote = c;
                current.append(c);
            } else if (c == ';' && !insideTrigger(current.toString())) {
                // Semicolons are not copied, and blank pieces, as from ;; or a trailing ;, are
                // dropped.
                if (!current.toString().trim().isEmpty()) {
                    result.add(current.toString());
                }
                current.setLength(0);
            } else {
                current.append(c);
            }
        }
        // A last statement with no closing semicolon is still kept.
        if (!current.toString().trim().isEmpty()) {
            result.add(current.toString());
        }
        return result;
    }

    // True while the text is a CREATE [TEMP|TEMPORARY] TRIGGER whose last word is not yet END.
    private static boolean insideTrigger(String text) {
        // Splitting empty text gives one empty word, so words[0] is always present.
        String[] words = text.trim().toUpperCase(Locale.ROOT).split("\\s+");
        // Text not starting with CREATE sets at past the end, so the result is false.
        int at = words[0].equals("CREATE") ? 1 : words.length;
        if (at < words.length && (words[at].equals("TEMP") || words[at].equals("TEMPORARY"))) {
            at++;
        }
        // For example, CREATE TRIGGER t AFTER INSERT ON x BEGIN INSERT INTO y VALUES(1) counts as
        // inside, while the same text ending in END does not.
        return at < words.length && words[at].equals("TRIGGER")
                && !words[words.length - 1].equals("END");
    }
}
