// Stand-in for the store server (tests and the start only): /api/character-wishes (NativeWishes), one wish per user every
// three days. Nothing here writes replies, so every wish stays unanswered and nothing is ever unread.
package stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Wishes implements Area {
    private static final long INTERVAL = 3 * 24 * 60 * 60 * 1000L;
    private static final int PAGE = 50;

    private static final class Wish {
        long id, userId, created;
        String name;
    }

    private final StoreServer server;
    /** Newest first; ids rise across all users. */
    private final List<Wish> wishes = new ArrayList<>();
    /** Last submission per user; deleting a wish does not lift the limit. */
    private final Map<Long, Long> submitted = new HashMap<>();
    private long ids;

    Wishes(StoreServer server) {
        this.server = server;
    }

    /** This user's wish names, newest first (for StoreServer.wishes). */
    List<String> names(long userId) {
        List<String> names = new ArrayList<>();
        for (Wish wish : wishes) if (wish.userId == userId) names.add(wish.name);
        return names;
    }

    @Override public boolean handle(Call call) throws Exception {
        if (!call.path.equals("/api/character-wishes")) return false;
        if (call.user == null) { call.error(401, "UNAUTHORIZED", "请先登录"); return true; }
        long me = call.user.id;
        List<Wish> mine = new ArrayList<>();
        for (Wish wish : wishes) if (wish.userId == me) mine.add(wish);
        long nextAllowedAt = submitted.containsKey(me) ? submitted.get(me) + INTERVAL : 0;
        if ("GET".equals(call.method)) {
            if ("1".equals(call.query.get("summary"))) {
                call.reply(200, new JSONObject().put("unread", 0));
                return true;
            }
            long before = call.query.containsKey("before") ? Long.parseLong(call.query.get("before")) : Long.MAX_VALUE;
            JSONArray items = new JSONArray();
            Object next = JSONObject.NULL;
            for (Wish wish : mine) {
                if (wish.id >= before) continue;
                if (items.length() == PAGE) { next = items.getJSONObject(PAGE - 1).getLong("id"); break; }
                items.put(new JSONObject().put("id", wish.id).put("created", wish.created).put("name", wish.name)
                    .put("reply", JSONObject.NULL).put("replyVersion", 0).put("readVersion", 0));
            }
            call.reply(200, new JSONObject().put("submitted", server.now() < nextAllowedAt).put("unread", 0)
                .put("next", next).put("nextAllowedAt", nextAllowedAt).put("items", items));
            return true;
        }
        if (!"POST".equals(call.method) || call.body == null) { call.error(400, "INVALID_INPUT", "提交内容不正确"); return true; }
        String action = call.body.optString("action");
        if (action.equals("delete")) {
            long id = call.body.optLong("id");
            if (!mine.removeIf(wish -> wish.id == id)) { call.error(404, "NOT_FOUND", "这条建议已不在当前记录中"); return true; }
            wishes.removeIf(wish -> wish.id == id);
        } else {
            String name = call.body.optString("name").trim();
            if (name.isEmpty() || name.length() > 60 || name.matches("(?s).*[\\x00-\\x1f\\x7f].*")) {
                call.error(400, "INVALID_INPUT", "请填写角色名称，最多60个字符");
                return true;
            }
            if (server.now() < nextAllowedAt) { call.error(429, "WISH_LIMITED", "每3天限1条"); return true; }
            Wish wish = new Wish();
            wish.id = ++ids;
            wish.userId = me;
            wish.created = server.now();
            wish.name = name;
            wishes.add(0, wish);
            submitted.put(me, wish.created);
            call.reply(200, new JSONObject().put("ok", true).put("nextAllowedAt", wish.created + INTERVAL));
            return true;
        }
        call.reply(200, new JSONObject().put("ok", true).put("unread", 0));
        return true;
    }
}
