package configRegs.common;

/**
 * Chip registers the converter writes. Their addresses come from
 * HwDescApi.getInstance().getCrSysApi().getRegisterAddress(reg).
 */
public enum CfgConvRegisters {
    /**
     * Names only; addresses come from the hardware description, so the order here sets no address.
     */
    DNN_REST_ARG_DATA,
    DNN_REST_BRKPNT_ID_MSK,
    DNN_REST_BRKPNT_ID_REF,
    CYCLE_COUNTERS_CTRL,
    TRACE_EVENT,
    INTERRUPT_EOF,
    RESTART,
    SNIFFER
}
