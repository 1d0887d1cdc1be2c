package controlResources.common;

import dsp.common.TestOptions;

/**
 * Level values: 0 is None and 1 forces single-copy optimization.
 */
public enum CfgOptimizationLevel 
{
    None(0),
    // forcing single destination DMA instead of TDMA
    ForceSingleCopyOpt(1);
    
    private int value;

    private CfgOptimizationLevel(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    // The level of the current conversion.
    private static CfgOptimizationLevel cfgOptLevel = None;

    /**
     * Sets the level of the current conversion by its value; null means None.
     */
    public static void setCfgOptLevel(Integer level) {
        CfgOptimizationLevel found = None;
        if (level != null) {
            found = null;
            for (CfgOptimizationLevel l : values()) {
                if (l.value == level) {
                    found = l;
                }
            }
            TestOptions.getInstance().assertion(found != null, "Invalid optimization level " + level);
        }
        cfgOptLevel = found;
    }

    public static CfgOptimizationLevel getCfgOptLevel() {
        return cfgOptLevel;
    }

    /**
     * @return true when this is the level of the current conversion
     */
    public boolean isOptimized() {
        return this == cfgOptLevel;
    }
}
