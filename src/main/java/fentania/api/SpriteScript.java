/*
 * Sprite-only blocks that act on the sprite this script is bound to. Every position change goes
 * through moveTo, which sets the new position, pulls the sprite back with keepOnStage so part of
 * it stays visible, and then draws a pen line from the old point to the final one. positionOf
 * turns "mouse", "random" or a sprite name into Scratch coordinates for goTo, pointTowards and
 * distanceTo. wrapDirection keeps every stored direction in (-180, 180]. Renderer bounds are read
 * in a 480 by 360 box with y growing downward, while sprite positions are centred on the stage
 * with y pointing up.
 */
package fentania.api;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import fentania.engine.Engine;
import fentania.engine.Renderer;
import fentania.engine.StopSignal;
import fentania.model.Costume;
import fentania.model.Sprite;
import fentania.model.Stage;

/** Blocks available in sprite scripts, on top of the shared ones. */
public abstract class SpriteScript extends ScriptBase {

    /**
     * The cast needs the bound target to be a Sprite; a stage target fails here with a
     * ClassCastException.
     */
    private Sprite me() { return (Sprite) __target(); }

    // ---------------------------------------------------------------- Motion

    /** Move a number of units at the current direction (fractional, like the Scratch VM). */
    public final void move(double steps) {
        check();
        Sprite s = me();
        // Direction 0 points up and 90 points right: x follows the sine and y the cosine, so 10
        // steps at direction 90 add 10 to x.
        double rad = Math.toRadians(s.direction);
        moveTo(s.x + steps * Math.sin(rad), s.y + steps * Math.cos(rad));
    }

    /**
     * pointInDirection wraps the sum, so 170 turned right by 20 gives -170.
     */
    public final void turnRight(double degrees) { pointInDirection(me().direction + degrees); }

    public final void turnLeft(double degrees)  { pointInDirection(me().direction - degrees); }

    public final void pointInDirection(double degrees) {
        check();
        me().direction = wrapDirection(degrees);
    }

    public final void pointTowards(String target) {
        check();
        double[] p = positionOf(target);
        Sprite s = me();
        double dx = p[0] - s.x, dy = p[1] - s.y;
        if (dx == 0 && dy == 0) return; // Scratch leaves the direction alone
        // atan2(dx, dy) measures clockwise from straight up: a point 10 to the right gives 90, and
        // one straight below gives 180.
        s.direction = wrapDirection(Math.toDegrees(Math.atan2(dx, dy)));
    }

    public final void goTo(double x, double y) { check(); moveTo(x, y); }

    public final void goTo(String target) {
        check();
        double[] p = positionOf(target);
        moveTo(p[0], p[1]);
    }

    public final void glide(double seconds, double x, double y) {
        check();
        Sprite s = me();
        double x0 = s.x, y0 = s.y;
        long t0 = System.nanoTime();
        double duration = seconds * 1e9;
        while (true) {
            // Progress is the fraction of wall time elapsed, so a slow frame makes the next step
            // larger instead of slowing the glide; a zero or negative duration gives 1 and jumps
            // at once.
            double t = duration <= 0 ? 1 : (System.nanoTime() - t0) / duration;
            if (t >= 1) break;
            moveTo(x0 + (x - x0) * t, y0 + (y - y0) * t);
            __engine().nextFrame();
        }
        // The loop stops short of the target, so this final moveTo lands exactly on it.
        moveTo(x, y);
    }

    public final void changeXBy(double dx)   { check(); moveTo(me().x + dx, me().y); }

    public final void setX(double x)         { check(); moveTo(x, me().y); }

    public final void changeYBy(double dy)   { check(); moveTo(me().x, me().y + dy); }

    public final void setY(double y)         { check(); moveTo(me().x, y); }

    /**
     * If on edge, bounce: reflect the direction off the nearest stage edge, with at least 0.2
     * of the heading pointing away from it, then nudge the sprite back fully on the stage.
     */
    public final void ifOnEdgeBounce() {
        check();
        Sprite s = me();
        Rectangle2D b = Renderer.bounds(s);
        if (b == null) return;
        // Distance from each side of the box to the stage edge; zero or less means the sprite
        // reaches or crosses that edge.
        double toLeft = b.getMinX(), toRight = Stage.WIDTH - b.getMaxX();
        double toTop = b.getMinY(), toBottom = Stage.HEIGHT - b.getMaxY();
        double min = Math.min(Math.min(toLeft, toRight), Math.min(toTop, toBottom));
        if (min > 0) return; // not touching any edge

        double rad = Math.toRadians(s.direction);
        double dx = Math.sin(rad), dy = Math.cos(rad);
        // Ties go to left, then top, then right, then bottom. The component pointing away from the
        // edge is at least 0.2: direction 0 on the left edge gives dx 0.2 and dy 1, a new
        // direction of about 11.3.
        if (min == toLeft)        dx = Math.max(0.2, Math.abs(dx));
        else if (min == toTop)    dy = -Math.max(0.2, Math.abs(dy));
        else if (min == toRight)  dx = -Math.max(0.2, Math.abs(dx));
        else                      dy = Math.max(0.2, Math.abs(dy));
        s.direction = wrapDirection(Math.toDegrees(Math.atan2(dx, dy)));

        // Fully on stage again.
        Rectangle2D a = Renderer.bounds(s);
        // The bounds are read again after the turn, because rotating can change them. The y shifts
        // have signs opposite to the box, whose y grows downward: a top 10 above the stage lowers
        // y by 10.
        double x = s.x, y = s.y;
        if (a.getMinX() < 0)   x += -a.getMinX();
        if (a.getMaxX() > Stage.WIDTH) x -= a.getMaxX() - Stage.WIDTH;
        if (a.getMinY() < 0)   y -= -a.getMinY();
        if (a.getMaxY() > Stage.HEIGHT) y += a.getMaxY() - Stage.HEIGHT;
        moveTo(x, y);
    }

    public final void setRotationStyle(String style) {
        check();
        switch (style) {
            // Only these three exact strings are accepted, with no case folding.
            case "all around", "left-right", "don't rotate" -> me().rotationStyle = style;
            default -> throw new IllegalArgumentException(
                    "Rotation style must be \"all around\", \"left-right\" or \"don't rotate\"");
        }
    }

    /**
     * Positions are read through round, to 6 decimals; the direction is returned as stored.
     */
    public final double getX()         { return round(me().x); }

    public final double getY()         { return round(me().y); }

    public final double getDirection() { return me().direction; }

    // ---------------------------------------------------------------- Looks

    /** Show a speech bubble; an empty text removes it. */
    public final void say(Object message)  { check(); Sprite s = me(); String t = str(message); s.bubbleText = t.isEmpty() ? null : t; s.bubbleThink = false; }

    /**
     * After the wait the bubble is cleared only if the same String object is still shown, so a
     * newer say or think from elsewhere stays up. The finally also clears it when a StopSignal
     * ends the wait.
     */
    public final void say(Object message, double seconds)   { say(message);   var b = me().bubbleText; try { __engine().sleep(seconds); } finally { if (me().bubbleText == b) me().bubbleText = null; } }

    public final void think(Object message) { check(); Sprite s = me(); String t = str(message); s.bubbleText = t.isEmpty() ? null : t; s.bubbleThink = true; }

    public final void think(Object message, double seconds){ think(message); var b = me().bubbleText; try { __engine().sleep(seconds); } finally { if (me().bubbleText == b) me().bubbleText = null; } }

    public final void show()           { check(); me().visible = true; }

    public final void hide()           { check(); me().visible = false; }

    public final boolean isVisible()   { return me().visible; }

    public final void switchCostumeTo(String name) {
        check();
        int i = me().findCostume(name);
        if (i < 0) throw new IllegalArgumentException("No costume named \"" + name + "\"");
        me().costumeIndex = i;
    }

    public final void switchCostumeTo(int number) {
        check();
        int n = me().costumes.size();
        if (n > 0) me().costumeIndex = Math.floorMod(number - 1, n); // Scratch wraps costume numbers too
    }

    /** Switch to the next costume, wrapping around like the "next costume" block. */
    public final void nextCostume() {
        check();
        int n = me().costumes.size();
        // With 4 costumes, index 3 wraps back to 0.
        if (n > 0) me().costumeIndex = (me().costumeIndex + 1) % n;
    }

    /** The 1-based costume number, like the "costume #" reporter. */
    public final int getCostumeNumber() { return me().costumeIndex + 1; }

    /**
     * A sprite without a costume gives the empty name.
     */
    public final String getCostumeName(){ var c = me().costume(); return c == null ? "" : c.name; }

    public final void changeSizeBy(double delta) {
        setSizeTo(me().size + delta);
    }

    /**
     * The Scratch VM limits: size can never take the sprite below 5 px or past 720x540
     * (1.5 times the stage). Clamps instead of throwing.
     */
    public final void setSizeTo(double percent) {
        check();
        Sprite s = me();
        Costume c = s.costume();
        // Without a costume the limits are 5 and 500 percent.
        double min = 5, max = 500;
        if (c != null) {
            // Sides below 1 count as 1, so the divisions below never divide by zero.
            double w = Math.max(1, c.stageWidth()), h = Math.max(1, c.stageHeight());
            // The limits are in percent of the costume's stage size. A 100 by 50 costume allows 10
            // to 720: 5 px of the 50 px side needs 10%, and 720 px of the 100 px side is 720%. min
            // never exceeds 100 and max never drops below 100, so 100% is always allowed.
            min = Math.min(100, Math.max(5 / w, 5 / h) * 100);
            max = Math.max(100, Math.min(720.0 / w, 540.0 / h) * 100);
        }
        s.size = Math.max(min, Math.min(max, percent));
    }

    /**
     * The size is rounded to a whole percent for reading; the stored size keeps its fraction.
     */
    public final double getSize() { return Math.round(me().size); }

    /** Move this sprite in front of all other sprites. */
    public final void goToFront() {
        check();
        List<Sprite> layers = __engine().project.layers;
        Sprite s = me();
        // remove is false when the sprite is not in the layer list, and then nothing is added; the
        // end of the list is the front.
        if (layers.remove(s)) layers.add(s);
    }

    public final void goToBack() {
        check();
        List<Sprite> layers = __engine().project.layers;
        Sprite s = me();
        if (layers.remove(s)) layers.add(0, s);
    }

    /** Move forward n layers. */
    public final void goForwardLayers(int n) { goBackLayers(-n); }

    /** Move back n layers, clamped to the bottom and the top; a negative n moves forward. */
    public final void goBackLayers(int n) {
        check();
        List<Sprite> layers = __engine().project.layers;
        Sprite s = me();
        // Locking the list keeps indexOf, remove and add together against other code that locks
        // the same list.
        synchronized (layers) {
            int i = layers.indexOf(s);
            if (i < 0) return;
            layers.remove(i);
            // The new index is clamped to the list after removal. With 5 sprites, one at index 3
            // going back 2 lands at 1, and n = -10 lands at 4, the front.
            layers.add(Math.max(0, Math.min(layers.size(), i - n)), s);
        }
    }

    public final boolean isTouching(String what) {
        check();
        Sprite s = me();
        switch (what) {
            case "edge":          return Renderer.touchingEdge(s);
            case "mouse-pointer", "mouse": {
                Engine e = __engine();
                // Scratch mouse coordinates become box coordinates: the stage centre (0, 0) maps
                // to (240, 180), and y flips.
                return Renderer.hitTest(s, 240 + e.mouseX, 180 - e.mouseY);
            }
            default:
                for (Sprite o : __engine().project.layers) {
                    // Matching uses the root's name, so clones of the named sprite count, and this
                    // sprite itself is skipped.
                    if (o != s && o.root().name.equals(what) && Renderer.touching(s, o)) {
                        return true;
                    }
                }
                return false;
        }
    }

    public final boolean isTouchingColor(Color color) {
        check();
        return Renderer.touchingColor(__engine().project, me(), color);
    }

    public final double distanceTo(String target) {
        check();
        double[] p = positionOf(target);
        // With "random", each call measures to a new random point.
        return Math.hypot(p[0] - me().x, p[1] - me().y);
    }

    /** Allow dragging with the mouse. */
    public final void setDraggable(boolean draggable) { me().draggable = draggable; }

    // ---------------------------------------------------------------- Pen

    public final void penDown()      { check(); Sprite s = me(); s.penDown = true; __engine().penLine(s, s.x, s.y, s.x, s.y); }

    public final void penUp()        { check(); me().penDown = false; }

    public final void stamp()        { check(); __engine().stamp(me()); }

    public final void setPenColor(Color color) { check(); me().penColor = color; }

    /** Set the pen hue in the Scratch 0..200 range, with saturation and brightness at least 0.9. */
    public final void setPenHue(double hue) {
        check();
        Color c = me().penColor;
        float[] hsb = Color.RGBtoHSB(c.getRed(), c.getGreen(), c.getBlue(), null);
        // The hue wraps into [0, 200) and is scaled to 0..1, so -50 becomes 150, which is hue
        // 0.75. Saturation and brightness are raised to at least 0.9, so a black pen turns into a
        // bright color.
        me().penColor = Color.getHSBColor((float) ((hue % 200 + 200) % 200 / 200), Math.max(hsb[1], 0.9f), Math.max(hsb[2], 0.9f));
    }

    /** Change the pen hue by a step in the Scratch 0..200 range. */
    public final void changePenHue(double step) {
        Color c = me().penColor;
        // The current hue is read back on the 0..200 scale and the step is added before setPenHue
        // wraps it.
        setPenHue(Color.RGBtoHSB(c.getRed(), c.getGreen(), c.getBlue(), null)[0] * 200 + step);
    }

    /**
     * Pen size is kept in 1..255.
     */
    public final void setPenSize(double size)    { check(); me().penSize = Math.max(1, Math.min(255, size)); }

    public final void changePenSize(double step) { setPenSize(me().penSize + step); }

    // ---------------------------------------------------------------- Clones

    /** Create a clone of yourself. */
    public final void createClone()         { check(); __engine().createClone(me()); }

    /** "myself" clones this sprite; any other name is looked up as a sprite. */
    @Override
    public final void createCloneOf(String name) { if ("myself".equals(name)) createClone(); else super.createCloneOf(name); }

    /** Delete this clone (only actual clones act on it; the real sprites are untouched). */
    public final void deleteThisClone() {
        check();
        Sprite s = me();
        // A sprite that is not a clone returns here, and its script goes on.
        if (!s.isClone) return;
        __engine().deleteClone(s);
        // After the removal, the StopSignal ends this script, so no more code runs on the deleted
        // clone.
        throw new StopSignal();
    }

    public final boolean isClone()   { return me().isClone; }

    public final String getName()    { return me().name; }

    // ---------------------------------------------------------------- Internals

    private void moveTo(double x, double y) {
        Sprite s = me();
        // The old point is kept so the pen line runs from it to the clamped position, not to the
        // requested one.
        double x0 = s.x, y0 = s.y;
        s.x = x;
        s.y = y;
        keepOnStage(s);
        if (s.penDown) __engine().penLine(s, x0, y0, s.x, s.y);
    }

    /**
     * Keeps a part of the sprite on the stage: up to 15 pixels, or half the smaller side for
     * small costumes, applied per axis.
     */
    private static void keepOnStage(Sprite s) {
        Rectangle2D b = Renderer.bounds(s);
        if (b == null) return; // nothing to keep on stage
        // k is the margin that stays visible: a 10 by 40 box gives floor(min(15, 5)) = 5, and a
        // large sprite gives 15.
        double k = Math.floor(Math.min(15, Math.min(b.getWidth(), b.getHeight()) / 2));
        double dx = 0, dy = 0;
        if (b.getMaxX() < k) dx = k - b.getMaxX();
        // A box wholly past the right edge moves left until its left side is k inside the stage,
        // which is 475 for k = 5.
        if (b.getMinX() > Stage.WIDTH - k) dx = (Stage.WIDTH - k) - b.getMinX();
        // Box y grows downward, so a box above the top lowers the sprite by the shortfall, and one
        // below the bottom raises it.
        if (b.getMaxY() < k) dy = -(k - b.getMaxY());
        if (b.getMinY() > Stage.HEIGHT - k) dy = b.getMinY() - (Stage.HEIGHT - k);
        s.x += dx;
        s.y += dy;
    }

    private double[] positionOf(String target) {
        Engine e = __engine();
        switch (target) {
            // The mouse position is returned unrounded.
            case "mouse-pointer", "mouse" -> { return new double[] {e.mouseX, e.mouseY}; }
            case "random position", "random" -> {
                ThreadLocalRandom r = ThreadLocalRandom.current();
                // Whole numbers from -240 to 240 and from -180 to 180, both inclusive, which is
                // the stage range in Scratch coordinates.
                return new double[] {r.nextInt(-240, 241), r.nextInt(-180, 181)};
            }
            default -> { // another sprite's name
                Sprite o = spriteNamed(target);
                return new double[] {o.x, o.y};
            }
        }
    }

    /** Scratch stores direction in (-180, 180], with -180 promoted to 180. */
    private static double wrapDirection(double degrees) {
        // Shifts by 180, wraps into [0, 360) even for negative input, then shifts back. 270 gives
        // -90, -190 gives 170, and 180 gives -180, which the next line turns into 180.
        double d = ((degrees + 180) % 360 + 360) % 360 - 180;
        return d == -180 ? 180 : d;
    }

    /**
     * Rounds to six decimals: 1.23456789 reads as 1.234568.
     */
    private static double round(double v) {
        // Rounds positions to 6 decimals and returns 0, never -0.
        v = Math.round(v * 1e6) / 1e6;
        return v == -0.0 ? 0.0 : v;
    }
}
