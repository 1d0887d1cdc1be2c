package engineTask.sdspCommon;

import cfgModel.ConfigList;
import cfgModel.EtdBox;

import configRegs.common.CfgConvRegisters;

import controlResources.common.EngCapabilities;

import dsp.common.TestOptions;
import dsp.etdmodel.general.TdBox;

import engineTask.sdspV1.CopyEtd;
import engineTask.sdspV1.RoutineEtd;

import hwDescManager.common.HwDescApi;
import hwDescManager.common.HwDescSystems;

import java.util.ArrayList;
import java.util.List;

import routine.acml.AcmlSdsp;

import services.graph.basic.Node;

/**
 * Engine task drivers of one chip: turns every TdBox into its EtdBox. Boxes that are no real
 * engine become plain EtdBoxes without commands; copies and routines get their drivers.
 */
public class EngineTaskDriverSysApi {
    private final HwDescSystems hwDescSystems;

    public EngineTaskDriverSysApi(HwDescSystems hwDescSystems) {
        this.hwDescSystems = hwDescSystems;
    }

    public List<Node> tdbToEtd(List<Node> tdBoxes) {
        List<Node> etdBoxes = new ArrayList<>();
        for (Node node : tdBoxes) {
            // Every node must be a TdBox, otherwise the cast throws ClassCastException. The output
            // keeps the input order, one entry per box.
            etdBoxes.add(tdbToEtd((TdBox) node));
        }
        return etdBoxes;
    }

    /**
     * A new EtdBox for the box, carrying its tag, node type, ports, params (the proc type among
     * them) and process index.
     */
    public EtdBox tdbToEtd(TdBox tdBox) {
        // The non-engine types are handled first, so the switch below only sees real engines.
        if (!tdBox.isRealEngine()) {
            return new EtdBox(tdBox);
        }
        switch (tdBox.getNodeType()) {
            case "CopyEngTdb":
            case "StrideSlice1dTdb":
            case "AttachTdb":
            case "DeAttachTdb":
                return new CopyEtd(tdBox);
            case "RoutineTdb":
                return new RoutineEtd(tdBox);
            default:
                // When the assertion returns instead of throwing, the caller gets null, and the
                // list form adds that null to its result.
                TestOptions.getInstance().assertion(false, "No engine task driver for node " + tdBox.getTag()
                        + " of type " + tdBox.getNodeType() + " on " + hwDescSystems);
                return null;
        }
    }

    /**
     * @return the SDSP-A routine store of this conversion
     */
    public AcmlSdsp getBootA() {
        return AcmlSdsp.getSdspA();
    }

    /**
     * @return the SDSP-C routine store of this conversion
     */
    public AcmlSdsp getBootC() {
        return AcmlSdsp.getSdspC();
    }

    /**
     * @return the config list of the init command that restarts every RMA of the chip
     */
    public ConfigList getRestartVal() {
        ConfigList cfgList = new ConfigList(EngCapabilities.EngineType.CONTROL);
        int numberOfRmas = HwDescApi.getInstance().getControlResourcesApi().getNumberOfRmas();
        // The mask has one bit per RMA: 4 RMAs give (1 << 4) - 1 = 0xF. This holds for up to 31
        // RMAs, because Java shifts an int by the count modulo 32.
        cfgList.add(HwDescApi.getInstance().getCrSysApi().getRegisterAddress(CfgConvRegisters.RESTART), "RESTART",
                (1 << numberOfRmas) - 1);
        return cfgList;
    }
}
