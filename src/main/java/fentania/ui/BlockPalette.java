/*
 * Builds the palette panel: a grid of category pills on top and a list of the chosen category's
 * entries, each painted as a Scratch-style block by the nested renderer. Clicking a pill stores
 * the category in a shared field and calls refresh, which refills the list model from ApiCatalog
 * for that category and for whether the selected target is the stage. Mouse and drag handlers
 * route each entry either to the code editor or to the engine, and engine output comes back
 * through a callback to a timed popup bubble. The renderer's size and paint methods share the same
 * line-splitting and arm rules, so the measured and drawn widths always agree.
 */
package fentania.ui;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.datatransfer.Transferable;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;
import java.util.function.Supplier;

import fentania.model.Target;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JToolTip;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.TransferHandler;

/**
 * The Blocks tab: category buttons on top, then the selected category's blocks
 * rendered as mini Scratch blocks. To use a block you either:
 * <ul>
 *   <li>click it &mdash; it runs on the run target and the outcome shows up in a
 *       small bubble (hat and plain blocks are inserted into the code instead).
 *       Right-click shows a menu (insert / run / description) instead;</li>
 *   <li>drag it into the code editor;</li>
 *   <li>or double-click it to insert the snippet at the cursor.</li>
 * </ul>
 */
public class BlockPalette extends JPanel {

    private final AppContext ctx;
    private final CodeEditor editor;
    /**
     * Read by every CategoryButton when it paints and by refresh when it builds the list, so
     * changing it must be followed by refresh.
     */
    private ApiCatalog.Category category = ApiCatalog.Category.MOTION;

    private final DefaultListModel<ApiCatalog.Entry> model = new DefaultListModel<>();
    private final JList<ApiCatalog.Entry> list = new JList<>(model);
    /**
     * Five rows of two columns, with one pill added per category value.
     */
    private final JPanel cats = new JPanel(new GridLayout(5, 2, 4, 3));
    private final JLabel empty = new JLabel("", SwingConstants.CENTER);
    /** Which target would run a clicked block; falls back to the selected sprite/stage. */
    private Supplier<Target> runTarget;
    /**
     * At most one bubble is tracked at a time; bubble hides it before showing a new one, and its
     * fade timer clears the field.
     */
    private Popup popup; // currently shown result bubble

    public BlockPalette(AppContext ctx, CodeEditor editor) {
        super(new BorderLayout());
        this.ctx = ctx;
        this.editor = editor;
        setBackground(Theme.PANEL);

        cats.setBackground(Theme.PANEL);
        cats.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, Theme.BORDER),
                Theme.pad(6, 6, 6, 6)));
        for (ApiCatalog.Category c : ApiCatalog.Category.values()) cats.add(new CategoryButton(c));
        add(cats, BorderLayout.NORTH);

        list.setCellRenderer(new BlockRenderer());
        list.setBackground(new Color(0xF9F9F9));
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setFixedCellWidth(-1);
        list.setDragEnabled(true);
        // Drags copy only. The payload is whatever row is selected, which the press that starts
        // the drag has already selected; with no selection no transfer is created.
        list.setTransferHandler(new TransferHandler() {
            @Override public int getSourceActions(JComponent c) { return COPY; }
            @Override protected Transferable createTransferable(JComponent c) {
                ApiCatalog.Entry e = list.getSelectedValue();
                return e == null ? null : CodeEditor.transferable(e);
            }
        });
        list.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        list.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent ev) {
                // locationToIndex returns the nearest row even for a click below the last cell, so
                // the cell-bounds check drops clicks on the empty area.
                int row = list.locationToIndex(ev.getPoint());
                if (row < 0 || list.getCellBounds(row, row).contains(ev.getPoint()) == false) return;
                ApiCatalog.Entry e = model.get(row);
                if (SwingUtilities.isRightMouseButton(ev)) {
                    // The menu's Run item later reads the selected index, so the row is selected
                    // before the menu opens.
                    list.setSelectedIndex(row);
                    showMenu(e, ev);
                } else if (SwingUtilities.isLeftMouseButton(ev)) {
                    // Hat and plain blocks cannot be run, so a single click inserts them; other
                    // shapes run on one click and insert on a double-click. Swing delivers a click
                    // count of 1 before the count of 2, so a double-click on a runnable block
                    // first runs it and then inserts it.
                    boolean inline = e.shape == ApiCatalog.Shape.HAT || e.shape == ApiCatalog.Shape.PLAIN;
                    if (ev.getClickCount() == 1) {
                        if (inline) editor.insertSnippet(e); else run(e, row);
                    } else if (ev.getClickCount() == 2 && !inline) {
                        editor.insertSnippet(e);
                    }
                }
            }
        });
        JScrollPane sc = new JScrollPane(list);
        sc.setBorder(BorderFactory.createEmptyBorder());
        // Scrolls 16 pixels per wheel notch or arrow click instead of the default small step.
        sc.getVerticalScrollBar().setUnitIncrement(16);

        JPanel center = new JPanel(new BorderLayout());
        center.add(sc, BorderLayout.CENTER);
        empty.setFont(Theme.UI);
        empty.setForeground(Theme.TEXT);
        JLabel hint = new JLabel("<html>Click a block to run it. Drag it into the code, or double-click to insert.</html>");
        hint.setFont(Theme.UI_SMALL);
        hint.setForeground(Theme.TEXT);
        hint.setBorder(Theme.pad(4, 6, 4, 6));
        center.add(hint, BorderLayout.SOUTH);
        add(center, BorderLayout.CENTER);

        setPreferredSize(new Dimension(250, 400));
        // Fills the list for the default category before the panel is first shown.
        refresh();
    }

    /** Tells the palette which target clicked blocks run on. */
    public void setRunTarget(Supplier<Target> target) {
        this.runTarget = target;
    }

    /** Rebuilds the list for the current category, honouring the selected target type. */
    public void refresh() {
        // With no selection, stage is false, so sprite entries are listed.
        Target t = ctx.selected();
        boolean stage = t != null && t.isStage();
        model.clear();
        for (ApiCatalog.Entry e : ApiCatalog.entries(category, stage)) model.addElement(e);
        if (model.isEmpty()) list.setToolTipText(null);
        list.repaint();
        cats.repaint();
    }

    private void showMenu(ApiCatalog.Entry e, MouseEvent ev) {
        JPopupMenu m = new JPopupMenu();
        JMenuItem insert = new JMenuItem("Insert into code");
        insert.addActionListener(x -> editor.insertSnippet(e));
        m.add(insert);
        // Mirrors the left-click rule: Run is offered only for shapes that a single click would
        // run.
        if (e.shape != ApiCatalog.Shape.HAT && e.shape != ApiCatalog.Shape.PLAIN) {
            JMenuItem run = new JMenuItem("Run this block");
            run.addActionListener(x -> run(e, list.getSelectedIndex()));
            m.add(run);
        }
        // The item is disabled so it only shows the description and cannot be chosen.
        JMenuItem desc = new JMenuItem("<html><i>" + e.description + "</i></html>");
        desc.setEnabled(false);
        m.addSeparator();
        m.add(desc);
        m.show(list, ev.getX(), ev.getY());
    }

    /**
     * Runs the block's snippet on the run target (or the selected target). Reporters
     * and booleans are run for their value; the outcome pops up in a bubble, and
     * outcomes starting with "!" are shown as errors.
     */
    private void run(ApiCatalog.Entry e, int row) {
        // The fallback to the selected target applies only when no supplier was set; a supplier
        // that returns null stops the run with no bubble.
        Target t = runTarget != null ? runTarget.get() : ctx.selected();
        if (t == null) return;
        boolean reportable = e.shape == ApiCatalog.Shape.REPORTER
                || e.shape == ApiCatalog.Shape.BOOLEAN;
        // The result callback is moved onto the event thread with invokeLater because bubble
        // creates and shows Swing components.
        ctx.engine().runSnippet(t, e.snippet, reportable, out ->
                SwingUtilities.invokeLater(() -> {
                    if (out.startsWith("!")) {
                        // Only the first line after the marker is kept; for example "!Unknown
                        // name\nmore detail" shows "Can't run this block on its own: Unknown
                        // name".
                        bubble(row, "Can't run this block on its own: "
                                + out.substring(1).split("\n")[0], true);
                    } else {
                        bubble(row, out, false);
                    }
                }));
    }

    /** A tooltip-style bubble next to the clicked block that hides itself after a few seconds. */
    private void bubble(int row, String text, boolean error) {
        // Any earlier bubble is hidden first, even when the new one turns out not to be shown.
        if (popup != null) popup.hide();
        Rectangle cell = list.getCellBounds(row, row);
        // The row may no longer exist if the list was refilled while the snippet ran, and a popup
        // cannot be placed for a list that is off screen.
        if (cell == null || !list.isShowing()) return;
        JToolTip tip = list.createToolTip();
        // Long output is cut to 120 characters plus an ellipsis; an empty result is shown as
        // "(empty)" so the bubble is never blank.
        if (text.length() > 120) text = text.substring(0, 120) + "\u2026";
        tip.setTipText(text.isEmpty() ? "(empty)" : text);
        if (error) tip.setForeground(Theme.ERROR);
        // Places the bubble just right of the drawn block but at least 20 pixels inside the cell:
        // in a 230-wide cell a 150-wide block gives an x offset of 160, and a 260-wide block is
        // capped at 210.
        Point at = new Point(cell.x + Math.min(cell.width - 20,
                preferredBlockWidth(model.get(row)) + 10), cell.y + 2);
        SwingUtilities.convertPointToScreen(at, list);
        popup = PopupFactory.getSharedInstance().getPopup(list, tip, at.x, at.y);
        popup.show();
        // The timer holds its own popup, so an old timer that fires after a newer bubble appeared
        // hides only its own bubble and leaves the field pointing at the newer one.
        Popup shown = popup;
        // Error bubbles stay for 4 seconds and other results for 2.5 seconds, each firing once.
        Timer fade = new Timer(error ? 4000 : 2500, ev -> {
            shown.hide();
            if (popup == shown) popup = null;
        });
        fade.setRepeats(false);
        fade.start();
    }

    /** Natural width of one block in the current font, for placing its bubble. */
    private int preferredBlockWidth(ApiCatalog.Entry e) {
        // Uses the same size calculation as the renderer, so the bubble lines up with the painted
        // block.
        return BlockRenderer.size(e, getFontMetrics(BlockRenderer.FONT)).width;
    }

    // ---- category pills ----------------------------------------------------

    private final class CategoryButton extends JComponent {
        final ApiCatalog.Category c;
        CategoryButton(ApiCatalog.Category c) {
            this.c = c;
            setPreferredSize(new Dimension(110, 20));
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            setToolTipText(c.label + " blocks");
            addMouseListener(new MouseAdapter() {
                // Selection changes on press rather than on click. refresh repaints the whole pill
                // grid, so the previously selected pill loses its fill.
                @Override public void mousePressed(MouseEvent e) { category = c; refresh(); }
            });
        }
        @Override protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g;
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            boolean selected = category == c;
            int w = getWidth(), h = getHeight();
            // Only the selected pill gets a full rounded background in its category colour; every
            // pill keeps the thin colour strip at its left edge.
            if (selected) {
                g2.setColor(c.color);
                g2.fill(new RoundRectangle2D.Double(0, 0, w, h, 6, 6));
            }
            g2.setColor(c.color);
            g2.fillRect(2, 3, 5, h - 6);
            g2.setFont(Theme.UI_BOLD.deriveFont(11f));
            g2.setColor(selected ? Color.WHITE : Theme.TEXT);
            FontMetrics fm = g2.getFontMetrics();
            // Centres the text vertically: with h 20, ascent 11 and descent 3 the baseline is (20
            // + 11 - 3) / 2 = 14.
            g2.drawString(c.label, 12, (h + fm.getAscent() - fm.getDescent()) / 2);
        }
    }

    // ---- mini-blocks renderer ----------------------------------------------

    /**
     * Draws one entry as a Scratch-style block. Each snippet line is one display
     * line; hat blocks keep only their header lines, and in c-blocks the indented
     * or empty lines are drawn inside the block's mouth.
     */
    static final class BlockRenderer extends JComponent implements ListCellRenderer<ApiCatalog.Entry> {

        /**
         * LINE is the height of one display row. ARM is the width of a C-block's left column and
         * the indent of its inner lines.
         */
        static final Font FONT = new Font(Theme.MONO_NAME, Font.BOLD, 11);
        static final int LINE = 22;
        static final int ARM = 12; // body inset
        static final int PADX = 8;

        private ApiCatalog.Entry e;
        private boolean sel;

        BlockRenderer() { setOpaque(false); }

        @Override public Component getListCellRendererComponent(
                JList<? extends ApiCatalog.Entry> list, ApiCatalog.Entry value, int index,
                boolean isSelected, boolean cellHasFocus) {
            this.e = value;
            this.sel = isSelected;
            setToolTipText(value.description);
            Dimension d = size(value, getFontMetrics(FONT));
            // The extra 16 by 8 pixels give an 8 by 4 margin on every side, matching the translate
            // in paintComponent.
            setPreferredSize(new Dimension(d.width + 16, d.height + 8));
            return this;
        }

        /** The snippet's display lines. */
        static String[] lines(ApiCatalog.Entry e) {
            String[] all = e.snippet.split("\n");
            if (e.shape == ApiCatalog.Shape.HAT) {
                // For a hat, n ends on the first line ending in "{". With no such line n reaches
                // the length and all lines are kept.
                int n = 0;
                while (n < all.length && !all[n].trim().endsWith("{")) n++;
                all = java.util.Arrays.copyOf(all, Math.min(all.length, n + 1));
                // A snippet "whenFlag() {\n    move(10);\n}" becomes the single display line
                // "whenFlag()".
                for (int i = 0; i < all.length; i++) all[i] = all[i].replace(" {", "");
            }
            return all;
        }

        /** Whether a line sits inside a c-block's mouth (empty lines included). */
        static boolean isArm(String line) {
            // Only indentation of four spaces counts, so tab-indented lines are drawn as
            // full-width rows.
            return line.trim().isEmpty() || line.startsWith("    ");
        }

        static Dimension size(ApiCatalog.Entry e, FontMetrics fm) {
            int w = 0, h = 0;
            for (String l : lines(e)) {
                // Inner C lines are measured trimmed plus the ARM column, and blank ones are only
                // 12 pixels high. For example "repeat {", "    move(5);", "" and "}" give 22 + 22
                // + 12 + 22 = 78.
                if (e.shape == ApiCatalog.Shape.C && isArm(l)) {
                    h += l.trim().isEmpty() ? 12 : LINE;
                    w = Math.max(w, fm.stringWidth(l.trim()) + ARM + 16);
                } else {
                    h += LINE;
                    w = Math.max(w, fm.stringWidth(l) + 16);
                }
            }
            // The extra 10 pixels of height leave room for the hat's dome, and the extra 10 of
            // width give the rounded or pointed ends of reporters and booleans room beyond the
            // text.
            if (e.shape == ApiCatalog.Shape.HAT) h += 10;
            if (e.shape == ApiCatalog.Shape.REPORTER || e.shape == ApiCatalog.Shape.BOOLEAN) w += 10;
            // No block is narrower than 50 pixels, even with a short label.
            return new Dimension(Math.max(w, 50), h);
        }

        @Override protected void paintComponent(Graphics g) {
            // Paints on a copy so the translate, stroke and colours do not leak into the list's
            // own Graphics.
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            if (sel) { g2.setColor(new Color(0xDDEBF7)); g2.fillRect(0, 0, getWidth(), getHeight()); }
            g2.translate(8, 4);                       // inset the block inside the cell
            paintBlock(g2, e, getFontMetrics(FONT));
            g2.dispose();
        }

        static void paintBlock(Graphics2D g, ApiCatalog.Entry e, FontMetrics fm) {
            Color fill = e.category.color;
            Color edge = fill.darker();
            // Every shape uses the measured width, so the drawing always matches the cell's
            // preferred size.
            int w = size(e, fm).width;
            g.setFont(FONT);
            String[] lines = lines(e);
            switch (e.shape) {
                case REPORTER -> {
                    // Using LINE - 2 for both the arc and the height makes the ends fully round,
                    // forming a pill.
                    fill(g, new RoundRectangle2D.Double(0, 1, w, LINE - 2, LINE - 2, LINE - 2),
                            fill, edge);
                    text(g, lines[0], 10, 0, fm);
                }
                case BOOLEAN -> {
                    Path2D hex = new Path2D.Double();
                    // With h 20 and p 10 the hexagon's side points sit at mid-height, 10 pixels in
                    // from each end.
                    int h = LINE - 2, p = h / 2;
                    hex.moveTo(0, 1 + p); hex.lineTo(p, 1); hex.lineTo(w - p, 1);
                    hex.lineTo(w, 1 + p); hex.lineTo(w - p, 1 + h); hex.lineTo(p, 1 + h);
                    hex.closePath();
                    fill(g, hex, fill, edge);
                    text(g, lines[0], 10, 0, fm);
                }
                case CAP -> {
                    Path2D cap = new Path2D.Double();
                    notch(cap, 0, w, 0);
                    // A cap has the top notch but a flat rounded bottom, since nothing can attach
                    // below it.
                    cap.lineTo(w, LINE - 3); cap.quadTo(w, LINE, w - 3, LINE);
                    cap.lineTo(3, LINE); cap.quadTo(0, LINE, 0, LINE - 3);
                    cap.closePath();
                    fill(g, cap, fill, edge);
                    text(g, lines[0], 8, 0, fm);
                }
                case PLAIN -> {
                    int h = LINE * lines.length;
                    RoundRectangle2D frame = new RoundRectangle2D.Double(0, 0, w, h, 6, 6);
                    // Plain blocks get a lighter fill with 35 percent white and a dashed outline
                    // in the darker edge colour, drawn over the solid outline.
                    fill(g, frame, blend(fill, Color.WHITE, 0.35), fill);
                    g.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER,
                            1f, new float[] { 3, 3 }, 0));
                    g.setColor(edge);
                    g.draw(frame);
                    for (int i = 0; i < lines.length; i++) text(g, lines[i], 8, i * LINE, fm);
                }
                case HAT -> {
                    // The body starts 10 pixels down, and the cubic curve over the first 80 pixels
                    // rises into that space to form the dome.
                    int y = 10, h = LINE * lines.length;
                    Path2D hat = new Path2D.Double();
                    hat.moveTo(0, y + 4);
                    hat.curveTo(18, -y + 2, 62, -y + 2, 80, y);
                    hat.lineTo(w - 4, y); hat.quadTo(w, y, w, y + 4);
                    hat.lineTo(w, y + h - 3); hat.quadTo(w, y + h, w - 3, y + h);
                    // Adds the bottom notch, traced right to left, between the bottom-right and
                    // bottom-left corners.
                    notch(hat, y + h);
                    hat.lineTo(3, y + h); hat.quadTo(0, y + h, 0, y + h - 3);
                    hat.closePath();
                    fill(g, hat, fill, edge);
                    for (int i = 0; i < lines.length; i++) text(g, lines[i], 8, y + i * LINE, fm);
                }
                case C -> {
                    int top = 0;
                    for (int i = 0; i < lines.length; i++) {
                        String l = lines[i];
                        if (isArm(l)) {
                            int h = l.trim().isEmpty() ? 12 : LINE;
                            g.setColor(fill);
                            // The column is filled one pixel beyond the row at each end so it
                            // overlaps the neighbouring bars and leaves no seam.
                            g.fillRect(0, top - 1, ARM, h + 2);
                            g.setColor(edge);
                            g.drawLine(0, top - 1, 0, top + h + 1);
                            if (!l.trim().isEmpty()) {
                                // Inner lines become small lighter stack blocks set ARM pixels in,
                                // sized to their trimmed text.
                                fill(g, stack(ARM, top, fm.stringWidth(l.trim()) + 16,
                                        h, false), blend(fill, Color.WHITE, 0.25), edge);
                                text(g, l.trim(), ARM + 8, top, fm);
                            }
                            top += h;
                        } else {
                            boolean last = i == lines.length - 1;
                            // Every bar except the last has its bottom notch shifted right by ARM,
                            // where the first inner block attaches; the closing bar keeps the
                            // normal notch.
                            fill(g, stack(0, top, w, LINE, !last), fill, edge);
                            text(g, l, 8, top, fm);
                            top += LINE;
                        }
                    }
                }
                default -> {
                    // Any other shape is drawn as a single full-width stack block, and only its
                    // first line is shown.
                    fill(g, stack(0, 0, w, LINE, false), fill, edge);
                    text(g, lines[0], 8, 0, fm);
                }
            }
        }

        /**
         * Traces the top edge left to right: a rounded corner, a 3-pixel dip between x+10 and
         * x+24, then on to the start of the top-right corner, leaving the path there for the right
         * edge.
         */
        private static void notch(Path2D p, double x, double w, double y) {
            p.moveTo(x, y + 3); p.quadTo(x, y, x + 3, y);
            p.lineTo(x + 10, y); p.lineTo(x + 13, y + 3); p.lineTo(x + 21, y + 3);
            p.lineTo(x + 24, y); p.lineTo(x + w - 3, y); p.quadTo(x + w, y, x + w, y + 3);
        }

        /**
         * The bottom notch is fixed at x 0 to 24 and assumes the path is moving leftward along the
         * bottom edge.
         */
        private static void notch(Path2D p, double y) {
            p.lineTo(24, y); p.lineTo(21, y + 3); p.lineTo(13, y + 3); p.lineTo(10, y);
        }

        /** A stack block; with {@code bump} the bottom notch is shifted right by the arm inset. */
        private static Path2D stack(double x, double y, double w, double h, boolean bump) {
            Path2D p = new Path2D.Double();
            notch(p, x, w, y);
            p.lineTo(x + w, y + h - 3); p.quadTo(x + w, y + h, x + w - 3, y + h);
            if (bump) {
                p.lineTo(x + ARM + 24, y + h); p.lineTo(x + ARM + 21, y + h + 3);
                p.lineTo(x + ARM + 13, y + h + 3); p.lineTo(x + ARM + 10, y + h);
            } else {
                p.lineTo(x + 24, y + h); p.lineTo(x + 21, y + h + 3);
                p.lineTo(x + 13, y + h + 3); p.lineTo(x + 10, y + h);
            }
            p.lineTo(x + 3, y + h); p.quadTo(x, y + h, x, y + h - 3);
            p.closePath();
            return p;
        }

        /**
         * Resets the stroke to a solid 1-pixel line, which also undoes a dashed stroke left set by
         * an earlier shape.
         */
        private static void fill(Graphics2D g, Shape s, Color c, Color edge) {
            g.setColor(c);
            g.fill(s);
            g.setColor(edge);
            g.setStroke(new BasicStroke(1f));
            g.draw(s);
        }

        private static void text(Graphics2D g, String s, int x, int top, FontMetrics fm) {
            // Centres the baseline within one LINE-high row starting at top, with the same formula
            // the pills use.
            int baseline = top + (LINE + fm.getAscent() - fm.getDescent()) / 2;
            g.setColor(new Color(0, 0, 0, 50));
            // A faint black copy one pixel lower gives the white text a drop shadow.
            g.drawString(s, x, baseline + 1);
            g.setColor(Color.WHITE);
            g.drawString(s, x, baseline);
        }

        private static Color blend(Color a, Color b, double t) {
            // Mixes each channel linearly and truncates it. At t 0.35, a red of 200 blended with
            // white gives 200 * 0.65 + 255 * 0.35 = 219.25, which becomes 219; the result is
            // always opaque.
            return new Color((int) (a.getRed() * (1 - t) + b.getRed() * t),
                    (int) (a.getGreen() * (1 - t) + b.getGreen() * t),
                    (int) (a.getBlue() * (1 - t) + b.getBlue() * t));
        }
    }
}
