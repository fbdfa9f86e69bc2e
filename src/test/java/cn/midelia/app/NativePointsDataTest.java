/*
 * Pins the checks and derived values of NativePointsData, which is built from a points-status
 * reply. The constructor refuses wrong types, fractional counts, a badly formed day or an absent
 * flag. same compares two snapshots, and reward and cycle give the check-in rewards of a seven-day
 * round by rule version.
 */
package cn.midelia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativePointsDataTest {
    private static final String REPLY = "{\"balance\":1250,\"day\":\"2026-01-01\",\"checkedToday\":true,"
            + "\"earned\":10,\"nextCheckinPoints\":5,\"streakDays\":3,\"checkinDays\":12,"
            + "\"checkinRuleVersion\":3,\"redemptionRuleVersion\":2,\"cartRedemptionEnabled\":true}";

    @Test
    public void aMissingCostIsTheDefaultEarnedAloneIsNoChangeAndTheDayIsBeijings() throws Exception {
        NativePointsData data = new NativePointsData(new JSONObject(REPLY));
        // REPLY carries no redemption cost, so the constructor falls back to 500.
        assertEquals(500L, data.redemptionCost);
        // The published json feeds back into the constructor; earned alone does not count as a change.
        assertTrue(data.same(new NativePointsData(new JSONObject(data.json.toString()).put("earned", 0))));
        // A different balance does count as a change.
        assertFalse(data.same(new NativePointsData(new JSONObject(REPLY).put("balance", 1260))));
        // 2025-12-31 16:00 UTC is already the next day in Beijing.
        assertEquals("2026-01-01", NativePointsData.day(1767196800000L));
    }

    @Test
    public void refusesAMalformedReply() {
        assertThrows(Exception.class, () -> new NativePointsData(new JSONObject(REPLY).put("balance", "1250")));
        assertThrows(Exception.class, () -> new NativePointsData(new JSONObject(REPLY).put("streakDays", 1.5)));
        assertThrows(Exception.class, () -> new NativePointsData(new JSONObject(REPLY).put("checkedToday", "true")));
        assertThrows(Exception.class, () -> new NativePointsData(new JSONObject(REPLY).put("day", "2026/01/01")));
        assertThrows(Exception.class, () -> {
            JSONObject reply = new JSONObject(REPLY);
            reply.remove("cartRedemptionEnabled");
            new NativePointsData(reply);
        });
        // 9007199254740992 is 2 to the 53rd, one past the largest integer a double holds exactly,
        // and it is refused even though the stated range allows it.
        assertThrows(IllegalArgumentException.class, () -> NativePointsData.integer(9007199254740992L, 0L, Long.MAX_VALUE));
    }

    @Test
    public void roundsAndRewardsFollowTheRuleVersion() throws Exception {
        int[] streak = new int[7], cumulative = new int[7];
        NativePointsData v3 = new NativePointsData(new JSONObject(REPLY).put("streakDays", 8).put("checkinDays", 20));
        NativePointsData v1 = new NativePointsData(new JSONObject(REPLY).put("checkinRuleVersion", 1)
                .put("streakDays", 8).put("checkinDays", 14));
        for (int i = 0; i < 7; i++) {
            // reward takes a zero-based day index within the round, 0 to 6.
            streak[i] = v3.reward(i);
            cumulative[i] = v1.reward(i);
        }
        // Under rule 3 the third and fifth days pay 10 instead of 5; under rule 1 every day but
        // the last pays 5. Both rounds end on 25.
        assertArrayEquals(new int[] {5, 5, 10, 5, 10, 5, 25}, streak);
        assertArrayEquals(new int[] {5, 5, 5, 5, 5, 5, 25}, cumulative);
        // Rule 3 counts the streak, rule 1 the cumulative days; no check-in yet is day 0.
        assertEquals(1, v3.cycle());
        // 8 streak days wrap to day 1 of a new round, while 14 cumulative days give 7 rather than
        // 0, so a completed round reads as its last day.
        assertEquals(7, v1.cycle());
        assertEquals(0, new NativePointsData(new JSONObject(REPLY).put("streakDays", 0)).cycle());
    }
}
