/*
 * Runs a one-to-one audio/video call screen on DingRtcEngine, driven by string extras in the
 * launching Intent. onCreate binds views by resource name and reads the extras. It then either
 * joins the channel at once or, for an unanswered callee, shows a local preview with an accept
 * button and joins only after accept. Engine callbacks, the network callback and the worker
 * threads doing HTTP all hand results to the main-thread Handler, which also runs the dot
 * animation, call timer, status poll and delayed hangup. applyVideoLayout rebuilds the layout from
 * shared flags (mHasRemoteVideo, mRemoteOnline, mLocalIsMain, mVoiceOnly, mCameraOn). Exits funnel
 * into finishCall, guarded by mLeaving, and the server hangup POST is sent at most once through
 * postBuyerHangupOnce.
 */
package com.obvalin.dingrtc;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ding.rtc.DingRtcAuthInfo;
import com.ding.rtc.DingRtcEngine;
import com.ding.rtc.DingRtcEngineEventListener;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 钉钉 RTC 一对一通话页：按 Intent 参数入会，本地与远端画面由 DingRtcEngine 渲染。
 */
public class DingRtcCallActivity extends Activity {

    /**
     * Log tag shared by every log line in this activity.
     */
    private static final String TAG = "BYBT-DingRTC";

    /**
     * Broadcast sent when the callee taps accept; like the other two actions it carries
     * EXTRA_CALL_ID, falling back to the launch Intent's value when mCallId is empty.
     */
    public static final String ACTION_ACCEPT = "com.obvalin.dingrtc.ACTION_ACCEPT";

    /**
     * Sent instead of ACTION_HANGUP when the hangup button is tapped while isCalleeRinging() is
     * true.
     */
    public static final String ACTION_REJECT = "com.obvalin.dingrtc.ACTION_REJECT";

    /**
     * Sent on a hangup tap during a call, and by finishCall(true) for endings caused by the peer,
     * the server status or network loss.
     */
    public static final String ACTION_HANGUP = "com.obvalin.dingrtc.ACTION_HANGUP";


    /**
     * Every extra key here is read with getStringExtra, so a value stored under another type, such
     * as a boolean, reads as null and takes the default. App id, channel id and token must be
     * non-empty for initEngineAndJoin to proceed.
     */
    public static final String EXTRA_APP_ID = "appId";

    public static final String EXTRA_CHANNEL_ID = "channelId";

    public static final String EXTRA_USER_ID = "userId";

    /**
     * Display name passed to joinChannel; falls back to the own user id when empty.
     */
    public static final String EXTRA_USER_NAME = "userName";

    public static final String EXTRA_TOKEN = "token";

    /**
     * Optional; copied into DingRtcAuthInfo.gslbServer only when non-empty.
     */
    public static final String EXTRA_GSLB = "gslb";

    /**
     * Shown in the top name label and in the voice panel; an empty value shows a fixed placeholder
     * name instead.
     */
    public static final String EXTRA_PEER_NAME = "peerName";

    /**
     * Avatar URL fetched on a worker thread; reloaded only when a later non-empty value differs
     * from the current one.
     */
    public static final String EXTRA_PEER_FACE = "peerFace";

    public static final String EXTRA_SELF_FACE = "selfFace";


    /** 被叫未接听时传入 false：先预览自拍，显示接听按钮，点接听后再 join */
    public static final String EXTRA_AUTO_JOIN = "autoJoin";

    /**
     * Compared case-insensitively with "callee" in isCalleeRinging; an empty value becomes
     * "caller".
     */
    public static final String EXTRA_ROLE = "role";

    /**
     * Sent as the "accessToken" request header. With EXTRA_BUYER_BASE and EXTRA_CALL_ID it enables
     * the status poll and the accept and hangup POSTs; for all three, an empty value in a later
     * Intent keeps the previous one.
     */
    public static final String EXTRA_ACCESS_TOKEN = "accessToken";

    public static final String EXTRA_BUYER_BASE = "buyerBase";

    public static final String EXTRA_CALL_ID = "callId";

    /** true=断网后延迟自动挂断 */
    public static final String EXTRA_CONN_LOST_HANGUP_ENABLED = "connLostHangupEnabled";

    /** 网络断开后延迟秒数（网络未恢复才挂断） */
    public static final String EXTRA_CONN_LOST_HANGUP_DELAY = "connLostHangupDelaySeconds";

    /**
     * Request code that matches onRequestPermissionsResult to the camera and microphone request.
     */
    private static final int REQ_MEDIA = 113;


    /**
     * Root FrameLayout; its children are restacked with bringChildToFront, and the drag hotspot is
     * added to it at runtime.
     */
    private FrameLayout mRoot;

    /**
     * Holds the remote SurfaceView; emptied and refilled by bindRemoteView and
     * clearRemoteSurfaceOnly.
     */
    private FrameLayout mRemoteContainer;

    /**
     * Holds the local SurfaceView and the own-avatar panel; a rebind swaps only the surface.
     */
    private FrameLayout mLocalContainer;

    private TextView mPeerNameView;

    /**
     * Shows the ringing dots, then the mm:ss timer, and the end hint when mEndHint is missing.
     */
    private TextView mStatusView;

    private ImageView mPeerAvatar;

    // 无远端视频时显示对方头像+昵称
    private View mPeerVoicePanel;

    private ImageView mPeerVoiceAvatar;

    private TextView mPeerVoiceName;

    private View mLocalAvatarPanel;

    private ImageView mLocalAvatar;

    /**
     * Transparent layer that toggles the chrome on tap; visible only while in a call.
     */
    private View mTapLayer;

    /**
     * Top info and controls are hidden together when mChromeVisible is false during a call.
     */
    private View mTopInfo;

    private View mControls;

    private TextView mHideBtn;

    private View mToggleRow;

    private TextView mEndHint;

    private ImageView mHangup;

    private TextView mLabelHangup;

    private ImageView mAccept;

    private TextView mLabelAccept;

    /**
     * Wrappers hold a button and its label so applyChromeForPhase can hide both at once.
     */
    private View mAcceptWrap;

    private View mVoiceWrap;

    private View mFlipWrap;

    private View mHangupWrap;

    // 通话开关按钮
    private ImageView mBtnMic;

    private ImageView mBtnSpeaker;

    private ImageView mBtnCamera;

    private ImageView mBtnVoice;

    private ImageView mBtnFlip;

    private TextView mLabelMic;

    private TextView mLabelSpeaker;

    private TextView mLabelCamera;

    private TextView mLabelVoice;

    private TextView mLabelFlip;

    // 开关状态
    private boolean mMicOn = true;

    /**
     * Speaker state applied to both the engine and AudioManager; starts on.
     */
    private boolean mSpeakerOn = true;

    private boolean mCameraOn = true;

    // true=当前为「语音通话」形态，不采集/不发送本地视频但仍订阅远端
    private boolean mVoiceOnly = false;

    /**
     * Last avatar URLs loaded, used to skip reloading the same URL when a new Intent arrives.
     */
    private String mPeerFace = "";

    private String mSelfFace = "";

    /**
     * Decoded own avatar, kept so applyLocalCameraPlaceholder can reapply it whenever the
     * placeholder shows.
     */
    private Bitmap mSelfAvatarBmp;

    /**
     * Number of dots, 1 to 3, in the ringing animation.
     */
    private int mDotTick = 0;

    // 本地是否占大画面
    private boolean mLocalIsMain = true;

    /**
     * Decoded peer avatar, kept so applyVideoLayout can reapply it to the voice panel.
     */
    private Bitmap mPeerAvatarBmp;

    /**
     * Whether top info and controls show during a call; reset to true on each successful join.
     */
    private boolean mChromeVisible = true;


    /**
     * Main-thread handler: all UI updates and timed work run through it, and finishCall clears
     * every pending task on it.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());


    /**
     * Null until the first init and again after finishCall or onDestroy destroys it; every use
     * checks for null.
     */
    private DingRtcEngine mEngine;

    private SurfaceView mLocalSurface;

    private SurfaceView mRemoteSurface;

    /**
     * Own user id from EXTRA_USER_ID; required to join and used to ignore track notifications
     * about ourselves.
     */
    private String mSelfUid = "";

    private String mRole = "caller";

    /**
     * Current remote user id, empty when no peer is known; offline notices for other ids are
     * ignored.
     */
    private String mRemoteUid = "";

    /**
     * True only after onJoinChannelResult reports 0; nothing here sets it back to false.
     */
    private boolean mJoined;

    /**
     * Set just before joinChannel and cleared by the join result or a failure; together with
     * mJoined it blocks duplicate joins.
     */
    private boolean mJoining;

    /**
     * Set once by finishCall; runnables and callbacks check it so no work starts after teardown
     * begins.
     */
    private boolean mLeaving;

    /**
     * Set on the first accept tap and never cleared, so repeated taps do nothing.
     */
    private boolean mAccepting;

    /**
     * Audio republish attempts made so far; capped at 4 in onOccurError and not reset afterwards.
     */
    private int mAudioRetry = 0;

    /**
     * Error code the listener treats as a failure to open the microphone; it is handled by delayed
     * republish instead of the generic error toast.
     */
    private static final int ERR_AUDIO_RECORD_OPEN = 17040388;

    /**
     * True once a remote video surface is bound; enables swapping main and pip.
     */
    private boolean mHasRemoteVideo;

    /**
     * Wall-clock start of the call timer; 0 means not started, and only the first start sets it,
     * so rebinds keep counting from there.
     */
    private long mConnectedAtMs;

    // 挂断时通知服务端（幂等）
    private String mAccessToken = "";

    /**
     * Base URL for the call API; a trailing slash is stripped before paths are added.
     */
    private String mBuyerBase = "";

    private String mCallId = "";

    /**
     * True once a hangup POST was attempted, or the status poll saw a terminal status; blocks any
     * further hangup POST.
     */
    private boolean mHangupApiPosted;

    /**
     * False means ring first and join after accept; onAcceptTap sets it to true.
     */
    private boolean mAutoJoin = true;

    // 断网后自动挂断
    private boolean mConnLostHangupEnabled = true;

    /**
     * Seconds to wait after a network loss before ending the call; clamped to 0..30, default 3.
     */
    private int mConnLostHangupDelaySec = 3;

    private ConnectivityManager mConnectivityManager;

    /**
     * Registered in onCreate only when enabled, and unregistered in onDestroy.
     */
    private ConnectivityManager.NetworkCallback mNetworkCallback;

    /**
     * Runs only if no network came back within the delay. It does nothing during teardown, after a
     * hangup was posted, or before the join succeeded. The blocking POST runs on a worker thread,
     * then finishCall(true) runs on the main thread and also broadcasts ACTION_HANGUP.
     */
    private final Runnable mConnLostHangupRunnable = () -> {
        if (mLeaving || mHangupApiPosted || !mJoined) {
            return;
        }
        Log.i(TAG, "conn lost hangup after delay");
        showEndHint("网络已断开，通话结束");
        new Thread(() -> {
            postBuyerHangupOnce();
            mHandler.post(() -> finishCall(true));
        }, "bybt-rtc-hangup-conn").start();
    };

    /**
     * Finds an upper-case string status such as "status" : "BUSY" in the raw JSON text without
     * parsing it; lower-case or non-string values do not match, so fetchCallStatus returns "".
     */
    private static final Pattern STATUS_PATTERN =

            Pattern.compile("\"status\"\\s*:\\s*\"([A-Z_]+)\"");

    /**
     * Ringing animation showing one, two or three middle dots, changing every 450 ms; it stops by
     * itself once the callee is no longer ringing.
     */
    private final Runnable mDotAnim = new Runnable() {

        @Override

        public void run() {

            if (mLeaving || !isCalleeRinging() || mStatusView == null) {

                return;

            }

            // Cycles 1, 2, 3, 1…: with mDotTick 3, (3 % 3) + 1 gives 1; from the reset value 0 it
            // gives 1.
            mDotTick = (mDotTick % 3) + 1;

            StringBuilder sb = new StringBuilder();

            for (int i = 0; i < mDotTick; i++) {

                sb.append('\u00b7');

            }

            mStatusView.setText(sb.toString());

            mHandler.postDelayed(this, 450L);

        }

    };

    /**
     * Polls the server call status while the screen is open. Each round does the blocking GET on a
     * new thread and schedules the next round only after handling the answer, so at most one
     * request is in flight and rounds are 2 s apart plus request time.
     */
    private final Runnable mStatusPoll = new Runnable() {

        @Override

        public void run() {

            if (mLeaving) {

                return;

            }

            new Thread(() -> {

                String st = fetchCallStatus();

                mHandler.post(() -> {

                    if (mLeaving) {

                        return;

                    }

                    // A terminal status means the call already ended on the server, so the flag is
                    // set to skip our own hangup POST, while finishCall(true) still broadcasts
                    // ACTION_HANGUP locally.
                    if (isTerminalCallStatus(st)) {

                        Log.i(TAG, "peer/session ended status=" + st);

                        showEndHint(terminalStatusHint(st));

                        mHangupApiPosted = true;

                        finishCall(true);

                        return;

                    }

                    // Empty or non-terminal answers, failed requests included, keep the poll
                    // going.
                    mHandler.postDelayed(mStatusPoll, 2000L);

                });

            }, "bybt-rtc-poll").start();

        }

    };

    /**
     * Call timer: every second shows the time since mConnectedAtMs as mm:ss. 125 s gives 2 minutes
     * and 5 seconds, shown as 02:05; minutes do not roll into hours, so 3725 s shows 62:05.
     */
    private final Runnable mTicker = new Runnable() {

        @Override

        public void run() {

            if (mLeaving || !mJoined || mStatusView == null) {

                return;

            }

            // max(0, …) keeps the display at 00:00 if the wall clock moves backwards.
            long sec = Math.max(0L, (System.currentTimeMillis() - mConnectedAtMs) / 1000L);

            long m = sec / 60;

            long s = sec % 60;

            mStatusView.setText(String.format("%02d:%02d", m, s));

            mHandler.postDelayed(this, 1000L);

        }

    };


    /**
     * Engine callbacks; each one hops to the UI thread with runOnUiThread before touching views or
     * state.
     */
    private final DingRtcEngineEventListener mListener = new DingRtcEngineEventListener() {

        // On success marks the call joined, shows the chrome, syncs the toggles to the engine,
        // publishes video at once and audio 350 ms later, and starts the timer. On failure shows
        // the code and closes without a hangup broadcast.
        @Override

        public void onJoinChannelResult(int result, String channel, String message, int elapsed) {

            Log.i(TAG, "onJoinChannelResult result=" + result + " channel=" + channel);

            runOnUiThread(() -> {

                mJoining = false;

                if (result == 0) {

                    mJoined = true;

                    mChromeVisible = true;

                    // Only the first successful join sets the timer start.
                    if (mConnectedAtMs <= 0L) {

                        mConnectedAtMs = System.currentTimeMillis();

                    }

                    // Must run after mJoined is true so isCalleeRinging turns false and the accept
                    // button and dots go away.
                    applyChromeForPhase();

                    applyMediaTogglesToEngine();

                    if (mEngine != null) {

                        // 先发本地视频；本地音频稍后发，避免录音打开失败（17040388）
                        if (!mVoiceOnly && mCameraOn) {

                            mEngine.publishLocalVideoStream(true);

                        } else {

                            mEngine.publishLocalVideoStream(false);

                        }

                        // Audio is published last and after a delay so the microphone opens after
                        // video; if that still fails, onOccurError retries.
                        mHandler.postDelayed(() -> publishLocalAudioWithRetry(), 350L);

                    }

                    startCallTicker();

                } else {

                    Toast.makeText(DingRtcCallActivity.this, "入会失败: " + result, Toast.LENGTH_LONG).show();

                    finishCall(false);

                }

            });

        }

        // Records the peer and re-lays out; with no video yet this brings up the voice panel with
        // the peer avatar.
        @Override

        public void onRemoteUserOnLineNotify(String uid, int elapsed) {

            Log.i(TAG, "remote online " + uid);

            runOnUiThread(() -> {

                mRemoteUid = uid;

                mRemoteOnline = true;

                applyVideoLayout();

            });

        }

        // Only the tracked peer leaving ends the call: its surface is dropped, the layout reset
        // and a hint shown, then the hangup POST is sent on a worker thread before
        // finishCall(true).
        @Override

        public void onRemoteUserOffLineNotify(String uid, DingRtcEngine.DingRtcUserOfflineReason reason) {

            Log.i(TAG, "remote offline " + uid);

            runOnUiThread(() -> {

                if (uid != null && uid.equals(mRemoteUid)) {

                    clearRemoteView();

                    mRemoteUid = "";

                    mRemoteOnline = false;

                    mHasRemoteVideo = false;

                    applyVideoLayout();

                    showEndHint("对方已挂断，通话结束");

                    new Thread(() -> {

                        postBuyerHangupOnce();

                        mHandler.post(() -> finishCall(true));

                    }, "bybt-rtc-hangup-offline").start();

                }

            });

        }

        // Decides on each notification whether the peer now has video; notices without a uid or
        // about ourselves are ignored.
        @Override

        public void onRemoteTrackAvailableNotify(
            String uid,
            DingRtcEngine.DingRtcAudioTrack audioTrack,
            DingRtcEngine.DingRtcVideoTrack videoTrack) {

            Log.i(TAG, "remote track uid=" + uid + " video=" + videoTrack);

            runOnUiThread(() -> {

                // A null engine means teardown has already happened.
                if (mEngine == null || TextUtils.isEmpty(uid) || uid.equals(mSelfUid)) {

                    return;

                }

                mRemoteUid = uid;

                mRemoteOnline = true;

                // 有远端视频轨即绑定远端画面

                if (videoTrack != null && videoTrack != DingRtcEngine.DingRtcVideoTrack.DingRtcVideoTrackNo) {

                    bindRemoteView(uid);

                } else {

                    // 只有音频：显示对方头像占位

                    clearRemoteSurfaceOnly();

                    mHasRemoteVideo = false;

                    applyVideoLayout();

                }

            });

        }

        @Override

        public void onOccurError(int error, String msg) {

            Log.e(TAG, "onOccurError " + error + " " + msg);

            runOnUiThread(() -> {

                // For the microphone-open error, retries audio publishing after 500, 1000, 1500
                // and 2000 ms (500 ms times the attempt); a fifth failure only shows a toast and
                // the call goes on without audio.
                if (error == ERR_AUDIO_RECORD_OPEN) {

                    // 录音被占用/不可用，自动重试，失败则至少保留视频

                    if (mAudioRetry < 4) {

                        mAudioRetry++;

                        Toast.makeText(DingRtcCallActivity.this,

                                "麦克风忙，重试中(" + mAudioRetry + ")", Toast.LENGTH_SHORT).show();

                        mHandler.postDelayed(() -> publishLocalAudioWithRetry(),

                                500L * mAudioRetry);

                    } else {

                        Toast.makeText(DingRtcCallActivity.this,

                                "麦克风被占用，可继续视频（无声）", Toast.LENGTH_LONG).show();

                    }

                    return;

                }

                // Any other error is shown, but the call keeps running.
                Toast.makeText(DingRtcCallActivity.this, "RTC错误: " + error, Toast.LENGTH_SHORT).show();

            });

        }

    };


    /**
     * Keeps the screen on and shows over the lock screen, resolves the layout by name, then reads
     * the Intent. registerNetworkLostHangup runs after applyIntent so the launch Intent's enable
     * flag decides whether the callback is registered at all.
     */
    @Override

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        getWindow().addFlags(

                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON

                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED

                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        // Layout and view ids are looked up by name at runtime; a missing layout closes the screen
        // at once.
        int layoutId = getResources().getIdentifier("activity_ding_rtc_call", "layout", getPackageName());

        if (layoutId == 0) {

            Toast.makeText(this, "缺少通话布局资源", Toast.LENGTH_LONG).show();

            finish();

            return;

        }

        setContentView(layoutId);

        // bindViews must run before anything touches the view fields; a field stays null when its
        // id is missing, and later uses check for that.
        bindViews();
        styleControlButtons();

        applyIntent(getIntent(), true);

        applyVideoLayout();

        refreshToggleLabels();

        registerNetworkLostHangup();

    }

    /**
     * A later Intent updates names, avatars and server fields; if it sets autoJoin while no join
     * is done or running, a join follows.
     */
    @Override

    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);

        setIntent(intent);

        applyIntent(intent, false);

    }

    /**
     * Resolves a view id by name; returns 0 when absent, and findViewById then yields null.
     */
    private int id(String name) {

        return getResources().getIdentifier(name, "id", getPackageName());

    }

    private int drawable(String name) {

        return getResources().getIdentifier(name, "drawable", getPackageName());

    }

    /**
     * Leaves the image unchanged when the drawable name does not resolve.
     */
    private void setBtnImage(ImageView iv, String drawableName) {

        if (iv == null) {

            return;

        }

        int resId = drawable(drawableName);

        if (resId != 0) {

            iv.setImageResource(resId);

        }

    }

    /**
     * Looks up every view and wires the click handlers; the hotspot is created here so it exists
     * before the first layout pass.
     */
    private void bindViews() {

        mRoot = findViewById(id("ding_rtc_root"));

        mRemoteContainer = findViewById(id("ding_rtc_remote_container"));

        mLocalContainer = findViewById(id("ding_rtc_local_container"));

        mPeerNameView = findViewById(id("ding_rtc_peer_name"));

        mStatusView = findViewById(id("ding_rtc_status"));

        mPeerAvatar = findViewById(id("ding_rtc_peer_avatar"));

        mPeerVoicePanel = findViewById(id("ding_rtc_peer_voice_panel"));

        mPeerVoiceAvatar = findViewById(id("ding_rtc_peer_voice_avatar"));

        mPeerVoiceName = findViewById(id("ding_rtc_peer_voice_name"));

        mLocalAvatarPanel = findViewById(id("ding_rtc_local_avatar_panel"));

        mLocalAvatar = findViewById(id("ding_rtc_local_avatar"));

        mTapLayer = findViewById(id("ding_rtc_tap_layer"));

        mTopInfo = findViewById(id("ding_rtc_top_info"));

        mControls = findViewById(id("ding_rtc_controls"));

        mHideBtn = findViewById(id("ding_rtc_hide"));

        mBlurOverlay = findViewById(id("ding_rtc_blur_overlay"));

        mToggleRow = findViewById(id("ding_rtc_toggle_row"));

        mEndHint = findViewById(id("ding_rtc_end_hint"));

        if (mTapLayer != null) {

            mTapLayer.setOnClickListener(v -> onVideoAreaTap());

        }

        mHangup = findViewById(id("ding_rtc_hangup"));

        mLabelHangup = findViewById(id("ding_rtc_label_hangup"));

        mAccept = findViewById(id("ding_rtc_accept"));

        mLabelAccept = findViewById(id("ding_rtc_label_accept"));

        mAcceptWrap = findViewById(id("ding_rtc_accept_wrap"));

        mVoiceWrap = findViewById(id("ding_rtc_voice_wrap"));

        mFlipWrap = findViewById(id("ding_rtc_flip_wrap"));

        mHangupWrap = findViewById(id("ding_rtc_hangup_wrap"));

        mBtnMic = findViewById(id("ding_rtc_btn_mic"));
        mBtnSpeaker = findViewById(id("ding_rtc_btn_speaker"));
        mBtnCamera = findViewById(id("ding_rtc_btn_camera"));
        mBtnVoice = findViewById(id("ding_rtc_btn_voice"));
        mBtnFlip = findViewById(id("ding_rtc_btn_flip"));
        mLabelMic = findViewById(id("ding_rtc_label_mic"));
        mLabelSpeaker = findViewById(id("ding_rtc_label_speaker"));
        mLabelCamera = findViewById(id("ding_rtc_label_camera"));
        mLabelVoice = findViewById(id("ding_rtc_label_voice"));
        mLabelFlip = findViewById(id("ding_rtc_label_flip"));

        ensurePipHotspot();

        stylePill(mHideBtn);

        if (mHangup != null) {

            mHangup.setOnClickListener(v -> onHangupTap());

        }

        if (mAccept != null) {

            mAccept.setOnClickListener(v -> onAcceptTap());

        }

        if (mHideBtn != null) {

            mHideBtn.setOnClickListener(v -> onHideTap());

        }

        if (mBtnMic != null) {

            mBtnMic.setOnClickListener(v -> toggleMic());

        }

        if (mBtnSpeaker != null) {

            mBtnSpeaker.setOnClickListener(v -> toggleSpeaker());

        }

        if (mBtnCamera != null) {

            mBtnCamera.setOnClickListener(v -> toggleCamera());

        }

        if (mBtnVoice != null) {

            mBtnVoice.setOnClickListener(v -> toggleVoiceOnly());

        }

        if (mBtnFlip != null) {

            mBtnFlip.setOnClickListener(v -> flipCamera());

        }

    }

    /** 设置控制按钮图标 */
    private void styleControlButtons() {

        setBtnImage(mHangup, "ding_rtc_btn_hangup");
        setBtnImage(mAccept, "ding_rtc_btn_accept");
        setBtnImage(mBtnVoice, "ding_rtc_btn_voice");
        setBtnImage(mBtnFlip, "ding_rtc_btn_flip");
        refreshToggleLabels();

    }

    /**
     * Pill background with 18 dp corners and a fixed translucent fill.
     */
    private void stylePill(TextView tv) {

        if (tv == null) {

            return;

        }

        GradientDrawable bg = new GradientDrawable();

        bg.setCornerRadius(dp(18));

        bg.setColor(Color.parseColor("#66000000"));

        tv.setBackground(bg);

    }

    /** 按 dp 半径裁剪圆角 */
    private void clipRound(View v, float dpRadius) {

        if (v == null) {

            return;

        }

        // dp takes an int, so the radius is truncated first: 10.5f becomes 10 dp.
        final float r = dp((int) dpRadius);

        v.setClipToOutline(true);

        v.setOutlineProvider(new ViewOutlineProvider() {

            @Override

            public void getOutline(View view, Outline outline) {

                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), r);

            }

        });

        v.invalidateOutline();

    }

    /**
     * Copies extras into fields and refreshes the UI. On create it requests audio focus and
     * permissions and schedules the first init; on a later Intent it only joins, and only if
     * autoJoin is now set and no join is done or running.
     */
    private void applyIntent(Intent intent, boolean fromCreate) {

        if (intent == null) {

            return;

        }

        String peerName = intent.getStringExtra(EXTRA_PEER_NAME);

        if (TextUtils.isEmpty(peerName)) {

            peerName = "对方";

        }

        if (mPeerNameView != null) {

            mPeerNameView.setText(peerName);

        }

        if (mPeerVoiceName != null) {

            mPeerVoiceName.setText(peerName);

        }

        String peerFace = safe(intent.getStringExtra(EXTRA_PEER_FACE));

        if (!TextUtils.isEmpty(peerFace) && !peerFace.equals(mPeerFace)) {

            mPeerFace = peerFace;

            loadPeerAvatar(peerFace);

        }

        String selfFace = safe(intent.getStringExtra(EXTRA_SELF_FACE));

        if (!TextUtils.isEmpty(selfFace) && !selfFace.equals(mSelfFace)) {

            mSelfFace = selfFace;

            loadSelfAvatar(selfFace);

        }

        // Own uid and role are overwritten on every Intent, even by empty values, unlike the
        // server fields below.
        mSelfUid = safe(intent.getStringExtra(EXTRA_USER_ID));

        mRole = safe(intent.getStringExtra(EXTRA_ROLE));

        if (TextUtils.isEmpty(mRole)) {

            mRole = "caller";

        }

        String at = safe(intent.getStringExtra(EXTRA_ACCESS_TOKEN));

        if (!TextUtils.isEmpty(at)) {

            mAccessToken = at;

        }

        String bb = safe(intent.getStringExtra(EXTRA_BUYER_BASE));

        if (!TextUtils.isEmpty(bb)) {

            mBuyerBase = bb;

        }

        String ci = safe(intent.getStringExtra(EXTRA_CALL_ID));

        if (!TextUtils.isEmpty(ci)) {

            mCallId = ci;

        }

        // An absent or blank value keeps it enabled; "0" or "false" disables it.
        mConnLostHangupEnabled = parseTruthy(intent.getStringExtra(EXTRA_CONN_LOST_HANGUP_ENABLED), true);

        try {

            String delayRaw = safe(intent.getStringExtra(EXTRA_CONN_LOST_HANGUP_DELAY));

            if (!TextUtils.isEmpty(delayRaw)) {

                // Clamped to 0..30 seconds: "45" gives 30 and "-5" gives 0; a non-number such as
                // "x" throws and resets the delay to 3.
                mConnLostHangupDelaySec = Math.max(0, Math.min(30, Integer.parseInt(delayRaw.trim())));

            }

        } catch (Exception ignored) {

            mConnLostHangupDelaySec = 3;

        }

        mAutoJoin = parseTruthy(intent.getStringExtra(EXTRA_AUTO_JOIN), true);

        applyChromeForPhase();

        applyVideoLayout();

        // Restarting lets a new Intent with a call id start polling, and a repeat does not run two
        // loops.
        startStatusPoll();

        if (fromCreate) {

            prepareAudioFocus();

            // When permissions are missing the system request is shown, and init continues from
            // onRequestPermissionsResult.
            if (!ensureMediaPermissions()) {

                return;

            }

            scheduleAfterPermission();

        } else {

            // onNewIntent：已预览未接通时补 join
            if (mAutoJoin && !mJoined && !mJoining) {

                scheduleJoin(120L);

            }

        }

    }

    /**
     * Polling starts only when call id, base and token are all present; the first round waits 1.5
     * s.
     */
    private void startStatusPoll() {

        mHandler.removeCallbacks(mStatusPoll);

        if (!TextUtils.isEmpty(mCallId) && !TextUtils.isEmpty(mBuyerBase)
                && !TextUtils.isEmpty(mAccessToken)) {

            mHandler.postDelayed(mStatusPoll, 1500L);

        }

    }

    /**
     * Short delay before engine init. With autoJoin the join runs and the screen closes on
     * failure; otherwise only a preview starts, and the ringing UI stays even if that fails.
     */
    private void scheduleAfterPermission() {

        long delay = mAutoJoin ? 280L : 120L;

        mHandler.postDelayed(() -> {

            if (mLeaving) {

                return;

            }

            if (mAutoJoin) {

                if (!initEngineAndJoin(getIntent())) {

                    finish();

                }

            } else if (!initEnginePreviewOnly()) {

                Log.w(TAG, "preview-only init failed, keep ringing UI");

            }

        }, delay);

    }

    /**
     * Deferred join used after accept and by onNewIntent; the state check repeats inside because
     * it can change during the delay.
     */
    private void scheduleJoin(long delayMs) {

        mHandler.postDelayed(() -> {

            if (mLeaving || mJoined || mJoining) {

                return;

            }

            if (!initEngineAndJoin(getIntent())) {

                finish();

            }

        }, delayMs);

    }

    /**
     * True only for a callee that has not joined and is not set to auto-join; the role test
     * ignores case.
     */
    private boolean isCalleeRinging() {

        return !mJoined && !mAutoJoin && "callee".equalsIgnoreCase(mRole);

    }

    /**
     * Sets which controls show for the ringing and in-call phases and restarts the status text.
     * While ringing the hide button, large avatar and accept button and label show and voice and
     * flip are hidden; otherwise the reverse. It then refreshes blur, labels, chrome and layout.
     */
    private void applyChromeForPhase() {

        boolean ring = isCalleeRinging();

        if (mHideBtn != null) {

            mHideBtn.setVisibility(ring ? View.VISIBLE : View.GONE);

        }

        if (mPeerAvatar != null) {

            mPeerAvatar.setVisibility(ring ? View.VISIBLE : View.GONE);

        }

        if (mToggleRow != null) {

            mToggleRow.setVisibility(View.VISIBLE);

        }

        if (mAcceptWrap != null) {

            mAcceptWrap.setVisibility(ring ? View.VISIBLE : View.GONE);

        }

        if (mVoiceWrap != null) {

            mVoiceWrap.setVisibility(ring ? View.GONE : View.VISIBLE);

        }

        if (mFlipWrap != null) {

            mFlipWrap.setVisibility(ring ? View.GONE : View.VISIBLE);

        }

        if (mLabelHangup != null) {

            mLabelHangup.setVisibility(View.VISIBLE);

            mLabelHangup.setText("挂断");

        }

        if (mLabelAccept != null) {

            mLabelAccept.setVisibility(ring ? View.VISIBLE : View.GONE);

        }

        if (mPeerNameView != null) {

            mPeerNameView.setVisibility((ring || shouldShowPeerVoicePanel()) ? View.VISIBLE : View.GONE);

        }

        // Stops a running dot animation first so posting it again below cannot run two loops.
        mHandler.removeCallbacks(mDotAnim);

        // Leaves the text alone once the timer runs; before that shows 00:00 when joined, dots
        // while ringing, else nothing.
        if (mStatusView != null && (!mJoined || mConnectedAtMs <= 0L)) {

            if (mJoined) {

                mStatusView.setText("00:00");

            } else if (ring) {

                mDotTick = 0;

                mHandler.post(mDotAnim);

            } else {

                mStatusView.setText("");

            }

        }

        applyBlurVisual();

        refreshToggleLabels();

        applyChromeVisibility();

        applyVideoLayout();

    }

    /** 通话中点视频区域切换控件显隐 */
    private void onVideoAreaTap() {

        // Ignored before the join, while ringing and during teardown.
        if (mLeaving || !mJoined || isCalleeRinging()) {

            return;

        }

        mChromeVisible = !mChromeVisible;

        applyChromeVisibility();

    }

    /** 通话中按 mChromeVisible 显示或隐藏顶部信息与控制栏 */
    private void applyChromeVisibility() {

        // Outside a call, before the join or while ringing, the chrome always shows; in a call it
        // follows mChromeVisible.
        boolean inCall = mJoined && !isCalleeRinging();

        boolean show = !inCall || mChromeVisible;

        if (mControls != null) {

            mControls.setVisibility(show ? View.VISIBLE : View.GONE);

        }

        if (mTopInfo != null) {
            mTopInfo.setVisibility(show ? View.VISIBLE : View.GONE);
            // The voice panel shows the peer name itself, so the top label hides while the panel
            // is up.
            if (mPeerNameView != null && shouldShowPeerVoicePanel()) {
                mPeerNameView.setVisibility(View.GONE);
            }

        }

        if (mHideBtn != null && !isCalleeRinging()) {

            mHideBtn.setVisibility(View.GONE);

        }

        if (mTapLayer != null) {

            mTapLayer.setVisibility(inCall ? View.VISIBLE : View.GONE);
        }

    }

    /**
     * The voice panel shows when a peer is online but no remote video is bound.
     */
    private boolean shouldShowPeerVoicePanel() {
        return mRemoteOnline && !mHasRemoteVideo;
    }

    private void onHideTap() {

        // 退到后台，通话继续
        moveTaskToBack(true);

    }

    // ===== 模糊背景 =====

    private View mBlurOverlay;

    /**
     * Requested blur state; it only takes effect outside voice mode with the camera on.
     */
    private boolean mBlurOn = false;

    /** 仅视频且摄像头开启时可切换模糊背景 */
    private void toggleBlur() {
        if (mVoiceOnly || !mCameraOn) {
            return;
        }
        mBlurOn = !mBlurOn;
        applyBlurVisual();
        refreshToggleLabels();
        Toast.makeText(this, mBlurOn ? "已开启模糊背景" : "已关闭模糊背景", Toast.LENGTH_SHORT).show();

    }

    /**
     * The effective state is mBlurOn only while local video is possible; turning it off clears the
     * view effect and asks the engine to turn off its own.
     */
    private void applyBlurVisual() {
        boolean on = mBlurOn && !mVoiceOnly && mCameraOn;
        if (mBlurOverlay != null) {
            mBlurOverlay.setVisibility(on ? View.VISIBLE : View.GONE);
        }
        // API 31+ 用 View 的 RenderEffect 模糊，再尝试引擎自带的背景虚化
        if (mLocalContainer != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                if (on) {
                    mLocalContainer.setRenderEffect(
                            RenderEffect.createBlurEffect(48f, 48f, Shader.TileMode.CLAMP));
                } else {
                    mLocalContainer.setRenderEffect(null);
                }
            } catch (Throwable t) {
                Log.w(TAG, "applyBlurVisual renderEffect", t);
            }
        }
        if (mEngine != null) {
            tryInvokeEngineBlur(on);
        }
    }

    /** 通过反射尝试引擎的背景虚化接口，不存在时静默跳过 */
    private void tryInvokeEngineBlur(boolean on) {
        if (mEngine == null) {
            return;
        }
        // Candidate engine methods taking one boolean; the loop stops at the first that exists and
        // returns normally, any exception moves on to the next, and when none exists nothing
        // happens.
        String[] names = new String[]{
                "enableVideoBackground",
                "setVideoBackgroundEnabled",
                "enableVirtualBackground",
                "setBeautyEffect"
        };
        for (String name : names) {
            try {
                java.lang.reflect.Method m = mEngine.getClass().getMethod(name, boolean.class);
                m.invoke(mEngine, on);
                Log.i(TAG, "engine blur via " + name + "=" + on);
                return;
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Downloads and decodes the peer avatar on a worker thread with 6 s timeouts, then on the main
     * thread stores it and applies it to the top avatar with a 34 dp radius and to the voice panel
     * with 45 dp. A null bitmap or any exception leaves both views as they were. It returns early
     * when the top avatar view is missing, even if the voice avatar exists.
     */
    private void loadPeerAvatar(final String url) {

        if (mPeerAvatar == null || TextUtils.isEmpty(url)) {

            return;

        }

        new Thread(() -> {

            HttpURLConnection conn = null;

            try {

                conn = (HttpURLConnection) new URL(url).openConnection();

                conn.setConnectTimeout(6000);

                conn.setReadTimeout(6000);

                conn.setInstanceFollowRedirects(true);

                InputStream in = conn.getInputStream();

                final Bitmap bmp = BitmapFactory.decodeStream(in);

                in.close();

                if (bmp == null) {

                    return;

                }

                mHandler.post(() -> {

                    mPeerAvatarBmp = bmp;

                    applyAvatarBitmap(mPeerAvatar, bmp, dp(34));

                    applyAvatarBitmap(mPeerVoiceAvatar, bmp, dp(45));

                });

            } catch (Throwable e) {

                Log.w(TAG, "loadPeerAvatar", e);

            } finally {

                if (conn != null) {

                    try {

                        conn.disconnect();

                    } catch (Throwable ignored) {

                    }

                }

            }

        }, "bybt-rtc-avatar").start();

    }

    /**
     * Same download path for the own avatar; it is applied with a 23 dp radius, and the
     * placeholder is refreshed so the panel picks it up when visible.
     */
    private void loadSelfAvatar(final String url) {

        if (TextUtils.isEmpty(url)) {

            return;

        }

        new Thread(() -> {

            HttpURLConnection conn = null;

            try {

                conn = (HttpURLConnection) new URL(url).openConnection();

                conn.setConnectTimeout(6000);

                conn.setReadTimeout(6000);

                conn.setInstanceFollowRedirects(true);

                InputStream in = conn.getInputStream();

                final Bitmap bmp = BitmapFactory.decodeStream(in);

                in.close();

                if (bmp == null) {

                    return;

                }

                mHandler.post(() -> {

                    mSelfAvatarBmp = bmp;

                    applyAvatarBitmap(mLocalAvatar, bmp, dp(23));

                    applyLocalCameraPlaceholder();

                });

            } catch (Throwable e) {

                Log.w(TAG, "loadSelfAvatar", e);

            } finally {

                if (conn != null) {

                    try {

                        conn.disconnect();

                    } catch (Throwable ignored) {

                    }

                }

            }

        }, "bybt-rtc-self-avatar").start();

    }

    /**
     * radiusPx is already in pixels, and callers pass dp values. Sets the image, a rounded
     * translucent background and an outline clip with the same radius.
     */
    private void applyAvatarBitmap(ImageView iv, Bitmap bmp, int radiusPx) {

        if (iv == null || bmp == null) {

            return;

        }

        iv.setImageBitmap(bmp);

        GradientDrawable round = new GradientDrawable();

        round.setCornerRadius(radiusPx);

        round.setColor(Color.parseColor("#33FFFFFF"));

        iv.setBackground(round);

        iv.setClipToOutline(true);

        iv.setOutlineProvider(new ViewOutlineProvider() {

            @Override

            public void getOutline(View view, Outline outline) {

                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radiusPx);

            }

        });

    }

    /**
     * Restarts the one-second ticker without adding a second copy; an existing start time is kept.
     */
    private void startCallTicker() {

        mHandler.removeCallbacks(mTicker);

        if (mConnectedAtMs <= 0L) {

            mConnectedAtMs = System.currentTimeMillis();

        }

        mHandler.post(mTicker);

    }

    /**
     * 小窗位置上的透明热区，负责拖动小窗与点按切换大小屏。
     */
    private View mPipHotspot;

    /**
     * Raw touch position at ACTION_DOWN, compared with later moves to measure the drag.
     */
    private float mPipDownRawX, mPipDownRawY;

    /**
     * Hotspot left and top at ACTION_DOWN; the drag offset is added to these.
     */
    private int mPipStartLeft, mPipStartTop;

    /**
     * Becomes true once the finger moves more than 6 dp and decides drag versus tap on release.
     */
    private boolean mPipMoved;

    /**
     * Last clamped pip position in root pixels, used by applyPipParams when mHasPipPos is true.
     */
    private int mPipLeft, mPipTop;

    /** 是否已拖动过小窗；false 时使用默认右上角位置 */
    private boolean mHasPipPos;

    /** 热区单独加到根布局 */
    private void ensurePipHotspot() {

        // Runs once; the hotspot starts at 0×0 and applyVideoLayout gives it the pip size and
        // place.
        if (mRoot == null || mPipHotspot != null) {

            return;
        }

        mPipHotspot = new View(this);

        mPipHotspot.setBackgroundColor(Color.TRANSPARENT);

        mPipHotspot.setClickable(true);

        mPipHotspot.setFocusable(true);

        mPipHotspot.setContentDescription("拖动小窗或点按切换大小屏");

        mPipHotspot.setOnTouchListener((v, event) -> onPipTouch(event));

        mRoot.addView(mPipHotspot, new FrameLayout.LayoutParams(0, 0));

    }

    /**
     * Swapping main and pip needs bound remote video.
     */
    private boolean canSwapMainPip() {

        return mHasRemoteVideo;

    }

    /**
     * The local pip over the peer voice panel uses the same condition as showing that panel.
     */
    private boolean canLocalPipOverPeerVoice() {
        return shouldShowPeerVoicePanel();
    }

    /** 本地无摄像头或语音通话：显示自己头像占位 */
    private void applyLocalCameraPlaceholder() {

        // The placeholder shows when video is off through voice mode or the camera switch; the
        // local surface is hidden then so only the avatar panel shows.
        boolean showPh = mVoiceOnly || !mCameraOn;

        if (mLocalAvatarPanel != null) {

            mLocalAvatarPanel.setVisibility(showPh ? View.VISIBLE : View.GONE);

            if (showPh) {

                if (mSelfAvatarBmp != null) {

                    applyAvatarBitmap(mLocalAvatar, mSelfAvatarBmp, dp(23));

                }

                mLocalAvatarPanel.bringToFront();

            }

        }

        if (mLocalContainer != null && showPh) {

            mLocalContainer.setBackgroundColor(Color.BLACK);

        }

        if (mLocalSurface != null) {

            mLocalSurface.setVisibility(showPh ? View.GONE : View.VISIBLE);

        }

    }

    /**
     * Pip size is 110×160 dp, which is 330×480 px at density 3.
     */
    private int pipW() {
        return dp(110);
    }

    private int pipH() {
        return dp(160);
    }

    /**
     * Keeps the pip inside the root with an 8 dp margin and at least 220 dp above the bottom so it
     * stays off the control bar. At density 3 in a 1080×2340 root the margin is 24 and maxLeft is
     * 1080−330−24 = 726, while maxTop is min(2340−480−24, 2340−480−660) = 1200, so a drop at (−50,
     * 1500) lands at (24, 1200). Before layout the root size is 0 and both values clamp to the
     * margin.
     */
    private void clampPipPos(int left, int top) {

        int margin = dp(8);

        int maxLeft = Math.max(margin, (mRoot != null ? mRoot.getWidth() : 0) - pipW() - margin);

        int maxTop = Math.max(margin, (mRoot != null ? mRoot.getHeight() : 0) - pipH() - margin);

        // 竖向范围不要到控制条列
        int topBar = Math.max(margin, (mRoot != null ? mRoot.getHeight() : 0) - pipH() - dp(220));

        maxTop = Math.min(maxTop, topBar);

        mPipLeft = Math.max(margin, Math.min(left, maxLeft));

        mPipTop = Math.max(margin, Math.min(top, maxTop));

        mHasPipPos = true;

    }

    /**
     * Puts the pip size and current position on one view, keeping its other layout params.
     */
    private void applyPipFrameTo(View v) {

        if (v == null) {

            return;
        }

        FrameLayout.LayoutParams lp = ensureLp(v);

        applyPipParams(lp);

        v.setLayoutParams(lp);

    }

    /**
     * A drag moves the pip; a press released within 6 dp swaps main and pip. Without remote video
     * the touch is not consumed and falls through to the views below.
     */
    private boolean onPipTouch(MotionEvent e) {

        if (!canSwapMainPip()) {

            return false;
        }

        switch (e.getActionMasked()) {

            case MotionEvent.ACTION_DOWN: {

                mPipDownRawX = e.getRawX();

                mPipDownRawY = e.getRawY();

                // Starts from the hotspot's actual position so a first drag away from the default
                // corner does not jump.
                mPipStartLeft = mPipHotspot.getLeft();

                mPipStartTop = mPipHotspot.getTop();

                mPipMoved = false;

                return true;
            }

            case MotionEvent.ACTION_MOVE: {

                float dx = e.getRawX() - mPipDownRawX;

                float dy = e.getRawY() - mPipDownRawY;

                if (Math.abs(dx) > dp(6) || Math.abs(dy) > dp(6)) {

                    mPipMoved = true;

                }

                if (mPipMoved) {

                    clampPipPos(Math.round(mPipStartLeft + dx), Math.round(mPipStartTop + dy));

                    // 只移动当前处于小窗的一方及热区

                    applyPipFrameTo(mLocalIsMain ? mRemoteContainer : mLocalContainer);

                    applyPipFrameTo(mPipHotspot);

                }

                return true;
            }

            // Cancel is handled like release, so a cancelled tap also swaps.
            case MotionEvent.ACTION_UP:

            case MotionEvent.ACTION_CANCEL:

                if (!mPipMoved) {

                    swapMainPip();

                }

                return true;

            default:

                return false;
        }

    }

    /**
     * Flips which side is big and re-lays out. A fresh remote surface follows, since
     * setZOrderMediaOverlay only takes effect before a SurfaceView is attached, and bindRemoteView
     * also rebinds the local preview with the new order.
     */
    private void swapMainPip() {

        if (!canSwapMainPip()) {

            return;

        }

        mLocalIsMain = !mLocalIsMain;

        applyVideoLayout();

        if (!TextUtils.isEmpty(mRemoteUid)) {

            bindRemoteView(mRemoteUid);

        } else if (mCameraOn) {

            bindLocalPreviewSurface();

            if (mEngine != null) {

                try {

                    mEngine.startPreview();

                } catch (Throwable ignored) {

                }

            }

        }

    }

    /**
     * Full-screen params: match parent with no gravity and no margins.
     */
    private void applyFullParams(FrameLayout.LayoutParams lp) {

        lp.width = FrameLayout.LayoutParams.MATCH_PARENT;

        lp.height = FrameLayout.LayoutParams.MATCH_PARENT;

        lp.gravity = Gravity.NO_GRAVITY;

        lp.setMargins(0, 0, 0, 0);

    }

    // 未拖动时贴右上角；拖动后按记录的左上位置摆放
    private void applyPipParams(FrameLayout.LayoutParams lp) {

        lp.width = pipW();

        lp.height = pipH();

        if (mHasPipPos) {

            lp.gravity = Gravity.TOP | Gravity.START;

            lp.setMargins(mPipLeft, mPipTop, 0, 0);

        } else {

            // Default corner: 59 dp from the top and 6 dp from the end edge.
            lp.gravity = Gravity.TOP | Gravity.END;

            lp.setMargins(0, dp(59), dp(6), 0);

        }

    }

    /**
     * Falls back to new full-screen params when the view has none yet; callers must set the result
     * back on the view.
     */
    private FrameLayout.LayoutParams ensureLp(View v) {

        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) v.getLayoutParams();

        if (p == null) {

            return new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);

        }

        return p;

    }

    /** 按远端视频/对方头像面板的状态摆放本地与远端画面、小窗和热区 */
    private void applyVideoLayout() {

        // Both containers are needed; without them nothing is laid out.
        if (mLocalContainer == null || mRemoteContainer == null) {

            return;

        }

        // Three layouts follow. With remote video, one container is full and the other is pip per
        // mLocalIsMain; with only the voice panel, local becomes a pip over it; with neither, both
        // are full and local is marked main.
        boolean hasRemote = canSwapMainPip();

        boolean pipOverVoice = canLocalPipOverPeerVoice();

        boolean showVoicePanel = shouldShowPeerVoicePanel();

        if (mPeerVoicePanel != null) {
            mPeerVoicePanel.setVisibility(showVoicePanel ? View.VISIBLE : View.GONE);
            if (showVoicePanel) {
                FrameLayout.LayoutParams plp = ensureLp(mPeerVoicePanel);
                applyFullParams(plp);
                mPeerVoicePanel.setLayoutParams(plp);
                if (mPeerAvatarBmp != null) {
                    applyAvatarBitmap(mPeerVoiceAvatar, mPeerAvatarBmp, dp(45));
                }
            }
        }

        // The remote container shows only with bound video; the local one always stays visible for
        // its preview or placeholder.
        mRemoteContainer.setVisibility(mHasRemoteVideo ? View.VISIBLE : View.GONE);

        mLocalContainer.setVisibility(View.VISIBLE);

        applyLocalCameraPlaceholder();

        FrameLayout.LayoutParams lpL = ensureLp(mLocalContainer);

        FrameLayout.LayoutParams lpR = ensureLp(mRemoteContainer);

        boolean pipLocal = false;

        boolean pipRemote = false;

        if (hasRemote) {

            if (mLocalIsMain) {

                applyFullParams(lpL);

                applyPipParams(lpR);

                mLocalContainer.setBackgroundColor(Color.TRANSPARENT);

                mRemoteContainer.setBackgroundColor(Color.parseColor("#1A2436"));

                pipLocal = false;

                pipRemote = true;

            } else {

                applyPipParams(lpL);

                applyFullParams(lpR);

                mLocalContainer.setBackgroundColor(Color.parseColor("#1A2436"));

                mRemoteContainer.setBackgroundColor(Color.TRANSPARENT);

                pipLocal = true;

                pipRemote = false;

            }

        } else if (pipOverVoice) {

            applyPipParams(lpL);

            applyFullParams(lpR);

            mLocalContainer.setBackgroundColor(Color.parseColor("#1A2436"));

            // Keeps mLocalIsMain in line with local being the small view in this layout.
            mLocalIsMain = false;

            pipLocal = true;

            pipRemote = false;

        } else {

            applyFullParams(lpL);

            applyFullParams(lpR);

            mLocalContainer.setBackgroundColor(Color.TRANSPARENT);

            mRemoteContainer.setBackgroundColor(Color.TRANSPARENT);

            mLocalIsMain = true;

            // Leaving the pip layouts forgets a dragged pip position, and the next pip goes back
            // to the top-right default.
            mHasPipPos = false;

        }

        mLocalContainer.setLayoutParams(lpL);

        mRemoteContainer.setLayoutParams(lpR);

        // Pip containers get 10 dp rounded clipping; full-screen ones drop it.
        if (pipLocal) {

            clipRound(mLocalContainer, 10f);

        } else {

            mLocalContainer.setClipToOutline(false);

        }

        if (pipRemote) {

            clipRound(mRemoteContainer, 10f);

        } else {

            mRemoteContainer.setClipToOutline(false);

        }

        // 小窗一侧的 SurfaceView 放到媒体叠加层，避免被全屏一侧盖住
        try {

            if (mLocalSurface != null) {

                mLocalSurface.setZOrderMediaOverlay(pipLocal);

            }

            if (mRemoteSurface != null) {

                mRemoteSurface.setZOrderMediaOverlay(pipRemote);

            }

        } catch (Throwable ignored) {

        }

        // 只置顶 PIP 一侧，避免另一侧满屏容器盖住小窗
        if (mRoot != null) {
            // Stacking from bottom to top after these calls: voice panel, pip container, tap
            // layer, top info, hide button, hotspot, controls, so the hotspot catches pip touches
            // and the control bar stays above everything.
            if (mPeerVoicePanel != null && showVoicePanel) {
                mRoot.bringChildToFront(mPeerVoicePanel);
            }
            if (pipLocal) {

                mRoot.bringChildToFront(mLocalContainer);

            } else if (pipRemote) {

                mRoot.bringChildToFront(mRemoteContainer);

            }

            if (mTapLayer != null) {

                mRoot.bringChildToFront(mTapLayer);

            }

            if (mTopInfo != null) {

                mRoot.bringChildToFront(mTopInfo);

            }

            if (mHideBtn != null) {

                mRoot.bringChildToFront(mHideBtn);

            }

            if (mPipHotspot != null) {

                mRoot.bringChildToFront(mPipHotspot);

            }

            if (mControls != null) {

                mRoot.bringChildToFront(mControls);

            }

        }

        // The hotspot copies the pip frame in both pip layouts and is hidden when there is no pip.
        if (mPipHotspot != null) {
            if (hasRemote || pipOverVoice) {

                // 热区与小窗同位同大小

                FrameLayout.LayoutParams lpH = ensureLp(mPipHotspot);

                applyPipParams(lpH);

                mPipHotspot.setLayoutParams(lpH);

                mPipHotspot.setVisibility(View.VISIBLE);

            } else {

                mPipHotspot.setVisibility(View.GONE);

            }

        }

        // Top info sits 96 dp down while ringing, 22 dp with the voice panel or in voice mode, and
        // 48 dp otherwise.
        if (mTopInfo != null) {

            FrameLayout.LayoutParams tl = (FrameLayout.LayoutParams) mTopInfo.getLayoutParams();

            if (tl != null) {

                if (isCalleeRinging()) {

                    tl.topMargin = dp(96);

                } else if (showVoicePanel || mVoiceOnly) {
                    tl.topMargin = dp(22);

                } else {

                    tl.topMargin = dp(48);

                }

                mTopInfo.setLayoutParams(tl);

            }

        }

        // Runs last because its visibility rules depend on the panel and video state set above.
        applyChromeVisibility();

    }

    /**
     * Drops the remote surface and unsubscribes the peer camera track; the remote flags are left
     * for the caller.
     */
    private void clearRemoteSurfaceOnly() {

        if (mRemoteContainer != null) {

            mRemoteContainer.removeAllViews();

        }

        mRemoteSurface = null;

        try {

            if (mEngine != null && !TextUtils.isEmpty(mRemoteUid)) {

                mEngine.subscribeRemoteVideoStream(mRemoteUid,

                        DingRtcEngine.DingRtcVideoTrack.DingRtcVideoTrackCamera, false);

            }

        } catch (Throwable e) {

            Log.w(TAG, "unsubscribe remote video", e);

        }

    }

    /** 刷新开关按钮文案、图标与可用状态 */
    private void refreshToggleLabels() {

        // Rebuilds labels and icons from current state and sets which buttons are usable.
        if (mLabelMic != null) {

            mLabelMic.setText(mMicOn ? "麦克风已开" : "麦克风已关");

        }

        if (mLabelSpeaker != null) {

            mLabelSpeaker.setText(mSpeakerOn ? "扬声器已开" : "扬声器已关");

        }

        // The camera counts as on only outside voice mode.
        boolean camUsable = !mVoiceOnly && mCameraOn;

        if (mLabelCamera != null) {

            mLabelCamera.setText(camUsable ? "摄像头已开" : "摄像头已关");

        }

        if (mLabelVoice != null) {

            mLabelVoice.setText(mVoiceOnly ? "切换视频通话" : "切换语音通话");

        }

        if (mLabelFlip != null) {

            mLabelFlip.setText("翻转摄像头");

        }

        setBtnImage(mBtnMic, mMicOn ? "ding_rtc_btn_mic_on" : "ding_rtc_btn_mic_off");

        setBtnImage(mBtnSpeaker, mSpeakerOn ? "ding_rtc_btn_speaker_on" : "ding_rtc_btn_speaker_off");

        setBtnImage(mBtnCamera, camUsable ? "ding_rtc_btn_camera_on" : "ding_rtc_btn_camera_off");

        setBtnImage(mBtnVoice, mVoiceOnly ? "ding_rtc_btn_video" : "ding_rtc_btn_voice");
        setBtnImage(mBtnFlip, "ding_rtc_btn_flip");

        // 语音通话时摄像头按钮不可用；摄像头关闭时不可翻转
        if (mBtnCamera != null) {

            // The camera button is disabled only in voice mode; flip needs the camera actually in
            // use.
            mBtnCamera.setEnabled(!mVoiceOnly);

            mBtnCamera.setAlpha(mVoiceOnly ? 0.45f : 1f);

        }

        if (mBtnFlip != null) {

            mBtnFlip.setEnabled(camUsable);

            mBtnFlip.setAlpha(camUsable ? 1f : 0.45f);

        }

        if (mFlipWrap != null) {

            mFlipWrap.setAlpha(camUsable ? 1f : 0.45f);

        }

    }

    /**
     * Before an engine exists only the flag changes; applyMediaTogglesToEngine applies it after
     * the join.
     */
    private void toggleMic() {

        mMicOn = !mMicOn;

        if (mEngine != null) {

            try {

                mEngine.muteLocalAudio(!mMicOn);

            } catch (Throwable e) {

                Log.e(TAG, "muteLocalAudio", e);

            }

        }

        refreshToggleLabels();

    }

    /**
     * Speaker output is set in both the engine and AudioManager; if either throws, the flag and
     * label still change.
     */
    private void toggleSpeaker() {

        mSpeakerOn = !mSpeakerOn;

        if (mEngine != null) {

            try {

                mEngine.enableSpeakerphone(mSpeakerOn);

            } catch (Throwable e) {

                Log.e(TAG, "enableSpeakerphone", e);

            }

        }

        try {

            AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);

            if (am != null) {

                am.setSpeakerphoneOn(mSpeakerOn);

            }

        } catch (Throwable ignored) {

        }

        refreshToggleLabels();

    }

    /**
     * Does nothing in voice mode. Turning the camera off also drops blur, so turning it back on
     * starts unblurred.
     */
    private void toggleCamera() {

        if (mVoiceOnly) {

            return;

        }

        mCameraOn = !mCameraOn;

        if (!mCameraOn) {

            // 关闭摄像头时一并关闭模糊背景
            mBlurOn = false;

        }

        applyCameraStateToEngine();

        applyBlurVisual();

        applyVideoLayout();

        refreshToggleLabels();

    }

    /** 切换语音通话（关本地视频），再点切回视频通话 */
    private void toggleVoiceOnly() {

        // Voice mode forces the camera off; leaving it forces the camera on whatever it was before
        // and rebinds the remote view on a fresh surface.
        mVoiceOnly = !mVoiceOnly;

        if (mVoiceOnly) {

            // 进入语音形态：关本地视频，显示头像占位

            mCameraOn = false;

        } else {

            // 回到视频通话

            mCameraOn = true;

            if (!TextUtils.isEmpty(mRemoteUid)) {

                bindRemoteView(mRemoteUid);

            }

        }

        applyCameraStateToEngine();

        applyVideoLayout();

        refreshToggleLabels();

        Toast.makeText(this,

                mVoiceOnly ? "已切换到语音通话" : "已切回视频通话",

                Toast.LENGTH_SHORT).show();

    }

    // 前后置摄像头切换
    private void flipCamera() {

        // Works only with an engine and the local camera actually in use.
        if (mEngine == null || mVoiceOnly || !mCameraOn) {

            return;

        }

        try {

            mEngine.switchCamera();

        } catch (Throwable e) {

            Log.e(TAG, "switchCamera", e);

            Toast.makeText(this, "翻转失败", Toast.LENGTH_SHORT).show();

        }

    }

    /**
     * Pushes the effective camera state: enables or disables capture, mutes the camera track to
     * match, publishes only after the join since initEngineAndJoin sets publishing before it, and
     * starts preview on a fresh surface or stops it.
     */
    private void applyCameraStateToEngine() {

        if (mEngine == null) {

            return;

        }

        try {

            boolean camOn = !mVoiceOnly && mCameraOn;

            mEngine.enableLocalVideo(camOn);

            mEngine.muteLocalCamera(!camOn, DingRtcEngine.DingRtcVideoTrack.DingRtcVideoTrackCamera);

            if (mJoined) {

                mEngine.publishLocalVideoStream(camOn);

            }

            if (camOn) {

                bindLocalPreviewSurface();

                mEngine.startPreview();

            } else {

                mEngine.stopPreview();

            }

        } catch (Throwable e) {

            Log.e(TAG, "applyCameraStateToEngine", e);

        }

    }

    /** 入会后把开关状态同步到 SDK */
    private void applyMediaTogglesToEngine() {

        // Called from the join result so toggles changed before the join take effect.
        if (mEngine == null) {

            return;

        }

        try {

            mEngine.muteLocalAudio(!mMicOn);

            mEngine.enableSpeakerphone(mSpeakerOn);

            applyCameraStateToEngine();

        } catch (Throwable e) {

            Log.e(TAG, "applyMediaTogglesToEngine", e);

        }

    }

    /**
     * Ignores repeat and late taps. Broadcasts accept, disables the button and sets auto-join so
     * the ringing UI goes away, then sends the accept POST on a worker thread and schedules the
     * join only after it returns, whether it succeeded or not.
     */
    private void onAcceptTap() {

        if (mAccepting || mJoined || mJoining || mLeaving) {

            return;

        }

        mAccepting = true;

        Intent a = new Intent(ACTION_ACCEPT);

        a.putExtra(EXTRA_CALL_ID, TextUtils.isEmpty(mCallId)

                ? (getIntent() != null ? getIntent().getStringExtra(EXTRA_CALL_ID) : null)

                : mCallId);

        sendBroadcast(a);

        if (mAccept != null) {

            mAccept.setEnabled(false);

            mAccept.setAlpha(0.6f);

        }

        mAutoJoin = true;

        applyChromeForPhase();

        new Thread(() -> {

            postBuyerAccept();

            mHandler.post(() -> {

                if (!mLeaving && !mJoined) {

                    scheduleJoin(80L);

                }

            });

        }, "bybt-rtc-accept").start();

    }

    /**
     * POST /rtc/call/:id/accept
     */
    private void postBuyerAccept() {

        postBuyerPath("accept");

    }

    /**
     * Synchronized so the worker threads that end the call send the hangup POST at most once; the
     * flag is set before the request, so a failed request is not retried.
     */
    private synchronized void postBuyerHangupOnce() {

        if (mHangupApiPosted) {

            return;

        }

        mHangupApiPosted = true;

        postBuyerPath("hangup");

    }

    /**
     * Blocking POST of an empty JSON object to base/rtc/call/callId/path with the token header, so
     * it must run off the main thread. It is skipped with a log when any of the three fields is
     * empty; the response code is only logged and errors are swallowed. Base "X/", id "42" and
     * path "hangup" give "X/rtc/call/42/hangup".
     */
    private void postBuyerPath(String path) {

        if (TextUtils.isEmpty(mCallId) || TextUtils.isEmpty(mBuyerBase)
                || TextUtils.isEmpty(mAccessToken)) {

            Log.w(TAG, "postBuyer " + path + " skip: missing callId/buyerBase/accessToken");

            return;

        }

        String base = mBuyerBase.endsWith("/")
                ? mBuyerBase.substring(0, mBuyerBase.length() - 1)
                : mBuyerBase;

        String urlStr = base + "/rtc/call/" + mCallId + "/" + path;

        HttpURLConnection conn = null;

        try {

            conn = (HttpURLConnection) new URL(urlStr).openConnection();

            conn.setConnectTimeout(8000);

            conn.setReadTimeout(8000);

            conn.setRequestMethod("POST");

            conn.setDoOutput(true);

            conn.setRequestProperty("accessToken", mAccessToken);

            conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");

            OutputStream os = conn.getOutputStream();

            os.write("{}".getBytes(StandardCharsets.UTF_8));

            os.flush();

            os.close();

            int code = conn.getResponseCode();

            Log.i(TAG, "postBuyer " + path + " code=" + code + " url=" + urlStr);

        } catch (Throwable e) {

            Log.e(TAG, "postBuyer " + path, e);

        } finally {

            if (conn != null) {

                try {

                    conn.disconnect();

                } catch (Throwable ignored) {

                }

            }

        }

    }

    // ===== 对端挂断轮询 + 提示 =====

    private String fetchCallStatus() {

        // Blocking GET of base/rtc/call/callId. Returns the status string, or "" when a field is
        // missing, the body has no matching status or the request fails.
        if (TextUtils.isEmpty(mCallId) || TextUtils.isEmpty(mBuyerBase)
                || TextUtils.isEmpty(mAccessToken)) {

            return "";

        }

        String base = mBuyerBase.endsWith("/")
                ? mBuyerBase.substring(0, mBuyerBase.length() - 1)
                : mBuyerBase;

        String urlStr = base + "/rtc/call/" + mCallId;

        HttpURLConnection conn = null;

        try {

            conn = (HttpURLConnection) new URL(urlStr).openConnection();

            conn.setConnectTimeout(6000);

            conn.setReadTimeout(6000);

            conn.setRequestMethod("GET");

            conn.setRequestProperty("accessToken", mAccessToken);

            int code = conn.getResponseCode();

            // Error bodies are read too, so a status inside an error response still counts.
            InputStream in = (code >= 200 && code < 300) ? conn.getInputStream() : conn.getErrorStream();

            if (in == null) {

                return "";

            }

            StringBuilder sb = new StringBuilder();

            BufferedReader br = new BufferedReader(

                    new InputStreamReader(in, StandardCharsets.UTF_8));

            String line;

            while ((line = br.readLine()) != null) {

                sb.append(line);

            }

            br.close();

            Matcher m = STATUS_PATTERN.matcher(sb.toString());

            if (m.find()) {

                return m.group(1);

            }

        } catch (Throwable e) {

            Log.w(TAG, "fetchCallStatus", e);

        } finally {

            if (conn != null) {

                try {

                    conn.disconnect();

                } catch (Throwable ignored) {

                }

            }

        }

        return "";

    }

    /**
     * Five statuses end the call; anything else, "" included, keeps the poll running.
     */
    private static boolean isTerminalCallStatus(String st) {

        if (TextUtils.isEmpty(st)) {

            return false;

        }

        return "REJECTED".equals(st) || "CANCELLED".equals(st) || "ENDED".equals(st)

                || "MISSED".equals(st) || "BUSY".equals(st);

    }

    /**
     * Uses the dedicated hint view, brought to the top, and falls back to the status text.
     */
    private void showEndHint(String text) {

        if (mEndHint != null) {

            mEndHint.setText(text);

            mEndHint.setVisibility(View.VISIBLE);

            if (mRoot != null) {

                mRoot.bringChildToFront(mEndHint);

            }

        } else if (mStatusView != null) {

            mStatusView.setText(text);

        }

    }

    /**
     * ENDED and any unlisted status share the same message.
     */
    private static String terminalStatusHint(String st) {

        if ("REJECTED".equals(st)) {

            return "对方已拒绝";

        }

        if ("CANCELLED".equals(st)) {

            return "通话已取消";

        }

        if ("MISSED".equals(st)) {

            return "对方未接听";

        }

        if ("BUSY".equals(st)) {

            return "对方忙线";

        }

        if ("ENDED".equals(st)) {

            return "对方已挂断，通话结束";

        }

        return "对方已挂断，通话结束";

    }

    /**
     * Sends reject while ringing and hangup otherwise. The POST runs first on a worker thread,
     * then finishCall(false), because the broadcast was already sent here.
     */
    private void onHangupTap() {

        if (mLeaving) {

            return;

        }

        String action = isCalleeRinging() ? ACTION_REJECT : ACTION_HANGUP;

        Intent h = new Intent(action);

        h.putExtra(EXTRA_CALL_ID, TextUtils.isEmpty(mCallId)

                ? (getIntent() != null ? getIntent().getStringExtra(EXTRA_CALL_ID) : null)

                : mCallId);

        sendBroadcast(h);

        new Thread(() -> {

            postBuyerHangupOnce();

            mHandler.post(() -> finishCall(false));

        }, "bybt-rtc-hangup").start();

    }

    /**
     * Called before preview, before the join and before each audio publish. Switches audio to
     * communication mode, applies the speaker flag and requests transient focus on the voice-call
     * stream; finishCall restores normal mode and gives up focus.
     */
    private void prepareAudioFocus() {

        try {

            AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);

            if (am != null) {

                am.setMode(AudioManager.MODE_IN_COMMUNICATION);

                am.setSpeakerphoneOn(mSpeakerOn);

                am.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL,

                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

            }

        } catch (Throwable e) {

            Log.w(TAG, "prepareAudioFocus", e);

        }

    }

    /**
     * Below API 23 permissions come with the install. Otherwise camera and audio are requested
     * together when either is missing, and false means init must wait for the result.
     */
    private boolean ensureMediaPermissions() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

            return true;

        }

        boolean camera = checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;

        boolean audio = checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;

        if (camera && audio) {

            return true;

        }

        requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, REQ_MEDIA);

        return false;

    }

    @Override

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode != REQ_MEDIA) {

            return;

        }

        // An empty result array, as from a cancelled request, counts as denied and closes the call
        // with a hangup broadcast.
        boolean ok = grantResults != null && grantResults.length > 0;

        if (ok) {

            for (int r : grantResults) {

                if (r != PackageManager.PERMISSION_GRANTED) {

                    ok = false;

                    break;

                }

            }

        }

        if (ok) {

            scheduleAfterPermission();

        } else {

            Toast.makeText(this, "需要摄像头和麦克风权限", Toast.LENGTH_LONG).show();

            finishCall(true);

        }

    }

    /** 视频先出画后再启本地音频；录音打开失败时由 onOccurError 定时重试 */
    private void publishLocalAudioWithRetry() {

        // Runs only after the join and before teardown; mute is reapplied after publishing so a
        // mic turned off earlier stays off.
        if (mLeaving || mEngine == null || !mJoined) {

            return;

        }

        try {

            prepareAudioFocus();

            mEngine.publishLocalAudioStream(true);

            mEngine.muteLocalAudio(!mMicOn);

            Log.i(TAG, "publishLocalAudioStream true retry=" + mAudioRetry);

        } catch (Throwable e) {

            Log.e(TAG, "publishLocalAudioStream", e);

        }

    }

    // 仅预览（被叫响铃阶段），不 join、不订阅
    private boolean initEnginePreviewOnly() {

        // Creates the engine once with publishing off and starts only a local preview; nothing is
        // joined or subscribed.
        try {

            if (mEngine == null) {

                prepareAudioFocus();

                mEngine = DingRtcEngine.create(getApplicationContext(), "");

                mEngine.setRtcEngineEventListener(mListener);

                // 响铃阶段不发视频/音频，接听后再开；只做本地预览

                mEngine.publishLocalVideoStream(false);

                mEngine.publishLocalAudioStream(false);

            }

            bindLocalPreviewSurface();

            if (mEngine != null) {

                // 先 enableLocalVideo 再 startPreview

                mEngine.enableLocalVideo(true);

                mEngine.startPreview();

            }

            applyVideoLayout();

            return true;

        } catch (Throwable e) {

            Log.e(TAG, "initEnginePreviewOnly", e);

            return false;

        }

    }

    // 新建渲染视图放入本地容器并交给引擎渲染本地摄像头
    private void bindLocalPreviewSurface() {

        // Each call makes a new SurfaceView, since the overlay order must be set before the view
        // is attached; it replaces only the previous local surface and registers the new one with
        // the engine for the camera track.
        if (mEngine == null || mLocalContainer == null) {

            return;

        }

        try {

            DingRtcEngine.DingRtcVideoCanvas canvas = new DingRtcEngine.DingRtcVideoCanvas();

            SurfaceView view = DingRtcEngine.createRenderSurfaceView(this);

            if (view == null) {

                return;

            }

            // 本地处于小窗时置顶；其它情况沉底
            view.setZOrderMediaOverlay(canSwapMainPip() && !mLocalIsMain);

            canvas.view = view;

            // 铺满裁剪模式
            canvas.renderMode = DingRtcEngine.DingRtcRenderMode.DingRtcRenderModeCrop;

            // Only the old surface goes; the own avatar panel in the container stays.
            if (mLocalSurface != null) {
                mLocalContainer.removeView(mLocalSurface);
            }

            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);

            mLocalContainer.addView(view, lp);

            // Kept so the next rebind and applyLocalCameraPlaceholder can find it.
            mLocalSurface = view;

            mEngine.setLocalViewConfig(canvas, DingRtcEngine.DingRtcVideoTrack.DingRtcVideoTrackCamera);

        } catch (Throwable e) {

            Log.e(TAG, "bindLocalPreviewSurface", e);

        }

    }

    /**
     * Reads the join parameters and joins. A missing app id, channel, token or own uid returns
     * false, and callers then close the screen; the check runs before the joined test. While a
     * join is done or running it returns true without joining again. The engine may already exist
     * from the preview; subscriptions and publish flags are set before joinChannel, and audio
     * publishing stays off until the join result.
     */
    private boolean initEngineAndJoin(Intent intent) {

        String appId = safe(intent.getStringExtra(EXTRA_APP_ID));

        String channelId = safe(intent.getStringExtra(EXTRA_CHANNEL_ID));

        String token = safe(intent.getStringExtra(EXTRA_TOKEN));

        String userName = safe(intent.getStringExtra(EXTRA_USER_NAME));

        String gslb = safe(intent.getStringExtra(EXTRA_GSLB));

        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(channelId)

                || TextUtils.isEmpty(token) || TextUtils.isEmpty(mSelfUid)) {

            Toast.makeText(this, "通话参数不完整", Toast.LENGTH_LONG).show();

            return false;

        }

        if (TextUtils.isEmpty(userName)) {

            userName = mSelfUid;

        }

        // 已入会或入会中则直接返回成功
        if (mJoined || mJoining) {

            return true;

        }

        try {

            prepareAudioFocus();

            // 先订阅远端流，再设置发布
            if (mEngine == null) {

                mEngine = DingRtcEngine.create(getApplicationContext(), "");

                mEngine.setRtcEngineEventListener(mListener);

            }

            mEngine.subscribeAllRemoteAudioStreams(true);

            mEngine.subscribeAllRemoteVideoStreams(true);

            // 摄像头开则发视频；音频在入会成功后再发布
            boolean camOnJoin = !mVoiceOnly && mCameraOn;
            mEngine.publishLocalVideoStream(camOnJoin);
            mEngine.publishLocalAudioStream(false);

            mEngine.enableSpeakerphone(mSpeakerOn);

            // 摄像头开时绑定本地预览并开始预览
            if (camOnJoin) {
                bindLocalPreviewSurface();
                mEngine.enableLocalVideo(true);
                mEngine.startPreview();
            } else {
                mEngine.enableLocalVideo(false);
            }

            DingRtcAuthInfo auth = new DingRtcAuthInfo();

            auth.appId = appId;

            auth.channelId = channelId;

            auth.userId = mSelfUid;

            auth.token = token;

            if (!TextUtils.isEmpty(gslb)) {

                auth.gslbServer = gslb;

            }

            // Set before the call so a second join requested while the result is pending is
            // refused.
            mJoining = true;

            int ret = mEngine.joinChannel(auth, userName);

            if (ret != 0) {

                mJoining = false;

                Toast.makeText(this, "joinChannel失败: " + ret, Toast.LENGTH_LONG).show();

                return false;

            }

            if (mAcceptWrap != null) {

                mAcceptWrap.setVisibility(View.GONE);

            }

            applyVideoLayout();

            return true;

        } catch (Throwable e) {

            mJoining = false;

            Log.e(TAG, "initEngineAndJoin", e);

            Toast.makeText(this, "初始化RTC失败: " + e.getMessage(), Toast.LENGTH_LONG).show();

            return false;

        }

    }

    /** 订阅远端视频并绑定渲染视图 */
    private void bindRemoteView(String uid) {

        // Subscribes the peer camera track and shows it on a new surface. The first bound video
        // makes the peer the big view; later rebinds keep the current choice. The local preview is
        // rebound after the layout so its overlay order matches.
        if (mEngine == null || mRemoteContainer == null || TextUtils.isEmpty(uid)) {

            return;

        }

        try {

            mEngine.subscribeRemoteVideoStream(uid, DingRtcEngine.DingRtcVideoTrack.DingRtcVideoTrackCamera, true);

            DingRtcEngine.DingRtcVideoCanvas canvas = new DingRtcEngine.DingRtcVideoCanvas();

            SurfaceView view = DingRtcEngine.createRenderSurfaceView(this);

            if (view == null) {

                return;

            }

            // 首次收到远端视频时由对方占大画面
            if (!mHasRemoteVideo) {

                mLocalIsMain = false;

            }

            mHasRemoteVideo = true;

            // 本地占大画面时远端小窗置顶；否则沉底
            view.setZOrderMediaOverlay(canSwapMainPip() && mLocalIsMain);

            canvas.view = view;

            canvas.renderMode = DingRtcEngine.DingRtcRenderMode.DingRtcRenderModeCrop;

            mRemoteContainer.removeAllViews();

            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);

            mRemoteContainer.addView(view, lp);

            mRemoteSurface = view;

            mEngine.setRemoteViewConfig(canvas, uid, DingRtcEngine.DingRtcVideoTrack.DingRtcVideoTrackCamera);

            applyVideoLayout();

            // 摄像头开启时重新绑定本地预览

            if (!mVoiceOnly && mCameraOn) {

                bindLocalPreviewSurface();

                if (mEngine != null) {

                    mEngine.startPreview();

                }

            }

            // Also starts the timer when already joined; the first start time is kept.
            if (mJoined) {

                startCallTicker();

            }

        } catch (Throwable e) {

            Log.e(TAG, "bindRemoteView", e);

        }

    }

    /**
     * True from a peer's online or track notice until its offline notice; with mHasRemoteVideo it
     * decides the voice panel.
     */
    private boolean mRemoteOnline;

    /**
     * Resets to the no-remote state: local is main again and the pip returns to the default
     * corner.
     */
    private void clearRemoteView() {

        clearRemoteSurfaceOnly();

        mHasRemoteVideo = false;

        // 对方走，恢复全屏；若本地曾被顶成小窗，也一并复位
        mLocalIsMain = true;

        mHasPipPos = false;

    }

    /**
     * Single teardown path; later calls return at once. Clears all handler work (timer, poll,
     * dots, pending join, delayed hangup), stops the engine, leaves and destroys it, restores
     * normal audio, broadcasts ACTION_HANGUP when asked and finishes. It sends no server hangup;
     * callers do that first.
     */
    private void finishCall(boolean notifyHangup) {

        if (mLeaving) {

            return;

        }

        mLeaving = true;

        mHandler.removeCallbacks(mStatusPoll);

        mHandler.removeCallbacksAndMessages(null);

        try {

            if (mEngine != null) {

                mEngine.stopPreview();

                mEngine.publishLocalAudioStream(false);

                mEngine.publishLocalVideoStream(false);

                // leaveChannel only after a successful join; destroy runs either way.
                if (mJoined) {

                    mEngine.leaveChannel();

                }

                mEngine.destroy();

                mEngine = null;

            }

        } catch (Throwable e) {

            Log.e(TAG, "finishCall cleanup", e);

        }

        try {

            AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);

            if (am != null) {

                am.setMode(AudioManager.MODE_NORMAL);

                am.abandonAudioFocus(null);

            }

        } catch (Throwable ignored) {

        }

        if (notifyHangup) {

            Intent h = new Intent(ACTION_HANGUP);

            h.putExtra(EXTRA_CALL_ID, TextUtils.isEmpty(mCallId)

                    ? (getIntent() != null ? getIntent().getStringExtra(EXTRA_CALL_ID) : null)

                    : mCallId);

            sendBroadcast(h);

        }

        finish();

    }

    /**
     * Back acts like the hangup button.
     */
    @Override

    public void onBackPressed() {

        onHangupTap();

    }

    /**
     * Watches networks with internet capability. A loss arms the delayed hangup; a network that
     * comes back, or one with Wi-Fi, cellular or Ethernet transport, disarms it. The callbacks
     * only post to or remove from the main handler.
     */
    private void registerNetworkLostHangup() {

        if (!mConnLostHangupEnabled) {

            return;

        }

        try {

            mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

            if (mConnectivityManager == null) {

                return;

            }

            mNetworkCallback = new ConnectivityManager.NetworkCallback() {

                @Override

                public void onLost(Network network) {

                    Log.i(TAG, "network onLost");

                    mHandler.removeCallbacks(mConnLostHangupRunnable);

                    // A delay of 3 gives 3000 ms; a second loss restarts the countdown, since the
                    // earlier post is removed first.
                    mHandler.postDelayed(mConnLostHangupRunnable, mConnLostHangupDelaySec * 1000L);

                }

                @Override

                public void onAvailable(Network network) {

                    mHandler.removeCallbacks(mConnLostHangupRunnable);

                }

                @Override

                public void onCapabilitiesChanged(Network network, NetworkCapabilities caps) {

                    if (caps == null) {

                        return;

                    }

                    // 已有可用网络，取消待触发的挂断

                    if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)

                            || caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)

                            || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {

                        mHandler.removeCallbacks(mConnLostHangupRunnable);

                    }

                }

            };

            NetworkRequest req = new NetworkRequest.Builder()

                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)

                    .build();

            mConnectivityManager.registerNetworkCallback(req, mNetworkCallback);

        } catch (Throwable e) {

            Log.w(TAG, "registerNetworkLostHangup", e);

        }

    }

    /**
     * Cancels any armed hangup and drops the callback; a callback that was never registered is
     * tolerated.
     */
    private void unregisterNetworkLostHangup() {

        mHandler.removeCallbacks(mConnLostHangupRunnable);

        try {

            if (mConnectivityManager != null && mNetworkCallback != null) {

                mConnectivityManager.unregisterNetworkCallback(mNetworkCallback);

            }

        } catch (Throwable ignored) {

        }

        mNetworkCallback = null;

    }

    /**
     * Fallback when the activity is destroyed before any hangup was posted: with a known call id
     * the POST goes out on a worker thread, and any remaining engine is destroyed.
     * postBuyerHangupOnce still skips it when base or token is missing.
     */
    @Override

    protected void onDestroy() {

        unregisterNetworkLostHangup();

        mHandler.removeCallbacksAndMessages(null);

        // 尚未通知服务端挂断时兜底通知（幂等）
        if (!mHangupApiPosted && !TextUtils.isEmpty(mCallId)) {

            new Thread(() -> {

                try {

                    postBuyerHangupOnce();

                } catch (Throwable t) {

                    Log.w(TAG, "onDestroy hangup", t);

                }

            }, "bybt-rtc-hangup-destroy").start();

        }

        try {

            if (mEngine != null) {

                mEngine.destroy();

                mEngine = null;

            }

        } catch (Throwable ignored) {

        }

        super.onDestroy();

    }

    /**
     * Converts dp to whole pixels with rounding: dp(6) at density 2.625 is 15.75, rounded to 16.
     */
    private int dp(int v) {

        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics()));

    }

    /**
     * Null becomes ""; any other value is trimmed.
     */
    private static String safe(String s) {

        return s == null ? "" : s.trim();

    }

    /**
     * Null or blank returns the default. Otherwise only "1", "true" or "yes", in any case, are
     * true, so "on" or "0" give false.
     */
    private static boolean parseTruthy(String raw, boolean defaultVal) {

        if (raw == null) {

            return defaultVal;

        }

        String s = raw.trim().toLowerCase();

        if (s.isEmpty()) {

            return defaultVal;

        }

        return "1".equals(s) || "true".equals(s) || "yes".equals(s);

    }

}
