package logger;

import dsp.common.Calc;
import dsp.common.EtensorDescriptor;
import dsp.common.FileTools;
import dsp.common.SystemSettings;
import dsp.common.TensorDescriptor;
import dsp.common.TestOptions;
import dsp.common.Tuple2;
import dsp.etdmodel.boxes.StartTdb;
import dsp.etdmodel.general.TdBox;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Test-mode record of a conversion (singleton): the FLN debug info and the hardware ids given out
 * for the current network with their descriptions, written as text files next to the network's
 * outputs.
 */
public class Logger {
    private static final int SCPU_INJECT_WIDTH = 32;
    /**
     * The inject width is 32 bits when SCPU routines are active, else 512.
     */
    private static final int SDSP_INJECT_WIDTH = 512;

    private static Logger instance = null;

    private final String testPath;
    private final List<Tuple2<Integer, String>> hwIds = new ArrayList<>();
    private final Map<Integer, String> flnDebugInfo = new LinkedHashMap<>();
    // The FLN of the current pass, and where its hardware ids start in hwIds.
    private Integer passFlnId = null;
    /**
     * Only meaningful while passFlnId is set; addFlnDebugInfo sets both together.
     */
    private int passHwIdsStart = 0;

    private Logger(String testPath) {
        this.testPath = testPath;
    }

    /**
     * Starts a new record for a conversion writing under testPath.
     */
    public static synchronized Logger getInstance(String testPath) {
        // This always replaces the record, so ids recorded so far are lost, and holders of the old
        // instance keep writing to it.
        instance = new Logger(testPath);
        return instance;
    }

    /**
     * @return the current record, a new one without a test path if none was started
     */
    public static synchronized Logger getInstance() {
        if (instance == null) {
            instance = new Logger(null);
        }
        return instance;
    }

    /**
     * Clears the FLN debug info and the hardware ids of the previous network.
     */
    public void init() {
        hwIds.clear();
        flnDebugInfo.clear();
        // passHwIdsStart is left as is, since it is reassigned before it is read again.
        passFlnId = null;
    }

    /**
     * Starts the record of a pass over an FLN with its id and its numbers of Start, Const and End
     * boxes. A second pass of the same FLN replaces the first, so the hardware ids that the first
     * recorded are dropped.
     */
    public void addFlnDebugInfo(int flnId, int nStarts, int nConsts, int nEnds) {
        // Only the directly preceding FLN counts as a repeat. After FLN 3, then 4, then 3 again,
        // the third pass starts a new section and the first pass's ids stay.
        if (passFlnId != null && passFlnId == flnId) {
            // Clearing the subList removes those entries from hwIds itself.
            hwIds.subList(passHwIdsStart, hwIds.size()).clear();
        } else {
            passFlnId = flnId;
            passHwIdsStart = hwIds.size();
        }
        // Putting an existing key replaces the text but keeps its first position in the map.
        flnDebugInfo.put(flnId, "FLN[" + flnId + "] StartTdb " + nStarts + " ConstTdb " + nConsts + " EndTdb " + nEnds);
    }

    /**
     * Records a hardware id with its description, in the order given.
     */
    public void addHwId(int hwId, String description) {
        hwIds.add(new Tuple2<>(hwId, description));
    }

    /**
     * Writes dir/debugInfo.txt: one line per converted FLN, its id and its numbers of Start, Const
     * and End boxes.
     */
    public void saveDebugInfo(String dir) {
        StringBuilder sb = new StringBuilder();
        for (String line : flnDebugInfo.values()) {
            sb.append(line).append(SystemSettings.LINE_SEP);
        }
        write(dir, "debugInfo.txt", sb);
    }

    /**
     * Writes dir/valuesCheck.txt: the distinct hardware ids in increasing order (hex) with the
     * number of times each was given out.
     */
    public void saveValuesCheck(String dir) {
        // The TreeMap sorts as signed ints, so ids with bit 31 set come first.
        Map<Integer, Integer> counts = new TreeMap<>();
        for (Tuple2<Integer, String> hwId : hwIds) {
            // Each duplicate id adds one to its count.
            counts.merge(hwId.first, 1, Integer::sum);
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<Integer, Integer> entry : counts.entrySet()) {
            sb.append(hex(entry.getKey())).append(' ').append(entry.getValue()).append(SystemSettings.LINE_SEP);
        }
        write(dir, "valuesCheck.txt", sb);
    }

    /**
     * Writes dir/injectInfo.txt: for each input box, its FLN id, tag and the mantissa bank, base
     * and shape of its out port.
     */
    public void saveInjectInfo(String dir, List<Tuple2<Integer, TdBox>> startTdbs) {
        StringBuilder sb = new StringBuilder();
        for (Tuple2<Integer, TdBox> start : startTdbs) {
            sb.append(start.first).append(' ').append(start.second.getTag());
            Object port = start.second.getPortData(StartTdb.outPort);
            // A port that is not an EtensorDescriptor, or has no mantissa, gets only its FLN id
            // and tag.
            if (port instanceof EtensorDescriptor && ((EtensorDescriptor) port).getMant() != null) {
                TensorDescriptor mant = ((EtensorDescriptor) port).getMant();
                sb.append(' ').append(mant.getMemBankName())
                        .append(' ').append(mant.getBase())
                        .append(' ').append(mant.getShape());
            }
            sb.append(SystemSettings.LINE_SEP);
        }
        write(dir, "injectInfo.txt", sb);
    }

    /**
     * Writes dir/hwIdInfo.txt: a CSV of the recorded hardware ids and their descriptions.
     */
    public void saveHwIdInfo(String dir) {
        write(dir, "hwIdInfo.txt", hwIdLines(new StringBuilder("hwId,description").append(SystemSettings.LINE_SEP), ','));
    }

    /**
     * In test mode only, writes dir/inject32Info.txt: whether SCPU routines are active and the
     * inject width that follows (32 bits with SCPU, else 512).
     */
    public void saveInject32Info(String dir, boolean scpuActive) {
        // Outside test mode, no file is written.
        if (!TestOptions.getInstance().isTestMode()) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("scpuActive=").append(scpuActive).append(SystemSettings.LINE_SEP);
        sb.append("injectWidth=").append(scpuActive ? SCPU_INJECT_WIDTH : SDSP_INJECT_WIDTH).append(SystemSettings.LINE_SEP);
        write(dir, "inject32Info.txt", sb);
    }

    /**
     * Writes the file in dir, or in the test path when dir is null.
     */
    private void write(String dir, String fileName, StringBuilder text) {
        // An explicit dir takes precedence over the test path.
        String base = dir != null ? dir : testPath;
        FileTools.writeText(Calc.fullfile(base, fileName), text.toString());
    }

    /**
     * Appends one line per recorded hardware id: the id in hex, the separator and the description.
     */
    private StringBuilder hwIdLines(StringBuilder sb, char separator) {
        for (Tuple2<Integer, String> hwId : hwIds) {
            sb.append(hex(hwId.first)).append(separator).append(hwId.second).append(SystemSettings.LINE_SEP);
        }
        return sb;
    }

    private static String hex(int value) {
        // Always 8 hex digits, e.g. 255 gives 0x000000ff and -1 gives 0xffffffff.
        return String.format("0x%08x", value);
    }
}
