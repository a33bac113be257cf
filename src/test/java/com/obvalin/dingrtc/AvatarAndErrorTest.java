/*
 * Checks avatars and failures one page at a time: faces served by the test's HTTP server must show
 * as round bitmaps, a URL with no image must leave the avatar empty, a revoked microphone must be
 * retried four times before the call goes on as silent video, and a denied permission answer must
 * close the page after a hang-up broadcast.
 */
package com.obvalin.dingrtc;

import static com.obvalin.dingrtc.DingRtcCallActivity.ACTION_HANGUP;
import static com.obvalin.dingrtc.DingRtcCallActivity.EXTRA_AUTO_JOIN;
import static com.obvalin.dingrtc.DingRtcCallActivity.EXTRA_PEER_FACE;
import static com.obvalin.dingrtc.DingRtcCallActivity.EXTRA_ROLE;
import static com.obvalin.dingrtc.DingRtcCallActivity.EXTRA_SELF_FACE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/** Avatars, the microphone error and denied permissions. */
@RunWith(RobolectricTestRunner.class)
public class AvatarAndErrorTest extends CallTestSupport {

    /**
     * True only once the view holds a BitmapDrawable and clips to its outline; a null drawable or
     * an unclipped image gives false, which lets await poll it.
     */
    private static boolean roundImage(DingRtcCallActivity a, String name) {
        ImageView iv = view(a, name);
        return iv.getDrawable() instanceof BitmapDrawable && iv.getClipToOutline();
    }

    @Test
    public void facesAreDownloadedAndShownRound() throws Exception {
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/ding_rtc_btn_accept.png"));
        // This context is longer than the catch-all "/" one, so HttpServer sends /face.png here;
        // these requests are not added to requests, so count never sees them.
        server.createContext("/face.png", ex -> {
            ex.sendResponseHeaders(200, png.length);
            ex.getResponseBody().write(png);
            ex.close();
        });
        DingRtcCallActivity a = start(intent(EXTRA_ROLE, "callee", EXTRA_AUTO_JOIN, "false",
                EXTRA_PEER_FACE, buyerBase + "/face.png", EXTRA_SELF_FACE, buyerBase + "/face.png"));
        await(() -> roundImage(a, "ding_rtc_peer_avatar") && roundImage(a, "ding_rtc_local_avatar"));
        assertTrue(roundImage(a, "ding_rtc_peer_voice_avatar"));
    }

    @Test
    public void aUrlWithNoImageLeavesThePlaceholder() throws Exception {
        // With invalid image data disallowed, Robolectric's BitmapFactory decodes the catch-all's
        // JSON body to null instead of a fake bitmap, which is what gives this URL no image.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        DingRtcCallActivity a = start(intent(EXTRA_PEER_FACE, buyerBase + "/none.png"));
        await(() -> count("GET /none.png") == 1);
        // The request alone doesn't mean the download is done; the sleep and advance let any
        // result land first.
        Thread.sleep(200);
        advance(100);
        ImageView avatar = view(a, "ding_rtc_peer_avatar");
        assertNull(avatar.getDrawable());
        assertNull(avatar.getBackground());
    }

    @Test
    public void busyMicrophoneIsRetriedFourTimesThenVideoGoesOn() {
        DingRtcCallActivity a = start(intent());
        // Revoked only after start, so the page's own permission check passed and only later
        // microphone checks, such as the engine's in publishLocalAudioStream, fail.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        await(() -> ShadowToast.showedToast("麦克风被占用，可继续视频（无声）"));
        for (int n = 1; n <= 4; n++) {
            assertTrue(ShadowToast.showedToast("麦克风忙，重试中(" + n + ")"));
        }
        assertFalse(ShadowToast.showedToast("麦克风忙，重试中(5)"));
        assertFalse(a.isFinishing());
        assertTrue(text(a, "ding_rtc_status").matches("\\d\\d:\\d\\d"));
        ViewGroup local = view(a, "ding_rtc_local_container");
        assertTrue(local.getChildAt(local.getChildCount() - 1) instanceof SurfaceView);
    }

    @Test
    public void deniedPermissionEndsThePage() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        DingRtcCallActivity a = start(intent());
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertEquals("需要摄像头和麦克风权限", ShadowToast.getTextOfLatestToast());
        // intent() sets no callId, so the broadcast's callId reads null.
        assertEquals(List.of(ACTION_HANGUP + " null"), broadcasts());
        assertTrue(a.isFinishing());
    }
}
