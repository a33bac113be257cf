/*
 * Fakes network loss by calling the ConnectivityManager callbacks the page registered, then steps
 * the looper clock to check when the hang-up fires: 3 s by default, 30 s for a requested 45, and
 * never if the network returns first.
 */
package com.obvalin.dingrtc;

import static com.obvalin.dingrtc.DingRtcCallActivity.EXTRA_CONN_LOST_HANGUP_DELAY;
import static com.obvalin.dingrtc.DingRtcCallActivity.EXTRA_CONN_LOST_HANGUP_ENABLED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.Network;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;

import java.util.Set;

/** A network lost during a call hangs up after the delay unless it comes back first. */
@RunWith(RobolectricTestRunner.class)
public class NetworkLossTest extends CallTestSupport {

    private final Network network = ShadowNetwork.newInstance(1);

    private static Set<ConnectivityManager.NetworkCallback> callbacks(DingRtcCallActivity a) {
        return shadowOf(a.getSystemService(ConnectivityManager.class)).getNetworkCallbacks();
    }

    private void assertHangsUpAfter(DingRtcCallActivity a, long ms) {
        callbacks(a).forEach(c -> c.onLost(network));
        // Brackets the deadline by 100 ms: nothing at ms-100, the hint by ms+100.
        advance(ms - 100);
        assertFalse(a.isFinishing());
        assertFalse(shown(a, "ding_rtc_end_hint"));
        advance(200);
        assertEquals("网络已断开，通话结束", text(a, "ding_rtc_end_hint"));
        await(a::isFinishing);
        assertEquals(1, count("POST /rtc/call/c1/hangup at"));
    }

    @Test
    public void lostNetworkHangsUpAfterThreeSeconds() {
        assertHangsUpAfter(joined(serverIntent()), 3000);
    }

    @Test
    public void delayIsClampedAndAReturningNetworkCancelsTheHangup() {
        DingRtcCallActivity a = joined(serverIntent(EXTRA_CONN_LOST_HANGUP_DELAY, "45"));
        callbacks(a).forEach(c -> c.onLost(network));
        // Back at 29 of 30 s; 49 s in total with no hang-up means it was cancelled, and the next
        // loss waits the full 30 s again.
        advance(29_000);
        callbacks(a).forEach(c -> c.onAvailable(network));
        advance(20_000);
        assertFalse(a.isFinishing());
        assertHangsUpAfter(a, 30_000);
    }

    @Test
    public void turnedOffRegistersNothing() {
        // Each start makes a new page, so the counts are per page: none when turned off, one
        // otherwise.
        assertTrue(callbacks(start(intent(EXTRA_CONN_LOST_HANGUP_ENABLED, "false"))).isEmpty());
        assertEquals(1, callbacks(start(intent())).size());
    }
}
