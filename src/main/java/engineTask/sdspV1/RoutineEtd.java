package engineTask.sdspV1;

import cfgModel.Command;
import cfgModel.ConfigList;
import cfgModel.EtdBox;
import cfgModel.EtdConfigSet;

import controlResources.common.EngCapabilities;
import controlResources.common.EnginesCommon;

import dsp.common.EtensorDescriptor;
import dsp.common.Param;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.general.FlnSingle;
import dsp.etdmodel.general.TdBox;

import java.util.Map;

import routine.acml.AcmlFunc;
import routine.acml.AcmlSdsp;

/**
 * ETD of a RoutineTdb: one command with one config list of the routine's engine type (DSPA, DSPC
 * or SCPU) on the virtual SDSP engine, holding the base of every port. The routine is registered
 * in the store of its engine; the built-in AguCopy has no code and runs on the engine named by the
 * box's "engine" param (DSPA when absent).
 */
public class RoutineEtd extends EtdBox {
    // Register offsets of the routine arguments inside an SDSP core.
    private static final int IN_BASE = 0x10;
    private static final int OUT_BASE = 0x18;
    // Register offsets inside the PSUM engine; the linker adds the PSUM engine base.
    private static final int PSUM_BASE = 0x0;
    private static final int PSUM_SIZE = 0x1;

    private final AcmlFunc routine;

    public RoutineEtd(TdBox tdBox) {
        super(tdBox);
        // This is null for the built-in AguCopy and for boxes whose routine was never set.
        this.routine = tdBox.getRoutine();
    }

    @Override
    public EtdConfigSet getConfiguration() {
        Param nameParam = getParamData("routine");
        // A box without a "routine" param is named and treated as the built-in AguCopy.
        String routineName = nameParam == null ? FlnSingle.BUILT_IN_ROUTINE : nameParam.val;
        setEtdName(routineName);

        EngCapabilities.EngineType engineType;
        if (routine != null) {
            engineType = routine.getEngineType();
            AcmlSdsp.getSdsp(engineType).register(routine);
        } else {
            Param engineParam = getParamData("engine");
            // valueOf is case-sensitive and throws IllegalArgumentException for a name that is no
            // EngineType.
            engineType = EngCapabilities.EngineType.valueOf(engineParam == null ? "DSPA" : engineParam.val);
        }

        Command command = new Command();
        ConfigList cfgList = new ConfigList(engineType);
        cfgList.setRoutineName(routineName);
        cfgList.setEngAlloc(EnginesCommon.VIRTUAL_SDSP_ENGINE);
        addPortBases(cfgList, getInPortsMap(), IN_BASE, "IN");
        addPortBases(cfgList, getOutPortsMap(), OUT_BASE, "OUT");
        command.add(cfgList);

        // A DSPC routine writing the partial-sum memory also drives the PSUM engine.
        if (engineType == EngCapabilities.EngineType.DSPC) {
            for (EtensorDescriptor out : getOutPortsMap().values()) {
                if (out.getMant().getMemBankName() == MemBankNames.L1_SDSPC_PSUM) {
                    ConfigList psumList = new ConfigList(EngCapabilities.EngineType.PSUM);
                    psumList.add(PSUM_BASE, "PSUM_BASE", out.getMant().getBase());
                    psumList.add(PSUM_SIZE, "PSUM_SIZE", out.getMant().getSize());
                    command.add(psumList);
                }
            }
        }
        addNewCommand(command);
        return getFinalEtdConfigList();
    }

    private static void addPortBases(ConfigList cfgList, Map<String, EtensorDescriptor> ports, int firstAddr,
            String prefix) {
        // Ports are numbered in map order: three inputs use 0x10, 0x11 and 0x12 as
        // IN0_BASE..IN2_BASE. Only eight inputs fit below OUT_BASE.
        int index = 0;
        for (EtensorDescriptor port : ports.values()) {
            cfgList.add(firstAddr + index, prefix + index + "_BASE", port.getMant().getBase());
            index++;
        }
    }
}
