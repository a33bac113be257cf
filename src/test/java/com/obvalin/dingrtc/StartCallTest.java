/*
 * Covers starting: a caller joins and its timer counts up, an empty token closes the page with a
 * toast, and a previewing callee joins on a new Intent with autoJoin true.
 */
package com.obvalin.dingrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** A caller's page joins at once; a callee's joins on a later autoJoin Intent. */
@RunWith(RobolectricTestRunner.class)
public class StartCallTest extends CallTestSupport {

    @Test
    public void callerJoinsAndCountsUp() throws Exception {
        DingRtcCallActivity a = joined(intent());
        assertEquals("00:00", text(a, "ding_rtc_status"));
        assertTrue(shown(a, "ding_rtc_tap_layer"));
        assertTrue(shown(a, "ding_rtc_voice_wrap"));
        // Both a real 1.1 s sleep and a 1 s looper advance pass, so the count-up moves whichever
        // clock the page reads.
        Thread.sleep(1100);
        advance(1000);
        assertNotEquals("00:00", text(a, "ding_rtc_status"));
        assertFalse(a.isFinishing());
    }

    @Test
    public void missingTokenClosesThePage() {
        // An empty token, not only a missing one, closes the page.
        DingRtcCallActivity a = start(intent(DingRtcCallActivity.EXTRA_TOKEN, ""));
        advance(300);
        assertEquals("通话参数不完整", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }

    @Test
    public void laterAutoJoinIntentJoinsAPreviewingCallee() {
        DingRtcCallActivity a = start(intent(DingRtcCallActivity.EXTRA_ROLE, "callee",
                DingRtcCallActivity.EXTRA_AUTO_JOIN, "false"));
        advance(1000);
        assertTrue(shown(a, "ding_rtc_accept_wrap"));
        // newIntent reaches the running page through onNewIntent, so the hidden accept row shows
        // that same page joined.
        controller.newIntent(intent(DingRtcCallActivity.EXTRA_ROLE, "callee",
                DingRtcCallActivity.EXTRA_AUTO_JOIN, "true"));
        await(() -> text(a, "ding_rtc_status").matches("\\d\\d:\\d\\d"));
        assertFalse(shown(a, "ding_rtc_accept_wrap"));
    }
}
