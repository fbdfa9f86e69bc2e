// Stand-in for the store server (tests and the start only): /api/orders/points (balance, check-in, ledger, redemption,
// manual top-up history), as NativePointsStore, NativePointsHistory, NativeRedemption, NativeCheckout and
// NativeSupportSheet read them.
package stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public final class Points implements Area {
    private static final ZoneId BEIJING = ZoneId.of("Asia/Shanghai");
    /** Check-in rule 3: day 1-7 of a streak round; a missed day restarts the round. */
    private static final int[] REWARDS = {5, 5, 10, 5, 10, 5, 25};

    static final class Entry {
        long id, delta, created, ref;
        String kind, title;
        Long amountCents;
    }

    private static final class Account {
        long balance, streakDays, checkinDays;
        LocalDate lastCheckin;
        final List<Entry> ledger = new ArrayList<>();
        final Map<String, Orders.Order> requests = new HashMap<>();
    }

    private final StoreServer server;
    private final Map<Long, Account> accounts = new HashMap<>();
    private long ledgerIds;

    Points(StoreServer server) {
        this.server = server;
    }

    private Account account(long userId) {
        return accounts.computeIfAbsent(userId, id -> new Account());
    }

    private Entry add(long userId, String kind, long delta, Long amountCents, String title) {
        Account account = account(userId);
        Entry entry = new Entry();
        entry.id = ++ledgerIds;
        entry.kind = kind;
        entry.delta = delta;
        entry.amountCents = amountCents;
        entry.title = title;
        entry.created = server.now();
        account.ledger.add(0, entry);
        account.balance += delta;
        return entry;
    }

    long balance(long userId) {
        return account(userId).balance;
    }

    /** The user's ledger, newest first. */
    List<Entry> ledger(long userId) {
        return account(userId).ledger;
    }

    /**
     * Credits points. A first phone bind ("phone_bind", from Accounts) also qualifies the invitee: its
     * inviter earns the tier reward of this invite.
     */
    void credit(long userId, long delta, String kind, String title) {
        add(userId, kind, delta, null, title);
        Accounts.User invitee = server.accounts.user(userId);
        Accounts.User inviter = "phone_bind".equals(kind) && invitee.invitedBy != null
            ? server.accounts.byInviteCode(invitee.invitedBy) : null;
        if (inviter == null) return;
        long earlier = ledger(inviter.id).stream().filter(e -> e.kind.equals("invite")).count();
        add(inviter.id, "invite", Invites.reward(earlier + 1), null, "邀请好友奖励").ref = userId;
    }

    /** Test hook: a manual top-up booked by customer service (the stand-in adds none by itself). */
    public void manualTopup(long userId, long points, long amountCents) {
        synchronized (server) {
            add(userId, "manual_credit", points, amountCents, "客服充值");
        }
    }

    /** Money the user has paid: the amounts of customer-service top-ups, as nothing else takes money here. */
    long paidCents(long userId) {
        long cents = 0;
        for (Entry entry : ledger(userId)) if (entry.kind.equals("manual_credit")) cents += entry.amountCents;
        return cents;
    }

    private LocalDate today() {
        return Instant.ofEpochMilli(server.now()).atZone(BEIJING).toLocalDate();
    }

    private JSONObject state(long userId, long earned) throws Exception {
        Account account = account(userId);
        LocalDate today = today();
        boolean checked = today.equals(account.lastCheckin);
        // The next check-in continues the streak only from today or yesterday.
        boolean continues = checked || today.minusDays(1).equals(account.lastCheckin);
        long next = REWARDS[(int) ((continues ? account.streakDays : 0) % 7)];
        return new JSONObject().put("balance", account.balance).put("day", today.toString())
            .put("checkedToday", checked).put("earned", earned).put("nextCheckinPoints", next)
            .put("streakDays", continues ? account.streakDays : 0).put("checkinDays", account.checkinDays)
            .put("checkinRuleVersion", 3).put("redemptionRuleVersion", 2).put("cartRedemptionEnabled", true);
    }

    @Override public boolean handle(Call call) throws Exception {
        if (!call.path.equals("/api/orders/points") && !call.path.startsWith("/api/orders/points/")) return false;
        if (call.user == null) { call.error(401, "UNAUTHORIZED", "请先登录"); return true; }
        long me = call.user.id;
        Account account = account(me);
        if (call.get("/api/orders/points")) {
            call.reply(200, state(me, 0));
        } else if (call.post("/api/orders/points/checkin")) {
            LocalDate today = today();
            long earned = 0;
            if (!today.equals(account.lastCheckin)) {
                account.streakDays = today.minusDays(1).equals(account.lastCheckin) ? account.streakDays + 1 : 1;
                account.checkinDays++;
                account.lastCheckin = today;
                earned = REWARDS[(int) ((account.streakDays - 1) % 7)];
                add(me, "checkin", earned, null, "每日签到");
            }
            call.reply(200, state(me, earned));
        } else if (call.get("/api/orders/points/history")) {
            history(call, account);
        } else if (call.post("/api/orders/points/redeem")) {
            redeem(call, account);
        } else if (call.post("/api/orders/points/redeem-cart")) {
            redeemCart(call, account);
        } else if (call.get("/api/orders/points/topup/history")) {
            topups(call, account);
        } else {
            call.error(404, "NOT_FOUND", "not found");
        }
        return true;
    }

    /** One month of the ledger, newest first, paged by the id of the oldest entry served. */
    private void history(Call call, Account account) throws Exception {
        int limit = Math.max(1, Math.min(20, parse(call.query.get("limit"), 20)));
        long before = parse(call.query.get("before"), Long.MAX_VALUE);
        long since = server.now() - 30L * 24 * 60 * 60 * 1000;
        JSONArray entries = new JSONArray();
        Object cursor = JSONObject.NULL;
        for (Entry entry : account.ledger) {
            if (entry.id >= before) continue;
            if (entry.created < since) break;
            if (entries.length() == limit) { cursor = String.valueOf(entries.getJSONObject(limit - 1).getLong("id")); break; }
            entries.put(new JSONObject().put("id", entry.id).put("kind", entry.kind).put("delta", entry.delta)
                .put("amountCents", entry.amountCents == null ? JSONObject.NULL : entry.amountCents)
                .put("created", entry.created).put("title", entry.title));
        }
        call.reply(200, new JSONObject().put("entries", entries).put("before", cursor));
    }

    /** Manual credits only, 20 a page, newest first. */
    private void topups(Call call, Account account) throws Exception {
        List<Entry> manual = new ArrayList<>();
        for (Entry entry : account.ledger) if (entry.kind.equals("manual_credit")) manual.add(entry);
        int page = Math.max(1, parse(call.query.get("page"), 1));
        int pages = Math.max(1, (manual.size() + 19) / 20);
        JSONArray rows = new JSONArray();
        for (int i = (page - 1) * 20; i < Math.min(manual.size(), page * 20); i++) {
            Entry entry = manual.get(i);
            rows.put(new JSONObject().put("id", "manual-" + entry.id).put("source", "manual").put("status", "credited")
                .put("points", entry.delta).put("amountCents", entry.amountCents).put("createdAt", entry.created));
        }
        call.reply(200, new JSONObject().put("page", page).put("pages", pages).put("orders", rows));
    }

    private void redeem(Call call, Account account) throws Exception {
        JSONObject body = call.body == null ? new JSONObject() : call.body;
        String requestId = body.optString("requestId");
        JSONObject product = server.catalog.product(body.optString("productId"));
        if (requestId.isEmpty() || product == null) { call.error(404, "PRODUCT_UNAVAILABLE", "作品暂不可用"); return; }
        long me = call.user.id;
        Orders.Order replay = account.requests.get(requestId);
        if (replay != null) { call.reply(200, new JSONObject().put("order", server.orders.json(replay)).put("replayed", true)); return; }
        Orders.Order owned = server.orders.paidOrderWith(me, product.getString("id"));
        if (owned != null) { call.reply(200, new JSONObject().put("order", server.orders.json(owned)).put("alreadyOwned", true)); return; }
        long cost = cost(product);
        if (product.getDouble("price") > 10000 || body.optLong("expectedPoints", -1) != cost) {
            call.reply(409, new JSONObject().put("error", "兑换积分已变化").put("code", "POINTS_PRICE_CHANGED").put("pointsCost", cost));
            return;
        }
        if (account.balance < cost) { insufficient(call, cost, account.balance); return; }
        Orders.Order order = server.orders.add(me, List.of(product), "points", cost, requestId);
        add(me, "redeem", -cost, null, "兑换：" + order.name);
        account.requests.put(requestId, order);
        call.reply(200, new JSONObject().put("order", server.orders.json(order)));
    }

    private void redeemCart(Call call, Account account) throws Exception {
        JSONObject body = call.body == null ? new JSONObject() : call.body;
        String requestId = body.optString("requestId");
        JSONArray ids = body.optJSONArray("productIds");
        long me = call.user.id;
        Orders.Order replay = account.requests.get(requestId);
        if (replay != null) { call.reply(200, new JSONObject().put("order", server.orders.json(replay))); return; }
        TreeSet<String> unique = new TreeSet<>();
        List<JSONObject> products = new ArrayList<>();
        long cost = 0;
        for (int i = 0; ids != null && i < ids.length(); i++) {
            JSONObject product = server.catalog.product(ids.optString(i));
            if (product == null || !unique.add(product.getString("id"))) { call.error(404, "PRODUCT_UNAVAILABLE", "作品暂不可用"); return; }
            products.add(product);
            cost += cost(product);
        }
        if (requestId.isEmpty() || products.isEmpty() || products.size() > 20) {
            call.error(400, "INVALID_INPUT", "请选择1至20件不同的作品");
            return;
        }
        if (body.optLong("expectedPoints", -1) != cost) {
            call.reply(409, new JSONObject().put("error", "兑换积分已变化，请重新确认").put("code", "POINTS_CART_PRICE_CHANGED")
                .put("pointsCost", cost));
            return;
        }
        if (account.balance < cost) { insufficient(call, cost, account.balance); return; }
        Orders.Order order = server.orders.add(me, products, "points", cost, requestId);
        add(me, "redeem_cart", -cost, null, "兑换：" + order.name);
        account.requests.put(requestId, order);
        call.reply(200, new JSONObject().put("order", server.orders.json(order)));
    }

    private static void insufficient(Call call, long cost, long balance) throws Exception {
        call.reply(402, new JSONObject().put("error", "积分不足").put("code", "POINTS_INSUFFICIENT")
            .put("pointsCost", cost).put("balance", balance));
    }

    /** 1 yuan = 100 points. */
    private static long cost(JSONObject product) throws Exception {
        return Math.round(product.getDouble("price") * 100);
    }

    private static int parse(String value, int fallback) {
        try { return value == null ? fallback : Integer.parseInt(value); } catch (NumberFormatException e) { return fallback; }
    }

    private static long parse(String value, long fallback) {
        try { return value == null ? fallback : Long.parseLong(value); } catch (NumberFormatException e) { return fallback; }
    }
}
