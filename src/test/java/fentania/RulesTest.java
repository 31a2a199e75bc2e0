/*
 * Checks the rules that the engine's jobs rest on: code wrapping and line mapping, key names, key
 * handler dispatch, the clone cap, direction wrapping, stage bounds, size limits, value conversion
 * and costume wrap-around. Most tests call the SpriteScript blocks directly on the test thread
 * through an anonymous subclass bound to Bean, not through compiled scripts. A few prepare code
 * and wait for handlers. The fields give each test its own project with one empty Bean and an
 * engine.
 */
package fentania;

import java.awt.geom.Rectangle2D;
import java.util.List;

import fentania.api.ScriptBase;
import fentania.api.SpriteScript;
import fentania.engine.Engine;
import fentania.engine.Renderer;
import fentania.engine.ScriptCompiler;
import fentania.model.Project;
import fentania.model.Sprite;

import org.junit.jupiter.api.Test;

import static fentania.Fixtures.await;
import static fentania.Fixtures.engine;
import static fentania.Fixtures.project;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The rules the jobs rest on. */
class RulesTest {

    /**
     * The field initializers run in order, so bean and engine are built from project before the
     * constructor binds the blocks.
     */
    private final Fixtures.Recorder out = new Fixtures.Recorder();
    private final Project project = project("", "");
    private final Sprite bean = project.sprites.get(0);
    private final Engine engine = engine(project, out);
    /** The sprite blocks, called directly on Bean. */
    private final SpriteScript blocks = new SpriteScript() { };

    RulesTest() {
        // Binds the blocks to the engine and Bean, so every call below reads and changes Bean's
        // state.
        blocks.__bind(engine, bean);
    }

    @Test
    void linesMapToUserCodeAroundHoistedImports() {
        Sprite s = bean;
        s.code = "// header\nimport java.util.Random;\n\nint a = 1;\nimport java.util.List;\n";
        String wrapped = ScriptCompiler.wrap("T1_Bean", s);
        String[] lines = wrapped.split("\n", -1);
        assertTrue(lines[0].endsWith("import java.util.Random;"), "a leading import is hoisted");
        // Wrapped line numbers count from 1, so user line n sits at array index n - 1 +
        // HEADER_LINES.
        assertEquals("int a = 1;", lines[4 - 1 + ScriptCompiler.HEADER_LINES]);
        assertEquals("import java.util.List;", lines[5 - 1 + ScriptCompiler.HEADER_LINES], "a later import stays");
        assertEquals(3, ScriptCompiler.userLine(3 + ScriptCompiler.HEADER_LINES));
    }

    @Test
    void keyNamesAreNormalized() {
        // Arrow names map to "... arrow" with or without an "Arrow" prefix, a lone space becomes
        // "space", "return" becomes "enter", "any key" becomes "any", and letters are lowercased.
        assertEquals("up arrow", Engine.normalizeKey("Up"));
        assertEquals("left arrow", Engine.normalizeKey("ArrowLeft"));
        assertEquals("space", Engine.normalizeKey(" "));
        assertEquals("enter", Engine.normalizeKey("return"));
        assertEquals("any", Engine.normalizeKey("any key"));
        assertEquals("a", Engine.normalizeKey("A"));
        engine.keyPressed("Up");
        assertTrue(engine.isKeyDown("up arrow"));
        // "any" reports true while any key is down.
        assertTrue(engine.isKeyDown("any"));
    }

    @Test
    void anyKeyHandlerTakesEveryKeyAndNamedOnlyItsOwn() {
        bean.code = "@WhenKeyPressed(\"any\") public void any(String k) { changeVariable(\"any\", 1); }\n"
                + "@WhenKeyPressed(\"up arrow\") public void up() { changeVariable(\"up\", 1); }\n";
        assertTrue(engine.prepare());
        // The key x matches only the any-key handler.
        engine.keyPressed("x");
        // A key handler still running is not started again, so the first run must end first.
        await("the first any-key run", () -> engine.variables.containsKey("any") && !engine.isRunning());
        // "UP" normalizes to "up arrow", so it runs both handlers: the any-key count reaches 2 and
        // up reaches 1.0, a double, after a change from unset.
        engine.keyPressed("UP");
        await("both any-key runs", () -> ScriptBase.toNumber(engine.variables.get("any")) == 2);
        await("the up run", () -> engine.variables.containsKey("up"));
        assertEquals(1.0, engine.variables.get("up"));
    }

    @Test
    void clonesAreCappedAt300() {
        // Five more creations than the cap; only MAX_CLONES of them succeed, so the layers hold
        // Bean plus MAX_CLONES clones.
        for (int i = 0; i < Engine.MAX_CLONES + 5; i++) engine.createClone(bean);
        assertEquals(Engine.MAX_CLONES + 1, project.layers.size());
        assertNull(engine.createClone(bean));
        engine.stopAll();
        // stopAll removes every clone and leaves Bean alone in the layers.
        assertEquals(List.of(bean), project.layers);
    }

    @Test
    void directionsWrapIntoPlusMinus180() {
        blocks.pointInDirection(170);
        blocks.turnRight(20);
        // 170 + 20 = 190, which wraps to -170.
        assertEquals(-170, blocks.getDirection());
        blocks.pointInDirection(-180);
        // -180 becomes 180, so directions lie in (-180, 180]; turning left 450 from 180 gives
        // -270, which wraps to 90.
        assertEquals(180, blocks.getDirection());
        blocks.turnLeft(450);
        assertEquals(90, blocks.getDirection());
        blocks.pointInDirection(0);
        blocks.move(10);
        // Direction 0 points up, so moving 10 from the origin changes y only.
        assertEquals(10, blocks.getY());
        assertEquals(0, blocks.getX());
    }

    @Test
    void spritesStayPartlyOnTheStage() {
        // Renderer.bounds uses top-left pixel coordinates; a far-off goTo is held so that 15
        // pixels of the sprite remain on the 480 by 360 stage.
        blocks.goTo(1000, -1000);
        Rectangle2D b = Renderer.bounds(bean);
        assertEquals(480 - 15, b.getMinX(), 1e-9);
        assertEquals(360 - 15, b.getMinY(), 1e-9);
        blocks.goTo(-1000, 1000);
        b = Renderer.bounds(bean);
        assertEquals(15, b.getMaxX(), 1e-9);
        assertEquals(15, b.getMaxY(), 1e-9);
    }

    @Test
    void bouncingTurnsAwayFromTheEdgeAndBackOnStage() {
        blocks.pointInDirection(90);
        // x 300 lies past the right edge while heading right.
        blocks.setX(300);
        blocks.ifOnEdgeBounce();
        assertTrue(blocks.getDirection() < 0, "now heading left");
        assertTrue(Renderer.bounds(bean).getMaxX() <= 480 + 1e-9);
    }

    @Test
    void sizeIsKeptBetweenTinyAndOneAndAHalfStages() {
        double w = bean.costume().stageWidth(), h = bean.costume().stageHeight();
        blocks.setSizeTo(100_000);
        // The size is capped so the sprite fits 720 by 540, one and a half stages. For a 100 by 80
        // costume, min(7.2, 6.75) * 100 gives 675.
        assertEquals(Math.round(Math.min(720 / w, 540 / h) * 100), blocks.getSize());
        blocks.setSizeTo(0);
        // The floor keeps the smaller side at 5 pixels: for 100 by 80, max(0.05, 0.0625) * 100
        // gives 6.25.
        assertEquals(Math.max(5 / w, 5 / h) * 100, bean.size, 1e-9);
        blocks.changeSizeBy(-50);
        assertEquals(Math.max(5 / w, 5 / h) * 100, bean.size, 1e-9);
    }

    @Test
    void textAndNumbersConvertTheScratchWay() {
        // Whole numbers lose ".0", null becomes empty, nested lists flatten with spaces, and 1e15
        // keeps Java's exponent form.
        assertEquals("3", ScriptBase.str(3.0));
        assertEquals("2.5", ScriptBase.str(2.5));
        assertEquals("", ScriptBase.str(null));
        assertEquals("1 2.5 a", ScriptBase.str(List.of(1.0, List.of(2.5, "a"))));
        assertEquals("1.0E15", ScriptBase.str(1e15));
        // toNumber trims text; non-numeric text and null give 0 and true gives 1.
        assertEquals(7, ScriptBase.toNumber(" 7 "));
        assertEquals(0, ScriptBase.toNumber("abc"));
        assertEquals(1, ScriptBase.toNumber(true));
        assertEquals(0, ScriptBase.toNumber(null));
        blocks.setVariable("v", "5");
        blocks.changeVariable("v", 2);
        // "5" changed by 2 is stored as the double 7.0, and an unset variable reads as 0.
        assertEquals(7.0, blocks.getVariable("v"));
        assertEquals(0, blocks.getVariable("unset"));
    }

    @Test
    void costumesAndBackdropsWrapAround() {
        // With two costumes, number 3 wraps to 1, and two nextCostume calls come back to bean-a.
        blocks.switchCostumeTo(3);
        assertEquals(1, blocks.getCostumeNumber());
        blocks.nextCostume();
        blocks.nextCostume();
        assertEquals("bean-a", blocks.getCostumeName());
        // Backdrop 0 wraps to the last backdrop, b2, and nextBackdrop then wraps round to 1.
        blocks.switchBackdropTo(0);
        assertEquals("b2", blocks.backdropName());
        blocks.nextBackdrop();
        assertEquals(1, blocks.backdropNumber());
    }
}
