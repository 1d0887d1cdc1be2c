package cfgModel;

import configRegs.common.CfgConvRegisters;

import controlResources.common.EngCapabilities;

import hwDescManager.common.HwDescApi;

/**
 * Commands that start and stop the cycle counters (profiling).
 */
public class Counters {

    public static Command getStartCmnd() {
        return countersCmnd("CYCLE_COUNTERS_START", 1);
    }

    public static Command getStopCmnd() {
        return countersCmnd("CYCLE_COUNTERS_STOP", 0);
    }

    private static Command countersCmnd(String name, int value) {
        ConfigList cfgList = new ConfigList(EngCapabilities.EngineType.CONTROL);
        cfgList.add(HwDescApi.getInstance().getCrSysApi().getRegisterAddress(CfgConvRegisters.CYCLE_COUNTERS_CTRL),
                name, value);
        Command command = new Command();
        command.add(cfgList);
        return command;
    }
}
