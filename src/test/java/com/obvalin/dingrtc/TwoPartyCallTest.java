/*
 * Pairs two pages in the test's channel, users u1 and u2, and checks what each shows of the other:
 * the full-screen remote and small local windows, the voice panel once the peer goes voice, ending
 * on the peer's hang-up, and tapping and dragging the small window. The engine reports on its own
 * threads, so every check of the peer's effect waits with await.
 */
package com.obvalin.dingrtc;

import static com.obvalin.dingrtc.DingRtcCallActivity.ACTION_HANGUP;
import static com.obvalin.dingrtc.DingRtcCallActivity.EXTRA_PEER_NAME;
import static com.obvalin.dingrtc.DingRtcCallActivity.EXTRA_USER_ID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** Two pages in one channel reach each other through the RTC stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TwoPartyCallTest extends CallTestSupport {

    private static FrameLayout.LayoutParams frame(DingRtcCallActivity a, String name) {
        return (FrameLayout.LayoutParams) view(a, name).getLayoutParams();
    }

    private static void assertSmall(DingRtcCallActivity a, String name) {
        float density = a.getResources().getDisplayMetrics().density;
        // 110 by 160 dp rounded to pixels; at density 2 that is 220 by 320.
        assertEquals(Math.round(110 * density), frame(a, name).width);
        assertEquals(Math.round(160 * density), frame(a, name).height);
    }

    /** Both pages joined, each showing the other's video. */
    private DingRtcCallActivity[] pair(DingRtcCallActivity a) {
        // u2 differs from the default u1, so the engine's online notices tell the two members
        // apart.
        DingRtcCallActivity b = joined(intent(EXTRA_USER_ID, "u2"));
        await(() -> shown(a, "ding_rtc_remote_container") && shown(b, "ding_rtc_remote_container"));
        return new DingRtcCallActivity[] {a, b};
    }

    private static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void peerVideoIsMainOwnViewSmallOrPeerPanelWithoutVideo() {
        // Only the first page gets a peer name, so only its voice panel name is checked.
        DingRtcCallActivity[] ab = pair(joined(intent(EXTRA_PEER_NAME, "Bob")));
        for (DingRtcCallActivity p : ab) {
            assertSmall(p, "ding_rtc_local_container");
            assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, frame(p, "ding_rtc_remote_container").width);
        }
        // u2 stops publishing video, so u1 is expected to hide the remote container for the voice
        // panel while its own window stays small.
        view(ab[1], "ding_rtc_btn_voice").performClick();
        await(() -> shown(ab[0], "ding_rtc_peer_voice_panel"));
        assertEquals("Bob", text(ab[0], "ding_rtc_peer_voice_name"));
        assertFalse(shown(ab[0], "ding_rtc_remote_container"));
        assertSmall(ab[0], "ding_rtc_local_container");
    }

    @Test
    public void peerHangupEndsThisPage() {
        DingRtcCallActivity[] ab = pair(joined(serverIntent()));
        view(ab[1], "ding_rtc_hangup").performClick();
        await(ab[0]::isFinishing);
        assertEquals("对方已挂断，通话结束", text(ab[0], "ding_rtc_end_hint"));
        assertTrue(broadcasts().contains(ACTION_HANGUP + " c1"));
        // Both pages share callId c1, yet exactly one hangup POST is expected in all.
        assertEquals(1, count("POST /rtc/call/c1/hangup at"));
    }

    @Test
    public void smallWindowSwapsOnTapAndDragsInsideTheScreen() {
        DingRtcCallActivity a = pair(joined(intent()))[0];
        View root = view(a, "ding_rtc_root");
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, "拖动小窗或点按切换大小屏", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        View hotspot = found.get(0);
        // Down and up at one point is a tap, which swaps the windows: remote small, local full.
        touch(hotspot, MotionEvent.ACTION_DOWN, 0, 0);
        touch(hotspot, MotionEvent.ACTION_UP, 0, 0);
        assertSmall(a, "ding_rtc_remote_container");
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, frame(a, "ding_rtc_local_container").width);

        touch(hotspot, MotionEvent.ACTION_DOWN, 0, 0);
        // A drag far past the screen edge must leave the window clamped inside root, with positive
        // margins.
        touch(hotspot, MotionEvent.ACTION_MOVE, 5000, 5000);
        touch(hotspot, MotionEvent.ACTION_UP, 5000, 5000);
        FrameLayout.LayoutParams pip = frame(a, "ding_rtc_remote_container");
        assertSmall(a, "ding_rtc_remote_container");
        assertTrue(root.getWidth() > 0 && pip.leftMargin > 0 && pip.topMargin > 0);
        assertTrue(pip.leftMargin + pip.width <= root.getWidth());
        assertTrue(pip.topMargin + pip.height <= root.getHeight());
    }
}
