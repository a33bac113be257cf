/*
 * Builds from each of AudioApiHelper's three builder factories and checks the result: the focus
 * request keeps its gain, the AudioRecord has a format, and the capture config holds the same
 * MediaProjection it was given.
 */
package org.webrtc.mozi.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Proxy;

/** Each factory gives a builder that builds its platform object. */
@RunWith(RobolectricTestRunner.class)
public class AudioApiHelperTest {

    @Test
    public void buildersBuildPlatformObjects() {
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, AudioApiHelper
                .createAudioFocusRequestBuilder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT).build().getFocusGain());
        AudioRecord record = AudioApiHelper.createAudioRecordBuilder().build();
        assertNotNull(record.getFormat());

        // A proxy answers every IMediaProjection call, true for boolean methods and null
        // otherwise, so no system service is needed.
        IMediaProjection impl = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[] {IMediaProjection.class},
                (p, m, args) -> m.getReturnType() == boolean.class ? Boolean.TRUE : null);
        // MediaProjection's Context and IMediaProjection constructor is hidden from apps, so it is
        // called through reflection.
        MediaProjection projection = ReflectionHelpers.callConstructor(MediaProjection.class,
                ClassParameter.from(android.content.Context.class, RuntimeEnvironment.getApplication()),
                ClassParameter.from(IMediaProjection.class, impl));
        assertSame(projection, AudioApiHelper.createAudioPlaybackCaptureConfigBuilder(projection)
                .addMatchingUsage(AudioAttributes.USAGE_MEDIA).build().getMediaProjection());
    }
}
