package fentania.model;

/** The stage: a target whose costumes are backdrops. */
public class Stage extends Target {
    public static final int WIDTH = 480;   // stage size in Scratch units
    public static final int HEIGHT = 360;

    public Stage() {
        super("Stage");
    }

    @Override
    public boolean isStage() {
        return true;
    }
}
