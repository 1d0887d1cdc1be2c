package cfgModel;

import dsp.common.Calc;
import dsp.common.FileTools;
import dsp.common.Quadruple;
import dsp.common.SystemSettings;

import java.util.List;

/**
 * Writes the semaphores of a net (give RMA and index, wait RMA and index) as CSV.
 */
public class SemaphoreCsv {
    private final String netDir;

    public SemaphoreCsv(String netDir) {
        this.netDir = netDir;
    }

    /**
     * Writes netDir/semaphores.csv, one semaphore a line.
     */
    public void generateCsvFile(List<Quadruple> semaphores) {
        StringBuilder text = new StringBuilder("giveRma,giveIndex,waitRma,waitIndex").append(SystemSettings.LINE_SEP);
        for (Quadruple semaphore : semaphores) {
            // The line format is Quadruple's toString; the header names four comma-separated
            // fields in this order.
            text.append(semaphore).append(SystemSettings.LINE_SEP);
        }
        // An empty list still writes the header line.
        FileTools.writeText(Calc.fullfile(netDir, "semaphores.csv"), text.toString());
    }
}
