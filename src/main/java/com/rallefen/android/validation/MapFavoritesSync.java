/*
 * Keeps a signed-in account's map favorites in a per-account SharedPreferences cache and
 * reconciles that cache with the server; signed-out users keep using the building card's local
 * list. Each edit takes effect locally at once and is also queued as keyed add, remove and order
 * operations. A sync runs a session read, a GET and a PUT one after another on a single worker
 * thread, and hands each result back through a main-thread handler. The busy flag keeps a single
 * chain in flight. The epoch counter, bumped by bind and close, makes results for an older account
 * or a closed instance be ignored.
 */
package com.rallefen.android.validation;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MapFavoritesSync {
    final MainActivity activity;
    final SharedPreferences storage;
    /**
     * Worker results are posted here, so the fields below are read and changed only on the main
     * thread.
     */
    final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so the session read, fetch and push of one chain run strictly in order.
     */
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Set only by close and never cleared; it stops resume, tick and sync from doing anything.
     */
    boolean closed;
    boolean foreground;
    /**
     * Stays true from sync until the chain ends; each terminal path in the apply methods clears
     * it.
     */
    boolean busy;
    /**
     * Captured as a token when work starts; a mismatch on return marks the result as stale.
     */
    int epoch;
    /**
     * An empty string means signed out, which routes read and save to the local favorites.
     */
    String owner = "";
    /**
     * The last message shown to the user; it is cleared on an account switch and after a
     * successful fetch or push.
     */
    String status = "";

    public MapFavoritesSync(MainActivity activity) {
        this(activity, activity.getSharedPreferences("map-account-favorites-v1", Activity.MODE_PRIVATE));
    }

    public MapFavoritesSync(MainActivity activity, SharedPreferences preferences) {
        this.activity = activity;
        storage = preferences;
        // The api is captured once here, while session looks up activity.connected.api on every
        // read.
        ApiClient api = activity.connected.api;
        transport = new Transport() {
            public JSONObject request(String method, JSONObject payload, String expectedAccountId) throws IOException, JSONException {
                try {
                    return api.accountRequest(
                        "/api/aoe/map-account-favorites", method, payload, expectedAccountId
                    );
                } catch (ApiClient.Failure failure) {
                    // A refusal at the limit becomes Limit with the server's list, so the batch is dropped, not resent.
                    if (!failure.code.equals("favorite_limit")) throw failure;
                    throw new Limit(api.accountRequest("/api/aoe/map-account-favorites", "GET", null, expectedAccountId));
                }
            }
        };
        session = new Session() {
            public JSONObject read() throws Exception {
                return activity.connected.api.accountRequest("/api/aoe/auth/session", "GET", null, "");
            }
        };
    }

    public interface Transport {
        JSONObject request(String method, JSONObject payload, String expectedAccountId) throws IOException, JSONException;
    }

    public interface Session {
        JSONObject read() throws Exception;
    }

    /**
     * These fields are not final, so another implementation can be assigned after construction.
     */
    Transport transport;
    Session session;

    /**
     * Removing the tick before posting it keeps repeated resumes from starting a second 15-second
     * loop.
     */
    public final void resume() {
        if (closed) {
            return;
        }
        foreground = true;
        ui.removeCallbacks(tick);
        ui.post(tick);
    }

    public final void pause() {
        foreground = false;
        ui.removeCallbacks(tick);
    }

    public final void close() {
        // Bumping epoch makes any result already posted be dropped; shutdownNow stops the worker
        // from taking new tasks.
        closed = true;
        epoch++;
        pause();
        worker.shutdownNow();
    }

    /** Signed-out users read the local favorites; signed-in users read the per-account cache. */
    public final Set<String> read() {
        return owner.isEmpty()
            ? activity.buildingCard.localFavorites()
            : new LinkedHashSet<>(ids(cache().optJSONArray("ids")));
    }

    /** Saves the new list locally and queues the operations that lead there from the current list. */
    public final boolean save(Collection<String> nextIds) {
        // When signed out, nothing is queued for the server.
        if (owner.isEmpty()) {
            return activity.buildingCard.saveLocalFavorites(nextIds);
        }
        try {
            // Passing the list through ids() drops invalid ids and duplicates and keeps only the
            // first 10.
            ArrayList<String> next = ids(new JSONArray(nextIds));
            ArrayList<String> old = new ArrayList<>(read());
            JSONObject body = cache();
            JSONArray pending = body.optJSONArray("pending");
            if (pending == null) {
                pending = new JSONArray();
            }
            // For example, old [a,b] and next [b,c] queue remove a, add c, then order [b,c]; a
            // pure reorder queues only the order operation.
            for (String id : old) {
                if (!next.contains(id)) {
                    pending.put(op("remove", id, null));
                }
            }
            for (String id : next) {
                if (!old.contains(id)) {
                    pending.put(op("add", id, null));
                }
            }
            if (!next.equals(old)) {
                pending.put(op("order", "", next));
            }
            // The cap is checked after the new operations are appended, so an edit that would push
            // the queue past 100 is refused and the cache is left unchanged.
            if (pending.length() > 100) {
                notice("收藏尚未同步，请连接网络后再试。");
                return false;
            }
            body.put("ids", new JSONArray(next)).put("pending", pending);
            if (!put(body)) {
                notice("收藏未能保存，请检查存储空间。");
                return false;
            }
            // The UI refreshes first; sync then does nothing if a chain is already busy, and the
            // queued operations wait for the next round.
            changed();
            sync();
            return true;
        } catch (Exception error) {
            notice("收藏未能保存，请重试。");
            return false;
        }
    }

    /** Switches to another account; the first signed-in account also claims the local favorites once. */
    public final void bind(String nextOwner) {
        String next = nextOwner == null ? "" : nextOwner;
        if (next.equals(owner)) {
            return;
        }
        // The epoch bump makes results in flight for the previous account stale, and
        // applyPushResult then skips its cache update.
        epoch++;
        owner = next;
        status = "";
        // The legacy-claimed marker is shared by all accounts, so local favorites are merged into
        // just one account. The marker is written only if the cache write succeeded.
        if (!owner.isEmpty() && !storage.contains("legacy-claimed")) {
            try {
                JSONObject current = cache();
                ArrayList<String> merged = ids(current.optJSONArray("ids"));
                JSONArray pending = current.optJSONArray("pending");
                if (pending == null) {
                    pending = new JSONArray();
                }
                for (String id : activity.buildingCard.localFavorites()) {
                    // The merge keeps the 10-id limit and queues an add for each id it brings in,
                    // so the server learns about them on the next push.
                    if (!merged.contains(id) && merged.size() < 10) {
                        merged.add(id);
                        pending.put(op("add", id, null));
                    }
                }
                current.put("ids", new JSONArray(merged)).put("pending", pending);
                if (put(current)) {
                    storage.edit().putString("legacy-claimed", owner).commit();
                }
            } catch (Exception ignored) {
            }
        }
        changed();
    }

    final Runnable tick = new Runnable() {
        public void run() {
            // Returning without reposting ends the loop until resume posts the tick again.
            if (!foreground || closed) {
                return;
            }
            sync();
            ui.postDelayed(this, 15_000);
        }
    };

    public final void sync() {
        // Nothing starts while another chain holds busy, after close, or in the background.
        if (closed || busy || !foreground) {
            return;
        }
        busy = true;
        final int token = epoch;
        worker.execute(() -> readSessionOnWorker(token));
    }

    private void readSessionOnWorker(int token) {
        Exception failure = null;
        JSONObject data = null;
        try {
            data = session.read();
        } catch (Exception error) {
            failure = error;
        }
        final Exception sessionError = failure;
        final JSONObject sessionData = data;
        ui.post(() -> applySyncResult(token, sessionError, sessionData));
    }

    private void applySyncResult(int token, Exception sessionError, JSONObject sessionData) {
        // Results from a closed sync or an older epoch are dropped.
        if (closed || token != epoch) {
            busy = false;
            return;
        }
        if (sessionError != null) {
            busy = false;
            return;
        }
        // The account id is used only when the session reports authenticated with a user object;
        // anything else binds to signed out.
        String expected = sessionData.optBoolean("authenticated") && sessionData.optJSONObject("user") != null
            ? sessionData.optJSONObject("user").optString("id") : "";
        // bind may bump epoch, so fetch gets the current epoch rather than the token this chain
        // started with.
        bind(expected);
        if (owner.isEmpty()) {
            busy = false;
            return;
        }
        // busy stays true through the fetch and any push.
        fetch(epoch, owner);
    }

    public final void fetch(final int token, final String expected) {
        worker.execute(() -> fetchOnWorker(expected, token));
    }

    private void fetchOnWorker(String expected, int token) {
        Exception failure = null;
        JSONObject data = null;
        try {
            data = transport.request("GET", null, expected);
        } catch (Exception error) {
            failure = error;
        }
        final Exception requestError = failure;
        final JSONObject requestData = data;
        ui.post(() -> applyFetchResult(token, expected, requestError, requestData));
    }

    private void applyFetchResult(int token, String expected, Exception requestError, JSONObject requestData) {
        if (closed || token != epoch || !expected.equals(owner)) {
            busy = false;
            return;
        }
        if (requestError != null) {
            failed(requestError);
            busy = false;
            return;
        }
        try {
            JSONObject current = cache();
            JSONArray pending = current.optJSONArray("pending");
            if (pending == null) {
                pending = new JSONArray();
            }
            ArrayList<String> before = new ArrayList<>(read());
            // The server ids with the pending operations replayed on top give the list the user
            // expects until the push is acknowledged.
            ArrayList<String> merged = apply(ids(requestData.optJSONArray("ids")), pending);
            current.put("ids", new JSONArray(merged)).put("revision", requestData.optInt("revision"));
            if (!put(current)) {
                throw new IllegalStateException("local storage");
            }
            if (!before.equals(merged)) {
                changed();
            }
            // With nothing queued, the chain ends here without a PUT.
            if (pending.length() == 0) {
                status = "";
                busy = false;
            } else {
                // The operations are copied by re-parsing their text, so the batch sent is a fixed
                // snapshot even if save appends to the queue meanwhile.
                push(token, expected, new JSONArray(pending.toString()));
            }
        } catch (Exception ignored) {
            busy = false;
            notice("收藏暂未同步，稍后重试。");
        }
    }

    public final void push(final int token, final String expected, final JSONArray operations) {
        worker.execute(() -> pushOnWorker(operations, expected, token));
    }

    private void pushOnWorker(JSONArray operations, String expected, int token) {
        Exception failure = null;
        JSONObject data = null;
        try {
            data = transport.request("PUT", new JSONObject().put("operations", operations), expected);
        } catch (Exception error) {
            failure = error;
        }
        final Exception requestError = failure;
        final JSONObject requestData = data;
        ui.post(() -> applyPushResult(token, expected, requestError, operations, requestData));
    }

    private void applyPushResult(
        int token, String expected, Exception requestError, JSONArray operations, JSONObject requestData
    ) {
        // busy is cleared first so the sync call further down can start a new chain.
        busy = false;
        if (closed || token != epoch || !expected.equals(owner)) {
            return;
        }
        if (requestError != null) {
            if (requestError instanceof Limit) {
                // The server rejected the batch; drop the sent operations and adopt the remote state.
                Limit limit = (Limit) requestError;
                try {
                    JSONObject current = cache();
                    HashSet<String> sent = new HashSet<>();
                    for (int index = 0; index < operations.length(); index++) {
                        // Every operation sent in the rejected batch is matched by its key, and
                        // all of them are dropped from the queue.
                        sent.add(operations.getJSONObject(index).optString("key"));
                    }
                    JSONArray pending = current.optJSONArray("pending");
                    JSONArray kept = new JSONArray();
                    if (pending != null) {
                        for (int index = 0; index < pending.length(); index++) {
                            if (!sent.contains(pending.getJSONObject(index).optString("key"))) {
                                kept.put(pending.getJSONObject(index));
                            }
                        }
                    }
                    // The cached ids become the server's list with only the unsent operations
                    // replayed on top.
                    current.put("pending", kept)
                        .put("ids", new JSONArray(apply(ids(limit.remote.optJSONArray("ids")), kept)))
                        .put("revision", limit.remote.optInt("revision"));
                    put(current);
                    changed();
                    notice("最多收藏 10 个。其他设备已有更新，请取消一个后重试。");
                } catch (Exception ignored) {
                }
            } else {
                failed(requestError);
            }
            return;
        }
        try {
            JSONObject current = cache();
            JSONArray pending = current.optJSONArray("pending");
            JSONArray kept = new JSONArray();
            // Only operations whose keys the server acknowledged leave the queue; the rest,
            // including any queued during the PUT, are kept.
            JSONArray acknowledged = requestData.optJSONArray("acknowledged");
            HashSet<String> done = new HashSet<>();
            if (acknowledged != null) {
                for (int index = 0; index < acknowledged.length(); index++) {
                    done.add(acknowledged.optString(index));
                }
            }
            if (pending != null) {
                for (int index = 0; index < pending.length(); index++) {
                    if (!done.contains(pending.getJSONObject(index).optString("key"))) {
                        kept.put(pending.getJSONObject(index));
                    }
                }
            }
            ArrayList<String> merged = apply(ids(requestData.optJSONArray("ids")), kept);
            ArrayList<String> before = new ArrayList<>(read());
            current.put("pending", kept).put("ids", new JSONArray(merged)).put("revision", requestData.optInt("revision"));
            if (!put(current)) {
                throw new IllegalStateException("local storage");
            }
            status = "";
            if (!before.equals(merged)) {
                changed();
            }
            // If operations remain, a full chain runs again, starting with the session read.
            if (kept.length() > 0) {
                sync();
            }
        } catch (Exception ignored) {
            notice("收藏暂未同步，稍后重试。");
        }
    }

    public final void failed(Exception error) {
        // A 401 or an account_changed code signs the user out locally. Queued operations stay in
        // that account's cache.
        if (error instanceof ApiClient.Failure && (((ApiClient.Failure) error).status == 401
            || ((ApiClient.Failure) error).code.startsWith("account_changed"))) {
            bind("");
        } else if (error instanceof ApiClient.Failure && ((ApiClient.Failure) error).code.equals("favorite_limit")) {
            notice("最多收藏 10 个。其他设备已有更新，请取消一个后重试。");
        } else {
            // Any other error keeps the local edits and only records a status; no notice is shown.
            status = "收藏暂未同步，已保存在本机。";
        }
    }

    public final void changed() {
        // The favorites view may be null, so it is refreshed only if present. The building card is
        // updated only while it is visible.
        if (activity.favorites != null) {
            activity.favorites.scheduleRefresh();
        }
        if (activity.buildingCard.visible) {
            activity.buildingCard.updateFavorite();
        }
    }

    public final void notice(String message) {
        // The status is always recorded, but the text is shown on the card only while it is
        // visible.
        status = message;
        if (activity.buildingCard.visible) {
            activity.buildingCard.feedback.setText(message);
            activity.buildingCard.feedback.setVisibility(View.VISIBLE);
            activity.buildingCard.requestLayout();
        }
    }

    public final String cacheKey() {
        // Each account has its own key in the same preferences file, so switching accounts never
        // mixes lists or queues.
        return "account:" + owner;
    }

    public final JSONObject cache() {
        try {
            // A missing entry or unparseable text gives a fresh empty cache: no ids, no pending
            // operations and revision 0.
            return new JSONObject(storage.getString(cacheKey(), empty().toString()));
        } catch (Exception error) {
            return empty();
        }
    }

    public final boolean put(JSONObject body) {
        // commit writes synchronously and returns whether the write succeeded; callers use that
        // result to decide what to do next.
        return storage.edit().putString(cacheKey(), body.toString()).commit();
    }

    public static JSONObject empty() {
        try {
            return new JSONObject().put("ids", new JSONArray()).put("pending", new JSONArray()).put("revision", 0);
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    /** Keeps at most 10 distinct ids of a valid form, in their original order. */
    public static ArrayList<String> ids(JSONArray source) {
        // The id must be 1 to 80 characters: a lowercase letter or digit, then lowercase letters,
        // digits, underscores or hyphens. For example, ["a","A","a","b"] gives [a,b].
        LinkedHashSet<String> result = new LinkedHashSet<>();
        if (source != null) {
            for (int index = 0; index < source.length() && result.size() < 10; index++) {
                String id = source.optString(index);
                if (id.matches("[a-z0-9][a-z0-9_-]{0,79}")) {
                    result.add(id);
                }
            }
        }
        return new ArrayList<>(result);
    }

    /** Replays the queued operations on top of the given ids. */
    public static ArrayList<String> apply(Collection<String> currentIds, JSONArray operations) {
        // A copy is modified, so the caller's collection is left unchanged. Entries that are not
        // objects and unknown operation types are skipped.
        ArrayList<String> result = new ArrayList<>(currentIds);
        for (int index = 0; index < operations.length(); index++) {
            JSONObject operation = operations.optJSONObject(index);
            if (operation == null) {
                continue;
            }
            String id = operation.optString("id");
            switch (operation.optString("type")) {
                case "add":
                    // An add is ignored if the id is already present or the list is full at 10.
                    if (!result.contains(id) && result.size() < 10) {
                        result.add(id);
                    }
                    break;
                case "remove":
                    result.remove(id);
                    break;
                case "order":
                    // The ordered ids are filtered to those still present, and any missing ones
                    // are appended in their current order. For example, current [a,b,c] with order
                    // [c,x,a] gives [c,a,b].
                    ArrayList<String> ordered = ids(operation.optJSONArray("ids"));
                    ordered.retainAll(result);
                    for (String value : result) {
                        if (!ordered.contains(value)) {
                            ordered.add(value);
                        }
                    }
                    result = ordered;
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    public static JSONObject op(String type, String id, Collection<String> ids) throws JSONException {
        // The random key identifies the operation in acknowledgements and in Limit handling. Order
        // operations carry the full id list; the others carry a single id.
        JSONObject operation = new JSONObject().put("key", UUID.randomUUID().toString()).put("type", type);
        return type.equals("order") ? operation.put("ids", new JSONArray(ids)) : operation.put("id", id);
    }

    /**
     * Holds the server's current favorites, fetched after a limit refusal, so the push result can
     * adopt them.
     */
    public static final class Limit extends IOException {
        final JSONObject remote;

        public Limit(JSONObject current) {
            super("favorite_limit");
            remote = current;
        }
    }
}
