package fentania;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import fentania.assets.Library;
import fentania.engine.Engine;
import fentania.engine.ScriptCompiler;
import fentania.model.Project;
import fentania.model.Sprite;
import fentania.model.Target;

import static org.junit.jupiter.api.Assertions.fail;

/** Shared test helpers: projects with given code, an engine joined to a recording listener, polling. */
public final class Fixtures {
    private Fixtures() {}

    /** Records what the engine tells its listener, the way MainWindow receives it. */
    public static final class Recorder implements Engine.Listener {
        public final List<String> printed = new CopyOnWriteArrayList<>();
        public final List<String> runtimeErrors = new CopyOnWriteArrayList<>();
        public volatile ScriptCompiler.Result compiled;
        /** What the user types into the ask box. */
        public volatile String typed = "";

        @Override public void print(String text, boolean error) { printed.add(text); }
        @Override public void compiled(ScriptCompiler.Result result) { compiled = result; }
        @Override public void runtimeError(Target root, int line, String message) {
            runtimeErrors.add(root.name + ":" + line + ":" + message);
        }
        @Override public void runningChanged(boolean running) { }
        @Override public void showAsk(String prompt, Consumer<String> reply) {
            reply.accept(typed);
        }
        @Override public void hideAsk() { }
        @Override public void frame() { }
    }

    /** A project with two backdrops "b1" and "b2", the stage code and one Bean sprite per sprite code. */
    public static Project project(String stageCode, String... spriteCodes) {
        Project p = new Project();
        p.stage.costumes.add(Library.plainBackdrop("b1"));
        p.stage.costumes.add(Library.plainBackdrop("b2"));
        p.stage.code = stageCode;
        for (int i = 0; i < spriteCodes.length; i++) {
            Sprite s = Library.bean(i == 0 ? "Bean" : "Bean" + (i + 1));
            s.code = spriteCodes[i];
            p.addSprite(s);
        }
        return p;
    }

    public static Engine engine(Project p, Recorder r) {
        Engine e = new Engine(p);
        e.setListener(r);
        return e;
    }

    /** Polls until the condition holds; script threads run on a shared, noisy machine. */
    public static void await(String what, BooleanSupplier condition) {
        long end = System.nanoTime() + 20_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
