package cfgModel;

import controlResources.common.OpcodeType;

/**
 * One register write of a config list: address, register name, value and opcode.
 */
public class Config {
    public int addr;
    public String addrStr;
    /**
     * The value is boxed. toBin unboxes it, so a null value fails there, while JSON writes null.
     */
    public Integer value;
    public OpcodeType opcode;

    public Config(int addr, String addrStr, int value) {
        // Without an opcode, a fresh OpcodeType is used.
        this(addr, addrStr, value, new OpcodeType());
    }

    public Config(int addr, String addrStr, int value, OpcodeType opcode) {
        this.addr = addr;
        this.addrStr = addrStr;
        this.value = value;
        this.opcode = opcode;
    }
}
