package converter;

import addrSpace.lynx.DfmPipeChannel;

import cfgModel.Command;
import cfgModel.ConfigList;
import cfgModel.EtdBox;
import cfgModel.EtdConfigSet;
import cfgModel.ResourceAllocEngine;

import controlResources.common.EngCapabilities;
import controlResources.common.EnginesCommon;
import controlResources.common.IEngines;
import controlResources.lynx.EnginesLynx;

import dsp.common.EtensorDescriptor;
import dsp.common.TestOptions;
import dsp.common.enums.MemBankNames;
import dsp.common.enums.ProcTypes;
import dsp.etdmodel.boxes.CopyEngTdb;
import dsp.etdmodel.general.FlnSingle;
import dsp.etdmodel.general.TdBox;

import hwDescManager.common.HwDescApi;
import hwDescManager.common.HwDescSystems;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import lynxWorkInProcess.WorkInProcess;

import services.graph.basic.Node;
import services.graph.basic.NodeGraph;

// ======================================================================================================================
// =========   Resource Allocation Manager:  responsible for resource allocation ========================
// ======================================================================================================================
public class ResourceAllocManager {
    private List<ResourceAllocEngine> resourceAllocList;
    private static ResourceAllocManager instance = null;
    private EngineAllocation engineAllocation;

    private ResourceAllocManager(){
        engineAllocation = new EngineAllocation();
        resourceAllocList = new ArrayList<ResourceAllocEngine>();
        ResourceAllocEngine.fillEngMap();
    }

    /**
     * Synchronized so concurrent first calls build only one instance; init() resets state between
     * runs without building a new one.
     */
    public static synchronized ResourceAllocManager getInstance(){
        if(instance == null)
            instance = new ResourceAllocManager();
        return instance;
    }
    // ===================================================================================
    public void init(){
        resourceAllocList.clear();
        engineAllocation = new EngineAllocation();
    }

    public EngineAllocation getEngineAllocation() {
        return engineAllocation;
    }

    /**
     * set the processor type for every node in the ETD Model
     * @param etdModelNodes
     * @param flnSingle
     */
    public void setProcType(List<Node> etdModelNodes, FlnSingle flnSingle) {
        for (int index = 0; index < etdModelNodes.size(); index++) {
            EtdBox etdBox = (EtdBox)etdModelNodes.get(index);
            etdBox.setBpFlnId(flnSingle.getFlnId());
            if (etdBox.isRealEngine()) {
                ProcTypes processType = findProcType(etdBox);
                TdBox tdBox = flnSingle.getTdBoxByTag(etdBox.getTag());
                tdBox.setProcType(processType);
                etdBox.setProcType(processType);
            }
        }
    }

    public void resourceAllocation(NodeGraph cfgModel) {
        if(WorkInProcess.maximalMatchResourceAllocation) {
            maximalMatchResourceAllocation(cfgModel);
        } else {
            staticResourceAllocation(cfgModel);
        }
    }

    /**
     * allocates legal engines to every node in the etd model
     * @param cfgModel
     */
    private void staticResourceAllocation(NodeGraph cfgModel) {
        List<Node> nodes = cfgModel.nodes();
        for (Node node : nodes) {
            EtdBox etdBox = (EtdBox)node;
            ProcTypes procType = etdBox.getProcType();
            List<ResourceAllocEngine> allocEngineList = DetectEngines.detectEnginesPerEtd(etdBox, engineAllocation.getConfigList2ResAllocEng());
            List<ResourceAllocEngine> constraintAllocEnginesList = getResourceAllocation(procType, allocEngineList);
            addAll(resourceAllocList, constraintAllocEnginesList);
            etdBox.setAllocEngines(allocEngineList);
        }
        // A second pass is needed because the per-type lists read resourceAllocList, which fills
        // up only after every node has been through the first loop.
        for (Node node : nodes) {
            EtdBox etdBox = (EtdBox)node;
            ProcTypes procType = etdBox.getProcType();
            List<ResourceAllocEngine> procTypeAllocEngines = getAllocEngListByProperty(procType);
            etdBox.setProcTypeAllocEngines(procTypeAllocEngines);
        }
    }

    /**
     * allocates legal engines to every node in the etd model according to maximum matching algorithm.
     * This algorithm is used to guarantee that every node is bound with some legal engine, and this resource
     * allocation is done according to a connected matching algorithm.
     * @param cfgModel
     */
    private void maximalMatchResourceAllocation(NodeGraph cfgModel) {
        List<Node> nodes = cfgModel.nodes();
        // This has to run before engines are detected per command, because detection reads the
        // capabilities this step reduces.
        modifyEnginesCapabilitiesAccordingToDfmPipeUsage(nodes);
        for (Node node : nodes) {
            EtdBox etdBox = (EtdBox)node;
            ProcTypes procType = etdBox.getProcType();
            List<ResourceAllocEngine> etdEngineList = new ArrayList<ResourceAllocEngine>();
            EtdConfigSet etdConfig = etdBox.getConfigList();
            // A box with no commands still gets an empty engine list, so later readers never see
            // the allocation from an earlier run.
            if(!etdBox.getConfigList().getCommandList().isEmpty()  ) {
                for (Command command : etdConfig.getCommandList()) {
                    List<ResourceAllocEngine> commandEngineList =
                            DetectEngines.detectEnginesPerCommand(command, procType, engineAllocation.getConfigList2ResAllocEng());
                    engineAllocation.setCapableEnginesForEachRequest(commandEngineList);
                    engineAllocation.gatherRequests(procType, commandEngineList);
                    etdEngineList.addAll(commandEngineList);
                }
            }
            etdBox.setAllocEngines(etdEngineList);
        }

        // Binding of paired engines and the failure check come after matching, so a failed match
        // still binds partners before the assertion fires.
        boolean success = engineAllocation.maximalMatchEnginesAllocation();

        // Paired engines cannot be used independently, so after maximal matching any unbound partner has to be bound as well.
        if (HwDescApi.getInstance().getCrSystem().equals(HwDescSystems.TIGER) || HwDescApi.getInstance().getCrSystem().equals(HwDescSystems.CARACAL)) {
            engineAllocation.bindPairedEngines(engineAllocation.getProcTypeRequestMap());
        }

        if(!success)
            TestOptions.getInstance().assertion(false, "An Engine Has Not Get An Allocation\n");

        // Every box of a processor type gets the same list from the request map; a type with no
        // requests gets null.
        for (Node node : nodes) {
            EtdBox etdBox = (EtdBox)node;
            etdBox.setProcTypeAllocEngines(engineAllocation.getProcTypeRequestMap().get(etdBox.getProcType()));
        }

        // The lists are added unfiltered, so the same request can appear more than once when types
        // share entries.
        for(List<ResourceAllocEngine> resAllocList:engineAllocation.getProcTypeRequestMap().values())
            resourceAllocList.addAll(resAllocList);
    }

    /**
     * DFM Pipe channels are a scarce recourse. A user can configure different DFM pipe channel configurations for each TDB-ETD.
     * This function is responsible for modifying engines capabilities according to the usage of DFM pipe channel in each ETD.
     * The modification is done by removing DFM pipe channels from engine capabilities.
     * It makes sence to do that since maximum matching should not think that we can use one DFM pipe channel many times.
     *
     * Remember that this function is invoked by maximal matching function.
     *
     * @param nodes: list of ETD nodes (ETBs)
     */
    private void modifyEnginesCapabilitiesAccordingToDfmPipeUsage(List<Node> nodes) {
        // Capabilities must be restored first, since each run removes the used DFM channels and
        // would otherwise add to the removals from a previous run.
        HwDescApi.getInstance().getControlResourcesApi().restoreAllEngineCapabilities(); // restore engine capabilities to default.
        int balanceCheck = 0;
        for (Node node : nodes) {
            EtdBox etdBox = (EtdBox)node;
            ProcTypes procType = etdBox.getProcType();
            for (DfmPipeChannel dfmPipeCh: etdBox.getEtdPipeChannels()) {

                int sign = procType.isTypeSdspA() ? 1:-1;
                // SDSPA side adds and the other side subtracts, so a fully connected pipe sums to zero
                balanceCheck += (1 << ( (procType.getProcessIndex() << 2 )+dfmPipeCh.ordinal())) * sign;
                HwDescApi.getInstance().getControlResourcesApi().removeDfmFromEngineCapabilities(procType.getProcess(), dfmPipeCh);
            }
        }
        // A nonzero sum means some channel was claimed by one side only, or a different number of
        // times by each side.
        TestOptions.getInstance().assertion(balanceCheck == 0, "DFM Pipe Channel Is Broken! Pipe Is Not Balanced. (One Side Is Not Connected).");
    }

    /**
     * according to the etdBox configuration get its relevant processor type
     * @param etdBox
     * @return
     */
    private ProcTypes findProcType(EtdBox etdBox){
        EtdConfigSet etdConfSet = etdBox.getConfigList();
        if (etdConfSet.getCommandList().isEmpty())
            return ProcTypes.UNDEFINED;
        int procIdx = etdBox.getProcessIdx();
        int procShift = ProcTypes.getNumberOfProcTypesInProcess() * procIdx;
        ProcTypes tempProcType = ProcTypes.UNDEFINED;
        // Only the first command's engine configs decide the processor type; later commands are
        // not looked at. A later DSPC, DSPA or SCPU entry overrides an earlier choice, while copy
        // entries only fill in a type that is still undefined, except the SDSPA bank case.
        for (ConfigList cfgList : etdConfSet.getCommandList().get(0).getEngCfgList()) {
            if (cfgList.getEngineType() == EngCapabilities.EngineType.DSPC) {
                tempProcType = ProcTypes.values()[ProcTypes.PROCESS0_SDSPC.ordinal()];
                continue;
            }
            if (cfgList.getEngineType() == EngCapabilities.EngineType.DSPA) {
                tempProcType = ProcTypes.values()[ProcTypes.PROCESS0_SDSPA.ordinal()];
                continue;
            }
            if (cfgList.getEngineType() == EngCapabilities.EngineType.SCPU) {
                // SCPU configurations are assigned to SDSPA
                tempProcType = ProcTypes.values()[ProcTypes.PROCESS0_SDSPA.ordinal()];
                continue;
            }
            if (cfgList.getEngineType() == EngCapabilities.EngineType.COPY) {
                if(HwDescApi.getInstance().getCrSystem().equals(HwDescSystems.TIGER) || HwDescApi.getInstance().getCrSystem().equals(HwDescSystems.CARACAL))   {
                    // Attach/DeAttach go to the copy processor; other copies depend on decompression and memory banks
                    if (etdBox.getNodeType().equals("AttachTdb") || etdBox.getNodeType().equals("DeAttachTdb")) {
                        if (tempProcType == ProcTypes.UNDEFINED)
                            tempProcType = ProcTypes.values()[ProcTypes.PROCESS0_CPL2TOL1C.ordinal()];
                        continue;
                    } else {
                        if ((cfgList.getEngRequirements().getFunctionality().contains(EngCapabilities.Functionality.Decompression)) && (!cfgList.getEngRequirements().getMemoryConnectivity().contains(EngCapabilities.MemoryConnectivity.SNK_L1A))) {
                            if (tempProcType == ProcTypes.UNDEFINED)
                                tempProcType = ProcTypes.values()[ProcTypes.PROCESS0_SDSPC.ordinal()];
                            continue;
                        }
                        if (etdBox.getNodeType().equals("CopyEngTdb") || etdBox.getNodeType().equals("StrideSlice1dTdb")) {
                            MemBankNames srcMantBankName = ((EtensorDescriptor) etdBox.getPortData(CopyEngTdb.inPort)).getMant().getMemBankName();
                            MemBankNames dstMantBankName = ((EtensorDescriptor) etdBox.getPortData(CopyEngTdb.outPort)).getMant().getMemBankName();
                            // The conditions mix && and || without grouping; && binds tighter, so
                            // each line is one src/dst pair.
                            if (((srcMantBankName == MemBankNames.L2) && (dstMantBankName == MemBankNames.L2)) ||
                                    ((srcMantBankName == MemBankNames.L2) && (dstMantBankName == MemBankNames.L1_SDSPC)) ||
                                    (dstMantBankName == MemBankNames.L1_SDSPC_PSUM) || (dstMantBankName == MemBankNames.L0)) {
                                if (tempProcType == ProcTypes.UNDEFINED)
                                    tempProcType = ProcTypes.values()[ProcTypes.PROCESS0_CPL2TOL1C.ordinal()];
                            } else if ((srcMantBankName == MemBankNames.L2)      && (dstMantBankName == MemBankNames.L1_SDSPA) ||
                                    (srcMantBankName == MemBankNames.L1_SDSPA) && (dstMantBankName == MemBankNames.L2) ||
                                    (srcMantBankName == MemBankNames.L1_SDSPA) && (dstMantBankName == MemBankNames.L1_SDSPA)) {
                                // This branch always overrides, even a type already set by an
                                // earlier config entry.
                                tempProcType = ProcTypes.values()[ProcTypes.PROCESS0_SDSPA.ordinal()];
                            }
                        }
                    }
                } else {
                    if (tempProcType == ProcTypes.UNDEFINED)
                        tempProcType = ProcTypes.values()[ProcTypes.PROCESS0_CPL2TOL1C.ordinal()];
                }
            }
        }

        // The loop picks a process-0 type; shifting the ordinal by the number of types per process
        // times the process index moves it to the same type of this box's process, e.g. 3 types
        // per process and process 2 add 6. An undefined type belongs to no process and stays.
        if (tempProcType != ProcTypes.UNDEFINED)
            tempProcType = ProcTypes.values()[tempProcType.ordinal() + procShift];
        return tempProcType;
    }

    /**
     * gets a list of engines and returns a list with their relevant order of allocation
     * @param procType
     * @param allocEngineList
     * @return
     */
    private List<ResourceAllocEngine> getResourceAllocation(ProcTypes procType, List<ResourceAllocEngine> allocEngineList) {
        Set<IEngines> engineAlreadyAllocated = new LinkedHashSet<IEngines>();
        ListIterator<ResourceAllocEngine> litr = allocEngineList.listIterator();
        while (litr.hasNext()){
            ResourceAllocEngine allocEngine = litr.next();
            IEngines engine = EnginesCommon.UNDEFINED;
            // Requests that already carry an engine are skipped and kept, so they are never
            // dropped as duplicates.
            if(allocEngine.getEngine() != EnginesCommon.UNDEFINED)
                continue;
            if (allocEngine.getEngType() == EngCapabilities.EngineType.DSPC ||
                    allocEngine.getEngType() == EngCapabilities.EngineType.DSPA ||
                    allocEngine.getEngType() == EngCapabilities.EngineType.COPY) {
                engine = ResourceAllocEngine.setEng(allocEngine);
            }
            // Requests of other engine types keep UNDEFINED as key, so only the first of them
            // survives and the rest are removed from the list the caller also stores on the box.
            if (engineAlreadyAllocated.contains(engine))
                litr.remove();
            else
                engineAlreadyAllocated.add(engine);
        }
        // The copy is taken before the padding request is added, so the list passed in never holds
        // the extra request.
        List<ResourceAllocEngine> constraintAllocEnginesList = new ArrayList<ResourceAllocEngine>(allocEngineList);
        /* Add an additional copy engine request in case SB/DFM Source and Sink engines appear an odd number of times */
        int counter = 0;
        ResourceAllocEngine allocEngineRef = null;
        for (ResourceAllocEngine allocEngine : allocEngineList) {
            if ((allocEngine.getCopyTypeReq().equals(EngCapabilities.CopyType.SDMA)) || (allocEngine.getCopyTypeReq().equals(EngCapabilities.CopyType.DFM_SNK)) ||
                    (allocEngine.getCopyTypeReq().equals(EngCapabilities.CopyType.DFM_SRC))) {
                allocEngineRef = allocEngine;
                counter++;
            }
        }
        // An odd count of SDMA/DFM source-sink requests gets one extra request copied from the
        // last matching one, so they pair up; an even count, e.g. 4, adds nothing.
        if ((allocEngineRef != null) && (counter % 2 == 1)) {
            ResourceAllocEngine newAllocEngine = new ResourceAllocEngine(allocEngineRef.getProcType(), allocEngineRef.getCopyTypeReq(), allocEngineRef.getEngType(), counter);
            ResourceAllocEngine.setEng(newAllocEngine);
            constraintAllocEnginesList.add(newAllocEngine);
        }

        return constraintAllocEnginesList;
    }

    /**
     * print function
     */
    public void print(){
        for(ResourceAllocEngine resourceAllocEngine: resourceAllocList)
            TestOptions.getInstance().logger.debug(resourceAllocEngine.toString());
    }

    /**
     * adds all new resource allocation which has not been already added to the list
     * @param uniqueList
     * @param newList
     */
    public void addAll(List<ResourceAllocEngine> uniqueList, List<ResourceAllocEngine> newList){
        for(ResourceAllocEngine resourceAllocEngine: newList){
            boolean res = false;
            for(ResourceAllocEngine allocEngine: uniqueList)
                res |= ResourceAllocEngine.isEqual(resourceAllocEngine,allocEngine);
            if(!res)
                uniqueList.add(resourceAllocEngine);
        }
    }

    /**
     * adds a new allocation resource to list if not already in it
     * @param uniqueList
     * @param resourceAllocEngine
     */
    public void addAll(List<ResourceAllocEngine> uniqueList, ResourceAllocEngine resourceAllocEngine){
        boolean res = false;
        for(ResourceAllocEngine allocEngine: uniqueList)
            res |= ResourceAllocEngine.isEqual(resourceAllocEngine,allocEngine);
        if(!res)
            uniqueList.add(resourceAllocEngine);
    }

    /**
     * according to processor type return a list of its relevant engines
     * @param procType
     * @return
     */
    public List<ResourceAllocEngine> getAllocEngListByProperty(ProcTypes procType){
        List<ResourceAllocEngine> res = new ArrayList<ResourceAllocEngine>();
        for(ResourceAllocEngine resourceAllocEngine: resourceAllocList){
            if(resourceAllocEngine.getProcType() == procType && resourceAllocEngine.getEngine() != EnginesCommon.UNDEFINED)
                res.add(new ResourceAllocEngine(resourceAllocEngine));
        }
        return res;
    }

    /**
     * according to processor type return its list of engines
     * @param procType
     * @return
     */
    public List<IEngines> getEngListByProperty(ProcTypes procType){
        List<IEngines> res = new ArrayList<IEngines>();
        for(ResourceAllocEngine resourceAllocEngine: resourceAllocList){
            if(resourceAllocEngine.getProcType() == procType)
                res.add(resourceAllocEngine.getEngine());
        }
        return res;
    }

    /**
     * @return a list of the used processor types in allocation list without duplication
     */
    public Set<ProcTypes> getFlnProcTypesList(){
        Set<ProcTypes> res = new LinkedHashSet<ProcTypes>();
        for(ResourceAllocEngine resourceAllocEngine : resourceAllocList) {
            res.add(resourceAllocEngine.getProcType());
        }
        return res;
    }

    /**
     * If TDMA is defined in flow, we need to set the proper channels in VPLSU.
     * The channels should be set in separate post fln code sections.
     * Since VPLSU0 is only used by TDMA_F, we only need to change Master[4].
     * @param addFlnControlCode
     */
    public void setTdma2L2Channels(AddFlnControlCode addFlnControlCode) {
        // Only LYNX has these VPLSU channel registers; other systems are left unchanged.
        if (!HwDescApi.getInstance().getCrSystem().equals(HwDescSystems.LYNX)) return;

        boolean isTdmaF = getEngineAllocation().getAllocatedEngine2RequestMap().get(EnginesLynx.PROCESS0_TDMA_F) != null;
        boolean isTdmaC = getEngineAllocation().getAllocatedEngine2RequestMap().get(EnginesLynx.PROCESS0_TDMA_C) != null;
        // TDMA_F takes priority: when both TDMA engines are allocated, the TDMA_F settings are
        // used.
        if (isTdmaF) {
            addFlnControlCode.setVplsu0rd(0);
            addFlnControlCode.setVplsu1rd(0xAA); // 10 10 10 10. (Channel 1: TDMA_F, Channel 3: TDMA_C/SB_C)
            addFlnControlCode.setVplsu1wr(0x55); // 01 01 01 01. (Channel 1: PDMA_F/SB_F, Channel 2: TPC-3)
        } else if (isTdmaC) {
            addFlnControlCode.setVplsu0rd(0xAA); // 10 10 10 10. (Channel 1: TDMA_C, Channel 3: TDMA_F (like TPC-3))
            addFlnControlCode.setVplsu1rd(0xFF); // 11 11 11 11. (Channel 1: TDMA_F, Channel 3: TDMA_C, Channel 5: SB_C, Channel 7: SB_C_SYNC)
            addFlnControlCode.setVplsu1wr(0x55); // 01 01 01 01. (Channel 1: PDMA_F/SB_F, Channel 2/3: TPC-3/TPC-2)
        } else {
            // We don't know which VPLSU should be used by DMA engines. We spread the load on both VPLSU.
            // Put TDMA_F on c0m7, TPC-3 on c1m3, TDMA_C on c1m5
            addFlnControlCode.setVplsu0rd(0x55); // 01 01 01 01. (Channel 1: TDMA_F, Channel 2: TPC/GPC Read, Channel 5: TDMA_C, Channel 7: TPC-2)
            addFlnControlCode.setVplsu1rd(0xAA); // 10 10 10 10. (Channel 1: TDMA_F, Channel 2: TPC/GPC Read, Channel 7: TDMA_C, Channel 7: TPC-2)
            addFlnControlCode.setVplsu1wr(0x55); // 01 01 01 01. (Channel 1: PDMA_F/SB_F, Channel 2: TPC/Desktop Write, Channel 3: TPC-3, Channel 4: GPC Write, Channel 5/7: Desktop Read)
        }
    }
}
