/*
 * Asserts that each FLN in a network bank config uses no more RMAs than the hardware description
 * reports, and names the FLN index on failure.
 */
package validation;

import cfgModel.FlnBankCfg;
import cfgModel.NwBankCfg;

import dsp.common.TestOptions;

import hwDescManager.common.HwDescApi;

public class ValidateRma {
    public static void validateRma(NwBankCfg nwBankCfg) {
        for (FlnBankCfg fln : nwBankCfg.getFlnBankCfgList()) {
            TestOptions.getInstance().assertion(
                    fln.rmaCfgList.size() <= HwDescApi.getInstance().getControlResourcesApi().getNumberOfRmas(),
                    "Too many RMAs assigned in FLN number " + fln.flnIndex
            );
        }
    }
}
