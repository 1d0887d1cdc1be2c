package controlResources.common;

import asminstruction.ClirHwOpcodeSet;

import controlResources.lynx.ChirOpCodeEnum;

/**
 * Opcode of a Config: a plain register write, or a control-language instruction.
 */
public class OpcodeType {
    private static final String REGISTER_WRITE = "WRITE";

    /**
     * Enum<?> lets either opcode set share this field. Null means a plain register write.
     */
    private final Enum<?> opcode;

    /** A plain register write. */
    public OpcodeType() {
        this.opcode = null;
    }

    public OpcodeType(ChirOpCodeEnum opcode) {
        this.opcode = opcode;
    }

    public OpcodeType(ClirHwOpcodeSet opcode) {
        this.opcode = opcode;
    }

    @Override
    public String toString() {
        // The text is the opcode's constant name, or "WRITE" when no opcode is set.
        return opcode == null ? REGISTER_WRITE : opcode.name();
    }
}
