/*
 * Builds small Swing icons from Java2D drawing code. The factory `of` wraps a painting lambda in
 * an anonymous Icon that reports a fixed size. On every paint it prepares a private copy of the
 * Graphics, with anti-aliasing, pure strokes, the origin moved to the icon's corner and fading
 * when the component is disabled, and then hands that copy to the lambda. Each public method
 * supplies such a lambda. The flag and stop shapes scale from a 22-unit design grid by size / 22,
 * while the other glyphs place shapes at fixed pixel offsets or at offsets from size. Nothing is
 * cached, so each call creates a new Icon and each paint rebuilds its shapes.
 */
package fentania.ui;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.util.function.Consumer;

import javax.swing.Icon;

/**
 * Small vector icons drawn with Java2D, so they scale and stay crisp. Each method returns a Swing
 * Icon that can be used by buttons, labels, and list cells.
 */
public final class Icons {
    private Icons() {}

    /** Build an icon of the given pixel size by painting on an anti-aliased Graphics2D. */
    public static Icon of(int w, int h, Consumer<Graphics2D> painter) {
        // w and h are used only by getIconWidth and getIconHeight; no clip is set, so anything the
        // painter draws beyond them still reaches the target Graphics.
        return new Icon() {
            @Override public void paintIcon(Component c, Graphics g, int x, int y) {
                // Works on a copy so the hints, translation, composite and any stroke or color the
                // painter sets do not leak into the caller's Graphics; the copy is released after
                // the painter returns.
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL,
                        RenderingHints.VALUE_STROKE_PURE);
                // After translating, painters draw with (0, 0) at the icon's top-left corner
                // instead of at (x, y).
                g2.translate(x, y);
                // c may be null when an icon is painted without a component, and then it is drawn
                // at full opacity; a disabled component gets 35% opacity over everything the
                // painter draws.
                if (c != null && !c.isEnabled())
                    g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.35f));
                painter.accept(g2);
                g2.dispose();
            }
            @Override public int getIconWidth() { return w; }
            @Override public int getIconHeight() { return h; }
        };
    }

    /** A classic Scratch green-flag path, in a 22x22 logical pixel space scaled to {@code s}. */
    public static Path2D flagShape(double s) {
        // The path starts at the pole top (4, 3), bows the upper edge with a Bézier out to (20,
        // 3), drops to (20, 13) and returns with a second curve to (4, 13); multiplying by s, e.g.
        // s = 2 for a 44-pixel icon, maps the 22-unit grid onto the pixel size.
        Path2D p = new Path2D.Double();
        p.moveTo(4 * s, 3 * s);
        p.curveTo(9 * s, 0, 13 * s, 6 * s, 20 * s, 3 * s);
        p.lineTo(20 * s, 13 * s);
        p.curveTo(13 * s, 16 * s, 9 * s, 10 * s, 4 * s, 13 * s);
        p.closePath();
        return p;
    }

    /** Green flag; with a highlight backdrop when {@code lit}. */
    public static Icon flag(int size, boolean lit) {
        // For size 22, s is 1; for size 33, s is 1.5, so the pole runs from (6, 4.5) to (6, 30)
        // and both strokes widen in proportion.
        double s = size / 22.0;
        return of(size, size, g -> {
            // The translucent backdrop is filled first so everything after it paints on top.
            if (lit) {
                g.setColor(new Color(0x30, 0x9f, 0xd8, 90));
                g.fill(new RoundRectangle2D.Double(0, 0, size, size, 6, 6));
            }
            g.setColor(new Color(0x458c2a));
            g.setStroke(new BasicStroke((float) (2.2 * s), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            // The pole is drawn before the cloth so the flag's fill and outline lie over its upper
            // end.
            g.draw(new Line2D.Double(4 * s, 3 * s, 4 * s, 20 * s));
            Path2D p = flagShape(s);
            g.setColor(new Color(0x4cbf56));
            // The same path is filled and then stroked so the darker outline sits over the fill's
            // edge.
            g.fill(p);
            g.setColor(new Color(0x2e8b36));
            g.setStroke(new BasicStroke((float) (1.4 * s), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.draw(p);
        });
    }

    /** 8-pointed red stop sign. */
    public static Icon stop(int size) {
        double s = size / 22.0;
        return of(size, size, g -> {
            Path2D p = new Path2D.Double();
            // Radius 9.5 around (11, 11) leaves 1.5 units of margin on each side, enough for half
            // of the 1.4-unit outline.
            double r = 9.5 * s, cx = 11 * s, cy = 11 * s;
            for (int i = 0; i < 8; i++) {
                // Starting at π/8 and stepping π/4 places the vertices at 22.5°, 67.5° and so on,
                // between the axes, so the octagon has flat edges at its top, bottom, left and
                // right.
                double ang = Math.PI / 8 + i * Math.PI / 4;
                double x = cx + r * Math.cos(ang), y = cy + r * Math.sin(ang);
                if (i == 0) p.moveTo(x, y); else p.lineTo(x, y);
            }
            p.closePath();
            g.setColor(new Color(0xec5959));
            g.fill(p);
            g.setColor(new Color(0xb83a3a));
            g.setStroke(new BasicStroke((float) (1.4 * s)));
            g.draw(p);
        });
    }

    /** Four corner brackets. */
    public static Icon fullscreen(int size) {
        return of(size, size, g -> {
            g.setColor(Theme.TEXT);
            g.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            // p is the inset of the near corner, e the far-corner coordinate and L the arm length.
            // At size 20, e is 16, so the first bracket runs (3, 8) → (3, 3) → (8, 3) and the last
            // runs (11, 16) → (16, 16) → (16, 11). The arms stay 5 pixels long whatever the size.
            int p = 3, e = size - 4, L = 5;
            g.drawPolyline(new int[]{p, p, p + L}, new int[]{p + L, p, p}, 3);
            g.drawPolyline(new int[]{e - L, e, e}, new int[]{p, p, p + L}, 3);
            g.drawPolyline(new int[]{p, p, p + L}, new int[]{e - L, e, e}, 3);
            g.drawPolyline(new int[]{e - L, e, e}, new int[]{e, e, e - L}, 3);
        });
    }

    /** Small/large stage glyph. */
    public static Icon smallStage(int size, boolean small) {
        return of(size, size, g -> {
            g.setColor(Theme.TEXT);
            g.setStroke(new BasicStroke(1.5f));
            // Both rectangles use fixed pixel coordinates, so only the reported icon size follows
            // size; the large frame spans x 2 to 17 and y 4 to 15.
            if (small) {
                g.draw(new Rectangle2D.Double(5, 7, 9, 7));
            } else {
                g.draw(new Rectangle2D.Double(2, 4, 15, 11));
            }
        });
    }

    /** A library person icon. */
    public static Icon library(int size) {
        return of(size, size, g -> {
            g.setColor(new Color(0x5a7a9a));
            // The 8-pixel head is centred horizontally with its top at y 2; the body below is two
            // quadratic curves meeting at (size / 2, 11), 14 pixels wide and ending 2 pixels above
            // the bottom edge.
            g.fill(new Ellipse2D.Double(size / 2.0 - 4, 2, 8, 8));
            Path2D body = new Path2D.Double();
            body.moveTo(size / 2.0 - 7, size - 2);
            body.quadTo(size / 2.0 - 7, 10, size / 2.0, 11);
            body.quadTo(size / 2.0 + 7, 10, size / 2.0 + 7, size - 2);
            body.closePath();
            g.fill(body);
        });
    }

    /** A paintbrush. */
    public static Icon brush(int size) {
        return of(size, size, g -> {
            g.setStroke(new BasicStroke(3f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.setColor(new Color(0x8b5a2b));
            // The handle runs from the upper right to the lower left; the tip is filled afterwards
            // so it covers the handle's lower end at (9, size - 9).
            g.draw(new Line2D.Double(size - 4, 3, 9, size - 9));
            g.setColor(new Color(0xe04a8a));
            g.fill(new Ellipse2D.Double(2, size - 11, 9, 9));
        });
    }

    /** Upload arrow over a tray. */
    public static Icon upload(int size) {
        return of(size, size, g -> {
            g.setColor(new Color(0xe8b840));
            // A darker rounded tray is filled first, then a lighter one 3 pixels lower over it,
            // leaving a darker strip along the top.
            g.fill(new RoundRectangle2D.Double(1, 5, size - 2, size - 7, 3, 3));
            g.setColor(new Color(0xf5d060));
            g.fill(new RoundRectangle2D.Double(1, 8, size - 2, size - 10, 3, 3));
            g.setColor(new Color(0x606060));
            g.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            // The shaft rises from 5 pixels above the bottom to y 11, where the chevron's tip
            // sits, and the chevron's arms end 3 pixels to each side at y 14.
            g.draw(new Line2D.Double(size / 2.0, size - 5, size / 2.0, 11));
            g.drawPolyline(new int[]{size / 2 - 3, size / 2, size / 2 + 3}, new int[]{14, 11, 14}, 3);
        });
    }

    /** Play triangle. */
    public static Icon play(int size) {
        return of(size, size, g -> {
            Path2D p = new Path2D.Double();
            p.moveTo(4, 2);
            // The tip touches the vertical middle 3 pixels from the right edge, and the base is a
            // vertical edge at x 4.
            p.lineTo(size - 3, size / 2.0);
            p.lineTo(4, size - 2);
            p.closePath();
            g.setColor(new Color(0x4ca04c));
            g.fill(p);
        });
    }

    /** Filled square stop glyph. */
    public static Icon square(int size) {
        return of(size, size, g -> {
            g.setColor(new Color(0x606060));
            // Inset by 3 on every side, e.g. a 16-pixel icon gets a 10-pixel square.
            g.fill(new Rectangle2D.Double(3, 3, size - 6, size - 6));
        });
    }

    /** Small colored dot. */
    public static Icon dot(Color c, int size) {
        return of(size, size, g -> {
            g.setColor(c);
            // One pixel is left on every side, so for size 10 the dot is 8 pixels wide.
            g.fill(new Ellipse2D.Double(1, 1, size - 2, size - 2));
        });
    }

    /** Speaker with waves. */
    public static Icon speaker(int size) {
        return of(size, size, g -> {
            g.setColor(new Color(0x9a50c0));
            Path2D body = new Path2D.Double();
            // x positions are fixed while y positions are fractions of size, so the cone widens
            // from the 0.38–0.62 band of the box to 0.15–0.85 at x 11.
            body.moveTo(2, size * 0.38);
            body.lineTo(6, size * 0.38);
            body.lineTo(11, size * 0.15);
            body.lineTo(11, size * 0.85);
            body.lineTo(6, size * 0.62);
            body.lineTo(2, size * 0.62);
            body.closePath();
            g.fill(body);
            g.setStroke(new BasicStroke(1.8f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            // An arc from -60° spanning 120° is the right-hand part of its ellipse, so each wave
            // bulges right of the cone; the second, larger ellipse gives the outer wave, which
            // reaches x 19.
            g.draw(new Arc2D.Double(8, size * 0.3, 7, size * 0.4, -60, 120, Arc2D.OPEN));
            g.draw(new Arc2D.Double(8, size * 0.15, 11, size * 0.7, -60, 120, Arc2D.OPEN));
        });
    }
}
