package com.ding.rtc;

/**
 * Stand-in for the DingRTC SDK's engine callbacks; no registry here serves the SDK. The engine
 * calls them on a thread of its own.
 */
public abstract class DingRtcEngineEventListener {

    public void onJoinChannelResult(int result, String channel, String userId, int elapsed) {
    }

    public void onRemoteUserOnLineNotify(String uid, int elapsed) {
    }

    public void onRemoteUserOffLineNotify(String uid, DingRtcEngine.DingRtcUserOfflineReason reason) {
    }

    public void onRemoteTrackAvailableNotify(String uid, DingRtcEngine.DingRtcAudioTrack audioTrack,
            DingRtcEngine.DingRtcVideoTrack videoTrack) {
    }

    public void onOccurError(int error, String message) {
    }
}
