package hwDescManager.common;

/**
 * Register values shared by the engine drivers and the converter.
 * The ICM (interconnect mode) values are Integers that callers compare with ==; they stay within
 * -128..127, where Integer.valueOf returns shared instances.
 */
public final class CfgConst {
    // RMA_CFG fields: bit 0 enables the command chain, bits 4..7 hold the execution count.
    private static final int CHAIN_ENABLE_BIT = 1;
    /**
     * An execution count of 1 shifted here, plus the enable bit, makes CHAIN_ENABLE_EXE_CNT1 =
     * 0x11.
     */
    private static final int EXE_CNT_SHIFT = 4;

    // RSTRT_CTL fields: bit 0 enables the restart, bit 1 restarts on every FLN start.
    private static final int RESTART_ENABLE_BIT = 1;
    /**
     * Together with the enable bit, RMA_RSTRT_CTL_VAL comes to 0x3.
     */
    private static final int RESTART_ON_FLN_BIT = 1 << 1;

    /** Copy without DFM. */
    public static final Integer COPY_ICM_NODFM = 0;
    /** Copy writing into a DFM pipe. */
    public static final Integer COPY_ICM_DFM_WRITE = 1;
    /** Copy reading a DFM pipe through output port 0. */
    public static final Integer COPY_ICM_DFM_READ_OUT_PORT0 = 2;
    /** Copy reading a DFM pipe through output port 1. */
    public static final Integer COPY_ICM_DFM_READ_OUT_PORT1 = 3;
    /** Copy reading one DFM pipe and writing another. */
    public static final Integer COPY_ICM_DFM_READ_WRITE = 4;

    /** RMA_CFG: chain enabled, no execution. */
    public static final int CHAIN_ENABLE_ONLY = CHAIN_ENABLE_BIT;
    /** RMA_CFG: chain enabled, execute once. */
    public static final int CHAIN_ENABLE_EXE_CNT1 = CHAIN_ENABLE_BIT | (1 << EXE_CNT_SHIFT);
    /** RSTRT_CTL value of every RMA. */
    public static final int RMA_RSTRT_CTL_VAL = RESTART_ENABLE_BIT | RESTART_ON_FLN_BIT;
    /** SMPR_EN_BUS: no semaphore enabled, so the RMA waits for nothing. */
    public static final int SMPR_EN_BITS_WAIT_FOR_NOTHING = 0;

    /**
     * Holds constants only and is never instantiated.
     */
    private CfgConst() {
    }
}
