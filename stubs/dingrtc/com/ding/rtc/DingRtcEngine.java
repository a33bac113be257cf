/*
 * Static CHANNELS lists the engines under each appId/channelId key, and each engine's single
 * daemon thread runs its listener callbacks in posting order, off the caller's thread. Joining
 * first leaves any earlier channel, a publish change is sent to every other member, and posts
 * after destroy are dropped.
 */
package com.ding.rtc;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.SurfaceView;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Consumer;

/**
 * Stand-in for the DingRTC SDK's engine, which no registry here serves. It does the RTC service's
 * part in-process: engines that join the same appId and channelId share a channel and are told of
 * each other's arrival, published tracks and departure, each on a thread of its own. Camera,
 * rendering, speaker and subscriptions belong to a device and a renderer: they are plain here and
 * carry no media.
 */
public class DingRtcEngine {

    public enum DingRtcRenderMode {
        DingRtcRenderModeCrop
    }

    public enum DingRtcVideoTrack {
        DingRtcVideoTrackNo,
        DingRtcVideoTrackCamera
    }

    public enum DingRtcAudioTrack {
        DingRtcAudioTrackNo,
        DingRtcAudioTrackMic
    }

    public enum DingRtcUserOfflineReason {
        DingRtcUserOfflineQuit
    }

    public static class DingRtcVideoCanvas {

        public View view;

        public DingRtcRenderMode renderMode;
    }

    /** Error reported when the microphone can't be opened. */
    private static final int ERR_AUDIO_RECORD_OPEN = 17040388;

    /** Members of each channel, keyed by appId and channelId; guards every engine's state. */
    private static final Map<String, List<DingRtcEngine>> CHANNELS = new HashMap<>();

    private final Context mContext;

    private final ExecutorService mThread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "dingrtc-engine");
        t.setDaemon(true);
        return t;
    });

    private volatile DingRtcEngineEventListener mListener;

    private String mChannelKey;

    private String mUserId;

    private boolean mVideoPublished;

    private boolean mAudioPublished;

    private DingRtcEngine(Context context) {
        mContext = context;
    }

    public static DingRtcEngine create(Context context, String extras) {
        return new DingRtcEngine(context);
    }

    public static SurfaceView createRenderSurfaceView(Context context) {
        return new SurfaceView(context);
    }

    public void setRtcEngineEventListener(DingRtcEngineEventListener listener) {
        mListener = listener;
    }

    public int joinChannel(DingRtcAuthInfo auth, String userName) {
        long start = System.currentTimeMillis();
        synchronized (CHANNELS) {
            leaveChannel();
            mChannelKey = auth.appId + "/" + auth.channelId;
            mUserId = auth.userId;
            String uid = auth.userId;
            post(l -> l.onJoinChannelResult(0, auth.channelId, uid,
                    (int) (System.currentTimeMillis() - start)));
            List<DingRtcEngine> members = CHANNELS.computeIfAbsent(mChannelKey, k -> new ArrayList<>());
            for (DingRtcEngine other : members) {
                other.post(l -> l.onRemoteUserOnLineNotify(uid, 0));
                String otherUid = other.mUserId;
                post(l -> l.onRemoteUserOnLineNotify(otherUid, 0));
                tellTracks(other);
                other.tellTracks(this);
            }
            members.add(this);
        }
        return 0;
    }

    public void leaveChannel() {
        synchronized (CHANNELS) {
            List<DingRtcEngine> members = CHANNELS.get(mChannelKey);
            if (members == null || !members.remove(this)) {
                return;
            }
            if (members.isEmpty()) {
                CHANNELS.remove(mChannelKey);
            }
            String uid = mUserId;
            for (DingRtcEngine other : members) {
                other.post(l -> l.onRemoteUserOffLineNotify(uid,
                        DingRtcUserOfflineReason.DingRtcUserOfflineQuit));
            }
            mChannelKey = null;
        }
    }

    public void destroy() {
        leaveChannel();
        mThread.shutdown();
    }

    public void publishLocalVideoStream(boolean enable) {
        synchronized (CHANNELS) {
            if (mVideoPublished != enable) {
                mVideoPublished = enable;
                tellTracksToOthers();
            }
        }
    }

    public void publishLocalAudioStream(boolean enable) {
        if (enable && mContext.checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            post(l -> l.onOccurError(ERR_AUDIO_RECORD_OPEN, "audio record open failed"));
            enable = false;
        }
        synchronized (CHANNELS) {
            if (mAudioPublished != enable) {
                mAudioPublished = enable;
                tellTracksToOthers();
            }
        }
    }

    public void subscribeAllRemoteAudioStreams(boolean sub) {
    }

    public void subscribeAllRemoteVideoStreams(boolean sub) {
    }

    public void subscribeRemoteVideoStream(String uid, DingRtcVideoTrack track, boolean sub) {
    }

    public void setLocalViewConfig(DingRtcVideoCanvas canvas, DingRtcVideoTrack track) {
    }

    public void setRemoteViewConfig(DingRtcVideoCanvas canvas, String uid, DingRtcVideoTrack track) {
    }

    public void enableLocalVideo(boolean enable) {
    }

    public void startPreview() {
    }

    public void stopPreview() {
    }

    public void muteLocalAudio(boolean mute) {
    }

    public void muteLocalCamera(boolean mute, DingRtcVideoTrack track) {
    }

    public void enableSpeakerphone(boolean enable) {
    }

    public void switchCamera() {
    }

    /** Tells this engine what {@code other} publishes. Called with CHANNELS held. */
    private void tellTracks(DingRtcEngine other) {
        String uid = other.mUserId;
        DingRtcAudioTrack audio = other.mAudioPublished
                ? DingRtcAudioTrack.DingRtcAudioTrackMic : DingRtcAudioTrack.DingRtcAudioTrackNo;
        DingRtcVideoTrack video = other.mVideoPublished
                ? DingRtcVideoTrack.DingRtcVideoTrackCamera : DingRtcVideoTrack.DingRtcVideoTrackNo;
        post(l -> l.onRemoteTrackAvailableNotify(uid, audio, video));
    }

    private void tellTracksToOthers() {
        List<DingRtcEngine> members = mChannelKey == null ? null : CHANNELS.get(mChannelKey);
        if (members == null) {
            return;
        }
        for (DingRtcEngine other : members) {
            if (other != this) {
                other.tellTracks(this);
            }
        }
    }

    private void post(Consumer<DingRtcEngineEventListener> callback) {
        try {
            mThread.execute(() -> {
                DingRtcEngineEventListener l = mListener;
                if (l != null) {
                    callback.accept(l);
                }
            });
        } catch (RejectedExecutionException destroyed) {
            // A destroyed engine gets no more callbacks.
        }
    }
}
