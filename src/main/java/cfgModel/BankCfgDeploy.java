package cfgModel;

import dsp.common.FileTools;
import dsp.common.SystemSettings;
import dsp.common.enums.ProcTypes;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects the deployed bank section (the unified FLN bank) of every net and writes it as CSV text
 * or as the binary config memories of the SDSP-A and SDSP-C sides.
 */
public class BankCfgDeploy {
    /**
     * This is a process-wide singleton. Sections of earlier nets stay until init is called with
     * reset.
     */
    private static BankCfgDeploy instance;

    /**
     * Sections are keyed by net id in first-added order, which is the order toBin writes. Putting
     * again for the same net replaces its bank but keeps its original position.
     */
    private final Map<Integer, FlnBankCfg> sections = new LinkedHashMap<>();
    /**
     * This is 0 until init is called, so addSection before init files under net 0.
     */
    private int curNetId;

    private BankCfgDeploy() {
    }

    public static synchronized BankCfgDeploy getInstance() {
        if (instance == null) {
            instance = new BankCfgDeploy();
        }
        return instance;
    }

    /**
     * Makes netId the current net; reset drops the sections of every net first.
     */
    public void init(int netId, boolean reset) {
        // Without reset, the sections of previous nets remain and are written again by toBin.
        if (reset) {
            sections.clear();
        }
        curNetId = netId;
    }

    /**
     * Sets the section of the current net.
     */
    public void addSection(FlnBankCfg bank) {
        sections.put(curNetId, bank);
    }

    /**
     * Writes the current net's section as CSV, one config a line.
     */
    public void toText(String path) {
        String sep = SystemSettings.LINE_SEP;
        StringBuilder text = new StringBuilder("rma,queue,command,engineType,addr,name,value").append(sep);
        // If the current net has no section, only the header line is written.
        FlnBankCfg bank = sections.get(curNetId);
        if (bank != null) {
            for (RmaCfg rma : bank.rmaCfgList) {
                for (int q = 0; q < rma.queues.size(); q++) {
                    List<Command> commands = rma.queues.get(q).commandList;
                    for (int c = 0; c < commands.size(); c++) {
                        for (ConfigList cfgList : commands.get(c).engCfgList) {
                            for (Config config : cfgList.cfgList) {
                                // q and c are positions within the RMA and its queue, not ids.
                                text.append(rma.resourceAllocId).append(',').append(q).append(',').append(c).append(',')
                                        .append(cfgList.getEngineType()).append(',').append(config.addr).append(',')
                                        .append(config.addrStr).append(',').append(config.value).append(sep);
                            }
                        }
                    }
                }
            }
        }
        FileTools.writeText(path, text.toString());
    }

    /**
     * Writes every net's section as pairs of little-endian 32-bit words (addr, value): the RMAs
     * of SDSP-A proc types and CONTROL to pathA, the others to pathC.
     */
    public void toBin(String pathA, String pathC) {
        ByteArrayOutputStream memA = new ByteArrayOutputStream();
        ByteArrayOutputStream memC = new ByteArrayOutputStream();
        // One 8-byte buffer is reused. clear resets its position before each pair.
        ByteBuffer word = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
        for (FlnBankCfg bank : sections.values()) {
            for (RmaCfg rma : bank.rmaCfgList) {
                // CONTROL shares side A with the SDSP-A proc types. Every other proc type goes to
                // side C.
                boolean sideA = rma.getProcType().isTypeSdspA() || rma.getProcType() == ProcTypes.CONTROL;
                for (Queue queue : rma.queues) {
                    for (Command command : queue.commandList) {
                        for (ConfigList cfgList : command.engCfgList) {
                            for (Config config : cfgList.cfgList) {
                                word.clear();
                                // Example: addr 0x10, value 1 becomes the bytes 10 00 00 00 01 00
                                // 00 00. A null value fails when unboxed.
                                word.putInt(config.addr).putInt(config.value);
                                (sideA ? memA : memC).write(word.array(), 0, 8);
                            }
                        }
                    }
                }
            }
        }
        // Both files are written even when a side has no configs.
        FileTools.writeBytes(pathA, memA.toByteArray());
        FileTools.writeBytes(pathC, memC.toByteArray());
    }
}
