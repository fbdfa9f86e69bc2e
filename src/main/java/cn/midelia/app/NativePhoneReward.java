/*
 * Holds an immutable, validated view of a phone-binding reward parsed from JSON. Any malformed or
 * inconsistent input yields the shared NONE, which is unknown, ineligible, zero and has an empty
 * state.
 */
package cn.midelia.app;

import org.json.JSONObject;

final class NativePhoneReward {
    static final NativePhoneReward NONE = new NativePhoneReward(false, false, 0, "");

    final boolean known;
    final boolean eligible;
    final int amount;
    final String state;

    private NativePhoneReward(boolean known, boolean eligible, int amount, String state) {
        this.known = known;
        this.eligible = eligible;
        this.amount = amount;
        this.state = state;
    }

    /**
     * Requires a Boolean eligible, a numeric amount of exactly 300 and one of four known states.
     */
    static NativePhoneReward parse(JSONObject data) {
        if (data == null || !(data.opt("eligible") instanceof Boolean)
                || !(data.opt("amount") instanceof Number)
                || !(data.opt("state") instanceof String)) return NONE;
        double rawAmount = ((Number) data.opt("amount")).doubleValue();
        if (!Double.isFinite(rawAmount) || rawAmount != 300) return NONE;
        boolean isEligible = Boolean.TRUE.equals(data.opt("eligible"));
        String rewardState = (String) data.opt("state");
        if (!rewardState.equals("available") && !rewardState.equals("pending")
                && !rewardState.equals("granted") && !rewardState.equals("ineligible")) return NONE;
        // Rejects "available"/"pending" without eligibility and "ineligible" with it.
        if ((rewardState.equals("available") || rewardState.equals("pending")) != isEligible
                && (rewardState.equals("ineligible") == isEligible)) return NONE;
        // "granted" passes with either eligibility value, because the two halves of the check
        // above cannot both hold for it.
        return new NativePhoneReward(true, isEligible, 300, rewardState);
    }

    boolean offer() {
        return known && eligible && state.equals("available");
    }

    boolean visible() {
        return known && !state.equals("ineligible");
    }

    /**
     * Compares field by field, so NONE matches any other unknown reward built the same way.
     */
    boolean same(NativePhoneReward other) {
        return other != null && known == other.known && eligible == other.eligible
                && amount == other.amount && state.equals(other.state);
    }
}
