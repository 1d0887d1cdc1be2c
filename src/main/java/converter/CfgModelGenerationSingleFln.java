/*
 * Converts one FLN into a FlnBankCfg by running a fixed pipeline of graph building, dependency and
 * resource allocation, validation and bank generation. An adviser may then ask for the whole
 * pipeline to run a second time. Each pass re-initializes the shared resource manager and
 * semaphore allocator, so a rerun does not inherit state from the first pass.
 */
package converter;

import cfgModel.CfgGraph;
import cfgModel.FlnBankCfg;
import cfgModel.Semaphores;

import controlResources.common.ResourceAllocCfg;
import controlResources.lynx.SemaphoreAllocator;

import dsp.common.Calc;
import dsp.common.TestOptions;
import dsp.common.enums.FlnType;
import dsp.etdmodel.general.FlnSingle;

import engineTask.sdspCommon.EngineTaskDriverSys;

import hwDescManager.common.HwDescApi;
import hwDescManager.common.HwDescSystems;
import hwDescManager.common.ProtiumMode;

import java.util.List;

import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.vis.GraphVis;

import validation.ValidateMemoryCollision;

public class CfgModelGenerationSingleFln
{
    // Members
    // FLN type - running all by default

    String flnTypeToExec = "ALL"; // FlnType

    // Aux
    private TestOptions testOptions = TestOptions.getInstance();

    public CfgModelGenerationSingleFln()
    {
    }

    public FlnBankCfg exec(FlnSingle flnSingle, String curNetDir, FlnType curFlnType,
            int dnnConvFlnId, HwDescSystems hwDescSystems)
    {
        FlnBankCfg singleFlnCfg = iteration(flnSingle, curNetDir);

        boolean beterTDMAUse = false;
        ParallelCoyEngAdviser parallelCoyEngAdviser = new ParallelCoyEngAdviser();
        // The adviser inspects the first result; when it returns true, the FLN is converted again
        // with the copy-engine settings it chose.
        beterTDMAUse = parallelCoyEngAdviser.exec(singleFlnCfg, hwDescSystems);
        if (beterTDMAUse)
        {
            singleFlnCfg = iteration(flnSingle, curNetDir);
            // The rerun uses the adviser's count; later FLNs start again from the default.
            ResourceAllocCfg.ParallelCopyEng = 1;
        }

        return singleFlnCfg;
    }

    /**
     * Converts one FLN from scratch; the caller's curFlnType and dnnConvFlnId are not used here,
     * because the FLN's own values are read instead.
     */
    public FlnBankCfg iteration(FlnSingle flnSingle, String curNetDir)
    {
        int flnIndx = flnSingle.getFlnId();
        FlnType curFlnType = flnSingle.getFlnType();
        int dnnConvFlnId = flnSingle.getDnnConvFlnId();
        AddFlnControlCode addFlnControlCode = new AddFlnControlCode();
        FlnBankCfg flnBankCfg = new FlnBankCfg();
        // Allocate curFlnDir
        String curFlnDir = Calc.fullfile(curNetDir, "fln" + flnIndx);
        // Set before any debug output, so the files for this FLN go to
        // net<netId>/fln<flnId>/debug.
        testOptions.setDebugDir(Calc.fullfile(curFlnDir, "debug"));// Enable debug.out creation for FlnSingle
        if (testOptions.isDebugMode())
        {
            NodeGraph readedGraph = flnSingle.getGraph();
            GraphVis.writeGraph(readedGraph, curFlnDir, "etdModel");
        }
        ResourceAllocManager resourceAllocationManager = ResourceAllocManager.getInstance();
        // Resets the singleton's allocation state and clears the semaphores, so nothing from the
        // previous FLN or pass carries into this one.
        resourceAllocationManager.init();
        SemaphoreAllocator.clearSemaphores();
        //------------------------------MEMORY OPTIMIZATION ALGORITHM-----------------------------------------------------------------------------

        ExtractFlnMemOptInfo.ExtractFlnMemOptInfo(flnSingle);

        //----------------------------------------------------------------------------------------------------------------------------------------

        List<Node> etdModelNodes =
                EngineTaskDriverSys.getInstance().getEngineTaskDriverSysApi().tdbToEtd(
                        flnSingle.getGraph().nodes());
        CollectEtdConfigurations.exec(etdModelNodes);

        // Engines locking, engines allocation
        resourceAllocationManager.setProcType(etdModelNodes, flnSingle);
        // Dependencies are found after the processor types are set; the semaphores they produce
        // are added to the graph below.
        DependenciesManager dependencyManager = new DependenciesManager(flnSingle);
        dependencyManager.exec();
        Semaphores smph = dependencyManager.getSempahores();
        // Initiate graph and add all cfgNodes from etdNodes
        CfgGraph cfgGraphObj = new CfgGraph();
        InitCfgModel.InitCfgModel(cfgGraphObj, etdModelNodes);
        // Add all smph to graph
        cfgGraphObj.getSmph().addAllNewSmph(smph);
        // Create the first Graph structure
        EtdToCfgModel.etdToCfgModel(cfgGraphObj);
        // Find Engines regions and local memory regions for each CfgEtd
        resourceAllocationManager.resourceAllocation(cfgGraphObj.getCfgModel());
        // Runs after resourceAllocation, and adds the TDMA-to-L2 channel setup to the control code
        // that is applied to the bank later.
        resourceAllocationManager.setTdma2L2Channels(addFlnControlCode);
        // Add connections to SMPHs
        cfgGraphObj.addSmphConnections();
        if (testOptions.isDebugMode())
        {
            TestOptions.getInstance().logger
                    .debug("FLN ID:" + flnIndx + "   FLN TYPE: " + curFlnType);
            NodeGraph cfgGraph = cfgGraphObj.getCfgModel();
            GraphVis.writeGraph(cfgGraph, curFlnDir, "outGraph");
            smph.print();
            resourceAllocationManager.print();
        }

        // validate memory collisions of the fln
        ValidateMemoryCollision.exec(flnSingle, cfgGraphObj.getCfgModel());

        // Generate BIN from graph
        flnBankCfg = new FlnBankCfg(cfgGraphObj);
        // The init command list is filled from the graph before the bank is built from it.
        SetInitCfgList.setInitCfgList(cfgGraphObj, flnBankCfg.getInitCommand());
        flnBankCfg.setCfgBank(cfgGraphObj);

        // Must be set before addFlnControlCode.exec and before the caller exports into the
        // fln<flnIndex> folder.
        flnBankCfg.flnIndex = flnIndx;
        addFlnControlCode.exec(flnBankCfg);

        TestOptions.getInstance().logger.debug("Fln ID: " + flnIndx);

        ConfigConvLinker.cfgConvLinker(cfgGraphObj);

        flnBankCfg.flnType = curFlnType;

        if (HwDescApi.getInstance().getProtiumMode() == ProtiumMode.PROTIUM_MODE)
        {
            // In Protium mode each FLN gets a trace event tagged with its DNN conversion id.
            flnBankCfg.addTraceEvent(dnnConvFlnId);
        }

        flnBankCfg.setBreakpointHigh(flnIndx);
        return flnBankCfg;
    }
}
