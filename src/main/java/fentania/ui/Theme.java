/*
 * Holds the shared look of the UI: fixed colors and fonts as constants, a monospace family picked
 * once from the installed fonts, and helpers for padding borders and two styles of buttons.
 */
package fentania.ui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.border.Border;

/** Visual theme: colors and fonts. */
public final class Theme {
    private Theme() {}

    // chrome
    public static final Color BG = new Color(0xE3E3E3);
    public static final Color PANEL = new Color(0xF2F2F2);
    public static final Color PANEL_DARK = new Color(0xD6D6D6);
    public static final Color BORDER = new Color(0xB8B8B8);
    public static final Color HEADER = new Color(0x9C9EA2);
    public static final Color ACCENT = new Color(0x179FD7);
    public static final Color SELECT = new Color(0x2E9AE6);
    public static final Color TEXT = new Color(0x5C5D5F);
    public static final Color TEXT_DARK = new Color(0x333333);
    public static final Color MENU = new Color(0x179FD7);
    public static final Color EDITOR_BG = Color.WHITE;
    public static final Color ERROR = new Color(0xD43C3C);

    // fonts
    public static final Font UI = new Font(Font.SANS_SERIF, Font.PLAIN, 12);
    public static final Font UI_BOLD = new Font(Font.SANS_SERIF, Font.BOLD, 12);
    public static final Font UI_SMALL = new Font(Font.SANS_SERIF, Font.PLAIN, 11);
    public static final Font UI_TITLE = new Font(Font.SANS_SERIF, Font.BOLD, 14);
    public static final Font BLOCK = new Font(Font.SANS_SERIF, Font.BOLD, 11);
    public static final String MONO_NAME = pickMono();

    /**
     * Returns the first family from the preferred list that is installed, checked in list order.
     * If none is installed, or querying the fonts throws, it falls back to the logical MONOSPACED
     * font. Runs once, when the class initializes MONO_NAME.
     */
    private static String pickMono() {
        try {
            List<String> fams = Arrays.asList(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames());
            for (String f : new String[] { "Consolas", "JetBrains Mono", "Cascadia Mono", "DejaVu Sans Mono", "Menlo", "Courier New" }) {
                if (fams.contains(f)) return f;
            }
        } catch (Throwable ignored) {}
        return Font.MONOSPACED;
    }

    /**
     * Creates a new font on each call, in the family chosen at class load.
     */
    public static Font mono(int size) { return new Font(MONO_NAME, Font.PLAIN, size); }

    /**
     * Argument order is top, left, bottom, right, as in BorderFactory.
     */
    public static Border pad(int t, int l, int b, int r) { return BorderFactory.createEmptyBorder(t, l, b, r); }

    public static JButton button(String text) {
        JButton b = new JButton(text);
        b.setFont(UI);
        // Not focusable, so clicking it leaves keyboard focus where it was.
        b.setFocusable(false);
        b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        return b;
    }

    /** Transparent icon button with a hand cursor and a tooltip. */
    public static JButton iconButton(Icon icon, String tooltip) {
        JButton b = new JButton(icon);
        b.setToolTipText(tooltip);
        b.setFocusable(false);
        // With content-area and border painting off, only the icon shows; the empty border gives 2
        // px above and below and 3 px at the sides.
        b.setContentAreaFilled(false);
        b.setBorderPainted(false);
        b.setBorder(pad(2, 3, 2, 3));
        b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        b.setRolloverEnabled(true);
        return b;
    }
}
