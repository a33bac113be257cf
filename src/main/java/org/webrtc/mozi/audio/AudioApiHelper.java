/*
 * Wraps three platform audio builder constructors in static methods, each returning a new builder
 * for the caller to configure and build.
 */
package org.webrtc.mozi.audio;

import android.media.AudioFocusRequest;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.projection.MediaProjection;

/** Builder factories for audio APIs that need a newer platform level. */
public final class AudioApiHelper {

  /**
   * focusGain is passed through unchecked and should be an AudioManager focus-gain constant.
   */
  public static AudioFocusRequest.Builder createAudioFocusRequestBuilder(int focusGain) {
    return new AudioFocusRequest.Builder(focusGain);
  }

  /**
   * The caller must already hold a started MediaProjection.
   */
  public static AudioPlaybackCaptureConfiguration.Builder createAudioPlaybackCaptureConfigBuilder(
      MediaProjection mediaProjection) {
    return new AudioPlaybackCaptureConfiguration.Builder(mediaProjection);
  }

  public static AudioRecord.Builder createAudioRecordBuilder() {
    return new AudioRecord.Builder();
  }

  /** Intentionally empty. */
  public static void noop() {}
}
