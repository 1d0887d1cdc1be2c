package asminstruction;

/**
 * Control-language hardware opcodes. The ordinal is the opcode, which a Config carries as its
 * address.
 */
public enum ClirHwOpcodeSet {
    /** Barrier with an immediate condition word. */
    BrrImm,
    /** Clear, in the addressed register, the bits given directly. */
    ClrDir
}
