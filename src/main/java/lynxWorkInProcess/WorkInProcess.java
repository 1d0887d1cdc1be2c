package lynxWorkInProcess;

import controlResources.common.CfgOptimizationLevel;
import controlResources.common.ResourceAllocCfg;

import hwDescManager.common.HwDescSystems;

/**
 * Chip-dependent switches of the conversion (most of them LYNX features), set by
 * setChipConfiguration.
 */
public class WorkInProcess {
    // LYNX addresses auxiliary memory in bytes, the other chips in words.
    private static final int LYNX_ADDRESS_ADJUST = 2;

    /** LYNX control: the control RMA enables the RMAs of an FLN and gives semaphores. */
    public static boolean rmaMasterFeature = false;
    /** LYNX control: FLN barriers after the first also disable the CSM. */
    public static boolean csmDisableBit = false;
    /** LYNX control: every wait mask goes to the CMSK register. */
    public static boolean force_SMPR_CMSK_ADR = false;
    /** LYNX SDSP: the instruction memory holds compressed routines. */
    public static boolean instrMemCompression = false;
    /** Shift from linker offsets to auxiliary-memory addresses. */
    public static int addressAdjust = 0;
    /** LYNX hybrid chip (-hw lynxhybrid): no TDMA4A/TDMA4B engines. */
    public static boolean lynxHybridEngines = false;
    /** Engines are allocated by maximal matching. */
    public static boolean maximalMatchResourceAllocation = true;

    /**
     * Sets the switches of the chip and starts the per-conversion settings anew (single-copy
     * default, parallel copy engines, optimization level).
     */
    public static void setChipConfiguration(HwDescSystems chip) {
        boolean lynx = chip == HwDescSystems.LYNX;
        rmaMasterFeature = lynx;
        csmDisableBit = lynx;
        force_SMPR_CMSK_ADR = false;
        instrMemCompression = lynx;
        addressAdjust = lynx ? LYNX_ADDRESS_ADJUST : 0;
        maximalMatchResourceAllocation = true;
        // Keeps a hybrid setting made before this call only for LYNX and clears it for any other
        // chip, so the flag must be set before the chip is configured.
        lynxHybridEngines = lynxHybridEngines && lynx;

        // These are reset on every call so that a second conversion in the same process does not
        // inherit the last one's copy-engine and optimization settings.
        ResourceAllocCfg.ParallelCopyEng = 1;
        ResourceAllocCfg.ForceSingleCopyDefault = false;
        CfgOptimizationLevel.setCfgOptLevel(CfgOptimizationLevel.None.getValue());
    }
}
