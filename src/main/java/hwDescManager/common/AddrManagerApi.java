package hwDescManager.common;

import controlResources.common.EngCapabilities;
import controlResources.common.EngCapabilities.CopyType;
import controlResources.common.EngCapabilities.EngineType;
import controlResources.common.EnginesCommon;
import controlResources.common.IEngines;

import dsp.common.TestOptions;
import dsp.common.Tuple2;
import dsp.common.enums.ProcTypes;

/**
 * Addresses of one chip. Every engine has a register block at ENGINE_BLOCK_BASE plus its ordinal
 * times ENGINE_BLOCK_SIZE; the cores (SDSPA, SDSPC, SCPU) also have an auxiliary memory window,
 * and every copy engine a DFM window per process and copy type.
 */
public class AddrManagerApi {
    /**
     * CARACAL and TIGER share this address; any defined chip other than LYNX gets it.
     */
    private static final int TIGER_CARACAL_BREAKPOINT = 0x0030;
    private static final int LYNX_BREAKPOINT = 0x0430;

    private static final int ENGINE_BLOCK_BASE = 0x1000;
    private static final int ENGINE_BLOCK_SIZE = 0x100;
    // Core registers within the engine block; EXT_PC_HIGH follows EXT_PC.
    private static final int EXT_PC_REG = 0x40;
    private static final int LSU0_PARAM_BASE_REG = 0x48;
    private static final int LSU1_PARAM_BASE_REG = 0x4C;

    private static final int AUX_MEMORY_BASE = 0x00100000;
    private static final int AUX_MEMORY_STRIDE = 0x4000;
    // Word offset of the auxiliary memory in the LSU address space of each core type.
    private static final int DSPA_LSU_AUX_OFFSET = 0x2000;
    private static final int DSPC_LSU_AUX_OFFSET = 0x1000;
    private static final int SCPU_LSU_AUX_OFFSET = 0x0000;

    // DFM base: DFM_BASE | process << 22 | engine ordinal << 16 | copy type << 12.
    private static final int DFM_BASE = 0x20000000;
    private static final int DFM_PROCESS_SHIFT = 22;
    private static final int DFM_ENGINE_SHIFT = 16;
    private static final int DFM_COPY_TYPE_SHIFT = 12;
    // A DFM placeholder holds its copy type in bits 4..7 (EnginesCommon.dfmPlaceholder).
    private static final int PLACEHOLDER_TYPE_SHIFT = 4;
    private static final int PLACEHOLDER_TYPE_MASK = 0xF;

    private final HwDescSystems chip;
    private final ControlResourcesApi controlResourcesApi;

    AddrManagerApi(HwDescSystems chip, ControlResourcesApi controlResourcesApi) {
        this.chip = chip;
        this.controlResourcesApi = controlResourcesApi;
    }

    /**
     * @return the address of the BREAKPOINT register; BREAKPOINT_HIGH follows it
     */
    public int getBreakPoint() {
        TestOptions.getInstance().assertion(chip != HwDescSystems.UNDEFINED, "Chip is not defined");
        // UNDEFINED is asserted out above, so every other chip that is not LYNX falls to the
        // CARACAL/TIGER address.
        return chip == HwDescSystems.LYNX ? LYNX_BREAKPOINT : TIGER_CARACAL_BREAKPOINT;
    }

    /**
     * @return the base of the core's auxiliary memory window
     */
    public int getAuxBase(IEngines engine) {
        assertCore(engine);
        // Each core's window is 0x4000 words wide, e.g. ordinal 3 gives 0x00100000 + 3 * 0x4000 =
        // 0x0010C000.
        return AUX_MEMORY_BASE + controlResourcesApi.getEngineOrdinal(engine) * AUX_MEMORY_STRIDE;
    }

    /**
     * @return the address of the core's EXT_PC register; EXT_PC_HIGH is at the next address
     */
    public int getExtPc(IEngines engine) {
        assertCore(engine);
        // For engine ordinal 2 this is 0x1000 + 0x200 + 0x40 = 0x1240, and EXT_PC_HIGH is at
        // 0x1241.
        return getEngineBlock(engine) + EXT_PC_REG;
    }

    /**
     * @return the addresses of the LSU0 and LSU1 parameter-base registers of the core
     */
    public Tuple2<Integer, Integer> getLSU01BaseAdrr(IEngines engine) {
        assertCore(engine);
        int block = getEngineBlock(engine);
        // For engine ordinal 2 the pair is (0x1248, 0x124C).
        return new Tuple2<Integer, Integer>(block + LSU0_PARAM_BASE_REG, block + LSU1_PARAM_BASE_REG);
    }

    /**
     * @return the word offset of the auxiliary memory in the LSU address space of a core type
     */
    public int getLsuAuxOffset(EngineType engineType) {
        if (engineType == EngineType.DSPA) {
            return DSPA_LSU_AUX_OFFSET;
        }
        if (engineType == EngineType.DSPC) {
            return DSPC_LSU_AUX_OFFSET;
        }
        // Only the three core types have an LSU; SCPU is the last one accepted.
        TestOptions.getInstance().assertion(engineType == EngineType.SCPU, "No LSU in engine type " + engineType);
        return SCPU_LSU_AUX_OFFSET;
    }

    /**
     * @return the offset that moves a register address of the engine into the engine's block: the
     *         block base for a local address (below the block size), 0 for an absolute one
     */
    public int getTotalOffset(IEngines engine, int addr) {
        int block = getEngineBlock(engine);
        // Every engine block starts at 0x1000 or above, so an address of 0x100 or more is taken as
        // absolute. For example, local 0x48 of ordinal 2 gets 0x1200 and ends at 0x1248.
        return addr < ENGINE_BLOCK_SIZE ? block : 0;
    }

    /**
     * @return the copy type encoded in a DFM placeholder (see EnginesCommon.dfmPlaceholder)
     */
    public CopyType getDfmType(Integer value) {
        TestOptions.getInstance().assertion(EnginesCommon.isDfmRange(value), "Value " + value + " is not a DFM placeholder");
        // The copy type sits in bits 4..7, e.g. a value with low byte 0x25 gives (0x25 >> 4) & 0xF
        // = 2.
        int type = (value >> PLACEHOLDER_TYPE_SHIFT) & PLACEHOLDER_TYPE_MASK;
        // The four bits allow up to 15, but only indexes below the number of CopyType constants
        // name a type.
        TestOptions.getInstance().assertion(type < CopyType.values().length, "Invalid DFM copy type " + type);
        return CopyType.values()[type];
    }

    /**
     * @return the 32-bit DFM base of a copy engine for a transfer of the given DFM type in the
     *         proc type's process; the requirements do not change it
     */
    public Integer getDfmAddrWrapper(ProcTypes procType, EngCapabilities requirements, IEngines engine, CopyType dfmType) {
        int ordinal = controlResourcesApi.getEngineOrdinal(engine);
        // The fields stay apart only while ordinal < 64, copy type < 16 and process < 128, which
        // leaves bit 29 to DFM_BASE. Process 1, ordinal 5 and copy type 2 give 0x20452000.
        return DFM_BASE | (procType.getProcessIndex() << DFM_PROCESS_SHIFT) | (ordinal << DFM_ENGINE_SHIFT)
                | (dfmType.ordinal() << DFM_COPY_TYPE_SHIFT);
    }

    /**
     * Blocks are 0x100 apart in ordinal order, e.g. ordinal 2 starts at 0x1200.
     */
    private int getEngineBlock(IEngines engine) {
        return ENGINE_BLOCK_BASE + controlResourcesApi.getEngineOrdinal(engine) * ENGINE_BLOCK_SIZE;
    }

    /**
     * The aux window, EXT_PC and LSU registers exist only for DSPA, DSPC and SCPU engines.
     */
    private void assertCore(IEngines engine) {
        EngineType type = controlResourcesApi.getEngineCapabilities(engine).getEngineType();
        TestOptions.getInstance().assertion(type == EngineType.DSPA || type == EngineType.DSPC || type == EngineType.SCPU,
                "Engine " + engine + " is not an SDSP or SCPU core");
    }
}
