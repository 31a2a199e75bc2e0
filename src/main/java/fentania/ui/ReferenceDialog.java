/*
 * Builds and shows a help window whose whole content is one HTML string. show reuses the existing
 * window while it is still displayable. Otherwise it renders build()'s output in a read-only
 * JEditorPane inside a scroll pane and opens it in a modeless dialog. build writes fixed sections
 * on hat methods, loops, variables, coordinates and tips, then one colored heading and table per
 * ApiCatalog category, filled from that category's entries. esc escapes text placed into the
 * markup, and hex turns category colors into CSS color values.
 */
package fentania.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * A scrollable reference window: everything a student needs to know to write FentaNia.
 * The block sections are generated from {@link ApiCatalog}.
 */
public final class ReferenceDialog {

    /**
     * Holds the last dialog opened, so later calls bring that window forward instead of opening
     * another copy.
     */
    private static JDialog open;

    private ReferenceDialog() {}

    public static void show(Component anchor) {
        // The cached dialog is reused only while it is displayable; once it has been disposed, the
        // code below builds a new one.
        if (open != null && open.isDisplayable()) {
            open.toFront();
            return;
        }
        JEditorPane pane = new JEditorPane("text/html", build());
        pane.setEditable(false);
        // Puts the caret at the start so the pane opens at the top of the document.
        pane.setCaretPosition(0);
        JScrollPane scroll = new JScrollPane(pane);
        scroll.getVerticalScrollBar().setUnitIncrement(16);
        // This constructor creates a modeless dialog, so the reference stays open while the user
        // keeps working in other windows.
        JDialog dlg = new JDialog(SwingUtilities.getWindowAncestor(anchor),
                "FentaNia Reference");
        dlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dlg.setContentPane(scroll);
        dlg.setSize(new Dimension(760, 680));
        dlg.setLocationRelativeTo(anchor);
        dlg.setVisible(true);
        // Deferred until pending layout and painting have run, so the scroll to the top-left
        // corner applies once the pane has its final size.
        SwingUtilities.invokeLater(() -> pane.scrollRectToVisible(new Rectangle(0, 0, 1, 1)));
        open = dlg;
    }

    private static String esc(String s) {
        // The ampersand is replaced first; otherwise the ampersands in the inserted &lt; and &gt;
        // would be escaped again, e.g. "<" would end up as "&amp;lt;".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String hex(Color c) {
        // Formats only red, green and blue as two lowercase hex digits each, e.g. Color(255, 128,
        // 0) gives "#ff8000"; alpha is dropped.
        return String.format("#%02x%02x%02x", c.getRed(), c.getGreen(), c.getBlue());
    }

    /**
     * Returns a complete HTML document and touches no window, so it can be called without showing
     * anything.
     */
    static String build() {
        StringBuilder h = new StringBuilder();
        h.append("<html><body style='font-family:sans-serif; font-size:11px; margin:12px'>");
        h.append("<h1 style='color:#179FD7'>FentaNia</h1>");
        h.append("<p>FentaNia works like Scratch 2, but each sprite (and the stage) is programmed "
                + "in <b>Java</b>. The code you write is the inside of a Java class, so you write "
                + "<b>fields</b> (variables for this sprite) and <b>methods</b>.</p>");

        h.append("<h2>Hat blocks are methods</h2>");
        h.append("<p>Methods with these names run when something happens. Each one runs on its own, at the "
                + "same time as the others, just like scripts in Scratch.</p>");
        h.append("<table cellpadding='3'>");
        String[][] hats = {
                {"public void whenFlagClicked()", "the green flag is clicked"},
                {"public void whenKeyPressed(String key)", "any key is pressed (key is \"space\", "
                        + "\"up arrow\", \"a\"\u2026)"},
                {"public void whenClicked()", "this sprite (or the stage) is clicked"},
                {"public void whenIReceive(String message)", "a message is broadcast"},
                {"public void whenIStartAsClone()", "a clone of this sprite is created"},
                {"public void whenBackdropSwitchesTo(String name)", "the backdrop changes"},
        };
        // Each row pairs an escaped method signature with text that completes "runs when ...".
        for (String[] hat : hats)
            h.append("<tr><td><code>").append(esc(hat[0])).append("</code></td><td>runs when ")
             .append(hat[1]).append("</td></tr>");
        h.append("</table>");
        h.append("<p>Want several scripts for the same event? Use annotations on methods with any name:</p>");
        // esc keeps the sample's angle brackets literal, and the pre element preserves its line
        // breaks.
        h.append("<pre>").append(esc(
                "@WhenFlagClicked\npublic void music() { ... }\n\n"
              + "@WhenKeyPressed(\"space\")\npublic void jump() { ... }\n\n"
              + "@WhenIReceive(\"game over\")\npublic void gameOver() { ... }")).append("</pre>");

        h.append("<h2>Loops: let the screen update</h2>");
        // These strings are already HTML, so the lambda arrows are written as -&gt; directly
        // instead of going through esc.
        h.append("<p><code>forever(() -&gt; { ... });</code> and <code>repeat(10, () -&gt; { ... });</code> "
                + "wait one frame (1/30 s) after each repetition, like Scratch. If you write your own "
                + "<code>while</code> or <code>for</code> loop, call <code>nextFrame();</code> inside it, "
                + "otherwise everything happens at once (and a loop that never calls a FentaNia method "
                + "can't be stopped).</p>");
        h.append("<p>Inside <code>() -&gt; { }</code> lambdas you can change <b>fields</b> but not local "
                + "variables \u2014 so make counters and scores fields, e.g. <code>int score = 0;</code> "
                + "outside any method.</p>");

        h.append("<h2>Variables</h2>");
        h.append("<p>Fields are \"for this sprite only\" variables. <code>setVariable(\"score\", 0)</code> / "
                + "<code>getNumber(\"score\")</code> are global variables shared by all sprites. Show them "
                + "on the stage with <code>showVariable(\"score\")</code> or <code>watch(\"speed\", "
                + "() -&gt; speed)</code>.</p>");

        h.append("<h2>Coordinates</h2>");
        h.append("<p>The stage is 480\u00d7360. x goes from -240 (left) to 240 (right), y from -180 (bottom) "
                + "to 180 (top). Direction 90 points right, 0 up, -90 left, 180 down.</p>");

        h.append("<h2>Tips</h2><ul>");
        h.append("<li>Click a block in the palette to run it on the selected sprite; drag it into the "
                + "code to use it.</li>");
        h.append("<li><b>Ctrl+Space</b> completes method names. <b>Ctrl+/</b> comments lines. "
                + "<b>Ctrl +/-</b> zooms the editor.</li>");
        h.append("<li>Errors are shown in red: click an error in the Output panel to jump to the line.</li>");
        h.append("<li><code>print(...)</code> and <code>System.out.println(...)</code> write to the "
                + "Output panel.</li>");
        h.append("<li>Any Java works: <code>Math</code>, <code>ArrayList</code>, <code>HashMap</code>, "
                + "your own methods and classes.</li>");
        h.append("</ul>");

        // Categories appear in enum declaration order, each with a heading and table tinted in its
        // color.
        for (ApiCatalog.Category c : ApiCatalog.Category.values()) {
            h.append("<h2 style='color:").append(hex(c.color)).append("'>").append(c.label).append("</h2>");
            h.append("<table cellpadding='3' width='100%'>");
            for (ApiCatalog.Entry e : ApiCatalog.entries(c, false)) {
                // Only the text before the first newline of each snippet is shown, so a multi-line
                // snippet contributes just its opening line; the description is escaped, and
                // sprite-only entries get an italic note.
                h.append("<tr><td valign='top' style='background:").append(hex(c.color))
                 .append("; color:white'><code><b>").append(esc(e.snippet.split("\n")[0]))
                 .append("</b></code></td><td valign='top'>").append(esc(e.description))
                 .append(e.spriteOnly ? " <i>(sprites only)</i>" : "").append("</td></tr>");
            }
            h.append("</table>");
        }
        h.append("</body></html>");
        return h.toString();
    }
}
