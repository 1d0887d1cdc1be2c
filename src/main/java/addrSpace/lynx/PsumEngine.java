package addrSpace.lynx;

/**
 * The PSUM engine, whose registers a PSUM config list addresses relative to its base.
 */
public class PsumEngine {
    /**
     * This is a fixed constant, not read from the hardware description.
     */
    private static final int PSUM_ENGINE_BASE_ADDR = 0x4000;

    /**
     * @return the base address of the PSUM engine registers
     */
    public static int getPsumEngineBaseAddr() {
        return PSUM_ENGINE_BASE_ADDR;
    }
}
