/*
 * Drives an Engine through its jobs: green flag, stop, compiling, palette snippets, events,
 * printed output, monitors and pen, saving and loading, and sounds. A Fixtures.Recorder is the
 * listener and collects compile results, printed lines and runtime errors. Handlers run on their
 * own script threads, so checks made after starting them poll with Fixtures.await instead of
 * asserting at once. Most tests build a project, either an Examples project or one from
 * Fixtures.project with given stage and sprite code, and several end with stopAll so that no
 * handler outlives its test.
 */
package fentania;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

import fentania.assets.Examples;
import fentania.assets.Library;
import fentania.engine.Engine;
import fentania.engine.Renderer;
import fentania.engine.ScriptCompiler;
import fentania.io.ProjectIO;
import fentania.model.Project;
import fentania.model.Sprite;
import fentania.ui.ApiCatalog;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static fentania.Fixtures.await;
import static fentania.Fixtures.engine;
import static fentania.Fixtures.project;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** One test for each job of the engine, run the way MainWindow joins the engine and the project. */
class JobsTest {

    /**
     * JUnit makes a new instance for each test method by default, so each test gets a fresh
     * recorder and no lines carry over from another test.
     */
    private final Fixtures.Recorder out = new Fixtures.Recorder();

    @Test
    void greenFlagCompilesAndMovesBean() {
        Project p = Examples.helloBean();
        Engine e = engine(p, out);
        Sprite bean = p.sprites.get(0);
        e.greenFlag();
        // The message supplier runs only on failure, and then shows the first compile problem.
        assertTrue(out.compiled.ok, () -> out.compiled.problems.get(0).message);
        // Polls because the flag handler moves Bean on a script thread and not on the test thread.
        await("Bean to walk", () -> bean.x > 20);
        // The example's script is still running after Bean has walked past 20, so stopAll is
        // needed to end it.
        assertTrue(e.isRunning());
        e.stopAll();
    }

    @Test
    void stopEndsScriptsAndRemovesClones() {
        Project p = Examples.fishTank();
        Engine e = engine(p, out);
        e.greenFlag();
        // Clones are added to layers, so waiting for five layers waits for the clones the example
        // creates.
        await("four clones", () -> p.layers.size() == 5);
        e.stopAll();
        // Right after stopAll, layers hold only the project's sprites again, while scripts may
        // still be ending, which is why the next line waits.
        assertEquals(p.sprites, p.layers);
        await("the scripts to end", () -> !e.isRunning());
        e.nextFrame();   // a stopped script may still finish the block it is in
        // Samples x after one frame; the two frames that follow must not move the first sprite,
        // which shows that no script still drives it.
        double x = p.sprites.get(0).x;
        e.nextFrame();
        e.nextFrame();
        assertEquals(x, p.sprites.get(0).x);
    }

    @Test
    void compileErrorNamesTargetAndUserLine() {
        Project p = project("public void whenFlagClicked() { }\n",
                "import java.util.Random;\n\npublic void whenFlagClicked() {\n    move(;\n}\n");
        Engine e = engine(p, out);
        // prepare returns false on a compile failure and still hands the failed result to the
        // listener.
        assertFalse(e.prepare());
        ScriptCompiler.Problem problem = out.compiled.problems.get(0);
        assertEquals("Bean", problem.target.name);
        assertEquals(4, problem.line);

        p.sprites.get(0).code = "public void whenFlagClicked() { move(1); }\n";
        // The test bumps codeVersion along with the new code before preparing again, and the
        // second prepare then succeeds.
        p.codeVersion++;
        assertTrue(e.prepare());
        assertTrue(out.compiled.ok);
        assertTrue(e.isCompiled());
    }

    @Test
    void runtimeErrorNamesTargetAndLine() {
        Project p = project("", "public void whenFlagClicked() {\n    move(1);\n\n    switchCostumeTo(\"nope\");\n}\n");
        Engine e = engine(p, out);
        e.greenFlag();
        await("the runtime error", () -> !out.runtimeErrors.isEmpty());
        // The expected text follows Recorder.runtimeError's name:line:message form, and the
        // message starts with the exception's simple class name.
        assertEquals("Bean:4:IllegalArgumentException: No costume named \"nope\"", out.runtimeErrors.get(0));
    }

    @Test
    void paletteBlockRunsOnTheSelectedTarget() {
        // Both codes are empty, so there are no handlers and only the snippets run.
        Project p = project("", "");
        Sprite bean = p.sprites.get(0);
        Engine e = engine(p, out);
        AtomicReference<String> shown = new AtomicReference<>();
        // With false the snippet runs as a statement for its effect; with true it is evaluated and
        // its value reaches the callback as text.
        e.runSnippet(bean, "move(10);", false, shown::set);
        await("the block to move Bean", () -> bean.x == 10);
        e.runSnippet(bean, "getX() + 5", true, shown::set);
        await("the value", () -> shown.get() != null);
        // Bean stands at x 10 after the first snippet, so getX() + 5 is 15, shown as "15" and not
        // "15.0".
        assertEquals("15", shown.get());
        // Cleared so that the next await waits for a new callback.
        shown.set(null);
        e.runSnippet(p.stage, "move(10);", false, shown::set);
        await("the error", () -> shown.get() != null);
        // move is a sprite-only block, so on the stage the callback gets text starting with "!"
        // instead of a value.
        assertTrue(shown.get().startsWith("!"), shown.get());
        assertTrue(ApiCatalog.entries(ApiCatalog.Category.MOTION, true).isEmpty(), "the stage hides sprite-only blocks");
        assertFalse(ApiCatalog.entries(ApiCatalog.Category.MOTION, false).isEmpty());
    }

    @Test
    void eventsStartTheirHandlers() {
        // The stage and Bean together cover each event kind: the flag with an ask, any key through
        // a named method, space through an annotation, clicks, clone start, a broadcast and a
        // backdrop switch.
        Project p = project("public void whenBackdropSwitchesTo(String b) { setVariable(\"backdrop\", b); }\n"
                        + "public void whenClicked() { setVariable(\"stage clicked\", true); }\n",
                "public void whenFlagClicked() { setVariable(\"answer\", ask(\"name?\")); }\n"
                        + "public void whenKeyPressed(String key) { setVariable(\"key\", key); }\n"
                        + "@WhenKeyPressed(\"space\") public void jump() { changeVariable(\"jumps\", 1); }\n"
                        + "public void whenClicked() { createClone(); }\n"
                        + "public void whenIStartAsClone() { changeVariable(\"clones\", 1); }\n"
                        + "@WhenIReceive(\"go\") public void go() { switchBackdropTo(\"b2\"); }\n");
        Engine e = engine(p, out);
        // Recorder.showAsk replies with typed straight away, so ask returns "Ann" without any
        // window.
        out.typed = "Ann";
        e.greenFlag();
        await("the answer", () -> "Ann".equals(e.variables.get("answer")));
        assertEquals("Ann", e.answer);

        e.keyPressed("a");
        // Also waits for all scripts to end, so the space press that follows starts whenKeyPressed
        // again.
        await("the key a", () -> "a".equals(e.variables.get("key")) && !e.isRunning());
        e.keyPressed("space");
        // Space runs two handlers: the general key handler, which stores "space", and the
        // annotated jump.
        await("the key handlers", () -> e.variables.containsKey("jumps") && "space".equals(e.variables.get("key")));
        // Only space is released; "a" was never released, so it still counts as down.
        e.keyReleased("space");
        assertFalse(e.isKeyDown("space"));
        assertTrue(e.isKeyDown("a"));

        // Clicking Bean runs createClone, and the clone's whenIStartAsClone counts it.
        e.targetClicked(p.sprites.get(0));
        e.targetClicked(p.stage);
        await("the clone and the stage click", () -> e.variables.containsKey("clones")
                && e.variables.containsKey("stage clicked"));
        // Two layers: Bean and its one clone.
        assertEquals(2, p.layers.size());

        // The go handler switches to b2, and that switch fires the stage's whenBackdropSwitchesTo
        // with "b2". Index 1 is b2's place in the backdrops that Fixtures.project adds.
        e.broadcast("go");
        await("the backdrop switch", () -> "b2".equals(e.variables.get("backdrop")));
        assertEquals(1, p.stage.costumeIndex);
        e.stopAll();
    }

    @Test
    void scriptOutputReachesTheListener() {
        Engine e = engine(project("", "public void whenFlagClicked() { print(2.0 + 1); print(join(\"a\", 1)); }\n"), out);
        e.greenFlag();
        await("two lines", () -> out.printed.size() == 2);
        // Each printed line is prefixed with the sprite's name; 2.0 + 1 prints as "3" and
        // join("a", 1) as "a1".
        assertEquals("Bean: 3", out.printed.get(0));
        assertEquals("Bean: a1", out.printed.get(1));
    }

    @Test
    void stageShowsMonitorsPenAndBubbles() {
        // Bean shows a variable, watches field n through a lambda, thinks, then draws a 5-wide pen
        // line while moving 100 to the right from x 0.
        Project p = project("", "int n = 7;\npublic void whenFlagClicked() {\n"
                + "    setVariable(\"score\", 4); showVariable(\"score\"); watch(\"n\", () -> n);\n"
                + "    think(\"hmm\"); penDown(); setPenSize(5); changeXBy(100); penUp();\n}\n");
        Sprite bean = p.sprites.get(0);
        Engine e = engine(p, out);
        e.greenFlag();
        // penDown being false means the last statement, penUp, has run.
        await("the pen line", () -> bean.x == 100 && !bean.penDown);
        var monitors = e.monitorSnapshot();
        assertEquals("score", monitors.get(0).getKey());
        // The shown variable comes first in the snapshot and the watch second; each value is read
        // through its supplier.
        assertEquals(4, monitors.get(0).getValue().get());
        assertEquals(7, monitors.get(1).getValue().get());
        assertEquals("hmm", bean.bubbleText);
        assertTrue(bean.bubbleThink);
        int scale = Project.PEN_SCALE;
        // The pen layer is PEN_SCALE times the stage's pixels, with the stage centre at pixel
        // (240, 180). Stage point (50, 0), midway along the line, therefore maps to (290 * scale,
        // 180 * scale) and must be opaque.
        assertTrue((p.penLayer.getRGB((240 + 50) * scale, 180 * scale) >>> 24) > 0, "pen line on the stage");
        // Pixel row 100 is stage y 80, well off the line, so it stays fully transparent.
        assertEquals(0, p.penLayer.getRGB((240 + 50) * scale, 100 * scale) >>> 24);

        // Sixty W's form one long word after "hi", which the bubble has to break to keep its drawn
        // width under 200 columns.
        bean.bubbleText = "hi " + "W".repeat(60);
        BufferedImage shown = new BufferedImage(480, 360, BufferedImage.TYPE_INT_ARGB);
        Renderer.drawBubble(shown.createGraphics(), bean);
        // left starts at the far right and right at 0, so the first opaque pixel found sets both,
        // and later ones widen the span.
        int left = 480, right = 0;
        for (int x = 0; x < 480; x++) {
            for (int y = 0; y < 360; y++) {
                if ((shown.getRGB(x, y) >>> 24) > 0) { left = Math.min(left, x); right = Math.max(right, x); }
            }
        }
        assertTrue(right - left < 200, "a long word after others is broken inside the bubble: " + (right - left));
    }

    @Test
    void projectAndExportedSpriteSurviveSaveAndLoad(@TempDir Path dir) throws Exception {
        Project p = Examples.catchApples();
        Sprite apple = p.sprites.get(1);
        // Apple gets a new x and costume and moves to the back of the layers, so the load must
        // keep the layer order and not only the sprite order.
        apple.x = 12.5;
        apple.costumeIndex = 0;
        p.layers.remove(apple);
        p.layers.add(0, apple);
        File f = dir.resolve("apples.jscratch").toFile();
        ProjectIO.save(p, f);
        Project q = ProjectIO.load(f);
        assertEquals("Catch the Apples", q.title);
        assertEquals(p.stage.code, q.stage.code);
        assertEquals(2, q.stage.sounds.size());
        assertEquals("Apple", q.layers.get(0).name);
        Sprite loaded = q.findSprite("Apple");
        assertEquals(apple.code, loaded.code);
        assertEquals(12.5, loaded.x);
        // Apple comes back hidden even though this test never sets visible.
        assertFalse(loaded.visible);
        assertEquals(apple.costume().image.getWidth(), loaded.costume().image.getWidth());
        assertEquals(Library.RES, loaded.costume().resolution);

        // A single sprite also goes through its own export file and back, keeping its name, code
        // and position.
        File s = dir.resolve("paddle.jsprite").toFile();
        ProjectIO.saveSprite(p.sprites.get(0), s);
        Sprite paddle = ProjectIO.loadSprite(s);
        assertEquals("Paddle", paddle.name);
        assertEquals(p.sprites.get(0).code, paddle.code);
        assertEquals(-150, paddle.y);
    }

    @Test
    void soundsHaveLengthAndWaveform() {
        // Checks that the pop sound has a positive length and samples, and that its copy has the
        // same number of samples.
        var pop = Library.pop();
        assertTrue(pop.seconds() > 0);
        assertTrue(pop.samples().length > 0);
        assertEquals(pop.samples().length, pop.copy().samples().length);
    }
}
