/*
 * Runs the engine task driver on single TdBoxes of examples/lynx_model.json and inspects the
 * registers it emits. lynxFln sets one chip in WorkInProcess, HwDescApi and EngineTaskDriverSys
 * before reading the model. The copy test calls it twice, first for CARACAL and then for LYNX.
 * configure converts one box with tdbToEtd and returns the engine config lists of its first
 * command. value looks up a register by its address string. The routine test checks that
 * converting a box registers its routine with the AcmlSdsp of its engine type.
 */
package engineTask.sdspV1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cfgModel.Config;
import cfgModel.ConfigList;
import cfgModel.EtdBox;

import controlResources.common.EngCapabilities;
import controlResources.common.EnginesCommon;
import controlResources.common.ResourceAllocCfg;

import dsp.etdmodel.general.EtdModel;
import dsp.etdmodel.general.FlnSingle;

import engineTask.sdspCommon.EngineTaskDriverSys;

import hwDescManager.common.CfgConst;
import hwDescManager.common.HwDescApi;
import hwDescManager.common.HwDescSystems;

import java.util.List;

import lynxWorkInProcess.WorkInProcess;

import org.junit.jupiter.api.Test;

import routine.acml.AcmlSdsp;

/**
 * The engine task drivers: copy registers from the port tensors, and routine registration.
 */
class EngineTaskDriversTest {

    private static FlnSingle lynxFln(HwDescSystems chip) {
        WorkInProcess.setChipConfiguration(chip);
        HwDescApi.getInstance().setCrSystem(chip);
        EngineTaskDriverSys.getInstance().setCrSystem(chip);
        return EtdModel.fromJson("examples/lynx_model.json").getNwModelList().get(0).readFlnSingle(0);
    }

    private static List<ConfigList> configure(FlnSingle fln, String tag) {
        EtdBox etd = EngineTaskDriverSys.getInstance().getEngineTaskDriverSysApi().tdbToEtd(fln.getTdBoxByTag(tag));
        // Only the first command is inspected; each element of the returned list is one engine's
        // configuration, such as one per parallel copy part or an extra one for PSUM.
        return etd.getConfiguration().getCommandList().get(0).getEngCfgList();
    }

    private static Integer value(ConfigList cfgList, String name) {
        for (Config config : cfgList.getCfgList()) {
            if (config.addrStr.equals(name)) {
                // The first config with a matching name wins, and its value is returned boxed.
                return config.value;
            }
        }
        // null means the register was not emitted, which the assertions use to check for absence.
        return null;
    }

    @Test
    void copyRegistersComeFromThePortTensors() {
        FlnSingle fln = lynxFln(HwDescSystems.CARACAL);

        ConfigList copy = configure(fln, "cpC0").get(0);
        // On CARACAL the copy is assigned virtual copy engine 0.
        assertSame(EnginesCommon.VIRTUAL_COPY_ENGINE_0, copy.getEngAlloc());
        assertEquals(CfgConst.COPY_ICM_NODFM, value(copy, "ICM"));
        // This single copy emits no restart mask register.
        assertNull(value(copy, "RSTRT_MSK"));
        assertTrue(copy.getEngRequirements().getMemoryConnectivity().containsAll(List.of(
                EngCapabilities.MemoryConnectivity.SRC_L2, EngCapabilities.MemoryConnectivity.SNK_L1C)));

        // A PIPE source reads DFM: the base is the DFM placeholder of the copy's virtual engine.
        ConfigList dfm = configure(fln, "dfm0").get(0);
        assertEquals(CfgConst.COPY_ICM_DFM_READ_OUT_PORT0, value(dfm, "ICM"));
        // The low and high halves of the base are the same placeholder, with the high flag false
        // and true.
        assertEquals(EnginesCommon.dfmPlaceholder(0, EngCapabilities.CopyType.DFM_SRC, false), value(dfm, "SRC_BASE"));
        assertEquals(EnginesCommon.dfmPlaceholder(0, EngCapabilities.CopyType.DFM_SRC, true), value(dfm, "SRC_BASE_HIGH"));

        // On LYNX an L2->L1C copy is split over ParallelCopyEng virtual engines.
        fln = lynxFln(HwDescSystems.LYNX);
        // This is a static setting: it is set to 3 before configure and reset to 1 at the end, but
        // it stays 3 if an assertion in between fails.
        ResourceAllocCfg.ParallelCopyEng = 3;
        List<ConfigList> parts = configure(fln, "cpC0");
        assertEquals(3, parts.size());
        assertSame(EnginesCommon.VIRTUAL_COPY_ENGINE_2, parts.get(2).getEngAlloc());
        // The second part's base is 85 past 8192, and the next line checks that the three part
        // sizes add up to 256.
        assertEquals(8192 + 85, value(parts.get(1), "SRC_BASE"));
        assertEquals(256, value(parts.get(0), "SRC_SIZE") + value(parts.get(1), "SRC_SIZE") + value(parts.get(2), "SRC_SIZE"));
        // The first part carries a zero restart mask, whereas the CARACAL copy had none.
        assertEquals(0, value(parts.get(0), "RSTRT_MSK"));
        ResourceAllocCfg.ParallelCopyEng = 1;
    }

    @Test
    void routinesAreRegisteredOnceForTheirEngine() {
        FlnSingle fln = lynxFln(HwDescSystems.LYNX);

        ConfigList scale = configure(fln, "sc0").get(0);
        // Converting the same box a second time must not register Scale again, so the list below
        // holds it only once.
        configure(fln, "sc0");
        assertEquals(EngCapabilities.EngineType.DSPA, scale.getEngineType());
        assertEquals("Scale", scale.getRoutineName());
        assertSame(EnginesCommon.VIRTUAL_SDSP_ENGINE, scale.getEngAlloc());
        assertEquals(List.of("Scale"), AcmlSdsp.getSdspA().getRoutineNamesList());

        // A DSPC routine writing the partial sums also configures the PSUM engine.
        List<ConfigList> accumulate = configure(fln, "acc0");
        assertEquals(List.of("Accumulate"), AcmlSdsp.getSdspC().getRoutineNamesList());
        // For acc0 the PSUM configuration is the second entry in the command's list.
        assertEquals(EngCapabilities.EngineType.PSUM, accumulate.get(1).getEngineType());
        assertEquals(256, value(accumulate.get(1), "PSUM_SIZE"));

        // A control box registers its routine in the SCPU engine's routine list, and its first
        // output base is expected at 16384.
        List<ConfigList> control = configure(fln, "ctl0");
        assertEquals(List.of("Control"), AcmlSdsp.getSdsp(EngCapabilities.EngineType.SCPU).getRoutineNamesList());
        assertEquals(16384, value(control.get(0), "OUT0_BASE"));
    }
}
