package com.ding.rtc;

/**
 * Stand-in for the DingRTC SDK's join credentials; no registry here serves the SDK. See
 * DingRtcEngine.
 */
public class DingRtcAuthInfo {

    public String appId;

    public String channelId;

    public String userId;

    public String token;

    public String gslbServer;
}
