package cfgModel;

/**
 * Base hardware ids (low byte) of the control ETDs; the ETDs add their proc types above it.
 */
public enum HwIdAllocation {
    /**
     * The values must stay unique, since each is a separate base id.
     */
    InitHwId(0x20),
    GiveHwId(0x21),
    WaitHwId(0x22),
    ProfileStopCountersHwId(0x23);

    private final int value;

    HwIdAllocation(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
