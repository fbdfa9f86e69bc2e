/*
 * Pins how NativeSession handles replies to sign-in, profile edits, logout and phone sign-in. It
 * uses Server, a stub transport that keeps the last request, and a settable clock. Each session
 * call hands Server a request, and a later answer completes it with a status and a JSON body, so a
 * test alternates calls and answers. NativePhoneFlowTest reuses Server and the session factory.
 */
package cn.midelia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/** How the session reads the store's replies to sign-in, profile and phone requests. */
public class NativeSessionTest {
    private static final String ALICE = "{\"user\":{\"id\":1001,\"username\":\"alice\",\"avatarColor\":\"rose\"}}";
    private static final String CHALLENGE = "ab".repeat(24);

    private final Server server = new Server();
    private long now = 100_000;
    private final NativeSession session = session(server, () -> now);

    @Test
    public void failedEditsShowTheServerTextAndHoldFurtherEditsForThreeSeconds() throws Exception {
        signIn(ALICE);
        // The name is trimmed and lower-cased before it is sent.
        session.rename(1001, " Bob ");
        assertEquals("bob", server.body.getString("username"));
        server.answer(409, "{\"error\":\"这个名字已被使用\",\"code\":\"USERNAME_TAKEN\"}");
        assertEquals("这个名字已被使用", session.snapshot().message);
        // A 409 with server text leaves the account verified; only the edit failed.
        assertTrue(session.snapshot().verified);
        // Within three seconds of that failure, another edit is held back; the action list shows
        // no request for it.
        session.rename(1001, "carol");
        assertEquals("刚才的保存未完成，请稍后重试", session.snapshot().message);
        assertEquals(List.of("me", "name"), server.actions);

        now += 3000;
        session.rename(1001, "carol");
        // A 502 leaves the result unknown. Its long error text is replaced by a generic message
        // and the account is marked unverified, which blocks the next edit.
        server.answer(502, "{\"error\":\"" + "错".repeat(241) + "\"}");
        assertFalse(session.snapshot().verified);
        assertEquals("资料保存结果尚未确认，请重新核验账号", session.snapshot().message);
        now += 3000;
        session.rename(1001, "dave");
        assertEquals("请先核验当前账号，资料未修改", session.snapshot().message);
    }

    @Test
    public void editRepliesMustEchoTheValueForTheSameAccount() throws Exception {
        signIn(ALICE);
        session.avatar(1001, "gold");
        // A reply that echoes a colour other than the one requested is treated as an incomplete
        // verification.
        server.answer(200, "{\"user\":{\"id\":1001,\"username\":\"alice\",\"avatarColor\":\"blue\"}}");
        assertFalse(session.snapshot().verified);
        assertEquals("账号核验返回不完整，请重新连接", session.snapshot().message);

        now += 3000;
        session.check(true);
        server.answer(200, ALICE);
        session.rename(1001, "bob");
        // A reply for another account id unverifies the session but keeps the known user.
        server.answer(200, "{\"user\":{\"id\":1002,\"username\":\"bob\"}}");
        assertFalse(session.snapshot().verified);
        assertEquals("alice", session.snapshot().user.username);
    }

    @Test
    public void aRefusedSessionExpiresAndOnlyAConfirmedLogoutSignsOut() throws Exception {
        // A 401 on start leaves no user and marks the session expired.
        signIn("{\"error\":\"请先登录\"}");
        assertNull(session.snapshot().user);
        assertTrue(session.snapshot().expired);
        session.login("alice", "secret77");
        server.answer(200, ALICE);
        assertTrue(session.snapshot().verified);
        assertFalse(session.snapshot().expired);

        session.logout();
        // A logout reply without ok true keeps the user signed in.
        server.answer(200, "{}");
        assertEquals("alice", session.snapshot().user.username);
        assertEquals("账号核验返回不完整，请重新连接", session.snapshot().message);
        session.logout();
        server.answer(200, "{\"ok\":true}");
        assertNull(session.snapshot().user);
        assertFalse(session.snapshot().expired);
    }

    @Test
    public void onlyFinalPhoneRefusalsSpendTheCode() throws Exception {
        signIn("{\"user\":null}");
        session.phoneLogin(CHALLENGE, "12345");
        server.answer(400, "{\"error\":\"验证码不正确\",\"code\":\"PHONE_CODE_INVALID\"}");
        assertEquals("验证码不正确", session.snapshot().message);
        // A wrong code may be retried, while an expired one spends the challenge.
        assertFalse(session.phoneGrantInvalid());
        session.phoneLogin(CHALLENGE, "123456");
        server.answer(400, "{\"error\":\"验证码已过期，请重新获取\",\"code\":\"PHONE_CODE_EXPIRED\"}");
        assertTrue(session.phoneGrantInvalid());

        // An upper-case challenge and a three-digit code are both refused before any request; the
        // count of three actions, me plus two phone logins, shows it.
        session.phoneLogin(CHALLENGE.toUpperCase(), "123456");
        assertEquals("请先获取验证码并正确填写", session.snapshot().message);
        session.phoneLogin(CHALLENGE, "123");
        assertEquals("请先获取验证码并正确填写", session.snapshot().message);
        assertEquals(3, server.actions.size());
    }

    @Test
    public void identitiesOutsideTheAgreedShapeAreRefused() throws Exception {
        // A 2-to-the-53rd, fractional or text id, a 25-character name and an unknown avatar colour
        // are each refused.
        for (String user : new String[] {"{\"id\":9007199254740992,\"username\":\"a\"}", "{\"id\":1.5,\"username\":\"a\"}",
                "{\"id\":\"7\",\"username\":\"a\"}", "{\"id\":7,\"username\":\"" + "a".repeat(25) + "\"}",
                "{\"id\":7,\"username\":\"a\",\"avatarColor\":\"red\"}"}) {
            assertThrows(user, Exception.class, () -> new NativeSession.User(new JSONObject(user)));
        }
        // phoneOnly implies a bound phone and no password sign-in.
        NativeSession.User phoneOnly = new NativeSession.User(new JSONObject("{\"id\":7,\"username\":\"a\",\"phoneOnly\":true}"));
        assertTrue(phoneOnly.phoneBound);
        assertFalse(phoneOnly.passwordLoginEnabled);
    }

    private void signIn(String me) throws Exception {
        session.start();
        // A body holding an error is answered with 401, anything else with 200.
        server.answer(me.contains("error") ? 401 : 200, me);
    }

    /** A session with nothing cached, talking to the server. */
    static NativeSession session(Server server, NativeSession.Clock clock) {
        // The cache loads nothing and ignores saves, so all state comes from server replies.
        return new NativeSession(server, new NativeSession.Cache() {
            @Override public void load(Loaded loaded) { }
            @Override public void save(NativeSession.User user) { }
            @Override public void close() { }
        }, clock, null);
    }

    /** The store's side: keeps each request and answers the last one when told. */
    static final class Server implements NativeSession.Transport {
        /**
         * Every action in request order; body keeps only the latest request body for assertions.
         */
        final List<String> actions = new ArrayList<>();
        JSONObject body;
        private NativeSession.Reply reply;

        @Override public String request(String action, JSONObject body, NativeSession.Scope scope, NativeSession.Reply reply) {
            actions.add(action);
            this.body = body;
            this.reply = reply;
            return action;
        }

        @Override public void cancel(String token) { }

        @Override public void close() { }

        /**
         * Clears the pending reply before completing it, so a request made from inside the
         * callback keeps its own reply; answering with nothing pending throws a
         * NullPointerException.
         */
        void answer(int status, String json) throws Exception {
            NativeSession.Reply pending = reply;
            reply = null;
            pending.complete(status, new JSONObject(json), null);
        }
    }
}
