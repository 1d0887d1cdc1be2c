package cfgModel;

import dsp.common.Calc;
import dsp.common.FileTools;
import dsp.common.SystemSettings;

/**
 * Lists the BREAKPOINT hardware ids of the FLN banks of a net in netDir/bpConvert.txt.
 */
public class BpConvert {
    private final String netDir;
    /** The lines of every FLN given so far; the file is rewritten whole on each call. */
    private final StringBuilder lines = new StringBuilder();

    public BpConvert(String netDir) {
        this.netDir = netDir;
    }

    /**
     * Adds one line per BREAKPOINT config of the FLN bank: "fln i rma r hwId 0x...".
     */
    public void generateConvertFile(FlnBankCfg fln) {
        for (RmaCfg rma : fln.rmaCfgList) {
            for (Queue queue : rma.queues) {
                for (Command command : queue.commandList) {
                    for (ConfigList cfgList : command.engCfgList) {
                        for (Config config : cfgList.cfgList) {
                            // This matches the register name set by EtdBox.getUniqIdCfg. A null
                            // name throws here.
                            if (config.addrStr.equals("BREAKPOINT")) {
                                // Example: FLN 2, RMA 5 and value 42 give "fln 2 rma 5 hwId
                                // 0x0000002a".
                                lines.append(String.format("fln %d rma %d hwId 0x%08x", fln.flnIndex,
                                        rma.resourceAllocId, config.value)).append(SystemSettings.LINE_SEP);
                            }
                        }
                    }
                }
            }
        }
        // The file is rewritten with the lines of every FLN given to this instance, so use one
        // instance per net directory.
        FileTools.writeText(Calc.fullfile(netDir, "bpConvert.txt"), lines.toString());
    }
}
