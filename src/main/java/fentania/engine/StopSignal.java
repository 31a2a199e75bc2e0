package fentania.engine;

/** Thrown to abort a running script. */
public final class StopSignal extends Error {
    public StopSignal() { super("script stopped", null, false, false); }
}
