package engineTask.sdspV1;

import cfgModel.Command;
import cfgModel.ConfigList;
import cfgModel.ControlCfg;
import cfgModel.EtdBox;
import cfgModel.EtdConfigSet;
import cfgModel.HwIdAllocation;

import controlResources.common.ControlRegsE;
import controlResources.common.EngCapabilities;

import dsp.common.enums.EtdType;
import dsp.common.enums.ProcTypes;

import hwDescManager.common.CfgConst;
import hwDescManager.common.HwDescApi;
import hwDescManager.common.HwDescSystems;

import logger.Logger;

/**
 * ETD to end FLN. Sets the engine breakpoint for each end of this FLN; in profiling mode a last
 * breakpoint with the stop-counters id stops the cycle counters that StartEtd started.
 */
public class EndEtd extends EtdBox {
    public EndEtd(String tag) {
        super(tag, ProcTypes.CONTROL);
    }

    @Override
    public EtdConfigSet getConfiguration() {
        setEtdName("EndTdb");

        Logger logger = Logger.getInstance();
        int breakPoint = HwDescApi.getInstance().getAddrManagerApi().getBreakPoint();
        // One breakpoint command for each end of the FLN, with the EndTdb type in the low byte.
        for (int k = 0; k < this.getNEnds(); k++) {
            Command command = newControlCommand();
            ConfigList cfgList = new ConfigList(EngCapabilities.EngineType.CONTROL);
            int etdCnt = 0;
            if (HwDescApi.getInstance().getCrSystem() == HwDescSystems.LYNX) {
                command.closeCmnd = false;
                // On LYNX the end index goes into the upper 16 bits, for example k = 2 gives
                // 0x00020000, and the command is left open. Elsewhere every end writes the same
                // value.
                etdCnt = (k << 16) & 0xffff0000;
            }

            // Only the low 8 bits of the FLN id are kept: FLN 5 gives 0x05 in the second byte, and
            // FLN 0x105 gives the same id.
            int hwId = ((0xff & getFlnId()) << 8) | EtdType.EndTdb.getValue();
            // hwId fits in 16 bits and etdCnt has only the upper 16, so this addition acts as a
            // bitwise OR.
            cfgList.add(breakPoint, "BREAKPOINT", hwId + etdCnt);
            logger.addHwId(hwId, "FLN[" + getFlnId() + "], EndEtd");
            command.add(cfgList);
            this.addNewCommand(command);
        }

        // The stop command comes after all the end breakpoints.
        if (CyclesProfile.isFlnCyclesProfile()) {
            // The breakpoint reference set by StartEtd matches this id, which stops the counters.
            Command command = newControlCommand();
            ConfigList cfgList = new ConfigList(EngCapabilities.EngineType.CONTROL);
            cfgList.add(breakPoint, "BREAKPOINT", HwIdAllocation.ProfileStopCountersHwId.getValue());
            command.add(cfgList);
            this.addNewCommand(command);
        }

        return this.getFinalEtdConfigList();
    }

    private static Command newControlCommand() {
        ControlCfg nullcmnd = new ControlCfg(ProcTypes.CONTROL);
        // Every command starts with this RMA_CFG list, ahead of the breakpoint list.
        nullcmnd.set(ControlRegsE.RMA_CFG, CfgConst.CHAIN_ENABLE_ONLY);
        Command command = new Command();
        command.add(nullcmnd.getConfigList());
        return command;
    }
}
