/*
 * Holds the latest home notice, personal notice and payment switch read from three server paths,
 * each in its own slot, and tells listeners when a value changes. start loads stored notices
 * through Cache, then ensure requests all three paths. refreshNotices, retry and verifyPayment
 * request again, throttled at 30 seconds or 3 seconds. Each reply is matched to its request by a
 * per-slot serial, so replies that arrive after a newer read or after close are dropped. Notice
 * replies are normalized by notice and written back to the cache, while payment replies answer the
 * queued verifyPayment callbacks. No locking is used anywhere in the class.
 */
package cn.midelia.app;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

final class NativePublicState {
    static final String HOME = "/api/announcement", MINE = "/api/personal-notice", PAYMENT = "/api/payment/config";
    interface Listener { void changed(); }
    interface Verified { void complete(boolean available); }
    interface Clock { long elapsed(); }

    interface Cache {
        interface Loaded { void complete(JSONObject notices); }
        void load(Loaded loaded);
        void save(JSONObject notices);
        void close();
    }

    interface Transport {
        interface Reply { void complete(JSONObject body, String error); }
        String read(String path, Reply reply);
        void cancel(String token);
        void close();
    }

    /**
     * attempt and success are Clock readings, with -1 meaning never. serial counts reads so a
     * reply can tell whether it is still the latest one. token is the transport's handle for the
     * pending read, kept so close can cancel it.
     */
    private static final class Slot {
        JSONObject value;
        long attempt = -1, success = -1, serial;
        boolean busy;
        String token;
    }

    private final Transport network;
    private final Cache cache;
    private final Clock clock;
    private final LinkedHashMap<String, Slot> slots = new LinkedHashMap<>();
    private final Set<Listener> listeners = new LinkedHashSet<>();
    private final List<Verified> paymentChecks = new ArrayList<>();
    private boolean started, closed;

    NativePublicState(Transport network, Cache cache, Clock clock) {
        this.network = network; this.cache = cache; this.clock = clock;
        // Every path constant gets a slot here, so slots.get never returns null for them. The
        // insertion order HOME, MINE, PAYMENT is the order that ensure and retry use.
        for (String path : Arrays.asList(HOME, MINE, PAYMENT)) slots.put(path, new Slot());
    }

    void observe(Listener listener) { listeners.add(listener); }
    void unobserve(Listener listener) { listeners.remove(listener); }

    void start() {
        if (closed || started) return;
        started = true;
        // Stored data fills only slots that are still empty, so a network reply that arrived first
        // is kept. A stored entry that notice rejects is skipped silently.
        cache.load(notices -> {
            if (closed || notices == null) return;
            boolean changed = false;
            for (String path : Arrays.asList(HOME, MINE)) {
                Slot slot = slots.get(path);
                if (slot.value != null) continue;
                JSONObject stored = notices.optJSONObject(path);
                if (stored == null) continue;
                try {
                    slot.value = notice(stored);
                    changed = true;
                } catch (Exception ignore) {}
            }
            if (changed) publish();
        });
        // Reads start without waiting for the cache load, which is why the load checks slot.value
        // before filling a slot.
        ensure();
    }

    void ensure() {
        if (!started || closed) return;
        for (String path : slots.keySet()) read(path, false);
    }

    void refreshNotices() {
        if (!started || closed) return;
        read(HOME, false);
        read(MINE, false);
    }

    void retry() {
        if (!started || closed) return;
        for (String path : slots.keySet()) read(path, true);
    }

    private void read(String path, boolean immediate) {
        Slot slot = slots.get(path);
        long now = clock.elapsed();
        // A read is skipped while one is in flight, or if the last attempt was less than 30000 ms
        // ago (3000 ms when immediate). Example: with an attempt at 10000, ensure at 25000 is
        // skipped (15000 < 30000), but retry at 14000 goes ahead (4000 >= 3000).
        if (slot.busy || slot.attempt >= 0 && now - slot.attempt < (immediate ? 3000 : 30000)) return;
        slot.attempt = now;
        slot.busy = true;
        long serial = ++slot.serial;
        String nonce = network.read(path, (reply, error) -> {
            // A reply counts only if this slot is still waiting on this exact serial; close or a
            // newer read makes it stale.
            if (closed || !slot.busy || slot.serial != serial) return;
            slot.busy = false;
            slot.token = null;
            // A failed notice read keeps the previous value. A failed payment read clears success,
            // so paymentAvailable turns false and waiters get false.
            if (error != null || reply == null) {
                if (PAYMENT.equals(path)) { slot.success = -1; finishPayment(false); }
                return;
            }
            try {
                JSONObject value;
                if (PAYMENT.equals(path)) {
                    Object live = reply.get("liveProducts");
                    // The payment reply must carry a real boolean; anything else reaches the catch
                    // and is treated as a failure.
                    if (!(live instanceof Boolean)) throw new IllegalArgumentException("payment switch");
                    value = new JSONObject().put("liveProducts", live);
                } else value = notice(reply);
                // recovered means the payment slot had no valid success before this reply. Values
                // are compared by their JSON text. A payment that recovers with an unchanged value
                // still publishes, because paymentAvailable flips even though the value does not.
                boolean recovered = slot.success < 0, changed = slot.value == null || !slot.value.toString().equals(value.toString());
                slot.success = clock.elapsed();
                if (changed) {
                    slot.value = value;
                    // Only the two notices are cached; the payment switch is always read fresh.
                    if (!PAYMENT.equals(path)) cache.save(notices());
                    publish();
                } else if (PAYMENT.equals(path) && recovered) publish();
                if (PAYMENT.equals(path)) finishPayment(paymentAvailable());
            } catch (Exception ignore) {
                if (PAYMENT.equals(path)) { slot.success = -1; finishPayment(false); }
            }
        });
        // If the transport replied inside read, busy is already false and the token stays null, so
        // close cancels nothing.
        if (slot.busy && slot.serial == serial) slot.token = nonce;
    }

    boolean paymentEntryAvailable() {
        Slot slot = slots.get(PAYMENT);
        // Optimistic check: the entry shows until a payment value says liveProducts is false, with
        // no freshness limit.
        return !closed && (slot.value == null || slot.value.optBoolean("liveProducts"));
    }

    void verifyPayment(Verified verified) {
        if (closed || !started) { verified.complete(false); return; }
        Slot slot = slots.get(PAYMENT);
        // A success under 60000 ms old answers at once. Otherwise the callback waits for an
        // immediate read.
        if (slot.success >= 0 && clock.elapsed() - slot.success < 60000) { verified.complete(paymentAvailable()); return; }
        paymentChecks.add(verified); read(PAYMENT, true);
        // If the read was throttled or finished synchronously, no reply is coming, so waiters are
        // answered now from the current state.
        if (!slot.busy) finishPayment(paymentAvailable());
    }

    private void finishPayment(boolean available) {
        // The list is copied and cleared first, so a callback that calls verifyPayment again waits
        // for the next round.
        List<Verified> waiting = new ArrayList<>(paymentChecks); paymentChecks.clear();
        for (Verified item : waiting) item.complete(available);
    }

    /**
     * Returns a copy, so callers cannot change the stored notice; returns null before any notice
     * has loaded.
     */
    JSONObject noticeFor(boolean personal) { return copy(slots.get(personal ? MINE : HOME).value); }

    boolean paymentAvailable() {
        Slot slot = slots.get(PAYMENT);
        return !closed && slot.success >= 0 && clock.elapsed() - slot.success < 60000
                && slot.value != null && slot.value.optBoolean("liveProducts");
    }

    private JSONObject notices() {
        JSONObject value = new JSONObject();
        try {
            for (String path : Arrays.asList(HOME, MINE)) {
                JSONObject saved = slots.get(path).value;
                if (saved != null) value.put(path, copy(saved));
            }
        } catch (JSONException error) { throw new IllegalStateException(error); }
        return value;
    }

    /**
     * Rebuilds a notice from whitelisted fields only. A missing body throws JSONException. A body
     * over 8000 characters, a title over 80, or a non-boolean enabled throws
     * IllegalArgumentException, and a missing enabled means shown. speed keeps only 20, 34 or 48,
     * so 40 becomes 34. Colors survive only as #RRGGBB hex, and link only as a whitespace-free
     * https URL of at most 2048 characters.
     */
    static JSONObject notice(JSONObject input) throws JSONException {
        Object body = input.get("body"), enabled = input.opt("enabled");
        if (!(body instanceof String) || ((String) body).length() > 8000) throw new IllegalArgumentException("notice body");
        if (enabled != null && !(enabled instanceof Boolean)) throw new IllegalArgumentException("notice visibility");
        String title = input.optString("title", "站点公告");
        if (title.length() > 80) throw new IllegalArgumentException("notice title");
        JSONObject output = new JSONObject()
                .put("enabled", enabled == null || Boolean.TRUE.equals(enabled))
                .put("title", title)
                .put("body", body)
                .put("scroll", input.optBoolean("scroll", true))
                .put("pulse", input.optBoolean("pulse", false));
        int speed = input.optInt("speed", 34);
        output.put("speed", speed == 20 || speed == 34 || speed == 48 ? speed : 34);
        for (String name : Arrays.asList("textColor", "accentColor", "backgroundColor", "borderColor")) {
            String color = input.optString(name);
            if (color.matches("#[0-9a-fA-F]{6}")) output.put(name, color);
        }
        String link = input.optString("link");
        if (link.length() <= 2048 && link.matches("https://[^\\s]+")) output.put("link", link);
        return output;
    }

    private static JSONObject copy(JSONObject value) {
        try { return value == null ? null : new JSONObject(value.toString()); }
        catch (JSONException error) { throw new IllegalStateException(error); }
    }

    private void publish() {
        // Iterates a copy so a listener may unobserve during the callback; checking closed each
        // time stops delivery once a listener closes the state.
        for (Listener listener : new ArrayList<>(listeners)) if (!closed) listener.changed();
    }

    void close() {
        if (closed) return;
        // Pending payment checks get false, and bumping each serial makes in-flight replies stale
        // before their reads are cancelled.
        closed = true; finishPayment(false); listeners.clear();
        for (Slot slot : slots.values()) {
            slot.serial += 1; slot.busy = false;
            if (slot.token != null) network.cancel(slot.token);
        }
        network.close(); cache.close();
    }
}
