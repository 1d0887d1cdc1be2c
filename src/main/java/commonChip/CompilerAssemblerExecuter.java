/*
 * Walks the bank's nets, FLN banks and RMAs in list order and renders each queue's commands into
 * one text that is written once at the end. Each RMA gets a comment header and each queue a QUEUE
 * line with its index. Each command gets a CMD line, marked CLOSE when it closes, then one
 * formatted line per config.
 */
package commonChip;

import cfgModel.BankCfg;
import cfgModel.Command;
import cfgModel.Config;
import cfgModel.ConfigList;
import cfgModel.FlnBankCfg;
import cfgModel.NwBankCfg;
import cfgModel.Queue;
import cfgModel.RmaCfg;

import dsp.common.Calc;
import dsp.common.FileTools;
import dsp.common.SystemSettings;
import dsp.common.TestOptions;

/**
 * Writes the control program of a LYNX bank: the commands of every RMA queue, in order, one
 * instruction (opcode, register address, name, value) a line, into controlProgram.asm.
 */
public class CompilerAssemblerExecuter {

    public static void exec(BankCfg bankCfg, String outPath) {
        String sep = SystemSettings.LINE_SEP;
        StringBuilder sb = new StringBuilder();
        for (NwBankCfg nwBankCfg : bankCfg.getNwBankCfgList()) {
            for (FlnBankCfg flnBankCfg : nwBankCfg.getFlnBankCfgList()) {
                for (RmaCfg rmaCfg : flnBankCfg.getRmaCfgList()) {
                    sb.append("; fln ").append(flnBankCfg.flnIndex).append(" rma ").append(rmaCfg.resourceAllocId)
                            .append(" (").append(rmaCfg.getProcType()).append(')').append(sep);
                    for (Queue queue : rmaCfg.getQueues()) {
                        // indexOf finds the first equal queue; Queue does not override equals, so
                        // this is the queue's position in the list.
                        sb.append("QUEUE ").append(rmaCfg.getQueues().indexOf(queue)).append(sep);
                        for (Command command : queue.getCommandList()) {
                            sb.append("CMD").append(command.closeCmnd ? " CLOSE" : "").append(sep);
                            for (ConfigList cfgList : command.getEngCfgList()) {
                                for (Config config : cfgList.getCfgList()) {
                                    // The opcode is padded to 10 characters, the address printed
                                    // as 5 hex digits, the name padded to 24 and the value printed
                                    // as 8 hex digits; e.g. address 0x108 prints as 0x00108.
                                    sb.append(String.format("    %-10s 0x%05x %-24s 0x%08x", config.opcode, config.addr,
                                            config.addrStr, config.value)).append(sep);
                                }
                            }
                        }
                    }
                }
            }
        }
        String path = Calc.fullfile(outPath, "controlProgram.asm");
        TestOptions.getInstance().logger.info("save: " + path);
        FileTools.writeText(path, sb.toString());
    }
}
