/*
 * Drives one page's own controls with no peer: a callee without auto-join rings and previews,
 * in-call buttons change label and image as they toggle, taps on the video layer hide and restore
 * the top info and controls, and the hide button sends the task back. Controls are found by name
 * suffix, so each one needs matching ding_rtc_btn_ and ding_rtc_label_ ids.
 */
package com.obvalin.dingrtc;

import static com.obvalin.dingrtc.DingRtcCallActivity.EXTRA_AUTO_JOIN;
import static com.obvalin.dingrtc.DingRtcCallActivity.EXTRA_ROLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Ringing, the in-call buttons, the tap on the video and the hide button. */
@RunWith(RobolectricTestRunner.class)
public class CallControlsTest extends CallTestSupport {

    /**
     * A callee with autoJoin false stays ringing; the 200 ms advance runs the main-looper tasks
     * due by then before views are read.
     */
    private DingRtcCallActivity ringing() {
        DingRtcCallActivity a = start(intent(EXTRA_ROLE, "callee", EXTRA_AUTO_JOIN, "false"));
        advance(200);
        return a;
    }

    /** Taps the button {@code name} and checks the label and image it then shows. */
    private static void tap(DingRtcCallActivity a, String name, String label, String image) {
        view(a, "ding_rtc_btn_" + name).performClick();
        assertEquals(label, text(a, "ding_rtc_label_" + name));
        ImageView button = view(a, "ding_rtc_btn_" + name);
        // Compares the resource id the drawable was created from, so an image set other than from
        // a drawable resource fails.
        assertEquals(a.getResources().getIdentifier(image, "drawable", a.getPackageName()),
                shadowOf(button.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void calleeRingsWithPreviewAndCyclingDots() {
        DingRtcCallActivity a = ringing();
        for (String name : new String[] {"accept_wrap", "label_accept", "hide", "peer_avatar"}) {
            // The name doubles as the failure message, telling which view was hidden.
            assertTrue(name, shown(a, "ding_rtc_" + name));
        }
        assertFalse(shown(a, "ding_rtc_voice_wrap"));
        assertFalse(shown(a, "ding_rtc_flip_wrap"));
        ViewGroup local = view(a, "ding_rtc_local_container");
        assertTrue(local.getChildAt(local.getChildCount() - 1) instanceof SurfaceView);
        assertEquals("·", text(a, "ding_rtc_status"));
        for (String dots : new String[] {"··", "···", "·"}) {
            // Each 450 ms advance must move the dots exactly one step, wrapping from three back to
            // one; a different dot interval breaks this.
            advance(450);
            assertEquals(dots, text(a, "ding_rtc_status"));
        }
        assertFalse(shown(a, "ding_rtc_tap_layer"));
    }

    @Test
    public void buttonsFollowTheirState() {
        DingRtcCallActivity a = joined(intent());
        tap(a, "mic", "麦克风已关", "ding_rtc_btn_mic_off");
        tap(a, "mic", "麦克风已开", "ding_rtc_btn_mic_on");
        tap(a, "speaker", "扬声器已关", "ding_rtc_btn_speaker_off");
        tap(a, "camera", "摄像头已关", "ding_rtc_btn_camera_off");
        // With the camera off, flip is disabled and the own-avatar panel replaces the preview.
        assertFalse(view(a, "ding_rtc_btn_flip").isEnabled());
        assertTrue(shown(a, "ding_rtc_local_avatar_panel"));
        tap(a, "camera", "摄像头已开", "ding_rtc_btn_camera_on");
        assertTrue(view(a, "ding_rtc_btn_flip").isEnabled());
        assertFalse(shown(a, "ding_rtc_local_avatar_panel"));

        // Going to voice turns the camera off and disables its button; going back expects camera
        // on again, so the voice switch restores the state it changed.
        tap(a, "voice", "切换视频通话", "ding_rtc_btn_video");
        assertTrue(shown(a, "ding_rtc_local_avatar_panel"));
        assertSame(view(a, "ding_rtc_local_container"), view(a, "ding_rtc_local_avatar_panel").getParent());
        assertFalse(view(a, "ding_rtc_btn_camera").isEnabled());
        assertEquals("摄像头已关", text(a, "ding_rtc_label_camera"));
        tap(a, "voice", "切换语音通话", "ding_rtc_btn_voice");
        assertEquals("摄像头已开", text(a, "ding_rtc_label_camera"));
        assertTrue(view(a, "ding_rtc_btn_camera").isEnabled());
    }

    @Test
    public void tapOnTheVideoHidesAndShowsTheChrome() {
        DingRtcCallActivity a = joined(intent());
        view(a, "ding_rtc_tap_layer").performClick();
        assertFalse(shown(a, "ding_rtc_top_info"));
        assertFalse(shown(a, "ding_rtc_controls"));
        view(a, "ding_rtc_tap_layer").performClick();
        assertTrue(shown(a, "ding_rtc_top_info"));
        assertTrue(shown(a, "ding_rtc_controls"));
    }

    @Test
    public void hideWhileRingingGoesToTheBackground() {
        DingRtcCallActivity a = ringing();
        view(a, "ding_rtc_hide").performClick();
        // Hide only moves the task back; the page must not be finishing, so the ringing call stays
        // open.
        assertTrue(shadowOf(a).isTaskMovedToBack());
        assertFalse(a.isFinishing());
    }
}
