package fentania.model;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A whole project: one stage, any number of sprites, shared pen layer. */
public class Project {
    public final Stage stage = new Stage();

    /** the project's original sprites, without clones */
    public final List<Sprite> sprites = new CopyOnWriteArrayList<>();

    /** everything on the stage, in z-order: sprites and their clones */
    public final List<Sprite> layers = new CopyOnWriteArrayList<>();
    public void addSprite(Sprite s) { sprites.add(s); layers.add(s); }
    public void removeSprite(Sprite s) {
        sprites.remove(s);
        layers.removeIf(l -> l == s || l.root() == s);
    }

    /** the transparent pen layer, at PEN_SCALE times the stage's resolution */
    public static final int PEN_SCALE = 2;
    public final BufferedImage penLayer =
        new BufferedImage(Stage.WIDTH * PEN_SCALE, Stage.HEIGHT * PEN_SCALE, BufferedImage.TYPE_INT_ARGB);

    public String title = "Untitled";

    /** version counter of the project's code */
    public volatile long codeVersion = 1;

    public void clearPen() {
        // hold the layer lock while clearing
        synchronized (penLayer) {
            Graphics2D g = penLayer.createGraphics();
            g.setComposite(AlphaComposite.Clear);
            g.fillRect(0, 0, penLayer.getWidth(), penLayer.getHeight());
            g.dispose();
        }
    }

    public Sprite findSprite(String name) {
        for (Sprite s : sprites) if (s.name.equals(name)) return s;
        return null;
    }

    public String uniqueSpriteName(String base) {
        String name = base;
        int i = 2;
        while (findSprite(name) != null || name.equals("Stage")) name = base + (i++);
        return name;
    }

    public void removeClones() {
        layers.removeIf(s -> s.isClone);
    }
}
