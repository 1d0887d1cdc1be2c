package cfgModel;

import dsp.common.enums.ProcTypes;

import java.util.Arrays;

/**
 * One side (give or wait) of a semaphore: the proc type, which of its ETDs (by index) take part,
 * and the semaphore index.
 */
public class SemaphoreConnector {
    private final ProcTypes procType;
    private final int[] flags;
    private final int smphIndex;

    public SemaphoreConnector(ProcTypes procType, int[] flags, int smphIndex) {
        this.procType = procType;
        // Stored without a copy, so later changes to the caller's array show here.
        this.flags = flags;
        this.smphIndex = smphIndex;
    }

    public ProcTypes getProcType() {
        return procType;
    }

    public int getSmphIndex() {
        return smphIndex;
    }

    /**
     * Whether the ETD of index i of this proc type takes part in the semaphore.
     */
    public boolean isSmph(int i) {
        // Indices out of range count as not taking part, and only the value 1 counts: {1,0,1}
        // marks ETDs 0 and 2.
        return i >= 0 && i < flags.length && flags[i] == 1;
    }

    @Override
    public String toString() {
        return procType + " smph " + smphIndex + " " + Arrays.toString(flags);
    }
}
