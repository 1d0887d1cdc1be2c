package asminstruction;

/**
 * Addresses in the control state machine (CSM) space. CONTROL_WINNER is an operand: it names the
 * RMA that won the last arbitration.
 */
public final class CSMAddresses {
    /**
     * 0xFFE0 is the top 32 words of a 16-bit space. The highest named address here is 0xFFEA.
     */
    private static final int CSM_BASE = 0xFFE0;

    public static final int CONTROL_RMA_EN = CSM_BASE;
    public static final int CONTROL_RMA2RGN = CSM_BASE + 0x1;
    public static final int CONTROL_SMPR_GIVE = CSM_BASE + 0x2;
    public static final int CONTROL_SMPR_CMSK = CSM_BASE + 0x3;
    public static final int CONTROL_SMPR_XMSK = CSM_BASE + 0x4;
    public static final int CONTROL_WINNER = CSM_BASE + 0x5;
    /**
     * Offsets 0x6 and 0x7 have no name in this class.
     */
    public static final int VPLSU0RD_L2_PATH_SEL = CSM_BASE + 0x8;
    public static final int VPLSU1RD_L2_PATH_SEL = CSM_BASE + 0x9;
    public static final int VPLSU1WR_L2_PATH_SEL = CSM_BASE + 0xA;

    private CSMAddresses() {
    }
}
