package asminstruction;

/**
 * Conditions of a barrier instruction; each is one bit, and a barrier word ORs them.
 */
public enum BarrierCode {
    /**
     * Each constant is a distinct bit, so ORed conditions stay separable. New ones need an unused
     * bit.
     */
    IDLE(1),
    ALL_RMA_DONE(1 << 1),
    FLN_COUNT_UP(1 << 2),
    RMA_COUNT_UP(1 << 3),
    CSM_DISABLE(1 << 4);

    private final int value;

    BarrierCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
