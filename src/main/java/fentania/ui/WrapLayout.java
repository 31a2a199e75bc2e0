package fentania.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

import javax.swing.JViewport;

/**
 * A FlowLayout whose preferred size wraps the rows to the width the container has (the viewport's
 * width inside a scroll pane), so a grid of tiles grows downward and the scroll pane scrolls.
 */
public class WrapLayout extends FlowLayout {

    public WrapLayout(int align, int hgap, int vgap) {
        super(align, hgap, vgap);
    }

    @Override public Dimension preferredLayoutSize(Container target) { return wrappedSize(target, true); }

    @Override public Dimension minimumLayoutSize(Container target) { return wrappedSize(target, false); }

    private Dimension wrappedSize(Container target, boolean preferred) {
        synchronized (target.getTreeLock()) {
            Container box = target.getParent() instanceof JViewport ? target.getParent() : target;
            // Before the first layout there is no width yet: then everything fits in one row.
            int width = box.getWidth() > 0 ? box.getWidth() : Integer.MAX_VALUE;
            Insets in = target.getInsets();
            int hgap = getHgap(), vgap = getVgap();
            // The same row rule as FlowLayout.layoutContainer, so the rows counted here are the
            // rows it lays out.
            long max = (long) width - in.left - in.right - 2L * hgap;
            int w = 0, h = 0, rowW = 0, rowH = 0;
            for (Component c : target.getComponents()) {
                if (!c.isVisible()) continue;
                Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
                if (rowW > 0 && rowW + d.width > max) {
                    w = Math.max(w, rowW);
                    h += rowH + vgap;
                    rowW = 0;
                    rowH = 0;
                }
                rowW += (rowW > 0 ? hgap : 0) + d.width;
                rowH = Math.max(rowH, d.height);
            }
            w = Math.max(w, rowW);
            h += rowH;
            return new Dimension(w + in.left + in.right + 2 * hgap, h + in.top + in.bottom + 2 * vgap);
        }
    }
}
