/*
 * Allows the connection-help action only for an exact ACTION match when all three flags are true.
 */
package cn.midelia.app;

final class ConnectionHelpPolicy {
    static final String ACTION = "manhuiapp://connection-help";
    static final String BACKUP = "https://mirror.example/web/";

    static boolean allowed(String url, boolean ownNavigation, boolean mainFrame, boolean regularGesture) {
        return ACTION.equals(url) && ownNavigation && mainFrame && regularGesture;
    }
}
