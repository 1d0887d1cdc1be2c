package dsp.common;

/**
 * Counts the progress of a conversion phase: the phase, its network, the number of steps and the
 * steps done so far. Each step is logged at debug level.
 */
public class ProgressManager {
    private int phase;
    private Integer netId;
    private int total;
    private int done;

    /**
     * Starts a phase of total steps for a network; the count of steps done restarts at 0.
     */
    public void setPhase(int phase, Integer netId, int total) {
        this.phase = phase;
        this.netId = netId;
        this.total = total;
        // Each phase restarts the count. Nothing caps done at total, so a total of 0 logs "1/0".
        this.done = 0;
    }

    /**
     * Counts one more step of the current phase.
     */
    public void incProgressInPhase() {
        done++;
        TestOptions.getInstance().logger.debug("Phase " + phase + ", net " + netId + ": " + done + "/" + total);
    }
}
