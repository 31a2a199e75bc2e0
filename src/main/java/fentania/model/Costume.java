package fentania.model;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * One costume: an image plus a rotation center (the local-space point that sits on the sprite's
 * stage position) and a resolution in image pixels per stage unit.
 */
public class Costume {
    public String name;
    public volatile BufferedImage image;   // ARGB
    public volatile double cx, cy;         // local-space rotation center, in image pixels
    public volatile int resolution;        // image pixels per scratch unit (>= 1)

    /** effect cache: the last rendered image, the source it was built from and its effect values */
    private BufferedImage fxImage, fxSource;
    private double fxColor = Double.NaN, fxBright = Double.NaN;

    public Costume(String name, BufferedImage image, double cx, double cy, int resolution) {
        this.name = name;
        this.image = toArgb(image);
        this.cx = cx;
        this.cy = cy;
        this.resolution = Math.max(1, resolution);
    }

    /** costume whose rotation center is the image centre, at resolution 1 */
    public Costume(String name, BufferedImage image) {
        this(name, image, image.getWidth() / 2.0, image.getHeight() / 2.0, 1);
    }

    public Costume copy() {
        return new Costume(name, copyImage(image), cx, cy, resolution);
    }

    /** replace the image and set a new rotation center */
    public void setImage(BufferedImage nextImage, double nextCX, double nextCY) {
        image = toArgb(nextImage);
        cx = nextCX;
        cy = nextCY;
        synchronized (this) { fxImage = null; }   // drop the effect cache
    }

    /** the costume's size in stage units (scratch units) */
    public double stageWidth()  { return (double) image.getWidth() / resolution; }
    public double stageHeight() { return (double) image.getHeight() / resolution; }

    /**
     * The current image with the color and brightness effects applied; the stored image is
     * never touched. No effects set means the stored image as-is. The result is cached and
     * rebuilt only when either effect value changes or the image itself is replaced.
     */
    public synchronized BufferedImage withEffects(double color, double brightness) {
        BufferedImage src = image;
        if (color == 0 && brightness == 0) return src;
        if (fxImage != null && fxSource == src && fxColor == color && fxBright == brightness)
            return fxImage;

        int w = src.getWidth(), h = src.getHeight();
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        int[] px = src.getRGB(0, 0, w, h, null, 0, w);

        float hue = (float) (((color % 200) + 200) % 200 / 200.0);      // fraction of the wheel
        float bright = (float) Math.max(-100, Math.min(100, brightness)) / 100f;

        float[] hsb = new float[3];
        for (int i = 0; i < px.length; i++) {
            int p = px[i];
            int a = p >>> 24;
            if (a == 0) continue;
            Color.RGBtoHSB((p >> 16) & 0xff, (p >> 8) & 0xff, p & 0xff, hsb);
            float h2 = hsb[0], s2 = hsb[1], b2 = hsb[2];
            if (hue != 0) {
                if (b2 < 0.11f) b2 = 0.11f;         // brightness floor before rotating
                if (s2 < 0.09f) s2 = 0.09f;         // saturation floor before rotating
                h2 = (h2 + hue) % 1f;
            }
            int rgb = Color.HSBtoRGB(h2, s2, b2);
            // brightness: an additive offset on each channel, clamped
            if (bright != 0) {
                int delta = Math.round(bright * 255);
                rgb = (clamp(((rgb >> 16) & 0xff) + delta) << 16)
                    | (clamp(((rgb >> 8) & 0xff) + delta) << 8)
                    | clamp((rgb & 0xff) + delta);
            }
            px[i] = (a << 24) | (rgb & 0xffffff);       // alpha rides along untouched
        }
        out.setRGB(0, 0, w, h, px, 0, w);
        fxImage = out; fxSource = src; fxColor = color; fxBright = brightness;
        return out;
    }

    private static int clamp(int v) { return v < 0 ? 0 : (v > 255 ? 255 : v); }

    /** ensure the image is in ARGB so pixel tests are cheap and consistent */
    public static BufferedImage toArgb(BufferedImage src) {
        if (src.getType() == BufferedImage.TYPE_INT_ARGB) return src;
        return copyImage(src);
    }

    public static BufferedImage copyImage(BufferedImage src) {
        BufferedImage out = new BufferedImage(Math.max(1, src.getWidth()), Math.max(1, src.getHeight()),
            BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.drawImage(src, 0, 0, null);
        g.dispose();
        return out;
    }

    @Override
    public String toString() { return name; }
}
