package fentania;

import java.io.File;

import fentania.ui.MainWindow;

import javax.swing.SwingUtilities;

/** Starts FentaNia: opens the main window, and the .jscratch project named by the first argument. */
public final class Main {
    private Main() {}

    public static void main(String[] args) {
        SwingUtilities.invokeLater(() -> {
            MainWindow window = new MainWindow();
            window.setVisible(true);
            if (args.length > 0) window.openFile(new File(args[0]));
        });
    }
}
