package controlResources.common;

/**
 * Engines of CARACAL and TIGER: eight SDMA engines on the SDSPC side, four on the SDSPA side
 * (paired C0/C1, C2/C3, C4/C5, C6/C7, A0/A1, A2/A3) and the two SDSP cores.
 */
public enum EnginesTigerCaracal implements IEngines {
    SDMA_C0,
    SDMA_C1,
    SDMA_C2,
    SDMA_C3,
    SDMA_C4,
    SDMA_C5,
    SDMA_C6,
    SDMA_C7,
    SDMA_A0,
    SDMA_A1,
    SDMA_A2,
    SDMA_A3,
    SDSPA,
    SDSPC;

    @Override
    public boolean isSdspAEngine() {
        // Only the SDSPA core counts; the SDMA_A engines are not SDSP engines.
        return this == SDSPA;
    }

    @Override
    public boolean isSdspCEngine() {
        return this == SDSPC;
    }

    @Override
    public boolean isVirtualEngine() {
        // These chips have no virtual engines; those come only from EnginesCommon.
        return false;
    }
}
