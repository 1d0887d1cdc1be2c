package controlResources.common;

import dsp.common.TestOptions;
import dsp.common.enums.ProcTypes;

import hwDescManager.common.HwDescApi;
import hwDescManager.common.HwDescSystems;

/**
 * RMA of each proc type on the current chip. CARACAL and TIGER have 8 RMAs, RMA 7 being
 * CONTROL's; LYNX has one RMA per proc type, and RMA 12 is CONTROL's.
 */
public class RmaId {
    private static final int TIGER_CARACAL_CONTROL_RMA = 7;
    private static final int LYNX_CONTROL_RMA = 12;

    public static Integer getRmaId(ProcTypes procType) {
        HwDescSystems chip = HwDescApi.getInstance().getCrSystem();
        // The run fails here before the chip matters when no chip has been set.
        TestOptions.getInstance().assertion(chip != HwDescSystems.UNDEFINED, "Chip is not defined");
        if (chip == HwDescSystems.LYNX) {
            return procType == ProcTypes.CONTROL ? LYNX_CONTROL_RMA : procType.ordinal();
        }
        // Ordinals 7..11 wrap to 0..4, so PROCESS2_SDSPC (ordinal 7) shares RMA 0 with
        // PROCESS0_SDSPA. UNDEFINED (ordinal 13) gets 6.
        return procType == ProcTypes.CONTROL ? TIGER_CARACAL_CONTROL_RMA
                : procType.ordinal() % TIGER_CARACAL_CONTROL_RMA;
    }
}
