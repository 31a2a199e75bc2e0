/*
 * Builds the main window's panels without showing a window: code editor, console, costumes tab,
 * stage, wrap layout and key naming, joined to the helloBean example the way MainWindow joins
 * them. Tests reach inner widgets through find, a depth-first search of the component tree, and
 * pick palette entries by their snippet text through entry. Work that a panel posts to the Swing
 * event thread is flushed with an empty invokeAndWait before the results are read.
 */
package fentania.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import fentania.assets.Examples;
import fentania.engine.Engine;
import fentania.io.ProjectIO;
import fentania.model.Costume;
import fentania.model.Project;
import fentania.model.Sprite;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.StyleConstants;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The panels of the main window, built headless and joined to a project as MainWindow joins them. */
class PanelsTest {

    private final Project project = Examples.helloBean();
    private final Sprite bean = project.sprites.get(0);
    /**
     * The example's starting code, kept to compare edits and undos against.
     */
    private final String beanCode = bean.code, stageCode = project.stage.code;

    /**
     * Searches depth-first in component order and returns the first match at any depth, or null
     * when none is found.
     */
    private static <T> T find(Container c, Class<T> type) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) return type.cast(child);
            if (child instanceof Container inner) {
                T found = find(inner, type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static ApiCatalog.Entry entry(String snippet) {
        // orElseThrow fails the test when no catalog entry has exactly this snippet.
        return ApiCatalog.entries().stream().filter(e -> e.snippet.equals(snippet)).findFirst().orElseThrow();
    }

    @Test
    void codeEditorEditsTheShownTargetWithItsOwnHistory() {
        CodeEditor editor = new CodeEditor();
        AtomicInteger changes = new AtomicInteger();
        // Counts code-changed callbacks, to tell user edits from merely showing code.
        editor.setOnCodeChanged(changes::incrementAndGet);
        JTextArea area = find(editor, JTextArea.class);

        editor.setTarget(bean);
        assertEquals(beanCode, area.getText());
        assertEquals(0, changes.get(), "showing code is no edit");
        // Edits in the text area write straight through to bean.code.
        area.insert("// mine\n", 0);
        assertEquals("// mine\n" + beanCode, bean.code);
        assertTrue(changes.get() > 0);

        editor.setTarget(project.stage);
        assertEquals(stageCode, area.getText());
        area.insert("x", 0);
        // Each target keeps its own undo history, so undo after coming back to Bean removes only
        // Bean's insert.
        editor.setTarget(bean);
        editor.undo();
        assertEquals(beanCode, bean.code);
        assertEquals("x" + stageCode, project.stage.code, "the stage keeps its edit");
        editor.redo();
        assertEquals("// mine\n" + beanCode, bean.code);

        // reset drops every history, so the undo below has nothing to take back.
        editor.reset();
        editor.setTarget(bean);
        editor.undo();
        assertEquals("// mine\n" + beanCode, bean.code, "a new project forgets the histories");
    }

    @Test
    void codeEditorInsertsBlocksCommentsAndCompletes() throws Exception {
        CodeEditor editor = new CodeEditor();
        JTextArea area = find(editor, JTextArea.class);
        bean.code = "move(1);\nturnRight(2);\n";
        editor.setTarget(bean);

        area.setCaretPosition(0);
        // The snippet goes in at caret 0 with no newline after it, ahead of the existing code.
        editor.insertSnippet(entry("public void whenFlagClicked() {\n    \n}"));
        assertTrue(bean.code.startsWith("public void whenFlagClicked() {\n    \n}move(1);"));
        editor.undo();
        assertEquals("move(1);\nturnRight(2);\n", bean.code, "one undo takes the whole snippet back");
        // The transferable used for dragging carries the snippet as a plain string.
        assertEquals("switchBackdropTo(\"backdrop1\");", CodeEditor.transferable(entry("switchBackdropTo(\"backdrop1\");"))
                .getTransferData(DataFlavor.stringFlavor));

        area.select(0, 10);
        editor.toggleComment();
        assertEquals("//move(1);\n//turnRight(2);\n", bean.code);
        // Offsets 0 to 3 touch only the first line, which is already commented, so the toggle
        // removes its "//".
        area.select(0, 3);
        editor.toggleComment();
        assertEquals("move(1);\n//turnRight(2);\n", bean.code);

        area.append("nextCo");
        area.setCaretPosition(bean.code.length());
        // complete extends the word before the caret, "nextCo", to nextCostume.
        editor.complete();
        assertTrue(bean.code.endsWith("nextCostume"), bean.code);

        int size = area.getFont().getSize();
        editor.zoom(2);
        assertEquals(size + 2, area.getFont().getSize());
        // A large negative zoom stops at font size 8.
        editor.zoom(-100);
        assertEquals(8, area.getFont().getSize());
    }

    @Test
    void codeEditorMarksErrorsOfTheShownTarget() {
        CodeEditor editor = new CodeEditor();
        JTextArea area = find(editor, JTextArea.class);
        editor.setTarget(bean);
        editor.addError(bean, 3, "';' expected");
        editor.addError(null, 1, "no target");
        editor.addError(bean, 999, "reached end of file while parsing");
        assertEquals(2, area.getHighlighter().getHighlights().length);
        // Errors are kept per target, and only the shown target's errors are highlighted.
        editor.setTarget(project.stage);
        assertEquals(0, area.getHighlighter().getHighlights().length);
        editor.setTarget(bean);
        assertEquals(2, area.getHighlighter().getHighlights().length);
        editor.goToLine(3);
        // goToLine(3) puts the caret just after the second newline, at the start of the third
        // line.
        assertEquals(beanCode.indexOf("\n", beanCode.indexOf("\n") + 1) + 1, area.getCaretPosition());
        editor.clearAllErrors();
        assertEquals(0, area.getHighlighter().getHighlights().length);
    }

    @Test
    void consoleTakesLinesFromAnyThreadAndRunsClickedErrors() throws Exception {
        ConsolePanel console = new ConsolePanel();
        AtomicInteger clicks = new AtomicInteger();
        // Prints from a thread other than the event thread, named like a script thread.
        Thread script = new Thread(() -> console.print("hi", false), "script whenFlagClicked");
        script.start();
        script.join();
        console.print("Bean, line 3: oops", Theme.ERROR, clicks::incrementAndGet);
        // An empty invokeAndWait lets the appends queued on the event thread finish before the
        // text is read.
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals("hi\nBean, line 3: oops\n", console.text.getText());
        var doc = console.text.getStyledDocument();
        // "hi\n" takes 3 characters, so offset 4 falls inside the error line and carries the error
        // colour.
        assertEquals(Theme.ERROR, StyleConstants.getForeground(doc.getCharacterElement(4).getAttributes()));

        SwingUtilities.invokeAndWait(() -> {
            // Gives the text pane a size so that modelToView2D can return positions for clicks.
            console.text.setSize(500, 200);
            // Offset 1 lies in "hi" and offset 5 in the error line; each gets one click, and only
            // the error line's action runs.
            for (int offset : new int[] {1, 5}) {
                try {
                    Rectangle r = console.text.modelToView2D(offset).getBounds();
                    console.text.dispatchEvent(new MouseEvent(console.text, MouseEvent.MOUSE_CLICKED, 0,
                            InputEvent.BUTTON1_DOWN_MASK, r.x, r.y + 2, 1, false, MouseEvent.BUTTON1));
                } catch (BadLocationException e) {
                    throw new AssertionError(e);
                }
            }
        });
        assertEquals(1, clicks.get(), "only the error line is clickable");
        console.clear();
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals("", console.text.getText());
    }

    @Test
    void costumesTabMakesTheChosenCostumeCurrentAndFollowsScripts(@TempDir Path dir) throws Exception {
        AppContext ctx = new AppContext();
        CostumesTab tab = new CostumesTab(ctx);
        // The project is set after the tab exists, so the tab picks it up from the context.
        ctx.setProject(project, new Engine(project));
        assertEquals(2, tab.list.getModel().getSize());
        assertEquals("bean-a", tab.list.getSelectedValue().name);

        // Choosing a list entry makes that costume current and marks the project dirty.
        tab.list.setSelectedIndex(1);
        assertEquals("bean-b", bean.costume().name);
        assertTrue(ctx.isDirty());
        // Changes the costume the way a script would; syncSelection then brings the list back in
        // line.
        bean.costumeIndex = 0;
        tab.syncSelection();
        assertEquals(0, tab.list.getSelectedIndex());

        // With the stage selected, the list shows the two backdrops.
        ctx.select(project.stage);
        assertEquals("blue sky", tab.list.getSelectedValue().name);
        assertEquals(2, tab.list.getModel().getSize());

        File text = dir.resolve("notes.png").toFile();
        Files.writeString(text.toPath(), "no picture");
        // A .png name alone is not enough: text content fails with IOException.
        assertThrows(IOException.class, () -> CostumesTab.importImage(text, false));
        File png = dir.resolve("dot.png").toFile();
        // A 10 by 6 transparent image written as a real PNG.
        ProjectIO.writeFile(png, ProjectIO.png(new java.awt.image.BufferedImage(10, 6, java.awt.image.BufferedImage.TYPE_INT_ARGB)));
        // A sprite import keeps the file name without its extension and the image's width, while a
        // backdrop import comes out stage-sized, 480 by 360.
        Costume sprite = CostumesTab.importImage(png, false), backdrop = CostumesTab.importImage(png, true);
        assertEquals("dot", sprite.name);
        assertEquals(10, sprite.image.getWidth());
        assertEquals(480, backdrop.image.getWidth());
        assertEquals(360, backdrop.image.getHeight());
    }

    @Test
    void stageTakesTheMouseBeforeAProjectIsOpen() {
        StagePanel stage = new StagePanel(new AppContext(), true);
        stage.setSize(480, 360);
        // Presses and releases at the stage centre before any project is set; the cursor must stay
        // the default.
        for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED}) {
            stage.dispatchEvent(new MouseEvent(stage, id, 0, InputEvent.BUTTON1_DOWN_MASK, 240, 180, 1, false, MouseEvent.BUTTON1));
        }
        assertEquals(Cursor.getDefaultCursor(), stage.getCursor());
    }

    @Test
    void wrapLayoutWrapsTilesToTheViewportWidth() {
        // JPanel has no border, so its insets are 0. With hgap 6, a row may hold 200 - 12 = 188
        // pixels: two 78-wide tiles take 78 + 6 + 78 = 162, and a third would reach 246 and wraps.
        JPanel grid = new JPanel(new WrapLayout(FlowLayout.LEFT, 6, 6));
        for (int i = 0; i < 5; i++) {
            JPanel tile = new JPanel();
            tile.setPreferredSize(new Dimension(78, 82));
            grid.add(tile);
        }
        JScrollPane scroll = new JScrollPane(grid);
        scroll.getViewport().setSize(200, 100);
        Dimension d = grid.getPreferredSize();
        // Five tiles at two a row make 3 rows: 3 * 82 in tile height, plus 2 gaps between the rows
        // and 2 outer gaps of 6.
        assertEquals(3 * 82 + 4 * 6, d.height, "two tiles a row");
        assertTrue(d.width <= 200);
        scroll.getViewport().setSize(0, 0);
        // A viewport of width 0 counts as unlimited, so all tiles fit in one row: 82 + 2 * 6.
        assertEquals(82 + 2 * 6, grid.getPreferredSize().height, "one row before any layout");
    }

    @Test
    void keysAreNamedForTheStage() {
        JPanel source = new JPanel();
        // Space, arrows, letters and numpad digits get stage names, and a numpad digit is named by
        // its digit.
        assertEquals("space", MainWindow.keyName(new KeyEvent(source, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_SPACE, ' ')));
        assertEquals("left arrow", MainWindow.keyName(new KeyEvent(source, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_LEFT, KeyEvent.CHAR_UNDEFINED)));
        assertEquals("q", MainWindow.keyName(new KeyEvent(source, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_Q, 'q')));
        assertEquals("7", MainWindow.keyName(new KeyEvent(source, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_NUMPAD7, '7')));
        // Function keys and modifier keys have no stage name and give null.
        assertNull(MainWindow.keyName(new KeyEvent(source, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_F5, KeyEvent.CHAR_UNDEFINED)));
        assertNull(MainWindow.keyName(new KeyEvent(source, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_SHIFT, KeyEvent.CHAR_UNDEFINED)));
        // The events palette is not empty for the stage.
        assertFalse(ApiCatalog.entries(ApiCatalog.Category.EVENTS, true).isEmpty());
    }
}
