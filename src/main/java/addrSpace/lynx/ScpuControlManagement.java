package addrSpace.lynx;

/**
 * Byte layout of the SCPU routine control header in auxiliary memory; the ordinal is the byte
 * offset, so the parameters start after the four header bytes.
 */
public enum ScpuControlManagement {
    CONTROL,
    STATUS,
    ROUTINE_ID,
    ARGS_SIZE,
    /**
     * Its ordinal is 4. Inserting or reordering constants shifts every byte offset.
     */
    PARAMS_START_OFFSET
}
