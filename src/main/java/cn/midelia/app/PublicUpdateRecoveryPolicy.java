/*
 * Permits only a GET of the one fixed backup metadata URL; every other method or URL is refused.
 */
package cn.midelia.app;

final class PublicUpdateRecoveryPolicy {
    static final String BACKUP_METADATA =
            "https://updates.example/downloads/app-release.json";

    static boolean allowed(String method, String url) {
        return "GET".equals(method) && BACKUP_METADATA.equals(url);
    }
}
