package dsp.common.enums;

/**
 * Node types of the ETD model with their one-byte codes (used in breakpoint ids).
 */
public enum EtdType {
    /**
     * The codes are not contiguous, so use getValue rather than the ordinal.
     */
    StartTdb(1),
    EndTdb(2),
    PlaceHolderTdb(6),
    DataHolderTdb(7);

    private final int value;

    EtdType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
