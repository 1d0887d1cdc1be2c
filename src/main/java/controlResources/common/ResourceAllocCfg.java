package controlResources.common;

/**
 * Resource-allocation settings of the current conversion; WorkInProcess.setChipConfiguration
 * resets them.
 */
public class ResourceAllocCfg {
    // RMA2Q numbers the queues of all RMAs in one range, this many per RMA.
    private static final int QUEUES_PER_RMA = 8;

    /** Single-destination copies instead of TDMA. */
    public static boolean ForceSingleCopyDefault = false;
    /** Number of virtual copy engines a LYNX L2 to L1C copy is split over. */
    public static int ParallelCopyEng = 1;

    /**
     * @return the RMA2Q value: the global number of queue `queue` of RMA `rmaIndex`
     */
    public static int getQueueId(int rmaIndex, int queue) {
        // Example: RMA 2, queue 3 gives 2 * 8 + 3 = 19. Queue must be 0..7, or the number falls in
        // the next RMA's range; nothing checks this.
        return rmaIndex * QUEUES_PER_RMA + queue;
    }
}
