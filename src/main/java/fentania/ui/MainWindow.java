/*
 * Builds and runs the main editor window: a stage and sprite pane on the left, the Scripts,
 * Costumes and Sounds tabs on the right, and menus and toolbar buttons that drive the current
 * project. The window owns the project lifecycle: setProject swaps in a fresh Engine with this
 * window as its listener, and confirmDiscard guards the paths that replace the project or quit.
 * The engine calls back through the Engine.Listener methods from its own threads, and most of them
 * hop to the Swing event thread before touching the editor or console. A global key dispatcher
 * feeds stage keys into the engine. System.out and System.err are wrapped so that lines printed by
 * script threads also reach the console.
 */
package fentania.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;

import fentania.assets.Examples;
import fentania.assets.Library;
import fentania.engine.Engine;
import fentania.engine.ScriptCompiler;
import fentania.io.ProjectIO;
import fentania.model.Costume;
import fentania.model.Project;
import fentania.model.Sprite;
import fentania.model.Stage;
import fentania.model.Target;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.JTextComponent;

/** The application window: stage + sprite pane on the left, tabs on the right,
 * green-flag toolbar above the stage. */
public class MainWindow extends JFrame implements Engine.Listener, SpritePane.Actions {

    /**
     * Shared with every tab and panel; it holds the current project, its engine, the selected
     * target and the dirty flag.
     */
    private final AppContext ctx = new AppContext();
    /**
     * The docked stage; the full-screen view builds a second StagePanel over the same context with
     * the flag false.
     */
    private final StagePanel stage = new StagePanel(ctx, true);
    private final ScriptsTab scripts;
    private final CostumesTab costumes;
    private final SoundsTab sounds;
    private final JTabbedPane tabs = new JTabbedPane();
    private final SpritePane spritePane;
    /**
     * Kept as a field because runningChanged swaps its icon between the idle and running flag.
     */
    private final JButton flagButton = Theme.iconButton(Icons.flag(26, false), "Green flag: start (F5 / Ctrl+Enter)");
    /**
     * Shows the engine's mouse position, refreshed from frame() on every third frame.
     */
    private final JLabel mouseLabel = new JLabel(" ");
    private final JTextField titleField = new JTextField(16);
    private final JPanel stageHolder = new JPanel(new BorderLayout());
    private boolean smallStage;

    /**
     * The file the project was opened from or last saved to; null for examples and new projects,
     * which makes save fall through to saveAs.
     */
    private File file;
    /**
     * Set by checkCode so that compiled prints "No errors" only for a check the user asked for;
     * any compile result clears it again.
     */
    private boolean explicitCheck;
    /**
     * fullStage and fullFrame are non-null only while the full-screen window is open; engine
     * callbacks copy fullStage to a local before use because the event thread may clear it at any
     * moment.
     */
    private StagePanel fullStage;
    private JFrame fullFrame;
    /**
     * Counts frame() calls so repaints and mouse-label updates can be throttled to every third
     * frame.
     */
    private long frames;
    private Consumer<String> askCallback;

    public MainWindow() {
        super("FentaNia");
        // Closing is routed through windowClosing to quit(), so an unsaved project can still
        // cancel the close.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        scripts = new ScriptsTab(ctx);
        costumes = new CostumesTab(ctx);
        sounds = new SoundsTab(ctx);
        spritePane = new SpritePane(ctx, this);
        // Clicking a sprite on the stage makes it the selected target.
        stage.setOnSpritePressed(ctx::select);

        // scripts must already exist here: buildUi adds a button to its console and buildMenus
        // binds the editor's undo, redo and zoom.
        buildUi();
        buildMenus();
        installKeyDispatcher();
        redirectOutput();

        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) { quit(); }
            public void windowDeactivated(WindowEvent e) {
                // A key released while another window is active never reaches the dispatcher, so
                // held keys are cleared here to keep them from staying down in the engine.
                if (ctx.engine() != null) ctx.engine().keysDown.clear();
            }
        });
        ctx.addListener(new AppContext.Listener() {
            public void selectionChanged() {
                // Tab index 1 is the Costumes tab; it is renamed "Backdrops" while the stage is
                // the selected target.
                tabs.setTitleAt(1, ctx.selected() != null && ctx.selected().isStage() ? "Backdrops" : "Costumes");
            }
            public void projectChanged() {
                titleField.setText(ctx.project().title);
                updateTitle();
            }
        });
        // Polls every 300 ms so the dirty marker in the title and the costume selection keep up
        // even when no context event fires.
        new Timer(300, e -> { costumes.syncSelection(); updateTitle(); }).start();

        // Starts on an example with no file, so the first Save asks where to write.
        setProject(Examples.helloBean(), null);
        if (!ScriptCompiler.available()) {
            scripts.console.print("WARNING: no Java compiler found. FentaNia needs a JDK (Java Development Kit), not just a JRE, to run your code.", true);
        } else {
            scripts.console.print("Welcome to FentaNia! Click the green flag to run the project. Press F1 for the reference.", new Color(0x2E7D32), null);
        }

        // 1320x840 initial size; the minimum keeps the stage column and tabs usable when the
        // window is shrunk.
        setSize(1320, 840);
        setMinimumSize(new Dimension(1000, 640));
        setLocationRelativeTo(null);
    }

    // ── UI ─────────────────────────────────────────────────────────────────

    private void buildUi() {
        // Left column: stage area pinned to the top, sprite pane filling the remaining height.
        JPanel left = new JPanel(new BorderLayout());
        left.setBackground(Theme.BG);

        JPanel stageArea = new JPanel(new BorderLayout());
        stageArea.setBackground(Theme.BG);
        stageArea.setBorder(Theme.pad(4, 6, 4, 6));
        JPanel head = new JPanel();
        head.setOpaque(false);
        head.setLayout(new BoxLayout(head, BoxLayout.X_AXIS));
        titleField.setFont(Theme.UI_BOLD);
        // BoxLayout would otherwise stretch the title field across the whole toolbar row.
        titleField.setMaximumSize(new Dimension(220, 26));
        titleField.setToolTipText("Project title");
        // The title is committed both on Enter and when the field loses focus.
        titleField.addActionListener(e -> commitTitle());
        titleField.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent e) { commitTitle(); }
        });
        head.add(titleField);
        head.add(Box.createHorizontalGlue());
        JButton full = Theme.iconButton(Icons.fullscreen(20), "Full screen (presentation mode)");
        full.addActionListener(e -> fullscreen());
        JButton small = Theme.iconButton(Icons.smallStage(20, true), "Small / normal stage");
        small.addActionListener(e -> toggleSmallStage());
        JButton stop = Theme.iconButton(Icons.stop(26), "Stop everything (Esc in stage)");
        flagButton.addActionListener(e -> greenFlag());
        stop.addActionListener(e -> stopAll());
        head.add(small);
        head.add(full);
        head.add(Box.createHorizontalStrut(10));
        head.add(flagButton);
        head.add(stop);
        stageArea.add(head, BorderLayout.NORTH);
        stageHolder.setOpaque(false);
        // The stage sits in its own holder so toggleSmallStage can change its preferred size and
        // re-lay out just this part.
        stageHolder.add(stage, BorderLayout.CENTER);
        stageHolder.setBorder(Theme.pad(4, 0, 0, 0));
        stageArea.add(stageHolder, BorderLayout.CENTER);
        mouseLabel.setFont(Theme.UI_SMALL);
        mouseLabel.setForeground(Theme.TEXT);
        mouseLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        mouseLabel.setBorder(Theme.pad(3, 0, 0, 4));
        stageArea.add(mouseLabel, BorderLayout.SOUTH);
        left.add(stageArea, BorderLayout.NORTH);
        left.add(spritePane, BorderLayout.CENTER);
        // One-pixel line on the right edge only, separating the left column from the tabs.
        left.setBorder(BorderFactory.createMatteBorder(0, 0, 0, 1, Theme.BORDER));

        tabs.setFont(Theme.UI_BOLD);
        // Tab order is relied on elsewhere: index 0 is Scripts (jumpTo), index 1 is Costumes
        // (title swap and paintNewSprite).
        tabs.addTab("Scripts", scripts);
        tabs.addTab("Costumes", costumes);
        tabs.addTab("Sounds", sounds);

        JButton check = Theme.button("✔ Check code");
        check.setToolTipText("Compile all code without running it (Ctrl+B)");
        check.addActionListener(e -> checkCode());
        scripts.console.addButton(check);

        JPanel content = new JPanel(new BorderLayout());
        content.setBackground(Theme.BG);
        content.add(left, BorderLayout.WEST);
        content.add(tabs, BorderLayout.CENTER);
        setContentPane(content);
    }

    private void commitTitle() {
        // A blank or unchanged title is ignored, so clearing the field never erases the project
        // title and a no-op edit never marks the project dirty.
        String t = titleField.getText().trim();
        if (!t.isEmpty() && ctx.project() != null && !t.equals(ctx.project().title)) {
            ctx.project().title = t;
            ctx.setDirty(true);
        }
    }

    private void updateTitle() {
        Project p = ctx.project();
        if (p == null) return;
        // For example "FentaNia — Hello  (hello.jscratch) *" for a saved file with unsaved
        // changes; no file part while file is null.
        String s = "FentaNia — " + p.title + (file != null ? "  (" + file.getName() + ")" : "")
                + (ctx.isDirty() ? " *" : "");
        // The 300 ms timer calls this constantly, so the frame title is only set when the text
        // actually differs.
        if (!s.equals(getTitle())) setTitle(s);
    }

    private void toggleSmallStage() {
        smallStage = !smallStage;
        // Small mode is 240x180; normal mode restores the stage's full Stage.WIDTH by Stage.HEIGHT
        // size.
        stage.setPreferredSize(smallStage ? new Dimension(240, 180) : new Dimension(Stage.WIDTH, Stage.HEIGHT));
        stageHolder.revalidate();
        // The content pane is revalidated too, so the left column's width follows the stage's new
        // preferred width.
        getContentPane().revalidate();
        repaint();
    }

    // ── menus ──────────────────────────────────────────────────────────────

    private void buildMenus() {
        JMenuBar bar = new JMenuBar();
        // The platform's menu shortcut modifier, so the same items use Ctrl on most systems and
        // Cmd on macOS.
        int mod = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();

        JMenu file = new JMenu("File");
        file.add(item("New", KeyStroke.getKeyStroke(KeyEvent.VK_N, mod), this::newProject));
        file.add(item("Open…", KeyStroke.getKeyStroke(KeyEvent.VK_O, mod), this::open));
        file.add(item("Save", KeyStroke.getKeyStroke(KeyEvent.VK_S, mod), this::save));
        file.add(item("Save As…", KeyStroke.getKeyStroke(KeyEvent.VK_S, mod | InputEvent.SHIFT_DOWN_MASK), this::saveAs));
        file.addSeparator();
        JMenu ex = new JMenu("Examples");
        for (Examples.Example e : Examples.all())
            ex.add(item(e.name, null, () -> openExample(e)));
        file.add(ex);
        file.addSeparator();
        file.add(item("Exit", null, this::quit));
        bar.add(file);

        JMenu edit = new JMenu("Edit");
        // Undo and redo act on the code editor only, not on sprite or costume changes.
        edit.add(item("Undo (code)", null, scripts.editor::undo));
        edit.add(item("Redo (code)", null, scripts.editor::redo));
        edit.addSeparator();
        edit.add(item("Bigger code font", null, () -> scripts.editor.zoom(1)));
        edit.add(item("Smaller code font", null, () -> scripts.editor.zoom(-1)));
        edit.add(item("Small / normal stage", null, this::toggleSmallStage));
        bar.add(edit);

        JMenu run = new JMenu("Run");
        run.add(item("Green flag", KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), this::greenFlag));
        run.add(item("Stop", KeyStroke.getKeyStroke(KeyEvent.VK_F5, InputEvent.SHIFT_DOWN_MASK), this::stopAll));
        run.add(item("Check code", KeyStroke.getKeyStroke(KeyEvent.VK_B, mod), this::checkCode));
        run.addSeparator();
        run.add(item("Full screen", KeyStroke.getKeyStroke(KeyEvent.VK_F11, 0), this::fullscreen));
        // Looks up the project when clicked, so it clears the pen layer of whichever project is
        // current.
        run.add(item("Clear pen drawings", null, () -> ctx.project().clearPen()));
        bar.add(run);

        JMenu help = new JMenu("Help");
        help.add(item("FentaNia reference", KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0),
                () -> ReferenceDialog.show(this)));
        help.add(item("About", null, () -> JOptionPane.showMessageDialog(this,
                "FentaNia\nA Scratch 2-style environment where sprites are programmed in Java.\n\n"
                + "Java " + System.getProperty("java.version"), "About FentaNia",
                JOptionPane.INFORMATION_MESSAGE)));
        bar.add(help);
        setJMenuBar(bar);

        // Ctrl/Cmd+Enter is bound on the root pane for the whole focused window, as a second
        // green-flag shortcut next to F5.
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, mod), "flag");
        getRootPane().getActionMap().put("flag", new AbstractAction() {
            public void actionPerformed(ActionEvent e) { greenFlag(); }
        });
    }

    /**
     * Wraps a Runnable in a menu action; a null accelerator leaves the item without a keyboard
     * shortcut.
     */
    private JMenuItem item(String label, KeyStroke accel, Runnable action) {
        JMenuItem it = new JMenuItem(new AbstractAction(label) {
            public void actionPerformed(ActionEvent e) { action.run(); }
        });
        if (accel != null) it.setAccelerator(accel);
        return it;
    }

    // ── project lifecycle ──────────────────────────────────────────────────

    private void setProject(Project p, File f) {
        Engine old = ctx.engine();
        // The old engine is detached before the swap so its callbacks stop reaching this window
        // once the new project is shown.
        if (old != null) old.setListener(null);
        Engine engine = new Engine(p);
        engine.setListener(this);
        // file is assigned before the context switch so the next title refresh pairs the new
        // project with its own file, or with none.
        this.file = f;
        ctx.setProject(p, engine);
        // An open full-screen stage is repainted so it stops showing the previous project.
        if (fullStage != null) fullStage.repaint();
    }

    private boolean confirmDiscard() {
        // Returns true when the caller may go ahead; a clean project needs no question.
        if (!ctx.isDirty()) return true;
        int r = JOptionPane.showConfirmDialog(this,
                "Save changes to \"" + ctx.project().title + "\"?", "FentaNia",
                JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
        // Cancel and closing the dialog both abort the caller.
        if (r == JOptionPane.CANCEL_OPTION || r == JOptionPane.CLOSED_OPTION) return false;
        // Yes proceeds only if the save really succeeded; a failed write or a cancelled Save As
        // keeps the current project.
        if (r == JOptionPane.YES_OPTION) return save();
        return true;
    }

    private void newProject() {
        if (!confirmDiscard()) return;
        setProject(Examples.blank(), null);
    }

    private void openExample(Examples.Example e) {
        if (!confirmDiscard()) return;
        setProject(e.make.get(), null);
    }

    private JFileChooser projectChooser() {
        // Starts in the current file's folder; with no file the chooser opens in its default
        // directory.
        JFileChooser fc = new JFileChooser(file != null ? file.getParentFile() : null);
        fc.setFileFilter(new FileNameExtensionFilter("FentaNia projects (*.jscratch)", "jscratch"));
        return fc;
    }

    private void open() {
        // The discard check comes before the chooser, so any save happens first; cancelling the
        // chooser then leaves the project as it was.
        if (!confirmDiscard()) return;
        JFileChooser fc = projectChooser();
        if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
        openFile(fc.getSelectedFile());
    }

    /** Loads a project file, showing an error dialog if it cannot be read. */
    public void openFile(File f) {
        try {
            // If loading throws, setProject is never reached and the current project stays open.
            setProject(ProjectIO.load(f), f);
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, "Could not open " + f.getName() + ":\n" + e.getMessage(),
                    "Open", JOptionPane.ERROR_MESSAGE);
        }
    }

    private boolean save() {
        // With no file yet this goes through saveAs, which picks a file and calls save again.
        if (file == null) return saveAs();
        // Commits a half-edited title so it is written with the project.
        commitTitle();
        try {
            ProjectIO.save(ctx.project(), file);
            // The dirty flag is cleared only after the write succeeded.
            ctx.setDirty(false);
            updateTitle();
            scripts.console.print("Saved " + file.getAbsolutePath(), new Color(0x2E7D32), null);
            return true;
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, "Could not save:\n" + e.getMessage(), "Save", JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }

    private boolean saveAs() {
        commitTitle();
        JFileChooser fc = projectChooser();
        // Characters not allowed in file names are replaced by underscores for the suggestion,
        // e.g. "My/Game?" becomes "My_Game_.jscratch".
        fc.setSelectedFile(new File(ctx.project().title.replaceAll("[\\\\/:*?\"<>|]", "_") + ".jscratch"));
        if (fc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return false;
        File f = fc.getSelectedFile();
        // The extension check ignores case: "game" becomes "game.jscratch", while "GAME.JSCRATCH"
        // is kept as typed.
        if (!f.getName().toLowerCase().endsWith(".jscratch")) f = new File(f.getPath() + ".jscratch");
        // The overwrite question comes after the extension is added, so it asks about the file
        // that will really be written.
        if (f.exists() && JOptionPane.showConfirmDialog(this,
                f.getName() + " already exists. Replace it?", "Save As", JOptionPane.YES_NO_OPTION)
                != JOptionPane.YES_OPTION) return false;
        file = f;
        return save();
    }

    private void quit() {
        if (!confirmDiscard()) return;
        // Stops the engine before the JVM exits.
        if (ctx.engine() != null) ctx.engine().shutdown();
        dispose();
        System.exit(0);
    }

    // ── running ────────────────────────────────────────────────────────────

    private void greenFlag() {
        // Focuses the stage so key presses are not swallowed by a focused text component in the
        // key dispatcher.
        stage.requestFocusInWindow();
        Engine e = ctx.engine();
        // Printed before the worker starts because greenFlag may have to compile first, which can
        // take a while.
        if (!e.isCompiled()) scripts.console.print("Compiling…", new Color(0x777777), null);
        // Compiling and starting scripts run off the event thread so the window stays responsive;
        // the daemon flag keeps this thread from holding the JVM open.
        Thread t = new Thread(e::greenFlag, "green flag");
        t.setDaemon(true);
        t.start();
    }

    private void stopAll() { ctx.engine().stopAll(); }

    private void checkCode() {
        // Set before the worker starts so compiled() already sees it when results arrive.
        explicitCheck = true;
        Engine e = ctx.engine();
        Thread t = new Thread(() -> {
            // Already compiled: report success at once and clear the flag, since no compiled()
            // callback will follow.
            if (e.isCompiled()) { compiledOkMessage(); explicitCheck = false; }
            else e.prepare();   // compilation results arrive via compiled()
        }, "check");
        t.setDaemon(true);
        t.start();
    }

    private void compiledOkMessage() {
        scripts.console.print("✔ No errors.", new Color(0x2E7D32), null);
    }

    private void fullscreen() {
        // Only one full-screen window at a time; a second request brings the existing one to the
        // front.
        if (fullFrame != null) { fullFrame.toFront(); return; }
        JFrame f = new JFrame("FentaNia — " + ctx.project().title);
        f.setUndecorated(true);
        // A second stage view over the same context and engine, so both views show the same
        // running project.
        StagePanel fs = new StagePanel(ctx, false);
        JPanel overlay = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 4));
        overlay.setBackground(new Color(0x222222));
        JButton flag = Theme.iconButton(Icons.flag(30, false), "Green flag");
        flag.addActionListener(e -> {
            fs.requestFocusInWindow();
            Thread t = new Thread(ctx.engine()::greenFlag);
            t.setDaemon(true);
            t.start();
        });
        JButton stop = Theme.iconButton(Icons.stop(30), "Stop");
        stop.addActionListener(e -> stopAll());
        JButton exit = Theme.button("Exit full screen (Esc)");
        overlay.add(flag);
        overlay.add(stop);
        overlay.add(exit);
        JPanel content = new JPanel(new BorderLayout());
        content.setBackground(Color.BLACK);
        content.add(overlay, BorderLayout.NORTH);
        content.add(fs, BorderLayout.CENTER);
        f.setContentPane(content);
        // Clears both fields before disposing, so the engine stops repainting and prompting the
        // full-screen stage right away.
        Runnable close = () -> { fullStage = null; fullFrame = null; f.dispose(); };
        exit.addActionListener(e -> close.run());
        // Esc reaches this binding because the key dispatcher consumes Escape only for the main
        // window, not for the full-screen frame.
        content.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "exit");
        content.getActionMap().put("exit", new AbstractAction() {
            public void actionPerformed(ActionEvent e) { close.run(); }
        });
        f.addWindowListener(new WindowAdapter() {
            // Also clears the fields when the frame closes by another route than the close action.
            public void windowClosed(WindowEvent e) { fullStage = null; fullFrame = null; }
        });
        // Maximized and sized to the whole screen, and undecorated above, to give a presentation
        // view without a title bar.
        f.setExtendedState(JFrame.MAXIMIZED_BOTH);
        f.setSize(Toolkit.getDefaultToolkit().getScreenSize());
        fullStage = fs;
        fullFrame = f;
        f.setVisible(true);
        fs.requestFocusInWindow();
    }

    // ── keyboard ──────────────────────────────────────────────────────────

    private void installKeyDispatcher() {
        // Runs before normal key handling in every window, so stage keys work no matter which
        // component has focus.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(e -> {
            int id = e.getID();
            // KEY_TYPED and other event kinds pass through untouched.
            if (id != KeyEvent.KEY_PRESSED && id != KeyEvent.KEY_RELEASED) return false;
            Window w = SwingUtilities.getWindowAncestor(e.getComponent());
            // Events from other windows, such as dialogs, are left alone.
            if (w != this && w != fullFrame && e.getComponent() != this && e.getComponent() != fullFrame)
                return false;
            // Never steal typing from text fields
            Component owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
            if (owner instanceof JTextComponent) return false;
            // Any Ctrl, Meta or Alt combination is left for menu shortcuts; Shift alone still
            // reaches the stage.
            if ((e.getModifiersEx() & (InputEvent.CTRL_DOWN_MASK | InputEvent.META_DOWN_MASK
                    | InputEvent.ALT_DOWN_MASK)) != 0) return false;
            String name = keyName(e);
            // Modifier keys, F1 to F12 and keys with no name are not forwarded, so F5 and F11 stay
            // menu accelerators.
            if (name == null) return false;
            Engine engine = ctx.engine();
            if (engine == null) return false;
            // Escape in the main window stops everything and is consumed instead of being sent to
            // the engine.
            if (id == KeyEvent.KEY_PRESSED && name.equals("escape") && w == this) {
                stopAll();
                return true;
            }
            if (id == KeyEvent.KEY_PRESSED) engine.keyPressed(name);
            else engine.keyReleased(name);
            // swallow space and arrow keys so they only drive the stage
            return name.equals("space") || name.endsWith("arrow");
        });
    }

    /** Maps a key event to a Scratch key name, or null for keys that are ignored. */
    static String keyName(KeyEvent e) {
        // Names use the engine's key vocabulary: lowercase letters and digits plus a few
        // spelled-out names.
        int k = e.getKeyCode();
        switch (k) {
            case KeyEvent.VK_SHIFT: case KeyEvent.VK_CONTROL: case KeyEvent.VK_ALT: case KeyEvent.VK_META:
                return null;
            case KeyEvent.VK_SPACE: return "space";
            case KeyEvent.VK_LEFT: return "left arrow";
            case KeyEvent.VK_RIGHT: return "right arrow";
            case KeyEvent.VK_UP: return "up arrow";
            case KeyEvent.VK_DOWN: return "down arrow";
            case KeyEvent.VK_ENTER: return "enter";
            case KeyEvent.VK_ESCAPE: return "escape";
            case KeyEvent.VK_TAB: return "tab";
            case KeyEvent.VK_BACK_SPACE: return "backspace";
            default: break;
        }
        // Relies on VK_A to VK_Z being consecutive, e.g. VK_C gives 'a' + 2 = "c".
        if (k >= KeyEvent.VK_A && k <= KeyEvent.VK_Z) return String.valueOf((char) ('a' + (k - KeyEvent.VK_A)));
        if (k >= KeyEvent.VK_0 && k <= KeyEvent.VK_9) return String.valueOf((char) ('0' + (k - KeyEvent.VK_0)));
        // Numpad digits map to the same names as the top-row digits, so numpad 5 and 5 are both
        // "5".
        if (k >= KeyEvent.VK_NUMPAD0 && k <= KeyEvent.VK_NUMPAD9) return String.valueOf((char) ('0' + (k - KeyEvent.VK_NUMPAD0)));
        if (k >= KeyEvent.VK_F1 && k <= KeyEvent.VK_F12) return null;
        // Any other key uses the text KeyEvent.getKeyText reports, lowercased; an empty text
        // counts as unnamed.
        String text = KeyEvent.getKeyText(k);
        return text == null || text.isEmpty() ? null : text.toLowerCase();
    }

    // ── Engine.Listener (called off the EDT) ──────────────────────────────

    @Override
    public void print(String text, boolean error) {
        // Forwards engine output straight to the console, with the error flag choosing the style.
        scripts.console.print(text, error);
    }

    @Override
    public void compiled(ScriptCompiler.Result r) {
        // Runs on the event thread; earlier error markers are cleared first, so fixed errors
        // disappear even when this compile is clean.
        SwingUtilities.invokeLater(() -> {
            scripts.editor.clearAllErrors();
            if (r.ok) {
                // A clean compile is silent unless the user asked for a check.
                if (explicitCheck) compiledOkMessage();
                explicitCheck = false;
                return;
            }
            explicitCheck = false;
            // "1 error" versus "2 errors", by the size of the problem list.
            scripts.console.print("✖ Your code has " + r.problems.size() + (r.problems.size() == 1 ? " error" : " errors")
                    + " (click an error to jump to it):", true);
            ScriptCompiler.Problem first = null;
            for (ScriptCompiler.Problem p : r.problems) {
                // The first problem tied to a target is remembered so the editor can jump to it
                // after all are listed.
                if (first == null && p.target != null) first = p;
                scripts.editor.addError(p.target, p.line, p.message);
                // Problems without a target get no name-and-line prefix and no click action.
                String prefix = p.target == null ? "" : p.target.name + ", line " + p.line + ": ";
                // Newlines in compiler messages become spaces so each problem stays on one console
                // line.
                scripts.console.print("   " + prefix + p.message.replace("\n", " "), Theme.ERROR,
                        p.target == null ? null : () -> jumpTo(p.target, p.line));
            }
            if (first != null) jumpTo(first.target, first.line);
        });
    }

    private void jumpTo(Target t, int line) {
        // Selecting the target switches the editor to its code before moving to the Scripts tab.
        ctx.select(t);
        tabs.setSelectedIndex(0);
        // Deferred to a later event so the line is set after the events queued by the selection
        // and tab change have run.
        SwingUtilities.invokeLater(() -> scripts.editor.goToLine(line));
    }

    @Override
    public void runtimeError(Target t, int line, String message) {
        SwingUtilities.invokeLater(() -> {
            String where = t.name + (line > 0 ? ", line " + line : "");
            scripts.console.print("✖ Error in " + where + ": " + message, Theme.ERROR,
                    line > 0 ? () -> jumpTo(t, line) : null);
            if (line > 0) scripts.editor.addError(t, line, message);
        });
    }

    @Override
    public void runningChanged(boolean running) {
        // The icon is swapped on the event thread to show whether scripts are running.
        SwingUtilities.invokeLater(() -> flagButton.setIcon(Icons.flag(26, running)));
    }

    @Override
    public void showAsk(String question, Consumer<String> answer) {
        // The prompt may appear on both stages; this wrapper lets whichever answers first win,
        // hides both prompts and passes the answer on at most once.
        Consumer<String> once = new Consumer<>() {
            boolean done;
            // synchronized with the done flag, so two answers arriving together still call answer
            // only once.
            public synchronized void accept(String s) {
                if (done) return;
                done = true;
                stage.hideAsk();
                StagePanel fs = fullStage;
                if (fs != null) fs.hideAsk();
                answer.accept(s);
            }
        };
        askCallback = once;
        stage.showAsk(question, once);
        // fullStage is read once into a local because the event thread may clear the field
        // concurrently.
        StagePanel fs = fullStage;
        if (fs != null) fs.showAsk(question, once);
    }

    @Override
    public void hideAsk() {
        // Hides the prompt on both stages when the engine withdraws the question.
        askCallback = null;
        stage.hideAsk();
        StagePanel fs = fullStage;
        if (fs != null) fs.hideAsk();
    }

    @Override
    public void frame() {
        frames++;
        Engine e = ctx.engine();
        boolean running = e != null && e.isRunning();
        // While scripts run the stage repaints every frame; when idle only every third frame.
        if (running || frames % 3 == 0) {
            stage.repaint();
            StagePanel fs = fullStage;
            if (fs != null) fs.repaint();
        }
        if (frames % 3 == 0 && e != null) {
            // Coordinates are rounded for display, e.g. mouseX 12.6 shows as "x: 13".
            String m = "x: " + Math.round(e.mouseX) + "   y: " + Math.round(e.mouseY);
            SwingUtilities.invokeLater(() -> mouseLabel.setText(m));
        }
    }

    // ── sprite management ─────────────────────────────────────────────────

    private void addSprite(Sprite s) {
        Project p = ctx.project();
        // Makes the name unique in the project before the sprite is added.
        s.name = p.uniqueSpriteName(s.name);
        if (s.code == null || s.code.isEmpty()) s.code = Library.defaultCode(s.name);
        ThreadLocalRandom rnd = ThreadLocalRandom.current();
        // Random start position, x in -150..150 and y in -100..100 since nextInt's upper bound is
        // exclusive; callers that want a fixed spot overwrite x and y afterwards.
        s.x = rnd.nextInt(-150, 151);
        s.y = rnd.nextInt(-100, 101);
        p.addSprite(s);
        // Notifies listeners of both code and asset changes, then selects the new sprite so its
        // code and costumes are shown.
        ctx.codeChanged();
        ctx.assetsChanged();
        ctx.select(s);
    }

    @Override
    public void newSpriteFromLibrary() {
        // Previews build a sprite per item to get its costume; a null result means the dialog was
        // cancelled.
        Library.Item<Sprite> item = LibraryDialog.choose(this, "Sprite Library", Library.sprites(),
                i -> i.name, i -> i.make.get().costume(), null);
        // A fresh instance is built for the chosen item rather than reusing a preview.
        if (item != null) addSprite(item.make.get());
    }

    @Override
    public void paintNewSprite() {
        Sprite s = new Sprite("Sprite1");
        // A tiny transparent 2x2 image serves as the blank costume to paint on.
        s.costumes.add(new Costume("costume1", new BufferedImage(2, 2, BufferedImage.TYPE_INT_ARGB),
                1.0, 1.0, 2));
        s.sounds.add(Library.pop());
        addSprite(s);
        // Overrides the random placement from addSprite so the painted sprite starts at the stage
        // centre.
        s.x = 0;
        s.y = 0;
        // Switches to the Costumes tab so painting can start right away.
        tabs.setSelectedIndex(1);
    }

    @Override
    public void uploadSprite() {
        JFileChooser fc = new JFileChooser();
        fc.setFileFilter(new FileNameExtensionFilter("Images or sprites (png, jpg, gif, bmp, jsprite)",
                "png", "jpg", "jpeg", "gif", "bmp", "jsprite"));
        if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
        File f = fc.getSelectedFile();
        try {
            // A .jsprite file is loaded as a whole sprite; any other file is imported as one
            // costume, and the sprite takes the costume's name.
            if (f.getName().toLowerCase().endsWith(".jsprite")) {
                addSprite(ProjectIO.loadSprite(f));
            } else {
                Costume c = CostumesTab.importImage(f, false);
                Sprite s = new Sprite(c.name);
                s.costumes.add(c);
                s.sounds.add(Library.pop());
                addSprite(s);
            }
        } catch (Exception e) {
            // Any load or import failure only shows a dialog; no sprite is added.
            JOptionPane.showMessageDialog(this, "Could not load " + f.getName() + ":\n" + e.getMessage(),
                    "Upload", JOptionPane.ERROR_MESSAGE);
        }
    }

    @Override
    public void duplicate(Sprite s) {
        // The copy keeps the original name here; addSprite then makes it unique.
        Sprite copy = s.duplicate(s.name);
        addSprite(copy);
        // Offsets the copy from the original so both stay visible, e.g. (0, 0) gives (20, -20),
        // replacing addSprite's random spot.
        copy.x = s.x + 20;
        copy.y = s.y - 20;
    }

    @Override
    public void delete(Sprite s) {
        int r = JOptionPane.showConfirmDialog(this, "Delete the sprite \"" + s.name + "\" and its code?",
                "Delete sprite", JOptionPane.OK_CANCEL_OPTION);
        if (r != JOptionPane.OK_OPTION) return;
        // Scripts are stopped before the sprite leaves the project.
        ctx.engine().stopAll();
        Project p = ctx.project();
        // The index is taken before removal so selection can move to the sprite that took its
        // place.
        int idx = p.sprites.indexOf(s);
        p.removeSprite(s);
        scripts.editor.forget(s);
        ctx.codeChanged();
        ctx.assetsChanged();
        if (ctx.selected() == s) {
            // E.g. deleting C from [A, B, C] (idx 2) selects B, the new last sprite; deleting B
            // selects C, now at index 1; with no sprites left the stage is selected.
            Target next = p.sprites.isEmpty() ? p.stage
                    : p.sprites.get(Math.max(0, Math.min(idx, p.sprites.size() - 1)));
            ctx.select(next);
        }
    }

    @Override
    public void exportSprite(Sprite s) {
        JFileChooser fc = new JFileChooser();
        fc.setSelectedFile(new File(s.name + ".jsprite"));
        if (fc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return;
        File f = fc.getSelectedFile();
        // Adds ".jsprite" when the chosen name lacks it, ignoring case.
        if (!f.getName().toLowerCase().endsWith(".jsprite")) f = new File(f.getPath() + ".jsprite");
        try {
            ProjectIO.saveSprite(s, f);
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, e.getMessage(), "Export", JOptionPane.ERROR_MESSAGE);
        }
    }

    // ── routing System.out / System.err into the console ──────────────────

    private void redirectOutput() {
        // The original streams are kept so output still reaches the terminal.
        PrintStream out = System.out, err = System.err;
        // Autoflush and UTF-8 on both wrappers; each byte is passed to a LineSink.
        System.setOut(new PrintStream(new LineSink(false, out), true, StandardCharsets.UTF_8));
        System.setErr(new PrintStream(new LineSink(true, err), true, StandardCharsets.UTF_8));
    }

    /**
     * Copies every byte to the original stream and collects it into lines; complete lines go to
     * the console only for script threads.
     */
    private final class LineSink extends OutputStream {
        final boolean error;
        final PrintStream orig;
        final ByteArrayOutputStream buf = new ByteArrayOutputStream();

        LineSink(boolean error, PrintStream orig) {
            this.error = error;
            this.orig = orig;
        }

        /**
         * synchronized because any thread may print; the line buffer is shared per stream.
         */
        public synchronized void write(int b) {
            orig.write(b);            // keep the original out/err
            // A newline ends the line and is not stored; bytes of an unfinished line stay
            // buffered, and flush() does not send them to the console.
            if (b == '\n') flushLine();
            else buf.write(b);
        }

        public synchronized void flush() { orig.flush(); }

        private void flushLine() {
            // Decoding a whole line at once keeps multi-byte UTF-8 characters intact.
            String s = buf.toString(StandardCharsets.UTF_8);
            buf.reset();
            // Drops the carriage return of a CRLF line ending.
            if (s.endsWith("\r")) s = s.substring(0, s.length() - 1);
            String t = Thread.currentThread().getName();
            // Only threads whose names start with "script" or "snippet" reach the console; other
            // output, including Swing's and this window's own, goes only to the original stream.
            if (t.startsWith("script") || t.startsWith("snippet")) scripts.console.print(s, error);
        }
    }
}
