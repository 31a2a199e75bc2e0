/*
 * Shows the open project's sprites as clickable tiles in a wrapping, vertically scrolling grid,
 * with a separate tile for the stage fixed at the left. Pressing any tile selects its target
 * through the shared context. Right-clicking a sprite tile also opens a menu; its actions, like
 * the header buttons for adding sprites, go to the Actions callbacks. The pane registers as a
 * context listener: project and asset changes rebuild the grid from the project's sprite list,
 * while selection changes and a half-second timer only repaint, so thumbnails and names follow
 * edits without replacing tiles.
 */
package fentania.ui;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.RoundRectangle2D;

import fentania.model.Costume;
import fentania.model.Sprite;
import fentania.model.Target;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/** Bottom pane: a scrollable grid of all sprite tiles with the Stage tile pinned first. */
public class SpritePane extends JPanel implements AppContext.Listener {

    /** Callbacks back to the frame for the actions that need dialogs / global state. */
    public interface Actions {
        void newSpriteFromLibrary();
        void paintNewSprite();
        void uploadSprite();
        void duplicate(Sprite s);
        void delete(Sprite s);
        void exportSprite(Sprite s);
    }

    private final AppContext ctx;
    private final Actions actions;
    /**
     * Tiles are left-aligned with 6 px gaps; the scroll pane below allows only vertical scrolling.
     */
    private final JPanel grid = new JPanel(new WrapLayout(FlowLayout.LEFT, 6, 6));
    /**
     * The stage tile is created once and kept across rebuilds; it looks up the project's stage on
     * each paint, so it never needs replacing.
     */
    private final StageTile stageTile = new StageTile();

    public SpritePane(AppContext ctx, Actions actions) {
        super(new BorderLayout());
        this.ctx = ctx;
        this.actions = actions;
        // From here on this pane receives projectChanged, selectionChanged and assetsChanged from
        // the context.
        ctx.addListener(this);
        setBackground(Theme.PANEL);
        setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Theme.BORDER));

        // header
        JPanel header = new JPanel();
        header.setLayout(new BoxLayout(header, BoxLayout.X_AXIS));
        header.setBackground(Theme.PANEL_DARK);
        header.setBorder(Theme.pad(4, 8, 4, 6));
        JLabel title = new JLabel("Sprites");
        title.setFont(Theme.UI_TITLE);
        title.setForeground(Theme.TEXT);
        header.add(title);
        header.add(Box.createHorizontalGlue());
        JLabel add = new JLabel("New sprite:  ");
        add.setFont(Theme.UI);
        add.setForeground(Theme.TEXT);
        header.add(add);
        JButton lib = Theme.iconButton(Icons.library(20), "Choose sprite from library");
        lib.addActionListener(e -> actions.newSpriteFromLibrary());
        JButton paint = Theme.iconButton(Icons.brush(20), "Paint new sprite");
        paint.addActionListener(e -> actions.paintNewSprite());
        JButton upload = Theme.iconButton(Icons.upload(20), "Upload sprite from file (image or .jsprite)");
        upload.addActionListener(e -> actions.uploadSprite());
        header.add(lib);
        header.add(paint);
        header.add(upload);
        add(header, BorderLayout.NORTH);

        JPanel left = new JPanel(new BorderLayout());
        left.setBackground(Theme.PANEL);
        left.setBorder(BorderFactory.createMatteBorder(0, 0, 0, 1, Theme.BORDER));
        left.add(stageTile, BorderLayout.NORTH);
        add(left, BorderLayout.WEST);

        grid.setBackground(Color.WHITE);
        JScrollPane sp = new JScrollPane(grid, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        sp.setBorder(BorderFactory.createEmptyBorder());
        sp.getVerticalScrollBar().setUnitIncrement(16);
        add(sp, BorderLayout.CENTER);

        // re-paint tiles periodically
        new Timer(500, e -> repaintTiles()).start();
    }

    /**
     * Called every 500 ms by the timer started in the constructor, and on selection change;
     * skipped while the pane is not on screen. It only repaints, so tiles show renamed sprites or
     * new costumes, but the set of tiles stays as last built.
     */
    private void repaintTiles() {
        if (!isShowing()) return;
        grid.repaint();
        stageTile.repaint();
    }

    /**
     * Discards every sprite tile and creates one per sprite, in the project's list order; with no
     * project the grid is left empty. revalidate makes the layout recompute rows for the new
     * children.
     */
    public void rebuild() {
        grid.removeAll();
        if (ctx.project() != null) {
            for (Sprite s : ctx.project().sprites) grid.add(new SpriteTile(s));
        }
        grid.revalidate();
        grid.repaint();
        stageTile.repaint();
    }

    /**
     * Structural changes rebuild the tile set; a selection change only alters highlighting, so a
     * repaint is enough.
     */
    @Override public void projectChanged() { rebuild(); }
    @Override public void selectionChanged() { repaintTiles(); }
    @Override public void assetsChanged() { rebuild(); }

    // ---------------- tiles ----------------

    private abstract class Tile extends JComponent {
        /**
         * Shared by sprite and stage tiles: fixed preferred size, hand cursor and one press
         * handler.
         */
        Tile(int w, int h) {
            setPreferredSize(new Dimension(w, h));
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            addMouseListener(new MouseAdapter() {
                @Override public void mousePressed(MouseEvent e) {
                    // Selection happens on press for every button, so a right-click selects the
                    // tile before its menu opens; the popup check accepts either a right button or
                    // the platform's popup trigger.
                    ctx.select(target());
                    if (SwingUtilities.isRightMouseButton(e) || e.isPopupTrigger()) popup(e);
                }
            });
        }
        abstract Target target();
        void popup(MouseEvent e) { /* no default menu */ }

        /**
         * Paints a rounded card, with a light blue fill and thicker blue outline when this tile's
         * target is the selected one. It then draws a square thumbnail of the current costume and
         * centers the name along the bottom.
         */
        @Override protected void paintComponent(Graphics g0) {
            Graphics2D g = (Graphics2D) g0;
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            Target t = target();
            boolean selected = ctx.selected() == t;
            int w = getWidth(), h = getHeight();
            RoundRectangle2D box = new RoundRectangle2D.Double(2, 2, w - 4, h - 4, 10, 10);
            g.setColor(selected ? new Color(0xE0F0FC) : Color.WHITE);
            g.fill(box);
            g.setStroke(new BasicStroke(selected ? 2.5f : 1.0f));
            g.setColor(selected ? Theme.SELECT : new Color(0xD0D0D0));
            g.draw(box);
            // thumbnail
            Costume c = t.costume();
            // Thumbnail box side: the stage tile reserves 44 px of height for its name and
            // backdrop count, sprite tiles 30 px for the name. For a 78x82 sprite tile this is
            // min(62, 52) = 52, drawn at x = 13, y = 7; for the 86x104 stage tile it is min(70,
            // 60) = 60.
            int sz = Math.min(w - 16, h - (t != null && t.isStage() ? 44 : 30));
            if (c != null) Thumbs.draw(g, c, (w - sz) / 2, 7, sz);
            // label
            g.setFont(Theme.UI_SMALL);
            FontMetrics fm = g.getFontMetrics();
            // Names wider than the tile minus 8 px are cut two characters at a time, stopping once
            // three or fewer remain, then get an ellipsis; a very short name can therefore still
            // overflow.
            String nm = label();
            while (fm.stringWidth(nm) > w - 8 && nm.length() > 3) nm = nm.substring(0, nm.length() - 2);
            if (!nm.equals(label())) nm += "…";
            g.setColor(Theme.TEXT_DARK);
            g.drawString(nm, (w - fm.stringWidth(nm)) / 2, h - 10);
        }
        /**
         * Sprite tiles show the target's name; the stage tile overrides this with a fixed label.
         */
        String label() { return target().name; }
    }

    private final class SpriteTile extends Tile {
        final Sprite sprite;
        /**
         * Sprite tiles are 78x82 and carry the full name as a tooltip, since the painted label may
         * be shortened.
         */
        SpriteTile(Sprite s) { super(78, 82); sprite = s; setToolTipText(s.name); }
        @Override Target target() { return sprite; }
        @Override void popup(MouseEvent e) {
            JPopupMenu m = new JPopupMenu();
            JMenuItem dup = new JMenuItem("duplicate");
            dup.addActionListener(a -> actions.duplicate(sprite));
            JMenuItem del = new JMenuItem("delete");
            del.addActionListener(a -> actions.delete(sprite));
            JMenuItem exp = new JMenuItem("export (.jsprite)");
            exp.addActionListener(a -> actions.exportSprite(sprite));
            // The menu text follows the current state, so a visible sprite offers hide. The toggle
            // flips the flag directly and marks the project dirty.
            JMenuItem vis = new JMenuItem(sprite.visible ? "hide" : "show");
            vis.addActionListener(a -> { sprite.visible = !sprite.visible; ctx.setDirty(true); });
            m.add(dup); m.add(del); m.add(exp); m.add(vis);
            // The menu opens at the press point inside this tile.
            m.show(this, e.getX(), e.getY());
        }
    }

    private final class StageTile extends Tile {
        StageTile() { super(86, 104); }
        /**
         * Resolved on every call, so the tile follows whichever project is current; null when none
         * is open.
         */
        @Override Target target() { return ctx.project() == null ? null : ctx.project().stage; }
        @Override protected void paintComponent(Graphics g) {
            // With no project nothing is drawn, not even the card.
            if (target() == null) return;
            super.paintComponent(g);
            // backdrop count badge
            g.setFont(Theme.UI_SMALL);
            g.setColor(Theme.TEXT);
            int n = target().costumes.size();
            // The count comes from the stage's costume list and is singular only for exactly one.
            // It is drawn 24 px above the bottom, just above the name at 10 px.
            String s = n + (n == 1 ? " backdrop" : " backdrops");
            g.drawString(s, (getWidth() - g.getFontMetrics().stringWidth(s)) / 2, getHeight() - 24);
        }
        @Override String label() { return "Stage"; }
    }
}
