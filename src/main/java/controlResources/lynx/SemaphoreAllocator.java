package controlResources.lynx;

import dsp.common.TestOptions;

import java.util.HashMap;
import java.util.Map;

/**
 * Semaphores of the current FLN pass on LYNX: each RMA hands out its semaphores in order, and
 * semaphreAllocate remembers the number given to each give/wait key.
 */
public class SemaphoreAllocator {
    private static final int SEMAPHORES_PER_RMA = 16;

    /** Semaphore number by give/wait key (RMA ids and index in base getNumberOfRmas()). */
    public static Map<Integer, Integer> semaphreAllocate = new HashMap<Integer, Integer>();

    // Next free semaphore of each RMA.
    private static final Map<Integer, Integer> nextSemaphore = new HashMap<Integer, Integer>();

    /**
     * Forgets every allocation; called at the start of every FLN pass.
     */
    public static void clearSemaphores() {
        // Both maps are cleared together, so a new pass starts every RMA at semaphore 0 and keeps
        // no old keys.
        semaphreAllocate.clear();
        nextSemaphore.clear();
    }

    /**
     * @return the next free semaphore of RMA rmaId
     */
    public static Integer getSemaphore(Integer rmaId) {
        // An RMA not seen yet in this pass starts at 0.
        int semaphore = nextSemaphore.getOrDefault(rmaId, 0);
        // Numbers run from 0 to 15. The 17th request to the same RMA fails the run.
        TestOptions.getInstance().assertion(semaphore < SEMAPHORES_PER_RMA,
                "No free semaphore left in RMA " + rmaId);
        // The counter advances only after the check passes.
        nextSemaphore.put(rmaId, semaphore + 1);
        return semaphore;
    }
}
