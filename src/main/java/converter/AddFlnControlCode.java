package converter;

import asminstruction.BarrierCode;
import asminstruction.CSMAddresses;
import asminstruction.ClirHwOpcodeSet;

import cfgModel.Command;
import cfgModel.Config;
import cfgModel.ConfigList;
import cfgModel.FlnBankCfg;
import cfgModel.RmaCfg;

import controlResources.common.EngCapabilities;
import controlResources.common.OpcodeType;
import controlResources.common.RmaId;
import controlResources.lynx.ChirOpCodeEnum;

import dsp.common.enums.EtdType;
import dsp.common.enums.ProcTypes;

import hwDescManager.common.HwDescApi;
import hwDescManager.common.HwDescSystems;

import lynxWorkInProcess.WorkInProcess;

public class AddFlnControlCode {
	
	private int vplsu0rd=0;
	private int vplsu1rd=0;
	private int vplsu1wr=0;
	
	//FLN counters kept across calls for barrier generation; -1 marks that no FLN command was generated yet.
	private static int previousFlnCounter = -1;	
	private static int previousPreviousFlnCounter = -1;
	
	public static void resetFlnCounter() {
		previousFlnCounter = -1;
	}
	
	public int getVplsu0rd() {
		return vplsu0rd;
	}

	public void setVplsu0rd(int vplsu0rd) {
		this.vplsu0rd = vplsu0rd;
	}

	public int getVplsu1rd() {
		return vplsu1rd;
	}

	public void setVplsu1rd(int vplsu1rd) {
		this.vplsu1rd = vplsu1rd;
	}

	public int getVplsu1wr() {
		return vplsu1wr;
	}

	public void setVplsu1wr(int vplsu1wr) {
		this.vplsu1wr = vplsu1wr;
	}
	
	public void exec(FlnBankCfg flnBankCfg) {
		if (HwDescApi.getInstance().getCrSystem() == HwDescSystems.LYNX) {
			Command command = new Command();
			ConfigList cfgList = new ConfigList(EngCapabilities.EngineType.CONTROL);
			command.closeCmnd = false;
			
			//if rmaMasterFeature is enabled, RMA_EN_ADDR setting on FLN command
			if(WorkInProcess.rmaMasterFeature)	{
				ResourceAllocManager resourceAllocationManager = ResourceAllocManager.getInstance();
				Integer rmaBitMask = 0;
				for(ProcTypes procType : resourceAllocationManager.getFlnProcTypesList()){
					if (procType !=ProcTypes.CONTROL) 
						rmaBitMask=rmaBitMask + (1<< RmaId.getRmaId(procType));
				}
				// START_FLN comes first, followed by the L2 path selects and the RMA enable mask,
				// then the barriers.
				cfgList.add(new Config(65521, "START_FLN", 0, new OpcodeType(ChirOpCodeEnum.StartFln)));
				cfgList.add(new Config(CSMAddresses.VPLSU0RD_L2_PATH_SEL, "VPLSU0RD_L2_PATH_SEL", vplsu0rd));
				cfgList.add(new Config(CSMAddresses.VPLSU1RD_L2_PATH_SEL, "VPLSU1RD_L2_PATH_SEL", vplsu1rd));
				cfgList.add(new Config(CSMAddresses.VPLSU1WR_L2_PATH_SEL, "VPLSU1WR_L2_PATH_SEL", vplsu1wr));
				cfgList.add(new Config(CSMAddresses.CONTROL_RMA_EN, "RMA_EN_ADDR", rmaBitMask));
			
				int barrierValue;
				//handling case when 2 flns are added in a single engine (a second pass of the same
				//FLN). Send same counter, and choose the barrier as the first pass did
				if (previousFlnCounter == flnBankCfg.flnIndex ) {
					previousFlnCounter =  previousPreviousFlnCounter;
				}else {
					previousPreviousFlnCounter = previousFlnCounter;
				}
				// The first FLN waits only for idle and all-RMA-done, because no earlier FLN count
				// exists yet to advance.
				if (previousFlnCounter == -1) {		//first fln command
					barrierValue = BarrierCode.IDLE.getValue() 
							| BarrierCode.ALL_RMA_DONE.getValue() ;
					previousFlnCounter = 0;
				}else {		//not first fln command
					barrierValue = BarrierCode.IDLE.getValue() | BarrierCode.ALL_RMA_DONE.getValue()  | BarrierCode.FLN_COUNT_UP.getValue() | BarrierCode.RMA_COUNT_UP.getValue() |
							(WorkInProcess.csmDisableBit ? BarrierCode.CSM_DISABLE.getValue() : 0);
				}
				// Emits one FLN count-up per skipped index; if the last index was 2 and this is 5,
				// indices 3 and 4 each get one.
				while(previousFlnCounter<(flnBankCfg.flnIndex-1)) {	//send this many count ups for all skipped flns
					cfgList.add(new Config(ClirHwOpcodeSet.BrrImm.ordinal(), "FLN UP", BarrierCode.FLN_COUNT_UP.getValue() , new OpcodeType(ClirHwOpcodeSet.BrrImm)));
					previousFlnCounter = previousFlnCounter + 1;
				}
				previousFlnCounter = flnBankCfg.flnIndex;
				cfgList.add(new Config(ClirHwOpcodeSet.BrrImm.ordinal(), "IDLE", barrierValue, new OpcodeType(ClirHwOpcodeSet.BrrImm)));
				command.add(cfgList);
				/* add the start fln command to the control rma command list */
				for(RmaCfg rc : flnBankCfg.getRmaCfgList()) {
					if(rc.resourceAllocId.equals(RmaId.getRmaId(ProcTypes.CONTROL))) { //insert before the end-of-TDB breakpoint command
						//add barrier to first queue
						//assuming only a single queue in control rma
							int commandLocationbInList =0;
							// Finds the first end-of-TDB breakpoint in the control RMA's first
							// queue; if none is found the position stays 0 and the command goes to
							// the front.
							outerLoop:
							for(Command bpCommand:rc.queues.get(0).commandList) {
								for(ConfigList bpCfgList: bpCommand.getEngCfgList() ) {
									for( Config bpCfg:bpCfgList.getCfgList()) {
										if(bpCfg.addrStr.equals("BREAKPOINT") && (bpCfg.value&0xFF)==EtdType.EndTdb.getValue()) {
											commandLocationbInList = rc.queues.get(0).commandList.indexOf(bpCommand);
											break outerLoop;
										}
									}
								}
							}
							rc.queues.get(0).commandList.add(commandLocationbInList, command);
					}
				}
			}
		}
	}
}
