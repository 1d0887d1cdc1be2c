package dsp.common.enums;

/**
 * Processor types. Each of the four processes has one block of the same three types in the same
 * order, so values()[PROCESS0_X.ordinal() + 3 * p] is type X of process p. CONTROL and UNDEFINED
 * belong to no process.
 */
public enum ProcTypes {
    PROCESS0_SDSPA,
    PROCESS0_SDSPC,
    PROCESS0_CPL2TOL1C,
    PROCESS1_SDSPA,
    PROCESS1_SDSPC,
    PROCESS1_CPL2TOL1C,
    PROCESS2_SDSPA,
    PROCESS2_SDSPC,
    PROCESS2_CPL2TOL1C,
    PROCESS3_SDSPA,
    PROCESS3_SDSPC,
    PROCESS3_CPL2TOL1C,
    CONTROL,
    UNDEFINED;

    /**
     * 3 types times 4 processes gives ordinals 0..11 for process types. CONTROL is 12 and
     * UNDEFINED is 13.
     */
    private static final int PROC_TYPES_IN_PROCESS = 3;
    private static final int NUMBER_OF_PROCESSES = 4;

    /**
     * @return the size of one process's block of types
     */
    public static int getNumberOfProcTypesInProcess() {
        return PROC_TYPES_IN_PROCESS;
    }

    /**
     * @return the ordinal, below 16
     */
    public int getValue() {
        return ordinal();
    }

    /**
     * @return the process (0..3) of a process type, null for CONTROL and UNDEFINED
     */
    public Integer getProcess() {
        // Example: PROCESS2_SDSPC has ordinal 7, and 7 / 3 gives process 2.
        if (ordinal() < PROC_TYPES_IN_PROCESS * NUMBER_OF_PROCESSES) {
            return ordinal() / PROC_TYPES_IN_PROCESS;
        }
        return null;
    }

    /**
     * @return the process (0..3) of a process type, 0 for CONTROL and UNDEFINED
     */
    public int getProcessIndex() {
        Integer process = getProcess();
        // CONTROL and UNDEFINED share index 0 with process 0. Use getProcess to tell them apart.
        return process == null ? 0 : process;
    }

    public boolean isTypeProcess0() {
        return isInProcess(0);
    }

    public boolean isTypeProcess1() {
        return isInProcess(1);
    }

    public boolean isTypeProcess2() {
        return isInProcess(2);
    }

    public boolean isTypeProcess3() {
        return isInProcess(3);
    }

    public boolean isTypeSdspA() {
        // Matching is by name suffix, so this is true in all four processes.
        return name().endsWith("_SDSPA");
    }

    public boolean isTypeSdspC() {
        return name().endsWith("_SDSPC");
    }

    private boolean isInProcess(int process) {
        Integer own = getProcess();
        // The null check must come first, because unboxing a null Integer would throw.
        return own != null && own == process;
    }
}
