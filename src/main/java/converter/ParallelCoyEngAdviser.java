/*
 * Decides, on LYNX only, whether the PROCESS0 CPL2TOL1C copy may use parallel copy engines. It
 * does so by comparing the TDMA engines already taken by other process0 entries with a limit that
 * depends on how many cores have work. A positive decision also stores the engine count in the
 * static ResourceAllocCfg.ParallelCopyEng.
 */
package converter;

import cfgModel.FlnBankCfg;
import cfgModel.RmaCfg;

import controlResources.common.IEngines;
import controlResources.common.ResourceAllocCfg;
import controlResources.lynx.EnginesLynx;

import dsp.common.Calc;
import dsp.common.enums.ProcTypes;

import hwDescManager.common.HwDescSystems;

import java.util.ArrayList;
import java.util.List;

public class ParallelCoyEngAdviser{

    private final int MAX_PARALLEL_FACTOR = 4;

    public Boolean exec(FlnBankCfg flnCfg, HwDescSystems systemType){

        boolean canParallelCopyEng = false;

        if(systemType.equals(HwDescSystems.LYNX)){
            if(isSDSPCinList(flnCfg)){
                int numberOfUseTDMAsNonPcL2ToL1c = calcNumberOfUseTDMAsNoneCpL2ToL1C(flnCfg);
                int maxAllowTDMAsToUseWIthoutStalls = calcMaxAllowTDMAToUse(flnCfg);
                // The free TDMA count is the core-based limit minus the TDMAs already used,
                // combined with MAX_PARALLEL_FACTOR through Calc.min. For example, one active core
                // gives a limit of 7, and with 2 TDMAs used the difference is 5.
                int leftCopyEngForCpL2ToL1C = Calc.min(maxAllowTDMAsToUseWIthoutStalls - numberOfUseTDMAsNonPcL2ToL1c,MAX_PARALLEL_FACTOR);

                // Only a value of 3 or more enables parallel copy. Otherwise false is returned and
                // ParallelCopyEng keeps whatever value it had.
                if(leftCopyEngForCpL2ToL1C > 2){
                    canParallelCopyEng = true;
                    ResourceAllocCfg.ParallelCopyEng = leftCopyEngForCpL2ToL1C;
                }
            }
        }
        return canParallelCopyEng;
    }

    // Если есть процедура PROCESS0_SDSPC, то вернуть true
    public Boolean isSDSPCinList(FlnBankCfg flnCfg){
        boolean isSDSPCinList = false;
        for (RmaCfg rmaCfg: flnCfg.getRmaCfgList()) {
            // Scanning goes on after a match, and the result is true if any entry is
            // PROCESS0_SDSPC.
            if(rmaCfg.getProcType().equals(ProcTypes.PROCESS0_SDSPC)) isSDSPCinList = true;
        }
        return isSDSPCinList;
    }
    // Вернуть количество TDMA для всех процедур pс уровня, кроме cpl2ToL1C
    public Integer calcNumberOfUseTDMAsNoneCpL2ToL1C(FlnBankCfg flnCfg){
        int numberOfUseCopyEng = 0;

        for (RmaCfg rmaCfg: flnCfg.getRmaCfgList()) {
            if(rmaCfg.getProcType().isTypeProcess0()){
                if(!rmaCfg.getProcType().equals(ProcTypes.PROCESS0_CPL2TOL1C)){
                    for (IEngines iEngine: rmaCfg.getEngines()) {
                        // Every engine of a counted entry must be an EnginesLynx, or the cast
                        // throws ClassCastException. Each engine whose name contains TDMA counts
                        // once.
                        if(((EnginesLynx) iEngine).name().contains("TDMA")) numberOfUseCopyEng++;
                    }
                }
            }
        }
        return numberOfUseCopyEng;
    }

    // Получить максимально возможное на использование без stall количество TDMA для всех pс
    public Integer calcMaxAllowTDMAToUse(FlnBankCfg flnCfg){
        List<Integer> activeCoreList = new ArrayList<>();
        int currentCoreIndex = -1;

        for (RmaCfg rmaCfg: flnCfg.getRmaCfgList()) {

            // Maps each entry to core 0 to 3 by its process family. Other types get -1 and are
            // ignored, and a core counts once however many entries it has.
            if(rmaCfg.getProcType().isTypeProcess0()) currentCoreIndex = 0;
            else if (rmaCfg.getProcType().isTypeProcess1()) currentCoreIndex = 1;
            else if (rmaCfg.getProcType().isTypeProcess2()) currentCoreIndex = 2;
            else if (rmaCfg.getProcType().isTypeProcess3()) currentCoreIndex = 3;
            else currentCoreIndex = - 1;

            if(currentCoreIndex != -1)
                if(!activeCoreList.contains(currentCoreIndex))
                    activeCoreList.add(currentCoreIndex);
        }
        int numberOfCore = activeCoreList.size();
        int maxAllowTDMAs = 5;

        // One core gives 7, two or three give 6, and four or zero cores give 5.
        if(numberOfCore == 1) maxAllowTDMAs = 7;
        else if (numberOfCore == 2 || numberOfCore == 3) maxAllowTDMAs = 6;
        else if (numberOfCore == 4) maxAllowTDMAs = 5;
        else maxAllowTDMAs = 5;
        return maxAllowTDMAs;
    }

}
