/*
 * Asserts that every RMA of every FLN in a network bank config has at most eight queues. On
 * failure the message gives the RMA's first matching index in its FLN's list.
 */
package validation;

import cfgModel.FlnBankCfg;
import cfgModel.NwBankCfg;
import cfgModel.RmaCfg;

import dsp.common.TestOptions;

public class ValidateQueues {
    public static void validateQueues(NwBankCfg nwBankCfg) {
        for (FlnBankCfg fln : nwBankCfg.getFlnBankCfgList()) {
            for (RmaCfg rma : fln.rmaCfgList) {
                TestOptions.getInstance().assertion(
                        rma.queues.size() <= 8,
                        "Too many Queues assigned in FLN number " + fln.flnIndex + " in RMA " + fln.rmaCfgList.indexOf(rma)
                );
            }
        }
    }
}
