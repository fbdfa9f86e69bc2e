package cn.midelia.app;

/** Allows only APK files under the shop's download path. */
final class AppUpdatePolicy {
    private AppUpdatePolicy() {}

    static boolean allowed(String url) {
        // The name must start with a letter, digit, '_' or '-' and has 1 to 120 characters before
        // ".apk", so a name cannot begin with a dot.
        return url != null && url.matches(
                "https://store\\.example/downloads/[a-zA-Z0-9_-][a-zA-Z0-9._-]{0,119}\\.apk");
    }
}
