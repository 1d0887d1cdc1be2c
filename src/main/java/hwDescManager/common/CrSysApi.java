/*
 * Computes register addresses for one chip. A converter register's address is a chip-specific base
 * plus a fixed offset for that register. A semaphore's address is found within a bank that each
 * RMA owns. Bad input is reported through TestOptions.assertion or an exception.
 */
package hwDescManager.common;

import configRegs.common.CfgConvRegisters;

import controlResources.common.RmaId;

import dsp.common.TestOptions;
import dsp.common.enums.ProcTypes;

/**
 * Converter-register and semaphore addresses of one chip.
 */
public class CrSysApi {
    private static final int TIGER_CARACAL_REGISTER_BASE = 0x0040;
    private static final int LYNX_REGISTER_BASE = 0x0400;

    // Every RMA has a bank of semaphore registers.
    private static final int SEMAPHORE_BASE = 0x0200;
    private static final int SEMAPHORES_PER_RMA = 0x20;

    private final HwDescSystems chip;

    CrSysApi(HwDescSystems chip) {
        this.chip = chip;
    }

    public int getRegisterAddress(CfgConvRegisters reg) {
        TestOptions.getInstance().assertion(chip != HwDescSystems.UNDEFINED, "Chip is not defined");
        // Every chip except LYNX uses the smaller base; for example, RESTART is at 0x0410 on LYNX
        // and 0x0050 on TIGER.
        int base = chip == HwDescSystems.LYNX ? LYNX_REGISTER_BASE : TIGER_CARACAL_REGISTER_BASE;
        return base + getRegisterOffset(reg);
    }

    /**
     * @return the address of semaphore smphIndex in the bank of the RMA of procTypeCfg
     */
    public int getSmphRegAddr(ProcTypes procTypeCfg, Integer smphIndex) {
        TestOptions.getInstance().assertion(smphIndex >= 0 && smphIndex < SEMAPHORES_PER_RMA,
                "Semaphore index " + smphIndex + " out of range");
        // The bank of RMA id r starts at 0x200 + r * 0x20, so semaphore 5 of RMA 2 is at 0x245.
        return SEMAPHORE_BASE + RmaId.getRmaId(procTypeCfg) * SEMAPHORES_PER_RMA + smphIndex;
    }

    private static int getRegisterOffset(CfgConvRegisters reg) {
        switch (reg) {
            case DNN_REST_ARG_DATA:
                return 0x00;
            case DNN_REST_BRKPNT_ID_MSK:
                return 0x04;
            case DNN_REST_BRKPNT_ID_REF:
                return 0x05;
            case CYCLE_COUNTERS_CTRL:
                return 0x08;
            case TRACE_EVENT:
                return 0x0C;
            case INTERRUPT_EOF:
                return 0x0D;
            case RESTART:
                return 0x10;
            case SNIFFER:
                return 0x11;
            default:
                // Registers with no offset listed here throw, so a new register needs its own case
                // in this switch.
                throw new IllegalArgumentException("No address for register " + reg);
        }
    }
}
