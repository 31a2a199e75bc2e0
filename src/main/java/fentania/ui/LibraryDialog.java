/*
 * Shows a grid of items as clickable tiles in a modal dialog and returns the one the user picks.
 * choose builds the dialog and adds one Tile per item, each with a label and an optional costume
 * thumbnail or sound. setVisible then blocks until the dialog is disposed, and chosen is read
 * after that. Tiles and buttons share two fields: selected, set by any press, and chosen, set only
 * by OK or a double-click. Pressing a tile with a sound also plays it through the dialog's single
 * player, and dispose stops that player.
 */
package fentania.ui;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.RoundRectangle2D;
import java.util.List;
import java.util.function.Function;

import fentania.engine.SoundPlayer;
import fentania.model.Costume;
import fentania.model.SoundAsset;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * Scratch-2-style object library: a modal, resizable window showing thumbnail tiles that you can
 * scroll through.
 */
public class LibraryDialog<T> extends JDialog {

    /**
     * Stays null unless OK or a double-click sets it, so Cancel or closing the window makes choose
     * return null.
     */
    private T chosen;
    /**
     * Holds the item of the tile pressed last; each tile compares its own item to it by identity
     * when painting to decide on the highlight.
     */
    private T selected;
    private final JPanel grid = new JPanel(new WrapLayout(FlowLayout.LEFT, 10, 10));
    private final SoundPlayer preview = new SoundPlayer();

    private LibraryDialog(Component owner, String title, List<T> items,
                          Function<T, String> label, Function<T, Costume> costume,
                          Function<T, SoundAsset> sound) {
        // owner(...) resolves the window containing the component; application modality blocks
        // input to other windows and makes setVisible in choose wait until the dialog is disposed.
        super(owner(owner), title, Dialog.ModalityType.APPLICATION_MODAL);
        grid.setBackground(Color.WHITE);
        for (T item : items) {
            // costume and sound are optional, and a null function gives every tile a null value of
            // that kind.
            grid.add(new Tile(item, label.apply(item),
                    costume == null ? null : costume.apply(item),
                    sound == null ? null : sound.apply(item)));
        }
        JScrollPane scroll = new JScrollPane(grid, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        // Sets each scroll unit step to 16 pixels.
        scroll.getVerticalScrollBar().setUnitIncrement(16);
        scroll.setBorder(BorderFactory.createEmptyBorder());

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton ok = new JButton("OK");
        JButton cancel = new JButton("Cancel");
        // OK copies selected, which is still null if no tile was pressed.
        ok.addActionListener(e -> { chosen = selected; dispose(); });
        cancel.addActionListener(e -> dispose());
        buttons.add(ok);
        buttons.add(cancel);
        // Pressing Enter triggers OK.
        getRootPane().setDefaultButton(ok);

        JPanel content = new JPanel(new BorderLayout());
        content.add(scroll, BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setContentPane(content);
        setSize(640, 460);
        setLocationRelativeTo(owner);
    }

    public static <T> T choose(Component owner, String title, List<T> items,
                               Function<T, String> label, Function<T, Costume> costume,
                               Function<T, SoundAsset> sound) {
        LibraryDialog<T> dlg = new LibraryDialog<>(owner, title, items, label, costume, sound);
        dlg.setVisible(true);
        // Read only after setVisible returns; it is null when nothing was confirmed.
        return dlg.chosen;
    }

    private static Window owner(Component c) {
        return SwingUtilities.getWindowAncestor(c);
    }

    /**
     * OK, Cancel, a double-click and the window's close button all close through here, so a
     * sound preview does not keep playing after the dialog goes away through any of them.
     */
    @Override public void dispose() {
        preview.stopAll();
        super.dispose();
    }

    /** A rounded, selectable tile: thumbnail on top, label underneath. */
    private final class Tile extends JComponent {
        final T item;
        final String label;
        final Costume costume;
        final SoundAsset sound;

        Tile(T item, String label, Costume costume, SoundAsset sound) {
            this.item = item;
            this.label = label;
            this.costume = costume;
            this.sound = sound;
            setPreferredSize(new Dimension(108, 112));
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            addMouseListener(new MouseAdapter() {
                @Override public void mousePressed(MouseEvent e) {
                    // The whole grid is repainted so the previously selected tile drops its
                    // highlight as well.
                    selected = item;
                    grid.repaint();
                    if (sound != null) {
                        // Stopping first keeps at most one preview playing from this dialog's
                        // player.
                        preview.stopAll();
                        preview.play(sound, 100.0);
                    }
                    // The first press of a double-click has already selected the item, and the
                    // second press confirms it and closes.
                    if (e.getClickCount() == 2) {
                        chosen = item;
                        dispose();
                    }
                }
            });
        }

        @Override protected void paintComponent(Graphics graphics) {
            Graphics2D g = (Graphics2D) graphics;
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                    RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            boolean sel = selected == item;
            // Inset by 2 pixels so the 2.5-pixel selection outline is not cut off at the tile
            // edge.
            RoundRectangle2D.Double rr = new RoundRectangle2D.Double(2, 2, getWidth() - 4,
                    getHeight() - 4, 12, 12);
            g.setColor(sel ? new Color(0xe0f0fc) : new Color(0xf7f7f7));
            g.fill(rr);
            g.setStroke(new BasicStroke(sel ? 2.5f : 1f));
            g.setColor(sel ? Theme.SELECT : new Color(0xd8d8d8));
            g.draw(rr);
            // A costume thumbnail takes precedence; the speaker glyph appears only for tiles with
            // a sound and no costume.
            if (costume != null) {
                Thumbs.draw(g, costume, 14, 8, 80);
            } else if (sound != null) {
                // A 48-pixel glyph at x 30 is centred in the 108-pixel preferred width: (108 − 48)
                // / 2 = 30.
                Icons.speaker(48).paintIcon(this, g, 30, 24);
            }
            g.setFont(Theme.UI);
            g.setColor(Theme.TEXT_DARK);
            FontMetrics fm = g.getFontMetrics();
            // The label is centred from its measured width, with its baseline 10 pixels above the
            // bottom; a label wider than the tile gets a negative x and is cut off on both sides.
            g.drawString(label, (getWidth() - fm.stringWidth(label)) / 2, getHeight() - 10);
        }
    }
}
