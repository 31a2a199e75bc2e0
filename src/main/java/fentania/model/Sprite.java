package fentania.model;

import java.awt.Color;

/** A sprite: a movable target on the stage. */
public class Sprite extends Target {
    public static final String ALL_AROUND = "all around";
    public static final String LEFT_RIGHT = "left-right";
    public static final String DONT_ROTATE = "don't rotate";

    // position
    public volatile double x, y;
    public volatile double direction = 90;
    public volatile double size = 100;
    public volatile boolean visible = true;
    public volatile String rotationStyle = ALL_AROUND;
    public volatile boolean draggable = false;
    // speech bubble: its text and whether it is a thought bubble
    public volatile String bubbleText;
    public volatile boolean bubbleThink;

    // pen state
    public volatile boolean penDown;
    public volatile Color penColor = new Color(0, 0, 255);
    public volatile double penSize = 1;

    // clone state
    public volatile boolean isClone;
    public volatile Sprite original;

    public Sprite(String name) {
        super(name);
    }

    @Override
    public boolean isStage() {
        return false;
    }

    /** a sprite-clone: shares costumes/sounds/code with the original (Scratch clone semantics) */
    public Sprite makeClone() {
        Sprite c = new Sprite(name);
        c.costumes = costumes;
        c.sounds = sounds;
        c.code = code;
        copyStateTo(c);
        c.isClone = true;
        c.original = isClone ? original : this;
        return c;
    }

    /** an independent duplicate: deep-copies costumes and sounds */
    public Sprite duplicate(String newName) {
        Sprite c = new Sprite(newName);
        for (Costume k : costumes) c.costumes.add(k.copy());
        for (SoundAsset s : sounds) c.sounds.add(s.copy());
        c.code = code;
        copyStateTo(c);
        return c;
    }

    private void copyStateTo(Sprite c) {
        c.costumeIndex = costumeIndex;
        c.volume = volume;
        c.x = x;
        c.y = y;
        c.direction = direction;
        c.size = size;
        c.visible = visible;
        c.rotationStyle = rotationStyle;
        c.draggable = draggable;
        c.colorEffect = colorEffect;
        c.brightnessEffect = brightnessEffect;
        c.ghostEffect = ghostEffect;
        c.penDown = penDown;
        c.penColor = penColor;
        c.penSize = penSize;
    }

    /** the root original this sprite clones, or itself if it is an original */
    public Sprite root() {
        return isClone && original != null ? original : this;
    }
}
