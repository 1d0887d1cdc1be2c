package controlResources.common;

/**
 * Engines common to every chip: UNDEFINED (no engine yet) and the virtual engines the drivers
 * put on their config lists before allocation. Also the encoding of DFM placeholders, Config
 * values that the linker replaces by the DFM base of the allocated copy engine.
 */
public enum EnginesCommon implements IEngines {
    UNDEFINED,
    VIRTUAL_COPY_ENGINE_0,
    VIRTUAL_COPY_ENGINE_1,
    VIRTUAL_COPY_ENGINE_2,
    VIRTUAL_COPY_ENGINE_3,
    VIRTUAL_COPY_ENGINE_4,
    VIRTUAL_COPY_ENGINE_5,
    VIRTUAL_COPY_ENGINE_6,
    VIRTUAL_COPY_ENGINE_7,
    VIRTUAL_SDSP_ENGINE;

    // A placeholder is 0x0DF0_0000 | copy type << 4 | virtual engine id * 2 | high half.
    private static final int DFM_RANGE_MASK = 0xFFF00000;
    private static final int DFM_RANGE_TAG = 0x0DF00000;
    private static final int DFM_TYPE_SHIFT = 4;

    /** Bit of a DFM placeholder that asks for the upper 16 bits of the DFM base. */
    public static final int virtualEngineAddressLowMask = 1;

    /**
     * @return true when v is a DFM placeholder
     */
    public static boolean isDfmRange(Integer v) {
        // A null value is never a placeholder, so callers can pass unset Config values.
        return v != null && (v & DFM_RANGE_MASK) == DFM_RANGE_TAG;
    }

    /**
     * Encodes a DFM placeholder for one half of the DFM base of a virtual copy engine.
     * @param virtualEngId virtual copy engine id, 0..7
     * @param t the DFM copy type, decoded by AddrManagerApi.getDfmType
     * @param high true for the upper 16 bits of the base
     */
    public static int dfmPlaceholder(int virtualEngId, EngCapabilities.CopyType t, boolean high) {
        // Id 0..7 gives id * 2 + high in 0..15, which fits below DFM_TYPE_SHIFT, so the type bits
        // never overlap. Example: engine 3, type ordinal 2, high gives 0x0DF00000 | 0x20 | 7 =
        // 0x0DF00027.
        return DFM_RANGE_TAG | (t.ordinal() << DFM_TYPE_SHIFT)
                | (virtualEngId * 2 + (high ? virtualEngineAddressLowMask : 0));
    }

    @Override
    public boolean isSdspAEngine() {
        return false;
    }

    @Override
    public boolean isSdspCEngine() {
        return false;
    }

    @Override
    public boolean isVirtualEngine() {
        // Every constant except UNDEFINED is virtual, VIRTUAL_SDSP_ENGINE included.
        return this != UNDEFINED;
    }
}
