/*
 * Builds the costumes-mode panel, titled "Backdrops" while the stage is selected, the way SoundsTab
 * is built. On the left are library, paint and upload buttons above a list of the selected
 * target's costumes as cards; on the right a name field sits above the PaintEditor. The list model
 * is rebuilt from the target's costumes on every project or selection change, with the target's
 * current costume selected. Selecting a card makes it the current costume and loads it into the
 * editor. New costumes go through add, which makes the name unique, appends the costume and makes
 * it current. syncSelection moves the selection when running code switches costumes.
 */
package fentania.ui;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import fentania.assets.Library;
import fentania.model.Costume;
import fentania.model.Sprite;
import fentania.model.Stage;
import fentania.model.Target;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

/** Costumes mode: costume list with library / paint / upload / duplicate / delete, and the paint editor. */
public class CostumesTab extends JPanel implements AppContext.Listener {

    private final AppContext ctx;
    private final DefaultListModel<Costume> model = new DefaultListModel<>();
    final JList<Costume> list = new JList<>(model);
    private final JLabel cap = new JLabel("New costume:");
    private final JTextField name = new JTextField(14);
    private final PaintEditor editor = new PaintEditor();
    /** The costume in the editor, or null when the list has no selection. */
    private Costume current;

    public CostumesTab(AppContext ctx) {
        super(new BorderLayout());
        this.ctx = ctx;
        ctx.addListener(this);

        // left list + add buttons
        JPanel left = new JPanel(new BorderLayout());
        left.setBackground(Theme.PANEL);
        left.setBorder(BorderFactory.createMatteBorder(0, 0, 0, 1, Theme.BORDER));
        JPanel add = new JPanel();
        add.setLayout(new BoxLayout(add, BoxLayout.Y_AXIS));
        add.setOpaque(false);
        add.setBorder(Theme.pad(6, 8, 6, 8));
        cap.setFont(Theme.UI_BOLD);
        cap.setForeground(Theme.TEXT);
        cap.setAlignmentX(LEFT_ALIGNMENT);
        add.add(cap);
        JPanel addRow = new JPanel();
        addRow.setOpaque(false);
        addRow.setLayout(new BoxLayout(addRow, BoxLayout.X_AXIS));
        JButton lib = Theme.iconButton(Icons.library(22), "Choose from library");
        lib.addActionListener(e -> fromLibrary());
        JButton paint = Theme.iconButton(Icons.brush(22), "Paint new");
        paint.addActionListener(e -> paintNew());
        JButton up = Theme.iconButton(Icons.upload(22), "Upload from file (PNG, JPG, GIF, BMP)");
        up.addActionListener(e -> upload());
        addRow.add(lib);
        addRow.add(paint);
        addRow.add(up);
        addRow.setAlignmentX(LEFT_ALIGNMENT);
        add.add(addRow);
        left.add(add, BorderLayout.NORTH);
        list.setCellRenderer(new CostumeRenderer());
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setBackground(Theme.PANEL);
        list.addListSelectionListener(e -> { if (!e.getValueIsAdjusting()) show(list.getSelectedIndex()); });
        list.addMouseListener(new MouseAdapter() {
            @Override public void mousePressed(MouseEvent e) {
                if (!SwingUtilities.isRightMouseButton(e)) return;
                int idx = list.locationToIndex(e.getPoint());
                if (idx >= 0) { list.setSelectedIndex(idx); menu(idx, e); }
            }
        });
        JScrollPane sp = new JScrollPane(list);
        sp.setBorder(BorderFactory.createEmptyBorder());
        left.add(sp, BorderLayout.CENTER);
        left.setPreferredSize(new Dimension(150, 300));
        add(left, BorderLayout.WEST);

        // detail: name and paint editor
        JPanel right = new JPanel(new BorderLayout());
        right.setBackground(Theme.PANEL);
        JPanel head = new JPanel();
        head.setOpaque(false);
        head.setLayout(new BoxLayout(head, BoxLayout.X_AXIS));
        head.setBorder(Theme.pad(6, 8, 6, 8));
        name.setFont(Theme.UI_TITLE);
        name.setMaximumSize(new Dimension(220, 26));
        name.addActionListener(e -> rename());
        name.addFocusListener(new FocusAdapter() {
            @Override public void focusLost(FocusEvent e) { rename(); }
        });
        head.add(name);
        head.add(Box.createHorizontalGlue());
        right.add(head, BorderLayout.NORTH);
        editor.setOnChanged(() -> { ctx.setDirty(true); list.repaint(); });
        right.add(editor, BorderLayout.CENTER);
        add(right, BorderLayout.CENTER);
    }

    @Override public void projectChanged() { reload(); }
    @Override public void selectionChanged() { reload(); }

    /** The list is refilled from the target's costumes, with its current costume selected. */
    private void reload() {
        Target t = ctx.selected();
        cap.setText(t != null && t.isStage() ? "New backdrop:" : "New costume:");
        model.clear();
        if (t != null) for (Costume c : t.costumes) model.addElement(c);
        if (!model.isEmpty()) list.setSelectedIndex(currentIndex(t));
        else show(-1);
    }

    /** The index of the costume Target.costume shows, or -1 when there is none. */
    private static int currentIndex(Target t) {
        return t.costumes.indexOf(t.costume());
    }

    /** Keeps the selection on the current costume while running code switches costumes. */
    public void syncSelection() {
        Target t = ctx.selected();
        if (t == null) return;
        int i = currentIndex(t);
        if (list.getSelectedIndex() != i) list.setSelectedIndex(i);
    }

    /** Makes the costume at a list index current and loads it into the editor, unless it is there. */
    private void show(int idx) {
        Target t = ctx.selected();
        Costume c = idx >= 0 && t != null ? model.get(idx) : null;
        if (c != null && t.costumeIndex != idx) {
            t.costumeIndex = idx;
            ctx.setDirty(true);
        }
        if (c == current) return;
        current = c;
        name.setText(c == null ? "" : c.name);
        name.setEnabled(c != null);
        editor.setCostume(c, t != null && t.isStage());
    }

    private void rename() {
        Target t = ctx.selected();
        if (current == null || t == null) return;
        String n = name.getText().trim();
        if (n.isEmpty() || n.equals(current.name)) { name.setText(current.name); return; }
        current.name = t.uniqueCostumeName(n);
        name.setText(current.name);
        list.repaint();
        ctx.setDirty(true);
    }

    /** Adds a costume with a unique name and makes it the current one. */
    private void add(Costume c) {
        Target t = ctx.selected();
        if (t == null || c == null) return;
        c.name = t.uniqueCostumeName(c.name);
        t.costumes.add(c);
        t.costumeIndex = t.costumes.size() - 1;
        reload();
        ctx.assetsChanged();
    }

    /** Backdrops from the library for the stage, the library sprites' costumes for a sprite. */
    private void fromLibrary() {
        Target t = ctx.selected();
        if (t == null) return;
        List<Costume> items = new ArrayList<>();
        if (t.isStage()) {
            for (Library.Item<Costume> i : Library.backdrops()) items.add(i.make.get());
        } else {
            for (Library.Item<Sprite> i : Library.sprites()) items.addAll(i.make.get().costumes);
        }
        add(LibraryDialog.choose(this, t.isStage() ? "Backdrop Library" : "Costume Library", items,
                c -> c.name, c -> c, null));
    }

    /** A blank costume to paint on, like the one of a painted new sprite; a white backdrop for the stage. */
    private void paintNew() {
        Target t = ctx.selected();
        if (t == null) return;
        add(t.isStage() ? Library.plainBackdrop("backdrop1")
                : new Costume("costume1", new BufferedImage(2, 2, BufferedImage.TYPE_INT_ARGB), 1.0, 1.0, 2));
    }

    private void upload() {
        Target t = ctx.selected();
        if (t == null) return;
        JFileChooser fc = new JFileChooser();
        fc.setFileFilter(new FileNameExtensionFilter("Images (png, jpg, gif, bmp)", "png", "jpg", "jpeg", "gif", "bmp"));
        if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
        File f = fc.getSelectedFile();
        try {
            add(importImage(f, t.isStage()));
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, "Could not load " + f.getName() + ":\n" + e.getMessage(),
                    "Upload", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Reads a picture file as a costume named after the file without its extension; a backdrop's
     * picture is scaled to the stage.
     */
    public static Costume importImage(File f, boolean backdrop) throws IOException {
        BufferedImage img = ImageIO.read(f);
        if (img == null) throw new IOException("not a picture (PNG, JPG, GIF or BMP)");
        String n = f.getName().replaceFirst("\\.[^.]*$", "");
        if (backdrop) {
            BufferedImage stage = new BufferedImage(Stage.WIDTH, Stage.HEIGHT, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = stage.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(img, 0, 0, Stage.WIDTH, Stage.HEIGHT, null);
            g.dispose();
            img = stage;
        }
        return new Costume(n, img);
    }

    /** The target and costume are captured when the menu opens. */
    private void menu(int idx, MouseEvent e) {
        Target t = ctx.selected();
        Costume c = model.get(idx);
        JPopupMenu pop = new JPopupMenu();
        JMenuItem dup = new JMenuItem("duplicate");
        dup.addActionListener(x -> add(c.copy()));
        JMenuItem del = new JMenuItem("delete");
        del.addActionListener(x -> {
            int i = t.costumes.indexOf(c);
            t.costumes.remove(c);
            // The current costume stays current; when it is the one deleted, its successor is.
            if (i < t.costumeIndex || t.costumeIndex >= t.costumes.size()) {
                t.costumeIndex = Math.max(0, t.costumeIndex - 1);
            }
            reload();
            ctx.assetsChanged();
        });
        pop.add(dup);
        pop.add(del);
        pop.show(list, e.getX(), e.getY());
    }

    /** A card: number, thumbnail and name; one component is reused for every row. */
    private final class CostumeRenderer extends JComponent implements ListCellRenderer<Costume> {
        Costume c; int idx; boolean sel;
        CostumeRenderer() { setPreferredSize(new Dimension(130, 96)); }
        @Override public Component getListCellRendererComponent(JList<? extends Costume> l, Costume v,
                                                                int i, boolean sl, boolean f) {
            c = v; idx = i; sel = sl;
            return this;
        }
        @Override protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g;
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            int w = getWidth(), h = getHeight();
            var card = new RoundRectangle2D.Double(8, 4, w - 16, h - 8, 10, 10);
            g2.setColor(sel ? new Color(0xE0F0FC) : Color.WHITE);
            g2.fill(card);
            g2.setStroke(new BasicStroke(sel ? 2.5f : 1f));
            g2.setColor(sel ? Theme.SELECT : new Color(0xD0D0D0));
            g2.draw(card);
            g2.setFont(Theme.UI_SMALL);
            g2.setColor(Theme.TEXT);
            g2.drawString(String.valueOf(idx + 1), 14, 18);
            Thumbs.draw(g2, c, (w - 56) / 2, 10, 56);
            String shown = c.name.length() > 16 ? c.name.substring(0, 15) + "…" : c.name;
            g2.setColor(Theme.TEXT_DARK);
            g2.drawString(shown, (w - g2.getFontMetrics().stringWidth(shown)) / 2, h - 12);
        }
    }
}
