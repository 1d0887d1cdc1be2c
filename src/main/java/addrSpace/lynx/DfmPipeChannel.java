package addrSpace.lynx;

/**
 * The four DFM pipe channels of a LYNX process.
 */
public enum DfmPipeChannel {
    /**
     * The constant names must match the text of the "pipeChannels" param, which EtdBox parses with
     * valueOf.
     */
    CH0,
    CH1,
    CH2,
    CH3
}
