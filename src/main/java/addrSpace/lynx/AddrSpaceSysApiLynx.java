package addrSpace.lynx;

import controlResources.common.EngCapabilities.EngineType;
import controlResources.common.IEngines;
import controlResources.common.Modules;

import dsp.common.TestOptions;

import hwDescManager.common.HwDescApi;

import lynxWorkInProcess.WorkInProcess;

/**
 * Instruction-memory compression registers of the LYNX cores, in each core's register block.
 */
public class AddrSpaceSysApiLynx {
    // Local register addresses within the engine block.
    private static final int IMEM_DECOMP_CFG_REG = 0x50;
    private static final int IMEM_COMP_ROUTINE_ADDR_REG = 0x51;
    private static final int IMEM_ROUTINE_MASK_ADDR_REG = 0x52;

    // IMEM_DECOMP_CFG: bit 0 enables decompression, bits 8.. hold the instruction width in words.
    private static final int DECOMP_ENABLE_BIT = 1;
    private static final int WIDTH_SHIFT = 8;
    private static final int WORD_BITS = 32;
    private static final int SCPU_INSTRUCTION_WIDTH = 32;

    /**
     * @return the address of the core's IMEM_DECOMP_CFG register
     */
    public static int getMemCompCfgAddr(IEngines engine) {
        // The local address is added to the engine's offset, so one register constant serves every
        // core.
        return toEngineAddress(engine, IMEM_DECOMP_CFG_REG);
    }

    /**
     * @return the IMEM_DECOMP_CFG value of the core: decompression enable and instruction width
     */
    public static int getMemCompCfgValue(IEngines engine) {
        // The instruction width depends on the engine type, so one core type's value does not fit
        // another.
        EngineType type = HwDescApi.getInstance().getControlResourcesApi().getEngineCapabilities(engine).getEngineType();
        int width;
        if (type == EngineType.DSPA) {
            width = Modules.getModuleSize(Modules.SDSP_A_INSTRUCTION_MEMORY_WIDTH);
        } else if (type == EngineType.DSPC) {
            width = Modules.getModuleSize(Modules.SDSP_C_INSTRUCTION_MEMORY_WIDTH);
        } else {
            // Only DSPA, DSPC and SCPU are cores. Any other engine type fails this assertion.
            TestOptions.getInstance().assertion(type == EngineType.SCPU, "Engine " + engine + " is not a core");
            width = SCPU_INSTRUCTION_WIDTH;
        }
        // Example: a 64-bit width gives 64 / 32 = 2 words, shifted left 8 to 0x200, or 0x201 with
        // compression on. Integer division drops any remainder below one word.
        return (WorkInProcess.instrMemCompression ? DECOMP_ENABLE_BIT : 0) | ((width / WORD_BITS) << WIDTH_SHIFT);
    }

    /**
     * @return the address of the core's IMEM_COMP_ROUTINE_ADDR register
     */
    public static int getMemCompInstAddr(IEngines engine) {
        return toEngineAddress(engine, IMEM_COMP_ROUTINE_ADDR_REG);
    }

    /**
     * @return the address of the core's IMEM_ROUTINE_MASK_ADDR register
     */
    public static int getMemCompMaskAddr(IEngines engine) {
        return toEngineAddress(engine, IMEM_ROUTINE_MASK_ADDR_REG);
    }

    private static int toEngineAddress(IEngines engine, int localAddr) {
        // The offset is looked up for this engine and this local address, then added. For example,
        // 0x50 plus the engine's offset.
        return localAddr + HwDescApi.getInstance().getAddrManagerApi().getTotalOffset(engine, localAddr);
    }
}
