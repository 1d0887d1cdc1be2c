package controlResources.common;

/**
 * Control registers of an RMA. Each RMA has a block of them; the ordinal is the register's
 * place in the block.
 */
public enum ControlRegsE {
    RMA_CFG,
    RMA2RGN,
    RMA2Q,
    RSTRT_CTL,
    SMPR_EN_BUS;

    private static final int RMA_CONTROL_BASE = 0x0100;
    private static final int RMA_CONTROL_STRIDE = 0x08;

    /**
     * @return the address of this register in the block of RMA `rma`
     */
    public int getAddress(int rma) {
        // Example: RSTRT_CTL of RMA 2 is 0x100 + 2*8 + 3 = 0x113. Reordering the constants changes
        // the addresses, and more than 8 registers would overlap the next RMA's block.
        return RMA_CONTROL_BASE + rma * RMA_CONTROL_STRIDE + ordinal();
    }
}
