/*
 * Checks, for each FLN of a network bank config, that engines are not shared across RMAs.
 * validateEngines builds a proc-type-to-engines map from the FLN's RMA configs, and
 * initValidationMap inverts it to engine-to-proc-types. Two tests then read the inverted map: one
 * flags any engine held by more than one proc type, the other flags fixed SDMA engine pairs whose
 * members belong to different proc types. Failures assert outside debug mode and are logged at
 * debug level.
 */
package validation;

import cfgModel.FlnBankCfg;
import cfgModel.NwBankCfg;
import cfgModel.RmaCfg;

import controlResources.common.EnginesTigerCaracal;
import controlResources.common.IEngines;

import dsp.common.TestOptions;
import dsp.common.Tuple2;
import dsp.common.enums.ProcTypes;

import hwDescManager.common.HwDescApi;
import hwDescManager.common.HwDescSystems;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EngineAllocValidation {

    /**
     * Shared static state that validateEngines replaces with a fresh map for each FLN, so it holds
     * only the last FLN processed.
     */
    static Map<ProcTypes, List<IEngines>> procTypeEngineFlnMap = new HashMap<ProcTypes, List<IEngines>>();

    /**
     * Each pair names two SDMA engines that engineValidationTest requires to belong to the same
     * proc type when both are allocated.
     */
    private static final Tuple2<IEngines, IEngines> pair0 = new Tuple2<>(EnginesTigerCaracal.SDMA_C0, EnginesTigerCaracal.SDMA_C1);
    private static final Tuple2<IEngines, IEngines> pair1 = new Tuple2<>(EnginesTigerCaracal.SDMA_C2, EnginesTigerCaracal.SDMA_C3);
    private static final Tuple2<IEngines, IEngines> pair2 = new Tuple2<>(EnginesTigerCaracal.SDMA_C4, EnginesTigerCaracal.SDMA_C5);
    private static final Tuple2<IEngines, IEngines> pair3 = new Tuple2<>(EnginesTigerCaracal.SDMA_C6, EnginesTigerCaracal.SDMA_C7);
    private static final Tuple2<IEngines, IEngines> pair4 = new Tuple2<>(EnginesTigerCaracal.SDMA_A0, EnginesTigerCaracal.SDMA_A1);
    private static final Tuple2<IEngines, IEngines> pair5 = new Tuple2<>(EnginesTigerCaracal.SDMA_A2, EnginesTigerCaracal.SDMA_A3);

    public static final List<Tuple2<IEngines, IEngines>> enginePairList = Arrays.asList(pair0, pair1, pair2, pair3, pair4, pair5);

    /**
     * The counter pairs each engine list from values() with the key at the same position in
     * keySet(), so the pairing relies on both views iterating in the same order. Example:
     * {P1:[E0,E1], P2:[E1]} gives {E0:[P1], E1:[P1,P2]}. An engine listed twice under one proc
     * type gets that proc type twice.
     */
    public static Map<IEngines, List<ProcTypes>> initValidationMap(Map<ProcTypes, List<IEngines>> RmaEngineFlnMap) {
        Map<IEngines, List<ProcTypes>> EngineProcTypeFlnMap = new HashMap<>();
        List<ProcTypes> procTypeList = new ArrayList<>(RmaEngineFlnMap.keySet());
        int procTypeConuter = 0;
        for (List<IEngines> engineList : RmaEngineFlnMap.values()) {
            for (IEngines engine : engineList) {
                List<ProcTypes> procTypeListToMaper = new ArrayList<ProcTypes>();
                if (EngineProcTypeFlnMap.containsKey(engine)) {
                    procTypeListToMaper = EngineProcTypeFlnMap.get(engine);
                    procTypeListToMaper.add(procTypeList.get(procTypeConuter));
                    EngineProcTypeFlnMap.put(engine, procTypeListToMaper);
                } else {
                    procTypeListToMaper.add(procTypeList.get(procTypeConuter));
                    EngineProcTypeFlnMap.put(engine, procTypeListToMaper);
                }
            }
            // Advanced once per engine list, after its engines are mapped, to stay in step with
            // the keySet() position.
            procTypeConuter++;
        }
        return EngineProcTypeFlnMap;
    }

    // validat test for procTypes allocation conflit
    public static Tuple2<Boolean, List<ProcTypes>> procTypeValidationTest(Map<IEngines, List<ProcTypes>> validationMap) {
        // Passes only if every engine maps to a single proc type; an empty map passes with an
        // empty list. The proc types of every conflicting engine are appended, so one proc type
        // can appear several times.
        Boolean validationFlag = true;
        List<ProcTypes> conflictedProcTypeList = new ArrayList<>();
        for (List<ProcTypes> procTypeListperEngine : validationMap.values()) {
            if (procTypeListperEngine.size() > 1) {
                TestOptions.getInstance().logger.debug("the conflicted ProcTypes:" + procTypeListperEngine.toString());
                for (ProcTypes conflictedProcType : procTypeListperEngine) {
                    conflictedProcTypeList.add(conflictedProcType);
                }
                validationFlag = false;
            }
        }
        return (new Tuple2<Boolean, List<ProcTypes>>(validationFlag, conflictedProcTypeList));
    }

    //  validation test for the pair of sdma engines allocation conflit
    public static Tuple2<Boolean, List<ProcTypes>> engineValidationTest(Map<IEngines, List<ProcTypes>> validationMap) {
        // A pair is checked only when both engines are present, and only the first proc type in
        // each engine's list is compared.
        Boolean pairValidationFlag = true;
        List<ProcTypes> conflictedProcTypeList = new ArrayList<>();
        for (Tuple2<IEngines, IEngines> pair : enginePairList) {
            if (validationMap.containsKey(pair.first) && validationMap.containsKey(pair.second)) {
                pairValidationFlag = validationMap.get(pair.first).get(0).equals(validationMap.get(pair.second).get(0));
                if (!pairValidationFlag) {
                    conflictedProcTypeList.add(validationMap.get(pair.first).get(0));
                    conflictedProcTypeList.add(validationMap.get(pair.second).get(0));
                    TestOptions.getInstance().logger.debug("conflicted ProcTypes in Pair of Engines validation: " + validationMap.get(
                            pair.first).get(0).toString() + validationMap.get(pair.second).get(0).toString());
                }
            }
        }
        // The result depends on whether any conflict was recorded, not on pairValidationFlag,
        // which reflects only the last pair that was checked.
        if (conflictedProcTypeList.size() == 0) {
            return (new Tuple2<>(true, conflictedProcTypeList));
        } else {
            return (new Tuple2<>(false, conflictedProcTypeList));
        }
    }

    public static void validateEngines(NwBankCfg nwBankCfg) {
        for (FlnBankCfg flnBankCfg : nwBankCfg.getFlnBankCfgList()) {
            procTypeEngineFlnMap = new HashMap<>();
            for (RmaCfg rmaCfg : flnBankCfg.rmaCfgList) {
                // An RMA with the same proc type as an earlier one overwrites it here, so only the
                // last RMA's engines for that proc type are checked.
                procTypeEngineFlnMap.put(rmaCfg.getProcType(), rmaCfg.getEngines());
            }
            Map<IEngines, List<ProcTypes>> validationMap = EngineAllocValidation.initValidationMap(procTypeEngineFlnMap);
            Tuple2<Boolean, List<ProcTypes>> procTypeValidation = procTypeValidationTest(validationMap);
            Boolean validEngineDuplication = procTypeValidation.first;
            Boolean validEngineCouple = true;
            // On LYNX systems the pair test is skipped and validEngineCouple stays true.
            if (HwDescApi.getInstance().getCrSystem() != HwDescSystems.LYNX) {
                Tuple2<Boolean, List<ProcTypes>> engineValidation = engineValidationTest(validationMap);
                validEngineCouple = engineValidation.first;
            }
            // In debug mode failures do not assert and are reported only by the debug logs below.
            if (!TestOptions.getInstance().isDebugMode()) {
                TestOptions.getInstance().assertion(validEngineDuplication, "Config Conv Failed");
                TestOptions.getInstance().assertion(validEngineCouple, "Config Conv Failed");
            }
            if (!validEngineDuplication) {
                TestOptions.getInstance().logger.debug("An engine is allocated to different RMAs");
            }
            if (!validEngineCouple) {
                TestOptions.getInstance().logger.debug("Coupoled engines are allocated to different RMAs");
            }
        }
    }
}
