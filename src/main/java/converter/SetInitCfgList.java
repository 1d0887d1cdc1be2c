package converter;

import cfgModel.CfgGraph;
import cfgModel.Command;
import cfgModel.ControlCfg;

import controlResources.common.ControlRegsE;
import controlResources.common.ResourceAllocCfg;
import controlResources.common.RmaId;

import dsp.common.enums.ProcTypes;

import engineTask.sdspCommon.EngineTaskDriverSys;

import hwDescManager.common.CfgConst;
import hwDescManager.common.HwDescApi;
import hwDescManager.common.HwDescSystems;

public class SetInitCfgList {

    public static void setInitCfgList(CfgGraph cfgGraph, Command initCommand) {

        // On Lynx no init configuration is added to initCommand, not even the restart value.
        if(HwDescApi.getInstance().getCrSystem() == HwDescSystems.LYNX)
            return;

        //Get ResourceAlloc manager instance for using getEngListByProperty
        ResourceAllocManager resourceAllocationManager = ResourceAllocManager.getInstance();

        //Setting InitCfgList
        for(int rmaIndex = 0 ; rmaIndex < HwDescApi.getInstance().getControlResourcesApi().getNumberOfRmas(); rmaIndex++) {
            ControlCfg initCfg = new ControlCfg(rmaIndex);
            initCfg.set(ControlRegsE.RMA_CFG, CfgConst.CHAIN_ENABLE_ONLY);
            //RMA 7 gets region 0
            if(rmaIndex == 7) {
                initCfg.set(ControlRegsE.RMA2RGN, 0);
            } else {
                // Finds the processor type in the processor type list.
                // Based on it, finds its corresponding RMA ID, if it equals the current
                // RMA index within for loop, sets its region.
                for (int procTypeIndx = 0; procTypeIndx < cfgGraph.getProcTypesList().size(); procTypeIndx++) {
                    if(rmaIndex == RmaId.getRmaId(cfgGraph.getProcTypesList().get(procTypeIndx)).intValue())
                        initCfg.set(ControlRegsE.RMA2RGN,HwDescApi.getInstance().getControlResourcesApi().getRma2Rgn(resourceAllocationManager.getEngListByProperty(cfgGraph.getProcTypesList().get(procTypeIndx))));
                }
            }

            //Rma2Q : Setting Queue number 0
            initCfg.set(ControlRegsE.RMA2Q,ResourceAllocCfg.getQueueId(rmaIndex,0));
            //Setting restart control value
            initCfg.set(ControlRegsE.RSTRT_CTL,CfgConst.RMA_RSTRT_CTL_VAL);

            //Setting semaphore enable bits
            initCfg.set(ControlRegsE.SMPR_EN_BUS, CfgConst.SMPR_EN_BITS_WAIT_FOR_NOTHING);

            //Adding RMA configuration
            initCommand.add(initCfg.getConfigList());
        }
        //Adding restart value
        initCommand.add(EngineTaskDriverSys.getInstance().getEngineTaskDriverSysApi().getRestartVal());

    }
}
