package controlResources.lynx;

import controlResources.common.IEngines;

/**
 * Engines of LYNX, per process: the TDMA_F and TDMA_C engines, the TDMA3 and TDMA4 pairs (each A
 * engine directly followed by its B engine) and the SDSPA, SDSPC and SCPU cores.
 */
public enum EnginesLynx implements IEngines {
    /**
     * Each process has a block of nine engines in the same order, so ordinal / 9 is the process
     * and ordinal % 9 the engine kind.
     */
    PROCESS0_TDMA_F,
    PROCESS0_TDMA_C,
    PROCESS0_TDMA3A,
    PROCESS0_TDMA3B,
    PROCESS0_TDMA4A,
    PROCESS0_TDMA4B,
    PROCESS0_SDSPA,
    PROCESS0_SDSPC,
    PROCESS0_SCPU,
    PROCESS1_TDMA_F,
    PROCESS1_TDMA_C,
    PROCESS1_TDMA3A,
    PROCESS1_TDMA3B,
    PROCESS1_TDMA4A,
    PROCESS1_TDMA4B,
    PROCESS1_SDSPA,
    PROCESS1_SDSPC,
    PROCESS1_SCPU,
    PROCESS2_TDMA_F,
    PROCESS2_TDMA_C,
    PROCESS2_TDMA3A,
    PROCESS2_TDMA3B,
    PROCESS2_TDMA4A,
    PROCESS2_TDMA4B,
    PROCESS2_SDSPA,
    PROCESS2_SDSPC,
    PROCESS2_SCPU,
    PROCESS3_TDMA_F,
    PROCESS3_TDMA_C,
    PROCESS3_TDMA3A,
    PROCESS3_TDMA3B,
    PROCESS3_TDMA4A,
    PROCESS3_TDMA4B,
    PROCESS3_SDSPA,
    PROCESS3_SDSPC,
    PROCESS3_SCPU;

    @Override
    public boolean isSdspAEngine() {
        // Matching is by name suffix, so any constant added with an _SDSPA ending counts as SDSP
        // A.
        return name().endsWith("_SDSPA");
    }

    @Override
    public boolean isSdspCEngine() {
        return name().endsWith("_SDSPC");
    }

    @Override
    public boolean isVirtualEngine() {
        // LYNX has no virtual engines; the drivers' virtual ones are in EnginesCommon.
        return false;
    }
}
