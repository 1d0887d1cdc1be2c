/*
 * Lays out the routines of one engine type back to back in an instruction area and an argument
 * area, then writes their binaries to a file. The constructor takes that engine type's routine
 * names and functions. exec walks the functions in list order, records where each routine starts,
 * and advances running totals that the size getters report afterward. The offset getters only work
 * after exec has recorded the name.
 */
package converter;

import controlResources.common.EngCapabilities;

import dsp.common.FileTools;
import dsp.common.TestOptions;

import hwDescManager.common.HwDescApi;
import hwDescManager.common.HwDescSystems;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import routine.acml.AcmlFunc;
import routine.acml.AcmlSdsp;

public class RoutineLinker
{
    /**
     * Running offsets. After exec they hold the total instruction and argument sizes, including
     * any starting instruction offset.
     */
    private int auxOffset;
    private int instructionOffset;
    private int instructionMaskOffset;
    private final EngCapabilities.EngineType             sdsp;
    private final List<String>           routinesNamesList;       // List contains name of each routine
    private final List<AcmlFunc>                   acmlFuncList;
    private final List<AcmlFunc>                   reorderAcmlFuncList;
    private final Map<String, Integer>   axuOffsetMap;
    private final Map<String, Integer>   instOffsetMap;
    private final Map<String, Integer>   instMaskOffsetMap;

    public RoutineLinker(EngCapabilities.EngineType engineType)
    {
        this.sdsp = engineType;
        this.auxOffset = 0;
        this.instructionOffset = 0;
        this.instructionMaskOffset = 0;
        this.axuOffsetMap = new HashMap<String, Integer>();
        this.instOffsetMap = new HashMap<String, Integer>();
        this.instMaskOffsetMap = new HashMap<String, Integer>();
        this.reorderAcmlFuncList = new ArrayList<AcmlFunc>();
        this.routinesNamesList = AcmlSdsp.getSdsp(sdsp).getRoutineNamesList();
        this.acmlFuncList = AcmlSdsp.getSdsp(sdsp).getAcmlFuncList();
    }

    /**
     * The lookup unboxes the map value, so a name that exec never recorded throws
     * NullPointerException. The same holds for the other two offset getters.
     */
    public int getAuxOffset(String routineName)
    {
        return axuOffsetMap.get(routineName);
    }

    public int getInstructionOffset(String routineName)
    {
        return instOffsetMap.get(routineName);
    }

    public int getInstructionMaskOffset(String routineName)
    {
        return instMaskOffsetMap.get(routineName);
    }

    /**
     * Setting this before exec places all routines after instructions that already occupy the
     * area.
     */
    public void setInstructionOffset(int instructionOffset) { this.instructionOffset = instructionOffset; }

    public List<AcmlFunc> getReorderAcmlFuncList()
    {
        return reorderAcmlFuncList;
    }

    public boolean isExist(String routineName)
    {
        return routinesNamesList.contains(routineName);
    }

    /**
     * Each routine starts at the running offset before its binary size is added. For example,
     * binaries of 10 and 6 starting from 0 get offsets 0 and 10, and exec returns 16. On LYNX the
     * mask follows each binary, so a routine's mask offset is its binary end and the next routine
     * starts after the mask. A second call keeps adding to the previous totals.
     */
    public int exec(String outPath)
    {
        for(AcmlFunc acmlFunc: acmlFuncList)
        {
            instOffsetMap.put(acmlFunc.getRoutineName(), instructionOffset);
            axuOffsetMap.put(acmlFunc.getRoutineName(), auxOffset);
            reorderAcmlFuncList.add(acmlFunc);
            instructionOffset += acmlFunc.getBinSize();
            auxOffset += acmlFunc.getArgsSize();
            if(HwDescApi.getInstance().getCrSystem() == HwDescSystems.LYNX) {
                instMaskOffsetMap.put(acmlFunc.getRoutineName(), instructionOffset);
                instructionOffset += acmlFunc.getBinMaskSize(); // mask instruction resides after regular instruction itself
            }
        }
        return instructionOffset;
    }

    public int getAuxSize()
    {
        return auxOffset;
    }

    public int getInstructionSize()
    {
        return instructionOffset;
    }

    public void saveInstructions(List<AcmlFunc> reorderAcmlFuncListTemp, String fileName, int width) throws RuntimeException
    {
        FileOutputStream fOS = null;
        try
        {
            TestOptions.getInstance().logger.info("save: " + fileName);
            fOS = new FileOutputStream(fileName);
            for(AcmlFunc acmlFunc: reorderAcmlFuncListTemp)
            {
                fOS.write(acmlFunc.getHex(width));
                if (HwDescApi.getInstance().getCrSystem() == HwDescSystems.LYNX && !acmlFunc.getEngineType().equals(EngCapabilities.EngineType.SCPU)) {
                    // SCPU does not have a mask, so not appending it for it
                    fOS.write(acmlFunc.getMaskHex());
                }
            }
            fOS.close();
        }
        catch(IOException e)
        {
            TestOptions.getInstance().logger.fatal(e.getMessage());
            throw new RuntimeException();
        }
        finally
        {
            if(fOS != null)
            {
                FileTools.safeClose(fOS);
            }
        }
    }
}
