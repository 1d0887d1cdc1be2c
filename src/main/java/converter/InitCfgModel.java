/*
 * Appends global control primitives to the node graph held by a CfgGraph: a start node, an init
 * and a give/wait semaphore pair per process type, a finit give/wait pair per process type, and an
 * end node, ordered by "cfg" and "exec" dependency edges. The process list is first extended with
 * the active process types found in the etd nodes. Nodes are then found again by tags built from
 * the primitive's class name plus the process type. The two branches differ in where each init
 * give/wait pair sits: after the process's InitEtd on other systems, and before it on LYNX.
 */
package converter;

import cfgModel.CfgGraph;
import cfgModel.findByProperty;

import elriNia.GiveEtd;
import elriNia.InitEtd;
import elriNia.StartEtd;
import elriNia.WaitEtd;

import dsp.common.enums.ProcTypes;

import engineTask.sdspV1.EndEtd;

import hwDescManager.common.HwDescApi;
import hwDescManager.common.HwDescSystems;

import java.util.List;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;

/**
 * Primitives for global control process are added to <tt>cfgModel</tt>. Function
 * requires list of etds to distinguish what process have its own tdma engine group. <br>
 * For lynx, the control give/wait pair of each process is placed before its init.
 */
public class InitCfgModel {

    /**
     * Mutates inputCfgGraph in place. Example for the non-LYNX branch with processes A and B:
     * Start -> InitA -> GiveA, GiveA => InitWaitA, GiveA -> InitB -> GiveB, GiveB => InitWaitB,
     * GiveB -> FinitWaitA -> FinitWaitB -> End, plus FinitGiveA => FinitWaitA and FinitGiveB =>
     * FinitWaitB, where -> is a cfg edge and => an exec edge.
     */
    public static void InitCfgModel(CfgGraph inputCfgGraph, List<Node> etdModelNodes) throws
            RuntimeException {

        // Semaphore id shared by every init give/wait pair, while finit pairs use the process's
        // list index instead.
        int smphrIdControl = 7;

        List<ProcTypes> procTypesList;
        NodeGraph cfgModel;
        EdgeInfo edgeInfoCfg;
        EdgeInfo edgeInfoExec;

        if (HwDescApi.getInstance().getCrSystem() != HwDescSystems.LYNX){
            procTypesList = inputCfgGraph.getProcTypesList();
            cfgModel = inputCfgGraph.getCfgModel();
            edgeInfoCfg = new EdgeInfo("dependency", "cfg");
            edgeInfoExec = new EdgeInfo("dependency", "exec");

            // Extends the list held by inputCfgGraph, so types already in it come first and keep
            // their positions. A type listed twice yields repeated tags, and the getNodeByTag
            // lookups below rely on each tag naming one node.
            procTypesList.addAll(findByProperty.getActiveProcTypeList(etdModelNodes));

            // With no process types this branch adds nothing, not even the start node, and the
            // index-0 and size()-1 lookups below are never reached.
            if (!procTypesList.isEmpty()) {
                cfgModel.addNode(new StartEtd(StartEtd.class.toString()));

                for (int procTypeIndx = 0; procTypeIndx != procTypesList.size(); procTypeIndx++) {

                    // The tag is the class name text followed by the process type, and every later
                    // lookup must rebuild exactly this string.
                    cfgModel.addNode(new InitEtd(InitEtd.class.toString() + procTypesList.get(procTypeIndx).toString(), procTypesList.get(procTypeIndx)));

                    // The init give runs from CONTROL to this process on the shared semaphore id.
                    // The matching wait below takes the two process types in the reverse order.
                    cfgModel.addNode(new GiveEtd(GiveEtd.class.toString() + procTypesList.get(procTypeIndx).toString(), ProcTypes.CONTROL, procTypesList.get(procTypeIndx), smphrIdControl));

                    cfgModel.addEdge(cfgModel.getNodeByTag(InitEtd.class.toString() + procTypesList.get(procTypeIndx).toString()), cfgModel.getNodeByTag(GiveEtd.class.toString() + procTypesList.get(procTypeIndx).toString()), new EdgeInfo(edgeInfoCfg));

                    cfgModel.addNode(new WaitEtd("Init" + WaitEtd.class.toString() + procTypesList.get(procTypeIndx).toString(), procTypesList.get(procTypeIndx), ProcTypes.CONTROL, smphrIdControl));

                    cfgModel.addEdge(cfgModel.getNodeByTag(GiveEtd.class.toString() + procTypesList.get(procTypeIndx).toString()), cfgModel.getNodeByTag("Init" + WaitEtd.class.toString() + procTypesList.get(procTypeIndx).toString()), new EdgeInfo(edgeInfoExec));
                }

                cfgModel.addEdge(cfgModel.getNodeByTag(StartEtd.class.toString()), cfgModel.getNodeByTag(InitEtd.class.toString() + procTypesList.get(0).toString()), new EdgeInfo(edgeInfoCfg));

                for (int procTypeIndx = 1; procTypeIndx != procTypesList.size(); procTypeIndx++) {
                    // Chains processes so that each init follows the previous process's give. With
                    // three processes the cfg order is Init0, Give0, Init1, Give1, Init2, Give2.
                    cfgModel.addEdge(cfgModel.getNodeByTag(GiveEtd.class.toString() + procTypesList.get(procTypeIndx - 1).toString()), cfgModel.getNodeByTag(InitEtd.class.toString() + procTypesList.get(procTypeIndx).toString()), new EdgeInfo(edgeInfoCfg));
                }

                for (int procTypeIndx = 0; procTypeIndx != procTypesList.size(); procTypeIndx++) {

                    // Finit pairs run from the process to CONTROL with the list index as semaphore
                    // id, 0 for the first process and 1 for the second. This is the reverse
                    // direction of the init pair. The nodes are created here and handed straight
                    // to addEdge, not added with addNode.
                    cfgModel.addEdge(
                            new GiveEtd("Finit" + GiveEtd.class.toString() + procTypesList.get(procTypeIndx).toString(), procTypesList.get(procTypeIndx), ProcTypes.CONTROL, procTypeIndx),
                            new WaitEtd("Finit" + WaitEtd.class.toString() + procTypesList.get(procTypeIndx).toString(), ProcTypes.CONTROL, procTypesList.get(procTypeIndx), procTypeIndx),
                            new EdgeInfo(edgeInfoExec));
                }

                // The finit waits start only after the last init give, then follow one another in
                // list order.
                cfgModel.addEdge(cfgModel.getNodeByTag(GiveEtd.class.toString() + procTypesList.get(procTypesList.size() - 1).toString()), cfgModel.getNodeByTag("Finit" + WaitEtd.class.toString() + procTypesList.get(0).toString()), new EdgeInfo(edgeInfoCfg));
                for (int procTypeIndx = 1; procTypeIndx != procTypesList.size(); procTypeIndx++) {
                    cfgModel.addEdge(cfgModel.getNodeByTag("Finit" + WaitEtd.class.toString() + procTypesList.get(procTypeIndx - 1).toString()), cfgModel.getNodeByTag("Finit" + WaitEtd.class.toString() + procTypesList.get(procTypeIndx).toString()), new EdgeInfo(edgeInfoCfg));
                }

                cfgModel.addEdge(cfgModel.getNodeByTag("Finit" + WaitEtd.class.toString() + procTypesList.get(procTypesList.size() - 1).toString()), new EndEtd(EndEtd.class.toString()), new EdgeInfo(edgeInfoCfg));
            }

            inputCfgGraph.setProcTypesList(procTypesList);
            inputCfgGraph.setCfgModel(cfgModel);
            inputCfgGraph.setEtdModelNodes(etdModelNodes);
        }
        else {
            procTypesList = inputCfgGraph.getProcTypesList();
            cfgModel = inputCfgGraph.getCfgModel();
            edgeInfoCfg = new EdgeInfo("dependency", "cfg");
            edgeInfoExec = new EdgeInfo("dependency", "exec");

            procTypesList.addAll(findByProperty.getActiveProcTypeList(etdModelNodes));

            // Unlike the other branch, the start node is added even when the process list is
            // empty.
            cfgModel.addNode(new StartEtd(StartEtd.class.toString()));

            if (!procTypesList.isEmpty()) {
                for (int procTypeIndx = 0; procTypeIndx != procTypesList.size(); procTypeIndx++) {

                    cfgModel.addNode(new GiveEtd(GiveEtd.class.toString() + procTypesList.get(procTypeIndx).toString(), ProcTypes.CONTROL, procTypesList.get(procTypeIndx), smphrIdControl));

                    cfgModel.addNode(new WaitEtd("Init" + WaitEtd.class.toString() + procTypesList.get(procTypeIndx).toString(), procTypesList.get(procTypeIndx), ProcTypes.CONTROL, smphrIdControl));

                    // Here give and wait are joined by a cfg edge, and the wait leads to the
                    // process's InitEtd by an exec edge, so the pair comes before the init rather
                    // than after it.
                    cfgModel.addEdge(cfgModel.getNodeByTag(GiveEtd.class.toString() + procTypesList.get(procTypeIndx).toString()), cfgModel.getNodeByTag("Init" + WaitEtd.class.toString() + procTypesList.get(procTypeIndx).toString()), new EdgeInfo(edgeInfoCfg));

                    cfgModel.addNode(new InitEtd(InitEtd.class.toString() + procTypesList.get(procTypeIndx).toString(), procTypesList.get(procTypeIndx)));

                    cfgModel.addEdge(cfgModel.getNodeByTag("Init" + WaitEtd.class.toString() + procTypesList.get(procTypeIndx).toString()), cfgModel.getNodeByTag(InitEtd.class.toString() + procTypesList.get(procTypeIndx).toString()), new EdgeInfo(edgeInfoExec));
                }

                // Start leads to the first give and the gives then chain in list order. With
                // processes A and B the cfg path is Start, GiveA, GiveB, and each init hangs off
                // its own wait.
                cfgModel.addEdge(cfgModel.getNodeByTag(StartEtd.class.toString()), cfgModel.getNodeByTag(GiveEtd.class.toString() + procTypesList.get(0).toString()), new EdgeInfo(edgeInfoCfg));

                for (int procTypeIndx = 1; procTypeIndx != procTypesList.size(); procTypeIndx++) {
                    cfgModel.addEdge(cfgModel.getNodeByTag(GiveEtd.class.toString() + procTypesList.get(procTypeIndx - 1).toString()), cfgModel.getNodeByTag(GiveEtd.class.toString() + procTypesList.get(procTypeIndx).toString()), new EdgeInfo(edgeInfoCfg));
                }

                // The finit pairs, and their chain to End, match the non-LYNX branch and start
                // after the last process's give.
                for (int procTypeIndx = 0; procTypeIndx != procTypesList.size(); procTypeIndx++) {

                    cfgModel.addEdge(
                            new GiveEtd("Finit" + GiveEtd.class.toString() + procTypesList.get(procTypeIndx).toString(), procTypesList.get(procTypeIndx), ProcTypes.CONTROL, procTypeIndx),
                            new WaitEtd("Finit" + WaitEtd.class.toString() + procTypesList.get(procTypeIndx).toString(), ProcTypes.CONTROL, procTypesList.get(procTypeIndx), procTypeIndx),
                            new EdgeInfo(edgeInfoExec));
                }

                cfgModel.addEdge(cfgModel.getNodeByTag(GiveEtd.class.toString() + procTypesList.get(procTypesList.size() - 1).toString()), cfgModel.getNodeByTag("Finit" + WaitEtd.class.toString() + procTypesList.get(0).toString()), new EdgeInfo(edgeInfoCfg));
                for (int procTypeIndx = 1; procTypeIndx != procTypesList.size(); procTypeIndx++) {
                    cfgModel.addEdge(cfgModel.getNodeByTag("Finit" + WaitEtd.class.toString() + procTypesList.get(procTypeIndx - 1).toString()), cfgModel.getNodeByTag("Finit" + WaitEtd.class.toString() + procTypesList.get(procTypeIndx).toString()), new EdgeInfo(edgeInfoCfg));
                }

                cfgModel.addEdge(cfgModel.getNodeByTag("Finit" + WaitEtd.class.toString() + procTypesList.get(procTypesList.size() - 1).toString()), new EndEtd(EndEtd.class.toString()), new EdgeInfo(edgeInfoCfg));
            }

            inputCfgGraph.setProcTypesList(procTypesList);
            inputCfgGraph.setCfgModel(cfgModel);
            inputCfgGraph.setEtdModelNodes(etdModelNodes);
        }
    }
}
