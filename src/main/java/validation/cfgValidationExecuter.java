/*
 * Runs the config validations for each network bank of a bank config and skips all of them on LYNX
 * systems. Size validation depends only on the linker, so it repeats once per network bank with
 * the same result.
 */
package validation;

import cfgModel.BankCfg;
import cfgModel.NwBankCfg;

import converter.SdspLinker;

import hwDescManager.common.HwDescApi;
import hwDescManager.common.HwDescSystems;

public class cfgValidationExecuter {
    private final BankCfg bankCfg;

    private final SdspLinker sdspLinker;

    public cfgValidationExecuter(final BankCfg bankCfg, SdspLinker sdspLinker) {
        this.bankCfg = bankCfg;
        this.sdspLinker = sdspLinker;
    }
    public void exec(){
        for (NwBankCfg nwBankCfg: bankCfg.getNwBankCfgList()) {
            if(HwDescApi.getInstance().getCrSystem() != HwDescSystems.LYNX){
                ValidateSizes.validateSizes(sdspLinker);
                ValidateRma.validateRma(nwBankCfg);
                ValidateQueues.validateQueues(nwBankCfg);
                EngineAllocValidation.validateEngines(nwBankCfg);
            }
        }
    }
}
