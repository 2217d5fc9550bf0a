/*
 * Both methods answer fixed values and ignore streamType, while Android reads these from the
 * device's audio output.
 */
package com.aldador.stubs;

import android.media.AudioSystem;
import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioSystem;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Stand-in for a phone's audio output hardware: its native sample rate and frames per buffer,
 * which the host lacks.
 */
public class AudioOutputShadows
{
    private static final int SAMPLE_RATE = 48000;
    private static final int FRAMES_PER_BUFFER = 192;

    @Implements(AudioTrack.class)
    public static class Track extends ShadowAudioTrack
    {
        @Implementation
        protected static int native_get_output_sample_rate(int streamType) {
            return SAMPLE_RATE;
        }
    }

    @Implements(AudioSystem.class)
    public static class System extends ShadowAudioSystem
    {
        @Implementation
        protected static int getPrimaryOutputFrameCount() {
            return FRAMES_PER_BUFFER;
        }
    }
}
