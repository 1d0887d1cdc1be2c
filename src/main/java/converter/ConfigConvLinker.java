/*
 * Rewrites each command's engine configuration lists in a CFG graph so they name real engines and
 * final addresses. For every command of every ETD node, cfgConvLinker first replaces virtual
 * engine allocations with the real engines chosen by the resource allocator, recording that
 * mapping in the static virtual2real. On LYNX it also fills the static restart-mask table. Each
 * non-control config list then gets its DFM values, copy base addresses and PSUM addresses
 * patched. On LYNX a control list carrying an RMA2RGN config is prepended. Both static tables are
 * rebuilt per command, so they must be filled before that command's per-list steps read them.
 */
package converter;

import addrSpace.lynx.PsumEngine;

import asminstruction.CSMAddresses;

import cfgModel.CfgGraph;
import cfgModel.Command;
import cfgModel.Config;
import cfgModel.ConfigList;
import cfgModel.EtdBox;
import cfgModel.ResourceAllocEngine;

import controlResources.common.EngCapabilities;
import controlResources.common.EnginesCommon;
import controlResources.common.EnginesTigerCaracal;
import controlResources.common.IEngines;
import controlResources.common.OpcodeType;
import controlResources.lynx.EnginesLynx;

import dsp.common.TestOptions;
import dsp.common.enums.ProcTypes;

import hwDescManager.common.CfgConst;
import hwDescManager.common.HwDescApi;
import hwDescManager.common.HwDescSystems;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import services.graph.basic.Node;

public class ConfigConvLinker {
    /**
     * Maps the virtual engine number derived from a DFM config value (0 to 7) to its virtual copy
     * engine, so assignDfmAddress can look it up in virtual2real.
     */
    private static final Map<Integer, IEngines> engId2engineMap = new HashMap<Integer, IEngines>() {
        {
            put(0, EnginesCommon.VIRTUAL_COPY_ENGINE_0);
            put(1, EnginesCommon.VIRTUAL_COPY_ENGINE_1);
            put(2, EnginesCommon.VIRTUAL_COPY_ENGINE_2);
            put(3, EnginesCommon.VIRTUAL_COPY_ENGINE_3);
            put(4, EnginesCommon.VIRTUAL_COPY_ENGINE_4);
            put(5, EnginesCommon.VIRTUAL_COPY_ENGINE_5);
            put(6, EnginesCommon.VIRTUAL_COPY_ENGINE_6);
            put(7, EnginesCommon.VIRTUAL_COPY_ENGINE_7);
        }
    };

    /**
     * Restart mask per EnginesLynx ordinal for the current command: 0 means unused, 2 a
     * TDMA3B/TDMA4B engine, 3 a paired A/B engine, and 1 any other used engine; read by
     * modifyBaseAddress for RSTRT_MSK configs.
     */
    private static int[] engineIndex2restartMaskArr;


    /**
     * Virtual-to-real engine mapping for the command being linked only; replaced at the start of
     * each assignVirtual2real call.
     */
    private static Map<IEngines, IEngines> virtual2real = new HashMap<>();

    public static void cfgConvLinker(CfgGraph cfgGraph) {
        //iterate for all nodes
        //for each node finalEtdConfigList use getCommandList
        //for each command assignVirtual2real, then link its config lists
        for (Node node : cfgGraph.getEtdModelNodes()) {
            EtdBox etdBox = (EtdBox) node;
            TestOptions.getInstance().logger.debug("Linker: Node " + etdBox.getTag());
            for (Command command : etdBox.getFinalEtdConfigList().getCommandList()) {
                assignVirtual2real(command);

                // Built before the config-list loop because modifyBaseAddress reads the table for
                // RSTRT_MSK configs.
                if (HwDescApi.getInstance().getCrSystem() == HwDescSystems.LYNX) {
                    assignRestartMaskToEngineArr(command);
                }

                for (ConfigList cfgList : command.engCfgList) {

                    //skip Control confList
                    if (cfgList.getEngineType() == EngCapabilities.EngineType.CONTROL) {
                        continue;
                    }

                    // Runs after assignVirtual2real, since it resolves virtual engines through
                    // virtual2real; the two address steps each act only on their own engine type,
                    // so at most one changes a given list.
                    assignDfmAddress(etdBox.getProcType(), cfgList);
                    modifyBaseAddress(etdBox.getProcType(), cfgList);
                    modifyPsumBaseAddress(etdBox.getProcessIdx(), cfgList);
                }
                // Called after the loop over engCfgList, because inserting into that list while
                // iterating it would break the for-each iteration.
                addRma2RgnConfig(command);
            }
        }
    }

    private static void assignVirtual2real(Command command) {
        ResourceAllocManager resourceAllocationManager = ResourceAllocManager.getInstance();

        // A fresh map per command keeps mappings from the previous command from resolving here.
        virtual2real = new HashMap<>();

        for (ConfigList cfgList : command.getEngCfgList()) {
            // Lists without an allocation or with a real engine are left as they are and get no
            // map entry.
            if (cfgList.getEngAlloc() == null || !cfgList.getEngAlloc().isVirtualEngine()) {
                continue;
            }
            // The real engine is the one the resource allocator recorded for this exact config
            // list.
            IEngines realEngine = resourceAllocationManager.
                    getEngineAllocation().
                    getConfigList2ResAllocEng().
                    get(cfgList).
                    getEngine();

            virtual2real.put(cfgList.getEngAlloc(), realEngine);

            // The list now names the real engine, so modifyBaseAddress computes offsets for it.
            cfgList.setEngAlloc(realEngine);
            TestOptions.getInstance().logger.debug("Linker: CfgList Engine " + realEngine);
        }
    }

    private static void assignDfmAddress(ProcTypes procType, ConfigList cfgList) {
        for (Config config : cfgList.cfgList) {

            if (!EnginesCommon.isDfmRange(config.value)) {
                continue;
            }

            // Two codes share each engine: a low nibble of 0x5 gives 5 / 2 = 2, i.e.
            // VIRTUAL_COPY_ENGINE_2, as does 0x4.
            int virtualEngId = (config.value & 0xf) / 2;

            IEngines virtualEng = engId2engineMap.get(virtualEngId);
            EngCapabilities.CopyType dfmType = HwDescApi.
                    getInstance().
                    getAddrManagerApi().
                    getDfmType(config.value);

            IEngines copyEngine = virtual2real.get(virtualEng);

            // The virtual engine is not allocated in this command, so the DFM field is cleared.
            if (copyEngine == null) {
                config.value = 0;
            } else if (copyEngine.isSdspAEngine() || copyEngine.isSdspCEngine()) {
                //SDSP A/C engines keep their value
                continue;
            } else {
                Integer base = HwDescApi.
                        getInstance().
                        getAddrManagerApi().
                        getDfmAddrWrapper(procType, cfgList.getEngRequirements(), copyEngine, dfmType);

                // Picks one 16-bit half of the base: for base 0x12345678 the value becomes 0x1234
                // when the low-mask bit is set, otherwise 0x5678.
                if ((config.value & EnginesCommon.virtualEngineAddressLowMask) != 0) {
                    config.value = (base & 0xffff0000) >>> 16;
                } else {
                    config.value = base & 0xffff;
                }
            }
        }
    }

    private static void modifyBaseAddress(ProcTypes procType, ConfigList cfgList) {
        // The addressLinked flag makes a repeated call on the same list a no-op, so offsets are
        // added only once.
        if (cfgList.getEngineType() != EngCapabilities.EngineType.COPY || cfgList.isAddressLinked()) {
            return;
        }
        cfgList.setAddressLinked(true);

        IEngines currentEngines = cfgList.getEngAlloc();

        for (Config config : cfgList.cfgList) {
            // The offset depends on both the real engine and the config's own address.
            config.addr += HwDescApi.
                    getInstance().
                    getAddrManagerApi().
                    getTotalOffset(currentEngines, config.addr);

            if (config.addrStr.equals("ICM")) {
                // On PROCESS0_SDSPA, a DFM read on output port 0 issued by one of the SDMA_C0 to
                // SDMA_C3 engines is moved to port 1.
                if (config.value == CfgConst.COPY_ICM_DFM_READ_OUT_PORT0 && procType == ProcTypes.PROCESS0_SDSPA) {
                    if (cfgList.getEngAlloc() == EnginesTigerCaracal.SDMA_C0
                            ||
                            cfgList.getEngAlloc() == EnginesTigerCaracal.SDMA_C1
                            ||
                            cfgList.getEngAlloc() == EnginesTigerCaracal.SDMA_C2
                            ||
                            cfgList.getEngAlloc() == EnginesTigerCaracal.SDMA_C3) {
                        config.value = CfgConst.COPY_ICM_DFM_READ_OUT_PORT1;
                    }
                }
            }

            // On LYNX the ICM value is overwritten afterwards, so the port change above has no
            // effect there: 1 for TDMA3A, TDMA4A, TDMA3B or TDMA4B, else 0.
            if (HwDescApi.getInstance().getCrSystem() == HwDescSystems.LYNX) {
                IEngines tdmaEngine = cfgList.getEngAlloc();

                if (config.addrStr.equals("ICM")) {
                    config.value = 0;
                    if (tdmaEngine.toString().contains("TDMA3A")) {
                        config.value = 1;
                    }
                    if (tdmaEngine.toString().contains("TDMA4A")) {
                        config.value = 1;
                    }

                    if (tdmaEngine.toString().contains("TDMA3B")) {
                        config.value = 1;
                    }
                    if (tdmaEngine.toString().contains("TDMA4B")) {
                        config.value = 1;
                    }
                }
                if (config.addrStr.equals("RSTRT_MSK")) {
                    // The cast requires the allocated engine to be an EnginesLynx; the mask comes
                    // from the table built for this command.
                    int index = ((EnginesLynx) tdmaEngine).ordinal();
                    config.value = engineIndex2restartMaskArr[index];
                }
            }
        }
    }

    private static void modifyPsumBaseAddress(int procIdx, ConfigList cfgList) {

        // Same once-only guard as in modifyBaseAddress, for PSUM lists.
        if (cfgList.getEngineType() != EngCapabilities.EngineType.PSUM || cfgList.isAddressLinked()) {
            return;
        }
        cfgList.setAddressLinked(true);

        // Every config of the list is shifted by the same PSUM engine base.
        int psumEngineBaseAddr = PsumEngine.getPsumEngineBaseAddr();
        for (Config config : cfgList.cfgList) {
            config.addr += psumEngineBaseAddr;
        }
    }


    private static void addRma2RgnConfig(Command command) {
        if (HwDescApi.getInstance().getCrSystem() != HwDescSystems.LYNX) {
            return;
        }

        // A command with no allocated engines gets no RMA2RGN config.
        if (command.getEngList().isEmpty()) {
            return;
        }

        List<IEngines> engList = new ArrayList<>();
        for (ResourceAllocEngine resAllocEng : command.getEngList()) {
            engList.add(resAllocEng.getEngine());
        }
        int rma2rgn = HwDescApi.getInstance().getControlResourcesApi().getRma2Rgn(engList);
        // The CONTROL type makes cfgConvLinker's loop skip this list.
        ConfigList cfgList = new ConfigList(EngCapabilities.EngineType.CONTROL);

        cfgList.add(new Config(
                CSMAddresses.CONTROL_RMA2RGN, "RMA2RGN_ADDR", rma2rgn, new OpcodeType())
        );
        // Placed at index 0 so this control list precedes the command's other config lists.
        command.getEngCfgList().add(0, cfgList);
    }


    private static void assignRestartMaskToEngineArr(Command command) {
        // The table is sized to cover every EnginesLynx ordinal; engines absent from the command
        // keep 0.
        int len = EnginesLynx.values().length;
        engineIndex2restartMaskArr = new int[len];
        Arrays.fill(engineIndex2restartMaskArr, 0);

        for (ResourceAllocEngine resAlloc : command.getEngList()) {
            int val = 1;
            // B engines get 2 and all other allocated engines get 1; the ordinal cast below
            // requires each engine to be an EnginesLynx.
            if (resAlloc.getEngine() != null && (resAlloc.getEngine().toString().contains("TDMA3B") || resAlloc.getEngine().toString().contains("TDMA4B"))) {
                val = 2;
            }

            engineIndex2restartMaskArr[((EnginesLynx) resAlloc.getEngine()).ordinal()] = val;
        }
        //an A engine used together with the following B engine gets mask 3 on both
        for (var index = 0; index < len; index++) {
            if (EnginesLynx.values()[index].toString().contains("TDMA3A") || EnginesLynx.values()[index].toString().contains("TDMA4A")) {
                // For example, TDMA3A holding 1 and the engine at the next ordinal holding 2 both
                // become 3; an A engine used alone keeps 1.
                if (engineIndex2restartMaskArr[index] > 0 && engineIndex2restartMaskArr[index + 1] > 0) {
                    engineIndex2restartMaskArr[index] = 3;
                    engineIndex2restartMaskArr[index + 1] = 3;
                }
            }
        }
    }
}
