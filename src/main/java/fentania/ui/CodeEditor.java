/*
 * The code editor of the Scripts tab: one text area that shows the selected target's code. Each
 * target gets a document of its own, with its own undo history, the first time it is shown, so
 * switching targets swaps documents and never mixes or loses histories. Every edit of a document
 * writes the whole text back to its target's code and runs the on-changed callback; filling a new
 * document happens before it is listened to, so showing code is no edit. Error marks are kept per
 * target by line and painted as light red line highlights whenever that target is shown, and the
 * tooltip of a marked line is its message.
 */
package fentania.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import fentania.model.Sprite;
import fentania.model.Target;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.Highlighter;
import javax.swing.text.PlainDocument;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoManager;

/** The Java code editor for the selected sprite or stage. */
public class CodeEditor extends JPanel {

    private static final Color ERROR_LINE = new Color(0xFFD9D9);

    /** Paints the whole width of the line that holds the highlight's start. */
    private static final Highlighter.HighlightPainter ERROR_MARK = (g, p0, p1, bounds, c) -> {
        try {
            Rectangle r = c.modelToView2D(p0).getBounds();
            g.setColor(ERROR_LINE);
            g.fillRect(0, r.y, c.getWidth(), r.height);
        } catch (BadLocationException ignored) {
            // the line went away: nothing to paint
        }
    };

    private final JTextArea area = new JTextArea() {
        @Override public String getToolTipText(MouseEvent e) {
            Map<Integer, String> marks = errors.get(target);
            int pos = viewToModel2D(e.getPoint());
            if (marks == null || pos < 0) return null;
            return marks.get(getDocument().getDefaultRootElement().getElementIndex(pos) + 1);
        }
    };
    private final Map<Target, Code> codes = new HashMap<>();
    private final Map<Target, Map<Integer, String>> errors = new HashMap<>();
    private Target target;
    private Runnable onCodeChanged = () -> {};
    private int fontSize = 14;
    /** The names to pick from when several complete the name before the caret. */
    private final JList<String> choices = new JList<>();
    private final JScrollPane choicesPane = new JScrollPane(choices);
    private Popup choicesPopup;
    private String choicesPrefix;

    /** One target's document and undo history. */
    private final class Code {
        final PlainDocument doc = new PlainDocument();
        final UndoManager history = new UndoManager();
        /** While set, edits are collected into it, to be undone as one step. */
        CompoundEdit group;

        Code(Target t) {
            try {
                doc.insertString(0, t.code, null);
            } catch (BadLocationException e) {
                throw new IllegalStateException(e);
            }
            doc.putProperty(PlainDocument.tabSizeAttribute, 4);
            doc.addUndoableEditListener(e -> (group != null ? group : history).addEdit(e.getEdit()));
            doc.addDocumentListener(new DocumentListener() {
                @Override public void insertUpdate(DocumentEvent e) { edited(); }
                @Override public void removeUpdate(DocumentEvent e) { edited(); }
                @Override public void changedUpdate(DocumentEvent e) { }
                private void edited() {
                    t.code = text();
                    onCodeChanged.run();
                }
            });
        }

        String text() {
            try {
                return doc.getText(0, doc.getLength());
            } catch (BadLocationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public CodeEditor() {
        super(new BorderLayout());
        choices.setFont(Theme.mono(12));
        choices.setFocusable(false);
        choices.setVisibleRowCount(8);
        choices.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) { pickChoice(); }
        });
        choicesPane.setFocusable(false);
        area.addKeyListener(new KeyAdapter() {
            @Override public void keyPressed(KeyEvent e) { choicesKey(e); }
        });
        area.addCaretListener(e -> hideChoices());
        area.addFocusListener(new FocusAdapter() {
            @Override public void focusLost(FocusEvent e) { hideChoices(); }
        });
        area.setFont(Theme.mono(fontSize));
        area.setBackground(Theme.EDITOR_BG);
        area.setMargin(new Insets(4, 6, 4, 6));
        area.setToolTipText("");
        area.setEditable(false);
        key(KeyEvent.VK_SPACE, 0, "complete", this::complete);
        key(KeyEvent.VK_SLASH, 0, "toggle comment", this::toggleComment);
        key(KeyEvent.VK_DIVIDE, 0, "toggle comment", this::toggleComment);
        key(KeyEvent.VK_EQUALS, 0, "zoom in", () -> zoom(1));
        key(KeyEvent.VK_EQUALS, InputEvent.SHIFT_DOWN_MASK, "zoom in", () -> zoom(1));
        key(KeyEvent.VK_PLUS, 0, "zoom in", () -> zoom(1));
        key(KeyEvent.VK_ADD, 0, "zoom in", () -> zoom(1));
        key(KeyEvent.VK_MINUS, 0, "zoom out", () -> zoom(-1));
        key(KeyEvent.VK_SUBTRACT, 0, "zoom out", () -> zoom(-1));
        JScrollPane scroll = new JScrollPane(area);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        add(scroll, BorderLayout.CENTER);
    }

    /** Binds Ctrl plus a key (and extra modifiers) in the text area to an action. */
    private void key(int code, int modifiers, String name, Runnable action) {
        area.getInputMap().put(KeyStroke.getKeyStroke(code, InputEvent.CTRL_DOWN_MASK | modifiers), name);
        area.getActionMap().put(name, new AbstractAction(name) {
            @Override public void actionPerformed(ActionEvent e) { action.run(); }
        });
    }

    public void setOnCodeChanged(Runnable onCodeChanged) {
        this.onCodeChanged = onCodeChanged;
    }

    /** Shows a target's code for editing; null shows nothing. */
    public void setTarget(Target t) {
        target = t;
        if (t == null) {
            area.setDocument(new PlainDocument());
            area.setEditable(false);
        } else {
            Code c = codes.get(t);
            if (c == null || !c.text().equals(t.code)) {
                c = new Code(t);
                codes.put(t, c);
            }
            area.setDocument(c.doc);
            area.setEditable(true);
            area.setCaretPosition(0);
        }
        showErrors();
    }

    /** A new project was loaded: forgets every target's document, history and marks. */
    public void reset() {
        codes.clear();
        errors.clear();
        setTarget(null);
    }

    /** The sprite was deleted. */
    public void forget(Sprite s) {
        codes.remove(s);
        errors.remove(s);
    }

    public void undo() {
        Code c = codes.get(target);
        if (c != null && c.history.canUndo()) c.history.undo();
    }

    public void redo() {
        Code c = codes.get(target);
        if (c != null && c.history.canRedo()) c.history.redo();
    }

    /** Makes the code font bigger (positive steps) or smaller. */
    public void zoom(int steps) {
        fontSize = Math.max(8, Math.min(40, fontSize + steps));
        area.setFont(Theme.mono(fontSize));
    }

    /** Marks a 1-based line of a target's code as wrong; a null target is ignored. */
    public void addError(Target t, int line, String message) {
        if (t == null || line < 1) return;
        errors.computeIfAbsent(t, k -> new TreeMap<>()).merge(line, message, (a, b) -> a + "; " + b);
        if (t == target) showErrors();
    }

    public void clearAllErrors() {
        errors.clear();
        showErrors();
    }

    private void showErrors() {
        Highlighter h = area.getHighlighter();
        h.removeAllHighlights();
        // A highlight repaints only its text, and the marks span the whole width.
        area.repaint();
        Map<Integer, String> marks = errors.get(target);
        if (marks == null) return;
        Element root = area.getDocument().getDefaultRootElement();
        for (int line : marks.keySet()) {
            Element el = root.getElement(Math.min(line, root.getElementCount()) - 1);
            try {
                h.addHighlight(el.getStartOffset(), el.getEndOffset(), ERROR_MARK);
            } catch (BadLocationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Puts the caret at the start of a 1-based line, scrolled into view, and focuses the editor. */
    public void goToLine(int line) {
        Element root = area.getDocument().getDefaultRootElement();
        int index = Math.max(0, Math.min(line, root.getElementCount()) - 1);
        area.setCaretPosition(root.getElement(index).getStartOffset());
        try {
            Rectangle2D at = area.modelToView2D(area.getCaretPosition());
            if (at != null) area.scrollRectToVisible(at.getBounds());   // null until laid out
        } catch (BadLocationException ignored) {
            // the caret is always inside the document
        }
        area.requestFocusInWindow();
    }

    /** Inserts a block's snippet at the caret. */
    public void insertSnippet(ApiCatalog.Entry e) {
        if (target == null) return;
        asOneEdit(() -> area.replaceSelection(e.snippet));
        area.requestFocusInWindow();
    }

    /** The snippet as plain text, for dragging a block into the editor. */
    public static Transferable transferable(ApiCatalog.Entry e) {
        return new StringSelection(e.snippet);
    }

    /** Runs a change of the shown document so that one undo takes all of it back. */
    private void asOneEdit(Runnable change) {
        Code c = codes.get(target);
        c.group = new CompoundEdit();
        try {
            change.run();
        } finally {
            c.group.end();
            c.history.addEdit(c.group);
            c.group = null;
        }
    }

    /** Completes the API method name before the caret; a list to pick from when several match. */
    void complete() {
        if (target == null) return;
        String text = area.getText();
        int caret = area.getCaretPosition(), start = caret;
        while (start > 0 && Character.isJavaIdentifierPart(text.charAt(start - 1))) start--;
        String prefix = text.substring(start, caret);
        if (prefix.isEmpty()) return;
        TreeSet<String> names = new TreeSet<>();
        for (ApiCatalog.Entry e : ApiCatalog.entries()) {
            if (e.name != null && e.name.startsWith(prefix) && ApiCatalog.categoryOf(e.name) != null) {
                names.add(e.name);
            }
        }
        if (names.size() == 1) {
            area.insert(names.first().substring(prefix.length()), caret);
        } else if (names.size() > 1) {
            choices.setListData(names.toArray(new String[0]));
            choices.setSelectedIndex(0);
            choicesPrefix = prefix;
            try {
                Rectangle r = area.modelToView2D(caret).getBounds();
                Point at = new Point(r.x, r.y + r.height);
                SwingUtilities.convertPointToScreen(at, area);
                hideChoices();
                choicesPopup = PopupFactory.getSharedInstance().getPopup(area, choicesPane, at.x, at.y);
                choicesPopup.show();
            } catch (BadLocationException ignored) {
                // the caret is always inside the document
            }
        }
    }

    /** Keys for the list of names while it is shown; any other key closes it. */
    private void choicesKey(KeyEvent e) {
        if (choicesPopup == null) return;
        int n = choices.getModel().getSize(), i = choices.getSelectedIndex();
        switch (e.getKeyCode()) {
            case KeyEvent.VK_DOWN -> choices.setSelectedIndex((i + 1) % n);
            case KeyEvent.VK_UP -> choices.setSelectedIndex((i + n - 1) % n);
            case KeyEvent.VK_ENTER, KeyEvent.VK_TAB -> pickChoice();
            case KeyEvent.VK_ESCAPE -> hideChoices();
            default -> { hideChoices(); return; }
        }
        choices.ensureIndexIsVisible(choices.getSelectedIndex());
        e.consume();
    }

    /** Completes the name before the caret with the chosen one. */
    private void pickChoice() {
        String name = choices.getSelectedValue();
        hideChoices();
        if (name != null) area.replaceSelection(name.substring(choicesPrefix.length()));
    }

    private void hideChoices() {
        if (choicesPopup != null) choicesPopup.hide();
        choicesPopup = null;
    }

    /** Comments the selected lines with "//", or uncomments them when all of them are comments. */
    void toggleComment() {
        if (target == null) return;
        PlainDocument doc = codes.get(target).doc;
        Element root = doc.getDefaultRootElement();
        int first = root.getElementIndex(area.getSelectionStart());
        int last = root.getElementIndex(area.getSelectionEnd());
        // A selection that ends at the start of a line leaves that line alone.
        if (last > first && area.getSelectionEnd() == root.getElement(last).getStartOffset()) last--;
        boolean commented = true;
        for (int i = first; i <= last; i++) {
            String line = lineText(doc, root.getElement(i)).strip();
            if (!line.isEmpty() && !line.startsWith("//")) commented = false;
        }
        boolean uncomment = commented;
        int from = first, to = last;
        asOneEdit(() -> {
            try {
                for (int i = to; i >= from; i--) {
                    Element el = root.getElement(i);
                    String line = lineText(doc, el);
                    int at = line.indexOf("//");
                    if (!uncomment) doc.insertString(el.getStartOffset(), "//", null);
                    else if (at >= 0 && line.substring(0, at).isBlank()) doc.remove(el.getStartOffset() + at, 2);
                }
            } catch (BadLocationException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private static String lineText(PlainDocument doc, Element line) {
        try {
            return doc.getText(line.getStartOffset(), line.getEndOffset() - line.getStartOffset());
        } catch (BadLocationException e) {
            throw new IllegalStateException(e);
        }
    }
}
