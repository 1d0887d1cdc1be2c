/*
 * Models a semaphore wait that one processor type performs for a semaphore set up by another, and
 * turns it into control-engine commands. Processor types and the semaphore index are stored as
 * string params and parsed back in getConfiguration. On non-LYNX systems that method emits a
 * chain, wait and execute command. On LYNX it emits one mask write to a semaphore number looked up
 * in, or added to, the shared SemaphoreAllocator map.
 */
package elriNia;

import asminstruction.CSMAddresses;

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
 * WaitEtd class - extends EtdBox class.
 * 
 */
public class WaitEtd extends EtdBox {

	/**
	 * Constructor: Get the Engine where the WAIT is assigned to and the
	 * configuring engine; both are encoded into the Etd id.
	 * @param procType
	 */
	public WaitEtd(String tag, ProcTypes procType, ProcTypes procTypeCfg) {
		super(tag);
		setParamData("procType",  new Param(ProcTypes.class.toString(), procType.toString()));
		setParamData("procTypeCfg",  new Param(ProcTypes.class.toString(), procTypeCfg.toString()));
		// Example: procType value 2 and procTypeCfg value 3 give (3 + 2*16) << 8 = 35 * 256 = 8960
		// added to the wait hardware id. The configuring type fills the low four bits of that
		// field as long as its value stays below 16.
		setEtdId(HwIdAllocation.WaitHwId.getValue() + ((procTypeCfg.getValue() + procType.getValue()*16) << 8));
	}


	/**
	 * Gives the same id as the first constructor and also stores the semaphore index that
	 * getConfiguration reads. The shorter constructor leaves that index unset, so setSmphIndx must
	 * be called before configuring.
	 */
	public WaitEtd(String tag, ProcTypes procType, ProcTypes procTypeCfg, Integer smphIndx) {
		super(tag);
		setParamData("procType",  new Param(ProcTypes.class.toString(), procType.toString()));
		setParamData("procTypeCfg",  new Param(ProcTypes.class.toString(), procTypeCfg.toString()));
		setParamData("SmphrIndex",  new Param(smphIndx.getClass().toString(), smphIndx.toString()));
		setEtdId(HwIdAllocation.WaitHwId.getValue() + ((procTypeCfg.getValue() + procType.getValue()* 16) << 8));
	}

	public int getSmphIndx() {
		return Integer.valueOf(getParamData("SmphrIndex").val);
	}


	public void setSmphIndx(Integer smphIndx) {
		setParamData("SmphrIndex",  new Param(smphIndx.getClass().toString(), smphIndx.toString()));
	}

	/**
	 * Records only the two processor types; no etd id or semaphore index is set here.
	 */
	public WaitEtd(TdBox tdBox, ProcTypes procType, ProcTypes procTypeCfg) {
		super(tdBox);
		setParamData("procType",  new Param(ProcTypes.class.toString(), procType.toString()));
		setParamData("procTypeCfg",  new Param(ProcTypes.class.toString(), procTypeCfg.toString()));
	}
	
	@Override
	public EtdConfigSet getConfiguration() {

		setEtdName("WAIT_SMPH");
		ProcTypes procType = ProcTypes.valueOf(getParamData("procType").val);
		ProcTypes procTypeCfg = ProcTypes.valueOf(getParamData("procTypeCfg").val);
		Integer smphIndex = Integer.valueOf(getParamData("SmphrIndex").val);

		if(HwDescApi.getInstance().getCrSystem() != HwDescSystems.LYNX){		
			// Chain command
			ControlCfg chainCfg = new ControlCfg(procType);
			Command chainCommand = new Command();
			chainCommand.add(getUniqIdCfg(procTypeCfg.name()+"->"+procType.name()));
			// Chain-enable-only RMA config plus a one-hot semaphore bus bit; for example, index 3
			// gives mask 8.
			chainCfg.set(ControlRegsE.RMA_CFG, CfgConst.CHAIN_ENABLE_ONLY);
			chainCfg.set(ControlRegsE.SMPR_EN_BUS, 1 << smphIndex);
			chainCommand.add(chainCfg.getConfigList());
			addNewCommand(chainCommand);

			// Wait command
			ControlCfg waitNothingCfg = new ControlCfg(procType);
			Command waitNothingCommand = new Command(false);
			waitNothingCfg.set(ControlRegsE.SMPR_EN_BUS, CfgConst.SMPR_EN_BITS_WAIT_FOR_NOTHING);
			waitNothingCommand.add(waitNothingCfg.getConfigList());
			addNewCommand(waitNothingCommand);

			// Exe command
			ControlCfg exeCfg = new ControlCfg(procType);
			Command exeCommand = new Command(false);
			// For CONTROL the execute command carries no RMA_CFG value.
			if (procType != ProcTypes.CONTROL) 
				exeCfg.set(ControlRegsE.RMA_CFG, CfgConst.CHAIN_ENABLE_EXE_CNT1);
			exeCommand.add(exeCfg.getConfigList());
			addNewCommand(exeCommand);
		}else{
			//for lynx: no rma command is sent...

			int numOfRMAs = HwDescApi.getInstance().getControlResourcesApi().getNumberOfRmas();
			// Packs the three values in base numOfRMAs. With 4 RMAs, RMA ids 1 and 2 and index 3
			// give 1*16 + 2*4 + 3 = 27. The result is unique per triple while each part stays
			// below numOfRMAs.
			Integer semaphoreIdentifier = RmaId.getRmaId(procType) * numOfRMAs* numOfRMAs + RmaId.getRmaId(procTypeCfg) * numOfRMAs + smphIndex;
			// The map is static, so later waits with the same triple reuse one semaphore number.
			Integer semaphoreNumber = SemaphoreAllocator.semaphreAllocate.get(semaphoreIdentifier);

			ConfigList cfgList = new ConfigList(EngCapabilities.EngineType.CONTROL);
			boolean waitFlag=false;
			if(WorkInProcess.rmaMasterFeature)	{
				// Under the RMA master feature, only waits between two non-CONTROL types write a
				// mask and set the waitCommand mark. Otherwise the list stays empty, but an empty
				// wait command is still added.
				if (procType != ProcTypes.CONTROL &&  procTypeCfg !=ProcTypes.CONTROL ) 	{
					//if semaphore is not allocated yet, allocate semaphore 
					if (semaphoreNumber == null) {
						semaphoreNumber = SemaphoreAllocator.getSemaphore(RmaId.getRmaId(procType));
						SemaphoreAllocator.semaphreAllocate.put(semaphoreIdentifier, semaphoreNumber);
					}	
					waitFlag=true;
					// The force flag sends the mask to the CMSK address whatever the type. The
					// one-hot value for semaphore 5 is 1 << 5 = 32.
					if(WorkInProcess.force_SMPR_CMSK_ADR) {
						cfgList.add(new Config(CSMAddresses.CONTROL_SMPR_CMSK, "SMPR_EN_BUS", 1 << semaphoreNumber, new OpcodeType()));
					}else {
						if (procType == ProcTypes.CONTROL) {
							cfgList.add(new Config(CSMAddresses.CONTROL_SMPR_CMSK, "SMPR_EN_BUS", 1 << semaphoreNumber, new OpcodeType()));
						}else {
							cfgList.add(new Config(CSMAddresses.CONTROL_SMPR_XMSK, "SMPR_EN_BUS", 1 << semaphoreNumber, new OpcodeType()));
						}
					}
				}
			}else{
				//for LYNX: no rma command is sent...
				//if semaphore is not allocated yet, allocate semaphore 
				if (semaphoreNumber == null) {
					// Without the master feature every pair gets a semaphore, CONTROL ones
					// included.
					semaphoreNumber = SemaphoreAllocator.getSemaphore(RmaId.getRmaId(procType));
					SemaphoreAllocator.semaphreAllocate.put(semaphoreIdentifier, semaphoreNumber);
				}
				if(WorkInProcess.force_SMPR_CMSK_ADR) {
					cfgList.add(new Config(CSMAddresses.CONTROL_SMPR_CMSK, "SMPR_EN_BUS", 1 << semaphoreNumber, new OpcodeType()));
				}else {
					if (procType == ProcTypes.CONTROL) {
						cfgList.add(new Config(CSMAddresses.CONTROL_SMPR_CMSK, "SMPR_EN_BUS", 1 << semaphoreNumber, new OpcodeType()));
					}else {
						cfgList.add(new Config(CSMAddresses.CONTROL_SMPR_XMSK, "SMPR_EN_BUS", 1 << semaphoreNumber, new OpcodeType()));
					}
				}
			}
			// WAIT command
			Command command = new Command(false);
			//mark this command as a wait command
			if(waitFlag) 
				command.waitCommand = true;
			command.add(cfgList);
			addNewCommand(command);
		}
		

		// Returns the final config set built from the commands added above.
		return getFinalEtdConfigList();
	}

	@Override
	public List<ResourceAllocEngine> getEnginesList() {
		// Each call appends another CONTROL NSDMA engine entry to the inherited list.
		allocEngines.add(new ResourceAllocEngine(ProcTypes.CONTROL, EngCapabilities.CopyType.NSDMA, EngCapabilities.EngineType.CONTROL, 0));
		return allocEngines;
	}
}
