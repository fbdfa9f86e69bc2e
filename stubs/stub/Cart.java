// Stand-in for the store server (tests and the start only): /api/cart, one server cart per user (NativeCartStore/NativeCartJournal).
package stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

final class Cart implements Area {
    private static final String UUID = "[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}";

    private static final class State {
        long revision;
        LinkedHashSet<String> ids = new LinkedHashSet<>();
        final Set<String> applied = new HashSet<>();
    }

    private final Map<Long, State> carts = new HashMap<>();

    @Override public boolean handle(Call call) throws Exception {
        if (!call.path.equals("/api/cart")) return false;
        if (call.user == null) { call.error(401, "UNAUTHORIZED", "请先登录"); return true; }
        State cart = carts.computeIfAbsent(call.user.id, id -> new State());
        JSONArray ack = new JSONArray();
        if ("POST".equals(call.method)) {
            JSONArray ops = call.body == null ? null : call.body.optJSONArray("ops");
            if (ops == null || ops.length() > 100) { call.error(400, "CART_OPS_INVALID", "购物车操作不正确"); return true; }
            LinkedHashSet<String> next = new LinkedHashSet<>(cart.ids);
            ArrayList<String> fresh = new ArrayList<>();
            for (int i = 0; i < ops.length(); i++) {
                JSONObject op = ops.getJSONObject(i);
                String opId = op.getString("opId");
                ack.put(opId);
                // An opId seen before is acknowledged again but not applied twice.
                if (cart.applied.contains(opId) || fresh.contains(opId)) continue;
                fresh.add(opId);
                if ("set".equals(op.getString("kind"))) {
                    String id = op.getString("id");
                    if (!id.matches(UUID)) { call.error(400, "CART_OPS_INVALID", "购物车操作不正确"); return true; }
                    next.remove(id);
                    if (op.getBoolean("present")) {
                        LinkedHashSet<String> head = new LinkedHashSet<>();
                        head.add(id);
                        head.addAll(next);
                        next = head;
                    }
                } else {
                    JSONArray ids = op.getJSONArray("ids");
                    for (int j = 0; j < ids.length(); j++) {
                        if (!ids.getString(j).matches(UUID)) { call.error(400, "CART_OPS_INVALID", "购物车操作不正确"); return true; }
                        if (next.size() < 100) next.add(ids.getString(j));
                    }
                }
            }
            if (next.size() > 100) { call.error(409, "CART_FULL", "购物车已满（100件），移除一些作品后再添加"); return true; }
            cart.applied.addAll(fresh);
            if (!new ArrayList<>(next).equals(new ArrayList<>(cart.ids))) {
                cart.ids = next;
                cart.revision++;
            }
        }
        call.reply(200, new JSONObject().put("cart", value(call.user.id)).put("ack", ack));
        return true;
    }

    /** The user's cart as /api/cart answers it: owner, revision, ids. */
    JSONObject value(long userId) throws Exception {
        State cart = carts.computeIfAbsent(userId, id -> new State());
        return new JSONObject().put("owner", userId).put("revision", cart.revision).put("ids", new JSONArray(cart.ids));
    }
}
