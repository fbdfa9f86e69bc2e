// Stand-in for the store server (tests and the start only): /api/auth/invite/status and /records (NativeInviteFlow,
// NativeInviteRecords). An invitee is a user whose invitedBy is the code; it qualifies at its first phone
// bind, when Points books the inviter's "invite" reward.
package stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

final class Invites implements Area {
    private final StoreServer server;

    Invites(StoreServer server) {
        this.server = server;
    }

    /** Points for the n-th qualified invite. */
    static int reward(long n) {
        return n <= 5 ? 300 : n <= 10 ? 350 : n <= 20 ? 450 : 500;
    }

    @Override public boolean handle(Call call) throws Exception {
        boolean status = call.get("/api/auth/invite/status");
        if (!status && !call.get("/api/auth/invite/records")) return false;
        Accounts.User me = call.user;
        if (me == null) {
            // A guest asks for the status on the invite link's way to registration: no code, no invites, a code to apply.
            if (status) call.reply(200, status(true, 0, 0, 0, "available", null));
            else call.error(401, "UNAUTHORIZED", "请先登录");
            return true;
        }
        // Rows: granted ones in reward order, then invitees not yet qualified.
        List<JSONObject> rows = new ArrayList<>();
        long earned = 0;
        List<Points.Entry> rewards = new ArrayList<>();
        for (Points.Entry entry : server.points.ledger(me.id)) if (entry.kind.equals("invite")) rewards.add(0, entry);
        List<Long> granted = new ArrayList<>();
        for (Points.Entry entry : rewards) {
            granted.add(entry.ref);
            earned += entry.delta;
            rows.add(new JSONObject().put("id", "invite-" + entry.ref).put("name", server.accounts.user(entry.ref).name)
                .put("state", "granted").put("qualifiedAt", entry.created).put("amount", entry.delta));
        }
        for (Accounts.User user : server.accounts.users()) {
            if (!me.inviteCode.equals(user.invitedBy) || granted.contains(user.id)) continue;
            rows.add(new JSONObject().put("id", "invite-" + user.id).put("name", user.name).put("state", "pending")
                .put("qualifiedAt", 0).put("amount", JSONObject.NULL));
        }
        if (status) {
            call.reply(200, status(me.phone == null && me.invitedBy == null, granted.size(), earned, rows.size() - granted.size(),
                me.phoneReward, me.inviteCode));
            return true;
        }
        int pages = Math.max(1, (rows.size() + 19) / 20);
        int page;
        try { page = Math.max(1, Math.min(pages, Integer.parseInt(call.query.get("page")))); }
        catch (RuntimeException e) { page = 1; }
        call.reply(200, new JSONObject().put("page", page).put("pageSize", 20).put("total", rows.size())
            .put("totalPages", pages).put("rows", new JSONArray(rows.subList((page - 1) * 20, Math.min(rows.size(), page * 20)))));
        return true;
    }

    /** The invite status; a null code gives neither code nor share link. */
    private static JSONObject status(boolean canApplyCode, int qualified, long earned, int pending, String newcomer, String code)
            throws Exception {
        JSONArray tiers = new JSONArray()
            .put(new JSONObject().put("from", 1).put("through", 5).put("points", 300))
            .put(new JSONObject().put("from", 6).put("through", 10).put("points", 350))
            .put(new JSONObject().put("from", 11).put("through", 20).put("points", 450))
            .put(new JSONObject().put("from", 21).put("through", JSONObject.NULL).put("points", 500));
        return new JSONObject().put("enabled", true).put("policyVersion", "optional-phone-v3")
            .put("inviterRewardPoints", 300).put("newcomerRewardPoints", 300).put("canApplyCode", canApplyCode)
            .put("qualifiedInvites", qualified).put("totalEarned", earned).put("pendingCount", pending)
            .put("newcomerReward", new JSONObject().put("amount", 300).put("state", newcomer))
            .put("code", code == null ? JSONObject.NULL : code)
            .put("shareUrl", code == null ? JSONObject.NULL : "https://invite.example/invite/" + code)
            .put("rewardTiers", tiers).put("nextInviterReward", reward(qualified + 1));
    }
}
