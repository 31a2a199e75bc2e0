/*
 * Holds the state shared by stage and sprite targets and answers name lookups over their costume
 * and sound lists. Lookups match names exactly, and the unique-name helpers keep appending an
 * increasing number to the base until no lookup matches.
 */
package fentania.model;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Common state for stage and sprites: costumes, sounds, code, volume, graphic effects. */
public abstract class Target {
    public volatile String name;
    public List<Costume> costumes = new CopyOnWriteArrayList<>();
    public volatile int costumeIndex;
    public List<SoundAsset> sounds = new CopyOnWriteArrayList<>();

    public volatile String code = "";        // serialized scripts
    public volatile double volume = 100;
    public volatile double colorEffect, brightnessEffect, ghostEffect;

    protected Target(String name) {
        this.name = name;
    }

    public abstract boolean isStage();

    public Costume costume() {
        List<Costume> cs = costumes;   // read the list and index once, then check them
        if (cs.isEmpty()) return null;
        int i = costumeIndex;
        // An out-of-range index falls back to the first costume instead of failing: index 5 with 3
        // costumes returns costume 0.
        if (i < 0 || i >= cs.size()) i = 0;
        return cs.get(i);
    }

    public int findCostume(String name) {
        for (int i = 0; i < costumes.size(); i++) if (costumes.get(i).name.equals(name)) return i;
        // Returns -1 when no costume has that name, which uniqueCostumeName tests for.
        return -1;
    }

    public SoundAsset findSound(String name) {
        for (SoundAsset s : sounds) if (s.name.equals(name)) return s;
        return null;
    }

    /** reset all graphic effects */
    public void clearEffects() {
        colorEffect = 0;
        brightnessEffect = 0;
        ghostEffect = 0;
    }

    public String uniqueCostumeName(String base) {
        String name = base;
        int i = 2;
        while (findCostume(name) >= 0) name = base + (i++);
        return name;
    }

    public String uniqueSoundName(String base) {
        String name = base;
        int i = 2;
        while (findSound(name) != null) name = base + (i++);
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
