/*
 * Shows a record only when both ids have the form user:digits and are equal; null or malformed ids
 * never match.
 */
package cn.midelia.app;

final class DownloadOwnerPolicy {

    static boolean account(String owner) {
        return owner != null && owner.matches("user:[0-9]+");
    }

    static boolean visible(String expected, String owner) {
        return account(expected) && account(owner)
                && expected.equals(owner);
    }
}
