package obp2.core.execution;

/**
 * Lets an execution pause, resume or end its controller's exploration, which asks goOn between
 * two steps.
 */
public class ExecutionMonitor {

    private boolean paused = false;
    private boolean finishing = false;

    /** Holds the exploration at its next step, until resume */
    public synchronized void pause() {
        paused = true;
    }

    /** Lets a paused exploration go on */
    public synchronized void resume() {
        paused = false;
        notifyAll();
    }

    /** Asks the exploration to end, from a pause too */
    public synchronized void hasToFinish() {
        finishing = true;
        notifyAll();
    }

    /**
     * Called by the controller between two steps: waits while paused, then returns false when the
     * exploration has to finish.
     */
    public synchronized boolean goOn() throws InterruptedException {
        while (paused && !finishing)
            wait();
        return !finishing;
    }
}
