/*
 * Lets an author entry proceed when clean, when restored unless it is both trusted and failed, or
 * once 220 ms have been measured.
 */
package cn.midelia.app;

final class NativeAuthorEntryPolicy {
    static final long MAX_GRACE_MS = 220L;

    static boolean ready(
        boolean restored,
        boolean trusted,
        boolean failed,
        boolean clean,
        long measuredMs
    ) {
        return clean
            || restored && (!trusted || !failed)
            || measuredMs >= MAX_GRACE_MS;
    }

    private NativeAuthorEntryPolicy() {}
}
