// Stand-in for the phone's audio output (see README): a device is not rebuilt here. Robolectric's
// own AudioTrack takes no 16-bit writes, so this shadow hands short[] samples on as PCM bytes to
// ShadowAudioTrack (and so to its written-data listeners), and moves the playback head at the
// track's sample rate from play(), never past the frames written, as a device does.
package stubs;

import android.media.AudioTrack;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class AudioOutput extends ShadowAudioTrack {
    @RealObject private AudioTrack track;
    private long playStartNanos = -1;

    @Implementation
    protected int native_write_short(short[] samples, int offset, int count, int format, boolean blocking) {
        ByteBuffer pcm = ByteBuffer.allocate(2 * count).order(ByteOrder.LITTLE_ENDIAN);
        pcm.asShortBuffer().put(samples, offset, count);
        int written = native_write_byte(pcm.array(), 0, 2 * count, format, blocking);
        return written < 0 ? written : written / 2;
    }

    @Override
    @Implementation
    protected void play() {
        super.play();
        playStartNanos = System.nanoTime();
    }

    @Override
    @Implementation
    protected int getPlaybackHeadPosition() {
        if (playStartNanos < 0) {
            return 0;
        }
        long played = (System.nanoTime() - playStartNanos) * track.getSampleRate() / 1_000_000_000L;
        return (int) Math.min(played, super.getPlaybackHeadPosition());
    }
}
