/*
 * Builds the commands that start an FLN. When cycle profiling is on, a counter-start command comes
 * first. Then one command is built per start, writing a breakpoint id made from the FLN id and the
 * StartTdb type. Each breakpoint id is also recorded in the Logger.
 */
package elriNia;

import cfgModel.Command;
import cfgModel.ConfigList;
import cfgModel.ControlCfg;
import cfgModel.Counters;
import cfgModel.EtdBox;
import cfgModel.EtdConfigSet;
import cfgModel.HwIdAllocation;

import configRegs.common.CfgConvRegisters;

import controlResources.common.ControlRegsE;
import controlResources.common.EngCapabilities;

import dsp.common.enums.EtdType;
import dsp.common.enums.ProcTypes;
import dsp.etdmodel.general.TdBox;

import engineTask.sdspV1.CyclesProfile;

import hwDescManager.common.CfgConst;
import hwDescManager.common.HwDescApi;
import hwDescManager.common.HwDescSystems;

import logger.Logger;

/**
 * ETD to start FLN. Sets the engine breakpoint for each start of this FLN.
 */
public class StartEtd extends EtdBox {
    public StartEtd(String tag) {
        super(tag, ProcTypes.CONTROL);

        // Only this constructor sets the info text.
        setEtdInfo("StartTdb->StartEtd");
    }

    public StartEtd(TdBox tdBox) {
        super(tdBox, ProcTypes.CONTROL);
    }

    @Override
    public EtdConfigSet getConfiguration() {
        setEtdName("StartTdb");

        Logger logger = Logger.getInstance();
        // Profiling is switched on globally by the profile command-line flag. This command sets a
        // zero breakpoint mask and a reference of ProfileStopCountersHwId.
        if (CyclesProfile.isFlnCyclesProfile()) {
            Command command = Counters.getStartCmnd();
            ConfigList cfgList = new ConfigList(EngCapabilities.EngineType.CONTROL);
            cfgList.add(HwDescApi.getInstance().getCrSysApi().getRegisterAddress(CfgConvRegisters.DNN_REST_BRKPNT_ID_MSK), "BREAKPOINT_ID_MASK", 0);
            cfgList.add(HwDescApi.getInstance().getCrSysApi().getRegisterAddress(CfgConvRegisters.DNN_REST_BRKPNT_ID_REF), "BREAKPOINT_ID_REF", HwIdAllocation.ProfileStopCountersHwId.getValue());
            command.add(cfgList);
            this.addNewCommand(command);
        }

        // One command per start. With zero starts, only the profiling command, if any, is emitted.
        for(int k = 0; k < this.getNStarts(); k++) {
            ControlCfg nullcmnd = new ControlCfg(ProcTypes.CONTROL);
            nullcmnd.set(ControlRegsE.RMA_CFG, CfgConst.CHAIN_ENABLE_ONLY);
            Command command = new Command();
            command.add(nullcmnd.getConfigList());
            ConfigList cfgList = new ConfigList(EngCapabilities.EngineType.CONTROL);
            int etdCnt = 0;
            if (HwDescApi.getInstance().getCrSystem() == HwDescSystems.LYNX) {
                command.closeCmnd = false;
                // On LYNX the start index goes into the upper 16 bits of the written value, so k =
                // 2 adds 0x20000.
                etdCnt = (k << 16) & 0xffff0000;
            }

            // Only the low 8 bits of the FLN id are used: FLN id 300 becomes 44, shifted to 11264,
            // then ORed with the StartTdb value.
            int hwId = ((0xff & this.getFlnId()) << 8) | EtdType.StartTdb.getValue();
            cfgList.add(HwDescApi.getInstance().getAddrManagerApi().getBreakPoint(), "BREAKPOINT", hwId + etdCnt);
            // The logged id leaves out the LYNX start count, so every start of this FLN logs the
            // same id.
            logger.addHwId(hwId, "FLN[" + this.getFlnId() + "], StartEtd");
            command.add(cfgList);
            this.addNewCommand(command);
        }

        return this.getFinalEtdConfigList();
    }
}
