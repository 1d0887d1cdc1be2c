package controlResources.common;

/**
 * Sizes of the SDSP memories: instruction memories in instructions, auxiliary memories in
 * words, instruction widths in bits.
 */
public enum Modules {
    SDSP_A_INSTRUCTION_MEMORY_SIZE(2560),
    SDSP_A_INSTRUCTION_MEMORY_WIDTH(512),
    SDSP_A_AUXILIARY_MEMORY_SIZE(4096),
    SDSP_C_INSTRUCTION_MEMORY_SIZE(1536),
    SDSP_C_INSTRUCTION_MEMORY_WIDTH(512),
    SDSP_C_AUXILIARY_MEMORY_SIZE(4096);

    private final int size;

    Modules(int size) {
        this.size = size;
    }

    /**
     * The unit depends on the constant. Example: the SDSP_A instruction memory holds 2560
     * instructions of 512 bits each.
     */
    public static int getModuleSize(Modules module) {
        return module.size;
    }
}
