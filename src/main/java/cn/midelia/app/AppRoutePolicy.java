package cn.midelia.app;

/**
 * Remembers which route was last verified. The verification expires after a short time and is
 * dropped on every network change; without a fresh verification the direct route is chosen.
 */
final class AppRoutePolicy {
    static final long VERIFIED_TTL_MS = 60_000L;

    private boolean direct = true;
    private long verifiedAt;
    private boolean verified;
    // Advances on every network change; confirmations observed under an older epoch are ignored.
    private long epoch;

    static final class Choice {
        final boolean direct;
        final long networkEpoch;

        Choice(boolean direct, long networkEpoch) {
            this.direct = direct;
            this.networkEpoch = networkEpoch;
        }
    }

    /**
     * With no verification, a stale one, or a clock that went backwards, the direct route is
     * chosen.
     */
    synchronized Choice choose(long now) {
        // At the 60000 ms TTL the verification has already expired, for example verified at 0 and
        // checked at 60000.
        boolean expired = !verified || now < verifiedAt || now - verifiedAt >= VERIFIED_TTL_MS;
        return new Choice(expired || direct, epoch);
    }

    synchronized void confirmed(boolean chosenDirect, long observedEpoch, long now) {
        // A confirmation measured before a network change is dropped.
        if (observedEpoch != epoch) return;
        direct = chosenDirect;
        verifiedAt = now;
        verified = true;
    }

    synchronized void networkChanged() {
        epoch++;
        // Clears verification only; the last chosen route is kept until the next confirmation.
        verified = false;
    }
}
