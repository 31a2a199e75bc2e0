/*
 * Builds the application's stock assets in code: costumes painted with Java 2D into ARGB rasters,
 * sounds synthesized sample by sample into WAV bytes, and sprites assembled from both plus a
 * starter code string. Every costume goes through draw, which sizes the raster at RES times the
 * logical size and scales the Graphics2D so painters work in logical units. Every sound goes
 * through synth, which samples a Wave at RATE and hands the 16-bit PCM to wav for a RIFF header.
 * The catalog methods sprites, backdrops and sounds return named Items whose suppliers paint or
 * synthesize only when invoked, so each call to make yields new objects. The class holds only
 * constants; the stateful sound lambdas keep their state in locals created per call.
 */
package fentania.assets;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RadialGradientPaint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.QuadCurve2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.Consumer;
import java.util.function.Supplier;

import fentania.model.Costume;
import fentania.model.SoundAsset;
import fentania.model.Sprite;

/**
 * The built-in asset library. Costumes are drawn with Java 2D primitives at {@value #RES}x device
 * resolution and the {@link Costume} records the scale, so the results stay crisp when scaled up.
 *
 * <p>Every sprite comes bundled with sound effects and a code template. The sounds are synthesized
 * here rather than loaded from disk: pure-Java waveform synthesis, the same dependency-free spirit
 * as the hand-drawn costumes.
 */
public final class Library {
    /** Device pixels per logical pixel, baked into every drawing. */
    public static final int RES = 2;

    /** Sample rate of the bundled sounds. */
    private static final int RATE = 22050;

    /**
     * Holds only static factories, so instances are never created.
     */
    private Library() {}

    /** A library entry: a display name plus a thunk that paints or synthesizes it on demand. */
    public static final class Item<T> {
        /**
         * In every catalog here it equals the name of the asset the supplier builds.
         */
        public final String name;
        /**
         * Nothing is built until get is called, and each get builds a new costume, sprite or
         * sound, so listing a catalog stays cheap.
         */
        public final Supplier<T> make;

        /**
         * Package-private, so outside this package entries come only from the catalog methods.
         */
        Item(String name, Supplier<T> make) {
            this.name = name;
            this.make = make;
        }
    }

    // ---- Drawing machinery ----

    /** Paints a costume of the given logical size via the callback and wraps it up as a {@link Costume}. */
    private static Costume draw(String name, int logicalW, int logicalH, Consumer<Graphics2D> painter) {
        // The raster is RES times the logical size, so the bean's 84x108 becomes 168x216 device
        // pixels.
        BufferedImage raster = new BufferedImage(logicalW * RES, logicalH * RES, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = raster.createGraphics();
        // The hints are set before painting so curves and thin strokes render smoothly at the
        // fractional coordinates painters use.
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        // Scaling lets every painter draw in logical coordinates, so a 0.5 stroke becomes one
        // device pixel and the 84x108 bean fills the whole 168x216 raster.
        g.scale(RES, RES);
        painter.accept(g);
        // Disposed before the raster is wrapped, since the painter is the only user of this
        // context.
        g.dispose();
        // Passes the raster's centre in device pixels along with RES; for the bean that is (84,
        // 108).
        return new Costume(name, raster, logicalW * RES / 2.0, logicalH * RES / 2.0, RES);
    }

    /** Fills the shape, then outlines it with a rounded stroke. */
    private static void fillStroke(Graphics2D g, Shape shape, Color fill, Color edge, float width) {
        // The fill comes first so the stroke, centred on the outline, lays its full width over the
        // fill edge. The color and stroke set here stay on g, so later drawing in the same painter
        // inherits them unless it sets its own.
        g.setColor(fill);
        g.fill(shape);
        g.setColor(edge);
        g.setStroke(new BasicStroke(width, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.draw(shape);
    }

    // ---- Costumes: sprites ----

    /** Bean: a two-frame walking character; the frame picks the pose of legs and arms. */
    public static Costume bean(String name, int frame) {
        return draw(name, 84, 108, g -> {
            Color outline = new Color(0x4A2C14);
            // Round caps give the limbs blunt ends; this stroke serves legs, shoes and arms until
            // the body replaces it.
            g.setStroke(new BasicStroke(4f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            // Legs.
            g.setColor(outline);
            // Frame 0 splays the feet outward, ending at x 26 and 58; any other frame value draws
            // them closer in, at x 38 and 46, giving the second walking pose.
            if (frame == 0) {
                g.draw(new Line2D.Double(32, 88, 26, 103));
                g.draw(new Line2D.Double(52, 88, 58, 103));
            } else {
                g.draw(new Line2D.Double(32, 88, 38, 103));
                g.draw(new Line2D.Double(52, 88, 46, 103));
            }
            // Shoes.
            if (frame == 0) {
                // Shoes are 8-unit strokes along y 103 at each foot, shifted with the legs.
                g.draw(new Line2D.Double(22, 103, 30, 103));
                g.draw(new Line2D.Double(54, 103, 62, 103));
            } else {
                g.draw(new Line2D.Double(34, 103, 42, 103));
                g.draw(new Line2D.Double(42, 103, 50, 103));
            }
            // Arms.
            if (frame == 0) {
                // Frame 0 hangs the left arm down, ending at y 72, and raises the right, ending at
                // y 40; the other frame mirrors this, so the arms swing opposite each other
                // between poses.
                g.draw(new QuadCurve2D.Double(14, 55, 4, 62, 6, 72));
                g.draw(new QuadCurve2D.Double(70, 55, 80, 50, 80, 40));
            } else {
                g.draw(new QuadCurve2D.Double(14, 55, 4, 50, 4, 40));
                g.draw(new QuadCurve2D.Double(70, 55, 80, 62, 78, 72));
            }
            // Body.
            Ellipse2D body = new Ellipse2D.Double(12, 6, 60, 86);
            // Limbs are drawn before the body, so the ellipse (x 12 to 72, y 6 to 92) covers their
            // inner ends at y 88 and at x 14 and 70. The gradient runs diagonally from upper left
            // to lower right and keeps its end colors beyond those points.
            g.setPaint(new GradientPaint(20, 10, new Color(0xC48046), 70, 90, new Color(0x8C5428)));
            g.fill(body);
            g.setColor(outline);
            // A plain stroke for the body outline; the rounded stroke is set again for the tuft.
            g.setStroke(new BasicStroke(3f));
            g.draw(body);
            // Hair tuft.
            g.setColor(new Color(0x6E4018));
            g.setStroke(new BasicStroke(3f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.draw(new QuadCurve2D.Double(36, 10, 46, 18, 40, 27));
            // Eyes.
            for (int side = 0; side < 2; side++) {
                // Eyes sit at x 25 and 44, each 15 wide with a 4-unit gap; the pupil is offset 6
                // right and the glint 9 right, so both eyes look the same way.
                double ex = 25 + side * 19;
                fillStroke(g, new Ellipse2D.Double(ex, 32, 15, 19), Color.WHITE, outline, 2f);
                g.setColor(new Color(0x1E140A));
                g.fill(new Ellipse2D.Double(ex + 6, 39, 7, 9));
                g.setColor(Color.WHITE);
                g.fill(new Ellipse2D.Double(ex + 9, 40, 3, 3));
            }
            // Rosy cheeks and a grin.
            g.setColor(new Color(240, 120, 110, 150));
            g.fill(new Ellipse2D.Double(18, 54, 10, 7));
            g.fill(new Ellipse2D.Double(56, 54, 10, 7));
            g.setColor(outline);
            g.setStroke(new BasicStroke(3f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            // Start 200 and extent 140 sweep through 270 degrees, the bottom of the ellipse in
            // Java 2D's y-down space, so the open arc curves up at both ends.
            g.draw(new Arc2D.Double(31, 52, 22, 16, 200, 140, Arc2D.OPEN));
        });
    }

    /** A shaded ball in the given color. */
    public static Costume ball(String name, Color base) {
        return draw(name, 52, 52, g -> {
            Ellipse2D disc = new Ellipse2D.Double(2, 2, 48, 48);
            // The gradient is centred at (18, 16), up and left of the disc centre (26, 26), so the
            // light side faces the top left; past radius 34 the far rim takes the darker end
            // color.
            g.setPaint(new RadialGradientPaint(18f, 16f, 34f,
                    new float[] {0f, 1f}, new Color[] {base.brighter().brighter(), base.darker()}));
            g.fill(disc);
            // The rim is two shades darker than base, and the highlight is a translucent white
            // spot inside the lit side.
            g.setColor(base.darker().darker());
            g.setStroke(new BasicStroke(2f));
            g.draw(disc);
            g.setColor(new Color(255, 255, 255, 170));
            g.fill(new Ellipse2D.Double(12, 9, 13, 9));
        });
    }

    // ---- Costumes: props ----

    private static Path2D star(double cx, double cy, double outer, double inner, int points) {
        // Builds 2·points vertices alternating outer and inner radius, stepping π/points radians;
        // with 5 points that is 10 vertices 36 degrees apart.
        Path2D path = new Path2D.Double();
        for (int i = 0; i < points * 2; i++) {
            double r = i % 2 == 0 ? outer : inner;
            // Subtracting π/2 puts vertex 0 straight up because y grows downward; star(33, 34, 31,
            // 13, 5) puts the first tip at (33, 3).
            double angle = Math.PI * i / points - Math.PI / 2;
            double x = cx + r * Math.cos(angle);
            double y = cy + r * Math.sin(angle);
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        // Closing joins the last inner vertex back to the first tip.
        path.closePath();
        return path;
    }

    /**
     * A five-pointed star with tips at radius 31 and notches at 13 around (33, 34) on a 66x64
     * canvas, filled and outlined in one fillStroke call.
     */
    public static Costume star(String name) {
        return draw(name, 66, 64, g -> fillStroke(g, star(33, 34, 31, 13, 5),
                new Color(0xFFD628), new Color(0xDE8C00), 3f));
    }

    public static Costume paddle(String name) {
        // A 100x18 slab with 14-unit corner arcs, shaded top to bottom between y 2 and 20.
        return draw(name, 104, 22, g -> {
            RoundRectangle2D slab = new RoundRectangle2D.Double(2, 2, 100, 18, 14, 14);
            g.setPaint(new GradientPaint(0, 2, new Color(0x5A96FF), 0, 20, new Color(0x2850C8)));
            g.fill(slab);
            g.setColor(new Color(0x142878));
            g.setStroke(new BasicStroke(2f));
            g.draw(slab);
        });
    }

    public static Costume arrow(String name) {
        // Points right: a shaft 14 units tall (y 15 to 29) runs to x 42, then the head flares to y
        // 4 and 40 and meets at the tip (70, 22).
        return draw(name, 74, 44, g -> {
            Path2D arrow = new Path2D.Double();
            arrow.moveTo(4, 15);
            arrow.lineTo(42, 15);
            arrow.lineTo(42, 4);
            arrow.lineTo(70, 22);
            arrow.lineTo(42, 40);
            arrow.lineTo(42, 29);
            arrow.lineTo(4, 29);
            arrow.closePath();
            fillStroke(g, arrow, new Color(0xFF7828), new Color(0xAA3C00), 3f);
        });
    }

    public static Costume heart(String name) {
        // Two cubic curves run from the bottom point (28, 48) up to the dip at (28, 13) and back,
        // mirror images about x 28; the translucent spot drawn after sits on the left lobe.
        return draw(name, 56, 52, g -> {
            Path2D h = new Path2D.Double();
            h.moveTo(28, 48);
            h.curveTo(-6, 26, 6, -4, 28, 13);
            h.curveTo(50, -4, 62, 26, 28, 48);
            h.closePath();
            fillStroke(g, h, new Color(0xEB3250), new Color(0x961428), 3f);
            g.setColor(new Color(255, 255, 255, 150));
            g.fill(new Ellipse2D.Double(12, 12, 9, 7));
        });
    }

    public static Costume rocket(String name, boolean flame) {
        // Faces right; when flame is set, a triangle is painted first at the tail, so the body
        // drawn later covers its base at x 22.
        return draw(name, 104, 48, g -> {
            if (flame) {
                Path2D tongue = new Path2D.Double();
                tongue.moveTo(22, 16);
                tongue.lineTo(2, 24);
                tongue.lineTo(22, 32);
                tongue.closePath();
                fillStroke(g, tongue, new Color(0xFFAA00), new Color(0xE64600), 2f);
            }
            // Fins are two open subpaths: fill closes each one implicitly, while draw strokes only
            // their two drawn sides, and the hull painted next covers the fin roots.
            Path2D fins = new Path2D.Double();
            fins.moveTo(26, 14);
            fins.lineTo(18, 2);
            fins.lineTo(40, 14);
            fins.moveTo(26, 34);
            fins.lineTo(18, 46);
            fins.lineTo(40, 34);
            fillStroke(g, fins, new Color(0xDC2828), new Color(0x781414), 2f);
            // The hull is straight from x 22 to 72, then two quadratic curves meet at the nose
            // (102, 24).
            Path2D body = new Path2D.Double();
            body.moveTo(22, 14);
            body.lineTo(72, 14);
            body.quadTo(100, 18, 102, 24);
            body.quadTo(100, 30, 72, 34);
            body.lineTo(22, 34);
            body.closePath();
            fillStroke(g, body, new Color(0xEBEBF5), new Color(0x505064), 2.5f);
            // The porthole goes last so it sits on the hull.
            fillStroke(g, new Ellipse2D.Double(58, 17, 14, 14), new Color(0x78C8FF),
                    new Color(0x28508C), 2f);
        });
    }

    public static Costume fish(String name, Color body) {
        // Everything is colored from the one body color: the tail one shade darker with a darker
        // outline, the torso graded from brighter at the top to darker at the bottom.
        return draw(name, 86, 56, g -> {
            // The tail comes first so the torso, which starts at x 16, overlaps the tail's tip at
            // x 22.
            Path2D tail = new Path2D.Double();
            tail.moveTo(22, 28);
            tail.lineTo(3, 10);
            tail.lineTo(3, 46);
            tail.closePath();
            Color darker = body.darker();
            fillStroke(g, tail, darker, darker.darker(), 2.5f);
            Ellipse2D torso = new Ellipse2D.Double(16, 8, 66, 40);
            g.setPaint(new GradientPaint(0, 8, body.brighter(), 0, 48, body.darker()));
            g.fill(torso);
            g.setColor(body.darker().darker());
            g.setStroke(new BasicStroke(2.5f));
            g.draw(torso);
            // A gill line and the eye.
            g.draw(new Arc2D.Double(34, 14, 18, 28, -60, 120, Arc2D.OPEN));
            fillStroke(g, new Ellipse2D.Double(62, 18, 10, 10), Color.WHITE, Color.DARK_GRAY, 1.5f);
            g.setColor(Color.BLACK);
            // The pupil sits in the lower right of the white, toward the front of the fish.
            g.fill(new Ellipse2D.Double(66, 21, 5, 5));
        });
    }

    public static Costume button(String name, String label, Color fill) {
        // The label is drawn in 18-point bold; a label wider than the 124-unit canvas is cut off
        // at the raster edges.
        return draw(name, 124, 48, g -> {
            RoundRectangle2D pill = new RoundRectangle2D.Double(2, 2, 120, 44, 20, 20);
            g.setPaint(new GradientPaint(0, 2, fill.brighter(), 0, 46, fill.darker()));
            g.fill(pill);
            g.setColor(fill.darker().darker());
            g.setStroke(new BasicStroke(2.5f));
            g.draw(pill);
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 18));
            FontMetrics fm = g.getFontMetrics();
            g.setColor(Color.WHITE);
            // Centres the text: x is the midline 62 minus half the string width, so an 80-unit
            // label starts at 22; the baseline sits half the ascent below the midline 24, raised 3
            // units.
            g.drawString(label, 62f - fm.stringWidth(label) / 2f, 24 + fm.getAscent() / 2f - 3);
        });
    }

    public static Costume apple(String name) {
        return draw(name, 54, 60, g -> {
            // Stem and leaf first so the apple body draws over where they meet.
            g.setColor(new Color(0x6E461E));
            g.setStroke(new BasicStroke(4f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            // The stem rises from the body's top dip at (27, 18).
            g.draw(new QuadCurve2D.Double(27, 18, 28, 8, 33, 3));
            Path2D leaf = new Path2D.Double();
            leaf.moveTo(30, 10);
            leaf.quadTo(40, 0, 50, 6);
            leaf.quadTo(40, 16, 30, 10);
            fillStroke(g, leaf, new Color(0x5ABE3C), new Color(0x286E1E), 2f);
            // Two lobes, with the characteristic top dip.
            Path2D body = new Path2D.Double();
            // The path starts at the dip where the stem ends: a cubic left lobe down to (18, 56),
            // a shallow quadratic bottom to (36, 56), then a cubic right lobe back.
            body.moveTo(27, 18);
            body.curveTo(5, 6, -6, 40, 18, 56);
            body.quadTo(27, 60, 36, 56);
            body.curveTo(60, 40, 49, 6, 27, 18);
            body.closePath();
            // The light centre is at (18, 26), upper left of the fruit, with the darker end color
            // at radius 34 and beyond.
            g.setPaint(new RadialGradientPaint(18f, 26f, 34f,
                    new float[] {0f, 1f}, new Color[] {new Color(0xFF5A50), new Color(0xAA1414)}));
            g.fill(body);
            g.setColor(new Color(0x780A0A));
            g.setStroke(new BasicStroke(2.5f));
            g.draw(body);
        });
    }

    /** A sprite: the full set of costumes plus the bundled extras (sounds, code). */
    public static Sprite makeSprite(String name, List<Costume> costumes, List<SoundAsset> sounds, String code) {
        // Costumes and sounds are appended in the order given, and the code string is stored as
        // is.
        Sprite sprite = new Sprite(name);
        sprite.costumes.addAll(costumes);
        sprite.sounds.addAll(sounds);
        sprite.code = code;
        return sprite;
    }

    /** The default sprite: Bean with both costumes, a pop sound, and the starter code template. */
    public static Sprite bean(String name) {
        // Costume names are fixed as bean-a and bean-b whatever the sprite is called; only the
        // code header carries the sprite name.
        return makeSprite(name,
                List.of(bean("bean-a", 0), bean("bean-b", 1)),
                List.of(pop()),
                defaultCode(name));
    }

    /** The skeleton every fresh sprite starts with: one hat method, like dragging out a hat block. */
    public static String defaultCode(String spriteName) {
        // The sprite name appears only in the first comment line; the one method body is an
        // indented blank line for the user to fill.
        return "// Code for " + spriteName + ".\n"
                + "// Methods named like Scratch's hat blocks run when that event happens.\n"
                + "\n"
                + "public void whenFlagClicked() {\n"
                + "    \n"
                + "}\n";
    }

    /** The Stage's code skeleton. */
    public static String emptyStageCode() {
        // Same shape as defaultCode, minus a sprite name and the hat-method note.
        return "// Code for the Stage.\n"
                + "\n"
                + "public void whenFlagClicked() {\n"
                + "    \n"
                + "}\n";
    }

    /** Every sprite in the library; each call hands out a fresh copy. */
    public static List<Item<Sprite>> sprites() {
        // Ten entries; adding one only needs an Item whose supplier returns a complete sprite,
        // since nothing is built until make.get is called.
        List<Item<Sprite>> out = new ArrayList<>();
        out.add(new Item<>("Bean", () -> bean("Bean")));
        // Five color variants share one painter; this sprite gets two sounds, boing listed first.
        out.add(new Item<>("Ball", () -> makeSprite("Ball",
                List.of(
                        ball("ball-red", new Color(0xE63232)),
                        ball("ball-blue", new Color(0x326EE6)),
                        ball("ball-green", new Color(0x32B446)),
                        ball("ball-yellow", new Color(0xF0C81E)),
                        ball("ball-purple", new Color(0x9646D2))),
                List.of(boing(), pop()),
                defaultCode("Ball"))));
        out.add(new Item<>("Star", () -> makeSprite("Star",
                List.of(star("star")), List.of(coin()), defaultCode("Star"))));
        out.add(new Item<>("Paddle", () -> makeSprite("Paddle",
                List.of(paddle("paddle")), List.of(pop()), defaultCode("Paddle"))));
        out.add(new Item<>("Arrow", () -> makeSprite("Arrow",
                List.of(arrow("arrow")), List.of(pop()), defaultCode("Arrow"))));
        out.add(new Item<>("Heart", () -> makeSprite("Heart",
                List.of(heart("heart")), List.of(pop()), defaultCode("Heart"))));
        // Two costumes, rocket and rocket-flame, that differ only in the flame triangle.
        out.add(new Item<>("Rocket", () -> makeSprite("Rocket",
                List.of(rocket("rocket", false), rocket("rocket-flame", true)),
                List.of(laser()), defaultCode("Rocket"))));
        out.add(new Item<>("Fish", () -> makeSprite("Fish",
                List.of(
                        fish("fish-orange", new Color(0xFF8C1E)),
                        fish("fish-blue", new Color(0x3C8CF0))),
                List.of(pop()), defaultCode("Fish"))));
        out.add(new Item<>("Apple", () -> makeSprite("Apple",
                List.of(apple("apple")), List.of(pop()), defaultCode("Apple"))));
        // The second costume, button-pressed, has its own label and fill; which one shows depends
        // on the sprite's code.
        out.add(new Item<>("Button", () -> makeSprite("Button",
                List.of(
                        button("button", "Click me", new Color(0x3CAA50)),
                        button("button-pressed", "Clicked!", new Color(0x2878C8))),
                List.of(beep()), defaultCode("Button"))));
        return out;
    }

    // ---- Costumes: backdrops ----

    private static final int STAGE_W = 480;
    /**
     * The stage is 480x360 logical units, so each backdrop raster is 960x720 device pixels.
     */
    private static final int STAGE_H = 360;

    /**
     * Backdrops share draw, so the centre passed on is (480, 360) in device pixels.
     */
    private static Costume backdrop(String name, Consumer<Graphics2D> painter) {
        return draw(name, STAGE_W, STAGE_H, painter);
    }

    /** A plain white backdrop. */
    public static Costume plainBackdrop(String name) {
        // Fills the whole stage; without it the ARGB raster would stay fully transparent.
        return backdrop(name, g -> {
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, STAGE_W, STAGE_H);
        });
    }

    /** Every backdrop in the library; each call hands out a fresh copy. */
    public static List<Item<Costume>> backdrops() {
        // Six entries, each painted only when its supplier runs.
        List<Item<Costume>> out = new ArrayList<>();
        out.add(new Item<>("white", () -> plainBackdrop("white")));
        out.add(new Item<>("xy-grid", () -> backdrop("xy-grid", g -> {
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, STAGE_W, STAGE_H);
            // A 0.5 logical stroke is one device pixel at RES 2.
            g.setStroke(new BasicStroke(0.5f));
            // Faint lines every 20 px, darker every 100 px from the center.
            for (int x = 0; x <= STAGE_W; x += 20) {
                // Lines fall every 20 from x 0 to 480; the darker ones are where x − 240 is a
                // multiple of 100, namely x 40, 140, 240, 340 and 440. Java's % gives 0 for -200,
                // so the left side matches too.
                g.setColor((x - STAGE_W / 2) % 100 == 0 ? new Color(170, 170, 170) : new Color(225, 225, 225));
                g.draw(new Line2D.Double(x, 0, x, STAGE_H));
            }
            for (int y = 0; y <= STAGE_H; y += 20) {
                // The same test around y 180 marks y 80, 180 and 280.
                g.setColor((y - STAGE_H / 2) % 100 == 0 ? new Color(170, 170, 170) : new Color(225, 225, 225));
                g.draw(new Line2D.Double(0, y, STAGE_W, y));
            }
            // The axes.
            g.setColor(new Color(60, 60, 60));
            g.setStroke(new BasicStroke(1.5f));
            g.draw(new Line2D.Double(0, STAGE_H / 2.0, STAGE_W, STAGE_H / 2.0));
            g.draw(new Line2D.Double(STAGE_W / 2.0, 0, STAGE_W / 2.0, STAGE_H));
            // Unit marks and labels, with Scratch's y-up numbers written in y-down pixels.
            g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 10));
            // The x labels -200, -100, 100 and 200 land at pixel 240 + v − 8, i.e. 32, 132, 332
            // and 432, 14 below the axis; 0 is skipped because (0,0) is labelled separately.
            for (int v = -200; v <= 200; v += 100) {
                if (v != 0) {
                    g.drawString(String.valueOf(v), STAGE_W / 2 + v - 8, STAGE_H / 2 + 14);
                }
            }
            // For y the pixel is 180 − v, so +100 is drawn at 84, above the axis, and −100 at 284.
            for (int v = -100; v <= 100; v += 100) {
                if (v != 0) {
                    g.drawString(String.valueOf(v), STAGE_W / 2 + 4, STAGE_H / 2 - v + 4);
                }
            }
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 11));
            // Division binds tighter than concatenation, so this reads x: 240; the four edge
            // labels give the stage half-extents ±240 and ±180.
            g.drawString("x: " + STAGE_W / 2, STAGE_W - 40, STAGE_H / 2 - 6);
            g.drawString("x: " + (-STAGE_W / 2), 4, STAGE_H / 2 - 6);
            g.drawString("y: " + STAGE_H / 2, STAGE_W / 2 + 6, 12);
            g.drawString("y: " + (-STAGE_H / 2), STAGE_W / 2 + 6, STAGE_H - 6);
            g.drawString("(0,0)", STAGE_W / 2 + 4, STAGE_H / 2 + 14);
        })));
        out.add(new Item<>("blue sky", () -> backdrop("blue sky", g -> {
            // The gradient ends at y 300 and keeps its second color below that, though the hills
            // cover most of it.
            g.setPaint(new GradientPaint(0, 0, new Color(0x64AAF0), 0, 300, new Color(0xD2EBFF)));
            g.fillRect(0, 0, STAGE_W, STAGE_H);
            g.setColor(new Color(0xFFE65A));
            g.fill(new Ellipse2D.Double(390, 30, 50, 50));
            g.setColor(Color.WHITE);
            // Each cloud is three overlapping ellipses: left at (x, y), a taller middle raised 14
            // at x + 25, and right at x + 55, so a cloud spans 105 units.
            int[][] clouds = {{60, 60}, {250, 40}, {330, 110}};
            for (int[] c : clouds) {
                g.fill(new Ellipse2D.Double(c[0], c[1], 60, 30));
                g.fill(new Ellipse2D.Double(c[0] + 25, c[1] - 14, 50, 36));
                g.fill(new Ellipse2D.Double(c[0] + 55, c[1], 50, 30));
            }
            g.setColor(new Color(0x6EBE50));
            // The hill ellipses run past the canvas edges and are clipped by the raster; the strip
            // from y 330 gives a flat ground line.
            g.fill(new Ellipse2D.Double(-100, 270, 400, 200));
            g.setColor(new Color(0x5AAA3C));
            g.fill(new Ellipse2D.Double(180, 285, 420, 200));
            g.setColor(new Color(0x509632));
            g.fillRect(0, 330, STAGE_W, 30);
        })));
        out.add(new Item<>("night", () -> backdrop("night", g -> {
            g.setPaint(new GradientPaint(0, 0, new Color(0x0A0A28), 0, STAGE_H, new Color(0x28286E)));
            g.fillRect(0, 0, STAGE_W, STAGE_H);
            // Fixed seed 7, so every call draws the same 120 stars: alpha 0.4 to 1.0, size 0.6 to
            // 2.6, placed above y 300.
            Random rng = new Random(7);
            for (int i = 0; i < 120; i++) {
                g.setColor(new Color(1f, 1f, 1f, 0.4f + 0.6f * rng.nextFloat()));
                double s = 0.6 + 2.0 * rng.nextDouble();
                g.fill(new Ellipse2D.Double(rng.nextDouble() * STAGE_W, rng.nextDouble() * 300, s, s));
            }
            g.setColor(new Color(0xFAF5D2));
            g.fill(new Ellipse2D.Double(370, 40, 60, 60));
            // A second disc, shifted 15 right and 8 up, covers most of the moon and leaves its
            // left edge as a crescent.
            g.setColor(new Color(0x0F0F32));
            g.fill(new Ellipse2D.Double(385, 32, 60, 60)); // crescent
            g.setColor(new Color(0x141428));
            Path2D hills = new Path2D.Double();
            // The hill outline starts and ends at the bottom corners, so the fill closes along the
            // canvas bottom edge.
            hills.moveTo(0, STAGE_H);
            hills.lineTo(0, 320);
            hills.quadTo(80, 280, 160, 315);
            hills.quadTo(260, 350, 340, 300);
            hills.quadTo(420, 270, STAGE_W, 310);
            hills.lineTo(STAGE_W, STAGE_H);
            hills.closePath();
            g.fill(hills);
        })));
        out.add(new Item<>("underwater", () -> backdrop("underwater", g -> {
            g.setPaint(new GradientPaint(0, 0, new Color(0x3CB4E6), 0, STAGE_H, new Color(0x0A3278)));
            g.fillRect(0, 0, STAGE_W, STAGE_H);
            // Seed 3 fixes the 30 bubble outlines, each 4 to 14 across, in the top 300 units.
            Random rng = new Random(3);
            g.setStroke(new BasicStroke(1.2f));
            for (int i = 0; i < 30; i++) {
                g.setColor(new Color(255, 255, 255, 90));
                double s = 4 + rng.nextDouble() * 10;
                g.draw(new Ellipse2D.Double(rng.nextDouble() * STAGE_W, rng.nextDouble() * 300, s, s));
            }
            g.setColor(new Color(0xE6D296));
            Path2D sand = new Path2D.Double();
            // The sand line dips and rises through the quarter, half and three-quarter widths and
            // closes along the bottom edge.
            sand.moveTo(0, STAGE_H);
            sand.lineTo(0, 325);
            sand.quadTo(STAGE_W * 0.25, 305, STAGE_W * 0.5, 328);
            sand.quadTo(STAGE_W * 0.75, 345, STAGE_W, 318);
            sand.lineTo(STAGE_W, STAGE_H);
            sand.closePath();
            g.fill(sand);
            g.setColor(new Color(0x289650));
            g.setStroke(new BasicStroke(5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            // Six strands at x 30, 115, 200, 285, 370 and 455 rise from y 335; i % 3 staggers
            // their tips at 245, 260 and 275.
            for (int i = 0; i < 6; i++) {
                double baseX = 30 + i * 85;
                Path2D weed = new Path2D.Double();
                weed.moveTo(baseX, 335);
                weed.curveTo(baseX - 15, 300, baseX + 15, 280, baseX - 5, 245 + (i % 3) * 15);
                g.draw(weed);
            }
        })));
        out.add(new Item<>("stripes", () -> backdrop("stripes", g -> {
            Color[] band = {
                    new Color(0xFFCDD2), new Color(0xFFECB3), new Color(0xC8E6C9),
                    new Color(0xBBDEFB), new Color(0xE1BEE7)
            };
            // i * 40 < 480 gives 12 stripes of 40 units; the five colors repeat, so stripe 11
            // takes band[1].
            for (int i = 0; i * 40 < STAGE_W; i++) {
                g.setColor(band[i % band.length]);
                g.fillRect(i * 40, 0, 40, STAGE_H);
            }
        })));
        return out;
    }

    // ---- Sounds ----

    private interface Wave {
        /** Sample value in [-1,1] at time t (seconds). */
        double at(double t);
    }

    private static SoundAsset synth(String name, double seconds, Wave wave) {
        // Calls wave once per sample in increasing t, which the stateful waves laser, jump and
        // drum rely on. The length truncates: jump's 0.25 s gives 5512 samples, 11024 bytes of
        // PCM.
        int samples = (int) (seconds * RATE);
        byte[] data = new byte[samples * 2];
        for (int i = 0; i < samples; i++) {
            double t = (double) i / RATE;
            // Clamping keeps sums such as the drum's noise plus thump, which can pass 1, from
            // overflowing when cast to short.
            double v = Math.max(-1, Math.min(1, wave.at(t)));
            // Fade in/out over ~4ms so no sound starts or ends with a click.
            double fade = Math.min(1, Math.min(i, samples - i) / 88.2);
            // The peak of 30000 stays inside the short range, below 32767.
            short s = (short) (v * fade * 30000);
            // Low byte first: little-endian, as WAV requires.
            data[i * 2] = (byte) s;
            data[i * 2 + 1] = (byte) (s >> 8);
        }
        return new SoundAsset(name, wav(data, RATE));
    }

    /** Wraps 16-bit mono PCM in a RIFF/WAVE header. */
    public static byte[] wav(byte[] pcm, int rate) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeStr(out, "RIFF");
        // The RIFF size counts everything after this field: the 36 remaining header bytes plus the
        // data.
        writeInt(out, 36 + pcm.length);
        writeStr(out, "WAVE");
        writeStr(out, "fmt ");
        // 16 is the size of the fmt chunk body that follows.
        writeInt(out, 16);
        writeShort(out, 1); // PCM
        writeShort(out, 1); // mono
        writeInt(out, rate);
        // Two bytes per mono 16-bit sample, so 44100 at RATE.
        writeInt(out, rate * 2); // byte rate
        writeShort(out, 2); // block align
        writeShort(out, 16); // bits per sample
        writeStr(out, "data");
        writeInt(out, pcm.length);
        out.write(pcm, 0, pcm.length);
        return out.toByteArray();
    }

    /**
     * Writes each char's low 8 bits; the chunk tags are ASCII, so nothing is lost.
     */
    private static void writeStr(ByteArrayOutputStream out, String s) {
        for (char c : s.toCharArray()) {
            out.write(c);
        }
    }

    /**
     * ByteArrayOutputStream.write keeps only the low 8 bits, so four shifted writes emit bytes 0
     * to 3, little-endian.
     */
    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v);
        out.write(v >> 8);
        out.write(v >> 16);
        out.write(v >> 24);
    }

    private static void writeShort(ByteArrayOutputStream out, int v) {
        out.write(v);
        out.write(v >> 8);
    }

    /**
     * A square wave of height 0.6, with phases where the sine is zero counted as positive.
     */
    private static double square(double phase) {
        return Math.sin(phase) >= 0 ? 0.6 : -0.6;
    }

    public static SoundAsset pop() {
        // The pitch term starts at 1050 Hz (900 + 150) and falls toward 150 within a few
        // hundredths of a second while e^(-35t) fades the sound; it is multiplied by t rather than
        // accumulated.
        return synth("pop", 0.12, t -> Math.sin(2 * Math.PI * (900 * Math.exp(-t * 30) + 150) * t)
                * Math.exp(-t * 35));
    }

    public static SoundAsset beep() {
        // A square wave scaled again by 0.6, so the tone peaks at 0.36.
        return synth("beep", 0.18, t -> square(2 * Math.PI * 880 * t) * 0.6);
    }

    public static SoundAsset boing() {
        // A 220 Hz base wobbled at 9 Hz by up to 140 Hz, the depth decaying as e^(-3t), plus a 4
        // Hz phase swing of 3 radians; the whole sound fades as e^(-5t).
        return synth("boing", 0.6, t -> Math.sin(
                2 * Math.PI * (220 + 140 * Math.sin(2 * Math.PI * 9 * t) * Math.exp(-t * 3)) * t
                        + 3 * Math.sin(2 * Math.PI * 4 * t)) * Math.exp(-t * 5));
    }

    public static SoundAsset laser() {
        // A one-element array so the lambda can update its running phase; a new array per call
        // means each laser sound starts at phase 0.
        double[] phase = {0};
        return synth("laser", 0.35, t -> {
            double freq = 1600 * Math.exp(-t * 7) + 200;
            // The phase advances by the current frequency each sample; that frequency starts at
            // 1800 Hz and sinks toward 200.
            phase[0] += 2 * Math.PI * freq / RATE;
            return square(phase[0]) * Math.exp(-t * 4);
        });
    }

    public static SoundAsset coin() {
        return synth("coin", 0.45, t -> {
            double freq = t < 0.08 ? 988 : 1319; // B5 then E6
            // Full level for the first 0.08 s, then exponential decay at rate 8; the peak
            // amplitude is 0.6 times 0.7, i.e. 0.42.
            double env = t < 0.08 ? 1 : Math.exp(-(t - 0.08) * 8);
            return square(2 * Math.PI * freq * t) * env * 0.7;
        });
    }

    public static SoundAsset jump() {
        double[] phase = {0};
        return synth("jump", 0.25, t -> {
            // The frequency is 250 + 24000·t²; it reaches the 1200 Hz cap near t = 0.199 s and
            // holds there.
            double freq = 250 + 2400 * t * t * 10;
            phase[0] += 2 * Math.PI * Math.min(freq, 1200) / RATE;
            // A linear envelope from 1 down toward 0 over the 0.25 s length.
            return square(phase[0]) * (1 - t / 0.25);
        });
    }

    public static SoundAsset drum() {
        // Seeded with 1 on each call, so every drum sound has identical noise.
        Random rng = new Random(1);
        return synth("drum", 0.35, t -> {
            // The noise fades fast, at rate 25, while the thump, pitched from 140 Hz down to 60,
            // decays at rate 9 and carries the tail.
            double noise = (rng.nextDouble() * 2 - 1) * Math.exp(-t * 25) * 0.6;
            double thump = Math.sin(2 * Math.PI * (60 + 80 * Math.exp(-t * 30)) * t) * Math.exp(-t * 9);
            return noise + thump;
        });
    }

    public static SoundAsset chord() {
        return synth("chord", 1.2, t -> {
            // Dividing the three sines by 3 keeps the sum within [-1, 1] before the e^(-2.5t)
            // decay.
            double v = (Math.sin(2 * Math.PI * 261.6 * t) + Math.sin(2 * Math.PI * 329.6 * t)
                    + Math.sin(2 * Math.PI * 392.00 * t)) / 3;
            return v * Math.exp(-t * 2.5);
        });
    }

    /** Every sound in the library; each call synthesizes a fresh copy. */
    public static List<Item<SoundAsset>> sounds() {
        // Eight entries; method references defer synthesis until make.get is called.
        List<Item<SoundAsset>> out = new ArrayList<>();
        out.add(new Item<>("pop", Library::pop));
        out.add(new Item<>("beep", Library::beep));
        out.add(new Item<>("boing", Library::boing));
        out.add(new Item<>("laser", Library::laser));
        out.add(new Item<>("coin", Library::coin));
        out.add(new Item<>("jump", Library::jump));
        out.add(new Item<>("drum", Library::drum));
        out.add(new Item<>("chord", Library::chord));
        return out;
    }

}
