package cn.midelia.app;

import java.time.Instant;
import java.time.ZoneId;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Immutable points balance and check-in state, parsed strictly from a points reply. The JSON keys
 * are the field names, and json keeps a private copy so the value round-trips through the
 * constructor.
 */
final class NativePointsData {
    /**
     * 2^53-1, the largest integer a double holds exactly, so counts stay exact through JSON.
     */
    private static final long MAX = 9007199254740991L;
    private static final ZoneId BEIJING = ZoneId.of("Asia/Shanghai");

    final JSONObject json;
    final long balance;
    final String day;
    final boolean checkedToday;
    final long earned;
    final long nextCheckinPoints;
    final long streakDays;
    final long checkinDays;
    final int checkinRuleVersion;
    final int redemptionRuleVersion;
    final long redemptionCost;
    final boolean cartRedemptionEnabled;

    NativePointsData(JSONObject source) throws JSONException {
        // Parsed again from its text, so later changes to source never reach json.
        json = new JSONObject(source.toString());
        balance = integer(json.get("balance"), -MAX, MAX);
        day = json.getString("day");
        // Only the digit pattern is checked, not that such a day exists.
        if (!day.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")) throw new IllegalArgumentException("points day");
        // Must be a JSON boolean; a string or a number throws.
        checkedToday = flag(json.get("checkedToday"));
        // Only a check-in reply reports earned; a plain balance read may leave it out.
        earned = json.has("earned") ? integer(json.get("earned"), 0L, MAX) : 0L;
        nextCheckinPoints = integer(json.get("nextCheckinPoints"), 0L, MAX);
        streakDays = integer(json.get("streakDays"), 0L, MAX);
        checkinDays = integer(json.get("checkinDays"), 0L, MAX);
        // Versions start at 1; the cast is exact since the range ends at Integer.MAX_VALUE.
        checkinRuleVersion = (int) integer(json.get("checkinRuleVersion"), 1L, Integer.MAX_VALUE);
        redemptionRuleVersion = (int) integer(json.get("redemptionRuleVersion"), 1L, Integer.MAX_VALUE);
        // 500 is the web storefront's default for a missing cost.
        redemptionCost = json.has("redemptionCost") ? integer(json.get("redemptionCost"), 0L, MAX) : 500L;
        cartRedemptionEnabled = flag(json.get("cartRedemptionEnabled"));
    }

    private static boolean flag(Object value) {
        if (!(value instanceof Boolean)) throw new IllegalArgumentException("points flag");
        return (Boolean) value;
    }

    /**
     * Day 1–7 of the current round, 0 before the first check-in. Rule 3 counts the streak, which
     * restarts after a missed day; rules 1 and 2 count cumulative days.
     */
    int cycle() {
        long days = checkinRuleVersion >= 3 ? streakDays : checkinDays;
        // E.g. 8 days give day 1, 14 give day 7, 15 give day 1 again.
        return days == 0L ? 0 : (int) ((days - 1L) % 7L) + 1;
    }

    /**
     * Points for day i+1 of the round, as the rule copy states: 5 a day, days 3 and 5 give 10
     * under rules 2 and 3, and day 7 adds 20.
     */
    int reward(int i) {
        // E.g. rule 1 pays 5, 5, 5, 5, 5, 5, 25 over a round; rules 2 and 3 pay 5, 5, 10, 5, 10,
        // 5, 25.
        int points = checkinRuleVersion >= 2 && (i == 2 || i == 4) ? 10 : 5;
        return i == 6 ? points + 20 : points;
    }

    /**
     * Same state, field by field. earned is left out: it belongs to one check-in reply, and a later
     * read of the same state must not count as a change.
     */
    boolean same(NativePointsData other) {
        return other != null && balance == other.balance && day.equals(other.day)
                && checkedToday == other.checkedToday
                && nextCheckinPoints == other.nextCheckinPoints
                && streakDays == other.streakDays && checkinDays == other.checkinDays
                && checkinRuleVersion == other.checkinRuleVersion
                && redemptionRuleVersion == other.redemptionRuleVersion
                && redemptionCost == other.redemptionCost
                && cartRedemptionEnabled == other.cartRedemptionEnabled;
    }

    /** The Beijing calendar day of a wall-clock time, as yyyy-MM-dd like the server's day. */
    static String day(long wallMillis) {
        return Instant.ofEpochMilli(wallMillis).atZone(BEIJING).toLocalDate().toString();
    }

    /**
     * A JSON integer: a finite, integral Number within [min, max] and within ±(2^53-1), which a
     * double holds exactly. Anything else throws IllegalArgumentException.
     */
    static long integer(Object value, long min, long max) {
        if (!(value instanceof Number)) throw new IllegalArgumentException("points number");
        double number = ((Number) value).doubleValue();
        // The MAX check comes before the casts, so they never saturate; a fraction fails the cast
        // comparison and a numeric string is not a Number.
        if (!Double.isFinite(number) || Math.abs(number) > MAX || number != (long) number
                || (long) number < min || (long) number > max) {
            throw new IllegalArgumentException("points number");
        }
        return (long) number;
    }
}
