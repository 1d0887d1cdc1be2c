/*
 * Links the routines of the two SDSP cores, A and C, through one RoutineLinker each, and writes an
 * A image, a C image and a unified image of both. It then walks the bank configuration and writes
 * each linked routine's instruction, mask and aux offsets into the config lists that run it. exec
 * must run before the bank walk, because the walk reads offsets that the two linkers produced
 * during exec. On Lynx, core C's instruction offset starts at core A's instruction count, and both
 * cores' utilization and aux sizes are logged.
 */
package converter;

import addrSpace.lynx.AddrSpaceSysApiLynx;

import cfgModel.BankCfg;
import cfgModel.Command;
import cfgModel.ConfigList;
import cfgModel.FlnBankCfg;
import cfgModel.NwBankCfg;
import cfgModel.Queue;
import cfgModel.RmaCfg;

import configRegs.common.CfgConvRegisters;

import controlResources.common.EngCapabilities;
import controlResources.common.IEngines;
import controlResources.common.Modules;

import dsp.common.Calc;
import dsp.common.TestOptions;
import dsp.common.Tuple2;

import hwDescManager.common.HwDescApi;
import hwDescManager.common.HwDescSystems;

import java.util.List;

import lynxWorkInProcess.WorkInProcess;

import routine.acml.AcmlFunc;

/**
 * Handle Lynx SDSP engine core linking
 */
public class SdspLinker {
    /**
     * These capacities are only used as divisors in printUtilization, so a module size of zero
     * would throw ArithmeticException there.
     */
    private final int maxInstructionA = Modules.getModuleSize(Modules.SDSP_A_INSTRUCTION_MEMORY_SIZE);
    private final int maxInstructionC = Modules.getModuleSize(Modules.SDSP_C_INSTRUCTION_MEMORY_SIZE);

    private final BankCfg bankCfg; // sdsp bank object
    private final RoutineLinker SdspARoutineLinker;
    private final RoutineLinker SdspCRoutineLinker;


    /**
     * Constructor
     * @param bankCfg bank cfg
     */
    public SdspLinker(BankCfg bankCfg) {
        this.bankCfg = bankCfg;
        SdspARoutineLinker = new RoutineLinker(EngCapabilities.EngineType.DSPA);
        SdspCRoutineLinker = new RoutineLinker(EngCapabilities.EngineType.DSPC);
    }

    /**
     * Run SdspLinker
     * @param outPath dir path
     */
    public void exec(String outPath) {
        //DSPA
        int numOfInstructionA = SdspARoutineLinker.exec(outPath);
        // The A image is written with the A instruction memory width from the module table, and
        // the C image below uses the C width.
        SdspARoutineLinker.saveInstructions(SdspARoutineLinker.getReorderAcmlFuncList(), Calc.fullfile(outPath, "sdpsA.bin"), Modules.getModuleSize(Modules.SDSP_A_INSTRUCTION_MEMORY_WIDTH));
        //DSPC
        if( HwDescApi.getInstance().getCrSystem() == HwDescSystems.LYNX ) {
            //In order to start fill DSPC instructions immediately after DSPA instructions.
            SdspCRoutineLinker.setInstructionOffset(numOfInstructionA);
        }
        // On Lynx this runs after setInstructionOffset, so the offsets C reports depend on that
        // call coming first.
        int numOfInstructionC = SdspCRoutineLinker.exec(outPath);
        SdspCRoutineLinker.saveInstructions(SdspCRoutineLinker.getReorderAcmlFuncList(), Calc.fullfile(outPath, "sdpsC.bin"), Modules.getModuleSize(Modules.SDSP_C_INSTRUCTION_MEMORY_WIDTH));
        //Unified DSPA and DSPC
        List<AcmlFunc> reorderAcmlFuncListUnified = SdspARoutineLinker.getReorderAcmlFuncList();
        // The unified list holds A's routines followed by C's, and it is saved with the C memory
        // width.
        reorderAcmlFuncListUnified.addAll(SdspCRoutineLinker.getReorderAcmlFuncList());
        SdspCRoutineLinker.saveInstructions(reorderAcmlFuncListUnified, Calc.fullfile(outPath, "sdpsUnified.bin"), Modules.getModuleSize(Modules.SDSP_C_INSTRUCTION_MEMORY_WIDTH));

        // Utilization is the integer percentage of capacity. For example, 512 instructions out of
        // 1024 gives 50 and logs as info, while any value of 100 or more logs as an error.
        printUtilization(numOfInstructionA, maxInstructionA, "a");
        printUtilization(numOfInstructionC, maxInstructionC, "c");

        TestOptions testOptions = TestOptions.getInstance();
        testOptions.logger.info("Message: sdsp-a Aux size  = " + getAuxSize(EngCapabilities.EngineType.DSPA));
        testOptions.logger.info("Message: sdsp-c Aux size  = " + getAuxSize(EngCapabilities.EngineType.DSPC));

        // This runs last because it queries both linkers for per-routine offsets that exist only
        // after their exec calls.
        setInstAndAuxInCfgBank();
    }

    /**
     * save the instruction and aux offsets to each SDSP command in bankCfg object
     */
    private void setInstAndAuxInCfgBank() {

        for(NwBankCfg nwBankCfg : bankCfg.getNwBankCfgList()) {
            for(FlnBankCfg flnBankCfg : nwBankCfg.getFlnBankCfgList())
                for( RmaCfg rmaInstance : flnBankCfg.getRmaCfgList())
                    for (Queue queue : rmaInstance.getQueues()) {
                        for(Command command: queue.getCommandList()) {
                            // Every command is stamped with the index of its enclosing FLN bank,
                            // whatever its engine type.
                            command.setFlnNumber(flnBankCfg.flnIndex);
                                    // The A check wins: a command with both DSPA and DSPC config
                                    // lists is handled only as DSPA. All of its config lists are
                                    // then looked up in A's linker, not just the DSPA ones.
                                    if (isSdspCommand(command, EngCapabilities.EngineType.DSPA)) {
                                        for (ConfigList configList : command.getEngCfgList()) {
                                            String routineName = configList.getRoutineName();
                                            // A routine the linker does not know gets no offsets.
                                            // If it is named AguCopy, it only receives the
                                            // DNN_REST_ARG_DATA register address.
                                            if (SdspARoutineLinker.isExist(routineName)) {
                                                int instOffset = SdspARoutineLinker.getInstructionOffset(routineName);
                                                int instMaskOffset = 0;
                                                // The mask offset is only queried on Lynx and stays
                                                // 0 on other systems.
                                                if(HwDescApi.getInstance().getCrSystem() == HwDescSystems.LYNX) {
                                                    instMaskOffset = SdspARoutineLinker.getInstructionMaskOffset(routineName);
                                                }
                                                int auxOffset = SdspARoutineLinker.getAuxOffset(routineName);
                                                setInstAndAux(configList, instOffset, instMaskOffset, auxOffset);
                                            }
                                            else if(routineName.equals("AguCopy")){
                                                setDnnRestArgData(configList);
                                            }
                                        }
                                    }
                                else if (isSdspCommand(command, EngCapabilities.EngineType.DSPC)) {
                                        // This mirrors the DSPA branch but resolves names through
                                        // C's linker. On Lynx, those offsets already include the A
                                        // instruction count.
                                        for (ConfigList configList : command.getEngCfgList()) {
                                            String routineName = configList.getRoutineName();
                                            if (SdspCRoutineLinker.isExist(routineName)) {
                                                int instOffset = SdspCRoutineLinker.getInstructionOffset(routineName);
                                                int instMaskOffset = 0;
                                                if(HwDescApi.getInstance().getCrSystem() == HwDescSystems.LYNX) {
                                                    instMaskOffset = SdspCRoutineLinker.getInstructionMaskOffset(routineName);
                                                }
                                                int auxOffset = SdspCRoutineLinker.getAuxOffset(routineName);
                                                setInstAndAux(configList, instOffset, instMaskOffset, auxOffset);
                                            }
                                            else if(routineName.equals("AguCopy")) {
                                                setDnnRestArgData(configList);
                                            }

                                        }
                                    }
                                }
                    }
        }
    }

    /**
     * @param command command
     * @param type engineType
     * @return true if any config list of the command has the given engine type
     */
    private boolean isSdspCommand(Command command, EngCapabilities.EngineType type){
        // The scan always visits every config list and never stops early, and a command with no
        // config lists yields false.
        boolean res = false;
        for (ConfigList list : command.getEngCfgList()){
            if(list.getEngineType().equals(type))
                res = true;
        }
        return res;
    }

    /**
     * @param configList ConfigList
     * @param instOffset instruction offset
     * @param instMaskOffset instruction mask offset
     * @param auxOffset  aux offset
     */
    private void setInstAndAux(ConfigList configList, int instOffset, int instMaskOffset, int auxOffset) {

        //set AuxBase address for each SDSP routine
        IEngines engine = configList.getEngAlloc();
        int auxBase = HwDescApi.getInstance().getAddrManagerApi().getAuxBase(engine);
        // The aux offset is shifted left by addressAdjust before it is added to the engine's aux
        // base. For example, if the shift were 2, an offset of 16 would add 64.
        configList.setAuxBase(auxBase + (auxOffset << WorkInProcess.addressAdjust));
        //set Aux offset
        Tuple2<Integer,Integer> lsu01 = HwDescApi.getInstance().getAddrManagerApi().getLSU01BaseAdrr(engine);
        // Unlike the aux base above, the LSU parameter base uses the unshifted aux offset plus an
        // engine-type LSU offset, and it is written to both LSU addresses of the pair.
        configList.add(lsu01.first, "LSU_LW_PARAM_BASE", auxOffset + HwDescApi.getInstance().getAddrManagerApi().getLsuAuxOffset(configList.getEngineType()));
        configList.add(lsu01.second, "LSU_LW_PARAM_BASE", auxOffset + HwDescApi.getInstance().getAddrManagerApi().getLsuAuxOffset(configList.getEngineType()));

        //set Instruction offset
        if(HwDescApi.getInstance().getCrSystem() == HwDescSystems.LYNX && WorkInProcess.instrMemCompression) {
            // With compressed instruction memory on Lynx, three registers are written: the
            // decompression config, the routine address and the routine mask address. Otherwise a
            // single EXT_PC register gets the instruction offset, and the mask offset is not used.
            configList.add(AddrSpaceSysApiLynx.getMemCompCfgAddr(engine), "IMEM_DECOMP_CFG", AddrSpaceSysApiLynx.getMemCompCfgValue(engine));
            configList.add(AddrSpaceSysApiLynx.getMemCompInstAddr(engine), "IMEM_COMP_ROUTINE_ADDR", instOffset);
            configList.add(AddrSpaceSysApiLynx.getMemCompMaskAddr(engine), "IMEM_ROUTINE_MASK_ADDR", instMaskOffset);
        } else {
            int extPc = HwDescApi.getInstance().getAddrManagerApi().getExtPc(engine);
            configList.add(extPc, "EXT_PC", instOffset);
        }

        //set AGU copy
        setDnnRestArgData(configList);

    }

    /**
     * @param configList ConfigList
     */
    private void setDnnRestArgData(ConfigList configList) {
        // The register address is looked up on every call and stored on the config list. The same
        // method serves both linked routines and AguCopy entries.
        int dnnRestArgData = HwDescApi.getInstance().getCrSysApi().getRegisterAddress(CfgConvRegisters.DNN_REST_ARG_DATA);
        configList.setDnnRestArgData(dnnRestArgData);
    }

    /**
     * @param engineType SDSPA, SDSPC
     * @return instruction Size
     */
    public int getInstructionSize(EngCapabilities.EngineType engineType) {
        // Any engine type other than DSPA or DSPC returns 0 instead of failing.
        return engineType == EngCapabilities.EngineType.DSPA ? SdspARoutineLinker.getInstructionSize()
                : (engineType == EngCapabilities.EngineType.DSPC) ? SdspCRoutineLinker.getInstructionSize() : 0;
    }

    /**
     * @param engineType SDSPA, SDSPC
     * @return Aux Size
     */
    public int getAuxSize(EngCapabilities.EngineType engineType) {
        return engineType == EngCapabilities.EngineType.DSPA ? SdspARoutineLinker.getAuxSize()
                : (engineType == EngCapabilities.EngineType.DSPC) ? SdspCRoutineLinker.getAuxSize() : 0;
    }


    /**
     * @param numOfInstructions - instruction length.
     * @param maxInstruction - maximum instruction available.
     * @param type - sdsp core name used in the message.
     */
    private void printUtilization(int numOfInstructions , int maxInstruction,  String type) {

        TestOptions testOptions = TestOptions.getInstance();

        // Integer division truncates, so 1023 of 1024 instructions gives 99 and is still logged as
        // info.
        int instructionUtilization = numOfInstructions * 100 / maxInstruction;
        if(instructionUtilization < 100)
            testOptions.logger.info("Message: sdsp-" + type + " instruction memory utilization - " + instructionUtilization + "%");
        else
            testOptions.logger.error("Message: sdsp-" + type + " instruction memory utilization - " + instructionUtilization + "%");

    }

}
