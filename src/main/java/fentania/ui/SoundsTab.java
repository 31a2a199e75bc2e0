/*
 * Builds the sounds-mode panel. On the left is a list of the selected target's sounds with library
 * and upload buttons; on the right are a name field, a waveform view and play/stop buttons. The
 * list model is rebuilt from the target's sounds on every project or selection change. Selecting a
 * row sets current, which the name field, waveform and Play button all read. New sounds go through
 * add, which makes the name unique, appends the sound, reloads and selects the new row. A
 * right-click menu duplicates, deletes or exports a sound.
 */
package fentania.ui;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.RoundRectangle2D;
import java.io.ByteArrayInputStream;
import java.io.File;

import fentania.assets.Library;
import fentania.engine.SoundPlayer;
import fentania.io.ProjectIO;
import fentania.model.SoundAsset;
import fentania.model.Target;

import javax.sound.sampled.AudioSystem;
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

/** Sounds mode: sound list with library / upload / duplicate / delete / export actions, waveform preview and playback. */
public class SoundsTab extends JPanel implements AppContext.Listener {

    private final AppContext ctx;
    private final DefaultListModel<SoundAsset> model = new DefaultListModel<>();
    private final JList<SoundAsset> list = new JList<>(model);
    private final JTextField name = new JTextField(14);
    private final Wave wave = new Wave();
    /**
     * One player serves both buttons, so Stop halts whatever Play started.
     */
    private final SoundPlayer player = new SoundPlayer();
    /**
     * The sound shown in the detail area, or null when the list has no selection.
     */
    private SoundAsset current;

    public SoundsTab(AppContext ctx) {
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
        JLabel cap = new JLabel("New sound:");
        cap.setFont(Theme.UI_BOLD);
        cap.setForeground(Theme.TEXT);
        cap.setAlignmentX(LEFT_ALIGNMENT);
        add.add(cap);
        JPanel addRow = new JPanel();
        addRow.setOpaque(false);
        addRow.setLayout(new BoxLayout(addRow, BoxLayout.X_AXIS));
        JButton lib = Theme.iconButton(Icons.library(22), "Choose sound from library");
        lib.addActionListener(e -> fromLibrary());
        JButton up = Theme.iconButton(Icons.upload(22), "Upload sound from file (WAV, AIFF, AU)");
        up.addActionListener(e -> upload());
        addRow.add(lib);
        addRow.add(up);
        addRow.setAlignmentX(LEFT_ALIGNMENT);
        add.add(addRow);
        left.add(add, BorderLayout.NORTH);
        list.setCellRenderer(new SoundRenderer());
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setBackground(Theme.PANEL);
        // Intermediate adjusting events are ignored, so show runs once per settled selection,
        // including the one reload makes.
        list.addListSelectionListener(e -> { if (!e.getValueIsAdjusting()) show(list.getSelectedValue()); });
        list.addMouseListener(new MouseAdapter() {
            @Override public void mousePressed(MouseEvent e) {
                // Right-press first selects the row under the pointer, so the menu acts on the row
                // the user sees highlighted; idx is -1 only when the list is empty.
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

        // detail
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
        wave.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        right.add(wave, BorderLayout.CENTER);

        JPanel foot = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 6));
        foot.setOpaque(false);
        JButton play = new JButton("Play", Icons.play(14));
        play.setFocusable(false);
        // All playing sounds stop first so previews never overlap; the volume comes from the
        // selected target, or 100 when there is none.
        play.addActionListener(e -> {
            if (current != null) {
                player.stopAll();
                Target t = ctx.selected();
                player.play(current, t == null ? 100.0 : t.volume);
            }
        });
        JButton stop = new JButton("Stop", Icons.square(14));
        stop.setFocusable(false);
        stop.addActionListener(e -> player.stopAll());
        foot.add(play);
        foot.add(stop);
        JLabel hint = new JLabel("Use it in code with  playSound(\"name\");");
        hint.setFont(Theme.mono(12));
        hint.setForeground(Theme.TEXT);
        foot.add(Box.createHorizontalStrut(12));
        foot.add(hint);
        right.add(foot, BorderLayout.SOUTH);
        add(right, BorderLayout.CENTER);
    }

    @Override public void projectChanged() { reload(); }
    @Override public void selectionChanged() { reload(); }

    /**
     * The list is refilled from the target's sounds in order; selecting row 0 reaches show through
     * the selection listener, while an empty list calls show(null) directly to clear the detail
     * area.
     */
    private void reload() {
        Target t = ctx.selected();
        model.clear();
        if (t != null) for (SoundAsset s : t.sounds) model.addElement(s);
        if (!model.isEmpty()) list.setSelectedIndex(0);
        else show(null);
    }

    /**
     * The name field is disabled when nothing is shown, so rename cannot run against a missing
     * sound.
     */
    private void show(SoundAsset s) {
        current = s;
        name.setText(s == null ? "" : s.name);
        name.setEnabled(s != null);
        wave.repaint();
    }

    /**
     * Works like the sprite rename. Blank or unchanged text restores the field; otherwise the
     * target picks a unique name, and the list repaints because its cells draw the name.
     */
    private void rename() {
        Target t = ctx.selected();
        if (current == null || t == null) return;
        String n = name.getText().trim();
        if (n.isEmpty() || n.equals(current.name)) { name.setText(current.name); return; }
        current.name = t.uniqueSoundName(n);
        name.setText(current.name);
        list.repaint();
        ctx.setDirty(true);
    }

    /**
     * The name is made unique before the sound is appended. Because reload mirrors the target's
     * order, the last row is always the new sound.
     */
    private void add(SoundAsset s) {
        Target t = ctx.selected();
        if (t == null || s == null) return;
        s.name = t.uniqueSoundName(s.name);
        t.sounds.add(s);
        reload();
        list.setSelectedIndex(model.size() - 1);
        ctx.assetsChanged();
    }

    /**
     * A null result means the dialog was cancelled; otherwise the chosen item's factory supplies
     * the asset to add.
     */
    private void fromLibrary() {
        var item = LibraryDialog.choose(this, "Sound Library", Library.sounds(),
                i -> i.name, null, i -> i.make.get());
        if (item != null) add(item.make.get());
    }

    private void upload() {
        JFileChooser fc = new JFileChooser();
        // Both "aif" and "aiff" extensions are accepted.
        fc.setFileFilter(new FileNameExtensionFilter("Sounds (wav, aiff, au)", "wav", "aif", "aiff", "au"));
        if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
        File f = fc.getSelectedFile();
        try {
            byte[] bytes = ProjectIO.readFile(f);
            // Opening an audio stream over the bytes checks that AudioSystem can parse them; an
            // unsupported file throws into the error dialog and is never added.
            AudioSystem.getAudioInputStream(new ByteArrayInputStream(bytes)).close(); // validate
            // Only the last extension is removed: "drum.loop.wav" becomes "drum.loop", and "beep"
            // stays "beep".
            add(new SoundAsset(f.getName().replaceFirst("\\.[^.]*$", ""), bytes));
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, "Could not read sound (WAV/AIFF/AU only): " + ex.getMessage(),
                    "Upload", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * The target and sound are captured when the menu opens, so each action applies to them even
     * if the selection changes before a click.
     */
    private void menu(int idx, MouseEvent e) {
        Target t = ctx.selected();
        SoundAsset s = model.get(idx);
        JPopupMenu pop = new JPopupMenu();
        JMenuItem dup = new JMenuItem("duplicate");
        dup.addActionListener(x -> add(s.copy()));
        JMenuItem del = new JMenuItem("delete");
        // After removal, reload selects the first remaining sound or clears the detail area.
        del.addActionListener(x -> { t.sounds.remove(s); reload(); ctx.assetsChanged(); });
        JMenuItem exp = new JMenuItem("export…");
        exp.addActionListener(x -> {
            JFileChooser fc = new JFileChooser();
            // The suggested file name ends in .wav, and the stored bytes are written unchanged.
            fc.setSelectedFile(new File(s.name + ".wav"));
            if (fc.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
                try { ProjectIO.writeFile(fc.getSelectedFile(), s.data); }
                catch (Exception ex) { JOptionPane.showMessageDialog(this, ex.getMessage(), "Export", JOptionPane.ERROR_MESSAGE); }
            }
        });
        pop.add(dup);
        pop.add(del);
        pop.addSeparator();
        pop.add(exp);
        pop.show(list, e.getX(), e.getY());
    }

    /**
     * Draws a peak waveform inside a white rounded box inset 8 px, with one vertical line per
     * pixel column.
     */
    private final class Wave extends JComponent {
        @Override protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g;
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            int w = getWidth() - 16, h = getHeight() - 16;
            g2.setColor(Color.WHITE);
            g2.fillRoundRect(8, 8, w, h, 10, 10);
            g2.setColor(Theme.BORDER);
            g2.drawRoundRect(8, 8, w, h, 10, 10);
            if (current == null) return;
            short[] s = current.samples();
            if (s.length == 0) return;
            int mid = 8 + h / 2;
            g2.setColor(new Color(0xBB42C3));
            // Each of the w-8 columns covers samples i0 up to i1. With 44100 samples across 400
            // columns, column 0 covers indices 0–109 and column 1 covers 110–219. If there are
            // fewer samples than columns, some columns get no sample and draw nothing. The long
            // cast keeps x*s.length from overflowing int on long sounds.
            for (int x = 0; x < w - 8; x++) {
                int i0 = (int) ((long) x * s.length / (w - 8));
                int i1 = (int) ((long) (x + 1) * s.length / (w - 8));
                int max = 0;
                for (int i = i0; i < i1 && i < s.length; i++) max = Math.max(max, Math.abs(s[i]));
                // Peak 32768 maps to the full half-height minus 6 px. For example, a peak of 16384
                // with h 200 gives 16384*94/32768 = 47 px above and below the centre line.
                int amp = max * (h / 2 - 6) / 32768;
                g2.drawLine(12 + x, mid - amp, 12 + x, mid + amp);
            }
            g2.setColor(Theme.TEXT);
            g2.setFont(Theme.UI_SMALL);
            // The duration label sits at the lower left with two decimals, e.g. "1.50 s".
            g2.drawString(String.format("%.2f s", current.seconds()), 16, 8 + h - 8);
        }
    }

    /**
     * One component is reused for every row. The getter stores the row's value, index and
     * selection and returns itself for the list to paint at once, and the fixed 130×76 preferred
     * size sets each row's height.
     */
    private final class SoundRenderer extends JComponent implements ListCellRenderer<SoundAsset> {
        SoundAsset s; int idx; boolean sel;
        SoundRenderer() { setPreferredSize(new Dimension(130, 76)); }
        @Override public Component getListCellRendererComponent(JList<? extends SoundAsset> l, SoundAsset v,
                                                                int i, boolean sl, boolean f) {
            s = v; idx = i; sel = sl;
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
            // Rows are numbered from 1.
            g2.drawString(String.valueOf(idx + 1), 14, 18);
            var ic = Icons.speaker(30);
            ic.paintIcon(this, g2, (w - 30) / 2, 10);
            // Names longer than 16 characters are cut to their first 15 plus an ellipsis, so the
            // card keeps its width.
            String shown = s.name.length() > 16 ? s.name.substring(0, 15) + "…" : s.name;
            g2.setColor(Theme.TEXT_DARK);
            // Both the name and the duration are centred using the current font's measured width.
            g2.drawString(shown, (w - g2.getFontMetrics().stringWidth(shown)) / 2, h - 22);
            String dur = String.format("%.2f s", s.seconds());
            g2.setColor(Theme.TEXT);
            g2.drawString(dur, (w - g2.getFontMetrics().stringWidth(dur)) / 2, h - 10);
        }
    }
}
