/*
 * Builds immutable welfare snapshots for one owner and product from status or summary JSON, or as
 * unknown or error placeholders. For a summary, parse first looks for the product's own entry and
 * parses it as a status response. Otherwise, and for a status, the first matching check sets State
 * and serverResolved, in this order: product mismatch, disabled, visitor, failure, unconfirmed
 * claim, expired claim, ownership, claim, summary fallback, eligibility. Helpers trim strings and
 * turn missing or malformed dates and times into empty strings or zero. withState and
 * withConfirmedPurchase return new snapshots instead of changing this one.
 */
package cn.midelia.app;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Immutable, error-tolerant welfare snapshot parsed from either a status
 * response or a summary response for the current product.
 */
public final class NativeWelfareData {
    /**
     * Used whenever the threshold is absent or not positive; money formats it as "¥299".
     */
    public static final long DEFAULT_THRESHOLD_CENTS = 29_900L;

    public enum State {
        HIDDEN,
        VISITOR,
        UNKNOWN,
        LOCKED,
        ELIGIBLE,
        CLAIMING,
        CLAIMED,
        EXPIRED,
        ERROR
    }

    /**
     * Claims come only from readClaim, so orderId is non-empty and state is one of ready, active
     * or expired.
     */
    public static final class Claim {
        public final String orderId;
        public final String productId;
        public final String state;
        public final String expiresAtText;
        public final long expiresAt;
        private Claim(String orderId, String productId, String state, String expiresAtText, long expiresAt) {
            this.orderId = orderId;
            this.productId = productId;
            this.state = state;
            this.expiresAtText = expiresAtText;
            this.expiresAt = expiresAt;
        }
    }

    public static final class Rule {
        public final String type;
        public final String startDate;
        public final String endDate;
        public final String productId;
        public final String productName;
        public final long minPaidCents;
        public final long netPaidCents;
        public final boolean satisfied;

        /**
         * Negative cent amounts clamp to zero. satisfied is true only for a JSON boolean true, so
         * the string "true" counts as false.
         */
        private Rule(JSONObject object) {
            type = clean(object.optString("type"));
            startDate = day(object.optString("startDate"));
            endDate = day(object.optString("endDate"));
            productId = clean(object.optString("productId"));
            productName = clean(object.optString("productName"));
            minPaidCents = Math.max(0L, object.optLong("minPaidCents"));
            netPaidCents = Math.max(0L, object.optLong("netPaidCents"));
            satisfied = Boolean.TRUE.equals(object.opt("satisfied"));
        }
    }

    public final String owner;
    public final String productId;
    public final boolean authenticated;
    public final boolean enabled;
    public final boolean phoneBound;
    public final boolean serverResolved;
    public final long netPaidCents;
    public final long thresholdCents;
    public final Claim claim;
    public final State state;
    public final String message;
    public final long expiresAt;
    public final String expiresAtText;
    public final boolean owned;
    public final String ownedOrderId;
    public final List<Rule> rules;

    /**
     * This shorter form records no ownership, an empty owned order id and no rules.
     */
    private NativeWelfareData(String owner, String productId, boolean authenticated, boolean enabled,
                              boolean phoneBound, boolean serverResolved, long netPaidCents,
                              long thresholdCents, Claim claim, State state, String message) {
        this(owner, productId, authenticated, enabled, phoneBound, serverResolved,
                netPaidCents, thresholdCents, claim, state, message, false, "",
                Collections.emptyList());
    }

    private NativeWelfareData(String owner, String productId, boolean authenticated, boolean enabled,
                              boolean phoneBound, boolean serverResolved, long netPaidCents,
                              long thresholdCents, Claim claim, State state, String message,
                              boolean owned, String ownedOrderId, List<Rule> rules) {
        this.owner = clean(owner);
        this.productId = clean(productId);
        this.authenticated = authenticated;
        this.enabled = enabled;
        this.phoneBound = phoneBound;
        this.serverResolved = serverResolved;
        this.netPaidCents = Math.max(0L, netPaidCents);
        // A non-positive threshold falls back to the default. With net 30000 and the default
        // threshold, remainingCents is clamped to 0 rather than -100.
        this.thresholdCents = thresholdCents > 0L ? thresholdCents : DEFAULT_THRESHOLD_CENTS;
        this.claim = claim;
        this.state = state;
        this.message = clean(message);
        // The claim's expiry is copied out so callers can read it without checking claim for null.
        this.expiresAt = claim == null ? 0L : claim.expiresAt;
        this.expiresAtText = claim == null ? "" : claim.expiresAtText;
        this.owned = owned;
        this.ownedOrderId = clean(ownedOrderId);
        // The rules are copied before wrapping, so later changes to the caller's list do not show
        // through.
        this.rules = Collections.unmodifiableList(
                new ArrayList<>(rules));
    }

    public static NativeWelfareData fromStatus(JSONObject object, String owner, String productId, boolean authenticated) {
        return parse(object, owner, productId, authenticated, false);
    }

    /** Parses a summary response, scoped to the given product. */
    public static NativeWelfareData fromSummary(JSONObject object, String owner, String productId,
                                                boolean authenticated) {
        return parse(object, owner, productId, authenticated, true);
    }

    public static NativeWelfareData unknown(String owner, String productId, boolean authenticated) {
        // unknown and error both report enabled, unresolved and the default threshold; visitors
        // get VISITOR instead of UNKNOWN or ERROR.
        return new NativeWelfareData(owner, productId, authenticated, true, false, false,
                0L, DEFAULT_THRESHOLD_CENTS, null, authenticated ? State.UNKNOWN : State.VISITOR, "");
    }

    public static NativeWelfareData error(String owner, String productId, boolean authenticated, String message) {
        return new NativeWelfareData(owner, productId, authenticated, true, false, false,
                0L, DEFAULT_THRESHOLD_CENTS, null, authenticated ? State.ERROR : State.VISITOR, message);
    }

    public NativeWelfareData withState(State nextState, String nextMessage) {
        // Every other field, including serverResolved and the claim, carries over unchanged.
        return new NativeWelfareData(owner, productId, authenticated, enabled, phoneBound,
                serverResolved, netPaidCents, thresholdCents, claim, nextState, nextMessage,
                owned, ownedOrderId, rules);
    }

    /**
     * Marks the product as owned and resolved; visitors are returned unchanged.
     */
    public NativeWelfareData withConfirmedPurchase() {
        if (!authenticated) return this;
        // Forces authenticated, serverResolved and owned to true. An expired claim keeps the state
        // EXPIRED; everything else becomes CLAIMED.
        return new NativeWelfareData(owner, productId, true, enabled, phoneBound, true,
                netPaidCents, thresholdCents, claim,
                claim != null && "expired".equals(claim.state) ? State.EXPIRED : State.CLAIMED,
                "", true, ownedOrderId, rules);
    }

    public boolean sameAccountProduct(NativeWelfareData other) {
        return other != null && owner.equals(other.owner) && productId.equals(other.productId);
    }

    public boolean canClaim() {
        // Every condition must hold: a signed-in non-guest owner, a product id, an enabled and
        // resolved ELIGIBLE state, no claim and no ownership.
        return authenticated && !owner.isEmpty() && !"guest".equals(owner)
                && !productId.isEmpty() && enabled && serverResolved
                && state == State.ELIGIBLE && claim == null && !owned;
    }

    /**
     * Link readiness at the given time: 0 without a claim, 1 when expired,
     * 3 when active and 2 otherwise.
     */
    int claimLinkAt(long nowEpochMs) {
        if (claim == null) return 0;
        // Expiry applies only when expiresAt is positive and now has reached it; expiresAt 5000
        // with now 5000 returns 1.
        if ("expired".equals(claim.state)
                || (expiresAt > 0L && nowEpochMs >= expiresAt)) return 1;
        return "active".equals(claim.state) ? 3 : 2;
    }

    public long remainingCents() { return Math.max(0L, thresholdCents - netPaidCents); }
    public String thresholdMoney() { return money(thresholdCents); }
    public String netMoney() { return money(netPaidCents); }

    public static String money(long cents) {
        long safe = Math.max(0L, cents);
        // Whole amounts drop the decimals: 29900 gives "¥299", 1205 gives "¥12.05", and negative
        // input gives "¥0".
        long remainder = safe % 100L;
        return remainder == 0L
                ? "¥" + (safe / 100L)
                : String.format(Locale.ROOT, "¥%d.%02d", safe / 100L, remainder);
    }

    private static NativeWelfareData parse(JSONObject root, String owner, String productId,
                                           boolean authenticated, boolean attributedSummary) {
        if (root == null) return unknown(owner, productId, authenticated);
        if (attributedSummary) {
            // In a summary, the product's own entry in products takes priority over the claims and
            // ownedProductIds arrays.
            JSONObject product = findProduct(root.optJSONArray("products"), productId);
            if (product != null) {
                JSONObject scoped = copy(product);
                if (!scoped.has("phoneBound")) {
                    // The root phoneBound is copied into the entry only when the entry lacks its
                    // own.
                    put(scoped, "phoneBound", root.optBoolean("phoneBound", false));
                }
                // The product's own entry is parsed as a status response.
                return parse(scoped, owner, productId, authenticated, false);
            }
        }
        boolean enabled = root.optBoolean("enabled", true);
        boolean phoneBound = root.optBoolean("phoneBound", false);
        long net = root.optLong("netPaidCents", 0L);
        long threshold = root.optLong("thresholdCents", DEFAULT_THRESHOLD_CENTS);
        // The requested id is the default, so a response without productId never counts as a
        // mismatch.
        String backendProduct = root.optString("productId", productId);
        // error is preferred over message for the text shown with an ERROR state.
        String errorText = clean(root.optString("error", root.optString("message", "")));
        // The call failed if ok or success is present and false, or error is non-blank; a message
        // field alone does not fail it.
        boolean operationFailed = (root.has("ok") && !root.optBoolean("ok"))
                || (root.has("success") && !root.optBoolean("success"))
                || !clean(root.optString("error", "")).isEmpty();

        // A status response for another product is reported as an error.
        if (!attributedSummary && !backendProduct.isEmpty() && !clean(productId).equals(backendProduct)) {
            return new NativeWelfareData(owner, productId, authenticated, enabled, phoneBound, false,
                    net, threshold, null, State.ERROR, "领取资格与当前作品不一致");
        }
        // Disabled is checked before sign-in, so a disabled response gives HIDDEN even for
        // visitors.
        if (!enabled) return new NativeWelfareData(owner, productId, authenticated, false, phoneBound,
                true, net, threshold, null, State.HIDDEN, "");
        if (!authenticated) return new NativeWelfareData(owner, productId, false, true, phoneBound,
                false, net, threshold, null, State.VISITOR, "");
        // An unavailable flag also gives ERROR, with a fallback message when the response has no
        // error text.
        if (operationFailed || root.optBoolean("unavailable", false)) {
            return new NativeWelfareData(owner, productId, true, true, phoneBound, false,
                    net, threshold, null, State.ERROR, errorText.isEmpty() ? "领取资格暂未获取" : errorText);
        }

        // A summary takes the first claim whose productId matches; a status uses its single claim
        // object.
        JSONObject claimObject = attributedSummary ? findClaim(root.optJSONArray("claims"), productId)
                : root.optJSONObject("claim");
        Claim claim = readClaim(claimObject, productId);
        // A claim object that readClaim rejects gives an ERROR instead of being treated as no
        // claim.
        if (claimObject != null && claim == null) {
            return new NativeWelfareData(owner, productId, true, true, phoneBound, false,
                    net, threshold, null, State.ERROR, "领取记录暂未确认");
        }
        List<Rule> parsedRules = readRules(root.optJSONArray("rules"));
        // A status needs owned to be a JSON boolean true; a summary needs the product id listed in
        // ownedProductIds.
        boolean ownProduct = (!attributedSummary && Boolean.TRUE.equals(root.opt("owned")))
                || (attributedSummary && contains(root.optJSONArray("ownedProductIds"), productId));
        String ownerOrder = clean(root.optString("ownedOrderId"));
        // An expired claim wins over ownership, so an owned product with an expired claim reports
        // EXPIRED.
        if (claim != null && "expired".equals(claim.state)) {
            return new NativeWelfareData(owner, productId, true, true, phoneBound, true,
                    net, threshold, claim, State.EXPIRED, "", ownProduct, ownerOrder, parsedRules);
        }
        if (ownProduct) {
            return new NativeWelfareData(owner, productId, true, true, phoneBound, true, net,
                    threshold, claim, State.CLAIMED, "", true, ownerOrder, parsedRules);
        }
        // Claims reaching this point are ready or active, because expired ones returned above, so
        // this branch yields CLAIMED with owned false.
        if (claim != null) {
            return new NativeWelfareData(owner, productId, true, true, phoneBound, true,
                    net, threshold, claim, "expired".equals(claim.state) ? State.EXPIRED : State.CLAIMED, "",
                    false, "", parsedRules);
        }
        if (attributedSummary) {
            // A summary without a claim or ownership for this product leaves its state unknown.
            return new NativeWelfareData(owner, productId, true, true, phoneBound, false, net,
                    threshold, null, State.UNKNOWN, "");
        }
        // eligible must be a real JSON boolean; a string such as "true" counts as absent and
        // leaves the state UNKNOWN.
        boolean hasEligibility = root.opt("eligible") instanceof Boolean;
        if (!hasEligibility) {
            // Without an eligibility flag the state stays unknown rather than locked.
            return new NativeWelfareData(owner, productId, true, true, phoneBound, false, net,
                    threshold, null, State.UNKNOWN, "");
        }
        // Only here do ELIGIBLE and LOCKED arise; both are marked server-resolved and keep the
        // parsed rules.
        return new NativeWelfareData(owner, productId, true, true, phoneBound, true, net,
                threshold, null, root.optBoolean("eligible") ? State.ELIGIBLE : State.LOCKED, "",
                false, "", parsedRules);
    }

    private static JSONObject copy(JSONObject source) {
        try {
            // The round trip through text gives an independent copy, so adding phoneBound does not
            // change the caller's products array.
            return new JSONObject(source.toString());
        } catch (JSONException ignored) {
            return new JSONObject();
        }
    }

    private static void put(JSONObject object, String name, Object value) {
        try {
            object.put(name, value);
        } catch (JSONException impossible) {
            throw new IllegalArgumentException(impossible);
        }
    }

    private static JSONObject findProduct(JSONArray products, String productId) {
        if (products == null) return null;
        for (int index = 0; index < products.length(); index++) {
            JSONObject candidate = products.optJSONObject(index);
            // The trimmed requested id is compared with the entry's untrimmed id, and the first
            // match wins.
            if (candidate != null && clean(productId).equals(candidate.optString("productId"))) return candidate;
        }
        return null;
    }

    private static boolean contains(JSONArray values, String expected) {
        if (values == null) return false;
        for (int index = 0; index < values.length(); index++) {
            // optString turns each entry into text, so a numeric id in the array matches its
            // decimal form.
            if (clean(expected).equals(values.optString(index))) return true;
        }
        return false;
    }

    private static List<Rule> readRules(JSONArray array) {
        ArrayList<Rule> values = new ArrayList<>();
        if (array == null) return values;
        for (int index = 0; index < array.length(); index++) {
            JSONObject object = array.optJSONObject(index);
            if (object == null) continue;
            String type = clean(object.optString("type"));
            // Only spend_window and owned_product rules are kept; other types and non-object
            // entries are skipped.
            if (type.equals("spend_window") || type.equals("owned_product")) {
                values.add(new Rule(object));
            }
        }
        return values;
    }

    private static JSONObject findClaim(JSONArray claims, String productId) {
        if (claims == null) return null;
        for (int index = 0; index < claims.length(); index++) {
            JSONObject candidate = claims.optJSONObject(index);
            if (candidate != null && clean(productId).equals(candidate.optString("productId"))) return candidate;
        }
        return null;
    }

    static Claim readClaim(JSONObject object, String productId) {
        if (object == null) return null;
        String orderId = clean(object.optString("orderId"));
        // A claim without productId inherits the requested one, so only an explicit different id
        // rejects it.
        String productIdValue = clean(object.optString("productId", productId));
        String state = clean(object.optString("state"));
        if (orderId.isEmpty() || !clean(productId).equals(productIdValue)
                || (!state.equals("ready") && !state.equals("active") && !state.equals("expired"))) {
            return null;
        }
        // A JSON null expiresAt becomes empty text and an expiry of 0, which claimLinkAt treats as
        // never expiring.
        String text = object.isNull("expiresAt") ? "" : clean(object.optString("expiresAt"));
        return new Claim(orderId, productIdValue, state, text, readTime(text));
    }

    private static long readTime(String text) {
        if (text.isEmpty()) return 0L;
        try {
            long numeric = Long.parseLong(text);
            if (numeric <= 0L) return 0L;
            // Values below 100,000,000,000 are read as seconds and scaled to milliseconds, so 5000
            // becomes 5,000,000; larger values are taken as milliseconds.
            return numeric < 100_000_000_000L ? Math.multiplyExact(numeric, 1_000L) : numeric;
        } catch (NumberFormatException | ArithmeticException ignored) {
            try {
                // Text that is not a whole number is tried as an ISO-8601 instant; text that fails
                // both parses gives 0.
                return Instant.parse(text).toEpochMilli();
            } catch (DateTimeParseException | ArithmeticException ignoredToo) {
                return 0L;
            }
        }
    }

    private static String clean(String value) { return value == null ? "" : value.trim(); }

    private static String day(String value) {
        String cleaned = clean(value);
        // Keeps only the first ten characters when they match the digit pattern, so a date with a
        // trailing time is shortened and anything else becomes empty.
        return cleaned.length() >= 10 && cleaned.substring(0, 10).matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")
                ? cleaned.substring(0, 10) : "";
    }
}
