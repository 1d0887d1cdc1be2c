/*
 * Builds CONTROL commands that write the cycle-counters control register: 1 starts the counters
 * and 0 stops them.
 */
package cfgModel;

import configRegs.common.CfgConvRegisters;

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

    /**
     * Each call looks up the register address and returns a new command.
     */
    private static Command countersCmnd(String name, int value) {
        return Command.control(HwDescApi.getInstance().getCrSysApi().getRegisterAddress(CfgConvRegisters.CYCLE_COUNTERS_CTRL),
                name, value);
    }
}
