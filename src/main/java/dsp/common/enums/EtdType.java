package dsp.common.enums;

/**
 * Node types of the ETD model with their one-byte codes (used in breakpoint ids).
 */
public enum EtdType {
    StartTdb(1),
    EndTdb(2),
    ConstTdb(3),
    CopyEngTdb(4),
    RoutineTdb(5),
    PlaceHolderTdb(6),
    DataHolderTdb(7),
    AppendTdb(8),
    AttachTdb(9),
    DeAttachTdb(10),
    StrideSlice1dTdb(11);

    private final int value;

    EtdType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
