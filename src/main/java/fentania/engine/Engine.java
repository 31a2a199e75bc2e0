/*
 * Runs a project's scripts: prepare compiles the stage and sprites, makes one ScriptBase instance
 * per target, and the hat methods found on each class by annotation or by name become Handlers.
 * Flag, key, click, broadcast, clone-start and backdrop events all pass through fire, which starts
 * a ScriptThread for each matching handler and tracks it in a shared list that also drives the
 * running flag. A daemon clock thread advances a frame counter 30 times a second and wakes scripts
 * blocked in nextFrame; sleep, ask and waitForThreads poll the stop flag so stopAll can end them.
 * Clones get a field copy of their source's script instance, pen drawing and stamping lock the
 * shared pen layer, and UI callbacks go through a volatile Listener from any thread.
 */
package fentania.engine;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Line2D;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.function.Supplier;

import fentania.api.ScriptBase;
import fentania.api.WhenBackdropSwitchesTo;
import fentania.api.WhenFlagClicked;
import fentania.api.WhenIReceive;
import fentania.api.WhenIStartAsClone;
import fentania.api.WhenKeyPressed;
import fentania.api.WhenThisSpriteClicked;
import fentania.model.Costume;
import fentania.model.Project;
import fentania.model.Sprite;
import fentania.model.Target;

/**
 * The FentaNia engine: holds the project, the compiled script instances,
 * every running script thread, the frame clock, events and broadcasts and the
 * per-project globals.
 */
public class Engine {

    /** The Scratch frame rate. */
    public static final int FPS = 30;

    /** Clones are capped at 300 (exceeding it is a silent no-op). */
    public static final int MAX_CLONES = 300;

    /** Listener the UI implements; calls arrive on arbitrary threads. */
    public interface Listener {
        void print(String text, boolean error);
        void compiled(ScriptCompiler.Result result);
        void runtimeError(Target root, int line, String message);
        void runningChanged(boolean running);
        /**
         * The prompt is empty when the asking sprite already shows the question in its speech
         * bubble; calling reply completes the future that ask polls.
         */
        void showAsk(String prompt, Consumer<String> reply);
        void hideAsk();
        /**
         * Called on the clock thread right after each frame tick.
         */
        void frame();
    }

    /**
     * Every use copies it into a local first, so a concurrent setListener cannot make the null
     * check and the call see different objects.
     */
    private volatile Listener listener;

    public final Project project;
    public final SoundPlayer sound = new SoundPlayer();

    /** One compiled instance per target (clones get field-copied instances). */
    private final Map<Target, ScriptBase> scripts = new ConcurrentHashMap<>();
    /**
     * Keyed by script class, so a clone, which has the same class as its source, shares the
     * source's Handler objects; start relies on that identity.
     */
    private final Map<Class<?>, List<Handler>> handlerCache = new ConcurrentHashMap<>();
    /** codeVersion the scripts were compiled at; stale scripts must not be used. */
    private volatile long compiledVersion = -1;
    /**
     * Copy-on-write so threads can add and remove themselves while stopAll, start and
     * updateRunning iterate.
     */
    private final List<ScriptThread> threads = new CopyOnWriteArrayList<>();
    private volatile boolean running;

    // --- frame clock ------------------------------------------------------
    private final Object frameLock = new Object();
    /**
     * Written only under frameLock; nextFrame waits until it differs from the value it first read.
     */
    private volatile long frame;

    // --- api state read by the script API ---------------------------------
    public final Set<String> keysDown = ConcurrentHashMap.newKeySet();
    public volatile double mouseX, mouseY;
    public volatile boolean mouseDown;
    /**
     * timer() reports seconds since this moment; greenFlag resets it.
     */
    private volatile long timerStart = System.nanoTime();
    public volatile String answer = "";
    public volatile double tempo = 60;
    /**
     * Project-wide globals; prepare leaves them alone, only resetVariables clears them.
     */
    public final Map<String, Object> variables = new ConcurrentHashMap<>();
    /**
     * Insertion-ordered behind a synchronized wrapper, so monitorSnapshot must copy while holding
     * the map's own lock.
     */
    private final Map<String, Supplier<Object>> monitors = Collections.synchronizedMap(new LinkedHashMap<>());
    /**
     * Lets only one ask prompt be open at a time; later askers queue here.
     */
    private final ReentrantLock askLock = new ReentrantLock();

    // ----------------------------------------------------------------------
    // Handler metadata
    // ----------------------------------------------------------------------

    public enum Kind { FLAG, KEY, CLICK, MESSAGE, CLONE, BACKDROP }

    /** One hat-block method discovered on a script class. */
    public static final class Handler {
        final Method method;
        final Kind kind;
        /** Declared arg (null = any) for KEY/MESSAGE/BACKDROP, normalized for KEY. */
        final String arg;
        /**
         * findHandlers admits only methods with no parameter or a single String parameter, so one
         * parameter always means a String.
         */
        final boolean takesArg;

        Handler(Method method, Kind kind, String arg) {
            this.method = method;
            this.kind = kind;
            this.arg = arg;
            this.takesArg = method.getParameterCount() == 1;
            // Allows the hat method to be invoked reflectively even if it is not public.
            method.setAccessible(true);
        }
    }

    /**
     * Each Engine starts its own clock thread; its loop never exits, and being a daemon it does
     * not keep the JVM alive.
     */
    public Engine(Project project) {
        this.project = project;
        // dedicated fixed-rate frame clock
        Thread clock = new Thread(this::tickLoop, "frame clock");
        clock.setDaemon(true);
        clock.start();
    }

    public void setListener(Listener listener) { this.listener = listener; }

    /**
     * Fixed-rate loop: the deadline advances by one period each turn instead of from the current
     * time, so sleep overshoot doesn't add up; one period is 33,333,333 ns.
     */
    private void tickLoop() {
        final long period = 1_000_000_000L / FPS;
        long next = System.nanoTime();
        while (true) {
            next += period;
            long wait = next - System.nanoTime();
            // After a stall of more than five periods (about 167 ms) the deadline resynchronizes
            // to now; otherwise a one-second stall would fire about 30 frames back to back.
            if (wait < -period * 5) next = System.nanoTime();   // don't storm after stalls
            if (wait > 0) {
                // Splits the wait into milliseconds and leftover nanoseconds, e.g. 20,500,000 ns
                // becomes 20 ms plus 500,000 ns.
                try { Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000)); }
                catch (InterruptedException ignored) { }
            }
            // notifyAll under the lock wakes every script parked in nextFrame at once.
            synchronized (frameLock) { frame++; frameLock.notifyAll(); }
            Listener l = listener;
            if (l != null) l.frame();
        }
    }

    // ----------------------------------------------------------------------
    // compile / prepare
    // ----------------------------------------------------------------------

    public boolean isCompiled() { return compiledVersion == project.codeVersion; }
    public boolean isRunning() { return running; }

    /**
     * Compiles if the project changed since the last compile. Stops the running
     * project first. Returns false on compile errors (already reported to the
     * listener).
     */
    public synchronized boolean prepare() {
        if (isCompiled()) return true;
        // Captured before compiling, so an edit made during compilation leaves compiledVersion
        // behind and the next prepare compiles again.
        long v = project.codeVersion;
        // Running threads must end before their script instances are replaced.
        stopAll();
        List<Target> targets = new ArrayList<>();
        targets.add(project.stage);
        targets.addAll(project.sprites);
        ScriptCompiler.Result res = new ScriptCompiler().compile(targets);
        if (res.ok) {
            // Handler lists and monitors belong to the old classes and instances, so they go
            // together with the scripts.
            scripts.clear();
            handlerCache.clear();
            monitors.clear();
            for (var en : res.classes.entrySet()) {
                try {
                    // One instance per target from the compiled classes map; __bind ties it to
                    // this engine and its target.
                    ScriptBase inst = (ScriptBase) en.getValue().getDeclaredConstructor().newInstance();
                    inst.__bind(this, en.getKey());
                    scripts.put(en.getKey(), inst);
                } catch (Throwable t) {
                    // Reflective construction wraps the script's own exception, so the cause is
                    // unwrapped to report its type and user line.
                    Throwable cause = t.getCause() != null ? t.getCause() : t;
                    res.problems.add(new ScriptCompiler.Problem(en.getKey(), lineOf(cause),
                            "Error while creating script: " + cause, true));
                    res.ok = false;
                }
            }
        }
        Listener l = listener;
        if (l != null) l.compiled(res);
        // On failure no old instance survives and compiledVersion stays behind, so isCompiled is
        // false and fire ignores events until a successful compile.
        if (res.ok) compiledVersion = v; else scripts.clear();
        return res.ok;
    }

    // ----------------------------------------------------------------------
    // Green flag
    // ----------------------------------------------------------------------

    public void greenFlag() {
        // Stops first so a restart also ends threads when prepare has nothing to recompile.
        stopAll();
        if (!prepare()) return;
        // Clears leftover speech bubbles from the previous run.
        for (Sprite s : project.sprites) s.bubbleText = null;
        resetTimer();
        fire(Kind.FLAG, null, null);
        Listener l = listener;
        // The hint appears only when no thread started and no script has a hat of any kind, so a
        // project with only key handlers gets no message.
        if (l != null && threads.isEmpty() && noHandlers())
            l.print("Nothing happened: no script has a whenFlagClicked() method.", false);
    }

    /**
     * Goes through handlers(), which also fills the handler cache for each script class.
     */
    private boolean noHandlers() {
        for (ScriptBase s : scripts.values())
            if (!handlers(s).isEmpty()) return false;
        return true;
    }

    /** Stops every thread and all audio, removes clones and hides the ask prompt. */
    public void stopAll() {
        for (ScriptThread t : threads) t.requestStop();
        sound.stopAll();
        // Clones are removed both from the project and from the script map, so no later event
        // reaches their instances.
        project.removeClones();
        scripts.keySet().removeIf(t -> t instanceof Sprite s && s.isClone);
        Listener l = listener;
        if (l != null) l.hideAsk();
        updateRunning();
        // If a script ignores interruption (pure compute loop without nextFrame()),
        // detach it after a grace period so the UI returns; the stuck thread is
        // reported below.
        List<ScriptThread> stale = new ArrayList<>(threads);
        if (!stale.isEmpty()) {
            // After 1.5 s it reports and detaches the first snapshot thread still alive and stops
            // at that one, then recomputes the running flag.
            Thread watchdog = new Thread(() -> {
                try { Thread.sleep(1500); } catch (InterruptedException ignored) { }
                for (ScriptThread t : stale) {
                    if (t.isAlive()) {
                        Listener ll = listener;
                        if (ll != null) ll.print("A script in \"" + t.script.__target().name
                                + "\" is stuck in a loop that never calls a FentaNia method, so it can't be stopped."
                                + " Add nextFrame() inside the loop.", true);
                        threads.remove(t);
                        break;
                    }
                }
                updateRunning();
            }, "stop watchdog");
            watchdog.setDaemon(true);
            watchdog.start();
        }
    }

    // ----------------------------------------------------------------------
    // Hat handlers
    // ----------------------------------------------------------------------

    List<Handler> handlers(ScriptBase script) {
        // Scanned once per class; computeIfAbsent keeps the same list, and thus the same Handler
        // objects, for every instance of that class.
        return handlerCache.computeIfAbsent(script.getClass(), Engine::findHandlers);
    }

    /**
     * getDeclaredMethods covers only methods declared on the class itself, not inherited ones.
     */
    private static List<Handler> findHandlers(Class<?> cls) {
        List<Handler> out = new ArrayList<>();
        for (Method m : cls.getDeclaredMethods()) {
            if (Modifier.isStatic(m.getModifiers())) continue;
            int n = m.getParameterCount();
            // Methods with more parameters, or one non-String parameter, cannot be a hat and are
            // skipped.
            if (n > 1 || (n == 1 && m.getParameterTypes()[0] != String.class)) continue;
            Handler h;
            // Annotations take precedence over names and are checked in this order, so a method
            // carrying two hat annotations gets the first that matches.
            if (m.isAnnotationPresent(WhenFlagClicked.class))
                h = new Handler(m, Kind.FLAG, null);
            else if (m.isAnnotationPresent(WhenKeyPressed.class))
                h = new Handler(m, Kind.KEY, normalizeKey(m.getAnnotation(WhenKeyPressed.class).value()));
            else if (m.isAnnotationPresent(WhenThisSpriteClicked.class))
                h = new Handler(m, Kind.CLICK, null);
            else if (m.isAnnotationPresent(WhenIReceive.class))
                h = new Handler(m, Kind.MESSAGE, m.getAnnotation(WhenIReceive.class).value());
            else if (m.isAnnotationPresent(WhenIStartAsClone.class))
                h = new Handler(m, Kind.CLONE, null);
            else if (m.isAnnotationPresent(WhenBackdropSwitchesTo.class))
                h = new Handler(m, Kind.BACKDROP, m.getAnnotation(WhenBackdropSwitchesTo.class).value());
            else {
                // tolerant auto-detection of Scratch-style aliases (whenGreenFlagClicked, ...)
                String nm = m.getName();
                // Without an annotation, only these exact method names are taken as hats, split by
                // whether the method takes an argument.
                if (n == 0) {
                    h = switch (nm) {
                        case "whenFlagClicked", "whenGreenFlagClicked" -> new Handler(m, Kind.FLAG, null);
                        case "whenClicked", "whenThisSpriteClicked", "whenStageClicked" -> new Handler(m, Kind.CLICK, null);
                        case "whenIStartAsClone", "whenStartAsClone" -> new Handler(m, Kind.CLONE, null);
                        default -> null;
                    };
                } else {
                    h = switch (nm) {
                        // A null arg matches every key; e.g. whenKeyPressed(String k) runs for
                        // each key press with k set to the normalized key name.
                        case "whenKeyPressed" -> new Handler(m, Kind.KEY, null);
                        case "whenIReceive" -> new Handler(m, Kind.MESSAGE, null);
                        case "whenBackdropSwitchesTo" -> new Handler(m, Kind.BACKDROP, null);
                        default -> null;
                    };
                }
            }
            if (h != null) out.add(h);
        }
        return out;
    }

    /** Normalize a key name ("Up", "arrowup", " ", "return") to the engine's key strings. */
    public static String normalizeKey(String key) {
        if (key == null) return null;
        // A blank string such as " " is kept as it is, so it can reach the space case instead of
        // being trimmed away.
        String k = key.isBlank() ? key : key.trim().toLowerCase(Locale.ROOT);   // " " is the space key
        // For example "ArrowUp" becomes "arrowup" and then "up arrow", "Return" becomes "enter",
        // and "A" becomes "a".
        return switch (k) {
            case "uparrow", "up", "arrowup" -> "up arrow";
            case "downarrow", "down", "arrowdown" -> "down arrow";
            case "leftarrow", "left", "arrowleft" -> "left arrow";
            case "rightarrow", "right", "arrowright" -> "right arrow";
            case "space", " " -> "space";
            case "return" -> "enter";
            case "any key" -> "any";
            default -> k;
        };
    }

    /** KEY matching treats "any" as any key; other kinds compare case-insensitively. */
    private static boolean matches(Kind kind, String handlerArg, String eventArg) {
        if (handlerArg == null) return true;            // handler without a declared arg matches everything
        if (kind == Kind.KEY)
            return handlerArg.equals("any") || handlerArg.equals(eventArg);
        // Messages and backdrop names ignore case: a handler for "go" runs on a broadcast of "Go".
        return handlerArg.equalsIgnoreCase(eventArg);
    }

    // ----------------------------------------------------------------------
    // Firing events / broadcasts
    // ----------------------------------------------------------------------

    /** Starts every matching hat handler on every script and returns the new threads. */
    public List<ScriptThread> fire(Kind kind, String eventArg, Target onlyTarget) {
        List<ScriptThread> started = new ArrayList<>();
        // Before the first successful prepare, or after an edit, nothing starts and the list is
        // empty.
        if (!isCompiled()) return started;          // events against a stale build are ignored
        // Iterates a copy so entries added while firing, such as clones made by started handlers,
        // are not visited in this pass.
        for (var en : new ArrayList<>(scripts.entrySet())) {
            // Identity compare: only the script bound to exactly this target runs.
            if (onlyTarget != null && en.getKey() != onlyTarget) continue;
            for (Handler h : handlers(en.getValue()))
                if (h.kind == kind && matches(kind, h.arg, eventArg)) {
                    ScriptThread t = start(en.getValue(), h, eventArg);
                    if (t != null) started.add(t);
                }
        }
        return started;
    }

    /**
     * Start a hat thread. MESSAGE/FLAG/BACKDROP restart a handler that is still
     * running; all other kinds are not started again while the same handler is
     * still running on that script.
     */
    private ScriptThread start(ScriptBase script, Handler h, String eventArg) {
        // Restart kinds stop the earlier run and start anew; for the other kinds a key pressed
        // again while its handler still runs is ignored.
        boolean restart = h.kind == Kind.MESSAGE || h.kind == Kind.FLAG || h.kind == Kind.BACKDROP;
        for (ScriptThread t : threads) {
            // Matches by script instance and Handler identity, which holds because handlers are
            // cached per class.
            if (t.script == script && t.handler == h && !t.stopped) {
                if (!restart) return null;
                t.requestStop();
            }
        }
        // The declared arg is passed only when the event has none; otherwise the event's own text
        // is passed, e.g. a broadcast of "Go" hands "Go" to a handler declared for "go".
        Object[] args = h.takesArg
                ? new Object[] { h.arg != null && eventArg == null ? h.arg : eventArg }
                : new Object[0];
        ScriptThread t = new ScriptThread(this, script, h, args);
        // Added before starting, so the new thread is already tracked when it runs.
        threads.add(t);
        updateRunning();
        t.start();
        return t;
    }

    /**
     * Removes a finished thread and recomputes the running flag.
     */
    void threadDone(ScriptThread t) {
        threads.remove(t);
        updateRunning();
    }

    /**
     * Running means at least one tracked thread has not been asked to stop; the listener hears
     * only changes.
     */
    private void updateRunning() {
        boolean r = false;
        for (ScriptThread t : threads)
            if (!t.stopped) { r = true; break; }
        if (r != running) {
            running = r;
            Listener l = listener;
            if (l != null) l.runningChanged(r);
        }
    }

    // ----------------------------------------------------------------------
    // Input
    // ----------------------------------------------------------------------

    public void keyPressed(String key) {
        // Stored and fired in normalized form so it matches handler args and isKeyDown lookups.
        String k = normalizeKey(key);
        keysDown.add(k);
        fire(Kind.KEY, k, null);
    }

    public void keyReleased(String key) { keysDown.remove(normalizeKey(key)); }

    /**
     * A click fires only the handlers of the clicked target.
     */
    public void targetClicked(Target target) { fire(Kind.CLICK, null, target); }

    /** Broadcasts a message to every script and returns the threads it started. */
    public List<ScriptThread> broadcast(String message) { return fire(Kind.MESSAGE, message, null); }

    /** Fires the "when backdrop switches to" handlers for the stage's current backdrop. */
    public void backdropSwitched() {
        // With no current backdrop nothing fires.
        Costume c = project.stage.costume();
        if (c != null) fire(Kind.BACKDROP, c.name, null);
    }

    public boolean isKeyDown(String key) {
        String k = normalizeKey(key);
        // "any" is true while at least one key is held.
        if ("any".equals(k)) return !keysDown.isEmpty();
        return keysDown.contains(k);
    }

    // ----------------------------------------------------------------------
    // Frame clock / sleep / timer (per-thread suspension)
    // ----------------------------------------------------------------------

    /**
     * Suspends the calling script for one frame; the UI and all other scripts
     * keep running. Waits on the shared frame clock and is interruptible by stopAll.
     */
    public void nextFrame() {
        // Null when called from a thread that is not a script thread; then no stop check applies
        // and it simply waits for the next frame.
        ScriptThread self = ScriptThread.current();
        synchronized (frameLock) {
            long start = frame;
            // Looping on the counter absorbs spurious wakeups; the 100 ms timeout caps how long a
            // stop goes unnoticed.
            while (frame == start) {
                if (self != null && self.stopped) throw new StopSignal();
                try { frameLock.wait(100); }
                catch (InterruptedException e) { if (self != null && self.stopped) throw new StopSignal(); }
            }
        }
        // A stop requested just as the frame advanced is still honoured before the script
        // continues.
        ScriptThread.checkStop();
    }

    /** Suspends the calling script for (at least) the given number of seconds. */
    public void sleep(double seconds) {
        // Zero or negative durations still give up one frame.
        if (seconds <= 0) { nextFrame(); return; }
        // E.g. 0.5 seconds gives a deadline 500,000,000 ns ahead.
        long until = System.nanoTime() + (long) (seconds * 1_000_000_000L);
        while (true) {
            ScriptThread.checkStop();
            long left = until - System.nanoTime();
            if (left <= 0) return;
            // Sleeps in 1 to 50 ms slices so stop checks happen often: 120 ms left sleeps 50 ms,
            // 0.4 ms left rounds to 0 and is raised to 1.
            try { Thread.sleep(Math.max(1, Math.min(left / 1_000_000, 50))); }
            catch (InterruptedException e) { ScriptThread.checkStop(); }
        }
    }

    public double timer() { return (System.nanoTime() - timerStart) / 1_000_000_000.0; }
    public void resetTimer() { timerStart = System.nanoTime(); }

    /** Blocks the calling script until all given threads finished or were stopped. */
    public void waitForThreads(List<ScriptThread> ts) {
        // Polls once per frame; an empty list, or a list of threads all stopped or finished,
        // returns at once.
        while (true) {
            boolean any = false;
            for (ScriptThread t : ts)
                if (t.isAlive() && !t.stopped) { any = true; break; }
            if (!any) return;
            nextFrame();
        }
    }

    // ----------------------------------------------------------------------
    // Clones
    // ----------------------------------------------------------------------

    public Sprite createClone(Sprite source) {
        // Counts clones in the layer list on each call.
        int n = 0;
        for (Sprite s : project.layers) if (s.isClone) n++;
        // At the cap no clone is made and the caller gets null.
        if (n >= MAX_CLONES) return null;           // silently capped at 300
        Sprite clone = source.makeClone();
        clone.bubbleText = null;
        // Inserting at the source's index places the clone directly before the source in the layer
        // list; a source not in the list gets the clone appended.
        int idx = project.layers.indexOf(source);
        project.layers.add(idx < 0 ? project.layers.size() : idx, clone);
        ScriptBase origScript = scripts.get(source);
        // Without a current compile the clone gets no script and no clone hats run.
        if (origScript != null && isCompiled()) {
            try {
                ScriptBase copy = origScript.getClass().getDeclaredConstructor().newInstance();
                // The clone starts with the source's current field values; reference fields end up
                // pointing at the same objects.
                copyFields(origScript, copy);
                copy.__bind(this, clone);
                scripts.put(clone, copy);
                // Clone-start hats run only on the new clone.
                fire(Kind.CLONE, null, clone);
            } catch (Throwable t) {
                // Failures are reported against the source's script, since the copy may not exist.
                reportRuntimeError(origScript, t.getCause() != null ? t.getCause() : t);
            }
        }
        return clone;
    }

    private static void copyFields(Object from, Object to) {
        // Walks up from the script class and stops at ScriptBase, Object or any fentania class, so
        // only fields of user classes are copied and engine-side state is left to __bind.
        for (Class<?> c = from.getClass(); c != null && c != ScriptBase.class
                && c != Object.class && !c.getName().startsWith("fentania."); c = c.getSuperclass())
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())) continue;
                try { f.setAccessible(true); f.set(to, f.get(from)); } catch (Exception ignored) { }
            }
    }

    public void deleteClone(Sprite clone) {
        // Non-clones are never deleted.
        if (!clone.isClone) return;
        project.layers.remove(clone);
        scripts.remove(clone);
        // The calling thread is spared, so a clone that deletes itself keeps running its current
        // script.
        stopScriptsOf(clone, false);
    }

    /**
     * Stops every thread running a script of this target. Unless {@code includeSelf}
     * is set, the calling thread is spared.
     */
    public void stopScriptsOf(Target target, boolean includeSelf) {
        Thread me = Thread.currentThread();
        for (ScriptThread t : threads)
            if (t.script.__target() == target && (includeSelf || t != me))
                t.requestStop();
    }

    // ----------------------------------------------------------------------
    // Variables & debug monitors
    // ----------------------------------------------------------------------

    public void showMonitor(String name, Supplier<Object> getter) { monitors.put(name, getter); }
    public void hideMonitor(String name) { monitors.remove(name); }
    public List<Map.Entry<String, Supplier<Object>>> monitorSnapshot() {
        // The copy lets callers read the entries without holding the lock.
        synchronized (monitors) { return new ArrayList<>(monitors.entrySet()); }
    }

    /** Fresh start of a project: clears the globals and monitors. */
    public void resetVariables() {
        // Called for a fresh start only; prepare and stopAll keep globals.
        variables.clear();
        monitors.clear();
    }

    // ----------------------------------------------------------------------
    // Sensing: ask / answer
    // ----------------------------------------------------------------------

    /**
     * Scratch-style ask: shows the prompt (speech bubble if the target is visible,
     * else the stage prompt bar), blocks the calling thread until answered, stores
     * {@link #answer}. Stop requests unblock (throwing {@link StopSignal}).
     */
    public String ask(Target target, String question) {
        // An interrupt while queued for the lock is turned into a stop.
        try { askLock.lockInterruptibly(); } catch (InterruptedException e) { throw new StopSignal(); }
        try {
            ScriptThread.checkStop();
            CompletableFuture<String> reply = new CompletableFuture<>();
            Sprite sp = target instanceof Sprite s ? s : null;
            // A visible sprite shows the question in its bubble and the prompt bar gets empty
            // text; otherwise the bar shows the question.
            if (sp != null && sp.visible) { sp.bubbleText = question; sp.bubbleThink = false; }
            Listener l = listener;
            // With no listener nobody can answer, so it returns an empty string at once.
            if (l == null) return "";
            l.showAsk(sp != null && sp.visible ? "" : question, reply::complete);
            // Polls the reply in 100 ms steps so a stop request is noticed while the prompt is
            // open.
            while (true) {
                ScriptThread me = ScriptThread.current();
                // Hides the prompt and clears the bubble before unwinding, so nothing is left on
                // screen.
                if (me != null && me.stopped) { l.hideAsk(); if (sp != null) sp.bubbleText = null; throw new StopSignal(); }
                String ans;
                try { ans = reply.get(100, TimeUnit.MILLISECONDS); }
                catch (TimeoutException e) { continue; }
                catch (InterruptedException e) { continue; }
                catch (Exception e) { ans = ""; }
                if (sp != null) sp.bubbleText = null;
                // Stores the reply in answer, with null stored as an empty string.
                return answer = (ans == null ? "" : ans);
            }
        } finally { askLock.unlock(); }
    }

    // ----------------------------------------------------------------------
    // Pen
    // ----------------------------------------------------------------------

    public void penLine(Sprite s, double x0, double y0, double x1, double y1) {
        // Locking the pen layer keeps concurrent lines and stamps from drawing through one
        // Graphics at once.
        synchronized (project.penLayer) {
            Graphics2D g = project.penLayer.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // STROKE_PURE keeps the stroke geometry unadjusted by the renderer.
            g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
            // Drawing happens in stage units; the scale maps them to the pen layer's pixels.
            g.scale(Project.PEN_SCALE, Project.PEN_SCALE);
            g.setColor(s.penColor);
            g.setStroke(new BasicStroke((float) s.penSize, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            // stage coordinates (origin at the centre, y up) to pen layer coordinates
            g.draw(new Line2D.Double(240.0 + x0, 180.0 - y0,
                                     240.0 + x1, 180.0 - y1));
            g.dispose();
        }
    }

    public void stamp(Sprite s) {
        synchronized (project.penLayer) {
            Graphics2D g = project.penLayer.createGraphics();
            // Uses the renderer's quality settings so stamps match the on-screen sprite.
            Renderer.setQuality(g);
            g.scale(Project.PEN_SCALE, Project.PEN_SCALE);
            Renderer.drawSprite(g, s);      // one copy, at the sprite's position
            g.dispose();
        }
    }

    // ----------------------------------------------------------------------
    // Printing / errors
    // ----------------------------------------------------------------------

    public void print(String text) {
        Listener l = listener;
        // Without a listener output goes to standard output.
        if (l != null) l.print(text, false); else System.out.println(text);
    }

    void reportRuntimeError(ScriptBase script, Throwable t) {
        Target target = script.__target();
        int line = lineOf(t);
        // E.g. "ArithmeticException: / by zero", or just the class name when there is no message.
        String msg = t.getClass().getSimpleName() + (t.getMessage() != null ? ": " + t.getMessage() : "");
        Listener l = listener;
        // Errors in a clone are reported on the sprite it was cloned from.
        if (l != null) l.runtimeError(target.isStage() ? target : ((Sprite) target).root(), line, msg);
    }

    /**
     * Takes the first stack frame from generated user code and maps its line back to the user's
     * script with ScriptCompiler.userLine.
     */
    private static int lineOf(Throwable t) {
        for (StackTraceElement el : t.getStackTrace()) {
            // Snippet classes have no line in the user's scripts, so no line is reported.
            if (el.getClassName().startsWith("usercode.Snip")) return 0;
            if (el.getClassName().startsWith("usercode.") && el.getLineNumber() > 0)
                return ScriptCompiler.userLine(el.getLineNumber());
        }
        // No user-code frame means no line, reported as 0.
        return 0;
    }

    public ScriptBase scriptOf(Target t) { return scripts.get(t); }

    // ----------------------------------------------------------------------
    // Snippet execution
    // ----------------------------------------------------------------------

    private final Map<String, Class<?>> snippetCache = new ConcurrentHashMap<>();
    /**
     * Gives each newly compiled snippet class a distinct name, even though identical snippets
     * reuse a cached class.
     */
    private final AtomicInteger snippetCounter = new AtomicInteger();

    /**
     * Compiles {@code code} (statements, or, if {@code isExpression}, a single
     * expression) as a method on a fresh snippet class of the target's kind,
     * binds a script instance to the target and runs it as a script thread, so
     * snippets can use nextFrame() / sleep(). Expression results are delivered
     * via {@code outSetter(displayText)}; errors via {@code outSetter("!" + message)}.
     */
    public void runSnippet(Target target, String code, boolean isExpression,
                           Consumer<String> outSetter) {
        // Compilation and setup run on their own thread so the caller returns at once; results and
        // errors come back through outSetter.
        Thread feeder = new Thread(() -> {
            try {
                // Cache key is target kind, snippet kind and code, e.g. sprite expression "x+1"
                // gives "PEx+1"; any target of the same kind reuses the class.
                String key = (target.isStage() ? "S" : "P") + (isExpression ? "E" : "X") + code;
                Class<?> cls = snippetCache.get(key);
                if (cls == null) {
                    String name = "Snip" + snippetCounter.incrementAndGet();
                    // An expression is wrapped in __out.accept(...); statements are inserted as
                    // written into __snip.
                    String src = "package usercode; import fentania.api.*; import java.util.*; "
                        + "import java.util.function.*; import java.awt.Color;\npublic class " + name
                        + " extends " + (target.isStage() ? "fentania.api.StageScript" : "fentania.api.SpriteScript") + " {\n"
                        + "public static java.util.function.Consumer<Object> __out;\n"
                        + "public void __snip() {\n"
                        + (isExpression ? "__out.accept(" + code + ");" : code) + "\n}\n}\n";
                    Object compiled = new ScriptCompiler().compileOne(name, src);
                    // compileOne returns the error text as a String on failure, or the class on
                    // success.
                    if (compiled instanceof String error) {
                        outSetter.accept("!" + error);
                        return;
                    }
                    cls = (Class<?>) compiled;
                    snippetCache.put(key, cls);
                }
                ScriptBase instance = (ScriptBase) cls.getDeclaredConstructor().newInstance();
                instance.__bind(this, target);
                if (isExpression) {
                    Consumer<Object> out = v -> outSetter.accept(ScriptBase.str(v));
                    // __out is static, so it is set on the class right before each expression run.
                    cls.getField("__out").set(null, out);
                }
                // Wrapped as a CLICK handler without an arg and added to threads directly,
                // bypassing fire and start's duplicate check.
                Handler h = new Handler(cls.getMethod("__snip"), Kind.CLICK, null);
                ScriptThread thread = new ScriptThread(this, instance, h, new Object[0]);
                threads.add(thread);
                updateRunning();
                thread.start();
            } catch (Throwable t) {
                // Any failure in compiling, instantiating or starting reaches the caller as "!"
                // plus the exception text.
                outSetter.accept("!" + t);
            }
        }, "snippet");
        feeder.setDaemon(true);
        feeder.start();
    }

    /**
     * Stops every script and sound, then closes the audio player.
     */
    public void shutdown() {
        stopAll();
        sound.close();
    }
}
