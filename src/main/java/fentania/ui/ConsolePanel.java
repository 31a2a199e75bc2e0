/*
 * The Output panel under the code editor: a header titled "Output" that holds extra buttons, above
 * a read-only list of printed lines. print may be called from any thread; the line is appended on
 * the Swing event thread. A line printed with an onClick action carries that action as an
 * attribute of its characters, so a click anywhere on the line finds and runs it.
 */
package fentania.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/** The Output panel: script output, compile and runtime errors (clickable) and messages. */
public class ConsolePanel extends JPanel {

    /** Attribute key under which a clickable line keeps its action. */
    private static final String ACTION = "fentania.action";

    final JTextPane text = new JTextPane();
    private final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 0));

    public ConsolePanel() {
        super(new BorderLayout());
        JPanel header = new JPanel(new BorderLayout());
        header.setBackground(Theme.PANEL_DARK);
        header.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 0, 1, 0, Theme.BORDER), Theme.pad(3, 8, 3, 6)));
        JLabel title = new JLabel("Output");
        title.setFont(Theme.UI_BOLD);
        title.setForeground(Theme.TEXT);
        header.add(title, BorderLayout.WEST);
        buttons.setOpaque(false);
        header.add(buttons, BorderLayout.EAST);
        add(header, BorderLayout.NORTH);

        text.setEditable(false);
        text.setFont(Theme.mono(12));
        text.setBackground(Theme.EDITOR_BG);
        MouseAdapter mouse = new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) {
                Runnable action = actionAt(e.getPoint());
                if (action != null && SwingUtilities.isLeftMouseButton(e)) action.run();
            }
            @Override public void mouseMoved(MouseEvent e) {
                text.setCursor(Cursor.getPredefinedCursor(actionAt(e.getPoint()) != null
                        ? Cursor.HAND_CURSOR : Cursor.TEXT_CURSOR));
            }
        };
        text.addMouseListener(mouse);
        text.addMouseMotionListener(mouse);
        JScrollPane scroll = new JScrollPane(text);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        add(scroll, BorderLayout.CENTER);
        setPreferredSize(new Dimension(400, 150));
    }

    /** Adds a button to the right of the header. */
    public void addButton(JButton b) {
        buttons.add(b);
    }

    public void clear() {
        onEdt(() -> text.setText(""));
    }

    /** Prints a line of script output or an engine message; error lines are red. */
    public void print(String line, boolean error) {
        print(line, error ? Theme.ERROR : Theme.TEXT_DARK, null);
    }

    /** Prints a line in a colour; with an onClick action a click on the line runs it. */
    public void print(String line, Color color, Runnable onClick) {
        onEdt(() -> {
            SimpleAttributeSet style = new SimpleAttributeSet();
            StyleConstants.setForeground(style, color);
            if (onClick != null) style.addAttribute(ACTION, onClick);
            StyledDocument doc = text.getStyledDocument();
            try {
                doc.insertString(doc.getLength(), line + "\n", style);
            } catch (BadLocationException e) {
                throw new IllegalStateException(e);
            }
            text.setCaretPosition(doc.getLength());
        });
    }

    /** The action of the clickable line under a point of the text, or null. */
    private Runnable actionAt(Point p) {
        int pos = text.viewToModel2D(p);
        if (pos < 0 || pos >= text.getDocument().getLength()) return null;
        Object action = text.getStyledDocument().getCharacterElement(pos).getAttributes().getAttribute(ACTION);
        return action instanceof Runnable r ? r : null;
    }

    private static void onEdt(Runnable r) {
        if (SwingUtilities.isEventDispatchThread()) r.run();
        else SwingUtilities.invokeLater(r);
    }
}
