// Stand-in for the store server (tests and the start only): public site content — notices, payment config,
// support contacts and release metadata (/api/app-release and the updates.example fallback).
package stub;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

final class Site implements Area {
    JSONObject announcement;
    JSONObject personalNotice;
    JSONObject contact;
    /** The published release, as a test's own call may replace it. */
    JSONObject release;

    Site() {
        try {
            announcement = new JSONObject().put("enabled", true).put("title", "站点公告")
                    .put("body", "欢迎来到漫绘，新作品每周更新。").put("scroll", true);
            personalNotice = new JSONObject().put("enabled", false).put("body", "");
            contact = new JSONObject()
                    .put("qq", new JSONObject().put("enabled", true).put("id", "10000001").put("bundledQr", true).put("qr", JSONObject.NULL))
                    .put("wechat", new JSONObject().put("enabled", true).put("id", "example_support").put("bundledQr", true).put("qr", JSONObject.NULL));
            release = release(102, "1.0.2", "当前版本");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean handle(Call call) throws Exception {
        if (!"GET".equals(call.method)) return false;
        switch (call.path) {
            case "/api/announcement":
                call.reply(200, announcement);
                return true;
            case "/api/personal-notice":
                call.reply(200, personalNotice);
                return true;
            case "/api/payment/config":
                call.reply(200, new JSONObject().put("liveProducts", false));
                return true;
            case "/api/support/contact": {
                // The revision is the hash of the contact content, so it changes exactly when the content does.
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(contact.toString().getBytes(StandardCharsets.UTF_8));
                StringBuilder revision = new StringBuilder();
                for (byte b : digest) revision.append(String.format("%02x", b & 0xff));
                JSONObject reply = revision.toString().equals(call.query.get("revision"))
                        ? new JSONObject() : new JSONObject(contact.toString());
                call.reply(200, reply.put("revision", revision.toString()));
                return true;
            }
            case "/api/app-release":
                call.reply(200, new JSONObject().put("release", new JSONObject(release.toString())
                        .put("channel", call.query.getOrDefault("channel", "stable"))));
                return true;
            case "/downloads/app-release.json":
                call.reply(200, new JSONObject(release.toString()).put("channel", "stable"));
                return true;
            default:
                return false;
        }
    }

    /**
     * A release of the app, with its APK named after the version; the store starts at the version this build of the
     * app carries (1.0.2, code 102). The channel is the one asked for.
     */
    static JSONObject release(int versionCode, String versionName, String notes) throws Exception {
        return new JSONObject().put("enabled", true).put("packageName", "cn.midelia.app")
                .put("versionCode", versionCode).put("versionName", versionName)
                .put("notes", notes).put("downloadUrl", "https://store.example/downloads/app-release-" + versionName + ".apk")
                .put("minSdk", 30).put("sizeBytes", 25_165_824);
    }
}
