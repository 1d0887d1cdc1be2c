/*
 * For each proc type in the graph's list, picks out that proc type's ETD model nodes and passes
 * them to AddToGraph.exec, along with a start node and an end node looked up by tag in the CFG
 * model and the graph's shared semaphores. The start tag depends on the chip system.
 */
package converter;

import cfgModel.CfgGraph;
import cfgModel.Semaphores;
import cfgModel.findByProperty;

import elriNia.GiveEtd;
import elriNia.InitEtd;
import elriNia.WaitEtd;

import dsp.common.enums.ProcTypes;

import hwDescManager.common.HwDescApi;
import hwDescManager.common.HwDescSystems;

import java.util.List;

import services.graph.basic.Node;
import services.graph.basic.NodeGraph;

public class EtdToCfgModel {
		
	public static void etdToCfgModel(CfgGraph graph) {
		List<Node> etdModelNodes = graph.getEtdModelNodes();
		List<ProcTypes> procTypesList = graph.getProcTypesList();
		NodeGraph cfgModel = graph.getCfgModel();
		Semaphores smph = graph.getSmph();

		for (int procTypeIndx = 0; procTypeIndx < procTypesList.size(); procTypeIndx++) {

			// nodes of the current procType
			List<Node> nodesSortedProcType = findByProperty.getNodesList(etdModelNodes,
										procTypesList.get(procTypeIndx));

			// Class.toString() gives "class " plus the class name, so tags combine that text with
			// the proc type name. Non-LYNX systems start at the "Init"+WaitEtd tag, and LYNX
			// starts at the InitEtd tag. Both branches end at the same "Finit"+GiveEtd tag.
			if (HwDescApi.getInstance().getCrSystem() != HwDescSystems.LYNX){
				AddToGraph.exec(cfgModel, 
						cfgModel.getNodeByTag("Init"+WaitEtd.class.toString() + procTypesList.get(procTypeIndx).toString()),
						cfgModel.getNodeByTag("Finit"+GiveEtd.class.toString() + procTypesList.get(procTypeIndx).toString()), 
						nodesSortedProcType, smph, procTypesList.get(procTypeIndx));
			}else{// System == LYNX
				AddToGraph.exec(cfgModel, 
						cfgModel.getNodeByTag(InitEtd.class.toString() + procTypesList.get(procTypeIndx).toString()),
						cfgModel.getNodeByTag("Finit"+GiveEtd.class.toString() + procTypesList.get(procTypeIndx).toString()), 
						nodesSortedProcType, smph, procTypesList.get(procTypeIndx));
			}
		}
	}

}
