/*
 * Emits the initialization command for one processing type. Off LYNX, the command carries a unique
 * id, chain enable and an RMA-to-region value derived from the engines ResourceAllocManager lists
 * for that type. On LYNX, an empty command is still added, so each instance contributes exactly
 * one command.
 */
package elriNia;

import cfgModel.Command;
import cfgModel.ControlCfg;
import cfgModel.EtdBox;
import cfgModel.EtdConfigSet;
import cfgModel.HwIdAllocation;
import cfgModel.ResourceAllocEngine;

import controlResources.common.ControlRegsE;
import controlResources.common.EngCapabilities;

import converter.ResourceAllocManager;

import dsp.common.Param;
import dsp.common.enums.ProcTypes;
import dsp.etdmodel.general.TdBox;

import hwDescManager.common.CfgConst;
import hwDescManager.common.HwDescApi;
import hwDescManager.common.HwDescSystems;

import java.util.List;

public class InitEtd extends EtdBox {
    /**
     * Also stored as the procTypeCfg parameter, but getConfiguration reads the field.
     */
    public ProcTypes procTypeCfg;

    public ProcTypes getProcTypeCfg() {
        return procTypeCfg;
    }

    public InitEtd(String tag, ProcTypes procTypeCfg) {
        // The owning processing type is procTypeCfg on LYNX and CONTROL elsewhere.
        super(tag, HwDescApi.getInstance().getCrSystem() == HwDescSystems.LYNX ? procTypeCfg : ProcTypes.CONTROL);
        setParamData("procTypeCfg", new Param(ProcTypes.class.toString(), procTypeCfg.toString()));
        this.procTypeCfg = procTypeCfg;
        this.setEtdName("INIT_PROC_TYPE");
        // The id always pairs procTypeCfg with CONTROL, whatever the system. With procTypeCfg
        // value 3 and a CONTROL value of 1, it is InitHwId + ((3 + 16) << 8) = InitHwId + 4864.
        this.setEtdId(HwIdAllocation.InitHwId.getValue() + ((procTypeCfg.getValue() + ProcTypes.CONTROL.getValue() * 16) << 8));
    }

    public InitEtd(TdBox tdBox, ProcTypes procTypeCfg) {
        super(tdBox, HwDescApi.getInstance().getCrSystem() == HwDescSystems.LYNX ? procTypeCfg : ProcTypes.CONTROL);
        setParamData("procTypeCfg", new Param(ProcTypes.class.toString(), procTypeCfg.toString()));
        this.procTypeCfg = procTypeCfg;
        this.setEtdName("INIT_PROC_TYPE");
        this.setEtdId(HwIdAllocation.InitHwId.getValue() + ((procTypeCfg.getValue() + ProcTypes.CONTROL.getValue() * 16) << 8));
    }

    @Override
    public EtdConfigSet getConfiguration() {
        Command command = new Command(false);

        if (HwDescApi.getInstance().getCrSystem() != HwDescSystems.LYNX) {
            command.setCloseCmnd(true);//curr. configuration
            ControlCfg routine = new ControlCfg(procTypeCfg);
            ProcTypes procType = ProcTypes.valueOf(getParamData("procType").val);
            command.add(this.getUniqIdCfg(procType.name() + "->" + procTypeCfg.name()));
            routine.set(ControlRegsE.RMA_CFG, CfgConst.CHAIN_ENABLE_ONLY);
            ResourceAllocManager resourceAllocationManager = ResourceAllocManager.getInstance();
            // The value reflects whatever engines the ResourceAllocManager singleton holds for
            // procTypeCfg when this runs.
            routine.set(ControlRegsE.RMA2RGN, HwDescApi.getInstance().getControlResourcesApi().getRma2Rgn(resourceAllocationManager.getEngListByProperty(procTypeCfg)));
            command.add(routine.getConfigList());
        }
        // Added on every system; on LYNX it holds no configuration.
        this.addNewCommand(command);

        return this.getFinalEtdConfigList();
    }

    @Override
    public List<ResourceAllocEngine> getEnginesList() {
        allocEngines.add(new ResourceAllocEngine(ProcTypes.CONTROL, EngCapabilities.CopyType.NSDMA, EngCapabilities.EngineType.CONTROL, 0));
        return allocEngines;
    }
}
