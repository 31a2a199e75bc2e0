/*
 * Builds the scripts-mode panel. A block palette sits on the left, and on the right a vertical
 * split holds the sprite info bar and code editor above a console. The panel registers with the
 * shared AppContext so that project, selection and asset notifications reset the editor and
 * console, retarget the editor and palette, or reload the info bar. The info bar reads the
 * context's selected target on every load and on a 200 ms timer. It writes name, rotation style,
 * draggable and visible edits back to that target.
 */
package fentania.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import fentania.model.Costume;
import fentania.model.Sprite;
import fentania.model.Target;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.Timer;

/** Scripts mode: block palette, code editor and console, with a sprite info bar above the editor. */
public class ScriptsTab extends JPanel implements AppContext.Listener {

    private final AppContext ctx;
    public final CodeEditor editor = new CodeEditor();
    public final BlockPalette palette;
    public final ConsolePanel console = new ConsolePanel();
    private final SpriteInfo info = new SpriteInfo();

    public ScriptsTab(AppContext ctx) {
        super(new BorderLayout());
        this.ctx = ctx;
        ctx.addListener(this);

        // The palette is handed this tab's editor instance, so it must be built after the editor
        // field exists.
        palette = new BlockPalette(ctx, editor);
        // Every edit in the editor is reported to the context through codeChanged.
        editor.setOnCodeChanged(ctx::codeChanged);

        JPanel mid = new JPanel(new BorderLayout());
        mid.add(info, BorderLayout.NORTH);
        mid.add(editor, BorderLayout.CENTER);
        JSplitPane editorSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT, mid, console);
        // Weight 0.80 gives the editor side 80% of any added height and the console the other 20%.
        editorSplit.setResizeWeight(0.80);
        editorSplit.setBorder(BorderFactory.createEmptyBorder());
        editorSplit.setDividerSize(5);

        JSplitPane mainSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, palette, editorSplit);
        mainSplit.setBorder(BorderFactory.createEmptyBorder());
        mainSplit.setDividerSize(5);
        // Weight 0 keeps the palette's width fixed when the window resizes, so all extra width
        // goes to the editor side; the divider starts 265 px from the left.
        mainSplit.setResizeWeight(0);
        mainSplit.setDividerLocation(265);
        // This minimum stops the divider from being dragged to make the palette narrower than 180
        // px.
        palette.setMinimumSize(new Dimension(180, 100));

        add(mainSplit, BorderLayout.CENTER);

        // Fires on the Swing event thread every 200 ms, so changes made to the sprite by running
        // code show up in the readout and controls without any notification.
        new Timer(200, e -> info.updateLive()).start();
    }

    @Override public void projectChanged() { editor.reset(); console.clear(); }
    /**
     * Order matters: the editor is retargeted first, then the palette refreshes and the info bar
     * reloads from the newly selected target.
     */
    @Override public void selectionChanged() { editor.setTarget(ctx.selected()); palette.refresh(); info.load(); }
    @Override public void assetsChanged() { info.load(); }

    /** Sprite info bar: name, position readout, rotation style, draggable, visible. */
    private final class SpriteInfo extends JPanel {
        final JTextField name = new JTextField(12);
        final JLabel pos = new JLabel();
        /**
         * The styleName string is both stored on the sprite and compared in updateLive, so these
         * three strings must match exactly or no button will show as selected.
         */
        final JToggleButton all = rot("↻", "all around", "Rotation style: all around");
        final JToggleButton lr = rot("↔", "left-right", "Rotation style: left-right");
        final JToggleButton none = rot("•", "don't rotate", "Rotation style: don't rotate");
        final JCheckBox drag = new JCheckBox("can drag in player");
        final JCheckBox show = new JCheckBox("show");
        final JPanel spriteOnly = new JPanel();
        /**
         * Paints the selected target's current costume into a 44 px square; it paints nothing when
         * there is no selection or no costume.
         */
        final JComponent thumb = new JComponent() {
            @Override protected void paintComponent(Graphics g) {
                Target t = ctx.selected();
                if (t == null) return;
                Costume cs = t.costume();
                ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                if (cs != null) Thumbs.draw((Graphics2D) g, cs, 0, 0, 44);
            }
        };

        SpriteInfo() {
            super(new BorderLayout(8, 0));
            setBackground(Theme.PANEL);
            setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createMatteBorder(0, 0, 1, 0, Theme.BORDER),
                    Theme.pad(5, 8, 5, 8)));
            thumb.setPreferredSize(new Dimension(44, 44));
            add(thumb, BorderLayout.WEST);

            JPanel col = new JPanel();
            col.setOpaque(false);
            col.setLayout(new BoxLayout(col, BoxLayout.Y_AXIS));
            JPanel row1 = new JPanel();
            row1.setOpaque(false);
            row1.setLayout(new BoxLayout(row1, BoxLayout.X_AXIS));
            name.setFont(Theme.UI_TITLE);
            name.setMaximumSize(new Dimension(200, 26));
            // Rename runs on Enter and again on focus loss; the second call finds the text equal
            // to the name and returns early.
            name.addActionListener(e -> rename());
            name.addFocusListener(new FocusAdapter() {
                @Override public void focusLost(FocusEvent e) { rename(); }
            });
            row1.add(name);
            row1.add(Box.createHorizontalStrut(10));
            pos.setFont(Theme.UI);
            pos.setForeground(Theme.TEXT);
            row1.add(pos);
            row1.add(Box.createHorizontalGlue());
            row1.setAlignmentX(LEFT_ALIGNMENT);
            col.add(row1);

            spriteOnly.setOpaque(false);
            spriteOnly.setLayout(new BoxLayout(spriteOnly, BoxLayout.X_AXIS));
            JLabel rl = new JLabel("rotation style: ");
            rl.setFont(Theme.UI_SMALL);
            rl.setForeground(Theme.TEXT);
            spriteOnly.add(rl);
            ButtonGroup g = new ButtonGroup();
            // The ButtonGroup makes the three rotation buttons mutually exclusive.
            for (JToggleButton tb : new JToggleButton[]{all, lr, none}) {
                g.add(tb);
                spriteOnly.add(tb);
            }
            spriteOnly.add(Box.createHorizontalStrut(10));
            for (JCheckBox cb : new JCheckBox[]{drag, show}) {
                cb.setOpaque(false);
                cb.setFont(Theme.UI_SMALL);
                cb.setForeground(Theme.TEXT);
                // Not focusable, so clicking a checkbox leaves keyboard focus in the name field or
                // editor.
                cb.setFocusable(false);
                spriteOnly.add(cb);
            }
            spriteOnly.add(Box.createHorizontalGlue());
            spriteOnly.setAlignmentX(LEFT_ALIGNMENT);

            // The sprite is updated only when a Sprite is selected, but the project is marked
            // dirty in every case.
            drag.addActionListener(e -> {
                if (ctx.selected() instanceof Sprite sp) sp.draggable = drag.isSelected();
                ctx.setDirty(true);
            });
            show.addActionListener(e -> {
                if (ctx.selected() instanceof Sprite sp) sp.visible = show.isSelected();
                ctx.setDirty(true);
            });

            col.add(Box.createVerticalStrut(3));
            col.add(spriteOnly);
            add(col, BorderLayout.CENTER);
        }

        private JToggleButton rot(String text, String styleName, String tip) {
            JToggleButton b = new JToggleButton(text);
            b.setToolTipText(tip);
            b.setFocusable(false);
            b.setMargin(new Insets(0, 5, 0, 5));
            b.setFont(Theme.UI);
            b.addActionListener(e -> {
                if (ctx.selected() instanceof Sprite sp) sp.rotationStyle = styleName;
                ctx.setDirty(true);
            });
            return b;
        }

        /**
         * With no selection, the bar keeps whatever it last showed; for the stage, the name is
         * read-only and the sprite-only row is hidden.
         */
        void load() {
            Target t = ctx.selected();
            if (t == null) return;
            name.setText(t.name);
            name.setEditable(!t.isStage());
            spriteOnly.setVisible(!t.isStage());
            updateLive();
            thumb.repaint();
        }

        /**
         * Skipped while the bar is not on screen, so timer ticks cost almost nothing in other
         * modes.
         */
        void updateLive() {
            Target t = ctx.selected();
            if (t == null || !isShowing()) return;
            thumb.repaint();
            if (t instanceof Sprite sp) {
                // Values are rounded for display: x 12.6 shows as 13 and a direction of 89.5 shows
                // as 90.
                pos.setText(String.format("x: %d   y: %d   direction: %d°",
                        Math.round(sp.x), Math.round(sp.y),
                        Math.round(sp.direction)));
                // The controls are forced from the model on every tick, so they always mirror the
                // sprite even if code changed it.
                all.setSelected("all around".equals(sp.rotationStyle));
                lr.setSelected("left-right".equals(sp.rotationStyle));
                none.setSelected("don't rotate".equals(sp.rotationStyle));
                drag.setSelected(sp.draggable);
                show.setSelected(sp.visible);
            } else {
                // The stage branch shows a backdrop count: "1 backdrop", but "0 backdrops" or "3
                // backdrops".
                int n = t.costumes.size();
                pos.setText(n + (n == 1 ? " backdrop" : " backdrops") + " — the stage can't move, but it can run code too");
            }
        }

        /**
         * Only sprites can be renamed. Blank or unchanged text just restores the field, and " Cat
         * " is trimmed to "Cat" before the project makes it unique.
         */
        void rename() {
            Target t = ctx.selected();
            if (!(t instanceof Sprite)) return;
            String n = name.getText().trim();
            if (n.isEmpty() || n.equals(t.name)) { name.setText(t.name); return; }
            t.name = ctx.project().uniqueSpriteName(n);
            name.setText(t.name);
            // Both notifications fire; assetsChanged reaches this tab's own assetsChanged, which
            // reloads the bar with the final name.
            ctx.codeChanged();
            ctx.assetsChanged();
        }
    }
}
