/*
 * Scratch blocks shared by sprite and stage scripts, written as blocking Java calls on the
 * script's own thread. __bind must run first, because it stores the Engine and Target that every
 * other method reads. Most blocks call check() to end a stopped script, then read or change engine
 * or target state. Waiting blocks pace themselves with engine.nextFrame or engine.sleep. Values
 * pass between blocks in Scratch form: str turns any value into text and toNumber turns any value
 * into a number, and the variable, join and print blocks rely on both.
 */
package fentania.api;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import fentania.engine.Engine;
import fentania.engine.ScriptThread;
import fentania.engine.StopSignal;
import fentania.model.Costume;
import fentania.model.SoundAsset;
import fentania.model.Sprite;
import fentania.model.Target;

/**
 * Base of all scripts: the Scratch blocks shared by sprite and stage scripts.
 *
 * <p>The calls that take time ({@link #nextFrame()}, {@link #waitSeconds(double)},
 * {@link #repeat(int, Runnable)} and friends) <b>block</b> until the time has passed or the
 * next frame has come.</p>
 *
 * <p>A stopped script ends with a {@link fentania.engine.StopSignal}. Most API calls run
 * {@link #check()} first, so once a script was stopped it does not go on.</p>
 */
public abstract class ScriptBase {
    /**
     * Set only by __bind; every block reads it, so binding must happen before the script runs.
     */
    private Engine engine;
    private Target target;

    /** Binds this script to its engine and the target it belongs to. */
    public final void __bind(Engine engine, Target target) {
        this.engine = engine;
        this.target = target;
    }

    /** The object this script belongs to. */
    public final Target __target() {
        return target;
    }

    protected final Engine __engine() {
        return engine;
    }

    // ---------------------------------------------------------------- Bootstrap

    /** Abort point: ends this script if it was stopped. */
    protected static void check() {
        // Delegates to ScriptThread, which ends the current script with a StopSignal once it is
        // stopped; it is static because it acts on the calling thread, not on this object.
        ScriptThread.checkStop();
    }

    // ---------------------------------------------------------------- Flow

    /** Send a message, starting all matching "when I receive" handlers. */
    public final void broadcast(String message)          { check(); engine.broadcast(message); }

    /** Send a message and wait until all its handlers are done. */
    public final void broadcastAndWait(String message)   { check(); engine.waitForThreads(engine.broadcast(message)); }

    /** Wait a number of seconds. */
    public final void waitSeconds(double seconds)        { engine.sleep(seconds); }

    /** Wait until a condition becomes true. */
    public final void waitUntil(BooleanSupplier condition) {
        while (!condition.getAsBoolean()) engine.nextFrame();
    }

    /** Pause until the next animation frame. */
    public final void nextFrame()                        { engine.nextFrame(); }

    /** Repeat the action forever. */
    public final void forever(Runnable action) {
        // The loop ends only by an exception, such as the StopSignal from check() once the script
        // is stopped; the nextFrame after each run gives one iteration per frame.
        while (true) { check(); action.run(); engine.nextFrame(); }
    }

    /** Repeat the action a number of times. */
    public final void repeat(int times, Runnable action) {
        // A zero or negative count runs the action no times and waits for no frame.
        for (int i = 0; i < times; i++) { check(); action.run(); engine.nextFrame(); }
    }

    /** Repeat the action until a condition becomes true. */
    public final void repeatUntil(BooleanSupplier condition, Runnable action) {
        // The condition is tested before each run, so a condition that is already true skips the
        // action and waits for no frame.
        while (!condition.getAsBoolean()) { check(); action.run(); engine.nextFrame(); }
    }

    /** Stop all scripts, this one included. */
    public final void stopAll()                          { engine.stopAll(); throw new StopSignal(); }

    /** Stop this script only. */
    public final void stopThisScript()                   { throw new StopSignal(); }

    /** Stop every other script running on this target. */
    public final void stopOtherScriptsInSprite()         { check(); engine.stopScriptsOf(target, false); }

    /** Create a clone of the named sprite. An unknown name is an error. */
    public void createCloneOf(String name) {
        check();
        // Same lookup and same error as spriteNamed; the name must be a sprite of the project.
        Sprite sprite = engine.project.findSprite(name);
        if (sprite == null) throw new IllegalArgumentException("No sprite named \"" + name + "\"");
        engine.createClone(sprite);
    }

    // ---------------------------------------------------------------- Input & sensing

    /** Show a question and wait for the answer. */
    public final String ask(Object question)             { check(); return engine.ask(target, str(question)); }

    /** The answer given to the last ask block. */
    public final String answer()                         { return engine.answer; }

    /** Is a key currently pressed? ("space", "a", "up arrow", "any", ...) */
    public final boolean isKeyPressed(String key)        { check(); return engine.isKeyDown(key); }

    /** Is the mouse button down? */
    public final boolean isMouseDown()                   { check(); return engine.mouseDown; }

    /** Mouse x, rounded to an integer like the Scratch stage. */
    public final double mouseX()                         { check(); return Math.round(engine.mouseX); }

    /** Mouse y, rounded to an integer like the Scratch stage. */
    public final double mouseY()                         { check(); return Math.round(engine.mouseY); }

    /** Seconds since the project started or since {@link #resetTimer()}. */
    public final double timer()                          { check(); return engine.timer(); }

    /** Restart the sensing timer. */
    public final void resetTimer()                       { check(); engine.resetTimer(); }

    /** The sprite with that name; throws if there is none. */
    protected final Sprite spriteNamed(String name) {
        Sprite s = engine.project.findSprite(name);
        if (s == null) throw new IllegalArgumentException("No sprite named \"" + name + "\"");
        return s;
    }

    /** "x position" of another sprite. */
    public final double xPositionOf(String name)         { check(); return spriteNamed(name).x; }

    /** "y position" of another sprite. */
    public final double yPositionOf(String name)         { check(); return spriteNamed(name).y; }

    /** "direction" of another sprite. */
    public final double directionOf(String name)         { check(); return spriteNamed(name).direction; }

    /** "costume #" of another sprite, 1-based. */
    public final int costumeNumberOf(String name)        { check(); return spriteNamed(name).costumeIndex + 1; }

    // ---------------------------------------------------------------- Stage (available in stage scripts too)

    /** Switch the backdrop by name. */
    public final void switchBackdropTo(String name) {
        check();
        // Always acts on the project's stage, whichever target runs the script, so sprite scripts
        // can switch backdrops too.
        Target s = engine.project.stage;
        int i = s.findCostume(name);
        if (i < 0) throw new IllegalArgumentException("No backdrop named \"" + name + "\"");
        s.costumeIndex = i;
        // Reached only after a match is found: an unknown name throws first, so no switch is
        // reported.
        engine.backdropSwitched();
    }

    /** Switch the backdrop by 1-based number. */
    public final void switchBackdropTo(int number) {
        check();
        Target s = engine.project.stage;
        int n = s.costumes.size();
        // With no backdrops nothing changes and no switch is reported.
        if (n == 0) return;
        // floorMod wraps any number into range: with 3 backdrops, 4 gives index 0 and 0 gives
        // index 2, the last backdrop.
        s.costumeIndex = Math.floorMod(number - 1, n);
        engine.backdropSwitched();
    }

    /** Switch to the next backdrop, wrapping around. */
    public final void nextBackdrop() {
        check();
        Target s = engine.project.stage;
        int n = s.costumes.size();
        if (n == 0) return;
        // With 3 backdrops, index 2 wraps back to 0.
        s.costumeIndex = (s.costumeIndex + 1) % n;
        engine.backdropSwitched();
    }

    /** The current backdrop's name. */
    public final String backdropName() {
        // A null costume counts as no backdrop, which gives the empty name.
        Costume c = engine.project.stage.costume();
        return c == null ? "" : c.name;
    }

    /** The current backdrop's 1-based number. */
    public final int backdropNumber()                     { return engine.project.stage.costumeIndex + 1; }

    // ---------------------------------------------------------------- Graphic effects

    /** Set a Scratch graphic effect on this target: color, brightness or ghost (0..100). */
    public final void setEffect(String effect, double value) {
        check();
        // Effect names match in any case, and Locale.ROOT keeps the case folding independent of
        // the default locale.
        switch (effect.toLowerCase(Locale.ROOT)) {
            // Color is stored unclamped, while brightness is kept in -100..100 and ghost in
            // 0..100.
            case "color", "colour" -> target.colorEffect = value;
            case "brightness"      -> target.brightnessEffect = Math.max(-100, Math.min(100, value));
            case "ghost"           -> target.ghostEffect = Math.max(0, Math.min(100, value));
            default -> throw new IllegalArgumentException(
                    "Unknown effect \"" + effect + "\" (use color, brightness or ghost)");
        }
    }

    /** Add to a graphic effect on this target: color, brightness or ghost. */
    public final void changeEffect(String effect, double amount) {
        check();
        switch (effect.toLowerCase(Locale.ROOT)) {
            // Each change goes through setEffect so its range applies: ghost 90 changed by 30
            // becomes 100, not 120.
            case "color", "colour" -> setEffect("color", target.colorEffect + amount);
            case "brightness"      -> setEffect("brightness", target.brightnessEffect + amount);
            case "ghost"           -> setEffect("ghost", target.ghostEffect + amount);
            default                -> setEffect(effect, amount); // Unknown effect: let it throw
        }
    }

    /** Reset all graphic effects of this target. */
    public final void clearGraphicEffects() { check(); target.clearEffects(); }

    // ---------------------------------------------------------------- Sound

    /** The target that owns the note channel: its root for a {@link Sprite}, so clones share it. */
    private Target soundOwner() {
        return target instanceof Sprite ? ((Sprite) target).root() : target;
    }

    private SoundAsset sound(String name) {
        // The sound is looked up on this target only, so a sprite or the stage can play only its
        // own sounds.
        SoundAsset s = target.findSound(name);
        if (s == null) throw new IllegalArgumentException("No sound named \"" + name + "\"");
        return s;
    }

    /** Play a sound (overlapping, like the "play sound" block). */
    public final void playSound(String name)           { check(); engine.sound.play(sound(name), target.volume); }

    /** Play a sound and wait until it is done. */
    public final void playSoundUntilDone(String name)  { check(); engine.sleep(engine.sound.play(sound(name), target.volume)); }

    /** Stop the sounds currently playing on all channels. */
    public final void stopAllSounds()                  { check(); engine.sound.stopAll(); }

    /** The MIDI instrument used by the notes that follow, set 1-based (1..128) by {@link #setInstrument(int)}. */
    private int instrument = 0;

    /**
     * Scratch numbers 1..128 become MIDI programs 0..127: 1 gives 0, 0 or less gives 0, and 200
     * gives 127.
     */
    public final void setInstrument(int number)        { check(); instrument = Math.max(0, Math.min(127, number - 1)); }

    /** The notes channel of this target (drums, channel 9, are never used by notes). */
    private int channel() {
        // The identity hash of the sound owner picks one of 15 melodic channels, so all clones of
        // a sprite land on the same channel. A value of 0..8 stays as it is, and 9..14 moves up by
        // one: 9 becomes 10 and 14 becomes 15, which leaves channel 9 free.
        int c = Math.floorMod(System.identityHashCode(soundOwner()), 15);
        return c >= 9 ? c + 1 : c;
    }

    /** Play a note for a number of beats with the current instrument; the pitch is rounded to a MIDI note. */
    public final void playNote(double pitch, double beats) {
        check();
        // Pitch 60.4 plays note 60 and 60.5 plays note 61.
        int midi = (int) Math.round(pitch);
        int ch = channel();
        engine.sound.noteOn(ch, instrument, midi, target.volume);
        try {
            // Beats become seconds at the current tempo: 0.5 beats at 60 BPM is 0.5 s, and at 120
            // BPM it is 0.25 s.
            engine.sleep(beats * 60.0 / engine.tempo);
        } finally {
            // The finally sends noteOff even when the sleep ends by a StopSignal, so a stopped
            // script leaves no note sounding.
            engine.sound.noteOff(ch, midi);
        }
    }

    /** The drum kit layout of the Scratch "play drum" block (1-based like Scratch). */
    private static final int[] DRUMS = {
            38, 36, 37, 49, 46, 42, 54, 39, 75,    // snare, kick, rim shot, crash, open hh, closed hh, tambourine, clap, claves
            76, 56, 81, 61, 63, 69, 74, 58, 79};   // hi wood block, cowbell, open triangle, low bongo, open hi conga, cabasa, long guiro, vibraslap, open cuica

    /** Play a drum for a number of beats. */
    public final void playDrum(int drum, double beats) {
        check();
        // With 18 drums, drum 1 is note 38, drum 19 wraps back to 38, and drum 0 wraps to the
        // last, 79.
        int note = DRUMS[Math.floorMod(drum - 1, DRUMS.length)]; // Scratch drums wrap around
        // The drum note plays on channel 9, the MIDI percussion channel, with program 0.
        engine.sound.noteOn(9, 0, note, target.volume);
        try {
            engine.sleep(beats * 60.0 / engine.tempo);
        } finally {
            engine.sound.noteOff(9, note);
        }
    }

    /** Wait a number of beats. */
    public final void rest(double beats)               { engine.sleep(beats * 60.0 / engine.tempo); }

    /** Set the tempo in BPM, like the "set tempo" block. */
    public final void setTempo(double bpm)             { check(); engine.tempo = Math.max(20, Math.min(500, bpm)); }

    /** Change the tempo in BPM. */
    public final void changeTempo(double amount)       { setTempo(engine.tempo + amount); }

    /** The tempo in BPM. */
    public final double tempo()                        { return engine.tempo; }

    /** Set the volume in percent (0..100) for the sounds of this target. */
    public final void setVolume(double volume)         { check(); target.volume = Math.max(0, Math.min(100, volume)); }

    /** Change the volume by percent points. */
    public final void changeVolume(double amount)      { setVolume(target.volume + amount); }

    /** The volume, in percent, of the sounds of this target. */
    public final double volume()                       { return target.volume; }

    /** Erase the pen trails of all sprites. */
    public final void clearPen()                       { check(); engine.project.clearPen(); }

    // ---------------------------------------------------------------- Operators

    /** pick random n to m — inclusive, with integer bounds. */
    public final int pickRandom(int from, int to) {
        // The bounds may come in either order, so pickRandom(5, 1) returns 1..5; the +1 makes the
        // upper bound reachable.
        int a = Math.min(from, to), b = Math.max(from, to);
        return ThreadLocalRandom.current().nextInt(a, b + 1);
    }

    /** pick random n to m with a non-integer bound, fractional like Scratch does. */
    public final double pickRandom(double from, double to) {
        double a = Math.min(from, to), b = Math.max(from, to);
        // Equal bounds return at once, since nextDouble needs an origin strictly below its bound;
        // otherwise the result lies in [a, b).
        if (a == b) return a;
        return ThreadLocalRandom.current().nextDouble(a, b);
    }

    /** join apple banana, with any number of arguments. */
    public final String join(Object... parts) {
        StringBuilder sb = new StringBuilder();
        // Each part goes through str, so join("x", 3.0, null) gives "x3".
        for (Object p : parts) sb.append(str(p));
        return sb.toString();
    }

    /** letter n of text, 1-based; out of range is the empty string. */
    public final String letterOf(int index, String text) {
        // Index 0, a negative index or one past the length gives the empty string instead of
        // throwing.
        return index >= 1 && index <= text.length() ? String.valueOf(text.charAt(index - 1)) : "";
    }

    // ---------------------------------------------------------------- Variables

    public final void setVariable(String name, Object value)     { check(); engine.variables.put(name, value == null ? "" : value); }

    /**
     * An unset name stores the amount as given. A set one is read with toNumber first, so "5"
     * changed by 2 becomes 7.0 and "abc" changed by 2 becomes 2.0.
     */
    public final void changeVariable(String name, double amount) { check(); engine.variables.merge(name, amount, (a, b) -> toNumber(a) + (Double) b); }

    /**
     * An unset variable reads as the Integer 0.
     */
    public final Object getVariable(String name)                 { return engine.variables.getOrDefault(name, 0); }

    public final double getNumber(String name)                   { return toNumber(getVariable(name)); }

    /**
     * The monitor gets a supplier that rereads the variable, so it follows later changes instead
     * of keeping the value from this call.
     */
    public final void showVariable(String name)                  { check(); engine.showMonitor(name, () -> engine.variables.getOrDefault(name, 0)); }

    public final void hideVariable(String name)                  { check(); engine.hideMonitor(name); }

    /** Show a monitor with a live value. */
    public final void watch(String name, Supplier<Object> value) { check(); engine.showMonitor(name, value); }

    public final void unwatch(String name)                       { engine.hideMonitor(name); }

    // ---------------------------------------------------------------- Output & debug

    /** Print a line, prefixed with this target's name. */
    public final void print(Object message) {
        // The message goes through str, so 3.0 prints as "3".
        engine.print(target.name + ": " + str(message));
    }

    /**
     * Turns any value into Scratch text: null is "", whole floating values drop ".0", lists join
     * their items with spaces, and anything else uses String.valueOf.
     */
    public static String str(Object o) {
        if (o == null) return "";
        if (o instanceof Double || o instanceof Float) {
            // Scratch text form: 3.0 is "3", 2.5 stays "2.5".
            double d = ((Number) o).doubleValue();
            // Only finite whole values below 1e15 in size take the integer form, and every such
            // value fits a long exactly. Values of 1e15 and up, infinities and NaN keep
            // Double.toString, for example "1.0E15".
            if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 1e15)
                return Long.toString((long) d);
            return Double.toString(d);
        }
        if (o instanceof List<?> list) {
            // Lists show their items separated by single spaces.
            StringBuilder sb = new StringBuilder();
            for (Object e : list) {
                if (sb.length() > 0) sb.append(' ');
                // Items go through str too, so nested lists flatten: [1.0, [2.5, "a"]] gives "1
                // 2.5 a".
                sb.append(str(e));
            }
            return sb.toString();
        }
        return String.valueOf(o);
    }

    /** Scratch style number conversion: "12.5" is 12.5, everything else that does not parse is 0. */
    public static double toNumber(Object o) {
        // Any Number, including Integer and Long, converts through doubleValue.
        if (o instanceof Number n) return n.doubleValue();
        if (o instanceof Boolean b) return b ? 1 : 0;
        try {
            // Text is trimmed first, so " 7 " gives 7. Null becomes the text "null", which fails
            // to parse and gives 0.
            return Double.parseDouble(String.valueOf(o).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
