package controlResources.common;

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
}
