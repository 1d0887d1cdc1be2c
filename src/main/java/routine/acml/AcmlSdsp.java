package routine.acml;

import controlResources.common.EngCapabilities;

import dsp.common.FileTools;
import dsp.common.SystemSettings;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The routine store of one engine type (DSPA, DSPC or SCPU) for the current conversion: the
 * routines the engine task drivers registered, in registration order, which is the order the
 * linkers place them in.
 */
public class AcmlSdsp {
    /**
     * One store per engine type, shared by the whole process until clear() is called.
     */
    private static final Map<EngCapabilities.EngineType, AcmlSdsp> stores =
            new EnumMap<>(EngCapabilities.EngineType.class);

    private final EngCapabilities.EngineType engineType;
    private final List<AcmlFunc> acmlFuncList = new ArrayList<>();
    private final List<String> routineNamesList = new ArrayList<>();

    private AcmlSdsp(EngCapabilities.EngineType engineType) {
        this.engineType = engineType;
    }

    /**
     * Synchronized so that two threads asking for a new type get the same store. The store is
     * created on first use.
     */
    public static synchronized AcmlSdsp getSdsp(EngCapabilities.EngineType engineType) {
        return stores.computeIfAbsent(engineType, AcmlSdsp::new);
    }

    public static AcmlSdsp getSdspA() {
        return getSdsp(EngCapabilities.EngineType.DSPA);
    }

    public static AcmlSdsp getSdspC() {
        return getSdsp(EngCapabilities.EngineType.DSPC);
    }

    /**
     * Empties every store, so that a new conversion starts without the routines of the last one.
     */
    public static synchronized void clear() {
        // Stores fetched before this call are dropped, not emptied. The next getSdsp makes a new
        // store, so a reference kept from before no longer sees new registrations.
        stores.clear();
    }

    /**
     * Adds a routine once; a routine already registered under the same name is kept as is.
     */
    public void register(AcmlFunc acmlFunc) {
        // Duplicates are found by name only; the first routine registered under a name wins, even
        // if a later one has different code.
        if (!routineNamesList.contains(acmlFunc.getRoutineName())) {
            routineNamesList.add(acmlFunc.getRoutineName());
            acmlFuncList.add(acmlFunc);
        }
    }

    /**
     * Returns the live list, not a copy; changes made by the caller change the store and the
     * linker order.
     */
    public List<AcmlFunc> getAcmlFuncList() {
        return acmlFuncList;
    }

    public List<String> getRoutineNamesList() {
        return routineNamesList;
    }

    /**
     * @return true when the instruction words of every routine fit in the memory width
     */
    public boolean isSdspWidthValid(int width) {
        for (AcmlFunc acmlFunc : acmlFuncList) {
            if (!acmlFunc.fitsWidth(width)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Writes the instruction words of every routine as text, one hex word a line, each routine
     * headed by its name and its instruction offset.
     */
    public void saveBin(String path) {
        StringBuilder sb = new StringBuilder();
        // Counts instruction words, not bytes, and masks are not counted; routines of 3 and 5
        // words are headed "@ 0" and "@ 3".
        int offset = 0;
        for (AcmlFunc acmlFunc : acmlFuncList) {
            sb.append("// ").append(engineType).append(' ').append(acmlFunc.getRoutineName())
                    .append(" @ ").append(offset).append(SystemSettings.LINE_SEP);
            for (int i = 0; i < acmlFunc.getBinSize(); i++) {
                // A word wider than 32 bits prints more than eight digits.
                sb.append(String.format("%08x", acmlFunc.getCodeWord(i))).append(SystemSettings.LINE_SEP);
            }
            offset += acmlFunc.getBinSize();
        }
        FileTools.writeText(path, sb.toString());
    }

    /**
     * Writes the routine list: name, instruction size, mask size and argument size a line.
     */
    public void saveRoutinesList(String path) {
        StringBuilder sb = new StringBuilder();
        for (AcmlFunc acmlFunc : acmlFuncList) {
            sb.append(acmlFunc.getRoutineName()).append(' ').append(acmlFunc.getBinSize()).append(' ')
                    .append(acmlFunc.getBinMaskSize()).append(' ').append(acmlFunc.getArgsSize())
                    .append(SystemSettings.LINE_SEP);
        }
        FileTools.writeText(path, sb.toString());
    }
}
