package converter;

import addrSpace.lynx.AddrSpaceSysApiLynx;
import addrSpace.lynx.ScpuControlManagement;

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

import dsp.common.Calc;
import dsp.common.TestOptions;
import dsp.common.Tuple2;

import hwDescManager.common.HwDescApi;
import hwDescManager.common.HwDescSystems;

import java.io.IOException;
import java.util.List;

import lynxWorkInProcess.WorkInProcess;

import routine.acml.AcmlFunc;

import utils.acml.CopyResource;

/**
 * Handle Lynx SCPU engine core linking
 */
public class ScpuLinker {
    /**
     * Capacity of the SCPU instruction memory in instructions; used only as the divisor for the
     * utilization percentage, so exceeding it is reported but nothing is stopped.
     */
    private final int maxInstruction = 1024;

    private final BankCfg bankCfg; // scpu bank object
    private final RoutineLinker ScpuRoutineLinker;

    /**
     * Constructor
     * @param bankCfg bank cfg
     */
    public ScpuLinker(BankCfg bankCfg) {
        this.bankCfg = bankCfg;
        ScpuRoutineLinker = new RoutineLinker(EngCapabilities.EngineType.SCPU);
    }

    /**
     * Execute Scpu linker
     * @param bankCfg - bank cfg Object
     * @param outPath - output path of scpu bank
     * @return scpu linker activation
     */
    public static boolean exec(BankCfg bankCfg, String outPath) {
        boolean isScpuActive = false;
        // Non-Lynx systems skip SCPU linking entirely and report it as inactive.
        if (HwDescApi.getInstance().getCrSystem().equals(HwDescSystems.LYNX)) {
            ScpuLinker scpuLinker = new ScpuLinker(bankCfg);
            isScpuActive = scpuLinker.exec(outPath);
        }
        return isScpuActive;
    }

    /**
     * Run ScpuLinker & Scpu boot copy
     * @param outPath dir path
     * @return scpu linker activation
     */
    public boolean exec(String outPath) {

        int numOfInstruction = ScpuRoutineLinker.exec(outPath);

        TestOptions testOptions = TestOptions.getInstance();

        List<AcmlFunc> reorderAcmlFuncListUnified = ScpuRoutineLinker.getReorderAcmlFuncList();
        // The file is written even when the list is empty. The last argument is the save
        // granularity passed to saveInstructions.
        ScpuRoutineLinker.saveInstructions(reorderAcmlFuncListUnified, Calc.fullfile(outPath, "scpu_routines.bin"), 32);

        printUtilization(numOfInstruction, maxInstruction, "scpu");

        testOptions.logger.info("Message: scpu Aux size  = " + ScpuRoutineLinker.getAuxSize());

        // This must run after ScpuRoutineLinker.exec, because the instruction and aux offsets it
        // reads are only known once linking has run.
        setInstAndAuxInCfgBank();

        //Copy SCPU BOOT code from jar resources to working folder
        try {
            testOptions.logger.info("save: " + Calc.fullfile(outPath, "scpu_boot.bin"));
            CopyResource.copyFromResourcesToWorkingDir("LynxScpuBoot.bin", outPath, "scpu_boot.bin");
        } catch(IOException e) {
            // A failed boot copy is logged as fatal but not rethrown, so exec still returns and
            // reports activation from the routine list.
            testOptions.logger.fatal("Can't copy SCPU BOOT code from resources to working directory!!!");
        }

        // SCPU counts as active only when the linker produced at least one reordered routine. An
        // empty routine list still writes both binaries and returns false.
        return reorderAcmlFuncListUnified.size() != 0; //Scpu activated

    }

    /**
     * save the instruction and aux offsets to each SCPU command in bankCfg object
     */
    private void setInstAndAuxInCfgBank() {
        // Walks every command in every queue of every RMA, FLN and NW bank. Only SCPU commands
        // whose routine the linker knows get offsets; others are left unchanged.
        for(NwBankCfg nwBankCfg : bankCfg.getNwBankCfgList()) {
            for(FlnBankCfg flnBankCfg : nwBankCfg.getFlnBankCfgList())
                for( RmaCfg rmaInstnance : flnBankCfg.getRmaCfgList())
                    for (Queue queue : rmaInstnance.getQueues()) {
                        for(Command command: queue.getCommandList()) {
                            // A command qualifies if any of its config lists is SCPU. Each config
                            // list of that command is then checked by routine name, not by engine
                            // type.
                            if ( isSdspCommand(command,EngCapabilities.EngineType.SCPU)) {
                                for (ConfigList configList : command.getEngCfgList()) {
                                    String routineName = configList.getRoutineName();
                                    if (ScpuRoutineLinker.isExist(routineName)) {
                                        int instOffset = ScpuRoutineLinker.getInstructionOffset(routineName);
                                        int auxOffset = ScpuRoutineLinker.getAuxOffset(routineName);
                                        setInstAndAux(configList, instOffset, auxOffset);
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
     * @param auxOffset  aux offset
     */
    private void setInstAndAux(ConfigList configList, int instOffset, int auxOffset) {

        //set AuxBase address for each SCPU routine
        IEngines engine = configList.getEngAlloc();
        int auxBase = HwDescApi.getInstance().getAddrManagerApi().getAuxBase(engine);
        // The aux offset is shifted left by addressAdjust before it is added, turning the linker's
        // offset units into the address units of auxBase.
        configList.setAuxBase(auxBase + (auxOffset << WorkInProcess.addressAdjust));

        //set Aux offset
        Tuple2<Integer,Integer> lsu01 = HwDescApi.getInstance().getAddrManagerApi().getLSU01BaseAdrr(engine);
        // Unlike the aux base, the LSU parameter base is not added to auxBase. It is the shifted
        // aux offset plus the position of PARAMS_START_OFFSET in its enum, so reordering that enum
        // moves the parameter base.
        configList.add(lsu01.first, "LSU_LW_PARAM_BASE", (auxOffset << WorkInProcess.addressAdjust)
                + ScpuControlManagement.PARAMS_START_OFFSET.ordinal());

        //set Instruction offset
        int extPcReg = HwDescApi.getInstance().getAddrManagerApi().getExtPc(engine);
        // The PC is the memory-compression config address of the engine plus the routine's
        // instruction offset. It is not the bare offset used by the non-compressed SDSP path.
        int extPcVal = AddrSpaceSysApiLynx.getMemCompCfgAddr(engine) + instOffset;


        //split the PC value into its low and high 16-bit halves
        configList.add(extPcReg, "EXT_PC_LOW", (extPcVal & 0x00000000FFFF) >> 0);
        // Both halves use the same register pair: EXT_PC_HIGH goes at extPcReg + 1. For example,
        // 0x00012345 gives low 0x2345 and high 0x0001. The mask 0xFFFF0000 is an int literal with
        // the sign bit set, so a negative extPcVal keeps its sign through >> 16.
        configList.add(extPcReg + 1, "EXT_PC_HIGH", (extPcVal & 0xFFFF0000) >> 16);

        //set AGU copy
        setDnnRestArgData(configList);

    }

    /**
     * @param configList ConfigList
     */
    private void setDnnRestArgData(ConfigList configList) {
        int dnnRestArgData = HwDescApi.getInstance().getCrSysApi().getRegisterAddress(CfgConvRegisters.DNN_REST_ARG_DATA);
        configList.setDnnRestArgData(dnnRestArgData);
    }

    /**
     * @param numOfInstructions - instruction length.
     * @param maxInstruction - maximum instruction available.
     * @param type - engine name used in the message.
     */
    private void printUtilization(int numOfInstructions , int maxInstruction,  String type) {

        TestOptions testOptions = TestOptions.getInstance();

        // Integer division truncates, so 1023 of 1024 reports 99% at info level. Only 100% and
        // above is logged as an error.
        int instructionUtilization = numOfInstructions * 100 / maxInstruction;
        if(instructionUtilization < 100)
            testOptions.logger.info("Message: " + type + " instruction memory utilization - " + instructionUtilization + "%");
        else
            testOptions.logger.error("Message: " + type + " instruction memory utilization - " + instructionUtilization + "%");

    }
}
