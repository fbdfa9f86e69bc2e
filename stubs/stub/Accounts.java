// Stand-in for the store server (tests and the start only): accounts, sessions and phone verification under /api/auth.
// SMS is not sent: phone/send makes a random code, prints it and keeps it for lastSmsCode(phone).
package stub;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Accounts implements Area {
    static final class User {
        long id;
        String name;
        String avatarColor = "rose";
        String phone;
        boolean phoneOnly;
        String cohort = "new";
        String inviteCode;
        String invitedBy;
        String phoneReward = "available";
        String salt;
        String hash;
    }

    private static final class Challenge {
        String id, phone, purpose, code, inviteCode;
        long owner, expiresAt;
    }

    private static final class Ticket {
        long userId, expiresAt;
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    private final StoreServer server;
    private final List<User> users = new ArrayList<>();
    private final Map<String, Long> sessions = new HashMap<>();
    private final Map<String, Challenge> challenges = new HashMap<>();
    private final Map<String, Ticket> tickets = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();

    Accounts(StoreServer server) {
        this.server = server;
    }

    List<User> users() {
        return users;
    }

    User user(long id) {
        for (User user : users) if (user.id == id) return user;
        return null;
    }

    User byInviteCode(String code) {
        for (User user : users) if (user.inviteCode.equals(code)) return user;
        return null;
    }

    private User byName(String name) {
        for (User user : users) if (user.name.equalsIgnoreCase(name)) return user;
        return null;
    }

    private User byPhone(String phone) {
        for (User user : users) if (phone.equals(user.phone)) return user;
        return null;
    }

    /** The last code "sent" to this phone (+861XXXXXXXXXX), for tests. */
    String lastSmsCode(String phone) {
        return smsCodes.get(phone);
    }

    /** Whether any session of this user is open, for tests. */
    boolean signedIn(long userId) {
        return sessions.containsValue(userId);
    }

    User session(String cookieHeader) {
        Long id = sessions.get(token(cookieHeader));
        return id == null ? null : user(id);
    }

    private static String token(String cookieHeader) {
        if (cookieHeader != null) {
            for (String part : cookieHeader.split(";")) {
                if (part.trim().startsWith("sid=")) return part.trim().substring(4);
            }
        }
        return null;
    }

    JSONObject json(User user) throws Exception {
        return new JSONObject().put("id", user.id).put("username", user.name).put("avatarColor", user.avatarColor)
                .put("phoneOnly", user.phoneOnly).put("passwordLoginEnabled", user.hash != null)
                .put("phoneBound", user.phone != null).put("accountCohort", user.cohort);
    }

    private JSONObject reward(User user) throws Exception {
        boolean eligible = user.phoneReward.equals("available");
        return new JSONObject().put("eligible", eligible).put("amount", 300).put("state", user.phoneReward);
    }

    @Override
    public boolean handle(Call call) throws Exception {
        if (!call.path.startsWith("/api/auth/")) return false;
        String action = call.path.substring("/api/auth/".length());
        JSONObject body = call.body == null ? new JSONObject() : call.body;
        User me = call.user;
        switch (call.method + " " + action) {
            case "GET me":
                call.reply(200, new JSONObject().put("user", me == null ? JSONObject.NULL : json(me)));
                return true;
            case "POST login": {
                User user = byName(body.optString("username"));
                if (user == null || !matches(user, body.optString("password"))) {
                    // 400, not 401: for a 401 the JDK's HttpURLConnection in fixed-length streaming mode hands on no body.
                    call.error(400, "INVALID_CREDENTIALS", "用户名或密码错误");
                } else signIn(call, user);
                return true;
            }
            case "POST register": {
                String name = body.optString("username");
                String password = body.optString("password");
                if (!name.matches("[A-Za-z0-9_\\u3400-\\u9fff]{1,8}") || password.length() < 7 || password.length() > 24
                        || !Boolean.TRUE.equals(body.opt("adultConfirmed"))) {
                    call.error(400, "INVALID_INPUT", "用户名或密码不符合要求");
                } else if (byName(name) != null) {
                    call.error(409, "USERNAME_TAKEN", "用户名已被使用");
                } else {
                    User user = create(name);
                    setPassword(user, password);
                    signIn(call, user);
                }
                return true;
            }
            case "POST logout":
                sessions.remove(token(call.header("Cookie")));
                call.cookie("sid=; Path=/; Max-Age=0; Secure; HttpOnly");
                call.reply(200, new JSONObject().put("ok", true));
                return true;
            case "GET phone/status":
                phoneStatus(call, me);
                return true;
            case "POST phone/send":
                send(call, me, body);
                return true;
            default:
                break;
        }
        if (!"POST".equals(call.method)) return false;
        switch (action) {
            case "name": case "avatar": case "profile": case "phone/bind":
                if (me == null) { call.error(401, "UNAUTHORIZED", "请先登录"); return true; }
                break;
            case "phone/login": case "phone/register": case "phone/reset/verify": case "phone/reset/complete":
                break;
            default:
                return false;
        }
        switch (action) {
            case "name": {
                String name = body.optString("username");
                User other = byName(name);
                if (!name.matches("[a-z0-9_\\u3400-\\u9fff]{1,8}")) call.error(400, "INVALID_INPUT", "名字不符合要求");
                else if (other != null && other != me) call.error(409, "USERNAME_TAKEN", "这个名字已被使用");
                else { me.name = name; call.reply(200, new JSONObject().put("user", json(me))); }
                return true;
            }
            case "avatar": {
                String color = body.optString("avatarColor");
                if (!Arrays.asList("rose", "blue", "green", "purple", "gold").contains(color)) {
                    call.error(400, "INVALID_INPUT", "头像颜色不可用");
                } else { me.avatarColor = color; call.reply(200, new JSONObject().put("user", json(me))); }
                return true;
            }
            case "profile": {
                String next = body.optString("newPassword");
                if (!matches(me, body.optString("password"))) call.error(403, "INVALID_CREDENTIALS", "当前密码不正确");
                else if (next.length() < 7 || next.length() > 24 || !next.equals(body.optString("confirmPassword"))) {
                    call.error(400, "INVALID_INPUT", "新密码需为7—24位且两次一致");
                } else { setPassword(me, next); call.reply(200, new JSONObject().put("user", json(me))); }
                return true;
            }
            case "phone/reset/complete": {
                Ticket ticket = tickets.remove(body.optString("resetTicket"));
                String next = body.optString("newPassword");
                User user = ticket == null || ticket.expiresAt < server.now() ? null : user(ticket.userId);
                if (user == null) call.error(400, "PHONE_RESET_TICKET_INVALID", "验证已失效，请重新验证手机号");
                else if (me != null && me != user) call.error(409, "PHONE_ACCOUNT_CHANGED", "当前账号已变化，请重新验证");
                else if (next.length() < 7 || next.length() > 24 || !next.equals(body.optString("confirmPassword"))) {
                    call.error(400, "INVALID_INPUT", "新密码需为7—24位且两次一致");
                } else {
                    setPassword(user, next);
                    if (me == null) signIn(call, user);
                    else call.reply(200, new JSONObject().put("user", json(user)));
                }
                return true;
            }
            default:
                break;
        }
        // The remaining actions spend a phone challenge.
        Challenge challenge = challenges.get(body.optString("challengeId"));
        String purpose = action.equals("phone/reset/verify") ? "reset" : action.substring("phone/".length());
        if (challenge == null || !challenge.purpose.equals(purpose)) {
            call.error(400, "PHONE_CHALLENGE_INVALID", "验证码已失效，请重新获取");
            return true;
        }
        if (challenge.expiresAt < server.now()) {
            challenges.remove(challenge.id);
            call.error(400, "PHONE_CODE_EXPIRED", "验证码已过期，请重新获取");
            return true;
        }
        if (!challenge.code.equals(body.optString("code"))) {
            call.error(400, "PHONE_CODE_INVALID", "验证码不正确");
            return true;
        }
        if (challenge.owner != (me == null ? 0 : me.id) && !purpose.equals("reset")) {
            challenges.remove(challenge.id);
            call.error(409, "PHONE_ACTOR_CHANGED", "当前账号已变化，请重新获取验证码");
            return true;
        }
        challenges.remove(challenge.id);
        User holder = byPhone(challenge.phone);
        switch (purpose) {
            case "login":
                if (holder == null) call.error(404, "PHONE_NOT_BOUND", "该手机号尚未注册");
                else signIn(call, holder);
                return true;
            case "register": {
                String name = body.optString("username", "");
                if (holder != null) { call.error(409, "PHONE_ALREADY_BOUND", "该手机号已注册，请直接登录"); return true; }
                if (!name.isEmpty() && byName(name) != null) {
                    call.error(409, "PHONE_USERNAME_TAKEN", "昵称已被使用");
                    return true;
                }
                User user = create(name.isEmpty() ? freeName() : name);
                user.phoneOnly = true;
                bindPhone(user, challenge, body);
                signIn(call, user);
                return true;
            }
            case "bind":
                if (holder != null) call.error(409, "PHONE_ALREADY_BOUND", "该手机号已绑定其他账号");
                else if (me.phone != null) call.error(409, "PHONE_REBIND_NOT_SUPPORTED", "此账号已绑定手机号");
                else {
                    bindPhone(me, challenge, body);
                    call.reply(200, new JSONObject().put("user", json(me)).put("reward", reward(me)));
                }
                return true;
            default: { // reset/verify
                if (holder == null) { call.error(404, "PHONE_NOT_BOUND", "该手机号未绑定账号"); return true; }
                if (me != null && me != holder) {
                    call.error(409, "PHONE_ACCOUNT_CHANGED", "该手机号不属于当前账号");
                    return true;
                }
                Ticket ticket = new Ticket();
                ticket.userId = holder.id;
                ticket.expiresAt = server.now() + 300_000;
                String id = hex(32);
                tickets.put(id, ticket);
                call.reply(200, new JSONObject().put("ok", true).put("resetTicket", id).put("expiresInSeconds", 300));
                return true;
            }
        }
    }

    private void phoneStatus(Call call, User me) throws Exception {
        JSONObject status = new JSONObject().put("policyVersion", "optional-phone-v3").put("enabled", true)
                .put("accountRegistrationEnabled", true).put("accountCohort", me == null ? "new" : me.cohort)
                .put("phoneRegistrationOnly", true).put("firstBindingWithoutPassword", true)
                .put("requiresPhoneRegistration", false).put("newAccountPhoneOnly", false)
                .put("phoneOnly", me != null && me.phoneOnly).put("phoneBound", me != null && me.phone != null)
                .put("maskedPhone", me == null || me.phone == null ? ""
                        : me.phone.substring(3, 6) + "****" + me.phone.substring(10));
        if (me != null) status.put("reward", reward(me));
        call.reply(200, status);
    }

    private void send(Call call, User me, JSONObject body) throws Exception {
        String phone = body.optString("phone");
        String purpose = body.optString("purpose");
        String invite = body.optString("inviteCode", "");
        if (!phone.matches("\\+861[3-9][0-9]{9}") || !Arrays.asList("register", "login", "bind", "reset").contains(purpose)) {
            call.error(400, "PHONE_INVALID", "请输入正确的手机号");
            return;
        }
        if (purpose.equals("bind") && me == null) {
            call.error(401, "UNAUTHORIZED", "请先登录");
            return;
        }
        if (!invite.isEmpty() && (byInviteCode(invite) == null || me != null && byInviteCode(invite) == me)) {
            call.error(400, "INVITE_CODE_INVALID", "邀请码无效");
            return;
        }
        for (Challenge old : challenges.values()) {
            if (old.phone.equals(phone) && old.expiresAt - 540_000 > server.now()) {
                call.reply(429, new JSONObject().put("error", "发送过于频繁，请稍后再试").put("code", "PHONE_RATE_LIMITED")
                        .put("retryAfterSeconds", (old.expiresAt - 540_000 - server.now() + 999) / 1000));
                return;
            }
        }
        Challenge challenge = new Challenge();
        challenge.id = hex(24);
        challenge.phone = phone;
        challenge.purpose = purpose;
        challenge.code = String.format(Locale.ROOT, "%06d", RANDOM.nextInt(1_000_000));
        challenge.inviteCode = invite;
        challenge.owner = me == null ? 0 : me.id;
        challenge.expiresAt = server.now() + 600_000;
        challenges.put(challenge.id, challenge);
        smsCodes.put(phone, challenge.code);
        System.out.println("[store stand-in] SMS to " + phone + " (" + purpose + "): " + challenge.code);
        call.reply(200, new JSONObject().put("ok", true).put("challengeId", challenge.id)
                .put("expiresInSeconds", 600).put("retryAfterSeconds", 60));
    }

    private void bindPhone(User user, Challenge challenge, JSONObject body) {
        user.phone = challenge.phone;
        String invite = body.optString("inviteCode", challenge.inviteCode);
        User inviter = invite.isEmpty() ? null : byInviteCode(invite);
        if (user.invitedBy == null && inviter != null && inviter != user) user.invitedBy = invite;
        if (user.phoneReward.equals("available")) {
            user.phoneReward = "granted";
            server.points.credit(user.id, 300, "phone_bind", "绑定手机号奖励");
        }
    }

    private void signIn(Call call, User user) throws Exception {
        String token = hex(32);
        sessions.put(token, user.id);
        call.cookie("sid=" + token + "; Path=/; Secure; HttpOnly");
        call.reply(200, new JSONObject().put("user", json(user)));
    }

    private User create(String name) {
        User user = new User();
        user.id = users.isEmpty() ? 1001 : users.get(users.size() - 1).id + 1;
        user.name = name;
        String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        do {
            StringBuilder code = new StringBuilder();
            for (int i = 0; i < 6; i++) code.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
            user.inviteCode = code.toString();
        } while (byInviteCode(user.inviteCode) != null);
        users.add(user);
        return user;
    }

    private String freeName() {
        String name;
        do name = "用户" + (1000 + RANDOM.nextInt(9000)); while (byName(name) != null);
        return name;
    }

    private void setPassword(User user, String password) throws Exception {
        user.salt = hex(16);
        user.hash = sha256(user.salt + password);
    }

    static boolean matches(User user, String password) throws Exception {
        return user.hash != null && MessageDigest.isEqual(user.hash.getBytes(StandardCharsets.UTF_8),
                sha256(user.salt + password).getBytes(StandardCharsets.UTF_8));
    }

    private static String sha256(String text) throws Exception {
        return hexOf(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static String hex(int bytes) {
        byte[] raw = new byte[bytes];
        RANDOM.nextBytes(raw);
        return hexOf(raw);
    }

    private static String hexOf(byte[] raw) {
        StringBuilder out = new StringBuilder();
        for (byte b : raw) out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return out.toString();
    }
}
