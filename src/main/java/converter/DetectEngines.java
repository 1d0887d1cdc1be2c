/*
 * Builds resource-allocation engine requirements for a box's commands, one per distinct engine
 * allocated in each command's configuration lists. detectEnginesPerEtd collects what
 * detectEnginesPerCommand returns for each command. That method also fills the caller's
 * configList2ResAllocEng map and stores its list on the command. DSPC, DSPA and SCPU lists get a
 * fixed requirement. Copy lists take a copy type from their config values and are merged into any
 * requirement already held for the same virtual engine. Requirements on config lists are changed
 * in place, so the connectivity set before the copy type is derived decides which DFM variant is
 * chosen.
 */
package converter;

import static controlResources.common.EngCapabilities.getProcess;

import cfgModel.Command;
import cfgModel.Config;
import cfgModel.ConfigList;
import cfgModel.EtdBox;
import cfgModel.EtdConfigSet;
import cfgModel.ResourceAllocEngine;

import controlResources.common.EngCapabilities.AsipConnectivity;
import controlResources.common.EngCapabilities.CopyType;
import controlResources.common.EngCapabilities.EngineType;
import controlResources.common.EnginesCommon;
import controlResources.common.IEngines;

import dsp.common.TestOptions;
import dsp.common.enums.ProcTypes;

import hwDescManager.common.CfgConst;
import hwDescManager.common.HwDescApi;
import hwDescManager.common.HwDescSystems;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DetectEngines {

	public static List<ResourceAllocEngine> detectEnginesPerEtd(EtdBox etdBox,Map<ConfigList,ResourceAllocEngine> configList2ResAllocEng ){
		List<ResourceAllocEngine> engList=new ArrayList<ResourceAllocEngine>();
		// With no commands this returns an empty list and leaves the map untouched.
		if (etdBox.getConfigList().getCommandList().isEmpty())
			return engList;
		
		EtdConfigSet etdConfig=etdBox.getConfigList();
		ProcTypes procType=etdBox.getProcType();

		// Engines are appended command by command, so the result keeps command order and may hold
		// one engine object per command for the same virtual engine.
		for (Command command : etdConfig.getCommandList()) {
			engList.addAll(detectEnginesPerCommand(command,procType,configList2ResAllocEng));
		}
		
		return engList;
	}

	public static List<ResourceAllocEngine> detectEnginesPerCommand(Command command,ProcTypes procType,Map<ConfigList,ResourceAllocEngine> configList2ResAllocEng){
		ResourceAllocEngine tempResAllocEng;
		// Keyed by allocated engine, so several config lists on one engine share a single entry;
		// LinkedHashMap keeps the order in which each engine was first seen.
		Map<IEngines,ResourceAllocEngine>  virtual2resAllocEng=new LinkedHashMap<IEngines, ResourceAllocEngine>();
		
		for (ConfigList cfgList : command.getEngCfgList()) {

				// Runs before the type checks, so an EN_RGN setting fails the assertion even in
				// lists the branches below skip.
				validate_no_en_rgn(cfgList);
				
			// Each compute branch builds a new requirement object; a later list with the same
			// allocated engine replaces the earlier value under that key.
			if (cfgList.getEngineType()==EngineType.DSPC){
				
				cfgList.getEngRequirements().setEngineUnderProcess(getProcess(procType));
				cfgList.getEngRequirements().setAsipConnectivity(new HashSet<AsipConnectivity>() {{add(AsipConnectivity.SDSPC);}});
				tempResAllocEng=getDSPCEngineRequirement(procType);
				virtual2resAllocEng.put(cfgList.getEngAlloc(), tempResAllocEng);
				configList2ResAllocEng.put(cfgList, tempResAllocEng);
				
			}
			else if (cfgList.getEngineType()==EngineType.DSPA){
				
				cfgList.getEngRequirements().setEngineUnderProcess(getProcess(procType));
				cfgList.getEngRequirements().setAsipConnectivity(new HashSet<AsipConnectivity>() {{add(AsipConnectivity.SDSPA);}});
				tempResAllocEng=getDSPAEngineRequirement(procType);
				virtual2resAllocEng.put(cfgList.getEngAlloc(), tempResAllocEng);
				configList2ResAllocEng.put(cfgList, tempResAllocEng);
			}
			else if (cfgList.getEngineType()==EngineType.SCPU){
				
				cfgList.getEngRequirements().setEngineUnderProcess(getProcess(procType));
				cfgList.getEngRequirements().setAsipConnectivity(new HashSet<AsipConnectivity>() {{add(AsipConnectivity.SCPU);}});
				tempResAllocEng=getScpuEngineRequirement(procType);
				virtual2resAllocEng.put(cfgList.getEngAlloc(), tempResAllocEng);
				configList2ResAllocEng.put(cfgList, tempResAllocEng);
				
			}
			else if ((cfgList.getEngineType()==EngineType.COPY) && (cfgList.getEngAlloc()!=EnginesCommon.UNDEFINED)){
				ResourceAllocEngine copyEngReq;

				// Connectivity is set here because getCopyEngType reads it to choose between the
				// SDSPA and SDSPC DFM variants; for other process types the existing set stays.
				if (procType.isTypeSdspA())
					cfgList.getEngRequirements().setAsipConnectivity(new HashSet<AsipConnectivity>() {{add(AsipConnectivity.SDSPA);}});
				if (procType.isTypeSdspC())
					cfgList.getEngRequirements().setAsipConnectivity(new HashSet<AsipConnectivity>() {{add(AsipConnectivity.SDSPC);}});	
	
				tempResAllocEng=virtual2resAllocEng.get(cfgList.getEngAlloc());
				copyEngReq=getCopyEngineRequirement(procType, cfgList);
				// The first copy list on a virtual engine creates the entry; later lists add their
				// requirements to that same object, so several config lists then map to one shared
				// requirement.
				if (tempResAllocEng==null){
					virtual2resAllocEng.put(cfgList.getEngAlloc(), copyEngReq);
					configList2ResAllocEng.put(cfgList, copyEngReq);
				}
				else {
					tempResAllocEng.addEngineRequirement(copyEngReq.getEngRequirements());
					virtual2resAllocEng.put(cfgList.getEngAlloc(), tempResAllocEng);
					configList2ResAllocEng.put(cfgList, tempResAllocEng);
				}		
				
			}
			
		}
		   //get all engines from first hash map
	       List<ResourceAllocEngine> commandEngList = new ArrayList<ResourceAllocEngine>(virtual2resAllocEng.values());  
	       
	       // The command keeps the same list object that is returned.
	       command.setEngList(commandEngList);
		return commandEngList;
	}
	

     
	
	private static ResourceAllocEngine getCopyEngineRequirement(ProcTypes procType, ConfigList cfgList){
		
		CopyType addrGenEngine;
		 // getCopyEngType may add a copy type to the config list's requirements, which are then
		 // copied into the new object below.
		 addrGenEngine=getCopyEngType(cfgList);
		IEngines engine=cfgList.getEngAlloc();
		TestOptions.getInstance().assertion(engine.isVirtualEngine(),"Engine should be a virtual");
		// Engine id is the offset from VIRTUAL_COPY_ENGINE_0 in enum order, e.g. an engine two
		// constants later gives 2; the cast assumes the engine is an EnginesCommon constant.
		int engId=((EnginesCommon)engine).ordinal()-EnginesCommon.VIRTUAL_COPY_ENGINE_0.ordinal();
		
		ResourceAllocEngine engAlloc=new ResourceAllocEngine();
		 engAlloc.addEngineRequirement(cfgList.getEngRequirements());
		 engAlloc.getEngRequirements().add(addrGenEngine);
		 engAlloc.getEngRequirements().setEngineType(EngineType.COPY);
		 engAlloc.setEngId(engId);
		 engAlloc.setProcType(procType);
		 
		 // SDMA is added as an allowed copy type for process types other than SdspA and SdspC.
		 if (!(procType.isTypeSdspA() || procType.isTypeSdspC()))
		 engAlloc.getEngRequirements().getCopyType().add(CopyType.SDMA);
		 
		 //adding asip connectivity requirements to dfm operations
		 if ((addrGenEngine==CopyType.DFM_SNK) || (addrGenEngine==CopyType.DFM_SRC) || (addrGenEngine==CopyType.DFM_SRC_SNK)){
			// PROCESS0_CPL2TOL1C is treated like SdspC for DFM connectivity; other process types
			// get none added.
			if (procType.isTypeSdspA())
				engAlloc.getEngRequirements().add(AsipConnectivity.SDSPA);
			else if (procType.isTypeSdspC() || (procType==ProcTypes.PROCESS0_CPL2TOL1C)) 
				engAlloc.getEngRequirements().add(AsipConnectivity.SDSPC);
		 }
		return engAlloc;

	}
     
	private static  ResourceAllocEngine getDSPCEngineRequirement(ProcTypes procType){
		// Each call returns a new object, so compute requirements are never shared between config
		// lists.
		ResourceAllocEngine resAllocEng=new ResourceAllocEngine(EngineType.DSPC,CopyType.NSDMA,0);
		resAllocEng.setProcType(procType);
		resAllocEng.getEngRequirements().add(AsipConnectivity.SDSPC);
		return resAllocEng;
	}
	
	private static  ResourceAllocEngine getDSPAEngineRequirement(ProcTypes procType){
		ResourceAllocEngine resAllocEng=new ResourceAllocEngine(EngineType.DSPA,CopyType.NSDMA,0);
		resAllocEng.setProcType(procType);
		resAllocEng.getEngRequirements().add(AsipConnectivity.SDSPA);
		return resAllocEng;
	}
	
	private static  ResourceAllocEngine getScpuEngineRequirement(ProcTypes procType){
		ResourceAllocEngine resAllocEng=new ResourceAllocEngine(EngineType.SCPU,CopyType.NSDMA,0);
		resAllocEng.setProcType(procType);
		resAllocEng.getEngRequirements().add(AsipConnectivity.SCPU);
		return resAllocEng;
	}

	/**
	 * On LYNX, the first config value in the DFM range decides: DFM_SNK and DFM_SRC turn into the
	 * variant matching the list's connectivity (SDMA if neither matches), and L2 DFM types are
	 * returned as is. Both outcomes are also added to the list's requirements. Other DFM types
	 * keep the scan going. Elsewhere the first ICM setting with a known value decides.
	 */
	private static CopyType getCopyEngType(ConfigList cfgList){
		CopyType cpEngType=CopyType.NSDMA;
		
		if (HwDescApi.getInstance().getCrSystem()==HwDescSystems.LYNX){
			for (Config config : cfgList.getCfgList()) {
					if (EnginesCommon.isDfmRange(config.value)){
					cpEngType=HwDescApi.getInstance().getAddrManagerApi().getDfmType(config.value);
					CopyType tempCpEngType=CopyType.SDMA;
					if (cpEngType==CopyType.DFM_SNK){ //try to retrieve asip-connectivity
						if (cfgList.getEngRequirements().getAsipConnectivity().contains(AsipConnectivity.SDSPA))
							tempCpEngType=CopyType.SDSPA_DFM_TDMAsrc_MEM;
						else if (cfgList.getEngRequirements().getAsipConnectivity().contains(AsipConnectivity.SDSPC))
							tempCpEngType=CopyType.SDSPC_DFM_TDMAsrc_MEM;
						cfgList.getEngRequirements().add(tempCpEngType);
						return tempCpEngType;
					}
					else if (cpEngType==CopyType.DFM_SRC){
						if (cfgList.getEngRequirements().getAsipConnectivity().contains(AsipConnectivity.SDSPA))
							tempCpEngType=CopyType.MEM_TDMAsnk_DFM_SDSPA;
						else if (cfgList.getEngRequirements().getAsipConnectivity().contains(AsipConnectivity.SDSPC))
							tempCpEngType=CopyType.MEM_TDMAsnk_DFM_SDSPC;
						cfgList.getEngRequirements().add(tempCpEngType);
						return tempCpEngType;

					}
					else if (cpEngType.isDfmL2()){
						cfgList.getEngRequirements().add(cpEngType);
						return cpEngType;
					}
				}
			}
			// On LYNX a list with no deciding value yields SDMA, while other systems fall through
			// to NSDMA at the end.
			return CopyType.SDMA;
		}
		else {
		for (Config config : cfgList.getCfgList()) {
				if (config.addrStr.equals("ICM")){
					if (config.value.intValue()==CfgConst.COPY_ICM_DFM_WRITE.intValue())
						return CopyType.DFM_SNK;
					else if ((config.value.intValue()==CfgConst.COPY_ICM_DFM_READ_OUT_PORT1.intValue()) || (config.value.intValue()==CfgConst.COPY_ICM_DFM_READ_OUT_PORT0.intValue()))
						return CopyType.DFM_SRC;
					else if (config.value.intValue()==CfgConst.COPY_ICM_DFM_READ_WRITE.intValue())
						return CopyType.DFM_SRC_SNK;
					else if (config.value.intValue()==CfgConst.COPY_ICM_NODFM.intValue())
						return CopyType.SDMA;
				}
			}
		}
		// Reached only when no ICM setting matched one of the known values.
		return cpEngType;
	}

	/**
	 * Asserts through TestOptions for each EN_RGN address found.
	 */
	private static void validate_no_en_rgn(ConfigList cfgList)
	{
		for (Config config : cfgList.getCfgList())
			 if (config.addrStr.equals("EN_RGN"))
				 TestOptions.getInstance().assertion(false,"EN_RGN configuration is not allowed by any driver");
	}
}
