/*
 * Lets the user edit a costume's bitmap on a working ARGB canvas whose middle is the costume's
 * centre of rotation, then writes each result back to the costume. setCostume builds the canvas
 * from the costume image. Tools in the inner CanvasView, the toolbar transforms and the preview
 * dialogs then change the canvas. Every edit first calls pushUndo to save a copy of the canvas,
 * and finishes with commit. commit crops a sprite to its drawn pixels (a backdrop keeps the whole
 * canvas), stores it in the costume and runs the onChanged callback. The tool, colour, size and
 * filled fields are shared by the widgets that set them and the canvas code that draws with them.
 */
package fentania.ui;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.Deque;

import fentania.model.Costume;
import fentania.model.Stage;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;
import javax.swing.SpinnerNumberModel;

/**
 * A bitmap costume editor: a drawing canvas, a set of tools (brush, eraser, line, rectangle,
 * ellipse, fill, text, colour picker, set centre) and a palette. The canvas keeps the costume's
 * centre of rotation at its middle.
 */
public class PaintEditor extends JPanel {

    /**
     * The tool chosen in the left strip; press, release, shape and the live preview each branch on
     * it.
     */
    enum Tool { BRUSH, ERASER, LINE, RECT, ELLIPSE, FILL, TEXT, PICK, CENTER }

    private Costume costume;          // the costume currently being edited
    private boolean stageMode;        // true when editing the backdrop
    /**
     * Its middle point (width / 2, height / 2) is the centre of rotation, and setCostume and
     * transformed keep both sides even so that middle is a whole pixel position.
     */
    private BufferedImage canvas;     // the working bitmap, centred on the costume's centre of rotation
    /**
     * Scales every stage-sized length: the smallest canvas side, the brush stroke width (size *
     * res) and the text font size.
     */
    private int res = 1;              // render resolution multiplier (mirrors costume.resolution)

    /**
     * A no-op by default, so commit can run it before any listener has been set.
     */
    private Runnable onChanged = () -> {};   // fired whenever the costume is updated

    // tool state
    private Tool tool = Tool.BRUSH;
    private Color color = new Color(0x333333);
    /**
     * Set by the size slider (1 to 40) and read afresh by each new stroke, shape or text.
     */
    private int size = 4;             // brush width in stage pixels
    /**
     * Only the rectangle and ellipse tools read it; lines and freehand strokes are always
     * outlines.
     */
    private boolean filled = true;    // filled shapes vs. outlines

    // history
    private final Deque<BufferedImage> undo = new ArrayDeque<>();
    /**
     * Both stacks hold whole canvas copies, newest first. pushUndo caps undo at 40 entries and
     * empties redo, so a new edit ends any redo chain.
     */
    private final Deque<BufferedImage> redo = new ArrayDeque<>();

    // widgets
    private final CanvasView view = new CanvasView();
    private final JButton colorButton = new JButton();
    /**
     * Shows the costume name and its rounded stage size; updateInfo refreshes it after each load
     * or commit.
     */
    private final JLabel info = new JLabel(" ");

    /** Palette: black, greys and white, then a range of hues and a few light tints. */
    private static final Color[] SWATCHES = {
        new Color(0x000000), new Color(0x555555), new Color(0x999999), new Color(0xFFFFFF),
        new Color(0xE53935), new Color(0xFB8C00), new Color(0xFDD835), new Color(0x43A047),
        new Color(0x00ACC1), new Color(0x1E88E5), new Color(0x5E35B1), new Color(0xD81B60),
        new Color(0x8D6E63), new Color(0xFFCCBC), new Color(0xA5D6A7), new Color(0x90CAF9)
    };

    /** Upper limit for a side of a grown canvas. */
    private static final int MAX_CANVAS = 4000;

    /**
     * Builds two toolbar rows in the north, the tool strip in the west, the canvas in the centre
     * and colour/size/fill options in the south.
     */
    public PaintEditor() {
        super(new BorderLayout());
        setBackground(Theme.PANEL);

        // ---- top toolbar: history actions + transforms ----
        JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 3));
        top.setOpaque(false);
        top.add(small("Undo", this::doUndo, "Undo the last change"));
        top.add(small("Redo", this::doRedo, "Redo"));
        top.add(small("Clear", this::clear, "Erase the whole costume"));
        info.setFont(Theme.UI_SMALL);
        info.setForeground(Theme.TEXT);
        top.add(Box.createHorizontalStrut(10));
        top.add(info);

        JPanel transform = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 1));
        transform.setOpaque(false);
        JLabel t = new JLabel("Transform:"); t.setFont(Theme.UI_SMALL); t.setForeground(Theme.TEXT);
        transform.add(t);
        transform.add(small("Flip \u2194", () -> flip(true),  "Mirror left-right"));
        transform.add(small("Flip \u2195", () -> flip(false), "Mirror upside-down"));
        transform.add(small("\u27f2 90\u00b0", () -> rotateBy(-90), "Rotate 90\u00b0 anticlockwise"));
        transform.add(small("\u27f3 90\u00b0", () -> rotateBy(90),  "Rotate 90\u00b0 clockwise"));
        transform.add(small("Rotate\u2026", this::rotateDialog, "Rotate by any angle (with preview)"));
        transform.add(small("Resize\u2026", this::resizeDialog,  "Make the costume bigger or smaller (with preview)"));
        transform.add(small("Invert colours", this::invertColors, "Turn every colour into its opposite (black \u2194 white)"));

        JPanel topBars = new JPanel();          // two stacked toolbar rows
        topBars.setOpaque(false);
        topBars.setLayout(new BoxLayout(topBars, BoxLayout.Y_AXIS));
        top.setAlignmentX(LEFT_ALIGNMENT);
        transform.setAlignmentX(LEFT_ALIGNMENT);
        topBars.add(top);
        topBars.add(transform);
        add(topBars, BorderLayout.NORTH);

        // ---- left: tool strip ----
        JPanel tools = new JPanel(new GridLayout(0, 1, 2, 2));
        tools.setOpaque(false);
        tools.setBorder(Theme.pad(4, 4, 4, 4));
        ButtonGroup group = new ButtonGroup();
        // Each entry pairs a tool with its button label; the array order is the order of the
        // buttons in the strip.
        Object[][] toolDefs = {
            {Tool.BRUSH, "Brush"}, {Tool.LINE, "Line"}, {Tool.RECT, "Rectangle"}, {Tool.ELLIPSE, "Ellipse"},
            {Tool.TEXT, "Text"}, {Tool.FILL, "Fill"}, {Tool.ERASER, "Eraser"},
            {Tool.PICK, "Pick colour"}, {Tool.CENTER, "Set centre"}
        };
        for (Object[] d : toolDefs) {
            JToggleButton b = new JToggleButton((String) d[1]);
            b.setFont(Theme.UI_SMALL);
            b.setFocusable(false);
            b.setMargin(new Insets(2, 4, 2, 4));
            Tool tl = (Tool) d[0];
            // Choosing a tool also sets the canvas cursor: a text cursor for Text and a crosshair
            // for every other tool.
            b.addActionListener(e -> { tool = tl; view.setCursor(Cursor.getPredefinedCursor(
                    tool == Tool.TEXT ? Cursor.TEXT_CURSOR : Cursor.CROSSHAIR_CURSOR)); });
            // Preselects Brush so the button group matches the field's starting tool.
            if (tl == Tool.BRUSH) b.setSelected(true);
            group.add(b);
            tools.add(b);
        }
        JPanel toolRail = new JPanel(new BorderLayout());
        toolRail.setOpaque(false);
        // Putting the grid in NORTH of a BorderLayout keeps the buttons at their preferred height
        // instead of stretching them down the rail.
        toolRail.add(tools, BorderLayout.NORTH);
        add(toolRail, BorderLayout.WEST);

        // ---- center: the canvas ----
        add(view, BorderLayout.CENTER);

        // ---- bottom: colour + size + shape options ----
        JPanel bar = new JPanel();
        bar.setOpaque(false);
        bar.setLayout(new BoxLayout(bar, BoxLayout.X_AXIS));
        bar.setBorder(Theme.pad(4, 6, 6, 6));

        colorButton.setPreferredSize(new Dimension(34, 34));
        colorButton.setMaximumSize(new Dimension(34, 34));
        colorButton.setToolTipText("More colours\u2026");
        colorButton.setFocusable(false);
        colorButton.setIcon(Icons.of(26, 26, g -> {           // shows the chosen colour
            g.setColor(color);
            g.fillRect(0, 0, 26, 26);
            g.setColor(Color.GRAY);
            g.drawRect(0, 0, 25, 25);
        }));
        // JColorChooser returns null when the user cancels, so the current colour is then left
        // unchanged.
        colorButton.addActionListener(e -> {
            Color c = JColorChooser.showDialog(this, "Choose a colour", color);
            if (c != null) setColor(c);
        });
        bar.add(colorButton);
        bar.add(Box.createHorizontalStrut(6));

        // compact 8x2 swatch grid
        JPanel swatches = new JPanel(new GridLayout(2, 8, 2, 2));
        swatches.setOpaque(false);
        for (Color c : SWATCHES) {
            JButton s = new JButton();
            s.setPreferredSize(new Dimension(16, 16));
            s.setFocusable(false);
            s.setBorder(BorderFactory.createLineBorder(Color.GRAY));
            s.setBackground(c);
            // With the content area unfilled and the button opaque, the background colour is what
            // fills the swatch.
            s.setContentAreaFilled(false);
            s.setOpaque(true);
            s.addActionListener(e -> setColor(c));
            swatches.add(s);
        }
        swatches.setMaximumSize(new Dimension(160, 36));
        bar.add(swatches);

        bar.add(Box.createHorizontalStrut(10));
        JLabel sizeLabel = new JLabel("size");
        sizeLabel.setFont(Theme.UI_SMALL);
        bar.add(sizeLabel);
        JSlider sizeSlider = new JSlider(1, 40, size);
        sizeSlider.setOpaque(false);
        sizeSlider.setMaximumSize(new Dimension(130, 30));
        // Only the field changes here; strokes already in progress keep the width they started
        // with.
        sizeSlider.addChangeListener(e -> size = sizeSlider.getValue());
        bar.add(sizeSlider);

        JCheckBox fill = new JCheckBox("filled shapes", true);
        fill.setOpaque(false);
        fill.setFont(Theme.UI_SMALL);
        fill.setFocusable(false);
        fill.addActionListener(e -> filled = fill.isSelected());
        bar.add(fill);

        bar.add(Box.createHorizontalGlue());
        add(bar, BorderLayout.SOUTH);
    }

    /** A small uniform button. */
    private JButton small(String text, Runnable action, String tip) {
        // Same as the two-argument form, plus a tooltip.
        JButton b = small(text, action);
        b.setToolTipText(tip);
        return b;
    }

    /**
     * Themed small-font button that runs the given action on click.
     */
    private JButton small(String text, Runnable action) {
        JButton b = Theme.button(text);
        b.setFont(Theme.UI_SMALL);
        b.setMargin(new Insets(1, 6, 1, 6));
        b.addActionListener(e -> action.run());
        return b;
    }

    /**
     * Repaints the colour button so its icon is redrawn with the new colour.
     */
    private void setColor(Color c) {
        color = c;
        colorButton.repaint();
    }

    public void setOnChanged(Runnable onChanged) { this.onChanged = onChanged; }

    /** Loads a costume for editing, on a canvas at least the stage size and centred on its centre of rotation. */
    public void setCostume(Costume costume, boolean stageMode) {
        this.costume = costume;
        this.stageMode = stageMode;
        undo.clear();
        redo.clear();
        if (costume == null) {
            canvas = null;
            view.repaint();
            return;
        }
        BufferedImage img = costume.image;
        res = costume.resolution;
        int w = Stage.WIDTH * res, h = Stage.HEIGHT * res;   // the canvas is always at least the stage, at the costume's resolution
        // costumes can lie off the stage: grow the canvas to hold the whole picture,
        // both inside and outside the stage area
        w = Math.max(w, (int) Math.ceil(2.0 * Math.max(costume.cx, img.getWidth() - costume.cx)));
        h = Math.max(h, (int) Math.ceil(2.0 * Math.max(costume.cy, img.getHeight() - costume.cy)));
        // Even sides make w / 2.0 a whole number, so the centre sits exactly between pixels and
        // commit's crop offsets stay exact.
        w = even(w);
        h = even(h);
        canvas = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = canvas.createGraphics();
        // The offset puts the image's (cx, cy) at the canvas middle; for a wide image with cx 50
        // on a 500 canvas it is drawn at x = 200.
        g.drawImage(img, (int) Math.round(w / 2.0 - costume.cx),
                        (int) Math.round(h / 2.0 - costume.cy), null);
        g.dispose();

        updateInfo();
        view.repaint();
    }

    /** Re-reads the costume's image. */
    public void reload() { setCostume(costume, stageMode); }

    public Costume costume() { return costume; }

    /**
     * A single space rather than an empty string keeps the label's height when there is no
     * costume.
     */
    private void updateInfo() {
        if (costume == null) info.setText(" ");
        else info.setText(String.format("%s  %d \u00d7 %d", costume.name,
                Math.round(costume.stageWidth()), Math.round(costume.stageHeight())));
    }

    // ---- history ----

    private void pushUndo() {
        // Must be called before the canvas is changed, since drawing alters the canvas in place.
        // The new copy goes on the head, so removeLast drops the oldest entries.
        undo.push(Costume.copyImage(canvas));
        while (undo.size() > 40) undo.removeLast();
        redo.clear();
    }

    /**
     * The current canvas moves to redo and the popped copy becomes the canvas. That copy may
     * differ in size after a rotate or resize, and commit crops and centres it like any other
     * edit.
     */
    private void doUndo() {
        if (canvas == null || undo.isEmpty()) return;
        redo.push(Costume.copyImage(canvas));
        canvas = undo.pop();
        commit();
    }

    /**
     * Mirror of doUndo: the current canvas goes back on undo and the redo copy is committed.
     */
    private void doRedo() {
        if (canvas == null || redo.isEmpty()) return;
        undo.push(Costume.copyImage(canvas));
        canvas = redo.pop();
        commit();
    }

    /**
     * The Clear composite sets every pixel to fully transparent. For a sprite, commit then finds
     * no opaque bounds and stores a 2 x 2 blank.
     */
    private void clear() {
        if (canvas == null) return;
        pushUndo();
        Graphics2D g = canvas.createGraphics();
        g.setComposite(AlphaComposite.Clear);
        g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        g.dispose();
        commit();
    }

    // ---- costume transforms ----

    /** Mirrors the canvas about the vertical midline (horizontal) or the horizontal one (vertical). */
    private void flip(boolean horizontal) {
        // A negative draw width or height mirrors the image across the canvas. The sides are even,
        // so the middle maps onto itself and the centre of rotation stays put.
        if (canvas == null) return;
        pushUndo();
        BufferedImage out = new BufferedImage(canvas.getWidth(), canvas.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        if (horizontal)
            g.drawImage(canvas, canvas.getWidth(), 0, -canvas.getWidth(), canvas.getHeight(), null);
        else
            g.drawImage(canvas, 0, canvas.getHeight(), canvas.getWidth(), -canvas.getHeight(), null);
        g.dispose();
        canvas = out;
        commit();
    }

    /**
     * Renders {@code src} through the affine transform {@code tx} (about its centre) into a new
     * image. For a sprite costume the result is resized (at least the stage, at most
     * {@link #MAX_CANVAS}) to hold the whole warped drawing; a backdrop keeps its canvas size.
     */
    private BufferedImage transformed(BufferedImage src, AffineTransform tx, boolean crisp) {
        // hw and hh are the source middle, that is the centre of rotation; the warp is applied
        // about that point.
        int w = src.getWidth(), h = src.getHeight();
        double hw = w / 2.0, hh = h / 2.0;
        int ow = w, oh = h;
        if (!stageMode) {            // size the canvas to contain the warped picture
            // A null result means a blank drawing, and the output then keeps the source size.
            Rectangle b = opaqueBounds(src);        // only the drawing counts, not the empty space
            if (b != null) {
                // The drawing's box is taken relative to the centre, then transformed. Each side
                // becomes twice the farthest reach from the centre plus a 4-pixel margin. Example:
                // a quarter turn of a box spanning x -100..20 and y -10..10 gives x -10..10 and y
                // -100..20, so pw = 24 and ph = 204 before the stage minimum and MAX_CANVAS limit.
                Rectangle2D b2 = tx.createTransformedShape(
                        new Rectangle2D.Double(b.x - hw, b.y - hh, b.width, b.height)).getBounds2D();
                int pw = (int) Math.ceil(2 * Math.max(Math.abs(b2.getMinX()), Math.abs(b2.getMaxX()))) + 4;
                int ph = (int) Math.ceil(2 * Math.max(Math.abs(b2.getMinY()), Math.abs(b2.getMaxY()))) + 4;
                ow = even(Math.min(MAX_CANVAS, Math.max(Stage.WIDTH * res, pw)));
                oh = even(Math.min(MAX_CANVAS, Math.max(Stage.HEIGHT * res, ph)));
            }
        }
        BufferedImage out = new BufferedImage(ow, oh, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        // Crisp mode (quarter turns) uses nearest-neighbour with antialiasing off so pixels are
        // moved without blending; the dialogs use bicubic smoothing.
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                crisp ? RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR
                      : RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                crisp ? RenderingHints.VALUE_ANTIALIAS_OFF : RenderingHints.VALUE_ANTIALIAS_ON);
        // Read the three steps in reverse for each pixel: shift the source centre to the origin,
        // apply tx, then move the origin to the middle of the output.
        g.translate(ow / 2.0, oh / 2.0);    // move the old centre of rotation to the new middle
        g.transform(tx);
        g.translate(-hw, -hh);
        g.drawImage(src, 0, 0, null);
        g.dispose();
        return out;
    }

    /** Rounds up to an even number. */
    private static int even(int n) {
        // n & 1 is 1 for an odd non-negative n, so 7 becomes 8 and 8 stays 8.
        return n + (n & 1);
    }

    private void rotateBy(int degrees) {
        if (canvas == null) return;
        pushUndo();
        // Integer division turns 90 into one quadrant and -90 into minus one. With y pointing
        // down, a positive quadrant turns the picture clockwise on screen.
        canvas = transformed(canvas, AffineTransform.getQuadrantRotateInstance(degrees / 90), true);
        commit();
    }

    private void invertColors() {
        if (canvas == null) return;
        pushUndo();
        int w = canvas.getWidth(), h = canvas.getHeight();
        // Works on the whole ARGB pixel array at once.
        int[] px = canvas.getRGB(0, 0, w, h, null, 0, w);
        for (int i = 0; i < px.length; i++) {
            int a = px[i] >>> 24;
            // Only the colour bits are flipped and alpha is kept, so 0xFF333333 becomes
            // 0xFFCCCCCC.
            if (a != 0)            // transparency stays transparent; every visible colour flips
                px[i] = (a << 24) | (~px[i] & 0xFFFFFF);
        }
        canvas.setRGB(0, 0, w, h, px, 0, w);
        commit();
    }

    /**
     * Shows a transform dialog with a live preview. {@code makePreview} wires the dialog controls
     * to a runnable that re-renders the warp; on OK the transform is applied as one undo step.
     */
    private void previewDialog(String title, JComponent controls,
                               java.util.function.Supplier<AffineTransform> tx,
                               java.util.function.Consumer<Runnable> makePreview) {
        // The preview runnable replaces canvas with a warp of the saved original and only
        // repaints. It never pushes undo or commits, so the costume is untouched until OK.
        if (canvas == null) return;
        BufferedImage original = canvas;
        makePreview.accept(() -> {                    // re-warp the ORIGINAL and show it
            AffineTransform t = tx.get();
            canvas = t.isIdentity() ? original : transformed(original, t, false);
            view.repaint();
        });
        JOptionPane pane = new JOptionPane(controls, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
        JDialog dialog = pane.createDialog(this, title);
        // getLocationOnScreen needs the view on screen, so the dialog is only repositioned when
        // the view is showing.
        if (view.isShowing()) {                       // place the dialog beside the preview
            Point p = view.getLocationOnScreen();
            dialog.setLocation(Math.max(0, p.x - dialog.getWidth() + 120), p.y + 8);
        }
        dialog.setVisible(true);
        dialog.dispose();
        // OK reports as the integer equal to YES_OPTION. Closing the window or Cancel gives any
        // other value, so ok stays false.
        boolean ok = Integer.valueOf(JOptionPane.YES_OPTION).equals(pane.getValue());
        AffineTransform t = tx.get();
        // The original must be back in canvas before pushUndo, or the undo step would save the
        // preview instead of the pre-edit drawing.
        canvas = original;                            // restore, then apply for real (one undo step)
        // An identity transform, such as an angle of 0 or 100% on both axes, applies nothing and
        // adds no undo step.
        if (ok && !t.isIdentity()) {
            pushUndo();
            canvas = transformed(original, t, false);
            commit();
        } else {
            view.repaint();
        }
    }

    /** A dialog to rotate by an arbitrary angle (slider + exact spinner + quick steps), with preview. */
    private void rotateDialog() {
        if (canvas == null) return;
        // The slider covers one turn (-180 to 180) while the spinner allows -360 to 360. The
        // spinner value drives the rotation, and the slider only mirrors it.
        JSlider slider = new JSlider(-180, 180, 0);
        slider.setMajorTickSpacing(90);
        slider.setMinorTickSpacing(15);
        slider.setPaintTicks(true);
        slider.setPaintLabels(true);
        JSpinner spin = new JSpinner(new SpinnerNumberModel(0, -360, 360, 1));

        JPanel panel = new JPanel(new BorderLayout(6, 6));
        JLabel hint = new JLabel("Angle in degrees (positive = clockwise):");
        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        row.add(spin);
        for (int step : new int[]{-45, 45, 180}) {
            JButton b = new JButton((step > 0 ? "+" : "") + step + "\u00b0");
            b.setMargin(new Insets(1, 6, 1, 6));
            // Each quick-step button adds its step to the spinner's current value, and the spinner
            // listener below then updates the slider and the preview.
            b.addActionListener(e -> spin.setValue(((Number) spin.getValue()).intValue() + step));
            row.add(b);
        }
        panel.add(hint, BorderLayout.NORTH);
        panel.add(slider, BorderLayout.CENTER);
        panel.add(row, BorderLayout.SOUTH);
        panel.setPreferredSize(new Dimension(380, 130));

        // The flag stops each listener's setValue on the other control from calling back into it
        // and bouncing between the two.
        boolean[] sync = {false};
        previewDialog("Rotate costume", panel,
                () -> AffineTransform.getRotateInstance(Math.toRadians(((Number) spin.getValue()).doubleValue())),
                preview -> {
                    spin.addChangeListener(e -> {
                        if (sync[0]) return;
                        sync[0] = true;
                        int v = ((Number) spin.getValue()).intValue();
                        // Wraps any angle into -180..179. Example: 270 gives ((450 % 360) + 360) %
                        // 360 - 180 = -90, the same direction as 270; -200 gives 160.
                        slider.setValue(((v + 180) % 360 + 360) % 360 - 180);   // keep the slider in range
                        sync[0] = false;
                        preview.run();
                    });
                    slider.addChangeListener(e -> {
                        if (sync[0]) return;
                        sync[0] = true;
                        spin.setValue(slider.getValue());
                        sync[0] = false;
                        preview.run();
                    });
                });
    }

    /** A dialog to resize the costume by percentage (per axis or locked proportions), with preview. */
    private void resizeDialog() {
        // The percentages are applied to a base size that is only shown in the label. A backdrop
        // uses the full stage size as its base, and a sprite uses the costume's own stage size.
        if (canvas == null || costume == null) return;
        double ow = costume.stageWidth(), oh = costume.stageHeight();
        if (stageMode) { ow = Stage.WIDTH; oh = Stage.HEIGHT; }   // a backdrop is measured as the full stage
        final double baseW = ow, baseH = oh;

        JSpinner wSpin = new JSpinner(new SpinnerNumberModel(100.0, 1.0, 1000.0, 5.0));
        JSpinner hSpin = new JSpinner(new SpinnerNumberModel(100.0, 1.0, 1000.0, 5.0));
        JCheckBox lock = new JCheckBox("Keep proportions", true);
        JLabel sizeLabel = new JLabel();

        JPanel panel = new JPanel(new GridLayout(0, 2, 6, 6));
        panel.add(new JLabel("Width (%):"));  panel.add(wSpin);
        panel.add(new JLabel("Height (%):")); panel.add(hSpin);
        panel.add(lock);
        JPanel quick = new JPanel(new FlowLayout(FlowLayout.LEFT, 3, 0));
        for (int p : new int[]{50, 75, 150, 200}) {
            JButton b = new JButton(p + "%");
            b.setMargin(new Insets(1, 4, 1, 4));
            // Quick buttons set both spinners, so the new size stays proportional even with the
            // lock off.
            b.addActionListener(e -> { wSpin.setValue((double) p); hSpin.setValue((double) p); });
            quick.add(b);
        }
        panel.add(quick);
        panel.add(new JLabel("New size:"));
        panel.add(sizeLabel);

        // Example: a base width of 120 at 150% shows 180.
        Runnable refresh = () -> sizeLabel.setText(String.format("%d \u00d7 %d",
                Math.round(baseW * pct(wSpin) / 100.0), Math.round(baseH * pct(hSpin) / 100.0)));
        refresh.run();
        boolean[] sync = {false};
        previewDialog("Resize costume", panel,
                () -> AffineTransform.getScaleInstance(pct(wSpin) / 100.0, pct(hSpin) / 100.0),
                preview -> {
                    // Shared by both spinners. With the lock on, whichever spinner changed is
                    // copied to the other, and the sync flag stops that copy from firing this
                    // logic again.
                    javax.swing.event.ChangeListener live = e -> {
                        if (sync[0]) return;
                        sync[0] = true;
                        if (lock.isSelected()) {
                            if (e.getSource() == wSpin) hSpin.setValue(wSpin.getValue());
                            else wSpin.setValue(hSpin.getValue());
                        }
                        sync[0] = false;
                        refresh.run();
                        preview.run();
                    };
                    wSpin.addChangeListener(live);
                    hSpin.addChangeListener(live);
                });
    }

    /**
     * Reads the spinner's number as a double percentage.
     */
    private static double pct(JSpinner s) { return ((Number) s.getValue()).doubleValue(); }

    // ---- committing ----

    /**
     * Pushes the canvas onto the costume and reports the change.
     *
     * <p>A sprite costume is cropped to the drawn pixels, with the centre of rotation at the
     * canvas middle. A backdrop keeps the whole canvas.
     */
    private void commit() {
        // Does nothing without both a costume and a canvas.
        if (costume == null || canvas == null) return;
        int w = canvas.getWidth(), h = canvas.getHeight();
        if (stageMode) {
            // A backdrop's centre is the canvas middle.
            costume.setImage(Costume.copyImage(canvas), w / 2.0, h / 2.0);
        } else {
            // A sprite is cropped to its opaque pixels. The new centre is the canvas middle
            // measured from the crop's corner, and it may fall outside the crop.
            Rectangle b = opaqueBounds(canvas);
            if (b == null) {
                // A blank sprite is stored as a 2 x 2 transparent image centred at (1, 1).
                costume.setImage(new BufferedImage(2, 2, BufferedImage.TYPE_INT_ARGB), 1, 1);
            } else {
                BufferedImage cropped = new BufferedImage(b.width, b.height, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = cropped.createGraphics();
                g.drawImage(canvas, -b.x, -b.y, null);
                g.dispose();
                // the pixel that was the centre of rotation within the crop
                costume.setImage(cropped, w / 2.0 - b.x, h / 2.0 - b.y);
            }
        }
        updateInfo();
        view.repaint();
        onChanged.run();
    }

    /** The bounds of the non-transparent pixels (null when the image is blank). */
    private static Rectangle opaqueBounds(BufferedImage img) {
        // One scan of the ARGB array; any pixel with non-zero alpha counts as drawn.
        int w = img.getWidth(), h = img.getHeight();
        int[] px = img.getRGB(0, 0, w, h, null, 0, w);
        // The minimums start past the far edge and the maximums at -1, so an image with no drawn
        // pixel leaves maxX at -1.
        int minX = w, minY = h, maxX = -1, maxY = -1;
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                if ((px[y * w + x] >>> 24) != 0) {
                    if (x < minX) minX = x;
                    if (x > maxX) maxX = x;
                    if (y < minY) minY = y;
                    // Rows are scanned top to bottom, so the latest row with a hit is always the
                    // largest.
                    maxY = y;
                }
        if (maxX < 0) return null;
        return new Rectangle(minX, minY, maxX - minX + 1, maxY - minY + 1);
    }

    // ---- fill ----

    /** Flood-fills the similar-coloured region under a point with the current colour. */
    private void floodFill(int x, int y) {
        // The point comes from a mouse click and may lie in the grey margin outside the canvas,
        // which is ignored.
        int w = canvas.getWidth(), h = canvas.getHeight();
        if (x < 0 || y < 0 || x >= w || y >= h) return;
        int[] px = canvas.getRGB(0, 0, w, h, null, 0, w);
        int target = px[y * w + x];
        int repl = color.getRGB();
        // If the clicked pixel already has exactly the fill colour there is nothing to do, and the
        // loop is skipped.
        if (target == repl) return;
        // Each pixel is marked seen before it is pushed and is pushed at most once, so a stack of
        // w * h entries can never overflow.
        boolean[] seen = new boolean[w * h];
        int[] stack = new int[w * h];
        int sp = 0;
        stack[sp++] = y * w + x;
        seen[y * w + x] = true;
        while (sp > 0) {
            int idx = stack[--sp];
            px[idx] = repl;
            // Neighbours are the four edge neighbours; each is -1 at the border of the image so
            // the fill does not wrap across rows.
            int cx = idx % w, cy = idx / w;
            int[] nbr = {cx > 0 ? idx - 1 : -1, cx < w - 1 ? idx + 1 : -1,
                         cy > 0 ? idx - w : -1, cy < h - 1 ? idx + w : -1};
            for (int n : nbr) {
                if (n < 0 || seen[n]) continue;
                // Neighbours are compared with the colour first clicked, not with the pixel they
                // came from, so the fill cannot drift gradually into distant colours.
                if (similar(px[n], target)) { seen[n] = true; stack[sp++] = n; }
            }
        }
        canvas.setRGB(0, 0, w, h, px, 0, w);
    }

    /**
     * Pixels count as similar when every channel, alpha included, differs by less than 40.
     * Example: 0xFF333333 and 0xFF555555 differ by 34 per channel and match. Two fully transparent
     * pixels always match, whatever their hidden colour bits.
     */
    private static boolean similar(int a, int b) {
        int aa = a >>> 24, ba = b >>> 24;
        if (aa == 0 && ba == 0) return true;
        return Math.abs(aa - ba) < 40
            && Math.abs(((a >> 16) & 255) - ((b >> 16) & 255)) < 40
            && Math.abs(((a >> 8) & 255) - ((b >> 8) & 255)) < 40
            && Math.abs((a & 255) - (b & 255)) < 40;
    }

    // ---- the canvas view ----

    private final class CanvasView extends JComponent {

        /**
         * Set in press and moved by drag; shape reads them for both the preview and the final
         * drawing.
         */
        double sx0, sy0, sx1, sy1;     // drag start / current position (canvas coords)
        boolean dragging;
        /**
         * Non-null only during a brush or eraser drag; release uses it to tell freehand strokes
         * from shape drags.
         */
        Graphics2D stroke;             // a live graphics context for freehand drags

        CanvasView() {
            setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
            MouseAdapter ma = new MouseAdapter() {
                @Override public void mousePressed(MouseEvent e) { press(e); }
                @Override public void mouseDragged(MouseEvent e) { drag(e); }
                @Override public void mouseReleased(MouseEvent e) { release(e); }
            };
            addMouseListener(ma);
            addMouseMotionListener(ma);
        }

        /** Current display scale (screen pixels per canvas pixel). */
        double zoom() {
            // Fits the whole canvas inside the view with an 8-pixel margin on each side. Example:
            // an 800 x 600 view and a 480 x 360 canvas give min(784 / 480, 584 / 360), about 1.62.
            if (canvas == null) return 1;
            return Math.min((getWidth() - 16) / (double) canvas.getWidth(),
                            (getHeight() - 16) / (double) canvas.getHeight());
        }

        /**
         * Offsets that centre the scaled canvas in the view; both need a non-null canvas.
         */
        double ox() { return (getWidth() - canvas.getWidth() * zoom()) / 2.0; }
        double oy() { return (getHeight() - canvas.getHeight() * zoom()) / 2.0; }

        /**
         * Inverse of the display mapping: screen position minus offset, divided by zoom. The
         * result may lie outside the canvas.
         */
        double cx(MouseEvent e) { return (e.getX() - ox()) / zoom(); }
        double cy(MouseEvent e) { return (e.getY() - oy()) / zoom(); }

        /** A graphics context drawing straight onto the costume canvas. */
        Graphics2D canvasGraphics() {
            // Each call gives a new context that the caller must dispose. Its stroke width is size
            // * res canvas pixels with round caps and joins, in the current colour.
            Graphics2D g = canvas.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setStroke(new BasicStroke(size * res, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.setColor(color);
            return g;
        }

        /**
         * Brush and eraser push undo here because they draw straight away; shape tools wait until
         * release.
         */
        void press(MouseEvent e) {
            if (canvas == null) return;
            sx0 = sx1 = cx(e);
            sy0 = sy1 = cy(e);
            switch (tool) {
                case BRUSH, ERASER -> {
                    pushUndo();
                    stroke = canvasGraphics();
                    // The Clear composite makes the eraser set pixels to transparent instead of
                    // painting a colour.
                    if (tool == Tool.ERASER) stroke.setComposite(AlphaComposite.Clear);
                    // A zero-length line with round caps paints a round dot of the stroke width.
                    stroke.draw(new Line2D.Double(sx0, sy0, sx0, sy0));   // a dab for a single click
                    dragging = true;
                }
                case LINE, RECT, ELLIPSE -> dragging = true;
                // Fill and text commit at once and leave dragging false, so drag and release
                // ignore the rest of the gesture.
                case FILL -> { pushUndo(); floodFill((int) sx0, (int) sy0); commit(); }
                case TEXT -> {
                    String text = JOptionPane.showInputDialog(PaintEditor.this, "Text:", "Add text",
                            JOptionPane.PLAIN_MESSAGE);
                    if (text != null && !text.isEmpty()) {
                        pushUndo();
                        Graphics2D g = canvasGraphics();
                        // The font grows with the size slider: size 4 at res 1 gives (10 + 8) * 1
                        // = 18. The click point is the text's baseline start.
                        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, (10 + size * 2) * res));
                        g.drawString(text, (float) sx0, (float) sy0);
                        g.dispose();
                        commit();
                    }
                }
                case PICK -> {
                    int x = (int) sx0, y = (int) sy0;
                    if (x >= 0 && y >= 0 && x < canvas.getWidth() && y < canvas.getHeight()) {
                        int c = canvas.getRGB(x, y);
                        // Clicks on transparent pixels leave the colour unchanged, and a picked
                        // colour is forced fully opaque.
                        if ((c >>> 24) > 0) setColor(new Color(c | 0xFF000000));
                    }
                }
                case CENTER -> {                 // move the centre of rotation to the clicked pixel
                    pushUndo();
                    BufferedImage moved = new BufferedImage(canvas.getWidth(), canvas.getHeight(),
                            BufferedImage.TYPE_INT_ARGB);
                    Graphics2D g = moved.createGraphics();
                    // Shifts the drawing so the clicked pixel lands on the canvas middle, keeping
                    // the canvas size. Example: on a 480-wide canvas a click at x 300 draws at 240
                    // - 300 = -60.
                    g.drawImage(canvas, (int) Math.round(canvas.getWidth() / 2.0 - sx0),
                                        (int) Math.round(canvas.getHeight() / 2.0 - sy0), null);
                    g.dispose();
                    canvas = moved;
                    commit();
                }
            }
            // Repaints the view; the single-pixel dab of a brush shows without a drag.
            repaint();
        }

        /**
         * Freehand tools paint each segment from the previous point straight into the canvas.
         * Shape tools only update the end point for the live preview.
         */
        void drag(MouseEvent e) {
            if (!dragging) return;
            double x = cx(e), y = cy(e);
            if (stroke != null) stroke.draw(new Line2D.Double(sx1, sy1, x, y));
            sx1 = x;
            sy1 = y;
            repaint();
        }

        /**
         * A freehand stroke already has its undo step and pixels, so it only needs dispose and
         * commit.
         */
        void release(MouseEvent e) {
            if (!dragging) return;
            dragging = false;
            if (stroke != null) {
                stroke.dispose();
                stroke = null;
                commit();
                return;
            }
            // commit a shape drag to the canvas
            pushUndo();
            Graphics2D g = canvasGraphics();
            // Shift at release makes the committed rectangle or ellipse a square or circle.
            Shape s = shape(e.isShiftDown());
            if ((tool == Tool.RECT || tool == Tool.ELLIPSE) && filled) g.fill(s);
            else g.draw(s);
            g.dispose();
            commit();
        }

        /** The shape currently being rubber-banded (also used for the live preview). */
        Shape shape(boolean constrain) {
            // Normalises a drag in any direction to a top-left box. Example: start (100, 100) and
            // end (60, 130) give x 60, y 100, width 40, height 30; with constrain both sides
            // become 40.
            double x0 = sx0, y0 = sy0, x1 = sx1, y1 = sy1;
            if (tool == Tool.LINE) return new Line2D.Double(x0, y0, x1, y1);
            double w = Math.abs(x1 - x0), h = Math.abs(y1 - y0);
            if (constrain) w = h = Math.max(w, h);          // shift = square / circle
            double x = x1 < x0 ? x0 - w : x0;
            double y = y1 < y0 ? y0 - h : y0;
            return tool == Tool.RECT ? new Rectangle2D.Double(x, y, w, h)
                                     : new Ellipse2D.Double(x, y, w, h);
        }

        @Override
        protected void paintComponent(Graphics g0) {
            // Works on a copy of the graphics so the transforms and hints below do not leak to
            // other painting.
            Graphics2D g = (Graphics2D) g0.create();
            g.setColor(new Color(0xDADADA));
            g.fillRect(0, 0, getWidth(), getHeight());
            if (canvas == null) {
                g.setColor(Theme.TEXT);
                g.drawString("No costume selected", 20, 30);
                g.dispose();
                return;
            }
            double z = zoom();
            // Offsets and sizes are truncated to whole screen pixels for the backdrop tiles and
            // the image.
            int px = (int) ox(), py = (int) oy();
            int cw = (int) (canvas.getWidth() * z), ch = (int) (canvas.getHeight() * z);

            // checkerboard behind the transparent parts
            int tile = 8;
            // The checkerboard is in screen pixels, and the last row and column of tiles are
            // clipped to the canvas edge.
            for (int y = 0; y < ch; y += tile)
                for (int x = 0; x < cw; x += tile) {
                    g.setColor(((x / tile + y / tile) & 1) == 0 ? Color.WHITE : new Color(0xEDEDED));
                    g.fillRect(px + x, py + y, Math.min(tile, cw - x), Math.min(tile, ch - y));
                }
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(canvas, px, py, cw, ch, null);
            g.setColor(Theme.BORDER);
            g.drawRect(px - 1, py - 1, cw + 1, ch + 1);

            // live shape preview
            g.translate(px, py);
            g.scale(z, z);
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // A non-null stroke means a freehand drag, which is already on the canvas and needs no
            // preview.
            if (dragging && stroke == null) {
                g.setColor(color);
                g.setStroke(new BasicStroke(size * res, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                Shape s = shape(false);
                if ((tool == Tool.RECT || tool == Tool.ELLIPSE) && filled) g.fill(s);
                else g.draw(s);
            }
            // Backdrops get no centre marker.
            if (!stageMode) {
                // centre-of-rotation cross hair
                double rx = canvas.getWidth() / 2.0, ry = canvas.getHeight() / 2.0;
                // Dividing by zoom keeps the cross about 1.2 screen pixels thick and 10 screen
                // pixels long per arm at any scale.
                g.setStroke(new BasicStroke((float) (1.2 / z)));
                g.setColor(new Color(0, 0, 0, 120));
                double r = 10 / z;
                g.draw(new Line2D.Double(rx - r, ry, rx + r, ry));
                g.draw(new Line2D.Double(rx, ry - r, rx, ry + r));
            }
            g.dispose();
        }
    }
}
