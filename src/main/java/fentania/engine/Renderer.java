/*
 * Maps sprite coordinates onto a fixed 480x360 pixel stage with affine transforms, paints the
 * stage in layers, and answers collision queries using the same transforms. transform and
 * stageTransform build the costume-to-stage mapping. render, drawSprite, drawImage and drawBubble
 * use that mapping to paint. hitTest, touching and touchingColor invert it, so each stage pixel is
 * mapped back to a costume pixel and its alpha is tested. bounds gives the axis-aligned stage box
 * of a transformed costume, which is used to place bubbles, detect edges and limit pixel scans.
 * touchingColor paints its own offscreen copy of the stage and relies on render leaving out the
 * sprite passed as selected.
 */
package fentania.engine;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import fentania.model.Costume;
import fentania.model.Project;
import fentania.model.Sprite;
import fentania.model.Stage;
import fentania.model.Target;

/** Draws the stage and sprites with Java2D and does pixel-accurate
 * collision detection. */
public final class Renderer {
    /**
     * Private constructor: the class is used only through its static members.
     */
    private Renderer() {}

    /**
     * wrap measures text with this font's metrics, so how many words fit in the 150-pixel line
     * width depends on this size.
     */
    public static final Font BUBBLE_FONT = new Font(Font.SANS_SERIF, Font.BOLD, 12);

    /** Affine transform that maps a costume image onto the stage for this
     * sprite, honouring position, direction, size and rotation style. */
    public static AffineTransform transform(Sprite s, Costume c) {
        // AffineTransform applies these steps to a point in reverse order. A costume pixel is
        // first shifted so its rotation centre is at the origin, then scaled, then rotated or
        // mirrored, then moved onto the stage. Example: size 100, resolution 2, x=10, y=20 gives
        // scale 0.5, and the costume centre lands on pixel (250,160).
        AffineTransform t = new AffineTransform();
        // Stage centre: Scratch (0,0) -> pixel (240,180), y flipped
        t.translate(240.0 + s.x, 180.0 - s.y);
        String style = s.rotationStyle;
        // Only "all around" rotates. Direction 90 gives zero rotation, so a costume drawn facing
        // right stays as it is. Every other style keeps the image upright.
        if ("all around".equals(style)) {
            t.rotate(Math.toRadians(s.direction - 90));
        } else if ("left-right".equals(style) && s.direction < 0) {
            // "left-right" never rotates. It mirrors horizontally only when the direction is
            // negative.
            t.scale(-1, 1);
        }
        // Resolution divides the size. A costume with resolution 2 at size 100 shows at half its
        // pixel dimensions, and at size 200 it shows at its pixel dimensions.
        double scale = s.size / 100.0 / c.resolution;
        t.scale(scale, scale);
        t.translate(-c.cx, -c.cy);
        return t;
    }

    /** Transform for the stage backdrop (centred, scaled by the costume resolution). */
    public static AffineTransform stageTransform(Costume c) {
        // Same pipeline as transform, but without position, rotation or size, so the backdrop's
        // centre always lands on pixel (240,180).
        AffineTransform t = new AffineTransform();
        t.translate(240.0, 180.0);
        t.scale(1.0 / c.resolution, 1.0 / c.resolution);
        t.translate(-c.cx, -c.cy);
        return t;
    }

    /**
     * Returns null when the sprite has no costume, and callers check for this. The box covers the
     * whole image rectangle, transparent margins included. For a rotated sprite it is the box
     * around the four rotated corners.
     */
    public static Rectangle2D bounds(Sprite s) {
        Costume c = s.costume();
        if (c == null) return null;
        BufferedImage img = c.image;
        AffineTransform t = transform(s, c);
        return t.createTransformedShape(new Rectangle2D.Double(0, 0, img.getWidth(), img.getHeight()))
                .getBounds2D();
    }

    public static void setQuality(Graphics2D g) {
        // Bilinear interpolation smooths scaled and rotated costumes, and pure stroke control
        // keeps bubble outlines at their exact geometry.
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
    }

    /** Render backdrop, pen trails, sprites (bottom layer first) and
     * optionally the speech bubbles. */
    public static void render(Graphics2D g, Project pr, Sprite selected, boolean withBubbles) {
        setQuality(g);
        g.setColor(Color.WHITE);
        // The white fill first gives a known colour under transparent backdrop areas. This matters
        // for the offscreen image in touchingColor, which has no alpha.
        g.fillRect(0, 0, Stage.WIDTH, Stage.HEIGHT);

        Costume sc = pr.stage.costume();
        if (sc != null) drawImage(g, pr.stage, sc, stageTransform(sc));

        // Holding the pen layer's monitor stops any code that also synchronizes on it from
        // changing the image while it is copied.
        synchronized (pr.penLayer) {
            g.drawImage(pr.penLayer, 0, 0, Stage.WIDTH, Stage.HEIGHT, null);
        }

        // Layers are painted in list order, so later sprites cover earlier ones. The selected
        // sprite is skipped; touchingColor uses this to leave out the sprite being tested.
        for (Sprite s : pr.layers) {
            if (s == selected || !s.visible) continue;
            drawSprite(g, s);
        }
        if (withBubbles) {
            // Bubbles are drawn in a second pass so that every bubble sits above every sprite.
            for (Sprite s : pr.layers) {
                if (!s.visible || s.bubbleText == null || s.bubbleText.isEmpty()) continue;
                drawBubble(g, s);
            }
        }
    }

    public static void drawSprite(Graphics2D g, Sprite s) {
        Costume c = s.costume();
        if (c == null) return;
        drawImage(g, s, c, transform(s, c));
    }

    private static void drawImage(Graphics2D g, Target t, Costume c, AffineTransform tr) {
        // The ghost value is clamped to 0..100. At 100 nothing is drawn. Ghost 25 draws at alpha
        // 0.75.
        double ghost = Math.max(0, Math.min(100, t.ghostEffect));
        if (ghost >= 100) return;
        // The costume applies the colour and brightness effects and supplies the image that is
        // actually painted.
        BufferedImage img = c.withEffects(t.colorEffect, t.brightnessEffect);
        Composite old = g.getComposite();
        if (ghost > 0) {
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float) (1.0 - ghost / 100.0)));
        }
        g.drawImage(img, tr, null);
        // The old composite is restored so the ghost alpha does not carry over to later drawing on
        // the same Graphics.
        g.setComposite(old);
    }

    public static void drawBubble(Graphics2D g, Sprite s) {
        // The bubble is placed relative to the sprite's bounding box, and a sprite without a
        // costume gets no bubble.
        Rectangle2D b = bounds(s);
        if (b == null) return;
        String text = s.bubbleText;
        g.setFont(BUBBLE_FONT);
        FontMetrics fm = g.getFontMetrics();

        List<String> lines = wrap(text, fm, 150);
        int tw = 0;
        for (String l : lines) tw = Math.max(tw, fm.stringWidth(l));
        double padX = 8, padY = 8;
        // The minimum width of 40 keeps short texts wide enough for the tail, which sits 22 px in
        // from one side. Height is the number of lines times the line height, plus 16 of padding,
        // minus 2.
        double w = Math.max(40, tw + padX * 2);
        double h = lines.size() * fm.getHeight() + padY * 2 - 2;

        // place right of the sprite, flip to left side if it does not fit
        boolean flip = false;
        // The bubble starts 6 px inside the sprite box's right edge. Example with w 100: maxX 300
        // gives bx 294, which fits. maxX 420 gives bx 414, and 514 > 480, so the bubble moves left
        // of the box to minX - 94.
        double bx = b.getMaxX() - 6;
        if (bx + w > Stage.WIDTH) {
            bx = b.getMinX() - w + 6;
            flip = true;
        }
        // The bubble is clamped 2 px inside the stage sides. Vertically it sits 14 px above the
        // box top but never lower than 360 - h - 16, so the tail below it stays on the stage. A
        // bubble wider than 476 px ends up at x 2.
        double cx = Math.max(2, Math.min(Stage.WIDTH - w - 2, bx));
        double cy = Math.max(2, Math.min(Stage.HEIGHT - h - 16, b.getMinY() - h - 14));

        g.setStroke(new BasicStroke(2.5f));
        RoundRectangle2D.Double cloud = new RoundRectangle2D.Double(cx, cy, w, h, 18, 18);

        // tail pointing at the sprite
        Path2D tail = new Path2D.Double();
        // The tail anchor is 22 px in from the side of the bubble nearest the sprite.
        double tx = flip ? cx + w - 22 : cx + 22;
        if (!s.bubbleThink) {
            // speak: small triangle at the bottom of a rounded rect
            tail.moveTo(tx - 7, cy + h - 1);
            // The tip leans toward the sprite: to the right of the anchor when the bubble is
            // flipped to the sprite's left, and to the left otherwise.
            tail.lineTo(flip ? tx + 10 : tx - 12, cy + h + 13);
            tail.lineTo(tx + 7, cy + h - 1);
        }

        // fill, then outline the whole shape so tail and bubble join seamlessly
        g.setColor(Color.WHITE);
        // The bubble is filled and outlined first, then the tail is painted over it, so the tail's
        // outline crosses the bubble's bottom border.
        g.fill(cloud);
        g.setColor(new Color(160, 160, 160));
        g.draw(cloud);
        if (!s.bubbleThink) {
            g.setColor(Color.WHITE);
            g.fill(tail);
            g.setColor(new Color(160, 160, 160));
            g.draw(tail);
            // erase the outline where the tail overlaps the bubble's border
            g.setColor(Color.WHITE);
            // This 13x3 white strip covers the bubble border between the tail's base points at
            // tx-7 and tx+7, so the tail opens into the bubble.
            g.fillRect((int) (tx - 6), (int) (cy + h - 4), 13, 3);
        } else {
            // think: chain of little circles
            double[][] circles = { {flip ? 8 : -8, 6, 9}, {flip ? 14 : -14, 15, 6} };
            for (double[] c : circles) {
                Ellipse2D.Double el = new Ellipse2D.Double(tx + c[0] - c[2] / 2,
                        cy + h + c[1] - c[2] / 2, c[2], c[2]);
                g.setColor(Color.WHITE);
                g.fill(el);
                g.setColor(new Color(160, 160, 160));
                g.draw(el);
            }
        }

        g.setColor(new Color(60, 60, 60));
        // The first baseline sits one ascent below the top padding. Each line is centred inside
        // the bubble's width w, not the text width tw.
        double ty = cy + padY + fm.getAscent() - 1;
        for (String l : lines) {
            g.drawString(l, (float) (cx + (w - fm.stringWidth(l)) / 2), (float) ty);
            ty += fm.getHeight();
        }
    }

    /**
     * Greedy word wrap. Text is split on newlines first, and limit -1 keeps trailing empty
     * paragraphs as blank lines. Each paragraph is then filled word by word up to maxWidth.
     */
    static List<String> wrap(String text, FontMetrics fm, int maxWidth) {
        List<String> out = new ArrayList<>();
        for (String paragraph : text.split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ")) {
                String candidate = line.length() == 0 ? word : line + " " + word;
                // A new line is started only when the current line already holds text; either
                // way a word that alone is too wide is hard-broken below.
                if (fm.stringWidth(candidate) > maxWidth && line.length() != 0) {
                    out.add(line.toString());
                    line.setLength(0);
                    line.append(word);
                } else {
                    line.setLength(0);
                    line.append(candidate);
                }
                // hard-break a single word that is too long
                while (fm.stringWidth(line.toString()) > maxWidth && line.length() > 1) {
                    int cut = line.length() - 1;
                    while (cut > 1 && fm.stringWidth(line.substring(0, cut)) > maxWidth) cut--;
                    out.add(line.substring(0, cut));
                    line.delete(0, cut);
                }
            }
            // The remainder of each paragraph is always emitted, so an empty paragraph becomes an
            // empty line.
            out.add(line.toString());
        }
        // Output is capped at 12 lines, and the twelfth line gets an ellipsis appended to show the
        // text was cut.
        if (out.size() > 12) {
            out = new ArrayList<>(out.subList(0, 12));
            out.set(11, out.get(11) + "\u2026");
        }
        return out;
    }

    // -------- collision --------

    private static final int ALPHA_THRESHOLD = 30;

    /**
     * The stage point goes through the inverse of transform into costume pixel space. The result
     * is true only if that pixel's alpha is above ALPHA_THRESHOLD. A transform that cannot be
     * inverted, such as one built at size 0, yields false.
     */
    public static boolean hitTest(Sprite s, double px, double py) {
        if (!s.visible) return false;
        Costume c = s.costume();
        if (c == null) return false;
        try {
            AffineTransform t = transform(s, c);
            Point2D p = t.inverseTransform(new Point2D.Double(px, py), null);
            return opaque(c.image, p.getX(), p.getY());
        } catch (NoninvertibleTransformException e) {
            return false;
        }
    }

    private static boolean opaque(BufferedImage img, double x, double y) {
        // Math.floor is used rather than a cast so that -0.5 maps to -1 and is rejected, instead
        // of truncating to column 0.
        int ix = (int) Math.floor(x), iy = (int) Math.floor(y);
        if (ix < 0 || iy < 0 || ix >= img.getWidth() || iy >= img.getHeight()) return false;
        // The unsigned shift isolates the alpha byte as 0..255.
        return (img.getRGB(ix, iy) >>> 24) > ALPHA_THRESHOLD;
    }

    /**
     * Cheap checks come first: the two bounding boxes must overlap, and the overlap must lie on
     * the stage. Then every stage pixel in the overlap is sampled at its centre. The sprites touch
     * only where both costumes are opaque there, so overlaps off the stage never count.
     */
    public static boolean touching(Sprite s, Sprite other) {
        if (!s.visible || !other.visible || s == other) return false;
        Costume cs = s.costume(), co = other.costume();
        if (cs == null || co == null) return false;
        Rectangle2D bs = bounds(s), bo = bounds(other);
        Rectangle2D common = bs.createIntersection(bo);
        if (common.isEmpty()) return false;
        common = common.createIntersection(new Rectangle2D.Double(0, 0, Stage.WIDTH, Stage.HEIGHT));
        if (common.isEmpty()) return false;
        try {
            // Both inverses are computed once, outside the pixel loops.
            AffineTransform ts = transform(s, cs).createInverse();
            AffineTransform to = transform(other, co).createInverse();
            BufferedImage is = cs.image, io = co.image;
            Point2D.Double stagePoint = new Point2D.Double();
            Point2D.Double ownPoint = new Point2D.Double(), otherPoint = new Point2D.Double();
            // Floor and ceil widen a fractional overlap to the whole pixels it covers. Example:
            // minY 10.3 and maxY 12.1 scan rows 10, 11 and 12.
            for (int py = (int) Math.floor(common.getMinY()); py < Math.ceil(common.getMaxY()); py++) {
                for (int px = (int) Math.floor(common.getMinX()); px < Math.ceil(common.getMaxX()); px++) {
                    stagePoint.setLocation(px + 0.5, py + 0.5);
                    ts.transform(stagePoint, ownPoint);
                    // The other costume is tested only where this one is opaque. The method
                    // returns at the first shared pixel.
                    if (opaque(is, ownPoint.x, ownPoint.y)) {
                        to.transform(stagePoint, otherPoint);
                        if (opaque(io, otherPoint.x, otherPoint.y)) return true;
                    }
                }
            }
        } catch (NoninvertibleTransformException e) {
            return false;
        }
        return false;
    }

    public static boolean touchingEdge(Sprite s) {
        Rectangle2D b = bounds(s);
        if (b == null) return false;
        // This is based on the full image box, so transparent margins count. A sprite with no
        // costume gives null bounds and returns false.
        return b.getMinX() < 0 || b.getMinY() < 0
                || b.getMaxX() > Stage.WIDTH || b.getMaxY() > Stage.HEIGHT;
    }

    /** "touching color": the sprite's opaque pixels overlap a stage pixel of
     * (almost) the given color. */
    public static boolean touchingColor(Project pr, Sprite s, Color c) {
        Costume cs = s.costume();
        if (cs == null || !s.visible) return false;
        // bounds is not null here because the costume was checked first. The scan is limited to
        // the on-stage part of the sprite's box.
        Rectangle2D bs = bounds(s).createIntersection(new Rectangle2D.Double(0, 0, Stage.WIDTH, Stage.HEIGHT));
        if (bs.isEmpty()) return false;
        // render the stage (no bubbles, no sprite)
        BufferedImage img = new BufferedImage(Stage.WIDTH, Stage.HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        render(g, pr, s, false);
        g.dispose();
        int r = c.getRed(), gr = c.getGreen(), b = c.getBlue();
        // Every channel must differ by less than 16. Target (255,0,0) matches (241,15,0) but not
        // (239,0,0).
        int tol = 16;
        for (int y = (int) bs.getMinY(); y < Math.ceil(bs.getMaxY()) && y < Stage.HEIGHT; y++) {
            for (int x = (int) bs.getMinX(); x < Math.ceil(bs.getMaxX()) && x < Stage.WIDTH; x++) {
                // Only stage pixels covered by an opaque part of the sprite are compared.
                if (!hitTest(s, x + 0.5, y + 0.5)) continue;
                int p = img.getRGB(x, y);
                int pr2 = (p >> 16) & 0xff, pg = (p >> 8) & 0xff, pb = p & 0xff;
                if (Math.abs(pr2 - r) < tol && Math.abs(pg - gr) < tol && Math.abs(pb - b) < tol) {
                    return true;
                }
            }
        }
        return false;
    }
}
