/*
 * Emits the commands that give a semaphore from one processing type to another. Each instance
 * keeps its processing types and semaphore index as string parameters, and getConfiguration parses
 * them back. Off LYNX, it writes into the target's semaphore bank. On LYNX, it builds a semaphore
 * word from a number shared through SemaphoreAllocator's static map, so all instances with the
 * same type pair and index agree on one semaphore.
 */
package elriNia;

import asminstruction.BarrierCode;
import asminstruction.CSMAddresses;
import asminstruction.ClirHwOpcodeSet;

import cfgModel.Command;
import cfgModel.Config;
import cfgModel.ConfigList;
import cfgModel.ControlCfg;
import cfgModel.EtdBox;
import cfgModel.EtdConfigSet;
import cfgModel.HwIdAllocation;
import cfgModel.ResourceAllocEngine;

import controlResources.common.ControlRegsE;
import controlResources.common.EngCapabilities;
import controlResources.common.OpcodeType;
import controlResources.common.RmaId;
import controlResources.lynx.SemaphoreAllocator;

import dsp.common.Param;
import dsp.common.enums.ProcTypes;
import dsp.etdmodel.general.TdBox;

import hwDescManager.common.CfgConst;
import hwDescManager.common.HwDescApi;
import hwDescManager.common.HwDescSystems;

import java.util.List;

import lynxWorkInProcess.WorkInProcess;

/**
 * ETD = Give semaphore to the consumer of FLN
 */
public class GiveEtd extends EtdBox {

    /**
     * Neither this nor the TdBox constructor stores SmphrIndex, which getSmphIndx and
     * getConfiguration both parse, so setSmphIndx has to be called before either of them.
     */
    public GiveEtd(String tag, ProcTypes procType, ProcTypes procTypeCfg) {
        super(tag, procType);
        setParamData("procTypeCfg", new Param(procTypeCfg.getClass().toString(), procTypeCfg.toString()));
        // The id packs both processing types above the low byte. For example, procType value 2 and
        // procTypeCfg value 3 give (2 + 3*16) << 8 = 50*256 = 12800, added to GiveHwId. Distinct
        // pairs give distinct ids while procType values stay below 16.
        setEtdId(HwIdAllocation.GiveHwId.getValue() + ((procType.getValue() + procTypeCfg.getValue() * 16) << 8));
    }

    public GiveEtd(TdBox tdBox, ProcTypes procType, ProcTypes procTypeCfg) {
        super(tdBox, procType);
        setParamData("procTypeCfg", new Param(procTypeCfg.getClass().toString(), procTypeCfg.toString()));
        setEtdId(HwIdAllocation.GiveHwId.getValue() + ((procType.getValue() + procTypeCfg.getValue() * 16) << 8));
    }

    public GiveEtd(String tag, ProcTypes procType, ProcTypes procTypeCfg, Integer smphIndx) {
        super(tag, procType);
        setParamData("procTypeCfg", new Param(procTypeCfg.getClass().toString(), procTypeCfg.toString()));
        setParamData("SmphrIndex", new Param(smphIndx.getClass().toString(), smphIndx.toString()));
        setEtdId(HwIdAllocation.GiveHwId.getValue() + ((procType.getValue() + procTypeCfg.getValue() * 16) << 8));
    }

    public int getSmphIndx() {
        // Parameters are stored as strings, so the index is parsed back on every read.
        return Integer.valueOf(getParamData("SmphrIndex").val);
    }

    public void setSmphIndx(Integer smphIndx) {
        setParamData("SmphrIndex", new Param(smphIndx.getClass().toString(), smphIndx.toString()));
    }

    @Override
    public EtdConfigSet getConfiguration() {
        // The name is assigned here, at configuration time, rather than in the constructors.
        this.setEtdName("GIVE_SMPH");
        ProcTypes procType = ProcTypes.valueOf(getParamData("procType").val);
        ProcTypes procTypeCfg = ProcTypes.valueOf(getParamData("procTypeCfg").val);
        Integer smphIndex = Integer.valueOf(getParamData("SmphrIndex").val);

        if (HwDescApi.getInstance().getCrSystem() != HwDescSystems.LYNX) {
            ControlCfg initCfg = new ControlCfg(procType);
            Command command = new Command();
            command.add(this.getUniqIdCfg(procType.name() + "->" + procTypeCfg.name()));
            initCfg.set(ControlRegsE.RMA_CFG, CfgConst.CHAIN_ENABLE_ONLY);
            ConfigList configList = initCfg.getConfigList();
            // Writes 1 into the semaphore register that the system API resolves for procTypeCfg at
            // smphIndex.
            configList.add(HwDescApi.getInstance().getCrSysApi().getSmphRegAddr(procTypeCfg, smphIndex), "DNN_SMPR_BANK_CH_SMPR", 1);
            command.add(configList);
            this.addNewCommand(command);

            // The second command, setting CHAIN_ENABLE_EXE_CNT1, is added only when neither side
            // is CONTROL.
            if (procType != ProcTypes.CONTROL && procTypeCfg != ProcTypes.CONTROL) {
                ControlCfg exeCntCfg = new ControlCfg(procType);
                Command exeCntCommand = new Command(false);

                exeCntCfg.set(ControlRegsE.RMA_CFG, CfgConst.CHAIN_ENABLE_EXE_CNT1);
                exeCntCommand.add(exeCntCfg.getConfigList());
                this.addNewCommand(exeCntCommand);
            }
        } else {
            int numOfRMAs = HwDescApi.getInstance().getControlResourcesApi().getNumberOfRmas();
            // Mixed-radix key over target RMA, source RMA and index. With 4 RMAs, target RMA 2,
            // source RMA 1 and index 3, it is 2*16 + 1*4 + 3 = 39. Keys stay unique while both RMA
            // ids and the index are below the RMA count.
            Integer semaphoreIdentifier = RmaId.getRmaId(procTypeCfg).intValue() * numOfRMAs * numOfRMAs + RmaId.getRmaId(procType).intValue() * numOfRMAs + smphIndex;
            // The map is static, so every GiveEtd with the same key reuses one semaphore number; a
            // new number is taken from SemaphoreAllocator only when the key is missing.
            Integer semaphoreNumber = SemaphoreAllocator.semaphreAllocate.get(semaphoreIdentifier);
            ConfigList cfgList = new ConfigList(EngCapabilities.EngineType.CONTROL);
            if (WorkInProcess.rmaMasterFeature) {
                // When only procType is CONTROL, neither branch below applies and the command
                // built afterwards holds an empty list.
                if (procType != ProcTypes.CONTROL && procTypeCfg != ProcTypes.CONTROL) {
                    if (semaphoreNumber == null) {
                        semaphoreNumber = SemaphoreAllocator.getSemaphore(RmaId.getRmaId(procTypeCfg));
                        SemaphoreAllocator.semaphreAllocate.put(semaphoreIdentifier, semaphoreNumber);
                    }

                    // For example, semaphore number 5 and target RMA 2 give 5*256 + 2*16 + 1 +
                    // 16384 = 17697.
                    Integer semaphore = (semaphoreNumber << 8) + (RmaId.getRmaId(procTypeCfg) << 4) + 1 + 16384;
                    cfgList.add(new Config(CSMAddresses.CONTROL_SMPR_GIVE, "GIVE_SEMAPHORE_RMA_1", semaphore, new OpcodeType()));
                } else if (procTypeCfg == ProcTypes.CONTROL) {
                    // When the target is CONTROL, the semaphore give is replaced by a
                    // clear-direction write of CONTROL_WINNER to CONTROL_RMA_EN followed by an
                    // IDLE barrier.
                    cfgList.add(new Config(CSMAddresses.CONTROL_RMA_EN, "RMA_EN_ADDR", CSMAddresses.CONTROL_WINNER, new OpcodeType(ClirHwOpcodeSet.ClrDir)));
                    cfgList.add(new Config(ClirHwOpcodeSet.BrrImm.ordinal(), "IDLE", BarrierCode.IDLE.getValue(), new OpcodeType(ClirHwOpcodeSet.BrrImm)));
                }
            } else {
                // Without the master feature, the give is emitted for every pair, CONTROL
                // included.
                if (semaphoreNumber == null) {
                    semaphoreNumber = SemaphoreAllocator.getSemaphore(RmaId.getRmaId(procTypeCfg));
                    SemaphoreAllocator.semaphreAllocate.put(semaphoreIdentifier, semaphoreNumber);
                }

                Integer semaphore = (semaphoreNumber << 8) + (RmaId.getRmaId(procTypeCfg) << 4) + 1 + 16384;
                cfgList.add(new Config(CSMAddresses.CONTROL_SMPR_GIVE, "GIVE_SEMAPHORE_RMA_1", semaphore, new OpcodeType()));
            }

            Command command = new Command(false);
            command.giveCommand = true;
            command.add(cfgList);
            this.addNewCommand(command);
        }

        return this.getFinalEtdConfigList();
    }

    @Override
    public List<ResourceAllocEngine> getEnginesList() {
        // Appends to the inherited allocEngines and returns it, so each call adds another CONTROL
        // entry.
        allocEngines.add(new ResourceAllocEngine(ProcTypes.CONTROL, EngCapabilities.CopyType.NSDMA, EngCapabilities.EngineType.CONTROL, 0));
        return allocEngines;
    }
}
