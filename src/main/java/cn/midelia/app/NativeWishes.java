/*
 * Keeps one account's list of submitted character wishes, their replies and unread count, syncing
 * it with the server through the transport and persisting it through the cache. account() switches
 * the owner, restores cached state asynchronously, then asks the server for a summary. load,
 * submit, delete, seen and summary all go through dispatch, which allows one Flight at a time,
 * tagged with generation and owner, so replies that arrive after an account switch or close are
 * dropped. Accepted replies update fields, bump revision, then save() and publish() to listeners.
 */
package cn.midelia.app;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeWishes {
    /**
     * Storage per owner: load hands back a state object or an error through Loaded, save persists
     * the latest state.
     */
    interface Cache {
        interface Loaded { void complete(JSONObject state, String error); }
        void load(long owner, Loaded done);
        void save(long owner, JSONObject state);
        void close();
    }
    /**
     * elapsed drives the throttles (3 s retry backoff, 30 s freshness); wallTime drives the day
     * stamp and the server's nextAllowedAt deadline.
     */
    interface Clock { long elapsed(); long wallTime(); }
    /**
     * One validated history row, rebuilt into a canonical json that save() writes back to the
     * cache.
     */
    static final class Item {
        final long id;
        final long created;
        final String name;
        final String reply;
        final long version;
        final long read;
        final JSONObject json;
        final String signature;
        Item(JSONObject source) throws Exception {
            id = number(source.get("id"), 1);
            created = number(source.get("created"), 1);
            name = source.getString("name");
            // isNull is also true for a missing key, so a reply that is absent or null becomes an
            // empty string.
            reply = !source.isNull("reply") ? source.optString("reply", "") : "";
            version = number(source.get("replyVersion"), 0);
            read = number(source.get("readVersion"), 0);
            // Rejects, for example, replyVersion 2 with readVersion 3, or replyVersion 1 with an
            // empty reply; a row with no reply must have version 0.
            if (name.isEmpty() || name.length() > 60 || reply.length() > 500
                || read > version || version > 0 && reply.isEmpty()) {
                throw new IllegalArgumentException("wish item");
            }
            json = new JSONObject().put("id", id).put("created", created)
                .put("name", name).put("reply", reply).put("replyVersion", version)
                .put("readVersion", read);
            signature = json.toString();
        }
    }

    interface Listener { void changed(); }
    interface Done { void complete(boolean ok, String message); }

    private interface Reply { void complete(JSONObject response, String error); }

    /**
     * The single outstanding request; replied makes sure its callback runs at most once, and token
     * is what cancel() passes to the transport.
     */
    private static final class Flight {
        final long generation, owner;
        final String kind;
        String token;
        boolean replied;
        Flight(long generation, long owner, String kind) {
            this.generation = generation; this.owner = owner; this.kind = kind;
        }
    }

    private final Cache cache;
    private final NativeAccountTransport transport;
    private final Clock clock;
    private final Set<Listener> listeners = new LinkedHashSet<>();
    private final LinkedHashMap<Long, Item> items = new LinkedHashMap<>();
    private Flight flight;
    /**
     * generation invalidates flights and restores on account change or close; revision invalidates
     * a cache restore once content changes; next is the cursor for older rows (0 means none);
     * summaryAt and listAt hold elapsed times, -1 meaning never.
     */
    private long generation, revision, owner, next, unread, summaryAt = -1, listAt = -1;
    /**
     * retryAfter is an elapsed-time deadline set after a failed request; nextAllowedAt is a
     * wall-clock time from the server, 0 when none was given.
     */
    private long retryAfter, nextAllowedAt;
    private boolean loaded, verified, summaryWanted, restoring, closed, submitted;
    private String draft = "", error = "", submittedDay = "";

    // Integer field capped at the largest value a JSON number holds exactly.
    static long number(Object value, long minimum) {
        return NativePointsData.integer(value, minimum, 9007199254740991L);
    }

    NativeWishes(Cache cache, NativeAccountTransport transport, Clock clock) {
        this.cache = cache;
        this.transport = transport;
        this.clock = clock;
    }

    boolean busy() { return restoring || flight != null; }
    String draft() { return draft; }
    String error() { return error; }
    /**
     * A copy, in descending id order, so callers cannot change the map.
     */
    List<Item> items() { return new ArrayList<>(items.values()); }
    boolean loaded() { return loaded; }
    boolean more() { return next > 0; }
    long owner() { return owner; }
    long unread() { return unread; }
    boolean verified() { return verified; }
    /**
     * A server deadline takes priority: with nextAllowedAt 1000 and wallTime 999 it is true.
     * Without one, it falls back to the submitted flag plus the day recorded by the last list or
     * submit.
     */
    boolean submitted() {
        return nextAllowedAt > 0 ? clock.wallTime() < nextAllowedAt
            : submitted && submittedDay.equals(NativePointsData.day(clock.wallTime()));
    }
    /**
     * Shows the deadline as month, day, hour and minute when it is still ahead, otherwise a
     * generic limit message.
     */
    String submissionHint() {
        return nextAllowedAt > clock.wallTime()
            ? "已提交建议，" + new SimpleDateFormat("MM月dd日 HH:mm", Locale.CHINA)
            .format(new Date(nextAllowedAt)) + " 后可再提交" : "已提交建议，每3天限1条";
    }
    /**
     * A missing key yields 0, which submitted() reads as no server deadline.
     */
    private long allowed(JSONObject state) {
        return state.has("nextAllowedAt")
            ? number(state.opt("nextAllowedAt"), 0) : 0;
    }

    private void publish() {
        if (closed) return;
        // Iterates a copy so a listener may unobserve itself during changed().
        for (Listener listener : new ArrayList<>(listeners)) listener.changed();
    }
    void observe(Listener listener) { if (!closed) listeners.add(listener); }
    void unobserve(Listener listener) { listeners.remove(listener); }
    /**
     * A reply counts only if it belongs to the active flight, owner and generation have not moved,
     * the account is still verified, and it was not already handled.
     */
    private boolean current(Flight candidate) {
        return !closed && flight == candidate && owner == candidate.owner
            && generation == candidate.generation && verified && !candidate.replied;
    }

    /**
     * Rejects negative or oversized owners and a verified owner 0. Any real change bumps
     * generation and cancels the flight, but only an owner change wipes the held data and bumps
     * revision.
     */
    void account(long nextOwner, boolean nextVerified) {
        if (closed) return;
        if (nextOwner < 0 || nextOwner > 9007199254740991L
            || nextOwner == 0 && nextVerified) {
            throw new IllegalArgumentException("wish owner");
        }
        if (owner == nextOwner && verified == nextVerified) return;
        boolean changed = owner != nextOwner;
        generation++;
        cancel();
        owner = nextOwner;
        verified = nextVerified;
        retryAfter = 0;
        if (changed) {
            items.clear();
            loaded = false;
            submitted = false;
            nextAllowedAt = 0;
            next = 0;
            unread = 0;
            error = "";
            draft = "";
            submittedDay = "";
            summaryAt = listAt = -1;
            revision++;
        }
        // Owner 0 means no account: nothing is restored or fetched.
        if (nextOwner <= 0) {
            restoring = false;
            publish();
            return;
        }
        long localGeneration = generation, localRevision = revision;
        // Also reloads when a restore was still pending, because the generation bump above makes
        // that earlier callback return without clearing restoring.
        if (changed || restoring) {
            restoring = true;
            cache.load(nextOwner, (state, cacheError) -> {
                // Drops the result if the account changed or any save-worthy change happened since
                // the load began.
                if (closed || owner != nextOwner || generation != localGeneration
                    || revision != localRevision) return;
                restoring = false;
                if (state != null) {
                    try {
                        // A cache written for another owner is refused; the catch then sets a
                        // user-facing error while the in-memory state stays as it is.
                        if (number(state.get("owner"), 1) != nextOwner) {
                            throw new IllegalArgumentException("owner");
                        }
                        draft = state.optString("draft", "");
                        if (draft.length() > 60) draft = "";
                        // A full "state" exists only if the list had been loaded when saved;
                        // otherwise just the unread count is restored.
                        if (state.has("state")) {
                            apply(state.getJSONObject("state"), false);
                            submittedDay = state.optString("day", "");
                            loaded = true;
                        } else {
                            unread = number(state.get("unread"), 0);
                        }
                    } catch (Exception ignored) {
                        error = "建议缓存暂不可读，原记录已保留";
                    }
                }
                publish();
                summary();
            });
        }
        // Publishes at once so the UI sees restoring; summary() returns early while restoring, so
        // the call in the callback is the one that fetches.
        publish();
        summary();
    }

    void draft(String value) {
        // Input is ignored during a restore, since the callback would replace the draft with the
        // cached one anyway.
        if (closed || owner <= 0 || restoring || value == null
            || value.length() > 60 || value.equals(draft)) return;
        draft = value;
        save();
    }

    void summary() {
        if (closed || owner <= 0 || !verified || restoring) return;
        // A busy flight defers the summary: dispatch reruns it after the current reply.
        if (flight != null) { summaryWanted = true; return; }
        if (clock.elapsed() < retryAfter
            || summaryAt >= 0 && clock.elapsed() - summaryAt < 30_000) return;
        dispatch("summary", "/api/character-wishes?summary=1", "GET", null, (response, failure) -> {
            // Failure backoff is already set by dispatch.
            if (failure != null) return;
            try {
                long nextUnread = number(response.get("unread"), 0);
                summaryAt = clock.elapsed();
                if (unread != nextUnread) {
                    unread = nextUnread;
                    save();
                    publish();
                }
            } catch (Exception ignored) {}
        });
    }

    /**
     * older fetches the page below the cursor next; force skips the 30 s freshness check for the
     * first page.
     */
    void load(boolean older, boolean force) {
        if (closed || owner <= 0 || !verified || restoring || flight != null
            || clock.elapsed() < retryAfter || older && next == 0) return;
        if (!older && !force && loaded && listAt >= 0
            && clock.elapsed() - listAt < 30_000) return;
        long request = older ? next : 0;
        dispatch("list", "/api/character-wishes" + (older ? "?before=" + request : ""),
            "GET", null, (response, failure) -> {
                if (failure != null) {
                    // Items already held are kept; only the message differs depending on whether
                    // anything was loaded.
                    error = loaded ? "暂未更新，保留上次建议" : "建议暂未读取，请重试";
                    publish();
                    return;
                }
                try {
                    apply(response, older);
                    loaded = true;
                    summaryAt = listAt = clock.elapsed();
                    // Records today so submitted() can use the day fallback when no server
                    // deadline exists.
                    submittedDay = NativePointsData.day(clock.wallTime());
                    error = "";
                    revision++;
                    save();
                    publish();
                } catch (Exception ignored) {
                    error = "建议回复不完整，已有内容已保留";
                    publish();
                }
            });
    }

    /**
     * Validates the whole response before changing any field, so a malformed reply throws and
     * leaves the held list untouched.
     */
    private void apply(JSONObject response, boolean older) throws Exception {
        Object submission = response.get("submitted");
        if (!(submission instanceof Boolean)) throw new IllegalArgumentException("submitted");
        long incomingUnread = number(response.get("unread"), 0);
        // A null next means no older rows remain.
        long incomingNext = response.isNull("next") ? 0 : number(response.get("next"), 1);
        JSONArray incoming = response.getJSONArray("items");
        if (incoming.length() > 500) throw new IllegalArgumentException("large history");
        LinkedHashMap<Long, Item> parsed = new LinkedHashMap<>();
        // Ids must be strictly descending: 9, 7, 7 fails at the second 7.
        long previous = Long.MAX_VALUE;
        for (int index = 0; index < incoming.length(); index++) {
            Item item = new Item(incoming.getJSONObject(index));
            if (item.id >= previous || parsed.put(item.id, item) != null) {
                throw new IllegalArgumentException("row order");
            }
            previous = item.id;
        }
        // The cursor must equal the last id of a non-empty page: rows 9, 8, 7 with next 7 pass,
        // next 5 fails.
        if (incomingNext > 0 && (parsed.isEmpty() || incomingNext != previous)) {
            throw new IllegalArgumentException("cursor");
        }
        LinkedHashMap<Long, Item> merged = new LinkedHashMap<>();
        if (older) {
            // Appends the older page; rows repeated in it replace the held copies.
            merged.putAll(items);
            merged.putAll(parsed);
        } else {
            merged.putAll(parsed);
            // On a first-page refresh, keeps held rows below the new cursor: holding 10..1 and
            // receiving 12, 11, 10 with next 10 keeps 9..1, giving 12..1.
            if (incomingNext > 0) {
                for (Item item : items.values()) if (item.id < incomingNext) merged.put(item.id, item);
            }
        }
        ArrayList<Item> ordered = new ArrayList<>(merged.values());
        ordered.sort((left, right) -> Long.compare(right.id, left.id));
        if (ordered.size() > 500) throw new IllegalArgumentException("history limit");
        long nextAllowedAfter = allowed(response), previousNext = next;
        // When older rows were kept, the previous cursor stays, so paging resumes below the oldest
        // kept row instead of refetching them.
        boolean retainedOlder = !older && merged.size() > parsed.size();
        items.clear();
        for (Item item : ordered) items.put(item.id, item);
        unread = incomingUnread;
        submitted = (Boolean) submission;
        nextAllowedAt = nextAllowedAfter;
        next = retainedOlder ? previousNext : incomingNext;
    }

    void submit(Done done) {
        // Uses the trimmed draft; readyMutation requires a loaded list, so the limit check below
        // reflects server state.
        String value = draft.trim();
        if (!readyMutation(done)) return;
        if (submitted()) {
            done.complete(false, submissionHint());
            return;
        }
        if (value.isEmpty() || value.length() > 60
            || value.matches("(?s).*[\\x00-\\x1f\\x7f].*")) {
            done.complete(false, "请填写角色名称，最多60个字符");
            return;
        }
        try {
            dispatch("submit", "/api/character-wishes", "POST",
                new JSONObject().put("name", value), (response, failure) -> {
                    if (failure != null || response == null || !Boolean.TRUE.equals(response.opt("ok"))) {
                        // The outcome is unknown, so listAt is reset to let the next load refresh
                        // without waiting 30 s.
                        listAt = -1;
                        done.complete(false, "提交结果尚未确认，请重新读取建议记录");
                        return;
                    }
                    draft = "";
                    submitted = true;
                    nextAllowedAt = allowed(response);
                    submittedDay = NativePointsData.day(clock.wallTime());
                    listAt = -1;
                    revision++;
                    save();
                    publish();
                    done.complete(true, "建议已收到，感谢反馈");
                    // dispatch cleared flight before calling this callback, so the forced refresh
                    // is not blocked.
                    load(false, true);
                });
        } catch (JSONException error) { throw new IllegalStateException(error); }
    }

    void delete(long id, Done done) {
        if (!readyMutation(done)) return;
        // Only rows in the held list can be deleted.
        if (!items.containsKey(id)) {
            done.complete(false, "这条建议已不在当前记录中");
            return;
        }
        try {
            dispatch("delete", "/api/character-wishes", "POST",
                new JSONObject().put("action", "delete").put("id", id), (response, failure) -> {
                    if (failure != null) {
                        done.complete(false, "删除结果尚未确认，请重新读取记录");
                        return;
                    }
                    try {
                        // Removes the row only after ok is true and unread parses.
                        if (!Boolean.TRUE.equals(response.opt("ok"))) throw new IllegalArgumentException();
                        long nextUnread = number(response.get("unread"), 0);
                        items.remove(id);
                        unread = nextUnread;
                        revision++;
                        save();
                        publish();
                        done.complete(true, "建议已删除");
                    } catch (Exception ignored) {
                        done.complete(false, "删除回复尚未核实，原记录已保留");
                    }
                });
        } catch (JSONException error) { throw new IllegalStateException(error); }
    }

    /**
     * versions maps ids to the reply version the caller displayed; only rows whose reply is still
     * that version and unread are sent, at most 20 per request. While busy the call is dropped,
     * not queued.
     */
    void seen(Map<Long, Long> versions) {
        if (closed || !verified || owner <= 0 || flight != null
            || clock.elapsed() < retryAfter || versions.isEmpty()) return;
        LinkedHashMap<Long, Long> applied = new LinkedHashMap<>();
        JSONArray read = new JSONArray();
        try {
            for (Map.Entry<Long, Long> request : versions.entrySet()) {
                Item item = items.get(request.getKey());
                if (item == null || item.version != request.getValue()
                    || item.version <= item.read) continue;
                applied.put(item.id, item.version);
                read.put(new JSONObject().put("id", item.id).put("version", item.version));
                if (read.length() == 20) break;
            }
            if (read.length() == 0) return;
            dispatch("read", "/api/character-wishes", "POST",
                new JSONObject().put("action", "read").put("items", read), (response, failure) -> {
                    if (failure != null) return;
                    try {
                        if (!Boolean.TRUE.equals(response.opt("ok"))) return;
                        long nextUnread = number(response.get("unread"), 0);
                        for (Map.Entry<Long, Long> request : applied.entrySet()) {
                            Item item = items.get(request.getKey());
                            if (item != null && item.version == request.getValue()) {
                                // Rebuilds the row with readVersion set, but only if its reply
                                // version did not change while the request was out.
                                items.put(item.id, new Item(new JSONObject(item.json.toString())
                                    .put("readVersion", item.version)));
                            }
                        }
                        unread = nextUnread;
                        revision++;
                        save();
                        publish();
                    } catch (Exception ignored) {}
                });
        } catch (JSONException error) { throw new IllegalStateException(error); }
    }

    /**
     * Reports why a mutation cannot start through done and returns false.
     */
    private boolean readyMutation(Done done) {
        if (closed || owner <= 0 || !verified || !loaded) {
            done.complete(false, "请先联网核对账号和建议记录");
            return false;
        }
        if (flight != null || clock.elapsed() < retryAfter) {
            done.complete(false, "正在核对建议记录，请稍后重试");
            return false;
        }
        return true;
    }

    private void dispatch(String kind, String path, String method, JSONObject body, Reply done) {
        // flight is set before the request so reentrant calls see busy, and publish lets the UI
        // show it.
        Flight current = new Flight(generation, owner, kind);
        flight = current;
        publish();
        try {
            String token = transport.request(path, method, body, (response, failure) -> {
                if (!current(current)) return;
                current.replied = true;
                flight = null;
                // A failure starts a 3 s backoff; success clears it.
                retryAfter = failure != null ? clock.elapsed() + 3_000 : 0;
                done.complete(response, failure);
                publish();
                if (summaryWanted) { summaryWanted = false; summary(); }
            });
            // The token is kept only if the request did not already reply synchronously.
            if (current(current)) current.token = token;
        } catch (RuntimeException ignored) {
            if (current(current)) {
                current.replied = true;
                flight = null;
                retryAfter = clock.elapsed() + 3_000;
                done.complete(null, "unavailable");
                publish();
            }
        }
    }

    private void save() {
        if (closed || owner <= 0) return;
        try {
            // Version 1 matches what the cache accepts on load; the top-level unread is what a
            // restore without a full state uses.
            JSONObject state = new JSONObject().put("version", 1).put("owner", owner)
                .put("draft", draft).put("day", submittedDay).put("unread", unread);
            if (loaded) {
                JSONArray rows = new JSONArray();
                for (Item item : items.values()) rows.put(item.json);
                state.put("state", new JSONObject().put("items", rows).put("unread", unread)
                    .put("submitted", submitted).put("nextAllowedAt", nextAllowedAt)
                    .put("next", next == 0 ? JSONObject.NULL : next));
            }
            cache.save(owner, state);
        } catch (JSONException error) { throw new IllegalStateException(error); }
    }

    private void cancel() {
        if (flight != null && flight.token != null) transport.cancel(flight.token);
        flight = null;
        summaryWanted = false;
    }

    void close() {
        if (closed) return;
        closed = true;
        // Bumping generation makes any late reply or restore fail its checks; repeated calls do
        // nothing.
        generation++;
        cancel();
        listeners.clear();
        cache.close();
    }
}
