/*
 * Keeps an audio file's encoded bytes and decodes them only when asked: open() builds a new stream
 * over those bytes on each call, and seconds() and samples() decode once and cache the result
 * under the object's lock. A failed decode is cached as well, as zero seconds or an empty array,
 * and is not retried.
 */
package fentania.model;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/** An audio asset: the original encoded bytes with lazily-decoded samples. */
public class SoundAsset {
    public String name;
    public final byte[] data;   // original file bytes
    private short[] samples;    // 16-bit samples of the first channel, at the source rate
    private double seconds = -1;

    public SoundAsset(String name, byte[] data) {
        this.name = name;
        this.data = data;
    }

    public SoundAsset copy() {
        return new SoundAsset(name, data.clone());
    }

    public AudioInputStream open() throws Exception {
        return AudioSystem.getAudioInputStream(new ByteArrayInputStream(data));
    }

    public synchronized double seconds() {
        if (seconds < 0) {
            try (AudioInputStream in = open()) {
                AudioFormat f = in.getFormat();
                // The length in frames divided by frames per second: 44100 frames at 22050 per
                // second gives 2.0.
                seconds = (double) in.getFrameLength() / f.getFrameRate();
            } catch (Exception e) {
                seconds = 0;
            }
        }
        return seconds;
    }

    /** the first channel as 16-bit samples, in the file's own sample rate */
    public synchronized short[] samples() {
        if (samples != null) return samples;
        try (AudioInputStream in = open()) {
            AudioFormat f = in.getFormat();
            // Requests signed 16-bit little-endian PCM at the source rate and channel count, so
            // each frame holds two bytes per channel.
            AudioFormat pcm = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, f.getSampleRate(),
                16, f.getChannels(), f.getChannels() * 2, f.getSampleRate(), false);
            AudioInputStream conv = AudioSystem.getAudioInputStream(pcm, in);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            conv.transferTo(out);
            byte[] b = out.toByteArray();
            int ch = f.getChannels();
            int frames = b.length / (2 * ch);
            short[] s = new short[frames];
            for (int i = 0; i < frames; i++) {
                // Frame i starts at byte i*2*ch, so stereo frame 3 starts at byte 12; only its
                // first two bytes are read.
                int off = i * 2 * ch;   // channel 0 only (left)
                // The low byte is masked to 0..255 while the high byte keeps its sign, giving a
                // signed 16-bit sample.
                s[i] = (short) ((b[off] & 0xff) | (b[off + 1] << 8));
            }
            samples = s;
        } catch (Exception e) {
            samples = new short[0];
        }
        return samples;
    }

    @Override
    public String toString() { return name; }
}
