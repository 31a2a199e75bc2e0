/*
 * Scales costume images down to fit a square box and keeps the results, keyed by source image and
 * box size, so repeated paints reuse them; draw centers a cached thumbnail in its box.
 */
package fentania.ui;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import fentania.model.Costume;

/** Small cache of scaled costume thumbnails. */
public final class Thumbs {
    private Thumbs() {}

    /**
     * Weak keys let an entry go once its source image is no longer referenced elsewhere; the inner
     * map holds one thumbnail per box size.
     */
    private static final Map<BufferedImage, Map<Integer, BufferedImage>> CACHE = new WeakHashMap<>();

    /**
     * Synchronized because the cache is shared static state. Aspect ratio is kept: a 200x100 image
     * at size 52 gets s = 0.26 and a 52x26 thumbnail, and each side is at least 1 px.
     */
    public static synchronized BufferedImage of(Costume c, int size) {
        if (c == null) return null;
        BufferedImage src = c.image;
        Map<Integer, BufferedImage> byKey = CACHE.computeIfAbsent(src, k -> new HashMap<>());
        BufferedImage t = byKey.get(size);
        if (t != null) return t;
        double s = Math.min(size / (double) src.getWidth(), size / (double) src.getHeight());
        int w = Math.max(1, (int) Math.round(src.getWidth() * s));
        int h = Math.max(1, (int) Math.round(src.getHeight() * s));
        t = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = t.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.drawImage(src, 0, 0, w, h, null);
        g.dispose();
        byKey.put(size, t);
        return t;
    }

    /** Draws the costume centered inside a size x size box at (ox,oy). */
    public static void draw(Graphics2D g, Costume c, int ox, int oy, int size) {
        // A null costume draws nothing. A 52x26 thumbnail in a 52 box is drawn 13 px below oy.
        BufferedImage t = of(c, size);
        if (t == null) return;
        g.drawImage(t, ox + (size - t.getWidth()) / 2, oy + (size - t.getHeight()) / 2, null);
    }
}
