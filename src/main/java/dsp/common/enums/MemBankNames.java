package dsp.common.enums;

/**
 * Memory banks a tensor can lie in; PIPE is a DFM pipe between engines.
 */
public enum MemBankNames {
    L0,
    L1_SDSPA,
    L1_SDSPC,
    L1_SDSPC_PSUM,
    L2,
    /**
     * The JSON names banks exactly as these constants are spelled; an unknown name reads as null.
     */
    PIPE
}
