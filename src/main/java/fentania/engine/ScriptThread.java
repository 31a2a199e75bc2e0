/*
 * Runs one handler method of a script object on its own daemon thread, and is stopped
 * cooperatively. requestStop sets the volatile flag and interrupts any wait. Script code polls
 * checkStop, which throws StopSignal and unwinds the reflective call. run reports only real
 * failures to the engine and always notifies it when the thread ends.
 */
package fentania.engine;

import java.lang.reflect.InvocationTargetException;

import fentania.api.ScriptBase;

/**
 * The Java thread executing one hat script; it also serves as the script's
 * cancellation token.
 */
public final class ScriptThread extends Thread {

    final Engine engine;
    final ScriptBase script;
    final Engine.Handler handler;
    final Object[] args;
    /**
     * volatile so that a stop requested from another thread is seen by checkStop.
     */
    volatile boolean stopped;

    ScriptThread(Engine engine, ScriptBase script, Engine.Handler handler,
                 Object[] args) {
        super("script " + handler.method.getName());
        this.engine = engine;
        this.script = script;
        this.handler = handler;
        this.args = args;
        // As a daemon thread, a running script never keeps the JVM alive.
        setDaemon(true);
    }

    public boolean isStopped() {
        return stopped;
    }

    /** Marks the thread as stopped and interrupts it so that blocked
     * threads (sleep) wake up immediately. */
    public void requestStop() {
        stopped = true;
        interrupt();
    }

    /**
     * Throws StopSignal if the calling script thread has been asked to stop.
     * Cooperative cancellation, no Thread.stop.
     */
    public static void checkStop() {
        Thread t = Thread.currentThread();
        if (t instanceof ScriptThread) {
            if (((ScriptThread) t).stopped) throw new StopSignal();
        }
    }

    /** The script thread running the caller, or null if not on one. */
    public static ScriptThread current() {
        Thread t = Thread.currentThread();
        return t instanceof ScriptThread ? (ScriptThread) t : null;
    }

    @Override
    public void run() {
        try {
            // Method.invoke wraps exceptions from the script in InvocationTargetException, so the
            // cause is unwrapped below.
            handler.method.invoke(script, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof StopSignal) {
                // intended: user pressed stop
            } else if (!stopped) {
                engine.reportRuntimeError(script, cause);
            }
        } catch (StopSignal s) {
            // intended: user pressed stop
        } catch (Throwable t) {
            if (!stopped) engine.reportRuntimeError(script, t);
        } finally {
            // The engine is told the thread finished on every exit path.
            engine.threadDone(this);
        }
    }
}
