/*
 * Displays the project's stage scaled to fit the panel at a fixed aspect, centered with
 * letterboxing, and turns mouse input into engine state and actions. Every mouse event first
 * updates the engine's pointer position in centered stage coordinates. A press picks the top-most
 * visible sprite under the pointer, and a small movement turns the press into a drag of that
 * sprite when allowed. A left-button release without movement reports a click on the pressed
 * sprite or the stage. Painting renders the project and variable monitors in stage coordinates,
 * and an ask box over the bottom of the stage collects typed answers for a callback.
 */
package fentania.ui;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.RoundRectangle2D;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import fentania.api.ScriptBase;
import fentania.engine.Engine;
import fentania.engine.Renderer;
import fentania.model.Project;
import fentania.model.Sprite;
import fentania.model.Stage;
import fentania.model.Target;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/** Draws the running project and handles mouse input (target clicks, dragging sprites that are
 * draggable or in editor mode). */
public class StagePanel extends JPanel {
    private final AppContext ctx;
    /**
     * In editor mode any sprite can be dragged, presses report the sprite to onSpritePressed, the
     * background uses the theme color and a border outlines the stage.
     */
    private final boolean editorMode;
    private final AskBox askBox = new AskBox();

    /** Called (editor mode) when the user clicks a sprite, for editor selection. */
    private Consumer<Sprite> onSpritePressed = s -> {};

    /**
     * Drag state, set by handlePress: the dragged sprite, its offset from the pointer in centered
     * stage units, the press point in panel pixels, whether the pointer has moved far enough to
     * count as a drag, and the target a release reports as clicked.
     */
    private Sprite dragging;
    private double dragOffX, dragOffY;
    private int pressX, pressY;
    private boolean moved;
    private Target pressedTarget;

    public StagePanel(AppContext ctx, boolean editorMode) {
        this.ctx = ctx;
        this.editorMode = editorMode;
        // No layout manager: doLayout places the ask box by hand over the stage rectangle.
        setLayout(null);
        setFocusable(true);
        setBackground(editorMode ? Theme.BG : Color.BLACK);
        setPreferredSize(new Dimension(Stage.WIDTH, Stage.HEIGHT));
        add(askBox);
        askBox.setVisible(false);
        MouseAdapter ma = new MouseAdapter() {
            @Override public void mousePressed(MouseEvent e) { handlePress(e); }
            @Override public void mouseReleased(MouseEvent e) { handleRelease(e); }
            @Override public void mouseDragged(MouseEvent e) { handleDrag(e); }
            @Override public void mouseMoved(MouseEvent e) { updateMouse(e); }
        };
        addMouseListener(ma);
        addMouseMotionListener(ma);
    }

    public void setOnSpritePressed(Consumer<Sprite> c) { onSpritePressed = c; }

    // ---------------- geometry ----------------

    /** The 4:3 area of this panel actually showing the stage, centered. */
    public Rectangle stageRect() {
        // Takes the smaller of the two scale factors so the whole stage fits, and splits the spare
        // space evenly on both sides. A panel 2*Stage.WIDTH wide and Stage.HEIGHT tall gives s =
        // min(2, 1) = 1, so the rectangle is exactly stage size and starts Stage.WIDTH/2 from the
        // left.
        int W = getWidth(), H = getHeight();
        double s = Math.min(W / (double) Stage.WIDTH, H / (double) Stage.HEIGHT);
        int sw = (int) Math.round(Stage.WIDTH * s);
        int sh = (int) Math.round(Stage.HEIGHT * s);
        return new Rectangle((W - sw) / 2, (H - sh) / 2, sw, sh);
    }

    /**
     * Pixels per stage unit, taken from the rounded rectangle width so it matches what is drawn.
     */
    private double scale() { return stageRect().width / (double) Stage.WIDTH; }

    /** Panel point to stage-local (origin top-left, y down). */
    private double[] toStage(MouseEvent e) {
        Rectangle r = stageRect();
        double s = scale();
        // Removes the letterbox offset, then divides by the scale; points outside the stage
        // rectangle give values outside the stage.
        return new double[] { (e.getX() - r.x) / s, (e.getY() - r.y) / s };
    }

    private void updateMouse(MouseEvent e) {
        Engine eng = ctx.engine();
        if (eng == null) return;
        double[] sp = toStage(e);
        // Converts to centered coordinates with x to the right and y up, clamped to -240..240 and
        // -180..180 so a pointer in the letterbox reads as an edge position. Stage-local (0, 0)
        // becomes (-240, 180); (300, 90) becomes (60, 90).
        eng.mouseX = Math.max(-240.0, Math.min(240.0, sp[0] - 240.0));
        eng.mouseY = Math.max(-180.0, Math.min(180.0, 180.0 - sp[1]));
    }

    // ---------------- interaction ----------------

    private Sprite spriteAt(double sx, double sy) {
        // The layer list is in drawing order, so scanning from the end returns the sprite drawn on
        // top; hidden sprites are skipped. Needs a project, which handlePress checks first.
        List<Sprite> layers = ctx.project().layers;
        for (int i = layers.size() - 1; i >= 0; i--) {   // top-most first
            Sprite s = layers.get(i);
            if (s.visible && Renderer.hitTest(s, sx, sy)) return s;
        }
        return null;
    }

    private void handlePress(MouseEvent e) {
        // Focus lets key events reach the panel. The pointer is updated before the project check,
        // so the engine position stays current even when the press does nothing else.
        requestFocusInWindow();
        updateMouse(e);
        if (ctx.project() == null || ctx.engine() == null) return;
        ctx.engine().mouseDown = true;
        double[] sp = toStage(e);
        Sprite hit = spriteAt(sp[0], sp[1]);
        pressX = e.getX();
        pressY = e.getY();
        moved = false;
        // A press on empty stage targets the stage itself, so the release can report a stage
        // click.
        pressedTarget = hit != null ? hit : ctx.project().stage;
        dragging = null;
        // Only the left button drags, and outside editor mode only sprites flagged draggable. The
        // offset keeps the grab point under the pointer: a sprite at x = 10 grabbed at pointer x =
        // 25 gets dragOffX = -15, so moving the pointer to 35 places it at 20.
        if (hit != null && (editorMode || hit.draggable) && SwingUtilities.isLeftMouseButton(e)) {
            dragging = hit;
            dragOffX = hit.x - (sp[0] - 240.0);
            dragOffY = hit.y - (180.0 - sp[1]);
        }
        // Editor selection receives hit.root(), not the hit sprite itself.
        if (hit != null && editorMode) onSpritePressed.accept(hit.root());
    }

    private void handleDrag(MouseEvent e) {
        updateMouse(e);
        // A drag starts once the Manhattan distance from the press exceeds 3 px, so 2 across and 2
        // down counts. moved stays true until the next press, which also suppresses the click on
        // release.
        if (Math.abs(e.getX() - pressX) + Math.abs(e.getY() - pressY) > 3) moved = true;
        if (dragging != null && moved) {
            double[] sp = toStage(e);
            // Positions are rounded to whole stage units.
            dragging.x = Math.round(sp[0] - 240.0 + dragOffX);
            dragging.y = Math.round(180.0 - sp[1] + dragOffY);
            bringToFront(dragging);   // dragged sprite stays on top
            setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
            // Moving a clone does not mark the project dirty; moving any other sprite does.
            if (!dragging.isClone) ctx.setDirty(true);
            repaint();
        }
    }

    /** Moves a sprite to the end of the drawing order (= rendered on top) if it isn't already. */
    private void bringToFront(Sprite s) {
        List<Sprite> layers = ctx.project().layers;
        // The last-element check skips a sprite already in front; if s is not in the list, remove
        // returns false and nothing is added.
        if (layers.get(layers.size() - 1) != s && layers.remove(s)) layers.add(s);
    }

    private void handleRelease(MouseEvent e) {
        updateMouse(e);
        Engine eng = ctx.engine();
        if (eng != null) eng.mouseDown = false;
        setCursor(Cursor.getDefaultCursor());
        // A click fires only for a left-button release with no drag movement, so the right button
        // never reports one.
        if (!moved && pressedTarget != null && SwingUtilities.isLeftMouseButton(e)) {
            eng.targetClicked(pressedTarget);
        }
        // Cleared on every release; the next press sets them again.
        dragging = null;
        pressedTarget = null;
    }

    // ---------------- painting ----------------

    @Override protected void paintComponent(Graphics g0) {
        super.paintComponent(g0);
        Project p = ctx.project();
        if (p == null) return;
        // Draws on a copy so the clip, translation and scale stay off g0, which is used afterwards
        // for the editor border in panel coordinates.
        Graphics2D g = (Graphics2D) g0.create();
        Rectangle r = stageRect();
        g.clipRect(r.x, r.y, r.width, r.height);   // nothing renders outside the stage rect
        g.translate(r.x, r.y);
        double s = scale();
        // From here on drawing is in stage-local units; monitors are painted in the same space, so
        // they scale with the stage.
        g.scale(s, s);
        Renderer.render(g, p, null, true);
        paintMonitors(g);
        g.dispose();
        if (editorMode) {
            g0.setColor(Theme.BORDER);
            // Width and height minus one keep the right and bottom edges of the outline inside the
            // stage rectangle.
            g0.drawRect(r.x, r.y, r.width - 1, r.height - 1);
        }
    }

    /** Light rounded-rect readout, top-left: label + orange value box, one per active monitor. */
    private static final Font MON_FONT = new Font(Font.SANS_SERIF, Font.BOLD, 11);
    private static final Color MON_ORANGE = new Color(0xEE7D16);

    /**
     * Stacks one readout per monitor from the engine's snapshot, starting 5 units from the top and
     * stepping 26 each time (22 high plus a 4 gap).
     */
    private void paintMonitors(Graphics2D g) {
        Engine eng = ctx.engine();
        if (eng == null) return;
        int oy = 5;
        g.setFont(MON_FONT);
        FontMetrics fm = g.getFontMetrics();
        for (Map.Entry<String, Supplier<Object>> m : eng.monitorSnapshot()) {
            String val;
            // Any failure while reading a monitor shows ? instead of breaking the paint; long
            // values are cut to 40 characters plus an ellipsis.
            try { val = ScriptBase.str(m.getValue().get()); } catch (Throwable t) { val = "?"; }
            if (val.length() > 40) val = val.substring(0, 40) + "…";
            String lab = m.getKey();
            int labW = fm.stringWidth(lab);
            // The value box is the text width plus 10, at least 32. The extra 16 in totalW is 6 of
            // left padding, 5 between label and value box, and 5 after it: the box starts at 16 +
            // labW and the outline ends at 21 + labW + valW.
            int valW = Math.max(fm.stringWidth(val) + 10, 32);
            int totalW = labW + valW + 16;
            int h = 22;
            g.setColor(new Color(238, 238, 238, 235));
            g.fill(new RoundRectangle2D.Double(5, oy, totalW, h, 8, 8));
            g.setColor(new Color(0x949494));
            g.setStroke(new BasicStroke(1f));
            g.draw(new RoundRectangle2D.Double(5, oy, totalW, h, 8, 8));
            g.setColor(new Color(0x484848));
            g.drawString(lab, 5 + 6, oy + 15);
            int vx = 5 + 6 + labW + 5;
            g.setColor(MON_ORANGE);
            g.fill(new RoundRectangle2D.Double(vx, oy + 3, valW, 16, 6, 6));
            g.setColor(Color.WHITE);
            g.drawString(val, vx + (valW - fm.stringWidth(val)) / 2f, oy + 15);
            oy += h + 4;
        }
    }

    // ---------------- ask/answer ----------------

    public void showAsk(String question, Consumer<String> onAnswer) {
        // Swing components must be changed on the event thread, so the work is deferred there and
        // callers on other threads can use this method. doLayout repositions the box for the
        // current stage size; focus is requested only if the panel is on screen.
        SwingUtilities.invokeLater(() -> {
            askBox.open(question, onAnswer);
            doLayout();
            if (isShowing()) askBox.field.requestFocusInWindow();
        });
    }

    /**
     * Also deferred to the event thread; closing drops the pending callback without calling it.
     */
    public void hideAsk() {
        SwingUtilities.invokeLater(() -> askBox.close());
    }

    /**
     * Anchors the ask box 8 px inside the bottom-left of the stage rectangle at its preferred
     * height. It spans the stage width minus 16, never under 100 px, so a 400 px wide stage gives
     * a 384 px box.
     */
    @Override public void doLayout() {
        Rectangle r = stageRect();
        Dimension pref = askBox.getPreferredSize();
        int w = Math.max(100, r.width - 16);
        askBox.setBounds(r.x + 8, r.y + r.height - pref.height - 8, w, pref.height);
    }

    // ---------------- ask box widget ----------------

    private final class AskBox extends JPanel {
        final JLabel q = new JLabel();
        final JTextField field = new JTextField();
        /**
         * Callback for the current question; null while closed.
         */
        Consumer<String> onAnswer;

        AskBox() {
            super(new BorderLayout(4, 2));
            setBackground(Color.WHITE);
            setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createLineBorder(new Color(0x2CA5E2), 2, true), Theme.pad(4, 6, 4, 4)));
            q.setFont(Theme.UI_BOLD);
            q.setForeground(Theme.TEXT_DARK);
            field.setFont(Theme.UI);
            JButton go = new JButton("✔");
            // Not focusable, so clicking it leaves focus in the text field.
            go.setFocusable(false);
            go.setMargin(new Insets(0, 6, 0, 6));
            go.setBackground(new Color(0x2CA5E2));
            go.setForeground(Color.WHITE);
            add(q, BorderLayout.NORTH);
            add(field, BorderLayout.CENTER);
            add(go, BorderLayout.EAST);
            // Enter in the field and the button both submit.
            field.addActionListener(e -> submit());
            go.addActionListener(e -> submit());
        }

        void open(String question, Consumer<String> onAnswer) {
            this.onAnswer = onAnswer;
            q.setText(question);
            // A null or empty question hides the label, leaving only the input.
            q.setVisible(question != null && !question.isEmpty());
            field.setText("");
            setVisible(true);
            revalidate();
        }

        void close() {
            onAnswer = null;
            setVisible(false);
            // Repaints the stage so the area the box covered is redrawn.
            StagePanel.this.repaint();
        }

        void submit() {
            // The callback is taken before close, because close nulls it. The field keeps its text
            // after close, so the answer can still be read. Focus then returns to the panel so it
            // gets key events again.
            Consumer<String> cb = onAnswer;
            close();
            if (cb != null) cb.accept(field.getText());
            StagePanel.this.requestFocusInWindow();
        }
    }
}
