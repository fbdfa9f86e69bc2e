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

    Site(StoreServer server) {
        try {
            announcement = new JSONObject().put("enabled", true).put("title", "站点公告")
                    .put("body", "欢迎来到漫绘，新作品每周更新。").put("scroll", true);
            personalNotice = new JSONObject().put("enabled", false).put("body", "");
            contact = new JSONObject()
                    .put("qq", new JSONObject().put("enabled", true).put("id", "10000001").put("bundledQr", true).put("qr", JSONObject.NULL))
                    .put("wechat", new JSONObject().put("enabled", true).put("id", "example_support").put("bundledQr", true).put("qr", JSONObject.NULL));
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
                call.reply(200, new JSONObject().put("release", release(call, call.query.getOrDefault("channel", "stable"))));
                return true;
            case "/downloads/app-release.json":
                call.reply(200, release(call, "stable"));
                return true;
            default:
                return false;
        }
    }

    /** The release is the caller's own version (or 1 when the call does not say), so no update is offered. */
    private static JSONObject release(Call call, String channel) throws Exception {
        String code = call.header("X-Manhui-App-Version-Code");
        String name = call.header("X-Manhui-App-Version-Name");
        boolean known = code != null && code.matches("[1-9][0-9]{0,15}");
        return new JSONObject().put("enabled", true).put("packageName", "cn.midelia.app").put("channel", channel)
                .put("versionCode", known ? Long.parseLong(code) : 1)
                .put("versionName", known && name != null && name.length() <= 40 ? name : "1.0.0")
                .put("notes", "当前版本").put("downloadUrl", "https://store.example/downloads/app-release.apk")
                .put("minSdk", 30).put("sizeBytes", 25_165_824);
    }
}
