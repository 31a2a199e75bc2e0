/*
 * Plays sampled sound assets as overlapping clips and drives the default MIDI synthesizer for
 * single notes. Each play call opens a fresh Clip and tracks it in the playing set until its STOP
 * event closes it. noteOn and noteOff share one synthesizer that channel opens on first use.
 * stopAll halts every tracked clip and silences all MIDI channels, and close then also releases
 * the synthesizer.
 */
package fentania.engine;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import fentania.model.SoundAsset;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineEvent;

/** Plays assets via the JDK's own sampled-audio mixer (no external players). */
public class SoundPlayer {

    /**
     * A concurrent set is used because the STOP listener may remove clips on another thread while
     * stopAll is iterating.
     */
    private final Set<Clip> playing = ConcurrentHashMap.newKeySet();
    private javax.sound.midi.Synthesizer synth;
    /**
     * Once set, channel returns null on every later call, so noteOn and noteOff do nothing.
     */
    private boolean synthFailed;

    /** Starts playing asynchronously (allowing overlap) and returns its length in seconds. */
    public double play(SoundAsset asset, double volumePercent) {
        try (AudioInputStream ais = asset.open()) {
            Clip clip = AudioSystem.getClip();
            clip.open(ais);
            setVolume(clip, volumePercent);
            // Each clip closes itself on STOP, whether it played to the end or stopAll stopped it.
            clip.addLineListener(ev -> {
                if (ev.getType() == LineEvent.Type.STOP) {
                    playing.remove(clip);
                    clip.close();
                }
            });
            playing.add(clip);
            clip.start();
            // For example, a clip of 2,500,000 microseconds reports 2.5 seconds.
            return clip.getMicrosecondLength() / 1_000_000.0;
        } catch (Exception e) {
            // When the clip cannot be opened or started, the asset's own length is returned, so
            // callers waiting on the sound still get a duration.
            return asset.seconds();
        }
    }

    private static void setVolume(Clip clip, double volumePercent) {
        try {
            FloatControl g = (FloatControl) clip.getControl(FloatControl.Type.MASTER_GAIN);
            // The percentage becomes decibels as 20·log10(fraction): 50% gives about -6.02 dB and
            // 100% gives 0 dB. The 1e-4 floor turns 0% into -80 dB instead of negative infinity.
            float vol = (float) (20 * Math.log10(Math.max(1e-4,
                    Math.min(1.0, volumePercent / 100.0))));
            g.setValue(Math.max(g.getMinimum(), Math.min(g.getMaximum(), vol)));
        } catch (Exception ignored) {
            /* the line may have no gain control */
        }
    }

    public void stopAll() {
        for (Clip c : playing) {
            try {
                c.stop();
                c.close();
            } catch (Exception ignored) {
            }
        }
        playing.clear();
        synchronized (this) { // silence sounding MIDI notes
            if (synth != null) {
                for (javax.sound.midi.MidiChannel ch : synth.getChannels()) {
                    if (ch != null) {
                        ch.allNotesOff();
                    }
                }
            }
        }
    }

    // ---- MIDI synthesizer (no external files, Java MIDI) ----

    private synchronized javax.sound.midi.MidiChannel channel(int c) {
        if (synthFailed) {
            return null;
        }
        try {
            if (synth == null) {
                synth = javax.sound.midi.MidiSystem.getSynthesizer();
                synth.open();
            }
            return synth.getChannels()[c];
        } catch (Exception e) {
            // Any exception, whether opening the synthesizer or indexing a channel outside the
            // array, disables MIDI for this player.
            synthFailed = true;
            return null;
        }
    }

    public void noteOn(int channel, int instrument, int midiNote, double velocity) {
        javax.sound.midi.MidiChannel ch = channel(channel);
        if (ch == null) {
            return;
        }
        if (channel != 9) {
            ch.programChange(Math.max(0, Math.min(127, instrument))); // percussion has fixed patches
        }
        ch.noteOn(Math.max(0, Math.min(127, midiNote)),
                (int) Math.max(0, Math.min(127, velocity * 1.27)));
    }

    public void noteOff(int channel, int midiNote) {
        javax.sound.midi.MidiChannel ch = channel(channel);
        if (ch != null) {
            ch.noteOff(Math.max(0, Math.min(127, midiNote)));
        }
    }

    public synchronized void close() {
        stopAll();
        if (synth != null) {
            synth.close();
        }
    }
}
