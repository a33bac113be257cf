/*
 * Tests the page against the recording call server: the broadcasts and POSTs sent on accept,
 * reject and hang-up, the end hint for each terminal status that GET /rtc/call/{id} returns, and
 * continued polling on other statuses or on a server that never answers. Requests are matched as
 * "METHOD path accessToken" prefixes, so the token "at" from serverIntent is part of each.
 */
package com.obvalin.dingrtc;

import static com.obvalin.dingrtc.DingRtcCallActivity.ACTION_ACCEPT;
import static com.obvalin.dingrtc.DingRtcCallActivity.ACTION_HANGUP;
import static com.obvalin.dingrtc.DingRtcCallActivity.ACTION_REJECT;
import static com.obvalin.dingrtc.DingRtcCallActivity.EXTRA_AUTO_JOIN;
import static com.obvalin.dingrtc.DingRtcCallActivity.EXTRA_BUYER_BASE;
import static com.obvalin.dingrtc.DingRtcCallActivity.EXTRA_CHANNEL_ID;
import static com.obvalin.dingrtc.DingRtcCallActivity.EXTRA_ROLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** Accept, reject and hang up, and the call server's status. */
@RunWith(RobolectricTestRunner.class)
public class CallServerTest extends CallTestSupport {

    private static final String HANGUP_POST = "POST /rtc/call/c1/hangup at";

    @Test
    public void acceptBroadcastsPostsThenJoins() {
        DingRtcCallActivity a = start(serverIntent(EXTRA_ROLE, "callee", EXTRA_AUTO_JOIN, "false"));
        advance(200);
        assertTrue(shown(a, "ding_rtc_accept_wrap"));
        view(a, "ding_rtc_accept").performClick();
        // Checked straight after the click, so the accept broadcast must already be sent when
        // performClick returns; the POST is counted only once the timer shows.
        assertEquals(List.of(ACTION_ACCEPT + " c1"), broadcasts());
        await(() -> text(a, "ding_rtc_status").matches("\\d\\d:\\d\\d"));
        assertEquals(1, count("POST /rtc/call/c1/accept at"));
        assertFalse(shown(a, "ding_rtc_accept_wrap"));
    }

    @Test
    public void hangupWhileRingingRejects() {
        DingRtcCallActivity a = start(serverIntent(EXTRA_ROLE, "callee", EXTRA_AUTO_JOIN, "false"));
        advance(200);
        view(a, "ding_rtc_hangup").performClick();
        await(a::isFinishing);
        // Hanging up while ringing broadcasts a reject but still posts to the hangup route.
        assertEquals(List.of(ACTION_REJECT + " c1"), broadcasts());
        assertEquals(1, count(HANGUP_POST));
    }

    @Test
    public void backInACallHangsUpOnce() throws Exception {
        DingRtcCallActivity a = joined(serverIntent());
        a.onBackPressed();
        await(a::isFinishing);
        // Destroying the page after back already hung up checks that teardown sends no second
        // broadcast or POST; the real sleep gives a stray POST time to arrive.
        controller.pause().stop().destroy();
        Thread.sleep(300);
        assertEquals(List.of(ACTION_HANGUP + " c1"), broadcasts());
        assertEquals(1, count(HANGUP_POST));
    }

    @Test
    public void terminalStatusEndsWithItsHint() {
        String[][] cases = {{"REJECTED", "对方已拒绝"}, {"CANCELLED", "通话已取消"},
            {"ENDED", "对方已挂断，通话结束"}, {"MISSED", "对方未接听"}, {"BUSY", "对方忙线"}};
        for (String[] c : cases) {
            // status is volatile and read on the server's thread, so each new page's polls see
            // this case's value.
            status = c[0];
            DingRtcCallActivity a = start(serverIntent());
            await(a::isFinishing);
            assertEquals(c[1], text(a, "ding_rtc_end_hint"));
        }
        assertEquals(5, broadcasts().stream().filter(b -> b.equals(ACTION_HANGUP + " c1")).count());
        // Zero POSTs: a page ended by the server's status posts nothing back.
        assertEquals(0, count("POST"));
    }

    @Test
    public void otherStatusOrNoAnswerKeepsPolling() throws Exception {
        // Accepts on loopback and closes at once, so the page gets no answer; the thread ends when
        // try-with-resources closes the socket and accept throws.
        try (ServerSocket mute = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            AtomicInteger hits = new AtomicInteger();
            new Thread(() -> {
                try {
                    while (true) {
                        mute.accept().close();
                        hits.incrementAndGet();
                    }
                } catch (IOException closed) {
                    // the test is over
                }
            }).start();
            // Channel "other" keeps this page out of the second page's RTC channel.
            DingRtcCallActivity unanswered = start(serverIntent(EXTRA_CHANNEL_ID, "other",
                    EXTRA_BUYER_BASE, "http://127.0.0.1:" + mute.getLocalPort()));
            DingRtcCallActivity ringing = start(serverIntent());
            await(() -> hits.get() >= 2 && count("GET /rtc/call/c1 at") >= 2);
            assertFalse(unanswered.isFinishing());
            assertFalse(ringing.isFinishing());
        }
    }
}
