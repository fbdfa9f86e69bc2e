/*
 * Tracks one startup attempt as a state plus a generation counter. begin, invalidateForRetry and
 * dispose each increment the generation and return it as the new token, and the token-taking
 * methods act only when the token equals the current generation, so callbacks holding an older
 * token get false and change nothing. sameDocument separately compares two URLs while ignoring
 * their fragments.
 */
package cn.midelia.app;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Generation-bound state machine for the startup attempt. Each begin, retry
 * or dispose bumps the generation, so results carrying an older token are ignored.
 */
final class AppStartupAttempt {
    static final long TIMEOUT_MS = 20000L;

    private static final int IDLE = 0;
    private static final int CONNECTING = 1;
    private static final int INSTALLING = 2;
    private static final int SUCCEEDED = 3;
    private static final int FAILED = 4;
    private static final int RETRY_RESERVED = 5;
    private static final int DISPOSED = 6;

    private int generation;
    private int state = IDLE;

    int begin() {
        generation++;
        state = CONNECTING;
        return generation;
    }

    /**
     * FAILED still counts as active here, so installing() can move a failed attempt back to
     * INSTALLING, while expired treats only connecting or installing as able to time out.
     */
    boolean active(int token) {
        return token == generation && (state == CONNECTING || state == INSTALLING
                || state == FAILED);
    }

    boolean expired(int token) {
        return token == generation && (state == CONNECTING || state == INSTALLING);
    }

    boolean installing(int token) {
        if (!active(token)) return false;
        state = INSTALLING;
        return true;
    }

    boolean succeed(int token) {
        // Success is accepted from INSTALLING or FAILED but not straight from CONNECTING, so
        // installing must be called first.
        if (token != generation || (state != INSTALLING && state != FAILED))
            return false;
        state = SUCCEEDED;
        return true;
    }

    boolean fail(int token) {
        if (token != generation || state == DISPOSED || state == SUCCEEDED)
            return false;
        state = FAILED;
        return true;
    }

    /**
     * Unlike invalidateForRetry, this keeps the generation, so tokens for the failed attempt are
     * not bumped here.
     */
    boolean reserveRetry() {
        if (state != FAILED) return false;
        state = RETRY_RESERVED;
        return true;
    }

    int invalidateForRetry() {
        generation++;
        state = RETRY_RESERVED;
        return generation;
    }

    int dispose() {
        generation++;
        state = DISPOSED;
        return generation;
    }

    static boolean sameDocument(String startup, String current) {
        if (startup == null || current == null) return false;
        try {
            URI left = new URI(startup);
            URI rightUri = new URI(current);
            return new URI(left.getScheme(), left.getRawAuthority(),
                    left.getRawPath(), left.getRawQuery(), null)
                    .equals(new URI(rightUri.getScheme(),
                            rightUri.getRawAuthority(), rightUri.getRawPath(),
                            rightUri.getRawQuery(), null));
        } catch (URISyntaxException ignored) {
            return false;
        }
    }
}
