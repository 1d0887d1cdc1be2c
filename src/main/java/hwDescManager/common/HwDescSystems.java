package hwDescManager.common;

/**
 * The chips the converter targets. The constant names equal those of dsp.common.chip.HwDescName,
 * since the two are compared through their default toString().
 */
public enum HwDescSystems {
    CARACAL,
    TIGER,
    LYNX,
    /**
     * An UNDEFINED chip has no engines and no RMAs.
     */
    UNDEFINED
}
