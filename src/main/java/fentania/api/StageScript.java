package fentania.api;

/** Scripts attached to the stage: only the shared API. */
public abstract class StageScript extends ScriptBase {

    /** The name of the stage. */
    public final String getName() { return "Stage"; }
}
