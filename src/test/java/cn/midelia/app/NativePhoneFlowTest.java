/*
 * Drives NativePhoneFlow and NativePhoneResetFlow through the NativeSessionTest server stub and a
 * settable millisecond clock. Each flow call records a request on the stub, and a later
 * server.answer completes it, so assertions after an answer see the flow's reaction to that reply.
 * Tests cover number normalization, code length, the send cooldown, challenge lifetime, server
 * refusals and reset ticket expiry.
 */
package cn.midelia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The SMS-code rules under sign-in, registration, binding and reset. */
public class NativePhoneFlowTest {
    private static final String STATUS = "{\"policyVersion\":\"optional-phone-v3\",\"enabled\":true,"
            + "\"accountRegistrationEnabled\":true,\"phoneRegistrationOnly\":true}";
    /**
     * A 48-character lowercase hex challenge id; a challenge of any other shape is refused below.
     */
    private static final String CHALLENGE = "ab".repeat(24);

    private final NativeSessionTest.Server server = new NativeSessionTest.Server();
    private long now = 100_000;
    /**
     * The session shares the stub server and reads the same now field, so advancing now moves the
     * session and every flow built on it together.
     */
    private final NativeSession session = NativeSessionTest.session(server, () -> now);

    @Test
    public void onlyChinaMobileNumbersAndFourToEightDigitCodesPass() {
        assertEquals("+8613800138000", NativePhoneFlow.normalize("138 0013 8000"));
        assertEquals("+8613800138000", NativePhoneFlow.normalize("+86 (138) 0013-8000"));
        assertEquals("+8613800138000", NativePhoneFlow.normalize("008613800138000"));
        assertEquals("+8613800138000", NativePhoneFlow.normalize("8613800138000"));
        // A refused number comes back as an empty string rather than an error.
        assertEquals("", NativePhoneFlow.normalize("12800138000"));
        assertEquals("", NativePhoneFlow.normalize("138a0013800"));
        assertTrue(NativePhoneFlow.validCode("1234"));
        assertFalse(NativePhoneFlow.validCode("123") || NativePhoneFlow.validCode(null));
    }

    @Test
    public void aSentCodeHoldsForItsNumberAndEveryFlowWaitsAtLeastAMinute() throws Exception {
        NativePhoneFlow flow = registering();
        flow.send("138 0013 8000", "", false);
        // Without the adult confirmation, the send is refused with a message.
        assertEquals("请先确认已年满18周岁及本次绑定关系", flow.snapshot().message);
        flow.send("138 0013 8000", "", true);
        assertEquals("+8613800138000", server.body.getString("phone"));
        assertTrue(server.body.getBoolean("adultConfirmed"));
        // This reply grants the challenge for 600 seconds. It is returned only for the number it
        // was sent to, and the two-argument form with a second value gets none back.
        server.answer(200, "{\"ok\":true,\"challengeId\":\"" + CHALLENGE + "\",\"expiresInSeconds\":600,\"retryAfterSeconds\":5}");
        assertEquals(CHALLENGE, flow.challenge("13800138000"));
        assertEquals("", flow.challenge("13800138001"));
        assertEquals("", flow.challenge("13800138000", "ABC234"));
        // A new flow on the same session still reports a 60-second wait although the reply asked
        // for 5, so the wait is at least a minute and a new flow sees it too.
        assertEquals(60, new NativePhoneFlow(session, () -> now, null).snapshot().retrySeconds);
        flow.send("13800138000", "", true);
        assertEquals("请等待当前验证码发送间隔结束", flow.snapshot().message);
        now += 600_000;
        // After 600 seconds the challenge has lapsed and reads as empty.
        assertEquals("", flow.challenge("13800138000"));
    }

    @Test
    public void serverRefusalsSetTheWaitAndAPackageLimitStopsEveryFlow() throws Exception {
        NativePhoneFlow flow = registering();
        flow.send("13800138000", "", true);
        // A 429 reply takes its wait from retryAfterSeconds and shows the server's error text.
        server.answer(429, "{\"error\":\"发送过于频繁，请稍后再试\",\"code\":\"PHONE_RATE_LIMITED\",\"retryAfterSeconds\":45}");
        assertEquals("发送过于频繁，请稍后再试", flow.snapshot().message);
        assertEquals(45, flow.snapshot().retrySeconds);
        now += 45_000;
        flow.send("13800138000", "", true);
        // A 47-character challenge id is refused, so the send counts as unconfirmed and no
        // challenge is held.
        server.answer(200, "{\"ok\":true,\"challengeId\":\"" + CHALLENGE.substring(1) + "\",\"expiresInSeconds\":600,\"retryAfterSeconds\":60}");
        assertEquals("", flow.challenge("13800138000"));
        assertEquals("发送结果暂未确认，请稍后重试", flow.snapshot().message);
        now += 60_000;
        flow.send("13800138000", "", true);
        // A package-limit refusal reaches beyond this flow: a new flow on the session starts
        // disabled and shows the server's text.
        server.answer(403, "{\"error\":\"今日短信额度已用完\",\"code\":\"PHONE_PACKAGE_LIMIT\"}");
        NativePhoneFlow other = new NativePhoneFlow(session, () -> now, null);
        assertFalse(other.snapshot().enabled);
        assertEquals("今日短信额度已用完", other.snapshot().message);
    }

    @Test
    public void aResetTicketNeedsTheAgreedShapeAndLapses() throws Exception {
        NativePhoneResetFlow reset = new NativePhoneResetFlow(session, () -> now, null);
        reset.verify(CHALLENGE, "12");
        assertEquals("请先获取并填写有效的短信验证码", reset.message());
        reset.verify(CHALLENGE, "123456");
        // A fractional expiresInSeconds leaves the ticket unconfirmed instead of being rounded.
        server.answer(200, "{\"ok\":true,\"resetTicket\":\"" + "c".repeat(64) + "\",\"expiresInSeconds\":300.5}");
        assertFalse(reset.verified());
        assertEquals("验证结果尚未确认，请重新获取验证码后重试", reset.message());
        reset.verify(CHALLENGE, "123456");
        server.answer(200, "{\"ok\":true,\"resetTicket\":\"" + "c".repeat(64) + "\",\"expiresInSeconds\":300}");
        assertEquals("c".repeat(64), reset.ticket());
        // The ticket lapses 300 seconds after the reply.
        now += 300_000;
        assertEquals("", reset.ticket());
        reset.verify(CHALLENGE, "123456");
        // An expired-code refusal marks the challenge unusable, so a new one must be fetched.
        server.answer(400, "{\"error\":\"验证码已过期，请重新获取\",\"code\":\"PHONE_CODE_EXPIRED\"}");
        assertTrue(reset.challengeInvalid());
        assertEquals("验证码已过期，请重新获取", reset.message());
    }

    /** A signed-out session and a registration flow whose status is read. */
    private NativePhoneFlow registering() throws Exception {
        // The answer of no user leaves the session signed out; checkStatus then sends a status
        // request that STATUS answers with phone registration enabled.
        session.start();
        server.answer(200, "{\"user\":null}");
        NativePhoneFlow flow = new NativePhoneFlow(session, () -> now, null);
        flow.purpose("register");
        flow.checkStatus();
        server.answer(200, STATUS);
        return flow;
    }
}
