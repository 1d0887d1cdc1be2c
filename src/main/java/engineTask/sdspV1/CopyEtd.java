/*
 * Builds the configuration of a copy box from its first input and first output port tensors. On
 * LYNX an L2 to L1C copy is cut into up to eight parts, otherwise there is one part; each part
 * becomes a COPY config list on the virtual copy engine whose index is the part number, with its
 * slice of both bases, its size, the ICM mode and the single-destination flag. A PIPE side gets
 * DFM placeholders instead of a base. All lists share one command, which is added before the final
 * config set is returned.
 */
package engineTask.sdspV1;

import cfgModel.Command;
import cfgModel.ConfigList;
import cfgModel.EtdBox;
import cfgModel.EtdConfigSet;

import controlResources.common.EngCapabilities;
import controlResources.common.EngCapabilities.CopyType;
import controlResources.common.EngCapabilities.MemoryConnectivity;
import controlResources.common.EnginesCommon;
import controlResources.common.ResourceAllocCfg;

import dsp.common.EtensorDescriptor;
import dsp.common.TensorDescriptor;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.general.TdBox;

import hwDescManager.common.CfgConst;
import hwDescManager.common.HwDescApi;
import hwDescManager.common.HwDescSystems;

import java.util.Map;

/**
 * ETD of a copy box (CopyEngTdb, StrideSlice1dTdb, AttachTdb, DeAttachTdb): one command whose COPY
 * config lists run on virtual copy engines; the linker replaces them by the allocated engines and
 * adds each engine's register offset.
 */
public class CopyEtd extends EtdBox {
    // Register offsets inside the register block of a copy engine.
    private static final int SRC_BASE = 0x0;
    private static final int SRC_BASE_HIGH = 0x1;
    private static final int SRC_SIZE = 0x2;
    private static final int DST_BASE = 0x3;
    private static final int DST_BASE_HIGH = 0x4;
    private static final int DST_SIZE = 0x5;
    private static final int ICM = 0x6;
    private static final int SINGLE_DST = 0x7;
    private static final int RSTRT_MSK = 0x8;

    /**
     * Caps the parts so the index added to VIRTUAL_COPY_ENGINE_0 never exceeds seven.
     */
    private static final int MAX_VIRTUAL_COPY_ENGINES = 8;

    public CopyEtd(TdBox tdBox) {
        super(tdBox);
    }

    @Override
    public EtdConfigSet getConfiguration() {
        setEtdName(getNodeType());
        TensorDescriptor src = firstPort(true).getMant();
        TensorDescriptor dst = firstPort(false).getMant();
        boolean lynx = HwDescApi.getInstance().getCrSystem() == HwDescSystems.LYNX;

        // On LYNX an L2 to L1C copy is split over ResourceAllocCfg.ParallelCopyEng engines.
        int parts = 1;
        if (lynx && src.getMemBankName() == MemBankNames.L2 && dst.getMemBankName() == MemBankNames.L1_SDSPC) {
            // The max keeps at least one part when ParallelCopyEng is zero or negative, so the
            // division below cannot divide by zero; e.g. ParallelCopyEng 12 gives 8 parts, 3 gives
            // 3.
            parts = Math.max(1, Math.min(ResourceAllocCfg.ParallelCopyEng, MAX_VIRTUAL_COPY_ENGINES));
        }
        int size = src.getSize();
        // Integer division rounds down; the last part takes the remainder, e.g. size 10 in 4 parts
        // gives offsets 0, 2, 4, 6 and sizes 2, 2, 2, 4.
        int slice = size / parts;

        Command command = new Command();
        for (int part = 0; part < parts; part++) {
            int virtualEngId = part;
            int offset = part * slice;
            int partSize = (part == parts - 1) ? size - offset : slice;
            ConfigList cfgList = new ConfigList(EngCapabilities.EngineType.COPY);
            // Picks the EnginesCommon constant that lies part positions after
            // VIRTUAL_COPY_ENGINE_0.
            cfgList.setEngAlloc(EnginesCommon.values()[EnginesCommon.VIRTUAL_COPY_ENGINE_0.ordinal() + virtualEngId]);
            cfgList.getEngRequirements().add(memory(src.getMemBankName(), true));
            cfgList.getEngRequirements().add(memory(dst.getMemBankName(), false));

            boolean srcDfm = src.getMemBankName() == MemBankNames.PIPE;
            boolean dstDfm = dst.getMemBankName() == MemBankNames.PIPE;
            // Both sides PIPE gives DFM_SRC_SNK, only the source gives DFM_SRC, otherwise DFM_SNK;
            // when neither side is PIPE the value is computed but addBase ignores it.
            CopyType dfmType = srcDfm && dstDfm ? CopyType.DFM_SRC_SNK : (srcDfm ? CopyType.DFM_SRC : CopyType.DFM_SNK);
            // The same offset is added to both bases, so each part reads and writes the matching
            // slice; a DFM side drops the base entirely.
            addBase(cfgList, SRC_BASE, SRC_BASE_HIGH, "SRC_BASE", src.getBase() + offset, srcDfm, virtualEngId, dfmType);
            cfgList.add(SRC_SIZE, "SRC_SIZE", partSize);
            addBase(cfgList, DST_BASE, DST_BASE_HIGH, "DST_BASE", dst.getBase() + offset, dstDfm, virtualEngId, dfmType);
            cfgList.add(DST_SIZE, "DST_SIZE", partSize);
            cfgList.add(ICM, "ICM", icm(srcDfm, dstDfm));
            cfgList.add(SINGLE_DST, "SINGLE_DST", ResourceAllocCfg.ForceSingleCopyDefault ? 1 : 0);
            if (lynx) {
                // The linker writes the restart mask of the allocated engine.
                cfgList.add(RSTRT_MSK, "RSTRT_MSK", 0);
            }
            command.add(cfgList);
        }
        addNewCommand(command);
        return getFinalEtdConfigList();
    }

    /**
     * A DFM side gets the two halves of the DFM placeholder of its virtual engine, which the
     * linker resolves to the DFM address of the allocated engine; a memory side gets its base.
     */
    private static void addBase(ConfigList cfgList, int lowAddr, int highAddr, String name, int base,
            boolean dfm, int virtualEngId, CopyType dfmType) {
        // A DFM side fills two registers (low and high halves), a memory side only the low one.
        if (dfm) {
            cfgList.add(lowAddr, name, EnginesCommon.dfmPlaceholder(virtualEngId, dfmType, false));
            cfgList.add(highAddr, name + "_HIGH", EnginesCommon.dfmPlaceholder(virtualEngId, dfmType, true));
        } else {
            cfgList.add(lowAddr, name, base);
        }
    }

    private static int icm(boolean srcDfm, boolean dstDfm) {
        // Four modes: DFM on both sides, DFM read, DFM write, or none.
        if (srcDfm && dstDfm) {
            return CfgConst.COPY_ICM_DFM_READ_WRITE;
        }
        if (srcDfm) {
            return CfgConst.COPY_ICM_DFM_READ_OUT_PORT0;
        }
        return dstDfm ? CfgConst.COPY_ICM_DFM_WRITE : CfgConst.COPY_ICM_NODFM;
    }

    private static MemoryConnectivity memory(MemBankNames bank, boolean source) {
        // PSUM as a source maps to SRC_L1C, and any bank not listed, L2 among them, falls back to
        // the L2 requirement.
        switch (bank) {
            case L0:
                return source ? MemoryConnectivity.SRC_L0 : MemoryConnectivity.SNK_L0;
            case L1_SDSPA:
                return source ? MemoryConnectivity.SRC_L1A : MemoryConnectivity.SNK_L1A;
            case L1_SDSPC:
                return source ? MemoryConnectivity.SRC_L1C : MemoryConnectivity.SNK_L1C;
            case L1_SDSPC_PSUM:
                return source ? MemoryConnectivity.SRC_L1C : MemoryConnectivity.SNK_PSUM;
            case PIPE:
                return source ? MemoryConnectivity.SRC_DFM : MemoryConnectivity.SNK_DFM;
            default:
                return source ? MemoryConnectivity.SRC_L2 : MemoryConnectivity.SNK_L2;
        }
    }

    /**
     * Takes the first entry in the map's iteration order; a box without ports on that side throws
     * instead of returning null.
     */
    private EtensorDescriptor firstPort(boolean in) {
        Map<String, EtensorDescriptor> ports = in ? getInPortsMap() : getOutPortsMap();
        if (ports.isEmpty()) {
            throw new RuntimeException("Copy node " + getTag() + " has no " + (in ? "input" : "output") + " port");
        }
        return ports.values().iterator().next();
    }
}
